package wt.query.specification;

import java.io.Serializable;

public abstract class OperatorType implements Serializable
{
	static final long serialVersionUID = 1;

	private final String sql;

	protected OperatorType(String sql)
	{
		this.sql = sql;
	}

	public String getSQL()
	{
		return sql;
	}

	public static OperatorType toOperatorType(String sql)
	{
		OperatorType[] all = { UnaryOperator.EQUAL, UnaryOperator.GREATER, UnaryOperator.GREATER_EQUAL, UnaryOperator.IS_NOT_NULL,
				UnaryOperator.IS_NULL, UnaryOperator.LESS, UnaryOperator.LESS_EQUAL, UnaryOperator.LIKE, UnaryOperator.NOT_EQUAL,
				UnaryOperator.NOT_LIKE, BinaryOperator.BETWEEN, NaryOperator.IN, NaryOperator.NOT_IN };
		for (int i = 0; i < all.length; i++)
		{
			if (all[i].sql.equals(sql))
				return all[i];
		}
		return null;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof OperatorType && other.getClass() == getClass() && ((OperatorType) other).sql.equals(sql);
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
