/*
 * Monitors file-server sites and their vaults over JMX: site status, each vault's read-only or
 * read-write state, and free disk space on active-folder mounts, published as nested open-data
 * tables and per-vault string getters. On non-ultra-light servers two periodic tasks email the
 * JMX-Administrators list, one when a vault's state differs from the state kept in a shared cache,
 * the other through populateMasterData when free space drops below a per-site or global
 * percentage. Remote sites are measured by shipping mount paths to them; their reply, a call to
 * recieveFFInfoFromReplica, fills a static field the requester then reads. Ultra-light servers
 * read the replica descriptor cache instead.
 */
package wt.fv;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.configurator.FolderDesc;
import wt.fv.configurator.SiteDesc;
import wt.fv.configurator.VaultDesc;
import wt.fv.master.MasterHelper;
import wt.fv.replica.StandardReplicaService;
import wt.httpgw.GatewayAuthenticator;
import wt.httpgw.WTContextBeanHandler;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.intersvrcom.StandardInterSvrComService;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.EmailList;
import wt.jmx.core.mbeans.Emailer;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionManager;
import wt.session.SessionServerHelper;
import wt.session.StandardSessionManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

/**
 * The MBean interface class is handed to the superclass in the private constructor, and
 * getInstance is the only way to obtain an object, so one registered instance serves all JMX calls
 * and both periodic tasks.
 */
public class SiteVaultsMonitorImpl extends SelfAwareMBean implements SiteVaultsMonitorMBean
{
    private static Logger logger =LogR.getLogger(SiteVaultsMonitorImpl.class.getName());
    
    /**
     * Set once in the static block from wt.fv.sitevaultsmonitor.verbose, default false; when true
     * the class logger is raised to Level.ALL for the whole process.
     */
    private final static boolean VERBOSE;
    
    /**
     * Created lazily by getInstance together with _svmCache; both go back to null if construction
     * fails, so a later call tries again.
     */
    private static SiteVaultsMonitorImpl instance=null;
    
    /**
     * Keyed by SiteInfo.getSiteName(), which on ultra-light servers is the composite replica name
     * rather than the plain site name. A populate run replaces the map, so it always holds the
     * last run's sites.
     */
    private Map<String,SiteInfo> siteNameToSiteInfoMap=new HashMap<String,SiteInfo>();
    
    /**
     * Site name to that site's vaults, each set sorted by vault name because it is a TreeSet using
     * VaultInfo as comparator.
     */
    private Map<String,Set<VaultInfo>> siteVaults=new HashMap<String,Set<VaultInfo>>();
    
    /**
     * Keyed by vault name only, so vaults with the same name on different sites overwrite each
     * other here; the entry read back is whichever was put last.
     */
    private Map<String,FileFolderInfo> vaultFolders = new HashMap<String,FileFolderInfo>();
 
    /**
     * Static slots filled by recieveFFInfoFromReplica: dataOnRemote for whole-site requests from
     * populateMasterData, dataForRemoteVault for single-vault requests from
     * getFileFolderInfoForVault. Callers clear the slot before sending and read it right after.
     */
    private static Map<String,String[]> dataOnRemote=null;
    private static Map<String,String[]> dataForRemoteVault=null;
    /**
     * Separates per-mount entries in the disk-space strings and separates mount paths in a path
     * list; DELIMITER is also the character that the getters turn into newlines.
     */
    private static final String DELIMITER = ";";
    private static final String SITE_INACCESSIBLE="Inaccessible";
    private static final String SITE_OFFLINE="OFFLINE";
    /**
     * Constant names double as status text through toString(), so "Read_Only" and "Read_Write" are
     * the exact strings kept in the vault status cache.
     */
    private enum vaultStatusEnum { Read_Only, Read_Write, Inaccessible }; 
    /**
     * Positions in the three-element array built by getDiskSpaceInfoOnMount and read by
     * setFFInfoOnMount and findAndSetThresholdReached.
     */
    private static int USABLE_SPACE_INDEX = 0;
    private static int TOTAL_SPACE_INDEX = 1;
    private static int PERCENTAGE_FREE_SPACE_INDEX = 2;
    /**
     * Keys in _svmCache. The two frequency keys hold Integer values set through the JMX setters;
     * CACHE_DATA_STATUS_KEY holds a VaultStatusCacheData; the two lock keys hold a timestamp while
     * emails are being sent.
     */
    private final static String NOTIFY_VAULT_STATUS_FREQUENCY_KEY= "NotifyVaultStatusFrequencyKey";
    private final static String NOTIFY_THRESHOLDS_FREQUENCY_KEY = "NotifyThresholdsFrequencyKey";
    private final static String CACHE_DATA_STATUS_KEY = "CacheDataKey";
    private final static String STATUS_DATA_LOCK_KEY = "NotifyStatusLockKey";
    private final static String THRESHOLDS_DATA_LOCK_KEY = "NotifyThresholdsLockKey";
    /**
     * Built in getInstance right after the MBean object, so any method that reads it assumes
     * getInstance has already run.
     */
    private volatile static SiteVaultsMonitorImplCache _svmCache=null;
    
    /**
     * Global fallback threshold in percent, used for any site without an entry in
     * siteNameToThresholdMap; setMinDiskFreeSpacePercentage_Threshold stores it rounded to one
     * fraction digit.
     */
    private static float minPercentFreeDiskSpace = 15;
    /**
     * Null until setFreeSpaceThreshold adds the first entry or setSiteFreeSpaceThresholds assigns
     * a map; getCapacityThreshold treats null as no overrides.
     */
    private static Map<String,Float> siteNameToThresholdMap = null;

    /**
     * Key and value pairs returned by getObjectNameSuffix for this MBean's object name.
     */
    protected static final String[][] OBJECT_NAME_POSTFIX={{"wt.subsystem","Monitors"},{"wt.monitorType","File Servers"}};
    
    /**
     * The value 60*30 equals 1800, which is the 30-minute default of
     * getVaultStatusVerificationFreq_Mins in seconds; setVaultStatusVerificationFreq_Mins changes
     * the task interval later.
     */
    private final PeriodicTaskSupport notifyVaultStatus=new PeriodicTaskSupport(this.getClass().getName()+".timer",true,60*30,60*3,true)
    {
        protected Runnable createTask()
        {
            return new NotifyVaultStatusTask();
        }
    };
    
    private final static String REPLICA_SITE_NAME_DELIMITER = "*)?&^)^%)";

    /**
     * Wraps notifyVaultStatus so that a failing run only logs a warning instead of throwing out of
     * the periodic task.
     */
    private final class NotifyVaultStatusTask implements Runnable
    {
        public void run()
        {
            try {
                notifyVaultStatus();
            } catch (Exception e) {
                logger.warn("Exception prevented periodic site vault status notification",e);
            }
        }
    }
    
