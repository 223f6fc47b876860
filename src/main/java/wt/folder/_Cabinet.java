package wt.folder;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.IdentityAccessControlled;
import wt.access.PolicyAccessControlled;
import wt.fc.BusinessInformation;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.Identified;
import wt.fc.Item;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.fcResource;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _Cabinet extends Item
    implements Identified, Notifiable, AdHocControlled, Folder, BusinessInformation, Ownable, IdentityAccessControlled, PolicyAccessControlled, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.folder.folderResource";
    static final String CLASSNAME = Cabinet.class.getName();

    public static final String NAME = "name";
    static int NAME_UPPER_LIMIT = -1;
    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;
    public static final String PERSONAL_CABINET = "personalCabinet";
    public static final String CREATOR_REFERENCE = "creatorReference";
    public static final String ENTRY_SET = "entrySet";
    public static final String EVENT_SET = "eventSet";

    public static final long EXTERNALIZATION_VERSION_UID = 1438494200585984503L;

    String name;
    String description;
    boolean personalCabinet;
    WTPrincipalReference creatorReference;
    WTContainerRef containerReference;
    AclEntrySet entrySet;
    WTStringSet eventSet;
    Ownership ownership;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(String value) throws WTPropertyVetoException {
        if (!IdentityHelper.isChangeable(this))
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
                    new PropertyChangeEvent(this, NAME, this.name, value));
        if (value == null || value.trim().length() == 0)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
                    new PropertyChangeEvent(this, NAME, this.name, value));
        if (NAME_UPPER_LIMIT < 1)
            NAME_UPPER_LIMIT = upperLimit(NAME, 400);
        checkLength(NAME, NAME_UPPER_LIMIT, this.name, value);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        descriptionValidate(description);
        this.description = description;
    }

    void descriptionValidate(String value) throws WTPropertyVetoException {
        if (DESCRIPTION_UPPER_LIMIT < 1)
            DESCRIPTION_UPPER_LIMIT = upperLimit(DESCRIPTION, 200);
        checkLength(DESCRIPTION, DESCRIPTION_UPPER_LIMIT, this.description, value);
    }

    private static int upperLimit(String property, int fallback) {
        try {
            return ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(property).getValue("UpperLimit")).intValue();
        } catch (WTIntrospectionException e) {
            return fallback;
        }
    }

    private void checkLength(String property, int limit, String oldValue, String value) throws WTPropertyVetoException {
        if (value != null && !PersistenceHelper.checkStoredLength(value, limit, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new Object[] { new PropertyDisplayName(CLASSNAME, property),
                            String.valueOf(Math.min(limit, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, property, oldValue, value));
    }

    public boolean isPersonalCabinet() {
        return personalCabinet;
    }

    public void setPersonalCabinet(boolean personalCabinet) throws WTPropertyVetoException {
        this.personalCabinet = personalCabinet;
    }

    public WTPrincipalReference getCreatorReference() {
        return creatorReference;
    }

    public void setCreatorReference(WTPrincipalReference creatorReference) {
        this.creatorReference = creatorReference;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public String getContainerName() {
        return (containerReference == null) ? null : containerReference.getName();
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(WTStringSet eventSet) {
        this.eventSet = eventSet;
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeObject(creatorReference);
        output.writeObject(description);
        output.writeObject(entrySet);
        output.writeObject(eventSet);
        output.writeObject(name);
        output.writeObject(ownership);
        output.writeBoolean(personalCabinet);
    }

    protected void super_writeExternal_Cabinet(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion((Cabinet) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_Cabinet(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.writeObject(CREATOR_REFERENCE, creatorReference, WTPrincipalReference.class, true);
        output.setString(DESCRIPTION, description);
        output.setSmallObject(ENTRY_SET, entrySet);
        output.setSmallObject(EVENT_SET, eventSet);
        output.setString(NAME, name);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.setBoolean(PERSONAL_CABINET, personalCabinet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        creatorReference = (WTPrincipalReference) input.readObject(CREATOR_REFERENCE, creatorReference, WTPrincipalReference.class, true);
        description = input.getString(DESCRIPTION);
        entrySet = (AclEntrySet) input.getSmallObject(ENTRY_SET);
        eventSet = (WTStringSet) input.getSmallObject(EVENT_SET);
        name = input.getString(NAME);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        personalCabinet = input.getBoolean(PERSONAL_CABINET);
    }

    abstract boolean readVersion1438494200585984503L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException;

    protected boolean readVersion(Cabinet thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion1438494200585984503L(input, readSerialVersionUID, superDone);
        boolean success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    protected boolean super_readVersion_Cabinet(_Cabinet thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
