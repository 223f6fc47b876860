package wt.fedInfra;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.Repository;
import wt.util.WTPropertyVetoException;

public abstract class _FederatableRepositoryStatus extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.fedInfra.fedInfraResource";
    static final String CLASSNAME = FederatableRepositoryStatus.class.getName();

    public static final String REPOSITORY_ROLE = "repository";
    public static final String FEDERATABLE_ROLE = "federatable";
    public static final String FEDERATION_REFERENCE = "federationReference";
    public static final String FEDERATION_STATE = "federationState";

    String federationReference;
    String federationState;

    public Repository getRepository() {
        return (Repository) getRoleAObject();
    }

    public void setRepository(Repository repository) throws WTPropertyVetoException {
        setRoleAObject(repository);
    }

    public Federatable getFederatable() {
        return (Federatable) getRoleBObject();
    }

    public void setFederatable(Federatable federatable) throws WTPropertyVetoException {
        setRoleBObject(federatable);
    }

    public ObjectIdentifier getRoleAObjectId() {
        return (getRoleAObjectRef() == null) ? null : (ObjectIdentifier) getRoleAObjectRef().getKey();
    }

    public String getFederationReference() {
        return federationReference;
    }

    public void setFederationReference(String federationReference) throws WTPropertyVetoException {
        this.federationReference = federationReference;
    }

    public String getFederationState() {
        return federationState;
    }

    public void setFederationState(String federationState) throws WTPropertyVetoException {
        this.federationState = federationState;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -4318467005233176413L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(federationReference);
        output.writeObject(federationState);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((FederatableRepositoryStatus) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(FEDERATION_REFERENCE, federationReference);
        output.setString(FEDERATION_STATE, federationState);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        federationReference = input.getString(FEDERATION_REFERENCE);
        federationState = input.getString(FEDERATION_STATE);
    }

    boolean readVersion_4318467005233176413L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        federationReference = (String) input.readObject();
        federationState = (String) input.readObject();
        return true;
    }

    protected boolean readVersion(FederatableRepositoryStatus thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_4318467005233176413L(input, version, superDone);
        boolean success = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
