package wt.dataops.objectcol;

import java.io.Serializable;
import java.util.ArrayList;

public class InputValue implements Serializable {

	static final long serialVersionUID = 1;

	private String name;
	private ArrayList valueObjectList = new ArrayList();

	public InputValue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList getValueObjectList() {
		return valueObjectList;
	}
}
