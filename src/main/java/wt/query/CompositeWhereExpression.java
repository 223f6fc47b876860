package wt.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.util.WTPropertyVetoException;

public class CompositeWhereExpression implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int[] fromIndicies;

	private LogicalOperator operator;
	private final List<WhereExpression> expressions = new ArrayList<WhereExpression>();
	private final List<int[]> expressionIndices = new ArrayList<int[]>();

	public CompositeWhereExpression()
	{
		this(LogicalOperator.AND);
	}

	public CompositeWhereExpression(LogicalOperator operator)
	{
		this.operator = operator;
	}

	public LogicalOperator getOperator()
	{
		return operator;
	}

	public void setOperator(LogicalOperator operator) throws WTPropertyVetoException
	{
		this.operator = operator;
	}

	public void append(WhereExpression expression)
	{
		append(expression, null);
	}

	public void append(WhereExpression expression, int[] fromIndices)
	{
		expressions.add(expression);
		expressionIndices.add(fromIndices);
	}

	public int[] getFromIndices(int index)
	{
		return expressionIndices.get(index);
	}

	@Override
	public List getClassAttributes()
	{
		List attributes = new ArrayList();
		for (WhereExpression expression : expressions)
			attributes.addAll(expression.getClassAttributes());
		return attributes;
	}

	public List<WhereExpression> getExpressions()
	{
		return expressions;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < expressions.size(); i++)
		{
			if (i > 0)
				sb.append(' ').append(operator).append(' ');
			sb.append(expressions.get(i));
		}
		return sb.append(')').toString();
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
