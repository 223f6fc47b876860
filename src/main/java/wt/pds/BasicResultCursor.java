package wt.pds;

import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;

public class BasicResultCursor
{
	private final CompoundQuerySpec statement;

	public BasicResultCursor(CompoundQuerySpec statement)
	{
		this.statement = statement;
	}

	public void setQueryLimit(int queryLimit)
	{
		for (Object component : statement.getComponents())
			((QuerySpec) component).setQueryLimit(queryLimit);
	}
}
