package wt.epm.workspaces;

import java.util.Iterator;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Finds, for the objects of a workspace, the iterations that would replace them: the refresh
 * candidates that the workspace's part and document config specs select, and the latest iterations
 * of the objects that are out of date.
 */
class WorkspaceRefreshManager {

	static WTKeyedMap getRefreshPartsAndDocs(EPMWorkspace workspace, WTCollection objects) throws WTException {
		WTValuedMap candidates = new WTValuedHashMap();
		addCandidates(candidates, parts(objects), workspace.getPartConfigSpec());
		addCandidates(candidates, documents(objects), workspace.getDocConfigSpec());
		return candidates;
	}

	static WTKeyedMap getRefreshDocsAndParts(EPMWorkspace workspace, WTCollection objects) throws WTException {
		WTValuedMap candidates = new WTValuedHashMap();
		addCandidates(candidates, documents(objects), workspace.getDocConfigSpec());
		addCandidates(candidates, parts(objects), workspace.getPartConfigSpec());
		return candidates;
	}

	static WTKeyedMap getOutOfDatePartsAndDocs(EPMWorkspace workspace, WTCollection objects) throws WTException {
		WTValuedMap outOfDate = new WTValuedHashMap();
		addLatest(outOfDate, parts(objects));
		addLatest(outOfDate, documents(objects));
		return outOfDate;
	}

	static WTKeyedMap getOutOfDateDocsAndParts(EPMWorkspace workspace, WTCollection objects) throws WTException {
		WTValuedMap outOfDate = new WTValuedHashMap();
		addLatest(outOfDate, documents(objects));
		addLatest(outOfDate, parts(objects));
		return outOfDate;
	}

	private static WTCollection parts(WTCollection objects) {
		return objects.subCollection(WTPart.class, true);
	}

	private static WTCollection documents(WTCollection objects) {
		WTCollection documents = new WTHashSet(objects.subCollection(Iterated.class, true));
		documents.removeAll(objects.subCollection(WTPart.class, true));
		return documents;
	}

	private static void addCandidates(WTValuedMap candidates, WTCollection objects, ConfigSpec configSpec) throws WTException {
		if (objects.isEmpty() || configSpec == null) {
			return;
		}
		Vector masters = new Vector();
		for (Iterator it = objects.persistableIterator(); it.hasNext();) {
			Mastered master = ((Iterated) it.next()).getMaster();
			if (!masters.contains(master)) {
				masters.add(master);
			}
		}
		WTValuedMap masterToIteration = new WTValuedHashMap();
		for (QueryResult selected = ConfigHelper.service.filteredIterationsOf(new QueryResult(new ObjectVector(masters)), configSpec); selected.hasMoreElements();) {
			Iterated iteration = (Iterated) selected.nextElement();
			masterToIteration.put(iteration.getMaster(), iteration);
		}
		for (Iterator it = objects.persistableIterator(); it.hasNext();) {
			Iterated object = (Iterated) it.next();
			if (object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) object)) {
				continue;
			}
			Iterated candidate = (Iterated) masterToIteration.getPersistable(object.getMaster());
			if (candidate != null && !PersistenceHelper.isEquivalent(candidate, object)) {
				candidates.put(object, candidate);
			}
		}
	}

	private static void addLatest(WTValuedMap outOfDate, WTCollection objects) throws WTException {
		if (objects.isEmpty()) {
			return;
		}
		WTValuedMap latest = VersionControlHelper.service.getLatestIterations(objects, false);
		for (Iterator it = objects.persistableIterator(); it.hasNext();) {
			Iterated object = (Iterated) it.next();
			Iterated newest = (Iterated) latest.getPersistable(object);
			if (newest != null && !PersistenceHelper.isEquivalent(newest, object)) {
				outOfDate.put(object, newest);
			}
		}
	}
}
