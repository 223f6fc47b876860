/*
 * Validates the mount paths of every site, on a schedule or on request, and publishes the results
 * through a JMX MBean that can send notifications. validateAllSites reads a cached map of site URL
 * to hosts and mounts and validates each site, on a small thread pool when there are several. For
 * the local master, a method server on each host checks that host's mounts over JMX, and shared
 * cluster mounts are then cross-checked; replica sites are shipped their mounts and report back
 * through receiveFvMountValidationStatusFromReplica. Results go to the static statusHash, to a
 * per-site map in FvMountValidatorCache and to FvMount database rows. createFvMountValidator must
 * run first, because it creates that cache.
 */
package wt.fv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.Remote;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.cache.CacheServer;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fv.StandardFvService.MountInfo;
import wt.fv.uploadtocache.BackupedFile;
import wt.httpgw.WTContextBeanHandler;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.StandardInterSvrComService;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerInfo;
import wt.method.ClusterMonitor;
import wt.method.MethodContext;
import wt.method.MethodServerInfo;
import wt.method.jmx.JmxConnectInfo;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.RMIServer;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

public class FvMountValidator extends SelfAwareMBean
	implements FvMountValidatorMBean, NotificationEmitter
{

   /**
    * Set once by the static initializer from wt.fv.fvMountValidator.verbose, default false; when
    * true the class logger is forced to Level.ALL, so every trace and debug line below is written.
    */
   private static final boolean VERBOSE;

   private static final String CLASSNAME_STR =  "[FvMountValidator] ";
   /**
    * Singleton instance. createFvMountValidator sets it and onStart sets it again.
    * getFvMountValidatorInstance reads it without a lock, so creation checks for null a second
    * time under the class lock.
    */
   private static FvMountValidator fvMountValidator = null;

   // Status Hash, Stores site URL and mounts and mount status for that site
   private static HashMap<String, HashMap<MountInfo, List<FvMountStatus>>> statusHash
         = new HashMap<String, HashMap<MountInfo, List<FvMountStatus>>>();

   /**
    * Logger for logging debug message.
    */
   private static Logger logger = LogR.getLogger (FvMountValidator.class.getName());
   /**
    * Filled in after registration. validateMountsAcrossCluster uses this same name to reach
    * validateMountOnThisMethodServer in the MBean server of each remote method server it connects
    * to.
    */
   private static ObjectName objectName = null;
   /**
    * Rebuilt on every toCompositeData call from that call's mount names, so it only ever describes
    * the most recent per-site composite.
    */
   private static CompositeType fvMountStatusDataType = null;

   private static final String SITE_STRING = "SITE";
   private static final String UNDERSCORE = "_";
   /**
    * Starting value for the mount counts returned by validateFvMounts and
    * validateMountStatsAndNotify; it stays 0 when there is nothing to validate.
    */
   private static final int NO_MOUNT_TO_VALIDATE = 0;

   // VALIDATION ERROR CODES - General
   private static final int INVALID_MOUNT_STATUS = -1;
   /**
    * General error codes; updateMountStatusInDB itself returns -1 whenever any collapsed mount
    * status is not VALID.
    */
   private static final int PARTIAL_MOUNT_VALIDATION = -2;

   // VALIDATION ERROR CODES - Special Cases
   private static final int PARTIAL_VALIDATATION_AND_INVALID_MOUNT_STATUS = -3;
   private static final int SOME_OF_MOUNTS_WITH_INVALID_MOUNT_STATUS  = -4;

   /**
    * Created by createFvMountValidator and left null if creation fails. It holds three entries,
    * under the keys below: validation settings, the per-site status map and the per-site host and
    * mount map.
    */
   private static FvMountValidatorCache _fvMountValidatorCache = null;
   /**
    * Key of the FvMountValidatorCacheData entry, which holds the interval, the last validation
    * time and the last reset time. Anyone who changes that object puts it back under this key, so
    * the cache stores the new values.
    */
   private static final String FVMOUNTVALIDATOR_DATA_CACHEKEY = "FvmountvalidatorDataCacheKey";
   /**
    * Key of a HashMap from site URL to FvMountValidatorStatusData. Code that updates the map puts
    * it back under this key, and validateAllSites creates it when it is absent.
    */
   private static final String FVMOUNTVALIDATOR_STATUS_CACHEKEY = "FvmountvalidatorStatusCacheKey";
   /**
    * Key of a HashMap from site URL to a map of FvHost to mount list. initMountInfo builds it and
    * setConfigurationChanged removes it, so the next reader rebuilds it from the database.
    */
   private static final String FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY = "FvmountvalidatorHostDataCacheKey";
   private static CompositeType fvMountOverallStatusDataType = null;
   /**
    * Serializes the multi-site branch of validateAllSites, so that two runs never take the pooled
    * executor and change its pool size at the same time.
    */
   private final Object mountValidateAllSitesLock = new Object();

   private static final ThreadFactory THREAD_FACTORY =
         new NamedThreadFactory(FvMountValidator.class.getName() + ".pinger",
               true);
   /**
    * Upper bound on the pool size that validateAllSites grows to when many sites are still waiting
    * after both of its short waits.
    */
   private static final int MAX_FVMOUNTVALIDATOR_THREADS = 4;

   /**
    * Every NotificationEmitter method below delegates to this object, and sendNotification fires
    * through it.
    */
   private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
   /**
    * Executor kept between runs. validateAllSites takes it and sets the field to null while it
    * uses it, then hands it back only if the slot is still empty and the MBean is still started;
    * onStop shuts it down.
    */
   private ThreadPoolExecutor executor = null;

   /**
    * Holds the last per-site composite built by toCompositeData.
    */
   private static CompositeData site_data = null;
	
   private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(fvResource.class.getName());
   private static final String RESOURCE_STR =  "wt.fv.fvResource";
   /**
    * Subfolder created inside each mount path. It holds one verification file per mount and host,
    * named from the mount details, an underscore, the host name and ".WC", and the file contains
    * the validation start time in milliseconds.
    */
   private static final String MOUNT_VALIDATION_DATA_FOLDER = "MOUNT_VALIDATION_DATA";

   /**
    * Describes the single notification this MBean emits; getNotificationInfo returns it.
    */
   private static final MBeanNotificationInfo[] QUARANTINE_CONTENT_NOTIFICATION_INFO =
   new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[]
   { FvMountValidatorMBean.class.getName() }, Notification.class.getName(),RESOURCE.getString("48")) };
   /**
    * Key and value pairs that getObjectNameSuffix returns for building this MBean's ObjectName.
    */
   protected static final String[][] OBJECT_NAME_POSTFIX =
   {
     { "wt.subsystem", "Monitors" },
     { "wt.monitorType", "FvMountValidator" }
   };
	
   /**
    * Separate logger, used only by logFvMounts and by the summary line in updateMountStatusInDB,
    * so that FvMount dumps can be switched on alone.
    */
   private static Logger debugLogger = LogR.getLogger("wt.fv.FvMount");
	


   static {
      // VERBOSE is final, so a failure to read the properties cannot be left unassigned; it ends
      // class loading with ExceptionInInitializerError after printing the stack trace.
      try {
         VERBOSE = WTProperties.getLocalProperties().getProperty("wt.fv.fvMountValidator.verbose", false);
         if ( VERBOSE )
         {
            logger.setLevel( Level.ALL );
         }
      } catch (Throwable e) {
         e.printStackTrace(System.err);
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Passes an explicit implementation object and management interface to SelfAwareMBean.
    */
   public FvMountValidator(Object implementation, Class mbeanInterface) throws NotCompliantMBeanException
   {
      super(implementation, mbeanInterface);
   }

   /**
    * Constructor used by createFvMountValidator; this object is the implementation of
    * FvMountValidatorMBean.
    */
   public FvMountValidator()
   throws NotCompliantMBeanException
   {
      super(FvMountValidatorMBean.class);
      logger.debug ("\n\n\n  ________________________  Registered MountValidatorMBean ________________________ :\n\n\n");
   }

   public FvMountValidator(Class mbeanInterface) throws NotCompliantMBeanException
   {
      super(mbeanInterface);
   }

   /**
    * Supplies OBJECT_NAME_POSTFIX for the ObjectName used at registration.
    */
   public String[][] getObjectNameSuffix()
   {
      return OBJECT_NAME_POSTFIX;
   }

   /**
    * Returns the singleton and creates it on first use. The null test here has no lock;
    * createFvMountValidator repeats it under the class lock, so only one instance is ever built.
    */
   public static FvMountValidator getFvMountValidatorInstance() throws WTException
   {
      logger.trace ("In getFvMountValidatorInstance ");
      if( fvMountValidator == null )
      {
         createFvMountValidator();
      }
      return fvMountValidator;
   }

   /**
    * Builds the MBean and its cache, seeds the validation settings if the cache lacks them, then
    * registers the MBean and records its ObjectName. If the cache cannot be created or seeded, the
    * statics are reset to null so that a later call starts over, and registration is not reached.
    */
   protected static synchronized void createFvMountValidator() throws WTException
   {
      logger.trace(" In createFvMountValidator");
      if( fvMountValidator == null )
      {

         try {

            fvMountValidator = new FvMountValidator ();
            // create the validator cache
            try
            {
               _fvMountValidatorCache = new FvMountValidatorCache ();
            }
            catch (RemoteException exc)
            {
               fvMountValidator = null;
               throw new WTException (exc);
            }
            try
            {
               // Settings already in the cache are reused, so an interval changed through
               // setFvMountValidationIntervalSeconds, or a recorded last-validation time, is not
               // overwritten. Only a missing entry is seeded, with the property value, default
               // 86400 seconds.
               FvMountValidatorCacheData fvMountValidatorData = (FvMountValidatorCacheData)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_DATA_CACHEKEY);
               if( fvMountValidatorData == null )
               {
                  WTProperties wtProps = WTProperties.getLocalProperties ();
                  fvMountValidatorData = new FvMountValidatorCacheData ();
                  fvMountValidatorData.validationInterval
                     = wtProps.getProperty ("wt.fv.fvMountValidator.validationInterval", 86400);
                  logger.debug(" validationInterval " + fvMountValidatorData.validationInterval );
                  _fvMountValidatorCache.put(FVMOUNTVALIDATOR_DATA_CACHEKEY, fvMountValidatorData);
               }
         	  
            }
            catch (Throwable t)
            {
               logger.error ("newSiteConsole : Error initializing " + t);
               _fvMountValidatorCache = null;
               fvMountValidator = null;
               throw new ExceptionInInitializerError (t);
            }

         }catch (NotCompliantMBeanException e) {

            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);

         }
         // Registration comes after the cache exists, because onStart, which may run during
         // registration, starts the periodic task that reads the cache.
         fvMountValidator.register();
         objectName = fvMountValidator.getObjectName();
         logger.debug (" ObjectName " + objectName );
      }
   }

   /**
      * Validates the mounts of each host by invoking the validation on a
      * method server running on that host.
      * @throws WTException
      */
   @SuppressWarnings("deprecation")
	private static void validateMountsAcrossCluster(HashMap<String, List<MountInfo>> hostMounts, HashMap<MountInfo, List<FvMountStatus>> overAllMountStatusMap) throws WTException
   {
      // Gets the method-server stubs from ClusterMonitor and drops server managers. For each host
      // it resolves the IP, finds the first method server whose local JMX URL host resolves to
      // that IP, calls validateMountOnThisMethodServer there with that host's mount list, and
      // merges the returned map. The shared cluster mounts are then cross-checked. Any exception
      // is logged and rethrown as WTException.
      logger.debug("Calling mount validation across clusters f " + hostMounts.toString());
      try
      {
         List allServers = ClusterMonitor.getAllServers();
         logger.debug("Number of servers in cluster = " + (allServers == null ? 0 : allServers.size()));
         if(allServers!=null)
         {
            int noOfServers = allServers.size();
            ArrayList methodServers = new ArrayList();
            for ( int i = 0; i < noOfServers; i++ )
            {	
               Remote remoteserver = (Remote)allServers.get(i);
               Object serverInfo = null;
               try
               {
                  // A stub whose entry is neither ServerManagerInfo nor MethodServerInfo is
                  // ignored. A failure to read any entry ends the whole validation.
                  serverInfo = ((CacheServer)remoteserver).getEntry(remoteserver);
                  if ( (serverInfo instanceof ServerManagerInfo))
                  {

                     continue;
                  }
                  else if ( serverInfo instanceof MethodServerInfo)
                  {
					  
                     methodServers.add( remoteserver );
                  }
               }
               catch( Exception exc )
               {
                  throw new WTException ( exc );
               }
            }

            // One start time for every host in this run. Each remote validation deletes
            // verification files older than this value and keeps newer or equal ones, so the files
            // written by all hosts in this run survive for validateUniqueClusterMounts to find.
            long mountValidationStartedTime = System.currentTimeMillis();
            Set hostNameSet = hostMounts.entrySet();
            Iterator hostiter = hostNameSet.iterator();
            while( hostiter.hasNext() )
            {
               Map.Entry me = (Map.Entry)hostiter.next();
               String hostname = (String)me.getKey();
               InetAddress hostIP = null;
               try
               {
                  // A host name that does not resolve gets a single INVALID status for each of its
                  // mounts, and its servers are not searched.
                  hostIP = InetAddress.getByName( hostname );

               }
               catch ( UnknownHostException ume )
               {
                  logger.debug("Mount hostname :" + hostname + " is not valid. Marking all mounts for this host INVALID" );
                  logger.debug( ume.getLocalizedMessage(), ume);
                  List mountlist = (List)hostMounts.get(hostname);
                  Iterator listIt = mountlist.iterator();
                  while (listIt.hasNext())
                  {
                     MountInfo minfo = (MountInfo)listIt.next();
                     List invalidStatus = new ArrayList(1);
                     invalidStatus.add(FvMountStatus.INVALID);
                     overAllMountStatusMap.put(minfo,invalidStatus);
					 
                  }
                  continue;
               }

               // Stays false when no method server on the host could validate. Those mounts keep
               // what was already in the map, which after initializeStatusBeforeValidation is an
               // empty list and later shows as UNKNOWN.
               boolean found = false;
               for ( int j = 0; j < methodServers.size(); j++ )
               {
                  Remote rstub = (Remote)methodServers.get(j);
                  Object meserverInfo = null;
                  try
                  {
                     meserverInfo = ((CacheServer)rstub).getEntry(rstub);
                     MethodServerInfo minfo = (MethodServerInfo) meserverInfo;
                     JmxConnectInfo mjmxConnectInfo = (JmxConnectInfo)minfo.jmxConnectInfo;

                     if ( logger.isDebugEnabled() )
                     {
                        logger.debug(" jmxConnectInfo " + mjmxConnectInfo);

                     }
                     // Hosts are matched by resolved address rather than by name, so a short name
                     // and a fully qualified name for the same machine both match.
                     String serverURL = mjmxConnectInfo.getLocalJmxUrl();
                     JMXServiceURL jmxUrl = new JMXServiceURL( serverURL );
                     String hname = jmxUrl.getHost();
                     InetAddress mhostIPAddress = null;
                     mhostIPAddress = InetAddress.getByName( hname );

                     if( (mhostIPAddress != null ) && (mhostIPAddress.equals(hostIP)) )
                     {
                        logger.debug("jmxUrl " + jmxUrl + " for hostname " + hostname );
                        JMXConnector mtempJmxConnector = null;
                        try
                        {
                           mtempJmxConnector =  JMXConnectorFactory.connect( jmxUrl );
                           logger.debug("tempJmxConnector " + mtempJmxConnector );
                           MBeanServerConnection serverManagerMBeanServer = mtempJmxConnector.getMBeanServerConnection();
                           logger.debug(" serverManagerMBeanServer " + serverManagerMBeanServer );

                           // The operation name and the signature strings must match
                           // validateMountOnThisMethodServer(List, Long). The returned MountInfo
                           // keys replace entries in overAllMountStatusMap through putAll, which
                           // depends on MountInfo equality.
                           HashMap mountValidationStatusMap = (HashMap) serverManagerMBeanServer.invoke(objectName, "validateMountOnThisMethodServer",
                                 new Object[]{me.getValue(), new Long(mountValidationStartedTime) },
                                 new String[] {List.class.getName(), Long.class.getName() });
                           logger.debug("java.util.HashMap mountStatusMap =   "+ mountValidationStatusMap);
                           logger.debug(" overAllMountStatusMap before modification " + overAllMountStatusMap );
                           overAllMountStatusMap.putAll( mountValidationStatusMap );
                           logger.debug(" overAllMountStatusMap after modification " + overAllMountStatusMap );
                           found = true;

                        }
                        finally
                        {
                           // The connector is closed on every path, and a failed close is only
                           // logged, so the result already merged is kept.
                           if ( mtempJmxConnector != null )
                           {
                              try
                              {
                                 mtempJmxConnector.close();
                              }
                              catch(IOException ioe)
                              {
                                 logger.warn("Could not close JMX connection to MethodServerMProxy ",ioe);
                              }
                           }
                        }
                        // The loop stops only after a successful call. If invoke throws, the
                        // exception reaches the catch below, is logged, and the next method server
                        // is tried.
                        break;
                     }
                  }
                  catch( Exception e )
                  {   	  
                     logger.error(e.getLocalizedMessage(),e);
                  }
               }
               if (!found)
               {
                  logger.debug("Validation for hostName = "+ hostname + " not performed. Could not get method server stub");
               }
            }

            // All host names are passed, including unresolved or unvalidated ones, because the
            // cluster check compares the size of each mount group with the total number of hosts.
            validateUniqueClusterMounts(hostMounts.keySet(), overAllMountStatusMap);
         }
      }catch( Exception e )
      {
         logger.error(e.getLocalizedMessage(), e);
         throw new WTException( e );
      }
   }

   /**
    * Finds out if this mount points to a unique physical mount and sets the
    * status for such mounts accordingly.
    *
    * @param allHosts all hosts that are part of the cluster.
    */
   private static void validateUniqueClusterMounts(Set<String> allHosts,
         HashMap<MountInfo, List<FvMountStatus>> overAllMountStatusMap)
   {
      // Groups the mounts by their mount details. Only a group with exactly one mount per host is
      // checked; for example, with three hosts, a folder mounted on all three is checked and one
      // mounted on two is skipped. A failing group has every member set to a single INVALID
      // status.
      HashMap<String, List<MountInfo>> matching = new HashMap<String, List<MountInfo>>();
      Iterator<MountInfo> mountIter = overAllMountStatusMap.keySet().iterator();
      while(mountIter.hasNext())
      {
         MountInfo mount = mountIter.next();
         List<MountInfo> values = matching.get(mount.getMountDetails());
         if (values == null)
         {
            values = new ArrayList<MountInfo>(allHosts.size());
            matching.put(mount.getMountDetails(), values);
         }
         values.add(mount);
      }
      Iterator<Map.Entry<String,List<MountInfo>>> valueIter = matching.entrySet().iterator();
      while(valueIter.hasNext())
      {
         Map.Entry<String,List<MountInfo>> entry = valueIter.next();
         String folderId = entry.getKey();
         List<MountInfo> values = entry.getValue();
         
         /** check if the number of mounts for this folder equals the cluster size **/
         if (values.size() != allHosts.size())
         {
            continue;
         }
         else
         {
            // notAllValid stops the scan of the group without changing statuses, while markInvalid
            // later overwrites every member with INVALID.
            boolean notAllValid = false;
            boolean markInvalid = false;
            int pathLength = 0;
            MountInfo current = null;
            Iterator<MountInfo> memberIter = values.iterator();
            while(memberIter.hasNext() && !notAllValid)
            {
               MountInfo member = memberIter.next();
               List<FvMountStatus> status = overAllMountStatusMap.get(member);
               int tmpLength = status.size();
               /** If there are no paths detected for this member, stop checking this folder */
               if (tmpLength == 0)
               {
                  notAllValid = true;
                  continue;
               }
               
               /**
                * Makes sure that all mounts report the same number of paths.
                * Required in case a semi-colon separated list of paths is used.
                */
               if (pathLength == 0)
               {
                  pathLength = tmpLength;
               }
               // Every member must report the same number of semicolon-separated paths. For
               // example, statuses of [VALID, VALID] on one host and [VALID] on another give 2
               // against 1, so the whole group is marked INVALID.
               if (pathLength != tmpLength)
               {
                  logger.debug("Mismatched semi colon separated paths in cluster mount for " +
                     "- site = " + member.getSiteName() + " folder name = " + member.getFolderName());
                  markInvalid = true;
                  notAllValid = true;
                  break;
               }
               
               // If VALID for all paths, see if this mount needs to be 
               // remembered for testing for unique physical mount ...
               
               Iterator<FvMountStatus> paths = status.iterator();
               while(paths.hasNext())
               {
                  FvMountStatus s = paths.next();
                  if (!s.equals(FvMountStatus.VALID)) {
                     notAllValid = true;
                     break;
                  }
               }
               try {
                  // current becomes the first fully VALID member whose host is the server running
                  // this code; its mount path is where the other hosts' verification files are
                  // looked for.
                  if (current == null && !notAllValid && RMIServer.isLocalHost(member.getHostName())) {
                     current = member;
                  }
               } catch(java.io.IOException e) {
                  logger.debug("Could not get current host", e);
                  notAllValid = true;
               }
            }
            
            // verify that every host wrote its verification file to the same
            // physical location
            if (current != null && !notAllValid) {
               String keyPrefix = current.getMountDetails();
               String rootPath = current.getMountPath();
               for(String host : allHosts) {
                  String fname = keyPrefix + UNDERSCORE + host + ".WC";
                  BackupedFile bf = new BackupedFile(rootPath, MOUNT_VALIDATION_DATA_FOLDER);
                  BackupedFile verifyFile = new BackupedFile(bf.getAbsolutePath(), fname);
                  if (!verifyFile.allFilesExist())
                  {
                     logger.debug("All mounts may not be pointing to same physcial path for " +
                        "- site = " + current.getSiteName() + " folder = " + current.getFolderName());
                     markInvalid = true;
                  }
               }
            }
            
            if (markInvalid)
            {
               logger.debug("Marking all mounts for folder invalid folderid = " + folderId);
               Iterator<MountInfo> members = values.iterator();
               while(members.hasNext())
               {
                  MountInfo member = members.next();
                  List<FvMountStatus> status = overAllMountStatusMap.get(member);
                  // The list is changed in place; it is the same object held in
                  // overAllMountStatusMap, so no put is needed.
                  status.clear();
                  status.add(FvMountStatus.INVALID);
               }
               
               
            }
         }
      }
   }
	
   /**
    * Validates the given mounts across this cluster and builds the item that
    * returns the status to the requesting site.
    *
    * @param hostMounts
    * @param SiteURLString
    * @return
    * @throws WTException
    */
   public static ActionShippingItem validateMountsAcrossClusterReplica(HashMap hostMounts, String SiteURLString) throws WTException
   {
      // Runs on the site that received the shipped call from validateMountsOnReplica. Every mount
      // starts with an empty list, the mounts are validated across this site's cluster, and the
      // result is wrapped in an item that calls receiveFvMountValidationStatusFromReplica with
      // SiteURLString, the URL under which the sending site knows this site.
      HashMap mountStatusMap = new HashMap();
		
      // Just intiializing the row with the data intially
      initializeStatusBeforeValidation(hostMounts, mountStatusMap);

      // Now do the validation across this cluster
      validateMountsAcrossCluster(hostMounts, mountStatusMap);

      return sendMountVaildationStatus(mountStatusMap, SiteURLString);

   }
   /**
    * Puts an empty status list for every mount into the status map.
    *
    * @param hostMounts
    * @param mountStatusMap
    */
   private static void initializeStatusBeforeValidation(HashMap<String,List<MountInfo>> hostMounts, HashMap<MountInfo,List<FvMountStatus>> mountStatusMap) {
      // Puts a new empty list for every mount of every host and replaces any previous entry.
      // Mounts that no server validates keep an empty list, which getMountStatusForDBPopulation
      // turns into UNKNOWN when asked to and toCompositeData shows as UNKNOWN.
      Iterator iter = hostMounts.keySet().iterator();
      if (iter != null)
      {
         while (iter.hasNext())
         {
            List list = hostMounts.get(iter.next());
            for (int i=0; i<list.size();i++)
            {
               MountInfo info = (MountInfo) list.get(i);
               mountStatusMap.put(info, new ArrayList<FvMountStatus>(1));
            }
         }
      }
 
      return;
   }

   /**
    * Sends the mounts of a replica site to that site for validation.
    */
   private static void validateMountsOnReplica(HashMap hostMounts, Site replSite) throws WTException
   {
      // Ships a call to validateMountsAcrossClusterReplica, with the host-name-to-mounts map and
      // the site URL, to the replica over the HttpPipe transport while access enforcement is off.
      // This method writes no statuses itself; they arrive later through
      // receiveFvMountValidationStatusFromReplica.
      if (logger.isTraceEnabled ()){
         logger.trace (" In invoke ValidateMount " + hostMounts.toString() + " replSite " + replSite.getName());
      }

      WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
      try {
         boolean prevAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
         try
         {
            logger.debug("Invoking mount validation Info for Replica Site ["+replSite.getName() +"]");
            String logStartSending = "Preparing MountInfo for delivery to Site [" + replSite.getName()+ "]";
            String logSendingFileInfo = logStartSending +" to the method server located at " + replSite.getUrl();
            logger.debug(logSendingFileInfo);

            MethodInvocationDesc mid = MethodInvocationDesc.newMethodInvocationDesc();
            mid.setTargetClass( "wt.fv.FvMountValidator" );
            mid.setTargetMethod( "validateMountsAcrossClusterReplica" );
            // The type names must match the parameters of validateMountsAcrossClusterReplica in
            // order, HashMap then String, or the remote invocation cannot find the method.
            String[] staticArgs = new String[] {
               HashMap.class.getName(),  String.class.getName()
            };
            mid.setArgTypes( staticArgs );
            mid.setArgs(new Serializable[] {hostMounts,replSite.getUrl()});

            ActionShippingItem ai = ShippingHelper.service.createActionShippingItem();
				
            ai.setDesc(mid);

            // Send using the HttpPipe transport
            String tt ="HttpPipe";
            TransportType transportType = new TransportType();
            transportType.setTransportType(tt);

            SiteAddress addy = SiteAddress.newSiteAddress();
            addy.setAddress( replSite.getUrl() );
            ShippingHelper.service.sendImmediateItem( ai, addy, transportType );

            logger.debug("Processed Sent MountValidation to Site [ "+replSite.getName() + "]");

         } catch (WTPropertyVetoException wptve ) {
            logger.error(wptve.getLocalizedMessage(),wptve);
            throw new WTException( wptve );
         } catch( WTDeliveryException  wtde ){
            logger.error(wtde.getLocalizedMessage(), wtde);
            throw wtde;
         }
         finally
         {
            // Unsets the flag we just set (AccessEnforced)
            SessionServerHelper.manager.setAccessEnforced( prevAccessEnforced  );
         }

      } finally {
         beanHandler.destroy();
      }
   }

   /**
    * Builds the item that returns the validation status to the master site.
    *
    * @param mountStatusMap
    * @param SiteURLString
    * @return
    * @throws WTException
    */
   public static ActionShippingItem sendMountVaildationStatus(HashMap<MountInfo,List<FvMountStatus>> mountStatusMap, String SiteURLString) throws WTException
   {
      // Only builds and returns the item; the description targets
      // receiveFvMountValidationStatusFromReplica with the status map and the URL. Any failure is
      // logged and rethrown as WTException.
      ActionShippingItem ai = ShippingHelper.service.createActionShippingItem();
      String errorMsg="";
      try
      {
         logger.debug("Sending back the Mount Mount Validation  ");
      	
         try
         {
            MethodInvocationDesc mid = MethodInvocationDesc.newMethodInvocationDesc();
            mid.setTargetClass( "wt.fv.FvMountValidator" );
            mid.setTargetMethod( "receiveFvMountValidationStatusFromReplica" );

            String[] staticArgs = new String[] {
               HashMap.class.getName(),
               String.class.getName(),
            };
            mid.setArgTypes( staticArgs );

            logger.debug("Validation Status Map =   "+ mountStatusMap  );


            // The argument order must match receiveFvMountValidationStatusFromReplica(HashMap,
            // String), and both arguments must be Serializable to be shipped.
            mid.setArgs(new Serializable[] {(HashMap) mountStatusMap,SiteURLString});
				
            ai.setDesc(mid);
            logger.debug("Successfully notified master site of operation status.");

         } catch (WTPropertyVetoException wptve ) {
            logger.error(wptve.getLocalizedMessage(),wptve);
            throw new WTException( wptve );
         }
      } catch (WTException ftce) {
         errorMsg = "ERROR while accepting content for replication: [" + ftce.toString() + "]";
         logger.error(errorMsg,ftce);
         throw new WTException( ftce );
      } catch (Exception se) {
         errorMsg = "ERROR while accepting content for replication: [" + se.toString() + "]";
         logger.error(errorMsg,se);
         throw new WTException( se );
      }
      return ai;
 
   }

   /**
    * Stores the validation status received from a replica site.
    *
    * @param mountStatusMap
    * @param SiteURLString
    * @throws WTException
    */
   public static void receiveFvMountValidationStatusFromReplica(HashMap<MountInfo, List<FvMountStatus>> mountStatusMap ,String SiteURLString) throws WTException
   {
      // Merges a replica's statuses into the statusHash entry for its URL. That entry exists only
      // while validateMountsInternal or validateRootMount has prepared it for the site; a report
      // for any other URL is dropped. Neither the cache nor the database is updated here.
      logger.debug ("Status HashMap from Replica "+SiteURLString+" is \n\n"+mountStatusMap.toString());
      HashMap hashMapForSite;
      // The outer map is locked only for the lookup. The site's own map is then locked for the
      // merge, the same lock validateMountsInternal's callers hold while they fill it.
      synchronized(statusHash) {
         hashMapForSite = statusHash.get( SiteURLString );
      }
      if ( hashMapForSite != null )
      {
         synchronized(hashMapForSite) {
            hashMapForSite.putAll ( mountStatusMap );
         }
      }
   }

   /**
    * Will convert the List into a HashMap Storable into the DBase
    * 
    * @param mountStatusMap
    * @return the final HashMap to Store in DBase
    */
   private static HashMap<MountInfo, FvMountStatus> getMountStatusForDBPopulation(HashMap<MountInfo, List<FvMountStatus>> mountStatusMap,
                                                                       boolean checkUnKnown) {
      /* Remember that we can even get a case like
       * 
       * key: <hostName>:<Mount1> 
       * value: INVALID ; VALID
       * 
       * So for the particular case iterate through all the values and take
       * the non valid values, if we encounter then put in the map if status not valid
       */
      Set<MountInfo> mntSet = null;
      // Collapses each mount's list of per-path statuses into one status for storage and
      // notification. Mounts with a null key or a null list are skipped, and a null or empty input
      // gives an empty map.
      Iterator<MountInfo> iter = null;
      MountInfo info = null;
      List<FvMountStatus> status = null;
      HashMap<MountInfo, FvMountStatus> mntStatusHash = new HashMap<MountInfo, FvMountStatus>();
		
      if ((mountStatusMap == null) ||
          ((mntSet = mountStatusMap.keySet()) == null) ||
          ((iter = mntSet.iterator()) == null)) {
         return mntStatusHash;
      }
		
      // Iterate through the list of mount
      FvMountStatus mntStatus =null;
      while (iter.hasNext()) {
         info = (MountInfo) iter.next();
         if ( info != null )
         {
            logger.debug("\t " + info.toString() + " :");
         }
         else 
         {
            logger.debug(" MOUNT NULL. MUST BE SERVER_MANAGER || MASTER_CACHE");

            continue;
         }
         status = (List<FvMountStatus>) mountStatusMap.get(info);
         // if any of the info has a non valid status then use the info
         if ( status != null )
         {
         	
            // The first status that is not VALID wins, and a list of only VALID ends as VALID. For
            // example, [VALID, READ_ONLY, INVALID] collapses to READ_ONLY and [VALID, VALID] to
            // VALID.
            int siz = status.size();
            if( siz != 0)
            {
               for(int j = 0; j < siz; ++j)
               {
                  mntStatus = status.get(j);
                  if (mntStatus.equals(FvMountStatus.VALID))
                     continue;
                  else
                  {
                     logger.debug("\t\t Multiple - Status = " + mntStatus);
                     break;
                  }
						
               }
            }
            else
            {
               // An empty list means the mount was never validated: it is left out when
               // checkUnKnown is false and recorded as UNKNOWN when true.
               if(checkUnKnown == false)
                  continue;
               else
               {
                  mntStatus = FvMountStatus.UNKNOWN;
                  logger.debug("\t\t Status = " + mntStatus);
               }
            }
            // If already thing is available in HashMap then check if the current value
            // is valid if yes then don't do anything
            if (mntStatusHash.containsKey(info)) {
               // An existing entry is overwritten only while it is VALID, so a status that is not
               // VALID is never replaced by a later one.
               FvMountStatus existingStatus = (FvMountStatus) mntStatusHash.get(info);
               if (existingStatus.equals(FvMountStatus.VALID)) {
                  mntStatusHash.put(info,mntStatus); 
               }
            } else {
               mntStatusHash.put(info, mntStatus); 
            }
         }	
      }
      if ((mntStatusHash != null) && logger.isDebugEnabled())
         logger.debug("************************************************************\n"
                      + CLASSNAME_STR + "mntStatusHash  " + mntStatusHash.toString() );
      return mntStatusHash;
   }

   /**
    * Returns the cached settings and rebuilds them from the property, default 86400 seconds, if
    * the cache no longer holds them. A rebuilt object has lastValidationTimeMillis of 0, so the
    * next isReadyForValidation is true. Returns null only when rebuilding cannot read the
    * properties.
    */
   private static FvMountValidatorCacheData getValidationData() {
      FvMountValidatorCacheData fvMountValidatorData = (FvMountValidatorCacheData)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_DATA_CACHEKEY);
      if(fvMountValidatorData == null) {
         try {
            logger.debug("FvMountValidatorCacheData : should not have been null - repopulating");
            fvMountValidatorData = new FvMountValidatorCacheData();
            fvMountValidatorData.validationInterval
               = WTProperties.getLocalProperties().getProperty("wt.fv.fvMountValidator.validationInterval",
                                                               86400 );
            logger.debug(" validationInterval " + fvMountValidatorData.validationInterval );
            _fvMountValidatorCache.put(FVMOUNTVALIDATOR_DATA_CACHEKEY, fvMountValidatorData);
         } catch(IOException e) {
            logger.debug("FvMountValidator : could not read properties ", e);
         }
      } 

      return fvMountValidatorData;
   }

   private static void updateMountStatusInCachedMap(String SiteURLString,
                                                    HashMap<MountInfo, List<FvMountStatus>> mountStatusMap, 
                                                    HashMap<String, FvMountValidatorStatusData> urlToSiteStatusMap, boolean doIntialize)
                                                       throws WTException{
      // Copies one site's mount statuses into its FvMountValidatorStatusData, creating the entry
      // on first use. With doIntialize, old statuses are cleared first, so mounts no longer
      // validated drop out; otherwise the new ones are merged over the old. The lists are shared
      // by reference with the statusHash map.
      logger.trace("In updateMountStatusInCache " );
      if (urlToSiteStatusMap != null) {
         synchronized (urlToSiteStatusMap) {
            FvMountValidatorStatusData fvMountValidatorStatusData = (FvMountValidatorStatusData)urlToSiteStatusMap.get(SiteURLString);
            if(fvMountValidatorStatusData == null) {
               fvMountValidatorStatusData = new FvMountValidatorStatusData (SiteURLString);
               urlToSiteStatusMap.put(SiteURLString, fvMountValidatorStatusData);
               logger.debug(" fvMountValidatorStatusData - 1st data " );
            }else{
               logger.debug(" fvMountValidatorStatusData = " + fvMountValidatorStatusData.toString() );
            }
            // Locks the status data itself, the same monitor
            // FvMountValidatorStatusData.resetStatistics uses, so a reset cannot interleave with a
            // copy.
            synchronized (fvMountValidatorStatusData) {
               if ( doIntialize == true)
                  fvMountValidatorStatusData.siteStatusData.clear();
               fvMountValidatorStatusData.siteStatusData.putAll( mountStatusMap );
            }
         }
      }
   }

   @Override
   public HashMap validateMountOnThisMethodServer( List minfos, Long mountValidationStartedTime ) throws Exception   
   {
      // Called over JMX from validateMountsAcrossCluster on a method server of the mount's host.
      // It returns an empty map when the list is null or when this process has
      // RemoteServerManager.ServerFlag set. Each mount whose host is local gets its per-path
      // statuses; other mounts are left out of the result, so the caller's entries for them stay
      // unchanged.
      logger.debug(" In validateMountOnThisMethodServer :: With  "+ minfos.getClass().getName());
      HashMap results = new HashMap();
		
      if(null != minfos && RemoteServerManager.ServerFlag ==  false){
         if (logger.isDebugEnabled ())
         {
            logger.debug("List in ValidateMountOnThisMethodServer " + minfos.toString());
         }

         // Process each of the mount info and make appropriate change
         for(Iterator iter = minfos.iterator(); iter.hasNext();) {
            MountInfo mntInfo = (MountInfo)iter.next();
            String hostname = mntInfo.getHostName();
            try
            {
               boolean islocal = RMIServer.isLocalHost(hostname);
               if (islocal)
               {
                  logger.debug("Excuting on the right host "+ hostname);
                  results.put(mntInfo, validateFvMountPath(mntInfo,((Long)mountValidationStartedTime).longValue()) );
               }
               else
               {
                  logger.debug("Internal error: HOST is Differennt for this mount. So skipping the check");
               }
            }
            catch(java.io.IOException ieo)
            {
               List errlist = new ArrayList(1);
               errlist.add(FvMountStatus.INVALID);
               results.put(mntInfo, errlist);
               logger.error("27");
               logger.error(ieo.getLocalizedMessage(), ieo);
            }
				
         } // for-loop
             
      } // if-block

      return results;
   }


   /**
    * Returns true when the host name resolves to an address; otherwise it logs the lookup error
    * and returns false.
    */
   private boolean validateHostName(String hostname){

      try
      {
         logger.debug("In validateHostName "+hostname);
         InetAddress ia =  InetAddress.getByName(hostname);
         logger.debug("Returning True "+ ia);
         return true;
      }
      catch( UnknownHostException  uhe ){
         logger.debug("Given hostname " + hostname+ " is NOT valid");
         logger.error ( uhe.getLocalizedMessage(), uhe );
         return false;
      }
   } 

   /**
    * Splits the mount path on semicolons and returns one status per path, in order. Every add is
    * guarded so the list never grows past the number of paths. A missing path gives
    * DOES_NOT_EXISTS and a non-directory gives NOT_A_DIRECTORY. A readable path that cannot be
    * written gives READ_ONLY. A writable path is VALID once its verification file has been
    * handled, as below.
    */
   private static List<FvMountStatus> validateFvMountPath(MountInfo mntInfo, long mountValidationStartedTime ) {
      FvMountStatus mountStatus;
      boolean valid = false;
      File file = null;
      boolean error = false;
      boolean shouldContinue = false;
      mountStatus = null;
		
      String mntPath = mntInfo.getMountPath();
		
      List<String> pathList = new ArrayList<String>();
      for(StringTokenizer st = new StringTokenizer(mntPath,";"); st.hasMoreTokens(); ) {
         pathList.add(st.nextToken());
      }
		
      List<FvMountStatus> mountStausList = new ArrayList<FvMountStatus>(pathList.size());
      for (int i =0; i<pathList.size(); i++)
      {
         shouldContinue = false;  // Init every time
         try {
            String tmp = (String)pathList.get(i);
            String currPath = tmp;
            logger.debug("Curr_Path "+currPath);
            file = new File(currPath);
				
            // Once a path gets a status, shouldContinue skips the later checks for it, so each
            // path is tested only until its first failure.
            if (file.exists() == false) {
               valid = false;
               mountStatus = FvMountStatus.DOES_NOT_EXISTS;
               logger.debug("Error!!! Mount path [" + currPath + "] of folder [" + mntInfo.getFolderName()
                            + "] to host [" + mntInfo.getHostName() + "] does not exist. " + 
                            "Please change mount path or create appropriate directory structure.");
               error = true;
               shouldContinue = true;
               if (mountStausList.size() < pathList.size())
               {
                  mountStausList.add(mountStatus);
               }
            }
				
            if ((file.isDirectory() == false) && (shouldContinue == false)) {
               valid = false;
					
               logger.debug(" Mount found to be 'NOT_A_DIRECTORY'");
               mountStatus = FvMountStatus.NOT_A_DIRECTORY;
               error = true;
               logger.error("Error!!! Mount path [" + currPath + "] of folder [" + mntInfo.getFolderName()
                            + "] to host [" + mntInfo.getHostName() + "] is not a directory. " + 
                            "Please change mount path or create appropriate directory structure.");
					
               shouldContinue = true;
               if (mountStausList.size() < pathList.size())
               {
                  mountStausList.add(mountStatus);
               }
            }
				
            if (shouldContinue == false)
            {
               boolean readAccess = file.canRead();
               logger.debug("canRead =  "+readAccess);
               boolean writeAccess = file.canWrite();
               logger.debug("canWrite =  "+writeAccess);
					
               // Check if the host machine has read/write permission 
               if (readAccess == true) {
                  if (writeAccess == true) {
                     // Do writable test here
                     try {

                        // Creates a unique file name depending on both site and
                        // host name
                        String fname = mntInfo.getMountDetails() + UNDERSCORE + mntInfo.getHostName() + ".WC";

                        // Directory holding the verification files
                        String systemDepDirStr = file + File.separator + MOUNT_VALIDATION_DATA_FOLDER;
                        File systemDepDir = new File(systemDepDirStr);
                        if (systemDepDir.exists()) 
                           logger.debug("Mount data directory already exists");
                        else
                           systemDepDir.mkdir(); 


                        // checks for the existence of the file starting with the site_string
                        FileFilter ff = new FileFilter() {
                                 // Only plain files whose names start with SITE_ and an underscore
                                 // are listed; subfolders and other files in the verification
                                 // folder are ignored.
                                 public boolean accept(File f) {
                                    if(f.isDirectory()){
                                       // Neglect if the file is a Directory
                                       return false;
                                    }
                                    else if(f.getName().startsWith(SITE_STRING+UNDERSCORE))
                                    {
                                       return true;
                                    }
            				
                                    return false;
                                 }
                        };
                        // Lists the verification files
                        File [] fNames = (new File(systemDepDirStr)).listFiles(ff);
                        boolean isduplicate = false;
                        boolean keepit =true;
                        if ( (fNames != null) && (fNames.length > 0))
                        {
                           for (int kk=0; kk<fNames.length; kk++)
                           {
                              // Files of this mount (names starting with its mount details) are
                              // read for the start time of the run that wrote them. For a run
                              // started at 1000, a file holding 900 is deleted as stale. A file
                              // holding 1000, written in this run by another host or method
                              // server, is kept; if it is this host's own file, it is not written
                              // again.
                              if (fNames[kk].getName().startsWith(mntInfo.getMountDetails()))
                              {
                                 isduplicate = true;
									
                                 long timestamp = -1;

                                 BufferedReader br = new BufferedReader(new FileReader(fNames[kk]));
                                 try {
                                    String timeStampString;
                                    timeStampString = br.readLine(); //Reads the timestamp
                                    if ( timeStampString != null )
                                    {
                                       try
                                       {
                                          // Unparsable content leaves the timestamp at -1, which
                                          // is older than any start time, so a file in another
                                          // format is always deleted.
                                          timestamp =  Long.parseLong(timeStampString);	
                                       }
                                       catch(NumberFormatException nfe)
                                       {
                                          logger.debug(" Mount location has verification file with invalid content - files[kk].getName() - old format verify file");
                                       }
                                    }
                                    br.close();
                                 } finally {
                                    if (br != null) br.close();
                                 }
										
									

                                 if( timestamp  < mountValidationStartedTime )
                                 {
                                    fNames[kk].delete();
                                 }
                                 else
                                 {
                                    logger.debug(" Mount location has verification file with later time(may be from some other MS)");
                                    if ( (fNames[kk].getName()).equals(fname))
                                    {
                                       logger.debug(" Not creating new verification file " + fname );
                                       keepit = false;
                                    }
                                 }

                              }
								
                           }
                  	
                           // The folder holds SITE_ verification files but none for this mount's
                           // details, meaning the directory already carries another mount's files;
                           // the path is marked DUPLICATE, and no file is written or VALID added.
                           if (isduplicate == false)
                           {
                              logger.debug(" Mount found to be 'DUPLICATE'");
                              mountStatus = FvMountStatus.DUPLICATE;
                              if (mountStausList.size() < pathList.size())
                              {
                                 mountStausList.add(mountStatus);
                              }
                              continue;
                           }
								
                        }
							
                        // Writes this host's file holding the run's start time;
                        // validateUniqueClusterMounts later looks for it under the path of another
                        // host's mount.
                        if (keepit)
                        {
                           FileWriter fWriter =null;
                           try
                           {
                              fWriter = new FileWriter(
                                                       new File(systemDepDirStr,fname));
                              try
                              {
                                 BufferedWriter bw = new BufferedWriter(fWriter);
										
                                 try
                                 {

                                    bw.write(Long.toString(mountValidationStartedTime));
                                 }
                                 finally
                                 {
                                    if ( bw != null )
                                    { 
                                       bw.close();
                                    }
                                 }
                              }
                              finally
                              {
                                 if ( fWriter != null )
                                    fWriter.close();
                              }
                           }
                           catch(IOException e)
                           {
                              // A write failure records READ_ONLY for this path, then rethrows so
                              // the outer IOException handler logs the error.
                              if (mountStausList.size() < pathList.size())
                              {
                                 logger.debug("Exception occured during writing file in " + 
                                              systemDepDirStr + ". Mount marked as 'READ_ONLY'");
                                 mountStausList.add(FvMountStatus.READ_ONLY);
                              }
                              throw e;
                           }
                        } 
                        // Reached only after the verification file exists, written now or kept
                        // from this run.
                        valid = true;
                        logger.debug(" Mount found to be 'VALID'");
                        mountStatus = FvMountStatus.VALID;
                        if (mountStausList.size() < pathList.size())
                        {
                           mountStausList.add(mountStatus);
                        }
         				
                     } catch (IOException ioe) {
                        logger.error(ioe.getMessage(),ioe);
                        mountStatus = FvMountStatus.INVALID;
                        if (mountStausList.size() < pathList.size())
                        {
                           logger.debug(" Mount found to be 'INVALID'");
                           mountStausList.add(mountStatus);
                        }
                     }
                  } else {
                     mountStatus = FvMountStatus.READ_ONLY;
                     if (mountStausList.size() < pathList.size())
                     {
                        logger.debug(" Mount found to be 'READ_ONLY'");
                        mountStausList.add(mountStatus);
                     }
                     error = true;
                     logger.debug(" Marking the mount status READ_ONLY for mount " + mntInfo.toString() );
                  }
               }

               if ((valid == false) && (error == false)) {
                  mountStatus = FvMountStatus.INVALID;
                  if (mountStausList.size() < pathList.size())
                  {
                     logger.debug(" At the end the mount found to be 'INVALID'");
                     mountStausList.add(mountStatus);
                  }
	
               }
               logger.debug(" VALID ? "+valid);
            } // if
         } catch (SecurityException se) {
            if (mountStausList.size() < pathList.size())
               mountStausList.add(FvMountStatus.INVALID);
            logger.error(se.getLocalizedMessage(), se );
            valid = false;
         }
      }
      logger.debug(" From validateMountPath MountStatus Vec = " + mountStausList);
      return mountStausList;
   }

   /**
    * Validates one site's mounts on demand. The site is taken from the first host key, so every
    * host in the map must belong to the same site. Returns 0 for an empty map, -1 when any mount
    * is not VALID, and otherwise the number of mounts written.
    */
   static int validateFvMounts(HashMap<FvHost, List<MountInfo>> hostMounts, boolean forceRefreFromCache) throws Exception {
      logger.trace(" In validateFvMounts" );
      int mCount = NO_MOUNT_TO_VALIDATE; // Initialize to 0 - no mounts to delete / insert

      if(hostMounts != null && hostMounts.size() > 0) { 
         Site site = null;
         HashMap<MountInfo, List<FvMountStatus>>mntStatusHash = null;

         Iterator it = hostMounts.keySet().iterator();
         if((it != null) && it.hasNext()) { 
            FvHost nHost = (FvHost)it.next(); // We can get any host because we are using the site name only
            site = nHost.getSite();
            if (logger.isDebugEnabled ())
            {
               logger.debug(" Site Name = " + site.getName()  + " site url =" + site.getUrl());
            }

         }

         // The site's status map is created under the statusHash lock, so that two callers for the
         // same site share one map and then serialize on it.
         synchronized(statusHash) {
            mntStatusHash = statusHash.get(site.getUrl());
            if(mntStatusHash == null) {
               mntStatusHash = new HashMap<MountInfo, List<FvMountStatus>>();
               statusHash.put(site.getUrl(), mntStatusHash);
            }
         }

         synchronized(mntStatusHash) {
            mCount = validateMountsInternal(site, hostMounts, mntStatusHash);

            // Update it in the cache
            HashMap<String, FvMountValidatorStatusData> urlToSiteStatusMap = 
               (HashMap<String, FvMountValidatorStatusData>) _fvMountValidatorCache.get(FVMOUNTVALIDATOR_STATUS_CACHEKEY);
            // The cached status map is updated only when it already exists and
            // FvMountValidatorLockHelper does not report the lock as held. With
            // forceRefreFromCache, the site's old cached statuses are cleared before the copy.
            if( urlToSiteStatusMap != null && FvMountValidatorLockHelper.isLocked() == false ) {
               synchronized (urlToSiteStatusMap) {
                  updateMountStatusInCachedMap(site.getUrl(), mntStatusHash,urlToSiteStatusMap, forceRefreFromCache);
                  _fvMountValidatorCache.put(FVMOUNTVALIDATOR_STATUS_CACHEKEY, urlToSiteStatusMap);
               } // End Synchronized block
            }
         } // mntStatusHash
      }
      return mCount;
   }

   /**
    * Validates the root mounts of the given site and returns their status for
    * database population.
    */
   static HashMap<MountInfo, FvMountStatus> validateRootMount(Site site, HashMap<FvHost, List<MountInfo>> hostMounts) throws Exception {
      // Validates a site's mounts and returns the collapsed status of each one, with UNKNOWN for
      // mounts never validated; the database and the cache are not touched. A replica is shipped
      // its mounts regardless of its status, so its returned map is empty unless delivery fails,
      // in which case every mount comes back UNKNOWN.
      logger.trace(" In validateRootMount" );

      HashMap<MountInfo, FvMountStatus>mntStatusHashDB = null;
      HashMap<MountInfo, List<FvMountStatus>>mntStatusHash = null;

      if(hostMounts != null && hostMounts.size() > 0) { 

         synchronized(statusHash) {
            mntStatusHash = statusHash.get(site.getUrl());
            if(mntStatusHash == null) {
               mntStatusHash = new HashMap<MountInfo, List<FvMountStatus>>();
               statusHash.put(site.getUrl(), mntStatusHash);
            }
         }

         synchronized(mntStatusHash) {
            // Old statuses are cleared, so the result reflects only this run, plus any replica
            // reports merged in later.
            mntStatusHash.clear();
            HashMap<String, List<MountInfo>> hostNameMounts = transformMap(hostMounts);
				
            if ( site.isReplica())
            {
               logger.debug("MountValidationBroadcastThreadrunning. Broadcasting for site ["+site.getName()+ "]" );
               try
               {
                  validateMountsOnReplica( hostNameMounts,  site);
               }
               catch( WTDeliveryException wtde )
               {
                  initializeStatusBeforeValidation(hostNameMounts, mntStatusHash);
               }
            }
            else if ( site.isLocalMaster())
            {
               logger.debug("MountValidation now to start on Master site ["+site.getName()+ "]" );
               initializeStatusBeforeValidation(hostNameMounts, mntStatusHash);
               validateMountsAcrossCluster(hostNameMounts, mntStatusHash);
            }
            mntStatusHashDB = getMountStatusForDBPopulation(mntStatusHash, true);
         }// mntStatusHash
      }
      return mntStatusHashDB;
   }

   private static int validateMountsInternal(Site site, HashMap<FvHost, List<MountInfo>> hostMounts,
                                             HashMap<MountInfo, List<FvMountStatus>> mntStatusHash) throws Exception {
      // Chooses how the site is validated, then writes the outcome to the database. A replica
      // whose status is not 2 is shipped its mounts; the local master is validated across its
      // cluster; a replica with status 2 gets empty lists. Any other site leaves the map empty,
      // and the database write then returns 0.
      int mCount=0;
      HashMap<String, List<MountInfo>> hostNameMounts = transformMap(hostMounts);
      if ( logger.isDebugEnabled() )
      {
         logger.debug("site = " + site.getUrl() + " hostNameNMountHash " + hostNameMounts.toString() );
      }
   
      // Clearing drops last run's statuses; a replica's statuses then arrive only through
      // receiveFvMountValidationStatusFromReplica.
      mntStatusHash.clear();
   
      boolean checkInDB = false;
      if ( site.isReplica() && (site.getStatus() != 2) )
      {
         logger.debug("MountValidationBroadcastThreadrunning. Broadcasting for site ["+site.getName()+ "]" );
         try
         {
            validateMountsOnReplica( hostNameMounts,  site);
         }
         catch( WTDeliveryException wtde )
         {
            // checkInDB makes updateMountStatusInDB write UNKNOWN statuses too. On the master
            // branch it stays false, so an UNKNOWN mount is not stored, yet it still makes the
            // returned count -1.
            checkInDB = true;
            initializeStatusBeforeValidation(hostNameMounts, mntStatusHash);
         }
      }
      else if ( site.isLocalMaster())
      {
         logger.debug("MountValidation now to start on Master site ["+site.getName()+ "]" );
         initializeStatusBeforeValidation(hostNameMounts, mntStatusHash);
         validateMountsAcrossCluster(hostNameMounts, mntStatusHash);
      }
      else if ( site.isReplica() && (site.getStatus() == 2))
      {
         logger.debug("Replica site ["+site.getName()+ "] is offline. Marking all mount status as Unknown" );
         checkInDB = true;
         initializeStatusBeforeValidation(hostNameMounts, mntStatusHash);
        
      }
      mCount =  updateMountStatusInDB(mntStatusHash,checkInDB);
      return mCount;
   }


	
   /**
    * Update mount status in DB after validation process
    *
    */
   private static int updateMountStatusInDB(HashMap<MountInfo, List<FvMountStatus>> mountStatusMap, boolean checkUnknowStatus) throws WTException {
      // Collapses the statuses and, in one transaction with access enforcement off, updates each
      // FvMount whose stored status differs and stamps the update time. Default mounts tied to
      // invalid cluster-node mounts are set to NOT_ALL_VALID. Returns -1 if any mount is not
      // VALID, UNKNOWN included even when skipped, and otherwise the number of mounts.
      logger.debug(" Putting Entries into the DataBase For " + mountStatusMap.toString());

      HashMap<MountInfo, FvMountStatus> mntStatusHash = getMountStatusForDBPopulation(mountStatusMap,true);
      boolean isValid = true;

      WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
      try {
         if ((mntStatusHash != null) && (mntStatusHash.size() > 0)) {
            Set<MountInfo> mntSet = null;
            Iterator<MountInfo> iter = null;
            MountInfo info = null;
            FvMountStatus status = null;
            if(((mntSet = mntStatusHash.keySet()) != null) && ((iter = mntSet.iterator()) != null)) {
               FvMount fMount = null;
 					
               WTHashSet updateFvMounts = new WTHashSet();
               WTArrayList hostsIDs = new WTArrayList();
               SessionContext saveContext = SessionContext.newContext();
               Transaction transaction = new Transaction();
               boolean prevAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
					
               try{
                  transaction.start();

                  while (iter.hasNext()) {
                     info = (MountInfo)iter.next();
								
                     fMount = (FvMount) info.getMountReference().getObject();
							
                     FvMountStatus existingFvMountStatus = fMount.getStatus();
							
                     status = (FvMountStatus) mntStatusHash.get(info);
                     if (status.equals(FvMountStatus.VALID) == false ) {
                        isValid = false;
                        if (logger.isDebugEnabled ()) {
                           FileFolder fFolder = fMount.getFolder();	
                           logger.debug ("Mount " + fMount.toString() + " correponding to folder " + fFolder.getName() + "is NOT VALID");
                        }
													
                        // Skip UNKNOWN status unless requested
                        if(status.equals(FvMountStatus.UNKNOWN) && checkUnknowStatus == false)
                        {
                           continue;
                        }
													
                        // If the mount that was invalid was associated with a cluster node, make sure
                        // the default mounts are updated to NOT_ALL_VALID.
                        if(info.getHost_type().equals(FvHostType.CLUSTER_NODE) )
                        {
                           // The role-A identifier of an invalid mount on a cluster node is
                           // collected, so that FvClusterServerHelper can find the default mounts
                           // to flag.
                           hostsIDs.add( (ObjectIdentifier) fMount.getRoleAObjectId() );
                        }
                     }
							
                     // Only changed statuses are written. The row is locked and a fresh copy
                     // restored before the status is set, so the update applies to the current
                     // stored object.
                     if (!status.equals(existingFvMountStatus)) {
                        //Obtain a lock on the mount
                        FvMount mountA = null;
                        PersistenceServerHelper.manager.lock(fMount, 3600, 1); 
                        mountA = (FvMount) PersistenceServerHelper.manager.restore(fMount);
						
                        mountA.setStatus(status);
                        mountA.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
                        updateFvMounts.add(mountA);
                     }	
								
                  } // while
					
					
                  //For the impacted host, do the needful
                  {
                     // Get administrator to query the object
                     SessionHelper.manager.setAdministrator();
                     // Run as administrator so the default-mount query is not limited by the
                     // caller's rights; the saved session context is restored in the finally
                     // block.
                     WTHashSet mutHashSet = FvClusterServerHelper.getDefaultMounts(InterSvrComHelper.service.getLocalSite(), hostsIDs);
                     if((mutHashSet != null)  )
                     {
                        //Set the status to NOT ALL_VALID
                        Iterator fvMountIter = mutHashSet.persistableIterator();
                        while ((fvMountIter != null) && fvMountIter.hasNext())
                        {
                           FvMount fvm = (FvMount) fvMountIter.next();
                           //Obtain lock on FvMOunt
                           FvMount restored = null;
                           PersistenceServerHelper.manager.lock(fvm, 3600, 1); 
                           restored = (FvMount) PersistenceServerHelper.manager.restore(fvm);
                           restored.setStatus(FvMountStatus.NOT_ALL_VALID);
                           restored.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
                           updateFvMounts.add(restored);
                        }
                     
                     }
                  }

						
                  if( updateFvMounts.size() > 0 )
                  {
                     debugLogger.info("FvMountValidator.updateMountStatusInDB: mounts = "+updateFvMounts);
                     logFvMounts(updateFvMounts, "FvMountValidator.updateMountStatusInDB");
                  }
                  // One update for all changed mounts and flagged default mounts, then commit.
                  // Setting transaction to null afterwards tells the finally block not to roll
                  // back.
                  PersistenceServerHelper.manager.update(updateFvMounts);
                  transaction.commit();
                  transaction = null;
               } catch(WTException wte) {
		  
                  logger.error(wte.getLocalizedMessage(), wte);
                  throw new WTException(wte) ;
               }
               finally {
						//Reset context
                  SessionContext.setContext ( saveContext);
                  SessionServerHelper.manager.setAccessEnforced( prevAccessEnforced );
                  if ( transaction != null )
                  {
                     transaction.rollback();
                  }
               }
            }
         }
      } finally {
         beanHandler.destroy();
      }
      int mCount =0;
      // -1 means at least one mount is not VALID; otherwise the count equals the number of
      // collapsed mounts, and 0 when there were none.
      if(isValid == false)
         mCount = -1;
      else
         mCount =  mntStatusHash.size();
      logger.debug("Return value of updateMountStatusInDB is "+mCount);
      return mCount;
   }
	
   /**
    * Log the internal fields of each of FvMount object in a given set of FvMount objects.
    */

   public static void logFvMounts(WTHashSet mutHashSet, String message) {
      // Runs only when debugLogger is at debug level. It prints the current stack to standard
      // error once, then logs each FvMount's host, status and modify time as administrator. A
      // MethodContext created here for the lookup is unregistered afterwards, and the session
      // context is restored for every mount.
      if (!debugLogger.isDebugEnabled())
         return;
      try {
         Iterator temp =mutHashSet.persistableIterator();
         Thread.dumpStack();
         while(temp.hasNext()) {
            Object obj =temp.next();
					
            if(obj!=null && obj instanceof FvMount) {
               FvMount fvobj1 = (FvMount) obj;
               MethodContext mcontext = MethodContext.getContext(Thread.currentThread());
               boolean localcontext = false;
               if(mcontext == null ){
                  localcontext = true;
                  mcontext = new MethodContext(null,null);
               }
               if(mcontext.getSessionContext()==null)
                  mcontext.setSessionContext(new SessionContext());
               SessionContext saveContext = SessionContext.newContext();
               try {
                  SessionHelper.manager.setAdministrator();
                  debugLogger.debug(message+" FvMount "+fvobj1+", "+fvobj1.getHost()+", Status = ["+fvobj1.getStatus()+"], ModifyTime = "+ fvobj1.getModifyTimestamp());
               } catch (WTException e)
               {
                  debugLogger.error(e);
               }
               finally{
						
                  SessionContext.setContext(saveContext);
                  if (localcontext)
                     mcontext.unregister();

               }
            }
         }
      }catch(WTException e) {
         debugLogger.error( e );
      }
   }
	
	
   @Override
   public String getLoggerName() {
      return logger.getName();
   }

   @Override
   public String getLoggerLevel() {
      return Log4jUtilities.getLevelAsString(logger);
   }
	
   @Override
   public void setLoggerLevel(final String level) {
      // The level string is parsed and applied by Log4jUtilities; it changes the class logger
      // only, not debugLogger.
      Log4jUtilities.setLoggerLevel(logger, level);
   }

   private static Site getSite (String siteURLString) throws WTException
   {
      // Looks up the site for a URL with access enforcement off, restored in the finally block. A
      // null result means no site has that URL; toOverAllCompositeData skips such sites.
      logger.trace(" get site - url = " + siteURLString );
		
      WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
      try {
	
         Site site = null;
         boolean prevAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
         try
         {
            site = InterSvrComHelper.service.getSite(siteURLString);
         }
         finally {
            SessionServerHelper.manager.setAccessEnforced(prevAccessEnforced);
         }
         return site;
      } finally {
         beanHandler.destroy();
      }
   }
	
	
   /**
    * Collects the hosts and mounts of all sites and stores them in the cache.
    */
   private static void initMountInfo() throws WTException {
      // Rebuilds the cached map of site URL to host and mounts for every site. Sites with no
      // mounts or no URL are left out. The local map named statusHash here is unrelated to the
      // static status field and replaces the cache entry as a whole.
      logger.trace(" In initMountInfo");
      HashMap<String, HashMap<FvHost, List<MountInfo>>> statusHash 
         = new HashMap<String, HashMap<FvHost, List<MountInfo>>>();

      WTContextBeanHandler beanHandler = new WTContextBeanHandler(null);
      boolean prevAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
      try {	
         Enumeration enumsites = ( (StandardInterSvrComService) ManagerServiceFactory.getDefault().getManager(StandardInterSvrComService.class)).getAllSitesServer();
         if (enumsites != null) {
            HashMap<FvHost, List<MountInfo>> NMountHash = null; 
            for (Site site; enumsites.hasMoreElements(); ) {
               site = (Site) enumsites.nextElement();
               NMountHash = initHosts(site);
               if((NMountHash != null) && (site.getUrl() != null))
                  statusHash.put(site.getUrl(), NMountHash);
            }
         }
         _fvMountValidatorCache.put(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY, statusHash);
      } catch (Exception e) {
         logger.error(e.getLocalizedMessage(), e );
         throw new WTException(e);
      } finally {
         SessionServerHelper.manager.setAccessEnforced( prevAccessEnforced );
         beanHandler.destroy();
      }
   }

   /**
    * Collects the mounts to validate for each host of the given site.
    */
   private static HashMap<FvHost, List<MountInfo>> initHosts(Site site) throws WTException {
      // Gathers the mounts of every host of the site: it queries the FvMount rows whose role-B id
      // is that host and lets StandardFvService.getMountsForValidation arrange them by host.
      // Returns null when no host contributes, which initMountInfo treats as a site with nothing
      // to validate.
      HashMap<FvHost, List<MountInfo>> hostNMountMap = null;
      int maxValue = -1;
      Long siteID = new Long(PersistenceHelper.getObjectIdentifier(site).getId());
 
      logger.debug("SiteID = " + siteID);
      site.getUrl();
	
      Enumeration enumhosts = FvHelper.service.getAllHosts(site);
	 
      while (enumhosts.hasMoreElements()) {
	   
         FvHost fHost = (FvHost) enumhosts.nextElement();
         QuerySpec qSpec = new QuerySpec(FvMount.class);
         SearchCondition sc1 =	new SearchCondition(FvMount.class, "roleBObjectRef.key.id",
                    "=", PersistenceHelper.getObjectIdentifier(fHost).getId());
         qSpec.appendWhere(sc1);
	 
         HashMap<FvHost, List<MountInfo>> perhostMap = StandardFvService.getMountsForValidation(PersistenceHelper.manager.find(qSpec),false);
	    

         if ( perhostMap != null)
         {
            // Mounts for this host
            Collection<List<MountInfo>> list = perhostMap.values();
            if (list.size() > maxValue)
               maxValue = list.size();

            if ( hostNMountMap == null)
               hostNMountMap = new HashMap<FvHost, List<MountInfo>>();
            if (perhostMap != null) {
               hostNMountMap.putAll(perhostMap);
            }
         }
      }
      logger.debug("hostNMountMap = " + hostNMountMap );
      return hostNMountMap;
   }

   @Override
   public void resetFvMountValidationStatistics() {
      synchronized(statusHash) {
         statusHash.clear();
      }
      HashMap urlToSiteStatusMap = (HashMap) _fvMountValidatorCache.get(FVMOUNTVALIDATOR_STATUS_CACHEKEY);
      if(urlToSiteStatusMap == null ) {
         return;
      }
		
      if(FvMountValidatorLockHelper.tryLockCreate () == false) {
         return;
      }
      try {
         synchronized(urlToSiteStatusMap) 
         {
            Iterator siteStatusIterator = urlToSiteStatusMap.values().iterator();
            while(siteStatusIterator.hasNext()) {
               FvMountValidatorStatusData fvMountValidatorPeriodicStatusData = (FvMountValidatorStatusData) siteStatusIterator.next();
               fvMountValidatorPeriodicStatusData.resetStatistics();
            }
            _fvMountValidatorCache.put(FVMOUNTVALIDATOR_STATUS_CACHEKEY, urlToSiteStatusMap);
         }
         FvMountValidatorCacheData fvMountValidatorData = getValidationData();
         synchronized(fvMountValidatorData) {
            fvMountValidatorData.lastResetTime = new Timestamp(System.currentTimeMillis()); 
            _fvMountValidatorCache.put(FVMOUNTVALIDATOR_DATA_CACHEKEY, fvMountValidatorData);
         }
      }
      finally {
         FvMountValidatorLockHelper.tryLockDelete();
      }
   }

   private static CompositeData toCompositeData(HashMap<MountInfo, List<FvMountStatus>> mountStatusMap) throws WTException{
      // Turns one site's status lists into CompositeData, with one String item per mount. Item
      // names and descriptions are "Host : " plus the host, " :: Mount : " plus the path string,
      // and the value joins each path's string value with " ; ". An empty list shows as UNKNOWN.
      // Returns null for an empty map or when the data cannot be built.
      logger.trace("In toCompositeData ");
      if (mountStatusMap == null || mountStatusMap.size() <= 0)  { 
         logger.debug(" mountStatusHash does not have information so returning null");
         return null;
      }
      int siz = mountStatusMap.size();
      Set<MountInfo> mntSet = null;
      ArrayList<String> mountStatusList = new ArrayList<String>();
      ArrayList<String> mount_name_list = new ArrayList<String>();
      if((mntSet = mountStatusMap.keySet()) != null) {
         SimpleType simpleType = SimpleType.STRING;
         Iterator<MountInfo> iterMountStatusInfo = mntSet.iterator();
         // Sized to the map and filled in iteration order, so the names, the types and the values
         // stay aligned index by index.
         OpenType [] mount_status_type = new OpenType[siz];
         int kk = 0;
         if ((iterMountStatusInfo != null) && iterMountStatusInfo.hasNext())
         {
            while ( iterMountStatusInfo.hasNext())
            {
               MountInfo director = (MountInfo) iterMountStatusInfo.next();
               String multiStatus = null;
               List<FvMountStatus> mntStatusList = mountStatusMap.get(director);
               boolean isfirst = true;
               Iterator<FvMountStatus> mntStatusIter = mntStatusList.iterator();
               while (mntStatusIter.hasNext())
               {
                  if (isfirst)
                  {
                     multiStatus = mntStatusIter.next().getStringValue();
                     isfirst = false;
                  }
                  else
                  {
                     multiStatus = multiStatus +" ; " + mntStatusIter.next().getStringValue();
                  }
               }
               if (multiStatus == null)
                  multiStatus = FvMountStatus.UNKNOWN.getStringValue();
               // MountInfo included host name: both paths and host_name
               String mntPaths = director.getMountPath();
               mount_name_list.add("Host : "+ director.getHostName() + " :: Mount : "+ mntPaths );
               mountStatusList.add(multiStatus);

               mount_status_type[kk++] = simpleType;
            }
         }
         try {
            if (mount_name_list.size() > 0)
               fvMountStatusDataType = new CompositeType(FvMountValidatorMBean.class.getName() + ".fvMountStatusDataType", "Mount_And_Validation_Status",
                                                         (String [])mount_name_list.toArray(new String[siz]), (String [])mount_name_list.toArray(new String[siz]),
                                                         mount_status_type);
         } catch(OpenDataException ode) {
            // A failure to build the type is thrown as ExceptionInInitializerError, while a
            // failure to build the data below is only logged and gives null.
            throw new ExceptionInInitializerError(ode);
         }
         try {
            if(fvMountStatusDataType != null && mount_name_list.size() > 0 && mountStatusList.size() > 0) {

               site_data = new CompositeDataSupport(fvMountStatusDataType, (String[])mount_name_list.toArray(new String[siz]), mountStatusList.toArray(new String[siz]) );
               return site_data;
            }
         } catch (OpenDataException ode) {
            logger.error(ode.getLocalizedMessage(), ode);
         }
      
      } // mntSet
      return null;

   }

   private synchronized CompositeData toOverAllCompositeData() throws WTException {
      // Builds CompositeData with one item per known site, named by site name, whose value is that
      // site's mount composite, or an empty String when it has none. Returns null until the cached
      // status map exists. The host map is rebuilt from the database if missing.
      logger.trace("In toOverAllCompositeData ");
      HashMap<String, FvMountValidatorStatusData> urlToSiteStatusMap = 
         (HashMap<String,FvMountValidatorStatusData>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_STATUS_CACHEKEY);
      HashMap<String, HashMap<FvHost,List<MountInfo>>> siteHosts = 
         (HashMap<String, HashMap<FvHost, List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
		
      if( urlToSiteStatusMap != null )	{			
         if (siteHosts == null)
         {
            logger.debug("siteHosts = " + siteHosts);
            // Brute force
            initMountInfo();
            siteHosts = (HashMap<String, HashMap<FvHost,List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
         }

         if (siteHosts == null)
            return null;

         synchronized (urlToSiteStatusMap) {
            Set hostsForSites = siteHosts.keySet();
            Set siteStatusSet = urlToSiteStatusMap.keySet();
            // retainAll works on the cached map's own key set, so status entries for sites that no
            // longer have host data are removed from that map.
            siteStatusSet.retainAll(hostsForSites);
            FvMountValidatorStatusData fhsd = null;
				
            logger.debug("urlToSiteStatusMap ==  " + urlToSiteStatusMap);
            int siz =urlToSiteStatusMap.size(); //mount status of all the sites
				
            Iterator siteStatusIterator = urlToSiteStatusMap.keySet().iterator();
            String siteURLString = null;
            Site site = null;
            ArrayList<String> mount_name_list = new ArrayList<String>();
		    ArrayList<Object> mount_status_list = new ArrayList<Object>();
			
            ArrayList<OpenType> mount_status_type_list = new ArrayList<OpenType>();
            while (siteStatusIterator.hasNext()) {
               siteURLString = (String) siteStatusIterator.next();
		      
               // A URL with no site any more is skipped entirely, so the composite holds only
               // sites that still exist.
               site = getSite(siteURLString);
               if ( site == null)
                  continue; // This is site now deleted
               String site_name_str = site.getName();
               mount_name_list.add(site_name_str);

               fhsd = (FvMountValidatorStatusData) urlToSiteStatusMap.get(siteURLString);
               CompositeData site_mount_status =null;
               if (fhsd != null)
               {
                  if (fhsd.siteStatusData != null) 
                  {
                     HashMap <FvHost, List<MountInfo>> mountForHost = siteHosts.get(siteURLString);
                     List<MountInfo> mntSet =new ArrayList<MountInfo>();
                     Iterator<List<MountInfo>> listIter = mountForHost.values().iterator();
                     while (listIter.hasNext() )
                     {
                        mntSet.addAll(listIter.next());
                     }
   			
                     // Statuses of mounts no longer in the site's host data are removed from the
                     // cached site data itself before the composite is built; this relies on
                     // MountInfo equality.
                     HashMap <MountInfo, List<FvMountStatus>> actualmntStatus = (HashMap<MountInfo, List<FvMountStatus>>) fhsd.siteStatusData;
                     Iterator entryIterator = actualmntStatus.keySet().iterator();
                     while (entryIterator.hasNext())
                     {
                        Object key = entryIterator.next();
                        if ( mntSet.contains(key ) == false )
                           entryIterator.remove();	
                     }  
                     site_mount_status = toCompositeData(fhsd.siteStatusData);
                  }
               }

               if ( site_mount_status != null  ) {

                  mount_status_list.add(site_mount_status);
                  mount_status_type_list.add(site_mount_status.getCompositeType());
							
               }
               else { // no status available, use an empty string
                  mount_status_list.add( "" );
                  mount_status_type_list.add(SimpleType.STRING);

               }
            } // while loop
            logger.debug("site_name_arr :: " + 	mount_name_list.toString() + " mount_status_arr :: " + mount_status_list.toString());
            // Resized to the sites actually kept, so that names, types and values match even after
            // deleted sites were skipped.
            siz = mount_name_list.size();
            try {
               if (mount_name_list.size() > 0)
                  fvMountOverallStatusDataType = new CompositeType(FvMountValidatorMBean.class.getName() + ".fvMountOverallStatusDataType", "Mount_And_Validation_Status",
                                                                   (String [])mount_name_list.toArray(new String[siz]), (String [])mount_name_list.toArray(new String[siz]),
                                                                   ((OpenType[])mount_status_type_list.toArray(new OpenType[siz])));
            } catch(OpenDataException ode) {
               throw new ExceptionInInitializerError(ode);
            }
            try {
               if(fvMountOverallStatusDataType != null && mount_name_list.size() > 0 && mount_status_list.size() > 0) {
                  return new CompositeDataSupport( fvMountOverallStatusDataType, (String[]) (mount_name_list.toArray(new String[siz])), mount_status_list.toArray(new Object[siz]));
               }
            } catch (OpenDataException ode) {
               logger.error(ode.getLocalizedMessage(), ode);
            }
         }

      }

      return null; 
   }

   @Override
   public CompositeData getOverAllFvMountValidationStatus () throws Exception {
      return toOverAllCompositeData();
   }
	
   @Override
   public CompositeData getOverAllFvMountValidationStatus (boolean forceRefreFromCache) throws Exception {
      // With true, a validation of all sites is attempted first; it still needs a positive
      // interval and the cluster lock, and otherwise only cached data is returned.
      if(forceRefreFromCache) {
         performMountValidationAndUpdate(forceRefreFromCache);
      }
      return toOverAllCompositeData();
   }
	
   @Override
   public CompositeData getFvMountValidationStatus (String siteURLString, boolean forceRefreFromCache) throws Exception
   {
	
      // With forceRefreFromCache, the one site is validated through validateFvMounts, which
      // replaces its cached statuses. The result is always built from this server's statusHash,
      // not from the cache, and is null when this server holds no statuses for the URL.
      if (forceRefreFromCache)
      {		
         HashMap<String, HashMap<FvHost,List<MountInfo>>> siteHosts = 
            (HashMap<String, HashMap<FvHost,List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
						
         if (siteHosts == null)
         {
            logger.debug(" siteHosts = " + siteHosts);
            // Brute force
            initMountInfo();
            siteHosts = (HashMap<String, HashMap<FvHost,List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
         }

         HashMap<FvHost, List<MountInfo>>  hostMounts= siteHosts.get(siteURLString);
         if (hostMounts != null)
            validateFvMounts(hostMounts, true);
      }
		
      HashMap<MountInfo, List<FvMountStatus>>mountStatusMap = null;

      synchronized(statusHash) {
         mountStatusMap = statusHash.get(siteURLString);
      }
	    
      if ( mountStatusMap != null )
      {
         synchronized(mountStatusMap) {	 
            return toCompositeData(mountStatusMap);
         }
      }
      return null;

   }
	/**
	 * convert the host,Mount info to hostName,Mount info list
	 * @param hostMounts
	 * @return
	 */
   private static HashMap<String, List<MountInfo>> transformMap(HashMap<FvHost, List<MountInfo>> hostMounts) {
      // Re-keys the map by host name, keeping the same mount lists. Hosts with equal names
      // collapse into one entry, and the last one iterated wins.
      HashMap<String, List<MountInfo>> hostNameMounts = new HashMap<String, List<MountInfo>>();
      Iterator<FvHost> keyIter = hostMounts.keySet().iterator();
      while ( keyIter.hasNext())
      {
         FvHost tmp = keyIter.next();
         hostNameMounts.put(tmp.getHostName(),hostMounts.get(tmp));
      }			
      return hostNameMounts;
   }
	

   private final class ValidateAllSitesTask implements Runnable {
      /**
       * Body of each periodic run. It forces validation when the cache has no status map yet, so
       * the first run does not wait for the interval. Exceptions are logged so they do not leave
       * the task.
       */
      public void run() {
         try
         {
            logger.trace("ValidateAllSitesTask.run");
            performMountValidationAndUpdate(_fvMountValidatorCache.get(FVMOUNTVALIDATOR_STATUS_CACHEKEY)==null);
            logger.trace("ValidateAllSitesTask.run complete");
         }
         catch(Exception e)
         {
            logger.warn("Exception prevented periodic mount validation", e);
         }
      }
   }

   private final PeriodicTaskSupport validateAllSitesTask =
         new PeriodicTaskSupport(getClass().getName() + ".timer", true,
               300, 120, true)
   {
         // Each scheduled execution gets a new ValidateAllSitesTask from here.
         protected Runnable createTask()
         {
            return new ValidateAllSitesTask();
         }
   };
   
   private void performMountValidationAndUpdate(boolean forceRefreFromCache) throws Exception
   {
      // Validation runs only with a positive interval, when it is forced or the interval has
      // passed, and when tryLockCreate succeeds. For example, with an interval of 86400 and a last
      // run 36000 seconds ago, an unforced call does nothing. The task is then rescheduled with no
      // first delay and the current interval, so an interval change takes effect.
      boolean performvalidation =  getValidationData().validationInterval > 0 &&
         ((forceRefreFromCache == true) || isReadyForValidation());
      logger.trace("Value of performvalidation" + performvalidation );
      if(performvalidation && (FvMountValidatorLockHelper.tryLockCreate () == true) )
      {
         try
         {
            logger.trace("Starting validateAllSites........");
            validateAllSites();
            logger.trace("Done validateAllSites");
         }
         finally 
         {
            FvMountValidatorLockHelper.tryLockDelete();
         }
      }
      int validationInterval = getValidationData().validationInterval;
      validateAllSitesTask.setFirstExecutionDelaySeconds(0);
      validateAllSitesTask.setTaskIntervalSeconds(validationInterval);
   }

   private boolean isReadyForValidation() throws Exception {
      FvMountValidatorCacheData fvMountValidatorData = getValidationData();
      boolean ready = false;
      synchronized(fvMountValidatorData) {
         // Compares elapsed milliseconds with the interval in seconds times 1000. For example, an
         // interval of 3600 needs more than 3,600,000 ms since the last run; a last time of 0, as
         // on fresh data, is always ready.
         ready = ((System.currentTimeMillis() - fvMountValidatorData.lastValidationTimeMillis) > (fvMountValidatorData.validationInterval * 1000L));
      }
      return ready;
   }

   /**
    * Serializable because it is stored in the cache. lastValidationTimeMillis starts at 0 and
    * validationInterval is in seconds, where zero or less turns periodic validation off.
    */
   private static final class FvMountValidatorCacheData implements java.io.Serializable {
      long lastValidationTimeMillis;
      int validationInterval;
      Timestamp lastResetTime;
      FvMountValidatorCacheData ( ) {
         lastResetTime = new Timestamp(System.currentTimeMillis());
      }
   }

   /**
    * A last time of 0 gives a Date at the epoch, which means no validation has been recorded yet.
    */
   public Date getLastValidationTime() {
      Date lastValidationDate = null;
      FvMountValidatorCacheData fvMountValidatorData = getValidationData();
      if ( fvMountValidatorData != null )
      {
         lastValidationDate = new Date(fvMountValidatorData.lastValidationTimeMillis);
      }
      return lastValidationDate;
   }

   /**
    * CacheManager subclass that stores the validator's entries together with the last notification
    * time and the notification interval in hours, both kept under their own keys.
    */
   public static final class FvMountValidatorCache extends CacheManager {

      private static final String MOUNT_VALIDATION_NOTIFIED = "MOUNT_VALIDATION_NOTIFIED";
      static final String MOUNT_VALIDATION_NOTIFICATION_INTERVAL = "MOUNT_VALIDATION_NOTIFICATION_INTERVAL";
      private static final long DEFAULT_notifyIntervalHours = 24;
      private static long notifyIntervalHours = 24;
      private static final long msInHour = 3600000;

      /**
       * Reads wt.fv.mountValidationNotifyIntervalHours. A value that is not a number, or is
       * negative, falls back to 24 hours, and the result is stored through
       * setNotificationInterval.
       */
      public FvMountValidatorCache() throws RemoteException, WTException {
         String notifyIntervalHrs;
         try {
            WTProperties prop = WTProperties.getLocalProperties();
            notifyIntervalHrs = prop.getProperty("wt.fv.mountValidationNotifyIntervalHours",
                                                 ""+DEFAULT_notifyIntervalHours);
            try{
               notifyIntervalHours = Long.parseLong(notifyIntervalHrs);
            }
            catch(NumberFormatException ne) {
               logger.error("Value for \"wt.fv.mountValidationNotifyIntervalHours\" is ["+notifyIntervalHrs+"]. Not a valid number. Setting to default.", ne);
               notifyIntervalHours = DEFAULT_notifyIntervalHours;
            }
            if( notifyIntervalHours < 0 ){
               logger.warn("Value for \"wt.fv.mountValidationNotifyIntervalHours\" is a negative number. Setting to default.");
               notifyIntervalHours = DEFAULT_notifyIntervalHours;
            }
            setNotificationInterval(""+notifyIntervalHours);
            logger.debug("Property \"wt.content.quarantineNotifyIntervalHours\"="+notifyIntervalHours);
         } catch (IOException e) {
            throw new WTException(e);
         }
      }


      public boolean isPastNotifyInterval () {
         logger.trace(" In isPastNotifyInterval" );
         boolean ret_value = false;
         Date lastNotifiedDate = (Date)get(MOUNT_VALIDATION_NOTIFIED);
         if (lastNotifiedDate == null) {
            ret_value = true;
         }else {
            // True when no notification was ever recorded, or when the last one plus the interval
            // in hours, at 3,600,000 ms per hour, lies in the past. For example, after a
            // notification at time t with 24 hours, it turns true once now exceeds t plus
            // 86,400,000.
            if ((lastNotifiedDate.getTime()+((getNotificationInterval())*msInHour)) < 
                (System.currentTimeMillis())) {
		   ret_value = true;
            }
         }
         logger.debug(" return value "+ ret_value);
         return ret_value;
      }

      /**
       * Records now as the last notification time; sendNotification calls it, and
       * isPastNotifyInterval measures from it.
       */
      public void setNotified() {
         Date today = new Date(System.currentTimeMillis());
         logger.debug(" Setting the mount validation notifed with "+today  );
         put(MOUNT_VALIDATION_NOTIFIED, today);
      }

      public void clearNotified(){
         logger.debug(" clearing the MOUNT_VALIDATION_NOTIFIED" );
         remove(MOUNT_VALIDATION_NOTIFIED);
      }

      public void setNotificationInterval ( String value ) {
         logger.trace(" In setNotificationInterval with " + value );
         synchronized (this)
         {
            // A value that is not a number falls back to 24 hours. The hours are stored as a Long,
            // which getNotificationInterval unboxes.
            long notifyIntervalHrs = DEFAULT_notifyIntervalHours;
            try{
               notifyIntervalHrs = Long.parseLong(value);
            }
            catch(NumberFormatException ne) {
               logger.error("Value for \"wt.fv.mountValidationNotifyIntervalHours\" is ["+value+"]. Not a valid number. Setting to default.", ne);
               notifyIntervalHrs = DEFAULT_notifyIntervalHours;
            }
            logger.debug("notifyIntervalHrs "+ notifyIntervalHrs);
            put(MOUNT_VALIDATION_NOTIFICATION_INTERVAL, new Long(notifyIntervalHrs));
         }
         return;
      }

      public long getNotificationInterval() {
         // Returns 24 hours when nothing has been stored under the interval key.
         Object intervalHrs = get(MOUNT_VALIDATION_NOTIFICATION_INTERVAL);
         if (intervalHrs == null) {
            intervalHrs = new Long(DEFAULT_notifyIntervalHours);
         }
         return ((Long)intervalHrs).longValue();
      }
   }

   /**
    * Do the mount validation for all sites. When there is more than one site,
    * the sites are validated on a small thread pool that grows while work remains.
    * @throws Exception
    */
   protected void validateAllSites() throws Exception
   {
      // Validates every site found in the cached host data, which is rebuilt if missing. With more
      // than one site, each runs as a PeriodicMountValidator on an executor that grows while work
      // remains; a single site runs on the calling thread. The shared status map is then stored in
      // the cache and the last validation time recorded.
      HashMap<String, HashMap<FvHost, List<MountInfo>>> siteHosts = (HashMap<String,HashMap<FvHost,List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
      if (siteHosts == null)
      {
         logger.debug(" siteHosts = " + siteHosts );
         // Brute force
         initMountInfo();
         siteHosts = (HashMap<String, HashMap<FvHost, List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
      }
      Set sites = siteHosts.keySet();
      int poolSize = siteHosts.size();
      HashMap<String, FvMountValidatorStatusData> urlToSiteStatusMap = (HashMap<String, FvMountValidatorStatusData>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_STATUS_CACHEKEY);
      if(urlToSiteStatusMap == null ) {
         urlToSiteStatusMap = new HashMap<String, FvMountValidatorStatusData> ();
      }
		
      synchronized (urlToSiteStatusMap) {

         // Sites no longer in the host data are removed from the status map before validation.
         urlToSiteStatusMap.keySet().retainAll(sites); // Remove any sites not existing
		
      }

      if ( poolSize > 1)
      {
         synchronized (mountValidateAllSitesLock)
         {
            ThreadPoolExecutor localExecutor = null;
            synchronized(this)
            {
               // The stored executor is taken and the field set to null while it is in use, so
               // onStop and other runs do not use it at the same time. Without one, a new
               // single-thread executor is made.
               localExecutor = executor;
               if(localExecutor == null)
               {
                  localExecutor =
                        new ThreadPoolExecutor(1, 1, 0L,
                              TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                              THREAD_FACTORY);
               }
               else
               {
                  executor = null;
               }
            }
            try
            {
               // The latch counts one per site, and every PeriodicMountValidator counts it down
               // even on failure, so the waits below always end.
               CountDownLatch countDownLatch = new CountDownLatch(poolSize);
               Iterator siteIter = sites.iterator(); 
               String SiteURLString = null;
               while ((siteIter != null) && siteIter.hasNext())
               {
                  SiteURLString = (String) siteIter.next();
                  // Spawn Threads here
                  PeriodicMountValidator olpr = null;
                  olpr = new PeriodicMountValidator(SiteURLString, countDownLatch, urlToSiteStatusMap);
                  localExecutor.submit(olpr, null);
               }
               // Growth schedule: wait 750 ms; if more than one site remains, use 2 threads and
               // wait 750 ms more; if more than 2 remain, grow to that count, capped at 4; then
               // wait for all. For example, with 5 of 6 sites left the pool grows to 4, and with 3
               // left it grows to 3.
               long countWaitTime = 750; //.75 sec total wait for first set of mount validations
               if (!countDownLatch.await(countWaitTime, TimeUnit.MILLISECONDS))
               {
                  /** the pool is still busy, expand the pool size **/
                  // If there are remaining items elsewhere (not currently running)
                  // start up a 2nd thread
                  if(countDownLatch.getCount() > 1 ) // Each thread decrements the count after finishing up
                  {
                     localExecutor.setMaximumPoolSize(2);
                     localExecutor.setCorePoolSize(2);
                     if (!countDownLatch.await(countWaitTime, TimeUnit.MILLISECONDS))
                     {
                        long countLeft = countDownLatch.getCount();
                        int maxthreads =1;
                        if(countLeft > 2)
                        {
                           if (countLeft < MAX_FVMOUNTVALIDATOR_THREADS)
                              maxthreads = (int)countLeft; // Guranteed to be safe
                           else
                              maxthreads = MAX_FVMOUNTVALIDATOR_THREADS;
							
                           localExecutor.setMaximumPoolSize(maxthreads);
                           localExecutor.setCorePoolSize(maxthreads);
                        }
                        countDownLatch.await();
                     } // if tryAwait
                  } // > 1
                  else
                  {
                     // Exactly one site remains; it is already running on the single thread, so
                     // the pool is not enlarged.
                     countDownLatch.await();
                  }

               } // if tryAwait
            } 
            finally
            {
               // The pool goes back to one thread and is kept for the next run only if no other
               // executor was stored and the MBean is still started; otherwise it is shut down.
               localExecutor.setCorePoolSize(1);
               localExecutor.setMaximumPoolSize(1);
               synchronized(this)
               {
                  if (executor == null && isStarted())
                  {
                     executor = localExecutor;
                  }
                  else
                  {
                     localExecutor.shutdown();
                  }
               }
            }
         } // end synchronized
      }
      else
      {
         // One site, or none, runs inline without the pool or the latch.
         Iterator<String> siteIter = sites.iterator(); 
         while ((siteIter != null) && siteIter.hasNext())
         {
            validateMountStatsAndNotify(siteIter.next(),urlToSiteStatusMap);
         }
      }

      synchronized (urlToSiteStatusMap) {
         _fvMountValidatorCache.put(FVMOUNTVALIDATOR_STATUS_CACHEKEY, urlToSiteStatusMap);
      }


      FvMountValidatorCacheData fvMountValidatorData = getValidationData();
      synchronized(fvMountValidatorData) {
         // The time is recorded after all sites finish; isReadyForValidation measures the next
         // interval from here.
         fvMountValidatorData.lastValidationTimeMillis = System.currentTimeMillis();
         _fvMountValidatorCache.put(FVMOUNTVALIDATOR_DATA_CACHEKEY, fvMountValidatorData);
      }		

   }

   private static final class FvMountValidatorStatusData extends FvMountValidatorPeriodicStatusData
   {
      FvMountValidatorStatusData(String siteUrl)
      {
         super(siteUrl);
      }
      /**
       * Synchronized on the status data, matching the lock updateMountStatusInCachedMap takes on
       * the same object before it clears or merges.
       */
      private synchronized void resetStatistics()
      {
         siteStatusData.clear();
      }
   }
   /**
    * Serializable because it travels inside the cached status map. siteName holds the site URL it
    * was created with, and siteStatusData maps each mount to its per-path statuses.
    */
   private static class FvMountValidatorPeriodicStatusData implements java.io.Serializable
   {
      String siteName;
      HashMap<MountInfo, List<FvMountStatus>>siteStatusData;
      FvMountValidatorPeriodicStatusData(String siteUrl)
      {
         siteName = siteUrl;
         siteStatusData = new HashMap<MountInfo, List<FvMountStatus>>();
      }
      public String toString()
      {
         StringBuilder statusDataBuffer= new StringBuilder(" SiteName "+ siteName);
         statusDataBuffer.append(", statusData=");
         statusDataBuffer.append(siteStatusData);
         return statusDataBuffer.toString();
      }
   }

   /**
    * Calls mount validation for a given site and Notifies for a all mounts not valid if needed
    * @param SiteURLString
    * @throws Exception
    */
   private void validateMountStatsAndNotify(String SiteURLString, HashMap<String,FvMountValidatorStatusData> urlToSiteStatusMap) throws Exception
   {
      // Validates one site and may notify. It ensures the site's statusHash entry, runs
      // validateMountsInternal under that entry's lock, replaces the site's statuses in the shared
      // map, and sends a notification when any mount is not VALID and the notify interval has
      // passed. Sites without cached mounts are skipped.
      if (logger.isTraceEnabled ())
         logger.trace(" siteURLString " + SiteURLString + " urlToSiteStatusMap "  + urlToSiteStatusMap );
      HashMap<String, HashMap<FvHost,List<MountInfo>>> siteHosts = (HashMap<String,HashMap<FvHost,List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);		
      if (siteHosts == null)
      {
         logger.debug(" siteHosts = " + siteHosts );
         // Brute force
         initMountInfo();
         siteHosts = (HashMap<String, HashMap<FvHost, List<MountInfo>>>)_fvMountValidatorCache.get(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
      }

      Site site = getSite(SiteURLString);
      String site_name_str = site.getName();
      logger.debug(" site_name_str " + site_name_str);
		
      Long siteID = new Long(PersistenceHelper.getObjectIdentifier(site).getId());
      if(logger.isDebugEnabled())
      {
         logger.debug("Site ID "+ siteID + " Site Name " + site_name_str);
      }

      HashMap<FvHost, List<MountInfo>> mntNhostInfoHash = siteHosts.get(SiteURLString);
      if (mntNhostInfoHash != null )
      {
			
         int mCount = NO_MOUNT_TO_VALIDATE; // Initialize to 0 - no mounts to delete / insert
         HashMap<MountInfo, List<FvMountStatus>>mntStatusHash = null;

         synchronized(statusHash) {
            mntStatusHash = statusHash.get(SiteURLString);
            if(mntStatusHash == null) {
               mntStatusHash = new HashMap<MountInfo, List<FvMountStatus>>();
               statusHash.put(SiteURLString, mntStatusHash);
            }
         }

         synchronized(mntStatusHash) {
            mCount = validateMountsInternal(site, mntNhostInfoHash, mntStatusHash);
            synchronized (urlToSiteStatusMap) {
               updateMountStatusInCachedMap(SiteURLString, mntStatusHash,urlToSiteStatusMap,true);
            } // End Synchronized block

            // mCount below zero means at least one collapsed status is not VALID. The notification
            // carries the collapsed statuses, including UNKNOWN for mounts never validated.
            if (( mntStatusHash.size() > 0 ) && (mCount < 0))// some mounts are invalid
            {
               logger.debug("some mounts are invalid : mCount = " + mCount);
               if( _fvMountValidatorCache.isPastNotifyInterval() == true ){
                  logger.debug( " shouldFireNotification " + true );
                  sendNotification(site.getName(), getMountStatusForDBPopulation(mntStatusHash,true) );
               }
            }
         }

      }
   }

   private void sendNotification(String site_name_str,HashMap <MountInfo,FvMountStatus> mountStatusMap) {
      if (logger.isTraceEnabled())
         logger.trace(" In sendNotification with " + site_name_str + " mount_status_map " + mountStatusMap );
      // Only statuses that are not VALID go into the notification, as the map's string form in the
      // user data. The message comes from the resource bundle with the site name filled in, and
      // setNotified then starts a new interval.
      HashMap<MountInfo,FvMountStatus> invalidMountStatusMap = new HashMap<MountInfo,FvMountStatus>();
      Iterator<MountInfo> itr = mountStatusMap.keySet().iterator();
      MountInfo director ;
      Object status;
      while(itr.hasNext()){
         director = (MountInfo) itr.next();
         status = mountStatusMap.get(director);
         if ( status.equals(FvMountStatus.VALID) == false) { 
            invalidMountStatusMap.put(director,(FvMountStatus)status); // only put invalid mount status
         }
      }
      final Notification n = new Notification(NOT_VALID_MOUNT_NOTIF_TYPE, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(),
                                              MBeanUtilities.formatMessage(WTMessage.getLocalizedMessage(RESOURCE_STR, "46", null), 
                                                                           new Object[]{site_name_str}));
      n.setUserData(invalidMountStatusMap.toString());
      logger.debug(" sending notification "+n );
      notificationEmitter.sendNotification(n);
      logger.debug(" setting notification sent" );
      _fvMountValidatorCache.setNotified();
   }

   final class PeriodicMountValidator implements Runnable
   {

      /**
       * Site URL, despite the field name; it is passed to validateMountStatsAndNotify.
       */
      private final String siteName;
      private final CountDownLatch countDownLatch;
      private final HashMap<String, FvMountValidatorStatusData> urlToSiteStatusMap;
      PeriodicMountValidator(String siteURLString,CountDownLatch cLatch,HashMap<String, FvMountValidatorStatusData> urlToSiteStatusHash )
      {
         siteName =siteURLString;
         countDownLatch = cLatch;
         urlToSiteStatusMap = urlToSiteStatusHash;
      }
		
      public void run ()
      {
         try
         {
            validateMountStatsAndNotify(siteName,urlToSiteStatusMap);
         }
         catch(Exception e)
         {
            logger.error("Exception occured while pinging site",e);
         }
         finally
         {
            // Counting down in finally keeps validateAllSites from waiting forever on a site whose
            // validation threw.
            countDownLatch.countDown();
         }		
      }
   }
   @Override
   protected void onStart()
   {
      // Starts the periodic task unless StandardInterSvrComService.ULTRA_LIGHT is set, then makes
      // this started instance the singleton.
      super.onStart();
      if(StandardInterSvrComService.ULTRA_LIGHT == false) {
         logger.debug(" Starting Periodic MountValidation ");
         validateAllSitesTask.start();
      }
      else
      {
         logger.debug(" Skipping Periodic MountValidation ");
      }
      fvMountValidator = this;
   }

   @Override
   protected void onStop()
   {
      // Stops scheduling first, then shuts down the executor stored for reuse. An executor in use
      // by a running validateAllSites is shut down by that run, because isStarted no longer holds.
      validateAllSitesTask.stop();
      if(executor != null)
      {
         executor.shutdown();
         executor = null;
      }
      super.onStop();
   }

   /**
    * Update the HostData, to pick up infomation for new servers
    * @param value
    */
   protected void setConfigurationChanged(boolean value)
   {
      // Dropping the host data makes the next validation or status read rebuild it through
      // initMountInfo, picking up new servers and mounts.
      if(value == true)
         _fvMountValidatorCache.remove(FVMOUNTVALIDATOR_HOSTDATA_CACHEKEY);
   }

   @Override
   public int getFvMountValidationIntervalSeconds()
   {
      return getValidationData().validationInterval;
   }

   @Override
   public void setFvMountValidationIntervalSeconds(int seconds) throws Exception
   {
      // Refused when the wt.fv.fvMountValidator.validationInterval property is -1, or when the
      // properties cannot be read, since the default then stays -1. Otherwise the new seconds are
      // cached and the task is rescheduled; for example, 3600 validates hourly, and zero or less
      // makes performMountValidationAndUpdate skip validation.
      int defAllowedInterval = -1;
      try
      {
         WTProperties wtProps = WTProperties.getLocalProperties (); 
         defAllowedInterval = wtProps.getProperty("wt.fv.fvMountValidator.validationInterval",86400);
      }
      catch(IOException t)
      {
         logger.error("Error in setFvMountValidationIntervalSeconds", t);
      }
      if(defAllowedInterval == -1)
      {
         throw new Exception("wt.fv.fvMountValidator.validationInterval is set to -1 using wt.properties. Hence cannot set the value other than -1.");
      }
      FvMountValidatorCacheData fvMountValidatorData = getValidationData();
      synchronized(fvMountValidatorData) {
         fvMountValidatorData.validationInterval = seconds;
         _fvMountValidatorCache.put(FVMOUNTVALIDATOR_DATA_CACHEKEY, fvMountValidatorData);
         validateAllSitesTask.setTaskIntervalSeconds(seconds);
	}
   }

  @Override
  public long getFvMountValidationNotificationIntervalHour() {
	 return _fvMountValidatorCache.getNotificationInterval();
  }

  @Override
  public void setFvMountValidationNotificationIntervalHour(long newVal) {
     // Stored through the cache as a decimal string and parsed back, so any long value is kept as
     // given.
     _fvMountValidatorCache.setNotificationInterval(""+newVal);
  }

	
  @Override
  public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws ListenerNotFoundException {
     logger.debug("[Second] In removeNotificationListener with "+ listener);
	 notificationEmitter.removeNotificationListener(listener, filter, handback);
  }

  @Override
  public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws IllegalArgumentException {
     logger.debug(" In addNotificationListener with "+ listener );
	 // Listeners receive the notifications that sendNotification fires through the shared
	 // broadcaster.
	 notificationEmitter.addNotificationListener(listener, filter, handback);
  }

  @Override
  public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
     logger.debug("[First] In removeNotificationListener with "+ listener);
	 notificationEmitter.removeNotificationListener(listener);
  }

  @Override
  public MBeanNotificationInfo[] getNotificationInfo() {
	 // Returns the shared descriptor array itself, not a copy.
	 return QUARANTINE_CONTENT_NOTIFICATION_INFO ;
  }


}
