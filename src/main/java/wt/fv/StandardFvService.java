package wt.fv;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.scheduler.ScheduleItem;

public class StandardFvService extends wt.services.StandardManager implements FvService, FvServiceSvr, Serializable {

    /**
     * Resource bundle
     */
    private static final String RESOURCE = "wt.fv.fvResource";

    private final static String CLASSNAME = wt.fv.StandardFvService.class.getName();
    private static FvPolicyItemCache policyItemCache = null;


    private static FvSurrogate surrogate = new FvSurrogate();

    private static wt.fv.FvPolicyRuleHelper policyHelper = new wt.fv.FvPolicyRuleHelper();

    private static boolean forceOneVault = false;

    private static boolean executeQueues = true;
    private static Executor pool = null;

    private static final String FvRESOURCE = "wt.fv.fvResource";

    private static final String FvHOSTCACHEKEY = "FvHostCacheKey";

    private static final String FILEINFOKEYAPPEND = "FolderFileInfo";

    private static final String VAULTACTIVEFOLDERCOUNT = "VaultActiveFolderCount";

    private static final String AUTOFOLDERLOCK = "AutoFolderLock";

    /**
     * A random value is chosen once per class load, so each server JVM almost surely gets a
     * different value.
     */
    private static final Long MY_LOCK = new Long(new Random().nextLong());

    private static ScheduleItem g_scheduledUnreferencedFvItemsPurging = null;

    private static final String PURGE_UNREFERENCED_FVITEM_QUEUE_NAME = "commonScheduleQueue";

    private static final String PURGE_UNREFERENCED_FVITEM_METHOD_NAME = "purgeUnreferencedFvItems";

    private static final String AUTO_CLEANUP_QUEUE_NAME = "AutomaticVaultCleaner";

    private static final String AUTO_CLEANUP_SCHEDULER_TASK_NAME = "AutomaticVaultCleanerTask";

    private static final long SLEEP_PURGING_THREAD = 2L;

    public static class HostCache extends wt.cache.CacheManager {

        public HostCache() throws RemoteException {
        }
    }

    public static class FvMountCache extends wt.cache.CacheManager {

        public FvMountCache() throws RemoteException {
            super();
        }

        protected void removeEntry(Object key) {
            // The value is read before the entry is removed so its mounts can still be logged
            // afterwards.
            Object o = get(key);
            super.removeEntry(key);
            debugLogger.debug("FvMountCache.removeEntry [" + key + "]");
            // Only Vector values are logged. Other value types are removed without a mount log.
            if (null != o && o instanceof Vector) {
                FvMountValidator.logFvMounts(new WTHashSet((Vector) o), "FvMountCache.removeEntry");
            }
        }

        public void reset() throws RemoteException {
            super.reset();
            debugLogger.debug("FvMountCache.reset");
        }

        protected void putEntry(Object key, Object value) {
            super.putEntry(key, value);
            debugLogger.debug("FvMountCache.putEntry [" + key + "]");
            // Only Vector values are logged. Other values are still stored by the superclass call.
            if (null != value && value instanceof Vector) {
                FvMountValidator.logFvMounts(new WTHashSet((Vector) value), "FvMountCache.putEntry");
            }
        }
    }

    public static class FvFolderCache extends wt.cache.CacheManager {
        public FvFolderCache() throws RemoteException {
        }
    }

    public static class ActiveFolderCache extends wt.cache.CacheManager {

        public ActiveFolderCache() throws RemoteException {
            super();
        }

        /**
         * Utility method to get an active folder to a vault.
         */
        public FileFolder getActiveFolder(Vault vault) {
            // Cache errors are logged and turned into null, so callers cannot tell a miss from an
            // unreachable cache.
            FileFolder folder = null;
            try {
                folder = (FileFolder) get(vault);
            } catch (Exception ex) {
                logger.error("ServerCache can not be reached from FvService cache", ex);
            }
            return folder;
        }

        /**
         * Utility method to get a vault for an active folder.
         */
        public Vault getVault(FileFolder folder) {
            // As with getActiveFolder, a failed lookup returns null after logging.
            Vault vault = null;
            try {
                vault = (Vault) get(folder);
            } catch (Exception ex) {
                logger.error("ServerCache can not be reached from FvService cache", ex);
            }
            return vault;
        }

        /**
         * Utility method to remove an active folder
         */
        public void removeActiveFolder(FileFolder folder) {
            // A null folder is ignored. Entries are removed only when the folder's vault is found,
            // so a one-sided entry with no reverse mapping is left in place.
            if (null == folder)
                return;
            Object result = null;
            try {
                Vault vault = (Vault) get(folder);
                if (null != vault) {
                    remove(vault);
                    remove(folder);
                }
            } catch (Exception ex) {
                logger.error("ServerCache can not be reached from FvService cache", ex);
            }
        }

