package wt.eff;

import java.io.IOException;
import java.util.Iterator;

import wt.change2.ChangeActivityIfc;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.pom.Transaction;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

class UpdateEffsTask {

    /**
     * Shared empty value for a missing history entry. The set helpers below clone their first
     * argument, so this instance is never modified.
     */
    private static final EffSet EMPTY_SET = new EffSet();
    /**
     * Cached for the life of the class once isRecordHistory() first reads the properties; later
     * property changes are not seen.
     */
    private static Boolean recordHistory = null;

    /**
     * Map of EffRecordables to be updated, keyed by WTReference
     */
    private WTKeyedHashMap recordableMap = new WTKeyedHashMap(100, 3);

    private ChangeActivityIfc authorizedBy;

    private EffChangeAudit audit;

    /**
     * Versions touched by any change; used to refresh them in commitChanges().
     */
    private WTHashSet modifiedVersions = new WTHashSet(100, 3);
    private WTHashSet newEffs = new WTHashSet();
    private WTHashSet toBeUpdatedEffs = new WTHashSet();
    /**
     * Updated with the second update() argument false, unlike toBeUpdatedEffs, which is updated
     * with true.
     */
    private WTHashSet toBeUpdatedEffsSilently = new WTHashSet();
    private WTHashSet tobeDeletedEffs = new WTHashSet();


    /**
     * The elements must all be EffRecordable, or the cast throws ClassCastException. authorizedBy
     * is only used when the first change audit is created.
     */
    public UpdateEffsTask(WTCollection elements, ChangeActivityIfc authorizedBy)
        throws WTException {
        for (Iterator elemsI = elements.persistableIterator(); elemsI.hasNext();) {
            EffRecordable updObj = (EffRecordable) elemsI.next();
            recordableMap.put(EffHelper.getWTReference(updObj), updObj);
        }
        this.authorizedBy = authorizedBy;
    }

    /**
     * Update target's Effs based on comparison to specified EffSet.
     */
    public void updateEffs(WTReference targetRef, EffSet newEffSet, EffHistoryMap effSetMap, int recordThreshold)
        throws WTPropertyVetoException, WTException {
        updateEffs(targetRef, newEffSet, effSetMap, recordThreshold, false);
    }
    /**
     * Compares the new set against the stored one and queues the needed inserts, updates and
     * removals; nothing is written until commitChanges().
     */
    public void updateEffs(WTReference targetRef, EffSet newEffSet, EffHistoryMap effSetMap, int recordThreshold, boolean reset)
        throws WTPropertyVetoException, WTException {


        // The first value of the history map is taken as the Effs now stored and the second as the
        // snapshot from the prior version, so this depends on the map's iteration order. A missing
        // entry counts as empty.
        Iterator effSetI = effSetMap.values().iterator();
        EffSet existingEffs = effSetI.hasNext() ? (EffSet) effSetI.next() : EMPTY_SET;
        EffSet existingEffsSnapshot =
            effSetI.hasNext() ? (EffSet) effSetI.next() : EMPTY_SET;

        // set of Effs to be removed
        EffSet removeEffs;

        // set of Effs being added
        EffSet addEffs;

        // set of Effs to have their deletion timestamps removed
        EffSet restoreEffs;

        // set of Effs to have their creation timestamps advanced
        EffSet advanceCreateEffs;

        // set of Effs to have their deletion timestamps advanced
        // (Note: this should only be applicable if effectivity history is
        // disabled.)
        EffSet advanceDeleteEffs;

        // An unchanged set queues nothing and creates no audit.
        if (!newEffSet.equals(existingEffs)) {
            // The effectivity being specified is different from the set of
            // Effs currently stored.

            boolean recordedVerEffs = shouldRecordHistory(targetRef, effSetMap.size(), recordThreshold, reset);
            // With history recorded, old rows are only flagged deleted and never removed, so every
            // past state stays queryable.
            if (recordedVerEffs) {  // if effectivity recording is active

                // Any existing Effs are flagged as deleted.
                removeEffs = difference(existingEffs, newEffSet);
                delete(removeEffs);

                // Completely new effectivity expressions record as
                // additions.
                addEffs = difference(newEffSet, existingEffs);
                store(addEffs);
            }

            else {  // effectivity recording is not active

                // Effectivity expressions identical to those of the prior
                // version are deleted.
                removeEffs =
                    difference(intersection(existingEffs, existingEffsSnapshot),
                               newEffSet);
                delete(removeEffs);



                // Effectivity entries added by the last creator are deleted
                // and new ones replace those removed.
                addEffs = difference(existingEffs, existingEffsSnapshot);
                // Rows added by the last creator and not specified again are removed outright,
                // since no history needs them.
                removeEffs = difference(addEffs, newEffSet);
                remove(removeEffs);
                advanceCreateEffs = intersection(addEffs, newEffSet);
                advanceCreation(advanceCreateEffs);

                // Effectivity entries deleted by the last creator have their
                // deletion advanced, or are restored if they are specified again.
                removeEffs = difference(existingEffsSnapshot, existingEffs);
                // These rows were deleted by the last creator and stay deleted, so only their
                // deletion audit moves to the current change.
                advanceDeleteEffs = difference(removeEffs, newEffSet);
                advanceDeletion(advanceDeleteEffs);
                restoreEffs = intersection(removeEffs, newEffSet);
                restore(restoreEffs);

                // all remaining Effs flagged as additions
                addEffs =
                    difference(newEffSet, union(existingEffs, existingEffsSnapshot));
                store(addEffs);
            }
        }
    }


