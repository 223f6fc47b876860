package wt.fc;

import wt.util.WTException;

public class InvalidRoleException extends WTException
{
	static final long serialVersionUID = 1;

	public InvalidRoleException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
