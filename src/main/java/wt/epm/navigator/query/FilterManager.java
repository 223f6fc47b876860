package wt.epm.navigator.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import wt.filter.AbstractNavigationFilterDelegate2;
import wt.filter.FilterCache;
import wt.filter.NavigationFilter2;
import wt.filter.NavigationFilterDelegate2;
import wt.filter.NavigationFilterDelegateFactory;
import wt.navigation.NavigationUnit;
import wt.util.WTException;

/**
 * Applies the navigation filters of a navigation to the units of each level that it traces, each through its
 * delegate and with the cache that the delegate keeps for the filter's class.
 */
public class FilterManager {

    private final List<NavigationFilter2> filters;
    private final Map<String, FilterCache> filterClassToCache;
    private final String filterId = UUID.randomUUID().toString();

    /**
     * @param filterClassToCache the caches of a navigation that goes on, by the class name of their filter
     * @param flag read by no caller's job yet (PathNavigator passes false)
     */
    @SuppressWarnings("unchecked")
    public FilterManager(List<NavigationFilter2> filters, Map filterClassToCache, boolean flag) {
        this.filters = filters;
        this.filterClassToCache = new HashMap<String, FilterCache>(filterClassToCache);
    }

    /**
     * @param filterClassToCache the caches that {@link #serializeFilterCaches()} gave; none when null
     */
    public static FilterManager restoreManager(List<NavigationFilter2> filters, Map<String, FilterCache> filterClassToCache) {
        return new FilterManager(filters, null == filterClassToCache ? new HashMap<String, FilterCache>() : filterClassToCache, false);
    }

    /**
     * @return the caches of the filters applied so far, by the class name of their filter
     */
    public Map<String, FilterCache> serializeFilterCaches() {
        return new HashMap<String, FilterCache>(filterClassToCache);
    }

    public boolean hasFilters() {
        return !filters.isEmpty();
    }

    public <T extends NavigationUnit> void filter(Collection<T> units) throws WTException {
        if (units.isEmpty()) {
            return;
        }
        NavigationFilterDelegateFactory factory = new NavigationFilterDelegateFactory();
        for (NavigationFilter2 filter : filters) {
            NavigationFilterDelegate2 delegate = factory.getDelegate(filter);
            if (!(delegate instanceof AbstractNavigationFilterDelegate2)) {
                throw new WTException("No navigation filter delegate for " + filter.getFilterType());
            }
            AbstractNavigationFilterDelegate2 filtering = (AbstractNavigationFilterDelegate2) delegate;
            String key = filter.getClass().getName();
            FilterCache cache = filterClassToCache.get(key);
            if (!filterClassToCache.containsKey(key)) {
                cache = filtering.newFilterCache();
                filterClassToCache.put(key, cache);
            }
            filtering.filter(units, filter, cache, filterId);
        }
    }
}