        /**
         * Utility method to remove an active folder
         */
        public void removeActiveFolder(Vault vault) {
            // A null vault is ignored. Entries are removed only when the vault's folder is found,
            // so a one-sided entry is left in place.
            if (null == vault)
                return;

            Object result = null;
            try {
                FileFolder folder = (FileFolder) get(vault);
                if (null != folder) {
                    remove(folder);
                    remove(vault);
                }
            } catch (Exception ex) {
                logger.error("ServerCache can not be reached from FvService cache", ex);
            }
        }

        /**
         * Utility method to put a vault/active folder combination into the cache.
         */
        public void putActiveFolder(Vault vault, FileFolder folder) {
            // Keeps the cache a one-to-one pairing. Any old partner of the vault or of the folder
            // is dropped in both directions before the new pair goes in, so a vault never points
            // to a folder that points to some other vault.
            try {
                if (null != vault && null != folder) {
                    Object vFolder = get(vault);
                    if (null != vFolder) {
                        remove(vFolder);
                        remove(vault);
                    }
                    Object fVault = get(folder);
                    if (null != fVault) {
                        remove(fVault);
                        remove(folder);
                    }
                    // Both directions are stored, so each pairing takes two cache entries.
                    put(vault, folder);
                    put(folder, vault);
                }
            } catch (Exception ex) {
                logger.error("ServerCache can not be reached from FvService cache", ex);
            }
        }

        /**
         * Keeps the default size of the active folder cache at no less than 3.
         */
        public int getDefaultSize() {
            int size = super.getDefaultSize();
            // Each pairing uses two entries, so the floor of 3 always leaves room for at least one
            // full pair. For example, a base size of 1 gives 3, and a base size of 10 stays 10.
            return (size >= 3 ? size : 3);
        }
    }

    /**
     * This is a non-static inner class, so every finder action needs an enclosing
     * StandardFvService instance. The base getTargetVault overloads ignore their argument and
     * always return the vault given to the constructor.
     */
    abstract class RevaultFinderAction {
        public long getRevaultSessionId() {
            return revaultSessionId;
        }

        public FvVault getTargetVault() {
            return targetVault;
        }

        public FvVault getTargetVault(ApplicationData contdata) throws wt.util.WTException {
            return targetVault;
        }

        public FvVault getTargetVault(ContentHolder contHolder)
                throws wt.util.WTException {
            return targetVault;
        }

        public RevaultFinderAction(FvVault targetVault, long revaultSessionId) {
            this.targetVault = targetVault;
            this.revaultSessionId = revaultSessionId;
            this.elemFinder = new RevaultElemFinder();
        }

        public abstract QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException;

        protected FvVault targetVault;
        protected RevaultElemFinder elemFinder;
        protected long revaultSessionId;
    }

    class RevaultFinderActionVaultToPDS extends RevaultFinderAction {
        public RevaultFinderActionVaultToPDS(FvVault targetVault, long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findVaultToPDSItems(getTargetVault(),
                    getRevaultSessionId(), exitStatuses);
        }
    }

