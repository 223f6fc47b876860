package wt.esi;

import wt.doc.WTDocument;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

public class ERPMaterialDocumentDescribeLink extends ObjectToVersionLink implements IBAHolder {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialDocumentDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";

    private transient AttributeContainer theAttributeContainer;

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
