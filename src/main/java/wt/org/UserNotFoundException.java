package wt.org;

import wt.util.WTException;

public class UserNotFoundException extends WTException {

    static final long serialVersionUID = 1;

    public UserNotFoundException() {
        super();
    }

    public UserNotFoundException(String msg) {
        super(msg);
    }

    public UserNotFoundException(Throwable nestedThrowable) {
        super(nestedThrowable);
    }

    public UserNotFoundException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
    }
}
