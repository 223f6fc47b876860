package wt.query;

import java.io.Serializable;

public final class LogicalOperator implements Serializable
{
	static final long serialVersionUID = 1;

	public static final LogicalOperator AND = new LogicalOperator("AND");
	public static final LogicalOperator OR = new LogicalOperator("OR");

	private final String sql;

	private LogicalOperator(String sql)
	{
		this.sql = sql;
	}

	private Object readResolve()
	{
		return "OR".equals(sql) ? OR : AND;
	}

	@Override
	public String toString()
	{
		return sql;
	}
}
