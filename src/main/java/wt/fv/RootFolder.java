package wt.fv;

import wt.util.WTException;

public class RootFolder extends FvFolder {

	static final long serialVersionUID = 1;

	public static RootFolder newRootFolder() throws WTException {
		RootFolder instance = new RootFolder();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return RootFolder.class.getName();
	}
}
