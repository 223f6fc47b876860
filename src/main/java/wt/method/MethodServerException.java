package wt.method;

import wt.util.WTRuntimeException;

public class MethodServerException extends WTRuntimeException {

    private static final long serialVersionUID = 1L;

    public MethodServerException(String message) {
        super(message);
    }

    public MethodServerException(String message, Throwable nestedThrowable) {
        super(nestedThrowable, message);
    }
}
