package wt.query;

public class NullTableExpression implements TableExpression
{
	static final long serialVersionUID = 1;

	private final Class tableClass;
	private final boolean descendants;

	public NullTableExpression()
	{
		this(null, false);
	}

	public NullTableExpression(Class tableClass, boolean descendants)
	{
		this.tableClass = tableClass;
		this.descendants = descendants;
	}

	public Class getTableClass()
	{
		return tableClass;
	}

	public boolean isDescendants()
	{
		return descendants;
	}

	@Override
	public String toString()
	{
		return (tableClass == null) ? "NULL" : "NULL " + tableClass.getName();
	}
}
