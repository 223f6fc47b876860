package wt.change2;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class VarianceMSNEffectivity extends _VarianceMSNEffectivity {

    static final long serialVersionUID = 1;

    public static VarianceMSNEffectivity newVarianceMSNEffectivity() throws WTException {
        final VarianceMSNEffectivity instance = new VarianceMSNEffectivity();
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
