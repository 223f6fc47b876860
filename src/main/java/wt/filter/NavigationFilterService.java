package wt.filter;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DiscreteSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.PersistableConfigSpec;

@RemoteInterface
public interface NavigationFilterService {

    WTList listFilterTemplates() throws WTException;

    NavigationFilterTemplate findFilterTemplate(String name, NavigationFilterType type, WTContainerRef containerRef) throws WTException;

    Set<DesignationIdentifier> getDesignationDefsInfo(NavigationFilterTemplate filterTemplate) throws WTException;

    NavigationCriteria populateNavigationFilters(NavigationCriteria criteria) throws WTPropertyVetoException, WTException;

    NavigationCriteria getNavigationCriteria(String searchCriteriaName) throws WTException;

    FilterArguments filter(FilterArguments fArgs, NavigationCriteria criteria) throws WTException;

    List<FilterArguments> filter(List<FilterArguments> fArgsList, NavigationCriteria criteria) throws WTException;

    Set<DesignationIdentifier> getDesignations(List<IBAHolder> objectsList, NavigationFilterTemplate theFilterTemplate) throws WTException;

    void checkFilterTemplatesForDeletion(WTCollection filterTemplates) throws WTException;

    List<DesignationGroup> getDesignationGroups(NavigationFilterTemplate filterTemplate) throws WTException;

    List<AttributeTypeIdentifier> getDesignationsForGroup(DesignationGroup group) throws WTException;

    List<AttributeTypeIdentifier> getDesignationsForNonGroup(NavigationFilterTemplate filterTemplate) throws WTException;

    void hideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    void showNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException;

    IBAReferenceable getOptionExclusionReference() throws WTException;

    void populateNavigationFilters(NavigationCriteria criteria, WTContainerRef containerRef) throws WTPropertyVetoException, WTException;

    PersistableConfigSpec getDefaultExpansionCriteria(Iterated iterated, WTContainerRef containerRef, NavigationCriteria navigationCriteria) throws WTException, WTPropertyVetoException;

    NavigationCriteria updateNavigationCriteria(NavigationCriteria criteria, Map<WTReference, Map<String, String[]>> navFilterOptions, boolean doPersist) throws WTException, WTPropertyVetoException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, boolean excludeWVS, boolean excludeHidden) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, boolean excludeWVS, boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates) throws WTException;

    QueryResult listFilterTemplates(WTContainerRef containerRef) throws WTException;

    void updateDesignationDefs(NavigationFilterTemplate theNavigationFilterTemplate, List<DesignationIdentifier> designationIds, List<DesignationIdentifier> deletedDesignationIds) throws WTException;

    Map<AttributeTypeIdentifier, DiscreteSet> getAllowedValueSet(NavigationFilterTemplate theNavigationFilterTemplate, AttributeTypeIdentifier[] attrTypeIdenfiers) throws WTException;

    Map<AttributeTypeIdentifier, DiscreteSet> getAllowedValueSet(WTContainerRef theContainerRef, AttributeTypeIdentifier[] attrTypeIdenfiers, NavigationFilterType theNavigationFilterType) throws WTException;

    NavigationFilterTemplate getQualifiedFilterTemplateOfType(String containerRefStr, NavigationFilterType type) throws WTException;

    void updateOptionsOnUsageLinks(Set<DesignationIdentifier> designationId, Collection<IBAHolder> objectsList) throws WTException;

    void populateEmptyFilters(NavigationCriteria criteria, Set<FilterTemplate> requiredFilterTemplates) throws WTPropertyVetoException, WTException;

    void populateNavigationFilters(NavigationCriteria criteria, Set<FilterTemplate> requiredTemplates) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, String applicableType, boolean excludeWVS, boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates) throws WTException;

    Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTContainerRef containerRef, WTUser user, String applicableType, boolean excludeWVS, boolean excludeHidden, Set<FilterTemplate> registeredFilterTemplates, boolean isOwnedbyUser) throws WTException;

    void registerFilterTemplate(WTContainer container, NavigationFilterTemplate template) throws WTException;

    NavigationCriteria getNavigationCriteriaDeepCopy(NavigationCriteria criteria) throws WTException;

    WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner) throws WTException;

    WTKeyedMap getOwnedNavigationCriterias(WTCollection navCriteriaOwners) throws WTException;

    NavigationCriteria populateConfigSpecs(NavigationCriteria criteria) throws WTException;

    NavigationCriteria getDefaultExpansionCriteria(WTCollection owners, Map options) throws WTException;
}
