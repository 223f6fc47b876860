package wt.pom.concurrent;

import wt.util.WTRuntimeException;

public class SharedTransactionRollbackException extends WTRuntimeException
{
	static final long serialVersionUID = 1;

	public SharedTransactionRollbackException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
