package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocument;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ObjectToVersionLink;

public class ERPMaterialEPMDocumentDescribeLink extends ObjectToVersionLink implements IBAHolder {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialEPMDocumentDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    private TypeDefinitionReference typeDefinitionReference;
    private transient AttributeContainer theAttributeContainer;

    public static ERPMaterialEPMDocumentDescribeLink newERPMaterialEPMDocumentDescribeLink(ERPMaterial describes, EPMDocument describedBy) throws WTException {
        ERPMaterialEPMDocumentDescribeLink link = new ERPMaterialEPMDocumentDescribeLink();
        link.initialize();
        link.setRoleAObject(describes);
        link.setRoleBObject(describedBy);
        return link;
    }

    public ERPMaterial getDescribes() {
        return (ERPMaterial) getRoleAObject();
    }

    public EPMDocument getDescribedBy() {
        return (EPMDocument) getRoleBObject();
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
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

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(typeDefinitionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }
}
