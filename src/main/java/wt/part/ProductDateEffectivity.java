package wt.part;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class ProductDateEffectivity extends _ProductDateEffectivity {

    static final long serialVersionUID = 1;

    public static ProductDateEffectivity newProductDateEffectivity() throws WTException {
        final ProductDateEffectivity instance = new ProductDateEffectivity();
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
