package wt.pom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.log4j.LogR;
import wt.pds.PersistableList;
import wt.util.Cache;
import wt.util.WTException;

/**
  * Monitors the locks acquired by a transaction.  This class implements the
  * <code>TransactionCommitListener</code> and is meant to aid in the
  * debugging of transaction-related locking contention.
  * <b></b><p>
  *        
  * This monitor collects information about all locks acquired by the current
  * transaction and stores it in a lock list.  It is enabled when the log level
  * is set at INFO for either of the following loggers:
  *     <br/> wt.pom.transactionLockMonitor
  *     <br/> wt.pom.sessionTransactionLockMonitor
  * <b></b><p>
  *     
  * For the <b>transactionLockMonitor</b> logger, the lock list of each
  * completed transaction is logged in debug mode, e.g.:
  *         <pre>commitStatus=COMMIT locked=[Part:37(I),Part:37(D)]</pre>
  *         <ul>
  *           <li>commitStatus - whether the transaction committed or rolled back</li>
  *           <li>locked the list of the locks held by the transaction in the
  *         format: OID([I,U,D,L])
  *         <pre>
  *         OID: the OID or key of the locked object.
  *         ([I,U,D,L]): this type of the lock:
  *                         1) L = lock of the object
  *                         2) I = INSERT
  *                         3) U = UPDATE
  *                         4) D = DELETE</pre></li>
  *           </ul>
  * <b></b><p>
  *        
  * For the <b>sessionTransactionLockMonitor</b> logger, the information
  * provides a lock list by session.  For each session, the monitor keeps
  * information for the last X transactions (X = sessionLockListInfoCacheSize).
  * In trace mode, the stack trace of the call that requested each lock is
  * logged as well.
  *
  * @see PersistentObjectManager
  **/
