package wt.preference;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _PreferenceInstance extends WTObject implements Externalizable {
    static final long serialVersionUID = 1;

    static final String CLASSNAME = PreferenceInstance.class.getName();

    public static final String THE_PREFERENCE_DEFINITION_REFERENCE = "thePreferenceDefinitionReference";
    public static final String USER_REFERENCE = "userReference";
    public static final String CONTAINER_REFERENCE = "containerReference";
    public static final String CLIENT_NAME = "clientName";
    public static final String LOCKED = "locked";
    public static final String VALUE = "value";

    ObjectReference thePreferenceDefinitionReference;
    ObjectReference userReference;
    WTContainerRef containerReference;
    String clientName;
    boolean locked;
    String value;

    public ObjectReference getThePreferenceDefinitionReference() {
        return thePreferenceDefinitionReference;
    }

    public void setThePreferenceDefinitionReference(ObjectReference thePreferenceDefinitionReference) throws WTPropertyVetoException {
        this.thePreferenceDefinitionReference = thePreferenceDefinitionReference;
    }

    public ObjectReference getUserReference() {
        return userReference;
    }

    public void setUserReference(ObjectReference userReference) throws WTPropertyVetoException {
        this.userReference = userReference;
    }

    public WTContainerRef getWTContainerReference() {
        return containerReference;
    }

    public void setWTContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) throws WTPropertyVetoException {
        this.clientName = clientName;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) throws WTPropertyVetoException {
        this.locked = locked;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws WTPropertyVetoException {
        this.value = value;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -6104929753324861543L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(thePreferenceDefinitionReference);
        output.writeObject(userReference);
        output.writeObject(containerReference);
        output.writeObject(clientName);
        output.writeBoolean(locked);
        output.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        thePreferenceDefinitionReference = (ObjectReference) input.readObject();
        userReference = (ObjectReference) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        clientName = (String) input.readObject();
        locked = input.readBoolean();
        value = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(THE_PREFERENCE_DEFINITION_REFERENCE, thePreferenceDefinitionReference, ObjectReference.class, true);
        output.writeObject(USER_REFERENCE, userReference, ObjectReference.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setString(CLIENT_NAME, clientName);
        output.setBoolean(LOCKED, locked);
        output.setString(VALUE, value);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        thePreferenceDefinitionReference = (ObjectReference) input.readObject(THE_PREFERENCE_DEFINITION_REFERENCE, thePreferenceDefinitionReference, ObjectReference.class, true);
        userReference = (ObjectReference) input.readObject(USER_REFERENCE, userReference, ObjectReference.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        clientName = input.getString(CLIENT_NAME);
        locked = input.getBoolean(LOCKED);
        value = input.getString(VALUE);
    }
}
