package wt.part;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class ProductLotNumberEffectivity extends _ProductLotNumberEffectivity {

    static final long serialVersionUID = 1;

    public static ProductLotNumberEffectivity newProductLotNumberEffectivity() throws WTException {
        final ProductLotNumberEffectivity instance = new ProductLotNumberEffectivity();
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
