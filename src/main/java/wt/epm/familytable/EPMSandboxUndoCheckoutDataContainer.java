/*
 * Carries out the family-table side of undoing a sandbox checkout of EPM documents. The
 * constructor does all the setup. It reads documents queued for removal from the transaction's
 * global map and works out which family tables will have no members left in the sandbox. It then
 * unlinks sandbox-created members from those tables and points the contained-in links of remaining
 * new iterations at their predecessors. rollbackFamilyTables is the later step that undoes the
 * checkout of those tables and deletes their leftover iterations. The inner operation adapter,
 * installed by setMode for this mode, supplies the undo-checkout conflict rules and registers
 * family tables reached through documents that become standalone.
 */
package wt.epm.familytable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharingConflictType;
import wt.inf.sharing.SharingResolutionType;
import wt.pom.Transaction;
import wt.sandbox.SandboxConstants;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlConflictType;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlResolutionType;

/**
 * Used when implementing Sandbox "UndoCheckout" command.
 */
public class EPMSandboxUndoCheckoutDataContainer extends EPMNewIterationDataContainer {

   /**
    * Passed to the super constructor and matched in setMode, where it installs
    * icSandboxUndoCheckoutOperationAdapter; any other mode falls through to the superclass.
    */
   public static final int MODE_SANDBOX_UNDO_CHECKOUT = 3;

   /**
    * Filled by queryFamilyTableIdsToDie and extended in initSandboxUndoCheckoutCollections; it
    * stays null when the constructor receives no iterations, which rollbackFamilyTables checks
    * for.
    */
   Collection<Number> m_familyTablesIdsToDie = null;            //IDs of FTs to go out of linked list and become dead FTs in the SB
   /**
    * Holds ObjectIdentifiers, not inflated documents, so readers iterate it with
    * persistableIterator.
    */
   WTCollection m_otherFamilyMembersToBeRemoved = null;        //EPMDocuments

   //family tables passed to the constructor
   WTCollection m_initFamilyTables = new WTArrayList();

   /**
    * Constructor for EPMSandboxUndoCheckoutDataContainer
    * @param parentContainerRef - sandbox container ref
    * @param docsToCheckOut - map docsToCheckOut (masters to iterations)
    * @param familyTables - family tables to add/check out to/in context
    */
   public EPMSandboxUndoCheckoutDataContainer(WTContainerRef parentContainerRef, WTValuedMap docsToCheckOut,
                                              Collection familyTables) throws WTException {
      // The superclass receives only the keys of the map, while the values (the iterations) are
      // used after it returns.
      super(parentContainerRef, docsToCheckOut.wtKeySet(), familyTables, MODE_SANDBOX_UNDO_CHECKOUT);
      m_initFamilyTables.addAll(familyTables);
      // Must be set before initSandboxUndoCheckoutCollections runs, because
      // queryFamilyTableIdsToDie and makeNewFamilyMembersStandalone both read this collection.
      m_otherFamilyMembersToBeRemoved = getOtherFamilyMembersToBeRemovedFromSB(docsToCheckOut.wtKeySet());
      initSandboxUndoCheckoutCollections(docsToCheckOut.wtValues());
   }

