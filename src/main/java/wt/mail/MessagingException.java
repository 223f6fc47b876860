package wt.mail;

import wt.util.WTException;

public class MessagingException extends WTException
{
	static final long serialVersionUID = 1;

	public MessagingException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public MessagingException(Throwable nestedThrowable, String msg)
	{
		super(nestedThrowable, msg);
	}

	public MessagingException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
