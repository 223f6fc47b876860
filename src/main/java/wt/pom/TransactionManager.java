package wt.pom;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.util.WTException;

public class TransactionManager {
	public static final int FINISH = 1;
	public static final int BEFORE_COMPLETION = 2;
	public static final int NOTIFY_COMMIT = 3;
	public static final int NOTIFY_ROLLBACK = 4;

	public static final Savepoint INVALID_SAVEPOINT = new Savepoint() {
		public int getSavepointId() throws SQLException {
			throw new SQLException("invalid savepoint");
		}

		public String getSavepointName() throws SQLException {
			throw new SQLException("invalid savepoint");
		}

		@Override
		public String toString() {
			return "INVALID_SAVEPOINT";
		}
	};

	public static final POMOperationListener BEFORE_COMPLETION_VALIDATION_LISTENER = new POMOperationListener() {
		public void notifyCreate(Object obj) throws WTException {
			reject(obj);
		}

		public void notifyUpdate(Object obj) throws WTException {
			reject(obj);
		}

		public void notifyDelete(Object obj) throws WTException {
			reject(obj);
		}

		public void notifyLock(Object obj) throws WTException {
			reject(obj);
		}

		private void reject(Object obj) throws PersistenceException {
			throw new PersistenceException(RESOURCE, "31", new Object[] {obj});
		}
	};

	private static final String RESOURCE = pomResource.class.getName();
	private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");

	private final WTConnection connection;
	private final ArrayList<Transaction> context = new ArrayList<Transaction>();
	private ArrayList<TransactionListenerInfo> listeners = null;
	private final ArrayList<POMOperationListener> operationListeners = new ArrayList<POMOperationListener>();
	private Map globalMap = null;
	private boolean refreshCacheEnabled = false;
	private final Map<ObjectIdentifier, Persistable> entryCache = new HashMap<ObjectIdentifier, Persistable>();
	private Throwable rollbackTrace = null;

	TransactionManager(WTConnection connection) {
		this.connection = connection;
	}// TransactionManager()


	public static class TransactionListenerInfo implements Comparable<TransactionListenerInfo> {
		private final TransactionListener listener;
		private final int order;

		public TransactionListenerInfo(TransactionListener listener, int order) {
			this.listener = listener;
			this.order = order;
		}

		public TransactionListener getListener() {
			return listener;
		}

		public int getOrder() {
			return order;
		}

		public int compareTo(TransactionListenerInfo other) {
			return Integer.compare(order, other.order);
		}
	}// class TransactionListenerInfo


	public static String getInfo(Savepoint savepoint) {
		if (savepoint == null || savepoint == INVALID_SAVEPOINT) {
			return String.valueOf(savepoint);
		}
		try {
			return "savepoint=" + savepoint.getSavepointId();
		} catch (SQLException unnamed) {
			try {
				return "savepoint=" + savepoint.getSavepointName();
			} catch (SQLException ignore) {
				return String.valueOf(savepoint);
			}
		}
	}// getInfo()


	public static void fireTransactionListener(List<TransactionListenerInfo> listeners, int event)
			throws PersistenceException {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		List<TransactionListenerInfo> ordered = new ArrayList<TransactionListenerInfo>(listeners);
		Collections.sort(ordered);
		for (TransactionListenerInfo info : ordered) {
			TransactionListener listener = info.getListener();
			switch (event) {
			case FINISH:
			case BEFORE_COMPLETION:
				if (listener instanceof TransactionCommitListener) {
					try {
						if (event == FINISH) {
							((TransactionCommitListener) listener).finishTransaction();
						} else {
							((TransactionCommitListener) listener).beforeCompletion();
						}
					} catch (PersistenceException pe) {
						throw pe;
					} catch (WTException wte) {
						throw new PersistenceException(wte);
					}
				}
				break;

			case NOTIFY_COMMIT:
			case NOTIFY_ROLLBACK:
				try {
					if (event == NOTIFY_COMMIT) {
						listener.notifyCommit();
					} else {
						listener.notifyRollback();
					}
				} catch (RuntimeException re) {
					LOGGER.error("Exception in transaction listener " + listener, re);
				}
				break;
			}
		}
	}// fireTransactionListener()


	public static void removeTransactionListener(List<TransactionListenerInfo> listeners,
			TransactionListener listener) {
		if (listeners != null) {
			for (Iterator<TransactionListenerInfo> it = listeners.iterator(); it.hasNext();) {
				if (it.next().getListener() == listener) {
					it.remove();
				}
			}
		}
	}// removeTransactionListener()


	int startTransaction(Transaction txn) throws PersistenceException {
		if (rollbackTrace != null) {
			throw new PersistenceException(rollbackTrace, RESOURCE, "9", null);
		}
		if (context.isEmpty()) {
			try {
				if (connection.getAutoCommit()) {
					connection.setAutoCommit(false);
				}
			} catch (SQLException sqle) {
				throw new PersistenceException(sqle, RESOURCE, "51", null);
			}
		}
		context.add(txn);
		return context.size();
	}// startTransaction()


