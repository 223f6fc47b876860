package wt.fv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.FamilyTableAccessController;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteToSitePrincipalLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pds.CompositeAccessController;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.pds.SurrogateAccessController;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class InaccessibleContentSvrHelper
{
	public static final String CLASSNAME = InaccessibleContentSvrHelper.class.getName();
	private static Logger logger = LogR.getLogger( InaccessibleContentSvrHelper.CLASSNAME );
	
	public static long[] getFileNamesForReplicatedItems( HashSet<Long> fvIdSet ) throws WTException{
	    QuerySpec qs = new QuerySpec();
	    qs.appendClassList( ReplicatedItem.class, false );
	    qs.appendSelectAttribute( "uniqueSequenceNumber", 0 , false );
		long[] fvIdArray = new long[fvIdSet.size()];
		int index = 0 ;
		for ( Long fvId : fvIdSet ){
			fvIdArray[index++] = fvId;
		}
	    qs.appendWhere( new SearchCondition( ReplicatedItem.class, "thePersistInfo.theObjectIdentifier.id", fvIdArray ), new int[] {0} );
	    QueryResult qr = PersistenceServerHelper.manager.query( qs );
	    // An empty result returns null. A null fvIdSet throws when its size is read.
	    if ( qr.size() == 0 ){
	    	return null;
	    }
	    // This holds one uniqueSequenceNumber per matching RI, in query order, not in the order of
	    // fvIdSet.
	    long[] fileNames = new long[qr.size()];
	    int index2 = 0;
	    while( qr.hasMoreElements() ){
	    	Object[] oa = (Object[])qr.nextElement();
	    	long fileName = ((BigDecimal)oa[0]).longValue();
	    	fileNames[index2++] = fileName;
	    }
	    return fileNames;
	}
	
	/**
	 * Given a set of ReplicatedItem ids returns the id, file name and folder id of each matching RI
	 * @param fvIdSet
	 * @return
	 * @throws WTException
	 */
	public static ArrayList<Long[] >  getIdFileAndFolderForReplicatedItems( HashSet<Long> fvIdSet ) throws WTException{
		ArrayList<Long[] > fvIdFileFolderCollection = new ArrayList<Long[] >();
		if ( fvIdSet == null || fvIdSet.size() == 0 ){
			return fvIdFileFolderCollection;
		}
	    QuerySpec qs = new QuerySpec();
	    qs.appendClassList( ReplicatedItem.class, false );
	    qs.appendSelectAttribute( "thePersistInfo.theObjectIdentifier.id", 0 , false );
	    qs.appendSelectAttribute( "uniqueSequenceNumber", 0 , false );
	    qs.appendSelectAttribute( "folderReference.key.id", 0, false );
		long[] fvIdArray = new long[fvIdSet.size()];
		int index = 0 ;
		for ( Long fvId : fvIdSet ){
			fvIdArray[index++] = fvId;
		}
		qs.appendWhere( new SearchCondition( ReplicatedItem.class, "thePersistInfo.theObjectIdentifier.id", fvIdArray ), new int[] {0} );
	    QueryResult qr = PersistenceServerHelper.manager.query( qs );
	    // An empty result returns null, not an empty list, whereas an empty or null input returns
	    // an empty list. Callers must handle both cases.
	    if ( qr.size() == 0 ){
	    	return null;
	    }
	    while( qr.hasMoreElements() ){
	    	Long[] tuple = new Long[3];
	    	Object[] oa = (Object[])qr.nextElement();
	    	// Each tuple is {RI id, uniqueSequenceNumber, folder id}. Numeric columns come back as
	    	// BigDecimal.
	    	tuple[0] = ((java.math.BigDecimal)oa[0]).longValue();
	    	tuple[1] = ((java.math.BigDecimal)oa[1]).longValue();
	    	tuple[2] = ((java.math.BigDecimal)oa[2]).longValue();
	    	fvIdFileFolderCollection.add( tuple );
	    }
	    return fvIdFileFolderCollection;
	}
	
	
	/**
	 * Finds all concrete subclasses of ContentHolder, optionally restricted to subclasses of the given class
	 * 
	 * @param topClass
	 * @return HashSet of classes
	 * @throws WTException
	 */
	public static HashSet<Class> findAllContHolderClasses( Class topClass ) throws WTException{
		
		HashSet<Class> allClasses = new HashSet<Class>();
		
		// The classes are found by introspection from ContentHolder's descendants. Only those with
		// a concrete class are kept. A null topClass means no restriction.
		ClassInfo classInfo = WTIntrospector.getClassInfo("wt.content.ContentHolder");
		ClassInfo []  classes = classInfo.getDescendentInfos( );
		for (int i = 0; i < classes.length; i++) {
			Class curClass = classes[i].getConcreteClass();
			if ( curClass != null && (topClass == null|| topClass.isAssignableFrom( curClass ))){
				allClasses.add( curClass );
			}
		}

		return allClasses;
	}
	
	/**
	 * Finds the replicated items at the site whose content holders of the specified types are not accessible
	 * by the site principal
	 * @param opinClasses
	 * @param targetSite
	 * @param chunkSize
	 * @param statusListener
	 * @param checkAllFolders
	 * @return
	 * @throws WTException
	 */
	public static HashSet<Long>  findInaccessibleContentAtSite( HashSet<Class> opinClasses , Site targetSite, int chunkSize, StatusListener statusListener, boolean checkAllFolders ) throws WTException{
		long start = System.currentTimeMillis();
		
		// Keep a list of RIs found to be accessible. Then work the other way  -all those in the big list but not in the accessible list must be inaccessible
		// RIs could be in different folders if principals have different access permissions...
		HashSet<Long> accessibleReplicatedItems = new HashSet<Long>();
		HashSet<Long> inAccessibleReplicatedItems = new HashSet<Long>();
		
		ArrayList<Long> folderIds = null;
		if ( checkAllFolders ){
			statusListener.status("Processing all folders at site "+ targetSite.getName() );
			folderIds = new ArrayList<Long>();
			// A folder id of -1 tells findAllReplicatedItemsInFolder to search every folder whose
			// vault belongs to the site.
			folderIds.add(-1L);
		}else{
			//Get all the folder ids at the site
			statusListener.status("Finding replica folders at site" + targetSite.getName() );
			folderIds = getReplicaFoldersAtSite( targetSite );
		}
		
		logger.debug("Replica folders at " + targetSite.getName() + " " +  folderIds );
		
		for ( Long folderId : folderIds ){
			statusListener.status("Finding Replicated items in" + (folderId == -1 ? " all folders" : "folder " + folderId));
			
			HashMap<ObjectIdentifier, HashSet<Long>> allRIsAtSiteMap = findAllReplicatedItemsInFolder(opinClasses, folderId,PersistenceHelper.getObjectIdentifier(targetSite).getId() );
			logger.debug( "Number of items of specifid type(s) at site "+ targetSite.getName() +" = " + allRIsAtSiteMap.size() );
			if( allRIsAtSiteMap.size() == 0 ){
				continue;
			}
		
			//Get a set of all the objects
			WTHashSet allObjectsAtSite = new WTHashSet( allRIsAtSiteMap.keySet() );
		
			// Get an iterator for all the objects
			int counter = 0;
			int chunkCounter = 0;
			WTHashSet nextChunkOfObjects = new WTHashSet();
			Iterator keysIterator = allObjectsAtSite.queryKeyIterator();
			
			// The site principal is looked up once per folder. It throws when the site has no
			// principal link.
			WTPrincipal tSitePrincipal =  getPrincipalForSite( targetSite );
			while ( keysIterator.hasNext() ){
				
				QueryKey queryKey = (QueryKey) keysIterator.next();
				nextChunkOfObjects.add( queryKey );
				
				counter++;
				// Access is checked in batches of chunkSize holders. With chunkSize 500 and 1200
				// holders, two full chunks run here and 200 are left for the final chunk below.
				// chunkSize must be positive, or the modulo throws.
				if ( counter % chunkSize == 0 ){
					statusListener.status("Finding inaccessible objects in chunk number " + chunkCounter );
					logger.debug("Processing chunk number " +chunkCounter);
					WTSet accessibleObjects = getAccessibleObjects( nextChunkOfObjects, tSitePrincipal );
					Iterator keysIterator2 = nextChunkOfObjects.queryKeyIterator();
					while ( keysIterator2.hasNext() ){ 
						QueryKey qk = (QueryKey) keysIterator2.next();
						// If the obj is accessible then we're done. otherwise save for later checks
						if ( accessibleObjects.contains(qk) ){
							// A holder's RI ids go to the accessible set if the principal can read
							// that holder, otherwise to the inaccessible set; the same RI can land
							// in both.
							accessibleReplicatedItems.addAll( allRIsAtSiteMap.get( qk ));
						}else {
							inAccessibleReplicatedItems.addAll( allRIsAtSiteMap.get( qk ));
						}
					}
								
					chunkCounter++;
					nextChunkOfObjects = new WTHashSet();
				}
			}
			
			// Process the final chunk which is likely to be < chunkSize items
			if ( nextChunkOfObjects.size() > 0 ){
				logger.debug("Processing final chunk " +chunkCounter);
				statusListener.status("Finding inaccessible objects in chunk number " + chunkCounter );
				WTSet accessibleObjects = getAccessibleObjects( nextChunkOfObjects, tSitePrincipal );
				
				Iterator keysIterator2 = nextChunkOfObjects.queryKeyIterator();
				while ( keysIterator2.hasNext() ){
					QueryKey qk = (QueryKey) keysIterator2.next();
					// If the obj is accessible then we're done. otherwise save for later checks
					if ( accessibleObjects.contains(qk) ){
						accessibleReplicatedItems.addAll( allRIsAtSiteMap.get( qk ));
					}else {
						inAccessibleReplicatedItems.addAll( allRIsAtSiteMap.get( qk ));
					}
				}
			}
		} // each folder
		
		// An RI reached through two holders, or two folders, can be marked both ways; one
		// accessible path wins, so accessible ids are removed last, after every folder has been
		// processed.
		inAccessibleReplicatedItems.removeAll( accessibleReplicatedItems );
		logger.debug("Accessible RIs of   " + opinClasses + " at  site " + targetSite.getName() + " = " +  accessibleReplicatedItems.size() );
		long finish = System.currentTimeMillis();
		logger.debug("Time to find inaccessible content at site " + targetSite.getName() + " = " +  (finish - start));
		
		
		return inAccessibleReplicatedItems;
	}
		
	/**
	 * Finds all replicated items with content of the specified holder classes, at a specified site
	 * Returns a map with content holder identifiers as keys and sets of replicated item ids as values
	 * 
	 * @param opinClasses
	 * @param targetSite
	 * @param statusListener
	 * @return
	 * @throws WTException
	 */
	public static HashMap<ObjectIdentifier,HashSet<Long>> findAllReplicatedItemsAtSite( HashSet<Class> opinClasses, Site targetSite, StatusListener statusListener) throws WTException{
		
		statusListener.status("Finding replica folders at site" + targetSite.getName() );
		ArrayList<Long> folderIds = getReplicaFoldersAtSite( targetSite );
		logger.debug("Replica folders at " + targetSite.getName() + " " +  folderIds );
		HashMap<ObjectIdentifier,HashSet<Long>> riStreamDataMap =  new HashMap<ObjectIdentifier, HashSet<Long>>();
		for ( Long folderId : folderIds ){
			
			statusListener.status("Finding Replicated items in folder " + folderId );
			//Find things in this folder
			HashMap<ObjectIdentifier, HashSet<Long>> curMap = findAllReplicatedItemsInFolder(opinClasses, folderId, PersistenceHelper.getObjectIdentifier( targetSite ).getId() );
			logger.debug("Number of RI in folder " + folderId  + " = " + curMap.size() );
			// RI ids of a holder already found in an earlier folder are merged into its set.
			for ( ObjectIdentifier holderId : curMap.keySet() ){
				HashSet<Long> riIds = riStreamDataMap.get( holderId );
				if ( riIds == null ){
					riStreamDataMap.put( holderId, curMap.get( holderId ) );
				}else{
					riIds.addAll( curMap.get( holderId ) );
				}
			}
		}	
		return riStreamDataMap;
	}
	
	/**
	 * Finds all replicated items with application data of the specified content holder classes, at the specified siteId, in the specified folder
	 * Use folderId of -1 for all folders
	 * 
	 * @param opinHolderClasses
	 * @param folderId
	 * @param targetSiteId
	 * @return map with content holder object identifier as key and set of replicated item ids, as values
	 * @throws WTException
	 */
	public static HashMap<ObjectIdentifier,HashSet<Long>> findAllReplicatedItemsInFolder ( HashSet<Class> opinHolderClasses, long folderId, long targetSiteId ) throws WTException{
		//Content holder identifier mapped to the set of replicated item ids of its content
		HashMap<ObjectIdentifier,HashSet<Long>> riStreamDataMap =  new HashMap<ObjectIdentifier, HashSet<Long>>();
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		qs.setQueryLimit( -1  );
		try{
			// The property veto is wrapped so that callers only need to handle WTException.
			qs.setDepthThreshold( 1000 );
		}catch( WTPropertyVetoException wvpe ){
			throw new WTException( wvpe );
		}
		int riIndex = qs.appendClassList( ReplicatedItem.class, false );
		int streamDataIndex = qs.appendClassList( ApplicationData.class, false );
		int contHolderIndex = qs.appendClassList( HolderToContent.class, false );
		qs.appendSelectAttribute( "roleAObjectRef.key.classname", contHolderIndex, false );
		qs.appendSelectAttribute( "roleAObjectRef.key.id", contHolderIndex, false); 	
		qs.appendSelectAttribute( "thePersistInfo.theObjectIdentifier.id", riIndex, false );
		
		//Constraints
		
		//CH class filter attribute, unless we're looking for generic content holders
		if ( ! ( opinHolderClasses.size() == 1 && opinHolderClasses.contains( ContentHolder.class )) ){
			Class[] holderClassArray = new Class[opinHolderClasses.size()];
			String[] holderClassNameArray = new String[opinHolderClasses.size()];
			Class[] holderClassArray2 = opinHolderClasses.toArray( holderClassArray );
			for ( int i = 0; i < holderClassArray2.length; i++) {
				holderClassNameArray[i] = holderClassArray2[i].getName();
			}
			qs.appendWhere( new SearchCondition( HolderToContent.class, "roleAObjectRef.key.classname", holderClassNameArray, true ), new int[]{contHolderIndex} );
			qs.appendAnd();
		}

		// The query joins RI to ApplicationData by streamId, and HolderToContent to
		// ApplicationData by id. Only REPLICATED items are kept.
		qs.appendWhere( new SearchCondition( ReplicatedItem.class, "streamId", ApplicationData.class, "streamId" ), new int[]{riIndex,streamDataIndex}  );
		qs.appendAnd();
		qs.appendWhere( new SearchCondition( HolderToContent.class,"roleBObjectRef.key.id", ApplicationData.class, "thePersistInfo.theObjectIdentifier.id" ), new int[]{ contHolderIndex, streamDataIndex } );
		qs.appendAnd();
		qs.appendWhere( new SearchCondition( ReplicatedItem.class, "replication", "=", ReplicationStatus.REPLICATED), new int[]{riIndex,-1} );
		// A non-negative folderId restricts the query to that one folder. Any other value joins
		// through ReplicaFolder and ReplicaVault to the vault's site instead.
		if ( folderId > -1 ){
			qs.appendAnd();
			qs.appendWhere( new SearchCondition(  ReplicatedItem.class, "folderReference.key.id", "=", folderId ), new int[]{riIndex} );
		}else{  // No folder spec so get the RIs from all the folders at the site
			logger.debug( "Folder id not specified , fetching items in all folders in site");
			int folderIndex = qs.appendClassList( ReplicaFolder.class, false );
			int vaultindex = qs.appendClassList( ReplicaVault.class, false );
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id",  ReplicatedItem.class,  "folderReference.key.id"), new int[]{ folderIndex, riIndex } );
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( ReplicaVault.class, "siteReference.key.id", "=", targetSiteId ), new int[]{vaultindex,-1} );
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id",  ReplicaFolder.class,  "vaultReference.key.id"), new int[]{ vaultindex, folderIndex } );
		}
		
		long start = System.currentTimeMillis();
		QueryResult qr = PersistenceServerHelper.manager.query( qs );
		while( qr.hasMoreElements() ){
			Object[] oa = (Object[]) qr.nextElement();
			String contentHolderClass = (String)oa[0];
			BigDecimal riOid = (BigDecimal)oa[1];
			// The third column is the RI id, not a stream data id.
			BigDecimal streamDataId = (BigDecimal)oa[2];
			// Despite its name, this identifier is the holder's (class name + ":" + id), taken
			// from the link's role A. Several RIs of one holder's content collect under the same
			// key.
			ObjectIdentifier riIdentifier = ObjectIdentifier.newObjectIdentifier(contentHolderClass + ":" +riOid.longValue());
			
			HashSet<Long> streamDataIds = riStreamDataMap.get( riIdentifier );
			if( streamDataIds == null ){
				streamDataIds = new HashSet<Long>();
				riStreamDataMap.put( riIdentifier, streamDataIds );
			}
			streamDataIds.add( streamDataId.longValue());	
		}
		long finish = System.currentTimeMillis();
		if ( folderId == -1 ){
			logger.debug("Time to fetch "+ riStreamDataMap.size() +" items in all folders = " + (finish- start) + " ms");
		}else{
			logger.debug("Time to fetch "+ riStreamDataMap.size() +" items in folder  " + folderId +  " = " + (finish- start) + " ms");
		}
		return riStreamDataMap;
	}
	
	/**
	 * Returns all replica folders whose vaults are at the given site
	 * @param site
	 * @return
	 * @throws WTException
	 */
	private static ArrayList<Long> getReplicaFoldersAtSite( Site site ) throws WTException{
		
		long targetSiteId = PersistenceHelper.getObjectIdentifier(site).getId();
		ArrayList<Long> replicaFolderIds = new ArrayList<Long>();
		QuerySpec qSpec = new QuerySpec();
		qSpec.setAdvancedQueryEnabled( true );
		qSpec.setQueryLimit( -1 );
		int folderIndex = qSpec.appendClassList( ReplicaFolder.class, false );
		int vaultIndex  = qSpec.appendClassList( ReplicaVault.class, false );
		qSpec.appendSelectAttribute( "thePersistInfo.theObjectIdentifier.id", folderIndex, false );
		qSpec.appendWhere( new SearchCondition( ReplicaFolder.class, "vaultReference.key.id", ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id" ), new int[]{folderIndex,vaultIndex} );
		qSpec.appendAnd();
		qSpec.appendWhere( new SearchCondition( ReplicaVault.class, "siteReference.key.id", "=", targetSiteId) ,new int[]{vaultIndex} );
		QueryResult qr = PersistenceHelper.manager.find( (StatementSpec)qSpec );
		while ( qr.hasMoreElements() ){
			replicaFolderIds.add( ((java.math.BigDecimal)((Object[])qr.nextElement())[0]).longValue());
		}
		
		return replicaFolderIds;
	}
	
	/**
	 * Returns site principal . IF more than one site principal returns one arbitrarily
	 * @return
	 * @throws WTException
	 */
	private static WTPrincipal getPrincipalForSite( Site targetSite ) throws WTException{
		// Access enforcement is turned off only for the link lookup and restored in finally, so a
		// thrown exception cannot leave it off. When several principal links exist, the first one
		// the query returns is used.
		boolean origVal = SessionServerHelper.manager.setAccessEnforced( false );
		try{
			
			QueryResult qr = PersistenceHelper.manager.navigate( targetSite, "principal", SiteToSitePrincipalLink.class, false );
			if ( qr.hasMoreElements() ){
				SiteToSitePrincipalLink link = (SiteToSitePrincipalLink)qr.nextElement();
				 return  link.getPrincipal();
			}else{
				throw new WTException("The site " + targetSite.getName()  + " does not have a site principal");
			}
			
		}finally{
			SessionServerHelper.manager.setAccessEnforced( origVal );
		}
	}
	
	/**
	 * Returns a subset of the specified collection of objects that are accessible by the specified  prinicpal
	 * Performs checks taking into consideration any content holder specific access control handlers.
	 * Familytable handler is the only one implemented
	 * @param objectsToCheckForAccess
	 * @param principal
	 * @return
	 * @throws WTException
	 */
	public static WTSet getAccessibleObjects ( WTSet objectsToCheckForAccess, final WTPrincipal principal) throws WTException{
		long start = System.currentTimeMillis();
		
		// A null principal or a null input set returns null, not an empty set.
		if ( principal == null ){
			logger.error("Site prinicpal should not be null ");
			return null;
		}else{
			logger.debug("Site Principal for access checks = " + principal.getName());
		}
		if ( objectsToCheckForAccess == null ){
			return null;
		}
	
		// The effective principal is swapped to the site principal so the access checks run as
		// that principal. Both the enforcement flag and the principal are restored in finally even
		// when a check throws.
		WTPrincipal origPrincipal = null;
		logger.debug("Setting accessEnforeced true");
		boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(true);
		try{
			
			logger.debug("Setting effective prinicipal " + principal.getName());
			origPrincipal = SessionContext.setEffectivePrincipal( principal );
		
		
			//Filter out any family tables, because the family table access controller checks them separately
			WTHashSet fTSetToCheckForAccess = new WTHashSet( objectsToCheckForAccess.subCollection( EPMSepFamilyTable.class ) );
		
			WTSet otherObjectsToCheckForAccess = new WTHashSet( objectsToCheckForAccess );
			otherObjectsToCheckForAccess.removeAll( fTSetToCheckForAccess );
			
			CompositeAccessController compAC = new CompositeAccessController();
			compAC.addComponent( SurrogateAccessController.STANDARD_ACCESS_CONTROLLER );
			compAC.addComponent( MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER );
			WTSet curAccessbileObjects;
			WTSet accessibleObjectsSet = new WTHashSet();
			
			//While we have the site principal,filter any FTs which are accessible
			if ( fTSetToCheckForAccess != null && fTSetToCheckForAccess.size() > 0 ){
				logger.debug("Determining accesible FTs in set of  size " + fTSetToCheckForAccess.size());
				curAccessbileObjects = null;
				curAccessbileObjects = FamilyTableAccessController.checkAccess( fTSetToCheckForAccess, new StandardACProcessor( compAC ) );
				
				if ( curAccessbileObjects != null && curAccessbileObjects.size() > 0 ){
					logger.debug("Number of accesible objects (non-FT)" + curAccessbileObjects.size() );
					accessibleObjectsSet.addAll( curAccessbileObjects );
				}else{
					logger.error( "No accessible FTs found");
				}
				
			}
			
			//Now do the non - family tables
			if ( otherObjectsToCheckForAccess != null && otherObjectsToCheckForAccess.size() > 0 ){
				//Force a refresh of the objects before the access check
				try{
					// The non-FT objects are refreshed first, so the READ check sees their current
					// persisted state rather than stale in-memory copies.
					RefreshSpec refreshSpec = new RefreshSpec();
					refreshSpec.setForceRefresh(true);
					refreshSpec.setDeleteAction(1);
					CollectionsHelper.manager.refresh(otherObjectsToCheckForAccess, refreshSpec);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				logger.debug("Determining accessible objects other than FTs in set of  size" + otherObjectsToCheckForAccess.size());
				curAccessbileObjects = null;
				// Only READ permission decides accessibility; the refreshed set is the one
				// filtered.
				curAccessbileObjects =   AccessControlHelper.manager.filterObjects(principal, otherObjectsToCheckForAccess, new AccessPermissionSet( AccessPermission.READ ));
					
				if ( curAccessbileObjects != null && curAccessbileObjects.size() > 0 ){
					logger.debug("Number of accesible objects (non-FT)" + curAccessbileObjects.size() );
					accessibleObjectsSet.addAll( curAccessbileObjects);
				}else{
					logger.error( "No accessible  objects found "  );
				}
			}
		
			long finish = System.currentTimeMillis();
			
			logger.debug("Time to perform access checks on for " + objectsToCheckForAccess.size() + " objects =" +(finish- start) + "ms" );	
			return accessibleObjectsSet;
			
		}finally{
			logger.debug("Resetting accessEnforced and prinicpal");
			SessionServerHelper.manager.setAccessEnforced( origEnforce );
			SessionContext.setEffectivePrincipal( origPrincipal );
		}
	}
	
	/**
	 * A null or empty collection gives an empty list, never null.
	 */
	public static ArrayList<ObjectReference> convertToReferenceArrayList( WTCollection opins ){
		ArrayList<ObjectReference> opinRefs = new ArrayList<ObjectReference>();
		if ( opins == null || opins.size() == 0 ){
			return opinRefs;
		}
		Iterator iter =  opins.referenceIterator();
		while( iter.hasNext() ){
			opinRefs.add((ObjectReference) iter.next());
		}
		return opinRefs;	
	}
}
