package wt.epm.modelitems;

import wt.enterprise.RevisionControlled;

public class ModelItem extends RevisionControlled {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModelItem.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
