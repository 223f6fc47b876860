package wt.fc;

import wt.util.WTException;

public class InvalidAttributeException extends WTException
{
	static final long serialVersionUID = 1;

	public InvalidAttributeException(String msg)
	{
		super(msg);
	}

	public InvalidAttributeException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
