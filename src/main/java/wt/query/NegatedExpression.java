package wt.query;

import java.util.List;

public class NegatedExpression extends SearchCondition
{
	static final long serialVersionUID = 1;

	private final WhereExpression expression;

	public NegatedExpression(WhereExpression expression)
	{
		this.expression = expression;
	}

	public WhereExpression getExpression()
	{
		return expression;
	}

	@Override
	public List getClassAttributes()
	{
		return expression.getClassAttributes();
	}

	@Override
	public String toString()
	{
		return "NOT (" + expression + ")";
	}
}
