package wt.query;

import java.util.Arrays;
import java.util.List;

public class NegatedExpression implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int[] fromIndicies;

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

	public void setFromIndicies(int[] fromIndicies, int index)
	{
		this.fromIndicies = Arrays.copyOfRange(fromIndicies, index, fromIndicies.length);
	}

	public int[] getFromIndicies()
	{
		return fromIndicies;
	}
}
