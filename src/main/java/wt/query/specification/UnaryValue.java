package wt.query.specification;

import wt.util.WTPropertyVetoException;

public class UnaryValue implements AttributeValueCriteria
{
	static final long serialVersionUID = 1;

	private Object value;

	public UnaryValue(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value) throws WTPropertyVetoException
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
