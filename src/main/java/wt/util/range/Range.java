package wt.util.range;

import java.io.Serializable;

public class Range implements Serializable
{
	private final BoundaryPoint lowerBound;
	private final BoundaryPoint upperBound;

	public Range(BoundaryPoint lowerBound, BoundaryPoint upperBound)
	{
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public Comparable getLowerBoundValue()
	{
		return lowerBound.getValue();
	}

	public Comparable getUpperBoundValue()
	{
		return upperBound.getValue();
	}
}
