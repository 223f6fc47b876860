package wt.dataops.objectcol;

public class TypeValueObject extends ValueObject {

	static final long serialVersionUID = 1;

	private String type;

	public TypeValueObject(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