    /**
     * Any failure reading the local properties aborts class initialisation, because VERBOSE is
     * final and must be assigned here.
     */
    static
    {
        try{
            VERBOSE =WTProperties.getLocalProperties().getProperty("wt.fv.sitevaultsmonitor.verbose",false);
            if(VERBOSE) logger.setLevel(Level.ALL);
        }catch(Throwable t){
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }
    
    /**
     * The value 60*60*24 equals 86400, the 24-hour default of getFreeSpaceThresholdFrequency_Hrs
     * in seconds; setFreeSpaceThresholdFrequency_Hrs changes the interval later.
     */
    private final PeriodicTaskSupport notifyVaultThreshold=new PeriodicTaskSupport(this.getClass().getName()+".timer",true,60*60*24,60*4,true)
    {
        protected Runnable createTask()
        {
            return new NotifyVaultThresholdTask();
        }
    };
    
    /**
     * A run calls populateMasterData(true), so besides sending threshold emails it also rebuilds
     * the three shared maps that getSiteAndVaultsStatus reads.
     */
    private final class NotifyVaultThresholdTask implements Runnable
    {
        public void run()
        {
            try {
                populateMasterData(true);
            } catch (Exception e) {
                logger.warn("Exception prevented periodic site vault status notification",e);
            }
        }
    }

    public String[][] getObjectNameSuffix()
    {
        return SiteVaultsMonitorImpl.OBJECT_NAME_POSTFIX;
    }
    
    /**
     * Lazy creation without a lock: the instance and its cache are built together, register() runs
     * only after both succeed, and any construction failure clears both fields before it is
     * rethrown as WTException.
     */
    public static SiteVaultsMonitorImpl getInstance() throws WTException
    {
        if(instance==null){
            try {
                instance=new SiteVaultsMonitorImpl();
                _svmCache = new SiteVaultsMonitorImplCache();
            } catch (RemoteException e) {
                logger.error(e.getLocalizedMessage(),e);
                instance = null;
				_svmCache = null;
                throw new WTException(e);
            } catch (NotCompliantMBeanException e) {
                logger.error(e.getLocalizedMessage(),e);
                instance = null;
				_svmCache = null;
                throw new WTException(e);
            }
            instance.register();
        }
        return instance;
    }

   /**
    * Starts both periodic tasks only when the server is not ULTRA_LIGHT; an exception from start()
    * is logged and does not stop the MBean from starting.
    */
   @Override
   protected void onStart(){
       super.onStart();
       try		{			 
            if(!StandardInterSvrComService.ULTRA_LIGHT) {
                notifyVaultStatus.start();
                //Start thresholds thread only on master/standalone sites
                notifyVaultThreshold.start();
            }
       }
       catch(Exception e){
           logger.error(e.getLocalizedMessage(),e);          
       }
   }   

   /**
    * Mirrors onStart: the tasks are stopped only under the same non-ULTRA_LIGHT condition under
    * which they were started.
    */
   @Override
   protected void onStop(){
	   super.onStop();
	   if(!StandardInterSvrComService.ULTRA_LIGHT) {
		   notifyVaultStatus.stop();		   	
		   notifyVaultThreshold.stop();
	   }
   }

    private SiteVaultsMonitorImpl() throws NotCompliantMBeanException
    {
        super(SiteVaultsMonitorMBean.class);
    }
    
   /**
    *Use this class as value associated to CACHE_DATA_STATUS_KEY in _svmCache.
    *vaultStatusLastNotificationTime records when a notification was sent for a vault,
    *vaultNameToStatusMap keeps track of vault status changes i.e., has the vault status changed from:
    *Read -> ReadWrite or ReadWrite -> Read. 
    */
   private static final class VaultStatusCacheData implements Serializable
   {
        /**
            *Map to pick the time (value) when notification was last sent
            * Using vault name (key) as they are unique
            */
        public Map<String, Long> vaultStatusLastNotificationTime = new HashMap<String, Long>();
        
        /**
            *Map to keep track of vault statuses retrieved after each run 
            */
        public Map<String, String> vaultNameToStatusMap = new HashMap<String, String>();
   }
   
    /**
     * Per-site row for the JMX table. The constructor used decides the status: a Site is probed
     * live through SiteMonitor, while a replica SiteDesc is never probed.
     */
    protected static final class SiteInfo{
        private ObjectIdentifier siteIdentifier;
        private String siteName;
        private String siteStatus;
        private String vaultStatusRollup;
        private String siteURL;
        
        public SiteInfo(final Site site)
        {
            this.siteIdentifier=site.getPersistInfo().getObjectIdentifier();
            this.siteName=site.getName();
            this.siteURL= site.getUrl();
            // A stored status of 2 short-circuits to OFFLINE without contacting the site.
            // Otherwise the site URL is probed, and a null answer or any exception becomes
            // Inaccessible. Callers treat only the exact text "OK" as healthy.
            if(site.getStatus() == 2){
                siteStatus=SiteVaultsMonitorImpl.SITE_OFFLINE;
            }else{
                try {
                    String status = SiteMonitor.newSiteMonitor().getSiteStatus(siteURL);
                    if(status!=null){
                        siteStatus=status;
                    }else{
                        siteStatus=SiteVaultsMonitorImpl.SITE_INACCESSIBLE;
                    }
                } catch (Exception e) {
                    logger.error(e.getLocalizedMessage(),e);
                    siteStatus=SiteVaultsMonitorImpl.SITE_INACCESSIBLE;
                }
            }
        }
        
        public SiteInfo(final SiteDesc siteDesc)
        {
			// The name joins the plain site name, the literal text REPLICA_SITE_NAME_DELIMITER and
			// the master URL, so a site name "S1" becomes "S1REPLICA_SITE_NAME_DELIMITER" followed
			// by the URL. getSiteAndVaultsStatus cuts at that same literal to recover "S1".
			// siteIdentifier stays null on this path.
			this.siteName = siteDesc.getName()+"REPLICA_SITE_NAME_DELIMITER"+siteDesc.getMasterURL();
			this.siteURL = siteDesc.getSiteURL();
            if(siteDesc.getStatus() == 2){
                siteStatus=SiteVaultsMonitorImpl.SITE_OFFLINE;
            }else{
				//A replica site that is not offline is assumed to be OK
					siteStatus="OK";
            }		
        }
        
        public ObjectIdentifier getSiteIdentifier()
        {
            return siteIdentifier;
        }

        public String getSiteName()
        {
            return siteName;
        }
        
        public String getSiteStatus()
        {
            return siteStatus;
        }
        
        public String getVaultStatusRollup()
        {
            return vaultStatusRollup;
        }

        public void setVaultStatusRollup(String vaultStatusRollup)
        {
            this.vaultStatusRollup = vaultStatusRollup;
        }

        public String getSiteURL()
        {
            return siteURL;
        }
    }
    
    /**
     * Serves both as a vault row and, through the no-argument constructor, as the comparator of
     * the per-site TreeSets. Because compare looks only at the name, two vaults with the same name
     * on one site keep only the first one added.
     */
    protected static final class VaultInfo implements Comparator
    {
        private ObjectIdentifier vaultIdentifier;
        private String vaultName;
        private vaultStatusEnum vaultStatus;
        private String siteName;
        
        /**
         * Status starts as Read_Write and becomes Read_Only when the vault reports read-only;
         * Inaccessible is set only later through setVaultStatus.
         */
        public VaultInfo(final Vault vault)
        {
            this.vaultIdentifier=vault.getPersistInfo().getObjectIdentifier();
            this.vaultName=vault.getName();
            this.vaultStatus= vaultStatusEnum.Read_Write;
            if(vault.isReadOnly()){
               this.vaultStatus= vaultStatusEnum.Read_Only; 
            }
            this.siteName=vault.getSite().getName();
        }
        
        /**
         * Replica variant: no object identifier is set, and the site name is the plain SiteDesc
         * name rather than the composite key used in siteNameToSiteInfoMap.
         */
        public VaultInfo(final VaultDesc desc,final SiteDesc siteDesc) 
        {
            this.vaultName=desc.getName();
            this.vaultStatus = vaultStatusEnum.Read_Write;
            if(desc.isReadOnly()){
               this.vaultStatus= vaultStatusEnum.Read_Only; 
            }
            this.siteName=siteDesc.getName();
        }

		/**
		 * Creates an empty object, used only as the Comparator for TreeSet; its own fields stay
		 * null.
		 */
		public VaultInfo() 
        {
		}

        public ObjectIdentifier getVaultIdentifier()
        {
            return vaultIdentifier;
        }

        public String getVaultName()
        {
            return vaultName;
        }
        
        public String getVaultStatus()
        {
            return vaultStatus.toString();
        }
        
        public void setVaultStatus(vaultStatusEnum status)
        {
            vaultStatus=status;
        }
        
        public String getSiteName()
        {
            return siteName;
        }

		/**
		 * Orders by vault name with String.compareTo, so ordering is case-sensitive and a null
		 * name throws.
		 */
		public int compare(final Object o1, final Object o2) 
        {
			final VaultInfo vi1 = (VaultInfo)o1;
			final VaultInfo vi2 = (VaultInfo)o2;
			return vi1.getVaultName().compareTo(vi2.getVaultName());
		}
    }
    
    
    /**
     * Holds the text shown for one vault's active folder. The three space strings hold either
     * DELIMITER-joined per-mount entries from getDiskSpaceInfoOnMount or a single message from
     * setInfoMessage; the threshold string holds newline-ended lines ending in ": true" or ":
     * false".
     */
    protected static final class FileFolderInfo 
    {   
        private String name="";
        private int seqNumber;
        private ObjectIdentifier fileFolderIdentifier;
        private String usableSpaceOnMount="";
        private String totalSpaceOnMount="";
        private String percentageFreeSpaceOnMount="";
        private String vaultName;    
        private String siteName;
        /**
         * Stays null until findAndSetThresholdReached or setInfoMessage sets it.
         */
        private String bThresholdReached;
        private float fPercentageThreshold;
		private String masterURL;
        
        /**
         * Built from a real active folder, so name and sequence number are filled; the Vault-only
         * constructor leaves name empty and is used when no folder exists.
         */
        public FileFolderInfo(final FileFolder folder)
        {
            this.name=folder.getName();
            this.seqNumber=folder.getSeqNumber();
            this.vaultName=folder.getVault().getName();
            this.siteName=folder.getVault().getSite().getName();
        }
        
        public FileFolderInfo(final Vault vault)
        {
            this.vaultName=vault.getName();
            this.siteName=vault.getSite().getName();
        }
        
        /**
         * Replica variants also record the site's master URL, which the getters print when the
         * same vault name appears under several master sites.
         */
        public FileFolderInfo(FolderDesc desc, SiteDesc siteDesc)
        {
            this.name=desc.getName();
            this.seqNumber=desc.getSeqNumber();
            this.vaultName=desc.getVaultDesc().getName();
            this.siteName=siteDesc.getName();
			this.masterURL = siteDesc.getMasterURL();
        }
		public FileFolderInfo(VaultDesc vaultDesc, SiteDesc siteDesc){
			this.vaultName = vaultDesc.getName();
            this.siteName = siteDesc.getName();
			this.masterURL = siteDesc.getMasterURL();
		}
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name=name;
        }

        public int getSeqNumber()
        {
            return seqNumber;
        }

        public ObjectIdentifier getFileFolderIdentifier()
        {
            return fileFolderIdentifier;
        }
        
        public String getUsableSpaceOnMount()
        {
            return usableSpaceOnMount;
        }

        public void setUsableSpaceOnMount(String usableSpaceOnMount)
        {
            this.usableSpaceOnMount = usableSpaceOnMount;
        }
        
        public String getTotalSpaceOnMount()
        {
            return totalSpaceOnMount;
        }

        public void setTotalSpaceOnMount(String totalSpaceOnMount)
        {
            this.totalSpaceOnMount = totalSpaceOnMount;
        }

        public String getPercentageFreeSpaceOnMount()
        {
            return percentageFreeSpaceOnMount;
        }

        public void setPercentageFreeSpaceOnMount(String percentageFreeSpaceOnMount)
        {
            this.percentageFreeSpaceOnMount = percentageFreeSpaceOnMount;
        }

        public String getVaultName()
        {
            return vaultName;
        }

        public void setVaultName(String vaultName)
        {
            this.vaultName = vaultName;
        }

        public String getSiteName()
        {
            return siteName;
        }
        public void setSiteName(String site)
        {
            this.siteName=site;
        }
        public String isThresholdReached()
        {
            return bThresholdReached;
        }
        
        public void setThresholdReached(String bThresholdReached)
        {
            this.bThresholdReached=bThresholdReached;
        }
        public float getPercentageThreshold()
        {
            return fPercentageThreshold;
        }

        public void setPercentageThreshold(float fPercentageThreshold)
        {
            this.fPercentageThreshold = fPercentageThreshold;
        }
		public String getMasterURL(){
			return this.masterURL;
		}
    }
    
    /**
     * Queue entry. For vault-status alerts content and subject are filled and valueObject is a
     * VaultInfo; for threshold alerts only valueObject is set, a FileFolderInfo, and the email
     * body is composed when the queue is sent.
     */
    protected static final class EmailNotificationInfo
    {
        private String emailSubject = "";
        private String emailContent = "";
        private Object valueObject = null;
        
        public String getEmailContent()
        {
            return emailContent;
        }
        
        public void setEmailContent(String emailContent)
        {
            this.emailContent = emailContent;
        }
        
        public String getEmailSubject()
        {
            return emailSubject;
        }
        
        public void setEmailSubject(String emailSubject)
        {
            this.emailSubject = emailSubject;
        }
        
        public Object getValueObject()
        {
            return valueObject;
        }
        
        public void setValueObject(Object valueObject)
        {
            this.valueObject = valueObject;
        }
    }
    
    /**
     * Turns access enforcement off around server-side lookups and hands back the value it had, so
     * the caller knows whether to switch it on again.
     */
    private static final class AccessByPassHelper
    {
        /**
         * A failure while switching enforcement off is only printed; the previously read state is
         * still returned.
         */
        static boolean startAccessControlBypass()
        {
            boolean isEnforced = SessionServerHelper.manager.isAccessEnforced();
            try {
                SessionServerHelper.manager.setAccessEnforced(false);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            return isEnforced;
        }

        /**
         * Always sets enforcement to true, so callers invoke it only when startAccessControlBypass
         * reported that enforcement had been on.
         */
        static void enableAccessControl()
        {
            SessionServerHelper.manager.setAccessEnforced(true);
        }
    }
    
