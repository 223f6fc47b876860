package wt.fc.cache;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTProperties;

public final class ReferenceCache
{
	private static final ReferenceCache INSTANCE = new ReferenceCache();

	private final AtomicLong marks = new AtomicLong();
	private final Cache objects;
	private final Cache storeMarks;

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
