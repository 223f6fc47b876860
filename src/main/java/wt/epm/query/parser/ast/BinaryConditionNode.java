package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class BinaryConditionNode extends ConditionNode {
	private QueryNodes.LogicalOperation operation;
	private ConditionNode left;
	private ConditionNode right;

	public BinaryConditionNode(QueryNodes.LogicalOperation operation, ConditionNode left, ConditionNode right) {
		this.operation = operation;
		this.left = left;
		this.right = right;
	}

	public QueryNodes.LogicalOperation getOperation() {
		return this.operation;
	}

	public ConditionNode getLeft() {
		return this.left;
	}

	public ConditionNode getRight() {
		return this.right;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
