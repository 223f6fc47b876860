package wt.query;

import java.beans.PropertyChangeEvent;

import wt.util.WTPropertyVetoException;

public class LongSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public LongSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	public void setValue(String value) throws WTPropertyVetoException
	{
		try
		{
			setValue(Long.valueOf(value.trim()));
		}
		catch (NumberFormatException e)
		{
			throw new WTPropertyVetoException(e, value + " is not a number", new PropertyChangeEvent(this, getAttributeName(), getValue(), value));
		}
	}
}
