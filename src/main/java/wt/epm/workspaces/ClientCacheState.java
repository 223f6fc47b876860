package wt.epm.workspaces;

import wt.fc.WTObject;

public class ClientCacheState extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ClientCacheState.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
