package wt.container.batch;

public interface Assertion {

    Object getContainer();

    Object getTarget();

    wt.util.WTException getException();

    void setException(wt.util.WTException exception);
}
