package wt.notify;

import wt.util.WTException;

public class NotificationException extends WTException {

    static final long serialVersionUID = 1;

    public NotificationException(Throwable nested) {
        super(nested);
    }

    public NotificationException(Throwable nested, String resource, String key, Object[] inserts) {
        super(nested, resource, key, inserts);
    }
}
