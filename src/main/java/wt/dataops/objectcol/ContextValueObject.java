package wt.dataops.objectcol;

import wt.fc.WTReference;

public class ContextValueObject extends ReferenceValueObject {

	static final long serialVersionUID = 1;

	private String selection;

	public ContextValueObject(WTReference reference, String selection) {
		super(reference);
		this.selection = selection;
	}

	public String getSelection() {
		return selection;
	}
}
