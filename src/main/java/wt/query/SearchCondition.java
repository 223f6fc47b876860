package wt.query;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import wt.util.WTPropertyVetoException;

public class SearchCondition implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int[] fromIndicies;

	public static final String EQUAL = "=";
	public static final String NOT_EQUAL = "<>";
	public static final String NOT_EQUAL_TO = "<>";
	public static final String LESS_THAN = "<";
	public static final String LESS_THAN_OR_EQUAL = "<=";
	public static final String GREATER_THAN = ">";
	public static final String GREATER_THAN_OR_EQUAL = ">=";
	public static final String LIKE = "LIKE";
	public static final String NOT_LIKE = "NOT LIKE";
	public static final String IN = "IN";
	public static final String NOT_IN = "NOT IN";
	public static final String IS_NULL = "IS NULL";
	public static final String NOT_NULL = "IS NOT NULL";
	public static final String IS_TRUE = "TRUE";
	public static final String IS_FALSE = "FALSE";

	private final RelationalExpression left;
	private final String operator;
	private final RelationalExpression right;
	private final boolean caseSensitive;
	private int leftFromIndex = -1;
	private int outerJoin;
	private String option;

	public SearchCondition(RelationalExpression left, String operator, RelationalExpression right)
	{
		this(left, operator, right, true);
	}

	public SearchCondition()
	{
		this((RelationalExpression) null, null, null, true);
	}

	public SearchCondition(ColumnExpression left, String operator)
	{
		this(left, operator, null, true);
	}

	private SearchCondition(RelationalExpression left, String operator, RelationalExpression right, boolean caseSensitive)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public List getClassAttributes()
	{
		List attributes = new ArrayList();
		if (left instanceof ClassAttribute)
			attributes.add(left);
		if (right instanceof ClassAttribute)
			attributes.add(right);
		return attributes;
	}

	public SearchCondition(Class targetClass, String attribute, String operator, Object value)
	{
		this(targetClass, attribute, operator, value, true);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, Object value, boolean caseSensitive)
	{
		this(new ClassAttribute(targetClass, attribute, null), operator, toExpression(value), caseSensitive);
	}

	public SearchCondition(Class targetClass, String attribute, String operator)
	{
		this(new ClassAttribute(targetClass, attribute, null), operator, null, true);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, boolean caseSensitive)
	{
		this(new ClassAttribute(targetClass, attribute, null), operator, null, caseSensitive);
	}

	public SearchCondition(Class targetClass, String attribute, boolean value)
	{
		this(new ClassAttribute(targetClass, attribute, null), value ? IS_NULL : NOT_NULL, null, true);
	}

	public SearchCondition(Class targetClass, String attribute, boolean inRange, AttributeRange range)
	{
		this(new ClassAttribute(targetClass, attribute, null), inRange ? "BETWEEN" : "NOT BETWEEN", range, true);
	}

	public SearchCondition(Class targetClass, String attribute, String[] values, boolean caseSensitive)
	{
		this(new ClassAttribute(targetClass, attribute, null), IN, new ArrayExpression(values), caseSensitive);
	}

	public SearchCondition(Class targetClass, String attribute, String[] values, boolean caseSensitive, boolean notIn)
	{
		this(new ClassAttribute(targetClass, attribute, null), notIn ? NOT_IN : IN, new ArrayExpression(values), caseSensitive);
	}

	public SearchCondition(Class targetClass, String attribute, Object[] values, boolean caseSensitive)
	{
		this(new ClassAttribute(targetClass, attribute, null), IN, new ArrayExpression(values), caseSensitive);
	}

	public SearchCondition(Class targetClass, String attribute, long[] values)
	{
		this(new ClassAttribute(targetClass, attribute, null), IN, new ArrayExpression(values), true);
	}

	public SearchCondition(Class targetClass, String attribute, long[] values, boolean notIn)
	{
		this(new ClassAttribute(targetClass, attribute, null), notIn ? NOT_IN : IN, new ArrayExpression(values), true);
	}

	public SearchCondition(Class targetClass, String attribute, Class otherClass, String otherAttribute)
	{
		this(new ClassAttribute(targetClass, attribute, null), EQUAL, new ClassAttribute(otherClass, otherAttribute, null), true);
	}

	private static RelationalExpression toExpression(Object value)
	{
		if (value instanceof RelationalExpression)
			return (RelationalExpression) value;
		if (value instanceof long[])
			return new ArrayExpression((long[]) value);
		if (value instanceof Object[])
			return new ArrayExpression((Object[]) value);
		return new ConstantExpression(value);
	}

	public RelationalExpression getLeftHandSide()
	{
		return left;
	}

	public String getOperator()
	{
		return operator;
	}

	public RelationalExpression getRightHandSide()
	{
		return right;
	}

	public int getLeftFromIndex()
	{
		return leftFromIndex;
	}

	public void setLeftFromIndex(int leftFromIndex) throws QueryException
	{
		if (leftFromIndex < 0)
			throw new QueryException("From index " + leftFromIndex + " is negative");
		this.leftFromIndex = leftFromIndex;
	}

	public int getOuterJoin()
	{
		return outerJoin;
	}

	public void setOuterJoin(int outerJoin) throws WTPropertyVetoException
	{
		this.outerJoin = outerJoin;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option) throws WTPropertyVetoException
	{
		this.option = option;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	@Override
	public String toString()
	{
		return left + " " + operator + (right == null ? "" : " " + right);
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
