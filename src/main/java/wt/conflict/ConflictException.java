package wt.conflict;

import wt.util.WTException;
import wt.util.WTMessage;

public class ConflictException extends WTException
{
	private static final long serialVersionUID = 1L;

	private final ConflictElement[] conflictElements;

	public ConflictException(ConflictElement[] conflictElements)
	{
		super(messages(conflictElements));
		this.conflictElements = conflictElements;
	}

	protected ConflictException(WTMessage message, ConflictElement[] conflictElements)
	{
		super(message, messages(conflictElements));
		this.conflictElements = conflictElements;
	}

	public ConflictElement[] getConflictElements()
	{
		return conflictElements;
	}

	private static Object[] messages(ConflictElement[] conflictElements)
	{
		Object[] messages = new Object[(conflictElements == null) ? 0 : conflictElements.length];
		for (int i = 0; i < messages.length; i++)
		{
			messages[i] = conflictElements[i].getMessage();
		}
		return messages;
	}
}
