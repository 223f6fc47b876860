package wt.ixb.conflictFramework;

import wt.fc.WTObject;

public class ImportSession extends WTObject {
	static final long serialVersionUID = 1L;

	@Override
	public String getConceptualClassname() {
		return ImportSession.class.getName();
	}
}
