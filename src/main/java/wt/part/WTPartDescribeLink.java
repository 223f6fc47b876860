package wt.part;

import wt.vc.struct.IteratedDescribeLink;

public class WTPartDescribeLink extends IteratedDescribeLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTPartDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
