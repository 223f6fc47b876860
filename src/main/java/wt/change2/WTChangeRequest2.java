package wt.change2;

import wt.type.TypeDefinitionInfo;

public class WTChangeRequest2 extends ChangeRequest2 {

	static final long serialVersionUID = 1;

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String key, String value) {
	}

	public String getFlexTypeIdPath() {
		return null;
	}
}
