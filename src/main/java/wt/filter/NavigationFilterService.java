package wt.filter;

import java.util.Map;
import java.util.Set;

import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.util.WTException;

public interface NavigationFilterService {

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, boolean excludeWVS,
            boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, String applicableType,
            boolean excludeWVS, boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, String applicableType,
            boolean excludeWVS, boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates, boolean isOwnedbyUser) throws WTException;
}
