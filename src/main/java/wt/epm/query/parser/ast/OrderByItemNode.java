package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class OrderByItemNode extends Node {
	private ScalarExpNode expression;
	private boolean asc;

	public OrderByItemNode(ScalarExpNode expression, boolean asc) {
		this.expression = expression;
		this.asc = asc;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public boolean isAsc() {
		return this.asc;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