	void commitTransaction(int id) throws PersistenceException {
		checkLevel(id);
		if (rollbackTrace != null) {
			throw new PersistenceException(rollbackTrace, RESOURCE, "10", null);
		}
		if (id > 1) {
			Transaction txn = context.remove(id - 1);
			releaseSavepoint(txn.getSavepoint());
			return;
		}
		List<TransactionListenerInfo> global = listeners;
		if (global != null && !global.isEmpty()) {
			fireTransactionListener(global, FINISH);
			addPOMOperationListener(BEFORE_COMPLETION_VALIDATION_LISTENER);
			try {
				fireTransactionListener(global, BEFORE_COMPLETION);
			} finally {
				removePOMOperationListener(BEFORE_COMPLETION_VALIDATION_LISTENER);
			}
		}
		try {
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException sqle) {
			throw new PersistenceException(sqle, RESOURCE, "1", null);
		}
		context.clear();
		endTransaction();
		fireTransactionListener(global, NOTIFY_COMMIT);
	}// commitTransaction()


	void rollbackTransaction(int id) throws PersistenceException {
		if (id > context.size()) {
			return;
		}
		Transaction txn = context.get(id - 1);
		Savepoint savepoint = txn.getSavepoint();
		List<TransactionListenerInfo> global = listeners;
		try {
			if (id > 1 && savepoint != null && savepoint != INVALID_SAVEPOINT && rollbackTrace == null) {
				connection.getConnection().rollback(savepoint);
			} else if (id > 1) {
				if (rollbackTrace == null) {
					connection.rollback();
					rollbackTrace = new Throwable("rollback of transaction level " + id);
				}
			} else {
				connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (SQLException sqle) {
			throw new PersistenceException(sqle, RESOURCE, "1", null);
		} finally {
			while (context.size() >= id) {
				context.remove(context.size() - 1);
			}
			if (context.isEmpty()) {
				rollbackTrace = null;
				endTransaction();
			}
		}
		if (context.isEmpty()) {
			fireTransactionListener(global, NOTIFY_ROLLBACK);
		}
	}// rollbackTransaction()


	private void checkLevel(int id) throws PersistenceException {
		if (context.isEmpty()) {
			throw new PersistenceException(RESOURCE, "12", null);
		}
		if (id != context.size()) {
			throw new PersistenceException(RESOURCE, "11",
				new Object[] {Integer.valueOf(id), Integer.valueOf(context.size())});
		}
	}// checkLevel()


	private void releaseSavepoint(Savepoint savepoint) throws PersistenceException {
		if (savepoint != null && savepoint != INVALID_SAVEPOINT) {
			try {
				connection.getConnection().releaseSavepoint(savepoint);
			} catch (SQLException sqle) {
				throw new PersistenceException(sqle, RESOURCE, "1", null);
			}
		}
	}// releaseSavepoint()


	private void endTransaction() {
		listeners = null;
		globalMap = null;
		refreshCacheEnabled = false;
		entryCache.clear();
	}// endTransaction()


	public void addTransactionListener(TransactionListener listener, int order) {
		if (listeners == null) {
			listeners = new ArrayList<TransactionListenerInfo>();
		}
		listeners.add(new TransactionListenerInfo(listener, order));
	}// addTransactionListener()


	public void removeTransactionListener(TransactionListener listener) {
		removeTransactionListener(listeners, listener);
	}// removeTransactionListener()


	public void addPOMOperationListener(POMOperationListener listener) {
		operationListeners.add(listener);
	}// addPOMOperationListener()


	public void removePOMOperationListener(POMOperationListener listener) {
		operationListeners.remove(listener);
	}// removePOMOperationListener()


	public boolean isTransactionActive() {
		return !context.isEmpty();
	}// isTransactionActive()


	public List getContext() {
		return context;
	}// getContext()


	public Transaction getCurrentTransaction() {
		return context.isEmpty() ? null : context.get(context.size() - 1);
	}// getCurrentTransaction()


	public Transaction findFirst(Object key) {
		for (int i = context.size() - 1; i >= 0; i--) {
			Transaction txn = context.get(i);
			if (txn.hasLocalMap() && txn.getLocalMap().containsKey(key)) {
				return txn;
			}
		}
		return null;
	}// findFirst()


	public List findAll(Object key) {
		List<Transaction> found = new ArrayList<Transaction>();
		for (int i = context.size() - 1; i >= 0; i--) {
			Transaction txn = context.get(i);
			if (txn.hasLocalMap() && txn.getLocalMap().containsKey(key)) {
				found.add(txn);
			}
		}
		return found;
	}// findAll()


	public boolean hasGlobalTransactionMap() {
		return globalMap != null;
	}// hasGlobalTransactionMap()


	public Map getGlobalTransactionMap() {
		if (globalMap == null) {
			globalMap = new HashMap();
		}
		return globalMap;
	}// getGlobalTransactionMap()


	public Persistable getEntryFromCache(ObjectIdentifier oid, Class expectedClass) {
		Persistable entry = refreshCacheEnabled ? entryCache.get(oid) : null;
		return (entry == null || expectedClass == null || expectedClass.isInstance(entry)) ? entry : null;
	}// getEntryFromCache()


	public void addEntryInCache(Persistable obj) {
		if (refreshCacheEnabled) {
			entryCache.put(PersistenceHelper.getObjectIdentifier(obj), obj);
		}
	}// addEntryInCache()


	public boolean isRefreshCacheEnabled() {
		return refreshCacheEnabled;
	}// isRefreshCacheEnabled()


	public void setRefreshCacheEnabled(boolean enabled) {
		refreshCacheEnabled = enabled;
	}// setRefreshCacheEnabled()

}// class TransactionManager