    /**
     * Returns false whenever recording is off globally. A non-private target always records. A
     * private target records only while the history map size is at most recordThreshold, or when
     * reset is set.
     */
    private boolean shouldRecordHistory(WTReference targetRef, int mapSize,
                                        int recordThreshold, boolean reset)
        throws WTException, WTPropertyVetoException {

        if (!isRecordHistory()) {
            return false;
        }
        // If the targetRef is private, the size of the EffSetMap exceeds the
        // threshold and the reset flag is not set, then there should
        // be no history updates.
        return !EffGroupAssistant.isPrivate((EffRecordable) targetRef.getObject()) ||
            (mapSize <= recordThreshold || reset);
    }

    /**
     * True if histories of effectivity changes are being recorded.
     */
    public static boolean isRecordHistory() throws WTException {
        if (recordHistory == null) {
            try {
                WTProperties props = WTProperties.getLocalProperties();
                recordHistory =
                        new Boolean(props.getProperty("wt.eff.recordHistory", "false"));
                if (!recordHistory &&
                    InstalledProperties.isInstalled("Windchill.EnterpriseSystemsIntegration")) {
                    // even if the property is false, enable history recording if Enterprise Systems Integration is installed.
                    recordHistory = Boolean.TRUE;
                }
            }
            catch (IOException e) {
                throw new WTException(e);
            }
        }
        return (recordHistory.booleanValue());
    }

    /**
     * These helpers return new sets and leave both arguments unchanged.
     */
    private EffSet union(EffSet set1, EffSet set2) {
        EffSet union = (EffSet) set1.clone();
        union.addAll(set2);
        return union;
    }

    private EffSet intersection(EffSet set1, EffSet set2) {
        EffSet intersection = (EffSet) set1.clone();
        intersection.retainAll(set2);
        return intersection;
    }

    private EffSet difference(EffSet set1, EffSet set2) {
        EffSet difference = (EffSet) set1.clone();
        difference.removeAll(set2);
        return difference;
    }

    /**
     * Clear the deletion audit of each expression so it becomes current again.
     */
    private void restore(EffSet restoreEffs)
        throws WTPropertyVetoException, WTException {
        for (Iterator I = restoreEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            // The elements must hold EffRecord instances; another Eff type fails the cast.
            EffRecord eff = (EffRecord) elem.eff;
            eff.setDeletion(null);
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            // Clearing the deletion audit makes the row current again.
            toBeUpdatedEffsSilently.add(eff);
        }
    }

    /**
     * Advance the creation audit of each expression to the current change.
     */
    private void advanceCreation(EffSet advanceEffs)
        throws WTPropertyVetoException, WTException {
        for (Iterator I = advanceEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            EffRecord eff = (EffRecord) elem.eff;
            eff.setCreation(getAudit());
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            toBeUpdatedEffsSilently.add(eff);
        }
    }

    /**
     * Advance the deletion audit of each expression to the current change.
     */
    private void advanceDeletion(EffSet advanceEffs)
        throws WTPropertyVetoException, WTException {
        for (Iterator I = advanceEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            EffRecord eff = (EffRecord) elem.eff;
            eff.setDeletion(getAudit());
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            toBeUpdatedEffsSilently.add(eff);
        }
    }

    /**
     * Flag each expression as having been deleted by the new creator.
     */
    private void delete(EffSet removeEffs)
        throws WTPropertyVetoException, WTException {
        for (Iterator I = removeEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            EffRecord eff = (EffRecord) elem.eff;
            eff.setDeletion(getAudit());
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            // Deletions go to the set updated with true; restore and advance changes go to the
            // silent set.
            toBeUpdatedEffs.add(eff);
        }
    }

    /**
     * Flag each expression as having been created by the new creator.
     */
    private void store(EffSet addEffs) throws WTPropertyVetoException,
            WTException {
        for (Iterator I = addEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            EffRecord eff = (EffRecord) elem.eff;
            eff.setCreation(getAudit());
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            newEffs.add(eff);
        }
    }

    /**
     * Remove each expression from the EffRecordable.
     */
    private void remove(EffSet removeEffs) throws WTException {
        for (Iterator I = removeEffs.iterator(); I.hasNext();) {
            EffSet.Element elem = (EffSet.Element) I.next();
            EffRecord eff = (EffRecord) elem.eff;
            modifiedVersions.add(recordableMap.get(EffHelper.getWTReference(eff.getTarget())));
            tobeDeletedEffs.add(eff);
        }
    }

    /**
     * effectivity change audit, lazily created and stored
     */
    private EffChangeAudit getAudit() throws WTException,
            WTPropertyVetoException {
        if (audit == null) {
            audit = EffChangeAudit.newEffChangeAudit(authorizedBy);
            PersistenceServerHelper.manager.insert(audit);
        }
        return audit;
    }

    /**
     * Commit changes to the database.
     */
    public void commitChanges(boolean refresh) throws WTException {
        Transaction tran = null;
        try {
            tran = new Transaction();
            tran.start();
            if (refresh) {
                EffHelper.refreshCollection(modifiedVersions);
                toBeUpdatedEffsSilently.addAll(modifiedVersions);
            }
            PersistenceServerHelper.manager.insert(newEffs);
            PersistenceServerHelper.manager.update(toBeUpdatedEffs, true);
            PersistenceServerHelper.manager.update(toBeUpdatedEffsSilently,
                    false);
            PersistenceServerHelper.manager.remove(tobeDeletedEffs);
            tran.commit();
            // Clearing the reference marks success so the finally block rolls back only when
            // something threw before commit.
            tran = null;
        }
        finally {
            if (tran != null) {
                tran.rollback();
            }
        }
        // The refresh runs after the commit and outside the transaction so callers see the
        // persisted state.
        EffHelper.refreshCollection(modifiedVersions);
    }

}
