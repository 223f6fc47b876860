package wt.query.specification;

import wt.util.WTPropertyVetoException;

public class AttributeSearchExp extends AbstractAttributeSearchExp
{
	static final long serialVersionUID = 1;

	private final String attributeName;
	private OperatorType operator;
	private final AttributeValueCriteria value;
	private final boolean negated;

	public AttributeSearchExp(String attributeName, OperatorType operator, AttributeValueCriteria value, boolean negated)
	{
		this.attributeName = attributeName;
		this.operator = operator;
		this.value = value;
		this.negated = negated;
	}

	@Override
	public String getAttributeName()
	{
		return attributeName;
	}

	@Override
	public OperatorType getOperator()
	{
		return operator;
	}

	public void setOperator(OperatorType operator) throws WTPropertyVetoException
	{
		this.operator = operator;
	}

	public AttributeValueCriteria getValue()
	{
		return value;
	}

	public boolean isNegated()
	{
		return negated;
	}

	@Override
	public String toString()
	{
		return (negated ? "NOT " : "") + attributeName + " " + operator + (value == null ? "" : " " + value);
	}
}
