package wt.query;

import wt.util.WTPropertyVetoException;

public class KeywordExpression implements ColumnExpression
{
	static final long serialVersionUID = 1;

	public static final KeywordExpression COLUMN_WILDCARD = new KeywordExpression("*");

	private final String keyword;
	private String columnAlias;

	public KeywordExpression(String keyword)
	{
		this.keyword = keyword;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public Class getJavaType()
	{
		return Object.class;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
	{
		this.columnAlias = columnAlias;
	}

	@Override
	public String toString()
	{
		return keyword;
	}
}