   /** Fills m_familyTablesIdsToDie and updates the contained-in links of family table
    *  members that are taken back from their predecessors.
    * @param newDocs
    * @throws WTException
    */
   private void initSandboxUndoCheckoutCollections(WTCollection newDocs) throws WTException {
      // An empty input leaves every collection as initialised, including a null
      // m_familyTablesIdsToDie.
      if (newDocs.isEmpty()) return;                               //nothing to do
      // Has to run first: it returns a non-null set, which makeNewFamilyMembersStandalone and the
      // query guards below rely on.
      m_familyTablesIdsToDie = queryFamilyTableIdsToDie();
      //      prepare original docs
      WTHashSet originals = new WTHashSet();
      for (Iterator origins = newDocs.persistableIterator(EPMDocument.class, true);
           origins.hasNext(); ) {
         originals.add(((EPMDocument) origins.next()).getMasterReference());
      }
      //query for family tables of new family table members
      Query query = new Query(
         "SELECT distinct cl.bid " +
            "FROM wt.epm.EPMDocument modified_doc " +
            "   , wt.sandbox.SandboxCheckoutLink col " +
            "   , ( modified_doc, wt.epm.structure.EPMContainedIn cl, )" +
            "WHERE col.aid IN (:originals) " +
            "  AND col.bbid = modified_doc.iterationInfo.branchId " +
            "  AND modified_doc.iterationInfo.predecessor.key.id != col.aid ");
      query.setUseAuthorization(false);
      query.setParam("originals", newDocs);
      // Each returned id is a family table linked to a sandbox iteration on a checked-out branch
      // whose predecessor is not the checkout link's source document, so these tables are marked
      // to die as well.
      List ids = query.executeList("cl.bid");
      m_familyTablesIdsToDie.addAll(ids);
      //standaloning closure
      makeNewFamilyMembersStandalone();
      //query for new family table member which becomes "not new" after undo checkout (i.e.to update
      //link contained-in for this new already not new EPMDocument to make it member of family table again)
      String query_ = "select  link_predecessor, link "
         + "from wt.epm.EPMDocument d_predecessor,"
         + "      wt.epm.structure.EPMContainedIn link_predecessor,"
         + "\t     (wt.epm.EPMDocument d,"
         + "          wt.epm.structure.EPMContainedIn link,"
         + "            wt.epm.familytable.EPMSepFamilyTable ft) "
         + "where"
         + "         link_predecessor.id in"
         + " ( select max(l.id)"
         + "                                  from wt.epm.structure.EPMContainedIn l"
         + "                                  where l.aid = d_predecessor.id ) "
         + " and d.iterationInfo.predecessor.key.id = d_predecessor.id  "
         + " and d_predecessor.iterationInfo.branchId != d.iterationInfo.branchId  "
         + " and d_predecessor.id in (:ids)  "
         + " and d.containerReference.key.id = :sandboxId ";
         // The "ft not in" clause is appended under the same condition that sets the ft parameter
         // further down, so the two checks must change together or the query gets an unbound or
         // missing parameter.
         if( (m_familyTablesIdsToDie!= null) && !m_familyTablesIdsToDie.isEmpty())
          query_ += " and ft not in (:ft) ";
      Query query1 = new Query(query_);
      query1.setParam("ids", newDocs);
      if( (m_familyTablesIdsToDie!= null) && !m_familyTablesIdsToDie.isEmpty())
          query1.setParam("ft", m_familyTablesIdsToDie);
      query1.setParam("sandboxId", getContainerRef().getKey());
      query1.setUseAuthorization(false);
      // Each row is an Object[] pairing the predecessor's newest contained-in link (the max id
      // among its links) with the sandbox iteration's own link, limited to family tables that are
      // not dying.
      Collection c = query1.executeList();
      if (!c.isEmpty()) {
         //point the sandbox contained-in links at the predecessor documents
         for (Iterator contained_in_it = c.iterator(); contained_in_it.hasNext(); ) {
            Object[] containerLinks = (Object[]) contained_in_it.next();
            // For example, if sandbox iteration D links to table T and its predecessor P's newest
            // link has P as role A, the sandbox link is changed to run from P to T.
            updateContainedInLink((EPMContainedIn) containerLinks[0], (EPMContainedIn) containerLinks[1]);
         }
         // updateContainedInLink only edits links in memory; they are written in this single batch
         // update.
         PersistenceServerHelper.manager.update(m_updateContainedInLinks);
      }
   }

   /**
    * Instance field initialisers run right after the super constructor returns, so this set
    * already exists when the constructor body calls initSandboxUndoCheckoutCollections; it is
    * never cleared.
    */
   WTCollection m_updateContainedInLinks = new WTHashSet();

   private void updateContainedInLink(EPMContainedIn predecessorParentLink,
                                      EPMContainedIn sbParentLinkToUpdate) throws WTException {
      //update the roleAObject and collect the link for re-persisting
      sbParentLinkToUpdate.setRoleAObject(predecessorParentLink.getRoleAObject());
      // A set, so a link that appears in several result rows is updated once.
      m_updateContainedInLinks.add(sbParentLinkToUpdate);
   }

