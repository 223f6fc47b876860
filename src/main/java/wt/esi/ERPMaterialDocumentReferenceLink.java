package wt.esi;

import wt.doc.WTDocumentMaster;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ERPMaterialDocumentReferenceLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialDocumentReferenceLink.class.getName();

    public static final String REFERENCED_BY_ROLE = "referencedBy";
    public static final String REFERENCES_ROLE = "references";

    public static ERPMaterialDocumentReferenceLink newERPMaterialDocumentReferenceLink(ERPMaterial referencedBy, WTDocumentMaster references) throws WTException {
        ERPMaterialDocumentReferenceLink link = new ERPMaterialDocumentReferenceLink();
        link.setRoleAObject(referencedBy);
        link.setRoleBObject(references);
        return link;
    }

    public ERPMaterial getReferencedBy() {
        return (ERPMaterial) getRoleAObject();
    }

    public WTDocumentMaster getReferences() {
        return (WTDocumentMaster) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
