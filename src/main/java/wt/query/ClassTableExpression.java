package wt.query;

public class ClassTableExpression extends AbstractClassTableExpression
{
	static final long serialVersionUID = 1;

	public ClassTableExpression(Class tableClass)
	{
		super(tableClass);
	}
}
