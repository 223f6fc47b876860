package wt.query;

import wt.fc.EnumeratedType;
import wt.util.WTException;

public class EnumeratedTypeSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public EnumeratedTypeSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	@Override
	protected Object getQueryValue() throws WTException
	{
		return (getValue() instanceof EnumeratedType) ? ((EnumeratedType) getValue()).toString() : getValue();
	}
}
