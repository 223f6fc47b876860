package wt.ufid;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FederatableServerHelper
{
	public static final UfidSrvService service = (UfidSrvService) ManagerServiceFactory.getDefault().getManager(UfidSrvService.class);

	private FederatableServerHelper()
	{
	}

	public static Repository getLocalRepository() throws UfidException
	{
		return service.getLocalRepository();
	}

	public static boolean isLocalRepository(Ufid ufid) throws UfidException
	{
		Repository local = getLocalRepository();
		return ufid != null && local != null && local.getGuid() != null && local.getGuid().equals(ufid.getGuid());
	}

	public static boolean isLocalRepository(Federatable federatable) throws WTException
	{
		return isLocalRepository(service.getUfid(federatable));
	}

	public static Repository getRepository(String lastKnownDomain) throws WTException
	{
		if (lastKnownDomain == null)
			return null;
		QuerySpec querySpec = new QuerySpec(Repository.class);
		querySpec.appendWhere(new SearchCondition(Repository.class, Repository.LAST_KNOWN_DOMAIN, SearchCondition.EQUAL, lastKnownDomain), 0);
		querySpec.appendOr();
		querySpec.appendWhere(new SearchCondition(Repository.class, Repository.GUID, SearchCondition.EQUAL, lastKnownDomain), 0);
		QueryResult result = PersistenceHelper.manager.find(querySpec);
		Repository found = null;
		while (result.hasMoreElements())
		{
			Repository repository = (Repository) result.nextElement();
			if (lastKnownDomain.equals(repository.getGuid()))
				return repository;
			if (found == null)
				found = repository;
		}
		return found;
	}

	public static void deleteUfid(Federatable federatable) throws WTException
	{
		service.deleteUfid(federatable);
	}

	public static void makeObjectRemote(Federatable federatable, Repository owningRepository) throws WTException
	{
		setOwningRepository(federatable, owningRepository);
		PersistenceServerHelper.manager.update(federatable, false);
	}

	public static void makeObjectsLocal(WTCollection objects) throws WTException
	{
		Repository localRepository = getLocalRepository();
		for (Iterator i = objects.persistableIterator(); i.hasNext();)
			setOwningRepository((Federatable) i.next(), localRepository);
		PersistenceServerHelper.manager.update(objects, false);
	}

	public static Repository getOwningRepository(Federatable federatable) throws WTException
	{
		FederatableInfo info = federatable.getFederatableInfo();
		if (info == null && PersistenceHelper.isPersistent(federatable))
			info = ((Federatable) PersistenceHelper.manager.refresh(federatable)).getFederatableInfo();
		return (info == null) ? null : info.getOwningRepository();
	}

	public static void replaceOwningRepository(Federatable federatable, Repository repository) throws WTException
	{
		setOwningRepository(federatable, repository);
		if (PersistenceHelper.isPersistent(federatable))
			PersistenceServerHelper.manager.update(federatable, false);
	}

	private static void setOwningRepository(Federatable federatable, Repository owningRepository) throws WTException
	{
		FederatableInfo info = federatable.getFederatableInfo();
		if (info == null)
			info = new FederatableInfo();
		info.setOwningRepository(owningRepository);
		try
		{
			federatable.setFederatableInfo(info);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	public static WTCollection getLocallyOwnedAmong(WTCollection objects) throws WTException
	{
		return ownedAmong(objects, true);
	}

	public static WTCollection getRemotelyOwnedAmong(WTCollection objects) throws WTException
	{
		return ownedAmong(objects, false);
	}

	private static WTCollection ownedAmong(WTCollection objects, boolean locallyOwned) throws WTException
	{
		Repository localRepository = getLocalRepository();
		WTCollection result = new WTHashSet();
		for (Iterator i = objects.persistableIterator(); i.hasNext();)
		{
			Object object = i.next();
			FederatableInfo info = (object instanceof Federatable) ? ((Federatable) object).getFederatableInfo() : null;
			Repository owner = (info == null) ? null : info.getOwningRepository();
			boolean local = owner == null || PersistenceHelper.isEquivalent(owner, localRepository);
			if (local == locallyOwned)
				result.add(object);
		}
		return result;
	}
}