@SuppressWarnings("deprecation")
public class TransactionLockMonitor extends POMOperationListenerAdapter
		implements TransactionCommitListener {

    	/**
      	 * Possible commit status of a transaction
    	 */ 
    	private enum CommitStatus { UNCOMMIT, COMMIT, ROLLBACK };

    	/**
      	 * Possible lock type
    	 */ 
    	private enum LockType { I, U, D, L };

    	/**
      	 * Setting to enable lock monitor.  Enabled by default.
    	 */ 
    	public static volatile boolean enabled = true;

	/**
	 * Number of transactions session info cached.  Caching only occurs if the
	 * session logger is turned on.  
	 */  
	public static volatile int sessionLockListInfoCacheSize = 20;

        private static final Logger LOGGER =
		LogR.getLogger("wt.pom.transactionLockMonitor");
        private static final Logger SESSION_LOGGER =
		LogR.getLogger("wt.pom.sessionTransactionLockMonitor");

	/**
	 * The two paired bases convert nanoTime keys to wall-clock time. For example, a key
	 * 2,000,000,000 ns after BASE_TIME_NANOS maps to BASE_TIME_MILLIS + 2000 ms.
	 */
	private static final long BASE_TIME_MILLIS = System.currentTimeMillis();
	private static final long BASE_TIME_NANOS = System.nanoTime();

    	private Object sessionId = null;
    	private LockListInfo info = new LockListInfo();
	/**
	 * Capacity is twice the sum of the connection limits. With 10 and 5, for example, that is 30
	 * sessions.
	 */
	private static Cache sessionLockListInfoMap = new Cache(2 * (DBProperties.MAX_DB_CONNECTIONS + DBProperties.DB_CONNECTION_HARD_LIMIT));

    	public static boolean isEnabled() {
		// Both the enabled flag and INFO on at least one of the two loggers are required.
		return enabled && (LOGGER.isInfoEnabled() || SESSION_LOGGER.isInfoEnabled());
	}// isEnabled()


	public static void logLockedList() {
		if (SESSION_LOGGER.isInfoEnabled()) {
			// The outer cache is guarded by its own monitor. The per-session caches are read here
			// under that lock, but startTransaction writes to them after releasing it.
			synchronized (sessionLockListInfoMap) {
				if (sessionLockListInfoMap.size() == 0) {
					SESSION_LOGGER.info("No session info");
				} else {
					for (Map.Entry entry : (Set<Map.Entry>)sessionLockListInfoMap.entrySet()) {
						Object sesId = entry.getKey();
						Cache map = (Cache)entry.getValue();
						// The keys are nanoTime start stamps, so sorting them lists the
						// transactions in start order.
						ArrayList<Long> keyList = new ArrayList(map.keySet());
						Collections.sort(keyList);
						for (Long nanoTime : keyList) {
							long millis = BASE_TIME_MILLIS + ((nanoTime - BASE_TIME_NANOS)/1000000);
							((LockListInfo)map.get(nanoTime)).log("session=" + sesId + " startTime(nanos)=" + nanoTime + " startTime(formatted)=" + new Date(millis) + ": ", SESSION_LOGGER);
						}
					}
				}
			}
        	}
	}// logLockedList()


    	public void startTransaction() throws PersistenceException {
        	// The session is captured per transaction start, so one monitor instance can report
        	// different sessions over its life.
        	sessionId = PersistentObjectManager.getUserConnection().getInfo().getCurrentSessionId();

		// The thread is recorded on the current info, which is replaced on each completion; a
		// monitor shared across threads gathers every thread name into the one list.
		info.addThread();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sessionId=" + sessionId + ": commitStatus=START");
		}

		if (SESSION_LOGGER.isInfoEnabled()) {
			Cache map = null;
			synchronized (sessionLockListInfoMap) {
				// Check map
				map = (Cache)sessionLockListInfoMap.get(sessionId);
				if (map == null) {
					// Each session keeps at most sessionLockListInfoCacheSize transactions; the
					// size is read when the session's cache is first created.
					map = new Cache(sessionLockListInfoCacheSize);
					sessionLockListInfoMap.put(sessionId, map);
				}
			}
			// The info object is stored by reference, so locks added after this point still show
			// up in the session log.
			map.put(System.nanoTime(), info);
        	}
    	}// startTransaction()


    	@Override
    	public void beforeCompletion() throws WTException {
    	}//beforeCompletion()


    	@Override
    	public void finishTransaction() throws WTException {
    	}//finishTransaction()


    	@Override
    	public void notifyCommit() {
        	complete(CommitStatus.COMMIT);
    	}//notifyCommit()


    	@Override
    	public void notifyRollback() {
        	complete(CommitStatus.ROLLBACK);
    	}//notifyRollback()


    	@Override
    	public void notifyDelete(Object obj) throws WTException {
        	addLocked(obj, LockType.D);
    	}//notifyDelete()


    	@Override
    	public void notifyUpdate(Object obj, boolean flag) throws WTException {
        	addLocked(obj, LockType.U);
    	}//notifyUpdate()


    	@Override
    	public void notifyUpdate(Object obj) throws WTException {
        	addLocked(obj, LockType.U);
    	}//notifyUpdate()


    	@Override
    	public synchronized void notifyCreate(Object obj) throws WTException {
		// Null unless session TRACE logging is on, so the stack walk costs nothing otherwise.
		StackTraceElement[] stackTrace = getStackTrace();
        	if (obj instanceof PersistableList) {
            		PersistableList list = (PersistableList)obj;
            		// Every member of a list gets an insert entry sharing the single captured
            		// stack trace.
            		for (int i=0; i<list.getCount(); i++) {
                    		Persistable pobj = list.getObject(i);
                    		this.info.addInserted(pobj, stackTrace);
            		}
        	} else if (obj instanceof Persistable) {
			Persistable pobj = (Persistable)obj;
                    	this.info.addInserted(pobj, stackTrace);
		}
    	}//notifyCreate()


    	@Override
    	public void notifyLock(Object obj) throws WTException {
        	addLocked(obj, LockType.L);
    	}//notifyLock()


    	protected void complete(CommitStatus status) {
        	this.info.setCommitStatus(status);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sessionId=" + sessionId + ": " + this.info.getDisplay());
		}
        	// A fresh info starts the next transaction; the previous one survives only in the
        	// session cache.
        	this.info = new LockListInfo();
    	}// complete()


    	private void addLocked(Object obj, LockType lockType) throws  WTException {
		StackTraceElement[] stackTrace = getStackTrace();
        	if (obj instanceof PersistableList) {
            		PersistableList list = (PersistableList)obj;
            		for (int i=0; i < list.getCount(); i++) {
                		addLocked(list.getObject(i), lockType, stackTrace);
            		}
        	} else if (obj instanceof List) {
			List list = (List)obj;
			for (int ii=0; ii<list.size(); ii++) {
                		addLocked(list.get(ii), lockType);
            		}
        	} else if (obj instanceof Persistable) {
        		addLocked((Persistable) obj, lockType, stackTrace);
        	} else if (obj instanceof WTReference) {
			this.info.addLocked(((WTReference)obj).getKey(), lockType, stackTrace);
        	} else if (obj instanceof ObjectIdentifier) {
			this.info.addLocked(obj, lockType, stackTrace);
        	} else if (lockType == LockType.L) {
			this.info.addLocked(obj, lockType, stackTrace);
		} else {
            		LOGGER.warn("Unknown lock: obj=" + obj + " type=" + lockType);
        	}
    	}// addLocked()


    	private void addLocked(Persistable obj, LockType lockType, StackTraceElement[] stackTrace) {
		this.info.addLocked(obj.getPersistInfo().getObjectIdentifier(), lockType, stackTrace);
    	}// addLocked()


	/**
	 * Returns the current stack trace starting at the first
	 * PersistentObjectManager frame other than firePOMOperationListener,
	 * or null unless session trace logging is enabled.
	 */
	private static StackTraceElement[] getStackTrace() {
		StackTraceElement[] stackTrace = null;
		if (SESSION_LOGGER.isTraceEnabled()) {
			StackTraceElement[] sourceStackTrace = Thread.currentThread().getStackTrace();
			// The scan starts past getStackTrace and this method's own frame. It then skips to the
			// first PersistentObjectManager frame that is not the listener dispatcher.
			int startIndex = 2;
			while ((startIndex < sourceStackTrace.length)
					&& (!sourceStackTrace[startIndex].getClassName().equals(PersistentObjectManager.class.getName())
					|| sourceStackTrace[startIndex].getMethodName().equals("firePOMOperationListener"))) {
				startIndex++;
			}
			// If no such frame exists, the whole stack is kept untrimmed.
			if (startIndex == sourceStackTrace.length) {
				stackTrace = sourceStackTrace;
			} else {
				int length = sourceStackTrace.length - startIndex;
				stackTrace = new StackTraceElement[length];
				System.arraycopy(sourceStackTrace, startIndex, stackTrace, 0, length);
			}
		}
		return stackTrace;
	}// getStackTrace()


    	private static class LockInfo {
        	private Object object;
		private LockType lockType;
		private StackTraceElement[] stackTrace;

        	public LockInfo(Object obj, LockType lockType, StackTraceElement[] stackTrace) {
            		this.object = obj;
			this.lockType = lockType;
			this.stackTrace = stackTrace;
        	}
    	}


    	/**
      	 * Transient information about locks for the same transaction.
    	 */ 
    	private static class LockListInfo {
        	private CommitStatus commitStatus;
        	private HashSet<ObjectIdentifier> insertSet;
        	private ArrayList<LockInfo> lockedList;
        	private HashSet<String> threadNames;

        	private LockListInfo() {
            		this.insertSet = new HashSet();
            		this.lockedList = new ArrayList();
            		this.commitStatus = CommitStatus.UNCOMMIT;
			this.threadNames = new HashSet();
        	}// LockListInfo()


        	synchronized void setCommitStatus(CommitStatus commitStatus) {
            		// ROLLBACK is final: once set, a later COMMIT cannot overwrite it.
            		if (this.commitStatus != CommitStatus.ROLLBACK) {
                		this.commitStatus = commitStatus;
            		}
        	}// setCommitStatus()


		void addThread() {
			synchronized (this.threadNames) {
				this.threadNames.add(Thread.currentThread().getName());
			}
		}// addThread()


        	synchronized void addInserted(Persistable p, StackTraceElement[] sourceStackTrace) {
            		ObjectIdentifier oid = p.getPersistInfo().getObjectIdentifier();
            		// Inserts are recorded twice, once in insertSet and once in the locked list
            		// with type I.
            		this.insertSet.add(oid);

			// Add it also to the locked list
			addLocked(oid, LockType.I, sourceStackTrace);
        	}// addInserted()


        	synchronized void addLocked(Object obj, LockType lockType, StackTraceElement[] stackTrace) {
            		this.lockedList.add(new LockInfo(obj, lockType, stackTrace));
        	}// addLocked()


    		synchronized String getDisplay() {
        		StringBuilder sb = new StringBuilder();
        		sb.append("commitStatus=").append(this.commitStatus);

        		sb.append(" locked=[");
        		for (int i=0; i<this.lockedList.size(); i++) {
            			LockInfo lockInfo = this.lockedList.get(i);
            			Object lockedObj = lockInfo.object;
            			sb.append(lockedObj);
            			sb.append("(");

            			LockType lockType = lockInfo.lockType;
				// A null type prints as empty parentheses.
				if (lockType != null) {
                			sb.append(lockType);
            			}
            			// Each entry ends with a comma, so the closing bracket follows a trailing
            			// comma, as in [Part:37(I),Part:37(D),].
            			sb.append("),");
        		}
        		sb.append("]");
        		return sb.toString();
    		}// getDisplay()


		synchronized void log(String msg, Logger logger) {
			// TRACE lists each lock on its own line with its stack trace; INFO prints the one-line
			// summary only.
			if (logger.isTraceEnabled()) {
				logger.trace(msg + "commitStatus=" + this.commitStatus + " threads=" + this.threadNames);

				for (int ii=0; ii<this.lockedList.size(); ii++) {
					LockInfo lockInfo = this.lockedList.get(ii);
					StringBuilder sb = new StringBuilder();
					sb.append("   locked=").append(lockInfo.object);
					sb.append("(").append(lockInfo.lockType).append(")");
					logger.trace(sb);

					if (lockInfo.stackTrace == null) {
						logger.trace("      No stack trace");
					} else {
						for (int i=0; i<lockInfo.stackTrace.length; i++) {
							logger.trace("      " + lockInfo.stackTrace[i]);
						}
					}
				}
			} else if (logger.isInfoEnabled()) {
				logger.info(msg + getDisplay());
			}
		}// log()
	}// class LockListInfo
}// class TransactionLockMonitor
