package wt.query;

public class TableColumn implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private final String tableAlias;
	private final String columnName;
	private String columnAlias;

	public TableColumn(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	@Override
	public Class getJavaType()
	{
		return Object.class;
	}

	@Override
	public int getFromCount()
	{
		return 0;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	@Override
	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	@Override
	public String toString()
	{
		return (tableAlias == null) ? columnName : tableAlias + "." + columnName;
	}
}
