package wt.method;

final class MethodResultException extends Exception {

    private static final long serialVersionUID = 1L;

    MethodResultException(Throwable exception) {
        super(exception);
    }
}
