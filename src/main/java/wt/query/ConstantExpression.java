package wt.query;

import wt.util.WTPropertyVetoException;

public class ConstantExpression implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private final Object value;
	private String columnAlias;
	private boolean useBind = true;
	private boolean useEscape;

	public ConstantExpression()
	{
		this(null);
	}

	public ConstantExpression(Object value)
	{
		this.value = value;
	}

	public ConstantExpression(Object value, boolean useBind)
	{
		this.value = value;
		this.useBind = useBind;
	}

	public static ConstantExpression newExpression(Object value)
	{
		return new ConstantExpression(value);
	}

	public Object getValue()
	{
		return value;
	}

	public int getFromCount()
	{
		return 0;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
	{
		this.columnAlias = columnAlias;
	}

	public boolean isUseBind()
	{
		return useBind;
	}

	public void setUseBind(boolean useBind)
	{
		this.useBind = useBind;
	}

	public boolean isUseEscape()
	{
		return useEscape;
	}

	public void setUseEscape(boolean useEscape)
	{
		this.useEscape = useEscape;
	}

	public Class getJavaType()
	{
		return (value == null) ? Object.class : value.getClass();
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
