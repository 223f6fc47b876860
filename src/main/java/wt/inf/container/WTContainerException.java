package wt.inf.container;

import wt.util.WTException;

public class WTContainerException extends WTException {

    static final long serialVersionUID = 1;

    public WTContainerException() {
    }

    public WTContainerException(String message) {
        super(message);
    }

    public WTContainerException(Throwable nestedException) {
        super(nestedException);
    }

    public WTContainerException(Throwable nestedException, String message) {
        super(nestedException, message);
    }

    public WTContainerException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public WTContainerException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }
}
