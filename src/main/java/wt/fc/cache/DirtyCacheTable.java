/*
 * Keeps the reference caches for tables, each paired with a DirtyMap that reports to one shared
 * listener, plus a shared index from Long object id to the cache now holding that id. createCache
 * builds each cache in one of three forms, chosen by the configured CacheFactory: a
 * LinkedHashMapCache subclass, a forwarding wrapper over a Guava cache, or an ICache subclass
 * registered as an MBean. Every form records the id in idMapping on put and drops it when the
 * entry leaves, through remove, overflow or a Guava removal notice, so getDirtyMap(Long) can find
 * the owning cache without locking. When a positive report interval is given, each form prints its
 * statistics from get at that interval.
 */
package wt.fc.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ForwardingMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.cache.DirtyMap;
import wt.cache.GuavaCacheFactory;
import wt.cache.GuavaCacheMonitor;
import wt.cache.ICache;
import wt.cache.ICacheManager;
import wt.cache.ICacheManagerPlusMBean;
import wt.cache.LinkedHashMapCache;
import wt.cache.LinkedHashMapCacheFactory;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is responsible for maintaining the table of reference caches
 * that are backed by <code>DirtyMap</code>s.
 *
 **/
final class DirtyCacheTable <K, V> extends CacheTable {
    
    private static final Logger log = LogR.getLogger(DirtyCacheTable.class.getName());
    
  
    /**
     * Shared by every DirtyMap this table creates; each cache constructor adds it, so dirty events
     * from any table reach the same listener.
     */
    final private DirtyMap.DirtyMapListener<K, V> dirtyListener;
    /**
     * Object id to the cache that last stored it. A ConcurrentHashMap rejects null keys, so a put
     * or remove with a null key throws NullPointerException here before the cache is touched.
     */
    final private Map<Long, DirtyCache> idMapping;

    /**
     * Creates a new <code>DirtyCacheTable</code> with the specified
     * <code>DirtyMapListener</code>.
     *
     * @param dirtyListener the listener for dirty events for each
     * <code>DirtyMap</code> backing the cache table. This value should
     * not be <code>null</code>.
     */
    public DirtyCacheTable(DirtyMap.DirtyMapListener<K, V> dirtyListener) {
        super("ObjectReferenceCacheTable");
        this.dirtyListener = dirtyListener;
        this.idMapping = new ConcurrentHashMap();
    }

    /**
     * Set the specified local mark on all the
     * <code>DirtyMap</code>'s that back the caches in the cache table.
     *
     * @param localMark the local mark to set
     * @see wt.cache.DirtyMap#setLocalMark
     */
    public void setLocalMark(Object localMark) {
        // Uses the same lock as clear(), so the set of caches cannot be cleared while it is being
        // walked.
        synchronized(lock) {
            
            for (Iterator iterator = getCaches().iterator(); iterator.hasNext();) {
                // The cast assumes every cache in the table implements DirtyCache, as every value
                // createCache returns does.
                DirtyCache cache = (DirtyCache)iterator.next();
                cache.getDirtyMap().setLocalMark(localMark);
            }
        }
    }

    
    /**
     * Clear the dirty caches.
     */
    public void clear() {
        synchronized(lock) {
           
            super.clear();
            // Cleared inside the same lock as the table so no id is left pointing at a cache that
            // was just dropped.
            idMapping.clear();
        }
    }

   
    /**
     * Returns the <code>DirtyMap</code> for the cache holding the
     * specified identifer.
     *
     * @param id the identifier of the cached entry
     * @return the <code>DirtyMap</code> for the specified cache.
     * Returns null if a cache with the specified identifier does not exist.
     */
    DirtyMap<K, V> getDirtyMap(Long id) {
        // Lock-free lookup. Returns null for an id never stored or already removed or evicted. If
        // one id is put into two caches, the later put wins, and removing it from either cache
        // drops the mapping.
        DirtyCache dirtyCache = (DirtyCache)idMapping.get(id);
        return dirtyCache != null ? dirtyCache.getDirtyMap() : null;
    }    

    
    /**
     * Returns the <code>DirtyMap</code> for the specified table.
     *
     * @param tableName the name of the table backed by the cache
     * @return the <code>DirtyMap</code> for the specified table.
     * @throws WTException if there is a problem getting the cache
     */
    DirtyMap<K, V> getDirtyMap(String tableName) throws WTException {
        // Goes through the inherited lookup by table name, which may throw WTException; null when
        // that lookup returns no cache.
        DirtyCache dirtyCache = (DirtyCache)super.get(tableName);
        return dirtyCache != null ? dirtyCache.getDirtyMap() : null;
    }

