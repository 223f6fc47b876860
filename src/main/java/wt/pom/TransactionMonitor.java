package wt.pom;

import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;

public class TransactionMonitor {
	private volatile TransactionManager transactionManager;
	private final boolean distributed;
	private Map map = null;

	public TransactionMonitor(WTConnection connection, boolean distributed) {
		this.transactionManager = new TransactionManager(connection);
		this.distributed = distributed;
	}// TransactionMonitor()


	protected TransactionMonitor(TransactionManager transactionManager, boolean distributed) {
		this.transactionManager = transactionManager;
		this.distributed = distributed;
	}// TransactionMonitor()


	void bind(TransactionManager connectionManager) {
		if (transactionManager == null) {
			transactionManager = connectionManager;
		}
	}// bind()


	public TransactionManager getTransactionManager() {
		return transactionManager;
	}// getTransactionManager()


	public boolean isDistributed() {
		return distributed;
	}// isDistributed()


	public synchronized Map getMap() {
		if (map == null) {
			map = new HashMap();
		}
		return map;
	}// getMap()


	public int startTransaction(Transaction txn) throws WTException {
		return transactionManager.startTransaction(txn);
	}// startTransaction()

}// class TransactionMonitor
