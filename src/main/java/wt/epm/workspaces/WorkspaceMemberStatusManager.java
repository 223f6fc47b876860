/*
 * Keeps per-workspace status rows that mark which members of a workspace's checkpoint are
 * featured, and enforces a preference-driven limit on how many objects a checkpoint may hold.
 * Status rows are keyed by BaselineMember id: queries match BaselineMember roleA to the checkpoint
 * id, roleB to the object id, and join the member id to workspaceMemberReference. setFeatureState
 * first batch-updates existing rows and, when turning the feature on, inserts rows for objects
 * that had none. Size checks read the limit, count baseline members per checkpoint with a grouped
 * query, and throw a single non-overrideable conflict naming each workspace over the limit.
 */
package wt.epm.workspaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.query.Query;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.BaselineMember;

class WorkspaceMemberStatusManager {
   private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
   /**
    * Classes allowed in a workspace, copied to an array; inputs with none of these are ignored,
    * and id extraction for the feature queries keeps only these classes.
    */
   private static final Class[] SUPPORTED_CLASSES = (Class[])EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE.toArray(new Class[0]);
   private static final String LIMIT_WORKSPACE_SIZE_PREF = "wt.cad.workspace.maxNumberOfObjects";

   /**
    * Returns references to objects in ws's checkpoint whose status row has featureState TRUE. A
    * null aiParts means every featured member; an empty collection, or one with no supported
    * class, returns the empty collection without querying.
    */
   protected static WTCollection getFeaturedItems(EPMWorkspace ws, WTCollection aiParts) throws WTException {
      if (aiParts != null) {
         if (aiParts.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
         }

         if (!containsSupportedInstance(aiParts)) {
            return CollectionsHelper.EMPTY_COLLECTION;
         }
      }

      QuerySpec qsWorkspaceMemStatus = new QuerySpec();
      // Both tables are in the FROM list but neither is selected as an object; only roleB's class
      // name and id are selected, so each row is a two-column array.
      int statusIdx = qsWorkspaceMemStatus.appendClassList(WorkspaceMemberStatus.class, false);
      int baselineIdx = qsWorkspaceMemStatus.appendClassList(BaselineMember.class, false);
      qsWorkspaceMemStatus.appendSelect(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.classname"), new int[]{baselineIdx}, false);
      qsWorkspaceMemStatus.appendSelect(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"), new int[]{baselineIdx}, false);
      // Members belong to the workspace through its checkpoint, so the checkpoint id is what roleA
      // is matched against.
      long wkId = ((ObjectIdentifier)ws.getCheckpointReference().getKey()).getId();
      qsWorkspaceMemStatus.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleAObjectRef.key.id", new long[]{wkId}), new int[]{baselineIdx});
      qsWorkspaceMemStatus.appendAnd();
      qsWorkspaceMemStatus.appendWhere(new SearchCondition(BaselineMember.class, "thePersistInfo.theObjectIdentifier.id", WorkspaceMemberStatus.class, "workspaceMemberReference.key.id"), new int[]{baselineIdx, statusIdx});
      qsWorkspaceMemStatus.appendAnd();
      qsWorkspaceMemStatus.appendWhere(new SearchCondition(WorkspaceMemberStatus.class, "featureState", "TRUE"), new int[]{statusIdx});
      if (aiParts != null) {
         qsWorkspaceMemStatus.appendAnd();
         qsWorkspaceMemStatus.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id", EPMQueryHelper.extractIds(aiParts)), new int[]{baselineIdx});
      }

      QueryResult qr = PersistenceHelper.manager.find(qsWorkspaceMemStatus);
      WTCollection aiPartsFeaturedInWorkspace = new WTArrayList();

      try {
         while(qr.hasMoreElements()) {
            // Column 0 holds the class name and column 1 the id, which the query layer returns as
            // a BigDecimal.
            Object[] oo = (Object[])((Object[])qr.nextElement());
            String classname = (String)oo[0];
            long partid = ((BigDecimal)oo[1]).longValue();
            // The stored class name is turned back into a Class to rebuild the reference; a name
            // that cannot be loaded aborts the whole call as a WTException.
            aiPartsFeaturedInWorkspace.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName(classname), partid)));
         }
      } catch (ClassNotFoundException cnfe) {
         throw new WTException(cnfe);
      }

