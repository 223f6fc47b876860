package wt.query;

import wt.util.WTPropertyVetoException;

public class StringSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public StringSearch(String attributeName)
	{
		this(attributeName, SearchCondition.LIKE);
	}

	public StringSearch(String attributeName, String searchExpression)
	{
		super(attributeName, searchExpression);
	}

	@Override
	public void setValue(Object value) throws WTPropertyVetoException
	{
		super.setValue(value instanceof String ? convertWildcardValue((String) value) : value);
	}
}
