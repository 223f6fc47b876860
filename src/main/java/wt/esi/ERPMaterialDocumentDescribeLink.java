package wt.esi;

import wt.doc.WTDocument;
import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

public class ERPMaterialDocumentDescribeLink extends ObjectToVersionLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialDocumentDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";

    public static ERPMaterialDocumentDescribeLink newERPMaterialDocumentDescribeLink(ERPMaterial describes, WTDocument describedBy) throws WTException {
        ERPMaterialDocumentDescribeLink link = new ERPMaterialDocumentDescribeLink();
        link.setRoleAObject(describes);
        link.setRoleBObject(describedBy);
        return link;
    }

    public ERPMaterial getDescribes() {
        return (ERPMaterial) getRoleAObject();
    }

    public WTDocument getDescribedBy() {
        return (WTDocument) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
