package wt.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.util.WTPropertyVetoException;

public abstract class AbstractClassTableExpression implements TableExpression
{
	static final long serialVersionUID = 1;

	private final Class tableClass;
	private List excludedDescendants = Collections.EMPTY_LIST;
	private List includedInterfaces = Collections.EMPTY_LIST;
	private boolean descendantsIncluded = true;
	private boolean outerJoin;

	protected AbstractClassTableExpression(Class tableClass)
	{
		this.tableClass = tableClass;
	}

	public Class getTableClass()
	{
		return tableClass;
	}

	public boolean isDescendantsIncluded()
	{
		return descendantsIncluded;
	}

	public void setDescendantsIncluded(boolean descendantsIncluded)
	{
		this.descendantsIncluded = descendantsIncluded;
	}

	public boolean isOuterJoin()
	{
		return outerJoin;
	}

	public void setOuterJoin(boolean outerJoin)
	{
		this.outerJoin = outerJoin;
	}

	public List getExcludedDescendants()
	{
		return excludedDescendants;
	}

	public void setExcludedDescendants(List excludedDescendants) throws WTPropertyVetoException
	{
		this.excludedDescendants = excludedDescendants == null ? Collections.EMPTY_LIST : new ArrayList(excludedDescendants);
	}

	public List getIncludedInterfaces()
	{
		return includedInterfaces;
	}

	public void setIncludedInterfaces(List includedInterfaces)
	{
		this.includedInterfaces = includedInterfaces == null ? Collections.EMPTY_LIST : new ArrayList(includedInterfaces);
	}

	@Override
	public String toString()
	{
		return tableClass.getName();
	}
}
