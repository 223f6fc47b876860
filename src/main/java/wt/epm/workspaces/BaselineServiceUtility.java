package wt.epm.workspaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import wt.build.BuildSource;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.doc.WTDocumentUsageLink;
import wt.enterprise.RevisionControlled;
import wt.epm.CADNameNamespaceHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.familytable.CompatibleFamilyTables;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMFamilyTableMaster;
import wt.epm.familytable.EPMNewIterationDataContainer;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.BuildHistories;
import wt.epm.navigator.relationship.BuildRules;
import wt.epm.query.Query;
import wt.epm.structure.AssociatedObjects;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMBuildDependencyException;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMException;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.InteropState;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.BaselineService;
import wt.vc.baseline.Baselineable;
import wt.vc.baseline.IteratedPartialBaseline;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructHelper;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * This class provides utility methods for the EPMBaselineService implementer.
 */
public class BaselineServiceUtility {

  static final private String EPMRESOURCE = "wt.epm.util.EPMResource";
  static private final String CHECKIN_MOVE_IN_PROGRESS =
    "wt.epm.workspace.EPMBaselineService.CHECKIN_MOVE_IN_PROGRESS";
  static private final String ROLLUP_OR_ROLLBACK_IN_PROGRESS =
    "wt.epm.workspace.EPMBaselineService.ROLLUP_OR_ROLLBACK_IN_PROGRESS";
  static private final String UPDATE_WORKSPACE_IN_PROGRESS =
    "wt.epm.workspace.EPMBaselineService.UPDATE_WORKSPACE_IN_PROGRESS";

  /** 
   * logging instance
   */
  static final private EPMLogger logger = EPMLogger.getLogger(BaselineServiceUtility.class);
  /**
 * Check EPMDocument dependencies on the checkin document.
 * When a document is checked in, if a required dependency has already been checked out, 
 * throw an error.
 * @param doc EPMDocument to be checked in.
 * @param docMaster document whose dependencies are checked.
 * @param ws EPMWorkspace of document.
 * @exception Exceptions will be thrown from the methods called.
 * @see EPMDocument
 * @see EPMWorkspace
 **/
protected static void checkCheckinDependencies
(EPMDocument doc, EPMDocument docMaster,
 EPMWorkspace ws)
      throws WTException {

    if(EPMHelper.inPersonalCabinet(doc))
      return;

    // Get all dependents.
    Vector tmp = new Vector();
    tmp.addElement(docMaster);
    QueryResult qr =
      EPMBaselineHelper.service.getRelatedItems(ws,
                                                EPMPopulateRule.toEPMPopulateRule("ALL"),
                                                tmp);
    // Placeholder dependents always fail, even with populate rule NONE, because this check runs
    // before the rule is consulted.
    checkDependentPlaceHolders(qr, docMaster);
    qr.reset();
    // In case any objects has been checked out throw an exception
    EPMPopulateRule rule = ws.getPopulateRule();

    if (rule.equals(EPMPopulateRule.toEPMPopulateRule("NONE"))) {
      return;
    }
    else if (rule.equals
             (EPMPopulateRule.toEPMPopulateRule("REQUIRED"))) {
      // With rule REQUIRED only links flagged required are kept; with ALL every related item is
      // tested, though only required links can raise a conflict below.
      qr = filterRequiredRelatedItems(qr);

    }

    EPMNonoverridableConflicts conflicts =
      new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckinException.class);
    EPMDependencyLink link = null;
    while(qr.hasMoreElements()) {
       Object obj = qr.nextElement();
       link = null;
      if(obj instanceof Persistable[]) {
        if(((Persistable[])obj)[0] instanceof EPMDependencyLink) {
          link = (EPMDependencyLink)((Persistable[])obj)[0];
        }

        if(link != null && link.isRequired()) {
          Persistable persist = ((Persistable[])obj)[1];
          if(persist instanceof Workable) {
             if(WorkInProgressHelper.isWorkingCopy((Workable)persist)) {
               Object[] argus =
                 new Object[]{docMaster.getDisplayIdentity(),
                              ((WTObject)persist).getDisplayIdentity()
                             };
               WTMessage msg =
                 new WTMessage(EPMRESOURCE,
                               "30",
                               argus);
               conflicts.addError((Workable)persist, msg);
            }
          }
        }
      }
    }
    if(conflicts.isConflicts()) {
      conflicts.throwException();
    }

  }

  // checkDependencies
  // Check that dependencies are not checked out.  If so, throw
  // the checkedout exception.
  /**
 * Check that dependencies are not checked out.  
 * Check the dependencies of the input QueryResult and throws an exception
 * if any of the dependents are found checked out.  
 * @param qr QueryResult of objects to test.
 * @param ws Working EPMWorkspace to check.
 * @exception The wt.util.WTException exception
 * @see QueryResult
 **/
  protected static void checkDependencies(QueryResult qr,
                                          EPMWorkspace ws)
      throws WTException {

    // Dependencies cannot be checked out
    EPMNonoverridableConflicts conflicts =
      new EPMNonoverridableConflicts(EPMRESOURCE,
                                     "170",
                                     EPMBuildDependencyException.class);

    long starttime = System.currentTimeMillis();
    logger.debug("Checking dependencies ...");
    try
    {
      checkDependencies(qr.getObjectVectorIfc().getVector(), ws);
    }
    finally
    {
    logger.elapsedTime("Checking dependencies is done", starttime);
  }
  }


  /**
   * Check that dependencies are not checked out.  
   * Verifies the dependencies of the input Vector and throws an exception if any of the dependents are found checked out.  
   * @param depVct a Vector of objects to test.
   * @param ws Working EPMWorkspace to check.
   * @exception The wt.util.WTException exception
   **/
  protected static void checkDependencies(Collection depVct, EPMWorkspace ws)
      throws WTException {
    if (depVct == null || depVct.size() <= 0 || ws == null)
      return;

    Map dep = getDependenciesToNew(depVct, ws);
    if (dep == null || dep.size() <= 0)
      return;
    EPMNonoverridableConflicts conflicts =
      new EPMNonoverridableConflicts(EPMRESOURCE, "170" , EPMBuildDependencyException.class);

    Map.Entry entry = null;
    for (Iterator it = dep.entrySet().iterator(); it.hasNext(); ) {
      entry = (Map.Entry) it.next();
      Workable paramObj = (Workable)entry.getKey();
      Object[] obj = (Object[]) entry.getValue();
      Workable targetObj = (Workable) obj[1];
      Object[] argus = null;
      boolean defaultPlaceHolderError = true;
      if ((targetObj instanceof EPMDocument) &&
          (((EPMDocument) targetObj).isPlaceHolder())) {
        if (obj.length > 2) {
          // A zero required flag selects the softer placeholder message; rows without a third
          // column keep the default error.
          defaultPlaceHolderError = (((Number) obj[2]).intValue() != 0) ? true : false;
        }
        argus = new Object[] {
                ((WTObject) paramObj).getDisplayIdentity(),
                ((WTObject) targetObj).getDisplayIdentity()};
        if (defaultPlaceHolderError) {
          conflicts.addError(paramObj, "194", argus);
        }
        else {
          conflicts.addError(paramObj, "195", argus);
        }
        continue;
      }
      argus = new Object[] {
                ((WTObject) paramObj).getDisplayIdentity(),
                ((WTObject) targetObj).getDisplayIdentity()};
      conflicts.addError(paramObj, "31", argus);
    }
    if (conflicts.isConflicts()) {
      conflicts.throwException();
    }
  }

  private static Map checkDependenciesCache = new java.util.HashMap();
  private static Class[] linkClasses =
          new Class[]{
            EPMMemberLink.class,
            EPMReferenceLink.class,
            EPMVariantLink.class,
          };

   protected static Map getDependenciesToNew(Collection depVct, EPMWorkspace ws)
      throws WTException {
     
    Map actualDependencies = null;

    if (depVct == null || depVct.size() <= 0 || ws == null)
      return Collections.EMPTY_MAP;

    Query query = new Query("select doc.id " +
      "  from wt.epm.EPMDocument doc, "  +
      "       wt.epm.workspaces.EPMInitialCheckinData init, "  +
      "       +(init, wt.epm.workspaces.NewObjectDataLink initLink, doc), " + 
      "       wt.epm.workspaces.EPMCheckpoint ch, " + 
      "       (ch, wt.vc.baseline.BaselineMember no descendants memLink, doc) " + 
      " where doc not in (:ids) and ch = :ch and (init is not null or doc.placeHolder = true)");
    query.setUseAuthorization(false);
    query.setParam("ids",depVct);
    query.setParam("ch",ws.getCheckpoint());
    Collection newDocs = query.executeList("doc.id");
    long[] depVctIds = EPMQueryHelper.extractIds(depVct);
    Arrays.sort(depVctIds);
    Iterator iInteorator = newDocs.iterator();
    while(iInteorator.hasNext()) {
      long id = ((Number)iInteorator.next()).longValue();
      // Removes documents that are themselves parameters, so a document never counts as its own
      // new dependency; the ids were sorted just above because binarySearch requires a sorted
      // array.
      if(Arrays.binarySearch(depVctIds, id) > -1) {
        iInteorator.remove();
      }
    }
    
    if(newDocs != null && newDocs.size() > 0) {
              
      for(int i = 0; i < linkClasses.length; i++) {
        Class clazz  = linkClasses[i];
        // The generated SQL depends only on the link class, so it is built once per class and kept
        // in a static map shared by all calls.
        String sql = (String) checkDependenciesCache.get(clazz);
        if(sql == null) {
          sql = "select parent, child " +
            //add required column
            (EPMDependencyLink.class.isAssignableFrom(clazz) ? ", depLink.required" : "") +
            "  from wt.epm.EPMDocument parent, "           +
            "       wt.epm.EPMDocument child, "            +
            "       wt.epm.EPMDocumentMaster childMaster, " +
            "       (parent, " + clazz.getName() + " depLink, childMaster), " +
            "       (childMaster, wt.vc.MasterIteration masterLink, child) " +
            " where parent in (:pIds) and child in (:cIds)";
            checkDependenciesCache.put(clazz, sql);
        }
        

        query = new Query(sql);
        query.setUseAuthorization(false);
        query.setParam("pIds",depVct);
        query.setParam("cIds",newDocs);
        Map depMap   = (Map)query.execute("parent");
        if(actualDependencies == null) {
          actualDependencies = depMap;
        }
        else {
          // Results of later link classes are merged by parent, so when a parent depends on new
          // documents through several link types only the last row kept for that parent survives.
          actualDependencies.putAll(depMap);
        }
      }
    }

    return actualDependencies == null ? Collections.EMPTY_MAP : actualDependencies;
  }
  

