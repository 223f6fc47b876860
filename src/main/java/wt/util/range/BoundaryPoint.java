package wt.util.range;

import java.io.Serializable;

public abstract class BoundaryPoint implements Serializable
{
	private final Comparable value;

	protected BoundaryPoint(Comparable value)
	{
		this.value = value;
	}

	public Comparable getValue()
	{
		return value;
	}
}
