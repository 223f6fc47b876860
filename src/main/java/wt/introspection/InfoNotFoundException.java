package wt.introspection;

public class InfoNotFoundException extends WTIntrospectionException
{
	static final long serialVersionUID = 1;

	public InfoNotFoundException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
