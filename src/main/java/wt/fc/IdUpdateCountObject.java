package wt.fc;

import java.io.Serializable;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

@GenAsObjectMappable(properties = { @GeneratedProperty(name = "id", type = long.class),
	@GeneratedProperty(name = "updateCount", type = int.class) })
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
