package wt.query;

public class ConstantExpression implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private final Object value;

	public ConstantExpression(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
