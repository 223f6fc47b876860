/*
 * Keeps a registry of original separate family tables, each paired with the target family table
 * that will receive its copied structure and content, and hands the copy to a mode-specific
 * operation adapter. Each constructor first picks the adapter through setMode and then registers
 * the originals through addFamilyTables. Callers then attach a target to each original through
 * setTargetFamilyTable and call copyFamilyTables. That call copies the pairs and moves them into
 * an already-copied map, which blocks them from being registered again. The adapters are inner
 * classes, so they read and write the outer maps directly. The sandbox check-in adapter also marks
 * older family-table members and other-branch iterations in the sandbox as terminal, through the
 * static helpers at the end.
 */
package wt.epm.familytable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.query.Query;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.locks.LockHelper;
import wt.sandbox.IOPState;
import wt.sandbox.InteropState;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMNewFTIterationDataContainer { 
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    /**
     * Set by every successful addOriginalFamilyTable and cleared only by resetDataContainer, so a
     * container with nothing registered since its last copy reports no copy needed.
     */
    private boolean m_needToCopyFamilyTables = false;
    /**
     * Originals already passed to a copy, holding their targets; add and remove throw for these
     * keys, and substituteOriginalFamilyTables skips them.
     */
    private WTValuedMap m_alreadyCopied = new WTValuedHashMap();
    /**
     * Chosen by setMode; getMode, setTargetFamilyTable and copyFamilyTables all delegate to it.
     */
    private icFTOperationAdapter m_operationAdapter;
    private EPMWorkspace m_workspace ;
    private WTContainerRef m_containerRef = null;
    private boolean m_nakedFTCopyMode = false;
    /**
     * Maps each registered original's master to that original, so a target given for another
     * iteration of the same master can be redirected in setTargetFTByMasterIfNeeded.
     */
    WTValuedMap m_masterToOriginalFTMap = new WTValuedHashMap(); // not sorted
    /**
     * Original to target; the value stays null from registration until a target is set.
     */
    WTValuedMap m_originalTargetFTs = new WTValuedHashMap();// not sorted
    /**
     * Object ids of registered originals still lacking a target; the ids are boxed as Long, so
     * remove matches by value through ArrayList.remove(Object) rather than treating the id as an
     * index.
     */
    ArrayList m_originalWithoutTargetFTIds = new ArrayList();
    Collection m_docsOrigials = new ArrayList();
    Map m_originalIdToTargetDocs = new HashMap(); 
    /**
     * Stays null unless the setter is called; it is passed unchanged to the copy helper.
     */
    WTCollection m_originalDocsToMakeStandalone = null;
    public static final int MODE_UNKNOWN = -1;
    public static final int MODE_CHECKOUT = 0;
    public static final int MODE_SANDBOX_CHECKOUT = 1;
    public static final int MODE_SANDBOX_CHECKIN = 2;

    public EPMNewFTIterationDataContainer(Collection originalEPMDocs, Map originalIdToTargetDocs ) throws WTException {
        this(originalEPMDocs, originalIdToTargetDocs, MODE_UNKNOWN);
    }
    public EPMNewFTIterationDataContainer(Collection originalEPMDocs, Map originalIdToTargetDocs, int aMode ) throws WTException {
        setMode(aMode);
        initCollections(originalEPMDocs, originalIdToTargetDocs);
    }   
    
    public EPMNewFTIterationDataContainer(EPMWorkspace aWorkspace , Collection originalEPMDocs, Map originalIdToTargetDocs) throws WTException {
        this(aWorkspace, originalEPMDocs, originalIdToTargetDocs, MODE_UNKNOWN);
    }
    
    public EPMNewFTIterationDataContainer(EPMWorkspace aWorkspace , Collection originalEPMDocs, Map originalIdToTargetDocs, int aMode) throws WTException {
        m_workspace = aWorkspace;
        setMode(aMode);
        initCollections(originalEPMDocs, originalIdToTargetDocs);
    }   
    
    /**
     * The container reference is assigned before setMode runs, so only this constructor can select
     * the two sandbox modes; the other constructors leave it null, and those modes throw there.
     */
    public EPMNewFTIterationDataContainer(WTContainerRef aContainerRef, Collection originalEPMDocs, Map originalIdToTargetDocs, int aMode) throws WTException {
        m_workspace = null;
        m_containerRef = aContainerRef;
        setMode(aMode);
        initCollections(originalEPMDocs, originalIdToTargetDocs);
    }   
    private void initCollections(Collection originalEPMDocs, Map originalIdToTargetDocs) throws WTException {
        setOriginalIdToTargetDocs(originalIdToTargetDocs);
        addFamilyTables(originalEPMDocs);
    }
    public boolean isFamilyTableConflicts() throws WTException {
        return false;
    }
    public EPMNonoverridableConflicts getConflicts()  {
        return null;
    }
    
    public Collection getOrigialDocs() {
        return m_docsOrigials;
    }
    
    public WTCollection getOrigialFamilyTables() {
        return ( m_originalTargetFTs.wtKeySet());
    }
    
    public WTValuedMap getOriginalToTargetFTMap() {
        return m_originalTargetFTs;
    }
    
    public void setOriginalDocsToMakeStandalone(WTCollection aOriginalDocsToMakeStandalone)
           {
               m_originalDocsToMakeStandalone = aOriginalDocsToMakeStandalone;
    }
    
    public void setOriginalIdToTargetDocs(Map originalIdToTargetDocs)
    {   
        // A null argument empties whatever map is currently held, which may be a map a caller
        // passed in earlier, instead of replacing it.
        if (originalIdToTargetDocs != null) {
            m_originalIdToTargetDocs = originalIdToTargetDocs;
        } else {
            m_originalIdToTargetDocs.clear();
        }
    }
    
    public EPMWorkspace getWorkspace() {
        return m_workspace;
    }
    
    public WTContainerRef getContainerRef() {
        return m_containerRef;
    }
    
    public void setWorkspace(EPMWorkspace aWorkspace) {
        m_workspace = aWorkspace;
    }
    
    /**
     * The sandbox modes need m_containerRef already set, and any value outside the four constants
     * throws. Each call builds a new adapter, so conflicts collected by the old one and the
     * checkout adapter's workspace flag are lost.
     */
    public void setMode(int aMode) throws WTException {
        switch (aMode) {
        case MODE_UNKNOWN : {
            m_operationAdapter = new icDefaultFTOperationAdapter();
            break;
        }
        case MODE_CHECKOUT : {
            m_operationAdapter = new icCheckoutFTOperationAdapter();
            break;
        }
        case MODE_SANDBOX_CHECKOUT : {
            if (m_containerRef == null) {
                throw new WTException("Sandbox Container must be specified");
            }
            m_operationAdapter = new icSandboxCheckoutFTOperationAdapter();
            break;
        }
        case MODE_SANDBOX_CHECKIN : {
            if (m_containerRef == null) {
                throw new WTException("Sandbox Container must be specified");
            }
            m_operationAdapter = new icSandboxCheckinFTOperationAdapter();
            break;
        }
        default : {
            throw new WTException("Incorect operation mode- should never happens");
        }
        } // switch(mode)
    }
    
    public int getMode() throws WTException {
        return m_operationAdapter.getMode();
    }
    
    public icFTOperationAdapter getOperationAdapter() throws WTException {
        return m_operationAdapter;
    }
    
    protected void setOperationAdapter(icFTOperationAdapter aOperationAdapter) throws WTException {
        m_operationAdapter = aOperationAdapter;
    }
    
    /**
     * Also true when no original is registered, because the pending-id list is then empty;
     * copyFamilyTables does not consult this check.
     */
    public boolean isReadyToCopyFamilyTables() {
        return (m_originalWithoutTargetFTIds.isEmpty());
    }
    
    /**
     * Needs both a registered original and the flag, so a container that was just reset reports
     * false until another original is added.
     */
    public boolean isNeedToCopyFamilyTables() throws WTException{
        return ((!m_originalTargetFTs.isEmpty()) && m_needToCopyFamilyTables );
    }
    
    /**
     * When set, copyFamilyTables skips the copy.
    **/
    public void setNakedFTCopyMode(boolean aNakedFTCopyMode) {
        m_nakedFTCopyMode = aNakedFTCopyMode;
    }
    
    public boolean isNakedFTCopyMode() {
        return m_nakedFTCopyMode;
    }
    
    /**
     * Copies the pairs into m_alreadyCopied before clearing them, so a later attempt to register
     * or remove the same originals throws instead of copying them twice.
     */
    private void resetDataContainer() {
        m_needToCopyFamilyTables = false;
        m_alreadyCopied.putAll( m_originalTargetFTs);
        m_originalTargetFTs.clear();
    }
    
    /**
     * A null or empty collection does nothing; elements that are not EPMSepFamilyTable are skipped
     * silently.
     */
    public void addFamilyTables(Collection aFamilyTables) throws WTException  {
        if (aFamilyTables != null && aFamilyTables.size() > 0) {
            EPMSepFamilyTable aFT;
            for (Iterator it = EPMHelper.persistableIterator(aFamilyTables); it.hasNext(); ) {
                Object obj = it.next();
                if (obj instanceof EPMSepFamilyTable) {
                    aFT = (EPMSepFamilyTable) obj;
                    addOriginalFamilyTable(aFT);
                }
            }
        }
    }
    
    /**
     * Registers the original with a null target, marks its id as pending and maps its master to
     * it; only already-copied originals are rejected.
     */
    public void addOriginalFamilyTable(EPMSepFamilyTable aOriginalFamilyTable) throws WTException {
        if (!m_alreadyCopied.containsKey(aOriginalFamilyTable)) {
            m_needToCopyFamilyTables = true;
            Long aOriginalFamilyTableId = new Long(aOriginalFamilyTable.getPersistInfo().getObjectIdentifier().getId());
            m_originalTargetFTs.put(aOriginalFamilyTable, null );
            m_originalWithoutTargetFTIds.add(aOriginalFamilyTableId);
            m_masterToOriginalFTMap.put(aOriginalFamilyTable.getMaster(), aOriginalFamilyTable);
        } else {
            throw new WTException("Internal error: The same Family table : " + aOriginalFamilyTable.getName() + 
                    " can not be copied twice");
        }
    }
    
    /**
     * Reverses addOriginalFamilyTable; an original that was never registered leaves the maps
     * unchanged instead of throwing.
     */
    public void removeOriginalFamilyTable(EPMSepFamilyTable aOriginalFamilyTable) throws WTException {
        if (!m_alreadyCopied.containsKey(aOriginalFamilyTable)) {
            Long aOriginalFamilyTableId = new Long(aOriginalFamilyTable.getPersistInfo().getObjectIdentifier().getId());
            m_originalTargetFTs.remove(aOriginalFamilyTable);
            m_originalWithoutTargetFTIds.remove(aOriginalFamilyTableId);
            m_masterToOriginalFTMap.remove(aOriginalFamilyTable.getMaster());
        } else {
            throw new WTException("Internal error: Family table : " + aOriginalFamilyTable.getName() + 
                    " is already copied end can not be removed from the list");
        }
    }

    /**
     * Each entry's value is the registered original to replace and its key is the replacement. For
     * example, the entry {B -> A} removes A and registers B with no target. Entries with a null
     * side, equal sides or an already-copied value are skipped. Adding the key can still throw if
     * the key itself was already copied.
     */
    public void substituteOriginalFamilyTables(WTValuedMap anOriginalFTsMap) throws WTException {

        for (Iterator it = anOriginalFTsMap.entrySet().iterator(); it.hasNext(); ) {
            WTValuedMap.WTValuedEntry aEntry = (WTValuedMap.WTValuedEntry) it.next();
            EPMSepFamilyTable aKey = (EPMSepFamilyTable) aEntry.getKeyAsPersistable();
            EPMSepFamilyTable aValue = (EPMSepFamilyTable) aEntry.getValueAsPersistable();
                if (!m_alreadyCopied.containsKey(aValue) && aKey != null && aValue != null) {
                if (!aKey.equals(aValue)) {
                    removeOriginalFamilyTable(aValue);
                    addOriginalFamilyTable(aKey);
                }
            }
        }
    }
    
    /**
     * Goes through the adapter, so in the checkout and sandbox checkout modes a target given for
     * an unregistered iteration is redirected by master.
     */
    public void setTargetFamilyTable(EPMSepFamilyTable aOriginalFT, EPMSepFamilyTable aTargetFT) throws WTException {
        m_operationAdapter.setTargetFT(aOriginalFT, aTargetFT);
    }
    
    public void copyFamilyTables() throws WTException {
        // Skipped when nothing is registered, when no add has happened since the last reset, or in
        // naked mode. Only after the adapter copy returns is the container reset, so an exception
        // leaves the pairs registered.
        if (isNeedToCopyFamilyTables() && !isNakedFTCopyMode()) {
            m_operationAdapter.copyFamilyTable(getOriginalToTargetFTMap(), m_originalIdToTargetDocs , m_originalDocsToMakeStandalone );
            resetDataContainer();
        }
    }
    
    /**
     * Inner class, so every adapter works on the enclosing container's maps and workspace.
     * m_conflicts stays null for the default adapter and is created by the other adapters'
     * constructors.
     */
    public abstract class icFTOperationAdapter {
        protected EPMNonoverridableConflicts m_conflicts = null;
        
        public abstract int getMode();
        
        public boolean isFamilyTableConflicts() throws WTException {
            return false;
        }
        
        public EPMNonoverridableConflicts getConflicts() {
            return m_conflicts;
        }
        
        public void setTargetFT(EPMSepFamilyTable aOriginalFT, EPMSepFamilyTable aTargetFT) throws WTException {
            // A null original or target is ignored without error; an original that is not
            // registered throws.
            if (aTargetFT != null && aOriginalFT != null ) {
                Long aOriginalFamilyTableId = new Long(aOriginalFT.getPersistInfo().getObjectIdentifier().getId());
                if (m_originalTargetFTs.containsKey(aOriginalFT)) {
                    m_originalTargetFTs.put(aOriginalFT, aTargetFT);
                    m_originalWithoutTargetFTIds.remove(aOriginalFamilyTableId);
                } else {
                    throw new WTException("Setting target for unregistered original. Must never happenned. ");
                }
            }
        }
        /**
         * Sets the target FT; if the original is not registered, retries with the
         * registered original of the same master.
         */
                
        public void setTargetFTByMasterIfNeeded(EPMSepFamilyTable aOriginalFT, EPMSepFamilyTable aTargetFT) throws WTException {
            // Runs at most two passes. If the first pass misses but the master is mapped, it swaps
            // in the registered original, and the second pass records the target. For example,
            // given iteration A.2 while A.1 of the same master is registered, the target is stored
            // for A.1. If the master is unmapped, both passes miss and the method throws.
            if (aTargetFT != null && aOriginalFT != null ) {
                boolean found = false;
                for (int i = 0; i < 2; i++) {
                    if (m_originalTargetFTs.containsKey(aOriginalFT)) {
                        m_originalTargetFTs.put(aOriginalFT, aTargetFT);
                        Long aOriginalFamilyTableId = new Long(aOriginalFT.getPersistInfo().getObjectIdentifier().getId());
                        m_originalWithoutTargetFTIds.remove(aOriginalFamilyTableId);
                        found = true;
                        break;
                    } else if (m_masterToOriginalFTMap.containsKey(aOriginalFT.getMaster())) {
                        aOriginalFT = (EPMSepFamilyTable) m_masterToOriginalFTMap.getPersistable(aOriginalFT.getMaster());
                    }
                }
                if (!found) {
                    throw new WTException("Setting target for unregistered original. Must never happenned. ");
                }
                
            }
        }
        
        /**
         * The copy runs first; the folder sync then gets the target values of the same map, so
         * targets are moved only after they have received content.
         */
        protected void copyFamilyTable(WTValuedMap originalToTargetFTMap, Map originalIdToTargetDocs , WTCollection originalDocsToMakeStandalone ) throws WTException {
            EPMFamilyCopyForwardHelper.copyFamilyTableStructureAndContent(originalToTargetFTMap, originalIdToTargetDocs,originalDocsToMakeStandalone);
            synchFTFoldersWithTopGenericIfNeeded(originalToTargetFTMap.wtValues());

        }
        protected abstract void synchFTFoldersWithTopGenericIfNeeded(WTCollection aTargetFTs) throws WTException;
    }
    
    public class icDefaultFTOperationAdapter extends icFTOperationAdapter{
        
        public int getMode() {
            return MODE_UNKNOWN;
        }
        /**
         * Finds a target folder for each target through the current workspace, which may be null.
         * A family table is moved unless its target folder is in a personal cabinet while its
         * current folder is not, or is null. For example, a target folder in a shared cabinet
         * always moves it. changeFolder is called even when no entry qualified.
         */
        @Override
        protected void synchFTFoldersWithTopGenericIfNeeded(WTCollection aTargetFTs)throws WTException {
            if (aTargetFTs != null && !aTargetFTs.isEmpty()) {
                WTValuedMap aFTToTargetFolderMap = EPMFamilyTableHelper.getFTToTargetFolderMap(getWorkspace(), aTargetFTs, false, null);
                if ((aFTToTargetFolderMap != null) && (!aFTToTargetFolderMap.isEmpty())) {
                    WTValuedMap aChangeFolderMap = new WTValuedHashMap(aFTToTargetFolderMap.size());
                    for (Iterator it = aFTToTargetFolderMap.entrySet().iterator(); it.hasNext(); ) {
                        WTValuedMap.WTValuedEntry aEntry = (WTValuedMap.WTValuedEntry) it.next();
                        EPMFamilyTable aFT = (EPMFamilyTable) aEntry.getKeyAsPersistable();
                        Folder aTargetFolder = (Folder) aEntry.getValueAsPersistable();
                        Folder aFTFolder = aFT.getFolderingInfo().getFolder();
                        if (!aTargetFolder.getCabinetReference().isPersonalCabinet() ||
                                (aFTFolder!=null && aFTFolder.getCabinetReference().isPersonalCabinet()) ) {
                            aChangeFolderMap.put(aFT, aTargetFolder);
                        } 
                    }
                    FolderHelper.service.changeFolder(aChangeFolderMap);
                }
            }
        }
    }
    
    public class  icCheckoutFTOperationAdapter extends icFTOperationAdapter {
        /**
         * Latches once a target with no associated workspace is seen, so later targets skip the
         * workspace lookup.
         */
        private boolean nullWSCheckout = false;
        
        icCheckoutFTOperationAdapter() throws WTException {
            m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckoutException.class);
        }
        
        public int getMode() {
            return MODE_CHECKOUT;
        }
        
        @Override
        protected void synchFTFoldersWithTopGenericIfNeeded(WTCollection aTargetFTs) throws WTException {
            // Checkout - no folders sync
        }
        @Override
        public void setTargetFT(EPMSepFamilyTable aOriginalFT, EPMSepFamilyTable aTargetFT) throws WTException {
            
            // Runs only while the container has no workspace. The first target's associated
            // workspace becomes the container's workspace, and if it has none the lookup is turned
            // off for later calls.
            if (aTargetFT != null && aOriginalFT != null && getWorkspace() == null && !nullWSCheckout ) { 
                // Non checkout from WS
                EPMWorkspace aWS = BaselineServiceUtility.getAssociatedWorkspace(aTargetFT);
                if (aWS != null) {
                    setWorkspace(aWS);
                } else { // nullWorkspace checkout
                    nullWSCheckout = true;
                }
            }
            super.setTargetFTByMasterIfNeeded(aOriginalFT, aTargetFT);
        }
    }
    
    /**
     * Inherits the default adapter but disables its folder sync and uses the master-based target
     * lookup.
     */
    public class icSandboxCheckoutFTOperationAdapter extends icDefaultFTOperationAdapter {
        
        icSandboxCheckoutFTOperationAdapter() throws WTException {
            m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckoutException.class);
        }
        
        public int getMode() {
            return MODE_SANDBOX_CHECKOUT;
        }
        @Override
        protected void synchFTFoldersWithTopGenericIfNeeded(WTCollection aTargetFTs) throws WTException {
            // nothing to do for SB
        }
        
        @Override
        public void setTargetFT(EPMSepFamilyTable aOriginalFT, EPMSepFamilyTable aTargetFT) throws WTException {
            super.setTargetFTByMasterIfNeeded(aOriginalFT, aTargetFT);
        }
    }
    
    /**
     * Reuses the default adapter's base behaviour, with folder sync disabled and a conflicts
     * object built for sandbox check-in failures.
     */
    public class icSandboxCheckinFTOperationAdapter extends icDefaultFTOperationAdapter {
        public int getMode() {
            return MODE_SANDBOX_CHECKIN;
        }
        icSandboxCheckinFTOperationAdapter() throws WTException {
            m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.SandboxCheckinException.class);
        }
        @Override
        protected void synchFTFoldersWithTopGenericIfNeeded(WTCollection aTargetFTs) throws WTException {
        }
        @Override
        protected void copyFamilyTable(WTValuedMap originalToTargetFTMap, Map originalIdToTargetDocs , WTCollection originalDocsToMakeStandalone ) throws WTException {
            // Terminal marking runs on the originals (the map keys) only after the copy succeeds,
            // former members first and then other-branch iterations.
            super.copyFamilyTable(originalToTargetFTMap, originalIdToTargetDocs, originalDocsToMakeStandalone );
            markFormerFTMembersAsTerminal(originalToTargetFTMap.wtKeySet());
            markLatestBranchedInSBFTAsTerminal(originalToTargetFTMap.wtKeySet());
        }
        // Mark old version as terminated
        private void markLatestBranchedInSBFTAsTerminal(WTCollection aFamilyTable) throws WTException {
            // setMode ensures that a container reference exists in this mode; its key is cast to
            // ObjectIdentifier to get the sandbox id used in the query.
            WTContainerRef aContRef = getContainerRef();
            long id = ((ObjectIdentifier)aContRef.getKey()).getId();
            // Selects the latest iteration of each original's master on any other branch in the
            // sandbox container that is not yet terminal.
            String queryString = "select other_ft " +
            " from wt.epm.familytable.EPMSepFamilyTable ft, "+
            "      wt.epm.familytable.EPMSepFamilyTable other_ft "+
            " where ft IN(:familyTables) and "+
            "      other_ft.mid=ft.mid and "+
            "       other_ft.iterationInfo.branchId!=ft.iterationInfo.branchId and "+
            "       other_ft.containerReference.key.id=:sandboxId and "+
            "       other_ft.iterationInfo.latest=true and "+
            "       other_ft.interopInfo.iopState!=:terminated "
            ;
            Query query = new Query(queryString); 
            query.setParam("familyTables", aFamilyTable);
            query.setParam("sandboxId", id);
            query.setParam("terminated",IOPState.IOP_TERMINAL);
            List results = query.executeList("other_ft" );
            // Those iterations are set to terminal through the shared helper and saved, without
            // the WIP and original checks that terminate applies.
            WTHashSet aResultsSet = new WTHashSet(results);
            try {
                icSBUtil.resetControlBranchUntrustedBusinessFieldsAndIOPState(aResultsSet,IOPState.IOP_TERMINAL);
            } catch (WTPropertyVetoException e) {
                throw(new WTException (e));
            }
            PersistenceServerHelper.manager.update(aResultsSet);
        }
        
        // Mark Old members as terminated
        private void markFormerFTMembersAsTerminal(WTCollection aFamilyTable) throws WTException {
            // Queries are limited to the sandbox container; authorization is turned off below, so
            // matching documents are found whatever the current user's access.
            WTContainerRef aContRef = getContainerRef();
            long id = ((ObjectIdentifier)aContRef.getKey()).getId();
            String queryString = "select d " +
            " from wt.epm.familytable.EPMSepFamilyTable ft, "+
            "      (wt.epm.EPMDocument d,  "+
            "         wt.epm.structure.EPMContainedIn l,   "+
            "        wt.epm.familytable.EPMSepFamilyTable other_ft) "+
            " where ft IN(:familyTables) and "+
            "      other_ft.mid=ft.mid and other_ft.id!=ft.id and "+
            "        d.containerReference.key.id=:sandboxId and other_ft.containerReference.key.id=:sandboxId and "+
            "        d.iterationInfo.latest=true and NOT(d.interopInfo.iopState=:terminated) and "+
            "        NOT EXISTS( "+
            "                 select 'p' from (wt.epm.EPMDocument d_other, "+
            "                                  wt.epm.structure.EPMContainedIn l_other,  "+
            "                                  ) "+
            "                 where  d_other.mid=d.mid and l_other.bid=ft.id "+
            "              )  "   ;
            Query query = new Query(queryString); 
            query.setParam("familyTables", aFamilyTable);
            query.setParam("sandboxId", id);
            query.setParam("terminated",IOPState.IOP_TERMINAL);
            query.setUseAuthorization(false);
            // The latest non-terminal sandbox documents the query returns go through terminate.
            // Conflicts are recorded on this adapter's conflicts object, and any conflict throws
            // before a change is made.
            icSBUtil.terminate(query.executeList("d" ), getConflicts());
        }
    }
    
    /**
     * Returns the references whose objects are not checked out to a sandbox; the result keeps the
     * input's key mask so it compares like the input.
     */
    private static WTSet getNonSBCheckedOutSandboxOrigCopies(WTCollection origCopies) throws WTException {
        WTSet invalidOrigCopies = new WTHashSet(origCopies.size(), origCopies .getKeyMask());
        for (Iterator it = origCopies.iterator(); it.hasNext();) {
            WTReference aWTRef = (WTReference) it.next();
            Workable aWorkingCopy = (Workable)aWTRef.getObject();
            if (!SandboxHelper.isCheckedOutToSandbox(aWorkingCopy)  ){
                invalidOrigCopies.add(aWTRef);
            }
        }
        return invalidOrigCopies;
    }
    
    /**
     * Returns the references whose objects are checked out through work in progress, again keeping
     * the input's key mask.
     */
    private static WTSet getWipCheckOuts(WTCollection origCopies) throws WTException {
        WTSet wips = new WTHashSet(origCopies.size(), origCopies .getKeyMask());
        for (Iterator it = origCopies.iterator(); it.hasNext();) {
            WTReference aWTRef = (WTReference) it.next();
            Workable aWTVer = (Workable)aWTRef.getObject();
            if (WorkInProgressHelper.isCheckedOut(aWTVer))
                wips.add(aWTRef);
        }
        return wips;
    }
    
    /**
     * Joins each given working document to a sandbox checkout link on its branch id and returns
     * the matching originals without authorization checks. Null or empty input returns the shared
     * immutable empty list.
     */
    private static Collection getSBOriginals(Collection originals) throws WTException {
        if (originals != null && !originals.isEmpty()) {
            String queryString = 
                   "select orig  from wt.epm.EPMDocument wrk,  "+
                  "      (wt.epm.EPMDocument orig,"+
                   "         wt.sandbox.SandboxCheckoutLink col, "+ 
                   "        ) "+
                   " where wrk.iterationInfo.branchId = col.roleBObjectRef.key.branchId and "+
                   
                   "       wrk in(:wrkColl)";

            Query query = new Query(queryString); 
            query.setParam("wrkColl", originals);
            query.setUseAuthorization(false);
            return query.executeList("orig");

        } else {
            return Collections.EMPTY_LIST;
        }
    }

    static class icSBUtil {
        /**
         * Order matters: validation throws before anything changes. Then each original is set to
         * checked in, its lock is released and it is saved with access enforcement off, the flag
         * being restored in a finally block. Last, the terminators are set terminal and saved. An
         * empty input returns at once.
         */
        static void terminate(Collection aTerminators, EPMNonoverridableConflicts aConflicts) throws WTException {
            if (aTerminators.isEmpty()) {
                return;
            }
            WTSet aOriginalToReset = new WTHashSet(getSBOriginals(aTerminators));
            WTHashSet aTreminatorsToReset = new WTHashSet(aTerminators);
            validateTerminate(aTreminatorsToReset, aOriginalToReset, aConflicts);
            try {
                Persistable pb;
                for (Iterator it = aOriginalToReset.persistableIterator(); it.hasNext();) {
                    pb = (Persistable) it.next();
                    Interoperable i = (Interoperable) pb;
                    i.getInteropInfo().setState(InteropState.CHECKED_IN);
                    LockHelper.releaseLock(i);
                }
                boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    PersistenceServerHelper.manager.update(aOriginalToReset);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(ae);
                }
                resetControlBranchUntrustedBusinessFieldsAndIOPState(aTreminatorsToReset, IOPState.IOP_TERMINAL);
                
            } catch (WTPropertyVetoException e) {
                throw (new WTException(e));
            }
            PersistenceServerHelper.manager.update(aTreminatorsToReset);
        }

        private static void validateTerminate(WTSet aTerminators, WTCollection aOriginalsToReset, EPMNonoverridableConflicts aConflicts) throws WTException {
            
            // Cant terminate if CO to WS exists
            WTSet wips = getWipCheckOuts(aTerminators); 
            // Both checks run before the throw, so a single exception reports work-in-progress
            // checkouts under code 300 and non-sandbox originals under code 33 together.
            if (!wips.isEmpty()) {
                aConflicts.addObjects("300", wips);
            }
            
            // Cant terminate if non SB CO in SB exists
            WTSet invalidOriginals = getNonSBCheckedOutSandboxOrigCopies(aOriginalsToReset);
            if (!invalidOriginals.isEmpty()) {
                aConflicts.addObjects("33", invalidOriginals);
            }
            if (aConflicts.isConflicts()) {
                aConflicts.throwException();
            }
        }
     
        /**
         * Disconnected from the control branch object to set business fields and connect back.
         */

        private static void resetControlBranchUntrustedBusinessFieldsAndIOPState(WTSet aIters, IOPState aTermitatorIOPState) throws WTException, WTPropertyVetoException {

            // Null or empty input does nothing.
            if (aIters == null || aIters.isEmpty()) {
                return;
            }
            // Loads every control branch for the given iterations in one call and inflates them,
            // so each lookup below finds an object already in memory.
            WTHashSet controlBranches = new WTHashSet(VersionControlServerHelper.getControlBranches(aIters));
            controlBranches.inflate();
            Iterator itr = aIters.persistableIterator();
            Persistable vp;
            Iterated iter;
            ControlBranch cb;
            while (itr.hasNext()) {
                vp = (Persistable) itr.next();
                iter = (Iterated) vp;
                // The control branch is found by building its identifier from the iteration's
                // branch identifier, and it takes the untrusted business fields from that
                // iteration.
                cb = (ControlBranch) (controlBranches.getReference(ObjectIdentifier.newObjectIdentifier(ControlBranch.class,
                                                                                                        iter.getBranchIdentifier())).getObject());
                cb.setUntrustedBusinessFields(iter);
            }
            // The branches are saved before the iterations are changed, so the fields copied to
            // them reflect the iterations' state from before the IOP change.
            PersistenceServerHelper.manager.update(controlBranches);
            boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Loads all iterations of the same branches with access enforcement off, and
                // restores the prior enforcement flag in the finally block even if a step throws.
                WTHashSet allIters = new WTHashSet(VersionControlHelper.service.iterationsOf(aIters,Iterated.class, false));
                // Connect back again
                allIters.connectAll(aIters);

                Interoperable io;
                for (Iterator it = aIters.persistableCollection().iterator(); it.hasNext();) {
                    io = (Interoperable) it.next();
                    // The IOP state is set on the passed-in instances after connectAll, and the
                    // update is then issued on the full set of iterations.
                    io.getInteropInfo().setIopState(aTermitatorIOPState);
                }
                PersistenceServerHelper.manager.update(allIters, false);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(ae);
            }
        }
    }
}
