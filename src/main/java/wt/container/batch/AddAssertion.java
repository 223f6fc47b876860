package wt.container.batch;

public interface AddAssertion extends Assertion {
}
