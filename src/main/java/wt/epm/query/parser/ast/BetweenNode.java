package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class BetweenNode extends ConditionNode {
	private ScalarExpNode expression;
	private AtomNode from;
	private AtomNode to;
	private boolean not;

	public BetweenNode(ScalarExpNode expression, AtomNode from, AtomNode to, boolean not) {
		this.expression = expression;
		this.from = from;
		this.to = to;
		this.not = not;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public AtomNode getFrom() {
		return this.from;
	}

	public AtomNode getTo() {
		return this.to;
	}

	public boolean isNot() {
		return this.not;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
