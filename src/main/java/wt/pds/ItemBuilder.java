package wt.pds;

import java.io.Serializable;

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

	public boolean isReturnItem()
	{
		return returnItem;
	}

	public void setReturnItem(boolean returnItem)
	{
		this.returnItem = returnItem;
	}
}
