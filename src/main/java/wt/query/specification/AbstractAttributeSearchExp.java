package wt.query.specification;

public abstract class AbstractAttributeSearchExp implements SearchExpression
{
	static final long serialVersionUID = 1;

	public abstract String getAttributeName();

	public abstract OperatorType getOperator();
}
