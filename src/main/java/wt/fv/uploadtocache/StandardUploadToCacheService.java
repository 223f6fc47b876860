/*
 * Reserves vault storage for files that clients will upload or that the server pulls from URLs,
 * and returns descriptors that carry the reserved stream ids, file names and a signed upload URL.
 * Each descriptor path picks a site: the preferred site, a nearby healthy site, or the local site.
 * It then finds an enabled vault and its active folder on that site, checks upload access, and
 * creates one stored item per file, either in bulk or one at a time as a server property selects.
 * Most paths turn access enforcement off and restore the saved setting in a finally block. Static
 * settings read at class load choose bulk creation, pull retry counts and waits, and whether
 * cached content is queued for revaulting when a transaction commits, through a transaction
 * listener and a processing queue.
 */
package wt.fv.uploadtocache;

import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessHelper;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.FvFraction;
import wt.content.HolderToContent;
import wt.content.StandardContentService;
import wt.content.Streamed;
import wt.content.StreamedToFvFractionLink;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fv.FileFolder;
import wt.fv.FileNameUSNPool;
import wt.fv.FvException;
import wt.fv.FvItem;
import wt.fv.FvProperties;
import wt.fv.FvVault;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.StreamIdPool;
import wt.fv.Vault;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.master.PreferencesModel;
import wt.fv.master.RedirectDownload;
import wt.fv.master.StandardMasterService;
import wt.httpgw.GatewayURL;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.intersvrcom.SiteProximity;
import wt.intersvrcom.StandardInterSvrComService;
import wt.intersvrcom.StringAuthenticationHelper;
import wt.intersvrcom.URLAuthenticator;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.pds.StatementSpec;
import wt.pom.ObjectIsStaleException;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Server-side service whose public methods are reached through UploadToCacheService. Apart from
 * the static configuration and the revault queue, it keeps no state between calls. Every method
 * works from its arguments and from database queries.
 */
public class StandardUploadToCacheService extends StandardManager implements UploadToCacheService, Serializable {

    /**
     * Resource bundle name passed to LogHelper.userError together with a message key, for example
     * "9" or "10".
     */
    private static final String RESOURCE = "wt.fv.uploadtocache.uploadtocacheResource";
    private static final String CLASSNAME = StandardUploadToCacheService.class.getName();

    /**
     * Gateway class named both in the URL path and in the "mk" query parameter of every upload URL
     * built here.
     */
    private static final String UPLOAD_HELPER_CLASS = "wt.fv.uploadtocache.DoUploadToCache_Server";
    /**
     * Method names handed to GatewayURL.buildPathInfo. createURLToCacheContent chooses among the
     * replica and master cache and check variants, and getUploadToCacheURL uses the multipart one.
     */
    private static final String UPLOAD_TO_REPLICA_CACHE_METHOD = "doUploadToChache_Replica";
    private static final String UPLOAD_TO_MASTER_CACHE_METHOD = "doUploadToChache_Master";
    private static final String MULTIPART_UPLOAD_METHOD="doMultiPartUploadToCache_Server";
    private static final String UPLOAD_TO_REPLICA_CHECK_METHOD = "checkUploadToChache_Replica";
    private static final String UPLOAD_TO_MASTER_CHECK_METHOD = "checkUploadToChache_Master";


    /**
     * Read by getSafeFolderPath to cut a folder path at its first separator. It is not final,
     * because setMirrorMountPathSeparator can replace it for the whole class.
     */
    private static String MIRROR_MOUNT_PATH_SEPARATOR = ";";

      // Special transaction listener which revaults cached content if the corresponding transaction commits.
      private static final String REVAULT_CACHEDITEMS_TRANSACTION_LISTENER = "revaultCachedItemsListener";
      /**
       * Name used both to look up and to create the processing queue that receives revault entries
       * from RevaultCachedContentListener.notifyCommit.
       */
      private static final String REVAULT_CACHEDITEMS_QUEUE_NAME = "RevaultCacheQueue";

      // Defines whether a transaction should be created and transaction listener installed for revaulting newly cached items.
      private static boolean REVAULT_CACHEDITEMS_ON_COMMIT = true;

      // The queue to which cached items are added.  It is serviced by the StandardFvService.
      private static ProcessingQueue revaultQueue = null;

      /**
       * When true, getCacheDescriptor, createAndSetFiles, getContentCacheDescriptor and the
       * createMultiple methods store all items in one collection call. Otherwise they save and
       * refresh each item on its own.
       */
      private static boolean USE_FVITEMS_STORED_PROCEDURE = true; // By default, items are created and stored in bulk.

      /**
       * Pull retry settings for getContentCacheDescriptor. RETRY_PULL_WAIT is in seconds and is
       * multiplied by 1000 before Thread.sleep.
       */
      private static int RETRY_PULL_ATTEMPTS = 0;
      private static int RETRY_PULL_WAIT = 0;

      
      static {
          // Runs once per class load. Any failure, including an unreachable queue, is printed and
          // swallowed so the class still loads; the fields then keep the defaults they had when
          // the failure happened.
          try {
                 WTProperties props = WTProperties.getServerProperties();
          REVAULT_CACHEDITEMS_ON_COMMIT = props.getProperty("wt.fv.uploadtocache.revaultOnCommit", true);
          USE_FVITEMS_STORED_PROCEDURE = props.getProperty("wt.fv.uploadtocache.multiItemStore", true);
          RETRY_PULL_ATTEMPTS = props.getProperty("wt.fv.uploadtocache.retryPullAttempts", 3);
          RETRY_PULL_WAIT = props.getProperty("wt.fv.uploadtocache.retryPullWait", 60);

                 // The queue is needed only when revault-on-commit is enabled, so revaultQueue
                 // stays null otherwise.
                 if (REVAULT_CACHEDITEMS_ON_COMMIT) {
                     // Enforcement is switched off while the queue is read or created, and the
                     // saved flag is restored in finally even when getQueue or createQueue throws.
                     boolean bAccessEnabledSav = SessionServerHelper.manager.setAccessEnforced(false);
                     try {
                         revaultQueue = QueueHelper.manager.getQueue(REVAULT_CACHEDITEMS_QUEUE_NAME);
                         // The queue is created only when the lookup finds none. createQueue
                         // itself copes with another server creating it at the same moment.
                         if (revaultQueue == null) revaultQueue = createQueue(REVAULT_CACHEDITEMS_QUEUE_NAME, true);
                     } finally {
                         SessionServerHelper.manager.setAccessEnforced(bAccessEnabledSav);
                     }
                 }
             } catch (Throwable ex) {
                 System.err.println("Error initializing " + StandardUploadToCacheService.class.getName());
                 ex.printStackTrace(System.err);
             }    
     }

      
    /**
     * Returns the runtime class name so the service manager registers this implementation under
     * its own name.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns a stream over the bytes of a stored item, whether its vault is on this server or on
     * a remote site.
     */
    public static InputStream getMasteredItemInputStream(StoredItem aStoredItem)  throws WTException {
        // The download check runs while access enforcement is still in its normal state, before it
        // is turned off for the vault read below.
        StandardContentService.checkDownloadAccess(aStoredItem.getPersistInfo().getObjectIdentifier().getId());
    	
        InputStream instrm = null;
        
        // Reading through the vault item classes needs enforcement off. The saved flag comes back
        // in finally, so a failed retrieval does not leave it disabled.
        boolean secRes = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // isLocal chooses the reader: LocalVaultItem for content on this server,
            // RemoteVaultItem for content that must be fetched from another site.
            if(aStoredItem.isLocal()){
                instrm = new LocalVaultItem(aStoredItem).retrieveStream();
            } else {
                instrm = new RemoteVaultItem(aStoredItem).retrieveStream();
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(secRes);        
        }
        return instrm;
    }

    /**
     * Factory used by the service framework. The object is initialized before it is returned, so
     * callers never see an uninitialized manager.
     */
    public static StandardUploadToCacheService newStandardUploadToCacheService()
            throws WTException {
        StandardUploadToCacheService result = new StandardUploadToCacheService();
        result.initialize();
        return result;
    }


    /**
     * Shortest form: no master cache fallback, not a migrator call, and no holders for the access
     * check. It can return null when no cache site or folder is found.
     */
    public CacheDescriptor getCacheDescriptor(int file_number) throws WTException {
        return getCacheDescriptor(file_number, false, false, false , null );
    }
 
