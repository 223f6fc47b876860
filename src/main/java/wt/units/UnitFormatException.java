package wt.units;

import wt.util.WTException;

public class UnitFormatException extends WTException
{
	static final long serialVersionUID = 1;

	public UnitFormatException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
