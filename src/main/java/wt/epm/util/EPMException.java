package wt.epm.util;

import wt.util.WTException;

public class EPMException extends WTException {

    static final long serialVersionUID = 1;

    public EPMException(String msg) {
        super(msg);
    }

    public EPMException(Throwable nestedThrowable) {
        super(nestedThrowable);
    }

    public EPMException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
