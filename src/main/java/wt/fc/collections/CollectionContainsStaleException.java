package wt.fc.collections;

import wt.util.WTException;
import wt.util.WTMessage;

public class CollectionContainsStaleException extends WTException
{
	static final long serialVersionUID = 1;

	public CollectionContainsStaleException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public CollectionContainsStaleException(WTMessage message, WTMessage[] errors)
	{
		super(message, errors);
	}
}
