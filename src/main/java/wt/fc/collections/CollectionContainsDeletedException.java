package wt.fc.collections;

import wt.util.WTException;
import wt.util.WTMessage;

public class CollectionContainsDeletedException extends WTException
{
	static final long serialVersionUID = 1;

	public CollectionContainsDeletedException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public CollectionContainsDeletedException(WTMessage message, WTMessage[] errors)
	{
		super(message, errors);
	}
}