    protected DirtyCache createCache(final String baseTableName,
                                     final int maxSize, final int reportInterval) {
        // For table name T the prefix is ReferenceCache.CLASSNAME + ".T" and the display name is
        // "ReferenceCache.T".
        final String cachePrefix = ReferenceCache.CLASSNAME + '.' + baseTableName;
        final CacheFactory cacheFactory = CacheFactory.newCacheFactory(MBeanUtilities.getProperties(),
                                                                       "wt.cache.ReferenceCache.cacheFactory", cachePrefix, "ReferenceCache." +
                                                                       baseTableName, AbstractCacheMonitor.MonitorType.REFERENCE_CACHE);
        // The configured factory is only tested for its type; a fresh factory of the matching kind
        // is built. A null factory, or one of any other type, falls through to the ICache form
        // below.
        if (cacheFactory != null) {
           final  String displayName = "ReferenceCache." +
                                     baseTableName;
            if (cacheFactory instanceof LinkedHashMapCacheFactory) {
                return newLinkedHashMapDirtyCache(cachePrefix, displayName, 
                                                  baseTableName, maxSize, reportInterval);
            } 
            else if (cacheFactory instanceof GuavaCacheFactory) {
                return newGuavaDirtyCache(cachePrefix, displayName, baseTableName, maxSize, reportInterval);
            }
        }
        // Any interval of zero or less gives the plain cache, so the reporting form never divides
        // by zero.
        final DirtyICache dirtyCache = reportInterval > 0  ?
                                 new ReportingDirtyICache(maxSize, baseTableName, reportInterval) :
                                 new DirtyICache(maxSize, baseTableName);
        try {
            final String pref = cachePrefix;
            // The constructor registers the MBean itself. If registration throws, the error is
            // logged and the cache is still returned, only without a manager.
            new ICacheManagerInst(dirtyCache, pref);
        }
        catch (Exception e) { 
            log.error("Unable to set ICacheManager", e);
        }
        return dirtyCache;
    }
    /**
     * <code>ICache</code> based cache backed by a <code>DirtyMap</code>.
     */
    class DirtyICache extends ICache implements DirtyCache {
        final private String name;
        final private DirtyMap<K, V> dirtyMap;

        /**
         * Creates a new <code>DirtyICache</code> with the specified maximum size
         * and table name.
         *
         * @param maxSize the maximum allowed entries in the cache
         * @param name the name associated with the cache
         */
        DirtyICache(int maxSize, String name) {
            // The DirtyMap is built over this cache and given the shared listener before the cache
            // is handed out.
            super(maxSize);
            this.name = name;
            this.dirtyMap = new DirtyMap<K, V>(this);
            this.dirtyMap.addListener(dirtyListener);
            super.setDisplayName(name);
        }

        /**
         * Put an object reference into this cache. Coordinate the adding with the
         * idMapping.
         */
        final public synchronized Object put(Object key, Object value) {
           
            // A non-Long key throws ClassCastException here before anything is stored. The id is
            // mapped before the insert, both inside this synchronized method.
            final Long id = (Long) key;
            idMapping.put(id, this);
            return super.put(key, value);
        }

        /**
         * Called when a entry overflows this cache. Remove the entry from
         * <code>idMapping</code>.
         */
        final public void overflow(Object key, Object value) {
            // Only the id index is updated here; the eviction of the entry itself is left to
            // ICache.
            idMapping.remove(key);
        }


        /**
         * Remove an object reference from this cache.  Coordinate the removal
         * with the idMapping.
         */
        final public synchronized Object remove(Object key) {

          
            // Done under the same monitor as put, so a concurrent put of the same key cannot slip
            // between the two removals.
            idMapping.remove(key);
            return super.remove(key);
        }

        /**
         * Returns the name associated with this cache and its statistics.
         *
         * @return a <code>String</code> with the name of the cache and its statistics.
         */
        final public String toString() {
            return "" + this.name + ": " + super.toString();
        }

        final public DirtyMap<K, V> getDirtyMap() {
            return this.dirtyMap;
        }
    }
    
    /**
     * Prints statistics from get when the count of hits plus misses taken before this lookup is a
     * multiple of reportInterval. For an interval of 100 that is at counts 0, 100, 200 and so on.
     */
    final class ReportingDirtyICache extends DirtyICache {
        
        final private int reportInterval;
        
        ReportingDirtyICache(int maxSize, String name, int reportInterval) {
            
            super(maxSize, name);
            this.reportInterval = reportInterval;
        }
        
