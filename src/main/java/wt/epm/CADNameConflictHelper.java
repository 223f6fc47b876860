/*
 * Finds CADNames that collide with other document masters and records each collision as a stored
 * conflict message. findDuplicateCADNameConflicts checks requested names against Commonspace
 * entries in the workspace's container and returns error elements without storing them. The two
 * store methods build one message element per conflicting master, delete that master's earlier
 * duplicate-name messages, then raise a warning and store the new elements in one batch. Message
 * text is chosen by resource key according to whether the owner involved may see the other
 * document and whether the two owners are the same. An attribute-ID map created per store call is
 * shared by every element built in that call.
 */
package wt.epm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.conflict.ConflictStoreHelper;
import wt.conflict.MessageElement;
import wt.conflict.MessageServerHelper;
import wt.conflict.MessageType;
import wt.epm.conflict.EPMConflictStoreHelper;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This helper contains methods for searching for duplicate CADNames on WS and CS and storing information about it.
 * 
 * @see CADNameEntry
 */
public class CADNameConflictHelper {
	
	private static final EPMLogger logger = EPMLogger.getLogger( CADNameConflictHelper.class);
	/**
	 * Key for the attribute-ID cache and the name passed to the attribute lookup;
	 * createMessageElement shadows it with a local holding the resolved ID.
	 */
	private static final String attrName = "CADName";
	
	public static boolean getStoreMode() {
		return ConflictStoreHelper.isStoreMode();
	}
    
    /**
     * Finds Commonspace entries with the given CADNames that belong to other masters.
     *
     * @return error elements for the masters whose CADName is already used on Commonspace
     *@see CADNameEntry
     */
    public static Collection<EPMErrorElement> findDuplicateCADNameConflicts( Map<String,EPMDocumentMaster> nameMastersMap,
            EPMWorkspace workspace ) throws WTException {
    	/*
    	 * Search only on Commonspace.
    	 */
    	HashSet<EPMErrorElement> result = new HashSet<EPMErrorElement>();
    	// With no workspace nothing is searched and an empty set is returned.
    	if( workspace == null ){
    		return result;
    	}
    	// The Commonspace search is limited to the container that holds the workspace.
    	WTContainerRef csCon = WTContainerRef.newWTContainerRef( ( ObjectIdentifier ) workspace.getContainerReference().getKey() );
    	Set<CADNameEntry> csEntries = CADNameEntry.fetchCommonspaceEntries( nameMastersMap.keySet(), csCon);
    	// Returning here skips the owner lookup when no Commonspace entry matched.
    	if( csEntries.isEmpty()){
    		return result;
    	}
    	if( logger.isTraceEnabled() ){
    		logger.trace( "CADNameEntry.fetchCommonspaceEntries() result, size="+csEntries.size());
    	}
    	
    	// Grouping by CADName lets each requested name fetch its matching entries with one map
    	// lookup.
    	Map<String, List<CADNameEntry>> cadnameMap = CADNameEntry.sortByCADName( csEntries);
    	// Fetched once for all names; it is null if the lookup fails, and that null reaches the
    	// access check.
    	WTPrincipal wsOwner = getWSOwner( workspace);
    	for( Map.Entry<String, EPMDocumentMaster> entry : nameMastersMap.entrySet()){
        	String cadname = entry.getKey();
        	EPMDocumentMaster nameMaster = entry.getValue();
        	List<CADNameEntry> cadnameEntries = cadnameMap.get( cadname);
        	// A requested name with no Commonspace entries yields no error.
        	if( cadnameEntries == null){
        		continue;
        	}
    		Iterator<CADNameEntry> it = cadnameEntries.iterator();
    		while( it.hasNext()){
    			CADNameEntry entry1 = it.next();
    			EPMDocumentMaster nonNameMaster = entry1.getEPMDocumentMaster();
    			// An entry of the same master is the document itself, not a clash. Example: map
    			// {"a.prt" -> M1} with Commonspace entries for a.prt from M1 and M2 yields one
    			// element, attached to M1 and describing M2's entry.
    			if( PersistenceHelper.equals( nameMaster, nonNameMaster)){
    				continue;
    			}
    			/*
    			 * nonNameMaster on CS has the same cadname. The message will be created and an Error Element returned.
    			 */
    			WTMessage msg = createCSWTMessage( entry1, wsOwner);
    			EPMErrorElement newElement = new EPMErrorElement( EPMErrorType.DEFAULT_ERROR_TYPE, nameMaster, msg);
    			result.add( newElement);
    		}
    	}
    	
    	return result;
    }

