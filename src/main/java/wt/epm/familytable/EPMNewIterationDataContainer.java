/*
 * Keeps the state of one iteration operation on CAD documents and copies their separate family
 * tables and variant links forward to the new documents. The state covers which original documents
 * and family tables are registered, which new document each original maps to, and which family
 * tables still lack a copy. The constructors register documents and family tables, drop orphan
 * document ids already covered by a registered table, and then ask the mode-specific adapter to
 * register more tables for the rest. Callers pass each original-to-target pair to
 * setTargetDocument, and isReadyToCopyFamilyTables reports when every original has one.
 * copyFamilyTablesWithVariantLinks then copies or relinks the family tables before copying variant
 * links of the remaining orphans. The inner adapter classes, picked by setMode, read and write the
 * outer maps directly and decide how a table is copied: as a new iteration or version, by
 * workspace checkout, by sandbox checkout or by sandbox checkin.
 */
package wt.epm.familytable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMFamily;
import wt.epm.EPMObject;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.util.EPMException;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMOwnershipHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMCacheTransactionListener;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderingInfo;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.method.MethodContext;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.IOPState;
import wt.sandbox.InitialCheckinData;
import wt.sandbox.InteropState;
import wt.sandbox.SandboxHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;
import wt.vc.baseline.Baseline;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * All ids used as keys in the maps and lists below are Long object ids of the original objects,
 * taken from their persist info; targets are the new objects produced by the operation.
 */
public class EPMNewIterationDataContainer {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	private static     final EPMLogger logger =
            EPMLogger.getLogger(EPMNewIterationDataContainer.class);

    /**
     * Mode values accepted by setMode, and any other value makes it throw. The two sandbox modes
     * also need m_containerRef to be non-null when setMode runs, which holds for the constructor
     * taking a WTContainerRef or after addDocument has filled it.
     */
    public static final int MODE_UNKNOWN = -1;
    public static final int MODE_CHECKOUT = 0;
    public static final int MODE_SANDBOX_CHECKOUT = 1;
    public static final int MODE_SANDBOX_CHECKIN = 2;

    /**
     * Strategy object chosen by setMode; every constructor sets it before any document is added,
     * and the methods that delegate to it assume it is non-null.
     */
    private icOperationAdapter m_operationAdapter;

    /**
     * Only icCheckoutOperationAdapter overrides isMergeSupported to return true; the base adapter
     * and the default and sandbox adapters keep the false default.
     */
    private boolean isMergeMightBeAllowed()
    {
        return ((m_operationAdapter != null) && m_operationAdapter.isMergeSupported());
    }

    /**
     * The cheap adapter check runs first, so the per-object EPMOperationWrapper call is made only
     * in a mode that supports merging.
     */
    private boolean isMergeAllowed(EPMObject target) throws WTException
    {
        if (isMergeMightBeAllowed())
        {
            return EPMOperationWrapper.isFamilyTableMergeAllowed(target);
        }
        else
        {
            return false;
        }
    }

    private boolean isNonlatestCheckoutInProgress()
    {
       return EPMWorkspaceHelper.isNonlatestCheckoutInProgress();
    }
    /**
     * Set each time a document is added and cleared at the end of every adapter's
     * registerMoreFamilyTables; while it is true, registerMoreFamilyTablesIfNeeded rescans the
     * orphan ids before a copy or conflict check. A registration that throws leaves it set.
     */
    private boolean m_possibleUnregisteredFTFlag = true;
    private EPMWorkspace m_workspace ;

    /**
     * Taken from the constructor or, while still null, from each added document's container; the
     * sandbox adapters use it as the sandbox whose id filters their queries.
     */
    private WTContainerRef m_containerRef = null;
    /**
     * Family tables registered to be copied to new iterations; tables found as working copies in
     * checkout mode, or already present in the sandbox, go to m_familyTablesNotToCopy instead.
     */
    Collection m_familyTables = new ArrayList();
    /**
     * Created lazily. Holds registered family tables that are not copied; moveFTLinks repoints
     * their member links to the target documents and then records each table as its own target.
     */
    Collection m_familyTablesNotToCopy = null;
    /**
     * Keys are Long ids of original family tables; a null value means the table has no target yet,
     * which is exactly what isNeedToCopyFamilyTables looks for.
     */
    HashMap    m_originalIdToTargetFT = new HashMap();
    /**
     * Accumulates the new family tables created by copyFamilyTables, across calls, for the caller
     * to add to the workspace.
     */
    WTCollection m_ftToAddToWS = new WTHashSet();

    /**
     * Every document passed to addDocument, in order of addition; a document added twice appears
     * twice.
     */
    Collection m_allDocs = new ArrayList();
    /**
     * Long ids of added documents not yet claimed by a registered family table. cleanupOrphanDocs
     * and the adapters' registerMoreFamilyTables remove ids as tables claim them, and
     * copyOrphanedVariantLinks handles whatever is left.
     */
    ArrayList m_orphanDocIds = new ArrayList();
    /**
     * Long original document id to target document; each value is null until setTargetDocument
     * supplies the target.
     */
    HashMap    m_originalIdToTargetDoc = new HashMap();
    /**
     * Ids still waiting for a target. An id added twice is listed twice, and each
     * setTargetDocument call removes only one entry, so such an id needs two calls before the list
     * is empty.
     */
    ArrayList m_originalWithoutTargetDocIds = new ArrayList();

    // Maps the compatible family table to merge onto the family table from the workspace baseline.
    // Orphaned members of the former family table use this map to find the family table they belong to,
    // which then needs merging when the new generic is saved in the workspace.
    WTValuedMap m_ftMergeCompatibleToInWsMap = new WTValuedHashMap();
    // Maps the ids of orphaned members of the compatible family tables to their target documents.
    HashMap m_mergeOriginalIdToTargetDoc = new HashMap();

    /**
     * Uses MODE_UNKNOWN, which selects icDefaultOperationAdapter, the adapter that creates new
     * iterations or versions of the tables.
     */
    public EPMNewIterationDataContainer(Collection docs, Collection familyTabes) throws WTException {
        this(docs, familyTabes, MODE_UNKNOWN);
    }


    /**
      * This constructor create container with specified collection of EPMDocuments and EPMFamilyTables
    */
    public EPMNewIterationDataContainer(Collection docs, Collection familyTabes, int mode) throws WTException {
        // setMode must run before initCollections, because initCollections hands the orphan ids to
        // the adapter's initialFamilyTablesRegistry.
        setMode(mode);
        initCollections(docs, familyTabes);
    }

    /**
     * m_containerRef is still null when setMode runs here, so the two sandbox modes cannot be
     * built through this constructor.
     */
    public EPMNewIterationDataContainer(EPMWorkspace workspace, Collection docs, Collection familyTabes) throws WTException {
        this(workspace, docs, familyTabes, MODE_UNKNOWN);
    }

    public EPMNewIterationDataContainer(EPMWorkspace workspace, Collection docs, Collection familyTabes, int mode) throws WTException {
        // The workspace is stored before setMode and initCollections so the checkout adapter's
        // initialFamilyTablesRegistry sees it and registers tables at once.
        m_workspace = workspace;
        setMode(mode);
        initCollections(docs, familyTabes);
    }

    /**
     * The only constructor that sets m_containerRef before setMode, and so the one that can build
     * the sandbox modes without addDocument filling the container first.
     */
    public EPMNewIterationDataContainer(WTContainerRef containerRef, Collection docs, Collection familyTabes, int mode) throws WTException {
        m_workspace = null;
        m_containerRef = containerRef;
        setMode(mode);
        initCollections(docs, familyTabes);
    }

    /**
     * Registers the documents first so their ids are in the orphan list, then the family tables,
     * then removes orphans claimed by those tables and lets the adapter register tables for the
     * rest.
     */
    private void initCollections(Collection docs, Collection familyTabes) throws WTException  {
        logger.traceEnteringMethod();
        addDocuments(docs);

        if (familyTabes !=null) {
            // A null or empty family table collection just leaves the orphan list to the adapter's
            // registration.
            if (!familyTabes.isEmpty()) {
                Iterator it=EPMHelper.persistableIterator(familyTabes);

                while (it.hasNext()) {
                    Object obj = it.next();

                    // Only EPMSepFamilyTable entries are registered; anything else in the
                    // collection is ignored.
                    if (obj instanceof EPMSepFamilyTable) {
                        m_familyTables.add(obj);
                        // The Long id of the table is the key of m_originalIdToTargetFT, so a
                        // table given twice is registered once in the map though it is listed
                        // twice in m_familyTables.
                        Long i = new Long(PersistenceHelper.getObjectIdentifier((EPMFamilyTable)obj).getId());
                        //adding family table to the mapping.
                        m_originalIdToTargetFT.put(i, null);
                    }
                }
            }
        }

        //remove registered family table members from the orphan list and register additional family tables
        initCleanupOrphanDocListAndAddFT(m_orphanDocIds);
        logger.traceLeavingMethod();
    }

    protected void setPossibleUnregisteredFTFlag(boolean value)
    {
        m_possibleUnregisteredFTFlag = value;
    }

    /**
      * Add collection of EPMDocuments to container
      *
      *@param docs Collection of EPMDocuments
    */
    public void addDocuments(Collection docs) throws WTException {
        // Null or empty input is a no-op, and entries that are not EPMDocument are skipped.
        if (docs !=null) {
            if (docs.size()>0) {
                Iterator it=EPMHelper.persistableIterator(docs);

                while (it.hasNext()) {
                    Object obj = it.next();

                    if (obj instanceof EPMDocument) {
                        addDocument((EPMDocument)obj);
                    }
                }
            }
        }
    }

    /**
      * Add EPMDocument to container
      *
      *@param doc EPMDocument object which could be added to container
    */
    public void addDocument(EPMDocument doc)  throws WTException  {

            // Each added document is recorded in four places: the full list, the target map with a
            // null target, the orphan list and the list of ids still waiting for a target.
            m_allDocs.add(doc);
            // The Long object id of the original is the key that every map and list in this class
            // uses for documents.
            Long i = new Long(doc.getPersistInfo().getObjectIdentifier().getId());
            //adding new target doc to the mapping.
            m_originalIdToTargetDoc.put(i, null);
            // A new document starts as an orphan; it leaves the list once a registered family
            // table is found to contain it.
            m_orphanDocIds.add(i);
            m_originalWithoutTargetDocIds.add(i);
            // While no container is known, each added document's container is taken, so the first
            // document that has one fixes m_containerRef.
            if(m_containerRef == null){
                    m_containerRef = doc.getContainerReference();
            }

            // Any new document could belong to a family table not yet registered, so the next copy
            // or conflict check must rescan.
            setPossibleUnregisteredFTFlag(true);
    }

    /**
      *Set target EPMDocument for the sorce EPMDocument.
      *
      *@param original EPMDocument which is going to iterate on.
      *@param target EPMDocument which has been created as result of the original EPMDocument iteration.
    */
    public void setTargetDocument(EPMDocument original, EPMDocument target) throws WTException
    {
        // Delegates so each mode can react to the pair; the base adapter records the target and
        // throws for an original never added.
        m_operationAdapter.setTargetDocument(original, target);
    }
    public ObjectIdentifier getOriginalObjectIdConsideringNonlatests(EPMDocument doc)
         throws WTException
    {
            // Returns the object identifier of the iteration that doc's iteration info names as
            // its predecessor.
            return (ObjectIdentifier)doc.getIterationInfo().getPredecessor().getKey();
    }

    /**
     * Returns the live collection, not a copy; it stays empty until copyFamilyTables has created
     * copies.
     */
    public WTCollection getFTsToAddToWS(){
        return m_ftToAddToWS;
    }

    public boolean isReadyToCopyFamilyTables(){
                // True once every registered original has been given a target, and also when no
                // document was ever added.
                return m_originalWithoutTargetDocIds.isEmpty();
    }

    public boolean isNeedToCopyFamilyTablesOrVariantLinks() throws WTException {
        // isNeedToCopyFamilyTables runs first and may register more family tables, which removes
        // claimed ids from m_orphanDocIds before the orphan list is checked.
        return (isNeedToCopyFamilyTables() || isNeedToCopyVariantLinks());
    }
    private boolean isNeedToCopyFamilyTables() throws WTException {
	    // Pending registration runs before the check, so tables compatible with documents added
	    // since the last scan are counted too.
	    registerMoreFamilyTablesIfNeeded();
        // True only when at least one registered family table still maps to null; an empty map
        // means nothing to copy.
        return !m_originalIdToTargetFT.isEmpty() && (m_originalIdToTargetFT.containsValue(null));
    }