    /**
     * Lists every site through the inter-server communication service. Inside a method server
     * access enforcement is bypassed; elsewhere the context bean is authenticated as the
     * configured administrator. The bean handler is destroyed in every case.
     */
    private Enumeration<Site> getAllSites() throws Exception{
        WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
        boolean isServerFlag = RemoteMethodServer.ServerFlag;
        boolean isEnforced = false;
        try{			
            if(isServerFlag)
            {
                isEnforced = AccessByPassHelper.startAccessControlBypass();
            }else{
                GatewayAuthenticator authenticator = new GatewayAuthenticator();
                authenticator.setRemoteUser(getAdminstratorName());
                beanHandler.getWTContextBean().setAuthentication(authenticator);
            }
            // The enumeration is returned before finally runs, so enforcement is restored as soon
            // as the list has been fetched, not after the caller walks it.
            return ((StandardInterSvrComService)ManagerServiceFactory.getDefault().getManager(StandardInterSvrComService.class)).getAllSitesServer();
        }finally{
            if (isServerFlag && isEnforced)
                AccessByPassHelper.enableAccessControl();
            beanHandler.destroy();
        }
    }
    /**
     * Reads wt.admin.defaultAdministratorName and falls back to "Administrator" both when the
     * property is absent and when the properties cannot be read.
     */
    private String getAdminstratorName()
    {
        try
        {
            return WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName", "Administrator");
        }
        catch(IOException te)
        {
            return "Administrator";
        }
    }

    
    /**
     * Compares every vault's current read-only flag with the status stored in the cache from an
     * earlier run and queues one email per change. The current statuses are written to the cache
     * only inside sendVaultStatusEmailsFromQueue, so the stored map moves forward only on runs
     * that queue at least one email.
     */
    public void notifyVaultStatus() throws Exception{
        List<EmailNotificationInfo> emailQueue = new ArrayList<EmailNotificationInfo>();
        // Reuses the thread's MethodContext when one exists; otherwise creates one and remembers
        // that fact so that only a self-created context is unregistered in finally.
        MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
        StandardSessionManager sessMgr = getSessionManager();
        boolean createdContext = methodContext == null ? true : false;
        if(createdContext){
            methodContext = new MethodContext(null, null);
        }
        if(methodContext.getSessionContext() == null){
            methodContext.setSessionContext(new SessionContext());
        }
        // Runs as administrator with access enforcement off on the session manager, so all sites
        // and vaults are visible to the task thread.
        sessMgr.setAdministrator();
        sessMgr.setAccessEnforced(false);
        try
        {
            Enumeration<Site> sites=getAllSites();

            // Collects the status of every vault on every site in this run; it becomes the whole
            // vault-status map in the cache once emails are sent.
            Map<String , String> currentMap = new HashMap<String, String>();
            while(sites.hasMoreElements())
            {
                final Site site=(Site)sites.nextElement();
                // Both local and remote vaults of the site are checked.
                Vector<Vault> vaults = FvHelper.service.getLocalVaults(site);
                vaults.addAll(MasterHelper.service.getRemoteVaults(site));
                // Read once per site. When no data has ever been cached the previous status is
                // taken as Read_Write, so on a first run every read-only vault raises an alert and
                // read-write vaults raise none.
                VaultStatusCacheData cacheData = (VaultStatusCacheData)_svmCache.get(CACHE_DATA_STATUS_KEY);
                for(Vault vault : vaults){
                    VaultInfo vaultInfo = new VaultInfo(vault);
                    if(vault.isReadOnly()){
                        currentMap.put(vault.getName(), vaultStatusEnum.Read_Only.toString());
                        // A vault missing from an existing cache also defaults to Read_Write.
                        // Example: cache holds V=Read_Write and V is now read-only, so an email is
                        // queued; on the next run the cache holds V=Read_Only and nothing is sent.
                        String prevVauleFromCache = cacheData!=null?cacheData.vaultNameToStatusMap.get(vault.getName()):vaultStatusEnum.Read_Write.toString();
                        boolean statusChanged = true;
                        String prevVaultStatus = vaultStatusEnum.Read_Write.toString();
                        if(prevVauleFromCache!=null){
                            prevVaultStatus = prevVauleFromCache;
                        }
                        //Check for changed to Read-Only from Read-Write
                        if(!prevVaultStatus.equals(vaultStatusEnum.Read_Write.toString())){
                        	statusChanged = false;
                        }
                        // Only the transition from Read_Write raises this alert; a vault already
                        // cached as Read_Only stays silent.
                        if(statusChanged){
                            StringBuffer notificationContent = getVaultStatusNotificationContent(vault.getName(), site.getName(), site.getUrl(), "Read-Only");
                            String emailSubject = "Alert! Status of the vault " + vault.getName() + " is now Read-Only";
                            setEmailNotifQueue(notificationContent.toString(), emailSubject, emailQueue, vaultInfo);
                        }
                    }else{
                        currentMap.put(vault.getName(), vaultStatusEnum.Read_Write.toString());
                        // Mirror case: an alert is raised only when the cached status is exactly
                        // Read_Only, so a vault new to the cache and read-write never alerts.
                        String prevVauleFromCache = cacheData!=null?cacheData.vaultNameToStatusMap.get(vault.getName()):vaultStatusEnum.Read_Write.toString();
                        boolean statusChanged = true;
                        String prevVaultStatus = vaultStatusEnum.Read_Write.toString();
                        if(prevVauleFromCache!=null){
                            prevVaultStatus = prevVauleFromCache;
                        }
                        //Check for changed to Read-Write from Read-Only
                        if(!prevVaultStatus.equals(vaultStatusEnum.Read_Only.toString())){
                        	statusChanged = false;
                        }
                        if(statusChanged){
                            StringBuffer notificationContent = getVaultStatusNotificationContent(vault.getName(), site.getName(), site.getUrl(), "Read-Write");
                            // The read-write alert also reports on the active folder's mount so
                            // the recipient can see where writes will go or why they cannot.
                            FileFolder folder = StandardFvService.getActiveFolder(vault);
                            FvMount mount = null;
                            if(folder!=null)
                            {
                                // The local master resolves its own mount directly; for another
                                // site the first mount registered for the folder is taken.
                                if(site.isLocalMaster())
                                {
                                    mount=StandardFvService.getLocalMount(folder);
                                }else{
                                    Vector mounts = StandardFvService.getMountsToFolder(folder);
                                    if(mounts.size()>0)
                                    {
                                        mount= (FvMount) mounts.get(0);
                                    }
                                }
                                if(mount!=null){
                                    if(!mount.getStatus().equals(FvMountStatus.VALID)){
                                        notificationContent.append("\nMount status: One or more mounts are not valid");
                                    }else{
                                        notificationContent.append("\nVault Mount: ");
                                        notificationContent.append(mount.getPath());
                                    }
                                }else{
                                        notificationContent.append("\nMount status: No mounts found for this vault");
                                }
                            }
                            else{
                                notificationContent.append("\nMount status: No active folder exists for this vault");
                            }
                            String emailSubject = "Alert! Status of the vault " + vault.getName() + " is now Read-Write";
                            setEmailNotifQueue(notificationContent.toString(), emailSubject, emailQueue, vaultInfo);  
                        }
                    }
                }
            }
            // Nothing is written to the cache when no status changed.
            if(emailQueue.size()>0){
                sendVaultStatusEmailsFromQueue(emailQueue,currentMap);
            }
        }catch(WTException e){
            logger.error(e.getLocalizedMessage() + "(Ok if installation)" , e);
            throw e;
        }finally
        {
            // A context taken from the thread belongs to the caller and is left registered.
            if(createdContext){
                methodContext.unregister();
            }
        }	
    }
    
    /**
     * Acts only when no other run holds STATUS_DATA_LOCK_KEY; otherwise this queue is dropped and
     * the cache is left as it was. For each email the full current status map replaces the cached
     * one and the send time is recorded under the vault's name.
     */
    private void sendVaultStatusEmailsFromQueue(List<EmailNotificationInfo> emailQueue, Map<String, String> currentMap) throws Exception
    {
        if(_svmCache.get(STATUS_DATA_LOCK_KEY) == null)
        {
            _svmCache.put(STATUS_DATA_LOCK_KEY, System.currentTimeMillis());
            for(EmailNotificationInfo info : emailQueue){
                notifyByEmail(info.getEmailContent(),info.getEmailSubject());
                // The cache entry is re-read and rewritten per email, so even if a later send
                // fails the statuses already stored stay in place.
                VaultStatusCacheData cacheData = (VaultStatusCacheData)_svmCache.get(CACHE_DATA_STATUS_KEY);
                if(cacheData == null)
                {
                    cacheData = new VaultStatusCacheData();
                }
                cacheData.vaultNameToStatusMap.clear();
                cacheData.vaultNameToStatusMap.putAll(currentMap);
                Object valObj = info.getValueObject();
                if(valObj instanceof VaultInfo){
                    VaultInfo vaultInfo = (VaultInfo) valObj;
                    cacheData.vaultStatusLastNotificationTime.put(vaultInfo.getVaultName(),System.currentTimeMillis());
                }
                _svmCache.put(CACHE_DATA_STATUS_KEY, cacheData);
            }
            // Removing the marker lets the next run send again; if an exception escapes the loop
            // the marker stays in the cache.
            _svmCache.remove(STATUS_DATA_LOCK_KEY);
        }
    }
    
    /**
     * Builds the common alert body of four labelled lines; callers append mount details to the
     * returned buffer before sending.
     */
    private StringBuffer getVaultStatusNotificationContent(final String vaultName, final String siteName, final String siteUrl,final String vaultStatus) throws Exception
    {
        StringBuffer notificationContent = new StringBuffer();
        notificationContent.append("Vault Name: ");
        notificationContent.append(vaultName);
        notificationContent.append("\nVault Status: ");
        notificationContent.append(vaultStatus);
        notificationContent.append("\nSite Name: ");
        notificationContent.append(siteName);
        notificationContent.append("\nSite URL: ");
        notificationContent.append(siteUrl);
        return notificationContent;
    }
    
    /**
     * Only wraps the values into an EmailNotificationInfo and appends it; sending happens later in
     * one batch.
     */
    private void setEmailNotifQueue(String emailContent, String emailSubject,List<EmailNotificationInfo> emailQueue, Object valueObject) throws Exception
    {
        EmailNotificationInfo info = new EmailNotificationInfo();
        info.setEmailContent(emailContent);
        info.setEmailSubject(emailSubject);
        info.setValueObject(valueObject);
        emailQueue.add(info);
    }

	/* 
	 * Populates site, vault and folder data from the replica cache
	 * in case of an ultra light site.
	 */
	public void populateDataOnReplica() throws Exception{
		// Site descriptors come from the replica cache; site status is taken from the descriptor
		// alone and no site is contacted.
		WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
		try
		{
			Hashtable siteDescs = StandardReplicaService.getAllSiteDesc();
			Iterator siteIter = siteDescs.keySet().iterator();
			// The maps are replaced, not cleared, so a concurrent reader keeps the old complete
			// maps until the new ones are assigned.
			siteNameToSiteInfoMap=new HashMap<String,SiteInfo>();
			siteVaults=new HashMap<String,Set<VaultInfo>>();
			vaultFolders=new HashMap<String,FileFolderInfo>();			
			while(siteIter.hasNext()){
				Set<String> thresholdVaultSet=new HashSet<String>();
				Set<String> readOnlyVaultSet=new HashSet<String>();
				String siteDescKey = (String)siteIter.next();
				final SiteDesc siteDesc = (SiteDesc)siteDescs.get(siteDescKey);	
				// SiteInfo is keyed by its composite name, while siteVaults below is keyed by the
				// same composite name, keeping the two maps aligned for getSiteAndVaultsStatus.
				final SiteInfo info = new SiteInfo(siteDesc);
				siteNameToSiteInfoMap.put(info.getSiteName(),info);	
				Vector<VaultDesc> vaultDescs = StandardReplicaService.getAllVaultsForSite(siteDesc.getMasterURL());
				Iterator vaultDescIter = vaultDescs.iterator();
				Set<VaultInfo> vaultInfoSet =new TreeSet<VaultInfo>(new VaultInfo());
				while(vaultDescIter.hasNext()){
					VaultDesc vaultDesc = (VaultDesc)vaultDescIter.next();
					if(vaultDesc.isReadOnly()){
						readOnlyVaultSet.add(vaultDesc.getName());						
					}			
					vaultInfoSet.add(new VaultInfo(vaultDesc,siteDesc));
					// Disk figures for the replica's active folder path are read from this
					// server's own file system, and the threshold check adds the vault to
					// thresholdVaultSet when any mount is below the site's threshold.
					FolderDesc folderDesc =  StandardReplicaService.findActiveFolder(vaultDesc);
					FileFolderInfo info1 = getFileFolderInfoForFD(folderDesc,vaultDesc,siteDesc,thresholdVaultSet);
					vaultFolders.put(vaultDesc.getName(), info1);
				}
				siteVaults.put(info.getSiteName(),vaultInfoSet);	
				// The rollup combines read-only vaults and vaults below threshold; see
				// getVaultStatusRollup for the text produced.
				info.setVaultStatusRollup(getVaultStatusRollup(thresholdVaultSet,readOnlyVaultSet));
			}
		}catch(WTException e){
				logger.error(e.getLocalizedMessage(),e);
				throw e;
		}finally{
			beanHandler.destroy();
		}	
	}

