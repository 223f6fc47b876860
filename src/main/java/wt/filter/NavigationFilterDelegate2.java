package wt.filter;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface NavigationFilterDelegate2 {

	String[] getRequiredCollectionModifiers();

	void retrieveFromDB(NavigationFilter2 filter) throws WTException;

	void saveInDB(NavigationFilter2 filter) throws WTException;

	void deleteFromDB(NavigationFilter2 filter) throws WTException;

	NavigationFilter2 deepCopy(NavigationFilter2 filter, WTContainerRef targetRef) throws WTException;

	FilterVerificationResult verifyFilter(NavigationFilter2 filter, NavigationCriteria navCriteria, NavCriteriaContext context) throws WTException;

	boolean isEquivalent(NavigationFilter2 filter1, NavigationFilter2 filter2);

	NavigationFilter2 getFilterFromJSON(String json) throws WTException;

	String getJSONFromFilter(NavigationFilter2 filter) throws WTException;

	NavigationFilter2 updateFilterFromJSON(NavigationFilter2 filter, String json) throws WTException;
}
