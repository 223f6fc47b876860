package wt.dataservice;

public class ComputedColumnInfo
{
	private final String columnName;
	private final String expression;

	public ComputedColumnInfo(String columnName, String expression)
	{
		this.columnName = columnName;
		this.expression = expression;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getExpression()
	{
		return expression;
	}

	@Override
	public String toString()
	{
		return columnName + " AS (" + expression + ")";
	}
}
