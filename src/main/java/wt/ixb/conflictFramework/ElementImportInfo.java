package wt.ixb.conflictFramework;

import wt.fc.WTObject;

public class ElementImportInfo extends WTObject {
	static final long serialVersionUID = 1L;

	@Override
	public String getConceptualClassname() {
		return ElementImportInfo.class.getName();
	}
}
