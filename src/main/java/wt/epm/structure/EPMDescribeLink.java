package wt.epm.structure;

import wt.epm.EPMDocument;
import wt.fc.ObjectToObjectLink;
import wt.part.WTPart;

public class EPMDescribeLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";

    public WTPart getDescribes() {
        return (WTPart) getRoleAObject();
    }

    public EPMDocument getDescribedBy() {
        return (EPMDocument) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
