package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class IsNullNode extends ConditionNode {
	private ScalarExpNode attribute;
	private boolean not;

	public IsNullNode(ScalarExpNode attribute, boolean not) {
		this.attribute = attribute;
		this.not = not;
	}

	public ScalarExpNode getAttribute() {
		return this.attribute;
	}

	public boolean isNot() {
		return this.not;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
