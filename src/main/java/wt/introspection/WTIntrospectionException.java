package wt.introspection;

import wt.util.WTException;

public class WTIntrospectionException extends WTException
{
	static final long serialVersionUID = 1;

	public WTIntrospectionException(String msg)
	{
		super(msg);
	}

	public WTIntrospectionException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public WTIntrospectionException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public WTIntrospectionException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
