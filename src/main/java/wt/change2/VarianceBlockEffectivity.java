package wt.change2;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class VarianceBlockEffectivity extends _VarianceBlockEffectivity {

    static final long serialVersionUID = 1;

    public static VarianceBlockEffectivity newVarianceBlockEffectivity() throws WTException {
        final VarianceBlockEffectivity instance = new VarianceBlockEffectivity();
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
