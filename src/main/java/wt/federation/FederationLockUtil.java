package wt.federation;

import java.util.Iterator;

import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.locks.LockService;
import wt.locks.Lockable;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.services.ManagerService;
import wt.session.SessionHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FederationLockUtil {

	private final WTCollection collection;
	private final Repository container;
	private final LockerRole locker;
	private final ObjectReference delegate;
	private final String username;
	private ManagerService managerService;

	public FederationLockUtil(WTCollection collection, Repository container, LockerRole locker, ObjectReference delegate, String username)
	{
		this.collection = collection;
		this.container = container;
		this.locker = locker;
		this.delegate = delegate;
		this.username = username;
	}

	public void setManagerService(ManagerService managerService)
	{
		this.managerService = managerService;
	}

	public WTCollection lock() throws WTException, WTPropertyVetoException
	{
		WTCollection locked = new WTArrayList();
		if (collection == null || collection.isEmpty())
			return locked;
		LockService lockService = (LockService) managerService.getManager(LockService.class);
		WTPrincipalReference principal = username != null
				? WTPrincipalReference.newWTPrincipalReference(OrganizationServicesHelper.manager.getUser(username))
				: SessionHelper.manager.getPrincipalReference();
		StringBuilder note = new StringBuilder();
		if (container != null)
			note.append(container.getLastKnownDomain());
		if (locker != null)
			note.append(' ').append(locker);
		if (delegate != null)
			note.append(' ').append(delegate);
		Iterator iterator = collection.persistableIterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (object instanceof Lockable)
				locked.add(lockService.lock((Lockable) object, principal, note.toString().trim()));
		}
		return locked;
	}
}
