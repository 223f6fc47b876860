package wt.epm.workspaces;

import wt.fc.WTObject;

public class EPMAsStoredConfig extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMAsStoredConfig.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
