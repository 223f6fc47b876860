package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.SubFolder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

/**
 * Shares objects from a source container into a target container by saving SharedContainerMap
 * records, copies folder shares onto folder contents, and decides whether existing maps are
 * reused, removed or conflict.
 */
public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	private boolean isValidShare(Persistable persistable, WTContainerRef targetContainerRef) throws WTException {
		logger.trace("entering isValidShare...");

		// Any nonzero state rejects the share; filesOnly is false, so the source container's
		// sharing flag is checked too.
		int shareableState = getShareableState(persistable, false);
		if (shareableState != 0) {
			return false;
		}

		if (((WTContained) persistable).getContainerReference().equals(targetContainerRef)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot share object: " + persistable + ". Source container is the same as target container.");
			}

			return false;
		}

		// Only parts and CAD documents get the checks below.
		if (!(persistable instanceof EPMDocument) && !(persistable instanceof WTPart)) {
			// Allow for general sharing
			return true;
		}

		// Reaching this line, the target container is expected to be a Project2; the cast fails
		// for any other type.
		Project2 enb = (Project2) targetContainerRef.getObject();
		if (enb.isSharedDocumentsAndFoldersAllowed()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot share object: " + persistable + ". Cad docs and parts can't be shared to ENBs.");
			}

			return false;
		}

		// CAD documents may not be shared out of a project; parts have no such source check.
		if (persistable instanceof EPMDocument) {
			WTContainerRef containerReference = ((EPMDocument) persistable).getContainerReference();
			if (Project2.class.isAssignableFrom(containerReference.getReferencedClass())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot share object: " + persistable + ". Cad docs can't be shared from projects.");
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Returns 0 when the object can be shared, otherwise the code of the first failing check: 1
	 * not shareable, 4 subfolder of a product or library, 2 sharing disabled in the source
	 * container (checked only when filesOnly is false), 3 in a personal cabinet. Access
	 * enforcement is off for the lookups and is restored in the finally block even on an
	 * exception.
	 */
	private int getShareableState(Persistable persistable, boolean filesOnly) throws WTException {
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			if (!DataSharingHelper.isShareable(persistable)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object -  " + persistable + " - is not shareable.");
				}

				return 1;
			}

			WTContainerRef containerRef = DataSharingHelper.getContainerReference(persistable);
			// A shareable object with no container is an error, not a code.
			if (containerRef == null) {
				throw new WTRuntimeException("Null container for " + IdentityFactory.getDisplayIdentity(persistable));
			}

			WTContainer container = containerRef.getReferencedContainerReadOnly();
			if ((persistable instanceof SubFolder) && ((container instanceof PDMLinkProduct) || (container instanceof WTLibrary))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Folder " + persistable + " is in PDM or library. Cannot share folders from PDM/Libraries to PJL.");
				}

				return 4;
			}

			if (!filesOnly && !container.isSharingEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Sharing is not enabled in the source container: " + container);
				}

				return 2;
			}

			if ((persistable instanceof CabinetBased) && FolderHelper.inPersonalCabinet((CabinetBased) persistable)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object -  " + persistable + " - is in personal cabinet. Cannot share.");
				}

				return 3;
			}

			return 0;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * Makes one copy of each folder share for childObject under folder f, skipping shares not
	 * valid for it; all copies are made in one transaction.
	 */
	private WTArrayList copyFolderShares(List shares, Persistable childObject, ObjectReference f) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> copyFolderShares: " + getOidString(childObject) + ", folder = " + f);
		}

		// An empty list returns an empty result without starting a transaction.
		if (shares.isEmpty()) {
			logger.debug("   copyFolderShares - OUT: no share to copy.");
			return new WTArrayList();
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			WTArrayList results = new WTArrayList();
			for (int i = 0, size = shares.size(); i < size; i++) {
				SharedContainerMap map = (SharedContainerMap) shares.get(i);
				if (!isValidShare(childObject, map.getTargetContainerRef())) {
					continue;
				}

				SharedContainerMap copyMap = copy(map, childObject);
				copyMap.setTargetFolderRef(f);

				// The result of copyPermissions is the map to keep.
				copyMap = (SharedContainerMap) AccessControlServerHelper.manager.copyPermissions(map, copyMap);
				if (logger.isDebugEnabled()) {
					logger.debug("      map = " + map + ", acl = " + DataSharingHelper.showAdHocAcl(map) + "\n      object map = " + copyMap
							+ ", acl = " + DataSharingHelper.showAdHocAcl(copyMap));
				}

				results.add(copyMap);
			}

			trx.commit();
			// Clearing trx after commit keeps the finally block from rolling back.
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   copyFolderShares - OUT: " + results.size());
			}

			return results;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * For each folder share, looks up the folder's contents and the folder by the shared object's
	 * oid; shared2ShareMap needs an entry for every share, or objects is null. Runs no transaction
	 * of its own.
	 */
	private WTArrayList copyFolderShares(WTCollection shares, HashMap<ObjectIdentifier, WTArrayList> shared2ShareMap,
			HashMap<ObjectIdentifier, Folder> shared2folder, WTHashSet groupObjectsSet) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> copyFolderShares: " + showCollection(shares));
		}

		WTArrayList results = new WTArrayList();

		Iterator iter = shares.persistableIterator();
		while (iter.hasNext()) {
			SharedContainerMap map = (SharedContainerMap) iter.next();

			WTContainerRef targetRef = map.getTargetContainerRef();

			ObjectReference folder = map.getSharedObjectRef();
			ObjectIdentifier key = getOid(folder);
			WTArrayList objects = shared2ShareMap.get(key);
			Folder f = shared2folder.get(key);

			Iterator childIter = objects.persistableIterator();
			while (childIter.hasNext()) {
				Persistable childObject = (Persistable) childIter.next();

				if (!isValidShare(childObject, targetRef)) {
					continue;
				}

				SharedContainerMap copyMap = copy(map, childObject);
				// Here the target folder is the shared folder itself.
				copyMap.setTargetFolderRef(folder);
				copyMap = (SharedContainerMap) AccessControlServerHelper.manager.copyPermissions(map, copyMap);
				results.add(copyMap);

				if ((childObject instanceof AdHocControlled)) {
					if (logger.isDebugEnabled()) {
						logger.debug("      map = " + DataSharingHelper.showAdHocAcl(map) + "\n      object map = "
								+ DataSharingHelper.showAdHocAcl(copyMap) + "\n      object = " + DataSharingHelper.showAdHocAcl(childObject));
					}

					// Ad-hoc controlled children also get the folder's sharing entries and are
					// gathered for the caller.
					AdHocControlled o = setPermissionsForObjectCreatedInSharedFolder((AdHocControlled) childObject, f, targetRef);

					if (logger.isDebugEnabled()) {
						logger.debug("   object, after updating permissions = " + DataSharingHelper.showAdHocAcl(o));
					}

					if (!groupObjectsSet.contains(o)) {
						groupObjectsSet.add(o);
					}
				}
			}
		}

		logger.trace("   copyFolderShares - OUT");
		return results;
	}

	/**
	 * Gives the child the folder's WNC_SHARING entries for the target container. Parts get only
	 * the part of each entry that lies in READ_ONLY_SHARE_PERMISSIONS, and entries with nothing
	 * left are skipped; other objects get a full copy. f must be AdHocControlled.
	 */
	private AdHocControlled setPermissionsForObjectCreatedInSharedFolder(AdHocControlled childObject, Folder f, WTContainerRef targetRef)
			throws WTException {
		logger.trace("Entering setPermissionsForObjectCreatedInSharedFolder...");

		// Entries are keyed by the target container's id, so shares of one folder to different
		// containers stay apart.
		long tId = ((ObjectIdentifier) targetRef.getKey()).getId();
		if ((childObject instanceof WTPart)) {
			Iterable<ObjectReference> values = (Iterable<ObjectReference>) AccessControlServerHelper.manager.getAdHocEntries((AdHocControlled) f,
					AdHocAccessKey.WNC_SHARING, tId);
			for (ObjectReference value : values) {
				WTAclEntry acl = (WTAclEntry) value.getObject();
				AccessPermissionSet oldSet = acl.getPermissionSet();
				AccessPermissionSet newSet = oldSet.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
				if (!newSet.isEmpty()) {
					WTPrincipalReference member = acl.getPrincipalReference();
					AccessControlServerHelper.manager.addPermissions(childObject, member, newSet, AdHocAccessKey.WNC_SHARING, tId);
				}
			}
		} else {
			childObject = AccessControlHelper.manager.copyPermissions((AdHocControlled) f, childObject, AdHocAccessKey.WNC_SHARING, tId);
		}
		return childObject;
	}

	/**
	 * Collects shareable contents depth-first as [object, parentFolder] pairs, each subfolder's
	 * contents right after it. visitedObjects makes each object appear once and stops re-entering
	 * a visited folder; unshareable objects are skipped unrecorded and their contents are not
	 * walked.
	 */
	private List<Object[]> getFolderContents(Folder folder, HashMap<ObjectIdentifier, ObjectIdentifier> visitedObjects) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> getFolderContents: " + folder.getName());
		}

		ArrayList sharedFromFolder = new ArrayList();
		List objectsInFolder = FolderHelper.service.findFolderContents(folder).getObjectVectorIfc().getVector();

		for (int i = 0, size = objectsInFolder.size(); i < size; i++) {
			Object o = objectsInFolder.get(i);
			ObjectIdentifier oid = getOid(o);

			ObjectIdentifier foundOid = visitedObjects.get(oid);

			if (foundOid != null) {
				continue;
			}

			if (!DataSharingHelper.isShareable(o)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   not shareable: \"" + IdentityFactory.getDisplayIdentity(o) + "\"");
				}

				continue;
			}

			sharedFromFolder.add(new Object[] { o, folder });
			// Marked before recursing, so a folder reached again from below is not walked twice.
			visitedObjects.put(oid, oid);

			if (o instanceof Folder) {
				List childObjects = getFolderContents((Folder) o, visitedObjects);
				sharedFromFolder.addAll(childObjects);
			}
		}

		logger.debug("   getFolderContents - OUT");
		return sharedFromFolder;
	}

	/**
	 * Shares every entry in one transaction, so any exception rolls back the whole set. An entry
	 * is either a Persistable, whose parent is folder, or an [object, parentFolder] pair as built
	 * by getFolderContents.
	 */
	private WTArrayList shareObjectSet(List objects, WTContainerRef targetRef, Folder folder, long shareKey, int access, ShareKind kind,
			boolean usingShortcuts) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> shareObjectSet: " + showCollection(objects) + ", shortcut = " + usingShortcuts + ", kind = " + kind.getDisplay()
					+ ", container_ref = " + targetRef.getName() + ", folder = " + folder + ", share key = " + shareKey);
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			WTArrayList shareMaps = new WTArrayList();

			for (int i = 0; i < objects.size(); i++) {
				Object theSet = objects.get(i);

				Object obj1 = null;
				Persistable object = null;
				Folder parentFolder = folder;

				if ((theSet instanceof Persistable)) {
					Persistable childObject = (Persistable) theSet;
					object = childObject;
					if (logger.isDebugEnabled()) {
						logger.debug("   object = " + getOidString(object));
					}
				} else {
					Object[] objs = (Object[]) theSet;

					Persistable childObject = (Persistable) objs[0];
					object = childObject;
					parentFolder = (Folder) objs[1];

					if (logger.isDebugEnabled()) {
						logger.debug("   object = [" + getOidString(object) + ", " + getOidString(folder) + "]");
					}
				}

				if ((object instanceof EPMDocument)) {
					logger.debug("Can not share EPMDocument as part of sharing a folder");
					continue;
				}

				if (!isValidShare(object, targetRef)) {
					continue;
				}

				// Runs before the new map is made, so an incompatible earlier share aborts the
				// whole set.
				checkIncompatibleDuplicate(object, targetRef, folder);
				ObjectReference existingObjectRefOrInvalidTarget = null;

				SharedContainerMap sharedMap = sharePersistable(object, targetRef, parentFolder, shareKey, access, kind, usingShortcuts, folder);

				// With shareKey 0, the first saved map's key is reused for the rest, so the set
				// shares one key; if the first map gets key 5001, every later map also gets 5001.
				if (shareKey == 0L) {
					shareKey = sharedMap.getShareKey();
				}

				shareMaps.add(sharedMap);
			}

			trx.commit();
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   shareObjectSet - OUT: " + shareMaps.size());
			}

			return shareMaps;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * Existing maps of share type 1 for this source and target are deleted; a map of any other
	 * type throws resource key "0" instead.
	 */
	private void checkIncompatibleDuplicate(Persistable source, WTContainerRef targetRef, Folder folder) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> checkIncompatibleDuplicate: " + getOid(source));
		}

		QueryResult results = getObjectMaps(source, targetRef, 0);
		while (results.hasMoreElements()) {
			SharedContainerMap map = (SharedContainerMap) results.nextElement();
			if (logger.isDebugEnabled()) {
				logger.debug("   map = " + getOid(map));
			}

			if (map.getShareType() == 1) {
				if (logger.isDebugEnabled()) {
					logger.debug("   deleting map = " + getOid(map));
				}

				PersistenceHelper.manager.delete(map);
			} else {
				Object[] args = { ((WTObject) source).getDisplayIdentifier(), targetRef.getName() };
				throw new WTException("wt.inf.sharing.sharingResource", "0", args);
			}
		}
		logger.debug("   checkIncompatibleDuplicate - OUT");
	}

	private SharedContainerMap getDuplicate(Persistable object, WTContainerRef targetRef, Folder folder, ShareKind kind) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> getDuplicate: " + getOid(object) + ", kind = " + kind);

		SharedContainerMap map = null;

		// Only the first existing map is considered.
		QueryResult results = getObjectMaps(object, targetRef, 0);

		if (results.hasMoreElements()) {
			map = processDuplicate(object, (SharedContainerMap) results.nextElement(), targetRef, folder, kind, null);
		}

		if (logger.isTraceEnabled())
			logger.trace("   getDuplicate - OUT: " + map);

		return map;
	}

	/**
	 * Returns an existing map to reuse, or null. For share type 1, a different kind removes the
	 * map; otherwise it is reused only when it is not the map whose share key equals its own id,
	 * and either no folder was asked for or its target folder is the requested one; anything else
	 * removes it. When deleteCol is given, removals are collected there for the caller instead of
	 * being deleted now. For other types, a different kind throws, and a type 2 or 3 map is
	 * returned only when a folder was asked for and the map targets a different folder; otherwise
	 * the map is left in place and null is returned.
	 */
	private SharedContainerMap processDuplicate(Persistable object, SharedContainerMap map, WTContainerRef targetRef, Folder folder,
			ShareKind kind, WTCollection deleteCol) throws WTException {
		ShareKind duplMode = map.getShareKind();

		if (map.getShareType() == 1) {
			if ((kind != null) && (!duplMode.equals(kind))) {
				if (logger.isTraceEnabled())
					logger.trace("   delete duplicate (different mode) = " + getOid(map));

				if (deleteCol == null) {
					delete(map);
				} else {
					deleteCol.add(map);
				}
				return null;
			}
			// A map whose share key equals its own id is the one that started its share set, so it
			// is never reused by this branch.
			if ((folder == null) && (map.getShareKey() != getId(map))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
			if ((map.getTargetFolderRef() != null) && (folder != null) && (map.getShareKey() != getId(map))
					&& (getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}

			if (logger.isTraceEnabled()) {
				logger.trace("   delete duplicate = " + getOid(map));
			}

			if (deleteCol == null) {
				delete(map);
			} else {
				deleteCol.add(map);
			}

			return null;
		}

		if ((kind != null) && (!duplMode.equals(kind))) {
			Object[] params = { ((WTObject) object).getDisplayIdentifier(), targetRef.getName() };
			throw new WTException("wt.inf.sharing.sharingResource", "0", params);
		}

		if (folder != null) {
			if ((map.getShareType() == 3) && (map.getTargetFolderRef() != null)
					&& (!getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
			if ((map.getShareType() == 2) && (map.getTargetFolderRef() != null)
					&& (!getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
		}

		return null;
	}

	/**
	 * Keys are version refs for version shares and object refs otherwise; a later map with the
	 * same ref replaces an earlier one, and maps with no ref are left out.
	 */
	private Map<WTReference, SharedContainerMap> getDuplicatesMap(WTCollection objects, WTContainerRef targetRef) throws WTException {
		logger.trace("=> getDuplicateMap");

		HashMap duplMap = new HashMap();
		WTCollection allMaps = getAllShareMaps(objects, targetRef, 0);

		Object ref = null;

		Iterator iter = allMaps.persistableIterator();
		while (iter.hasNext()) {
			SharedContainerMap map = (SharedContainerMap) iter.next();

			if (map.isVersionShare()) {
				ref = map.getSharedVersionRef();
			} else {
				ref = map.getSharedObjectRef();
			}

			if (ref != null) {
				duplMap.put(ref, map);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   getDuplicateMap - OUT: " + duplMap);
		}

		return duplMap;
	}

	/**
	 * Deletes without access checks; the previous setting is restored even if the delete fails.
	 */
	private void delete(Persistable object) throws WTException {
		boolean currentSetting = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			PersistenceHelper.manager.delete(object);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(currentSetting);
		}
	}

	private void checkValidOp(SharedContainerMap sharedMap, String msgKey) throws WTException {
		if (!isValidOp(sharedMap, msgKey)) {
			// The message key names the operation in the error text.
			String accessType = WTMessage.getLocalizedMessage("wt.inf.sharing.sharingResource", msgKey, null);
			Object[] args = { ((WTObject) sharedMap.getShared()).getDisplayIdentifier(), accessType };
			throw new WTException("wt.inf.sharing.sharingResource", "2", args);
		}
	}

	/**
	 * Share types 3 and 4 allow the operation only on the map whose share key equals its own id.
	 */
	private boolean isValidOp(SharedContainerMap sharedMap, String msgKey) throws WTException {
		if ((sharedMap.getShareKey() != getId(sharedMap))
				&& ((sharedMap.getShareType() == 3) || (sharedMap.getShareType() == 4))) {
			return false;
		}
		return true;
	}

	private SharedContainerMap populateAttributes(SharedContainerMap sharedMap, Persistable object, WTContainerRef targetRef, Folder folder,
			long shareKey, int type, Folder sourceFolder) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> populateAttributes: type = " + type);
		}

		sharedMap.setTargetContainerRef(targetRef);
		sharedMap.setSourceContainerRef(DataSharingHelper.getContainerReference(object));
		sharedMap.setCreatorRef(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
		sharedMap.setShareType(type);

		if (folder != null) {
			sharedMap.setTargetFolderRef(ObjectReference.newObjectReference(folder));
		}

		sharedMap = setAccessControl(sharedMap, (WTContainer) targetRef.getObject(), object, sourceFolder, type);

		// Without a given key, the map takes its own id as share key and so starts a new share
		// set.
		if (shareKey != 0L) {
			sharedMap.setShareKey(shareKey);
		} else {
			sharedMap.setShareKey(getId(sharedMap));
		}

		sharedMap = (SharedContainerMap) PersistenceHelper.manager.save(sharedMap);
		if (logger.isDebugEnabled())
			logger.debug("   populateAttributes - OUT\n      " + sharedMap + "\n      acl:" + DataSharingHelper.showAdHocAcl(sharedMap));
		return sharedMap;
	}

	/**
	 * Marks the map disabled and saves it instead of deleting it, and returns the shared object.
	 */
	private Persistable disableMap(SharedContainerMap map) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> disableMap: " + showMap(map));
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			Persistable shared = map.getShared();
			map.setEnabled(false);

			if ((shared instanceof AdHocControlled)) {
				int mapCount = getObjectMaps(shared, map.getTargetContainerRef(), 1).size();
				if (mapCount == 1) {
					// the last map to this container needs no extra handling
				}
			}

			SharedContainerMap mapSaved = (SharedContainerMap) PersistenceHelper.manager.save(map);

			trx.commit();
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   disableMap - OUT: " + mapSaved.isEnabled());
			}

			return shared;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * containerAdmins caches only containers where the principal was found to be an administrator,
	 * so negative answers are looked up again each time.
	 */
	private boolean isContainerAdmin(WTPrincipalReference principalRef, SharedContainerMap map, WTSet containerAdmins) throws WTException {
		boolean currentSetting = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTContainerRef containerRef = map.getTargetContainerRef();

			if (containerAdmins.contains(containerRef)) {
				return true;
			}

			WTContainer container = (WTContainer) containerRef.getObject();

			if (container.getAdministrators().isMember(principalRef.getPrincipal())) {
				containerAdmins.add(containerRef);
				return true;
			}

			return false;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(currentSetting);
		}
	}
}
