package wt.lite;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

public abstract class AbstractLiteObject implements Serializable {

    static final long serialVersionUID = 1;

    private ObjectIdentifier objectID;

    protected AbstractLiteObject() {
    }

    protected AbstractLiteObject(ObjectIdentifier objectID) {
        this.objectID = objectID;
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public void setObjectID(ObjectIdentifier objectID) {
        this.objectID = objectID;
    }

    public boolean isPersistedObjectEqual(AbstractLiteObject other) {
        return objectID != null && other != null && objectID.equals(other.getObjectID());
    }

    public String getHeavyObjectClassname() {
        return objectID == null ? null : objectID.getClassname();
    }
}
