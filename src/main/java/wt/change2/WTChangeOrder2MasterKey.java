package wt.change2;

import wt.fc.SemanticKey;

public class WTChangeOrder2MasterKey extends SemanticKey {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTChangeOrder2MasterKey.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