/**
 * Checks that there is only one iteration in the collection per family table master.
 * Groups all the familty tables by master and generates errors if there is more 
 * than one iteration per master.
 * @param conflicts errors are collected here
 * @param wsName name of the workspace
 * @param versionedFTs Collection of EPMSepFamilyTable iterations
 * @throws WTException
 */
  private static void validateOnlyOneIterationForEachFTMaster(WTCollection versionedFTs,
                                                             EPMNonoverridableConflicts conflicts,
                                                             String wsName) throws WTException {    
    HashMap ftMastersMap = new HashMap(versionedFTs.size()); // key=mRef, val=collection of FTs    
    Iterator it1 = versionedFTs.persistableIterator(EPMSepFamilyTable.class, false);
    while (it1.hasNext()) {
      EPMSepFamilyTable ft = (EPMSepFamilyTable) it1.next();

      Collection col = (Collection) ftMastersMap.get(ft.getFamilyTableMasterReference());
      if(col == null) {
        col = new HashSet();
        ftMastersMap.put(ft.getFamilyTableMasterReference(), col);
      }
      col.add(ft);        
    }
    
    Iterator it2 = ftMastersMap.entrySet().iterator();
    while (it2.hasNext()) {
      Map.Entry me = (Map.Entry) it2.next();
      Collection col = (Collection) me.getValue();
      if (col.size() != 1) {
        EPMFamilyTableMaster ftMaster = (EPMFamilyTableMaster) ((ObjectReference) me.getKey()).getObject();
        conflicts.addError(ftMaster, "140", new Object[] {
          IdentityFactory.getDisplayIdentifier(ftMaster), wsName});
      }
    }
    if (conflicts.isConflicts()) {
      conflicts.throwException();
    }
    
  }

  // backTraceDependency
  // Given an iterated, what is the OBI of the source that links
  // to the iteration
  /**
 * back trace the dependency.  
 * Follows the dependency links back until an object of the dependent list is reached.
 * @param iter input Iterated to test.
 * @param depQR  QueryResult of dependent.
 * @param depLinks  QueryResult of dependencyLinks.
 * @return Persistable originator of the chain.
 * @see Iterated
 * @see Persistable
 * @see QueryResult
 **/
  protected static Persistable backTraceDependency(Iterated iter,
                                                   QueryResult depQR,
                                                   QueryResult depLinks) {

    HashMap linkMap = new HashMap();
    HashMap depMap = new HashMap();
    Persistable result = iter;

    // Construct maps for searching
    while(depQR.hasMoreElements()) {
      Persistable pbl = (Persistable) depQR.nextElement();
      depMap.put(PersistenceHelper.getObjectIdentifier(pbl), pbl);
    }
    depQR.reset();

    // A fresh QueryResult over the same vector is used so depLinks keeps its cursor position.
    QueryResult linkQR = new QueryResult(depLinks.getObjectVectorIfc());

    while(linkQR.hasMoreElements()) {
      Persistable[] pairs = (Persistable[]) linkQR.nextElement();

      ObjectIdentifier targetId =
          (ObjectIdentifier) ((BinaryLink) pairs[0]).getRoleAObjectId();
      ObjectIdentifier pairId =
          PersistenceHelper.getObjectIdentifier(pairs[1]);
      linkMap.put(pairId, targetId);
    }

    // Retrieve the dependencies
    ObjectIdentifier depId = PersistenceHelper.getObjectIdentifier(iter);
    // Walks from the iteration back along role A of each link until it reaches an object present
    // in depQR; if the chain never reaches one, the input iteration itself is returned.
    while(linkMap.containsKey(depId)) {
      depId = (ObjectIdentifier) linkMap.get(depId);

      if(depMap.containsKey(depId)) {
        result = (Persistable) depMap.get(depId);
        break;
      }
      else {
        continue;
      }
    }
    return result;
  }

  public static EPMWorkspace getAssociatedWorkspace(Workable p_persistable)
      throws WTException {
    if (!(p_persistable instanceof Baselineable)) return null;
      EPMWorkspace associatedWorkspace = null;
      try
        {
        if (p_persistable instanceof Foldered) {
          boolean enforced = true;
          try
          {
           // Access enforcement is switched off to read the folder and restored in finally; any
           // WTException in the lookup is swallowed and reported as no workspace.
           enforced =
              SessionServerHelper.manager.setAccessEnforced(false);

            Foldered foldered = ((Foldered)p_persistable);
            Folder folder = FolderHelper.getFolder(foldered);
            if(folder == null) {
              return null;
            }

          associatedWorkspace = getAssociatedWorkspace(folder);
          }
          finally
          {
           enforced = SessionServerHelper.manager.setAccessEnforced(enforced);
          }
        }
      }
      catch (WTException wte)
      {
        associatedWorkspace =null;
    }
      return associatedWorkspace;
  }
  /**
   * constructs a WTSet of EPMDocumentMasters that are associated with a workspace for each EPMDocument in a collection.
   * @param persistables Collection of EPMDocument objects
   * @throws WTException
   * @return a WTKeyedHashMap where the keys are the object identifiers of the 
   * EPMWorkspace objects and the values are WTSet of the EPMDocumentMaster 
   * objects that are linked to the key EPMWorkspace.
   */
  public static WTKeyedHashMap getAssociatedWorkspacesAndMasters(WTCollection persistables) throws WTException {
    // Returns early because an empty id list would produce an empty IN clause.
    if (persistables.size() == 0) return new WTKeyedHashMap();
    CollectionsHelper.validate(persistables, EPMDocument.class);
    WTKeyedHashMap wsToMasterMap = new WTKeyedHashMap(persistables.size()); // key=WorkspaceId , value=Set of EPMDocumentMaster    
    
    long[] docIds = EPMQueryHelper.extractIds(persistables); 

      
    QuerySpec qs = new QuerySpec();
    int documentMasterPos = qs.addClassList(EPMDocumentMaster.class, true);
    int workspacePos = qs.addClassList(EPMWorkspace.class, true);
      int documentPos = qs.addClassList(EPMDocument.class, false);
      qs.appendWhere(new SearchCondition(
                      new ClassAttribute(EPMDocument.class, "folderingInfo.parentFolder.key.id"),
                      SearchCondition.EQUAL,
                      new ClassAttribute(EPMWorkspace.class, "folderReference.key.id")),
                    new int[] {documentPos, workspacePos});
      qs.appendAnd();
      
      qs.appendWhere(EPMQueryHelper.buildExpression(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id", docIds),
                     new int[] {documentPos});
      qs.appendAnd();
    
    qs.appendWhere(new SearchCondition(
                                        new ClassAttribute(EPMDocument.class, "masterReference.key.id"),
                                        SearchCondition.EQUAL,
                                        new ClassAttribute(EPMDocumentMaster.class, "thePersistInfo.theObjectIdentifier.id")),
                       new int[] {documentPos, documentMasterPos});
    
   
    QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs); 
    
    Object[] pair = null;
    EPMWorkspace ws = null;
    EPMDocumentMaster docMaster = null;
    ObjectIdentifier wsOid = null;
    WTSet masters = null;
    while(result.hasMoreElements()) {
      pair = (Object[]) result.nextElement();
      ws = (EPMWorkspace) pair[workspacePos];
      docMaster = (EPMDocumentMaster) pair[documentMasterPos];
      wsOid = ws.getPersistInfo().getObjectIdentifier();
      masters = (WTSet)wsToMasterMap.get(wsOid);
      if(masters == null) {
        masters = new WTHashSet();
        wsToMasterMap.put(wsOid, masters);
      }
      masters.add(docMaster);
    }  
    return wsToMasterMap;
  }

  public static EPMWorkspace getAssociatedWorkspace(Folder folder)
        throws WTException {
      if(folder == null)
      {
        return null;
      }
    QueryResult qr;
    EPMWorkspace ws;
      qr = PersistenceHelper.manager.navigate(folder, "workspace", WorkspaceFolder.class);
      if(qr.hasMoreElements()) {
        ws = (EPMWorkspace)qr.nextElement();
        return ws;
      }

    return null;
    }
  // add
  // Validate the checked out items check to be sure they're not already
  // checked out.  Add the items to the Workspace.
  
  /**
     * Validates the checked out items check to be sure
     * they're not already checked out.  Add the items to the Workspace.
     * @param ws working EPMWorkspace.  
     * @param addQR a QueryResult of objects to add.
     * @param sbAttached is ignore
     * @exception Exceptions will be thrown from the methods called
     * @see EPMWorkspace
     * @see QueryResult
     */
   protected static EPMWorkspace add(EPMWorkspace ws, QueryResult addQR, boolean sbAttached)
         throws WTException {
    // sbAttached is passed through unchanged; no family tables are added on this path.
    add(ws, addQR.getObjectVectorIfc().getVector(),  null, sbAttached);   
    return ws;
  }

    protected static EPMWorkspace add
          (EPMWorkspace ws, Vector docVector, Vector famTableVector, boolean sbAttached) throws WTException {
      logger.traceEnteringMethod();
      if(logger.isDebugEnabled()) { 
        logger.debug(" add to Workspace %s",ws);
                  if(docVector.size() > 0)   { logger.debug("   items ** %s",docVector); }
        if(famTableVector != null && (famTableVector.size() > 0))   { 
          logger.debug("   FT items  %s",famTableVector); 
        }
      }
      long start = logger.starttiming(" Add to workspace is started ...");
      validateContainer(ws, docVector);
          // Undo checkout raises its own exception type so callers can tell these conflicts apart
          // from ordinary add-to-workspace conflicts.
          Class exClass = WorkspaceUndocheckoutManager.isUndoCheckoutInProgress() ?
                  EPMNonoverridableConflicts.UndoCheckoutException.class : 
              EPMNonoverridableConflicts.AddToWorkspaceException.class; 
      EPMNonoverridableConflicts conflicts = new EPMNonoverridableConflicts(exClass);   
          EPMCheckpoint ckpt = EPMBaselineHelper.service.getAssociatedCheckpoint(ws);
                    
      Transaction trx = new Transaction();
      try
      {
        trx.start();      

        WTCollection docsOfSameFTMaster = null;
        if(famTableVector != null && !famTableVector.isEmpty()) {          
              // Family tables of the same masters already in the workspace are collected before
              // the checkpoint is changed, so the commit-time check can compare against the old
              // contents.
              docsOfSameFTMaster = getFTsOfSameMasterFromWs(famTableVector, ckpt);
          WTArrayList ftCol = new WTArrayList(famTableVector);
              validateOnlyOneIterationForEachFTMaster(ftCol, conflicts, ws.getName());
          ckpt = (EPMCheckpoint)BaselineHelper.service.addToBaseline(ftCol, ckpt);
            }
        if(docVector != null && !docVector.isEmpty()) {

          validateExistInWSConflicts(ws, ckpt, docVector, conflicts);

          EPMCheckpoint doclcp = (EPMCheckpoint)BaselineHelper.service.addToBaseline(new WTHashSet(docVector), ckpt);
          // Adding documents can require swapping in compatible family-table iterations, which may
          // yield a further checkpoint.
          ckpt = addCompatibleFTToBaseline(ws.getContainer(), doclcp, docVector, conflicts);
        }
        if(conflicts.isConflicts()) {
          conflicts.throwException();
        }

        try {
          ws.setCheckpoint(ckpt);
        } catch(WTPropertyVetoException ex) {
          throw new WTException(ex);
        }
        
        // One listener per transaction is kept in the transaction global map, so repeated adds in
        // the same transaction only accumulate work and the compatibility check runs once, at
        // commit.
        Map m_global = Transaction.getGlobalMap();
        AddFTToWSValidatorTransactionListener ftValidatorListener =
                (AddFTToWSValidatorTransactionListener) m_global.get(AddFTToWSValidatorTransactionListener.EPM_ADD_FT_To_WS_VALID_TRANSACTION_LISTENER_KEY);
        if (ftValidatorListener == null) {
          ftValidatorListener = new AddFTToWSValidatorTransactionListener();
          m_global.put(AddFTToWSValidatorTransactionListener.EPM_ADD_FT_To_WS_VALID_TRANSACTION_LISTENER_KEY, ftValidatorListener);
          Transaction.addTransactionListener(ftValidatorListener);
        }
        ftValidatorListener.addIterationsToAddToWs(ckpt, docVector, famTableVector, docsOfSameFTMaster, exClass);
        

        trx.commit();

        // Clearing trx marks success, so the finally block only rolls back when commit was not
        // reached.
        trx = null;
      }
      finally
      {
        if(trx != null)
        {
          trx.rollback();
    }
        logger.elapsedTime(" Add to workspace is finished ...", start);
  }

      return ws;
    }

    /**
     * For each iteration (in {@link Collection famTableToAddBL}) in workspace's checkpoint(baseline) collects another iteration if any found
     * @param famTableToAddBL Collection of iterations to add into the workspace
     * @param ckpt Workspace checkpoint(baseline) where validation has to be done against
     * @return collection of iterations that is in workspace's checkpoint(baseline) and has the same master.
     * @throws WTException
     */
    private static WTCollection getFTsOfSameMasterFromWs(Vector famTableToAddBL, EPMCheckpoint ckpt) throws WTException {
      if(famTableToAddBL == null || famTableToAddBL.isEmpty() || ckpt == null) return null;
        
        WTCollection ret = null;
        WTArrayList ftMastersCol = new WTArrayList();
        Iterator it = famTableToAddBL.iterator();
        
        while (it.hasNext()) {
          EPMSepFamilyTable ft = (EPMSepFamilyTable) it.next();
            ftMastersCol.add(ft.getFamilyTableMasterReference());
        }
                
        WTValuedMap ftAttachedToWsMap = getFTsFromWsByMaster(ftMastersCol, ckpt);        
        if(ftAttachedToWsMap != null && !ftAttachedToWsMap.isEmpty()) {
          ret = ftAttachedToWsMap.wtValues();          
        }
        return ret;
		}
    /**
     * 
     * @param famTableMasters family table masters to look for
     * @param ckpt workspace checkpoint(baseline)
     * @return Map of EPMSepFamilyTable iterations where key is masterId.
     * @throws WTException
     */
    private static WTValuedMap getFTsFromWsByMaster(WTCollection famTableMasters, EPMCheckpoint ckpt) throws WTException {
        if(famTableMasters == null || famTableMasters.isEmpty() || ckpt == null) return null;
        
        Query q = new Query("SELECT ft.mid ,ft.id "+ 
            " FROM (," +
            " wt.vc.baseline.BaselineMember no descendants bml," +
            "             wt.epm.familytable.EPMSepFamilyTable ft)" +
            "  WHERE ft.mid in(:masters) AND bml.aid=:wsBaseline  ");
          q.setParam("wsBaseline", ckpt);
          q.setParam("masters", famTableMasters);
        
          Collection ftIterationsToRemoveSepar = q.executeList();
        
        WTValuedMap ftAttachedToWsMap = new WTValuedHashMap();
        Iterator results = ftIterationsToRemoveSepar.iterator();
        while (results.hasNext()) {
            Object[] row = (Object[]) results.next();
            ftAttachedToWsMap.put(new ObjectIdentifier(EPMSepFamilyTableMaster.class,((Number)row[0]).longValue()) 
                , new ObjectIdentifier(EPMSepFamilyTable.class,((Number)row[1]).longValue()));
    }  
        return ftAttachedToWsMap;
    }
 
    private static void validateExistInWSConflicts(EPMWorkspace ws, EPMCheckpoint blTarget, Vector docsToCheck,
                                                   EPMNonoverridableConflicts conflicts) throws WTException {
    if (docsToCheck.isEmpty()) return;
    logger.traceEnteringMethod();
          
        WTKeyedHashMap mstrId2ParamDoc = new WTKeyedHashMap(docsToCheck.size());

    logger.trace(" validateExistInWSConflicts step#1 ....");
    WTCollection masterIds = new WTHashSet(docsToCheck.size());
    ObjectIdentifier tgtCkptID = PersistenceHelper.getObjectIdentifier(blTarget);
        // this contains the necessary logic to deal with checked out documents
        Collection rightSideMstrs = collectMasterIdsExcludeCheckouts(tgtCkptID.getId(),
                                                        docsToCheck,
                                                        mstrId2ParamDoc);
        if (rightSideMstrs == null || rightSideMstrs.isEmpty()) return;

        WTCollection params = new WTArrayList(docsToCheck.size());
        Baselineable baselIteration = null;
        for (int i = 0; i < docsToCheck.size(); i++) {
          baselIteration = (Baselineable) docsToCheck.get(i);
          // Ids of the parameter iterations themselves are collected here, despite the variable
          // name, and are removed from the in-baseline documents below so they are not reported
          // against themselves.
          masterIds.add(PersistenceHelper.getObjectIdentifier(baselIteration));
          if (baselIteration instanceof EPMDocument && WorkInProgressHelper.isWorkingCopy((EPMDocument) baselIteration))
            params.add(baselIteration);
        }
                
        // predecessors of working copies are not conflicts either
        if (!params.isEmpty()) masterIds.addAll(EPMHelper.getPredecessors(params));

    logger.trace(" validateExistInWSConflicts step#2 ....");

    Query q = new Query("SELECT d.id FROM (, wt.vc.baseline.BaselineMember no descendants bml,wt.epm.EPMDocument d) WHERE bml.aid=:baselineId AND d.mid IN (:masterIds)");
      q.setParam("baselineId", tgtCkptID);
      q.setParam("masterIds", rightSideMstrs);

      List left = q.executeList("d.id");
        
        WTCollection docsGettingAddedInFlight = new WTHashSet(left.size());
      for (Iterator iterator = left.iterator(); iterator.hasNext(); )
        docsGettingAddedInFlight.add(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number) iterator.next()).longValue()));
        
        docsGettingAddedInFlight.removeAll(masterIds);
                
        // private working copies are undone and their originals checked instead
        WTCollection checkouts = new WTArrayList(5);
        Iterator iterator = docsGettingAddedInFlight.persistableIterator();
        while (iterator.hasNext()) {
          EPMDocument doc = (EPMDocument) iterator.next();
          if (WorkInProgressHelper.isPrivateWorkingCopy(doc)) {
            checkouts.add(doc);
          }
        }
                
       if (!checkouts.isEmpty()) {
        docsGettingAddedInFlight.removeAll(checkouts);
        // Private working copies are undone and replaced by the returned originals, which are
        // checked again against the parameters.
        docsGettingAddedInFlight.addAll(EPMWorkspaceHelper.manager.undoCheckout(checkouts));
        docsGettingAddedInFlight.removeAll(masterIds);
       }
                
        //if Update Workspace is in progress then don't check out the conflicts
        if (isUpdateWorkspaceInProgress())  return;

    logger.trace(" validateExistInWSConflicts step#3 ....");
        // working copies are conflicts; the others are checked further below
        List test = new ArrayList(docsGettingAddedInFlight.size());

        EPMDocument iteration = null;
        for (iterator = docsGettingAddedInFlight.persistableIterator(); iterator.hasNext(); ) {
          iteration = (EPMDocument) iterator.next();
          if (WorkInProgressHelper.isWorkingCopy(iteration))
            conflicts.addObject("110", iteration);
          else test.add(iteration);
        }
        if (!test.isEmpty()) {

          logger.trace(" validateExistInWSConflicts step#4 ....");
          List conflictsFilterCandidates = getExcludeFromExistInWSConflictsFirstSBIteration(test, docsToCheck);

          if (conflictsFilterCandidates != null && !conflictsFilterCandidates.isEmpty())
            test.removeAll(conflictsFilterCandidates);

    if (!test.isEmpty()) {
          WTHashSet docsToCheckSet = new WTHashSet(docsToCheck.size());
      // we'll check on master:
      for (int i = 0; i < docsToCheck.size(); i++) {
        docsToCheckSet.add((ObjectIdentifier) ((Baselineable) docsToCheck.get(i)).
                           getMasterReference().getKey());
      }

      EPMOverridableActions.EPMOverridableActionImpl conflictErrors = (EPMOverridableActions.EPMOverridableActionImpl) EPMOverridableActions.getDifferentIterationExistsInWs();
      // The overridable action object is shared, so previous entries are cleared before this
      // validation adds its own.
      conflictErrors.removeAllElements();

      for (Iterator it = test.iterator(); it.hasNext(); ) {
        EPMDocument docConflict = (EPMDocument) it.next();
        ObjectIdentifier conflictId = PersistenceHelper.getObjectIdentifier(docConflict.getMasterReference().getObject());
        if (docsToCheckSet.contains(conflictId)) {
          Baselineable docParam = (Baselineable) mstrId2ParamDoc.get(conflictId);
          docConflict.getMaster();
          WTMessage msg = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), "1020",
                                        new Object[]{
                                        EPMHelper.getVersionDisplay(docConflict),
                                        IdentityFactory.getDisplayIdentifier(ws),
                                        EPMHelper.getVersionDisplay(docParam)
                                        }
          );
          conflictErrors.addElement(docParam, msg);
        }
      }
      conflictErrors.validateAction();
    }
        }

    logger.traceLeavingMethod();
  }

  /**
   * Collects the master ids of the documents, leaving out masters whose original
   * iterations of checked out documents are in the baseline.
   */  
  private static Collection<Long> collectMasterIdsExcludeCheckouts(long blId, Vector docsToCheck, WTKeyedHashMap mstrId2ParamDoc)
          throws WTException
  {
    Collection masterIds = new ArrayList(docsToCheck.size());
  
    EPMNewIterationDataContainer dataContainer = null;
    boolean searchForExcludeIterations = true;
    
    dataContainer = getCheckoutDataContainer();
    if (dataContainer == null) searchForExcludeIterations = false;
    
    Collection exclude = new ArrayList(docsToCheck.size());
    for (int i = 0; i < docsToCheck.size(); i++) {
      Baselineable baselineable =  (Baselineable) docsToCheck.get(i);            
      if(baselineable instanceof EPMDocument) {
        ObjectIdentifier mObjJd = (ObjectIdentifier)baselineable.getMasterReference().getKey();
        mstrId2ParamDoc.put(mObjJd, baselineable);
        masterIds.add(mObjJd.getId());
        
          if(searchForExcludeIterations) {          
            // The exclusion is all-or-nothing: the first non-working-copy document stops the
            // search for every following document.
            if (!WorkInProgressHelper.isWorkingCopy((EPMDocument) baselineable))
              searchForExcludeIterations = false;
            else {
              ObjectIdentifier origId = dataContainer.getOriginalObjectIdConsideringNonlatests((EPMDocument) baselineable);
              if(origId != null) {
                exclude.add(origId.getId());
      }
      } 
           }
    }
      }
    
    if(searchForExcludeIterations && !exclude.isEmpty()) {
      Query q = new Query(
                      "SELECT d.mid FROM (," +
                      " wt.vc.baseline.BaselineMember no descendants bml,wt.epm.EPMDocument d)" +
                      " WHERE bml.aid=:baselineId AND d.id IN (:predecessorIds) ");
          q.setParam("baselineId", blId);
          q.setParam("predecessorIds", exclude);          
          
        Collection cotoRem = q.executeList("d.mid");
        masterIds.removeAll(cotoRem);
    }
    return masterIds; 
  }

  /**
   * Filter out documents that are conflicting because of their first level descendants.
   * 
   * @param docsGettingAddedInFlight
   * @param docsToCheck
   * @return the documents to exclude from the conflicts, or null if there is nothing to check
   * @throws WTException
   */
  private static List getExcludeFromExistInWSConflictsFirstSBIteration(List docsGettingAddedInFlight, Vector docsToCheck) throws WTException {
              
    HashSet masterIds = new HashSet(docsGettingAddedInFlight.size());
    for (int i = 0; i < docsGettingAddedInFlight.size(); i++) {
      ObjectIdentifier mObjJd = (ObjectIdentifier) ((Baselineable) docsGettingAddedInFlight.get(i)).getMasterReference().getKey();
      // Master ids are compared as BigDecimal on both sides, so the two lookups must keep the same
      // key type.
      masterIds.add(new BigDecimal(mObjJd.getId()));
    }
    
    EPMNewIterationDataContainer dataContainer = null;
    boolean searchForExcludeIterations = true;
    dataContainer = getCheckoutDataContainer();
    if (dataContainer == null) searchForExcludeIterations = false;

    ArrayList exclude = new ArrayList(docsToCheck.size());
    for (int i = 0; i < docsToCheck.size(); i++) {
      Baselineable baselineable = (Baselineable) docsToCheck.get(i);
      ObjectIdentifier mObjJd = (ObjectIdentifier) baselineable.getMasterReference().getKey();
      if(masterIds.contains(new BigDecimal(mObjJd.getId())) && baselineable instanceof EPMDocument) {

              Long exclId = new Long(((EPMDocument) baselineable).getPersistInfo().getObjectIdentifier().getId());
              if (searchForExcludeIterations && baselineable instanceof EPMDocument) {
                if (!WorkInProgressHelper.isWorkingCopy((EPMDocument) baselineable))
                  searchForExcludeIterations = false;
                else {
                  ObjectIdentifier origId = dataContainer.getOriginalObjectIdConsideringNonlatests((EPMDocument) baselineable);
                  // When no original is found, null is stored in the exclusion list and passed to
                  // the query unchanged.
                  exclId = origId != null ? new Long(origId.getId()) : null;
              }
            }
              exclude.add(exclId);
              }
            }
    
    if(exclude.isEmpty()) return null;
    
    StringBuilder sb = new StringBuilder();
    sb.append("select d_predecessor ");
    sb.append(" from wt.epm.EPMDocument d_predecessor, ");
    sb.append("      wt.epm.EPMDocument d_descendant, ");
    sb.append("      wt.sandbox.SandboxCheckoutLink sbLink ");
    sb.append(" where d_predecessor in (:conflictCandidates) and d_descendant in(:descendantIds) " );
    sb.append("       and d_descendant.iterationInfo.predecessor.key.id=d_predecessor.id ");
    sb.append("       and d_predecessor.checkoutInfo.state = '").append(InteropState.CHECKED_OUT).append("' ");
    sb.append("       and d_descendant.iterationInfo.branchId = sbLink.roleBObjectRef.key.branchId ");
    sb.append("       and d_predecessor.id= sbLink.roleAObjectRef.key.id");
      Query q = new Query(sb.toString());
    q.setParam("conflictCandidates", docsGettingAddedInFlight);
    q.setParam("descendantIds", exclude);
    
    return q.executeList("d_predecessor");
  }

  static EPMNewIterationDataContainer getCheckoutDataContainer() throws WTException {

    EPMNewIterationDataContainer dataContainer = null;
    // The container is read from the top of a per-method-context stack; an empty stack yields
    // null, and a container in any mode other than 0 is treated as absent.
    Stack stack = (Stack) wt.method.MethodContext.getContext().get(EPMNewIterationDataContainer.class);
    if (stack != null) {
      if (stack.size() > 0)
        dataContainer = (EPMNewIterationDataContainer) stack.peek();

      // only containers in mode 0 are used here
      if (dataContainer == null || dataContainer.getMode() != EPMNewIterationDataContainer.MODE_CHECKOUT) {
        return null;
      }
    }
            
    return dataContainer;
  }



  // findChildren
  // Find the children (dependents) of the objects.
  /**
 * finds the children of the Vector of objects.  
 * @param addList  the Vector of objects to find the children for.
 * @param ws working EPWMorkspace.
 * @param populateRule rule to use to find the children.
 * @return Vector of children.
 * @exception Exceptions will be thrown from the methods called
 * @see Vector
 * @see EPMWorkspace
 */
  protected static Vector findChildren(Vector addList,
                         EPMWorkspace ws, EPMPopulateRule populateRule)
      throws WTException {

    logger.traceEnteringMethod();

    QueryResult qr =
      EPMBaselineHelper.service.getRelatedItems(ws, populateRule, addList);


    Vector expList = new Vector();

    for(int i = 0; i < addList.size(); i++) {
      expList.addElement(addList.elementAt(i));
    }
    while(qr.hasMoreElements()) {
      Persistable[] pqr = (Persistable[]) qr.nextElement();
      expList.addElement(pqr[1]);
    }

    logger.traceLeavingMethod();
    return expList;
  }

  // getRelatedItems
  /**
 * gets the related items of the input QueryResult. 
 * @param fileQR a QueryResult of the objects.
 * @param requiredOnly Boolean value.
 * @param docCS EPMDoc Configuration Spec to use for determining the proper iterations.
 * @param ws EPMWorkspace that the docCS uses to find iterations.
 * @return  A Queryresult of related items.
 * @exception Exceptions will be thrown from the methods called
 * @see wt.fc.QueryResult
 **/
  protected static QueryResult getRelatedItems(QueryResult fileQR,
                                              boolean requiredOnly,
                                              ConfigSpec docCS,
                                              EPMWorkspace ws)
    throws WTException
    {
    HashMap idMap = new HashMap();
    HashMap relatedMap = new HashMap();
    traceDependencies(fileQR, requiredOnly, docCS, ws, idMap, relatedMap);

    // Keep only the pairs whose target is Baselineable
    
    ObjectSetVector platLinks = new ObjectSetVector(new Vector(relatedMap.values()));
    QueryResult links = new QueryResult(platLinks);
    ObjectSetVector mainLinks = new ObjectSetVector();
    
    while (links.hasMoreElements()) {
      Persistable[] pair = (Persistable[]) links.nextElement();
      if (pair[1] instanceof Baselineable)
          mainLinks.addElement(pair);
    }
    return new QueryResult(mainLinks);
  }

  /**
    * Helper method for getRelatedItems; follows the dependencies recursively.  
    * 
    * @param fileQR QueryResult of source objects.
    * @param requiredOnly Boolean value.
    * @param docCS EPMDoc Configuration Spec to use to determine the proper iterations.
    * @param ws EPMWorkspace that the docCS uses to find iterations.
    * @param idMap HashMap
    * @param relatedMap HashMap
    * @exception Exceptions will be thrown from the methods called
    * @see HashMap
    * @see QueryResult
    */
  protected static void traceDependencies(QueryResult fileQR,
                                          boolean requiredOnly,
                                          ConfigSpec docCS,
                                          EPMWorkspace ws,
                                          HashMap idMap,
                                          HashMap relatedMap) throws WTException {
    if(fileQR.size() < 1) return;
    logger.traceEnteringMethod();

    //   fileQR contains the objects traced: for the first call it is
    //   furnished. For the following calls, it receives the filtered
    //   results of the previous search.
    //   idMap contains the keys of the objects already traced
    //   relatedMap contains all the dependency pairs found

    // Construct maps for searching
    fileQR.reset();
    while(fileQR.hasMoreElements()) {
      Persistable pbl = (Persistable) fileQR.nextElement();
      idMap.put(getKey(pbl), pbl);
    }
    fileQR.reset();


    QueryResult qr = new QueryResult();

    qr.append(getDependencies(EPMQueryHelper.filterObjects(fileQR, EPMDocument.class), docCS, requiredOnly, false).getObjectVectorIfc());
    qr.append(getDependencies(EPMQueryHelper.filterObjects(fileQR, WTDocument.class), docCS, false).getObjectVectorIfc());

    updateDependencies(qr, idMap, ws);

    // Update map
    while(qr.hasMoreElements()) {
      Persistable[] currentElt = (Persistable[]) qr.nextElement();
      // The first pair found for each target key is kept; later pairs to the same master are
      // ignored.
      if (!(relatedMap.containsKey(getKey(currentElt[1]))))
        relatedMap.put(getKey(currentElt[1]), currentElt);
      else {
        continue;
      }
    }
    qr.reset();

    // Build list of object for the next query
    ObjectVector newFileList = new ObjectVector();
    while(qr.hasMoreElements()) {
      Persistable[] currentElt = (Persistable[]) qr.nextElement();
      // Only targets not yet traced are fed to the next recursion, which keeps cycles in the
      // dependency graph from looping forever.
      if (!(idMap.containsKey(getKey(currentElt[1]))))
        newFileList.addElement(currentElt[1]);
      else {
        continue;
      }
    }
    qr.reset();

    // Execute query
    if (newFileList.size() > 0) {
      traceDependencies(new QueryResult(newFileList), requiredOnly, docCS, ws, idMap, relatedMap);
    }
    logger.traceLeavingMethod();
  }

  // getDependencies
  // Get the dependencies (data dependencies) for objs.
