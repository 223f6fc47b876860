package wt.navigation;

import java.util.Collection;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.filter.FilterCache;

/**
 * The objects a navigation has collected so far, by their identifiers, and the caches its filters
 * keep between calls.
 */
public interface NavigationCache {

	boolean isCached(ObjectIdentifier key);

	boolean isInflated(ObjectIdentifier key);

	/**
	 * @return the cached objects of the identifiers given; identifiers not cached have none
	 */
	Collection getCachedObjects(Collection<ObjectIdentifier> keys);

	/**
	 * @return the units that lead from the object to its children
	 */
	NavigationUnit[] getChildren(Persistable parent);

	FilterCache getFilterCache(String key);

	void setFilterCache(String key, FilterCache cache);
}