	/**
	 * Synchronized, so the periodic threshold task and getSiteAndVaultsStatus never rebuild the
	 * shared maps at the same time. With sendNotification true it also queues and sends threshold
	 * emails; with false it only refreshes the data.
	 */
	public synchronized void populateMasterData(boolean sendNotification) throws RemoteException, Exception
    {     
        MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
        StandardSessionManager sessMgr = getSessionManager();
        boolean createdContext = methodContext == null ? true : false;
        if(createdContext)
        {
            methodContext = new MethodContext(null, null);
        }
        if(methodContext.getSessionContext() == null){
            methodContext.setSessionContext(new SessionContext());
        }
        // Same session setup as notifyVaultStatus: administrator, access enforcement off, and a
        // MethodContext created only if the thread has none.
        sessMgr.setAdministrator();
        sessMgr.setAccessEnforced(false);

        try
        {			
            Enumeration<Site> sites=getAllSites();
            // Fresh maps for this run; the previous run's contents are discarded.
            siteNameToSiteInfoMap=new HashMap<String,SiteInfo>();
            siteVaults=new HashMap<String,Set<VaultInfo>>();
            vaultFolders=new HashMap<String,FileFolderInfo>();
            List<EmailNotificationInfo> emailQueue = new ArrayList<EmailNotificationInfo>();
            while(sites.hasMoreElements())
            {
                Set<String> thresholdVaultSet=new HashSet<String>();
                Set<String> readOnlyVaultSet=new HashSet<String>();
                final Site site=(Site)sites.nextElement();
                final SiteInfo info = new SiteInfo(site);
                siteNameToSiteInfoMap.put(info.getSiteName(),info);
                // Only a site whose status is exactly "OK" gets vault figures; every other status
                // falls through to the branch that marks all its vaults Inaccessible.
                if(info.getSiteStatus().equals("OK") && info.getSiteStatus()!=SITE_OFFLINE){
                    Vector<Vault> vaults = FvHelper.service.getLocalVaults(site);
                    vaults.addAll(MasterHelper.service.getRemoteVaults(site));
                    Vault vault;
                    Iterator<Vault> vaultIter=vaults.iterator();
                    // Sorted by vault name so the JMX table lists vaults alphabetically per site.
                    Set<VaultInfo> vaultSet=new TreeSet<VaultInfo>(new VaultInfo());
                    // The local master measures its mounts directly; any other site only records
                    // mount paths here and is asked for the figures in one batch after the loop.
                    if(site.isLocalMaster())
                    {
                        while(vaultIter.hasNext())
                        {
                            vault=(Vault)vaultIter.next();
                            if(vault.isReadOnly()){
                                readOnlyVaultSet.add(vault.getName());						
                            }
                            vaultSet.add(new VaultInfo(vault));
                            // Adds the vault name to thresholdVaultSet as a side effect when a
                            // mount is below threshold, which is what the contains check just
                            // below tests.
                            FileFolderInfo info1 = getFFInfoForLocalMaster(vault,thresholdVaultSet);
                            if(sendNotification && thresholdVaultSet.contains(vault.getName())){
                                setEmailQueueForThresholds(info1, emailQueue);
                            }
                            vaultFolders.put(vault.getName(), info1);
                        }
                    }else{
                        // Vault name to mount path, filled only for vaults whose first mount is
                        // valid, and shipped to the remote site in one request.
                        Map<String,String> diskSpaceInfoOnMountMap = new HashMap<String, String>();
                        while(vaultIter.hasNext())
                        {
                            vault=(Vault)vaultIter.next();
                            if(vault.isReadOnly()){
                                readOnlyVaultSet.add(vault.getName());						
                            }
                            vaultSet.add(new VaultInfo(vault));
                            // Messages for missing folders or invalid mounts are already stored on
                            // the FileFolderInfo; only valid mounts wait for remote data.
                            FileFolderInfo info1 = getFFInfoForRemoteSite(vault,diskSpaceInfoOnMountMap);
                            vaultFolders.put(vault.getName(), info1);
                        }
                        if(diskSpaceInfoOnMountMap.size()>0)
                        {
                            try {
                                // The call sends the request and returns. The answer is read from
                                // the static field dataOnRemote, which recieveFFInfoFromReplica
                                // sets. That field is cleared first, so if no fresh reply has
                                // arrived, no figures are applied.
                                dataOnRemote = null;
                                SiteVaultsMonitorImpl.getFFInfoFromReplica(site, (HashMap<String, String>) diskSpaceInfoOnMountMap,false);
                                if(dataOnRemote!=null)
                                {
                                    Iterator<String> iter = dataOnRemote.keySet().iterator();
                                    while (iter.hasNext()) {
                                        String vaultname = iter.next();
                                        String[] mountData = dataOnRemote.get(vaultname);
                                        FileFolderInfo fileFolderInfo = vaultFolders.get(vaultname);
                                        findAndSetThresholdReached(thresholdVaultSet, mountData, site.getName(), vaultname, fileFolderInfo);
                                        setFFInfoOnMount(mountData, fileFolderInfo);
                                        if(sendNotification && thresholdVaultSet.contains(vaultname)){
                                            setEmailQueueForThresholds(fileFolderInfo, emailQueue);
                                        }
                                    }
                                }
                            } catch (WTException e) {
                                // The messages overwrite the folder info of every vault that was
                                // in the request, so none of them keeps stale or empty figures.
                                populateFFInfoForException(diskSpaceInfoOnMountMap);
                            }
                        }
                    }
                    siteVaults.put(site.getName(), vaultSet);	
                    info.setVaultStatusRollup(getVaultStatusRollup(thresholdVaultSet,readOnlyVaultSet));
                }else{
                    // Vaults of an unreachable site are still listed, each marked Inaccessible
                    // with the site-inaccessible message in place of disk figures.
                    Vector<Vault> vaults = FvHelper.service.getLocalVaults(site);
                    vaults.addAll(MasterHelper.service.getRemoteVaults(site));				
                    Vault vault;
                    Iterator<Vault> vaultIter=vaults.iterator();
                    Set<VaultInfo> vaultSet=new TreeSet<VaultInfo>(new VaultInfo());
                    String sVaultRollup = "";
                    while(vaultIter.hasNext()){
                        vault=(Vault)vaultIter.next();
                        VaultInfo vaultInfo = new VaultInfo(vault);
                        vaultInfo.setVaultStatus(vaultStatusEnum.Inaccessible);
                        vaultSet.add(vaultInfo);
                        FileFolderInfo finfo = new FileFolderInfo(vault);
                        setInfoMessage(finfo,SITE_INACCESSIBLE);
                        vaultFolders.put(vault.getName(), finfo);
                        // Builds a comma list without a leading comma: vaults a then b give "a,b",
                        // and the rollup becomes "Vaults a,b inaccessible".
                        sVaultRollup = (sVaultRollup.length() == 0 ? sVaultRollup + vault.getName() : sVaultRollup + "," + vault.getName());
                    }
                    siteVaults.put(site.getName(), vaultSet);
                    info.setVaultStatusRollup("Vaults " + sVaultRollup + " inaccessible");
                }
            }
            // Sending happens once after all sites, so a single lock spans every threshold email
            // of the run.
            if(sendNotification)
                sendThresholdEmailsFromQueue(emailQueue);
        }catch(WTException e)
        {
            logger.error(e.getLocalizedMessage() + "(Ok if installation)" , e);
            throw e;
        }
        finally
        {
            if(createdContext)
            {
                methodContext.unregister();
            }
        }
    }
    
    /**
     * Throws when no session manager is registered instead of returning null.
     */
    private StandardSessionManager getSessionManager() throws WTException
    {
        Manager manager = ManagerServiceFactory.getDefault().getManager(SessionManager.class);
        StandardSessionManager sessService = null;
        if(manager == null)
        {
            throw new WTException("Unable to get SessionManager");
        }
        else
        {
            sessService = (StandardSessionManager)manager;
        }
        return sessService;
    }
    
    /**
     * Only the folder info is queued; the body is built from its strings when the queue is sent.
     */
    private void setEmailQueueForThresholds(FileFolderInfo fileFolderInfo, List<EmailNotificationInfo> emailQueue) throws Exception
    {
        EmailNotificationInfo info = new EmailNotificationInfo();
        info.setValueObject(fileFolderInfo);
        emailQueue.add(info);
    }
    
    /**
     * Sends one email per queued folder, but only when the queue is non-empty and no other run
     * holds THRESHOLDS_DATA_LOCK_KEY; otherwise the emails of this run are dropped.
     */
    private void sendThresholdEmailsFromQueue(List<EmailNotificationInfo> emailQueue) throws Exception
    {
        if(emailQueue.size() > 0 && _svmCache.get(THRESHOLDS_DATA_LOCK_KEY) == null)
        {
            _svmCache.put(THRESHOLDS_DATA_LOCK_KEY, System.currentTimeMillis());
            for(EmailNotificationInfo info : emailQueue)
            {
                Object valObj = info.getValueObject();
                if(valObj instanceof FileFolderInfo){
                    FileFolderInfo fInfo = (FileFolderInfo) valObj;
                    String vaultName = fInfo.getVaultName();
                    float threshold = fInfo.getPercentageThreshold();
                    // Each DELIMITER becomes a blank line, so every mount sits in its own
                    // paragraph; "Mount Path: /a : 10 %;Mount Path: /b : 40 %" turns into two
                    // lines separated by an empty one.
                    String percentageFreeSpaceOnMount = fInfo.getPercentageFreeSpaceOnMount().replaceAll(DELIMITER, "\n\n");
                    String usableSpaceOnMount = fInfo.getUsableSpaceOnMount().replaceAll(DELIMITER, "\n\n");
                    String totalSpaceOnMount = fInfo.getTotalSpaceOnMount().replaceAll(DELIMITER, "\n\n");
                    StringBuffer emailBody = new StringBuffer();
                    emailBody.append("Vault name: ");
                    emailBody.append(vaultName);
                    emailBody.append("\n\n\n\nDisk free space threshold percentage: ");
                    emailBody.append(threshold);
                    emailBody.append(" %");
                    emailBody.append("\n\n\n\nPercentage free disk space on mounts:\n");
                    emailBody.append(percentageFreeSpaceOnMount);
                    emailBody.append("\n\n\n\nActual free disk space on mounts:\n");
                    emailBody.append(usableSpaceOnMount);
                    emailBody.append("\n\n\n\nTotal disk space on mounts:\n");
                    emailBody.append(totalSpaceOnMount);
                    String subject = "Alert! Free disk space for vault " + vaultName + " below threshold";
                    notifyByEmail(emailBody.toString(),subject);
                }
            }
            // Removed only after every email; an exception inside the loop leaves the marker set.
            _svmCache.remove(THRESHOLDS_DATA_LOCK_KEY);
        }
    }

    /**
     * Every vault name in the request map must already have an entry in vaultFolders, which
     * getFFInfoForRemoteSite ensures before the request is sent.
     */
    private void populateFFInfoForException(Map<String, String> diskSpaceInfoOnMountMap) throws Exception
    {
        String sInfo = "Could not get data from remote site";
        Iterator<String> iter = diskSpaceInfoOnMountMap.keySet().iterator();
        while (iter.hasNext()) {
            String vaultName = iter.next();
            FileFolderInfo fileFolderInfo1 = vaultFolders.get(vaultName);
            setInfoMessage(fileFolderInfo1, sInfo);
        }
        
    }

    /**
     * Returns "OK" when both sets are empty; otherwise read-only vaults come first, then
     * below-threshold vaults, joined by ";". Example: read-only {A} and below threshold {B} give
     * "Vault(s) A Read - Only;Free space below threshold for vault(s) B " with a trailing space.
     */
    private String getVaultStatusRollup(Set<String> thresholdVaultSet,Set<String> readOnlyVaultSet) throws Exception
    {
        String vaultStatusRollUp = (thresholdVaultSet.size() + readOnlyVaultSet.size() == 0 ? "OK" : "");
        if(vaultStatusRollUp.length() == 0) 
        {
            vaultStatusRollUp = appendVaultStatusRollup(readOnlyVaultSet, vaultStatusRollUp, "Vault(s)", "Read - Only");
            vaultStatusRollUp = appendVaultStatusRollup(thresholdVaultSet, vaultStatusRollUp, "Free space below threshold for vault(s)", "");
        }
        return vaultStatusRollUp;
    }

    /**
     * Measures the active folder through its local mount on this server.
     */
    private FileFolderInfo getFFInfoForLocalMaster(Vault vault,Set<String> thresholdVaults) throws Exception{
        FileFolder activeFolder = StandardFvService.getActiveFolder(vault);
        return getFileFolderInfoForFF(activeFolder,vault,thresholdVaults);
    }
	
