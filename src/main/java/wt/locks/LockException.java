package wt.locks;

import wt.util.WTException;

public class LockException extends WTException
{
	static final long serialVersionUID = 1;

	public LockException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public LockException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}
}
