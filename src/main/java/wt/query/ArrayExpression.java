package wt.query;

import java.util.Arrays;

public class ArrayExpression implements RelationalExpression
{
	static final long serialVersionUID = 1;

	private final Object[] values;

	public ArrayExpression(Object[] values)
	{
		this.values = values.clone();
	}

	public ArrayExpression(long[] values)
	{
		this.values = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			this.values[i] = Long.valueOf(values[i]);
	}

	public Object[] getValues()
	{
		return values.clone();
	}

	public int size()
	{
		return values.length;
	}

	@Override
	public String toString()
	{
		return Arrays.toString(values);
	}
}
