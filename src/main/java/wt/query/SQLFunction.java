package wt.query;

import wt.dataservice.DatastoreFunction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SQLFunction implements ColumnExpression
{
	private final String name;
	private final ColumnExpression[] arguments;
	private String columnAlias;
	private boolean advancedQueryEnabled;

	public SQLFunction(String name, ColumnExpression... arguments)
	{
		this.name = name;
		this.arguments = arguments;
	}

	public static SQLFunction newSQLFunction(String name, ColumnExpression... arguments) throws WTException
	{
		if (!DatastoreFunction.isSupportedFunction(name))
			throw new QueryException("Unsupported SQL function: " + name);
		int max = DatastoreFunction.getMaxArgCount(name);
		if (arguments.length < DatastoreFunction.getMinArgCount(name) || (max >= 0 && arguments.length > max))
			throw new QueryException("Wrong argument count " + arguments.length + " for SQL function " + name);
		return new SQLFunction(name, arguments);
	}

	public String getName()
	{
		return name;
	}

	public ColumnExpression[] getArguments()
	{
		return arguments;
	}

	public ColumnExpression getArgumentAt(int index)
	{
		return arguments[index];
	}

	public Class getJavaType() throws WTException
	{
		return DatastoreFunction.isSupportedFunction(name) ? DatastoreFunction.getJavaType(name) : Object.class;
	}

	public int getFromCount()
	{
		int count = 0;
		for (ColumnExpression argument : arguments)
			count += argument.getFromCount();
		return count;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
	{
		this.columnAlias = columnAlias;
	}

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < arguments.length; i++)
			sb.append(i == 0 ? "" : ", ").append(arguments[i]);
		return sb.append(')').toString();
	}
}
