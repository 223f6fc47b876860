package wt.content;

import java.beans.PropertyVetoException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.SourceIdJoinCondition;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Default implementation of {@link ContentService} and {@link ContentServiceSvr}.
 */

public class StandardContentService extends StandardManager
    implements ContentServiceSvr, ContentService, Serializable {

    /* logging objects */
    private static Logger logger = LogR.getLogger ("wt.content");

    /** When set, download access checks are skipped entirely. **/
    private static boolean DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS = false;

    /**
     *  Contains local mapping of format names to DataFormatReference objects.
     *  It is a Hashtable of Strings/DataFormatReference objects, built
     *  from the contents of the DataFormat table.
     */
    private static Hashtable FORMAT_NAME_MAP = null;


    /**
     * Deletes the <code>ContentItem</code>s contained within the set. The
     * <code>HolderToContent</code> link objects of the deleted items are removed.
     * <code>FormatContentHolder</code>s whose PRIMARY content is removed get the
     * format NONE when <code>updateModificationTime</code> is true.
     *
     * @param set contains the <code>ContentItem</code>s to be deleted
     * @param updateModificationTime if true, the format of the affected
     *                                 <code>FormatContentHolder</code>s is reset
     * @exception WTException
     * @exception WTPropertyVetoException
     */
    public void deleteContent(WTSet set, boolean updateModificationTime)
        throws WTException, WTPropertyVetoException {

        // items starts as the requested ContentItems and shrinks as links are found and deleted.
        WTSet items = new WTHashSet();
        WTHashSet holders = new WTHashSet();
        WTHashSet resetList = new WTHashSet();


        /* Extract ContentItems contained within the supplied set. */
        items.addAll(set.subCollection(ContentItem.class, true));

        /* Obtain the IDs of the content items to be deleted. */
        long[] deleteList = items.toIdArray();

        /* No ContentItems contained within the set so just return. */
        if ( deleteList.length == 0 )
            return;

        /*
         * Check to determine if the user has access to all of the required
         * items and collect the ContentHolders that should be updated after
         * removal of the ContentItems.
         */
        QuerySpec qs = new QuerySpec();

        /* Search for ApplicationData, ContentHolders, and HolderToContents. */
        int ap = qs.addClassList(ApplicationData.class, true);
        // Row arrays are indexed by these class-list positions, so oa[ch] and oa[ap] must use the
        // values returned here.
        int ch = qs.addClassList(ContentHolder.class, true);
        int htc = qs.addClassList(HolderToContent.class, false);

        /*
         * Join on the following:
         *
         * 1) ApplicationData.ID = HolderToContent.ContentItemID
         * 2) ContentHolder.ID = HolderToContent.ContentHolderID
         * 3) HolderToContent.ContentItemID IN delete_list
         */
        qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), ap, htc);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleAObjectRef.key.id"), ch, htc);

          qs.appendAnd();

          // The early return on an empty deleteList means this IN clause never gets an empty
          // array.
          qs.appendWhere(new SearchCondition(new ClassAttribute(HolderToContent.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(deleteList)), htc, -1);

        /* Execute the query. */
        QueryResult qr = PersistenceHelper.manager.find(qs);
        
        // Access is checked for every holder before the transaction starts, so one holder the user
        // may not modify aborts the whole delete before any link or item is removed.
        while (qr.hasMoreElements()) {
          Object[] oa = (Object[]) qr.nextElement();

           /*
            * Get the ContentHolder first, and the ApplicationData next.
            */
           ContentHolder holder = (ContentHolder) oa[ch];
           ApplicationData curr = (ApplicationData) oa[ap];

          /* Verify that the current user can modify the current ContentHolder. */
          if ( !checkAccess(holder, curr) ) {
            AccessControlServerHelper.manager.logNotAuthorized(
                (AccessControlled)holder, 
                    SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT);   
            throw new NotAuthorizedException( null, 
              "wt.content.contentResource", "64",
              new Object[]{IdentityFactory.getDisplayIdentity(holder)});
          }

           /* Add the ContentHolder to the list of holders to be modified. */
           holders.add(holder);
           
           // Only PRIMARY content of a FormatContentHolder marks the holder for reset to NONE;
           // resetList is used only when updateModificationTime is true.
           ContentRoleType currRole = curr.getRole();
           
           /* If the primary ApplicationData is being removed from a FCH. */
           if ( ( currRole.equals(ContentRoleType.PRIMARY) )
                && (holder instanceof FormatContentHolder) ) {
             /* Add the ContentHolder to the list of contentholders to be reset and marked as empty. */
             resetList.add(holder);
           }
         }

      // trx is created inside the try so a failure before start leaves it null and nothing is
      // rolled back.
      Transaction trx = null;
        try {
        trx = new Transaction();
        trx.start();

        /*
         * Search, with a lock, for the HolderToContent objects and content
         * items which match the delete_list.
         */

        qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);

        ap = qs.appendClassList(ApplicationData.class, true);
        htc = qs.appendClassList(HolderToContent.class, true);

        // The second query locks the links and items it returns until the transaction ends.
        qs.setLock(true);

        QuerySpecStatementBuilder queryStatementBuilder = (QuerySpecStatementBuilder)qs.getStatementBuilder();

        queryStatementBuilder.appendJoin(new SourceIdJoinCondition(htc,"theContentHolder",deleteList));

        qs.appendJoin(htc, "theContentItem",ap);

        WTSet toBeDeleted = new WTHashSet();
        toBeDeleted.addAll(PersistenceServerHelper.manager.query(qs));

        // Only ContentItems reached through a locked link are removed from items below, so
        // cleanUpContent sees just the requested items for which no link was found.
        WTSet v_holderToContent = (WTSet) toBeDeleted.subCollection(HolderToContent.class);
        WTSet v_applicationData = (WTSet) toBeDeleted.subCollection(ContentItem.class,true);

        // With no links found, items keeps every requested ContentItem and all of them go to
        // cleanUpContent.
        if(v_holderToContent.size()>0){
          java.util.Iterator it = v_applicationData.iterator();
          while(it.hasNext()){
            items.remove(it.next());
          }
          PersistenceHelper.manager.delete(v_holderToContent);
        }

        /* Call cleanUpContent for the remaining content items. */
        if ( !items.isEmpty() )
          cleanUpContent(items, true);

        // The format table is loaded on first use, so the NONE reference lookup below depends on
        // it being filled.
        if ( updateModificationTime )
        {
          if (FORMAT_NAME_MAP == null)
          {
             logger.debug("DEBUG: hashtable is null");
             cacheDataFormatInfo();
          }

          RefreshSpec rs = new RefreshSpec();
          rs.setLock(true);
          // Reset holders are re-read with a lock so the format change is written over current
          // database rows.
          WTCollection upSet = new WTHashSet( CollectionsHelper.manager.refresh( resetList, rs) );

          Iterator updIter = upSet.persistableIterator();
          while (updIter.hasNext()){
            FormatContentHolder updHolder = (FormatContentHolder)updIter.next();
            updHolder.setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
          }

          PersistenceServerHelper.manager.update( upSet );
        }

        // No active summary event means no notifications; holders that are not Notifiable are
        // skipped.
        ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();

        if(mcse != null)
        {
          Iterator iterator = holders.subCollection(Notifiable.class).persistableIterator();

          while(iterator.hasNext()) {
            Notifiable holder = (Notifiable)iterator.next();
            // An empty location is passed because removed items have no location to report.
            mcse.contribute(holder, "", (String) "REMOVE_CONTENT_ITEM");
          }
        }

        // trx is set to null after commit so the finally block rolls back only when an exception
        // left the transaction open.
        trx.commit();
        trx = null;

        } finally { if( trx != null ) trx.rollback(); }
    }


    /**
     * Sets the format of the supplied <code>FormatContentHolder</code> objects from
     * their PRIMARY content, updating the modification timestamp.
     *
     * @param set the <code>ContentHolder</code>s to be updated
     * @exception WTException
     * @return the <code>ContentHolder</code> objects refreshed from the database.
     * @see #updateHolderFormat(WTSet, boolean)
     */
    public WTSet updateHolderFormat(WTSet set)
        throws WTException, PropertyVetoException {
        // The one-argument form always updates the modification timestamp.
        return updateHolderFormat (set, true);
    }


    /**
     * Sets the format of the supplied <code>FormatContentHolder</code> objects from
     * their PRIMARY content. Holders without PRIMARY content get the format NONE.
     *
     * @param set the <code>ContentHolder</code>s to be updated
     * @param updateModification if true, the modification timestamp is updated
     * @exception WTException
     * @return the <code>ContentHolder</code> objects refreshed from the database.
     * @see #updateHolderFormat(WTSet)
     */
    public WTSet updateHolderFormat (WTSet set, boolean updateModification)
        throws WTException, PropertyVetoException {

        logger.debug("DEBUG: entering  updateHolderFormat (WTSet) updateModificationTime is: " + updateModification);

        if (FORMAT_NAME_MAP == null)
        {
           logger.debug("DEBUG: hashtable is null");
           cacheDataFormatInfo();
        }


        RefreshSpec rs = new RefreshSpec();
        rs.setLock(true);
        // Holders are re-read with a lock, so concurrent changes are seen before the format is
        // set.
        WTSet holderSet = new WTHashSet( CollectionsHelper.manager.refresh( set, rs) );

        WTSet updSet = new WTHashSet();

        /* Eagerly load all holder's ApplicationData rows. */
        holderSet.inflate();

        /* Get all of the Primary content associated with the holders */

        WTKeyedMap holderContentMap = getContentsByRole(holderSet, ContentRoleType.PRIMARY);
        // Returns null, not an empty set, when no PRIMARY map is produced, so callers must handle
        // null.
        if (holderContentMap == null)
          return null;

        logger.debug("DEBUG: updateHolderFormat (WTSet): holderContentMap's size = " + holderContentMap.size());

        /* Iterate through the ContentHolders, and get their ContentItems */
        ApplicationData prevAppData = null;
        ContentItem currAppData = null;
        RefreshSpec rsCnt = new RefreshSpec();
        rsCnt.setLock(true);
        rsCnt.setDisableAccess(true);
        rsCnt.setDeleteAction(2);
        Iterator holderObjects = null;
        // Content is refreshed with a lock and with access checks disabled, so format lookup is
        // not limited by the user's read rights on the items.
        WTKeyedMap refreshCntMap = CollectionsHelper.manager.refresh(holderContentMap, rsCnt);
        if (refreshCntMap == null)
          return null;

        ContentHolder holder = null;
        WTCollection appDataColl = null;

        for (Iterator iter = refreshCntMap.wtKeySet().persistableIterator(); iter.hasNext();) {

          holder = (ContentHolder)iter.next();
          // Only FormatContentHolders carry a format; other holders are left untouched.
          if ( !(holder instanceof FormatContentHolder) )
            continue;

          appDataColl = (WTCollection) refreshCntMap.get(holder);

          FormatContentHolder fmtHolder = (FormatContentHolder)holder;
          Iterator appDataIter = appDataColl.persistableIterator();
          // If a holder has several PRIMARY items, the last one iterated sets the format; a null
          // item or null format gives NONE.
          while (appDataIter.hasNext()) {
            currAppData = (ContentItem)appDataIter.next();
            if ( (currAppData != null) 
                 && (currAppData.getFormat() != null) ) {
              fmtHolder.setFormat(currAppData.getFormat());
              logger.debug("DEBUG: updateHolderFormat (WTSet): setting format to " +
                         currAppData.getFormat().getFormatName() );
            } else {
              fmtHolder.setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
            }
            updSet.add(fmtHolder);
          }

        }

        /* Holders without PRIMARY content get the format NONE. */
        for (Iterator iter = holderSet.persistableIterator(FormatContentHolder.class, true); iter.hasNext(); ) {

          holder = (ContentHolder)iter.next();
          if ( !(refreshCntMap.wtKeySet().contains(holder)) ) {
            ((FormatContentHolder)holder).setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
            logger.debug("DEBUG: updateHolderFormat (WTSet): setting format to NONE");
            updSet.add(holder);
          }
        }

        /*
         * Update the datestamp if necessary and update the database.
         */

        PersistenceServerHelper.manager.update(updSet, updateModification);

      // The returned set holds the locked, refreshed copies, not the objects passed in.
      return holderSet;
    }


    /**
     * Updates the <code>ContentItem</code> and the <code>ExtrenalStoredData</code>
     * objects for an existing content item.  DO NOT use this method.  See
     * ContentServerHelper.updateContent().
     * @param holder <code>ContentHolder</code> to which the content belongs
     * @param updated the <code>ExternalStoredData</code> that has been updated
     * @exception WTException
     * @exception PropertyVetoException - a proposed change was not agreed upon
     * @see ContentServerHelper
     */
    public ExternalStoredData updateContent(ContentHolder holder,
                                             ExternalStoredData updated)
        throws WTException, PropertyVetoException {
        // Without props both createdBy and modifiedBy default to the current principal.
        return updateContent(holder,updated,null);
    }

    /**
     * Updates the <code>ContentItem</code> and the <code>ExtrenalStoredData</code>
     * objects for an existing content item.  DO NOT use this method.  See
     * ContentServerHelper.updateContent().
     * @param holder <code>ContentHolder</code> to which the content belongs
     * @param updated the <code>ExternalStoredData</code> that has been updated
     * @param props optional "createdBy" and "modifiedBy" principal references
     * @exception WTException
     * @exception PropertyVetoException - a proposed change was not agreed upon
     * @see ContentServerHelper
     */
    public ExternalStoredData updateContent(ContentHolder holder,
                                             ExternalStoredData updated,
                                             Map props)
        throws WTException, PropertyVetoException {

        // The second PRIMARY check runs before the access check and the transaction, so a rejected
        // item leaves nothing to roll back.
        if (updated.getRole() != null &&
            updated.getRole().equals(ContentRoleType.PRIMARY) &&
                checkForPrimary(holder, updated))
        {
            throw(new ContentException("wt.content.contentResource", "66", null));
        }

        /* 
        ** Check if user has access to modifying this ContentHolder
        */
        checkModifyAccess(holder, updated);

        /*
        ** Start transaction
        */
        Transaction trx = new Transaction();
        try {

            trx.start();

            /*
            ** Check for existing content if update is planned
            */
            boolean creation = false;
            // Newness must be read before the save below, because after it the item is persistent;
            // only new items get a HolderToContent link.
            if (!PersistenceHelper.isPersistent(updated))
                creation = true;


            /*
            ** Set Format
            */
            setFormat(updated);

            ExternalStoredData persistedData = null;

            // A missing role defaults to SECONDARY only after the PRIMARY check, so an item with
            // no role never counts as a second PRIMARY.
            if (updated.getRole() == null)
                updated.setRole(ContentRoleType.SECONDARY);

            WTPrincipal currentUser = SessionMgr.getPrincipal();
            WTPrincipalReference createdBy =
                                                    WTPrincipalReference.newWTPrincipalReference(currentUser);
            WTPrincipalReference modifiedBy =
                                                    WTPrincipalReference.newWTPrincipalReference(currentUser);
            // Entries that are not WTPrincipalReference objects are silently ignored and the
            // current principal is kept.
            if (props!=null)
            {
                Object value = props.get("createdBy");
                if (value instanceof WTPrincipalReference)
                {
                    createdBy = (WTPrincipalReference) value;
                }
                value = props.get("modifiedBy");
                if (value instanceof WTPrincipalReference)
                {
                    modifiedBy = (WTPrincipalReference) value;
                }
            }
            logger.debug("createdBy = " + createdBy);
            logger.debug("modifiedBy = " + modifiedBy);

            updated.setCreatedBy(createdBy);
            updated.setModifiedBy(modifiedBy);
            Persistable persist = PersistenceHelper.manager.save(updated);
            persistedData = (ExternalStoredData) persist;

            /*
            ** Create link as the ExternalStoredData object is new and store it 
            */
            HolderToContent hToC = null;
            if (creation)
            {
                HolderToContent link = HolderToContent.
                    newHolderToContent((ContentHolder) holder,
                                       (ContentItem) persistedData);

                persist = PersistenceHelper.manager.store(link);
                hToC = (HolderToContent) persist;
            }

            /*
            ** Construct Summary event
            */
            ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();
            // Only Notifiable holders contribute to the summary event, with the external location
            // of the saved data.
            if(mcse != null && holder instanceof Notifiable)
            {
                mcse.contribute((Notifiable)holder, persistedData.getExternalLocation(),
                                (String) "ADD_CONTENT_ITEM");
            }

            /*
            ** Commit changes
            */
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back a committed
            // transaction.
            trx = null;
            return persistedData;

        } finally{
            if(trx!=null)
            {
                trx.rollback();
            }
        }
    }



    /**
     * Copies the content of the <code>master</code> <code>ContentHolder</code>
     * to the <code>positive</code> <code>ContentHolder</code> and returns the
     * refreshed <code>positive</code> <code>ContentHolder</code> upon successful copy.
     * The <code>positive</code> holder must not have any content yet.
     *
     * @param master the <code>ContentHolder</code> that contains the master
     * @param positive the <code>ContentHolder</code> that contains the positive
     * @param rename rename the copied content if necessary
     * @exception WTException
     * @return the refreshed <code>ContentHolder</code> upon successful copy
     */
    public ContentHolder copyContent(ContentHolder master,
                                   ContentHolder positive, boolean rename)
        throws WTException, PropertyVetoException {

        // The target is reloaded with its contents; any existing content aborts before a
        // transaction is opened.
        positive = getContents(positive);

        Vector holdersToLinks = ContentHelper.getContentListAll(positive);

        if (holdersToLinks.size() > 0)
          throw(new ContentException("wt.content.contentResource", "44", null));

        Transaction trx = null;

        try {
          trx = new Transaction();
          trx.start();

          copyContentFromHolder (master, positive, rename);

          trx.commit();
          trx = null;

          // The holder is read again after commit so the returned object includes the copied
          // content.
          return ( getContents ( positive ) );
        } finally { if (trx!=null) trx.rollback(); }
    }


    /**
     * Copies the content between the <code>ContentHolder</code>s of the supplied map.
     *
     * @param holderMap the <code>ContentHolders</code> to copy content between
     * @param rename rename the copied content if necessary
     * @exception WTException
     */
    public void copyContent(WTKeyedMap holderMap, boolean rename)
        throws WTException, PropertyVetoException {

        copyContentFromMultiHolders(holderMap, rename);
    }

  /**
   * Marks the method context so that no read content events are dispatched
   * when content is downloaded.
   */

  public void skipDownloadEvents()
  {
    /* 
     * Set in the method context that no events be dispatched 
     */
    MethodContext context = MethodContext.getContext();
    if (context != null)
    {
      // The flag stays in the method context, so all later downloads in the same call skip read
      // events; without a context this is a no-op.
      context.put("NOTHROW",new Boolean(true));
    }
  }


  /**
   *  Dispatches the read content event for each ApplicationData stored in the
   *  MethodContext under the given stream id, unless events are skipped.
   */

  public void checkPropAndDispatchReadContentEvent(Long oid) throws WTException {

        final MethodContext context = MethodContext.getContext();
        Boolean nothrow = (Boolean) context.get( "NOTHROW" );

        // An absent NOTHROW flag means events are dispatched; only an explicit true skips them.
        if( (nothrow == null) || (!nothrow.booleanValue()) )
        {
          final WTCollection data = (WTCollection) context.get(oid);
          if (data == null || data.isEmpty()) {
              return;
          }

          Iterator itr = data.persistableIterator();
          while(itr.hasNext()) {
            ApplicationData app = (ApplicationData)itr.next();
            HolderToContent thisHtC = null;
            if(app != null) {
              thisHtC = app.getHolderLink();

              /* dispatch Read Content Event to Holder's Service */
              if (thisHtC == null) {
                  // Only the first holder found gets the read event, while checkDownloadAccess
                  // checks every holder.
                  QueryResult ht2c = PersistenceHelper.manager.navigate(app, "theContentHolder", HolderToContent.class);
                  if (ht2c.hasMoreElements()) {
                    logger.debug( "DEBUG: Fetching ContentHolder rows for ApplicationData: " + app.getIdentity() + " results.size( ) == " + ht2c.size() );
                    ContentHolder holder = (ContentHolder) ht2c.nextElement();
                    if (holder != null) {
                      try {
                        dispatchReadContentEvent (holder, app);
                      } catch (WTPropertyVetoException wtpve) {
                            // A property veto while dispatching is rethrown as a ContentException.
                            throw new ContentException (wtpve);
                      }
                    }
                  }
              }
              else {
                ContentHolder holder = thisHtC.getContentHolder();
                if (holder != null) {
                   try {
                     dispatchReadContentEvent (holder, app);
                    }catch (WTPropertyVetoException wtpve) {
                        throw new ContentException (wtpve);
                    }
                }

              }
            }
          }
        }
  }


  /**
   * Order of checks: global switch, server only, session enforcement, then per-holder download
   * access for each item of the stream.
   */
  public static void checkDownloadAccess(Long oid) throws WTException
  {
     // access checks switched off
     if( DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS  )
       return;

     // Content streams are only served inside the method server; a client call is refused even if
     // access is not enforced.
     boolean isServer = isServer();
     if(!isServer) {
         /**
         * check if this is executed on a client
         **/
         logger.error("Attempt to access the content outside the Method server ");
         throw new NotAuthorizedException(null,
            "wt.content.contentResource", "65",
            (Object[]) null);
     }

     // Check if this JVM doesn't want us to even check this
     boolean accessIsEnforced = SessionServerHelper.manager.isAccessEnforced();
     // Access enforcement switched off for this session skips the remaining checks, but only after
     // the server check has passed.
     if( !accessIsEnforced )
        return; 

     final MethodContext context = MethodContext.getContext();

     logger.debug("Fetching appdata from context for streamid" + oid);
     // Stream data is looked up by stream id in the MethodContext of the current thread, so a
     // stream opened on another thread finds nothing and is refused.
     final WTCollection data = (WTCollection) context.get(oid);

     // No recorded ApplicationData is treated as unauthorized, never as nothing to check.
     if (data == null || data.isEmpty() ) {
         logger.error("Attempt to access the content without a call to ApplicationData.getStreamData");
         logger.error("Or the content is being accesed on a thread other than the one that called getStreamData");
         logger.error("Please use findContentStream instead or make sure the call is on the same thread as getStreamData");
         throw new NotAuthorizedException(null,
        "wt.content.contentResource", "65",
        (Object[]) null);
     }
     logger.trace("Number of appdata correspoding to streamid " + data.size());

     Iterator itr = data.persistableIterator();
     while(itr.hasNext()) {
        ApplicationData app = (ApplicationData)itr.next();
        HolderToContent thisHtC = app.getHolderLink();
        // Without a cached link every holder of the item is looked up and each must pass; an item
        // with no holder at all is refused.
        if (thisHtC == null) {
             /* holdertocontent is not set, look the holders up */
            logger.trace ("holdertocontent not set");
            QueryResult ht2c = PersistenceHelper.manager.navigate (app,"theContentHolder", HolderToContent.class);
            if (ht2c.hasMoreElements()) {
                logger.debug( "DEBUG: Fetching ContentHolder rows for ApplicationData: " +
                                  app.getIdentity() + " results.size( ) == " + ht2c.size() );
                    while (ht2c.hasMoreElements()) {
                         ContentHolder holder = (ContentHolder) ht2c.nextElement();
                         if (holder != null) {
                            ContentDownloadAccessHelper.checkDownloadAccess(holder,app,null);
                         }
                    }
            }
            else
            {
                throw new NotAuthorizedException(null,
                "wt.content.contentResource", "65",
                (Object[]) null);
            }

        }
        else
        {
           logger.trace("holdertocontent was set");
           // A cached link whose holder is null is refused, the same as an item with no holder.
           ContentHolder holder = thisHtC.getContentHolder();
           if (holder != null) {
                ContentDownloadAccessHelper.checkDownloadAccess(holder,app,null);
           }
           else
           {
                throw new NotAuthorizedException(null, "wt.content.contentResource", "65", (Object[]) null);
           }
        }
     }
   
  }

  public ApplicationData storeThumbnailSmall(ContentHolder holder,
      ApplicationData thumbnailContent, InputStream is)
      throws WTException, PropertyVetoException, IOException,
      FileNotFoundException {

    // The role of the passed item is overwritten, whatever it was before.
    thumbnailContent.setRole(ContentRoleType.THUMBNAIL_SMALL);
    return ContentServerHelper.service.updateContent(holder,
        thumbnailContent, is);
  }

    /**
     * Prepares an upload operation thru HTTP for the holder. This includes
     * updating the status field, making the operation permanent and returning the
     * state.
     *
     * @param ContentHolder the holder of the 'primary' ContentItem
     * @return HttpContentOperation the operation to use for upload
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForUpload(ContentHolder holder
                        ) throws WTException, PropertyVetoException
  {
       Transaction trx = new Transaction();

       try{

        logger.debug("ContentService:prepareForUpload entering");

        // Access is checked before the transaction starts, so a refused user never creates an
        // operation.
        checkModifyAccess (holder, null);

        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();

        // Ownership is taken before the first save, so the operation is stored with the current
        // user as owner.
        OwnershipHelper.service.takeOwnership(hco);

        hco.setOperationStatus(HttpOperationStatus.READY);
        hco.setOperation(HttpOperationType.UPLOAD);

        // The holder is refreshed outside the transaction; the link below points at this refreshed
        // copy.
        holder = (ContentHolder)PersistenceHelper.manager.refresh(holder);
        trx.start();
        logger.debug("ContentService:prepareForUpload staring transaction");
        hco = (HttpContentOperation) PersistenceHelper.manager.save(hco);

        OpLink link = OpLink.newOpLink(holder,hco);
        link = (OpLink) PersistenceHelper.manager.save(link);
	logger.debug("ContentService:prepareForUpload 4");

       logger.debug("ContentService:prepareForUpload ending transaction");
       trx.commit();
       trx = null;
       logger.debug("ContentService:prepareForUpload returning");

	return hco;

	} finally {
      		if( trx != null )
      		{
	          trx.rollback();
      		}
   	}

  }


  public HttpContentOperation prepareForFullUpload(ContentHolder holder
                        ) throws WTException, PropertyVetoException
  {
    // The holder is loaded with its contents so every ApplicationData it has goes into the upload.
    holder = getContents(holder);
    return prepareForUpload(holder, ContentHelper.getApplicationData(holder));
  }

    /**
     * Prepares a vector of ApplicationData items for upload thru HTTP. This includes
     * updating the status field, making the operation permanent and returning the
     * state.
     *
     * @param ContentHolder the container of the ApplicationData items
     * @param Vector the vector of ApplicationData items to upload.
     * @return HttpContentOperation the operation to use for upload
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForUpload(ContentHolder holder,
                                               Vector contents)
      throws WTException, PropertyVetoException {

       Transaction trx = new Transaction();

       try{

        logger.debug("ContentService:prepareForUpload entering");

        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();

        OwnershipHelper.service.takeOwnership(hco);

        hco.setOperationStatus(HttpOperationStatus.READY);
        hco.setOperation(HttpOperationType.UPLOAD);

        trx.start();
        hco = (HttpContentOperation) PersistenceHelper.manager.save(hco);

        OpLink link = OpLink.newOpLink(holder,hco);
        link = (OpLink) PersistenceHelper.manager.save(link);
	logger.debug("ContentService:prepareForUpload 4");
        Vector statusV = new Vector();

        // A null vector still yields a saved operation and link, with an empty status vector.
        if(contents != null) {
        	Enumeration enum1 =contents.elements();
        	while(enum1.hasMoreElements())
        	{
            logger.debug("ContentService: prepareForUpload adding content to upload");
			HttpOperationItem hoi;
			ContentItem item = (ContentItem)enum1.nextElement();
            // Access is checked per item, including items skipped below as non-persistent; this
            // method does no holder-level check.
            checkModifyAccess (holder, item);
			// items that are not persistent are not added to the upload
			if(!PersistenceHelper.isPersistent(item)) {
				continue;
			}

			hoi = HttpOperationItem.newHttpOperationItem(item,hco);
            // Intent to change is cleared and saved on each item inside the same transaction as
            // its operation item.
            item.setIntentToChange(new Boolean(false));
            PersistenceHelper.manager.save(item);
			hoi.setItemStatus(HttpOperationStatus.READY);
			statusV.addElement((HttpOperationItem) PersistenceHelper.manager.save(hoi));
    	}
     }

       trx.commit();
       trx = null;
       // The status vector is attached after commit and holds the saved operation items in input
       // order.
       hco.setStatusV(statusV);
       logger.debug("ContentService:prepareForUpload returning");
	return hco;

	} finally {
      		if( trx != null )
      		{
	          trx.rollback();
      		}
   	}
 }

    /**
     * Prepares all ApplicationData items of the holder for download thru HTTP.
     *
     * @param ContentHolder the holder of the content
     * @return HttpContentOperation the operation to use for download
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForFullDownload(ContentHolder holder)
      throws WTException, PropertyVetoException {

    logger.debug("DEBUG: prepareForFullDownload");

    // Contents are loaded first, so the download covers all ApplicationData of the holder.
    holder = getContents(holder);
    return prepareForDownload(holder, ContentHelper.getApplicationData(holder));
  }

  private static boolean isServer() {
      			// Reports whether this JVM runs as the method server.
      			return RemoteMethodServer.ServerFlag;
  }
}
