package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class FunctionNode extends ScalarExpNode {
	private String name;
	private Node params;

	public FunctionNode(String name, Node params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return this.name;
	}

	public Node getParams() {
		return this.params;
	}

	public String toString() {
		return super.toString() + ", name=" + this.name;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
