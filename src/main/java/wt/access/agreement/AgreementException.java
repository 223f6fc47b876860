package wt.access.agreement;

import wt.util.WTException;

public class AgreementException extends WTException {

	static final long serialVersionUID = 1;

	public AgreementException(String msg) {
		super(msg);
	}

	public AgreementException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public AgreementException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}

	public AgreementException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
