package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class StopIfNode extends Node {
	private ConditionNode condition;
	private UseAsNode useAs;

	public StopIfNode(ConditionNode condition, UseAsNode useAs) {
		this.condition = condition;
		this.useAs = useAs;
	}

	public ConditionNode getCondition() {
		return this.condition;
	}

	public UseAsNode getUseAs() {
		return this.useAs;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
