package wt.dataops.objectcol;

public class StringValueObject extends ValueObject {

	static final long serialVersionUID = 1;

	private String string;

	public StringValueObject(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
