package wt.fv;

import wt.util.WTException;

public class FvFolder extends FileFolder {

	static final long serialVersionUID = 1;

	public static FvFolder newFvFolder() throws WTException {
		FvFolder instance = new FvFolder();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return FvFolder.class.getName();
	}
}
