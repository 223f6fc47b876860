package wt.epm.structure;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.interfaces.EPMDependencyMaster;
import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMReferenceLink extends ObjectToObjectLink implements EPMDependencyLink, Typed, IBAHolder {

    static final long serialVersionUID = 1;

    public static final String REFERENCED_BY_ROLE = "referencedBy";
    public static final String REFERENCES_ROLE = "references";
    public static final String REFERENCE_TYPE = "referenceType";
    public static final String AS_STORED_CHILD_NAME = "asStoredChildName";
    public static final String DEP_TYPE = "depType";
    public static final String REQUIRED = "required";
    public static final String UNIQUE_LINK_ID = "uniqueLinkID";
    public static final String UNIQUE_ND_ID = "uniqueNDId";
    public static final String HAS_IBA_VALUES = "hasIBAValues";
    public static final String IDENTIFIER = "identifier";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    EPMReferenceType referenceType;
    String asStoredChildName;
    int depType;
    boolean required;
    long uniqueLinkID;
    String uniqueNDId;
    boolean hasIBAValues;
    Integer identifier;
    TypeDefinitionReference typeDefinitionReference;
    AttributeContainer attributeContainer;

    public static EPMReferenceLink newEPMReferenceLink(EPMDocument referencedBy, EPMDependencyMaster references, String asStoredChildName, int identifier) throws WTException {
        EPMReferenceLink link = new EPMReferenceLink();
        link.initialize();
        link.setRoleAObject(referencedBy);
        link.setRoleBObject(references);
        link.asStoredChildName = asStoredChildName;
        link.identifier = Integer.valueOf(identifier);
        link.referenceType = EPMReferenceType.getEPMReferenceTypeDefault();
        return link;
    }

    public EPMAuthoringAppType getAuthoringApplication() {
        return getReferencedBy().getAuthoringApplication();
    }

    public EPMDocument getReferencedBy() {
        return (EPMDocument) getRoleAObject();
    }

    public EPMDependencyMaster getReferences() {
        return (EPMDependencyMaster) getRoleBObject();
    }

    public void setReferences(EPMDependencyMaster references) throws WTPropertyVetoException {
        setRoleBObject(references);
    }

    public EPMReferenceType getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(EPMReferenceType referenceType) throws WTPropertyVetoException {
        this.referenceType = referenceType;
    }

    public String getAsStoredChildName() {
        return asStoredChildName;
    }

    public void setAsStoredChildName(String asStoredChildName) throws WTPropertyVetoException {
        this.asStoredChildName = asStoredChildName;
    }

    public int getDepType() {
        return depType;
    }

    public void setDepType(int depType) throws WTPropertyVetoException {
        this.depType = depType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) throws WTPropertyVetoException {
        this.required = required;
    }

    public long getUniqueLinkID() {
        return uniqueLinkID;
    }

    public void setUniqueLinkID(long uniqueLinkID) throws WTPropertyVetoException {
        this.uniqueLinkID = uniqueLinkID;
    }

    public String getUniqueNDId() {
        return uniqueNDId;
    }

    public void setUniqueNDId(String uniqueNDId) throws WTPropertyVetoException {
        this.uniqueNDId = uniqueNDId;
    }

    public boolean isHasIBAValues() {
        return hasIBAValues;
    }

    public void setHasIBAValues(boolean hasIBAValues) {
        this.hasIBAValues = hasIBAValues;
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
    }

    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(String key, String value) {
    }

    public String getFlexTypeIdPath() {
        return null;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(referenceType == null ? null : referenceType.toString());
        output.writeObject(asStoredChildName);
        output.writeInt(depType);
        output.writeBoolean(required);
        output.writeLong(uniqueLinkID);
        output.writeObject(uniqueNDId);
        output.writeBoolean(hasIBAValues);
        output.writeObject(identifier);
        output.writeObject(typeDefinitionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String type = (String) input.readObject();
        referenceType = type == null ? null : EPMReferenceType.toEPMReferenceType(type);
        asStoredChildName = (String) input.readObject();
        depType = input.readInt();
        required = input.readBoolean();
        uniqueLinkID = input.readLong();
        uniqueNDId = (String) input.readObject();
        hasIBAValues = input.readBoolean();
        identifier = (Integer) input.readObject();
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(REFERENCE_TYPE, referenceType == null ? null : referenceType.toString());
        output.setString(AS_STORED_CHILD_NAME, asStoredChildName);
        output.setInt(DEP_TYPE, depType);
        output.setBoolean(REQUIRED, required);
        output.setLong(UNIQUE_LINK_ID, uniqueLinkID);
        output.setString(UNIQUE_ND_ID, uniqueNDId);
        output.setBoolean(HAS_IBA_VALUES, hasIBAValues);
        output.setIntObject(IDENTIFIER, identifier);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String type = input.getString(REFERENCE_TYPE);
        referenceType = type == null ? null : EPMReferenceType.toEPMReferenceType(type);
        asStoredChildName = input.getString(AS_STORED_CHILD_NAME);
        depType = input.getInt(DEP_TYPE);
        required = input.getBoolean(REQUIRED);
        uniqueLinkID = input.getLong(UNIQUE_LINK_ID);
        uniqueNDId = input.getString(UNIQUE_ND_ID);
        hasIBAValues = input.getBoolean(HAS_IBA_VALUES);
        identifier = input.getIntObject(IDENTIFIER);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }
}
