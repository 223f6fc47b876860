package wt.part;

import wt.vc.struct.IteratedReferenceLink;

public class WTPartReferenceLink extends IteratedReferenceLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTPartReferenceLink.class.getName();

    public static final String REFERENCED_BY_ROLE = "referencedBy";
    public static final String REFERENCES_ROLE = "references";

    public static WTPartReferenceLink newWTPartReferenceLink(WTPart referencedBy, wt.doc.WTDocumentMaster references) throws wt.util.WTException {
        WTPartReferenceLink link = new WTPartReferenceLink();
        link.initialize(referencedBy, references);
        return link;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
