/*
 * Implements the navigation criteria service. It builds default criteria for a set of seed objects
 * and keeps a per-user default criteria id for each application in a user preference. It also
 * caches criteria, converts them to and from JSON, and saves and deletes them inside transactions.
 * It loads their config specs and filters, deep-copies them, toggles show/hide links and sharing,
 * and verifies and compares criteria. Work on single filters and config specs goes to delegates
 * that factories in static fields look up per object; an object with no delegate is logged and
 * skipped. Save and delete put marker keys in the transaction's global map while they run, and
 * persistence event listeners are registered when the manager starts.
 */
package wt.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.doc.WTDocumentConfigSpec;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.filter.compare.DefaultNavCriteriaComparisonResult;
import wt.filter.compare.NavCriteriaComparisonResult;
import wt.filter.compare.NavCriteriaDifference;
import wt.filter.compare.NavCriteriaDifferenceType;
import wt.filter.compare.PersistableConfigSpecDelegateHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.part.WTPartConfigSpec;
import wt.pds.PersistenceCloner;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.ConfigSpecVerificationResult;
import wt.vc.config.PersistableConfigSpec;
import wt.vc.config.PersistableConfigSpecDelegate;
import wt.vc.config.PersistableConfigSpecDelegateFactory;

/**
 * Service manager for navigation criteria. Its only state is the static helpers and delegate
 * factories, shared by every instance.
 */
