package wt.filter;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface GetDefaultNavCriteriaDelegate {

	NavigationCriteria getDefaultNavCriteria(WTCollection seeds, NavCriteriaContext context) throws WTException;
}