	/**
	 * Falls back through three messages: no active folder, invalid mount, no mount. Only a valid
	 * local mount gets figures, and a WTException while reading the disk becomes the stored
	 * message.
	 */
	private FileFolderInfo getFileFolderInfoForFF(FileFolder activeFolder,Vault vault,Set<String> thresholdVaults)  throws Exception{
		FileFolderInfo fInfo = null;
		String sInfo = "";
        if(activeFolder== null){
            fInfo = new FileFolderInfo(vault);
            sInfo = "No Active folder exists for this vault";
            setInfoMessage(fInfo,sInfo);
        }else{
            fInfo = new FileFolderInfo(activeFolder);
            FvMount mount = StandardFvService.getLocalMount(activeFolder); 
            if(mount != null)
            {
                if(!mount.getStatus().equals(FvMountStatus.VALID)){					
                    sInfo = "An active folder mount for vault " + vault.getName() + " is not valid";
                    setInfoMessage(fInfo,sInfo);
                } else {
                    try {
                        // The threshold check runs before the figures are stored, and both use the
                        // same three-element array.
                        String diskSpaceInfoOnMount[] = getDiskSpaceInfoOnMount(mount.getPath());
                        findAndSetThresholdReached(thresholdVaults,diskSpaceInfoOnMount,vault.getSite().getName(),vault.getName(),fInfo);
                        setFFInfoOnMount(diskSpaceInfoOnMount,fInfo);
                    } catch (WTException e) {
                        setInfoMessage(fInfo,e.getMessage());							
                    }							
                }
            }
            else
            {
                sInfo = "No Mounts found for active folder on vault " + vault.getName();
                setInfoMessage(fInfo,sInfo);
            }	
        }
        return fInfo;
	}
        
	/**
	 * Replica variant of getFileFolderInfoForFF: mount status and path come from the folder
	 * descriptor, and disk figures are read from this server's file system.
	 */
	private FileFolderInfo getFileFolderInfoForFD(FolderDesc folderDesc,VaultDesc vaultDesc,SiteDesc siteDesc,Set<String> thresholdVaults)  throws Exception{
		FileFolderInfo fInfo = null;
		String sInfo = "";
        if(folderDesc== null){
            fInfo = new FileFolderInfo(vaultDesc,siteDesc);
            sInfo = "No Active folder exists for this vault";
            setInfoMessage(fInfo,sInfo);
        }else{
            fInfo = new FileFolderInfo(folderDesc,siteDesc);      
			if(!folderDesc.getMountStatus().equals(FvMountStatus.VALID)){
				sInfo = "An active folder mount for vault " + vaultDesc.getName() + " is not valid";
                setInfoMessage(fInfo,sInfo);
            }else {
				try {
					String diskSpaceInfoOnMount[] = getDiskSpaceInfoOnMount(folderDesc.getPath());
					findAndSetThresholdReached(thresholdVaults,diskSpaceInfoOnMount, siteDesc.getName(),vaultDesc.getName(),fInfo);
					setFFInfoOnMount(diskSpaceInfoOnMount,fInfo);
				} catch (WTException e) {
					setInfoMessage(fInfo, e.getMessage());		
				}
            }
        }
        return fInfo;
    }
    
    /**
     * Does not measure anything: for a valid mount it records vault name to mount path in the
     * caller's map for a later remote request. Only the first registered mount of the active
     * folder is considered.
     */
    private FileFolderInfo getFFInfoForRemoteSite(Vault vault,Map<String,String> diskSpaceInfoOnMountMap) throws Exception
    {
        FileFolderInfo fInfo = null;
        String sInfo = "";
        FileFolder activeFolder = StandardFvService.getActiveFolder(vault);
        if(activeFolder== null){
            fInfo = new FileFolderInfo(vault);
            sInfo = "No Active folder exists for this vault";
            setInfoMessage(fInfo,sInfo);
        }else{
            Vector mounts = StandardFvService.getMountsToFolder(activeFolder);
            fInfo = new FileFolderInfo(activeFolder);
            FvMount mount = null;
            if(mounts.size()>0)
            {
                mount= (FvMount) mounts.get(0);
            }
            if(mount !=null){
                if(!mount.getStatus().equals(FvMountStatus.VALID)){					
                    sInfo = "An active folder mount for vault " + vault.getName() + " is not valid";
                    setInfoMessage(fInfo,sInfo);
                }else {
                    diskSpaceInfoOnMountMap.put(vault.getName(), mount.getPath());
                }
            }
            else
            {
                sInfo = "No Mounts found for active folder on vault " + vault.getName();
                setInfoMessage(fInfo,sInfo);
            }	
        }
        return fInfo;
    }
    
    /**
     * Writes the same text into all four display fields, so every getter and the JMX table show
     * the message in place of figures.
     */
    private void setInfoMessage(FileFolderInfo fInfo, String message) throws WTException
    {
        try 
        {
            fInfo.setPercentageFreeSpaceOnMount(message);
            fInfo.setTotalSpaceOnMount(message);
            fInfo.setUsableSpaceOnMount(message);
            fInfo.setThresholdReached(message);
        } catch (Exception e) 
        {
            throw new WTException(e);
        }
    }
    
    /**
     * Appends " startText names endText" after a ";" when the input is non-empty. The last comma
     * of the name list is stripped. Names appear in the set's iteration order, which for a HashSet
     * is not defined.
     */
    private String appendVaultStatusRollup(Set<String> vaultSet, String vaultRollupStatus,String startText, String endText){
        String appendingString = vaultRollupStatus;
        String sVaults = "";
        String sDelimiter = (vaultRollupStatus.length() == 0 ? "" : ";");
        if(vaultSet.size() > 0)
        {
            appendingString +=  sDelimiter +  startText + " ";
            Iterator<String> vaultIter = vaultSet.iterator();
            while(vaultIter.hasNext()){
                sVaults += (vaultIter.next() +  ",");
            }
            
            if (sVaults.length() > 0) {
				sVaults = sVaults.substring(0, sVaults.length() - 1);				
            }
            appendingString += sVaults + " " + endText;
        }
        return appendingString;
    }
    
    /**
     * Marks every mount of the percentage string as below threshold or not and adds the vault to
     * thresholdVaults when any mount is below. Example with threshold 15: "Mount Path: /v1 : 12.5
     * %" yields the line "Mount Path: /v1 : true". Any exception, including a parse failure, is
     * rethrown as WTException.
     */
    private String findAndSetThresholdReached(Set<String> thresholdVaults,String[] diskSpaceInfoOnMount,String siteName,String vaultName,FileFolderInfo fInfo) throws WTException
    {
        String sMessage = null;
        try {
            // The site's own override wins over the global default; see getCapacityThreshold.
            float threshold = getCapacityThreshold(siteName);
            StringTokenizer strTokenizer = new StringTokenizer(diskSpaceInfoOnMount[PERCENTAGE_FREE_SPACE_INDEX],DELIMITER);
            String sTokens = "";
            while(strTokenizer.hasMoreTokens()){
                String token = strTokenizer.nextToken();
                int colIndex = token.lastIndexOf(":");
                // An entry without a colon is a message such as "Some of the mounts are not
                // valid". It is returned as is, and fInfo's threshold fields are left untouched.
                if(colIndex == -1)
                    return token;
                // The number lies between ": " (two characters after the last colon) and the space
                // before "%". For "Mount Path: /v1 : 12.5 %" this reads "12.5". The format uses
                // the default locale, and the number is parsed with that same locale.
                float bVal  = NumberFormat.getInstance(Locale.getDefault()).parse(token.substring(colIndex + 2 , token.indexOf("%") - 1)).floatValue();
                // Strictly below: a mount at exactly the threshold counts as not reached.
                if(bVal < threshold)
                {
                    thresholdVaults.add(vaultName);
                    sTokens += token.substring(0, colIndex) + ": true" + "\n";
                }
                else
                {
                    sTokens += token.substring(0, colIndex) + ": false" + "\n";
                }
            }
            // The threshold line text and the threshold used are stored together so emails and
            // getters report the same value.
            sMessage = sTokens;
            fInfo.setThresholdReached(sMessage);
            fInfo.setPercentageThreshold(threshold);
        } catch (Exception e) {
            throw new WTException(e);
        }
        return sMessage;
    }
    
    /**
     * Ships a request to the given site that makes it run setFFInfoOnReplica with the
     * vault-to-mount map and the flag; the flag tells the answer which static field to fill. The
     * request is sent immediately over the "HttpPipe" transport to the site's URL.
     */
    public static void getFFInfoFromReplica(final Site site, final Map<String,String> vaultName_mountMap,Boolean isGetRemoteVaultData) throws WTException
    {	
        // The value returned by setAccessEnforced(false) is kept and passed back in finally, so
        // the caller's enforcement state is restored even on failure.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try 
        {
            // Target class, method name and argument type names must match setFFInfoOnReplica
            // exactly, because the receiving site locates the method by these strings.
            MethodInvocationDesc methodInvocationDesc= MethodInvocationDesc.newMethodInvocationDesc();
            methodInvocationDesc.setTargetClass("wt.fv.SiteVaultsMonitorImpl");
            methodInvocationDesc.setTargetMethod("setFFInfoOnReplica");
            String argTypes[] = new String[2];
            int argCount = 0;
            argTypes[argCount++] = HashMap.class.getName();
            argTypes[argCount++] = Boolean.class.getName();
            methodInvocationDesc.setArgTypes(argTypes);         
            Serializable[] args= new Serializable[]{((HashMap<String,String>) vaultName_mountMap),isGetRemoteVaultData};
            methodInvocationDesc.setArgs(args);
            ActionShippingItem itemSF = ShippingHelper.service.createActionShippingItem();
            itemSF.setDesc(methodInvocationDesc);
           
            final String transportType = "HttpPipe";
            final TransportType transport = new TransportType();
            transport.setTransportType(transportType);
            
            SiteAddress destination= SiteAddress.newSiteAddress();
            destination.setAddress(site.getUrl());		
       System.out.println("Sending to site :" + site.getUrl());
            ShippingHelper.service.sendImmediateItem(itemSF,destination, transport);
       System.out.println("Processed from site :" + site.getUrl());
        }catch(WTPropertyVetoException pve)
        {
            logger.error(pve.getLocalizedMessage(),pve);
            throw new WTException(pve);
        } catch (WTDeliveryException e) {
            logger.error(e.getLocalizedMessage(),e);
            throw new WTException(e);
        }finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
    }

	/**
	 * Runs when the answer from a remote site arrives. The flag must not be null, because it is
	 * unboxed. true fills dataForRemoteVault for a single-vault query; false fills dataOnRemote
	 * for a whole-site run.
	 */
	public static void recieveFFInfoFromReplica(final HashMap<String,String[]> vaultName_MountInfo, Boolean isForRemoteVaults) throws WTException
	{	
		if(isForRemoteVaults)
		{
			dataForRemoteVault = vaultName_MountInfo; 
		}else {
			dataOnRemote = vaultName_MountInfo;
		}
	}	

	/**
	 * Runs on the remote site: measures each listed mount path locally, then returns an item
	 * describing a call back to recieveFFInfoFromReplica with the results and the unchanged flag.
	 * A failure measuring any one vault aborts the whole answer with WTException.
	 */
	public static ActionShippingItem setFFInfoOnReplica(HashMap<String,String> data, Boolean isForRemoteVaults) throws WTException
	{
		ActionShippingItem itemSF =null;	
    	Iterator<String> iter = data.keySet().iterator();
		HashMap<String,String[]> vaultName_mountInfoData = new HashMap<String,String[]>();
		while(iter.hasNext()){
			String vaultName = iter.next();
			String mount = (String) data.get(vaultName);
			String[] infoSet = getDiskSpaceInfoOnMount(mount);
			vaultName_mountInfoData.put(vaultName, infoSet);			
		}
		itemSF = sendFFInfoToMaster(vaultName_mountInfoData, isForRemoteVaults);
		
		return itemSF;
	}   
	 