    public CacheDescriptor getCacheDescriptor(int file_number, WTCollection contentHolderCol) throws WTException {
        return getCacheDescriptor(file_number, false, false, false , contentHolderCol );
    }

   
    /**
     * Attaches a file record to the document found by number and hands the cached content
     * descriptor to the content service to store against it.
     */
    public void clientUpdateContent(String documentNumber, String filename, CachedContentDescriptor contentDescription) throws WTException,
            PropertyVetoException {
        // Get document by number
        WTDocument document = queryDocument(documentNumber);
        // An unknown document number is not an error here. The method just returns without
        // creating anything.
        if (document == null) {
            return;
        }
        // Create new application data for the document
        ApplicationData applicationData = ApplicationData.newApplicationData(document);
        applicationData.setDescription("Test document for CCS project");
        applicationData.setFileName(filename);
        ContentServerHelper.service.updateContent(document, applicationData, contentDescription);
    }
    

 
    /**
     * Lists every replica-mastered item stored in replica folders mounted on hosts of the named
     * site, as backup file descriptors.
     */
    public Vector findBackupFileListForSite(String site_name) throws WTException {
        /*do find operation, and get list of BackupFileDesc*/
        wt.intersvrcom.Site site_sel =null;
        // The site is picked by exact name, and the first matching site from getAllSites wins.
        Enumeration myEnum_site = wt.intersvrcom.InterSvrComHelper.service.getAllSites();
        while (myEnum_site.hasMoreElements()) {
            wt.intersvrcom.Site next_site = (wt.intersvrcom.Site)myEnum_site.nextElement();
            
            if(next_site.getName().equals(site_name))
            {
                site_sel=next_site;
                break;
            }
        }
        if (site_sel==null)
            throw new WTException("The site is null.") ;    
        
        // The query joins four classes: item to ReplicaFolder by folder reference, ReplicaFolder
        // to FvMount by role A, FvMount to FvHost by role B, and FvHost to the chosen site. Only
        // the item and the mount are selected.
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        
        int itmIdx = qs.appendClassList(wt.fv.master.MasteredOnReplicaItem.class,true);
        
        int mntIdx = qs.addClassList(wt.fv.FvMount.class,true);
        
        int otherIdx= qs.appendClassList(wt.fv.master.ReplicaFolder.class,false);
        int siteIdx=qs.addClassList(wt.fv.FvHost.class,false);
        
        // Restricts hosts to the chosen site by comparing its object id with the host's site
        // reference.
        SearchCondition sc = new SearchCondition(wt.fv.FvHost.class, "siteReference.key.id" , "=", PersistenceHelper.getObjectIdentifier(site_sel).getId());
        qs.appendWhere(sc, siteIdx, -1);
        
        qs.appendAnd();
        SearchCondition com_sc = new SearchCondition(wt.fv.FvHost.class, "thePersistInfo.theObjectIdentifier.id", wt.fv.FvMount.class, "roleBObjectRef.key.id");
        qs.appendWhere(com_sc, siteIdx, mntIdx);
        
        qs.appendAnd();
        SearchCondition com_sc_nxt = new SearchCondition(wt.fv.FvMount.class, "roleAObjectRef.key.id" , wt.fv.master.ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(com_sc_nxt, mntIdx, otherIdx);
        
        
        qs.appendAnd();
        SearchCondition com_sc_re = new SearchCondition(MasteredOnReplicaItem.class, "folderReference.key.id" , wt.fv.master.ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(com_sc_re, itmIdx, otherIdx);
        
      
        // One row comes back per item and mount pair. A folder mounted on two hosts of the site
        // therefore yields two descriptors for the same file, each with its own path.
        QueryResult qr_total = PersistenceHelper.manager.find(qs);
        Vector<CCS_BackupFileDesc> result_itms = new Vector<CCS_BackupFileDesc>();  
        while(qr_total.hasMoreElements())
        {
            Object res[] = (Object[])qr_total.nextElement();
            wt.fv.master.MasteredOnReplicaItem item = (wt.fv.master.MasteredOnReplicaItem)res[itmIdx];
            wt.fv.FvMount mount = (wt.fv.FvMount)res[mntIdx];
            
            CCS_BackupFileDesc bk = new CCS_BackupFileDesc();
            // The file name on disk is derived from the item's unique sequence number through
            // StoredItem.buildFileName, not read from a stored column.
            bk.setFileName(wt.fv.StoredItem.buildFileName(item.getUniqueSequenceNumber()));
            bk.setFolderName(mount.getFolder().getName());
            bk.setPath(mount.getPath());
            bk.setSiteName(site_sel.getName());
            bk.setSiteUrl(site_sel.getUrl());
             
            result_itms.addElement(bk); 
        }
           
        return result_itms;
    }

    
    /**
     * Lists backup copies of one holder's content that sit on replica sites, one descriptor per
     * item, mount and site row.
     */
    public Vector findBackupFileList(String contentHolderIdentity) throws WTException {
       /*do find operation, and get list of BackupFileDesc*/
        if(contentHolderIdentity==null){
            throw new WTException("The Holder Identity is null.");
        }
 
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        
        // Seven classes are joined. Only the item, mount and site are selected; the others exist
        // only to link a holder to its stored items.
        int itmIdx = qs.addClassList(wt.fv.master.MasteredOnReplicaItem.class,true);
        int mntIdx = qs.addClassList(wt.fv.FvMount.class,true);
        int siteIdx = qs.addClassList(wt.intersvrcom.Site.class,true);
        
        int otherIdx= qs.addClassList(wt.fv.master.ReplicaFolder.class,false);
        int siteIdx2=qs.addClassList(wt.fv.FvHost.class,false);
       
        
        int holderIdx=qs.addClassList(wt.content.HolderToContent.class,false);
        
        int appDataIdx=qs.addClassList(wt.content.ApplicationData.class,false);
        
        // The id is the text after the last colon: for an identity ending in ":4711" the id is
        // 4711. With no colon, lastIndexOf gives -1, so the whole string is parsed, and
        // non-numeric text raises NumberFormatException.
        long content_id= Long.parseLong(contentHolderIdentity.substring(contentHolderIdentity.lastIndexOf(":")+1));
        
        // Holder to content link, then the ApplicationData on role B, then the item whose object
        // id equals the ApplicationData's streamData reference.
        SearchCondition sc_content = new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", content_id);
        qs.appendWhere(sc_content, holderIdx);
        
        qs.appendAnd();
        SearchCondition sc_appData = new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id");
        qs.appendWhere(sc_appData, appDataIdx, holderIdx);
        
        qs.appendAnd();
        SearchCondition sc_stream = new SearchCondition(MasteredOnReplicaItem.class, "thePersistInfo.theObjectIdentifier.id", ApplicationData.class, "streamData.key.id");
        qs.appendWhere(sc_stream, itmIdx, appDataIdx);
        
        
        qs.appendAnd();
        SearchCondition sc = new SearchCondition(wt.fv.FvHost.class, "siteReference.key.id" , wt.intersvrcom.Site.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(sc, siteIdx2, siteIdx);
        
        qs.appendAnd();
        // Only sites flagged as replicas pass, so content held on the master alone produces an
        // empty Vector.
        SearchCondition sc_replica = new SearchCondition(wt.intersvrcom.Site.class , "replica","TRUE");
        qs.appendWhere(sc_replica, siteIdx, -1);
        
        qs.appendAnd();
        SearchCondition com_sc = new SearchCondition(wt.fv.FvHost.class, "thePersistInfo.theObjectIdentifier.id", wt.fv.FvMount.class, "roleBObjectRef.key.id");
        qs.appendWhere(com_sc, siteIdx2, mntIdx);
        
        qs.appendAnd();
        SearchCondition com_sc_nxt = new SearchCondition(wt.fv.FvMount.class, "roleAObjectRef.key.id" , wt.fv.master.ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(com_sc_nxt, mntIdx, otherIdx);
           
       
        qs.appendAnd();
        SearchCondition com_sc_re = new SearchCondition(MasteredOnReplicaItem.class, "folderReference.key.id" , wt.fv.master.ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(com_sc_re, itmIdx, otherIdx);
        
        QueryResult qr_total = PersistenceHelper.manager.find(qs);
        Vector<CCS_BackupFileDesc> result_itms = new Vector<CCS_BackupFileDesc>();  
        while(qr_total.hasMoreElements())
        {
            Object res[] = (Object[])qr_total.nextElement();
            
            MasteredOnReplicaItem item = (MasteredOnReplicaItem)res[itmIdx];
            wt.fv.FvMount mount = (wt.fv.FvMount)res[mntIdx];
            Site site = (Site)res[siteIdx];
             
            CCS_BackupFileDesc bk = new CCS_BackupFileDesc();
            bk.setFileName(wt.fv.StoredItem.buildFileName(item.getUniqueSequenceNumber()));
            bk.setFolderName(mount.getFolder().getName());
            bk.setPath(mount.getPath());
            bk.setSiteName(site.getName());
            bk.setSiteUrl(site.getUrl());
            
            result_itms.addElement(bk);  
        }
        return result_itms;
    }
   

    
    /**
     * Same as the single-argument form except that useMasterCache lets getCacheSite fall back to
     * the local site when no usable preferred site exists.
     */
    public CacheDescriptor getCacheDescriptor(int file_number, boolean useMasterCache) throws WTException {
       return getCacheDescriptor(file_number, useMasterCache, false, false, null);
    }

   
    public CacheDescriptor getCacheDescriptor(int file_number, boolean useMasterCache, WTCollection contentHolderCol) throws WTException {
        return getCacheDescriptor(file_number, useMasterCache, false, false, contentHolderCol);
     }

    
    /**
     * Builds a signed URL for one multipart upload, reserving one stored item whose stream id and
     * file name are written into the URL.
     */
    public String getUploadToCacheURL(ContentHolder contentholder) throws WTException {
        // The collection stays null when there is no holder, and a null collection is what
        // checkAccessForUpload receives in that case.
        WTArrayList contentCol = null ;
        if (contentholder != null) {
            contentCol = new WTArrayList(1);
            contentCol.add(contentholder);
        }
       
        LogHelper.devLog("**** In getUploadToCacheURL ***");
       
        // Fixed to true, so getCacheSite may fall back to the local site, and the branches that
        // return null when the master cache is not allowed are not taken.
        final boolean fv_useMasterCache = true;

        Site fv_cacheSite = getCacheSite(fv_useMasterCache);
        // With the master cache allowed, a missing site is reported through LogHelper.userError
        // with key "9" instead of returning null.
        if (fv_cacheSite == null)
            if (fv_useMasterCache)

                LogHelper.userError(RESOURCE, "9");
            else
                return null;
        // Enforcement is off for the vault, folder and item work below, and the saved flag is
        // restored in finally.
        boolean secRes = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            boolean fv_found = false;
            long vaultId = 0;
            FileFolder fv_folder = null;
            
            // Looks for the enabled vault designated for cached items on the chosen site, then for
            // that vault's active folder. Both must exist before the preferred site is used.
            Vault fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
            if (fv_cacheVault != null)
            {
                vaultId = PersistenceHelper.getObjectIdentifier(fv_cacheVault).getId();
                fv_folder = StandardFvService.getActiveFolder(fv_cacheVault);
                if (fv_folder != null)
                fv_found = true;
            }
            if (!fv_found)
            {
                if (!fv_useMasterCache)
                    return null;

                // If the chosen site is already the local master, there is nowhere else to fall
                // back to, so error "10" is reported.
                if (fv_cacheSite.isLocalMaster())
                    LogHelper.userError(RESOURCE, "10");
                else
                {

                     PP("Cache Vault not found on preferred site, using local master site");

                    // Fallback: switch to the local site and repeat the vault and folder lookup
                    // there. Each missing piece reports its own error key.
                    fv_cacheSite = getLocalSite();
                    if (fv_cacheSite == null)

                        LogHelper.userError(RESOURCE, "9");
                    Vault fv_locMaster = getEnabledCacheDesignatedVault(fv_cacheSite);         // returns 1st vault
                    
                    if (fv_locMaster == null)
                        LogHelper.userError(RESOURCE, "10");
                    vaultId = PersistenceHelper.getObjectIdentifier(fv_locMaster).getId();
                    fv_folder = StandardFvService.getActiveFolder(fv_locMaster);
                    if (fv_folder == null)
                        LogHelper.userError(RESOURCE, "10");
                }
            }
            // fv_folder comes either from the preferred site or from the local fallback. Both
            // paths end here with the folder the URL will name.
            long folderId = PersistenceHelper.getObjectIdentifier(fv_folder).getId();
            //check access 
            StandardMasterService.checkAccessForUpload(vaultId, contentCol);
            String masterUrl = fv_cacheSite.getUrl();
            if (masterUrl == null)
                LogHelper.userError(RESOURCE, "4");
            // Path info names the gateway class and the multipart upload method. The base URL gets
            // a slash only if it lacks one, which avoids a double slash.
            String pathInfo = GatewayURL.buildPathInfo(UPLOAD_HELPER_CLASS, MULTIPART_UPLOAD_METHOD, null, (Properties) null);

            StringBuffer fv_urlBuf = new StringBuffer(masterUrl);
            if (pathInfo != null)
            {
                if (!masterUrl.endsWith("/"))
                    fv_urlBuf.append('/');
                fv_urlBuf.append(pathInfo);
            }
            // The query string starts with the "mk" parameter. The existing comment below explains
            // why the following parameters use "&".
            fv_urlBuf.append("?mk=").append(UPLOAD_HELPER_CLASS);

            String mastUrl = fv_urlBuf.toString();
            // The parameters continue with "&" because the buffer already contains "?mk=".
            String fv_cacheUrl = mastUrl + '&' + "VaultId" + '=' + Long.toString(vaultId) + '&' + "FolderId" + '='
                    + Long.toString(folderId);

            Streamed itm = null;
            // On the local master with FORCE_ONE_VAULT set, a plain FvItem is reserved. Every
            // other case reserves a MasteredOnReplicaItem in the chosen folder.
            if (fv_cacheSite.isLocalMaster() && FvProperties.FORCE_ONE_VAULT)
                itm = createFvItem(fv_folder);
            else
                itm = createMasteredOnReplicaItem(fv_folder);

             // The item is already saved and refreshed, so its stream id and unique sequence
             // number are its stored values.
             fv_cacheUrl = fv_cacheUrl + "&StreamId=" + itm.getStreamId() + "&"
                    + "FileName" + "=" + ((StoredItem) itm).getUniqueSequenceNumber();

            // Replica sites also receive the master URL so the upload handler there can reach the
            // master. The local master only gets IsReplica=false.
            if (fv_cacheSite.isReplica()) 
                    fv_cacheUrl = fv_cacheUrl + "&IsReplica=true&MasterURL=" + StandardInterSvrComService.MASTER_URL;
            else
                    fv_cacheUrl = fv_cacheUrl + "&IsReplica=false";

            // Signing happens last, so the signature covers every parameter, including the stream
            // id and file name.
            String sign = signURL(fv_cacheUrl);
            return sign;
        }
        catch(WTException ex)
        {
             throw ex;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(secRes);
        }
    }

    
    /**
     * No holder means no holder collection for the access check. See the one-argument form.
     */
    public String getUploadToCacheURL() throws WTException {
    	return getUploadToCacheURL((ContentHolder) null);
    }

 
    /**
     * Same as the four-argument form with no target holders for the access check.
     */
    public String[] getCacheDescriptorInfo(int number_of_files, long[] file_size, String[] content_identity) throws WTException {
        return getCacheDescriptorInfo(number_of_files, file_size, content_identity , (ContentHolder[]) null);
    }

  /**
   * Get Cache Descriptor Info
   * @param number_of_files number of files.
   * @param file_size file size.
   * @param content_identity content identity.
   * @param contentHolderArray target content holders, or null.
   * @return String[3] : String[0] is CCDString, String[1] is cache master URL, String[2] is cache URL.
   * @throws WTException WTException
   */
    public String[] getCacheDescriptorInfo(int number_of_files, long[] file_size, String[] content_identity , ContentHolder[] contentHolderArray)
                   throws WTException
    {
        // Arrays are concatenated directly, so the log shows array references rather than their
        // contents.
        PP("getCacheDescriptorInfo: no_of_files=" + number_of_files + ",file_size=" + file_size + ",content_identity=" + content_identity);
        // content_identity is required and must have one entry per file. file_size is optional,
        // but when given it must match the count too.
        if (content_identity == null || number_of_files != content_identity.length)
                    throw new WTException("Content Identity is null or the array length is not correct.");
        if (file_size != null && number_of_files != file_size.length)
               throw new WTException("File Size array length is not correct.");
        
        // The master cache is requested here, so a missing preferred site falls back to the local
        // site instead of returning null.
        CacheDescriptor desc = getCacheDescriptor(number_of_files, true,  this.fromArray(contentHolderArray) );
        long file_streamID[] = desc.getStreamIds();
        long file_names[] = desc.getFileNames();
        StringBuffer ccdinfo = new StringBuffer();
        // Builds one record per file as streamId:fileName:identity, with :size added when sizes
        // are given, and ';' only between records. Stream 100, file 7, identity "a" and size 2048
        // give "100:7:a:2048".
        for (int i = 0; i < number_of_files; i++)
        {
                    ccdinfo.append(file_streamID[i]).append(":").append(file_names[i]).append(":").append(content_identity[i]);
                    if (file_size != null)
                        ccdinfo.append(":").append(file_size[i]);
                    if (i<number_of_files-1)
                        ccdinfo.append(";");
         }

        String desc_info[] = new String[3];
        desc_info[0] = ccdinfo.toString();
        PP("getCacheDescriptorInfo: CCDString=" + desc_info[0]);
        // Index 1 holds the master URL and index 2 holds the signed cache URL, in the order the
        // Javadoc gives.
        desc_info[1] = desc.getMasterUrl();
        desc_info[2] = desc.getCacheUrl();

        return desc_info;
    }

    

    /**
     * Get Chaptered Cache Descriptor
     * @param maxChapterSize number of files.
     * @param contentIdentity content identities, or null.
     * @param previousADArray previous application data array
     * @param previousCHArray previous content holder array
     * @param currentCHArray target content holder array
     * @return ChapteredCacheDescriptor
     * @exception WTException WTException
     */
    public ChapteredCacheDescriptor getChapteredCacheDescriptor(int maxChapterSize, String[] contentIdentity, ApplicationData[] previousADArray,
            ContentHolder[] previousCHArray, ContentHolder[] currentCHArray) throws WTException {
        // Delegates with IL_deployment false, which is passed to getCacheDescriptor as
        // useMasterCache.
        return getChapteredCacheDescriptor(maxChapterSize, contentIdentity, previousADArray, previousCHArray, currentCHArray, false);
    }

    
    public ChapteredCacheDescriptor getChapteredCacheDescriptor(int maxChapterSize, ApplicationData[] previousADArray, ContentHolder[] previousCHArray,
            ContentHolder[] currentCHArray, boolean IL_deployment) throws WTException {
        // Delegates with no content identities, so every chapter item gets a null identity.
        return getChapteredCacheDescriptor(maxChapterSize, null, previousADArray, previousCHArray, currentCHArray, IL_deployment);
    }

     
    /**
     * Reserves maxChapterSize new items and pairs each with the previous version's content at the
     * same index, so a chaptered upload can reuse the earlier chapters.
     */
    public ChapteredCacheDescriptor getChapteredCacheDescriptor(int maxChapterSize, String[] contentIdentity, ApplicationData[] previousADArray,
            ContentHolder[] previousCHArray, ContentHolder[] currentCHArray, boolean IL_deployment) throws WTException {
        if (LogHelper.VERBOSE) {
            PP("getChapteredCacheDescriptor: no_of_files=" + maxChapterSize + ", identities=" + Arrays.toString(contentIdentity) + ", prevADs="
                    + Arrays.toString(previousADArray) + ", prevHolders=" + Arrays.toString(previousCHArray) + ", targetHolders="
                    + Arrays.toString(currentCHArray) + ", useMasterCache=" + IL_deployment);
        }

        // Array lengths and download access to the previous content are checked before any item is
        // reserved, so a bad request creates nothing.
        validateCCDInfoParams(maxChapterSize, contentIdentity, previousADArray, previousCHArray);

        // The IL_deployment flag arrives here as useMasterCache. A null descriptor is possible
        // when no cache site or folder is found and the master cache is not allowed.
        CacheDescriptor cDesc = getCacheDescriptor(maxChapterSize, IL_deployment, fromArray(currentCHArray));
        if (cDesc == null)
            LogHelper.userError(RESOURCE, "CACHE_DESC_NULL");
        long streamIDs[] = cDesc.getStreamIds();
        long fileNames[] = cDesc.getFileNames();

        // Links the fractions of each previous file to the newly reserved stream at the same
        // position, before the client starts uploading.
        copyPreviousData(streamIDs, previousADArray);

        // The site is taken from the cache URL's prefix, so the previous content identities and
        // sign infos below are worked out for the same site the upload goes to.
        Site site = getSiteFromFullURL(cDesc.getCacheUrl());
        String[] prevIdentities = new String[maxChapterSize];
        String[] prevSignInfos = new String[maxChapterSize];


        // Maps each previous ApplicationData to an identity string for that site. Slots with no
        // previous data keep null identity and null sign info.
        Map previousContentData = RedirectDownload.getPreviousContentData(site, previousADArray, previousCHArray);

        for (int i = 0; i < maxChapterSize; i++) {
            if (previousContentData != null && previousADArray[i] != null) {
                String cacheIdentity = (String) previousContentData.get(previousADArray[i]);
                // A previous file with no entry in the map gets an empty identity, and that empty
                // string is still signed for the site.
                cacheIdentity = (cacheIdentity == null) ? "" : cacheIdentity;
                prevIdentities[i] = cacheIdentity;
                String signInfo = StringAuthenticationHelper.generateSignInfo(cacheIdentity, site);
                prevSignInfos[i] = signInfo;
            }
        }

        // The chaptered descriptor copies the URLs and ids of the plain descriptor, then adds one
        // item per slot in the order the streams were reserved.
        ChapteredCacheDescriptor ret = new ChapteredCacheDescriptor(maxChapterSize);
        ret.setMasterUrl(cDesc.getMasterUrl());
        ret.setReplicaUrl(cDesc.getReplicaUrl());
        ret.setVaultId(cDesc.getVaultId());
        ret.setFolderId(cDesc.getFolderId());
        // Records the IL_deployment flag itself, not whether the local master site was actually
        // chosen.
        ret.setLocalMasterUsed(IL_deployment);
        for (int i = 0; i < maxChapterSize; i++) {
            String identity = null;
            if (contentIdentity != null) {
                identity = contentIdentity[i];
            }
            ret.addItem(streamIDs[i], fileNames[i], identity, prevIdentities[i], prevSignInfos[i]);
        }
        return ret;
    }

    /**
     * Checks that each optional array matches maxChapterSize, then checks download access to the
     * previous content.
     */
    private void validateCCDInfoParams(int maxChapterSize, String[] contentIdentity, ApplicationData[] previousADArray, ContentHolder[] previousCHArray)
            throws WTException {

        if (previousADArray != null && maxChapterSize != previousADArray.length)
            throw new WTException("Previous Application data array length is not correct.");

        if (previousCHArray != null && maxChapterSize != previousCHArray.length)
            throw new WTException("Previous content holder array length is not correct.");

        if (contentIdentity != null && maxChapterSize != contentIdentity.length)
            throw new WTException("Content identity array length is not correct.");

        // Only pairs with both an ApplicationData and a holder are checked. Slots with either one
        // null are skipped, and an empty map means no check call at all.
        if (previousCHArray != null) {
            // Map is used to avoid duplicates
            Map securityMap = new HashMap();
            for (int i = 0; i < previousCHArray.length; i++) {
                if (previousADArray[i] != null && previousCHArray[i] != null)
                    securityMap.put(previousADArray[i], previousCHArray[i]);
            }

            if (!securityMap.isEmpty()) {
                ContentDownloadAccessHelper.checkDownloadAccess(securityMap, (wt.fc.collections.WTValuedMap) null);
            }
        }
    }

    
    /**
     * IL migrator form: the single master vault of the site is used, and the migrator check method
     * is named in the URL.
     */
    public CacheDescriptor getILMigratorCacheDescriptor(int file_number) throws WTException {
        return getCacheDescriptor(file_number, false, true, false /*isWBM*/  , null);
    }
    
    
    public CacheDescriptor getILMigratorCacheDescriptor(int file_number, WTCollection contentHolderCol) throws WTException {
        return getCacheDescriptor(file_number, false, true, false /*isWBM*/  , contentHolderCol);
    }

    /**
     * WB migrator form: the vault is picked by the preferred vault name instead of by site.
     */
    public CacheDescriptor getWBMigratorCacheDescriptor(int file_number) throws WTException {
        return getCacheDescriptor(file_number, false, true, true /*isWBM*/  , null);
    }
    
    public CacheDescriptor getWBMigratorCacheDescriptor(int file_number, WTCollection contentHolderCol ) throws WTException {
        return getCacheDescriptor(file_number, false, true, true /*isWBM*/  , contentHolderCol);
    }

    /**
     * Picks the site to upload to: the preferred site when it is usable, otherwise the nearest
     * healthy site, otherwise the local site if useMasterCache allows it.
     */
    private Site getCacheSite(boolean useMasterCache) throws WTException {
 
    	Site preferredSite = PreferencesModel.getCurrentPreferredSite();
        
        try {
    		// The preferred site is replaced only when it is a replica and the site monitor
    		// reports anything other than "OK", its status equals 2, or it is read-only. A
    		// preferred master site is kept as it is.
    		if ( ( (preferredSite != null) && (preferredSite.isReplica()) ) && ( (SiteMonitor.getInstance().getSiteStatus( preferredSite.getUrl()).equals("OK")  ) == false || (preferredSite.getStatus() == 2) || (preferredSite.isReadOnly()) )  ){
    	            LogHelper.devLog( "StandardUploadToCacheService:getCacheSite: Preferred Site : " + preferredSite.getName() +  " seems to be down - Using Proximity Site For Upload" );  
    	    	    // Fetch the Near By Sites.
    	    	    QuerySpec spec = queryForProximitySites( preferredSite);
    	    	    // Each row carries the Site at index 0, because the proximity link is joined
    	    	    // but not selected.
    	    	    QueryResult qr = PersistenceHelper.manager.find(spec);
                 
    	    	    preferredSite = null;
    	    	    
                     // The query returns sites in descending proximityValue order, and the first
                     // healthy one is taken. If every site is down, preferredSite ends up null.
                     while(qr.hasMoreElements()){
                     	
                         Object[] obja = (Object[])qr.nextElement();
                         
                         preferredSite = (Site)obja[0];
                    
                    // If the Getting Nearest Site is Down, then get the next Site in line.
                    if (! (SiteMonitor.getInstance().getSiteStatus( preferredSite.getUrl())).equals("OK") || (preferredSite.getStatus() == 2) || (preferredSite.isReadOnly()) )  {
                    	LogHelper.devLog( "StandardUploadToCacheService:getCacheSite:Site : " + preferredSite.getName() +  " seems to be down" );
                    	preferredSite = null;
                    	continue;
                    } else {
                    	break;
                    }
                }   
            }
        } catch( Exception e ) {
	            e.printStackTrace();
	            preferredSite = null;
        }
                    
        if (preferredSite == null) {
                LogHelper.devLog("Returned null object in a non empty QueryEnum: StandardUploadToCacheService.getCacheSite()");
        	// No usable preferred site: fall back to the local site if the master cache may be used
        	if (useMasterCache ) {
                    // The local site is used only when the caller allows the master cache.
                    // Otherwise null goes back, and callers such as getCacheDescriptor then return
                    // null.
                    preferredSite = getLocalSite();
            } else {
                // The caller is not interested in the local site, so return null.
                preferredSite = null;
            }
        }
        if (preferredSite != null) {
            LogHelper.devLog(" Using " + preferredSite.getName() + " Site for Upload");
        } else {
            LogHelper.devLog(" Using null Site for Upload");
        }
        return preferredSite;
    }

    private Site getLocalSite() throws WTException {
        // Wrapped so every fallback path in this class reads the local site through one method.
        return InterSvrComHelper.service.getLocalSite();
    }

    /**
     * Builds the unsigned base upload URL for a site, ending with "?mk=" and the gateway class
     * name.
     */
    private String createURLToCacheContent(Site site, boolean isIl) throws WTException {
        String baseUrl = RedirectDownload.getSiteURL(site);

        if (baseUrl == null)
            LogHelper.userError(RESOURCE, "4");

        // Four targets are possible: master check for the local master in IL mode, master cache
        // for the local master, and the replica check or replica cache method for other sites.
        String pathInfo = GatewayURL.buildPathInfo(UPLOAD_HELPER_CLASS,
                (site.isLocalMaster() ? (isIl ? UPLOAD_TO_MASTER_CHECK_METHOD : UPLOAD_TO_MASTER_CACHE_METHOD) : (isIl ? UPLOAD_TO_REPLICA_CHECK_METHOD : UPLOAD_TO_REPLICA_CACHE_METHOD)), null,
                (Properties) null);

        StringBuffer urlBuf = new StringBuffer(baseUrl);
        if (pathInfo != null)
        {
            if (!baseUrl.endsWith("/"))
                urlBuf.append('/');
            urlBuf.append(pathInfo);
        }
        urlBuf.append("?").append("mk=").append(UPLOAD_HELPER_CLASS);

        return urlBuf.toString();
    }

     /**
      * Builds an unsaved MasteredOnReplicaItem with a fresh stream id and unique sequence number
      * from their pools, pointing at the given folder.
      */
     private MasteredOnReplicaItem createLocalMasteredOnReplicaItem(FileFolder arg_folder) throws WTException {
            MasteredOnReplicaItem rplItm = new MasteredOnReplicaItem();
            // Both numbers are drawn before the item is saved, so a later failure in store leaves
            // those values drawn but unused.
            long streamId = StreamIdPool.getStreamId();
            Long uniSeqNum = FileNameUSNPool.getNextUniqueSequenceNumber();
            
            rplItm.setStreamId(streamId);
            
            try
            {
            rplItm.setUniqueSequenceNumber(uniSeqNum);
            rplItm.setFolderReference(ObjectReference.newObjectReference(arg_folder));
            }
            catch (WTPropertyVetoException ex)
            {
                    ex.printStackTrace();
                    throw new WTException(ex);
            }
            return rplItm;
     }

        
     /**
      * Saves one item and then refreshes it, so the returned object carries its database state and
      * object identifier.
      */
     private MasteredOnReplicaItem createMasteredOnReplicaItem(FileFolder arg_folder) throws WTException {
        MasteredOnReplicaItem rplItm = createLocalMasteredOnReplicaItem(arg_folder);
        rplItm  = (MasteredOnReplicaItem)PersistenceHelper.manager.save(rplItm);
        rplItm = (MasteredOnReplicaItem)PersistenceHelper.manager.refresh(rplItm);
        return rplItm;
    }

     // Bulk creation of items using Persistence/CollectionHelpers
     public Object[] createMasteredOnReplicaItems(FileFolder arg_folder, long nbItems) throws WTException {
         // Returns null for zero items rather than an empty array. Callers that index the result
         // need at least one item.
         if (nbItems == 0) return null;
    	 
         WTCollection itmsCol = new WTArrayList();
         for (int idx = 0; idx < nbItems; ++idx) {
             itmsCol.add(createLocalMasteredOnReplicaItem(arg_folder));
         }
         // All items are stored in a single collection call rather than one save per item.
         WTCollection itmsResult = PersistenceHelper.manager.store(itmsCol);

         // Force a database refresh of all objects
         RefreshSpec rs = new RefreshSpec();
         // Force refresh makes the refresh go back to the database even for objects already held
         // in memory. If setting it fails, a developer error is logged and the refresh runs with
         // default settings.
         try {
             rs.setForceRefresh(true);
         } catch (WTPropertyVetoException ex) {
             LogHelper.devError("CreateFvItems: fail to force refresh");
         }
         WTCollection statedStoredItems = CollectionsHelper.manager.refresh(itmsResult, rs);
         // The array's order is the refreshed collection's order and may not match creation order.
         // Callers read stream ids and file names from each element rather than relying on
         // positions.
         return statedStoredItems.toArray(new Persistable[statedStoredItems.size()]);
     }
     
     // Bulk creation of items using Persistence/CollectionHelpers
     public Object[] createFvItems(FileFolder arg_folder, long nbItems) throws WTException {
         // Same pattern as createMasteredOnReplicaItems, except that it uses a hash set and drops
         // null persistables after storing.
         if (nbItems == 0) return null;
    	 
         WTCollection itmsCol = new WTHashSet();
         for (int idx = 0; idx < nbItems; ++idx) {
             itmsCol.add(createLocalFvItem(arg_folder));
         }
         WTCollection itmsResult = PersistenceHelper.manager.store(itmsCol);

         WTCollection persistCol = new WTHashSet();
         // Only non-null persistables from the stored collection go on to the refresh.
         Iterator persistIter = itmsResult.persistableIterator();
         while (persistIter.hasNext()) {
             Object o = persistIter.next();
             if (o == null)
                 continue;
             persistCol.add(o);
         }
         
         // Force a database refresh of all objects
         RefreshSpec rs = new RefreshSpec();
         try {
             rs.setForceRefresh(true);
         } catch (WTPropertyVetoException ex) {
             LogHelper.devError("CreateFvItems: fail to force refresh");
         }
         WTCollection statedStoredItems = CollectionsHelper.manager.refresh(persistCol, rs);

         return statedStoredItems.toArray(new Persistable[statedStoredItems.size()]);
     }

     
     /**
      * Builds an unsaved FvItem the same way the replica item builder does: fresh stream id, fresh
      * unique sequence number and folder reference.
      */
     private FvItem createLocalFvItem(FileFolder arg_folder) throws WTException {
            FvItem fvItm = FvItem.newFvItem();
            long streamId = StreamIdPool.getStreamId();
            Long uniSeqNum = FileNameUSNPool.getNextUniqueSequenceNumber();
            
            fvItm.setStreamId(streamId);
            
            try
            {
            fvItm.setUniqueSequenceNumber(uniSeqNum);
            fvItm.setFolderReference(ObjectReference.newObjectReference(arg_folder));

            }
            catch (WTPropertyVetoException ex)
            {
                    ex.printStackTrace();
                    throw new WTException(ex);
            }
            return fvItm;
     }
     
     /**
      * Saves one FvItem and refreshes it from the database before returning it.
      */
     private FvItem createFvItem(FileFolder arg_folder) throws WTException {
        FvItem fvItm = createLocalFvItem(arg_folder);
        fvItm  = (FvItem)PersistenceHelper.manager.save(fvItm);
        fvItm = (FvItem)PersistenceHelper.manager.refresh(fvItm);
        return fvItm;
    }

     
    /**
     * Looks for the cache vault with no class filter. The two-argument form decides between
     * FvVault and Vault.
     */
    public static Vault getEnabledCacheDesignatedVault(Site site) throws WTException {
        return getEnabledCacheDesignatedVault(site, null);
    }

    /**
     * Returns the first enabled vault on the site that matches the rules below, or null. Extra
     * matches are logged as a developer error but do not change the result.
     */
    public static Vault getEnabledCacheDesignatedVault(Site site, Class<?> vaultClass)  throws WTException {
        if (site == null)
            LogHelper.devError("Wrong argument of the method getCacheDesignatedVault: site = <" + site);

        QuerySpec spec = null;
        // The FvVault path is used only when no class is given, FORCE_ONE_VAULT is set and the
        // site is the local master. In that case the forCachedItems condition is skipped.
        boolean useFvVaultForSingleMaster = (vaultClass != null || !FvProperties.FORCE_ONE_VAULT || !site.isLocalMaster()) ? false : true;

        if (vaultClass != null)
            spec = new QuerySpec(vaultClass);
        else 
             if (useFvVaultForSingleMaster)
                spec = new QuerySpec(FvVault.class);
            else
                spec = new QuerySpec(Vault.class);
        // The site condition compares the vault's site reference with the site's object id.
        spec.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", "=", PersistenceHelper.getObjectIdentifier(site).getId()));
        if (!useFvVaultForSingleMaster) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(Vault.class, "forCachedItems", "TRUE"));
        }
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(Vault.class, "enabled", "TRUE"));

        QueryResult qr = PersistenceHelper.manager.find(spec);
        if (!qr.hasMoreElements()) 
            return null;
        Vault vault = (Vault)qr.nextElement();
        if (qr.hasMoreElements()) 
            LogHelper.devError("getCacheDesignatedVault: The Site " + site + "can't have more then one Cache Designated Vaults.");

        return vault;
    }

    /**
     * Returns the first enabled FvVault on the site, whether or not it is flagged for cached
     * items. Used by IL migrator descriptors.
     */
    public static Vault getEnabledSingleMasterVault(Site site) throws WTException {
        if (site == null)
            LogHelper.devError("Wrong argument of the method getCacheDesignatedVault: site = <" + site);

        QuerySpec spec =  new QuerySpec(FvVault.class);
        // The empty int array passed to appendWhere is the from-index form for a single-class
        // query.
        spec.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", "=", PersistenceHelper.getObjectIdentifier(site).getId()), new int[0]);
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(Vault.class, "enabled", "TRUE"), new int[0]);

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
        if (!qr.hasMoreElements()) 
            return null;
        Vault vault = (Vault)qr.nextElement();
        if (qr.hasMoreElements()) 
            LogHelper.devError("getEnabledSingleMasterVault: The Site " + site + " can't have more then one Master Vaults.");

        return vault;
    }

