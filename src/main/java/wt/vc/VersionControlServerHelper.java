package wt.vc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.pds.StatementSpec;
import wt.query.CompoundQuerySpec;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class VersionControlServerHelper {

    public static final VersionControlService service = VersionControlHelper.service;

    static final Comparator<Persistable> OLDEST_FIRST = Comparator.comparing(PersistenceHelper::getCreateStamp)
            .thenComparingLong(p -> PersistenceHelper.getObjectIdentifier(p).getId());

    public static ControlBranch getControlBranch(Iterated iteration) throws WTException {
        return (ControlBranch) PersistenceHelper.manager.refresh(getControlBranchId(iteration));
    }

    public static WTCollection getControlBranches(WTCollection iterations) throws WTException {
        WTHashSet branches = new WTHashSet(iterations.size());
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            branches.add(ObjectReference.newObjectReference(getControlBranchId((Iterated) iter.next())));
        }
        return branches;
    }

    private static ObjectIdentifier getControlBranchId(Iterated iteration) throws WTException {
        return ObjectIdentifier.newObjectIdentifier(ControlBranch.class, iteration.getBranchIdentifier());
    }

    public static Iterated getLatestIteration(long branchId) throws WTException {
        wt.query.QuerySpec query = new wt.query.QuerySpec(Iterated.class);
        query.appendWhere(new wt.query.SearchCondition(Iterated.class, "iterationInfo.branchId", wt.query.SearchCondition.EQUAL, branchId), new int[] { 0 });
        query.appendAnd();
        query.appendWhere(new wt.query.SearchCondition(Iterated.class, "iterationInfo.latest", "TRUE"), new int[] { 0 });
        wt.fc.QueryResult result = PersistenceHelper.manager.find((StatementSpec) query);
        return result.hasMoreElements() ? (Iterated) result.nextElement() : null;
    }

    public static void initalizeIterationCookies(Iterated iteration) throws WTException {
        if (iteration.getIterationInfo() == null) {
            IterationInfo info = IterationInfo.newIterationInfo();
            info.setIteratedClass(iteration.getClass());
            try {
                iteration.setIterationInfo(info);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }

    public static WTArrayList[] groupByBranch(WTCollection iterations) throws WTException {
        Map<Long, WTArrayList> branches = new LinkedHashMap<Long, WTArrayList>();
        List<Persistable> ordered = new ArrayList<Persistable>(iterations.persistableCollection());
        ordered.sort(OLDEST_FIRST);
        for (Iterator iter = ordered.iterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            Long branchId = Long.valueOf(iteration.getBranchIdentifier());
            WTArrayList branch = branches.get(branchId);
            if (branch == null) {
                branch = new WTArrayList();
                branches.put(branchId, branch);
            }
            branch.add(iteration);
        }
        return branches.values().toArray(new WTArrayList[branches.size()]);
    }

    public static WTKeyedMap mapByMaster(WTCollection iterations) throws WTException {
        WTKeyedHashMap byMaster = new WTKeyedHashMap();
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            WTCollection versions = (WTCollection) byMaster.get(iteration.getMasterReference());
            if (versions == null) {
                versions = new WTArrayList();
                byMaster.put(iteration.getMasterReference(), versions);
            }
            versions.add(iteration);
        }
        return byMaster;
    }

    public static StatementSpec getStatementSpec(List statements, SetOperator setOperator) throws WTException {
        if (statements.size() == 1) {
            return (StatementSpec) statements.get(0);
        }
        CompoundQuerySpec compound = new CompoundQuerySpec();
        try {
            compound.setSetOperator(setOperator);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        for (Iterator i = statements.iterator(); i.hasNext();) {
            compound.addComponent((StatementSpec) i.next());
        }
        return compound;
    }
}
