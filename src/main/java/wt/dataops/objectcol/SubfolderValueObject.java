package wt.dataops.objectcol;

import wt.fc.WTReference;

public class SubfolderValueObject extends ReferenceValueObject {

	static final long serialVersionUID = 1;

	private boolean includeFolder;

	public SubfolderValueObject(WTReference reference, boolean includeFolder) {
		super(reference);
		this.includeFolder = includeFolder;
	}

	public boolean isIncludeFolder() {
		return includeFolder;
	}
}