    /**
     * Finds an enabled FvVault by the preferred vault name from PreferencesModel. Returns null
     * when no name is set or no vault matches.
     */
    private static Vault getPreferredMasterVault() throws WTException {
    	String preferredVaultName = PreferencesModel.getCurrentPreferredVaultName();    	  	
    	if (preferredVaultName == null || preferredVaultName.length() == 0) 
    	     return null;

    	QuerySpec spec =  new QuerySpec(FvVault.class);
    	spec.appendWhere(new SearchCondition(Vault.class, "name", "=", preferredVaultName), new int[0]);
    	spec.appendAnd();
    	spec.appendWhere(new SearchCondition(Vault.class, "enabled", "TRUE"), new int[0]);
    	QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);

    	if (!qr.hasMoreElements()) 
             return null;

    	// Only the first match is returned. Unlike the site-based lookups, extra matches are not
    	// logged.
    	return (Vault) qr.nextElement();
    }
    
    
    /**
     * Returns the first MasteredOnReplicaItem with this stream id, or null when none exists.
     */
    public static MasteredOnReplicaItem getMasteredOnReplicaItem(long streamID) throws WTException
    {
        QuerySpec spec = new QuerySpec(MasteredOnReplicaItem.class);
        spec.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "streamId", "=", streamID));
        
        QueryResult qr = PersistenceHelper.manager.find(spec);
        if (!qr.hasMoreElements())
            return null;
        MasteredOnReplicaItem item = (MasteredOnReplicaItem)qr.nextElement();
        return item;
    }


    /**
     * Fetches all items for the given stream ids in one query and keys them by stream id. Ids with
     * no item are simply missing from the table.
     */
    public static Hashtable getMasteredOnReplicaItems(long streamIDs[]) throws WTException
    {        
        for(int i=0;i<streamIDs.length;i++){
        PP("DEBUG: getMasteredOnReplicaItems: streamId = " + streamIDs[i]);          
        }    
        
        QuerySpec spec = new QuerySpec(MasteredOnReplicaItem.class);
        // The array form of SearchCondition matches any of the listed stream ids.
        spec.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "streamId", streamIDs));
        
        QueryResult qr = PersistenceHelper.manager.find(spec);
        Hashtable<Long,MasteredOnReplicaItem> htItms = new Hashtable<Long,MasteredOnReplicaItem>();
        MasteredOnReplicaItem item = null;
        while (qr.hasMoreElements())
        {
            item = (MasteredOnReplicaItem) qr.nextElement();
            // When two items share a stream id, the later row overwrites the earlier one in the
            // table.
            htItms.put(new Long(item.getStreamId()), (MasteredOnReplicaItem) item);
        }
        return htItms;
    }
  
 
    /**
     * Same as getMasteredOnReplicaItems but for FvItem, and without the debug log of each id.
     */
    public static Hashtable getFvItems(long streamIDs[]) throws WTException 
    {        
        QuerySpec spec = new QuerySpec(FvItem.class);
        spec.appendWhere(new SearchCondition(FvItem.class, "streamId", streamIDs));
        
        QueryResult qr = PersistenceHelper.manager.find(spec);
        Hashtable<Long,FvItem> htItms = new Hashtable<Long,FvItem>();
        FvItem item = null;
        while (qr.hasMoreElements())
        {
            item = (FvItem) qr.nextElement();
            htItms.put(new Long(item.getStreamId()), (FvItem) item);
        }
        return htItms;
    }

   
    /**
     * Returns the first FvItem with the given stream id, or null.
     */
    public static FvItem getFvItem(long streamID) throws WTException
    {
        QuerySpec spec = new QuerySpec(FvItem.class);
        spec.appendWhere(new SearchCondition(FvItem.class, "streamId", "=", streamID));
        
        QueryResult qr = PersistenceHelper.manager.find(spec);
        if (!qr.hasMoreElements())
            return null;
        FvItem item = (FvItem)qr.nextElement();
        return item;
    }

   /**
    * Finds a document by its master's number. The final false argument is passed to
    * SearchCondition as a flag on the match; the first hit is returned, or null when there is
    * none.
    */
   private static WTDocument queryDocument(String aDocumentNumber) throws WTException {
        QuerySpec qs = new QuerySpec(WTDocument.class);
        qs.appendSearchCondition(new SearchCondition(WTDocument.class,"master>number","=", aDocumentNumber, false));
        QueryResult qResult = PersistenceHelper.manager.find(qs);
        if(qResult.hasMoreElements()) {
            return (WTDocument) qResult.nextElement();
        } else {
            return null;
        }
    }

   /**
    * Finds the site that stores an item by joining the item to its folder, the folder to its vault
    * and the vault to the vault's site.
    */
   public static Site querySiteForMasteredOnReplicaItem(StoredItem storedItem) throws WTException
   {
       QuerySpec qs = new QuerySpec();
       qs.setAdvancedQueryEnabled(true);

       int siteIdx = qs.appendClassList(Site.class, true);
       int vaultIdx = qs.appendClassList(Vault.class, false);
       // The item's runtime class is used in the query, so FvItem and replica items are both
       // matched on their own table.
       int storedItemIdx = qs.appendClassList(storedItem.getClass(), false);
       int folderIdx = qs.appendClassList(FileFolder.class, false);
       

       qs.appendWhere(new SearchCondition(storedItem.getClass(), "thePersistInfo.theObjectIdentifier.id", "=", PersistenceHelper.getObjectIdentifier(storedItem).getId()), storedItemIdx, -1);
       qs.appendAnd();
       
       qs.appendWhere(new SearchCondition( storedItem.getClass(), "folderReference.key.id", FileFolder.class, "thePersistInfo.theObjectIdentifier.id"), storedItemIdx, folderIdx);
       qs.appendAnd();
       
       qs.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class,  "thePersistInfo.theObjectIdentifier.id"), folderIdx, vaultIdx);
       qs.appendAnd();
       
       qs.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id",  Site.class, "thePersistInfo.theObjectIdentifier.id"), vaultIdx, siteIdx);
       
       
        QueryResult qr_total = PersistenceHelper.manager.find(qs);
        // More than one row is treated as a data error and throws. Zero rows return null.
        if(qr_total.size() >1)
        {
           throw new WTException("More than one sites has been found for " + storedItem);
        }
        else if(qr_total.hasMoreElements())
        {
           Object aReturn[] = (Object[])qr_total.nextElement() ;
            Site site = (Site)aReturn[siteIdx];
            return site;
        }
        else
           return null;
   }

   /**
    * Prefixes every debug message with the class name before handing it to LogHelper.devLog.
    */
   private static void PP(String content)
   {
       LogHelper.devLog("StandardUploadToCacheService: " + content );
   }

     
    /**
     * Changes the separator for all later calls in this server, because the field is static.
     */
    public static void setMirrorMountPathSeparator(String aSeparator) {
        MIRROR_MOUNT_PATH_SEPARATOR = aSeparator;
    }

    /**
     * Keeps the part of a folder path before the first separator. With ";" the path "a;b" becomes
     * "a", and a path without the separator is returned unchanged.
     */
    private static String getSafeFolderPath(String aFolderPath) {
        int idx = aFolderPath.indexOf(MIRROR_MOUNT_PATH_SEPARATOR);
        if(idx == -1) {
            return aFolderPath;
        } else {
            return aFolderPath.substring(0,idx);
        }
    }
    
    
    /**
     * Signs the full URL string, so changing any parameter after this call would not be covered by
     * the signature.
     */
    private String signURL(String url) throws WTException{
    	return URLAuthenticator.sign(url);
    }

	 /**
	  * Queues revaulting of a cached item once the surrounding work commits. It does nothing when
	  * revault-on-commit is off.
	  */
	 public static void registerForRevaulting(ContentHolder holder, StoredItem sItem) {
	        
	        if (REVAULT_CACHEDITEMS_ON_COMMIT) {
	            Transaction tx = null;
	            try {
	                // A transaction is started so the listener has a transaction to join. The
	                // static addTransactionListener call attaches the listener to the transaction
	                // current at that moment.
	                tx = new Transaction();
	                tx.start();
	                Transaction.addTransactionListener(new RevaultCachedContentListener(holder, sItem));
	                tx.commit();
	                // Clearing tx after the commit keeps the finally clause from rolling back work
	                // that was already committed.
	                tx = null;
	            } catch (PersistenceException e) {
	                e.printStackTrace();
	            } finally {
	                if (tx != null)
	                    tx.rollback();
	            }
	        }
	    }
	 
	/**
	 * Holds only object identifiers of the holder and the stored item, so it does not keep the
	 * persisted objects alive until commit.
	 */
	static class RevaultCachedContentListener implements TransactionListener
	{
	    private ObjectIdentifier holder = null;
	    private ObjectIdentifier content = null;

        public RevaultCachedContentListener(ContentHolder aHolder, StoredItem aStoredItem)
	    {
	        super();

	        PP("Adding content (" + aStoredItem + ") of holder (" + aHolder + ") for revaulting on commit");
	        holder = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(aHolder);
	        content = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(aStoredItem);
	    }

	    /**
	     * On commit, queues a call to StandardFvService.revaultCachedHolderContent with the two
	     * identifiers. The administrator is the queue entry's principal and the effective
	     * principal while it is added.
	     */
	    public void notifyCommit()
	    {
	        PP("In notifyCommit ...");
	        try {
	            WTPrincipal svcUser = SessionHelper.manager.getAdministrator();
	            WTPrincipal realPrincipal = SessionContext.setEffectivePrincipal(svcUser);
	            try {
	                Class argTypes[] = new Class[]{ObjectIdentifier.class, ObjectIdentifier.class};
	                Object args[] = new Object[]{holder, content};
	                revaultQueue.addEntry(svcUser, "revaultCachedHolderContent", StandardFvService.class.getName(), argTypes, args);
	            } finally {
	                // The caller's effective principal is restored in finally even if addEntry
	                // throws.
	                SessionContext.setEffectivePrincipal(realPrincipal);
	            }
	        } catch (WTException ex) {
                ex.printStackTrace();
	        }    
	    }
	    
	    /**
	     * A rollback leaves nothing to revault, since the entry is queued only on commit.
	     */
	    public void notifyRollback()
	    {
	     // Nothing to do
	    }
	}

	/**
	 * Creates and saves a processing queue as administrator in a fresh session context. The
	 * previous context is restored in finally on every path, including the early null return.
	 */
	private static ProcessingQueue createQueue(String qName, boolean removeFailedEntries ) throws WTException {
		
		SessionContext prevContext = SessionContext.newContext();
		try {
		    try {
		        SessionHelper.manager.setAdministrator();
		        
		    } catch (UserNotFoundException e) {
		        // Returns null when no administrator user exists yet. The static initializer then
		        // leaves revaultQueue null.
		        System.err.println("StandardUploadToCacheService: failed to set Administrator (ok if installation)");
		        return null;
		    }
		        
		    ProcessingQueue queue = null;
		    try {
		        PP("Creating Queue " + qName + " ...");
		        queue = QueueHelper.manager.createQueue(qName);
		        // The removeFailedEntries flag is set before the first save, so the stored queue
		        // has it from the start.
		        queue.setRemoveFailedEntires(removeFailedEntries);
		        queue = (ProcessingQueue)PersistenceHelper.manager.save(queue);
		    } catch (UniquenessException ex) {
		        queue = QueueHelper.manager.getQueue(qName);
		    } catch (ObjectIsStaleException ex) {
		        queue = QueueHelper.manager.getQueue(qName);
		    }
		    return queue;
		} finally {
		     SessionContext.setContext(prevContext);
		}
		
	}

	
	/**
	 * Builds a query for the sites linked to the given site by SiteProximity, ordered by proximity
	 * value. Only the target Site on role B is selected.
	 */
	private QuerySpec queryForProximitySites(Site site)throws WTException{
		
		long siteId = PersistenceHelper.getObjectIdentifier(site).getId();
	       QuerySpec qs = new QuerySpec();
	       
	       int roleBIdx = qs.appendClassList(Site.class, true);
	       int roleAIdx = qs.addClassList( SiteProximity.class, false);
	       
	       qs.appendWhere(new SearchCondition(SiteProximity.class, "roleBObjectRef.key.id", Site.class,  "thePersistInfo.theObjectIdentifier.id"), roleAIdx, roleBIdx);
	       qs.appendAnd();  

	       // Role A is the starting site, so only proximity links that lead away from the given
	       // site are followed.
	       qs.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=", siteId), roleAIdx, -1);
	       ClassAttribute ca = new ClassAttribute( SiteProximity.class, "proximityValue");
	       qs.appendOrderBy( new OrderBy( ca, false));

	       return qs;
	}


	/**
	 * Main descriptor builder. It chooses a site and vault, reserves number_of_files items in the
	 * vault's active folder, and returns their stream ids and file names with a signed,
	 * checksummed upload URL.
	 */
	private CacheDescriptor getCacheDescriptor(int number_of_files, boolean fv_useMasterCache,  boolean IL_deployment,  boolean WB_migrator_deployment , WTCollection contentHolderCol) throws WTException {
        PP("entering getCacheDescriptor - number of files: " + number_of_files + "; use master cache: " + fv_useMasterCache + "; isILCall: " + IL_deployment + "; isWBMCall: " + WB_migrator_deployment );   
        
        // A zero or negative count is reported through LogHelper.devError before any site lookup.
        if (number_of_files <= 0)
            LogHelper.devError("Wrong argument of the method getCacheDescriptor: number_of_files = <" + number_of_files);

        Site fv_cacheSite = getCacheSite(fv_useMasterCache);
        if (fv_cacheSite == null)
            if (fv_useMasterCache)
                LogHelper.userError(RESOURCE, "9");
            else
                return null;
                
        boolean secRes = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            boolean fv_found = false;
            long vaultId = 0;
            FileFolder fv_folder = null;
            FileFolder folder = null;
            Vault fv_cacheVault = null;
            // Vault choice by mode: IL alone uses the site's single master vault, IL together with
            // WB uses the preferred vault by name, and all other calls use the site's cache vault.
            if ( IL_deployment  && !WB_migrator_deployment  )   // IL migrator
            {
                fv_cacheVault = getEnabledSingleMasterVault( fv_cacheSite);                
            }
            else if ( IL_deployment && WB_migrator_deployment ) {            // WB migrator
                // Use the Preferred Vault By name.
            	fv_cacheVault = getPreferredMasterVault();
            	if (fv_cacheVault == null)
                    LogHelper.userError( RESOURCE, "14");
            }
           else{
            	 fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
            }	
            	
            PP("Using vault [" +  fv_cacheVault  + "] for upload");
       
            if (fv_cacheVault != null)
            {
                vaultId = PersistenceHelper.getObjectIdentifier(fv_cacheVault).getId();
                // The IL flag is passed on to getActiveFolder, which takes it into account when
                // choosing the active folder.
                fv_folder = StandardFvService.getActiveFolder(fv_cacheVault,IL_deployment);
                if (fv_folder != null)
                    fv_found = true;
            }
            if (!fv_found)
            {
                if (!fv_useMasterCache)
                    return null;

                if (fv_cacheSite.isLocalMaster())
                    LogHelper.userError(RESOURCE, "10");
                else
                {
                    PP("Cache Vault not found on preferred site, using local master site");

                    fv_cacheSite = getLocalSite();
                    if (fv_cacheSite == null)
                        LogHelper.userError(RESOURCE, "9");
                    // The fallback always uses the local site's cache-designated vault, even for
                    // IL or WB calls that chose a different kind of vault at first.
                    fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
                    if (fv_cacheVault == null)
                        LogHelper.userError(RESOURCE, "10");
                    vaultId = PersistenceHelper.getObjectIdentifier(fv_cacheVault).getId();
                    fv_folder = StandardFvService.getActiveFolder(fv_cacheVault,IL_deployment);
                    if (fv_folder == null)
                        LogHelper.userError(RESOURCE, "10");
                }
            }

            //check access 
            
            StandardMasterService.checkAccessForUpload(vaultId,contentHolderCol);
            
            folder = fv_folder;
            long folderId = PersistenceHelper.getObjectIdentifier(folder).getId();

            // The local master gets a master method and other sites a replica method. IL calls get
            // the check variant of either.
            String masterUrl = createURLToCacheContent(fv_cacheSite,IL_deployment);

            // createURLToCacheContent already ends with "?mk=...", so this normally appends with
            // "&". The "?" branch covers a base that has no query string.
            String fv_cacheUrl = masterUrl + (masterUrl.indexOf("?") == -1 ? "?" : "&") + "VaultId" + '=' + Long.toString(vaultId) + '&'
                    + "FolderId" + '=' + Long.toString(folderId);

           
            CacheDescriptor result = new CacheDescriptor();
            // The master URL is always the local site's URL, even when the upload goes to a
            // replica cache site.
            result.setMasterUrl(InterSvrComHelper.service.getLocalSite().getUrl());
            result.setVaultId(vaultId);
            result.setFolderId(folderId);
            try {
                // Records whether the site finally chosen, after any fallback, is the local
                // master.
                result.setLocalMasterUsed(fv_cacheSite.isLocalMaster());
            } catch (WTPropertyVetoException ex) {
                LogHelper.devExc(ex, "cannot set - localMasterUsed");
            }
                
            result.setStreamIds(new long[number_of_files]);
            result.setFileNames(new long[number_of_files]);
            // The checksum is the sum of all stream ids and file names. Streams 100 and 101 with
            // file names 7 and 8 give 216, which is added to the URL before signing.
            long checkSum = 0;
            if (USE_FVITEMS_STORED_PROCEDURE) {
                Object[] o = null;

                // In bulk mode, FvItems are created on the local master with FORCE_ONE_VAULT or
                // for IL calls; otherwise replica items are created. The one-at-a-time branch
                // below tests only for the local master or IL.
                if ((fv_cacheSite.isLocalMaster() && FvProperties.FORCE_ONE_VAULT) || IL_deployment) {
                    o = createFvItems(folder, number_of_files);
                } else {
                    o = createMasteredOnReplicaItems(folder, number_of_files);
                }
                PP(o.toString());
                for (int i = 0; i < o.length; i++) {
                    PP(o[i].toString());
                    PP(o[i].getClass().getName());
                    // The arrays are filled in the order returned by the bulk refresh, so each
                    // stream id stays paired with the file name of the same item.
                    Streamed itm = (Streamed) o[i];
                    result.getStreamIds()[i] = itm.getStreamId();
                    PP("getCacheDescriptor: StreamId[" + i + "] = <" + result.getStreamIds()[i] + ">");
                    checkSum += result.getStreamIds()[i];
                    // Only StoredItem instances have a sequence number. For any other Streamed,
                    // the file name slot keeps 0 and adds nothing to the checksum.
                    if (itm instanceof StoredItem) {
                        result.getFileNames()[i] = ((StoredItem) itm).getUniqueSequenceNumber();
                        checkSum += result.getFileNames()[i];
                    }
                    PP("getCacheDescriptor: FileName[" + i + "] = <" + result.getFileNames()[i] + ">");
                }

            } else {
                for (int i = 0; i < number_of_files; i++) {

                    Streamed itm = null;
                    // Each item here is saved and refreshed separately, one database round trip
                    // pair per file.
                    if (fv_cacheSite.isLocalMaster() || IL_deployment) {
                        itm = createFvItem(folder);

                    } else {
                        itm = createMasteredOnReplicaItem(folder);

                    }
                    result.getStreamIds()[i] = itm.getStreamId();
                    checkSum += result.getStreamIds()[i];
                    PP("getCacheDescriptor: StreamId[" + i + "] = <" + result.getStreamIds()[i] + ">");
                    if (itm instanceof StoredItem) {
                        result.getFileNames()[i] = ((StoredItem) itm).getUniqueSequenceNumber();
                        checkSum += result.getFileNames()[i];
                    }
                    PP("getCacheDescriptor: FileName[" + i + "] = <" + result.getFileNames()[i] + ">");
                }
            }
            // The checksum goes in before signing, so the signature also covers the checksum.
            fv_cacheUrl = fv_cacheUrl + "&CheckSum=" + checkSum;
            fv_cacheUrl = signURL(fv_cacheUrl);
            PP("getCacheDescriptor: CacheUrl = " + "\"" + fv_cacheUrl + "\"");
            result.setCacheUrl(fv_cacheUrl);
            return result;

        }
        catch(WTException ex)
        {
             throw ex;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(secRes);
        }

    }

  /**
   * Returns the active folder of the given vault, falling back to the cache vault of the local master site.
   * @param fv_cacheSite site of the vault
   * @param fv_cacheVault vault to use
   * @return the folder to upload into
   * @throws WTException WTException
   */
  private FileFolder getFolderFromVault(Site fv_cacheSite, Vault fv_cacheVault) throws WTException
  {
      boolean fv_found = false;
      FileFolder fv_folder = null;
      // Fixed to true, so when no folder is found this method falls back to the local site instead
      // of returning null.
      boolean fv_useMasterCache = true;

      PP("Using vault [" + fv_cacheVault + "] for upload");

      if (fv_cacheVault != null)
      {
          // The non-IL form of getActiveFolder is used for every holder vault.
          fv_folder = StandardFvService.getActiveFolder(fv_cacheVault, false);
          if (fv_folder != null)
              fv_found = true;
      }

      // The site is needed for the fallback decision, so a null site is rejected with an
      // FvException before that branch.
      if (fv_cacheSite == null)
           throw new FvException(new Exception("Unable to retrieve Local Site for Holder"));

      if (!fv_found)
      {
         if (!fv_useMasterCache)
             return null;

         // If the site is already the local master, no other site is left to try, so error "10" is
         // reported.
         if (fv_cacheSite.isLocalMaster())
              LogHelper.userError(RESOURCE, "10");
         else
         {
              PP("Cache Vault not found on preferred site, using local master site");

            fv_cacheSite = getLocalSite();
            if (fv_cacheSite == null)
                 LogHelper.userError(RESOURCE, "9");
          
            fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
            if (fv_cacheVault == null)
                  LogHelper.userError(RESOURCE, "10");
          
            fv_folder = StandardFvService.getActiveFolder(fv_cacheVault, false);
            if (fv_folder == null)
                  LogHelper.userError(RESOURCE, "10");
        }
      }
      // The returned folder may come from the local site's vault rather than from the vault passed
      // in.
      return fv_folder;
  }      
	
	/**
	 * Builds one descriptor per content holder, reserving one item per ApplicationData in the
	 * active folder of the vault chosen for that holder.
	 */
	public HashMap<ContentHolder, CacheDescriptor> getCacheDescriptorForHolders(final HashMap<ContentHolder, List<ApplicationData>> contentHolderAppDataMap ) throws WTException {
        PP("entering getCacheDescriptorForHolders ");   
        HashMap<ContentHolder, CacheDescriptor> resultMap = new HashMap<ContentHolder, CacheDescriptor>();
        
        // All descriptors here are based on the local site; preferred and proximity sites are not
        // consulted.
        Site fv_cacheSite =  getLocalSite();
       
        boolean secRes = SessionServerHelper.manager.setAccessEnforced(false);
                
        try
        {
            long vaultId = 0;
            FileFolder fv_folder = null;
            Vault fv_cacheVault = null;
            
            // Per-call caches keyed by vault, so holders that share a vault look up its active
            // folder only once.
            HashMap<Vault, Long> cachedFolderId = new HashMap();
            HashMap<Vault, FileFolder> cachedFolder = new HashMap<Vault, FileFolder>();
    
            HashMap<ContentHolder, Vault> vMap = new HashMap();
            // The vault for each holder comes from StandardFvService.getVaultForStore. A holder
            // missing from its result gets a null vault.
            vMap = StandardFvService.getVaultForStore( contentHolderAppDataMap );
           
            long folderId = -1;
                
            Iterator<ContentHolder> contentHolderKeySet = contentHolderAppDataMap.keySet().iterator();   
            
           
            while( contentHolderKeySet.hasNext()) {
            
                ContentHolder holder = contentHolderKeySet.next();
                folderId = -1;
                fv_cacheVault = vMap.get(holder);
                if(fv_cacheVault != null) {
                    Long cacheFolder =  cachedFolderId.get(fv_cacheVault);
                    if(cacheFolder != null ) {
                        folderId = cacheFolder.longValue();
                        fv_folder = cachedFolder.get(fv_cacheVault);
                        vaultId = PersistenceHelper.getObjectIdentifier(fv_cacheVault).getId();
                    } 
                }
                
                // folderId is reset for each holder, so every holder whose vault has no cached
                // folder reaches this lookup. A cached vault reuses its folder and vault id.
                if(folderId == -1) { 
                    fv_folder = getFolderFromVault(fv_cacheSite, fv_cacheVault); 
                    vaultId = PersistenceHelper.getObjectIdentifier(fv_cacheVault).getId();
                    folderId = PersistenceHelper.getObjectIdentifier(fv_folder).getId();
                    PP("Got Vault " + fv_cacheVault + " & Folder : " + fv_folder + " for the Content Holder : " + holder.getIdentity());
                    // The folder found here is cached under the vault, so later holders with the
                    // same vault take the cached branch above.
                    cachedFolderId.put(fv_cacheVault, new Long(folderId));
                    cachedFolder.put(fv_cacheVault, fv_folder);
                }
                
                List lstAd = contentHolderAppDataMap.get(holder);
                // A holder with a null or empty list fails the whole call with a WTException.
                // Descriptors built earlier in the loop are discarded, though their items are
                // already stored.
                if (lstAd == null || lstAd.size() == 0) {
                    throw new WTException("Content Holder does not have Content Files");
                }
                
                // The item count equals the number of ApplicationData entries, and the item kind
                // follows the vault's class.
                CacheDescriptor cd = createAndSetFiles (lstAd.size(), fv_cacheVault, fv_folder);
                cd.setMasterUrl(InterSvrComHelper.service.getLocalSite().getUrl());
                cd.setVaultId(vaultId);
                cd.setFolderId(folderId);
                
                try {
                    cd.setLocalMasterUsed(fv_cacheSite.isLocalMaster());
                } catch (WTPropertyVetoException ex) {
                    LogHelper.devExc(ex, "cannot set - localMasterUsed");
                }
                
                resultMap.put( holder, cd);
            }
          
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(secRes);
        }
       return resultMap;
        
     }
	
	
	/**
	 * Reserves nbItems stored items in the folder and fills a descriptor's stream id and file name
	 * arrays. Callers set the URLs and ids afterwards.
	 */
	private CacheDescriptor createAndSetFiles(int nbItems, Vault vault,
			FileFolder folder) throws WTException {
		
		CacheDescriptor cd = new CacheDescriptor();
		cd.setStreamIds(new long[nbItems]);
		cd.setFileNames(new long[nbItems]);
		long checkSum = 0;
		if (USE_FVITEMS_STORED_PROCEDURE) {
			Object[] o = null;

			// An FvVault gets FvItems, and any other vault gets replica items. The check is on the
			// vault object's class, not on the site.
			if (vault instanceof FvVault) {
				PP("Creating " + nbItems + " FvItems for the Vault : " + vault);
			    o = createFvItems(folder, nbItems);
			} else {
				PP("Creating " + nbItems + " MoR Items for the Vault : " + vault);
				o = createMasteredOnReplicaItems(folder, nbItems);
			}
			PP(o.toString());
			for (int i = 0; i < o.length; i++) {
				PP(o[i].toString());
				PP(o[i].getClass().getName());
				Streamed itm = (Streamed) o[i];
				cd.getStreamIds()[i] = itm.getStreamId();
				PP("getCacheDescriptor: StreamId[" + i + "] = <"
						+ cd.getStreamIds()[i] + ">");
				checkSum += cd.getStreamIds()[i];
				if (itm instanceof StoredItem) {
					cd.getFileNames()[i] = ((StoredItem) itm)
							.getUniqueSequenceNumber();
					checkSum += cd.getFileNames()[i];
				}
				PP("getCacheDescriptor: FileName[" + i + "] = <"
						+ cd.getFileNames()[i] + ">");
			}

		} else {
			for (int i = 0; i < nbItems; i++) {

				Streamed itm = null;
				if (vault instanceof FvVault) {
					itm = createFvItem(folder);

				} else {
					itm = createMasteredOnReplicaItem(folder);

				}
				cd.getStreamIds()[i] = itm.getStreamId();
				checkSum += cd.getStreamIds()[i];
				PP("getCacheDescriptor: StreamId[" + i + "] = <"
						+ cd.getStreamIds()[i] + ">");
				if (itm instanceof StoredItem) {
					cd.getFileNames()[i] = ((StoredItem) itm)
							.getUniqueSequenceNumber();
					checkSum += cd.getFileNames()[i];
				}
				PP("getCacheDescriptor: FileName[" + i + "] = <"
						+ cd.getFileNames()[i] + ">");
			}
		}
		return cd;
	}


	/**
	 * Same as the four-argument form with no content sizes, so every size is treated as unknown.
	 */
	public CachedContentDescriptor[] getContentCacheDescriptor(
			String[] contentURL, String[] contentIds, Boolean useMasterCache) throws WTException {

		return getContentCacheDescriptor( contentURL, null, contentIds, useMasterCache);
	}
	
	
	/**
	 * Reserves one item per content URL and pulls each URL's content into the local master's cache
	 * vault, retrying network failures with a byte range that resumes the transfer.
	 */
	public CachedContentDescriptor[] getContentCacheDescriptor(
			String contentURL[],long[] contentSize, String[] contentIds, Boolean useMasterCache) throws WTException {
	
		// The master cache is always used
		useMasterCache = true;
        if (contentURL == null || contentIds == null) {
                LogHelper.devError("Wrong argument of the method getCacheDescriptor: pullURL = " + contentURL + "; contentIds = " + contentIds);
            }
        PP("entering getContentCacheDescriptor - number of URLs: " + contentURL.length + "; use master cache: " + useMasterCache);
        // URLs and ids must both be non-empty and the same length. Violations are reported through
        // LogHelper.devError.
        if (contentURL.length <= 0 || contentIds.length <= 0 || (contentURL.length != contentIds.length))       //NOPMD
            LogHelper.devError("Wrong argument of the method getCacheDescriptor: number_of_urls = " + contentURL.length + "; number_of_content_ids = " + contentIds.length);
        
        
        //To test and have a work around in case the PULL is called with no content size information.
      	PP("contentSizes = " + contentSize);		
		if (contentSize != null && contentSize.length > 0) {
			PP("contentSizes[0] = " + contentSize[0]);			
		}	 

		
		// Missing or mismatched sizes are replaced by -1 for every entry. The retry code below
		// treats -1 as an unknown size.
		if (contentSize == null || contentSize.length != contentURL.length ) {			
			contentSize = new long[contentURL.length];
			for ( int i=0; i < contentSize.length; i++ ) {
					contentSize[i] = -1;
			}
		}
		
    	Site fv_cacheSite = null;  //NOPMD

    	
		PP("-----1.Get Active Folder-----");
		
		FileFolder fv_folder = null;
    	FileFolder folder = null;

		// Since useMasterCache was set to true above, this branch takes the local site and
		// getCacheSite is not called.
		if(useMasterCache) {
    		fv_cacheSite = getLocalSite();	
    	}
		else {
    		fv_cacheSite = getCacheSite(useMasterCache);
    		
    	}
    	
        if (fv_cacheSite == null)
            if (useMasterCache)
                LogHelper.userError(RESOURCE, "9");
            else
                return null;
                
        boolean secRes = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            boolean fv_found = false;
                         
            Vault fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
            
            if (fv_cacheVault != null)
            {
                // The active folder is read as administrator in a fresh session context. The
                // caller's context is restored in finally.
                SessionContext sc = SessionContext.newContext();
                try { 
                    SessionHelper.manager.setAdministrator();
                    
                    fv_folder = StandardFvService.getActiveFolder(fv_cacheVault);
                } finally {
                    SessionContext.setContext(sc);
                }                        
                if (fv_folder != null)
                    fv_found = true;
            }
            if (!fv_found)
            {
                if (!useMasterCache)
                    return null;

                if (fv_cacheSite.isLocalMaster())
                    LogHelper.userError(RESOURCE, "10");
                else
                {
                     PP("Cache Vault not found on preferred site, using local master site");

                    fv_cacheSite = getLocalSite();
                    if (fv_cacheSite == null)
                        LogHelper.userError(RESOURCE, "9");
                    fv_cacheVault = getEnabledCacheDesignatedVault(fv_cacheSite);
                    if (fv_cacheVault == null)
                        LogHelper.userError(RESOURCE, "10");
                    
                    SessionContext sc = SessionContext.newContext();
                    try { 
                        SessionHelper.manager.setAdministrator();                    
                        fv_folder = StandardFvService.getActiveFolder(fv_cacheVault);
                    } finally {
                        SessionContext.setContext(sc);
                    }
                    
                    if (fv_folder == null)
                        LogHelper.userError(RESOURCE, "10");
                }
            }
            
			PP("-----2.Create Streamed-----");
			
	        folder = fv_folder;
	        
	        
	        long checkSum = 0;
	        long[] filenames = new long[contentURL.length];
	        long[] streamids = new long[contentURL.length];
	        
	        
	        if (USE_FVITEMS_STORED_PROCEDURE) {
                Object[] o = null;
                
                // The item kind depends only on local master plus FORCE_ONE_VAULT, in both the
                // bulk branch and the one-at-a-time branch.
                if (fv_cacheSite.isLocalMaster() && FvProperties.FORCE_ONE_VAULT) {
                    o = createFvItems(folder, contentURL.length);
                } else {
                    o = createMasteredOnReplicaItems(folder, contentURL.length);
                }
                PP(o.toString());
                for (int i = 0; i < o.length; i++) {
                    PP(o[i].toString());
                    PP(o[i].getClass().getName());
                    Streamed itm = (Streamed) o[i];
                    streamids[i] = itm.getStreamId();
                    PP("getCacheDescriptor: StreamId[" + i + "] = <" + streamids[i] + ">");
                    checkSum += streamids[i];
                    if (itm instanceof StoredItem) {
                        filenames[i] = ((StoredItem) itm).getUniqueSequenceNumber();
                        checkSum += filenames[i];
                    }
                    PP("getCacheDescriptor: FileName[" + i + "] = <" + filenames[i] + ">");
                }
            } else {
	        
		        for (int i = 0; i < contentURL.length; i++) {
		            Streamed itm = null;
		            if (fv_cacheSite.isLocalMaster() && FvProperties.FORCE_ONE_VAULT) {
		                itm = createFvItem(folder);
		
		            } else {
		                itm = createMasteredOnReplicaItem(folder);
		
		            }
		            streamids[i] = itm.getStreamId();
		            checkSum += streamids[i];
		            PP("getCacheDescriptor: StreamId[" + i + "] = <" + streamids[i] + ">");
		            if (itm instanceof StoredItem) {
		                filenames[i] = ((StoredItem) itm).getUniqueSequenceNumber();
		                checkSum += filenames[i];
		            }
		            PP("getCacheDescriptor: FileName[" + i + "] = <" + filenames[i] + ">");
		        }
            }
			long[] lengths = new long[contentURL.length];
			
			CachedContentDescriptor[] ccds = new CachedContentDescriptor[contentURL.length];
			
			for (int i = 0; i < contentURL.length; i++) {
				//Try to Upload the contents at the particular url.
				int doit = 0;
				String rangeHeader = null;
				int tries2 = RETRY_PULL_ATTEMPTS;
				long[] totalMain = {0};

				// Checked again per URL before the pull, so a missing vault fails that URL with
				// error "10".
				if(fv_cacheVault == null) {
					throw new WTException(RESOURCE, "10", null);		    
				}
				SessionContext sc = SessionContext.newContext();	  
				try { 
					SessionHelper.manager.setAdministrator();
					
					// The active folder is read again for each URL, so each pull stores into the
					// folder that is active at that moment rather than the one used to reserve the
					// items.
					fv_folder = StandardFvService.getActiveFolder(fv_cacheVault);	  
				} finally {
					SessionContext.setContext(sc);
				}                        
				
				
				if(fv_folder == null) {
					throw new WTException(RESOURCE, "10", null);
				}

				// Up to RETRY_PULL_ATTEMPTS + 1 passes are made, because the post-decrement test
				// admits tries2 = 0. For example, with the default of 3 there are four attempts. A
				// non-network failure, or any failure on the last pass, is thrown and ends the loop.
				while(doit == 0 && tries2-- >= 0) {
					try {
						if (useMasterCache) {
							// The file name reserved for this index is passed with the URL, the
							// size, the range header and tries2. totalMain is a one-element array
							// that holds the byte count.
							lengths[ i ] = DoUploadToCache_Server.storeContentInVaultOnMaster(fv_cacheVault,
									fv_folder, filenames[i], contentURL[i],new long[] {contentSize[i]},
									rangeHeader, totalMain, tries2);
							// Setting doit to 1 ends the while loop after a successful pull.
							doit = 1;
						} else {
							PP("Not Implemented yet.");
						}

					} catch(Exception exc) {
						PP("Exception -> " + exc.getCause());
						// Only a ConnectException or SocketException cause is retried. Any other
						// failure, or one on the last attempt, is thrown to the caller, so no
						// descriptor is built for it.
						if((exc.getCause() instanceof ConnectException || exc.getCause() instanceof SocketException) && tries2 >= 0) {
							doit = 0;
							PP("contentSizes[" + i + "] = " + contentSize[i]);
							PP("total[0] = " + totalMain[0]);
							// With a known size of 1000 and 400 bytes counted, the range becomes
							// "-600" and the size drops to 600. With an unknown size, the range
							// becomes "400-".
							if(contentSize[i] > -1) {
								rangeHeader = "-" + (contentSize[i] - totalMain[0]);
								contentSize[i] -= totalMain[0];
							} else {
								rangeHeader = totalMain[0] + "-";
							}
							try {
								// Waits RETRY_PULL_WAIT seconds before the next pass. An interrupt
								// is printed and the retry goes ahead at once.
								Thread.sleep(RETRY_PULL_WAIT * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							exc.printStackTrace();
							throw exc instanceof WTException ? (WTException) exc : new WTException(exc);
						}
					}
				}
				PP("Out of loop.");
				// Each descriptor pairs the reserved stream id with the stored length, the byte
				// total from totalMain and the caller's content id at the same index.
				ccds[i] = new CachedContentDescriptor(streamids[i],lengths[i],totalMain[0], 0 ,contentIds[i]);
			}
			return ccds;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(secRes);
        }   

	}
	/**
	 * Upload the contents for the given holders by pull.
	 * 
	 * @param map keys are ObjectReferences to ContentHolders, values are UploadInfo[]
	 * @return the build statuses of the uploads
	 */
	public BuildStatus[] doUploadToCacheByPull(Map map) throws WTException {
		
		// All entries are validated before uploadInternal is called, so a single bad key or value
		// rejects the whole map and nothing is uploaded.
		UploadByPullManager manager = UploadByPullManager.getInstance();
		//	Check for allowed data values.
		
		Iterator iterator = map.keySet().iterator();
		
		while(iterator.hasNext()) {
			Object key = iterator.next();
			
			if(!(key instanceof ObjectReference)) {
				throw new WTException("Error: Improper input arguments. Key should be ObjectReference.");
			}
			// getObject resolves the reference, so a reference to something other than a
			// ContentHolder is rejected here.
			Persistable obj = ((ObjectReference)key).getObject();
			if(!(obj instanceof ContentHolder)) {
				throw new WTException("Error: Improper input arguments. Key should be ObjectReference for ContentHolder.");
			}
			Object value = map.get(key);
			if(value == null) {
				throw new WTException("Error: Improper input arguments. Value should not be null.");
			}
			if(!(value instanceof UploadInfo[])) {
				throw new WTException("Error: Improper input arguments. Value should be UploadInfo[].");
			}
			UploadInfo info[] = (UploadInfo[])value;
			
			// Each UploadInfo checks its own data against the holder it belongs to. One invalid
			// element rejects the entire request.
			for(int i=0;i< info.length;i++) {
				//Perform Validation of data.
				if(!info[i].isValidData(obj) ) {
					throw new WTException("Error: Improper input arguments. UploadInfo[] is missing some data.");
				} 
			}
		}
		
		return manager.uploadInternal(map);
	}


	/**
	 * Reads the status of an earlier pull upload by the id it was given.
	 */
	public BuildStatus getUploadStatus(long uploadRequestId) throws WTException {
		return UploadByPullManager.getUploadStatus(uploadRequestId);
	}
	
	/**
	 * Creates nbItems replica items in the folder, in bulk or one by one depending on
	 * USE_FVITEMS_STORED_PROCEDURE.
	 */
	public Persistable[] createMultipleMasteredOnReplicaItems(final FileFolder folder, int nbItems) throws WTException{
	    
	    Persistable[] mItms = null;  //NOPMD
	    
	    if (USE_FVITEMS_STORED_PROCEDURE) {
	       
	        // In bulk mode a count of zero returns null, whereas the one-by-one branch returns an
	        // empty array.
	        mItms = (Persistable[]) createMasteredOnReplicaItems(folder, nbItems);
	    } else {
	        
	        mItms = new MasteredOnReplicaItem[nbItems];
	        for (int i = 0; i < nbItems; i++) {
	            mItms[i] = createMasteredOnReplicaItem(folder);
	        }
	    }
	    return mItms;
	}
	
 /**
  * FvItem counterpart of createMultipleMasteredOnReplicaItems, with the same choice between bulk
  * and single creation.
  */
 public Persistable[] createMultipleFvItems(final FileFolder folder, int nbItems) throws WTException{
	    
	    Persistable[] fvItms = null;  //NOPMD
	    
	    if (USE_FVITEMS_STORED_PROCEDURE) {
	       
	        fvItms = (Persistable[]) createFvItems(folder, nbItems);
	    } else {
	        
	        fvItms = new FvItem[nbItems];
	        for (int i = 0; i < nbItems; i++) {
	            fvItms[i] = createFvItem(folder);
	        }
	    }
	    return fvItms;
	}
 
 
 /**
  * Links each fraction of a previous file's chapters to the newly reserved stream at the same
  * index, and stores all the links in one call.
  */
 private void copyPreviousData(long[] streamIDs, ApplicationData[] lstARApplicationData) throws WTException {
     
         // Nothing is copied when either array is null or empty.
         if (lstARApplicationData == null || lstARApplicationData.length == 0 || streamIDs == null || streamIDs.length == 0) {
             return;
         }
     
        // copy previous fractions
        List lstAds = new ArrayList();
        for(int j=0;j<lstARApplicationData.length;j++){
            if(lstARApplicationData[j] != null){
                lstAds.add(lstARApplicationData[j]);
            }
        }
        WTArrayList additionalARApplicationData = new WTArrayList(lstAds);
        // Chapter info is filled in only for the non-null previous entries. The loop below still
        // indexes the original array so positions line up with streamIDs.
        ContentServerHelper.service.populateChapterInfo(additionalARApplicationData);
        LogHelper.devLog("Populated chapter info for : " + additionalARApplicationData );
        // The new streams are looked up by id. A missing result map means no links are created.
        Map results = ContentServerHelper.getStreamedObject( streamIDs);
        if( results == null || results.isEmpty() ) {
            return;
        }
        
        WTCollection prevLinks = new WTArrayList();
        for (int i = 0; i < streamIDs.length; i++) {
            // Pairing is positional: stream i takes the fractions of previous file i. Slots with
            // no stream or no previous file are skipped.
            Streamed currentStored = (Streamed) results.get(streamIDs[i]);
            ApplicationData prevData = lstARApplicationData[i];
            if( currentStored == null || prevData == null ) {
                continue;
            }
            
            WTCollection chps = prevData.getChapterInfo();
            
            if( chps == null || chps.isEmpty() ){
                continue;
            }
             
            Iterator fractIter = chps.persistableCollection().iterator();

            while (fractIter.hasNext()) {
                FvFraction fract = (FvFraction) fractIter.next();
                prevLinks.add(StreamedToFvFractionLink.newStreamedToFvFractionLink(currentStored, fract));

            }
        }
        // All links for all slots are stored together, so an empty prevLinks still reaches store.
        WTCollection createdLinks = (WTCollection) PersistenceHelper.manager.store(prevLinks);
         
        LogHelper.devLog("Copied following StreamedToFvFractionLinks : " + createdLinks );      
    }
 
 /**
  * Returns the first site whose URL is a prefix of the given URL, in the order getAllSites lists
  * them, or null for a null or empty URL.
  */
 private Site getSiteFromFullURL(String url) throws WTException {
	 
	 if (url == null || url.isEmpty()) {
		 return null;
	 }
	 Site site = null;
		Enumeration enu = InterSvrComHelper.service.getAllSites();
		while(enu.hasMoreElements()){
			Site tempSite = (Site)enu.nextElement();
			if(url.startsWith(tempSite.getUrl())){
				site = tempSite;
				break;
			}
		}
		return site;
 }
 
 /**
  * Converts a holder array to a collection for the access check. A null or empty array gives null,
  * and null elements are skipped, so an array of only nulls gives an empty collection.
  */
 private WTCollection fromArray( ContentHolder[] array) throws WTException {
     if (array == null || array.length == 0) {
         return null;
     }
     
     WTCollection col = new WTArrayList(array.length);
     for (int i = 0; i < array.length; i++) {
    	 if (array[i] == null) {
    		 continue;
    	 }
         col.add(array[i]);
     }
     return col;
 }
}
