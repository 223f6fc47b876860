package wt.pom;

import wt.util.WTException;

public class DatastoreException extends WTException
{
	static final long serialVersionUID = 1;

	public DatastoreException(String msg)
	{
		super(msg);
	}

	public DatastoreException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public DatastoreException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public DatastoreException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
