package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class UminusNode extends ScalarExpNode {
	private ScalarExpNode expression;

	public UminusNode(ScalarExpNode expression) {
		this.expression = expression;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