        /**
         * Looks up an <code>ObjectReference</code> in the cache.
         *
         * @param key a <code>Long</code> with the object identifier.
         * @return the <code>Persistent</code> object for the specified identifier.
         */
        public Object get(Object key) {
            // reportInterval is positive here because createCache builds this class only when the
            // interval is above zero.
            if ((hits + misses) % reportInterval == 0) {
                System.out.println(DirtyCacheTable.this.name + " --> " + this.toString());
            }     
            return super.get(key);
        }
        
    }
    
    private DirtyCache newGuavaDirtyCache(final String prefix, final String displayName, 
                                          final String baseTableName, final int cacheSize, final int reportInterval) {
        // The subclassed factory adds the removal listener, which keeps idMapping in step with
        // Guava evictions and explicit removals.
        GuavaDirtyCacheFactory factory = new GuavaDirtyCacheFactory(prefix, displayName, true);
        factory.setMonitorType(AbstractCacheMonitor.MonitorType.REFERENCE_CACHE);
        CacheFactory.CacheIfc cache = factory.newCache(cacheSize);
        return new GuavaDirtyCache(cache, baseTableName, reportInterval);
    }
    
    private final  class GuavaDirtyCacheFactory extends GuavaCacheFactory {

        GuavaDirtyCacheFactory(String prefix, String displayName, boolean enabled) {
            super(prefix, displayName, enabled);
        }

        protected CacheBuilder getCacheBuilder(final int[] cacheSizes, final String[] cacheSpecs) {
            // The superclass settings are applied first and the listener is added to the builder
            // they produced.
            CacheBuilder builder = super.getCacheBuilder(cacheSizes, cacheSpecs);
            builder.removalListener(new GuavaEntryRemovalListener());
            return builder;
        }

    }
    private final class GuavaEntryRemovalListener implements RemovalListener {

        public void onRemoval(final RemovalNotification removal) {
            // A REPLACED notice means the key is still cached with a new value and put has already
            // mapped it to this cache, so the mapping must stay. Any other cause means the key has
            // left the cache.
            if (removal.getCause() != RemovalCause.REPLACED) {
                idMapping.remove(removal.getKey());
            }

        }
    }
  
  
    /**
     * Forwards every Map call to the Guava cache's asMap view. put records the id; removals reach
     * idMapping only through the removal listener, so remove needs no override here.
     */
    private final class GuavaDirtyCache extends ForwardingMap  implements DirtyCache   {
        final private Map originalMap ;
        final private String name;
        final private int reportInterval;
        final private boolean reportingEnabled;
        final private GuavaCacheMonitor mbean;
        final private DirtyMap<K, V> dirtyMap;
        
        
        
        GuavaDirtyCache(CacheFactory.CacheIfc  cache, String name, int reportInterval) {
            this.originalMap = cache.asMap();
            this.name = name;
            this.reportInterval = reportInterval;
            this.reportingEnabled = reportInterval > 0;
            // A monitor is fetched only when reporting is on and the cache exposes one; get reads
            // its hit and miss counts.
            this.mbean = reportingEnabled && (cache instanceof CacheFactory.Manageable) ? (GuavaCacheMonitor) ((CacheFactory.Manageable) cache).getMBean() : null;
            // Built over this wrapper rather than originalMap, so any put the DirtyMap makes on
            // the map it is given passes through the override that records the id.
            this.dirtyMap = new DirtyMap<K, V>(this);
            dirtyMap.addListener(dirtyListener);
        }
        
        protected Map delegate(){
            return originalMap;
        }
        
       
        public Object get(Object key) {
            if (reportingEnabled) {
                CacheStats stats = mbean.getCacheStats();
                // Same schedule as ReportingDirtyICache, but the counts come from the Guava
                // statistics.
                if ((stats.hitCount()+stats.missCount()) % reportInterval == 0) {
                    System.out.println(DirtyCacheTable.this.name + " --> " + this.toString());
                }
            }
            return super.get(key);
          
        }
        public Object put(Object key, Object value) {
            final Long id = (Long)key;
            // A non-Long key throws ClassCastException before the entry reaches Guava.
            idMapping.put(id, this);
            return super.put(key, value);
        }
        
        public String toString() {
            return name + ": " + super.toString();
        }
        
