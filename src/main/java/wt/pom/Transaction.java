package wt.pom;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.Evolvable;
import wt.util.LocalizableMessage;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

/**
  * <code>Transaction</code> is an object maintained by <code>PersistentObjectManager</code>
  * to track individual database transactions.  Work done inside it is either
  * committed or rolled back.
  * <br><br>
  * <code>Transaction</code> maintains several important types of information.
  * For each transaction it:
  * <ol>
  *   <li>supports nesting transactions via savepoints.
  *          Savepoints provide a means to roll data actions back to a given
  *          point on failure without having to roll back the entire underlying
  *          database transaction;</li>
  *   <li>provides a local map to hold transaction-specific data; and</li>
  *   <li>provides support for <code>TransactionListeners</code> to take action
  *          on committing or rolling back the transaction.</li>
  * </ol>
  * <br><br>
  *
  * @see PersistentObjectManager
  * @see TransactionListener
  *
  **/
@SuppressWarnings("deprecation")
public class Transaction {
	/**
	  * Default order for {@link wt.pom.TransactionListener} classes.
	  **/
	public static final int DEFAULT_LISTENER_ORDER = 0;

	private static final String CLASSNAME = Transaction.class.getName();
	private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");

	/**
	  * A key to be used as a key in a Transaction map for summary event
	  * transaction commit listeners.
	  **/
	public static final Object SUMMARY_EVENT_TRANSACTION_COMMIT_LISTENER_KEY = new Object();

	/**
	  * A key to be used as a key in a Transaction map for the before-completion manifest.
	  **/
	public static final Object BEFORE_COMPLETION_MANIFEST_KEY = new Object();
	private static final String RESOURCE = pomResource.class.getName();
	private static final int NOT_STARTED = -1;

	PersistentObjectManager pom = null;
	private int id = NOT_STARTED;
	private ArrayList<TransactionManager.TransactionListenerInfo> listeners = null;
	private Map map = null;
	private Savepoint savepoint = null;
	private LocalizableMessage description = null;

	/**
	 * Returns the map of the user connection's transaction monitor.
	 */
	public static Map getSharedMap() throws WTException {
		return PersistentObjectManager.getUserConnection().getTransactionMonitor().getMap();
	}// getSharedMap()


	/**
	 * Returns true if using a shared connection for this session.
	 */
	public boolean isShared() throws WTException {
		return PersistentObjectManager.getUserConnection().isShared();
	}// isShared()


	public boolean supportsSavepoints() throws WTException {
		WTConnection conn = PersistentObjectManager.getUserConnection();
		// Savepoints are used only on a connection that is neither shared nor part of a
		// distributed transaction; otherwise _setSavepoint records INVALID_SAVEPOINT and no JDBC
		// savepoint is set.
		return !conn.isShared()
			&& !conn.getTransactionMonitor().isDistributed();
	}// supportsSavepoints()


	public static boolean containsKeyInContext(Object key,
			boolean searchTxGlobalMap, boolean searchMethodCtx) throws WTException {
		// Search order is method context, then global transaction map, then the transaction stack;
		// the first hit returns true.
		boolean ctain = false;
		if (searchMethodCtx) {
			MethodContext mctx = MethodContext.getContext();
			ctain = mctx.containsKey(key);
		}

		if (ctain) {
			return true;
		}

		// Without a persistent object manager there is no transaction context, so only the method
		// context can have matched.
		if (PersistentObjectManager.getPom()
				== null) {
			return false;
		}

		TransactionManager tm = PersistentObjectManager.getTransactionManager();
		if (searchTxGlobalMap && tm.hasGlobalTransactionMap()) {
			ctain = tm.getGlobalTransactionMap().containsKey(key);
		}

		if (ctain) {
			return true;
		}

		Transaction txnctx = Transaction.findInContext(key);
		return (txnctx != null);
	}// containsKeyInContext()


	public static Object getInContext(Object key, boolean searchTxGlobalMap,
			boolean searchMethodCtx) throws WTException {
		// Search order here is the transaction stack, then the global map, then the method
		// context, the reverse of containsKeyInContext. A key mapped to null still counts as
		// found, so later sources are not consulted.
		Object obj = null;
		boolean contains = false;
		if (PersistentObjectManager.getPom() != null) {
			TransactionManager tm = PersistentObjectManager.getTransactionManager();
			Transaction txnctx = Transaction.findInContext(key);
			if (txnctx != null) {
				contains = true;
				obj = txnctx.getLocalMap().get(key);
			}
			if (!contains && searchTxGlobalMap && tm.hasGlobalTransactionMap()) {
				Map globalMap = tm.getGlobalTransactionMap();
				obj = globalMap.get(key);
				// A null value is ambiguous, so containsKey decides whether the key is present
				// with a null mapping.
				contains = (obj != null) ? true : globalMap.containsKey(key);
			}
		}

		if (!contains && searchMethodCtx) {
			MethodContext mctx = MethodContext.getContext();
			obj = mctx.get(key);
		}
		return obj;
	}// getInContext()


