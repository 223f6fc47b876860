package wt.introspection;

import wt.util.WTException;

public class WTIntrospectionException extends WTException
{
	static final long serialVersionUID = 1;

	public final String key;

	public WTIntrospectionException()
	{
		super();
		key = null;
	}

	public WTIntrospectionException(String msg)
	{
		super(msg);
		key = null;
	}

	public WTIntrospectionException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
		key = null;
	}

	public WTIntrospectionException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
		key = messageKey;
	}

	public WTIntrospectionException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
		key = messageKey;
	}
}
