package wt.pom;

import wt.util.WTException;

public class PersistenceException extends WTException
{
	static final long serialVersionUID = 1;

	private Object[] additionalMessages;

	public PersistenceException(String msg)
	{
		super(msg);
	}

	public PersistenceException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public PersistenceException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public PersistenceException(String resourceBundle, String messageKey, Object[] textInserts, Object[] additionalMessages)
	{
		super(resourceBundle, messageKey, textInserts);
		this.additionalMessages = additionalMessages;
	}

	public PersistenceException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}

	protected Object[] getAdditionalMessageArray()
	{
		return additionalMessages;
	}
}
