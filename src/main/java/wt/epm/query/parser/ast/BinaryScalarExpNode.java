package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class BinaryScalarExpNode extends ScalarExpNode {
	private ArithmeticOperation operation;
	private ScalarExpNode left;
	private ScalarExpNode right;

	public BinaryScalarExpNode(ArithmeticOperation operation, ScalarExpNode left, ScalarExpNode right) {
		this.operation = operation;
		this.left = left;
		this.right = right;
	}

	public ArithmeticOperation getOperation() {
		return this.operation;
	}

	public ScalarExpNode getLeft() {
		return this.left;
	}

	public ScalarExpNode getRight() {
		return this.right;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