    private boolean isNeedToCopyVariantLinks() throws WTException {
        // Any orphan id left means variant links may still need copying, whether or not that
        // orphan has a target yet.
        return (m_orphanDocIds != null && !m_orphanDocIds.isEmpty());
    }

    /**
      *For identification copy Variant Links and Family Tables in cohesive way
    */
    public void copyFamilyTablesWithVariantLinks() throws WTException
    {
        // Order matters: copyFamilyTables may register tables and so shrink m_orphanDocIds,
        // leaving copyOrphanedVariantLinks only the documents no copied or relinked table covers.
        copyFamilyTables();
        copyOrphanedVariantLinks();
    }

    protected void processStandaloned() throws WTException
    {
        // Only icSandboxCheckinOperationAdapter does work here; every other adapter keeps the
        // empty base method.
        getOperationAdapter().processStandaloned();
    }

    /**
      * This method copy family table to new iteration of EPMDocument.
    */
    private void copyFamilyTables() throws WTException {
        logger.traceEnteringMethod();
        // This check also triggers pending family table registration, which is what fills
        // m_familyTables, m_familyTablesNotToCopy and the merge maps used below.
        if (isNeedToCopyFamilyTables())  {

                //Copy Family Tables.

                if(!m_familyTables.isEmpty())
                {
                    // Holds only this call's originals that receive copies, so the workspace
                    // removal below takes out exactly the tables that were just replaced.
                    WTCollection ftToRemoveFromWS = new WTHashSet(m_familyTables.size());
                    Iterator i = m_familyTables.iterator();
                    Collection ftsToCopy = new HashSet(m_familyTables.size());

                    while (i.hasNext()) {
                        Object obj = i.next();

                        if (obj instanceof EPMSepFamilyTable) {

                            EPMSepFamilyTable ft = (EPMSepFamilyTable) obj;
                            Long l = new Long( PersistenceHelper.getObjectIdentifier(ft).getId());
                            EPMSepFamilyTable target = (EPMSepFamilyTable) m_originalIdToTargetFT.get(l);
                            // A null target means the table has not been copied yet; tables
                            // already copied or relinked are skipped, so a repeated call does not
                            // copy them again.
                            if (target==null) {
                                ftsToCopy.add(ft);
                            }
                        }
                    }
                if(!ftsToCopy.isEmpty()){
                    // The adapter returns a map from each original table to its copy; in the
                    // sandbox modes the values are the references the sandbox service returned.
                    WTValuedMap ftCreatedFTMap = m_operationAdapter.
                        copyFamilyTable(ftsToCopy, m_originalIdToTargetDoc);
                    m_ftToAddToWS.addAll(ftCreatedFTMap.wtValues());
                    // Recording each copy as the target makes later isNeedToCopyFamilyTables calls
                    // see no null for that table.
                    registerFTsASCopied(ftCreatedFTMap);
                    ftToRemoveFromWS.addAll(ftCreatedFTMap.wtKeySet());
                }

                // m_ftToAddToWS accumulates across calls, so this may run with an empty
                // ftToRemoveFromWS; without a workspace, nothing is removed.
                if (!m_ftToAddToWS.isEmpty() && m_workspace != null ){
                    EPMWorkspaceHelper.manager.removeFromWorkspace(m_workspace, ftToRemoveFromWS);
                }
            }

            // The merge path runs only in checkout mode, only when getFTFromWorkspace found
            // workspace tables to merge, and only when at least one orphan member was matched to
            // them.
            if (isMergeMightBeAllowed() &&  !m_ftMergeCompatibleToInWsMap.isEmpty()
                                                && !m_mergeOriginalIdToTargetDoc.isEmpty()) {
                try {
                    EPMFamilyCopyForwardHelper.copyMergeFamilyTables(m_ftMergeCompatibleToInWsMap,
                                                                           m_mergeOriginalIdToTargetDoc);
                     // Marking generics and documents as modified applies only when a workspace is
                     // known; the merge itself runs either way.
                     if (m_workspace != null )
                      {
                         markTopGenericsAsModifiedIfApplicable(m_ftMergeCompatibleToInWsMap.wtValues());
                         markDocsToMergeAsModified();
                      }
                } catch (WTPropertyVetoException wtpve)
                {
                    throw new WTException(wtpve);
                }
             }
             // Runs inside the copy branch after copying, so tables kept rather than copied still
             // get their member links moved to the new document iterations.
             moveFTLinks();
        }
        logger.traceLeavingMethod();
    }

      private void markDocsToMergeAsModified() throws WTException
     {
         // Nothing to mark when no orphan member was matched to a table to merge.
         if (m_mergeOriginalIdToTargetDoc == null || m_mergeOriginalIdToTargetDoc.isEmpty())
         {
                return;
          }
         // The values are the targets set for merge members; a member whose original has no target
         // yet contributes a null entry.
         WTCollection docsMightNeedUpdate = new WTArrayList(m_mergeOriginalIdToTargetDoc.values());
        if (!docsMightNeedUpdate.isEmpty())
        {
             // Registers the targets with the transaction listener for update, then marks the
             // generics that reach them through variant links as modified.
             EPMCacheTransactionListener.getTransactionListener().toUpdateNew(docsMightNeedUpdate);
             markImmediateGenericsAsModified(docsMightNeedUpdate,  m_ftMergeCompatibleToInWsMap.wtValues());
        }
     }
     /**
      * Selects documents with familyTableStatus 2 linked through EPMContainedIn to the given
      * family tables, keeps those EPMOperationWrapper allows to merge, and prepares them for
      * modification in one call. The query runs without authorization checks.
      */
     private void markTopGenericsAsModifiedIfApplicable(WTCollection ftMergeCompatible)
     throws  WTException
     {
       //prepare for modification any EPMDocument directly associated with FT and has been marked as top complete
       StringBuffer queryString = new StringBuffer("select top_gen " );
       queryString.append(" from (wt.epm.EPMDocument top_gen,          ");
       queryString.append("wt.epm.structure.EPMContainedIn l,            ");
       queryString.append("wt.epm.familytable.EPMSepFamilyTable ft)  ");
       queryString.append("where ft IN(:familyTables)");
       queryString.append(" and top_gen.familyTableStatus =2");
       Query query = new Query(queryString.toString());
       query.setParam("familyTables", ftMergeCompatible);
       query.setUseAuthorization(false);
       Collection topGenericList = query.executeList("top_gen");
       // No matching document, or none that allows merging, means nothing is prepared.
       if (topGenericList != null && !topGenericList.isEmpty())
       {
         WTCollection resultCollection = new WTArrayList(ftMergeCompatible.size());
         for (Iterator iter = topGenericList.iterator(); iter.hasNext(); )
         {
             EPMDocument  gen = (EPMDocument)iter.next();
             if (EPMOperationWrapper.isFamilyTableMergeAllowed(gen))
             {
                resultCollection.add(gen);
             }
       }
       if (!resultCollection.isEmpty())
       {
            PersistenceHelper.manager.prepareForModification(resultCollection);
       }
       }
    }
    /**
      * This method mark those immediate generic EPMDocument objects modified which are connected
      * through variant links to the specified instances of the specified family tables.
      *
      * @param createdDocs instances to look up the immediate generics for
      * @param familyTables collection of EPMSepFamilyTable objects.
    */
    private void markImmediateGenericsAsModified(WTCollection createdDocs, WTCollection familyTables) throws  WTException
    {
              // Joins an instance in createdDocs and a candidate generic with familyTableStatus 3
              // to the same family table, and ties the generic's master to the master the instance
              // points at through its variant link. The query runs without authorization checks.
              StringBuffer queryString = new StringBuffer("SELECT ig ");
              queryString.append(" FROM     (wt.epm.EPMDocument ig, wt.epm.structure.EPMContainedIn cl1, wt.epm.familytable.EPMSepFamilyTable ft),");
              queryString.append("    (wt.epm.EPMDocument ins, wt.epm.structure.EPMContainedIn cl2, ft),");
              queryString.append("    (ins, wt.epm.structure.EPMVariantLink vl, wt.epm.EPMDocumentMaster dm) ");
              queryString.append(" WHERE    ig.masterReference.key.id = dm.id ");
              queryString.append("   and ig.familyTableStatus = 3 ");
              queryString.append("  and ft.id IN(:fts) and ins.id IN(:insts)");

              Query query = new Query(queryString.toString());
              query.setParam("fts", familyTables);
              query.setParam("insts", createdDocs);
              query.setUseAuthorization(false);

              Collection immediateGenerics = query.executeList("ig");
              // Results go into a set so a generic reached from several instances is marked once.
              if (immediateGenerics != null && immediateGenerics.size() > 0) {
                  WTSet resultSet = new WTHashSet();
                  resultSet.addAll(immediateGenerics);
                  EPMWorkspaceHelper.manager.markAsModified(resultSet);
              }
    }

    public void moveFTLinks()  throws WTException
    {
        // Nothing to do unless some registered family tables were kept rather than copied.
        if (m_familyTablesNotToCopy != null && !m_familyTablesNotToCopy.isEmpty())
        {
            WTHashSet linksToDelete = new WTHashSet();
            WTArrayList newOch =   new WTArrayList();
            WTCollection originalFTOwnershipToTake =  new WTHashSet();
            WTValuedMap ownershipMap = null;
            WTValuedHashMap linksToRestoreVl = new WTValuedHashMap();
            WTArrayList newLinksToPersist =   new WTArrayList();


            // The kept tables' ids and all registered original document ids are gathered into Long
            // arrays for the two IN lists of the query.
            Long[] ftIds = new Long[m_familyTablesNotToCopy.size()];
			Iterator ftIter = m_familyTablesNotToCopy.iterator();
	        for(int i=0; i<m_familyTablesNotToCopy.size(); i++){
	        	ObjectIdentifier fId = ((EPMSepFamilyTable)ftIter.next()).getPersistInfo().getObjectIdentifier();
	        	ftIds[i] =  new Long(fId.getId());
	        }
            Long[] targetDocIds = new Long[m_originalIdToTargetDoc.size()];
            Iterator dsIter = m_originalIdToTargetDoc.keySet().iterator();
            for(int i=0; i<m_originalIdToTargetDoc.size(); i++){
                  targetDocIds[i] = (Long)dsIter.next();
            }

			 // Finds every containment link from a registered original document to one of the kept
			 // family tables.
			 Query query = new Query("SELECT l FROM wt.epm.structure.EPMContainedIn l " +
					"WHERE l.aid IN(:d_ids) AND l.bid IN(:f_ids) ");
			 query.setParam("f_ids",  ftIds);
			 query.setParam("d_ids",  targetDocIds);
			 List result = query.executeList("l");

			 for (int i=0; i<result.size(); i++) {
                 EPMContainedIn link = ((EPMContainedIn)result.get(i));
                 // Collects the id of each linked family table; ownership of these tables is taken
                 // before the moved links are saved.
                 originalFTOwnershipToTake.add((ObjectIdentifier)link.getRoleBObjectId());
			     ObjectIdentifier dsOId = (ObjectIdentifier)link.getRoleAObjectId();
			     Long originalDsOid = new Long(dsOId.getId());
                 EPMDocument targetDoc = (EPMDocument)m_originalIdToTargetDoc.get(originalDsOid);

                 //if we have target document, move the link to it
                 if (targetDoc!=null){
                    try {
                        // Repoints the link's document side from the original to its target, so
                        // the kept table now contains the new iteration.
                        link.setContains(targetDoc);
                    }catch(WTPropertyVetoException e){
                        throw new WTException(e);
                    }
                    newLinksToPersist.add(link);
                    // Maps the original's identifier to its target so variant links are copied
                    // forward once the links are saved.
                    linksToRestoreVl.put(dsOId, targetDoc);
                }
            }
            try {
                // Ownership is taken before the save and restored in the finally block, so a
                // failing save still restores it.
                WorkInProgressServerHelper.putInTxMapForValidateModifiable(originalFTOwnershipToTake);
                ownershipMap = EPMOwnershipHelper.takeOwnership(originalFTOwnershipToTake);
                PersistenceHelper.manager.save(newLinksToPersist);
            }
            finally
            {
                if (ownershipMap != null ){
                    EPMOwnershipHelper.restoreOwnership(ownershipMap);
                }
            }

            PersistenceHelper.manager.save(newOch);
            PersistenceHelper.manager.delete(linksToDelete);
            if (!linksToRestoreVl.isEmpty())
            {
                // Copies variant links only for originals whose containment link was actually
                // moved.
                EPMFamilyCopyForwardHelper.copyForwardVariantLinks(linksToRestoreVl);
            }
            // Each kept table that is registered becomes its own target, so
            // isNeedToCopyFamilyTables no longer counts it and copyFamilyTables will not copy it.
            Iterator nftIter = m_familyTablesNotToCopy.iterator();
            while (nftIter.hasNext()) {
                EPMSepFamilyTable nft = (EPMSepFamilyTable)nftIter.next();
                Long nftId = new Long(PersistenceHelper.getObjectIdentifier(nft).getId());
                if (m_originalIdToTargetFT.containsKey(nftId)) {
                    m_originalIdToTargetFT.put(nftId, nft);
                }
            }
            // Cleared so a later call does not move the same links again.
            m_familyTablesNotToCopy.clear();
        }

    }

