package wt.filter;

import java.util.Collection;

import wt.navigation.NavigationUnit;
import wt.util.WTException;

/**
 * A navigation filter's delegate that sets the filtered status of the elements of navigation units.
 */
public abstract class AbstractNavigationFilterDelegate2 implements NavigationFilterDelegate2 {

	public abstract void filter(NavigationUnit unit, NavigationFilter2 filter, FilterCache cache, String filterId) throws WTException;

	public abstract <T extends NavigationUnit> void filter(Collection<T> units, NavigationFilter2 filter, FilterCache cache, String filterId)
			throws WTException;

	/**
	 * @return the cache that the delegate keeps between the levels of one navigation; none by default
	 */
	public FilterCache newFilterCache() throws WTException {
		return null;
	}
}
