package wt.org;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.events.KeyedEventListener;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.method.RemoteMethodServer;
import wt.queue.WtQueue;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionUserAuditEvent;
import wt.tools.profiler.AdapterListMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *  Service implementation of the organization services.
 **/

public class StandardOrganizationServicesManager extends StandardManager
        implements OrganizationServicesManager, Serializable {
    /** Class name returned by getConceptualClassname **/
    protected static final String CLASSNAME = StandardOrganizationServicesManager.class.getName();

    /** singleton handling flag **/
    private static boolean singletonCheck = RemoteMethodServer.ServerFlag;
    /** class Singleton instance (obtained lazily via static factory) **/
    private static StandardOrganizationServicesManager SINGLETON = null;
    /** Cache of loaded WTPrincipals */
    private static WTPrincipalCache principalCache;
    /** Event listener to maintain cache validity/consistency */
    private KeyedEventListener listener;
    /** Whether principals stored in LDAP are cached */
    private static boolean CACHE_PRINCIPALS;
    /** Whether principals are cached regardless of where they are stored */
    private static boolean CACHE_INTERNAL_GROUPS;
    /** Whether to trace deprecated API usage */
    private static boolean TRACE_DEPRECATION;
    /** Flag indicating whether the service event listeners have already been registered */
    private boolean eventListenersRegistered = false;

    private static final Logger logger;
    private static final Logger cacheLogger;
    /** Whether initialize(WtQueue) adds the queue entries */
    private static boolean EXECUTE_QUEUES;

    /**
     * Static helpers that access the principal cache according to the caching flags.
     *
     */
    public static class PrincipalCacheUtil {

        /** 
         * reset the principal cache
         *@throws RemoteException 
         **/
        protected static void reset() throws RemoteException {
            if (cacheLogger.isDebugEnabled()) {
                cacheLogger.debug("PrincipalCacheUtil.reset(): Resetting Principal Cache", new Exception("Stack Trace"));
            }
            principalCache.reset();
        }

        /** remove group and immediate group members for the given object identifier */
        protected static void resetGroupAndImmediateGroupMembership(ObjectIdentifier objectIdentifier) {
            // Storing a null map clears the entry for this key.
            principalCache.putGroupMembers(objectIdentifier, (Map) null);
            principalCache.putImmediateGroupMembers(objectIdentifier, (Map) null);
        }

        /** remove group and immediate group members for the given group */
        protected static void resetGroupAndImmediateGroupMembership(WTGroup wtGroup) {
            principalCache.putGroupMembers(wtGroup, (Map) null);
            principalCache.putImmediateGroupMembers(wtGroup, (Map) null);
        }

        /** remove parent and  immediate parent group map for the given object identifier */
        protected static void resetParentAndImmediateParentGroupMap(ObjectIdentifier objectIdentifier) {
            principalCache.putParentsAndImmediateParentGroups(objectIdentifier, null, (Map) null, (Map) null);
        }

        /** remove parent and  immediate parent group map for the given principal */
        protected static void resetParentAndImmediateParentGroupMap(WTPrincipal wtPrincipal) {
            principalCache.putParentsAndImmediateParentGroups(wtPrincipal, (Map) null, (Map) null);
        }

        /** remove the principal cached under the given key from the cache */
        protected static void removePrincipal(Object key) {
            // A null key is logged as a reset of the whole cache, with a stack trace to show the
            // caller.
            if (key == null && cacheLogger.isDebugEnabled()) {
                cacheLogger.debug("PrincipalCacheUtil.removePrincipal(key): Resetting Principal Cache", new Exception("Stack Trace"));
            }
            principalCache.remove(key);
        }

        /** remove the specified principal from the cache */
        protected static void removePrincipal(WTPrincipal principal) throws WTException {
            // A null principal is routed to remove(null), the same path that
            // removePrincipal(Object) logs as a cache reset.
            if (principal == null) {
                if (cacheLogger.isDebugEnabled()) {
                    cacheLogger.debug("PrincipalCacheUtil.removePrincipal(principal): Resetting Principal Cache", new Exception("Stack Trace"));
                }
                principalCache.remove(null);
            } else {
                principalCache.removePrincipal(principal);
            }
        }

        /** reset the group membership for the given key */
        protected static void resetGroupMembership(Object key) {
            // The reset and cache methods act only on DirectoryKey or ObjectIdentifier keys. Any
            // other key is silently ignored, and the reset methods run whatever the caching flags
            // are.
            if (key instanceof DirectoryKey) {
                principalCache.putGroupMembers((DirectoryKey) key, (Set) null);
            } else if (key instanceof ObjectIdentifier) {
                principalCache.putGroupMembers((ObjectIdentifier) key, (Set) null);
            }
        }

        /** reset the immediate group membership for the given key */
        protected static void resetImmediateGroupMembership(Object key) {
            if (key instanceof DirectoryKey) {
                principalCache.putImmediateGroupMembers((DirectoryKey) key, (Set) null);
            } else if (key instanceof ObjectIdentifier) {
                principalCache.putImmediateGroupMembers((ObjectIdentifier) key, (Set) null);
            }
        }

        /** cache group members for the given key */
        protected static void cacheGroupMembers(Object key, Set members) {
            if (key instanceof DirectoryKey) {
                principalCache.putGroupMembers((DirectoryKey) key, members);
            } else if (key instanceof ObjectIdentifier) {
                principalCache.putGroupMembers((ObjectIdentifier) key, members);
            }
        }

        /** cache immediate group members for the given key */
        protected static void cacheImmediateGroupMembers(Object key, Set members) {
            if (key instanceof DirectoryKey) {
                principalCache.putImmediateGroupMembers((DirectoryKey) key, members);
            } else if (key instanceof ObjectIdentifier) {
                principalCache.putImmediateGroupMembers((ObjectIdentifier) key, members);
            }
        }

        /** cache the principal and its parent groups */
        protected static void cachePrincipalAndAllParentGroups(WTPrincipal principal, Map parentGroups, Map immediateParentGroups) throws WTException {
            // A principal is cached when it lives in LDAP and CACHE_PRINCIPALS is on, or whenever
            // CACHE_INTERNAL_GROUPS is on. The same rule guards every principal and parent-group
            // put below.
            if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
                principalCache.putPrincipalAndAllParentGroups(principal, parentGroups, immediateParentGroups);
            }
        }

        /** cache the parent and immediate parent groups for the given principal */
        protected static void cacheParentAndImmediateParentGroupMap(WTPrincipal principal, Map parentGroups, Map immediateParentGroups) {
            if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
                principalCache.putParentsAndImmediateParentGroups(principal, parentGroups, immediateParentGroups);
            }
        }

        /** cache the principal referenced by the specified objectIdentifier */
        protected static void cachePrincipal(ObjectIdentifier objectIdentifier, WTPrincipal principal) throws WTException {
            if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
                principalCache.putPrincipal(objectIdentifier, principal);
            }
        }

        /** cache the specified principal objectIdentifier by directory key */
        protected static void cacheDirectoryKey(DirectoryKey key, ObjectIdentifier objectIdentifier) throws WTException {
            // Directory key, auth name, alias and organization entries are cached only under
            // CACHE_PRINCIPALS. CACHE_INTERNAL_GROUPS alone does not enable them.
            if (CACHE_PRINCIPALS) {
                principalCache.putDirectoryKey(key, objectIdentifier);
            }
        }

        /** cache the principal objectIdentifier by auth name key */
        protected static void cacheAuthNameKey(AuthNameKey key, ObjectIdentifier objectIdentifier) throws WTException {
            if (CACHE_PRINCIPALS) {
                principalCache.putAuthNameKey(key, objectIdentifier);
            }
        }

        /** cache the alias for the specified auth name */
        protected static void cacheAuthNameAliases(String authName, String alias) throws WTException {
            if (CACHE_PRINCIPALS) {
                principalCache.putAuthNameAlias(authName, alias);
            }
        }

        protected static void cacheUsersOrganization(WTPrincipal wtprincipal, WTOrganization wtorganization) {
            if (CACHE_PRINCIPALS) {
                principalCache.putOrganization(wtprincipal, wtorganization);
            }
        }

        /** cache the specified principal */
        protected static void replacePrincipal(WTPrincipal principal) {
            if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
                principalCache.replacePrincipal(principal);
            }
        }

        /** get the principal keyed under the given object */
        protected static WTPrincipal getPrincipal(Object key) {
            // A null return means a cache miss. It happens when both flags are off or the key is
            // not one of the four handled types, and callers then load from persistence.
            if (CACHE_PRINCIPALS || CACHE_INTERNAL_GROUPS) {
                if (key instanceof AuthNameKey) {
                    return principalCache.getPrincipal((AuthNameKey) key);
                } else if (key instanceof DirectoryKey) {
                    return principalCache.getPrincipal((DirectoryKey) key);
                } else if (key instanceof ObjectIdentifier) {
                    return principalCache.getPrincipal((ObjectIdentifier) key);
                } else if (key instanceof WTPrincipal) {
                    return principalCache.getPrincipal((WTPrincipal) key);
                }
            }
            return null;
        }

        /** get the user specified by an auth name */
        protected static WTUser getAuthUser(String name) {
            if (CACHE_PRINCIPALS) {
                return (WTUser) principalCache.getAuthUser(name);
            }
            return null;
        }

        protected static WTOrganization getOrganization(WTPrincipal wtprincipal) throws WTException {
            if (CACHE_PRINCIPALS) {
                return principalCache.getOrganization(wtprincipal);
            }
            return null;
        }

        /** get the cached parent groups for the given key */
        protected static Map getParentGroups(Object key) throws WTException {
            if (CACHE_PRINCIPALS || CACHE_INTERNAL_GROUPS) {
                if (key instanceof DirectoryKey) {
                    return principalCache.getParentGroups((DirectoryKey) key);
                } else if (key instanceof ObjectIdentifier) {
                    return principalCache.getParentGroups((ObjectIdentifier) key);
                } else if (key instanceof WTPrincipal) {
                    return principalCache.getParentGroups((WTPrincipal) key);
                }
            }
            return null;
        }

        /** get the cached immediate parent groups for the given key */
        protected static Map getImmediateParentGroups(Object key) throws WTException {
            if (CACHE_PRINCIPALS || CACHE_INTERNAL_GROUPS) {
                if (key instanceof DirectoryKey) {
                    return principalCache.getImmediateParentGroups((DirectoryKey) key);
                } else if (key instanceof ObjectIdentifier) {
                    return principalCache.getImmediateParentGroups((ObjectIdentifier) key);
                } else if (key instanceof WTPrincipal) {
                    return principalCache.getImmediateParentGroups((WTPrincipal) key);
                }
            }
            return null;
        }

        /** get the group members from the cache for the given key */
        protected static Map getGroupMembers(Object key) throws WTException {
            if (CACHE_PRINCIPALS || CACHE_INTERNAL_GROUPS) {
                if (key instanceof DirectoryKey) {
                    return principalCache.getGroupMembers((DirectoryKey) key);
                } else if (key instanceof ObjectIdentifier) {
                    return principalCache.getGroupMembers((ObjectIdentifier) key);
                } else if (key instanceof WTGroup) {
                    return principalCache.getGroupMembers((WTGroup) key);
                }
            }
            return null;
        }

        /** get the immediate group members from the cache for the given key */
        protected static Map getImmediateGroupMembers(Object key) throws WTException {
            if (CACHE_PRINCIPALS || CACHE_INTERNAL_GROUPS) {
                // Unlike getGroupMembers, a WTGroup key is not handled here and always yields
                // null.
                if (key instanceof DirectoryKey) {
                    return principalCache.getImmediateGroupMembers((DirectoryKey) key);
                } else if (key instanceof ObjectIdentifier) {
                    return principalCache.getImmediateGroupMembers((ObjectIdentifier) key);
                }
            }
            return null;
        }
    }

    /**
     * On the server (RemoteMethodServer.ServerFlag) a direct call prints a warning and a stack
     * dump, but the object is still built. The static factory avoids the warning.
     */
    public StandardOrganizationServicesManager() {
        if (singletonCheck) {
            System.err.println("Illegal use of StandardOrganizationServicesManager Constructor");
            Thread.dumpStack();
        }
    }

    @Override
    @Deprecated
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /** Returns the principal cache. */
    public static WTPrincipalCache getPrincipalCache() {
        return principalCache;
    }

    /**
     * Creates the single instance on the first call only; later calls return it unchanged. The
     * warning flag is cleared only while the constructor and initialize() run.
     */
    static public StandardOrganizationServicesManager newStandardOrganizationServicesManager() throws WTException {
        if (SINGLETON == null) {
            boolean checkFlag = singletonCheck;
            singletonCheck = false;
            SINGLETON = new StandardOrganizationServicesManager();
            SINGLETON.initialize();
            // Puts back the flag saved above, so a later direct constructor call still prints the
            // warning.
            singletonCheck = checkFlag;
        }
        return SINGLETON;
    }

    /**
     * Keeps the principal cache consistent after persistence and domain events. Only POST_MODIFY,
     * POST_CHANGE_DOMAIN and POST_DELETE change the cache; other event types fall through
     * untouched.
     */
    private void updatePrincipalCache(String eventType, WTPrincipal principal) {
        ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(principal);

        if (logger.isDebugEnabled()) {
            logger.debug("update cache for " + principal.getName() + " (" + objectIdentifier + ") due to event " + eventType);
        }
        // A principal without an object identifier has no cache entry to update, so nothing is
        // done.
        if (objectIdentifier == null) {
            return;
        }
        if ((eventType.equals("POST_MODIFY")
                || eventType.equals("POST_CHANGE_DOMAIN"))) {
            // the principal carried by the event might already be inflated
            if (principal.isInflated()) {
                PrincipalCacheUtil.replacePrincipal(principal);
            } else {
                WTPrincipal cachedPrincipal = null;
                // A cache miss leaves the cache alone. The modified principal is cached again
                // later through the normal put paths.
                cachedPrincipal = PrincipalCacheUtil.getPrincipal(objectIdentifier);
                if (cachedPrincipal != null) {
                    try {
                        cachedPrincipal.copyAttributes(principal);
                        // now check if the principal is an LDAP object
                        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                            // Only LDAP principals get their dn and repository filled from the
                            // cached copy, and only when the event's copy lacks them.
                            if (principal.getDn(false) == null) {
                                // restore dn and repository from the cached copy if missing
                                principal.setDn(cachedPrincipal.getDn(false));
                            }
                            if (principal.getRepository(false) == null) {
                                principal.setRepository(cachedPrincipal.getRepository(false));
                            }
                        }
                        PrincipalCacheUtil.replacePrincipal(principal);
                    } catch (Exception e) {
                        // If copying or restoring fails, the stale entry is dropped rather than
                        // left in place, so the next lookup reloads it.
                        logger.debug("", e);
                        // fall back to removing the cached entry by object identifier
                        PrincipalCacheUtil.removePrincipal(objectIdentifier);
                    }
                }
            }
        } else if (eventType.equals("POST_DELETE")) {
            try {
                // The parent and member maps are read from the cache before the principal is
                // removed, because removing it first would lose the keys needed to reset related
                // entries.
                Map parentGroups = PrincipalCacheUtil.getParentGroups(objectIdentifier);
                if (parentGroups != null) {
                    Iterator i = parentGroups.keySet().iterator();
                    while (i.hasNext()) {
                        // Every group that contained the deleted principal has its cached
                        // membership cleared, so it no longer lists a deleted member.
                        PrincipalCacheUtil.resetGroupAndImmediateGroupMembership((ObjectIdentifier) i.next());
                    }
                }
                // For a deleted group, each member's cached parent maps are cleared too, since
                // they still name this group.
                if (principal instanceof WTGroup) {
                    Map groupMembers = PrincipalCacheUtil.getGroupMembers(objectIdentifier);
                    if (groupMembers != null) {
                        Iterator i = groupMembers.keySet().iterator();
                        while (i.hasNext()) {
                            PrincipalCacheUtil.resetParentAndImmediateParentGroupMap((ObjectIdentifier) i.next());
                        }
                    }
                }
                PrincipalCacheUtil.removePrincipal(objectIdentifier);
            } catch (Exception e) {
                // Cache failures during delete are logged, not thrown, so the delete itself is
                // never blocked by the cache.
                logger.error("could not remove " + principal.getName() + " (" + objectIdentifier + ") from cache", e);
            }
        }
    }

    /**
     * Runs only when EXECUTE_QUEUES is set. The license group queue entry is added under the
     * administrator identity in a fresh session context.
     */
    public static void initialize(WtQueue queue) throws WTException {
        if (EXECUTE_QUEUES) {
            SessionContext context = SessionContext.newContext();
            try {
                SessionHelper.manager.setAdministrator();
                //license group queue
                LicenseGroupMembershipLinks.addQueueEntry(queue);
            } catch (UserNotFoundException unfe) {
                // A missing administrator is tolerated, since this is expected during
                // installation. The queue entry is then not added.
                System.err.println("wt.org.StandardOrganizationServicesManager: failed to set Administrator (ok if installation)");
            } catch (Exception e) {
                System.err.println("wt.org.StandardOrganizationServicesManager: Error creating LicenseGroupMembershipLinks schedule queue entry");
                e.printStackTrace(System.err);
                throw new WTException(e);
            } finally {
                // Reinstates the context returned by newContext, so the administrator identity set
                // above does not stay on this thread.
                SessionContext.setContext(context);
            }
        }

    }

    @Override
    protected void performStartupProcess() throws ManagerException {

        logger.debug("Organization Services: startup process");

        // One listener, named by the conceptual class name, is registered for all the persistence,
        // domain-change and disable event keys below.
        listener = new PrincipalEventListener(getConceptualClassname());
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("POST_STORE"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("UPDATE"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        getManagerService().addEventListener(listener, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
        getManagerService().addEventListener(listener, OrganizationServicesEvent.generateEventKey("PRE_DISABLE"));

        // handle user login events
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getClass().getName()) {
                    @Override
                    public void notifyVetoableEvent(Object eventObj) throws WTException {
                        // Login handling runs inside the vetoable notification, so a WTException
                        // from processUserLogin propagates out of the login event dispatch.
                        processUserLogin((SessionUserAuditEvent) eventObj);
                    }
                },
                SessionUserAuditEvent.generateEventKey("login")
        );

        // Set only after every listener above has been added.
        eventListenersRegistered = true;

        // register profiling event mapping
        TaskProfKey req = TaskProfKey.getInstance();
        // The same TaskProfKey instance is passed as both arguments of the profiling registration.
        AdapterListMap adapterListMap = AdapterListMap.getInstance();
        adapterListMap.regProfOperation(req, req);
    }

    /** fire a vetoable event based on the action applied to the WTPrincipal */
    protected void dispatchVetoableEvent(String key, WTPrincipal principal)
            throws WTException, WTPropertyVetoException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(this, key, principal);
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
    }

    /** fire a vetoable event based on the action applied to the WTCollection */
    protected void dispatchVetoableEvent(String key, WTCollection c)
            throws WTException, WTPropertyVetoException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(key, c);
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }

    /**
     * Same behaviour as dispatchVetoableEvent(String, WTCollection). Both send a multi-object
     * vetoable event.
     */
    protected void dispatchVetoableMultiObjectEvent(String key, WTCollection c)
            throws WTException, WTPropertyVetoException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(key, c);
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }

    /**
     * The result order is not the input order. Cached principals come first, then disabled and
     * LDAP principals in iteration order, and the batch-inflated rest last. An empty input gives
     * an empty list.
     */
    @Override
    public List getPrincipals(List<ObjectIdentifier> objectIdentifiers) throws WTException {
        List inflated = new ArrayList();
        WTArrayList lazy = new WTArrayList();
        // check the cache first
        ListIterator i = objectIdentifiers.listIterator();
        while (i.hasNext()) {
            ObjectIdentifier objectIdentifier = (ObjectIdentifier) i.next();
            WTPrincipal principal = PrincipalCacheUtil.getPrincipal(objectIdentifier);
            if (principal != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("getPrincipal [" + objectIdentifier + "] " + principal.getName() + " from cache");
                }
                // A cached principal without READ access is dropped silently rather than raising
                // an error.
                if (_hasAccess(principal, AccessPermission.READ)) {
                    inflated.add(principal);
                }
            } else {
                lazy.add(objectIdentifier);
            }
        }
        // inflate all the lazy objects
        lazy.inflate();
        // inflate LDAP principals one by one and the rest as a list
        List nonLdap = new ArrayList();
        Iterator j = lazy.persistableIterator();
        while (j.hasNext()) {
            WTPrincipal principal = (WTPrincipal) j.next();
            // Disabled principals are added as loaded. They skip both inflation paths and the READ
            // check applied to cached entries.
            if (principal.isDisabled()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("getPrincipal " + principal.getName() + " (disabled)");
                }
                inflated.add(principal);
                continue;
            } else if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                // LDAP principals are inflated one at a time. Non-LDAP ones are collected and
                // inflated in a single call below.
                principal = _inflateByUfid(principal, true);
                inflated.add(principal);
            } else {
                nonLdap.add(principal);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getPrincipal " + principal.getName());
            }
        }
        inflated.addAll(_inflateList(nonLdap, true));
        return inflated;
    }

    @Override
    @Deprecated
    public WTPrincipal getPrincipal(String authName) throws WTException {
        logger.debug("getPrincipal (by name) " + authName);
        // Dumps the caller's stack when deprecation tracing is on, so uses of this name-based
        // lookup can be found.
        if (TRACE_DEPRECATION) {
            _dumpStack();
        }

        // query the principal by name across the directory subtrees
        DirectoryContextProvider dcp = new GenericDirectoryContextProvider(
                OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null),
                new String[]{"subtree"}
        );
        // The name is queried with subtree scope over the directory context provider built above,
        // and the result is returned unchanged.
        WTPrincipal principal = _queryPrincipal(WTPrincipal.class, "name", authName, dcp, false);
        return principal;
    }

}
