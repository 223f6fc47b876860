/*
 * Collects the document iterations deleted within one transaction, the control branches of those
 * that were the latest iteration, and any rollup information, then repairs as-stored baselines
 * when the transaction finishes. Callers obtain the single per-transaction instance through
 * getListener and feed it from the pre-delete, pre-rollup and post-rollup steps. finishTransaction
 * does nothing when no deleted iteration was recorded. Otherwise it first removes as-published
 * baselines of deleted versions owned by one application type. It then computes a substitute for
 * every deleted iteration and applies it: baselines whose every owner member is affected are
 * removed, and the rest are marked dirty while their members are redirected or removed.
 */
package wt.epm.workspaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.doc.DocumentVersion;
import wt.epm.EPMApplicationType;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;

/**
 * A transaction listener that fixes up as-stored baselines when document
 * iterations are deleted.
 * <p>
 * At the end of the transaction, as-stored members that point to deleted
 * iterations are redirected to a surviving substitute iteration (or removed
 * when there is none), baselines owned entirely by deleted iterations are
 * removed, and as-published baselines of deleted gateway versions are dropped.
 *
 */
class AsStoredTransactionListener
    implements TransactionCommitListener
{

    /**
     * Private sentinel used as the key in the transaction global map, so the listener entry cannot
     * collide with other entries.
     */
    private static Object AS_STORED_LISTENER = new Object();

    /**
     * Iterations being deleted, looked up later by object identifier while walking predecessor
     * chains.
     */
    private EPMCache.ObjectCache deletedDocuments = new EPMCache.ObjectCache();
    /**
     * Control branches of deleted iterations that were the latest iteration of their branch; see
     * getControlBranches.
     */
    private EPMCache.ObjectCache deletedVersions = new EPMCache.ObjectCache();
    /**
     * Document versions reported in the pre-rollup step; a deleted iteration found here is
     * replaced by the iteration recorded after the rollup.
     */
    private EPMCache.ObjectCache rolledUpDocuments = new EPMCache.ObjectCache();
    /**
     * Maps a version identifier (see getVersionId) to the iteration reported by processPostRollup
     * for that version.
     */
    private WTValuedMap firstIterations = new WTValuedHashMap();


    /**
     * Gets the listener for the current transaction, creating and
     * registering one if there is none yet.
     *
     * @return the listener registered with the current transaction.
     * @exception WTException if there is a problem during look-up.
     */
    public static AsStoredTransactionListener getListener()
        throws WTException
    {
        /*
         * Get the transaction-specific global data, if it exists.
         */
        Map globalMap = Transaction.getGlobalMap();
        // The global map belongs to the current transaction, so every call within one transaction
        // returns the same listener and registers it only once.
        AsStoredTransactionListener asStoredlisten =
            (AsStoredTransactionListener) globalMap.get(AS_STORED_LISTENER);
        if (asStoredlisten == null) {
            asStoredlisten = new AsStoredTransactionListener();
            Transaction.addTransactionListener(asStoredlisten);

            /*
             * Set the transaction-specific global data.
             */
            globalMap.put(AS_STORED_LISTENER, asStoredlisten);
        }

        return asStoredlisten;
    }

    /**
     * Process the change if it is in the predelete step.
     *
     * @param objects a collection of objects.
     * @exception WTException if there is a problem processing the change.
     */
    public void processPreDelete(WTCollection objects)
      throws WTException
    {
        // Skips the subcollection and filtering when the batch holds no document versions.
        if (!objects.containsInstance(DocumentVersion.class)) {
            return;
        }
        WTCollection removed = objects.subCollection(DocumentVersion.class);
        // Only iterations left by EPMFilters.NO_WORKING are tracked; if none remain, nothing is
        // recorded.
        WTCollection docs = (WTCollection) EPMFilters.NO_WORKING.filter(removed);
        if (!docs.isEmpty()) {
            deletedDocuments.add(docs);
            // Only the branches of latest iterations are recorded, because getControlBranches
            // filters with filterOnLatest(docs, true).
            deletedVersions.add(getControlBranches(docs));
        }
    }

    /**
     * Process the change if it is in the pre-rollup step.
     *
     * @param mods a list of modifications.
     * @exception WTException if there is a problem processing the change.
     */
    public void processPreRollup(List<?> mods)
      throws WTException
    {
        // Keeps only the DocumentVersion entries of the modifications; findSubstitutes later
        // checks each deleted iteration against rolledUpDocuments with contains().
        List docs = (List) new EPMFilters.InstanceOf(DocumentVersion.class).filter(mods);
        if (docs.isEmpty())
            return;

        rolledUpDocuments.add(docs);
    }


    /**
     * Process the change if it is in the post-rollup step.
     *
     * @param iterated an iterated object.
     * @exception WTException if there is a problem processing the change.
     */
    public void processPostRollup(Iterated iterated)
        throws WTException
    {
        // Keyed by version identifier, so findSubstitutes can reach this iteration from any
        // deleted iteration of the same version.
        if (iterated instanceof DocumentVersion)
            firstIterations.put(getVersionId(iterated), iterated);
    }


    /* (non-Javadoc)
     * @see wt.pom.TransactionCommitListener#finishTransaction()
     */
    @Override
    public void finishTransaction()
        throws WTException
    {
        //If nothing to substitute, just leave.
        if (deletedDocuments.isEmpty())
            return;

        // As-published baselines are dropped before substitutes are computed and applied; both
        // steps read deletedDocuments and deletedVersions as filled earlier in the transaction.
        deleteAsPublished();
        substitute(findSubstitutes());
    }

    /* (non-Javadoc)
     * @see wt.pom.TransactionCommitListener#beforeCompletion()
     */
    @Override
    public void beforeCompletion()
        throws WTException
    {}

    /* (non-Javadoc)
     * @see wt.pom.TransactionListener#notifyCommit()
     */
    @Override
    public void notifyCommit()
    {}

    /* (non-Javadoc)
     * @see wt.pom.TransactionListener#notifyRollback()
     */
    @Override
    public void notifyRollback()
    {}

    //Private Methods
    private AsStoredTransactionListener()
    {
        // Private, so instances come only from getListener, which also registers them with the
        // transaction.
        super();
    }

    private WTValuedMap findSubstitutes()
      throws WTException
    {
        // Version-level substitutes take precedence, then rollup results, then the nearest
        // surviving predecessor iteration.
        WTValuedMap versionSubstitutes = findSubstitutesForVersions();
        WTValuedMap substitutes = new WTValuedHashMap();

        Collection<Iterated> deletes = (Collection<Iterated>) deletedDocuments.objects();
        Iterator<Iterated> iter = deletes.iterator();
        while (iter.hasNext()) {
            Iterated deleted = iter.next();
            ObjectIdentifier versionId = getVersionId(deleted);

            // A version mapped to null is still present, so an iteration whose whole version chain
            // is deleted gets a null substitute and its member links are later removed.
            if (versionSubstitutes.containsKey(versionId))
                substitutes.put(deleted, versionSubstitutes.getReference(versionId));
            else if (rolledUpDocuments.contains(deleted))
                substitutes.put(deleted, firstIterations.getReference(versionId));
            else {
                // Walks back over consecutive deleted iterations; e.g. with iterations 1, 2 and 3
                // where 2 and 3 are deleted, the walk from 3 stops at 2, whose predecessor 1
                // survives, so 1 becomes the substitute. A null predecessor leaves no substitute.
                Iterated predecessor = deleted;
                while (getPredecessorId(predecessor) != null &&
                       deletedDocuments.get(getPredecessorId(predecessor)) != null)
                    predecessor = (Iterated) deletedDocuments.get(getPredecessorId(predecessor));
                substitutes.put(deleted, getPredecessorId(predecessor));
            }
        }

        return substitutes;
    }

    private WTValuedMap findSubstitutesForVersions()
        throws WTException
    {
        WTValuedMap substitutes = new WTValuedHashMap();
        WTValuedMap toUpdate = new WTValuedHashMap();

        Collection<ControlBranch> deletes = (Collection<ControlBranch>) deletedVersions.objects();
        Iterator<ControlBranch> iter = deletes.iterator();
        while (iter.hasNext()) {
            ControlBranch deleted = iter.next();
            // Same walk over branch predecessors: with versions A, B and C where B and C are
            // deleted, the walk from C stops at B, and A is recorded as the surviving predecessor.
            ControlBranch predecessor = deleted;
            while (getPredecessorId(predecessor) != null &&
                   deletedVersions.get(getPredecessorId(predecessor)) != null)
                predecessor = (ControlBranch) deletedVersions.get(getPredecessorId(predecessor));

            // No surviving predecessor version, so members pointing at this version's iterations
            // get a null substitute.
            if (getPredecessorId(predecessor) == null)
                substitutes.put(deleted, null);
            else
                toUpdate.put(deleted, predecessor.getPredecessorReference());
        }

        if (!toUpdate.isEmpty()) {
            // Resolves each surviving predecessor version to its latest iteration; the result is
            // keyed by version identifier, which the loop matches against the predecessor
            // references.
            WTValuedMap predecessorLatestIterations = getLatestIterations(toUpdate);


            for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) toUpdate.entrySet()) {
                substitutes.put(entry.getKeyAsReference(),
                                predecessorLatestIterations.getReference(entry.getValueAsReference()));
            }
        }

        return substitutes;
    }

    private void substitute(WTValuedMap substitutes)
        throws WTException
    {
       WTSet toUpdate = new WTHashSet();
       WTSet toRemove = new WTHashSet();
       WTSet toMarkAsDirty = new WTHashSet();
       WTSet toDirectRemove = new WTHashSet();

       // Expands the deleted iterations through EPMAsStoredMember links; the result maps each
       // baseline to those of its member links that point at a deleted iteration.
       WTKeyedMap baselineMembers = (WTKeyedMap) EPMSrvStructureHelper.service.expand(substitutes.wtKeySet(),
                                                                                      EPMAsStoredMember.class,
                                                                                      "theBaseline",
                                                                                      null,
                                                                                      new NavigateCollectors.Links(new WTKeyedHashMap(), true));


       // Total owner members per baseline in the database, including owners the deletion does not
       // touch.
       WTKeyedMap roleACounts = queryOwnerCounts(baselineMembers.wtKeySet());

       for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) baselineMembers.entrySet()) {
            ObjectReference config = (ObjectReference) entry.getKeyAsReference();
            WTCollection members = (WTCollection) entry.getValue();
            // If every owner member of the baseline is among the affected members, the whole
            // baseline is removed; e.g. 3 owners in the database with 3 affected owners means
            // removal, while 2 affected owners out of 3 keeps the baseline and marks it dirty. A
            // baseline with no owners at all also matches, since both counts are 0.
            if (countOwners(members) == ((Number) roleACounts.get(config)).intValue())
                toDirectRemove.add(config);
            else {
                toMarkAsDirty.add(config);

                Iterator memberIter = members.persistableIterator();
                while (memberIter.hasNext()) {
                    EPMAsStoredMember member = (EPMAsStoredMember) memberIter.next();
                    ObjectReference substitute = (ObjectReference) substitutes.getReference(member.getRoleBObjectRef());
                    // With no substitute, the member link is removed instead of redirected.
                    if (substitute == null)
                        toRemove.add(member);
                    else {
                        try {
                            // The redirected member points at the substitute, is flagged as a
                            // substitute and stops being an owner, so it no longer counts in owner
                            // tallies.
                            member.setRoleBObjectRef(substitute);
                            member.setSubstitute(true);
                            member.setOwner(false);
                            toUpdate.add(member);
                        }
                        catch (WTPropertyVetoException ve) {
                            // A property veto is rethrown as WTException before any of the
                            // collected changes are persisted.
                            throw new WTException(ve);
                        }
                    }
                }
            }
        }

        // Members are updated and removed before baselines are marked dirty or removed.
        if (!toUpdate.isEmpty()) {
            PersistenceServerHelper.manager.update(toUpdate);
        }

        if (!toRemove.isEmpty()) {
            PersistenceServerHelper.manager.remove(toRemove);
        }

        if (!toMarkAsDirty.isEmpty()) {
            markAsDirty(toMarkAsDirty);
        }

        if (!toDirectRemove.isEmpty()) {
            PersistenceServerHelper.manager.remove(toDirectRemove);
        }
    }

    /**
     * Counts owner members only among the given affected links, for comparison with
     * queryOwnerCounts.
     */
    private int countOwners(WTCollection members)
        throws WTException
    {
        int count = 0;
        Iterator memberIter = members.persistableIterator();
        while (memberIter.hasNext()) {
            EPMAsStoredMember m = (EPMAsStoredMember) memberIter.next();
            if (m.isOwner())
                count++;
        }
        return count;
    }

    private WTKeyedMap queryOwnerCounts(WTCollection baselines)
        throws WTException
    {
        // Empty input returns the shared empty map without querying.
        if (baselines.isEmpty())
            return CollectionsHelper.EMPTY_KEYED_MAP;

        // Grouped query: for each baseline (role A class name and id) among the given ones, count
        // member links whose owner flag is TRUE.
        QuerySpec spec = new QuerySpec();
        int member = spec.addClassList(EPMAsStoredMember.class, false);
        spec.appendSelect(new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.classname"), false);
        spec.appendSelect(new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.id"), false);

        spec.appendSelect(SQLFunction.newSQLFunction("COUNT", new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.id")), false);

        spec.appendWhere(EPMQueryHelper.buildExpression(EPMAsStoredMember.class,
                                                        "roleAObjectRef.key.id",
                                                        EPMQueryHelper.extractIds(baselines)),
                                                        new int[] {member});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(EPMAsStoredMember.class, "owner", "TRUE"), new int[] {member});
        spec.appendGroupBy(new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.id"), new int[] {0}, false);
        spec.appendGroupBy(new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.classname"), new int[] {0}, false);
        spec.setAdvancedQueryEnabled(true);

        WTKeyedHashMap roleACountInfo = new WTKeyedHashMap();
        PersistenceServerHelper.manager.query(spec, roleACountInfo);
        // Baselines with no owner rows are absent from the grouped result, so they are added with
        // 0; without this the Number cast and intValue() in substitute would fail on a missing
        // key.
        if (roleACountInfo.size() < baselines.size()) {
            Iterator baseIter = baselines.queryKeyIterator();
            while (baseIter.hasNext()) {
                ObjectIdentifier id = (ObjectIdentifier) baseIter.next();
                if (!roleACountInfo.containsKey(id))
                    roleACountInfo.put(id, new Integer(0));
            }
        }

        return roleACountInfo;
    }

    private void markAsDirty(WTCollection baseConfigs)
      throws WTException
    {
        if (baseConfigs.isEmpty()) {
            return;
        }
        try {
            // Sets dirty to TRUE on every given config with one batch update filtered by their
            // ids, without loading the objects.
            UpdateBatchSpec spec = new UpdateBatchSpec();
            spec.setTarget(new ClassTableExpression(EPMAsStoredConfig.class));
            spec.setWhere(EPMQueryHelper.buildExpression(EPMAsStoredConfig.class,
                                                         "thePersistInfo.theObjectIdentifier.id",
                                                         EPMQueryHelper.extractIds(baseConfigs)));
            UpdateColumnExpression[] updateColumns = new UpdateColumnExpression[1];
            ClassAttribute dirty = new ClassAttribute(EPMAsStoredConfig.class, "dirty");
            updateColumns[0] = new UpdateColumnExpression(dirty, new ConstantExpression(Boolean.TRUE));
            spec.setUpdateColumns(updateColumns);
            PersistenceServerHelper.manager.execute(spec);
        }
        catch (WTPropertyVetoException ve) {
            throw new WTException(ve);
        }
    }

    private WTValuedMap getLatestIterations(WTValuedMap versions)
        throws WTException
    {
        // Groups the predecessor branch references by iteration class, since each query below
        // targets exactly one class.
        Map<Class<?>, WTSet> classMap = sortByClass(versions);
        WTSet temp = new WTHashSet(versions.size());
        for (Map.Entry<Class<?>, WTSet> entry : classMap.entrySet())
            temp.addAll(getLatestIterations((WTCollection) entry.getValue(), (Class) entry.getKey()));

        // Re-keys the found iterations by version identifier, so callers can look up the latest
        // iteration of a version.
        WTValuedHashMap result = new WTValuedHashMap(temp.size());
        Iterator iter = temp.persistableIterator();
        while (iter.hasNext()) {
            Iterated it = (Iterated) iter.next();
            result.put(getVersionId(it), it);
        }

        return result;
    }

    private WTSet getLatestIterations(WTCollection versions, Class<?> clazz)
        throws WTException
    {
        // Selects iterations of exactly clazz (descendant query off) that lie on the given
        // branches and match the latest-iteration condition.
        QuerySpec spec = new QuerySpec(clazz);
        spec.appendWhere(EPMQueryHelper.buildExpression(clazz, "iterationInfo.branchId",
                                                        EPMQueryHelper.extractIds(versions)),
                                                        new int[] {0});
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(clazz, true), new int[] {0});
        try {
            spec.setDescendantQuery(false);
        }
        catch (WTPropertyVetoException ve) {
            throw new WTException(ve);
        }

        WTHashSet result = new WTHashSet();
        PersistenceServerHelper.manager.query(spec, result);
        return result;
    }

    private void deleteAsPublished()
        throws WTException
    {
        // Only EPMDocument iterations owned by this application type whose version was recorded in
        // deletedVersions are considered.
        EPMApplicationType type = EPMApplicationType.toEPMApplicationType("PROINTRALINKGATEWAY");
        WTSet iterations = new WTHashSet();
        Collection<Iterated> deletes = (Collection<Iterated>) deletedDocuments.objects();
        Iterator<Iterated> iter = deletes.iterator();

        while (iter.hasNext()) {
            Iterated it = iter.next();
            if (it instanceof EPMDocument) {
                EPMDocument doc = (EPMDocument) it;
                if (type.equals(doc.getOwnerApplication()) &&
                    deletedVersions.contains(getVersionId(it))) {
                    iterations.add(it);
                }
            }
        }

        if (iterations.isEmpty())
            return;

        // Restricts the expansion to as-published baselines; the other-side collector yields those
        // configs themselves, which are then removed.
        QuerySpec asStoredSpec = new QuerySpec(EPMAsStoredConfig.class);
        asStoredSpec.appendWhere(new SearchCondition(EPMAsStoredConfig.class,
                                                     "configurationType",
                                                     "=",
                                                     EPMConfigurationType.AS_PUBLISHED), new int[] {0});
        WTSet asPublished = (WTSet) EPMSrvStructureHelper.service.expand(iterations,
                                                                         EPMAsStoredMember.class,
                                                                         "theBaseline",
                                                                         asStoredSpec,
                                                                         new NavigateCollectors.OtherSideObjects(new WTHashSet()));

        if (asPublished.isEmpty())
            return;
        PersistenceServerHelper.manager.remove(asPublished);
    }

    private WTCollection getControlBranches(WTCollection docs)
        throws WTException
    {
        // Keeps only latest iterations; if none remain, the shared empty collection is returned
        // without a call.
        WTCollection docsToUse = filterOnLatest(docs, true);
        if (docsToUse.isEmpty())
            return CollectionsHelper.EMPTY_COLLECTION;

        return VersionControlServerHelper.getControlBranches(docsToUse);
    }

    private Map<Class<?>, WTSet> sortByClass(WTValuedMap versions)
        throws WTException
    {
        Map<Class<?>, WTSet> result = new HashMap();

        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) versions.entrySet()) {
            ControlBranch br = (ControlBranch) entry.getKeyAsPersistable();
            WTReference latestIteration = entry.getValueAsReference();
            // The predecessor reference is grouped under the class of the deleted branch's branch
            // point.
            Class<?> clazz = br.getBranchPoint().getReferencedClass();
            WTSet mapEntry = (WTSet) result.get(clazz);
            if (mapEntry == null) {
                mapEntry = new WTHashSet();
                result.put(clazz, mapEntry);
            }
            mapEntry.add(latestIteration);
        }

        return result;
    }

    private WTCollection filterOnLatest(WTCollection docs, boolean latest)
        throws WTException
    {
        WTCollection result = new WTArrayList();
        // Iterates only Iterated instances; with latest true it keeps latest iterations, with
        // false it keeps the others.
        Iterator iter = docs.persistableIterator(Iterated.class, true);
        while (iter.hasNext()) {
            Iterated it = (Iterated) iter.next();
            boolean latestIteration = VersionControlHelper.isLatestIteration(it);
            if ((latestIteration && latest) ||
                (!latestIteration && !latest))
                 result.add(it);
        }

        return result;
    }

    private ObjectIdentifier getVersionId(Iterated it)
    {
        // A version is identified by its control branch identifier; this key is shared by
        // firstIterations, the deletedVersions lookups and the latest-iteration map.
        return new ObjectIdentifier(ControlBranch.class, it.getBranchIdentifier());
    }

    private ObjectIdentifier getPredecessorId(ControlBranch cb)
    {
        // Null means the branch has no predecessor version, which ends the walks in
        // findSubstitutesForVersions.
        if (cb.getPredecessorReference() == null)
            return null;
        return (ObjectIdentifier) cb.getPredecessorReference().getKey();
    }

    private ObjectIdentifier getPredecessorId(Iterated it)
    {
        // Null when the iteration info or its predecessor is missing, which ends the predecessor
        // walk in findSubstitutes.
        if ((it.getIterationInfo() == null) || (it.getIterationInfo().getPredecessor() == null))
            return null;
        return (ObjectIdentifier) it.getIterationInfo().getPredecessor().getKey();
    }
}
