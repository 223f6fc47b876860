package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class FedInfraException extends WTException {

    static final long serialVersionUID = 1;

    public final int errorCode;

    private final Collection<ObjectReference> failedObjects = new ArrayList<ObjectReference>();

    public FedInfraException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public FedInfraException(int errorCode, String resourceBundle, String messageKey, Object[] textInserts) {
        this(null, errorCode, resourceBundle, messageKey, textInserts, null);
    }

    public FedInfraException(int errorCode, String resourceBundle, String messageKey, Object[] textInserts, Collection failed) {
        this(null, errorCode, resourceBundle, messageKey, textInserts, failed);
    }

    public FedInfraException(Throwable nestedThrowable, int errorCode, String resourceBundle, String messageKey,
            Object[] textInserts, Collection failed) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
        this.errorCode = errorCode;
        if (failed != null) {
            for (Object object : failed) {
                failedObjects.add(toReference(object));
            }
        }
    }

    private static ObjectReference toReference(Object object) {
        if (object instanceof ObjectReference) {
            return (ObjectReference) object;
        }
        try {
            Persistable persistable = (object instanceof WTReference) ? ((WTReference) object).getObject() : (Persistable) object;
            return ObjectReference.newObjectReference(persistable);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public Collection<ObjectReference> getFailedObjects() {
        return failedObjects;
    }
}
