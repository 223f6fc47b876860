package wt.query;

public class AttributeRange implements RelationalExpression
{
	static final long serialVersionUID = 1;

	private Object start;
	private Object end;
	private String javaType;

	public AttributeRange()
	{
	}

	public AttributeRange(Object start, Object end)
	{
		initialize(start, end, start != null ? start.getClass().getName() : end != null ? end.getClass().getName() : null);
	}

	public void initialize(Object start, Object end, String javaType)
	{
		this.start = start;
		this.end = end;
		this.javaType = javaType;
	}

	public Object getStart()
	{
		return start;
	}

	public void setStart(Object start)
	{
		this.start = start;
	}

	public Object getEnd()
	{
		return end;
	}

	public void setEnd(Object end)
	{
		this.end = end;
	}

	public String getJavaType()
	{
		return javaType;
	}

	@Override
	public String toString()
	{
		return start + " AND " + end;
	}
}
