package wt.epm.workspaces;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.baseline.BaselineHelper;

class TrackableManager {

	static WTSet getUpdateCounter(WTCollection trackables) throws WTException {
		WTSet counters = new WTHashSet();
		if (trackables.isEmpty()) {
			return counters;
		}
		QuerySpec spec = new QuerySpec(EPMUpdateCounter.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(EPMUpdateCounter.class, EPMUpdateCounter.TRACKABLE_REFERENCE + ".key.id"), SearchCondition.IN,
				new ArrayExpression(trackables.toIdArray())), new int[] { 0 });
		return (WTSet) PersistenceHelper.manager.find(spec, counters);
	}

	static WTSet getUpdateCounter(EPMWorkspace workspace) throws WTException {
		WTSet members = new WTHashSet();
		for (QueryResult items = BaselineHelper.service.getBaselineItems(workspace.getCheckpoint()); items.hasMoreElements();) {
			members.add(items.nextElement());
		}
		return getUpdateCounter(members);
	}

	static WTKeyedMap getTrackableToCounterMap(WTSet counters) throws WTException {
		WTKeyedMap map = new WTKeyedHashMap(counters.size());
		for (Iterator it = counters.persistableIterator(); it.hasNext();) {
			EPMUpdateCounter counter = (EPMUpdateCounter) it.next();
			map.put(counter.getTrackableReference(), Integer.valueOf(counter.getCounter()));
		}
		return map;
	}

	static Integer getWorkspaceUpdateCounter(EPMWorkspace workspace) throws WTException {
		WTSet workspaceSet = new WTHashSet();
		workspaceSet.add(workspace);
		Iterator it = getUpdateCounter(workspaceSet).persistableIterator();
		return it.hasNext() ? Integer.valueOf(((EPMUpdateCounter) it.next()).getCounter()) : Integer.valueOf(-1);
	}
}
