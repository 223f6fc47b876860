package wt.cache;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import wt.cache.AbstractCacheMonitor.MonitorType;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.util.Cache;
import wt.util.ThrowableUtils;
import wt.util.WTProperties;

/**
 * <p>
 * The {@code CacheFactory} class allows for the creation of caching objects to meet application
 * specific needs.
 * </p>
 * The following general configuration of caches is possible with the following property setting in
 * the configuration file (one setting per property key name)<br/>
 * - wt.cache.cacheFactory : class name of CacheFactory to use<br/>
 * - the property key passed as <i>cacheName</i> to {@linkplain #newCacheFactory} : class name of
 * CacheFactory to use for that specific cache
 * <p>
 * In the case of Guava cache use, the following property setting is also honored. This is the guava
 * {@code CacheBuilder} specification string. If it is used, the <i>maxSize</i> argument for
 * {@linkplain #newCache(int)} is ignored. If a setting is made, it should encompass all desired
 * options:<br/>
 * - wt.cache.&lt;shortName&gt;.guava.spec</p>
 */
public abstract class CacheFactory<K, V> {
	private static final Logger logger = LogR.getLogger(CacheFactory.class.getName());
	private MonitorType monitorType = MonitorType.DEFAULT;

	/**
	 * Interface for all caches returned by {@link CacheFactory}.
	 */
	public static interface CacheIfc<K, V> {
		Map<K, V> asMap();
	}

	protected static class SimpleCacheWrapper<K, V> implements CacheIfc<K, V>, Manageable {
		private final Map<K, V> cache;
		private final SelfAwareMBean mbean;

		SimpleCacheWrapper(Map<K, V> cache, SelfAwareMBean mbean) {
			this.cache = cache;
			this.mbean = mbean;
		}

		@Override
		public Map<K, V> asMap() {
			return cache;
		}

		@Override
		public SelfAwareMBean getMBean() {
			return mbean;
		}

		@Override
		public String toString() {
			return cache.toString();
		}
	}

	/**
	 * Interface for all caches and their wrappers that represent a managed resource.
	 */
	public static interface Manageable {
		SelfAwareMBean getMBean();
	}

	/**
	 * Creates a new {@linkplain CacheIfc} object appropriate to the application.
	 * @param maxSize the maximum size of the cache.
	 * @return the created {@code CacheIfc} object
	 */
	public abstract CacheIfc<K, V> newCache(int maxSize);

	/**
	 * Creates a {@code CacheFactory} object which will be guided by the setting of the property named by
	 * <i>cacheName</i> and/or the "wt.cache.cacheFactory" property in the property set provided.
	 * @param properties property set used to direct the selection of the returned cache factory
	 * @param cacheName property key naming the cache factory class for the cache being created
	 * @param fullName full name of the cache
	 * @param shortName short name of the cache
	 * @return a factory for the desired type of cache if such property is provided (and class can be
	 *         found), <b>null</b> if one can't be created
	 */
	public static <K, V> CacheFactory<K, V> newCacheFactory(Properties properties, String cacheName, String fullName, String shortName) {
		// Passing no monitor type makes the factory be built with createMBeans false and leaves
		// its monitor type at DEFAULT.
		return newCacheFactory(properties, cacheName, fullName, shortName, null /* monitorType */);
	}
	
