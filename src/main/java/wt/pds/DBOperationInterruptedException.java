package wt.pds;

import wt.util.WTRuntimeException;

public class DBOperationInterruptedException extends WTRuntimeException
{
	static final long serialVersionUID = 1;

	public DBOperationInterruptedException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
