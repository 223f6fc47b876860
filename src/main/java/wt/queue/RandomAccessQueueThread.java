package wt.queue;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.jmx.core.NamedThreadFactory;
import wt.method.MethodContext;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * A process queue thread sub-class that embodies pooled thread
 * execution services.
 */
class RandomAccessQueueThread
    extends wt.queue.WtQueueThread
{
	/**
	 * Fully qualified class name for use with logger
	 */
	private static final String CLASSNAME = RandomAccessQueueThread.class.getName();

	/**
	 * Delay between reset check processing
	 */
	static private long RESET_PERIOD;
	/**
	 * Amount of time to wait when queue capacity is exceeded
	 */
	static private long NO_CAPACITY_PAUSE;
	/**
	 * The number of seconds to keep Thread alive
	 */
	static private int THREAD_KEEPALIVE;
	/**
	 * The Executor Pool size to use for Executing QueueEntry workers.
	 */
	static private int EXEC_ENTRIES_COUNT;

	/**
	 * Property name prefix
	 */
	private static final String POOL_QUEUE = "wt.queue.PoolQueue";
	/**
	 * Thread name suffix
	 */
	private static final String POOL_QUEUE_THREAD = ".PoolQueue";
	/**
	 * Standard queue service key
	 */
	private static final String STANDARD_QUEUE_SERVICE =
	    StandardQueueService.class.getName();

	private ThreadPoolExecutor threadPool = null;
	private final Object capacity;
	private int threadPoolSize;
	private boolean doRecordStats = false;
	private long execStart = 0L;
	private final StatusInfo executingSI;

	static
	{
		try {
    		WTProperties props = WTProperties.getLocalProperties();
    		RESET_PERIOD = props.getProperty("wt.queue.PoolQueue.resetPeriod", 300);
    		NO_CAPACITY_PAUSE = props.getProperty("wt.queue.PoolQueue.noCapacityPause", 10000);
    		THREAD_KEEPALIVE = props.getProperty("wt.queue.PoolQueue.threadKeepAlive", 5);
    		EXEC_ENTRIES_COUNT = props.getProperty("wt.queue.execEntriesCount", 6);
    		// At least one worker is always allowed. A zero or negative value would make the
    		// executor constructor throw.
    		if ( EXEC_ENTRIES_COUNT < 1 ) EXEC_ENTRIES_COUNT = 1;
		}
		catch (Throwable t) {
		    // Bad property values fail class loading instead of leaving the static fields unset.
		    throw new ExceptionInInitializerError(t);
	    }
	}

    /**
     * Constructor
     *
     * @param queue WtQueue
     */
    public RandomAccessQueueThread(WtQueue queue)
    {
    	super(queue, POOL_QUEUE);
    	try {
    		executingSI = StatusInfo.newStatusInfo("EXECUTING");
    	}
    	catch (Throwable t) {
    		throw new ExceptionInInitializerError(t);
    	}

    	// Set the queue poll interval
    	interval = DEFAULT_INTERVAL * 1000L;
    	setName(queue.getName() + POOL_QUEUE_THREAD);
    	capacity = new Object();
    	threadPoolSize = EXEC_ENTRIES_COUNT;
    }

    /**
     * Constructor
     *
     * @param queue WtQueue
     * @param timeInterval Time interval
     */
    public RandomAccessQueueThread(long timeInterval, WtQueue queue)
    {
    	super(queue, POOL_QUEUE);
    	try {
    		executingSI = StatusInfo.newStatusInfo("EXECUTING");
    	}
    	catch (Throwable t) {
    		throw new ExceptionInInitializerError(t);
    	}
    	// Set the queue poll interval
    	interval = timeInterval * 1000;
    	setName(queue.getName() + POOL_QUEUE_THREAD);
    	capacity = new Object();
    	threadPoolSize = EXEC_ENTRIES_COUNT;
    }

  	/**
	 * Reset entries in execution "RESET_PERIOD" seconds
	 * If Queue threads die while executing a queue entry, the exec
	 * status would never be reset to ready otherwise.
	 * @param lastResetCheck Last Reset check time
	 * @return Time when last reset was performed
	 */
   	private long resetCheck(long lastResetCheck)
   	{
   		return resetCheck(lastResetCheck, false);
   	}

	/**
	 * Reset entries in execution "RESET_PERIOD" seconds
	 * If Queue threads die while executing a queue entry, the exec
	 * status would never be reset to ready otherwise.
	 * @param lastResetCheck Last Reset check time
	 * @param override Force reset check
	 * @return Time when last reset was performed
	 */
  	private long resetCheck(long lastResetCheck, boolean override)
   	{
       	// reset check...clear executing
       	if ((System.currentTimeMillis() > (lastResetCheck+(RESET_PERIOD * 1000))) || override)
       	{
   			MethodContext ctx = null;
   		   	SessionContext previous = null;
   		   	Transaction trx = null;
   		   	try {
   		   		ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME+"-"+wtqueue.getName(), "resetCheck"));
   		   		previous = SessionContext.newContext();
   		   		SessionHelper.manager.setAdministrator();
   		   		QueryResult resetCheckExecEntries = ((wt.queue.ProcessingQueue)wtqueue).getResetCheckExecEntries(lastResetCheck);
   		   		if (resetCheckExecEntries != null)
   		   		{
   		   			while(resetCheckExecEntries.hasMoreElements())
   		   			{
   		   				try {
   		   					Persistable[] ar = (Persistable[])resetCheckExecEntries.nextElement();
   		   					QueueEntry tmp = (QueueEntry)ar[0];
   		   					if (logger.isTraceEnabled()) logger.trace(">> PoolQueue attempting to reset Queue Entry # "+tmp.getEntryNumber());

   		   					// Each entry is reset in its own transaction, so one failure rolls
   		   					// back only that entry and the rest are still processed.
   		   					trx = new Transaction();
   		   					trx.start();
   		   					// The row is locked and then restored again, so the reset works on the
   		   					// current stored state and not on the copy from the query.
   		   					PersistenceServerHelper.manager.lock(tmp, false);
   		   					QueueEntry qe = (QueueEntry)PersistenceServerHelper.manager.restore(tmp);
   		   					qe = (QueueEntry)resetReady(qe);
   		   					trx.commit();
   		   					trx = null;
   		   				}
   		   				catch (Exception inner) {
   		   					// A locked entry is skipped quietly, since another thread holds it; it
   		   					// is tried again at the next check.
   		   					if ( !(inner instanceof ObjectLockedException) ) inner.printStackTrace();
   		   				}
   		   				finally {
   		   					if (trx != null) trx.rollback();
   		   				}
   		   			}
   		   		}
   		   	}
   		   	catch (Exception e){
   		   		e.printStackTrace();
   		   	}
   		   	finally {
   		   		if (ctx != null) ctx.unregister();
   		   		if (previous != null) SessionContext.setContext(previous);
   		   		// The check time moves forward even when the reset fails, so a failing query is
   		   		// retried only after the next RESET_PERIOD.
   		   		lastResetCheck = System.currentTimeMillis();
   		   	}

           	// reset reset check timestamp
           	lastResetCheck = System.currentTimeMillis();
       }

       return lastResetCheck;
    }

	/**
	 * Set queue entry to Executing
	 * @param qe  QueueEntry
	 * @throws WTException
	 * @return QueueEntry
	 */
    private WtQueueEntry setExecuting(WtQueueEntry qe) throws WTException
    {
    	qe.setStatusInfo(executingSI);
    	qe.setStartExec(new Timestamp(System.currentTimeMillis()));
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = false;
		if (ctx == null) newContext = true;
		try {
			if (newContext) ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME+"-"+wtqueue.getName(), "PoolQueueSetExecuting"));
			// The service key is set only for the duration of the update, and the finally block
			// removes it. A context created here is also unregistered, so a context that already
			// existed is left as it was.
			ctx.put(STANDARD_QUEUE_SERVICE, "PoolQueue.setExecuting");
			qe.update();
		}
		finally {
			ctx.remove(STANDARD_QUEUE_SERVICE);
			if (newContext) ctx.unregister();
		}
		return qe;
    }

	/**
	 * Reset queue entry status to ready
	 * @param qe  QueueEntry
	 * @throws WTException
	 * @return QueueEntry
	 */
    WtQueueEntry resetReady(WtQueueEntry qe) throws WTException
    {
    	// Clearing startExec together with the status keeps a READY entry from carrying an old
    	// start time.
    	qe.setStatusInfo(StatusInfo.newStatusInfo("READY"));
    	qe.setStartExec(null);
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = false;
		if (ctx == null) newContext = true;
		try {
			if (newContext) ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME+"-"+wtqueue.getName(), "PoolQueueSetExecuting"));
			ctx.put(STANDARD_QUEUE_SERVICE, "PoolQueue.setExecuting");
			qe.update();
		}
		finally {
			ctx.remove(STANDARD_QUEUE_SERVICE);
			if (newContext) ctx.unregister();
		}
		if (logger.isTraceEnabled()) logger.trace("*TRACE* QueueEntry # " + qe.getEntryNumber() + " has been reset to READY");
		return qe;
    }

    /**
     * Get Threadpool core pool size
     * @return Number of threads
     */
    public int getCorePoolSize()
    {
    	if (threadPool != null)
    	{
    		return threadPool.getCorePoolSize();
    	}
    	// -1 means the pool has not been created yet, which is the case until run starts.
    	return -1;
    }

    public int getActiveThreadCount()
    {
    	if (threadPool != null)
    	{
    		return threadPool.getActiveCount();
    	}
    	return -1;
    }

    /**
     * Get Threadpool keepalive time
     * @return Keep alive time in seconds
     */
    public long getCorePoolKeepAliveTime()
    {
    	if (threadPool != null)
    	{
    		return threadPool.getKeepAliveTime(TimeUnit.SECONDS);
    	}
    	return -1;
    }

    /**
     * Record queue statistics
     */
    private void doRecord()
    {
   		if (doRecordStats){
    		// The flag is cleared before recording, so a failed record is not tried again for the
    		// same period.
    		doRecordStats = false;
   			try{
					wtqueue.recordQueueStats(execStart,System.currentTimeMillis());
				}
				catch(WTException e) {
					e.printStackTrace();
				}
   		}
    }

	/**
	 * Refresh queue
	 */
    private void doRefresh()
    {
    	refreshQueue();
    }

	/**
	 * Obtain Queue READY entries
	 * @return QueryResult Queue Entries
	 */
    private QueryResult readyEntries()
    {
    	QueryResult queResult = null;
    	try {
    		queResult = wtqueue instanceof ScheduleQueue ? ((ScheduleQueue)wtqueue).getReadyEntries() : ((wt.queue.ProcessingQueue)wtqueue).getReadyEntries();
    	}
    	catch(WTException e) {
    		e.printStackTrace();
    	}
    	return queResult;
    }

    /**
     * Runnable interface run method
     */
    public void run(){
    	processQueueThreadInit();

    	// Since Execution occurs in an ExecutorPool, override the default
    	// queue thread keep alive to control the termination of threads when processing has completed.
    	// This enables threads to terminate within a reasonable amount of time so that the process can
    	// determine that all procssing has completed.
		try {
			// A per-queue property can override the pool size. If the properties cannot be read,
			// the size from the constructor is used.
			threadPoolSize = WTProperties.getLocalProperties().getProperty("wt.queue.PoolQueue."+name+".threadPoolSize", EXEC_ENTRIES_COUNT);
			if ( threadPoolSize < 1 ) threadPoolSize = EXEC_ENTRIES_COUNT;
		} catch (IOException e1) {
			// if we could not read the props, then just continue on and use default
   		}

		try{
	    	// TODO: Determine whether need to use (bounded) BlockingQueue or SynchronousQueue
	    	ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(threadPoolSize);
	    	// Core and maximum sizes are equal, and core threads may time out, so idle workers end
	    	// after THREAD_KEEPALIVE seconds and isThreadPoolDone can see the pool empty.
	    	threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, THREAD_KEEPALIVE, TimeUnit.SECONDS, workQueue, new NamedThreadFactory(name+".PoolQueueThread", true));
	    	threadPool.allowCoreThreadTimeOut(true);
	    	long lastResetCheck = 0L;

	    	do
	    	{
   				// A new period starts only after the previous one has been recorded, so execStart
   				// marks the start of the unrecorded interval.
   				if (!doRecordStats && !disableQueueStats) execStart = System.currentTimeMillis();
		    	try
		    	{
		    		if (refresh) doRefresh();
		    		if (runnable(wtqueue))
		    		{
		    			// Attain the Queue suspend lock with the suspend lock held
		    			QueueLockHolder held = highAvailabilityDisabled ? null : attainQueueLock(true);
		    			if (exitThread)
		    			{
//		    				TODO Debug
		    				if (name.equals("anotherPQ")) {
		    					System.out.println("---> lock obtained: exitThread = "+exitThread);
		    				}
		    				releaseLock(held);
		    				// Exit was requested while waiting for the lock, so the lock is
		    				// released at once and no entries are started.
		    				break;
		    			}
		    			if (highAvailabilityDisabled || held != null)
		    			{
		    				if (wtqueue instanceof wt.queue.ProcessingQueue) lastResetCheck = resetCheck(lastResetCheck);
		    				try {
		    					// Continue processing until the threadPool has completed its work
		    					do {
		    						if (refresh) refreshQueue();
		    						if (runnable(wtqueue))
		    						{
				   						QueryResult queEntries = readyEntries();
				   						int entryCount = 0;
				   						if (queEntries != null) entryCount = queEntries.size();
				   						if (entryCount > 0) {
				   							doRecordStats = true;
				   							execEntries(queEntries);
				   						}
		    						}
		    						if (isThreadPoolDone()) {
		    							logger.debug(">> RandomAccessQueueThread pool completed processing");
		    							break;
		    						}
		    						else doWait();
								}
		    					while (true);
		    				}
			    			finally {
			    				// Release the Queue suspend lock with the suspend lock held
				    			releaseLock(held);
			    			}
			    			if (!disableQueueStats) doRecord();
				    		doWait();
		    			}
		    			else {
		    				if (!disableQueueStats) doRecord();
				    		doWait();
		    			}
		    		}
		    		else {
		    			if (!disableQueueStats) doRecord();
			    		doWait();
		    		}
		    	}
		    	catch(Exception e) {
		    		// Catch all exceptions and continue with processing...
		    		logger.error("", e);
	    		}
	    	}
	    	while (!exitThread);
    	}
		finally {
			// shutdown and interrupt... just in case, in any case, sooner or later we need to let this thing quit
			threadPool.shutdownNow();
		}
    }

	/**
	 * Execute READY entries
	 * @param qResults
	 * @throws WTException
	 */
    private void execEntries(QueryResult qResults) throws WTException
    {
    	boolean execAgain = false;
    	boolean stopProcessing = false;
    	boolean queueSuspended = false;
    	int entryCount = 0;
    	QueryResult queResult = qResults;

    	do {
    		execAgain = false;
    		entryCount = 0;
			if (queResult == null) queResult = readyEntries();
			if (logger.isDebugEnabled()) logger.debug(">> RandomAccessQueueThread.execEntries"
			    + " - preparing to exec " + queResult.size() + " entries");
			// entry rejected for lack of capacity, to be retried
			WtQueueEntry retryWqe = null;
			// The loop also runs while a rejected entry waits to be retried, so the last entry of
			// a batch is not dropped when the pool is full at that moment.
			while((queResult.hasMoreElements()) || retryWqe != null)
			{
				if (WtQueue.stopProcessing(wtqueue.getName()) || queueSuspended)
				{
					logger.debug(">> queue stopped or suspended - quit processing entries");
					stopProcessing = true;
					break;
				}
				else
				{
					WtQueueEntry wqe = null;
					if (retryWqe == null) { // don't reset entry count
						wqe = (WtQueueEntry)queResult.nextElement();
						entryCount++;
						if (logger.isDebugEnabled()) logger.debug(">> preparing to execute QueueEntry: " + wqe.getEntryNumber());
					}
					else {
						wqe = retryWqe;
						retryWqe = null;
						if (logger.isDebugEnabled()) logger.debug(">> preparing to retry entry due to capacity: " + wqe.getEntryNumber());
					}
					// The entry is saved as EXECUTING before it is handed to the pool, so a later
					// READY query does not return it again while it is queued or running.
					QueueRunnable queueRunnable = new QueueRunnable(wtqueue, setExecuting(wqe), capacity);
					queueRunnable.setLogger(logger);
					try {
						threadPool.execute(queueRunnable);
					} catch (RejectedExecutionException e) {
						if(logger.isDebugEnabled()) logger.debug(">> ThreadPoolExecutor rejected entry " + wqe.getEntryNumber() + " (full or being shutdown)", e);
						// The entry was already marked EXECUTING, so it goes back to READY before
						// the pause; otherwise it would stay EXECUTING with no worker until the
						// next reset check.
						resetReady(wqe);
						// A rejection from a pool that is shutting down is final, so processing
						// stops instead of pausing and retrying forever.
						if(threadPool.isTerminating() || threadPool.isTerminated() || threadPool.isShutdown()) {
							execAgain = false;
							stopProcessing = true;
							logger.debug(">> ThreadPoolExecutor is shutting down.  Stop processing");
							break;
						}
						logger.debug(">> ThreadPoolExecutor is at capacity.  Pause and retry entry");
						retryWqe = wqe;
						doCapacityPause();
					}
					queueSuspended = suspended();
				}
			}
			if (!stopProcessing)
			{
    			// A batch that reaches EXEC_ENTRY_COUNT entries may have been cut off by the
    			// query, so the READY list is fetched again; a smaller batch means the backlog is
    			// drained. Retried entries are not counted, so a retry never triggers a refetch by
    			// itself.
    			if (entryCount >= EXEC_ENTRY_COUNT)
    			{
    				if (logger.isDebugEnabled()) logger.debug(">> "+this+" - execEntries processed "+entryCount+" going back for more");
    				execAgain = true;
    				queResult = null; // force refresh of queResult
    			}
    			else
    			{
    				if (logger.isDebugEnabled()) logger.debug(">> "+this+" - execEntries processed "+entryCount+" NOT going back for more");
    			}
			}
		}
		while (execAgain);
    }

    /**
     * Take a nap while waiting for additional processing resources to become available
     */
    private void doCapacityPause()
    {
	    try {
		    long startTS = System.currentTimeMillis();
		    synchronized (capacity) {
				if (logger.isTraceEnabled()) logger.trace(">> No capacity wait called, there is more work to be done");
			    // The wait ends early when a worker notifies the shared capacity object, or after
			    // NO_CAPACITY_PAUSE milliseconds at most. With the default of 10000 that is 10
			    // seconds.
			    capacity.wait(NO_CAPACITY_PAUSE);
				long timeElapsed = System.currentTimeMillis() - startTS;
				// A time shorter than the pause counts as a signal, but a spurious wakeup would be
				// reported the same way.
				if (logger.isTraceEnabled()) logger.trace(">> No capacity wait returned due to "+(timeElapsed < NO_CAPACITY_PAUSE ? " capacity signaled " : "expired wait time"));
		    }
	    }
	    catch(Exception e) {
	    	if (logger.isTraceEnabled()) logger.trace("", e);
	    }
    }

    /**
     * Is the queue suspended?
     * @return Boolean
     * @throws WTException
     */
    private boolean suspended() throws WTException
    {
    	boolean susResult = false;
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = false;
		if (ctx == null) newContext = true;
		if (newContext) ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME+"-"+wtqueue.getName(), "PoolQueueSetExecuting"));
		SessionContext previous = SessionContext.newContext();
		try {
	   		SessionHelper.manager.setAdministrator();
			// The queue is reloaded as administrator so that suspended() reads the stored state
			// and not the cached object. The session is restored before returning.
			wtqueue = QueueMonitorHelper.getWtQueue(wtqueue);
		}
		finally {
			SessionContext.setContext(previous);
			if (newContext) ctx.unregister();
		}
	   	susResult = wtqueue.queueSuspended();

   		return susResult;
    }

    /**
     * Return boolean indicating if the Thread Pool has completed it's work
     * @return boolean true indicates completed, false indicates not completed.
     */
    private boolean isThreadPoolDone() {

    	if (threadPool != null) {
	    	int workerCount = getActiveThreadCount();
	    	boolean workQueueEmpty = threadPool.getQueue().isEmpty();
	    	if(logger.isDebugEnabled()) {
	    		logger.debug(">> isThreadPoolDone - Active Thread Count: " + workerCount + ", workQueue empty: " + workQueueEmpty);
	    	}
	    	// Both checks are needed: the active count can be zero while tasks still wait in the
	    	// work queue, for example just after submission. The active count is an estimate, so
	    	// the result is approximate.
	    	return workerCount <= 0 && workQueueEmpty;
		}
		else return true;
	}
}
