package wt.dataops.objectcol;

import wt.fc.WTReference;

public class ReferenceValueObject extends ValueObject {

	static final long serialVersionUID = 1;

	private WTReference reference;

	public ReferenceValueObject(WTReference reference) {
		this.reference = reference;
	}

	public WTReference getReference() {
		return reference;
	}
}
