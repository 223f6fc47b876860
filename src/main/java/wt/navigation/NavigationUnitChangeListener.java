package wt.navigation;

import wt.util.WTException;

public interface NavigationUnitChangeListener {

	public void navigationUnitChanged(Object changedObject, NavigationUnit containingNavigationUnit) throws WTException;
}
