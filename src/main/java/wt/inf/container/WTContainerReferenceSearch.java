package wt.inf.container;

import wt.fc.ObjectReferenceSearchValue;
import wt.query.AttributeSearchSpecification;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTContainerReferenceSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public WTContainerReferenceSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	public void setValue(String value) throws WTException, WTPropertyVetoException
	{
		setValue(new ObjectReferenceSearchValue(value));
	}
}
