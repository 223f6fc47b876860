package wt.units;

import wt.util.WTException;

public class IncompatibleUnitsException extends WTException
{
	static final long serialVersionUID = 1;

	public IncompatibleUnitsException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