	/**
	 * Store information about duplicate CADNames on CS. 
	 * 
	 * The message about such a conflict will be associated with master of nonNameEntry EPMDocument. 
	 * 
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_CS
	 */
	protected static void storeDuplicateFilenamesConflictsOnCS( Map<CADNameEntry, List<CADNameEntry>> duplicates)
			throws WTException {
		// Each key is the entry holding the name; its list holds the entries of other masters that
		// collide with it.
		if( logger.isDebugEnabled() ){
			logger.debug( "storeDuplicateFilenamesConflictsOnCS, size="+duplicates.size());
		}
		if( duplicates.isEmpty()){
			return;
		}
		
		// Masters that already carry a stored Commonspace duplicate message are skipped below, so
		// calling this again does not add a second message for them.
		WTCollection csMasters = getMastersOfStoredCSConflicts( duplicates);

		// Only masters that get a new message here are collected, and only their old messages are
		// deleted.
		WTCollection mastersWithConflicts = new WTHashSet();
		Collection<MessageElement> msgElements = new ArrayList<MessageElement>();
		// Shared by every element in this call so the attribute ID is looked up at most once while
		// it resolves to a value.
		HashMap<String,String> attrMap = new HashMap();
		for( Map.Entry<CADNameEntry, List<CADNameEntry>> entry : duplicates.entrySet()){
			CADNameEntry nameEntry = entry.getKey();
			for( CADNameEntry nonNameEntry : entry.getValue()){
				EPMDocumentMaster nonMaster = nonNameEntry.getEPMDocumentMaster();
				if( csMasters.contains( nonMaster)){
					/*
					 * There have been already created conflict messages for the non-name master on CS. 
					 */
					continue;
				}
				// The text describes nameEntry's location, the access check uses the owner of
				// nonNameEntry, and the element is attached to the other master.
				WTMessage message = createCSWTMessage( nameEntry, nonNameEntry);
				WTValuedMap objectMap = new WTValuedHashMap();
				// Ties the master to the exact document of the conflicting entry.
				objectMap.put( nonMaster, nonNameEntry.getEPMDocument());
				MessageElement elem = createMessageElement( nonMaster, message, attrMap, objectMap, EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_CS);
				msgElements.add( elem);
				mastersWithConflicts.add( nonMaster);
			}
		}
		// Deleting first makes the new messages replace both workspace and Commonspace duplicate
		// messages for these masters instead of adding to them.
		deleteDuplicateFilenameMessagesOnWSAndCS( mastersWithConflicts);
		storeMessageElements( msgElements);
	}
    
	/**
	 * Store information about duplicate CADNames in the current WS.
	 * 
	 * The message about such conflicts will be associated with master of base EPMDocument for the entry. 
	 * 
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_WS
	 */
	protected static void storeDuplicateFilenamesConflictsOnWS( Map<String, List<CADNameEntry>> duplicates )
			throws WTException {
		if( logger.isDebugEnabled() ){
			logger.debug( "storeDuplicateFilenamesConflictsOnWS, size="+(duplicates == null ? 0 : duplicates.size()));
		}
		// A null or empty map stores nothing and deletes nothing.
		if( duplicates == null || duplicates.isEmpty()){
			return;
		}
		
		long st = System.currentTimeMillis();
		WTCollection docsWithMessage = new WTHashSet();
		Collection<MessageElement> msgElements = new ArrayList<MessageElement>();
		HashMap<String,String> attrMap = new HashMap();
		// Each list holds every workspace entry sharing one CADName; each entry in it gets
		// messages about the others.
		for( Map.Entry<String, List<CADNameEntry>> entry : duplicates.entrySet()){
			
			List<CADNameEntry> entries = entry.getValue();
			for( CADNameEntry nonNameEntry : entries) {
				EPMDocumentMaster nonMaster = nonNameEntry.getEPMDocumentMaster();
				
				WTValuedMap objectMap = new WTValuedHashMap();
				objectMap.put( nonMaster, nonNameEntry.getEPMDocument());
				
				// The whole list is passed; entries in the same namespace context as nonNameEntry,
				// itself included, are skipped there.
				List<WTMessage> msgs = createWSWTMessages( entries, nonNameEntry);
				// One element is built per message, so a master can get several elements, one per
				// other workspace plus one for inaccessible duplicates.
				for( WTMessage msg : msgs){
					MessageElement elem = createMessageElement( nonMaster, msg, attrMap, objectMap, EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_WS);
					msgElements.add( elem);
				}
				docsWithMessage.add( nonMaster);
			}
		}
		
		// Only workspace duplicate messages are removed here; Commonspace ones for these masters
		// stay.
		deleteDuplicateFilenameMessagesOnWS( docsWithMessage);
		storeMessageElements( msgElements);
		
		if( logger.isTraceEnabled() ){
			logger.trace( "Stored filename duplicate conflicts on WS, size ="+duplicates.size()+", "+(System.currentTimeMillis()-st));
		}
	}

