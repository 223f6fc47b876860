package wt.navigation;

import wt.util.WTException;

public interface TagHandler {

	public void setTag(NavigationUnit unit, Object target, PathFinder pathFinder, RuleInfo ruleInfo) throws WTException;
}
