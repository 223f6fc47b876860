/*
 * Lets several threads share one WTConnection taken from a wrapped POMHandlerIfc, while pool size
 * and POM requests pass straight through to that handler. A counter tracks holders. The first
 * getConnection takes the connection from the wrapped handler and makes it thread safe with a
 * SharedTransactionMonitor, and each later call adds the caller's method context as an owner. Each
 * freeConnection undoes one hold, and the connection goes back to the wrapped handler only when
 * the counter reaches zero. A latch sized to the thread count is counted down by each free and
 * each rollback notice, so a rollback waits until that many counts have arrived.
 */
package wt.pom.concurrent;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.POMIfc;
import wt.pom.TransactionListener;
import wt.pom.TransactionManager;
import wt.pom.TransactionMonitor;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class SharedConnectionPOMHandler implements POMHandlerIfc {

    private final POMHandlerIfc handler;
    private final int threadCount;
    private final ExecutorService executorService;

    private WTConnection connection = null;
    /**
     * Number of current holders of the shared connection; zero means none is held, so the next
     * getConnection fetches a fresh one.
     */
    private AtomicInteger count = new AtomicInteger(0);
    private CountDownLatch rollbackLatch;

    private static final Logger LOGGER = LogR.getLogger("wt.pom.connection");

    // package-protected
    SharedConnectionPOMHandler(POMHandlerIfc handler, int threadCount, ExecutorService executorService) {
        this.handler = handler;
        this.threadCount = threadCount;
        this.executorService = executorService;
        // Needs threadCount countdowns, from freeConnection or notifyRollback, before waiting
        // rollbacks continue; it is only set here, so it is never reset for another cycle.
        this.rollbackLatch = new CountDownLatch(threadCount);
    }

    // package-protected
    SharedConnectionPOMHandler(POMHandlerIfc handler, int threadCount, ExecutorService executorService, WTConnection connection) throws WTException {
        this(handler, threadCount, executorService);
        // Adopts a connection whose transaction is already active instead of fetching one; the
        // count is set to 1 for it below, so a later getConnection adds an owner rather than
        // replacing it.
        this.connection = connection;

        TransactionMonitor monitor = this.connection.getTransactionMonitor();
        TransactionManager transactionManager = monitor.getTransactionManager();
        assert(transactionManager.isTransactionActive());
        transactionManager.addTransactionListener(new TransactionCompleteListener(), 0);

        if(LOGGER.isInfoEnabled())
            LOGGER.info("SharedConnectionPOMHandler(): connection="+connection+" transactionManager="+transactionManager);
        count.incrementAndGet();

        // Entries already in the current monitor's map are copied so the shared monitor starts
        // with the same contents.
        SharedTransactionMonitor stm = new SharedTransactionMonitor(threadCount, executorService, transactionManager);
        Map map = monitor.getMap();
        if(map != null && map.size() > 0)
        {
            stm.getMap().putAll(map);
        }
        this.connection.makeThreadSafe(stm);
    }

    @Override
    public synchronized void freeConnection(WTConnection connection) {
        assert(connection == this.connection);
        assert(count.get() > 0);

        if(LOGGER.isInfoEnabled())
            LOGGER.info("SharedConnectionPOMHandler.freeConnection(): count="+count+" latch="+rollbackLatch.getCount()+" connection="+connection);
        rollbackLatch.countDown();

        // Example: with three holders, the first two frees drop the count to 2 and then 1 and only
        // remove their owner ids; the third reaches 0, strips thread safety and returns the
        // connection to the wrapped handler.
        if(count.decrementAndGet() == 0) {
            if(LOGGER.isInfoEnabled())
                LOGGER.info("SharedConnectionPOMHandler.freeConnection() removing thread safety and returning connection: connection="+connection);

            connection.removeThreadSafe();  // removes SharedTransactionMonitor.
            handler.freeConnection(connection);
        } else {
            connection.removeOwner(MethodContext.getContext().getId());
        }
    }

    @Override
    public synchronized int getTotalConnections() {
        return handler.getTotalConnections();
    }

    @Override
    public synchronized POMIfc getPom() throws Exception {
        return handler.getPom();
    }

    @Override
    public synchronized WTConnection getConnection() throws Exception {

        // compareAndSet lets only the call that sees zero fetch a new connection; the other branch
        // relies on connection already being set.
        if(count.compareAndSet(0, 1)) {
            this.connection = handler.getConnection();
            connection.makeThreadSafe(new SharedTransactionMonitor(threadCount, executorService));
        } else {
            connection.addOwner(MethodContext.getContext().getId());
            count.incrementAndGet();
        }

        if(LOGGER.isInfoEnabled())
            LOGGER.info("SharedConnectionPOMHandler.getConnection(): count="+count+" connection="+connection);
        return connection;
    }

    private class TransactionCompleteListener implements TransactionListener {

        @Override
        public void notifyCommit() {
            // Thread safety is removed on commit only when a single holder remains.
            if(count.get() == 1) {
                if(LOGGER.isInfoEnabled())
                    LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyCommit() removing thread safety: connection="+connection);
                connection.removeThreadSafe();
            }
        }

        @Override
        public void notifyRollback() {
            if(LOGGER.isInfoEnabled())
                LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyRollback(): latch="+rollbackLatch.getCount());
            // Example: with threadCount 3, this notice counts down once and then blocks until two
            // more countdowns, from frees or other rollbacks, bring the latch to zero.
            rollbackLatch.countDown();
            try {
                rollbackLatch.await();
            } catch(InterruptedException e) {
                if(rollbackLatch.getCount() != 0) // an interruption is ignored once the latch has reached zero
                    throw new WTRuntimeException(e);
            }

            if(count.get() == 1) {
                if(LOGGER.isInfoEnabled())
                    LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyRollback() removing thread safety: connection="+connection);
                connection.removeThreadSafe();
            }
        }
    }

    /*
     * Swap out the current SharedConnectionPOMHandler for the original POMHandler.
     */
    static void restoreMethodContextPomHandler() {
        MethodContext methodContext = MethodContext.getContext();

        POMHandlerIfc pomHandler = methodContext.getCurrentPomHandler();
        if(pomHandler instanceof SharedConnectionPOMHandler) {
            // Only a shared handler is replaced; any other current handler is left as it is.
            methodContext.setLocalPomHandler(((SharedConnectionPOMHandler)pomHandler).handler);
        }
    }
}
