package wt.ufid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class StandardUfidSrvService extends StandardManager implements UfidSrvService
{
	private static final String CLASSNAME = StandardUfidSrvService.class.getName();

	static final String LOCAL_REPOSITORY_TYPE = "LOCAL";

	private volatile Repository localRepository;

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardUfidSrvService newStandardUfidSrvService() throws WTException
	{
		StandardUfidSrvService instance = new StandardUfidSrvService();
		instance.initialize();
		return instance;
	}

	public synchronized Repository getLocalRepository() throws UfidException
	{
		if (localRepository == null)
		{
			try
			{
				QuerySpec spec = new QuerySpec(Repository.class);
				spec.appendWhere(new SearchCondition(Repository.class, Repository.REPOSITORY_TYPE, SearchCondition.EQUAL, LOCAL_REPOSITORY_TYPE), new int[] { 0 });
				QueryResult result = PersistenceHelper.manager.find(spec);
				if (result.hasMoreElements())
					localRepository = (Repository) result.nextElement();
				else
				{
					String domain = WTProperties.getServerProperties().getProperty("wt.ufid.localDomain", "localhost");
					Repository repository = Repository.newRepository(UUID.randomUUID().toString(), LOCAL_REPOSITORY_TYPE, domain);
					localRepository = (Repository) PersistenceHelper.manager.store(repository);
				}
			}
			catch (Exception e)
			{
				throw new UfidException(e.getMessage());
			}
		}
		return localRepository;
	}

	public Ufid getUfid(Federatable federatable) throws UfidException
	{
		FederatableInfo info = federatable.getFederatableInfo();
		if (info != null && info.getUfid() != null)
			return info.getUfid();
		try
		{
			UfidMapping mapping = findMapping(federatable);
			if (mapping != null)
				return mapping.getUfid();
			return PersistenceHelper.isPersistent(federatable) ? new Ufid(PersistenceHelper.getObjectIdentifier(federatable).toString(), getLocalRepository()) : null;
		}
		catch (UfidException e)
		{
			throw e;
		}
		catch (WTException e)
		{
			throw new UfidException(e);
		}
	}

	public void assignAndStoreUfid(Federatable federatable, Ufid ufid) throws WTException
	{
		deleteUfid(federatable);
		PersistenceHelper.manager.store(UfidMapping.newUfidMapping(federatable, ufid));
		setUfid(federatable, ufid);
	}

	public Federatable findCorrespondingObject(Ufid ufid) throws WTException
	{
		if (ufid.getGuid() != null && ufid.getGuid().equals(getLocalRepository().getGuid()))
		{
			try
			{
				return (Federatable) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(ufid.getObjectId()));
			}
			catch (ObjectNoLongerExistsException e)
			{
				return null;
			}
		}
		QuerySpec spec = new QuerySpec(UfidMapping.class);
		spec.appendWhere(new SearchCondition(UfidMapping.class, UfidMapping.REMOTE_OBJECT_ID, SearchCondition.EQUAL, ufid.getObjectId()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(UfidMapping.class, UfidMapping.REPOSITORY_GUID, SearchCondition.EQUAL, ufid.getGuid()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		if (!result.hasMoreElements())
			return null;
		return (Federatable) ((UfidMapping) result.nextElement()).getObjectReference().getObject();
	}

	public WTKeyedHashMap getUfids(WTCollection objects) throws UfidException
	{
		WTKeyedHashMap ufids = new WTKeyedHashMap();
		try
		{
			for (Iterator i = objects.persistableIterator(); i.hasNext();)
			{
				Object object = i.next();
				if (object instanceof Federatable)
				{
					Ufid ufid = getUfid((Federatable) object);
					if (ufid != null)
						ufids.put(object, ufid);
				}
			}
		}
		catch (WTException e)
		{
			throw new UfidException(e.getMessage());
		}
		return ufids;
	}

	public WTKeyedHashMap getUfids(WTCollection objects, boolean setOnObjects) throws WTException
	{
		WTKeyedHashMap ufids = getUfids(objects);
		if (setOnObjects)
		{
			for (Iterator i = objects.persistableIterator(); i.hasNext();)
			{
				Object object = i.next();
				Ufid ufid = (Ufid) ufids.get(object);
				if (ufid != null)
					setUfid((Federatable) object, ufid);
			}
		}
		return ufids;
	}

	public HashMap getRemoteObjectIds(Vector ufids) throws WTException
	{
		HashMap remoteIds = new HashMap();
		for (Object element : ufids)
		{
			Ufid ufid = (Ufid) element;
			RemoteObjectInfo info = ufid.getRemoteInfo();
			remoteIds.put(ufid, info != null && info.getRemoteObjectId() != null ? info.getRemoteObjectId() : ufid.getObjectId());
		}
		return remoteIds;
	}

	public HashMap findCorrespondingObjectSet(Vector ufids) throws WTException
	{
		HashMap objects = new HashMap();
		for (Object element : ufids)
		{
			Federatable object = findCorrespondingObject((Ufid) element);
			if (object != null)
				objects.put(element, object);
		}
		return objects;
	}

	public void assignAndStoreUfid(WTKeyedMap federatablesToUfids) throws WTException
	{
		for (Iterator i = federatablesToUfids.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			Object key = entry.getKey();
			Federatable federatable = (Federatable) (key instanceof Persistable ? key : ((wt.fc.WTReference) key).getObject());
			assignAndStoreUfid(federatable, (Ufid) entry.getValue());
		}
	}

	public void storeUfidIfNecessary(Federatable federatable) throws WTException
	{
		FederatableInfo info = federatable.getFederatableInfo();
		if (info != null && info.getUfid() != null && findMapping(federatable) == null)
			PersistenceHelper.manager.store(UfidMapping.newUfidMapping(federatable, info.getUfid()));
	}

	public void setUfid(Federatable federatable, Ufid ufid) throws WTException
	{
		FederatableInfo info = federatable.getFederatableInfo();
		if (info == null)
			info = new FederatableInfo();
		try
		{
			info.setUfid(ufid);
			federatable.setFederatableInfo(info);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	public void deleteUfid(Federatable federatable) throws WTException
	{
		UfidMapping mapping;
		while ((mapping = findMapping(federatable)) != null)
			PersistenceHelper.manager.delete(mapping);
	}

	private UfidMapping findMapping(Federatable federatable) throws WTException
	{
		if (!PersistenceHelper.isPersistent(federatable))
			return null;
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(federatable);
		QuerySpec spec = new QuerySpec(UfidMapping.class);
		spec.appendWhere(new SearchCondition(UfidMapping.class, "objectReference.key.classname", SearchCondition.EQUAL, oid.getClassname()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(UfidMapping.class, "objectReference.key.id", SearchCondition.EQUAL, Long.valueOf(oid.getId())), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		return result.hasMoreElements() ? (UfidMapping) result.nextElement() : null;
	}
}
