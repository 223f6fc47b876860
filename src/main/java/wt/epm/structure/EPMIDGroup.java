package wt.epm.structure;

import wt.fc.WTObject;

public class EPMIDGroup extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMIDGroup.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
