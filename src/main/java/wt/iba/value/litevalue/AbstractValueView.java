package wt.iba.value.litevalue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractValueView implements Externalizable, Cloneable {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private ObjectIdentifier objectID;
    private String key = UUID.randomUUID().toString();
    private int updateCount;
    private int state;

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public void setObjectID(ObjectIdentifier objectID) throws WTPropertyVetoException {
        this.objectID = objectID;
    }

    public String getKey() {
        return key;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) throws WTPropertyVetoException {
        this.updateCount = updateCount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) throws WTPropertyVetoException {
        this.state = state;
    }

    public boolean isPersistedObjectEqual(AbstractValueView other) {
        return objectID != null && other != null && objectID.equals(other.getObjectID());
    }

    public abstract AttributeDefDefaultView getDefinition();

    public abstract String getLocalizedDisplayString();

    public abstract int compareTo(AbstractValueView other) throws IBAValueException;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String toString() {
        return getClass().getName() + "[" + objectID + ", " + getLocalizedDisplayString() + "]";
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(objectID);
        output.writeObject(key);
        output.writeInt(updateCount);
        output.writeInt(state);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AbstractValueView instance, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(AbstractValueView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        objectID = (ObjectIdentifier) input.readObject();
        key = (String) input.readObject();
        updateCount = input.readInt();
        state = input.readInt();
        return true;
    }
}