public class StandardNavigationCriteriaService extends StandardManager
        implements NavigationCriteriaService {
    /**
     * Passed to each persistence event listener this manager registers.
     */
    private static final String CLASSNAME = StandardNavigationCriteriaService.class.getName();
    /**
     * Resource bundle for the localized messages raised by the shared-toggle check and by the
     * null-argument check in compare.
     */
    private static final String RESOURCE = filterResource.class.getName();
    private static final Logger log = LogR.getLogger(CLASSNAME);

    /**
     * Converts between criteria and JSON strings for both JSON methods.
     */
    private static final NavCriteriaJSONHelper jsonHelper;
    /**
     * Fills in owners and related data on save, and removes config specs and filters before
     * criteria are deleted.
     */
    private static final NavCriteriaPersistenceHelper persistenceHelper;
    /**
     * Looks up the per-filter delegate used to copy, load, verify, compare and list collection
     * modifiers of a filter.
     */
    private static final NavigationFilterDelegateFactory filterDelegateFactory;
    /**
     * Looks up the per-config-spec delegate used to verify and compare config specs.
     */
    private static final PersistableConfigSpecDelegateFactory configSpecDelegateFactory;
    /**
     * Picks the delegate that builds default criteria for the context's applicable type.
     */
    private static final GetDefaultNavCriteriaDelegateFactory getDefaultNCDelegateFactory;

    static {
        // Helpers and factories are built once, when the class loads. A failure is printed and
        // rethrown as ExceptionInInitializerError, which leaves the class unusable in this JVM.
        try {
            jsonHelper = new NavCriteriaJSONHelper();
            persistenceHelper = new NavCriteriaPersistenceHelper();
            filterDelegateFactory = new NavigationFilterDelegateFactory();
            configSpecDelegateFactory = new PersistableConfigSpecDelegateFactory();
            getDefaultNCDelegateFactory = new GetDefaultNavCriteriaDelegateFactory();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Static factory that runs the manager's initialize before handing out the instance, so
     * callers get an initialized manager rather than a bare constructed one.
     */
    public static StandardNavigationCriteriaService newStandardNavigationCriteriaService()
            throws WTException {
        StandardNavigationCriteriaService instance = new StandardNavigationCriteriaService();
        instance.initialize();
        return instance;
    }

    /**
     * Runs the parent startup first and then registers the persistence listeners. Any failure
     * while registering is wrapped in a ManagerException tagged with this manager.
     */
    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        try {
            addEventListeners();
        } catch (Exception ex) {
            throw new ManagerException(this, ex);
        }
    }

    /**
     * Registers five separate listener instances, one for each of the pre-delete, pre-store,
     * post-store, pre-modify and post-modify persistence events. Each instance is created with
     * this class's name.
     */
    private void addEventListeners() {
        getManagerService().addEventListener(
                new NavigationCriteriaServicePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(
                new NavigationCriteriaServicePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(
                new NavigationCriteriaServicePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("POST_STORE"));
        getManagerService().addEventListener(
                new NavigationCriteriaServicePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        getManagerService().addEventListener(
                new NavigationCriteriaServicePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
    }

    /**
     * Collects the union of the collection modifiers that every filter's delegate asks for,
     * dropping duplicates through a HashSet, so the order of the returned array is unspecified.
     * Filters with no delegate, or whose delegate returns null, add nothing. It returns null when
     * the criteria or their filter list is null, and an empty array when no filter needs any
     * modifier.
     */
    @Override
    public String[] getRequiredCollectionModifiers(NavigationCriteria navCriteria) {
        if (navCriteria != null && navCriteria.getFilters() != null) {
            Collection reqMods = new HashSet();
            for (NavigationFilter2 currFilter : navCriteria.getFilters()) {
                String[] currReqMods = null;
                NavigationFilterDelegate2 delegate = filterDelegateFactory
                        .getDelegate(currFilter);
                if (delegate != null) {
                    currReqMods = delegate.getRequiredCollectionModifiers();
                } else {
                    log.warn("Cannot get required collection modifiers for this filter as it has"
                            + " no delegate registered: " + currFilter);
                }
                if (currReqMods != null) {
                    reqMods.addAll(Arrays.asList(currReqMods));
                }
            }
            return (String[]) reqMods.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Builds default criteria through the delegate registered for the context's applicable type.
     * The default delegate is used when none is registered. A null collection becomes empty, and a
     * null context becomes a fresh one.
     */
    @Override
    public NavigationCriteria getDefaultNavigationCriteria(WTCollection referencedObjects,
            NavCriteriaContext context) throws WTException {
        if (referencedObjects == null)
            referencedObjects = CollectionsHelper.EMPTY_COLLECTION;
        if (context == null)
            context = new NavCriteriaContext();
        // The referenced objects become the seeds only when the context has no seeds of its own,
        // so seeds already set by the caller take precedence.
        if (context.getSeeds() == null || context.getSeeds().size() == 0)
            context.setSeeds(referencedObjects);
        // Derived parameters must be computed before the delegate lookup, because the lookup uses
        // the applicable type or its default.
        context.calculateDerivedParameters();
        GetDefaultNavCriteriaDelegate delegate = getDefaultNCDelegateFactory
                .getDelegate(context.getApplicableTypeOrDefault());
        if (delegate == null) {
            if (log.isDebugEnabled()) {
                log.debug("No delegate found to get default NC for '"
                        + context.getApplicableTypeOrDefault().getName() + "', using default delegate.");
            }
            delegate = new DefaultGetDefaultNavCriteriaDelegate();
        }
        NavigationCriteria navCriteria = delegate.getDefaultNavCriteria(context.getSeeds(), context);
        try {
            // The context's applicable type is copied onto the result only when the delegate left
            // it unset.
            if (navCriteria != null && navCriteria.getApplicableType() == null
                    && context.getApplicableType() != null) {
                navCriteria.setApplicableType(context.getApplicableType().getName());
            }
            // The apply-to-top-level flag is always taken from the user preference, whatever the
            // delegate set.
            navCriteria.setApplyToTopLevelObject(getApplyToTopDefault(context));
            return navCriteria;
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
    }

    /**
     * Reads the boolean APPLY_CONFIG_SPEC preference for the current user. The lookup uses the
     * context's container, or else the organization container of the user's organization. It
     * returns false when the preference has no value or when reading it throws a WTException,
     * which is only logged.
     */
    private boolean getApplyToTopDefault(NavCriteriaContext context) {
        WTContainerRef cref = context.getContainerRef();
        boolean applyToTopDefaultVale = false;
        try {
            WTUser currentLoggedInUser = (WTUser) SessionHelper.getPrincipal();
            if (cref == null && currentLoggedInUser.getOrganization() != null) {
                cref = WTContainerHelper.service.getOrgContainerRef(
                        currentLoggedInUser.getOrganization());
            }
            Object previousApplyConfigSpecValue = PreferenceHelper.service
                    .getValue(cref, "APPLY_CONFIG_SPEC", "WINDCHILL",
                    currentLoggedInUser);
            if (log.isDebugEnabled()) {
                log.debug("Value of 'APPLY_CONFIG_SPEC' preference: "
                        + previousApplyConfigSpecValue);
            }
            if (previousApplyConfigSpecValue != null) {
                applyToTopDefaultVale = ((Boolean) previousApplyConfigSpecValue).booleanValue();
            }
        } catch (WTException we) {
            log.warn("Exception when trying to obtain value of the "
                    + "'APPLY_CONFIG_SPEC' preference.", we);
        }
        return applyToTopDefaultVale;
    }

    /**
     * Returns a deep copy of the user's saved default criteria for the context's application. It
     * returns null when there is no context or no referenced object, or when the first object is
     * an EPM document and the context map's isWorkSpaceContext entry parses as true. It also
     * returns null when no default is stored or the stored criteria can no longer be used.
     */
    @Override
    public NavigationCriteria getUserDefaultNavigationCriteria(WTCollection referencedObjects,
            NavCriteriaContext context) throws WTException {
        if (context == null || referencedObjects == null || referencedObjects.size() < 1) {
            return null;
        }
        String application = context.getApplicationName();
        String isWorkSpaceContext = (String) context.getMap().get("isWorkSpaceContext");
        // Only the first referenced object decides the EPM-document workspace case; it is resolved
        // first if it is a reference.
        Object firstObject = referencedObjects.toArray()[0];
        if (log.isDebugEnabled()) {
            log.debug("getUserDefinedDefaultNavigationCriteria: appName: " + application
                    + " object:" + firstObject + " isWorkSpaceContext:" + isWorkSpaceContext);
        }
        if (firstObject instanceof ObjectReference) {
            firstObject = ((ObjectReference) firstObject).getObject();
        }
        if (firstObject instanceof EPMDocument && Boolean.parseBoolean(isWorkSpaceContext))
            return null;
        String oid = getUserDefaultNavCriteriaId(context);
        NavigationCriteria filter = null;
        // An empty stored id means no default is set.
        if (oid != null && !oid.equals("")) {
            // The id is placed in the context map because unsetUserDefaultNavCriteria reads it
            // from there. It is removed again once the check is done.
            context.getMap().put("userDefaultFilterOid", oid);
            ReferenceFactory rf = new ReferenceFactory();
            WTReference ref = rf.getReference(oid);
            if (ref != null) {
                ObjectIdentifier objectIdentifier = (ObjectIdentifier) ref.getKey();
                // Checks that the object still exists before resolving the reference to the
                // criteria itself.
                Persistable navigationCriteria = PersistentObjectManager.getPom().query(
                        objectIdentifier);
                if (navigationCriteria != null) {
                    WTReference reference = rf.getReference(oid);
                    filter = (NavigationCriteria) reference.getObject();
                    WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
                    // A default that belongs to another user and is not shared to all is cleared
                    // from the preference and not returned. A stored id whose object no longer
                    // exists is cleared the same way.
                    if (!filter.getOwner().equals(user) && !filter.isSharedToAll()) {
                        unsetUserDefaultNavCriteria(context);
                        filter = null;
                    }
                } else {
                    unsetUserDefaultNavCriteria(context);
                    filter = null;
                }
            }
            context.getMap().remove("userDefaultFilterOid");
        }
        if (log.isDebugEnabled()) {
            log.debug("getUserDefinedDefaultNavigationCriteria: nc: " + filter);
        }
        if (filter != null) {
            // The copy has a new PersistInfo, so callers receive an unsaved object and not the
            // stored criteria.
            filter = getDeepCopy(filter);
        }
        return filter;
    }

    /**
     * Stores the id found under the context map's userDefaultFilterOid entry as the default for
     * the context's application. It does nothing when the application name or that entry is
     * missing.
     */
    @Override
    public void setUserDefaultNavCriteria(NavCriteriaContext context) throws WTException {
        String application = context.getApplicationName();
        String filterOid = (String) context.getMap().get("userDefaultFilterOid");
        if (application == null || filterOid == null) {
            return;
        }
        updateUserDefaultNavCritieriaPref(filterOid, application);
    }

    /**
     * Clears the application's default only when the stored id equals the id in the context map,
     * so a default that has since been changed to another criteria is left alone. Clearing writes
     * an empty value, which leaves an entry such as app= in the preference.
     */
    @Override
    public void unsetUserDefaultNavCriteria(NavCriteriaContext context) throws WTException {
        String application = context.getApplicationName();
        String filterOid = (String) context.getMap().get("userDefaultFilterOid");
        if (application == null || filterOid == null) {
            return;
        }
        String oid = getUserDefaultNavCriteriaId(context);
        if (oid != null && filterOid.equals(oid)) {
            updateUserDefaultNavCritieriaPref("", application);
        }
    }

    /**
     * Reads the current user's default-filter preference string, rewrites or appends this
     * application's entry, and writes the whole string back for that user.
     */
    private void updateUserDefaultNavCritieriaPref(String filterOid, String application)
            throws WTException {
        WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
        String prefStr = (String) PreferenceHelper.service.getValue(user,
                "/com/ptc/expansionui/server/defaultfilter", "WINDCHILL");
        String newStr = replaceFilterStrWithNewFilter(prefStr, filterOid, application);
        PreferenceHelper.service.setValue("/com/ptc/expansionui/server/defaultfilter", newStr,
                user);
        if (log.isDebugEnabled())
            log.debug("Preference Value for /com/ptc/expansionui/server/defaultfilter set to : "
                    + newStr);
    }

    /**
     * The preference string is a list of application=oid entries joined by semicolons. For the
     * existing string a=1;b=2, application b and oid 9, the entries are rewritten into ;a=1;b=9.
     * For the existing string a=1 and application c, the new entry is appended to give a=1;c=9,
     * and a null existing string gives ;c=9.
     */
    private String replaceFilterStrWithNewFilter(String existingFilterInfo, String oid,
            String application) {
        StringBuilder sb = new StringBuilder();
        // The match is on a whole "application=" entry, so a name appearing inside another entry
        // does not take this branch.
        if (existingFilterInfo == null) {
            existingFilterInfo = "";
        }
        if ((";" + existingFilterInfo).indexOf(";" + application + "=") >= 0) {
            String[] filters = existingFilterInfo.split(";");
            for (String filter : filters) {
                // Empty pieces come from a leading semicolon or from doubled separators, and they
                // are dropped.
                if (filter.equals("")) {
                    continue;
                }
                sb.append(";");
                // Only the entry whose key matches the application exactly is rewritten; all other
                // entries are kept as they are.
                if (filter.split("=")[0].equals(application)) {
                    sb.append(application).append("=").append(oid);
                } else {
                    sb.append(filter);
                }
            }
        } else {
            sb.append(existingFilterInfo).append(";").append(application).append("=").append(oid);
        }
        return sb.toString();
    }

    /**
     * Returns the stored criteria id for the context's application from the current user's
     * preference string. It returns null when the context, its application name, the preference or
     * the application's entry is missing, and an empty string when the entry has no value.
     */
    @Override
    public String getUserDefaultNavCriteriaId(NavCriteriaContext context) throws WTException {
        if (context == null) {
            return null;
        }
        String applicationName = context.getApplicationName();
        if (applicationName == null) {
            log.debug("Context must have application name field set " + context);
            return null;
        }
        WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
        String prefStr = (String) PreferenceHelper.service.getValue(user,
                "/com/ptc/expansionui/server/defaultfilter", "WINDCHILL");
        if (prefStr != null) {
            // Finds the application's whole entry and takes the text after the first "=" up to the
            // next ";". For "a=1;b=2" and "b" that is "2"; an empty value means no default is set.
            int index = (";" + prefStr).indexOf(";" + applicationName + "=");
            if (index >= 0) {
                // The index was found in the string with a leading semicolon added, so in the
                // original string it lands on the first character of the entry. For a=1;b=2 and
                // application b, the index 4 gives b=2.
                String applicationInfo = prefStr.substring(index);
                String oid = applicationInfo.substring(applicationInfo.indexOf("=") + 1);
                index = oid.indexOf(";");
                if (index >= 0)
                    oid = oid.substring(0, index);
                return oid;
            }
        }
        return null;
    }

    /**
     * Caches the criteria in a cache scoped by the cache id and returns the key the cache
     * generated for it.
     */
    @Override
    public String cacheNavigationCriteria(NavigationCriteria navCriteria, NavCriteriaCacheId cacheId)
            throws WTException {
        return new NavCriteriaCache(cacheId).cache(navCriteria);
    }

    /**
     * A null key stores the criteria as a new entry and returns the new key. Otherwise the entry
     * under the given key is overwritten and that same key is returned.
     */
    @Override
    public String cacheNavigationCriteria(String cacheKey, NavigationCriteria navCriteria,
            NavCriteriaCacheId cacheId) throws WTException {
        if (cacheKey == null) {
            cacheKey = cacheNavigationCriteria(navCriteria, cacheId);
        } else {
            updateCachedNavigationCriteria(cacheKey, navCriteria, cacheId);
        }
        return cacheKey;
    }

    /**
     * Each cache call builds a new NavCriteriaCache for the cache id, so the cached data must live
     * outside these short-lived objects.
     */
    @Override
    public NavigationCriteria getCachedNavigationCriteria(String cacheKey, NavCriteriaCacheId cacheId)
            throws WTException {
        return new NavCriteriaCache(cacheId).get(cacheKey);
    }

    @Override
    public void updateCachedNavigationCriteria(String cacheKey, NavigationCriteria navCriteria,
            NavCriteriaCacheId cacheId) throws WTException {
        new NavCriteriaCache(cacheId).put(cacheKey, navCriteria);
    }

    @Override
    public void removeCachedNavigationCriteria(String cacheKey, NavCriteriaCacheId cacheId)
            throws WTException {
        new NavCriteriaCache(cacheId).remove(cacheKey);
    }

    @Override
    public String getJSONFromNavigationCriteria(NavigationCriteria navCriteria)
            throws WTException {
        return jsonHelper.getJSONFromNavigationCriteria(navCriteria);
    }

    /**
     * Applies the JSON to a newly created, empty criteria object.
     */
    @Override
    public NavigationCriteria getNavigationCriteriaFromJSON(String jsonStr)
            throws WTException {
        return updateNavigationCriteriaFromJSON(new NavigationCriteria(), jsonStr);
    }

    @Override
    public NavigationCriteria updateNavigationCriteriaFromJSON(NavigationCriteria navCriteria,
            String jsonStr) throws WTException {
        return jsonHelper.updateNavigationCriteriaFromJSON(navCriteria, jsonStr);
    }

    /**
     * Saves the single criteria as a one-element list and returns the first object of the saved
     * collection.
     */
    @Override
    public NavigationCriteria saveNavigationCriteria(NavigationCriteria navigationCriteria)
            throws WTException {
        WTCollection savedNavCriterias = saveNavigationCriterias(CollectionsHelper
                .singletonWTList(navigationCriteria));
        return (NavigationCriteria) savedNavCriterias.persistableIterator().next();
    }

    /**
     * Saves all criteria in one transaction. Owners are populated first, then the criteria are
     * stored and their related data is saved with the stored objects. An empty collection is
     * returned unchanged without starting a transaction.
     */
    @Override
    public WTCollection saveNavigationCriterias(WTCollection navigationCriterias) throws WTException {
        if (navigationCriterias.isEmpty())
            return navigationCriterias;
        if (log.isDebugEnabled())
            log.debug("Begin saving navigation criterias: " + navigationCriterias);
        Transaction transaction = null;
        WTCollection savedNCs;
        try {
            transaction = new Transaction();
            transaction.start();
            persistenceHelper.populateOwners(navigationCriterias);
            // A marker keyed by the listener's save key sits in the transaction's global map for
            // the duration of the save. The finally block removes it whether the save succeeds or
            // fails.
            Transaction.getGlobalMap().put(
                    NavigationCriteriaServicePersistenceEventListener.SAVE_NAV_CRITERIA_KEY,
                    NavigationCriteriaServicePersistenceEventListener.SAVE_NAV_CRITERIA_KEY);
            savedNCs = PersistenceHelper.manager.save(navigationCriterias);
            persistenceHelper.saveRelatedData(savedNCs);
            transaction.commit();
            // Clearing the reference after commit means the finally block rolls back only when an
            // exception left the transaction open.
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
            Transaction.getGlobalMap().remove(
                    NavigationCriteriaServicePersistenceEventListener.SAVE_NAV_CRITERIA_KEY);
        }
        if (log.isDebugEnabled())
            log.debug("Completed saving navigation criterias: " + savedNCs);
        return savedNCs;
    }

    /**
     * Deletes the single criteria through the set method and returns the first object of the
     * deleted set.
     */
    @Override
    public NavigationCriteria deleteNavigationCriteria(NavigationCriteria navigationCriteria)
            throws WTException {
        WTSet deletedNavCriterias = deleteNavigationCriterias(CollectionsHelper
                .singletonWTSet(navigationCriteria));
        return (NavigationCriteria) deletedNavCriterias.persistableIterator().next();
    }

    /**
     * Deletes the criteria in one transaction. Their config specs are removed first, then their
     * filters, and then the criteria themselves. An empty set is returned unchanged.
     */
    @Override
    public WTSet deleteNavigationCriterias(WTSet setToDelete) throws WTException {
        if (setToDelete.isEmpty())
            return setToDelete;
        if (log.isDebugEnabled())
            log.debug("Begin deleting navigation criterias: " + setToDelete);
        Transaction transaction = null;
        WTSet deletedNavCriterias;
        try {
            transaction = new Transaction();
            transaction.start();
            persistenceHelper.deleteConfigSpecs(setToDelete);
            persistenceHelper.deleteFilters(setToDelete);
            // As with save, a delete marker sits in the transaction's global map only while the
            // delete runs, and the finally block removes it on success or failure.
            Transaction.getGlobalMap().put(
                    NavigationCriteriaServicePersistenceEventListener.DELETE_NAV_CRITERIA_KEY,
                    NavigationCriteriaServicePersistenceEventListener.DELETE_NAV_CRITERIA_KEY);
            deletedNavCriterias = PersistenceHelper.manager.delete(setToDelete);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
            Transaction.getGlobalMap().remove(
                    NavigationCriteriaServicePersistenceEventListener.DELETE_NAV_CRITERIA_KEY);
        }
        if (log.isDebugEnabled())
            log.debug("Completed deleting navigation criterias: " + deletedNavCriterias);
        return deletedNavCriterias;
    }

    /**
     * Loads config specs and then filters onto the given object and returns that same object.
     */
    @Override
    public NavigationCriteria getPopulatedNavigationCriteria(NavigationCriteria navigationCriteria)
            throws WTException {
        populateConfigSpecs(navigationCriteria);
        populateNavigationFilters(navigationCriteria);
        return navigationCriteria;
    }

    /**
     * Replaces the criteria's config spec list with the one the server helper builds for it. A
     * null argument returns null.
     */
    @Override
    public NavigationCriteria populateConfigSpecs(NavigationCriteria navigationCriteria)
            throws WTException {
        if (navigationCriteria == null)
            return null;
        navigationCriteria.setConfigSpecs(NavigationCriteriaServerHelper
                .getConfigSpecs(navigationCriteria));
        return navigationCriteria;
    }

    /**
     * Always replaces the filter list with a new empty list. Filters are then read from the
     * database only when the criteria has an object identifier, so an unsaved criteria ends up
     * with no filters. A null argument returns null.
     */
    @Override
    public NavigationCriteria populateNavigationFilters(NavigationCriteria navigationCriteria)
            throws WTException {
        if (navigationCriteria == null)
            return null;
        try {
            navigationCriteria.setFilters(new ArrayList());
            if (PersistenceHelper.getObjectIdentifier(navigationCriteria) != null) {
                QuerySpec qs = new QuerySpec();
                // The class is appended as selectable, so each result row is an array whose first
                // element is the filter.
                int idx = qs.appendClassList(NavigationFilter2.class, true);
                qs.appendWhere(
                        new SearchCondition(NavigationFilter2.class,
                        "navCriteriaReference.key.id", "=", navigationCriteria
                        .getPersistInfo().getObjectIdentifier().getId()),
                        new int[]{idx});
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
                while (qr.hasMoreElements()) {
                    Persistable[] objects = (Persistable[]) qr.nextElement();
                    NavigationFilter2 filter = (NavigationFilter2) objects[0];
                    navigationCriteria.getFilters().add(filter);
                    NavigationFilterDelegate2 delegate = filterDelegateFactory
                            .getDelegate(filter);
                    if (delegate != null) {
                        // The row holds only the filter's own columns. Its delegate loads the
                        // rest, and a filter with no delegate stays in the list only partly
                        // loaded.
                        delegate.retrieveFromDB(filter);
                    } else {
                        log.warn("Cannot fully populate this filter as it has no delegate"
                                + " registered: " + filter);
                    }
                }
            }
            return navigationCriteria;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * Deep copy without a target container.
     */
    @Override
    public NavigationCriteria getDeepCopy(NavigationCriteria navigationCriteria)
            throws WTException {
        return getDeepCopy(navigationCriteria, null);
    }

    /**
     * Builds an unsaved copy from the in-memory config spec and filter lists, so criteria should
     * be populated first if their stored content matters. The clone gets a new PersistInfo, so it
     * is not tied to the stored object. Filters whose delegate is missing or returns null are left
     * out of the copy.
     */
    @Override
    public NavigationCriteria getDeepCopy(NavigationCriteria navigationCriteria,
            WTContainerRef targetRef) throws WTException {
        Collection copiedFilters = null;
        try {
            List sourceConfigSpecs = navigationCriteria.getConfigSpecs();
            Collection sourceFilters = navigationCriteria.getFilters();
            NavigationCriteria copiedObject = (NavigationCriteria) new PersistenceCloner(
                    navigationCriteria).getClone();
            copiedObject.setPersistInfo(PersistInfo.newPersistInfo());
            List destConfigSpecs = new ArrayList(sourceConfigSpecs.size());
            for (Iterator configSpecIt = sourceConfigSpecs.iterator(); configSpecIt.hasNext();) {
                ConfigSpec sourceConfigSpec = (ConfigSpec) configSpecIt.next();
                ConfigSpec copiedConfigSpec = null;
                // Persistable config specs are cloned and given a new PersistInfo. Any other kind
                // is created through its public no-argument constructor and filled by writing the
                // source out and reading it back in. A failure there is wrapped in a WTException.
                if ((sourceConfigSpec instanceof PersistableConfigSpec)) {
                    copiedConfigSpec = (ConfigSpec) new PersistenceCloner(
                            (PersistableConfigSpec) sourceConfigSpec).getClone();
                    ((PersistableConfigSpec) copiedConfigSpec).setPersistInfo(PersistInfo
                            .newPersistInfo());
                } else {
                    try {
                        copiedConfigSpec = (ConfigSpec) sourceConfigSpec.getClass()
                                .newInstance();
                        copy(sourceConfigSpec, copiedConfigSpec);
                    } catch (Exception e) {
                        throw new WTException(e);
                    }
                }
                if (copiedConfigSpec != null) {
                    destConfigSpecs.add(copiedConfigSpec);
                }
            }
            copiedObject.setConfigSpecs(destConfigSpecs);
            copiedFilters = new ArrayList();
            for (Iterator filterIt = sourceFilters.iterator(); filterIt.hasNext();) {
                NavigationFilter2 currSourceFilter = (NavigationFilter2) filterIt.next();
                NavigationFilter2 currCopiedFilter = null;
                NavigationFilterDelegate2 delegate = filterDelegateFactory
                        .getDelegate(currSourceFilter);
                if (delegate != null) {
                    // The delegate may re-target the filter copy to the given container, which can
                    // be null. Each copy is then pointed at the new criteria rather than the
                    // source.
                    currCopiedFilter = delegate.deepCopy(currSourceFilter, targetRef);
                } else {
                    log.warn("Cannot copy this filter as it has no delegate registered: "
                            + currSourceFilter);
                }
                if (currCopiedFilter != null) {
                    currCopiedFilter.setNavCriteria(copiedObject);
                    copiedFilters.add(currCopiedFilter);
                }
            }
            copiedObject.setFilters(copiedFilters);
            return copiedObject;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * Copies the source into the destination without a target container.
     */
    @Override
    public NavigationCriteria copyNavCriteria(NavigationCriteria source,
            NavigationCriteria destination) throws WTException {
        return copyNavCriteria(source, destination, null);
    }

    /**
     * Deep-copies the source and then gives the copy the destination's PersistInfo, so the
     * destination keeps its own identity when the copy's state is written into it. Checked
     * failures other than a WTException are wrapped in one.
     */
    @Override
    public NavigationCriteria copyNavCriteria(NavigationCriteria source,
            NavigationCriteria destination, WTContainerRef targetRef)
            throws WTException {
        try {
            NavigationCriteria sourceCopy = getDeepCopy(source, targetRef);
            sourceCopy.setPersistInfo(destination.getPersistInfo());
            copy(sourceCopy, destination);
        } catch (Exception e) {
            if ((e instanceof WTException)) {
                throw ((WTException) e);
            }
            throw new WTException(e);
        }
        return destination;
    }

    /**
     * Returns the owner's criteria as object identifiers rather than loaded objects.
     */
    @Override
    public WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner)
            throws WTException {
        return getOwnedNavigationCriterias(owner, false);
    }

    /**
     * Looks up one owner through the map-based query. It returns an empty collection when the
     * owner has no criteria, because such owners get no map entry.
     */
    @Override
    public WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner,
            boolean populate) throws WTException {
        WTCollection criterias = (WTCollection) getOwnedNavigationCriterias(
                CollectionsHelper.singletonWTList(owner), populate).get(owner);
        return criterias == null ? CollectionsHelper.EMPTY_COLLECTION : criterias;
    }

    @Override
    public WTKeyedMap getOwnedNavigationCriterias(WTCollection owners)
            throws WTException {
        return getOwnedNavigationCriterias(owners, false);
    }

    /**
     * Finds the criteria of every owner in one query and groups them into a map keyed by the
     * owner's object identifier. With populate set, each value holds loaded and fully populated
     * criteria; without it, each value holds only the criteria's identifiers. Owners that are not
     * NavigationCriteriaOwner instances are ignored, and null or empty input gives an empty map.
     */
    @Override
    public WTKeyedMap getOwnedNavigationCriterias(WTCollection owners, boolean populate)
            throws WTException {
        if ((owners == null) || (owners.isEmpty()))
            return new WTKeyedHashMap(0);
        WTCollection validOwners = owners.subCollection(NavigationCriteriaOwner.class);
        if ((validOwners.size() != owners.size()) && (log.isDebugEnabled())) {
            log.debug("getOwnedNavigationCriterias: non NavigationCriteriaOwners passed in, ignoring...");
        }
        QuerySpec qs = new QuerySpec();
        // With populate set, the criteria class itself is selected and fills the first column.
        // Otherwise the first column is only the criteria's id, and the owner's class name and id
        // follow in both cases.
        int ncClassIdx = qs.appendClassList(NavigationCriteria.class, populate);
        if (!populate) {
            qs.appendSelect(new ClassAttribute(NavigationCriteria.class,
                    "thePersistInfo.theObjectIdentifier.id"), false);
        }
        qs.appendSelect(new ClassAttribute(NavigationCriteria.class,
                "ownerReference.key.classname"), false);
        qs.appendSelect(new ClassAttribute(NavigationCriteria.class, "ownerReference.key.id"),
                false);
        qs.appendWhere(new SearchCondition(NavigationCriteria.class, "ownerReference.key.id",
                validOwners.toIdArray()), new int[]{ncClassIdx});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        WTKeyedMap ncsByOwner = new WTKeyedHashMap(
                WTKeyedHashMap.getInitialCapacity(validOwners.size()));
        try {
            while (qr.hasMoreElements()) {
                Object[] row = (Object[]) qr.nextElement();
                // The owner key is rebuilt from the row's class name and numeric id. A class name
                // that cannot be loaded ends the call with a WTException.
                ObjectIdentifier ownerOID = ObjectIdentifier.newObjectIdentifier(
                        Class.forName((String) row[1]), ((Number) row[2]).longValue());
                WTCollection ownersNCs = (WTCollection) ncsByOwner.get(ownerOID);
                if (ownersNCs == null) {
                    ownersNCs = new WTArrayList();
                    ncsByOwner.put(ownerOID, ownersNCs);
                }
                if (populate) {
                    NavigationCriteria nc = (NavigationCriteria) row[0];
                    getPopulatedNavigationCriteria(nc);
                    ownersNCs.add(nc);
                } else {
                    ownersNCs.add(ObjectIdentifier.newObjectIdentifier(NavigationCriteria.class,
                            ((Number) row[0]).longValue()));
                }
            }
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }
        ncsByOwner.wtKeySet().connectAll(owners, false);
        return ncsByOwner;
    }

    /**
     * Deletes the current user's show links to the given criteria, matching them only by the
     * user's id and the criteria's numeric ids. Null or empty input does nothing. Each matching
     * link is deleted in its own call.
     */
    @Override
    public void hideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException {
        if ((navCriteriaIds == null) || (navCriteriaIds.isEmpty()))
            return;
        WTUser currUser = (WTUser) SessionHelper.manager.getPrincipal();
        long currUserID = currUser.getPersistInfo().getObjectIdentifier().getId();
        long[] navCriteriaIdArr = new WTArrayList(navCriteriaIds).toIdArray();
        QuerySpec qs = new QuerySpec(ShowNavCriteriaLink.class);
        qs.appendWhere(
                new SearchCondition(ShowNavCriteriaLink.class, "roleAObjectRef.key.id", "=",
                currUserID), new int[]{0});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class,
                "roleBObjectRef.key.id", navCriteriaIdArr),
                new int[]{0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        while (qr.hasMoreElements()) {
            Persistable showNavCriteriaLink = (Persistable) qr.nextElement();
            PersistenceHelper.manager.delete(showNavCriteriaLink);
        }
    }

    /**
     * Creates and saves one show link between the current user and each given criteria, resolving
     * each identifier to its object first. It does not check whether a link already exists.
     */
    @Override
    public void showNavCriteria(Collection<ObjectIdentifier> navCriteriaIds) throws WTException {
        if ((navCriteriaIds == null) || (navCriteriaIds.isEmpty())) {
            return;
        }
        WTUser currUser = (WTUser) SessionHelper.manager.getPrincipal();
        ReferenceFactory rf = new ReferenceFactory();
        Iterator idIt = navCriteriaIds.iterator();
        while (idIt.hasNext()) {
            ObjectIdentifier navCriteriaId = (ObjectIdentifier) idIt.next();
            ShowNavCriteriaLink showNavCriteriaLink = ShowNavCriteriaLink
                    .newShowNavCriteriaLink(currUser,
                    (NavigationCriteria) rf.getReference(navCriteriaId.getStringValue())
                    .getObject());
            PersistenceHelper.manager.save(showNavCriteriaLink);
        }
    }

    /**
     * Splits the ids by whether the current user already has a show link for them. Ids that have a
     * link are passed to hideNavCriteria, which deletes the link, and the others are passed to
     * showNavCriteria, which creates one. For ids A with a link and B without, A loses its link
     * and B gains one.
     */
    @Override
    public void toggleShowHideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds)
            throws WTException {
        if ((navCriteriaIds == null) || (navCriteriaIds.isEmpty())) {
            return;
        }
        WTUser currUser = (WTUser) SessionHelper.manager.getPrincipal();

        Collection showNCs = new ArrayList();
        Collection hideNCs = new ArrayList();
        for (ObjectIdentifier navCriteriaId : navCriteriaIds) {
            boolean toShow = NavigationCriteriaServerHelper.isShowNavCriteriaLinkExists(currUser,
                    navCriteriaId);
            if (toShow) {
                showNCs.add(navCriteriaId);
            } else {
                hideNCs.add(navCriteriaId);
            }
        }
        hideNavCriteria(showNCs);
        showNavCriteria(hideNCs);
    }

    /**
     * Flips the shared-to-all flag of each criteria and saves them all with one call. If any
     * criteria is not owned by the current user, a localized error is thrown before anything is
     * saved. Null or empty input does nothing.
     */
    @Override
    public void toggleSharedToAll(Collection<ObjectIdentifier> navCriteriaIds)
            throws WTException {
        if ((navCriteriaIds == null) || (navCriteriaIds.isEmpty())) {
            return;
        }
        WTUser currUser = (WTUser) SessionHelper.manager.getPrincipal();
        WTCollection navCriterias = new WTArrayList(navCriteriaIds);
        try {
            for (NavigationCriteria navCriteria : (Collection<NavigationCriteria>) navCriterias
                    .persistableCollection()) {
                if (!PersistenceHelper.isEquivalent(currUser, navCriteria.getOwner())) {
                    throw new WTException(RESOURCE, "CANNOT_TOGGLE_SHARED", null);
                }
                navCriteria.setSharedToAll(!navCriteria.isSharedToAll());
            }
            saveNavigationCriterias(navCriterias);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * Forwards to the filter helper service with no container and no templates.
     */
    @Override
    public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner,
            boolean ownedOnly, boolean showFilterOnly) throws WTException {
        return NavigationFilterHelper.service.listNavigationCriteriaWithVisibility(null, owner,
                ownedOnly, showFilterOnly, null);
    }

    @Override
    public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner,
            WTContainerRef containerRef, boolean ownedOnly, boolean showFilterOnly)
            throws WTException {
        return NavigationFilterHelper.service.listNavigationCriteriaWithVisibility(null, owner,
                ownedOnly, showFilterOnly, null);
    }

    @Override
    public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(WTUser owner,
            WTContainerRef containerRef, String type, boolean ownedOnly, boolean showFilterOnly)
            throws WTException {
        return NavigationFilterHelper.service.listNavigationCriteriaWithVisibility(null, owner, type,
                ownedOnly, showFilterOnly, null);
    }

    /**
     * Passes every argument straight through to the filter helper service.
     */
    @Override
    public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(
            WTContainerRef containerRef, WTUser owner, String type, boolean ownedOnly,
            boolean showFilterOnly, Set<FilterTemplate> templates, boolean showTemplateOnly)
            throws WTException {
        return NavigationFilterHelper.service.listNavigationCriteriaWithVisibility(containerRef,
                owner, type, ownedOnly, showFilterOnly, templates, showTemplateOnly);
    }

    /**
     * Looks up by name for the current session user, without populating.
     */
    @Override
    public NavigationCriteria getNavigationCriteria(String name) throws WTException {
        return getNavigationCriteria(name, false);
    }

    /**
     * The session principal is used as the owner.
     */
    @Override
    public NavigationCriteria getNavigationCriteria(String name, boolean populate)
            throws WTException {
        return getNavigationCriteria(name, SessionHelper.manager.getPrincipal(), populate);
    }

    @Override
    public NavigationCriteria getNavigationCriteria(String name, WTObject owner) throws WTException {
        return getNavigationCriteria(name, owner, false);
    }

    /**
     * Queries criteria by name and owner identifier. If several rows match, the one read last is
     * returned, and populate is applied to each row read. It returns null when nothing matches.
     */
    @Override
    public NavigationCriteria getNavigationCriteria(String name, WTObject owner, boolean populate)
            throws WTException {
        NavigationCriteria navCriteria = null;
        QuerySpec querySpec = new QuerySpec(NavigationCriteria.class);
        querySpec.appendWhere(new SearchCondition(NavigationCriteria.class, "name", "=", name),
                new int[]{0});
        querySpec.appendAnd();
        querySpec.appendWhere(
                new SearchCondition(NavigationCriteria.class, "ownerReference.key", "=",
                PersistenceHelper.getObjectIdentifier(owner)),
                new int[]{0});
        QueryResult qResult = PersistenceHelper.manager.find((StatementSpec) querySpec);
        while (qResult.hasMoreElements()) {
            navCriteria = (NavigationCriteria) qResult.nextElement();
            if (populate) {
                navCriteria = getPopulatedNavigationCriteria(navCriteria);
            }
        }
        return navCriteria;
    }

    /**
     * Verifies each filter through its delegate and maps the filter to its result. Filters with no
     * delegate, or whose delegate returns null, are logged and left out of the map. An immutable
     * empty map is returned when there are no filters.
     */
    @Override
    public Map<NavigationFilter2, FilterVerificationResult> verifyFilters(NavigationCriteria navCriteria,
            NavCriteriaContext context) throws WTException {
        Collection filters = navCriteria.getFilters();
        if ((filters == null) || (filters.isEmpty())) {
            if (log.isDebugEnabled()) {
                log.debug("No filters found on the navCriteria... exiting");
            }
            return Collections.emptyMap();
        }
        Map result = new HashMap(WTKeyedHashMap.getInitialCapacity(filters.size()));
        for (NavigationFilter2 filter : (Collection<NavigationFilter2>) filters) {
            NavigationFilterDelegate2 delegate = filterDelegateFactory.getDelegate(filter);
            if (delegate != null) {
                FilterVerificationResult currResult = delegate.verifyFilter(filter, navCriteria,
                        context);
                if (currResult != null) {
                    result.put(filter, currResult);
                } else {
                    log.warn("No results returned from verifying this filter: " + filter);
                }
            } else {
                log.warn("Cannot verify this filter as it has no delegate registered: "
                        + filter);
            }
        }
        return (Map<NavigationFilter2, FilterVerificationResult>) result;
    }

    /**
     * Same pattern as filter verification, using the config spec delegates. Only specs with a
     * delegate and a non-null result appear in the map, and an immutable empty map is returned
     * when there are none.
     */
    @Override
    public Map<ConfigSpec, ConfigSpecVerificationResult> verifyConfigSpecs(NavigationCriteria navCriteria,
            NavCriteriaContext context) throws WTException {
        Collection configSpecs = navCriteria.getConfigSpecs();
        if ((configSpecs == null) || (configSpecs.isEmpty())) {
            if (log.isDebugEnabled()) {
                log.debug("No config specs found on the navCriteria... exiting");
            }
            return Collections.emptyMap();
        }
        Map result = new HashMap(WTKeyedHashMap.getInitialCapacity(configSpecs.size()));
        for (ConfigSpec configSpec : (Collection<ConfigSpec>) configSpecs) {
            PersistableConfigSpecDelegate delegate = configSpecDelegateFactory
                    .getDelegate(configSpec);
            if (delegate != null) {
                ConfigSpecVerificationResult currResult = delegate.verifyConfigSpec(configSpec,
                        navCriteria, context);
                if (currResult != null) {
                    result.put(configSpec, currResult);
                } else {
                    log.warn("No results returned from verifying this config spec: "
                            + configSpec);
                }
            } else {
                log.warn("Cannot verify this config spec as it has no delegate registered: "
                        + configSpec);
            }
        }
        return (Map<ConfigSpec, ConfigSpecVerificationResult>) result;
    }

    /**
     * Compares two criteria and returns every difference found. Two nulls throw
     * IllegalArgumentException with a localized message. A single null returns only a type
     * attribute difference.
     */
    @Override
    public NavCriteriaComparisonResult compare(NavigationCriteria navCriteria1,
            NavigationCriteria navCriteria2) throws WTException {
        DefaultNavCriteriaComparisonResult result = new DefaultNavCriteriaComparisonResult();
        if ((navCriteria1 == null) || (navCriteria2 == null)) {
            if ((navCriteria1 == null) && (navCriteria2 == null)) {
                WTMessage msg = new WTMessage(RESOURCE, "NON_NULL_ARG_REQIRED", null);
                throw new IllegalArgumentException(msg.getLocalizedMessage());
            }
            result.recordDifference(new NavCriteriaDifference(NavCriteriaDifferenceType.ATTRIBUTE_VALUE,"type"));
            return result;
        }
        // Persistent criteria are reloaded with their stored config specs and filters before
        // comparing. Unsaved ones are compared as they are in memory.
        navCriteria1 = (PersistenceHelper.isPersistent(navCriteria1))
                ? getPopulatedNavigationCriteria(navCriteria1)
                : navCriteria1;
        navCriteria2 = (PersistenceHelper.isPersistent(navCriteria2))
                ? getPopulatedNavigationCriteria(navCriteria2)
                : navCriteria2;
        // Config specs and filters are compared first. The four flags and the applicable type then
        // add their own attribute differences to the same result.
        DefaultNavCriteriaComparisonResult outerResult = compareConfigSpecAndFilterClassTypes(navCriteria1,
                navCriteria2);
        if (!PersistableConfigSpecDelegateHelper.equals(navCriteria1.getApplicableType(),
                navCriteria2.getApplicableType())) {
            outerResult.recordDifference(new NavCriteriaDifference(
                    NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "applicableType"));
        }
        if (navCriteria1.isApplyToTopLevelObject() != navCriteria2.isApplyToTopLevelObject()) {
            outerResult.recordDifference(new NavCriteriaDifference(
                    NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "applyToTopLevelObject"));
        }
        if (navCriteria1.isCentricity() != navCriteria2.isCentricity()) {
            outerResult.recordDifference(new NavCriteriaDifference(
                    NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "centricity"));
        }
        if (navCriteria1.isUseDefaultForUnresolved() != navCriteria2.isUseDefaultForUnresolved()) {
            outerResult.recordDifference(new NavCriteriaDifference(
                    NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "useDefaultForUnresolved"));
        }
        return outerResult;
    }

    /**
     * Starts from the config spec comparison and then compares filters. When the counts differ it
     * records a missing or an additional element, the first side having more meaning missing, plus
     * an attribute difference, and stops.
     */
    private DefaultNavCriteriaComparisonResult compareConfigSpecAndFilterClassTypes(NavigationCriteria navCriteria1,
            NavigationCriteria navCriteria2) {
        DefaultNavCriteriaComparisonResult result = compareConfigSpecs(navCriteria1, navCriteria2);
        Collection filters1 = navCriteria1.getFilters();
        Collection filters2 = navCriteria2.getFilters();
        if (filters1.size() != filters2.size()) {
            if (filters1.size() > filters2.size()) {
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.MISSING_ELEMENT, "filters"));
            } else {
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.ADDITIONAL_ELEMENT, "filters"));
            }
            result.recordDifference(
                    new NavCriteriaDifference(NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "filters"));
            return result;
        }
        // Filters are grouped by runtime class and only the first side's classes are visited. With
        // equal totals, a class found only on the second side forces some first-side class to have
        // fewer on the second side, and that case is recorded.
        Map filtersByClass1 = buildClassFilterMap(filters1);
        Map filtersByClass2 = buildClassFilterMap(filters2);
        Iterator it = filtersByClass1.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry currEntry = (Map.Entry) it.next();
            List filtersOfThisClass1 = (List) currEntry.getValue();
            // For example, with two filters of class X on the first side and one on the second,
            // the second side has fewer, so an attribute difference and a missing element are
            // recorded for filters.
            List filtersOfThisClass2 = (List) filtersByClass2.get(currEntry.getKey());
            if ((filtersOfThisClass2 == null) || (filtersOfThisClass2.size() == 0)
                    || (filtersOfThisClass2.size() < filtersOfThisClass1.size())) {
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "filters"));
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.MISSING_ELEMENT, "filters"));
            } else if (filtersOfThisClass2.size() > filtersOfThisClass1.size()) {
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "filters"));
                result.recordDifference(new NavCriteriaDifference(
                        NavCriteriaDifferenceType.ADDITIONAL_ELEMENT, "filters"));
            } else {
                // Same number of filters of this class on both sides: compare them pairwise
                Iterator subIt2 = filtersOfThisClass2.iterator();
                for (Iterator subIt1 = ((List) currEntry.getValue()).iterator(); subIt1.hasNext();) {
                    NavigationFilter2 currFilter1 = (NavigationFilter2) subIt1.next();
                    NavigationFilter2 currFilter2 = (NavigationFilter2) subIt2.next();
                    // A filter whose class has no registered delegate is skipped with a warning, as
                    // in the other delegate lookups in this class.
                    NavigationFilterDelegate2 delegate = filterDelegateFactory.getDelegate(currFilter1);
                    if (delegate == null) {
                        log.warn("Cannot compare this filter as it has no delegate registered: "
                                + currFilter1);
                    } else if (!delegate.isEquivalent(currFilter1, currFilter2)) {
                        result.recordDifference(new NavCriteriaDifference(
                                NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "filters"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Groups filters by exact runtime class and keeps the iteration order of the source collection
     * within each group. That order is the one the pairwise comparison follows.
     */
    private Map<Class, List<NavigationFilter2>> buildClassFilterMap(Collection<NavigationFilter2> filters) {
        Map map = new HashMap();
        for (NavigationFilter2 filter : filters) {
            Class clazz = filter.getClass();
            List list = (List) map.get(clazz);
            if (list != null) {
                list.add(filter);
            } else {
                list = new ArrayList();
                list.add(filter);
                map.put(clazz, list);
            }
        }
        return map;
    }

    /**
     * Compares the config spec lists. Equal sizes lead to a per-class comparison followed by an
     * order check; otherwise a single missing or additional element is recorded, the first side
     * having more meaning missing.
     */
    private DefaultNavCriteriaComparisonResult compareConfigSpecs(NavigationCriteria containerNavCriteria,
            NavigationCriteria targetNavCriteria) {
        DefaultNavCriteriaComparisonResult result = new DefaultNavCriteriaComparisonResult();
        boolean differenceFound = false;
        List configSpecs1 = containerNavCriteria.getConfigSpecs();
        List configSpecs2 = targetNavCriteria.getConfigSpecs();
        if (configSpecs1.size() == configSpecs2.size()) {
            Map configSpecMap1 = buildConfigSpecAndOrderMap(configSpecs1);
            Map configSpecMap2 = buildConfigSpecAndOrderMap(configSpecs2);
            // Each class on the second side must have the same number of specs on the first side;
            // otherwise one attribute difference is recorded and the class loop stops.
            for (Class currClass : (Set<Class>) configSpecMap2.keySet()) {
                List configSpecsAndOrder1 = (List) configSpecMap1.get(currClass);
                List configSpecsAndOrder2 = (List) configSpecMap2.get(currClass);
                if (configSpecsAndOrder1 == null
                        || configSpecsAndOrder1.size() != configSpecsAndOrder2.size()) {
                    result.recordDifference(new NavCriteriaDifference(
                            NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "configSpecs"));
                    differenceFound = true;
                    break;
                }
                int subCount = 0;
                // Walks the first side's list and indexes into the second by position; both lists
                // were checked above to have the same size.
                for (ConfigSpecAndOrder currConfigSpecAndOrder1 : (List<ConfigSpecAndOrder>) configSpecsAndOrder1) {
                    ConfigSpec currConfigSpec1 = currConfigSpecAndOrder1.getConfigSpec();
                    ConfigSpec currConfigSpec2 = ((ConfigSpecAndOrder) configSpecsAndOrder2
                            .get(subCount++)).getConfigSpec();
                    // A class mismatch or a delegate reporting the pair not equivalent records an
                    // attribute difference and stops only this class's loop, so later classes are
                    // still checked and may add more differences. A spec with no delegate is
                    // treated as matching.
                    if (!currConfigSpec1.getClass().equals(currConfigSpec2.getClass())) {
                        result.recordDifference(new NavCriteriaDifference(
                                NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "configSpecs"));
                        differenceFound = true;
                        break;
                    }
                    PersistableConfigSpecDelegate delegate = configSpecDelegateFactory
                            .getDelegate(currConfigSpec1);
                    if ((delegate != null)
                            && (!delegate.isEquivalent(currConfigSpec1, currConfigSpec2))) {
                        result.recordDifference(new NavCriteriaDifference(
                                NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "configSpecs"));
                        differenceFound = true;
                        break;
                    }
                }
            }
            // Order is checked only when nothing else differed, and only for classes that hold
            // exactly one spec on each side. For [part spec, document spec] against [document
            // spec, part spec], the part spec's position is 0 against 1, so one collection-order
            // difference is recorded.
            if (!differenceFound) {
                for (Class currClass : (Set<Class>) configSpecMap2.keySet()) {
                    List configSpecsAndOrder1 = (List) configSpecMap1.get(currClass);
                    List configSpecsAndOrder2 = (List) configSpecMap2.get(currClass);
                    ConfigSpecAndOrder currConfigSpecAndOrder1;
                    ConfigSpecAndOrder currConfigSpecAndOrder2;
                    if ((configSpecsAndOrder1.size() == configSpecsAndOrder2.size())
                            && (configSpecsAndOrder1.size() == 1)) {
                        currConfigSpecAndOrder1 = (ConfigSpecAndOrder) configSpecsAndOrder1
                                .get(0);
                        currConfigSpecAndOrder2 = (ConfigSpecAndOrder) configSpecsAndOrder2
                                .get(0);
                        if (currConfigSpecAndOrder1.getOrder() != currConfigSpecAndOrder2
                                .getOrder()) {
                            result.recordDifference(new NavCriteriaDifference(
                                    NavCriteriaDifferenceType.COLLECTION_ORDER, "configSpecs"));
                            break;
                        }
                    }
                }
            }
        } else if (configSpecs1.size() > configSpecs2.size()) {
            result.recordDifference(
                    new NavCriteriaDifference(NavCriteriaDifferenceType.MISSING_ELEMENT, "configSpecs"));
        } else {
            result.recordDifference(new NavCriteriaDifference(NavCriteriaDifferenceType.ADDITIONAL_ELEMENT,
                    "configSpecs"));
        }
        return result;
    }

    /**
     * Groups specs by class and records each spec's index in the original list. For part, EPM
     * document and document config specs with a non-null active spec, the group key is the active
     * spec's class. The stored entry is always the outer spec, so delegates and the class check
     * compare the outer specs.
     */
    private Map<Class, List<ConfigSpecAndOrder>> buildConfigSpecAndOrderMap(List<ConfigSpec> configSpecs) {
        Map map = new HashMap();
        List configSpecAndOrderList = new ArrayList();
        for (int i = 0; i < configSpecs.size(); i++) {
            ConfigSpec configSpec = null;
            ConfigSpec configSpecImpl = configSpecs.get(i);
            if ((configSpecImpl instanceof WTPartConfigSpec)) {
                configSpec = ((WTPartConfigSpec) configSpecImpl).getActive();
            }
            if ((configSpecImpl instanceof EPMDocConfigSpec)) {
                configSpec = ((EPMDocConfigSpec) configSpecImpl).getActive();
            }
            if ((configSpecImpl instanceof WTDocumentConfigSpec)) {
                configSpec = ((WTDocumentConfigSpec) configSpecImpl).getActive();
            }
            if (configSpec != null) {
                List configSpecsAndOrder = (List) map.get(configSpec.getClass());
                if (configSpecsAndOrder == null) {
                    configSpecsAndOrder = new ArrayList();
                }
                configSpecsAndOrder.add(new ConfigSpecAndOrder(configSpecImpl, i));
                map.put(configSpec.getClass(), configSpecsAndOrder);
            } else {
                List configSpecsAndOrder = (List) map.get(configSpecImpl.getClass());
                if (configSpecsAndOrder == null) {
                    configSpecsAndOrder = new ArrayList();
                }
                configSpecsAndOrder.add(new ConfigSpecAndOrder(configSpecImpl, i));
                map.put(configSpecImpl.getClass(), configSpecsAndOrder);
            }
        }
        return map;
    }

    /**
     * Copies state by writing the source through writeExternal into a byte buffer and reading it
     * back into the target with readExternal. The target must read the same layout the source
     * writes.
     */
    private void copy(Externalizable source, Externalizable target)
            throws IOException, ClassNotFoundException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        source.writeExternal(oos);
        oos.flush();
        byte[] bytes = baos.toByteArray();
        target.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Pairs a config spec with its index in the criteria's list, so the order check can compare
     * original positions after grouping by class.
     */
    private class ConfigSpecAndOrder {
        ConfigSpec configSpec;
        int order;

        public ConfigSpec getConfigSpec() {
            return this.configSpec;
        }

        public int getOrder() {
            return this.order;
        }

        ConfigSpecAndOrder(ConfigSpec configSpec, int order) {
            this.configSpec = configSpec;
            this.order = order;
        }
    }
}
