package wt.fc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.enterprise.RevisionControlled;
import wt.fc.cache.ObjectReferenceCache;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.method.MethodLocalMap;
import wt.pds.PersistenceCloner;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;

/**
 * Default <code>Inflator</code> implementation.  Inflated objects are cached per method context,
 * keyed by object identifier, version foreign key and cached object reference.  Caching is only
 * done while enabled and only for the configured types; cached values are handed out as clones.
 */
public final class DefaultInflator implements Inflator {
	
	private static final Logger log = LogR.getLogger(DefaultInflator.class.getName());
	
	/**
	 * This flag is per method context and false by default. Caching stays off in a context until
	 * setCacheEnabled(true) is called there.
	 */
	private final MethodLocal<Boolean> cacheEnabled = new MethodLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	
	private final InflatorConfig config;
	private final OidCache oidCache;
	private final VfkCache vfkCache;
	private final CorCache corCache;
	
	DefaultInflator() {
		this(new DefaultInflatorConfig());
	}
	
	DefaultInflator(InflatorConfig config) {
		this.config = config;
		
		oidCache = new OidCache(this);
		vfkCache = new VfkCache(this);
		corCache = new CorCache(this);
		
		// Values put into the oid or reference cache are copied into the version cache, and the
		// other way round. The oid and reference caches do not feed each other.
		oidCache.addListener(vfkCache);
		corCache.addListener(vfkCache);
		
		vfkCache.addListener(oidCache);
		vfkCache.addListener(corCache);
	}
	
	@Override
	public boolean isCacheEnabled() {
		boolean enabled = false;
		
		// When caching is disabled by configuration, the per-context flag is ignored.
		if (config.isEnabled()) {
			enabled = cacheEnabled.get(); 
		}
		
		return enabled;
	}
	
	@Override
	public void setCacheEnabled(boolean enable) {
		if (config.isEnabled()) {
			cacheEnabled.set(enable);
			
			if (enable) {
				if (log.isTraceEnabled()) log.trace("Enabling cache...");
			} else {
				if (log.isTraceEnabled()) log.trace("Disabling cache...");
				// Disabling empties all three caches, so nothing cached carries over into a later
				// enable.
				clear();
			}
		} else {
			if (log.isTraceEnabled()) log.trace("Ignoring call to setEnabled because the cache is disabled by configuration");
		}
	}
	
	@Override
	public void clear() {
		oidCache.clear();
		vfkCache.clear();
		corCache.clear();
	}
	
	@Override
	public Persistable get(CachedObjectReference reference) throws WTRuntimeException {
		return corCache.get(reference);
	}
	
	@Override
	public Persistable refresh(CachedObjectReference reference) throws WTException {
		return corCache.refresh(reference);
	}
	
	@Override
	public Persistable get(ObjectIdentifier oid) throws WTRuntimeException {
		return oidCache.get(oid);
	}
	
	@Override
	public Persistable refresh(ObjectIdentifier oid) throws WTException {
		return oidCache.refresh(oid);
	}
	
	@Override
	public Iterated get(VersionForeignKey vfk) throws WTRuntimeException {
		return vfkCache.get(vfk);
	}
	
	@Override
	public Iterated refresh(VersionForeignKey vfk) throws WTException {
		return vfkCache.refresh(vfk);
	}
	
	AbstractCache<ObjectIdentifier,Persistable> getOidCache() {
		return oidCache;
	}
	
	AbstractCache<VersionForeignKey,Iterated> getVfkCache() {
		return vfkCache;
	}
	
	AbstractCache<CachedObjectReference,Persistable> getCorCache() {
		return corCache;
	}
	
	InflatorConfig getConfig() {
		return config;
	}
	
	abstract static class AbstractCache<K,V extends Persistable> implements CacheListener {
		private final DefaultInflator inflator;
		private final Map<K,V> cache;
		private List<CacheListener> listeners;	// defer creation until it is needed (if ever)
		
		public AbstractCache(DefaultInflator inflator, Map<K,V> cache) {
			if (inflator == null) throw new NullPointerException("inflator must not be null");
			if (cache == null) throw new NullPointerException("Cache must not be null");
			
			this.inflator = inflator;
			this.cache = cache;
		}
		
