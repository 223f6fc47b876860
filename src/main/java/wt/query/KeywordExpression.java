package wt.query;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class KeywordExpression implements ColumnExpression
{
	static final long serialVersionUID = 1;

	public static final KeywordExpression COLUMN_WILDCARD = new KeywordExpression("*");
	public static final KeywordExpression NULL = new KeywordExpression("NULL");

	public enum Keyword
	{
		COLUMN_WILDCARD("*"), DISTINCT("DISTINCT"), ALL("ALL"), NULL("NULL");

		private final String sql;

		Keyword(String sql)
		{
			this.sql = sql;
		}

		public KeywordExpression newKeywordExpression() throws WTException
		{
			return new KeywordExpression(sql);
		}

		public KeywordExpression newKeywordExpression(final Class javaType) throws WTException
		{
			return new KeywordExpression(sql)
			{
				@Override
				public Class getJavaType()
				{
					return javaType;
				}
			};
		}
	}

	private final String keyword;
	private String columnAlias;

	public KeywordExpression(String keyword)
	{
		this.keyword = keyword;
	}

	public static KeywordExpression newKeywordExpression(KeywordExpression keyword)
	{
		return new KeywordExpression(keyword.getKeyword());
	}

	public static KeywordExpression newKeywordExpression(KeywordExpression keyword, final Class javaType)
	{
		return new KeywordExpression(keyword.getKeyword())
		{
			@Override
			public Class getJavaType()
			{
				return javaType;
			}
		};
	}

	public String getKeyword()
	{
		return keyword;
	}

	public Class getJavaType()
	{
		return Object.class;
	}

	public int getFromCount()
	{
		return 0;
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
