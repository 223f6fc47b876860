package wt.locks;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LockHelper
{
	public static final LockService service = ServiceFactory.getService(LockService.class);

	public static boolean isLocked(Lockable lockable) throws WTException
	{
		return lockable.getLock() != null && lockable.getLock().isSeized();
	}

	public static WTPrincipal getLocker(Lockable lockable) throws WTException
	{
		return isLocked(lockable) ? lockable.getLock().getLocker().getPrincipal() : null;
	}

	static void assignLock(Lockable lockable, WTPrincipalReference locker, String note) throws WTPropertyVetoException
	{
		if (lockable.getLock() == null)
		{
			lockable.setLock(Lock.newLock());
		}
		lockable.getLock().seize(locker, note);
	}

	public static void releaseLock(Lockable lockable) throws WTPropertyVetoException
	{
		if (lockable.getLock() == null)
		{
			lockable.setLock(Lock.newLock());
		}
		lockable.getLock().release();
	}
}
