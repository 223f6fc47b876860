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
import java.util.Enumeration;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.Selector;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTSet;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.lifecycle.LifeCycleManaged;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.cache.CacheManager;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.content.URLData;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.SiteMonitorEvent;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.method.MethodServerException;
import wt.pom.EmptyTableManager;
import wt.pom.ObjectLockedException;
import wt.pom.TransactionListener;
import wt.query.ClassAttribute;
import wt.query.KeywordExpression;
import wt.query.SQLFunction;
import wt.query.SubSelectExpression;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManagerServiceEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.admin.adminResource;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.fv.uploadtocache.BackupedFile;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.scheduler.CountedHistory;
import wt.scheduler.SchedStatusInfo;
import wt.services.ManagerServiceFactory;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.wip.WorkInProgressException;
import java.util.Date;
import java.util.Set;
import wt.fc.ObjectToObjectLink;
import wt.fc.ReferenceFactory;
import wt.fv.master.ReplicaFolder;
import wt.util.RMIServer;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Collections;
import wt.query.CompoundQuerySpec;
import wt.query.SetOperator;
import java.util.Collection;
import java.util.Hashtable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.query.OrderBy;
import java.io.StringWriter;
import java.sql.SQLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import wt.fc.Persistable;
import wt.pds.StatementSpec;
import wt.pom.DatastoreException;
import wt.query.QueryException;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.xml.XMLMechanismException;
import wt.util.xml.io.DOMDocumentWriter;
import wt.util.xml.io.XMLIOException;
import wt.xml.DOMDocumentGenerator;
import wt.xml.io.DOMTreeEncoder;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.UnknownHostException;
import wt.introspection.WTIntrospectionException;
import wt.query.AttributeRange;
import java.io.FileNotFoundException;
import java.io.FileReader;
import wt.content.ContentItem;
import wt.content.HolderToContent;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import java.io.BufferedReader;
import java.net.InetAddress;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.org.UserNotFoundException;
import wt.query.CompositeQuerySpec;
import java.util.Arrays;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.TableExpression;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.clients.filevault.Domain;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.fv.master.PreferencesModel;
import wt.pds.InflateSpec;
import wt.pds.PartialResultException;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.preference.StandardPreferenceService2;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.WTMarkUp;
import java.beans.PropertyDescriptor;
import java.util.Map;
import wt.queue.QueueMonitorHelper;
import wt.queue.ScheduleQueue;
import wt.queue.WtQueue;
import java.util.Calendar;
import java.util.TimeZone;
import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.fv.master.AutoVaultCleanupUtility;
import wt.scheduler.ScheduleHistory;
import java.util.Locale;
import wt.org.WTPrincipalReference;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StandardQueueService;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleMethodArg;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.pom.DBProperties;
import wt.pom.WTConnection;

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

		@Override
		public void notifyVetoableEvent(Object obj) throws WTException
		{
			// Events without a key and target are ignored.
			if (!(obj instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent kevent = (KeyedEvent) obj;
			kevent.getEventKey();
			Object target = kevent.getEventTarget();

			// Deleting a domain first removes the FvPolicyRules that belong to it.
			if (target instanceof AdministrativeDomain && kevent.getEventType().equals("PRE_DELETE"))
            {
                logger.debug("Deleting FvRule for domain: " + target);
                deleteFvPolicyRules((AdministrativeDomain) target);
            }
			
			// Each Recordable event is recorded in the history as one kind of change: POST_STORE
			// as CREATE, PRE_MODIFY as MODIFY and POST_DELETE as DELETE.
			if (target instanceof Recordable && (kevent.getEventType().equals("POST_DELETE")
			        || kevent.getEventType().equals("PRE_MODIFY")
			        || kevent.getEventType().equals("POST_STORE")))
			{
			    ChangeOperation operation = null; 
			    if(kevent.getEventType().equals("POST_DELETE"))
			        operation = ChangeOperation.DELETE; 
			    else if(kevent.getEventType().equals("PRE_MODIFY"))
			        operation = ChangeOperation.MODIFY;
			    else if(kevent.getEventType().equals("POST_STORE"))
			        operation = ChangeOperation.CREATE;
			    
			    if(operation != null)
			       FvServerHelper.service.addRecordedObjectHistory((Recordable)target, operation, null);
			}
			if (target instanceof FvPolicyRule)
			{
		        logger.debug("Update event target object: " + target);
				FvPolicyRule rule = (FvPolicyRule) target;

				// The vault's container must be the selector's domain container or lie below it
				if( kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE") )
				{
					Vault v = rule.getVault();
					Selector sel = rule.getSelector();
					if( sel != null )
					{
						AdministrativeDomain d = (AdministrativeDomain) sel.getOwnerRef().getObject();
						WTContainerRef selContainerRef = d.getContainerReference();
						WTContainerRef vContainerRef = WTContainerRef.newWTContainerRef(v.getContainer());
						if( !selContainerRef.equals(vContainerRef)
						        && !WTContainerHelper.service.isDescendedFrom(vContainerRef, selContainerRef) )
						{
							String dispName = AdministrativeDomainHelper.manager.getDisplayDomainPath(AdminDomainRef.newAdminDomainRef(d));
							Object[] messageArgs = { dispName, v.getName() };
							throw new WTException("wt.fv.fvResource", fvResource.VAULT_OUTSIDE_DOMAIN, messageArgs);
						}
					}
				}
			
				// Allow for deletes, updates, and new stores. (unique)
				if( kevent.getEventType().equals("PRE_DELETE") || kevent.getEventType().equals("PRE_MODIFY")
					|| kevent.getEventType().equals("PRE_STORE"))
				{
					Vault v;
					AdminDomainRef vDomainRef;
					if( kevent.getEventType().equals("PRE_MODIFY") )
					{			
						Selector sel = rule.getSelector();
						// The query starts from rules that match this rule's selector, joins each
						// rule to its vault, keeps only vaults on this rule's site and drops the
						// rule itself. Any row left means another rule already covers the same
						// selector at the same site. Only PRE_MODIFY runs this check.
						QuerySpec querySpec = sel.getQuerySpec(FvPolicyRule.class);
						Class startingClass = FvPolicyRule.class;
						Class secondClass = rule.getVault().getClass();
						
						// Join for top class (FvPolicyRule) with selector table & vault table 
						int aj = querySpec.addClassList(startingClass, true);
						int bj = querySpec.addClassList(secondClass, false);
						querySpec.appendAnd();
						querySpec.appendWhere(new SearchCondition(startingClass, "vaultReference.key.id",
								secondClass, "thePersistInfo.theObjectIdentifier.id"), aj, bj);

						// Additional condition; get Vault for selector 
						SearchCondition cond = new SearchCondition(secondClass, "siteReference.key.id", 
								"=", rule.getVault().getSiteReference().getObjectId().getId());
						querySpec.appendAnd();
						querySpec.appendWhere(cond, bj, -1);   

						// Additional condition; exclude the rule itself
						SearchCondition cond2 = new SearchCondition(startingClass,"thePersistInfo.theObjectIdentifier.id",
								"<>", 
								PersistenceHelper.getObjectIdentifier(rule).getId());
						querySpec.appendAnd();
						querySpec.appendWhere(cond2, aj, -1);  
						
						if(PersistenceServerHelper.manager.query(querySpec).hasMoreElements()) {
							throw new WTException("wt.fv.fvResource", fvResource.CONTENT_ACCESS_NOT_AUTHORIZED, null);
						}
						
						// Use the stored rule's vault and domain
						FvPolicyRule fp = (FvPolicyRule) ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier(rule)).getObject();
						v = fp.getVault();
						vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) fp.getSelector().getOwnerRef().getObject());
					} else {
						v = rule.getVault();
						vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) rule.getSelector().getOwnerRef().getObject());
					}
				
					getPolicyItemCache().remove(null); 
					policyHelper.deletePolicyItemsPerSiteDomain(v.getSite(), v.getConceptualClassname(), vDomainRef);
					//Update purging
					stopRevaulting();
				}
			
				// post event to update the policyitem cache. (unique)
				if( kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") 
		                || kevent.getEventType().equals("POST_STORE")) 
                {
					Vault v = rule.getVault();
					AdminDomainRef vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) rule.getSelector().getOwnerRef().getObject());
					policyHelper.refreshPolicyItems( v.getSite(), v.getConceptualClassname(), vDomainRef );
				}
			}
			else if (target instanceof Vault) 
			{
				Vault v = (Vault)target;
				if (kevent.getEventType().equals("PRE_STORE"))  {
					// With forceOneVault set, a local site may hold only one FvVault, so a second
					// store is refused.
					if( forceOneVault && v instanceof FvVault && getLocalVaults(InterSvrComHelper.service.getLocalSite()).size() >= 1)
					    throw new WTException("wt.fv.fvResource", fvResource.FORCE_ONE_VAULT, null);
				}        
				
				if( kevent.getEventType().equals("PRE_DELETE"))
				{
					// The vault is disabled first, then purged, then deleted, so it stops being
					// usable before its contents go.
					try {
						v.setEnabled(false);
					} catch (WTPropertyVetoException wtpve) {
						throw new WTException(wtpve);
					}
					v.purge();
					v.delete();
				}
	
			    if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_DELETE") )
			      getVaultCache().remove(null);
			}
			else if (target instanceof RootFolder) 
			{
				RootFolder rf = (RootFolder)target;
				if(kevent.getEventType().equals("PRE_DELETE"))
				{
					try {
						rf.setEnabled(false);
					} catch (WTPropertyVetoException wtpve) {
						throw new WTException(wtpve);
					}
					rf.delete();
				}
		        else if( kevent.getEventType().equals("POST_MODIFY") )
		        {
		        	// Access checks are switched off only for getVault, and the previous setting
		        	// is restored even if the call throws.
		        	boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		            Vault v;
		        	try {
		        		v = rf.getVault();
		        	} finally {
		        		SessionServerHelper.manager.setAccessEnforced(enforce);
		        	}
		           
		            FileFolder ff = getActiveFolderFromCache(v);
		            
		            // The active-folder cache is cleared only when the cached active folder
		            // belongs to this root folder.
		            if( ff != null && ff.getRootFolderReference().getKey()
		                    .equals(PersistenceHelper.getObjectIdentifier(rf)) )
		                removeActiveFolderAndFileInfoFromCache(ff, v);
		        }
			}
			
			if (target instanceof Vault) {
				Vault v = (Vault) target;
				if(kevent.getEventType().equals("PRE_STORE") || kevent.getEventType().equals("PRE_MODIFY"))
				{
					// Unique Vault Names
					QuerySpec qs = new QuerySpec(Vault.class);
					qs.appendWhere(new SearchCondition(Vault.class, "name",
						"=", v.getName()));
						
					// On modify, the vault's own row is excluded, so saving it with an unchanged
					// name does not count as a clash.
					if(kevent.getEventType().equals("PRE_MODIFY"))
					{
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(Vault.class,
							"thePersistInfo.theObjectIdentifier.id", "<>", PersistenceHelper.getObjectIdentifier(v).getId()));
					}
					
					if (PersistenceServerHelper.manager.query(qs).hasMoreElements())
						throw new WTException("wt.fv.fvResource", fvResource.VAULT_NAME_EXISTS, null);
				}
					
				if(kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE"))
				{
					
				    // This return ends the whole handler, not just the vault branch, for vaults
				    // that do not hold cached items.
				    if( v == null || ! v.isForCachedItems() )
				        return;
					/*
					 * There can only be one cacheVault, and 
					 * that cacheVault must live in the localSite.
					 */
					boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						Site s = v.getSite();
						if(s == null)
						{
						    return;  
						}
					
						// A cache vault's site must be a replica or the local master.
						if(!(s.isReplica()) && !(s.isLocalMaster()))
						{  
							throw new WTException("wt.fv.fvResource", fvResource.CACHE_VAULT_SITE, null);
						}
					
						Vault enabledCacheVault = StandardUploadToCacheService.getEnabledCacheDesignatedVault(s, v.getClass());
						if( enabledCacheVault == null )
						{
						    return;
						}
					
						// A new cache vault is refused whenever the site already has an enabled
						// one of the same class. A modified vault is refused only when the enabled
						// one is a different vault and this one is not read-only.
						if( kevent.getEventType().equals("PRE_STORE") || (kevent.getEventType().equals("PRE_MODIFY") &&
						        PersistenceHelper.getObjectIdentifier(v).getId() != PersistenceHelper.getObjectIdentifier(enabledCacheVault).getId() &&
								!v.isReadOnly()) )
						{
							throw new WTException("wt.fv.fvResource", fvResource.CACHE_VAULT_EXISTS, null);
						}
					}
					finally {
						SessionServerHelper.manager.setAccessEnforced(enforce);		
					}
				}
			}
			else if( target instanceof FileFolder )
			{
				FileFolder ff = (FileFolder) target;
				if( kevent.getEventType().equals("PRE_DELETE") )
				{
					// This follows the same disable, purge, delete order as vaults, and the cache
					// entry is removed only after the delete.
					ff.setEnabled(false);
					ff.purge();
					ff.delete();
					removeFileFolderFromCache(ff);
				}
				else if( kevent.getEventType().equals("PRE_STORE") || kevent.getEventType().equals("PRE_MODIFY") )
				{
					QuerySpec qs = new QuerySpec(FileFolder.class);
					qs.appendWhere(new SearchCondition(FileFolder.class, "name",
							"=", ff.getName()));
					
					// On modify, the folder's own row is excluded, so an unchanged name does not
					// count as a duplicate.
					if( kevent.getEventType().equals("PRE_MODIFY") )
					{
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(FileFolder.class,
								"thePersistInfo.theObjectIdentifier.id", 
								"<>", PersistenceHelper.getObjectIdentifier(ff).getId()));
					}
					
					if( PersistenceServerHelper.manager.query(qs).hasMoreElements() ) 
						throw new WTException("wt.fv.fvResource", fvResource.FOLDER_NAME_EXISTS, null);
				}
				else if( kevent.getEventType().equals("POST_MODIFY") )
				{	
					removeActiveFolderAndFileInfoFromCache(ff);
				}
				else if( kevent.getEventType().equals("POST_DELETE") )
				{
					removeActiveFolderFromCache(ff);
					removeFolderFileInfoFromCache(ff);
				}
				if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE") )
				{
				  // The validator is null until the site monitor starts, so a configuration change
				  // before then is only logged.
				  if( fvMountValidator != null )
				    fvMountValidator.setConfigurationChanged(true);
				  else
				    logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
				
			}
			else if( target instanceof FvMount )
			{    
				if( kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE") )
					validateMount((FvMount)target);
				// A modified mount goes back to UNKNOWN, so no status from before the change is
				// kept.
				if( kevent.getEventType().equals("PRE_MODIFY") )
				  ((FvMount)target).setStatus(FvMountStatus.UNKNOWN);
                if( kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("UPDATE") )
                  removeFvMountFromCache((FvMount)target);
                
				if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE")
                        || kevent.getEventType().equals("UPDATE"))
				{
				  if( fvMountValidator != null )
				    fvMountValidator.setConfigurationChanged(true);
				  else
				    logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
				
			}
			else if( target instanceof FvHost )
			{
			    if( kevent.getEventType().equals("POST_MODIFY") )
			    {
			        // A changed host makes the status of all its mounts UNKNOWN, and they are
			        // written back in one batched update.
			        Enumeration mounts = getHostMounts((FvHost)target, true).elements();
			        WTSet updatedMounts = new WTHashSet();
			        while( mounts.hasMoreElements() )
			        {
			            FvMount m = (FvMount)mounts.nextElement();
			            m.setStatus(FvMountStatus.UNKNOWN);
			            updatedMounts.add(m);
			        }
                    //Update all mounts in one call.
                    PersistenceServerHelper.manager.update(updatedMounts);
			    }
			    if(kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE")) {
			    	remHostArrayFromHostCache();
					if( fvMountValidator != null )
						fvMountValidator.setConfigurationChanged(true);
					else
						logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
			    if(kevent.getEventType().equals("PRE_DELETE") )
			        removeFvMountFromCache((FvHost)target);
			}
			else if( target instanceof Site )
			{
				Site s = (Site) target;
				if( kevent.getEventType().equals("PRE_DELETE") )
				{
					// Make sure site has no host
					Enumeration esh = PersistenceHelper.manager.navigate(s, "host", SiteHostLink.class);
					if( esh.hasMoreElements() )
						throw new WTException("wt.fv.fvResource", fvResource.SITE_HAS_HOSTS, null);
					
					// Make sure site has no Vault
					QuerySpec qs = new QuerySpec(Vault.class);
					qs.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id",
							"=", PersistenceHelper.getObjectIdentifier(s).getId()));
					if(PersistenceHelper.manager.find(qs).hasMoreElements())
						throw new WTException("wt.fv.fvResource", fvResource.SITE_HAS_VAULTS, null);
					
					// Update user cache site preference
					if(s.isReplica())
						updateUserCacheSitePreference( s, kevent.getEventType() );
					
					FvSyncAggregate.checkDeleteSyncForSiteOnPreDeleteEvent(s);
				} else if(kevent.getEventType().equals("PRE_MODIFY")) {
					
					// Update user cache site preference
					updateUserCacheSitePreference( s, kevent.getEventType() );
					Site local = InterSvrComHelper.service.getLocalSite();
					
					// Nothing more to check without a local site or for the local site itself
					if(local == null)
						return;
					
					if(local != null && s.getUrl().equals(local.getUrl()) )
						return;
					
					// Compare with the refreshed site object
					Site refreshedSite = (Site) PersistenceHelper.manager.refresh(s);
					
					// Reject the change while the site still has hosts or vaults
					if(!( s.isReplica() ) && refreshedSite.isReplica()) {
						Enumeration es = PersistenceHelper.manager.navigate(s, "host", SiteHostLink.class);
						if(es.hasMoreElements())
							throw new WTException("wt.fv.fvResource", fvResource.SITE_CANNOT_BECOME_REPLICA, null);   
						es = PersistenceHelper.manager.navigate(s, "vault", SiteVaultLink.class);
						if(es.hasMoreElements())
							throw new WTException("wt.fv.fvResource", fvResource.SITE_CANNOT_BECOME_REPLICA, null);   
					}
				}
			    else if(kevent.getEventType().equals("POST_STORE")) {
			    	// Only a newly stored local master site has its cache vault set up.
			    	if( s.isLocalMaster() )
			    		initSiteCacheVault( s );
					FvSyncAggregate.checkCreateSyncForSiteOnPostStoreEvent(s);

			    }
			    if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE") )
		        {
		          if( fvMountValidator != null )
		            fvMountValidator.setConfigurationChanged(true);
		          else
		            logger.warn("Mount Validator not initialized (OK if installaion/startup).");
		        }
				
			}
			else if( target instanceof ContentHolder &&
			        target instanceof LifeCycleManaged )
			{
			    if( kevent.getEventType().equals("POST_CHANGE_DOMAIN") || kevent.getEventType().equals("STATE_CHANGE") ||
			            kevent.getEventType().equals("REASSIGN") )
			    {
			        try {
    			        // Only non-working copies are revaulted, and only when REVAULT_ON_CHANGE
    			        // is on. Errors are logged, not rethrown, so the domain or state change
    			        // itself still goes through.
    			        if( FvProperties.REVAULT_ON_CHANGE && target instanceof Workable && 
                                ! WorkInProgressHelper.isWorkingCopy((Workable)target) )
    			            revaultHolderContent((ContentHolder)target);
			        } catch( WTException wte ) {
			            logger.error(wte.getLocalizedMessage(), wte);
			        }
			    }
			}
			else if (target instanceof ContentHolder && isSpecialContent(target)
			        && kevent.getEventType().equals("POST_CHANGE_DOMAIN")) 
			{
			    try {
                    if( FvProperties.REVAULT_ON_CHANGE && target instanceof Workable &&
                            ! WorkInProgressHelper.isWorkingCopy((Workable)target) )
                        revaultHolderContent((ContentHolder)target);
                } catch( WTException wte ) {
                    logger.error(wte.getLocalizedMessage(), wte);
                }
			}
			else if( target instanceof StoredItem )
			{
				StoredItem si = (StoredItem) target;
		        
		        // Only stored items that have a folder are counted, and only a POST_STORE adds to
		        // the count.
		        if(si.getFolderReference() != null) {
		        	ObjectIdentifier folderId = si.getFolderReference().getKey();
		        
		        	if(kevent.getEventType().equals("POST_STORE"))
		        		incrementFilesInFolder(folderId);
		        }
			}
			
		    // The startup chain is: create the mount validator, the sync schedule and the cache
		    // vault synchronizer, then dispatch FV_MOUNT_VALIDATOR_STARTED. The branch below
		    // reacts to that event by creating the file servers MBean.
		    if(kevent.getEventType().equals("SITE_MONITOR_STARTED"))
	        {
                logger.debug(" SiteMonitorEvent.SITE_MONITOR_STARTED listened");
                fvMountValidator = FvMountValidator.getFvMountValidatorInstance();
                
                FvSyncAggregate.checkCreateSysSyncSchedule();

                cvSync = CacheVaultSynchronizer.getCacheVaultSynchronizerInstance();
                
                FvMountValidatorEvent fvEvent = 
                    new FvMountValidatorEvent("FV_MOUNT_VALIDATOR_STARTED");
                logger.debug("Dispatching FvMountValidatorEvent");
                getManagerService().dispatchVetoableEvent(fvEvent, fvEvent.getEventKey());
                
            }
		    
            if(kevent.getEventType().equals("FV_MOUNT_VALIDATOR_STARTED"))
            {
                fsImpl = FileServersImpl.getInstance();
                logger.debug("File Servers MBean is created, and registered!");                                   
            }
		    
		    if(kevent.getEventType().equals("ALL_SERVICES_STARTED"))
		    {
		    	logger.debug(" ALL_SERVICES_STARTED listened. Spawn Unreferenced FvItems Purging...");
		    	
		    	// The purge of unreferenced items is started only when this host is the one that
		    	// handles the purge queue.
		    	if(purgeQueueThisHost())
		    		spawnUnreferencedFvItemsPurging();            
		    } 
		}
}

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardFvService newStandardFvService()
            throws WTException {
        StandardFvService result = new StandardFvService();
        result.initialize();
        return result;
    }

    protected void performStartupProcess()
            throws ManagerException {
        // Access enforcement is switched off for the startup checks and default-host creation. The
        // finally block restores the previous setting even when a check fails.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            checkForceContentToVaultConditions();
            checkSequenceNumberConsistency();
            // create the default host that corresponds to this site if it has not been already created
            Site mySite = InterSvrComHelper.service.getLocalSite(); // get my site
            // The default host is created only when the local site exists and has none yet, so
            // restarting does not create a second one.
            if ((mySite != null) && (FvClusterHelper.getDefaultHost(mySite) == null)) {
                logger.debug("Trying to create default host for site " + mySite);
                FvHost dHost = FvClusterServerHelper.createDefaultHost();
                FvProperties.getInfoLogger().info("Created default host " + dHost.getHostName());
            }
        } catch (WTException wte) {
            // A failure in this block aborts startup before any event listener is registered.
            throw new ManagerException(this, wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        FvServiceEventListener feListener = new FvServiceEventListener(getConceptualClassname());
        FvServiceMultiObjectEventListener foeListener =
                new FvServiceMultiObjectEventListener(getConceptualClassname());

        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("UPDATE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_STORE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(foeListener,
                PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

        // add event for post domain changes.
        getManagerService().addEventListener(foeListener,
                AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

        getManagerService().addEventListener(foeListener,
                LifeCycleServiceEvent.generateEventKey("REASSIGN"));

        getManagerService().addEventListener(foeListener,
                LifeCycleServiceEvent.generateEventKey("STATE_CHANGE"));

        getManagerService().addEventListener(feListener,
                SiteMonitorEvent.generateEventKey("SITE_MONITOR_STARTED"));

        getManagerService().addEventListener(feListener,
                StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));

        // add event for FvMountValidator.
        getManagerService().addEventListener(feListener,
                FvMountValidatorEvent.generateEventKey("FV_MOUNT_VALIDATOR_STARTED"));

        // Unlike the first block, failures here are only logged, so startup goes on to the cache
        // and purge steps. A locked object is logged without its stack trace.
        enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Site mySite = InterSvrComHelper.service.getLocalSite(); // get my site

            if (mySite != null) {

                initSiteCacheVault(mySite);

                FvHost myHost = getMyFvHost();

                // try to create mounts for root folders that have not been mounted on this host.
                FvClusterServerHelper.createMountsForUnmountedRootFolders(mySite, myHost);

                // try to create mounts for root/subfolders that have not been mounted on this host.
                FvClusterServerHelper.createMountsForUnmountedFolders(mySite, myHost);
            }
        } catch (ObjectLockedException ole) {
            logger.error(ole.getLocalizedMessage());
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        checkMasterAttr();   //initialize new attribute: master
        initCache();

        // Unreferenced items still queued for purging are cancelled only on the host that runs the
        // purge queue.
        if (purgeQueueThisHost()) {
            cancelUnreferencedFvItemsPurging();
        }

        logger.debug("Service FV initialized.");
    }

    /**
     * Registers the OVERFLOW event branch of FvServiceEvent.
     */
    public void registerEvents(ManagerService amanagerservice) {
        // Only the OVERFLOW branch is registered here.
        amanagerservice.addEventBranch(FvServiceEvent.generateEventKey("OVERFLOW"),
                FvServiceEvent.class.getName(), "OVERFLOW");
    }

    public static Streamed getStreamedObject(ContentHolder holder) throws WTException {
        Streamed streamedObj = null;
        long streamId = 0;
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Vault vault = getVault(holder, null, FvVault.class.getName()); // try to get vault
            streamId = StreamIdPool.getStreamId();
            Long uniqueSequenceNumber = FileNameUSNPool.getNextUniqueSequenceNumber();
            // The fallback is a plain StreamData whenever there is no vault, the vault is not
            // writable, or it has no active folders. The stream id and sequence number are drawn
            // before this check, so every branch gets them.
            if ((vault == null) || !vault.isWriteEnabled() || !hasActiveFolders(vault)) {
                // either vault is not found or vault is not writable
                StreamData streamData = StreamData.newStreamData();
                streamData.setStreamId(streamId);
                streamData.setUniqueSequenceNumber(uniqueSequenceNumber);
                streamedObj = (Streamed) streamData;
            } else {
                // A vault on the local master site is tracked in the FvItem table. Any other site
                // uses MasteredOnReplicaItem.
                if (vault.getSite().isLocalMaster()) {
                    // use FvItem table if the vault's site is the master
                    streamedObj = FvItem.newFvItem();
                    streamedObj.setStreamId(streamId);
                    ((FvItem) streamedObj).setUniqueSequenceNumber(uniqueSequenceNumber);
                } else {
                    // use MasteredOnReplicaItem table if vault's site is not master.
                    MasteredOnReplicaItem mori = MasteredOnReplicaItem.newMasteredOnReplicaItem();
                    mori.setStreamId(streamId);
                    mori.setUniqueSequenceNumber(uniqueSequenceNumber);
                    streamedObj = (Streamed) mori;
                }
            }
        } catch (WTPropertyVetoException wtve) {
            throw new WTException(wtve);
        } catch (java.lang.NumberFormatException nfe) {
            throw new WTException(nfe);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        return streamedObj;
    }

    protected void updatePolicyItems(Selector selector)
            throws WTException {
    }

    protected static FvPolicyItemCache getPolicyItemCache() {
        // The cache is created on the first call. A RemoteException becomes an unchecked
        // MethodServerException, so callers need not declare it.
        if (policyItemCache == null) {
            try {
                policyItemCache = new FvPolicyItemCache();
            } catch (RemoteException e) {
                throw new MethodServerException("Unable to create fv policy item cache", e);
            }
        }
        return policyItemCache;
    }

    class FvServiceMultiObjectEventListener extends ServiceEventListenerAdapter {
        public FvServiceMultiObjectEventListener(String serviceId) {
            super(serviceId);
        }

        public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {

            if (!(obj instanceof KeyedEvent)) {
                return;
            }

            if (((KeyedEvent) obj).getEventType().equals("POST_CHANGE_DOMAIN")
                    || ((KeyedEvent) obj).getEventType().equals("REASSIGN")
                    || ((KeyedEvent) obj).getEventType().equals("STATE_CHANGE")) {
                // Domain changes, life cycle reassignments and state changes queue revaulting only
                // while REVAULT_ON_CHANGE is set.
                if (FvProperties.REVAULT_ON_CHANGE) {
                    enqueueMultObjectRevaultingOnChange((WTCollection) ((KeyedEvent) obj).getEventTarget());
                }
            }

            if (((KeyedEvent) obj).getEventType().equals("PRE_REMOVE")) {

                // The join and count queries are skipped entirely while the StreamIdentity table
                // is empty.
                if (streamIdentityExist()) {
                    Iterator i = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                            UniquelyIdentifiedContent.class, true);
                    HashMap map = null;
                    while (i.hasNext()) {
                        UniquelyIdentifiedContent uic = (UniquelyIdentifiedContent) i.next();

                        // URL contents are left out of the per-stream count.
                        if (uic instanceof URLData) {
                            continue;
                        }

                        // The map is created only on the first counted content, so an event
                        // holding nothing but URL content never runs the obsolete-identity
                        // queries.
                        if (map == null) {
                            map = new HashMap();
                        }

                        // count the removed contents per stream id
                        if (map.containsKey(new Long(uic.getStreamId()))) {
                            long v = ((Long) map.get(new Long(uic.getStreamId()))).longValue();
                            map.put(new Long(uic.getStreamId()), new Long(v + 1));
                        } else {
                            map.put(new Long(uic.getStreamId()), new Long(1));
                        }
                    }

                    if (map != null) {
                        removeObsoleteStreamIdentities(map);
                    }
                }

                // Folder counts are adjusted only in the cache, once per removed item of each
                // stored-item type. Items without a folder reference are skipped.
                Iterator i = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        FvItem.class, true);
                while (i.hasNext()) {
                    StoredItem item = (StoredItem) i.next();
                    if (item.getFolderReference() != null) {
                        decrementFilesInFolder(item.getFolderReference().getKey());
                    }
                }

                Iterator ri = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        ReplicatedItem.class, true);
                while (ri.hasNext()) {
                    StoredItem replicatedItem = (StoredItem) ri.next();
                    if (replicatedItem.getFolderReference() != null) {
                        decrementFilesInFolder(replicatedItem.getFolderReference().getKey());
                    }
                }

                Iterator mori = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        MasteredOnReplicaItem.class, true);
                while (mori.hasNext()) {
                    StoredItem morItem = (StoredItem) mori.next();
                    if (morItem.getFolderReference() != null) {
                        decrementFilesInFolder(morItem.getFolderReference().getKey());
                    }
                }
            }
        }

        private boolean streamIdentityExist() throws WTException {
            return !EmptyTableManager.getEmptyTableManager().isTableEmpty(
                    StreamIdentity.class.getName());
        }

        private void removeObsoleteStreamIdentities(HashMap map) throws WTException {
            HashSet obsoleteStreamIds = new HashSet();
            Iterator i = map.keySet().iterator();

            long ids[] = new long[map.keySet().size()];

            for (int x = 0; x < ids.length; x++) {
                ids[x] = ((Long) i.next()).longValue();
            }

            // The inner query lists the streamId of every content row whose stream has a
            // StreamIdentity among the given ids. The outer query groups those rows by streamId
            // and counts them, so each result row is {streamId, count}.
            QuerySpec qs = new QuerySpec();
            int uc = qs.addClassList(UniquelyIdentifiedContent.class, false);
            int si = qs.addClassList(StreamIdentity.class, false);

            qs.setAdvancedQueryEnabled(true);
            qs.appendSelectAttribute("streamId", uc, false);

            qs.appendWhere(new SearchCondition(UniquelyIdentifiedContent.class, "streamId",
                    StreamIdentity.class, "streamId"), uc, si);

            qs.appendAnd();

            qs.appendWhere(new SearchCondition(StreamIdentity.class, "streamId", ids), si);

            ClassAttribute groupByClassAtt =
                    new ClassAttribute(UniquelyIdentifiedContent.class, "streamId");

            QuerySpec newQS = new QuerySpec();
            newQS.setAdvancedQueryEnabled(true);

            int subSelectIdx = newQS.appendFrom(new SubSelectExpression(qs));

            SQLFunction struc = new SQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD);

            newQS.appendGroupBy(groupByClassAtt, new int[]{subSelectIdx},
                    true);

            newQS.appendSelect(struc, false);

            logger.debug(qs.toString());
            logger.debug(newQS.toString());

            QueryResult qr = PersistenceServerHelper.manager.query(newQS);

            // With no rows there is nothing to count against, so no StreamIdentity is deleted.
            if (qr.hasMoreElements()) {
                while (qr.hasMoreElements()) {
                    // Both columns come back as BigDecimal, so they are converted through
                    // longValue rather than cast to Long.
                    Object[] vals = (Object[]) qr.nextElement();
                    Long streamId = new Long(((BigDecimal) vals[0]).longValue());
                    logger.debug(vals[1].getClass().getName());
                    long aggCount = ((BigDecimal) vals[1]).longValue();

                    // obsolete when all contents of the stream are being removed
                    if (((Long) map.get(streamId)).longValue() <= aggCount) {
                        obsoleteStreamIds.add(streamId);
                    }
                }
                // ids is reused here and now holds only the obsolete stream ids, not every id from
                // the event.
                ids = new long[obsoleteStreamIds.size()];
                i = obsoleteStreamIds.iterator();

                for (int x = 0; x < ids.length; x++) {
                    ids[x] = ((Long) i.next()).longValue();
                }

                QuerySpec qs2 = new QuerySpec(StreamIdentity.class);
                qs2.appendWhere(new SearchCondition(StreamIdentity.class, "streamId", ids), 0);
                QueryResult qr2 = PersistenceServerHelper.manager.query(qs2);
                if (qr2.size() > 0) {
                    WTHashSet toBeDeleted = new WTHashSet();
                    toBeDeleted.addAll(qr2);

                    PersistenceServerHelper.manager.remove(toBeDeleted);
                }
            }
        }

        private void enqueueMultObjectRevaultingOnChange(WTCollection wtc) throws WTException {
            WTArrayList contentHolders = new WTArrayList();
            Iterator iter = wtc.persistableCollection().iterator();
            while (iter.hasNext()) {
                Object changedObj = iter.next();
                if (changedObj instanceof ContentHolder) { // if it is a ContentHolder
                    // A content holder qualifies when it is life cycle managed or special content.
                    // Workable holders must also not be working copies. Non-Workable holders
                    // qualify only as special content, so a life cycle managed, non-Workable
                    // holder that is not special content is dropped.
                    if ((changedObj instanceof LifeCycleManaged) || isSpecialContent(changedObj)) { //if it is life cycle-managed or special content
                        if (changedObj instanceof Workable) {
                            if (!WorkInProgressHelper.isWorkingCopy((Workable) changedObj)) { //if it is not a working copy, we are interested in it
                                contentHolders.add(changedObj);
                            }
                        } else if (isSpecialContent(changedObj)) { //it is special content, and we are interested in it
                            contentHolders.add(changedObj);
                        }
                    }
                }
            }

            // No event is dispatched when nothing qualifies.
            if (contentHolders.size() > 0) {
                contentHolders.deflate();
                String eventKey =
                        new String("wt.fv.RevaultElemMover.multiObjectRevaultHolderContent");
                //using a convenient dummy object to form a RevaultingEvent
                RevaultingEvent set = new RevaultingEvent(new String("dummy target object"),
                        eventKey, new Serializable[]{contentHolders}, null);
                try {
                    // A veto or failure from any listener propagates, and anything other than a
                    // WTException is wrapped in one.
                    StandardFvService.this.getManagerService().dispatchVetoableEvent(set, set.getEventKey());
                } catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    } else {
                        throw new WTException(e);
                    }
                }
            }
        }
    }

    private static class FolderCacheUpdateListener implements TransactionListener {
        private ObjectIdentifier folderId;

        public FolderCacheUpdateListener(ObjectIdentifier folderId) {
            this.folderId = folderId;
        }

        public void notifyRollback() {
        }

        /**
         * The count rises only once the transaction commits, and a rollback leaves it untouched.
         * Failures are swallowed so that a commit notification never throws.
         */
        public void notifyCommit() {
            try {
                incrementFilesInFolder(folderId);
            } catch (WTException wte) {
                //ignore
            }
        }
    }

    /**
     * Each call returns a new listener bound to one folder id.
     */
    public static TransactionListener getFolderCacheListener(ObjectIdentifier folderId) {
        return new FolderCacheUpdateListener(folderId);
    }

    private static class FolderFileInfo implements Serializable {
        private ObjectIdentifier folderId;
        private int noOfFilesInFolder;
        private int modifyCount;

        FolderFileInfo(ObjectIdentifier folderId, int noOfFiles) {
            this.folderId = folderId;
            noOfFilesInFolder = noOfFiles;
            modifyCount = 0;
        }

        int getNoOfFilesInFolder() {
            return noOfFilesInFolder;
        }

        int getModifyCount() {
            return modifyCount;
        }

        /**
         * Every change, up or down, raises modifyCount. This is the value the 1000-change reload
         * threshold is checked against.
         */
        void updateFilesInFolder(int newCount) {
            noOfFilesInFolder = newCount;
            modifyCount++;
        }
    }

    private static void incrementFilesInFolder(ObjectIdentifier fId) throws WTException {
        logger.debug("incrementFilesInFolder : " + fId);

        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            // The key "FolderFileInfo" + folder id must match in the increment, decrement, remove
            // and read methods. Otherwise the entries stop lining up.
            FolderFileInfo fileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
            // A folder with no cached entry is left uncached. Its count is loaded from the
            // database on the next read instead of being adjusted here.
            if (fileInfo != null) {
                fileInfo.updateFilesInFolder(fileInfo.getNoOfFilesInFolder() + 1);
                cache.put("FolderFileInfo" + fId, fileInfo);
            }
        }
    }

    private static void decrementFilesInFolder(ObjectIdentifier fId) throws WTException {
        logger.debug("decrementFilesInFolder : " + fId);

        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            FolderFileInfo fileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
            if (fileInfo != null) {
                fileInfo.updateFilesInFolder(fileInfo.getNoOfFilesInFolder() - 1);
                cache.put("FolderFileInfo" + fId, fileInfo);
            }
        }
    }

    private static void removeFolderFileInfoFromCache(
            FileFolder folder)
            throws WTException {
        ObjectIdentifier fId = PersistenceHelper.getObjectIdentifier(folder);
        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            logger.debug("removeFolderFileInfoFromCache: key = " + fId);
            cache.remove("FolderFileInfo" + fId);
        }
    }

    private static int getNumberFilesInFolder(FileFolder folder, boolean lookAtSubs) throws WTException {
        logger.debug("getNumberFilesInFolder: " + folder);
        FolderFileInfo folderFileInfo = null;

        ObjectIdentifier fId = PersistenceHelper.getObjectIdentifier(folder);
        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            folderFileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
        }

        // reload the count from the database when missing or modified too often
        if ((folderFileInfo == null) || (folderFileInfo.getModifyCount() >= 1000)) {
            logger.debug("getNoOfFilesInFolder: folder file count info is not in the cache");
            folderFileInfo = new FolderFileInfo(fId, getNumberFilesInFolderFromDB(folder, lookAtSubs));
            if (cache != null) {
                cache.put("FolderFileInfo" + fId, folderFileInfo);
            }
        }
        logger.debug("getNoOfFilesInFolder: count of files in folder " + folder + " = " +
                folderFileInfo.getNoOfFilesInFolder());
        return folderFileInfo.getNoOfFilesInFolder();
    }

    private void stopRevaulting() throws WTException {
        QueryResult qr = new QueryResult();
        QuerySpec qs = new QuerySpec(RevaultingSession.class);
        // The executing sessions are locked while being read, so they cannot change before they
        // are marked ABORTED. All of them are written back in one batch update.
        qs.setLock(true);
        qs.appendWhere(new SearchCondition(RevaultingSession.class,
                "instanceStatus.code", "=", "EXECUTING"));
        qr = PersistenceHelper.manager.find(qs);
        WTSet batchSet = new WTHashSet(qr.size());
        while (qr.hasMoreElements()) {
            RevaultingSession revaulting = (RevaultingSession) qr.nextElement();
            revaulting.getInstanceStatus().setCode("ABORTED");
            batchSet.add(revaulting);
        }
        PersistenceServerHelper.manager.update(batchSet);

    }

 // stopRevaulting

    /**
     * Wraps one policy rule with the indices of the items that depend on it, a count of its
     * parents and a moved flag.
     */
    private class FvRuleDepItem {

        public FvPolicyRule rule;
        public Vector depItems;
        public int parentCount;
        public boolean moved;

        public FvRuleDepItem(FvPolicyRule rl) {
            rule = rl;
            // Holds Integer indices only, as added by addDepItemIdx.
            depItems = new Vector(0); // vector of elements type Integer (the indices)
            parentCount = 0;
            moved = false;
        } // FvRuleDepItem

        public int getParentCount() {
            return parentCount;
        }

        public void incrementParentCount() {
            parentCount++;
        }

        public void decrementParentCount() {
            parentCount--;
        }

        public FvPolicyRule getFvPolicyRule() {
            return rule;
        }

        public Vector getDepItemsIdx() {
            return depItems;
        }

        public void addDepItemIdx(
                int i) {
            Integer index = new Integer(i);
            depItems.addElement(index);
        } // addDepItemIdx

        public void setMoved(boolean flag) {
            moved = flag;
        }

        public boolean isMoved() {
            return moved;
        }

    }

  /**
   * Picks a vault for each holder in this order: the single forced vault (DomainAdministered
   * holders only), then a policy rule, then the default system target when
   * USE_VAULT_FOR_ALL_CONTENT is set, and last the cache vault of the local site. If none of these
   * applies to a holder, an FvException is thrown.
   */
  public static HashMap<ContentHolder, Vault> getVaultForStore(HashMap<ContentHolder, List<ApplicationData>> holderMap) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("Entering getVaultForStore");
    }
    HashMap<ContentHolder, Vault> map = new HashMap();
    Vault defaultVault = null;
    Vault designatedVault = null;
    Site localSite = InterSvrComHelper.service.getLocalSite();
    // This is the last fallback. It is looked up for every call, but it is only needed when a
    // holder gets no vault from the other sources.
    Vault vault = StandardUploadToCacheService.getEnabledCacheDesignatedVault(localSite, ReplicaVault.class);

    if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
      defaultVault = FvHelper.service.getDefaultSysTarget();
    }
    

    // With FORCE_ONE_VAULT the policy rules are never queried, so the map starts empty and holders
    // that are not DomainAdministered fall through to the default or cache vault.
    if (FvProperties.FORCE_ONE_VAULT) {
      if (logger.isDebugEnabled()) {
        logger.debug("ForceContentToVault is True");
      }
      VaultCache vc = getVaultCache();
      Vault forceContentToVault = vc.getMasterVaultForForceContent();
      
      if (forceContentToVault != null) {
        designatedVault = forceContentToVault;
      } else {
        // The first local vault is stored in the VaultCache, so later calls reuse it and do not
        // query the local vaults again. If the local site has no vaults, designatedVault stays
        // null.
        StandardFvService standardFvService = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
        
        Vector vaultsVector = standardFvService.getLocalVaults(InterSvrComHelper.service.getLocalSite());
        if (vaultsVector != null && vaultsVector.size() > 0) {
          vc.putMasterVaultForForceContent((Vault)vaultsVector.elementAt(0));
          designatedVault = (Vault)vaultsVector.elementAt(0);
        }
      } 
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Retrieving Vault on the basis of Rules");
      }
      map = getVaultFromRules(holderMap, null, FvVault.class.getName());
    } 


    
    for (Iterator holderIterator = holderMap.keySet().iterator(); holderIterator.hasNext(); ) {
      ContentHolder h = (ContentHolder)holderIterator.next();
      if (h instanceof wt.admin.DomainAdministered && FvProperties.FORCE_ONE_VAULT && designatedVault != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Use Vault for AllContent is True, For All holders, setting the Master Vault : " + designatedVault
              .getName());
        }
        map.put(h, designatedVault); continue;
      } 
      if (!map.containsKey(h) && FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
        if (logger.isDebugEnabled()) {
          logger.debug("ForceContentToVault is True, For All holders, setting the default Vault : " + defaultVault
              .getName());
        }
        map.put(h, defaultVault); continue;
      }  if (!map.containsKey(h)) {
        if (vault == null)
          throw new FvException(new Exception("Unable to retrieve Vault for Holder :" + h
                .getPersistInfo().getObjectIdentifier().getStringValue()));  if (logger.isDebugEnabled()) {
          logger.debug("Setting the Cache Vault : " + vault.getName() + " for Holder : " + h
              .getIdentity());
        }
        map.put(h, vault);
      } 
    } 
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting getVaultForStore");
    }
    return map;
  }

  
  /**
   * Turns a missing class into a WTException, so callers only have to handle checked exceptions of
   * that type.
   */
  private static Class getClassByName(String className) throws WTException {
    Class<?> clazz = null;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new WTException(e);
    } 
    return clazz;
  }

  
  /**
   * Builds one query for all holders and runs it once. Holders without a usable rule, or whose
   * rule names a replica or non-FvVault vault, are left out of the result, so the caller can fall
   * back.
   */
  public static HashMap<ContentHolder, Vault> getVaultFromRules(HashMap<ContentHolder, List<ApplicationData>> holderMap, Site site, String vaultContentType) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("In getVaultFromRules");
    }
    HashMap<ContentHolder, Vault> map = new HashMap();
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    int polIdx = qs.appendClassList(FvPolicyItem.class, true);
    int vaultIdx = qs.appendClassList(getClassByName(vaultContentType), false);
    HashMap<String, List<ContentHolder>> queryToHolderMapping = new HashMap();
    String vulnerabilityKey;
    for (Iterator<ContentHolder> i = holderMap.keySet().iterator(); i.hasNext(); ) {
      ContentHolder holder = i.next();
      // Each holder's criteria get their own parentheses, so the OR between holders cannot mix
      // with the conditions inside a clause.
      qs.appendOpenParen();
      vulnerabilityKey = getRuleQueryForHolder(holder, site, vaultContentType, qs, polIdx, vaultIdx);
      qs.appendCloseParen();
      // Holders with the same domain, class and state share one key, so a single matching policy
      // row maps all of them.
      if (vulnerabilityKey != null) {
        List<ContentHolder> holderList = queryToHolderMapping.get(vulnerabilityKey);
        if (holderList == null) {
          List<ContentHolder> tmpList = new ArrayList();
          tmpList.add(holder);
          queryToHolderMapping.put(vulnerabilityKey.toString(), tmpList);
        } else {
          holderList.add(holder);
        } 
      } 
      
      // OR is only added between clauses, never after the last one.
      if (i.hasNext()) {
        qs.appendOr();
      }
    } 
    // If no holder gave a key, the query is not run at all.
    if (queryToHolderMapping.size() > 0) {
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      Object[] row = null;
      while (qr.hasMoreElements()) {
        row = (Object[])qr.nextElement();
        FvPolicyItem policyItem = (FvPolicyItem)row[0];
        Selector sel = policyItem.getSelector();
        String owner = String.valueOf((PersistenceHelper.getObjectIdentifier(sel.getOwnerRef().getObject())).getId());
        vulnerabilityKey = sel.getStateName();
        String type = sel.getTypeId();
        String qualifier = sel.getEventKey();
        // The key is rebuilt here as type:state:eventKey:ownerId. It must match the string that
        // appendPolicyItemQuerySpec returned for the holder, or rows will never match.
        List<ContentHolder> matchingHolders = queryToHolderMapping.get(type + ":" + vulnerabilityKey + ":" + qualifier + ":" + owner);
        if (matchingHolders != null) {
          
          ObjectReference obref = policyItem.getVaultReference();
          // Vaults are kept in the VaultCache by reference, so each vault is loaded once even if
          // many rows point to it.
          VaultCache vc = getVaultCache();
          Vault targetVault = vc.getVaultFromReferenceCache(obref);
          if (targetVault == null) {
            targetVault = (Vault)obref.getObject();
            vc.addVaultToCache(obref, targetVault);
          } 
          
          // Vaults on a replica site and vaults that are not FvVaults are ignored here.
          if (targetVault instanceof FvVault && !targetVault.getSite().isReplica()) {
            
            for (ContentHolder holder : matchingHolders) {
              if (logger.isDebugEnabled()) {
                logger.debug("Found Vault : " + targetVault + " from Policy Rules for the Holder : " + holder);
              }
              // If several rows match the same holder, the last row read decides its vault.
              map.put(holder, targetVault);
            } 
          }
        } 
      } 
    } 
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting from getVaultFromRules");
    }
    return map;
  }

  
  /**
   * Adds one holder's selector criteria to qs and returns its grouping key. Returns null for
   * holders that are not DomainAdministered.
   */
  private static String getRuleQueryForHolder(ContentHolder holder, Site site, String vaultContentType, QuerySpec qs, int polIdx, int vaultIdx) throws WTException {
    if (holder instanceof DomainAdministered) {
      DomainAdministered da = (DomainAdministered)holder;
      
      if (da instanceof Workable) {
        Workable workable = (Workable)da;
        try {
          // A working copy is judged by the domain of its original copy. If the WIP lookup fails,
          // the working copy's own domain is used.
          if (WorkInProgressHelper.isWorkingCopy(workable)) {
            
            Workable owc = WorkInProgressHelper.service.originalCopyOf(workable);
            if (owc != null)
              da = (DomainAdministered)owc; 
          } 
        } catch (WorkInProgressException wip) {}
      } 

      
      AdminDomainRef dref = DomainAdministeredHelper.getAdminDomainRef(da);
      if (dref == null)
      {
        
        throw new WTRuntimeException("wt.admin.adminResource", adminResource.MISSING_DOMAIN, null);
      }
      
      // Class name and lifecycle state always come from the holder itself, even when the domain
      // was taken from the original copy.
      String conceptualClassname = holder.getConceptualClassname();
      
      // Holders without a lifecycle match rules stored with the state "n/a".
      String state = "n/a";
      if (holder instanceof LifeCycleManaged && ((LifeCycleManaged)holder).getLifeCycleState() != null) {
        LifeCycleManaged stateHolder = (LifeCycleManaged)holder;
        
        state = stateHolder.getLifeCycleState().toString();
      } 

      String processName = null;
      
      if (processName == null) {
        
        if (site != null) {
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]" + "on the SITE[" + site.getName() + "]"));
        } else {
          
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
        }  
        Selector sel = Selector.newSelector();
        sel.setOwnerRef(dref);
        sel.setTypeId(conceptualClassname);
        sel.setStateName(state);
        return policyHelper.appendPolicyItemQuerySpec(sel, site, vaultContentType, polIdx, vaultIdx, qs);
      } 
    } 
    
    return null;
  }

  
  /**
   * Unlike getVaultForStore, this checks the static forceOneVault field, not
   * FvProperties.FORCE_ONE_VAULT.
   */
  public static Vault getVault(ContentHolder holder, Site site, String vaultContentType) throws WTException {
    Vault v = null;
    
    if (holder instanceof DomainAdministered) {
      
      if (forceOneVault) {
        Vault forceContentToVault = null;
        VaultCache vc = getVaultCache();
        forceContentToVault = vc.getMasterVaultForForceContent();
        
        if (forceContentToVault != null) {
          return forceContentToVault;
        }
        StandardFvService standardFvService = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
        Vector vaultsVector = standardFvService.getLocalVaults(InterSvrComHelper.service.getLocalSite());
        if (vaultsVector != null && vaultsVector.size() > 0) {
          vc.putMasterVaultForForceContent((Vault)vaultsVector.elementAt(0));
          return (Vault)vaultsVector.elementAt(0);
        } 
        // In forced mode, a site with no local vaults gives null. It does not fall back to the
        // default system target.
        return null;
      } 

      
      DomainAdministered da = (DomainAdministered)holder;
      
      if (da instanceof Workable) {
        Workable workable = (Workable)da;
        try {
          if (WorkInProgressHelper.isWorkingCopy(workable)) {
            
            Workable owc = WorkInProgressHelper.service.originalCopyOf(workable);
            if (owc != null)
              da = (DomainAdministered)owc; 
          } 
        } catch (WorkInProgressException wip) {}
      } 

      
      AdminDomainRef dref = DomainAdministeredHelper.getAdminDomainRef(da);
      if (dref == null)
      {
        
        throw new WTRuntimeException("wt.admin.adminResource", adminResource.MISSING_DOMAIN, null);
      }
      
      String conceptualClassname = holder.getConceptualClassname();
      
      String state = "n/a";
      if (holder instanceof LifeCycleManaged && ((LifeCycleManaged)holder).getLifeCycleState() != null) {
        LifeCycleManaged stateHolder = (LifeCycleManaged)holder;
        
        state = stateHolder.getLifeCycleState().toString();
      } 

      String processName = null;
      
      if (processName == null) {
        
        if (site != null) {
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]" + "on the SITE[" + site.getName() + "]"));
        } else {
          
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
        }  
        Selector sel = Selector.newSelector();
        sel.setOwnerRef(dref);
        sel.setTypeId(conceptualClassname);
        sel.setStateName(state);
        FvPolicyItem item = policyHelper.getPolicyItem(sel, site, vaultContentType);
        if (item != null) {
          v = (Vault)(item.getVaultReference()).getObject();
          if (v instanceof FvVault) {
            logger.debug("Found FvVault " + v);
            return (FvVault)v;
          } 
        } 
      } 
    } 
    // The default system target is used only when no vault was found.
    if (FvProperties.USE_VAULT_FOR_ALL_CONTENT && v == null) {
      v = FvHelper.service.getDefaultSysTarget();
    }
    return v;
  }

  
  /**
   * Looks up the policy without a site and, unlike the holder-based lookup, throws when no FvVault
   * rule matches instead of returning null.
   */
  public static Vault getVault(String conceptualClassName, String state, AdminDomainRef dref) throws WTException {
    Site site = null;
    FvPolicyRuleHelper helper = new FvPolicyRuleHelper();
    String vaultType = FvVault.class.getName();
    

    logger.info(new String("Looking up vault of TYPE [" + vaultType + "] for CLASS [" + conceptualClassName + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
    Selector sel = Selector.newSelector();
    sel.setOwnerRef(dref);
    sel.setTypeId(conceptualClassName);
    sel.setStateName(state);
    FvPolicyItem item = helper.getPolicyItem(sel, site, vaultType);
    if (item != null) {
      Vault v = (Vault)(item.getVaultReference()).getObject();
      if (v instanceof FvVault) {
        logger.info("Found FvVault " + v);
        return (FvVault)v;
      } 
    } 
    
    throw new WTException("wt.fv.fvResource", fvResource.NO_VAULT_RULE, new Object[] { conceptualClassName, state, dref
          .getName() });
  }

  
  public void onSaveFailure(Object handle) throws WTException, WTPropertyVetoException {
    // Wraps the single handle so the array overload does the work.
    onSaveFailure(new Object[] { handle });
  }

  
  public static void reVaulting(FvVault oldVault, RevaultingSession session) throws WTException {
    StandardFvService local = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
    local.reVault(oldVault, session);
  }

  
  public static void doLocalCleanUp(FvVault vault, CountedHistory session) throws WTException {
    StandardFvService local = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
    DeletedFilesStatistics statistics = local.cleanUpFolders(vault);
    
    // Total runs counts both deleted and undeleted files. For example, 7 deleted and 3 undeleted
    // give 10 runs with 7 executed.
    session.setTotalRuns(statistics.getDeletedNum() + statistics.getUndeletedNum());
    session.setNumberExecuted(statistics.getDeletedNum());
    
    session.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("COMPLETED"));
    
    session.setCompletionTime(new Timestamp(System.currentTimeMillis()));
    
    PersistenceServerHelper.manager.update(session);
  }

  
  public static void revaultURLContent(RevaultUrlSession session) throws WTException {
    String executionFullyQualified = new String("-");
    String executionClassName = new String("-");
    String executionMethodName = new String("-");
    
    int failed = 1;
    
    try {
      // property value has the form "<class name>/<method name>"
      String executionMethod = WTProperties.getServerProperties().getProperty("wt.fv.revaultUrlContentMethod");
      if (executionMethod != null) {
        executionFullyQualified = executionMethod;
        // The split is at the last "/". For example, "a.b.C/run" gives class "a.b.C" and method
        // "run".
        executionClassName = executionFullyQualified.substring(0, executionFullyQualified.lastIndexOf("/"));
        executionMethodName = executionFullyQualified.substring(executionFullyQualified.lastIndexOf("/") + 1);
        Class<?> executionClass = null;
        executionClass = Class.forName(executionClassName);
        Method method = null;
        // The target must be a static method that takes exactly one RevaultUrlSession, because it
        // is looked up that way and invoked with a null instance.
        method = executionClass.getDeclaredMethod(executionMethodName, new Class[] { RevaultUrlSession.class });
        method.invoke(null, new Object[] { session });
        // failed is cleared only after the method returns normally. Any caught error, including an
        // exception thrown inside the invoked method (which arrives as an
        // InvocationTargetException), leaves it at 1.
        failed = 0;
      } else {
        
        logger.debug("ERROR: could not find class/method for URL Content Revaulting in properties");
      } 
    } catch (IOException ioe) {
      logger.debug("ERROR: could not retrieve class/method for URL Content Revaulting from properties");
    } catch (ClassNotFoundException e) {
      logger.debug("ERROR: class [" + executionClassName + "] was not found. Could not perform URL Content Revaulting"
          );
    } catch (NoSuchMethodException e) {
      logger.debug("ERROR: method [" + executionMethodName + "] was not found in class [" + executionClassName + "]" + ". Could not perform URL Content Revaulting"
          );
    } catch (InvocationTargetException e) {
      logger.debug("ERROR: while executing method [" + executionMethodName + "] of the class [" + executionClassName + "]" + ". Could not perform URL Content Revaulting"
          );
    } catch (IllegalAccessException e) {
      logger.debug("ERROR: class [" + executionClassName + "] and/or method [" + executionMethodName + "] was not found. Could not perform URL Content Revaulting"
          );
      logger.debug("Please check that class definition and method are accessible from current thread");
    } 

    
    Transaction transaction = null;
    // The failure status is written in its own transaction. The session is locked and refreshed
    // first, so the update applies to the stored row and not to a stale copy.
    if (failed != 0) {
      try {
        transaction = new Transaction();
        transaction.start();
        PersistenceServerHelper.manager.lock(session, FvProperties.REVAULTING_LOCK_TIME, 1);
        RevaultUrlSession refreshedSession = (RevaultUrlSession)PersistenceHelper.manager.refresh(session);
        
        refreshedSession.getInstanceStatus()
          .setCode("FAILED");
        refreshedSession.setCompletionTime(new Timestamp(System.currentTimeMillis()));
        PersistenceServerHelper.manager.update(refreshedSession);
        transaction.commit();
        // After commit, transaction is set to null so that the finally block rolls back only when
        // a step before the commit threw.
        transaction = null;
      } finally {
        if (transaction != null) {
          transaction.rollback();
          logger.debug("ERROR: Could not set FAILED status in Revault URL Session.  Manual cleanup may be needed."
              );
        } 
      } 
    }
  }

  
  public static void addRemoteAutoFolder(Vault vault) throws WTException {
    StandardMasterService.addRemoteAutoFolder(vault, -1L);
  }

  
  public static void addRemoteAutoFolderComplete(Long rootFolderId, Vector<Long> emptyFolderIds, String physicalFolderName, String virtualFolderName) throws WTException {
    logger.debug("Received notification of createPhysicalFolder from replica");
    
    RootFolder rootFolder = null;
    // -1 means there is no root folder, which is what addRemoteAutoFolder passes.
    if (rootFolderId.longValue() != -1L) {
      try {
        ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(RootFolder.class, rootFolderId.longValue());
        ObjectReference ref = ObjectReference.newObjectReference(oid);
        rootFolder = (RootFolder)ref.getObject();
      } catch (WTRuntimeException wte) {
        
        logger.debug("New replica root folder not created");
        logger.error(WTMessage.getLocalizedMessage("wt.fv.fvResource", fvResource.REPLICA_ROOT_FOLDER_MISSING, null), (Throwable)wte);
        throw wte;
      } 
    }

    
    MethodContext mc = MethodContext.getContext();
    FileFolder folder = null;
    // A folder already prepared in this method context under "RootFolder class name:id" is reused
    // and renamed. Its entry is removed so it cannot be picked up a second time.
    folder = (FileFolder)mc.get(RootFolder.class.getName() + ":" + rootFolderId);
    if (folder != null) {
      mc.remove(RootFolder.class.getName() + ":" + rootFolderId);
      try {
        folder.setName(physicalFolderName);
      } catch (WTPropertyVetoException wpe) {
        throw new WTException(wpe);
      } 
    } else {
      
      folder = createAutoFolder(rootFolder, physicalFolderName);
    } 
    addAutoMounts(rootFolder, folder, virtualFolderName);


    
    // Root folders reported as empty are made read-only so no new content is put in them.
    Iterator<Long> it = emptyFolderIds.iterator();
    while (it.hasNext()) {
      Long id = it.next();
      ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(RootFolder.class, id.longValue());
      ObjectReference ref = ObjectReference.newObjectReference(oid);
      RootFolder rootToClose = (RootFolder)ref.getObject();
      setRootFolderReadOnly(rootToClose);
    } 
    
    // The configuration is broadcast to the vault's site after all folder changes are made.
    Site site = folder.getVault().getSite();
    logger.debug("Broadcasting Config...");
    MasterHelper.service.broadcastConfig(site);
    logger.debug("Broadcasting Config...Done.");
  }

  
  public static void addLocalAutoFolder(Vault vault) throws WTException {
    String appendIndex = null;
    FileFolder folder = null;
    RootFolder root = null;
    
    QueryResult qr = getActiveRootFolders(vault);
    if (qr.size() > 0) {
      // Active root folders are tried in query order until one gets a physical folder. root is
      // then the folder that succeeded.
      while (qr.hasMoreElements() && appendIndex == null) {
        root = (RootFolder)qr.nextElement();
        appendIndex = createPhysicalFolder(root, getAutoFolderNameAppend(root));
      } 
      if (appendIndex != null) {
        folder = createAutoFolder(root, appendIndex);
        addAutoMounts(root, folder, File.separator);
      } else {
        
        logger.error("Creation of folder for vault " + vault.getName() + " failed. Physical file cannot be created.");

        throw new WTException("wt.fv.fvResource", fvResource.PHYSICAL_FOLDER_FAILED, new Object[] { vault
              .getName() });
      } 
    } else {
      // With no active root folder the vault cannot take new content, so it is made read-only
      // before the exception is thrown.
      logger.error("Active root folder could not be found for vault : " + vault.getName() + ". Marking vault read-only");

      markVaultReadOnlyAndNotify(vault);
      throw new WTException("wt.fv.fvResource", fvResource.NO_ACTIVE_ROOT_FOLDER, null);
    } 
  }

  
  /**
   * Creates the first free folder named <root>_Folder_<n>, counting up from appendIndex. It
   * returns null if this host has no mount for the root folder or if mkdir fails.
   */
  public static String createPhysicalFolder(RootFolder rootFolder, int appendIndex) throws WTException {
    String physicalName = null;
    FvHost host = getMyFvHost();
    if (host == null) {
      throw new FvException("wt.fv.fvResource", fvResource.NO_HOST, null);
    }

    
    // Only the first mount of this host for the root folder is used.
    QueryResult qr = PersistenceHelper.manager.find(RootMount.class, host, "host", rootFolder);
    if (qr.hasMoreElements()) {

      
      RootMount mount = (RootMount)qr.nextElement();
      
      boolean found = true;
      while (found) {
        // For example, root "r1" with index 3 tries r1_Folder_3, and if that exists, then
        // r1_Folder_4.
        physicalName = rootFolder.getName() + "_" + "Folder" + "_" + appendIndex;


        
        BackupedFile file = new BackupedFile(mount.getPath(), physicalName);
        if (file.exists()) {
          
          logger.debug(" Physical folder " + physicalName + " exists");
          appendIndex++;
          continue;
        } 
        
        found = false;
        if (file.mkdir()) {
          
          logger.debug(" New physical folder created - " + physicalName);
          return physicalName;
        } 
        
        // the folder could not be created, so stop using this root folder
        setRootFolderReadOnly(rootFolder);
      } 
    } 

    
    return null;
  }

    /**
     * Creates an auto-create folder
     **/
    public static FileFolder createAutoFolder(RootFolder parentRootFolder, String physicalName)
        throws WTException
    {
        FvProperties.getInfoLogger().info("Creating subfolder " + physicalName + " under " +
                                          parentRootFolder.getName());

        FileFolder folder = null;
        Vault vault = parentRootFolder.getVault();

        // The folder type follows the vault type: an FvVault gets an FvFolder and any other vault
        // gets a ReplicaFolder. The branch at the end must take the same decision, because the
        // casts there depend on it.
        if ( vault instanceof FvVault )
            folder = FvFolder.newFvFolder();
        else
            folder = ReplicaFolder.newReplicaFolder();

        try
        {
            folder.setName(physicalName);
        }
        catch ( WTPropertyVetoException e )
        {
            throw new WTException(e);
        }

        folder.setDomainRef(vault.getDomainRef());
        folder.setSeqNumber( getAutoFolderSeqNo(parentRootFolder) );
        folder.setEnabled(true);
        folder.setReadOnly(false);
        folder.setCapacity(-1L);
        folder.setThreshold(-1L);

        try
        {
            folder.setRootFolder(parentRootFolder);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }

        // The folder is only persisted here, after all of its attributes and its root folder are
        // set.
        if ( vault instanceof FvVault )
            folder = FvHelper.service.addFolder( (FvVault)vault, (FvFolder)folder );
        else
            folder = MasterHelper.service.addFolder( (ReplicaVault)vault, (ReplicaFolder)folder );

        return folder;
    }

    /**
     * Adds FV Mounts to a newly created auto folder
     **/
    public static void addAutoMounts(RootFolder parentRootFolder, FileFolder folder, String fileSeparator)
        throws WTException
    {
        FvProperties.getInfoLogger().info("Adding FvMounts for new auto folder  " + folder.getName());

        QueryResult rsltHosts = PersistenceHelper.manager.navigate(parentRootFolder, "host", RootMount.class, false);

        while ( rsltHosts.hasMoreElements() )
        {
            RootMount rootMount = (RootMount)rsltHosts.nextElement();

            boolean localHost = false;

            if ( folder instanceof FvFolder )
            {
                try
                {
                    // Only an FvFolder can be marked local, and never on the default node. Replica
                    // folders are always mounted as non-local.
                    if( !FvClusterServerHelper.isDefaultNode(rootMount.getHost())
                            && RMIServer.isLocalHost(rootMount.getHost().getHostName()) )
                    {
                        logger.debug("Found local FvHost: " + rootMount.getHost());
                        localHost = true;
                    }
                }
                catch ( IOException ioEx )
                {
                    logger.error("Error while connecting to hosts", ioEx);
                    // A host-name lookup failure aborts the whole call. Mounts already added for
                    // earlier hosts in this loop are not undone here.
                    throw new FvException("wt.fv.fvResource", fvResource.NO_HOST, null);
                }
            }

            try
            {
                // Append the folder name to each ';' separated root mount path
                StringTokenizer tk = new StringTokenizer(rootMount.getPath(), ";");
                StringBuilder path = new StringBuilder();
                int ntoken = tk.countTokens();

                for ( int i = 0; i < ntoken; i++ )
                {
                    String tmp = tk.nextToken();
                    path.append(tmp);
                    path.append(fileSeparator);
                    path.append(folder.getName());
                    if ( i != ntoken - 1 )
                        path.append(";");
                }

                FvHost host = rootMount.getHost();
                FvMount fvMount = null;
                // The default node of a cluster is mounted through the cluster helper. Every other
                // host goes through the five-argument mountFolder with allowClusterNode true, so
                // individual cluster nodes are not rejected here.
                if( FvClusterServerHelper.isDefaultNode( host ) )
                {
                    logger.debug("Adding mount on default host");
                    fvMount = FvClusterServerHelper.mountFolderOnDefaultHost( host, folder, path.toString(), localHost );
                }
                else
                {
                    logger.debug("Adding mount on host " + host);
                    StandardFvService standardFvService = getFvService();
                    // so that mountFolder can land on mountFolder(FvHost, FileFolder, String, boolean, boolean)
                    fvMount = standardFvService.mountFolder( host, folder, path.toString(), localHost, true );
                }

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("Added FvMounts for host " + host.getHostName() +
                                 " and folder name = " + folder.getName() +
                                 " FileSeparator is " + fileSeparator);
                    if ( fvMount != null )
                        logger.debug("Mount :: " + fvMount.toString());
                }
            }
            catch ( WTPropertyVetoException ex )
            {
                throw new WTException(ex);
            }
        }

        // The flag is optional in the method context. When it is missing, the mounts are
        // validated.
        MethodContext mCtx = MethodContext.getContext();
        Boolean skipSetting = (Boolean)mCtx.get("skipMountValdationAtStartup");
        boolean skip = ( skipSetting == null ? Boolean.FALSE.booleanValue() : skipSetting.booleanValue() );

        if ( !skip )
        {
            // validate and set the state accordingly
            logger.debug("Validating the newly added mounts for the folder within RootFolder.");
            // Validation runs once, after the mounts for every host have been added.
            FvHelper.service.validateRelatedFvMounts(folder, false,false);
        }
        else
        {
            logger.debug("In StandardFvService.addAutoMounts : Skipping mount validation as value of " +
                         "SKIP_MOUNT_VALIDATION_AT_STARTUP is " + skip);
        }
    }

    private static void setRootFolderReadOnly( RootFolder folder ) throws WTException
    {
        logger.debug( " Cannot create folder in root folder " + folder.getName() );

        Transaction transaction = new Transaction();

        try
        {
            transaction.start();
            // lock the folder object
            PersistenceServerHelper.manager.lock( folder,
                FvProperties.REVAULTING_LOCK_TIME, 1 );
            // RE RETRIEVE THE FOLDER
            RootFolder updFolder = (RootFolder)PersistenceServerHelper.manager.restore(folder);

            try
            {
                // SETS ROOT FOLDER TO READONLY =  TRUE
                updFolder.setReadOnly(true);
            }
            catch (WTPropertyVetoException ex)
            {
                throw new WTException(ex);
            }
            // saves this rootfolder
            PersistenceHelper.manager.save(updFolder);

            logger.debug( "RootFolder [" + updFolder.getName() + "] full.  Setting it as read-only" );

            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }

    /**
     * Creates the host, vault and root folder for the given site
     **/
    public static void createCCSRelatedObjects(Site site, String hostName, String rootFolderPath)
        throws WTException
    {
        logger.debug("Creating FvHost..." + hostName);
        // The order matters: the root folder needs both the host and the vault.
        FvHost host = createCCSHost(site, hostName);
        logger.debug("Creating ReplicaVault...");
        // The cast needs a replica site, since createCCSVault creates a ReplicaVault only for
        // replica sites.
        ReplicaVault vault = (ReplicaVault)createCCSVault(site);
        logger.debug("Creating RootFolder...");
        FvHelper.service.createRootFolder(vault, host, rootFolderPath);
    }

    private static FvHost createCCSHost(Site site, String hostName) throws WTException
    {
        FvHost host = FvHost.newFvHost();
        try
        {
            host.setHostName(hostName);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }
        host.setDomainRef(site.getDomainRef());
        // The host is saved before it is linked to the site, then refreshed so the returned copy
        // reflects the link.
        FvHost savedHost = (FvHost)PersistenceHelper.manager.save(host);
        FvHelper.service.addHostToSite(site, savedHost);
        return (FvHost)PersistenceHelper.manager.refresh(savedHost);
    }

    private static Vault createCCSVault(Site site) throws WTException
    {
        Vault vault = null;
        try
        {
            if ( site.isReplica() )
            {
                vault = ReplicaVault.newReplicaVault();
                ((ReplicaVault)vault).setContainerReference(site.getContainerReference());
            }
            else
            {
                vault = FvVault.newFvVault();
            }
            vault.setForCachedItems(false);
            vault.setAutoFolderCreate(true);
            vault.setDomainRef(site.getDomainRef());
            // A site named "North" gives the vault name "North_Vault".
            vault.setName(new StringBuilder().append(site.getName()).append("_").append("Vault").toString());
            vault.setReadOnly(false);
            vault.setEnabled(true);
            vault.setForCachedItems(true);
            vault.setDefaultTargetForSystemObjects(true);
            // The save result is cast to match the type created above.
            if ( site.isReplica() )
                vault = (ReplicaVault)PersistenceHelper.manager.save(vault);
            else
                vault = (FvVault)PersistenceHelper.manager.save(vault);
            // The site link is added only after the vault is persisted.
            vault = FvHelper.service.addVaultToSite(site, vault);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }
        return vault;
    }

    /**
     * Returns the single remote vault of the site designated for automatic folder creation
     **/
    public static Vault getCCSVault(Site site) throws WTException
    {
        // Exactly one remote vault of the site must have auto folder creation set. Zero matches
        // raises message 42, and more than one raises message 43.
        Vector remoteVaults = MasterHelper.service.getRemoteVaults(site);
        ReplicaVault vault = null;
        int autoVaultCount = 0;
        for ( int i = 0; i < remoteVaults.size(); i++ )
        {
            ReplicaVault candidate = (ReplicaVault)remoteVaults.get(i);
            if ( candidate.isAutoFolderCreate() )
            {
                vault = candidate;
                autoVaultCount++;
            }
        }
        if ( autoVaultCount == 0 )
        {
            logger.error("No vaults found designated for automatic folder creation.");
            throw new WTException("wt.fv.fvResource", fvResource.NO_AUTO_FOLDER_VAULT, null);
        }
        if ( autoVaultCount > 1 )
        {
            logger.error("More than one vault are designated for automatic folder creation.");
            throw new WTException("wt.fv.fvResource", fvResource.MANY_AUTO_FOLDER_VAULTS, null);
        }
        return vault;
    }

    /**
     * Validates the uniqueness of the RootMount :
     * There is only one RootMount with the same host and RootFolder
     **/
    public static void validateRootMount(RootMount mount) throws WTException
    {
        // The lookup is by host and root folder, so at most one RootMount may exist for that pair.
        QueryResult queryResult = PersistenceHelper.manager.find(RootMount.class, mount.getHost(), "host",
                mount.getRootFolder());

        if ( queryResult.hasMoreElements() )
        {
            RootMount existing = (RootMount)queryResult.nextElement();
            // A new, unsaved mount is rejected whenever a match exists. A saved mount passes only
            // if it is the single match.
            if ( !PersistenceHelper.isPersistent(mount) )
                throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
            if ( !PersistenceHelper.getObjectIdentifier(mount).equals(
            PersistenceHelper.getObjectIdentifier(existing) ) )
                throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
            if ( queryResult.hasMoreElements() )
                throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
        }
    }

    /**
     * Returns the number of root folders in the given vault
     **/
    public static int getNoOfRootFolders(Vault vault) throws WTException
    {
        int numberOfRootFolders = 0;
        try
        {
            QuerySpec qspec = new QuerySpec();
            qspec.setAdvancedQueryEnabled(true);
            int classIndex = qspec.addClassList(RootFolder.class, false);
            qspec.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(vault).getId()), classIndex, -1);
            // The query returns one row holding COUNT(*), which comes back as a BigDecimal.
            qspec.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
            logger.debug("getNoOfRootFolders: " + qspec.toString());
            QueryResult qres = PersistenceServerHelper.manager.query(qspec);
            if ( qres.size() > 0 )
                numberOfRootFolders = ((BigDecimal)((Object[])qres.nextElement())[0]).intValue();
            logger.debug("getNoOfRootFolders: numberOfRootFolders=" + numberOfRootFolders);
        }
        catch ( WTException e )
        {
            // A failed query is only logged, so a result of 0 can mean either no root folders or a
            // query error.
            logger.error(e.getLocalizedMessage(), e);
        }
        return numberOfRootFolders;
    }

    public static void addRemoteAutoFolder(Vault vault, RootFolder rootFolder) throws WTException
    {
        StandardMasterService.addRemoteAutoFolder(vault, PersistenceHelper.getObjectIdentifier(rootFolder).getId());
    }

    /**
     * Creates a physical sub folder of the root folder together with its folder and mounts
     **/
    public static void addLocalAutoFolder(RootFolder rootFolder) throws WTException
    {
        String physicalName = null;
        // A physical folder is only created in an enabled, writable root folder.
        if ( rootFolder.isEnabled() && !rootFolder.isReadOnly() )
            physicalName = createPhysicalFolder(rootFolder, getAutoFolderNameAppend(rootFolder));

        // A null name means the root folder is disabled or read-only, or the physical folder could
        // not be created. In every such case nothing is persisted.
        if ( physicalName == null )
        {
            logger.error("Creation of folder for vault " + rootFolder.getVault().getName()
                    + " failed. Physical file cannot be created.");
            throw new WTException("wt.fv.fvResource", fvResource.PHYSICAL_FOLDER_FAILED, new Object[] {rootFolder.getVault().getName()});
        }
        // The mounts are built with the platform's file separator, because the physical folder was
        // created on this machine.
        addAutoMounts(rootFolder, createAutoFolder(rootFolder, physicalName), File.separator);
    }

    /**
     * Maps the object id of each sub folder mount on the given host to the
     * last path element of the mount placed under the given base path
     **/
    private static HashMap getSubFolderMountPaths(RootFolder rootFolder, FvHost host, String basePath)
        throws WTException
    {
        Enumeration folders = FvServerHelper.service.getAllFoldersForRootFolder(rootFolder);
        HashMap mountPaths = new HashMap();
        if ( folders != null )
        {
            while ( folders.hasMoreElements() )
            {
                Vector mounts = getMountsToFolder((FileFolder)folders.nextElement());
                if ( mounts != null )
                {
                    for ( FvMount mount : (Vector<FvMount>)mounts )
                    {
                        // Only mounts on the given host are remapped; mounts of the same folders
                        // on other hosts are left out of the map.
                        if ( mount != null && mount.getHost().equals(host) )
                        {
                            String path = mount.getPath();
                            int lastIndex = path.lastIndexOf(File.separator);
                            // ignore a trailing separator
                            if ( lastIndex == path.length() - 1 )
                                lastIndex = path.lastIndexOf(File.separator, path.length() - 2);
                            // With '/' as separator, a mount path "/v/r1/f3/" skips the trailing
                            // '/' and yields "/f3/", so a base path "/new" gives "/new/f3/";
                            // "/v/r1/f3" gives "/f3" and "/new/f3".
                            String subFolderName = path.substring(lastIndex);
                            if ( !subFolderName.startsWith(File.separator) )
                                subFolderName = File.separator + subFolderName;
                            String newPath = basePath + subFolderName;
                            // The key is the mount's object identifier string, which
                            // updateMountsWithoutChecking later resolves back to the link through
                            // ReferenceFactory.
                            mountPaths.put(mount.getPersistInfo().getObjectIdentifier().toString(), newPath);
                        }
                    }
                }
            }
        }
        return mountPaths;
    }

    /**
     * Returns the entries of the map whose paths do not exist or are not directories,
     * or null if all of them are directories
     **/
    private HashMap checkLocalFolderSubFolderMountPaths(String rootKey, HashMap mountPaths)
        throws WTPropertyVetoException, WTException
    {
        logger.trace("In checkLocalFolderSubFolderMountPaths");
        HashMap invalidPaths = null;
        if ( mountPaths != null )
        {
            String rootPath = (String)mountPaths.get(rootKey);
            File rootDir = new File(rootPath);
            if ( rootDir.exists() && rootDir.isDirectory() )
            {
                for ( String key : (Set<String>)mountPaths.keySet() )
                {
                    if ( key.equals(rootKey) )
                        continue;
                    String path = (String)mountPaths.get(key);
                    File dir = new File(path);
                    if ( dir.exists() && dir.isDirectory() )
                        continue;
                    String msg = new StringBuilder().append("The mount path [").append(path)
                            .append("] for the folder does not exist ").append("or is not a directory").toString();
                    logger.error(msg);
                    if ( invalidPaths == null )
                        invalidPaths = new HashMap();
                    invalidPaths.put(key, path);
                }
            }
            else
            {
                String msg = new StringBuilder().append("The mount path [").append(rootPath)
                        .append("] for the root folder does not exist ").append("or is not a directory").toString();
                logger.error(msg);
                if ( invalidPaths == null )
                    invalidPaths = new HashMap();
                invalidPaths.put(rootKey, rootPath);
            }
        }
        return invalidPaths;
    }

    /**
     * A negative result keeps the invalid paths in the method context,
     * otherwise the mounts are updated with the new paths
     **/
    public static void checkFolderSubFolderMountPathsComplete(Integer result, String contextKey,
            HashMap invalidPaths, HashMap newPaths)
        throws WTPropertyVetoException, WTException
    {
        // A negative result keeps the invalid paths under contextKey for the caller. Zero or a
        // positive result applies the new paths.
        if ( result.intValue() < 0 )
            MethodContext.getContext().put(contextKey, invalidPaths);
        else
            updateMountsWithoutChecking(newPaths);
    }

    private static void updateMountsWithoutChecking(HashMap mountPaths)
        throws WTPropertyVetoException, WTException
    {
        Transaction transaction = new Transaction();
        try
        {
            // All mounts are updated in one transaction, so one failing save rolls back every path
            // change. A null map commits nothing.
            transaction.start();
            if ( mountPaths != null )
            {
                for ( String key : (Set<String>)mountPaths.keySet() )
                {
                    String path = (String)mountPaths.get(key);
                    ObjectToObjectLink link = (ObjectToObjectLink)new ReferenceFactory().getReference(key).getObject();
                    if ( link instanceof FvMount )
                    {
                        ((FvMount)link).setPath(path);
                        ((FvMount)link).setStatus(FvMountStatus.UNKNOWN);
                    }
                    else if ( link instanceof RootMount )
                    {
                        ((RootMount)link).setPath(path);
                    }
                    PersistenceHelper.manager.save(link);
                }
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }

    @Override
    public FileFolder addFolder(Vault vault, FileFolder folder) throws WTException
    {
        return FvSurrogate.doAddFolder(vault, folder);
    }

    @Override
    public FvMount mountFolder(FvHost host, FileFolder folder, String path, boolean isLocal)
        throws WTPropertyVetoException, WTException
    {
        return mountFolder(host, folder, path, isLocal, false);
    }

    /**
     * Mounts the folder on the host; a mount on the default host of a cluster
     * is also added for every cluster host
     **/
    FvMount mountFolder(FvHost host, FileFolder folder, String path, boolean isLocal, boolean allowClusterNode)
        throws WTPropertyVetoException, WTException
    {
        // Individual cluster nodes may only be mounted when the caller passes allowClusterNode.
        // The public four-argument overload always passes false.
        if ( FvClusterServerHelper.isClusterNode(host) && !allowClusterNode )
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");

        FvProperties.getInfoLogger().info("Mounting folder " + folder.getName() + " on " + host.getHostName());
        Transaction transaction = new Transaction();
        new WTHashSet();
        FvMount mount;
        try
        {
            transaction.start();
            // The path is checked inside the transaction, so a rejected path rolls back before
            // anything is locked or saved.
            validateMountPath(path);
            // A mount on the default host is saved as VALID, and a copy with the same path is
            // saved for every cluster host in one batch. All of it commits or rolls back together.
            if ( host.hostType.equals(FvHostType.DEFAULT) )
            {
                PersistenceServerHelper.manager.lock(folder);
                PersistenceServerHelper.manager.lock(host);
                FvMount newMount = FvMount.newFvMount(folder, host);
                newMount.setPath(path);
                newMount.setLocal(isLocal);
                newMount.setStatus(FvMountStatus.VALID);
                validateMount(newMount);
                mount = (FvMount)PersistenceHelper.manager.save(newMount);
                WTCollection clusterHosts = FvClusterServerHelper.getAllClusterHosts(host.getSiteReference()
                        .getKey());
                if ( clusterHosts != null && clusterHosts.size() != 0 )
                {
                    Iterator clusterHostIter = clusterHosts.persistableIterator();
                    WTHashSet clusterMounts = new WTHashSet();
                    while ( clusterHostIter.hasNext() )
                    {
                        FvHost clusterHost = (FvHost)clusterHostIter.next();
                        PersistenceServerHelper.manager.lock(host);
                        FvMount clusterMount = FvMount.newFvMount(folder, clusterHost);
                        clusterMount.setPath(path);
                        clusterMount.setLocal(isLocal);
                        validateMount(clusterMount);
                        clusterMounts.add(clusterMount);
                    }
                    WTHashSet savedMounts = (WTHashSet)PersistenceHelper.manager.save(clusterMounts);
                }
                else
                {
                    logger.error("No hosts in cluster !!!,most probably all are standalone  ");
                }
            }
            else
            {
                PersistenceServerHelper.manager.lock(folder);
                PersistenceServerHelper.manager.lock(host);
                FvMount newMount = FvMount.newFvMount(folder, host);
                newMount.setPath(path);
                newMount.setLocal(isLocal);
                // Mounts on non-default hosts are saved without an explicit status.
                validateMount(newMount);
                mount = (FvMount)PersistenceHelper.manager.save(newMount);
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
        return mount;
    }

    @Override
    public void unmountFolder(FvHost host, FileFolder folder) throws WTException
    {
        unmountFolder(host, folder, false);
    }

    /**
     * Removes the mount of the folder on the host; for the default host of a cluster
     * the mounts on all cluster hosts are removed too
     **/
    public void unmountFolder(FvHost host, FileFolder folder, boolean allowClusterNode) throws WTException
    {
        if ( FvClusterServerHelper.isClusterNode(host) && !allowClusterNode )
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");

        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            PersistenceServerHelper.manager.lock(folder);
            // For the default host, the mounts on all cluster hosts and on the default host itself
            // are deleted together. Hosts without a mount for the folder are skipped, so
            // unmounting an unmounted folder changes nothing.
            if ( host.getHostType().equals(FvHostType.DEFAULT) )
            {
                WTCollection clusterHosts = FvClusterServerHelper.getAllClusterHosts(host.getSiteReference()
                        .getObjectId());
                clusterHosts.add(host);
                WTHashSet mounts = new WTHashSet();
                Iterator clusterHostIter = clusterHosts.persistableIterator();
                while ( clusterHostIter.hasNext() )
                {
                    FvHost clusterHost = (FvHost)clusterHostIter.next();
                    PersistenceServerHelper.manager.lock(clusterHost);
                    FvMount mount = getFvMountFromCache(folder, clusterHost);
                    if ( mount != null )
                        mounts.add(mount);
                }
                if ( mounts.size() > 0 )
                    PersistenceHelper.manager.delete(mounts);
            }
            else
            {
                PersistenceServerHelper.manager.lock(host);
                FvMount mount = getFvMountFromCache(folder, host);
                if ( mount != null )
                    PersistenceHelper.manager.delete(mount);
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }

    @Override
    public DeletedFilesStatistics cleanUpFolder(FvFolder folder) throws WTException
    {
        Date startTime = null;
        // The start time is only taken when debug logging is on, and it is only read under the
        // same check.
        if ( logger.isDebugEnabled() )
            startTime = new Date();

        FvMount localMount = getLocalMount(folder);
        // Cleanup needs a local mount for the folder (message 14) whose path is an existing
        // directory (message 15).
        if ( localMount == null )
            throw new WTException("wt.fv.fvResource", fvResource.FOLDER_NOT_MOUNTED, null);

        File dir = new File(localMount.getPath());
        if ( !dir.isDirectory() )
            throw new WTException("wt.fv.fvResource", fvResource.MOUNT_NOT_DIRECTORY, null);

        logger.debug("Cleaning up FvFolder " + folder);
        DeletedFilesStatistics stats = cleanUpFolder(dir, folder);

        if ( logger.isDebugEnabled() )
        {
            Date endTime = new Date();
            // For example, a start at 10 000 ms and an end at 12 500 ms log 2500 milliseconds.
            long elapsed = endTime.getTime() - startTime.getTime();
            logger.debug("CleanUp Started  at " + startTime);
            logger.debug("CleanUp Finished at " + endTime);
            logger.debug("CleanUp time was    " + elapsed + " milliseconds");
        }
        return stats;
    }

    @Override
    public DeletedFilesStatistics cleanUpFolders(FvVault vault) throws WTException
    {
        DeletedFilesStatistics stats = new DeletedFilesStatistics();
        QuerySpec qspec = new QuerySpec(FvFolder.class);
        qspec.appendWhere(new SearchCondition(FvFolder.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()));
        QueryResult qres = PersistenceHelper.manager.find(qspec);
        // Statistics from every FvFolder of the vault are summed. The first folder without a
        // usable local mount throws and ends the run.
        while ( qres.hasMoreElements() )
            stats.updateStatistics(cleanUpFolder((FvFolder)qres.nextElement()));
        return stats;
    }

    @Override
    public FvPolicyRule addPolicyRule(FvPolicyRule rule) throws WTException
    {
        return surrogate.doAddPolicyRule(rule);
    }

    /**
     * Returns only the first row the selector's query yields, or null when none match. No ordering
     * is applied, so if several rules match, which one is returned is left to the database.
     */
    public FvPolicyRule getPolicyRule(Selector policySelector) throws WTException {
        logger.debug("Get Fv policy rule: " + policySelector);
        FvPolicyRule rule = null;
        QuerySpec qs = policySelector.getQuerySpec(FvPolicyRule.class);
        Enumeration ruleEnum = PersistenceServerHelper.manager.query(qs);

        if (ruleEnum.hasMoreElements()) {
            rule = (FvPolicyRule) ruleEnum.nextElement();
        }

        return rule;
    }

    /**
     * Only rules of the FvVault type in the given category are returned; no match gives an empty
     * array, not null.
     */
    public FvPolicyRule[] getAllPolicyRules(String category) throws WTException {
        Vector ruleVector = surrogate.doGetPolicyRulesOfType(category, FvVault.class.getName());
        FvPolicyRule[] rules = new FvPolicyRule[ruleVector.size()];
        ruleVector.copyInto(rules);

        return rules;
    }

    /**
     * Lookup order is cache, then database, then creation. Only an item read from the database is
     * put in the cache here. An item stored further down is not cached, so the next call finds it
     * through the database query and caches it then.
     */
    public FvPolicyItem getPolicyItem(Selector selector) throws WTException {
        FvPolicyItem item = null;
        FvPolicyItemCache cache = getPolicyItemCache();
        item = (FvPolicyItem) cache.get(selector);

        if (item == null) {
            logger.debug("list not in cache, checking db ...");
            QuerySpec qs = selector.getQuerySpec(FvPolicyItem.class);
            Enumeration e = PersistenceServerHelper.manager.query(qs);

            if (e.hasMoreElements()) {
                item = (FvPolicyItem) e.nextElement();
                cache.put(selector, item);
            }
        }

        // When no vault resolves for the selector, nothing is stored, the transaction still
        // commits, and the method returns null.
        if (item == null) {
            logger.debug("No policy item in the database, creating one ...");
            Transaction trx = new Transaction();

            try {
                trx.start();
                Selector[] ruleSelectors = getSelectors(selector);
                FvVault vault = getVaultFromDB(selector, ruleSelectors);

                if (vault != null) {
                    item = FvPolicyItem.newFvPolicyItem();
                    item.setSelector(selector);
                    item.setVaultReference(ObjectReference.newObjectReference(vault));
                    PersistenceHelper.manager.store(item);
                }
                trx.commit();
                // Clearing trx marks the commit as done, so the finally block rolls back only when
                // start or the body failed. Any failure is wrapped with resource key "1" of
                // wt.fv.fvResource.
                trx = null;
            } catch (Exception e) {
                throw new WTException(e, "wt.fv.fvResource", fvResource.POLICY_ITEM_NOT_CREATED, null);
            } finally {
                if (trx != null) {

                    trx.rollback();
                }
            }
        }

        return item;
    }

    public FvPolicyItem[] getPolicyItems() throws WTException {
        Vector itemVector = new Vector();
        QuerySpec qs = new QuerySpec(FvPolicyItem.class);
        Enumeration itemEnum = PersistenceServerHelper.manager.query(qs);

        while (itemEnum.hasMoreElements()) {
            FvPolicyItem item = (FvPolicyItem) itemEnum.nextElement();
            itemVector.addElement(item);
        }

        FvPolicyItem[] items = new FvPolicyItem[itemVector.size()];
        itemVector.copyInto(items);

        return items;
    }

    /**
     * The folder, its current vault and the target vault are all locked inside one transaction
     * before anything changes, so concurrent edits to either vault wait for this move. Exceptions
     * pass through unwrapped after rollback.
     */
    public FvFolder moveFolder(FvFolder folder, FvVault newVault) throws WTException, WTPropertyVetoException {
        Transaction trx = new Transaction();

        try {
            trx.start();
            PersistenceServerHelper.manager.lock(folder);
            PersistenceServerHelper.manager.lock(folder.getVault());
            PersistenceServerHelper.manager.lock(newVault);
            // The sequence number is reset to -1 before addFolder runs, so the folder carries no
            // position from its old vault into the new one.
            folder.setSeqNumber(-1);
            addFolder(newVault, folder);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {

                trx.rollback();
            }
        }

        return folder;
    }

    /**
     * The vault is locked first so folder order is rewritten under one lock. Only FileFolder and
     * RootFolder elements are saved; any other element in the vector is skipped without error. An
     * empty vector just commits.
     */
    public void updateFolderSeqNumbers(Vault vault, Vector folders) throws WTException, WTPropertyVetoException {
        Transaction trx = new Transaction();

        try {
            trx.start();
            PersistenceServerHelper.manager.lock(vault);
            Enumeration folderEnum = folders.elements();

            while (folderEnum.hasMoreElements()) {
                Object folderObj = folderEnum.nextElement();

                if (folderObj instanceof FileFolder) {
                    FileFolder folder = (FileFolder) folderObj;
                    PersistenceHelper.manager.save(folder);
                    // continue keeps an object that passed the first check from being saved a
                    // second time by the RootFolder branch.
                    continue;
                }
                if (folderObj instanceof RootFolder) {
                    RootFolder folder = (RootFolder) folderObj;
                    PersistenceHelper.manager.save(folder);
                }
            }

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {

                trx.rollback();
            }
        }
    }

    /**
     * This is the try-with-resources pattern written out by hand. The buffered writer is closed
     * before the file writer, and when the body has already failed, close errors are added as
     * suppressed to that failure instead of replacing it. FileWriter truncates DUMP_FILE, so each
     * call overwrites the previous dump. IOExceptions are wrapped in FvException.
     */
    public void dumpBackupInfo() throws WTException {
        try {
            FileWriter fw = new FileWriter(FvProperties.DUMP_FILE);
            Throwable writerFailure = null;

            try {
                BufferedWriter bw = new BufferedWriter(fw);
                Throwable bufferFailure = null;

                try {
                    QuerySpec qs = new QuerySpec(FvHost.class);
                    Enumeration hosts = PersistenceHelper.manager.find(qs);

                    while (hosts.hasMoreElements()) {
                        downloadMountInfo((FvHost) hosts.nextElement(), bw);
                    }
                } catch (Throwable t) {
                    bufferFailure = t;
                    throw t;
                } finally {
                    if (bw != null) {
                        if (bufferFailure != null) {
                            try {
                                bw.close();
                            } catch (Throwable closeFailure) {
                                bufferFailure.addSuppressed(closeFailure);
                            }
                        } else {
                            bw.close();
                        }
                    }
                }
            } catch (Throwable t) {
                writerFailure = t;
                throw t;
            } finally {
                if (fw != null) {
                    if (writerFailure != null) {
                        try {
                            fw.close();
                        } catch (Throwable closeFailure) {
                            writerFailure.addSuppressed(closeFailure);
                        }
                    } else {
                        fw.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new FvException(e);
        }
    }

    public void revault(FvVault vault) throws WTException {
        // Passes null as the second argument to reVault.
        reVault(vault, null);
    }

    /**
     * Returns 0 when there is nothing to validate, the validator's code otherwise, and -2 whenever
     * some folder/host pair of the vault's site lacks a mount. -2 overrides the validator result,
     * but only if at least one mount was validated.
     */
    public int validateRelatedFvMounts(Vault vault, boolean isSelective, boolean createFolders) throws WTException {
        int err_code = 0;
        QuerySpec fqs = new QuerySpec();
        fqs.setAdvancedQueryEnabled(true);

        // Only FvMount is selected. FileFolder takes part in the join alone, restricting mounts to
        // folders of this vault.
        int FV_MOUNT = fqs.appendClassList(FvMount.class, true);
        int FILE_FOLDER = fqs.appendClassList(FileFolder.class, false);

        fqs.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()), FILE_FOLDER);

        fqs.appendAnd();

        fqs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class, "roleAObjectRef.key.id"), FILE_FOLDER, FV_MOUNT);

        QueryResult fqr = PersistenceHelper.manager.find(fqs);

        boolean creationOfAllMountsSuccessful = true;

        try {
            int i = 0;
            // All folder/host pairs of the vault's site MINUS the pairs that already have a mount
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            // MINUS removes from the first query's rows those also returned by the second. Both
            // halves must select the same columns in the same order, folder name then host name,
            // or the set operation fails.
            cqs.setSetOperator(SetOperator.MINUS);

            cqs.setAdvancedQueryEnabled(true);
            cqs.setIncludeNestedParantheses(true);
            QuerySpec qs1 = new QuerySpec();
            qs1.setAdvancedQueryEnabled(true);

            int q1_FILE_FOLDER = qs1.appendClassList(FileFolder.class, false);
            int FV_HOST = qs1.appendClassList(FvHost.class, false);
            int SITE = qs1.appendClassList(Site.class, false);
            int DEST_BO = qs1.appendClassList(Vault.class, false);

            qs1.appendSelectAttribute("name", q1_FILE_FOLDER, false);
            qs1.appendSelectAttribute("hostName", FV_HOST, false);

            qs1.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{FV_HOST, SITE});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q1_FILE_FOLDER,

                    DEST_BO});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{DEST_BO, SITE});

            qs1.appendAnd();
            // The second index is -1 because the right-hand side is a literal value, not a class
            // in the list.
            qs1.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(vault).getId())), new int[]{DEST_BO, -1});

            qs1.appendAnd();
            // DEFAULT hosts are excluded in both halves. If only one half excluded them,
            // default-host pairs would show up as missing mounts.
            qs1.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{FV_HOST, -1});

            QuerySpec qs2 = new QuerySpec();
            qs2.setAdvancedQueryEnabled(true);

            int q2_FV_MOUNT = qs2.appendClassList(FvMount.class, false);
            int q2_FILE_FOLDER = qs2.appendClassList(FileFolder.class, false);
            int q2_FV_HOST = qs2.appendClassList(FvHost.class, false);

            int Q2_SITE = qs2.appendClassList(Site.class, false);
            int Q2_DEST_BO = qs2.appendClassList(Vault.class, false);

            qs2.appendSelectAttribute("name", q2_FILE_FOLDER, false);
            qs2.appendSelectAttribute("hostName", q2_FV_HOST, false);

            qs2.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", FileFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FILE_FOLDER});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FV_HOST});

            qs2.appendAnd();

            qs2.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FILE_FOLDER,

                    Q2_DEST_BO});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{Q2_DEST_BO, Q2_SITE});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(vault).getId())), new int[]{Q2_DEST_BO, -1});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{q2_FV_HOST, -1});

            cqs.addComponent(qs1);
            cqs.addComponent(qs2);

            QueryResult unCoverdHosts = PersistenceServerHelper.manager.query(cqs);

            if (unCoverdHosts != null) {
                while (unCoverdHosts.hasMoreElements()) {
                    Object[] hostRow = (Object[]) unCoverdHosts.nextElement();
                    // Rows that are not exactly a folder-name/host-name pair are skipped. The
                    // header line and the failure flag are set only on the first valid row.
                    if (hostRow != null && hostRow.length == 2) {
                        if (i == 0) {
                            creationOfAllMountsSuccessful = false;
                            logger.error("Mount is not created corresponding to :: ");
                            i++;
                        }
                        String folderName = (String) hostRow[0];
                        String hostName = (String) hostRow[1];
                        logger.error("\t Folder : " + folderName + "& \t Host   : " + hostName);
                    }
                }

                if (i > 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }

        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

        HashMap mountsToValidate = getMountsForValidation(fqr, true);
        if (mountsToValidate != null) {
            int totalNoTVal = getNumberOfMounts(mountsToValidate);
            // When there are no existing mounts, 0 is returned even if uncovered pairs were logged
            // above.
            if (totalNoTVal <= 0)
                return 0;
            try {
                err_code = FvMountValidator.validateFvMounts(mountsToValidate, false);
            } catch (Exception e) {
                throw new WTException(e);
            }

            if (!creationOfAllMountsSuccessful)
                err_code = -2;
        }

        return err_code;
    }

    /**
     * Same check as the vault overload, limited to one folder. qr holds every mount whose role A
     * is this folder.
     */
    public int validateRelatedFvMounts(FileFolder folder, boolean isSelective, boolean createFolders) throws WTException {
        int err_code = 0;
        QuerySpec qs = new QuerySpec(FvMount.class);
        qs.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(folder).getId()));

        QueryResult qr = PersistenceHelper.manager.find(qs);

        boolean creationOfAllMountsSuccessful = true;

        try {
            int i = 0;
            // All host pairs of the folder's site MINUS the pairs that already have a mount
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            cqs.setSetOperator(SetOperator.MINUS);

            cqs.setAdvancedQueryEnabled(true);
            cqs.setIncludeNestedParantheses(true);
            QuerySpec qs1 = new QuerySpec();
            qs1.setAdvancedQueryEnabled(true);

            int q1_FILE_FOLDER = qs1.appendClassList(FileFolder.class, false);
            int FV_HOST = qs1.appendClassList(FvHost.class, false);
            int SITE = qs1.appendClassList(Site.class, false);
            int DEST_BO = qs1.appendClassList(Vault.class, false);

            qs1.appendSelectAttribute("name", q1_FILE_FOLDER, false);
            qs1.appendSelectAttribute("hostName", FV_HOST, false);

            qs1.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{FV_HOST, SITE});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q1_FILE_FOLDER,

                    DEST_BO});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{DEST_BO, SITE});

            qs1.appendAnd();
            // Here the folder id replaces the vault id as the filter. Both halves must filter the
            // same way so that MINUS compares like rows.
            qs1.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(folder).getId())), new int[]{q1_FILE_FOLDER,

                    -1});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{FV_HOST, -1});

            QuerySpec qs2 = new QuerySpec();
            qs2.setAdvancedQueryEnabled(true);

            int q2_FV_MOUNT = qs2.appendClassList(FvMount.class, false);
            int q2_FILE_FOLDER = qs2.appendClassList(FileFolder.class, false);
            int q2_FV_HOST = qs2.appendClassList(FvHost.class, false);

            int Q2_SITE = qs2.appendClassList(Site.class, false);
            int Q2_DEST_BO = qs2.appendClassList(Vault.class, false);

            qs2.appendSelectAttribute("name", q2_FILE_FOLDER, false);
            qs2.appendSelectAttribute("hostName", q2_FV_HOST, false);

            qs2.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", FileFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FILE_FOLDER});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FV_HOST});

            qs2.appendAnd();

            qs2.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FILE_FOLDER,

                    Q2_DEST_BO});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{Q2_DEST_BO, Q2_SITE});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(folder).getId())), new int[]{q2_FILE_FOLDER,

                    -1});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{q2_FV_HOST, -1});

            cqs.addComponent(qs1);
            cqs.addComponent(qs2);

            QueryResult unCoverdHosts = PersistenceServerHelper.manager.query(cqs);

            if (unCoverdHosts != null) {
                while (unCoverdHosts.hasMoreElements()) {
                    Object[] hostRow = (Object[]) unCoverdHosts.nextElement();
                    if (hostRow != null && hostRow.length == 2) {
                        if (i == 0) {
                            creationOfAllMountsSuccessful = false;
                            logger.error("Mount is not created corresponding to :: ");
                            i++;
                        }
                        String folderName = (String) hostRow[0];
                        String hostName = (String) hostRow[1];
                        logger.error("\t Folder : " + folderName + "& \t Host   : " + hostName);
                    }
                }

                if (i > 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }

        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

        int noOfHosts = -1;
        Enumeration e = getAllHosts((folder.getVault()).getSite());

        if (e != null) {
            noOfHosts = Collections.list(e).size();
        }

        HashMap mountsToValidate = getMountsForValidation(qr, false);
        if (mountsToValidate != null) {
            int totalNoTVal = getNumberOfMounts(mountsToValidate);
            if (totalNoTVal <= 0)
                return 0;
            try {
                err_code = FvMountValidator.validateFvMounts(mountsToValidate, false);
            } catch (Exception ex) {
                throw new WTException(ex);
            }

            // Missing mounts override whatever code the validator returned, but only after at
            // least one existing mount was validated.
            if (!creationOfAllMountsSuccessful)
                err_code = -2;
        }

        return err_code;
    }

	
	@Override
	public Enumeration getAllHosts(Site site) throws WTException {
		QueryResult qr = new QueryResult();
		// A site not yet persisted gets an empty result without a query.
		if (PersistenceHelper.isPersistent(site)) {
			qr = PersistenceHelper.manager.navigate(site, "host", SiteHostLink.class);
		}
		return qr;
	}

	
	/**
	 * @return the Vector of local FvVaults of the requested site.
	 */
	@Override
	public java.util.Vector getLocalVaults(Site currSite) throws WTException {

		Enumeration enumv = surrogate.doGetVaultsOfType(currSite, FvVault.class.getName());
		Vector returnVec = new Vector();
		while (enumv.hasMoreElements()) {
			returnVec.addElement(enumv.nextElement());
		}
		return returnVec;
	}

	
	@Override
	public java.util.Vector getAllFolders(Site site, Vault vault) throws WTException {

		return surrogate.doGetFolders(site, vault);
	}

	
	/**
	 * Sets the host's site under a lock inside one transaction.
	 */
	@Override
	public FvHost addHostToSite(Site site, FvHost host) throws WTException {
		Transaction ta = new Transaction();
		FvHost fvh = null;
		try {
			ta.start();
			// Locking before restore means the copy that gets modified is read while the row is
			// held.
			PersistenceServerHelper.manager.lock(host);
			fvh = (FvHost) PersistenceServerHelper.manager.restore(host);		
			fvh.setSiteReference(ObjectReference.newObjectReference(site));
			PersistenceServerHelper.manager.update(fvh);
			ta.commit();
			// Clearing ta tells the finally block the commit succeeded; any exception before this
			// leaves ta set, so the work is rolled back.
			ta = null;
		} catch( WTPropertyVetoException wtpve){
			throw new WTException( wtpve );
		}
		finally {
			if (ta != null) {
				ta.rollback();
			}
		}
			// Returns the restored and updated copy, not the argument.
			return fvh;
	}

	

	@Override
	public Vault addVaultToSite(Site site, Vault vault) throws WTException {		
		// Both arguments are replaced by their restored copies, so the site is set on the restored
		// vault.
		site = (Site) PersistenceServerHelper.manager.restore(site);
		vault = (Vault) PersistenceServerHelper.manager.restore(vault);
		try {
			vault.setSite(site);
			// save returns the persisted object, which is what the caller receives.
			vault = (Vault) PersistenceHelper.manager.save(vault);			
		} catch (WTPropertyVetoException e) {
			throw new WTException( e );
		}
		return vault;
	}

	
	@Override
	public Enumeration getLocalFolders(Site currSite, Vault vault) throws WTException {
		// Same folders as getAllFolders, returned as an Enumeration.
		return surrogate.doGetFolders(currSite, vault).elements();
	}

	/**
	 * Returns every mount whose host belongs to the site, each with its folder and host filled in
	 * from the same query row.
	 */
	@Override
	public Vector getSiteMounts(Site site) throws WTException {
		Vector hostMounts = new Vector();
		QuerySpec qs = new QuerySpec();
		int fvmountIdx = qs.addClassList(FvMount.class, true);
		int idxFvHost = qs.addClassList(FvHost.class, true);
		int folderIdx = qs.addClassList(FileFolder.class, true);
		// roleB of FvMount is the host and roleA the folder, as the two joins below show.
		qs.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(site).getId()), idxFvHost, -1);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvHost.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleBObjectRef.key.id"), idxFvHost, fvmountIdx);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleAObjectRef.key.id"), folderIdx, fvmountIdx);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			// Each row is an array indexed by the positions addClassList returned.
			Object[] obs = (Object[]) qr.nextElement();
			FvMount fvm = (FvMount) obs[fvmountIdx];
			FvHost host = (FvHost) obs[idxFvHost];
			FileFolder dir = (FileFolder) obs[folderIdx];
			 try {
					// Filled from the joined row so callers need no further lookup per mount.
					fvm.setFolder(dir);
					fvm.setHost(host);
			} catch (WTPropertyVetoException e) {
				throw new WTException( e );
			}
			hostMounts.addElement(fvm);
		}
		qr = null;
		qs = null;
		return hostMounts;
	}

	
	/**
	 * The first element of queryInfo names the item class being processed; the updated queryInfo is
	 * appended as the last element of the returned Vector.
	 */
	@Override
	public Vector getAllRevaultableItems(Vault vault, Vector queryInfo, int maxItems) throws WTException, WTPropertyVetoException {
		// Resumable paging over content-holder classes. Element 0 of queryInfo holds
		// "class,offset" for the current phase, every later element is a holder class already
		// started, and the last one is the class in progress. The caller passes the returned
		// queryInfo back unchanged to continue where this call stopped.
		Vector allNeeded = findAllContHolderClasses(vault);
		// queryInfo must hold at least one String; an empty Vector makes elementAt(0) throw.
		String startingInfo = (String) queryInfo.elementAt(0);
		logger.debug("\n\n ====== ENTERING getAllRevaultableItems, startingInfo: " + startingInfo + "; allNeeded: " + allNeeded);
		Vector toBeProcessed = new Vector();
		// A resumed run first finishes the class that was in progress when the previous call ran
		// out of room.
		if (queryInfo.size() > 1) {
			toBeProcessed.addElement(queryInfo.lastElement());
		}
		for (int k = 0; k < allNeeded.size(); k++) {
			String holderClassName = (String) allNeeded.elementAt(k);
			// Skips classes already recorded in queryInfo, so each holder class is queued at most
			// once and finished classes are not read again.
			if (!queryInfo.contains(holderClassName) && (queryInfo.size() == 1 || queryInfo.size() > 1 && !holderClassName.equals(queryInfo.lastElement()))) {
				toBeProcessed.addElement(holderClassName);
			}
		}
		new QueryResult();
		logger.debug("ContentHolder classes for Vault: " + vault.getName() + ": toBeProcessed: " + toBeProcessed);
		Vector revaultableItems = new Vector();
		// With nothing collected yet this equals maxItems; a maxItems of zero or less skips the
		// loop and returns only queryInfo.
		int remaining = maxItems - revaultableItems.size();
		Enumeration holderClassEnum = toBeProcessed.elements();
		while (holderClassEnum.hasMoreElements() && remaining > 0) {
			String holderClassName = (String) holderClassEnum.nextElement();
			// On the first visit to a class it is recorded and restarted at the StreamData phase
			// with offset 0. A resumed class is already in queryInfo, so its saved phase and
			// offset in element 0 are kept.
			if (!queryInfo.contains(holderClassName)) {
				queryInfo.addElement(holderClassName);
				queryInfo.setElementAt("wt.content.StreamData,0", 0);
			}
			Class holderClass;
			try {
				holderClass = Class.forName(holderClassName.trim());
			} catch (ClassNotFoundException e) {
				throw new WTException(e);
			}
			// Each class is read in two phases, StreamData before FvItem; a resumed class whose
			// element 0 already names FvItem goes straight to the second phase.
			if (((String) queryInfo.elementAt(0)).startsWith("wt.content.StreamData")) {
				getAllRevaultableItems(vault, holderClass, queryInfo, revaultableItems, "wt.content.StreamData", maxItems, remaining);
				// Example: maxItems 100 and 60 StreamData items found leaves 40, so the FvItem
				// phase starts at offset 0 and may add at most 40 more.
				remaining = maxItems - revaultableItems.size();
				// When the limit is hit during StreamData, element 0 is left as the helper set it
				// so the next call resumes that phase.
				if (remaining > 0) {
					queryInfo.setElementAt("wt.fv.FvItem,0", 0);
				}
			}
			if (remaining > 0) {
				getAllRevaultableItems(vault, holderClass, queryInfo, revaultableItems, "wt.fv.FvItem", maxItems, remaining);
				remaining = maxItems - revaultableItems.size();
			}
		}
		// The returned Vector is the items followed by queryInfo as its last element; callers must
		// strip it before using the items.
		revaultableItems.addElement(queryInfo);
		logger.debug(" ====== leaving getAllRevaultableItems...size of returned: " + revaultableItems + "; queryInfo: " + queryInfo);
		return revaultableItems;
	}

	@Override
	public String[] getFileLists(FvMount mount) throws WTException {
		String path = mount.getPath();
		File file = new File(path);
		// File.list can still return null if the directory cannot be read.
		if (file.exists() && file.isDirectory())
			return file.list();
		else {
			logger.error("The mount folder: \"" + file.getAbsolutePath() + "\" does not exist, or is not a directory.");
			// Resource key 44 takes the absolute path as its only argument.
			throw new WTException("wt.fv.fvResource", fvResource.MOUNT_FOLDER_MISSING, new Object[] { file.getAbsolutePath() });
		}
	}

    /**
     * Returns the validator's result, 0 when there is nothing to validate, and -2 when validation
     * ran but a folder of a vault on the host's site has no mount on this host.
     */
    @Override
    public int validateRelatedFvMounts(FvHost fvHost, boolean userFullSearchFolder, boolean notify) throws WTException {
        int retVal = 0; 

        Object cxtList = null;
        QuerySpec qs;
        // Step 1: check if this is a default node
        if (FvClusterServerHelper.isDefaultNode(fvHost)) {
            // Step 1.1: Get all the nodes, with all the mounts.
            qs = FvClusterServerHelper.getSpecForAllClusterMounts(fvHost.getSite());
            // A default node with no cluster spec returns 0 before the missing-mount check runs.
            if (qs == null) {
                return retVal;
            }
        } else {
            // Step 1.2: Query to get all mounts only on the particular host being iterated over.
            qs = new QuerySpec(FvMount.class);
            SearchCondition sc = new SearchCondition(FvMount.class, "roleBObjectRef.key.id", "=", PersistenceHelper
                    .getObjectIdentifier(fvHost).getId());
            qs.appendWhere(sc);
        }
        // Step 2: Based on either specs set above, get all the mounts!!!
        QueryResult mountsToValidateQR = PersistenceHelper.manager.find(qs);

        // Stays 1 while every folder has a mount and becomes 0 once a missing pair is found; 0
        // later forces the result to -2.
        int sucess = 1;
		boolean mountExistencePassed = true;
		try {
			// checking for at least one mount from each folder.

			// The folder/host pairs of the host minus the pairs joined by an
			// existing mount give the folders that were not mounted on the host.

			CompoundQuerySpec qsMinus = new CompoundQuerySpec();
			// MINUS compares the selected columns, folder name and host name, so a pair counts as
			// mounted when any mount joins a folder and host with those same names.
			qsMinus.setSetOperator(SetOperator.MINUS);
			qsMinus.setAdvancedQueryEnabled(true);
			qsMinus.setIncludeNestedParantheses(true);

			QuerySpec fileFolderSubSpec = new QuerySpec();
			fileFolderSubSpec.setAdvancedQueryEnabled(true);

			//------------------------------- 1st part of the minus spec
			// Firstly subquery that grabs all filefolders and fvhosts
			boolean FALSE = false;
			int idxFileFolderSubSpec = fileFolderSubSpec.appendClassList(FileFolder.class, FALSE);
			int idxFvHostSubSpecA = fileFolderSubSpec.appendClassList(FvHost.class, FALSE);
			int idxSiteSubSpecA = fileFolderSubSpec.appendClassList(Site.class, FALSE);
			int idxVaultSubSpecA = fileFolderSubSpec.appendClassList(Vault.class, FALSE);

			// Slap the file folder names and FvHostNames
			fileFolderSubSpec.appendSelectAttribute("name", idxFileFolderSubSpec, false);
			fileFolderSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecA, false);

			/*
			 * Condition 1: FvHost.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc1FileFolderSubSpecA = new SearchCondition(FvHost.class, "siteReference.key.id",
			        Site.class, "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc1FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, idxSiteSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 2: FileFolder.vaultReference.key.id =
			 * Vault.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc2FileFolderSubSpecA = new SearchCondition(FileFolder.class, "vaultReference.key.id",
			        Vault.class, "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc2FileFolderSubSpecA, new int[] { idxFileFolderSubSpec, idxVaultSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 3: Vault.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc3FileFolderSubSpecA = new SearchCondition(Vault.class, "siteReference.key.id", Site.class,
			        "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc3FileFolderSubSpecA, new int[] { idxVaultSubSpecA, idxSiteSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 4: Restrict to the given FvHost.
			 */
			SearchCondition sc4FileFolderSubSpecA = new SearchCondition(FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id",
			        "=", new Long(PersistenceHelper.getObjectIdentifier(fvHost).getId()));
			// -1 marks the constant side of the condition, which has no class in the spec.
			fileFolderSubSpec.appendWhere(sc4FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, -1 });

			//------------------------------- 2nd part of the minus spec

			QuerySpec mountSubSpec = new QuerySpec();
			mountSubSpec.setAdvancedQueryEnabled(true);

			int idxMountSubSpec = mountSubSpec.appendClassList(FvMount.class, FALSE);
			int idxFileFolderSubSpecB = mountSubSpec.appendClassList(FileFolder.class, FALSE);
			int idxFvHostSubSpecB = mountSubSpec.appendClassList(FvHost.class, FALSE);
			int idxSiteSubSpecB = mountSubSpec.appendClassList(Site.class, FALSE);
			int idxVaultSubSpecB = mountSubSpec.appendClassList(Vault.class, FALSE);

			// Slap the file folder names, and FvHostNames
			mountSubSpec.appendSelectAttribute("name", idxFileFolderSubSpecB, false);
			mountSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecB, false);

			/*
			 * Condition 1: FvMount.roleAObjectRef.key.id =
			 * FileFolder.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc1MountSubSpecB = new SearchCondition(FvMount.class, "roleAObjectRef.key.id",
			        FileFolder.class, "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc1MountSubSpecB, new int[] { idxMountSubSpec, idxFileFolderSubSpecB });
			mountSubSpec.appendAnd();

			/*
			 * Condition 2: FvMount.roleBObjectRef.key.id =
			 * FvHost.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc2MountSubSpecB = new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc2MountSubSpecB, new int[] { idxMountSubSpec, idxFvHostSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 3: FileFolder.vaultReference.key.id =
			 * Vault.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc3MountSubSpecB = new SearchCondition(FileFolder.class, "vaultReference.key.id",
			        Vault.class, "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc3MountSubSpecB, new int[] { idxFileFolderSubSpecB, idxVaultSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 4: Vault.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc4MountSubSpecB = new SearchCondition(Vault.class, "siteReference.key.id", Site.class,
			        "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc4MountSubSpecB, new int[] { idxVaultSubSpecB, idxSiteSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 5: Restrict to the given FvHost.
			 */
			SearchCondition sc5MountSubSpecB = new SearchCondition(FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id",
			        "=", new Long(PersistenceHelper.getObjectIdentifier(fvHost).getId()));
			// Kept matching the first part's restriction so both sides of the MINUS cover the same
			// host.
			mountSubSpec.appendWhere(sc5MountSubSpecB, new int[] { idxFvHostSubSpecB, -1 });

			//------------------------------- Append the 2 subqueries to the
			// minus spec

			// the first subquery
			qsMinus.addComponent(fileFolderSubSpec);
			// the second subquery
			qsMinus.addComponent(mountSubSpec);

			QueryResult uncreatedMountsQR = PersistenceServerHelper.manager.query(qsMinus);

			if (uncreatedMountsQR != null) {
				while (uncreatedMountsQR.hasMoreElements()) {
					Object fileFolderWithNoMount[] = (Object[]) uncreatedMountsQR.nextElement();
					// Rows are expected as [folder name, host name], in the order of the two
					// appendSelectAttribute calls; rows of any other shape are ignored.
					if (fileFolderWithNoMount != null && fileFolderWithNoMount.length == 2) {
						// The header is logged only for the first missing pair; later pairs are
						// listed under it.
						if (mountExistencePassed) {
							sucess = 0;
							logger.error("Mount is not created corresponding to :: ");
						}
						mountExistencePassed = false;
						String fileFolderToWarnOn = (String) fileFolderWithNoMount[0];
						String fvHostToWarnOn = (String) fileFolderWithNoMount[1];
						logger.error("\t Folder : " + fileFolderToWarnOn + "& \t Host   : " + fvHostToWarnOn);
					}
				}
				if (mountExistencePassed == false)
					logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");

			}
		} catch (WTPropertyVetoException e) {
			logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

		HashMap vaultsfilesToUpdate = getMountsForValidation(mountsToValidateQR, false);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // No mounts to validate gives 0 even when folders lacking mounts were logged above.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, false);
            } catch (Exception ex) {
                throw new WTException(ex);
            }


            //check for exitence of mounts to validating...
            if (sucess == 0) {
                // The missing-mount result overrides whatever the validator returned.
                retVal = -2;
            }
		}
		return retVal;
	}

	
    /**
     * Validates only the given mount; a mount on the default node of a cluster is not checked and
     * yields 1.
     */
    @Override
    public int validateRelatedFvMounts(FvMount mount, boolean userFullSearchFolder, boolean notify) throws WTException {
        int retVal = 0;
        FvHost fvHost = mount.getHost();
        if (FvClusterServerHelper.isDefaultNode(fvHost)) {
            // Mounts on the default node of a cluster are not validated one by one.
            return 1;
        }

        HashMap vaultsfilesToUpdate = getMountsForValidation(mount);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // Returns 0 when the map holds no mounts.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, false);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }
        return retVal;
    }

    
    /**
     * Dispatches on the type of the first element only; the rest of the Vector is ignored. An
     * empty Vector makes firstElement throw NoSuchElementException.
     */
    @Override
    public int validateRelMounts(Vector objects, boolean userFullSearchFolder, boolean notify)
            throws WTException {
        Object o = objects.firstElement();
		
		// Calls go through the registered manager instance rather than this object.
		wt.fv.StandardFvService service = (wt.fv.StandardFvService) wt.services.ManagerServiceFactory.getDefault().getManager(
				wt.fv.StandardFvService.class);
		if (service != null) {
			if (o instanceof Vault)
				return service.validateRelatedFvMounts((Vault) o, userFullSearchFolder, notify);
			else if (o instanceof wt.fv.FvMount)
				return service.validateRelatedFvMounts((wt.fv.FvMount) o, userFullSearchFolder, notify);
			else if (o instanceof FileFolder)
				return service.validateRelatedFvMounts((FileFolder) o, userFullSearchFolder, notify);
			else if (o instanceof wt.fv.FvHost)
				return service.validateRelatedFvMounts((wt.fv.FvHost) o, userFullSearchFolder, notify);
			else if (o instanceof Site)
				return service.validateRelatedFvMounts((Site) o, userFullSearchFolder, notify);
		}
		
		// Returns -1 when no manager is registered or the first element is none of the five
		// handled types.
		return -1;
	}

    
    /**
     * Same missing-mount check as the host version but over every non-default host of the site,
     * then validates all mounts whose host is on the site; -2 again marks missing mounts.
     */
    @Override
    public int validateRelatedFvMounts(Site site, boolean userFullSearchFolder, boolean notify)
            throws WTException {
    	    	
        int retVal = 0;
        
        //check for existence of necessary mounts
        int status = 1;
        try {
            CompoundQuerySpec qsMinus = new CompoundQuerySpec();
            qsMinus.setSetOperator(SetOperator.MINUS);
            qsMinus.setAdvancedQueryEnabled(true);
            qsMinus.setIncludeNestedParantheses(true);

            QuerySpec fileFolderSubSpec = new QuerySpec();
            fileFolderSubSpec.setAdvancedQueryEnabled(true);

            //------------------------------- 1st part of the minus spec
            // Firstly subquery that grabs all filefolders and fvhosts
            boolean FALSE = false;
            int idxFileFolderSubSpec = fileFolderSubSpec.appendClassList(FileFolder.class, FALSE);
            int idxFvHostSubSpecA = fileFolderSubSpec.appendClassList(FvHost.class, FALSE);
            int idxSiteSubSpecA = fileFolderSubSpec.appendClassList(Site.class, FALSE);

            int idxVaultSubSpecA = fileFolderSubSpec.appendClassList(Vault.class, FALSE);

            // Slap the file folder names and FvHostNames
            fileFolderSubSpec.appendSelectAttribute("name", idxFileFolderSubSpec, false);
            fileFolderSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecA, false);

            /*
             * Condition 1: FvHost.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc1FileFolderSubSpecA = new SearchCondition(FvHost.class, "siteReference.key.id",
                                                                Site.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc1FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, idxSiteSubSpecA });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 2: FileFolder.vaultReference.key.id =
             * Vault.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc2FileFolderSubSpecA = new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc2FileFolderSubSpecA, new int[] { idxFileFolderSubSpec, idxVaultSubSpecA });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 3: Vault.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc3FileFolderSubSpecA = new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc3FileFolderSubSpecA, new int[] { idxVaultSubSpecA, idxSiteSubSpecA });
            fileFolderSubSpec.appendAnd();
            
            /*
             * Condition 4: Restrict to the given site.
             */
            SearchCondition sc4FileFolderSubSpecA = new SearchCondition(Site.class, "thePersistInfo.theObjectIdentifier.id", "=",
            new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
            fileFolderSubSpec.appendWhere(sc4FileFolderSubSpecA, new int[] { idxSiteSubSpecA, -1 });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 5: To make sure that default node is not returned.
             */
            SearchCondition sc6FileFolderSubSpecA = new SearchCondition(FvHost.class, "hostType", "<>",
            FvHostType.DEFAULT);
            fileFolderSubSpec.appendWhere(sc6FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, -1 });

            //------------------------------- 2nd part of the minus spec

            QuerySpec mountSubSpec = new QuerySpec();
            mountSubSpec.setAdvancedQueryEnabled(true);

            int idxMountSubSpec = mountSubSpec.appendClassList(FvMount.class, FALSE);
            int idxFileFolderSubSpecB = mountSubSpec.appendClassList(FileFolder.class, FALSE);
            int idxFvHostSubSpecB = mountSubSpec.appendClassList(FvHost.class, FALSE);
            int idxSiteSubSpecB = mountSubSpec.appendClassList(Site.class, FALSE);
            int idxVaultSubSpecB = mountSubSpec.appendClassList(Vault.class, FALSE);

            // Slap the file folder names, and FvHostNames
            mountSubSpec.appendSelectAttribute("name", idxFileFolderSubSpecB, false);
            mountSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecB, false);

            /*
             * Condition 1: FvMount.roleAObjectRef.key.id =
             * FileFolder.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc1MountSubSpecB = new SearchCondition(FvMount.class, "roleAObjectRef.key.id",
                                                                FileFolder.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc1MountSubSpecB, new int[] { idxMountSubSpec, idxFileFolderSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 2: FvMount.roleBObjectRef.key.id =
             * FvHost.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc2MountSubSpecB = new SearchCondition(FvMount.class, "roleBObjectRef.key.id",
                                                                FvHost.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc2MountSubSpecB, new int[] { idxMountSubSpec, idxFvHostSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 3: FileFolder.vaultReference.key.id =
             * Vault.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc3MountSubSpecB = new SearchCondition(FileFolder.class, "vaultReference.key.id",
                                                                Vault.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc3MountSubSpecB, new int[] { idxFileFolderSubSpecB, idxVaultSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 4: Vault.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc4MountSubSpecB = new SearchCondition(Vault.class, "siteReference.key.id",
                                                                Site.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc4MountSubSpecB, new int[] { idxVaultSubSpecB, idxSiteSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 5: Restrict to the given site.
             */
            SearchCondition sc5MountSubSpecB = new SearchCondition(Site.class,
                    "thePersistInfo.theObjectIdentifier.id", "=",
                    new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
            mountSubSpec.appendWhere(sc5MountSubSpecB, new int[] { idxSiteSubSpecB, -1 });
            mountSubSpec.appendAnd();

            /*
             * Condition 6: To make sure that default node is not returned.
             */
            SearchCondition sc6MountSubSpecB = new SearchCondition(FvHost.class, "hostType", "<>",
            FvHostType.DEFAULT);
            // Must match condition 5 of the first part; if only this side filtered the default
            // node, its mounted folders would be reported as missing.
            mountSubSpec.appendWhere(sc6MountSubSpecB, new int[] { idxFvHostSubSpecB, -1 });

            //------------------------------- Append the 2 subqueries to the
            // minus spec

            // the first subquery
            qsMinus.addComponent(fileFolderSubSpec);
            // the second subquery
            qsMinus.addComponent(mountSubSpec);

            QueryResult uncreatedMountsQR = PersistenceServerHelper.manager.query(qsMinus);

            if (uncreatedMountsQR != null) {
                while (uncreatedMountsQR.hasMoreElements()) {
                    Object fileFolderWithNoMount[] = (Object[]) uncreatedMountsQR.nextElement();
                    if (fileFolderWithNoMount != null && fileFolderWithNoMount.length == 2) {
                        if (status == 1) {
                            status = 0;
                            logger.error("Mount is not created corresponding to :: ");
                        }
                        String fileFolderToWarnOn = (String) fileFolderWithNoMount[0];
                        String fvHostToWarnOn = (String) fileFolderWithNoMount[1];
                        logger.error("\t Folder :" + fileFolderToWarnOn + "& \t Host   :" + fvHostToWarnOn);
                    }
                }
                if (status == 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }
        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }
        
        
        //now validate the remaining mounts
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled( true);
        int fvmountIdx = qs.addClassList( FvMount.class, true);
		// FvHost is only joined on, not selected.
		int fvhostIdx = qs.addClassList( FvHost.class, false);
		
		qs.appendWhere( new SearchCondition( FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"),
			fvmountIdx, fvhostIdx);			
		qs.appendAnd();
		qs.appendWhere( new SearchCondition( FvHost.class, "siteReference.key.id", "=",
			PersistenceHelper.getObjectIdentifier(site).getId()), fvhostIdx, -1);
			
        QueryResult mountedFiles = PersistenceHelper.manager.find( qs);
        HashMap vaultsfilesToUpdate = getMountsForValidation(mountedFiles, true);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // Returns 0 without validation when the site has no mounts, even if missing mounts
            // were logged.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, true);
            } catch (Exception e) {
                throw new WTException(e);
            }
            
            //check for existence of mounts
            if (status == 0) {
                retVal = -2;
            }
        }
        return retVal;
    }

	
	@Override
	public Collection getRootFolders(Vault vault) throws WTException {
		QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
		// RootFolder is the first class and the only one selected, so each row holds it at index
		// 0. The Vault class only serves the join.
		int classListIndex = qs.appendClassList(RootFolder.class, true);
		int vaultClassIndex = qs.appendClassList(Vault.class, false);
		qs.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=",
									PersistenceHelper.getObjectIdentifier(vault).getId()) , vaultClassIndex);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"),
									classListIndex, vaultClassIndex);
		// Ascending seqNumber order is the order in which root folders are returned.
		qs.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false),qs.getFromClause().getPosition(RootFolder.class));
		logger.debug("getRootFolders: Query="+qs);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		ArrayList rootFolderList = new ArrayList();
		while (qr.hasMoreElements()) {
			Object[] array = (Object []) qr.nextElement();
			RootFolder rc = (RootFolder)array[0];
			rootFolderList.add(rc);
		}
		return rootFolderList;
	}

	@Override
	public RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder,
			String absoluteHostPath, boolean managedRootFolder)
			throws WTException {
		return mountRootFolder(fvHost, rootFolder, absoluteHostPath, managedRootFolder, false);
	}

	
	public RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder,
			String absoluteHostPath, boolean managedRootFolder, boolean inWTClient)
			throws WTException {
		RootMount newRootMount = null;
		FvProperties.getInfoLogger().info("Mounting root folder " + rootFolder.getName() + " on " + fvHost.getHostName());
		// Cluster nodes are mounted only through their default node; only the inWTClient path may
		// target a node directly.
		if(FvClusterServerHelper.isClusterNode(fvHost) && !inWTClient)
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		Transaction tx = new Transaction();
		
		try {
			validateMountPath(absoluteHostPath);
			tx.start();
			// The root folder and host are locked before the mount row is created, so concurrent
			// mounts of the pair are serialized.
			PersistenceServerHelper.manager.lock(rootFolder);
			PersistenceServerHelper.manager.lock(fvHost);
			
			Vault vault = rootFolder.getVault();
			
			RootMount rootMount = RootMount.newRootMount(fvHost, rootFolder);
			rootMount.setPath(absoluteHostPath);
			rootMount.setLocal(managedRootFolder);
			validateRootMount(rootMount);
			newRootMount = (RootMount) PersistenceHelper.manager.save(rootMount);
			
			// A mount on the default node is copied to every cluster host with the same path and
			// local flag. The copies are saved in one batch inside the same transaction.
			if(FvClusterServerHelper.isDefaultNode(fvHost))
			{
				WTCollection hosts = FvClusterServerHelper.getAllClusterHosts(fvHost.getSiteReference().getObjectId());
				if(hosts.size() > 0)
				{
					Iterator hostIterator = hosts.persistableIterator();
					WTHashSet clusterMounts = new WTHashSet();
					while(hostIterator.hasNext())
					{
						FvHost childHost = (FvHost)hostIterator.next();
						PersistenceServerHelper.manager.lock(childHost);
						rootMount = RootMount.newRootMount(childHost, rootFolder);
						rootMount.setPath(absoluteHostPath);
						rootMount.setLocal(managedRootFolder);
						validateRootMount(rootMount);
						clusterMounts.add(rootMount);
					}
					PersistenceHelper.manager.save(clusterMounts);
				} else 
				{
					// The default node's own mount is still saved when no cluster hosts are found.
					logger.error("No hosts in cluster !!!,most probably all are standalone  ");
				}
			}
				
			//validate the host
			FvMountStatus hostStatus = null;
			
			// A missing context flag counts as false, so validation runs unless a caller set it
			// explicitly.
			MethodContext currentMethodServerContext = MethodContext.getContext();
			Boolean skipMountValdationAtStartup = (Boolean)currentMethodServerContext.get("skipMountValdationAtStartup");
			skipMountValdationAtStartup = (skipMountValdationAtStartup  == null) ? Boolean.FALSE : (Boolean) currentMethodServerContext.get("skipMountValdationAtStartup");
			if (!skipMountValdationAtStartup)
			{
				try{
					// Any failure during validation is reported as UNKNOWN. Any status other than
					// VALID aborts, and the rollback also removes the mounts saved above.
					hostStatus = validateRootMount(rootFolder, newRootMount);
				}catch(WTException e)
				{
					throw new WTException("wt.fv.fvResource", invalidMountKey(FvMountStatus.UNKNOWN), null);
				}
				if(!hostStatus.equals(FvMountStatus.VALID))
				{
					throw new WTException("wt.fv.fvResource", invalidMountKey(hostStatus), null);
				}
			}
			else
				logger.debug("In StandardFvService.mountRootFolder : "
						+ "Skipping mount validation as value of " 							
						+ "SKIP_MOUNT_VALIDATION_AT_STARTUP" 
						+ " is " + skipMountValdationAtStartup);
			//create new mount to ff
			QueryResult qs = PersistenceHelper.manager.navigate(rootFolder, "fileFolder", RootFolderFileFolderLink.class);
			// The auto folder is only created once the root folder has no file folders and every
			// non-default host of the site has a mount to it. The default node's host and mount
			// are left out of both counts.
			if (qs.size() == 0){
				int childMountCount=0;
				Enumeration e = getAllHosts((fvHost).getSite());
				while(e.hasMoreElements())
				{
					FvHost tmphost=(FvHost)e.nextElement();
					if(FvClusterServerHelper.isDefaultNode(tmphost))
						continue;
					childMountCount++;
				}
				Vector v = getMountsToRootFolder(rootFolder);
				for(int i=0;i<v.size();i++)
				{
					RootMount tmphost=(RootMount)v.get(i);
					if(FvClusterServerHelper.isDefaultNode(tmphost.getHost()))
						v.remove(tmphost);
				}
				if(childMountCount==v.size() )
				{
				      // automatically create a folder with root folder name
				    if (vault.getSite().isLocalMaster()){
					try {
						addLocalAutoFolder(rootFolder);
					} catch(WTException e0){
						throw new WTException("wt.fv.fvResource", fvResource.AUTO_FOLDER_FAILED, new Object[] {absoluteHostPath });						
					}
					} else {
						logger.debug("Broadcasting Config...");
						MasterHelper.service.broadcastConfig(vault.getSite());
						logger.debug("Broadcasting Config...Done.");
						try {
							addRemoteAutoFolder(vault, rootFolder);
						} catch(WTException e0){
							throw new WTException("wt.fv.fvResource", fvResource.REMOTE_AUTO_FOLDER_FAILED, new Object[] { rootFolder.getName(), absoluteHostPath });
						}
					}
				}
			}
			// This result was read before any auto folder was created, so only already existing
			// file folders are mounted here. Each is mounted at root path + separator + folder
			// name, e.g. "/v/rf" + "/" + "ff1".
			while(qs.hasMoreElements())
			{
				FileFolder fileFolder = (FileFolder) qs.nextElement();
				getFvService().mountFolder(fvHost, fileFolder, newRootMount.getPath() + File.separator + fileFolder.getName(), managedRootFolder,inWTClient);
			}
			// Clearing tx marks the commit, so the finally block rolls back only on failure.
			tx.commit();
			tx = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}  catch (WTException e) {
			logger.error(e.getLocalizedMessage());
			WTMessage wtm = new WTMessage("wt.fv.fvResource", fvResource.ROOT_MOUNT_FAILED, new Object[] {rootFolder.getName() });
			throw new WTException(e, wtm);
		}finally {
			if(tx != null) tx.rollback();
		}
		return newRootMount;
	}

    @Override
    public RootFolder createRootFolder(Vault vault, FvHost rootHost, String hostLocation)
            throws WTException
    {
		Site site = vault.getSite();
		// status 2: site is not online
		if(site.getStatus() == 2) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is not online");
			throw new WTException("wt.fv.fvResource", fvResource.SITE_NOT_ONLINE, new Object[] { site.getName() });			
		}		
		if(site.isReadOnly()) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is set to read only");
			throw new WTException("wt.fv.fvResource", fvResource.SITE_READ_ONLY, new Object[] { site.getName() });			
		}		
       
		Transaction trxn = new Transaction();
        try {
            // Creating and mounting share this transaction, so a failed mount also undoes the new
            // root folder.
            trxn.start();

            // create root folder object
            RootFolder rootFolder = FvHelper.service.createRootFolder(vault);	
            
            //mount root folder on host
            FvHelper.service.mountRootFolder(rootHost, rootFolder, hostLocation, false);
            
            trxn.commit();
            trxn = null;
            
            //update valid folders count
            int rootFolderCount = getValidFolderCountFromCache(vault);
            if (rootFolderCount != -1)
            	putValidFolderCountInCache(vault, rootFolderCount + 1);
            return rootFolder;
        }
        catch(WTException e)
        {
        	logger.error("Root Folder Creation failed. " +e.getLocalizedMessage(), e);
        	// Every failure surfaces as message 40; the detail goes only to the log.
        	throw new WTException("wt.fv.fvResource", fvResource.SERVICE_NOT_AVAILABLE, null);
        }
        finally {
            if(trxn != null)
                trxn.rollback();            
        }
    }

    
    @Override
    public RootFolder createRootFolder(Vault vault)
            throws WTException
    {
		Site site = vault.getSite();
		// status 2: site is not online
		if(site.getStatus() == 2) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is not online");
			throw new WTException("wt.fv.fvResource", fvResource.SITE_NOT_ONLINE, new Object[] { site.getName() });			
		}		
		if(site.isReadOnly()) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is set to read only");
			throw new WTException("wt.fv.fvResource", fvResource.SITE_READ_ONLY, new Object[] { site.getName() });			
		}		

        boolean suffix = true;
        
        RootFolder rootFolder = RootFolder.newRootFolder();

        try {

            // A sequence number of -1 requests the next free number, and addRootFolder appends it
            // to this name.
            rootFolder.setName(vault.getName() + "_" + "RootFolder");
            rootFolder.setDomainRef(vault.getDomainRef());
            rootFolder.setSeqNumber(-1);
            rootFolder.setEnabled(true);
            rootFolder.setReadOnly(false);
            rootFolder = addRootFolder(vault, rootFolder, suffix);
        }
        catch(WTPropertyVetoException e)
        {logger.error(e.getLocalizedMessage(), e);}
        
        return rootFolder;
    }

    
	@Override
	public Vector getSiteRootMounts(Site site) throws WTException
	{
		Vector rootMounts = new Vector();
		QuerySpec qs = new QuerySpec();
		int mountClassIndex = qs.addClassList(RootMount.class, true);
		int fvClassIndex = qs.addClassList(FvHost.class, false);
		qs.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(site).getId()), fvClassIndex, -1);
		qs.appendAnd();
		// The join uses the host side of the mount link. Every root mount on any host of the site
		// is returned, and the vector is empty if there are none.
		qs.appendWhere(new SearchCondition(FvHost.class, "thePersistInfo.theObjectIdentifier.id",
				RootMount.class, "roleAObjectRef.key.id"),
					fvClassIndex, mountClassIndex);

		QueryResult qr = PersistenceHelper.manager.find(qs);
		// collect the root mount from each result row

		while (qr.hasMoreElements()) {
			Object[] objArr = (Object[])qr.nextElement();
			rootMounts.addElement(objArr[mountClassIndex]);
		}
		qs=null;
		return rootMounts;
	}

	 @Override
	 public RootFolder addRootFolder(Vault vault, RootFolder rootFolder, boolean appendSuffix)
	            throws WTException
	    {
	        Transaction trxn;
	        
	        
	        int rfSequenceNumber = rootFolder.getSeqNumber();

	        trxn = new Transaction();
	        RootFolder myRootFolder = null;
	        try {

	            trxn.start();
	            
	            // The vault lock serializes concurrent adds on the same vault, so the collision
	            // scan and renumbering see a stable set of sequence numbers.
	            PersistenceServerHelper.manager.lock(vault);


	            // first determine if there will be conflicting sequence
	            // numbers

	            QuerySpec spec = new QuerySpec(RootFolder.class);

	            spec.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", "=", PersistenceHelper
	                    .getObjectIdentifier(vault).getId()));
	            spec.appendAnd();
	            spec.appendWhere(new SearchCondition(RootFolder.class, "seqNumber", ">=", rootFolder
	                    .getSeqNumber()));
	            spec.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false),spec.getFromClause().getPosition(RootFolder.class));
	            QueryResult result = PersistenceHelper.manager.find(spec);
	            logger.debug("addRootFolder: " + spec);
	            RootFolder rf;
	            int newsq = 0;
	            int maxRf = 0;
	            int nextSeqNumber = rfSequenceNumber;
	            while (result.hasMoreElements()) {
	                rf = (RootFolder) result.nextElement();
	                maxRf = rf.getSeqNumber();

	                // Rows arrive in ascending seqNumber order, starting at the requested number.
	                // A folder holding the requested number is pushed up by one, and nextSeqNumber follows it
	                // so the next folder is pushed too. For example, requesting 2 with existing 2,
	                // 3, 5 moves 2→3 and 3→4, and leaves 5 alone. A zero or negative request never
	                // shifts anything.
	                if (nextSeqNumber > 0 && nextSeqNumber == maxRf) {
	                    // Collision

	                    newsq = rf.getSeqNumber() + 1;
	                    rf.setSeqNumber(newsq);
	                    rf = (RootFolder) PersistenceHelper.manager.save(rf);
	                    nextSeqNumber = newsq;
	                }
	            }

	            // A negative number asks for the next free slot: maxRf holds the last, and so
	            // highest, number read. With folders 1, 2, 4 the new folder gets 5; with none it
	            // gets 1.
	            if (rfSequenceNumber < 0) {
	                int nextSeqNbr = maxRf + 1;
	                rootFolder.setSeqNumber(nextSeqNbr);
	            }
	            try {

	                rootFolder.setVaultReference(ObjectReference.newObjectReference(vault));
	                
	                if (appendSuffix) {
	                    // The suffix uses the final sequence number. For example, "V_RootFolder"
	                    // placed at 4 becomes "V_RootFolder_4".
	                    rootFolder.setName(rootFolder.getName() + "_" + rootFolder.getSeqNumber());
	                }
	                else {
	                    rootFolder.setName(rootFolder.getName());
	                }
	            } catch (WTPropertyVetoException e) {
				logger.error(e.getLocalizedMessage(), e);	          
	            }
	            myRootFolder = (RootFolder) PersistenceHelper.manager.save(rootFolder);
	            
	            trxn.commit();
	            trxn = null;

	        } finally {
	            if (trxn != null) {
	                trxn.rollback();
	            }
	        }
	        return myRootFolder;
	    }

	

	@Override
	public Hashtable findAllContHolderClasses(Class domain) throws WTException {
		Hashtable contentHolderHierarchy = new Hashtable();
		//create this to support query class as null
		Vector contentHolderClasses = new Vector();
		// Only concrete descendants of ContentHolder are kept; a null domain accepts all of them.
		ClassInfo classInfo = WTIntrospector.getClassInfo("wt.content.ContentHolder");
		ClassInfo allDescendentContentHolderClasses[] = classInfo.getDescendentInfos();
		for(int i=0; i<allDescendentContentHolderClasses.length; i++) {
			ClassInfo interestingClassInfo = allDescendentContentHolderClasses[i];
			Class conHolderClsToCheck = interestingClassInfo.getConcreteClass();
			if(conHolderClsToCheck != null && (domain == null ||  domain.isAssignableFrom(conHolderClsToCheck) )) {
				addDescendent(contentHolderHierarchy, interestingClassInfo, conHolderClsToCheck);
				contentHolderClasses.add(conHolderClsToCheck.getName());
			}
		}
		// Under this key goes a flat list of every matching class name, next to the hierarchy
		// built by addDescendent.
		contentHolderHierarchy.put("wt.fc.WTObject", contentHolderClasses);
		return contentHolderHierarchy;
	}

	
	
	@Override
	public void updateRootMount(RootMount rootMount, String absoluteHostPath) throws WTPropertyVetoException, WTException {		
		RootFolder  rootFolder = rootMount.getRootFolder();	
		FvHost host = rootMount.getHost();
		if(FvClusterServerHelper.isClusterNode(host))
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		
		boolean isClusteredSystem = FvClusterServerHelper.isDefaultNode(host);
		Transaction trx = new Transaction();
		try {
			
			// The path length is checked before the transaction starts, so nothing is locked or
			// written for a path that is too long.
			if(!InterSvrComHelper.isFilePathLengthValid(absoluteHostPath)){
                throw new WTException("wt.clients.filevault.filevaultResource", "526", null);
			}  
			trx.start();
			// Updating RootMount  attribute path 
			RootMount restoredMount;
			if(isClusteredSystem)
			{
				WTHashSet cluster = FvClusterServerHelper.getAllClusterMounts(host.getSite(), rootFolder);
				if(cluster.size() == 0)
					logger.error("Only updating default mount,no cluster nodes present");
				
				// The default mount is added to the cluster set, so all mounts get the new path in
				// one save. The mount to validate is then taken from the saved set.
				cluster.add(rootMount);
				Iterator i = cluster.persistableIterator();
				while(i.hasNext())
				{
					RootMount mount = (RootMount) i.next();
					mount.setPath(absoluteHostPath);
				}
				cluster = (WTHashSet) PersistenceHelper.manager.save(cluster);
				restoredMount = (RootMount) cluster.getReference(rootMount).getObject() ;
				
			} else
			{
				rootMount.setPath(absoluteHostPath);
				restoredMount = (RootMount) PersistenceHelper.manager.save(rootMount);
			}
		
			//validate the host		
			FvMountStatus hostStatus = null;
			try{
				hostStatus = validateRootMount(rootFolder,restoredMount);
			}catch(WTException e)
			{
				throw new WTException("wt.fv.fvResource", invalidMountKey(FvMountStatus.UNKNOWN), null);
			}
			if(!hostStatus.equals(FvMountStatus.VALID))
			{
				throw new WTException("wt.fv.fvResource", invalidMountKey(hostStatus), null);
			}
					
			//update all mounts for child file folders to root folder
			QueryResult qs = PersistenceHelper.manager.navigate(rootFolder, "fileFolder", RootFolderFileFolderLink.class);
			int qsSize = 0;			
			// With no result, qsSize stays 0 and the auto folder branch is used.
			if(qs != null)
				qsSize = qs.size();
			if (qsSize == 0){				
				int localMountCount=0;
				int totalMountCount=0;
				// Unlike mountRootFolder, this count includes the default host.
				Enumeration en = getAllHosts((host).getSite());
				while(en.hasMoreElements())
				{
					en.nextElement();	
					localMountCount=localMountCount+1;
				}
				Vector v = getMountsToRootFolder(rootFolder);
				totalMountCount=v.size();	
				try{
					if(localMountCount==totalMountCount )
					{
				      // automatically create a folder with root folder name
						Vault vault = rootFolder.getVault();
						if (vault.getSite().isLocalMaster()) {
							addLocalAutoFolder(rootFolder);
						} else if (vault instanceof ReplicaVault) {
							logger.debug("Broadcasting Config...");
							MasterHelper.service.broadcastConfig(vault.getSite());
							logger.debug("Broadcasting Config...Done.");
							addRemoteAutoFolder(vault, rootFolder);
						}
					}
				}catch (WTException e) {
					throw new WTException("wt.fv.fvResource", fvResource.AUTO_FOLDER_FAILED, new Object[] {absoluteHostPath });					
				}		
			}
		else {
				Enumeration e;
				e = qs;
				WTSet updatedMounts = new WTHashSet();
				Site localSite = InterSvrComHelper.service.getLocalSite();
				while(e.hasMoreElements())
				{
					FileFolder ff = (FileFolder)e.nextElement();
					WTHashSet mounts = null;
					if(FvClusterServerHelper.isDefaultNode(host))
					{
						mounts = FvClusterServerHelper.getAllClusterMounts(localSite,ff, true);
					} else
					{
						  FvMount mount = FvClusterServerHelper.getFvMount(ff, host);
						  if(mount != null)
						  {
						  mounts = new WTHashSet();
						  mounts.add(mount);
						  }
						  else
						  {
							logger.debug("No mount present for "+ff +" on host "+host);
						  }
					}
					if(mounts != null)
					{
						Iterator it = mounts.persistableIterator();
						while(it.hasNext())
						{
							FvMount fvm = (FvMount) it.next();
							String seperator = "\\";
							// The first entry of fileSeperators that occurs anywhere in the new
							// path is used, so list order matters. With no match the backslash
							// default stays.
							for(int idx = 0; idx < fileSeperators.size(); idx++){
					      		if(absoluteHostPath.lastIndexOf(fileSeperators.get(idx)) != -1)
					      		{
					      			seperator = fileSeperators.get(idx);
					      			break;
					      		}
					      	}	
					      	BackupedPath backupedPath;
					      	String folderName= ff.getName().toString();
					      	backupedPath = new BackupedPath(absoluteHostPath, folderName, seperator);
							String subfolderPath = backupedPath.getAbsolutePath();
	
							//update file folders mount path to its root folder.
							fvm.setPath(subfolderPath);
							// Mounts under the default node are marked VALID directly. The others
							// stay UNKNOWN until validateRelatedFvMounts checks them.
							if(FvClusterServerHelper.isDefaultNode(host))
								fvm.setStatus(FvMountStatus.VALID);
							else 
								fvm.setStatus(FvMountStatus.UNKNOWN);		      			      
							updatedMounts.add(fvm);
						}
					}
				}
				PersistenceHelper.manager.save(updatedMounts);				
				// validate child file folders now
				validateRelatedFvMounts(rootFolder);		      
			}
			trx.commit();
			trx = null;								
		} catch (WTException e) {				
			logger.error(e.getLocalizedMessage());
			WTMessage wtm = new WTMessage("wt.fv.fvResource", fvResource.ROOT_MOUNT_UPDATE_FAILED, new Object[] {rootFolder.getName() });
			throw new WTException(e, wtm);                       
		} finally {
			if(trx != null)
				trx.rollback();		
		}			
	}

	
	@Override
	public void unmountRootFolder(FvHost host, RootFolder folder) throws WTException {
		if(FvClusterServerHelper.isClusterNode(host))
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		Transaction trx = new Transaction();
		try {   
			trx.start();
			PersistenceServerHelper.manager.lock(folder);
			PersistenceServerHelper.manager.lock(host);			
			RootMount mount = getMountForRootFolder(folder, host);
			// Without a mount on this host nothing is removed, and the transaction is rolled back.
			if(mount == null)
				throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_MISSING, null);
			// File folder mounts are removed before the root mount they sit under is deleted.
			Enumeration en = getFvService().getAllFoldersForRootFolder(folder);
			if(en != null)
			{
				Object folderObj;
				while(en.hasMoreElements())
				{
					folderObj = en.nextElement();
					unmountFolder(host, (FileFolder)folderObj);
				}
			}
			// For the default host, every cluster host is locked first. The cluster mounts and the
			// default mount are then deleted together.
			if(host.getHostType().equals(FvHostType.DEFAULT)){
				WTHashSet mounts = null;				
				Site site = InterSvrComHelper.service.getLocalSite();
				WTCollection hosts = FvClusterServerHelper.getAllClusterHosts(site.getPersistInfo().getObjectIdentifier());
				Iterator hostIterator = hosts.persistableIterator();
				while(hostIterator.hasNext()) {
					FvHost childHost = (FvHost)hostIterator.next();
					PersistenceServerHelper.manager.lock(childHost);
				}
				mounts = FvClusterServerHelper.getAllClusterMounts(site, folder);
				logger.info("Deleting mounts on cluster nodes " + mounts.size());
				mounts.add(mount);				
				PersistenceHelper.manager.delete(mounts);
			} else
			{
				PersistenceHelper.manager.delete(mount);
			}
			trx.commit();
			trx = null;
		} finally {
			if(trx != null)
				trx.rollback();
		}		
	}

	@Override
	public RootFolder updateRootFolder(RootFolder rootFolder, boolean enabled, boolean readOnly) throws WTException {

		logger.trace("In updateRootFolder " + rootFolder.getName());
		Transaction trx = new Transaction();
		try {   
			trx.start();
			
			// After the lock, the root folder is reloaded so the flags are set on the stored
			// state, not on the caller's copy.
			PersistenceServerHelper.manager.lock(rootFolder, FvProperties.REVAULTING_LOCK_TIME, 1);
			
			RootFolder restoredRootFolder = (RootFolder)PersistenceServerHelper.manager.restore(rootFolder);
						
			try{
				restoredRootFolder.setEnabled(enabled);
				restoredRootFolder.setReadOnly(readOnly);
			} catch(WTPropertyVetoException wtve){
				throw new WTException(wtve);
			}
			
			PersistenceHelper.manager.save(restoredRootFolder);
			logger.trace("Updating RootFolder [" + restoredRootFolder.getName() + "] " + "ReadOnly = " + readOnly + ", Enabled = " + enabled);
			trx.commit();
			trx = null;
			return restoredRootFolder;
			
		} finally {
			if(trx != null)
				trx.rollback();
		}		
	}

    public String unsetOldDefaultTargetForSite(Site site) throws WTException {
        String vaultName = "";
        Object object = null;

        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            long refId = PersistenceHelper.getObjectIdentifier(site).getId();

            int classIndex1 = qs.addClassList(ReplicaVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(ReplicaVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=", refId));

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                // Only the first matching vault is cleared, and an empty name is returned when
                // none matches. A veto on the setter is logged and the vault is still saved.
                ReplicaVault vault = (ReplicaVault) ((Object[]) qr.nextElement())[0];
                vaultName = vault.getName();
                try {
                    vault.setDefaultTargetForSystemObjects(false);
                } catch (WTPropertyVetoException e) {
                    logger.error("", e);
                }
                PersistenceHelper.manager.save(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vaultName;
    }

    public ReplicaVault getDefaultTargetForSite(Site site) throws WTException {
        // A null site is logged and gives null rather than an exception.
        if (site == null) {
            logger.error("Wrong argument of the method getDefaultTargetVault: site = <" + site);
            return null;
        }
        ReplicaVault vault = null;

        long refId = PersistenceHelper.getObjectIdentifier(site).getId();
        VaultCache vaultCache = getVaultCache();
        // The cache is keyed by the site's object id and is consulted before the database.
        vault = vaultCache.getDefaultTargetForSite(refId);
        if (vault != null) {
            return vault;
        }
        // restoring from database
        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(ReplicaVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(ReplicaVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=", refId), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                vault = (ReplicaVault) ((Object[]) qr.nextElement())[0];
                // A null result is never cached, so a site without a default target queries the
                // database on every call.
                vaultCache.putDefaultTargetForSite(refId, vault);

                // With several default vaults for one site, the first row is kept and cached, and
                // the others are only reported.
                if (qr.hasMoreElements()) {
                    logger.error("getDefaultTargetForSite: The Site [" + site + "] can't have more then one Default target vault.");
                }
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vault;
    }

    public String unsetOldDefaultSysTarget() throws WTException {
        String vaultName = "";
        Object object = null;

        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(FvVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(FvVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                // Considers every FvVault and clears only the first flagged one. It returns an
                // empty string when there is none.
                FvVault vault = (FvVault) ((Object[]) qr.nextElement())[0];
                vaultName = vault.getName();
                try {
                    vault.setDefaultTargetForSystemObjects(false);
                } catch (WTPropertyVetoException e) {
                    logger.error("", e);
                }
                PersistenceHelper.manager.save(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vaultName;
    }

    public FvVault getDefaultSysTarget() throws WTException {
        FvVault vault = null;

        VaultCache vaultCache = getVaultCache();
        vault = vaultCache.getDefaultSystemTarget();
        if (vault != null) {
            return vault;
        }
        // restoring from database
        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(FvVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(FvVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                vault = (FvVault) ((Object[]) qr.nextElement())[0];
                // Only a found vault is cached. When none exists, the result is null and the next
                // call queries again.
                vaultCache.putDefaultSystemTarget(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vault;
    }

    public void addRecordedObjectHistory(Recordable obj, ChangeOperation operation, String comments) throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" --- In addRecordedObjectHistory -- Object : " + obj.getClass().getName() + " Operation : " + (operation != null? operation.toString() : "null") );
        }

        Recordable originalObject = obj;

        // operation is dereferenced here, so it must be non-null. For MODIFY, the object is
        // resolved again from its persisted identifier, and the result is compared with obj below.
        if (operation.equals(ChangeOperation.MODIFY)) {

            ReferenceFactory factory = new ReferenceFactory();
            String ref = PersistenceHelper.getObjectIdentifier(obj).toString();

            originalObject = (Recordable) factory.getReference(ref).getObject();
        }

        RecordedObjectHistory recHist = RecordedObjectHistory.newRecordedObjectHistory();
        try {
            if (comments == null) {
                // When no comments are given, the text of all current thread stack traces is
                // stored in their place.
                recHist.setComments(Thread.getAllStackTraces().toString());
            } else {
                recHist.setComments(comments);
            }
            recHist.setOperation(operation);
            recHist.setRecordedObject(obj);
            recHist.setInstance(getXML(obj));
            // The parent record is saved first, because each RecordedHistory row below refers to
            // it.
            recHist = (RecordedObjectHistory) PersistenceHelper.manager.save(recHist);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        if (operation.equals(ChangeOperation.MODIFY)) {

            Hashtable map = getChangedattributes(obj, originalObject);
            WTHashSet container = new WTHashSet();
            Enumeration changedAttributes = map.keys();
            while (changedAttributes.hasMoreElements()) {
                String attributeName = (String) changedAttributes.nextElement();
                // A Hashtable holds no null values, so previousValue is always non-null here.
                Object previousValue = map.get(attributeName);

                RecordedHistory history = RecordedHistory.newRecordedHistory();
                try {
                    history.setRecordedObject(obj);
                    history.setRecordHistoty(recHist);
                    history.setChangedAttribute(attributeName);
                    history.setPreviousState(previousValue.toString());
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                container.add(history);
            }
            // All changed-attribute rows go in one batch insert. With no changed attributes the
            // container is empty.
            PersistenceServerHelper.manager.insert(container);
        }
    }

    public Enumeration getAllFoldersForRootFolder(RootFolder root) throws WTException {
        QueryResult qr = new QueryResult();
        // A root folder that is not persistent yields an empty QueryResult.
        if (PersistenceHelper.isPersistent(root)) {
            qr = PersistenceHelper.manager.navigate(root, "fileFolder", RootFolderFileFolderLink.class);
        }
        return qr;
    }

    private static String getXML(Persistable obj) throws WTException {
        try {
            StringWriter sw = new StringWriter();
            DOMDocumentWriter xdw = new DOMDocumentWriter(sw);
            DOMDocumentGenerator domDocumentGenerator = DOMDocumentGenerator.newDOMDocumentGenerator("wt.xml.WTIntrospectorToDOMDocumentGenerator");

            Document doc = domDocumentGenerator.createDOMDocument();
            org.w3c.dom.Node tree = null;
            DOMTreeEncoder enc = new DOMTreeEncoder(doc, obj);
            obj.writeExternal(enc);
            tree = enc.getTree();

            if (tree == null) {
                System.err.println("DOMTreeEncoding == null");
            }

            xdw.write((Element) tree);
            // Flushed before reading the StringWriter so that all written output is included in
            // the returned string.
            xdw.flush();
            String xmlstring = sw.toString();
            xdw.close();
            return xmlstring;
        } catch (XMLIOException e) {
            throw new WTException(e);
        } catch (XMLMechanismException e) {
            throw new WTException(e);
        } catch (IOException e) {
            throw new WTException(e);
        } catch (SQLException e) {
            throw new WTException(e);
        } catch (DatastoreException e) {
            throw new WTException(e);
        }
    }

    protected static FileFolder getActiveFolderFromCache(final Vault vault) {
        return getActiveFolderCache().getActiveFolder(vault);
    }

    protected static Vault getVaultFromCache(final FileFolder fileFolder) {
        return getActiveFolderCache().getVault(fileFolder);
    }

    protected static void putActiveFolderInCache(final Vault vault, final FileFolder fileFolder) {
        getActiveFolderCache().putActiveFolder(vault, fileFolder);
    }

    protected static void removeActiveFolderFromCache(final FileFolder fileFolder) {
        getActiveFolderCache().removeActiveFolder(fileFolder);
    }

    protected static void removeActiveFolderFromCache(final Vault vault) {
        getActiveFolderCache().removeActiveFolder(vault);
    }

    protected static int getValidFolderCountFromCache(final Vault vault) {
        // Counts and lock markers share the active folder cache. They are kept apart by the
        // "VaultActiveFolderCount" and "AutoFolderLock" key prefixes added to the vault's string
        // form.
        Integer count = (Integer) getActiveFolderCache().get("VaultActiveFolderCount" + vault);
        return count != null? count.intValue(): -1;
    }

    protected static void putValidFolderCountInCache(final Vault vault, final int count) {
        getActiveFolderCache().put("VaultActiveFolderCount" + vault, new Integer(count));
    }

    /**
     * Acts as a per-vault try-lock kept in the shared active folder cache. It returns true only
     * when no "AutoFolderLock" entry existed for the vault and the entry read back after the put
     * is MY_LOCK. Any other value already in place makes it return false. The entry is cleared
     * only by unlockAutoFolderCreate.
     */
    private static boolean checkAndLockAutoFolderCreate(Vault vault) {

        ActiveFolderCache afCache = getActiveFolderCache();
        if (afCache.get("AutoFolderLock" + vault) == null) {
            afCache.put("AutoFolderLock" + vault, MY_LOCK);

            if (MY_LOCK.equals(afCache.get("AutoFolderLock" + vault))) {
                return true;
            }
        }
        return false;
    }

    private static void unlockAutoFolderCreate(Vault vault) {
        getActiveFolderCache().remove("AutoFolderLock" + vault);
    }

    public static FileFolder getActiveFolder(Vault vault) throws FvFileCanNotBeStored {
        return getActiveFolder(vault, false);
    }

    public static FileFolder getActiveFolder(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {

        FileFolder folder = findAndGetActiveFolder(vault, checkValidMountPresent);
        if (folder == null) {
            // No active folder on a vault without auto-create marks the vault read-only. Errors
            // from that step are logged and not rethrown.
            if (! vault.isAutoFolderCreate()){
                try {
                    markVaultReadOnlyAndNotify(vault);
                } catch(Exception e) {
                    logger.error("Exception occured while marking vault read only");
                }
            }
        }
        return folder;
    }

    public static FileFolder findAndGetActiveFolder(Vault vault) throws FvFileCanNotBeStored {
        return findAndGetActiveFolder(vault, false);
    }

    public static FileFolder findAndGetActiveFolder(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {
        FileFolder folder = null;

        folder = getActiveFolderFromCache(vault);
        if (folder != null) {
            // A cached folder is checked against the file threshold again on each call. Once it is
            // at or over the limit, the lookup falls through to the database. If the count fails,
            // the error is logged and the cached folder is kept.
            if (FvProperties.USE_FV_FILES_TRESHOLD) {
                // check number of files in the folder
                try {
                    if (getNumberFilesInFolder(folder, checkValidMountPresent) >= FvProperties.FV_FILES_TRESHOLD) {
                        folder = null;
                    }
                } catch (WTException e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }
        }

        if (folder == null) {
            folder = getActiveFolderFromDatabase(vault, checkValidMountPresent);
            if (folder != null) {
                putActiveFolderInCache(vault, folder);
            }
        }
        logger.debug("Is Vault"+vault+"auto folder create enabled" + vault.isAutoFolderCreate());
        logger.debug("Current folder count for vault"+vault+"is" + getValidFolderCountFromCache(vault));
        // The count is -1 when nothing is cached, so a vault with no cached count also triggers
        // the auto-create check. So does a vault with one or no usable folders.
        if( (vault.isAutoFolderCreate()) && (getValidFolderCountFromCache(vault) <= 1) ){
            autoFolderCheckAndCreate(vault);
        }
         
        return folder;
    }

    public static boolean shouldMarkVaultReadOnly(Vault vault) throws FvFileCanNotBeStored {
        boolean result = false;
        if(vault.isWriteEnabled()) { 
            // Only write-enabled vaults qualify. An auto-create vault qualifies when it has no
            // active root folders, and any other vault when no active folder is found.
            if (vault.isAutoFolderCreate()){

                QueryResult folderResult = getActiveRootFolders(vault);
                if( folderResult.size() <= 0 )
                    result = true;
            } else {
                FileFolder activeFolder = findAndGetActiveFolder(vault);
                if (activeFolder == null)
                    result = true;
            }
        }
        return result;
    }

    public static void markVaultReadOnlyAndNotify(Vault vault) throws WTException {

        Transaction tx = null;
        if (vault.isWriteEnabled()) {
            try {
                tx = new Transaction();
                tx.start();
                vault = (Vault) PersistenceHelper.manager.lockAndRefresh(vault);
                // Write access is checked again after lockAndRefresh, because the state read
                // before the lock may be stale. The vault is saved whether or not the flag
                // changed.
                if (vault.isWriteEnabled()) {

                    vault.setReadOnly(true);

                }
                PersistenceHelper.manager.save(vault);
                tx.commit();
                tx = null;
            } catch (Exception fve) {
                logger.error("Error occured while saving vault status", fve);
            } finally {
                if (tx != null)
                    tx.rollback();

                // trigger the changes
                StandardFvService me = (StandardFvService) ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
                try {
                    me.onSaveFailure(vault);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }
        return;
    }

    private static FileFolder getActiveFolderFromDatabase(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {

        QueryResult result = null;

        ObjectReference keepFolderReference = null;
        int folderCount = 0;
        FileFolder fileFolder = null;
        try {
            QuerySpec qs = new QuerySpec();
            int fileIndex = qs.addClassList(FileFolder.class, true);

            int[] order = new int[] {fileIndex, -1};

            qs.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", "=", PersistenceHelper.getObjectIdentifier(vault).getId()), order);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(FileFolder.class, "enabled", "TRUE"), order);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(FileFolder.class, "readOnly", "FALSE"), order);

            if (vault.isAutoFolderCreate()){
                int rootFolderIndex = qs.addClassList(RootFolder.class, false);
                qs.appendAnd();

                qs.appendWhere(new SearchCondition(FileFolder.class, "rootFolderReference.key.id", RootFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {fileIndex, rootFolderIndex});

                qs.appendAnd();
                qs.appendWhere(new SearchCondition(RootFolder.class, "enabled", "TRUE"), new int[] {rootFolderIndex, -1});

                qs.appendAnd();
                qs.appendWhere(new SearchCondition(RootFolder.class, "readOnly", "FALSE"), new int[] {rootFolderIndex, -1});

                // Sorting by the root folder's seqNumber first keeps the folders of one root
                // folder in consecutive rows. The counting loop below depends on that, because it
                // stops at the first row whose root folder differs.
                qs.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false), new int[] {qs.getFromClause().getPosition(RootFolder.class)});
            }
            qs.appendOrderBy(new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), false), new int[] {qs.getFromClause().getPosition(FileFolder.class)});

            if (logger.isDebugEnabled()) {
                logger.debug("qsf =" + qs);
            }

            result = PersistenceHelper.manager.find((StatementSpec) qs);

            while (result.hasMoreElements()) {
                Persistable[] resultArray = (Persistable[]) result.nextElement();
                FileFolder folder = (FileFolder) resultArray[0];

                logger.debug("value of use_fv_files_threshold property is" + FvProperties.USE_FV_FILES_TRESHOLD);
                logger.debug("Actual number of files in folder" + folder + "are =" + getNumberFilesInFolder(folder, checkValidMountPresent));
                logger.debug("Threshold value is =" + FvProperties.FV_FILES_TRESHOLD);
                // If threshold property is set and the folder is full, make it read-only
                if ((FvProperties.USE_FV_FILES_TRESHOLD) && (getNumberFilesInFolder(folder, checkValidMountPresent) >= FvProperties.FV_FILES_TRESHOLD)) {
                    SessionContext ctx = null;
                    Transaction tx = null;
                    try {
                        // Runs in a fresh session context as administrator. The finally block
                        // reinstates the context held in ctx.
                        ctx = SessionContext.newContext();
                        tx = new Transaction();
                        synchronized (object) {
                            SessionHelper.manager.setAdministrator();
                            tx.start();
                            // The folder is locked and restored inside the transaction before the
                            // flag is set. This way the save applies to its current stored state
                            // rather than the row read by the query.
                            PersistenceServerHelper.manager.lock(folder, FvProperties.REVAULTING_LOCK_TIME, 1);
                            folder = (FileFolder) PersistenceServerHelper.manager.restore(folder);
                            folder.setReadOnly(true);
                            final Transaction thisTransaction = tx;
                            // The listener is registered while this transaction is open and
                            // carries the folder that was just marked read-only.
                            Transaction.addTransactionListener(new StandardMasterService.ReplicaOverflowListener(folder));
                            PersistenceHelper.manager.save(folder);
                            logger.debug("Folder [" + folder.getName() + "] exeeded file limit.  Setting it as read-only");
                            tx.commit();
                            tx = null;
                        }
                    } finally {
                        if (tx != null) {
                            tx.rollback();
                        }
                        if (ctx != null) {
                            SessionContext.setContext(ctx);
                        }
                    }
                } else {
                    if (!vault.isAutoFolderCreate()){

                        // In manual mode the first folder whose mounts are all valid is returned,
                        // following the sort order.
                        if (! isAnyMountNotValid(folder)){

                            logger.debug("Found Active FvFolder " + folder);
                            fileFolder = folder;
                            break;
                        }
                        else{

                            logger.warn("One or more mounts for the folder " + folder.getName() + " are either not validated or validated to be not valid.");
                        }
                    }
                    else {

                        // A true value means at least one mount is not validated or not valid, and
                        // the folder is skipped.
                        boolean isExistValidMountForFolder = isAnyMountNotValid(folder);
                        logger.debug("For AutoFolderCreate type of value valid mounts not present is " + isExistValidMountForFolder);
                        if (isExistValidMountForFolder){

                            logger.warn("One or more mounts for the folder " + folder.getName() + " are either not validated or validated to be not valid.");
                            continue;
                        }

                        // In auto-create mode, the first usable folder is returned. folderCount
                        // counts the usable folders that share its root folder, and the loop stops
                        // at the first folder under another root. The count is cached below as the
                        // vault's valid folder count.
                        if (keepFolderReference == null){
                            keepFolderReference = folder.getRootFolderReference();
                            fileFolder = folder;
                            folderCount++;
                        } else {
                            if(keepFolderReference.equals(folder.getRootFolderReference())){
                                folderCount++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

        } catch (QueryException qe) {
            logger.error("Error occured in getActiveFolderFromDatabase API", qe);
            throw new FvFileCanNotBeStored(qe);
        } catch (WTException e) {
            logger.error("Error occured in getActiveFolderFromDatabase API", e);
            throw new FvFileCanNotBeStored(e);
        }

        // The count is cached only for auto-create vaults. For other vaults
        // getValidFolderCountFromCache keeps returning the last stored value, or -1.
        if (vault.isAutoFolderCreate()){
            putValidFolderCountInCache(vault, folderCount);
        }

        logger.debug("Returning value as" + fileFolder);
        return fileFolder;
    }

    static private void autoFolderCheckAndCreate(final Vault vault) {

        // The lock is taken on the calling thread, so at most one creation per vault is queued. It
        // is released in the outer finally of the worker, even when the transaction or context
        // setup fails.
        if (checkAndLockAutoFolderCreate(vault)) {
            logger.debug("checkAndLockAutoFolderCreate returned true for vault" + vault);
            MethodContext ctx = MethodContext.getContext();
            // principal and session are taken from the calling thread before handing off to the pool
            final Object currentUser = ctx.getEffectivePrincipal();
            final Object sessionContext = ctx.getSessionContext();

            Runnable r = new Runnable() {
                public void run() {

                    try {
                        logger.debug("*** Creating new auto folder for vault " + vault);
                        // The pool thread has no context of its own. This one carries the caller's
                        // principal and session and is unregistered in the finally below.
                        MethodContext newCtx = new MethodContext("", null);
                        newCtx.setEffectivePrincipal(currentUser);
                        newCtx.setSessionContext(sessionContext);
                        Transaction tx = new Transaction();
                        // Access checks are off only for the folder creation. The previous setting
                        // is restored in the finally.
                        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                        try {
                            tx.start();
                            if (!vault.getSite().isLocalMaster())
                                addRemoteAutoFolder(vault);
                            else {
                                addLocalAutoFolder(vault);
                            }
                            tx.commit();
                            // Clearing tx after commit keeps the finally block from rolling back a
                            // committed transaction.
                            tx = null;
                            logger.debug("folder added to vault=" + vault);
                            // The cached count is raised only after a successful commit. A failed
                            // creation leaves it unchanged.
                            putValidFolderCountInCache(vault, getValidFolderCountFromCache(vault) + 1);

                        } catch (WTException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        } finally {
                            if (tx != null) {
                                tx.rollback();
                            }
                            logger.debug(" *** End new auto folder for vault " + vault);
                            SessionServerHelper.manager.setAccessEnforced(enforce);
                            newCtx.unregister();
                        }
                    } finally {
                        unlockAutoFolderCreate(vault);
                        logger.debug("Auto Folder creation is unlocked for vault" + vault);
                    }
                }
            };
            pool.execute(r);
        } else {
            logger.debug("checkAndLockAutoFolderCreate returned false for vault" + vault);
        }
    }

    /**
     * Returns null when the query fails, so callers must check for null as well as for an empty
     * result. Only writable, enabled root folders of the vault are returned, ordered by seqNumber.
     */
    private static QueryResult getActiveRootFolders(Vault vault) {
        QueryResult result = null;
        try {
            QuerySpec qs = new QuerySpec(RootFolder.class);
            qs.appendWhere(new SearchCondition(
                    RootFolder.class,
                    "vaultReference.key.id",
                    "=",
                    PersistenceHelper.getObjectIdentifier(vault).getId()
            ), new int[0]);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RootFolder.class, "readOnly", "FALSE"), new int[0]);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RootFolder.class, "enabled", "TRUE"), new int[0]);
            OrderBy ordering = new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false);
            int classIdx = qs.getFromClause().getPosition(RootFolder.class);
            qs.appendOrderBy(ordering, new int[]{classIdx});
            result = PersistenceHelper.manager.find((StatementSpec) qs);
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        }
        return result;
    }

    /**
     * Returns the number after the last "_" in the name of the folder with the highest seqNumber,
     * so "f_12" gives 12. A name without "_" is parsed whole, and a non-numeric suffix throws
     * NumberFormatException. Returns 1 when the root folder has no folders with seqNumber of at
     * least -1.
     */
    static public int getAutoFolderNameAppend(RootFolder rootFolder) throws WTException {
        QuerySpec qs = new QuerySpec(FileFolder.class);
        qs.appendWhere(new SearchCondition(
                FileFolder.class,
                "rootFolderReference.key.id",
                "=",
                PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(FileFolder.class, "seqNumber", ">=", -1), new int[0]);
        OrderBy folderSorter = new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), true);
        int folderIndex = qs.getFromClause().getPosition(FileFolder.class);
        qs.appendOrderBy(folderSorter, new int[]{folderIndex});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        int ret = 1;
        if (qr.hasMoreElements()) {
            String name = ((FileFolder) qr.nextElement()).getName();
            name = name.substring(name.lastIndexOf("_") + 1);
            ret = new Integer(name).intValue();
        }
        return ret;
    }

    private static int getNumberFilesInFolderFromDB(FileFolder folder, boolean isSlaveThread) throws WTException {
        int nFiles = 0;
        try {
            // The master site, or a slave thread, counts StoredItem rows. A replica counts
            // ReplicatedItem rows only when LOCAL_REPLICA or DISABLEREPLCONTENTCOPY is set, and
            // otherwise reports 0.
            if (folder.getVault().getSite().isLocalMaster() || isSlaveThread) {
                QuerySpec qs = new QuerySpec();
                qs.setAdvancedQueryEnabled(true);
                int idx0 = qs.addClassList(StoredItem.class, false);
                qs.appendWhere(new SearchCondition(
                        StoredItem.class,
                        "folderReference.key.id",
                        "=",
                        PersistenceHelper.getObjectIdentifier(folder).getId()), idx0, -1);
                qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
                logger.debug(qs.toString());

                QueryResult qr = PersistenceServerHelper.manager.query(qs);
                while (qr.hasMoreElements()) {
                    // The database returns COUNT as a BigDecimal.
                    nFiles += ((BigDecimal) ((Object[]) qr.nextElement())[0]).intValue();
                }
            } else {
                if (FvProperties.LOCAL_REPLICA || FvProperties.DISABLEREPLCONTENTCOPY) {
                    QuerySpec qs = new QuerySpec();
                    qs.setAdvancedQueryEnabled(true);
                    int idx0 = qs.addClassList(ReplicatedItem.class, false);
                    qs.appendWhere(new SearchCondition(ReplicatedItem.class, "folderReference.key.id", "=", PersistenceHelper.getObjectIdentifier(folder).getId()), idx0, -1);
                    qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
                    logger.debug(qs.toString());

                    QueryResult qr = PersistenceServerHelper.manager.query(qs);
                    if (qr.size() > 0) {
                        nFiles = ((BigDecimal) ((Object[]) qr.nextElement())[0]).intValue();
                    }
                }
            }
            logger.debug("getNumberFilesInFolderFromDB: Found " + nFiles + " files in active folder with id" + PersistenceHelper.getObjectIdentifier(folder).getId());
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        }
        return nFiles;
    }

    /**
     * Returns the highest seqNumber plus one, so 4 gives 5. Returns -1 when the root folder has no
     * folders.
     */
    private static int getAutoFolderSeqNo(RootFolder rootFolder) throws WTException {
        QueryResult result = null;
        FileFolder fileFolder = null;
        int seqNo = -1;
        try {
            QuerySpec qs = new QuerySpec(FileFolder.class);
            qs.appendWhere(new SearchCondition(
                    FileFolder.class,
                    "rootFolderReference.key.id",
                    "=",
                    PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
            OrderBy ordering = new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), true);
            int classIdx = qs.getFromClause().getPosition(FileFolder.class);
            qs.appendOrderBy(ordering, new int[]{classIdx});
            result = PersistenceHelper.manager.find((StatementSpec) qs);
            if (result.hasMoreElements()) {
                fileFolder = (FileFolder) result.nextElement();
                seqNo = fileFolder.getSeqNumber() + 1;
            }
            return seqNo;
        } catch (QueryException qe) {
            throw new WTException(qe);
        } catch (WTException e) {
            throw new WTException(e);
        }
    }

    private static boolean hasActiveFolders(Vault vault) {
        boolean retval = false;
        try {
            FileFolder folder = getActiveFolder(vault);
            if (folder != null) {
                retval = true;
            }
        } catch (FvFileCanNotBeStored fvf) {
            retval = false;
        }
        return retval;
    }

    public static FvHost getMyFvHost() throws WTException {
        HostCache hostCache = null;
        FvHost myFvHost = null;
        FvHost[] cacheHostArray = null;
        boolean localSiteExists = false;
        try {
            hostCache = getHostCache();
            logger.debug("In getMyFvHost");
            logger.debug(" hostCache = " + hostCache);
            cacheHostArray = (FvHost[]) hostCache.get("FvHostCacheKey");
            logger.debug(" cacheHostArray = " + cacheHostArray);
            // The host array is loaded into the cache on first use. Null is returned only when no
            // local site exists yet.
            if (cacheHostArray == null) {
                logger.debug(" cacheHostArray == null");
                localSiteExists = putHostArrayToHostCache();
                logger.debug(" localSiteExists = " + localSiteExists);
                if (!localSiteExists) {
                    logger.debug(" Returning null from getMyFvHost");
                    return null;
                }
                cacheHostArray = (FvHost[]) hostCache.get("FvHostCacheKey");
                logger.debug("Again collecting cacheHostArray =  " + cacheHostArray);
                if (cacheHostArray == null) {
                    throw new FvException("wt.fv.fvResource", fvResource.NO_HOST, null);
                }
            }
            logger.debug(" cacheHostArray.length " + cacheHostArray.length);
            for (int i = 0; i < cacheHostArray.length; i++) {
                logger.debug("getMyFvHost: numOfHosts = " + cacheHostArray.length);
                FvHost a_host = cacheHostArray[i];
                logger.debug(" FvHost a_host =  " + a_host);
                logger.debug("Checking Host " + a_host.getHostName());
                try {
                    // The cluster default node is never chosen. Among the others, the first whose
                    // host name resolves to this machine wins.
                    if (!FvClusterServerHelper.isDefaultNode(a_host) && RMIServer.isLocalHost(a_host.getHostName())) {
                        myFvHost = a_host;
                        logger.debug("Found FvHost: " + myFvHost);
                        return myFvHost;
                    }
                } catch (UnknownHostException uhe) {
                    logger.error("Cannot resolve host " + a_host.getHostName(), uhe);
                }
            }
            logger.warn(" no local host found in DB ");
            // FvException is thrown when the cached hosts contain none for this machine.
            throw new FvException("wt.fv.fvResource", fvResource.NO_HOST, null);

        } catch (IOException ioe) {
            logger.error("Error while connecting to hosts", ioe);
            throw new FvException("wt.fv.fvResource", fvResource.NO_HOST, null);
        }
    }

    /**
     * Returns the local mount object that exists between the folder
     * and the current host.
     *
     * @param folder the folder object for which local mount is to be found
     * @return FvMount local mount object
     */
    public static FvMount getLocalMount(FileFolder folder) throws WTException {
        FvHost myhost = getMyFvHost();
        FvMount mount = getFvMountFromCache(folder, myhost);
        logger.debug("Found FvMount " + mount);
        return mount;
    }

    /**
     * Builds a fresh Selector for each policy rule of the same owner, copying its owner, type and
     * state.
     */
    private Selector[] getSelectors(Selector selector) throws WTException {
        QuerySpec qs = new QuerySpec(FvPolicyRule.class);
        qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.ownerRef.key", "=", selector.getOwnerRef().getKey()));
        Enumeration ruleEnum = PersistenceServerHelper.manager.query(qs);
        Vector vtr = new Vector();
        Selector sel;
        while (ruleEnum.hasMoreElements()) {
            FvPolicyRule policyRule = (FvPolicyRule) ruleEnum.nextElement();
            sel = Selector.newSelector();
            sel.setOwnerRef(policyRule.getSelector().getOwnerRef());
            sel.setTypeId(policyRule.getSelector().getTypeId());
            sel.setStateName(policyRule.getSelector().getStateName());
            vtr.addElement(sel);
        }
        Selector[] selectors = new Selector[vtr.size()];
        vtr.copyInto(selectors);

        return selectors;
    }

    private FvVault getVaultFromDB(Selector in_selector, Selector[] selectors) {
        FvVault vault = null;
        Selector iselector = null;
        try {
            // A copy is used so that changing its state and type does not alter the caller's
            // selector.
            iselector = Selector.newSelector();
            iselector.setOwnerRef(in_selector.getOwnerRef());
            iselector.setTypeId(in_selector.getTypeId());
            iselector.setStateName(in_selector.getStateName());
        } catch (WTException wte) {
            return vault;
        }
        boolean matcher = false;
        FvPolicyRule policyRule = null;

        // walk up the class hierarchy until a writable vault is found or the top class is reached
        while (true) {
            for (int i = 0; i < selectors.length; i++) {
                if (iselector.getTypeId().equals(selectors[i].getTypeId())
                        && iselector.getStateName().equals(selectors[i].getStateName())) {
                    try {
                        policyRule = getPolicyRule(iselector);
                    } catch (WTException wte) {
                        return null;
                    }
                    vault = (FvVault) policyRule.getVaultReference().getObject();
                    if (vault.isWriteEnabled()) {
                        matcher = true;
                        break;
                    }
                }
            }
            if (matcher) {
                break;
            }
            iselector.setStateName("ALL");
            for (int j = 0; j < selectors.length; j++) {
                if (iselector.getTypeId().equals(selectors[j].getTypeId())
                        && iselector.getStateName().equals(selectors[j].getStateName())) {
                    try {
                        policyRule = getPolicyRule(iselector);
                    } catch (WTException wte) {
                        return null;
                    }
                    vault = (FvVault) policyRule.getVaultReference().getObject();
                    if (vault.isWriteEnabled()) {
                        matcher = true;
                        break;
                    }
                }
            }
            if (matcher) {
                break;
            }
            // The walk stops at TOP_CLASS, or when there is no parent business class. In that case
            // the result is null.
            if (iselector.getTypeId().equals(Selector.TOP_CLASS)) {
                break;
            }
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(iselector.getTypeId());
                ClassInfo superClassInfo = classInfo.getParentClassInfo();
                Class supclass = superClassInfo.getBusinessClass();
                if (supclass == null) {
                    break;
                }
                Class clazz = supclass;
                classInfo = WTIntrospector.getClassInfo(clazz);
                supclass = classInfo.getBusinessClass();
                iselector.setTypeId(supclass.getName());
                // The parent class is first tried with the caller's original state before falling
                // back to "ALL".
                iselector.setStateName(in_selector.getStateName());
            } catch (WTIntrospectionException wte1) {
            }
        }

        if (!matcher) {
            vault = null;
        }
        return vault;
    }

    /**
     * Checks for existence of lock files (the regular way)
     * in a file folder.
     *
     * @param baseRef the folder to check
     * @return true if lock file(s) exist in the folder
     * @throws WTException if looking up the local mount fails
     */
    static boolean lockFilesExist(FvFolder baseRef) throws WTException {
        FilenameFilter oFilter = null;
        FvMount oMount;
        try {
            oMount = getLocalMount((FileFolder) baseRef);
        } catch (FvException fe) {
            oMount = null;
        }
        if (oMount == null)
            return false;
        File checkDir = new File(oMount.getPath());
        // A mount path that is not a directory on this host also counts as having no lock files.
        if (!checkDir.isDirectory())
            return false;

        // The filter accepts only the first ".lock" name it sees, so the listing holds at most one
        // entry. Only its presence matters.
        oFilter = new FilenameFilter() {
            boolean alreadyFound = false;

            public boolean accept(File dir, String name) {
                if (!alreadyFound)
                    return (alreadyFound = name.endsWith(".lock"));
                return false;
            }
        };
        String[] lockFiles = checkDir.list(oFilter);
        return lockFiles.length > 0;
    }

    private DeletedFilesStatistics cleanUpFolder(File dir, FileFolder folder) throws WTException {
        logger.trace("Entered cleanUpFolder(dir, folder) method");
        final DeletedFilesStatistics dfs = new DeletedFilesStatistics();
        final File dummyFile = new File(FvProperties.CLEANUP_TEMP_DIR, "CLUPLST");
        FilenameFilter longFileFilter = null;
        File tempFile = null;
        try {
            final DataOutputStream listOut = new DataOutputStream(new FileOutputStream(dummyFile));

            longFileFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // File names are hexadecimal item numbers, so "1a" gives 26. Names that are
                    // not hex give -1 and are left out of the listing.
                    long value = checkFileName(name);
                    if (value >= 0) {
                        try {
                            listOut.writeLong(value);
                        } catch (IOException ioe) {
                            logger.trace("cleanUpFolder: caught IOException creating dir listing");
                            // aborts the listing; reported as a WTException below
                            int x = 1 / 0;
                        }
                    }
                    // Always rejecting keeps dir.list from building a name array for a large
                    // folder. The numbers go to the list file instead.
                    return false;
                }
            };
            try {
                dir.list(longFileFilter);
            } catch (ArithmeticException e) {
                throw new WTException("wt.fv.fvResource", fvResource.CLEANUP_FAILED, null);
            } finally {
                // The stream is closed before sorting so every written long is flushed to the
                // file.
                listOut.close();
            }
            logger.trace("Finished creating a directory listing");
            tempFile = FileSort.sortFile(dummyFile);
            logger.trace("Finished sorting the directory listing");
            try (FileInputStream fis = new FileInputStream(tempFile);
                 DataInputStream dis = new DataInputStream(fis)) {
                Vector fileList = new Vector(FvProperties.CLEANUP_BUF_SIZE);
                long fileNumber = 0;
                boolean eof = false;
                int bufSize = FvProperties.CLEANUP_BUF_SIZE;
                // The file is read in batches of CLEANUP_BUF_SIZE numbers. End of file shows up as
                // the IOException from readLong, which ends the current batch and the loop.
                while (!eof) {
                    for (int i = 0; i < bufSize; i++) {
                        try {
                            fileNumber = dis.readLong();
                        } catch (IOException ioe) {
                            eof = true;
                            break;
                        }
                        fileList.addElement(new Long(fileNumber));
                    }
                    logger.trace("Finished creating the vector of file numbers");
                    dfs.updateStatistics(cleanUpFilesInFolder(dir, fileList, folder));
                    logger.trace("Finished updating the statistics");
                    fileList.removeAllElements();
                }
            }
            logger.trace("Successfully closed DataInputStream");
        } catch (WTException wte) {
            logger.debug(wte.getMessage(), wte);
            // Any failure during cleanup is reported under the same resource key, with the cause
            // attached.
            throw new WTException(wte, "wt.fv.fvResource", fvResource.CLEANUP_FAILED, null);
        } catch (IOException ioe) {
            throw new WTException(ioe, "wt.fv.fvResource", fvResource.CLEANUP_FAILED, null);
        } finally {
            // Only the sorted file is removed here. The unsorted listing keeps its fixed name and
            // is overwritten by the next run.
            if (tempFile != null)
                tempFile.delete();
        }
        return dfs;
    }

    private DeletedFilesStatistics cleanUpFilesInFolder(File dir, Vector fileList, FileFolder folder) throws WTException {
        logger.trace("Entered cleanUpFilesInFolder method");
        final DeletedFilesStatistics dfs = new DeletedFilesStatistics();
        Enumeration filesEnum = fileList.elements();
        // An empty batch, such as the last pass after an exact multiple of the buffer size, runs
        // no query and returns empty statistics.
        if (filesEnum.hasMoreElements()) {
            // The range bounds are the first and last list entries, and the walk below is a merge
            // of two ascending sequences. So fileList must be sorted ascending, and the items are
            // ordered the same way.
            QuerySpec query = new QuerySpec(FvItem.class);
            query.appendWhere(new SearchCondition(FvItem.class, "folderReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(folder).getId()));
            query.appendAnd();
            query.appendWhere(new SearchCondition(FvItem.class, "uniqueSequenceNumber", true,
                    (new AttributeRange(((Long) fileList.firstElement()).longValue(), ((Long) fileList.lastElement()).longValue()))));
            query.appendOrderBy(new OrderBy(new ClassAttribute(FvItem.class, "uniqueSequenceNumber"), false),
                    query.getFromClause().getPosition(FvItem.class));
            QueryResult qResult = PersistenceHelper.manager.find(query);
            logger.trace("Finished executing query");
            long currentFileNumber = 0;
            long nextFileNumber = -1;
            while (filesEnum.hasMoreElements()) {
                currentFileNumber = ((Long) filesEnum.nextElement()).longValue();
                // Items are advanced until one reaches the current file number. Any item skipped
                // on the way has no file in the directory.
                while (qResult.hasMoreElements() && (nextFileNumber < currentFileNumber)) {
                    nextFileNumber = ((FvItem) qResult.nextElement()).getUniqueSequenceNumber();
                    if (nextFileNumber < currentFileNumber)
                        logger.debug("Possibly corrupted DB: item #" + nextFileNumber + " has no file in " + dir.getPath());
                }
                // A file is deleted when no item has its number: either it falls below the next
                // item number, or it is above the last item once the results run out. For example,
                // files 3, 5 and 9 with items 3 and 9 delete only 5. With no items at all,
                // nextFileNumber stays -1 and every file in the batch is deleted.
                if (currentFileNumber < nextFileNumber
                        || (currentFileNumber > nextFileNumber && !qResult.hasMoreElements())) {
                    if (deleteFile(dir.getPath(), StoredItem.buildFileName(currentFileNumber))) {
                        dfs.updateDeletedNum();
                    } else {
                        dfs.updateUndeletedNum();
                    }
                }
            }
        }
        return dfs;
    }

    private long checkFileName(String fileName) {
        try {
            return Long.parseLong(fileName, 16);
        } catch (NumberFormatException nfe) {
            logger.debug("File name of unknown format: not an FvItem:" + fileName);
        }
        return -1;
    }

	// Deletes the file unless a lock file for it exists.
	private boolean deleteFile(String fullPath, String fileName) {
		boolean status = false;
		File lockFile = new File(fullPath, fileName + ".lock");
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(lockFile);
		} catch (FileNotFoundException fnf) {
			File file = new File(fullPath, fileName);
			boolean check = file.delete();
			if (!check) {
				logger.debug("File " + file.getPath() + " could not be deleted.");
			} else {
				logger.debug("File " + file.getPath() + " deleted.");
				status = true;
			}
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					logger.debug("File  stream could not be closed.");
				}
			}

		}
		return status;
	}

	/**
	 * Passes when no mount has this host and folder. Throws when one exists and the given mount is
	 * unsaved or a different object, or when more than one matches.
	 */
	public static void validateMount(FvMount mount) throws WTException {
		QueryResult res = PersistenceHelper.manager.find(FvMount.class, mount.getHost(), "host", mount.getFolder());
		if (res.hasMoreElements()) {
			FvMount savedMount = (FvMount) res.nextElement();
			if (!(PersistenceHelper.isPersistent(mount))) {
				throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
			}
			if (!(PersistenceHelper.getObjectIdentifier(mount).equals(PersistenceHelper.getObjectIdentifier(savedMount)))) {
				throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
			}
			if (res.hasMoreElements()) {
				throw new WTException("wt.fv.fvResource", fvResource.ROOT_MOUNT_EXISTS, null);
			}
		}
	}

	// this function writes the mount points information of the host
	private void downloadMountInfo(FvHost fvh, BufferedWriter bw) throws WTException, IOException {
		QueryResult res = PersistenceHelper.manager.navigate(fvh, "folder", FvMount.class, false);
		while (res.hasMoreElements()) {
			FvMount mount = (FvMount) res.nextElement();
			// Mounts on the default cluster node are left out of the written list.
			if(FvClusterServerHelper.isDefaultNode(mount.getHost())) {
				continue;
			}
			bw.write(fvh.getHostName() + " " + mount.getPath());
			bw.write(System.getProperty("line.separator"));
		}
	}

	// Revaults one content item of a holder, both looked up by their identifiers.
	public static void revaultCachedHolderContent(ObjectIdentifier holderID, ObjectIdentifier holderItemID) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In revaultCachedHolderContent for content " + holderItemID + " of holder " + holderID);
		}
		// Access checks are off while holder and item are restored; the previous setting is
		// restored in finally.
		boolean seen = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			StandardFvService sfs = (StandardFvService) ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
			ContentHolder owner = (ContentHolder) PersistenceServerHelper.manager.restore(holderID);
			FvItem streamed = (FvItem) PersistenceServerHelper.manager.restore(holderItemID);
			FvVault targetVault = (FvVault) getVault(owner, InterSvrComHelper.service.getLocalSite(), FvVault.class.getName());
			sfs.revaultHolderContent(owner, streamed, targetVault);
		} catch (ObjectNoLongerExistsException oncee) {
			// the holder or the item is gone, nothing to revault
			return;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(seen);
		}
	}

	public void revaultHolderContent(ContentHolder owner) throws WTException {
		boolean seen = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			FvVault targetVault = (FvVault) getVault(owner, InterSvrComHelper.service.getLocalSite(), FvVault.class.getName());
			Streamed items;
			for (Enumeration enm = getHolderItems(owner); enm.hasMoreElements();) { // cycle through Streamed customers
				items = (Streamed) enm.nextElement();
				revaultHolderContent(owner, items, targetVault);
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(seen);
		}
	}

	/**
	 * Outcomes by item type and target: StreamData with a target is PDS to vault; FvItem without a
	 * target is vault to PDS; FvItem with a different target is vault to vault. Every other case,
	 * and an item without application data, does nothing. A target that is not write-enabled is
	 * only logged.
	 */
	public void revaultHolderContent(ContentHolder owner, Streamed holderItem, FvVault targetVault) throws WTException {
		FvVault vault = null;
		ApplicationData appData = null;

		// current vault of the item
		vault = getVault(holderItem);
		appData = getAppData(owner, holderItem);

		// nothing to do for an item in the PDS when no target vault is given
		if (!((holderItem instanceof StreamData) && targetVault == null)) {

			// only items with application data are moved
			if (appData != null) {

				// check if it is PDS to VAULT operation
				if ((holderItem instanceof StreamData) && targetVault != null) {
					if (targetVault.isWriteEnabled()) {
						String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
						// try to dispatch the event
						RevaultingEvent event = new RevaultingEvent(holderItem, eventName,
								new Serializable[] { ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
										ObjectReference.newObjectReference(targetVault) }, null);
						try {
							// Listeners may veto; anything thrown that is not a WTException is
							// wrapped in one, so callers see only WTException.
							getManagerService().dispatchVetoableEvent(event, event.getEventKey());
						} catch (Exception e) {
							if (e instanceof WTException) {
								throw (WTException) e;
							}
							throw new WTException(e);
						}

					} else {
						logger.debug("FvVault [" + targetVault.getName() + "] is either READ ONLY");
					}
				}

				// check if it is VAULT to PDS move
				else if ((holderItem instanceof FvItem) && targetVault == null) {
					String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToPDS");
					// try to dispatch the event
					RevaultingEvent event = new RevaultingEvent(holderItem, eventName,
							new Serializable[] { ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
									ObjectReference.newObjectReference(vault) }, null);
					try {
						getManagerService().dispatchVetoableEvent(event, event.getEventKey());
					} catch (Exception e) {
						if (e instanceof WTException) {
							throw (WTException) e;
						}
						throw new WTException(e);
					}
				}

				// check if it is VAULT to VAULT
				else if ((holderItem instanceof FvItem) && targetVault != null) {
					// make sure the move operation is from different vault
					if (!(targetVault.equals(vault))) {
						if (targetVault.isWriteEnabled()) {
							String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
							// try to dispatch the event
							RevaultingEvent event = new RevaultingEvent(holderItem, eventName, new Serializable[] {
									ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
									ObjectReference.newObjectReference(targetVault) }, null);
							try {
								getManagerService().dispatchVetoableEvent(event, event.getEventKey());
							} catch (Exception e) {
								if (e instanceof WTException) {
									throw (WTException) e;
								}
								throw new WTException(e);
							}

						} else {
							logger.debug("FvVault [" + targetVault.getName() + "] is either READ ONLY");
						}
					}
				}
			}
		}
	}

	/**
	 * Each ApplicationData is refreshed before its stream is read. Items whose refresh or stream
	 * lookup fails, or whose stream object is null, are left out, so the result may be shorter
	 * than the holder's content or empty.
	 */
	private Enumeration getHolderItems(ContentHolder holder) throws WTException {
		ObjectVector streamedCustomers = new ObjectVector(); // used to build
																// a vector with
																// all
																// Streamed
																// customers
		ContentItem c = null;
		ApplicationData ac = null;
		QueryResult basicContent = null;

		// get all content for the ContentHolder
		basicContent = PersistenceHelper.manager.navigate(holder, "theContentItem", HolderToContent.class);

		while (basicContent.hasMoreElements()) {

			c = (ContentItem) basicContent.nextElement();

			// check if it is ApplicationData
			if (c instanceof ApplicationData) {
				try {
					ac = (ApplicationData) c;
					// The refreshed copy is read for the stream data; the original is used only
					// for debug location logging.
					ApplicationData newAC = (ApplicationData) PersistenceHelper.manager.refresh(ac);

					if (logger.isDebugEnabled()) {
						// This call will not be made when log4j is not in the DEBUG mode.
						getFileLocation((ApplicationData) c, "\n");
					}
					Object o = newAC.getStreamData().getObject();
					Streamed streamedCustomer = (Streamed) o;

					if (streamedCustomer != null)
						streamedCustomers.addElement(streamedCustomer);
				} catch (WTException e) {
					// the item is skipped
				} catch (WTRuntimeException r) {
					// There is no Streamed Customer here.
				}
			}
		}
		return streamedCustomers.getVector().elements();
	}

	/**
	 * Returns null for anything that is not an FvItem, such as PDS stream data; a null here is how
	 * the vault-to-PDS branch is told apart.
	 */
	FvVault getVault(Streamed item) throws WTException {
		FvItem fvItem;

		FvVault vault = null;

		if (item instanceof FvItem) {
			fvItem = (FvItem) item;
			vault = (FvVault) fvItem.getFolder().getVault();
		}
		return vault;
	}

	/**
	 * This function will check the status in RevaultingSession object in database. If it is in "ABORTED" state then it will return true. This function will be check
	 * during the revault method. This allows for the process to be interrupted during run-time by setting the status.
	 */
	private boolean isAbortRevaulting(RevaultingSession curRunObj) {
		boolean isAbort = false;
		SchedStatusInfo statusInfo = null;
		WTMessage msg = null;
		try {
			if (curRunObj != null) {
				curRunObj = (RevaultingSession) PersistenceServerHelper.manager.restore(curRunObj);
				if (curRunObj != null) {
					statusInfo = curRunObj.getInstanceStatus();
					if (statusInfo != null) {
						if (logger.isDebugEnabled()) {
							msg = statusInfo.getSummaryMessage();
							logger.debug("************ Status: ");
							logger.debug(msg);
						}
						if (statusInfo.getCode().equals("ABORTED")) {
							isAbort = true;
						}
					}
				}
			}
		} catch (WTException wte) {
			isAbort = true;
		} finally {
			// Because the return sits in finally, this method never throws; a WTException while
			// restoring the session counts as an abort, and a null session never does.
			return isAbort;
		}
	}

	private void reVault(FvVault forceOnVault, RevaultingSession revaultingSession) throws WTException {
		Vector contentHolderClassObjectTypesinVault = null;
		Vector contentClassObjectTypesinVault = null;
		int totalOperationsQueued = 0;
		boolean exception = false;
		logger.debug("Revaulting process started at " + new Date() + " on vault: " + forceOnVault.getName());

		Transaction transaction = null;
		try {
			transaction = new Transaction();
			transaction.start();
			if (revaultingSession != null) {
				// The session is locked before it is restored, so the status change is made on the
				// latest stored row and cannot interleave with another run's update.
				PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
				revaultingSession = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
				SchedStatusInfo instanceStatus = revaultingSession.getInstanceStatus();
				// A session without a status gets a new EXECUTING status; an existing one is
				// changed in place.
				if (instanceStatus == null) {
					instanceStatus = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
					revaultingSession.setInstanceStatus(instanceStatus);
				} else {
					// set status to executing
					instanceStatus.setCode("EXECUTING");
				}
				PersistenceServerHelper.manager.update(revaultingSession);
			}
			// The EXECUTING status is committed here, before the long finder steps, so the session
			// lock is held only briefly. Clearing the reference stops the finally block from
			// rolling back a committed transaction.
			transaction.commit();
			transaction = null;

			//update revault process count
			updateNumElemInRevSession(revaultingSession, 1, false, false);

			// A fresh sequence value per run, handed to every finder so the items it selects
			// belong to this run.
			long revaultSessionId = Long.parseLong(PersistenceHelper.manager.getNextSequence(wt.fv.CurrentCounterValueSeq.class));
			logger.debug("Revaulting: assigned Session Id ( " + revaultSessionId + " )to the process.");
			long start = 0;
			long end = 0;
			QueryResult theQueryResult = null;
			FvTimer timer = new FvTimer();
			if (forceOneVault) {
				logger.debug("Running in \"forced Vaulting\" mode");
				String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
				RevaultFinderActionForceToSingleVault theFinderAction = new RevaultFinderActionForceToSingleVault(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, null);
				timer.endTimer("Finder.  Retrieved all force to vault");

			} else {
				logger.debug("Running in \"General Vaulting\" mode");

				contentHolderClassObjectTypesinVault = FvHelper.findContentHolderTypesinVault(forceOnVault);
				contentClassObjectTypesinVault = FvHelper.findAllContHolderClasses(forceOnVault);
				// The vault-to-target or vault-to-PDS step and the cur-to-other step use the
				// content holder types found in the vault. The other-to-cur and PDS-to-vault steps
				// use all holder classes found for it.
				Vector vaultToTargetVaultFor = contentHolderClassObjectTypesinVault;
				Vector curVaultToOtherVaultsFor = contentClassObjectTypesinVault;

				// when all content is kept in vaults, items of a vault that is not the
				// default target for system objects are moved to that default target vault
				if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
					String eventName;
					// A vault that is itself the default system target has nothing to send to it,
					// so this step is skipped.
					if (forceOnVault.isDefaultTargetForSystemObjects() == false) {
						eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
						RevaultFinderActionVaultToTargetForSiteVault theFinderAction = new RevaultFinderActionVaultToTargetForSiteVault(forceOnVault, revaultSessionId);
						timer.startTimer();
						totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession,
								vaultToTargetVaultFor);
						timer.endTimer("Finder. Retrieved all of VaultToTargetForSite");
					}
				} else {
					String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToPDS");
					RevaultFinderActionVaultToPDS theFinderAction = new RevaultFinderActionVaultToPDS(forceOnVault, revaultSessionId);

					timer.startTimer();
					totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, vaultToTargetVaultFor);
					timer.endTimer("Finder. Retrieved all vaultToPDS");
				}

				String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
				RevaultFinderActionOtherVaultsToCurVault theFinderAction = new RevaultFinderActionOtherVaultsToCurVault(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, curVaultToOtherVaultsFor);
				timer.endTimer("Finder. Retrieved all OtherVaults->CurVault");

				eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
				RevaultFinderActionCurVaultToOtherVaults theFinderActionOthers = new RevaultFinderActionCurVaultToOtherVaults(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderActionOthers, revaultSessionId, eventName, totalOperationsQueued, revaultingSession,
						contentHolderClassObjectTypesinVault);
				timer.endTimer("Finder. Retrieved all CurVault->OtherVaults");

				eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
				Vector pdsToVaultFor = contentClassObjectTypesinVault;
				RevaultFinderActionPDSToVault actionPDS = new RevaultFinderActionPDSToVault(forceOnVault, revaultSessionId);

				timer.startTimer();
				totalOperationsQueued += revaultStep(actionPDS, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, pdsToVaultFor);
				timer.endTimer("Finder. Retrieved all PDSToVault");
			}
			// This step runs in forced and general mode alike, but only for the vault that is the
			// default target for system objects.
			if (forceOnVault.isDefaultTargetForSystemObjects()) {
				if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {

					String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
					RevaultFinderActionPDSToTargetForSiteVault theFinderAction = new RevaultFinderActionPDSToTargetForSiteVault(forceOnVault, revaultSessionId);
					timer.startTimer();
					totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, null);
					timer.endTimer("Finder. Retrieved all PDSToTargetForSiteVault");
				}
			}
			if (logger.isDebugEnabled()) {
				// The session is re-read here only to choose the log message, so this lookup
				// happens only with debug logging on.
				if (!isAbortRevaulting(revaultingSession)) {
					logger.debug("Revaulting process finished at " + new Date() + " on vault: " + forceOnVault.getName());
					logger.debug("Total number of execution items queued: " + totalOperationsQueued);
				} else {
					logger.debug("Revaulting process aborted at " + new Date() + " on vault: " + forceOnVault.getName());
					logger.debug("Total number of execution items queued: " + totalOperationsQueued);
				}
			}
		} catch (Throwable t) {
			exception = true;
			logger.error(t.getLocalizedMessage(), t);
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
			//update revault process count
			updateNumElemInRevSession(revaultingSession, -1, true, exception);
		}
	}

	// adds incValue to the run count of the session and, once revaulting completed,
	// lets the session check for its completion
	private RevaultingSession updateNumElemInRevSession(RevaultingSession revaultingSession, int incValue, boolean revaultCompleted, boolean abortStatus)
			throws WTException {
		if (revaultingSession == null) {
			return null;
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			// Lock, then restore, then add: with concurrent runs each increment applies to the
			// current count, e.g. two runs starting from 0 leave 2.
			PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
			revaultingSession = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
			revaultingSession.setTotalRuns(revaultingSession.getTotalRuns() + incValue);
			if (revaultCompleted) {
				// Only the final call of a run asks the session to decide whether it is complete.
				revaultingSession.checkForCompletition(abortStatus);
			}
			revaultingSession = (RevaultingSession) PersistenceHelper.manager.save(revaultingSession);
			trx.commit();
			trx = null;
		} catch (WTException ex) {
			logger.warn(ex.getMessage(), ex);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return revaultingSession;
	}

	/**
	 * The mount is locked and re-read so the INVALID status and timestamp are written onto its
	 * current stored state.
	 */
	private void markMountInvalid(FvMount mount) throws WTException {
		FvMountStatus status = FvMountStatus.INVALID;
		Transaction t = new Transaction();
		try {
			t.start();
			PersistenceServerHelper.manager.lock(mount);
			FvMount cur = (FvMount) PersistenceServerHelper.manager.restore(mount);
			cur.setStatus(status);
			cur.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
			PersistenceServerHelper.manager.update(cur);
			t.commit();
			t = null;
		} finally {
			if (t != null) {
				t.rollback();
			}
		}
	}

	private void invalidateMountSet(QueryResult qr) throws WTException {
		invalidateMountSet(qr, false);
	}

	/**
	 * With unwrap set, each row is an array whose first element is the mount; otherwise each row
	 * is the mount itself. Mounts are marked one by one, each in its own transaction, so a failure
	 * leaves earlier ones already invalid.
	 */
	private void invalidateMountSet(QueryResult qr, boolean unwrap) throws WTException {
		FvMount item = null;
		while (qr.hasMoreElements()) {
			if (unwrap) {
				item = (FvMount) ((Persistable[]) qr.nextElement())[0];
			} else {
				item = (FvMount) qr.nextElement();
			}
			markMountInvalid(item);
		}
	}

    /**
     * Checks every directory of the mount path (a path may hold two directories
     * separated by ";") and stores the resulting status on the mount. A mount
     * path is valid only if a test file can be written to it and read back.
     *
     * @param mount
     * @return true if the mount path is valid and the status could be stored
     */
    private boolean validateFvMountPath(FvMount mount)
    {
        boolean mntPthStat = false;
        int semicolonIdx = -1;
        FvMountStatus state;
        String path = mount.getPath();
        String filename = new String("fjr59dsn.fhr");
        String msg = new String("ajsjditi5md94mdi40dm4d0-3ndkflg4");
        String fileContent = null;
        Vector<String> fvMountPaths = new Vector<String>();
        File fvWriteable = null;
        // Only the first ";" splits the path; anything after it, including further semicolons,
        // stays in the second entry.
        semicolonIdx = path.indexOf(";");
        if (semicolonIdx == -1) {
            fvMountPaths.addElement(path);
        } else {
            fvMountPaths.addElement(path.substring(0, semicolonIdx));
            fvMountPaths.addElement(path.substring(semicolonIdx + 1));
        }
        /*
         * Check that each mounted path exists and is writable before using it,
         * so that an unusable mount point is caught early.
         */
        for (int i = 0; i < fvMountPaths.size(); i++) {
            try {
                String dirPath = fvMountPaths.elementAt(i);
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    mntPthStat = false;
                    logger.debug("Error!!! Mount path [" + dirPath + "] of folder ["
                            + mount.getFolder().getName() + "] to host ["
                            + mount.getHost().getHostName()
                            + "] does not exist. Please change " +
                            "mount path or create appropriate " +
                            "directory structure.");
                    // A missing path, or one that is not a directory, stops the check and leaves
                    // the result false.
                    break;
                } else if (!dir.isDirectory()) {
                    mntPthStat = false;
                    logger.debug("Error!!! Mount path [" + dirPath + "] of folder ["
                            + mount.getFolder().getName() + "] to host ["
                            + mount.getHost().getHostName()
                            + "] is not a directory. Please change " +
                            "mount path or create appropriate " +
                            "directory structure.");
                    break;
                } else {
                    // The same fixed file name is used in every directory; an existing file of
                    // that name is overwritten and then deleted.
                    fvWriteable = new File(dir, filename);
                    try (
                            FileWriter fwr = new FileWriter(fvWriteable);
                            BufferedWriter bufferedWriter = new BufferedWriter(fwr)
                    ) {
                        bufferedWriter.write(msg);
                        bufferedWriter.flush();
                    }
                    try (
                            FileReader fileReader = new FileReader(fvWriteable);
                            BufferedReader bufferedReader = new BufferedReader(fileReader)
                    ) {
                        fileContent = bufferedReader.readLine();
                    }
                    // The test file is removed before the comparison, so nothing stays behind
                    // whatever the outcome.
                    fvWriteable.delete();
                    // Only the first line is read back; trim lets trailing whitespace pass.
                    if ((fileContent != null) && (msg.equals(fileContent.trim()))) {
                        mntPthStat = true;
                    }
                }
            } catch (IOException ioEx) {
                logger.error(ioEx.getLocalizedMessage(), ioEx);
                mntPthStat = false;
            }
        }
        state = null;
        if (mntPthStat) {
            state = FvMountStatus.VALID;
        } else {
            state = FvMountStatus.INVALID;
        }
        // The mount is locked and then re-read inside the transaction, so the status is written
        // onto a current copy of the row.
        Transaction trx = new Transaction();
        try {
            trx.start();
            PersistenceServerHelper.manager.lock(mount);
            mount = (FvMount) PersistenceServerHelper.manager.restore(mount);
            mount.setStatus(state);
            mount.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
            PersistenceServerHelper.manager.update(mount);
            trx.commit();
            // Clearing the reference after commit keeps the finally block from rolling back a
            // committed transaction.
            trx = null;
        } catch (WTException wte) {
            // A failure to store the status returns false even when the path itself passed; the
            // finally block rolls back.
            return false;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return mntPthStat;
    }

    private boolean validateHostName(String hostName) {
        // True only when the name resolves to an address, which may need a name service lookup.
        try {
            InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    private Vector getHostMounts(FvHost fvHost, boolean blockChanges) throws WTException {
        Vector mounts = new Vector();
        QuerySpec query = new QuerySpec(FvMount.class);
        // When true, the query locks the mount rows it returns for the caller's transaction.
        query.setLock(blockChanges);
        // A mount's role B is its host, so this selects the mounts of the given host.
        SearchCondition cond = new SearchCondition(FvMount.class, "roleBObjectRef.key.id",
                "=",
                PersistenceHelper.getObjectIdentifier(fvHost).getId());
        query.appendWhere(cond);
        QueryResult qr = PersistenceHelper.manager.find(query);
        while (qr.hasMoreElements()) {
            mounts.addElement((FvMount) qr.nextElement());
        }
        return mounts;
    }

    /**
     * Returns the mounts of the given host. The mounts are not locked.
     *
     * @param fvHost host whose mounts are requested
     * @return Vector - the mounts of the host
     */
    public Vector getHostMounts(FvHost fvHost) throws WTException {
        return getHostMounts(fvHost, false); // don't need to set lock
    }

    /**
     * initialize the backing store for the cache
     *
     */
    private static void initCache() {

        try {
            if (_fvFolderCache == null) {
                _fvFolderCache = new FvFolderCache();
            }

            if (_fvMountCache == null)
            {
                _fvMountCache = new FvMountCache();
            }

            if (_activeFolderCache == null)
            {
                _activeFolderCache = new ActiveFolderCache();
            }

            if (_hostCache == null)
            {
                _hostCache = new HostCache();
            }

            if (_vaultCache == null)
            {
                _vaultCache = new VaultCache();
            }
        } catch (RemoteException re) {
            logger.debug("StandardFvService: can not create new Cache:" + re);
            logger.error(re.getLocalizedMessage(), re);
            re.printStackTrace();
        }
    }

    /**
     * Gets the instance of the FvFolderCache
     * @return returns a FvFolderCache object
     * @throws MethodServerException
     */
    protected static FvFolderCache getFvFolderCache() throws MethodServerException {

        if (_fvFolderCache == null) {
            initCache();
        }
        return (_fvFolderCache);
    }

    protected static FvMountCache getFvMountCache() throws MethodServerException {

        if (_fvMountCache == null) {
            initCache();
        }
        return (_fvMountCache);
    }

    protected static ActiveFolderCache getActiveFolderCache() throws MethodServerException {

        if (_activeFolderCache == null) {
            initCache();
        }
        return (_activeFolderCache);
    }

    /**
     * Gets the instance of the HostCache
     *
     * @return returns a HostCache object
     * @throws MethodServerException
     */
    protected static HostCache getHostCache() throws MethodServerException {

        if (_hostCache == null) {
            initCache();
        }
        return (_hostCache);
    }

    protected static VaultCache getVaultCache() {
        if (_vaultCache == null) {
            initCache();
        }
        return (_vaultCache);
    }

    /**
     * Removes the cached host array from the host cache, so that the next
     * lookup does not return stale hosts.
     * @throws WTException
     */
    protected static void remHostArrayFromHostCache() throws WTException {

    	logger.debug(" In remHostArrayFromHostCache ");
        StandardFvService.HostCache hc = StandardFvService.getHostCache();
          FvHost [] hostArrObj  = (FvHost[]) hc.get("FvHostCacheKey");
        // The entry is removed only when one is present.
        if (hostArrObj!= null)
                hc.remove("FvHostCacheKey");
    }

    /**
     * Reads the hosts of the local site and puts them as an array into the
     * host cache. Returns false if the local site cannot be found.
     */
    protected static boolean putHostArrayToHostCache() throws WTException {
    	logger.debug(" In putHostArrayToHostCache ");
        Site localSite = InterSvrComHelper.service.getLocalSite();
        logger.debug("for site " + localSite);
        if (localSite == null) {
            logger.error("StdFvService: could not find local site (ok if installation)");
            return false;
        }
        logger.debug("for site " + localSite.getName());

            QueryResult qr = PersistenceHelper.manager.navigate (localSite,
                                    "host", SiteHostLink.class, true);
            // The array is sized from the result count and exactly that many elements are read.
            int hostNum = qr.size();
            logger.debug(" Total number of hosts hostNum =  " + hostNum);
            FvHost fvHostArr [] = new FvHost[hostNum];
            for(int i = 0; i < hostNum; i++)
            {
                FvHost a_host = (FvHost) qr.nextElement();
                logger.debug(" FvHost a_host = "+ a_host.getHostName());
                fvHostArr[i] = a_host;          //save server object to an array
            }

            logger.debug(" hostArr "+ fvHostArr +"  hostArr.length " +fvHostArr.length);
            // This replaces any earlier array under the key that remHostArrayFromHostCache
            // removes.
            getHostCache().put("FvHostCacheKey", fvHostArr);
            return true;
    }

    /**
     * If the local site is flagged as master, replica or production replica
     * peer, resets these flags to false as administrator.
     *
     * @throws ManagerException
     */
    private void checkMasterAttr() throws ManagerException
    {
        // Access checks are off for the whole method; the previous setting is restored in the
        // outer finally.
        boolean pushAndFnge = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Site localSite = InterSvrComHelper.service.getLocalSite();
            if (localSite != null) {
                if (localSite.isMaster() || localSite.isReplica() || localSite.isProdReplPeer()) {
                    //here set it back to the default case.
                    SessionContext oldContext = SessionContext.newContext();
                    try {
                        SessionHelper.manager.setAdministrator();
                        localSite.setReplica(false);
                        localSite.setMaster(false);
                        localSite.setProdReplPeer(false);
                        PersistenceServerHelper.manager.update(localSite);
                    } catch (UserNotFoundException unfe) {
                        // administrator not found: leave the site unchanged
                    } catch (WTException wte) {
                        logger.debug("Couldn't update the local master site to the default case.");
                        logger.error(null, wte);
                    } catch (WTPropertyVetoException wtpe) {
                        logger.debug("Couldn't update the local master site to the default case.");
                        logger.error(null, wtpe);
                    } finally {
                        SessionContext.setContext(oldContext);
                    }

                }
            }
        } catch (WTException wte) {
            logger.debug("ERROR: in initializing default master site.");
            logger.error(null, wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(pushAndFnge);
        }
    }

    /**
     * Given the folderId, it returns the FileFolder instance from the DB.
     *
     * @param id-
     *            folder OID
     * @return FileFolder
     * @throws WTException
     */
    public static FileFolder getFolderById(long id) throws WTException
    {
        FileFolder fvFolder = null;
        QueryResult fvQR = null;
        QuerySpec qs = null;
        qs = new QuerySpec(FileFolder.class);
        qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id",
                "=", id));
        fvQR = PersistenceHelper.manager.find(qs);
        // The first match is returned; null when no folder has this id.
        while (fvQR.hasMoreElements()) {
            fvFolder = (FileFolder) fvQR.nextElement();
            logger.debug("getFolderById: Found FvFolder " + fvFolder);
            return fvFolder;
        }
        return (null);
    }

    /**
     * Same as getFileLocation(appdata, null); the content holder is looked up.
     *
     * @param appdata
     * @return
     */
    public static Vector getFileLocation(ApplicationData appdata) {
        return getFileLocation(appdata, (ContentHolder) null);
    }

    /**
     * Returns the file locations of the content: the paths on the mounts
     * with host, the paths on the mounts without host and, last, the view
     * content URL.
     *
     * @param appdata
     * @param holder
     * @return
     */
    public static Vector getFileLocation(ApplicationData appdata, ContentHolder holder) {
        Vector results = new Vector(5);
        Vector v_fvMountPaths;
        String mountPoint_files = new String("");
        String item_files = new String("");

        try {

            ObjectReference or = appdata.getStreamData();

            if (or == null) {
                return results;
            }

            Streamed streamed = (Streamed) or.getObject();

            if (streamed == null)
                return results;

            if (streamed instanceof StoredItem) {
                StoredItem storedItem = (StoredItem) streamed;
                v_fvMountPaths = new Vector();
                // Access checks are off only while the folder and its mounts are read; the
                // previous setting is restored even on early return.
                boolean setAdmin = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    FileFolder folder = storedItem.getFolder();
                    if (folder == null) {
                        return results; // if folder does not exist
                    }

                    if (folder.getVault() == null) {
                        return results;
                    }

                    v_fvMountPaths = getFvMountsFromCache(folder);

                    for (int i = 0; i < v_fvMountPaths.size(); i++) {
                        FvMount m = (FvMount) v_fvMountPaths.elementAt(i);
                        FvHost h = m.getHost();
                        // Mounts on the default cluster node are left out, here and in the loop
                        // below.
                        if (!FvClusterServerHelper.isDefaultNode(h)) {
                            item_files = "file://" + h.getHostName();
                            item_files += "/";
                            item_files += m.getPath();
                            item_files += "/";
                            item_files += storedItem.getName();
                            results.addElement(item_files);
                        }
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(setAdmin);
                }

                // one more loop through the mounts, adding the paths without host
                for (int i = 0; i < v_fvMountPaths.size(); i++) {
                    FvMount m = (FvMount) v_fvMountPaths.elementAt(i);
                    if (!FvClusterServerHelper.isDefaultNode(m.getHost())) {
                        mountPoint_files = "file://" + m.getPath();
                        mountPoint_files = mountPoint_files + "/";
                        mountPoint_files = mountPoint_files + storedItem.getName();
                        results.addElement(mountPoint_files);
                    }
                }

            }

            // add httpPath as the last possible location for the caller to use
            if (holder == null)
                holder = getContentHolder(appdata);

            if (holder != null) {

                String urlString = appdata.getViewContentURL(holder).toString();
                results.addElement(urlString);
            }
        } catch (Exception e) {

            // Any failure is logged and the locations gathered so far are still returned.
            logger.error(e.getLocalizedMessage(), e);
            logger.debug("StandardFvService - Unable to get direct file location.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("-- getFileLocation --------------------------------------");
            logger.debug("Paths found: " + results.size());
        }

        return (results);
    }

    /**
     * Returns all file locations of the content joined into one string.
     *
     * @param appdata
     * @param separator To be used between file paths, otherwise ";" separator shall be used
     * @return
     */
    public static String getFileLocation(ApplicationData appdata, String separator) {
        String results = new String("");
        String separator_ = null;

        // A null or empty separator falls back to ";". Entries a, b, c give "a;b;c" with no
        // trailing separator; no locations give "".
        if ((separator != null) && (separator.length() != 0))
            separator_ = separator;
        else
            separator_ = ";";
        try {
            Vector vResults = getFileLocation(appdata);
            for (int i = 0; i < vResults.size(); i++) {
                results += vResults.elementAt(i);
                if (i < vResults.size() - 1)
                    results += separator_;
            }
        } catch (Exception e) {
            logger.debug("StandardFvService - Unable to get direct file location.", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("");
            logger.debug(results);
            logger.debug("-- getFileLocation - end --------------------------------");
        }
        return (results);
    }

    private static ContentHolder getContentHolder(ApplicationData data) {
        ContentHolder holder = null;
        try {
            QueryResult result = PersistenceHelper.manager.navigate(data, "theContentHolder",
                    HolderToContent.class);
            // Only the first holder found is used; a failed lookup is logged at debug level and
            // yields null.
            if (result.hasMoreElements()) {
                holder = (ContentHolder) result.nextElement();
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage(), e);
        }
        return holder;
    }

    /**
     *
     * @param folder
     *            <code>FileFolder</code> object
     * @return the mounts of the folder
     */
    public static Vector getMountsToFolder(FileFolder folder) {
        Vector folderMounts = new Vector();
        try {
            folderMounts = getFvMountsFromCache(PersistenceHelper.getObjectIdentifier(folder));
        } catch (WTException wte) {
            logger.error("Exception while getting mounts to folder", wte);
        }
        return folderMounts;
    }

    /**
     *
     * @param root
     * @return the mounts of the root folder
     */
    public static Vector getMountsToRootFolder(RootFolder root) {
        Vector rootFolderMounts = new Vector();
        try {
            QuerySpec qs = null;
            qs = new QuerySpec(RootMount.class);
            // Role B of a RootMount is the root folder, so this selects the mounts of the given
            // root.
            qs.appendWhere(new SearchCondition(RootMount.class, "roleBObjectRef.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(root).getId()));
            QueryResult qr = PersistenceHelper.manager.find(qs);
            while (qr.hasMoreElements()) {
                rootFolderMounts.addElement((RootMount) qr.nextElement());
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage(), e);
        }
        return rootFolderMounts;
    }

    /**
     * Searches the database, without caching, for the mounts of the stored
     * items of the given application data and builds their file URLs.
     *
     * @param notReplicationAwareMaps values are collections of content items
     * @param map filled with the stored item of each application data
     * @return map from application data to the list of its file URLs
     * @throws WTException
     */
    public static WTKeyedMap getFileURLs(WTKeyedMap notReplicationAwareMaps, WTValuedHashMap map) throws WTException {
        // collect the OIDs of all ApplicationData items
        HashSet dataOIDs = new HashSet(notReplicationAwareMaps.size() * 2);
        Collection values = notReplicationAwareMaps.values();
        for (Iterator i = values.iterator(); i.hasNext();) {
            WTCollection collection = (WTCollection) i.next();
            for (Iterator j = collection.persistableIterator(); j.hasNext();) {
                ContentItem ci = (ContentItem) j.next();
                if (ci instanceof ApplicationData) {
                    dataOIDs.add(PersistenceHelper.getObjectIdentifier(ci));
                }
            }
        }
        // No query is run when there is nothing to look up; the shared empty map is returned.
        if (dataOIDs.size() == 0) {
            return CollectionsHelper.EMPTY_MAP;
        }
        // run queries in batches to fetch the stored items, mounts and hosts of the data
        WTKeyedMap result = new WTKeyedHashMap(dataOIDs.size());
        new HashMap(dataOIDs.size());
        CompositeQuerySpec cqs = new CompositeQuerySpec();
        Class appData = ApplicationData.class;
        Class fvItem = FvItem.class;
        Class fvMount = FvMount.class;
        Class fvHost = FvHost.class;
        int maxQuerySize = 250;
        int dataOfs = 0;
        long[] ids;
        Iterator i = dataOIDs.iterator();
        int appDataIndex;
        int fvIndex;
        int mountIndex;
        int hostIndex;
        do {
            // The do-while runs at least once; the empty case has already returned, so this array
            // is never of length zero.
            ids = new long[Math.min(maxQuerySize, dataOIDs.size() - dataOfs)];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = ((ObjectIdentifier) i.next()).getId();
            }
            QuerySpec qs = new QuerySpec();
            appDataIndex = qs.appendClassList(appData, true);
            fvIndex = qs.addClassList(fvItem, true);
            mountIndex = qs.appendClassList(fvMount, true);
            hostIndex = qs.appendClassList(fvHost, true);
            qs.appendWhere(new SearchCondition(appData, "thePersistInfo.theObjectIdentifier.id", ids),
                    new int[] { appDataIndex });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(appData, "streamData.key.id", fvItem,
                    "thePersistInfo.theObjectIdentifier.id"), new int[] { appDataIndex, fvIndex });
            qs.appendAnd();
            qs.appendWhere(
                    new SearchCondition(fvItem, "folderReference.key.id", fvMount, "roleAObjectRef.key.id"),
                    new int[] { fvIndex, mountIndex });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(fvHost, "thePersistInfo.theObjectIdentifier.id", fvMount,
                    "roleBObjectRef.key.id"), new int[] { hostIndex, mountIndex });
            qs.setAdvancedQueryEnabled(true);
            cqs.addComponent(qs);

            // Each batch of at most 250 OIDs becomes one component of the composite query, and the
            // shared iterator carries on across batches, so every OID lands in exactly one batch.
            // For 600 OIDs, dataOfs goes 0, 250, 500, giving batches of 250, 250 and 100, and the
            // loop stops at 750.
            dataOfs += maxQuerySize;
        } while (dataOfs < dataOIDs.size());
        cqs.setAdvancedQueryEnabled(true);
        Persistable[] items;
        QueryResult qr = PersistenceServerHelper.manager.query(cqs);
        while (qr.hasMoreElements()) {
            items = (Persistable[]) qr.nextElement();
            // Every batch adds the four classes in the same order, so the indices kept from the
            // last batch are used for the rows of all batches.
            ApplicationData data = (ApplicationData) items[appDataIndex];
            StoredItem sitem = (StoredItem) items[fvIndex];
            FvMount mount = (FvMount) items[mountIndex];
            FvHost host = (FvHost) items[hostIndex];

            // An application data reached through several mounts gives several rows; the same
            // stored item is put again each time and one path is added per row. Data with no
            // stored item, mount or host matching the join conditions gives no row and is absent
            // from the result.
            map.put(data, sitem);
            String path = "file://" + host.getHostName() + "/" + mount.getPath() + "/" + sitem.getName();
            List values_ = (List) result.get(data);
            if (values_ == null)
                result.put(data, values_ = new ArrayList());
            values_.add(path);
        }
        return result;
    }

    /**
     * Runnable that schedules the periodic purge of unreferenced FvItems under the session context
     * handed in by the spawning thread.
     */
    static class UnreferencedFvItemsPurging implements Runnable {
        private SessionContext sessionCtxt;

        public UnreferencedFvItemsPurging(SessionContext sessionContext) {
            sessionCtxt   =   sessionContext;
        }

        public void run() {
            SessionContext sessionContext = null;
            MethodContext methodContext = null;

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("==================================================");
                    java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
                    logger.debug("Entering UnreferencedFvItemsPurging thread: "+time.toString());
                    logger.debug("==================================================");
                }

                // Set priority very low and wait.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Thread.sleep(2000);

                if (logger.isDebugEnabled()) {
                    logger.debug("==================================================");
                    java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
                    logger.debug("Executing UnreferencedFvItemsPurging thread: "+time.toString());
                    logger.debug("==================================================");
                }

                methodContext = new MethodContext("", null);
                // The context returned here is put back in the finally block, so this thread's own
                // context is restored whatever happens.
                sessionContext = SessionContext.setContext(sessionCtxt);
                // The scheduling calls run as administrator with access enforcement off; the
                // previous enforcement state is restored in the inner finally.
                SessionHelper.manager.setAdministrator();
                // Schedule the purge with access control switched off
                boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    activateUnreferencedFvItemsPurging();
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(enforced);
                }
            }
            catch (Exception e) {
                // Any failure only ends this thread, logged at debug level; nothing reaches the
                // caller.
                logger.debug("Unable to spawn Unreferenced FvItems Purging thread.",e);
            }
            finally {
                if (methodContext != null) {
                    methodContext.unregister();
                }
                if (sessionContext != null) {
                    SessionContext.setContext(sessionContext);
                }
            }
        }
    }

    /**
     * Starts scheduling on a separate thread only when PURGE_UNREFERENCED_FVITEMS is set; the
     * caller's session context is restored in the finally block.
     */
    private void spawnUnreferencedFvItemsPurging() {
        final SessionContext initialSessionContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            if (FvProperties.PURGE_UNREFERENCED_FVITEMS) {
                final SessionContext lSessionContext = SessionContext.getContext();
                // The new thread gets the administrator context set up above and runs in the
                // caller's thread group.
                Thread  t = new Thread(Thread.currentThread().getThreadGroup(), new UnreferencedFvItemsPurging(lSessionContext));
                t.start();
            }
        }
        catch (UserNotFoundException e) {
            // A missing administrator is logged as an error but otherwise ignored.
            logger.error("UnreferencedFvItemsPurging: failed to set Administrator (ok if installation)");
        }
        catch (Exception e) {
            logger.debug("Unable to activate Unreferenced FvItem Purging.",e);
        }
        finally {
            SessionContext.setContext(initialSessionContext);
        }
    }

    /**
     * Builds a schedule item that calls purgeUnreferencedFvItems by name in commonScheduleQueue,
     * first run now and then repeating.
     */
    private static ScheduleItem activateUnreferencedFvItemsPurging() {
        ScheduleItem scheduleItem = null;

        Transaction trx = new Transaction();

        try {
            scheduleItem = ScheduleItem.newScheduleItem();
            scheduleItem.setStartDate(new java.sql.Timestamp(System.currentTimeMillis()));
            scheduleItem.setNextTime(new java.sql.Timestamp(System.currentTimeMillis()));
            scheduleItem.setItemDescription("Clean up of unreferenced filevault items");
            scheduleItem.setItemName("purgeUnreferencedFvItems");
            scheduleItem.setMethod(StandardFvService.class.getName(), "purgeUnreferencedFvItems");
            scheduleItem.setQueueName("commonScheduleQueue");
            scheduleItem.setToBeRun(-1L);
            // Days to seconds, e.g. an interval of 7 gives 7 * 24 * 3600 = 604800 seconds.
            long purge_unreferenced_fvitem_interval_secs = ((long) FvProperties.PURGE_UNREFERENCED_FVITEM_INTERVAL) * 24L * 3600L;
            // Set periodicity to defined number of days (in seconds)
            scheduleItem.setPeriodicity(purge_unreferenced_fvitem_interval_secs);
            scheduleItem = StandardSchedulingService.addItemUnique(scheduleItem, null, null);
        } catch (Exception e) {
            logger.debug("Unable to create Unreferenced FvItems Purging item.");
            trx.rollback();
            scheduleItem = null;
            logger.debug(e.getLocalizedMessage(),e);
        }
        // Set on success and failure alike, so a failed attempt leaves null here.
        g_scheduledUnreferencedFvItemsPurging = scheduleItem ;
        return scheduleItem;
    }

    /**
     * Removes the scheduled purge item; returns true only if the removal committed.
     */
    private boolean cancelUnreferencedFvItemsPurging() {
        SessionContext initialSessionContext = SessionContext.newContext();
        boolean scheduledItemRemoved = false;
        try {
            SessionHelper.manager.setAdministrator();
            ScheduleItem queriedScheduleItem = StandardSchedulingService.retrieveScheduleItem("purgeUnreferencedFvItems",
                                                                                              "commonScheduleQueue");
            if (null != queriedScheduleItem) {
                Transaction trans = new Transaction();;
                try {
                    trans.start();
                    // The item is locked before removal; a failure here is read as another
                    // MethodServer handling the same item.
                    PersistenceServerHelper.manager.lock(queriedScheduleItem);
                    SchedulingHelper.service.removeItem(queriedScheduleItem);              
                    scheduledItemRemoved = true;
                    trans.commit();
                    // Null it to avoid the rollback in finally
                    trans = null;
                }
                catch(Exception e) {
                    logger.debug("Unable to cancel Unreferenced FvItems Purging. This task is probably being performed by another MethodServer.",e);
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }
        }
        catch(Exception e) {
            logger.debug("Unable to cancel Unreferenced FvItems Purging.",e);
        }
        finally {
            SessionContext.setContext(initialSessionContext);
        }
        return scheduledItemRemoved;
    }

    /**
     * Find FvItems which are "incomplete", that is, they have no associated
     * content, and delete them in chunks.
     **/
    public static void purgeUnreferencedFvItems() throws WTException {
        // query FvItems which do not have an associated content
        // Only fetch those objects which have been around longer than defined interval (to avoid deleting
        // FvItems which are around during an upload).
        long secondsAsMilliseconds = FvProperties.PURGE_UNREFERENCED_FVITEM_OLDER_THAN * 24*60*60*1000L;
        
        // Outer query selects only FvItem ids, never whole objects.
        QuerySpec fvItemQS = new QuerySpec();
        QuerySpec fvItemAppQS = null;

        // Enable advanced query features
        fvItemQS.setAdvancedQueryEnabled(true);
        int fvItemIdx = fvItemQS.appendClassList(FvItem.class, false);
        fvItemQS.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fvItemIdx, false);

        // Where clause
        SearchCondition secondsSC = new SearchCondition(FvItem.class,
                                                        "thePersistInfo.createStamp",
                                                        "<",
                                                        new java.sql.Timestamp(System.currentTimeMillis()-secondsAsMilliseconds));
        // Only items older than PURGE_UNREFERENCED_FVITEM_OLDER_THAN days, e.g. 2 days is 2 *
        // 86400000 = 172800000 ms before now.
        fvItemQS.appendWhere(secondsSC, fvItemIdx, -1);
        fvItemQS.appendAnd();

        // Sub-query. Create QuerySpec to be appended as WHERE clause.
        fvItemAppQS = new QuerySpec();
        fvItemAppQS.setAdvancedQueryEnabled(true);
        try {
            // The prefix keeps subquery aliases apart from the outer query's; a veto is ignored
            // and the default aliases are used.
            fvItemAppQS.getFromClause().setAliasPrefix("B");
        }
        catch (WTPropertyVetoException wtpve) {
        }
        int appAppIdx = fvItemAppQS.appendClassList(ApplicationData.class, false);

        // Append the SELECT clause to the Sub-query.
        fvItemAppQS.appendSelectAttribute("streamData.key.id", appAppIdx, true);

        // Append EXISTS WHERE clause to QuerySpec.
        TableExpression[] tabExp = new TableExpression[2];
        String[] alias = new String[2];
        tabExp[0] = fvItemAppQS.getFromClause().getTableExpressionAt(appAppIdx);
        tabExp[1] = fvItemQS.getFromClause().getTableExpressionAt(fvItemIdx);
        alias[0] = fvItemAppQS.getFromClause().getAliasAt(appAppIdx);
        alias[1] = fvItemQS.getFromClause().getAliasAt(fvItemIdx);

        // Add Where Clause for ApplicationData.streamData.key.id = FvItem.thePersistInfo.theObjectIdentifier.id
        SearchCondition sc = new SearchCondition(new ClassAttribute(ApplicationData.class, "streamData.key.id"),
                                                 "=",
                                                 new ClassAttribute(FvItem.class, "thePersistInfo.theObjectIdentifier.id")
                                                 );

        // Pairing the subquery's ApplicationData table with the outer FvItem table makes the
        // subquery correlated per FvItem row.
        fvItemAppQS.appendWhere(sc, tabExp, alias);
        ExistsExpression eE = new ExistsExpression(fvItemAppQS);
        NegatedExpression nE = new NegatedExpression(eE);
        // NOT EXISTS keeps only FvItems that no ApplicationData streamData key points to.
        fvItemQS.appendWhere(nE);

        // No limit on the number of results
        fvItemQS.setQueryLimit(-1);

        QueryResult qr = PersistenceServerHelper.manager.query(fvItemQS);
        List<WTSet> chunkList = new ArrayList<WTSet>();
        WTSet wtSet = new WTHashSet();
        // The list always starts with one set, so the delete step always gets at least one chunk,
        // possibly empty.
        chunkList.add(wtSet);
        logger.debug("Retrieved ["+qr.size()+"] incomplete FvItems to purge. Breaking them in chunks of "+FvProperties.REVAULT_QUERY_SIZE);
        while (qr.hasMoreElements()) {
            Object[] objs = (Object[])qr.nextElement();
            // Rows without an id are skipped.
            if ((null != objs) && (0 != objs.length) && (null != objs[0])) {
                BigDecimal decimal_id = (BigDecimal) objs[0];
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(FvItem.class, decimal_id.longValue());
                // A new set starts once the current one holds REVAULT_QUERY_SIZE ids, e.g. 1200
                // ids with a size of 500 give chunks of 500, 500 and 200.
                if (wtSet.size() == FvProperties.REVAULT_QUERY_SIZE) {
                    wtSet = new WTHashSet();
                    chunkList.add(wtSet);
                }
                wtSet.add(ObjectReference.newObjectReference(oid));
            }
        }
        // All ids are read before any deletion starts.
        deleteFvItemsInChunk(chunkList);

        // Clean up predictive caching rules if the replication module is available
        try {
            // Looked up by reflection so the replication module stays optional; its absence is
            // only a warning.
            Class c = Class.forName("com.ptc.windchill.enterprise.replication.server.ReplicationCollectionHelper");
            Method m = c.getMethod("cleanUpPredictiveCachingRules", (Class[]) null);
            m.invoke(null, (Object[]) null);
        }
        catch (ClassNotFoundException e) {
            logger.warn("Exception...", e);
        }
        catch (Exception e) {
            logger.error("Exception...", e);
        }
    }

    /**
     * Each chunk is removed in its own transaction, so one failing chunk does not undo the chunks
     * already committed.
     */
    private static void deleteFvItemsInChunk(List<WTSet> chunkList) {
        logger.debug("Deleting "+chunkList.size()+" chunks");
        for (WTSet wtSetToDelete : chunkList) {
            Transaction tr = new Transaction();
            try {
                tr.start();
                FvProperties.getInfoLogger().info("StandardFvService.deleteFvItemsInChunk : Deleting unreferenced FvItems :: "+Arrays.toString(wtSetToDelete.toIdArray()));
                PersistenceServerHelper.manager.remove(wtSetToDelete);
                tr.commit();
                // Cleared after commit so the finally block rolls back only a chunk that did not
                // commit.
                tr = null;
                wtSetToDelete.clear();
            }
            catch(WTException wte) {
                // The failed chunk is rolled back in the finally block and the loop goes on with
                // the next chunk.
                logger.debug("Error trying to remove FvItems");
                logger.debug(wte.toString());
            }
            finally {
                if (tr != null) {
                    tr.rollback();
                }
            }
        }
    }

	/**
     * This method creates the default cache vault and upload vault for the site.
     * @param site
     * @throws WTException
     */
	private void initSiteCacheVault(Site site) throws WTException
	{
        // Everything runs as administrator with access enforcement off; both are restored in the
        // outer finally, including on the early returns.
        SessionContext initialSessionContext = SessionContext.newContext();
        boolean enforced = SessionServerHelper.manager.setAccessEnforced( false );
        MethodContext methodContext = null;
        
        try {
            methodContext = MethodContext.getContext();
            // skip mounts validation when adding new vaults or root folders or mounts
            logger.debug( "SKIP_MOUNT_VALIDATION_AT_STARTUP is set to true" );
            // Mount validation is skipped while vaults, root folders and mounts are added here;
            // the key is removed in the inner finally.
            methodContext.put( "skipMountValdationAtStartup", Boolean.TRUE );

            SessionHelper.manager.setAdministrator();
			WTPrincipal adminUser = SessionHelper.manager.getAdministrator();
			WTOrganization org = OrganizationServicesHelper.manager.getOrganization(adminUser);
			WTContainerRef containerRef = WTContainerHelper.service.getOrgContainerRef(org);
			// Without an organization container the exchange container is used to read the
			// preference.
			if (containerRef == null)
			{
				containerRef = WTContainerHelper.service.getExchangeRef();
			}
			Boolean bool_value = (Boolean) PreferenceHelper.service.getValue(containerRef, "/wt/fv/uploadtocache/defaultCacheVaultCreated"
					, "WINDCHILL", (WTUser) adminUser);
            logger.debug("Boolean bool_value =   "+bool_value);
			
			// A missing preference is taken as an installation in progress; nothing is created.
			if ( bool_value == null)
			{
				logger.info("StandardFvService: failed to get DefaultCacheVault (ok if installation.)");
				return;
			}
			logger.debug( "[StandardFvService.initSiteCacheVault] is defaultVaultCreated " + bool_value.booleanValue() );
			boolean defaultVaultCreated = bool_value.equals(Boolean.TRUE);
			
			logger.info("  @initSiteCacheVault, defaultVaultCreated is " + defaultVaultCreated);
    		String defaultSystemVaultName = null;
    		// The name stays null unless one of these flags is set, and it is used only under the
    		// same condition.
    		if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
    		{
    			defaultSystemVaultName = "defaultsystemvault";
    		}
			AdminDomainRef systemAdminDomainRef = AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
			if( systemAdminDomainRef == null )
			{
				logger.info("StandardFvService: failed to get System Domain (ok if installation.)");
				return;
			}
			FvHost localHost = getLocalHost( systemAdminDomainRef, site );
			// A standalone node mounts on its own host; otherwise the cluster's default host for
			// the site is used.
			FvHost host = FvClusterServerHelper.isStandaloneNode( localHost ) ? localHost : FvClusterHelper.getDefaultHost(site);

			Transaction trx = new Transaction();
			try
			{
				trx.start();
				
				// First run: the vaults and the preference flag go in one transaction, so a
				// failure leaves neither and the next start tries again.
				if (defaultVaultCreated == false)
				{
					//new FV installation, create vault and root folder
					if( !FvProperties.FORCE_ONE_VAULT )
				    {
						createVaultandFolder("defaultuploadvault", "defaultuploadrootfolder", systemAdminDomainRef, host, 
								createVaultDir("defaultuploadvault", "defaultuploadrootfolder"), site, true, true, true);
				    }
					if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
					{
						createVaultandFolder( defaultSystemVaultName, "defaultsystemrootfolder", systemAdminDomainRef, host, 
								createVaultDir(defaultSystemVaultName, "defaultsystemrootfolder"), site, false, true, false );
					}

					//set the defaultVaultCreated flag to true and commit, so that next time it will not be creted again.
					logger.debug("[StandardFvService.initSiteCacheVault] Setting preference Value for DEFAULT_CACHE_VAULT_CREATED to true");
					PreferenceHelper.service.setValue("/wt/fv/uploadtocache/defaultCacheVaultCreated", Boolean.valueOf(true), Boolean.valueOf(true));
					logger.debug("[StandardFvService.initSiteCacheVault] Preference Value "+PreferenceHelper.service.getValue(containerRef, "/wt/fv/uploadtocache/defaultCacheVaultCreated", "WINDCHILL", (WTUser) adminUser));
					trx.commit();
					trx = null;
				}
				else
				{
					//retrieve the caching vault and set the cache flag to false
					//Check if system owns some vaults - could be for caching/multiple vault usage or just system content
					Vault uploadVault = null;
					Vault systemVault = null;
					Vault defaultVaultForSystemObjects = null;
					// Scans master vaults; only the first vault with each flag is kept and
					// duplicates are only logged.
					QueryResult qr = getVaults( site, FvVault.class, false, false, false );
					Vault lastVault = null;
					if( qr != null )
					{
						while( qr.hasMoreElements() )
						{
							lastVault = (Vault) qr.nextElement();
							if( lastVault.isForCachedItems() )
							{
								if( uploadVault != null )
								{
									logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults with cache flag");
								}
								else
								{
									uploadVault = lastVault;
								}
							}
							if( lastVault.isDefaultTargetForSystemObjects() )
							{
								if( defaultVaultForSystemObjects != null )
								{
									logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults set as default target");
								}
								else
								{
									defaultVaultForSystemObjects = lastVault;
								}
							}
							if( lastVault.getName().equals( "defaultsystemvault" ) )
							{
								systemVault = lastVault;
							}
						}
						// Precedence for the default target: the cached vault, then
						// defaultsystemvault, then the last vault the query returned.
						if( uploadVault != null )
						{
							logger.debug( "[StandardFvService.initSiteCacheVault] setting the cache flag to false for " + uploadVault );
							uploadVault.setForCachedItems(false);
							if( defaultVaultForSystemObjects == null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + uploadVault);
								uploadVault.setDefaultTargetForSystemObjects(true);
							}
							uploadVault = (Vault) PersistenceHelper.manager.save(uploadVault);
						}
						else if( systemVault != null )
						{
							// check default target
							if( defaultVaultForSystemObjects == null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + systemVault);
								systemVault.setDefaultTargetForSystemObjects(true);
								systemVault = (Vault) PersistenceHelper.manager.save(systemVault);
							}
						}
						else if( defaultVaultForSystemObjects == null && lastVault != null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + lastVault);
							// The argument is always true here, since this branch needs
							// defaultVaultForSystemObjects to be null.
							lastVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							lastVault = (Vault) PersistenceHelper.manager.save(lastVault);
						}
					}
					else if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
					{
						createVaultandFolder(defaultSystemVaultName, "defaultsystemrootfolder", systemAdminDomainRef, host, 
								createVaultDir(defaultSystemVaultName, "defaultsystemrootfolder"), site, false, true, false);
					}
					
					// Reset so the replica scan starts from a clean state; from here on
					// systemVault names the replica called defaultuploadvault.
					uploadVault = null;
					defaultVaultForSystemObjects = null;
					systemVault = null;
					qr = getVaults( site, ReplicaVault.class, true, false, false );
					lastVault = null;
					while( qr != null && qr.hasMoreElements() )
					{
						lastVault = (Vault) qr.nextElement();
						if( lastVault.isForCachedItems() )
						{
							if( uploadVault != null )
							{
								logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults with cache flag");
							}
							else
							{
								uploadVault = lastVault;
							}
						}
						if( lastVault.isDefaultTargetForSystemObjects() )
						{
							if( defaultVaultForSystemObjects != null )
							{
								logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults set as default target");
							}
							else
							{
								defaultVaultForSystemObjects = lastVault;
							}
						}
						if( lastVault.getName().equals("defaultuploadvault") )
						{
							systemVault = lastVault;
						}
					}
					// Without a cached replica vault, an existing defaultuploadvault is promoted;
					// a new one is created only when FORCE_ONE_VAULT is off.
					if( uploadVault == null )
					{
						logger.debug( "[StandardFvService.initSiteCacheVault] No Replica vault found with cache flag" );
						if( systemVault != null )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault named defaultuploadvault found");
							logger.debug("[StandardFvService.initSiteCacheVault] Setting it with cache flag");
							systemVault.setForCachedItems(true);
							if( defaultVaultForSystemObjects == null )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault 'defaultuploadvault' set as default target");
								// Always true inside this check.
								systemVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							}
							systemVault = (Vault) PersistenceHelper.manager.save(systemVault);
						}
						else if( !FvProperties.FORCE_ONE_VAULT )
						{
							createVaultandFolder("defaultuploadvault", "defaultuploadrootfolder", systemAdminDomainRef, host, 
									createVaultDir("defaultuploadvault", "defaultuploadrootfolder"), site, true, defaultVaultForSystemObjects == null, true);
						}
					}
					else
					{
						if( defaultVaultForSystemObjects == null )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault set as default target:" + uploadVault );
							uploadVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							uploadVault = (Vault) PersistenceHelper.manager.save(uploadVault);
						}
					}
					trx.commit();
					trx = null;
				}
			}
			finally
			{
				// Rolls back whenever the commit above was not reached, including on exceptions.
				if (trx != null)
				{
					trx.rollback();
				}
				// remove the skip-validation key
				if (null != methodContext)
				{
					methodContext.remove("skipMountValdationAtStartup");
				}
			}
		}
		catch (UserNotFoundException e) {
			logger.error("wt.fv.StandardFvService: failed to set Administrator (ok if installation)");
			return;
		} catch (WTPropertyVetoException e) {
			logger.error(e.getLocalizedMessage(),e);
			// A veto from a setter is wrapped so callers only see WTException.
			throw new WTException(e, "ERROR: During creation of Default cache vault and folder");
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced( enforced );
	        SessionContext.setContext(initialSessionContext);
		}
	}

	/**
	 * Creates a vault, attaches it to the site, and mounts a new root folder at vaultDir on host.
	 */
	private void createVaultandFolder(String vaultName, String folderName, AdminDomainRef domainRef, FvHost host, File vaultDir, Site site,
          boolean isCacheVault, boolean isDefaultTarget, boolean isReplicaVault) throws WTException, WTPropertyVetoException
    {
		Vault vault = null;
		if( isReplicaVault )
		{
			vault = ReplicaVault.newReplicaVault();
		}
		else
		{
			vault = FvVault.newFvVault();
		}
		vault.setDefaultTargetForSystemObjects(isDefaultTarget);
		vault.setName(vaultName);
		vault.setForCachedItems(isCacheVault);
		vault.setReadOnly(false);
		vault.setEnabled(true);
		vault.setDomainRef(domainRef);
		vault.setAutoFolderCreate(true);
		// The vault is saved before it is added to the site and given a root folder.
		vault = (Vault) PersistenceHelper.manager.save(vault);
		vault = addVaultToSite(site, vault);

		logger.debug("Creating root folder");
		RootFolder folder = RootFolder.newRootFolder();
		folder.setName(folderName);
		folder.setDomainRef(domainRef);
		folder.setSeqNumber(-1);
		folder.setEnabled(true);
		folder.setReadOnly(false);
		folder = addRootFolder(vault, folder, false);
		// The mount path is the absolute form of vaultDir.
		mountRootFolder(host, folder , vaultDir.getAbsolutePath(), false);
    }

    /**
     * The site preference value may change for a user, when Site objects managed by FileVault change in the local site.
     *
     * The rule for this would be as follows:
     * 1. If the site in preference is a replica or local master site and we are trying to change the name of the site,
     *    change the user preferences to reflect the change in site name
     * 2. If the site is being deleted, or is no longer a replica or local master site,
     *    reset the user preferences to the master site.
     * 3. For any other event, do nothing.
     *
     * @param site - site object being changed/deleted
     * @param event - type of change that is being done
     */
    private void updateUserCacheSitePreference(Site site, String event) throws WTException
    {
        // site carries the new values. On PRE_MODIFY the refresh reads the stored values, so
        // currentSite is the state before the change.
        Site currentSite = site;
        if (event.equals("PRE_MODIFY"))
            currentSite = (Site) PersistenceHelper.manager.refresh(site);

        if (event.equals("PRE_MODIFY") && (currentSite.isReplica() || currentSite.isLocalMaster()))
        {
            if (site.getName().equals(currentSite.getName()))
                logger.debug("----names are equal... nothing to do!!!");
            else if (site.isReplica() || site.isLocalMaster()) { // if the sites are being replaced
                updatePreferredSiteName(currentSite.getName(), site.getName());
                if (site.isLocalMaster())
                    ((StandardPreferenceService2) ManagerServiceFactory.getDefault().getManager(StandardPreferenceService2.class))
                                .setDefaultValue(sitePreferenceDefinitionName, site.getName());
            }
            else {
                // The site stops being a replica or local master, so users who chose it fall back
                // to the master site.
                resetPreferredSiteToMaster(site.getName());
            }
        }
        else if (event.equals("PRE_DELETE")) {
            resetPreferredSiteToMaster(site.getName());
        }
    }

    private void resetPreferredSiteToMaster(String sitenname) throws WTException
    {
        updatePreferredSiteName(sitenname, PreferencesModel.getMasterSiteName());
    }

    /**
     * Update the site preference value: users whose preference is the site named
     * oldSiteName get the site named newSiteName as their new preference
     * @param oldSiteName - name of the Site object whose preference values are to be updated
     * @param newSiteName - new site name which will be the value of site preference value
     */
    private void updatePreferredSiteName(String oldSiteName, String newSiteName) throws WTException
    {
        PreferenceInstance instance = null;

        // disable/enable access checking
        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // get the preference definition for the key site
            PreferenceDefinition pref = PreferenceHelper.service.getPreferenceDefinition(sitePreferenceDefinitionName);
            QuerySpec qs = new QuerySpec(PreferenceInstance.class);
            // we are going to be updating the persistent objects so take a lock on item
            qs.setLock(true);
            // get all the preference instances for site pref for all the users
            qs.appendWhere(new SearchCondition(PreferenceInstance.class, "thePreferenceDefinitionReference.key.id",
                                                    "=", PersistenceHelper.getObjectIdentifier(pref).getId()));
            QueryResult qr = PersistenceServerHelper.manager.query(qs);

            while (qr.hasMoreElements()) {
                instance = (PreferenceInstance) qr.nextElement();
                String site = instance.getValue();
                // only if the site is equal to that which is being replaced,
	            // only then will we update the preference
	            if (site != null && site.equals(oldSiteName)) {
                  Object oldobj = null;
                    try{
                     // The "updatingSiteName" flag is put into the method context before each
                     // setValue. Failing to put it is only logged and the update still goes ahead.
                     MethodContext mc=MethodContext.getContext();
                     if(mc !=null)
                      mc.put("updatingSiteName", true);
                    }
                    catch (Exception e){
                          logger.debug("exception occured while placing the value in MC -update of site name might fail due to this. ");
                    }

                    PreferenceHelper.service.setValue(sitePreferenceDefinitionName, newSiteName, instance.getWTUser());
                    }
            }
        }
        catch (WTException e) { // we would like the iteration to end in case of exception
            logger.error("Could not update site preference" + instance + " for user " + (instance == null ? "" : instance.getWTUser().getName()), e);
        } finally { // re enable the old access enforce
            SessionServerHelper.manager.setAccessEnforced(access);
        }
    }

    /**
     * When wt.fv.forceContentToVault is set, check that there is at most one master vault
     * across sites and that it belongs to the local site.
     */
    private void checkForceContentToVaultConditions() throws WTException {
        Vector vaults;
        // disable/enable access checking
        boolean access = SessionServerHelper.manager.setAccessEnforced( false);
        try {
            // The static flag is re-read from server properties on every call.
            forceOneVault = WTProperties.getServerProperties().getProperty("wt.fv.forceContentToVault", false);
            if (forceOneVault) {
                vaults = getAllMasterVaultsAcrossSite();
                // With the property on, zero master vaults pass. Two or more fail. Exactly one
                // fails unless it belongs to the local site.
                if (vaults.size() > 1) {
                    throw new WTException("wt.fv.fvResource", fvResource.FORCE_ONE_VAULT_MANY, null);
                } else if (vaults.size() > 0) {
                    if (!((Vault) vaults.get(0)).getSite().equals(InterSvrComHelper.service.getLocalSite()))
                        throw new WTException("wt.fv.fvResource", fvResource.FORCE_ONE_VAULT_NOT_LOCAL, null);
                }
            }
        } catch (IOException e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced( access);
        }
    }

    /**
     *  @return <code>true</code>, if obj is an instance of Derived Image, Markup or Family Table content.
     */
    static boolean isSpecialContent(Object obj) {
        boolean isSpecial = false;
        if (obj instanceof DerivedImage ||
            obj instanceof WTMarkUp ||
            obj instanceof EPMSepFamilyTable) {
            isSpecial = true;
        }
        return isSpecial;

    }

    /**
     * This compares exact class names, so unlike isSpecialContent it does not match subclasses.
     */
    static boolean isSpecialContentClass(Class clazz) {
        boolean isSpecial = false;
        if (clazz.getName().equals("wt.viewmarkup.DerivedImage") ||
            clazz.getName().equals("wt.viewmarkup.WTMarkUp") ||
            clazz.getName().equals("wt.epm.familytable.EPMSepFamilyTable")) {
            isSpecial = true;
        }
        return isSpecial;
    }

    /**
     * Find up to <b>numElemToReturn</b> StreamData or StoredItems in a Vault for
     * vaulting.
     */
    private void getAllRevaultableItems(Vault sourceVault, Class contentHolderClass, Vector queryInfo, Vector returnedItems, String streamedClassName, int firstClassAliasIndex, int numElemToReturn)
            throws WTException, WTPropertyVetoException {
        logger.debug("\n ---- Entering getAllRevaultableItems 2222 ");
        logger.debug("     vault: " + sourceVault.getName() + "; holderClass: " + contentHolderClass);
        logger.debug("     resultItems size: " + returnedItems.size() + "; queryInfo: " + queryInfo );
        logger.debug("     StreamedClass: " + streamedClassName + "; numElemToReturn: " + numElemToReturn );

        int found = 1;
        long maxToDateId = 0;
        long sourceVaultId = 0;
        Class itemClass;
        String revaultQueryInfo = null;
        QuerySpec appDataQS = new QuerySpec();
        QueryResult qr;
        Streamed objectForStreamId;

        // the first element holds "<prefix>,<highest id processed so far>"
        revaultQueryInfo = (String) queryInfo.elementAt(0);
        // queryInfo element 0 has the form "<prefix>,<highest id done>". Only the text after the
        // first comma is parsed as the resume point. For example, "X,500" makes this query fetch
        // only items with id > 500.
        maxToDateId = Long.parseLong(revaultQueryInfo.substring(revaultQueryInfo.indexOf(",") + 1));

        appDataQS.setAdvancedQueryEnabled(true);

        // add EBUs, EBRs, and PolicyItems to our search criteria
        try {
            itemClass = Class.forName(streamedClassName);
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
        // Only the streamed item class is selected. Every other class only joins, so each result
        // row holds the item at index 0.
        int itemIndex = appDataQS.addClassList(itemClass, true);
        int holderIndex = appDataQS.addClassList(contentHolderClass, false);
        int appIndex = appDataQS.addClassList(ApplicationData.class, false);
        int h2cIndex = appDataQS.addClassList(HolderToContent.class, false);
        int ruleIndex = appDataQS.addClassList(FvPolicyItem.class, false);

        sourceVaultId = PersistenceHelper.getObjectIdentifier(sourceVault).getId();

        // link the content link to the application data
        appDataQS.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id",
                ApplicationData.class, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    h2cIndex, appIndex
                });

         appDataQS.appendAnd();

        // link the correct holder objects together
        appDataQS.appendWhere(new SearchCondition(contentHolderClass, "thePersistInfo.theObjectIdentifier.id",
                HolderToContent.class, "roleAObjectRef.key.id"), new int[]
                {
                    holderIndex, h2cIndex
                });
        appDataQS.appendAnd();

        // only application data streamed in the given class
        appDataQS.appendWhere(new SearchCondition(ApplicationData.class,
                "streamData.key.classname", "=", streamedClassName), new int[]
                {
                    appIndex, -1
                });

       // match the holder's domain to the policy item
       appDataQS.appendAnd();
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "domainRef.key.id",
               FvPolicyItem.class, "selector.ownerRef.key.id"), new int[]
                        {
                            holderIndex, ruleIndex
                        });

       appDataQS.appendAnd();

       // match the holder's type to the policy item
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "thePersistInfo.theObjectIdentifier.classname",
               FvPolicyItem.class, "selector.typeId"), new int[]
                        {
                            holderIndex, ruleIndex
                        });

       appDataQS.appendAnd();

       // The policy item is matched on the holder's domain, type and life cycle state together.
       // This limits the result to content whose policy maps to the source vault.
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "state.state",
               FvPolicyItem.class, "selector.stateName"), new int[]
                        {
                            holderIndex, ruleIndex
                        });
       appDataQS.appendAnd();

       appDataQS.appendWhere(new SearchCondition(FvPolicyItem.class, "vaultReference.key.id",
               "=", sourceVaultId), new int[]
                        {
                            ruleIndex, -1
                        });
        appDataQS.appendAnd();

        // link the correct storage-manager objects together
        appDataQS.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
                itemClass, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    appIndex, itemIndex
                });
        appDataQS.appendAnd();

        // only holders of exactly the given class
        appDataQS.appendWhere(new SearchCondition(contentHolderClass,
                "thePersistInfo.theObjectIdentifier.classname", "=", contentHolderClass.getName()), new int[]
        {
        holderIndex, -1
        });
        appDataQS.appendAnd();

        // don't bother repeating ourselves
        appDataQS.appendWhere(new SearchCondition(itemClass,
                "thePersistInfo.theObjectIdentifier.id", ">", maxToDateId),
                new int[]
                {
                    itemIndex, -1
                });

        appDataQS.setQueryLimit(numElemToReturn);

        logger.debug( "  !!!   query string is " + appDataQS );

        try {
            qr = PersistenceHelper.manager.find(appDataQS);
        } catch (PartialResultException e) {
            // On a partial result, the rows that were fetched are still processed.
            qr = e.getQueryResult();
        }
        logger.debug( "     size of query result is " + qr.size() );

        Persistable resultArray[];
        // This starts again from the stored resume id. Only items that survive the refresh can
        // raise it.
        maxToDateId = Long.parseLong(revaultQueryInfo.substring(revaultQueryInfo.indexOf(",") + 1));
        while (qr.hasMoreElements()) {
            found = 1;
            resultArray = (Persistable[]) qr.nextElement();
            // Did we get a valid item? Was it previously deleted? If so, then simply ignore.
            objectForStreamId = (Streamed) resultArray[0];
            try {
                // Rows that were deleted after the query ran are dropped silently.
                objectForStreamId = (Streamed) PersistenceHelper.manager.refresh(objectForStreamId);
            } catch (ObjectNoLongerExistsException e) {
                found = 0;
            }
            if (found != 0) {
                // StreamData items are returned as a Long stream id and FvItem items as a String
                // sequence number, so callers must handle both types.
                if (objectForStreamId instanceof StreamData)
                    returnedItems.addElement(new Long(objectForStreamId.getStreamId()));
                if (objectForStreamId instanceof FvItem)
                    returnedItems.addElement("" + ((FvItem) objectForStreamId).getUniqueSequenceNumber());
                long thisId = PersistenceHelper.getObjectIdentifier(objectForStreamId).getId();
                if (maxToDateId < thisId)
                    maxToDateId = thisId;
            }
        }
        // Update the query info

        revaultQueryInfo = (String) queryInfo.elementAt(0);
        // The prefix is kept and the resume id is replaced. For example, "X,500" with live results
        // up to id 520 becomes "X,520". Items that vanished before the refresh do not advance the
        // id.
        queryInfo.setElementAt(revaultQueryInfo.substring(0, revaultQueryInfo.indexOf(",")) + "," + maxToDateId, 0);
        logger.debug( " --- leaving getAllRevaultableItems 2222...queryInfo: " + queryInfo + "; size of returned: " + returnedItems );
    }

    /**
     * @return Vector of class names (Strings)
     */
    private Vector findAllContHolderClasses(Vault vault) throws WTException {
        Vector result = new Vector();

        QuerySpec qs = new QuerySpec();
        int ruleAliasIndex = qs.appendClassList(FvPolicyRule.class, false);
        qs.setAdvancedQueryEnabled(true);

        // Each policy rule for the vault contributes its selector type. Rules naming the same type
        // add nothing new, because accumulateAllConcreteHolders skips names already collected.
        qs.appendSelectAttribute("selector.typeId", ruleAliasIndex, false);
        qs.appendWhere(new SearchCondition(FvPolicyRule.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] {ruleAliasIndex, -1});

        QueryResult rr = PersistenceHelper.manager.find(qs);
        while (rr.hasMoreElements()) {
            Object[] line = (Object[]) rr.nextElement();
            String selector_TypeClass = (String) line[0];
            logger.debug( "++++  className: " + selector_TypeClass );
            accumulateAllConcreteHolders(selector_TypeClass, result);
        }
        return result;
    }

    /**
     *  Recursive method to get concret children of the class <code>className</code> and store them into
     *  vetor <code>v</code>.
     */
    private void accumulateAllConcreteHolders(String className, Vector v) throws WTException {
        try {
            // The holder class list is rebuilt on every recursive call.
            Vector inputClassHolders = getAllContentHolderClassesInfo();
            // wt.fc.WTObject stands for every life-cycle-managed content holder class, so each of
            // them is expanded in turn.
            if (className.equals("wt.fc.WTObject"))  {
  		      for (int j=0; j<inputClassHolders.size();j++) {
                  accumulateAllConcreteHolders(((String) inputClassHolders.elementAt(j)).trim(), v );
              }
            }

            if (!isHolderClassASubClassOf(className, inputClassHolders))
                return;

            ClassInfo contentHolderClassInfo = WTIntrospector.getClassInfo("wt.content.ContentHolder");
            ClassInfo classInfo = WTIntrospector.getClassInfo(className);
            // Only concrete classes are collected, at most once each. Abstract classes are still
            // walked so their concrete descendants are reached.
            if (classInfo.isConcrete() && !v.contains(className)) {
                logger.debug( "    **** ADD " + className );
                v.addElement(className);
            }

            // terminator condition
            ClassInfo[] classInfos = classInfo.getDirectDescendentInfos();
            if (classInfos == null || classInfos.length == 0)
                return;
            for (int i = 0; i < classInfos.length; i++) {
                // The walk only descends into children that are ContentHolder subtypes.
                if (contentHolderClassInfo.isSuperclassOf(classInfos[i])) {
                    accumulateAllConcreteHolders(classInfos[i].getBusinessClass().getName(), v);
                }
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    /**
     * This method checks whether the class represented by the fully qualified name <code>className</code> is a subclass
     * of any fo the classes represented by the class names in the <code>inputClassHolders</code> vector.
     * @param className - String - the fully qualified name of the class that is to be checked.
     * @param inputClassHolders - Vector - Vector of strings representing class names
     * @return boolean - true if classNmae represents a class which is a subclass of one of the input classes.
     */
     private boolean isHolderClassASubClassOf(String className, Vector inputClassHolders) throws WTException {
        try {
            Class clazz = Class.forName(className);
            Class superClass = null;
            for (int i = 0; i < inputClassHolders.size(); i++) {
                superClass = Class.forName(((String) inputClassHolders.elementAt(i)).trim());
                // isAssignableFrom is true for the class itself, so a class counts as a subclass
                // of itself. An empty list always gives false.
                if (superClass.isAssignableFrom(clazz)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }

    /**
     * @return names of the classes that are both life cycle managed and content holders, without wt.fc.WTObject
     */
    private Vector getAllContentHolderClassesInfo() throws Exception {
        Vector classInfos = new Vector();
        Vector result = new Vector();
        Vector directSubclasses = Domain.getClassesTree( "wt.lifecycle.LifeCycleManaged" );
        Vector classesTree = Domain.getClassesTree("wt.content.ContentHolder");
        Enumeration e = directSubclasses.elements(), ee;

        while (e.hasMoreElements()) {
            String type = (String) e.nextElement();
            ee = classesTree.elements();
            String trimmedType = type.trim();
            while (ee.hasMoreElements()) {
                // Both names are compared after trimming. The untrimmed name from the life-cycle
                // tree is what gets stored and checked for duplicates.
                if (trimmedType.equals(((String) ee.nextElement()).trim())) {
                    if (!classInfos.contains(type)) {
                        classInfos.addElement(type);

                    }
                }
            }
        }
        // Only an entry exactly equal to "wt.fc.WTObject" is removed.
        if (classInfos.contains("wt.fc.WTObject")) {
            classInfos.removeElement("wt.fc.WTObject");
        }


        return classInfos;
    }

    /**
     * Revault a step of the action (this may be either a save or an evacuation).
     * <p>
     * @param action the <code>RevaultFinderAction</code> that will perform the step
     * @param sessionNumber the <b>long</b> item indicating the number of <code>RevaultingSession</code> currently working on this.
     * @param eventDesc the <b>String</b> containing the event type the <code>RevaultingEvent</code> should use
     * @param consumed used as the per-batch counter; the value passed in is not used
     * @param session the <code>RevaultingSession</code> working on this
     * @param queryInfo the query information passed to the finder
     * @return the number of items queued
     */
    private int revaultStep(RevaultFinderAction action, long sessionNumber, String eventDesc, int consumed, RevaultingSession session, Vector queryInfo)
            throws WTException, WTPropertyVetoException {

        boolean moreRemaining = true;
        int total = 0;
        int failCount = 0;
        FvTimer uploadTimer = new FvTimer();

        // Abort is checked only between batches. A batch already started runs to commit or
        // rollback.
        while (moreRemaining && !isAbortRevaulting(session)) {
            uploadTimer.startTimer();

            // The consumed parameter is ignored and reused as the per-batch counter.
            consumed = 0;

            QueryResult result = null;
            try {
                result = action.executeFinder(queryInfo);
            } catch (PartialResultException e) {
                result = e.getQueryResult();
            }

            if (result == null)
                break;

            int fetchCount = result.size();

            // a short batch means there is nothing more to fetch
            if (fetchCount < FvProperties.REVAULT_QUERY_SIZE)
                moreRemaining = false;

            if (fetchCount > 0) {
                /*************************
                 *
                 *  Try a block transaction
                 *
                 ************************/

                Object[] pairs;
                Object[] oa, appoids = new Object[fetchCount];
                Enumeration appData = null;

                // Get OIDS of App Data.
                for (int k = 0; k < fetchCount; ++k) {
                    pairs = (Object[]) result.nextElement();
                    oa = new Object[2];
                    oa[0] = "wt.content.ApplicationData";
                    oa[1] = pairs[0];
                    appoids[k] = oa;
                }

                // Refresh App Data
                QueryResult queryResult = PersistenceServerHelper.manager.query(new InflateSpec(appoids));
                appData = queryResult.getEnumeration();

                Transaction appTrx = new Transaction();
                try {
                    appTrx.start();
                    while (appData.hasMoreElements()) {
                        ObjectReference streamedOref;
                        Streamed streamed = null;
                        ApplicationData appDataObj;
                        boolean doit = true;
                        appDataObj = (ApplicationData) appData.nextElement();
                        streamedOref = appDataObj.getStreamData();

                        try {
                            // If the stream data reference can no longer be resolved, the item is
                            // skipped rather than failing the batch.
                            streamed = (Streamed) streamedOref.getObject();
                        } catch (WTRuntimeException e) {
                            doit = false;
                        }

                        // Update the app Data only if it is not claimed by another session.
                        if (doit) {
                            // A stream stamped with a higher session id belongs to a later
                            // revaulting session and is left alone. Claiming means lock, stamp
                            // with our session id, save, then fire the event. Only items claimed
                            // this way count toward consumed.
                            if (streamed.getRevaultSessionId() <= sessionNumber) {
                                // Attempt to lock the object for a decent time frame
                                PersistenceServerHelper.manager.lock(streamed, FvProperties.REVAULTING_LOCK_TIME,
                                        1);

                                // Now, attempt to update it with our session number
                                streamed.setRevaultSessionId(sessionNumber);
                                streamed = (Streamed) PersistenceHelper.manager.save(streamed);

                                // Fire an event for further processing by revault implementations
                                RevaultingEvent event = RevaultingEvent.newRevaultingEvent(new Long(
                                        PersistenceHelper.getObjectIdentifier(streamed).getId()).toString(), eventDesc, new Serializable[] {
                                            streamedOref, ObjectReference.newObjectReference(appDataObj),
                                            ObjectReference.newObjectReference(action.getTargetVault(appDataObj))
                                        }, session);
                                getManagerService().dispatchVetoableEvent(event, event.getEventKey());

                                ++consumed;
                            }
                        }
                    }
                    // This runs before commit, so it is inside the batch transaction together with
                    // the claims.
                    session = updateNumElemInRevSession(session, consumed, false, false);
                    appTrx.commit();
                    appTrx = null;
                    uploadTimer.endTimer("Finder. Retrieved/Queued set of [" + consumed + "] items.");
                } catch (WTException e) {
                    e.printStackTrace();
                    // failCount is never reset between batches. The first failed batch in the
                    // whole step is rolled back and the loop goes on to the next finder call. The
                    // second failure, however far apart, is rethrown.
                    failCount++;
                    if (failCount > 1) {
                        throw e;
                    }
                } finally {
                    // appTrx is null only after a successful commit. Any other exit rolls back
                    // every claim in the batch, including runtime exceptions that are not caught
                    // above. consumed is then zeroed, so the total never counts rolled-back items.
                    if (appTrx != null) {
                        appTrx.rollback();
                        appTrx = null;
                        consumed = 0;
                        uploadTimer.endTimer("Finder. Batch Failed.");
                    }
                }
            } else {
                uploadTimer.endTimer("Finder. Retrieved/Queued set of [" + consumed + "] items.");
            }
            total = total + consumed;
        }
        return total;
    }

    /**
     * @return application data for the given holder and content
     */
    private ApplicationData getAppData(ContentHolder holder, Streamed content) throws WTException {
        ApplicationData appData = null;
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        int h2cIndex = qs.appendClassList(HolderToContent.class, false);
        // Only ApplicationData is selected, so obs[0] is the match.
        int appDataIndex = qs.appendClassList(ApplicationData.class, true);
        // H2C pointing to the holder given
        qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id",
                "=", PersistenceHelper.getObjectIdentifier(holder).getId()), new int[]
                {
                    h2cIndex, -1
                });
        qs.appendAnd();
        // link H2C and App Data
        qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id",
                ApplicationData.class, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    h2cIndex, appDataIndex
                });
        qs.appendAnd();
        // App Data liked to the given content
        qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
                "=", PersistenceHelper.getObjectIdentifier(content).getId()), new int[]
                {
                    appDataIndex, -1
                });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        // Only the first match is returned, and null is returned when the holder has no
        // application data for this content.
        if (qr.hasMoreElements()) {
            Object[] obs = (Object[]) qr.nextElement();
            appData = (ApplicationData) obs[0];
        }
        return appData;
    }

    /**
     * @return the fv mount  for the given folder from the cache
     * @param folder - the folder for which the search is to be performed
     * @param fvHost - the fv host whose association is to be searched in the mounts for this folder
     */
    public static FvMount getFvMountFromCache(FileFolder folder, FvHost fvHost) throws WTException {
        logger.debug("getFvMountFromCache: get mount for folder : " + PersistenceHelper.getObjectIdentifier(folder) +
                " on host " + fvHost);
        FvMount foundMount = null;
        Vector mounts = getFvMountsFromCache(folder);
        if (mounts != null) {
            Iterator mountIter = mounts.iterator();
            ObjectIdentifier hostId = PersistenceHelper.getObjectIdentifier(fvHost);
            while (mountIter.hasNext() && foundMount == null) {
                FvMount mount = (FvMount) mountIter.next();
                // For FvMount the host is the role B side. A null cache entry or no match gives
                // null.
                if ( hostId.equals(mount.getRoleBObjectId()))
                    foundMount = mount;
            }
        }
        logger.debug("getFvMountFromCache: found mount " + foundMount);
        return foundMount;
    }

    /**
     * @return the root mount for the given root folder from the cache
     * @param rootFolder - the root folder for which the search is to be performed
     * @param fvHost - the fv host whose association is to be searched in the root mounts of this root folder
     */
    private static RootMount getMountForRootFolder(RootFolder rootFolder, FvHost fvHost) throws WTException {
        logger.debug("getFvMountFromCache: get mount for folder : " + PersistenceHelper.getObjectIdentifier(rootFolder));
        RootMount foundRootMount = null;
        Vector mounts = getMountsToRootFolder( rootFolder);
        if (mounts != null) {
            Iterator mountIter = mounts.iterator();
            ObjectIdentifier hostId = PersistenceHelper.getObjectIdentifier(fvHost);
            while (mountIter.hasNext() && foundRootMount == null) {
                RootMount mount = (RootMount) mountIter.next();
                // For RootMount the host is the role A side, unlike FvMount.
                if ( hostId.equals(mount.getRoleAObjectId()))
                    foundRootMount = mount;
            }
        }
        logger.debug("getMountForRootFolder: found mount " + foundRootMount);
        return foundRootMount;
    }

    /**
     * This  method removes the fvMount specified in <code>mount</code> from the
     * correct fv mount cache
     * @param mount - FvMount - a valid object to be removed
     */
    private static void removeFvMountFromCache(FvMount mount) throws WTException {
        if (getFvMountCache() != null)
            removeFvMountFromCache(PersistenceHelper.getObjectIdentifier(mount.getFolder()));
    }

	/**
	 * The mount cache is keyed by folder id. Without a cache this does nothing.
	 */
	private static void removeFvMountFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		if (getFvMountCache() != null) {

			logger.debug("removeFvMountFromCache: removing mount for folder = " + objectIdentifier);
			debugLogger.debug("removeFvMountFromCache: removing mount for folder = " + objectIdentifier);

			debugLogger.debug("removeFvMountFromCache: FvMount = " + getFvMountCache().get(objectIdentifier));

			getFvMountCache().remove(objectIdentifier);
		}
	}

	private static Vector getFvMountsFromCache(FileFolder fileFolder) throws WTException {

		ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(fileFolder);

		return getFvMountsFromCache(objectIdentifier);
	}

	public static FileFolder getFileFolderFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		logger.debug("getFvFolderFromCache: get folder for folderId : " + objectIdentifier);

		FileFolder fileFolder = null;

		FvFolderCache fvFolderCache = getFvFolderCache();

		if (fvFolderCache != null) {

			fileFolder = (FileFolder) fvFolderCache.get(objectIdentifier);

		}

		// On a miss the folder is read from the database, and only a non-null result is cached.
		if (fileFolder == null) {

			logger.debug("getFvFolderFromCache: folder is not in the cache");

			fileFolder = (FileFolder) PersistenceHelper.manager.refresh(objectIdentifier);

			if ((fileFolder != null) && (fvFolderCache != null)) {
				fvFolderCache.put(objectIdentifier, fileFolder);
			}

		}

		logger.debug("getFvFolderFromCache: found folder " + fileFolder);

		return fileFolder;
	}

	private static void removeFileFolderFromCache(FileFolder fileFolder) throws WTException {

		if (getFvFolderCache() != null) {

			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(fileFolder);

			removeFileFolderFromCache(objectIdentifier);
		}
	}

	private static void removeFileFolderFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		if (getFvFolderCache() != null) {

			logger.debug("removeFileFolderFromCache: removing folder with key = " + objectIdentifier);

			getFvFolderCache().remove(objectIdentifier);
		}
	}

	private static boolean purgeQueueThisHost() {

		if (executeQueues) {

			MethodContext mcontext = MethodContext.getContext(Thread.currentThread());

			boolean ein = false, saved_ae = false;

			if (mcontext == null) {
				ein = true;
				mcontext = new MethodContext(null, null);

				mcontext.setAccessEnforced(false);

			} else {
				saved_ae = mcontext.setAccessEnforced(false);
			}

			try {

				// Access enforcement is turned off only for the queue lookup. A MethodContext
				// created here is unregistered in the finally block; an existing one gets its
				// earlier enforcement flag back. Returns false when executeQueues is off or the
				// lookup throws, and true when the queue does not exist.
				String queue_name = "commonScheduleQueue";
				QueueMonitorHelper qm_helper = new QueueMonitorHelper();

				WtQueue q = QueueMonitorHelper.getWtQueue(queue_name, ScheduleQueue.class);
				if (q != null) {
					return qm_helper.thisQueueThisHost(queue_name, q);
				} else {
					return true;
				}

			} catch (WTException wte) {
				wte.printStackTrace();

			} finally {

				if (ein == true) {
					mcontext.unregister();
				} else {
					mcontext.setAccessEnforced(saved_ae);
				}
			}
		}
		return false;
	}

	protected static HashMap<FvHost, List<MountInfo>> getMountsForValidation(QueryResult qr, boolean array)
			throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;

		Site curr_site = null;

		while (qr.hasMoreElements()) {

			FvMount mount = null;

			// With array set, each row is a Persistable[] whose first entry is the FvMount, as in
			// the joined query of validateRelatedFvMounts.
			if (array)
				mount = (FvMount) ((Persistable[]) qr.nextElement())[0];
			else
				mount = (FvMount) qr.nextElement();

			FileFolder primaryObject = mount.getFolder();

			// The map is created before default nodes are skipped. So an empty query gives null,
			// while a query holding only default-node mounts gives an empty map. Callers must
			// handle both.
			if (host_mount_map == null)
				host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

			FvHost host = mount.getHost();

			// if this is a default node then we need not check for mounts.
			boolean dflt_node = FvClusterServerHelper.isDefaultNode(host);
			if (dflt_node == true) {
				continue;
			}

			// find out the site here. We can assume that there will be only one
			// site for all mounts.
			if (curr_site == null)
				curr_site = host.getSite();
			else
				host.getSiteReference().setObject(curr_site);

			if (host_mount_map.containsKey(host)) {
				List<MountInfo> mount_list = host_mount_map.get(host);
				mount_list.add(new MountInfo(mount));
				host_mount_map.put(host, mount_list);
			} else {
				List<MountInfo> mount_list = new ArrayList<MountInfo>(1);
				mount_list.add(new MountInfo(mount));
				host_mount_map.put(host, mount_list);
			}

			if (primaryObject.isEnabled() == false) {
				logger.error("***  Folder [" + primaryObject.getName() + "] is NOT enabled. Enable it for usage.");
			}

		} // while mount qr

		logger.debug("host_mount_map  " + host_mount_map);

		return host_mount_map;
	}

	private HashMap<FvHost, List<MountInfo>> getMountsForValidation(FvMount mount) throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;

		mount.getFolder();

		if (host_mount_map == null)
			host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

		FvHost host = mount.getHost();

		List<MountInfo> mount_list = new ArrayList<MountInfo>(1);
		mount_list.add(new MountInfo(mount));
		host_mount_map.put(host, mount_list);

		if (FvProperties.VERBOSE) {
			logger.debug("host_mount_map  " + host_mount_map);
		}

		return host_mount_map;
	}

	/**
	 * Counts mounts across all hosts. For example, hosts with 3 and 1 mounts give 4.
	 */
	private int getNumberOfMounts(HashMap<FvHost, List<MountInfo>> host_mount_map) {

		List<MountInfo> mount_list = new ArrayList<MountInfo>();

		Collection<List<MountInfo>> lists = host_mount_map.values();
		if (lists != null) {
			for (Collection<MountInfo> list : lists) {
				mount_list.addAll(list);
			}
		}

		logger.debug("getNumberOfMounts :: Mount_list " + mount_list.toString());
		return mount_list.size();
	}

	public static ReplicaVault getDefaultReplicaVault(Site whereVaultIs) throws WTException {

		if (whereVaultIs == null) {
			logger.debug("Wrong argument of the method getDefaultReplicaVault: site = " + whereVaultIs);
		}

		long siteId = PersistenceHelper.getObjectIdentifier(whereVaultIs).getId();

		VaultCache vc = getVaultCache();
		ReplicaVault vt = vc.getEnabledDefaultTargetForSite(siteId);

		if (vt != null) {
			return vt;
		}

		// The cache is keyed by site id. If several enabled default targets exist, the first
		// returned is cached and used, and the rest are only logged.
		QueryResult qrs = getVaults(whereVaultIs, ReplicaVault.class, true, true, false);

		if (qrs == null || !qrs.hasMoreElements()) {
			return null;
		}

		vt = (ReplicaVault) qrs.nextElement();

		vc.putEnabledDefaultTargetForSite(siteId, vt);

		if (qrs.hasMoreElements()) {
			logger.debug("getDefaultReplicaVault: The Site " + whereVaultIs
					+ "can't have more then one Default Target Vaults.");
		}

		return vt;

	}

	/**
	 * Returns the vault with the given id, looking in the vault cache first.
	 */
	@Override
	public Vault getLocalVault(long siteId) throws WTException {

		VaultCache vc = getVaultCache();

		Vault vt = vc.getVaultById(siteId);

		if (vt != null) {
			return vt;
		}

		// ReplicaVault unless only one vault is forced
		Class<? extends Vault> clazz = (FvProperties.FORCE_ONE_VAULT) ? FvVault.class : ReplicaVault.class;

		QuerySpec qs = new QuerySpec(clazz);

		SearchCondition sc = new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", siteId);

		qs.appendWhere(sc, new int[0]);

		QueryResult qrs = PersistenceServerHelper.manager.query(qs);

		if (!qrs.hasMoreElements()) {
			return null;
		}

		vt = (Vault) qrs.nextElement();

		vc.putVaultById(siteId, vt);

		return vt;
	}

	public static Vault getVaultbyId(long vaultid) throws WTException {

		VaultCache vc = getVaultCache();
		Vault vt = vc.getVaultById(vaultid);

		if (vt != null) {
			return vt;
		}

		// Querying the base Vault class lets any vault subclass match.
		Class<? extends Vault> clazz = Vault.class;

		QuerySpec qs = new QuerySpec(clazz);
		SearchCondition sc = new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", vaultid);
		qs.appendWhere(sc, new int[0]);
		QueryResult qrs = PersistenceServerHelper.manager.query(qs);
		if (!qrs.hasMoreElements()) {
			return null;
		}
		vt = (Vault) qrs.nextElement();
		vc.putVaultById(vaultid, vt);

		return vt;

	}

	static class MountInfo implements Serializable {

		private ObjectReference mount_reference = null;
		private String mount_path = "";
		private String mount_details = "";
		private String host_name = null;
		private String folder_name = null;
		private String site_name = "";
		private FvHostType host_type = null;

		public MountInfo(FvMount mounts) throws WTException {

			try {
				this.mount_path = mounts.getPath();
				this.mount_reference = ObjectReference.newObjectReference(mounts);

				FileFolder fileFolder = mounts.getFolder();
				Vault vault = fileFolder.getVault();

				this.folder_name = fileFolder.getName();
				this.site_name = vault.getName();
				this.site_name = vault.getSite().getName();

				String folderOid = PersistenceHelper.getObjectIdentifier(fileFolder).idAsString();
				String vaultOid = PersistenceHelper.getObjectIdentifier(vault).idAsString();
				String siteOid = PersistenceHelper.getObjectIdentifier(vault.getSite()).idAsString();

				// Example: site id 10, vault id 20 and folder id 30 give "SITE_10_20_30".
				mount_details = "SITE_" + siteOid + "_" + vaultOid + "_" + folderOid;

				FvHost host = mounts.getHost();
				this.host_name = host.getHostName();
				this.host_type = host.getHostType();

			} catch (WTException wte) {
				wte.printStackTrace();
				throw new WTException(wte);
			}

		}

		public MountInfo(RootMount rootMount) throws WTException {

			try {
				this.mount_path = rootMount.getPath();
				this.mount_reference = ObjectReference.newObjectReference(rootMount);

				RootFolder fileFolder = rootMount.getRootFolder();
				Vault vault = fileFolder.getVault();

				this.folder_name = fileFolder.getName();
				this.site_name = vault.getName();
				this.site_name = vault.getSite().getName();

				String folderOid = PersistenceHelper.getObjectIdentifier(fileFolder).idAsString();
				String vaultOid = PersistenceHelper.getObjectIdentifier(vault).idAsString();
				String siteOid = PersistenceHelper.getObjectIdentifier(vault.getSite()).idAsString();

				mount_details = "SITE_" + siteOid + "_" + vaultOid + "_" + folderOid;

				FvHost host = rootMount.getHost();
				this.host_name = host.getHostName();
				this.host_type = host.getHostType();

			} catch (WTException wte) {
				wte.printStackTrace();
				throw new WTException(wte);
			}

		}

		public String getMountPath() {

			return mount_path;

		}

		public String getHostName() {

			return host_name;

		}

		public FvHostType getHost_type() {
			return host_type;
		}

		public String getFolderName() {

			return folder_name;

		}

		public ObjectReference getMountReference() {

			return mount_reference;

		}

		public String getMountDetails() {
			return this.mount_details;
		}

		public String getSiteName() {
			return this.site_name;
		}

		@Override
		public String toString() {
			return "MountInfo" + this.hashCode() + "::\tFvMountReference : " + this.mount_reference.toString()
					+ " Mount Path : " + this.mount_path + "\tMount File : " + this.mount_details.toString() + " ";

		}

		/**
		 * Equality and hash use only the mount reference, so two MountInfo built from the same
		 * mount are interchangeable as map keys.
		 */
		@Override
		public int hashCode() {

			return this.mount_reference.hashCode();
		}

		@Override
		public boolean equals(Object obj) {

			if (obj instanceof MountInfo) {
				MountInfo mi = (MountInfo) obj;
				return this.mount_reference.equals(mi.getMountReference());
			}

			return false;
		}

	}

 // nested class for mount info

	/**
	 * Returns property name mapped to the modified value for readable properties that differ. Only
	 * properties whose original value is non-null are compared, so a change from null is not
	 * reported. Reflection errors are printed and that property is skipped.
	 */
	private Hashtable getChangedattributes(Recordable org_obj, Recordable mod_obj) throws WTException {

		ClassInfo obj_info = WTIntrospector.getClassInfo(org_obj.getClass());

		PropertyDescriptor[] prop_descs = obj_info.getPropertyDescriptors();
		Hashtable diff_props = new Hashtable();

		for (int i = 0; i < prop_descs.length; i++) {

			PropertyDescriptor prop_desc = prop_descs[i];
			String prop_name = prop_desc.getName();

			// skip ahead to the next item
			if (prop_name.equalsIgnoreCase("allObjects"))
				continue;
			if (prop_name.equalsIgnoreCase("displayIdentifier"))
				continue;
			if (prop_name.equalsIgnoreCase("displayIdentity"))
				continue;
			if (prop_name.equalsIgnoreCase("displayType"))
				continue;
			if (prop_name.equalsIgnoreCase("persistInfo"))
				continue;

			prop_desc.getPropertyType();
			Method prop_method = prop_desc.getReadMethod();
			try {

				Object org_obj_val = prop_method.invoke(org_obj, null);
				Object mod_obj_val = prop_method.invoke(mod_obj, null);

				if (org_obj_val != null) {

					// for now check only values that are not null
					if (org_obj_val.equals(mod_obj_val))
						continue;
					diff_props.put(prop_name, mod_obj_val);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		return diff_props;

	}

	/**
	 * Maps each concrete class name to the names of its direct concrete subclasses, recursing
	 * depth-first. Descendants whose concrete class is null are skipped along with their whole
	 * subtree.
	 */
	private static void addDescendent(Hashtable subClasses, ClassInfo ci, Class c) throws WTException {
		Vector vc = new Vector();
		subClasses.put(c.getName(), vc);
		ClassInfo child[] = ci.getDirectDescendentInfos();
		if (child == null)
			return;
		for (int i = 0, n = child.length; i < n; i++) {
			c = child[i].getConcreteClass();
			if (c != null) {
				addDescendent(subClasses, child[i], c);
				vc.add(c.getName());
			}
		}
	}

	private static boolean isAnyMountNotValid(FileFolder fileFolder) throws WTException {

		logger.trace("In isAnyMountNotValid : folder= " + fileFolder);

		Vector mounts = getMountsToFolder(fileFolder);

		Enumeration<FvMount> mountEnum = mounts.elements();

		logger.debug("Checking mounts corresponding to Folder " + fileFolder.getName());

		boolean isAnyMountNotValid = evaluateIfMountNotValid(mountEnum);

		logger.debug("Return value from isAnyMountNotValid is " + isAnyMountNotValid);

		return isAnyMountNotValid;
	}

	public static boolean isAnyMountNotValid(ObjectIdentifier objectIdentifier, boolean checkForRead) throws WTException {

		logger.trace("In isAnyMountNotValid : folderKey= " + objectIdentifier + " forRead= " + checkForRead);

		Vector mounts = getFvMountsFromCache(objectIdentifier);

		Enumeration<FvMount> mountEnum = mounts.elements();

		logger.debug("Checking mounts corresponding to folder " + objectIdentifier);

		boolean isAnyMountNotValid = evaluateIfMountNotValid(mountEnum);

		logger.debug("Return value from isAnyMountNotValid is " + isAnyMountNotValid);

		return isAnyMountNotValid;
	}

	private static boolean evaluateIfMountNotValid(Enumeration<FvMount> mountEnum) throws WTException {
		FvMount mount = null;
		boolean isAnyMountNotValid = false;
		FvHost currhost = getMyFvHost();
		while (mountEnum.hasMoreElements()) {
			FvMount enumMount = mountEnum.nextElement();
			logger.debug("\t Mount Path = " + enumMount.getPath() + " and MounStatus " + enumMount.getStatus());

			// Only the first mount on a replica site or on this host is checked, even when the
			// folder has several mounts. Finding none throws.
			if (enumMount.getHost().getSite().isReplica() || currhost.equals(enumMount.getHost())) {
				mount = enumMount;
				break;
			}
		}
		
		if(mount == null) {
			throw new WTException("Mount not found for host: "+currhost);
		}

		FvMountStatus status = mount.getStatus();

		logger.debug("\t Current host mount path = " + mount.getPath() + " and Mount Status = " + status);

		Set<FvMountStatus> fvMountStatus = new HashSet<FvMountStatus>();

		fvMountStatus.add(FvMountStatus.INVALID);
		fvMountStatus.add(FvMountStatus.DUPLICATE);
		fvMountStatus.add(FvMountStatus.DOES_NOT_EXISTS);
		fvMountStatus.add(FvMountStatus.NOT_A_DIRECTORY);
		fvMountStatus.add(FvMountStatus.READ_ONLY);

		// For a bad status, including READ_ONLY, the mount is revalidated and re-read before
		// deciding. It is reported not valid only if the fresh status is still in the set.
		if (fvMountStatus.contains(status)) {
			logger.debug(
					"evaluateIfMountValid: Mount path = " + mount.getPath() + " status is not valid. Trying to perform validation to get current status");

			FvHelper.service.validateRelatedFvMounts(mount, false, false);

			mount = (FvMount) PersistenceHelper.manager.refresh(mount);
			status = mount.getStatus();
		}
		if (fvMountStatus.contains(status)) {
			logger.warn("evaluateIfMountValid: Mount path = " + mount.getPath() + " is not valid.");
			isAnyMountNotValid = true;
		}
		return isAnyMountNotValid;
	}

	private static Vector getMountsToFolder(ObjectIdentifier fldobjectIdentifier) {

		Vector v = new Vector();

		// Any failure is logged at debug and the mounts gathered so far are returned, possibly
		// none.
		try {
			QuerySpec qs = new QuerySpec(FvMount.class);
			SearchCondition sc = new SearchCondition(FvMount.class, "roleAObjectRef.key.id", "=",
					fldobjectIdentifier.getId());

			qs.appendWhere(sc);

			QueryResult qr = PersistenceHelper.manager.find(qs);

			while (qr.hasMoreElements()) {
				FvMount fvMount = (FvMount) qr.nextElement();
				v.addElement(fvMount);
			}

		} catch (Exception e) {

			logger.debug(e.getLocalizedMessage(), e);
		}

		return v;
	}

	public static Vector getFvMountsFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		FvMountCache fmCache = getFvMountCache();

		Vector mountsV = null;

		// Returns null when there is no mount cache. Empty results are not cached, so a folder
		// with no mounts is queried again on every call.
		if (fmCache != null) {
			mountsV = (Vector) fmCache.get(objectIdentifier);
			if (mountsV == null) {
				logger.debug("getFvMountsFromCache: mounts are not in the cache");
				debugLogger.debug("getFvMountsFromCache: mounts are not in the cache");

				// The query runs with access enforcement off so that every mount is found. The
				// previous setting is restored even if the query throws.
				boolean original = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					mountsV = getMountsToFolder(objectIdentifier);
					debugLogger.debug("getFvMountsFromCache: mountsV = " + mountsV);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(original);
				}

				if ((mountsV.size() > 0) && (fmCache != null)) {
					fmCache.put(objectIdentifier, mountsV);
				}
			}
		}

		return mountsV;
	}

	public int validateRelatedFvMounts(RootFolder rootFolder) throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int toClass = qs.appendClassList(FvMount.class, true);
		int fromClass = qs.appendClassList(FileFolder.class, false);
		qs.appendWhere(new SearchCondition(FileFolder.class, "rootFolderReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[] { fromClass });
		qs.appendAnd();
		// Joins each FvMount to its folder by folder id (roleA), limited to folders under the
		// given root folder.
		qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleAObjectRef.key.id"), new int[] { fromClass, toClass });

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		host_mount_map = getMountsForValidation(qr, true);

		if (host_mount_map != null) {

			int numOfMounts = getNumberOfMounts(host_mount_map);
			// Returns 0 without calling the validator when no non-default mount was found.
			// Validator failures are rethrown as WTException.
			if (numOfMounts <= 0) { // nothing to validate
				return 0;
			}

			try {
				return FvMountValidator.validateFvMounts(host_mount_map, false);
			} catch (Exception ex) {
				throw new WTException(ex);
			}
		}
		return 0;
	}

	FvMountStatus validateRootMount(RootFolder rootFolder, RootMount rootMount) throws WTException {
		List<MountInfo> mounts;
		MountInfo mount = null;
		QuerySpec qs = new QuerySpec(RootMount.class);
		qs.appendWhere(new SearchCondition(RootMount.class, "roleBObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		HashMap<FvHost, List<MountInfo>> host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

		Site site = null;
		while (qr.hasMoreElements()) {
			RootMount rm = (RootMount) qr.nextElement();
			rm.getRootFolder();
			FvHost host = rm.getHost();
			// The site is captured before DEFAULT hosts are skipped, so a default host may supply
			// the shared Site here.
			if (site == null) {
				site = host.getSite();
			} else
				host.getSiteReference().setObject(site);
			if (host.getHostType().equals(FvHostType.DEFAULT))
				continue;
			mounts = host_mount_map.get(host);
			if (mounts == null) {
				mounts = new ArrayList<MountInfo>(1);
				host_mount_map.put(host, mounts);
			}
			MountInfo element = new MountInfo(rm);
			mounts.add(element);
			if (rm.equals(rootMount))
				mount = element;
		}

		// call the code that validates tis object.
		Object statuses = null;
		try {
			statuses = FvMountValidator.validateRootMount(site, host_mount_map);
		} catch (Exception ex) {
			throw new WTException();
		}
		// A root mount on a DEFAULT host gets an aggregate result. It is VALID only when every
		// CLUSTER_NODE mount is VALID or UNKNOWN, NOT_ALL_VALID otherwise, and INVALID when the
		// validator returned nothing.
		if (rootMount.getHost().getHostType().equals(FvHostType.DEFAULT)) {
			// validate the statuses object and return a validation result
			if (statuses != null) {
				boolean result = true;
				Set<Map.Entry<MountInfo, FvMountStatus>> set = ((HashMap) statuses).entrySet();
				for (Map.Entry<MountInfo, FvMountStatus> entry : set) {
					mount = entry.getKey();
					FvMountStatus status = entry.getValue();
					if (mount.getHost_type().equals(FvHostType.CLUSTER_NODE)) {
						if (FvMountStatus.VALID.equals(status) || FvMountStatus.UNKNOWN.equals(status))
							continue;
						result = false;
						logger.error(
								"Mount for " + mount.getFolderName() + " on " + mount.getHostName() + " is not valid ( " + status + ")");
					}
				}
				return result == true ? FvMountStatus.VALID : FvMountStatus.NOT_ALL_VALID;

			}
			return FvMountStatus.INVALID;

		}
		// use the earlier code to return a single host validation result. we
		// already have a mount object.

		return ((HashMap<MountInfo, FvMountStatus>) statuses).get(mount);
	}

    /**
     * Maps a mount status to its message key. UNKNOWN and any unmatched status share the fallback
     * key "60".
     */
    public static String  invalidMountKey (FvMountStatus status) {
        if(status.equals(FvMountStatus.DOES_NOT_EXISTS))
           return "56";
        if(status.equals(FvMountStatus.DUPLICATE))
           return "57";
        if(status.equals(FvMountStatus.INVALID))
           return "58";
        if(status.equals(FvMountStatus.NOT_A_DIRECTORY))
           return "59";
        if(status.equals(FvMountStatus.UNKNOWN))
           return "60";
        if(status.equals(FvMountStatus.READ_ONLY))
           return "61";
        return "60";
   }

    /*dispatch an overflow event for each object, all within one transaction.*/
    protected void onSaveFailure (Object[] objects)
        throws WTException, WTPropertyVetoException{
            logger.debug( "In onSaveFailure");
            // Every overflow event runs in one transaction, so one veto rolls back the events
            // already dispatched.
            Transaction t = new Transaction();
            try{
                t.start();
                for(int i = 0; i < objects.length; i++){
                    Object obj = objects[i];
                    FvServiceEvent e = new FvServiceEvent( this, "OVERFLOW", obj);
                    try {
                        getManagerService().
                            dispatchVetoableEvent( e, e.getEventKey());
                    }
                    catch( Exception ex) {
                        // Any other exception is wrapped, so callers only ever see a WTException
                        // and the finally block still rolls back.
                        if( ex instanceof WTException) {
                            throw (WTException)ex;
                        }
                        else {
                            throw new WTException( ex);
                        }
                    }
                }
                t.commit();
                // Clearing the reference after commit is what stops the finally block from rolling
                // back committed work.
                t = (Transaction)null;
            }finally {
                if(t != null){
                    t.rollback();
                }
            }
    }

//Find the specified type of vault (based on class)
    private static QueryResult getVaults (Site site, Class currentClass,boolean enabled,boolean defaultTarget,boolean notReadOnly)
        throws WTException {
            // A null site is only logged here; the lookup below still uses it.
            if( site == null) {
                logger.debug("Wrong argument of the method getDefaultReplicaVault: site = " + site);
            }

            // Each true flag adds an AND filter. A false flag leaves that column unfiltered rather
            // than requiring the opposite value.
            QuerySpec querySpec = new QuerySpec(currentClass);
            querySpec.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", "=", PersistenceHelper.getObjectIdentifier(site).getId()));
            if(defaultTarget){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "defaultTargetForSystemObjects", "TRUE"));
            }
            if(enabled){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "enabled", "TRUE"));
            }
            if(notReadOnly){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "readOnly", "FALSE"));
            }
            QueryResult qr = PersistenceHelper.manager.find( querySpec);

            // An empty result is returned as null, so callers test for null instead of calling
            // hasMoreElements.
            if(!qr.hasMoreElements()) {
                return null;
            }
            return qr;
        }

    private FvHost getLocalHost (final AdminDomainRef domain, final Site site)
        throws WTException, WTPropertyVetoException {
            FvHost me = null;

            // An FvException is treated the same as having no registered host.
            try {
                me = getMyFvHost();
            }
            catch (FvException e) {
                // Fall through
            }
            if( me == null) {

                // No host registered for this server yet: create one from the RMI host name.
                String hostname;
                try {
                    // The host needs a name, so a missing java.rmi.server.hostname stops the
                    // creation with an exception.
                    hostname = WTProperties.getServerProperties().getProperty( "java.rmi.server.hostname");
                    if( hostname == null) {
                        throw new WTException( "StandardFvService: java.rmi.server.hostname is not set. Can not create default host");
                    }
                }
                catch( IOException e) {
                    throw new WTException( e);
                }
                me = FvClusterServerHelper.createHost( site, domain, FvHostType.CLUSTER_NODE, hostname);
            }
            return me;
        }

    private File createVaultDir(String vaultName, String folderName)
    throws WTException{
        final String separator = new String("***************************************************************************************************");
        // The folder is placed under DEFAULT_VAULT_DIR/vaults, and an existing folder of that name
        // is reused.
        final File cacheDir = new File(FvProperties.DEFAULT_VAULT_DIR);
        final File vaultDir = new File(cacheDir, "vaults");
        vaultDir.mkdirs();
        File dir = new File(vaultDir, folderName);
        String line1 = new String("WARNING!!! Creating a new Vault using");
        String line2 = new String("      Vault name  : "+vaultName);
        String line3 = new String("      Folder name : "+folderName);
        String line4 = new String("      directory   : "+dir.getAbsolutePath());
        String message = new String(separator+"\n"+
                                    line1+"\n"+
                                    line2+"\n"+
                                    line3+"\n"+
                                    line4+"\n"+
                                    separator+"\n");
        logger.info(message);
        // mkdirs may fail quietly, so the parent is checked afterwards before the vault folder is
        // made.
        if(!(vaultDir.exists() && vaultDir.isDirectory())){
            throw new WTException("Creation of Default Cache Vault failed. "+vaultDir.getAbsolutePath()+" does not exist or is not a directory.");
        }
        if(!dir.exists()){
            dir.mkdir();
       }
       return dir;
    }

    private static void deleteFvPolicyRules(AdministrativeDomain domain) throws WTException{
        // The current context is saved because setAdministrator switches the principal for the
        // deletion. The finally block restores it whether the work commits or fails.
        SessionContext sessionContext = SessionContext.newContext();
        Transaction tx = new Transaction();
        try{
            tx.start();
            SessionHelper.manager.setAdministrator();
            QuerySpec qs = new QuerySpec(FvPolicyRule.class);
            qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.ownerRef.key.id", "=", PersistenceHelper.getObjectIdentifier(domain).getId()), new int[0]);
            WTSet ruleSet = new WTHashSet();
            ruleSet.addAll(PersistenceServerHelper.manager.query(qs));
            // Nothing is deleted when the domain owns no rules.
            if(!(ruleSet.isEmpty())){
                PersistenceHelper.manager.delete(ruleSet);
            }
            tx.commit();
            tx = null;
        }finally{
            SessionContext.setContext(sessionContext);
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
        }
    }

    private static void removeFvMountFromCache( FvHost host) throws WTException {
        // Walks each mount attached to this host through the "folder" role and evicts it from the
        // cache by identifier.
        final Enumeration en = PersistenceHelper.manager.navigate( host, "folder", FvMount.class);
        while(en.hasMoreElements()){
            final ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier((FileFolder)en.nextElement());
            removeFvMountFromCache(oi);
        }
    }

    @Override
    public void repopulateFvPolicyRules() throws WTException{
        QueryResult qr = null;
        QuerySpec qs = null;
        try{
            qs = new QuerySpec(FvPolicyRule.class);
            // Only rules whose selector state is "ALL" are rebuilt.
            qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.stateName", "=", "ALL"));
            qr = PersistenceServerHelper.manager.query(qs);
            while(qr.hasMoreElements()){
                // Each rule is read again through a fresh reference before its vault and domain
                // are used.
                FvPolicyRule rule = (FvPolicyRule)ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((FvPolicyRule)qr.nextElement())).getObject();
                Vault vault = rule.getVault();
                AdminDomainRef selectorRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain)rule.getSelector().getOwnerRef().getObject());
                // Policy items for the rule's site, vault class and domain are deleted first, then
                // rebuilt.
                policyHelper.deletePolicyItemsPerSiteDomain(vault.getSite(), vault.getConceptualClassname(), selectorRef);
                policyHelper.refreshPolicyItems (vault.getSite(), vault.getConceptualClassname(), selectorRef);
            }
            StandardFvService.getPolicyItemCache().remove(null);
            this.stopRevaulting();
        }catch (WTException e){
            logger.error(" ", e);
        }
    }

    /**
    *To get the auto cleanup criteria and schedule data and time information for a site(passing
    *on via the AutoVaultCleanupMaster).
    *
    *@param master AutoVaultCleanupMaster naming the site and client locale and time zone.
    *@return a new master filled with details about the auto cleanup rules and schedule
    *@exception WTException
    */
    @Override
    public AutoVaultCleanupMaster getAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster master)
     throws WTException
    {
        try
        {
              logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::begin");
              //First get the auto cleanup criteria for the site
              AutoVaultCleanupCriteria criteria=
                  getAutoCleanupCriteriaFromSiteName(master.getSiteName (), false);

                logger.debug("StandardFvSercive:getAutoCleanupRuleAndSchedule::Got criteria for site:"
                +master.getSiteName ()+".Criteria is:"+criteria);

              // A new master is built from the caller's site, locale and time zone; the argument
              // is not modified.
              AutoVaultCleanupMaster myMaster = new AutoVaultCleanupMaster(master.getSiteName(),
                                           master.getClientLocale() , master.getClientTimeZoneId());
              if( criteria!=null)
              {
                  myMaster.setNewRuleAndSchedule( false );
                  //setup vault information
                  Site site = (Site)criteria.getAutoVaultCleanableReference();
                  populateVaultSizeMapForSite (site, myMaster );
                  // If both size values are set, the absolute value wins and the percentage is not
                  // copied.
                  if ( criteria.getSizeBasedAbsoluteValue()!=null ||
                       criteria.getSizeBasedPercentageValue()!=null)
                  {
                       //To indicate that this rule has size based critieria
                       logger.debug("Size based rule!");
                       myMaster.setSizeBasedRule(true);
                       //Return the size critria value...
                       if (criteria.getSizeBasedAbsoluteValue()!=null)
                       {
                           logger.debug( "Size based absolute value = "+criteria.getSizeBasedAbsoluteValue());
                           myMaster.setSizeBasedAbsoluteValue(criteria.getSizeBasedAbsoluteValue());
                           logger.debug( "isSizeBasedValueInMB?" + criteria.getIsSizeAbsValueInMB());
                           myMaster.setSizeBasedAbsValInMB( criteria.getIsSizeAbsValueInMB());
                       }
                       else
                       {
                           logger.debug( "Size based percent value=" + criteria.getSizeBasedPercentageValue());
                           myMaster.setSizeBasedPercentValue(criteria.getSizeBasedPercentageValue());
                       }
                  }
                  Long age = criteria.getAgeBasedNumDays();      //in days
                  if (age!=null)
                  {
                       logger.debug("Age based rule!");
                       myMaster.setAgeBasedRule(true);
                       // Months are tried before weeks, so a count divisible by both shows as
                       // months: 210 days gives 7 months, 14 gives 2 weeks, 10 gives 10 days, and
                       // 0 gives 0 months.
                       if(age.longValue()%30L == 0){
                           myMaster.setAgeBasedValue(age/30L);
                           logger.debug("Age based rule value: "+age/30L+" month(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.months);
                       }else if (age.longValue()%7L == 0){
                           myMaster.setAgeBasedValue(age/7L);
                           logger.debug("Age based rule value: "+age/7L+" week(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.weeks);
                        }else {
                           myMaster.setAgeBasedValue(age);
                           logger.debug("Age based rule value: "+age+" day(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.days);
                        }
                  }

                  logger.debug("Last saved Start date:"+criteria.getLatestStartDate());
                  myMaster.setScheduleStartDate(criteria.getLatestStartDate());

                  ScheduleItem schedItem = criteria.getScheduleItem();
                  if(schedItem!=null)
                  {
                      logger.debug("Schedule Item exists for this rule:"+schedItem);
                      if(isAutoVaultCleanupScheduledRunExecuting(master))
                                myMaster.setScheduleOpInProgressDuringLaunch(true);

                      boolean scheduleEnabled=false;
                      if(SchedulingHelper.service.isQueueEntryActive(schedItem))
                      {
                        logger.debug("Queue entry active for this schedule item");
                        // A periodic item counts as enabled whenever its queue entry is active. A
                        // one-shot item needs runs left and a next time more than 5 seconds ahead,
                        // so a run about to fire is not shown as pending.
                        if(schedItem.getPeriodicity()>0)
                          scheduleEnabled = true;
                        else if( schedItem.getToBeRun() > schedItem.getCurrentRunCount() &&
                                schedItem.getNextTime().after(
                                    new java.sql.Timestamp(System.currentTimeMillis()+5000)))
                          scheduleEnabled = true;
                      }

                      logger.debug("Logic to know if schedule enabled returned:"+scheduleEnabled);
                      myMaster.setScheduleEnabled(scheduleEnabled);
                      myMaster.setSchedulePeriodicityInDays(schedItem.getPeriodicity());

                      //Datewise, next scheduled run should be after current date.
                      Calendar nextScheduledRunCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionHelper.getLocale());
                      nextScheduledRunCalendar.setTimeInMillis(schedItem.getNextTime().getTime());

                      Calendar currentDateCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionHelper.getLocale());
                      currentDateCalendar.setTimeInMillis(System.currentTimeMillis());

                      // The next run time is only filled in when the schedule is enabled and that
                      // time is still in the future; otherwise the master keeps its default.
                      if(myMaster.isScheduleEnabled() && nextScheduledRunCalendar.after(currentDateCalendar))
                      {
                        logger.debug("Scheduled time after now, showing next schedule time as:"+schedItem.getNextTime());
                        myMaster.setNextScheduledRunTime(schedItem.getNextTime());
                      }
                }
                logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::end");
              }
              else
              {
                // With no rule for the site, only the vault list and sizes are filled in.
                Site site = InterSvrComHelper.service.getSiteByName ((WTUser)SessionHelper.getPrincipal (), master.getSiteName() );
                populateVaultSizeMapForSite( site, myMaster );
              }
              // Check whether the last run for this site has status message...
              criteria = getLatestAutoCleanupCriteriaFromSiteName (myMaster.getSiteName());
              if( criteria != null) {
                  setLastAutoVaultCleanupRunStatus ( criteria, myMaster);
              }
              logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::No cleanup criteria exists for this site, returning null::end");
              return myMaster;
        }catch(Exception e){
            logger.trace("StandardFvService:getAutoCleanupRuleAndSchedule::Exeption occurred", e);
            throw new WTException(e);
        }
    }

    private void populateVaultSizeMapForSite( Site site,
            AutoVaultCleanupMaster myMaster ) throws WTException
    {
        try
        {
            //Generate Vault id and names map for the vault selection drop down
            Enumeration vaultNamesEnum= MasterHelper.service.getRemoteVaults (site).elements ();
            while(vaultNamesEnum.hasMoreElements ())
            {
              Vault vault = (Vault)vaultNamesEnum.nextElement ();
              // Every remote vault of the site is cast to ReplicaVault. Only vaults flagged for
              // auto cleanup go into the map and get a size query.
              if(((ReplicaVault)vault).isIncludeForAutoCleanup ())
              {
                  Long vaultId = PersistenceHelper.getObjectIdentifier( vault).getId();
                  myMaster.getVaultIdToNameMap ().put(vaultId, vault.getName ());
                  //Also for each vault now, query the vault table to know data size in it...
                  AutoVaultCleanupUtility.getVaultSizePerVault( myMaster, vaultId.longValue());
              }
            }
        }catch(Exception e) {
            throw new WTException(e);
        }
    }

    private void setLastAutoVaultCleanupRunStatus( AutoVaultCleanupCriteria criteria,
                                                AutoVaultCleanupMaster master)
    throws WTException{
        try {
            Timestamp stTime = criteria.getExecutionStartTime();
            AutoVaultCleanupDateHelper dateHelper = new AutoVaultCleanupDateHelper( stTime,
                                    master.getClientLocale(),
                                    TimeZone.getTimeZone(master.getClientTimeZoneId()));
            String[] d = dateHelper.getDateAsArray();
            // Only elements 0, 1, 2 and 4 of the date array go into the messages; element 3 is
            // left out.
            Object[] args = {d[0], d[1], d[2], d[4]};
            String logFilename = AutoVaultCleanupDateHelper.buildLogFileNameFromTimestamp(
                                                stTime, master.getSiteName());

            // Lets determine the status of the criteria...
            if( isAutoVaultCleanupInProgress( criteria)) {
                String completed = WTMessage.getLocalizedMessage ("wt.fv.fvResource",
                    fvResource.AVC_IN_PROGRESS,
                                                    new Object[]{}, master.getClientLocale());
                master.setLastRunStatus(completed);
                String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                                fvResource.AVC_STARTED,
                                                args, master.getClientLocale());
                master.setLastRunExecInfo(executionInfoPrefix);
                master.setLogFilePath( logFilename);
            }
            else {
                ScheduleItem item = criteria.getScheduleItem();
                if( item != null) {
                    SchedStatusInfo info = getCurrentRunStatus( item);
                    // A missing history or any status other than READY or RESCHEDULE means the
                    // last run is over, so report completed or failed.
                    if( info == null || (!info.getCode().equals( "READY") && !info.getCode().equals( "RESCHEDULE"))) {
                        setAVCStatusCompletedOrFailed( logFilename, master, criteria, args);
                    }
                    // I need to see if the item still will be run...
                    else if( item.getNextTime().before( new Timestamp( System.currentTimeMillis()))) {
                        String[] dd = new AutoVaultCleanupDateHelper( item.getNextTime(),
                                master.getClientLocale(), TimeZone.getTimeZone( master.getClientTimeZoneId())).
                                getDateAsArray();
                        Object[] dateArgs = {dd[0], dd[1], dd[2], dd[4]};
                        WTMessage msg =  new WTMessage( "wt.fv.fvResource",
                                        fvResource.AVC_PENDING, new Object[]{});
                        master.setLastRunStatus( msg.getLocalizedMessage( master.getClientLocale()));
                        String key = "";
                        if( criteria.isImmediate())
                            key = fvResource.AVC_STARTED;
                        else
                            key = fvResource.AVC_SCHEDULED;
                        String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                                key, dateArgs, master.getClientLocale());
                        master.setLastRunExecInfo( executionInfoPrefix);
                    }
                    else{
                        setAVCStatusCompletedOrFailed( logFilename, master, criteria, args);
                    }
                }
            }
        } catch (Exception e) {
            if( e instanceof WTException) {
                throw (WTException)e;
            }
            else {
                throw new WTException(e);
            }
        }
    }

    private void setAVCStatusCompletedOrFailed( String logFilename, AutoVaultCleanupMaster master,
                                    AutoVaultCleanupCriteria criteria, Object[] args) throws Exception
    {
        // A null last-run status clears both the status and the execution info.
        if( criteria.getLastRunStatus() != null) {
            // set the logfile path...
            master.setLogFilePath( logFilename);
            String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                            fvResource.AVC_STARTED,
                                            args, master.getClientLocale());
            master.setLastRunExecInfo( executionInfoPrefix);
            String key = "";
            // Key 506 is used for COMPLETED and 507 for FAILED.
            if( criteria.getLastRunStatus().getCode().equals( "COMPLETED")) {
                key = fvResource.AVC_COMPLETED;
            }
            else if( criteria.getLastRunStatus().getCode().equals( "FAILED")){
                key = fvResource.AVC_FAILED;
            }
            String completed = WTMessage.getLocalizedMessage ("wt.fv.fvResource", key, new Object[]{},
                                                    master.getClientLocale());
            master.setLastRunStatus(completed);
        }else{
            master.setLastRunExecInfo("");
            master.setLastRunStatus("");
        }
    }

    private SchedStatusInfo getCurrentRunStatus( ScheduleItem item) throws Exception {
        Enumeration histories = SchedulingHelper.service.getItemHistories(item);
        ScheduleHistory history = null;
        SchedStatusInfo info = null;
        // Keeps the last history in enumeration order as the current one. Returns null if the item
        // has no history.
        while( histories.hasMoreElements()) {
            history = (ScheduleHistory)histories.nextElement();
        }
        if( history == null)
            return null;
        info = history.getInstanceStatus();
        return info;
    }

    private boolean isAutoVaultCleanupScheduledRunExecuting( AutoVaultCleanupMaster master)
    throws Exception{
        // Loads the site's criteria again, so the check reflects the stored state rather than the
        // caller's master.
        AutoVaultCleanupCriteria criteria = getAutoCleanupCriteriaFromSiteName( master.getSiteName(), false);
        return isAutoVaultCleanupInProgress( criteria);
    }

    private boolean isAutoVaultCleanupInProgress( AutoVaultCleanupCriteria criteria) throws Exception {
        // Null criteria count as not running. So do criteria with no last-run status, and then the
        // schedule history is not consulted.
        if( criteria != null) {
            // Check last execution status...
            SchedStatusInfo info = criteria.getLastRunStatus();
            if( info == null)
                return false;
            else if( info.getCode().equals( "EXECUTING"))
                return true;
            // The criteria's own status may lag, so the latest schedule history is checked for
            // EXECUTING as well.
            ScheduleItem item = criteria.getScheduleItem();
            if( item != null) {
                info = getCurrentRunStatus( item);
                if( info != null && info.getCode().equals( "EXECUTING"))
                    return true;
            }
        }
        return false;
    }

    
    /**
     * Triggers the auto vault cleanup task to run immediately. If no immediate
     * cleanup criteria exists for the site, a new criteria with a new schedule
     * item is created; otherwise the existing criteria and its schedule item are updated.
     * 
     * @throws wt.util.WTException - Exception thrown in case of any error
     */
    @Override
    public void runAutoVaultCleanupImmediately(AutoVaultCleanupMaster clientPref) throws WTException {
        
        // The transaction starts only after validation and preparation. txStarted keeps the
        // finally block from rolling back a transaction that never began.
        Transaction tx = new Transaction();
        boolean txStarted = false;
        
        try {
            // This refuses to run while the scheduled cleanup for this site is executing. The
            // message takes the quoted site name and is localized to the client's locale.
            if(isAutoVaultCleanupScheduledRunExecuting(clientPref)) {
                String siteNameInQuotes = "\"" + clientPref.getSiteName() + "\"";
                WTMessage wtMessage = new WTMessage("wt.fv.fvResource", 
                                        fvResource.AVC_SCHEDULED_RUN_EXECUTING, new Object[]{siteNameInQuotes});
        
                throw new WTException(wtMessage.getLocalizedMessage(clientPref.getClientLocale()));
            }
            
            createAutoVaultCleanupQueue();
            
            //if an immediate automatic cleanup criteria already exists then simply update 
            //it, otherwise we have to create a new criteria and then run it        
            AutoVaultCleanupCriteria criteria = null;
            
            ScheduleItem currItem = null;
            boolean didCreateNewItem = false;
            
            // The immediate and the scheduled criteria are separate records for a site. Only the
            // immediate one (true) is reused here.
            criteria = getAutoCleanupCriteriaFromSiteName(clientPref.getSiteName(), true);
            if(criteria == null) {              
                criteria = AutoVaultCleanupCriteria.newAutoVaultCleanupCriteria();
                criteria.setImmediate(true);
            
                // A new schedule item has to be created.
                currItem = ScheduleItem.newScheduleItem();
                didCreateNewItem = true;
            }
            else {
                ScheduleItem item = criteria.getScheduleItem();
                // If the existing item still has an active queue entry, this throws when any entry
                // of the cleanup queue is executing. Otherwise the existing item is reused.
                if(SchedulingHelper.service.isQueueEntryActive(item)) {
                    abortAVCEditIfQueueExecuting(clientPref.getClientLocale());
                }
                currItem = item;
            }    
            // Rules that are switched off are cleared, so values from an earlier immediate run do
            // not carry over. The percentage value is always cleared on this path.
            if(clientPref.isAgeBasedRule()) {
                criteria.setAgeBasedNumDays(clientPref.getAgeBasedValue());
            }
            else         
                criteria.setAgeBasedNumDays(null);
            
            if(clientPref.isSizeBasedRule()) {
                criteria.setSizeBasedAbsoluteValue(clientPref.getSizeBasedAbsoluteValue());
                criteria.setIsSizeAbsValueInMB(clientPref.isSizeBasedAbsValInMB());
                criteria.setSizeBasedPercentageValue(null);
            }
            else {
                criteria.setSizeBasedPercentageValue(null);
                criteria.setSizeBasedAbsoluteValue(null);
                criteria.setIsSizeAbsValueInMB(null);
            }
                        
            // administration info
            setScheduleItemAdminInfoForAutoVaultCleanup(currItem, clientPref);
            
            // This allows exactly one more run than already done. A current run count of 4 gives
            // toBeRun 5.
            currItem.setToBeRun(currItem.getCurrentRunCount() + 1);
            currItem.setStartDate(new Timestamp(System.currentTimeMillis()));
            // The start time is now and any stored next time is cleared, so this run is not tied
            // to an earlier computed time.
            currItem.setNextTime(null);
            currItem.setImmediateMode(true);
            
            // Persist the schedule item AND criteria data. As criteria internally holds the schedule item, 
            // you need to persist both in a transaction atomically.
            ScheduleItem newItem = null;
            tx.start();
            txStarted = true;
            // The site reference and queue arguments are set only for a new item. An existing item
            // keeps the site and arguments it was created with.
            if (didCreateNewItem) {
                logger.debug("Adding unique schedule item:" + currItem);
                Site site = InterSvrComHelper.service.getSiteByName((WTUser)SessionHelper.getPrincipal(), clientPref.getSiteName());
                 criteria.setAutoVaultCleanableRef(ObjectReference.newObjectReference(site));    
                
                newItem =
                      StandardSchedulingService.addItemUnique(currItem, createScheduledMethodArgs(site, true), null);
                                
                criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));
            } else {
                logger.debug("Modifying the schedule item, new schedule item is:" + currItem);
                newItem = SchedulingHelper.service.modifyItem(currItem);
            }
            
            //set item reference
            try {
                criteria.setScheduleItem(newItem);                
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            // Clearing tx after commit stops the finally block from rolling back committed work.
            tx = null;
        }
        catch(Exception ex) {
            // Checked and unchecked failures are rethrown as WTException. The finally block rolls
            // back if the transaction was started.
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
        finally {
            if (tx != null && txStarted) {
                tx.rollback();
            }
        }
    }

    
    /**
     * Create an auto vault cleanup queue to execute the cleaner task
     * @throws WTException
     */
    private void createAutoVaultCleanupQueue() throws WTException {
        // get/create scheduled queue
        ScheduleQueue queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
        // Another caller may create the queue between the lookup and the create. If creation
        // fails, the queue is looked up again, and the original exception is rethrown only if the
        // queue is still missing.
        if (queue == null){
            try{
                logger.debug("AutomaticVaultCleaner queue found null, creating...");
                ((StandardQueueService)ManagerServiceFactory.getDefault().getManager(StandardQueueService.class)).createScheduleQueue("AutomaticVaultCleaner", true);
                logger.trace("Scheduled queue created");
            } catch (WTException ex) { // the scheduled queue might already have been created elsewhere
                logger.trace("Scheduled queue creation failed; check to see if something else created the queue");
                queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
                if (queue == null) {
                    throw ex;
                }
                logger.trace("Scheduled queue found -- something else created it for us");
            }
        }        
    }

    
    /**
     * Create auto vault cleanup rule and schedule
     * @throws wt.util.WTException
     */
    @Override
    public void createAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException {
       
        logger.trace("StandardFvService:createAutoCleanupRuleAndSchedule::begin");        
        Transaction tx = new Transaction();
        
        try {  
            // The queue is created inside this transaction, so a later failure rolls it back too.
            tx.start();
                  
            createAutoVaultCleanupQueue();
            ScheduleItem item = null;
            ScheduleItem newItem = null;
            
            logger.debug("StandardFvService:createAutoCleanupRuleAndSchedule::New rule and schedule");
            AutoVaultCleanupCriteria criteria = AutoVaultCleanupCriteria.newAutoVaultCleanupCriteria();
            criteria.setImmediate(false);
            
            Site site = InterSvrComHelper.service.getSiteByName((WTUser)SessionHelper.getPrincipal(), clientPrefTemp.getSiteName());
       
            //set the criteria data        
            if(clientPrefTemp.isAgeBasedRule()) {
                logger.debug("Age based rule:value = " + clientPrefTemp.getAgeBasedValue());
                criteria.setAgeBasedNumDays(clientPrefTemp.getAgeBasedValue());
            }
            
            if(clientPrefTemp.isSizeBasedRule()) {
                logger.debug("Size based rule");
                // An absolute value above -1 selects the absolute size rule. -1 or less selects
                // the percentage rule instead.
                if(clientPrefTemp.getSizeBasedAbsoluteValue() > -1) {
                    logger.debug("Size based Abs value=" + clientPrefTemp.getSizeBasedAbsoluteValue() + ". isInMB?" + clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedAbsoluteValue(clientPrefTemp.getSizeBasedAbsoluteValue());
                    criteria.setIsSizeAbsValueInMB(clientPrefTemp.isSizeBasedAbsValInMB());
                }
                else {
                    logger.debug("Size based Perc value=" + clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedPercentageValue(clientPrefTemp.getSizeBasedPercentValue());
                }
            }
            
            try {
                criteria.setAutoVaultCleanableRef(ObjectReference.newObjectReference(site));
            }
            catch(WTPropertyVetoException ex) {
                throw new WTException(ex);
            }
            
            // The latest start date is recorded even when no schedule item is created.
            criteria.setLatestStartDate(clientPrefTemp.getScheduleStartDate());
            
            //if no schedule is enabled then only the criteria is created,
            //otherwise a schedule item is created and associated with the criteria
            if(!clientPrefTemp.isScheduleEnabled()) {
                logger.debug("No schedule info present, so no need of creating a schedule item, only rule is being created");
            }
            else {
                logger.debug("Creating new schedule item");
                // Create the schedule item and set it to criteria
                item = ScheduleItem.newScheduleItem();
                
                setScheduleItemAdminInfoForAutoVaultCleanup(item, clientPrefTemp);
                
                if(clientPrefTemp.isScheduleEnabled()) {
                    // set the scheduled start date 
                    item.setStartDate(clientPrefTemp.getScheduleStartDate());
                
                    //set the units and periodicity
                    try {
                        // The same unit code is set in editAutoCleanupRuleAndSchedule. Keep the
                        // two in step.
                        item.setMeasurementUnit(3);    
                    }
                    catch(WTPropertyVetoException ex) {
                        throw new WTException(ex);
                    }
                    // A periodicity of 0 means a single run (toBeRun 1). Any other value means
                    // unlimited runs (-1).
                    if(clientPrefTemp.getSchedulePeriodicityInDays() == 0) {
                        item.setPeriodicity(0);
                        item.setToBeRun(1);   
                    }
                    else {
                        item.setPeriodicity(clientPrefTemp.getSchedulePeriodicityInDays());
                        item.setToBeRun(-1);
                    }
                }
                
                logger.debug("Schedule item will now be added (add Unique sched item), sched item is:" + item);
                newItem = StandardSchedulingService.addItemUnique(item, createScheduledMethodArgs(site, false), null);
                
                //set item reference and run status
                try {
                    criteria.setScheduleItem(newItem);
                    criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));                
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                
            }
            
            //save the criteria data
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            tx = null;
        }
        catch(Throwable wte) {
            wte.printStackTrace(System.err);
            if(wte instanceof WTException)
                throw (WTException)wte;
            else
                throw new WTException(wte);
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

   
    
    /**
     * Edits auto vault cleanup rule and schedule. Any change, in any part, is propagated to
     * the schedule item. Schedule item is cancelled/created for cases in which 
     * old schedule is disabled/new schedule is created. 
     * @throws wt.util.WTException - exception thrown in case of any problem
     */
    @Override
    public void editAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException {
       
        logger.trace("StandardFvService:editAutoCleanupRuleAndSchedule::begin");        
        Transaction tx = new Transaction();
        // The transaction starts before the try block, so a failure in tx.start itself is not
        // followed by a rollback.
        tx.start();
        try {
            createAutoVaultCleanupQueue();
            
            // Get the schedule item and set values in it
            ScheduleItem item = null;
            boolean isNewScheduleItem = false;
            logger.debug("Editing existing schedule");    
            
            //get criteria from site name
            AutoVaultCleanupCriteria criteria = getAutoCleanupCriteriaFromSiteName(clientPrefTemp.getSiteName(), false);
            // The criteria is reloaded so the edit starts from the latest persisted state.
            PersistenceHelper.manager.refresh(criteria);
            
            logger.debug("Existing criteria is:" + criteria);
            // Each branch clears the other size fields, so at most one of absolute or percentage
            // stays set.
            if(clientPrefTemp.isSizeBasedRule()) {
                if(clientPrefTemp.getSizeBasedAbsoluteValue() > -1) {
                    logger.debug("Size based abs val=" + clientPrefTemp.getSizeBasedAbsoluteValue());
                    logger.debug("Size based abs is in MB?" + clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedAbsoluteValue(clientPrefTemp.getSizeBasedAbsoluteValue());
                    criteria.setIsSizeAbsValueInMB(clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedPercentageValue(null);
                }
                else  {
                    logger.debug("Size based perc val=" + clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedPercentageValue(clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedAbsoluteValue(null);
                    criteria.setIsSizeAbsValueInMB(null);
                }
            }
            else  {
                criteria.setSizeBasedAbsoluteValue(null);
                criteria.setIsSizeAbsValueInMB(null);
                criteria.setSizeBasedPercentageValue(null);
            }
            if(clientPrefTemp.isAgeBasedRule()) {
                logger.debug("Age based val=" + clientPrefTemp.getAgeBasedValue());
                criteria.setAgeBasedNumDays(clientPrefTemp.getAgeBasedValue());
            }
            else
                criteria.setAgeBasedNumDays(null);
            
            criteria.setLatestStartDate(clientPrefTemp.getScheduleStartDate());
            
            //the schedule item currently associated with the criteria, if any
            ScheduleItem currPersistedItem = criteria.getScheduleItem();
            // With no persisted item and the schedule still disabled, item stays null and the
            // criteria is saved without a schedule item.
            if(currPersistedItem == null) {
                //create new item only if schedule is enabled now 
                if(clientPrefTemp.isScheduleEnabled()) {
                    logger.debug("Creating new schedule item for the criteria");
                    item = ScheduleItem.newScheduleItem();
                    //this rule has not been scheduled yet, so criteria
                    //is set to a default "READY" value
                    criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));
                    isNewScheduleItem = true;            
                }
            }
            else {    
                item = currPersistedItem;
                
                //if the schedule is now disabled then set the start date to the current time
                if(!clientPrefTemp.isScheduleEnabled()) {
                    // When the schedule is switched off, the start date becomes now. The item is
                    // then modified and cancelled below.
                    item.setStartDate(new Timestamp(System.currentTimeMillis()));
                }
            }
                
            if(item != null) { //item cannot be  null for an old schedule item...
                setScheduleItemAdminInfoForAutoVaultCleanup(item, clientPrefTemp);
                
                // set the changed values for schedule item
                if(clientPrefTemp.isScheduleEnabled()) {
                    item.setStartDate(clientPrefTemp.getScheduleStartDate());
                    // With no periodicity, the item runs once more, or twice more when
                    // run-immediately is also requested. For a current run count of 3, that gives
                    // 4 or 5.
                    if(clientPrefTemp.getSchedulePeriodicityInDays() == 0) {
                        if(!clientPrefTemp.isRunImmediately()) {
                            logger.debug("Setting schedule item to run once");
                            item.setToBeRun(item.getCurrentRunCount() + 1);
                        }
                        else {
                            logger.debug("Setting schedule item to run twice");
                            item.setToBeRun(item.getCurrentRunCount() + 2);
                        }
                    }
                    else if(clientPrefTemp.getSchedulePeriodicityInDays() > 0) {
                        logger.debug("Setting schedule item to run infinite times with a periodicity");
                        item.setToBeRun(-1);    
                    }
                }
                
                try {
                    item.setMeasurementUnit(3);
                }
                catch(WTPropertyVetoException ex) {
                    throw new WTException(ex);
                }
                                
                // Periodicity and unit are written even when the schedule is disabled.
                item.setPeriodicity(clientPrefTemp.getSchedulePeriodicityInDays());
                item.setNextTime(null);
                        
                //this schedule item is being created for the first time for this criteria
                if (isNewScheduleItem) { 
                    logger.debug("Adding unique schedule item:" + item);
                    item = StandardSchedulingService.addItemUnique(item, createScheduledMethodArgs(
                                        (Site)criteria.getAutoVaultCleanableReference(), false), null);
                }          
                else {
                    logger.debug("Modifying the schedule item, new schedule item is:" + item);
                    // Modifying the item is refused while any entry of the cleanup queue is
                    // executing. The exception rolls back all changes to the criteria made so far.
                    abortAVCEditIfQueueExecuting(clientPrefTemp.getClientLocale());
                    //some data in schedule item is changing so modify the item
                    item = SchedulingHelper.service.modifyItem(item);
                    
                    // A disabled schedule is first saved as modified and then cancelled. The
                    // criteria still references the cancelled item when it is saved below.
                    if(!clientPrefTemp.isScheduleEnabled()) {
                        logger.debug("Removing schedule item for criteria");
                        SchedulingHelper.service.cancelItem(item);
                    }
                }
            }
           
            //set the new/modified schedule item into the criteria and save criteria
            try {
                criteria.setScheduleItem(item); 
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }            
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            tx = null;
        }
        catch(Throwable wte) {
            wte.printStackTrace(System.err);
            if(wte instanceof WTException)
                throw (WTException)wte;
            else
                throw new WTException(wte);
        }
         finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

  
    
     /**
     * Called during editing of the schedule item. Throws an exception if an entry
     * of the auto vault cleanup queue is currently executing.
     * @throws wt.util.WTException
     */
    private void abortAVCEditIfQueueExecuting(Locale locale) throws WTException {

        // Every entry of the queue is checked, not only those for one site. Any executing entry
        // blocks the edit.
        ScheduleQueue avc_queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
        
        Enumeration en = QueueHelper.manager.queueEntries(avc_queue);
        
        // is there currently an executing entry?
        while (en.hasMoreElements()) {
            ScheduleQueueEntry entry = (ScheduleQueueEntry)en.nextElement();
            String statusCode = entry.getStatusInfo().getCode();
            
            if (statusCode.equals("EXECUTING")) {
                WTMessage wtMessage = new WTMessage("wt.fv.fvResource", fvResource.AVC_EXECUTING, new Object[0]);
        
                throw new WTException(wtMessage.getLocalizedMessage(locale));
            }
        }
    }

     /**
     * Initializes the vault cleaner schedule item
     * @throws wt.util.WTException
     */
    private void setScheduleItemAdminInfoForAutoVaultCleanup(ScheduleItem item, AutoVaultCleanupMaster clientPref) throws WTException {
        try {
            // constant Set values
            item.setQueueName("AutomaticVaultCleaner");
            // The scheduler calls this method with the arguments from createScheduledMethodArgs:
            // the Site at sequence 0 and the run-immediately Boolean at sequence 1. Keep that
            // order and those types in step with this method.
            item.setMethod("wt.fv.master.StandardMasterService", "doAutoCleanupOfVaultsPerSite");
            // The immediate and scheduled items of one site get different names. For site "A" they
            // are "AutomaticVaultCleanerTask_A_Immediate" and "AutomaticVaultCleanerTask_A".
            item.setItemName(buildAutoVaultCleanupScheduleItemName(clientPref.getSiteName(), clientPref.isRunImmediately()));
            item.setItemDescription("Automatic cleanup of vault data for site:" + clientPref.getSiteName());

            // The requester is read before the effective principal is switched to the
            // administrator, so the item's principal reference names the requesting user, not the
            // administrator.
            WTPrincipal schedRequester = SessionHelper.getPrincipal();
            SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
            item.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(schedRequester));           
        }
        catch(Exception ex) {
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
    }

    
     /**
     * Delete auto vault cleanup rule and schedule
     * @throws wt.util.WTException
     */
    @Override
    public void deleteAutoCleanupRuleAndSchedule(String siteName) throws WTException {
       
        Transaction tx = new Transaction();        
        
        try {
            QuerySpec qs = getAutoCleanupCriteriaQSFromSiteName(siteName);            
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);        
            
            //the site may have no cleanup criteria at all, in which case there is nothing to delete
            if(qr != null && qr.size() > 0) {
                tx.start();
                try {
                    while(qr.hasMoreElements()) {     
                        // Each result row is an array, with the criteria at index 0.
                        AutoVaultCleanupCriteria vaultCrit = (AutoVaultCleanupCriteria)((Persistable[])qr.nextElement())[0];
                        // Each criteria is locked and reloaded before its schedule item is removed
                        // and the criteria is deleted.
                        PersistenceHelper.manager.lockAndRefresh(vaultCrit);
                        ScheduleItem item = vaultCrit.getScheduleItem();
                        
                        //delete schedule item                   
                        if(item != null) {
                            // The schedule item is removed first, then the reference to it is
                            // cleared, then the criteria is deleted.
                            SchedulingHelper.service.removeItem(item);           
                        }
                        //delete criteria
                        try {
                             vaultCrit.setScheduleItem(null);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }                          
                        PersistenceHelper.manager.delete(vaultCrit);
                    }
                    tx.commit();
                    tx = null;
                } 
                catch (ObjectNoLongerExistsException e) {
                    // The criteria vanished while this ran. The inner finally rolls back before
                    // the outer handler rethrows.
                    logger.debug("" + e) ;
                    throw new WTException(e);
                } finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }        
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
    }

    
    /**
     * Name for the vault cleaner schedule item
     */
    private String buildAutoVaultCleanupScheduleItemName(String siteName, boolean runImmediately) {
        String itemName = "AutomaticVaultCleanerTask_" + siteName;
        if(runImmediately)
           itemName += "_Immediate";
        
        return itemName;
    }

    
    /**
     * Creates the method arguments to be passed to schedule item while creating it
     */
    private ScheduleMethodArg[] createScheduledMethodArgs(Site site, boolean runImmediately) throws WTException {
       // the site argument
       ObjectReference siteRef = ObjectReference.newObjectReference(site);

       ScheduleMethodArg[] methodArgs = new ScheduleMethodArg[2];
       
        //set persistent argument, the site object for which
        //schedule item is being created 
        PersistantArg siteArg = PersistantArg.newPersistantArg();         
        siteArg.setSequenceNumber(0);
        siteArg.setClassName(wt.intersvrcom.Site.class.getName());
        siteArg.setArgRef(siteRef);  
        siteArg.setSequenceNumber(0);        
        methodArgs[0] = siteArg;
       
        PrimitiveArg runImmediateArg = PrimitiveArg.newPrimitiveArg();         
        runImmediateArg.setSequenceNumber(1);
        // The flag is passed as a Boolean-typed argument and must match the invoked method's
        // second parameter.
        runImmediateArg.setArgVal(new MethodArgument(Boolean.class, runImmediately));
        methodArgs[1] = runImmediateArg;                
        
       return methodArgs;
    }

    
    
    /**
     * Gets a automatic vault cleanup criteria object from the data model based on passed in site.
     * @param  siteName the name of the site whose criteria being searched
     * @param  immediate whether the immediate or the scheduled criteria is searched
     * @return AutoVaultCleanupCriteria - the criteria object for this site if exists, else null
     */
    public static AutoVaultCleanupCriteria getAutoCleanupCriteriaFromSiteName(String siteName, Boolean immediate) {
        try {
            QuerySpec qs = getAutoCleanupCriteriaQSFromSiteName(siteName);
            qs.appendAnd();           
            SearchCondition sc = null;
            // A null immediate fails on unboxing. The catch below handles it, and the method
            // returns null.
            if(immediate)
                sc = new SearchCondition(AutoVaultCleanupCriteria.class, "isImmediate", "TRUE");
            else
                sc = new SearchCondition(AutoVaultCleanupCriteria.class, "isImmediate", "FALSE");

            // The condition applies to the criteria class's position in the from clause of the
            // site query.
            qs.appendWhere(sc, new int[]{qs.getFromClause().getPosition(
                                            AutoVaultCleanupCriteria.class)});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);        
            //only the first matching criteria is returned
            if(qr != null && qr.hasMoreElements()) {
                // Only the first matching criteria is returned, even if several exist for the
                // site.
                return (AutoVaultCleanupCriteria)((Persistable[])qr.nextElement())[0];                   
            }
        }
        catch(WTException ex) {
            // Query failures are printed and swallowed, so a null return means either no criteria
            // or an error.
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the site's criteria flagged as the last run. Only the first row is used. Null comes
     * back when nothing matches or the query fails; errors are only printed.
     */
    private AutoVaultCleanupCriteria getLatestAutoCleanupCriteriaFromSiteName(String siteName) {
        try {
            QuerySpec criteriaQs = getAutoCleanupCriteriaQSFromSiteName(siteName);

            criteriaQs.appendAnd();

            criteriaQs.appendWhere(new SearchCondition(AutoVaultCleanupCriteria.class, "isLastRun", "TRUE"),
                                  new int[]{criteriaQs.getFromClause().getPosition(AutoVaultCleanupCriteria.class)});

            QueryResult result = PersistenceHelper.manager.find((StatementSpec) criteriaQs);

            if (result == null || !result.hasMoreElements())
                return null;
            else
                return (AutoVaultCleanupCriteria) ((Persistable[]) result.nextElement())[0];
        } catch (WTException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the criteria to the Site by name through autoVaultCleanableRef. Only the criteria is
     * selectable, so each result row holds it at index 0.
     */
    private static QuerySpec getAutoCleanupCriteriaQSFromSiteName(String siteName) throws Exception {

        QuerySpec querySpec = new QuerySpec();
        int criteriaIndex = querySpec.appendClassList(AutoVaultCleanupCriteria.class, true);
        int siteIndex = querySpec.appendClassList(Site.class, false);
        querySpec.appendWhere(new SearchCondition(Site.class, "name", "=", siteName),
                              new int[]{querySpec.getFromClause().getPosition(Site.class), criteriaIndex});

        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(new ClassAttribute(AutoVaultCleanupCriteria.class, "autoVaultCleanableRef.key.id"), "=",
                new ClassAttribute(Site.class, "thePersistInfo.theObjectIdentifier.id")),
                new int[]{querySpec.getFromClause().getPosition(AutoVaultCleanupCriteria.class), siteIndex});

        return querySpec;
    }

    @Override
    public FvPolicyRule updateFvPolicyRule(FvPolicyRule fvPolicyRule) throws WTException {
        FvPolicyRule savedRule = (FvPolicyRule) PersistenceHelper.manager.save(fvPolicyRule);
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            AdminDomainRef selectorDomainRef = AdminDomainRef.newAdminDomainRef(savedRule.getDomainRef());
            ObjectReference selectorOwnerRef = ObjectReference.newObjectReference(savedRule.getSelector().getOwnerRef());
            AdminDomainRef systemDomainRef = ((AdministrativeDomain) selectorDomainRef.getObject()).getContainer().getSystemDomainReference();
            AdminDomainRef ownerSystemDomainRef = ((AdministrativeDomain) selectorOwnerRef.getObject()).getContainer().getSystemDomainReference();

            if (!systemDomainRef.equals(ownerSystemDomainRef)) {
                savedRule.setDomainRef(ownerSystemDomainRef);
                savedRule = (FvPolicyRule) PersistenceHelper.manager.save(savedRule);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
        }

        logger.debug("FvPolicyRule [" + savedRule + "] updated successfully.");

        return savedRule;
    }

    @Override
    public VaultCleanupAuditLogs getVaultCleanupAuditLogs(String siteName) {

        AutoVaultCleanupCriteria autoVltCleanupCriteria = getLatestAutoCleanupCriteriaFromSiteName(siteName);

        if (autoVltCleanupCriteria != null)
            return (VaultCleanupAuditLogs) autoVltCleanupCriteria.getVaultCleanUpAuditRef().getObject();
        else
            return null;
    }

    /**
     * On Oracle this reads the sequence's LAST_NUMBER without consuming a value. On any other
     * datastore it draws the next value from the matching pool, so each call uses up one id. Only
     * STREAMID_SEQ and FILENAMEUSN_SEQ are accepted; any other name throws.
     */
    private long getLastGeneratedSeqVal(String seqName) throws WTException {
        logger.debug("trying to find last number generated for seqeunce " + seqName);

        if (DataServiceFactory.getDefault().getDatastore() instanceof Oracle) {
            return getLastGeneratedSeqValORA(seqName);
        } else {
            logger.debug("getting next values of seqeunces ");
            long nextVal;
            switch (seqName) {
                case "STREAMID_SEQ":
                    nextVal = StreamIdPool.getStreamId();
                    break;
                case "FILENAMEUSN_SEQ":
                    nextVal = FileNameUSNPool.getNextUniqueSequenceNumber();
                    break;
                default:
                    throw new WTException("unexpected seqeunce name ");
            }
            return nextVal;
        }
    }

    /**
     * Returns -1 when no row matches the sequence name and schema owner. Any failure is rethrown
     * as WTException, and the connection is released in every case.
     */
    private long getLastGeneratedSeqValORA(String seqName) throws WTException {
        long nextVal = -1;
        WTConnection wtConnection = null;
        String query = "SELECT LAST_NUMBER from ALL_SEQUENCES WHERE SEQUENCE_NAME = ? AND SEQUENCE_OWNER = ?";

        try {
            wtConnection = (WTConnection) MethodContext.getContext().getConnection();
            try (PreparedStatement preparedStatement = wtConnection.prepareStatement(query)){
                preparedStatement.setString(1, seqName);
                // The owner is uppercased because Oracle stores unquoted schema names in uppercase
                // in ALL_SEQUENCES.
                preparedStatement.setString(2, DBProperties.DB_SCHEMA_USER.toUpperCase());
                logger.debug("Executing query to find LAST_NUMBER");

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        logger.debug("QUERY returned results");
                        nextVal = resultSet.getLong("LAST_NUMBER");
                    }
                }
            }
        }
        catch (Exception e) {
            throw new WTException(e);
        }
        finally {
            if (wtConnection != null) {
                wtConnection.release();
            }
        }
        return nextVal;
    }

    /**
     * Compares each sequence's last generated value with the largest id already stored, and throws
     * resource 515 or 516 when a sequence is behind the data, since new rows could then reuse ids
     * already in the tables.
     */
    private void checkSequenceNumberConsistency() throws WTException {
        long nextIdStreamId = getLastGeneratedSeqVal("STREAMID_SEQ");
        long nextIdFileNameUSN = getLastGeneratedSeqVal("FILENAMEUSN_SEQ");
        long streamedMax = 0L;
        long storedItemMax = 0L;

        FvProperties.getInfoLogger().info("Last generated value of STREAMID_SEQ "+ nextIdStreamId);
        FvProperties.getInfoLogger().info("Last generated value of FILENAMEUSN_SEQ "+nextIdFileNameUSN);

        try {

            QuerySpec qsStreamed = new QuerySpec();
            qsStreamed.appendClassList(Streamed.class, false);
            qsStreamed.appendSelect(SQLFunction
                            .newSQLFunction("MAX", new ClassAttribute(Streamed.class, "streamId")),
                    new int[] {}, false);
            qsStreamed.setAdvancedQueryEnabled(true);

            logger.debug("qsStreamed = " + qsStreamed);
            QueryResult qr = PersistenceServerHelper.manager.query(qsStreamed);
            while (qr.hasMoreElements()) {
                Object[] o = (Object[]) qr.nextElement();
                BigDecimal resultObj = (BigDecimal) o[0];
                logger.debug("resultObj = " + resultObj);

                // MAX over an empty table comes back as null, so an empty table leaves the maximum
                // at 0.
                if (resultObj != null && streamedMax < resultObj.longValue()) {
                    streamedMax = resultObj.longValue();
                }
            }

            FvProperties.getInfoLogger().info("max(streamid) from tables = " + streamedMax);

            if (nextIdStreamId < streamedMax) {
                throw new WTException("wt.fv.fvResource", fvResource.STREAM_ID_SEQUENCE_BEHIND,null);
            }

            // The body runs exactly once; the break after the try always ends the loop.
            while (true) {
                try {

                    QuerySpec qsStoredItem = new QuerySpec();
                    qsStoredItem.appendClassList(StoredItem.class, false);
                    qsStoredItem.appendSelect(SQLFunction
                                    .newSQLFunction("MAX", new ClassAttribute(StoredItem.class, "uniqueSequenceNumber")),
                            new int[] {}, false);
                    qsStoredItem.setAdvancedQueryEnabled(true);

                    QuerySpec qsStreamData = new QuerySpec();
                    qsStreamData.appendClassList(StreamData.class, false);
                    qsStreamData.appendSelect(SQLFunction
                                    .newSQLFunction("MAX", new ClassAttribute(StreamData.class, "uniqueSequenceNumber")),
                            new int[] {}, false);
                    qsStreamData.setAdvancedQueryEnabled(true);

                    // The UNION returns one MAX per table, or a single row when both are equal;
                    // the larger value is kept. For example, 40 and 57 give 57.
                    CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
                    compoundQuerySpec.setSetOperator(SetOperator.UNION);
                    compoundQuerySpec.setAdvancedQueryEnabled(true);
                    compoundQuerySpec.addComponent(qsStoredItem);
                    compoundQuerySpec.addComponent(qsStreamData);

                    logger.debug("compoundQuerySpec = " + compoundQuerySpec);

                    qr = PersistenceServerHelper.manager.query(compoundQuerySpec);

                    while (qr.hasMoreElements()) {
                        Object[] o = (Object[]) qr.nextElement();
                        BigDecimal resultObj = (BigDecimal) o[0];
                        logger.debug("resultObj = " + resultObj);

                        if (resultObj != null && storedItemMax < resultObj.longValue()) {
                            storedItemMax = resultObj.longValue();
                        }
                    }
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                break;

            }

            FvProperties.getInfoLogger().info("max(uniqueSequenceNumber) from tables = " + storedItemMax);

            if (nextIdFileNameUSN < storedItemMax) {
                throw new WTException("wt.fv.fvResource", fvResource.FILE_NAME_SEQUENCE_BEHIND,null);
            }
        } catch (QueryException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Throws FvFileCanNotBeStored when the vault has no active folder. A replica folder gets items
     * mastered on the replica; any other folder gets ordinary vault items.
     */
    public static Persistable[] getStoredItemObjectsForVault(Vault targetVault, int nObjects) throws WTException {
        new WTArrayList();
        FileFolder targetFolder = getActiveFolder(targetVault);
        if (targetFolder == null) {
            throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER,null);
        } else {
            StandardUploadToCacheService uploadToCacheService = (StandardUploadToCacheService) ManagerServiceFactory
                    .getDefault().getManager(StandardUploadToCacheService.class);

            return targetFolder instanceof ReplicaFolder ?
                    uploadToCacheService.createMultipleMasteredOnReplicaItems(targetFolder, nObjects) :
                    uploadToCacheService.createMultipleFvItems(targetFolder, nObjects);
        }
    }

    /**
     * The length check applies to the whole string before it is split on ';'. Entries are compared
     * exactly, so "a" and "A" both pass. Empty entries, as in "a;;b", produce no token and are
     * never checked.
     */
    public static void validateMountPath(String path) throws WTException {
        if (!InterSvrComHelper.isFilePathLengthValid(path)) {
            throw new WTException("wt.clients.filevault.filevaultResource", "525", null);
        }
        StringTokenizer paths = new StringTokenizer(path, ";");
        ArrayList list = new ArrayList();
        while(paths.hasMoreTokens()) {
            String p = paths.nextToken();
            if(list.contains(p)) {
                throw new WTException("wt.clients.filevault.filevaultResource", "527", null);
            }
            list.add(p);
        }
    }

    /**
     * Vaults are returned in the order set on the name attribute.
     */
    private static Vector getAllMasterVaultsAcrossSite() throws WTException {
        Vector vaults = new Vector();

        Class<FvVault> clazz = FvVault.class;

        QuerySpec qs = new QuerySpec(clazz.getName());

        int orderTokenPos = qs.getFromClause().getPosition(Vault.class);

        int[] vaultPos = new int[1];
        vaultPos[0] = orderTokenPos;
        OrderBy orderBy = new OrderBy(new ClassAttribute(Vault.class, "name"), false);
        qs.appendOrderBy(orderBy, vaultPos);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        while (qr.hasMoreElements()) {
            vaults.addElement(qr.nextElement());
        }
        return vaults;
    }

    private static StandardFvService getFvService() {
        return (StandardFvService) ManagerServiceFactory.getDefault().getManager(FvService.class);
    }

    @Override
    public void updateMount(FvMount mount, String path) throws WTException {
        FvHost host = mount.getHost();

        if(FvClusterServerHelper.isClusterNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
        }

        if (!InterSvrComHelper.isFilePathLengthValid(path)) {
            throw new WTException("wt.clients.filevault.filevaultResource", "525", null);
        }

        WTHashSet clusterNodeMountsToBeSaved  = new WTHashSet();

        if(FvClusterServerHelper.isDefaultNode(host)){
            WTHashSet mounts = FvClusterServerHelper.getAllClusterMounts(InterSvrComHelper.service.getLocalSite(), mount.getFolder());
            // With no other cluster mounts, only the default node's mount gets the new path.
            if(mounts.size()==0){
                logger.error("Only default mount will be updated , no cluster nodes ");
            }
            mounts.add(mount);

            Iterator mountIter = mounts.persistableIterator();

            while (mountIter.hasNext()) {
                FvMount clusterNodeMount = (FvMount)mountIter.next();
                try {
                    clusterNodeMount.setPath(path);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                clusterNodeMountsToBeSaved.add(clusterNodeMount);
            }
        }
        else{
            try {
                mount.setPath(path);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            clusterNodeMountsToBeSaved.add(mount);
        }

        Transaction wtTransaction = new wt.pom.Transaction();
        try {
            wtTransaction.start();
            PersistenceHelper.manager.save(clusterNodeMountsToBeSaved);

            wtTransaction.commit();
            // Clearing the reference marks the commit as done; otherwise the finally block rolls
            // back.
            wtTransaction = null;
        }
        finally {

            if (wtTransaction != null) {
                wtTransaction.rollback();
            }
        }
    }

    @Override
    public FvHost saveHost(FvHost host) throws WTException {
        FvHost savedHost = null;
        Transaction wtTransaction = null;

        try{
            wtTransaction = new wt.pom.Transaction();
            wtTransaction.start();
            // a cluster node gets its old mounts replaced by mounts for the existing
            // folders and root folders
            savedHost = (FvHost)PersistenceHelper.manager.save(host);
            if(FvClusterServerHelper.isClusterNode(savedHost)){
                Site localSite =InterSvrComHelper.service.getLocalSite();
                // The old mounts are deleted before new ones are created, so the host ends up with
                // exactly one mount per unmounted folder and root folder. This all happens inside
                // the same transaction as the host save.
                unmountHost(savedHost);
                FvClusterServerHelper.createMountsForUnmountedRootFolders(localSite,savedHost);
                FvClusterServerHelper.createMountsForUnmountedFolders(localSite,savedHost);
            }
            wtTransaction.commit();
            wtTransaction = null;

        }catch (WTException e){
            logger.error("Error occured in saveHost",e);
            throw e;
        }
        finally
        {
            if (wtTransaction != null) {
                wtTransaction.rollback();
            }
        }
        return savedHost;
    }

    /**
     * The host is locked before its mounts are read, so other work on this host waits until this
     * transaction ends. Empty sets are not passed to delete.
     */
    private void unmountHost(FvHost host) throws WTException{
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        PersistenceServerHelper.manager.lock(host);
        WTHashSet mounts =  getMounts(host);
        if(mounts.size()>0)
            PersistenceHelper.manager.delete(mounts);

        WTHashSet rootMounts =  getRootMounts(host);
        if(rootMounts.size()>0)
            PersistenceHelper.manager.delete(rootMounts);

    }

    private WTHashSet getMounts(FvHost host) throws WTException {
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        WTHashSet mounts = new WTHashSet();

        QuerySpec qsMount = new QuerySpec(FvMount.class);
        // For FvMount the host is the role B end of the link.
        qsMount.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", "=", hostId));
        QueryResult qr = PersistenceHelper.manager.find(qsMount);

        while (qr.hasMoreElements()) {
            mounts.addElement((FvMount) qr.nextElement());
        }

        return mounts;
    }

    private WTHashSet getRootMounts(FvHost host) throws WTException {
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        WTHashSet mounts = new WTHashSet();

        QuerySpec qsMount = new QuerySpec(RootMount.class);
        // For RootMount the host is the role A end of the link.
        qsMount.appendWhere(new SearchCondition(RootMount.class, "roleAObjectRef.key.id", "=", hostId));
        QueryResult qr = PersistenceHelper.manager.find(qsMount);

        while (qr.hasMoreElements()) {
            mounts.addElement((RootMount) qr.nextElement());
        }

        return mounts;
    }

    @Override
    public FvMount mountFolderOnCluster(FvHost host, FileFolder folder, String path, boolean readOnly) throws WTPropertyVetoException, WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            return mountFolder(host, folder, path, readOnly);
        }

        FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
        return mountFolder(mastedHost,folder,path,readOnly);
    }

    @Override
    public RootMount mountRootFolderOnCluster(FvHost host, RootFolder rootFolder, String path, boolean protect) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            return mountRootFolder(host, rootFolder, path, protect);
        }
        FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
        return mountRootFolder(mastedHost, rootFolder, path, protect);
    }

    @Override
    public void updateMountOnCluster(FvMount mount, String path) throws WTException {
        FvHost host = mount.getHost();
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot update mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host) ){
            updateMount(mount, path);
        }else {
            FvMount mountOnDefaultNode = FvClusterServerHelper.getDefaultMount(host.getSite(),mount.getFolder());
            updateMount(mountOnDefaultNode,path);

        }
    }

    @Override
    public void updateRootMountOnCluster(RootMount fvMount, String path) throws WTPropertyVetoException, WTException {
        FvHost host = fvMount.getHost();
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot update mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host) ){
            updateRootMount(fvMount, path);
        }else {
            RootMount mountOnDefaultNode = FvClusterServerHelper.getDefaultMount(host.getSite(),fvMount.getRootFolder());
            updateRootMount(mountOnDefaultNode,path);
        }
    }

    @Override
    public void unmountFolderOnCluster(FvHost host, FileFolder folder) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot unmount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            unmountFolder(host, folder);
        }else{
            FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
            unmountFolder(mastedHost,folder);
        }
    }

    @Override
    public void unmountRootFolderOnCluster(FvHost host, RootFolder rootFolder) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot unmount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            unmountRootFolder(host, rootFolder);
        }else{
            FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
            unmountRootFolder(mastedHost,rootFolder);
        }
    }

    public static void removeActiveFolderAndFileInfoFromCache(FileFolder folder) throws WTException {
        removeActiveFolderAndFileInfoFromCache(folder, null);
    }

    /**
     * The folder is removed from the active cache before its vault. When no vault is given, it is
     * read from the folder with access checks off, so the lookup does not depend on the caller's
     * rights.
     */
    public static void removeActiveFolderAndFileInfoFromCache(FileFolder folder, Vault vault)
            throws WTException {
        logger.debug("removeActiveFolderAndFileInfoFromCache: folder " + folder + " and vault " + vault);
        removeActiveFolderFromCache(folder);
        if (vault == null) {
            boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                logger.debug("setAccessEnforced = false. previous access = " + enf + ".");
                vault = folder.getVault();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enf);
            }
        }
        removeActiveFolderFromCache(vault);
        removeFolderFileInfoFromCache(folder);
    }
}
