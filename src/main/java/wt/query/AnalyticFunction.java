package wt.query;

import wt.util.WTException;

public class AnalyticFunction extends SQLFunction
{
	private final ColumnExpression[] partitionBy;
	private final OrderBy[] orderBy;

	public AnalyticFunction(String name, ColumnExpression[] arguments, ColumnExpression[] partitionBy, OrderBy[] orderBy)
	{
		super(name, arguments == null ? new ColumnExpression[0] : arguments);
		this.partitionBy = partitionBy;
		this.orderBy = orderBy;
	}

	public static AnalyticFunction newAnalyticFunction(String name, ColumnExpression[] arguments, ColumnExpression[] partitionBy, OrderBy[] orderBy)
			throws WTException
	{
		newSQLFunction(name, arguments == null ? new ColumnExpression[0] : arguments);
		return new AnalyticFunction(name, arguments, partitionBy, orderBy);
	}

	public ColumnExpression[] getPartitionBy()
	{
		return partitionBy;
	}

	public OrderBy[] getOrderBy()
	{
		return orderBy;
	}
}
