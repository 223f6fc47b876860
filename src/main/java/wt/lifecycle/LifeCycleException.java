package wt.lifecycle;

import wt.util.WTException;

public class LifeCycleException extends WTException {

    static final long serialVersionUID = 1;

    public LifeCycleException(String message) {
        super(message);
    }

    public LifeCycleException(Throwable nested) {
        super(nested);
    }

    public LifeCycleException(Throwable nested, String message) {
        super(nested, message);
    }

    public LifeCycleException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public LifeCycleException(Throwable nested, String resource, String key, Object[] inserts) {
        super(nested, resource, key, inserts);
    }
}
