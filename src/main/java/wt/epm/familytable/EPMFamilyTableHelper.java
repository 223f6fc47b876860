/*
 * Copies family tables forward as new versions or new iterations, picks which family table each
 * master should use when a workspace baseline is resolved, and finds target folders and generic
 * documents for family tables. Copying splits the input by the requested mode, builds the new
 * objects through version control, gives each one the folder of its source, and stores them in one
 * batch. Compatibility resolution fills a map from master reference to a chosen family table in
 * several passes. It collects conflicts along the way and throws after each checking pass.
 * shouldReplace is the ordering used wherever a "latest" family table is picked.
 */
package wt.epm.familytable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import wt.epm.EPMDocument;
import wt.epm.conflict.EPMErrorType;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMResource;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMCheckinDataContainer;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.sandbox.IOPState;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.services.ServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.baseline.Baseline;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * Static helper with no instance state. Its only persisted content is a format id: writeExternal
 * writes EXTERNALIZATION_VERSION_UID and readExternal checks it. The static methods do all the
 * family-table work, and most of them call version-control, folder and persistence services in
 * batches so that one store covers many objects.
 */
@SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
public class EPMFamilyTableHelper implements Externalizable {
    private static final String RESOURCE = "wt.epm.familytable.familytableResource";
    private static final String CLASSNAME = EPMFamilyTableHelper.class.getName();

    // Looked up once, when the class is initialized. getCompatibleFamilyTables asks it for the
    // candidate family tables of each master.
    public static final EPMFamilyTableManager manager = (EPMFamilyTableManager) ServiceFactory.getService(EPMFamilyTableManager.class);

    // Covers Java serialization of the class itself. The id that readExternal checks is
    // EXTERNALIZATION_VERSION_UID.
    static final long serialVersionUID = 1;
    // The format id that writeExternal writes. readVersion accepts it as the current format.
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    // An older format id that readOldVersion still accepts. No fields are read for it, because the
    // current format carries no fields either.
    protected static final long OLD_FORMAT_VERSION_UID = 7920921620070116111L;
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final String PROJECT2 = "'wt.projmgmt.admin.Project2'";

    private static final boolean isAllFTsInSystemCabinet = true;

    // Result entry of getCompatibleFamilyTables: the family table chosen for a master, plus the
    // matching family table found in the baseline, if there is one. When isInBaseline is true and
    // no separate baseline table is given, the chosen table also stands as the baseline table.
    public static class FamilyTableAndFlags {
        private EPMSepFamilyTable m_ft;
        private boolean m_isInBaseline;
        private EPMSepFamilyTable m_ftFromBL;

        public FamilyTableAndFlags(EPMSepFamilyTable ft, boolean isInBaseline) {
            this(ft, (EPMSepFamilyTable) null, isInBaseline);
        }

        /**
         * If ftFromBL is null and isInBaseline is true, m_ft is copied into m_ftFromBL. So
         * getFamilyTableFromBaseline never returns null for an entry that is flagged as in the
         * baseline.
         */
        public FamilyTableAndFlags(EPMSepFamilyTable ft, EPMSepFamilyTable ftFromBL, boolean isInBaseline) {
            this.m_ft = ft;
            this.m_ftFromBL = ftFromBL;
            this.m_isInBaseline = isInBaseline;
            if ((this.m_ftFromBL == null) && (this.m_isInBaseline)) {
                this.m_ftFromBL = this.m_ft;
            }
        }

        public EPMSepFamilyTable getFamilyTable() {
            return this.m_ft;
        }

        public EPMSepFamilyTable getFamilyTableFromBaseline() {
            return this.m_ftFromBL;
        }

        public boolean isInBaseline() {
            return this.m_isInBaseline;
        }

        /**
         * Recomputes the flag from equality with the chosen table: passing a different object
         * turns isInBaseline off. The argument must be non-null, because equals is called on it.
         */
        public void setFamilyTableFromBaseline(EPMSepFamilyTable ftFromBaseline) {
            this.m_ftFromBL = ftFromBaseline;
            this.m_isInBaseline = this.m_ftFromBL.equals(this.m_ft);
        }
    }

    // Chooses how copyForwardFamilyTables copies each source. NEVER always makes a new iteration.
    // IF_NONLATEST makes a new version only for sources that are not the latest iteration. ALLWAYS
    // always makes a new version.
    public static enum CreateNewVesionInsteadOfNewIteration{
        NEVER, IF_NONLATEST, ALLWAYS
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long externalizationVersionUID = input.readLong();
        readVersion(this, input, externalizationVersionUID, false, false);
    }

