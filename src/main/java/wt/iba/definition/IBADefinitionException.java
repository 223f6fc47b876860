package wt.iba.definition;

import wt.iba.IBAException;

public class IBADefinitionException extends IBAException {
	static final long serialVersionUID = 1;

	public IBADefinitionException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
