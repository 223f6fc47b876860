package wt.cache;

import java.util.concurrent.Callable;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

public class LinkedHashMapCacheFactory<K, V> extends CacheFactory<K, V> {
	protected final String fullName;
	protected final String shortName;
	protected final boolean createMBeans;

	public LinkedHashMapCacheFactory(String fullName, String shortName, boolean createMBeans) {
		this.fullName = fullName;
		this.shortName = shortName;
		this.createMBeans = createMBeans;
	}

	@Override
	public CacheIfc<K, V> newCache(int maxSize) {
		final LinkedHashMapCache cache = createCache(maxSize, maxSize, getLoadFactor(shortName));
		SelfAwareMBean mbean = null;
		if (createMBeans) {
			mbean = createAndRegisterMBean(new Callable<SelfAwareMBean>() {
				@Override
				public final SelfAwareMBean call() throws NotCompliantMBeanException {
					return new LinkedHashMapCache.Monitor(cache, fullName, getMonitorType());
				}
			});
		}
		return new SimpleCacheWrapper<K, V>(cache, mbean);
	}

	protected LinkedHashMapCache createCache(int maxSize, int minSize, float loadFactor) {
		return new LinkedHashMapCache(maxSize, minSize, loadFactor);
	}
}
