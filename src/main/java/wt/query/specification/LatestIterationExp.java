package wt.query.specification;

public class LatestIterationExp implements SearchExpression
{
	static final long serialVersionUID = 1;

	@Override
	public String toString()
	{
		return "latest iteration";
	}
}
