/*
 * Holds RemoteStatusOfItem entries keyed by Long id in a synchronized, insertion-ordered map
 * layered over the inherited CacheManager storage. get consults this map before the inherited
 * lookup, and the putEntry and removeEntry overrides send storage to it. On the master server a
 * background CacheCleaner thread periodically removes entries whose inactivity timeout has passed.
 * getInstance hands out one shared instance.
 */
package wt.fv.replica;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.util.WTProperties;

public class ReplicationStatusCache extends CacheManager {
	private static final int CLEANUP_THREAD_SLEEP_TIME;
	private static final String PROP_CLEANUP_THREAD_SLEEP_TIME = "wt.fv.replica.ReplicationStatusCache.CLEANUP_THREAD_SLEEP_TIME";

	//Cache needs to maintain the status map
	private Map<Long, RemoteStatusOfItem> statusMap = Collections.synchronizedMap(new LinkedHashMap<Long, RemoteStatusOfItem>());
	
	private static ReplicationStatusCache urlcache;
	private static Logger logger = LogR.getLogger(ReplicationStatusCache.class
			.getName());

	private static final boolean VERBOSE;
	private static boolean DEBUG;

	static {
		try {
			WTProperties props = WTProperties.getServerProperties();
			int cleanUpTimeInSeconds = props.getProperty(PROP_CLEANUP_THREAD_SLEEP_TIME, 1*60*60); //By default 1 hour
			// The property is in seconds and stored in milliseconds: the default 3,600 becomes
			// 3,600,000 ms. The int product holds for settings up to 2,147,483 seconds.
			CLEANUP_THREAD_SLEEP_TIME = cleanUpTimeInSeconds * 1000;
			
			VERBOSE = props.getProperty("wt.fv.replica.verbose", false);
			
			if (VERBOSE)
				logger.setLevel(Level.ALL);
			
			// DEBUG is fixed at class load, so later changes to the logger level do not affect the
			// trace in reset.
			if (logger.isDebugEnabled())
				DEBUG = true;
			else
				DEBUG = false;
			
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}


    public ReplicationStatusCache()
            throws RemoteException
    {
    	//Need to start cache cleaner thread only on the master
    	if(RemoteServerManager.ServerFlag && isMasterCache())    		
    	{
    		logger.debug("Creating CacheCleaner thread");
    		Thread cacheCleaner = new Thread(new CacheCleaner(this));
    		cacheCleaner.start();
    	}
    }

    public int getDefaultSize()
    {
        return 1;
    }

    public static synchronized ReplicationStatusCache getInstance()
            throws RemoteException
    {    
        logger.debug("Trying to get instance");
		// The check is synchronized, so only one instance is built.
		if (urlcache == null) 
        {
			logger.debug("Creating new instance");
			urlcache = new ReplicationStatusCache();
        }

        return urlcache;
    }

    //Override the default get method. Need to consult the statusMap first before the cache
    public Object get(Object key) {
        //check to see if its in status map
    	Object retObj = statusMap.get((Long)key);
    	
    	if (retObj == null)
    		retObj = super.get(key);
    	
    	return retObj;
    }
    
    protected void putEntry(Object key, Object value)
    {
    	// A key that is not a Long or a value that is not a RemoteStatusOfItem throws
    	// ClassCastException here.
    	statusMap.put((Long)key, (RemoteStatusOfItem)value);
    }
    
    protected void removeEntry(Object key)
    {
    	statusMap.remove(key);
    }

    
    /**
     * A string that is not a decimal number makes Long.valueOf throw NumberFormatException.
     */
    public boolean contains(String key)
    {
        // The String key is read as the Long id that the status map is keyed by.
        Object obj = get(Long.valueOf(key));
        if(obj != null)
            return true;
        else
            return false;
    }

    /**
     * Cache Reset method. Clears out the status map and resets the cache.
     */   
    public void reset()
            throws RemoteException
    {
    	if (DEBUG)
    		logger.debug("Received reset");
    	
    	// The local status map is emptied before the inherited cache is reset.
    	statusMap.clear();
    	super.reset();
    }
	
    private class CacheCleaner implements Runnable
    {
    	ReplicationStatusCache parent;
    	
    	public CacheCleaner(ReplicationStatusCache parent) {
			this.parent = parent;
		}
    	
 		public void run() {			
			logger.debug("Started Cache Master CacheCleaner thread");
			while(true)
			{
				{
					ArrayList removeList = new ArrayList();
					// Iterating a synchronized map's key set requires holding its lock. Keys are
					// only collected here and removed after the lock is released, so the map never
					// changes during iteration.
					synchronized (statusMap)
					{						
						logger.trace("Total Entries " + statusMap.size());
						Iterator iter = statusMap.keySet().iterator();
						logger.debug("Creating list of entries to remove");
						while (iter.hasNext())
						{
							Long key = (Long)iter.next();
							RemoteStatusOfItem status = statusMap.get(key);
							// Example: last update at 10,000 ms, a timeout of 5,000 ms and a
							// current time of 16,000 ms give 6,000 > 5,000, so the entry is marked
							// for removal.
							if ((System.currentTimeMillis() - status.getLastUpdateMillis()) > status.getInactivityTimeout()) 
							{								
								removeList.add(key);								
							}
						}
					}
					logger.debug("Number of entries to remove" + removeList.size());
					if(removeList.size() >0 )
					{
						Iterator list = removeList.iterator();
						Long key = null;
						while(list.hasNext())		
						{
							key = (Long)list.next();
							// Removal goes through the cache's inherited remove rather than the
							// map directly.
							parent.remove(key);
						}
					}
					
					try {
						// An interrupt only prints its stack trace; the loop carries on and never
						// exits.
						Thread.sleep(CLEANUP_THREAD_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	} //end Cache Cleaner
}
