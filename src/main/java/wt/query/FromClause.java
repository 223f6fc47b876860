package wt.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.util.WTPropertyVetoException;

public class FromClause implements Serializable
{
	static final long serialVersionUID = 1;

	private static final String DEFAULT_ALIAS_PREFIX = "A";

	private final List<TableExpression> tableExpressions = new ArrayList<TableExpression>();
	private String aliasPrefix = DEFAULT_ALIAS_PREFIX;

	int add(TableExpression table)
	{
		tableExpressions.add(table);
		return tableExpressions.size() - 1;
	}

	public int getCount()
	{
		return tableExpressions.size();
	}

	public TableExpression getTableExpressionAt(int index)
	{
		return tableExpressions.get(index);
	}

	public List getTableExpressions()
	{
		return Collections.unmodifiableList(tableExpressions);
	}

	public int getPosition(TableExpression table)
	{
		for (int i = 0; i < tableExpressions.size(); i++)
		{
			if (tableExpressions.get(i) == table)
				return i;
		}
		return -1;
	}

	public int getPosition(Class tableClass)
	{
		for (int i = 0; i < tableExpressions.size(); i++)
		{
			TableExpression table = tableExpressions.get(i);
			if (table instanceof ClassTableExpression && ((ClassTableExpression) table).getTableClass() == tableClass)
				return i;
		}
		return -1;
	}

	public String getAliasAt(int index)
	{
		if (index < 0 || index >= tableExpressions.size())
			throw new IndexOutOfBoundsException("From index " + index + " of " + tableExpressions.size());
		return aliasPrefix + index;
	}

	public String getAliasPrefix()
	{
		return aliasPrefix;
	}

	public void setAliasPrefix(String aliasPrefix) throws WTPropertyVetoException
	{
		this.aliasPrefix = aliasPrefix;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < tableExpressions.size(); i++)
		{
			if (i > 0)
				buffer.append(", ");
			buffer.append(tableExpressions.get(i)).append(' ').append(getAliasAt(i));
		}
		return buffer.toString();
	}
}
