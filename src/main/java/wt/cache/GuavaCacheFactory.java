/*
 * Builds Guava-backed caches for CacheFactory: newCache gets a builder from getCacheBuilder,
 * builds the cache, optionally registers a GuavaCacheMonitor MBean, and wraps both in a CacheIfc.
 * The builder comes from a configured Guava spec string when one is set, and otherwise from
 * maxSize plus the configured initial capacity and concurrency level. The createMBeans flag, fixed
 * at construction, controls both statistics recording and MBean creation.
 */
package wt.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingConcurrentMap;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Its (String, String, boolean) constructor is the one CacheFactory.newCacheFactory looks up by
 * reflection, so subclasses loaded that way need the same signature.
 */
public class GuavaCacheFactory<K, V> extends CacheFactory<K, V> {
	private static final Logger logger = LogR.getLogger(GuavaCacheFactory.class.getName());

	protected final String fullName;
	protected final String shortName;
	protected final boolean createMBeans;

	/**
	 * Constructor.
	 * @param fullName the full name of the cache to be created
	 * @param shortName the cache creator's abbreviation of the name of the cache to be created, used
	 *        in {@code WTProperties} to locate cache configuration property values
	 * @param createMBeans true if the factory (and the caches created by it) should provide JMX
	 *        management, false if it should not
	 */
	public GuavaCacheFactory(String fullName, String shortName, boolean createMBeans) {
		this.fullName = fullName;
		this.shortName = shortName;
		this.createMBeans = createMBeans;
	}

	@Override
	public CacheIfc<K, V> newCache(int maxSize) {
		// Single-slot arrays act as out-parameters: getCacheBuilder may replace the size with the
		// spec's maximumSize (or -1 if it has none) and fills in the spec string, and both go to
		// the monitor.
		final int[] localMaxSize = new int[]{maxSize};
		final String[] specUsed = new String[1];
		CacheBuilder<K, V> builder = getCacheBuilder(localMaxSize, specUsed);
		if (logger.isDebugEnabled()) {
			logger.debug("Creating cache, " + shortName + ": " + specUsed[0]);
		}
		final Cache<K, V> cache = builder.build();
		// The mbean is null when createMBeans is false, and also when creation or registration
		// fails, because the base createAndRegisterMBean logs the failure and returns null.
		SelfAwareMBean mbean = createMBeans ? createAndRegisterMBean(cache, localMaxSize[0], specUsed[0]) : null;
		return wrapCache(cache, mbean);
	}

	protected CacheBuilder<K, V> getCacheBuilder(int[] localMaxSize, String[] specUsed) {
		final String theCacheBuilderSpec = getCacheBuilderSpec();
		// Raw type, because CacheBuilder.from and newBuilder yield CacheBuilder<Object, Object>;
		// it is returned unchecked as CacheBuilder<K, V>.
		final CacheBuilder builder;
		String builderAsString = null;
		// A spec overrides the maxSize argument entirely, so it must carry every desired option.
		if (theCacheBuilderSpec != null) {
			builder = CacheBuilder.from(theCacheBuilderSpec);
			builderAsString = theCacheBuilderSpec;
			localMaxSize[0] = getMaximumSize(theCacheBuilderSpec);
		} else {
			builder = CacheBuilder.newBuilder();
			final int maxSize = localMaxSize[0];
			// A maxSize of zero or less leaves the builder unbounded with Guava defaults, and
			// specUsed stays null.
			if (maxSize > 0) {
				builder.maximumSize(maxSize);
				// Capped at maxSize: with maxSize 500 and a configured initial capacity of 1000,
				// 500 is used.
				final int initialCapacity = getInitialCapacity(shortName, maxSize);
				builder.initialCapacity(initialCapacity);
				final int concurrencyLevel = getConcurrencyLevel(shortName);
				builder.concurrencyLevel(concurrencyLevel);
				builderAsString = "maximumSize=" + maxSize + ",initialCapacity=" + initialCapacity + ",concurrencyLevel=" + concurrencyLevel;
			}
		}
		if (createMBeans) {
			// Guava gathers hit and miss statistics only when recordStats is called, so this
			// happens only for monitored caches.
			builder.recordStats();
		}
		specUsed[0] = builderAsString;
		return builder;
	}