   //See m_otherFamilyMembersToBeRemoved
   private WTCollection getOtherFamilyMembersToBeRemovedFromSB(WTCollection familyMembersInTheSandbox)
      throws WTException {
      // Documents queued for removal are shared through the transaction's global map under the
      // sandbox remove key rather than passed in as arguments.
      WTCollection familyMembersDeselectedForRemove =
         (WTCollection) Transaction.getGlobalMap().get(
            SandboxConstants.SANDBOX_REMOVE_OBJECTS_KEY);
      // With nothing queued there are no other family members to handle, so later callers get an
      // empty collection, never null.
      if (null == familyMembersDeselectedForRemove)
         return new WTArrayList();
      WTSet familyMembersOriginalObjects =
         new WTHashSet(familyMembersDeselectedForRemove.subCollection(EPMDocument.class));
      //exclude the documents being undone
      familyMembersOriginalObjects.removeAll(familyMembersInTheSandbox);
      WTCollection objectToRemove = new WTArrayList();
      if (!familyMembersOriginalObjects.isEmpty()) {
         // Selects queued documents that belong to a family table with the same master as a table
         // holding one of the documents being undone.
         Query query = new Query(
            "select distinct other_doc.id " +
               " from (wt.epm.EPMDocument d," +
               "            wt.epm.structure.EPMContainedIn link," +
               "              wt.epm.familytable.EPMSepFamilyTable ft)," +
               "        (wt.epm.EPMDocument other_doc," +
               "             wt.epm.structure.EPMContainedIn link1," +
               "               wt.epm.familytable.EPMSepFamilyTable ft1) " +
               " where ft.mid = ft1.mid " +
               "   and d in (:docsToUnCheckout) " +
               "   and other_doc in (:otherDocsToBeRemoved) ");
         query.setParam("docsToUnCheckout", familyMembersInTheSandbox);
         query.setParam("otherDocsToBeRemoved", familyMembersOriginalObjects);
         query.setUseAuthorization(false);
         for(Iterator pids=query.executeList("other_doc.id").iterator();pids.hasNext();) {
            Number pid=(Number)pids.next();
            // Results are wrapped as ObjectIdentifiers, so the documents are not inflated here.
            objectToRemove.add(ObjectIdentifier.newObjectIdentifier(EPMDocument.class,
                                                              pid.longValue()));
         }
      }
      return objectToRemove;
   }

   private void makeNewFamilyMembersStandalone() throws WTException {
       WTCollection ids = new WTArrayList();
       for(Iterator it = m_otherFamilyMembersToBeRemoved.persistableIterator(); it.hasNext();){
           EPMDocument document = (EPMDocument) it.next();
           // Only members created in the sandbox are unlinked; members brought in from outside
           // keep their links.
           if( EPMContainerHelper.isCreatedInSandbox(document))
               ids.add(document);
       }
       // Reads m_familyTablesIdsToDie without a null check, so it must run after
       // queryFamilyTableIdsToDie has set it.
       if(ids.isEmpty() || m_familyTablesIdsToDie.isEmpty()) return;
       // Matches every iteration on the same branch as each sandbox-created member, so links of
       // older iterations to dying tables are found too.
       Query query = new Query(
          "select d.id, cl " +
             " from wt.epm.EPMDocument d," +
             "        wt.epm.EPMDocument d0," +
             "        (d, wt.epm.structure.EPMContainedIn cl, ) " +
             " where d0 in (:ids) " +
             "   and cl.bid in (:familyTablesIdsToDie) " +
             "   and d0.iterationInfo.branchId = d.iterationInfo.branchId ");
      query.setParam("ids", ids);
      query.setParam("familyTablesIdsToDie", m_familyTablesIdsToDie);
      query.setUseAuthorization(false);
      Collection queryResult = query.executeList();
      if(!queryResult.isEmpty()){
          WTHashSet toDelete = new WTHashSet(queryResult.size());
          for(Iterator it = queryResult.iterator(); it.hasNext();){
              Object[] doc = (Object[])it.next();
              toDelete.add((EPMContainedIn)doc[1]);
          }
          // Deleting these contained-in links leaves those documents standalone in the sandbox.
          PersistenceHelper.manager.delete(toDelete);
      }
   }

