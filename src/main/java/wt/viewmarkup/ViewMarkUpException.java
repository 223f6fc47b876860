package wt.viewmarkup;

import wt.util.WTException;

public class ViewMarkUpException extends WTException {

	static final long serialVersionUID = 1;

	public ViewMarkUpException(String msg) {
		super(msg);
	}

	public ViewMarkUpException(Throwable nestedThrowable, String msg) {
		super(nestedThrowable, msg);
	}

	public ViewMarkUpException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
