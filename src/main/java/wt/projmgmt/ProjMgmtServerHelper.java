package wt.projmgmt;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

public final class ProjMgmtServerHelper {

	private ProjMgmtServerHelper() {
	}

	public static Persistable lock(Persistable object) throws WTException {
		return PersistenceHelper.isPersistent(object) ? PersistenceHelper.manager.lockAndRefresh(object) : object;
	}
}
