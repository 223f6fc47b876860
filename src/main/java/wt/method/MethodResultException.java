package wt.method;

final class MethodResultException extends Exception {

    private static final long serialVersionUID = 1L;

    MethodResultException(Throwable exception) {
        super(exception != null && exception.getClass() == NullPointerException.class ? withMessage(exception) : exception);
    }

    private static Throwable withMessage(Throwable exception) {
        NullPointerException sent = new NullPointerException(exception.getMessage());
        sent.setStackTrace(exception.getStackTrace());
        sent.initCause(exception.getCause());
        return sent;
    }
}
