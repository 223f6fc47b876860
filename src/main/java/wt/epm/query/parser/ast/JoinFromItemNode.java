package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class JoinFromItemNode extends Node {
	private ScalarExpNode left;
	private ScalarExpNode right;
	private QueryNodes.JoinType joinType;

	public JoinFromItemNode(ScalarExpNode left, ScalarExpNode right, QueryNodes.JoinType joinType) {
		this.left = left;
		this.right = right;
		this.joinType = joinType;
	}

	public ScalarExpNode getLeft() {
		return this.left;
	}

	public ScalarExpNode getRight() {
		return this.right;
	}

	public QueryNodes.JoinType getJoinType() {
		return this.joinType;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
