package wt.content;

import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.fv.FileFolder;
import wt.fv.FvItem;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.uploadtocache.CachedChapteredContentDescriptor;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Content Management Service.
 */
public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable {

    static private long previousOldFolderId = -1;
    static private long previousNewFolderId = -1;
    static private FileFolder previousNewFolder = null;
    private static Logger logger = LogR.getLogger("wt.content");
    public static String OLD_WF_UPLOAD = "OLD_WF_UPLOAD";
    private static boolean USE_CONTENT_IDENTITY = true;
    private static boolean VALID_EMPTY_FILE = false;
    


    /**
     * Aggregate items are always stored as SECONDARY, and this returns the aggregate passed in,
     * not the saved ApplicationData. The aggregate must already be persistent or a
     * ContentException is thrown before any transaction starts.
     */
    @Override
    public Aggregate updateAggregateFile(ContentHolder holder, Aggregate aggregate, ApplicationData newFile, InputStream ins, boolean mustCreateNewFile) throws WTException, PropertyVetoException {
        Transaction tran = null;

        try {
            checkModifyAccess(holder, newFile);
            if (PersistenceHelper.isPersistent(aggregate) == false) {
                throw new ContentException("wt.content.contentResource", "41", null);
            }
            logger.debug("CONTENT_ITEM_DEBUG: updateAggregateFile(): Start: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(newFile) + " FileName = " + newFile.getFileName() + ", Streamed = " + (newFile.getStreamData() == null ? "null" : newFile.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));



            // Storing the stream, cleaning up the old stream, saving the data and creating the
            // link all run in one transaction. If any step throws, the finally block rolls all of
            // them back.
            tran = new Transaction();
            tran.start();

            // This is decided before the save, because after the save the data is persistent. It
            // controls whether an AggToContentItem link is created, so existing data is never
            // linked a second time.
            boolean newAch = false;
            if (!PersistenceHelper.isPersistent(newFile)) {
                newAch = true;
            }

            // A flag that is already true is kept. Otherwise the data counts as new content only
            // when it has no format, or its format name is "NONE".
            if (!newFile.newContent) {
                if (newFile.getFormat() != null && newFile.getFormat().getFormatName() != null && !newFile.getFormat().getFormatName().equals("NONE")) {
                    newFile.newContent = false;
                } else {
                    newFile.newContent = true;
                }

            }
            WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
            newFile.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
            newFile.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
            setFormat(newFile);

            // The new stream is stored first. Only then is the stream that the data referenced
            // before cleaned up and the reference replaced, so the data never points at a stream
            // that is gone.
            Streamed streomed = StandardFvService.getStreamedObject(holder).storeStream(holder, newFile, ins);
            if ((newFile.getStreamData() != null) && (newFile.getStreamData().getObjectId() != null)) {// clean up the previously stored stream
                cleanUpContent((Streamed) PersistenceHelper.manager.refresh(newFile.getStreamData().getObjectId()), true);
            }
            newFile.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject) streomed)));
            newFile.setFileSize(streomed.getFileSize());
            setFileName(holder, newFile, mustCreateNewFile);


            // A PRIMARY role is downgraded as well as a missing one.
            if ( (newFile.getRole() == null) || newFile.getRole().equals(ContentRoleType.PRIMARY) )
            {	
            	newFile.setRole(ContentRoleType.SECONDARY);
            }
          
            ApplicationData ach = (ApplicationData) PersistenceHelper.manager.save(newFile);
            if (newAch) {
                AggToContentItem a2i = AggToContentItem.newAggToContentItem(ach, aggregate);
                a2i = (AggToContentItem) PersistenceHelper.manager.store(a2i);
            }
            ModifyContentSummaryEvent continfo = ModifyContentSummaryEvent.getSummaryEvent();
            if (continfo != null && holder instanceof Notifiable) {
                continfo.contribute((Notifiable) holder, ach.getFileName(), "ADD_CONTENT_ITEM");
            }

            // Setting tran to null after the commit keeps the finally block from rolling back a
            // committed transaction.
            tran.commit();
            tran = null;
            logger.debug("CONTENT_ITEM_DEBUG: updateAggregateFile(): End: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
        } finally {
            if (tran != null) {
                tran.rollback();
            }
        }
        return aggregate;
    }

    /**
     * holderData contains following information, holderData[0]: ContentHolder
     * holderData[1]: Hashtable; key = ApplicationData, value=
     * CachedContentDescriptor
     */
    @Override
    public Object[] updateContent(Object holderData[][], boolean setFileName) throws WTException, PropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: updateContent( ) mustCreateNewFile :: " + setFileName);

            for (int j = 0; j < holderData.length; j++) {
                Object[] contentHolderInfo = holderData[j];
                logger.debug("DEBUG: updateContent( ) holderData: " + Arrays.toString(contentHolderInfo));
              
            }
        }
        int holderLen = holderData.length;

        // temporary hashmap to contain holder/filename pairs, so we can send post notifications
        Map dispatchMap = new HashMap();

        // Input that checkForPrimary flags is rejected before any access check or lookup.
        if (checkForPrimary(holderData)) {
            throw new ContentException("wt.content.contentResource", "66", null);
        }

        // manage access permissions correctly while creating links
        WTHashSet aggregates = new WTHashSet();

        for (int i = 0; i < holderLen; i++) {
            aggregates.add((ContentHolder) holderData[i][0]);
        }

        // Modify access is checked against the holder that this map returns for the aggregate when
        // there is one, otherwise against the aggregate itself. All items are checked before
        // anything is changed.
        WTValuedMap ctxHolders = ContentHelper.getContentHolderForAccessCheck(aggregates);
        ContentHolder accessCheckingAgg = null;
        ApplicationData ach = null;
        for (int j = 0; j < holderLen; j++) {
            ContentHolder aggregate = (ContentHolder) holderData[j][0];
            accessCheckingAgg = aggregate;
            if (ctxHolders.containsKey(aggregate)) {
                ObjectReference ref = (ObjectReference) ctxHolders.get(aggregate);
                accessCheckingAgg = (ContentHolder) ref.getObject();
            }
            logger.debug("DEBUG: updateContent( ) ENTER holder = " + PersistenceHelper.getObjectIdentifier(aggregate));
            Hashtable mainTable = (Hashtable) holderData[j][1];
            for (Enumeration eKeys = mainTable.keys(); eKeys.hasMoreElements();) {
                ach = (ApplicationData) eKeys.nextElement();
                checkModifyAccess(accessCheckingAgg, ach, true);
                if (logger.isDebugEnabled() && ach.getRole() != null) {
                    logger.debug(" role = " + ach.getRole().getDisplay());
                }
                logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Start: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aggregate));
                
            }
        }

        boolean newAch = true;
        WTHashSet contentHolders = new WTHashSet();
        WTHashSet ltsToSave = new WTHashSet();
        WTHashSet ltsToDel = new WTHashSet();

        WTHashSet a2iToSave = new WTHashSet();

        WTHashSet linksToModify = new WTHashSet();

        WTKeyedHashMap processedHoldersContentMap = new WTKeyedHashMap();

        // fv items to register for revaulting
        Hashtable avCheck = new Hashtable();
        Hashtable modItems = null;

        Transaction tran = null;

        // Access enforcement is switched off only after every item has passed its access check
        // above. The finally block restores the previous setting whether the update commits or
        // fails.
        boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);

        WTHashSet appds;

        try {
            try {
                // look up the stored items once, outside of the loop
                modItems = prepareStoredItemMap(holderData);
            } catch (WTException e) {
                logger.debug("Fail to create StoredItem map, will fall back to less efficient way");
            }

            WTHashSet holders = new WTHashSet();                
            WTHashSet lTBagPairs = new WTHashSet();
            for (int j = 0; j < holderLen; j++) {
                holders.add(holderData[j][0]);
                Hashtable mainTable = (Hashtable) holderData[j][1];
                for (Enumeration eKeys = mainTable.keys(); eKeys.hasMoreElements();) {
                    lTBagPairs.add(eKeys.nextElement());
                }
            }
            // These are the holders' existing content items. They are updated as items are
            // processed, so each later setFileName call in the batch also sees the items added
            // earlier.
            WTKeyedMap allSecondaries = getContentsByRole(holders, null);
            if (allSecondaries == null) {
                allSecondaries = new WTKeyedHashMap();
            }

            lTBagPairs.inflate();
            
            // chaptered application data and their descriptors
            WTKeyedMap keyMap = new WTKeyedHashMap();
            // for each content holder add the stub in it with new application data
            for (int j = 0; j < holderLen; j++) {
                ContentHolder holder = (ContentHolder) holderData[j][0];
                contentHolders.add(holder);

                WTHashSet lts = new WTHashSet();
                processedHoldersContentMap.put(holder, lts);
                Hashtable dataAndDescriptors = (Hashtable) holderData[j][1];
                Hashtable dataInfo = null;

                // get optional user attributes for ApplicationData
                if (holderData[j].length > 2) {
                    dataInfo = (Hashtable) holderData[j][2];
                }

                for (Enumeration e = dataAndDescriptors.keys(); e.hasMoreElements();) {

                    ach = (ApplicationData) e.nextElement();
                    CachedContentDescriptor ccd = (CachedContentDescriptor) dataAndDescriptors.get(ach);
                    // Empty uploads are always rejected while VALID_EMPTY_FILE stays false.
                    if (ccd.getFileSize() == 0 && VALID_EMPTY_FILE == false)
                    {
                    	throw new ContentException("wt.content.contentResource", "67", null);
                    }
                    if (!ach.newContent) {
                        if (ach.getFormat() != null && ach.getFormat().getFormatName() != null && !ach.getFormat().getFormatName().equals("NONE")) {
                            ach.newContent = false;
                        } else {
                            ach.newContent = true;
                        }
                    }

                    WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
                    WTPrincipalReference createdBy =  WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
                    WTPrincipalReference modifiedBy =  WTPrincipalReference.newWTPrincipalReference(wtPrincipal);

                    if (dataInfo != null) {
                        Object dataInfoObj = dataInfo.get(ach);
                        if(dataInfoObj != null && dataInfoObj instanceof Map){
                            Map userAttributes = (Map)dataInfo.get(ach);
                            Object temp = userAttributes.get("createdBy");
                            if(temp instanceof WTPrincipalReference){
                                createdBy = (WTPrincipalReference) temp;
                            }
                            temp = userAttributes.get("modifiedBy");
                            if(temp instanceof WTPrincipalReference){
                                modifiedBy = (WTPrincipalReference) temp;
                            }
                        }
                    }
                    
                    logger.debug("createdBy = " +createdBy.getFullName());
                    logger.debug("modifiedBy = " +modifiedBy.getFullName());
                    
                    ach.setCreatedBy(createdBy);
                    ach.setModifiedBy(modifiedBy);
                    setFormat(ach);
                    long contentId = ccd.getStreamId();
                    
                    // Non-positive stream and folder ids from the descriptor are rejected.
                    if (contentId <= 0){
                    	throw new ContentException("wt.content.contentResource", "55", null);
                    }
                    // use the prepared map to avoid hitting the db,
                    // if it could not be built fall back to the less efficient way
                    StoredItem item = null;
                    if (modItems != null){
                        item = (StoredItem) modItems.get(new Long(contentId));
                    }                                       
                    else{
                        item = StandardUploadToCacheService.getFvItem(contentId);
                        if (item == null) {
                            item = StandardUploadToCacheService.getMasteredOnReplicaItem(contentId);
                        }
                    }

                    //sanity check
                    if (item == null) {
                        throw new ContentException((new StringBuilder()).append("updateContent: Can't find fvItem or mastOnReplica by StreamId = <").append(contentId).append(">").toString());
                   
                    }
                    logger.debug(new StringBuilder().append("StoredItem for StreamId = <").append(contentId).append("> is of type ").append(item.getClass().getName()).toString());

                    long targetFolderId = ccd.getFolderId();
                    if(targetFolderId <= 0)
                    {
                       ContentException e1 = new ContentException("wt.content.contentResource", "68", null);
                       logger.debug("FolderId from CCD is less than zero.",e1);
                       throw e1;
                    }
                    
                    // The descriptor's identity must equal the data's identity. A null identity in
                    // the descriptor counts as a mismatch. The check is skipped only when
                    // OLD_WF_UPLOAD is set to true in the method context.
                    String oldContentIdentity = ccd.getContentIdentity();
                    String newContentIdentity = ach.getContentIdentity();
                    
                    long fileSize = ach.getFileSize();
                    
                    Boolean oldWFUpload = (Boolean) MethodContext.getContext().get(OLD_WF_UPLOAD);
                    if(logger.isDebugEnabled())
                    	logger.debug("AppData contentId="+newContentIdentity+", CCD contentId="+oldContentIdentity+", oldUpload="+oldWFUpload);
                    
                    if(StandardContentService.USE_CONTENT_IDENTITY)
                    {
                    	if (oldContentIdentity != null && oldContentIdentity.equals(newContentIdentity))
                    	{
                    		logger.debug("Content Identity match SUCCESSFUL...!!!");
                    	}
                    	else
                    	{
                    		if(oldWFUpload != null && oldWFUpload)
                    			;
                    		else
                    		{
                            	ContentException ex = new ContentException("Content Identity of content & metadata does not match");
                                logger.info("************************************************************************");
                        		logger.info("Warning : Content Indentity in CCD is not set or content identity of content & metdata does not match.");
                                logger.info("************************************************************************");
                                logger.info("AppData contentId="+newContentIdentity+", CCD contentId="+oldContentIdentity);
                                logger.info(ex.getMessage(), ex);
                    			throw ex;
                    		}
                    	}
                    }
                    else
                    {
                        	logger.debug("Content Identity match IGNORED...!!!");
                    }

                    // if the stored item's folder differs from the target folder of the
                    // descriptor, move the stored item into the target folder
                    FileFolder newFolder;
                    FileFolder oldFolder;
                    long oldFolderId;
                    oldFolder = item.getFolder();
                    if(oldFolder == null){
                    	throw new ContentException((new StringBuilder()).append("updateContent: Can't find fileFolder by fvItem or mastOnReplica with StreamId = <").append(contentId).append(">").toString());                   	
                    }
                    oldFolderId = PersistenceHelper.getObjectIdentifier(oldFolder).getId();
                    // The folder cache lives in static fields shared by every call. Example: a
                    // replica item moves from folder 7 to 42, so folder 7 is marked read-only and
                    // saved, and the cache holds 7 and 42. The next replica item moving from 7 to
                    // 42 skips both folder lookups and the read-only save. The cache is written
                    // only on the MasteredOnReplicaItem path.
                    if (oldFolderId != targetFolderId) {

                        newFolder = previousNewFolder;

                        if (targetFolderId != previousNewFolderId) {
                            newFolder = StandardFvService.getFolderById(targetFolderId);

                        }

                        if (item instanceof MasteredOnReplicaItem) {
                            if (oldFolderId != previousOldFolderId) {
                                oldFolder = StandardFvService.getFolderById(oldFolderId);

                                oldFolder.setReadOnly(true);
                                oldFolder = (FileFolder) PersistenceHelper.manager.save(oldFolder);
                                previousOldFolderId = oldFolderId;
                            }

                            if (targetFolderId != previousNewFolderId) {
                                previousNewFolderId = targetFolderId;
                                previousNewFolder = newFolder;
                            }
                        }// mastOnReplicaItem

                        logger.debug(new StringBuilder().append("updateContent: contentItem: name ").append(item.getName()).append("\n\t\t oldFolderId = ").append(oldFolderId).append("\n\t\t newFolderId = ").append(targetFolderId).append("\n\t\t previousNewFolderId = ").append(previousNewFolderId).append("\n\t\t previousNewFolderId = ").append(previousNewFolderId).toString());
                        // Moved items are only collected here. They are modified inside the
                        // transaction below.
                        item.setFolder(newFolder);
                        linksToModify.add(item);
                    }

                    ach.setStreamData(ObjectReference.newObjectReference(item));
                    ach.setFileSize(ccd.getFileSize());
                    setFileName(holder, ach, setFileName, allSecondaries);

                    // default role is SECONDARY
                    if ( ach.getRole() == null )
                    {
                        ach.setRole(ContentRoleType.SECONDARY);
                        logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
                    }

                    logger.debug(" DEBUG: updateContent( ) appData fileName = " + ach.getFileName() + " formatName = " + getFormatName(ach) + " uploadedFrom = " + ach.getUploadedFromPath() + " role = " + ach.getRole());
                    logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
                    WTHashSet allContentItem = (WTHashSet) allSecondaries.get(holder);

                    if (allContentItem == null) {
                        allContentItem = new WTHashSet();
                        allSecondaries.put(holder, allContentItem);
                    }

                    // Persistent data is not updated in place. The original is queued for deletion
                    // and taken out of the holder's item set, and a duplicate is stored as a new
                    // row.
                    if (PersistenceHelper.isPersistent(ach)) {
                        ltsToDel.add(ach);
                        allContentItem.remove(ach);
                        ach = (ApplicationData) ach.duplicate();
                    }

                    // Chaptered descriptors are kept keyed by the data so their chapter info can
                    // be stored after the data itself is stored.
                    if (ccd instanceof CachedChapteredContentDescriptor) {
                        setChapterInfo(ach, (CachedChapteredContentDescriptor) ccd);
                        keyMap.put(ach, ccd);
                    }

                    ltsToSave.add(ach);
                    
                    if (holder instanceof Notifiable) {
                        // Only the last file name per holder is kept, so each holder contributes
                        // one summary entry.
                        dispatchMap.put((Notifiable) holder, ach.getFileName());
                    }
                    allContentItem.add(ach);
                    // newAch is never cleared, so every item, duplicates included, gets a new
                    // HolderToContent link.
                    if (newAch) {
                        logger.debug("DEBUG: creating link for content ...");
                        HolderToContent h2c = HolderToContent.newHolderToContent(holder, ach);
                        a2iToSave.add(h2c);

                    }
                    // Only FvItem streams are registered for revaulting. The map is keyed by item,
                    // so one holder is kept per item.
                    if (item instanceof FvItem) {
                        avCheck.put(item, holder);
                    }
                    lts.add(ach);
                }
            }

            // begin saving the data into database now            	
            tran = new Transaction();
            tran.start();

            RefreshSpec refreshSpec = new RefreshSpec();

            // The data being replaced is refreshed with a lock before it is deleted.
            refreshSpec.setLock(true);

            WTHashSet del2 = new WTHashSet(CollectionsHelper.manager.refresh(ltsToDel, refreshSpec)); // this will get exclusive lock on the app data

            // The old rows are deleted before PRE_UPLOAD and before the new rows are stored. A
            // veto from either event rolls back the whole batch, deletions included.
            WTHashSet delApps = (WTHashSet) PersistenceHelper.manager.delete(del2);

            dispatchVetoableEvent("PRE_UPLOAD", processedHoldersContentMap);

            WTHashSet a2iToMod = (WTHashSet) PersistenceHelper.manager.modify(linksToModify);

            appds = (WTHashSet) PersistenceHelper.manager.store(ltsToSave);// this should return new app data objects

            WTHashSet strA2iToSave = (WTHashSet) PersistenceHelper.manager.store(a2iToSave);

            // Chapter info is stored only after the data it belongs to has been stored.
            if (keyMap.size() > 0) {
                Map fileBaseInfoMap = new HashMap();
                // collect the chaptered descriptors by application data
                for (Iterator it = keyMap.entrySet().iterator(); it.hasNext();) {
                    WTKeyedMap.WTEntry next = (WTKeyedMap.WTEntry) it.next();
                    fileBaseInfoMap.put((ApplicationData) next.getKeyAsPersistable(), (CachedChapteredContentDescriptor) next.getValue());
                }
                storeChapterInfo(fileBaseInfoMap);
            }

            dispatchVetoableEvent("POST_UPLOAD", processedHoldersContentMap);

            // register uploaded items for revaulting
            Enumeration avKeys2 = avCheck.keys();

            while (avKeys2.hasMoreElements()) {
                FvItem fvItem = (FvItem) avKeys2.nextElement();
                ContentHolder aggregate = (ContentHolder) avCheck.get(fvItem);

                StandardUploadToCacheService.registerForRevaulting(aggregate, fvItem);
            }

            // notify that the content has been updated
            ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
            if (summaryEvent != null) {
                for (Iterator itr = dispatchMap.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry me = (Map.Entry) itr.next();
                    Notifiable aggregate = (Notifiable) me.getKey();
                    String primary = (String) me.getValue();
                    summaryEvent.contribute(aggregate, primary, "ADD_CONTENT_ITEM");
                }
            }

            // Revaulting registration and summary contributions happen before the commit, so a
            // failure in either rolls back the upload too.
            tran.commit();
            tran = null;
        } finally {
            if (tran != null) {
                tran.rollback();
            }
            boolean dum = SessionServerHelper.manager.setAccessEnforced(enabled);
        }
        return appds.toArray();
    }

    /**
     * Defaults setFileName to true.
     */
    @Override
    public Object[] updateContent(Object holderData[][]) throws WTException, PropertyVetoException {
        return updateContent(holderData, true/* always create new file */);
    }
    

    /**
     * Delegates with the second argument false.
     */
    @Override
    public void deleteContent(WTSet ltColl) throws WTException, WTPropertyVetoException {
        deleteContent(ltColl, false);
    }
}
