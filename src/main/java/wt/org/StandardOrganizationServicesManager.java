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
        REFRESH_STALE.setStaleAction(8);
        REFRESH_STALE.setDisableAccess(true);
    }

    private static final RefreshSpec REMOVE_DELETE = new RefreshSpec();
    static {
        REMOVE_DELETE.setDeleteAction(1);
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

}
