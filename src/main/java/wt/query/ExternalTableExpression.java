package wt.query;

public class ExternalTableExpression implements TableExpression
{
	static final long serialVersionUID = 1;

	private final String tableName;

	public ExternalTableExpression(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Class getTableClass()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return tableName;
	}
}
