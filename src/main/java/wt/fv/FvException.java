package wt.fv;

import wt.util.WTException;

public class FvException extends WTException {

	public FvException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public FvException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}

	public FvException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
