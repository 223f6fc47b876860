package wt.epm.upload;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;

public final class CacheId {

    private final ObjectIdentifier objectIdentifier;

    private final Persistable transientObject;

    private CacheId(ObjectIdentifier objectIdentifier, Persistable transientObject) {
        this.objectIdentifier = objectIdentifier;
        this.transientObject = transientObject;
    }

    public static CacheId create(ObjectIdentifier objectIdentifier) {
        return new CacheId(objectIdentifier, null);
    }

    public static CacheId create(Persistable persistable) {
        if (PersistenceHelper.isPersistent(persistable)) {
            return new CacheId(PersistenceHelper.getObjectIdentifier(persistable), null);
        }
        return new CacheId(null, persistable);
    }

    public static CacheId create(WTReference reference) {
        if (reference instanceof ObjectReference && ((ObjectReference) reference).isObjectInflated()) {
            return create(((ObjectReference) reference).getObject());
        }
        QueryKey key = reference.getKey();
        if (key instanceof ObjectIdentifier) {
            return create((ObjectIdentifier) key);
        }
        return create(reference.getObject());
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public boolean isPersisted() {
        return objectIdentifier != null;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CacheId)) {
            return false;
        }
        CacheId other = (CacheId) object;
        return isPersisted() ? objectIdentifier.equals(other.objectIdentifier) : transientObject == other.transientObject;
    }

    @Override
    public int hashCode() {
        return isPersisted() ? objectIdentifier.hashCode() : System.identityHashCode(transientObject);
    }

    @Override
    public String toString() {
        return isPersisted() ? objectIdentifier.toString() : "transient:" + System.identityHashCode(transientObject);
    }
}
