package wt.query;

public class RangeExpression implements RelationalExpression
{
	private final AttributeRange range;

	public RangeExpression(AttributeRange range)
	{
		this.range = range;
	}

	public AttributeRange getRange()
	{
		return range;
	}

	public String toString()
	{
		return String.valueOf(range);
	}
}
