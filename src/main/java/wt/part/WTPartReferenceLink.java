package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.vc.struct.IteratedReferenceLink;

@GenAsBinaryLink(
    roleA = @GeneratedRole(name = "referencedBy", type = WTPart.class),
    roleB = @GeneratedRole(name = "references", type = wt.doc.WTDocumentMaster.class)
)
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

    public wt.doc.WTDocumentMaster getReferences() {
        return (wt.doc.WTDocumentMaster) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