    /**
      * This method copies variant links of orphaned documents to their target documents.
    */
    public void copyOrphanedVariantLinks() throws WTException {
        logger.traceEnteringMethod();

        // The same orphan test as isNeedToCopyFamilyTablesOrVariantLinks, so a call with no
        // orphans does nothing.
        if (isNeedToCopyVariantLinks()) {
            //Copy variant links.
            WTValuedHashMap  variantLinkToCopyMap = new WTValuedHashMap();

            Iterator i = m_orphanDocIds.iterator();

            while (i.hasNext()) {
                Long dsId = (Long)i.next();
                // Orphans without a target are skipped here, and the list is cleared below, so a
                // later call will not copy their links either.
                EPMDocument doc = (EPMDocument)m_originalIdToTargetDoc.get(dsId);
                //if target document exists, copy the links from the original to it
                if (doc!=null) {
                    // Rebuilds the original's object identifier from the stored Long id to key the
                    // copy map.
                    ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, dsId.longValue());
                    variantLinkToCopyMap.put(oid, doc);
                }
            }
            if (!variantLinkToCopyMap.isEmpty())
            {
                EPMFamilyCopyForwardHelper.copyForwardVariantLinks(variantLinkToCopyMap);
            }
            m_orphanDocIds.clear();
        }
        logger.traceLeavingMethod();
    }




    /**
      * This method tells whether there are family table conflicts.
      *
      *@return true if there are family table conflicts.
    */
    public boolean isFamilyTableConflicts() throws WTException
    {
         // Only icSandboxCheckinOperationAdapter computes conflicts; the other adapters answer
         // false.
         return m_operationAdapter.isFamilyTableConflicts();
    }

    /**
      * This method return object contains list of conflicts.
      *
      *@return object holding the conflicts of the current operation.
    */
     public EPMNonoverridableConflicts getConflicts() throws WTException
     {
         // The adapter creates the conflicts object lazily unless its constructor already set one
         // of a specific exception type.
         return m_operationAdapter.getConflicts();
     }

    /**
      * This method return list of all documents previously registered as add.
      *
      *@return list of all documents previously registered as add.
    */
    public Collection getDocs() {
        // Returns the live list, including any duplicate additions.
        return m_allDocs;
    }

    /**
      * This method return list off all FamilyTables registered in container.
      *
      *@return list off all FamilyTables registered in container.
    */
    public Collection getFamilyTables() {
        return m_familyTables;
    }


    /**
      * This method return map between original family table ID's and target family tables.
      *
      *@return map between original family table ID's and target family tables.
    */
    public HashMap getOriginalIdToTargetFTMap(){
        // Returns the live map, not a copy, so changes by the caller affect which family tables
        // are copied.
        return m_originalIdToTargetFT;
    }


    public EPMWorkspace getWorkspace(){
        return m_workspace;
    }

    public WTContainerRef getContainerRef(){
        return m_containerRef;
    }

    public void setWorkspace(EPMWorkspace workspace){
           m_workspace = workspace;
    }

    /**
      * This method registers the family tables compatible with the given variant bodies.
     */
    public void registerMoreFamilyTables(Collection variantBodies)
        throws WTException
    {
        // check true means tables already in m_originalIdToTargetFT are not registered again.
        registerMoreFamilyTables(variantBodies,true);
    }

    public void registerMoreFamilyTables(Collection variantBodies, boolean check)
            throws WTException
    {
        logger.traceEnteringMethod();
        // variantBodies is expected to hold Long document ids; the adapter removes the ids that
        // compatible tables claim.
        m_operationAdapter.registerMoreFamilyTables(variantBodies, check);
        logger.traceLeavingMethod();
    }


    /**
     * Replaces the current adapter; the new adapter starts with its own conflicts object, while
     * the outer maps and lists are kept.
     */
    public void setMode(int mode) throws WTException {

        switch (mode) {
            case MODE_UNKNOWN :
                m_operationAdapter = new icDefaultOperationAdapter();
                break;
           case MODE_CHECKOUT :
                m_operationAdapter = new icCheckoutOperationAdapter();
                break;

            case MODE_SANDBOX_CHECKOUT :
                // The sandbox adapters read m_containerRef in their queries and service calls, so
                // it must already be set.
                if (m_containerRef==null) {
                    throw new WTException("Sandbox Container must be specified");
                }

                m_operationAdapter = new icSandboxCheckoutOperationAdapter();
                break;

            case MODE_SANDBOX_CHECKIN :
                if (m_containerRef==null) {
                    throw new WTException("Sandbox Container must be specified");
                }
                m_operationAdapter = new icSandboxCheckinOperationAdapter();
                break;
            default :
                // Any value other than the four mode constants is rejected.
                throw new WTException("Incorect operation mode- should never happens");
        }
    }


    public int getMode() throws WTException {
        // Each adapter reports its own constant, so this tells which branch of setMode was taken
        // last.
        return m_operationAdapter.getMode();
    }

    public icOperationAdapter getOperationAdapter() throws WTException
    {
        return m_operationAdapter;
    }

    protected void setOperationAdapter(icOperationAdapter operationAdapter) throws WTException {
        // Lets a subclass install its own adapter without the mode checks of setMode.
        m_operationAdapter = operationAdapter;
    }

    /**
     * Inner, non-static class: each adapter reads and writes the enclosing container's maps and
     * lists directly, so an adapter belongs to exactly one container.
     */
    public  abstract class icOperationAdapter {

        /**
         * Created lazily by getConflicts with the default exception type unless a subclass
         * constructor sets one with its own type.
         */
        protected EPMNonoverridableConflicts m_conflicts = null;
        public abstract int getMode();

        protected boolean isMergeSupported()
        {
            return false;
        }
        protected void processStandaloned() throws WTException
        {
        }

        public abstract void registerMoreFamilyTables(Collection variantBodies,boolean check) throws WTException;
        protected abstract WTValuedMap copyFamilyTableInternal(Collection ft, EPMNewFTIterationDataContainer container) throws WTException;
        protected abstract EPMNewFTIterationDataContainer createFTContainer(Collection ft, Map originalIdToTargetDocumentMap)
        throws WTException;

        protected abstract void inflateOldFolders(Collection ft) throws WTException;

        /**
         * Resolves cabinet-based folders for the given objects through the folder service; the
         * returned map is not kept.
         */
        public void inflateFolders(Collection ft) throws WTException {
            WTCollection wtCol = new WTArrayList(ft);
            FolderHelper.service.getCabinetBasedToFolderMap(wtCol);
        }


        /**
         * Copies family table to a newiteration of EPMDocument.
         *
         * @return Returns WTValuedMap containing old family table mapped to the new one
         * produced by this method.
         *
         * @param ft  collection of EPMSepFamilyTable objects to be copied.
         * @param originalIdToTargetDocumentMap map of original document object id
         *        to a copy of document object.
         *
         */
         protected WTValuedMap copyFamilyTable(Collection ft, Map originalIdToTargetDocumentMap)
                throws WTException
         {
              // Same as the three-argument form with no originals to make standalone.
              return copyFamilyTable(ft, originalIdToTargetDocumentMap, null);
         }

         /**
         * Copies family table to a newiteration of EPMDocument.
         *
         * @return Returns WTValuedMap containing old family table mapped to the new one
         * produced by this method.
         *
         * @param ft  collection of EPmSepFamilyTable objects to be copied.
         * @param originalIdToTargetDocumentMap map of original document object id
         *        to a copy of document object.
         * @param originalDocsToMakeStandalone Collection  of original EPMDocuments to be made standalone
         *        objects.
         */
        protected WTValuedMap copyFamilyTable(Collection ft, Map originalIdToTargetDocumentMap, WTCollection originalDocsToMakeStandalone)
        throws WTException
        {
            WTValuedMap res = null;
            // Null or empty input returns null, not an empty map; copyFamilyTables only calls with
            // a non-empty collection.
            if ( ft==null || ft.isEmpty() ) {
                return res;
            }
            //special treatment of old folders
            inflateOldFolders(ft);

            // A separate EPMNewFTIterationDataContainer, built by the adapter for its own mode,
            // tracks the family tables being copied and the document map they need.
            EPMNewFTIterationDataContainer container =
                                         createFTContainer(ft, originalIdToTargetDocumentMap);
            if (originalDocsToMakeStandalone != null && !originalDocsToMakeStandalone.isEmpty()) {
                        container.setOriginalDocsToMakeStandalone(originalDocsToMakeStandalone);
                }

            // The containers are kept on a stack stored in the MethodContext under the container
            // class, created on first use; code reading that stack during the copy finds this
            // container on top.
            Stack stack = (Stack) MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if(stack==null){
                    stack = new Stack();
            }

            stack.push(container);
            MethodContext.getContext().put(EPMNewFTIterationDataContainer.class,  stack);

            // The subclass does the actual copy, as new iteration or version, workspace checkout,
            // sandbox checkout or sandbox checkin.
            res = copyFamilyTableInternal(ft, container);
            //  non of the event based method will invoked with the new container. Handle copy of dependent FT
            //if any
            if (container.isNeedToCopyFamilyTables())
            {
                container.copyFamilyTables();
            }
            // Removed by identity once the copy and any dependent copies are done, leaving
            // containers pushed by outer calls in place.
            stack.remove(container);
            return res;
        }



        public boolean isFamilyTableConflicts()
        throws WTException
        {
            return false;
        }

        public  EPMNonoverridableConflicts getConflicts() throws WTException {
            // The default adapter has no constructor that sets conflicts, so it gets one with the
            // default exception type here.
            if (m_conflicts== null)
            {
                m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.DefaultException.class);
            }
            return m_conflicts;
        }

        /**
         * Returns true when any of the given document ids has an EPMContainedIn link to a separate
         * family table. It is called only from assert statements after registration, to check that
         * every remaining orphan is outside all family tables; null or empty input gives false.
         */
        protected final boolean conflictCheck(Collection docLognIds) throws WTException
        {
            boolean ret = false;
            if ((docLognIds != null) && (!docLognIds.isEmpty()))
            {
                long[] docLongIdArray = new long[docLognIds.size()];
                Iterator iterator = docLognIds.iterator();
                // Each element must be a Long; the loop also stops at the array length.
                for (int i = 0; (iterator.hasNext()) && (i < docLongIdArray.length); i++)
                {
                    Long longId = (Long)iterator.next();
                    docLongIdArray[i] = longId;
                }
                QuerySpec qs = new QuerySpec();
                Class linkClass = EPMContainedIn.class;
                int linkClassIdx = qs.addClassList(linkClass, false);
                qs.appendSelectAttribute("roleAObjectRef.key.id", linkClassIdx, false);
                Class ftClass = EPMSepFamilyTable.class;
                int ftClassIdx = qs.addClassList(ftClass, false);
                qs.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", docLongIdArray), linkClassIdx);
                qs.appendAnd();
                // Joins the link's role B id to a family table's id, so only links that point at
                // EPMSepFamilyTable rows count.
                qs.appendWhere(new SearchCondition(new ClassAttribute(linkClass, "roleBObjectRef.key.id"), "=", new ClassAttribute(ftClass, "thePersistInfo.theObjectIdentifier.id")), linkClassIdx, ftClassIdx);

                QueryResult qr = PersistenceHelper.manager.find(qs);
                // Any single matching row is enough to report a conflict.
                ret = (qr != null) && (qr.size() > 0);
            }

            return ret;
        }

       /**
         *Set target EPMDocument for the source EPMDocument.
         *
         *@param original EPMDocument which is going to iterate on.
         *@param target EPMDocument which has been created as result of the original EPMDocument iteration.
       */
       public void setTargetDocument(EPMDocument original, EPMDocument target) throws WTException {

            // A null original or target is ignored without error.
            if (target!=null && original!=null) {
                Long i = new Long(original.getPersistInfo().getObjectIdentifier().getId());

                // Only originals added through addDocument may get a target; any other original is
                // an error.
                if (m_originalIdToTargetDoc.containsKey(i)){
                    m_originalIdToTargetDoc.put(i, target);
                    m_originalWithoutTargetDocIds.remove(i);
                    // The merge map gets the target only for originals already listed there by
                    // cleanupOrphanDocsToMergeAndResolveMergeConflict and only when merging is
                    // allowed for the original.
                    if (isMergeAllowed(original) && m_mergeOriginalIdToTargetDoc.containsKey(i))
                         m_mergeOriginalIdToTargetDoc.put(i, target);
                }
                else{
                    throw new WTException("Setting target for unregistered original. Must never happenned. ");
                }
            }
       }

       /**
        *Creates one-off versions of the checked out family tables and maps the resulting family
        *tables to the original ones.
       */
       protected WTValuedMap preIterateFTs(Collection fts, EPMNewFTIterationDataContainer container)
            throws WTException
       {
            // Maps the table to use onward to its original. A table not checked out maps to
            // itself; a checked-out table is replaced by a saved one-off version that maps back to
            // it.
            WTValuedMap res = new WTValuedHashMap();
            WTKeyedMap tempFtToOriginalFtMap = new WTKeyedHashMap();
            WTCollection newFamilyTables = new WTHashSet();

            try{
                WTValuedMap ftFolder = new WTValuedHashMap();
                Iterator iter = EPMHelper.persistableIterator(fts);
                while (iter.hasNext())
                {
                    EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();
                    // Only checked-out tables need a one-off version; the rest are used as they
                    // are.
                    if (!WorkInProgressHelper.isCheckedOut(ft))
                    {
                        res.put(ft, ft);
                    }
                    else
                    {
                        // Keyed by master reference so the saved one-off version, which shares the
                        // master, can find its original after save returns the stored objects.
                        tempFtToOriginalFtMap.put(ft.getMasterReference(), ft);
                        EPMFamilyTable tempFt = (EPMFamilyTable)VersionControlHelper.service.newOneOffVersion(ft);
                        Folder tempFtFolder =   ft.getFolderingInfo().getFolder();
                        // A table without a folder is left out of the folder assignment.
                        if(tempFtFolder != null){
                            ftFolder.put(tempFt, tempFtFolder);
                        }
                        newFamilyTables.add(tempFt);
                    }
                }
                    // Runs once after the loop, so folders are assigned for all one-off
                    // versions collected.
                    if (ftFolder != null && !ftFolder.isEmpty())
                    {
                        FolderHelper.assignLocations(ftFolder);
                    }

                    if (!newFamilyTables.isEmpty()) {
                        // A container in naked copy mode sits on the stack while the one-off
                        // versions are saved, so dependent tables of those versions can be copied
                        // here.
                        EPMNewFTIterationDataContainer ftContainer= new EPMNewFTIterationDataContainer(fts, null, EPMNewFTIterationDataContainer.MODE_UNKNOWN);
                        ftContainer.setNakedFTCopyMode(true);
                        Stack stack = (Stack)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
                        if(stack==null){
                                       stack = new Stack();
                              }
                       stack.push(ftContainer);
                       MethodContext.getContext().put(EPMNewFTIterationDataContainer.class,  stack);
                       // save returns the stored collection, which replaces the unsaved one so the
                       // loop below reads persisted objects.
                       newFamilyTables = PersistenceHelper.manager.save(newFamilyTables);
                       //  non of the event based method will invoked with the new container. Handle copy of dependent FT here
                       if (ftContainer.isNeedToCopyFamilyTables())
                        {
                           ftContainer.copyFamilyTables();
                         }
                       stack.remove(ftContainer);
                       Iterator nfIter = newFamilyTables.persistableIterator();
                                while(nfIter.hasNext()){
                                     EPMSepFamilyTable nft = (EPMSepFamilyTable)nfIter.next();
                                     // The one-off version is the key and the checked-out original
                                     // it came from is the value.
                                     res.put(nft, (EPMSepFamilyTable)tempFtToOriginalFtMap.get(nft.getMasterReference()));
                            }
                    }
            }
            catch(WTPropertyVetoException e){
                throw new WTException(e);
            }
            return res;
       }


       protected void initialFamilyTablesRegistry(Collection docIds) throws WTException {
            // Registers tables for the given orphan ids with check false, so tables already
            // registered are registered again with a null target.
            registerMoreFamilyTables(docIds, false);
        }
     }

    public class icDefaultOperationAdapter extends icOperationAdapter {
        /**
         * Set once any target lies on a different branch from its original, and from then on stays
         * true for this adapter.
         */
        private boolean isCreateNewVesionInsteadOfNewIteration = false;

        public icDefaultOperationAdapter()
        {
            super();
        }

        private boolean isCreateNewVesionInsteadOfNewIteration()
        {
            // Also true while an EPM family revise or multi-revise is in progress, even when every
            // target is on its original's branch.
            return  isCreateNewVesionInsteadOfNewIteration || EPMDocumentHelper.isEPMFamilyReviseInProgress() ||
                                            EPMDocumentHelper.isEPMMultiReviseInProgress();
        }
        public int getMode()
        {
            return EPMNewIterationDataContainer.MODE_UNKNOWN;
        }


        /**
         * Folders are resolved for every table before copying, whatever its checkout state.
         */
        protected void inflateOldFolders(Collection ft) throws WTException {
            inflateFolders(ft);
        }


        /**
         * Records the target first, then switches to version creation when the target is on
         * another branch than its original.
         */
        public void setTargetDocument(EPMDocument original, EPMDocument target) throws WTException
        {
                if (target!=null && original!=null)
                {
                    super.setTargetDocument(original, target);
                    if (!VersionControlHelper.inSameBranch(target, original))
                    {
                        isCreateNewVesionInsteadOfNewIteration = true;
                    }
                }
        }


        /**
         * For each master with compatible family tables in the container, the latest table is
         * registered for copying and every member it covers is removed from variantBodies. A
         * master with no compatible table throws at once; a master whose latest table cannot be
         * chosen is collected as a conflict.
         */
        public void registerMoreFamilyTables(Collection variantBodies,boolean check )
          throws WTException
        {
            WTContainer wtContainer =  null;
            // Without a container the helper is called with a null container.
            if (m_containerRef != null)
            {
                wtContainer = m_containerRef.getReferencedContainer();
            }
           WTKeyedMap compatibleFamilyTables = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(variantBodies, wtContainer);
            EPMNonoverridableConflicts conflicts = getConflicts();
            if (compatibleFamilyTables != null && !compatibleFamilyTables.isEmpty())
            {

                    Set s = compatibleFamilyTables.entrySet();
                    java.util.Vector hasCompatible = new Vector( s.size());

                    Iterator iter = s.iterator();

                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        WTReference mtRef = (WTReference)entry.getKey();
                        CompatibleFamilyTables compatibles = (CompatibleFamilyTables)entry.getValue();
                        // An empty candidate list aborts the whole registration with an
                        // EPMException naming the workspace, empty when there is none, and the
                        // master.
                        if (compatibles == null || compatibles.getCompatibleFamilyTables().isEmpty() )
                        {
                            EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) mtRef.getObject();
                            String wsName="";
                            if (m_workspace!= null)
                            {
                                 wsName = m_workspace.getName();
                            }

                            Object arr[] = {wsName, IdentityFactory.getDisplayIdentifier(master)};

                            throw new EPMException(EPMRESOURCE, "114", arr);

                        }
                        else
                        {
                            Boolean tooManyCandidates = new Boolean(false);
                            // getLatestFamilyTable chooses one table from the candidates; a null
                            // result sends the master to the conflicts list instead of registering
                            // it.
                            EPMSepFamilyTable moreRecent = EPMFamilyTableHelper.getLatestFamilyTable(compatibles.getCompatibleFamilyTables(), tooManyCandidates);
                            if(moreRecent!=null){
                                long fId = PersistenceHelper.getObjectIdentifier(moreRecent).getId();
                                Long i = new Long(fId);
                                // With check on, a table already registered is not added again,
                                // but its members are still removed from the orphan list below.
                                if(!check || !m_originalIdToTargetFT.containsKey(i)){
                                    m_originalIdToTargetFT.put(i, null);
                                    hasCompatible.add(moreRecent);
                                    m_familyTables.add(moreRecent);
                                 }

                                Iterator familiesOrphansIterator = compatibles.getMembers().queryKeyIterator();
                                while (familiesOrphansIterator.hasNext())
                                {
                                    ObjectIdentifier orphanId = (ObjectIdentifier)familiesOrphansIterator.next();
                                    // Removes by Long id, so variantBodies must hold Long ids as
                                    // m_orphanDocIds does.
                                    variantBodies.remove(new Long(orphanId.getId()));
                                }
                            }
                            else
                            {
                                EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) mtRef.getObject();
                                String wsName="";
                                if (m_workspace!= null)
                                {
                                     wsName = m_workspace.getName();
                                }

                                Object arr[] = {wsName, IdentityFactory.getDisplayIdentifier(master)};

                                // Errors are collected rather than thrown, so every master without
                                // a chosen table is reported together.
                                conflicts .addError(
                                     master,
                                     new WTMessage(EPMRESOURCE, "114", arr));
                            }
                        }
                     }
            }
            // All collected errors are thrown together once the loop has finished.
            if (conflicts.isConflicts()){
                conflicts.throwException();
            }
            assert !conflictCheck(variantBodies) : "Family Table Conflicts";
             // Cleared even when nothing was found, so the next copy check does not rescan until
             // another document is added.
             setPossibleUnregisteredFTFlag(false);
        }

        /**
         * Creates new versions of the tables when a revise is in progress or a target left its
         * original's branch, and new iterations otherwise; the helper's map from original to new
         * table is returned.
         */
        protected WTValuedMap copyFamilyTableInternal(Collection ciCol,  EPMNewFTIterationDataContainer container) throws WTException
        {
            WTValuedMap res = new WTValuedHashMap();
            WTValuedMap newftVersionMap = null;
            WTHashSet allFts = new WTHashSet(ciCol);
            // An empty input gives an empty map without calling the helper.
            if (!allFts.isEmpty()) {
                if (isCreateNewVesionInsteadOfNewIteration())
                {
                    newftVersionMap = EPMFamilyTableHelper.createNewFTVersions(allFts);
                }
                else
                {
                    newftVersionMap = EPMFamilyTableHelper.createNewFTIterations(allFts, false);
                }

            }
            if (newftVersionMap != null && !newftVersionMap.isEmpty())
            {
                res.putAll(newftVersionMap);
            }
            return res;
        }
       protected  EPMNewFTIterationDataContainer createFTContainer(Collection fts, Map originalToTargetDocMap)
       throws WTException
       {
            // The child container shares the document map and uses the same unknown mode.
            return new EPMNewFTIterationDataContainer(fts, originalToTargetDocMap, MODE_UNKNOWN);
       }


    }


    public class icCheckoutOperationAdapter extends icOperationAdapter {
        /**
         * Set once the lookup of an associated workspace found none, so the lookup is not repeated
         * for later targets.
         */
        private boolean nullWSCheckout = false;
        protected boolean isMergeSupported()
        {
            return true;
        }

        /**
         * As soon as one table is checked out, folders are resolved for the whole collection and
         * the loop stops; if none is checked out, nothing happens.
         */
        protected void inflateOldFolders(Collection ft) throws WTException {
            Iterator iter = EPMHelper.persistableIterator(ft);
                while (iter.hasNext())
                {
                    Workable wt = (Workable)iter.next();
                    if (WorkInProgressHelper.isCheckedOut(wt))
                    {
                        inflateFolders(ft);
                        break;
                    }
                }
        }

        icCheckoutOperationAdapter() throws WTException
        {
            super();
            // Checkout errors are reported with the checkout exception type.
            m_conflicts =  new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckoutException.class);
        }


        public int getMode(){
            return MODE_CHECKOUT;
        }

        /**
         * Without a workspace, the first target's associated workspace is looked up and family
         * tables are then registered for all current orphans before the target is recorded.
         */
        public void setTargetDocument(EPMDocument original, EPMDocument target)
        throws WTException
        {
                if (target!=null && original!=null) {
                    if (m_workspace==null  && ! nullWSCheckout)
                       {
                        m_workspace = BaselineServiceUtility.getAssociatedWorkspace(target);
                        if (m_workspace != null )
                           {
                               setWorkspace(m_workspace );
			}
                        else
                           {
                             nullWSCheckout = true;
                           }
                        // With check false, every table found is registered again, even one
                        // already present, and its entry is reset to a null target.
                        registerMoreFamilyTables(m_orphanDocIds, false);
                    }

                // The base method records the target and throws for an original never added.
                super.setTargetDocument(original, target);
            }

        }

        /**
         * Finds family tables compatible with the orphans in the workspace checkpoint; working
         * copies are kept as not-to-copy and the others are registered for copying, then members
         * of both are removed from variantBodies.
         */
        public void registerMoreFamilyTables(Collection variantBodies, boolean check )
          throws WTException
        {

            Collection acceptableFamilyTables = new ArrayList();
            // The third argument asks for tables outside the baseline as well as tables in it.
            Iterator docIterator  = EPMHelper.getIterator(getFTFromWorkspace(m_workspace, variantBodies, true));


                    while (docIterator.hasNext()) {
                        Object obj = docIterator.next();
                        if (obj instanceof EPMSepFamilyTable) {
                            EPMSepFamilyTable ft = (EPMSepFamilyTable) obj;
                            Long fId = new Long(PersistenceHelper.getObjectIdentifier(ft).getId());
                            // With check on, a table already registered is skipped entirely,
                            // including the working-copy test.
                            if(!check || !m_originalIdToTargetFT.containsKey(fId)){
                                m_originalIdToTargetFT.put(fId, null);
                                acceptableFamilyTables.add(ft);

                                // A working copy already belongs to this workspace, so only its
                                // links need moving to the new iterations.
                                if (WorkInProgressHelper.isWorkingCopy(ft)) {
                                if (m_familyTablesNotToCopy==null) {
                                    m_familyTablesNotToCopy = new ArrayList();
                                }

                                //added but it is not necessary to copy it.
                                m_familyTablesNotToCopy.add(ft);
                            }else{
                                m_familyTables.add(ft);
                            }
                            }
                        }
                    }

            //look for correct FamilyTables
            cleanupOrphanDocs(variantBodies, acceptableFamilyTables);
            // When getFTFromWorkspace found tables to merge, their baseline counterparts also
            // claim members and are kept rather than copied, and members of the workspace-side
            // tables are listed for merging.
            if (!m_ftMergeCompatibleToInWsMap.isEmpty() && isMergeMightBeAllowed())
            {
                cleanupOrphanDocs(variantBodies, m_ftMergeCompatibleToInWsMap.wtValues());
                if (m_familyTablesNotToCopy==null) {
                    m_familyTablesNotToCopy = new ArrayList();
                }
                m_familyTablesNotToCopy.addAll(m_ftMergeCompatibleToInWsMap.wtValues().persistableCollection());
                cleanupOrphanDocsToMergeAndResolveMergeConflict(variantBodies, m_ftMergeCompatibleToInWsMap.wtKeySet());
            }
            // Assertion only: no orphan left may still belong to a family table.
            assert !conflictCheck(variantBodies) : "Family Table Conflicts";
            setPossibleUnregisteredFTFlag(false);
        }
        protected  void initialFamilyTablesRegistry(Collection docIds) throws WTException {
            // Registration is deferred while no workspace is known; setTargetDocument performs it
            // once the workspace is found.
            if (getWorkspace() != null)
            {
                registerMoreFamilyTables(docIds, false);
            }
        }

        public boolean isFamilyTableConflicts()
        throws WTException
        {
            // Checkout mode reports no family table conflicts.
            return false;
        }

      /**
       * Checks the tables out into the child container's workspace folder as private working
       * copies that stay checked out, and maps each original copy to its working copy.
       */
      protected  WTValuedMap copyFamilyTableInternal(Collection fts,  EPMNewFTIterationDataContainer container)
      throws WTException
      {
            WTValuedMap res = new WTValuedHashMap();
            EPMWorkspace workspace = container.getWorkspace();
            assert workspace != null : "Can not do checkout without workspace";

            WTHashSet allFts = new WTHashSet(fts);
            // Starts as the empty collection so an empty input yields an empty result without a
            // checkout call.
            WTCollection checkedOutLinks = CollectionsHelper.EMPTY_COLLECTION;

            if (!allFts.isEmpty()) {
                try{
                    boolean keepCheckedOut = true;
                    WorkInProgressState state = WorkInProgressState.PRIVATE_WORKING;

                    checkedOutLinks = WorkInProgressHelper.service.checkout(allFts,
                                            workspace.getFolder(),  "",
                                            keepCheckedOut, state );

                    Iterator iter = checkedOutLinks.persistableIterator();

	                while (iter.hasNext()) {
	                    CheckoutLink link = (CheckoutLink)iter.next();
	                    // The checkout links give the pairing, so the result is keyed by original
	                    // and valued by working copy.
	                    res.put(link.getOriginalCopy(), link.getWorkingCopy());
	                }
                }catch(WTPropertyVetoException  e){
                    throw new WTException(e);
                }
            }
        return res;
     }

    protected EPMNewFTIterationDataContainer createFTContainer(Collection fts, Map originalToTargetDocMap)
           throws WTException
    {
                    // The child container gets this container's workspace, which is what
                    // copyFamilyTableInternal reads its folder from.
                    return new EPMNewFTIterationDataContainer(getWorkspace(), fts, originalToTargetDocMap, MODE_CHECKOUT);
    }



    }

    /**
     * Sandbox checkout: registers the compatible family tables either already present in the
     * sandbox or to be checked out into it, and copies tables by checking them out into the
     * sandbox container.
     */
    public class icSandboxCheckoutOperationAdapter  extends icDefaultOperationAdapter {

         icSandboxCheckoutOperationAdapter() throws WTException
	 {
            super();
            // Sandbox checkout errors use the checkout exception type.
            m_conflicts =  new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckoutException.class);
	 }

      /**
       * For each master, compatible tables in a terminal or deprecated state are filtered out,
       * then tables already present in the sandbox are kept as not-to-copy; only when none is
       * present is the latest remaining table registered for copying.
       */
      public void registerMoreFamilyTables(Collection variantBodies,boolean check)
          throws WTException
        {
            WTContainer wtContainer =  null;
            if (m_containerRef != null)
            {
                wtContainer = m_containerRef.getReferencedContainer();
            }
            WTKeyedMap compatibleFamilyTables = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(variantBodies, wtContainer);

            if (compatibleFamilyTables != null && !compatibleFamilyTables.isEmpty())
            {
                // Checked only after compatible tables were found, so a result with none needs no
                // container.
                if (m_containerRef == null)
                {
                    throw new WTException("Sandbox Container must be specified");
                }

                Set s = compatibleFamilyTables.entrySet();

                Iterator iter = s.iterator();


                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    WTReference mtRef = (WTReference)entry.getKey();
                    CompatibleFamilyTables compatibles = (CompatibleFamilyTables)entry.getValue();
                    // An empty candidate list aborts with an EPMException naming the workspace,
                    // empty when there is none, and the master.
                    if (compatibles == null || compatibles.getCompatibleFamilyTables().isEmpty() )
                    {
                        EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) mtRef.getObject();

                        String wsName="";
                        if (m_workspace!= null)
                        {
                            wsName = m_workspace.getName();
                        }

                        Object arr[] = {wsName,IdentityFactory.getDisplayIdentifier(master)};

                        throw new EPMException(EPMRESOURCE, "114", arr);
                    }
                    else
                    {
                        WTCollection checkedInFTsToCopyFrom = filterOutTerminatedInSB(m_containerRef, compatibles.getCompatibleFamilyTables());

                                Collection copies  = EPMFamilyTableHelper.getFamilyTablesFromContainer(m_containerRef, checkedInFTsToCopyFrom);

                                if(copies!=null && !copies.isEmpty()){
                                    if (m_familyTablesNotToCopy==null) {
                                        m_familyTablesNotToCopy = new ArrayList();
                                    }
                                    Iterator itr = copies.iterator();
                                    while(itr.hasNext()){
                                        EPMSepFamilyTable ft = (EPMSepFamilyTable) itr.next();

                                        m_familyTablesNotToCopy.add(ft);
                                        // Each sandbox table is registered with a null target, so
                                        // isNeedToCopyFamilyTables triggers moveFTLinks, which
                                        // then maps the table to itself; this path ignores check.
                                        m_originalIdToTargetFT.put(new Long(PersistenceHelper.getObjectIdentifier(ft).getId()), null);

                                        }
                                }else if(checkedInFTsToCopyFrom!=null && !checkedInFTsToCopyFrom.isEmpty()){
                                    //we should use latest FT as base for creatin new one
                                    EPMSepFamilyTable moreRecent = EPMFamilyTableHelper.getLatestFamilyTable(checkedInFTsToCopyFrom, new Boolean(false));
                                    Long i = new Long( PersistenceHelper.getObjectIdentifier(moreRecent).getId());
                                     // With check on, a table already registered is not added
                                     // again.
                                     if(!check || !m_originalIdToTargetFT.containsKey(i)){
                                         m_originalIdToTargetFT.put(i, null);
                                         m_familyTables.add(moreRecent);
                                        }
                                }
                       // Members are removed from the orphan list even when neither branch above
                       // registered a table.
                       Iterator familiesOrphansIterator = compatibles.getMembers().queryKeyIterator();
                       while (familiesOrphansIterator.hasNext())
                       {
                        ObjectIdentifier orphanId = (ObjectIdentifier)familiesOrphansIterator.next();
                        variantBodies.remove(new Long(orphanId.getId()));
                        }
                    }
                }
            }
            assert !conflictCheck(variantBodies) : "Family Table Conflicts";
            setPossibleUnregisteredFTFlag(false);
        }

     /**
      * Keeps the given family tables for which no document linked to them in the container is in
      * the terminal or deprecated interop state; the query also joins each such document to the
      * latest iteration on its branch.
      */
     private WTCollection filterOutTerminatedInSB(WTContainerRef container, Collection fts)
         throws WTException
     {
        WTCollection inputs = null;
        // Plain collections are wrapped so the query parameter and connectAll both get a
        // WTCollection.
        if(fts instanceof WTCollection) {
                inputs = (WTCollection)fts;
        } else{
                inputs= new WTArrayList(fts);
        }
        StringBuffer squery = null;
        StringBuffer temp;

        WTCollection res = null;

        long id = ((ObjectIdentifier)container.getKey()).getId();

        squery = new StringBuffer();
        temp = new StringBuffer("'");
        temp.append(EPMSepFamilyTable.class.getName());
        temp.append("'");


        // Selects the class name literal along with the id, so each row identifies a family table
        // by class and id.
        squery.append("SELECT distinct ").
                  append(temp);

            squery.append(",ft0.id ");

        squery.append("  FROM ");
        squery.append(EPMSepFamilyTable.class.getName());
        squery.append(" ft0 ");


             squery.append(" WHERE ft0 IN(:f_ids) and         NOT EXISTS(         ");


           squery.append(" SELECT d.id         ");

           squery.append(" FROM (");
           squery.append(EPMDocument.class.getName());
           squery.append(" d,");
           squery.append(EPMContainedIn.class.getName());
           squery.append(" l,");
           squery.append(EPMSepFamilyTable.class.getName());
           squery.append(" ft");
           squery.append(")");

           squery.append(",  ");
           squery.append(EPMDocument.class.getName());
           squery.append(" d_latest         ");

           squery.append(" WHERE ft.id=ft0.id and d.containerReference.key.id=:container_id and               ");
           squery.append(" d.iterationInfo.branchId=d_latest.iterationInfo.branchId and               ");
           squery.append(" d_latest.iterationInfo.latest=true and              ");
           squery.append(" (d.interopInfo.iopState=:terminated or d.interopInfo.iopState=:deprecated)      ");
           squery.append(" )");





        Query query = new Query(squery.toString());
        query.setParam("f_ids",inputs);
        query.setParam("container_id", Long.valueOf(id));
        query.setParam("terminated", IOPState.IOP_TERMINAL);
        query.setParam("deprecated", IOPState.IOP_DEPRECATED);

        QueryResult qr = query.execute();
        WTHashSet tempRes;

        // No rows means every input table was excluded, giving an empty set.
        if (qr!=null && qr.size() > 0) {
            tempRes = new WTHashSet(qr);
        }
        else {
            tempRes = new WTHashSet();
        }

        // Connects the result set to the input objects already in memory.
        tempRes.connectAll(inputs, false);

        res = tempRes;

        return res;
     }


        public int getMode(){
            // Reports the sandbox checkout constant.
            return MODE_SANDBOX_CHECKOUT;
        }

        /**
         * Replaces checked-out tables by one-off versions, checks each resulting table out to the
         * sandbox container by version reference, and maps it to the reference the sandbox service
         * returns.
         */
        protected WTValuedMap copyFamilyTableInternal(Collection fts,  EPMNewFTIterationDataContainer container)
        throws WTException
        {
                // The keys of the pre-iteration map are the tables to check out, whether one-off
                // versions or the originals themselves.
                WTValuedMap pre = preIterateFTs(fts, container);
                WTCollection preIterated = pre.wtKeySet();
                WTValuedMap res = new WTValuedHashMap(preIterated.size(), 1, 1);
                WTHashSet ins = null;

                WTContainerRef containerRef = container.getContainerRef();
                // Assertion only; the child container was built with this container's container
                // reference.
                assert containerRef!=null : "Sandbox container is required";
		    ins = new WTHashSet(preIterated.size(),2);

		    Map ftvrToFtMap = new HashMap(preIterated.size());
	            Iterator iter = preIterated.persistableIterator();
	            while (iter.hasNext()) {
	                EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();
			// The version reference is both the checkout input and the key for finding the result
			// of each table.
			VersionReference vr = VersionReference.newVersionReference(ft);
	                ins.add(vr);
			ftvrToFtMap.put(vr, ft);
	            }

		    // Target documents are searched in map order, and the first one with a folder decides
		    // where all tables go.
		    Folder targetFolder = getTargetFolder(m_originalIdToTargetDoc.values(), true);
			try {
			    Map targets = SandboxHelper.service.checkout(ins, containerRef,targetFolder,"",true);
			     Iterator checkoutIter = ftvrToFtMap.entrySet().iterator();
	                    while(checkoutIter .hasNext()){
	                    	Map.Entry entry = (Map.Entry)checkoutIter.next();
	                    VersionReference vr = (VersionReference)entry.getKey();
	                     EPMSepFamilyTable ft = (EPMSepFamilyTable)entry.getValue();
	                    WTReference sourceDsObjectRef = (WTReference)targets .get(vr);
	                    // A table the service returned nothing for is left out of the result and
	                    // so keeps no target.
	                    if(sourceDsObjectRef!=null){
	                        res.put(ft, sourceDsObjectRef);
	                    }
	                 }
			}catch(WTPropertyVetoException  e){
			    throw new WTException(e);
			}
            return res;
        }

        /**
         * Returns the first non-null folder among docs; if none, it resolves folders once and
         * retries with inflate off, so the recursion stops after one retry. The result may still
         * be null.
         */
        private Folder getTargetFolder(Collection<EPMDocument> docs, boolean inflate) throws WTException {
            Folder targetFolder = null;

            Iterator<EPMDocument> iterator = docs.iterator();
            while (iterator.hasNext()) {
                EPMDocument document = (EPMDocument) iterator.next();
                targetFolder = document.getFolderingInfo().getFolder();

                if (targetFolder!=null) {
                    break;
                }
            }

            if (targetFolder==null && inflate) {
                //no folder found on the documents, inflate the folders and retry once
                inflateFolders(docs);
                targetFolder =  getTargetFolder(docs, false);
            }

            return targetFolder;
        }


        protected EPMNewFTIterationDataContainer createFTContainer(Collection docs, Map originalToTargetDocMap) throws WTException
         {
                    // The child container gets this container's sandbox reference and the sandbox
                    // checkout mode.
                    return new EPMNewFTIterationDataContainer(getContainerRef(), docs, originalToTargetDocMap, MODE_SANDBOX_CHECKOUT);
       }

    }


    /**
     * Sandbox checkin: detects conflicting sandbox documents that share a family table, checks
     * tables back in from the sandbox with initial checkin data, and terminates former members of
     * generics made standalone.
     */
    public class icSandboxCheckinOperationAdapter  extends icDefaultOperationAdapter {
   	private WTContainerRef m_destContainerRef = null;

   	icSandboxCheckinOperationAdapter() throws WTException
   	{
            super();
            // Checkin errors use the sandbox checkin exception type.
            m_conflicts =  new EPMNonoverridableConflicts(EPMNonoverridableConflicts.SandboxCheckinException.class);
   	}

    public int getMode(){
            return MODE_SANDBOX_CHECKIN;
    }

     protected void processStandaloned() throws WTException {
        // Uses the keys of m_originalIdToTargetDoc, the original ids of all added documents, as
        // the documents to process.
        markFormerFTMembersOfStandalonedGenericAsTerminated(m_originalIdToTargetDoc.keySet());
     }

     protected boolean isConflictIfMasterFromOriginalList(){
        // True here, so getConflictDocuments never compares masters.
        return true;
     }

     protected boolean isPartialFTOperationAllowed(){
            // False here, so the conflict query keeps documents linked to other tables too and the
            // second resource key is chosen for messages.
            return false;
     }

     protected WTCollection getFTsForConflictCheck() throws WTException {
            return new WTArrayList(m_familyTables);
     }

     /**
      * A conflict exists when a document in the sandbox, other than the added ones, belongs to a
      * registered family table; each pairing of an added document with such a document on a shared
      * table is recorded as an error on the added document.
      */
     public boolean isFamilyTableConflicts() throws WTException
     {
       boolean ret = false;
       // With no added documents and no family tables there is nothing to check.
       if (!m_allDocs.isEmpty() || !m_familyTables.isEmpty())
       {
         // Registers pending tables first so tables compatible with new documents are part of the
         // check.
         registerMoreFamilyTablesIfNeeded();
         WTCollection fts = getFTsForConflictCheck();

         if (fts != null && !fts.isEmpty()) {

           Collection s = getConflictDocuments(fts);
           if ((s != null) && (!s.isEmpty())) {
             ret = true;

             StringBuffer queryString = new StringBuffer(" SELECT d0,d");
             queryString.append("  FROM (");
             queryString.append("wt.epm.EPMDocument d0,          ");
             queryString.append("wt.epm.structure.EPMContainedIn l0,            ");
             queryString.append("wt.epm.familytable.EPMSepFamilyTable ft),       (");
             queryString.append("wt.epm.EPMDocument d,          ");
             queryString.append("wt.epm.structure.EPMContainedIn l, ft)  ");
             queryString.append("WHERE d0 IN (:allDocs)    and ft IN (:familyTables)    and d IN (:conflictDocs) ");

             Query qqq = new Query(queryString.toString());
             qqq.setParam("allDocs", m_allDocs);
             qqq.setParam("familyTables", fts);
             qqq.setParam("conflictDocs", s);
             qqq.setUseAuthorization(false);
             // Each row is a pair: the added document and the conflicting document on the same
             // table.
             java.util.List ok = qqq.executeList();
             for (int i = 0; i < ok.size(); i++) {
               Object[] n = (Object[])ok.get(i);
               EPMDocument doc0 = (EPMDocument)n[0];
               EPMDocument doc = (EPMDocument)n[1];
               Object[] arr = { IdentityFactory.getDisplayIdentifier(doc0), IdentityFactory.getDisplayIdentifier(doc) };

               WTMessage mess = new WTMessage("wt.epm.util.EPMResource", getConflictMsgResourceKey(), arr);

               // Errors accumulate in this adapter's conflicts object and are returned by
               // getConflicts.
               getConflicts().addError(doc0, mess);
             }
           }
         }
       }
       return ret;
     }

     private String getConflictMsgResourceKey()
     {
        // Chooses the message key by whether partial family table operations are allowed.
        if (isPartialFTOperationAllowed())
        {
            return "112";
        }

         return "196";
     }

     /**
      * Lists documents in the sandbox linked to the given family tables, excluding the added
      * documents; with partial operations allowed, documents also linked to other tables are
      * excluded too.
      */
     private Collection getConflictDocuments(WTCollection fts) throws WTException
     {
             Collection s = null;
             StringBuffer queryString = new StringBuffer("select d  from                  (");
             queryString.append("wt.epm.EPMDocument d,          ");
             queryString.append("wt.epm.structure.EPMContainedIn l,            ");
             queryString.append("wt.epm.familytable.EPMSepFamilyTable ft)  ");
             queryString.append("where ft IN (:familyTables)    and d.containerReference.key.id = :sandboxId ");
            // The NOT IN clause is added only for a non-empty list, matching the parameter bound
            // below.
            if (!m_allDocs.isEmpty()) {
                queryString.append(" and d NOT IN(:allDocs)");
            }
            if (isPartialFTOperationAllowed())
            {
                queryString.append(" and NOT EXISTS ( ");
                queryString.append("select 1 ");
                queryString.append("  from  wt.epm.structure.EPMContainedIn cl ");
                queryString.append("  where cl.aid = d.id ");
                queryString.append("    and cl.bid NOT IN (:familyTables)");
                queryString.append(" ) ");
            }

            Query qq = new Query(queryString.toString());
            if (!m_allDocs.isEmpty())
            {
                qq.setParam("allDocs", m_allDocs);
            }

            qq.setParam("familyTables", fts);
            // Bound to the key of the sandbox container reference, the container the documents
            // must sit in.
            qq.setParam("sandboxId", getContainerRef().getKey());
             qq.setUseAuthorization(false);
            s = qq.executeList("d");
            java.util.Vector filtered = new Vector();

            if (!s.isEmpty())
            {
                Collection masters = new ArrayList();
                // Masters are gathered only when a document sharing a master with an added
                // document is to be ignored.
                if (!isConflictIfMasterFromOriginalList())
                {
                    for (Iterator i = m_allDocs.iterator(); i.hasNext(); ) {
                        EPMDocument doc = (EPMDocument)i.next();
                        masters.add(doc.getMaster());
                    }
                }
                for (Iterator i = s.iterator(); i.hasNext(); )
                {
                    EPMDocument doc = (EPMDocument)i.next();
                    // For example, with isConflictIfMasterFromOriginalList true every found
                    // document is kept; with false, a document of the same master as an added one
                    // is dropped.
                    if (isConflictIfMasterFromOriginalList() || !masters.contains(doc.getMaster())) {
                        filtered.add(doc);
                    }
                }
            }
            return filtered;
     }

   /**
    * Finds the generic for each table, merges later sandbox iterations in, builds initial checkin
    * data where a generic with a folder was found, checks the tables in, and maps each original
    * table to the reference returned.
    */
   protected WTValuedMap copyFamilyTableInternal(Collection ciCol,  EPMNewFTIterationDataContainer container)
   throws WTException
   {
           WTValuedMap res = new WTValuedHashMap(ciCol.size(), 1, 1);

       if (!ciCol.isEmpty()) {
           // Called with the original tables, so its keys are original table ids.
           WTValuedMap map = getNewInSBFTToDestTopGenericsAndFolderMap(ciCol);

       	    WTKeyedMap refToFtMap = new WTKeyedHashMap(ciCol.size(),2);
       	    Map ftvrToNewFtMap = new HashMap(ciCol.size());

                    // Also replaces the originals in the child container with the merged tables.
                    WTValuedMap iterated = preIterateFTs(ciCol, container);

                    Iterator iter = iterated.wtKeySet().persistableIterator();
                    while (iter.hasNext()) {
                        EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();

                        VersionReference vr = VersionReference.newVersionReference(ft);


                        // The pre-iteration map gives the original for each table; an absent value
                        // means the table itself.
                        EPMSepFamilyTable originalFt = (EPMSepFamilyTable)iterated.getPersistable(ft);

                        if (originalFt==null) {
                            originalFt = ft;
                        }

                        InitialCheckinData data = null;

                        // Data stays null when no generic with a folder was found for the table,
                        // and that null is still passed to checkin.
                        if(map.containsKey(originalFt)){
                            data =   createFTInitCheckinData(ft,
                                    (EPMDocument)map.getPersistable(originalFt));
                        }

                         refToFtMap.put(vr, data);
                         ftvrToNewFtMap.put(vr, originalFt);
                    }

                        try {
                                // Checks in every table in one call; the result is keyed by the
                                // version references used as input.
                                Map targets = SandboxHelper.service.checkin(refToFtMap,"", null, true);

                         Iterator checkinIter = ftvrToNewFtMap.entrySet().iterator();
                         while(checkinIter .hasNext()){
                         	Map.Entry entry = (Map.Entry)checkinIter.next();
                         VersionReference vr = (VersionReference)entry.getKey();
                         EPMSepFamilyTable ft = (EPMSepFamilyTable)entry.getValue();
                         WTReference sourceDsObjectRef = (WTReference)targets.get(vr);
                         // Tables the service returned nothing for are left out of the result.
                         if(sourceDsObjectRef!=null){
                              res.put(ft, sourceDsObjectRef);
                          }
                      }
                       }catch(WTPropertyVetoException  e){
                           throw new WTException(e);
                        }

               }
               return res;
   }

	/**
	 * Merges each table with the latest iteration of its master on another branch in the sandbox,
	 * when there is one, and maps the merged result back to the input table; other tables map to
	 * themselves. The result also replaces the originals in the given container.
	 */
	protected WTValuedMap preIterateFTs(Collection fts, EPMNewFTIterationDataContainer container)
	    throws WTException
       {
            WTValuedMap res = new WTValuedHashMap();
            WTValuedMap mergeRes =  null;

            WTValuedMap originalFTToLaterVersionOnMap =
                          getInToLatestOnSBBranchMap(fts);

         try{
                if (originalFTToLaterVersionOnMap !=null && !originalFTToLaterVersionOnMap.isEmpty()) {
                    // A plain unknown-mode container sits on the stack during the merge so
                    // dependent tables of the merged ones can be copied here.
                    EPMNewFTIterationDataContainer ftContainer= new EPMNewFTIterationDataContainer(fts, null, EPMNewFTIterationDataContainer.MODE_UNKNOWN);
                    Stack stack = (Stack)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
                    if(stack==null){
                   	   stack = new Stack();
                    }
                    stack.push(ftContainer);
                    MethodContext.getContext().put(EPMNewFTIterationDataContainer.class,  stack);
                    mergeRes = VersionControlHelper.service.merge(originalFTToLaterVersionOnMap,"");
                    //  non of the event based method will invoked with the new container. Handle copy of dependent FT here
                     if (ftContainer.isNeedToCopyFamilyTables())
                     {
                        ftContainer.copyFamilyTables();
                      }
                    stack.remove(ftContainer);
                }else{
                    mergeRes = new WTValuedHashMap();
                }

            Iterator iter = EPMHelper.persistableIterator(fts);
            while (iter.hasNext()) {
                EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();

                // A table the merge returned nothing for maps to itself.
                EPMSepFamilyTable newFt = (EPMSepFamilyTable)mergeRes.getPersistable(ft);
                if (newFt!=null) {
                    res.put(newFt, ft);
                }
                else {
                    res.put(ft, ft);
                }
            }

            }catch(WTPropertyVetoException  e){
                     throw new WTException(e);
            }
             // The child container switches to the merged tables before the checkin uses them.
             container.substituteOriginalFamilyTables(res);
        return res;
     }

  private WTValuedMap getInToLatestOnSBBranchMap(Collection fts)
            throws WTException
  {
     WTValuedMap res = new WTValuedHashMap();
        if (fts != null && !fts.isEmpty())
        {
               // The sandbox id restricts the latest iteration to the sandbox container.
               long id = ((ObjectIdentifier)getContainerRef().getKey()).getId();

		/*
		 * Maps each family table to the latest iteration on a different branch of the same master in the sandbox,
		 * for family tables whose original is checked out to the sandbox.
		 */

               String query = "SELECT ft,ftLatest" + "  FROM " + EPMSepFamilyTable.class.getName() +
		    " ft, " + "     (" +
			EPMSepFamilyTable.class.getName() +
				 " ftOriginal, " + "        " +
				"wt.sandbox.SandboxCheckoutLink" +
			         " sbLink,  " + "          "
				 + EPMSepFamilyTable.class.getName() + " ftLatest" + ") " +
				 " WHERE ftOriginal.interopInfo.state = '" + InteropState.CHECKED_OUT + "'  and " +
				 "      ftLatest.iterationInfo.latest=1 and " +
                 "      ft.mid=ftOriginal.mid and ft.mid=ftLatest.mid and " +
				"      ft.iterationInfo.branchId!=ftLatest.iterationInfo.branchId and " +
				"      ftLatest.containerReference.key.id=:sandboxId and " +
                        "      ft in(:fts)";

                    // Rows pair each input table with the latest iteration of the same master on
                    // another branch, where some iteration of that master is checked out to the
                    // sandbox.
                    Query q = new Query(query);
                    q.setParam("fts", fts);
                    q.setParam("sandboxId", Long.valueOf(id));

                    Map ok = q.execute("ft", "ftLatest");
                    // No rows gives an empty map, and the caller then skips the merge.
                    if (ok!=null && !ok.isEmpty()) {
			    res.putAll(ok);
                    }
        }
        return res;
}


   /**
    * For tables whose branch has no sandbox checkout link, finds a linked document with
    * familyTableStatus 2, swaps it for its target when there is one, sets its resolved folder, and
    * maps the table's identifier to it.
    */
   private WTValuedMap getNewInSBFTToDestTopGenericsAndFolderMap(Collection fts)
   	    throws WTException
   {
        WTValuedMap res = new WTValuedHashMap();

        if (fts != null && !fts.isEmpty())
        {
                    // The NOT EXISTS part drops tables whose branch id is the role B branch of a
                    // sandbox checkout link.
                    String query = "select ft.id,g.id   from (wt.epm.EPMDocument g,           " +
                                      "wt.epm.structure.EPMContainedIn l,             " +
                                      "wt.epm.familytable.EPMSepFamilyTable ft)   " +
                                      "where ft in (:fts) and          g.familyTableStatus = 2        " +
                                      "and         (             NOT EXISTS( " +
                                        "select 'col' from wt.sandbox.SandboxCheckoutLink col " +
                                        "where ft.iterationInfo.branchId = col.roleBObjectRef.key.branchId and col.roleBObjectRef.key.branchId is not null   " +
                                          "  ))";

                    Query q = new Query(query);
                    q.setParam("fts", fts);
                    q.setUseAuthorization(false);

                    // Maps table id to document id, both returned as Number.
                    Map ok = q.execute("ft.id", "g.id");

                    if (ok!=null && !ok.isEmpty()) {
                          WTValuedHashMap fakeResMap = new WTValuedHashMap(ok.size());
                          Iterator iter = ok.entrySet().iterator();

                          while (iter.hasNext()) {
                       	    Map.Entry entry = (Map.Entry) iter.next();

                       	    // Ids are converted to Long to look up targets in
                       	    // m_originalIdToTargetDoc.
                       	    Long docOriginalId = new Long((( Number)entry.getValue()).longValue());
                       	    EPMDocument targetDoc = (EPMDocument) m_originalIdToTargetDoc.get(docOriginalId);
                       	    if(targetDoc!=null){

                       	           		     // A target is added as itself so the folder service
                       	           		     // resolves its folder.
                       	           		     fakeResMap.put(targetDoc, targetDoc);
                       	           		//Replace original doc ID with new doc id.
                       	           		    entry.setValue(new Long(targetDoc.getPersistInfo().getObjectIdentifier().getId()));
                       	            }else{
                       	        	     // Without a target, the original document's identifier is
                       	        	     // passed to the folder lookup.
                       	        	     ObjectIdentifier dsId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, docOriginalId.longValue());
                       	        	     fakeResMap.put(dsId, dsId);
                       	            }
                           }
                           // One folder lookup covers every document collected above.
                           WTValuedMap origToFolderMap = FolderHelper.service.getCabinetBasedToFolderMap(fakeResMap.wtKeySet());

                           Iterator entryIter = ok.entrySet().iterator();
                           while(entryIter.hasNext()){
                               Map.Entry entry = (Map.Entry) entryIter.next();

                               long ftOriginalId = ((Number) entry.getKey()).longValue();
                               ObjectIdentifier ftTargetId = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class,  ftOriginalId);

                               long docOriginalId = ((Number) entry.getValue()).longValue();
                               ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, docOriginalId);
                               // The entry value was replaced with the target's id when a target
                               // existed, so this finds the target; tables whose document yields
                               // no object or no folder are left out.
                               EPMDocument doc = (EPMDocument)fakeResMap.getPersistable(oid);
                               if(doc != null){
                                   Folder docFolder = (Folder)origToFolderMap.getPersistable(oid);
                                   if(docFolder!=null){
                                    // The target's foldering is changed in memory, and
                                    // createFTInitCheckinData later reads this folder.
                                    doc.setFolderingInfo(FolderingInfo.newFolderingInfo(docFolder));
                                    res.put(ftTargetId, doc);
                                   }
                               }
                            }
                   }
        }


        return res;
   }

	/**
	 * Places the new table in the generic's container and folder, using the container's Default
	 * life cycle and team templates when found and otherwise the last template each service lists;
	 * the generic's CAD name, or the table name when that is null, becomes number, name and CAD
	 * name.
	 */
	private InitialCheckinData  createFTInitCheckinData( EPMSepFamilyTable originalFT, EPMDocument targetGenDoc)
	    throws WTException
	{
            WTContainerRef containerRef = targetGenDoc.getContainerReference();

            LifeCycleTemplate lct = LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef);

            // Falls back to the last of all life cycle templates the service returns.
            if (lct==null) {
                lct = (LifeCycleTemplate)LifeCycleHelper.service.findAllTemplates().lastElement();
            }

            LifeCycleTemplateReference lctRef = LifeCycleTemplateReference.newLifeCycleTemplateReference(lct);

            TeamTemplate tt = null;
            TeamTemplate teamTemp = TeamHelper.service.getTeamTemplate(containerRef , "Default");

			if(teamTemp!=null){
				tt = teamTemp ;
			}
            TeamTemplateReference ttRef = null;
            if(tt==null){
                // Falls back to the last team template found for the container.
                ttRef = (TeamTemplateReference) TeamHelper.service.findTeamTemplates(containerRef, false).lastElement();
            }else{
			    ttRef = TeamTemplateReference.newTeamTemplateReference(tt);
            }

			Folder folder = targetGenDoc.getFolderingInfo().getFolder();
		    InitialCheckinData data = new InitialCheckinData();
		    data.setTargetContainerRef(containerRef);
		    data.setLifeCycleTemplateRef(lctRef);
		    data.setTeamTemplateRef(ttRef);
	       data.setFolder(folder);
           // For example, a generic whose CAD name is null gives the table's own name to number,
           // name and CAD name alike.
           String number = targetGenDoc.getCADName();
           if(number==null){
               number = originalFT.getName();
           }
                      data.setNumber(number);
		    data.setName(number);
		    data.setCadName(number);
        return data;
    }

    /**
        *Terminates the latest sandbox members of the family tables of generics
        *which have been made standalone.
        */
        private void markFormerFTMembersOfStandalonedGenericAsTerminated(Collection standlonedV3Ids)
            throws WTException
        {
            // The sandbox id limits both queries to documents in the sandbox container.
            long id = ((ObjectIdentifier)getContainerRef().getKey()).getId();
            if (standlonedV3Ids!=null && !standlonedV3Ids.isEmpty()) {

                // First query: for each given document with familyTableStatus 0, finds documents
                // of the same master and branch in the sandbox with familyTableStatus 2.
                String queryString =  " select d.id " +

                        " from wt.epm.EPMDocument d0, "+
			" 	wt.epm.EPMDocument d "+
                    " where "+
                      "       d0 IN(:ids) and d.mid=d0.mid and "+
                      "   d0.familyTableStatus=0 and d.familyTableStatus=2 and "+
                      "   d0.iterationInfo.branchId=d.iterationInfo.branchId and "+
                      "   d.containerReference.key.id=:sandboxId ";

                Query query = new Query(queryString );
                query.setParam("ids", standlonedV3Ids);

                query.setParam("sandboxId", Long.valueOf(id));
                query.setUseAuthorization(false);

                Collection olderV3Ids = query.executeList("d.id");

                // Without such documents there are no former members to terminate.
                if(olderV3Ids !=null && !olderV3Ids.isEmpty()){
                  StringBuffer stringb = new StringBuffer();
                  stringb.append(" select d  from ");
                  stringb.append(" (wt.epm.EPMDocument d0,          ");
                  stringb.append("wt.epm.structure.EPMContainedIn link0,),       (");
                  stringb.append("wt.epm.EPMDocument d,          ");
                  stringb.append("wt.epm.structure.EPMContainedIn l, )  ");
                  // Second query: latest sandbox documents of other masters that share a family
                  // table with those documents and are not yet terminal or deprecated.
                  stringb.append("where link0.bid=l.bid and        d0 IN(:ids) and NOT(d.mid=d0.mid) and        d.containerReference.key.id=:sandboxId and        d.iterationInfo.latest=true and        NOT (d.interopInfo.iopState=:terminated or d.interopInfo.iopState=:deprecated) ");

                  Query qqq = new Query(stringb.toString());
                  qqq.setParam("ids", olderV3Ids);
                  qqq.setParam("sandboxId", Long.valueOf(id));
                    qqq.setParam("terminated", IOPState.IOP_TERMINAL);
                    qqq.setParam("deprecated", IOPState.IOP_DEPRECATED);
                  qqq.setUseAuthorization(false);

                  Collection collection = qqq.executeList("d");

                  // Terminates the found documents, passing this adapter's conflicts object.
                  EPMNewFTIterationDataContainer.icSBUtil.terminate(collection, getConflicts());
                }
            }
        }

       protected EPMNewFTIterationDataContainer createFTContainer(Collection ftContainer, Map originalToTargetDocMap)
             throws WTException
             {
                // The child container gets this container's sandbox reference and the sandbox
                // checkin mode.
                return new EPMNewFTIterationDataContainer(getContainerRef(), ftContainer, originalToTargetDocMap, 
				MODE_SANDBOX_CHECKIN);
             }
   }

    /**
     * First drops orphan ids claimed by the family tables passed to the constructor, then lets the
     * adapter register tables for the rest; with none left, the adapter is not called.
     */
    private void initCleanupOrphanDocListAndAddFT(ArrayList orphanDocIds) throws WTException
    {
        cleanupOrphanDocs(orphanDocIds, m_familyTables);
        if (!orphanDocIds.isEmpty())
        {
            m_operationAdapter.initialFamilyTablesRegistry(orphanDocIds);
        }
    }

    /**
     * Removes from variantBodies the Long ids of members of the given family tables, stopping
     * early once variantBodies is empty.
     */
    private void cleanupOrphanDocs(Collection variantBodies, Collection acceptableFamilyTables )
            throws WTException
    {

            Vector needToBeRemove = new Vector();

            List familyTablesMembers = EPMFamily.getFamilyTableMembersList(acceptableFamilyTables);
            Iterator itr = EPMHelper.persistableIterator(familyTablesMembers);

            while(!variantBodies.isEmpty() && itr.hasNext() && !familyTablesMembers.isEmpty())
            {

                Object obj = itr.next();

                if (obj!=null && obj instanceof Persistable){


                    long id = ((Persistable)obj).getPersistInfo().getObjectIdentifier().getId();
                    Long originalId = new Long(id);

                    // Only members that are still orphans are removed; other members are ignored.
                    if (variantBodies.contains(originalId)) {
                        variantBodies.remove(originalId);
                        needToBeRemove.add(obj);
                    }
                }
            }
            familyTablesMembers.removeAll(needToBeRemove);
            needToBeRemove.clear();
    }


    // Lists the orphaned EPMDocuments belonging to the compatible family tables to merge
    // and validates them against the not compatible family table action.
    private  void cleanupOrphanDocsToMergeAndResolveMergeConflict(Collection orphanedIds, Collection compatibleFTs)
              throws WTException
    {
          // Only in checkout mode and only with tables to merge and orphans left.
          if (!isMergeMightBeAllowed() ||  compatibleFTs== null  || compatibleFTs.isEmpty() || orphanedIds.isEmpty())
          {
            return;
          }
          WTCollection docsInForestNoCompatibleFT  = new WTArrayList();
          List familyTablesMembers = EPMFamily.getFamilyTableMembersList(compatibleFTs);
          Iterator itr = EPMHelper.persistableIterator(familyTablesMembers);
          Object obj=null;
          while(itr.hasNext() && !orphanedIds.isEmpty() && !familyTablesMembers.isEmpty()){
                obj = itr.next();
                if (obj!=null && obj instanceof Persistable)
                {
                    Persistable docMember = (Persistable)obj;
                    long docMemberOId = docMember.getPersistInfo().getObjectIdentifier().getId();
		    Long docMemberOIdObj = new Long(docMemberOId);
                    if (orphanedIds.contains(docMemberOIdObj))
                    {
                        // The member leaves the orphan list, so its variant links are not copied
                        // separately.
                        orphanedIds.remove(docMemberOIdObj);
                        // list orphaned member and EPMDocument associated with the selected document in the workspace
                        EPMDocument latest = (EPMDocument)m_originalIdToTargetDoc.get(docMemberOIdObj);
                        m_mergeOriginalIdToTargetDoc.put(docMemberOIdObj, latest);
                        docsInForestNoCompatibleFT.add(docMember);
                      }
                 }
          }
           // Validates the matched members against the overridable action for workspace tables
           // that are not compatible; an empty list is passed too.
           EPMOverridableActions.getFtInWsNotCompatible().validateAction(docsInForestNoCompatibleFT);
    }

  /**
   * Passes the live orphan list, so registration removes claimed ids from it directly.
   */
  private void registerMoreFamilyTablesIfNeeded() throws WTException
  {
     if (m_possibleUnregisteredFTFlag)
     {
        // The flag is cleared at the end of a registration, so repeated checks do not rescan.
        registerMoreFamilyTables(m_orphanDocIds);
     }
  }


    /**
     * Looks up compatible family tables for the orphans through the workspace checkpoint.
     * Workspace tables whose baseline counterpart is a working copy not overwritten by private
     * working documents go to the merge map; the rest are returned when in the baseline or when
     * askForNonBaseLined is true.
     */
    private Collection getFTFromWorkspace(EPMWorkspace ws, java.util.Collection variants, boolean askForNonBaseLined) throws WTException {

            EPMCheckpoint checkpoint = null;
            WTContainer wtContainer = null;
            WTCollection cachedWSWorkingDocuments = new WTHashSet();
            // Without a workspace, checkpoint and container stay null and no private working
            // documents are considered.
            if (ws != null) {
                checkpoint = ws.getCheckpoint();
                wtContainer = ws.getContainer();
                cachedWSWorkingDocuments = getPrivateWorkingDocsInWSGettingOverwritten(variants, checkpoint);
            }

            Collection result = new ArrayList();

            WTKeyedMap mm = EPMFamilyTableHelper.getCompatibleFamilyTables(checkpoint, null,
                                                                    variants, wtContainer, null);

            if (!mm.isEmpty()) {
                    WTValuedMap notInBaseline = new WTValuedHashMap( );
                    Iterator it = mm.values().iterator();

                    while (it.hasNext()) {
                        Object ft = it.next();

                        // Each value must be a FamilyTableAndFlags; anything else throws.
                        if (ft instanceof EPMFamilyTableHelper.FamilyTableAndFlags) {
                            EPMFamilyTableHelper.FamilyTableAndFlags familyTableAndFlags =
                                                (EPMFamilyTableHelper.FamilyTableAndFlags) ft;
                            EPMSepFamilyTable wsFT = familyTableAndFlags.getFamilyTable();
                            EPMSepFamilyTable blFT =
                                  familyTableAndFlags.getFamilyTableFromBaseline();
                            // Merge handling needs merging allowed for the workspace table, the
                            // table outside the baseline and a baseline counterpart present.
                            if (isMergeAllowed(wsFT) && !familyTableAndFlags.isInBaseline() && blFT  != null )
                            {
                                // A baseline working copy with no member overwritten is merged
                                // instead of copied, and the workspace table is registered with a
                                // null target.
                                if (WorkInProgressHelper.isWorkingCopy(blFT)&&
                                !checkIfUploadedModificationOverWritten(blFT, cachedWSWorkingDocuments))
                                {
                                     m_ftMergeCompatibleToInWsMap.put(wsFT,  blFT);
                                         Long fId = new Long(PersistenceHelper.getObjectIdentifier(wsFT).getId());

                                            m_originalIdToTargetFT.put(fId, null);
                                }
                                else
                                {
                                    notInBaseline.put(blFT, wsFT);
                                    if (askForNonBaseLined) {
                                        result.add(wsFT);
                                    }
                                }
                            }
                            else if(familyTableAndFlags.isInBaseline() || askForNonBaseLined)
                            {
                                result.add(wsFT);
                            }

                        } else {
                            throw new WTException(
                                "Wrong type of object " +
                                ft.getClass().getName() +
                                " in collection. " +
                                "Should be EPMFamilyTableHelper.FamilyTableAndFlags" +
                                "");
                        }
                    }
              if (!notInBaseline.isEmpty())
              {
                   checkMergeInNoncheckoutFT(notInBaseline, variants);
              }
            }

            return result;
    }

    private  void checkMergeInNoncheckoutFT(WTValuedMap wsFtToOriginalFtBlMap, java.util.Collection variants) throws WTException
    {

    }

    /**
     * Records each new copy as the target of its original's Long id.
     */
    private void registerFTsASCopied(WTValuedMap ftCreatedFTMap) throws WTException
    {
           Iterator koRefs = ftCreatedFTMap.entrySet().iterator();

           while(koRefs.hasNext()){
              WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) koRefs.next();

              // The key is read as a query key, so the original's id is taken without loading the
              // object.
              ObjectIdentifier oId = (ObjectIdentifier)entry.getKeyAsQueryKey();
	      Long docOriginalId = new Long( oId.getId());

              EPMSepFamilyTable sepFt = (EPMSepFamilyTable)entry.getValueAsPersistable();
              m_originalIdToTargetFT.put(docOriginalId, sepFt);
          }
    }

    /**
     * Turns Number ids into document identifiers, keeps family members that are not working
     * copies, finds their iterations in the baseline, and returns those that are private working
     * copies.
     */
    private WTCollection getPrivateWorkingDocsInWSGettingOverwritten(
        Collection variants,
        Baseline ws) throws WTException {
        Object[] arrvars = variants.toArray();

        WTCollection djCollection = new WTHashSet(variants.size());
        WTCollection res = new WTHashSet();

        for (int i = 0; i < arrvars.length; i++) {
            // Entries that are not Number are ignored.
            if (arrvars[i] instanceof Number) {
                ObjectIdentifier fragId =
                    new ObjectIdentifier(EPMDocument.class,
                                         ((Number) arrvars[i]).longValue());
                djCollection.add(fragId);
            }
        }

        WTCollection varianstCol =
            (WTCollection) EPMFilters.ONLY_FAMILY_MEMBERS.filter(djCollection);

        varianstCol =
                (WTCollection) EPMFilters.NO_WORKING.filter(varianstCol);
        QueryResult varianstResult = EPMHelper.toQueryResult(varianstCol);

        QueryResult bs = BaselineServiceUtility.findAnyIteration(varianstResult, ws);

        while (bs.hasMoreElements()) {
            EPMDocument doc = (EPMDocument)bs.nextElement();
            if (WorkInProgressHelper.isPrivateWorkingCopy(doc)) {
                res.add(doc);
            }
        }

        return res;
    }


    /**
     * True when any member of the table is in the given collection; an empty collection gives
     * false without looking up members.
     */
    private boolean checkIfUploadedModificationOverWritten(EPMSepFamilyTable boundWsFt,
	    						    WTCollection cachedWSWorkInProgressDocs )
        throws WTException
        {
            boolean res = false;
            if(cachedWSWorkInProgressDocs.isEmpty())
            {
                return false;
            }
            WTHashSet rs = new WTHashSet();
            rs.add(boundWsFt);
            Collection existingOrphans = EPMFamily.getFamilyTableMembersList(rs);
            Iterator itr = EPMHelper.persistableIterator(existingOrphans);

            while(itr.hasNext()){
                Object obj = itr.next();
                if (obj!=null && obj instanceof Persistable){
                    if (cachedWSWorkInProgressDocs.contains(obj)){
                        res = true;
                        break;
                    }
                }
            }
            return res;
        }

    /**
     * Returns the workspace-side family table from each FamilyTableAndFlags the helper returns for
     * the given ids in the workspace checkpoint.
     */
    private static WTCollection getCompatibleFTCollection(EPMWorkspace ws, Collection docIds) throws WTException {
        WTArrayList col = new WTArrayList();
        WTArrayList docs = new WTArrayList();
        WTKeyedMap res = EPMFamilyTableHelper.getCompatibleFamilyTables(ws.getCheckpoint(), col, docIds, ws.getContainer(), null);
        Set s = res.entrySet();
        Iterator i = s. iterator ();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            docs.add(((EPMFamilyTableHelper.FamilyTableAndFlags)entry.getValue()).getFamilyTable());

        }
        return docs;
    }

}
