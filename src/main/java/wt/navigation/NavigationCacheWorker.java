package wt.navigation;

/**
 * A worker of a navigation that reads the units already navigated from the navigation's cache.
 */
public interface NavigationCacheWorker {

	void setNavigationCache(NavigationCache navCache);
}
