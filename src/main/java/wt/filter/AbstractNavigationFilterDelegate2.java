package wt.filter;

import java.util.Collection;
import java.util.Objects;

import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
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

	public abstract NavigationFilter2 getDefaultFilter(WTCollection seeds, NavCriteriaContext context) throws WTException;

	public abstract Collection<NavigationUnit> getLookAheadNodes() throws WTException;

	@Override
	public String[] getRequiredCollectionModifiers() {
		return null;
	}

	// A filter whose delegate keeps no rows of its own beside the filter has nothing to retrieve, save or delete.
	@Override
	public void retrieveFromDB(NavigationFilter2 filter) throws WTException {
	}

	@Override
	public void saveInDB(NavigationFilter2 filter) throws WTException {
	}

	@Override
	public void deleteFromDB(NavigationFilter2 filter) throws WTException {
	}

	/**
	 * @return null: such a filter is not copied with its navigation criteria
	 */
	@Override
	public NavigationFilter2 deepCopy(NavigationFilter2 filter, WTContainerRef targetRef) throws WTException {
		return null;
	}

	/**
	 * @return null: the filter has nothing to verify
	 */
	@Override
	public FilterVerificationResult verifyFilter(NavigationFilter2 filter, NavigationCriteria navCriteria, NavCriteriaContext context)
			throws WTException {
		return null;
	}

	@Override
	public boolean isEquivalent(NavigationFilter2 filter1, NavigationFilter2 filter2) {
		return Objects.equals(filter1, filter2);
	}
}