    class RevaultFinderActionVaultToTargetForSiteVault extends
            RevaultFinderActionVaultToPDS {
        public RevaultFinderActionVaultToTargetForSiteVault(FvVault targetVault,
                                                            long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        /**
         * Only the ApplicationData overload is redirected. The no-argument and ContentHolder
         * overloads, and executeFinder's query, still use the constructor's vault.
         */
        public FvVault getTargetVault(ApplicationData contdata)
                throws wt.util.WTException {
            // The default system target is looked up once per action and then reused. It must be
            // an FvVault, or the cast below throws ClassCastException.
            if(targerVaultForMaster == null)
                targerVaultForMaster = getDefaultSysTarget();

            return (FvVault)targerVaultForMaster;
        }

        private Vault targerVaultForMaster = null;

    }

    class RevaultFinderActionForceToSingleVault extends RevaultFinderAction {
        public RevaultFinderActionForceToSingleVault(FvVault targetVault, long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findForceToSingleVaultItems(getTargetVault(),
                            getRevaultSessionId(), exitStatuses);
        }
    }

    class RevaultFinderActionOtherVaultsToCurVault extends RevaultFinderAction {
        public RevaultFinderActionOtherVaultsToCurVault(FvVault targetVault,
                                                        long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findOtherVaultsToCurVaultItems(getTargetVault(),
                    getRevaultSessionId(), exitStatuses);
        }
    }

    class RevaultFinderActionCurVaultToOtherVaults extends RevaultFinderAction {
        public RevaultFinderActionCurVaultToOtherVaults(FvVault targetVault,
                                                        long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        /**
         * The query runs against the vault given to the constructor. Per-item targets come from
         * the ContentHolder lookup below.
         */
        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findCurVaultToOtherVaultsItems(getTargetVault(),
                    getRevaultSessionId(), exitStatuses);
        }

        /**
         * Each content item is sent to the vault of its own content holder rather than to the
         * constructor's vault.
         */
        public FvVault getTargetVault(ApplicationData contdata)
                throws wt.util.WTException {
            ContentHolder contHolder = getContentHolder(contdata);
            return getTargetVault(contHolder);
        }

        public FvVault getTargetVault(ContentHolder contHolder)
                throws wt.util.WTException {
            return (FvVault) StandardFvService.getVault(contHolder, null, FvVault.class.getName());
        }


    }

    class RevaultFinderActionPDSToVault extends RevaultFinderAction {
        public RevaultFinderActionPDSToVault(FvVault targetVault,
                                             long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findPDSToVaultItems(getTargetVault(),
                    getRevaultSessionId(), exitStatuses);
        }
    }

    class RevaultFinderActionPDSToTargetForSiteVault extends
            RevaultFinderAction {
        public RevaultFinderActionPDSToTargetForSiteVault(FvVault targetVault,
                                                          long revaultSessionId) {
            super(targetVault, revaultSessionId);
        }

        public QueryResult executeFinder(Vector exitStatuses)
                throws wt.util.WTException, wt.util.WTPropertyVetoException {
            return elemFinder.findPDSToTargetForSiteVault(getTargetVault(),
                    getRevaultSessionId(), exitStatuses);
        }
    }

    private static FvFolderCache _fvFolderCache = null;

    private static FvMountCache _fvMountCache = null;

    private static ActiveFolderCache _activeFolderCache = null;

    private static HostCache _hostCache = null;

    private static VaultCache _vaultCache = null;

    protected static FvMountValidator fvMountValidator = null;

    private static SiteVaultsMonitorImpl svm = null;

    private static FileServersImpl fsImpl = null;

    public static final String NAME_SEPERATOR = "_";

    public static final String FS_VAULT_NAME = "Vault";

    public static final String FS_ROOTFOLDER_NAME = "RootFolder";

    public static final String FS_FOLDER_NAME = "Folder";

    private static final String DEFAULT_CACHE_VALUT_CREATED_PREFERENCE = "/wt/fv/uploadtocache/defaultCacheVaultCreated";

    private static final String FOLDER_LOCATION_DELIMITER = ";";

    private static String sitePreferenceDefinitionName = "/wt/content/contentCacheSite";

    private static final Vector<String> fileSeperators = new Vector<String>();

    public static final String IS_UPDATING_SITENAME = "updatingSiteName";

    private static final int PARTIAL_MOUNT_VALIDATION = -2;

    private static final Logger logger = LogR.getLogger("wt.fv");

    private static final Logger debugLogger = LogR.getLogger("wt.fv.FvMount");

    private static CacheVaultSynchronizer cvSync = null;

    public static final String SKIP_MOUNT_VALIDATION_AT_STARTUP = "skipMountValdationAtStartup";

    private static final Object object = new Object();

    public static final String FILENAME_SEQUENCE_NAME = "FILENAMEUSN_SEQ";

    public static final String STREAMID_SEQUENCE_NAME = "STREAMID_SEQ";

    static {

        // This runs outside the try below, so a failure here is not wrapped with the class name
        // message.
        if (FvProperties.VERBOSE) {
            logger.setLevel(org.apache.log4j.Level.ALL);
        }

        try {
            // Queue execution defaults to on when the property is absent.
            executeQueues = wt.util.WTProperties.getServerProperties()
                    .getProperty("wt.queue.executeQueues", true);

            // This is a fixed pool of 3 threads, so work beyond 3 concurrent tasks waits in the
            // pool's queue.
            pool = Executors.newFixedThreadPool(3);

            // The allowed separators are split on commas. StringTokenizer skips empty tokens, so
            // "a,,b" yields only "a" and "b".
            StringTokenizer st = new StringTokenizer(
                    FvProperties.ALLOWED_FILE_SEPERATOR, ",");
            while (st.hasMoreTokens()) {
                fileSeperators.add(st.nextToken());
            }
        } catch (Throwable t) {
            // Any failure makes class initialization fail. Later uses of the class then get
            // NoClassDefFoundError instead of running with partly set statics.
            System.err.println("Error initializing " + CLASSNAME);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * This listener adds nothing to the adapter, so every event gets the adapter's default
     * handling.
     */
    class FvServiceEventListener extends
            wt.services.ServiceEventListenerAdapter {

        public FvServiceEventListener(String manager_name) {
            super(manager_name);
        }
    }

}
