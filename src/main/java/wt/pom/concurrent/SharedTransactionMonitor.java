package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;

import wt.pom.Transaction;
import wt.pom.TransactionManager;
import wt.pom.TransactionMonitor;
import wt.util.WTException;

public class SharedTransactionMonitor extends TransactionMonitor {

    private final int threadCount;
    private final ExecutorService executorService;

    public SharedTransactionMonitor(int threadCount, ExecutorService executorService, TransactionManager transactionManager) {
        super(transactionManager, false);
        this.threadCount = threadCount;
        this.executorService = executorService;
    }

    public SharedTransactionMonitor(int threadCount, ExecutorService executorService) {
        this(threadCount, executorService, null);
    }

    @Override
    public synchronized int startTransaction(Transaction txn) throws WTException {
        return super.startTransaction(txn);
    }
}