		/**
		 * Returns true if a value for the argument key is in the cache.
		 * @param key is the key value that will be used to query the cache.
		 * @return true if a value exists for the key.
		 */
		public final boolean isCached(K key) {
			return cache.containsKey(key);
		}
		
		/**
		 * Add a listener to this cache.  The listener will be notified when values are
		 * put into the cache.
		 * @param listener is the listener to add;
		 */
		public final void addListener(CacheListener listener) {
			if (listeners == null) listeners = new ArrayList<CacheListener>(2);
			
			listeners.add(listener);
		}
		
		/**
		 * Remove a listener from this cache.
		 */
		public final void removeListener(CacheListener listener) {
			if (listeners != null) listeners.remove(listener);
		}
		
		/**
		 * Refresh the object for the key and cache the result.  This method will:
		 * <ol>
		 *     <li>retrieve the latest state of the object.</li>
		 *     <li>cache the result, replacing any previous value and notifying the listeners.</li>
		 * </ol>
		 * @param key is the key of the object to refresh.
		 * @return the refreshed object.
		 * @throws WTException
		 */
		public final V refresh(K key) throws WTException {
			V v = inflate(key);
			
			// The value is always reloaded, even if cached. It is stored only when caching applies
			// to the key's type. The refresh flag makes the listening caches replace their entries
			// as well.
			if (isCacheEnabled(key)) {
				if (put(key, v, true) != null) {
					if (log.isTraceEnabled()) log.trace("Removed stale value from cache for key: " + key);
				}
			}
			
			return v;
		}
		
		/**
		 * Get an instance of the object identified by the argument key value.  Same as
		 * <code>get(key, false)</code>, so a cached value is returned as a clone.
		 * @param key is the key value to look for in the cache.
		 */
		public final V get(K key) {
			return get(key, false);
		}
		
		/**
		 * Get an instance of the object identified by the argument key value.  If the object isn't in the
		 * cache then this method:
		 * <ol>
		 *     <li>Retrieves the object.</li>
		 *     <li>Caches the retrieved value.</li>
		 *     <li>Returns the result.</li>
		 * </ol>
		 * Otherwise, the method returns the cached instance.
		 * @param key is the key value to look for in the cache.
		 * @param reuse is a boolean value where true means to return the actual object from the cache, and false
		 * to return a clone of that object.
		 */
		final V get(K key, boolean reuse) {
			V v = null;

			try {
				if (isCacheEnabled(key)) {
					// Nothing is evicted: at the limit the whole map is emptied and this lookup
					// counts as a miss. With a limit of 100, the 101st distinct get clears 100
					// entries and leaves one.
					if (inflator.getConfig().isTooBig(cache)) {
						if (log.isTraceEnabled()) {
							log.trace("Reached max cache size, clearing cache with key type: " + key.getClass().getName());
						}
						cache.clear();
					} else {
						v = cache.get(key);
					}
					
					if (v == null) {
						if (log.isTraceEnabled()) log.trace("MISS: " + key);
						v = inflate(key);
						// With refresh false, the listening caches keep any entry they already
						// hold.
						put(key, v, false);
					} else {
						if (log.isTraceEnabled()) log.trace("HIT: " + key);
					}
					if (!reuse) {
						// Callers get a clone, so changes they make do not reach the cached
						// instance. Only reuse=true hands out the shared object.
						v = persistenceClone(v);
					}
				} else {
					v = inflate(key);
				}
			} catch (WTException e) {
				// WTException is wrapped because get is declared to throw only unchecked
				// exceptions.
				throw new WTRuntimeException(e, e.getLocalizedMessage());
			}

			return v;
		}

		/**
		 * Clear the cache.  All objects currently in the cache will be lost.
		 */
		public final void clear() {
			cache.clear();
		}
		
		@Override
		public final void valueAdded(Persistable v, boolean refresh) {
			// A null key means the cache does not track this value, for example a non-latest
			// iteration in the version cache.
			K key = getKey(v);
			
			if (key != null) {
				// An existing entry is only replaced when the value was refreshed
				if (refresh || !cache.containsKey(key)) {
					// The map is used raw because v is only a Persistable here. For the version
					// cache, getKey returns a key only for Iterated values.
					if (((Map) cache).put(key, v) != null) {
						if (log.isTraceEnabled()) log.trace("Removed stale value from cache for key: " + key);
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("Not updating cached object for key because refresh is false. Key: " + key);
					}
				}
			}
		}
		