	/**
	  * Searches the transaction context for a map containing mapping
	  * representing the given key
	  *
	  * @return a <code>Transaction</code> object whose map contains the 
          * given key or if no such map in context, null
    	  **/
	public static Transaction findInContext(Object key) throws WTException {
		// Returns null when no persistent object manager exists, not only when the key is absent.
		Transaction txn = null;
		if (PersistentObjectManager.getPom() != null) {
			txn = PersistentObjectManager.getTransactionManager().findFirst(key);
		}
		return txn;
	}// findInContext()


	/**
	  * Searches the transaction context for a map containing mapping
	  * representing the given key.  Unlike <code>findInContext</code>, this
	  * method returns all <code>Transaction</code> objects containing the
	  * given key.
	  *
	  * @return a <code>List</code> object of
          *  <code>Transactions</code> whose map contains the
          *  given key.
    	  * @see #findInContext
    	  **/
	public static List findAllInContext(Object key) throws WTException {
		// Null, not an empty list, when no persistent object manager exists.
		List list = null;
		if (PersistentObjectManager.getPom() != null) {
			list = PersistentObjectManager.getTransactionManager().findAll(key);
		}
		return list;
	}// findAllInContext()


	/**
	  * Returns the transaction stack
    	  **/
	public static List getTransactionStack() throws WTException {
		List list = null;
		if (PersistentObjectManager.getPom() != null) {
			list = PersistentObjectManager.getTransactionManager().getContext();
		}
		return list;
	}// getTransactionStack()


	/**
	  * Returns the current <code>Transaction</code> object
          * @return the current <code>Transaction</code>
    	  **/
	public static Transaction getCurrentTransaction() throws WTException {
		Transaction txn = null;
		if (PersistentObjectManager.getPom() != null) {
			txn = PersistentObjectManager.getTransactionManager().getCurrentTransaction();
		}
		return txn;
	}// getCurrentTransaction()


	/**
	  * Returns the global transaction map.
          * @return the global transaction map
    	  **/
	public static Map getGlobalMap() throws WTException {
		Map map = null;
		if (PersistentObjectManager.getPom() != null) {
			map = PersistentObjectManager.getTransactionManager().getGlobalTransactionMap();
		}
		return map;
	}// getGlobalMap()


	/**
	  * Registers a <code>TransactionListener</code> to be notified of transaction events.
	  * @param listener the <code>TransactionListener</code>
	  * @exception PersistenceException
	  **/
	public static void addTransactionListener(TransactionListener listener)
			throws PersistenceException {
		addTransactionListener(listener, DEFAULT_LISTENER_ORDER);
	}// addTransactionListener()


	/**
	  * Registers a <code>TransactionListener</code> to be notified of transaction events.
	  * @param listener the <code>TransactionListener</code>
	  * @param order the order in which this listener will be notified of 
	  *        transactional event
	  * @exception PersistenceException
	  **/
	public static void addTransactionListener(TransactionListener listener, int order)
			throws PersistenceException {
		PersistentObjectManager pom = PersistentObjectManager.getPom();
		if (pom != null) {
			pom.addTransactionListener(listener, order);
		}
	}// addTransactionListener()


	/**
	  * Removes a <code>TransactionListener</code> to be notified of transaction events.
	  * @param listener the <code>TransactionListener</code>
	  * @exception PersistenceException
	  **/
	public static void removeTransactionListener(TransactionListener listener)
			throws PersistenceException {
		PersistentObjectManager pom = PersistentObjectManager.getPom();
		if (pom != null) {
			pom.removeTransactionListener(listener);
		}
	}// removeTransactionListener()


	/**
	  * Forces the current transaction to rollback.
          * @return true if a transaction existed that may now be rolled back,
          *         false if there was no transaction that needed rollback
    	  **/
	public static boolean forceRollback() throws WTException {
		// True only when a transaction was active; the rollback itself logs and swallows
		// persistence failures, so true does not prove it succeeded.
		boolean txrb = false;
		if (PersistentObjectManager.getPom() != null) {
			TransactionManager tm = PersistentObjectManager.getTransactionManager();
			if (tm != null) {
				txrb = tm.isTransactionActive();
				if (txrb) {
					tm.getCurrentTransaction().rollback();
				}
			}
		}
		return txrb;
	}// forceRollback()