/**
 * get the dependencies for the objects in the QueryResult.
 * @param objects source QueryResult to examine.
 * @param docCS Configuration Spec to use to find the proper iterations.
 * @param requiredOnly boolean field to designate required 
 * @param toIteration boolean field to designate mapping to iteration or master. 
 * @return QueryResult of dependencies.
 * @exception Exceptions will be thrown from the methods called
 * @see QueryResult
 */
  protected static QueryResult getDependencies(QueryResult objects,
                             ConfigSpec docCS,
                             boolean requiredOnly,
                             boolean toIteration)
      throws WTException {

    QueryResult qr;
    if(objects.size() == 0) {
      qr = new QueryResult();
      return qr;
    }

    // When mapping to masters the set vector drops duplicate pairs; when mapping to iterations all
    // pairs are kept.
    ObjectVectorIfc mainVector = toIteration ? new ObjectVector() : new ObjectSetVector();

    // Navigate each dependency link type.

    qr = navigate(objects,
                  EPMMemberLink.class,
                  docCS,
                  requiredOnly,
                  toIteration);

    mainVector.append(qr.getObjectVectorIfc());

    qr = navigate(objects,
                  EPMReferenceLink.class,
                  docCS,
                  requiredOnly,
                  toIteration);
    mainVector.append(qr.getObjectVectorIfc());


    qr = navigate(objects,
                  EPMVariantLink.class,
                  docCS,
                  requiredOnly,
                  toIteration);
    mainVector.append(qr.getObjectVectorIfc());

    return new QueryResult(mainVector);
  }

  protected static QueryResult navigate(QueryResult objects,
                          Class linkClass,
                          ConfigSpec docCS,
                          boolean requiredOnly,
                          boolean toIteration)
      throws WTException {
    QuerySpec qs = null;

    if(requiredOnly) {

      qs = new QuerySpec(linkClass);
      // The required filter is applied only when requiredOnly is set; otherwise null is passed and
      // every link of the class is followed.
      qs.appendWhere(new SearchCondition(linkClass,
                                         "required", "TRUE"), new int[]{0});
    }
    return EPMStructureHelper.service.navigateMasterToIteration(objects,
        linkClass,
        qs,
        toIteration,
        docCS);

  }

  // getDependencies
  // Get the dependencies (data dependencies) for objs.
