package wt.epm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.WTException;

/**
 * This class is a TransactionCommitListener, it has to collect all filenames to be analyzed,
 * these are kept in cadNamesToAdd and cadNamesToRemove
 */
public class CADNameTransactionListener implements TransactionCommitListener {

    private static final EPMLogger logger = EPMLogger.getLogger(CADNameTransactionListener.class);

    /**
     * All filenames to be analyzed OLD and NEW names
     */
    Set<String> cadNamesToAdd = new HashSet();

    /**
     * Filenames to be analyzed because of remove operation or update.
     */
    Set<String> cadNamesToRemove = new HashSet();

    /**
     * A private Object instance is compared by identity, so no other key in the global map can
     * match it.
     */
    private static final Object TRANSACTION_LISTENER_KEY = new Object();

    /**
     * Instances are obtained through getTransactionListener.
     */
    private CADNameTransactionListener() {

    }

    @Override
    public void notifyCommit() {
        //not used
    }

    @Override
    public void notifyRollback() {
        //not used
    }

    @Override
    public void beforeCompletion() throws WTException {
        //not used
    }

    /**
     * Computes and stores filename conflicts for the collected names.
     *
     * @throws WTException
     */
    @Override
    public void finishTransaction() throws WTException {
        // Every name put into cadNamesToRemove is also put into cadNamesToAdd, so an empty
        // cadNamesToAdd means nothing was collected.
        if (cadNamesToAdd.isEmpty()) {
            return;
        }
        processFilenamesToStoreConflicts();
    }


    /**
     * Returns the listener registered in the current transaction, registering a new one if needed.
     *
     * @return
     * @throws WTException
     */
    protected static CADNameTransactionListener getTransactionListener() throws WTException {
        Transaction t = Transaction.getCurrentTransaction();

        // The first call in a transaction registers a new listener and stores it under the key,
        // and every later call returns that stored instance. Names from all calls in one
        // transaction therefore go into the same sets and are evaluated once, at
        // finishTransaction.
        if (!Transaction.containsKeyInContext(TRANSACTION_LISTENER_KEY, true, false)) {
            CADNameTransactionListener trxListener = new CADNameTransactionListener();

            Transaction.addTransactionListener(trxListener);

            t = Transaction.getCurrentTransaction();

            Transaction.getGlobalMap().put(TRANSACTION_LISTENER_KEY, trxListener);

            return trxListener;
        } else {

            t = Transaction.getCurrentTransaction();

            CADNameTransactionListener trxListener = (CADNameTransactionListener) Transaction.getGlobalMap().get(TRANSACTION_LISTENER_KEY);

            return trxListener;
        }
    }

    /**
     * Collecting EPMCADNamespace
     */
    public void addCADNamespaceEntries(WTCollection epmCADNamespaces, boolean updateEntry) throws WTException {
        if (epmCADNamespaces.isEmpty()) {
            return;
        }

        Iterator<EPMCADNamespace> iterator = epmCADNamespaces.persistableIterator();
        while (iterator.hasNext()) {
            EPMCADNamespace namespace = iterator.next();
            if (isContainerContext(namespace.getContextReference())) {
                // Lowercasing makes names that differ only in case count as one name, in the sets
                // and in the conflict check.
                String cadName = namespace.getCADName().toLowerCase();
                cadNamesToAdd.add(cadName);
                if (updateEntry) {
                    cadNamesToRemove.add(cadName);
                }
            }
        }
    }


    /**
     * Collecting filenames of the given EPMDocumentMasters to be analyzed; when updateEntry is set
     * the names are also collected as removed.
     */
    public void addFilenameEntries(WTCollection epmDocMasters, boolean updateEntry) throws WTException {
        if (epmDocMasters.isEmpty()) {
            return;
        }

        Iterator<EPMDocumentMaster> iterator = epmDocMasters.persistableIterator();
        while (iterator.hasNext()) {
            EPMDocumentMaster docMaster = iterator.next();
            String cadName = docMaster.getCADName().toLowerCase();
            cadNamesToAdd.add(cadName);
            if (updateEntry) {
                cadNamesToRemove.add(cadName);
            }
        }
    }

