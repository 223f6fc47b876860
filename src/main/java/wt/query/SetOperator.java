package wt.query;

import java.io.Serializable;

public final class SetOperator implements Serializable
{
	static final long serialVersionUID = 1;

	public static final SetOperator UNION = new SetOperator("UNION");
	public static final SetOperator UNION_ALL = new SetOperator("UNION ALL");
	public static final SetOperator INTERSECT = new SetOperator("INTERSECT");
	public static final SetOperator MINUS = new SetOperator("MINUS");

	private final String sql;

	private SetOperator(String sql)
	{
		this.sql = sql;
	}

	public String getSQL()
	{
		return sql;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof SetOperator && ((SetOperator) obj).sql.equals(sql);
	}

	@Override
	public int hashCode()
	{
		return sql.hashCode();
	}

	@Override
	public String toString()
	{
		return sql;
	}
}
