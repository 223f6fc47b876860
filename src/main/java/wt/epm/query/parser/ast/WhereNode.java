package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class WhereNode extends Node {
	private ConditionNode condition;

	public WhereNode(ConditionNode condition) {
		this.condition = condition;
	}

	public ConditionNode getCondition() {
		return this.condition;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
