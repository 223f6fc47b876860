package wt.org;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _WTGroup extends WTPrincipal implements WTContained, AdHocControlled {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = WTGroup.class.getName();

    public static final String REPLICATE = "replicate";
    public static final String INTERNAL = "internal";

    String description;
    boolean replicate = false;
    WTContainerRef containerReference;
    AclEntrySet entrySet;

    public boolean isReplicate() {
        return replicate;
    }

    public void setReplicate(boolean replicate) throws WTPropertyVetoException {
        this.replicate = replicate;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : containerReference.getReferencedContainer();
    }

    public String getContainerName() {
        return containerReference == null ? null : containerReference.getName();
    }

    public static final long EXTERNALIZATION_VERSION_UID = 1254554970577068071L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeObject(description);
        output.writeObject(entrySet);
        output.writeBoolean(internal);
        output.writeBoolean(replicate);
    }

    protected void super_writeExternal_WTGroup(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WTGroup) this, input, version, false, false);
    }

    protected void super_readExternal_WTGroup(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(WTGroup.DESCRIPTION, description);
        output.setBoolean(INTERNAL, internal);
        output.setBoolean(REPLICATE, replicate);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        description = input.getString(WTGroup.DESCRIPTION);
        internal = input.getBoolean(INTERNAL);
        replicate = input.getBoolean(REPLICATE);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
    }

    protected boolean readVersion(WTGroup thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return thisObject.readVersion1254554970577068071L(input, version, superDone);
        }
        if (version == 8929811468740089592L) {
            return thisObject.readVersion8929811468740089592L(input, version, superDone);
        }
        return readOldVersion(input, version, passThrough, superDone);
    }

    protected boolean super_readVersion_WTGroup(_WTGroup thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
