package wt.ixb.publicforhandlers.imp;

public class IXBImpMultiThreadedExceptionHolder {

    private Throwable exception;

    public synchronized Throwable getException() {
        return exception;
    }

    public synchronized void setException(Throwable exception) {
        if (this.exception == null) {
            this.exception = exception;
        }
    }
}
