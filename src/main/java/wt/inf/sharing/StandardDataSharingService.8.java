package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import wt.access.AdHocControlled;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ResolutionType;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.folder.Folder;
import wt.folder.FolderServiceEvent;
import wt.folder.SubFolder;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class StandardDataSharingService extends StandardManager
        implements DataSharingService, DataSharingServiceSvr, Serializable {

    private static final int CHUNK_SIZE;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Identity key for the transaction-context map that pairs an old iteration with its
     * replacement. processShares reads the replacement with getPersistable(oldObject). A fresh
     * Object means no other code can use the same key.
     */
    private static final Object ROLLBACK_LATEST_ITERATIONS_KEY = new Object();

    private void processDeleteObjectEvent(WTCollection masterObjects) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> processDeleteObjectEvent: " + showCollection(masterObjects));

        Transaction transaction = new Transaction();
        // Access checks are off so shares in containers the user cannot see are still found and
        // removed. The previous setting is restored in finally.
        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            WTCollection iterations = new WTArrayList(masterObjects);
            iterations.removeAll(Iterated.class, true);
            Iterator iter = masterObjects.subCollection(Iterated.class).persistableIterator();
            while (iter.hasNext()) {
                Iterated iterated = (Iterated)iter.next();

                if (logger.isTraceEnabled()) logger.trace("   obj = " + getInfo(iterated));

                iterations.connect(iterated, masterObjects);
                Transaction trans = Transaction.getCurrentTransaction();
                WTValuedHashMap iterationsMap = (WTValuedHashMap)trans.getInContext(ROLLBACK_LATEST_ITERATIONS_KEY, false, false);

                if (iterationsMap != null && iterationsMap.containsKey(iterated)) {
                    iterations.add(iterated);
                }
            }

            // Only iterations recorded under ROLLBACK_LATEST_ITERATIONS_KEY in this transaction
            // count, so a delete that leaves the latest iteration untouched returns here. The
            // early returns happen before transaction.start().
            if (iterations.isEmpty()) {
                logger.trace("   processDeleteObjectEvent - OUT: no latest object");
                return; // only delete the shares for latest iterations
            }

            WTCollection shareMaps = getAllShareMaps(iterations, null, 0);

            if (shareMaps.isEmpty()) {
                logger.trace("   processDeleteObjectEvent - OUT: no share");
                return;
            }

            // The transaction is started only once there are shares to act on.
            transaction.start();

            if (logger.isTraceEnabled()) logger.trace("   all shares = " + shareMaps);

            WTCollection allProjectShares = getAllProjectShares(shareMaps);
            WTCollection toDelete = new WTArrayList();
            // Shares that cannot be removed without a user's decision come back as problem shares.
            // toDelete collects the shares to process.
            WTCollection problemShares = getConflictResolution(allProjectShares,
                    SharingConflictType.PROJECT_SHARE_DELETE, masterObjects, toDelete);

            // Any problem share aborts the whole delete. The conflict lists the display
            // identifiers, separated by commas, and offers ALLOW_PROJECT_SHARE_DELETE as its one
            // resolution. The finally block rolls back.
            if (problemShares.size() > 0) {
                WTCollection problemObjects = getOriginalObjects(getRefs(problemShares), iterations);
                ConflictElement[] elements = new ConflictElement[1];
                ResolutionType[] resolutions = {SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE};

                StringBuffer buffer = new StringBuffer();
                iter = problemObjects.persistableIterator();
                while (iter.hasNext()) {
                    buffer.append(((WTObject)iter.next()).getDisplayIdentifier());
                    if (iter.hasNext()) buffer.append(",   ");
                }

                Object[] args = {buffer.toString()};
                WTMessage msg = new WTMessage("wt.inf.sharing.sharingResource", "9", args);
                elements[0] = new ConflictElement(SharingConflictType.PROJECT_SHARE_DELETE, resolutions,
                        SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE, problemObjects, msg);
                throw new ConflictException(elements);
            }

            // Revision shares are updated in place, so only the returned shares are deleted.
            shareMaps = processShares(toDelete);

            if (logger.isTraceEnabled()) logger.trace("   shares to delete = " + shareMaps);

            if (!shareMaps.isEmpty()) {
                // REMOVE_SHARE is emitted while the maps still exist. The refresh reloads them so
                // the delete acts on their current persisted state.
                DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shareMaps);
                shareMaps = CollectionsHelper.manager.refresh(shareMaps);
                PersistenceHelper.manager.delete(new WTHashSet(shareMaps));
            }

            // Each folder maps to itself because getTargetFolderMaps looks a folder up by the
            // map's target folder reference.
            WTKeyedMap folders = new WTKeyedHashMap();
            iter = iterations.persistableIterator(Folder.class, true);
            Object obj;
            while (iter.hasNext()) {
                obj = iter.next();
                folders.put(obj, obj);
            }

            if (!folders.isEmpty()) {
                shareMaps = getTargetFolderMaps(folders);

                if (!shareMaps.isEmpty()) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shareMaps);
                    shareMaps = CollectionsHelper.manager.refresh(shareMaps);
                    PersistenceHelper.manager.delete(new WTHashSet(shareMaps));
                }
            }

            transaction.commit();
            // Setting this to null marks success, so the finally block skips the rollback.
            transaction = null;
            logger.trace("   processDeleteObjectEvent - OUT");
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    private WTCollection processShares(WTCollection shareMaps) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processShares - IN: " + shareMaps.size());

        WTArrayList sharesToDelete = new WTArrayList();
        WTArrayList toUpdate = new WTArrayList();

        Iterator iter = shareMaps.persistableIterator();
        while (iter.hasNext()) {
            SharedContainerMap map = (SharedContainerMap)iter.next();

            // Only revision shares are repointed to another iteration. Every other share is
            // returned so the caller can delete it.
            if (!map.isRevisionShare()) {
                sharesToDelete.add(map);
            } else {
                Persistable oldObject = map.getSharedObjectRef().getObject();
                Transaction trans = Transaction.getCurrentTransaction();
                WTValuedHashMap iterationsMap = (WTValuedHashMap)trans.getInContext(ROLLBACK_LATEST_ITERATIONS_KEY, false, false);

                // The iteration has a replacement recorded in this transaction's context, so the
                // share follows that recorded object.
                if (iterationsMap != null && iterationsMap.containsKey(oldObject)) {
                    Persistable newObject = PersistenceHelper.manager.refresh(iterationsMap.getPersistable(oldObject));

                    if (logger.isDebugEnabled())
                        logger.debug("   old = " + getInfo(oldObject) + "\n   new = " + getInfo(newObject));

                    // Access rights are carried to the new iteration only for full shares of ad
                    // hoc controlled objects. Shortcuts are skipped.
                    if (!map.isShortcut() && oldObject instanceof AdHocControlled) {
                        moveAccessControl((AdHocControlled) oldObject, (AdHocControlled) newObject,
                                getId(map.getTargetContainerRef()));
                    }

                    // A null replacement clears the shared object reference, but the map is still
                    // queued for update.
                    if (newObject == null) {
                        map.setSharedObjectRef(null);
                    } else {
                        toUpdate.add(newObject);
                        map.setSharedObjectRef(ObjectReference.newObjectReference(newObject));
                    }

                    toUpdate.add(map);
                } else if (oldObject != null) {
                    // existing share which needs to be updated
                    Iterated newObject = getSelectedIteration((Iterated) oldObject, map.getLcState(),
                            VersionControlHelper.getVersionIdentifier((Versioned) oldObject));

                    if (logger.isDebugEnabled())
                        logger.debug("   old = " + getInfo(oldObject) + "\n   new = " + getInfo(newObject));

                    if (!map.isShortcut() && oldObject instanceof AdHocControlled) {
                        moveAccessControl((AdHocControlled) oldObject, (AdHocControlled) newObject,
                                getId(map.getTargetContainerRef()));
                    }

                    if (newObject == null) {
                        map.setSharedObjectRef(null);
                    } else {
                        toUpdate.add(newObject);
                        map.setSharedObjectRef(ObjectReference.newObjectReference(newObject));
                    }

                    toUpdate.add(map);
                }
            }
        }

        // All repointed maps and their new objects are written in one batch after the loop.
        PersistenceServerHelper.manager.update(toUpdate, false);

        if (logger.isDebugEnabled())
            logger.debug("   processShares - OUT: updated = " + showCollection(toUpdate) +
                ", to delete = " + sharesToDelete);

        return sharesToDelete;
    }

    /**
     * Removes every share of the given masters, whatever the revision or iteration.
     */
    private void processDeleteMasterObjectEvent(WTCollection masterObjects) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processDeleteMasterObjectEvent: " + showCollection(masterObjects));

        Transaction transaction = new Transaction();

        try {
            // query the shares in chunks of CHUNK_SIZE master ids
            long[] masterIds = masterObjects.toIdArray();
            int mamberSize = masterIds.length;
            // Ceiling division, so a partial last chunk still gets a query. With a chunk size of
            // 1000, 2500 ids give 3 chunks and 2000 ids give 2. No ids give 0 chunks, so nothing
            // is queried.
            int numberChunks = (mamberSize % CHUNK_SIZE) == 0 ? (mamberSize / CHUNK_SIZE) : ((mamberSize / CHUNK_SIZE) + 1);

            QueryResult toDelete = new QueryResult();

            for (int i = 0; i < numberChunks; i++) {
                long[] subMasterIds = getChunkedIds(masterIds, numberChunks, i);
                QuerySpec qs = new QuerySpec(SharedContainerMap.class);
                ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedMasterRef.key.id");
                SearchCondition sc = new SearchCondition(ca, "IN", new ArrayExpression(subMasterIds));
                // Index 0 is the SharedContainerMap class, the only class in the query.
                qs.appendWhere(sc, new int[]{0});
                toDelete.append(PersistenceHelper.manager.find((StatementSpec)qs).getObjectVectorIfc());
            }

            // A set drops any map returned by more than one chunk query.
            WTHashSet deleteSet = new WTHashSet(toDelete);

            // Listeners get REMOVE_SHARE before the rows are deleted.
            DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", deleteSet);

            PersistenceHelper.manager.delete(new WTHashSet(deleteSet));

            transaction.commit();
            transaction = null;

            if (logger.isDebugEnabled()) logger.debug("   processDeleteMasterObjectEvent - OUT: " + showCollection(deleteSet));
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Removes the shares found for superseded masters, emitting REMOVE_SHARE before deleting.
     * Access enforcement is restored in finally.
     */
    private void deleteAssociatedShares(WTCollection masters) throws WTException {
        logger.trace("deleteAssociatedShares...");
        Transaction transaction = new Transaction();
        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            WTCollection shares = findSharesForSuperseded(masters);

            if (!shares.isEmpty()) {
                logger.debug("Will delete assoicated shares.");
                DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shares);
                shares = CollectionsHelper.manager.refresh(shares);
                PersistenceHelper.manager.delete(new WTHashSet(shares));
            }
        } finally {
            if (transaction != null) transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    private void processFolderChangeEvent(FolderServiceEvent event)
            throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processFolderChangeEvent: " +
                showCollection(event.getTargetsToDestinations().wtKeySet()));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        Transaction transaction = new Transaction();

        try {
            transaction.start();

            // get all folder shares which target/shared object are in the foldersToTargets
            WTCollection folderShareTargetObjects = event.getDestinationFoldersToTargets().wtKeySet();
            WTCollection folderShareMaps = getAllShareMaps(folderShareTargetObjects, null, 0);
            // Other shares of the same part to the same shared folder join the lookup, so they are
            // considered along with the direct ones.
            folderShareMaps.addAll(findOtherSharesOfSamePartToSameSharedFolder(folderShareMaps));

            if (logger.isDebugEnabled())
                logger.debug("   folder maps = " + showCollection(folderShareMaps));

            HashMap<ObjectIdentifier, List<SharedContainerMap>> folderShareLookupMap = getFolderShareMap(folderShareMaps);

            WTValuedMap targetsToDestinations = event.getTargetsToDestinations();
            WTCollection targets = new WTHashSet(targetsToDestinations.wtKeySet());

            // separate sub folders from the other targets
            WTCollection newFolders = new WTHashSet(targets.subCollection(SubFolder.class, true));
            targets.removeAll(newFolders);

            WTArrayList added;
            WTArrayList removed;
            List<SharedContainerMap> existingMaps;
            Folder destinationFolder;
            ObjectReference sharedFolderRef;
            WTValuedMap targetFolderPairs;
            Iterator iterator = targets.persistableIterator();

            // process the targets other than sub folders first
            while (iterator.hasNext()) {
                Persistable sharedObj = (Persistable)iterator.next();

                // EPM documents are never reshared by a folder move.
                if (sharedObj instanceof EPMDocument) continue;
                if (!isShareable(sharedObj)) continue;

                destinationFolder = (Folder)targetsToDestinations.getPersistable(sharedObj);

                if (logger.isDebugEnabled())
                    logger.debug("   targetObject = " + getOid(sharedObj) + ", destination folder = " + getOid(destinationFolder));

                added = new WTArrayList();
                removed = new WTArrayList();

                sharedFolderRef = ObjectReference.newObjectReference(destinationFolder);
                // The lookup is keyed by the destination folder's oid. It is null when the folder
                // has no shares.
                existingMaps = folderShareLookupMap.get(getOid(sharedFolderRef));

                if (logger.isDebugEnabled())
                    logger.debug("   destination list = " + showCollection(existingMaps));

                targetFolderPairs = getTargetFolderPairs(sharedObj, sharedFolderRef);
                processFolderChangeMaps(targetFolderPairs, existingMaps, added, removed);

                // Removals run before additions for each object, each with its own sharing event.
                if (removed.size() > 0) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", removed);
                    WTSet result = PersistenceHelper.manager.delete(new WTHashSet(removed));

                    if (logger.isDebugEnabled())
                        logger.debug("   removed = " + showCollection(result));
                }

                if (added.size() > 0) {
                    // The saved copies replace the list, so ADD_SHARE carries persisted maps.
                    added = (WTArrayList)PersistenceHelper.manager.save(added);

                    if (logger.isDebugEnabled())
                        logger.debug("   added = " + showCollection(added));

                    DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", added);
                }

                // Default access is adjusted even when both lists are empty.
                processDefaultAccessControl(sharedObj, destinationFolder, added, removed);
            }

            // process sub folders
            iterator = newFolders.persistableIterator();
            while (iterator.hasNext()) {
                Persistable sharedObj = (Persistable)iterator.next();

                if (sharedObj instanceof EPMDocument) continue;
                if (!isShareable(sharedObj)) continue;

                destinationFolder = (Folder)targetsToDestinations.getPersistable(sharedObj);

                if (logger.isDebugEnabled())
                    logger.debug("   targetObject = " + getOid(sharedObj) + ", destination folder = " + getOid(destinationFolder));

                added = new WTArrayList();
                removed = new WTArrayList();

                sharedFolderRef = ObjectReference.newObjectReference(destinationFolder);
                existingMaps = folderShareLookupMap.get(getOid(sharedFolderRef));

                if (logger.isDebugEnabled())
                    logger.debug("   destination list = " + showCollection(existingMaps));

                targetFolderPairs = getTargetFolderPairs(sharedObj, sharedFolderRef);
                processFolderChangeMaps(targetFolderPairs, existingMaps, added, removed);

                if (removed.size() > 0) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", removed);
                    WTSet result = PersistenceHelper.manager.delete(new WTHashSet(removed));

                    if (logger.isDebugEnabled())
                        logger.debug("   removed = " + showCollection(result));
                }

                if (added.size() > 0) {
                    added = (WTArrayList)PersistenceHelper.manager.save(added);

                    if (logger.isDebugEnabled())
                        logger.debug("   added = " + showCollection(added));

                    DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", added);
                }

                processDefaultAccessControl(sharedObj, destinationFolder, added, removed);
            }

            //
            // refresh the moved objects
            //
            CollectionsHelper.manager.refresh(event.getTargetsToDestinations().wtKeySet());

            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }

        logger.trace("   processFolderChangeEvent - OUT");
    }

    // key = oid of the shared object, value = list of its share maps
    private HashMap<ObjectIdentifier, List<SharedContainerMap>> getFolderShareMap(WTCollection folderMaps)
            throws WTException {
        // Groups the maps by the oid of their shared object, so a folder shared to several
        // containers yields one list with all its maps.
        HashMap<ObjectIdentifier, List<SharedContainerMap>> result = new HashMap<ObjectIdentifier, List<SharedContainerMap>>();

        Iterator iter = folderMaps.persistableIterator();
        while (iter.hasNext()) {
            SharedContainerMap map = (SharedContainerMap)iter.next();
            ObjectIdentifier key = getOid(map.getSharedObjectRef());
            List<SharedContainerMap> maps = result.get(key);

            if (maps == null) {
                maps = new ArrayList<SharedContainerMap>();
            }

            maps.add(map);
            result.put(key, maps);
        }

        return result;
    }

    // targetToFolder key = target object, value = destination folder
    private WTValuedMap getTargetFolderPairs(Persistable targetObject, ObjectReference destinationRef)
            throws WTException {
        WTValuedMap targetToFolder = new WTValuedHashMap();

        // The moved object itself always maps to the destination folder.
        targetToFolder.put(targetObject, destinationRef);

        if (targetObject instanceof Folder) {
            // find all items under the folder including sub folder and put into map
            List objects = getFolderContents((Folder) targetObject, new HashMap<ObjectIdentifier, ObjectIdentifier>());
            Persistable obj;
            ObjectReference ref;

            for (int i = 0, n = objects.size(); i < n; i++) {
                Object item = objects.get(i);
                obj = null;
                ref = null;

                // A folder's contents come either as a bare Persistable, which gets a null folder
                // reference, or as an [object, folder] pair, which gets a reference to that
                // folder.
                if (item instanceof Persistable) {
                    obj = (Persistable) item;
                    if (logger.isTraceEnabled()) logger.trace("   object = " + getOidString(obj));
                } else {
                    Object[] array = (Object[])item;
                    obj = (Persistable)array[0];
                    ref = ObjectReference.newObjectReference((Folder)array[1]);
                    if (logger.isTraceEnabled()) logger.trace("   object = [" +
                            getOidString(obj) + ", " + getOidString(ref) + "]");
                }

                targetToFolder.put(obj, ref);
            }
        }

        return targetToFolder;
    }

    private WTArrayList getTargetFolderMaps(WTKeyedMap folders) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> getTargetFolderMaps: " + showCollection(folders.wtKeySet()));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        QueryResult folderMaps;

        try {
            long[] folderIds = folders.wtKeySet().toIdArray();
            folderMaps = new QueryResult();
            int mamberSize = folderIds.length;
            int numberChunks = (mamberSize % CHUNK_SIZE) == 0 ? (mamberSize / CHUNK_SIZE) : ((mamberSize / CHUNK_SIZE) + 1);

            for (int i = 0; i < numberChunks; i++) {
                long[] subIds = getChunkedIds(folderIds, numberChunks, i);
                folderMaps.append(getFolderMapChunk(subIds).getObjectVectorIfc());
            }

            WTArrayList result = new WTArrayList();
            SharedContainerMap map;
            ObjectReference targetRef;

            while (folderMaps.hasMoreElements()) {
                map = (SharedContainerMap)folderMaps.nextElement();
                targetRef = map.getTargetFolderRef();
                // Maps with no target folder are skipped. A map is kept only while its target
                // folder's container still equals the share's source container.
                if (targetRef != null &&
                        ((Folder)folders.get(targetRef)).getContainerReference().equals(map.getSourceContainerRef())) {
                    // folder is still in same source project, so add to result
                    result.add(map);
                }
            }

            if (logger.isDebugEnabled()) logger.debug("   getTargetFolderMaps - OUT: " + showCollection(result));
            return result;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Finds every share where the container is either the target or the source and marks it for
     * delete rather than deleting it, so restoreShares can undo the mark.
     */
    private void markSharesForDelete(WTContainer wtContainer) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> markSharesForDelete: " +
                wtContainer.getName() + ", oid = " + getOid(wtContainer));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            QuerySpec qs = new QuerySpec(SharedContainerMap.class);
            // The parentheses keep the target-or-source condition as one group within the where
            // clause.
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",
                getOid(wtContainer)), new int[]{0});
            qs.appendOr();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=",
                getOid(wtContainer)), new int[]{0});
            qs.appendCloseParen();

            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

            while (qr.hasMoreElements()) {
                SharedContainerMap map = (SharedContainerMap)qr.nextElement();
                DeleteHelper.manager.markForDelete(map);
            }

            if (logger.isDebugEnabled()) logger.debug("   markSharesForDelete - OUT: " + qr.size());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Reverses markSharesForDelete, using the same target-or-source condition.
     */
    private void restoreShares(WTContainer wtContainer) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> restoreShares: " +
                wtContainer.getName() + ", oid = " + getOid(wtContainer));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            QuerySpec qs = new QuerySpec(SharedContainerMap.class);
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",
                    getOid(wtContainer)), new int[]{0});
            qs.appendOr();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=",
                    getOid(wtContainer)), new int[]{0});
            qs.appendCloseParen();

            QueryResult qr = PersistenceServerHelper.manager.query(qs);

            while (qr.hasMoreElements()) {
                SharedContainerMap map = (SharedContainerMap)qr.nextElement();
                DeleteHelper.manager.restoreMarkForDelete(map);
            }

            if (logger.isDebugEnabled()) logger.debug("   restoreShares - OUT: " + qr.size());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

}
