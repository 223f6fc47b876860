package wt.access;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTMessage;

public class NotAuthorizedException extends WTException {

    private static final long serialVersionUID = 1L;

    private WTCollection objectIdentifiers;

    public NotAuthorizedException() {
    }

    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(Throwable nestedException) {
        super(nestedException);
    }

    public NotAuthorizedException(Throwable nestedException, String message) {
        super(nestedException, message);
    }

    public NotAuthorizedException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public NotAuthorizedException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }

    public NotAuthorizedException(WTMessage message) {
        super(message);
    }

    public NotAuthorizedException(Throwable nestedException, WTMessage message) {
        super(nestedException, message);
    }

    public WTCollection getObjectIdentifiers() {
        return objectIdentifiers;
    }

    public void setObjectIdentifiers(WTCollection objectIdentifiers) {
        this.objectIdentifiers = objectIdentifiers;
    }
}
