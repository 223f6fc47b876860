package wt.iba.constraint;

import wt.iba.IBAException;

public class IBAConstraintException extends IBAException {

	static final long serialVersionUID = 1;

	public IBAConstraintException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public IBAConstraintException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
