package wt.vc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class StandardVersionControlService extends StandardManager implements VersionControlService {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardVersionControlService.class.getName();

    public static final String SB_CHECKIN_IGNORE_KEY = CLASSNAME + ".sbCheckinIgnore";
    public static final String SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = CLASSNAME + ".controlBranchCreateIgnore";
    public static final String SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY = CLASSNAME + ".signalPersistenceOfIgnore";

    private static final String MASTER_ID = Iterated.MASTER_REFERENCE + ".key.id";
    private static final String BRANCH_ID = Iterated.ITERATION_INFO + "." + IterationInfo.BRANCH_ID;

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
                WTCollection newIterations = new WTArrayList();
                for (Iterator iter = targets.subCollection(Iterated.class).persistableIterator(); iter.hasNext();) {
                    Iterated iteration = (Iterated) iter.next();
                    if (iteration.getIterationInfo() != null && iteration.getIterationInfo().getPredecessor() != null) {
                        newIterations.add(iteration);
                    }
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
            if ((ignored != null && ignored.contains(iteration)) || (iteration.getIterationInfo() != null && iteration.getIterationInfo().getBranchId() != 0)) {
                continue;
            }
            Mastered master = iteration.getMaster();
            if (master != null && !PersistenceHelper.isPersistent(master)) {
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
            branch = (ControlBranch) PersistenceHelper.manager.store(branch);
            iteration.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
        }
    }

    public static StandardVersionControlService newStandardVersionControlService() throws WTException {
        StandardVersionControlService instance = new StandardVersionControlService();
        instance.initialize();
        return instance;
    }

    public QueryResult allVersionsOf(Mastered master) throws WTException {
        QuerySpec spec = new QuerySpec(Iterated.class);
        spec.appendWhere(new SearchCondition(Iterated.class, MASTER_ID, new long[] { PersistenceHelper.getObjectIdentifier(master).getId() }));
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true));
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

    public QueryResult allIterationsOf(Mastered master) throws WTException {
        QuerySpec spec = new QuerySpec(Iterated.class);
        spec.appendWhere(new SearchCondition(Iterated.class, MASTER_ID, new long[] { PersistenceHelper.getObjectIdentifier(master).getId() }));
        return PersistenceHelper.manager.find(spec);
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
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult iterationsOf(WTCollection iterations, Class targetClass, boolean latestOnly) throws WTException {
        long[] branchIds = new long[iterations.size()];
        int i = 0;
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();)
            branchIds[i++] = ((Iterated) iter.next()).getBranchIdentifier();
        QuerySpec spec = new QuerySpec(targetClass);
        spec.appendWhere(new SearchCondition(targetClass, BRANCH_ID, branchIds));
        if (latestOnly) {
            spec.appendAnd();
            spec.appendWhere(VersionControlHelper.getSearchCondition(targetClass, true));
        }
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

    public Versioned newVersion(Versioned version) throws WTException, WTPropertyVetoException {
        MultilevelSeries series = VersionControlHelper.getVersionIdentifier(version).getSeries();
        series.increment();
        return newVersion(version, VersionIdentifier.newVersionIdentifier(series), IterationIdentifier.newIterationIdentifier());
    }

    public Versioned newVersion(Versioned version, VersionIdentifier versionId, IterationIdentifier iterationId) throws WTException, WTPropertyVetoException {
        Versioned copy = (Versioned) ((WTObject) version).duplicate();
        VersionControlHelper.setVersionIdentifier(copy, versionId);
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setIdentifier(iterationId);
        info.setIteratedClass(copy.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(version));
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
        IterationInfo info = IterationInfo.newIterationInfo();
        info.setBranchId(iteration.getBranchIdentifier());
        info.setIdentifier(VersionControlHelper.nextIterationId(iteration));
        info.setIteratedClass(next.getClass());
        info.setPredecessor(ObjectReference.newObjectReference(iteration));
        next.setIterationInfo(info);
        return next;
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
            if (derivedFrom != null)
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
}