		protected abstract K getKey(Persistable p);
		protected abstract String getKeyClassName(K key);
		protected abstract V inflate(K key) throws WTException;
		
		final Map<K,V> getCache() {
			return cache;
		}
		
		/**
		 * Both the per-context flag and the type configuration must allow caching.
		 */
		private final boolean isCacheEnabled(K key) {
			boolean enabled = false;
			
			if (inflator.isCacheEnabled()) {
				enabled = inflator.getConfig().isEnabled(getKeyClassName(key));
			}
			return enabled;
		}
		
		private final V put(K key, V v, boolean refresh) {
			V x = cache.put(key, v);
			
			if (listeners != null) {
				for (CacheListener listener : listeners) {
					listener.valueAdded(v, refresh);
				}
			}
			 
			return x;
		}
	}
	
	static final class OidCache extends AbstractCache<ObjectIdentifier,Persistable> {
		
		public OidCache(DefaultInflator inflator) {
			super(inflator, new MethodLocalMap<ObjectIdentifier,Persistable>());
		}
		
		@Override
		protected Persistable inflate(ObjectIdentifier oid) throws WTException {
			return PersistenceHelper.manager.refresh(oid);
		}

		@Override
		protected ObjectIdentifier getKey(Persistable p) {
			return PersistenceHelper.getObjectIdentifier(p);
		}

		@Override
		protected String getKeyClassName(ObjectIdentifier key) {
			return key.getClassname();
		}
	}
	
	static final class CorCache extends AbstractCache<CachedObjectReference,Persistable> {
		private final ObjectReferenceCache cache;
		private final ReferenceResolver resolver;
		
		public CorCache(DefaultInflator inflator) {
			super(inflator, new MethodLocalMap<CachedObjectReference,Persistable>());
			cache = CachedObjectReference.Cache.getInstance();
			resolver = new ReferenceResolver(CachedObjectReference.class);
		}
		
		@Override
		protected Persistable inflate(CachedObjectReference ref) throws WTException {
			return cache.getObject(ref);
		}

		@Override
		protected CachedObjectReference getKey(Persistable p) {
			CachedObjectReference key = null;
			
			try {
				// Only classes the resolver can reference get a key. Failures are logged and leave
				// the value out of this cache.
				if (resolver.getReferenceClass(p.getClass()) != null) {
					key = (CachedObjectReference)resolver.getReference(p);
				}
			} catch (Exception e) {
				log.error("Unable to construct reference to persistable: " + p, e);
			}
			
			return key;
		}

		@Override
		protected String getKeyClassName(CachedObjectReference ref) {
			String cls = null;
			QueryKey key = ref.getKey();
			if (key != null) {
				cls = key.getClassname();
			}
			return cls;
		}
	}
	
	static final class VfkCache extends AbstractCache<VersionForeignKey,Iterated> {
		public VfkCache(DefaultInflator inflator) {
			super(inflator, new MethodLocalMap<VersionForeignKey,Iterated>());
		}
		
		@Override
		protected Iterated inflate(VersionForeignKey key) throws WTException {
			return VersionControlHelper.service.refresh(key);
		}

		@Override
		protected VersionForeignKey getKey(Persistable p) {
			VersionForeignKey key = null;
			
			if (p instanceof Iterated) {
				Iterated iterated = (Iterated)p;
				// The key holds only class and branch, so it can name just one iteration. Older
				// iterations are not cached here so they cannot overwrite the latest.
				if (VersionControlHelper.isLatestIteration(iterated)) {
					key = getVersionForeignKey(iterated);
				}
			}
			return key;
		}
		
		private VersionForeignKey getVersionForeignKey(Iterated iterated) {
			VersionForeignKey key = null;
			
			try {
				long branchId = VersionControlHelper.getBranchIdentifier(iterated);
				key = VersionForeignKey.newVersionForeignKey(iterated.getClass(), branchId);
			} catch (WTException e) {
				log.error("Unable to construct version foreign key for iterated: " + iterated, e);
			}
			return key;
		}

		@Override
		protected String getKeyClassName(VersionForeignKey key) {
			return key.getClassname();
		}
	}
	
	private static final class DefaultInflatorConfig implements InflatorConfig {
		/**
		 * These defaults stay in effect when the local properties cannot be read.
		 */
		private boolean enabled = true;
		private int maxCacheSize = 100;
		private Map<String,Boolean> enabledTypes;
		
