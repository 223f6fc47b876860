package wt.inf.sharing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, java.io.Serializable {

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Maps whose baseline member was removed are kept, not deleted. Their baseline member
     * reference is cleared by setting its id to 0 and its class name to NULL. The subselect finds
     * the map ids whose baselineMemberRef id is among the removed members, and the update targets
     * exactly those rows.
     */
    private void processRemoveEventOnBaselineMembers(WTCollection removedMembers) throws WTException {
        logger.trace("Entering processRemoveEventOnBaselineMembers.");
        long[] ids = removedMembers.toIdArray();
        QuerySpec subSelect = new QuerySpec();
        subSelect.appendClassList(SharedContainerMap.class, false);
        subSelect.appendSelect(new ClassAttribute(SharedContainerMap.class,
                "thePersistInfo.theObjectIdentifier.id"), false);
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class,
                "baselineMemberRef.key.id"), "IN",
                new ArrayExpression(ids)), new int[]{0});
        UpdateBatchSpec spec = new UpdateBatchSpec();
        try {
            spec.setTarget(new ClassTableExpression(SharedContainerMap.class));
            spec.setWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class,
                    "thePersistInfo.theObjectIdentifier.id"),
                    "IN", new SubSelectExpression(subSelect)));
            UpdateColumnExpression col1 = new UpdateColumnExpression(new ClassAttribute(
                    SharedContainerMap.class, "baselineMemberRef.key.id"), 
                    new ConstantExpression(new Long(0L)));
            UpdateColumnExpression col2 = new UpdateColumnExpression(new ClassAttribute(
                    SharedContainerMap.class, "baselineMemberRef.key.classname"),
                    KeywordExpression.Keyword.NULL
                    .newKeywordExpression(String.class));
            spec.setUpdateColumns(new UpdateColumnExpression[]{col1, col2});
            PersistenceServerHelper.manager.execute(spec);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting processRemoveEventOnBaselineMembers.");
        }
    }

    /**
     * On a lifecycle change, a STATE map points to the newest object in its state. An object that
     * already is the shared one is replaced by the iteration chosen for the map's state.
     */
    private void processLifeCycleEvent(WTCollection objects) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> processLifeCycleEvent: " + objects.size());
        }
        WTCollection maps = this.getRevisionShareMaps(objects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next = " + this.getOid(obj));
            }
            if (!(this.isShareable(obj) && obj instanceof Iterated)) {
                logger.debug("   skipping object: not shareable or not iterated");
                continue;
            }
            Iterated newObj = (Iterated) obj;
            // Maps are keyed by master id, and put overwrites, so only the last map read per
            // master is considered. A master with several maps is handled through one of them.
            SharedContainerMap map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (map == null || !map.getShareKind().equals(ShareKind.STATE)) {
                logger.debug("   skipping object: no STATE map found for the object");
                continue;
            }
            ObjectIdentifier oid = this.getOid(newObj);
            Iterated newShared = null;
            // When the event object is the one already shared, the map moves to the iteration
            // chosen for the map's lifecycle state. That result may be null, in which case the
            // map's shared reference is cleared further down.
            if (oid.equals(this.getOid(map.getSharedObjectRef()))) {
                newShared = this.getSelectedIteration(newObj, map.getLcState(), null);
            }
            else {
                if (!this.sameState(newObj, map)) {
                    logger.debug("   skipping object: different new state");
                    continue;
                }
                Iterated oldShared = (Iterated) map.getSharedObjectRef().getObject();
                // A shared reference whose object can no longer be read counts as absent, so the
                // new object takes its place.
                if (oldShared != null && !DataSharingHelper.isGreaterAndLater(newObj, oldShared)) {
                    logger.debug("   skipping object: current shared is later");
                    continue;
                }
                newShared = newObj;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   found new shared = " + this.getOid(newShared));
            }
            // A null newShared fails the instanceof test, so no permissions are moved for it.
            if (!map.isShortcut() && newShared instanceof AdHocControlled) {
                Persistable oldShared = map.getSharedObjectRef().getObject();
                if (oldShared != null) {
                    this.moveAccessControl((AdHocControlled) oldShared, (AdHocControlled) newShared, 
                            this.getId(map.getTargetContainerRef()));
                    modified.add(oldShared);
                }
                modified.add(newShared);
            }
            if (newShared == null) {
                map.setSharedObjectRef(null);
            }
            else {
                map.setSharedObjectRef(ObjectReference.newObjectReference(newShared));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   new map = " + map);
            }
            modified.add(map);
        }
        // All changed objects and maps are saved in one update call. An empty list still reaches
        // the call.
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processLifeCycleEvent - OUT");
    }

    private void processNewIterationEvent(WTKeyedMap objectRefMap) throws WTException {
        // For every new iteration, update the shared object if it is the current shared object
        // of the revision share map.
        if (logger.isDebugEnabled()) {
            logger.debug("=> processNewIterationEvent: " + objectRefMap);
        }
        WTCollection objects = objectRefMap.wtKeySet();
        WTCollection maps = this.getRevisionShareMaps(objects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next object = " + this.getInfo(obj));
            }
            if (!this.isShareable(obj)) {
                logger.debug("   skipping object: not shareable");
                continue;
            }
            Iterated newObj = (Iterated) obj;
            SharedContainerMap rev_map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (rev_map == null) {
                logger.debug("   skipping object: no REVISION/STATE map found for the object");
                continue;
            }
            ObjectIdentifier oid = this.getOid(newObj);
            // Only the iteration the map currently shares is replaced. Any other iteration of the
            // same master leaves the map unchanged.
            if (!oid.equals(this.getOid(rev_map.getSharedObjectRef()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("   skipping object: not shared: " + oid + ", map obj = " + 
                            this.getOid(rev_map.getSharedObjectRef()));
                }
                continue;
            }
            // objectRefMap maps each former iteration to a reference to its new iteration. The new
            // iteration becomes the shared object.
            Persistable newShared = ((ObjectReference) objectRefMap.get(newObj)).getObject();
            if (logger.isDebugEnabled()) {
                logger.debug("   found map = " + rev_map + "\n   next shared = " + this.getOid(newShared));
            }
            // Sharing permissions move from the former iteration to the new one, and both are
            // saved with the map.
            if (!rev_map.isShortcut() && newObj instanceof AdHocControlled) {
                this.moveAccessControl((AdHocControlled) newObj, (AdHocControlled) newShared, 
                        this.getId(rev_map.getTargetContainerRef()));
                modified.add(newObj);
                modified.add(newShared);
            }
            rev_map.setSharedObjectRef(ObjectReference.newObjectReference(newShared));
            modified.add(rev_map);
        }
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processNewIterationEvent - OUT");
    }

    /**
     * A new version of a shared master takes over the map and the sharing permissions of the
     * previously shared object.
     */
    private void processNewVersionEvent(WTCollection newObjects) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> processNewVersionEvent: " + newObjects.size());
        }
        WTCollection maps = this.getRevisionShareMaps(newObjects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = newObjects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next object = " + this.getInfo(obj));
            }
            if (!(this.isShareable(obj) && obj instanceof Versioned)) {
                logger.debug("   skipping object: not shareable or not versioned");
                continue;
            }
            // A new version that is still checked out is not shared yet.
            if (obj instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) obj)) {
                logger.debug("   skipping object: checked out");
                continue;
            }
            Versioned newObj = (Versioned) obj;
            SharedContainerMap map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (map == null) {
                logger.debug("   skipping object: no map found for the object");
                continue;
            }
            // REVISION maps follow every new version. Any other kind follows it only when the new
            // version is in the map's lifecycle state.
            if (!map.getShareKind().equals(ShareKind.REVISION)) {
                if (!this.sameState(newObj, map)) {
                    continue;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   found map = " + map);
            }
            if (!map.isShortcut() && newObj instanceof AdHocControlled) {
                Persistable oldShared = map.getSharedObjectRef().getObject();
                if (oldShared != null) {
                    this.moveAccessControl((AdHocControlled) oldShared, (AdHocControlled) newObj, 
                            this.getId(map.getTargetContainerRef()));
                    modified.add(oldShared);
                }
                modified.add(newObj);
            }
            map.setSharedObjectRef(ObjectReference.newObjectReference(newObj));
            modified.add(map);
        }
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processNewVersionEvent - OUT");
    }

    /**
     * Builds a description for debug output. It returns "null" for a null object and adds version,
     * iteration, checkout and lifecycle state where the type has them.
     */
    private String getInfo(Persistable per) throws WTException {
        if (per == null) {
            return "null";
        }
        StringBuffer ret = new StringBuffer();
        ret.append(this.getOidString(per));
        if (per instanceof Versioned) {
            VersionIdentifier vi = VersionControlHelper.getVersionIdentifier((Versioned) per);
            ret.append(", version = " + vi.getSeries().toString());
        }
        if (per instanceof Iterated) {
            IterationIdentifier ii = VersionControlHelper.getIterationIdentifier((Iterated) per);
            ret.append(", iteration = " + ii.getSeries().toString());
        }
        if (per instanceof Workable) {
            Workable w = (Workable) per;
            ret.append(", checkout state = " + WorkInProgressHelper.getState(w));
        }
        if (per instanceof LifeCycleManaged) {
            LifeCycleManaged lcp = (LifeCycleManaged) per;
            ret.append(", lifecycle state = " + lcp.getLifeCycleState());
        }
        return ret.toString();
    }

    private void moveAccessControl(AdHocControlled oldShared, AdHocControlled newObj, 
            long ownerId) throws WTException {
        // Sharing permissions are copied and removed whatever the current user's rights are. The
        // previous enforcement flag is restored in the finally block, so a caller that had
        // enforcement off keeps it off.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The copy must run before the removal because it reads the permissions still held by
            // oldShared. With a null newObj the old permissions are only removed.
            if (newObj != null) {
                AccessControlHelper.manager.copyPermissions(oldShared, newObj, 
                        AdHocAccessKey.WNC_SHARING, ownerId);
            }
            AccessControlHelper.manager.removePermissions((AdHocControlled) oldShared,
                    AdHocAccessKey.WNC_SHARING, ownerId);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Objects without a lifecycle never match a state.
     */
    private boolean sameState(Object newObj, SharedContainerMap map) {
        if (!(newObj instanceof LifeCycleManaged)) {
            return false;
        }
        LifeCycleManaged obj = (LifeCycleManaged) newObj;
        if (obj.getLifeCycleState().equals(map.getLcState())) {
            return true;
        }
        return false;
    }

    /**
     * Shareable objects are grouped by the container they are now in. Each container then gets one
     * batch update that sets sourceContainerRef to that container on the matching maps.
     */
    private void processContainerMoveEvent(WTCollection objects) throws WTException {
        logger.trace("=> processContainerMoveEvent");
        WTKeyedMap orig_objects = null;
        Iterator<?> itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (!this.isShareable(obj)) {
                continue;
            }
            // The map is created lazily. When no object is shareable, nothing is updated.
            if (orig_objects == null) {
                orig_objects = new WTKeyedHashMap();
            }
            WTContainerRef ref = WTContainerHelper.getContainerRef((WTContained) obj);
            WTCollection values = (WTCollection) orig_objects.get(ref);
            if (values == null) {
                values = new WTHashSet();
                orig_objects.put(ref, values);
            }
            values.add(obj);
        }
        if (orig_objects == null) {
            return;
        }
        String columnOidColName = "sharedObjectRef.key.id";
        String columnVidColName = "sharedVersionRef.key.branchId";
        int count = 0;
        for (WTKeyedMap.WTEntry entry: (Set<WTKeyedMap.WTEntry>) orig_objects.entrySet()) {
            // The entry key is the container. Its query key gives the id written to
            // sourceContainerRef.key.id, and its class name goes to the classname column.
            ObjectIdentifier oid = (ObjectIdentifier) entry.getKeyAsQueryKey();
            WTContainer container = (WTContainer) entry.getKeyAsPersistable();
            WTCollection value = (WTCollection) entry.getValue();
            UpdateBatchSpec spec = new UpdateBatchSpec();
            ClassAttribute attribute = new ClassAttribute(SharedContainerMap.class,
                    "sourceContainerRef.key.id");
            ClassAttribute attribute2 = new ClassAttribute(SharedContainerMap.class,
                    "sourceContainerRef.key.classname");
            try {
                spec.setTarget(new ClassTableExpression(SharedContainerMap.class));
                UpdateColumnExpression col1 = new UpdateColumnExpression(attribute,
                        new ConstantExpression(new Long(oid.getId())));
                UpdateColumnExpression col2 = new UpdateColumnExpression(attribute2,
                        new ConstantExpression((Object) container.getClass().getName()));
                spec.setUpdateColumns(new UpdateColumnExpression[]{col1, col2});
                // A map matches when its shared object is one of the objects or, for Iterated
                // objects, when its sharedVersionRef branch is one of theirs. The two conditions
                // are joined with OR.
                spec.appendWhere(new SearchCondition(SharedContainerMap.class, 
                        columnOidColName, value.toIdArray()), LogicalOperator.OR);
                if (value.containsInstance(Iterated.class)) {
                    WTCollection iterateds = new WTArrayList(value.subCollection(Iterated.class), 2);
                    spec.appendWhere(new SearchCondition(SharedContainerMap.class, 
                            columnVidColName, iterateds.toIdArray()), LogicalOperator.OR);
                }
            }
            catch (WTPropertyVetoException wtpve) {
                // The veto is rethrown unchecked here, unlike the other batch update, which wraps
                // it in WTException.
                throw new WTRuntimeException(wtpve);
            }
            // The count only feeds the trace message.
            count += PersistenceServerHelper.manager.execute(spec);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   Updated source container ref in " + count + 
                    " share maps for objects: " + this.showCollection(objects));
        }
    }

    /**
     * origMap maps each checked-out original to a reference to its working copy. The working copy
     * of a shared original loses the sharing permissions owned by the map's target container
     * before it is saved.
     */
    private void processCheckInEvent(WTKeyedMap origMap) throws WTException {
        logger.trace("=> processCheckInEvent");
        WTSet checkedOut = origMap.wtKeySet();
        // Maps are looked up by shared object, so only originals that are themselves shared are
        // affected.
        WTCollection maps = this.getObjectShareMaps(checkedOut, null, 1);
        if (logger.isTraceEnabled()) {
            logger.trace("   maps found: " + this.showCollection(maps));
        }
        if (maps.isEmpty()) {
            logger.trace("   processCheckInEvent - OUT: no map found");
            return;
        }
        HashMap<Long, SharedContainerMap> shared_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            // Keyed by shared object id, so only one map per shared object is used.
            long shared_id = ((ObjectIdentifier) map.getSharedObjectRef().getKey()).getId();
            shared_oid_map.put(shared_id, map);
            if (logger.isTraceEnabled()) {
                logger.trace("      " + shared_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = checkedOut.persistableIterator();
        while (itr.hasNext()) {
            Workable original = (Workable) itr.next();
            if (logger.isTraceEnabled()) {
                logger.trace("      original = " + this.getOidString(original));
            }
            SharedContainerMap map = shared_oid_map.get(this.getId(original));
            if (map != null) {
                Workable working = (Workable) ((ObjectReference) origMap.get(original)).getObject();
                long ownerId = this.getId(map.getTargetContainerRef());
                if (logger.isTraceEnabled()) {
                    logger.trace("      owner id = " + ownerId + ", working: " + 
                            DataSharingHelper.showAdHocAcl((AdHocControlled) working));
                }
                // The object returned by removePermissions is the one saved, not the working copy
                // read above.
                Workable after = (Workable) AccessControlHelper.manager.
                        removePermissions((AdHocControlled) working, 
                        AdHocAccessKey.WNC_SHARING, ownerId);
                if (logger.isTraceEnabled()) {
                    logger.trace("      ad hoc after: " + DataSharingHelper.showAdHocAcl((AdHocControlled) after));
                }
                modified.add(after);
            }
        }
        PersistenceServerHelper.manager.update(modified, false);
        if (logger.isTraceEnabled()) {
            logger.trace("   processCheckInEvent - OUT: updated copies = " + this.showCollection(modified));
        }
    }

    private void processCreateObjectEvent(WTCollection objects) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> processCreateObjectEvent: " + this.showCollection(objects));
        }
        // Access enforcement stays off for the whole method, early returns included. The outer
        // finally always restores the previous flag.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Objects are grouped by their folder's oid so that each folder's shares can be copied
            // onto all objects in it.
            HashMap<ObjectIdentifier, WTArrayList> folder_objs_map = new HashMap<ObjectIdentifier, WTArrayList>();
            HashMap<ObjectIdentifier, Folder> folder_map = new HashMap<ObjectIdentifier, Folder>();
            WTArrayList folders = new WTArrayList();
            Iterator<?> itr = objects.persistableIterator();
            while (itr.hasNext()) {
                Object object = itr.next();
                // Only shareable, foldered objects that are not EPMDocuments take on their
                // folder's shares, and an Iterated one only on its first iteration. Later
                // iterations are served by the revision maps instead.
                if (object instanceof Persistable && object instanceof Foldered && !(object instanceof EPMDocument) && this.isShareable((Persistable)object) 
                        && (!(object instanceof Iterated) || VersionControlHelper.service.isFirstIteration((Iterated) object))) {
                    Folder folder = FolderHelper.getFolder((FolderEntry) object);
                    folders.add(folder);
                    ObjectIdentifier oid = this.getOid(folder);
                    WTArrayList objs = folder_objs_map.get(oid);
                    if (objs == null) {
                        objs = new WTArrayList();
                    }
                    objs.add(object);
                    folder_objs_map.put(oid, objs);
                    folder_map.put(oid, folder);
                }
            }
            // No object qualified, so there is nothing to share.
            if (folders.isEmpty()) {
                logger.trace("   processCreateObjectEvent - OUT: no object is foldered");
                return;
            }
            // Only shares of the folders themselves are copied. An unshared folder ends the
            // method.
            WTCollection folder_shares = this.getObjectShareMaps(folders, null, 1);
            if (folder_shares.isEmpty()) {
                logger.trace("   processCreateObjectEvent - OUT: no folder is shared");
                return;
            }
            // Storing the new maps, updating the objects changed by the copy and emitting
            // ADD_SHARE form one transaction. tx is nulled only after commit, so the finally block
            // rolls back only when a step threw.
            Transaction tx = new Transaction();
            try {
                tx.start();
                WTHashSet changedObjects = new WTHashSet();
                WTArrayList newMaps = this.copyFolderShares(folder_shares, folder_objs_map, folder_map, changedObjects);
                WTCollection saved = PersistenceHelper.manager.store(newMaps);
                PersistenceServerHelper.manager.update(changedObjects, false);
                DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", saved);
                tx.commit();
                tx = null;
                if (logger.isTraceEnabled()) {
                    logger.trace("   processCreateObjectEvent - OUT: new shares\n" 
                            + this.showCollection(saved) + "\n      changed objects = " 
                            + this.showCollection(changedObjects));
                }
            }
            finally {
                if (tx != null) {
                    tx.rollback();
                }
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

}
