package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.SubFolder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.rule.init.InitRuleFacade;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.baseline.BaselineMember;

class InitialCheckinDataManager {
	
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	
	private static final String ACCESS_RESOURCE = "wt.access.accessResource";
	
	/**
	 * Indexes all new objects of specified collection by creating {@link EPMInitialCheckinData}
	 * objects and storing the objects in database.
	**/
	protected static void create(WTCollection cin) throws WTException {
		WTCollection c = new WTArrayList();
		
		// Records are created only for object classes allowed in a workspace; other objects in cin
		// get none.
		for (Iterator n = EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE.iterator(); n.hasNext(); ) {
			Class cls = (Class) n.next();
			for (Iterator docs = cin.referenceIterator(cls, true); docs.hasNext(); ) {
				c.add(EPMInitialCheckinData.newEPMInitialCheckinData((ObjectReference)docs.next()));
			}
		}
		// All records are stored in one call. If no objects match, an empty collection is stored.
		PersistenceHelper.manager.store(c);
	}
	
	/**
	 * Replaces the old target folders by persisted map that is specified.
	**/
	protected static void setTargetFolder(WTKeyedMap map) throws WTException {
		if (map.size() == 0) {
			return;
		}
		
		try {
			WTCollection c = getInitialCheckinData(map.wtKeySet());
			// Every key must already have its initial checkin data. The arguments are the missing
			// count and the total; for example, 5 keys with 3 records found gives "2" and "5".
			if (c.size() != map.size()) {
				throw new WTException(EPMRESOURCE, "137", new Object[] {String.valueOf(map.size() - c.size()), String.valueOf(map.size())});
			}
			
			WTCollection cout = new WTArrayList();
			for (Iterator i = c.persistableIterator(); i.hasNext(); ) {
				EPMInitialCheckinData itd = (EPMInitialCheckinData) i.next();
				// The new target comes from the map value keyed by the new object's key, replacing
				// any earlier target.
				itd.setTargetFolderReference((ObjectReference)map.get(itd.getNewObjectReference().getKey()));
				cout.add(itd);
			}
			// All records are updated in a single modify call.
			PersistenceHelper.manager.modify(cout);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	/**
	 * Retrieves EPMInitialCheckinData objects based on the keys of new objects associated with them.
	**/
	protected static WTSet getInitialCheckinData(WTCollection keys) throws WTException {
		// An empty input returns an empty set instead of running a query with no ids.
		if (keys.size() == 0)
			return new WTHashSet();
	        
		QuerySpec s = new QuerySpec(EPMInitialCheckinData.class);
		// Matching is on the id of the new object the record was created for.
		WhereExpression w = EPMQueryHelper.buildExpression(EPMInitialCheckinData.class, "newObjectReference.key.id", keys.toIdArray());
		s.appendWhere(w, new int[] {0});
		
		WTHashSet hs = new WTHashSet();
		PersistenceHelper.manager.find(s, hs);
		return hs;
	}
	
	/**
	 * Retrieves EPMInitialCheckinData objects associated with the workspace supplied. It fetches BaselineMembers
	 * of the workspace checkpoint, and then from those BaselineMembers it takes the role B value, that is, the OID
	 * of the new object. Since EPMInitialCheckinData objects hold new object IDs, retrieved objects are the
	 * EPMInitialCheckinData objects of the workspace.
	**/
	protected static WTSet getInitialCheckinData(EPMWorkspace workspace) throws WTException {
		QuerySpec qs = new QuerySpec();
		int eindex = qs.appendClassList(EPMInitialCheckinData.class, true);
		int idex = qs.appendClassList(BaselineMember.class, false);

		// The workspace checkpoint is the baseline whose members are the workspace objects.
		long baselineID = ((ObjectIdentifier)workspace.getCheckpointReference().getKey()).getId();
		SearchCondition sc = new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", baselineID);
		qs.appendWhere(sc, new int[] {idex});
		qs.appendAnd();

		// This join keeps only records whose new object is a member of that baseline.
		sc = new SearchCondition(EPMInitialCheckinData.class, "newObjectReference.key.id", BaselineMember.class, "roleBObjectRef.key.id");
		qs.appendWhere(sc, new int[] {eindex, idex});

		WTHashSet hs = new WTHashSet();
		PersistenceHelper.manager.find(qs, hs);
		return hs;
	}
	
	/**
	 * For each new object in collection, retrieves target folder from EPMInitialCheckinData object associated with the
	 * new object and returns a KeyedMap of target folders. If folder paths are requested, the values are Strings.
	**/
	protected static WTKeyedMap getTargetFolder(WTCollection keys, boolean getFolderPath) throws WTException {
		if (keys.size() == 0) {
			return CollectionsHelper.EMPTY_KEYED_MAP;
		}
		
		WTCollection c = getInitialCheckinData(keys);
		// The arguments are the number found and the number requested.
		if (c.size() != keys.size()) {
			throw new WTException(EPMRESOURCE, "138", new Object[] {String.valueOf(c.size()), String.valueOf(keys.size())});
		}
		
		Iterator i = null;
		WTKeyedMap folderMap = null;
		if (getFolderPath) {
			folderMap = new WTKeyedHashMap(c.size());
			// The returned paths are consumed one by one below, in the same order as
			// getTargetFolderOids walked c. That helper skips null keys, so the loop must skip
			// them too to stay in step.
			Iterator ffolders = FolderHelper.service.getFolderPathsFromFolderOids((ArrayList)getTargetFolderOids(c)).iterator();
			EPMInitialCheckinData itd = null;
			for (i = c.persistableIterator(); i.hasNext(); ) {
				itd = (EPMInitialCheckinData) i.next();

				//ffolders.next() is a String
				if (itd.getTargetFolderReference().getKey() == null) {
					folderMap.put(itd.getNewObjectReference(), "");
				} else {
					folderMap.put(itd.getNewObjectReference(), ffolders.next());
				}
			}
		} else {
			folderMap = new WTKeyedHashMap(c.size());
			EPMCache.ObjectCache cache = new EPMCache.ObjectCache();
			cache.find(getTargetFolderOids(c));
			for (i = c.persistableIterator(); i.hasNext(); ) {
				EPMInitialCheckinData itd = (EPMInitialCheckinData) i.next();
				// When the target folder has no key, or it was not loaded, the value stored is
				// whatever the cache returns for it.
				Persistable p = cache.get((ObjectIdentifier)itd.getTargetFolderReference().getKey());
				folderMap.put(itd.getNewObjectReference(), p);
			}
		}

		return folderMap;
	}
	
	/**
	 * Deletes all EPMInitialCheckinData objects of the new objects in the set.
	**/
	protected static void delete(WTCollection c) throws WTException {
		// Only ids of classes allowed in a workspace are considered, the same classes create
		// indexes.
		long[] ids = EPMQueryHelper.extractIds(c, (Class[]) EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE.toArray(new Class[0]), true);
		
		// With no ids, there is nothing to delete and no statement is run.
		if (ids.length == 0) {
			return;
		}
		
		try {
			WhereExpression w = EPMQueryHelper.buildExpression(EPMInitialCheckinData.class, "newObjectReference.key.id", ids);
			DeleteBatchSpec s = new DeleteBatchSpec(new ClassTableExpression(EPMInitialCheckinData.class), w);
			
			// The rows are removed with one batch delete instead of deleting the objects one at a
			// time.
			PersistenceServerHelper.manager.execute(s);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Returns an OID list of all target folders of given set of EPMInitialCheckinData objects.
	 * Target folders that are not resolved are left out of the list.
	**/
	private static List getTargetFolderOids(WTCollection c) throws WTException {
		List oids = new ArrayList(c.size());
		QueryKey qk = null;
		
		for (Iterator i=c.persistableIterator(); i.hasNext(); ) {
			qk = ((EPMInitialCheckinData)i.next()).getTargetFolderReference().getKey();
			// Records without a target folder key are left out, so the list can be shorter than c.
			if (qk != null) {
				oids.add(qk);
			}
		}
		
		return oids;
	}
	
	private static WTKeyedMap putAll(WTKeyedMap m, Collection c1, Collection c2) throws WTException {
		// Keys and values are paired by iteration order, so both collections must be the same size
		// and in matching order.
		if (c1.size() != c2.size()) {
			throw new WTException("Internal Error: # of keys is different from # of values.");
		}
		
		Iterator i1 = c1.iterator();
		Iterator i2 = c2.iterator();
		
		while (i1.hasNext()) {
			m.put(i1.next(), i2.next());
		}
		
		return m;
	}
	
	/**
	 * Returns target folders of all new objects that have EPMInitialCheckinData objects; objects without
	 * them are skipped. The map is merged to an existing map that contains target folders of working copies.
	 * If no target folder is registered, this method uses EPMWorkspace to get default folders. If a folder
	 * is not obtained, then it resolves the value of "folder.id" initialization rule.
	**/
	protected static WTKeyedMap getNewObjectsTargetLocation(WTKeyedMap folderMap, EPMWorkspace workspace, WTCollection c, boolean getFolderPath) throws WTException {
		WTCollection cin = getInitialCheckinData(c);
		int cinSize = cin.size();
		if (cinSize == 0) {
			return folderMap;
		}
		
		Map targetFolders = indexByNewObject(cin);
		
		EPMCache.ObjectCache cache = new EPMCache.ObjectCache();
		cache.find(getTargetFolderOids(cin));

		List newObjs = new ArrayList(cinSize);
		List folders = new ArrayList(cinSize);
		
		Folder defaultdf = (workspace != null) ? workspace.getDocFolder() : null;
		Folder defaultpf = (workspace != null) ? workspace.getPartFolder() : null;
		Persistable p = null;
		EPMInitialCheckinData itd = null;
		
		// Objects without an EPMInitialCheckinData entry are skipped here, so later steps fill
		// them in.
		for (Iterator i = c.persistableIterator(), n=new HashMap().values().iterator(); i.hasNext(); ) {
			p = (Persistable) i.next();
			// Lookup is by object identifier, which matches the keys indexByNewObject stores from
			// getNewObjectReference().getKey().
			itd = (EPMInitialCheckinData) targetFolders.get(PersistenceHelper.getObjectIdentifier(p));
			if (itd == null) continue;
			
			// The cache was filled in one query above, so this lookup does not hit the database
			// per object. A target folder with no key, or one not found, gives null and falls
			// through to the workspace default.
			Folder f = (Folder) cache.get((ObjectIdentifier)itd.getTargetFolderReference().getKey());
			// The default is the workspace part or document folder, chosen by whether the object
			// is a WTPart. If that folder is not set, the "folder.id" initialization rule for the
			// object decides.
			if (f == null) {
				f = (workspace != null) ? getDefaultFolder(workspace, WTContainerRef.newWTContainerRef(workspace.getContainer()), p)
						: getFolderByRule((p instanceof WTContained) ? ((WTContained) p).getContainerReference() : null, p);
			}
			if (f == null) {
				throw new WTException("Internal Error: No default folder for " + p);
			}
			
			// newObjs and folders grow together so that index i of each refers to the same object,
			// which putAll relies on.
			newObjs.add(p);
			folders.add(f);
		}
		
		if (getFolderPath) {
			ArrayList oids = new ArrayList(folders.size());
			for (Iterator i = folders.iterator(); i.hasNext(); ) {
				oids.add(PersistenceHelper.getObjectIdentifier((Persistable)i.next()));
			}

			//folder paths are Strings
			folders = FolderHelper.service.getFolderPathsFromFolderOids(oids);
		}
		
		return putAll(folderMap, newObjs, folders);
	}
	
	/**
	 * Returns target locations for all objects contained in the collection. The collection
	 * may contain working copies and new objects. If an object has no working copy or
	 * corresponding EPMInitialCheckinData, then its current folder is used.
	**/
	protected static WTKeyedMap getTargetLocation(EPMWorkspace workspace, WTCollection c, boolean getFolderPath) throws WTException {
		// Empty input returns the shared empty map without querying.
		if (c.size() == 0) {
			return CollectionsHelper.EMPTY_KEYED_MAP;
		}

		// Locations are resolved in three passes, and each pass removes its keys from collection
		// so that no object is handled twice. Working copies come first, then new objects with
		// initial checkin data, and everything left keeps its current folder.
		WTKeyedMap folderMap = new WTKeyedHashMap();
		WTCollection collection = new WTHashSet(c);
		WTCollection wc = (WTCollection) EPMFilters.ONLY_WORKING.filter(collection);
		WTValuedMap predecessors = getPredecessors(wc);
		// A working copy takes the folder of its immediate predecessor, the checked-out iteration,
		// because the working copy itself does not carry the intended location.
		WTKeyedMap defaultFolders = getFolderPath ? getFolderPaths(predecessors.wtValues()) : getFolders(predecessors.wtValues(), false);
		for (Iterator i = wc.referenceIterator(); i.hasNext(); ) {
			WTReference ref = (WTReference) i.next();
			folderMap.put(ref, defaultFolders.get(predecessors.getReference(ref)));
		}
		
		// Only objects that are not working copies reach the new-object lookup.
		collection.removeAll(folderMap.wtKeySet());
		folderMap = getNewObjectsTargetLocation(folderMap, workspace, collection, getFolderPath);

		collection.removeAll(folderMap.wtKeySet());
		// Remaining objects use their current folder. With paths requested, an unreadable folder
		// yields a NotAuthorizedException value instead of a String.
		folderMap.putAll(getFolderPath ? getFolderPaths(collection) : getFolders(collection,false));
		return folderMap;
	}

	/**
	 * Returns a KeyedMap mapping object references to String that
	 * represent folder paths.
	**/
	private static WTKeyedMap getFolderPaths(WTCollection c) throws WTException {
		WTKeyedMap parentFolders = getFolders(c, true);
		//------------------------------------------------------------
		// Now create a map of references to full folder paths.
		//------------------------------------------------------------
		WTKeyedMap map = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(c.size()));
		for (Iterator i = c.referenceIterator(); i.hasNext();) {
			WTReference ref = (WTReference) i.next();
			map.put(ref, getFolderPath(ref, parentFolders));
		}
		return map;
	}
	
	/**
	 * Produces the path for a folder. The method follows the parent
	 * hierarchy until no further parent is found.
	 * If access to a folder is denied, the Exception found in its place is returned.
	**/

	private static Object getFolderPath(WTReference r, WTKeyedMap parentFolders) throws WTException {
		ArrayList folders = new ArrayList();
		// parentFolders maps the object to its folder and each subfolder to its parent. The walk
		// ends at an entry with no parent, such as a cabinet, or at an exception placeholder. For
		// example, if folders is [Sub, Parent], the path built is "/Parent/Sub". If nothing is
		// found, the path is "/".
		for (Object next = parentFolders.get(r); next != null; ) {
			folders.add(next);
			next = (next instanceof Exception) ? null : parentFolders.get((Persistable)next);
		}
		
		//------------------------------------------------------------
		// If a folder could not be read.
		//------------------------------------------------------------
		if (!folders.isEmpty() && folders.get(folders.size()-1) instanceof Exception) {
			return folders.get(folders.size()-1);
		}
		StringBuffer path = new StringBuffer(32);
		path.append('/');
		// Folders were collected child first, so they are appended in reverse order.
		for (int i = folders.size(); i > 0; i--) {
			path.append(((Folder) folders.get(i-1)).getName());
			if (i > 1) {
				path.append('/');
			}
		}
		return path.toString();
	}

	/**
	 * Returns a mapping between a persistable and its immediate predecessor.
	**/
	private static WTValuedMap getPredecessors(WTCollection c) throws WTException {
		WTValuedMap predecessors = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(c.size()));
		for (Iterator i = c.persistableIterator(); i.hasNext();) {
			Iterated obj = (Iterated) i.next();
			predecessors.put(obj, obj.getIterationInfo().getPredecessor());
		}
		return predecessors;
	}
	
	/**
	 * Returns a KeyedMap mapping object references to folders.
	 * If true is supplied, then the parent folders of each folder are fetched up until
	 * one reaches the root.
	**/
	private static WTKeyedMap getFolders(WTCollection c, boolean getAllParents) throws WTException {
		// Folder lookup runs with access enforcement off so that every parent can be resolved. The
		// previous setting is restored in finally, and read access is then checked explicitly by
		// verifyReadAccess.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		WTKeyedMap folders = null;
		try {
			folders = FolderHelper.service.getCabinetBasedToFolderMap(c,false);
			if (getAllParents) {
				WTSet parents = new WTHashSet(((WTValuedMap)folders).wtValues().subCollection(SubFolder.class));
				// One query is made per level of depth, not per folder. The loop ends when a level
				// yields no subfolders that are still unmapped, which happens once the cabinets
				// are reached.
				while (parents.isEmpty() == false) {
					//---------------------------------------------------
					// get parents of all folders in one query.
					//---------------------------------------------------
					WTValuedMap map = FolderHelper.service.getCabinetBasedToFolderMap(parents, false);
					parents.clear();
					folders.putAll(map);
					
					//---------------------------------------------------
					// find parents of any parents that do not have a 
					// parent yet.
					//---------------------------------------------------
					for (Iterator i = map.wtValues().subCollection(SubFolder.class).referenceIterator(); i.hasNext();) {
						WTReference ref = (WTReference) i.next();
						// Folders already mapped are not queried again, so shared parents are
						// fetched only once.
						if (!folders.containsKey(ref)) {
							parents.add(ref);
						}
					}
				}
			}

			//---------------------------------------------------------------------------
			//Make sure all folders are inflated. 
			//---------------------------------------------------------------------------
			CollectionsHelper.inflate(((WTValuedMap)folders).wtValues());
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		//---------------------------------------------------------------------------
		// Ensure objects are readable.
		//---------------------------------------------------------------------------
		return verifyReadAccess((WTValuedMap)folders);
	}
	
	/**
	 * Verifies read access to the folders in the map.
	 * If access is denied to a folder, the value of that reference in the map is
	 * replaced with an improperly typed NotAuthorizedException. The only correct way
	 * for calling code to check for access is to use "instanceof NotAuthorizedException".
	**/
	private static WTKeyedMap verifyReadAccess(WTValuedMap map) throws WTException {
		//---------------------------------------------------------------------------
		// Ensure objects are readable.
		//---------------------------------------------------------------------------
		WTSet objects = new WTHashSet(map.wtValues());
		WTSet unreadable = new WTHashSet();
		// One bulk check is made first. Folders are tested one by one only when the bulk check
		// fails.
		if (!AccessControlHelper.manager.hasAccess(objects, AccessPermission.READ)) {
			for (Iterator i = objects.persistableIterator(); i.hasNext();) {
				Folder obj = (Folder) i.next();
				if (!AccessControlHelper.manager.hasAccess(obj, AccessPermission.READ)) {
					unreadable.add(obj);
				}
			}
		}
		//---------------------------------------------------------------------------
		// NotAuthorizedException here is only used to place into the map
		// in order to replace unreadable objects.
		//---------------------------------------------------------------------------
		NotAuthorizedException accessException = new NotAuthorizedException(null, ACCESS_RESOURCE, accessResource.NOT_AUTHORIZED_EXCEPTION, null);
		WTKeyedMap folders = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()));
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) i.next();
			Folder f = (Folder) entry.getValueAsPersistable();
			// Keys are kept even for unreadable folders, so callers see every requested object.
			folders.put(entry.getKeyAsReference(), unreadable.contains(f) ? accessException : f);
		}
		return folders;
	}
	
	protected static Folder getFolderByRule(WTContainerRef ref, Class cls) throws WTException {
		Object folderId = new InitRuleFacade().getValue("folder.id", cls, ref);
		Folder target = null;
		
		if (folderId == null) { //no folder rule defined at this time
			return target;
		}
		
		// A rule value that is not a Folder is treated as no folder, and null is returned.
		if (folderId instanceof Folder) {
			target = (Folder) folderId;
		}
		return target;
	}
	
	protected static Folder getFolderByRule(WTContainerRef ref, Object obj) throws WTException {
		Object folderId = new InitRuleFacade().getValue("folder.id", obj, ref);
		Folder target = null;
		
		if(folderId == null) { //no folder rule defined at this time
			return target;
	    }
	    
	    // A rule value that is not a Folder is treated as no folder, and null is returned.
	    if(folderId instanceof Folder) {
	        target = (Folder) folderId;
	    }
		return target;
	}
	
	/**
	 * Indexes all EPMInitialCheckinData objects in the collection by the object identifier of
	 * new object associated with them.
	 * Returns a map of object IDs to EPMInitialCheckinData objects.
	**/
	private static Map indexByNewObject(WTCollection collection) throws WTException {
		Map map = new HashMap(collection.size());
		EPMInitialCheckinData itd = null;
		for(Iterator i = collection.persistableIterator(); i.hasNext(); ) {
			itd = (EPMInitialCheckinData) i.next();
			map.put(itd.getNewObjectReference().getKey(), itd);
		}
		return map;
	}
	
	protected static Folder getDefaultFolder(EPMWorkspace workspace, WTContainerRef ref, Class cls) throws WTException {
		// The class decides the folder: WTPart and its subclasses use the part folder, and every
		// other class uses the document folder.
		Folder target = WTPart.class.isAssignableFrom(cls) ? workspace.getPartFolder() : workspace.getDocFolder();
		if (target == null) {
			target = getFolderByRule(ref, cls);
		}
		return target;
	}
	
	protected static Folder getDefaultFolder(EPMWorkspace workspace, WTContainerRef ref, Object obj) throws WTException {
		Folder target =  obj instanceof WTPart ? workspace.getPartFolder() : workspace.getDocFolder();
		if (target == null) {
			target = getFolderByRule(ref, obj);
		}
		return target;
	}
	
	protected static ObjectReference getDefaultFolderRef(EPMWorkspace workspace, WTContainerRef ref, Class cls) throws WTException {
		ObjectReference targetRef = WTPart.class.isAssignableFrom(cls) ? workspace.getPartFolderReference() : workspace.getDocFolderReference();
		// A reference with no key counts as unset, so the initialization rule is used instead.
		if (targetRef != null && targetRef.getKey() == null) {
			targetRef = null;
		}
		
		if (targetRef == null) {
			Folder target = getFolderByRule(ref, cls);
			if (target != null) {
				targetRef = ObjectReference.newObjectReference(target);
			}
		}
		return targetRef;
	}
	
	protected static ObjectReference getDefaultFolderRef(EPMWorkspace workspace, WTContainerRef ref, Object obj) throws WTException {
		ObjectReference targetRef = obj instanceof WTPart ? workspace.getPartFolderReference() : workspace.getDocFolderReference();
		// A reference with no key counts as unset, so the initialization rule is used instead.
		if (targetRef != null && targetRef.getKey() == null) {
			targetRef = null;
		}
		
		if (targetRef == null) {
			Folder target = getFolderByRule(ref, obj);
			if (target != null) {
				targetRef = ObjectReference.newObjectReference(target);
			}
		}
		return targetRef;
	}
	
	protected static WTSet extractNewObjects(WTCollection initialCheckins) throws WTException {
		WTSet set = new WTHashSet();
		for (Iterator n = initialCheckins.persistableIterator(); n.hasNext();) {
			EPMInitialCheckinData itd = (EPMInitialCheckinData) n.next();
			ObjectReference targetRef = itd.getNewObjectReference();
			// The set holds references to the new objects, not the records themselves, so
			// duplicates collapse.
			set.add(targetRef);
		}
		return set;
	}
}
