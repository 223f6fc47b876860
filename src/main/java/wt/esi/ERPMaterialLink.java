package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.part.WTPartMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ERPMaterialLink extends ObjectToObjectLink implements IBAHolder {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterialLink.class.getName();

    public static final String PART_MASTER_ROLE = "partMaster";
    public static final String ERP_MATERIALS_ROLE = "erpMaterials";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    private TypeDefinitionReference typeDefinitionReference;
    private transient AttributeContainer theAttributeContainer;

    public static ERPMaterialLink newERPMaterialLink(WTPartMaster partMaster, ERPMaterialSet erpMaterials) throws WTException {
        ERPMaterialLink link = new ERPMaterialLink();
        link.initialize();
        link.setRoleAObject(partMaster);
        link.setRoleBObject(erpMaterials);
        return link;
    }

    public WTPartMaster getPartMaster() {
        return (WTPartMaster) getRoleAObject();
    }

    public WTPartMaster getErpVersioned() {
        return (WTPartMaster) getRoleAObject();
    }

    public ERPMaterialSet getErpMaterials() {
        return (ERPMaterialSet) getRoleBObject();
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
