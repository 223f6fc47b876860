package wt.query;

public class ClassViewExpression extends AbstractClassTableExpression
{
	static final long serialVersionUID = 1;

	public ClassViewExpression(Class tableClass)
	{
		super(tableClass);
	}

	@Override
	public String toString()
	{
		return "VIEW " + getTableClass().getName();
	}
}
