package wt.eff;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class CalculatedMSNEffectivity extends _CalculatedMSNEffectivity {

    static final long serialVersionUID = 1;

    public static CalculatedMSNEffectivity newCalculatedMSNEffectivity() throws WTException {
        final CalculatedMSNEffectivity instance = new CalculatedMSNEffectivity();
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {}

    @Override
    public String getIdentity() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public void checkAttributes() throws InvalidAttributeException {}
}
