package wt.esi;

import wt.doc.WTDocumentMaster;
import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.util.WTException;

public class ERPMaterialDocumentReferenceLink extends ObjectToObjectLink implements IBAHolder {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialDocumentReferenceLink.class.getName();

    public static final String REFERENCED_BY_ROLE = "referencedBy";
    public static final String REFERENCES_ROLE = "references";

    private transient AttributeContainer theAttributeContainer;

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

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
