package wt.ufid;

import wt.util.WTException;

public class UfidException extends WTException
{
	static final long serialVersionUID = 1;

	public UfidException(String message)
	{
		super(message);
	}

	public UfidException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public UfidException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public UfidException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