      if (aiParts != null) {
         aiPartsFeaturedInWorkspace.connectAll(aiParts, false);
      }

      return aiPartsFeaturedInWorkspace;
   }

   /**
    * Stores one new status row with the given state for each baseline member of these objects in
    * ws's checkpoint. It does not look for existing rows; setFeatureState removes objects that
    * already have one before calling it.
    */
   protected static void insert(EPMWorkspace ws, WTCollection aiPartsToBeFeatured, boolean featureState) throws WTException, WTPropertyVetoException {
      if (!containsSupportedInstance(aiPartsToBeFeatured)) {
         return;
      }

      QuerySpec qs = getBaselineMembers(ws, aiPartsToBeFeatured);
      QueryResult qr = PersistenceHelper.manager.find(qs);
      // Each result row holds one BaselineMember id, which becomes the row's
      // workspaceMemberReference.
      ObjectReference[] bm = toObjectReferences(qr, BaselineMember.class);
      WTCollection statuses = new WTArrayList();

      for(int i = 0; i < bm.length; ++i) {
         WorkspaceMemberStatus s = WorkspaceMemberStatus.newWorkspaceMemberStatus();
         s.setWorkspaceMemberReference(bm[i]);
         s.setFeatureState(featureState);
         statuses.add(s);
      }

      // All rows are stored in one call; if no members matched, an empty collection is passed.
      PersistenceHelper.manager.store(statuses);
   }

   /**
    * Sets featureState for the given objects in ws. Existing rows are always updated; missing rows
    * are created only when setFeature is true, so clearing a feature on an object with no row
    * leaves it without one.
    */
   protected static void setFeatureState(EPMWorkspace ws, WTCollection aiPartsToBeFeatured, boolean setFeature) throws WTException, WTPropertyVetoException {
      if (!containsSupportedInstance(aiPartsToBeFeatured)) {
         return;
      }

      // Number of status rows changed by the batch update, one per member that already had a row.
      int numRows = update(ws, aiPartsToBeFeatured, setFeature);
      if (setFeature) {
         // Same filtered id list that getBaselineMembers uses, so the count is comparable with
         // numRows. Example: 5 supported parts, 3 with rows, gives numRows 3 < 5, so the 2 others
         // get inserted.
         long[] ids = EPMQueryHelper.extractIds(aiPartsToBeFeatured, SUPPORTED_CLASSES, true);
         if (numRows < ids.length) {
            // Runs after the update, so every object that already had a row now reads as featured
            // and is returned here.
            WTCollection existingEntries = getFeaturedItems(ws, aiPartsToBeFeatured);
            // Copies into a new set so removeAll does not change the caller's collection.
            WTCollection aiPartsNoEntries = new WTHashSet(aiPartsToBeFeatured);
            aiPartsNoEntries.removeAll(existingEntries);
            insert(ws, aiPartsNoEntries, setFeature);
         }
      }

   }

   /**
    * Deletes the status rows of the given objects' baseline members in ws's checkpoint through an
    * IN subselect. With a null ws the checkpoint filter is dropped and rows for these objects in
    * every checkpoint match.
    */
   protected static void delete(EPMWorkspace ws, WTCollection aiParts) throws WTException {
      if (!containsSupportedInstance(aiParts)) {
         return;
      }

      try {
         ClassTableExpression table = new ClassTableExpression(WorkspaceMemberStatus.class);
         QuerySpec qs = getBaselineMembers(ws, aiParts);
         SearchCondition sc = new SearchCondition(new ClassAttribute(WorkspaceMemberStatus.class, "workspaceMemberReference.key.id"), "IN", new SubSelectExpression(qs));
         DeleteBatchSpec dbs = new DeleteBatchSpec(table, sc);
         PersistenceServerHelper.manager.execute(dbs);
      } catch (WTPropertyVetoException pve) {
         throw new WTException(pve);
      }
   }

   /**
    * Removes status rows for baseline members being deleted along with their checkpoint. Only
    * EPMCheckpoint keys of the map are visited, and only BaselineMember instances among their
    * children are collected.
    */
   protected static void delete(WTKeyedMap deletedChildrenMap) throws WTException {
      WTSet baselineMembers = new WTHashSet();
      Iterator it = deletedChildrenMap.wtKeySet().queryKeyIterator(EPMCheckpoint.class, true);

      while(it.hasNext()) {
         QueryKey checkpointKey = (QueryKey)it.next();
         Object children = deletedChildrenMap.get(checkpointKey);
         // Values that are not collections are skipped.
         if (children instanceof WTCollection) {
            WTCollection childCollection = (WTCollection)children;
            if (childCollection.containsInstance(BaselineMember.class)) {
               baselineMembers.addAll(childCollection.subCollection(BaselineMember.class, true));
            }
         }
      }

      // No delete statement is issued when no baseline members were found.
      if (baselineMembers.size() > 0) {
         try {
            ClassTableExpression table = new ClassTableExpression(WorkspaceMemberStatus.class);
            long[] ids = EPMQueryHelper.extractIds(baselineMembers);
            WhereExpression we = EPMQueryHelper.buildExpression(WorkspaceMemberStatus.class, "workspaceMemberReference.key.id", ids);
            DeleteBatchSpec dbs = new DeleteBatchSpec(table, we);
            PersistenceServerHelper.manager.execute(dbs);
         } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
         }
      }

   }

   /**
    * Returns the configured maximum object count, or -1 for no limit. Missing, blank, negative or
    * unparsable values all give -1; for example " 250 " gives 250, "-5" gives -1 and "abc" prints
    * a stack trace and gives -1. Zero is kept, so any non-empty checkpoint then exceeds it.
    */
   protected static int getWorkspaceSizeLimit() throws WTException {
      int limit = -1;

      try {
         String pref = (String)PreferenceHelper.service.getValue("wt.cad.workspace.maxNumberOfObjects", "WINDCHILL");
         if (pref != null) {
            pref = pref.trim();
            if (!pref.isEmpty()) {
               limit = Integer.parseInt(pref);
               if (limit < 0) {
                  limit = -1;
               }
            }
         }
      } catch (NumberFormatException nfe) {
         nfe.printStackTrace();
         limit = -1;
      }

      return limit;
   }

   /**
    * Checks each EPMWorkspace in the collection against the limit. The map from checkpoint
    * reference to workspace lets the error name the workspace without navigating links again.
    */
   protected static void validateWorkspaceSize(WTCollection checkpoints) throws WTException {
      int maxsize = getWorkspaceSizeLimit();
      if (maxsize != -1 && !checkpoints.isEmpty()) {
         WTCollection refs = new WTHashSet();
         WTValuedMap map = new WTValuedHashMap();
         Iterator iter = checkpoints.persistableIterator(EPMWorkspace.class, true);

         while(iter.hasNext()) {
            EPMWorkspace wk = (EPMWorkspace)iter.next();
            ObjectReference cpref = wk.getCheckpointReference();
            refs.add(cpref);
            map.put(cpref, wk);
         }

         validateWorkspaceCheckpointSize(refs, maxsize, map);
      }
   }

   /**
    * Variant for bare checkpoint references; the null map makes getAssociatedWorkspaces navigate
    * to the owning workspaces.
    */
   protected static void validateWorkspaceCheckpointSize(WTCollection checkpointRefs) throws WTException {
      int maxsize = getWorkspaceSizeLimit();
      validateWorkspaceCheckpointSize(checkpointRefs, maxsize, (WTValuedMap)null);
   }

   /**
    * Returns normally when there is no limit, no input or no checkpoint above the limit; otherwise
    * throws one exception holding an error element per affected workspace.
    */
   private static void validateWorkspaceCheckpointSize(WTCollection checkpointRefs, int maxsize, WTValuedMap map) throws WTException {
      if (maxsize != -1 && !checkpointRefs.isEmpty()) {
         WTCollection restrictedCheckpoints = getLargeCheckpoints(checkpointRefs, maxsize);
         if (!restrictedCheckpoints.isEmpty()) {
            WTCollection restrictedWorkspaces = getAssociatedWorkspaces(restrictedCheckpoints, map);
            Collection nonOverrideableList = new ArrayList();
            Iterator it = restrictedWorkspaces.persistableIterator();

            while(it.hasNext()) {
               EPMWorkspace ws = (EPMWorkspace)it.next();
               // Message arguments are the workspace name and the limit.
               Object[] wsInfo = new Object[]{ws.getName(), maxsize};
               WTMessage nonOverrideableMsg = new WTMessage("wt.epm.util.EPMResource", EPMResource.WORKSPACE_SIZE_EXCEEDED, wsInfo);
               nonOverrideableList.add(new EPMErrorElement(ws, nonOverrideableMsg));
            }

            throw new EPMNonOverrideableConflictException(nonOverrideableList);
         }
      }
   }

   /**
    * Finds the workspaces for the given checkpoints, either by key lookup in the supplied map or
    * by navigating the WorkspaceCheckpoint links through the workspace role and merging every
    * result set.
    */
   private static WTCollection getAssociatedWorkspaces(WTCollection checkpointRefs, WTValuedMap map) throws WTException {
      WTCollection workspaces = new WTHashSet();
      if (map != null) {
         Iterator it = checkpointRefs.queryKeyIterator();

         while(it.hasNext()) {
            workspaces.add(map.getQueryKey((QueryKey)it.next()));
         }
      } else {
         Iterator it = EPMStructureHelper.service.navigate(checkpointRefs, WorkspaceCheckpoint.class, "workspace", null, true).values().iterator();

         while(it.hasNext()) {
            WTCollection items = (WTCollection)it.next();
            workspaces.addAll(items);
         }
      }

      return workspaces;
   }

   /**
    * Returns the keys of checkpoints holding more than maxsize counted members. EPMSepFamilyTable
    * members are not counted, and "no descendants" keeps subclass tables out of the count. With
    * maxsize 100, a checkpoint of 101 counted members is returned and one of exactly 100 is not.
    */
   private static WTCollection getLargeCheckpoints(WTCollection checkpointRefs, int maxsize) throws WTException {
      Map allIds = new HashMap();
      Iterator it = checkpointRefs.queryKeyIterator();

      while(it.hasNext()) {
         // The keys are cast to ObjectIdentifier, and their ids are stored so that result ids can
         // be mapped back to the caller's keys.
         ObjectIdentifier oid = (ObjectIdentifier)it.next();
         allIds.put(oid.getId(), oid);
      }

      // maxsize is an int, so concatenating it into the query text yields a plain number.
      Query query = new Query("select a.roleAObjectRef.key.id from " + BaselineMember.class.getName() + " no descendants a " + "where a.roleAObjectRef.key.id in (:checkpointIds) " + "and a.roleBObjectRef.key.classname <> 'wt.epm.familytable.EPMSepFamilyTable' " + "group by a.roleAObjectRef.key.id " + "having count(*) > " + maxsize);
      query.setParam("checkpointIds", checkpointRefs);
      QueryResult qr = query.execute();
      if (qr.size() <= 0) {
         return CollectionsHelper.EMPTY_COLLECTION;
      } else {
         WTCollection retdata = new WTHashSet();

         while(qr.hasMoreElements()) {
            Object[] row = (Object[])((Object[])qr.nextElement());
            // The grouped id comes back as a BigDecimal and is looked up through its long value.
            long id = ((BigDecimal)row[0]).longValue();
            retdata.add((QueryKey)allIds.get(id));
         }

         return retdata;
      }
   }

   /**
    * Sets featureState on every status row whose member id is in the baseline member subselect and
    * returns the row count reported by the batch update.
    */
   private static int update(EPMWorkspace ws, WTCollection aiPartsToBeFeatured, boolean featureState) throws WTException, WTPropertyVetoException {
      ClassTableExpression table = new ClassTableExpression(WorkspaceMemberStatus.class);
      UpdateColumnExpression u = new UpdateColumnExpression(new ClassAttribute(WorkspaceMemberStatus.class, "featureState"), new ConstantExpression(new Boolean(featureState)));
      QuerySpec qs = getBaselineMembers(ws, aiPartsToBeFeatured);
      SearchCondition sc = new SearchCondition(new ClassAttribute(WorkspaceMemberStatus.class, "workspaceMemberReference.key.id"), "IN", new SubSelectExpression(qs));
      UpdateBatchSpec ubs = new UpdateBatchSpec(table, sc, new UpdateColumnExpression[]{u});
      return PersistenceServerHelper.manager.execute(ubs);
   }

   /**
    * Builds a query selecting BaselineMember ids for the supported objects in the collection,
    * limited to ws's checkpoint when ws is not null. It is used both as a subselect and as a
    * direct query.
    */
   private static QuerySpec getBaselineMembers(EPMWorkspace ws, WTCollection aiPartsToBeFeatured) throws WTException {
      QuerySpec qs = new QuerySpec();
      qs.appendClassList(BaselineMember.class, false);
      // The class list holds a single entry, so its index is 0.
      int baselineIdx = 0;
      qs.appendSelect(new ClassAttribute(BaselineMember.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{baselineIdx}, false);
      if (ws != null) {
         long wkId = ((ObjectIdentifier)ws.getCheckpointReference().getKey()).getId();
         qs.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleAObjectRef.key.id", new long[]{wkId}), new int[]{baselineIdx});
         qs.appendAnd();
      }

      qs.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id", EPMQueryHelper.extractIds(aiPartsToBeFeatured, SUPPORTED_CLASSES, true)), new int[]{baselineIdx});
      try {
         qs.setDescendantsIncluded(false, baselineIdx);
      } catch (WTPropertyVetoException pve) {
         // descendants stay included if the veto is raised
      }
      return qs;
   }

   /**
    * Builds BaselineMember references from the id in column 0 of each row, into an array sized
    * from qr.size() before iterating.
    */
   private static ObjectReference[] toObjectReferences(QueryResult qr, Class c) throws WTException {
      ObjectReference[] returnVal = new ObjectReference[qr.size()];

      int idx = 0;
      while(qr.hasMoreElements()) {
         Object[] oo = (Object[])((Object[])qr.nextElement());
         long id = ((BigDecimal)oo[0]).longValue();
         ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(BaselineMember.class, id);
         returnVal[idx++] = ObjectReference.newObjectReference(oid);
      }

      return returnVal;
   }

   /**
    * Like the other overload but with no checkpoint filter and with ids taken from every object in
    * the collection, not just supported classes.
    */
   private static QuerySpec getBaselineMembers(WTCollection aiPartsToBeFeatured) throws WTException {
      QuerySpec qs = new QuerySpec();
      qs.appendClassList(BaselineMember.class, false);
      int baselineIdx = 0;
      qs.appendSelect(new ClassAttribute(BaselineMember.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{baselineIdx}, false);
      qs.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id", EPMQueryHelper.extractIds(aiPartsToBeFeatured)), new int[]{baselineIdx});
      try {
         qs.setDescendantsIncluded(false, baselineIdx);
      } catch (WTPropertyVetoException pve) {
         // descendants stay included if the veto is raised
      }
      return qs;
   }

   /**
    * True as soon as any element is an instance of a supported class. The loop's update step tests
    * the current class before incrementing, and the condition stops it at the first match.
    */
   private static boolean containsSupportedInstance(WTCollection collection) throws WTException {
      boolean found = false;

      for(int i = 0; i < SUPPORTED_CLASSES.length && !found; found = found || collection.containsInstance(SUPPORTED_CLASSES[i]), ++i) {
      }

      return found;
   }
}
