package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class QueryExpressionNode extends QueryContainer {
	private QueryContainer left;
	private QueryContainer right;
	private QueryNodes.SetOperation operation;

	public QueryExpressionNode(QueryContainer left, QueryContainer right, QueryNodes.SetOperation operation) {
		this.left = left;
		this.right = right;
		this.operation = operation;
	}

	public QuerySpecNode getQueryStatement() throws QueryException {
		return this.left.getQueryStatement();
	}

	public QueryContainer getLeft() {
		return this.left;
	}

	public QueryContainer getRight() {
		return this.right;
	}

	public QueryNodes.SetOperation getOperation() {
		return this.operation;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
