package wt.content;

import java.beans.PropertyVetoException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fv.StandardFvService;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wait.WaitService;

public class StandardContentService
    extends StandardManager
    implements ContentServiceSvr, ContentService, Serializable
{
	
	
    public URLData updateContent( ContentHolder holder, URLData appData, Map extra ) 
			throws WTException, PropertyVetoException
    {	
		// The primary check runs before access is checked and before the transaction starts.
		if( appData.getRole() != null )
			if (appData.getRole().equals(ContentRoleType.PRIMARY)) {
				if( checkForPrimary(holder,appData) )
					throw new ContentException("wt.content.contentResource", "66", null);
			}
			
		checkModifyAccess( holder, appData );
		
		Transaction trx = new Transaction ();
		
		try {
		
			trx.start();
	
			// Decided before the save, which makes the item persistent; only a new item gets a
			// holder link.
			boolean newLink = false;

			if ( !PersistenceHelper.isPersistent(appData) ) {
				newLink = true;
			}

			setFormat( appData );
			if (appData.getRole() == null) {
				appData.setRole( ContentRoleType.SECONDARY );
			}
			
			// get principal from session
			WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
			
			// get createdby and modifiedby from Map
			WTPrincipalReference createdBy = WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
			WTPrincipalReference modifiedBy = WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
			
			// The session principal is the default; "createdBy" and "modifiedBy" entries override
			// it only when they hold a WTPrincipalReference, and any other value is ignored.
			if (extra != null) {
				Object createdByObject = (Object)extra.get("createdBy");
				if (createdByObject instanceof WTPrincipalReference) {
					createdBy = (WTPrincipalReference)createdByObject;
				}
				Object modifiedByObject = (Object)extra.get("modifiedBy");
				if (modifiedByObject instanceof WTPrincipalReference) {
					modifiedBy = (WTPrincipalReference)modifiedByObject;
				}
			}
			logger.debug("createdBy = " + createdBy);
			logger.debug("modifiedBy = " + modifiedBy);
			
			appData.setCreatedBy(createdBy);
			appData.setModifiedBy(modifiedBy);
			appData = (URLData)PersistenceHelper.manager.save( appData );

			if ( newLink ) {
				HolderToContent link = HolderToContent.newHolderToContent( holder, appData );
				link = (HolderToContent)PersistenceHelper.manager.store( link );
			}
			
			//fire the event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (holder instanceof Notifiable)) {
				event.contribute( (Notifiable)holder, appData.getUrlLocation(), "ADD_CONTENT_ITEM");
			}

			trx.commit();
			// Clearing the reference after commit keeps the finally block from rolling back; any
			// exception before this point rolls back.
			trx = null;
		}
		finally {
			if ( trx != null )
				trx.rollback();
		}
		
		return appData;
	}
	
	public ApplicationData updateContent( ContentHolder holder, ApplicationData appData, InputStream inStream )
			throws WTException, PropertyVetoException, IOException, FileNotFoundException
	{
		ApplicationData content = this.updateContent
			( holder, appData, inStream, true );
		
		return content;
	}
	
	/**
	 * Groups primary items by holder for the array form of the check; keys are items and values
	 * are their holders. Example: A(primary, H1), B(secondary, H1), C(primary, H2) gives rows [H1,
	 * {A}] and [H2, {C}]. Items with a null role are skipped, and an item is its own table key, so
	 * a repeated item counts once.
	 */
	private boolean checkForPrimary( WTKeyedHashMap appDatas ) 
			throws WTException, PropertyVetoException
	{
		int i=0;
		Iterator iter = appDatas.wtKeySet().persistableIterator();
		
		// loop through appData and get primaries
		// add to a hashmap by holder id
		HashMap holders = new HashMap();
		
		while( iter.hasNext() ) {
			
			ApplicationData appData = (ApplicationData)iter.next();
			
			if( appData.getRole() != null )
				if (appData.getRole().equals(ContentRoleType.PRIMARY)) {
				
					// get holder
					ContentHolder h = (ContentHolder) appDatas.get(appData); 
					Hashtable adTable = (Hashtable) holders.get(h);
					
					if (adTable == null) {
						
						adTable = new Hashtable();
						adTable.put(appData, appData);
						holders.put(h, adTable);
						
					} else {
						
						adTable.put(appData, appData);
						
					}
								
				}
			
		}
		
		// need to convert hashmap to array of 2-d objects
		// object[j][0] = contentholder
		// object[j][1] = hashtable of appdata primaries
		Object [][] contentHolders = new Object[holders.size()][2];
		
		for( Object ch : holders.keySet() ) {
			
			contentHolders[i][0] = ch;
			contentHolders[i][1] = holders.get(ch);
			i++;
			
		}
		
		return checkForPrimary(contentHolders);
	
	}	
	
	public WTArrayList updateContent( WTKeyedHashMap appDatas, HashMap<ApplicationData, InputStream> streams )
			throws WTException, PropertyVetoException, IOException, FileNotFoundException 
	{
		WTCollection colToDelete = new WTArrayList();
		
		boolean newLink = true;
		
		// The primary check covers the whole batch before any item is touched, so a conflict stops
		// everything and leaves nothing deleted or stored.
		if (checkForPrimary(appDatas))
			throw new ContentException("wt.content.contentResource", "66", null);
		
		Iterator iter = appDatas.wtKeySet().persistableIterator();
		
		WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
		
		while( iter.hasNext() ) {
			
			ApplicationData appData = (ApplicationData)iter.next();
			
			ContentHolder holder = (ContentHolder) appDatas.get(appData);
			
			if (logger.isDebugEnabled())
				if (holder != null)
					logger.debug( "DEBUG: updateContent( ) ENTER holder = " + PersistenceHelper.getObjectIdentifier(holder));
				
			if (logger.isDebugEnabled())
				if (appData.getRole() != null)
					logger.debug( " role = " + appData.getRole().getDisplay());
			
			checkModifyAccess( holder, appData );
			
			// An item with no format, no format name or the "NONE" format is always treated as new
			// content.
			if (!appData.newContent && (appData.getFormat() == null || appData.getFormat().getFormatName()==null || appData.getFormat().getFormatName().equals("NONE")))
			{
				appData.newContent = true;
			}
			
			appData.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
			appData.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
			
			setFormat( appData );
			
			// From FV Service interface
			Streamed streamed = StandardFvService.getStreamedObject(holder);
			
			// delete the old content item if it was already stored
			if (logger.isDebugEnabled() )
				logger.debug( "DEBUG: updateContent: Is appData persistent ? = " + 
						(PersistenceHelper.isPersistent(appData) ? "true" : "false") );
	    	// A stored item is deleted and its persist info cleared, so the later batch save
	    	// inserts it as a new row; this is why every saved item below gets a fresh holder
	    	// link.
	    	if ( PersistenceHelper.isPersistent(appData) ) {
	    		try {
    				appData.getPersistInfo().setVerified(true);
	    			PersistenceHelper.manager.delete(appData);
	    		} catch (ObjectIsStaleException stale) {
	    			ApplicationData staleObj = 
	    					(ApplicationData) PersistenceHelper.manager.lockAndRefresh(appData);
	    			PersistenceHelper.manager.delete(appData);
	    		}
	    		appData.setPersistInfo(null);
	    	}
			
			// Vetoable and fired before the stream is stored, so a listener can stop the upload
			// before any bytes are written.
			dispatchVetoableEvent( "PRE_UPLOAD", holder, appData );
			
			streamed = streamed.storeStream( holder, appData, (InputStream)streams.get(appData) );
			
			if (logger.isDebugEnabled() ) {
				logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: "
						+ "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(appData) + " FileName = " + appData.getFileName() + ", Streamed = " 
						+ ((appData.getStreamData()) == null? "null" : appData.getStreamData().getObjectId().toString()) + ", ContentHolder = " 
						+ PersistenceHelper.getObjectIdentifier(holder) );
				logger.debug( "DEBUG: updateContent( ) appData fileName = "+ appData.getFileName()
						+" formatName = " +getFormatName(appData)
						+" uploadedFrom = "+appData.getUploadedFromPath()
						+ " role = " + appData.getRole() );
			}
		
			//Need to update streamed data on appData
			appData.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)streamed)));
			appData.setFileSize(streamed.getFileSize());
			setFileName( holder, appData, true );
		
			if (appData.getRole() == null) {
				logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
				appData.setRole( ContentRoleType.SECONDARY );
			}
			
			colToDelete.add(appData);
		
		}
		
		if (logger.isDebugEnabled())
			logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData");
		
		WTArrayList updatedAppData = (WTArrayList)PersistenceHelper.manager.save(colToDelete);
		
		WTCollection col = new WTArrayList();
		
		// link each saved item to its content holder
		iter = updatedAppData.persistableIterator();
		
		while( iter.hasNext() ) {
		
			ApplicationData appData = (ApplicationData) iter.next();
			
			// Every saved item gets a link, because each was just inserted as a new row.
			if ( newLink ) {
				logger.debug("DEBUG: creating link for content ...");
				col.add( HolderToContent.newHolderToContent((ContentHolder)appDatas.get(appData), appData));
			}
			
		}
		
		col = PersistenceHelper.manager.store(col);
		col.toArray(new Persistable[col.size()]);
 		
		
		iter = updatedAppData.persistableIterator();
		while (iter.hasNext()) {
		    
			ApplicationData appData = (ApplicationData) iter.next();
       	    
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			ContentHolder holder = (ContentHolder)appDatas.get(appData);  
			
			if (event != null && (holder instanceof Notifiable)) {
			    
				event.contribute( (Notifiable)holder, appData.getFileName(), "ADD_CONTENT_ITEM");
			    
			}
			
			// POST_UPLOAD fires only after all items are saved and linked.
			dispatchVetoableEvent( "POST_UPLOAD", holder, appData );
		
		}
		
		return updatedAppData;
	}

	public Aggregate updateContent( ContentHolder holder, Aggregate aggr ) 
			throws WTException, PropertyVetoException
    {
		if( aggr.getRole() != null )
			if (aggr.getRole().equals(ContentRoleType.PRIMARY)) {
				if( checkForPrimary(holder,aggr) )
					throw new ContentException("wt.content.contentResource", "66", null);
			}
		
		checkModifyAccess( holder, aggr );
		
		Transaction trx = new Transaction();
		
		try {
		
			trx.start();
	
			boolean newLink = false;

			if ( !PersistenceHelper.isPersistent(aggr) ) {
				newLink = true;
			}

			// A format name is required here, unlike the other item types, because it is looked up
			// by name below.
			if ( aggr.getFormat() == null || aggr.getFormat().getFormatName() == null )
				throw new ContentException("wt.content.contentResource", "8", null);

			if (aggr.getRole() == null) {
				aggr.setRole( ContentRoleType.SECONDARY );
			}
			
			logger.debug("DEBUG: updateAggregate with format = "+aggr.getFormat().getFormatName());
			aggr.setCreatedBy( WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()) );
			
			if (FORMAT_NAME_MAP == null ) {
				logger.debug("DEBUG: hashtable is null");
				cacheDataFormatInfo();
			}
    		// The format is replaced by the cached reference of that name; a name missing from the
    		// cache leaves the format null.
    		aggr.setFormat( (DataFormatReference) FORMAT_NAME_MAP.get(aggr.getFormat().getFormatName()) );
			aggr = (Aggregate)PersistenceHelper.manager.save( aggr );

			if ( newLink ) {
				HolderToContent link = HolderToContent.newHolderToContent( holder, aggr );
				link = (HolderToContent)PersistenceHelper.manager.store( link );
			}
			
			//fire the event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (holder instanceof Notifiable))
				{
				event.contribute( (Notifiable)holder, aggr.getFileName(), "ADD_CONTENT_ITEM");
				}

			trx.commit();
			trx = null;
		}
		finally {
			if ( trx != null )
				trx.rollback();
		}
		
		return aggr;
	}

	
	
	/**
     * Gets the number for import.
     * @return  The numberForImport represented as an int
     */
	public int getNumberForImport()
	{
		return IMPORT_NUMBER;
	}
	
	/**
	 * Registers a listener that wakes threads waiting on the content
	 * operation lock when the current transaction ends.
	 * <br>
	 * @param obj  
	 */
	public void initTrx(
		Persistable obj ) throws WTException
	{
		// The listener fires when the current transaction commits or rolls back.
		Transaction.addTransactionListener( new WaitNotifier(obj) );
	}


	public ApplicationData getApplicationData(
		ObjectIdentifier ioi ) throws WTException
	{
		// A null restore is reported as ContentException "21" rather than returned.
		ApplicationData appData = (ApplicationData)
			PersistenceServerHelper.manager.restore(ioi);

		if ( appData != null ) {
			return appData;
		}
		else {
			throw new ContentException("wt.content.contentResource", "21", null);
		}

	}			

	public ContentHolder getContentHolder(
		ObjectIdentifier ioi ) throws WTException
	{
		ContentHolder holder = (ContentHolder)
			PersistenceServerHelper.manager.restore(ioi);
		if ( holder != null ) {
			return holder;
		}
		else {
			throw new ContentException("wt.content.contentResource", "4", null);
		}
	}

	public ContentHolder getContentHolder(
		HttpContentOperation theOp ) throws WTException
	{
		logger.debug("DEBUG: getContentHolder enter");
		// Only the first holder found through OpLink is returned; none gives ContentException "4".
		QueryResult qr = PersistenceHelper.manager.navigate( theOp, "theContentHolder", OpLink.class );
		if ( qr.hasMoreElements() ) {
			logger.debug("DEBUG: getContentHolder returning ContentHolder");
			return (ContentHolder) qr.nextElement();
		}
		throw new ContentException("wt.content.contentResource", "4", null);
	}

    public HttpContentOperation initializeNewUploads(
                ContentHolder theHolder, HttpContentOperation theOp,
                        int numberOfUploads ) throws WTException, PropertyVetoException

    {
    	boolean firstTime = true;
    	Transaction trx = new Transaction();

		try {
			
			trx.start();

			// A count of zero or less creates nothing and just returns the current statuses.
			for( int count = 0; count < numberOfUploads; count++ )
			{
	    		ApplicationData appData = ApplicationData.newApplicationData( theHolder );
	    		this.setFormat( appData );
	    		appData.setRole( ContentRoleType.SECONDARY );
                
	    		appData = (ApplicationData)PersistenceHelper.manager.save(appData);
				// The access check comes after the save but inside the transaction, so a denial
				// rolls back every upload made so far.
				this.checkModifyAccess( theHolder, appData );

				//put reference here of content & Holder
				HolderToContent link = HolderToContent.newHolderToContent( theHolder, appData );
				link = (HolderToContent)PersistenceHelper.manager.store( link );

	    		HttpOperationItem appLink = 
	    			HttpOperationItem.newHttpOperationItem( appData, theOp );
	    		appLink.setItemStatus( HttpOperationStatus.READY );
	    		appLink = (HttpOperationItem)PersistenceHelper.manager.save(appLink);

				// Set HolderToContent link on the item
				appData.setHolderLink( link );
			}

			trx.commit();
			trx = null;
		}

		finally {

			if ( trx != null )
				trx.rollback();
		}
		
    	// Statuses are read after the commit, so they include the new READY items.
    	return getHttpContentOperationStatuses( theOp );

    }



   public boolean indexable( ApplicationData ad ) throws WTException
   {
      if (INDEXABLE_MAP == null) {
         cacheDataFormatInfo();
      }

      // An object id of 0 counts as having no format.
      if (ad.getFormat() != null &&
         ad.getFormat().getObjectId() != null &&
         ad.getFormat().getObjectId().getId() != 0) {

         long id = ad.getFormat().getObjectId().getId();
         Boolean indexable = (Boolean)(INDEXABLE_MAP.get(new Long(id)));
         if(indexable == null){
        	 if (logger.isDebugEnabled()){
        		 logger.debug("DEBUG: indexable is NULL - " + id);
        	 }
         }
         // A format missing from the cache counts as not indexable.
         return ((indexable != null) ? indexable.booleanValue() : false);
      }
      else {
         return false;
      }
   }

   public FormatContentHolder updateHolderFormat( FormatContentHolder fcHolder )
		throws WTException, PropertyVetoException
	{
		logger.debug("DEBUG: updateHolderFormat - ENTER ....");
		if (FORMAT_NAME_MAP == null ) {
			logger.debug("DEBUG: hashtable is null");
			cacheDataFormatInfo();
		}
		
		try{
			// The holder is locked and re-read so its primary and format come from current data.
			PersistenceServerHelper.manager.lock( fcHolder, true );
			fcHolder = (FormatContentHolder)
			PersistenceServerHelper.manager.restore(fcHolder);
		}catch(WTException wte){
			wte.printStackTrace();
		}
		
		FormatContentHolder fch = (FormatContentHolder)getContents( fcHolder );
		ContentHelper.getApplicationData( fch );
		ContentItem content = (ContentItem)ContentHelper.getPrimary( fch );

		this.checkModifyAccess( fch, content );
		
		if (content != null && content.getFormat() != null) {
			fch.setFormat( content.getFormat() );
		}
		else {
			// A holder without a primary, or whose primary has no format, gets the "NONE" format.
			fch.setFormat( (DataFormatReference) FORMAT_NAME_MAP.get("NONE") );
		}
			
		Transaction trx = new Transaction (); 
		
		PersistenceServerHelper.manager.update(fch,"format",fch.getFormat());	

		logger.debug( "DEBUG: updateHolderFormat - EXIT .... format = "
			+ (String)FORMAT_ID_MAP.get(new Long(fch.getFormat().getObjectId().getId())));
		return fch;
	}

   public String getFormatName(ContentItem content) throws WTException
   {
      if (FORMAT_ID_MAP == null ) {
         logger.debug("DEBUG: hashtable is null");
         cacheDataFormatInfo();
      }
      
      // avoid a NullPointerException when no format is set
      String fmtNm = null;
      // Returns null when no format is set or its id is not cached.
      if(content.getFormat() != null && content.getFormat().getObjectId() != null
         && content.getFormat().getObjectId().getId() != 0){

    	  fmtNm = (String)
          FORMAT_ID_MAP.get(new Long(content.getFormat().getObjectId().getId()));
      }
      return fmtNm;
   }

   public void deleteContent(ContentHolder contentHolder, ContentItem content ) throws WTException, WTPropertyVetoException {
	   this.deleteContent(contentHolder, content, false);
   }
   
   public void deleteContent( ContentHolder contentHolder, ContentItem content, boolean resetFormat ) throws WTException, WTPropertyVetoException
	{
		// Access is checked before anything else; an item that is not persistent then returns
		// silently with nothing deleted and no event.
		if ( !checkAccess( contentHolder, content) ) {
			AccessControlServerHelper.manager.logNotAuthorized( (AccessControlled)contentHolder,
					SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT );

			throw new NotAuthorizedException( null, "wt.content.contentResource",
					"64",
					new Object[] { IdentityFactory.getDisplayIdentity(contentHolder) } );
		}
		else if ( !PersistenceHelper.isPersistent(content) ) {
			return;
		}

		logger.debug("DEBUG: ContentService.deleteContent");
		logger.debug("CONTENT_ITEM_DEBUG: deleteContent(): "
				+ "\n\t" + PersistenceHelper.getObjectIdentifier(content) 
				+ ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentHolder) );
		Transaction trx = null;
		
		try {
			trx = new Transaction();
			trx.start();
		
			// Deleting the holder link removes the association; an item without a link is cleaned
			// up directly.
			if ( content.getHolderLink() != null ) {
				PersistenceHelper.manager.delete(content.getHolderLink());
			}
			else {
				cleanUpContent(content, true);
			}

			// If the contentItem was the primary of a FormatContentHolder,
			// reset the holder's format when requested.
			if(resetFormat && content.getRole().equals(ContentRoleType.PRIMARY) && (contentHolder instanceof FormatContentHolder)){
				try{
				
					if(FORMAT_NAME_MAP == null ) {
						logger.debug("DEBUG: hashtable is null");
						cacheDataFormatInfo();
					}
					
					// The holder is locked and restored so the format is set on its current row.
					PersistenceServerHelper.manager.lock( contentHolder, true );
					contentHolder = (FormatContentHolder)PersistenceServerHelper.manager.restore(contentHolder);
					((FormatContentHolder)contentHolder).setFormat( (DataFormatReference) FORMAT_NAME_MAP.get("NONE") );
					PersistenceServerHelper.manager.update((FormatContentHolder)contentHolder);
				}catch(PropertyVetoException pve){
					throw new WTException(pve);
				}
			}
			
			//fire event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (contentHolder instanceof Notifiable)) {
				
				if(content instanceof ApplicationData)
					event.contribute( (Notifiable)contentHolder, ((ApplicationData)content).getFileName(), "REMOVE_CONTENT_ITEM");

				else if(content instanceof URLData)
					event.contribute( (Notifiable)contentHolder, ((URLData)content).getUrlLocation(), "REMOVE_CONTENT_ITEM");
				
				else if(content instanceof ExternalStoredData)
					event.contribute( (Notifiable)contentHolder, ((ExternalStoredData)content).getExternalLocation(), "REMOVE_CONTENT_ITEM");
					
			}

			
			trx.commit();
			trx = null;
			
		}finally {
			
			if ( trx != null )
				trx.rollback();
			
		}
		
	}

   public void setFormatByMimeType( ApplicationData appData, String name )
		throws WTPropertyVetoException, WTException
	{
		if (MIME_TYPE_MAP == null ) {
			logger.debug("DEBUG: hashtable is null");
			cacheDataFormatInfo();
		}
		
		Long formatId = null;
		// Linear scan of the cached MIME types; the first match in enumeration order wins, so when
		// several formats share a type the one chosen is unspecified. The name must not be null.
		Enumeration enum2 = MIME_TYPE_MAP.keys();
		while ( enum2.hasMoreElements() ) {
			Long id = (Long)enum2.nextElement();
			if ( name.equals( (String)MIME_TYPE_MAP.get(id)) ) {
				formatId = id;
				break;
			}
		}


		if ( formatId != null ) {
			String format = (String)FORMAT_ID_MAP.get( formatId );
			DataFormatReference ref = (DataFormatReference) FORMAT_NAME_MAP.get(format);
			logger.debug("DEBUG: format for mime type "+name+" set to "+format);
			appData.setFormat( ref );
		}
		else {
			// No match leaves the item's format unchanged.
			logger.debug("DEBUG: unable to find format for mime type "+name);
		}
	}

	public ApplicationData updatePrimary( FormatContentHolder fch, ApplicationData appData, InputStream stream )
         throws WTException, PropertyVetoException, FileNotFoundException, IOException
   {
      appData.setRole(ContentRoleType.PRIMARY);
      return updateContent( fch, appData, stream );
   }

   public ContentItem updatePrimary( FormatContentHolder fch, ContentItem content )
         throws WTException, PropertyVetoException
   {
      // The role is set before delegating, so the aggregate path's primary check sees it. Any
      // content that is not URLData must be an Aggregate, or the cast fails.
      content.setRole(ContentRoleType.PRIMARY);

      if (content instanceof URLData) {
          return updateContent( fch, (URLData)content );
      }

      return updateContent( fch, (Aggregate)content );
   }
	
	/**
	 * Updates a file of an aggregate, delegating with the flag set to true.
	 */
	public Aggregate updateAggregateFile(
			ContentHolder holder, Aggregate aggr, ApplicationData file, InputStream stream)
			throws WTException, PropertyVetoException {
		return this.updateAggregateFile(holder, aggr, file, stream, true);
	}
	

    /**
     * Transaction listener that wakes threads waiting on the content operation lock.
     */
	static class WaitNotifier implements TransactionListener
	{
		private String notifyOn = "";
		
		WaitNotifier( Object obj ) {
			notifyOn = WaitService.getLockObj("wt.content.operation");
		}
		
		public void notifyCommit() 
		{
			synchronized ( notifyOn ) {
				logger.debug(">>> WaitNotifier notifyCommit received");

				// Wake threads waiting on the lock
				WaitService.notifyOn( notifyOn );
			}
		}
		
		/**
		 * Rollback wakes waiters too, so they never keep waiting on an operation that will not
		 * commit.
		 */
		public void notifyRollback() 
		{
			synchronized ( notifyOn ) {
				WaitService.notifyOn( notifyOn );
			}
		}
	}
	
	private static Logger logger = LogR.getLogger("wt.content");
	
	private int IMPORT_NUMBER = 10;

	/**
	 * Format caches are static and shared by all instances; each is filled by cacheDataFormatInfo
	 * the first time a method that needs it finds it null.
	 */
	private static Hashtable FORMAT_NAME_MAP = null;
	private static Hashtable FORMAT_ID_MAP = null;
	private static Hashtable INDEXABLE_MAP = null;
	private static Hashtable MIME_TYPE_MAP = null;

  
}
