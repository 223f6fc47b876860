package wt.dataops.objectcol;

import wt.fc.WTReference;

public class RecurseValueObject extends ReferenceValueObject {

	static final long serialVersionUID = 1;

	public RecurseValueObject(WTReference reference) {
		super(reference);
	}
}
