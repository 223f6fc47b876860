package wt.fv.master;

import wt.fv.FileFolder;
import wt.util.WTException;

public class ReplicaFolder extends FileFolder {

	static final long serialVersionUID = 1;

	public static ReplicaFolder newReplicaFolder() throws WTException {
		ReplicaFolder instance = new ReplicaFolder();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return ReplicaFolder.class.getName();
	}
}
