/*
 * Caches URL strings against Long values that the cleaner treats as expiry times in epoch seconds.
 * Entries live in a synchronized insertion-ordered map, and lookups fall back to the superclass
 * cache when the map has no entry. getInstance holds one lazily created instance. On a master
 * cache in a server, a cleaner thread removes expired entries on a fixed interval until shutdown
 * interrupts it.
 */
package wt.intersvrcom;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fv.FvProperties;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.util.WTProperties;

public class ContentURLCache extends CacheManager {
	
	private static final String PROP_CLEANUP_THREAD_SLEEP_TIME = "wt.intersvrcom.ContentURLCache.CLEANUP_THREAD_SLEEP_TIME";

	private static final int CLEANUP_THREAD_SLEEP_TIME;

	private static ContentURLCache urlcache;

	private static Logger logger = LogR.getLogger(ContentURLCache.class.getName());
	
	private static final boolean VERBOSE;
	
	static {
		WTProperties serverProps;
		try {
			serverProps = WTProperties.getServerProperties();
			// The property is in seconds and is multiplied into milliseconds for Thread.sleep, so
			// the default 60 becomes 60000.
			CLEANUP_THREAD_SLEEP_TIME = serverProps.getProperty(PROP_CLEANUP_THREAD_SLEEP_TIME, 60) * 1000;
			VERBOSE = serverProps.getProperty("wt.intersvrcom.verbose", false);
			if (VERBOSE)
				logger.setLevel(Level.ALL);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Thread cleanerThread;
	
	/**
	 * The wrapper makes single calls atomic, but iteration must hold the map's lock, as the
	 * cleaner does.
	 */
	private Map<String, Long> urlmap = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
	
	
	public ContentURLCache() throws RemoteException {
		super();
		if(logger.isTraceEnabled()){
			logger.trace("Created new instance of ContentURLCache");
			Thread.dumpStack();
		}

		// Without both conditions no cleaner starts, so expired entries stay until they are
		// removed or reset.
		if (RemoteServerManager.ServerFlag && isMasterCache()) {
			logger.debug("Creating CacheCleaner thread");
			CacheCleaner cacheCleaner = new CacheCleaner(this);
			cleanerThread = new Thread(cacheCleaner);
			cleanerThread.start();
		}
	}
	
	protected void shutdownInstance() {
		super.shutdownInstance();
		FvProperties.getInfoLogger().info("ContentURLCache shutting down,trying to stop cleaner thread");
		if (cleanerThread != null) {
			FvProperties.getInfoLogger().info("Stopping cleaner thread");
			// The interrupt ends the cleaner either at the loop check or during sleep, where the
			// catch restores the flag.
			cleanerThread.interrupt();
			cleanerThread = null;
		}
	}

	public int getDefaultSize() {
		return 1;
	}

	public static synchronized ContentURLCache getInstance() throws RemoteException {
		logger.debug("Trying to get instance");
		// Lazy creation under the class lock, so concurrent first calls share one instance.
		if (urlcache == null) {
			logger.debug("Creating new instance");
			urlcache = new ContentURLCache();
		}
		return urlcache;
	}
	
	public Object get(Object key) {
		// The key must be a String or the cast throws ClassCastException.
		Object value = urlmap.get((String) key);
		if (value == null)
			value = super.get(key);
		return value;
	}
	
	protected void putEntry(Object key, Object value) {
		// Values must be Long expiry times in epoch seconds for the cleaner's comparison to work.
		urlmap.put((String) key, (Long) value);
	}
	
	protected void removeEntry(Object key) {
		urlmap.remove(key);
	}
	
	public boolean contains(String url){
		if(get(url) != null)
			return true;
		return false;
	}
	
	@Override
    public void reset() throws RemoteException{
		if(logger.isDebugEnabled()){
			logger.debug("Received reset");
		}
		// The local map is cleared before the superclass reset.
		urlmap.clear();
		super.reset();
	}
	
	private class CacheCleaner implements Runnable {
		ContentURLCache parent;

		public CacheCleaner(ContentURLCache parent) {
			this.parent = parent;
		}

		public void run() {
			FvProperties.getInfoLogger().info("Started ContentURLCache cleaner");
			while (!Thread.interrupted()) {
				ArrayList<String> deleteList = new ArrayList<String>();
				// Expired keys are collected under the lock and removed only after it is released.
				synchronized (urlmap) {
					//Building deletion list
					logger.trace("Total Entries " + urlmap.size());
					Iterator<String> it = urlmap.keySet().iterator();
	
					logger.debug("Creating list of entries to remove");
					while (it.hasNext()) {
						String urcache_i = (String) it.next();
						// Comparison is in seconds: a value of 1000 when the clock reads 1001
						// seconds is queued for deletion.
						Long val = (Long) urlmap.get(urcache_i);
						//Checking for expired timestamp
						if (val < (System.currentTimeMillis() / 1000)) {
							deleteList.add(urcache_i);
						}
					}
				}
				logger.debug("Number of entries to remove" + deleteList.size());
				//Deleting
				if (deleteList.size() > 0) {
					for (String dummy : deleteList) {
						// Removal goes through the cache's remove method rather than editing
						// urlmap directly.
						parent.remove(dummy);
					}
				}

				try {
					Thread.sleep(CLEANUP_THREAD_SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restore the interrupt flag so the loop stops on shutdown
					Thread.currentThread().interrupt();
				}
			}
			FvProperties.getInfoLogger().info("ContentURLCache cleaner stopped");
		}
	}
}