    /**
     * Collecting old and new filenames of renamed masters.
     * Updating filenames (can remove conflict and again add conflict if needed)
     */
    public void addFilenameEntries(WTKeyedMap docsToRename) throws WTException {
        Set<WTKeyedMap.WTEntry> set = (Set<WTKeyedMap.WTEntry>) docsToRename.entrySet();
        for (WTKeyedMap.WTEntry entry : set) {

            // Keys must be EPMDocumentMaster and values must be String, or the casts fail.
            EPMDocumentMaster key = (EPMDocumentMaster) entry.getKeyAsPersistable();
            String newName = ((String) entry.getValue()).toLowerCase();
            String docName = key.getCADName().toLowerCase();

            // Both names go into both sets, so the old name can lose a conflict and the new name
            // can gain one.
            cadNamesToAdd.add(newName);
            cadNamesToAdd.add(docName);
            cadNamesToRemove.add(newName);
            cadNamesToRemove.add(docName);
            if (logger.isTraceEnabled()) {
                logger.trace("collected CADNames to replace: old name:" + key.getCADName() + " by new name:" + (String) entry.getValue());
            }
        }
    }

    /**
     * Real store operation comes here leveraging keyed map containing conflicts per filename
     *
     * @throws WTException
     */
    private void processFilenamesToStoreConflicts() throws WTException {
        long start = System.currentTimeMillis();

        //data holders
        Map<CADNameEntry, List<CADNameEntry>> conflictsOnCS = new HashMap(); //key is common space entry
        Map<String, List<CADNameEntry>> conflictsOnWS = new HashMap();
        Map<String, List<CADNameEntry>> updatedNamesEntries = CADNameEntry.fetchEntries(cadNamesToAdd);
        WTCollection filenamesToRemove = new WTHashSet();

        for (Map.Entry<String, List<CADNameEntry>> mapEntry : updatedNamesEntries.entrySet()) {
            String cadName = mapEntry.getKey();
            List<CADNameEntry> entries = mapEntry.getValue();

            if (logger.isTraceEnabled()) logger.trace("Processing filename:" + cadName);
            // Duplicates are counted only within one container group.
            Map<ObjectReference, List<CADNameEntry>> entriesByMasterContainer = sortEntriesByMasterContainer(entries);

            //loop on containers
            Iterator<Map.Entry<ObjectReference, List<CADNameEntry>>> iterator = entriesByMasterContainer.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ObjectReference, List<CADNameEntry>> containerEntry = iterator.next();
                List<CADNameEntry> entriesInContext = containerEntry.getValue();

                // A group with a commonspace entry is checked only for CS conflicts. A group
                // without one is checked only for WS conflicts.
                CADNameEntry commonMaster = getCommonspaceMaster(entriesInContext);

                /**
                 * CS issue
                 */
                if (commonMaster != null) {
                    List<CADNameEntry> csConflicts = checkForConflictOnCS(entriesInContext, commonMaster.getEPMDocumentMaster());
                    if (!csConflicts.isEmpty()) {
                        if (logger.isTraceEnabled()) logger.trace("Found duplicate filename " + cadName + " CS conflict");
                        conflictsOnCS.put(commonMaster, csConflicts);
                    }

                } else {//commonMaster null
                    /**
                     * WS issue
                     */
                    List<CADNameEntry> wsConflicts = checkForConflictOnWS(entriesInContext);
                    int size = wsConflicts.size();
                    // A WS conflict needs at least two non-commonspace entries with the same name
                    // in one group.
                    if (size > 1) {
                        if (logger.isTraceEnabled()) logger.trace("Found duplicate filename " + cadName + " WS conflict");
                        conflictsOnWS.put(cadName, wsConflicts);
                    }

                    if (size != 0 && cadNamesToRemove.contains(cadName.toLowerCase())) {
                    }
                    // The master of every non-commonspace entry is added, even when only one entry
                    // has the name. That clears its messages when a rename leaves a single holder
                    // of the name. Masters in a group with a commonspace master are not added
                    // here.
                    for (CADNameEntry entry : wsConflicts) {
                        filenamesToRemove.add(entry.getEPMDocumentMaster());
                    }
                }
            }

        }

        /**
         * Remove existing CS/WS conflicts for the collected masters
         */
        if (logger.isTraceEnabled()) logger.trace("Delete conflicts on CS/WS for updated/deleted cadnames, size:" + filenamesToRemove.size());
        // The existing messages for the collected masters are deleted before the new CS and WS
        // conflicts are stored, so the stored messages reflect only this pass.
        CADNameConflictHelper.deleteDuplicateFilenameMessagesOnWSAndCS(filenamesToRemove);

        //Now Persist Conflicts into CS and WS
        CADNameConflictHelper.storeDuplicateFilenamesConflictsOnCS(conflictsOnCS);

