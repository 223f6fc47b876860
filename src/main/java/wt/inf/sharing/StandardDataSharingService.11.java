package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.content.ContentHolder;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;

public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {

	private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();

	private static final int CHUNK_SIZE;

	private static boolean ON_DEMAND;

	private static final Logger logger= LogR.getLogger(CLASSNAME);

	private void validateOrgBoundaries(WTCollection shareMaps) throws WTException {
		logger.trace("entering validateOrgBoundaries...");
		// Checked only in on-demand mode. The first map whose source and target containers belong
		// to different organizations aborts the whole collection, and an empty collection passes.
		if (!ON_DEMAND) {
			return;
		}

		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();
			WTContainerRef mapSrcRef = map.getSourceContainerRef();
			OrgContainer srcOrg = WTContainerHelper.service.getOrgContainer(mapSrcRef.getReferencedContainer().getOrganization());
			WTContainerRef srcTgtRef = map.getTargetContainerRef();
			OrgContainer tgtOrg = WTContainerHelper.service.getOrgContainer(srcTgtRef.getReferencedContainer().getOrganization());
			if (!srcOrg.equals(tgtOrg)) {
				throw new WTException("wt.inf.sharing.sharingResource", "10", null);
			}
		}

	}

	/**
	 * True when at least one SharedContainerMap is in the collection.
	 */
	private boolean collectionContainsMaps(WTCollection collectionToSave) {
		WTCollection mapSet = collectionToSave.subCollection(SharedContainerMap.class);
		int size = mapSet.size();

		return (size > 0);
	}

	private WTCollection getRevisionShareMaps(WTCollection setOfObjects, WTContainerRef targetRef, int shareMapStatus) throws WTException {

		if (logger.isDebugEnabled())
			logger.debug("=> getRevisionShareMaps: container = " + getOidString(targetRef) + ", enabled status = " + shareMapStatus
					+ ", object:\n" + showCollection(setOfObjects));

		// An empty input returns an empty list without querying or touching access enforcement.
		if (setOfObjects.isEmpty()) {
			logger.debug("   getRevisionShareMaps - OUT: empty collection");
			return new WTArrayList();
		}

		// Maps are read regardless of the caller's rights; the previous enforcement flag is
		// restored in finally.
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			QueryResult maps = new QueryResult();

			HashMap<ObjectIdentifier, long[]> map = toRevisionIdMap(setOfObjects);
			for (Map.Entry<ObjectIdentifier, long[]> entry : map.entrySet()) {
				ObjectIdentifier branchId = entry.getKey();
				long[] iterationIds = (long[]) map.get(branchId);
				int length = iterationIds.length;
				// Ceiling division so a partial last chunk still gets its own query; if CHUNK_SIZE
				// were 500, 1001 iteration ids give n = 3 and 1000 give n = 2.
				int n = (length % CHUNK_SIZE) == 0 ? length / CHUNK_SIZE : (length / CHUNK_SIZE + 1);
				for (int i = 0; i < n; i++) {
					long[] chunk = getChunkedIds(iterationIds, n, i);
					QueryResult qr = getMapChunk(null, null, chunk, branchId, targetRef, shareMapStatus);
					maps.append(qr.getObjectVectorIfc());
				}
			}

			if (logger.isDebugEnabled())
				logger.debug("   getRevisionShareMaps - OUT: " + maps.size());

			// A hash set drops maps returned more than once across chunks.
			return new WTHashSet(maps);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
	}

	@Override
	public void switchShares(WTValuedMap newToOldMap) throws WTException {
		logger.trace("entering switchShares...");
		Transaction transaction = new Transaction();

		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			// Build map from object to map.
			WTSet oldObjs = newToOldMap.wtKeySet();
			WTCollection allMaps = getAllShareMaps(oldObjs, null, 0);

			HashMap<Object, List<SharedContainerMap>> objShareMap = new HashMap<Object, List<SharedContainerMap>>();
			for (Iterator iA = allMaps.persistableIterator(); iA.hasNext();) {
				SharedContainerMap map = (SharedContainerMap) iA.next();

				WTReference sharedRef = map.getSharedObjectRef();
				// A map whose object reference is missing or has no key is grouped under its
				// version reference instead.
				if (sharedRef == null || sharedRef.getKey()==null) sharedRef = map.getSharedVersionRef();

				List<SharedContainerMap> maps = objShareMap.get(sharedRef);
				if (maps == null) {
					maps = new ArrayList<SharedContainerMap>();
					objShareMap.put(sharedRef, maps);
				}
				maps.add(map);
			}

			// Returns before the transaction is started when nothing is shared.
			if (objShareMap.isEmpty()) {
				logger.debug("   switchShares - OUT: no maps to switch");
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("   objShareMap = " + objShareMap);
			}

			transaction.start();

			WTArrayList oldMaps = new WTArrayList();
			WTArrayList newMaps = new WTArrayList();
			for (Iterator iA = oldObjs.persistableIterator(); iA.hasNext();) {
				Persistable oldShared = (Persistable) iA.next();
				WTReference newSharedRef = (WTReference) newToOldMap.get(oldShared);
				Persistable newShared = newSharedRef.getObject();

				// Look up by version reference first and then by object reference, matching how
				// the keys were built above, since a map is keyed by whichever reference
				// identifies its shared object.
				List<SharedContainerMap> maps = objShareMap.get(VersionReference.newVersionReference((Iterated) oldShared));
				if (maps == null) {
					maps = objShareMap.get(ObjectReference.newObjectReference(oldShared));
				}

				if (maps == null)
					continue;

				for (int i = 0; i < maps.size(); i++) {
					SharedContainerMap oldMap = maps.get(i);
					WTContainerRef targetRef = oldMap.getTargetContainerRef();

					// The copy is saved before permissions are copied onto it. The object returned
					// by copyPermissions, not newMap, is what gets collected and saved again.
					SharedContainerMap newMap = (SharedContainerMap) oldMap.copy(newShared);
					PersistenceHelper.manager.save(newMap);

					SharedContainerMap newMapCpy = (SharedContainerMap) AccessControlHelper.manager.copyPermissions(oldMap, newMap,
							AdHocAccessKey.WNC_SHARING);

					if (logger.isDebugEnabled()) {
						logger.debug("   ...map = " + oldMap + ", switch = " + newMapCpy);
					}

					if (oldShared instanceof AdHocControlled) {
						long ownerId = getId(targetRef);
						moveAclEntries((AdHocControlled) oldShared, newShared, ownerId);
					}

					// The event list holds both the old map and its replacement, while newMaps
					// holds only replacements.
					oldMaps.add(oldMap);
					oldMaps.add(newMapCpy);
					newMaps.add(newMapCpy);
				}
			}
			PersistenceHelper.manager.save(newMaps);
			addSharedObjsToSandboxBaseline(newMaps);
			// Every map found for the old objects is deleted, including any whose object had no
			// replacement map made.
			PersistenceHelper.manager.delete(new WTHashSet(allMaps));

			emitSharingEvent("SWITCH_SHARE", oldMaps);

			transaction.commit();
			// Clearing the reference tells the finally block that the commit succeeded, so no
			// rollback follows.
			transaction = null;

		}
		finally {
			if (transaction != null)
				transaction.rollback();
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
		logger.debug("   switchShares - OUT");
	}

	private void addSharedObjsToSandboxBaseline(WTCollection collection) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> addSharedObjsToSandboxBaseline: number of objects = " + collection.size());
		}

		HashMap<WTContainerRef, WTCollection> containerSharedMap = new HashMap<WTContainerRef, WTCollection>();
		Iterator iA = collection.persistableIterator();
		while (iA.hasNext()) {
			SharedContainerMap shareMap = (SharedContainerMap) iA.next();
			VersionReference sharedVersionRef = shareMap.getSharedVersionRef();
			// Maps whose shared version is not an allowable project baseline type are skipped.
			if (!SandboxHelper.isAllowableProjBaselineType(sharedVersionRef)) {
				continue;
			}
			WTContainerRef sharedRef = shareMap.getTargetContainerRef();
			// Version references are grouped by target container, so addToSandboxBaseline is
			// called once per container.
			WTCollection sharedObjs = containerSharedMap.get(sharedRef);
			if (sharedObjs == null) {
				sharedObjs = new WTArrayList(10, 2);
				containerSharedMap.put(sharedRef, sharedObjs);
			}
			sharedObjs.add(sharedVersionRef);
		}

		Set<Map.Entry<WTContainerRef, WTCollection>> entrySet = containerSharedMap.entrySet();
		Iterator<Map.Entry<WTContainerRef, WTCollection>> itrAtt = entrySet.iterator();
		while (itrAtt.hasNext()) {
			Map.Entry<WTContainerRef, WTCollection> entry = itrAtt.next();
			WTContainerRef sharedRef = entry.getKey();
			WTCollection sharedObjs = entry.getValue();

			SandboxHelper.service.addToSandboxBaseline(sharedObjs, sharedRef, false);
			if (logger.isTraceEnabled()) {
				logger.trace("Added objects to Project = " + sharedRef + ", objs = " + sharedObjs);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("<= addSharedObjsToSandboxBaseline - OUT");
		}
	}

	/**
	 * convenience method to sets the search scope for the current session to the specified container.
	 * 
	 * @param newContainer
	 *            the targeted container.
	 * @param currentUser
	 *            the current user.
	 */
	private void setOnDemandSearchScope(WTContainer newContainer, WTUser currentUser) throws WTException {
		logger.trace("entering setOnDemandSearchScope...");
		if (logger.isDebugEnabled() && newContainer != null) {
			logger.debug("===> container = " + PersistenceHelper.getObjectIdentifier(newContainer));
		}
		if (logger.isDebugEnabled() && currentUser != null) {
			logger.debug("===> user = " + PersistenceHelper.getObjectIdentifier(currentUser));
		}
		// Team-managed and organization containers set the scope from the container itself. Any
		// other container, or none, falls back to the given user, else the session principal,
		// which must be a WTUser.
		if (newContainer != null && (newContainer instanceof ContainerTeamManaged || newContainer instanceof OrgContainer)) {
			WTContainerHelper.setOrgContainerSearchScope(WTContainerRef.newWTContainerRef(newContainer));
		}
		else {
			if (currentUser == null) {
				currentUser = (WTUser) SessionHelper.getPrincipal();
			}

			if (currentUser != null) {
				WTContainerHelper.setOrgContainerSearchScope(currentUser);
			}
		}
	}

	@Override
	public void syncRemoveSharePermission(WTKeyedMap sharedToMaps) throws WTException {
		logger.trace("entering syncRemoveSharePermission...");
		long now = System.currentTimeMillis();
		// Null and empty input are both rejected with the same invalid-parameter error.
		if (sharedToMaps == null || sharedToMaps.isEmpty()) {
			String errMsg = "syncRemoveSharePermission: collection is " + ((sharedToMaps == null) ? "null" : "empty");
			logger.error(errMsg);
			throw new WTInvalidParameterException(null, "wt.inf.sharing.sharingResource", "24", new Object[] { "srcToTarget" });
		}

		WTList toUpdate = new WTArrayList();
		// Only the first key is consulted for the owner id, so all keys are expected to share one
		// target container.
		SharedContainerMap firstEntry = (SharedContainerMap) sharedToMaps.wtKeySet().persistableIterator().next();
		long ownerId = getOwnerId(firstEntry);

		Collection allMaps = sharedToMaps.values();
		for (Iterator iA = allMaps.iterator(); iA.hasNext();) {
			WTCollection maps = (WTCollection) iA.next();
			toUpdate.addAll(maps);
		}

		Transaction transaction = new Transaction();
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			transaction.start();

			int size = toUpdate.size();
			int chunkSize;
			// Half-open chunks of CHUNK_SIZE; with 1200 maps and a size of 500 they are [0,500),
			// [500,1000) and [1000,1200). Maps are updated once, after every chunk is processed.
			for (int i = 0; i < size; i = chunkSize) {
				chunkSize = i + CHUNK_SIZE;
				if (chunkSize > size)
					chunkSize = size;
				@SuppressWarnings("unchecked")
				WTList chunk = (WTList) toUpdate.subList(i, chunkSize);
				AccessControlServerHelper.manager.removePermissions(chunk, AdHocAccessKey.WNC_SHARING, ownerId);
			}
			PersistenceServerHelper.manager.update(toUpdate);

			// The event is emitted inside the transaction, so a failure there rolls back the
			// permission changes.
			emitSharingEvent("SYNC_REMOVE_SHARE_PERM", sharedToMaps);
			transaction.commit();
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			if (logger.isTraceEnabled()) {
				long processTime = System.currentTimeMillis();
				logger.trace("syncRemoveSharePermission: method finished in [" + (processTime - now) + "] ms.");
			}
		}

	}

	/**
	 * Returns the id of the target container of the given share map.
	 */
	protected long getOwnerId(SharedContainerMap source) {
		// Assumes the target container reference key is an ObjectIdentifier.
		return ((ObjectIdentifier) source.getTargetContainerRef().getKey()).getId();
	}

	@Override
	public void syncSharePermission(WTKeyedMap sourceToTargetMap) throws WTException {
		logger.trace("entering syncSharePermission...");
		long now = System.currentTimeMillis();
		if (sourceToTargetMap == null || sourceToTargetMap.isEmpty()) {
			String errMsg = "syncSharePermission: collection is " + ((sourceToTargetMap == null) ? "null" : "empty");
			logger.error(errMsg);
			throw new WTInvalidParameterException(null, "wt.inf.sharing.sharingResource", "24", new Object[] { "srcToTarget" });
		}
		WTSet toUpdate = new WTHashSet();

		// Permissions are copied from the shared object of the first key onto every map, so all
		// keys are expected to share that source and target.
		SharedContainerMap firstEntry = (SharedContainerMap) sourceToTargetMap.wtKeySet().persistableIterator().next();

		AdHocControlled source = (AdHocControlled) firstEntry.getShared();
		long ownerId = getOwnerId(firstEntry);

		Collection allMaps = sourceToTargetMap.values();
		for (Iterator iA = allMaps.iterator(); iA.hasNext();) {
			WTCollection maps = (WTCollection) iA.next();
			toUpdate.addAll(maps);
		}

		// Filtering runs before access enforcement is switched off, so it judges the session
		// principal's real rights. Maps the principal cannot act on are silently left out.
		toUpdate = filterByAccessForShareOperation(toUpdate);
		WTList wlist = new WTArrayList(toUpdate);

		Transaction transaction = new Transaction();
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			transaction.start();

			int size = wlist.size();
			int chunkSize;
			for (int i = 0; i < size; i = chunkSize) {
				chunkSize = i + CHUNK_SIZE;
				if (chunkSize > size)
					chunkSize = size;
				@SuppressWarnings("unchecked")
				WTList chunk = (WTList) wlist.subList(i, chunkSize);
				AccessControlServerHelper.manager.copyPermissions(source, chunk, AdHocAccessKey.WNC_SHARING, ownerId);
			}
			PersistenceServerHelper.manager.update(wlist);

			emitSharingEvent("SYNC_SHARE_PERM", sourceToTargetMap);
			transaction.commit();
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			if (logger.isTraceEnabled()) {
				long processTime = System.currentTimeMillis();
				logger.trace("syncSharePermission: method finished in [" + (processTime - now) + "] ms.");
			}
		}
	}

	private static WTSet filterByAccessForShareOperation(WTSet setToFilter) throws WTException {
		WTSet copy = new WTHashSet(setToFilter);
		WTPrincipal principal = SessionHelper.getPrincipal();
		AccessPermissionSet checkPerms = new AccessPermissionSet(AccessPermission.READ);
		checkPerms.add(AccessPermission.CHANGE_PERMISSIONS);
		WTSet filtered = AccessControlHelper.manager.filterObjects(principal, copy, checkPerms);

		WTSet onlyContentHolders = new WTHashSet(filtered.subCollection(ContentHolder.class));

		if (!onlyContentHolders.isEmpty()) {
			AccessPermissionSet downloadCheckPerms = new AccessPermissionSet(AccessPermission.DOWNLOAD);
			WTSet downloadable = AccessControlHelper.manager.filterObjects(principal, onlyContentHolders, downloadCheckPerms);
			// What remains in onlyContentHolders are content holders the principal cannot
			// download, and these are dropped. Objects that hold no content need only READ and
			// CHANGE_PERMISSIONS.
			onlyContentHolders.removeAll(downloadable);
			filtered.removeAll(onlyContentHolders);
		}

		return filtered;
	}

	/**
	 * Removes the adhoc control from share objects.
	 * 
	 * @param targetToRMap
	 *            targetContainer to list of objects for that target container.
	 * 
	 * @throws WTException
	 */
	@SuppressWarnings("unchecked")
	private void removeSharedObjectsAdHocControl(Map<WTContainerRef, WTCollection[]> targetToRMap) throws WTException {
		logger.trace("entering removeSharedObjectsAdHocControl...");
		if (targetToRMap == null || targetToRMap.size() == 0)
			return;

		long now = System.currentTimeMillis();

		for (Map.Entry<WTContainerRef, WTCollection[]> entry : targetToRMap.entrySet()) {
			WTContainerRef targetRef = entry.getKey();
			ObjectIdentifier oid = DataSharingHelper.getOid(targetRef);
			long ownerId = oid.getId();

			WTCollection[] retracted = entry.getValue();

			WTSet allToRemove = new WTHashSet();
			DataSharingDelegate delegate = delegateFactory.get((WTContainer) targetRef.getObject());

			boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {

				// Slot 1 holds versions, expanded to their iterations, and slot 0 holds objects
				// added as they are. Either slot may be null.
				if (retracted[1] != null) {
					allToRemove.addAll(VersionControlHelper.service.iterationsOf(retracted[1], Iterated.class, true));
				}

				if (retracted[0] != null) {
					allToRemove.addAll(retracted[0]);
				}

				delegate.removeSharingAdHocAccess(allToRemove, ownerId);
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			}
		}

		if (logger.isTraceEnabled()) {
			long processTime = System.currentTimeMillis();
			logger.trace("removeSharedObjectsAdHocControl: method finished in [" + (processTime - now) + "] ms.");
		}
	}

	@Override
	public void inflateSharedObjects(WTCollection shareMaps) throws WTException {
		WTValuedMap versionMaps = new WTValuedHashMap(shareMaps.size(), 1, 2);
		WTValuedMap objectMaps = new WTValuedHashMap(shareMaps.size(), 1, 1);
		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();

			// Version shares and object shares are inflated separately, the version references
			// with a refresh spec.
			if (map.isVersionShare()) {
				versionMaps.put(map, map.getSharedVersionRef());
			}
			else {
				objectMaps.put(map, map.getSharedObjectRef());
			}
		}

		CollectionsHelper.inflate(objectMaps.wtValues());

		RefreshSpec refreshSpec = new RefreshSpec();
		try {
			refreshSpec.setDeleteAction(2);
		}
		catch (WTPropertyVetoException fatal) {
			throw new WTException(fatal);
		}
		CollectionsHelper.inflate(versionMaps.wtValues(), refreshSpec);

		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();
			Persistable shared = null;
			if (map.isVersionShare()) {
				VersionReference ref = (VersionReference) versionMaps.getReference(map);
				// A version reference that could not be inflated leaves the map's shared object
				// null.
				if (ref.isInflated()) {
					shared = (Persistable) ref.getObject();
				}
			}
			else {
				shared = objectMaps.getPersistable(map);
			}

			map.setShared(shared);
		}
	}

	private WTKeyedMap getStatusForBaselinedObjs(WTCollection baselinedObjects, WTSet children) throws WTException {
		logger.trace("Entering getStatusForBaselinedObjs...");
		WTKeyedMap retVal = new WTKeyedHashMap(baselinedObjects.size());
		WTSet copyOfchildren = new WTHashSet(children);
		// Only children outside the baseline are candidates for an OUT_OF_SYNC match.
		copyOfchildren.removeAll(baselinedObjects);

		Iterator iA = baselinedObjects.persistableIterator();
		while (iA.hasNext()) {
			DataSharingHelper.SharingFilterStatus status = null;
			Iterated baselinedItrated = (Iterated) iA.next();
			// A child that is itself baselined is IN_SYNC. Otherwise a remaining child with the
			// same master makes it OUT_OF_SYNC, and with no such child it is NO_SYNC.
			if (!children.contains(baselinedItrated)) {
				boolean added = false;
				Iterator iterator = copyOfchildren.persistableIterator();
				while (iterator.hasNext() && !added) {
					Iterated iterated = (Iterated) iterator.next();
					if (baselinedItrated.getMasterReference().equals(iterated.getMasterReference())) {
						status = DataSharingHelper.SharingFilterStatus.OUT_OF_SYNC;
						added = true;
						// The matched child is consumed, so one child marks at most one baselined
						// object as OUT_OF_SYNC.
						iterator.remove();
					}
				}
				if (!added) {
					status = DataSharingHelper.SharingFilterStatus.NO_SYNC;
				}
			}
			else {
				status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
			}
			retVal.put(baselinedItrated, status);
			if (logger.isDebugEnabled())
				logger.debug("outOfDateShares -- putting in map " + baselinedItrated + " as " + status);
		}
		return retVal;
	}

}
