package wt.iba.definition.litedefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;
import wt.util.WTPropertyVetoException;

public abstract class AbstractAttributeDefinizerView implements Externalizable {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public static final String HIERARCHY_SEPARATOR = "/";

    int updateCount;
    String name;
    String displayName;
    String description;
    String hierarchyDisplayName;
    String hierarchyID;
    ObjectIdentifier objectID;
    ObjectIdentifier parentID;

    protected AbstractAttributeDefinizerView() {
    }

    protected AbstractAttributeDefinizerView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent) {
        this.name = name;
        this.displayName = name;
        this.description = description;
        this.hierarchyID = name;
        if (parent != null) {
            this.parentID = parent.getObjectID();
            this.hierarchyDisplayName = hierarchyDisplayName != null ? hierarchyDisplayName
                    : parent.getHierarchyDisplayName() == null ? name : parent.getHierarchyDisplayName() + HIERARCHY_SEPARATOR + name;
        } else {
            this.hierarchyDisplayName = hierarchyDisplayName != null ? hierarchyDisplayName : name;
        }
    }

    protected AbstractAttributeDefinizerView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName) {
        this.updateCount = updateCount;
        this.name = name;
        this.hierarchyDisplayName = hierarchyDisplayName;
        this.objectID = objectID;
        this.parentID = parentID;
        this.description = description;
        this.displayName = displayName;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) throws WTPropertyVetoException {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public String getHierarchyDisplayName() {
        return hierarchyDisplayName;
    }

    public void setHierarchyDisplayName(String hierarchyDisplayName) {
        this.hierarchyDisplayName = hierarchyDisplayName;
    }

    public String getHierarchyID() {
        return hierarchyID;
    }

    public void setHierarchyID(String hierarchyID) {
        this.hierarchyID = hierarchyID;
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public void setObjectID(ObjectIdentifier objectID) {
        this.objectID = objectID;
    }

    public ObjectIdentifier getParentObjectID() {
        return parentID;
    }

    public boolean isPersistedObjectEqual(AbstractAttributeDefinizerView other) {
        return objectID != null && other != null && objectID.equals(other.getObjectID());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AbstractAttributeDefinizerView) || objectID == null) {
            return false;
        }
        return objectID.equals(((AbstractAttributeDefinizerView) other).getObjectID());
    }

    public int hashCode() {
        return objectID != null ? objectID.hashCode() : name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return getHierarchyDisplayName() != null ? getHierarchyDisplayName() : String.valueOf(name);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeInt(updateCount);
        output.writeObject(name);
        output.writeObject(displayName);
        output.writeObject(description);
        output.writeObject(hierarchyDisplayName);
        output.writeObject(hierarchyID);
        output.writeObject(objectID);
        output.writeObject(parentID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AbstractAttributeDefinizerView instance, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(AbstractAttributeDefinizerView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        updateCount = input.readInt();
        name = (String) input.readObject();
        displayName = (String) input.readObject();
        description = (String) input.readObject();
        hierarchyDisplayName = (String) input.readObject();
        hierarchyID = (String) input.readObject();
        objectID = (ObjectIdentifier) input.readObject();
        parentID = (ObjectIdentifier) input.readObject();
        return true;
    }
}
