package wt.dataops.objectcol;

public class TypeValueObject extends ValueObject {

	static final long serialVersionUID = 1;

	private String type;
	private boolean includeDescendents = true;

	public TypeValueObject(String type) {
		this.type = type;
	}

	/**
	 * Whether the subtypes of the type are selected too (true unless set otherwise).
	 */
	public boolean isIncludeDescendents() {
		return includeDescendents;
	}

	public String getType() {
		return type;
	}
}
