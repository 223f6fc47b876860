package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class SelectItemNode extends Node {
	private ScalarExpNode expression;
	private String alias;
	private int index;

	public SelectItemNode(ScalarExpNode expression, String alias, int index) {
		this.expression = expression;
		this.alias = alias;
		this.index = index;
	}

	public ScalarExpNode getExpression() {
		return this.expression;
	}

	public String getAlias() {
		return this.alias;
	}

	public int getIndex() {
		return this.index;
	}

	boolean isNamed(String name) {
		return name.equalsIgnoreCase(this.alias)
				|| ((this.expression instanceof AliasBasedNode) && name.equalsIgnoreCase(((AliasBasedNode) this.expression).getFullName()));
	}

	public String toString() {
		return super.toString() + ", index=" + this.index + ", alias=" + this.alias;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
