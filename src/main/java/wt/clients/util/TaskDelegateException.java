package wt.clients.util;

import wt.util.WTException;

public class TaskDelegateException extends WTException {

	static final long serialVersionUID = 1;

	public TaskDelegateException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public TaskDelegateException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
