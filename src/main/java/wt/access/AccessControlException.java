package wt.access;

import wt.util.WTException;

public class AccessControlException extends WTException {

    private static final long serialVersionUID = 1L;

    public AccessControlException() {
        super();
    }

    public AccessControlException(String message) {
        super(message);
    }

    public AccessControlException(Throwable nestedException) {
        super(nestedException);
    }

    public AccessControlException(Throwable nestedException, String message) {
        super(nestedException, message);
    }

    public AccessControlException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }
}