        final public DirtyMap<K, V> getDirtyMap() {
            return this.dirtyMap;
        }
    }
        private DirtyCache newLinkedHashMapDirtyCache(final String prefix, final String displayName, 
                                                     final String baseTableName, final int cacheSize, final int reportInterval){
            LinkedHashMapDirtyCacheFactory factory = new LinkedHashMapDirtyCacheFactory(prefix, displayName, 
                                                                                        true, baseTableName,
                                                                                        reportInterval);
            factory.setMonitorType(AbstractCacheMonitor.MonitorType.REFERENCE_CACHE);
            CacheFactory.CacheIfc cache = factory.newCache(cacheSize);
            // The cast relies on the map view of the new cache being the LinkedHashMapDirtyCache
            // that the factory's createCache override builds.
            return  (DirtyCache) cache.asMap();
        }
        private final class LinkedHashMapDirtyCacheFactory extends LinkedHashMapCacheFactory {
            private final String baseName;
            private final int reportInterval;
            
            LinkedHashMapDirtyCacheFactory(String prefix, String displayName, boolean enabled, String baseName, int reportInterval) {
                super(prefix, displayName, enabled);
                this.baseName = baseName; 
                this.reportInterval = reportInterval;
            }
            
            protected LinkedHashMapCache createCache(int maxSize, int minSize, float loadFactor) {
                // Makes the factory produce the dirty subclass, carrying the table name and report
                // interval that the base factory does not know.
                return  new LinkedHashMapDirtyCache(maxSize, minSize, loadFactor, baseName, reportInterval);
            }
            
         
        }

        
        private final class LinkedHashMapDirtyCache extends LinkedHashMapCache  implements DirtyCache {
            final private String name;
            final private DirtyMap<K, V> dirtyMap;
            final private int reportInterval;
            final private boolean reportingEnabled;
        
            LinkedHashMapDirtyCache(int maxSize, int minSize, float loadFactor, String name, int reportInterval) {
                super(maxSize, minSize, loadFactor);
                this.name = name;
                this.reportInterval = reportInterval;
                this.reportingEnabled = reportInterval > 0;
                this.dirtyMap = new DirtyMap<K, V>(this);
                dirtyMap.addListener(dirtyListener);
            }
            
    
            public Object get(Object key) {
                if (reportingEnabled) {
                    // Reporting uses the inherited hit and miss counters, read before this lookup
                    // is counted.
                    if ((getCacheHits() + getCacheMisses()) % reportInterval == 0) {
                        System.out.println(DirtyCacheTable.this.name + " --> " + this.toString());
                    }
                }
                return super.get(key);
              
            }
         
            public Object put(Object key, Object value) {
                // Holds the cache's own mutex, the same one remove takes, so the id mapping and
                // the insert stay paired against a concurrent remove.
                synchronized(getMutex()) {
                    final Long id = (Long)key;
                    idMapping.put(id, this);
                    final Object retval = super.put(key, value);
                    return retval;
                }
            }
            
            protected void overflow(Map.Entry lruEntry) {
                // The entry passed in is the one being evicted; the superclass handles it first
                // and then its id is dropped from the index.
                super.overflow(lruEntry);
                idMapping.remove(lruEntry.getKey());
            }
            
              
            final public Object remove(Object key) {
                synchronized(getMutex()) {
                    // Mapping dropped before the entry, both under the mutex that put uses.
                    idMapping.remove(key);
                    return super.remove(key);
                }
            }
            
        
            public String toString() {
                return name + ": " + super.toString();
            }
               
            final public DirtyMap getDirtyMap() {
                return this.dirtyMap;
            }
        }

    /**
     * Exposes one ICache as a management bean. The constructor sets the cache's logger to
     * "iCache." plus the cache prefix and registers the bean; a NotCompliantMBeanException from it
     * is caught in createCache.
     */
    static final class ICacheManagerInst extends ICacheManager implements ICacheManagerPlusMBean {
        private final ICache iCache;
        final private String name;

        public ICacheManagerInst(ICache iCache, String cachePref) throws NotCompliantMBeanException {
            super(ICacheManagerPlusMBean.class);
            this.iCache = iCache;
            this.name = cachePref;
            this.iCache.setLogger(LogR.getLogger("iCache." + this.name));
            register();
        }

        public String[][] getObjectNameSuffix() {
            // Key and value pairs for the bean's object name; the name key holds the cache prefix,
            // which tells apart the beans of different tables.
            return new String[][] {
                    new String[] {"wt.subsystem", "Monitors"},
                    new String[] {"wt.monitorType", "Caches"},
                    new String[] {"subtype", "CachedObjReferenceCaches"},
                    new String[] {"name", name},
            };
        }

        public String getName() {
            return this.name;
        }

        protected ICache getICache() {
            return this.iCache;
        }
    }
    
     /**
     * An interface implemented by the various caches for dirty objects.
     */
    interface DirtyCache extends Map {
        /**
         * Returns the <code>DirtyMap</code> for this cache
         */
        public DirtyMap getDirtyMap();
    }

}
