package wt.epm.structure;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMVariantLink extends ObjectToObjectLink implements EPMDependencyLink {

    static final long serialVersionUID = 1;

    public static final String AS_STORED_CHILD_NAME = "asStoredChildName";
    public static final String DEP_TYPE = "depType";
    public static final String REQUIRED = "required";
    public static final String UNIQUE_LINK_ID = "uniqueLinkID";
    public static final String UNIQUE_ND_ID = "uniqueNDId";
    public static final String HAS_IBA_VALUES = "hasIBAValues";

    String asStoredChildName;
    int depType;
    boolean required;
    long uniqueLinkID;
    String uniqueNDId;
    boolean hasIBAValues;
    AttributeContainer attributeContainer;

    public static EPMVariantLink newEPMVariantLink(EPMDocument variant, EPMDocumentMaster generic) throws WTException {
        EPMVariantLink link = new EPMVariantLink();
        link.initialize(variant, generic);
        return link;
    }

    public EPMAuthoringAppType getAuthoringApplication() {
        return ((EPMDocument) getRoleAObject()).getAuthoringApplication();
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
    }

    public String getConceptualClassname() {
        return EPMVariantLink.class.getName();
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

    public void setUniqueLinkID(long uniqueLinkID) throws WTPropertyVetoException {
        this.uniqueLinkID = uniqueLinkID;
    }

    public String getUniqueNDId() {
        return uniqueNDId;
    }

    public boolean isHasIBAValues() {
        return hasIBAValues;
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(asStoredChildName);
        output.writeInt(depType);
        output.writeBoolean(required);
        output.writeLong(uniqueLinkID);
        output.writeObject(uniqueNDId);
        output.writeBoolean(hasIBAValues);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        asStoredChildName = (String) input.readObject();
        depType = input.readInt();
        required = input.readBoolean();
        uniqueLinkID = input.readLong();
        uniqueNDId = (String) input.readObject();
        hasIBAValues = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(AS_STORED_CHILD_NAME, asStoredChildName);
        output.setInt(DEP_TYPE, depType);
        output.setBoolean(REQUIRED, required);
        output.setLong(UNIQUE_LINK_ID, uniqueLinkID);
        output.setString(UNIQUE_ND_ID, uniqueNDId);
        output.setBoolean(HAS_IBA_VALUES, hasIBAValues);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        asStoredChildName = input.getString(AS_STORED_CHILD_NAME);
        depType = input.getInt(DEP_TYPE);
        required = input.getBoolean(REQUIRED);
        uniqueLinkID = input.getLong(UNIQUE_LINK_ID);
        uniqueNDId = input.getString(UNIQUE_ND_ID);
        hasIBAValues = input.getBoolean(HAS_IBA_VALUES);
    }
}