   /**
    * Returns the IDs of the family tables that have no members in the sandbox
    * other than the affected documents.
    * @throws WTException
    */
   private Collection queryFamilyTableIdsToDie() throws WTException {
      Collection ids = new HashSet();
      // Without family tables nothing can die, and an empty mutable set is returned so callers can
      // add to it.
      if ((m_familyTables == null) || m_familyTables.isEmpty()) return ids;
      assert (m_allDocs != null) && !m_allDocs.isEmpty() : "Empty list of documents: It should never happened";
      //get the list of alldocs + otherfamily members
      WTCollection allDoc = new WTArrayList(m_allDocs);
      // Other family members being removed count as leaving the sandbox as well, so their links do
      // not keep a table alive.
      allDoc.addAll(m_otherFamilyMembersToBeRemoved);
      //get IDs of the family tables
      for (Iterator fts = ((Collection<EPMSepFamilyTable>) m_familyTables).iterator(); fts.hasNext(); ) {
         // Ids are stored as BigDecimal; removeAll below matches by equals, so a query id only
         // removes an entry when it is an equal object of the same type.
         ids.add(new BigDecimal((((EPMSepFamilyTable) fts.next()).getPersistInfo()).getObjectIdentifier().getId()));
      }
      WTHashSet originals = new WTHashSet();
      for (Iterator origins = allDoc.persistableIterator(EPMDocument.class, true);
           origins.hasNext(); ) {
         originals.add(((EPMDocument) origins.next()).getMasterReference());
      }
      // Finds tables in the candidate list that still have a contained-in link from some sandbox
      // document whose master is not among the departing ones.
      String query_ = "SELECT distinct link.bid " +
                         " FROM (wt.epm.EPMDocument d," +
                         "          wt.epm.structure.EPMContainedIn link, ) " +
                         " WHERE d.containerReference.key.id = :sandboxId " +
                         "   and link.bid IN (:allFT) ";
      // The master filter is added only when there are masters, and the parameter is set under the
      // same test.
      if (!originals.isEmpty())
            query_ += " and d.mid NOT IN (:masters)";
      Query query = new Query(query_);
      //exclude family tables still used by other documents in the sandbox
      query.setParam("allFT",ids);
      if(!originals.isEmpty())
            query.setParam("masters",originals);
      query.setParam("sandboxId",getContainerRef().getKey());
      query.setUseAuthorization(false);
      // For example, with candidates {10, 20} and a remaining sandbox document still linked to 20,
      // the query returns 20 and the method returns {10}.
      ids.removeAll(query.executeList("link.bid"));
      return ids;
   }

   /**
    * Called separately from the constructor; the checkout is undone first, and then whatever
    * iterations of the dying tables still exist are deleted.
    */
   public void rollbackFamilyTables() throws WTException {
      if(m_familyTablesIdsToDie!=null && !m_familyTablesIdsToDie.isEmpty()){
        uncheckoutFTs();
        deleteFTsIterations();
      }
   }

