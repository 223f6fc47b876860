package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

public class ERPMaterial extends WTObject implements DomainAdministered, IBAHolder, Federatable, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }
    static final String CLASSNAME = ERPMaterial.class.getName();

    public static final String ERP_MATERIAL_SET_OID = "erpMaterialSetOID";
    public static final String REVISION_LABEL = "revisionLabel";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    private long erpMaterialSetOID;
    private String revisionLabel;
    private TypeDefinitionReference typeDefinitionReference;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;
    private transient AttributeContainer theAttributeContainer;

    public static ERPMaterial newERPMaterial(long erpMaterialSetOID, String revisionLabel) throws WTException {
        ERPMaterial material = new ERPMaterial();
        material.initialize();
        material.erpMaterialSetOID = erpMaterialSetOID;
        material.revisionLabel = revisionLabel;
        return material;
    }

    public long getErpMaterialSetOID() {
        return erpMaterialSetOID;
    }

    public void setErpMaterialSetOID(long erpMaterialSetOID) throws WTPropertyVetoException {
        this.erpMaterialSetOID = erpMaterialSetOID;
    }

    public String getRevisionLabel() {
        return revisionLabel;
    }

    public void setRevisionLabel(String revisionLabel) throws WTPropertyVetoException {
        this.revisionLabel = revisionLabel;
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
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
        output.writeLong(erpMaterialSetOID);
        output.writeObject(revisionLabel);
        output.writeObject(typeDefinitionReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        erpMaterialSetOID = input.readLong();
        revisionLabel = (String) input.readObject();
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setLong(ERP_MATERIAL_SET_OID, erpMaterialSetOID);
        output.setString(REVISION_LABEL, revisionLabel);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        erpMaterialSetOID = input.getLong(ERP_MATERIAL_SET_OID);
        revisionLabel = input.getString(REVISION_LABEL);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
