package wt.change2;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class VarianceSerialNumberEffectivity extends _VarianceSerialNumberEffectivity {

    static final long serialVersionUID = 1;

    public static VarianceSerialNumberEffectivity newVarianceSerialNumberEffectivity() throws WTException {
        final VarianceSerialNumberEffectivity instance = new VarianceSerialNumberEffectivity();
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