/**
 * get the dependencies for the objects in the QueryResult.
 * @param objects source QueryResult to examine.
 * @param docCS Configuration Spec to use to find the proper iterations.
 * @param toIteration boolean field to designate mapping to iteration or master. 
 * @return QueryResult of the dependencies.
 * @exception Exceptions will be thrown from the methods called
 * @see QueryResult
 */
  protected static QueryResult getDependencies(QueryResult objects,
                             ConfigSpec docCS,
                             boolean toIteration)
      throws WTException {
    if(objects.size() == 0) {
      return new QueryResult();
    }
    return EPMStructureHelper.service.navigateMasterToIteration(objects,
        WTDocumentUsageLink.class,
        null,
        toIteration,
        docCS);

  }

  // getPartDependencies
  // Get the dependencies (part dependencies) for objs.
/**
 * get the dependencies for the objects in the QueryResult.
 * @param objects source QueryResult.
 * @param docCS Configuration spec to use to find the proper iterations.
 * @param toIteration boolean field to designate mapping to iteration or master. 
 * @return QueryResult of the dependencies.
 * @exception Exceptions will be thrown from the methods called
 * @see QueryResult
 */
    protected static QueryResult getPartDependencies(QueryResult objects,
                             ConfigSpec docCS,
                             boolean toIteration)
      throws WTException {
    if(objects.size() == 0) {
      return new QueryResult();
    }
    return EPMStructureHelper.service.navigateMasterToIteration(objects,
        WTPartUsageLink.class,
        null,
        toIteration,
        docCS);

  }

  // updateDependencies
  // Replaces dependency targets by the already known objects, and working
  // copies outside the workspace folder by their original copies.
  /**
 * helper method for getRelatedItems.
  * @param qr the QueryResult.
  * @param idMap the objectVector.
  * @param ws working EPMWorkspace.
  * @exception Exceptions will be thrown from the methods called
  * @see HashMap
 */
protected static void updateDependencies(QueryResult qr,
                           HashMap idMap, EPMWorkspace ws)
      throws WTException
  {
    if( ws == null) return;

    Persistable[] result;
    Workable obj;

    while(qr.hasMoreElements()) {
      result = (Persistable[]) qr.nextElement();
      if((result)[1] instanceof Workable) {
        obj = (Workable) idMap.get(
            getKey((result)[1]));
        if(obj != null) {
          ((result)[1]) = obj;
          // A target already known by master is replaced with the known object, so one iteration
          // per master is used throughout the trace.
          continue;
        }
        else {
          if(WorkInProgressHelper.isWorkingCopy((Workable)((result)[1]))) {

                Folder wsFolder = ws.getFolder();
                Folder docFolder =
                FolderHelper.getFolder((FolderEntry)((result)[1]));

            // Working copies outside this workspace's folder are swapped for their original
            // copies.
            if(!PersistenceHelper.isEquivalent(wsFolder, docFolder)) {
                ((result)[1]) =
               WorkInProgressHelper.service.originalCopyOf((Workable)(
                 (result)[1]));
            }
          }
        }
      }
    }
    qr.reset();
  }

  // getKey
  // The master key for iterated objects, otherwise the object identifier
  protected static Object getKey(Persistable pbl) throws WTException {

    if (pbl instanceof Iterated) {
      return ((Iterated) pbl).getMasterReference().getKey();
    }

    return PersistenceHelper.getObjectIdentifier(pbl);
  }

  // isContainer
  // Determine which objects in a QueryResult are containers
  // for other objects in the QueryResult
/**
 * is the input QueryResult a container for other objects in the QueryResult.
 * @param suspects source QueryResult of objects to examine
 * @return QueryResult of objects that are containers.
 * @exception Exceptions will be thrown from the methods called
 * @see QueryResult
 */
  protected static QueryResult isContainer(QueryResult suspects)
      throws WTException {

    QueryResult qr;
    ObjectVector retVect;

    if(suspects.size() < 1) {
      return new QueryResult();
    }

    // Retrieve the contained in links
    suspects.reset();
    qr = EPMStructureHelper.service.navigate(suspects, EPMContainedIn.class,
        "contains",
        null, false);

    if(!qr.hasMoreElements()) {// There are no associated links
      return new QueryResult();
    }

    // Copy the OBI of the contained objects in a ObjectSet
    // for filtering
    ObjectIdentifier objId;
    HashSet containeds = new HashSet();
    while(qr.hasMoreElements()) {
      containeds.add(((EPMContainedIn) qr.nextElement()).getRoleBObjectId());
    }
    qr.reset();
    retVect = new ObjectVector();
    Object currentElt;

    // Filter the suspects with the contained OBIs.
    while(suspects.hasMoreElements()) {
      currentElt = suspects.nextElement();

      objId = PersistenceHelper.getObjectIdentifier((Persistable) currentElt);

      if(containeds.contains(objId)) {
        retVect.addElement(currentElt);
      }
    }
    suspects.reset();
    return new QueryResult(retVect);
  }

  // getOriginalCopies
  // Determine the original copies for the parameter Persistables.
  // Return the OBI of the working copy and its original.