	/**
	  * Returns the topmost transaction with a savepoint in the given
	  * transaction stack, or null if there is none.
	  **/
	public static Transaction getTransactionWithSavepoint(List txnStack) {
		Transaction txn = null;
		if (txnStack != null) {
			// Walks from the end of the list, treating the last element as the top of the stack.
			// An empty or null stack gives null.
			int size = txnStack.size();
			while (size-- > 0) {
				Transaction candidate = (Transaction) txnStack.get(size);
				if (candidate.getSavepoint() != null) {
					txn = candidate;
					break;
				}
			}
		}
		return txn;
	}// getTransactionWithSavepoint()


	public Transaction() {
		super();
	}// Transaction()


	public Transaction(LocalizableMessage description)
			throws PersistenceException {
		super();
		// The description must also be Evolvable; a null description fails here with
		// NullPointerException, since instanceof is false and getClass is then called on null.
		if (!(description instanceof Evolvable)) {
			throw new PersistenceException(RESOURCE, "41",
				new Object[] {description.getClass().getName()});
		}
		this.description = description;
	}// Transaction()


	public LocalizableMessage getDescription() {
		return description;
	}// getDescription()


	public boolean hasLocalMap() {
		return map != null;
	}// hasLocalMap()


	public Map getLocalMap() {
		// Created lazily, so hasLocalMap stays false until the map is first requested.
		if (map == null) {
			map = new HashMap();
		}
		return map;
	}// getLocalMap()


	public boolean isObjectCacheEnabled() throws WTException {
		return (PersistentObjectManager.getPom() == null)
			? false
			: PersistentObjectManager.getTransactionManager().isRefreshCacheEnabled();
	}// isObjectCacheEnabled()


	/**
	  * Enables/disables usage of refresh cache for retrieval of committed persistent objects of
          *  the current transaction.
	  **/
	public void setObjectCacheEnabled(boolean enabled) throws WTException {
		if (PersistentObjectManager.getPom() != null) {
			PersistentObjectManager.getTransactionManager().setRefreshCacheEnabled(enabled);
		}
	}// setObjectCacheEnabled()


	public void setSavepoint() throws WTException {
		_setSavepoint(null);
	}// setSavepoint()


	private void _setSavepoint(String str) throws WTException {
		// A transaction holds at most one savepoint; setting a second one is rejected.
		if (savepoint != null) {
			throw new PersistenceException(RESOURCE, "27", null);
		}

		if (!supportsSavepoints()) {
			// The sentinel keeps getSavepoint non-null, so getTransactionWithSavepoint still
			// treats this transaction as a savepoint holder.
			savepoint = TransactionManager.INVALID_SAVEPOINT;
		} else {
			WTConnection connection = PersistentObjectManager.getUserConnection();
			try {
				if (DBProperties.TRACE_TIMING_ENABLED) {
					TraceTimingHelper.addBeginEntry(CLASSNAME, "DB SET SAVEPOINT", null);
				}
				// A null name asks the JDBC driver for an unnamed savepoint.
				savepoint = (str == null)
					? connection.getConnection().setSavepoint()
					: connection.getConnection().setSavepoint(str);
			} catch (SQLException sqle) {
				// The data source translates the SQLException into a WTException that is thrown
				// here.
				throw connection.getPds().<WTException> handleException(connection, sqle);
			} finally {
				// Runs even on failure, when savepoint may still be null.
				if (DBProperties.TRACE_TIMING_ENABLED) {
					TraceTimingHelper.addEndEntry(CLASSNAME, "DB SET SAVEPOINT",
						TransactionManager.getInfo(savepoint));
				}
			}
		}
	}// _setSavepoint()


	Savepoint getSavepoint() {
		return savepoint;
	}// getSavepoint()


	public void start() throws PersistenceException {
		_start();
	}// start()


	public void startSavepoint() throws PersistenceException {
		// The transaction is started before the savepoint; if the savepoint fails, the started
		// transaction is left for the caller to roll back.
		_start();
		try {
			_setSavepoint(null);
		} catch (PersistenceException pe) {
			throw pe;
		} catch (WTException kte) {
			throw new PersistenceException(kte);
		}
	}// startSavepoint()


