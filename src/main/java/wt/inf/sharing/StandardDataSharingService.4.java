package wt.inf.sharing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.doc.WTDocument;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.folder.Folder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxBaseline;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigHelper;

public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr,Serializable {

	private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();

	private static final Logger logger = LogR.getLogger(StandardDataSharingService.CLASSNAME);

	/**
	 * Share a folder and its contents to a container.
	 * @param sourceFolder
	 * @param targetContainerRef
	 * @param targetFolder
	 * @param isShortcut
	 * @return
	 * @throws WTException
	 */                                                                   
	@Override
	public SharedContainerMap shareFolder(Folder sourceFolder, WTContainerRef targetContainerRef, Folder targetFolder, boolean isShortcut) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> shareFolder: "+sourceFolder.getName()+", container = "+targetContainerRef.getName()+", folder = "+(targetFolder == null ? "null" : targetFolder.getName())+", shortcut = "+isShortcut);
		}

		if (!isValidShare(sourceFolder, targetContainerRef)) {
			throw new WTException("wt.inf.sharing.sharingResource", "7", new Object[] {IdentityFactory.getDisplayIdentity(sourceFolder)} );
		}

		Transaction tx = new Transaction();
		try {
			tx.start();

			// The lock is taken inside the transaction, so the duplicate check, the new maps and
			// the event all run against the locked copy, and a failure anywhere rolls the whole
			// share back.
			Folder loc_source1 = (Folder)DataSharingServerHelper.lock(sourceFolder);
			// check for duplicates
			SharedContainerMap newMap = getDuplicate(loc_source1, targetContainerRef, targetFolder, ShareKind.OBJECT);
			if (logger.isDebugEnabled()) {
				logger.debug("   duplicate = "+getOid(newMap));
			}

			// When a matching share already exists, that map is returned as is: the contents are
			// not shared again and no ADD_SHARE event is emitted.
			if (newMap == null) {
			//	share the folder
				newMap = sharePersistable(loc_source1, targetContainerRef, targetFolder, 0L, 3, ShareKind.OBJECT, isShortcut, targetFolder);

			//	share the folder contents
				List folderContents = getFolderContents(loc_source1, new HashMap<>());
				// The share key of the folder's own map is passed to every content share, which
				// ties the content maps to the folder share. The folder is shared as OBJECT, its
				// contents as VERSION.
				long shareKey = newMap.getShareKey();
				WTArrayList sharedObjs = shareObjectSet(folderContents, targetContainerRef, targetFolder, shareKey, 3, ShareKind.VERSION, isShortcut);
			//	process any vetoable listener actions
				emitSharingEvent("ADD_SHARE", sharedObjs);

				if (logger.isDebugEnabled()) {
					logger.debug("   shareFolder - OUT: "+shareKey+", maps = "+showCollection(sharedObjs));
				}
			}

			tx.commit();
			// Clearing tx after commit keeps the finally block from rolling back a committed
			// transaction. Any exception before this line leaves tx set and triggers the rollback.
			tx = null;

			return newMap;
		} finally {
			if (tx != null) { tx.rollback(); }
		}
	}

	@Override
	public boolean isSharingReadOnly(WTContained wtcontained)throws WTException{
		try {
			Class  loc_containerClass	= Class.forName(wtcontained.getContainerReference().getKey().getClassname());
			if ( PDMLinkProduct.class.isAssignableFrom(loc_containerClass) || WTLibrary.class.isAssignableFrom(loc_containerClass)){
				return true;
			}else if(Project2.class.isAssignableFrom(loc_containerClass)&& (wtcontained instanceof WTPart) ){
				return true;
			}else{
				return false;
			}
		}catch (ClassNotFoundException e){
			throw new WTRuntimeException(e);
		}

	}


	@Override
	public WTKeyedMap outOfDateShares(WTCollection targetContainerBaselines, WTContainer parentContainer) throws WTException {
		return outOfSyncShares(targetContainerBaselines, parentContainer, false);
	}

	@Override
	public WTKeyedMap outOfSyncShares(
			WTCollection targetContainerBaselines,
			WTContainer parentContainer,
			boolean ignoreNavigation) throws WTException {
		logger.trace("Entering outOfSyncShares...");
		long nStart = System.currentTimeMillis();
		WTKeyedMap sharedObjectsStatusMap = new WTKeyedHashMap(targetContainerBaselines.size());

		// Outside a project, or when the project hides the indicator, every WTContained baseline
		// is reported IN_SYNC without querying. Entries that are not WTContained get no entry in
		// the map.
		if (		parentContainer == null || 
					!(parentContainer instanceof Project2) ||
					(parentContainer instanceof Project2) && !((Project2) parentContainer).isShowOutOfDateShareIndicator()) {
			logger.trace("=> not a project OR project with out of date share indicator set to false, skipping outOfDateShares processing");
			Iterator it = targetContainerBaselines.persistableIterator();
			while (it.hasNext()) {
				Persistable nextItem = (Persistable)it.next();
				if (nextItem instanceof WTContained) {
					sharedObjectsStatusMap.put(nextItem, DataSharingHelper.SharingFilterStatus.IN_SYNC);
	            }
			}
			return sharedObjectsStatusMap;
		}

		WTCollection sbms = sandboxBaselineMembers(targetContainerBaselines, parentContainer);
		WTSet iteratedObjectsIamUsing = new WTHashSet();
		NavigationCriteria project_crit = null;
		Project2 project = (Project2) parentContainer;
        ObjectReference projNavCritRef = project.getNavigationCriteriaRef();
        //	use the latest iterations unless navigation criteria apply
		if (ignoreNavigation || (projNavCritRef == null) || (projNavCritRef.getKey() == null)) {
			iteratedObjectsIamUsing = getLatestIterations(sbms);
		} else {
            NavigationCriteria project_crit_1 = (NavigationCriteria) projNavCritRef.getObject();
         	project_crit= NavigationCriteriaHelper.service.getPopulatedNavigationCriteria(project_crit_1);
 			iteratedObjectsIamUsing = getIterationsByConfigSpec(sbms, project_crit);
    		// consider wtdocuments whose branch is shared to the project
    		WTSet wtDocs = getWTDocVRsSharedToProj(project, targetContainerBaselines);
    		// With no document branches shared to the project, the map stays empty and only
    		// baseline member statuses are returned.
    		if(wtDocs.size()>0){
    			sharedObjectsStatusMap = getStatusForWTDocuments(targetContainerBaselines, getIterationsByConfigSpec(wtDocs, project_crit));
    		}
        }
		// Baseline member statuses are added after the WTDocument statuses, so for an object
		// present in both maps the baseline member status replaces the document status.
		sharedObjectsStatusMap.putAll(getStatusForBaselinedObjs(sbms, iteratedObjectsIamUsing));

		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("outOfSyncShares finished in [" + (nEnd - nStart) + "] ms.");
		} else {
			logger.debug("    outOfDateShares -- OUT");
		}
		return sharedObjectsStatusMap;
	}

	/**
	 * Computes the sharing status of each WTDocument in the collection against the given iterations.
	 * @param targetContainerBaselines
	 * @param iteratedObjectsIamUsing
	 * @return map of WTDocument to its sharing status
	 * @throws WTException
	 */
	private WTKeyedMap getStatusForWTDocuments(
			WTCollection targetContainerBaselines,
			WTSet iteratedObjectsIamUsing) throws WTException {
		logger.trace("Entering getStatusForWTDocuments...");
		WTKeyedMap result = new WTKeyedHashMap(targetContainerBaselines.size());
		WTCollection src = targetContainerBaselines.subCollection(WTDocument.class, true);
		Iterator it = src.persistableIterator();
		while(it.hasNext()){
			DataSharingHelper.SharingFilterStatus status = null;
			boolean found = false;
			WTDocument wtd = (WTDocument) it.next();
			// An exact iteration match is IN_SYNC. Otherwise the first iteration with the same
			// master decides: the same branch is IN_SYNC and a different branch is OUT_OF_SYNC. No
			// iteration of that master gives NO_SYNC.
			if (!iteratedObjectsIamUsing.contains(wtd)) {
				Iterator it2 = iteratedObjectsIamUsing.persistableIterator();
				while(it2.hasNext() && !found) {
					WTDocument iteratedDoc = (WTDocument) it2.next();
					if (wtd.getMasterReference().equals(iteratedDoc.getMasterReference())) {
						if (wtd.getBranchIdentifier() == iteratedDoc.getBranchIdentifier()) {
							status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
						} else {
							status = DataSharingHelper.SharingFilterStatus.OUT_OF_SYNC;
						}
						found = true;
					}
				}
				if (!found) {
					status = DataSharingHelper.SharingFilterStatus.NO_SYNC;
				}
			} else {
				status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
			}
			result.put(wtd, status);
			if (logger.isDebugEnabled()) {
				logger.debug("getStatusForWTDocuments -- putting share status in result-map "
						+ wtd
						+ " as "
						+ status);
			}
		}
		return result;
	}

	/**
	 * @param project
	 * @param targetContainerBaselines
     * @return WTSet of WTDocuments
     */
	private static WTSet getWTDocVRsSharedToProj(Project2 project, WTCollection targetContainerBaselines)throws WTException {
		long nStart = System.currentTimeMillis();
		logger.trace("Entering getWTDocVRsSharedToProj...");
	    // anything to analyse?
		WTCollection source = targetContainerBaselines.subCollection(WTDocument.class, true);
		int size = source.size();
		WTHashSet result = new WTHashSet(size, 2);
		// Returning early on an empty input also keeps the query below from being built with an
		// empty IN list.
		if (size == 0) {
			logger.debug("No wtdocument in the list. Do nothing.");
			return result;
		}
		WTCollection input = new WTHashSet(source, 2);

		long targetContainerID = project.getPersistInfo().getObjectIdentifier().getId();

        Class toCheck = SharedContainerMap.class;
        QuerySpec qs = new QuerySpec();
        int varIndex = qs.appendClassList(toCheck, false);
        int[] iArr = { varIndex };

        // select sharedVersionRef.key.classname
        qs.appendSelect(
        		new ClassAttribute(toCheck, "sharedVersionRef.key.classname"),
        		iArr, false
        );
        // select sharedVersionRef.key.branchId
        qs.appendSelect(
        		new ClassAttribute(toCheck, "sharedVersionRef.key.branchId"),
        		iArr, false
        );

        // targetContainerRef.key.id = targetContainerID
        qs.appendWhere(
        		new SearchCondition(
        						new ClassAttribute(toCheck, "targetContainerRef.key.id"),
        						"=",
        						new ConstantExpression(Long.valueOf(targetContainerID)) ),
        		iArr);
        qs.appendAnd();

        // sharedVersionRef.key.branchId in the input ids
        qs.appendWhere(
        		new SearchCondition(
        						new ClassAttribute(toCheck, "sharedVersionRef.key.branchId"),
        						"IN",
        						new ArrayExpression( input.toIdArray() )),
        						iArr);

        if(logger.isDebugEnabled()){
            logger.debug("getWTDocVRsSharedToProj: query spec is: \n"+qs);
        }

        // The lookup runs with access enforcement off, so the result does not depend on what the
        // current user may read. The previous setting is restored in finally even when the query
        // fails.
        boolean setAccessControl = SessionServerHelper.manager.setAccessEnforced(false);
        try{
			PersistenceHelper.manager.find(qs, result);
        }finally {
        	 SessionServerHelper.manager.setAccessEnforced(setAccessControl);
        }

		if(logger.isDebugEnabled()){
			logger.debug("getWTDocVRsSharedToProj: found wtdocuments: "+result);
        }
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("getWTDocVRsSharedToProj finished in [" + (nEnd - nStart) + "] ms.");
		}
		return result;
	}

    /**
     * This only copies and deflates the given iterations. It never looks up newer iterations.
     */
    private static WTSet getLatestIterations(WTCollection workingIterations) throws WTException {
        WTSet result = new WTHashSet(workingIterations.size(), 1);
        WTSet loc_baselinedObjects_copy = new WTHashSet(workingIterations, 2);
        loc_baselinedObjects_copy.deflate();
        result.addAll(loc_baselinedObjects_copy);
        return result;
    }

	/**
	 * @param workingIterations
	 * @param crit
	 * @return
	 * @throws WTException
	 * @throws PersistenceException
	 * Returns WTSet of Iterated objects  populated according with the crit criteria.
	 */
	private static WTSet getIterationsByConfigSpec(
			WTCollection workingIterations,
			NavigationCriteria crit) 
				throws WTException, PersistenceException {
		logger.trace("Entering getIterationsByConfigSpec...");
		// The config specs choose iterations per master, so the given iterations are first reduced
		// to their master references.
		WTArrayList aux = new WTArrayList(workingIterations.size());
	    for(Iterator it = workingIterations.persistableIterator(); it.hasNext(); ){
	    	Iterated loc_iteration = (Iterated) it.next();
	    	aux.add(loc_iteration.getMasterReference());
		}
		ObjectVectorIfc loc_ov = new ObjectVector();
		for (Iterator it = aux.persistableIterator(); it.hasNext(); ){
			loc_ov.addElement(it.next());
		}
		wt.fc.QueryResult results = new QueryResult(loc_ov);

		WTSet iteratedObjectsIamUsing = null;
		// Access enforcement is off so that filtering returns every iteration the criteria select,
		// whatever the session user may read. The earlier state is restored in finally.
		boolean loc_setLastAccessControlState = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			results = ConfigHelper.service.filteredIterationsOf( results, crit.getConfigSpecs());
			iteratedObjectsIamUsing = new WTHashSet(results);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(loc_setLastAccessControlState);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Navigated objects are: " + iteratedObjectsIamUsing);
		}
		aux.deflate();
		iteratedObjectsIamUsing.deflate();
		return iteratedObjectsIamUsing;
	}

	@Override
	public WTCollection sandboxBaselineMembers(WTCollection baselines, WTContainer targetContainer) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=>  sandboxBaselineMembers "+showCollection(baselines));
		}
		WTHashSet result = new WTHashSet();

		QuerySpec qs = new QuerySpec();
		int bljIdx = qs.appendClassList(BaselineMember.class, false);
		int cmlIdx = qs.appendClassList(SandboxBaseline.class, false);

		try {
			// Only exact BaselineMember rows are matched, not rows of subclasses.
			qs.setDescendantsIncluded(false, bljIdx);
		} catch(WTPropertyVetoException wtve) {
			throw new WTException(wtve);
		}
			//	default classname and id
		qs.appendSelectAttribute("roleBObjectRef.key.classname", bljIdx, false);
		qs.appendSelectAttribute("roleBObjectRef.key.id", bljIdx, false);

		// The join keeps only members whose baseline is a SandboxBaseline, and the next condition
		// limits them to the given objects as role B.
		SearchCondition sc = new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id",
				SandboxBaseline.class,"thePersistInfo.theObjectIdentifier.id");

		qs.appendWhere(sc, new int[]{bljIdx, cmlIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", baselines.toIdArray()), new int[]{bljIdx});

		PersistenceServerHelper.manager.query(qs, result);
		// The query returns only classname and id. This call links those results to the objects
		// already held in baselines.
		result.connectAll(baselines, false);

		if (logger.isDebugEnabled()) {
			logger.debug("    sandboxBaselineMembers -- OUT"+showCollection(result));
		}
		return result;
	}

	/**
	 * Emits a sharing event on the collection (or keyed map) and throws an exception to veto the event if there is an abort.
	 * @param eventType the event type (ADD_SHARE, REMOVE_SHARE)
	 * @param shareMaps the collection SharedContainerMap objects that should be processed
	 * @throws WTException if the operation is vetoed
	 */
	@Override
	public void emitSharingEvent(String eventType, WTCollection shareMaps) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> emitSharingEvent: "+eventType+"\n   maps = "+showCollection(shareMaps));
		}

		// An empty collection returns before the event type is checked, so an unknown type passes
		// silently when there is nothing to emit.
		if (shareMaps.isEmpty()) {
			logger.debug("   emitSharingEvent - OUT: empty list");
			return;
		}

		DataSharingServiceEvent.checkEventType(eventType);

		DataSharingServiceEvent event = new DataSharingServiceEvent(eventType, shareMaps);
		// The event is vetoable: a listener can abort it, and the exception then reaches the
		// caller.
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());

		logger.trace("   emitSharingEvent - OUT");
	}

	public void emitSharingEvent(String eventType, WTKeyedMap shareMaps) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> emitSharingEvent: "+eventType+"\n   maps = "+shareMaps);
		}

		if (shareMaps.isEmpty()) {
			logger.debug("   emitSharingEvent - OUT: empty list");
			return;
		}

		DataSharingServiceEvent.checkEventType(eventType);

		DataSharingServiceEvent event = new DataSharingServiceEvent(eventType, shareMaps);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());

		logger.trace("   emitSharingEvent - OUT");
	}

	@Override
	public void registerEvents(ManagerService manager) {
		// These two branches match the only event types passed to emitSharingEvent in this class,
		// ADD_SHARE and REMOVE_SHARE.
		manager.addEventBranch(
				DataSharingServiceEvent.generateEventKey("ADD_SHARE"),
				DataSharingServiceEvent.class.getName(),
				"ADD_SHARE");

		manager.addEventBranch(
				DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"),
				DataSharingServiceEvent.class.getName(),
				"REMOVE_SHARE");

	}

	@Override
	public SharedContainerMap setAccessControl(SharedContainerMap map, WTContainer container, Persistable obj) throws WTException {
		logger.trace("=> setAccessControl");

		// The work is done by the five-argument overload. This wrapper only gives it its own
		// transaction.
		Transaction tx = new Transaction();
		try {
			tx.start();

			SharedContainerMap result = setAccessControl(map, container, obj, null, 1);

			tx.commit();
			tx = null;
			logger.trace("  setAccessControl -- OUT");
			return result;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
		}
	}

	/**
	 * Gets the default object level access for the specified principal,
	 * as given by the delegate for the shared container.
	 * @param user
	 * @param sharedContainerRef
	 * @param sharedFolder
	 * @return the default object level access.
	 */
	@Override
	public Map getDefaultObjectAccess(WTPrincipal user, WTContainerRef sharedContainerRef, Folder sharedFolder) throws WTException {
		return delegateFactory.get((WTContainer)sharedContainerRef.getObject()).getDefaultObjectAccess(user, sharedContainerRef, sharedFolder);
	}

	@Override
	public boolean propagateFolderAccessChanges(WTPrincipal rolePrincipal, WTContainerRef targetContainerRef, Folder rootFolder, 
			Map aclAssignments, Map itemAssignments, boolean isLabelRequest) throws WTException{ 
		return delegateFactory.get((WTContainer)targetContainerRef.getObject()).propagateFolderAccessChanges(rolePrincipal, targetContainerRef, rootFolder, 
				aclAssignments, itemAssignments, isLabelRequest);
	} 

	/**
	 * Gets the share maps of the given objects in a given target
	 * container with specified status.
	 * @param values the objects to query.
	 * @param targetContainerRef the target container, or null for all.
	 * @param enabledStatus 0 for any, 1 for enabled, otherwise disabled
	 * @param sharingType 0 to match shared objects, otherwise shared versions
	 * @return the share maps found, or null for no input.
	 */
	private WTHashSet getAChunkShareMaps(WTCollection values, WTContainerRef targetContainerRef, int enabledStatus, int sharingType) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("entering getAChunkShareMaps - IN: target container = "+getOidString(targetContainerRef)+", enabled status = "+enabledStatus+", sharing type = "+sharingType+", object:\n"+showCollection(values));
		}
		long nStart = System.currentTimeMillis();

		// A null or empty input returns null, not an empty set, so callers must check for null.
		if ((values == null) || (values.size() == 0)) {
			return null;
		}

		// get next chunk
		long[] modelObjIds = values.toArray(new long[0]);

		QuerySpec qs = new QuerySpec();
		int idx = qs.appendClassList(SharedContainerMap.class, false);
		int[] index = {idx};

		//	default classname and id
		qs.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.classname"), false);
		qs.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), false);

		// With a null container reference no container condition is added and maps in every target
		// container match.
		if (targetContainerRef != null) {
			qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",  getOid(targetContainerRef)), index);
		}
		appendAnd(qs);
		// Type 0 matches the shared object id. Any other value matches the branch id of the shared
		// version, so the ids in values have to be of the matching kind.
		if(sharingType == 0){ //get shared objects
			ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(modelObjIds)), index);
		}else{
			ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(modelObjIds)), index);
		}

		// Status 0 adds no enabled filter, 1 keeps enabled maps, and any other value keeps
		// disabled maps.
		if (enabledStatus != 0) {
			appendAnd(qs);
			qs.appendWhere(new SearchCondition(SharedContainerMap.class, "enabled", (enabledStatus == 1 ? "TRUE" : "FALSE")), index);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getAChunkShareMaps   --> qs: "+qs);
		}

		WTHashSet results = new WTHashSet(values.size());
		PersistenceHelper.manager.find(qs, results);
		if (logger.isDebugEnabled()) {
			Object obj = null;
			// Only short result sets are printed in full, so debug logging stays bounded on large
			// shares.
			if (results.size() < 100) {
				obj = results.toString();
			} else {
				obj = " number of objects = "+results.size();
			}
			logger.debug("getAChunkShareMaps: Found sharedContainerMaps: "+obj);
		}
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("getAChunkShareMaps: method finished in ["+(nEnd - nStart)+"] ms.");
		}
		return results;
	}

	private void checkAccessControl(WTCollection shareList) throws WTException {
		logger.trace("=> checkAccessControl");
		long nStart = System.currentTimeMillis();

		// DELETE is required on the share maps themselves. MODIFY is required on their target
		// folders.
		AccessControlHelper.manager.checkAccess(shareList, AccessPermission.DELETE);

		WTSet targetFolders = new WTHashSet();
		Iterator it = shareList.persistableIterator();
		while (it.hasNext()) {
			SharedContainerMap shareMap = (SharedContainerMap)it.next();
			ObjectReference or = shareMap.getTargetFolderRef();

			// Maps with no target folder, or with a reference that has no key, add nothing to the
			// folder check.
			if (or != null && or.getKey() != null) {
				targetFolders.add(or);
			}
		}
		AccessControlHelper.manager.checkAccess(targetFolders, AccessPermission.MODIFY);
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("checkAccessControl: method finished in ["+(nEnd - nStart)+"] ms.");
		}
	}

	/**
	 * Sort the given persitables in their sharing content and managed objects container
	 *
	 * @param 	<code> WTCollection persitablesToSort </code>  
	 * @return	<code>Map<WTContainerRef, WTCollection[]>  </code>
	 *
	 * Return a map of pairs <contanerReference1, [sharedObjects collection, managed Objects collection]>
	 * @throws WTException 
	 */
	private Map<WTContainerRef, WTCollection[]> sortSharedObjs(WTCollection persitablesToSort) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> getSharesAndObjects:  objects:\n" + showCollection(persitablesToSort));
		}

		// A null or empty input returns null, not an empty map.
		if ((persitablesToSort == null) || persitablesToSort.isEmpty()) {
			logger.trace("   getSharesAndObjects - OUT: empty collection");
			return null;
		}

		long nStart = System.currentTimeMillis();

		Map<WTContainerRef, WTCollection[]> result = new HashMap<WTContainerRef, WTCollection[]>();
		WTContainerRef containerRef = null;
		WTContained	contained	= null;
		WTCollection[]	sharedObjects		= null;
		WTHashSet cache = new WTHashSet();
		WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal());
		// Entries that are not SharedContainerMap are ignored. The maps are grouped by target
		// container.
		java.util.Iterator pit = persitablesToSort.subCollection(SharedContainerMap.class).persistableIterator();
		//	save shared objects and managed objects in separated lists, and they lists on the map result, indexed by containerRef
		while(pit.hasNext()){
			SharedContainerMap shareMap = (SharedContainerMap)pit.next();// Iterate each container in:  persitablesToSort

			containerRef = shareMap.getTargetContainerRef();
			// check is true when the session principal created the map or is an admin of its
			// container. The same cache is passed for every map in the loop.
			boolean check = shareMap.getCreatorRef().equals(principalRef) || isContainerAdmin(principalRef, shareMap, cache);
			sharedObjects	= result.get(containerRef); //[shareObjList, ManageObjList]
			if (sharedObjects == null) {
				sharedObjects	= new WTCollection[2]; //[shareObjList, ManageObjList]
 				result.put(containerRef, sharedObjects);
			}
			// The collection size is passed along with the map, its check result and the two-slot
			// array for its container, which is filled in place.
			getSharedObj(persitablesToSort.size(), shareMap, check , sharedObjects);
		}

		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("sortSharedObjs: method finished in ["+(nEnd - nStart)+"] ms");
		}
		return result;
	}



}
