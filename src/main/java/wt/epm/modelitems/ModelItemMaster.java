package wt.epm.modelitems;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ModelItemMaster extends _ModelItemMaster {

    static final long serialVersionUID = 1;

    public static ModelItemMaster newModelItemMaster() throws WTException {
        ModelItemMaster instance = new ModelItemMaster();
        instance.initialize();
        return instance;
    }

    public static ModelItemMaster newModelItemMaster(String uniqueId, ModelItemType itemType) throws WTException {
        ModelItemMaster instance = newModelItemMaster();
        try {
            instance.setUniqueId(uniqueId);
            instance.setItemType(itemType);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return instance;
    }

    public String getIdentity() {
        return getUniqueId();
    }
}
