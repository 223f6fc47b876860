package wt.query;

import wt.util.WTException;

public class QueryException extends WTException
{
	static final long serialVersionUID = 1;

	public QueryException(String msg)
	{
		super(msg);
	}

	public QueryException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public QueryException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public QueryException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
