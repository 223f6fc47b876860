package wt.iba.value;

import wt.iba.IBAException;

public class IBAValueException extends IBAException {
	static final long serialVersionUID = 1;

	public IBAValueException(String message) {
		super(message);
	}

	public IBAValueException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
