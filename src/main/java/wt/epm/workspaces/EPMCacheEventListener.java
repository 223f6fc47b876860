package wt.epm.workspaces;

import java.util.Iterator;

import wt.epm.interfaces.Trackable;
import wt.epm.structure.EPMContainedIn;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * Keeps the update counters of tracked objects and workspaces in step with what happens to them:
 * a stored object gets its counter, a modified one counts up, a deleted one loses it; a workspace
 * counts up whenever objects are added, checked out or checked in through it.
 */
class EPMCacheEventListener {

	static void processPostStoreTrackables(WTCollection objects) throws WTException {
		WTCollection trackables = objects.subCollection(Trackable.class);
		if (!trackables.isEmpty()) {
			EPMCacheTransactionListener.getTransactionListener().toInsert(trackables);
		}
	}

	static void processModifyTrackables(WTCollection objects) throws WTException {
		WTCollection trackables = objects.subCollection(Trackable.class);
		if (!trackables.isEmpty()) {
			EPMCacheTransactionListener.getTransactionListener().toUpdate(trackables);
		}
	}

	static void processForceModifyTrackables(WTCollection objects) throws WTException {
		if (!objects.isEmpty()) {
			EPMCacheTransactionListener.getTransactionListener().toUpdateNew(objects);
		}
	}

	static void processPreDeleteTrackables(WTCollection objects) throws WTException {
		WTCollection deleted = new WTHashSet(objects.subCollection(Trackable.class));
		deleted.addAll(objects.subCollection(EPMWorkspace.class));
		if (!deleted.isEmpty()) {
			EPMCacheTransactionListener.getTransactionListener().toDelete(deleted);
		}
	}

	static void processNewToWorkspaceEvent(EPMWorkspace workspace, WTCollection objects) throws WTException {
		touchWorkspace(workspace, null);
	}

	static void processCheckoutToWorkspaceEvent(EPMWorkspace workspace, WTKeyedMap originalToWorking) throws WTException {
		touchWorkspace(workspace, originalToWorking == null ? null : new WTHashSet(originalToWorking.values()));
	}

	static void processPostWorkspaceCheckinEvent(EPMWorkspace workspace, WTKeyedMap workingToCheckedIn) throws WTException {
		touchWorkspace(workspace, workingToCheckedIn == null ? null : new WTHashSet(workingToCheckedIn.values()));
	}

	static void processContainedInLinks(WTCollection containedInLinks) throws WTException {
		WTCollection families = new WTHashSet();
		for (Iterator it = containedInLinks.persistableIterator(); it.hasNext();) {
			families.add(((EPMContainedIn) it.next()).getRoleBObjectRef());
		}
		processForceModifyTrackables(families);
	}

	private static void touchWorkspace(EPMWorkspace workspace, WTCollection objects) throws WTException {
		WTCollection changed = new WTHashSet();
		if (workspace != null) {
			changed.add(workspace);
		}
		if (objects != null) {
			changed.addAll(objects.subCollection(Trackable.class));
		}
		processForceModifyTrackables(changed);
	}
}
