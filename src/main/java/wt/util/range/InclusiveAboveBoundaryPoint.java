package wt.util.range;

public class InclusiveAboveBoundaryPoint extends BoundaryPoint
{
	public InclusiveAboveBoundaryPoint(Comparable value)
	{
		super(value);
	}
}
