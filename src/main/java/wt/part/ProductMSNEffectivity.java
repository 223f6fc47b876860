package wt.part;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class ProductMSNEffectivity extends _ProductMSNEffectivity {

    static final long serialVersionUID = 1;

    public static ProductMSNEffectivity newProductMSNEffectivity() throws WTException {
        final ProductMSNEffectivity instance = new ProductMSNEffectivity();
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
