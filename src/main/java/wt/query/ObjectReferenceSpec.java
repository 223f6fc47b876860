package wt.query;

public class ObjectReferenceSpec extends QuerySpec
{
	static final long serialVersionUID = 1;

	public ObjectReferenceSpec(Class targetClass) throws QueryException
	{
		super(targetClass);
	}
}
