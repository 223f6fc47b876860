package wt.query.specification;

public class SimpleValue extends UnaryValue
{
	static final long serialVersionUID = 1;

	public SimpleValue(Object value)
	{
		super(value);
	}
}
