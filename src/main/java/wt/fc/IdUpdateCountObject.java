package wt.fc;

import java.io.Serializable;

public class IdUpdateCountObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private int updateCount;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getUpdateCount()
	{
		return updateCount;
	}

	public void setUpdateCount(int updateCount)
	{
		this.updateCount = updateCount;
	}
}