		public DefaultInflatorConfig() {
			try {
				init(WTProperties.getLocalProperties());
			} catch (IOException e) {
				log.error("Unable to get local properties", e);
				enabledTypes = getDefaultEnabledTypes();
			}
		}
		
		private void init(WTProperties props) {
			enabled = props.getProperty("wt.fc.DefaultInflator.enabled", enabled);
			maxCacheSize = props.getProperty("wt.fc.DefaultInflator.maxCacheSize", maxCacheSize);

			// Names are split on commas and not trimmed, so "a, b" yields " b", which fails to
			// load and is dropped.
			String et = props.getProperty("wt.fc.DefaultInflator.enabledTypes");
			if (et == null) {
				enabledTypes = getDefaultEnabledTypes();
			} else {
				enabledTypes = getEnabledTypes(et);
			}
		}
		
		private Map<String,Boolean> getDefaultEnabledTypes() {
			// Enable some types by default
			Map<String,Boolean> defaultTypes = new ConcurrentHashMap<String,Boolean>();
			defaultTypes.put(RevisionControlled.class.getName(), true);
			defaultTypes.put(Folder.class.getName(), true);
			defaultTypes.put(WTContainer.class.getName(), true);
			return defaultTypes;
		}
		
		private Map<String,Boolean> getEnabledTypes(String et) {
			Map<String,Boolean> enabledTypes = new ConcurrentHashMap<String,Boolean>();
			
			StringTokenizer tokens = new StringTokenizer(et, ",");
			while (tokens.hasMoreTokens()) {
				String name = tokens.nextToken();
				
				try {
					// The class is loaded only to check the name. Names that cannot be loaded are
					// logged and skipped.
					Class.forName(name);
				} catch (Exception e) {
					log.error("Unable to find enabled type: " + name, e);
					continue;
				}
				enabledTypes.put(name, true);	// false types are added by isEnabled(String)
			}
			return enabledTypes;
		}
		
		@Override
		public boolean isEnabled() {
			return enabled;
		}
		
		@Override
		public boolean isTooBig(Map<?,?> map) {
			// The check is size >= max. With the default of 100, a map holding 100 entries is too
			// big.
			return (map != null && map.size() >= maxCacheSize);
		}
		
		@Override
		public boolean isEnabled(String type) {
			boolean enabled = false;
			
			// Each type is worked out once and then looked up. The map is concurrent because this
			// method writes to it while other threads may read.
			Boolean b = enabledTypes.get(type);
			if (b == null) {
				// Enabled if any enabled type is assignable from it; the result is remembered
				Class<?> cls = forName(type);
				if (cls != null) {
					for (Map.Entry<String,Boolean> e : enabledTypes.entrySet()) {
						Class<?> x = forName(e.getKey());
						// Subtypes count. For example, a class that implements RevisionControlled
						// is enabled by the default entry.
						if (x != null && x.isAssignableFrom(cls)) {
							// Remembered false entries are also walked, but they never enable a
							// type.
							if (e.getValue()) {
								enabled = true;
								break;
							}
						}
					}
				}
				if (log.isTraceEnabled()) {
					if (enabled) {
						log.trace("Caching enabled type: " + type);
					} else {
						log.trace("Caching disabled type: " + type);
					}
				}
				enabledTypes.put(type, enabled);
			} else {
				enabled = b.booleanValue();
			}
			return enabled;
		}
		
		private Class<?> forName(String className) {
			Class<?> classObject = null;
			try {
				classObject = Class.forName(className);
			} catch (Exception e) {
				log.error("Unable to get class from cached className", e);
			}
			return classObject;
		}
	}
	
	private static final <T extends ObjectMappable> T persistenceClone(T t) {
		// This is an unchecked cast. The clone is taken to have the same type as its source.
		return (T) new PersistenceCloner(t).getClone();
	}
	
	
	//-------------------------------------------------------------------------
	// Internal interfaces
	
	interface InflatorConfig {
		boolean isEnabled();
		boolean isEnabled(String cls);
		boolean isTooBig(Map<?,?> map);
	}
	
	interface CacheListener {
		/**
		 * Implementations receive the refresh flag passed to put. True means an existing entry
		 * must be replaced.
		 */
		void valueAdded(Persistable p, boolean newValue);
	}
}
