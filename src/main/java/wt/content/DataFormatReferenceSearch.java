package wt.content;

import wt.fc.ObjectReferenceSearchValue;
import wt.query.AttributeSearchSpecification;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DataFormatReferenceSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public DataFormatReferenceSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	public void setValue(String value) throws WTException, WTPropertyVetoException
	{
		setValue(new ObjectReferenceSearchValue(value));
	}
}