/**
 * get the original copies of the objects in the QueryResult.
 * @param wcVect Input QueryResult of working copies.
 * @return HashMap map of the working copies and their original copies.
 * @exception Exceptions will be thrown from the methods called
 * @see QueryResult
 */
 protected static HashMap getOriginalCopiesOf(QueryResult wcVect)
        throws WTException {

    if(wcVect.size() < 1) {
      return new HashMap();
    }

    // Navigate the links to retrieve original copies.
    QueryResult qr = EPMStructureHelper.service.navigate(wcVect,
      CheckoutLink.class,
      "originalCopy", null, false);

    if(qr.size() == 0) {
      return new HashMap();
    }

    // Build a list of OBI for the filtering.
    ObjectIdentifier[] origIds = new ObjectIdentifier[qr.size()];

    for(int i = 0; i < origIds.length; i++) {
      origIds[i] = (ObjectIdentifier) ((CheckoutLink) qr.nextElement()).
          getRoleAObjectId();
    }
    qr.reset();

    // Map their roles
    EPMQueryHelper.initializeRoles(qr, EPMQueryHelper.findObjects(origIds));

    // Identify the original copies against the working copies from
    // the link.
    HashMap result = new HashMap();
    CheckoutLink currentElt;
    while(qr.hasMoreElements()) {
      currentElt = (CheckoutLink) qr.nextElement();
      result.put(currentElt.getRoleBObjectId(), currentElt.getOriginalCopy());
    }
    return result;
  }

  /**
   * Determine which elements in a <code>QueryResult</code> exist in a
   * baseline.  Return the filtered <code>QueryResult</code>.  If any
   * iteration in the baseline matches one in the <code>QueryResult</code>,
   * the <code>Baselineable</code> is returned in the filtered
   * <code>QueryResult</code>.
   * @param suspects a <code>QueryResult</code> of <code>Baselineable</code>
   * items for which to search in the baseline.
   * @param theBaseline a baseline to search.
   * @return A <code>QueryResult</code> of those elements in the input
   * <code>QueryResult</code> that have already been added to the baseline.
   * The <code>QueryResult</code> returned is always of
   * <code>Baselineable</code>.  If there is no match the
   * <code>QueryResult</code> returned has 0 element.
   * @exception WTException
   */
   protected static QueryResult isAnyIterationInBaseline(QueryResult suspects, Baseline theBaseline)
                throws WTException {

    if (suspects.size() == 0) {
      return new QueryResult();
    }

    suspects.reset();
    QueryResult iterations = findAnyIteration(suspects, theBaseline);

    HashSet knownIterations = new HashSet();
    Object oid;
    Baselineable current;
    while (iterations.hasMoreElements()) {
      current = (Baselineable) iterations.nextElement();
      // Matching is by master, so any iteration of the same master in the baseline counts as a
      // hit.
      oid = current.getMasterReference().getKey();
      knownIterations.add(oid);
    }
    iterations.reset();

    ObjectVector actualExistence;
    actualExistence = new ObjectVector();
    while (suspects.hasMoreElements()) {
      current = (Baselineable) suspects.nextElement();
      oid = current.getMasterReference().getKey();
      if (knownIterations.contains(oid)) {
        actualExistence.addElement(current);
      }
    }
    suspects.reset();
    return(new QueryResult(actualExistence));
  }

  /**
   * Has an iteration of the same version been added to the baseline?
   * @param suspects a <code>QueryResult</code> of <code>Baselineable</code>
   * items for which to search in the baseline.
   * @param theBaseline a baseline to search.
   * @return A <code>QueryResult</code> of those elements in the input
   * <code>QueryResult</code> that have already been added to the baseline.
   * The <code>QueryResult</code> returned is always of
   * <code>Baselineable</code>.  If there is no match the
   * <code>QueryResult</code> returned has 0 element.
   * @exception WTException is thrown from the methods called in the
   * implementation of the method.
   */

  protected static QueryResult isAnyVersionInBaseline(QueryResult suspects, Baseline theBaseline) throws WTException{
    if (suspects.size() == 0) {
      return new QueryResult();
    }
    suspects.reset();
    QueryResult iterations = findAnyIteration(suspects, theBaseline);
    HashSet knownVersions = new HashSet();
    Baselineable current;

    while (iterations.hasMoreElements()) {
      current = (Baselineable) iterations.nextElement();
      // Matching here is by branch identifier, so only iterations of the same version count.
      Long blid = new Long(current.getBranchIdentifier());
      knownVersions.add(blid);
    }
    iterations.reset();

    ObjectVector actualExistence;
    actualExistence = new ObjectVector();
    while ((suspects.hasMoreElements())) {
      current = (Baselineable) suspects.nextElement();
      Long blid = new Long(current.getBranchIdentifier());

      if (knownVersions.contains(blid)) {
        actualExistence.addElement(current);
      }

    }
    suspects.reset();
    return(new QueryResult(actualExistence));
  }

  /**
   * Find an iteration of each of the elements in the collection already
   * registered. This method is valid only for BaselineManager whose
   * baselines are not IteratedPartialBaselines.
   * @param parameters objects to check
   * @param theBaseline Baseline to check.
   * @return A QueryResult of matching iterations.  The QueryResult
   * returned has 0 element if there is no match.
   */
    public static QueryResult findAnyIteration
          (QueryResult parameters, Baseline theBaseline)
          throws WTException {

        if (parameters.size() == 0) return new QueryResult();

        Map classMap = EPMHelper.sortByClass(parameters.getObjectVectorIfc().getVector());

        QueryResult qr = new QueryResult();

    QuerySpec qs;

        for (Iterator it = classMap.keySet().iterator(); it.hasNext(); ) {
          String className = (String) it.next();
          List tests = (List) classMap.get(className);
          qs = buildFindAnyIterationSelect(theBaseline, tests);

      ObjectVectorIfc iterations = PersistenceHelper.manager.find(qs).getObjectVectorIfc();
      qr.append(iterations);
    }
    return EPMQueryHelper.extractObjects(qr, 0);
  }


  protected static QuerySpec buildFindAnyIterationSelect(Baseline theBaseline, List tests)
          throws WTException {

    QuerySpec qs;
    int len = tests.size();
    long[] ids = new long[len];
    for (int i = 0; i < len; i++) {
      Baselineable b = (Baselineable) tests.get(i);
      ObjectIdentifier mid = (ObjectIdentifier) b.getMasterReference().getKey();
      ids[i] = mid.getId();
    }

    // Every list from sortByClass shares one class, so the first element selects the queried
    // class; descendant classes are excluded.
    Baselineable b = (Baselineable) tests.get(0);
    Class c = b.getClass();
    qs = new QuerySpec();
    int bmPosition = qs.addClassList(BaselineMember.class, false);
    int iterationPosition = qs.addClassList(c, true);
    try {
      qs.setDescendantQuery(false);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id",
                                       SearchCondition.EQUAL,
                                       PersistenceHelper.getObjectIdentifier(theBaseline).getId()),
                   new int[]{bmPosition});
    qs.appendAnd();

    qs.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"),
                                       SearchCondition.EQUAL,
                                       new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id")),
                   new int[]{bmPosition, iterationPosition});


    qs.appendAnd();

    // A single id uses an equality condition and several ids use an IN list; ids[0] assumes tests
    // is not empty.
    if (ids.length > 1) {
      qs.appendWhere(new SearchCondition(c, "masterReference.key.id",
                                         ids),
                     new int[]{iterationPosition});
    }
    else {
      qs.appendWhere(new SearchCondition(c, "masterReference.key.id",
                                         SearchCondition.EQUAL,
                                         ids[0]),
                     new int[]{iterationPosition});
    }
    return qs;
  }



  public static boolean isCheckinOrMoveInProgress() {
    Boolean checkinOrMoveInProgress =
      (Boolean) MethodContext.getContext().get(CHECKIN_MOVE_IN_PROGRESS);
    // A missing flag means false; the setters remove the key rather than storing FALSE.
    return (checkinOrMoveInProgress != null) ?
           checkinOrMoveInProgress.booleanValue() : false;
  }

  protected static void setCheckinOrMoveInProgress(boolean checkinOrMoveInProgress) {
    if (checkinOrMoveInProgress)
      MethodContext.getContext().put(CHECKIN_MOVE_IN_PROGRESS,
                                     Boolean.TRUE);
    else
      MethodContext.getContext().remove(CHECKIN_MOVE_IN_PROGRESS);
  }

  protected static ConfigSpec getConfigSpec(EPMWorkspace ws)
      throws WTException {
    try
    {
    return EPMDocConfigSpec.newEPMDocConfigSpec(BaselineConfigSpec.newBaselineConfigSpec(
        EPMBaselineHelper.service.getAssociatedCheckpoint(ws)));
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
  }


   protected static QueryResult getPartsAndDocs(QueryResult qr,
                                               EPMPopulateRule populate,
                                               EPMWorkspace ws)
      throws WTException {

    logger.traceEnteringMethod();

    HashMap idMap = new HashMap();
    HashMap relatedMap = new HashMap();
    WTPartConfigSpec partSpec = ws.getPartConfigSpec();
    WorkspaceConfigSpec workspaceSpec = new WorkspaceConfigSpec(ws, partSpec);

    qr = EPMQueryHelper.filterObjects(qr, WTPart.class);
    tracePartDependencies(qr, workspaceSpec, ws, idMap, relatedMap);

    Collection input = new HashSet(relatedMap.values());

    // Add parts fetched through the search to later perform
    // a links search
    while(qr.hasMoreElements()) {
      input.add((WTPart)qr.nextElement());
    }

    AssociatedObjects assocObjects = new AssociatedObjects();

    ObjectVectorIfc temp = new ObjectVector(new Vector(assocObjects.findEPMRelated(input, true)));



    // Store the result in the map to get distinct objects
   for(Enumeration elements = temp.elements(); elements.hasMoreElements(); ) {
        EPMDocument o = (EPMDocument) elements.nextElement();
        if (!(relatedMap.containsKey(getKey(o)))) {
          relatedMap.put(getKey(o), o);
        }
     }

    if(!populate.equals(EPMPopulateRule.toEPMPopulateRule("NONE"))) {

      boolean requiredOnly =
          populate.equals(EPMPopulateRule.toEPMPopulateRule("REQUIRED"))? true : false;
      QueryResult docQR = new QueryResult(temp);

      docQR = getRelatedItems(docQR, requiredOnly, ws.getDocConfigSpec(), ws);

     // Store the result in the map to get distinct objects
      docQR.reset();
      while(docQR.hasMoreElements()) {
        Persistable[] pair = (Persistable[]) docQR.nextElement();
        if (!(relatedMap.containsKey(getKey(pair[1])))) {
          relatedMap.put(getKey(pair[1]), pair[1]);
        }
      }
    }

    // Filter out the linkage
    ObjectVector mainVector = new ObjectVector(new Vector(relatedMap.values()));
    qr = new QueryResult(mainVector);
    ObjectVector baselineablesOnly = new ObjectVector();
    while (qr.hasMoreElements()){
      Persistable p = (Persistable) qr.nextElement();
      if (p instanceof Baselineable)
        baselineablesOnly.addElement(p);
    }

    logger.traceLeavingMethod();

    return new QueryResult(baselineablesOnly);



  }

  // tracePartDependencies
/**
 * helper method for getPartsAndDocs method.
 * @param query QueryResult of objects to find dependencies for.
 * @param val ConfigSpec to use to find the proper iterations.
 * @param ws EPMWorkspace that docCS uses to find iterations.
 * @param idMap HashMap
 * @param relatedMap HashMap
 * @exception Exceptions will be thrown from the methods called
 * @see HashMap
 * @see QueryResult
 */
 private static void tracePartDependencies(QueryResult query,
                           ConfigSpec val, EPMWorkspace ws,
                           HashMap idMap,
                           HashMap relatedMap)
      throws WTException {

    if(query.size() < 1) return;

    // Construct the map for searching

    query.reset();
    while(query.hasMoreElements()) {
      Persistable pbl = (Persistable) query.nextElement();

      idMap.put(getKey(pbl), pbl);

    }
    query.reset();

    QueryResult qr = new QueryResult();
    qr.append(getPartDependencies(EPMQueryHelper.filterObjects(query, WTPart.class), val, true).getObjectVectorIfc());

    // Update map
    while(qr.hasMoreElements()) {
      Persistable pbl = (Persistable) qr.nextElement();
      if (!(relatedMap.containsKey(getKey(pbl)))) {
        relatedMap.put(getKey(pbl), pbl);
      }
      else {
        continue;
      }
    }
    qr.reset();

    // Build list of object for the next query
    ObjectVector newToSearch = new ObjectVector();
    while(qr.hasMoreElements()) {
      Persistable target = (Persistable) qr.nextElement();
      if (!(idMap.containsKey(getKey(target))))
        newToSearch.addElement(target);
      else {
        continue;
      }
    }
    qr.reset();

    // Execute query
    if (newToSearch.size() > 0) {
      qr = new QueryResult(newToSearch);
      tracePartDependencies(qr,
                            val, ws, idMap, relatedMap);
    }
  }
  /** Utility method  **/

  public static QueryResult getBuildRules(WTPart part) throws WTException {
    return getBuildRules_(part);
  }

  public static QueryResult getBuildRules(EPMDocument doc) throws WTException {
    return getBuildRules_(doc);
  }

  private static QueryResult getBuildRules_(Iterated iterated) throws WTException {
    QuerySpec qs = new QuerySpec(EPMBuildRule.class);
      String role = (iterated instanceof BuildSource) ? "roleAObjectRef" :
                    "roleBObjectRef";
      qs.appendWhere(new SearchCondition(EPMBuildRule.class, role + "." +
                                         "key" + "." +
                                         "branchId",
                                         SearchCondition.EQUAL,
                                         new Long(VersionControlHelper.getBranchIdentifier(iterated))),
                    new int[]{0, -1});
      return PersistenceHelper.manager.find(qs);
  }

  /** return the masters of the iterations in iterationsOfTarget that are not working copies
   **/

  public static QueryResult getRefreshMasters(QueryResult iterationsOfTarget) throws WTException {
      ObjectVector mstrs = new ObjectVector();
      Object obj;
      Baselineable iteration;
      while (iterationsOfTarget.hasMoreElements()){
        obj = iterationsOfTarget.nextElement();
        iteration = (Baselineable) obj;
        if (! WorkInProgressHelper.isWorkingCopy((Workable) iteration)) {
          mstrs.addElement(iteration.getMaster());
        }
      }
    iterationsOfTarget.reset();

    return new QueryResult(mstrs);
  }

  /** return the EPMDocuments associated with the parts whose masters are known, **/
  /** that are not in the baseline but have another iteration in it              **/

  public static ObjectVector getRefreshEPMDocs
      (QueryResult parameters,
       QueryResult epmDocs,
       HashSet knownDocs, EPMCheckpoint wsBaseline)
  throws WTException {


    Enumeration mstrs =
      EPMQueryHelper.filterObjects(epmDocs, EPMDocumentMaster.class).getObjectVectorIfc().elements();

    while (mstrs.hasMoreElements()) {
        knownDocs.add(getKey
         ((Mastered) mstrs.nextElement()));
      }

    ObjectVector needsRefresh = new ObjectVector();
    while (parameters.hasMoreElements()) {
      WTPart part = (WTPart) parameters.nextElement();
      Iterator associatedDocs = (getAssociatedDocs(part)).persistableIterator();
      while (associatedDocs.hasNext()) {
        EPMDocument doc = (EPMDocument) associatedDocs.next();
        if (doc != null && knownDocs.contains(getKey(doc))) {
          if (!BaselineHelper.service.isInBaseline(doc, wsBaseline)) {
            needsRefresh.addElement(doc);
          }
          // Each known document is removed once it is matched, so later parts do not report it
          // again.
          knownDocs.remove(getKey(doc));
        }
      }
    }

    QueryResult respondents;
    respondents = isAnyIterationInBaseline(new QueryResult(needsRefresh),wsBaseline);
    needsRefresh = new ObjectVector();
    EPMDocument doc;
    while (respondents.hasMoreElements()) {
      doc = (EPMDocument) respondents.nextElement();
      knownDocs.remove(getKey(doc));
      needsRefresh.addElement(doc);
    }
    return needsRefresh;
  }

    /** Returns the parts and documents of the workspace baseline that need a refresh.
   **/
  public static QueryResult getRefreshPartsAndDocs(EPMWorkspace ws) throws WTException  {
    QueryResult parameters = EPMBaselineHelper.service.getBaselineItems(ws);
    return getRefreshPartsAndDocs(ws, parameters);
  }

  public static QueryResult getRefreshPartsAndDocs
      (EPMWorkspace ws, QueryResult parameters)
      throws WTException  {
    QueryResult biggies = new QueryResult();
    QueryResult epmDocs = EPMQueryHelper.filterObjects(parameters, EPMDocument.class);
    QueryResult masters = getRefreshMasters(parameters);
    QueryResult refreshParts = EPMQueryHelper.filterObjects(masters, WTPartMaster.class);

    WorkspaceConfigSpec wsConfigSpec = new WorkspaceConfigSpec(ws, ws.getPartConfigSpec());
    QueryResult respondents =
      getNeedsRefresh(refreshParts.getObjectVectorIfc(), wsConfigSpec);

    biggies.append(respondents.getObjectVectorIfc());
    EPMDocument obj;
    HashSet knownDocs = new HashSet();
    EPMCheckpoint wsBaseline = EPMBaselineHelper.service.getAssociatedCheckpoint(ws);



    // if a doc needs refresh but wasn't previously baselined, and its an iteration of a
    // a doc that descends from a part that needs refresh, then add the doc into the
    // the workspace.

    ObjectVector refreshEPMDocs = getRefreshEPMDocs(respondents, masters, knownDocs, wsBaseline);

    // look out for EPMDocuments that are referenced by parts
    while (epmDocs.hasMoreElements()) {
      obj = (EPMDocument) epmDocs.nextElement();
        if (knownDocs.contains(getKey(obj))) {

        QueryResult descibedBy = getAssociatedParts(obj);
        if (descibedBy.size() > 0) {
          knownDocs.remove(getKey(obj));
            WTList partList = getFilteredAssociatedParts(descibedBy, ws.getPartConfigSpec());
            for (int i = 0; i < partList.size(); i++) {
              Iterator associatedDocs2;
              associatedDocs2 = getAssociatedDocs((WTPart) partList.getPersistable(i)).persistableIterator();
              while (associatedDocs2.hasNext()) {
                EPMDocument doc = (EPMDocument) associatedDocs2.next();
                if (!BaselineHelper.service.isInBaseline(doc, wsBaseline)) {
                  Vector vec = new Vector();
                  vec.addElement(doc);
                  ObjectVector test = new ObjectVector(vec);
                  QueryResult qr = isAnyIterationInBaseline(new QueryResult(test),wsBaseline);
                    if (qr.size() > 0) {
                      refreshEPMDocs.addElement(doc);
                    }
                }
              }
            }
          }
        }
    }
    biggies.append(refreshEPMDocs);

     // the remaining known docs and the WTDocuments are refreshed through the doc config spec
     epmDocs.reset();
     ObjectVector addEPMDocs = new ObjectVector();
     while (epmDocs.hasMoreElements()) {
       EPMDocument obj2 = (EPMDocument) epmDocs.nextElement();
         if (knownDocs.contains(getKey(obj2))) {
           addEPMDocs.addElement(obj2.getMaster());
         }
     }

    WorkspaceConfigSpec wsDocConfigSpec = new WorkspaceConfigSpec(ws, ws.getDocConfigSpec());
    addEPMDocs.append(EPMQueryHelper.filterObjects(masters,WTDocumentMaster.class).getObjectVectorIfc());
    respondents = getNeedsRefresh(addEPMDocs, wsDocConfigSpec);
    biggies.append(respondents.getObjectVectorIfc());
    return biggies;
  }

  /** Returns the documents and parts of the workspace baseline that need a refresh. */

  public static QueryResult getRefreshDocsAndParts(EPMWorkspace ws) throws WTException {
    QueryResult params = EPMBaselineHelper.service.getBaselineItems(ws);
    return getRefreshDocsAndParts(ws, params);
  }

   public static QueryResult getRefreshDocsAndParts
        (EPMWorkspace ws, QueryResult parameters)
        throws WTException {

      QueryResult biggies = new QueryResult();
      ObjectVector collector = new ObjectVector();

      EPMQueryHelper.filterObjects(parameters, EPMDocument.class);
      QueryResult masters = getRefreshMasters(parameters);
      QueryResult refreshParts = EPMQueryHelper.filterObjects(masters, WTPartMaster.class);
      QueryResult refreshEPMDocs = EPMQueryHelper.filterObjects(masters, EPMDocumentMaster.class);
      QueryResult refreshDocs = EPMQueryHelper.filterObjects(masters, WTDocumentMaster.class);
      QueryResult respondents;


      WorkspaceConfigSpec wsDocConfigSpec = new WorkspaceConfigSpec(ws, ws.getDocConfigSpec());


      collector.append(refreshEPMDocs.getObjectVectorIfc());
      collector.append(refreshDocs.getObjectVectorIfc());
      respondents = getNeedsRefresh(collector,wsDocConfigSpec);

      // parts are filtered with the part config spec
      respondents.append(getNeedsRefresh((ObjectVector)refreshParts.getObjectVectorIfc(),
                                       new WorkspaceConfigSpec(ws,ws.getPartConfigSpec())).getObjectVectorIfc());
      biggies = respondents;

      return biggies;
    }

  private static QueryResult getNeedsRefresh
      (ObjectVectorIfc masters, WorkspaceConfigSpec wsConfigSpec)
      throws WTException {
      // Masters are resolved in groups of 50; for example, 120 masters give calls of 50, 50 and
      // then 20 in the tail block.
      final int break_point = 50;
      QueryResult iterations = new QueryResult();
      Enumeration currentElts = masters.elements();
      int objectCounter = 0;
      ObjectVector currentVector = new ObjectVector();
      // Perform query by group of 50 elements
      ObjectVectorIfc conformingIterations;
      while (currentElts.hasMoreElements()) {

        if(objectCounter == 0){
          currentVector = new ObjectVector();
        }

        currentVector.addElement((Mastered) currentElts.nextElement());

        objectCounter++;


        // Reaching the group size resets the counter, so the next element starts a new vector.
        if(objectCounter > (break_point - 1)){
          QueryResult current2 = new QueryResult(currentVector);
          conformingIterations =
            ConfigHelper.service.filteredIterationsOf(current2, wsConfigSpec).getObjectVectorIfc();
          iterations.append(conformingIterations);
          objectCounter = 0;
        }
      }

      // query the remaining group, if any
      if (objectCounter > 0) {
        QueryResult current = new QueryResult(currentVector);
        conformingIterations =
          ConfigHelper.service.filteredIterationsOf(current, wsConfigSpec).
          getObjectVectorIfc();
        iterations.append(conformingIterations);
      }

      EPMWorkspace ws = wsConfigSpec.getWorkspace();
      EPMCheckpoint wsBaseline = EPMBaselineHelper.service.getAssociatedCheckpoint(ws);
    ObjectVector needsRefresh = new ObjectVector();
    while (iterations.hasMoreElements()) {
      Baselineable current2 = (Baselineable) iterations.nextElement();
      // Only iterations chosen by the config spec that are absent from the baseline and are not
      // working copies need a refresh.
      if (!BaselineHelper.service.isInBaseline(current2, wsBaseline))
        if (! WorkInProgressHelper.isWorkingCopy((Workable) current2))
          needsRefresh.addElement(current2);
    }
    return new QueryResult(needsRefresh);
  }

  public static QueryResult getAssociatedParts(EPMDocument aDoc) throws WTException {

    ObjectVectorIfc parts = new ObjectVector();
    QueryResult toProcess;
    WTPart part = null;

    if (aDoc != null) {
      // BEGIN BUILD RULE STUFF
      if (!aDoc.isLatestIteration())  {
        toProcess = PersistenceHelper.manager.navigate(aDoc, "built",
                                                      EPMBuildHistory.class, false);
        if (toProcess.hasMoreElements()) {
          part = null;
          while (toProcess.hasMoreElements()) {
            part = ((WTPart) ((EPMBuildHistory)toProcess.nextElement()).getBuilt());
            parts.addElement(part);
          }
        }
      }
      else {
        toProcess = getBuildRules(aDoc);
        if (toProcess.hasMoreElements()) {
          part = (WTPart) ((EPMBuildRule)toProcess.nextElement()).getBuildTarget();
          parts.addElement(part);
        }
      }
      // END BUILD RULE STUFF

      // BEGIN DESCRIBES STUFF

      WTArrayList docList = new WTArrayList();
      docList.add(aDoc);
      Collection associations =
          StructHelper.service.navigateDescribes(docList, true).values();
      Iterator persistables;
      for (Iterator it = associations.iterator(); it.hasNext(); ) {
        persistables = ((WTCollection)it.next()).persistableIterator();
        WTPart partUnder;
        while(persistables.hasNext()) {
          partUnder = (WTPart) persistables.next();
          // Described parts with the same master as the built part are skipped to avoid
          // duplicates.
          if (part != null) {
            if (!partUnder.getMasterReference().equals(part.getMasterReference())) {
              parts.addElement(partUnder);
            }
          }
          else {
            parts.addElement(partUnder);
          }
        }
      }
    }
    return new QueryResult(parts);
  }

  public static QueryResult getAssociatedParts(WTCollection aDocCol) throws WTException {
    WTSet result = new WTHashSet();
    WTCollection docListLatest = new WTArrayList();
    WTCollection docListNotLatest = new WTArrayList();
    EPMDocument doc = null;

    // Dispatch the documents in 2 list: latest and not latest
    for(Iterator iter = aDocCol.persistableIterator(); iter.hasNext(); ){
      doc = (EPMDocument) iter.next();
      if (doc.isLatestIteration())
        docListLatest.add(doc);
      else
        docListNotLatest.add(doc);
    }

    // BEGIN BUILD RULE STUFF
    // Get parts for latest documents
    if (docListLatest.size() > 0) {
      result.addAll(EPMNavigateHelper.navigate(docListLatest,
                                               new BuildRules(EPMDocument.class, WTPart.class),
                                               new CollectItem[] {CollectItem.OTHERSIDE}).getResults(new WTHashSet()));
    }

    if (docListNotLatest.size() > 0) {
      result.addAll(EPMNavigateHelper.navigate(docListNotLatest,
                                               new BuildHistories(EPMDocument.class, WTPart.class),
                                               new CollectItem[] {CollectItem.OTHERSIDE}).getResults(new WTHashSet()));
    }
    // END BUILD RULE STUFF

    // BEGIN DESCRIBES STUFF

    WTPart part = null;
    WTPart partUnder;
    WTCollection docs = new WTArrayList();
    docs.addAll(aDocCol);
    Map associations = StructHelper.service.navigateDescribes(docs, true);
    for (Iterator it = associations.values().iterator(); it.hasNext(); ) {
      Iterator documents = ((WTCollection) it.next()).persistableIterator();
      while (documents.hasNext()) {
        partUnder = (WTPart) documents.next();
         // part is never assigned in this method, so every described part is added.
         if (part != null) {
          if (!partUnder.getMasterReference().equals(part.getMasterReference())) {
             result.add(partUnder);
          }
        }
        else {
          result.add(partUnder);
        }
      }
    }

    // END DESCRIBES STUFF

    ObjectVectorIfc v = new ObjectVector();
    Iterator iter = result.persistableIterator();
    while (iter.hasNext())
      v.addElement(iter.next());
      
    return (new QueryResult(v));
  }

   // Returns the iterations of the first part's master selected by the config spec,
   // other than that part itself.
   public static WTList getFilteredAssociatedParts(QueryResult associated, WTPartConfigSpec spec) throws WTException {

     Set lsmIds = new HashSet();

     ObjectVectorIfc toResolve = new ObjectVector();
     WTPart part;

     // Only the first associated part is resolved; it and its own iteration are excluded from the
     // result.
     if (associated.hasMoreElements()) {
       part = (WTPart) associated.nextElement();
       lsmIds.add(PersistenceHelper.getObjectIdentifier(part));
       toResolve.addElement((WTObject) part.getMaster());
     }

     WTArrayList matches = new WTArrayList();
     QueryResult newParts = ConfigHelper.service.filteredIterationsOf(new QueryResult(toResolve), spec);
     while (newParts.hasMoreElements()) {
       WTObject o = (WTObject) newParts.nextElement();
       if (o instanceof WTPart)
         if (!lsmIds.contains(PersistenceHelper.getObjectIdentifier((WTPart) o)))
           matches.add((WTPart) o);
     }
     return matches;
   }

  public static WTCollection getAssociatedDocs(WTPart aPart) throws WTException {
    WTSet result = new WTHashSet();
    QueryResult toProcess;
    EPMDocument docUnder = null;

    // BEGIN BUILD RULE STUFF

    EPMDocument doc = null;
    if (aPart != null) {
      if (!aPart.isLatestIteration())
      {
        toProcess = PersistenceHelper.manager.navigate(aPart, "builtBy",
                                                      EPMBuildHistory.class, false);
        while (toProcess.hasMoreElements()) {
          doc = (EPMDocument) ((EPMBuildHistory)toProcess.nextElement()).getBuiltBy();
          result.add(doc);
        }
      }
      else {
        toProcess = getBuildRules(aPart);
        if (toProcess.hasMoreElements()) {
          doc = (EPMDocument) ((EPMBuildRule)toProcess.nextElement()).getBuildSource();
          result.add(doc);
        }
      }
      // END BUILD RULE STUFF

      // BEGIN DESCRIBES STUFF

      WTArrayList partList = new WTArrayList();
      partList.add(aPart);
      Collection associations =
          StructHelper.service.navigateDescribedBys(partList, true).values();
      Iterator persistables;
      Object persistable;
      for (Iterator it = associations.iterator(); it.hasNext(); ) {
        persistables = ((WTCollection)it.next()).persistableIterator();
        while(persistables.hasNext()) {
          persistable = persistables.next();
          if (persistable instanceof EPMDocument) {
            docUnder = (EPMDocument) persistable;
            // Described documents sharing a master with the build source are skipped.
            if (doc != null) {
              if (!docUnder.getMasterReference().equals(doc.getMasterReference())) {
                result.add(docUnder);
              }
            }
            else {
              result.add(docUnder);
            }
          }
        }
      }

    // END DESCRIBES STUFF
    }
    return result;
  }

  /* Debugging tools... */

  protected static void listDep(QueryResult qr) throws WTException {
    while(qr.hasMoreElements()) {
      Object obj = qr.nextElement();
      listObj((WTObject) obj);
    }
    qr.reset();
  }

  public static void listObj(WTObject obj) {
    if (obj instanceof RevisionControlled) {
      RevisionControlled revisable = (RevisionControlled) obj;
      Object[] argus = new Object[2];
      argus[0] = IdentityFactory.getDisplayIdentifier(revisable);
      argus[1] = revisable.getIterationIdentifier().getValue();
      System.out.println(" Iteration: " + revisable + " " + argus[0] + argus[1]);
    }
    else System.out.println("        : " + obj);
  }

  /**
   *  Loop through dependencies found and throw exception if
   * any of the dependents is a place holder
   * @param qr QueryResult
   * @param doc EPMDocument
   * @throws WTException
   */
  private static void checkDependentPlaceHolders(QueryResult qr, EPMDocument doc) throws WTException {
    while(qr.hasMoreElements()) {
      Object obj = qr.nextElement();
      EPMDependencyLink link = null;
      if(obj instanceof Persistable[]) {
        if(((Persistable[])obj)[0] instanceof EPMDependencyLink) {
          link = (EPMDependencyLink)((Persistable[])obj)[0];
        }
        if(link != null ) {
          Persistable persist = ((Persistable[])obj)[1];
          if(persist instanceof EPMDocument) {
            if(((EPMDocument)persist).isPlaceHolder()) {
               Object[] argus =
                 new Object[]{doc.getDisplayIdentity(),
                              ((WTObject)persist).getDisplayIdentity()
                             };
              // The first placeholder dependent aborts with an exception instead of collecting
              // conflicts.
              throw new EPMBuildDependencyException(EPMRESOURCE,
                                                    "87",
                                                    argus);
          }
        }
      }
    }
  }
  }


  /**
   * Takes results from the dependency query and check them against
   * the dependency required attribute.  EPMDeoendency links where "required" is true
   * are kept and added to the returning QueryResult
   * @param qr a QueryResult that has as 1st element an EPMDependencyLink
   * @return a QueryResult without the result of the dependency that have not the required attribute at true
   */
  protected static QueryResult filterRequiredRelatedItems(QueryResult qr) {
    ObjectSetVector res = new ObjectSetVector();
    EPMDependencyLink link = null;
    Object obj;
    while(qr.hasMoreElements()) {
      obj = qr.nextElement();
      link = null;
            if(obj instanceof Persistable[] && ((Persistable[])obj)[0] instanceof EPMDependencyLink) {
              link = (EPMDependencyLink)((Persistable[])obj)[0];
              if(link != null && link.isRequired()) {
                    res.addElement(obj);
              }
            }
          }
    return new QueryResult(res);
  }

  protected static void validateContainer(EPMWorkspace ws,
                       Vector docVector)
    throws WTException{
    WTContainerRef wsContainer =
        WTContainerRef.newWTContainerRef((ObjectIdentifier) ws.getContainerReference().getKey());

    // The workspace container reference is resolved before this check, so a null workspace fails
    // even for an empty vector.
    if(docVector == null || docVector.isEmpty() )
      return;
      logger.debug(" BaselineServiceUtility.validateContainer    ");
      logger.debug( "    wsContainerRef " + wsContainer.getName());

      CADNameNamespaceHelper.validateWorkspaceObjects(ws, docVector);

    for(int i = 0; i < docVector.size(); i++)
    {
      Object obj = docVector.get(i);
      if(obj instanceof Baselineable)
      {
        Baselineable baseObj = (Baselineable) obj;
        logger.debug("    baseObj %s",baseObj);
      // Each baselineable object must sit in a container that can link to the workspace container;
      // the first failure throws.
      if(!EPMContainerHelper.canCreateLink(wsContainer,
                                      ((WTContained) baseObj).getContainerReference()))
      {
                WTContainer otherCont = WTContainerServerHelper.getContainer((WTContained) baseObj, true);
            Object[] argus = new Object[]{((WTObject)baseObj).getDisplayIdentity(),
                                    ws.getDisplayIdentity(),
                                    ws.getContainer().getDisplayIdentity(),
                                          otherCont.getDisplayIdentity()};
            throw new WTException(EPMRESOURCE, "97", argus);
      }
      }

    }
  }

  protected static boolean isRollbackOrRollupInProgress()
  {
    Boolean rollbackOrRollupInProgress =
      (Boolean) MethodContext.getContext().get(ROLLUP_OR_ROLLBACK_IN_PROGRESS);
    return (rollbackOrRollupInProgress == null) ? false : rollbackOrRollupInProgress.booleanValue();
  }

  protected static void setRollbackOrRollupInProgress(boolean rollbackOrRollupInProgress) {
    if (rollbackOrRollupInProgress)
      MethodContext.getContext().put(ROLLUP_OR_ROLLBACK_IN_PROGRESS,
                                     Boolean.TRUE);
    else
      MethodContext.getContext().remove(ROLLUP_OR_ROLLBACK_IN_PROGRESS);
  }

  protected static boolean isUpdateWorkspaceInProgress()
  {
    Boolean updateWorkspaceInProgress =
      (Boolean) MethodContext.getContext().get(UPDATE_WORKSPACE_IN_PROGRESS);
    return (updateWorkspaceInProgress == null) ? false : updateWorkspaceInProgress.booleanValue();
  }

  protected static void setUpdateWorkspaceInProgress(boolean updateWorkspaceInProgress) {
    if (updateWorkspaceInProgress)
      MethodContext.getContext().put(UPDATE_WORKSPACE_IN_PROGRESS,
                                     Boolean.TRUE);
    else
      MethodContext.getContext().remove(UPDATE_WORKSPACE_IN_PROGRESS);
  }

  /**
       * This method check for compatibility between (1)new iterations of family tables in workspace and new iterations of parts in checkpoint
       * (2)new iterations of parts in the workspace and new iterations of family tables that were in baseline before adding new parts
       * @param container 
       * @param checkpoint - workspace baseline/checkpoint 
       * @param parameters
       * @param conf errors collection
       * @throws WTException if no compatible family table were associated with iteration of family table that was the olny one in baseline for this fmaily table master
    **/
    public static void checkFTCompatibilityInBaseline(WTContainer container, EPMCheckpoint checkpoint, Vector parameters, EPMNonoverridableConflicts conf)
            throws WTException {
        logger.traceEnteringMethod();
        WTKeyedMap map = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(parameters, container);       
        if (map == null || map.isEmpty()) {
          logger.traceLeavingMethod();
          return;
        }

        WTCollection multipleListFTs = new WTArrayList();

        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
          Map.Entry me = (Map.Entry) it.next();
            WTReference ftMasterRef = (WTReference) me.getKey();
          CompatibleFamilyTables candidateFTs = (CompatibleFamilyTables) me.getValue();                    
          if (candidateFTs == null || candidateFTs.getCompatibleFamilyTables().isEmpty()) {
            EPMSepFamilyTableMaster ftMaster = (EPMSepFamilyTableMaster) ftMasterRef.getObject();

            // With no conflicts collector, a family-table master without any compatible family
            // table aborts immediately.
            if(conf == null) {
              String wsName = checkpoint.getAssociatedWorkspace().getName();
              Object[] errorParams = new Object[]{
                                                   wsName,
                                                   IdentityFactory.getDisplayIdentifier(ftMaster)
                                                 };
              throw new EPMException(
                  EPMRESOURCE,
                "114",
                errorParams);
            }
            // During undo checkout the error is attached to each parameter document in the group
            // rather than to the master.
            if(WorkspaceUndocheckoutManager.isUndoCheckoutInProgress()) {
              Object[] errorParams = new Object[]{
                                                   IdentityFactory.getDisplayIdentifier(ftMaster)
                                                 };
              Iterator iDocs = candidateFTs.getMembers().persistableIterator();
              while(iDocs.hasNext())
              {
                EPMDocument doc =(EPMDocument) iDocs.next();
                if(parameters.contains(doc))
                   conf.addError(doc, "130", errorParams);
              }
            }
                        else conf.addObject("120", ftMaster);
            continue;
          }
                    Collection candidateFTiterations = candidateFTs.getCompatibleFamilyTables();
                
                    EPMSepFamilyTable lastIterAmgCandidates = EPMFamilyTableHelper.getLatestFamilyTable(candidateFTiterations, Boolean.FALSE);
                
                    BaselineMember blMember = findAnyFTIteration(ftMasterRef, checkpoint);
          // Masters with no family table in the baseline need no compatibility check.
          if (blMember == null) {
            if (candidateFTiterations.size() > 1) multipleListFTs.add(ftMasterRef);
                        continue;
                    }
          EPMSepFamilyTable persistable = (EPMSepFamilyTable) blMember.getBaselineable();
          // the family table found in the baseline for this master must be a compatible one
                    if (!candidateFTiterations.contains(persistable)) {             
            boolean isCompatible = true;
            // A compatible replacement exists only if, out of the baseline documents that are not
            // parameters and are contained in the old table, every one is also contained in the
            // latest candidate; the MINUS query returns the ones that are not.
            if (!WorkInProgressHelper.isWorkingCopy(persistable) && lastIterAmgCandidates != null) {
              if (candidateFTiterations.size() > 1) multipleListFTs.add(ftMasterRef);
              Long[] docIDs = new Long[parameters.size()];
              ObjectIdentifier oid;
              long blid = PersistenceHelper.getObjectIdentifier(checkpoint).getId();
              
              Query q1 = new Query("SELECT d.id FROM (wt.epm.EPMDocument d,wt.epm.structure.EPMContainedIn l, wt.epm.familytable.EPMSepFamilyTable ftOld), "
                          +"          ( ,wt.vc.baseline.BaselineMember no descendants bml,d) WHERE bml.aid=:baselineId AND ftOld=:ftOld AND d.mid NOT IN (:masterIds) ");

              for (int i = 0; i < parameters.size(); i++) {
                oid = (ObjectIdentifier) ((Baselineable) parameters.get(i)).getMasterReference().getKey();
                docIDs[i] = new Long(oid.getId());
              }                            
              q1.setParam("baselineId", blid);
              q1.setParam("ftOld", persistable);
              q1.setParam("masterIds", docIDs);
              
                            QuerySpec qs1 = q1.prepareQuerySpec();
                            
              Query q2 = new Query("SELECT d.id FROM (wt.epm.EPMDocument d,wt.epm.structure.EPMContainedIn l, wt.epm.familytable.EPMSepFamilyTable ftOld), "
                  +"     (d,wt.epm.structure.EPMContainedIn l1, wt.epm.familytable.EPMSepFamilyTable ftNew), "
                  +"     ( ,wt.vc.baseline.BaselineMember no descendants bml,d) WHERE bml.aid=:baselineId AND ftOld=:ftOld AND ftNew=:ftNew AND d.mid NOT IN (:masterIds) ");
                            q2.setParam("baselineId", blid);
                            q2.setParam("ftOld", persistable);
                            q2.setParam("ftNew", lastIterAmgCandidates);
                            q2.setParam("masterIds", docIDs);
                            
              QuerySpec qs2 = q2.prepareQuerySpec();

                            CompoundQuerySpec compSpec = new CompoundQuerySpec();
                            compSpec.setAdvancedQueryEnabled(true);
                            
                            try {
                              compSpec.setSetOperator(SetOperator.MINUS);
                              compSpec.addComponent(qs1);
                              compSpec.addComponent(qs2);
                            } catch (WTPropertyVetoException ex) {
                              throw new WTException(ex);
                            }
              
                            QueryResult result = PersistenceServerHelper.manager.query(compSpec);
                            
              if (result != null && result.size() > 0) { isCompatible = false; }
            }
                        else isCompatible = false;

                        if(isCompatible == false) {
                                EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) ftMasterRef.getObject();
              String wsName = checkpoint.getAssociatedWorkspace().getName();
                                Object[] errorParams = new Object[]{
                                                        wsName,
                                                        IdentityFactory.getDisplayIdentifier(master)
                                                        };
              throw new EPMException(
                                  EPMRESOURCE,
                                  "114",
                                  errorParams);
                        }
          } 
                }
        logger.traceLeavingMethod();
    }
    
    /**
     * This method check and fix (if nedded) for compatibility between (1) checked out family tables master in workspace 
     * and new iterations of parts in checkpoint (2) checked out parts in the workspace and new iterations 
     * of family tables that were in baseline before adding new parts 
     * @param container
     * @param checkpoint - workspace baseline/checkpoint
     * @param docsVect list of docs added into ws.
     * @param conf errors collection
     * @return new checkpoint
     * @throws WTException if no compatible family table were associated with iteration of family table that was the olny one in baseline for this fmaily table master     
     */

    private static EPMCheckpoint addCompatibleFTToBaseline(WTContainer container, EPMCheckpoint checkpoint, Vector docsVect, 
                                                           EPMNonoverridableConflicts conf) throws WTException{
    	return addCompatibleFTToBaseline(container, checkpoint, docsVect, conf, false); 
    }
    /**
     * This method check and fix (if nedded) for compatibility between (1) checked out family tables master in workspace 
     * and new iterations of parts in checkpoint (2) checked out parts in the workspace and new iterations 
     * of family tables that were in baseline before adding new parts 
     * @param container
     * @param checkpoint - workspace baseline/checkpoint
     * @param parameters
     * @param conf errors collection
     * @param skipAddToBaseline skipp baseline manipulations.
     * @return new checkpoint
     * @throws WTException if no compatible family table were associated with iteration of family table that was the only one in baseline for this fmaily table master     
     */
    private static EPMCheckpoint addCompatibleFTToBaseline(WTContainer container, EPMCheckpoint checkpoint, Vector parameters, 
    													   EPMNonoverridableConflicts conf, boolean skipAddToBaseline) throws WTException {
        long start = logger.starttiming("Start adding compatible FT to Baseline....");
        WTKeyedMap map = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(parameters, container);
        
        
        WTCollection multipleListFTs = new WTArrayList();
        BaselineService baselineService = BaselineHelper.service;
        if (map != null && !map.isEmpty()) {
            CompatibleFamilyTables.inflate(map.values(), CompatibleFamilyTables.InflateType.COMPATIBLE_FTS);
            Set entrySet = map.entrySet();
            Iterator mit = entrySet.iterator();
            
            WTCollection ftCol = new WTArrayList();
            while (mit.hasNext()) {
                Map.Entry me = (Map.Entry) mit.next();
                WTReference ftMasterR= (WTReference) me.getKey();
                ftCol.add(ftMasterR);
                
            }
            
            WTValuedMap ftsExistInWs = findAnyFTIteration(ftCol, checkpoint);
            WTArrayList ftsToAdd = new WTArrayList(entrySet.size());
            WTArrayList ftsToRemove = new WTArrayList(entrySet.size());
          
            for (Iterator it = entrySet.iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                WTReference ftMasterRef= (WTReference) me.getKey();
                CompatibleFamilyTables obj = (CompatibleFamilyTables) me.getValue();
              if (obj == null || obj.getCompatibleFamilyTables().isEmpty()) {
                EPMSepFamilyTableMaster ftMaster = (EPMSepFamilyTableMaster) ftMasterRef.getObject();
                  
                EPMNonoverridableConflicts helperconf = conf;
                  if(helperconf == null) {
                    String workspaceName = checkpoint.getAssociatedWorkspace().getName();                
                    Object[] errorParams = new Object[]{
                                                         workspaceName,
                                                         IdentityFactory.getDisplayIdentifier(ftMaster)
                                                       };
                    throw new EPMException(
                        EPMRESOURCE,
                      "114",
                      errorParams);
                  }
                  if(WorkspaceUndocheckoutManager.isUndoCheckoutInProgress()) {
                    Object[] errorParams = new Object[]{
                                                         IdentityFactory.getDisplayIdentifier(ftMaster)
                                                       };
                    Iterator iDocs = obj.getMembers().persistableIterator();
                    while(iDocs.hasNext())
                    {
                      EPMDocument doc =(EPMDocument) iDocs.next();
                      if(parameters.contains(doc))
                         helperconf.addError(doc, "130", errorParams);
                                }
                  }
                  else helperconf.addObject("120", ftMaster);
            continue;
          }
                Collection candidateFTiterations = obj.getCompatibleFamilyTables();
              EPMSepFamilyTable lastIterAmgCandidates = EPMFamilyTableHelper.getLatestFamilyTable(candidateFTiterations, Boolean.FALSE);
                
              // When no family table of this master is in the workspace, the latest compatible one
              // is added.
              EPMSepFamilyTable persistable = (EPMSepFamilyTable) ftsExistInWs.getPersistable(ftMasterRef);
                if (persistable == null) {     
                    if (candidateFTiterations.size() > 1) multipleListFTs.add(ftMasterRef);
                    ftsToAdd.add(lastIterAmgCandidates);
                    continue;
                }
              // the family table found in the baseline for this master must be a compatible one
                if (!candidateFTiterations.contains(persistable)) {
                  boolean isCompatible = true;
                // An incompatible working copy cannot be swapped; otherwise it is replaced by the
                // latest compatible iteration.
                if (WorkInProgressHelper.isWorkingCopy(persistable) || lastIterAmgCandidates == null) {
                    isCompatible = false;
                } else {
                        ftsToAdd.add(lastIterAmgCandidates);
                  ftsToRemove.add(persistable);
                }
                    
                if(isCompatible == false) {
                        EPMSepFamilyTableMaster ftMaster = (EPMSepFamilyTableMaster) ftMasterRef.getObject();
                        String workspaceName = checkpoint.getAssociatedWorkspace().getName();                
            Object[] errorParams = new Object[]{
                                                        workspaceName,
                                                        IdentityFactory.getDisplayIdentifier(persistable.getFamilyTableMaster())
                                                        };
            throw new EPMException(
                EPMRESOURCE,
              "114",
              errorParams);
          }
          } 
          }
            
            // With pending conflicts, or when asked to skip, the checkpoint is returned untouched;
            // conf is dereferenced here, so a null conf fails at this point.
            if (conf.isConflicts() || skipAddToBaseline) return checkpoint;
            if (ftsToAdd != null && !ftsToAdd.isEmpty()) {
                // add through the workspace when there is one
          EPMWorkspace eWorkspace = checkpoint.getAssociatedWorkspace();
                if (eWorkspace != null) {
                    // Adding through the workspace re-enters add, which again validates and
                    // registers the new family tables.
                    checkpoint = EPMWorkspaceHelper.manager.addToWorkspace(eWorkspace, ftsToAdd).getCheckpoint();
                } else checkpoint = (EPMCheckpoint) baselineService.addToBaseline(ftsToAdd, checkpoint);
            }
            
                if (ftsToRemove != null && !ftsToRemove.isEmpty()) {
                    checkpoint = (EPMCheckpoint) baselineService.removeFromBaseline(ftsToRemove, checkpoint);
            }
          }
      
        if(logger.isTimeDebugEnabled()){
        logger.elapsedTime("Finished adding compatible FT to Baseline.", start);  
        }
        return checkpoint;
    }

    private static Collection<Number> getDocumentsInBaseline(long blid) throws WTException{
      Query q = new Query("SELECT d.id  FROM (, wt.vc.baseline.BaselineMember no descendants blLink,"
                          +"            wt.epm.EPMDocument d)"
                          +"  WHERE blLink.aid=:baselineId ");
      q.setParam("baselineId", blid);
      q.setUseAuthorization(false);      
      return q.executeList("d.id");    
    }
    
    private static Collection<Number> getFamilyTablesInBaseline(long blid) throws WTException{
      Query q = new Query("SELECT ft.id  FROM (, wt.vc.baseline.BaselineMember no descendants blLink,"
                          +"            wt.epm.familytable.EPMSepFamilyTable ft)"
                          +"  WHERE blLink.aid=:baselineId ");
      q.setParam("baselineId", blid);
      q.setUseAuthorization(false);      
      return q.executeList("ft.id");    
    }
    
    /**
     * This method is called after docs have have been succesfully added to workspace
     * in this function we're checking for the followinf compatibility conditions
     * (1) for each document that was added into this workspace:
     *     we neet to make sure that FTs that are contained in baseline are compatible
     *     with the one renferrenced by new iteration(s) of the doc
     * (2) for each family table that was added into this workspace:
     *    we need to make sure that it is compatible with the documents in the baseline.
     * @param ckpt - WS baseline after some docs were moved in.
     * @param docsMasters documents added into the workspace
     * @param bLFTisMasters family tables added into the workspace
     * @param wereInWSFTMasters family tables of the same masters that were in the workspace before
     * @param conflicts errors collection
     * @throws WTException 
     * @return true if any conflicts errror were detected and added as parameter into the collection.  
     */
    private static boolean postAddToWSFTCompatibilityCheck(EPMCheckpoint ckpt, Collection docsMasters, Collection bLFTisMasters, WTCollection wereInWSFTMasters, EPMNonoverridableConflicts conflicts) throws WTException {
      long start = logger.starttiming("Starting post add to ws ft compartibility check...");
      boolean isCompatibleFTs = false;
      
      if (bLFTisMasters == null || bLFTisMasters.isEmpty()) {
        // Nothing to check only when both inputs are empty or null.
        if (docsMasters == null || docsMasters.isEmpty()) return isCompatibleFTs;
      }
      
      Collection blCompatibleFTs = bLFTisMasters != null && bLFTisMasters.isEmpty() ? null : bLFTisMasters;
      WTCollection wereInWSFTs = wereInWSFTMasters != null && wereInWSFTMasters.isEmpty() ? null : wereInWSFTMasters;
      Collection uploadedDocsCol = docsMasters != null && docsMasters.isEmpty() ? null : docsMasters;
            
      LocalizableMessage msg = null;
      
      Query q;
      long blid = PersistenceHelper.getObjectIdentifier(ckpt).getId();
      
      
      // Documents listed under this method-context key are excluded from all three compatibility
      // queries.
      WTArrayList ixbStandSet = (WTArrayList) wt.method.MethodContext.getContext().
                                get("wt.ixb.epm.ExpImpForEPMDocument.IXB_STANDALONED");
      
      String qForBLCompositions = "SELECT d.id,ft.id "                        
                     +" FROM   wt.epm.EPMDocument d, "
                     +"      (wt.epm.EPMDocument d_comp,"
                     +"          wt.epm.structure.EPMContainedIn l,"
                     +  "            wt.epm.familytable.EPMSepFamilyTable ft)"
                     +"  WHERE d.mid= d_comp.mid AND d.id!=d_comp.id "
                     + " AND d.id in (:docsInBaseline) "
                     + " AND d_comp.familyTableStatus in (1, 2, 3) "
                     + (blCompatibleFTs!=null ? " AND ft in (:ftToCheck)" : "");
      
      String qForWsTableCompositions = "SELECT d.id,ft.id "
                    +" FROM wt.epm.familytable.EPMSepFamilyTable ft,"
                    +"      wt.epm.EPMDocument d,"
                    +"      (d, wt.epm.structure.EPMContainedIn l,"
                    +  "          wt.epm.familytable.EPMSepFamilyTable ft_comp) "
                    +" WHERE ft.mid= ft_comp.mid AND ft.id!=ft_comp.id  "
                    + " AND d.id in (:docsInBaseline)"
                    + "        AND NOT EXISTS("
                    + "                  select 'dummy' from wt.epm.structure.EPMContainedIn l_comp"
                    + "                  where d.id=l_comp.aid and ft.id=l_comp.bid"
                    + "                       ) AND ft in (:ftToCheck) "
                      + "and ft_comp in(:ftWereInWs)";
           
      String qForNewDocsVSBLFTs = "SELECT d.id,ft.id "
                      +" FROM wt.epm.EPMDocument d,"
                      +"       wt.epm.familytable.EPMSepFamilyTable ft,"
                      +"       (wt.epm.EPMDocument d_comp,"
                      +"          wt.epm.structure.EPMContainedIn l, ft)"
                      +"  WHERE d.mid= d_comp.mid AND d.id!=d_comp.id "
                      + " AND ft.id in (:ftsInBaseline) "
                      + " AND d_comp.familyTableStatus in (1, 2, 3) "
                      + (uploadedDocsCol != null ? "AND d in (:docsToCheck)" : "");
            
      if (ixbStandSet != null && !ixbStandSet.isEmpty()) {
        qForBLCompositions +=  " AND d.id NOT IN (:ixbStandaloned) ";
        qForWsTableCompositions +=  " AND d.id NOT IN (:ixbStandaloned) ";
        qForNewDocsVSBLFTs += " AND d.id NOT IN (:ixbStandaloned) ";
      }
      QuerySpec docBLCompositionsQSpec = null;
      QuerySpec wsTableCompositionsQSpec = null;
      QuerySpec newDocumentsQSpec = null;
      
      if(blCompatibleFTs != null)  {
        Collection docsFromBLCol = getDocumentsInBaseline(blid);
        
        if (docsFromBLCol.size() > 0) {
          q = new Query(qForBLCompositions);
          q.setParam("docsInBaseline", docsFromBLCol);
          q.setParam("ftToCheck", blCompatibleFTs);
          if (ixbStandSet != null && !ixbStandSet.isEmpty()) q.setParam("ixbStandaloned", ixbStandSet);
          q.setUseAuthorization(false);
          docBLCompositionsQSpec = q.prepareQuerySpec();
          
          // family tables of the same masters that were in the workspace before
          if (wereInWSFTs != null) {
            q = new Query(qForWsTableCompositions);
                    q.setParam("ftToCheck", blCompatibleFTs);
                    q.setParam("ftWereInWs", wereInWSFTs);
                    q.setParam("docsInBaseline", docsFromBLCol);
                    if (ixbStandSet != null && !ixbStandSet.isEmpty()) q.setParam("ixbStandaloned", ixbStandSet);
                    q.setUseAuthorization(false);
            wsTableCompositionsQSpec = q.prepareQuerySpec();
          }
        }
      }
      
      
      if (uploadedDocsCol != null)  {
        Collection ftsFromBLCol = getFamilyTablesInBaseline(blid);
         
        if (ftsFromBLCol.size() > 0) {
          q = new Query(qForNewDocsVSBLFTs);
          q.setParam("docsToCheck", uploadedDocsCol);
          q.setParam("ftsInBaseline", ftsFromBLCol);
          if (ixbStandSet != null && !ixbStandSet.isEmpty()) {
            q.setParam("ixbStandaloned", ixbStandSet);
          }
          q.setUseAuthorization(false);
          newDocumentsQSpec = q.prepareQuerySpec();
        }
      }
      
      StatementSpec resultSpec = null;
      
      // The queries are combined with UNION ALL only when the baseline query exists alongside
      // another; if the baseline query is absent, only the new-documents query runs.
      if (docBLCompositionsQSpec != null && (wsTableCompositionsQSpec != null || newDocumentsQSpec != null)) {
        CompoundQuerySpec compSpec = new CompoundQuerySpec();
            compSpec.setAdvancedQueryEnabled(true);
            
            try {
              compSpec.setSetOperator(SetOperator.UNION_ALL);
              compSpec.addComponent(docBLCompositionsQSpec);              
            
            if (wsTableCompositionsQSpec != null) {
              compSpec.setSetOperator(SetOperator.UNION_ALL);
              compSpec.addComponent(wsTableCompositionsQSpec);
            }
              if (newDocumentsQSpec != null) {
              compSpec.setSetOperator(SetOperator.UNION_ALL);
              compSpec.addComponent(newDocumentsQSpec);
            }
            } catch (WTPropertyVetoException ex) {
              throw new WTException(ex);
            }
            resultSpec = compSpec;
      }
      else if (newDocumentsQSpec != null && docBLCompositionsQSpec == null) {
        resultSpec = newDocumentsQSpec;
      }
      else if (docBLCompositionsQSpec != null && newDocumentsQSpec == null) {
        resultSpec = docBLCompositionsQSpec;
      }
      
      // Run query 
      if(resultSpec != null)  {
        Collection rslCont = PersistenceServerHelper.manager.query(resultSpec).getObjectVectorIfc().getVector();
        // The workspace identifier is built only when there is at least one row, since it is
        // needed only for messages.
        if (msg == null && rslCont != null && rslCont.size() > 0) {
          msg = IdentityFactory.getDisplayIdentifier(ckpt.getAssociatedWorkspace());
        }
        isCompatibleFTs = collectCompatibilityConflicts(rslCont, msg, conflicts, isCompatibleFTs);
      }	
      
      logger.elapsedTime("Finished post add to ws ft compartibility check.", start);
      
      return isCompatibleFTs;
    }

    /**
     * This method takes a parameter a Resultset where at the first position we 
     * storing DocumentID at the second one FamilyTableID
     * @param IDs rows of Object[] where we have DocumentID at [0] and FamilyTableID at [1] position.
     * @param msg workspace display identifier
     * @param exceptions errors collection; if null the first error is thrown
     * @param isCompatibleFTs
     * @return true if conflicts were found, otherwise isCompatibleFTs
     */
    private static boolean collectCompatibilityConflicts(Collection IDs, Object msg, EPMNonoverridableConflicts exceptions, boolean isCompatibleFTs) throws WTException {
      logger.traceEnteringMethod();
      boolean isConflictsFound = isCompatibleFTs;
      
      if (IDs == null || IDs.size() <= 0) {
        logger.traceLeavingMethod();
        return isConflictsFound;
      }
      
      WTValuedMap map = new WTValuedHashMap();
      for (Iterator iterator = IDs.iterator(); iterator.hasNext();) {
        Object[] row = (Object[]) iterator.next();
        // Rows are keyed by document, so a document with several conflicting family tables reports
        // only the last one.
        map.put(new ObjectIdentifier(EPMDocument.class, ((Number) row[0]).longValue())
            , new ObjectIdentifier(EPMSepFamilyTable.class, ((Number) row[1]).longValue()));
      }
      
      if (map == null || map.size() <= 0) {
        logger.traceLeavingMethod();
        return isConflictsFound;
      }
      
      isCompatibleFTs = true;
      for (Iterator wit = map.entrySet().iterator(); wit.hasNext();) {
        WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) wit.next();
        EPMDocument doc = (EPMDocument) entry.getKeyAsPersistable();
        EPMSepFamilyTable famTable = (EPMSepFamilyTable) ((ObjectReference) entry.getValue()).getObject();
        
        Object[] errorParams = new Object[]{
                                             msg,
                                             IdentityFactory.getDisplayIdentifier(famTable.getFamilyTableMaster())
                                           };
        WTMessage wtMsg = new WTMessage("wt.epm.util.EPMResource", "114", errorParams);
        // Without a collector the first conflict is thrown immediately.
        if(exceptions != null)  exceptions.addError(doc, wtMsg);
        else  throw new WTException(wtMsg);        
      }
      
      logger.traceLeavingMethod();
      return isCompatibleFTs;
    }
    
	/**
	 * Takes a collection of family table masters and finds the iteration of each of them
	 * registered in the baseline.
	 *
	 * @param    mastersCol masters to check
	 * @param    baseline   Baseline to check.
	 * @return   A map from master identifier to iteration identifier; empty
	 *           if there is no match.
	 */
		
    protected static WTValuedMap findAnyFTIteration(WTCollection mastersCol, Baseline baseline) throws WTException {
              
                  
    	WTValuedMap rootCol;     
    	rootCol = new WTValuedHashMap() ;        
      if (mastersCol.size() != 0 && baseline != null) {
      Query query = null;          
              
        try{
               query= new Query("select ft.mid, ft.id   "
             +" from wt.epm.familytable.EPMSepFamilyTable ft, "
             +" ( ,wt.vc.baseline.BaselineMember no descendants mLink, "
             +" ft) where ft.mid in (:mids) and "
             +" mLink.aid = (:baseline) ");                            
			
			//FT Masters to look for
			query.setParam("mids", mastersCol);
			query.setParam("baseline",baseline);                        
			query.setUseAuthorization(false); 
			Collection ftIterationsToRemoveSepar = query.executeList();
			
			for (Iterator itf = ftIterationsToRemoveSepar.iterator(); itf.hasNext();) {
				Object[] row = (Object[]) itf.next();
				long master=  ((Number)row[0]).longValue();
				long iter=  ((Number)row[1]).longValue();
				rootCol.put(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTableMaster.class, master),
				ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, iter));
			}
		}catch(WTException we)
		{
			throw we;
            		}
        
      } 
      return rootCol;
    }

	protected static BaselineMember findAnyFTIteration(EPMFamilyTable ft, Baseline baseline) throws WTException {
		return findAnyFTIteration(ft.getFamilyTableMasterReference(), baseline);
	}
			
    protected static BaselineMember findAnyFTIteration(WTReference ftMasterRef, Baseline baseline) throws WTException {
      // Rejects partial baselines because membership is matched by master on a plain
      // BaselineMember query.
      if (baseline instanceof IteratedPartialBaseline) {
        throw new WTException("Internal Error: findAnyFTIteration does not work with IteratedPartialBaseline.");
                  }
              Class c = EPMFamilyTable.class;
                  QuerySpec qs = new QuerySpec(BaselineMember.class);
      int iterationPosition = qs.addClassList(c, false);
        
        qs.appendWhere(new SearchCondition(c,
                                         "masterReference.key",
                                         SearchCondition.EQUAL,
                                         (ObjectIdentifier) ftMasterRef.getKey()
                                         ),
                                         new int[] {iterationPosition, iterationPosition}
                                         );
        qs.appendAnd();
        
        qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", 
                                         c, "thePersistInfo.theObjectIdentifier.id"
                                         ),
                                         new int[] {0, iterationPosition}
                                         );
        qs.appendAnd();
        
        qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key",
                                         SearchCondition.EQUAL,
                                         baseline.getPersistInfo().getObjectIdentifier()
                                         ),
                                         new int[] {0, 0}
                                         );
        
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        // Returns the first membership found; any others for the same master are ignored.
        if (qr.size() >= 1) {
            Persistable[] pair = (Persistable[]) qr.nextElement();
            return((BaselineMember) pair[0]);
        }
        return null;
    }
    
    private static class AddFTToWSValidatorTransactionListener implements TransactionCommitListener {    	
    	
    	private static final Object EPM_ADD_FT_To_WS_VALID_TRANSACTION_LISTENER_KEY = new Object();
    	
    	Map m_blGroups = new HashMap();
    	EPMNonoverridableConflicts m_conflicts = null;    	
    	
    	public void addIterationsToAddToWs(EPMCheckpoint ws, Vector docsToCheck, Vector docsOfSameMasterWereInWS, WTCollection wereInWSFTs, Class exClass) throws WTException {    
      // Keyed per checkpoint, so adds against different checkpoints in one transaction are checked
      // separately.
      assert ws != null;
      
      if (m_conflicts == null) {
        m_conflicts = new EPMNonoverridableConflicts(exClass);
      }
      else { if(exClass == EPMNonoverridableConflicts.UndoCheckoutException.class) { m_conflicts.setExceptionClass(exClass); } }
      
    		icBLGroup icBlg = (icBLGroup) m_blGroups.get(ws);
    		if (icBlg == null) {
    			icBlg = new icBLGroup();
    			m_blGroups.put(ws, icBlg);
    		}
    		
    		// documents added to the workspace
				if (docsToCheck != null && !docsToCheck.isEmpty()) icBlg.addDocsToCheck(docsToCheck);
				// family tables added to the workspace
				if (docsOfSameMasterWereInWS != null && !docsOfSameMasterWereInWS.isEmpty()) icBlg.addFtsToCheck(docsOfSameMasterWereInWS);
				// family tables of the same masters that were in the workspace before
				if (wereInWSFTs != null && !wereInWSFTs.isEmpty()) icBlg.addWereInWSFTs(wereInWSFTs);

    	}

			public void beforeCompletion() throws WTException {
		}
			
			/**
			 * Runs the deferred compatibility check for each checkpoint and throws all collected
			 * conflicts together, which aborts the transaction.
			 */
			public void finishTransaction() throws WTException {
				for (Iterator iterator = m_blGroups.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					EPMCheckpoint ckp = (EPMCheckpoint) entry.getKey();
					postAddToWSFTCompatibilityCheck(ckp,((icBLGroup) entry.getValue()).getDocsToCheck(), ((icBLGroup) entry.getValue()).getFtsToCheck(), ((icBLGroup) entry.getValue()).getWereInWSFTs(), m_conflicts); 
				}
				if (m_conflicts.isConflicts()) {
					m_conflicts.throwException();
				}
			}
			
    	public void notifyCommit() {}			
    	public void notifyRollback() {	}
    	
    	private static class icBLGroup {
    	    
    	    private WTHashSet m_wereInWSFTs = new WTHashSet();
    	    private WTValuedHashMap m_docsToCheck = new WTValuedHashMap();
    	    private WTValuedHashMap m_ftsToCheck = new WTValuedHashMap();
    	                
          public WTSet getDocsToCheck() { return getHashSetOfValues(m_docsToCheck); }
          public void addDocsToCheck(Collection col) { addToValuesMap(m_docsToCheck, col); }
          
          public WTSet getFtsToCheck() { return getHashSetOfValues(m_ftsToCheck); }
          public void addFtsToCheck(Collection col) { addToValuesMap(m_ftsToCheck, col); }
          
          public WTSet getWereInWSFTs() { return m_wereInWSFTs; }
          public void addWereInWSFTs(WTCollection col) { m_wereInWSFTs.addAll(col); }
          
          private static void addToValuesMap(WTValuedMap map, Collection col) {
            for (Iterator it = col.iterator(); it.hasNext();) {
              Iterated iter = (Iterated) it.next();
              // Keyed by master, so a later iteration of the same master replaces an earlier one
              // and each master is checked once.
              map.put(iter.getMasterReference(), iter);
            }
          }
          
          private static WTSet getHashSetOfValues(WTValuedMap map) {
              return new WTHashSet(map.wtValues());
                  }
    	                }
    	    }
    }
