package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class NotNode extends ConditionNode {
	private ConditionNode expression;

	public NotNode(ConditionNode expression) {
		this.expression = expression;
	}

	public ConditionNode getExpression() {
		return this.expression;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
