package wt.epm.workspaces;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.WTException;
import wt.vc.baseline.BaselineHelper;

public class EPMTransparentWSTransactionListener implements TransactionCommitListener {

	private static final Object TRX_LISTENER_KEY = new Object();

	private final WTSet removed = new WTHashSet();
	private final WTSet emptied = new WTHashSet();

	private EPMTransparentWSTransactionListener() {
	}

	public static EPMTransparentWSTransactionListener getTransactionListener() throws WTException {
		EPMTransparentWSTransactionListener listener;
		if (!Transaction.containsKeyInContext(TRX_LISTENER_KEY, true, false)) {
			listener = new EPMTransparentWSTransactionListener();
			Transaction.addTransactionListener(listener);
			Transaction.getGlobalMap().put(TRX_LISTENER_KEY, listener);
		} else {
			listener = (EPMTransparentWSTransactionListener) Transaction.getGlobalMap().get(TRX_LISTENER_KEY);
		}
		return listener;
	}

	public void toRemove(EPMWorkspace workspace) throws WTException {
		if (workspace != null && workspace.isTransparent()) {
			emptied.add(workspace);
		}
	}

	public void toCheckin(EPMWorkspace workspace) throws WTException {
		if (workspace != null && workspace.isTransparent()) {
			removed.add(workspace);
		}
	}

	public void toUndoCheckout(WTValuedMap workingToOriginal) throws WTException {
		WTCollection objects = new WTHashSet(workingToOriginal.wtKeySet());
		objects.addAll(workingToOriginal.values());
		WTValuedMap workingToWorkspace = EPMWorkspaceHelper.manager.getCheckedOutToWorkspace(objects);
		if (workingToWorkspace == null) {
			return;
		}
		for (Iterator it = workingToWorkspace.values().iterator(); it.hasNext();) {
			EPMWorkspace workspace = (EPMWorkspace) it.next();
			if (workspace.isTransparent()) {
				removed.add(workspace);
			}
		}
	}

	public void finishTransaction() throws WTException {
		for (Iterator it = emptied.persistableIterator(); it.hasNext();) {
			EPMWorkspace workspace = (EPMWorkspace) it.next();
			if (!BaselineHelper.service.getBaselineItems(workspace.getCheckpoint()).hasMoreElements()) {
				removed.add(workspace);
			}
		}
		emptied.clear();
		if (removed.isEmpty()) {
			return;
		}
		WTSet workspaces = new WTHashSet(removed);
		removed.clear();
		PersistenceHelper.manager.delete(workspaces);
	}

	public void beforeCompletion() throws WTException {
	}

	public void notifyCommit() {
	}

	public void notifyRollback() {
		removed.clear();
		emptied.clear();
	}
}
