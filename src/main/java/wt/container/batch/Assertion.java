package wt.container.batch;

public interface Assertion {

    Object getContainer();

    Object getTarget();
}
