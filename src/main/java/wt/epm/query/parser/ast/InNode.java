package wt.epm.query.parser.ast;

public abstract class InNode extends ConditionNode {
	private ScalarExpNode expression;
	private boolean not;

	protected InNode(ScalarExpNode expression, boolean not) {
		this.expression = expression;
		this.not = not;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public boolean isNot() {
		return this.not;
	}

	public String toString() {
		return super.toString() + ", not=" + this.not;
	}
}
