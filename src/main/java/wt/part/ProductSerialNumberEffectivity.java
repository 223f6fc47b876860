package wt.part;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class ProductSerialNumberEffectivity extends _ProductSerialNumberEffectivity {

    static final long serialVersionUID = 1;

    public static ProductSerialNumberEffectivity newProductSerialNumberEffectivity() throws WTException {
        final ProductSerialNumberEffectivity instance = new ProductSerialNumberEffectivity();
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
