/*
 * Gathers the objects that an undo checkout must revert and works out what happens to the separate
 * family tables that their working copies belong to. The constructor sorts the input into objects
 * to undo, working-copy documents to check, and family tables that must be undone ("to die") or
 * stay checked out. The stay set then decides which original ContainedIn links and columns are
 * copied back. isFamilyTableConflicts reports members left behind in family tables, either as
 * conflicts or, during a delete, as ids stored in the method context for later re-verification.
 * rollbackFamilyTables undoes the doomed family tables and copies the saved links back, using the
 * sets built at construction.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyCopyForwardHelper;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class EPMUndoCheckoutDataContainer{

  
  /**
   * Workables that are checked out or private working copies, plus checked-out init family tables;
   * filled only by initCollections.
   */
  List m_toUndoCheckout;
  
 
  /**
   * Family tables passed to the constructor; they are kept out of the die/stay sorting and are
   * instead checked for left-behind members in isFamilyTableConflicts.
   */
  WTCollection m_initFamilyTables = new WTArrayList();
  

  
  /**
   * ObjectIdentifiers of family tables linked to the checked documents that have no other modified
   * or new member, so rollbackFamilyTables undoes their checkout.
   */
  WTHashSet m_familyTablesToDie = new WTHashSet();
  
  
  /**
   * Long ids of family tables that still hold another modified or newly created member; a
   * non-empty set is required before the second conflict query and the copy-back map are built.
   */
  Collection m_ftToStayIds = new HashSet();
  
  
  /**
   * Maps each original ContainedIn link to its copy onto a staying family table; consumed by
   * copyBackContainedInLinks.
   */
  WTValuedHashMap m_copyContainedInLinks = new WTValuedHashMap();
  
 
  /**
   * Maps a Long column id of a predecessor family table to the same-named column of the staying
   * family table, passed with the link map to the copy-back helper.
   */
  Map m_oldColumnIdToNewColumnsMap = new HashMap();
    
  
  /**
   * Set only by setDocOriginals; checkPossibleIncompatibleFTConflict skips its check while this is
   * null or empty.
   */
  WTCollection m_docOriginals = null;
  /**
   * Target workspace; when null and no restore is expected, killFamilyTablesToDie looks up the
   * workspace each family table is checked out to.
   */
  private EPMWorkspace m_ws = null;
  
  /**
   * EPMDocument working copies from the input; stays null when there are none, which every reader
   * checks before querying.
   */
  private Collection m_toFamilyTableCheck = null;
  
  
  private EPMNonoverridableConflicts m_conflicts;
  
  
  /**
   * True when an input object is in TO_DELETED or PRIVATE_TO_DELETED state, or the method context
   * already carries the reverify collection; it routes found conflicts to the context instead of
   * m_conflicts.
   */
  private boolean m_isUncheckoutWithinDelete = false;
  
  
  private boolean m_isAddToWSExpectedAfterUnCheckout = false;
  

  /**
   * Replaced in validateCompatibilityConflicts by the document ids that hit a family table
   * incompatibility.
   */
  WTSet m_docsNotToBeRestoredInWs = new WTHashSet();
  
  /**
   * Attribute path to the id of the iteration an object was derived from, used to find the
   * original links.
   */
  private static String DERIVED_FROM_ID = "iterationInfo.derivedFrom.key.id";
  
  
  /**
   * Method context key under which a WTCollection of ObjectIdentifiers is shared across calls
   * during a delete; its presence alone puts later containers into delete mode.
   */
  public static String UNCHECKOUT_CONFLICTS_TO_REVERIFY_ON_DELETE = EPMUndoCheckoutDataContainer.class.getName() + ".ConflictsToReverifyOnDelete";

  /**
   * Builds all working sets at once; the input may mix documents and other workables, and
   * initFamilyTables may be null or empty.
   */
  public EPMUndoCheckoutDataContainer(Collection to, WTCollection initFamilyTables) throws WTException{
    m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.UndoCheckoutException.class);
    initCollections(to, initFamilyTables);
  }
  
 
  private void initCollections(Collection to, WTCollection initFamilyTables) throws WTException {
    
    m_toUndoCheckout = new ArrayList();
    
   
    // Each persistable from the input is cast to Workable, so the input must hold only workables.
    Iterator iter = EPMHelper.persistableIterator(to);
 
    while (iter.hasNext()) { 
       
      Workable workable = (Workable) iter.next();

      // Only EPMDocument working copies are checked against family tables; the list is sized to
      // the whole input on first use.
      if(workable instanceof EPMDocument && WorkInProgressHelper.isWorkingCopy(workable)){            
        if (m_toFamilyTableCheck == null){
          m_toFamilyTableCheck = new ArrayList(to.size());            
        } 
          m_toFamilyTableCheck.add(workable);
      } 
      
      
       // An object can land in both lists: a document working copy is also undone when it is
       // checked out or private.
       if( (WorkInProgressHelper.isCheckedOut(workable)) || 
                WorkInProgressHelper.isPrivateWorkingCopy(workable)
          ) {
              m_toUndoCheckout.add(workable);
       }       
       // One object in a delete state is enough to treat the whole undo checkout as part of a
       // delete.
       if(workable.getCheckoutInfo().getState().equals(WorkInProgressState.TO_DELETED)||          
            workable.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_TO_DELETED))
            m_isUncheckoutWithinDelete = true;        
    }    
    
    // A reverify collection left in the method context by an earlier container also switches this
    // one into delete mode.
    if(!m_isUncheckoutWithinDelete && (WTCollection)MethodContext.getContext().get(EPMUndoCheckoutDataContainer.UNCHECKOUT_CONFLICTS_TO_REVERIFY_ON_DELETE)!=null)
      m_isUncheckoutWithinDelete = true;

    
    if ((initFamilyTables != null) && !initFamilyTables.isEmpty()) {
      m_initFamilyTables.addAll(initFamilyTables);

   
      // Only EPMSepFamilyTable members of the init list are undone; all of it is still kept in
      // m_initFamilyTables for the queries.
      Iterator ftIter = m_initFamilyTables.persistableIterator(EPMSepFamilyTable.class, true);
    
      while (ftIter.hasNext()) {
        EPMSepFamilyTable sepFT = (EPMSepFamilyTable) ftIter.next();
      
        if( (WorkInProgressHelper.isCheckedOut(sepFT)) ||
                  WorkInProgressHelper.isPrivateWorkingCopy(sepFT)) {
          m_toUndoCheckout.add(sepFT);
        }
      }
    }    
    
    // Order matters: the sorting fills m_ftToStayIds, which createCopyBackContainedInLinksMap
    // needs; with no document working copies both return without work.
    mustDieMustStayFTsSorting(m_toFamilyTableCheck);
     
    createCopyBackContainedInLinksMap();
   }
  
  public void setDocOriginals(WTCollection docOriginals) {
    m_docOriginals = new WTHashSet(docOriginals);
  }
 
 
  public boolean isAddToWSExpectedAfterUnCheckout(){
    return m_isAddToWSExpectedAfterUnCheckout;
  }
  
  
  public boolean setIsAddToWSExpectedAfterUnCheckout(EPMWorkspace ws, boolean isExpected){
    m_ws = ws;
    m_isAddToWSExpectedAfterUnCheckout = isExpected;
    return m_isAddToWSExpectedAfterUnCheckout;
  }
  
  
  /**
   * The first query finds documents in the init family tables that are modified, in a delete or
   * check-in state, or newly created, excluding the documents being undone. The second finds such
   * other members of staying family tables whose undone document has a positive update counter.
   * Found ids are added to m_conflicts as code "400" or, within a delete, merged into the context
   * collection.
   */
  public boolean isFamilyTableConflicts() throws WTException{
    WTCollection conflictsToReverifyOnDelete = (WTCollection)MethodContext.getContext().get(EPMUndoCheckoutDataContainer.UNCHECKOUT_CONFLICTS_TO_REVERIFY_ON_DELETE);
    WTCollection conflictsRequiringReverifyOnDelete = new WTHashSet();
    
    if (m_initFamilyTables != null && !m_initFamilyTables.isEmpty()) {
      boolean excludeIds = (m_toFamilyTableCheck != null) && !m_toFamilyTableCheck.isEmpty();      
      
      String sql = "select doc.id  from " + 
                  "(wt.epm.EPMDocument doc, " + 
                  "wt.epm.structure.EPMContainedIn link," + 
                  ") " + 
                  " where link.bid in (:ftIds) and " + 
                  "   (doc.checkoutInfo.state in ('"+ WorkInProgressState.WORKING + "','" + WorkInProgressState.PRIVATE_WORKING + "','" + WorkInProgressState.TO_DELETED + "','" + WorkInProgressState.PRIVATE_TO_DELETED+"','"+WorkInProgressState.TO_CHECKED_IN + "')  " +
                  "    or " + 
                  "    exists(  select init.id " + 
                  "             from wt.epm.workspaces.EPMInitialCheckinData init " +
                  "             where doc.id=init.newObjectReference.key.id " +
                  "          ) " +
                  "   )";
      
      // With no working-copy documents there is nothing to exclude, so the not-in clause is only
      // added when the list is non-empty.
      if (excludeIds){
        sql += " and link.aid not in(:ids)";
      }
      
      Query query = new Query(sql);
      query.setParam("ftIds", m_initFamilyTables);
      
      if (excludeIds){
        query.setParam("ids", m_toFamilyTableCheck);
      }
      
      // Authorization is off so members are found regardless of the current user's read access.
      query.setUseAuthorization(false);
    
      Collection conflicts = query.executeList("doc.id");
      collectConflicts(conflicts, conflictsRequiringReverifyOnDelete, conflictsToReverifyOnDelete);
    }
    
   
   
    if (m_toFamilyTableCheck != null && !m_toFamilyTableCheck.isEmpty() &&
        m_ftToStayIds != null && !m_ftToStayIds.isEmpty()) { 

      String sql ="select other_doc.id " + 
                  " from " + 
                  "(wt.epm.EPMDocument doc, " + 
                  "wt.epm.structure.EPMContainedIn link, " + 
                  "wt.epm.familytable.EPMSepFamilyTable ft), " + 
                  "      (wt.epm.EPMDocument other_doc, " + 
                  "wt.epm.structure.EPMContainedIn other_link, " + 
                  "ft)," + 
                  "        wt.epm.workspaces.EPMUpdateCounter uc," + 
                  "        wt.epm.workspaces.EPMUpdateCounter other_doc_uc " + 
                  " where  doc.id = uc.trackableReference.key.id " + 
                  " and uc.counter > 0 " + 
                  " and other_doc.id = other_doc_uc.trackableReference.key.id " + 
                  " and  ( exists(  select init.id " + 
                  "                 from wt.epm.workspaces.EPMInitialCheckinData init " +
                  "                 where other_doc.id=init.newObjectReference.key.id " +
                  "              ) " + 
                  "or " +
                  "        ( other_doc_uc.counter > 0 " + 
                  "          and other_doc.checkoutInfo.state in ('"+ WorkInProgressState.WORKING + "','" + WorkInProgressState.PRIVATE_WORKING + "','" + WorkInProgressState.TO_DELETED + "','" + WorkInProgressState.PRIVATE_TO_DELETED + "','" + WorkInProgressState.TO_CHECKED_IN + "') " +  
                  ") " + 
                  "      ) " +                   
                  " and   link.aid in (:ids) " +
                  "and other_doc.id not in(:ids) " +
                  "and ft in (:ftIds) ";          
           
      Query query = new Query(sql);
      query.setParam("ids", m_toFamilyTableCheck);
      query.setParam("ftIds", m_ftToStayIds);
      query.setUseAuthorization(false);            
     
      Collection conflicts = query.executeList("other_doc.id");
      collectConflicts(conflicts, conflictsRequiringReverifyOnDelete,conflictsToReverifyOnDelete);
    }
    
    // Within a delete, the ids found by both queries are inflated and merged into the shared
    // collection; e.g. the context holds {A} and this call found {B}, so the context is left
    // holding {A, B}. When the context held nothing, the new set is stored.
    if(m_isUncheckoutWithinDelete){
      if(!conflictsRequiringReverifyOnDelete.isEmpty())
        conflictsRequiringReverifyOnDelete.inflate();
      
      if(conflictsToReverifyOnDelete == null || conflictsToReverifyOnDelete.isEmpty())
        conflictsToReverifyOnDelete = conflictsRequiringReverifyOnDelete;
      else if(!conflictsRequiringReverifyOnDelete.isEmpty())
         conflictsToReverifyOnDelete.addAll(conflictsRequiringReverifyOnDelete);

      MethodContext.getContext().put(EPMUndoCheckoutDataContainer.UNCHECKOUT_CONFLICTS_TO_REVERIFY_ON_DELETE, conflictsToReverifyOnDelete);
    }
    // Within a delete this method adds nothing to m_conflicts, so the result then reflects only
    // conflicts already held there.
    return m_conflicts.isConflicts();
  }
  
  /**
   * Turns raw numeric ids into EPMDocument ObjectIdentifiers, dropping any already waiting in the
   * context collection so a document is not reported twice across calls.
   */
  private void collectConflicts(Collection conflicts, WTCollection conflictsRequiringReverifyOnDelete, WTCollection conflictsToReverifyOnDelete) throws WTException {
    if(conflicts != null && !conflicts.isEmpty()){
      WTHashSet set = new WTHashSet();
      for (Iterator iterator = conflicts.iterator(); iterator.hasNext();) {
        Object conflict = iterator.next();
        ObjectIdentifier objId = new ObjectIdentifier(EPMDocument.class, ((Number) conflict).longValue());
        if(conflictsToReverifyOnDelete != null && conflictsToReverifyOnDelete.contains(objId))
          continue;
        set.add(objId);
      }
      if(!m_isUncheckoutWithinDelete)
        m_conflicts.addObjects("400", set);
      else
        conflictsRequiringReverifyOnDelete.addAll(set);
    }
  }
  
  /**
   * Returns the live list itself, not a copy.
   */
  public Collection getToUndoCheckout() {
    return m_toUndoCheckout;
  }

 
  public WTHashSet getFamilyTablesToDie(){
    return m_familyTablesToDie;
  }


  EPMNonoverridableConflicts getConflicts(){
      return m_conflicts;
  }
  
 
  /**
   * Returns the ids set by validateCompatibilityConflicts; empty until a restore finds
   * incompatibilities.
   */
  public WTSet getDocsThatMustToBeRestoredInWs(){
    return m_docsNotToBeRestoredInWs;
  }
    
   
 
  /**
   * Splits the family tables of the given documents into stay and die sets. Only documents with a
   * non-zero family table status count, and init family tables are excluded since
   * isFamilyTableConflicts handles them. A family table stays when some member outside the given
   * documents is modified, being deleted or checked in, or new; the rest die. Example: candidates
   * 10 and 20, only 20 has such a member, so 20 goes to m_ftToStayIds and 10 to
   * m_familyTablesToDie.
   */
  private void mustDieMustStayFTsSorting(Collection nestedDocuments) throws WTException{
    if (nestedDocuments == null || nestedDocuments.isEmpty()) return;
    
    Collection onlyNF = new ArrayList(nestedDocuments.size());
    Iterator cImporteeIter = nestedDocuments.iterator();
    while (cImporteeIter.hasNext()) {
      Object cImportee = cImporteeIter.next();
      if (cImportee instanceof EPMDocument &&  
          ((EPMDocument)cImportee).getFamilyTableStatus() != 0)
        onlyNF.add(cImportee); 
    }
    if (!onlyNF.isEmpty()) {
      long[] ids = EPMQueryHelper.extractIds(onlyNF);
      
      String sql = "select distinct link.bid from wt.epm.structure.EPMContainedIn link where link.aid in (:ids) ";
      if((m_initFamilyTables != null) && !m_initFamilyTables.isEmpty())
        sql += " and link.bid not in(:init_fts)";
      
      Query ftQuery = new Query(sql);
      ftQuery.setParam("ids", new Object[] {ids});
      
      if((m_initFamilyTables != null) && !m_initFamilyTables.isEmpty())
        ftQuery.setParam("init_fts", m_initFamilyTables);
    
      Collection ftCandidateIds = ftQuery.executeList("link.bid");
      Long id;
      if (ftCandidateIds.size() > 0) {
        // The ids are copied into a long array so a single candidate can be inlined as an equality
        // and several bound as a list.
        long[] ftIds = new long[ftCandidateIds.size()];  
        int i = 0;
        Iterator ftIDItr = ftCandidateIds.iterator();
        while (ftIDItr.hasNext()) {
          ftIds[i] = ((Number)ftIDItr.next()).longValue();
          i++;
        }
        
        // Family tables that still hold other modified or newly created members must stay
        sql = "select link.bid " +
              " from wt.epm.structure.EPMContainedIn link, wt.epm.EPMDocument doc " +
              " where link.aid = doc.id and link.bid " + ( ftIds.length > 1 ? "in (:ftIds)" : "="+ftIds[0] ) + 
               " and doc.id not in(:ids) and " +                 
               "       (doc.checkoutInfo.state in ('"+ WorkInProgressState.WORKING + "','" + WorkInProgressState.PRIVATE_WORKING +
                "','" + WorkInProgressState.TO_DELETED + "','" + WorkInProgressState.PRIVATE_TO_DELETED+"','"+WorkInProgressState.TO_CHECKED_IN + "') " +
               "        or " + 
               "        exists( select init.id " +
               "                from wt.epm.workspaces.EPMInitialCheckinData init " +
               "                where doc.id=init.newObjectReference.key.id " +
               "               ) " +
               "        ) " +               
               " group by link.bid";
        
        
        Query sameFTQuery = new Query(sql);
        sameFTQuery.setParam("ids", new Object[] {ids});
        // The ftIds parameter exists only in the multi-id form of the SQL, so it is bound only
        // then.
        if (ftIds.length > 1) {
          sameFTQuery.setParam("ftIds", new Object[] {ftIds});
        }
        sameFTQuery.setUseAuthorization(false);
        
        Collection sameFTcandidates = sameFTQuery.executeList("link.bid");
        Iterator sameFTcandidatesItr = sameFTcandidates.iterator();
        while (sameFTcandidatesItr.hasNext()) {
          id = new Long(((Number) sameFTcandidatesItr.next()).longValue());
          m_ftToStayIds.add(id);
        }
       
        // Any candidate not returned by the stay query is scheduled to die.
        for (int fTItr = 0; fTItr < ftIds.length; fTItr++){
          Long ftId = new Long(ftIds[fTItr]);
          if (m_ftToStayIds.contains(ftId)) continue;
          ObjectIdentifier ftOId= ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,ftIds[fTItr]);
          m_familyTablesToDie.add(ftOId);
        }
      }
    }
  }
 
 
  /**
   * Undoes the doomed family tables first, then copies the saved original links onto the staying
   * ones.
   */
  public void rollbackFamilyTables() throws WTException{      
      
     killFamilyTablesToDie(); 
     copyBackContainedInLinks();
  }
  
  
  /**
   * Three paths: if a restore is expected, family tables are undone and restored into m_ws, then
   * checked for incompatibility with the document originals; if a workspace is known, they are
   * undone and re-added there when needed; otherwise they are grouped by the workspace each is
   * checked out to, and each group is undone and re-added to its own workspace.
   */
  private void killFamilyTablesToDie() throws WTException{
    
    if (m_familyTablesToDie == null || m_familyTablesToDie.isEmpty()) return;
             
    WTCollection uncheckedout = null;
    if(isAddToWSExpectedAfterUnCheckout()){
      uncheckedout = WorkspaceUndocheckoutManager.undoCheckoutAndRestoreInWorkspace(m_ws, m_familyTablesToDie);
      checkPossibleIncompatibleFTConflict(uncheckedout);
      
    }else{
      if(m_ws != null){
        uncheckedout = WorkspaceUndocheckoutManager.undoCheckout(
                                                           m_familyTablesToDie);
        addFTsToWorkspaceAfterUndoCheckoutIfNeeded(m_ws, uncheckedout);
      }else{
        EPMWorkspace ws = null;
        // The inverted map is read as workspace keys with WTSet values of family tables.
        Iterator itr = EPMHelper.invert(EPMWorkspaceHelper.manager.getCheckedOutToWorkspace(m_familyTablesToDie), false).entrySet().iterator();
        while(itr.hasNext()){
          WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)itr.next();
          ws = (EPMWorkspace)entry.getKeyAsPersistable();
          addFTsToWorkspaceAfterUndoCheckoutIfNeeded(ws, 
                      WorkspaceUndocheckoutManager.undoCheckout(
                                                  (WTSet)entry.getValue()));
        }
      }
    }
      
  } 
  
 
  /**
   * Re-adds undone family tables to ws only when they hold a member recorded in the workspace
   * checkpoint baseline; such members that are generics are marked modified. Null or empty input
   * or a null workspace does nothing.
   */
  private void addFTsToWorkspaceAfterUndoCheckoutIfNeeded(EPMWorkspace ws, WTCollection uncheckedout) throws WTException{

    if((uncheckedout != null) && !uncheckedout.isEmpty() && (ws != null)){
      EPMCheckpoint cp = ws.getCheckpoint();
      WTCollection partsToBeAdded = new WTHashSet();
      WTCollection genericRepsToBeMarkerAsMod = new WTHashSet();
      String sql = "select distinct link from wt.epm.structure.EPMContainedIn link " +
                  "where link.bid in (:fts) and " +
                  "exists(select 1 from wt.vc.baseline.BaselineMember bm where bm.bid = link.aid and bm.aid=:bl)";
      Query q = new Query(sql);
      q.setParam("fts", uncheckedout);
      q.setParam("bl", cp);
      Iterator itr = q.executeList("link").iterator();
      while(itr.hasNext()){
        EPMContainedIn link = (EPMContainedIn)itr.next();
        // Role B of each link is the family table, since the query bound link.bid to the undone
        // family tables.
        partsToBeAdded.add(link.getRoleBObjectId());
        EPMDocument nestedDoc = (EPMDocument)link.getRoleAObject(); 
        if(nestedDoc.isGeneric())
          genericRepsToBeMarkerAsMod.add(nestedDoc);
      }
      if(partsToBeAdded.size() > 0)
        EPMWorkspaceHelper.manager.addToWorkspace(ws, (WTCollection)partsToBeAdded);
      if(genericRepsToBeMarkerAsMod.size() > 0)
        EPMWorkspaceHelper.manager.markAsModified((WTCollection)genericRepsToBeMarkerAsMod);
    }
  }
  
 
  /**
   * Runs only when createCopyBackContainedInLinksMap found original links.
   */
  private void copyBackContainedInLinks() throws WTException{
    if (!m_copyContainedInLinks.isEmpty()) {
      EPMFamilyCopyForwardHelper.copyContainedInLinksAndCells(m_copyContainedInLinks, m_oldColumnIdToNewColumnsMap);
    }
  }
 
  /**
   * For each working-copy document in a staying family table, finds the link between the
   * iterations that the family table and the document were derived from, and prepares a copy of it
   * onto the staying family table. It then maps each column of those predecessor family tables to
   * the same-named column of a staying family table of the same master. Example: predecessor
   * column 501 named D1 maps to the staying table's D1 column.
   */
  private void createCopyBackContainedInLinksMap() throws WTException{
    Collection results = null;
    if (m_toFamilyTableCheck != null && !m_toFamilyTableCheck.isEmpty() &&
        m_ftToStayIds != null && !m_ftToStayIds.isEmpty()) {
      
      String sql = "select ft, link_original from " +
                   "(wt.epm.EPMDocument d, " + 
                   "         wt.epm.structure.EPMContainedIn link, " +
                   "          wt.epm.familytable.EPMSepFamilyTable ft), " + 
                   "      wt.epm.structure.EPMContainedIn link_original " +
                   "where  ft."+DERIVED_FROM_ID+"=link_original.bid and " + 
                   "  d."+ DERIVED_FROM_ID +  "=link_original.aid and " +  
                   "  link.aid in (:ids) and link.bid in (:ftToStayIds)";

      Query query = new Query(sql);
      query.setParam("ids", m_toFamilyTableCheck);     
      query.setParam("ftToStayIds", m_ftToStayIds);
      query.setUseAuthorization(false);

      results = query.executeList();
      if (results.size() > 0) {
        Collection onlyTheSameFTIDColl = new ArrayList();
        Iterator cItr = results.iterator();
        
        EPMDocument doc = (EPMDocument) null;
        while (cItr.hasNext()) {
          Object[] objs = (Object[]) cItr.next();
          EPMSepFamilyTable ft = (EPMSepFamilyTable) objs[0];
          EPMContainedIn originalCL = (EPMContainedIn) objs[1];
          // Copy the original link onto the family table that stays
          EPMContainedIn copyCL = (EPMContainedIn)PersistenceServerHelper.newCopyLink(originalCL, ft, "containedIn", doc);
          m_copyContainedInLinks.put(originalCL, copyCL);
          // The predecessor family table ids are gathered, then deduplicated so the column query
          // sees each one once.
          long bIdOfCl = ((ObjectIdentifier)originalCL.getRoleBObjectId()).getId();
          onlyTheSameFTIDColl.add(new Long(bIdOfCl));
        }
        //Now need to fill up Map m_oldColumnIdToNewColumnsMap.
        Collection onlyDistinctOfTheSameFTIDColl = removeDuplicatedIDs(onlyTheSameFTIDColl);
        sql ="select predCol.id, col from " +  
                     "     (wt.epm.familytable.EPMSepFamilyTable ft , "+  
                     "        wt.epm.familytable.EPMColumnFamilyTableLink  l, " +  
                     "          wt.epm.familytable.EPMFamilyTableColumn col), " +  
                     "    (wt.epm.familytable.EPMSepFamilyTable predFT , "+  
                     "        wt.epm.familytable.EPMColumnFamilyTableLink  pred_l, " +  
                     "          wt.epm.familytable.EPMFamilyTableColumn predCol) " +  
                     "where    predFT.mid=ft.mid and col.name=predCol.name and " +  
                     "  predFT.id in (:predFTToStayIDs) and ft.id in (:ftToStayIds)";
                 
        query = new Query(sql);
        query.setParam("predFTToStayIDs", onlyDistinctOfTheSameFTIDColl);
        query.setParam("ftToStayIds", m_ftToStayIds);
        
        Collection colIdsForCopyBack = query.executeList();
        if (colIdsForCopyBack.size() > 0) {          
          Iterator cItr2 = colIdsForCopyBack.iterator();
          while (cItr2.hasNext()) {
            Object[] objs = (Object[]) cItr2.next();
            long colId = ((Number) objs[0]).longValue();
            EPMFamilyTableColumn advancedCol = (EPMFamilyTableColumn)objs[1];
            // A later row with the same predecessor column id overwrites the earlier mapping.
            m_oldColumnIdToNewColumnsMap.put(new Long(colId), advancedCol);
          }
        }
      }
    }
  }
  
  
  /**
   * Keeps the first occurrence of each id in order, e.g. [7, 9, 7] becomes [7, 9]; it uses list
   * contains, so cost grows with the square of the size.
   */
  private Collection<Long> removeDuplicatedIDs(Collection<Long> onlyTheSameFTColl) {
    Collection onlyDistinct = new ArrayList();
    if (onlyTheSameFTColl.size() > 0) { 
      Iterator iterColl = onlyTheSameFTColl.iterator();
      while (iterColl.hasNext()) {
        Long coll = (Long)iterColl.next();
        if (!onlyDistinct.contains(coll)){
          onlyDistinct.add(coll);
        }
      }
    }
    return onlyDistinct;
  } 
   
  /**
   * Runs only on the restore path. Empty collections become null, so if either is missing the
   * query is skipped. The union returns document and family table id pairs: the first part where
   * the original document's master has another iteration, the second where the family table's
   * master has another iteration and the document has no ContainedIn link to it.
   */
  private void checkPossibleIncompatibleFTConflict(WTCollection fts) throws WTException {
    assert isAddToWSExpectedAfterUnCheckout();
    
    WTCollection ftToCheck = fts != null && fts.isEmpty() ? null : fts;
    WTCollection docToCheck = m_docOriginals != null && m_docOriginals.isEmpty() ?  null : m_docOriginals; 
    if(ftToCheck != null && docToCheck != null){
      String sql = "SELECT distinct d.id,ft.id " +
                   " FROM wt.epm.EPMDocument d, " +
                   "     (wt.epm.EPMDocument d_comp, " +
                   "        wt.epm.structure.EPMContainedIn l, " +
                   "          wt.epm.familytable.EPMSepFamilyTable ft) " + 
                   " WHERE d.mid= d_comp.mid AND d.id!=d_comp.id " + 
                   " AND      ft IN(:ftToCheck) and d IN (:docToCheck) " +
                   " UNION ALL SELECT distinct d.id,ft.id " +
                   " FROM wt.epm.familytable.EPMSepFamilyTable ft, " +
                   "     (wt.epm.EPMDocument d, " +
                   "        wt.epm.structure.EPMContainedIn l, " +
                   "          wt.epm.familytable.EPMSepFamilyTable ft_comp) " + 
                   " WHERE ft.mid= ft_comp.mid AND ft.id!=ft_comp.id " +
                   " AND      NOT EXISTS(select cl.id from wt.epm.structure.EPMContainedIn cl " +
                   "                where cl.aid=d.id and cl.bid=ft.id " +
                   "               ) " +
                   "AND      ft IN(:ftToCheck) and d IN (:docToCheck) " ;
         

      Query q = new Query(sql);
      q.setParam("ftToCheck", ftToCheck);
      q.setParam("docToCheck", docToCheck);
      q.setUseAuthorization(false);
      Collection c = q.executeList();
      validateCompatibilityConflicts(c);
    }
  } 

  
  /**
   * Clears the shared incompatibility action, adds message "1050" naming each document and its
   * family table, keyed by the document master, then validates the action. With rows,
   * m_docsNotToBeRestoredInWs is replaced by the found document ids; with none, the set is left as
   * it was.
   */
  private void validateCompatibilityConflicts(Collection initImportedEntries) throws WTException {
    WTCollection docIds = new WTArrayList(initImportedEntries.size());
    EPMOverridableActions.EPMOverridableActionImpl uncheckoutFTIncompatibility = (EPMOverridableActions.EPMOverridableActionImpl)EPMOverridableActions.getUncheckoutFTIncompatibility();
    uncheckoutFTIncompatibility.removeAllElements();
    if (initImportedEntries != null && initImportedEntries.size() > 0) {
        WTValuedMap initImportedEntriesMap = new WTValuedHashMap();
      Iterator importedReps = initImportedEntries.iterator();
        while (importedReps.hasNext()) {
 
        Object[] entry = (Object[]) importedReps.next();
        ObjectIdentifier docId = new ObjectIdentifier(EPMDocument.class, ((Number)entry[0]).longValue());
        // Keyed by document id, so if one document pairs with several family tables only the last
        // is reported, though docIds keeps every row.
        initImportedEntriesMap.put(docId, new ObjectIdentifier(EPMSepFamilyTable.class,((Number)entry[1]).longValue()));
        docIds.add(docId);  
      }
        if (initImportedEntriesMap != null && initImportedEntriesMap.size() > 0) {
          Iterator it = initImportedEntriesMap.entrySet().iterator();
          while (it.hasNext()) {
          WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
           
          EPMDocument doc = (EPMDocument) entry.getKeyAsPersistable();
          EPMSepFamilyTable ft = (EPMSepFamilyTable) ((ObjectReference) entry.getValue()).getObject();
 
          Object[] messageArgs = new Object[] { IdentityFactory.getDisplayIdentifier(doc), ft.getName() };
         uncheckoutFTIncompatibility.
                         addElement(doc.getMaster(), 
                                  new WTMessage(EPMNonoverridableConflictsRB.class.getName(),
                                                "1050", 
                                                messageArgs));
         }
        }
       uncheckoutFTIncompatibility.validateAction();
       m_docsNotToBeRestoredInWs.clear();
       m_docsNotToBeRestoredInWs.addAll(docIds);
      }
  }
  


}
