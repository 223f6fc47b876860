package wt.folder;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

final class NamesToFoldersKey implements Serializable {

    static final long serialVersionUID = 1;

    final ObjectIdentifier parentOid;
    final String childName;

    NamesToFoldersKey(ObjectIdentifier parentOid, String childName) {
        this.parentOid = parentOid;
        this.childName = childName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof NamesToFoldersKey))
            return false;
        NamesToFoldersKey key = (NamesToFoldersKey) other;
        return (parentOid == null ? key.parentOid == null : parentOid.equals(key.parentOid))
                && (childName == null ? key.childName == null : childName.equals(key.childName));
    }

    @Override
    public int hashCode() {
        return (parentOid == null ? 0 : parentOid.hashCode()) * 31 + (childName == null ? 0 : childName.hashCode());
    }

    @Override
    public String toString() {
        return parentOid + "/" + childName;
    }
}
