package wt.iba.value;

import wt.iba.IBAException;

public class IBAContainerException extends IBAException {
	static final long serialVersionUID = 1;

	public IBAContainerException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
