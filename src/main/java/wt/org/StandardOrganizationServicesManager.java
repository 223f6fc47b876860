package wt.org;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.federation.StandardFederationService;
import wt.inf.container.WTContainerServerHelper;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pom.TransactionListener;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTProperties;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.queue.WtQueue;
import wt.services.ManagerException;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionUserAuditEvent;
import wt.tools.profiler.AdapterListMap;
import wt.util.WTPropertyVetoException;
import java.sql.Date;
import java.util.Enumeration;
import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AdHocAccessKey;
import wt.fc.ObjectVector;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import java.util.Collections;
import java.util.StringTokenizer;
import javax.naming.NameNotFoundException;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.method.AuthenticationException;
import wt.pom.UniquenessException;
import wt.util.WTMessage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import wt.identity.IdentityFactory;
import java.beans.PropertyVetoException;
import java.util.Locale;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.org.electronicIdentity.ElectronicSignature;
import wt.query.QueryException;
import java.util.Arrays;
import java.util.Vector;
import javax.naming.directory.AttributeInUseException;
import wt.fc.ResultProcessor;
import wt.lifecycle.LifeCycleServerHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionMgr;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import javax.naming.NameAlreadyBoundException;
import wt.query.CompositeQuerySpec;
import wt.ufid.UfidException;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.fc.collections.WTSet;
import wt.util.WTRuntimeException;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.ufid.Repository;
import wt.inf.container.OrganizationSync;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.preference.PreferenceHelper;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import javax.naming.OperationNotSupportedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.admin.DomainAdministeredHelper;
import wt.inf.team.ContainerTeam;
import wt.ufid.StandardUfidSrvService;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.collections.CollectionsServerHelper;
import wt.pds.PersistenceCloner;
import wt.method.MethodContext;
import wt.ufid.FederatableInfo;
import javax.naming.SizeLimitExceededException;
import wt.content.FormatContentHolder;
import wt.org.delegate.OrganizationServicesDelegateFactory;
import wt.org.delegate.PrincipalMatchDelegate;
import wt.pom.PersistenceException;
import wt.query.OrderBy;
import wt.util.WTContext;
import wt.util.WTStandardDateFormat;
import com.infoengine.util.IEException;
import java.io.IOException;
import java.util.Stack;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainer;
import wt.project.Role;
import wt.query.AbstractClassTableExpression;
import wt.fc.collections.CollectionContainsStaleException;

// The aggregate manager for OrganizationServices.
// <P>
// NOTE: StandardOrganizationServicesManager is a singleton.
public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager,
        Serializable {

    protected static final String CLASSNAME = StandardOrganizationServicesManager.class.getName();
    private static boolean singletonCheck = RemoteMethodServer.ServerFlag;
    private static StandardOrganizationServicesManager SINGLETON;
    private static WTPrincipalCache principalCache = null;
    private KeyedEventListener listener;

    // query delimiters
    private static final String WHERE_DELIMITERS = "()<>=!&|' \t\\";
    /**
     * Same set as WHERE_DELIMITERS without '|' and the backslash.
     */
    private static final String ATI_DELIMITERS = "()<>=!&' \t";

    private static final String OPEN_PAREN = "(";
    private static final String CLOSE_PAREN = ")";
    private static final String OPEN_CLOSE_PARENS = "()";
    private static final String LESS_THAN = "<";
    private static final String LESS_THAN_OR_EQUAL = "<=";
    private static final String GREATER_THAN = ">";
    private static final String GREATER_THAN_OR_EQUAL = ">=";
    private static final String OR = "|";
    private static final String AND = "&";
    private static final String EQUAL = "=";
    private static final String NOT = "!";
    private static final String NOT_EQUAL = "!=";
    private static final String QUOTE = "'";
    private static final String ESCAPE = "\\";
    private static final String CLIENT_NAME = "Windchill";
    private static final String CHANGE_DOMAIN = "CHANGE_DOMAIN";

    private static final String DEFAULT_LANGUAGE = "US";
    private static String LANGUAGES;

    private static final int OPERATOR = 0;
    private static final int OPERAND = 1;

    private static final int PRINCIPAL_QUERY_PAGE_SIZE;

    private static final int CHUNK_SIZE;
    /**
     * Evaluates to "{wt.org.WTUser:*}".
     */
    private static final String DISABLED_USER_PATTERN = "{" + WTUser.class.getName() + ":*}";

    private static boolean CACHE_PRINCIPALS;
    private static boolean CACHE_INTERNAL_GROUPS;

    private static final long USER_SYNC_TIME;

    // DEBUGGING/TRACING
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static boolean TRACE_DEPRECATION;
    private static boolean VERBOSE;
    private static boolean VERBOSE_DISCONNECTED_PRINCIPAL;
    private static boolean VERBOSE_CACHE;

    private static boolean FIRST_MATCH_WINS;
    private static boolean STRUCTURAL_ORGS_ENABLED;

    private boolean eventListenersRegistered = false;

    private static Object IGNORE_MISSING_DN = new Object();

    private static Class ATTRIBUTE_HOLDER_CLASS;

    private static DirectoryKey adminDirKey = null;

    // Cache of organization keys.
    private static Hashtable orgKeyTable = new Hashtable(32);

    private static DirectoryInfrastructureNodeCache nodeCache = null;

    protected static Hashtable serviceAttributeLists = new Hashtable(2);

    protected static Hashtable serviceRepositoryTable = new Hashtable(2);


    // logger and related stuff
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
    private static final String USER_PHOTO_UPDATE_PERMITTED_PREFNAME = "/wt/org/userPhotoUpdatePermitted";
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final Logger principalLogger = LogR.getLogger(CLASSNAME + ".principal");
    private static final Logger cacheLogger = LogR.getLogger(CLASSNAME + ".cache");
    private static final Logger infoLogger = LogR.getLogger(CLASSNAME);
    private static final Logger principalCacheClassLogger = LogR.getLogger(WTPrincipalCache.class.getName());

    private static PrintWriter DEPRECATION_LOG;

    private static final RefreshSpec REFRESH_STALE = new RefreshSpec();
    static {
        try {
            REFRESH_STALE.setStaleAction(RefreshSpec.REFRESH_STALE);
            REFRESH_STALE.setDisableAccess(true);
        } catch (WTPropertyVetoException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final RefreshSpec REMOVE_DELETE = new RefreshSpec();
    static {
        try {
            REMOVE_DELETE.setDeleteAction(RefreshSpec.REMOVE_DELETE);
        } catch (WTPropertyVetoException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final String RESOURCE = "wt.org.orgResource";

    private static boolean EXECUTE_QUEUES;

    /**
     * A fresh Object equals only itself, so it works as a key that no other value can collide
     * with.
     */
    public static final Object OLD_ORGANIZATION_OF_USER = new Object();
    private static final int NRETRIES = 10;
    private static final int SLEEPTIME = 2;

    static {

        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.org.verbose", false);
            VERBOSE_DISCONNECTED_PRINCIPAL = localProperties.getProperty("wt.org.disconnectedPrincipalVerbose", false);
            VERBOSE_CACHE = localProperties.getProperty("wt.org.verboseCache", false);
            TRACE_DEPRECATION = localProperties.getProperty("wt.org.log.deprecation.enabled", false);
            // Falls back to "US" when wt.locale.set is unset.
            LANGUAGES = localProperties.getProperty("wt.locale.set", DEFAULT_LANGUAGE);
            FIRST_MATCH_WINS = localProperties.getProperty("wt.federation.org.firstMatchWins", true);
            STRUCTURAL_ORGS_ENABLED = localProperties.getProperty("wt.federation.org.structuralOrgsEnabled", false);
            // A non-numeric value throws NumberFormatException, which fails class initialization
            // below.
            PRINCIPAL_QUERY_PAGE_SIZE = Integer.parseInt(localProperties.getProperty("wt.org.principalQueryPageSize",
                    "250"));
            // The attribute holder class is loaded once here. A class name that cannot be found
            // stops this class from loading.
            ATTRIBUTE_HOLDER_CLASS = Class.forName(localProperties.getProperty("wt.org.attributeHolderClass", DefaultAttributeHolder.class.getName()));
            EXECUTE_QUEUES = localProperties.getProperty("wt.queue.executeQueues", true);

            // The node cache is built only in the method server. Elsewhere nodeCache stays null.
            if (singletonCheck)
                nodeCache = new DirectoryInfrastructureNodeCache();

            principalCache = new WTPrincipalCache();

            CACHE_INTERNAL_GROUPS = localProperties.getProperty("wt.org.cache.WTPrincipalCache.cacheInternalGroups", true);
            CACHE_PRINCIPALS = localProperties.getProperty("wt.org.cache.WTPrincipalCache.cachePrincipals", true);

            // Internal groups are cached only when principals are cached
            if (!CACHE_PRINCIPALS) {
                CACHE_INTERNAL_GROUPS = false;
            }
            // Initialize Federation service setting.
            StandardFederationService.initInfoEngineProperties();

            // The deprecation log is opened once, at class load, and appends by default. If
            // wt.logs.dir is unset, tracing is switched off instead of failing.
            if (TRACE_DEPRECATION) {
                String logsDir = localProperties.getProperty("wt.logs.dir");
                if (logsDir == null) {
                    // without a logs directory, deprecation tracing is turned off
                    TRACE_DEPRECATION = false;
                } else {
                    String deprecationName = localProperties.getProperty("wt.org.log.deprecation.name",
                            "wt.org.deprecation.log");
                    boolean append = localProperties.getProperty("wt.org.log.deprecation.append", true);
                    String logFileName = logsDir + File.separator + deprecationName;
                    DEPRECATION_LOG = new PrintWriter(new FileWriter(logFileName, append));
                }
            }
            // These blocks only raise loggers to DEBUG and never lower a level that is already
            // enabled.
            if (VERBOSE) {
                if (!logger.isDebugEnabled())
                    logger.setLevel(Level.DEBUG);
            }
            if (VERBOSE || VERBOSE_DISCONNECTED_PRINCIPAL) {
                if (!principalLogger.isDebugEnabled())
                    principalLogger.setLevel(Level.DEBUG);
            }
            // Cache debugging is also enabled whenever WTPrincipalCache's own logger is at debug.
            if (VERBOSE_CACHE || principalCacheClassLogger.isDebugEnabled()) {
                if (!cacheLogger.isDebugEnabled())
                    cacheLogger.setLevel(Level.DEBUG);
            }
            infoLogger.setLevel(Level.INFO);

            CHUNK_SIZE = localProperties.getProperty("wt.org.pom.chunkSize", 20000);
            // Default is 7 days in milliseconds: 7*24*3600*1000 = 604,800,000. The product is int
            // arithmetic, so a default above about 24 days (2,147,483,647 ms) would overflow
            // before it is widened to the long field.
            USER_SYNC_TIME = localProperties.getProperty("wt.org.userSyncTime", 7 * 24 * 3600 * 1000);

        } catch (Throwable e) {
            logger.error("", e);
            // Any failure while reading properties, loading the attribute holder class or opening
            // the deprecation log makes this class fail to initialize. The blank finals above are
            // assigned only inside this try, so the error must be rethrown rather than swallowed.
            throw new ExceptionInInitializerError(e);
        }
    }

    class TransactionMonitor implements TransactionListener {
        Persistable targetP;

        public TransactionMonitor(String eventType, Persistable targetP) {
            this.targetP = targetP;
        }

        public void notifyCommit() {
        }

        /**
         * Runs only when the transaction rolls back; commit needs no work. A failed cache update
         * is logged and not rethrown, so the rollback itself still completes.
         */
        public void notifyRollback() {

            if (cacheLogger.isDebugEnabled())
                cacheLogger.debug("updating cache for key " + targetP + " on transaction rollback");
            try {
                updatePrincipalCache("POST_DELETE", (WTPrincipal) targetP);
            } catch (Exception e) {
                if (cacheLogger.isDebugEnabled())
                    cacheLogger.debug("update cache failed for key " + targetP + " on transaction rollback");
                cacheLogger.error("", e);
            }
            if (cacheLogger.isDebugEnabled())
                cacheLogger.debug("update cache completed for key " + targetP + " on transaction rollback");
        }
    }

    class PrincipalEventListener extends ServiceEventListenerAdapter {
        public PrincipalEventListener(String manager_name) {
            super(manager_name);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
            if (!(obj instanceof KeyedEvent)) {
                return;
            }

            String eventType = ((KeyedEvent) obj).getEventType();
            // POST_STORE and UPDATE differ only in the flag passed to _handlePostStorePrincipals.
            // Both hook the transaction before touching any cache, and both return early when the
            // event holds no principals.
            if (eventType.equals("POST_STORE")) {
                WTCollection collection = null;
                Object eventTarget = ((KeyedEvent) obj).getEventTarget();
                collection = ((WTCollection) eventTarget).subCollection(WTPrincipal.class, true);
                if (collection.isEmpty())
                    return;
                _hookTransaction(eventType, collection);
                _handlePostStorePrincipals(collection, false);
                _handleUserCacheUpdates(collection.subCollection(WTUser.class));

            } else if (eventType.equals("UPDATE")) {

                WTCollection collection = null;
                Object eventTarget = ((KeyedEvent) obj).getEventTarget();
                collection = ((WTCollection) eventTarget).subCollection(WTPrincipal.class, true);
                if (collection.isEmpty()) {
                    return;
                }
                _hookTransaction(eventType, collection);
                _handlePostStorePrincipals(collection, true);
                _handleUserCacheUpdates(collection.subCollection(WTUser.class));
            }
        }

        public void notifyVetoableEvent(Object obj) throws WTException {
            // Events that are not keyed, or whose target is not a principal, are ignored.
            if (!(obj instanceof KeyedEvent)) {
                return;
            }
            KeyedEvent event = (KeyedEvent) obj;
            Object eventTarget = event.getEventTarget();
            if (!(eventTarget instanceof WTPrincipal)) {
                return;
            }
            WTPrincipal principal = (WTPrincipal) eventTarget;

            if (logger.isDebugEnabled())
                logger.debug("process event " + event + " against '" + principal.getDn(false) + "' (oid="
                        + PersistenceHelper.getObjectIdentifier(principal) + ")");
            String eventType = event.getEventType();

            if (eventType.equals("PRE_STORE")) {
                _checkCreatePrincipal(principal);
                _initializeContainerRefIfUnset(principal);
            } else if (eventType.equals("PRE_DELETE")) {
                _checkDeletePrincipal(principal);
                _deleteGroupMembers(principal);
                _checkLicenseGroup(principal);
            } else if (eventType.equals("PRE_DISABLE")) {
                _checkLicenseGroup(principal);
            } else if (eventType.equals("POST_DELETE") && eventTarget instanceof WTOrganization) {
                PrincipalCacheUtil.removePrincipal((WTPrincipal) null);
            } else if (eventType.equals("PRE_MODIFY")) {
                if ((principal instanceof WTUser)) {
                    WTUser user = (WTUser) principal;
                    WTContainerServerHelper.service.getOrganization(user);
                }
            } else if (!eventType.equals("POST_STORE")) {
                _hookTransaction(eventType, principal);
                updatePrincipalCache(eventType, principal);
            }
        }

    }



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

    /**
     * Retrieves the principal with the given object identifier. A principal found in the principal cache is returned
     * only if the caller has read access to it. Otherwise the principal is refreshed from the database and, unless it
     * is disabled, inflated from LDAP or the database.
     *
     * @param ufid The object identifier of the principal.
     * @return The WTPrincipal, or null if it is not found or not readable from the cache.
     * @throws WTException
     */
    @Override
    public WTPrincipal getPrincipal(ObjectIdentifier ufid) throws WTException {
        WTPrincipal principal = PrincipalCacheUtil.getPrincipal(ufid);
        if (principal != null) {
            if (logger.isDebugEnabled()) logger.debug("getPrincipal [" + ufid + "] " + principal.getName() +
                                                      " from cache");
            // A cached principal the caller cannot read gives null. It is not reloaded from the
            // database.
            if (_hasAccess(principal, AccessPermission.READ))
                return principal;
            return null;
        }
        principal = (WTPrincipal) PersistenceHelper.manager.refresh(ufid);
        // Disabled principals are returned as refreshed, without inflating or caching.
        if (principal != null && !principal.isDisabled()) {
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                // LDAP principals are inflated by object identifier, with ignoreSubs set so the
                // cache entry is replaced.
                principal = _inflateByUfid(principal, true);
            } else {
                principal = _inflate(principal, true);
            }
        }
        if (logger.isDebugEnabled())
            if (principal != null && principal.isDisabled()) {
                logger.debug("getPrincipal [" + ufid + "] " + principal.getName() + " (disabled)");
            } else {
                logger.debug("getPrincipal [" + ufid + "] " + (principal == null ? "" : principal.getName()));
            }
        return principal;
    }

    /**
     * Looks up a single principal by name in the named service, or in all services when no service name is given,
     * searching the whole subtree.
     *
     * @param name        A list of characters representing a identifier.
     * @param serviceName Name of the service that this request is destined.
     * @return The principal object matching the specified criteria or null.
     * @throws WTException
     * @deprecated
     *
     * @see getPrincipal(java.lang.String, wt.org.DirectoryContextProvider)
     */
    @Override
    @Deprecated
    public WTPrincipal getPrincipal(String name, String serviceName)
            throws WTException {
        if (TRACE_DEPRECATION) _dumpStack();
        DirectoryContextProvider contextProvider;
        // A null or empty service name passes a null array, which searches every service.
        if (serviceName == null || serviceName.equals("")) {
            contextProvider = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null);
        } else contextProvider = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider(
                new String[]{serviceName});
        GenericDirectoryContextProvider gdcp = new GenericDirectoryContextProvider(contextProvider,
                new String[]{"subtree"});
        return _queryPrincipal(WTPrincipal.class, "name", name, gdcp, false);
    }

    /**
     * Queries all directory services associated with the specified provider for principals with the given name.
     * Returns the principals the caller may read, which may be an empty collection if no match is made.
     *
     * @param name     A list of characters representing a principal name.
     * @param provider A Custom Directory Context Service provider
     * @return A set of WTPrincipal objects
     * @throws WTException
     */
    @Override
    public Enumeration getPrincipal(String name, DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal[] principals = _queryPrincipals(WTPrincipal.class, "name", name, provider, false);

        ObjectVector gov = new ObjectVector();
        for (int i = 0; i < principals.length; i++) {
            gov.addElement(principals[i]);
        }
        // The results are limited to principals the caller may read, so the enumeration may be
        // empty even when names matched.
        return getDomainsForPrincipals(gov, AccessPermission.READ);
    }

    /**
     * Retrieves a single principal (e.g., Group, Organization, or User) of the given type. If more than one generic
     * principal is found, an exception is thrown. Returns null if nothing is found or the caller lacks read access.
     *
     * @param name       A list of characters representing a principal name.
     * @param objectType The type of principal object to return.
     * @param provider   A Custom Directory Context Service provider.
     * @return A WTPrincipal object or null.
     * @throws WTException Thrown when more than one principal is found.
     */
    @Override
    public WTPrincipal getPrincipal(String name, Class objectType,
                                    DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal principal = null;
        // The order of these checks matters. Type WTPrincipal or any of its supertypes takes the
        // generic search, which must be unambiguous. Any type not matched here gives null.
        if (objectType.isAssignableFrom(WTPrincipal.class)) {
            Enumeration genericList = getPrincipal(name, provider);
            if (genericList.hasMoreElements()) {
                principal = (WTPrincipal) genericList.nextElement();
                if (genericList.hasMoreElements()) {
                    throw new AmbiguousPrincipalException(null,
                            "wt.org.orgResource",
                            orgResource.AMBIGUOUS_GROUP,
                            new Object[]{name});
                }
            }
        } else if (objectType.isAssignableFrom(WTGroup.class)) {
            principal = getGroup(name, provider);
        } else if (objectType.isAssignableFrom(WTOrganization.class)) {
            principal = getOrganization(name, provider);
        } else if (objectType.isAssignableFrom(WTUser.class)) {
            principal = getUser(name, provider);
        }
        // Read access is checked here for every branch, so a principal that exists but cannot be
        // read gives null.
        if (principal != null)
            if (_hasAccess(principal, AccessPermission.READ))
                return principal;
        return null;
    }

    /**
     * Retrieves a principal by distinguished name (DN) from the service that holds the DN.
     *
     * @param dn name of the principal to return
     * @return Returns the principal object, or null if the DN is null or empty.
     * @throws WTException
     */
    @Override
    public WTPrincipal getPrincipalByDN(String dn) throws WTException {
        logger.debug("getPrincipalByDN " + dn);
        // A null or empty DN returns null before any service is resolved.
        if (dn == null || dn.isEmpty())
            return null;
        String serviceName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
        return getPrincipalByDN(dn, serviceName);
    }

    /**
     * Constructs a WTPrincipalReference object from a WTPrincipal object having the specified name. Also supports the
     * reserved principal names (OWNER or ALL). If the name argument has neither of these values, then the method looks
     * up a principal with that name and, if one is found, a principal reference to it is returned.
     *
     * @param name A list of characters representing a principal name.
     * @return A WTPrincipalReference object or null.
     * @deprecated
     */
    @Override
    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name)
            throws WTException {
        // Reserved names are matched exactly and case-sensitively before any lookup. A null name
        // throws.
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;
        WTPrincipal principal = getPrincipal(name);
        if (principal != null) {
            return WTPrincipalReference.newWTPrincipalReference(principal);
        }
        return null;
    }

    /**
     * Queries the directory service identified by the specified service name and returns a WTPrincipalReference for
     * the WTPrincipal with a matching name, if the caller may read it. Also supports the reserved principal names
     * (OWNER or ALL).
     *
     * @param name        A list of characters representing a principal name.
     * @param serviceName Name of the service that this request is destined.
     * @return A WTPrincipalReference object or null.
     * @deprecated
     *
     * @see getPrincipalReference(java.lang.String, wt.org.DirectoryContextProvider)
     */
    @Override
    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name, String serviceName)
            throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("Get principal reference to " + name + " from service " + serviceName);
        }
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;

        WTPrincipalReference principalReference = null;
        WTPrincipal principal = getPrincipal(name, serviceName);
        // Read access is checked here, so a principal that exists but cannot be read gives null.
        if (principal != null && _hasAccess(principal, AccessPermission.READ))
            principalReference = WTPrincipalReference.newWTPrincipalReference(principal);
        return principalReference;
    }

    /**
     * Queries all directory services associated with the specified provider and constructs a WTPrincipalReference for
     * each matching WTPrincipal object, caching principals that are not cached yet. Also supports the reserved
     * principal names (OWNER or ALL).
     *
     * @param name     A list of characters representing a principal name.
     * @param provider A Custom Directory Context Service provider.
     * @return An enumeration of WTPrincipalReference objects.
     */
    @Override
    public Enumeration getPrincipalReference(String name, DirectoryContextProvider provider)
            throws WTException {
        // A reserved name is answered with its constant alone, without querying any service.
        if (name.equals("OWNER")) {
            EnumeratorVector ev = new EnumeratorVector();
            ev.addElement(WTPrincipalReference.OWNER);
            return ev;
        } else if (name.equals("ALL")) {
            EnumeratorVector ev = new EnumeratorVector();
            ev.addElement(WTPrincipalReference.ALL);
            return ev;
        }

        Enumeration principals = getPrincipal(name, provider);
        EnumeratorVector principalReferences = new EnumeratorVector();
        while (principals.hasMoreElements()) {
            WTPrincipal principal = (WTPrincipal) principals.nextElement();
            ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(principal);
            // Principals are cached only if they have an object identifier and no entry exists. An
            // existing entry is never replaced.
            if (ufid != null && PrincipalCacheUtil.getPrincipal(ufid) == null)
                PrincipalCacheUtil.cachePrincipal(ufid, principal);
            principalReferences.addElement(WTPrincipalReference.newWTPrincipalReference(principal));
        }
        return principalReferences;
    }

    /**
     * Queries all directory services associated with the specified provider and will either return a reference to a
     * single principal of the given type or throw an exception, if more than one generic principal is found.
     *
     * @param name       A list of characters representing a principal name.
     * @param objectType The type of principal object to return.
     * @param provider   A Custom Directory Context Service provider
     * @return A WTPrincipalReference object or null.
     * @throws WTException Thrown when more than one principal is found.
     */
    @Override
    public WTPrincipalReference getPrincipalReference(String name, Class objectType,
                                                      DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal principal = null;
        WTPrincipalReference principalReference = null;

        // Reserved names are matched exactly and case-sensitively, before the type is looked at. A
        // null name throws.
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;

        // The generic branch returns the first reference directly, without the read check applied
        // to the typed branches below.
        if (objectType.isAssignableFrom(WTPrincipal.class)) {
            Enumeration genericList = getPrincipalReference(name, provider);
            if (genericList.hasMoreElements()) {
                principalReference = (WTPrincipalReference) genericList.nextElement();
                if (genericList.hasMoreElements()) {
                    throw new AmbiguousPrincipalException(null,
                            "wt.org.orgResource",
                            orgResource.AMBIGUOUS_GROUP,
                            new Object[]{name});
                }
            }
        } else if (objectType.isAssignableFrom(WTGroup.class)) {
            principal = getGroup(name, provider);
        } else if (objectType.isAssignableFrom(WTOrganization.class)) {
            principal = getOrganization(name, provider);
        } else if (objectType.isAssignableFrom(WTUser.class)) {
            principal = getUser(name, provider);
        }
        if (principal != null)
            if (_hasAccess(principal, AccessPermission.READ))
                principalReference = WTPrincipalReference.newWTPrincipalReference(principal);
        return principalReference;
    }

    /**
     * Retrieves the attributes of the principal, reading principals stored in LDAP from the directory, and returns the
     * persistent principal. Disabled principals are returned unchanged.
     *
     * @param principal The principal whose attributes will be retrieved. The principal passed in must have at least
     *                  (ufid) or (dn, repository).
     * @return The updated principal cast as a persistent.
     * @throws WTException
     */
    @Override
    public WTPrincipal inflate(WTPrincipal principal)
            throws WTException {
        return _inflate(principal, false);
    }

    private WTPrincipal _inflate(WTPrincipal principal, boolean ignoreSubs)
            throws WTException {
        WTPrincipal rfprincipal = null;
        String dn = null;
        String rfrepository = null;
        if (principal.isDisabled()) return principal;

        if (logger.isDebugEnabled()) logger.debug("inflate " + principal.getName());
        WTPrincipal inflatedPrincipal;
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
            dn = principal.getDn(false);
            rfrepository = principal.getRepository(false);
            // An LDAP principal without a dn or repository cannot be read from the directory: a
            // stored one is taken from the principal cache, which holds it with its dn, else it is
            // returned as given, neither inflated nor cached.
            if (dn == null || rfrepository == null) {
                WTPrincipal cached = PersistenceHelper.isPersistent(principal) ? PrincipalCacheUtil.getPrincipal(PersistenceHelper.getObjectIdentifier(principal)) : null;
                return cached == null ? principal : cached;
            }
            inflatedPrincipal = _readPrincipal(dn, rfrepository, false, ignoreSubs);
        } else {
            inflatedPrincipal = principal;
        }

        if (inflatedPrincipal == null)
            return inflatedPrincipal;

        if (!PersistenceHelper.isPersistent(inflatedPrincipal)) {
            // The persistable lookup may find nothing, and in that case null is returned.
            rfprincipal = _getPersistable(inflatedPrincipal, true);
            if (rfprincipal == null) return rfprincipal;
        } else {
            rfprincipal = inflatedPrincipal;
        }
        ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(rfprincipal);
        if (ufid != null) {
            // With ignoreSubs set, the cache entry is overwritten. Otherwise a principal is cached
            // only when no entry exists yet.
            if (ignoreSubs || PrincipalCacheUtil.getPrincipal(ufid) == null) {
                PrincipalCacheUtil.cachePrincipal(ufid, rfprincipal);
            }
            // The directory key is cached only for LDAP principals. Here dn and rfrepository are
            // known to be non-null, because the earlier check returned for that case.
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                PrincipalCacheUtil.cacheDirectoryKey(new DirectoryKey(dn, rfrepository), ufid);
            }
        }
        return rfprincipal;
    }

    /**
     * Retrieves the attributes of the given principals, reading principals stored in LDAP from the directory.
     * Principals that cannot be inflated are appended to the result unchanged.
     *
     * @param principals A list of WTPrincipal references. The principal passed in must have at least (ufid) or (dn,
     *                   repository).
     * @return A List of WTPrincipal objects cast as persistables.
     * @throws WTException
     */
    @Override
    public List inflateList(List<WTPrincipal> principals)
            throws WTException {
        return _inflateList(principals, false);
    }

    private List _inflateList(List<WTPrincipal> principals, boolean ignoreSubs)
            throws WTException {
        List out = new ArrayList();
        WTArrayList toGet = new WTArrayList();
        List toRemove = new ArrayList();
        WTPrincipal principal;
        String dn = null;
        String rfrepository = null;
        ListIterator principalItr = principals.listIterator();
        while (principalItr.hasNext()) {
            principal = (WTPrincipal) principalItr.next();
            WTPrincipal inflatedPrincipal;
            if (principal.isDisabled()) {
                toRemove.add(principal);
                continue;
            }
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                dn = principal.getDn(false);
                rfrepository = principal.getRepository(false);
                if (dn == null || rfrepository == null) {
                    toRemove.add(principal);
                    continue;
                }
                inflatedPrincipal = _readPrincipal(dn, rfrepository, false, ignoreSubs);
            } else {
                inflatedPrincipal = principal;
            }

            if (inflatedPrincipal != null) {
                if (!PersistenceHelper.isPersistent(inflatedPrincipal)) {
                    // Non-persistent principals are collected and resolved in one batch after the
                    // loop, instead of one call each.
                    toGet.add(inflatedPrincipal);
                } else {
                    out.add(inflatedPrincipal);
                }
            }
        }
        if (!toGet.isEmpty()) {
            out.addAll(_getPersistables(toGet, true));
        }

        ListIterator outItr = out.listIterator();
        while (outItr.hasNext()) {
            principal = (WTPrincipal) outItr.next();
            ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(principal);
            if (ufid != null) {
                if (ignoreSubs || PrincipalCacheUtil.getPrincipal(ufid) == null)
                    PrincipalCacheUtil.cachePrincipal(ufid, principal);
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                    // The directory key uses the dn and repository left over from the first loop,
                    // not values read from this principal.
                    PrincipalCacheUtil.cacheDirectoryKey(new DirectoryKey(dn, rfrepository), ufid);
                }
            }
        }
        // append the disabled principals and those lacking dn or repository as they are
        out.addAll(toRemove);
        return out;
    }

    /**
     * Retrieves the attributes of the referenced principal, reading principals stored in LDAP by their object
     * identifier. Disabled principals are returned unchanged.
     *
     * @param principalRef A principal to be updated.
     * @return The updated principal cast as a persistent.
     * @throws WTException
     */
    @Override
    public WTPrincipal inflate(WTPrincipalReference principalRef)
            throws WTException {
        WTPrincipal principal = (WTPrincipal) principalRef.getObject();
        if (principal.isDisabled()) return principal;
        if (logger.isDebugEnabled()) logger.debug("inflate " + principal.getName() + " by reference");
        // LDAP principals are inflated by object identifier. Others go through
        // inflate(WTPrincipal) without ignoreSubs, so an existing cache entry is kept.
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal))
            return _inflateByUfid(principal, false);

        return inflate(principal);
    }

    /**
     * Queries the directory services of the provider for all principals of the given type that match the specified
     * principal name. Organizations are skipped when the user defined search criteria exclude them. Returns an
     * enumeration of principal objects.
     *
     * @param objectType The type of principal to return.
     * @param name       A list of characters representing a principal name.
     * @param provider   A Custom Directory Context Service provider.
     * @return An Enumeration of WTPrincipal objects.
     * @throws WTException
     * @see PrincipalSpec#setIncludeOrganizations(boolean)
     */
    @Override
    public Enumeration queryPrincipals(Class objectType, String name,
                                       DirectoryContextProvider provider)
            throws WTException {
        // Organizations are skipped only when user defined criteria exist and exclude them.
        // Without criteria, organizations are included.
        if (provider.getUserDefinedPrincipalsSearchCriteria() != null &&
                !provider.getUserDefinedPrincipalsSearchCriteria().isIncludeOrganizations())
            return queryPrincipals(objectType, name, provider, true);
        else return queryPrincipals(objectType, name, provider, false);
    }

    private Enumeration queryPrincipals(Class objectType, String name,
                                        DirectoryContextProvider provider,
                                        boolean skipOrg)
            throws WTException {
        ObjectVector gov = new ObjectVector();
        PrincipalSpec internalGroupsSearchCriteria = null;
        // Check for internal group.
        if (objectType.isAssignableFrom(WTGroup.class)) {
            internalGroupsSearchCriteria = provider.getInternalGroupsSearchCriteria();
            if (internalGroupsSearchCriteria != null) {
                WTPrincipal[] groups = null;
                // Look up the internal groups without access enforcement
                boolean isAdminOnServer = false;
                // Internal groups are read with access enforcement off. setAccessEnforced returns
                // the previous setting, and the finally block restores it even if the lookup
                // throws.
                boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(isAdminOnServer);
                try {
                    groups = WTContainerHelper.service.getInternalGroups(internalGroupsSearchCriteria, name);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                }
                if (groups != null)
                    for (int gi = 0; gi < groups.length; gi++)
                        gov.addElement(groups[gi]);
                // Clear the internal group criteria while the services are queried
                provider.setInternalGroupsSearchCriteria(null);
            }
        }
        if (objectType.equals(WTOrganization.class) || (!skipOrg && objectType.isAssignableFrom(WTOrganization.class)))
            getStoredOrganizations(name, gov);

        // Process remainder.
        try {
            String[] services = provider.getSupportingServices();
            int resultLimit = provider.getUserDefinedPrincipalsSearchCriteria() == null ? 0 :
                    provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit();
            for (int i = 0; i < services.length; i++) {
                WTPrincipal[] principals = _queryPrincipals(services[i], objectType, name, provider, skipOrg);
                for (int c = 0; c < principals.length; c++)
                    gov.addElement(principals[c]);
                if (provider.getUserDefinedPrincipalsSearchCriteria() != null) {
                    if (provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit() > 0) {
                        // The shared criteria's size limit is lowered by each service's hit count,
                        // so the next service is asked only for the remainder. For example, a
                        // limit of 50 with 20 hits from the first service leaves 30 for the
                        // second, and 30 hits there ends the loop. A limit of zero or less is
                        // never tracked.
                        if (principals.length == provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit())
                            break;
                        else provider.getUserDefinedPrincipalsSearchCriteria().setSizeLimit(
                                provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit() - principals.length);
                    }
                }
            }
            // Restore internal group search criteria
            if (internalGroupsSearchCriteria != null)
                provider.setInternalGroupsSearchCriteria(internalGroupsSearchCriteria);
            // Restore result limit
            if (provider.getUserDefinedPrincipalsSearchCriteria() != null)
                provider.getUserDefinedPrincipalsSearchCriteria().setSizeLimit(resultLimit);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        // Principals from every service and any internal groups are filtered together for read
        // access.
        return getDomainsForPrincipals(gov, AccessPermission.READ);
    }

    /**
     * Queries multiple directory service providers for all principals that match the specified principal name and
     * returns them without duplicates. Stops as soon as the size limit of a provider's user defined search criteria
     * is reached.
     *
     * @param objectType A Class specifies what type of object to search for
     * @param name       A list of characters representing a principal name.
     * @param providers  An array of Custom Directory Context Service provider instances of an organization service.
     * @return A set of WTPrincipal objects.
     * @throws WTException
     */
    @Override
    public Enumeration queryPrincipals(Class objectType, String name,
                                       DirectoryContextProvider[] providers)
            throws WTException {
        ObjectVector set = new ObjectVector();
        providerLoop:
        for (int i = 0; i < providers.length; i++) {
            Enumeration principals = queryPrincipals(objectType, name, providers[i]);
            PrincipalSpec principalSpec = null;
            // -1 means no limit applies, so with no user defined criteria every provider is read
            // to the end.
            int resultLimit = -1;
            if ((principalSpec = providers[i].getUserDefinedPrincipalsSearchCriteria()) != null)
                resultLimit = principalSpec.getSizeLimit();
            while (principals.hasMoreElements()) {
                WTPrincipal value = (WTPrincipal) principals.nextElement();
                if (!set.contains(value)) {
                    set.addElement(value);
                    // The limit is counted against the combined, de-duplicated set and not against
                    // this provider's own hits. For example, with a limit of 10 and 8 principals
                    // already gathered from earlier providers, two new ones end the search across
                    // all providers.
                    if (resultLimit > 0 && set.size() >= resultLimit) break providerLoop;
                }
            }
        }
        return set.elements();
    }

    /**
     * Creates a new principal in the system. This creates a principal (Group, Organization, or WTUser) from its
     * attributes.
     *
     * @param principal WTPrincipal object to be returned as persistent.
     * @return A persistent WTPrincipal object.
     * @throws WTException
     */
    @Override
    public WTPrincipal createPrincipal(WTPrincipal principal)
            throws WTException {
        // The caller needs create permission on the principal.
        AccessControlHelper.manager.checkAccess(principal, AccessPermission.CREATE);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return _createNewPrincipal(principal);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    /**
     * Disables the specified input principal.
     *
     * @param p A persistable principal to be disabled.
     * @return p disabled principal, or null if p is null
     * @throws WTException
     * @see #disablePrincipals(WTCollection)
     */
    @Override
    public WTPrincipal disablePrincipal(WTPrincipal p)
            throws WTException {
        if (p == null) return null;
        WTCollection c = new WTArrayList(1);
        c.add(p);
        // The result holds the single disabled principal, possibly replaced by its persistent
        // counterpart.
        return (WTPrincipal) disablePrincipals(c).persistableIterator().next();
    }

    /**
     * Disables the specified input principals. Principals that are not persistent are replaced by their persistent
     * counterparts. Ad hoc permissions held by users are removed before the principals are disabled.
     *
     * @param c a collection of principals to be disabled.
     * @return a collection of disabled principals or an empty collection
     * @throws WTException
     */
    @Override
    public WTCollection disablePrincipals(WTCollection c)
            throws WTException {
        // A null or empty input gets the shared empty collection back, so callers must not add to
        // the result.
        if (c == null || c.isEmpty()) return CollectionsHelper.EMPTY_COLLECTION;
        if (logger.isDebugEnabled()) {
            Iterator itr = c.persistableIterator();
            while (itr.hasNext()) {
                WTPrincipal principal = (WTPrincipal) itr.next();
                logger.debug("disable " + principal.getPrincipalIdentifier());
            }
        }
        WTArrayList indirect = new WTArrayList();
        Iterator itr = c.persistableIterator();
        while (itr.hasNext()) {
            Persistable p = (Persistable) itr.next();
            // Non-persistent principals in the caller's collection are replaced in place by their
            // persistent counterparts, so c is modified.
            if (!PersistenceHelper.isPersistent(p)) {
                indirect.add(p);
                itr.remove();
            }
        }
        if (!indirect.isEmpty()) {
            c.addAll(_getPersistables(indirect, true));
        }

        // This check runs while access enforcement is still on. The steps after it run with
        // enforcement off.
        _checkDisablePrincipals(c);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Ad hoc permissions are removed before PRE_DISABLE is dispatched, and they are not
            // restored if the disable is vetoed later.
            removeAdHocsFromUsers(c);
            dispatchVetoableEvent("PRE_DISABLE", c);
            c = _disablePrincipals(c);
            dispatchVetoableEvent("POST_DISABLE", c);
        } catch (WTException we) {
            throw we;
        } catch (Exception e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
        return c;
    }

    private static void removeAdHocsFromUsers(WTCollection c) throws WTException {
        final WTCollection usersWithPermissions = new WTHashSet();
        final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        Transaction transaction = null;
        try {
            // Only WTUser members are examined. Other principal types keep their permissions.
            final Iterator itr = c.subCollection(WTUser.class).persistableIterator();
            while (itr.hasNext()) {
                final WTUser user = (WTUser) itr.next();
                if (AccessControlHelper.hasPermissions(user)) {
                    usersWithPermissions.add(user);
                }
            }
            // A transaction is started only when at least one user holds permissions.
            if (!usersWithPermissions.isEmpty()) {
                transaction = new Transaction();
                transaction.start();
                AccessControlServerHelper.manager.removePermissions(usersWithPermissions, AdHocAccessKey.WNC_CONTAINER, 0L);
                PersistenceServerHelper.manager.update(usersWithPermissions);
                transaction.commit();
                // Setting the reference to null after commit limits the rollback in finally to
                // failures.
                transaction = null;
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Enables the specified input principal if it is disabled. This restores the original name, clears the disabled
     * flag and saves the principal.
     *
     * @param p A persistable principal to be enabled.
     * @return p enabled principal
     * @throws WTException
     * @see #enablePrincipals(WTCollection)
     */
    @Override
    public WTPrincipal enablePrincipal(WTPrincipal p)
            throws WTException {
        // Null and already enabled principals are returned without firing any events.
        if (p == null || !p.isDisabled())
            return p;
        WTCollection c = new WTHashSet(1);
        c.add(p);
        WTCollection cPrincipals = enablePrincipals(c);
        // An empty result gives the argument back unchanged.
        if (cPrincipals.isEmpty())
            return p;
        return (WTPrincipal) cPrincipals.persistableIterator().next();
    }

    /**
     * Enables the specified input principals. Principals that are already enabled are returned as they are. For each
     * disabled principal this restores the original name, clears the disabled flag and saves the principal.
     *
     * @param c a collection of principals
     * @return a collection of principals which had been enabled
     * @throws WTException
     */
    @Override
    public WTCollection enablePrincipals(WTCollection c)
            throws WTException {
        if (c == null || c.isEmpty()) return new WTHashSet();
        WTCollection cPrincipals = new WTHashSet();

        Iterator itr = c.persistableIterator();
        while (itr.hasNext()) {
            WTPrincipal p = (WTPrincipal) itr.next();
            // Principals that are already enabled are taken out of the caller's collection and
            // returned unchanged. If none are disabled, no events fire and no transaction starts.
            if (!p.isDisabled()) {
                cPrincipals.add(p);
                itr.remove();
            }
        }

        if (c.isEmpty()) return cPrincipals;

        Transaction transaction = null;

        try {
            // PRE_ENABLE is dispatched before the transaction starts, so a veto leaves nothing
            // changed. POST_ENABLE runs inside it, so a veto there rolls back the save.
            dispatchVetoableMultiObjectEvent("PRE_ENABLE", c);
            transaction = new Transaction();
            transaction.start();

            itr = c.persistableIterator();
            while (itr.hasNext()) {
                WTPrincipal p = (WTPrincipal) itr.next();
                p.setName(p._unmangleName());
                p._setDisabled(false);
                if (p instanceof WTUser) {
                    ((WTUser) p).setLastSyncTime(new Date(System.currentTimeMillis()));
                }
                // Each principal is put into the transaction's global map under IGNORE_MISSING_DN
                // before the save.
                Transaction.getGlobalMap().put(IGNORE_MISSING_DN, p);
            }
            // The saved collection replaces c, so the events and the result refer to the saved
            // principals.
            c = PersistenceHelper.manager.save(c);

            dispatchVetoableMultiObjectEvent("POST_ENABLE", c);
            transaction.commit();
            // Clearing the reference after commit keeps the finally block from rolling back a
            // committed transaction.
            transaction = null;
            cPrincipals.addAll(c);
        } catch (Exception e) {
            if (e instanceof WTException) throw (WTException) e;
            throw new WTException(e);
        } finally {
            if (transaction != null) transaction.rollback();
        }
        return cPrincipals;
    }

    /**
     * Updates the specified principal after checking that the caller has modify permission on it.
     *
     * @param p Updates a specified persistable principal. Each type of principal has a specific method to update it:
     *          wt.org.OrganizationServicesManager.updatePrincipal(WTPrincipal p) wt.org.WTGroup
     *          updateGroup(WTGroup theGroup) wt.org.WTOrganization updateOrganization(WTOrganization theOrganization)
     *          wt.org.WTUser updateUser(WTUser theUser)
     * @return A persistable principal.
     * @throws WTException may occur
     */
    @Override
    public WTPrincipal updatePrincipal(WTPrincipal p)
            throws WTException {
        // MODIFY is checked with enforcement in force, before the update runs with enforcement
        // off.
        AccessControlHelper.manager.checkAccess(p, AccessPermission.MODIFY);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return _updatePrincipal(p);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

  @Deprecated
  public WTPrincipal savePrincipal(WTPrincipal princ)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    try {
      WTGroup ldapGroup = null;
      if (princ.isDisabled()) {
        Object[] args = {princ.getName()};
        throw new OrganizationServicesException(null, "wt.org.orgResource",
            orgResource.DIRECTORY_ENTRY_NOT_FOUND, args);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("save principal " + princ.getName());
      }

      /*
       * [1] If the DN is set on WTPrincipal, then the service to query for
       * the principal should be the one with which the DN is associated
       */
      String dn = princ.getDn();

      /*
       * [2] If the repository service name is set on WTPrincipal, then search
       * should be done in that repository.
       */
      String service = princ.getRepository();

      String serviceForDn = null;
      String[] services = null;

      // Which repositories to search is chosen in this order: an explicit repository on the
      // principal, then the service that owns its DN, and otherwise every enlisted service.
      if (service == null) {
        if (dn == null) {
          services = OrganizationServicesHelper.ldapManager.getAllServices();
        }
        else {

          serviceForDn =
              OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
          if (serviceForDn == null) {
            services = OrganizationServicesHelper.ldapManager.getAllServices();
          }
          else {
            services = new String[] {serviceForDn};
          }
        }
      }
      else {
        services = new String[] {service};
      }
      DirectoryContextProvider dcp =
          OrganizationServicesHelper.ldapManager
              .getDirectoryContextProvider(services);

      Enumeration princ_enum = null;
      if (dn == null) {
        princ_enum =
            _queryPrincipals(princ.getClass(), "name", princ.getName(), dcp,
                FIRST_MATCH_WINS, true);
      }
      else {
        // When a DN is set, only internal groups are still looked up by name. Everything else is
        // looked up by DN, which yields at most one entry.
        if (princ instanceof WTGroup)
          ldapGroup = (WTGroup) princ;

        if (ldapGroup != null && ldapGroup.isInternal()) {
          princ_enum =
              _queryPrincipals(princ.getClass(), "name", princ.getName(), dcp,
                  FIRST_MATCH_WINS, true);
        }
        else {
          ArrayList list = new ArrayList(1);
          WTPrincipal aPrinc = getPrincipalByDN(dn);
          if (aPrinc != null) {
            list.add(aPrinc);
          }
          princ_enum = Collections.enumeration(list);
        }
      }

      // Exactly one match means the principal exists and is updated. A second match is rejected as
      // ambiguous. No match means the principal is created.
      if (princ_enum.hasMoreElements()) {
        princ_enum.nextElement();
        if (princ_enum.hasMoreElements()) {
          throw new AmbiguousPrincipalException(null, "wt.org.orgResource",
              orgResource.AMBIGUOUS_GROUP, new Object[] {princ.getName()});
        }
        AccessControlHelper.manager.checkAccess(princ,
            AccessPermission.MODIFY);
        // Access is checked explicitly just above, so enforcement is switched off only for the
        // update itself. setAccessEnforced returns the previous state, and the finally block
        // restores exactly that state.
        boolean origAccessEnforcedState = SessionServerHelper.manager
            .setAccessEnforced(false);
        try {
          return _updatePrincipal(princ);
        }
        finally {
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
        }
      }
      else {
        AccessControlHelper.manager.checkAccess(princ,
            AccessPermission.CREATE);
        boolean origAccessEnforcedState =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
          return _createNewPrincipal(princ);
        }
        finally {
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
        }
      }
    }
    catch (Exception e) {
      // Every failure is logged before it is rethrown. Exceptions that are not WTException are
      // wrapped, so callers only ever see WTException.
      logger.error("", e);
      if (e instanceof WTException) {
        throw (WTException) e;
      }
      throw new WTException(e);
    }
  }

  /**
   * Filter the specified set of Principals for the specified AccessPermission,
   * and return a list of the partition Domains for which the caller has that
   * Permission.
   * 
   * @return an Enumeration of Domain objects
   **/
  public Enumeration filterPrincipals(Enumeration p, AccessPermission v)
      throws WTException {
    // This drains the given enumeration, so the caller cannot reuse it afterwards.
    ObjectVector vec = new ObjectVector();
    while (p.hasMoreElements()) {
      vec.addElement(p.nextElement());
    }
    return getDomainsForPrincipals(vec, v);
  }

  /**
   * Renames the specified principal ( either a user or a group )
   * 
   * @param princ The principal to be renamed.
   * @param newName The object-specific name that will be assigned to the principal.
   * @return The renamed principal object.
   * @throws WTException.
   **/
  public WTPrincipal rename(WTPrincipal princ, String newName)
      throws WTException {
    AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
    boolean origAccessEnforcedState = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      String oldDn = princ.getDn();
      String service = princ.getRepository();

      // The principal must still exist in the directory. The old name is taken from that directory
      // copy, not from the passed object, and it is later used to match users' organization names
      // and in the event.
      WTPrincipal princFromLdap = getPrincipalByDN(oldDn);
      String oldName = null;
      if (princFromLdap != null) {
        oldName = princFromLdap.getName();
      }
      else {
        throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[] {oldDn});
      }

      Map hardCodedSchema = OrganizationServicesHelper.getAttributeMap(service, princ.getClass());

      String attrName = (String) hardCodedSchema.get("name");
      String newDn = null;
      String newRdn = null;

      // With a "dn" or task naming attribute, newName is taken as the complete new DN. Otherwise
      // only the RDN changes. For example, attribute "cn", newName "Smith" and parent
      // "ou=people,o=x" give the escaped "cn=Smith" followed by ",ou=people,o=x".
      if (attrName.equalsIgnoreCase("dn") || attrName.equalsIgnoreCase(LdapServices.TASK_OBJECT)) {
        newDn = newName;
        newRdn = OrganizationServicesHelper.getRdnFromDn(newDn);
      } else {
        newRdn = attrName + '=' + newName;
        String baseDn = _getParentDn(oldDn);
        // An empty parent means the entry sits at the root, so no trailing comma is appended.
        if (baseDn.equals(""))
          newDn = FederationUtilities.escapeDn(newRdn);
        else
          newDn = FederationUtilities.escapeDn(newRdn) + ',' + baseDn;
      }

      //before rename: Check for the validation on new DN.
      WTPrincipal existingPrincipal = _readPrincipal(newDn, service);
      // The rename is refused before anything changes if some principal already occupies the
      // target DN.
      if (existingPrincipal != null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DN_IN_USE, new Object[] {newDn});
      }

      final String newPrincipalDn = newDn;
      WTPrincipal princToSend = null;

      // Organizations are moved as a whole branch. Users whose organizationName equals the old
      // name are then updated to the new one.
      if (princ instanceof WTOrganization) {
         princToSend = (WTPrincipal)_moveBranch(princ, newName, newPrincipalDn);
         updatePrincipalCache("POST_MODIFY", princToSend);

         String[] allServices = 
            OrganizationServicesHelper.ldapManager.getAllServices();

         List jndiAdapterNames =
            Collections.list(DirContext.getFilteredJNDIAdapterNamesWithUsersOrganizationSet());

         ArrayList besidesProperyBasedJNDIAdapterNames =
            new ArrayList();

         //Exclude the jndi adapters which are having the property set
         for (String jndiAdapterName : allServices) {

            //Do not process for adapters which have organization name set as
            //a property
            if (!jndiAdapterNames.contains(jndiAdapterName))
               besidesProperyBasedJNDIAdapterNames.add(jndiAdapterName);
            else {
                if (logger.isDebugEnabled())
                    logger.debug("Not updating organization name for user's in adapter <" +
                       jndiAdapterName + "> because organization is set via adapter property");
            }
         }  

         //Do not process if all the jndi adapters have the organization set
         //as property
         WTPrincipal[] principalsWithOrgName = null;
         if (besidesProperyBasedJNDIAdapterNames != null &&
             besidesProperyBasedJNDIAdapterNames.size() > 0) {
         //Query and update all users' whose org. name is oldName.
            String organizationAttributeName = "organizationName";

            DirectoryContextProvider dcp = OrganizationServicesHelper.ldapManager.
                  getDirectoryContextProvider((String[]) besidesProperyBasedJNDIAdapterNames.toArray
               (new String[besidesProperyBasedJNDIAdapterNames.size()]));

            principalsWithOrgName = _queryPrincipals(WTUser.class, organizationAttributeName,
               oldName, dcp, false);
         }
         for (int i=0; principalsWithOrgName != null && i < principalsWithOrgName.length; i++) {

            WTUser user = (WTUser) principalsWithOrgName[i];

            String userOrg = user.getOrganizationName();
            // Users that already carry the new name, compared ignoring case, are left alone. A
            // failure on one user is logged and the loop continues, so the rename itself stands
            // even if some users keep the old organization name.
            if (userOrg != null && !userOrg.equalsIgnoreCase(newName)) {
               try {
                  user.setOrganizationName( newName );
                  user = (WTUser)updatePrincipal(user);
               } catch (Exception e) {
                  logger.error("Unable to update organization of '" + user.getDn(false) + "' to " + newName, e);
               }
            }
         }
      }
      else {
         Transaction trx0 = new Transaction();
         try {
            trx0.start();

            //Update the new DN
            OrganizationServicesHelper.ldapManager.renamePrincipalFromLdap(service, oldDn, newPrincipalDn);

            // Setting the transaction to null after commit makes the finally block roll back only
            // when start, rename or commit failed.
            trx0.commit();
            trx0 = null;
         }
         catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException) e;
            } else {
               throw new WTException(e);
            }
         } finally {
            if (trx0 != null)
               trx0.rollback();
         }

         //Now update naming attribute if it is not 'dn' naming attribute
         //or objectclass = 'task'.
         java.util.List modValues = new ArrayList();

         //add new RDN as the first entry
         modValues.add(newRdn);
  
         if (!attrName.equalsIgnoreCase("dn") &&
             !attrName.equalsIgnoreCase(LdapServices.TASK_OBJECT)) {
            String[] otherNames =
                     OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(service,
                                               newDn, attrName);

            if (otherNames != null) {
               for (int i = 0; i < otherNames.length; i++) {
                  if (!otherNames[i].equalsIgnoreCase(oldName))
                     modValues.add(attrName + '=' + otherNames[i]);
               }
            }
         }
         final String[] attributeValues = (String[]) modValues.toArray(new String[modValues.size()]);

         Transaction trx = new Transaction();
         try {
            trx.start();
            OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service,
                                                newDn, "replace",
                                                attributeValues);

            // This listener runs when the enclosing transaction rolls back. Its failures are only
            // reported when DEBUG is on and are never rethrown.
            OrganizationServicesHelper.push(new TransactionListener() {
               public void notifyCommit() { }

               public void notifyRollback() {
                  if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                     LOG.report("Handling rollback of principal's naming attribute values updation for dn: "
                                + newPrincipalDn);
                  }

                  try {
                     //Rollback the updated values
                     OrganizationServicesHelper.ldapManager.
                        updatePrincipalFromLdap(service, oldDn, "replace",
                                                attributeValues);

                  } catch (Exception e) {
                     //Just log the error for rollback
                     if (DEBUG) {
                        if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                           LOG.report("Unable to rollback updation of principal's naming attribute values for dn: " + newPrincipalDn);
                        }

                        if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                           LOG.exception(e, true);
                        }
                     }
                  }
               }
            });
            trx.commit();
            trx = null;
         }
         catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException) e;
            } else {
               throw new WTException(e);
            }
         } finally {
            if (trx != null)
               trx.rollback();
         }

         // This step runs only after both directory transactions have committed.
         princToSend = fixUfid(newDn, princ, oldDn, "Enable");
      }

      // The vetoable event is dispatched after the directory has been changed. It carries the
      // previous name read from the directory.
      OrganizationServicesEvent ose = new OrganizationServicesEvent(this, "RENAME_PRINCIPAL",
         princToSend);
      ose.setPreviousName(oldName);
      getManagerService().dispatchVetoableEvent(ose, ose.getEventKey());
      return princToSend;
    }
    catch (Exception e) {
      if (e instanceof WTException) {
        throw (WTException) e;
      }
      throw new WTException(e);
    }
    finally {
      // The access enforcement state is restored on every path, including the exception paths
      // above.
      SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
    }
  }

  /**
   * Change the association of principal 'princ' with 'domain'.
   * 
   * @param princ
   *            WTPrincipal The principal to be moved.
   * @param domain
   *            DirectoryContextProvider to whom the principal will be moved
   * @return WTPrincipal moved WTPrincipal object.
   * @exception WTException
   **/
  public WTPrincipal move(WTPrincipal princ, DirectoryContextProvider domain)
      throws WTException {
    AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
    boolean origAccessEnforcedState =
        SessionServerHelper.manager.setAccessEnforced(false);
    try {
      String oldDn = princ.getDn();
      WTPrincipal princFromLdap = getPrincipalByDN(oldDn);
      if (princFromLdap == null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[] {oldDn});
      }

      String service = domain.getPrimaryService();

      String rdn = OrganizationServicesHelper.getRdnFromDn(oldDn);
      // The new DN keeps the principal's own RDN under the creation base of the target domain's
      // primary service. For example, "cn=Smith" moved to base "ou=eng,o=x" gives
      // "cn=Smith,ou=eng,o=x" after escaping the RDN.
      String newDn = FederationUtilities.escapeDn(rdn) + ',' + domain.getCreationBase(service);

      //before move: Check for the validation on new DN.
      WTPrincipal existingPrincipal = _readPrincipal(newDn, service);
      if (existingPrincipal != null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DN_IN_USE, new Object[] {newDn});
      }
      else {
        // The target DN is known to be free at this point. The moved principal is pushed to the
        // cache as a modification.
        WTPrincipal princToSend = (WTPrincipal) _moveBranch(princ, null, newDn);
        updatePrincipalCache("POST_MODIFY", princToSend);
        return princToSend;
      }
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
    }
  }

  /**
   * Returns the user with the given authentication name, from the cache if
   * possible, otherwise from the directory.
   * 
   * @param name The name of the user to be authenticated.
   * @return The User object representing the authenticated user.
   */
  public WTUser getAuthenticatedUser ( String name ) throws WTException {
    logger.debug("getAuthenticatedUser " + name);

    // The name is validated before any cache or directory lookup, so an invalid name fails
    // authentication at once.
    if (!OrganizationServicesHelper.isPrincipalNameValid(name))
       throw new AuthenticationException(WTMessage.getLocalizedMessage("wt.org.orgResource",
          "INVALID_LOGIN_NAME", new Object[] {name}));

    // First try cache lookup
    WTUser user = PrincipalCacheUtil.getAuthUser(name);
    if (user != null) {
      String[] repositories = OrganizationServicesHelper.ldapManager.getAllServices();
      String prinRepository = user.getRepository();
      boolean foundInCache = false;
      boolean debugCache = cacheLogger.isDebugEnabled();
      // Ensure that we don't return a user from a repository that is no longer
      // enlisted
      for (int i = 0; i < repositories.length; i++) {
        if (repositories[i].equalsIgnoreCase(prinRepository)) {
          foundInCache = true;
          if (debugCache) {
            cacheLogger.debug("getAuthenticatedUser found " + name + " in cache");
          }
          break;
        }
      }
      // A cache hit the caller may not READ returns null. The directory is not queried in that
      // case.
      if (foundInCache) {
        if (_hasAccess(user, AccessPermission.READ)) {
          return user;
        }
        else {
          return null;
        }
      }
    }

    try {
      // These per-thread sets record the name while the query runs. Each entry is removed in a
      // finally block, even when the query fails.
      OrganizationServicesHelper.USER_AUTHENTICATION_MONITOR.get().add(name);
      try {
        OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR.get().add(name);
        user = (WTUser) _queryPrincipal(WTUser.class, "authenticationName",
            name, OrganizationServicesHelper.ldapManager
                .getDirectoryContextProvider((String[]) null), true);
      }
      finally {
        OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR
            .get().remove(name);
      }
    }
    catch (UniquenessException ne) {
      // A UniquenessException is answered with one retry. The retry runs outside the
      // uniqueness-log monitor but still inside the authentication monitor.
      user = (WTUser) _queryPrincipal(WTUser.class, "authenticationName", name,
          OrganizationServicesHelper.ldapManager
              .getDirectoryContextProvider((String[]) null), true);
    }
    catch (AmbiguousPrincipalException _ape) {
      // Ambiguity is rethrown with an authentication-specific message and the original exception
      // as its cause.
      throw new AmbiguousPrincipalException(_ape,
          "wt.org.orgResource",
          "AMBIGUOUS_RESULTS_IN_USER_AUTHENTICATION",
          null);
    }
    finally {
      OrganizationServicesHelper.USER_AUTHENTICATION_MONITOR.get()
          .remove(name);
    }

    if (user != null) {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(user);
      // Only persisted users, those with an object identifier, are cached. Existing cache entries
      // are not overwritten.
      if (oid != null) {
        if (PrincipalCacheUtil.getPrincipal(oid) == null) {
          PrincipalCacheUtil.cachePrincipal(oid, user);
        }
        // If the principal name is not the same as userName,
        // cache the alias for future lookups.
        if (!user.getName().equalsIgnoreCase(name)) {
          PrincipalCacheUtil.cacheAuthNameAliases(user.getName(), name);
        }
        // Cache the authentication name of the user so
        // that we have the lookup mappings for future lookups.
        AuthNameKey authKey = new AuthNameKey(name);
        if (PrincipalCacheUtil.getPrincipal(authKey) == null) {
          PrincipalCacheUtil.cacheAuthNameKey(authKey, oid);
        }
      }
    }
    return user;
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @return The WTUser object for the named User.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTUser getUser(String name) throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return getUser(name, OrganizationServicesHelper.ldapManager
        .getDirectoryContextProvider((String[]) null));
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @param service the ldap service name
   * @return The WTUser object for the named User.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTUser getUser(String name, String service) throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }
    // A null or empty service searches all services.
    if (service == null || service.equals("")) {
      return getUser(name, OrganizationServicesHelper.ldapManager
          .getDirectoryContextProvider((String[]) null));
    }
    else { // (service != null)
      return (getUser(name, OrganizationServicesHelper.ldapManager
          .getDirectoryContextProvider(new String[] {service})));
    }
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @param domain the DirectoryContextProvider domain
   * @return The WTUser object for the named User.
   * @throws WTException care.
   * @see wt.org.DirectoryContextProvider
   **/
  public WTUser getUser(String name, DirectoryContextProvider domain)
      throws WTException {

    // The administrator is always resolved through the authenticated lookup, which ignores the
    // given domain.
    if (name.equals(AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
      return getAuthenticatedUser(name);
    }
    else {
      return (WTUser) _queryPrincipal(WTUser.class, "name", name, domain, false);
    }
  }

  /**
   * Get all users in the domain that match the specified name
   * 
   * @param name The name of the User to return.
   * @param domain the DirectoryContextProvider domain
   * @return Enumeration of WTUser objects matching the name.
   * @throws WTException care.
   **/
  public Enumeration getUsers(String name, DirectoryContextProvider domain) throws WTException {
    return _queryPrincipals(WTUser.class, "name", name, domain, false, true);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * 
   * @param attrName The name of the attribute to search on.
   * @param value The value of the attribute to match.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public Enumeration findUser(String attrName, String value)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return _queryPrincipals(WTUser.class, attrName, value,
        OrganizationServicesHelper.ldapManager
            .getDirectoryContextProvider((String[]) null),
        FIRST_MATCH_WINS, true);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * SQL wildcards in the value are translated before the search.
   * @param attrName The name of the attribute to search on.
   * @param value The value of the attribute to match.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException.<br>
   * @deprecated
   * @see wt.org.OrganizationServicesManager#findLikeUsers(String attrName, String value, wt.org.DirectoryContextProvider dcp )
   **/
  @Deprecated
  public Enumeration findLikeUser(String attrName, String value)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    String likeValue = OrganizationServicesServerHelper.translateSQLWildcards(value);
    return findUser(attrName, likeValue);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * SQL wildcards in the value are translated before the search.
   * @attrName The name of the attribute to search on.
   * @value The value of the attribute to match.
   * @dcp The DirectoryContextProvider that specifies the search.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException
   **/
  public Enumeration findLikeUsers(String attrName, String value, DirectoryContextProvider dcp)
      throws WTException {

    String likeValue = OrganizationServicesServerHelper.translateSQLWildcards(value);
    return _queryPrincipals(WTUser.class, attrName, likeValue, dcp, false, true);
  }

  /**
   * Returns an Enumeration over all the WTUser objects
   * 
   * @return Enumeration of WTUser objects
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public Enumeration allUsers() throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return _queryPrincipals(WTUser.class, "name", "*",
        OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null),
        false, true);
  }

  /**
   * Delete a WTUser from LDAP.
   * 
   * @param user WTUser to be deleted
   * @return principal object.
   */
  public WTUser delete(WTUser user) throws WTException {

    // A null user returns null without touching the directory.
    if (user == null) {
      return null;
    }

    WTCollection usersToDelete = new WTArrayList(1);
    usersToDelete.add(user);
    return (WTUser) deleteUsers(usersToDelete).persistableIterator().next();
  }

  /**
   * Delete WTUsers from LDAP
   * 
   * @param collection containing WTUsers to be deleted
   * @return WTCollection disabled WTUser objects.
   * @throws WTException
   */
  public WTCollection deleteUsers(WTCollection users) throws WTException {

    // A null or empty collection returns the shared empty collection.
    if ((users == null) || users.isEmpty())
      return CollectionsHelper.EMPTY_COLLECTION;
    // DN and repository are captured for every user before anything is disabled. The later LDAP
    // delete uses these captured values.
    WTKeyedMap dnMap = new WTKeyedHashMap(users.size());
    for (Iterator i = users.persistableIterator(); i.hasNext();) {
      WTUser user = (WTUser) i.next();
      dnMap.put(user, new String[] {user.getDn(), user.getRepository()});
    }

    if (logger.isDebugEnabled()) {
      Iterator dns = dnMap.values().iterator();
      while (dns.hasNext()) {
        logger.debug("delete " + ((String[]) dns.next())[0]);
      }
    }
    try {
      // users to be disabled
      WTCollection toDisable = new WTArrayList();

      // users which have both DN and repository, to be removed from LDAP
      WTCollection toDeleteFromLdap = new WTArrayList();

      // users without DN whose ufid names their own class
      WTCollection toDisableFromTable = new WTArrayList();

      WTCollection succeeded = new WTArrayList();

      for (Iterator i = users.persistableIterator(); i.hasNext();) {
        WTUser user = (WTUser) i.next();
        String[] dnDir = (String[]) dnMap.get(user);

        // Users not stored in LDAP are only disabled. LDAP users with both a DN and a repository
        // are disabled and also removed from LDAP.
        if (!OrganizationServicesHelper.ldapManager
            .isStoredInLDAP(user)) {
          toDisable.add(user);
        }
        else {
          if ((dnDir[0] != null) && (dnDir[1] != null)) {
            toDisable.add(user);
            toDeleteFromLdap.add(user);
          }
          else {
            // Without a DN or repository, the ufid decides. Its first ':'-separated token is a
            // class name, and when it names the user's own class the user is disabled from the
            // table value.
            String principalUfid = getUfid(user);
            if (principalUfid != null) {
              StringTokenizer st = new StringTokenizer(principalUfid, ":",
                  false);
              // the first token of the ufid is the class name
              if (st.hasMoreElements()) {
                String className = st.nextToken();
                if (className.equalsIgnoreCase(user.getClass().getName())) {
                  toDisableFromTable.add(user);
                }
                else {
                  toDisable.add(user);
                }
              }
              else {
                // Users with an empty or missing ufid are reported as succeeded without any
                // change.
                succeeded.add(user);
              }
            }
            else {
              succeeded.add(user);
            }
          }
        }
      }
      // Disabling happens before the LDAP delete. Disabled users stay in the result even if the
      // delete later fails.
      succeeded.addAll(disablePrincipals(toDisable));
      succeeded.addAll(_disablePrincipalsFromTableValue(toDisableFromTable));

      // delete from LDAP with access enforcement turned off
      if (!toDeleteFromLdap.isEmpty()) {
        Transaction trx = new Transaction();
        boolean origAccessEnforcedState = SessionServerHelper.manager.setAccessEnforced(false);

        try {
          trx.start();
          for (Iterator i = toDeleteFromLdap.persistableIterator(); i.hasNext();) {
            WTUser user = (WTUser) i.next();
            String dns[];
            try {
              dns = (String[]) dnMap.get(user);
              OrganizationServicesHelper.ldapManager
                  .deletePrincipalFromLdap(dns[1], dns[0], user);
            }
            catch (WTException wte) {
              // An entry that is already gone, signalled by a nested NameNotFoundException, is
              // ignored. Any other failure aborts the loop and rolls back the transaction.
              if (!((wte.getNestedThrowable() != null) && ((wte.getNestedThrowable()) instanceof NameNotFoundException))) {
                throw wte;
              }
            }
          }
          trx.commit();
          trx = null;
        }
        finally {
          // Access enforcement is restored before the rollback. Trx is null here only after a
          // successful commit.
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
          if (trx != null)
            trx.rollback();
        }
      }
      return succeeded;
    }
    catch (WTException e) {
      throw e;
    }
    catch (Exception e) {
      throw new WTException(e);
    }
  }

  /**
   * Get the Group with the specified name
   * 
   * @param name The name of the Group to be returned.
   * @return The WTGroup object for the named Group.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTGroup getGroup(String name) throws WTException {

    return getGroup(name, (String) null);
  }

  /**
   * Get the WTGroup with the specified name and service.
   * 
   * @param name The name of the WTGroup to be returned.
   * @param service The name of the ldap service
   * @return The WTGroup object for the named WTGroup.
   * @throws WTException
   * @deprecated
   */
  @Deprecated
  public WTGroup getGroup(String name, String service) throws WTException {

    // A null service searches all services.
    Enumeration groups = getGroups(name, service == null ? (String[]) null
        : new String[] {service});
    WTGroup result = null;
    // No match returns null. More than one match is rejected as ambiguous instead of picking one.
    if (groups.hasMoreElements()) {
      result = (WTGroup) groups.nextElement();
      if (groups.hasMoreElements()) {
        throw new AmbiguousPrincipalException(null, "wt.org.orgResource", orgResource.AMBIGUOUS_GROUP, new Object[] {name});
      }
    }
    return result;
  }

  /**
   * Get the Group with the specified name in specified LDAP directory context
   * 
   * @param name The name of the Group to return.
   * @param dcp the DirectoryContextProvider domain
   * @return The WTGroup object for the named Group.
   * @throws WTException.
   *             @see wt.org.DirectoryContextProvider
   **/
  public WTGroup getGroup(String name, DirectoryContextProvider dcp)
      throws WTException {
    return (WTGroup) _queryPrincipal(WTGroup.class, "name", name, dcp, false);
  }

   @Override
   public WTGroup getGroupStrict(String groupName, DirectoryContextProvider contextProvider) throws WTException {
      WTGroup returnVal = null;
      // Builds name='<escaped name>'; for example, the group eng gives name='eng'. No match
      // returns null, and two or more matches raise AmbiguousPrincipalException.
      StringBuffer criteria = new StringBuffer();
      criteria.append("name");
      criteria.append("='");
      criteria.append(OrganizationServicesServerHelper.escapeCriteria(groupName));
      criteria.append("'");
      Enumeration groups = this.queryPrincipals(WTGroup.class, criteria.toString(), contextProvider, true);
      if (groups.hasMoreElements()) {
         returnVal = (WTGroup)groups.nextElement();
         if (groups.hasMoreElements()) {
            throw new AmbiguousPrincipalException((Throwable)null, "wt.org.orgResource", orgResource.AMBIGUOUS_GROUP, new Object[]{groupName});
         }
      }

      return returnVal;
   }

   /** @deprecated */
   @Deprecated
   @Override
   public Enumeration getGroups(String groupName, String[] container) throws WTException {
      // When deprecation tracing is on, the stack is dumped so callers of this form can be found.
      if (TRACE_DEPRECATION) {
         this._dumpStack();
      }

      StringBuffer criteria = new StringBuffer(32);
      criteria.append("name");
      criteria.append("='");
      criteria.append(OrganizationServicesServerHelper.escapeCriteria(groupName));
      criteria.append("'");
      return this.queryPrincipals(WTGroup.class, criteria.toString(), this._getWindchillPDMGroupContexts(container));
   }

   @Override
   public Enumeration getGroups(String groupName, DirectoryContextProvider contextProvider) throws WTException {
      return this._queryPrincipals(WTGroup.class, "name", groupName, contextProvider, false, true);
   }

   @Override
   public Enumeration findLikeGroups(String groupNamePattern, DirectoryContextProvider contextProvider) throws WTException {
      return this._queryPrincipals(WTGroup.class, "name", OrganizationServicesServerHelper.translateSQLWildcards(groupNamePattern), contextProvider, false, true);
   }

   /** @deprecated */
   @Deprecated
   @Override
   public Enumeration allGroups() throws WTException {
      // Passes "*" as the name and no container list to the deprecated lookup.
      return this.getGroups("*", (String[])null);
   }

   @Override
   public WTCollection deleteGroups(WTCollection groups) throws WTException {
      if (groups != null && !groups.isEmpty()) {
         // The DN and repository of each group are read once, before anything changes, and are
         // looked up by group from then on. The directory deletion below therefore uses the values
         // each group had on entry, whatever disabling does to the objects.
         WTKeyedMap groupDns = new WTKeyedHashMap(groups.size());

         Iterator groupIter = groups.persistableIterator();
         while(groupIter.hasNext()) {
            WTGroup grp = (WTGroup)groupIter.next();
            groupDns.put(grp, new String[]{grp.getDn(), grp.getRepository()});
         }

         if (logger.isDebugEnabled()) {
            groupIter = groups.persistableIterator();

            while(groupIter.hasNext()) {
               logger.debug("delete " + ((String[])groupDns.get((WTGroup)groupIter.next()))[0]);
            }
         }

         this._checkDisablePrincipals(groups);
         WTCollection filteredGroups = new WTArrayList();
         WTCollection principalsStoredInLdap = new WTArrayList();
         Collection orgs = new ArrayList();
         WTCollection allGroups = new WTArrayList();
         Iterator sortIter = groups.persistableIterator();

         // Non-persistent groups are not disabled and are returned as given, while persistent ones
         // go to disabling. Either kind is removed from the directory only when both its DN and
         // repository are set. An organization gets its subordinate objects deleted only when it
         // is persistent and directory-backed.
         while(sortIter.hasNext()) {
            WTGroup g = (WTGroup)sortIter.next();
            String[] dnAndRepos = (String[])groupDns.get(g);
            if (!PersistenceHelper.isPersistent(g)) {
               if (dnAndRepos[0] != null && dnAndRepos[1] != null) {
                  principalsStoredInLdap.add(g);
               }

               allGroups.add(g);
            } else {
               if (dnAndRepos[0] != null && dnAndRepos[1] != null) {
                  if (g instanceof WTOrganization) {
                     orgs.add((WTOrganization)g);
                  }

                  principalsStoredInLdap.add(g);
               }

               filteredGroups.add(g);
            }
         }

         Transaction trx = new Transaction();
         // Access enforcement stays off for the whole transaction, including event listeners. It
         // is restored in finally before any rollback.
         boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            trx.start();
            boolean disabled = false;
            if (!filteredGroups.isEmpty()) {
               // The vetoable event fires before any subordinate deletion or disabling, so a veto
               // aborts with nothing changed. It fires only when at least one persistent group
               // exists.
               this.dispatchVetoableEvent("PRE_DISABLE", (WTCollection)filteredGroups);
            }

            this._deleteSubordinateObjects(orgs);
            WTCollection disabledGroups = this._disablePrincipals(filteredGroups);
            allGroups.addAll(disabledGroups);
            Iterator ldapIter = principalsStoredInLdap.persistableIterator();

            while(ldapIter.hasNext()) {
               WTGroup g = (WTGroup)ldapIter.next();
               String[] dnAndRepos = (String[])groupDns.get(g);

               try {
                  OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(dnAndRepos[1], dnAndRepos[0], g);
               } catch (WTException e) {
                  // an entry that is already gone from the directory is not an error
                  Throwable t = e.getNestedThrowable();
                  // Only an entry already missing from the directory is tolerated. A WTException
                  // with no nested cause, or with any other cause, ends the loop, and the
                  // transaction rolls back.
                  if (t == null || !(t instanceof NameNotFoundException)) {
                     throw e;
                  }
               }
            }

            if (disabled) {
               this.dispatchVetoableEvent("POST_DISABLE", (WTCollection)disabledGroups);
            }

            trx.commit();
            // Clearing trx marks success, so finally does not roll back committed work.
            trx = null;
         } catch (WTException e) {
            throw e;
         } catch (Exception e) {
            throw new WTException(e);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
            if (trx != null) {
               trx.rollback();
            }

         }

         // The result lists the non-persistent inputs first, then whatever disabling returned for
         // the persistent ones.
         return allGroups;
      } else {
         // Null or empty input returns the shared empty collection, with no events and no
         // transaction.
         return CollectionsHelper.EMPTY_COLLECTION;
      }
   }

   @Override
   public WTGroup delete(WTGroup group) throws WTException {
      if (group != null) {
         WTCollection groups = new WTArrayList(1);
         groups.add(group);
         WTCollection deleted = this.deleteGroups(groups);
         // Yields the first element of the result. For a persistent group that is the instance
         // returned by disabling, which may not be the one passed in.
         group = (WTGroup)deleted.persistableIterator().next();
      }

      return group;
   }

   @Override
   public boolean addMember(WTGroup group, WTPrincipal member) throws WTException, UserNotFoundException {
      if (member == null) {
         throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[]{"<null>"});
      } else {
         // True only when the member was actually added. A principal that is already a member
         // yields an empty array, and so false.
         return this.addMembers(group, new WTPrincipal[]{member}).length > 0;
      }
   }

   @Override
   public WTPrincipal[] addMembers(WTGroup group, WTPrincipal[] members) throws WTException {
      // Null or empty members return an empty array before the group is looked at, so a null group
      // gets through here.
      if (members != null && members.length != 0) {
         if (logger.isDebugEnabled()) {
            logger.debug("In addMembers: group is <" + group + "> and size of members to add is <" + members.length + ">");
         }

         if (group.isDisabled()) {
            throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", orgResource.GROUP_DISABLED, new Object[]{group.getName()});
         } else {
            WTCollection skipMembers = new WTArrayList();
            WTCollection circulars = new WTArrayList();
            WTCollection circulars2 = new WTArrayList();
            WTHashSet groupMembers = new WTHashSet(members.length);
            String groupID;
            // Internal groups are keyed by their OID string and all others by DN. This key is
            // compared with member OIDs and DNs in the self-membership test and is passed to the
            // directory when members are added.
            if (group.isInternal()) {
               groupID = PersistenceHelper.getObjectIdentifier(group).toString();
            } else {
               groupID = group.getDn();
            }

            String repository = group.getRepository();
            // The group needs a key, and a directory-backed group also needs a repository.
            // Otherwise error 16 is raised, naming the group.
            if (groupID != null && (repository != null || !OrganizationServicesHelper.ldapManager.isStoredInLDAP(group))) {
               if (!PersistenceHelper.isPersistent(group)) {
                  group = (WTGroup)this._getPersistable(group, true);
               }

               // MODIFY access is checked while enforcement is still on. Enforcement is switched
               // off only afterwards, for the membership work.
               AccessControlHelper.manager.checkAccess(group, AccessPermission.MODIFY);
               Transaction trx = new Transaction();
               boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  HashSet groupMemberDns = this._memberDns(group);
                  WTPrincipal pg = null;

                  int mem_len;
                  for(mem_len = 0; mem_len < members.length; ++mem_len) {
                     pg = members[mem_len];
                     if (pg != null) {
                        if (pg.isDisabled()) {
                           skipMembers.add(pg);
                        }

                        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(pg);
                        String member_id = oid != null ? oid.toString() : null;
                        String member_dn = null;
                        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(pg)) {
                           member_dn = pg.getDn();
                           if (member_dn != null) {
                              member_dn = member_dn.toLowerCase();
                           }
                        }

                        // A principal with neither an OID nor a directory DN cannot be referenced
                        // from the group, so it joins the rejection list.
                        if (member_id == null && member_dn == null) {
                           if (logger.isDebugEnabled()) {
                              logger.debug("In addMembers, principal <" + pg + "> is invalid");
                           }

                           skipMembers.add(pg);
                        } else if ((member_id == null || !groupMemberDns.contains(member_id)) && (member_dn == null || member_dn.trim().isEmpty() || !groupMemberDns.contains(member_dn)) && !groupMembers.contains(pg)) {
                           if (pg instanceof WTGroup) {
                              // a group may not be added to itself or to one of its own members
                              if (member_id != null && member_id.equalsIgnoreCase(groupID) || member_dn != null && member_dn.equalsIgnoreCase(groupID)) {
                                 circulars.add(pg);
                                 circulars2.add(group);
                              }

                              // If the candidate group is among the target's parents, adding it
                              // would make the target contain itself indirectly.
                              Map pgMap = this.parentGroupMap(group);
                              Set keys = pgMap != null ? pgMap.keySet() : Collections.EMPTY_SET;
                              if (keys != null && keys.contains(oid)) {
                                 ObjectIdentifier groupMemberOID = oid;
                                 if (logger.isDebugEnabled()) {
                                    logger.debug("In addMembers, encountered circular relationship with principal <" + oid + "> and parent <" + groupMemberOID + ">");
                                 }

                                 circulars.add(pg);
                                 circulars2.add(group);
                              }
                           }

                           groupMembers.add(pg);
                        } else if (logger.isDebugEnabled()) {
                           logger.debug("In addMembers, principal already a member: principalId <" + member_id + "> and principalDn <" + member_dn + ">");
                        }
                     }
                  }

                  // Every entry is examined before any error is raised, so one exception lists all
                  // rejected principals. Rejections are reported before circular ones, and nothing
                  // has been written yet.
                  if (skipMembers.size() > 0) {
                     WTMessage[] msg = WTMessage.getMessages("wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[]{IdentityFactory.getDisplayIdentities(skipMembers)});
                     throw new WTException(msg);
                  }

                  if (circulars.size() > 0) {
                     WTMessage[] msg = WTMessage.getMessages("wt.org.orgResource", orgResource.CIRCULAR_MEMBERSHIP, new Object[]{IdentityFactory.getDisplayIdentities(circulars), IdentityFactory.getDisplayIdentities(circulars2)});
                     throw new WTException(msg);
                  }

                  mem_len = groupMembers.size();
                  // When every candidate was already a member, nothing is written and no events
                  // fire.
                  if (mem_len == 0) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("In addMembers, groupMembers size is <0> after checks");
                     }

                     return new WTPrincipal[0];
                  }

                  trx.start();
                  final WTGroup groupCopy = group;
                  // The listener is pushed before any write. If the transaction rolls back, the
                  // cached membership of the group and of every new member is dropped rather than
                  // left in place.
                  OrganizationServicesHelper.push(new TransactionListener() {
                     @Override
                     public void notifyCommit() {
                     }

                     @Override
                     public void notifyRollback() {
                        if (StandardOrganizationServicesManager.DEBUG && DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
                           StandardOrganizationServicesManager.LOG.report("Handling rollback of group members removal for the group : " + groupCopy.getName());
                        }

                        StandardOrganizationServicesManager.logger.error("Handling rollback of group members removal for the group <" + groupCopy.getName() + ">", new Exception("Stack Trace"));
                        boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

                        try {
                           StandardOrganizationServicesManager.this._removeCachedMembersFromParents(groupCopy);
                           PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(groupCopy);
                           Iterator memberIter = groupMembers.persistableIterator();

                           while(memberIter.hasNext()) {
                              WTPrincipal mem = (WTPrincipal)memberIter.next();
                              StandardOrganizationServicesManager.this._removeCachedParents(mem);
                           }
                        } catch (WTException e) {
                           if (StandardOrganizationServicesManager.DEBUG) {
                              if (DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
                                 StandardOrganizationServicesManager.LOG.report("Unable to roll back group members removal for the group : " + groupCopy.getName());
                              }

                              if (DebugProperties.isException(StandardOrganizationServicesManager.class)) {
                                 StandardOrganizationServicesManager.LOG.exception(e);
                              }
                           }

                           StandardOrganizationServicesManager.logger.error("Unable to roll back group members removal for the group <" + groupCopy.getName() + ">", e);
                        } finally {
                           SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
                        }

                     }
                  });
                  // PRE_ADD fires inside the transaction, before the write, so a failing listener
                  // rolls everything back. ADD fires only after commit and cache reset.
                  this.createAndDispatchMembershipChangeEvent("PRE_ADD", groupMembers, group);
                  // Directory-backed groups receive members through the directory manager, using
                  // the repository and key from above. All other groups get membership link rows.
                  if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
                     OrganizationServicesHelper.ldapManager.addMembersToLdap(repository, groupID, group, groupMembers);
                  } else if (groupMembers.size() > 0) {
                     MembershipLinkServerHelper.createGroupMembershipLinks(group, groupMembers);
                  }

                  trx.commit();
                  trx = null;
                  // Caches are cleared only after commit. Until then, the parent cache that
                  // isMember reads first still reflects the membership from before the add.
                  this._removeCachedMembersFromParents(group);
                  PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);
                  Iterator memberIter = groupMembers.persistableIterator();

                  while(memberIter.hasNext()) {
                     WTPrincipal mem = (WTPrincipal)memberIter.next();
                     this._removeCachedParents(mem);
                  }

                  this.createAndDispatchMembershipChangeEvent("ADD", groupMembers, group);
                  // Holds only the principals newly added in this call, each once.
                  return (WTPrincipal[])groupMembers.toArray(new WTPrincipal[groupMembers.size()]);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
                  if (trx != null) {
                     // commit instead of rolling back when rollback is globally prevented
                     Object preventRollback = Transaction.getGlobalMap().get("PREVENT_TRANSACTION_ROLLBACK");
                     if (preventRollback != null && preventRollback.equals(Boolean.TRUE)) {
                        trx.commit();
                     } else {
                        trx.rollback();
                     }
                  }

               }
            } else {
               throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[]{group.getName()});
            }
         }
      } else {
         return new WTPrincipal[0];
      }
   }

   @Override
   public boolean removeMember(WTGroup group, WTPrincipal member) throws WTException, UserNotFoundException {
      return this.removeMember(group, member, true);
   }

   @Override
   public boolean isMember(LicenseGroups licenseGroups, WTPrincipal user) throws WTException {
      return LicenseGroupHelper.isMember(licenseGroups, user);
   }

   @Override
   public boolean isMember(WTGroup group, WTPrincipal member) throws WTException {
      // A disabled member is never reported as a member, and null arguments also give false.
      if (group != null && member != null && !member.isDisabled()) {
         if (!PersistenceHelper.isPersistent(group)) {
            group = (WTGroup)this._getPersistable(group, true);
         }

         ObjectIdentifier groupOID = PersistenceHelper.getObjectIdentifier(group);
         if (logger.isDebugEnabled()) {
            String groupDn = group.getDn(false);
            if (groupDn != null) {
               logger.debug(groupOID + " is '" + groupDn + "'");
            }
         }

         return this.isMember(groupOID, member);
      } else {
         return false;
      }
   }

   @Override
   public boolean isMember(WTPrincipalReference reference, WTPrincipal principalToCheck) throws WTException {
      // The reference's key is used directly as the group OID.
      ObjectIdentifier groupOID = (ObjectIdentifier)reference.getKey();
      return this.isMember(groupOID, principalToCheck);
   }

   @Override
   public boolean isMember(ObjectIdentifier groupOID, WTPrincipal member) throws WTException {
      if (groupOID != null && member != null && !member.isDisabled()) {
         if (!PersistenceHelper.isPersistent(member)) {
            member = this._getPersistable(member, true);
         }

         ObjectIdentifier memberOID = PersistenceHelper.getObjectIdentifier(member);

         try {
            String group_str = null;
            String member_str = null;
            // Debug labels are built only when debug logging is on. The member is shown by DN, or
            // by OID when it has no DN.
            if (logger.isDebugEnabled()) {
               group_str = groupOID.toString();
               member_str = member.getDn(false);
               if (member_str == null) {
                  member_str = memberOID.toString();
               }
            }

            Map parents = null;
            // A persistent member's parents are cached by OID. A member held only in the directory
            // is looked up by its DN and repository.
            if (PersistenceHelper.isPersistent(member)) {
               parents = PrincipalCacheUtil.getParentGroups(PersistenceHelper.getObjectIdentifier(member));
            } else if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(member)) {
               parents = PrincipalCacheUtil.getParentGroups(new DirectoryKey(member.getDn(), member.getRepository()));
            }

            if (parents != null) {
               if (logger.isDebugEnabled()) {
                  logger.debug("test membership by comparing group against " + parents.size() + " cached parents");
               }

               // When a parent cache exists for the member, it is the whole answer. A miss returns
               // false here, and the group's member lists are never consulted.
               if (parents.get(groupOID) != null) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("'" + member_str + "' is a member of group " + group_str);
                  }

                  return true;
               }

               if (logger.isDebugEnabled()) {
                  logger.debug("'" + member_str + "' is NOT a member of group " + group_str);
               }

               return false;
            }

            boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               // Users are checked against the group's flattened member set. Groups are searched
               // level by level through immediate members.
               if (member instanceof WTUser) {
                  Map cachedMembers = PrincipalCacheUtil.getGroupMembers(groupOID);
                  if (cachedMembers != null) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("test membership by comparing principal against " + cachedMembers.size() + " cached members");
                     }

                     // A cached deep-member map is treated as complete in the same way. A miss
                     // falls through to false without expanding the group.
                     if (cachedMembers.get(memberOID) != null) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  } else {
                     logger.debug("test membership by comparing principal against members");
                     if (this._members((WTGroup)this.getPrincipal(groupOID), true, (HashSet)null, false).contains(member)) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  }
               } else {
                  Map immediateMembers = PrincipalCacheUtil.getImmediateGroupMembers(groupOID);
                  HashSet subgroups;
                  if (immediateMembers != null) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("test membership by comparing principal against " + immediateMembers.size() + " cached members");
                     }

                     if (immediateMembers.get(memberOID) != null) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }

                     // Only group entries are kept, so the nested search below descends into
                     // subgroups alone.
                     subgroups = new HashSet(immediateMembers.size());
                     Iterator memMem = immediateMembers.keySet().iterator();

                     while(memMem.hasNext()) {
                        ObjectIdentifier memOid2 = (ObjectIdentifier)memMem.next();
                        if (memOid2 != null && WTGroup.class.isAssignableFrom(memOid2.getClass())) {
                           subgroups.add(memOid2);
                        }
                     }
                  } else {
                     HashSet members = this._members((WTGroup)this.getPrincipal(groupOID), false, (HashSet)null, false);
                     if (members.contains(member)) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }

                     subgroups = new HashSet(members.size());
                     Iterator memMem = members.iterator();

                     while(memMem.hasNext()) {
                        WTPrincipal mem = (WTPrincipal)memMem.next();
                        if (mem instanceof WTGroup) {
                           subgroups.add(PersistenceHelper.getObjectIdentifier(mem));
                        }
                     }
                  }

                  // look for the principal in the nested groups
                  boolean dbg = logger.isDebugEnabled();
                  Iterator memMem1 = subgroups.iterator();

                  while(memMem1.hasNext()) {
                     ObjectIdentifier mem2 = (ObjectIdentifier)memMem1.next();
                     // The member also matches when it is one of these subgroups itself. The
                     // recursion depends on the group graph having no cycles, and addMembers
                     // rejects any addition that would close one.
                     if (mem2 != null && (memberOID.equals(mem2) || this.isMember(mem2, member))) {
                        if (dbg) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  }
               }

               if (logger.isDebugEnabled()) {
                  logger.debug("'" + member_str + "' is NOT a member of group " + group_str);
               }

               return false;
            } finally {
               SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
            }
         } catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException)e;
            }

            throw new WTException(e);
         }
      } else {
         return false;
      }
   }

   @Override
   public Enumeration members(WTGroup group) throws WTException {
      // Defaults to a deep listing that includes nested members.
      return this.members(group, true);
   }

   @Override
   public Enumeration members(WTGroup group, boolean deep) throws WTException {
      return this.members(group, deep, false);
   }

   @Override
   public Enumeration parentGroups(WTPrincipal subject) throws WTException {
      return this.parentGroups(subject, true);
   }

   @Override
   public Map parentGroupMap(WTPrincipal subject) throws WTException {
      boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         // Runs with access enforcement off, so parents are gathered regardless of what the caller
         // may read. addMembers compares the keys of this map with member OIDs.
         return this._parentGroups(subject, (String)null, (String)null, (HashSet)null, (HashMap)null, (HashMap)null, true);
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
      }
   }


	/**
	Get a user's organization.
	@param principal the WTUser or WTGroup.
	@return the organization, if any, that is associated with the input
	principal.
	@exception wt.util.WTException
	**/

	public WTOrganization getOrganization(WTPrincipal principal)
		throws WTException {
		// The cached organization is tried first. When it is absent or fails the read check, it is
		// looked up again, and a result that still fails the check yields null rather than an
		// exception.
		WTOrganization org =
			PrincipalCacheUtil.getOrganization(principal);
		if (checkAccess(org, AccessPermission.READ)) {
			return org;
		} else if (principal instanceof WTUser) {
			org = getOrganizationForUser((WTUser) principal);
			if (checkAccess(org, AccessPermission.READ)) {
				return org;
			} else {
				return null;
			}
		} else {
			org = getOrganizationForGroup(principal);
			if (checkAccess(org, AccessPermission.READ)) {
				return org;
			} else {
				return null;
			}
		}
	}

	/**
	Get a user's organization.  This method bypasses access control.
	@param user the user .
	@return the organization, if any, that is associated with the input
	user.
	@exception wt.util.WTException
	**/

	private WTOrganization getOrganizationForUser(WTUser user)
		throws WTException {
		// org is the return object.
		WTOrganization org = null;
		String orgName = null;
		Enumeration e = null;
		// The adaptor configured for the user's repository takes precedence over the organization
		// name stored on the user.
		String repository = user.getRepository();
		if(repository != null){
			// Get the organization Adaptor to be used for user setting.
			orgName = OrganizationServicesHelper.getOrgAdaptorForService(repository);
		} 
		if(orgName == null){
			orgName = user.getOrganizationName();
		}
		// A null or blank name skips the name lookup and falls through to the structural or
		// no-organization handling.
		if (orgName != null && orgName.trim().length() > 0) {
			ObjectIdentifier oid=null;			
			// Holds a hit only when a previous lookup of this name stored a key and the cache
			// still holds a WTOrganization under it. Otherwise the directory is queried again.
			DirectoryKey key=(DirectoryKey) orgKeyTable.get(orgName);
			if(key != null){
				WTPrincipal p=PrincipalCacheUtil.getPrincipal(key);
				if(p != null && (p instanceof WTOrganization)){
					WTOrganization cachedOrg=(WTOrganization) p;
					PrincipalCacheUtil.cacheUsersOrganization(user,cachedOrg);
					return cachedOrg;
				}
			}
			e = _queryPrincipals(WTOrganization.class, "name",
				orgName,
				OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null),
				true, false);
			while (e.hasMoreElements()) {
				WTOrganization ne = (WTOrganization) e.nextElement();
				// Only top-level organizations (no superior) count. Subordinates with the same
				// name are ignored, but two top-level matches make the name ambiguous and throw.
				if (ne.getSuperior() == null) {
					if (org == null) {
						org = ne;
					} else {
						AmbiguousPrincipalException ape =
							new AmbiguousPrincipalException(null,
								"wt.org.orgResource",
								orgResource.AMBIGUOUS_GROUP,
								new Object[] {orgName});
						throw ape;
					}
				}
			}
			if (org != null) {
				// A non-persistent org is made persistent first, because its object identifier is
				// the cache key.
				if (!PersistenceHelper.isPersistent(org)) {
					org = (WTOrganization) this._getPersistable(org, true);
				} 
				//need to add org to cache, based on oid
				oid = PersistenceHelper.getObjectIdentifier(org);
				WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
				if(pCache == null)
					PrincipalCacheUtil.cachePrincipal(oid, org);
				PrincipalCacheUtil.cacheUsersOrganization(user, org);
				// Record the directory key under the org name so the next lookup of this name
				// resolves through the cache check above without a query.
				DirectoryKey key1 = new DirectoryKey(org.getDn(), 
					org.getRepository());
				PrincipalCacheUtil.cacheDirectoryKey(key1, 
					PersistenceHelper.getObjectIdentifier(org));
				orgKeyTable.put(orgName,key1);
			} else {
				return null;
			}
		} else if(STRUCTURAL_ORGS_ENABLED){
			return getStructuredOrganization(user);
		} else {
			ObjectIdentifier uid = user.getPersistInfo().getObjectIdentifier();
			if (principalCache.hasUserWithoutOrg(uid))
				return null;
		}
		return org;
	}	
	
	
	
	private WTOrganization getStructuredOrganization(WTPrincipal principal) throws WTException
	{
		Enumeration structuredOrgs;
		WTContainerRef wc = WTContainerHelper.getExchangeRef();
		DirectoryContextProvider dcp;
		String dn;
		int ind;

		// Without an exchange container, the default directory context is searched.
		if(wc == null)
			dcp = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null);
		else
		{
			dcp = wc.getContainer().getContextProvider();
		}
		// Candidates are organizations with any supportingServices value.
		structuredOrgs =
				this.queryPrincipals(WTOrganization.class, "supportingServices='*'", dcp);

		if((dn = principal.getDn()) == null)
			return null;

		// strip the first unescaped RDN to get the parent dn
		do
		{
			// Strip the first RDN to get the parent dn, for example "cn=Smith\, J,ou=eng,o=acme"
			// becomes " J,ou=eng,o=acme" on the first pass and then "ou=eng,o=acme". A comma
			// preceded by a backslash is part of the value, so scanning continues. A dn with no
			// comma has the empty root as its parent.
			ind = dn.indexOf(',');
			if(ind == -1)
			{
				dn = "";
				break;
			}
			if(ind < 1 || dn.charAt(ind-1) != '\\')
			{
				dn = dn.substring(ind+1);
				break;
			}
			dn = dn.substring(ind+1);
		}
		while (true);//escaped -> substring again

		// The parent dn is normalized the same way as the search bases so the string comparisons
		// below line up.
		dn = OrganizationServicesServerHelper.normalizeDn(dn);
		while(structuredOrgs.hasMoreElements())
		{
    		WTOrganization org = (WTOrganization)structuredOrgs.nextElement();
    		String[] services = org.getSupportingServices();

    		for(int j = 0; j < services.length; j++)
    		{
        		String service = services[j];
        		String scope = org.getSearchScope(service);
				String base = OrganizationServicesServerHelper.normalizeDn(org.getSearchBase(service));
				// Services lacking a search base or scope cannot place the principal and are
				// skipped.
				if(base != null && scope != null)
        		{
	        		// && binds tighter than ||, so an org matches when its search base equals the
	        		// parent dn under any scope, or lies above it under "subtree" scope. For
	        		// example, base "o=acme" matches parent "ou=eng,o=acme" only with subtree
	        		// scope. The first matching org in enumeration order wins.
	        		if(base.equals(dn) || scope.equalsIgnoreCase("subtree") && dn.endsWith(","+base))
	        		{
						if (!PersistenceHelper.isPersistent(org)) 
						{
							org = (WTOrganization) this._getPersistable(org, true);
							//need to add org to cache, based on oid
							ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(org);
							WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
							if(pCache == null)
								PrincipalCacheUtil.cachePrincipal(oid, org);
						} // end if (!org.isPersisted())
						PrincipalCacheUtil.cacheUsersOrganization(principal, org);
						return org;
	        		}
        		}
    		}
		}
		return null;
	}
	
	/**
	Get a group's organization.  This method bypasses access control.
	@param group the group.
	@return the organization, if any, that is associated with the input
	group.
	@exception wt.util.WTException
	**/

	private WTOrganization getOrganizationForGroup(WTPrincipal group)
		throws WTException {
		try
		{
			// If the object is stored in LDAP, ask the LDAP server for
			// the information.
			if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
				String dn = group.getDn();
				if (dn == null)
					return null;
				String service = group.getRepository();
				if (service == null) // assume service is first suffix of dn.
					service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
				// get the dn prefix needed to qualify the org dn.
				String orgDnName = (String) OrganizationServicesHelper.getAttributeMap(
					service, WTOrganization.class).get("name");

				// Walk up the ancestors of the group's dn. Stop at the root, at a dn with no '=',
				// or once the parent belongs to a different service than the group. The first
				// ancestor whose RDN attribute is the one mapped to the org name, and which reads
				// back as a WTOrganization, is returned.
				while (true) {
					dn = _getParentDn(dn);
					if (dn.equals(""))
						break;
					int index = dn.indexOf('=');
					if (index == -1)
						break;
					String serv =
					OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
					if (!service.equalsIgnoreCase(serv))
						break;
					String attr = dn.substring(0, index).trim();
					if (attr.equalsIgnoreCase(orgDnName)) {
						WTPrincipal org = _readPrincipal(dn, service);
						if (org != null && org instanceof WTOrganization) {
							WTOrganization realOrg = (WTOrganization) org;
							if (!PersistenceHelper.isPersistent(realOrg)) {
								realOrg = (WTOrganization) this._getPersistable(realOrg, true);
								//need to add org to cache, based on oid
								ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(realOrg);
								WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
								if(pCache == null)
									PrincipalCacheUtil.cachePrincipal(oid, realOrg);
							} // end if (!org.isPersisted())
							PrincipalCacheUtil.cacheUsersOrganization(group, realOrg);
							return realOrg;
						}
					}
				} // end while
				// No ancestor qualified, so the group is recorded as having no organization and
				// null is returned.
				ObjectIdentifier uid=group.getPersistInfo().getObjectIdentifier();
				principalCache.addUserWithoutOrgs(uid);
			} else // stored in container not LDAP
			{
				// A principal not stored in LDAP must be a WTGroup here. Any exception, including
				// a failed cast, leaves through the catch as a WTException.
				OrgContainer cont = WTContainerHelper.service.getOrgContainer(
					(WTGroup) group);
				if (cont == null)
					return null;
				WTOrganization org = cont.getOrganization();
				if (!PersistenceHelper.isPersistent(org)) {
					org = (WTOrganization) this._getPersistable(org, true);
					//need to add org to cache, based on oid
					ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(org);
					WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
					if(pCache == null)
						PrincipalCacheUtil.cachePrincipal(oid, org);
				} 
				PrincipalCacheUtil.cacheUsersOrganization(group, org);
				return org;
			}
		}catch(Exception ex)
		{
			// A WTException passes through unchanged and any other exception is wrapped, the same
			// pattern used by the service lookups below.
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}
		return null;
	}

	/**
	Find an organization by its name.
	@param name the name.
	@param context the directory context.
	@return an organization with the given name.
	@exception wt.util.WTException
	**/

	public WTOrganization getOrganization(String name,
		DirectoryContextProvider context) throws WTException {
		return (WTOrganization) _queryPrincipal(WTOrganization.class,
			"name", name,
			context, false);
	} // end getOrganization()

	/**
	Find one or more organizations by its name.
	@param name the name.
	@param context the directory context.
	@return an enumeration of <tt>WTOrganization</tt> objects with the
	given name.
	@exception wt.util.WTException
	@see #getOrganization(String,DirectoryContextProvider)
	**/

	public Enumeration getOrganizations(String name,
		DirectoryContextProvider context) throws WTException {
		return _queryPrincipals(WTOrganization.class, "name", name, context,
			false, true);
	} // end getOrganizations()
	
	/**
	Find a list of organizations using wildcards in the given organization
	key.
	@param name the attribute to search on.
	@param wildcarded_key the name of the organization to search for.  This string
	can contain wildcards.
	@param context the directory context.
	@return an enumeration of <tt>WTOrganization</tt>'s.
	@exception wt.util.WTException
	**/

	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key,
		DirectoryContextProvider context) throws WTException
	{
		Enumeration e = null;
		String like = OrganizationServicesServerHelper.translateSQLWildcards(wildcarded_key);
		e = _queryPrincipals(WTOrganization.class, name, like,
		 context, false, true);
		return e;
	} // end findLikeOrganizations()
	
	/**
	Find a list of organizations using wildcards in the given organization
	key.
	@param name the attribute to search on.
	@param wildcarded_key the name of the organization to search for.  This string
	can contain wildcards.
	@param context the directory context.
	@param allServices <tt>true</tt> to search the subtree, <tt>false</tt> to search one level.
	@return an enumeration of <tt>WTOrganization</tt>'s.
	@exception wt.util.WTException
	**/

	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key, DirectoryContextProvider context,
		boolean allServices) throws WTException
	{
		return findLikeOrganizations(name, wildcarded_key, context, allServices, true);
	}
	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key, DirectoryContextProvider context,
		boolean allServices, boolean allowDuplicates) throws WTException
	{
		Enumeration e = null;
		String like = OrganizationServicesServerHelper.translateSQLWildcards(wildcarded_key);
		// wrap the context to set the search scope
		String scopeString = allServices ? "subtree" 
			: "onelevel";
		GenericDirectoryContextProvider scopeContext = new GenericDirectoryContextProvider(
			context, new String[] { scopeString } );
		e = _queryPrincipals(WTOrganization.class, name, like,
		 scopeContext, false, allowDuplicates);
		return e;
	} // end findLikeOrganizations()
	
	/**
	Finds the superior organization for the specified organization.
	@param org The organization whose superior is to be obtained
	@return the superior, or null if none is found.
	@see OrganizationServicesManager#getSubordinates(WTOrganization)
	**/
	public WTOrganization getSuperior(WTOrganization org)
			throws WTException 
	{
	   // An organization is not a WTUser, so unless its organization is cached this resolves
	   // through the group path: the nearest readable ancestor entry mapped as an organization.
	   return (WTOrganization)getOrganization((WTPrincipal)org);
	
	} // end getSuperior()


	/**
	Finds the subordinate organizations for the specified organization.
	@param org The organization whose subordinates are to be returned
	@return the subordinates.
	@see wt.org.OrganizationServicesManager#getSuperior(WTOrganization)
	**/
	public Enumeration getSubordinates(WTOrganization org)
			throws WTException 
	{
		ObjectVector orgs = new ObjectVector();
		// A disabled organization, or one without a dn or repository, has no subordinates and
		// yields an empty enumeration.
		if(org.isDisabled()){
			return orgs.elements();
		}
		try {
			DirectoryKey key=null;
			String dn=org.getDn();
			String repository=org.getRepository();
			if(dn == null || repository == null){
				return orgs.elements();
			}
			//get the orgs one level below this organization
			Enumeration e=findLikeOrganizations("name","*",org,false,false);
			if(e != null){
				while(e.hasMoreElements()){
					WTPrincipal p=(WTPrincipal) e.nextElement();
					if(!orgs.contains(p))
						orgs.addElement(p);
				}
				key=new DirectoryKey(dn,repository);
				WTPrincipal orgInCache=PrincipalCacheUtil.getPrincipal(key);
				if(orgInCache==null){
					if(!PersistenceHelper.isPersistent(org)){
						org=((WTOrganization) this._getPersistable(org,true));
					} 
					PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(org),org);
				}
			}
			e=getDomainsForPrincipals(orgs,AccessPermission.READ);
			return e;
		} catch(Exception ex){
			throw new WTException(ex);
		}
		
	} // end getSubordinates()
	
	
	/**
	 * Get the service of default directory context
	 * @return a service, or null if there is no default adapter
	 **/
	public String getDefaultDirectoryService() throws WTException
	{
		try
		{
			String jp=DirContext.getDefaultJNDIAdapter();
			if(jp == null)
				return null;
			return DirContext.getPrimaryName(jp);
		}catch(Exception e)
		{
			if(e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e);
		}
	}
	
	/**
     * Get all available service ids, as understood by
     * <code>DirContext</code>.
     *
     * @return an array of the names of all available services
     * @exception WTException on error
     */
    public String[] getDirectoryServiceNames() throws WTException
    {
    	try
    	{
    		// The display names come back in the same order as the service ids.
    		String result[] = OrganizationServicesHelper.ldapManager.getAllServices();
    		String names[] = new String[result.length];
    		for(int i = 0; i < result.length; i++)
    		{
    			names[i] = DirContext.getDisplayName(result[i]);	
    		}
    		return names;
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    /**
     * Get the display name of the LDAP service.
     *        
     * @param id service name
     * @return String display name
     * @exception WTException on error
     */
    public String getDirectoryServiceName(String id) throws WTException
    {
    	try{
    		return DirContext.getDisplayName(id);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    /**
     * Get the name of the directory service of the given dn.
     *        
     * @param dn dn
     * @return String service name
     * @exception WTException on error
     */
    public String getDirectoryServiceNameByDn(String dn) throws WTException
    {
    	try
    	{
    		return DirContext.getJNDIAdapterOfDN(dn);    
        }
        catch(Exception e)
        {
        	if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
        }
    }
    
    /**
     * Get DN from specific Directory Service
     *        
     * @param id service name
     * @return String dn
     * @exception WTException on error
     */
    public String getDirectoryServiceDn(String id) throws WTException
    {
    	try{
    		return DirContext.getDn(id);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    public String getDirectoryServiceOfDn(String dn) throws WTException
    {
    	try{
    		return DirContext.getJNDIAdapterForDN(dn);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
        
    
    
	/**
	 * Get the directory service based on the name of the service
	 * @param name of the service
	 * @return matched directory service
	 * @exception OrganizationServicesException if there is no matched service
	 **/
	public DirectoryService getDirectoryService(String name) throws WTException
	{
		try{
			String jp=DirContext.getPrimaryName(name);
			// An unknown service name is reported with the name as the message argument.
			if(jp == null)
				throw new OrganizationServicesException(null,
						"wt.org.orgResource", orgResource.UNKNOWN_DIRECTORY_SERVICE, new Object[]{name});
			String bs=DirContext.getJNDIAdapterSearchBase(jp);
			String sc=DirContext.getJNDIAdapterSearchScope(jp);
			return new DirectoryService(jp,bs,sc);
		}catch(Exception ex)
		{
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}
	}

	/**
	 * Get the dn for a name under the search base of the service.
	 * @param name the name
	 * @param type the principal class
	 * @param service the service, default service if null
	 * @return dn name, null if can not be found.
	 **/
	public String getDnForName(String name, Class type, String service) throws WTException
	{
		try{
			if(service == null)
				service=getDefaultDirectoryService();
			String attr=(String) OrganizationServicesHelper.getAttributeMap(service,type).get("name");
			// When the name attribute is "dn" or the task object, the name already is the dn and
			// is returned as given.
			if(attr.equalsIgnoreCase("dn") || attr.equalsIgnoreCase(LdapServices.TASK_OBJECT)){
				return name;
			} else {
				String obj=DirContext.getJNDIAdapterSearchBase(service);
				// A service without a search base yields null instead of a partial dn.
				if(obj == null)
					return null;
				// For example, attribute "uid", name "jdoe" and search base "ou=people,o=acme"
				// give "uid=jdoe,ou=people,o=acme".
				String ret=attr+'='+FederationUtilities.escapeDn(name)+','+obj;
				return ret;
			}
		}catch(Exception ex){
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}		
	}

	public AttributeHolder createAttributeHolder() throws WTException
	{
		try{
			return (AttributeHolder)ATTRIBUTE_HOLDER_CLASS.newInstance();
		}catch(Exception e)
		{
			throw new WTException(e);
		}
	}
	
 
    /**
     * Method for returning an enumeration of locale-objects, holding the user languages. 
     * @return Enumeration of supported user language Locale-Objects
    **/
    public Enumeration getUserLanguages() throws WTException{
		EnumeratorVector result = new EnumeratorVector();
		
		if(LANGUAGES != null)
		{
			Locale locale = null; 
			String token = null;
			
			// Each comma-separated entry splits on "_" into language, country and variant. For
			// example, "de,en_US,ja_JP_JP" gives Locale("de"), Locale("en","US") and
			// Locale("ja","JP","JP"). A null LANGUAGES gives an empty enumeration.
			StringTokenizer st = new StringTokenizer(LANGUAGES, ",", false);
			while(st.hasMoreElements())
			{
				token = st.nextToken();
				StringTokenizer stl = new StringTokenizer(token, "_", false);
				int tcount = stl.countTokens();
				if(tcount == 1)
				{
					locale =  new Locale(token, "");
				}else
				if(tcount == 2)
				{
					String lang = stl.nextToken();
					String country = stl.nextToken();
					locale =  new Locale(lang, country);
										
				}else
				if(tcount == 3)
				{
					String lang = stl.nextToken();
					String country = stl.nextToken();
					String variant = stl.nextToken();
					locale =  new Locale(lang, country, variant);					
				}
				
				result.addElement(locale);
				if(logger.isDebugEnabled())
					logger.debug("added language " + locale.getDisplayName());
			}
		}
		return result;
	}
    
         
     public ObjectReference setUserElectronicIdentificationEnabled(
    		 ObjectReference e_id, boolean isEnabled) throws WTPropertyVetoException, WTException {
    	 ElectronicSignature esignature = (ElectronicSignature)e_id.getObject();
    	 
    	 // The signature is written only when its state changes. A fresh reference is returned
    	 // either way.
    	 if(esignature.isActive() != isEnabled){
    		 esignature.setActive(isEnabled);
    		 PersistenceServerHelper.manager.update(esignature);
    		 // Refresh so the returned reference carries the persisted state.
    		 esignature = (ElectronicSignature)PersistenceHelper.manager.refresh(esignature);
    	 }
    	 
    	 e_id = ObjectReference.newObjectReference(esignature);
    	 
    	 return e_id;
     }
     
     
     public Hashtable getUserElectronicIdentificationInfo(boolean showEnabledOnly, WTUser user) throws PropertyVetoException, QueryException, WTException {
         Hashtable e_id_set = new Hashtable(10);
         Object result = queryUserElectronicIdentification(showEnabledOnly, user);
         QueryResult e_idents = null;
     	 // A null query result gives an empty table, while zero rows give null, so callers must
     	 // handle both. Entries are keyed by signature name, so a later signature with the same
     	 // name replaces an earlier one.
     	 if( result != null ){
             e_idents = (QueryResult) result;
             if( e_idents.size() == 0 ){
             	e_id_set = null;
             }else{
             	//populate a Hashtable of ElectronicIdentificationInfo objects
             	while(e_idents.hasMoreElements()){
             		ElectronicSignature esignature = (ElectronicSignature)e_idents.nextElement();
             		ElectronicIdentificationInfo e_id = populateElectronicIdentificationInfo(esignature);
             		// Signatures for which no info object could be built are left out.
             		if(e_id != null){
             			e_id_set.put(esignature.getName(), e_id);
             		}
         		}
             }
         }
         return e_id_set;
     }
     
     public WTPrincipal setRepairNeededToTrue(WTPrincipal principal) throws WTException
     {
         WTPrincipal lockedPrincipal = null;
         Transaction t = new Transaction();
         // Access enforcement is off for the whole repair and is restored in the finally block,
         // even on failure.
         boolean old=SessionServerHelper.manager.setAccessEnforced(false);
         try {
             // The principal is put under IGNORE_MISSING_DN before the transaction starts, so it
             // is in place for the lock, refresh and update below.
             Transaction.getGlobalMap().put(IGNORE_MISSING_DN,principal);
             t.start();
             PersistenceServerHelper.manager.lock(principal,10,2);
             lockedPrincipal = (WTPrincipal)PersistenceHelper.manager.refresh(principal);
             // Cached members and parents are dropped only when the flag changes from false to
             // true. A principal already flagged is just written again.
             boolean ex = lockedPrincipal.isRepairNeeded();
             lockedPrincipal.setRepairNeeded(true);
             PersistenceServerHelper.manager.update(lockedPrincipal);
             if(!ex)
             {
            	if(lockedPrincipal instanceof WTOrganization)
            		PrincipalCacheUtil.removePrincipal((WTPrincipal)null);
            	else
            	{
           			// remove the principal from the cached members of its parents
            		_removeCachedMembersFromParents(lockedPrincipal);
            		// remove the cached parents of the principal
            		_removeCachedParents(lockedPrincipal);
            		PrincipalCacheUtil.removePrincipal(lockedPrincipal);
            	}
             }
             t.commit();
         	// Clearing t tells the finally block that the commit succeeded, so no rollback runs.
         	t=null;
         }catch(Exception e)
         {
                throw new WTException(e);
         }
         finally {
                 if(t!=null)
                         t.rollback();
                 SessionServerHelper.manager.setAccessEnforced(old);
         }
         return lockedPrincipal;
     }
     
     public Hashtable getUserElectronicIdentification(boolean showEnabledOnly, WTUser user) throws QueryException, WTException {
         Hashtable e_id_set = new Hashtable(10);
         Object result = queryUserElectronicIdentification(showEnabledOnly, user);
         QueryResult e_idents = null;
     	 if( result != null ){
             e_idents = (QueryResult) result;
             if( e_idents.size() == 0 ){
             	e_id_set = null;
             }else{
             	//populate a Hashtable of ElectronicSignature objects
             	while(e_idents.hasMoreElements()){
             		ElectronicSignature esignature = (ElectronicSignature)e_idents.nextElement();
             		e_id_set.put(esignature.getName(), esignature);
         		}
             }
         }
         return e_id_set;
     }
	
     public WTUser resolveUserByEmail(String attrValue) throws WTException
     {
    	 WTUser user = null;
    	 ArrayList matches = resolveUserByEmail(attrValue, false);
    	 if(matches != null)
    	 {
    		 // More than one user with this address is logged together with the matches and thrown
    		 // as ambiguous. No match returns null.
    		 if(1 < matches.size())
    		 {
    			 if(logger.isDebugEnabled())
    				 logger.debug("More results than expected <"+matches.size()+">");
    			 StringBuffer msg = new StringBuffer();
    			 msg.append("\n").append(new PropertyDisplayName( WTUser.class.getName(), "eMail" )).append(": ").append(attrValue);
    			 AmbiguousPrincipalException ex = new AmbiguousPrincipalException( null, "wt.org.orgResource", "AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY", null);
    			 OrganizationServicesServerHelper.logAmbiguousPrincipalException(ex, msg.toString(), new WTArrayList(matches));
    			 throw ex;
    		 }
    		 if(1 == matches.size())
    			 user = (WTUser)matches.get(0);
    	 }
    	 return user;
     }

	public ArrayList createPendingUser(String userName) throws WTException {
		// Uses the same lookup as resolveUserByEmail, with the flag set to true, and returns every
		// match.
		return resolveUserByEmail(userName, true);
	}

	/**
	 * Resolves the users with the given email address, optionally creating a
	 * pending user when none is found.
	 */
	private ArrayList resolveUserByEmail(String userEmail, boolean createNew) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("resolveUserByEmail: email is <" + userEmail + ">, and " + "createIfNeeded is <" + createNew + ">");
		}

		// Null or blank input returns null rather than an empty list.
		if (userEmail == null || userEmail.trim().isEmpty()) {
			return null;
		}
		// The address is lowercased before lookup, because stored addresses are lowercase.
		userEmail = userEmail.toLowerCase();// email addr are all in lowercase.
		// Lookups run as administrator in a fresh session context, and the caller's context is
		// restored in finally.
		SessionContext prevContext = SessionContext.newContext();
		try {
			SessionHelper.manager.setAdministrator();
			ArrayList result = new ArrayList();

			Enumeration enumtemp = findLikeUsers("eMail", userEmail,
					OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null));

			// Directory matches take precedence. The database is searched only when the directory
			// has none, and a pending user is created only when both come up empty.
			if (enumtemp.hasMoreElements()) {
				boolean debug = logger.isDebugEnabled();
				while (enumtemp.hasMoreElements()) {
					WTUser usertemp = (WTUser) enumtemp.nextElement();
					// A directory entry that has a repository but is not yet persistent is
					// replaced with the result of _getPersistable.
					if (usertemp.getRepository() != null && !PersistenceHelper.isPersistent(usertemp)) {
						usertemp = (WTUser) _getPersistable(usertemp, true);
					}
					if (debug) {
						logger.debug("resolveUserByEmail found existing user " + (usertemp != null ? usertemp.toString() : "null"));
					}
					result.add(usertemp);
				}
				return result;
			}

			// Not found in the directory, so look in the internal database
			WTUser theDBUser = QueryPrincipalsServerHelper.findPersistedUser(null, userEmail, null, null, null, Boolean.TRUE, Boolean.FALSE);
			if (theDBUser != null) {

				result.add(theDBUser);

				if (logger.isDebugEnabled()) {
					logger.debug("resolveUserByEmail found existing internal user " + (theDBUser != null ? theDBUser.toString() : "null"));
				}
				return result;
			}

			if (createNew) {
				// The user was not found in either the authentication service or
				// our internal database. Create a new pending user.
				WTUser newUser = _createPendingUser(userEmail);
				if (logger.isDebugEnabled()) {
					logger.debug("resolveUserByEmail create new user " + (newUser != null ? newUser.toString() : "null"));
				}
				result.add(newUser);
			}

			// With createNew false and no match, the list is empty rather than null.
			return result;

		} finally {
			SessionContext.setContext(prevContext);
		}
	}

	/**
	 * Creates a replicated user.
	 * 
	 * @param name
	 *            The authentication name of user to create.
	 * @param fullName
	 *            The full name of user to create; required.
	 * @param desc
	 *            Optional last name for the user.
	 * @param email
	 *            Optional email address for the user.
	 * @return The replicated user that was created.
	 */
	@Override
	public WTUser createReplicatedUser(String name, String fullName, String desc, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" " + "Creating Replicated User with email: " + email + " userName: " + name + " fullName: " + fullName);
		}
		// Enforcement is off for the creation and always restored to its previous value in
		// finally.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTUser result = null;
			result = WTUser.newWTUser(name, true);
			result.setStatus(PrincipalStatus.REPLICATED);
			// The missing full name is rejected after the in-memory user exists but before
			// anything is persisted.
			if (fullName == null || fullName.trim().length() == 0) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", orgResource.FULL_NAME_REQUIRED, new Object[] { name });
				throw ex;
			}
			// The email is trimmed and lowercased, and a blank value is stored as null.
			if (email != null) {
				email = email.trim().toLowerCase();
				if (email.length() == 0) {
					email = null;
				}
				// setting null is OK
			}
			result.setEMail(email);
			result.setFullName(fullName);
			result.setLast(desc);
			return (WTUser) _createNewPrincipal(result);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * Creates a disabled replicated user.
	 * 
	 * @param name
	 *            The authentication name of user to create.
	 * @param fullName
	 *            The full name of user to create; required.
	 * @param desc
	 *            Optional last name for the user.
	 * @param email
	 *            Optional email address for the user.
	 * @return The replicated user that was created.
	 */
	@Override
	public WTUser createDisabledReplicatedUser(String name, String fullName, String desc, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" " + "Creating Disabled Replicated User with email: " + email + " userName: " + name + " fullName: " + fullName + " lastName: " + desc);
		}
		// Full name is checked before the transaction starts, so a bad request writes nothing.
		if (fullName == null || fullName.trim().length() == 0) {
			OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", orgResource.FULL_NAME_REQUIRED, new Object[] { name });
			throw ex;
		}
		WTUser result = null;
		Transaction trans = new Transaction(); // to ensure atomic save and update
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			trans.start();
			// create uniquely-named user
			result = WTUser.newWTUser(name + "$" + System.currentTimeMillis(), true);
			result.setStatus(PrincipalStatus.REPLICATED);

			if (email != null) {
				email = email.trim().toLowerCase();
				if (email.length() == 0)
					email = null;
			}
			result.setEMail(email); // setting null is OK
			result.setFullName(fullName);
			result.setLast(desc);
			result.setDisabled(true);
			result = (WTUser) PersistenceHelper.manager.save(result);
			// rename the saved user to its real, mangled name
			WTUser decoy = result;
			decoy.setName(name);
			decoy.setName(decoy._mangleName());
			result = (WTUser) PersistenceHelper.manager.save(decoy);
			trans.commit();
			// Clearing trans marks the commit as done, so the finally block does not roll it back.
			trans = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trans != null)
				trans.rollback();
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
		return result;
	}

	@Override
	public WTUser findReplicatedUser(String[] name, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In findReplicatedUser() with userNames <" + (name != null && name.length > 0 ? Arrays.toString(name) : "null") + " >, email =<" + email + ">");
		}
		// Only users with REPLICATED status are matched.
		WTUser result = QueryPrincipalsServerHelper.findPersistedUser(name, email, null, null, PrincipalStatus.REPLICATED, Boolean.TRUE, Boolean.FALSE);

		if (logger.isDebugEnabled()) {
			logger.debug("In findReplicatedUser() result =<" + result + ">");
		}

		return result;
	}

	/**
	 * Finds the first user that matches the search criteria specified. When
	 * only user names are given, the principal cache is checked first.
	 * 
	 * @param userNames
	 *            The authentication names of the user to find.
	 * @param email
	 *            The email address of the user to find.
	 * @param fullName
	 *            The full name of the user to find.
	 * @param description
	 *            The description of the user to find.
	 * @param status
	 *            The status of the user to find.
	 * @param returnInternal
	 *            Passed to the database query.
	 * @param withOrgAttr
	 *            Passed to the database query; when true, the cache is
	 *            neither read nor updated.
	 * @return <code>WTUser</code> the first user found, or null.
	 */
	@Override
	public WTUser findPersistedUser(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr) throws WTException {
		WTUser result = null;

		// We use a more efficient method here for the normal case.
		// PART 1: check cache
		if (!withOrgAttr && (userNames != null && userNames.length > 0) && (email == null || email.trim().isEmpty()) && (fullName == null || fullName.trim().isEmpty())
				&& (description == null || description.trim().isEmpty())) {

			// Names are tried in order and the first cache hit decides the result.
			for (String userName : userNames) {
				if (userName != null && !userName.isEmpty()) {
					result = PrincipalCacheUtil.getAuthUser(userName);
					if (logger.isDebugEnabled()) {
						logger.debug("Auth name <" + userName + "> yielded user in cache <" + (result != null ? result.toString() : null) + ">");
					}
					if (result != null) {
						// Do one more check here
						if (AccessControlHelper.manager.hasAccess(result, AccessPermission.READ)) {
							return result; // Got it from the cache.
						} else {
							// An unreadable cache hit returns null without querying the database.
							return null; // Unauthorized request.
						}
					}
				}
			}
		}
		// PART 2: Not found in the cache so query the database
		result = QueryPrincipalsServerHelper.findPersistedUser(userNames, email, fullName, description, status, returnInternal, withOrgAttr);
		if (logger.isDebugEnabled()) {
			logger.debug("Query yielded user <" + (result != null ? result.toString() : null) + ">");
		}

		// PART 3: got the result so will add result to cache
		if (result != null && !withOrgAttr) {
			// The user is cached under its object identifier, and its authentication name is
			// mapped to that identifier. Each is added only when absent.
			ObjectIdentifier key = result.getPersistInfo().getObjectIdentifier();

			// Add User to Cache if not already there
			if (PrincipalCacheUtil.getPrincipal(key) == null) {
				PrincipalCacheUtil.cachePrincipal(key, result);
			}

			// Add authentication name if not already there
			AuthNameKey authKey = new AuthNameKey(result.getName());
			if (PrincipalCacheUtil.getPrincipal(authKey) == null) {
				PrincipalCacheUtil.cacheAuthNameKey(authKey, key);
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("Result returned is <" + (result != null ? result.toString() : null) + ">");
		}

		return result;
	}

	/**
	 * Finds all users that match the criteria specified and that the caller
	 * may read.
	 * 
	 * @param userNames
	 *            The authentication names of the users to find.
	 * @param email
	 *            The email address of the users to find.
	 * @param fullName
	 *            The full name of the users to find.
	 * @param description
	 *            The description of the users to find.
	 * @param status
	 *            The status of the users to find.
	 * @param returnInternal
	 *            Passed to the database query.
	 * @param withOrgAttr
	 *            Passed to the database query.
	 * @return <code>java.util.Enumeration</code> of the matching users.
	 */
	@Override
	public Enumeration findPersistedUsers(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr)
			throws WTException {
		Enumeration result = Collections.emptyEnumeration();

		// Query the object identifiers of the matching users
		ArrayList persitables = QueryPrincipalsServerHelper.queryUsersFromDB(userNames, email, fullName, description, status, returnInternal, withOrgAttr);

		if (logger.isDebugEnabled()) {
			logger.debug("Query yielded results <" + (persitables != null ? persitables.size() : "null") + ">");

		}

		WTHashSet set = new WTHashSet();
		ObjectIdentifier key;
		Iterator it = persitables.iterator();
		while (it.hasNext()) {
			key = (ObjectIdentifier) it.next();
			// Null identifiers from the query are skipped.
			if (key != null) {
				WTPrincipalReference prref = WTPrincipalReference.newWTPrincipalReference(key);
				set.add(prref);
			}
		}

		// When nothing matched, the empty enumeration is returned without an access filter call.
		if (set.size() > 0) {

			// Inflate the PrincipalReference (initialize)
			HashSet<WTPrincipal> list = inflatedMembers(set);

			// Get the domains for each inflated principal and filter out
			// principals we don't have read on
			result = AccessControlHelper.manager.filterObjects(_getDomainsForPrincipals(list), AccessPermission.READ).elements();

		}

		return result;
	}

	/**
	 * Repairs a principal that was renamed or moved in the directory. Among the
	 * persisted principals with the given name, the ones without a valid
	 * directory entry are considered; when there are several, the one whose
	 * Ufid object id matches <code>dnKey</code> is repaired.
	 * 
	 * @param displayName
	 *            - the name of the principal to repair
	 * @param newDN
	 *            - the new location (DN) of the <code>WTPrincipal</code>
	 * @param dnKey
	 *            - the old DN identifying the Ufid of the principal to repair;
	 *            required only when several principals qualify.
	 * @return the repaired principal
	 * @throws wt.org.AmbiguousPrincipalException
	 *             - if several principals qualify and no dnKey was given.
	 * @throws wt.org.OrganizationServicesException
	 *             - if the newDN is not valid or no principal can be repaired
	 */
	@Override
	public WTPrincipal repairPrincipal(String displayName, String newDN, String dnKey) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("StandardOrganizationServicesManager.repairPrincipal, oldName: " + displayName + ", and newDn: " + newDN);
		}

		try {
			// Validate that newDN exists in the service it belongs to
			if (!this.validateDn(newDN, OrganizationServicesHelper.ldapManager.getServiceForDn(newDN))) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[] { newDN });
				throw ex;
			}

			// Query the name from the database
			QuerySpec qs = new QuerySpec(WTPrincipal.class);
			SearchCondition sc = new SearchCondition(WTPrincipal.class, "name", "=", displayName, false);
			qs.appendWhere(sc);
			WTHashSet rset = new WTHashSet();
			WTCollection result = (WTCollection) PersistenceHelper.manager.find(qs, (ResultProcessor) rset);

			// If we don't find it in the database then we are in big trouble
			if (result.size() == 0) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[] { displayName });
				throw ex;
			}

			// Keep only the principals without a valid directory entry
			WTCollection temp = new WTHashSet();
			temp.addAll(result);
			validDirectoryEntries(temp);
			result.removeAll(temp);

			int size = result.size();
			if (size < 1) {
				// no entry left to repair
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", orgResource.NOTHING_TO_REPAIR, new Object[] { displayName });
				throw ex;
			} else if (size == 1) {
				// If we found only one entry then we just need to repair
				// that one and we don't need the user to tell us which
				// one was confused.
				WTPrincipal principal = (WTPrincipal) result.persistableIterator().next();
				// With a single candidate, dnKey is optional and is simply passed on as the old
				// DN.
				return fixUfid(newDN, principal, dnKey);
			} else {
				// If we found many then we need the user to tell us
				// which one got confused or we can't repair
				if (dnKey == null || dnKey.equals(""))
					throw new AmbiguousPrincipalException(null, "wt.org.orgResource", orgResource.AMBIGUOUS_GROUP, new Object[] { displayName });
				// The key is normalized and then matched case-insensitively against each Ufid
				// object id.
				String normalizedKey = OrganizationServicesServerHelper.normalizeDn(dnKey);
				WTKeyedHashMap map = FederatableServerHelper.service.getUfids(result);
				Iterator i = map.wtKeySet().persistableIterator();
				while (i.hasNext()) {
					WTPrincipal principal = (WTPrincipal) (i.next());
					Ufid ufid = (Ufid) map.get(principal);
					if (ufid.getObjectId().equalsIgnoreCase(normalizedKey)) {
						return fixUfid(newDN, principal, dnKey);
					}
				}
				// No Ufid matches the key
				throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.NO_PRINCIPAL_FOR_KEY, new Object[] { displayName, dnKey });
			}
		} catch (Exception ex) {
			// Checked non-WT exceptions are wrapped so that callers see only WTException.
			if (ex instanceof WTException) {
				throw (WTException) ex;
			}
			throw new WTException(ex);
		}
	}

	/**
	 * Determines if the DN passed is an entry in the given directory service.
	 * 
	 * @param dn
	 *            The DN to query
	 * @param providerName
	 *            The directory service to query
	 */
	@Override
	public boolean validateDn(String dn, String providerName) throws WTException {
		String[] res = OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(providerName, dn, "objectclass");
		// Any entry returned for the DN counts as valid.
		return (res != null && res.length > 0 ? true : false);
	}

	/**
	 * Re-links the principal to the directory entry at the new DN, using the
	 * user auto reconnect preference.
	 * 
	 * @param newDn
	 *        The DN to repair the Ufid to.
	 * @param princ
	 *        The WTPrincipal being repaired
	 * @param oldDN
	 *        (optional) the old DN of the principal if known.
	 * @return wt.org.WTPrincipal
	 * @throws wt.util.WTException
	 */
	@Override
	public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN) throws WTException {

		// The preference is read again on each call.
		return fixUfid(newDn, princ, oldDN, OrganizationServicesHelper.getUserAutoReconnectPreference());
	}

	/**
	 * Re-links the principal to the directory entry at the new DN, moves its
	 * group memberships from the old DN and syncs its names. For an
	 * organization, its subordinates are repaired as well.
	 * 
	 * @param newDn - The DN to repair the Ufid to.
	 * @param princ - The WTPrincipal being repaired.
	 * @param oldDN - (optional) the old DN of the principal if known.
	 * @param autoReconnect - The user auto reconnect preference.
	 * @return wt.org.WTPrincipal, or null if a user may not be reconnected
	 * @throws wt.util.WTException
	 */
	@Override
	public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN, String autoReconnect) throws WTException {
		// Access is checked as the caller, before the session switches to administrator and
		// enforcement is turned off.
		AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
		SessionContext prevContext = SessionContext.newContext();
		Transaction trans = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// run the repair as administrator
			SessionMgr.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
			if (princ instanceof WTUser) {
				logger.debug(" " + "User auto reconnect preference is set to: " + autoReconnect);
				// A user who may not be reconnected returns null before any cache entry or
				// directory group is touched.
				if (!OrganizationServicesHelper.isUserAutoReconnectPossible((WTUser) princ, autoReconnect))
					return null;
			}

			// An empty oldDN counts as no old DN, which skips the old cache eviction, the group
			// membership move and the subordinate repair.
			if ("".equals(oldDN)) {
				oldDN = null;
				logger.debug("fixUfid DN is null AND userIsInternal  : " + princ.isInternal());
			}
			// Cache entries for both DNs are evicted so that the directory read below is not
			// served a stale principal.
			if (oldDN != null) {
				String oldService = OrganizationServicesHelper.ldapManager.getServiceForDn(oldDN);
				PrincipalCacheUtil.removePrincipal(new DirectoryKey(oldDN, oldService));
			}
			String service = OrganizationServicesHelper.ldapManager.getServiceForDn(newDn);
			PrincipalCacheUtil.removePrincipal(new DirectoryKey(newDn, service));

			// the principal as found in the directory
			WTPrincipal ldapPrincipal = _readPrincipal(newDn, service);
			String newName = ldapPrincipal.getName();
			OrganizationServicesHelper.validatePrincipalName(newName);
			String oldName = princ.getName();
			if (newName == null) {
				throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[] { newDn });
			}
			if (logger.isDebugEnabled()) {
				logger.debug("fixUfid new name: " + newName);
				logger.debug("fixUfid new   DN: " + newDn);
				logger.debug("fixUfid old name: " + princ.getName());
				logger.debug("fixUfid old   DN: " + oldDN);
			}

			trans = new Transaction();
			trans.start();
			boolean nameChanged = false;
			boolean internalChanged = false;
			// The administrator is never renamed, and a name that differs only in case is not
			// treated as a change.
			if (!princ.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME)
					&& !newName.equalsIgnoreCase(princ.getName())) {
				princ.setName(newName);
				nameChanged = true;
			}

			// Move the group memberships from the old DN to the new DN
			if (oldDN != null) {
				String[] allServices = OrganizationServicesHelper.ldapManager.getAllServices();
				Collection filteredServices = Collections.list(DirContext.getFilteredJNDIAdapterNames());
				Collection groupServices = Collections.list(DirContext.getFilteredJNDIAdapterNamesForGroups());
				boolean enabled = logger.isDebugEnabled();

				for (int i = 0; i < allServices.length; i++) {
					String currService = allServices[i];
					// Only services present in both filtered adapter lists get their groups
					// edited; every other service is logged and skipped.
					if (filteredServices.contains(currService) && groupServices.contains(currService)) {
						String[] parentForThatUsers = OrganizationServicesHelper.ldapManager.queryParentsFromLdap(currService, oldDN);
						if (parentForThatUsers != null) {
							for (int d = 0; d < parentForThatUsers.length; d++) {
								String parentDnDown = parentForThatUsers[d];
								if (parentDnDown != null) {
									try {
										// The member value has the form "<mapped uniqueMember
										// attribute>=<DN>". The old value is deleted before the
										// new one is added.
										String[] newVal = new String[] { DirContext.getMapping(currService, "group.uniqueMember") + '=' + oldDN };
										OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(currService, parentDnDown, "delete", newVal);
										if (enabled)
											logger.debug("fixUfid update group, deleting uniqueMember " + oldDN + " to " + parentDnDown);
										newVal = new String[] { DirContext.getMapping(currService, "group.uniqueMember") + '=' + newDn };
										OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(currService, parentDnDown, "add", newVal);
										if (enabled)
											logger.debug("fixUfid update group, adding uniqueMember" + newDn + " to " + parentDnDown);
									} catch (WTException e) {
										// the new member value may already be present
										Throwable t = e.getNestedThrowable();
										if (t != null && t instanceof AttributeInUseException) {
										} else {
											throw e;
										}
									}
								}
							}
						}
					} else {

						logger.debug("Skipping service <" + currService + "> for parent group check because it is marked "
								+ "either as readOnly or as doesNotContainGroups");

					}
				}
			}

			princ.setInflated(true);
			// The old Ufid is deleted only for directory-stored principals. The DN and repository
			// must be set before the new Ufid is stored below.
			if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(princ)) {
				FederatableServerHelper.deleteUfid(princ);
			}
			if (princ.isInternal()) {
				princ.setInternal(false);
				internalChanged = true;
			}
			princ.setDn(newDn);
			princ.setRepository(service);
			_storeUfid(princ, true, false);

			// Compare the full and last names of a user with the directory
			boolean fullNameChanged = false;
			// Names are compared with null handled: null against a value counts as a change. The
			// last name is compared only when the full name still matches.
			if (princ instanceof WTUser) {
				String oldFullName = ((WTUser) princ).getFullName();
				String newFullName = ((WTUser) ldapPrincipal).getFullName();
				if (oldFullName != null) {
					fullNameChanged = !oldFullName.equals(newFullName);
				} else if (newFullName != null) {
					fullNameChanged = true;
				}
				if (logger.isDebugEnabled() && fullNameChanged) {
					logger.debug("Old full name is <" + oldFullName + ">");
					logger.debug("New full name is <" + newFullName + ">");
				}
				if (!fullNameChanged) {
					String oldLast = ((WTUser) princ).getLast();
					String newLast = ((WTUser) ldapPrincipal).getLast();
					if (oldLast != null) {
						fullNameChanged = !oldLast.equals(newLast);
					} else if (newLast != null) {
						fullNameChanged = true;
					}
					if (logger.isDebugEnabled() && fullNameChanged) {
						logger.debug("Old last name is <" + oldLast + ">");
						logger.debug("New last name is <" + newLast + ">");
					}
				}
			}
			if (nameChanged || fullNameChanged) {
				logger.debug(" " + "nameChanged is :" + nameChanged + " fullNamesMatch is: " + fullNameChanged);
				if (princ instanceof WTUser) {

					if (nameChanged) {
						// History is updated only for users whose name actually changed.
						LifeCycleServerHelper.service.updateHistory(newName, oldName);
					}
					logger.debug(" " + "Syncing user persisted name fields");
					princ = OrganizationServicesServerHelper.syncUserPersistedNameFields((WTUser) princ, (WTUser) ldapPrincipal);
				}
			}

			// Without a name, full name, internal or repair-needed change, no database update is
			// made, although the Ufid has still been re-stored above. The persist info is
			// refreshed from a restored copy before the update, and the cache entry is evicted
			// afterwards.
			if (nameChanged || fullNameChanged || internalChanged || princ.isRepairNeeded()) {
				princ.setPersistInfo(((WTPrincipal) PersistenceServerHelper.manager.restore(princ)).getPersistInfo());
				princ.setRepairNeeded(false);
				PersistenceServerHelper.manager.update(princ);
				principalCache.remove(PersistenceHelper.getObjectIdentifier(princ));
			}
			// The commit happens before the subordinates are repaired, so each subordinate repair
			// runs separately and cannot roll back this principal.
			trans.commit();
			trans = null;

			// Repair the subordinates of a moved organization
			if (princ instanceof WTOrganization && oldDN != null) {
				// Subordinates are found under the new DN, and each one's old DN is rebuilt by
				// swapping the suffix. For example, newDn "ou=Eng,o=Org" gives the suffix
				// ",ou=eng,o=org", which is 13 characters. Then "uid=jdoe,ou=Eng,o=Org" loses its
				// last 13 characters, and the remaining "uid=jdoe" plus "," plus oldDN
				// "ou=Dev,o=Org" becomes "uid=jdoe,ou=Dev,o=Org".
				String suffix = ',' + newDn.toLowerCase();
				int suffixLength = suffix.length();
				Class[] classes = new Class[] { WTUser.class, WTGroup.class, WTOrganization.class };
				for (int i = 0; i < classes.length; i++) {
					Class clazz = classes[i];
					String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(service, clazz);
					if (!objectClass.equals("")) {
						String nameAttribute = (String) OrganizationServicesHelper.getAttributeMap(service, clazz).get("name");
						String filter = "(objectClass=" + objectClass + ')';
						try {
							String[][] results = OrganizationServicesHelper.ldapManager.queryOrganizationSubordinatesFromLdap(service, newDn, filter, nameAttribute);
							if (results != null) {
								for (int r = 0; r < results.length; r++) {
									String[] row = results[r];
									String dn = row[0];
									String val = row[1];
									// The suffix match ignores case, and a row is used only when
									// it has both a DN and a name value.
									if (dn != null && dn.toLowerCase().endsWith(suffix) && val != null) {
										String subordinateOldDn = dn.substring(0, dn.length() - suffixLength) + ',' + oldDN;
										try {
											repairPrincipal(val, dn, subordinateOldDn);
										} catch (Exception ex) {
											if (logger.isDebugEnabled()) {
												logger.debug("fixUfid unable to repair " + clazz.getName() + " subordinate '" + dn + "'", ex);
											}
										}
									}
								}
							}
						} catch (Exception ex) {
							if (logger.isDebugEnabled()) {
								logger.debug("fixUfid unable to query " + clazz.getName() + " subordinates of '" + newDn + "'", ex);
							}
						}
					}
				}
			}

			// The return value is looked up again by the new DN rather than being princ itself.
			return getPrincipalByDN(newDn);
		} catch (Exception ex) {
			if (ex instanceof WTException)
				throw (WTException) ex;
			throw new WTException(ex);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(prevContext);
			// A non-null trans here means the commit was never reached.
			if (trans != null) {
				trans.rollback();
			}
		}
	}

	/**
	 * Lists the invalid principals of all types.
	 * 
	 * @return java.util.Vector
	 */
	@Override
	public Vector listOfInvalidPrincipals() throws WTException {
		// Both filters are null, so principals of every type are listed.
		return listofInvalidPrincipals(null, null);
	}

    /**
     * Returns the users, groups or organizations of the search base whose directory entries are no
     * longer valid, marks them as needing repair, and clears the flag on those that have become
     * valid again.
     */
    @Override
    public Vector listofInvalidPrincipals( Class principalClass, String searchBase ) throws WTException, QueryException
    {
        Vector invalidEntries = new Vector( 100 );
        // get list of all local entries that match the class criteria
        wt.fc.collections.WTCollection localEntries = new wt.fc.collections.WTHashSet();

        //
        // Query without access enforcement.
        //
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            if ( principalClass != null )
            {
                if ( principalClass.equals( wt.org.WTUser.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTUser.class, true, searchBase );
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition( wt.org.WTUser.class, "internal", "FALSE" ), new int[] {0});
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                }
                else if ( principalClass.equals( wt.org.WTGroup.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTGroup.class, true, searchBase );
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition( wt.org.WTGroup.class, "internal", "FALSE" ), new int[] {0});
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                }
                else if ( principalClass.equals( wt.org.WTOrganization.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTOrganization.class, true, searchBase );
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                } //endif WTUser
            }
            else
            {
                // With no class given, users and groups are queried together; organizations are
                // only covered when asked for explicitly, and any other class queries nothing and
                // returns an empty list.
                CompositeQuerySpec query = new CompositeQuerySpec();
                QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTUser.class, true, searchBase );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition( wt.org.WTUser.class, "internal", "FALSE" ));
                query.addComponent( qs );
                qs = getBaseQueryNotDisabled( wt.org.WTGroup.class, false, searchBase );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition( wt.org.WTGroup.class, "internal", "FALSE" ));
                query.addComponent( qs );
                PersistenceServerHelper.manager.query( query, ( ResultProcessor ) localEntries );
            }

            // store original list of persistent objects
            wt.fc.collections.WTCollection originalLocalEntries = new wt.fc.collections.WTHashSet();
            // Take the copy before validDirectoryEntries, which removes invalid principals from
            // localEntries in place; the difference between the two sets is what marks a principal
            // as invalid.
            originalLocalEntries.addAll( localEntries );

            // remove all the invalid entries
            validDirectoryEntries( localEntries );

            // Iterate over a separate copy because the loop removes users from localEntries, which
            // would otherwise be changed while it is being iterated.
            WTCollection userList = new WTHashSet();
            userList.addAll( localEntries.subCollection( WTUser.class ) );
            String autoReconnectPref = OrganizationServicesHelper.getUserAutoReconnectPreference();
            for ( Iterator i = userList.persistableCollection().iterator(); i.hasNext(); )
            {
                WTUser testUser = ( WTUser ) i.next();
                // A user still flagged for repair is taken out of the valid set, so it stays in
                // originalLocalEntries after the removeAll below and is examined again by the
                // reconnect loop.
                if ( testUser.isRepairNeeded() )
                {
                    logger.debug( " user " + testUser + " was in repaineed state, hence removing it from valid princpals list" );
                    //remove it from set
                    localEntries.remove( testUser );
                    // check if this repair needed flag is because of some serious error and we can't do anything about it.
                    if ( !OrganizationServicesHelper.isUserAutoReconnectPossible( testUser, autoReconnectPref ) )
                    {
                        logger.debug( " user " + testUser.getName() + "is in repair needed and reconnect is not possible" );
                        invalidEntries.add( testUser );
                    }
                } //endif user.isRepairNeeded()
            } //endfor userList iterator

            // keep only the entries that validDirectoryEntries removed
            // because those entries are invalid
            originalLocalEntries.removeAll( localEntries );

            // Users get one reconnect attempt before being marked invalid; groups are marked
            // invalid with no attempt. Any other principal, such as an organization, is neither
            // flagged nor reported.
            for ( Iterator i = originalLocalEntries.persistableCollection().iterator(); i.hasNext(); )
            {
                WTPrincipal p = ( WTPrincipal ) i.next();

                boolean working;
                if ( p instanceof WTUser )
                {
                    working = false;
                    try
                    {
                        WTPrincipal reconnectedUser = autoReconnectUser( (wt.org.WTUser) p, autoReconnectPref );
                        if ( reconnectedUser != null )
                            working = validDirectoryEntry( reconnectedUser );
                        else
                            working = validDirectoryEntry( p );
                    }
                    catch ( UfidException ex )
                    {
                    }
                    // A UfidException leaves working false, so a user whose reconnect fails that
                    // way is flagged and reported like any other invalid user.
                    if ( !working )
                    {
                        setRepairNeededToTrue( p );
                        invalidEntries.addElement( p );
                    }
                }
                else if ( p instanceof WTGroup )
                {
                    setRepairNeededToTrue( p );
                    invalidEntries.addElement( p );
                }
            } //end-for wtcollectoin of original candidate repairs

            // keep only the valid entries that still carry the repair-needed flag and clear it
            for ( Iterator i = localEntries.persistableIterator(); i.hasNext(); )
            {
                WTPrincipal p = ( WTPrincipal ) i.next();
                if ( p.isRepairNeeded() )
                {
                    p.setRepairNeeded( false );
                }
                else
                {
                    i.remove();
                }
            }
            // persist the cleared flags
            PersistenceServerHelper.manager.update( localEntries );
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        } //finally

        return invalidEntries;
    } //end method()




    /**
     * Validates exactly one principal.
     *
     * @param p the principal to validate
     * @return whether the directory entry of the principal is valid
     * @throws wt.util.WTException
     */
    @Override
    public boolean validDirectoryEntry( WTPrincipal p ) throws WTException
    {
        // Delegates to the collection check; the principal is valid only if it survives it.
        WTCollection tempCollection = new wt.fc.collections.WTHashSet();
        tempCollection.add( p );
        return !validDirectoryEntries( tempCollection ).isEmpty();
    }

    @Override
    public WTPrincipal validateForRepairNeeded( WTPrincipalReference pRef ) throws WTException
    {
        // A null reference yields null instead of an exception.
        if ( pRef == null )
            return null;

        WTPrincipal refP = ( WTPrincipal ) pRef.getObject();
        // A disabled principal is returned as is, without any directory check.
        if ( refP.isDisabled() )
            return refP;

        if ( logger.isDebugEnabled() )
            logger.debug( "inflate " + refP.getName() + " by reference" );

        // Principals stored in LDAP are checked through their UFID; all others are simply
        // inflated.
        if ( OrganizationServicesHelper.ldapManager.isStoredInLDAP( refP ) )
        {
            // Check if principal has a valid federation
            return _inflateByUfid( refP, false, true);
        }
        else
            return inflate( refP );

    }

    /**
     * Removes from the given collection every principal whose directory entry is not valid.
     * Upon return the collection only contains the valid entries.
     *
     * @param localEntries a <CODE>Collection</CODE> of <CODE>WTPrincipal</CODE> objects
     * @exception WTException
     */
    @Override
    public WTCollection validDirectoryEntries( WTCollection localEntries ) throws WTException
    {
        // Only a null collection returns early, because size() is never negative; an empty
        // collection still goes through the UFID lookups below.
        if ( localEntries == null || localEntries.size() < 0 )
            return localEntries;
        try
        {
            // get the UFIDs of the principals
            WTKeyedHashMap pufids = FederatableServerHelper.service.getUfids( localEntries );
            // Despite its name, this set holds the principals for which a UFID was found;
            // principals with no UFID are dropped by the retainAll below.
            Collection failedPrincipals = ( pufids != null ) ? pufids.keySet() : Collections.EMPTY_SET;

            if ( logger.isDebugEnabled() && localEntries.size() != pufids.size() )
            {
                for ( Iterator i = localEntries.persistableIterator(); i.hasNext(); )
                {
                    WTPrincipal p = ( WTPrincipal ) i.next();

                    if ( !failedPrincipals.contains( p ) )
                        logger.debug( "validDirectoryEntries " + p.getName() + " (" + PersistenceHelper.getObjectIdentifier( p ) +
                            ") is not valid because" +
                            "its UFID entry is missing" );
                }
            }

            // speedup to eliminate the unfederated entries
            localEntries.retainAll( failedPrincipals );

            if ( localEntries.isEmpty() )
                return localEntries;

            // map the UFIDs to their remote object ids
            HashMap remoteIds = FederatableServerHelper.service.getRemoteObjectIds( new Vector( pufids.values() ) );

            DirectoryContextProvider contextProvider =
                OrganizationServicesHelper.ldapManager.getDirectoryContextProvider( ( String[] ) null );

            // now all the principals in the localEntries collection have valid federation
            for ( Iterator i = pufids.wtKeySet().persistableIterator(); i.hasNext(); )
            {
                // check every single one of the Principals
                WTPrincipal p = ( WTPrincipal ) i.next();

                Ufid ufid = ( Ufid ) pufids.get( p );
                String localId = ufid != null ? ( String ) remoteIds.get( ufid ) : null;
                if ( localId == null )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                            PersistenceHelper.getObjectIdentifier( p ) +
                            ") is not valid because the local id <" +
                            localId + "> of its UFID is not a distinguished name" );
                    localEntries.remove( p );
                }
                else
                {
                    // A local id without '=' is not treated as a distinguished name and the
                    // principal is removed.
                    if ( ( localId != null && localId.indexOf( '=' ) != -1 ) )
                    {
                        String localIdService = OrganizationServicesHelper.ldapManager.getServiceForDn( localId );
                        if ( localIdService == null )
                        {
                            if ( logger.isDebugEnabled() )
                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                    PersistenceHelper.getObjectIdentifier( p ) +
                                    ") is not valid because the DN <" +
                                    localId + "> does not match any known service" );
                            localEntries.remove( p );
                        }
                        else
                        {
                            String domain = ufid.getDomain();
                            String domainService = ( domain != null ) ? DirContext.getJNDIAdapterForDomain( domain ) : null;

                            if ( domainService == null )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                        PersistenceHelper.getObjectIdentifier( p ) +
                                        ") is not valid because the domain <" +
                                        domain + "> is not recognized" );
                                localEntries.remove( p );
                            }
                            else if ( !localIdService.equalsIgnoreCase( domainService ) )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                        PersistenceHelper.getObjectIdentifier( p ) +
                                        ") is not valid because the domain <" +
                                        domain + "> from the UFID does not match the service <" +
                                        localIdService + "> derived from the DN" );
                                localEntries.remove( p );
                            }
                            else
                            {
                                String serviceClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass( domainService,
                                    p.getClass() );
                                if ( serviceClass == null || serviceClass.equals( "" ) )
                                {
                                    if ( logger.isDebugEnabled() )
                                        logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                            PersistenceHelper.getObjectIdentifier( p ) +
                                            ") is not valid because the class <" +
                                            p.getClass().getName() + "> is not supported by <" + domainService + ">" );
                                    localEntries.remove( p );
                                }
                                else
                                {
                                    boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
                                    try
                                    {
                                        String dirContextFilter = contextProvider.getSearchCriteria( domainService, p.getClass() );
                                        // With no configured search criteria, the filter matches
                                        // any entry at that DN.
                                        if ( dirContextFilter == null )
                                            dirContextFilter = "(objectclass=*)";
                                        // now query for that entry's existence in LDAP
                                        String[] result = OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(
                                            domainService, localId, dirContextFilter, LdapServices.TASK_OBJECT );
                                        if ( result == null || result.length < 1 )
                                        {
                                            if ( logger.isDebugEnabled() )
                                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                                    PersistenceHelper.getObjectIdentifier( p ) +
                                                    ") is not valid because the entry with DN <" +
                                                    localId + "> does not exist" );
                                            localEntries.remove( p );
                                        }
                                        else if ( result[0] != null &&
                                            OrganizationServicesServerHelper.normalizeDn( result[0] ).equalsIgnoreCase( localId ) )
                                        {
                                            // the entry exists with the expected DN
                                            continue;
                                        }
                                        else
                                        {
                                            if ( logger.isDebugEnabled() )
                                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                                    PersistenceHelper.getObjectIdentifier( p ) +
                                                    ") is not valid because its DN <" +
                                                    localId + "' does not match '" +
                                                    result[0] + ">" );
                                            localEntries.remove( p );
                                        }
                                    }
                                    finally
                                    {
                                        SessionServerHelper.manager.setAccessEnforced( prevAccess );
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if ( logger.isDebugEnabled() )
                            logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                PersistenceHelper.getObjectIdentifier( p ) +
                                ") is not valid because the local id <" +
                                localId + "> of its UFID is not a distinguished name" );
                        localEntries.remove( p );
                    }
                }
            }
            return localEntries;
        }
        catch ( Exception error )
        {
            // Non-WTException failures are wrapped, so callers only ever see WTException.
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public String getUfid( WTPrincipal p ) throws WTException
    {
        if ( p == null )
            return null;

        // If already persistent, just use the regular getter
        if ( PersistenceHelper.isPersistent( p ) )
            return FederationUtilities.getUfid( p );

        try
        {
            String repository = p.getRepository();
            if ( repository == null )
                return null;

            String localId = OrganizationServicesServerHelper.getLocalId( p );
            if ( localId == null )
                return null;

            String name = DirContext.getDomain( repository );
            if ( name == null )
            {
                // reverse the dot-separated parts of the repository name
                StringBuffer buf = new StringBuffer( 32 );
                for ( String str = repository; ; )
                {
                    if ( buf.length() > 0 )
                        buf.append( '.' );
                    int ridx = str.lastIndexOf( '.' );
                    if ( ridx == -1 )
                    {
                        buf.append( str );
                        break;
                    }
                    buf.append( str.substring( ridx + 1 ) );
                    str = str.substring( 0, ridx );
                }
                name = buf.toString();
            }
            return localId + ":" + name + "@" + name;
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public String[] translateAttributeNames( String service, String[] srcName, String[] dstName ) throws WTException
    {
        try
        {
            return DirContext.getMappings( service, srcName, dstName );
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public void createNode( DirectoryInfrastructureNode node ) throws WTException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "create infrastructure node " + node.getDistinguishedName() );

        // Access and administrator checks run before enforcement is switched off, so they apply to
        // the caller.
        AccessControlHelper.manager.checkAccess( node, AccessPermission.CREATE );
        OrganizationServicesHelper.checkAdministrator();

        Transaction tsx = new Transaction();
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            tsx.start();
            OrganizationServicesHelper.ldapManager.createPrincipalInLdap(node, null);
            tsx.commit();
            // Clearing the transaction after commit keeps the finally block from rolling back
            // committed work; the node is cached only once the commit has succeeded.
            tsx = null;
            nodeCache.put(node);
        }
        catch ( Exception error )
        {
            // find the innermost cause that is not a WTException
            Throwable nested;
            // Walk down through nested WTExceptions to the first cause that is not one, so a name
            // clash reported by the directory is found however deeply it is wrapped.
            for ( nested = error;
                nested != null && nested instanceof WTException;
                nested = ( ( WTException ) nested ).getNestedThrowable() ) ;
            // A clash with an existing entry is reported as a name error that carries the node's
            // name instead of the underlying exception.
            if ( nested instanceof NameAlreadyBoundException )
                throw new PrincipalNameException( null, "wt.org.orgResource", orgResource.INVALID_PRINCIPAL_NAME, new Object[]{node.getName()} );
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
            if ( tsx != null )
                tsx.rollback();
        }
    }

    public void deleteNodes( Collection<DirectoryInfrastructureNode> nodes ) throws WTException
    {
        if ( nodes == null || nodes.isEmpty() )
            return;

        if ( logger.isDebugEnabled() )
            for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
                logger.debug( "delete infrastructure node " +
                    ( ( DirectoryInfrastructureNode ) iter.next() ).getDistinguishedName() );

        // Every node is access-checked before anything is deleted, so one denied node stops the
        // whole batch before any change.
        for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            AccessControlHelper.manager.checkAccess( ( DirectoryInfrastructureNode ) iter.next(), AccessPermission.DELETE );

        OrganizationServicesHelper.checkAdministrator();

        // Context providers are built before the transaction starts, while the nodes are
        // unchanged.
        List contexts = new ArrayList( nodes.size() );
        for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            contexts.add( newDirectoryContextProvider( ( DirectoryInfrastructureNode ) iter.next() ) );

        Transaction tsx = new Transaction();
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            tsx.start();

            // Subordinate objects go first, inside the same transaction, before the nodes
            // themselves are deleted.
            _deleteSubordinateObjects( contexts );

            for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            {
                DirectoryInfrastructureNode node = ( DirectoryInfrastructureNode ) iter.next();
                String dn = node.getDistinguishedName();
                String service = OrganizationServicesHelper.ldapManager.getServiceForDn( dn );

                OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(service, dn, null);

                // Cache entries are dropped before the commit; after a rollback they stay uncached
                // and later lookups query LDAP again.
                removeNodeFromCache(node);
            }

            tsx.commit();
            tsx = null;
        }
        catch ( WTException error )
        {
            throw error;
        }
        catch ( Exception error )
        {
            throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
            if ( tsx != null )
                tsx.rollback();
        }
    }

    @Override
    public void deleteNode( DirectoryInfrastructureNode node ) throws WTException
    {
        // A null node is ignored.
        if ( node == null )
            return;

        Collection coll = new ArrayList();
        coll.add( node );
        deleteNodes( coll );
    }

    @Override
    public DirectoryInfrastructureNode getNode( String distinguishedName, DirectoryContextProvider context )
        throws WTException
    {
        // The escaped form is used both as the cache key and as the LDAP filter.
        distinguishedName = FederationUtilities.escapeFilter( distinguishedName );

        DirectoryInfrastructureNode newNode = nodeCache.get(distinguishedName, context);
        if ( newNode != null )
            return newNode;

        Enumeration e = findLikeNodes( distinguishedName, context );
        if ( e.hasMoreElements() )
        {
            newNode = ( DirectoryInfrastructureNode ) e.nextElement();
            // More than one match for a single DN is an error; no match returns null.
            if ( e.hasMoreElements() )
                throw new OrganizationServicesException( null, "wt.org.orgResource", orgResource.AMBIGUOUS_DN,
                    new Object[]{distinguishedName} );
            return newNode;
        }

        return null;
    }

    @Override
    public void removeNodeFromCache( DirectoryInfrastructureNode node )
    {
        nodeCache.remove( node );
    }

    @Override
    public Enumeration findLikeNodes( String ldapFilter, DirectoryContextProvider context ) throws WTException
    {
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String[] entries = OrganizationServicesHelper.ldapManager.queryNodesFromLdap(ldapFilter, context);

            ObjectVector vec = new ObjectVector();
            // A null result from LDAP yields an empty enumeration.
            if ( entries == null )
                return vec.elements();
            for ( int i = 0; i < entries.length; i++ )
            {
                DirectoryInfrastructureNode theLdapNode = new DirectoryInfrastructureNode( entries[i] );
                // Every node found is put in the shared cache, so later getNode calls for it skip
                // LDAP.
                nodeCache.put( theLdapNode );
                vec.addElement( theLdapNode );
            }
            return vec.elements();
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public DirectoryInfrastructureNode rename( DirectoryInfrastructureNode node, String newName )
        throws WTException
    {
        AccessControlHelper.manager.checkAccess( node, AccessPermission.MODIFY );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String dn = node.getDistinguishedName();
            String parent = _getParentDn( dn );

            String service = OrganizationServicesHelper.ldapManager.getServiceForDn( dn );
            // attribute[0] is the naming attribute mapped for subtree.uniqueIdAttribute in this
            // service, with "cn" passed as the destination name.
            String[] attribute = translateAttributeNames( service, new String[]{"subtree.uniqueIdAttribute"},
                new String[]{"cn"} );
            String rdn = attribute[0] + '=' + FederationUtilities.escapeDn( newName );
            String dest;
            // With parent "ou=a,o=b", attribute "cn" and newName "X", dest is "cn=X,ou=a,o=b"; a
            // node with an empty parent gets just the new RDN.
            if ( !parent.equals( "" ) )
                dest = rdn + ',' + parent;
            else
                dest = rdn;

            DirectoryInfrastructureNode newNode = (DirectoryInfrastructureNode)_moveBranch(node,newName, dest);
            // The old node's cache entry is dropped because its DN no longer exists after the
            // move.
            removeNodeFromCache(node);
            return newNode;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public DirectoryInfrastructureNode move( DirectoryInfrastructureNode node,
        DirectoryContextProvider newLocation ) throws WTException
    {
        AccessControlHelper.manager.checkAccess( node, AccessPermission.MODIFY );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String dn = node.getDistinguishedName();
            String service = newLocation.getPrimaryService();
            // The node keeps its own RDN, escaped again, and is placed under the creation base of
            // the new location's primary service; the null name leaves the name unchanged.
            DirectoryInfrastructureNode newNode = (DirectoryInfrastructureNode)
                                        _moveBranch(node, null, FederationUtilities.escapeDn(OrganizationServicesHelper.getRdnFromDn(dn))+ ',' +
                                                    newLocation.getCreationBase(service));
            removeNodeFromCache(node);
            return newNode;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public void createSubtree( DirectorySubtree subtree ) throws WTException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "create subtree " + subtree.getDistinguishedName() );

        AccessControlHelper.manager.checkAccess( subtree, AccessPermission.CREATE );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            DirectoryContextProvider dcp = subtree.getContext();
            Object[] path = subtree.getPath();
            // A null path creates nothing; access enforcement is still restored by the finally
            // block.
            if ( path == null )
                return;

            // create every missing level of the path, top down
            for ( int i = 0; i < path.length; i++ )
            {
                Object[] partialPath = new Object[i + 1];
                System.arraycopy( path, 0, partialPath, 0, i + 1 );
                DirectorySubtree subdir = new DirectorySubtree( dcp );
                subdir.setPath( partialPath );
                if ( !subdir.exists() )
                {
                    // Path elements that are not principals must be DirectoryInfrastructureNode,
                    // or the cast fails; each createNode call repeats its own access and
                    // administrator checks.
                    if ( path[i] instanceof WTPrincipal )
                        createPrincipal( ( WTPrincipal ) path[i] );
                    else
                        createNode( ( DirectoryInfrastructureNode ) path[i] );
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    
    @Override
    public void deleteSubtree(DirectorySubtree subtree) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("delete subtree " + subtree.getDistinguishedName());
        }

        // DELETE on the subtree and the administrator check both run while enforcement is still
        // on. Only the deletion itself runs with enforcement off.
        AccessControlHelper.manager.checkAccess(subtree, AccessPermission.DELETE);

        // make sure we are the SA
        OrganizationServicesHelper.checkAdministrator();

        boolean localEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // we are the effective SA here and so we can delete all sorts
            // of things

            // Delete the last object on the subtree's path.
            Object subtreeParentObj[] = subtree.getPath();
            
            // A subtree with no path deletes nothing and returns quietly.
            if (subtreeParentObj == null || subtreeParentObj.length < 1){
                return;
            }
            
            // Only the last object on the path is deleted. Anything that is not a user or group
            // must be a DirectoryInfrastructureNode, or the cast throws ClassCastException.
            Object subtreeParent = subtreeParentObj[subtreeParentObj.length - 1];
            
            if (subtreeParent instanceof WTUser){
                delete( (WTUser) subtreeParent );
            }
            else if (subtreeParent instanceof WTGroup){
                delete( (WTGroup) subtreeParent );
            }
            else{
                // anything that isn't a user or group is treated as an infrastructure node
                deleteNode( (DirectoryInfrastructureNode) subtreeParent );
            }            
        }
        finally {
            // The earlier enforcement state is restored, not forced back to true.
            SessionServerHelper.manager.setAccessEnforced(localEnforced);
        }
    }

    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectoryContextProvider previousProvider, String[] services)
    throws WTException {

        return new GenericDirectoryContextProvider(previousProvider, services);
    }

        @Override
        public DirectoryContextProvider newDirectoryContextProvider(String[] services, String[] options)
        throws WTException {

            return new GenericDirectoryContextProvider(services, options);
    }


    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectoryInfrastructureNode ldapContainer)
    throws WTException {

        try {
            String containerName = ldapContainer.getDistinguishedName();

            // Determine what directory service to use with this context provider based on the DN.
            String repository = OrganizationServicesHelper.ldapManager.getServiceForDn(containerName);

            // The provider is bound to the single repository that serves the DN and uses the
            // "onelevel" option.
            DirectoryContextProvider dirProvider = new GenericDirectoryContextProvider(new String[] {repository},
                                                                                       new String[] {"onelevel"});

            // set both CreationBase and SearchBase to the name of the container supplied.
            dirProvider.setCreationBase(repository, containerName);
            dirProvider.setSearchBase(repository, containerName);

            return dirProvider;
        }
        catch (Exception e) {
            // A WTException is rethrown unchanged, and any other exception is wrapped in one.
            if (e instanceof WTException)
                throw (WTException) e;
            else
                throw new WTException(e);
        }
    }
    
    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectorySubtree subtree)
    throws WTException {

        try {
            String containerName = subtree.getDistinguishedName();
            // The provider uses the primary service of the subtree's context
            String repository = subtree.getContext().getPrimaryService();

            DirectoryContextProvider dirProvider = new GenericDirectoryContextProvider(new String[] {repository},
                                                                                       new String[] {"onelevel"});

            // set both CreationBase and SearchBase to the name of the container supplied.
            dirProvider.setCreationBase(repository, containerName);
            dirProvider.setSearchBase(repository, containerName);

            return dirProvider;
        }
        catch (Exception e) {
            if (e instanceof WTException)
                throw (WTException) e;
            else
                throw new WTException(e);
        }
    }


    @Override
    public String getOrganizationUniqueIdentifier ( OrganizationOwned orgOwnedObj ) throws WTException {
        
        String uniqueIdentifier = null;
        WTOrganization organization = null;

        // The organization is read with enforcement off, and the earlier state is restored in the
        // finally block even on the null return.
        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        
        try {
            organization = orgOwnedObj.getOrganization();
            
            if ( organization != null )  {
                uniqueIdentifier = organization.getUniqueIdentifier();
                
                // The organization name is used when it has no unique identifier. A null
                // organization gives null.
                if ( uniqueIdentifier == null ) {
                    uniqueIdentifier = organization.getName();
                }
            }
        }
        catch ( NullPointerException npe ) {
            return null;
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(pushAndEnforce);
        }
        
        return uniqueIdentifier;        
    }

    @Override
    public Enumeration parentGroups(WTPrincipal p, final boolean transitive)
    throws WTException {

        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
        ObjectVector pv;

        try {
            Enumeration allParents = Collections.enumeration(_parentGroups(p, null, null, null, null, null, transitive).values());
            // If enforcement was already off, the references are returned without any read
            // filtering. Otherwise they are converted to principals and filtered below, after
            // enforcement has been restored.
            if (!pushAndEnforce) {
                // access wasn't enforced, so no filtering is needed.
                return allParents;
            }
            // pv is assigned only on the enforced path. The early return above ensures it is never
            // read unset.
            pv = new ObjectVector();
            while (allParents.hasMoreElements()) {
                pv.addElement(((WTPrincipalReference) allParents.nextElement()).getPrincipal());
            }
        }
        finally {
            // make sure we always restore enforcement.
            SessionServerHelper.manager.setAccessEnforced(pushAndEnforce);
        }

        // filter the parents for read access with enforcement restored
        Enumeration nonFiltered = getDomainsForPrincipals(pv, AccessPermission.READ);
        ObjectVector pvFiltered = new ObjectVector();
        while (nonFiltered.hasMoreElements()) {
            WTPrincipalReference ptemp = WTPrincipalReference.newWTPrincipalReference((WTPrincipal) nonFiltered.nextElement());
            pvFiltered.addElement(ptemp);
        }
        return pvFiltered.elements();
    }

    
    /**
     * Determines if a given principal reference is accessible to the current session, while hiding any
     * notAuthorized errors.
     * 
     * 1.  If the reference's object is already in memory, then check for read access on the object directly.
     * 2.  Otherwise inflate the reference and see whether the object can be loaded.
     * 
     * Returns the reference if it is accessible, otherwise null.
     */    
    @Override
    public WTPrincipalReference isReferenceAccessible(WTPrincipalReference usrRef) throws WTException {
        // hasAccess starts as true and becomes false only on a failed check, a null inflated
        // object, or a NotAuthorized error.
        boolean hasAccess = true;
        // disable not authorized auditing for both the direct access check and the inflate.
        AccessControlServerHelper.disableNotAuthorizedAudit();
        try {
            try {
                WTPrincipal usr = (WTPrincipal) usrRef.getReadOnlyObject();
                if (usr != null) {
                    // the principal is already in memory.  Directly determine if we can access it.
                    hasAccess = AccessControlHelper.manager.hasAccess(usr, AccessPermission.READ);
                }
                else {
                    // the reference isn't resolved: inflate it and see if we can load the object.
                    usrRef.inflate();
                    usr = (WTPrincipal) usrRef.getReadOnlyObject();
                    // If the object is still null after inflating, the reference is treated as
                    // inaccessible.
                    hasAccess = (usr != null);
                }
            }
            catch (NotAuthorizedException xNotA) {
                hasAccess = false;
            }
            catch (WTRuntimeException xrt) {
                // the access exception may be nested inside a runtime exception.
                Throwable theCause = xrt.getNestedThrowable();
                // A NotAuthorized error wrapped in a runtime exception also means no access. A
                // wrapped WTException is unwrapped and rethrown. Anything else is rethrown
                // unchanged.
                if (theCause instanceof NotAuthorizedException) {
                    // the exception is really a NotAuthorized, so it isn't accessible
                    hasAccess = false;
                }
                else if (theCause instanceof WTException) {
                    // It isn't our NotAuthorized exception, so unpack the nested exception and rethrow.
                    WTException wte = (WTException) theCause;
                    throw wte;
                }
                else {
                    // some other error, rethrow the runtime exception.
                    throw xrt;
                }
            }
        }
        finally {
           // re-enable the notAuth exception auditing to it's original state.
           AccessControlServerHelper.reenableNotAuthorizedAudit();
        }

    if (hasAccess) {
        return usrRef;
    }
    else {
        return null;
    }

    }

    @Override
    public boolean removeMembers(WTGroup group, WTPrincipal[] principals)
    throws WTException, UserNotFoundException {

        // logicalDelete defaults to true.
        return removeMembers(group, principals, true);
    }

    public boolean removeMembers(WTKeyedMap oldPrincipals)
    throws WTException, UserNotFoundException {

        // logicalDelete defaults to true.
        return removeMembers(oldPrincipals, true);
    }

    /**
     * Dispatches a vetoable password change event for the given principal.
     */
    @Override
    public void dispatchPasswordChangeEvent(WTPrincipal p) throws WTException, WTPropertyVetoException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(this, "PASSWORD_CHANGE", p);
        // A veto from a listener reaches the caller as the declared WTPropertyVetoException.
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
    }

    @Override
    public Enumeration findLikeActiveAndDisabledUsers(Class type, String criteria, DirectoryContextProvider[] providers)
    throws WTException {

        // first let's collect all active users with the specified criteria
        ObjectVector vec = new ObjectVector();    // holds all active users to return to user

        // we'll use this map to optimize search for matching enabled/disabled users: the name
        // of an enabled user, whose instance is not stored, is used to find a corresponding (if any) disabled user
        HashMap usersWithUniqueNames = new HashMap();

        for (int i=0; i<providers.length; i++) {
            // get active users for this provider
            Enumeration users = queryPrincipals(type, criteria, providers[i]);
            while (users.hasMoreElements()) {
                WTPrincipal user = (WTPrincipal) users.nextElement();
                // if user has already been added, skip
                if (vec.contains(user)) {
                    continue;
                }

                vec.addElement(user);

                // Only unstored users are tracked by name. A stored active user is never replaced
                // by a disabled user of the same name.
                if (!PersistenceHelper.isPersistent(user)) {
                    // keep track for possible disabled user search
                    usersWithUniqueNames.put(user.getName(), user);
                }
            }
        }

        // add the disabled users which match this criteria, replacing the corresponding
        // unstored active user if there is one
        Enumeration disabledUserVec = _queryDisabledUsers( criteria );

        // A disabled user that replaces an active one is appended at the end, so the replacement
        // does not keep the original position.
        while (disabledUserVec.hasMoreElements()) {
            WTUser disabledUser = (WTUser) disabledUserVec.nextElement();
            WTUser activeUser = (WTUser) usersWithUniqueNames.get(disabledUser.getName());
            if (activeUser != null) {
                // we have an active user in our list which corresponds to this disabled user
                // remove it and add the disabled user instead
                vec.removeElement(activeUser);
                vec.addElement(disabledUser);
            }
            else {
                // no corresponding active user, just add disabled user - it matches the criteria
                vec.addElement(disabledUser);
            }
        }

        return vec.elements();
    }

    @Override
    public Enumeration findActiveAndDisabledUsersByName(Class<?> type, String name,
                                                        DirectoryContextProvider[] providers) throws WTException {

        // find users with specified name
        return OrganizationServicesHelper.manager.findLikeActiveAndDisabledUsers(type,
                                                                                 "name='" +
                                                                                 OrganizationServicesServerHelper.escapeCriteria(name) +
                                                                                 "'", providers);
    }

    @Override
    public Enumeration findLikeDisabledUsers(String criteria) throws WTException {

        ObjectVector vec = new ObjectVector();
        
        Enumeration disabledUsers = _queryDisabledUsers(criteria);
        
        while (disabledUsers.hasMoreElements()) {
            vec.addElement(disabledUsers.nextElement());
        }
        
        return vec.elements();        
    }

    @Override
    public boolean removeMember(WTGroup group, WTPrincipal p, boolean logicalDelete)
    throws WTException, UserNotFoundException {

        // A null member fails with message 16 and a "<null>" placeholder, before any group checks.
        if (p == null) {
            // a null member is rejected before any group checks
            throw new OrganizationServicesException(
                    null,
                    "wt.org.orgResource",
                    orgResource.DIRECTORY_ENTRY_NOT_FOUND,
                    new Object[] { "<null>" });
        }

        return removeMembers(group, new WTPrincipal[]{p}, logicalDelete);
    }

    public boolean removeMembers( final WTKeyedMap groupsPrincipalsMap, boolean logicalDelete)
    throws WTException {

        // A null or empty map returns false before any access or disabled-group check.
        if (groupsPrincipalsMap == null || groupsPrincipalsMap.isEmpty()) {
            return false;
        }
        
        // members cannot be removed from disabled groups
        Iterator iter = groupsPrincipalsMap.wtKeySet().persistableIterator();
        while (iter.hasNext()) {
            WTGroup group = (WTGroup) iter.next();
            if (group.isDisabled()) {
                Object ar2[] = { group.getName() };
                throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.GROUP_DISABLED,  ar2);
            }
        }     
        
        // replace unstored groups in the map with their persistent equivalents
        WTArrayList unplistedPrincipals = new WTArrayList();
        
        WTKeyedMap membersByGroupsForUnplList = new WTKeyedHashMap();
        
        Iterator keysIter = groupsPrincipalsMap.wtKeySet().persistableIterator();
        while (keysIter.hasNext()) {
            Persistable key = (Persistable) keysIter.next();
            if (!PersistenceHelper.isPersistent(key)) {
                unplistedPrincipals.add(key);
                membersByGroupsForUnplList.put(key, groupsPrincipalsMap.get(key));
            }
        }
        
        if (!unplistedPrincipals.isEmpty()) {
            // the returned list is lined up with the unstored groups in order of entry
            WTArrayList plList = _getPersistables(unplistedPrincipals, true);

            int plListSize = unplistedPrincipals.size();
            for (int j = 0; j < plListSize; j++) {
                WTGroup unplistedProg = (WTGroup) unplistedPrincipals.get(j);
                WTSet tmpList = (WTSet) membersByGroupsForUnplList.get(unplistedProg);
                groupsPrincipalsMap.remove(unplistedProg);
                groupsPrincipalsMap.put(plList.get(j), tmpList);
            }
        }

        WTPrincipal [] iPrincArray = null;
        Enumeration principalsEnum = null;

        // MODIFY is checked on the groups after unstored keys have been swapped for stored ones,
        // and while enforcement is still on. Enforcement is turned off only after this check.
        AccessControlHelper.manager.checkAccess(groupsPrincipalsMap.wtKeySet(), AccessPermission.MODIFY);

        WTKeyedMap ldapObjectIdentifiers = new WTKeyedHashMap(groupsPrincipalsMap.size());

        // The transaction is created here but started only once there is something to remove. The
        // early exits above the start leave storage untouched.
        Transaction trs = new Transaction();
        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
        
        try {            
            // collect the DN and repository of each group stored in LDAP
            Iterator wtGroups = groupsPrincipalsMap.wtKeySet().persistableIterator();
            
            while (wtGroups.hasNext()) {
                WTGroup group = (WTGroup) wtGroups.next();
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP( group )) {
                    String groupDN = group.getDn();
                    String repository = group.getRepository();
                    
                    // An LDAP group without a DN falls back to the object id of its ufid. If it
                    // still has no DN, the call fails with message 16 and the group name.
                    if (groupDN == null) {
                        // fall back to the group's ufid
                        Ufid idu = FederatableServerHelper.service.getUfid(group);
                        if (idu != null) {
                            String domain = idu.getDomain();
                            String oid = idu.getObjectId();
                            String repositoryName = DirContext.getJNDIAdapterForDomain(domain);
                            group.setDn(oid);
                            group.setRepository(repository);
                            groupDN = oid;
                            repository = repositoryName;
                        }
                        if (groupDN == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug( group.getName() + " has no DN" );
                            }
                            throw new OrganizationServicesException(
                                    null,
                                    "wt.org.orgResource",
                                    orgResource.DIRECTORY_ENTRY_NOT_FOUND,
                                    new Object[] { group.getName() });
                        }
                    }
                    // If the repository is still unknown, it is derived from the group's DN.
                    if (repository == null) {
                        repository = OrganizationServicesHelper.ldapManager.getServiceForDn( groupDN );
                    }
                    // Each entry holds { DN, repository }, read later as ids[0] and ids[1].
                    ldapObjectIdentifiers.put(group, new String[] { groupDN, repository });
                }
            }
            
            // Build for each group the set of members that are actually to be removed.
            WTUser sysAdmin = OrganizationServicesHelper.getAdministrator();
            WTGroup sysAdmins = OrganizationServicesHelper.getAdministrators();

            WTKeyedMap cleanedMap = new WTKeyedHashMap(groupsPrincipalsMap.size());
            wtGroups = groupsPrincipalsMap.wtKeySet().persistableIterator();
            
            while (wtGroups.hasNext()) {
                WTGroup group = (WTGroup) wtGroups.next();
                WTSet tmpArray = (WTSet) groupsPrincipalsMap.get(group);

                WTSet wtRefs = new WTHashSet(tmpArray.size());
                WTSet needFedMembers = new WTHashSet();

                // with logicalDelete only the group's existing immediate members are removed
                HashSet immediateMembers = null;
                // With logicalDelete, only the group's direct active members are candidates
                // (non-recursive, actives only). Any other requested principal is skipped silently
                // rather than reported.
                if (logicalDelete) {
                    immediateMembers = _members(group, false, null, true);
                }
                
                // iterate over the set whose elements are principal members to be removed from the group
                Iterator membersIter = tmpArray.persistableIterator();
                while (membersIter.hasNext()) {
                    WTPrincipal member = (WTPrincipal) membersIter.next();
                    
                    if (member == null) {
                        continue; // ignore null entries
                    }
                    
                    if (logicalDelete && immediateMembers != null && !immediateMembers.contains(member)) {
                        // not an existing member, so skip it
                        continue;
                    }

                    // The sysAdmin and sysAdmins cannot be removed.
                    if (sysAdmins != null && sysAdmins.equals(group) && sysAdmin != null && sysAdmin.equals(member)) {
                        throw new OrganizationServicesException(
                                null,
                                "wt.org.orgResource",
                                orgResource.CANNOT_REMOVE_SYSTEM_ADMINISTRATOR,
                                null);
                    }

                    // Get the member's DN.
                    String memberDN = null;
                    // An LDAP-stored member uses its object identifier string as its DN. Any other
                    // member uses its stored DN.
                    boolean memberMultiRepo = OrganizationServicesHelper.ldapManager.isStoredInLDAP(member);
                    if (memberMultiRepo) {
                        memberDN = PersistenceHelper.getObjectIdentifier(member).toString();
                    }
                    else {
                        memberDN = member.getDn();
                    }

                    // active members of an LDAP group without a DN are resolved through their ufids below
                    if (OrganizationServicesHelper.ldapManager.isStoredInLDAP( group ) && !member.isDisabled()) {
                        if (memberDN == null) {
                            needFedMembers.add(member);
                            continue;
                        }
                    }

                    wtRefs.add( member );
                }

                // resolve the DNs of the collected members from their ufids
                ArrayList memberNames = new ArrayList();
                // The ufids for all deferred members of this group are fetched in one batched
                // call.
                WTKeyedHashMap cachedIds = FederatableServerHelper.service.getUfids(needFedMembers);
                Iterator iter2 = cachedIds.wtKeySet().persistableIterator();
                while (iter2.hasNext()) {
                    WTPrincipal member = (WTPrincipal) iter2.next();
                    Ufid id = (Ufid) cachedIds.get(member);
                    String memberDN = null;
                    if (id != null) {
                        memberDN = id.getObjectId();
                        member.setDn(memberDN);
                        String repo = OrganizationServicesHelper.ldapManager.getServiceForDn( memberDN );
                        member.setRepository(repo);
                    }
                    if (memberDN == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug( member.getName() + " has no DN" );
                        }
                        memberNames.add( member.getName() );
                        continue;
                    }
                    
                    wtRefs.add(member);                    
                } // while (iter2.hasNext()) {

                // get all offending user names in one message, rather than
                // one at a time
                if (memberNames.size() > 0) {
                    Object[] args = new Object[] { memberNames };
                    WTMessage[] msgs = WTMessage.getMessages("wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, args);
                    throw new WTException(msgs);
                }

                // A group left with no members to remove is dropped. If every group is dropped,
                // the method returns false without starting the transaction.
                if (!wtRefs.isEmpty()) {
                    // save the new reference collection for the group
                    cleanedMap.put(group, wtRefs);
                }
                
            } // while (wtGroups.hasNext())
            
            // If new principal set is empty we have nothing to update
            if (cleanedMap.isEmpty()) {
                return false;
            }
            
            // This final copy lets the anonymous rollback listener capture the cleaned map.
            final WTKeyedMap mapForTransaction = cleanedMap;
            
            // start the transaction only when there is a group in the given
            // map having members to be removed.
            trs.start();
            
            // On rollback, clear the cached parents and members of the affected groups.
            OrganizationServicesHelper.push(new TransactionListener() {
                
                @Override
                public void notifyCommit() {}
                @Override
                public void notifyRollback() {
                    if (DEBUG && DebugProperties.isReport(StandardOrganizationServicesManager.class) ) {
                        LOG.report("Handling rollback of group members removal for multi-obj groups");
                    }
                    boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
                    try {
                        Iterator iter = mapForTransaction.wtKeySet().persistableIterator();
                        while (iter.hasNext()) {
                            WTGroup group = (WTGroup) iter.next();
                            _removeCachedMembersFromParents(group);
                            PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);

                            WTSet members = (WTSet) mapForTransaction.get(group);
                            Iterator i = members.persistableIterator();

                            while (i.hasNext()) {
                                WTPrincipal member = (WTPrincipal) i.next();
                                _removeCachedParents(member);
                            }
                        }   
                    } catch (WTException e) {
                        if(DEBUG) {
					    	if (DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
						    	LOG.report("Unable to roll back group members removal for multi-obj groups");
						    }
						    if (DebugProperties.isException(StandardOrganizationServicesManager.class)) {
						    	LOG.exception(e);
						    }
                        }
                    } finally {
                        // Restoring the access enforced to the old value.
                        SessionServerHelper.manager.setAccessEnforced ( pushAndEnforce );
                    }
                }
            });
            
            // Remove LDAP memberships and collect the groups whose membership links can be deleted.
            WTKeyedMap deletableMap = new WTKeyedHashMap();
            WTSet nonDeletable = new WTHashSet();
            Iterator mapIter = mapForTransaction.wtKeySet().persistableIterator();
            while (mapIter.hasNext()) {
                WTGroup group = (WTGroup) mapIter.next();
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
                    String[] ids = (String[]) ldapObjectIdentifiers.get( group );
                    // The LDAP membership is removed only when the group's repository is one of
                    // the filtered JNDI adapter names. For an LDAP group, membership links are
                    // deleted only if the group is internal or a license group. Such a group is
                    // never added to nonDeletable, so its change event is still dispatched.
                    if ( java.util.Collections.list(DirContext.getFilteredJNDIAdapterNames()).contains( ids[1] ) ){
                        OrganizationServicesHelper.ldapManager.removeMembersFromLdap(ids[1], ids[0], group, (WTHashSet)mapForTransaction.get( group ));
                    }
                    if (group.isInternal() || LicenseGroupHelper.isLicenseGroup(group))
                        deletableMap.put( group, mapForTransaction.get( group ));
                }
                else if ( checkIfInternalGroupMembershipsAreDeletable( group, logicalDelete )) {
                        deletableMap.put( group, mapForTransaction.get( group ));
                }
                else {
                    nonDeletable.add( group );
                }
            }
            
            if (!deletableMap.isEmpty()) {
                MembershipLinkServerHelper.deleteGroupMembershipLinks( deletableMap );
            }

            trs.commit();
            // Clearing the reference after the commit keeps the finally block from rolling back
            // work that is already committed.
            trs = null;
            
            // after the commit, reset the caches and dispatch the membership change events
            Iterator groupIter = mapForTransaction.wtKeySet().persistableIterator();
            while (groupIter.hasNext()) {
                WTGroup group = (WTGroup) groupIter.next();                
                _removeCachedMembersFromParents(group);
                PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);

                WTSet groupMembers = (WTSet) mapForTransaction.get(group);    
        
                Iterator iter1 = groupMembers.persistableIterator();
                while (iter1.hasNext()) {
                    WTPrincipal member = (WTPrincipal) iter1.next();               
                    _removeCachedParents(member);                   
                }          
                
                if ( !nonDeletable.contains( group )) {
                    createAndDispatchMembershipChangeEvent("REMOVE", (WTHashSet) groupMembers, group);
                }
            }        
            
            return true;
        }        
        catch (WTException e) {
            e.printStackTrace();
            throw  e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e);
        }       
        finally {
            // Access enforcement is restored before the rollback runs, so the rollback listener
            // turns enforcement off again itself while it clears the caches.
            SessionServerHelper.manager.setAccessEnforced (pushAndEnforce);        
            if (trs != null)
                trs.rollback();
        }
    }

    @Override
    public boolean removeMembers(WTGroup group, WTPrincipal[] principals, boolean logicalDelete)
    throws WTException {

        // A null group, a null array or an empty array returns false without any checks.
        if (group == null || principals == null || principals.length == 0) {
            return false;
        }
        
        WTKeyedMap keysMap = new WTKeyedHashMap(1); // we have one group
        WTSet membersSet = new WTHashSet(principals.length); // number of members to be removed
                                                           // with possibly aditional null members
        
        for (int i = 0; i < principals.length; i++) {
            if (principals[i] != null) {
                membersSet.add(principals[i]);
            }
        }
        
        boolean removedAny = false;
        
        // An array whose entries are all null returns false without calling the map-based removal.
        if (!membersSet.isEmpty()) {
            keysMap.put(group, membersSet);
            removedAny = removeMembers(keysMap, logicalDelete);
        }
        
        return removedAny;
    }
    
    @Override
    public Enumeration members( WTGroup group, final boolean recursive, boolean activesOnly )
    throws WTException {

        HashSet userSet = _members(group, recursive, null, activesOnly);
        Iterator it = userSet.iterator();
        
        ObjectVector pVec = new ObjectVector();
        while (it.hasNext()) {
            pVec.addElement(it.next());
        }
        // Members are filtered for READ under the caller's current enforcement.
        return getDomainsForPrincipals(pVec, AccessPermission.READ);
    }

    @Override
    public WTRolePrincipal getRolePrincipal(
        String name,
        WTContainerRef context,
        boolean throwIfAbsent,
        java.util.Locale locale)
        throws WTException
    {
        return RolesHelper.getRolePrincipal(name, context, throwIfAbsent, locale);
    }
    @Override
    public WTPrincipalReference resolveRolePrincipal(
        WTPrincipalReference rolePrincRef,
        WTContainerRef containerRef)
        throws WTException
    {
        return RolesHelper.resolveRolePrincipal(rolePrincRef, containerRef);
    }
        
    @Override
    public HashMap getRolePrincipalsForContext(WTContainerRef context, java.util.Locale locale)
        throws WTException
    {
        return RolesHelper.getRolePrincipalsForContext(context, locale);
    }
        
    
    @Override
    public WTUser findDisabledUser( long id ) throws WTException {
        QuerySpec qs = new QuerySpec( WTUser.class );

        // Only a user that has this id and is disabled matches. An active user with the same id
        // yields null.
        qs.appendWhere ( new SearchCondition(WTUser.class,"thePersistInfo.theObjectIdentifier.id","=",id),new int[]{0});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTUser.class,"disabled","TRUE"),new int[]{0});

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if(qr.hasMoreElements())
            return (WTUser) qr.nextElement();
        return null;
    }

    @Override
    public WTPrincipal getPrincipalByDN(String dn, String serviceName) throws WTException {

        logger.debug("getPrincipalByDN " + dn + " for service : " + serviceName);

        // The third argument defaults to true.
        return getPrincipalByDN(dn, serviceName, true);
    }

    private class WhereToken
    {
        public WhereToken(int type, String value)
        {
            this.type = type;
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public boolean isOperand()
        {
            return type == 1;
        }

        private String value;

        private final int type;
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see wt.org.OrganizationServicesManager#getPrincipalByDN(java.lang.String,
     *      java.lang.String, boolean)
     */
    @Override
    public WTPrincipal getPrincipalByDN(String principalDn, String repository, boolean findOrCreate) throws WTException
    {
        // Returns null for a null or empty DN. A principal without READ access also comes back as
        // null, so the caller cannot tell it from a missing one.
        logger.debug("getPrincipalByDN " + principalDn + " for service : " + repository);
        if (principalDn == null || principalDn.isEmpty())
        {
            return null;
        }

        WTPrincipal resultPrincipal = null;
        DirectoryKey directoryKey = null;

        //Before searching any principal determine the service , if request is to search using Service Name, then do
        // searching on provided service
        if (repository == null)
        {
           repository = OrganizationServicesHelper.ldapManager.getServiceForDn(principalDn);
        }
        logger.debug("service after checking among registered services is : " + repository);

        if (repository != null)
        {
            // Check if we have the principal referenced with DirectoryKey in cache
            directoryKey = new DirectoryKey(principalDn, repository);
            resultPrincipal = PrincipalCacheUtil.getPrincipal(directoryKey);
        }

        if (resultPrincipal == null)
        {
            // get the principal
            resultPrincipal = _readPrincipal(principalDn, repository, false);

            if (resultPrincipal != null)
            {
                // If principal is non-persistable or transient create one in persistable domain
                if (!PersistenceHelper.isPersistent(resultPrincipal))
                {
                    WTPrincipal persistablePrincipal = _getPersistable(resultPrincipal, findOrCreate);

                    // If persistable object is not found return transient object
                    if (persistablePrincipal == null)
                    {
                        return resultPrincipal;
                    }

                    resultPrincipal = persistablePrincipal;
                }

                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultPrincipal);

                // Update cache of principal is not present
                if (PrincipalCacheUtil.getPrincipal(oid) == null)
                {
                    PrincipalCacheUtil.cachePrincipal(oid, resultPrincipal);
                }

                // Update directory key if not present in cache
                if (directoryKey != null && PrincipalCacheUtil.getPrincipal(directoryKey) == null)
                {
                    PrincipalCacheUtil.cacheDirectoryKey(directoryKey, oid);
                }
            }
        }

        // If principal is not null, then check if read permission is granted for the principal
        if ((resultPrincipal != null) && (_hasAccess(resultPrincipal, AccessPermission.READ) == false))
        {
            resultPrincipal = null;
        }

        return resultPrincipal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see wt.org.OrganizationServicesManager#findRolePrincipalsRepresentingGroupInContext(wt.inf.container.WTContainerRef, wt.org.WTGroup)
     */
    @Override
    public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef wtcontainerref, WTGroup group) throws WTException
    {
        return RolesHelper.findRolePrincipalsRepresentingGroupInContext(wtcontainerref, group);
    }

    /**
     * Returns the group's members resolved from their stored object ids. A null or empty id set
     * gives an empty enumeration.
     */
    protected Enumeration getMembersFromMembershipLink(WTGroup group)
    throws WTException {
        Enumeration result;        
        Set memberOids = MembershipLinkServerHelper.getMemberOids(group);
    
        if (memberOids != null && !memberOids.isEmpty()) {                        
            Vector persistables = new Vector(memberOids.size());            
            WTCollection memberReferences = new WTHashSet();
            for (Iterator iter = memberOids.iterator(); iter.hasNext();) {
                memberReferences.add(WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier)
                                                                                  iter.next()));
            }
            persistables.addAll(inflatedMembers(memberReferences));
            result = persistables.elements();            
        }        
        else {
            result = Collections.emptyEnumeration();
        }
        
        return result;
    }
    
    /**
     * Returns each group mapped to its member references, found through MembershipLink rows where
     * the group is role A. A group with no links is absent from the map rather than mapped to an
     * empty set. An empty input returns an empty map without querying. Every group must already be
     * persisted, since its object id is read.
     */
    protected Map<WTGroup, Set<WTPrincipalReference>> getMembersFromMembershipLink(Set<WTGroup> groups)
    throws WTException {
        Map<WTGroup, Set<WTPrincipalReference>> groupToMembers = new HashMap<WTGroup, Set<WTPrincipalReference>>(); 
       
        if (groups.size() == 0) {                        
            return groupToMembers;            
        }
        else {
            Map groupsById = new HashMap();
            long[] groupIds = new long[groups.size()];
            int i = 0;
            
            for (WTGroup group: groups) {
                // Keys of groupsById are Long, and the lookup below also uses a Long. Changing
                // either side to another numeric type makes get return null for every row.
                Long rid = group.getPersistInfo().getObjectIdentifier().getId();
                
                groupIds[i++] = rid;
                groupsById.put(rid, group);
            }
            
            QuerySpec spec = new QuerySpec();      
            int position = spec.appendClassList(MembershipLink.class, false);
    
            spec.appendSelectAttribute("roleAObjectRef.key.id", position, false);
            spec.appendSelectAttribute("roleBObjectRef.key.id", position, false);
            spec.appendSelectAttribute("roleBObjectRef.key.classname", position, false);
            
            ClassAttribute roleAId =
                new ClassAttribute(MembershipLink.class, "roleAObjectRef.key.id");
            
            // The int array selects class position 0, which is the MembershipLink entry appended
            // above.
            spec.appendWhere(new SearchCondition(roleAId,
                                                 "IN", 
                                                 new ArrayExpression(groupIds)),
                             new int[] {0});
                                              
            QueryResult result = PersistenceServerHelper.manager.query(spec);    
            
            Vector persistables = new Vector(result.size());            
            WTCollection membersByRef = new WTHashSet();
                
            try {
                while (result.hasMoreElements()) {
                    Object[] row = (Object[]) result.nextElement();
                    // Raw selected columns arrive as BigDecimal. The classname column rebuilds the
                    // member's ObjectIdentifier, and an unknown class name surfaces as a
                    // WTException.
                    Long groupId = ((BigDecimal) row[0]).longValue();
                    Long memberId = ((BigDecimal) row[1]).longValue();

                    Class type = Class.forName((String) row[2]);
                    WTPrincipalReference memberByRef = WTPrincipalReference.newWTPrincipalReference(
                                                                      ObjectIdentifier.
                                                                      newObjectIdentifier(type, memberId)
                                               );
                    // Accumulate into a flat set for later inflation
                    membersByRef.add(memberByRef);

                    // Add into the map of groupToMembers
                    WTGroup group = (WTGroup) groupsById.get(groupId);
                    
                    Set<WTPrincipalReference> members = groupToMembers.get(group);
                    
                    if (members == null) {
                        members = new HashSet<WTPrincipalReference>();
                        groupToMembers.put(group, members);
                    }
                    
                    members.add(memberByRef);
                    
                }
                
                // Next, inflate members found into a flat set
                persistables.addAll(inflatedMembers(membersByRef));
            }
            catch (ClassNotFoundException cnfe) {
                throw new WTException(cnfe);
            }
        }        
        
        return groupToMembers;
    }
    
    /**
     * Fires a vetoable MEMBERSHIP_CHANGE event for the group, carrying one principal reference per
     * persistable in inMap. A WTPropertyVetoException is rethrown wrapped in a WTException.
     */
    private void createAndDispatchMembershipChangeEvent(String changeType, WTHashSet inMap, WTGroup group)
    throws WTException {
        boolean dispatchEvent = true;
        
        try {
            // Dispatch is skipped only for the group that is the "roleGroups" team group of its
            // own ContainerTeamManaged container. When the container is not ContainerTeamManaged,
            // the left operand is already true, so the cast and team lookup on the right never
            // run.
            dispatchEvent = !(dispatchEvent &&
                              group.getContainer() instanceof ContainerTeamManaged) ||
                              !(group.equals(ContainerTeamHelper.service.
                                             findContainerTeamGroup((ContainerTeamManaged)
                                                                    group.getContainer(), null, "roleGroups")));
            
            if (dispatchEvent) {            
                Iterator eInMap = inMap.persistableIterator();
                WTCollection memberRefs = new WTHashSet(inMap.size());
                
                while (eInMap.hasNext()) {
                    WTPrincipal ref = (WTPrincipal) eInMap.next();
                    memberRefs.add(WTPrincipalReference.newWTPrincipalReference(ref));
                }                
                //create the event
                OrganizationServicesEvent powerEvent;            
                powerEvent = new OrganizationServicesEvent(this, "MEMBERSHIP_CHANGE",
                                                           group);
            
                //set the change
                powerEvent.setChangeType(changeType);
                powerEvent.setMemberRefs(memberRefs);
            
                //fire the event
                getManagerService().dispatchVetoableEvent(powerEvent, powerEvent.getEventKey());
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }            
    }

    /**
     * Finds disabled users matching a where clause limited to name, fullName, eMail and
     * organizationName "=" comparisons. Other attributes and operators are ignored. A null or
     * empty clause matches nothing.
     */
    private Enumeration _queryDisabledUsers(String whereClause) throws WTException
    {
        if ((whereClause != null) && !whereClause.equals(""))
        {

            // Parse the String into an array of operands & real names
            Object whereItems = null;
            ArrayList nameArray = new ArrayList();
            ArrayList<String> fullNameArray = new ArrayList<String>();
            boolean emailCriteria = false;
            boolean orgNameCriteria = false;
            boolean emailWildcard = false;
            boolean orgNameWildCard = false;
            whereItems = tokenizeWhereClause(whereClause);
            String operand = null;
            String value = null;
            for (ListIterator iter = ((Vector) whereItems).listIterator(); iter.hasNext();)
            {
                WhereToken wTok = (WhereToken) iter.next();
                // Tokens are read as triples: attribute, "=", value. If the token after an
                // attribute is not "=", it is consumed and the triple is dropped.
                if (wTok.getValue().equalsIgnoreCase("name") || wTok.getValue().equalsIgnoreCase("fullName") || wTok.getValue().equalsIgnoreCase("eMail") || wTok.getValue().equalsIgnoreCase("organizationName"))
                {
                    operand = wTok.getValue();
                    if (iter.hasNext())
                    {
                        wTok = (WhereToken) iter.next();
                        if (wTok.getValue().equals("="))
                        {
                            if (iter.hasNext())
                            {
                                wTok = null;
                                value = ((WhereToken) iter.next()).getValue();
                                // Surrounding single quotes are stripped. A value of only "''", or
                                // a lone "'", is skipped entirely.
                                if (value.startsWith("'") && value.endsWith("'"))
                                {
                                    if (value.length() > 2)
                                    {
                                        value = value.substring(1, value.length() - 1);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                if (operand.equalsIgnoreCase("name"))
                                {
                                    nameArray.add(value);
                                }
                                else if (operand.equalsIgnoreCase("fullName"))
                                {
                                    fullNameArray.add(value);
                                }
                                else if (operand.equalsIgnoreCase("eMail"))
                                {
                                    emailCriteria = true;
                                    if (value != null)
                                    {
                                        String valueTrimmed = null;
                                        valueTrimmed = value.replace(" ", "");
                                        // After removing spaces, a value that is empty or made
                                        // only of asterisks counts as a wildcard. For example, " *
                                        // * " becomes "**" and counts, while "*a*" does not.
                                        if (valueTrimmed.equals("") || valueTrimmed.matches("\\**"))
                                        {
                                            emailWildcard = true;
                                        }
                                    }
                                }
                                else if (operand.equalsIgnoreCase("organizationName"))
                                {
                                    orgNameCriteria = true;
                                    if (value != null)
                                    {
                                        String valueTrimmed = null;
                                        valueTrimmed = value.replace(" ", "");
                                        if (valueTrimmed.equals("") || valueTrimmed.matches("\\**"))
                                        {
                                            orgNameWildCard = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // E-mail or organization criteria other than a wildcard match no disabled users
            if ((emailCriteria && !emailWildcard) || (orgNameCriteria && !orgNameWildCard))
            {
                Set s = Collections.EMPTY_SET;
                return Collections.enumeration(s);
            }
            else
            {
            QuerySpec q = new QuerySpec(WTUser.class);
            int classPos = q.getFromClause().getPosition(WTUser.class);
            int[] claa = {classPos
            };

            // With no name criteria, every disabled user name is matched through the "*" pattern.
            if (nameArray.size() <= 0)
            {
                nameArray.add(new String("*"));
            }

            java.util.Iterator itr = nameArray.iterator();
            String name = null;
            q.appendOpenParen();
            while (itr.hasNext())
            {
                // Each name is prefixed with DISABLED_USER_PATTERN before wildcard translation.
                // The names are ORed inside parentheses, so the disabled=TRUE condition applies to
                // all of them.
                name = DISABLED_USER_PATTERN + itr.next();
                name = OrganizationServicesServerHelper.translateWildcards(name);

                SearchCondition sc = new SearchCondition(WTUser.class, "name", "LIKE", name, false);
                q.appendWhere(sc, claa);
                if (itr.hasNext())
                {
                    q.appendOr();
                }
            }
            q.appendCloseParen();
            q.appendAnd();

            SearchCondition sc2 = new SearchCondition(WTUser.class, "disabled", "TRUE");
            q.appendWhere(sc2, claa);

            QueryResult qr = PersistenceServerHelper.manager.query(q);
            // fullName is not queried in the database. Each disabled user is inflated and tested
            // in memory, and one matching pattern is enough to keep the user.
            if(fullNameArray.size() <= 0)
            	return qr;
            
            ObjectVector objectVector = new ObjectVector();
            while(qr.hasMoreElements()) {
            	WTUser user = (WTUser) qr.nextElement();
            	user.inflate();
            	String userFullName = user.getFullName();
            	boolean isFullNameMatching = false;
            	for(String fullName : fullNameArray) {
            		// A pattern that contains "*" but does not start with it gets a leading "*",
            		// so "Smi*" is tested as "*Smi*". A pattern with no "*" must match the whole
            		// full name, since Pattern.matches tests the entire string.
            		if (fullName.contains("*")
                        &&   !fullName.startsWith("*") )
            		{
            			fullName = "*" + fullName;
            		}
            		if(Pattern.matches(OrganizationServicesHelper.translateToRegEx(fullName), userFullName)) {
            			isFullNameMatching = true;
            			break;
            		}
            	}
            	if(isFullNameMatching)
            		objectVector.addElement(user);
            }
            return objectVector.elements();
            }
        }
        else
        {
            Set s = Collections.EMPTY_SET;
            return Collections.enumeration(s);
        }
    }

    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName) throws WTException
    {
        return _readPrincipal(dn, authenticationDomainName, false);
    }

    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName, boolean enforceFreshness) throws WTException
    {
        return _readPrincipal(dn , authenticationDomainName, enforceFreshness, false);
    }
 
    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName, boolean enforceFreshness, boolean ignoreCache) throws WTException
    {
        // Access enforcement is turned off for the whole read, so cache, LDAP and repository
        // lookups are not filtered. The previous setting is restored in the finally block on every
        // return and throw.
        boolean accessBypassed = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            // first see if I can determine the content domain from the dn
            if (authenticationDomainName == null)
            {
              authenticationDomainName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("read principal '" + dn + "' from service " + authenticationDomainName);
            }
            boolean notOnLdap = false;

            WTPrincipal p = null;

            // if we have name of the content domain where the dn lives in
            // LDAP, use that.
            if (authenticationDomainName != null)
            {
                if (!ignoreCache)
                p = PrincipalCacheUtil.getPrincipal(new DirectoryKey(dn, authenticationDomainName));

                // The cached principal is returned only when freshness is not enforced, it is
                // non-null and it is inflated. Any other cached entry is evicted here, so the LDAP
                // read below replaces it. When ignoreCache is true, p stays null and nothing is
                // evicted.
                if (!(enforceFreshness || (p == null)) && p.isInflated())
                {
                    return p;
                }
                else if ((p != null))
                {
                    PrincipalCacheUtil.removePrincipal(p);
                }
                try
                {
                    ArrayList attributeList = new ArrayList(16);
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTUser.class)));
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTGroup.class)));
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTOrganization.class)));
                    String[] attributes = (String[]) attributeList.toArray(new String[attributeList.size()]);

                    return OrganizationServicesHelper.ldapManager.queryPrincipalFromLdap(authenticationDomainName, dn, attributes);
                }
                catch (Exception e)
                {
                    Throwable t;
                    // Walks down nested WTExceptions to the first cause that is not a WTException.
                    // Only a NameNotFoundException at that depth counts as "entry absent from
                    // LDAP". Every other failure is rethrown unchanged, or wrapped once if it was
                    // not a WTException.
                    for (t = e; ((t != null) && (t instanceof WTException)); t = ((WTException) t).getNestedThrowable())
                    {
                        ;
                    }

                    if (t instanceof NameNotFoundException)
                    {
                        notOnLdap = true;
                    }
                    else
                    {
                        if (e instanceof WTException) throw (WTException) e;
                        else throw new WTException(e);
                    }
                }

            }

            // This must NOT be an else clause of the previous if, as if
            // principal is not found in the domain we indicated, it may be
            // stored as RNI
            if (notOnLdap || (authenticationDomainName == null))
            {
                // we could not find it based on the mapping; so try the
                // database
                if (authenticationDomainName == null)
                {
                    authenticationDomainName = getDefaultDirectoryService();
                }

                Repository repository = null;

                try
                {
                    repository = FederatableServerHelper.getRepository(DirContext.getDomain(authenticationDomainName));
                }
                catch (Exception e)
                {
                    // A failure to resolve the repository is reported as "not found", not as an
                    // error.
                    return null;
                }

                if (repository == null) return null;

                // dn is the key we use to index into the repository. that is
                // the 'name' for the
                // object in this particular domain.
                Ufid ufid = new Ufid(OrganizationServicesServerHelper.normalizeDn(dn), repository);

                WTPrincipal corresponding = (WTPrincipal) FederatableServerHelper.service.findCorrespondingObject(ufid);

                if (corresponding != null)
                {
                    // only users are reconnected from the repository
                    if (corresponding instanceof WTUser)
                        return autoReconnectUser((WTUser) corresponding, OrganizationServicesHelper.getUserAutoReconnectPreference());
                }
            }

            return null;

        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessBypassed);
        }
    }

    /**
     * Resolves a single principal. A value containing "=" is treated as a DN, and a value without
     * "*" is tried against internal groups and direct DN construction. Otherwise a search across
     * all services runs, and more than one match of the requested type raises
     * AmbiguousPrincipalException.
     */
    private WTPrincipal _queryPrincipal(Class type, String attribute, String value, DirectoryContextProvider cp, boolean findOrCreate)
    throws WTException {
        WTPrincipal resultInstance = null;

        PrincipalSpec igSpec = null;
    
        // search for groups as a first step
        if (attribute.equals("name") && 
           (value.indexOf('*') == -1)) {
            //Check if name is DN
            if (value.indexOf('=') != -1) {
                //Find out names of all services
                String repository = OrganizationServicesHelper.ldapManager.getServiceForDn(value);
                if (repository == null) {
                    //Search from default service
                    repository = getDefaultDirectoryService();                       
               }
                 // The DN path returns here without checking the result against the requested
                 // type.
                 return getPrincipalByDN(value, repository, findOrCreate);                
            }
 
            if (type.isAssignableFrom(WTGroup.class)) {
 
                ArrayList internalGroupsFound = new ArrayList();
                
                igSpec = cp.getInternalGroupsSearchCriteria();
                if (igSpec != null) {
                    // look though the 'cached' internal groups first
                    getInternalGroups(igSpec, value, internalGroupsFound);
                
                    WTPrincipal[] intGroupArray;
                    intGroupArray = (WTPrincipal[])
                        internalGroupsFound.toArray(new WTPrincipal[internalGroupsFound.size()]);

                    // The first matching internal group wins without any directory search. When
                    // none match, the criteria are cleared so the later searches do not gather
                    // internal groups again. They are restored near the end.
                    if (intGroupArray != null && intGroupArray.length > 0) {
                        return intGroupArray[0];
                    }
                    else {
                        // free the memory
                        cp.setInternalGroupsSearchCriteria(null);
                    }
                }                            
            }
        
            // determine the list of authentication domains that this context is 
            // associated with.
            String[] contentDomains = cp.getSupportingServices();
           
            //only if we have a single content or FIRST_MATCH_WINS, do we search
            //for the user to see if it in the first "onelevel" node
                if (!type.isAssignableFrom(WTPrincipal.class) && ((contentDomains.length == 1) || FIRST_MATCH_WINS)) {
                    WTPrincipal p = null;

                    //special case for the administrator
                    if (value.equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME) && adminDirKey != null)
                    {
                            String adminDn = adminDirKey.getDn();
                            int commaDex = adminDn.indexOf(',');
                            // The admin search base is the admin DN minus its first RDN. If that
                            // equals a service's base, the admin DN is read directly. A DN without
                            // a comma gives "", which matches no non-empty base.
                            String searchBase = commaDex == -1 ? "" : adminDn.substring(commaDex + 1);
                            String authenDomain = null;
                            for (int index = 0; index < contentDomains.length && cp.getSearchScope(contentDomains[index]).equals("onelevel"); index++)
                            {
                                authenDomain = contentDomains[index];
                                String domainSearchBase = cp.getSearchBase(authenDomain);
                                Object ro = null;
                                if (searchBase.equalsIgnoreCase(domainSearchBase))
                                {
                                    //then we know that this is the admin domain searching for default admin user
                                    ro = getPrincipalByDN(adminDn);
                                }
                                else
                                {
                                    Map attributeMap = OrganizationServicesHelper.getAttributeMap(contentDomains[index], type);
                                    ro = getPrincipalByDN((String) attributeMap.get(attribute) + '=' + FederationUtilities.escapeDn(value) + ',' + domainSearchBase);
                                }
                                if (ro != null)
                                {
                                    p = (WTPrincipal) ro;
                                    break;
                                }
                            }
                    }
                    else
                    {
                        //stop at the first "onelevel" service that holds the principal
                        String authenDomain=null;
                        // generate a dn. this assumes that attribute is unique
                        for (int i = 0; i < contentDomains.length && cp.getSearchScope(contentDomains[i]).equals("onelevel"); i++)
                        {
                            authenDomain=contentDomains[i];
                            // get the attribute and substitute in the dn. get
                            // the entry only if you find it; otherwise just
                            // fall back on a regular search
                            Map attributeMap = OrganizationServicesHelper.getAttributeMap(authenDomain, type);
                            Object ro = getPrincipalByDN((String) attributeMap.get(attribute) + '=' + FederationUtilities.escapeDn(value) + ',' + cp.getSearchBase(authenDomain), authenDomain, findOrCreate);
                            if (ro != null)
                            {
                                p = (WTPrincipal) ro;
                                break;
                            }
                        }
                    }
                    if( p != null)
                    {
                        return p;
                    }
                }

        }

        // if we're still here, search in all the domains    
    
        Enumeration qp = _queryPrincipals(type, attribute, value, cp, FIRST_MATCH_WINS, true);

        WTPrincipal foundPrincipal = null;
        while(qp.hasMoreElements()) {
            WTPrincipal entry = (WTPrincipal)qp.nextElement();

            // Entries not of the requested type are ignored. A second entry of that type makes the
            // name ambiguous.
            if (type.isAssignableFrom(entry.getClass())) {
                if (foundPrincipal == null) {
                    foundPrincipal = entry;
                } else {
                     AmbiguousPrincipalException ex = new AmbiguousPrincipalException(null,"wt.org.orgResource",orgResource.AMBIGUOUS_GROUP,new Object[] {value});
                    throw ex;
                }
            }
        }

        resultInstance = foundPrincipal;

        if (resultInstance != null) {

            // convert a NON persistent Principal object in case the coming Principal is stored in LDAP
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(resultInstance))
            {
                WTPrincipal newPersResultInstance;
                String repository = resultInstance.getRepository();
                String dn = resultInstance.getDn();
                // If principal is non-persistable or transient create one in
                // persistable domain
                if (!PersistenceHelper.isPersistent(resultInstance))
                {
                    newPersResultInstance = _getPersistable(resultInstance, findOrCreate);

                    // If persistable object is not found keep the transient object
                    if (newPersResultInstance != null)
                    {
                        resultInstance = newPersResultInstance;
                    }
                }

                // updates the two cache objects

                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultInstance);
                if (oid != null)
                {
                    // update Principal cache if the Principal is not present in cache
                    if (PrincipalCacheUtil.getPrincipal(oid) == null)
                        PrincipalCacheUtil.cachePrincipal(oid, resultInstance);

                    // Update directory key if not present in cache
                    DirectoryKey key = new DirectoryKey(dn, repository);
                    if (PrincipalCacheUtil.getPrincipal(key) == null)
                    PrincipalCacheUtil.cacheDirectoryKey(key, oid);
                }
            }
            else
            {
                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultInstance);

                if (oid != null && PrincipalCacheUtil.getPrincipal(oid) == null)
                {
                    PrincipalCacheUtil.cachePrincipal(oid, resultInstance);
                }
            }

            // Check access permission
            if (_hasAccess(resultInstance, AccessPermission.READ) == false)
            {
                resultInstance = null;
            }
        }

        // if there were others, put them back.
        if (igSpec != null) {
            cp.setInternalGroupsSearchCriteria(igSpec);
        }
    
        return resultInstance;
    }
    
    private Enumeration _queryPrincipals( Class type,
                                          String attribute,
                                          String value,
                                          DirectoryContextProvider contextProvider,
                                          boolean firstContentOnly,
                                          boolean enforceAccess)
    throws WTException {
        // Builds the clause attribute='value' with the value escaped, so quotes inside it cannot
        // end the literal.
        return _queryPrincipals(type, attribute + "='" +
                                OrganizationServicesServerHelper.escapeCriteria(value) + "'",
                                contextProvider, firstContentOnly, enforceAccess);
    }

    private Enumeration _queryPrincipals( Class type,
                                          String whereClause,
                                          DirectoryContextProvider cp,
                                          boolean firstContentOnly,
                                          boolean enforceAccess )
    throws WTException
    {

        WTPrincipal[] result = _queryPrincipals( type, whereClause, cp, firstContentOnly );

        ObjectVector vec = new ObjectVector();
        for ( int i=0; i<result.length; i++ ) {
            vec.addElement( result[i] );
        }

        // The READ filter applies only when the caller asks for it and the session is enforcing
        // access.
        if ( enforceAccess && SessionServerHelper.manager.isAccessEnforced() ) {
            return AccessControlHelper.manager.filterObjects(
                _getDomainsForPrincipals(vec.getVector()), AccessPermission.READ).elements();
        }
        else {
            return _getDomainsForPrincipals(vec.getVector()).elements();
        }
    }


    private WTPrincipal[] _queryPrincipals(Class type, String attribute, String value,
                                           DirectoryContextProvider cp, boolean firstContentOnly)
    throws WTException
    {
        return _queryPrincipals(type, attribute + "='" +
                                OrganizationServicesServerHelper.escapeCriteria(value) + "'", cp, firstContentOnly );
    }

    /**
     * Services are searched in the order getSupportingServices returns them. With
     * firstContentOnly, the first service with any match decides the result, and that return holds
     * only the matches of that service.
     */
    private WTPrincipal[] _queryPrincipals( Class type,
                                            String whereClause,
                                            DirectoryContextProvider cp,
                                            boolean firstContentOnly )
    throws WTException
    {

        // effects:  search for all objects of type that match the where
        //           clause.  If firstContentOnly is true, only the
        //           matches of the first service that has any
        //           will be returned.

        ArrayList principalsFound = new ArrayList();

        PrincipalSpec igSpec = cp.getInternalGroupsSearchCriteria();
    
        // always look for the internal groups, even if the attribute is
        // not one of the name.
        if ((type.isAssignableFrom(WTGroup.class))
            && (igSpec != null)) {
            // get the 'all' groups search spec

            getInternalGroups(igSpec, null, principalsFound);

            cp.setInternalGroupsSearchCriteria( null );  // free the memory
        }
    
        // determine the list of authentication domains that this context is
        // associated with.
        String[] domains = cp.getSupportingServices();

        WTPrincipal[] s;

        for (int i=0; i<domains.length; i++) {
            s = _queryPrincipals(domains[i], type, whereClause, cp, false);
      
            if ((s.length > 0) && firstContentOnly) {
                return s;
            }

            for (int qq=0; qq<s.length; qq++) {
                principalsFound.add( s[qq] );
            }
        }

        if ( igSpec != null ) {
            cp.setInternalGroupsSearchCriteria( igSpec );
        }

        WTPrincipal[] tmp = (WTPrincipal[])principalsFound.toArray(new WTPrincipal[principalsFound.size()]);
        return tmp;
    }

    /**
     * Query for Principals in the JNDI referenced data source.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param type Class of Principal to query for.
     * @param query Query to be executed.
     * @param provider DirectoryContextProvider to be used.
     * @param exactType - if true, disallow subtypes of specified type.
     *
     * @return Found Principals.
     *
     * @throws WTException Generic wrapper exception
     */
    private WTPrincipal[] _queryPrincipals(final String adapter, final Class type,
                                           String query,
                                           final DirectoryContextProvider provider,
                                           final boolean exactType) throws WTException {
        // This one buffer collects the clause for every applicable type. The attribute set merges
        // the attributes requested for all of them.
        StringBuffer searchFilter = new StringBuffer(64);
        HashSet<String> attrSet = new HashSet<String>(16);
        int numSearchSpecs = 0;
        String searchBase = null;
        ArrayList<WTPrincipal> matchingPrincipals = new ArrayList<WTPrincipal>(64);

        try {
            if (query != null) {
                // Only the first "uniqueMember" in the query is renamed, and only when the adapter
                // maps it to a different name.
                if (query.startsWith("uniqueMember=")) {
                    String uniqueMemberMapping = DirContext.getMapping(adapter, "group.uniqueMember");
                    if (!uniqueMemberMapping.equals("uniqueMember")) {
                        // replace attribute name in query with the appropriate mapped value
                        query = query.replaceFirst("uniqueMember", uniqueMemberMapping);
                    }
                }
            }

            DirectoryQueryTranslator translator = new DirectoryQueryTranslator();

            // An exact match always applies. Unless exactType is set, any supertype of WTUser also
            // applies, so a query for a common supertype covers users, groups and organizations in
            // one combined filter.
            if (type.equals(WTUser.class) || (!exactType && type.isAssignableFrom(WTUser.class))) {
                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTUser.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                // A base search reads a single entry by its DN and ends the whole query. Any other
                // types still to be handled are not searched.
                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    return matchedPrincipal == null ? new WTPrincipal[0] :
                        new WTPrincipal[] {matchedPrincipal};
                }
                // A query aimed at another service yields nothing from this adapter.
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return new WTPrincipal[0];
                }
                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTUser.class);
                // An empty object class means the type is not mapped for this adapter, so it adds
                // no clause and is not counted.
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTUser.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTUser.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
                // Remove the filter on the adapter's organization from the search criteria;
                // any other organization filter yields no users.
                String orgAdaptor = OrganizationServicesHelper.getOrgAdaptorForService(
                        adapter);
                String orgMapping = DirContext.getMapping(adapter, "user.o");
                if (orgAdaptor != null) {
                    // The adapter's own organization filter is removed from the user filter. For
                    // example, with mapping "o" and organization "Eng", the text "(o=Eng)" is cut
                    // out. If a filter names any other organization, this adapter returns no
                    // principals at all.
                    String availableOrgString = "(" + orgMapping + "=" + DirectoryHelperSvr.escapeFilterValue(orgAdaptor) + ")";
                    String searchString = searchFilter.toString();
                    int index = searchString.indexOf(availableOrgString);
                    if (index >= 0) {
                        searchString = searchString.substring(0, index) +
                                searchString.substring(index + availableOrgString.length());
                        searchFilter = new StringBuffer(searchString);
                    }
                    else {
                        index = searchString.indexOf("(" + orgMapping + "=");
                        if (index >= 0) {
                            return new WTPrincipal[0];
                        }

                    }
                }
            }

            if (type.equals(WTGroup.class) || (!exactType && type.isAssignableFrom(WTGroup.class))) {
              PrincipalSpec internalGroupsSearchCriteria = provider.
                  getInternalGroupsSearchCriteria();
                if(internalGroupsSearchCriteria != null){
                    getInternalGroups(internalGroupsSearchCriteria, query, matchingPrincipals);
                }

                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTGroup.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                // Unlike the user and organization branches, this branch keeps the internal groups
                // that were already collected when it returns early.
                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    if (matchedPrincipal != null) {
                        matchingPrincipals.add(matchedPrincipal);
                    }
                    return matchingPrincipals.toArray(
                            new WTPrincipal[matchingPrincipals.size()]);
                }
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return matchingPrincipals.toArray(new WTPrincipal[matchingPrincipals.size()]);
                }

                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTGroup.class);
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTGroup.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTGroup.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
            }

            if (type.equals(WTOrganization.class) ||
                (!exactType && type.isAssignableFrom(WTOrganization.class))) {
                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTOrganization.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    return matchedPrincipal == null ? new WTPrincipal[0] :
                        new WTPrincipal[] {matchedPrincipal};
                }
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return new WTPrincipal[0];
                }
                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTOrganization.class);
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTOrganization.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTOrganization.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
            }

            boolean isLdap = true;

            searchBase = provider.getSearchBase(adapter);
            if (searchBase == null) {
                searchBase = DirContext.getJNDIAdapterSearchBase(adapter);
            }

            if (type.equals(WTGroup.class)) {
                ClassInfo teamContainerInfo = WTIntrospector.getClassInfo(ContainerTeamManaged.class);
                ClassInfo[] teamContainerTypesInfo = teamContainerInfo.getDescendentInfos();
                for (int i=0; i < teamContainerTypesInfo.length; i++) {
                    ClassInfo teamContInfo = teamContainerTypesInfo[i];

                    if (teamContInfo.isConcrete() && teamContInfo.isPersistable()) {
                        Class curTeamContainerClass = teamContInfo.getConcreteClass();

                        // A search base that contains the class name of a concrete, persistable
                        // team container refers to container groups. Such groups are not looked up
                        // in the directory.
                        if (searchBase.indexOf(curTeamContainerClass.getName()) != -1) {
                            isLdap = false;

                            break;
                        }
                    }
                }
            }

            if (type.equals(WTGroup.class) && isLdap) {
                Enumeration filteredAdapters = DirContext.getFilteredJNDIAdapterNamesForGroups();
                ArrayList<Object> filteredAdaptersList = Collections.list(filteredAdapters);
                // Groups are searched in the directory only for adapters that are listed as
                // filtered for groups. Otherwise only the internal groups collected earlier are
                // returned.
                if (!filteredAdaptersList.contains(adapter)) {
                    isLdap = false;
                }
            }

            if (isLdap) {
                PrincipalSpec pSpec = provider.getUserDefinedPrincipalsSearchCriteria();
                // A size limit of 0 means no limit. A positive limit caps the combined result, and
                // that result includes any internal groups.
                int sizeLimit = 0;
                if (pSpec != null) {
                    sizeLimit = pSpec.getSizeLimit();
                }
                String searchScope = provider.getSearchScope(adapter);
                if (searchScope == null) {
                    searchScope = DirContext.getJNDIAdapterSearchScope(adapter);
                }
                query = searchFilter.toString();
                if (numSearchSpecs > 1) {
                    // Each applied type adds one "(&...)" clause to the shared filter, so two or
                    // three clauses are ORed together, as in
                    // "(|(&(objectClass=u)...)(&(objectClass=g)...))". With no clause the
                    // directory is not queried, and only the internal groups gathered earlier are
                    // returned.
                    query = "(|" + searchFilter + ")";
                }
                else if (numSearchSpecs != 1) {
                    return matchingPrincipals.toArray(
                            new WTPrincipal[matchingPrincipals.size()]);
                }
                Iterator<?> matchesFromLdap = OrganizationServicesHelper.ldapManager.
                        queryPrincipalsFromLdap(query, searchScope, searchBase, adapter,
                                                attrSet.toArray(new String[attrSet.size()]),
                                                sizeLimit);

                if (matchesFromLdap != null) {
                    // Each element is a batch of principals. Null entries are dropped, and only
                    // the principals the READ domain check returns are kept.
                    while (matchesFromLdap.hasNext()) {
                        // filter the LDAP principals post-search through the domain access layer
                        WTPrincipal[] ldapMatches = (WTPrincipal[]) matchesFromLdap.next();
                        // first extract out the valid WTPrincipals
                        ObjectVector validPrincipals = new ObjectVector();
                        for (int i = 0; i < ldapMatches.length; i++) {
                            if (ldapMatches[i] != null) {
                                validPrincipals.addElement(ldapMatches[i]);
                            }
                        }
                        // pass the valid WTPrincipals through the domain access layer
                        ArrayList<Object> accessResults = Collections.list(getDomainsForPrincipals(validPrincipals,
                                AccessPermission.READ));
                        // add the readable principals, stopping at the size limit
                        for (int i = 0; i < accessResults.size(); i++) {
                            matchingPrincipals.add((WTPrincipal) accessResults.get(i));
                            // The limit is checked both inside and after the batch loop, so
                            // reading stops as soon as the cap is reached.
                            if (sizeLimit > 0 && matchingPrincipals.size() >= sizeLimit) {
                                break;
                            }
                        }
                        if (sizeLimit > 0 && matchingPrincipals.size() >= sizeLimit) {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // WTExceptions pass through unchanged. Any other exception is wrapped.
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }

        return matchingPrincipals.toArray(new WTPrincipal[matchingPrincipals.size()]);
    }

    private void getStoredOrganizations(String query, ObjectVector matchingPrincipals) throws WTException {
        Matcher nameQuery = Pattern.compile("\\(?\\s*name\\s*=\\s*'(.*)'\\s*\\)?", Pattern.CASE_INSENSITIVE).matcher(query == null ? "" : query);
        if (!nameQuery.matches())
            return;
        String value = nameQuery.group(1).replaceAll("\\\\(.)", "$1");
        QuerySpec qs = new QuerySpec(WTOrganization.class);
        qs.appendWhere(new SearchCondition(WTOrganization.class, WTPrincipal.NAME, value.indexOf('*') < 0 ? SearchCondition.EQUAL : SearchCondition.LIKE,
                value.replace('*', '%'), false), new int[] { 0 });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        while (qr.hasMoreElements())
            matchingPrincipals.addElement(qr.nextElement());
    }

    /**
     * This appends to the caller's list. A null result adds nothing.
     */
    private void getInternalGroups(PrincipalSpec internalGroupsSearchCriteria, String query, ArrayList<WTPrincipal> matchingPrincipals) throws
            WTException {
        WTPrincipal[] principals = WTContainerHelper.service.getInternalGroups(
                internalGroupsSearchCriteria, query);
        if(principals != null){
            for(int i=0; i<principals.length; i++){
                matchingPrincipals.add(principals[i]);
            }
        }
    }

    /**
     * Append the search criteria to search filter.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param provider DirectoryContextProvider to be used.
     * @param query Query to be executed.
     * @param ldapClass ldap objectclass.
     * @param ooClass wt Class of Principal to query for.
     * @param searchFilter Search filter string
     * @param mappedNameAttr mapped attribute for the name field.
     *
     * @return Search filter StringBuffer
     *
     */
    private StringBuffer applySearchCriteria(final String adapter,
                                             final DirectoryContextProvider provider,
                                             String query,
                                             final String ldapClass,
                                             final Class ooClass,
                                             StringBuffer searchFilter,
                                             final String mappedNameAttr) {
        searchFilter.append("(&(objectClass=");
        searchFilter.append(ldapClass);
        searchFilter.append(')');

        // Don't insert these illegal character search checks if they are to be bypassed.
        if (!OrganizationServicesHelper.PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS) {
            // Principal names may not use the illegal name characters, so exclude
            // names containing any of them from the search.
            searchFilter.append("(!(|");
            for (int i = 0; i < OrganizationServicesHelper.PRINCIPAL_NAME_INVALID_CHARS.length; i++) {
                String strIllegalChar;
                if (OrganizationServicesHelper.PRINCIPAL_NAME_INVALID_CHARS[i] == '\\') {
                    // In an LDAP filter a backslash must be written as the escape "\5c". The other
                    // illegal characters are appended unescaped.
                    strIllegalChar = "\\5c";
                }
                else {
                    strIllegalChar = Character.toString(OrganizationServicesHelper.
                            PRINCIPAL_NAME_INVALID_CHARS[i]);
                }
                // Each illegal character adds a term such as "(cn=*;*)". The enclosing "(!(|...))"
                // drops every entry whose name contains any of these characters.
                searchFilter.append("(" + mappedNameAttr + "=*" + strIllegalChar + "*)");
            }
            searchFilter.append("))");
        }

        String mySearchCriteria = provider.getSearchCriteria(adapter, ooClass);
        if (mySearchCriteria != null) {
            // Provider criteria are wrapped in parentheses unless they already start with one, so
            // they form a single term inside the AND clause.
            if (mySearchCriteria.startsWith("(")) {
                searchFilter.append(mySearchCriteria);
            }
            else {
                searchFilter.append('(');
                searchFilter.append(mySearchCriteria);
                searchFilter.append(')');
            }
        }

        // A query that already opens with "(&" loses those two characters, so its terms join the
        // AND clause opened above and its own closing parenthesis closes that clause. Any other
        // query is appended whole and a parenthesis is added. With class "person", the query
        // "(&(cn=a*)(mail=*))" gives "(&(objectClass=person)(cn=a*)(mail=*))", and the query
        // "(cn=a*)" gives "(&(objectClass=person)(cn=a*))".
        if (query.startsWith("(&")) {
            searchFilter.append(query.substring(2));
        }
        else {
            searchFilter.append(query);
            searchFilter.append(')');
        }

        return searchFilter;
    }

    /**
     * Perform the base lookup without a search.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param translator DirectoryQueryTranslator to be used.
     *
     * @return Principal
     *
     * @exception WTException Generic wrapper exception
     */
    private WTPrincipal performBaseLookup(final String adapter,
                                          final DirectoryQueryTranslator translator) throws
            WTException {
        // This returns null unless the DN belongs to the given adapter. Service names are compared
        // without regard to case.
        String dn = translator.getDn();
        String service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
        WTPrincipal matchedPrincipal = null;
        if (adapter.equalsIgnoreCase(service)) {
            matchedPrincipal = _readPrincipal(dn, adapter);
        }
        return matchedPrincipal;
    }

    /**
     * Update Principal in backing store.  This can throw an exception if there is no Principal
     * which corresponds with the one passed in.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param principal Principal in backing store with which to resolve any ambiguities.
     *
     * @return Updated Principal.
     *
     * @exception WTException Generic wrapper exception
     */
    private WTPrincipal _updatePrincipal(final WTPrincipal principal) throws
            WTException {
        // The name is validated before the store or the directory is touched, so an invalid name
        // changes nothing.
        OrganizationServicesHelper.validatePrincipalName(principal.getName());

        String dn = null;

        try {
            WTPrincipal persistablePrincipal = null;
            WTPrincipal oldPrincipal = null;
            // A principal that is not persistent is resolved to its stored counterpart. Restore
            // then copies the persist info onto the passed object, so the later modify updates the
            // existing row instead of failing.
            if (!PersistenceHelper.isPersistent(principal)) {
                persistablePrincipal = _getPersistable(principal, true);
            }
            WTPrincipal restored;
            if (persistablePrincipal == null) {
                restored = (WTPrincipal) PersistenceServerHelper.manager.
                        restore(principal);
            }
            else {
                restored = (WTPrincipal) PersistenceServerHelper.manager.
                        restore(persistablePrincipal);
            }
            principal.setPersistInfo(restored.getPersistInfo());
            principal.setAllOtherPersistInfo(restored);

            // Save the modified attributes of the principals
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                dn = principal.getDn();
                String service = principal.getRepository();
                oldPrincipal = _readPrincipal(dn, service, true);
                _updateExternalAndReplicatedGroups(principal, oldPrincipal, dn, service);
            }

            // For a user, update the last sync time instead of syncing here.
            if (principal instanceof WTUser) {
                WTUser ufsu = (WTUser) principal;
                // Users record a fresh sync time. The password is stripped from the attribute map
                // before the principal is stored.
                ufsu.setLastSyncTime(new Date(System.currentTimeMillis()));
                // Strip password from attribute map.
                ufsu.clearPasswordFromAttributesMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "In _updatePrincipal, principal being stored <" +
                        principal + ">");
            }

            WTPrincipal persistedPrincipal = (WTPrincipal)
                    PersistenceHelper.manager.modify(principal);

            Boolean syncAfterChangingDomain = (Boolean) PreferenceHelper.service.getValue(
                    "CHANGE_DOMAIN", "Windchill");
            // An unset preference counts as true.
            if (syncAfterChangingDomain == null) {
                syncAfterChangingDomain = new Boolean(true);
            }

            // Sync the user only if the preference is set to true.
            if (syncAfterChangingDomain && oldPrincipal != null &&
                (oldPrincipal instanceof WTUser) && (persistedPrincipal instanceof WTUser)) {
                // get the old principal's organization
                WTOrganization oldPrincipalOrg = oldPrincipal.getOrganization();
                // If the user's organization changed, sync the user for the new organization details

                if (persistedPrincipal.getOrganization() != null) {
                    // The prior organization is stored in the transaction's local map, keyed by
                    // principal. The map is created on first use and shared by every update in the
                    // same transaction.
                    Transaction transaction = Transaction.getCurrentTransaction();
                    if (transaction != null) {
                        Map localMap = transaction.getLocalMap();

                        if (localMap.get(OLD_ORGANIZATION_OF_USER) == null) {
                            WTKeyedMap keyedMap = new WTKeyedHashMap();
                            keyedMap.put(persistedPrincipal, oldPrincipalOrg);
                            transaction.getLocalMap().put(OLD_ORGANIZATION_OF_USER, keyedMap);
                        }
                        else {
                            ((WTKeyedMap)localMap.get(OLD_ORGANIZATION_OF_USER)).
                            put(persistedPrincipal, oldPrincipalOrg);
                        }
                    }

                    // The user is synced when the organization name changed or the old user had
                    // none.
                    if (oldPrincipal instanceof WTUser) {
                        if (((WTUser)oldPrincipal).getOrganizationName() != null) {
                            if (!((WTUser)oldPrincipal).getOrganizationName().equals(((WTUser)persistedPrincipal).getOrganizationName())) {
                                OrganizationSync.syncUser(persistedPrincipal.getName());
                            }
                        }
                        else {
                            OrganizationSync.syncUser(persistedPrincipal.getName());
                        }
                    }
                    // A user who now has an organization is removed from the shared cache of users
                    // without one.
                    if (principalCache.hasUserWithoutOrg(
                        persistedPrincipal.getPersistInfo().getObjectIdentifier())) {
                        principalCache.removeUserWithoutOrg(
                            persistedPrincipal.getPersistInfo().getObjectIdentifier());
                    }
                } else {
                    // If the new organization is null, the user is synced only when the old user
                    // had one. The user is then recorded as having no organization.
                    if (oldPrincipal instanceof WTUser) {
                        if (((WTUser)oldPrincipal).getOrganizationName() != null) {
                            OrganizationSync.syncUser(persistedPrincipal.getName());
                        }
                    }
                    principalCache.addUserWithoutOrgs(
                        persistedPrincipal.getPersistInfo().getObjectIdentifier());
                }

            }
            // A null DN means the principal is stored only in the database. The persisted copy is
            // returned, or null if it cannot be resolved or lacks READ access.
            if (dn == null) { // AttributesMap not stored in LDAP
                WTPrincipal result = null;
                if (!PersistenceHelper.isPersistent(persistedPrincipal)) {
                    WTPrincipal principalFromCache = _getPersistable(
                            persistedPrincipal, true);
                    if (principalFromCache == null) {
                        return result;
                    }
                    else {
                        persistedPrincipal = principalFromCache;
                    }
                }
                ObjectIdentifier identity = PersistenceHelper.getObjectIdentifier(persistedPrincipal);
                WTPrincipal principalFromCache = PrincipalCacheUtil.getPrincipal(identity);
                if (principalFromCache == null) {
                    // The principal is cached only when the cache holds no entry for this
                    // identity.
                    PrincipalCacheUtil.cachePrincipal(identity, persistedPrincipal);
                }
                result = persistedPrincipal;
                if (result != null && !_hasAccess(result, AccessPermission.READ)) {
                    result = null;
                }
                return result;
            }
            else {
                // Directory principals are read again by DN, so the result reflects what the
                // directory now holds.
                return getPrincipalByDN(dn);
            }
        }
        catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }
    }

    private void _updateExternalAndReplicatedGroups(final WTPrincipal modifiedPrincipal,
                                                    final WTPrincipal oldPrincipal, final String dn,
                                                    final String service) throws WTException {
        try {
            HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(
                    service, modifiedPrincipal.getClass());
            // An absent directory entry cannot be updated. The DN is reported in the exception.
            if (oldPrincipal == null) {
                throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND,
                                                        new Object[] {dn});
            }
            HashMap<String, Object> modifiedAttrValues = modifiedPrincipal.getFieldValueMap();
            HashMap<String, Object> oldAttrValues = oldPrincipal.getFieldValueMap();
            HashMap<String, String[]> updatedAttrValuesMap = new HashMap<String, String[]>(modifiedAttrValues.
                    size());
            // The helper fills both collections: changed values to replace and set-valued
            // attributes to delete.
            HashSet<String> deletedAttributes = new HashSet<String>(8); // keeps track of the set-valued attributes in the principal, whose values need to
            // be deleted, for rollback handling
            _updateAttributesForPrincipal(modifiedPrincipal, attrMap, modifiedAttrValues,
                                          oldAttrValues, updatedAttrValuesMap, deletedAttributes);

            if (updatedAttrValuesMap.size() > 0) {
                // The directory change is made at once in its own transaction. The listener pushed
                // here puts the old values back if that transaction rolls back.
                Transaction trans = new Transaction();
                try {
                    trans.start();
                    List<String> operands = new ArrayList<String>();
                    Iterator<String> attributeNames = updatedAttrValuesMap.keySet().iterator();
                    while (attributeNames.hasNext()) {
                        String attributeName = (String) attributeNames.next();
                        String[] attributeValues = (String[]) updatedAttrValuesMap.get(attributeName);
                        for (int i = 0; i < attributeValues.length; i++) {
                            if (attributeValues[i] != null) {
                                // Every non-null value becomes its own "name=value" operand, so a
                                // multi-valued attribute gives several operands.
                                operands.add(attributeName + "=" + attributeValues[i]);
                            }
                        }
                    }
                    String[] replacedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                    OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                            "replace",
                            replacedAttributeValues);

                    // register a rollback handler
                    final Iterator<String> existingAttributes = oldAttrValues.keySet().iterator();
                    OrganizationServicesHelper.push(
                        new TransactionListener() {

                        public void notifyCommit() {
                        }

                        // restores the principal's previous attribute values
                        public void notifyRollback() {
                            // Rollback failures are only logged, and only in debug mode. They are
                            // never rethrown.
                            if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                LOG.report(
                                        "Handling rollback of updating the principal's modified attribute values dn: " +
                                        dn);
                            }
                            try {
                                List operands = new ArrayList();
                                while (existingAttributes.hasNext()) {
                                    String attributeName = (String) existingAttributes.next();
                                    String[] attributeValues = (String[]) oldAttrValues.get(attributeName);
                                    for (int j = 0; j < attributeValues.length; j++) {
                                        if (attributeValues[j] != null) {
                                            operands.add(attributeName + "=" + attributeValues[j]);
                                        }
                                    }
                                }
                                String[] undoReplacedAttributeValues =
                                        (String[]) operands.toArray(new String[operands.size()]);
                                OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                                        "replace",
                                        undoReplacedAttributeValues);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("update principal " + dn + " in " + service);
                                }
                            }
                            catch (Exception e) {
                                if (DEBUG) {
                                    if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                        LOG.report(
                                                "Unable to rollback the updation of the principal's modified attribute values for dn: " +
                                                dn);
                                    }
                                    if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                                        LOG.exception(e, true);
                                    }
                                }
                            }
                        }});
                    trans.commit();
                    // Clearing the reference marks the commit, so the finally block rolls back
                    // only when an exception left the transaction open.
                    trans = null;
                }
                catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    }
                    else {
                        throw new WTException(e);
                    }
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }

            // The delete sends attribute names only. A rollback sends the same names back with
            // "add".
            if (deletedAttributes.size() > 0) {
                Transaction trans = new Transaction();
                try {
                    trans.start();
                    List<String> operands = new ArrayList<String>();
                    Iterator<String> deletedAttributesIterator = deletedAttributes.iterator();
                    // This buffer is used only for the debug message.
                    StringBuffer sb = new StringBuffer(32);
                    while (deletedAttributesIterator.hasNext()) {
                        String deletedAttribute = (String) deletedAttributesIterator.next();
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(deletedAttribute);
                        operands.add(deletedAttribute);
                    }
                    String[] deletedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                    OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                            "delete",
                            deletedAttributeValues);
                    if (logger.isDebugEnabled()) {
                        logger.debug("remove { " + sb + " } from principal '" + dn + "'");
                    }
                    // register a rollback handler
                    final Iterator<String> deletedAttributesForRollback = deletedAttributes.iterator();

                    OrganizationServicesHelper.push(
                        new TransactionListener() {

                        public void notifyCommit() {
                        }

                        // adds the deleted attribute values back
                        public void notifyRollback() {
                            if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                LOG.report(
                                        "Handling rollback of deleting the principal's deleted attribute values for dn: " +
                                        dn);
                            }
                            try {
                                List operands = new ArrayList();
                                StringBuffer sb = new StringBuffer(32);
                                while (deletedAttributesForRollback.hasNext()) {
                                    String deletedAttribute = (String) deletedAttributesForRollback.next();
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(deletedAttribute);
                                    operands.add(deletedAttribute);
                                }
                                String[] deletedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                                OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                                        "add",
                                        deletedAttributeValues);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("added back { " + sb + " } to principal '" + dn + "'");
                                }
                            }
                            catch (Exception e) {
                                if (DEBUG) {
                                    if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                        LOG.report(
                                                "Unable to rollback the deletion of the principal's deleted attribute values for dn: " +
                                                dn);
                                    }
                                    if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                                        LOG.exception(e, true);
                                    }
                                }
                            }
                        }});
                    trans.commit();
                    trans = null;
                }
                catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    }
                    else {
                        throw new WTException(e);
                    }
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }
        }
        catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }
    }


   private void _updateAttributesForPrincipal(WTPrincipal wtPrincipal,
         HashMap attrsMap, HashMap newAttrValuesMap,
         HashMap oldAttrValuesMap,
         HashMap principalAttrsMap,
         HashSet attributesToMakeNull) {
      HashMap<String, String[]> newPendingAttrValuesMap = new HashMap<String, String[]>();
      boolean isNewValue = false;
      // update the internal wtprincipal attributes with the ldap updated values
      Iterator<String> newAttrValIter = newAttrValuesMap.keySet().iterator();
      while (newAttrValIter.hasNext()) {
         isNewValue = false;
         String attrValKey = newAttrValIter.next();
         // let's get the mapping of the ldap attribute to the wtprincipal
         // attribute
         String wtAttrName = (String) attrsMap.get(attrValKey);
         // A directory attribute with no mapping is stored under its own name.
         if (wtAttrName == null) {
            wtAttrName = attrValKey;
         }

         String[] newAttrValues = (String[]) newAttrValuesMap.get(attrValKey);
         String[] oldAttrValues = (String[]) oldAttrValuesMap.get(attrValKey);
         // if there are no new attribute values, but there are old attribute
         // values, then the internal principal
         // attribute should be nulled out.
         boolean isAllNullorSpace = true;
         if (newAttrValues != null) {
            for (int inum = 0; inum < newAttrValues.length; inum++) {
               if (newAttrValues[inum] != null && !newAttrValues[inum].trim().isEmpty()) {
                  isAllNullorSpace = false;
               }
            }
         }

         // No usable new value means a null, an empty array, a single null, or only blanks. The
         // attribute is marked for nulling only when an old value existed and principalAttrsMap
         // has no value for it. A user's attributes mapped from "sn" or "name" are never nulled.
         if (newAttrValues == null || ((newAttrValues.length == 1)
                 && (newAttrValues[0] == null))
                 || isAllNullorSpace) {
            if ((oldAttrValues != null) && (oldAttrValues.length > 0)
                  && (oldAttrValues[0] != null)) {
               if (principalAttrsMap.get(wtAttrName) == null) {
                  if (wtPrincipal instanceof WTUser && ((wtAttrName.equalsIgnoreCase((String) attrsMap.get("sn")))
                           || wtAttrName.equalsIgnoreCase((String) attrsMap.get("name")))) {
                     //ignore this attribute
                  } else {
                     attributesToMakeNull.add(wtAttrName);
                  }
               }
            }
            continue;
         }
         // if there are new attribute values then let's compare the new with
         // old values.
         // if they changed, then update the principalAttrsMap,
         // otherwise keep them as pending values.

         // make sure 'wtAttrName' is not in the 'attributesToMakeNull' hashset
         attributesToMakeNull.remove(wtAttrName);

         // merge in the values the principal already has, ignoring case
         String[] principalAttrValues = (String[]) principalAttrsMap.get(wtAttrName);
         // Merges case-insensitively and keeps the spelling of whichever value came first, new
         // values before principal values. For example, new {"Eng"} with existing {"eng","Ops"}
         // gives {"Eng","Ops"}. Order is not kept, because the values come from a HashMap.
         if (principalAttrValues != null) {
            HashMap<String, String> attributesMap = new HashMap<String, String>();

            for (int i = 0; i < newAttrValues.length; i++) {
               if (!attributesMap.containsKey(newAttrValues[i].toLowerCase())) {
                  attributesMap.put(newAttrValues[i].toLowerCase(),newAttrValues[i]);
               }
            }

            for (int i = 0; i < principalAttrValues.length; i++) {
               if (!attributesMap.containsKey(principalAttrValues[i].toLowerCase())) {
                  attributesMap.put(principalAttrValues[i].toLowerCase(), principalAttrValues[i]);
               }
            }
            newAttrValues = attributesMap.values().toArray(new String[attributesMap.values().size()]);
         }

         // The value counts as changed if the number of values differs, or if any trimmed new
         // value matches no old value, ignoring case. For example, old {"A","B"} and new {"a
         // ","b"} count as unchanged.
         if (oldAttrValues == null ||
               newAttrValues.length != oldAttrValues.length) {
            isNewValue = true;
         } else {
            for (int i = 0; i < newAttrValues.length; i++) {
               boolean existingAttrValue = false;
               String tempNewAttrStr = newAttrValues[i] != null ? newAttrValues[i].trim() : null;
               if (tempNewAttrStr == null) {
                  existingAttrValue = false;
               } else {
                  for (int j = 0; j < oldAttrValues.length; j++) {
                     String tempOldAttrValue = oldAttrValues[j] != null ? oldAttrValues[j].trim() : null;
                     if (tempNewAttrStr.equalsIgnoreCase(tempOldAttrValue)) {
                        existingAttrValue = true;
                        break;
                     }
                  }
               }
               if (!existingAttrValue) {
                  isNewValue = true;
                  break;
               }
            }
         }

         // Several directory keys can map to the same wtAttrName, so values already pending for
         // that name are unioned in before the write or the re-pend.
         if (isNewValue) {
            Set<String> newPendingAttribute = null;
            String[] existingPendingAttrValues = newPendingAttrValuesMap.get(wtAttrName);
            if ( existingPendingAttrValues != null ) {
               newPendingAttribute = new HashSet<String>(Arrays.asList(existingPendingAttrValues));
               newPendingAttribute.addAll(Arrays.asList(newAttrValues));
            }
            if(newPendingAttribute != null)
               newAttrValues = (String[])newPendingAttribute.toArray(new String[newPendingAttribute.size()]);
            principalAttrsMap.put(wtAttrName, newAttrValues);
            newPendingAttrValuesMap.remove(wtAttrName);
         } else {
            Set<String> newPendingAttribute = null;
            String[] existingPendingAttrValues = newPendingAttrValuesMap.get(wtAttrName);
            if ( existingPendingAttrValues != null ) {
               newPendingAttribute = new HashSet<String>(Arrays.asList(existingPendingAttrValues));
               newPendingAttribute.addAll(Arrays.asList(newAttrValues));
            }
            if(newPendingAttribute != null)
               newAttrValues = (String[])newPendingAttribute.toArray(new String[newPendingAttribute.size()]);
            newPendingAttrValuesMap.put(wtAttrName,newAttrValues);
         }

      }

   }

   private WTPrincipal _createNewPrincipal(WTPrincipal principalObject)
         throws WTException {

      logger.debug("In _createNewPrincipal with principal <" + principalObject + ">");

      // The name is validated before anything is written to the directory or the database.
      OrganizationServicesHelper.validatePrincipalName(principalObject.getName());

      String dn = null;
      String repository = null;
      WTUser pendingUser = null;
      // Only users are checked. This throws if a non-internal user with the same name exists. A
      // matching pending or replicated user is promoted below instead of a new one being stored.
      if (principalObject instanceof WTUser) {
         checkForPrincipalExistence(principalObject);
         pendingUser = findPendingOrReplicatedUserToActivate((WTUser) principalObject);
      }
      // The directory entry is created before the store, so the dn and repository are set on the
      // object that gets persisted. If the store fails, the catch below deletes this entry again.
      if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principalObject)) {
         dn = _createNewDirectoryEntry(principalObject);
         repository = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
         principalObject.setDn(dn);
         principalObject.setRepository(repository);

         logger.debug("In _createNewPrincipal, principal <" + principalObject + "> created in LDAP");
      } else {
         // An internal principal has no dn or repository and is marked inflated straight away.
         principalObject.setDn(null);
         principalObject.setRepository(null);
         principalObject.setInflated(true);

         logger.debug("In _createNewPrincipal, internal principal <" + principalObject + "> created");
      }

      try {
         if (principalObject instanceof WTUser) {
            WTUser user = (WTUser) principalObject;
            // The password is removed from the attributes map before anything is persisted or
            // merged.
            user.clearPasswordFromAttributesMap();
            // Promotion returns early. It skips the store, the cache update, ufid storage and the
            // READ access check that a newly stored principal goes through.
            if (pendingUser != null) {
               logger.debug("In _createNewPrincipal, merging with existing pending/replicated user <" + pendingUser + ">");

               WTUser newlyCreatedUser = OrganizationServicesServerHelper.promoteInternalUser(pendingUser, user);
               //Set the Administrative Domain if provided in the incoming user.
               AdminDomainRef adminDomainRef = principalObject.getDomainRef();
               // The domain is changed only when the incoming reference differs from the promoted
               // user's.
               if (adminDomainRef != null && !adminDomainRef.equals(newlyCreatedUser.getDomainRef())) {
                  newlyCreatedUser = (WTUser) AdministrativeDomainHelper.manager.changeAdministrativeDomain(newlyCreatedUser, adminDomainRef);
               }

               logger.debug("In _createNewPrincipal, user after merge <" + newlyCreatedUser + ">");
               infoLogger.info("\nEXISTING USER ACTIVATED: Pending/Replicated user was activated <"
                     + PersistenceHelper.getObjectIdentifier(pendingUser) + "> at <"
                     + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(System.currentTimeMillis())) + ">\n");
               return newlyCreatedUser;
            }
            ((WTUser) principalObject).setLastSyncTime(new Date(System.currentTimeMillis()));
         }



         // A group without a container takes its administrative domain's container. The domain
         // reference must then be non-null.
         if (principalObject instanceof WTGroup) {
            WTContainerRef containerRef = ((WTGroup) principalObject).getContainerReference();
            if (containerRef == null) {
               containerRef = ((AdministrativeDomain)
                     principalObject.getDomainRef().getObject()).getContainerReference();
               ((WTGroup) principalObject).setContainerReference(containerRef);
            }
         }

         logger.debug("In _createNewPrincipal, principal being stored <" + principalObject + ">");
         principalObject = (WTPrincipal) PersistenceHelper.manager.store(principalObject);

      } catch (Exception e) {
         // Removes the directory entry created above. A failed delete is only logged at debug, and
         // the store failure is still the exception that propagates.
         if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(
               principalObject)) {
            try {
               OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(
                     repository, dn);
            } catch (Exception e2) {
               logger.debug("", e);
            }
         }
         // A uniqueness failure becomes a name error with key "1". For users, the colliding users
         // are logged first.
         if (e instanceof UniquenessException) {
            if (principalObject instanceof WTUser) {
               WTCollection users = new WTArrayList();
               users.add(principalObject);
               OrganizationServicesServerHelper.logUniquenessExceptionWithUsers((UniquenessException) e, users);
            }
            throw new PrincipalNameException(null, "wt.org.orgResource", orgResource.INVALID_PRINCIPAL_NAME,
                  new Object[]{principalObject.getName()});
         } else if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      }

      // While no event listeners are registered, this method keeps the principal cache current
      // itself. For directory principals it also writes the ufid back to the directory.
      if (!eventListenersRegistered) {
         // without event listeners the cache is updated here
         PrincipalCacheUtil.cachePrincipal(
               PersistenceHelper.getObjectIdentifier(principalObject),
               principalObject);
         // store the ufid of the Principal in the LDAP attribute
         if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(
               principalObject)) {
            logger.debug("In _createNewPrincipal, storing ufid for new principal");
            _storeUfid(principalObject, true, false);
         }
      }

      // A null dn means an internal principal. It is cached only if it is not cached already, and
      // it is returned only when the caller has READ access, otherwise null. A directory principal
      // is instead looked up again by its dn.
      if (dn == null) {
         // need to push into persistent domain

         if (!PersistenceHelper.isPersistent(principalObject)) {
            principalObject = _getPersistable(principalObject, true);
            if (principalObject == null) {
               return null;
            }
         }

         ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(
               principalObject);
         if (PrincipalCacheUtil.getPrincipal(oid) == null) {
            PrincipalCacheUtil.cachePrincipal(oid, principalObject);
         }

         if (principalObject != null
               && !_hasAccess(principalObject, AccessPermission.READ)) {
            logger.debug("In _createNewPrincipal, returning null because of " +
                  "insufficient access");
            principalObject = null;
         }

         return principalObject;
      } else {
         // with an object from LDAP, must lookup WTPrincipal to get
         // persistable version
         return this.getPrincipalByDN(dn);
      }

   }

   /**
    * Update the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to update the user photo.
    *
    * @param photoFile
    *           The photo file.
    *
    * @exception WTException
    *
    */
   @Override
   public void updateUserPhoto(WTUser wtUser, String photoName, File photoFile)
         throws WTException {

      // Check photo file name
      OrganizationServicesHelper.validateUserPhoto(photoName, photoFile);

      FileInputStream fin = null;
      Transaction trx = new Transaction();
      // When the access check is not enforced for this user, enforcement is turned off for the
      // session. The finally block restores the previous setting on every path.
      boolean accessEnforced = isUserPhotoUpdateAcessCheckEnforced(wtUser);
      boolean oldChecking = true;
      if (!accessEnforced) {
         oldChecking = SessionServerHelper.manager.setAccessEnforced(false);
      }
      try {
         // The old photo delete and the new photo upload share one transaction, so a failed upload
         // leaves the old photo in place.
         trx.start();
         ApplicationData userPhotoContent = ApplicationData.newApplicationData(wtUser);
         userPhotoContent.setFileName(ContentServerHelper.getFileName(photoName));
         userPhotoContent.setUploadedFromPath(photoName);
         userPhotoContent.setRole(ContentRoleType.SECONDARY);
         fin = new FileInputStream(photoFile);

         ApplicationData oldPhotoContent = getUserPhoto(wtUser);
         if (oldPhotoContent != null && oldPhotoContent instanceof ApplicationData) {
            ContentServerHelper.service.deleteContent(wtUser, (ApplicationData) oldPhotoContent);
         }
         ContentServerHelper.service.updateContent(wtUser, userPhotoContent, fin);
         // trx is nulled after commit so that the finally block rolls back only on failure.
         trx.commit();
         trx = null;
      } catch (FileNotFoundException e) {
         throw new WTException(null, "wt.org.orgResource", orgResource.PHOTO_NOT_FOUND, null);
      } catch (NotAuthorizedException e) {
         throw new WTException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, null);
      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      } finally {
         try {
            if (fin != null) {
               fin.close();
            }
            if (trx != null) {
               trx.rollback();
            }
         } catch (Exception e) {
            // ignore
         }
         if (!accessEnforced) {
            SessionServerHelper.manager.setAccessEnforced(oldChecking);
         }
      }
   }

   /**
    * Update the user photo for a WTUser.
    *
    * @param userName
    *           The name of the WTUser to update the user photo.
    *
    * @param photoFile
    *           The photo file.
    *
    * @exception WTException
    *
    */
   @Override
   public void updateUserPhoto(String userName, String photoName, File photoFile) throws WTException {
      DirectoryContextProvider dcp = OrganizationServicesHelper.manager
            .newDirectoryContextProvider((String[]) null, (String[]) null);
      WTUser wtUser = OrganizationServicesHelper.manager.getUser(userName, dcp);
      // An unknown user name is reported with key "16" before any content work starts.
      if (wtUser == null) {
         throw new WTException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, new Object[]{userName});
      }
      updateUserPhoto(wtUser, photoName, photoFile);
   }

   /**
    * Get the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to get the user photo.
    *
    * @return ApplicationData representing the user photo for the wtUser.
    *
    * @exception WTException
    *
    */
   @Override
   public ApplicationData getUserPhoto(WTUser wtUser) throws WTException {
      ApplicationData userPhoto = null;

      // The photo is the first SECONDARY content item. The result is null when there is none or
      // when that item is not ApplicationData.
      QueryResult qr = ContentHelper.service.getContentsByRole(wtUser, ContentRoleType.SECONDARY);
      if (qr != null && qr.hasMoreElements()) {
         ContentItem ci = (ContentItem) qr.nextElement();
         if (ci instanceof ApplicationData) {
            userPhoto = (ApplicationData) ci;
         }
      }

      return userPhoto;
   }

   /**
    * Delete the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to delete the user photo.
    *
    * @exception WTException
    *
    */
   @Override
   public void deleteUserPhoto(WTUser wtUser) throws WTException {
      // The same session access toggle as in updateUserPhoto, restored in finally.
      boolean accessEnforced = isUserPhotoUpdateAcessCheckEnforced(wtUser);
      boolean oldChecking = true;
      if (!accessEnforced) {
         oldChecking = SessionServerHelper.manager.setAccessEnforced(false);
      }
      try {
         ApplicationData oldPhotoContent = getUserPhoto(wtUser);
         if (oldPhotoContent != null && oldPhotoContent instanceof ApplicationData) {
            ContentServerHelper.service.deleteContent(wtUser, (ApplicationData) oldPhotoContent);
         }
      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      } finally {
         if (!accessEnforced) {
            SessionServerHelper.manager.setAccessEnforced(oldChecking);
         }
      }

   }


   /**
    * Throws PrincipalNameException only when the name matches a non-internal user. Otherwise it
    * always returns false, so callers learn nothing from the return value.
    */
   public boolean checkForPrincipalExistence(WTPrincipal principalObject) throws WTException {
      WTPrincipal authUser = PrincipalCacheUtil.getAuthUser(principalObject.getName());
      if (authUser != null && !authUser.isInternal()) {
         throw new PrincipalNameException(null, "wt.org.orgResource", orgResource.INVALID_PRINCIPAL_NAME,
               new Object[]{principalObject.getName()});
      }
      logger.debug("***************** checkForPrincipalExistence returns false");
      return false;
   }

   private String _createNewDirectoryEntry(WTPrincipal principalObject)
         throws WTException {
      Transaction trx = new Transaction();

      try {
         trx.start();

         //validate domain for underscore character
         if (principalObject != null) {
            // An organization's internet domain is validated before the directory entry is
            // created.
            if (principalObject instanceof WTOrganization) {
               WTOrganization updatedPrincipal = (WTOrganization) principalObject;
               WTOrganization.validatePrincipalDomainForUnderscore(updatedPrincipal.getInternetDomain());
            }
         }

         WTPrincipal ldapPrincipal = OrganizationServicesHelper.ldapManager
               .createPrincipalInLdap(null, principalObject);
         // trx is nulled after commit so that finally rolls back only when the directory create
         // failed.
         trx.commit();
         trx = null;
         return ldapPrincipal.getDn();
      } catch (Exception e) {
         // If exception is a WTException unroll to original exception
         // that caused failure

         Throwable t = e;
         // Unwraps nested WTExceptions to reach the root cause. The two directory errors are then
         // reported as message keys "45" and "1". Any other cause rethrows the original exception
         // e, not the unwrapped one.
         while ((t != null) && (t instanceof WTException)) {
            t = ((WTException) t).getNestedThrowable();
         }

         if (t instanceof OperationNotSupportedException) {
            throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_READ_ONLY,
                  new Object[]{principalObject.getRepository()});
         } else if (t instanceof NameAlreadyBoundException) {
            // Duplicate DN, duplicate other attribute
            throw new PrincipalNameException(null, "wt.org.orgResource", orgResource.INVALID_PRINCIPAL_NAME,
                  new Object[]{principalObject.getName()});
         } else if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }

      } finally {
         if (trx != null) {
            trx.rollback();
         }
      }
   }

   // return parent partial dn if present--otherwise blank
   private String _getParentDn(String dname) {

      // Finds the first comma that is not escaped by a backslash; a backslash skips itself and the
      // next character. For example, "cn=Smith\, J,ou=people,o=x" gives "ou=people,o=x", and "o=x"
      // gives "". dname must not be null.
      int endPos = 0;
      int dnlen = dname.length();

      while (endPos < dnlen) {
         int deliPos = dname.indexOf(',', endPos);
         int escPos = dname.indexOf('\\', endPos);

         // skip the escaped character
         if (escPos != -1 && escPos < deliPos) {
            endPos = escPos + 2;
            continue;
         }

         if (deliPos == -1) {
            endPos = dnlen;
            break;
         } else {
            endPos = deliPos;
            break;
         }

      }

      // if no delimiter found then return blank
      if (endPos >= dnlen) {
         return "";
      }

      // otherwise return the parent DN w/o the leading delimiter
      return dname.substring(endPos + 1).trim();
   }


   @Override
   public Map<WTGroup, Set<WTPrincipalReference>> membersOfInternalGroups(Set<WTGroup> internalParents)
         throws WTException {


      Map<WTGroup, Set<WTPrincipalReference>> groupMemberMap =
            new HashMap<WTGroup, Set<WTPrincipalReference>>();
      Map<WTGroup, Set<WTPrincipalReference>> groupMemberLookupMap =
            new HashMap<WTGroup, Set<WTPrincipalReference>>();
      Set<WTGroup> nonCachedParents = new HashSet<WTGroup>();
      // Only enabled internal groups are considered; all others are left out of the result. A
      // parent whose immediate-member cache is missing or empty is read from the database in a
      // single batch call.
      for (WTGroup parent : internalParents) {
         Map members = null;
         if (parent.isInternal() && !parent.isDisabled()) {
            ObjectIdentifier parentId = PersistenceHelper.getObjectIdentifier(parent);
            members = PrincipalCacheUtil.getImmediateGroupMembers(parentId);
            if ((members != null) && members.size() > 0) {
               Set<WTPrincipalReference> principals = new HashSet<WTPrincipalReference>(members.values());
               groupMemberLookupMap.put(parent,principals);
               inflatedMembers(new WTHashSet(members.values()));
            } else {
               nonCachedParents.add(parent);
            }
         }
      }
      Map<WTGroup,Set<WTPrincipalReference>> dbMembers = getMembersFromMembershipLink(nonCachedParents);
      groupMemberLookupMap.putAll(dbMembers);
      // if internal groups are cached, cache the groups read from the database
      if (CACHE_INTERNAL_GROUPS) {
         for(WTGroup parent : dbMembers.keySet()) {
            PrincipalCacheUtil.cachePrincipal(parent.getPersistInfo()
                  .getObjectIdentifier(),parent);
            Set<WTPrincipalReference> principalReferenceSet = dbMembers.get(parent);
            Iterator<WTPrincipalReference> principalIter = principalReferenceSet.iterator();
            Set<WTPrincipal> principalSet = new HashSet<WTPrincipal>();
            while (principalIter.hasNext()){
               WTPrincipalReference pRef = principalIter.next();
               principalSet.add(pRef.getPrincipal());
            }
            cacheMembers(parent, principalSet,null,parent.getPersistInfo().getObjectIdentifier(),true, false);
         }
      }

      for(WTGroup parent : groupMemberLookupMap.keySet()) {
         Iterator<WTPrincipalReference> principalRefIter =
               groupMemberLookupMap.get(parent).iterator();
         ObjectVector vp = new ObjectVector();
         while (principalRefIter.hasNext()) {
            WTPrincipalReference principalRef = principalRefIter.next();
            vp.addElement(principalRef.getPrincipal());
         }
         // Each group's result set holds the principals returned by getDomainsForPrincipals for
         // READ, wrapped as references.
         Enumeration domains = getDomainsForPrincipals(vp, AccessPermission.READ);
         Set<WTPrincipalReference>  domainPrincipalRefs = new HashSet<WTPrincipalReference>();
         while (domains.hasMoreElements()) {
            domainPrincipalRefs.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal)domains.nextElement()));
         }
         groupMemberMap.put(parent,domainPrincipalRefs);
      }

      return groupMemberMap;
   }
   // recursive calls to _members() reuse cached members.
   private HashSet _members(WTGroup gp, boolean members, HashSet visited,
         boolean includeDisabledUsers) throws WTException {

      // instantiate memory for BIG group
      if (visited == null) {
         // One visited set is created at the top level and shared by the recursive calls.
         visited = new HashSet(128);
      }

      HashSet membersHS = new HashSet(128);
      DirectoryKey parentKey = null;
      ObjectIdentifier parentOi = null;
      WTOrganization currentParentOrg = null;

      // A disabled group yields an empty set and nothing is cached for it.
      if (gp.isDisabled()) {
         return membersHS;
      }

      try {

         String parentId = null;
         String parentDn = null;
         String parentRepository = null;

         // Internal groups are keyed by object identifier. Directory groups are keyed by dn, and
         // through a DirectoryKey also by repository.
         if (gp.isInternal()) {
            parentOi = PersistenceHelper.getObjectIdentifier(gp);
            parentId = parentOi.toString();
         } else {
            parentDn = gp.getDn();
            parentId = parentDn;
         }

         parentRepository = gp.getRepository();
         // nothing to look up without an id, or for an LDAP group without a repository
         if (parentId == null || (parentRepository == null && OrganizationServicesHelper.ldapManager.isStoredInLDAP(gp))) {
            return membersHS;
         }

         String entryType;
         if (gp instanceof WTOrganization) {
            entryType = "org";
         } else {
            entryType = "group";
         }

         if (logger.isDebugEnabled()) {
            logger.debug("get " + (members ? "flattened" : "unflattened") + " members of " + entryType + " '" + parentId + "'");
         }


         if (!gp.isInternal()) {
            parentKey = new DirectoryKey(parentId, parentRepository);
         }

         // check the cache for group members.
         Map cachedMembers;
         // members true reads the flattened member cache. false reads immediate members only.
         if (members) {
            if (parentKey != null) {
               cachedMembers = PrincipalCacheUtil.getGroupMembers(parentKey);
            } else {
               cachedMembers = PrincipalCacheUtil.getGroupMembers(parentOi);
            }
         } else {
            if (parentKey != null) {
               cachedMembers = PrincipalCacheUtil.getImmediateGroupMembers(parentKey);
            } else {
               cachedMembers = PrincipalCacheUtil.getImmediateGroupMembers(parentOi);
            }
         }

         // An empty cached map counts as a miss, so groups with no members are looked up again on
         // every call.
         if (cachedMembers != null && cachedMembers.size() > 0) {
            // member users are cached - just return them
            if (logger.isDebugEnabled()) {
               logger.debug("'" + parentId + "' has " + cachedMembers.size() + " cached members");
            }

            WTCollection members1 = new WTHashSet(cachedMembers.size());
            members1.addAll(cachedMembers.values());
            return inflatedMembers(members1);
         }

         // if organization - added users that have this internet domain
         if (gp instanceof WTOrganization) {
            membersHS = _findOrganizationUsers((WTOrganization) gp);
         }

         if (!gp.isInternal()) {
            _getGroupMembersFromLDAP(gp, members, visited, membersHS,
                  parentId, parentRepository, entryType);
         } else {
            Enumeration membersFromRemoteServerE = getMembersFromMembershipLink(gp);
            if (membersFromRemoteServerE.hasMoreElements()) {
               while (membersFromRemoteServerE.hasMoreElements()) {
                  WTPrincipal principal = (WTPrincipal) membersFromRemoteServerE.nextElement();
                  if( principal != null ) {
                     // A disabled member from the membership link is included only when
                     // includeDisabledUsers is set and the member is stored in the directory.
                     // Disabled internal members are always left out.
                     if (principal.isDisabled()) {
                        if (includeDisabledUsers && OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                           addPrincipalsToHashSet(members, visited, includeDisabledUsers, membersHS, principal);
                        }
                     } else {
                        addPrincipalsToHashSet(members, visited, includeDisabledUsers, membersHS, principal);
                     }
                  }
               }
            }
         }

         //cache the members.
         boolean groupOnly = !(gp instanceof WTOrganization);

         // Only cache internal directory queries if explicitly turned on.

         if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(gp) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
            // Caching happens for directory groups when CACHE_PRINCIPALS is set, and for any group
            // when CACHE_INTERNAL_GROUPS is set. cacheMembers may return a persisted copy, so gp
            // is reassigned.
            gp = cacheMembers(gp, membersHS, parentKey, parentOi, groupOnly, members);
         }

         if (logger.isDebugEnabled()) {
            logger.debug("'" + gp.getDn(false) + "' has " + membersHS.size() + " members");
         }

         return membersHS;

      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      }
   }


   private WTGroup cacheMembers(WTGroup gp, Set<WTPrincipal> membersHS,
         DirectoryKey parentKey, ObjectIdentifier parentOi, boolean groupOnly, boolean members)
         throws WTException {
      // A directory group that is not yet cached is persisted if needed and then cached under its
      // object identifier. Its members are cached under the DirectoryKey. The persisted copy is
      // what gets returned.
      if (parentKey != null) {
         if (PrincipalCacheUtil.getPrincipal(parentKey) == null) {
            if (!PersistenceHelper.isPersistent(gp)) {
               gp = (WTGroup) _getPersistable(gp, true);
               PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(gp), gp);
            } else if (PrincipalCacheUtil.getPrincipal(PersistenceHelper.getObjectIdentifier(gp)) == null) {
               PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(gp), gp);
            }
         }
         // members selects the flattened cache over the immediate-member cache, matching the
         // lookup in _members.
         if (members) {
            _cacheMembers(parentKey, membersHS, groupOnly);
         } else {
            _cacheImmediateMembers(parentKey, membersHS, groupOnly);
         }
      } else {
         if (PrincipalCacheUtil.getPrincipal(parentOi) == null) {
            PrincipalCacheUtil.cachePrincipal(parentOi, gp);
         }
         if (members) {
            _cacheMembers(parentOi, membersHS, groupOnly);
         } else {
            _cacheImmediateMembers(parentOi, membersHS, groupOnly);

         }
      }
      return gp;
   }

  /**
   Helper method to inflate a collection of WTPrincipalReference objects
   @param aCollection the wt.fc.collection.WTCollection to inflate
   @return HashSet a hashset of inflated WTPrincipal objects
   @exception WTException object re-instantiation failed
  */
  private HashSet<WTPrincipal> inflatedMembers(WTCollection aCollection) throws WTException {
    // numNotFound counts the references that were refreshed, not the principals the refresh
    // returned.
    int numFound = 0;
    int numNotFound = 0;
    HashSet aHash = new HashSet();
    WTCollection notFound = new WTHashSet();
    // Members are read with access enforcement off. The previous setting is restored in finally,
    // even when the refresh fails.
    boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      Iterator i = aCollection.iterator();
      while (i.hasNext()) {
        WTPrincipalReference anRef = (WTPrincipalReference)i.next();
        ObjectIdentifier anOID = anRef.getObjectId();
        WTPrincipal aPrincipal = PrincipalCacheUtil.getPrincipal(anOID);
        if (aPrincipal != null) {
          numFound++;
          aHash.add(aPrincipal);
          continue;
        }
        numNotFound++;
        notFound.add(anOID);
      }
      // All cache misses are refreshed in a single batch call rather than one at a time.
      CollectionsHelper.manager.refresh(notFound, REMOVE_DELETE);
      Iterator it = notFound.persistableIterator();
      while (it.hasNext()) {
        aHash.add((WTPrincipal)it.next());
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(ae);
    }
    if (logger.isDebugEnabled())
      logger.debug(">> inflatedMembers found " + numFound + " cached members, refreshed " + numNotFound + " non-cached members ");
    return aHash;
  }

  /**
   * When transitive, a group is replaced by its members, expanded under the same path set that
   * guards against cycles. When not transitive, it is added as itself.
   */
  private void addPrincipalsToHashSet(boolean transitive, HashSet parentCircuitHash, boolean lastLevel, HashSet aHashSet, WTPrincipal aMember)
    throws WTException
  {
    if (transitive && (aMember instanceof WTGroup)) {
      WTGroup aGroup = (WTGroup)aMember;
      // A group already in the path set is not expanded. It is removed afterwards so that another
      // branch may still expand it.
      if (parentCircuitHash.add(PersistenceHelper.getObjectIdentifier(aMember)))
        aHashSet.addAll(_members(aGroup, true, parentCircuitHash, lastLevel));
      parentCircuitHash.remove(PersistenceHelper.getObjectIdentifier(aMember));
    } else {
      aHashSet.add(aMember);
    }
  }

  private void _getGroupMembersFromLDAP(WTGroup group, boolean transitive, HashSet parentCircuitHash, HashSet circuitHash, String dn, String service, String domain)
    throws WTException
  {
    try
    {
      long count = 0L;
      // Members come back from LDAP as DN strings. With none, the method returns without touching
      // circuitHash.
      HashSet memberSet = OrganizationServicesHelper.ldapManager.queryGroupMembersFromLDAP(group);
      String[] members = (String[])(String[])memberSet.toArray(new String[memberSet.size()]);
      if ((members == null) || (members.length <= 0))
        return;
      if (transitive) {
        // The path set is seeded with this group's DN. A set created here is local to this call.
        if (parentCircuitHash == null) {
          parentCircuitHash = new HashSet(25);
          parentCircuitHash.add(group.getDn());
        }else if (parentCircuitHash.isEmpty()) {
          parentCircuitHash.add(group.getDn());
        }
      }
      for (int i = 0; i < members.length; i++) {
        WTPrincipal aMember = null;
        String memberDN = members[i];
        String jndiService = OrganizationServicesHelper.ldapManager.getServiceForDn(memberDN);
        boolean foundInCache = false;
        // A member whose DN maps to no configured service is skipped.
        if (jndiService != null)
        {
          aMember = PrincipalCacheUtil.getPrincipal(new DirectoryKey(memberDN, jndiService));
          if (aMember != null) {
            count += 1L;
            foundInCache = true;
            logger.debug(" Found Member Principal " + aMember.getName() + " in cache");
          }
          if(aMember == null)
          {
        	   aMember = _readPrincipal(memberDN, jndiService);
          }
          // Disabled members, members needing repair, and members that cannot be read are left
          // out.
          if ((aMember == null) || (aMember.isDisabled()) || (aMember.isRepairNeeded()))
            continue;
          if (logger.isDebugEnabled()) {
            logger.debug("Member Principal: " + aMember.getName());
          }
          if (transitive && (aMember instanceof WTGroup)) {
            if (parentCircuitHash.add(aMember.getPrincipalIdentifier())) {
              circuitHash.addAll(_members((WTGroup)aMember, true, parentCircuitHash, false));
            }
            parentCircuitHash.remove(aMember.getPrincipalIdentifier());
          }else if(!foundInCache)
          {
             // A member read from the directory is made persistable and cached by OID, so the next
             // lookup is a cache hit.
             if(!PersistenceHelper.isPersistent(aMember))
             {
            	 aMember = _getPersistable(aMember, true, true);
             }
             if(aMember != null)
             {
            	 circuitHash.add(aMember);
            	 logger.debug(" Caching Member Principal " + aMember.getName());
            	 PrincipalCacheUtil.cachePrincipal((ObjectIdentifier)aMember.getPersistInfo().getObjectIdentifier(), aMember);
             }
          }
          else
          {
        	  circuitHash.add(aMember);
          }
        }
      }
      logger.debug(" Number of Members found in Cache " + count);
    } catch (Exception e) {
      throw new WTException(e);
    }
  }

  /**
   Helper method to find a WTOrganization's User accounts.

   @param aWTOrganization A WTOrganization.
   @return HashSet of WTUsers.
   @exception WTException, directory service lookup failed.
 */
  private HashSet<WTPrincipal> _findOrganizationUsers(WTOrganization aWTOrganization) throws WTException {
    // Users whose organizationName equals the organization's name are searched in all directory
    // contexts.
    WTPrincipal[] users = _queryPrincipals(WTUser.class, "organizationName", aWTOrganization.getName(), OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null), false);
    HashSet aHashSet = new HashSet(users.length);
    for (int i = 0; i < users.length; i++) {
      aHashSet.add(users[i]);
    }

    if (!STRUCTURAL_ORGS_ENABLED) {
      return aHashSet;
    }

    String[] supportingDomains = aWTOrganization.getRegisteredSupportingServices();
    if ((supportingDomains == null) || (supportingDomains.length <= 0)) {
      return aHashSet;
    }

    // With structural organizations enabled, every user in each registered supporting service is
    // also a member.
    users = _queryPrincipals(WTUser.class, "name", "*", OrganizationServicesHelper.ldapManager.getDirectoryContextProvider(supportingDomains), false);
    for (int i = 0; i < users.length; i++) {
      aHashSet.add(users[i]);
    }

    return aHashSet;
  }

  /**
   * Return a Map containing the immediate parents.
   *
   * @param principal Principal for which immediate parents are needed.
   * @param service DN of the supplied principal, if any.
   * @param processCache The cache of WTPrincipalRefs in progress.
   * @param referenceCache The cache of WTPrincipalRefs in progress.
   * @param isTransitive boolean value.
   * @return Map the immediate parents.
   * @exception WTException, repository unavailable.
   */
  private Map _immediateParentGroups(WTPrincipal principal, String service, HashMap processCache, HashMap referenceCache, boolean isTransitive)
    throws WTException
  {
    if(principal.isDisabled())
        return Collections.EMPTY_MAP;
    
    // Internal principals skip the DN check, so service may stay null for them.
    if(!principal.isInternal())
   {
    // Tell the world we want the parents of this object...
    if (service == null) {
      service = principal.getDn();
    }
    if (service == null) {
      if (logger.isDebugEnabled())
        logger.debug(principal.getClass().getName() + ' ' + principal.getName() + " has no DN");
      return Collections.EMPTY_MAP;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("get immediate parents of '" + service + "'");
    }
    }
    HashMap parentReferences =  new HashMap(32);
    
    //add the organization as parent
    if(principal instanceof WTUser)
    {
    	WTOrganization org = (WTOrganization)getOrganization(principal);
    	if(org != null)
    	{
    		WTPrincipalReference parentRef = WTPrincipalReference.newWTPrincipalReference(org);
    		parentReferences.put(PersistenceHelper.getObjectIdentifier(org), parentRef);
    	}
    	else
    	{
    		org = WTContainerServerHelper.service.getOrganization(principal);
    		if(org != null)
    		{
    			//check if domain change required
    			Boolean isChangeDomain = (Boolean)PreferenceHelper.service.getValue("CHANGE_DOMAIN", "Windchill");
    			if(isChangeDomain ==  null) 
    				isChangeDomain = true;
    			if(isChangeDomain)
    			{
    				changeDomain(principal);
    		    }
    	    	WTPrincipalReference parentRef = WTPrincipalReference.newWTPrincipalReference(org);
    			parentReferences.put(PersistenceHelper.getObjectIdentifier(org), parentRef);
    		}
    	}
    }
    
    
    try {
      if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
        StandardUfidSrvService idService = (StandardUfidSrvService) wt.ufid.FederatableServerHelper.service;
  
        // get all of the repositories (domains) configured for WT
        String[] repos = OrganizationServicesHelper.ldapManager.getAllServices();
  
        // for each one, query LDAP for the parent groups
        for (int i = 0; i < repos.length; i++) {
          String[] parentDNs = null;
          // Only repositories listed as filtered adapters for groups are asked for parent groups.
          if (Collections.list(DirContext.getFilteredJNDIAdapterNamesForGroups()).contains(repos[i])) {
            parentDNs = OrganizationServicesHelper.ldapManager.queryParentsFromLdap(repos[i], service);
          }
          if (parentDNs != null) {
            int numParents = parentDNs.length;
            Vector objectIdentifiers = new Vector();
            Repository rep = FederatableServerHelper.getRepository(DirContext.getDomain(repos[i]));
            // build a collection of Ufids for the parents not yet cached
            for (int j = 0; j < numParents; j++) {
              String parentDN = parentDNs[j];
              if (parentDN != null) {
            	  DirectoryKey key =new DirectoryKey(parentDN, repos[i]);
                // Each parent DN is resolved from the reference cache first, then from the
                // principal cache by directory key. Only the DNs found in neither are queried by
                // Ufid.
                WTPrincipalReference ref = (WTPrincipalReference)referenceCache.get(key);
                if (ref != null)
                  parentReferences.put(ref.getKey(), ref);
                else
                {
                  ObjectIdentifier oid = principalCache.getCachedOIDByDirKey(key);
                  if (oid != null) {
                    WTPrincipal parent = PrincipalCacheUtil.getPrincipal(key);
                    WTPrincipalReference parentRef;
                    if(parent != null)
                    {
                    	parentRef = WTPrincipalReference.newWTPrincipalReference(parent);
                    }
                    else
                    {
                    	parentRef = WTPrincipalReference.newWTPrincipalReference(oid);
                    }
                    parentReferences.put(oid, parentRef);
                    referenceCache.put(key, parentRef);
                  } else {
                    objectIdentifiers.add(new Ufid(OrganizationServicesServerHelper.normalizeDn(parentDN), rep));
                  }
                }
              }
            }
            // use the Ufids to find the parent principals
            if (!objectIdentifiers.isEmpty())
            {
              // break into batches of 50
              for (int k = 0; k <= objectIdentifiers.size() / 50; k++) {
                int maxIndex = (k + 1) * 50;
                if (maxIndex > objectIdentifiers.size()) {
                  maxIndex = objectIdentifiers.size();
                }
                Vector objectIdentifiers2 = new Vector(objectIdentifiers.subList(k * 50, maxIndex));
                Map objs = idService.findCorrespondingObjectSet(objectIdentifiers2);
                for (int l = 0; l < objectIdentifiers2.size(); l++) {
                  Ufid ufid2 = (Ufid)objectIdentifiers2.elementAt(l);
                  WTPrincipal parentRef2 = (WTPrincipal)objs.get(ufid2);
                  if (parentRef2 == null) {
                    // An unresolved Ufid whose object id contains, after its first character, the
                    // lower-cased class name of a concrete persistable team-managed type or of
                    // ContainerTeam is treated as a team. It is not looked up by DN and is then
                    // skipped.
                    boolean possibleTeam = false;
                    String objectId = ufid2.getObjectId();

                    ClassInfo classinfoRoot = WTIntrospector.getClassInfo(ContainerTeamManaged.class);
                    ClassInfo[] list = classinfoRoot.getDescendentInfos();
                    for (int i3 = 0; i3 < list.length; i3++) {
                      ClassInfo thisClassinfo = list[i3];
                      if ((!thisClassinfo.isConcrete()) || (!thisClassinfo.isPersistable()) || 
                        (objectId.lastIndexOf(thisClassinfo.getClassname().toLowerCase()) <= 0)) continue;
                      possibleTeam = true;
                      break;
                    }

                    if (!possibleTeam)
                    {
                      if (objectId.lastIndexOf(ContainerTeam.class.getName().toLowerCase()) > 0) {
                        possibleTeam = true;
                      }
                    }
                    // team entries are not looked up as principals by DN
                    if (!possibleTeam)
                    {
                      parentRef2 = getPrincipalByDN(ufid2.getObjectId());
                    }
                  }
                  if (parentRef2 == null) {
                    continue;
                  }
                  // The DN and repository are set on the found parent. Its reference is cached by
                  // directory key so that later lookups in the same operation skip the Ufid query.
                  parentRef2.setDn(ufid2.getObjectId(), false);
                  parentRef2.setRepository(repos[i], false);
                  WTPrincipalReference parentRef;
                  parentRef = WTPrincipalReference.newWTPrincipalReference(parentRef2);
                  (parentRef).initialize(ufid2.getObjectId(), repos[i]);
                  parentReferences.put(PersistenceHelper.getObjectIdentifier(parentRef2), parentRef);
                  referenceCache.put(new DirectoryKey(ufid2.getObjectId(), repos[i]), parentRef);
                }
              }
            }
          }
        }
      }
      // Directory parents found above are merged with the parents from membership links.
      return _getParentsFromMembershipLink(principal, processCache, parentReferences, isTransitive);
    } catch (Exception e) {
      // A WTException is rethrown unchanged. Any other exception is wrapped.
      if ((e instanceof WTException)) {
        throw ((WTException)e);
      }
      throw new WTException(e);
    }
  }
  
	/**
	 * Helper method to synchronize the user's organization, run as administrator,
	 * when the user is in the unaffiliated or user domain.
	 * @param principal the user to synchronize
	 * @throws WTException if the synchronization fails
	 */
	private void changeDomain(WTPrincipal principal) throws WTException {
		boolean changeDomain = false;
		AdministrativeDomain domain = DomainAdministeredHelper.getAdminDomain(principal);
		// Users are synchronized only when their domain, or that domain's parent, is the
		// unaffiliated or user domain. The names are compared without case.
		if(domain.getName().equalsIgnoreCase(AdministrativeDomainHelper.UNAFFILIATED_DOMAIN) || domain.getName().equalsIgnoreCase(AdministrativeDomainHelper.USER_DOMAIN))
		{
			changeDomain = true;
		}
		else if(domain.getDomainRef().getName().equalsIgnoreCase(AdministrativeDomainHelper.USER_DOMAIN))
		{
			changeDomain = true;
		}
		
		if(changeDomain)
		{
			WTPrincipal currPrincipal = SessionHelper.getPrincipal();
			// The session runs as administrator for the sync. The original principal is restored
			// by name in finally, even on failure.
			if(!currPrincipal.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME))
			{
				SessionHelper.manager.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
			}
			try{
				OrganizationSync.syncUser(principal.getName());
			}
			catch(Exception e)
			{
				throw new WTException(e);
			}
			finally 
	    	{
				SessionHelper.manager.setPrincipal(currPrincipal.getName());
			}
		}	
	}

  /**
   * Return a Map containing the recursive parent groups of the supplied participant.
   *
   * @param participant WTGroup or WTUser; this is the child
   * @param participantService DN in the directory service for which parents are needed.
   * @param participantDomain domain name of the directory service containing participant, if any.
   * @param parentCircuitHash cyclic membership cache.
   * @param processCache The cache of WTPrincipals in progress.
   * @param referenceCache The cache of WTPrincipalReferences in progress.
   * @param isTransitive boolean whether to find recursive parents.
   * @return Map the parent groups.
   * @exception WTException, parent lookup failed.
   */
  private Map _parentGroups(WTPrincipal participant, String participantService, String participantDomain, HashSet parentCircuitHash, HashMap processCache, HashMap referenceCache, boolean isTransitive)
    throws WTException
  {
    DirectoryKey participantReference = null;
    ObjectIdentifier participantOID = null;
    if(participant.isDisabled())
    return Collections.EMPTY_MAP;
    
    // A persistent principal is answered from the cache by OID when possible. The cached map is
    // returned as is.
    if (PersistenceHelper.isPersistent(participant))
    {
      if (!isTransitive) {
        Map immediateParentGroups = PrincipalCacheUtil.getImmediateParentGroups(PersistenceHelper.getObjectIdentifier(participant));
        if (immediateParentGroups != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(participant.getName() + " has " + immediateParentGroups.size() + " cached immediate parents");
          }
          return immediateParentGroups;
        }
      }
      else {
        Map parentGroups = PrincipalCacheUtil.getParentGroups(PersistenceHelper.getObjectIdentifier(participant));
        if (parentGroups != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(participant.getName() + " has " + parentGroups.size() + " cached parents");
          }
          return parentGroups;
        }
      }

      // The OID is kept only for persistent groups. Orphan and single-parent caching therefore
      // never applies to users or non-persistent principals.
      if ((participant instanceof WTGroup)) {
        participantOID = PersistenceHelper.getObjectIdentifier(participant);
      }
    }

    Map parentReferences = null;
    Map immediateParentReferences = null;

    boolean orphan = false;
    if ((participantOID != null) && (principalCache.isOrphanGroup(participantOID))) {
      parentReferences = Collections.EMPTY_MAP;
      immediateParentReferences = Collections.EMPTY_MAP;
      orphan = true;
    }

    if (!orphan)
    {
      parentReferences = new HashMap(32);
      immediateParentReferences = new HashMap(32);

      if (participantOID != null)
      {
        WTPrincipalReference ref = null;
        ObjectIdentifier singleParent = principalCache.hasOneParent(participantOID);
        if (singleParent != null)
        {
          // follow the chain of single parents from the cache
          while (true)
          {
            ref = WTPrincipalReference.newWTPrincipalReference(singleParent);

            parentReferences.put(singleParent, ref);

            if (immediateParentReferences.size() < 1) {
              immediateParentReferences.put(singleParent, ref);
            }

            if (principalCache.isOrphanGroup(singleParent)) {
              orphan = true;
              break;
            }
            singleParent = principalCache.hasOneParent(singleParent);
            if (singleParent == null) {
              break;
            }
          }

          // If the chain ended on a group that is not an orphan, the rest is resolved by
          // recursion. The orphan flag is then set only to skip the directory lookup below; it
          // does not mark this group as an orphan.
          if (!orphan) {
            parentReferences.putAll(_parentGroups(ref.getPrincipal(), null, null, parentCircuitHash, processCache, referenceCache, true));
            orphan = true;
          }
        }
      }

      if (!orphan)
      {
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(participant)) {
          if ((participantService == null) || (participantDomain == null)) {
            participantService = participant.getDn(false);
            participantDomain = participant.getRepository();
          }
          // When no DN is known, it is taken from the principal's Ufid and stored on the
          // principal. With still no DN there are no parents to find.
          if (participantService == null) {
            Ufid ufid = FederatableServerHelper.service.getUfid(participant);
            if (ufid != null) {
              String domain = ufid.getDomain();
              participantService = ufid.getObjectId();
              try {
                participantDomain = DirContext.getJNDIAdapterForDomain(domain);
              } catch (Exception e) {
                if ((e instanceof WTException)) {
                  throw ((WTException)e);
                }
                throw new WTException(e);
              }
              participant.setDn(participantService);
              participant.setRepository(participantDomain);
            }
            if (participantService == null) {
              if (logger.isDebugEnabled()) {
                logger.debug(participant.getName() + " has no DN");
              }
              return Collections.EMPTY_MAP;
            }
          }
          if (participantDomain == null) {
            participantDomain = OrganizationServicesHelper.ldapManager.getServiceForDn(participantService);
            participant.setRepository(participantDomain);
          }
          if (logger.isDebugEnabled()) {
            logger.debug("get parent groups of '" + participantService + "'");
          }
          participantReference = new DirectoryKey(participantService, participantDomain);
          // A principal that is not persistent can only be found in the cache by its DN and
          // repository.
          if (!PersistenceHelper.isPersistent(participant)) {
            if (!isTransitive) {
              Map immediateParentGroups = PrincipalCacheUtil.getImmediateParentGroups(participantReference);
              if (immediateParentGroups != null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("'" + participantService + "' has " + immediateParentGroups.size() + " cached immediate parents");
                }
                return immediateParentGroups;
              }
            }
            else {
              Map parentGroups = PrincipalCacheUtil.getParentGroups(participantReference);
              if (parentGroups != null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("'" + participantService + "' has " + parentGroups.size() + " cached parents");
                }
                return parentGroups;
              }
            }
          }
        }

		// The caches are created here so that every recursive call shares the same pair.
		if(referenceCache == null)
		{
		  referenceCache = new HashMap(64);
		}
		if(processCache == null)
		{
		  processCache = new HashMap(64);
		}
		immediateParentReferences = _immediateParentGroups(participant, participantService, processCache, referenceCache, isTransitive);

        Iterator parentReferenceIter = immediateParentReferences.values().iterator();

        // A persistent group with no immediate parents is recorded as an orphan, so later calls
        // return empty without a lookup.
        if ((!parentReferenceIter.hasNext()) && (participantOID != null)) {
          principalCache.addOrphanGroup(participantOID);
          parentReferences = Collections.EMPTY_MAP;
        }

        while (parentReferenceIter.hasNext())
        {
          WTPrincipalReference parentRef = (WTPrincipalReference)parentReferenceIter.next();

          ObjectIdentifier parentOID = (ObjectIdentifier)parentRef.getKey();
          // Exactly one immediate parent makes the group a single-parent link in the cache.
          if ((immediateParentReferences.size() == 1) && (participantOID != null)) {
            principalCache.addOneParentGroup(participantOID, parentOID);
          }
          ObjectIdentifier nextParent;
          if (principalCache.isOrphanGroup(parentOID)) {
            parentRef.deflate();
            parentReferences.put(parentOID, parentRef);

          }
          else
          {
            nextParent = principalCache.hasOneParent(parentOID);
            if (nextParent != null) {
              parentRef.deflate();
              parentReferences.put(parentOID, parentRef);
              ObjectIdentifier lastParent = nextParent;
              while (true) {
                // The whole single-parent chain goes into the result. parentRef ends on the
                // reference for lastParent, which the recursion below then starts from.
                parentRef = WTPrincipalReference.newWTPrincipalReference(nextParent);
                parentReferences.put(nextParent, parentRef);
                nextParent = principalCache.hasOneParent(nextParent);
                if (nextParent == null)
                  break;
                lastParent = nextParent;
              }

              // continue from the last group of the single-parent chain
              parentOID = lastParent;
              if (!principalCache.isOrphanGroup(parentOID))
              {
                if (parentCircuitHash == null) {
                  parentCircuitHash = new HashSet(25);
                }

                // The circuit set holds the groups on the current recursion path, not every group
                // visited. A group already on the path is a cycle and is not expanded again. It is
                // removed after its recursion so that another branch can still reach it.
                if (parentCircuitHash.add(parentOID)) {
                  ObjectReference oRef = ObjectReference.newObjectReference(parentRef);
                  parentReferences.put(parentOID, parentRef);
                  WTGroup aGroup = (WTGroup)oRef.getObject();
                  // Recursion is always transitive, even when the caller asked only for immediate
                  // parents. This way the full ancestry of each parent is computed and cached.
                  parentReferences.putAll(_parentGroups(aGroup, aGroup.getDn(), aGroup.getRepository(), parentCircuitHash, processCache, referenceCache, true));
                  // The reference is deflated only after the recursion has used the inflated
                  // group.
                  parentRef.deflate();
                  parentCircuitHash.remove(parentOID);
                } 
               
              }

            }
            else
            {
              if (parentCircuitHash == null) {
                parentCircuitHash = new HashSet(25);
              }

              if (parentCircuitHash.add(parentOID)) {
                ObjectReference oRef = ObjectReference.newObjectReference(parentRef);
                parentReferences.put(parentOID, parentRef);
                WTGroup aGroup = (WTGroup)oRef.getObject();
                parentReferences.putAll(_parentGroups(aGroup, aGroup.getDn(), aGroup.getRepository(), parentCircuitHash, processCache, referenceCache, true));
                parentRef.deflate();
                parentCircuitHash.remove(parentOID);
              } 
            }
          }
        }
      }
    }

    // Caching is skipped only for a persistent group with at most one parent whose directory key
    // is not cached. Its orphan or single-parent entry already stands in for it. Every other
    // participant gets its full and immediate parent maps written to the principal cache.
    if ((participantOID != null) && (parentReferences.size() <= 1) && ((participantReference == null) || (principalCache.getCachedOIDByDirKey(participantReference) == null)))
    {

    }
    else
    {		
    	if(PrincipalCacheUtil.getPrincipal(participant) == null)
    	{
            if((!PersistenceHelper.isPersistent(participant)) && (_readPrincipal(participantService, participantDomain) == null))
            {
            	participant = _getPersistable(participant, true, true);
            }
            if(participant != null)
            {
            	PrincipalCacheUtil.cachePrincipalAndAllParentGroups(participant, parentReferences, immediateParentReferences);
            }    	        
    	}
    	else
    	{
    		PrincipalCacheUtil.cacheParentAndImmediateParentGroupMap(participant, parentReferences, immediateParentReferences);
    	}  		
    }
    
    Map returnMap;
    // Immediate parents are returned for a non-transitive call, the full ancestry for a transitive
    // one.
    if (!isTransitive) {
      returnMap = immediateParentReferences;
      if (returnMap != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + participantService + "' has " + returnMap.size() + " cached immediate parents");
        }
      }
    } else {
      returnMap = parentReferences;
      if (returnMap != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + participantService + "' has " + returnMap.size() + " cached parents");
        }
      }

    }

    return returnMap;
  }

  private void _checkCreatePrincipal(WTPrincipal aPrincipal) throws WTException
  {
    // A directory-stored principal must have a DN unless it is disabled. Disabled ones are
    // accepted without one.
    if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(aPrincipal)) && 
      (aPrincipal.getDn() == null) && (!aPrincipal.isDisabled())) {
      throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.PRINCIPAL_HAS_NO_DN, new Object[] { aPrincipal.getName() });
    }
  }

  private void _initializeContainerRefIfUnset(WTPrincipal thePrincipal)
    throws WTException
  {
    if (WTGroup.class.isAssignableFrom(thePrincipal.getClass())) {
      WTGroup group = (WTGroup)thePrincipal;
      if (group.getContainerReference() == null) {
        AdministrativeDomain domain = null;
        AdminDomainRef aRef = group.getDomainRef();

        // A group with no domain keeps its container reference unset.
        if (aRef == null) {
          return;
        }
        // The domain is read with access enforcement off. The previous setting is restored in
        // finally.
        boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
        try {
          domain = (AdministrativeDomain)aRef.getObject();
          group.setContainerReference(domain.getContainerReference());
        } catch (WTPropertyVetoException e) {
          throw new WTException(e);
        } finally {
          SessionServerHelper.manager.setAccessEnforced(ae);
        }
      }
    }
  }

    /**
     *  For each principal in the passed collection, lists the parent groups via parentGroups(WTPrincipal, boolean) and returns the
     *  resulting map of parent groups to all members that were in the provided collection.  This map can then be passed to the appropriate removeMembers method.
     *
     * @param collection WTCollection to find the parent groups on (Collection of WTPrincipal)
     * @exception WTException if the parent groups cannot be retrieved
     * @see #parentGroups(WTPrincipal, boolean)
     * @see #removeMembers(WTKeyedMap, boolean)
     */
    private WTKeyedMap parentGroups(WTCollection collection, boolean deep) throws WTException
    {
    	if (collection == null || collection.isEmpty())
    	{
     		// This returns a shared empty constant instead of a new map, so callers should not add
     		// to the result.
     		return CollectionsHelper.EMPTY_KEYED_MAP;
        }

        WTKeyedMap parentMap = new WTKeyedHashMap( );
        Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (principals.hasNext( ))
        {
            WTPrincipal principal = principals.next( );
            // A principal with several parents is added to each parent's set. The same principal
            // appearing twice collapses into one entry per parent.
            Enumeration parentEnum = parentGroups(principal, deep);
            while (parentEnum.hasMoreElements( ))
            {
                WTPrincipalReference parent = (WTPrincipalReference)parentEnum.nextElement( );
                WTSet members = (WTSet)parentMap.get(parent);
                if (members == null)
                {
                    members = new WTHashSet( );
                    parentMap.put (parent, members);
                }
                // Parent keys are references, children are added as objects.
                members.add(principal);
            }
        }
        return parentMap;
    }

    private void _handlePostStorePrincipals(WTCollection collection, boolean createRefs) throws WTException
    {
    	if (collection == null || collection.isEmpty())
        {
            return;
        }

        // Run without access enforcement...
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Don't assign UFID's to principals if that was already done in this transaction.
            if (!Transaction.containsKeyInContext(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, false, false))
            {
            	// Collect up all principals that live in the DIT...
                Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            	WTCollection ldapPrincipals = new WTHashSet();
                while (principals.hasNext( ))
            	{
            		WTPrincipal principal = principals.next( );
            		// Only principals stored in LDAP get UFIDs; the others are skipped.
            		if (!OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) continue;
            		ldapPrincipals.connect(principal, collection);
            	}
            
                if (ldapPrincipals.size() > 0) 
                	_storeUfids(ldapPrincipals, createRefs);
            }
            
            // Add every principal to the principal cache and run the new user processing for each user.
            Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            while (principals.hasNext( ))
            {
            	WTPrincipal userOrGroup = principals.next( );
    
            	// Need to add the principal to the cache...
                PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(userOrGroup), userOrGroup);
    
                if (userOrGroup instanceof WTUser)
                {
                    // A fresh factory and delegate are created for each new user.
                    NewUserProcessingDelegateFactory factory = new NewUserProcessingDelegateFactory();
                    NewUserProcessingDelegate newUserDelegate = factory.getNewUserProcessingDelegate();
                    try
                    {
                    	newUserDelegate.setUser((WTUser)userOrGroup);
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }
                    
                    newUserDelegate.execute();
                }
            }
        }
        finally
        {
            // This restores the caller's access-enforcement state, including when new-user
            // processing or the veto wrap throws.
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }
    
    private void _checkDeletePrincipal(WTPrincipal principal) throws WTException
    {
        // Users cannot be deleted here.
    	if (principal instanceof WTUser)
        {
            throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.CANNOT_DELETE_USER, null);
        }
        // The administrators group is reserved and can never be deleted, even when it is passed as
        // a group.
        if (principal.equals(OrganizationServicesHelper.getAdministrators()))
        {
            Object[] msgArgs = { principal.getDn(false) } ;
            throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.CANNOT_DELETE_ADMINISTRATORS, msgArgs);
        }
    }
    
    private void _checkLicenseGroup(WTPrincipal principal) throws WTException
    {
        if (principal instanceof WTGroup)
        {
        	// License groups are rejected whatever the caller's access.
        	if (LicenseGroupHelper.isLicenseGroup((WTGroup)principal))
        	{
        		throw new OrganizationServicesException(null, "wt.org.orgResource", "56", null);
        	}
        }
    }

    private void _checkDisablePrincipals(WTCollection collection) throws WTException
    {
        if (collection == null || collection.isEmpty())
        {
            return;
        }

        Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (principals.hasNext( ))
        {
        	WTPrincipal principal = principals.next( );
            if (principal.isDisabled())
            {
                Object[] msgArgs = { principal.getName() } ;
                throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.DIRECTORY_ENTRY_NOT_FOUND, msgArgs);
            }
        }
        // Already-disabled principals are rejected before the access check, so that error takes
        // precedence over an access failure.
        AccessControlHelper.manager.checkAccess(collection, AccessPermission.DELETE);
        // Check for removal attempts against reserved principals...
        if (!collection.contains(OrganizationServicesHelper.getAdministrator()) &&
            !collection.contains(OrganizationServicesHelper.getAdministrators()) )
        {
            return;
        }

        WTPrincipal groupOrUser = null;
        Iterator<WTPrincipal> allPrincipals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (allPrincipals.hasNext( ))
        {
        	WTPrincipal principal = allPrincipals.next( );
            if (principal.equals(OrganizationServicesHelper.getAdministrator()) ||
                  principal.equals(OrganizationServicesHelper.getAdministrators()))
            {
            	groupOrUser = principal;
                break;
            }
        }

        // groupOrUser is never null here. The contains checks above only let control reach this
        // point when the collection holds the administrator or the administrators group, and the
        // loop stops on that principal.
        Object[] msgArgs = { groupOrUser.getDn(false) } ;
        throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.CANNOT_DELETE_ADMINISTRATORS, msgArgs);
    }
    
    // Disables the principals: removes their memberships, deletes their UFIDs and updates the cache.
    private WTCollection _disablePrincipals(WTCollection collection) throws WTException
    {
        if (collection == null || collection.isEmpty())
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        Transaction tx = null;
        try
        {
        	WTCollection temp = new WTArrayList(collection.size( ));
            Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            while (principals.hasNext( ))
            {
            	WTPrincipal principal = principals.next( );
    
                try
                {
                    // In case we got a lean object...
                    principal = (WTPrincipal)PersistenceServerHelper.manager.restore(principal);
                }
                catch (ObjectNoLongerExistsException nlee)
                {
                    PrincipalCacheUtil.removePrincipal(PersistenceHelper.getObjectIdentifier(principal));
    
                    // Guarantee failure if client tries to use it...
                    principal.setPersistInfo(null);
                }
                temp.add(principal);
            }
    
            // From here on the method works on the restored copies. A principal that no longer
            // exists keeps its place in the list, but with a null persist info.
            collection = (WTArrayList)temp;
    
            // The transaction starts after the restore loop, so the restores and cache removals
            // above run outside it.
            tx = new Transaction( );
            tx.start( );

            boolean debug = logger.isDebugEnabled( );

            // Get the map of all members that need to be disjoined from their
            // parent groups.
            WTKeyedMap updates = parentGroups(collection, false);

            try
            {
                // Detach the principals from their parent groups.
                removeMembers(updates, false);
            }
            catch (WTException lde)
            {
                // The cause chain is walked down through nested WTException and
                // OrganizationServicesException wrappers to the first other cause. Only a root
                // cause other than NameNotFoundException or UserNotFoundException is rethrown. A
                // chain made only of wrappers ends at null and is treated as a missing directory
                // entry.
                if (!(lde instanceof UserNotFoundException))
                {
                    Throwable thr = lde.getNestedThrowable( );
                    while (thr != null)
                    {
                        if (thr instanceof WTException)
                        {
                            thr = ((WTException)thr).getNestedThrowable( );
                            continue;
                        }
                        if (!(thr instanceof OrganizationServicesException))
                        {
                            break;
                        }
                        thr = ((OrganizationServicesException)thr).getNestedThrowable( );
                    }
                    if (thr != null && !(thr instanceof NameNotFoundException) &&
                    	!(thr instanceof UserNotFoundException))
                    {
                        throw lde;
                    }
                    if (debug)
                    {
                        logger.debug("_disablePrincipals group not found in directory service");
                    }
                }
            }

            _deleteGroupMembers(collection);

            // Delete the UFIDs and mark the principals disabled.
            WTCollection deletes = _deleteUfidsAndDisablePrincipals(collection);

            principals = (Iterator<WTPrincipal>)deletes.persistableIterator( );
            // Remove the disabled principals and their memberships from the cache.
            while (principals.hasNext( ))
            {
                WTPrincipal principal = principals.next( );
                if (principal instanceof wt.org.WTOrganization)
                {
                     PrincipalCacheUtil.removePrincipal((WTPrincipal) null);
                }
                else
                {
                    _removeCachedMembersFromParents(principal);
                    _removeCachedParents(principal);
                    PrincipalCacheUtil.removePrincipal(principal);
                }
            }

            // tx is cleared right after commit so the finally block does not roll back a committed
            // transaction.
            tx.commit( );
            tx = null;

            // Notify after the transaction has committed.
            principals = (Iterator<WTPrincipal>)deletes.persistableIterator( );
            WTPrincipal principal = null;
            while (principals.hasNext( ))
            {
                principal = principals.next( );
                if (principal instanceof wt.org.WTUser)
                {
                	OrganizationServicesHelper.ldapManager.notifyPrincipalDisabledTask(principal);
                }
            }

            return deletes;
        }
        catch (Exception ex)
        {
            // WTExceptions pass through unchanged, and other exceptions are wrapped. In both cases
            // the finally block rolls back an uncommitted transaction.
            if (ex instanceof WTException)
            {
                throw (WTException)ex;
            }
            throw new WTException(ex);
        }
        finally
        {
            if (tx != null)
            {
                tx.rollback( );
            }
        }
    }
    
    private void _deleteGroupMembers(WTCollection deletes) throws WTException
    {
        if (deletes == null || deletes.isEmpty())
        {
            return;
        }
        
        try
        {

        	Iterator<WTPrincipal> principals;
        	
        	WTKeyedMap wtKeyedMap = new WTKeyedHashMap();
        	principals = deletes.persistableIterator( );
        	while (principals.hasNext( ))
            {
        		WTPrincipal principal = principals.next();
        		
        		if (principal instanceof WTGroup)
        		{
        			WTGroup parent = (WTGroup)principal;
        			// Each group's members are captured before any removal, so the map holds the
        			// membership as it was at entry.
        			wtKeyedMap.put(parent, new WTHashSet(_members(parent, false, (HashSet)null, false)));
        		}
            }
        	
        	// Remove the members of each group
        	if (!wtKeyedMap.isEmpty())
        	{
        		try
        		{
        			removeMembers(wtKeyedMap);
        		}
        		catch (Exception x) {}
        	}
        }
    	catch (WTException x)
    	{
            // Ignore groups that are missing from the directory service.
        	Throwable thr = x.getNestedThrowable( );
        	// Only WTException wrappers are unwrapped. The error is swallowed when the root is a
        	// NameNotFoundException or when the chain ends in wrappers only.
        	while (thr != null && thr instanceof WTException)
            {
        		thr = ((WTException)thr).getNestedThrowable();
            }
        	if ( thr != null && !(thr instanceof NameNotFoundException))
        	{
        		throw x;
        	}
        	if (logger.isDebugEnabled())
        	{
        		logger.debug("disablePrincipal group not found in directory service");
        	}
        }
    }

    
    /**
     * A null group is ignored; otherwise the group is wrapped in a one-element collection for the
     * bulk method.
     */
    private void _deleteGroupMembers(WTPrincipal group) throws WTException
    {
        if (group == null)
        	return;
        WTCollection deletes = new WTArrayList(1);
        deletes.add(group);
        _deleteGroupMembers(deletes);
    }
    
    /**
	 * Deletes the UFIDs of the given principals, mangles their names and marks them disabled.
	 * @param collection WTCollection of WTPrincipal's to be disabled
     * @exception WTException if the principals cannot be disabled
	 *
	 */
    private WTCollection _deleteUfidsAndDisablePrincipals(WTCollection collection)
        throws WTException, UfidException, ObjectNoLongerExistsException,
        UserNotFoundException, WTPropertyVetoException
    {
        if (collection == null || collection.isEmpty())
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }
        
        // Collect the principals whose UFID does not start with their own class name.
		WTSet deleteUfids = new WTHashSet( );
		Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
		while (principals.hasNext( ))
		{
			WTPrincipal principal = principals.next( );
			String ufidString = getUfid(principal);
			if (ufidString != null)
			{
				StringTokenizer st = new StringTokenizer(ufidString, ":", false);
				// The first ":" token of the UFID is compared, ignoring case, with the class name.
				// A UFID without ":" is compared whole, and principals without a UFID are skipped.
				if (st.hasMoreElements() && !st.nextToken().equalsIgnoreCase(principal.getClass().getName()))
				{
					deleteUfids.add(principal);	
				}
			}
		}

		WTKeyedMap map = FederatableServerHelper.service.getUfids(deleteUfids);
        if (!map.isEmpty( ))
        {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();)
            {
                //map contains principal as key and Ufid as value
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)it.next();
                // Only principals that actually have a stored UFID are passed to deleteUfid.
                if (entry.getValue() != null)
                {
                    FederatableServerHelper.deleteUfid((WTPrincipal)entry.getKeyAsPersistable());
                }
            }
        }

        // The principals are refreshed before the name and flags change, so the save below starts
        // from the stored state.
        CollectionsServerHelper.manager.restore(collection);

        WTCollection temp = new WTHashSet();
        WTCollection nonPersistentPrincipals = new WTHashSet();

        for (Iterator it = collection.persistableIterator(); it.hasNext();)
        {
            // Mangle the name and mark the principal disabled
            WTPrincipal principal = (WTPrincipal)it.next();

            principal.setName(principal._mangleName());
            principal._setDisabled(true);
            principal.setRepairNeeded(false);
            // Non-persistent principals are changed in memory only and returned unsaved, while
            // persistent ones are saved. The returned set mixes both kinds.
            if (PersistenceHelper.isPersistent(principal))
            {
                temp.add(principal);
            }
            else
            {
                nonPersistentPrincipals.add(principal);
            }
        }

        // Each saved principal is restored again, so the caller gets the stored state after the
        // save.
        for (Iterator it = PersistenceHelper.manager.save(temp).persistableIterator(); it.hasNext();)
        {
	        Persistable p = PersistenceServerHelper.manager.restore((Persistable)it.next());
	        nonPersistentPrincipals.add(p);
		}

        return nonPersistentPrincipals;
    }

    
    /**
	 * This method is used to get the principals with their domains set.
	 * @param principals ObjectVector of WTPrincipal to have their domains looked for.
	 * @param permission the access permission required by the caller
	 * @exception WTException if the domain object cannot be retrieved.
	 *
	 */
    protected static Enumeration getDomainsForPrincipals(ObjectVector principals, AccessPermission permission)
        throws WTException
    {
    	if (principals == null)
    	{
    		return null;
    	}
   
        // When access is enforced, only the principals the caller holds the given permission on
        // are returned. Otherwise all resolved principals are returned. A null input yields null.
        return SessionServerHelper.manager.isAccessEnforced() ?
            AccessControlHelper.manager.filterObjects(_getDomainsForPrincipals(principals.getVector()), permission).elements() :
            _getDomainsForPrincipals(principals.getVector()).elements();
    }

    /**
	 * This method is used to get the principals with their domains set.
	 * @param principals Collection of WTPrincipal to have their domains looked for.
	 * @exception WTException if the domain object cannot be retrieved.
	 *
	 */
    private static ObjectVector _getDomainsForPrincipals(Collection<WTPrincipal> principals) throws WTException
    {
        if (principals == null)
        {
            return null;
        }
        
        long startTime = 0;
        long ufidSearchTime = 0;
    
        if (logger.isDebugEnabled())
        {
            startTime = System.currentTimeMillis();
        }
        ObjectVector domainedPrincipals = new ObjectVector();

		// Lookups and cache updates run with access enforcement off; the finally block restores
		// the entry state.
		boolean old = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
            int foundPrincCount = 0;		
			ArrayList nonDomainedPrincipals = new ArrayList(principals.size());

            if(logger.isDebugEnabled())
                logger.debug(" ===>_getDomainsForPrincipals: Total principals : " + principals.size());
                
			// Start by resolving which ones are already in the cache...
			for (Iterator it = principals.iterator(); it.hasNext();)
			{
				WTPrincipal p = (WTPrincipal) it.next();
				// A cache hit whose repairNeeded flag is set is treated like a miss and goes
				// through the lookup path instead.
				WTPrincipal realPrincipal = PrincipalCacheUtil.getPrincipal(p);
				
				// we filter any use of principals if repairNeeded is true. 
				if (realPrincipal != null && !realPrincipal.isRepairNeeded())
				{
					domainedPrincipals.addElement(realPrincipal);
                    foundPrincCount++;
				}

				//if nonfound, add to nonDomainedPrincipals so that
				//we can find the domains using lookups.
				else
	            {   
	                if(logger.isDebugEnabled())
	                logger.debug(" ===>_getDomainsForPrincipals: No match found in cache for principal");
	                if(OrganizationServicesHelper.ldapManager.isStoredInLDAP(p))
	                {
	                    if(logger.isDebugEnabled())
	                        logger.debug(" ===>_getDomainsForPrincipals: Principal is an external principal");
	                    if (p.isDisabled() && PersistenceHelper.isPersistent(p) )
	                    {
	                        if(logger.isDebugEnabled())
	                            logger.debug(" ===>_getDomainsForPrincipals: "+ p.getPersistInfo().getObjectIdentifier().getId() + " is a disabled external principal. So add it to domainedPrincipals list");
	                        domainedPrincipals.addElement(p);
	                    }
	                    else
	                    {
	                        nonDomainedPrincipals.add(p);
	                        if(logger.isDebugEnabled())
	                            logger.debug(" ===>_getDomainsForPrincipals: Adding principal to the list of nonDomainedPrincipals that needs to be inflated by UFID");
	                    }
	                }
	                else if (PersistenceHelper.isPersistent(p))
	                {
	                    if(logger.isDebugEnabled())
	                    {
	                        logger.debug(" ===>_getDomainsForPrincipals: "+ p.getPersistInfo().getObjectIdentifier().getId() + " is an internal principal. So add it back to the cache and the list of domainedPrincipals");
	                    }
	                    domainedPrincipals.addElement(p);
	                    // Populate the cache
	                    PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(p), p);
	                    foundPrincCount++;
	                }
	            }
			}
		
			// This early return is taken only when every principal was a usable cache hit or a
			// persistent internal principal. Disabled external principals are returned as they are
			// but are not counted, so they always force the lookup path below.
			if(foundPrincCount >= principals.size())
			{
		        if (logger.isDebugEnabled())
		            logger.debug("_getDomainsForPrincipals found all of " + foundPrincCount + " principals in cache");
		        return domainedPrincipals;
			}
			
	        if (logger.isDebugEnabled())
	            logger.debug("_getDomainsForPrincipals found " + foundPrincCount + " principals in cache");
				

	        if (logger.isDebugEnabled())
	            ufidSearchTime = System.currentTimeMillis();
	    
	        // Principals that have an object identifier get their DN and repository from their UFID.
			WTArrayList xprincipals = new WTArrayList();
			// Principals that already have an object identifier are resolved through their own
			// UFID. They are removed from nonDomainedPrincipals, so the list left behind holds
			// only principals without one.
			for (Iterator it = nonDomainedPrincipals.iterator(); it.hasNext();) 
			{
				WTPrincipal p = (WTPrincipal) it.next();
				if (PersistenceHelper.getObjectIdentifier(p) != null) 
				{
					xprincipals.add(p);
					it.remove();
				}
			}
			// The returned map holds only principals that have a UFID. Any others from xprincipals
			// are not added to the result here.
			WTKeyedHashMap newUfids = FederatableServerHelper.service.getUfids(xprincipals);
			
			for (Iterator it = newUfids.wtKeySet().persistableIterator(); it.hasNext();)
			{
				WTPrincipal p = (WTPrincipal) it.next();
				// The DN comes from the UFID's object id, and the repository is the JNDI adapter
				// for the UFID's domain.
				p.setDn(((Ufid)newUfids.get(p)).getObjectId());
				p.setRepository(DirContext.getJNDIAdapterForDomain(((Ufid)newUfids.get(p)).getDomain()));
				domainedPrincipals.addElement(p);
			}

			// Resolve the remaining external principals through the objects corresponding to their UFIDs.
			WTPrincipal[] dbPrincipals = (WTPrincipal[])nonDomainedPrincipals.toArray(new WTPrincipal[nonDomainedPrincipals.size()]);
			DirectoryKey[] dns = new DirectoryKey[dbPrincipals.length];
			Ufid[] equiValenceKey = new Ufid[dbPrincipals.length];
	
			for (int i = 0; i < dbPrincipals.length; i++) 
			{
				WTPrincipal p = dbPrincipals[i];
				String dn = null;
				String repo = null;
				
				// Build the UFID equivalent of the principal's DN and repository.
				 if ((dn = p.getDn()) != null && (repo = p.getRepository()) != null)
				{
					dns[i] = new DirectoryKey(dn, repo);
				    String dnStr = OrganizationServicesServerHelper.getLocalId(p);
					Repository r = OrganizationServicesServerHelper.getRepositoryForService(repo);
					equiValenceKey[i] = new Ufid(dnStr, r);
				}
			}

            // Query the UFIDs in pages of PRINCIPAL_QUERY_PAGE_SIZE
            int matchingPrincipalCount = 0;
            int foundUfidCount = 0;
            Vector ufids = new Vector(PRINCIPAL_QUERY_PAGE_SIZE);
			
            // Pages are numbered, not offset: fromIndex counts pages, and start is the page number
            // times the page size.
            for (int fromIndex = 0;
                fromIndex*PRINCIPAL_QUERY_PAGE_SIZE < equiValenceKey.length;
                fromIndex++)
            {
                int start = fromIndex*PRINCIPAL_QUERY_PAGE_SIZE;
                // The last page is partial only when the key count is not a multiple of the page
                // size. If the page size were 100, 250 keys give pages starting at 0, 100 and 200,
                // and the last page holds 250 % 100 = 50 keys. With 300 keys the condition is
                // never true, so all three pages hold 100.
                int count = PRINCIPAL_QUERY_PAGE_SIZE*(fromIndex+1) > equiValenceKey.length ?
                    equiValenceKey.length%PRINCIPAL_QUERY_PAGE_SIZE : PRINCIPAL_QUERY_PAGE_SIZE;

                ufids.clear();
                for (int i = start; i < start+count; i++)
                {
                    ufids.addElement(equiValenceKey[i]);
                }
        
                if (ufids.size( ) > 0)
                {                    
            		// The result is keyed by UFID. It should never hold more entries than UFIDs
            		// requested, and more is reported as a UfidException.
            		HashMap<Ufid, WTPrincipal> principalMap = (HashMap<Ufid, WTPrincipal>)FederatableServerHelper.service.findCorrespondingObjectSet(ufids);
            		// principal Map contains key=UFID, value=Principal
                    if (principalMap.size() > ufids.size())
                    {
                        //should never get here
                        throw new UfidException ("More Corresponding Objects then Number of UFIDs");
                    }
                    
            		Iterator<Ufid> ufidIter = ufids.iterator();
               		while (ufidIter.hasNext())
               		{
            			Ufid ufid = ufidIter.next();
	        			WTPrincipal princ = principalMap.get(ufid);
	        			
	        			// A matched principal whose repairNeeded flag is set is ignored. Its
	        			// original stays in dbPrincipals and gets a default domain below.
	        			if (princ != null && !princ.isRepairNeeded())
	        			{
	        				// success, now we can attempt to resolve the original request
	        				foundUfidCount++;
	        				// Only the current page's index range is scanned. Every UFID in ufids
	        				// came from this range, so a match can only be found there.
	        				for (int i = start; i < start+count; i++)
	        				{
	        					Ufid ufid2 = equiValenceKey[i];
	        					if (ufid2.equals(ufid))
	        					{
	        						WTPrincipal p = dbPrincipals[i];
	        						princ.setDn(dns[i].getDn());
	        						princ.setRepository(dns[i].getService());
	        						p.copyAttributes(princ);
		        					domainedPrincipals.addElement(princ);
		        					// The slot is nulled rather than removed so that dbPrincipals,
		        					// dns and equiValenceKey keep the same indices. The
		        					// default-domain loop below skips nulled slots, so a principal
		        					// resolved here is not added a second time.
		        					dbPrincipals[i] = null;  // I can't remove because it would mess up the array
		        					matchingPrincipalCount++;
	        						break;
	        					}
	        				}
	        			} 
               		}
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(
                    "_getDomainsForPrincipals processed " +
                    foundUfidCount + " UFID's matching " +
                    matchingPrincipalCount + " principals in " +
                    (System.currentTimeMillis() - ufidSearchTime) +
                    " msec");
            }

            // Set the default domain for all principals which do not have one 
            String defaultUserDomainName = "";

            // Look up the domain of each principal only when an exchange container exists.
            int tweakUserDomain = 0;
            // The per-principal domain lookup only runs when an exchange container exists.
            if (WTContainerHelper.service.getExchangeContainer() != null)
            {
                tweakUserDomain++;
            }
            int defaultedUserDomain = 0;

			for (int i=0; i<dbPrincipals.length; i++)
			{
                // for each principal that was not resolved above, set the default domain
                WTPrincipal prin = dbPrincipals[i];
                if(prin!=null)// dbPrincipals[i] will be null for found principals that is set into domainedPrincipals above.
                {
	                // A domain is only assigned when the principal has none or still sits in the
	                // global user domain. Any other domain already set is kept.
	                if (prin.getDomainRef() == null || prin.getDomainRef().equals(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN)) )
	                {
	                    // Work out which attribute has to be used to read domain info...
	                    String domainAttribute;
	                    if ( prin instanceof wt.org.WTUser )
	                        domainAttribute = "user.windchillDomain";
	                    else if ( prin instanceof wt.org.WTOrganization )
	                        domainAttribute = "org.windchillDomain";
	                    else
	                        domainAttribute = "group.windchillDomain";
	    
	                    // The directory mapping for the type-specific attribute picks the domain
	                    // name, and USER_DOMAIN is the fallback. An exchange-container lookup
	                    // below may then replace it.
	                    dbPrincipals[i].setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(DirContext.getMapping(dbPrincipals[i].getRepository(),
	                    		domainAttribute, AdministrativeDomainHelper.USER_DOMAIN)));
	                    
	                    AdminDomainRef domainRef = null;
	                    if (tweakUserDomain > 0)
	                    {
	                        domainRef = DirectoryHelperSvr.getDomainForPrincipal(dbPrincipals[i]);
	                    }

	                    // The domain from the exchange container lookup wins over the mapped one
	                    // whenever it is non-null and differs.
	                    if (domainRef != null && ((prin.getDomainRef() == null || !(prin.getDomainRef().equals(domainRef)))))
	                    {
	                        dbPrincipals[i].setDomainRef(domainRef);
	                    }
	                    defaultedUserDomain++;
	                }
	                // Put the principal into the vector
	    			domainedPrincipals.addElement(dbPrincipals[i]);
                }
			}
            if (logger.isDebugEnabled() && defaultedUserDomain > 0)
            {
                logger.debug(
                    "_getDomainsForPrincipals set default domains in " +
                    defaultedUserDomain + " principals");
            }
		}
		catch (WTException efe)
		{
            // WTExceptions are rethrown as they are; any other exception is wrapped.
            throw efe;
		}
        catch (Exception ex)
        {
            throw new WTException(ex);
        }
		finally
		{
			// make it go back to its entry state.
			SessionServerHelper.manager.setAccessEnforced(old);
		}

        if (logger.isDebugEnabled())
        {
            logger.debug(
                "_getDomainsForPrincipals processed " +
                domainedPrincipals.size() + " principals in " +
                (System.currentTimeMillis() - startTime) +
                " msec");
        }
		return domainedPrincipals;
    }

   /**
    * Copies a principal or infrastructure node, together with everything beneath it,
    * to a new directory location and removes the original directory entry.
    **/
   private Object _moveBranch(final Object branch, String backupName,
		   					String backupDn) throws WTException {

	   Object copy = null;
		String dn = null;
		String repository = null;
		String backupSvrName = null;
		String name = null;
		WTOrganizationIdentifier organizationIdentifier = null;
		WTPrincipal principal = null;
		HashSet memberSet = null;

	   try {

		   if(branch instanceof WTPrincipal)  {
			   principal = (WTPrincipal) branch;
			   dn = principal.getDn();
			   repository = principal.getRepository();

			   // A non-persistent principal is replaced by the persisted one with the same DN, so
			   // fixUfid and the cache updates work on the stored object.
			   if (!PersistenceHelper.isPersistent(principal)) {
				   principal = getPrincipalByDN(dn);
			   }

			   if (principal instanceof WTGroup) {
				   if (principal instanceof WTOrganization) {
					   organizationIdentifier = ((WTOrganization)principal)
							   .getOrganizationIdentifier();
				   } else {
					   // Members of a plain group are read before the move, because they are added
					   // to the new entry separately below. An organization's members are not
					   // copied here.
					   memberSet = _members((WTGroup)principal, false,
							   (HashSet<WTPrincipal>)null, false);
				   }

			   }

			   backupSvrName = OrganizationServicesHelper.ldapManager
					   .getServiceForDn(backupDn);
			   // The principal points at the backup location only long enough to create the new
			   // entry. The original DN, repository and name are restored further down, before the
			   // original entry is deleted.
			   principal.setDn(backupDn);
			   principal.setRepository(backupSvrName);
			   // The organization identifier is cleared before the backup entry is created. It is
			   // written to the backup entry only after the original entry has been deleted, so
			   // the two entries never hold it at the same time.
			   if (organizationIdentifier != null) {
				   ((WTOrganization)principal)
				   .setOrganizationIdentifier(null);
			   }

			   name = principal.getName();
			   // backupName, when given, applies only while the entry is created, and the old name
			   // is put back straight away. The DN returned by _createNewDirectoryEntry replaces
			   // backupDn for every later step, including the child DNs.
			   if (backupName != null) {
				   principal.setName(backupName);
				   backupDn = _createNewDirectoryEntry(principal);
				   principal.setName(name);
			   } else {
				   backupDn = _createNewDirectoryEntry(principal);
			   }

			   if (organizationIdentifier != null) {
				   ((WTOrganization)principal)
				   .setOrganizationIdentifier(
						   organizationIdentifier);
			   }

			   // update Ufid to point to the new directory entry
			   principal = fixUfid(backupDn, principal, dn);

			   // Members are re-added only for non-organization groups that have at least one
			   // member. Each value has the form "<uniqueMember mapping>=<member DN>".
			   if ( memberSet != null && memberSet.size() > 0) {
				   Transaction trx = new Transaction();
				   try {
					   String memberMapping = DirContext.getMapping(
							   backupSvrName, "group.uniqueMember");
					   trx.start();
					   String member = null;
					   List<String> list = new ArrayList<String>();
					   for ( WTPrincipal user : (HashSet<WTPrincipal>) memberSet ) {
						   member = user.getDn();
						   list.add(memberMapping + "=" + member);
					   }
					   String[] members = list.toArray(new String[list.size()]);
					   OrganizationServicesHelper.ldapManager
							   .updatePrincipalFromLdap(backupSvrName, backupDn, "add",
									   members);

					   final String backupDnSnapshot = backupDn;
					   final HashSet moveMemberSet = memberSet;
					   final String origDn = dn;
					   final String origRepository = repository;
					   // On rollback the members are added back to the original DN in the original
					   // repository, with access enforcement off. A failure there is only logged,
					   // and only when debugging is on.
					   OrganizationServicesHelper.push(new TransactionListener() {
						public void notifyCommit() {
						}

						public void notifyRollback() {
							if (DEBUG) {
							   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
								   LOG.report(
									 "Handling rollback of principal member updation for dn: "
										 + backupDnSnapshot);
							   }
							}
							boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
						      try
						      {
						         String memberMapping = DirContext.getMapping( origRepository, "group.uniqueMember" );

						         List<String> list = new ArrayList<String>();
						         for (Iterator movedMemberIterator = moveMemberSet.iterator(); movedMemberIterator.hasNext();) {
						        	 WTPrincipal user = (WTPrincipal) movedMemberIterator.next();
						        	 list.add(memberMapping + '=' + user.getDn());
						         }
						         String[] members = list.toArray(new String[list.size()]);
						         OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(origRepository, origDn, "add", members);
						      }
						      catch (Exception e3)
						      {
						         if (DEBUG) {
						            if (DebugProperties.isReport(DirectoryHelperSvr.class))
						            {
						               LOG.report("Unable rollback of principal member updation for dn: " + backupDnSnapshot);
						            }
						            if (DebugProperties.isException(DirectoryHelperSvr.class))
						            {
						               LOG.exception(e3, true);
						            }
						         }
						      }
						      finally
						      {
						         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
						      }
						}

					});
					   // Clearing trx after commit keeps the finally block from rolling back a
					   // committed transaction. trx1 and trx2 below follow the same rule.
					   trx.commit();
					   trx = null;
				   } catch(Exception wt) {
					   if(wt instanceof WTException)
						   throw (WTException)wt;
					   else throw new WTException(wt);
				   } finally {
					   if(trx !=null)
						   trx.rollback();
				   }
			   }

			   // The copy is cloned before the original DN, repository and name are restored
			   // below.
			   Object oldObj = new PersistenceCloner(principal).getClone();
			   copy = principal.cloneNonPersistableLDAP(principal, (WTPrincipal)oldObj);

		   } else {
			   // A node has no members and no identifier, so a new node is simply created at
			   // backupDn and returned as the copy.
			   DirectoryInfrastructureNode oldNode = (DirectoryInfrastructureNode)branch;
			   dn = oldNode.getDistinguishedName();
			   repository = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);

			   DirectoryInfrastructureNode newNode =
					   new DirectoryInfrastructureNode(backupDn);
			   createNode(newNode);
			   copy = newNode;
		   }

		   // The original values are restored so the deletion below targets the original entry.
		   if (principal != null) {
			   principal.setDn(dn);
			   principal.setRepository(repository);
			   principal.setName(name);
		   }

		   final WTPrincipal finalPrincipal = principal;
		   if (logger.isDebugEnabled()) {
			   logger.debug("copied " + branch.getClass().getName() + " '"
					   + dn + "' to '" + backupDn + "'");
		   }

		   /**
		    * If the branch parameter is WTOrganization or node, then use the original
		    * DN (dn) to retrieve all the users, groups and nodes under that org or node
		    * and move them beneath the backup DN
		    */
		   if (branch instanceof WTOrganization || branch instanceof DirectoryInfrastructureNode) {
			   /**
			    * We have moved the org/node to the new backup location. Time to move
			    * all the users, groups, node underneath that org/node one by one
			    */
			   String[] repositories = { repository };
			   // Only direct children are searched. Each child is moved by a recursive call, which
			   // in turn moves its own subtree. Users are moved first, then groups and
			   // organizations, then infrastructure nodes.
			   String[] searchScopes = { "onelevel" };
			   DirectoryContextProvider contextProvider = newDirectoryContextProvider(repositories, searchScopes);

			   contextProvider.setCreationBase(repository, dn);
			   contextProvider.setSearchBase(repository, dn);


			   //Move the users //
			   Enumeration usersEnum = findLikeUsers("name", "*", contextProvider);
			   int count = 0;
			   while (usersEnum.hasMoreElements()) {
				   WTPrincipal thisUser = (WTPrincipal)usersEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisUser.getDn());
				   // The child keeps its RDN and is re-parented under the entry that was actually
				   // created. For example, "uid=u1,o=A,dc=x" moved under backupDn "o=A-bak,dc=x"
				   // becomes "uid=u1,o=A-bak,dc=x".
				   _moveBranch(thisUser, null, FederationUtilities.escapeDn(cn) + ','
						   + backupDn);
				   count++;
			   }
			   if (logger.isDebugEnabled()) {
				   if ( count > 0 )
					   logger.debug("moved " + count + " users beneath " +  backupDn);
			   }

			   // Move the groups //
			   Enumeration groupsEnum = findLikeGroups("*", contextProvider);
			   int count_groups = 0;
			   int count_orgs = 0;
			   while (groupsEnum.hasMoreElements()) {
				   WTPrincipal thisGroup = (WTPrincipal)groupsEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisGroup.getDn());
				   _moveBranch(thisGroup, null, FederationUtilities.escapeDn(cn) + ','
						   + backupDn);
				   if(thisGroup instanceof WTOrganization)
					   count_orgs++;
				   else count_groups++;
			   }

			   if (logger.isDebugEnabled()) {
				   if ( count_groups > 0 )
					   logger.debug("moved " + count_groups + " groups beneath " +  backupDn);
				   if ( count_orgs > 0 )
					   logger.debug("moved " + count_orgs + " organizations beneath " +  backupDn);
			   }


			   // Move node infrastructure //
			   Enumeration nodesEnum = findLikeNodes("*", contextProvider);
			   count = 0;
			   while (nodesEnum.hasMoreElements()) {
				   DirectoryInfrastructureNode thisNode = (DirectoryInfrastructureNode)nodesEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisNode.getDistinguishedName());
				   _moveBranch(thisNode, null,
						   FederationUtilities.escapeDn(cn) + ',' + backupDn);
				   count++;
			   }
			   if (logger.isDebugEnabled()) {
				   if ( count > 0 )
					   logger.debug("moved " + count + " infrastructure nodes beneath " +  backupDn);
			   }

		   }

		   final String origDn = dn;
		   final String origRepository = repository;

		   // remove the original directory entry
		   Transaction trx1 = new Transaction();
		   // The original entry is deleted only after every child has been moved. Each recursive
		   // call deletes its own original entry, so the org or node has no subordinates left by
		   // the time it is removed here, as LDAP requires.
		   try {
			   trx1.start();
			   OrganizationServicesHelper.ldapManager
			   .deletePrincipalFromLdap(origRepository, origDn,
					   finalPrincipal);
			   trx1.commit();
			   trx1 = null;
		   } catch (Exception ex) {
			   if (ex instanceof WTException) {
				   throw (WTException) ex;
			   } else {
				   throw new WTException(ex);
			   }
		   } finally {

			   if (trx1 != null) {
				   trx1.rollback();
			   }
		   }

		   //Updating organizationIdentifier
		   // applicable only for org
		   if (organizationIdentifier != null && organizationIdentifier.getCodingSystem() != null && organizationIdentifier.getUniqueIdentifier() != null) {
			   // This runs only for organizations whose identifier has both a coding system and a
			   // unique identifier. The stored value joins the two with '$', so coding system "X"
			   // and identifier "42" give "X$42". "replace" overwrites any value already on the
			   // backup entry.
			   Transaction trx2 = new Transaction();

			   try {
				   final String uniqueOrgIdentifier = organizationIdentifier.getCodingSystem() + '$' + organizationIdentifier.getUniqueIdentifier();
				   final String dnSnapshot = backupDn;
				   trx2 = new Transaction();
				   trx2.start();
				   if (logger.isDebugEnabled()) {
					   logger.debug( "update org '" + backupDn + "' to add unique id '" + uniqueOrgIdentifier + "'" );
				   }
				   List<String> attrAddList = new ArrayList<String>();
				   attrAddList.add( DirContext.getMapping( backupSvrName, "org.ptcUniqueOrganizationIdentifier" ) + '=' + uniqueOrgIdentifier );
				   String[] attrAddArray = attrAddList.toArray( new String[attrAddList.size()] );
				   OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap( backupSvrName, backupDn, "replace", attrAddArray );

				   // On rollback the identifier is written back to the original DN in the original
				   // repository. Failures are only logged, and only when debugging is on.
				   OrganizationServicesHelper.push(new TransactionListener() {
					   public void notifyCommit() {
					   }

					   public void notifyRollback() {
						   if (DEBUG) {
							   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
								   LOG.report(
										   "Handling rollback of new directory entry updation for dn: "
										   + dnSnapshot + "to include the org ID" );
							   }
						   }

						   boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
						   try {
							   if (logger.isDebugEnabled()) {
								   logger.debug( "update org '" + origDn + "' to add unique id '" + uniqueOrgIdentifier + "'" );
							   }
							   List<String> attrAddList = new ArrayList<String>();
							   attrAddList.add( DirContext.getMapping( origRepository, "org.ptcUniqueOrganizationIdentifier" ) + '=' + uniqueOrgIdentifier );
							   String[] attrAddArray = attrAddList.toArray( new String[attrAddList.size()] );
							   OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap( origRepository, origDn, "replace", attrAddArray );
						   } catch (Exception e) {
							   if (DEBUG) {
								   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
									   LOG.report(
											   "Unable to roll back directory entry updation for dn: "
											   + dnSnapshot + "to include the org ID" );
								   }
								   if (DebugProperties.isException(DirectoryHelperSvr.class)) {
									   LOG.exception(e, true);
								   }
							   }
						   } finally {
							   SessionServerHelper.manager.setAccessEnforced( accessEnforced );
						   }
					   }

				   });
				   trx2.commit();
				   trx2 = null;
			   } catch (Exception ex) {
				   if (ex instanceof WTException) {
					   throw (WTException) ex;
				   } else {
					   throw new WTException(ex);
				   }
			   } finally {
				   if (trx2 != null) {
					   trx2.rollback();
				   }
			   }
		   }


		   // For principals, both the old and the new directory keys are evicted from the cache.
		   // For nodes, only the original DN is removed from the node cache.
		   if (branch instanceof WTPrincipal) {
			   PrincipalCacheUtil.removePrincipal(new DirectoryKey(dn, repository));
			   PrincipalCacheUtil.removePrincipal(new DirectoryKey(backupDn, backupSvrName));
		   } else {
			   DirectoryInfrastructureNode dirInfraNode = new DirectoryInfrastructureNode(dn);
			   removeNodeFromCache(dirInfraNode);
		   }

	   } catch (final Exception e) {
		   if (e instanceof WTException) {
			   throw (WTException) e;
		   }
		   throw new WTException(e);
	   }

	   return copy;
   }


   /**
    *  Deletes users, organizations, groups and directory infrastructure beneath a set of providers
    *  @param providers the directory context providers whose children will be deleted
    *  @throws WTException if the deletion fails
    **/
   private void _deleteSubordinateObjects(final Collection<DirectoryContextProvider> providers) throws WTException
   {
      // Null or empty input deletes nothing.
      if ( ( providers == null ) || ( providers.isEmpty() ) ) {
         return;
      }
      try
      {
         // Each provider maps to a one-level sub-provider with the same creation and search base.
         // The four passes below reuse it, so only direct children of each base are deleted and
         // never the base entries themselves.
         final Map<DirectoryContextProvider, DirectoryContextProvider> parentToChildMap = new HashMap<DirectoryContextProvider, DirectoryContextProvider>( providers.size() );

         // Delete the users //

         WTSet users = new WTHashSet();
         // Deletion runs in this order: users, organizations, groups, then nodes. Each kind is
         // collected across all providers and deleted in a single call, and duplicates collapse in
         // the set.
         Map usersDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            usersDeletedCounter = new HashMap( providers.size() );
         }
         for (final DirectoryContextProvider currentProvider : providers)
         {
            // The current provider is for an org/node. Let us construct a
            // provider containing details of the org/node's creation base/search base
            String currentService = currentProvider.getPrimaryService();
            String[] currentService_arr = { currentService };
            String[] currentSearchScope = { "onelevel" };
            final DirectoryContextProvider subProvider = newDirectoryContextProvider(currentService_arr, currentSearchScope);
            subProvider.setCreationBase( currentService, currentProvider.getCreationBase( currentService ) );
            subProvider.setSearchBase( currentService, currentProvider.getSearchBase( currentService ) );

            parentToChildMap.put( currentProvider, subProvider );

            // Collect the users
            Enumeration user_enumeration = findLikeUsers("name", "*", subProvider);
            while (user_enumeration.hasMoreElements()) {
                users.add((WTUser) user_enumeration.nextElement());
            }

            if ( logger.isDebugEnabled() ) {
               // The logged figure is the running size of the shared set, so it includes children
               // of earlier providers. For example, 3 users under the first base and 2 under the
               // second are logged as 3 and 5. Providers with the same search base overwrite each
               // other's entry.
               usersDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), users.size() );
            }
         }
         if ( !users.isEmpty() ) {
            deleteUsers( users );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>) usersDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " users beneath " + entry.getKey() );
               }
            }
         }


         // Delete the orgs
         WTSet orgs = new WTHashSet();
         Map orgsDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            orgsDeletedCounter = new HashMap( providers.size() );
         }
         for (final DirectoryContextProvider currentProvider : providers)
         {
            Enumeration org_enumeration = findLikeOrganizations( "name", "*", parentToChildMap.get( currentProvider ), false );
            while (org_enumeration.hasMoreElements()) {
               orgs.add((WTOrganization) org_enumeration.nextElement());
            }

            if ( logger.isDebugEnabled() ) {
               orgsDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), orgs.size() );
            }
         }
         if ( !orgs.isEmpty() ) {
            deleteGroups( orgs );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>)orgsDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " organizations beneath " + entry.getKey() );
               }
            }
         }


         // Delete the groups //
         WTSet groups = new WTHashSet();
         Map groupsDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            groupsDeletedCounter = new HashMap( providers.size() );
         }
         for ( DirectoryContextProvider currentProvider : providers) {
            Enumeration group_enumeration = findLikeGroups( "*", parentToChildMap.get( currentProvider ) );
            while ( group_enumeration.hasMoreElements() ) {
               groups.add( (WTGroup) group_enumeration.nextElement() );
            }

            if ( logger.isDebugEnabled() ) {
               groupsDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), groups.size() );
            }
         }
         if ( !groups.isEmpty() ) {
            deleteGroups( groups );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>)groupsDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " groups beneath " + entry.getKey() );
               }
            }
         }


         // Delete the nodes //
         Set<DirectoryInfrastructureNode> nodes = new HashSet<DirectoryInfrastructureNode>();
         Map nodesDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            nodesDeletedCounter = new HashMap( providers.size() );
         }
         for ( DirectoryContextProvider currentProvider : providers ) {
            Enumeration node_enumeration = findLikeNodes( "*", parentToChildMap.get( currentProvider ) );
            while ( node_enumeration.hasMoreElements() ) {
               nodes.add( (DirectoryInfrastructureNode) node_enumeration.nextElement() );
            }

            if ( logger.isDebugEnabled() ) {
               nodesDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), nodes.size() );
            }
         }
         if ( !nodes.isEmpty() ) {
            deleteNodes( nodes );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>) nodesDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " infrastructure nodes beneath " + entry.getKey() );
               }
            }
         }

      }
      catch ( WTException ex ) {
         throw ex;
      }
      catch (Exception ex) {
         throw new WTException( ex );
      }
   }


   /**
    * The second argument is passed on as the create flag, and non-persistable copies are not
    * requested.
    */
   private WTPrincipal _getPersistable(WTPrincipal principal, boolean includeCloned) throws WTException
   {
      return _getPersistable(principal, includeCloned, false);
   }

   /**
    * Resolves one principal through _getPersistables and returns the first result. It returns null
    * when nothing is found and nothing is created. A user gets its persisted name fields set
    * first.
    */
   private WTPrincipal _getPersistable(WTPrincipal principal, boolean createFlag, boolean copyNonPersistables)
		   	throws WTException
   {
      WTArrayList al = new WTArrayList();
      if (principal instanceof WTUser) {
         WTUser user = (WTUser) principal;
         user = OrganizationServicesServerHelper.setUsersPersistedNameFields(user);
         principal = user;
      }
      al.add(principal);
      WTArrayList persistables = _getPersistables(al, createFlag, copyNonPersistables);

      Iterator iter = persistables.persistableIterator();
      WTPrincipal persistablePrincipal = null;
      while (iter.hasNext()) {
        persistablePrincipal = (WTPrincipal) iter.next();
        break;
      }
     return persistablePrincipal;
   }

   private WTArrayList _getPersistables(WTArrayList ports, boolean includeClonedObject) throws WTException
   {
      return _getPersistables(ports, includeClonedObject, false);

   }

   /**
    * Access enforcement is off for the whole lookup and is restored in finally, even on failure.
    * Principals that cannot be resolved are created and added to the result only when create is
    * true.
    */
   private WTArrayList _getPersistables(WTArrayList ports, boolean create, boolean returnNonPersistableInstance) throws WTException
   {
      boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      WTArrayList found = null;
      try
      {
         WTArrayList not_found = new WTArrayList();
         found = new WTArrayList();
         _getPersistedPrincipals(ports, not_found, found);
         _getPersistablesValidateNewPrincipals(not_found, found, returnNonPersistableInstance);

         WTArrayList temp = new WTArrayList();
         if (create && not_found.size() > 0) {

            temp = _getPersistablesCreateNew(not_found);
         }
         found.addAll(temp);

         return found;
      }
      catch (Exception e)
      {
         if (e instanceof WTException) {
            throw ((WTException)e);
         }

         throw new WTException(e);


      }
      finally
      {


         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
      }
   }


/**
 *  Splits a collection of principals into those already persisted (found in the cache,
 *  resolved as the administrative user or found by Ufid) and those that are not.
 *  @param ports the principals to resolve
 *  @param not_found receives the principals that could not be resolved
 *  @param found receives the persisted principals
 *  @throws WTException
 */
	protected void _getPersistedPrincipals(WTArrayList ports, WTArrayList not_found,
					WTArrayList found) throws WTException
	{
		Iterator iter;
		WTPrincipal principal;
		WTPrincipal cached;

		for(iter = ports.persistableIterator(); iter.hasNext();) {

			principal = (WTPrincipal) iter.next();
			if (principal instanceof WTUser) {
				WTUser user = (WTUser) principal;
				user = OrganizationServicesServerHelper.setUsersPersistedNameFields(user);
				principal = user;
			}
			cached = PrincipalCacheUtil.getPrincipal(new DirectoryKey(principal.getDn(), principal.getRepository()));
			// A cached principal is used only when it is not flagged for repair. Otherwise the
			// administrative-user check may resolve it, and anything left is tried by Ufid after
			// the loop.
			if (cached != null && !cached.isRepairNeeded())
			{
				if (logger.isDebugEnabled()) {
					logger.debug("_getPersistable found " + principal.getName() + " in cache");
				}

				found.add(cached);
			}
			else if (!_principalAdminUser(principal, found))
			{
				not_found.add(principal);
			}
		}
		_getPrincipalsByUfid(not_found, found);
	}

/**
 *  Gets principals by Ufid
 *  @param not_found the unresolved principals; those found by Ufid are removed from it
 *  @param found receives the persisted principals found by Ufid
 *  @throws WTException
 */

 protected void _getPrincipalsByUfid(WTArrayList not_found,
                             WTArrayList found) throws WTException {
   Vector ufids = new Vector();;
   Ufid ufid;
   Iterator iter;
   WTPrincipal principal;

   Map originals = new HashMap( not_found.size() );
   for( iter = not_found.persistableIterator(); iter.hasNext(); )
   {
      String domain;
      String id;
      Repository repository;
      principal = (WTPrincipal) iter.next();
      // Groups not stored in LDAP are skipped and stay in not_found.
      if (principal instanceof WTGroup)
      {
         if (!OrganizationServicesHelper.ldapManager
             .isStoredInLDAP(principal))
         {
            continue;
         }
      }
      domain = null;
      try {
    	  domain = DirContext.getDomain(principal.getRepository());
      } catch (Exception ex) {
    	  throw new WTException(ex);
      }
      id = OrganizationServicesServerHelper.getLocalId(principal);

      repository = FederatableServerHelper.getRepository(domain);
      // A Ufid is built only when both a local id and a repository for the domain exist. Otherwise
      // the principal stays in not_found.
      if (id != null && repository != null)
      {
         ufid = new Ufid(id, repository);
         originals.put(ufid, principal);
         ufids.add(ufid);

      }
   }
   // All collected Ufids are resolved in a single call.
   Map temps = FederatableServerHelper.service.
       findCorrespondingObjectSet(ufids);
   for (int i = 0; i < ufids.size(); i++)
   {
      ufid = (Ufid) ufids.elementAt(i);
      principal = (WTPrincipal) (temps.get(ufid));

      if (logger.isDebugEnabled()) {
			logger.debug("_getPrincipalsByUfid: temp_principal found is "+principal);
      }

      // A stored principal flagged for repair is ignored, and the original stays in not_found.
      // Otherwise the stored object takes the caller's inflated flag, DN and repository,
      // copyAttributes is applied, and the stored object replaces the original in found.
      if( (principal !=null) && !principal.isRepairNeeded() )
      {
			 WTPrincipal temp = (WTPrincipal) originals.get(ufid);

		if (logger.isDebugEnabled()) {
	                logger.debug("_getPrincipalsByUfid: original principal is "+temp);
              }

			principal.setInflated(temp.isInflated());

			principal.setDn(temp.getDn());
			principal.setRepository(temp.getRepository());

			try {
	                temp.copyAttributes(principal);
                } catch (WTPropertyVetoException propve) {
	        throw new wt.util.WTException( propve );
                }

			found.add(principal);
			not_found.remove(originals.get(ufid));
         }

    }

 }

    /**
     * Determines if the specified principal is an admin user and replaces the specified
     * principal with an admin user from the database
     */
    protected boolean _principalAdminUser(WTPrincipal p, WTArrayList persistables)
        throws WTException {

        // The name match ignores case, and a non-user principal with this name is not handled
        // here.
        if (!(p.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME))) {
            return false;
        }
        // Returning true means the administrator was handled here, not that a replacement was
        // added; callers must check whether persistables grew.
        if (p instanceof WTUser) {

            String dn = p.getDn();
            String serviceName = p.getRepository();
            if (logger.isDebugEnabled()) {
                logger.debug("get persisted " + p.getName() + ", service=" + serviceName + ", dn=" + dn);
            }

            // If you can't find the administrator in the directory, there is no way use it
            if (dn == null || serviceName == null) {
                // Treated as handled with nothing added, so no second administrator object is
                // created.
                return true;
            }

            // Only a single administrator object in the database is used
            QuerySpec spec = new QuerySpec(WTUser.class);

            spec.appendWhere(new SearchCondition(
                WTUser.class, "name", "=",
                AdministrativeDomainHelper.ADMINISTRATOR_NAME, false));
            Enumeration enumeration = PersistenceServerHelper.manager.query(spec);
            if (!enumeration.hasMoreElements()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(AdministrativeDomainHelper.ADMINISTRATOR_NAME + ": no local object in database");
                }
                PersistenceServerHelper.manager.insert(p);
                enumeration = PersistenceServerHelper.manager.query(spec);
            }
            if (enumeration.hasMoreElements()) {
                WTPrincipal persisted = (WTPrincipal) enumeration.nextElement();

                // Several persisted administrators make the match ambiguous; none is chosen and
                // nothing is added.
                if (enumeration.hasMoreElements()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(AdministrativeDomainHelper.ADMINISTRATOR_NAME + 
                            ": is ambiguous in database");
                    }
                    return true;
                }
                try {
                    // The directory identity is set on the persisted object before the attributes
                    // of p are copied onto it.
                    persisted.setDn(dn);
                    persisted.setRepository(serviceName);
                    p.copyAttributes(persisted);

                    // Cache the objectIdenifier
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(persisted);
                    if (PrincipalCacheUtil.getPrincipal(oi) == null) {
                        PrincipalCacheUtil.cachePrincipal(oi, persisted);
                    }

                    // Cache the directory key
                    adminDirKey = new DirectoryKey(dn, serviceName);
                    // An existing directory key mapping is kept, not overwritten.
                    if (PrincipalCacheUtil.getPrincipal(adminDirKey) == null) {
                        PrincipalCacheUtil.cacheDirectoryKey(adminDirKey, oi);
                    }
                    persistables.add(persisted);
                    return true;
                } catch (Exception e) {
                    // WTExceptions pass through unchanged; anything else, such as a property veto
                    // from the setters, is wrapped.
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    } else {
                        throw new WTException(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validates new principals against the principals already in the database. Principals
     * matched to existing ones are removed from results and the matching persisted principals
     * are added to principals.
     * @param results A collection of new principals to validate
     * @param principals Receives the persisted principals that replace validated ones
     * @param ignoreBroken If true then we skip broken users
     * @exception wt.util.WTException
     */
    private void _getPersistablesValidateNewPrincipals(WTArrayList results, WTArrayList principals, boolean ignoreBroken)
        throws WTException {

        // Nothing to validate
        if (results == null || results.size() < 1) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In _getPersistablesValidateNewPrincipals with <" + results.size() + "> principals");
        }
        // Principals are collected here and taken out of results only after the loop, so the
        // iterator over results is never disturbed.
        WTArrayList toBeRemoved = new WTArrayList();
        WTArrayList toBeReplaced = new WTArrayList();

        // If we are working with broken users, save them in toBeSkipped
        WTArrayList toBeSkipped = new WTArrayList();
        HashMap failedUsers = null;
        Iterator iterator = results.persistableIterator();

        while (iterator.hasNext()) {
            WTPrincipal p = null;

            try {
                p = (WTPrincipal) iterator.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Checking validity of principal <" + p + ">");
                }
                if (p instanceof WTUser) {
                    WTUser user = (WTUser) p;
                    WTUser pendingUser = findPendingOrReplicatedUserToActivate(user);
                    // Only a user with no FederatableInfo yet is matched to a pending or
                    // replicated user; the activated user replaces p.
                    if (user.getFederatableInfo() == null && pendingUser != null) {
                        WTUser pendingUserActivated = OrganizationServicesServerHelper.promoteInternalUser(pendingUser, user);
                        principals.add(pendingUserActivated);
                        infoLogger.info(
                                "\nEXISTING USER ACTIVATED: Pending/Replicated user was activated <" +
                                PersistenceHelper.getObjectIdentifier(pendingUser) + "> at <" +
                                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(
                                        new Date(System.currentTimeMillis())) + ">\n");

                        // Don't want to store this principal anymore
                        toBeRemoved.add(p);
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Matching internal user activated <" +
                                    pendingUser + ">");
                        }
                        continue;
                    }
                }

                // Look for another instance in DB in case this one is not the only new
                // one. If we find a match that is broken, that's bad.
                Class classToQuery = p.getClass();
                QuerySpec qs = new QuerySpec(classToQuery);

                qs.appendWhere(new SearchCondition(classToQuery, "name", "=", p.getName(), false));
                qs.appendAnd();
                // Internal and disabled principals never count as matches.
                qs.appendWhere(new SearchCondition(classToQuery, "internal", "FALSE"));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(classToQuery, "disabled", "FALSE"));
                WTHashSet set = new WTHashSet();
                WTCollection pqr = (WTCollection) PersistenceHelper.manager.find(qs, (ResultProcessor) set);

                if (logger.isDebugEnabled()) {
                    logger.debug("\tFound <" + (pqr != null ? pqr.size() : "null") + "> principals with the same name");
                }
                // validDirectoryEntries works on a copy, so pqr still yields every match even if
                // the copy is narrowed.
                WTCollection validDirectoryEntries = new WTHashSet();
                validDirectoryEntries.addAll(pqr);
                validDirectoryEntries(validDirectoryEntries);
                if (logger.isDebugEnabled()) {
                    logger.debug("\tvalidDirectoryEntries returned <" +
                            (validDirectoryEntries != null ? validDirectoryEntries.size() : "null") +
                            "> principals");
                }
                for (Iterator itr = pqr.persistableCollection().iterator(); itr.hasNext();) {
                    WTPrincipal persisted = null;

                    persisted = (WTPrincipal) itr.next();
                    if (!(classToQuery.equals(persisted.getClass()))) {
                        continue;
                    }

                    // check UFID for WTUser
                    if (p instanceof WTUser) {
                        Ufid principalUfid = FederatableServerHelper.service.getUfid(persisted);

                        String additionalProp = principalUfid.getDomain();
                        String newVal = getServiceFromDomain(additionalProp);
                        String serviceToCompareWith = p.getRepository();

                        // if user belongs to the same service, try to fix its UFID
                        if (serviceToCompareWith.equals(newVal)) {
                            final WTPrincipal fixUfid = fixUfid(p.getDn(), persisted, principalUfid.getObjectId());

                            if (fixUfid != null) {
                                principals.add(fixUfid);
                                toBeReplaced.add(p);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("\tPrincipal is valid. Disconnected user fixed <" +
                                            fixUfid + ">");
                                }
                                continue;
                            }
                        }
                    } else if (validDirectoryEntries.contains(persisted) && persisted.isRepairNeeded()) {
                        persisted = setRepairNeededToFalse(persisted);
                        persisted.setInflated(p.isInflated());
                        persisted.setDn(p.getDn());
                        persisted.setRepository(p.getRepository());
                        try {
                            p.copyAttributes(persisted);
                        } catch (WTPropertyVetoException wtpve) {
                            throw new WTException(wtpve);
                        }
                        toBeReplaced.add(p);
                        principals.add(persisted);
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Repair flag updated <" + p + ">");
                        }
                        continue;
                    }
                    // Any other broken match fails this principal; message 58 is used when the
                    // user cannot be reconnected automatically under the current preference.
                    if (persisted.isRepairNeeded()) {
                        if (principalLogger.isDebugEnabled()) {
                            principalLogger.debug("Dynamic persistence of " + persisted.getName() +
                                    " disallowed because a broken instance (" + PersistenceHelper
                                    .getObjectIdentifier(persisted) + ") already exists in the database.");
                        }
                        if (persisted instanceof WTUser && !OrganizationServicesHelper
                                .isUserAutoReconnectPossible((WTUser) persisted, OrganizationServicesHelper
                                        .getUserAutoReconnectPreference())) {
                            throw new OrganizationServicesException(null, "wt.org.orgResource",
                                    orgResource.BROKEN_USER_NOT_RECONNECTABLE,
                                    new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted),
                                            OrganizationServicesHelper.getUserAutoReconnectPreference()});
                        }
                        throw new OrganizationServicesException(null, "wt.org.orgResource",
                                orgResource.BROKEN_PRINCIPAL_EXISTS,
                                new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted)});
                    }

                    // Check the cache
                    if (PrincipalCacheUtil.getPrincipal(PersistenceHelper.getObjectIdentifier(persisted)) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Found in cache <" + persisted + ">");
                        }
                        continue;
                    }
                    if (validDirectoryEntries.contains(persisted)) {
                        continue;
                    }
                    if (principalLogger.isDebugEnabled()) {
                        principalLogger.debug("Dynamic persistence of " + persisted.getName() +
                                " disallowed because a broken instance (" + PersistenceHelper.getObjectIdentifier(
                                persisted) + ") already exists in the database.");
                    }

                    // Mark it as broken
                    setRepairNeededToTrue(persisted);
                    throw new OrganizationServicesException(null, "wt.org.orgResource",
                            orgResource.BROKEN_PRINCIPAL_EXISTS,
                            new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted)});
                }
            } catch (WTException wte) {
                // Only users can be skipped; a failing group, or any failure when ignoreBroken is
                // false, aborts the whole validation.
                if (ignoreBroken && p instanceof WTUser) {

                    // Since we are ignoring broken users we take note of the user we are about to skip
                    if (failedUsers == null) {
                        failedUsers = new HashMap();
                    }
                    failedUsers.put(p, wte);
                    toBeSkipped.add(p);
                    if (logger.isDebugEnabled()) {
                        logger.debug("\tIgnoring broken user and continuing <" + p + ">", wte);
                    }
                } else {
                    throw new PrincipalRepairFailedException(wte, p);
                }
            }
        }
        results.removeAll(toBeRemoved);
        results.removeAll(toBeReplaced);

        // All skipped users are logged together in one exception, not one by one.
        if (toBeSkipped.size() > 0) {
            results.removeAll(toBeSkipped);
            OrganizationServicesServerHelper.logPrincipalRepairFailedExceptionWithUsers(
                    new PrincipalRepairFailedException(failedUsers));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("_getPersistablesValidateNewPrincipals returning <" +
                    (results != null ? results.size() : "null") + "> results");
        }
    }

    /**
     * Creates new persistent principals for the specified list of principals
     * @param principals A list of non-persistent principals to be created
     * @exception wt.util.WTException
     * @return List of new persistables
     **/
    private WTArrayList _getPersistablesCreateNew(WTArrayList principals)
        throws WTException {

        // Enforce policies on user names
        OrganizationServicesHelper.validatePrincipalNames(principals);
        Iterator iterator = principals.persistableIterator();

        // The caller's session context is saved, the work runs as the administrator, and the
        // finally block restores the context.
        SessionContext defaultCtx = SessionContext.newContext();
        Transaction trx = new Transaction();
        // Cleared only after commit, so any exception, including UniquenessException, rolls back
        // every chunk.
        boolean needsRollBack = true;

        try {
            SessionMgr.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
            trx.start();
            iterator = principals.persistableIterator();

            // Persist all in a single transaction
            WTArrayList result = new WTArrayList(principals.size());
            // The loop runs numChunks + 1 times, the last one taking the remainder; e.g. 250
            // principals with a chunk size of 100 give 0-99, 100-199 and 200-249, while exactly
            // 200 gives a third, empty chunk.
            int numChunks = ((principals.size() / StandardOrganizationServicesManager.CHUNK_SIZE));

            WTArrayList storedPrincipals = null;
            WTArrayList storedGroups = null;
            WTArrayList currentChunk = null;

            for (int i = 0; i <= numChunks; ++i) {
                int upperBound = (i + 1) * StandardOrganizationServicesManager.CHUNK_SIZE;
                if (upperBound > principals.size()) {
                    upperBound = principals.size();
                }
                currentChunk = new WTArrayList(StandardOrganizationServicesManager.CHUNK_SIZE);
                currentChunk.addAll(principals.subList(i * StandardOrganizationServicesManager.CHUNK_SIZE, upperBound));

                // Two step principal creation for groups
                WTArrayList groupList = new WTArrayList();
                // Groups are taken out of the chunk and stored after the plain principals, once
                // the repository lock is held.
                groupList.addAll(currentChunk.subCollection(wt.org.WTGroup.class, true));
                currentChunk.removeAll(groupList);

                storedPrincipals = (WTArrayList) PersistenceHelper.manager.store(currentChunk);
                result.addAll(storedPrincipals);

                storedGroups = new WTArrayList();
                if (groupList != null && groupList.size() != 0) {
                    Repository localRepository = FederatableServerHelper.getLocalRepository();
                    logger.debug(" >>> locking the default local repository : " + localRepository);
                    // The local repository lock is held until the transaction ends, so concurrent
                    // group creation is serialized.
                    PersistenceServerHelper.manager.lock(localRepository);
                    logger.debug(" >>> locked the local repository " + localRepository);

                    WTArrayList toBeStored = new WTArrayList();
                    _getPrincipalsByUfid(groupList, toBeStored);
                    storedGroups = (WTArrayList) PersistenceHelper.manager.store(groupList);
                    result.addAll(storedGroups);
                    result.addAll(toBeStored);
                }

                WTArrayList combined = new WTArrayList();
                combined.addAll(storedPrincipals);
                combined.addAll(storedGroups);
                iterator = combined.persistableIterator();

                while (iterator.hasNext()) {
                    WTPrincipal persistable = (WTPrincipal) iterator.next();
                    // Looks up the input principal equal to the stored one; this relies on store
                    // returning objects equal to those passed in.
                    WTPrincipal updatedStored = (WTPrincipal) principals.getPersistable(principals.indexOf(persistable));

                    try {
                        updatedStored.copyAttributes(persistable);
                    } catch (WTPropertyVetoException wtpve) {
                        throw new WTException(wtpve);
                    }

                    // If the principal is stored in the directory, save the DN of the new object
                    if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(updatedStored)) {
                        persistable.setDn(updatedStored.getDn());
                        persistable.setRepository(updatedStored.getRepository());
                        // The UFID is assigned and persisted here only while
                        // eventListenersRegistered is false.
                        if (!eventListenersRegistered) {
                            _storeUfid(persistable, true, false);
                        }
                    }

                    // Prime the cache
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(persistable);
                    // An existing cache entry for this identifier is kept, not replaced.
                    if (PrincipalCacheUtil.getPrincipal(oi) == null) {
                        PrincipalCacheUtil.cachePrincipal(oi, persistable);
                    }
                    if (logger.isDebugEnabled()) {
                        if (updatedStored instanceof WTUser) {
                            logger.debug("store " + updatedStored.getClass().getName() + " '" +
                                    updatedStored.getDn(false) + "'");
                        } else {
                            logger.debug("store " + updatedStored.getClass().getName() + " '" +
                                    updatedStored.getPrincipalIdentifier() + "'");
                        }
                    }
                }
            }
            trx.commit();
            needsRollBack = false;
            return result;
        }
        catch (UniquenessException ue) {

            // check if WTUser are throwing Uniqueness exception
            WTCollection col = ue.getObjects();
            // Only users in the failed collection are considered for the uniqueness log.
            WTCollection colWtusr = col != null ? col.subCollection(wt.org.WTUser.class, true) : null;

            if (colWtusr != null && colWtusr.size() > 0) {
                Iterator itrWtusr = colWtusr.persistableCollection().iterator();

                while (itrWtusr.hasNext()) {
                    WTUser wtuser = (WTUser) itrWtusr.next();

                    // skip users already logged
                    if (OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR.get().contains(wtuser
                            .getAuthenticationName())) {
                        continue;
                    }
                    OrganizationServicesServerHelper.logUniquenessExceptionWithUsers(ue, colWtusr);
                    break;
                }
            }
            throw ue;
        } finally {
            if (needsRollBack) {
                if (trx != null) {
                    trx.rollback();
                }
            }
            // Restored whether the transaction committed or rolled back.
            SessionContext.setContext(defaultCtx);
        }
    }

    /**
     * store a list of UFIDs
     * @param objs
     * @param ignoreMissingDn 
     * @exception WTException
     */
    private void _storeUfids(WTCollection objs, boolean ignoreMissingDn)
        throws WTException {
        // UFIDs are built without persisting (persist=false) and then assigned in one batch call.
        WTKeyedHashMap hmUfids = new WTKeyedHashMap(objs.size());

        for (Iterator itr = objs.persistableIterator(); itr.hasNext();) {
            WTPrincipal wtp = (WTPrincipal) itr.next();
            Ufid ufid = _storeUfid(wtp, false, ignoreMissingDn);
            // Null results (disabled, ignored or DN-less principals) are left out, and the batch
            // call is skipped when none remain.
            if (ufid != null) {
                hmUfids.put(wtp, ufid);
            }
        }
        if (hmUfids.size() > 0) {
            FederatableServerHelper.service.assignAndStoreUfid(hmUfids);
        }
    }

     /**
     * store a UFID
     * @param principal
     * @param persist
     * @param ignoreMissingDn 
     * @exception WTException
     */
    private Ufid _storeUfid(WTPrincipal principal, boolean persist, boolean ignoreMissingDn)
        throws WTException {
        // do not assign UFID for disabled user
        if (principal.isDisabled()) {
            return null;
        }

        WTPrincipal ignoreDn = (WTPrincipal) Transaction.getGlobalMap().get(IGNORE_MISSING_DN);

        // The principal registered under IGNORE_MISSING_DN for this transaction is matched by
        // object identifier and gets no UFID.
        if (ignoreDn != null && PersistenceHelper.getObjectIdentifier(ignoreDn).equals(PersistenceHelper
                .getObjectIdentifier(principal))) {
            return null;
        }
        Ufid ufid = null;
        String dn = principal.getDn();
        String service = principal.getRepository();

        if (dn == null) {
            // A missing DN is an error unless ignoreMissingDn, in which case null is returned.
            if (!ignoreMissingDn) {
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: no DN specified for " + principal.getClass().getName() + ' ' +
                            principal.getName());
                }
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        orgResource.PRINCIPAL_HAS_NO_DN, new Object[]{principal.getName()});
            } else {
                return ufid;
            }
        }
        if (service == null) {
            // With no repository set, the service is derived from the DN; failing that is an
            // error.
            service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            if (service == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: no service for " + principal.getClass().getName() + " '" +
                            dn + "'");
                }
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        orgResource.PRINCIPAL_HAS_NO_DN, new Object[]{dn});
            }
            if (logger.isDebugEnabled()) {
                logger.debug("_storeUfid: derived service name " + service + " from '" + dn + "'");
            }
        } else {
            // sanity checking. compare the derived service name with "service" param
            if (logger.isDebugEnabled()) {
                String derivedSvcName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);

                if (!service.equalsIgnoreCase(derivedSvcName)) {
                    logger.debug("_storeUfid: WARNING service name " + service + " of '" + dn +
                            "' does not match derived service name " + derivedSvcName);
                }
            }
        }
        try {
            String id = OrganizationServicesServerHelper.getLocalId(principal);
            if (id == null) {
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        orgResource.PRINCIPAL_HAS_NO_DN, new Object[]{principal.getName()});
            }
            String domain = DirContext.getDomain(service);
            Repository repository = FederatableServerHelper.getRepository(domain);

            // The repository for a domain is created and stored on first use.
            if (repository == null) {
                repository = Repository.newRepository(domain, domain);
                repository = (Repository) PersistenceHelper.manager.store(repository);
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: created new repository: " + domain);
                }
            }

            ufid = new Ufid(id, repository);
            FederatableInfo fInfo = new FederatableInfo();
            fInfo.setUfid(ufid);
            principal.setFederatableInfo(fInfo);

            // With persist false, storing is left to the caller, as in _storeUfids.
            if (persist) {
                FederatableServerHelper.service.storeUfidIfNecessary(principal);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("_storeUfid stored UFID '" + ufid.getObjectId() + ':' + ufid.getGuid() + '@' +
                        ufid.getDomain() + "' for '" + dn + "' of " + service);
            }
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
        return ufid;
    }

    // inflate a single principal by UFID
    private WTPrincipal _inflateByUfid(WTPrincipal principal, boolean checkRepairNeeded) throws WTException {
        // Same lookup with resetRepair false.
        return _inflateByUfid(principal, checkRepairNeeded, false);
    }

    private WTPrincipal _inflateByUfid(WTPrincipal principal, boolean checkRepairNeeded, boolean resetRepair) throws WTException {
        WTPrincipal persistable = null;
        Ufid ufid = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("inflate " + principal.getClass().getName() + ' ' +
                        principal.getName() + " by UFID");
            }
            ufid = FederatableServerHelper.service.getUfid(principal);

            // A UFID found for a principal without FederatableInfo is attached to it.
            if (principal.getFederatableInfo() == null) {
                FederatableServerHelper.service.setUfid(principal, ufid);
            }
            // A UFID whose object id equals the principal's own object identifier
            // (case-insensitive) counts as no UFID.
            if (ufid == null || ufid.getObjectId().toString().equalsIgnoreCase(PersistenceHelper
                    .getObjectIdentifier(principal).toString())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            principal.getClass().getName() + ' ' + principal.getName() + " has no UFID");
                }
                // While a user is being deleted (DELETE_USER set), disconnected principals are
                // neither flagged nor reported.
                if (MethodContext.getContext().get(OrganizationServicesHelper.DELETE_USER) == null) {
                    // no UFID, mark as repair and notify
                    principal = sendNotificationAndCacheDisconnectedPrincipal(principal, "51", true);
                }
                return principal;
            }
            
            String domain = ufid.getDomain();
            // The UFID's object id is used as the DN for the directory read.
            String dn = ufid.getObjectId();
                     
            if (logger.isDebugEnabled()) {
                logger.debug(principal.getClass().getName() + ' ' + principal.getName() + " UFID is " +
                        dn + ':' + ufid.getGuid() + '@' + domain);
            }

            // get service name from domain
            String serviceName = DirContext.getJNDIAdapterForDomain(domain);

            if (serviceName == null) {
                serviceName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            }

            // if no service is associated with this domain skip this look-up 
            if (serviceName == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(principal.getClass().getName() + ' ' + principal.getName() +
                            " has no service associated with its domain " + domain);
                }
                String reason = WTMessage.getLocalizedMessage("wt.org.orgResource", orgResource.NO_SERVICE_FOR_DOMAIN);

                // Only the repair task is notified; the principal is returned unchanged and is not
                // cached as disconnected.
                OrganizationServicesHelper.ldapManager.notifyPrincipalRepairTask(principal, reason);
                return principal;
            }
            persistable = _readPrincipal(dn, serviceName, resetRepair, checkRepairNeeded);

            if (persistable == null) {
                if (MethodContext.getContext().get(OrganizationServicesHelper.DELETE_USER) == null) {
                    // UFID not found in service
                    principal = sendNotificationAndCacheDisconnectedPrincipal(principal, "53", true);
                }
                return principal;
            }
            else {
                // Persisted?
                if (PersistenceHelper.isPersistent(persistable)) {
                    // A read result that is already persistent is returned as is.
                    return persistable;
                }
                if (PersistenceHelper.isPersistent(principal)) {
                    // Read attributes and get identifier
                    persistable.copyAttributes(principal);
                    // DN and repository from the read are filled in only where the principal lacks
                    // them.
                    if (principal.getDn(false) == null) {
                        principal.setDn(persistable.getDn(false));
                    }
                    if (principal.getRepository(false) == null) {
                        principal.setRepository(persistable.getRepository(false));
                    }
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(principal);

                    // With checkRepairNeeded the cache is always rewritten, even if an entry
                    // exists.
                    if (!checkRepairNeeded && PrincipalCacheUtil.getPrincipal(oi) != null) {
                        return principal;
                    }

                    // If we are here, the cache is wrong and needs to be fixed
                    PrincipalCacheUtil.cachePrincipal(oi, principal);
                    return principal;
                }

                // inflate the Transient to Persistent       
                persistable = _getPersistable(persistable, true);
                if (persistable == null) {
                    // couldn't inflate it
                    return principal;
                }
            }
        } catch (Exception e) {

            Throwable ex = e;

            // Walks the nested WTException chain; a NameNotFoundException anywhere in it reports
            // the principal as disconnected (message 53), but the exception is still rethrown.
            while (ex != null) {
                if (ex instanceof NameNotFoundException) {
                    // UFID not found in service
                    sendNotificationAndCacheDisconnectedPrincipal(principal, "53", true);
                    // prevent going any further
                    break;
                } else if (ex instanceof WTException) {
                    ex = ((WTException) ex).getNestedThrowable();
                } else {
                    break;
                }
            }
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
        return persistable;
    }


    /**
     * Always sends the repair notification. If setRepairNeeded is set, the principal returned by
     * setRepairNeededToTrue replaces the argument, and that is what gets cached and returned.
     */
    private WTPrincipal sendNotificationAndCacheDisconnectedPrincipal(
            WTPrincipal principal,
            String wtMessageCode,
            boolean setRepairNeeded)
            throws WTException {

        OrganizationServicesHelper.ldapManager.notifyPrincipalRepairTask(
                principal, WTMessage.getLocalizedMessage(
                        "wt.org.orgResource", wtMessageCode));

        if (setRepairNeeded) {            
            principal = setRepairNeededToTrue(principal);
        }

        // no point caching a principal with an invalid OID.
        if (!PersistenceHelper.isPersistent(principal)) {
            // A non-persistent principal is returned uncached, after the notification has been
            // sent.
            return principal;
        }

        ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(principal);
        // An existing cache entry for this OID is kept, not replaced.
        if ( PrincipalCacheUtil.getPrincipal(objId) == null ) {
            PrincipalCacheUtil.cachePrincipal(objId, principal);
        }
        return principal;
    }

    /**
     * Reverses the order of the dot-separated parts of a domain name,
     * so a.b.c becomes c.b.a. Returns null if the name has no parts.
     * @param name The domain name to reverse.
     * @return the reversed name
     */
    private String getServiceFromDomain(String name) {
        String c = null;
        // StringTokenizer skips empty tokens, so "a..b" gives "b.a", and "" or "..." give null.
        StringTokenizer st = new StringTokenizer(name, ".");
        int countTokens = st.countTokens();
        for (int i = 0; i < countTokens; i++) {
            if (c == null) {
                c = st.nextToken();
            } else {
                c = st.nextToken() + "." + c;
            }
        }
        return c;
    }

    /**
     * Audit of NotAuthorizedException is suppressed only for this check and re-enabled in finally,
     * even when the check throws. A denial is reported as false, not as an exception.
     */
    private boolean _hasAccess(WTPrincipal pal, AccessPermission perm)
            throws WTException {
        AccessControlServerHelper.disableNotAuthorizedAudit();
        try {
            // A null or non-persistent principal yields false without calling the access manager.
            return pal != null && PersistenceHelper.isPersistent(pal) && AccessControlHelper.manager.hasAccess(pal, perm);
        } catch (NotAuthorizedException nae) {
            return false;
        } finally {
            AccessControlServerHelper.reenableNotAuthorizedAudit();
        }
    }

    /**
     * Unlike _hasAccess, audit stays enabled and any exception from checkAccess propagates to the
     * caller.
     */
    private boolean checkAccess(WTPrincipal pal, AccessPermission perm) throws WTException {
        return pal != null && PersistenceHelper.isPersistent(pal) && AccessControlHelper.manager.checkAccess(pal, perm);
    }

    /**
     * Used for converting ElectronicSignature object to ElectronicIdentificationInfo object
     */
    private ElectronicIdentificationInfo populateElectronicIdentificationInfo(
            wt.org.electronicIdentity.ElectronicSignature identification)
            throws PropertyVetoException, WTException {

        logger.debug("ENTER populateElectronicIdentificationInfo:");

        String oid = identification.getPersistInfo().getObjectIdentifier().toString();
        FormatContentHolder fmtCntHolder = (FormatContentHolder) (ContentHelper.service
                .getContents(identification));
        ContentItem ci = ContentHelper.getPrimary(fmtCntHolder);
        if (ci == null) {
            // A signature without primary content is an error. The primary item must be
            // ApplicationData for the cast below to succeed.
            throw new OrganizationServicesException(null, "wt.org.orgResource", orgResource.SIGNATURE_HAS_NO_CONTENT, null);
        }
        ApplicationData ad = (ApplicationData) ci;
        String fileName = identification.getName();
        String fileLoc = ContentHelper.getDownloadURL(fmtCntHolder, ad).toString();
        boolean isActive = identification.isActive();
        String createdDate = formatDate(PersistenceHelper.getCreateStamp(identification));
        ObjectReference ref = ObjectReference.newObjectReference(identification);
        ElectronicIdentificationInfo info = new ElectronicIdentificationInfo(oid, fileName,
                fileLoc, isActive, createdDate, ref);

        logger.debug("EXIT populateElectronicIdentificationInfo:");

        return info;
    }

    // to format the create date of an electronic signature
    private String formatDate(java.sql.Timestamp timeStamp) {
        // Formats in the locale of the current WTContext, not a fixed locale.
        return WTStandardDateFormat.format(timeStamp, 19,
                WTContext.getContext().getLocale());
    }


    private QueryResult queryUserElectronicIdentification(boolean getAll, WTUser user) throws QueryException, WTException {
         QueryResult qr = null;
        logger.debug("ENTER queryUserElectronicIdentification:");
        try {
            if (getAll) {
                qr = PersistenceHelper.manager
                        .navigate(user, "signature", wt.org.electronicIdentity.UserElectronicIDLink.class);
            } else {
                qr = queryActiveUserElectronicIdentification(user);
                // With a single active signature no cleanup runs. Two or more trigger deactivation
                // of all but the first, which writes to the database as a side effect of a read.
                if (qr != null && qr.size() >= 2) {
                    qr = enforceSingleActiveElectronicID(qr, user);
                }
            }

            logger.debug("EXIT queryUserElectronicIdentification:");

        } catch (ExceptionInInitializerError except) {
            logger.error("", except);
        } catch (wt.util.WTPropertyVetoException except) {
            logger.error("", except);
            throw new WTException(except);
        }
        return qr;

    }

    /**
     * Relies on the ordering set in queryActiveUserElectronicIdentification: the first row is the
     * one left active and every later active row is set inactive and saved. Changing that sort
     * order changes which signature survives.
     */
    private QueryResult enforceSingleActiveElectronicID(QueryResult qr, WTUser user) throws QueryException, wt.util.WTPropertyVetoException, WTException {
        // 2 or more active IDs.
        // Deactivate them all except the latest.
        logger.debug("ENTER enforceSingleActiveElectronicID:");

        // first is already flagged as active, skip it.
        qr.nextElement();
        while (qr.hasMoreElements()) {
            wt.org.electronicIdentity.ElectronicSignature electronicSignature = (wt.org.electronicIdentity.ElectronicSignature) qr.nextElement();
            if (electronicSignature.isActive()) {
                electronicSignature.setActive(false);
                PersistenceHelper.manager.save(electronicSignature);
            }
        }

        // re-query:
        qr = queryActiveUserElectronicIdentification(user);
        return qr;
    }

    private QueryResult queryActiveUserElectronicIdentification(WTUser user) throws QueryException, WTException {
        QueryResult qr;
        QuerySpec qs = new QuerySpec(wt.org.electronicIdentity.ElectronicSignature.class, wt.org.electronicIdentity.UserElectronicIDLink.class);
        qs.appendWhere(new SearchCondition(wt.org.electronicIdentity.ElectronicSignature.class,
                "active", "TRUE"));
        ClassAttribute classAttribute = new ClassAttribute(wt.org.electronicIdentity.ElectronicSignature.class, "thePersistInfo.createStamp");
        OrderBy orderBy = new OrderBy(classAttribute, true);
        int position = qs.getFromClause().getPosition(wt.org.electronicIdentity.ElectronicSignature.class);
        // The spec joins two classes, so the sort must name the position of ElectronicSignature in
        // the from clause, or it would apply to the wrong table.
        qs.appendOrderBy(orderBy, position);
        qr = PersistenceHelper.manager.navigate(user, "signature", qs, true);
        return qr;
    }

    private WTUser _createPendingUser(String email)
            throws WTException {
        // Work runs as administrator in a fresh session context. The caller's context is restored
        // in finally on every path.
        SessionContext ctx = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();

            // A null email fails here. The trimmed value becomes the user name, email and full
            // name of a user with PENDING status.
            String emailStr = email.trim();

            WTUser pendingUser = null;
            pendingUser = WTUser.newWTUser(emailStr, true);
            pendingUser.setStatus(PrincipalStatus.PENDING);
            pendingUser.setEMail(emailStr);
            pendingUser.setFullName(emailStr);
            pendingUser = (WTUser) _createNewPrincipal(pendingUser);

            return pendingUser;
        } catch (WTPropertyVetoException wtpv) {
            throw new WTException(wtpv);
        } catch (WTException wte) {
            throw wte;
        } finally {
            SessionContext.setContext(ctx);
        }

    }


    private WTUser findPendingOrReplicatedUserToActivate(final WTUser userToMatch)
            throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingOrReplicatedUserToActivate() with userToMatch =<" + userToMatch + ">");
        }

        // A null user short-circuits to null before any query or delegate lookup.
        if (userToMatch == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Return null result because userToMatch is null");
            }
            return null;
        }
        WTUser result = null;
        // Build the debugging info
        final StringBuffer userEnteredData = new StringBuffer();
        String name = null;
        try {
            WTHashSet resultPrincipals = new WTHashSet();

            final String eMail = userToMatch.getEMail();
            name = userToMatch.getName();

            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Checking for pending users with email <" + eMail + ">");
            }

            if (eMail != null) {
                userEnteredData.append("\n").append(new PropertyDisplayName(WTUser.class.getName(),
                        "eMail")).append(": ").append(eMail);
            }

            final WTUser pendingUser = findPendingUser(eMail);

            if (pendingUser == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("In findPendingOrReplicatedUserToActivate(). No match among pending users");
                }
            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug("In findMatchingPendingOrReplicatedUserToActivate(). Pending user found <" + (pendingUser != null ? PersistenceHelper.getObjectIdentifier(pendingUser) : "null"));
                }

                resultPrincipals.add(pendingUser);
            }


            final PrincipalMatchDelegate pmd = new OrganizationServicesDelegateFactory().getPrincipalMatchDelegate(
                            userToMatch, "ReplicatedUserForActivation");

            // The criteria user gets only a non-empty email and name, plus the DN and repository
            // of the user to match. Its other attributes are then filled from userToMatch by
            // copyAttributes.
            WTUser criteriaUserForMatch = (WTUser) new WTUser().cloneAsInflated();

            try {
                if (eMail != null && !eMail.isEmpty()) {
                    criteriaUserForMatch.setEMail(eMail);
                }
                if (name != null && !name.isEmpty()) {
                    criteriaUserForMatch.setName(name);
                }

            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }

            criteriaUserForMatch.setDn(userToMatch.getDn());
            criteriaUserForMatch.setRepository(userToMatch.getRepository());

            //  Copy all the attributes from the supplied user (important)            
            userToMatch.copyAttributes(criteriaUserForMatch);


            // Add all the name(s)/alias(es) of the principal to the exception
            // We prefer to use attributes specified via the DirectoryContextProvider as we want the
            // exception to show s "qualified" alias
            userEnteredData.append("\n").append(new PropertyDisplayName(WTUser.class.getName(), "name")).append(": ").append(name);
            final Enumeration attributeValues = criteriaUserForMatch.getAttributes().getValues("uid");
            // Seeding with the name keeps an alias equal to the name from being listed twice. Each
            // later uid value is appended only the first time it is seen.
            Set<String> usedValues = new HashSet<String>();
            if (name != null) {
                usedValues.add(name);
            }

            while (attributeValues != null && attributeValues.hasMoreElements()) {
                String nextValue = (String) attributeValues.nextElement();
                if (nextValue != null && usedValues.add(nextValue)) {
                    userEnteredData.append(", ").append(nextValue);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Checking for replicated users with query spec <" + criteriaUserForMatch + ">");
            }

            final WTUser replicatedUser = (WTUser) pmd.match(criteriaUserForMatch);

            if (replicatedUser != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("In findMatchingPendingOrReplicatedUserToActivate(). Replicated user found <" + (replicatedUser != null ? PersistenceHelper.getObjectIdentifier(replicatedUser) : "null"));
                }
                resultPrincipals.add(replicatedUser);
            }


            // WTHashSet holds each object once, so a pending user that is also the replicated
            // match counts once. Two distinct hits, one pending and one replicated, are ambiguous
            // and abort activation.
            if (resultPrincipals.size() > 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("More results than expected <" + resultPrincipals.size() + ">");
                }

                AmbiguousPrincipalException ape = new AmbiguousPrincipalException(null, "wt.org.orgResource",
                        "AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY", null);
                OrganizationServicesServerHelper
                        .logAmbiguousPrincipalException(ape, userEnteredData.toString(), resultPrincipals);
                throw ape;
            }

            // When exactly one candidate exists, the pending user is checked first, then the
            // replicated one. The caller gets a PersistenceCloner copy rather than the found
            // instance.
            result = pendingUser != null ? pendingUser : replicatedUser;
            
            if (result != null) {
                result = (WTUser) new PersistenceCloner(result).getClone();
            }

        } catch (AmbiguousPrincipalException ape) {
            // The inner ambiguity is rethrown under an activation-specific message that carries
            // the entered name and the collected email, name and uid aliases.
            throw new AmbiguousPrincipalException(null, "wt.org.orgResource",
                    "AMBIGUOUS_RESULTS_IN_USER_ACTIVATION", new String[]{name, userEnteredData.toString()});
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingOrReplicatedUserToActivate(). Result is <" + result + ">");
        }
        return result;
    }


    /**
     * Returns the pending user having the email address provided as a parameter
     */
    @Override
    public WTUser findPendingUser(final String email)
            throws WTException {

        // The lookup matches only users in PENDING status with this email.
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingUser() with email =<" + email + ">");
        }

        WTUser result = QueryPrincipalsServerHelper
                .findPersistedUser(null,
                        email,
                        null,
                        null,
                        PrincipalStatus.PENDING,
                        Boolean.TRUE,
                        Boolean.FALSE);

        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingUser() result =<" + result + ">");
        }

        return result;
    }


    /**
     * _hookTransaction registers TransactionMonitor on each of the Persistables
     * in the specified WTCollection.
     * @param id - a unique identifier to prefix on any monitoring outputs
     * @param wtc - the WTCollection who's Pesistables to monitor
     * @throws WTException
     */
    private void _hookTransaction(String id, WTCollection wtc)
            throws WTException {

        // A null or empty collection is a no-op. Otherwise one TransactionMonitor is registered
        // per persistable, each tagged with the same id.
        if ((wtc == null) || (wtc.isEmpty())) {
            return;
        }

        Iterator iter = wtc.persistableIterator();
        while (iter.hasNext()) {
            _hookTransaction(id, (Persistable) iter.next());
        }
    }

    /**
     * _hookTransaction registers TransactionMonitor on the specified Persistable.
     * @param id - a unique identifier to prefix on any monitoring outputs
     * @param p - the Persistable who to monitor
     */
    private void _hookTransaction(String id, Persistable p) {
        // A null persistable is ignored. A failure to register surfaces as an unchecked
        // WTRuntimeException.
        if (p == null) {
            return;
        }

        try {
            Transaction.addTransactionListener(new TransactionMonitor(id, p));
        } catch (PersistenceException e) {
            throw new WTRuntimeException(e, "Couldn't add transaction listener.");
        }

    }

    /**
     * Return a default set of DirectoryContextProvider for the specified
     * group names.  These are limited to the services of the given groups;
     * with no group names, all public contexts are returned.
     * @param groupNames - String[] list of group names.
     * @throws WTException
     */
    private DirectoryContextProvider[] _getWindchillPDMGroupContexts(String[] groupNames)
            throws WTException {

        try {

            WTContainerRef containerRef = null;
            // Falls back to the exchange container when no classic container exists, so a context
            // provider set is always obtained.
            try {
                containerRef = WTContainerHelper.getClassicRef();
            } catch (wt.inf.container.ClassicContainerNotFoundException e) {
                logger.debug("Windchill PDM container not defined, using Site context");
                containerRef = WTContainerHelper.getExchangeRef();
            }

            PrincipalSpec ps = new PrincipalSpec(containerRef, WTGroup.class);
            ps.setIncludeAllServices(true);

            DirectoryContextProvider[] contexts = WTContainerHelper.service.getPublicContextProviders(ps);

            // A null or empty group list returns the public contexts unchanged, covering all
            // services.
            if (groupNames == null || groupNames.length < 1) {
                return contexts;
            }

            ArrayList names = new ArrayList(2);

            // Collects each distinct service name of the named groups, in first-seen order.
            for (int i = 0; i < groupNames.length; i++) {
                DirectoryService ds = getDirectoryService(groupNames[i]);
                String serviceName = ds.getName();
                if (!names.contains(serviceName)) {
                    names.add(serviceName);
                }
            }

            String[] slimNames = (String[]) names.toArray(new String[names.size()]);

            // copy each context's settings for the services of the groups only
            ArrayList ctxts = new ArrayList(contexts.length);
            // Builds one restricted provider per public context, so the result has the same length
            // as the public context array. Only the creation base, search base, scope, size limit
            // and search criteria of the groups' services are copied.
            for (int i = 0; i < contexts.length; i++) {
                DirectoryContextProvider ctxt = contexts[i];

                DirectoryContextProvider dcp = newDirectoryContextProvider(slimNames, null);

                for (int j = 0; j < slimNames.length; j++) {
                    String serviceName = slimNames[j];

                    dcp.setCreationBase(serviceName, ctxt.getCreationBase(serviceName));
                    dcp.setSearchBase(serviceName, ctxt.getSearchBase(serviceName));
                    dcp.setSearchScope(serviceName, ctxt.getSearchScope(serviceName));
                    dcp.setSizeLimit(serviceName, ctxt.getSizeLimit(serviceName));

                    Enumeration enn =
                            ctxt.getSearchCriteriaClasses(serviceName);
                    while (enn.hasMoreElements()) {
                        Class clazz = (Class) enn.nextElement();
                        dcp.setSearchCriteria(serviceName, clazz, ctxt.getSearchCriteria(serviceName, clazz));
                    }
                }
                ctxts.add(dcp);
            }

            return (DirectoryContextProvider[]) ctxts.toArray(new DirectoryContextProvider[ctxts.size()]);
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
    }

    // Writes the current stack to the deprecation log to show where
    // deprecated methods are called from
    private void _dumpStack() {
        try {
            // The exception is thrown only to capture the current stack. Any failure while writing
            // the log is ignored so the deprecated call itself still proceeds.
            throw new Exception("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        } catch (Exception ex) {
            try {
                DEPRECATION_LOG.println("");
                ex.printStackTrace(DEPRECATION_LOG);
                DEPRECATION_LOG.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The outer loop only detects whether any member is non-persistent. On the first one it
     * rebuilds the whole set and returns, so it never continues past that member.
     */
    private void _cacheMembers(Object group, Set allMembers, boolean disable)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("===>_cacheMembers: Size of the complete members set size : " + allMembers.size());
        }
        WTPrincipal principal;
        for (Iterator it = allMembers.iterator(); it.hasNext(); ) {
            principal = (WTPrincipal) it.next();
            if (!PersistenceHelper.isPersistent(principal)) {
                HashSet persistedMember = new HashSet(allMembers.size());
                Iterator principalIterator = allMembers.iterator();
                WTArrayList nonPersistedMemberArrayList = new WTArrayList(allMembers.size());
                while (principalIterator.hasNext()) {
                    WTPrincipal pnc = (WTPrincipal) principalIterator.next();

                    // A non-persistent member is replaced by its cached counterpart when one
                    // exists. Only uncached ones go to _getPersistables, to limit database
                    // lookups.
                    if (!PersistenceHelper.isPersistent(pnc)) {
                        WTPrincipal cachedPrincipal = PrincipalCacheUtil.getPrincipal(pnc);

                        if (cachedPrincipal != null) {
                            persistedMember.add(cachedPrincipal);
                        } else {
                            nonPersistedMemberArrayList.add(pnc);
                        }
                    } else { // Else member is already persisted
                        persistedMember.add(pnc);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Size of the persisted set " + persistedMember.size());
                    logger.debug(" ===>_cacheMembers: Size of the non-persisted set " + nonPersistedMemberArrayList.size());
                }

                WTArrayList nonPersistedMemberPersistedArrayList = _getPersistables(nonPersistedMemberArrayList, disable, true);

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Size of the newly persisted set " + nonPersistedMemberPersistedArrayList.size());
                }

                // Fewer resolved than requested means some members could not be found. The
                // existing cached membership is reset, and the smaller set below is what gets
                // cached.
                if (nonPersistedMemberPersistedArrayList.size() != nonPersistedMemberArrayList.size()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ===>_cacheMembers: Size of the newly persisted set is NOT EQUAL to size of the non-persisted set");
                    }

                    // Now reset the cached group membership
                    PrincipalCacheUtil.resetGroupMembership(group);
                }

                Iterator principalItor = nonPersistedMemberPersistedArrayList.persistableIterator();    // Some of the users may not have been returned, so they may be missing from this list
                while (principalItor.hasNext()) {
                    persistedMember.add((WTPrincipal) principalItor.next());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Updated size of the persisted set " + persistedMember.size());
                }

                PrincipalCacheUtil.cacheGroupMembers(group, persistedMember);
                return;
            }
        }

        // If here then all objects are persistent
        PrincipalCacheUtil.cacheGroupMembers(group, allMembers);

    }

    /**
     * Same rules as _cacheMembers, applied to the immediate-membership cache.
     */
    private void _cacheImmediateMembers(Object group, Set allImediateMembers, boolean disable)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("===>_cacheImmediateMembers: Size of the complete members set size : " + allImediateMembers.size());
        }
        WTPrincipal principal;
        for (Iterator it = allImediateMembers.iterator(); it.hasNext(); ) {
            principal = (WTPrincipal) it.next();
            if (!PersistenceHelper.isPersistent(principal)) {
                HashSet persistedMember = new HashSet(allImediateMembers.size());
                Iterator principalIterator = allImediateMembers.iterator();
                WTArrayList nonPersistedMemberArrayList = new WTArrayList(allImediateMembers.size());
                while (principalIterator.hasNext()) {
                    WTPrincipal pnc = (WTPrincipal) principalIterator.next();

                    if (!PersistenceHelper.isPersistent(pnc)) {
                        WTPrincipal cachedPrincipal = PrincipalCacheUtil.getPrincipal(pnc);

                        if (cachedPrincipal != null) {
                            persistedMember.add(cachedPrincipal);
                        } else {
                            nonPersistedMemberArrayList.add(pnc);
                        }
                    } else { // Else member is already persisted
                        persistedMember.add(pnc);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Size of the persisted set " + persistedMember.size());
                    logger.debug(" ===>_cacheImmediateMembers: Size of the non-persisted set " + nonPersistedMemberArrayList.size());
                }

                WTArrayList nonPersistedMemberPersistedArrayList = _getPersistables(nonPersistedMemberArrayList, disable, true);

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Size of the newly persisted set " + nonPersistedMemberPersistedArrayList.size());
                }

                // Unresolved members reset the cached immediate membership before the partial set
                // is cached.
                if (nonPersistedMemberPersistedArrayList.size() != nonPersistedMemberArrayList.size()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ===>_cacheImmediateMembers: Size of the newly persisted set is NOT EQUAL to size of the non-persisted set");
                    }
                    // Now reset the cached immediate group membership
                    PrincipalCacheUtil.resetImmediateGroupMembership(group);
                }

                Iterator principalItor = nonPersistedMemberPersistedArrayList.persistableIterator();    // Some of the users may not have been returned, so they may be missing from this list
                while (principalItor.hasNext()) {
                    persistedMember.add((WTPrincipal) principalItor.next());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Updated size of the persisted set " + persistedMember.size());
                }

                PrincipalCacheUtil.cacheImmediateGroupMembers(group, persistedMember);
                return;
            }
        }

        // If here then all objects are persistent
        PrincipalCacheUtil.cacheImmediateGroupMembers(group, allImediateMembers);

    }

    /**
     * Clears the cached parent maps of this principal and, for a group, of every member, recursing
     * through nested groups.
     */
    private void _removeCachedParents(WTPrincipal principal)
            throws WTException {

        WTPrincipal theCachedParent = PrincipalCacheUtil.getPrincipal(principal);

        if (theCachedParent != null) {
            PrincipalCacheUtil.resetParentAndImmediateParentGroupMap(theCachedParent);
        }
        if (principal instanceof WTGroup) {
            try {
                HashSet members =
                        _members((WTGroup) principal, false, (HashSet) null, false);

                Iterator it = members.iterator();

                while (it.hasNext()) {
                    _removeCachedParents((WTPrincipal) it.next());
                }
            } catch (WTException ex) {
                Throwable t = ex.getNestedThrowable();

                // Only a nested SizeLimitExceededException is tolerated, and only for an
                // organization. Any other failure, or a size limit on a plain group, is rethrown
                // wrapped.
                if (t == null || (!(t instanceof SizeLimitExceededException))) {
                    throw new WTException(ex);
                }

                if (!(principal instanceof WTOrganization)) {
                    throw new WTException(ex);
                }

                // Too many organization members to walk; reset the whole cache instead.
                try {
                    // Clears the entire principal cache, since the members to reset could not be
                    // listed.
                    PrincipalCacheUtil.reset();
                } catch (RemoteException e) {
                    throw new WTException(e);
                }
            }
        }
    }

    private void _removeCachedMembersFromParents(WTPrincipal principal)
            throws WTException {

        // The keys of the returned map are the ObjectIdentifiers of the parent groups; each one's
        // membership caches are reset. A null map means there is nothing to reset.
        Map groups = _parentGroups(principal, (String) null, (String) null,
                (HashSet) null, (HashMap) null, (HashMap) null, true);

        if (groups == null || groups.keySet() == null) {
            return;
        }

        Iterator itt = groups.keySet().iterator();
        ObjectIdentifier goid;
        while (itt.hasNext()) {
            goid = (ObjectIdentifier) itt.next();

            // reset the cached membership of each parent group
            PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(goid);

        }

    }

    
    /**
     * Returns the lower-cased member DNs of an LDAP group, or the member
     * oids of an internal group.
     */
    private HashSet _memberDns(WTGroup group) throws WTException 
    {

        String dn = group.getDn();
        String repo = group.getRepository();
        HashSet dnAl = new HashSet();
  
        // never bother validating a disabled group
        if (group.isDisabled()) 
        {
            return dnAl;
        }
        // Members are read only when the group has both a DN and a repository, or is not stored in
        // LDAP; otherwise the set stays empty.
        if ((dn!=null && repo!=null) ||  
            !OrganizationServicesHelper.ldapManager.isStoredInLDAP(group) ) 
            {
            

            // collect member DNs from LDAP, or member oids for internal groups
            if (!group.isInternal()) 
            {
                HashSet members = OrganizationServicesHelper.ldapManager.queryGroupMembersFromLDAP(group);
                if ((members!=null)&&(!members.isEmpty())) 
                {
                    Iterator iter = members.iterator();
                    while (iter.hasNext()) 
                    {
                        String next = (String) iter.next();
                        if (next != null) 
                        {
                            String element = next;
                            // LDAP DNs are lower-cased so set lookups ignore case.
                            dnAl.add( element.toLowerCase());
                        }
                    }
                }
            }
            else 
            {
                for (ObjectIdentifier oid : MembershipLinkServerHelper.getMemberOids(group)) 
                {
                    // For internal groups the set holds oid strings, not DNs.
                    dnAl.add(oid.toString());
                }
            }
        }
        return dnAl;
    }

    private ObjectIdentifier getOid(Object obj) throws WTException 
    {
        if (obj == null) 
        {
            return null;
        }
        if (obj instanceof ObjectReference) 
        {
            // A reference yields its key directly, without fetching the object.
            return (ObjectIdentifier)((ObjectReference)obj).getKey();
        }
        // A principal without an oid is inflated first so that an oid can be read from it.
        if ((obj instanceof WTPrincipal) && (PersistenceHelper.getObjectIdentifier((Persistable)obj) == null)) 
        {
            obj = this.inflate((WTPrincipal)obj);
        }
        return PersistenceHelper.getObjectIdentifier((Persistable)obj);
    }

    private HashMap _getParentsFromMembershipLink(WTPrincipal principal,
                                                 HashMap parentHierarchy,
                                                 HashMap principalMap,
                                                 boolean buildTransitiveHierarchy) throws WTException, WTPropertyVetoException 
    {
        ObjectIdentifier pOid = getOid(principal);
        //check the map and if not there invoke _buildParentHierarchyFromMembershipLink
        if (!parentHierarchy.containsKey(pOid))
        {
            _buildParentHierarchyFromMembershipLink(new ObjectIdentifier[]{pOid}, parentHierarchy,buildTransitiveHierarchy);
        }

        ObjectIdentifier[] gids = (ObjectIdentifier[])
            (ObjectIdentifier[])parentHierarchy.get(pOid);

        if (gids == null || gids.length < 0)
        {
            return principalMap;
        }   
        WTList l = new WTArrayList();
        for (ObjectIdentifier g : gids) 
        {
            l.add(g);
        }

        RefreshSpec rss = new RefreshSpec();
        rss.setDeleteAction(RefreshSpec.REMOVE_DELETE);
        // The parent oids are turned into persistables in one refresh call.
        WTList list = (WTList) CollectionsHelper.manager.refresh(l, rss);

        Iterator groups = list.persistableIterator();

        while (groups != null && groups.hasNext()) 
        {
            WTPrincipal parent = (WTPrincipal) groups.next();
            WTPrincipalReference wtpr = WTPrincipalReference.newWTPrincipalReference(parent);
            // principalMap is keyed by oid, so a parent met again replaces its earlier entry; the
            // same map is returned and grows across calls.
            principalMap.put(PersistenceHelper.getObjectIdentifier(parent), wtpr);
        }
           return principalMap;
    }

        
    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids, 
                                                        HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                        boolean buildTransitiveHierarchy)
        throws QueryException, WTException 
    {
        // Same lookup with bestSolution off, so every child is queried.
        _buildParentHierarchyFromMembershipLink(childOids, parentHierarchy,
                                                buildTransitiveHierarchy,false);
    }

    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids, 
                                                         HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                         boolean buildTransitiveHierarchy,
                                                         boolean bestSolution)
        throws QueryException, WTException 
    {
        // Same lookup starting with no oids marked as already resolved.
        _buildParentHierarchyFromMembershipLink(childOids, null, parentHierarchy,
                                           buildTransitiveHierarchy,bestSolution);
    }

    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids,
                                                         Collection<ObjectIdentifier> unresolvedOids,
                                                         HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                         boolean buildTransitiveHierarchy,
                                                         boolean bestSolution)
        throws QueryException, WTException 
    {
        // parents are looked up with one IN query over the child ids
        if (childOids == null || childOids.length < 1) 
        {
            return;
        }
        long[] ids = new long[childOids.length];
        ObjectIdentifier[] childArray2 = new ObjectIdentifier[childOids.length];
        Collection allParentOids = new HashSet();

        // with bestSolution set, skip the oids whose parents
        // are already known to the cache
        int count = 0; 
        for (int i=0; i<childOids.length; i++) 
        {
            ObjectIdentifier oid = childOids[i];

            // A child is skipped only with bestSolution set and when the cache knows it as an
            // orphan, as having one parent, or has its immediate parent groups.
            if (!(bestSolution == true && (principalCache.isOrphanGroup(oid) || principalCache.hasOneParent(oid) != null || principalCache.getImmediateParentGroups(oid) != null))) 
            {
                childArray2[count] = childOids[i];
                ids[count] = childOids[i].getId();
                count ++;
            }
        }
        if (count>0) 
        {
            QuerySpec qs = new QuerySpec();
            int i = qs.appendClassList(MembershipLink.class, false);
            qs.appendSelectAttribute("roleAObjectRef.key.id", i, false);
            qs.appendSelectAttribute("roleAObjectRef.key.classname", i, false);
            qs.appendSelectAttribute("roleBObjectRef.key.id", i, false);
            qs.appendSelectAttribute("roleBObjectRef.key.classname", i, false);
            
            int[] linkPos = new int[] {0};

            ClassAttribute keyID = 
                new ClassAttribute(MembershipLink.class, "roleBObjectRef.key.id");
            SearchCondition sc =
                new SearchCondition(keyID, "IN", 
                                    new ArrayExpression(ids));
            qs.appendWhere(sc, linkPos);
            qs.appendOrderBy(new OrderBy(new ClassAttribute(MembershipLink.class, 
                                                            "roleBObjectRef.key.id"), true), linkPos);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            Collection unassignedChildren = new HashSet(Arrays.asList(childArray2));
            Collection assignedChildren = new HashSet();
            ObjectIdentifier previousChildOid = null;
            Vector parentOids = new Vector();
            
            // Rows arrive ordered by child id, so all parents of one child are adjacent; they are
            // collected until the child changes, then stored as one array. Example: rows (7,3),
            // (7,4), (9,5) give 7 -> [3,4] and 9 -> [5].
            while (qr.hasMoreElements()) 
            {
                // Each row holds parent id, parent class, child id and child class, in the order
                // of the select attributes above.
                Object[] currentRow = (Object[]) qr.nextElement();
                String parentReal = (String)currentRow[1];
                long parentID = ((BigDecimal)currentRow[0]).longValue();
                String childReal = (String)currentRow[3];
                long childID = ((BigDecimal)currentRow[2]).longValue();
                ObjectReference parentRef = null;
                ObjectReference childRef = null;
                ObjectIdentifier parentOid = null;
                ObjectIdentifier childOid = null;
                String targetClassAsString = null;
                try 
                {
                    targetClassAsString = parentReal;
                    parentOid = ObjectIdentifier.newObjectIdentifier(Class.forName(targetClassAsString), parentID);
                    targetClassAsString = childReal;
                    childOid = ObjectIdentifier.newObjectIdentifier(Class.forName(targetClassAsString), childID);
                }
                catch (ClassNotFoundException classnotfound) 
                {
                    classnotfound.printStackTrace();
                    throw new WTException(classnotfound, "Error constructing an object identifier using the class" + targetClassAsString);
                }
                // stop when an identifier could not be built
                if (childOid == null || parentOid == null) 
                {
                    // Returns without storing the rows read so far.
                    return;
                }
                if (previousChildOid == null) 
                {
                    previousChildOid = childOid;
                }
                if (childOid.equals(previousChildOid)) 
                {
                    parentOids.add(parentOid);
                }
                else 
                {
                    parentHierarchy.put(previousChildOid,(ObjectIdentifier[])parentOids.toArray(new ObjectIdentifier[parentOids.size()]));
                    assignedChildren.add(previousChildOid);
                    allParentOids.addAll(parentOids);
                    parentOids = new Vector();
                    parentOids.add(parentOid);
                    previousChildOid = childOid;
                }
                // The last child's group has no following row to trigger the flush, so it is
                // stored here.
                if (!qr.hasMoreElements()) 
                {
                    parentHierarchy.put(childOid,(ObjectIdentifier[])parentOids.toArray(new ObjectIdentifier[parentOids.size()]));
                    assignedChildren.add(childOid);
                    allParentOids.addAll(parentOids);
                }
            }

            // possibly not every childOid would have a parent
            if (assignedChildren.size() != unassignedChildren.size()) 
            {
                // remove children that have parent membership assignments
                unassignedChildren.removeAll(assignedChildren);
                
                Iterator wtpi = unassignedChildren.iterator();
                while (wtpi.hasNext()) 
                {
                    parentHierarchy.put((ObjectIdentifier) wtpi.next(), (ObjectIdentifier[])null);
                }
            }
        }
        // unresolvedOids gathers every oid already looked up, so removing them from the parents
        // stops the recursion on cycles and on parents shared by several children.
        if (buildTransitiveHierarchy && !allParentOids.isEmpty() ) 
        {
            if (unresolvedOids != null) 
            {
                unresolvedOids.addAll(Arrays.asList(childOids));
            }
            else
            {
                unresolvedOids = new HashSet(Arrays.asList(childOids));
            }
            // remove all the child oids that were looked up
            allParentOids.removeAll(unresolvedOids);
            if (!allParentOids.isEmpty()) 
            {
                // Deeper levels run with bestSolution set, so parents whose hierarchy the
                // principal cache already knows are not queried again.
                _buildParentHierarchyFromMembershipLink((ObjectIdentifier[])allParentOids.toArray(new ObjectIdentifier[allParentOids.size()]), unresolvedOids, parentHierarchy, buildTransitiveHierarchy, true);
            }
        }
    }

    private WTCollection _disablePrincipalsFromTableValue( WTCollection win )
        throws WTException 
    {

        // Null or empty input gives the shared empty collection, not a new list.
        if (win == null || win.isEmpty()) 
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        try 
        {
            WTCollection wout = new WTArrayList( win.size() );
            WTCollection updateWout = new WTArrayList(win.size());

            Iterator iter = win.persistableIterator();
            while( iter.hasNext() ) 
            {
                WTPrincipal wtp = (WTPrincipal) iter.next();
                // A freshly restored copy is renamed with its mangled name and marked disabled.
                WTPrincipal newWtp = (WTPrincipal) 
                    PersistenceServerHelper.manager.restore(wtp);
                String mName = newWtp._mangleName();
                newWtp.setName( mName );
                newWtp._setDisabled( true );

                // persistent principals are saved, the others are returned as they are
                if (PersistenceHelper.isPersistent(newWtp)) 
                {
                    updateWout.add(newWtp);
                }
                else 
                {
                    wout.add(newWtp);
                }
            }
            // Saved principals are restored again, so the result holds the stored state; they
            // follow the unsaved ones in the output.
            updateWout = PersistenceHelper.manager.save(updateWout);
            Iterator i = updateWout.persistableIterator();
            while (i.hasNext()) 
            {
                Persistable p = (Persistable) i.next();
                p = PersistenceServerHelper.manager.restore(p);
                wout.add(p);
            }

            return wout;
        }
        catch(WTException wte){
            throw wte;
        }
        catch(Exception ex) 
        {
            throw new WTException( ex );
        }
    }

 
     private Vector tokenizeWhereClause( String whereClause ) 
     {
 
         Vector tokens = new Vector(8);
 
         // Delimiters are returned as tokens, one character each; two-character operators are
         // built by reading one token ahead and pushing it back when it does not combine.
         StringTokenizer tok = new StringTokenizer( whereClause,
                                                    "()<>=!&|' \t\\",
                                                    true);
 
         Stack lookahead = new Stack();
 
         for (;;) 
         {
             String nextToken = getNextToken( tok, lookahead );
             if( nextToken==null ) break; // ok here
 
             if( nextToken.equals("(") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
                     tokens.addElement( new WhereToken(0, "(") );
                 } 
                 else if( nextToken.equals(")") ) 
                 {
                     // "()" is kept as one operator token.
                     tokens.addElement( new WhereToken(0, "()") );
                 } 
                 else 
                 {
                     tokens.addElement( new WhereToken(0, "(") );
                     lookahead.push( nextToken );
                 }
 
             } 
             else if( nextToken.equals(")") ) 
             {
 
                 tokens.addElement( new WhereToken(0, ")") );
 
             } 
             else if( nextToken.equals("<") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "<") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "<=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, "<") );
 
                     lookahead.push( nextToken );
 
                 }
 
             } 
             else if( nextToken.equals(">") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, ">") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
 
                     tokens.addElement( new WhereToken(0, ">=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, ">") );
 
                     lookahead.push( nextToken );
 
 
                 }
 
             } 
             else if( nextToken.equals("|") ) 
             {
                 // Merge an MBA, IBA, SCA, NPA or IEA operand with the
                 // text following its "|" into one operand token.
                 boolean tokensAreMerged = false;
                 int size = tokens.size();
                 if (size > 0) 
                 {
                     WhereToken wToken = (WhereToken)tokens.elementAt(size-1);
                     if (wToken.isOperand()) 
                     {
                         String field = wToken.getValue();
                         if (field.equals("MBA") || field.equals("IBA")
                             || field.equals("SCA") || field.equals("NPA")
                             || field.equals("IEA")) 
                             {
                             StringBuffer newField = new StringBuffer(field);
                             newField.append(nextToken);
                             for (;;) 
                             {
                                 String t = null;
                                 if (tok.hasMoreTokens()) 
                                 {
                                     t = tok.nextToken();
                                     if(t==null) break;
                                 }
                                 if(t==null) break;
                                 if (t.length() < 2
                                     && "()<>=!&' \t".indexOf(t) != -1) 
                                 {
                                     // The delimiter that ended the merge is pushed back so the
                                     // main loop still reads it.
                                     lookahead.push(t);
                                     break;
                                 } 
                                 else  newField.append(t);
                             }
                             wToken.setValue(newField.toString());
                             tokensAreMerged = true;
                         }
                     }
                 }
                 if (!tokensAreMerged) 
                     tokens.addElement(new WhereToken(0, "|" ));
 
             } 
             else if( nextToken.equals("&") ) 
             {
                 tokens.addElement( new WhereToken(0, "&") );
 
             } 
             else if( nextToken.equals("!") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "!") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
                     tokens.addElement( new WhereToken(0, "!=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, "!") );
 
                     lookahead.push( nextToken );
 
                 }
 
             } 
             else if( nextToken.equals("=") ) 
             {
                 tokens.addElement( new WhereToken(0, "=") );
 
             } 
             else if( nextToken.equals("'") ) 
             {
 
                 // A quoted constant runs to the next unescaped quote, keeping spaces; a backslash
                 // makes the token after it literal. Example: 'a\'b' gives the operand 'a'b'.
                 // Without a closing quote the rest of the clause is taken.
                 StringBuffer constant = new StringBuffer(nextToken);
                 while (tok.hasMoreTokens()) 
                 {
                     String t = tok.nextToken();
                     if (t.equals("\\")) 
                     {
                          if(tok.hasMoreTokens()) constant.append(tok.nextToken());
                      } 
                     else 
                     {
                          constant.append(t);
                          if(t.equals("'")) break;
                      }
                 }
 
                 tokens.addElement(new WhereToken(1, constant.toString()));
 
             } 
             else 
             {
 
 
                 tokens.addElement( new WhereToken(1, nextToken) );
 
             }
 
         } // loop of tokens
 
 
         return tokens;
 
     }
 
 
    /**
     * Space and tab tokens are skipped; the lookahead is read before the tokenizer. Null means the
     * clause is exhausted.
     */
    private String getNextToken( StringTokenizer tok, Stack lookahead ) 
    {
        if( !lookahead.empty() ) 
        {
            String t = (String) lookahead.pop();
            if( t.equals(" ") || t.equals("\t") ) {;} else return t;
        }
        while( tok.hasMoreTokens() ) 
        {
            String t = tok.nextToken();
            if( t.equals(" ") || t.equals("\t") ) {;} else return t;
        }
        return null;
    }


 


    private WTPrincipal autoReconnectUser(WTUser user,
                                          String preference)
        throws WTException 
    {
        Ufid ufid = FederatableServerHelper.service.getUfid(user);
        // Only a user whose UFID has remote info and a domain can be reconnected; any other user
        // is returned unchanged.
        if (ufid != null && ufid.getRemoteInfo() != null && ufid.getDomain() != null) 
        {
            // get the old dn and identify the new user that
            // matches the UFID
            String oldDn = ufid.getRemoteInfo().getRemoteObjectId();
            String userAdapter = null;
            try 
            {
                // The adapter comes from the UFID's domain, not from the user's current DN.
                userAdapter = DirContext.getJNDIAdapterForDomain(ufid.getDomain());
            }
            catch(IEException ie) 
            {
                ie.printStackTrace();
                throw new WTException(ie);
            }
            catch(IOException ie) 
            {
                ie.printStackTrace();
                throw new WTException(ie);
            }
            return autoReconnectUser(userAdapter, oldDn, user, preference);
        }
        return user;
    }

    private WTPrincipal autoReconnectUser(String adapter,
                                          String oldDn,
                                          WTUser user,
                                          String preference)
        throws WTException {

        // Returns null, not the user, when the adapter or old DN is empty or no new DN with a
        // service is found.
        if ((adapter == null) || (adapter.length() <= 0) || (oldDn == null) || (oldDn.length() <= 0))
            return null;
        String newDn = null;
        String filter;
        String onlyUserName = getRdnfromDn(oldDn);
        String readTimeStampAttribute = null;
        // combine the RDN with the adapter's search criteria
        filter = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null)
                                                       .getSearchCriteria(adapter, user.getClass());
               // The RDN and the adapter's search criteria are combined as an LDAP AND filter.
               // Example: "uid=u1" and "objectClass=person" give
               // "(&(uid=u1)(objectClass=person))".
               if (onlyUserName != null && !onlyUserName.trim().isEmpty() && filter != null && !filter.trim().isEmpty()){
                   onlyUserName = "(&("+onlyUserName+")("+filter+"))";
                   if (logger.isDebugEnabled()) {
                       logger.debug(" search criteria with filter included is <" +
                                    onlyUserName + ">");
                   }
               }
        // If we find a new Dn for the user, then verify that it's
        // the one we're looking for before assigning the UFID.
        newDn = OrganizationServicesHelper.ldapManager.queryUserByRdnAndCheckIfUserNamesMatch(adapter, onlyUserName, user);
        if (newDn != null) 
        {
            if (OrganizationServicesHelper.ldapManager.getServiceForDn(newDn) !=null) 
            {
                if (logger.isDebugEnabled()) {
                    logger.debug(" user automatic reconnect preference set to :" +preference);
                }
             return (WTUser) fixUfid(newDn, user, oldDn, preference);
            }
            else if (logger.isDebugEnabled()) {
                   logger.debug("service for DN <" +newDn+ "> is null");
                            }
        }
        else if (logger.isDebugEnabled()) 
            logger.debug("new DN is null");
        
        return null;
    }    

    /**
     * Returns the part of a DN before the first unescaped comma, turning each escaped comma into a
     * plain one. Example: "cn=Smith\, J,ou=x" gives "cn=Smith, J". The DN must contain a comma
     * after its first character.
     */
    private String getRdnfromDn (String dn){
        
        String oldDn = dn;
        boolean dummy=true;
        int i;
        String leftDN;
        String resultDN = "";
        
        // take everything before the first unescaped comma
        while(dummy)
        {
            i = oldDn.indexOf(",");
            // A comma at the start ends the loop and returns what was gathered so far.
            if(i==0)
            {
              dummy = false;
              continue;
            }
            leftDN = oldDn.substring(i - 1, i);
            if (leftDN.equals("\\"))
            {
                resultDN = resultDN+oldDn.substring(0, i - 1) + ",";
                oldDn = oldDn.substring(i + 1, oldDn.length());
            }
            else
            {
                resultDN = resultDN+oldDn.substring(0, oldDn.indexOf(","));
                dummy = false;
                continue;
            }
        }
        return resultDN;
     }

    /**
     * Refreshes the cached membership and parents of the organizations
     * of the given users.
     */
    private void _handleUserCacheUpdates(WTCollection roots)
    throws WTException 
    {
        if (roots == null || roots.isEmpty()) return;
       
        // Nothing is done when the transaction already marks principals updated for ad hoc use.
        if (Transaction.containsKeyInContext(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, false, false)) 
        {
            return;
        }

        //get the users from the input and find their organizations
        Iterator users = roots.persistableIterator(WTUser.class, true);
        //create a hash set to prevent processing more than once
        WTHashSet blackListedOrgs = new WTHashSet();

        // Access checks are off so every user's organization can be read; the previous setting is
        // restored in the finally block.
        boolean restore = SessionServerHelper.manager.setAccessEnforced(false);
        try 
        {
            while (users.hasNext()) 
            {
                WTUser user = (WTUser) users.next();
                WTOrganization organization = null;
                organization = getOrganization(user);
                if (organization != null) 
                {
                    blackListedOrgs.add(organization);
                }
            }
            
            Iterator blackListedOrgsPersistables = blackListedOrgs.persistableIterator();

            // now process each blacklisted org to update the cache
            while (blackListedOrgsPersistables.hasNext()) 
            {
                WTOrganization organization = (WTOrganization)blackListedOrgsPersistables.next();
                // remove the blacklisted org from its parents
                // in the cache
                _removeCachedMembersFromParents(organization);
                // rebuild its membership and parent entries
                PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(organization);
                PrincipalCacheUtil.resetParentAndImmediateParentGroupMap(organization);
            }
        }
        finally 
        {
            SessionServerHelper.manager.setAccessEnforced(restore);
        }
    }

    /**
     * Returns false only when the group is a role group of its container's team or, for an
     * organization container, of a shared team that holds it; with deletePrevalidated set it
     * always returns true.
     */
    private boolean checkIfInternalGroupMembershipsAreDeletable( 
        WTGroup deletingGroup, 
        boolean deletePrevalidated) throws WTException 
    {
        // a group that is a role group of a container team
        // may not be deleted

        WTContainer container = deletingGroup.getContainer();
        // the check is skipped when the deletion was already validated
        if (!deletePrevalidated) 
        {
            if (container instanceof ContainerTeamManaged
                && ContainerTeamHelper.service
                    .findContainerTeamGroup((ContainerTeamManaged)container,
                                            "roleGroups", deletingGroup.getName()) != null) 
            {
                return false;
            } 
            if (container instanceof OrgContainer) {
                // see if there are any shared ContainerTeam that the group is
                // a member of (check will be on roleGroups)
                ContainerTeam containerTeam = 
                    ContainerTeamHelper.service.
                    findSharedContainerTeamForGroup(deletingGroup, (OrgContainer)container);
                if (containerTeam != null
                    && ContainerTeamHelper.service.
                        findContainerTeamGroup(containerTeam,
                                               "roleGroups", deletingGroup.getName()) != null) 
                {
                    return false;
                }
            }
        }
        return true;
    }

    private QuerySpec getBaseQueryNotDisabled( Class c,
                                               boolean search,
                                               String pattern )
        throws WTException 
        {
        QuerySpec qs = new QuerySpec();
        int i = qs.appendClassList(c, true);
        AbstractClassTableExpression ace = (AbstractClassTableExpression) qs.getFromClause().getTableExpressionAt(i);
        // For searches, the classes returned by getValidSubClasses are set as excluded descendants
        // of the queried class.
        if (search) 
        {
            try 
            {
                Set s = OrganizationServicesServerHelper.getValidSubClasses(c);
                ace.setExcludedDescendants(new ArrayList(s));
            }
            catch (WTPropertyVetoException e) 
            {
                throw new WTException(e);
            }
        }
        // Disabled principals are always filtered out; a null or empty pattern adds no name
        // condition.
        qs.appendWhere(new SearchCondition(c, "disabled", "FALSE"),
                       new int[] { i });			
        if ((pattern != null) && (!pattern.equals(""))){
            // convert any wild card * to % for the LIKE query on the name
            pattern = pattern.replace('*','%');
            // The AND joins the name condition to the disabled condition already in the where
            // clause.
            qs.appendAnd();
            qs.appendWhere(
                           new SearchCondition(c,"name","LIKE",pattern,false),
                           new int[] { i });
            
        }
        return qs;
        }

    @Override
    public  Role getRoleForName( String s, WTContainerRef wtcontainerref ) throws WTException
    {
        return RolesHelper.getRoleForName( s, wtcontainerref );
    }

  /**
   * 
   * This implementation listens for user logins. When a login is detected, then it will perform a sync up of the
   * user if the time of the last LDAP sync time has lapsed. This will be done for each user without explicit
   * awareness of the user.
   * 
   */
  private void processUserLogin (SessionUserAuditEvent sessionUserAuditEvent)
  {
    WTUser wtUser = null;
    try
    {
      WTPrincipalReference wtPrincipalReference = sessionUserAuditEvent != null ? sessionUserAuditEvent
          .getPrincipalReference () : null;
      WTPrincipal wtPrincipal = (wtPrincipalReference != null ? wtPrincipalReference.getPrincipal () : null);
      if (wtPrincipal != null && wtPrincipal instanceof WTUser)
      {
        wtUser = (WTUser) wtPrincipal;

        if (logger.isDebugEnabled ())
        {
          logger.debug ("In processUserLogin with user <" + (wtUser != null ? wtUser.toString () : "null") + ">");
          logger.debug ("In processUserLogin and user.isAllowLDAPSynchronization is <"
              + (wtUser != null ? Boolean.valueOf (wtUser.isAllowLDAPSynchronization ()) : "null") + ">");
        }
        // don't need to consider this user unless it is a persistent user
        if ( PersistenceHelper.isPersistent (wtUser)
            && OrganizationServicesHelper.ldapManager.isStoredInLDAP ( wtUser )
            && ! wtUser.isDisabled ()
            && wtUser.getLastSyncTime () != null )
        {
          // Only persistent, LDAP-stored, enabled users that already have a sync time get this
          // far.
          wtUser = syncUserIfNecessary (wtUser);
          // the principal might have been updated so it must be put back in the cache
          ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier (wtUser);
          // Only principals with an object identifier can be keyed in the cache.
          if (objectIdentifier != null)
            PrincipalCacheUtil.cachePrincipal (objectIdentifier, wtUser);
          if (logger.isDebugEnabled ())
            logger.debug ("processUserLogin completed and updated user cached");
        }
        else
        {
          if (logger.isDebugEnabled ())
            logger.debug ("processUserLogin skipped update of user");
        }
      }
      else
      {
        if (logger.isDebugEnabled ())
          logger.debug ("In processUserLogin with principal that is null or not a user <"
              + (wtPrincipal != null ? wtPrincipal.toString () : "null") + ">");
      }
    }
    catch (WTException wte)
    {
      // Failures are logged and swallowed, so a sync problem never blocks the login itself.
      logger.error ("Error in processUserLogin for user <" + (wtUser != null ? wtUser.toString () : "null")
          + ">", wte);
      wte.printStackTrace ();
    }
  }

  /**
   * Checks the time since last LSYNC and checks the user data against the LDAP information if the LSYNC time has
   * lapsed by more than the configuration time constant.
   */
  private WTUser syncUserIfNecessary (WTUser wtUser)
      throws WTException
  {
    // The caller only reaches this point after checking that the last sync time is not null.
    long _lastSyncTime = wtUser.getLastSyncTime ().getTime ();
    // Both conditions must hold: the elapsed time must be strictly greater than USER_SYNC_TIME,
    // and the user must allow synchronization. For example, with a limit of 3600000 ms, a user
    // synced 3600000 ms ago is skipped.
    if ( ( System.currentTimeMillis () - _lastSyncTime ) > USER_SYNC_TIME
        && wtUser.isAllowLDAPSynchronization () )
    {
      WTArrayList wtal = new WTArrayList (1);
      wtal.add (wtUser);
      wtal = performUserSynchronizationFromLdapToDatabase (wtal);
      // The list holds exactly one user, so the first element is the updated or refreshed copy.
      wtUser = (WTUser) wtal.persistableIterator ().next ();
    }
    return wtUser;
  }

  /**
   * Reads a WTUser principal from the database and from the LDAP server and reconciles the differences between the
   * LDAP entry and the database entry in the persisted name fields.
   * 
   * @throws WTException
   * @see wt.org.OrganizationServicesManager#performUserSynchronizationFromLdapToDatabase(wt.fc.collections.WTArrayList)
   */
  @Override
  public WTArrayList performUserSynchronizationFromLdapToDatabase (WTArrayList wtArrayList)
      throws WTException
  {
    if (logger.isDebugEnabled ())
      logger.debug ("Enter >StandardOrganizationServicesManager.performUserSynchronizationFromLdapToDatabase");
    // Stale entries are refreshed first, so the DN and repository used for the directory read come
    // from the current database rows.
    CollectionsHelper.manager.refresh (wtArrayList, REFRESH_STALE);
    WTArrayList persistedUsersUpdated = new WTArrayList (wtArrayList.size ());
    Iterator users = wtArrayList.persistableIterator ();
    while (users.hasNext ())
    {
      WTUser persistedUser = (WTUser) users.next ();
      WTUser ldapUser = (WTUser) _readPrincipal (persistedUser.getDn (), persistedUser.getRepository (), true);
      persistedUser = OrganizationServicesServerHelper
          .syncUserPersistedNameFields (persistedUser, ldapUser);
      persistedUsersUpdated.add (persistedUser);
    }
    try
    {
      PersistenceServerHelper.manager.update (persistedUsersUpdated);
    }
    catch (CollectionContainsStaleException ccse)
    {
      logger
          .debug ("CollectionContainsStaleException encountered within performUserSynchronizationFromLdapToDatabase");
      // On a stale collection the name changes are not saved, and the refreshed input list is
      // returned instead.
      persistedUsersUpdated = (WTArrayList) CollectionsHelper.manager.refresh (wtArrayList);
    }
    if (logger.isDebugEnabled ())
      logger.debug ("Exit  <StandardOrganizationServicesManager.performUserSynchronizationFromLdapToDatabase");
    return persistedUsersUpdated;
  }

  /**
   * @see wt.org.OrganizationServicesManager#isOrganizationDisplayEnabled()
   */
  @Override
  public boolean isOrganizationDisplayEnabled ()
  {
    // Access checks are suspended so the display setting can be read for any session user.
    boolean backoff = SessionServerHelper.manager.setAccessEnforced (false);
    try
    {
      return OrganizationServicesHelper.ORG_ENABLED.get ().booleanValue ();
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced (backoff);
    }
  }

  /**
   * Check if the user name is available to use
   * 
   * @param name
   *          The user name to check
   * @return true if the user name is available, false if it is taken
   * 
   */
  @Override
  public boolean isUserNameAvailable (String name)
      throws WTException
  {
    return !QueryPrincipalsServerHelper.isUserNamePresent (name);
  }

  /**
   * Check if user photo update access check is enforced when user views/updates
   * user aspects
   * 
   * @userPhotoUpdatePermitted = true, indicates no additional access required to
   *                           update user photo
   * @userPhotoUpdatePermitted = false (or not specified), indicates update
   *                           action requires access on WTUser
   * 
   * @return false if /wt/org/userPhotoUpdatePermitted is set to true, otherwise
   *         true.
   * 
   */
  private boolean isUserPhotoUpdateAcessCheckEnforced (WTUser wtuser)
      throws WTException
  {
    boolean enforceAccessCheck = true;
    // The preference can only relax the check for users acting on themselves; any other user is
    // always checked.
    if (SessionHelper.getPrincipal ().equals (wtuser))
    {
      // Get the value
      Boolean userPhotoUpdatePermitted = (Boolean) PreferenceHelper.service.getValue (
          "/wt/org/userPhotoUpdatePermitted", "Windchill");
      // If user photo update access permitted
      if (userPhotoUpdatePermitted != null && userPhotoUpdatePermitted.booleanValue ())
        enforceAccessCheck = false;
    }

    return enforceAccessCheck;
  }

  private WTPrincipal setRepairNeededToFalse (WTPrincipal p)
      throws WTException
  {
    // Service returns an updated version within a new transaction
    Transaction trx = new Transaction ();
    boolean backoff = SessionServerHelper.manager.setAccessEnforced (false);
    try
    {
      trx.start ();
      
      //force a write lock then refresh since we don't know if
      //the version of the user known by the application is matching
      //the version in the persistence store.
      PersistenceServerHelper.manager.lock (p, 10, 2);
      // The refresh comes after the lock so that the repair flag is read from the stored row, not
      // from the caller's copy.
      p = (WTPrincipal)PersistenceHelper.manager.refresh (p);
      
      // The update is written only when the flag is set, so an already repaired principal costs a
      // lock but no write.
      if (p.isRepairNeeded ())
      {
        p.setRepairNeeded (false);

        PersistenceServerHelper.manager.update (p);
      }
      trx.commit ();
      // Clearing the reference marks the commit as done, so the finally block rolls back only when
      // start, lock, refresh, update or commit threw.
      trx = null;
    }
    catch (Exception e)
    {
      throw new WTException (e);
    }
    finally
    {
      if (trx != null)
        trx.rollback ();
      // The previous enforcement setting is restored, not forced on, so a caller that had already
      // disabled it keeps that state.
      SessionServerHelper.manager.setAccessEnforced (backoff);
    }

    return p;
  }
}