    // Returns true for both accepted formats. The old format is accepted, and when the stream is a
    // PDSObjectInput a rewrite of the stored blob in the current format is also requested. Any
    // other id throws InvalidClassException from readOldVersion.
    protected boolean readVersion(EPMFamilyTableHelper obj, ObjectInput input, long externalizationVersionUID, boolean calledFromExternalizable, boolean blobbed) throws IOException, ClassNotFoundException {
        boolean similarObject = true;

        if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
            similarObject = readVersion957977401221134810L(input, externalizationVersionUID, blobbed);
            return similarObject;
        }
        similarObject = readOldVersion(input, externalizationVersionUID, calledFromExternalizable, blobbed);
        if ((input instanceof PDSObjectInput)) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return similarObject;
    }

    private boolean readOldVersion(ObjectInput input, long externalizationVersionUID, boolean calledFromExternalizable, boolean blobbed) throws IOException, ClassNotFoundException {
        boolean similarObject = true;

        if (externalizationVersionUID == OLD_FORMAT_VERSION_UID) {
            return similarObject;
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long externalizationVersionUID, boolean blobbed) throws IOException, ClassNotFoundException {
        boolean similarObject = true;
        return similarObject;
    }

    // Single-object form of copyForwardFamilyTables. The result is looked up by the original
    // object, because the batch map is keyed from each source to its copy.
    public static EPMFamilyTable copyForwardFamilyTable(EPMFamilyTable aFamilyTable, CreateNewVesionInsteadOfNewIteration createNewVesionInsteadOfNewIteration) throws WTException {
        WTArrayList wtCol = new WTArrayList();
        wtCol.add(aFamilyTable);
        WTValuedMap map = copyForwardFamilyTables(wtCol, createNewVesionInsteadOfNewIteration);
        return (EPMFamilyTable) map.getPersistable(aFamilyTable);
    }

    // Returns a map from each source family table to its new copy. An empty input gives an empty
    // map. Sources are split by mode; for example, with IF_NONLATEST a source at iteration 3 whose
    // latest is 5 goes to createNewFTVersions, and a source that is the latest goes to
    // createNewFTIterations. The two result maps are then merged.
    public static WTValuedMap copyForwardFamilyTables(WTCollection originFamilyTables, CreateNewVesionInsteadOfNewIteration createNewVesionInsteadOfNewIteration) throws WTException {
        WTValuedMap newFamilyTables = new WTValuedHashMap();

        if (!originFamilyTables.isEmpty()) {
            FolderHelper.service.getCabinetBasedToFolderMap(originFamilyTables);

            WTCollection ftToNewVersion = new WTArrayList();
            WTCollection ftToNewIterations = new WTHashSet();

            // Each element is cast to EPMSepFamilyTable, so the input may hold only that type.
            for (Iterator iter = originFamilyTables.persistableIterator(); iter.hasNext();) {
                EPMSepFamilyTable aFamilyTable = (EPMSepFamilyTable) iter.next();
                if ((createNewVesionInsteadOfNewIteration == CreateNewVesionInsteadOfNewIteration.ALLWAYS) || ((createNewVesionInsteadOfNewIteration == CreateNewVesionInsteadOfNewIteration.IF_NONLATEST) &&
                        (!VersionControlHelper.isLatestIteration(aFamilyTable)))) {
                    ftToNewVersion.add(aFamilyTable);
                } else {
                    ftToNewIterations.add(aFamilyTable);
                }
            }

            if (!ftToNewVersion.isEmpty()) {
                WTValuedMap createNewFamiltyTableVersions = createNewFTVersions(ftToNewVersion);
                if ((createNewFamiltyTableVersions != null) && (!createNewFamiltyTableVersions.isEmpty())) {
                    newFamilyTables.putAll(createNewFamiltyTableVersions);
                }
            }

            if (!ftToNewIterations.isEmpty()) {
                WTValuedMap createNewFamiltyTableIterations = createNewFTIterations(ftToNewIterations, true);
                if ((createNewFamiltyTableIterations != null) && (!createNewFamiltyTableIterations.isEmpty())) {
                    newFamilyTables.putAll(createNewFamiltyTableIterations);
                }
            }
        }
        return newFamilyTables;
    }

    // Builds new versions and returns a map from each source to its new object. Revisable sources
    // go through newVersions in one batch. Non-revisable ones get a one-off version each. Nothing
    // is stored until every source has been checked, so one source in a project container aborts
    // the whole batch with no writes.
    protected static WTValuedMap createNewFTVersions(WTCollection ftToNewVersion)
            throws WTException {
        WTValuedMap newFamilyTables = new WTValuedHashMap();
        WTValuedHashMap oneOffFamilyTables = new WTValuedHashMap();
        try {

            if (!ftToNewVersion.isEmpty()) {
                WTCollection versionTargets = new WTArrayList();

                WTCollection versionTargetsAllowIterationsLink = new WTHashSet();
                for (Iterator iter = ftToNewVersion.persistableIterator(); iter.hasNext();) {
                    EPMSepFamilyTable villain = (EPMSepFamilyTable) iter.next();

                    // Family tables in a project container cannot be versioned here. The exception
                    // names the offending table by its display identity.
                    if (EPMContainerHelper.inProject(villain)) {
                        Object[] objs = {IdentityFactory.getDisplayIdentity(villain)};
                        throw new WTException("wt.epm.util.EPMResource",
                                EPMResource.FAMILY_TABLE_IN_PROJECT, objs);
                    }

                    if (!VersionControlHelper.service.isRevisable(villain,
                            false)) {
                        // A one-off copy is both a store target and the value for its source in
                        // the result map, so callers see one mapping per source whichever path was
                        // taken.
                        OneOffVersioned aOneOffCopy = VersionControlHelper.service.newOneOffVersion(villain);

                        versionTargets.add(aOneOffCopy);
                        oneOffFamilyTables.put(villain, aOneOffCopy);
                    } else {
                        versionTargetsAllowIterationsLink.add(villain);
                    }

                }

                if (!versionTargetsAllowIterationsLink.isEmpty()) {
                    // The returned map already pairs each source with its new version. Its values
                    // are added to the store targets next to any one-off copies.
                    newFamilyTables = VersionControlHelper.service.newVersions(versionTargetsAllowIterationsLink, true);

                    versionTargets.addAll(newFamilyTables.values());
                    if (!oneOffFamilyTables.isEmpty()) {
                        Set set = oneOffFamilyTables.entrySet();
                        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)set) {
                            // One-off pairs are merged into the newVersions result, so the final
                            // map covers all sources.
                            newFamilyTables.put(entry.getKeyAsPersistable(), entry.getValueAsPersistable());
                        }

                    }

                } else {
                    newFamilyTables = oneOffFamilyTables;
                }

                // Folders are assigned before the store, so the new objects are persisted with the
                // same folder as their sources.
                assignLocationFromOldToNew(newFamilyTables);

                // One store for both the new versions and the one-off copies.
                PersistenceHelper.manager.store(versionTargets);
            }

            return newFamilyTables;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // Creates new iterations and returns a map from each source to its new iteration. When a
    // source is not the latest iteration, the current latest is superseded instead, and the new
    // object is then renumbered and linked back to the source. For example, with source at
    // iteration 2 and latest at 5, the new object gets the id that follows 5 and is derived from
    // iteration 2.
    protected static WTValuedMap createNewFTIterations(WTCollection ftToNewIterations, boolean copyFamilyTables) throws WTException {
        WTValuedMap newFamilyTables = new WTValuedHashMap();
        try {
            if (!ftToNewIterations.isEmpty()) {
                // Must come before newIterations: any checked-out latest iteration is turned into
                // a private checkout first.
                convertCheckedOutFTstoPrivateCheckout(ftToNewIterations);

                boolean isNotLastIterationExist = false;
                WTCollection targets = null;
                WTValuedMap iterationsMap = VersionControlHelper.service.newIterations(ftToNewIterations);
                WTValuedMap superseddedToNew = new WTValuedHashMap();
                WTValuedMap newToOldLatest = new WTValuedHashMap();

                Set set = iterationsMap.entrySet();
                for (Iterator entryIterator = set.iterator(); entryIterator.hasNext(); ) {
                    Object entry = entryIterator.next();
                    WTReference value = ((WTValuedMap.WTValuedEntry) entry).getValueAsReference();
                    EPMSepFamilyTable oldInterationsLink = (EPMSepFamilyTable) ((WTValuedMap.WTValuedEntry)entry).getKeyAsPersistable();
                    if (!VersionControlHelper.isLatestIteration(oldInterationsLink)) {
                        isNotLastIterationExist = true;
                        EPMSepFamilyTable lastIterationOfIterationsLinkAlreadyUsed = (EPMSepFamilyTable) VersionControlHelper.getLatestIteration(oldInterationsLink,
                                false);

                        // Supersede runs against the latest iteration, because only the latest can
                        // be superseded. newToOldLatest keeps the way back to the real source so
                        // the result can be re-keyed afterwards.
                        superseddedToNew.put(lastIterationOfIterationsLinkAlreadyUsed, value);
                        newToOldLatest.put(oldInterationsLink, lastIterationOfIterationsLinkAlreadyUsed);
                    } else {
                        superseddedToNew.put(oldInterationsLink, value);
                    }
                }

                // The returned map is keyed by the superseded objects, which are latest
                // iterations, not necessarily the callers' sources.
                newFamilyTables = VersionControlHelper.service.supersede(superseddedToNew);

                Set setEntr = newToOldLatest.entrySet();
                for (Iterator entryIterator = setEntr.iterator(); entryIterator.hasNext(); ) {
                    Object rvsEntry = entryIterator.next();
                    EPMSepFamilyTable oldLink = (EPMSepFamilyTable) ((WTValuedMap.WTValuedEntry)rvsEntry).getKeyAsPersistable();
                    EPMSepFamilyTable oldLatest = (EPMSepFamilyTable) ((WTValuedMap.WTValuedEntry)rvsEntry).getValueAsPersistable();
                    // The new object is found under the latest iteration it superseded. It then
                    // gets the next iteration id after that latest, and its derived-from points to
                    // the true source.
                    EPMSepFamilyTable newFT = (EPMSepFamilyTable) newFamilyTables.getPersistable(oldLatest);
                    VersionControlHelper.setIterationIdentifier(newFT,
                            VersionControlHelper.nextIterationId(oldLatest));
                    VersionControlHelper.setDerivedFrom(newFT,
                            ObjectReference.newObjectReference(oldLink));

                    // Re-keys the entry from the superseded latest to the caller's source, so the
                    // returned map always uses the input objects as keys.
                    newFamilyTables.remove(oldLatest);
                    newFamilyTables.put(oldLink, newFT);
                }

                // wtValues is taken after re-keying, so it holds exactly the new iterations that
                // will be stored.
                targets = newFamilyTables.wtValues();

                assignLocationFromOldToNew(newFamilyTables);

                Stack dataBeansStack = null;
                EPMNewFTIterationDataContainer dataBean = null;
                // The data container is needed only when copying is requested and at least one
                // source was not the latest. It is pushed onto a per-MethodContext stack under its
                // class key, so code that runs during the store can find it. An existing stack is
                // reused so nested calls stack their containers.
                if ((copyFamilyTables) && (isNotLastIterationExist)) {
                    dataBeansStack = (Stack) wt.method.MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
                    if (dataBeansStack == null) {
                        dataBeansStack = new Stack();
                    }
                    dataBean = new EPMNewFTIterationDataContainer(ftToNewIterations, null, EPMNewFTIterationDataContainer.MODE_UNKNOWN);
                    dataBeansStack.push(dataBean);
                    MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, dataBeansStack);
                }
                try {
                    PersistenceHelper.manager.store(targets);

                    // Whether copying is needed is decided only after the store, from what the
                    // container recorded while the store was running.
                    if ((dataBean != null) && (dataBeansStack != null)) {
                        if (dataBean.isNeedToCopyFamilyTables()) {
                            dataBean.copyFamilyTables();
                        }
                    }
                } finally {
                    if ((dataBean != null) && (dataBeansStack != null)) {
                        // The container is popped even when no copy was needed. Otherwise a stale
                        // entry would leak to later stores in the same context. It is also popped
                        // if store throws.
                        dataBeansStack.remove(dataBean);
                    }
                }
            }

            return newFamilyTables;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // For each source-to-new pair, gives the new object the folder of its source. Sources that are
    // not Foldered, or that have no folder, are skipped. FolderHelper.assignLocations is called
    // only when at least one folder was found. Callers run this before storing the new objects.
    private static void assignLocationFromOldToNew(WTValuedMap newFamilyTables) throws WTException {
        WTValuedMap newToLoc = new WTValuedHashMap();

        Set setx = newFamilyTables.entrySet();
        for (Iterator node = setx.iterator(); node.hasNext(); ) {
            Object rvsEntry = node.next();
            Persistable oldLink = ((WTValuedMap.WTValuedEntry)rvsEntry).getKeyAsPersistable();
            Persistable newFT = ((WTValuedMap.WTValuedEntry)rvsEntry).getValueAsPersistable();
            if ((oldLink instanceof Foldered)) {
                Folder folder = ((Foldered) oldLink).getFolderingInfo().getFolder();
                if (folder != null) {
                    newToLoc.put(newFT, folder);
                }
            }
        }
        if ((newToLoc != null) && (!newToLoc.isEmpty())) {
            FolderHelper.assignLocations(newToLoc);
        }
    }

    // Turns every checked-out latest iteration of the given family tables into a private checkout.
    // For a non-latest source, the latest iteration is fetched first. Access enforcement is
    // switched off for the whole loop and restored to its earlier value in finally, including when
    // an exception is thrown.
    private static void convertCheckedOutFTstoPrivateCheckout(WTCollection ftToNewIterations) throws WTException {
        boolean originalAccessEnforcedSetting = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator iter = ftToNewIterations.persistableIterator(); iter.hasNext();) {
                EPMSepFamilyTable aLink = (EPMSepFamilyTable) iter.next();
                EPMSepFamilyTable aLatestIter = aLink;
                if (!aLatestIter.isLatestIteration()) {
                    aLatestIter = (EPMSepFamilyTable) VersionControlHelper.service.getLatestIteration(aLatestIter, false);
                }
                if (WorkInProgressHelper.isCheckedOut(aLatestIter)) {
                    // The conversion is done on the working copy, not on the checked-in original.
                    EPMSepFamilyTable aWorkableFT = (EPMSepFamilyTable) WorkInProgressHelper.service.workingCopyOf(aLatestIter);

                    WorkInProgressHelper.service.convertCheckout(aWorkableFT, true, WorkInProgressState.PRIVATE_WORKING);
                }
            }
            SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcedSetting);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcedSetting);
        }
    }

    // Same as the full form with allowWorkingCopyFTs set to false, so working copies are not
    // picked as the latest candidate when a baseline is given.
    public static WTKeyedMap getCompatibleFamilyTables(Baseline baseline, Collection baselineOwnersDependencies,
                                                       Collection ownersDependencyMasters, WTContainer targetContainer, Object osdService)
            throws WTException {
        return getCompatibleFamilyTables(baseline, baselineOwnersDependencies, ownersDependencyMasters, targetContainer, false, osdService);
    }

    // Returns a map from family table master reference to a FamilyTableAndFlags. A master whose
    // candidates were all skipped as working copies keeps the nullVal sentinel. Masters with no
    // candidates at all, or with clashing dependencies, are collected as conflicts and thrown
    // after each checking pass. A null or empty candidate map gives an empty result. Conflict
    // messages need the workspace name, so baseline must be an EPMCheckpoint when a conflict
    // occurs.
    public static WTKeyedMap getCompatibleFamilyTables(Baseline baseline, Collection baselineOwnersDependencies, Collection ownersDependencyMasters,
                                                       WTContainer targetContainer, boolean allowWorkingCopyFTs, Object osdService)
            throws WTException {
        // A private sentinel meaning "master has candidates but none is chosen yet". It is
        // compared by identity, so no real value can match it.
        Object nullVal = new Object();
        WTKeyedMap validCompatibleFamilyTables = new WTKeyedHashMap(ownersDependencyMasters.size());
        WTKeyedMap allCompatibleFamilyTables = manager.getCompatibleFamilyTables(ownersDependencyMasters, targetContainer);

        EPMNonoverridableConflicts conflictsContainer = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.DefaultException.class);
        if ((allCompatibleFamilyTables != null) && (!allCompatibleFamilyTables.isEmpty())) {
            Set entrySet = allCompatibleFamilyTables.entrySet();
            for (Iterator iter = entrySet.iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                WTReference key = (WTReference) entry.getKey();
                CompatibleFamilyTables value = (CompatibleFamilyTables) entry.getValue();
                // Masters with at least one candidate get the sentinel. Masters with none are
                // reported as conflicts naming the workspace and the master.
                if ((value != null) && (!value.getCompatibleFamilyTables().isEmpty())) {
                    validCompatibleFamilyTables.put(key, nullVal);
                } else {
                    EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) key.getObject();
                    String wsName = ((EPMCheckpoint) baseline).getAssociatedWorkspace().getName();
                    Object[] objs = {wsName, IdentityFactory.getDisplayIdentifier(master)};
                    WTMessage mgs = new WTMessage("wt.epm.util.EPMResource", "114", objs);
                    conflictsContainer.addError(EPMErrorType.INCOMPATIBLE_FT_IN_WORKASPACE, master, mgs);
                }
            }

            // Stops here if any master lacks candidates, before baseline members are looked at.
            if (conflictsContainer.isConflicts()) {
                conflictsContainer.throwException();
            }

            // First pass: a family table that is a baseline member and also a candidate for its
            // master wins, flagged as in the baseline. A baseline member that is not a candidate
            // is ignored.
            QueryResult allBaselineFTs = EPMBaselineHelper.service.getFTBaselineItems(baseline);
            while ((allBaselineFTs != null) && (allBaselineFTs.hasMoreElements())) {
                Object baselineItem = allBaselineFTs.nextElement();
                if ((baselineItem instanceof EPMSepFamilyTable)) {
                    EPMSepFamilyTable ftFromBaseline = (EPMSepFamilyTable) baselineItem;
                    ObjectReference mastReferenceFromRealFTFromBaseline = ftFromBaseline.getFamilyTableMasterReference();
                    if (validCompatibleFamilyTables.containsKey(mastReferenceFromRealFTFromBaseline)) {
                        CompatibleFamilyTables cFTs = (CompatibleFamilyTables) allCompatibleFamilyTables.get(mastReferenceFromRealFTFromBaseline);
                        if (cFTs != null) {
                            if (cFTs.getCompatibleFamilyTables().contains(ftFromBaseline)) {
                                validCompatibleFamilyTables.put(mastReferenceFromRealFTFromBaseline, new FamilyTableAndFlags(ftFromBaseline,
                                        true));
                            }
                        } else {
                            // Every key in validCompatibleFamilyTables came from
                            // allCompatibleFamilyTables, so a missing entry means the two maps
                            // disagree.
                            throw new WTException("Inner Error, this must never happened");
                        }
                    }
                }
            }

            WTCollection allRealFTsFromBaselineOfAWorkspace = new WTArrayList();
            // Second pass, over the owners' dependencies. A master with the sentinel takes the
            // dependency's family table. A master that was already chosen must match it by object
            // id, or a conflict naming both tables is added. A master missing from the map is a
            // conflict as well.
            Iterator iter = EPMHelper.persistableIterator(baselineOwnersDependencies);
            while (iter.hasNext()) {
                Object nextDep = iter.next();
                if ((nextDep instanceof EPMSepFamilyTable)) {
                    EPMSepFamilyTable exitingRealFT = (EPMSepFamilyTable) nextDep;
                    ObjectReference mastReferenceFromRealFT = exitingRealFT.getFamilyTableMasterReference();
                    Object docMaster = validCompatibleFamilyTables.get(mastReferenceFromRealFT);

                    if (docMaster == null) {
                        EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) mastReferenceFromRealFT
                                .getObject();
                        String wsName = ((EPMCheckpoint) baseline).getAssociatedWorkspace().getName();
                        Object[] objs = {wsName, IdentityFactory.getDisplayIdentifier(master)};
                        WTMessage mgs = new WTMessage("wt.epm.util.EPMResource", "114", objs);
                        conflictsContainer.addError(EPMErrorType.INCOMPATIBLE_FT_IN_WORKASPACE, master, mgs);
                    } else {
                        if (docMaster == nullVal) {
                            validCompatibleFamilyTables.put(mastReferenceFromRealFT, new FamilyTableAndFlags(exitingRealFT,
                                    false));
                            allRealFTsFromBaselineOfAWorkspace.add(exitingRealFT);
                        } else {
                            FamilyTableAndFlags familyTableInfoCompatibleOfTheDoc = (FamilyTableAndFlags) docMaster;
                            EPMSepFamilyTable compatibleFT = familyTableInfoCompatibleOfTheDoc.getFamilyTable();

                            // Matching is done by numeric object id only. The same persisted row
                            // counts as the same table even if the objects are different
                            // instances.
                            boolean fromTheSameWorkspace = PersistenceHelper.getObjectIdentifier(exitingRealFT).getId() == PersistenceHelper.getObjectIdentifier(compatibleFT).getId();

                            if (!fromTheSameWorkspace) {
                                EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) mastReferenceFromRealFT
                                        .getObject();

                                String wsName = ((EPMCheckpoint) baseline).getAssociatedWorkspace().getName();

                                Object[] objs = {wsName, compatibleFT.getName(),
                                                 exitingRealFT.getName(), master.getName()};
                                WTMessage mgs = new WTMessage("wt.epm.util.EPMResource", EPMResource.INCOMPATIBLE_FAMILY_TABLE_IN_WORKSPACE, objs);
                                conflictsContainer.addError(EPMErrorType.INCOMPATIBLE_FT_IN_WORKASPACE, master, mgs);
                            }
                        }
                    }
                }
            }

            if (conflictsContainer.isConflicts()) {
                conflictsContainer.throwException();
            }

            // Third pass: masters still holding the sentinel take their newest candidate by
            // shouldReplace. When a baseline is given and working copies are not allowed, working
            // copies are skipped. If every candidate is skipped, the sentinel stays.
            for (Iterator entryIterator = entrySet.iterator(); entryIterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                WTReference key = (WTReference) entry.getKey();
                Object docMaster = validCompatibleFamilyTables.get(key);

                if (docMaster != null) {
                    if (docMaster == nullVal) {
                        CompatibleFamilyTables cFT = (CompatibleFamilyTables) entry.getValue();
                        Iterator comptRealFTsIter = EPMHelper.persistableIterator(cFT.getCompatibleFamilyTables());
                        EPMSepFamilyTable latestCompatibleRealFT = null;

                        while (comptRealFTsIter.hasNext()) {
                            EPMSepFamilyTable comptRealFT = (EPMSepFamilyTable) comptRealFTsIter.next();
                            if ((WorkInProgressHelper.isWorkingCopy(comptRealFT)) &&
                                    (!allowWorkingCopyFTs) && (baseline != null)) {
                                continue;
                            }
                            // Replaces only when the new candidate is strictly newer, so on a tie
                            // the first candidate seen is kept.
                            if ((latestCompatibleRealFT == null) || ((comptRealFT != null) && (shouldReplace(latestCompatibleRealFT, comptRealFT)))) {
                                latestCompatibleRealFT = comptRealFT;
                            }
                        }
                        if (latestCompatibleRealFT != null) {
                            FamilyTableAndFlags compatibleFamilyTableForTheDoc = new FamilyTableAndFlags(latestCompatibleRealFT,
                                    false);

                            validCompatibleFamilyTables.put(key, compatibleFamilyTableForTheDoc);

                            allRealFTsFromBaselineOfAWorkspace.add(latestCompatibleRealFT);
                        }
                    }
                } else {
                    // Each key of entrySet was put into validCompatibleFamilyTables in the first
                    // pass, so a null here means the map was corrupted.
                    throw new WTException("Ooops, It should never happened");
                }
            }

            // Last pass: for each family table chosen outside the baseline, looks for a baseline
            // member with the same master but a different id. If one is found, it is recorded as
            // that entry's baseline table, which also clears isInBaseline because the two differ.
            if ((allRealFTsFromBaselineOfAWorkspace != null) && (!allRealFTsFromBaselineOfAWorkspace.isEmpty())) {
                String selectFTsFromBl = "select ft_from_bl  from wt.epm.familytable.EPMSepFamilyTable ft0,       wt.epm.familytable.EPMSepFamilyTable ft_from_bl,       ( ,wt.vc.baseline.BaselineMember no descendants bml, ft_from_bl)  where ft0 in (:tmpAllFTsNotFromBL)    and ft0.mid = ft_from_bl.mid and bml.aid=:baselineId and ft0.id != ft_from_bl.id";

                Query queryPrintFT = new Query(selectFTsFromBl);
                queryPrintFT.setParam("baselineId", baseline);
                queryPrintFT.setParam("tmpAllFTsNotFromBL", allRealFTsFromBaselineOfAWorkspace);

                // Each row is a baseline member that shares a master with a chosen table. Its
                // master key must already have a FamilyTableAndFlags, or the call fails.
                Collection realFTFromBaseline = queryPrintFT.executeList("ft_from_bl");
                if ((realFTFromBaseline != null) && (!realFTFromBaseline.isEmpty())) {
                    for (Iterator iterator = realFTFromBaseline.iterator(); iterator.hasNext();) {
                        EPMSepFamilyTable ftFromBaseline = (EPMSepFamilyTable) iterator.next();
                        ObjectReference mastReferenceFromRealFTFromBaseline = ftFromBaseline.getFamilyTableMasterReference();
                        FamilyTableAndFlags cFT = (FamilyTableAndFlags) validCompatibleFamilyTables.get(mastReferenceFromRealFTFromBaseline);
                        if ((cFT != null) && (!cFT.equals(nullVal))) {
                            cFT.setFamilyTableFromBaseline(ftFromBaseline);
                            validCompatibleFamilyTables.put(mastReferenceFromRealFTFromBaseline, cFT);
                        } else {
                            throw new WTException("Ooops, It should never happened");
                        }
                    }
                }

            }
        }

        return validCompatibleFamilyTables;
    }

    // Returns, for each given family table, TRUE when no other family table shares its master, and
    // FALSE otherwise. The self-join always matches a table with itself, so the first row for a
    // table marks it TRUE. Each further row for the same table, meaning another iteration or
    // version under the same master, sets it to FALSE.
    public static WTKeyedMap isFamilyTableNew(Collection familyTables) throws WTException {
        WTKeyedMap resultMap = new WTKeyedHashMap();
        Query selectAllVersions = new Query("select ft1.id, ft2.id   from wt.epm.familytable.EPMSepFamilyTable ft1,        wt.epm.familytable.EPMSepFamilyTable ft2  where ft1 in (:ids)    and ft1.mid = ft2.mid ");
        selectAllVersions.setParam("ids", EPMHelper.wrapWithPersistableIterator((WTCollection) familyTables), "ft1.id");
        Collection resultList = selectAllVersions.executeList();
        for (Iterator iter = resultList.iterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            EPMSepFamilyTable ft = (EPMSepFamilyTable) row[0];
            if (resultMap.containsKey(ft)) {
                resultMap.put(ft, Boolean.FALSE);
            } else {
                resultMap.put(ft, Boolean.TRUE);
            }
        }
        return resultMap;
    }

    public static EPMSepFamilyTable getLatestFamilyTable(Collection familyTables) throws WTException {
        return getLatestFamilyTable(familyTables, null);
    }

    // Returns the newest family table by shouldReplace, or null for an empty collection. With
    // isWorkingCopy null, every element is considered. With TRUE or FALSE, only working copies or
    // only non-working copies are. On a tie the earlier element is kept.
    public static EPMSepFamilyTable getLatestFamilyTable(Collection familyTables, Boolean isWorkingCopy) throws WTException {
        EPMSepFamilyTable actualFt = null;
        EPMSepFamilyTable compatibleRealFT = null;
        Iterator iter = EPMHelper.persistableIterator(familyTables);
        while (iter.hasNext()) {
            actualFt = (EPMSepFamilyTable) iter.next();
            if ((isWorkingCopy == null) || (isWorkingCopy.booleanValue() == WorkInProgressHelper.isWorkingCopy(actualFt))) {
                if (compatibleRealFT == null) {
                    compatibleRealFT = (EPMSepFamilyTable) actualFt;
                } else {
                    if (!shouldReplace(compatibleRealFT, actualFt)) {
                        continue;
                    }
                    compatibleRealFT = (EPMSepFamilyTable) actualFt;
                }
            }
        }

        return compatibleRealFT;
    }

    // Returns true when vcPart2 should be preferred over vcPart1, that is, when it is newer. The
    // comparison goes by version series, then one-off status and one-off series, then iteration
    // series, then creation time. When all of these are equal, vcPart2 wins only if its
    // predecessor is vcPart1. For example, A.3 against B.1 gives true because version B is later,
    // and A.2 against A.5 gives false because iteration 2 is not later than 5. If vcPart2 is
    // Versioned, vcPart1 is cast to the same type.
    static boolean shouldReplace(Iterated vcPart1, Iterated vcPart2)
            throws WTException {
        if ((vcPart2 instanceof Versioned)) {
            MultilevelSeries vid2 = ((Versioned) vcPart2).getVersionIdentifier().getSeries();
            Series vid1 = ((Versioned) vcPart1).getVersionIdentifier().getSeries();

            if (vid1.lessThan(vid2)) {
                return true;
            }
            if (!vid1.equals(vid2)) {
                return false;
            }

            if ((vcPart2 instanceof OneOffVersioned)) {
                boolean isOneOff2 = VersionControlHelper.isAOneOff((OneOffVersioned) vcPart2);
                boolean isOneOff1 = VersionControlHelper.isAOneOff((OneOffVersioned) vcPart1);
                // With equal version series, a one-off is preferred over a regular version.
                // Between two one-offs, the one-off series decides.
                if ((isOneOff2) && (!isOneOff1)) {
                    return true;
                }
                if ((isOneOff1) && (!isOneOff2)) {
                    return false;
                }
                if ((isOneOff1) && (isOneOff2)) {
                    Series oneOffVid2 = ((OneOffVersioned) vcPart2).getOneOffVersionIdentifier().getSeries();
                    Series oneOffVid1 = ((OneOffVersioned) vcPart1).getOneOffVersionIdentifier().getSeries();
                    if (oneOffVid1.lessThan(oneOffVid2)) {
                        return true;
                    }
                    if (!oneOffVid1.equals(oneOffVid2)) {
                        return false;
                    }
                }
            }
        }

        Series iid2 = vcPart2.getIterationIdentifier().getSeries();
        Series iid1 = vcPart1.getIterationIdentifier().getSeries();

        if (iid1.lessThan(iid2)) {
            return true;
        }
        if (!iid1.equals(iid2)) {
            return false;
        }

        // Creation time is the tiebreak only when the version and iteration series are identical,
        // for example two copies of the same iteration.
        Timestamp ts2 = PersistenceHelper.getCreateStamp(vcPart2);
        Timestamp ts1 = PersistenceHelper.getCreateStamp(vcPart1);
        if (ts1.before(ts2)) {
            return true;
        }
        if (ts1.after(ts2)) {
            return false;
        }

        if ((VersionControlHelper.hasPredecessor(vcPart2)) &&
                (vcPart2.getIterationInfo().getPredecessor().getObjectId().equals(PersistenceHelper.getObjectIdentifier(vcPart1)))) {
            return true;
        }
        return false;
    }

    // Keeps only the family tables whose container object id equals the id of the given container.
    // The container class is not compared. A WTCollection is walked with persistableIterator, so
    // its elements arrive as family tables rather than references.
    public static Collection getFamilyTablesFromContainer(WTContainerRef containerRef, Collection familyTables) throws WTException {
        WTHashSet result = null;
        long ownerPersistenceId = ((ObjectIdentifier) containerRef.getKey()).getId();
        Iterator iterator = null;
        if ((familyTables instanceof WTCollection)) {
            iterator = ((WTCollection) familyTables).persistableIterator();
        } else {
            iterator = familyTables.iterator();
        }
        result = new WTHashSet(familyTables.size());
        while (iterator.hasNext()) {
            EPMSepFamilyTable familyTable = (EPMSepFamilyTable) iterator.next();
            if (((ObjectIdentifier) familyTable.getContainerReference().getKey()).getId() == ownerPersistenceId) {
                result.add(familyTable);
            }
        }

        return EPMHelper.wrapWithPersistableIterator(result);
    }

    // Returns a map from family table to target folder, filled in three stages. First, a family
    // table linked to a generic document takes that document's folder. Next, for the tables still
    // open, the folder comes either from the initial-checkin data manager, when requested and a
    // workspace is given, or from the source objects in correctlyPreserved. Last, any tables still
    // open get the workspace document folder when a workspace is given.
    public static WTValuedMap getFTToTargetFolderMap(EPMWorkspace ws, Collection ftFromBaseline, boolean useCorrdnAndCHManager, WTValuedMap correctlyPreserved)
            throws WTException {
        WTValuedHashMap ftToLocs = new WTValuedHashMap();

        if ((ftFromBaseline != null) && (!ftFromBaseline.isEmpty())) {
            WTHashSet existingFT = new WTHashSet(ftFromBaseline.size());
            existingFT.addAll(ftFromBaseline);

            Query getFTAndDocsInfo = null;
            // Pairs each family table with a document whose familyTableStatus is 2. Either both
            // are in the same project container, or neither is in any project container, so
            // project tables never pick up documents from other containers.
            String getFTAndDocsIDsQuery = "select ft.id,g.id   from (wt.epm.EPMDocument g,           wt.epm.structure.EPMContainedIn l,             wt.epm.familytable.EPMSepFamilyTable ft)   where ft in (:fts) and      (         ( g.containerReference.key.classname= " +
                    "'wt.projmgmt.admin.Project2'" + " and           ft.containerReference.key.classname= " + "'wt.projmgmt.admin.Project2'" + " and           ft.containerReference.key.id=g.containerReference.key.id            ) or (                             g.containerReference.key.classname!=" +
                    "'wt.projmgmt.admin.Project2'" + " and           ft.containerReference.key.classname!=" + "'wt.projmgmt.admin.Project2'" + "        )                       )  and     g.familyTableStatus = 2";

            getFTAndDocsInfo = new Query(getFTAndDocsIDsQuery);

            getFTAndDocsInfo.setParam("fts", ftFromBaseline);
            Map mp = getFTAndDocsInfo.execute("ft.id", "g.id");
            if ((mp != null) && (!mp.isEmpty())) {
                WTCollection ftColForDocRequest = new WTHashSet(mp.size());
                ObjectIdentifier documentOID = null;
                Collection docsIDs = mp.values();
                for (Iterator iter = docsIDs.iterator(); iter.hasNext();) {
                    Number ibd = (Number) iter.next();
                    documentOID = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ibd.longValue());
                    ftColForDocRequest.add(documentOID);
                }

                WTValuedMap docCabToFolder = FolderHelper.service.getCabinetBasedToFolderMap(ftColForDocRequest);

                Set mpSet = mp.entrySet();
                for (Iterator iterator = mpSet.iterator(); iterator.hasNext(); ) {
                    Object IDs = iterator.next();
                    Number ftLongID = (Number) ((Map.Entry) IDs).getKey();
                    ObjectIdentifier ftOID = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ftLongID.longValue());
                    // A table is taken off the open list once it has a linked document, even if
                    // that document has no folder, so it never reaches the later fallbacks.
                    existingFT.remove(ftOID);
                    Number ibd = (Number) ((Map.Entry) IDs).getValue();
                    ObjectIdentifier docOID = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ibd.longValue());
                    Folder folder = (Folder) docCabToFolder.getPersistable(docOID);
                    if (folder != null) {
                        ftToLocs.put(ftOID, folder);
                    }

                }

            }

            if ((existingFT != null) && (!existingFT.isEmpty())) {
                if ((useCorrdnAndCHManager) && (ws != null)) {
                    WTKeyedMap objToCabFolderMap = EPMCheckinDataContainer.callGetTargetLocationOnInitialCheckinDataManager(ws, existingFT);
                    Collection mappedObjects = objToCabFolderMap.wtKeySet();
                    for (Iterator iter = mappedObjects.iterator(); iter.hasNext();) {
                        Object nextIterStep = iter.next();
                        Folder folder = (Folder) objToCabFolderMap.get(nextIterStep);

                        // A folder equal to the workspace folder is not taken. The table stays
                        // open and ends up in the workspace document folder.
                        if ((folder != null) && (!ws.getFolder().equals(folder))) {
                            ftToLocs.put(nextIterStep, folder);
                            existingFT.remove(nextIterStep);
                        }
                    }

                } else if ((correctlyPreserved != null) && (!correctlyPreserved.isEmpty())) {
                    Persistable sourceObject;
                    Persistable familyTable;
                    Folder theFolder;
                    Collection existingLinkEntrySet = correctlyPreserved.entrySet();
                    for (Iterator iterator2 = existingLinkEntrySet.iterator(); iterator2.hasNext(); ) {
                        Object ftDocpair = iterator2.next();
                        sourceObject = ((WTValuedMap.WTValuedEntry) ftDocpair).getKeyAsPersistable();
                        familyTable = ((WTValuedMap.WTValuedEntry) ftDocpair).getValueAsPersistable();
                        // correctlyPreserved maps a source object to its family table. The
                        // source's folder is used only for tables still open and only when the
                        // source is Foldered and has a folder.
                        if ((existingFT.contains(familyTable)) && ((sourceObject instanceof Foldered))) {
                            theFolder = ((Foldered) sourceObject).getFolderingInfo().getFolder();
                            if (theFolder != null) {
                                ftToLocs.put(familyTable, theFolder);
                                existingFT.remove(familyTable);
                            }
                        }
                    }
                }

                if ((ws != null) && (existingFT != null) && (!existingFT.isEmpty())) {
                    Folder theFolder = ws.getDocFolder();
                    Iterator docIter = existingFT.persistableIterator(EPMSepFamilyTable.class, false);
                    while (docIter.hasNext()) {
                        EPMSepFamilyTable familyTable = (EPMSepFamilyTable) docIter.next();
                        ftToLocs.put(familyTable, theFolder);
                    }
                }
            }
        }
        return ftToLocs;
    }

    // Finds, for one master, the latest checked-in family tables linked to a document whose
    // familyTableStatus is 2. It returns a map from family table id to document id. It searches
    // the given container first, and only if nothing is found there does it search other
    // containers that are not project containers. Only latest iterations are included; checkout
    // states WORKING, TO_DELETED and TO_CHECKED_IN are excluded, and only terminal interop state
    // is allowed.
    public static WTValuedMap getLatestFTFsGenericPairsFromClosestContainerScope(EPMFamilyTableMaster ftm,
                                                                                 WTContainerRef containerRef) throws WTException {
        WTValuedHashMap ftLinksFromSpecificContainer = new WTValuedHashMap();
        String[] scopeSubQueries = {"f.containerReference.key.id=:containerId ", "(f.containerReference.key.id!=:containerId and f.containerReference.key.classname!=" + "'wt.projmgmt.admin.Project2'" + ")"};

        long containerId = ((ObjectIdentifier) containerRef.getKey()).getId();
        long ftmMid = ftm.getPersistInfo().getObjectIdentifier().getId();

        String queryLatestIterations = "select f.id,g.id  from (wt.epm.EPMDocument g,          wt.epm.structure.EPMContainedIn cl,             wt.epm.familytable.EPMSepFamilyTable f ),        (wt.epm.familytable.EPMSepFamilyTableMaster fm,                 wt.epm.familytable.EPMFamilyTableMasterFamilyTableLink ml, f)  where  fm.id=:masterId and g.familyTableStatus = 2 and         f.iterationInfo.latest=true and         f.checkoutInfo.state NOT IN (:working,:to_deleted,:to_checkin ) and         f.interopInfo.iopState=:terminated and ";

        // Both conditions matter: the loop stops after the first scope that gives any result, so a
        // match in the given container hides matches elsewhere.
        for (int scopeSubQueryNumber = 0; (scopeSubQueryNumber < 2) && (ftLinksFromSpecificContainer
                .isEmpty()); scopeSubQueryNumber++) {
            String currentQuery = queryLatestIterations + scopeSubQueries[scopeSubQueryNumber];

            Query qry = new Query(currentQuery);
            qry.setParam("masterId", Long.valueOf(ftmMid));
            qry.setParam("containerId", Long.valueOf(containerId));
            qry.setParam("terminated", IOPState.IOP_TERMINAL.toString());
            qry.setParam("working", WorkInProgressState.WORKING.toString());
            qry.setParam("to_deleted", WorkInProgressState.TO_DELETED.toString());
            qry.setParam("private_to_deleted", WorkInProgressState.PRIVATE_TO_DELETED.toString());
            qry.setParam("to_checkin", WorkInProgressState.TO_CHECKED_IN.toString());

            Map mp = null;

            mp = qry.execute("f.id", "g.id");

            if ((mp != null) && (!mp.isEmpty())) {
                Set entries = mp.entrySet();
                for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                    Object linkEntry = iter.next();
                    Number mValue = (Number) ((Map.Entry) linkEntry).getKey();
                    ObjectIdentifier ftOID = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, mValue.longValue());

                    Number docNumber = (Number) ((Map.Entry) linkEntry).getValue();
                    ObjectIdentifier docOID = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, docNumber.longValue());
                    ftLinksFromSpecificContainer.put(ftOID, docOID);
                }
            }

        }

        return ftLinksFromSpecificContainer;
    }
}
