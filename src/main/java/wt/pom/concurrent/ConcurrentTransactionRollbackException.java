package wt.pom.concurrent;

import wt.util.WTRuntimeException;

public class ConcurrentTransactionRollbackException extends WTRuntimeException
{
	static final long serialVersionUID = 1;

	public ConcurrentTransactionRollbackException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
