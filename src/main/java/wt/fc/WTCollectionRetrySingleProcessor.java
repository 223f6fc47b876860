package wt.fc;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * The class WTCollectionRetrySingleProcessor provides support for executing a
 * batch operation on a collection of persistable objects in such a way that,
 * should the batch operation fail due to an instance of a specified class of
 * exception, then an attempt will be made,
 * using savepoints, to execute the operation on individual objects,
 * and the set of objects on which the operation fails due to the target
 * instances of exception will be reported in a new exception.
 *
 */

public abstract class WTCollectionRetrySingleProcessor {

    private static final
        Logger LOGGER = LogR.getLogger("wt.fc.general");

    private final Object persistInfoState;
    private final Object attributeState;
    private final WTCollectionExceptionHandler handler;

	/**
	 * This lookup key value can be used as a key value in a lookup of a transient property to
	 * provide a ExceptionHandler instance to the operations which use this class. The lookup can
    * be performed via {@link wt.pom.Transaction#getInContext Transaction.getInContext}.
	 */
    public static final Object EXCEPTION_HANDLER_KEY = new Object();

    /**
     * Executes the operation (ie, doMultiOperation, doSingleOperation etc.)
	  * on the collection of instances of <code>Persistable</code> persistable objects,
     * <code>collection</code>.
     *
     * @param collection the collection of persistable objects
     * @exception WTException if an exception occurs
     */
    public void execute(WTCollection collection)
        throws WTException
    {
        // A null or empty collection runs no operation at all.
        int size = collection == null ? 0 : collection.size();
        if (size > 0) {
            WTCollectionExceptionHandler exceptionHandler = handler;
            // An explicitly configured handler always wins over one installed in the transaction
            // context.
            if (exceptionHandler == null) {
                // Not configured explicitly, so lookup implicitly
                // Check first to see if an ExceptionHandler has been installed
                // in the transaction context.
                exceptionHandler =
                    (WTCollectionExceptionHandler)
                        Transaction.getInContext(EXCEPTION_HANDLER_KEY, true, true);
            }
            // With a handler there is no per-object retry; the handler alone turns the batch
            // failure into the thrown exception.
            if (exceptionHandler != null) {
                execute(collection, exceptionHandler);
            } else {
                Transaction trs = Transaction.getCurrentTransaction();
                // Retry needs more than one object, the retry property, and savepoint support (or
                // no current transaction). A single object is reported directly by executeMulti.
                if (size > 1
                    && DBProperties.BATCH_RETRY_ENABLE
                    && (trs == null || trs.supportsSavepoints()))
                {
                    executeWithRetry(collection);
                } else {
                    executeMulti(collection);
                }
            }
        }
    }

    private void execute(
        WTCollection collection, WTCollectionExceptionHandler exceptionHandler)
        throws WTException
    {
        try {
            doMultiOperation(collection);
        } catch (Exception e) {
            // Reset transient properties
            //
            StandardPersistenceManager.resetPersistInfoState(persistInfoState);
            resetAttributeState(collection, attributeState);
            WTException newException = null;
            try {
                // If the handler itself fails, that failure is only logged and the original
                // exception is rethrown.
                newException = exceptionHandler.buildNewException(collection, e);
            } catch (Exception exException) {
                LOGGER.info(
                    "execute(): processing", exException);
            }
            if (newException != null ) {
                throw newException;
            } else if (e instanceof WTException) {
                throw (WTException)(e);
            } else {
                throw new WTException(e);
            }
        }
    }

