package wt.content;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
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
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * <code>StandardContentService</code> is the implementation for the
 * <code>ContentService</code>.
 *  */
public class StandardContentService
    extends StandardManager
    implements ContentServiceSvr, ContentService, java.io.Serializable {

    // remember the previous newFolderId so that we don't have to load a
    // FileFolder if it is going to be the same one
    private static long previousOldFolderId = -1;
    /**
     * -1 means nothing is cached yet. Folder ids of 0 or less are rejected before the cache is
     * read, so -1 never matches a real folder. These statics are static, so every caller of every
     * instance shares them.
     */
    private static long previousNewFolderId = -1;
    private static FileFolder previousNewFolder = null;

    private static Logger logger = LogR.getLogger("wt.content");

    /**
     * This is a MethodContext key. A Boolean.TRUE stored under it lets a content identity mismatch
     * through.
     */
    public static String OLD_WF_UPLOAD = "OLD_WF_UPLOAD";

    /**
     * When true, updateContent with a cached descriptor refuses content whose identity differs
     * from the AppData's, unless OLD_WF_UPLOAD is set.
     */
    private static boolean USE_CONTENT_IDENTITY = true;

    /**
     * When false, cached content with a file size of 0 is refused.
     */
    private static boolean VALID_EMPTY_FILE = false;

    @Override
    public Aggregate updateAggregateFile(ContentHolder aHolder,
                                         Aggregate anAggregate,
                                         ApplicationData theParts,
                                         String theObject)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        logger.debug("DEBUG: updateContent enter");

        checkModifyAccess(aHolder, theParts);

        // For example, "dir/a.txt" gives fileName "a.txt" and uploadedFromPath "dir". A bare file
        // name has no parent, so the uploaded-from path becomes null.
        File fileToRead = new File(theObject);
        InputStream is = new FileInputStream(theObject);
        // An empty file is refused with key 6 before anything is changed or a transaction is
        // opened.
        if (is == null || is.available() == 0) {
            Object[] args = { theObject };
            throw new ContentException("wt.content.contentResource", "6", args);
        }
        String fileName = fileToRead.getName();
        String filePath = fileToRead.getParent();

        theParts.setFileName(fileName);
        theParts.setUploadedFromPath(filePath);

        Transaction t = new Transaction();

        try {
            t.start();

            // The store itself is done by the InputStream overload inside this transaction. The
            // Aggregate passed in is returned, not the updated ApplicationData.
            theParts =
                    this.updateAggregateFile(aHolder, anAggregate, theParts, is);
            // Only a FormatContentHolder has its format updated from the new content.
            if (aHolder instanceof FormatContentHolder) {
                aHolder = updateHolderFormat((FormatContentHolder)aHolder, theParts);
            }

            // If no summary event is active, nothing is recorded. Only Notifiable holders receive
            // the ADD_CONTENT_ITEM contribution.
            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
            }
            
            t.commit();
            // Setting t to null marks the commit as done, so finally rolls back only when an
            // exception came before this point.
            t = null;

        } finally {

            if (t != null) {
                t.rollback();
            }
        }
        logger.debug("DEBUG: updateContent returning");
        
        return anAggregate;
    }

    /**
     * This method will update the aggregate with the URL specified.
     *
     * @param     aHolder - the ContextHolder
     * @param     anAggregate - the Aggregate
     * @param     theURL - the URLData to add to the Aggregate
     *
     * @return    the updated aggregate
     **/
    @Override
    public Aggregate updateAggregateURL(ContentHolder aHolder,
                                        Aggregate anAggregate, URLData theURL)
        throws WTException, PropertyVetoException {
        Transaction t = null;

        try {
            checkModifyAccess(aHolder, theURL);
            // This check runs before the transaction starts, while t is still null, so a failure
            // here leaves the finally block with nothing to roll back.
            if (!PersistenceHelper.isPersistent(anAggregate)) {
                throw new ContentException("wt.content.contentResource", "41",
                                           null);
            }
            t = new Transaction();

            t.start();

            boolean addToPersistence = false;
            
            // Persistence must be read before the save, because the URL is persistent afterwards.
            // A link to the aggregate is created only for a URL that is new to the database, so
            // saving an existing URL again adds no second link.
            if (!PersistenceHelper.isPersistent(theURL))
                addToPersistence = true;
            
            WTPrincipal principal = SessionMgr.getPrincipal();
            theURL.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            theURL.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            setFormat(theURL);

            // A URL in an aggregate never keeps the PRIMARY role. Null or PRIMARY becomes
            // SECONDARY, and any other role is kept.
            if (theURL.getRole() == null
                || theURL.getRole().equals(ContentRoleType.PRIMARY))
                    theURL.setRole(ContentRoleType.SECONDARY);

            theURL = 
                    (URLData)PersistenceHelper.manager.save(theURL);

            if (addToPersistence) {

                AggToContentItem theLink =
                    AggToContentItem.newAggToContentItem(theURL, anAggregate);
                
                theLink = 
                        (AggToContentItem)PersistenceHelper.manager.store(theLink);
            }

            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theURL.getUrlLocation( ), "ADD_CONTENT_ITEM");
            }

            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        return anAggregate;
    }

    @Override
    public void dispatchPostDownloadEvent(ContentHolder ch, ApplicationData appData) throws WTException, WTPropertyVetoException {
        dispatchVetoableEvent("POST_DOWNLOAD", ch, appData);
    }

    @Override
    public ApplicationData storeThumbnail(ContentHolder aContentHolder,
                                          ApplicationData theParts,
                                          InputStream anInputStream)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // Any role already set on theParts is replaced, so the content is always stored as
        // THUMBNAIL.
        theParts.setRole(ContentRoleType.THUMBNAIL);
        return ContentServerHelper.service.updateContent(aContentHolder,
                                                         theParts,
                                                         anInputStream);
    }

    @Override
    public ApplicationData store3DThumbnail(ContentHolder aContentHolder,
                                            ApplicationData theParts,
                                            InputStream anInputStream)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // Any role already set on theParts is replaced, so the content is always stored as
        // THUMBNAIL3D.
        theParts.setRole(ContentRoleType.THUMBNAIL3D);
        return ContentServerHelper.service.updateContent(aContentHolder,
                                                         theParts,
                                                         anInputStream);
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object from content already
     * uploaded to the cache.  The application data will be updated with the
     * stored item described by the CachedContentDescriptor.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     ccd - the CachedContentDescriptor which contains all relevant
     *            data about the new content to be stored.
     * @param     mustCreateNewFile - whether or not to generate a new name for
     *            the new stored stream
     *
     * @return    the updated ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         CachedContentDescriptor ccd,
                                         boolean mustCreateNewFile)
        throws WTException, PropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                                PersistenceHelper.getObjectIdentifier(aHolder));
            logger.debug("DEBUG: updateContent( ) appData = " +
                         PersistenceHelper.getObjectIdentifier(theParts));
            logger.debug("DEBUG: updateContent( ) cachedContDesc = " + ccd);
            logger.debug("DEBUG: updateContent( ) mustCreateNewFile = " +
                         mustCreateNewFile);
        }

        // A PRIMARY item is refused with key 66 when checkForPrimary returns true. Items with
        // another role or no role skip this check.
        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", "66", null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Start: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));

        checkModifyAccess(aHolder, theParts);

        // Zero-byte cached content is rejected with key 67 unless VALID_EMPTY_FILE is true. This
        // check also runs before access enforcement is switched off.
        if (ccd.getFileSize() == 0 && !VALID_EMPTY_FILE) {
            throw new ContentException("wt.content.contentResource", "67", null);
        }

        Transaction t = null;
        // setAccessEnforced returns the previous setting, and the finally block restores it on
        // every path. checkModifyAccess above has already run with enforcement in its original
        // state.
        boolean bEnforceAccess = 
                SessionServerHelper.manager.setAccessEnforced(false);
        boolean addToPersistence = false;

        try {
            t = new Transaction();
            t.start();

            // This is always true here, so every successful call creates a new HolderToContent
            // link.
            addToPersistence = true;
            
            // newContent is forced to true when there is no usable format: no format, no format
            // name, or the name "NONE". A value that is already true is never reset.
            if ((!theParts.newContent)
                && (theParts.getFormat() == null
                    || theParts.getFormat().getFormatName() == null
                    || theParts.getFormat().getFormatName().equals("NONE")))
                    theParts.newContent = true;

            WTPrincipal principal = SessionMgr.getPrincipal();
            theParts.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            theParts.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            setFormat(theParts);

            // A stream id of 0 or less is rejected with key 55 before any lookup.
            long streamId = ccd.getStreamId();
            if (streamId <= 0) {
                throw new ContentException("wt.content.contentResource", "55",
                                           null);
            }

            // The id is looked up as an FvItem first and only then as a MasteredOnReplicaItem. The
            // type found decides the read-only handling and the revaulting below.
            StoredItem contentItem =
                (StoredItem)StandardUploadToCacheService.getFvItem(streamId);
            if (contentItem == null) {
                contentItem =
                        (StoredItem)StandardUploadToCacheService.getMasteredOnReplicaItem(streamId);
            }

            if (contentItem == null) {
                throw new ContentException("updateContent: Can't find fvItem" +
                                           " or mastOnReplica by StreamId = <" +
                                           streamId + ">");
            }

            logger.debug("StoredItem for StreamId = <"+ streamId +"> is of type " 
                + contentItem.getClass().getName());

                // Check folderId
            long newFolderId = ccd.getFolderId();
            // Ids of 0 or less are rejected here, which also keeps them from matching the -1
            // sentinel in the folder cache.
            if (newFolderId <= 0) {
                ContentException ce =
                    new ContentException("wt.content.contentResource", "68",
                                         null);
                logger.debug("FolderId from CCD is less than zero.", ce);
                throw ce;
            }

            String cccontId = ccd.getContentIdentity();
            String aacontId = theParts.getContentIdentity();
            long fileSize = theParts.getFileSize();
            
            // This is null when nothing was put under the key, and null is treated the same as
            // false.
            Boolean isOldUpload = (Boolean)MethodContext.getContext().get(OLD_WF_UPLOAD);
            
            if(logger.isDebugEnabled()){
            	logger.debug("AppData contentId="+aacontId+", CCD contentId="+cccontId+", oldUpload="+isOldUpload);
            }
            
            // With identity checking on, the descriptor's identity must be non-null and equal to
            // the AppData's. Two nulls count as a mismatch. A mismatch is let through only when
            // OLD_WF_UPLOAD is Boolean.TRUE in the method context, and then processing goes on as
            // if it matched.
            if(USE_CONTENT_IDENTITY){
            	if (cccontId == null || !cccontId.equals(aacontId)) {
            		if(isOldUpload == null || !isOldUpload) {
            			ContentException ce = new ContentException("Content Identity of content & metadata does not match");
            			logger.info("************************************************************************");
            			logger.info("Warning : Content Indentity in CCD is not set or content identity of content & metdata does not match.");
            			logger.info("************************************************************************");
            			logger.info("AppData contentId="+aacontId+", CCD contentId="+cccontId);
            			logger.info(ce.getMessage(), ce);
            			throw ce;
            		}
            	}else{
            		logger.debug("Content Identity match SUCCESSFUL...!!!");
            	}
            }else{
            	logger.debug("Content Identity match IGNORED...!!!");
            }
            
            // The current folder is needed to compute oldFolderId below.
            if (contentItem.getFolder() == null) {
                throw new ContentException("updateContent: Can't find" +
                                           " fileFolder by fvItem or mastOnReplica with StreamId = <" +
                                           streamId + ">");
            }

            long oldFolderId =
                PersistenceHelper.getObjectIdentifier(contentItem.getFolder()).getId();
            
            // The stored item is moved only when the descriptor names a different folder. When
            // newFolderId equals previousNewFolderId, the folder loaded last time is reused and
            // getFolderById is not called.
            if (oldFolderId != newFolderId) {
                FileFolder newFileFolder = previousNewFolder;
                
                if (newFolderId !=  previousNewFolderId) {
                    newFileFolder =
                           StandardFvService.getFolderById(newFolderId);
                }

                // Only a MasteredOnReplicaItem has its old folder marked read-only and saved, once
                // per distinct oldFolderId. Only this branch refreshes the folder statics, so
                // moving an FvItem reads the cache but never updates it.
                if (contentItem instanceof MasteredOnReplicaItem) {
                    if (oldFolderId != previousOldFolderId) {
                        FileFolder folder =
                            StandardFvService.getFolderById(oldFolderId);
                        folder.setReadOnly(true);
                        folder = 
                              (FileFolder)PersistenceHelper.manager.save(folder);
                        previousOldFolderId = oldFolderId;
                    }

                    if (newFolderId !=  previousNewFolderId) {
                        previousNewFolderId = newFolderId;
                        previousNewFolder = newFileFolder;
                    }
                }

                logger.debug("updateContent: contentItem: name "
                                 + contentItem.getName() + "\n\t\t oldFolderId = " +
                                 oldFolderId + "\n\t\t newFolderId = " + newFolderId 
                                 + "\n\t\t previousNewFolderId = " +
                                 previousNewFolderId + "\n\t\t previousNewFolderId = " +
                                 previousNewFolderId);

                contentItem.setFolder(newFileFolder);
                contentItem =
                            (StoredItem)PersistenceHelper.manager.save(contentItem);
            }

            // The existing AppData row is deleted and its persist info cleared, so the save below
            // stores theParts as a new object and the new HolderToContent link points at that. If
            // the copy is stale, it is refreshed and the fresh copy is deleted instead.
            if (PersistenceHelper.isPersistent(theParts)) {
                try {
                    PersistenceHelper.manager.delete(theParts);
                } catch (wt.pom.ObjectIsStaleException oise) {
                    ApplicationData freshAppData = (ApplicationData)PersistenceHelper.manager.refresh(theParts);
                    PersistenceHelper.manager.delete(freshAppData);
                }
                theParts.setPersistInfo(null);
            }

            // notify all observers of vetoable event
            dispatchVetoableEvent("PRE_UPLOAD",
                                  aHolder, theParts);

            // The stream reference and the file size come from the cached item and the descriptor,
            // not from the previous values on theParts.
            theParts.setStreamData(ObjectReference.newObjectReference(contentItem));


            theParts.setFileSize(ccd.getFileSize());

            // Chapter values are put on theParts before it is saved. storeChapterInfo is called
            // only after the save and the link creation.
            if (ccd instanceof CachedChapteredContentDescriptor) {
                setChapterInfo(theParts,
                               (CachedChapteredContentDescriptor)ccd);
            }

            setFileName(aHolder, theParts, mustCreateNewFile);


            // An AppData with no role is stored as SECONDARY.
            if (theParts.getRole() == null) {
                logger.debug(
                        "DEBUG: setting ROLE to SECONDARY for application data");
                theParts.setRole(ContentRoleType.SECONDARY);
            }
            logger.debug(" DEBUG: updateContent( ) appData fileName = " +
                         theParts.getFileName() + " formatName = " +
                         getFormatName(theParts) + " uploadedFrom = " +
                         theParts.getUploadedFromPath() + " role = " +
                         theParts.getRole());

            logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
                + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
            theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);

            // persist
            if (addToPersistence) {

                logger.debug("DEBUG: creating link for content ...");

                HolderToContent theLink = 
                        HolderToContent.newHolderToContent(aHolder, theParts);
                
                theLink = 
                        (HolderToContent)PersistenceHelper.manager.store(theLink);
            }
            
            if (ccd instanceof CachedChapteredContentDescriptor) {
                storeChapterInfo(theParts,
                                 (CachedChapteredContentDescriptor)ccd);
            }

            // notify all observers of vetoable event
            dispatchVetoableEvent("POST_UPLOAD",
                                  aHolder, theParts);

            // register FvItem content for revaulting
            if (contentItem instanceof FvItem) {
                // Only FvItem content is registered. A mastered-on-replica item is not.
                StandardUploadToCacheService.registerForRevaulting(aHolder,
                        (FvItem)contentItem);
            }

            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
            }

            t.commit();
            // A null t tells the finally block the commit happened. If anything above throws,
            // including POST_UPLOAD or revaulting registration, the folder move, the deletion, the
            // new link and the chapter data all roll back together.
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }

            // This must stay in finally, so that a thrown ContentException or an exception from an
            // event still restores the caller's access enforcement.
            SessionServerHelper.manager.setAccessEnforced(bEnforceAccess);
        }

        return theParts;
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object.  The application data will
     * be updated with the given Streamed.  A previously persisted
     * ApplicationData is deleted before it is saved again.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     aStreamed - the new Streamed which will be associated with
     *            the ApplicationData
     * @param     mustCreateNewFile - a boolean which indicates whether or not
     *            to generate a new name for the file being associated with the
     *            new Streamed object
     *
     * @return    ApplicationData
     **/
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         Streamed aStreamed,
                                         boolean mustCreateNewFile)
        throws WTException, WTPropertyVetoException, PropertyVetoException {
        // Unlike the cached-descriptor variant, this overload starts no Transaction and leaves
        // access enforcement unchanged, so whether its steps are atomic depends on the caller.
        logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                     PersistenceHelper.getObjectIdentifier(aHolder));

        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", "66",
                                       null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        checkModifyAccess(aHolder, theParts);
        boolean addToPersistence = true;
        
        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       
         if ((!theParts.newContent)
                 && (theParts.getFormat() == null
                     || theParts.getFormat().getFormatName() == null
                     || theParts.getFormat().getFormatName().equals("NONE")))
                     theParts.newContent = true;

        WTPrincipal principal = SessionMgr.getPrincipal();
        theParts.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
        theParts.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
        setFormat(theParts);

        logger.debug("DEBUG: updateContent: Is appData persistent ? = " + 
            (PersistenceHelper.isPersistent(theParts) ? "true" : "false"));
        // The row is deleted and its persist info cleared, so the save below inserts theParts
        // again as a new object.
        if (PersistenceHelper.isPersistent(theParts)) {
            try {
                theParts.getPersistInfo().setVerified(true);
                PersistenceHelper.manager.delete(theParts);
            }
            catch ( wt.pom.ObjectIsStaleException ce ) {
                ApplicationData freshAppData = (ApplicationData) PersistenceHelper.manager.lockAndRefresh(theParts);
                PersistenceHelper.manager.delete(theParts);
            }
            theParts.setPersistInfo(null);
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("PRE_UPLOAD", aHolder, theParts);

        logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       // aStreamed must be a WTObject, because the reference is built from its object identifier.
       // The file size is also taken from aStreamed.
       theParts.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)aStreamed)));
        theParts.setFileSize(aStreamed.getFileSize());
        setFileName(aHolder, theParts, mustCreateNewFile);

        if (theParts.getRole() == null) {
            logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
            theParts.setRole(ContentRoleType.SECONDARY);
        }
        logger.debug("DEBUG: updateContent( ) appData fileName = " + theParts.getFileName()
                                           + " formatName = " + getFormatName(theParts)
                                           + " uploadedFrom = " + theParts.getUploadedFromPath()
                                           + " role = " + theParts.getRole());

        
        // This is always true, so the save and the link creation always run.
        if (addToPersistence) {

             theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);
             logger.debug("DEBUG: creating link for content ...");

             HolderToContent theLink = 
                     HolderToContent.newHolderToContent(aHolder, theParts);
             theLink =(HolderToContent)PersistenceHelper.manager.store(theLink);

        }

        // Here the summary contribution comes before POST_UPLOAD. In the cached-descriptor variant
        // it comes after.
        ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
        if (mce != null && aHolder instanceof wt.notify.Notifiable) {
            mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("POST_UPLOAD", aHolder, theParts);

        return theParts;
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object.  The caller must supply an
     * input stream which will be saved to the database.  The application data
     * will be updated with the new Streamed.
     *
     * @param          aHolder - the ContextHolder
     * @param          theParts - the ApplicationData
     * @param          theObject - the input stream whose data will be used to
     *                 update the ApplicationData
     * @param          mustCreateNewFile - a boolean which indicates whether
     *                 or not to generate a new name for the newly associated
     *                 Streamed object
     *
     * @return         ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         java.io.InputStream theObject,
                                         boolean mustCreateNewFile)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // A null override map means createdBy and modifiedBy both come from the session principal.
        return updateContent(aHolder, theParts, theObject, mustCreateNewFile,
                             null);
    }

    /**
     * This method will update the stored stream associated with an
     * ApplicationData object.  The caller must supply an input stream which
     * will be saved to the database.  The application data will be updated
     * with the new Streamed.  A previously persisted ApplicationData is
     * deleted before it is saved again.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     aContentStream - the input stream whose data will be added to
     *            the update ApplicationData object
     *
     * @param     mustCreateNewFile - a boolean which indicates whether or not
     *            to generate a new name for the newly associated Streamed
     *            object
     * @param overrideAttributes a Map whose "createdBy" and "modifiedBy"
     *            WTPrincipalReference values override the current principal
     *
     * @return    the updated ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         java.io.InputStream aContentStream,
                                         boolean mustCreateNewFile,
                                         Map overrideAttributes)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                     PersistenceHelper.getObjectIdentifier(aHolder));

        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", "66",
                                       null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        checkModifyAccess(aHolder, theParts);
        boolean addToPersistence = true;
        
        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       
         if ((!theParts.newContent)
                 && (theParts.getFormat() == null
                     || theParts.getFormat().getFormatName() == null
                     || theParts.getFormat().getFormatName().equals("NONE")))
                     theParts.newContent = true;

       
        WTPrincipalReference createBy = null;
        WTPrincipalReference modifyBy = null;
        WTPrincipal principal = SessionMgr.getPrincipal();
        createBy = WTPrincipalReference.newWTPrincipalReference(principal);
        modifyBy = WTPrincipalReference.newWTPrincipalReference(principal);
        // An override is applied only when its value is a WTPrincipalReference. A missing key or a
        // value of any other type leaves the session principal in place.
        if (overrideAttributes!=null) {
            Object obj = overrideAttributes.get("createdBy");
            if (obj instanceof WTPrincipalReference)
                createBy = (WTPrincipalReference) obj;

            obj = overrideAttributes.get("modifiedBy");
            if (obj instanceof WTPrincipalReference)
                modifyBy = (WTPrincipalReference) obj;

        }
        logger.debug("createdBy = "+ createBy);
        logger.debug("modifiedBy = "+modifyBy);

        theParts.setCreatedBy(createBy);
        theParts.setModifiedBy(modifyBy);
        setFormat(theParts);
        
        // The Streamed is obtained from the holder before PRE_UPLOAD is dispatched, but
        // storeStream runs only after that event. If the event throws, no content is written.
        Streamed srcStreamed =
            StandardFvService.getStreamedObject(aHolder);

        logger.debug("DEBUG: updateContent: Is appData persistent ? = " + 
            (PersistenceHelper.isPersistent(theParts) ? "true" : "false"));
        if (PersistenceHelper.isPersistent(theParts)) {
            try {
                theParts.getPersistInfo().setVerified(true);
                PersistenceHelper.manager.delete(theParts);
            }
            catch (ObjectIsStaleException ce) {
                ApplicationData freshAppData = (ApplicationData) PersistenceHelper.manager.lockAndRefresh(theParts);
                PersistenceHelper.manager.delete(theParts);
            }
            theParts.setPersistInfo(null);
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("PRE_UPLOAD", aHolder, theParts);

        // store the input stream in the Streamed object
        Streamed aStreamed =
            srcStreamed.storeStream(aHolder, theParts, aContentStream);
        logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       theParts.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)aStreamed)));
        // The recorded file size is the one reported by the newly stored Streamed, not a value
        // from the caller.
        theParts.setFileSize(aStreamed.getFileSize());

        setFileName(aHolder, theParts, mustCreateNewFile);

        if (theParts.getRole() == null) {
            logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
            theParts.setRole(ContentRoleType.SECONDARY);
        }
        logger.debug("DEBUG: updateContent( ) appData fileName = " + theParts.getFileName()
                                           + " formatName = " + getFormatName(theParts)
                                           + " uploadedFrom = " + theParts.getUploadedFromPath()
                                           + " role = " + theParts.getRole());

        
        if (addToPersistence) {

             theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);
             logger.debug("DEBUG: creating link for content ...");

             HolderToContent theLink = 
                     HolderToContent.newHolderToContent(aHolder, theParts);
             theLink =(HolderToContent)PersistenceHelper.manager.store(theLink);

        }
        
        ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
        if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
            mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
        }
        // notify all observers of vetoable event
        dispatchVetoableEvent("POST_UPLOAD", aHolder, theParts);

        return theParts;
    }

}
