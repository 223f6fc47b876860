package wt.epm.structure;

import wt.epm.EPMDocument;
import wt.fc.ObjectToObjectLink;

public class EPMDescribeLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";

    public EPMDocument getDescribedBy() {
        return (EPMDocument) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
