package wt.query;

public class ClassAttribute implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private final Class targetClass;
	private final String attributeName;

	public ClassAttribute(Class targetClass, String attributeName)
	{
		this.targetClass = targetClass;
		this.attributeName = attributeName;
	}

	public Class getTargetClass()
	{
		return targetClass;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	@Override
	public String toString()
	{
		return targetClass.getName() + "." + attributeName;
	}
}
