package wt.dataops.objectcol;

import wt.fc.WTReference;

public class DomainValueObject extends ReferenceValueObject {

	static final long serialVersionUID = 1;

	private boolean includeDomain;

	public DomainValueObject(WTReference reference, boolean includeDomain) {
		super(reference);
		this.includeDomain = includeDomain;
	}

	public boolean isIncludeDomain() {
		return includeDomain;
	}
}
