package wt.util.range;

public class InclusiveBelowBoundaryPoint extends BoundaryPoint
{
	public InclusiveBelowBoundaryPoint(Comparable value)
	{
		super(value);
	}
}