        CADNameConflictHelper.storeDuplicateFilenamesConflictsOnWS(conflictsOnWS);

        if (logger.isDebugEnabled()) {
            logger.debug("processFilenamesToStoreConflicts  time:" + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * This method checks for CS conflicts.
     *
     * @param inConflictMasters    all filename entries in one context
     * @param commonspaceMaster    masterCommon
     * @throws WTException
     */
    private List<CADNameEntry> checkForConflictOnCS(List<CADNameEntry> inConflictMasters, EPMDocumentMaster commonspaceMaster) throws WTException {
        if (commonspaceMaster == null) {
            return Collections.emptyList();
        }

        List<CADNameEntry> changedDocuments = new ArrayList();

        for (CADNameEntry m : inConflictMasters) {
            EPMDocumentMaster nonCommonMaster = m.getEPMDocumentMaster();
            // Other commonspace entries and entries of the commonspace master itself are never
            // reported against it.
            if (m.isCommonspaceContext() || PersistenceHelper.equals(commonspaceMaster, nonCommonMaster)) {
                continue;
            }
            changedDocuments.add(m);
        }

        return changedDocuments;
    }

    /**
     * Search for a common data admin object
     *
     * @param allDuplicatesMasters all filename entries in one context
     * @return
     * @throws WTException
     */
    private CADNameEntry getCommonspaceMaster(List<CADNameEntry> allDuplicatesMasters) throws WTException {
        // The first commonspace entry in list order becomes the master.
        for (CADNameEntry m : allDuplicatesMasters) {
            if (m.isCommonspaceContext()) {

                if (logger.isTraceEnabled()) logger.trace("Return commonMaster=" + m);

                return m;
            }
        }

        if (logger.isTraceEnabled()) logger.trace("commonMaster not found");

        return null;
    }


    /**
     * Returns the filename entries that are not in a common space context.
     *
     * @param inConflictMasters all filename entries in one context
     */
    private List<CADNameEntry> checkForConflictOnWS(List<CADNameEntry> inConflictMasters) throws WTException {
        if (inConflictMasters.isEmpty()) {
            return CollectionsHelper.EMPTY_LIST;
        }

        List<CADNameEntry> changedDocuments = new ArrayList();

        for (CADNameEntry m : inConflictMasters) {
            if (!m.isCommonspaceContext()) {
                changedDocuments.add(m);
            }
        }

        return changedDocuments;
    }


    /**
     * Collecting all values grouped by EPMDoc container; all PDMLink containers share the group
     * of the first one found.
     *
     * @param attrs
     * @return
     */
    private static Map<ObjectReference, List<CADNameEntry>> sortEntriesByMasterContainer(List<CADNameEntry> attrs) {
        // All PDMLink containers use the reference of the first one seen as their key. For
        // example, entries in PDMLink A, PDMLink B and other container C give two groups: A
        // (holding the A and B entries) and C.
        WTContainerRef firstPDMLinksRef = null;
        Map<ObjectReference, List<CADNameEntry>> keyToAttributeMap = new HashMap<>();
        for (CADNameEntry nsValue : attrs) {
            WTContainerRef key = nsValue.getEPMDocumentMaster().getContainerReference();
            if (EPMContainerHelper.isPDMLinkContainer(key)) {
                if (firstPDMLinksRef == null) {
                    firstPDMLinksRef = key;
                } else {//and now force the key for later usage for non-first pdmlinks
                    key = firstPDMLinksRef;
                }
            }

            List<CADNameEntry> l = keyToAttributeMap.get(key);
            if (l == null) {
                l = new ArrayList();
                keyToAttributeMap.put(key, l);
            }
            if (logger.isTraceEnabled()) logger.trace("sortEntriesByMasterContainer added:" + nsValue + ", key=" + key);
            l.add(nsValue);
        }
        return keyToAttributeMap;
    }

    /**
     * Check whether reference is of type wt.inf.container
     *
     * @param refObj
     * @return
     */
    private static boolean isContainerContext(ObjectReference refObj) {
        boolean isContainer;
        // A null reference or an unknown referenced class counts as a container context, so the
        // entry is collected.
        if (refObj != null && refObj.getReferencedClass() != null) {
            Class refClass = refObj.getReferencedClass();
            isContainer = WTContainer.class.isAssignableFrom(refClass);
        } else {
            isContainer = true;
        }
        return isContainer;
    }
}
