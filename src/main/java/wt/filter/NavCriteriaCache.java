package wt.filter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class NavCriteriaCache {

	private static final Map<NavCriteriaCacheId, Map<String, NavigationCriteria>> CACHES = new ConcurrentHashMap<NavCriteriaCacheId, Map<String, NavigationCriteria>>();

	private final Map<String, NavigationCriteria> entries;

	NavCriteriaCache(NavCriteriaCacheId cacheId) {
		entries = CACHES.computeIfAbsent(cacheId, id -> new ConcurrentHashMap<String, NavigationCriteria>());
	}

	String cache(NavigationCriteria navCriteria) {
		String key = UUID.randomUUID().toString();
		entries.put(key, navCriteria);
		return key;
	}

	NavigationCriteria get(String key) {
		return key == null ? null : entries.get(key);
	}

	void put(String key, NavigationCriteria navCriteria) {
		entries.put(key, navCriteria);
	}

	void remove(String key) {
		entries.remove(key);
	}
}
