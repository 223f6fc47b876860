package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class LikeNode extends ConditionNode {
	private ScalarExpNode expression;
	private AtomNode template;
	private boolean not;

	public LikeNode(ScalarExpNode expression, AtomNode template, boolean not) {
		this.expression = expression;
		this.template = template;
		this.not = not;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public AtomNode getTemplate() {
		return this.template;
	}

	public boolean isNot() {
		return this.not;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
