package wt.epm.query.pom.impl;

public abstract class AbstractEvaluator implements Evaluator {
	private POMProcessor processor;

	protected AbstractEvaluator(POMProcessor processor) {
		this.processor = processor;
	}

	public POMProcessor getProcessor() {
		return this.processor;
	}
}