	/**
	 * Only builds the callback description; it does not send anything itself and leaves delivery
	 * to whoever receives the returned item.
	 */
	public static ActionShippingItem sendFFInfoToMaster(HashMap<String,String[] > vaultName_mountInfo, Boolean isForRemoteVaults) throws WTException
	{
		ActionShippingItem postProcessingItemSF = ShippingHelper.service.createActionShippingItem();

		try
		{
			logger.debug("Sending back the Mount usable bytes ");
			System.out.println("Sending back the Mount usable bytes ");
			try{
				// The argument types listed here must match recieveFFInfoFromReplica's parameters,
				// since the master resolves the method by name and type strings.
				MethodInvocationDesc postMethodInvocationDesc= MethodInvocationDesc.newMethodInvocationDesc();
				postMethodInvocationDesc.setTargetClass("wt.fv.SiteVaultsMonitorImpl");
				postMethodInvocationDesc.setTargetMethod("recieveFFInfoFromReplica");
				String postArgTypes[] = new String[2];
				int postArgCount = 0;
				postArgTypes[postArgCount++] = HashMap.class.getName();
				postArgTypes[postArgCount++] = Boolean.class.getName();
				postMethodInvocationDesc.setArgTypes(postArgTypes);         
				Serializable[] postArgs= new Serializable[]{(HashMap<String, String[]>) vaultName_mountInfo,isForRemoteVaults}; 				 
				postMethodInvocationDesc.setArgs(postArgs);
				postProcessingItemSF.setDesc(postMethodInvocationDesc);
				logger.debug("Successfully notified master site of operation status.");
				System.out.println("Successfully notified master site of operation status.");
			}catch(WTPropertyVetoException pve)
			{
				logger.error(pve.getLocalizedMessage(),pve);
				throw new WTException(pve);
			}

		}catch (WTException  ace) {
			logger.error("ERROR while accepting content for replication: [" + ace.toString() + "]",ace);
			throw new WTException(ace);
		} catch (Exception ex) {
			logger.error("ERROR while accepting content for replication: [" + ex.toString() + "]",ex);
			throw new WTException(ex);
		}

		return postProcessingItemSF;
	}

    /**
     * Returns usable, total and percentage-free strings, each with one DELIMITER-separated entry
     * per mount path in the input. If a path does not exist, all three are replaced by a single
     * message and the rest of the paths are skipped. An empty input makes the final trim fail, and
     * that failure surfaces as WTException.
     */
    private static String[] getDiskSpaceInfoOnMount(String mountPaths) throws WTException {
        String[] strDiskSpaceArr = new String[3];
        try {
            StringTokenizer mounts = new StringTokenizer(mountPaths, DELIMITER);
            String mountPath = null;
            // Dividing a byte count by 1073741824, which is 1024 cubed, gives gigabytes;
            // 10737418240 usable bytes become 10.
            float FREE_SPACE_CONST = 1073741824.0f;
            String sUsableSpace = "";
            String sTotalSpace = "";
            String sPercentageFreeSpace = "";
            NumberFormat nFormat = NumberFormat.getInstance(Locale.getDefault());

			while (mounts.hasMoreTokens()) {
				mountPath = mounts.nextToken();				
				File fl = new File(mountPath);
				// Assignment rather than append discards entries already built for earlier paths,
				// so the strings hold only this message.
				if (!fl.exists()) {
					sUsableSpace = "Some of the mounts are not valid" + DELIMITER;
					sTotalSpace = "Some of the mounts are not valid" + DELIMITER;
					sPercentageFreeSpace = "Some of the mounts are not valid" + DELIMITER;
					break;
				}	
                nFormat.setMaximumFractionDigits(2);				
				// Sizes are held in float, so large byte counts lose some precision before
				// division; figures are shown with at most two fraction digits anyway.
				float freeSpaceInGB = fl.getUsableSpace(); 
				freeSpaceInGB = freeSpaceInGB / FREE_SPACE_CONST;				
				float totalSpaceInGB = fl.getTotalSpace();
				totalSpaceInGB = totalSpaceInGB / FREE_SPACE_CONST;
				// Example: 10 GB usable of 40 GB total gives 25, formatted with at most one
				// fraction digit as "25".
				float percentageFreeSpace = ((freeSpaceInGB * 100) / totalSpaceInGB);				
				// Each entry is labelled so findAndSetThresholdReached can take the number after
				// the last colon and before the "%".
				sUsableSpace += "MountPath: " + mountPath + " : " + nFormat.format(freeSpaceInGB) + " GB" + DELIMITER; 
				sTotalSpace += "Mount Path: " + mountPath + " : " + nFormat.format(totalSpaceInGB) + " GB" + DELIMITER;
				nFormat.setMaximumFractionDigits(1);
				sPercentageFreeSpace += "Mount Path: " + mountPath + " : " + nFormat.format(percentageFreeSpace) + " %" + DELIMITER;
			}

			// Removes the trailing DELIMITER left by the last appended entry.
			sUsableSpace = sUsableSpace.substring(0,sUsableSpace.length() - 1);
			sTotalSpace = sTotalSpace.substring(0,sTotalSpace.length() - 1);
			sPercentageFreeSpace = sPercentageFreeSpace.substring(0,sPercentageFreeSpace.length() - 1);			
			strDiskSpaceArr[USABLE_SPACE_INDEX] = sUsableSpace;
			strDiskSpaceArr[TOTAL_SPACE_INDEX] = sTotalSpace;
			strDiskSpaceArr[PERCENTAGE_FREE_SPACE_INDEX] = sPercentageFreeSpace;
        } catch (Exception e) {
            throw new WTException(e);
        }
        return strDiskSpaceArr;
    }
	
	/**
	 * Copies the three strings into the folder info by the fixed index constants; a short array
	 * becomes WTException.
	 */
	private static void setFFInfoOnMount(String[] diskSpaceInfoOnMount,FileFolderInfo fInfo) throws WTException
	{
        try 
        {
            fInfo.setUsableSpaceOnMount(diskSpaceInfoOnMount[USABLE_SPACE_INDEX]);
            fInfo.setTotalSpaceOnMount(diskSpaceInfoOnMount[TOTAL_SPACE_INDEX]);
            fInfo.setPercentageFreeSpaceOnMount(diskSpaceInfoOnMount[PERCENTAGE_FREE_SPACE_INDEX]);
            
        } catch (Exception e) 
        {
            throw new WTException(e);
        }		
	}

	/**
	 * Synchronized and refreshes the data before building the result, so each JMX read reflects a
	 * new scan: the replica cache on ultra-light servers, or all sites without sending emails
	 * elsewhere. The result is a table keyed by site name whose rows hold a nested table keyed by
	 * vault name.
	 */
	public synchronized TabularData getSiteAndVaultsStatus() throws Exception
    {
        try
        {
            //Ultra light sites read their data from the replica cache,
            //other sites collect it from all known sites.
			if(StandardInterSvrComService.ULTRA_LIGHT){
				populateDataOnReplica();
            }else{
				populateMasterData(false);
			}
            // A snapshot of all keys, used below to detect repeated short names on ultra-light
            // servers.
            String[] siteNames=(String[])siteNameToSiteInfoMap.keySet().toArray(new String[siteNameToSiteInfoMap.keySet().size()]);   
            String[] sitesItemNames = new String[]{"Site Name","Site Status","Vault Status Rollup","Site Vaults"};
            String[] sitesDescriptions = new String[]{"SiteName","SiteStatus","Vaults rollup","Vaults information"};
            String[] vaultMountsItemNames = new String[]{"Vault Name","Percentage Free Space","Disk Free Space","Vault Status"};
            String[] vaultMountsDescriptions = new String[]{"VaultName","% Free Space","UsableSpace","VaultStatus"};
            // Each vault row carries the percentage and usable entries as string arrays, one
            // element per mount.
            final CompositeType siteVaultsMountsType = new CompositeType(SiteVaultsMonitorImpl.class.getName() + ".vaultsCompositeType", "Vaults composite data type", vaultMountsItemNames, vaultMountsDescriptions, new OpenType[]{SimpleType.STRING, new ArrayType(1, SimpleType.STRING), new ArrayType(1, SimpleType.STRING), SimpleType.STRING});
            final TabularType vaultsTabularType = new TabularType(SiteVaultsMonitorImpl.class.getName() + ".vaultsTableType", "Vaults status", siteVaultsMountsType, new String[]{"Vault Name"});
            final CompositeType siteVaultsType = new CompositeType(SiteVaultsMonitorImpl.class.getName() + ".siteVaultsCompositeType", "Sites - Vaults composite Type", sitesItemNames, sitesDescriptions, new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, vaultsTabularType});
            final TabularType siteVaultsTabularType = new TabularType(SiteVaultsMonitorImpl.class.getName() + ".siteVaultsTableType", "File servers status", siteVaultsType, new String[]{"Site Name"});
            // Sized for all sites; on ultra-light servers some sites may be left out below.
            final TabularData siteVaultTabularData = MBeanUtilities.newTabularDataSupport(siteVaultsTabularType, siteNameToSiteInfoMap.size(), 0.75f);  
            for (String siteName : siteNameToSiteInfoMap.keySet()){
					SiteInfo sInfo = siteNameToSiteInfoMap.get(siteName);
					/*
					 * Vaults of a site are kept in a TreeSet sorted by vault name
					 */
					TreeSet<VaultInfo> vaultSet = (TreeSet<VaultInfo>) siteVaults.get(sInfo.getSiteName());
					final TabularData vaultTabularData = MBeanUtilities.newTabularDataSupport(vaultsTabularType, vaultSet.size(), 0.75f);
					for (VaultInfo vInfo : vaultSet) 
					{
						FileFolderInfo finfo = vaultFolders.get(vInfo.getVaultName());
						CompositeDataSupport compositeVaultData = null;
						if(finfo!=null) 
						{	
							// Percentage entries give the array length and the usable entries are
							// read in step with them, one per mount.
							StringTokenizer mountPercentTokens = new StringTokenizer(finfo.getPercentageFreeSpaceOnMount(),DELIMITER);
							StringTokenizer mountUsableTokens = new StringTokenizer(finfo.getUsableSpaceOnMount(),DELIMITER);
							int tokenCount = mountPercentTokens.countTokens();
                            		         String[] fields =new String[1] ;
                                 String[] values = new String[1] ;
                           // A non-empty message without DELIMITER still counts as one token; only
                           // an empty string reaches the else branch, which fills both one-element
                           // arrays with the raw strings.
                           if(tokenCount > 0)
                           {
                        	    fields = new String[tokenCount];
                               	values = new String[tokenCount];
                           		for(int tCounter = 0; mountPercentTokens.hasMoreTokens(); tCounter++){
       								fields[tCounter] = mountPercentTokens.nextToken();                
       								values[tCounter] = mountUsableTokens.nextToken();
                           		}
                              }else {
                        	    fields[0] =finfo.getPercentageFreeSpaceOnMount();                
                                values[0] = finfo.getUsableSpaceOnMount(); 
                              }  					   
							compositeVaultData = new CompositeDataSupport(siteVaultsMountsType,vaultMountsItemNames, new Object[]{vInfo.getVaultName(),fields,values,vInfo.getVaultStatus()});
						}else{								
							// A vault with no folder info gets null arrays, which the composite
							// type permits.
							compositeVaultData = new CompositeDataSupport(siteVaultsMountsType,vaultMountsItemNames, new Object[]{vInfo.getVaultName(),null, null,vInfo.getVaultStatus()});												
						}						
						vaultTabularData.put(compositeVaultData);
					}
					CompositeDataSupport compositeSiteVaultData = null;
					if(StandardInterSvrComService.ULTRA_LIGHT)
					{
							/* Sites whose short name occurs more than once
								in the replica cache are not shown.
							*/
						int count = 0;
						// Cuts the composite replica name at the first occurrence of the literal
						// text to obtain the plain site name.
						String shortSiteNameToDisplay = sInfo.getSiteName();						
							shortSiteNameToDisplay = shortSiteNameToDisplay.substring(0,shortSiteNameToDisplay.indexOf("REPLICA_SITE_NAME_DELIMITER"));
							// The site's own entry always matches once, so count reaches 2 only
							// when another replica site has the same short name; all such sites
							// are then left out.
							for(int idx=0;idx<siteNames.length;idx++){
								if(shortSiteNameToDisplay.equals(siteNames[idx].substring(0,siteNames[idx].indexOf("REPLICA_SITE_NAME_DELIMITER"))))
									count++;
								if(count >= 2)
									break;
							}
						if(count<2)
							compositeSiteVaultData = new CompositeDataSupport(siteVaultsType,sitesItemNames,new Object[]{shortSiteNameToDisplay,sInfo.getSiteStatus(),sInfo.getVaultStatusRollup(),vaultTabularData});
					}else{
							compositeSiteVaultData = new CompositeDataSupport(siteVaultsType,sitesItemNames,new Object[]{sInfo.getSiteName(),sInfo.getSiteStatus(),sInfo.getVaultStatusRollup(),vaultTabularData});
					}
					// Only a null row is skipped; every other site is added.
					if(compositeSiteVaultData!=null)
						siteVaultTabularData.put(compositeSiteVaultData);	
            }
            return siteVaultTabularData;
        }catch(OpenDataException ode){
            throw ode;
        }
    }

