package wt.query;

import java.io.Serializable;
import java.util.Locale;

public class OrderBy implements Serializable
{
	static final long serialVersionUID = 1;

	private final ColumnExpression column;
	private final boolean descending;
	private Locale locale;

	public OrderBy(ColumnExpression column, boolean descending)
	{
		this.column = column;
		this.descending = descending;
	}

	public OrderBy(ColumnExpression column, boolean descending, Locale locale)
	{
		this(column, descending);
		this.locale = locale;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public ColumnExpression getColumn()
	{
		return column;
	}

	public ColumnExpression getExpression()
	{
		return column;
	}

	public boolean isDescending()
	{
		return descending;
	}

	@Override
	public String toString()
	{
		return column + (descending ? " DESC" : " ASC");
	}
}
