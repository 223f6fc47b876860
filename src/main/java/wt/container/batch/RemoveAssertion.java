package wt.container.batch;

public interface RemoveAssertion extends Assertion {
}
