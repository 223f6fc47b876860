package wt.csm.navigation;

import wt.util.WTException;

public class CSMClassificationNavigationException extends WTException {

	static final long serialVersionUID = 1;

	public CSMClassificationNavigationException(String message) {
		super(message);
	}

	public CSMClassificationNavigationException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public CSMClassificationNavigationException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