    /**
     * Range 0 to 100. The site must exist, and the value is rounded to one fraction digit before
     * it is stored. The rounding goes through a locale-formatted string and back through the same
     * format.
     */
    public void setFreeSpaceThreshold(String site, float freeSpaceThreshold) throws Exception
    {
        try
        {
            // Rejects values outside 0 to 100 before any site lookup.
            if(freeSpaceThreshold > 100 || freeSpaceThreshold < 0)
            {
                throw new Exception("Minimum Free Space Threshold can have a value in the range of 0 to 100");
            }
            boolean bSiteFound=false;
            // The name is checked against live sites, or on ultra-light servers against the plain
            // names in the replica site descriptors.
            if(!StandardInterSvrComService.ULTRA_LIGHT){
				Enumeration<Site> sites = getAllSites();
            	for(Enumeration<Site> e = sites;e.hasMoreElements();){
            	  if(e.nextElement().getName().equals(site)){
                	bSiteFound = true;
                	break;
				  }
				}
            }else{
            	Hashtable siteDescs = StandardReplicaService.getAllSiteDesc();   	
            	for(Iterator iter =  siteDescs.keySet().iterator();iter.hasNext();){
            	  String siteDescKey = (String)iter.next();
            	  SiteDesc siteDesc = (SiteDesc)siteDescs.get(siteDescKey); 
            	  if(siteDesc.getName().equals(site)){
                	bSiteFound = true;
                	break;
            	  }
				}
            }
            if(!bSiteFound)
            {
                throw new Exception("Invalid Site Name");
            }
            // Formatting and parsing with the same default-locale instance rounds to one fraction
            // digit: 12.34 becomes "12.3" and then 12.3.
            NumberFormat nFormat = NumberFormat.getInstance();
            nFormat.setMaximumFractionDigits(1);
            if(siteNameToThresholdMap == null)
            {
                siteNameToThresholdMap = new HashMap<String, Float>();
            }
            // Overwrites any earlier override for the same site; the new value is used from the
            // next scan on.
            siteNameToThresholdMap.put(site, new Float(nFormat.parse(nFormat.format(freeSpaceThreshold)).floatValue()));
        }catch(Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Probes every site live. Any status other than exactly "OK" puts the site in the list: with
     * sites A OK and B offline the result is "ISSUES ON SITE(S): B". With no problems it returns
     * "ALL SITES OK", and on ultra-light servers it returns an empty string.
     */
    public String getSiteStatusRollup() throws Exception
    {
    	if(!StandardInterSvrComService.ULTRA_LIGHT){
    		Set<String> siteSet = new HashSet<String>();
    		Enumeration<Site> sites = getAllSites();
    		while(sites.hasMoreElements())
    		{
    			final Site site=(Site)sites.nextElement();
    			final SiteInfo info = new SiteInfo(site);
    			if(!info.getSiteStatus().equals("OK") || info.getSiteStatus()==SITE_OFFLINE)
    			{
    				siteSet.add(info.getSiteName());				
    			}
    		}
    		String sTemp = "";
    		if(siteSet.size() >0 ){
    			sTemp = "ISSUES ON SITE(S): ";
    			Iterator<String> siteIter = siteSet.iterator();
    			while(siteIter.hasNext())
    			{
    				sTemp += siteIter.next() + ",";
    			}
    			// Removes the trailing comma after the last site name.
    			sTemp = sTemp.substring(0,sTemp.length() - 1);
    		}else{
    			sTemp = "ALL SITES OK";
    		}	
    		return sTemp;
    	}else{
    			return "";
    	}
    }
    
    /**
     * Returns the global fallback threshold, not any per-site override.
     */
    public float getMinDiskFreeSpacePercentage_Threshold() throws Exception
    {
        return minPercentFreeDiskSpace;
    }
    
    /**
     * Same range check and one-digit rounding as setFreeSpaceThreshold, applied to the fallback
     * used by every site without an override.
     */
    public void setMinDiskFreeSpacePercentage_Threshold(float thresholdValue) throws Exception
    {
        if(thresholdValue > 100 || thresholdValue < 0)
        {
            throw new Exception("Minimum Disk Free Space Percentage can have a value in the range of 0 to 100");
        }
        NumberFormat nFormat = NumberFormat.getInstance();
        nFormat.setMaximumFractionDigits(1);
        minPercentFreeDiskSpace = nFormat.parse(nFormat.format(thresholdValue)).floatValue();
    }
    
    /**
     * Cache type behind _svmCache, holding the frequencies, the lock markers and the vault status
     * data.
     */
    public static final class SiteVaultsMonitorImplCache extends CacheManager
    {
        public SiteVaultsMonitorImplCache() throws RemoteException,WTException 
        {
            super();
        }
    }

    /**
     * Returns the live map, not a copy, so changes by the caller affect later threshold checks.
     */
    public Map<String,Float> getSiteFreeSpaceThresholds() throws Exception
    {
        return siteNameToThresholdMap;
    }
    
    /**
     * Replaces all per-site overrides with the given map as is; null removes them all.
     */
    public void setSiteFreeSpaceThresholds(Map map) throws Exception
    {
        siteNameToThresholdMap = map;
    }
    
    /**
     * On ultra-light servers every master site holding a vault of this name is reported, each
     * preceded by its master URL when there is more than one. Elsewhere the vault is looked up and
     * measured on demand. Entry separators become newlines, and any exception is logged and yields
     * null.
     */
    public String getFreeDiskSpace(final String vaultName) throws Exception
    {
        String usableSpaceOnMount="";
        try
        {
            if(StandardInterSvrComService.ULTRA_LIGHT){
                List<FileFolderInfo> infoList = getFolderFromReplicaCache(vaultName);
                if(infoList!=null){
                    if(infoList.size()>1){
                        for(FileFolderInfo info:infoList){
                            usableSpaceOnMount += "Master site url: " + info.getMasterURL() + "\n";
                            usableSpaceOnMount += info.getUsableSpaceOnMount().replace(';', '\n') + "\n";
                        }
                    }else{
                        usableSpaceOnMount = infoList.get(0).getUsableSpaceOnMount().replace(';', '\n');
                    }
                }else{
                    usableSpaceOnMount=("Vault with name "+vaultName+" does not exist");
                }
            }else{
                // Measures this one vault freshly instead of reading the maps left by the last
                // populate run.
                FileFolderInfo finfo = getFileFolderInfoForVault(vaultName);
                if(finfo!=null)
                    usableSpaceOnMount = finfo.getUsableSpaceOnMount().replace(';', '\n');
                else
                    return "Vault with name "+vaultName+" does not exist";
                }
        }catch(Exception e)
        {
            logger.error(e.getLocalizedMessage(),e);
            usableSpaceOnMount=(null);
        }
        return usableSpaceOnMount;
    }
    
    /**
     * Builds folder info for one named vault with the same session setup as the periodic tasks. A
     * local master's vault is measured directly; a remote vault is measured by a one-vault request
     * answered through dataForRemoteVault. Returns null when no vault has that name.
     */
    private FileFolderInfo getFileFolderInfoForVault(String vaultName) throws Exception
    {
        MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
        StandardSessionManager sessMgr = getSessionManager();
        boolean createdContext = methodContext == null ? true : false;
        if(createdContext)
        {
            methodContext = new MethodContext(null, null);
        }
        if(methodContext.getSessionContext() == null){
            methodContext.setSessionContext(new SessionContext());
        }
        sessMgr.setAdministrator();
        sessMgr.setAccessEnforced(false);
        try
        {
            Vault vault = getVaultFromName(vaultName);
            FileFolderInfo finfo =null;
            if(vault!=null)
            {
                StandardFvService.getActiveFolder(vault);
                if(vault.getSite().isLocalMaster()){
                    // A throwaway set is passed because only the folder info text is needed here,
                    // not the list of vaults below threshold.
                    finfo = getFFInfoForLocalMaster(vault, new HashSet<String>());
                }else{
                    Map<String,String> diskSpaceInfoOnMountMap = new HashMap<String, String>();
                    finfo = getFFInfoForRemoteSite(vault,diskSpaceInfoOnMountMap);
                    try {
                        if(diskSpaceInfoOnMountMap.size() > 0)
                        {
                            // Cleared before sending so that figures from an earlier query can
                            // never be applied to this vault.
                            dataForRemoteVault = null;
                            SiteVaultsMonitorImpl.getFFInfoFromReplica(vault.getSite(),diskSpaceInfoOnMountMap,true);
                            if(dataForRemoteVault!=null)
                            {
                                Iterator<String> iter = dataForRemoteVault.keySet().iterator();
                                while (iter.hasNext()){
                                        String vaultname = iter.next();
                                        String[] mountData = dataForRemoteVault.get(vaultname);
                                        // The request held only this vault, so each answer entry
                                        // is applied to the same folder info.
                                        FileFolderInfo fileFolderInfo = finfo;
                                        findAndSetThresholdReached(new HashSet<String>(), mountData, vault.getSite().getName(), vault.getName(), fileFolderInfo);
                                        setFFInfoOnMount(mountData, fileFolderInfo);
                                }
                            }
                        }
                    } catch (WTException e) {
                        // Replaces every display field with the message when the remote request
                        // fails.
                        setInfoMessage(finfo, "Could not get data from remote site");
                    }
                }
            }
            return finfo;
        } finally
        {
            if(createdContext)
            {
                methodContext.unregister();
            }
        }
    }

    /**
     * Queries vaults by exact name; with several matches the loop keeps the last one returned, and
     * with none it returns null.
     */
    private Vault getVaultFromName(String sVaultName) throws Exception
    {
        QuerySpec qs = new QuerySpec(Vault.class);
        qs.appendWhere(new SearchCondition(Vault.class,"name","=",sVaultName),new int[]{0});
        QueryResult qResult = PersistenceHelper.manager.find((StatementSpec)qs);
        Vault vault = null;
        if(qResult.size()>0)
        {
            while(qResult.hasMoreElements())
            {
                vault = (Vault) qResult.nextElement(); 
            }
        }
        return vault;
    }
    
    /**
     * Same lookup and formatting rules as getFreeDiskSpace, applied to the percentage-free
     * strings.
     */
    public String getPercentageFreeSpace(final String vaultName) throws Exception
    {
        String percentageFreeSpace="";
        try
        {
            FileFolderInfo finfo = null;
            if(StandardInterSvrComService.ULTRA_LIGHT){
                List<FileFolderInfo> infoList = getFolderFromReplicaCache(vaultName);
                if(infoList!=null){
                    if(infoList.size()>1){
                        for(FileFolderInfo info:infoList){
                            percentageFreeSpace += "Master site url: " + info.getMasterURL() + "\n";
                            percentageFreeSpace += info.getPercentageFreeSpaceOnMount().replace(';', '\n') + "\n";
                        }
                    }else{
                        percentageFreeSpace = infoList.get(0).getPercentageFreeSpaceOnMount().replace(';', '\n');
                    }
                }else{
                    percentageFreeSpace=("Vault with name "+vaultName+" does not exist");
                }
            }else{
                finfo = getFileFolderInfoForVault(vaultName);
                if(finfo!=null)
                    percentageFreeSpace= finfo.getPercentageFreeSpaceOnMount().replace(';', '\n');
                else
                    return "Vault with name "+vaultName+" does not exist";
            }
        }catch(Exception e)
        {
            logger.error(e.getLocalizedMessage(),e);
            percentageFreeSpace=(null);
        }
        return percentageFreeSpace;
    }
    /**
     * Same lookup rules as getFreeDiskSpace, applied to the threshold lines, which already end
     * each mount with a newline.
     */
    public String isVaultThresholdReached(final String vaultName) throws Exception
    {    
        String isThresholdReached="";
        try
        {		
            FileFolderInfo finfo = null;
			if(StandardInterSvrComService.ULTRA_LIGHT){
                List<FileFolderInfo> infoList = getFolderFromReplicaCache(vaultName);
                if(infoList!=null){
                    if(infoList.size()>1){
                        for(FileFolderInfo info:infoList){
                            isThresholdReached += "Master site url: " + info.getMasterURL() + "\n";
                            isThresholdReached += info.isThresholdReached().replace(';', '\n') + "\n";
                        }
                    }else{
                        isThresholdReached = infoList.get(0).isThresholdReached().replace(';', '\n');
                    }
                }else{
                    isThresholdReached=("Vault with name "+vaultName+" does not exist");
                }
            }else{
				// Returned as stored, so a vault whose folder produced a message returns that
				// message and one that was never checked returns null.
				finfo = getFileFolderInfoForVault(vaultName);
				if(finfo!=null)
					isThresholdReached = finfo.isThresholdReached();
				else
					return "Vault with name "+vaultName+" does not exist";
            }
        }catch(Exception e)
        {
            logger.error(e.getLocalizedMessage(),e);
            isThresholdReached=null;
        }
        return isThresholdReached;
    }
    
    /**
     * Per-site override if present, else the global fallback. Example: overrides {S1: 10} give 10
     * for S1 and 15, the starting default, for S2.
     */
    private float getCapacityThreshold(String siteName) throws Exception
    {
        try
        {
            float threshold = minPercentFreeDiskSpace;
            if(siteNameToThresholdMap !=null)
            {
                if(siteNameToThresholdMap.containsKey(siteName))
                {
                    threshold = ((Float)siteNameToThresholdMap.get(siteName)).floatValue();
                }
            }
            return threshold;
        } catch (Exception e) 
        {
            throw e;
        }
    }
    /**
     * Reports read-only or read-write state. On ultra-light servers a single match returns
     * "Read-Only" or "Read-Write", and several matches return one block per master URL. Elsewhere
     * it returns "Read - Only" or "Read - Write", or "Inaccessible" when the vault's site status
     * is not "OK". Errors are logged and give null.
     */
    public String getVaultStatus(final String vaultName) throws Exception
    {
        WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
        // Enforcement is turned off for the lookup and set back to its earlier value in finally,
        // together with destroying the context bean.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        String vaultStatusMsg = "";
        try
        {
            if(StandardInterSvrComService.ULTRA_LIGHT){
            	HashMap<SiteDesc,VaultDesc> siteToVaultDescMap = getVaultDescFromCache(vaultName);
            	if(siteToVaultDescMap!=null){
            		Iterator<SiteDesc> iter = siteToVaultDescMap.keySet().iterator();
            		while(iter.hasNext()){
						SiteDesc desc = iter.next();
						VaultDesc vaultDesc  = siteToVaultDescMap.get(desc);
						// With several master sites the text accumulates in map order; with one
						// the status is returned on the first pass.
						if(siteToVaultDescMap.size() > 1){
							vaultStatusMsg +="Master site url: " + desc.getMasterURL()+"\n";
							if(vaultDesc.isReadOnly()){
								vaultStatusMsg += "VaultStatus: Read-Only\n\n";								
							}else{
								vaultStatusMsg += "VaultStatus: Read-Write\n\n";
							}
						}else{
							if(vaultDesc.isReadOnly()){
								return "Read-Only";
							}else{
								return "Read-Write";
							}
						}						
					}					
            	}else{
            		return "Vault with name "+vaultName+" does not exist";
            	}
			}else{
            	Vault vault = getVaultFromName(vaultName);
            	if(vault!=null)
            	{
                	// The site is probed live, so this call can take as long as the site status
                	// check.
                	SiteInfo siteInfo = new SiteInfo(vault.getSite());
                	if(siteInfo.getSiteStatus().equals("OK") && siteInfo.getSiteStatus()!=SITE_OFFLINE)
                	{	
                		if(vault.isReadOnly())
                		{
                    		vaultStatusMsg = "Read - Only";							
                		}else{
                    		vaultStatusMsg = "Read - Write";
                		}
                	}else{
                    	vaultStatusMsg = vaultStatusEnum.Inaccessible.toString();
                	}
            	}else{
                     return "Vault with name "+vaultName+" does not exist";
            	}
			}
        }catch(Exception e)
        {
            logger.error(e.getLocalizedMessage(),e);
            vaultStatusMsg=null;
        }finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
            beanHandler.destroy();
        }
        return vaultStatusMsg;
    }
    
    /**
     * Builds folder info for each replica site holding the vault, reading disk figures locally.
     * Returns null, never an empty list, when no site has the vault, which the getters report as a
     * missing vault.
     */
    private List<FileFolderInfo> getFolderFromReplicaCache(String vaultName) throws Exception{
    	HashMap<SiteDesc,VaultDesc> siteDescAndVaultDescMap = getVaultDescFromCache(vaultName);
    	List<FileFolderInfo> fileFolderInfoList = null;
        if(siteDescAndVaultDescMap!=null){
    		for(SiteDesc siteDesc:siteDescAndVaultDescMap.keySet()){
                final VaultDesc vaultDesc=siteDescAndVaultDescMap.get(siteDesc);
				FolderDesc folderDesc = StandardReplicaService.findActiveFolder(vaultDesc);
				FileFolderInfo folderInfo = getFileFolderInfoForFD(folderDesc,vaultDesc,siteDesc,new HashSet<String>());
				if(fileFolderInfoList == null)
					fileFolderInfoList = new ArrayList<FileFolderInfo>();
				fileFolderInfoList.add(folderInfo);
    		}
        }   
    	return fileFolderInfoList;
    }
    
    
    /**
     * Every key of the replica site table is searched. The returned map has at most one entry per
     * site, or is null when no vault has that name.
     */
    private HashMap<SiteDesc,VaultDesc> getVaultDescFromCache(String vaultName) throws Exception{
    	// Every key is scanned, so a vault name present under several master sites yields one
    	// entry per site.
    	Hashtable siteDescs = StandardReplicaService.getAllSiteDesc();
        HashMap<SiteDesc,VaultDesc> siteDescAndVaultDescMap = null;
        for (Object siteKey : siteDescs.keySet()) {
            // Each key is passed on as a master URL.
            Vector<VaultDesc> vaultDescs = StandardReplicaService.getAllVaultsForSite((String) siteKey);
            SiteDesc siteDesc = (SiteDesc) siteDescs.get(siteKey);
            for (VaultDesc desc : vaultDescs) {
                VaultDesc vaultDesc1 = (VaultDesc) desc;
                if (vaultDesc1.getName().equals(vaultName)) {
                	if(siteDescAndVaultDescMap==null)
    					siteDescAndVaultDescMap = new HashMap<SiteDesc,VaultDesc>();
    				siteDescAndVaultDescMap.put(siteDesc,vaultDesc1);
                }
            }
        }
        return siteDescAndVaultDescMap;
    }
    
    /**
     * Returns hours. This reads the cache only, so it reports 24 until the setter has stored a
     * value, whatever interval the task was created with.
     */
    public int getFreeSpaceThresholdFrequency_Hrs() throws Exception
    {
      //Frequency set by user
      Integer cachedValueNotificationFrequency = (Integer) _svmCache.get(NOTIFY_THRESHOLDS_FREQUENCY_KEY);
      //Set the cached value if set by user else hardcode to default
      return (cachedValueNotificationFrequency!=null?cachedValueNotificationFrequency.intValue():24);
    }

    /**
     * Rejects values below 1, stores the value in the cache for the getter and reschedules the
     * task in seconds: 6 hours become 21600.
     */
    public void setFreeSpaceThresholdFrequency_Hrs(final int freq) throws Exception
    {
        if(freq < 1)
        {
            throw new Exception("Free space threshold notification frequency should be greater than zero");
        }
        _svmCache.put(NOTIFY_THRESHOLDS_FREQUENCY_KEY, new Integer((int)freq));
        notifyVaultThreshold.setTaskIntervalSeconds((int)(3600*freq));
    }

    /**
     * Returns minutes, falling back to 30 when no value has been stored in the cache.
     */
    public int getVaultStatusVerificationFreq_Mins() throws Exception
    {
      Integer cachedValueNotificationFrequency = (Integer) _svmCache.get(NOTIFY_VAULT_STATUS_FREQUENCY_KEY);
      //Set the cached value if set by user else hardcode to default
      return (cachedValueNotificationFrequency!=null?cachedValueNotificationFrequency.intValue():30);
    }

    /**
     * Rejects values below 1, then stores the value and reschedules the status task: 10 minutes
     * become 600 seconds.
     */
    public void setVaultStatusVerificationFreq_Mins(final int freq) throws Exception
    {
        if(freq < 1)
        {
            throw new Exception("Vault status notification frequency should be greater than zero");
        }
        
        _svmCache.put(NOTIFY_VAULT_STATUS_FREQUENCY_KEY, new Integer((int)freq));
        notifyVaultStatus.setTaskIntervalSeconds((int)(60*freq));
    }
   /*
    *this method is used to notify using a group email list
    *returns: none
    *@param String:contains the Message to be send via email
    *@param String:the subject to be inserted in the email   
    */
    public void notifyByEmail(final String message_pl,final String subject_pl) throws WTException {
        try
        {
            // Any failure, including building the emailer, is logged and swallowed, so callers
            // never see an email error.
            final Emailer emailer = Emailer.getInstance(this,false);
            final Emailer.SimpleTextProvider txt = new Emailer.SimpleTextProvider(message_pl,"text/plain; charset=UTF-8");
            String listName = "JMX-Administrators";
            Collection<EmailList> emailLists = (Collection<EmailList>) (Collection) emailer.getEmailLists();
            for(EmailList emailList : emailLists)
            {
                // A list found with zero addresses ends the call silently. When no list has this
                // name the loop finds nothing and sending is still attempted.
                if(emailList.getName().equals(listName))
                {
                    int length = emailList.getAddresses().length;
                    if(length == 0)
            	    {
            		    logger.debug("No email recipients exist for EmailList " + listName);
                	    return;
            	    }
                    break;
                }
            }
            // Sends to the named list, not to individual addresses.
            emailer.sendEmailToList(listName,subject_pl,txt);
        }catch(Exception e)
        {
            logger.error("SiteVaultsMonitorImpl:: Email notification could not be sent:" + e.getLocalizedMessage(), e);
        }
    }
    
}
