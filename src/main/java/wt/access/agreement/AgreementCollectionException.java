package wt.access.agreement;

import wt.fc.collections.WTCollection;

public class AgreementCollectionException extends AgreementException {

	static final long serialVersionUID = 1;

	private final WTCollection objects;

	public AgreementCollectionException(String resourceBundle, String messageKey, Object[] textInserts, WTCollection objects) {
		super(resourceBundle, messageKey, textInserts);
		this.objects = objects;
	}
}
