package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class AggregateFunctionParamNode extends Node {
	private boolean distinct;
	private ScalarExpNode expression;

	public AggregateFunctionParamNode(boolean distinct, ScalarExpNode expression) {
		this.distinct = distinct;
		this.expression = expression;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