	/**
	 * Retrieve EPMDocumentMaster objects for which there have been already created duplicate CADName conflicts on CS.
	 */
	private static WTCollection getMastersOfStoredCSConflicts( Map<CADNameEntry, List<CADNameEntry>> duplicates) 
			throws WTException {
		WTCollection masters = new WTHashSet();
		// Only masters from the value lists are gathered, since the Commonspace messages are
		// attached to those masters.
		for( List<CADNameEntry> entries : duplicates.values()){
			for( CADNameEntry entry : entries){
				masters.add( entry.getEPMDocumentMaster());
			}
		}
		return retrieveCSDuplicateFilenamesMasters( masters);
	}
    
    /**
     * Retrieve Masters with conflicts on CS. 
     */
    private static WTCollection retrieveCSDuplicateFilenamesMasters( WTCollection masters)
    		throws WTException {
    	// Returns the stored message elements for each master; they are then filtered by code.
    	WTKeyedMap masterStoredMessages = ConflictStoreHelper.getMessagesForAffectedObjects( masters );
    	WTCollection mastersWithMsgs = new WTHashSet();
    	for( Iterator i = masterStoredMessages.entrySet().iterator(); i.hasNext(); ){
    		WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)i.next();
    		EPMDocumentMaster master = (EPMDocumentMaster)entry.getKeyAsPersistable();
    		Collection messageElements = (Collection)entry.getValue();
    		Iterator iEl = messageElements.iterator();
    		while( iEl.hasNext() ){
    			MessageElement searchedMessageElement = (MessageElement)iEl.next();
    			// A master is kept only if at least one of its elements has the Commonspace
    			// duplicate code; repeated matches collapse in the set.
    			if( searchedMessageElement.getCode().equals(EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_CS) ){
        			mastersWithMsgs.add( master);
    			}
    		}
    	}
    	return mastersWithMsgs;
    }
    
    private static WTMessage createCSWTMessage( CADNameEntry nameEntry, CADNameEntry nonNameEntry)
    		throws WTException {
    	// Uses the owner of the conflicting entry for the access check on nameEntry's document.
    	return createCSWTMessage( nameEntry, nonNameEntry.getOwner());
    }
    
    /**
     * Create message to inform about a duplicate CADName on CS.
     * 
     * Parameters:
     * cadname 
     * context name 
     * folder path
     * (only the cadname when the user has no access)
     */
    private static WTMessage createCSWTMessage( CADNameEntry nameEntry, WTPrincipal owner)
    		throws WTException {
    	// The CADName shown comes from nameEntry's own master.
    	EPMDocumentMaster nonMaster = nameEntry.getEPMDocumentMaster();
    	
    	// Both a denied access and a failed check give the short form that names only the CADName.
    	boolean hasAccess = hasUserAccessToDocument( nameEntry, owner);
		String cadname = nonMaster.getCADName();
		String key = null;
		Object[] params = null;
    	if( !hasAccess ){
    		key = "386";
    		params = new Object[]{ cadname};
    	} else {
    		WTContainer context = nameEntry.getDocumentContainer();
    		Folder folder = nameEntry.getDocumentFolder();
    		
    		// The full form carries three parameters: CADName, the container's display identity
    		// and the folder path.
    		key = "385";
    		params = new Object[]{ cadname, IdentityFactory.getDisplayIdentity( context), FolderHelper.getFolderPath( folder)};
    	}
    	WTMessage msg = new WTMessage( EPMResource.class.getName(), key, params);
		if( logger.isTraceEnabled() ){
			logger.trace( "CS message="+msg.toString());
		}
		return msg;
    }

    private static List<WTMessage> createWSWTMessages( List<CADNameEntry> cadNameEntries, CADNameEntry entry)
    		throws WTException {
    	ArrayList<WTMessage> messages = new ArrayList();
    	/*
    	 * Get all duplicates
    	 */
    	Map<String, Set<String[][]>> dmap = collectIdentityObjects( cadNameEntries, entry);
    	
    	Iterator<Map.Entry<String, Set<String[][]>>> it = dmap.entrySet().iterator();
    	while( it.hasNext()){
    		Map.Entry<String, Set<String[][]>> en1 = it.next();
    		String k = en1.getKey();
    		Set<String[][]> idObjectsStrings = en1.getValue();
    		Object[] berks = null;
    		String cadname = entry.getCADName();
    		// Only the inaccessible-duplicates key maps to an empty set, so it yields a single
    		// message with just the CADName however many such duplicates exist.
    		if( idObjectsStrings.isEmpty()){
    			/*
    			 * There are duplicates with no access
    			 */
    			berks = new Object[]{ cadname};
    			createWSMsg( entry, k, berks, messages);
    			continue;
    		}
    		
    		Iterator<String[][]> it1 = idObjectsStrings.iterator();
    		while( it1.hasNext()){
    			String[][] idObjectString = it1.next();
    			// Each element is a 1x2 array: workspace name at [0][0], owner name or null at
    			// [0][1].
    			String contextDisplayId = idObjectString[0][0];
    			String userDisplayId = idObjectString[0][1];
    			/*
    			 * Creates WTMessage based on the key and number of parameters
    			 */
    			if( contextDisplayId != null ){
        			if( userDisplayId != null ){
        				berks = new Object[]{ cadname, contextDisplayId, userDisplayId};
        			} else {
        				berks = new Object[]{ cadname, contextDisplayId};
        			}
    			}
        		createWSMsg( entry, k, berks, messages);
    		}
    	}
    	return messages;
    }
    
    /**
     * Appends to the caller's list rather than returning the message.
     */
    private static void createWSMsg( CADNameEntry nameEntry, String key, Object[] params,
    		List<WTMessage> messages){
		WTMessage msg = new WTMessage( EPMResource.class.getName(), key, params);
		messages.add( msg);
		if( logger.isTraceEnabled() ){
			logger.trace( "Added WS message for "+nameEntry.getEPMDocumentMaster()+", "+msg.toString());
		}
    }
    
    /**
     * Collect resources in a usable format for message params.
     */
    private static Map<String, Set<String[][]>> collectIdentityObjects( List<CADNameEntry> entries, CADNameEntry nameEntry) {
    	
    	Map<String, Set<String[][]>> resourcesMap = new HashMap();
    	ObjectReference nameContext = null;
    	String key = null;
    	// Entries whose namespace context equals this one are skipped, which drops nameEntry
    	// itself and any entry from the same workspace.
    	nameContext = nameEntry.getCADNamespaceContext();
    	for( CADNameEntry entry : entries){
    		if( nameContext.equals( entry.getCADNamespaceContext())){
    			// Skip base name entry
    			continue;
    		}
    		
    		// Access is checked for nameEntry's owner, not for the session user.
    		WTPrincipal currentUser = nameEntry.getOwner();
    		boolean hasAccess = hasUserAccessToDocument( entry, currentUser);
    		WTPrincipal duplicateUser = entry.getOwner();
    		if( hasAccess ){
    			// A duplicate with no owner counts as owned by someone else.
    			boolean sameOwner = duplicateUser != null && duplicateUser.equals( currentUser);
    			key = null;
    			if( !sameOwner ){
    				key = "383";
    			} else {
    				key = "382";
    			}
    			Set<String[][]> resources = resourcesMap.get( key);
    			if( resources == null ){
    				resources = new HashSet<String[][]>();
    				resourcesMap.put( key, resources);
    			}
    			
    			// The duplicate's namespace context is cast to a workspace to get its name and
    			// owner.
    			EPMWorkspace workspace = (EPMWorkspace)entry.getNamespaceContext();
    			// The owner name is filled only for another user's workspace; if the owner lookup
    			// fails it stays null and the message drops to two parameters.
    			WTPrincipal wsOwner = sameOwner ? null : getWSOwner( workspace);
    			String userDisplayId = wsOwner != null ? wsOwner.getName() : null;
    			// Arrays use identity equality, so each duplicate adds its own pair even when
    			// workspace and owner repeat, and each pair becomes a separate message.
    			resources.add( new String[][]{ {workspace.getName(), userDisplayId}});
    		} else {
    			key = "384";
    			Set<String[][]> resources = resourcesMap.get( key);
    			if( resources == null ){
    				// The shared empty set is only a marker and is never added to; later
    				// inaccessible duplicates find the key already present.
    				resourcesMap.put( key, CollectionsHelper.EMPTY_SET);
    			}
    		}
    	}
    	return resourcesMap;
    }
    
    /**
     * Create message element for the message, document and object map.
     */
    private static MessageElement createMessageElement( EPMDocumentMaster nonMaster, WTMessage message, 
    		Map<String,String> attrMap, WTValuedMap objectMap, EPMErrorType errType)
    		throws WTException {
    	/*
    	 * create error element: EPMDocument, WTMessage
    	 */
        try {
        	// The element is attached to the conflicting master and carries the given error type.
        	MessageElement result = new EPMErrorElement( errType, nonMaster, message);
        	String attrName = retrieveCADNameAttrID( nonMaster, attrMap);
        	Collection<String> attrColl = new HashSet();
        	attrColl.add( attrName);
			// Marks the CADName attribute as the property in conflict.
			result.setObjectPropertiesCollection( attrColl);
			result.setObjectsToBusinessObjectsMap( objectMap);
			return result;
		} catch (WTPropertyVetoException e) {
			// Wrapped so callers deal with a single exception type.
			throw new WTException( e);
		}
    }
    
    private static String retrieveCADNameAttrID( EPMDocumentMaster nonMaster,
    		Map<String, String> attrMap) throws WTException {
    	String attrID = null;
    	attrID = attrMap.get( attrName);
    	if( logger.isTraceEnabled() ){
        	logger.trace( "Existing attrID:"+attrID);
    	}
    	// A missing or empty cached ID triggers a fresh lookup; whatever the lookup returns is
    	// cached, so a null result is looked up again on the next call.
    	if( attrID == null || attrID.isEmpty()){
    		attrID = EPMConflictStoreHelper.getAttributeIdentifier( nonMaster, attrName);
    		if( logger.isTraceEnabled() ){
    			logger.trace( "Retrieved attrID:"+attrID);
    		}
    		attrMap.put( attrName, attrID);
    	}
    	return attrID;
    }
    
    /**
     * Store WTMessages and associated object maps.
     */
    private static void storeMessageElements( Collection<MessageElement> collection)
    		throws WTException {
    	// An empty collection skips the store call.
    	if( collection.isEmpty()){
    		return;
    	}
    	for( MessageElement message : collection ){
    		// Each element also raises a warning with its affected objects before the batch is
    		// stored.
    		MessageServerHelper.addWarningMessage( message.getMessage(), message.getObjectCollection());
    	}
    	// All elements are stored in one call after the warnings.
    	ConflictStoreHelper.storeMessages( collection);
    }
	
    /**
	 * delete message for given Masters. The messages are located on CS and on WS.
	 * 
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_CS
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_WS
	 */
	public static void deleteDuplicateFilenameMessagesOnWSAndCS( WTCollection masters) throws WTException  {
		deleteDuplicateFilenameMessages( masters, EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_CS, 
				EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_WS);
	}
	
    /**
	 * delete messages for given Masters. The messages are located on WS. 
	 * 
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_WS
	 */
	public static void deleteDuplicateFilenameMessagesOnWS( WTCollection masters) throws WTException  {
		deleteDuplicateFilenameMessages( masters, EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_WS);
	}
	
    /**
	 * delete messages for given Masters. The messages are located on CS. 
	 * 
	 * @see EPMErrorType#DUPLICATE_CADNAME_ERROR_ON_CS
	 */
	public static void deleteDuplicateFilenameMessagesOnCS( WTCollection masters) throws WTException  {
		deleteDuplicateFilenameMessages( masters, EPMErrorType.DUPLICATE_CADNAME_ERROR_ON_CS);
	}
    
    protected static void deleteDuplicateFilenameMessages( WTCollection masters, MessageType... types) throws WTException  {
		// With no masters the store is not called at all.
		if( masters.isEmpty()){
			return;
		}
		// The varargs types are put in a set, so a repeated type is sent once.
		Collection<MessageType> msgTypes = new HashSet<>();
    	for( MessageType type : types){
    		msgTypes.add( type);
    	}
    	ConflictStoreHelper.deleteStoredMessages( masters, msgTypes );
    }
    
    // A failed access check is treated as no access.
	private static boolean hasUserAccessToDocument( CADNameEntry cadNameEntry, WTPrincipal user) {
    	// A WTException from the check yields false, so the caller takes its no-access path.
    	boolean hasAccess = false;
    	try{
    		hasAccess = cadNameEntry.hasAccessToDocument( user);
    	} catch( WTException ee){
    	}
    	return hasAccess;
    }

    private static WTPrincipal getWSOwner( EPMWorkspace ws) {
    	// A failed principal lookup returns null, which callers treat as an unknown owner.
    	try {
			return ws.getPrincipalReference().getPrincipal();
		} catch ( WTException e ) {
			return null;
		}
    }
}
