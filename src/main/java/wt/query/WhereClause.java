package wt.query;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

public class WhereClause extends AbstractList<Object> implements Serializable
{
	static final long serialVersionUID = 1;

	private final List<Object> items;

	WhereClause(List<Object> items)
	{
		this.items = items;
	}

	public Object get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	public int getCount()
	{
		int count = 0;
		for (Object each : items)
			if (each instanceof QuerySpec.WhereItem)
				count++;
		return count;
	}

	public WhereExpression getWhereExpression(int index)
	{
		int count = 0;
		for (Object each : items)
			if (each instanceof QuerySpec.WhereItem && count++ == index)
				return ((QuerySpec.WhereItem) each).expression;
		return null;
	}
}