    private void executeWithRetry(WTCollection collection)
        throws WTException
    {
        // A savepoint around the whole batch lets a failure be undone without discarding the
        // enclosing transaction's earlier work.
        Transaction trs = new Transaction();
        Exception exception = null;
        try {
            trs.startSavepoint();
            doMultiOperation(collection);
            trs.commit();
            // Null marks the savepoint as finished, so the finally block does not roll it back
            // again.
            trs = null;
        } catch (Exception e) {
            exception = e;
            WTArrayList buffer = null;
            // Other exception types skip the retry; the finally block rolls back and rethrows the
            // original.
            if (isTargetExceptionType(e)) {
                // Only proceed if the exception is of the target type.
                //
                // Rollback and reset transient properties saved during the save
                //
                trs.rollback();
                trs = null;
                StandardPersistenceManager.resetPersistInfoState(persistInfoState);
                resetAttributeState(collection, attributeState);
                buffer = new WTArrayList();
                if (collection.size() == 1) {
                    buffer.add(collection.persistableIterator().next());
                } else {
                    WTList[] split = split(collection);
                    // Later failures count only if their class is this exact class or a subclass
                    // of it.
                    Class failureType = e.getClass();
                    try {
                        processFailed(split[0], failureType, buffer);
                        processFailed(split[1], failureType, buffer);
                    } catch (Exception exException) {
                        buffer = null;
                        LOGGER.info(
                            "executeWithRetry(): processing", exException);
                    }
                }
            }
            if (buffer != null) {
                // The collected objects replace the batch exception with one naming them.
                exception = buildNewException(buffer);
            }
        } finally {
            try {
                // A rollback failure is reported only when no other exception is already pending.
                if (trs != null) {
                    trs.rollback();
                }
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                }
            } finally {
                if (exception != null) {
                    if (exception instanceof WTException) {
                        throw (WTException)(exception);
                    } else {
                        throw new WTException(exception);
                    }
                }
            }
        }
    }

    private void executeMulti(WTCollection collection)
        throws WTException
    {
        try {
            doMultiOperation(collection);
        } catch (Exception e) {
            if (isTargetExceptionType(e) && collection.size() == 1) {
                throw buildNewException(collection);
            } else if (e instanceof WTException) {
                throw (WTException)(e);
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     * Bisects until failing objects are isolated. Each call has its own savepoint, so halves that
     * succeed stay committed and only the failing part is retried. Example: 8 objects with one bad
     * one. The halves 4 and 4 are tried, then 2 and 2 from the bad half, then 1 and 1. That is six
     * calls after the first failure.
     */
    private void processFailed(WTList current, Class failureType, WTArrayList buffer)
        throws Exception
    {
        // Start with a clean slate
        Transaction trs = new Transaction();
        try {
            trs.startSavepoint();
            if (current.size() == 1) {
                Persistable obj = current.getPersistable(0);
                try {
                    doSingleOperation(obj);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("single operation success: obj=" + obj);
                    }
                } catch (Exception e) {
                    trs.rollback();
                    trs = null;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("single operation fail: obj=" + obj);
                    }
                    // A failure of another type stops the whole retry and propagates to
                    // executeWithRetry.
                    if (failureType.isAssignableFrom(e.getClass())) {
                        buffer.add(obj);
                    } else {
                        throw e;
                    }
                }
            } else {
                try {
                    // Do the optimized batch operation
                    doMultiOperation(current);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("multiple operation success: targets=" + current);
                    }
                } catch (Exception e) {
                    // Rollback the partial operation
                    trs.rollback();
                    trs = null;
                    // Reset transient properties
                    //
                    StandardPersistenceManager.resetPersistInfoState(persistInfoState);
                    // Resets before retrying the halves, so they start from the state they had
                    // before the failed batch.
                    resetAttributeState(current, attributeState);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("multiple operation fail: targets=" + current);
                    }
                    if (failureType.isAssignableFrom(e.getClass())) {
                        //
                        // Since the batch operation failed,
                        // split the collection of objects into two
                        // separate collections
                        // work on each collection separately
                        //
                        WTList[] split = split(current);
                        processFailed(split[0], failureType, buffer);
                        processFailed(split[1], failureType, buffer);
                    } else {
                        throw e;
                    }
                }
            }
            // Commit the savepoint if it was not rolled back
            if (trs != null) {
                trs.commit();
                trs = null;
            }
        } finally {
            if (trs != null) {
                trs.rollback();
            }
        }
    }

    /**
     * midPoint = size / 2, so the first part is the smaller one for odd sizes. Example: 5 gives 2
     * and 3. Both parts are non-empty whenever size is at least 2.
     */
    private static WTList[] split(WTCollection collection)
        throws WTException
    {
        WTList firstSubList = null;
        WTList secondSubList = null;
        int size = collection.size();
        int midPoint = size / 2;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("split(): midpoint=" + midPoint + " size=" + size);
        }
        if (collection instanceof WTList) {
            firstSubList = (WTList)((WTList)(collection)).subList(0, midPoint);
            secondSubList = (WTList)((WTList)(collection)).subList(midPoint, size);
        } else {
            // Do not assume collection order follows the ordering property of the class,
            // so treat it as an unordered collection (a set)
            //
            firstSubList = new WTArrayList();
            secondSubList = new WTArrayList();
            Iterator iterator = collection.persistableIterator();
            while (iterator.hasNext()) {
                // The first midPoint items in iteration order fill the first list; the rest go to
                // the second.
                if (midPoint > 0) {
                    firstSubList.add(iterator.next());
                } else {
                    secondSubList.add(iterator.next());
                }
                midPoint--;
            }
        }
        return new WTList[] {firstSubList, secondSubList};
    }

    /**
     * Performs an operation on the collection of objects which is expected to throw
     * one or more of the specified target type of exception if one or more of the
     * objects fail to satisfy the operation. Implementors may choose a database
     * optimized means of performing the operation on the collection of objects
     * if such a means exists or implementors may choose to perform the operation
     * sequentially by invoking a method which performs the operation on one object.
     *
     * @param objs the collection of objects on which to perform the operation
     * @exception WTException if an exception occurs
     */
    protected abstract void doMultiOperation(WTCollection objs)
        throws WTException;

    /**
     * Performs an operation on an individual persistable object.
     *
     * @param obj the object on which to perform the operation
     * @throws WTException if an exception occurs while performing the operation on the object
     */
    protected abstract void doSingleOperation(Persistable obj)
        throws WTException;

    /**
     * Determines if a checked instance of exception is the target instance. If it is, then
     * operations will be retried on individual objects in order to identify which
     * objects fail, so that they can be reported in a new exception.
     *
     * @param cause the  checked exception subclass instance experienced during the batch operation.
     * @return whether or not the checked exception is of the target type.
	  *
     */
    protected abstract boolean isTargetExceptionType(Exception cause);

    /**
     * Construct a new <code>Exception</code> to be thrown.
     *  The new exception will be based on the collection
     * of instances of <code>Persistable</code> persistable objects
     * for which the operation failed.
     *
     * @param original the collection of objects for which the operation failed
     * @return the built exception
     */
    protected abstract WTException buildNewException(WTCollection original);

    /**
     * persistInfoState is handed back to resetPersistInfoState after every rolled-back batch, and
     * attributeState to resetAttributeState.
     */
    protected WTCollectionRetrySingleProcessor(
        Object persistInfoState,
        Object attributeState,
        WTCollectionExceptionHandler handler)
    {
        this.persistInfoState = persistInfoState;
        this.attributeState = attributeState;
        this.handler = handler;
    }

	/**
	 * By default no attribute state is kept, so resetAttributeState has nothing to restore.
	 */
	protected Object saveAttributeState(WTCollection collection)
	{
		return null;
	}

	protected void resetAttributeState(WTCollection collection, Object attributeState)
	throws WTException
	{
	}
}