	private void _start() throws PersistenceException {
		// A Transaction object can be started only once; a second start throws even after commit
		// or rollback.
		if (id != NOT_STARTED) {
			throw new PersistenceException("201");
		}
		pom = PersistentObjectManager.getPom();
		try {
			// The monitor assigns the id that later commit and rollback calls use.
			id = PersistentObjectManager.getUserConnection().getTransactionMonitor().startTransaction(this);
		} catch (PersistenceException pe) {
			throw pe;
		} catch (WTException kte) {
			throw new PersistenceException(kte);
		}
	}// _start()


	/**
	  * Commits the transaction.  Notifies listeners after commit.
    	  **/
	public void commit() throws PersistenceException {
		// A transaction that was never started has no pom and commit does nothing, listeners
		// included.
		if (pom != null) {
			// Order matters: FINISH, then BEFORE_COMPLETION, then the database commit, then
			// NOTIFY_COMMIT. Listeners are told of the commit only after it has succeeded.
			TransactionManager.fireTransactionListener(listeners, TransactionManager.FINISH);

		    // fire before completion transaction event.
		    if (listeners != null && listeners.size() > 0) {
			TransactionManager tm = PersistentObjectManager.getTransactionManager();
			try {
		    		// The validation listener is attached only while BEFORE_COMPLETION listeners
		    		// run, and the finally block always detaches it, even when a listener throws.
		    		tm.addPOMOperationListener(TransactionManager.BEFORE_COMPLETION_VALIDATION_LISTENER);
		    		TransactionManager.fireTransactionListener(listeners, TransactionManager.BEFORE_COMPLETION);
			} finally {
				tm.removePOMOperationListener(
					TransactionManager.BEFORE_COMPLETION_VALIDATION_LISTENER);
			}
		    }
		    pom.commitTransaction(id);
		    TransactionManager.fireTransactionListener(listeners, TransactionManager.NOTIFY_COMMIT);
		}
	}// commit()


	/**
	  * Rolls back the transaction.  Notifies listeners after rollback.
	  **/
	public void rollback() {
		try {
			if (pom != null) {
		    		// Only a positive id reaches the database rollback. NOT_STARTED is -1, and an
		    		// id of zero is treated the same way. Listeners are still notified of the
		    		// rollback.
		    		if (id > 0) {
					pom.rollbackTransaction(id);
		    		}
		    		TransactionManager.fireTransactionListener(listeners, TransactionManager.NOTIFY_ROLLBACK);
			}
		} catch (PersistenceException pe) {
			// Rollback never throws a PersistenceException; the failure is only logged, so callers
			// can use it in cleanup paths.
			LOGGER.warn("Exception in rollback", pe);
		}
	}// rollback()


	/**
	  * Adds a local (not global) <code>TransactionListener</code>
	  * to the current transaction.  The <code>TransactionListener</code>
	  * is notified of transactional events for this transaction only.
	  * @param listener the <code>TransactionListener</code>
	  **/
	public void addLocalTransactionListener(TransactionListener listener)
			throws PersistenceException {
		if (listeners == null) {
			listeners = new ArrayList<TransactionManager.TransactionListenerInfo>();
		}

		// Local listeners always get DEFAULT_LISTENER_ORDER, and adding the same listener twice
		// registers it twice.
		listeners.add(new TransactionManager.TransactionListenerInfo(listener, DEFAULT_LISTENER_ORDER));
	}// addLocalTransactionListener()


	/**
	  * Removes a local (not global) <code>TransactionListener</code>
	  * from the current transaction.
	  * @param listener
	  **/
	public void removeLocalTransactionListener(TransactionListener listener)
			throws PersistenceException {
		TransactionManager.removeTransactionListener(listeners, listener);
	}// removeLocalTransactionListener()


	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("wt.pom.Transaction{savepoint=").append(savepoint);
		if (savepoint != null) {
			buf.append('(');
			try {
				// A driver that cannot report the id leaves empty parentheses rather than failing
				// toString.
				buf.append(savepoint.getSavepointId());
			} catch (SQLException ignore) {}
			buf.append(')');
		}
		buf.append(" map=").append(map).append("}");
		return buf.toString();
	}// toString()


	public static String toStringInContext() throws WTException {
		String str = null;
		if (PersistentObjectManager.getPom() != null) {
			List list = PersistentObjectManager.getTransactionManager().getContext();
			if (list != null) {
				str = list.toString();
			}
		}
		return str;
	}// toStringInContext()

}// class Transaction
