/*
 * Sorts a collection of objects into groups keyed by BuildValidationType, each a WTSet, for
 * checking before a build. When given a workspace, validateBuildObjects caches it together with
 * the references of its EPMDocument and WTPart baseline members in instance fields. It then runs
 * the checks in a fixed order, with later checks removing objects already placed in groups by
 * earlier ones. The checked-out, new-object and context checks return early when no workspace has
 * been stored. The iteration, family-table, personal-cabinet and permission checks always run. The
 * cached fields are only replaced when a non-null workspace is passed, so one instance carries
 * them into later calls.
 */
package wt.epm.util;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.EPMDocument;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.epm.workspaces.PWCHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class BuildObjectsValidator {

    private static final EPMLogger log = EPMLogger.getLogger(BuildObjectsValidator.class);

    /**
     * References of workspace baseline members, filled by retrieveWSContentRefs. It starts empty
     * so every membership test is false until a workspace is given. Callers test Persistables
     * against this set of ObjectReferences.
     */
    private WTSet liteWSContent = CollectionsHelper.EMPTY_SET;
    /**
     * Null until a workspace is passed; the workspace-dependent checks test it and return early.
     */
    private EPMWorkspace ws;

    /**
     * Returns a map of WTCollections which are grouped based on what Validation has failed.
     * <UL><li>CHECKED_OUT_IN_CURR_WS : Objects (WTSet) checked out and also in current WS.</li> 
     * <li>CHECKED_OUT_NOT_IN_CURR_WS : Objects (WTSet) checked out, but not in current WS.</li>
     * <li>CHECKED_OUT_NO_WRKNG_COPY : Objects (WTSet) checked out, but the working copies are not in current WS.</li>
     * <li>NON_LATEST_ITERATIONS : Iterated objects (WTSet) which are not latest iterations.</li>
     * <li>PDM_CONTEXT_VIOLATED : Objects (WTSet) which are not in same PLM context as the context of EPMWorkspace.</li>
     * <li>PROJECT_CONTEXT_VIOLATED : Objects (WTSet) which are not in same Project context as the context of EPMWorkspace.</li>
     * <li>NEW_IN_CURRENT_WORKSPACE : Objects (WTSet) which are new and in current WS. This could just mean a warning.</li>
     * <li>NEW_NOT_IN_CURR_WS : Objects (WTSet) which are new and are not in current WS..</li>
     * <li>FAMILY_TABLE_MEMBERS : EPMDocuments (WTSet) which are Generic or instances of Generic family table.</li>
     * <li>MODIFY_PERMISSION_DENIED : Objects (WTSet) on which the user does not have modify access</li>
     * </UL>
     * @throws WTException
     */
    public Map<BuildValidationType, WTSet> validateBuildObjects(WTCollection collection, EPMWorkspace workspace)
        throws WTException {
        // Keys missing from the EnumMap mean that check did not run, for example when no workspace
        // is known. Keys present may still map to empty sets.
        Map<BuildValidationType, WTSet> resultMap = new EnumMap<BuildValidationType, WTSet>(BuildValidationType.class);
        // store references to WS objects
        if (workspace != null) {
            this.ws = workspace;
            this.liteWSContent = retrieveWSContentRefs(workspace, new Class[] {EPMDocument.class, WTPart.class});
        }
        // The order matters. validateNewObjects removes groups written by
        // validateCheckedOutObjects, and detectObjectsInPersonalCabinet removes groups written by
        // both. Moved later, those steps would find the keys absent and skip the removal.
        validateCheckedOutObjects(collection, resultMap);
        validateNewObjects(collection, resultMap);
        validateLatestIterations(collection, resultMap);
        validateContext(collection, resultMap);
        validateFamilyTableMembers(collection, resultMap);
        detectObjectsInPersonalCabinet(collection, resultMap);
        validateModifyPermissions(collection, resultMap);
        return resultMap;
    }
    
  /**
   * Runs only the new-object check. No checked-out groups exist in this map, so no candidates are
   * removed. The result holds just the two NEW_ keys, or nothing when no workspace is known.
   */
  Map<BuildValidationType, WTSet> validateNewObjects(WTCollection collection, EPMWorkspace workspace) throws WTException{
	  Map<BuildValidationType, WTSet> resultMap = new EnumMap<BuildValidationType, WTSet>(BuildValidationType.class);
      // store references to WS objects
       if (workspace != null) {
           this.ws = workspace;
           this.liteWSContent = retrieveWSContentRefs(workspace, new Class[] {EPMDocument.class, WTPart.class});
       }
       validateNewObjects(collection, resultMap);
       return resultMap;
   	  
     }

    /**
     * Checks the objects that are checked out. Adds them to one of the groups depending upon;
     * if they are in current WS, if they are not in current WS, if they dont have working copies in current WS
     * @throws WTException
     */
    private void validateCheckedOutObjects(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        if (null == ws)
            return;
        // The checked-out subset may contain originals as well as working copies; the next loop
        // separates them.
        WTCollection checkedOutObjects = WorkInProgressHelper.getCheckedOut(collection);
        WTSet checkedOutInCurrWS = new WTHashSet();
        WTSet workingCopyNotInWs = new WTHashSet();
        WTSet checkedOutNotInCurrWS = new WTHashSet();
        WTCollection originalObjectWithoutWC = new WTHashSet();
        for (Iterator itr = checkedOutObjects.persistableIterator(); itr.hasNext();) {
            Workable checkedOutObject = (Workable)itr.next();
            if (!WorkInProgressHelper.isWorkingCopy(checkedOutObject))
                originalObjectWithoutWC.add(checkedOutObject);
        }

        if (!originalObjectWithoutWC.isEmpty()) {
            // Originals with a private working copy in this workspace are taken out of
            // checkedOutObjects and grouped as CHECKED_OUT_NO_WRKNG_COPY, so the second loop never
            // sees them.
            WTValuedMap map = PWCHelper.getOriginalToPrivateMap(ws, originalObjectWithoutWC);
            if (!map.isEmpty()) {
                checkedOutObjects.removeAll(map.wtKeySet());
                workingCopyNotInWs.addAll(map.wtKeySet());
            }
        }

        // For each remaining object: one outside the workspace goes to CHECKED_OUT_NOT_IN_CURR_WS.
        // An original inside it goes to CHECKED_OUT_NO_WRKNG_COPY. A working copy inside it goes
        // to CHECKED_OUT_IN_CURR_WS. For example, a working copy absent from liteWSContent lands
        // in the first group.
        for (Iterator itr = checkedOutObjects.persistableIterator(); itr.hasNext();) {
            Workable checkedOutObject = (Workable)itr.next();
            if (!isObjectInCurrentWorkSpace(checkedOutObject)) {
                checkedOutNotInCurrWS.add(checkedOutObject);
                continue;
            }
            if (!WorkInProgressHelper.isWorkingCopy(checkedOutObject)) {
                workingCopyNotInWs.add(checkedOutObject);
                continue;
            }
            checkedOutInCurrWS.add(checkedOutObject);

        }
        // All three keys are put whenever ws is set, even when empty, which later steps rely on.
        resultMap.put(BuildValidationType.CHECKED_OUT_IN_CURR_WS, checkedOutInCurrWS);
        resultMap.put(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS, checkedOutNotInCurrWS);
        resultMap.put(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY, workingCopyNotInWs);
    }

    /**
     * Groups the new objects by whether they are in the current WS or not
     * @throws WTException
     */
    private void validateNewObjects(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        if (null == ws)
            return;
        // Works on a copy so the caller's collection is untouched. Objects grouped as checked out
        // elsewhere or without a working copy are dropped, but CHECKED_OUT_IN_CURR_WS objects stay
        // candidates.
        WTCollection candidates = new WTHashSet(collection);
        if (resultMap.get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS) != null)
            candidates.removeAll(resultMap.get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS));
        if (resultMap.get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY) != null)
            candidates.removeAll(resultMap.get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY));
        // The workspace manager decides which candidates count as new; only those are then split
        // by workspace membership.
        WTSet newObjects = EPMWorkspaceHelper.manager.getNewObjects(candidates);
        WTSet newObjectsInCurrWS = new WTHashSet();
        WTSet newObjectsNotInCurrWS = new WTHashSet();
        for (Iterator itr = newObjects.persistableIterator(); itr.hasNext();) {
            Persistable po = (Persistable)itr.next();
            if (isObjectInCurrentWorkSpace(po))
                newObjectsInCurrWS.add(po);
            else
                newObjectsNotInCurrWS.add(po);
        }
        resultMap.put(BuildValidationType.NEW_IN_CURRENT_WORKSPACE, newObjectsInCurrWS);
        resultMap.put(BuildValidationType.NEW_NOT_IN_CURR_WS, newObjectsNotInCurrWS);
    }


    /**
     * No workspace is needed. Every element is cast to Iterated, so the collection must hold only
     * iterated objects or a ClassCastException follows.
     */
    private void validateLatestIterations(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        WTSet nonLatestIterations = new WTHashSet();

        for (Iterator itr = collection.persistableIterator(); itr.hasNext();) {
            Iterated iteratedObject = (Iterated)itr.next();
            if (!VersionControlHelper.isLatestIteration(iteratedObject)) {
                nonLatestIterations.add(iteratedObject);
            }

        }
        resultMap.put(BuildValidationType.NON_LATEST_ITERATIONS, nonLatestIterations);
    }

    private void validateContext(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        if (null == ws)
            return;
        // The workspace's container class picks the check. A product or library workspace flags
        // objects outside any product or library, not necessarily the same one. A project
        // workspace flags objects outside exactly its container. Any other container puts no key.
        WTContainerRef wsContainerRef = WTContainerRef.newWTContainerRef(ws.getContainer());
        WTSet invalidContextObjects = new WTHashSet();
        if (isPDMLinkContainer(wsContainerRef)) {
            // check for PDM context violation
            for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
                WTContained object = (WTContained)iterator.next();
                if (!isPDMLinkContainer(object.getContainerReference()))
                    invalidContextObjects.add(object);
            }
            resultMap.put(BuildValidationType.PDM_CONTEXT_VIOLATED, invalidContextObjects);
        }
        else if (isProjectContainer(wsContainerRef)) {
            // check for PJ context violation
            for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
                WTContained object = (WTContained)iterator.next();
                if (!wsContainerRef.equals(object.getContainerReference()))
                    invalidContextObjects.add(object);
            }
            resultMap.put(BuildValidationType.PROJECT_CONTEXT_VIOLATED, invalidContextObjects);
        }
    }

    private void validateFamilyTableMembers(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        WTSet familyTableMembers = new WTHashSet();
        // subCollection limits the loop to EPMDocuments; other objects are never flagged here.
        // Both generics and instances count.
        for (Iterator itr = collection.subCollection(EPMDocument.class).persistableIterator(); itr.hasNext();) {
            EPMDocument epm = (EPMDocument)itr.next();
            if (epm.isInstance() || epm.isGeneric()) {
                familyTableMembers.add(epm);
            }

        }
        resultMap.put(BuildValidationType.FAMILY_TABLE_MEMBERS, familyTableMembers);
    }

    private void detectObjectsInPersonalCabinet(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        // Works on a copy. Unlike validateNewObjects, this also removes CHECKED_OUT_IN_CURR_WS, so
        // only objects in none of the five checked-out or new groups reach the cabinet query.
        WTCollection rest = new WTHashSet(collection);
        // the groups are absent when no workspace was given
        if (resultMap.get(BuildValidationType.CHECKED_OUT_IN_CURR_WS) != null)
            rest.removeAll(resultMap.get(BuildValidationType.CHECKED_OUT_IN_CURR_WS));
        if (resultMap.get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS) != null)
            rest.removeAll(resultMap.get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS));
        if (resultMap.get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY) != null)
            rest.removeAll(resultMap.get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY));
        if (resultMap.get(BuildValidationType.NEW_NOT_IN_CURR_WS) != null)
            rest.removeAll(resultMap.get(BuildValidationType.NEW_NOT_IN_CURR_WS));
        if (resultMap.get(BuildValidationType.NEW_IN_CURRENT_WORKSPACE) != null)
            rest.removeAll(resultMap.get(BuildValidationType.NEW_IN_CURRENT_WORKSPACE));

        WTSet objsInPers = FolderHelper.getObjsInPersonalCabinets(rest);
        resultMap.put(BuildValidationType.OBJECTS_IN_PERSONAL_CABINET, objsInPers);
    }


    private void validateModifyPermissions(WTCollection collection, Map<BuildValidationType, WTSet> resultMap)
        throws WTException {
        // The map holds one Boolean per object. Anything not exactly TRUE, including null, counts
        // as denied, and the key is stored as a query key rather than the persistable.
        WTKeyedHashMap mapWithBooleanValue =
            AccessControlHelper.manager.getAccess(collection, AccessPermission.MODIFY);
        WTHashSet permissionDeniedList = new WTHashSet();
        for (Iterator itr = mapWithBooleanValue.entrySet().iterator(); itr.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)itr.next();
            if (!Boolean.TRUE.equals(entry.getValue()))
                permissionDeniedList.add(entry.getKeyAsQueryKey());

        }
        resultMap.put(BuildValidationType.MODIFY_PERMISSION_DENIED, permissionDeniedList);
    }


    private WTSet retrieveWSContentRefs(EPMWorkspace workspace, Class[] componentClasses) throws WTException {
        // The workspace's checkpoint id is what BaselineMember rows point to on their role A side.
        long wsId = ((ObjectIdentifier)workspace.getCheckpointReference().getKey()).getId();
        QuerySpec qs = new QuerySpec();
        int baselineMemberIdx = qs.appendClassList(BaselineMember.class, false);
        int[] bothIndexes = new int[] {baselineMemberIdx};
        try {
            // Descendants are excluded so only the BaselineMember class itself is queried.
            qs.setDescendantsIncluded(false, baselineMemberIdx);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // Only the role B reference is selected, so each result row is an array whose element 0 is
        // that reference.
        qs.appendSelectReference("roleBObjectRef.key", baselineMemberIdx, true);
        qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", wsId), bothIndexes);
        qs.appendAnd();
        // Rows marked for delete are excluded by requiring the mark to be 0.
        qs.appendWhere(new SearchCondition(BaselineMember.class, "thePersistInfo.markForDelete", "=", 0L), bothIndexes);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if (qr.size() == 0)
            return CollectionsHelper.EMPTY_SET;
        WTSet wsContent = new WTHashSet(qr.size());

        while (qr.hasMoreElements()) {
            Object[] row = (Object[])qr.nextElement();
            ObjectReference objRef = (ObjectReference)row[0];
            if (log.isTraceEnabled())
                log.trace("Found " + objRef);
            // With the classes passed by the callers, only EPMDocument and WTPart references,
            // including subclasses, are kept; a null array keeps everything.
            if (componentClasses != null) {
                if (!belongsToClasses(objRef.getReferencedClass(), componentClasses))
                    continue;
            }
            wsContent.add(objRef);
        }
        if (log.isDebugEnabled())
            log.debug("Found objects in WS: " + wsContent.size());
        return wsContent;
    }


    /**
     * Returns true when the referenced class equals or extends any listed class, or when no list
     * is given.
     */
    private boolean belongsToClasses(Class reference, Class[] componentClasses) {
        if (componentClasses == null)
            return true;
        for (Class c : componentClasses)
            if (c.isAssignableFrom(reference))
                return true;
        return false;
    }


    /**
     * Always false when no workspace has been stored, because liteWSContent is then the empty set.
     */
    boolean isObjectInCurrentWorkSpace(Persistable po) {
        return liteWSContent.contains(po);
    }

    /**
     * Loads the class named in the reference's object id. It returns null for a null reference or
     * when loading fails for any reason.
     */
    private Class getContainerClass(WTContainerRef containerRef) {
        if (containerRef == null)
            return null;
        Class classReturned = null;
        try {
            classReturned = Class.forName(containerRef.getObjectId().getClassname());
        }
        catch (Exception e) {
            return null;
        }

        return classReturned;
    }

    /**
     * checks the classname of the container ref object And if it is a product/library class return true
     * @param containerRef
     * @return boolean
     */
    private boolean isPDMLinkContainer(WTContainerRef containerRef) {
        // isAssignableFrom also accepts subclasses of PDMLinkProduct and WTLibrary.
        Class clazz = getContainerClass(containerRef);
        return (PDMLinkProduct.class.isAssignableFrom(clazz) || WTLibrary.class.isAssignableFrom(clazz));
    }

    /**
     * checks the classname of the container ref object And if it is a project class return true.
     * @param containerRef
     * @return boolean
     */
    private boolean isProjectContainer(WTContainerRef containerRef) {
        Class clazz = getContainerClass(containerRef);
        // Subclasses of Project2 also count as projects.
        return (Project2.class.isAssignableFrom(clazz));

    }

}