	protected String getCacheBuilderSpec() {
		try {
			final WTProperties wtProps = WTProperties.getLocalProperties();
			final String propName = "wt.cache." + shortName + ".guava.spec";
			// Only the server-type key and then the per-cache key are searched, with no global
			// fallback; a blank value counts as unset.
			return MBeanUtilities.cleanupString(getProperty(wtProps, null, new String[]{
								addServerTypeToPropKey(propName), propName
												}), null);
		} catch (IOException exc) {
			logger.error("Failed to read WTProperties", exc);
			return null;
		}
	}

	private static final Pattern specDelimiterPattern = Pattern.compile("\\s*,\\s*");
	private static final Pattern maximumSizeNameValuePattern = Pattern.compile("maximumSize\\s*=\\s*(.*)");

	/**
	 * Splits the spec on commas (ignoring surrounding spaces) and parses the first maximumSize
	 * entry: "maximumSize=1000, expireAfterWrite=10m" gives 1000. A non-numeric value stops the
	 * scan, and that case or a missing entry returns -1.
	 */
	protected static int getMaximumSize(String theCacheBuilderSpec) {
		for (String nameValue : specDelimiterPattern.split(theCacheBuilderSpec)) {
			Matcher m = maximumSizeNameValuePattern.matcher(nameValue);
			if (m.matches()) {
				String valueStr = m.group(1);
				try {
					return Integer.parseInt(valueStr);
				} catch (NumberFormatException exc) {
					logger.debug("Failed to parse maximumSize string: " + valueStr, exc);
					break;
				}
			}
		}
		return -1;
	}

	private SelfAwareMBean createAndRegisterMBean(final Cache<K, V> theCache, final int maxSize, final String spec) {
		// Wrapping in a Callable lets the base method catch NotCompliantMBeanException or any
		// registration failure.
		return createAndRegisterMBean(new Callable<SelfAwareMBean>() {
			@Override
			public final SelfAwareMBean call() throws NotCompliantMBeanException {
				return createMBean(theCache, maxSize, spec);
			}
		});
	}

	/**
	 * Protected so subclasses can supply a different monitor for the same cache.
	 */
	protected SelfAwareMBean createMBean(final Cache<K, V> theCache, final int maxSize, final String spec) throws NotCompliantMBeanException {
		return new GuavaCacheMonitor(fullName, getMonitorType(), theCache, maxSize, spec);
	}

	protected CacheIfc<K, V> wrapCache(Cache<K, V> theCache, SelfAwareMBean mbean) {
		return new CacheWrapper<K, V>(theCache, mbean);
	}

	private static final class CacheWrapper<K, V> implements CacheIfc<K, V>, Manageable {
		private final Cache<K, V> cache;
		private final SelfAwareMBean mbean;
		private final ConcurrentMap<K, V> map;

		CacheWrapper(Cache<K, V> cache, SelfAwareMBean mbean) {
			this.cache = cache;
			this.mbean = mbean;
			// The map view is built once, so every asMap call returns the same object.
			this.map = new MapWrapper<K, V>(cache);
		}

		@Override
		public ConcurrentMap<K, V> asMap() {
			return map;
		}

		@Override
		public SelfAwareMBean getMBean() {
			return mbean;
		}

		@Override
		public String toString() {
			return cache.toString();
		}

		/**
		 * Forwards every map operation to Cache.asMap except get, which goes through
		 * Cache.getIfPresent.
		 */
		private static final class MapWrapper<K, V> extends ForwardingConcurrentMap<K, V> {
			private final Cache<K, V> cache;
			private final ConcurrentMap<K, V> originalMap;

			MapWrapper(Cache<K, V> cache) {
				this.cache = cache;
				this.originalMap = cache.asMap();
			}

			@Override
			protected ConcurrentMap<K, V> delegate() {
				return originalMap;
			}

			@Override
			public V get(Object key) {
				return cache.getIfPresent(key);
			}
		}
	}
}
