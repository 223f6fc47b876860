package wt.fc.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.util.WTException;
import wt.util.WTProperties;

abstract class CacheTable
{
	protected final Object lock = new Object();
	protected final String name;
	private final Map<String, Map> caches = new HashMap<String, Map>();

	protected CacheTable(String name)
	{
		this.name = name;
	}

	protected abstract Map createCache(String baseTableName, int maxSize, int reportInterval);

	public Map get(String tableName) throws WTException
	{
		synchronized (lock)
		{
			Map cache = caches.get(tableName);
			if (cache == null)
			{
				int maxSize;
				int reportInterval;
				try
				{
					WTProperties properties = WTProperties.getLocalProperties();
					maxSize = properties.getProperty(ReferenceCache.CLASSNAME + '.' + tableName + ".size",
							properties.getProperty(ReferenceCache.CLASSNAME + ".size", 5000));
					reportInterval = properties.getProperty(ReferenceCache.CLASSNAME + ".reportInterval", 0);
				}
				catch (IOException e)
				{
					throw new WTException(e);
				}
				cache = createCache(tableName, maxSize, reportInterval);
				caches.put(tableName, cache);
			}
			return cache;
		}
	}

	protected Collection getCaches()
	{
		synchronized (lock)
		{
			return new ArrayList<Map>(caches.values());
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			for (Iterator<Map> iterator = caches.values().iterator(); iterator.hasNext();)
				iterator.next().clear();
			caches.clear();
		}
	}
}
