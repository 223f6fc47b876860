package wt.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.epm.util.EPMResource;

public class StandardVersionControlService extends StandardManager implements VersionControlService {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardVersionControlService.class.getName();

    public static final String SB_CHECKIN_IGNORE_KEY = CLASSNAME + ".sbCheckinIgnore";
    public static final String SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = CLASSNAME + ".controlBranchCreateIgnore";
    public static final String SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY = CLASSNAME + ".signalPersistenceOfIgnore";

    private static final String MASTER_ID = Iterated.MASTER_REFERENCE + ".key.id";
    private static final String BRANCH_ID = Iterated.ITERATION_INFO + "." + IterationInfo.BRANCH_ID;
    private static final String NEW_BRANCHES_KEY = CLASSNAME + ".newBranches";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    protected void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection targets = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
                if (targets.containsInstance(Iterated.class)) {
                    createControlBranches(targets.subCollection(Iterated.class));
                }
            }
        }, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection targets = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
                if (!targets.containsInstance(Iterated.class)) {
                    return;
                }
                Set newBranches = (Set) Transaction.getCurrentTransaction().getLocalMap().remove(NEW_BRANCHES_KEY);
                WTCollection newVersions = new WTArrayList();
                WTCollection newIterations = new WTArrayList();
                for (Iterator iter = targets.subCollection(Iterated.class).persistableIterator(); iter.hasNext();) {
                    Iterated iteration = (Iterated) iter.next();
                    if (iteration instanceof Versioned && newBranches != null && newBranches.contains(iteration)) {
                        newVersions.add(iteration);
                    }
                    if (iteration.getIterationInfo() != null && iteration.getIterationInfo().getPredecessor() != null) {
                        newIterations.add(iteration);
                    }
                }
                if (!newVersions.isEmpty()) {
                    VersionControlServiceEvent newVersion = new VersionControlServiceEvent(VersionControlServiceEvent.NEW_VERSION, newVersions);
                    getManagerService().dispatchVetoableMultiObjectEvent(newVersion, newVersion.getEventKey());
                }
                if (!newIterations.isEmpty()) {
                    VersionControlServiceEvent newIteration = new VersionControlServiceEvent(VersionControlServiceEvent.NEW_ITERATION, newIterations);
                    getManagerService().dispatchVetoableMultiObjectEvent(newIteration, newIteration.getEventKey());
                }
            }
        }, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));
    }

    private void createControlBranches(WTCollection iterations) throws WTException, WTPropertyVetoException {
        WTCollection ignored = Transaction.containsKeyInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false)
                ? (WTCollection) Transaction.getInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false) : null;
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            if (iteration.getIterationInfo() == null) {
                iteration.setIterationInfo(IterationInfo.newIterationInfo());
            }
            if (iteration.getIterationInfo().getCreator() == null) {
                iteration.getIterationInfo().setCreator(SessionHelper.manager.getPrincipalReference());
                iteration.getIterationInfo().setModifier(iteration.getIterationInfo().getCreator());
            }
            if ((ignored != null && ignored.contains(iteration)) || (iteration.getIterationInfo() != null && iteration.getIterationInfo().getBranchId() != 0)) {
                continue;
            }
            Mastered master = iteration.getMaster();
            if (master != null && !PersistenceHelper.isPersistent(master)) {
                if (master instanceof WTContained && iteration instanceof WTContained && ((WTContained) master).getContainerReference() == null) {
                    ((WTContained) master).setContainerReference(((WTContained) iteration).getContainerReference());
                }
                PersistenceHelper.manager.store(master);
            }
            if (VersionControlHelper.getIterationIdentifier(iteration) == null) {
                VersionControlHelper.setIterationIdentifier(iteration, IterationIdentifier.newIterationIdentifier());
            }
            if (iteration instanceof Versioned && VersionControlHelper.getVersionIdentifier((Versioned) iteration) == null) {
                VersionControlHelper.setVersionIdentifier((Versioned) iteration, VersionIdentifier.newVersionIdentifier());
            }
            ControlBranch branch = new ControlBranch();
            branch.setBranchPoint(iteration.getIterationInfo().getPredecessor());
            branch.setUntrustedBusinessFields(iteration);
            if (branch.getBranchPoint() != null && branch.getBranchPoint().getObject() instanceof Iterated) {
                branch.setPredecessorReference(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ControlBranch.class,
                        ((Iterated) branch.getBranchPoint().getObject()).getIterationInfo().getBranchId())));
            }
            branch = (ControlBranch) PersistenceHelper.manager.store(branch);
            iteration.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
            Map localMap = Transaction.getCurrentTransaction().getLocalMap();
            if (!localMap.containsKey(NEW_BRANCHES_KEY)) {
                localMap.put(NEW_BRANCHES_KEY, Collections.newSetFromMap(new IdentityHashMap()));
            }
            ((Set) localMap.get(NEW_BRANCHES_KEY)).add(iteration);
            if (iteration.getIterationInfo().getDerivedFrom() == null) {
                iteration.getIterationInfo().setDerivedFrom(ObjectReference.newObjectReference());
            }
        }
    }

    public static StandardVersionControlService newStandardVersionControlService() throws WTException {
        StandardVersionControlService instance = new StandardVersionControlService();
        instance.initialize();
        return instance;
    }

    public QueryResult allVersionsOf(Mastered master) throws WTException {
        QuerySpec spec = new QuerySpec(Versioned.class);
        spec.appendWhere(new SearchCondition(Versioned.class, MASTER_ID, new long[] { PersistenceHelper.getObjectIdentifier(master).getId() }));
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(Versioned.class, true));
        spec.appendOrderBy(Versioned.class, "versionInfo.identifier.versionSortId", true);
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult allVersionsOf(Versioned version) throws WTException {
        return allVersionsOf(version.getMaster());
    }

    public Vector allVersionsFrom(Versioned version) throws WTException {
        return new Vector(allVersionsOf(version).getObjectVectorIfc().getVector());
    }

    public QueryResult allVersionsOf(WTCollection masters, Class targetClass) throws WTException {
        QuerySpec spec = new QuerySpec(targetClass);
        spec.appendWhere(new SearchCondition(targetClass, MASTER_ID, masters.toIdArray()));
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(targetClass, true));
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult allVersionsOf(WTCollection masters, boolean latestIterationsOnly) throws WTException {
        QuerySpec spec = new QuerySpec(Iterated.class);
        spec.appendWhere(new SearchCondition(Iterated.class, MASTER_ID, masters.toIdArray()));
        if (latestIterationsOnly) {
            spec.appendAnd();
            spec.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true));
        }
        return PersistenceHelper.manager.find(spec);
    }

    public void insertNodes(WTKeyedMap nodesToBranchPoints) throws WTException {
        WTArrayList nodes = new WTArrayList(nodesToBranchPoints.size());
        for (Iterator i = nodesToBranchPoints.wtKeySet().persistableIterator(); i.hasNext();) {
            Iterated node = (Iterated) i.next();
            Ufid branchPoint = (Ufid) nodesToBranchPoints.get(node);
            if (branchPoint != null) {
                Federatable predecessor = FederatableServerHelper.service.findCorrespondingObject(branchPoint);
                if (predecessor == null) {
                    throw new VersionControlException("No branch point " + branchPoint + " for " + node);
                }
                VersionControlHelper.setPredecessor(node, ObjectReference.newObjectReference(predecessor));
            }
            if (node instanceof Versioned && node.getIterationInfo().getBranchId() == 0) {
                VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned) node);
                for (QueryResult versions = allVersionsOf(node.getMaster()); versionId != null && versions.hasMoreElements();) {
                    Versioned version = (Versioned) versions.nextElement();
                    if (version != node && versionId.getValue().equals(VersionControlHelper.getVersionIdentifier(version).getValue())) {
                        node.getIterationInfo().setBranchId(version.getBranchIdentifier());
                        break;
                    }
                }
            }
            nodes.add(node);
        }
        PersistenceHelper.manager.store(nodes);
    }

    public QueryResult allIterationsOf(Mastered master) throws WTException {
        QuerySpec spec = new QuerySpec(Iterated.class);
        spec.appendWhere(new SearchCondition(Iterated.class, MASTER_ID, new long[] { PersistenceHelper.getObjectIdentifier(master).getId() }));
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult allIterationsOf(WTCollection masters, boolean latestFirst) throws WTException {
        QuerySpec spec = new QuerySpec(Iterated.class);
        spec.appendWhere(new SearchCondition(Iterated.class, MASTER_ID, masters.toIdArray()));
        QueryResult found = PersistenceHelper.manager.find(spec);
        if (!latestFirst)
            return found;
        Vector iterations = new Vector();
        while (found.hasMoreElements())
            iterations.addElement(found.nextElement());
        iterations.sort(VersionControlServerHelper.OLDEST_FIRST.reversed());
        return new QueryResult(new ObjectVector(iterations));
    }

    public wt.fc.collections.WTKeyedMap allIterationsFrom(WTCollection iterations) throws WTException {
        wt.fc.collections.WTKeyedMap result = new wt.fc.collections.WTKeyedHashMap(iterations.size());
        for (Iterator i = iterations.persistableIterator(); i.hasNext();) {
            Iterated iteration = (Iterated) i.next();
            result.put(iteration, allIterationsFrom(iteration));
        }
        return result;
    }

    public QueryResult allIterationsFrom(Iterated iteration) throws WTException {
        Vector iterations = new Vector();
        for (Iterated each = iteration; each != null; each = predecessorOf(each))
            iterations.addElement(each);
        return new QueryResult(new ObjectVector(iterations));
    }

    public QueryResult iterationsOf(Iterated iteration) throws WTException {
        Class target = iteration.getClass();
        QuerySpec spec = new QuerySpec(target);
        spec.appendWhere(new SearchCondition(target, BRANCH_ID, new long[] { iteration.getBranchIdentifier() }));
        spec.appendOrderBy(target, "thePersistInfo.createStamp", false);
        spec.appendOrderBy(target, "thePersistInfo.theObjectIdentifier.id", false);
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult iterationsOf(WTCollection iterations, Class targetClass, boolean includeMarkedForDelete) throws WTException {
        long[] branchIds = new long[iterations.size()];
        int i = 0;
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();)
            branchIds[i++] = ((Iterated) iter.next()).getBranchIdentifier();
        QuerySpec spec = new QuerySpec(targetClass);
        spec.appendWhere(new SearchCondition(targetClass, BRANCH_ID, branchIds));
        return PersistenceHelper.manager.find(spec);
    }

    public Iterated predecessorOf(Iterated iteration) throws WTException {
        IterationInfo info = iteration.getIterationInfo();
        ObjectReference predecessor = (info == null) ? null : info.getPredecessor();
        return (predecessor == null || predecessor.getKey() == null) ? null : (Iterated) predecessor.getObject();
    }

    public boolean isFirstIteration(Iterated iteration) throws WTException {
        IterationInfo info = iteration.getIterationInfo();
        return info == null || info.getPredecessor() == null || info.getPredecessor().getKey() == null;
    }

    public Iterated getLatestIteration(Iterated iteration, boolean includeMarkedForDelete) throws WTException {
        Class target = iteration.getClass();
        QuerySpec spec = new QuerySpec(target);
        spec.appendWhere(new SearchCondition(target, BRANCH_ID, new long[] { iteration.getBranchIdentifier() }));
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(target, true));
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? (Iterated) result.nextElement() : iteration;
    }

    public WTValuedMap getLatestIterations(WTCollection iterations, boolean includeMarkedForDelete) throws WTException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterations.size()));
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            result.put(iteration, getLatestIteration(iteration, includeMarkedForDelete));
        }
        return result;
    }

    public WTKeyedMap checkLatestRevisions(WTCollection versions, boolean viewSpecific) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        WTHashSet masters = new WTHashSet();
        for (Iterator iter = versions.persistableIterator(Versioned.class, true); iter.hasNext();) {
            masters.add(((Versioned) iter.next()).getMasterReference());
        }
        if (masters.isEmpty()) {
            return result;
        }
        List others = allVersionsOf(masters, true).getObjectVectorIfc().getVector();
        for (Iterator iter = versions.persistableIterator(Versioned.class, true); iter.hasNext();) {
            Versioned version = (Versioned) iter.next();
            MultilevelSeries series = VersionControlHelper.getVersionIdentifier(version).getSeriesNoClone();
            boolean latest = true;
            for (Iterator o = others.iterator(); latest && o.hasNext();) {
                Versioned other = (Versioned) o.next();
                if (!other.getMasterReference().equals(version.getMasterReference())
                        || (other instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned) other))) {
                    continue;
                }
                if (viewSpecific && version instanceof ViewManageable
                        && !Objects.equals(((ViewManageable) version).getView(), ((ViewManageable) other).getView())) {
                    continue;
                }
                latest = !series.lessThan(VersionControlHelper.getVersionIdentifier(other).getSeriesNoClone());
            }
            result.put(version, Boolean.valueOf(latest));
        }
        return result;
    }

    public Versioned newVersion(Versioned version) throws WTException, WTPropertyVetoException {
        if (version instanceof Workable && (WorkInProgressHelper.isCheckedOut((Workable) version) || WorkInProgressHelper.isWorkingCopy((Workable) version)))
            throw new VersionControlException("wt.epm.util.EPMResource", EPMResource.REVISE_CHECKED_OUT, new Object[] { ((WTObject) version).getDisplayIdentity() });
        MultilevelSeries series = VersionControlHelper.getVersionIdentifier(version).getSeries();
        series.setValueWithValidation((String) ((List) getNextReviseLabels(new WTArrayList(Collections.singleton(version)), 1).get(version)).get(0), series.getLevel().intValue());
        return newVersion(version, VersionIdentifier.newVersionIdentifier(series), IterationIdentifier.newIterationIdentifier());
    }

    public Versioned newVersion(Versioned version, VersionIdentifier versionId, IterationIdentifier iterationId) throws WTException, WTPropertyVetoException {
        Versioned copy = (Versioned) ((WTObject) version).duplicate();
        VersionControlHelper.setVersionIdentifier(copy, versionId);
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setIdentifier(iterationId);
        info.setIteratedClass(copy.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(version));
        info.setDerivedFrom(ObjectReference.newObjectReference(version));
        copy.setIterationInfo(info);
        return copy;
    }

    public Iterated newIteration(Iterated iteration) throws WTException, WTPropertyVetoException {
        Iterated copy = (Iterated) ((WTObject) iteration).duplicate();
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setBranchId(iteration.getBranchIdentifier());
        info.setIdentifier(VersionControlHelper.nextIterationId(iteration));
        info.setIteratedClass(copy.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(iteration));
        copy.setIterationInfo(info);
        return copy;
    }

    public Iterated newIteration(Iterated iteration, boolean copyAttributes) throws WTException, WTPropertyVetoException {
        if (copyAttributes)
            return newIteration(iteration);
        Iterated next;
        try {
            next = iteration.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
        next.setMasterReference(iteration.getMasterReference());
        if (next instanceof Versioned && iteration instanceof Versioned)
            VersionControlHelper.setVersionIdentifier((Versioned) next, VersionControlHelper.getVersionIdentifier((Versioned) iteration));
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setBranchId(iteration.getBranchIdentifier());
        info.setIdentifier(VersionControlHelper.nextIterationId(iteration));
        info.setIteratedClass(next.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(iteration));
        next.setIterationInfo(info);
        return next;
    }

    public Iterated appendIteration(long branchId, Iterated iteration) throws WTException, WTPropertyVetoException {
        Iterated latest = VersionControlServerHelper.getLatestIteration(branchId);
        if (latest == null)
            throw new WTException("No iteration on branch " + branchId);
        iteration.setMasterReference(latest.getMasterReference());
        if (iteration instanceof Versioned && latest instanceof Versioned)
            VersionControlHelper.setVersionIdentifier((Versioned) iteration, VersionControlHelper.getVersionIdentifier((Versioned) latest));
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setBranchId(branchId);
        info.setIdentifier(VersionControlHelper.nextIterationId(latest));
        info.setIteratedClass(iteration.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(latest));
        iteration.setIterationInfo(info);
        latest.getIterationInfo().setLatest(false);
        Transaction trx = new Transaction();
        try {
            trx.start();
            PersistenceHelper.manager.modify(latest);
            iteration = (Iterated) PersistenceHelper.manager.store(iteration);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }
        return iteration;
    }

    public WTValuedMap newIterations(WTCollection iterations) throws WTException, WTPropertyVetoException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterations.size()));
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            result.put(iteration, newIteration(iteration));
        }
        return result;
    }

    public Iterated supersede(Iterated superseded, Iterated superseding) throws WTException, WTPropertyVetoException {
        IterationInfo info = superseding.getIterationInfo();
        if (info == null) {
            info = IterationInfo.newIterationInfo();
            superseding.setIterationInfo(info);
        }
        info.setBranchId(superseded.getBranchIdentifier());
        info.setPredecessor(ObjectReference.newObjectReference(superseded));
        info.setLatest(true);
        IterationInfo supersededInfo = superseded.getIterationInfo();
        if (supersededInfo != null)
            supersededInfo.setLatest(false);
        return superseding;
    }

    public WTValuedMap supersede(WTValuedMap supersededToNew) throws WTException, WTPropertyVetoException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(supersededToNew.size()));
        for (Iterator iter = supersededToNew.entrySet().iterator(); iter.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            Iterated superseded = (Iterated) entry.getKeyAsPersistable();
            Iterated superseding = (Iterated) entry.getValueAsPersistable();
            result.put(superseded, supersede(superseded, superseding));
        }
        return result;
    }

    public WTValuedMap derivedFroms(WTCollection iterations) throws WTException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterations.size()));
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            ObjectReference derivedFrom = VersionControlHelper.getDerivedFrom(iteration);
            if (derivedFrom != null && derivedFrom.getKey() != null)
                result.put(iteration, derivedFrom);
        }
        return result;
    }

    public void deleteIterations(WTCollection iterations, ConflictResolution[] resolutions, boolean checkAccess) throws WTException, WTPropertyVetoException {
        if (checkAccess)
            wt.access.AccessControlHelper.manager.checkAccess(iterations, wt.access.AccessPermission.DELETE);
        deleteIterations(iterations, resolutions);
    }

    public void deleteIterations(WTCollection iterations, ConflictResolution[] resolutions) throws WTException, WTPropertyVetoException {
        ConflictServerHelper.setInputConflictResolutions(resolutions);
        try {
            List<ConflictElement> conflicts = new ArrayList<ConflictElement>();
            List<Iterated> newLatest = new ArrayList<Iterated>();
            for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
                Iterated iteration = (Iterated) iter.next();
                if (!iteration.isLatestIteration())
                    continue;
                if (ConflictServerHelper.getResolution(iteration, VersionControlConflictType.LATEST_ITERATION_DELETE) != VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE) {
                    conflicts.add(new ConflictElement(VersionControlConflictType.LATEST_ITERATION_DELETE,
                            new ResolutionType[] { VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE }, null,
                            new WTMessage("wt.vc.vcResource", vcResource.LATEST_ITERATION_DELETE, new Object[] { iteration }), iteration));
                    continue;
                }
                Iterated predecessor = predecessorOf(iteration);
                while (predecessor != null && iterations.contains(predecessor))
                    predecessor = predecessorOf(predecessor);
                if (predecessor != null)
                    newLatest.add(predecessor);
            }
            if (!conflicts.isEmpty())
                throw new ConflictException(conflicts.toArray(new ConflictElement[conflicts.size()]));
            for (Iterator iter = iterations.persistableIterator(); iter.hasNext();)
                PersistenceHelper.manager.delete((Persistable) iter.next());
            for (Iterated predecessor : newLatest) {
                predecessor.getIterationInfo().setLatest(true);
                PersistenceHelper.manager.modify(predecessor);
            }
        } finally {
            ConflictServerHelper.removeConflictResolutions();
        }
    }

    public Iterated rollback(Iterated from, Iterated to) throws WTException, WTPropertyVetoException {
        WTArrayList iterations = new WTArrayList();
        for (Iterated each = from; each != null && !PersistenceHelper.isEquivalent(each, to); each = predecessorOf(each))
            iterations.add(each);
        deleteIterations(iterations, new ConflictResolution[] {
                new ConflictResolution(VersionControlConflictType.LATEST_ITERATION_DELETE, VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE) });
        return (Iterated) PersistenceHelper.manager.refresh(to);
    }

    public Iterated refresh(VersionForeignKey key) throws WTException {
        QuerySpec spec;
        try {
            spec = new QuerySpec(Class.forName(key.getClassname()));
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
        key.appendKeyCriteria(spec);
        QueryResult result = PersistenceHelper.manager.find(spec);
        if (!result.hasMoreElements())
            throw new wt.fc.ObjectNoLongerExistsException(key.getClassname() + ":" + key.getBranchId());
        return (Iterated) result.nextElement();
    }

    public boolean isRevisable(Versioned version, boolean checkAccess) throws WTException {
        if (checkAccess && !wt.access.AccessControlHelper.manager.hasAccess(version, wt.access.AccessPermission.REVISE))
            return false;
        MultilevelSeries series = VersionControlHelper.getVersionIdentifier(version).getSeries();
        try {
            series.increment();
        } catch (WTPropertyVetoException | wt.series.SeriesIncrementOutOfBoundsException e) {
            return false;
        }
        for (QueryResult versions = allVersionsOf(version.getMaster()); versions.hasMoreElements();) {
            if (series.getValue().equals(VersionControlHelper.getVersionIdentifier((Versioned) versions.nextElement()).getValue()))
                return false;
        }
        return true;
    }

    public WTValuedMap newVersions(WTCollection versions, boolean copyAttributes) throws WTException, WTPropertyVetoException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(versions.size()));
        for (Iterator iter = versions.persistableIterator(); iter.hasNext();) {
            Versioned version = (Versioned) iter.next();
            result.put(version, newVersion(version, newVersion(version), copyAttributes));
        }
        return result;
    }

    public WTValuedMap newVersions(WTKeyedMap versionsToIds, boolean copyAttributes) throws WTException, WTPropertyVetoException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(versionsToIds.size()));
        for (Iterator iter = versionsToIds.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            Versioned version = (Versioned) entry.getKeyAsPersistable();
            Object[] ids = (Object[]) entry.getValue();
            result.put(version, newVersion(version, newVersion(version, (VersionIdentifier) ids[0], (IterationIdentifier) ids[1]), copyAttributes));
        }
        return result;
    }

    private static Versioned newVersion(Versioned version, Versioned next, boolean copyAttributes) throws WTException, WTPropertyVetoException {
        if (copyAttributes) {
            return next;
        }
        Versioned blank;
        try {
            blank = version.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
        blank.setMasterReference(version.getMasterReference());
        VersionControlHelper.setVersionIdentifier(blank, VersionControlHelper.getVersionIdentifier(next));
        blank.setIterationInfo(next.getIterationInfo());
        next.getIterationInfo().setIteratedClass(blank.getClass());
        return blank;
    }

    public WTKeyedMap getNextReviseLabels(WTCollection versions, int count) throws WTException {
        WTKeyedMap result = new wt.fc.collections.WTKeyedHashMap();
        for (Iterator iter = versions.persistableIterator(); iter.hasNext();) {
            Versioned version = (Versioned) iter.next();
            java.util.Set<String> taken = new java.util.HashSet<String>();
            for (QueryResult others = allVersionsOf(version.getMaster()); others.hasMoreElements();)
                taken.add(VersionControlHelper.getVersionIdentifier((Versioned) others.nextElement()).getValue());
            MultilevelSeries series = VersionControlHelper.getVersionIdentifier(version).getSeries();
            List<String> labels = new ArrayList<String>();
            try {
                while (labels.size() < count) {
                    series.increment();
                    if (!taken.contains(series.getValue()))
                        labels.add(series.getValue());
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            result.put(version, labels);
        }
        return result;
    }

    public OneOffVersioned newOneOffVersion(Versioned version) throws WTException, WTPropertyVetoException {
        VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier(version);
        java.util.Set<String> taken = new java.util.HashSet<String>();
        for (QueryResult versions = allVersionsOf(version.getMaster()); versions.hasMoreElements();) {
            Object other = versions.nextElement();
            if (other instanceof OneOffVersioned && ((OneOffVersioned) other).getOneOffVersionIdentifier() != null
                    && versionId.getValue().equals(VersionControlHelper.getVersionIdentifier((Versioned) other).getValue()))
                taken.add(((OneOffVersioned) other).getOneOffVersionIdentifier().getValue());
        }
        wt.series.Series series = wt.series.Series.newSeries(OneOffVersionIdentifier.class.getName());
        while (series.getValue() == null || taken.contains(series.getValue()))
            series.increment();
        OneOffVersioned copy = (OneOffVersioned) newVersion(version, versionId, IterationIdentifier.newIterationIdentifier());
        OneOffVersionInfo info = OneOffVersionInfo.newOneOffVersionInfo();
        info.setIdentifier(OneOffVersionIdentifier.newOneOffVersionIdentifier(series.getValue()));
        copy.setOneOffVersionInfo(info);
        return copy;
    }

    public WTValuedMap merge(WTValuedMap sourceToTarget, String note) throws WTException, WTPropertyVetoException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(sourceToTarget.size()));
        WTCollection targets = new WTArrayList();
        WTCollection merged = new WTArrayList();
        for (Iterator iter = sourceToTarget.entrySet().iterator(); iter.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            Iterated source = (Iterated) entry.getKeyAsPersistable();
            Iterated target = (Iterated) entry.getValueAsPersistable();
            Iterated copy = (Iterated) ((WTObject) source).duplicate();
            if (copy instanceof Versioned)
                VersionControlHelper.setVersionIdentifier((Versioned) copy, VersionControlHelper.getVersionIdentifier((Versioned) target));
            IterationInfo info = IterationInfo.newIterationInfo();
            info.setBranchId(target.getBranchIdentifier());
            info.setIdentifier(VersionControlHelper.nextIterationId(target));
            info.setIteratedClass(copy.getClass());
            info.setPredecessor(ObjectReference.newObjectReference(target));
            info.setDerivedFrom(ObjectReference.newObjectReference(source));
            info.setNote(note);
            copy.setIterationInfo(info);
            target.getIterationInfo().setLatest(false);
            targets.add(target);
            merged.add(copy);
            result.put(source, copy);
        }
        Transaction trx = new Transaction();
        try {
            trx.start();
            PersistenceHelper.manager.modify(targets);
            PersistenceHelper.manager.store(merged);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }
        return result;
    }
}
