package wt.fc.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTProperties;

public final class ReferenceCache
{
	static final String CLASSNAME = ReferenceCache.class.getName();
	private static final Logger LOGGER = LogR.getLogger(ReferenceCache.class.getName());
	private static final ReferenceCache INSTANCE = new ReferenceCache();

	private final AtomicLong marks = new AtomicLong();
	private final Cache objects;
	private final Cache storeMarks;
	private final Class[] targets;

	private ReferenceCache()
	{
		int size;
		try
		{
			size = WTProperties.getLocalProperties().getProperty("wt.fc.cache.ReferenceCache.size", 5000);
		}
		catch (IOException e)
		{
			size = 5000;
		}
		objects = new Cache(size);
		storeMarks = new Cache(size);
		List<Class> classes = new ArrayList<Class>();
		try
		{
			for (String name : WTProperties.getLocalProperties().getProperty("wt.fc.cache.ReferenceCache.targets", "").split("[,\\s]+"))
			{
				if (name.length() > 0)
					classes.add(Class.forName(name));
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			LOGGER.error("Cannot read the reference cache target classes", e);
		}
		targets = classes.toArray(new Class[classes.size()]);
	}

	public boolean isTarget(Class objClass)
	{
		for (Class target : targets)
		{
			if (target.isAssignableFrom(objClass))
				return true;
		}
		return false;
	}

	public Persistable getLocal(ObjectIdentifier oid)
	{
		return (Persistable) objects.get(oid);
	}

	public static ReferenceCache getInstance()
	{
		return INSTANCE;
	}

	public Object newLocalMark()
	{
		return Long.valueOf(marks.get());
	}

	public void update(WTCollection collection, Object localMark, boolean replace) throws WTException
	{
		long mark = ((Long) localMark).longValue();
		for (Iterator it = collection.persistableIterator(); it.hasNext();)
		{
			Persistable obj = (Persistable) it.next();
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
			Long stored = (Long) storeMarks.get(oid);
			if (stored != null && stored.longValue() > mark)
				continue;
			if (replace || objects.get(oid) == null)
				objects.put(oid, obj);
		}
	}

	public void postStore(WTCollection collection) throws WTException
	{
		Long mark = Long.valueOf(marks.incrementAndGet());
		for (Iterator it = collection.persistableIterator(); it.hasNext();)
		{
			Persistable obj = (Persistable) it.next();
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
			storeMarks.put(oid, mark);
			objects.put(oid, obj);
		}
	}
}
