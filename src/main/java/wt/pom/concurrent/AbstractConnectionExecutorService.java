package wt.pom.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.util.WTException;

/**
 *
 * This abstract implementation is intended as the base class for executor services that operate within a managed transaction context (as opposed to a vanilla executor service).
 * The primary purpose of this class is to perform some thread initialization (method context, session context and pom handler) before processing the actual work. The work of each
 * submitted Runnable or Callable is performed within its own transaction.
 * 
 * This class should not be used directly without a specific implementation of the {@link #getPomHandler} method. If the pom handler is non-null, the thread local pom handler will be 
 * initialized. Otherwise, the default pom handler will be used.
 * 
 */
public abstract class AbstractConnectionExecutorService implements ExecutorService 
{
    /**
     * Resource bundle name used to look up localized messages for this package's concurrent
     * executors.
     */
    protected static final String RESOURCE = concurrentResource.class.getName();

    private static final String TASK_EXCEPTION_LOGGER_NAME = "wt.pom.concurrent.taskException";
    protected static final Logger TASK_EXCEPTION_LOGGER = LogR.getLogger(TASK_EXCEPTION_LOGGER_NAME);

    private ExecutorService executorService;
    private SessionContext sessionContext;

    private String methodContextClientHost;
    private Object methodContextAuthentication;
    private MethodContext parentMethodContext;
    
    /**
     * Volatile because tasks write it on pool threads while the owning thread reads it through
     * getTaskException. Only the latest failure is kept, and a rollback conflict is never stored
     * here.
     */
    private volatile Exception taskException = null;

    /**
     * Copies the client host and authentication out of the caller's method context so each worker
     * thread can build its own context that mirrors the caller's.
     */
    protected AbstractConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, MethodContext methodContext) throws Exception {
        this(executorService, sessionContext, methodContext.getClientHost(), methodContext.getAuthentication(), methodContext);
    }

    protected AbstractConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, String clientHost, Object authentication, MethodContext methodContext) {
        this.executorService = executorService;
        this.sessionContext = sessionContext;
        this.methodContextClientHost = clientHost;
        this.methodContextAuthentication = authentication;
        this.parentMethodContext = methodContext;
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        // Validation sees the whole batch size before any task is wrapped, so a subclass can
        // reject the batch before any work starts.
        validateCount(tasks.size());
        return executorService.invokeAll(buildWrappers(tasks), timeout, unit);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        validateCount(tasks.size());
        return executorService.invokeAll(buildWrappers(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        validateCount(tasks.size());
        return executorService.invokeAny(buildWrappers(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        validateCount(tasks.size());
        return executorService.invokeAny(buildWrappers(tasks));
    }

    @Override
    public void execute(Runnable runnable) {
        // Delegates to submit rather than execute, so task exceptions end up in a discarded Future
        // instead of reaching the pool thread's uncaught handler. They are still logged and
        // recorded by the wrapper.
        validateCount(1);
        executorService.submit(new TaskWrapper<>(runnable, null));
    }

    @Override
    public Future<?> submit(Runnable runnable) {
        validateCount(1);
        return executorService.submit(new TaskWrapper<>(runnable, null));
    }

    @Override
    public <T> Future<T> submit(Callable<T> callable) {
        validateCount(1);
        return executorService.submit(new TaskWrapper<>(callable));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        validateCount(1);
        return executorService.submit(new TaskWrapper<>(task, result));
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executorService.awaitTermination(timeout, unit);
    }

    @Override
    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executorService.isTerminated();
    }

    @Override
    public void shutdown() {
        executorService.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executorService.shutdownNow();
    }

    /**
     * Implement this method to provide the expected pom handler.
     * 
     * @return the pom handler or null for the default pom handler.
     * @throws WTException
     */
    protected abstract POMHandlerIfc getPomHandler() throws WTException;

    /**
     * Override this method to provide any validation relevant to the submitted/contained task count (defaults to do nothing).
     * 
     * @param count
     */
    protected void validateCount(int count) {
        // do nothing by default
    }
    
    /**
     * Returns the last exception thrown by a submitted task.
     * 
     * @return the exception if available, else null.
     */
    protected Exception getTaskException() {
    	return taskException;
    }

    /**
     * Each task gets its own wrapper, so each runs in its own method context and transaction. An
     * empty collection yields an empty list.
     */
    private <T> ArrayList<? extends Callable<T>> buildWrappers(Collection<? extends Callable<T>> tasks) {
        ArrayList<Callable<T>> wrapperList = new ArrayList<>();
        for (Callable<T> t : tasks) {
            wrapperList.add(new TaskWrapper<>(t));
        }
        return wrapperList;
    }

    /**
     * Runs one task on a pool thread inside a fresh method context and transaction. Exactly one of
     * target and runnable is set.
     */
    private class TaskWrapper<T> implements Callable<T> {

        Callable<T> target = null;
        Runnable runnable = null;
        T defaultResult = null;

        private TaskWrapper(Callable<T> target) {
            this.target = target;
        }

        private TaskWrapper(Runnable runnable, T defaultResult) {
            this.runnable = runnable;
            this.defaultResult = defaultResult;
        }

        @Override
        public T call() throws Exception {
            T result = null;
            MethodContext methodContext = null;
            try {
                // A new context is needed because pool threads do not inherit the caller's
                // thread-local method context. It is unregistered in the outer finally even if a
                // later setup step fails.
                methodContext = new MethodContext(methodContextClientHost, methodContextAuthentication);
                methodContext.setSessionContext(sessionContext);
                methodContext.setParentMethodContext(parentMethodContext);

                // Null keeps the default handler. Otherwise the subclass's handler, such as a
                // shared-connection one, serves this thread's database access.
                POMHandlerIfc pomHandler = getPomHandler();
                if (pomHandler != null) {
                    methodContext.setLocalPomHandler(pomHandler);
                }

                // Start a transaction context.
                Transaction trx = new Transaction();
                try {
                    trx.start();

                    // Perform the actual work.
                    if (target == null) {
                        // The result is assigned before run, which is harmless because an
                        // exception from run discards it.
                        result = defaultResult;
                        runnable.run();
                    } else {
                        result = target.call();
                    }

                    trx.commit();
                    // Clearing trx marks a successful commit so the finally block does not roll
                    // back. Any failure before this line, including in commit, leaves trx set and
                    // forces a rollback.
                    trx = null;
                }catch(ConcurrentTransactionRollbackException ctre){
                     // A concurrent-rollback failure is logged at info and not stored as the task
                     // exception, since it follows from another task's failure rather than causing
                     // one.
                     TASK_EXCEPTION_LOGGER.info(this.getClass().getName() + ".run() exception", ctre);
                     throw ctre;
                } catch (Exception e) {
                	taskException = e;
                    TASK_EXCEPTION_LOGGER.error(this.getClass().getName() + ".run() exception", e);
                    throw e;
                } finally {
                    if (trx != null) {
                        trx.rollback();
                    }
                }
            } finally {
                if (methodContext != null) {
                    methodContext.unregister();
                }
            }
            return result;
        }

    }

}
