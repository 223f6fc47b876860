package wt.iba;

import wt.util.WTException;

public class IBAException extends WTException {

	static final long serialVersionUID = 1;

	public IBAException(String message) {
		super(message);
	}

	public IBAException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public IBAException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
