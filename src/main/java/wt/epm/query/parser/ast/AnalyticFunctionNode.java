package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class AnalyticFunctionNode extends FunctionNode {
	private PartitionByNode partitionBy;
	private OrderByNode orderBy;

	public AnalyticFunctionNode(String name, Node params, PartitionByNode partitionBy, OrderByNode orderBy) {
		super(name, params);
		this.partitionBy = partitionBy;
		this.orderBy = orderBy;
	}

	public PartitionByNode getPartitionBy() {
		return this.partitionBy;
	}

	public OrderByNode getOrderBy() {
		return this.orderBy;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
