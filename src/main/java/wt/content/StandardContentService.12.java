package wt.content;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.facade.scm.ScmFacade;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fv.StoredItem;
import wt.fv.contentmover.ContentMover;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.master.PreferencesModel;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.StandardMasterService;
import wt.fv.uploadtocache.CachedChapteredContentDescriptor;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.wait.WaitService;

public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, java.io.Serializable
{
	
	private static Logger logger = LogR.getLogger("wt.content");
	

	private int UPLOAD_TIME_OUT = 600;

	private int DOWNLOAD_TIME_OUT = 600;

	//=============================================================================
	// find the cached ApplicationData of the holder that has the same name as <fileName>
	//=============================================================================
	private ApplicationData findCachedAppData( ContentHolder holder, String fileName, WTKeyedMap cachedTable )
	{
		if( cachedTable == null )
			return (null);

		WTSet appDataSet = (WTSet)  cachedTable.get( holder );

		logger.debug("DEBUG: findCachedAppData: found " + (  (appDataSet == null) ? 0 : appDataSet.size() )   + " AppData objects for holder " + holder) ;

		if( appDataSet == null )
			return (null);

		try
		{

			for( java.util.Iterator it = appDataSet.referenceIterator(); it.hasNext();)
			{

				WTReference ref = (WTReference) it.next();

				Object obj = ref.getObject();

				if( ! (obj instanceof ApplicationData) )
					continue;

				ApplicationData nextAppData = (ApplicationData) obj;

				if( nextAppData != null && fileName.equals(nextAppData.getFileName()) )
				{
					logger.debug("DEBUG: findCachedAppData: found  AppData with same name as"  + fileName);

					return (nextAppData);

				}
				else
				{
					logger.debug("DEBUG: findCachedAppData: NOT found  AppData with same name as"  + fileName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (null);
	}

	//=============================================================================
	// add the ApplicationData to the cached collection of the holder
	//=============================================================================
	private void updateCacheAppData( WTKeyedMap cachedTable ,
										ContentHolder holder,
										ApplicationData appData )
	{
		if( cachedTable == null )
			return;

		WTCollection appCollection = (WTCollection)  cachedTable.get( holder );

		if( appCollection != null )
			appCollection.add( appData );
	}

	//=============================================================================
	// Wakes up the threads waiting on the content operation lock when the transaction ends
	//=============================================================================
	static class WaitNotifier implements TransactionListener
	{
		private String notifyOn = WaitService.getLockObj("wt.content.operation");

		WaitNotifier(Object anObj)
		{
			super();
		}

		@Override
		public void notifyCommit()
		{

			synchronized(notifyOn)
			{
				logger.debug(">>> WaitNotifier notifyCommit received");

				WaitService.notifyOn(notifyOn);
			}
		}

		@Override
		public void notifyRollback()
		{

			synchronized(notifyOn)
			{

				WaitService.notifyOn(notifyOn);
			}
		}
		
	}




	//=============================================================================
	// Poll the upload operation until it is finished or the timeout is reached
	//=============================================================================
	private HttpContentOperation uploadWait(HttpContentOperation anOpn) throws java.lang.InterruptedException, WTException
	{
		// UPLOAD_TIME_OUT is in seconds. With 600 the deadline is 600000 ms from now.
		long timeout = UPLOAD_TIME_OUT * 1000;
		long waitfor = 30 * 1000;
		long now = System.currentTimeMillis();
		for( long deadline = now + timeout; ; )
		{
			// The status is written by another transaction, so the operation is re-read from the
			// database on each round.
			anOpn = (HttpContentOperation) PersistenceHelper.manager.refresh(anOpn);

			logger.debug("CONTENT POLL DEBUG UPLOAD - status = " + anOpn.getOperationStatus());

			if( anOpn.getOperationStatus().equals(HttpOperationStatus.COMPLETE) ||
				anOpn.getOperationStatus().equals(HttpOperationStatus.CANCEL) ||
				anOpn.getOperationStatus().equals(HttpOperationStatus.FAILED) )
			{

				break;
			}
			else
			{

				now = System.currentTimeMillis();
				if( now >= deadline )
					throw new ContentException("wt.content.contentResource", "29", null);

				// Each wait is the time left, capped at 30 s. Example: 45 s left waits 30 s; 10 s
				// left waits 10 s. This keeps the loop from overshooting the deadline.
				long nowWait = deadline - now;
				if( nowWait >= waitfor )
					nowWait = waitfor;

				// This uses the same lock key as WaitNotifier, so a commit or rollback ends the
				// wait early instead of letting it run the full slice.
				String lock = WaitService.getLockObj("wt.content.operation");

				synchronized( lock )
				{
					try
					{
						logger.debug(">>>> uploadWait wait on " + lock);

						WaitService.waitOn(lock , nowWait);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}

		return(anOpn);
	}

	//=============================================================================
	// Poll the download item until it is finished or the timeout is reached
	//=============================================================================

	private HttpOperationItem downloadWait(HttpOperationItem items) throws java.lang.InterruptedException, WTException
	{
		long timeout = DOWNLOAD_TIME_OUT * 1000;
		long waitfor = 30 * 1000;
		long now = System.currentTimeMillis();
		// The loop works the same way as uploadWait, but polls one download item's status against
		// DOWNLOAD_TIME_OUT.
		for( long deadline = now + timeout; ; )
		{
			items = (HttpOperationItem)  PersistenceHelper.manager.refresh(items);

			logger.debug("CONTENT POLL DEBUG DOWNLOAD - status = " + items.getItemStatus());

			if( items.getItemStatus().equals(HttpOperationStatus.COMPLETE) ||
				items.getItemStatus().equals(HttpOperationStatus.CANCEL) ||
				items.getItemStatus().equals(HttpOperationStatus.FAILED) )
			{
				break;
			}
			else
			{

				now = System.currentTimeMillis();
				if( now >= deadline )
					throw new ContentException("wt.content.contentResource", "29", null);

				long nowWait = deadline - now;
				if( nowWait >= waitfor )
					nowWait = waitfor;

				String lock = WaitService.getLockObj("wt.content.operation");

				synchronized( lock )
				{
					try
					{
						logger.debug(">>>> downloadWait wait on " + lock);

						WaitService.waitOn(lock , nowWait);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return(items);
	}

	//=============================================================================
	// check access of ContentHolder
	//=============================================================================

	private boolean checkAccess( ContentHolder holder , ContentItem contentItem )

					throws WTException
	{
		return( checkAccess(holder, contentItem, false) );
	}

	/**
	 * With no content item, or with a primary or secondary item, MODIFY_CONTENT is required; any
	 * other role needs MODIFY. holderAlreadyInitialized skips getContentHolderForAccessCheck when
	 * the caller has already resolved the holder.
	 */
	private boolean checkAccess( ContentHolder holder , ContentItem contentItem , boolean holderAlreadyInitialized )

					throws WTException
	{
		
		boolean needPrimaryOrSecondaryAccess = true;
		
		if( contentItem != null )
		{
			needPrimaryOrSecondaryAccess = contentItem.getRole().equals(ContentRoleType.PRIMARY) ||  contentItem.getRole().equals(ContentRoleType.SECONDARY);
		}
		
		ContentHolder vholder = holder;
		
		if( ! holderAlreadyInitialized )
			vholder = ContentHelper.getContentHolderForAccessCheck(holder);
		
		boolean access;
		
		if( needPrimaryOrSecondaryAccess )
		{
			// no content item, or a primary or secondary item: check with ModifyContent
            access = AccessControlHelper.manager.hasAccess(vholder ,  AccessPermission.MODIFY_CONTENT);
		}
		else
		{
			// any other content role: check with Modify
            access = AccessControlHelper.manager.hasAccess(vholder ,  AccessPermission.MODIFY);
		}
		
		return( access );
	}

	//=============================================================================
	// throw NotAuthorizedException when the holder's content may not be modified
	//=============================================================================
	private void checkModifyAccess( ContentHolder holder , ContentItem contentItem ) throws WTException
	{
		checkModifyAccess(holder, contentItem, false);
	}

	/**
	 * If modify access is denied, an Iterated holder can still pass when it is being created. That
	 * is the case when its master was persisted in the current transaction. It is also the case
	 * when this is the first iteration, the current principal is its creator, and CREATE is
	 * granted.
	 */
	private void checkModifyAccess(ContentHolder holder, ContentItem contentItem, boolean holderAlreadyInitialized) throws WTException
	{
		
		boolean access = checkAccess(holder ,  contentItem, holderAlreadyInitialized);
		
		// check Create access if the holder is being created

		if( ! access && holder instanceof Iterated )
		{
			
			System.out.println("checkModifyAccess: Modify access is denied - check if creation");
			
			// A master persisted in this transaction means the holder is being created right now,
			// so no CREATE check is made.
			if( PersistenceServerHelper.isPersistedInTransaction(PersistenceHelper.getObjectIdentifier(((Iterated) holder).getMaster())) )
			{

				access = true;

			}
			else
			{

				try
				{

					boolean firstIteration = VersionControlHelper.service.isFirstIteration((Iterated) holder);

					if( firstIteration )
					{

						boolean userIsCreator = SessionHelper.manager.getPrincipalReference().equals(((Iterated) holder).getCreator());

						if( userIsCreator )
						{

							if( holder instanceof Versioned )
							{

								int allVers = VersionControlHelper.service.allVersionsOf((Versioned) holder).size();

								// A single version means a first creation, not a new version of an
								// existing object. Only then can CREATE stand in for modify
								// access.
								if( allVers == 1 )
								{

									access = AccessControlHelper.manager.hasAccess(holder ,  AccessPermission.CREATE);
								}
							}
							else
							{

								access = AccessControlHelper.manager.hasAccess(holder ,  AccessPermission.CREATE);
							}
						}
					}
				}
				catch (VersionControlException vce)
				{

					throw new WTException(vce);
				}
			}
		}

		// The denial is logged as MODIFY_CONTENT even when MODIFY was the permission checked.
		if( ! access )
		{
			// provide a more descriptive message using the display identity of the holder

			AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) holder, SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT);

			throw new NotAuthorizedException(null, "wt.content.contentResource", "64", new Object[]{ IdentityFactory.getDisplayIdentity(holder) });
		}
	}

	/**
	 * Returns null when the role has no content. When there is more than one item, the exception
	 * thrown below is caught and the first element is still returned.
	 */
	private ApplicationData getThumbnail( ContentHolder holder, ContentRoleType contentRole ) throws WTException
	{
		QueryResult qr = ContentHelper.service.getContentsByRole(holder , contentRole);

		if( qr.size() <= 0 )
			return(null);

		try
		{
			if( qr.size() > 1 )
				throw new ContentException("wt.content.contentResource", "43", null);
		}

		catch (Throwable de)
		{
			return( (ApplicationData) qr.nextElement() );
		}

		return( (ApplicationData) qr.nextElement() );
	}

	//=============================================================================
	// delete all content of the holder
	//=============================================================================
	private void postMakeUnrestorable( ContentHolder holder) throws WTException
	{

		// getContentListAll covers every role, so all content of the holder is deleted. The first
		// veto stops the loop.
		ContentHolder contentHolder = null;
		try
		{
			contentHolder =  ContentHelper.service.getContents(holder);
		}
		catch(PropertyVetoException pve)
		{
			throw new WTException(pve);
		}

		Vector vContentList = ContentHelper.getContentListAll(contentHolder);

		for( Enumeration e = vContentList.elements(); e.hasMoreElements(); )
		{

			ContentItem contentItem = (ContentItem)e.nextElement();

			try
			{
				ContentServerHelper.service.deleteContent(contentHolder, contentItem);
			}

			catch (WTPropertyVetoException wpe)
			{

				throw new WTException(wpe);
			}
		}
	}

	//=============================================================================
	// dispatch a multi-object content service event
	//=============================================================================
	protected void dispatchVetoableEvent( String eventname, WTKeyedHashMap eventInfo )
					throws WTException, WTPropertyVetoException
	{
		logger.debug("DEBUG: ContentService - dispatchVetoableEvent event = " + eventname);

		dispatchVetoableEvent(new ContentServiceEvent(this, eventname, eventInfo), true);

	}

	//=============================================================================
	// dispatch the event either as a multi-object event or as a single event
	//=============================================================================
	protected void dispatchVetoableEvent( ContentServiceEvent event , boolean multiEvent ) throws WTException , WTPropertyVetoException
	{
		if( multiEvent )
			getManagerService().dispatchVetoableMultiObjectEvent( event, event.getEventKey() );
		else
			getManagerService().dispatchVetoableEvent( event, event.getEventKey() );
		return;
	}

	//=============================================================================
	// look up the vault items for the stream ids of the cached content
	//=============================================================================
	private Hashtable prepareStoredItemMap( Object[][] itemArray )
					throws WTException
			{
		Hashtable result = new Hashtable();
		
		int len = itemArray.length;
		
		Set streamSet = new HashSet();
		
		for( int i = 0; i < len; i++ )
		{
		
			Hashtable attachFileTbl = (Hashtable)itemArray[i][1];
			
			Enumeration enu = attachFileTbl.keys();
			
			while( enu.hasMoreElements() )
			{
			
				ApplicationData data = (ApplicationData)enu.nextElement();
				CachedContentDescriptor ccd = (CachedContentDescriptor)attachFileTbl.get(data);
				streamSet.add( new Long(ccd.getStreamId()) );
			}
		
		}
		
		if( streamSet.size() == 0 )
			return result;
		
		int size = streamSet.size();
		
		int idx = 0;
		
		long[] streamIds = new long[size];
		
		Iterator iter = streamSet.iterator();
		
		while( iter.hasNext() )
		
			streamIds[idx++] = ((Long)iter.next()).longValue();
		
		result = StandardUploadToCacheService.getFvItems( streamIds );

		// Every id was found in the local vault items, so the replica lookup is skipped.
		if( result.size() == streamIds.length )
			return result;

		// now query for items mastered on a replica

		streamSet.removeAll( result.keySet() );

		idx = 0;

		streamIds = new long[streamSet.size()];

		iter = streamSet.iterator();

		while( iter.hasNext() )

			streamIds[idx++] = ((Long)iter.next()).longValue();

		// Only the ids not found in the first lookup are queried as items mastered on a replica.
		// Their entries are merged into the same result.
		Hashtable replicatedMasterTbl = StandardUploadToCacheService.getMasteredOnReplicaItems( streamIds );
		
		if( replicatedMasterTbl.size() > 0 )
		{
			Set entrySet = replicatedMasterTbl.entrySet();
			
			Iterator it = entrySet.iterator();
			
			while( it.hasNext() )
			{
			
				Map.Entry repMetry = (Map.Entry) it.next();
				result.put( repMetry.getKey(), repMetry.getValue() );
			}

		}

		return result;

	}

	//**************************************************************
	// returns true when adding the item would give the holder more than one primary content
	//**************************************************************
	public boolean checkForPrimary(ContentHolder holder, ContentItem contentItem ) throws WTException, PropertyVetoException
	{
		Hashtable ciTbl   = new Hashtable (1);
		ciTbl.put(contentItem,contentItem);
		Object[][] holderItemArray = { { holder, ciTbl } };

		return checkForPrimary(holderItemArray);
	}


	//**************************************************************
	// returns true when any holder would get more than one primary content;
	// only one primary is allowed per holder
	//**************************************************************
	private boolean checkForPrimary(Object[][] holderItemArray) throws WTException, PropertyVetoException
	{
		WTSet primaryHolderSet = new WTHashSet();
		
		int size = holderItemArray.length;
		
		Object[][] currentPrimaryMap = new Object[size][2];
		
		// first find holders that have content whose role is primary
		
		for( int i = 0; i < size; i++ )
		{
		
			ContentHolder holder = (ContentHolder)holderItemArray[i][0];
			
			Hashtable newTbl = (Hashtable)holderItemArray[i][1];

			boolean containsPrimary = false;

			ContentItem currentPrimary = null;
					
			Enumeration enu = newTbl.keys();
			
			while( enu.hasMoreElements() )
			{
			
				ContentItem item = (ContentItem)enu.nextElement();
				
				if( ! item.getRole().equals( ContentRoleType.PRIMARY) )
					continue;
				
				if( !containsPrimary )
				{
					containsPrimary = true;
					currentPrimary = item;
				}
				else
				{
					
					// Two primaries in one incoming table are a conflict with no database lookup
					// needed, so this returns at once.
					return true;
				}
			}
					
			currentPrimaryMap[i][0] = holder;
					
			currentPrimaryMap[i][1] = currentPrimary;

			// Only persistent holders can have a stored primary, so only those are queried.
			if( currentPrimary != null && PersistenceHelper.isPersistent(holder) )
				primaryHolderSet.add(holder);
		}
		
		WTKeyedMap contentMap = getContentsByRole( primaryHolderSet, ContentRoleType.PRIMARY );
		
		// A null map means no stored primaries were found, so there is no conflict.
		if( contentMap == null )
			return false;
		
		// now find contents for which add or copy is illegal
				
		for( int i = 0; i < size; i++ )
		{
		
			ContentHolder holder = (ContentHolder)currentPrimaryMap[i][0];
			
			ContentItem currentPrimary = (ContentItem)currentPrimaryMap[i][1];
			
			if( currentPrimary != null )
			{
			
				WTCollection contentColl = (WTCollection)contentMap.get(holder);
				
				if( contentColl == null )
					continue;
				
				// An incoming primary that is not yet persistent keeps id -1, so any stored,
				// non-deleted primary conflicts with it.
				long id = -1;
				
				if( PersistenceHelper.isPersistent(currentPrimary) )
					id = PersistenceHelper.getObjectIdentifier(currentPrimary).getId();
				
				for( java.util.Iterator iter = contentColl.persistableIterator(); iter.hasNext(); )
				{
				
					ContentItem item = (ContentItem)iter.next();

					boolean isDeleted = PersistenceHelper.isDeleted(item);

					long id2 = PersistenceHelper.getObjectIdentifier(item).getId();

					// A stored primary that is the incoming item itself, or is already deleted, is
					// not a conflict.
					if( (id2 != id) && !isDeleted )

						return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void copyContentItem(ContentHolder holder, List contentList) throws WTException, PropertyVetoException
	{
	
		WTKeyedMap itemMap = new WTKeyedHashMap();
		WTHashSet contentSet = new WTHashSet();
		
		for( int i = 0; i < contentList.size(); i++ )
		{
			ContentItem item = (ContentItem) contentList.get(i);
			contentSet.add(item);
		}
		
		itemMap.put(holder, contentSet);
		
		copyContentItemsNoRoleCheck( itemMap, true );
	}

	//=============================================================================
	// find the ApplicationData objects that reference the given data format
	//=============================================================================
	private QueryResult checkDataFormatUsage( DataFormat dataFmt ) throws WTException
	{
		
		if( dataFmt == null )
			return null;
		
		try
		{
		
			QuerySpec qSpec = new QuerySpec(ApplicationData.class);
			
			qSpec.appendWhere(new SearchCondition(ApplicationData.class, "format.key.id", "=", PersistenceHelper.getObjectIdentifier(dataFmt).getId()));
			return(PersistenceHelper.manager.find(qSpec));
		}

		catch( WTException wte )
		{
			System.out.println("Error while checking data format references..."+wte);
			throw wte;
		}
	}
	
	//**************************************************************
	// return the content stream from the local vault or a local replica
	//**************************************************************
	@Override
	public InputStream findLocalContentStream(ApplicationData appData) throws wt.util.WTException
	{

		Object params[] = null;
		Streamed streamedData = null;
		InputStream inputStream   = null;
		
		try
		{
			// If the stream data behind a stale ApplicationData is gone, the ApplicationData is
			// re-read and its current stream fetched once more.
			streamedData = (Streamed) PersistenceHelper.manager.refresh(appData.getStreamData().getObjectId());
		}
		catch(ObjectNoLongerExistsException exception)
		{
			appData       = (ApplicationData)PersistenceHelper.manager.refresh(appData);
		
			streamedData = (Streamed)PersistenceHelper.manager.refresh( appData.getStreamData().getObjectId());

		}
		
		if (streamedData.isLocal())
		{
			inputStream = streamedData.retrieveStream();
		}
		else
		{	
		
			// Remote content needs download access and a replica on the local site. If there is no
			// such replica, null is returned.
			if( streamedData != null )
			{
				checkDownloadAccess(streamedData.getPersistInfo().getObjectIdentifier().getId());
				
				ReplicatedItem storedDataOnReplica = ((StoredItem)streamedData).findLocalReplicatedItem();
			
				if( storedDataOnReplica != null )
				
					inputStream = (new LocalVaultItem(storedDataOnReplica)).retrieveStream();			
			}
		}
		
		appData.getFileSize();
		
		if( ScmFacade.getInstance().isInstalled() )
		{
		
			// For SCM-specific data, the ApplicationData takes the vaulted size, so the check
			// below compares equal values for it.
			if( ScmFacade.getInstance().isScmSpecData(appData) )
			{
			
				try
				{
					appData.setFileSize(streamedData.getFileSize());
				}
				catch(PropertyVetoException pve)
				{
					throw new WTException(pve);
				}
			}
		}
		
		long appFileSize = appData.getFileSize();
		long vaultedFileSize = streamedData.getFileSize();
		
		// The size check runs only when both sizes are positive. If either is zero or less, the
		// content is not quarantined.
		if(    (vaultedFileSize > 0 )
				&&  (appFileSize > 0 ) 
				&& (appFileSize != vaultedFileSize))
		{
			QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_SizeInconsistency(streamedData); 
			QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt (streamedData);
			
		}
		
		
		return( inputStream );
		
	}
	
	//**************************************************************
	// return the local file of the stored item, replicating it to the local cache when needed
	//**************************************************************
	@Override
	public File getStoredItemFile(ApplicationData appData)
	throws wt.util.WTException
{

	Object params[] = null;
	Streamed streamedData = null;


	try
	{
		streamedData = (Streamed) PersistenceHelper.manager.refresh(appData.getStreamData().getObjectId());
	}
	catch(ObjectNoLongerExistsException exception)
	{

		appData       = (ApplicationData)PersistenceHelper.manager.refresh(appData);

		streamedData = (Streamed)PersistenceHelper.manager.refresh( appData.getStreamData().getObjectId());

	}
	
	File file = null;
	// Plain StreamData has no vault file, so null is returned.
	if(streamedData instanceof StreamData){
		return file;
		
	}
	LocalVaultItem localStoredItem;
	
	//**************************************************************
	// when the complete content is on the local vault
	//**************************************************************
	
	if (streamedData.isLocal())
		localStoredItem = new LocalVaultItem((StoredItem)streamedData);
	else
	{
		ReplicatedItem storedDataOnReplica = ((StoredItem)streamedData).findLocalReplicatedItem();
		
		if ( storedDataOnReplica != null )
		{
			localStoredItem = new LocalVaultItem(storedDataOnReplica);
		}
		else
		{
			
			// No local copy exists, so the content is moved into the caching vault of the master
			// site for the holder. This call blocks until the move is done, and the time grows
			// with file size.
			ContentMover mover = ContentMover.getMover(streamedData, StandardMasterService.getVaultForCaching(PreferencesModel.getMasterSite(), appData.getHolderLink().getContentHolder()));
			
			logger.debug("Starting the replication in the StandardContentService.getStoredItemFile(). This will take time, it depend on the size of file replicating.");
			
			// -------------------------------------------------------------------------------
			// replicating a File into machine local cache
			// -------------------------------------------------------------------------------
			
			ReplicatedItem item = (ReplicatedItem)mover.move();
			
			logger.debug("Replication in the StandardContentService.getStoredItemFile() is completed");
			localStoredItem  = new LocalVaultItem(item);	
		}
	}
	
	file = localStoredItem.getStoredItemFile();
	return file;	
}

		// -------------------------------------------------------------------------------
		//	Chapter processing
		// -------------------------------------------------------------------------------
		private void setChapterInfo(ApplicationData appData, CachedChapteredContentDescriptor ccCD ) throws WTPropertyVetoException
		{
			appData.setIsChapteredContent(true);
			appData.setChapterDelegate( ccCD.getDelegateName());
		}
		
		private void storeChapterInfo(ApplicationData appData, CachedChapteredContentDescriptor ccCD)  throws WTPropertyVetoException, WTException
		{
			logger.debug("DEBUG: Storing chapter information for " + appData + " and CCCD as " + ccCD);
			Map<ApplicationData, CachedChapteredContentDescriptor> addressAppDataCCCDMap = new HashMap<ApplicationData, CachedChapteredContentDescriptor>();

			addressAppDataCCCDMap.put(appData, ccCD);

			storeChapterInfo(addressAppDataCCCDMap);

		}
		
		//*****************************************************************
		// persist the fractions and links for the chapter portions of files
		//*****************************************************************
		private void storeChapterInfo( Map<ApplicationData, CachedChapteredContentDescriptor> dataToCCCDMap ) throws WTPropertyVetoException, WTException
		{
			// The order matters. Fractions are created first, then stream links are reconciled,
			// which may add reused fractions. Only then are the ApplicationData links made from
			// the merged collections.
			Map<ApplicationData, WTCollection> dataToCreatedFCollMap = createFvFractions (  dataToCCCDMap );
			
			Map<ApplicationData, WTCollection> dataToFCollMap =
								processStreamedToFvFractionLinks( dataToCreatedFCollMap, dataToCCCDMap );
			
			createAppDataToFvFractionLinks (  dataToFCollMap     );
		}
		
		//******************************************************************************
		// delete stale fractions , and query otherwise for existing fractions to REUSE
		// to avoid multiple storage of content
		//******************************************************************************
		private Map<ApplicationData, WTCollection> processStreamedToFvFractionLinks(
																			final Map<ApplicationData, WTCollection> dataToFCollMap,
																			final Map<ApplicationData, CachedChapteredContentDescriptor> dataToCCCDMap ) 
																			throws WTException
		{
			WTCollection linkStoreColl = new WTArrayList();

			Map<ApplicationData, List<String>> dataToIncomingFractionNameMap   = new HashMap<ApplicationData, List<String>>();
			
			Map<ApplicationData, List<String>> dataToIncomingDeletionTimeList  = new HashMap<ApplicationData, List<String>>();
			
			WTSet linkDeletionSet= new WTHashSet();
			
			Map<ApplicationData, WTCollection> dataToFCollMap2 = new HashMap<ApplicationData, WTCollection>();
			
			WTCollection newStreamWTCollection = new WTArrayList();
			
			Map<Streamed, ApplicationData> streamedToDataMap = new HashMap<Streamed, ApplicationData>();
			
			Set<Map.Entry<ApplicationData, WTCollection>> dataToFCollEntrySet = dataToFCollMap.entrySet();
			
			for( Map.Entry<ApplicationData, WTCollection> nxtDataToFCollEntry : dataToFCollEntrySet  )
			{
				ApplicationData applData = nxtDataToFCollEntry.getKey();
				
				WTCollection nxtFracColl = nxtDataToFCollEntry.getValue();
				
				// This is a copy, so appending reused fractions never changes the collections
				// passed in by the caller.
				dataToFCollMap2.put( applData, new WTArrayList(nxtFracColl) );
				
				List existingNameList = dataToIncomingFractionNameMap.get(applData);
				
				if( existingNameList == null )
				{
					existingNameList = new ArrayList();
					
					dataToIncomingFractionNameMap.put(applData, existingNameList);
				}
				
				Streamed ssd =  (Streamed)applData.getStreamData().getObject();
								
				Collection<FvFraction>  fractionSet = (Collection<FvFraction>) nxtFracColl.persistableCollection();

				for( FvFraction fraction : fractionSet )
				{
					StreamedToFvFractionLink fLink = StreamedToFvFractionLink.newStreamedToFvFractionLink(ssd, fraction);

					linkStoreColl.add(fLink);
					
					existingNameList.add(fraction.getName());
					
				}
				
				newStreamWTCollection.add(ssd);				
				
				streamedToDataMap.put( ssd, applData);		
				
				List fractionDeletionNameList = dataToIncomingDeletionTimeList.get(applData);
				
				if( fractionDeletionNameList == null )
				{
					fractionDeletionNameList = new ArrayList();
					
					dataToIncomingDeletionTimeList.put(applData, fractionDeletionNameList);

				}
				
				
				CachedChapteredContentDescriptor chapDesc = dataToCCCDMap.get(applData);
				
				String[] chaptersArr = chapDesc.getRetainedChapters();
				
				if( chaptersArr != null )
					
					fractionDeletionNameList.addAll( Arrays.asList(chaptersArr));
				
				// The deletion-check list holds the retained chapter names plus the incoming
				// fraction names. The test below needs both.
				if( existingNameList != null )
					
					fractionDeletionNameList.addAll(existingNameList);
				
			}
			
			// Reads the links that the processed streams already have. A null result means there
			// is nothing to reuse or delete.
			Map streamLinkMap = PersistenceServerHelper.expand( newStreamWTCollection, "contains", StreamedToFvFractionLink.class, false );
			
			if( streamLinkMap != null )
			{
				Set<Map.Entry<ObjectReference, WTCollection>> expandedStreamLinkEntrySet = streamLinkMap.entrySet();
	
				for( Map.Entry<ObjectReference, WTCollection> streamLinkEntry : expandedStreamLinkEntrySet )
				{
					ObjectReference objRef  = streamLinkEntry.getKey();
					
					Streamed streamed = (Streamed)objRef.getObject();
					
					ApplicationData nxtAppData = streamedToDataMap.get(streamed);
					
					List fractionNameList = dataToIncomingFractionNameMap.get(nxtAppData);
					List chapterIncoming  = dataToIncomingDeletionTimeList.get(nxtAppData);

					for( StreamedToFvFractionLink nxtLink  :  ((Collection<StreamedToFvFractionLink>)streamLinkEntry.getValue().persistableCollection()) )
					{
						FvFraction frac =  nxtLink.getContains();
						
						// A link is deleted when a new fraction with the same name is coming in,
						// or when its name is neither retained nor incoming. Only retained names
						// with no incoming replacement survive. Example: the stream links A, B and
						// C, B is incoming and A is retained; A is reused, while B and C lose
						// their links.
						if(  fractionNameList.contains(frac.getName()) ||
												(!chapterIncoming.contains(frac.getName()) ))
						{
							linkDeletionSet.add(nxtLink);
							
						}
						else
						{	
						// reuse any fraction											

							WTCollection existingFractionCol = dataToFCollMap2.get(nxtAppData);
							
							if( existingFractionCol == null )
							{
								existingFractionCol = new  WTArrayList();
								
								dataToFCollMap2.put(nxtAppData, existingFractionCol);
							}
							
							existingFractionCol.add(frac);
							
						}
					}
				}
			}

			logger.debug("DEBUG: Deleting " + linkDeletionSet + " for chapters : " + dataToIncomingDeletionTimeList);
			
			// Stale links are deleted before the new links are stored. After the store, a stream
			// never carries both the old and the new link for a replaced name.
			PersistenceHelper.manager.delete(linkDeletionSet);
			
			WTCollection coll3 = PersistenceHelper.manager.store(linkStoreColl);
			
			logger.debug("DEBUG: StreamedToFvFractionLink created successfully " + coll3);
			
			return dataToFCollMap2;

		}
}
