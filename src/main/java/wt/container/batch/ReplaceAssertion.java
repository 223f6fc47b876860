package wt.container.batch;

public interface ReplaceAssertion extends Assertion {
}
