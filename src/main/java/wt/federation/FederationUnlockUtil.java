package wt.federation;

import java.util.Iterator;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.locks.LockService;
import wt.locks.Lockable;
import wt.services.ManagerService;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FederationUnlockUtil {

	private final WTCollection collection;
	private final Repository container;
	private ManagerService managerService;

	public FederationUnlockUtil(WTCollection collection, Repository container)
	{
		this.collection = collection;
		this.container = container;
	}

	public void setManagerService(ManagerService managerService)
	{
		this.managerService = managerService;
	}

	public WTCollection unlock() throws WTException, WTPropertyVetoException
	{
		WTCollection unlocked = new WTArrayList();
		if (collection == null || collection.isEmpty())
			return unlocked;
		LockService lockService = (LockService) managerService.getManager(LockService.class);
		Iterator iterator = collection.persistableIterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (object instanceof Lockable)
				unlocked.add(lockService.unlock((Lockable) object));
		}
		return unlocked;
	}
}
