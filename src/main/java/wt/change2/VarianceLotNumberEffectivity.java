package wt.change2;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class VarianceLotNumberEffectivity extends _VarianceLotNumberEffectivity {

    static final long serialVersionUID = 1;

    public static VarianceLotNumberEffectivity newVarianceLotNumberEffectivity() throws WTException {
        final VarianceLotNumberEffectivity instance = new VarianceLotNumberEffectivity();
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
