package wt.query;

public class ClassTableExpression implements TableExpression
{
	static final long serialVersionUID = 1;

	private final Class tableClass;

	public ClassTableExpression(Class tableClass)
	{
		this.tableClass = tableClass;
	}

	public Class getTableClass()
	{
		return tableClass;
	}

	@Override
	public String toString()
	{
		return tableClass.getName();
	}
}
