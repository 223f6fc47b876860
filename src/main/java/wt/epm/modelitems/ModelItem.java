package wt.epm.modelitems;

import wt.build.BuildSource;
import wt.enterprise.RevisionControlled;

public class ModelItem extends RevisionControlled implements BuildSource {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModelItem.class.getName();

    public static final String NAME = "name";

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueId() {
        return ((ModelItemMaster) getMaster()).getUniqueId();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
