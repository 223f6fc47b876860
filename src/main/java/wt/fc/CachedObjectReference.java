package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.cache.ObjectReferenceCache;
import wt.fc.cache.ReferenceCache;
import wt.util.WTException;

public abstract class CachedObjectReference extends ObjectReference {

    static final long serialVersionUID = 1;

    public static final class Cache {
        private static final ObjectReferenceCache INSTANCE = new ObjectReferenceCache(ReferenceCache.getInstance());

        public static ObjectReferenceCache getInstance() {
            return INSTANCE;
        }
    }

    public Persistable getReadOnlyObject() {
        return getObject();
    }

    public Persistable inflate() throws WTException {
        if (getKey() != null)
            setObject(PersistenceHelper.manager.refresh(getKey()));
        return getObject();
    }

    protected boolean readVersion(CachedObjectReference thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version != ObjectReference.EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + ObjectReference.EXTERNALIZATION_VERSION_UID);
        }
        ObjectIdentifier key = (ObjectIdentifier) input.readObject();
        Persistable object = (Persistable) input.readObject();
        if (object != null) {
            setObject(object);
        } else {
            setKey(key);
        }
        return true;
    }
}
