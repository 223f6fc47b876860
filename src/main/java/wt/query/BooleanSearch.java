package wt.query;

import wt.util.WTPropertyVetoException;

public class BooleanSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public BooleanSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	public void setValue(String value) throws WTPropertyVetoException
	{
		setValue(Boolean.valueOf(value));
	}

	@Override
	public boolean isFalseSearch()
	{
		return Boolean.FALSE.equals(getValue()) || super.isFalseSearch();
	}
}