	/**
	 * The named class must have a public (String, String, boolean) constructor taking fullName,
	 * shortName and createMBeans, and JMX beans are requested only when monitorType is non-null.
	 * Any failure to load, construct or cast is logged and yields null, so callers must be ready
	 * to fall back.
	 */
	public static <K, V> CacheFactory<K, V> newCacheFactory(Properties properties, String cacheName, String fullName, String shortName, MonitorType monitorType) {
		String cacheFactoryClassName = getCacheFactoryClassName(properties, cacheName);
		if (cacheFactoryClassName != null) {
			try {
				@SuppressWarnings("unchecked")
				CacheFactory<K, V> cacheFactory =
					(CacheFactory<K, V>) Class.forName(cacheFactoryClassName)
								.getConstructor(String.class, String.class, boolean.class)
									.newInstance(fullName, shortName, monitorType != null /* createMBeans */);
				if (monitorType != null) {
					cacheFactory.setMonitorType(monitorType);
				}
				return cacheFactory;
			} catch (Throwable exc) {
				final Throwable realExc = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exc);
				if (logger != null) {
					logger.error("Failed to load cache factory: " + cacheFactoryClassName, realExc);
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the the class name of the {@linkplain CacheFactory} to be used in creating the specified
	 * cache. This class name is contained in the property set provided under the property key
	 * "wt.cache.cacheFactory" if not otherwise specified in the property named by <i>cacheName</i>.
	 * @param properties property set used to direct the selection of the returned cache factory
	 * @param cacheName property key naming the cache factory class for the cache being created
	 * @return the name of the class of cache factory if a specified property is provided, <b>null</b>
	 *         if no value is specified in the indicated properties
	 */
	public static String getCacheFactoryClassName(Properties properties, String cacheName) {
		// Keys are tried in this order, and the first one present wins: the per-cache key with the
		// server suffix, the per-cache key, then the same pair for wt.cache.cacheFactory. A blank
		// value at a higher-ranked key still wins the search and then becomes null, so it hides
		// any lower-ranked setting. cacheName must be non-null because Properties rejects null
		// keys.
		return cleanupString(getProperty(properties, null /* defaultVal */,
											new String[]{addServerTypeToPropKey(cacheName), cacheName,
												addServerTypeToPropKey("wt.cache.cacheFactory"), "wt.cache.cacheFactory"}),
								null /* emptyVal */);
	}

	/**
	 * Create a Map associated with the specified {@linkplain CacheFactory} instance if provided,
	 * otherwise using a
	 * {@link wt.util.Cache}.
	 * @param cacheFactory the factory to use to create the Map, <b>possibly null</b>
	 * @param maxSize the desired maximum size of the resulting cache
	 * @return the created Map
	 */
	public static <K, V> Map<K, V> createCacheMap(CacheFactory<K, V> cacheFactory, int maxSize) {
		return createCacheMap(cacheFactory, maxSize, getWtUtilCacheCallable(maxSize));
	}

	/**
	 * Create a Map associated with the specified {@linkplain CacheFactory} instance if provided,
	 * otherwise using the result of calling the supplied callback.
	 * @param cacheFactory the factory to use to create the Map, <b>possibly null</b>
	 * @param maxSize the desired maximum size of the resulting cache
	 * @param backupMakerCallable Callable that will create the Map if the
	 *        specified CacheFactory cannot, <b>possibly null</b>
	 * @return the created Map, possibly <b>null</b>
	 */
	public static <K, V> Map<K, V> createCacheMap(CacheFactory<K, V> cacheFactory, int maxSize, Callable<Map<K, V>> backupMakerCallable) {
		// If the factory throws, the error is logged and the backup is used instead.
		// VirtualMachineError is rethrown so that out-of-memory and similar errors are never
		// swallowed.
		if (cacheFactory != null) {
			try {
				return cacheFactory.newCache(maxSize).asMap();
			} catch (VirtualMachineError virtErr) {
				throw virtErr;
			} catch (Throwable exc) {
				logger.error("Failed to create cache via factory: " + cacheFactory.getClass().getName(), exc);
			}
		}

		// No factory or factory failed: use backup provided
		if (backupMakerCallable == null) {
			// With neither a working factory nor a backup, the caller receives null rather than an
			// exception.
			return null;
		}
		try {
			return backupMakerCallable.call();
		} catch (Exception exc) {
			// Checked exceptions from the backup are wrapped in an unchecked exception, so this
			// method declares none.
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Retrieve a Callable that will create a new instance of {@code wt.util.Cache}.
	 * @param maxSize the maximum size of the cache to be created
	 * @return the created Callable
	 */
	public static <K, V> Callable<Map<K, V>> getWtUtilCacheCallable(final int maxSize) {
		return new WtUtilCacheCallable<K, V>(maxSize);
	}

	private static final class WtUtilCacheCallable<K, V> implements Callable<Map<K, V>> {
		private final int maxSize;

		WtUtilCacheCallable(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		public final Map<K, V> call() {
			return new Cache(maxSize);
		}
	}
	
	/**
	 * Retrieve a Callable that will create a new instance of {@code wt.cache.GenericManagedCache}.
	 * @param fullName the full name of the cache to be created
	 * @param maxSize the maximum size of the cache to be created
	 * @return the created Callable
	 */
	public static <K, V> Callable<Map<K, V>> getGenericManagedCacheCallable(final String fullName, final int maxSize) {
		return new Callable<Map<K, V>>() {
			@Override
			public final Map<K, V> call() {
				return new GenericManagedCache(fullName, maxSize);
			}
		};
	}

	public MonitorType getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(MonitorType monitorType) {
		this.monitorType = monitorType;
	}
	
	/**
	 * Reads the configured initial capacity for the cache, never exceeding <i>maxSize</i>.
	 */
	protected int getInitialCapacity(String shortName, int maxSize) {
		try {
			final WTProperties wtProps = WTProperties.getLocalProperties();
			final String propName = "wt.cache." + shortName + ".initialCapacity";
			return Math.min(getProperty(wtProps, maxSize, new String[]{addServerTypeToPropKey(propName), propName,
						addServerTypeToPropKey("wt.cache.initialCapacity"), "wt.cache.initialCapacity"}), maxSize);
		} catch (IOException exc) {
			logger.error("Failed to read initial capacity", exc);
			return maxSize;
		}
	}
	
	protected float getLoadFactor(String shortName) {
		try {
			final WTProperties wtProps = WTProperties.getLocalProperties();
			final String propName = "wt.cache." + shortName + ".loadFactor";
			// Unlike the other settings, any failure here, including an unparseable float, falls
			// back to the default 0.444.
			final String loadFactorStr = cleanupString(getProperty(wtProps, null, new String[]{
											addServerTypeToPropKey(propName), propName,
											addServerTypeToPropKey("wt.cache.loadFactor"), "wt.cache.loadFactor"}), null);
			if (loadFactorStr == null) {
				return 0.444F;
			} else {
				return Float.parseFloat(loadFactorStr);
			}
		} catch (Exception exc) {
			logger.error("Failed to read load factor string", exc);
			return 0.444F;
		}
	}

	protected int getConcurrencyLevel(String shortName) {
		final int numCpus = Runtime.getRuntime().availableProcessors();
		/* Default base level scales with the processor count */
		return getConcurrencyLevel(shortName, numCpus >= 32 ? 16 : numCpus >= 16 ? 8 : 4);
	}
	
	protected int getConcurrencyLevel(String shortName, int baseLevel) {
		try {
			final WTProperties wtProps = WTProperties.getLocalProperties();
			final String propName = "wt.cache." + shortName + ".concurrencyLevel";
			// A configured value replaces baseLevel outright, and a non-numeric value propagates
			// NumberFormatException.
			return getProperty(wtProps, baseLevel,
					new String[]{ // build up search names
					addServerTypeToPropKey(propName), propName,
					addServerTypeToPropKey("wt.cache.concurrencyLevel"), "wt.cache.concurrencyLevel"});
		} catch (IOException exc) {
			logger.error("Failed to read concurrencyLevel", exc);
			return baseLevel;
		}
	}
	
	/**
	 * Returns null when creation or registration fails, so callers must accept a missing MBean.
	 * VirtualMachineError is always rethrown.
	 */
	protected SelfAwareMBean createAndRegisterMBean(Callable<SelfAwareMBean> mbeanMaker) {
		try {
			SelfAwareMBean mbean = mbeanMaker.call();
			mbean.register();
			return mbean;
		} catch (VirtualMachineError virtErr) {
			throw virtErr;
		} catch (Throwable exc) {
			logger.error("Failed to create and/or register MBean", exc);
			return null;
		}
	}

	public static String addServerTypeToPropKey(String propertyKeyBase) {
		// For example, "wt.cache.initialCapacity" becomes "wt.cache.initialCapacity.serverManager"
		// when ServerFlag is set and "wt.cache.initialCapacity.methodServer" otherwise.
		return propertyKeyBase + (RemoteServerManager.ServerFlag ? ".serverManager" : ".methodServer");
	}

	/**
	 * Returns the first non-null value in search order, without trimming, so an empty or blank
	 * value still stops the search.
	 */
	public static String getProperty(Properties wtProps, String defaultValue, String... searchNames) {
		for (String searchName : searchNames) {
			String strValue = wtProps.getProperty(searchName);
			if (strValue != null) {
				return strValue;
			}
		}
		return defaultValue;
	}

	public static int getProperty(Properties properties, int defaultValue, String... searchNames) {
		// The value is trimmed before parsing, so " 12 " gives 12. Only a missing, empty or blank
		// winner yields defaultValue.
		String strValue = cleanupString(getProperty(properties, null, searchNames), null);
		if (strValue != null) {
			return Integer.parseInt(strValue);
		}
		return defaultValue;
	}

	/**
	 * Returns nullVal for null, empty or whitespace-only input, and the trimmed text otherwise.
	 */
	private static String cleanupString(String originalStr, String nullVal) {
		final String retStr = (originalStr == null) ? null : originalStr.trim();
		return retStr != null && retStr.length() > 0 ? retStr : nullVal;
	}
}
