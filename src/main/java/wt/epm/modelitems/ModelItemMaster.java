package wt.epm.modelitems;

public class ModelItemMaster extends _ModelItemMaster {

    static final long serialVersionUID = 1;

    public String getIdentity() {
        return getUniqueId();
    }
}
