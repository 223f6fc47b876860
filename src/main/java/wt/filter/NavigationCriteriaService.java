package wt.filter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.filter.compare.NavCriteriaComparisonResult;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.ConfigSpecVerificationResult;

@RemoteInterface
public interface NavigationCriteriaService {

    String[] getRequiredCollectionModifiers(NavigationCriteria navCriteria);

    NavigationCriteria getDefaultNavigationCriteria(WTCollection referencedObjects, NavCriteriaContext context) throws WTException;

    NavigationCriteria getUserDefaultNavigationCriteria(WTCollection referencedObjects, NavCriteriaContext context) throws WTException;

    void setUserDefaultNavCriteria(NavCriteriaContext context) throws WTException;

    void unsetUserDefaultNavCriteria(NavCriteriaContext context) throws WTException;

    String getUserDefaultNavCriteriaId(NavCriteriaContext context) throws WTException;

    String cacheNavigationCriteria(NavigationCriteria navCriteria, NavCriteriaCacheId cacheId) throws WTException;

    String cacheNavigationCriteria(String cacheKey, NavigationCriteria navCriteria, NavCriteriaCacheId cacheId) throws WTException;

    NavigationCriteria getCachedNavigationCriteria(String cacheKey, NavCriteriaCacheId cacheId) throws WTException;

    void updateCachedNavigationCriteria(String cacheKey, NavigationCriteria navCriteria, NavCriteriaCacheId cacheId) throws WTException;

    void removeCachedNavigationCriteria(String cacheKey, NavCriteriaCacheId cacheId) throws WTException;

    String getJSONFromNavigationCriteria(NavigationCriteria navCriteria) throws WTException;

    NavigationCriteria getNavigationCriteriaFromJSON(String jsonStr) throws WTException;

    NavigationCriteria updateNavigationCriteriaFromJSON(NavigationCriteria navCriteria, String jsonStr) throws WTException;

    NavigationCriteria saveNavigationCriteria(NavigationCriteria navigationCriteria) throws WTException;

    WTCollection saveNavigationCriterias(WTCollection navigationCriterias) throws WTException;

    NavigationCriteria deleteNavigationCriteria(NavigationCriteria navigationCriteria) throws WTException;

    WTSet deleteNavigationCriterias(WTSet setToDelete) throws WTException;

    NavigationCriteria getPopulatedNavigationCriteria(NavigationCriteria navigationCriteria) throws WTException;

    NavigationCriteria populateConfigSpecs(NavigationCriteria navigationCriteria) throws WTException;

    NavigationCriteria populateNavigationFilters(NavigationCriteria navigationCriteria) throws WTException;

    NavigationCriteria getDeepCopy(NavigationCriteria navigationCriteria) throws WTException;

    NavigationCriteria getDeepCopy(NavigationCriteria navigationCriteria, WTContainerRef targetRef) throws WTException;

    NavigationCriteria copyNavCriteria(NavigationCriteria source, NavigationCriteria destination) throws WTException;

    NavigationCriteria copyNavCriteria(NavigationCriteria source, NavigationCriteria destination, WTContainerRef targetRef) throws WTException;

    WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner) throws WTException;

    WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner, boolean populate) throws WTException;

    WTKeyedMap getOwnedNavigationCriterias(WTCollection owners) throws WTException;

    WTKeyedMap getOwnedNavigationCriterias(WTCollection owners, boolean populate) throws WTException;

    void hideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    void showNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    void toggleShowHideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    void toggleSharedToAll(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner, boolean ownedOnly, boolean showFilterOnly) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner, WTContainerRef containerRef, boolean ownedOnly, boolean showFilterOnly) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner, WTContainerRef containerRef, String type, boolean ownedOnly, boolean showFilterOnly) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility( WTContainerRef containerRef, WTUser owner, String type, boolean ownedOnly, boolean showFilterOnly, Set<FilterTemplate> templates, boolean showTemplateOnly) throws WTException;

    NavigationCriteria getNavigationCriteria(String name) throws WTException;

    NavigationCriteria getNavigationCriteria(String name, boolean populate) throws WTException;

    NavigationCriteria getNavigationCriteria(String name, WTObject owner) throws WTException;

    NavigationCriteria getNavigationCriteria(String name, WTObject owner, boolean populate) throws WTException;

    Map<NavigationFilter2, FilterVerificationResult> verifyFilters(NavigationCriteria navCriteria, NavCriteriaContext context) throws WTException;

    Map<ConfigSpec, ConfigSpecVerificationResult> verifyConfigSpecs(NavigationCriteria navCriteria, NavCriteriaContext context) throws WTException;

    NavCriteriaComparisonResult compare(NavigationCriteria navCriteria1, NavigationCriteria navCriteria2) throws WTException;
}
