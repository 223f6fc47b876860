package wt.query;

import java.io.Serializable;

import wt.fc.ObjectReferenceSearchValue;
import wt.query.specification.AttributeSearchExp;
import wt.query.specification.OperatorType;
import wt.query.specification.SearchExpression;
import wt.query.specification.UnaryValue;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class AttributeSearchSpecification implements Serializable
{
	static final long serialVersionUID = 1;

	private static final char USER_WILDCARD = '*';
	private static final char DB_WILDCARD = '%';
	private static final char DB_SINGLE_WILDCARD = '_';

	private final String attributeName;
	private final String searchExpression;
	private Object value;

	protected AttributeSearchSpecification(String attributeName, String searchExpression)
	{
		this.attributeName = attributeName;
		this.searchExpression = searchExpression;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public String getSearchExpression()
	{
		return searchExpression;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value) throws WTPropertyVetoException
	{
		this.value = value;
	}

	public boolean isFalseSearch()
	{
		return SearchCondition.NOT_EQUAL.equals(searchExpression) || SearchCondition.NOT_LIKE.equals(searchExpression);
	}

	public SearchCondition getSearchCondition(Class searchClass) throws WTException
	{
		String attribute = (value instanceof ObjectReferenceSearchValue) ? attributeName + ".key.id" : attributeName;
		if (SearchCondition.IS_NULL.equals(searchExpression) || SearchCondition.NOT_NULL.equals(searchExpression))
			return new SearchCondition(searchClass, attribute, searchExpression);
		return new SearchCondition(searchClass, attribute, searchExpression, getQueryValue());
	}

	protected Object getQueryValue() throws WTException
	{
		if (value instanceof ObjectReferenceSearchValue)
			return Long.valueOf(((ObjectReferenceSearchValue) value).getValue().getKey().getId());
		return value;
	}

	public void appendToClassSearchSpec(wt.query.specification.DefaultClassSearchSpec classSearchSpec, Class searchClass)
			throws WTException, WTPropertyVetoException
	{
		classSearchSpec.addSearchExpression(getSearchExpression(getSearchCondition(searchClass), false));
	}

	public static SearchExpression getSearchExpression(SearchCondition condition, boolean negated) throws QueryException
	{
		OperatorType operator = OperatorType.toOperatorType(condition.getOperator());
		if (!(condition.getLeftHandSide() instanceof ClassAttribute) || operator == null)
			throw new QueryException("Search condition " + condition + " cannot be made a search expression");
		RelationalExpression right = condition.getRightHandSide();
		Object value = (right instanceof ConstantExpression) ? ((ConstantExpression) right).getValue() : right;
		return new AttributeSearchExp(((ClassAttribute) condition.getLeftHandSide()).getAttributeName(), operator,
				new UnaryValue(value), negated);
	}

	public static String convertWildcardValue(String value)
	{
		return value.replace(USER_WILDCARD, DB_WILDCARD);
	}

	public static boolean areThereDBWildCards(String value)
	{
		return value != null && (value.indexOf(DB_WILDCARD) != -1 || value.indexOf(DB_SINGLE_WILDCARD) != -1);
	}

	@Override
	public String toString()
	{
		return attributeName + " " + searchExpression + " " + value;
	}
}
