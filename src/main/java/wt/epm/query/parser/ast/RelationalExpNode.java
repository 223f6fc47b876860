package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class RelationalExpNode extends ConditionNode {
	private QueryNodes.ComparisonOperation operation;
	private ScalarExpNode left;
	private ScalarExpNode right;

	public RelationalExpNode(QueryNodes.ComparisonOperation operation, ScalarExpNode left, ScalarExpNode right) {
		this.operation = operation;
		this.left = left;
		this.right = right;
	}

	public QueryNodes.ComparisonOperation getOperation() {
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
