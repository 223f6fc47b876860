package wt.services.applicationcontext;

import wt.util.WTRuntimeException;

public class ApplicationContextException extends WTRuntimeException
{
	static final long serialVersionUID = 1;

	public ApplicationContextException(String msg) {
		super(msg);
	}

	public ApplicationContextException(Throwable nestedThrowable, String msg) {
		super(nestedThrowable, msg);
	}
}
