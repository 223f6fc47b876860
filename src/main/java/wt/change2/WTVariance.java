package wt.change2;

import java.io.IOException;
import java.io.ObjectInput;

import wt.type.TypeDefinitionInfo;

public class WTVariance extends _WTVariance {

	static final long serialVersionUID = 1L;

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

	boolean readVersion_6689303187098566910L(ObjectInput input, long version, boolean superCall) throws IOException, ClassNotFoundException {
		if (!superCall) {
			super_readExternal_WTVariance(input);
		}
		return true;
	}
}
