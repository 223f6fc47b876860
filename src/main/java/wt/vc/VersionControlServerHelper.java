package wt.vc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class VersionControlServerHelper {

    public static WTArrayList[] groupByBranch(WTCollection iterations) throws WTException {
        Map<Long, WTArrayList> branches = new LinkedHashMap<Long, WTArrayList>();
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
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
}
