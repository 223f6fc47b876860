package wt.epm.workspaces;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.WTException;

public class EPMTransparentWSTransactionListener implements TransactionCommitListener {

	private static final Object TRX_LISTENER_KEY = new Object();

	private final WTSet removed = new WTHashSet();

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
		removed.add(workspace);
	}

	public void finishTransaction() throws WTException {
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
	}
}
