package wt.pds;

import java.io.Serializable;

import wt.query.ColumnExpression;
import wt.util.WTException;

public abstract class ItemBuilder implements Serializable
{
	static final long serialVersionUID = 1;

	private final int fromIndex;
	private boolean returnItem;

	protected ItemBuilder(int fromIndex)
	{
		this.fromIndex = fromIndex;
	}

	public int getFromIndex()
	{
		return fromIndex;
	}

	public ColumnExpression[] getColumns() throws WTException
	{
		return new ColumnExpression[0];
	}

	public boolean isReturnItem()
	{
		return returnItem;
	}

	public void setReturnItem(boolean returnItem)
	{
		this.returnItem = returnItem;
	}
}
