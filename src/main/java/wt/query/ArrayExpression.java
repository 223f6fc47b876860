package wt.query;

import java.util.Arrays;

import wt.util.WTPropertyVetoException;

public class ArrayExpression implements RelationalExpression
{
	static final long serialVersionUID = 1;

	private final Object[] values;
	private boolean bindOptimizationEnabled;
	private int bindOptimizationThreshold;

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

	public boolean isBindOptimizationEnabled()
	{
		return bindOptimizationEnabled;
	}

	public void setBindOptimizationEnabled(boolean enabled) throws WTPropertyVetoException
	{
		bindOptimizationEnabled = enabled;
	}

	public int getBindOptimizationThreshold()
	{
		return bindOptimizationThreshold;
	}

	public void setBindOptimizationThreshold(int threshold) throws WTPropertyVetoException
	{
		bindOptimizationThreshold = threshold;
	}

	public static int getFixedLength(int size)
	{
		int length = 1;
		while (length < size)
			length <<= 1;
		return (size == 0) ? 0 : length;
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
