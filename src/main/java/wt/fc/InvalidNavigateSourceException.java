package wt.fc;

import wt.util.WTException;

public class InvalidNavigateSourceException extends WTException
{
	static final long serialVersionUID = 1;

	public InvalidNavigateSourceException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