   private void uncheckoutFTs() throws WTException {
     assert m_familyTablesIdsToDie!=null && !m_familyTablesIdsToDie.isEmpty();
     // Selects the latest iterations of dying tables that have a sandbox checkout link on their
     // branch, skipping any whose branch in this container also holds an iteration outside the
     // dying set.
     Query query = new Query(
           "select ft.id from wt.epm.familytable.EPMSepFamilyTable ft, wt.sandbox.SandboxCheckoutLink l "
              +" where ft.id in (:ids) and ft.iterationInfo.latest=true and"
              +"        l.bbid=ft.iterationInfo.branchId and" +
                 "    not exists(select 'dummy'" +
                 "              from wt.epm.familytable.EPMSepFamilyTable ft1" +
                 "              where ft.mid=ft1.mid and" +
                 "                    ft.containerReference.key.id = ft1.containerReference.key.id and" +
                 "                   ft.iterationInfo.branchId=ft1.iterationInfo.branchId and" +
                 "                    ft1 not in (:ids)" +
                 "             )");
        query.setParam("ids", m_familyTablesIdsToDie);
        //undo checkout
        WTHashSet  fts = new WTHashSet();
        for(Iterator it=query.executeList("ft.id").iterator();it.hasNext();){
            Number fid=(Number)it.next();
            fts.add(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,
                                                   fid.longValue()));
        }
        try{

            // The returned set holds the tables whose checkout could not be undone; they are
            // handed on so that empty ones can be deleted.
            Set canNotUndoCheckout = SandboxHelper.service.undoCheckout(fts,true);
            deleteDummyFTAfterUndoCheckout( canNotUndoCheckout );
        }
        catch(WTPropertyVetoException e){
            // The veto exception is wrapped so the method keeps its single WTException signature.
            throw new WTException(e);
        }
   }

    private void deleteFTsIterations() throws WTException {
        assert m_familyTablesIdsToDie!=null && !m_familyTablesIdsToDie.isEmpty();
        // Runs again after undoCheckout so that only tables that still exist are passed to
        // deleteIterations.
        Query query = new Query(
              "select ft.id from wt.epm.familytable.EPMSepFamilyTable ft where ft.id in (:ids)");
           query.setParam("ids", m_familyTablesIdsToDie);
           //delete iterations
           WTHashSet  fts = new WTHashSet();
           for(Iterator it=query.executeList("ft.id").iterator();it.hasNext();){
               Number fid=(Number)it.next();
               fts.add(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,
                                                     fid.longValue()));
           }
           if(!fts.isEmpty()){
               try{
                   // The conflict resolution allows deletion of the latest iteration, which would
                   // otherwise be reported as a conflict.
                   VersionControlHelper.service.deleteIterations(
                    fts, new ConflictResolution[] {new ConflictResolution(VersionControlConflictType.LATEST_ITERATION_DELETE, VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE)});
               }
               catch(WTPropertyVetoException e){
                   throw new WTException(e);
               }
           }
    }

   /**
    * always false
    * @return boolean
    */
   @Override
   public boolean isReadyToCopyFamilyTables() {
      // Returns false for every call.
      return false;     // This class does not copy family tables.
   }

   /**
    * Family tables should not be copied for the given operation.
    * @return boolean
    * @throws WTException
    */
   public boolean isNeedToCopyFamilyTables() throws WTException {
      return false;     // This class does not copy family tables.
   }

   public void copyFamilyTables() throws WTException {
      // Copying family tables is not supported in undo-checkout mode; any call fails.
      throw new WTException("Unsupported operation");
   }

   /**
    * @param mode
    * @throws WTException
    */
   @Override
   public void setMode(int mode) throws WTException {
      switch (mode) {
         case MODE_SANDBOX_UNDO_CHECKOUT:
            // This assertion only runs when Java assertions are enabled.
            assert getContainerRef() != null : "Sandbox Container must be specified";
            setOperationAdapter(new icSandboxUndoCheckoutOperationAdapter());
            break;
         default:
            super.setMode(mode);
            break;
      }
   }

   /**
    * Deletes the family tables of the passed collection that have no
    * contained-in links.
    *
    * @param canNotUndoCheckoutFromSB
    * @throws WTException
    */
   private void deleteDummyFTAfterUndoCheckout(Set canNotUndoCheckoutFromSB) throws WTException{
     if ((canNotUndoCheckoutFromSB != null) && !canNotUndoCheckoutFromSB.isEmpty()){
       // Selects tables from the input set that no contained-in link points at.
       Query query = new Query(
           "select dummyFT.id " +
             " from wt.epm.familytable.EPMSepFamilyTable dummyFT " +
             " where dummyFT in (:fts)" +
             "        and not exists( select 'aa'" +
             "                      from wt.epm.structure.EPMContainedIn cl"+
             "                      where   cl.bid=dummyFT.id )");
       query.setParam("fts", canNotUndoCheckoutFromSB);
       query.setUseAuthorization(false);
       Collection ids = query.executeList("dummyFT.id");
       if( (ids!= null) && (ids.size() > 0)){
         WTSet versions = new WTHashSet();
         for ( Iterator iterator = ids.iterator(); iterator.hasNext();)
           versions.add(new ObjectIdentifier(EPMSepFamilyTable.class,((Number) iterator.next()).longValue()));
         if(!versions.isEmpty()){
           ConflictResolution[] resolutions = new ConflictResolution[] { new ConflictResolution(SharingConflictType.PROJECT_SHARE_DELETE,
               SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE, versions  )};
           // The project-share delete resolution is registered for exactly these versions before
           // the delete, so that the delete goes ahead when those tables are shared.
           ConflictServerHelper.setInputConflictResolutions(resolutions);
           PersistenceHelper.manager.delete(versions);
         }
       }
     }
   }

   public class icSandboxUndoCheckoutOperationAdapter extends
      icSandboxCheckinOperationAdapter {

      icSandboxUndoCheckoutOperationAdapter() throws WTException {
          super();
          // Conflicts found in this mode are reported as non-overridable sandbox undo-checkout
          // exceptions.
          m_conflicts = new EPMNonoverridableConflicts(
                 EPMNonoverridableConflicts.SandboxUndoCheckoutException.class);

      }

      @Override
      public int getMode() {
         return MODE_SANDBOX_UNDO_CHECKOUT;
      }

      @Override
      protected boolean isConflictIfMasterFromOriginalList() { return false; }

      @Override
      protected boolean isPartialFTOperationAllowed() { return true;}

      /**
       * Intentionally does nothing here.
       */
      @Override
      protected void processStandaloned() throws WTException {}

      //initial family tables plus the family tables to die
      @Override
      protected WTCollection getFTsForConflictCheck() throws WTException {
          // Starts from the tables given to the constructor and adds the dying ones by identifier;
          // the set drops duplicates.
          WTSet fts = new WTHashSet(m_initFamilyTables);
          for (Iterator it = m_familyTablesIdsToDie.iterator(); it.hasNext(); ) {
              Number id = (Number)it.next();
              fts.add(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,
                                                     id.longValue()));
          }
          return fts;
      }

      @Override
      public void registerMoreFamilyTables(Collection family_tables, boolean originalOnly) throws WTException {
         //remove from family documents memebers become standalone in SB
         if (!family_tables.isEmpty()) {
            //found update family tables form original
            Query query=new Query(
               "select link.bid, orphan_doc.id " +
                  " from wt.epm.EPMDocument orphan_doc," +
                  "       ( wt.epm.EPMDocument d," +
                  "            wt.epm.structure.EPMContainedIn link," +
                  "               wt.epm.familytable.EPMSepFamilyTable ft ) " +
                  " where d.iterationInfo.branchId = orphan_doc.iterationInfo.branchId " +
                  "   and d.mid = orphan_doc.mid " +
                  "   and orphan_doc in (:orphanDocIds) " +
                  "   and ft.containerReference.key.id = :sandboxId ");
            query.setParam("sandboxId", getContainerRef().getKey());
            query.setParam("orphanDocIds", family_tables);
            query.setUseAuthorization(false);
             // Each row pairs a sandbox family table id with an input document that shares its
             // master and branch with a document linked to that table.
             Collection qResult = query.executeList();
             if((qResult!= null) && !qResult.isEmpty()){
              WTHashSet set = new WTHashSet();
               for ( Iterator iterator = qResult.iterator(); iterator.hasNext();) {
                  Object[] objects = (Object[]) iterator.next();
                  Long id = new Long(((Number) objects[0]).longValue());
                  //select case: if it is iterated model link to family table(but predecessor still has an link to another FT)
                  //then avoid this(original) family table from select space
                  if(! originalOnly || ! m_originalIdToTargetFT.containsKey(id)){
                     m_originalIdToTargetFT.put(id, null);
                     set.add(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,
                                                            (id).longValue()));
                  }
                  // The input collection is changed in place: the matched document's id, as a
                  // Long, is removed from the caller's collection.
                  family_tables.remove(new Long((((Number)objects[1]).longValue())));
               }
               if (!set.isEmpty()) {
                  // The identifiers are inflated so that full EPMSepFamilyTable objects are added
                  // to m_familyTables.
                  set.inflate();
                  m_familyTables.addAll(set.persistableCollection());
               }
            }
         }
         assert !conflictCheck(family_tables) : "Family Table Conflicts";
         setPossibleUnregisteredFTFlag(false);
      }

      protected wt.epm.familytable.EPMSepFamilyTable copyFamilyTable(
            wt.epm.familytable.EPMSepFamilyTable family_table, Map refMap) throws WTException {
         // Copying is not supported for undo checkout, matching copyFamilyTables in the outer
         // class.
         throw new WTException("Unsupported operation");
      }

   }

}
