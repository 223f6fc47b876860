/*
 * Manages a cache whose nested Guava factory always adds a write expiry to entries. The spec from
 * getCacheBuilderSpec either extends a configured spec or is built from scratch with the expiry,
 * an initial capacity and a concurrency level. The lifetime is read from properties under two
 * keys, one of them passed through addServerTypeToPropKey, with 60 seconds as the default passed
 * in. A Guava monitor MBean for the cache gets a 180 second cleanup interval.
 */
package wt.idp;

import com.google.common.cache.Cache;

import java.rmi.RemoteException;

import javax.management.NotCompliantMBeanException;

import wt.cache.CacheManager;
import wt.cache.GuavaCacheFactory;
import wt.cache.GuavaCacheMonitorMBean;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/**
 * Cache holding user identity keys; entries expire after a configurable time.
 */
public final class UserIdentityKeyCache extends CacheManager {

    private static final long serialVersionUID = 1L;

    public UserIdentityKeyCache() throws RemoteException { }

    /**
     * Names the nested factory, so caches of this manager get the expiry logic below.
     */
    protected String getCacheFactoryClass(){
	return UserIdentityKeyCache.CacheFactory.class.getName();
    }
	
    public static final class CacheFactory<K,V> extends GuavaCacheFactory<K,V> {

	public CacheFactory(String cacheName, String propPrefix, boolean isCacheable) { super(cacheName, propPrefix, isCacheable); }

    /*
     * Adds an expireAfterWrite entry to the spec unless one is already configured.
     */
    protected String getCacheBuilderSpec() {
		String cacheBuilderSpec = super.getCacheBuilderSpec();
		
	    if (cacheBuilderSpec != null) {
		// A configured expiry wins, and Guava's CacheBuilderSpec rejects a key given twice.
		if (cacheBuilderSpec.contains("expireAfterWrite="))
		    return cacheBuilderSpec;
				
		StringBuilder sb = new StringBuilder(cacheBuilderSpec);
		// With the default lifetime, a spec "maximumSize=500" becomes
		// "maximumSize=500,expireAfterWrite=60s".
		sb.append(',').append(getExpiresAfterWriteSpec());
		return sb.toString(); 
	    }
	    StringBuilder sb = new StringBuilder(getExpiresAfterWriteSpec());
            // Integer.MAX_VALUE here and -1 below mean "not configured", so the setting is left
            // out of the spec.
            int capacity = getInitialCapacity(shortName, Integer.MAX_VALUE);

		    if (capacity != Integer.MAX_VALUE) {
		    sb.append(",initialCapacity=");
		    sb.append(capacity);
		    }
            int concurrencyLevel = getConcurrencyLevel(shortName, -1);

		    if (concurrencyLevel != -1) {
		        sb.append(",concurrencyLevel=");
		        sb.append(concurrencyLevel);
		    }
	        return sb.toString();
    }
    
    protected SelfAwareMBean createMBean(Cache<K,V> cache, int size, String message) throws NotCompliantMBeanException {
		SelfAwareMBean result = super.createMBean(cache, size, message);
        // Other MBean types are returned without a cleanup interval.
        if (result instanceof GuavaCacheMonitorMBean)
            ((GuavaCacheMonitorMBean) result).setCleanupIntervalSeconds(180);
            return result;
	}

    /**
     * Gives, for example, "expireAfterWrite=60s"; the trailing 's' makes Guava read the number as
     * seconds.
     */
    private String getExpiresAfterWriteSpec() { return new StringBuilder("expireAfterWrite=").append(getEntryTimeToLiveSeconds()).append('s').toString(); }
       
    private int getEntryTimeToLiveSeconds() {
    String shortNameTTL = "wt.cache." + shortName + ".expireAfterWriteSeconds";
	    
	    return getProperty(MBeanUtilities.getProperties(), 60, new String[] { addServerTypeToPropKey(shortNameTTL), 
			shortNameTTL });
    }
  }
 }
