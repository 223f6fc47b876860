/*
 * Tracks database calls per SQL string in a static map, counting calls and elapsed nanoseconds,
 * and keeps a lazily captured stack snapshot for the strings that cross a call-count,
 * single-call-time or share-of-total-time threshold. processEntry finds or creates a CallData,
 * updates it under the shared read lock, and keeps entries that have no stack provider in a
 * most-recently-used-first doubly linked list that ends in a sentinel tail. When that list grows
 * past maxUnderThresholdEntries, entries are evicted from the tail end and dropped from the map
 * under the write lock. getData returns per-entry snapshot copies, while getAndResetData swaps in
 * a fresh map and list under the write lock and hands back the old entries.
 */
package wt.fc.jmx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodContextMBean;
import wt.servlet.BaseServletState;

/**
 * Logger that maintains a set of the top N db calls ranked by total call time.
 */
public final class TopSQLTraceTimingLogger extends AbstractTraceTimingLogger {

    /**
     * Converts the seconds-based default for elapsedNanoThreshold into nanoseconds.
     */
    private static final long NANOS_PER_SECOND_AS_LONG = 1000000000L;

    /**
     * CallData encapsulates call information collected by TopSQLTraceTimingLogger
     * about the calls associated with a particular sql string.
     */
    static final class CallData {

        final String sqlString;

        /**
         * The four counters are read and written only while holding this entry's monitor, so the
         * copy constructor sees a consistent set.
         */
        long totalCalls;

        long totalNanos;

        long preparationCalls;

        /**
         * Counts only calls whose method name was "DB PREPARE", and it is also included in
         * totalCalls and totalNanos.
         */
        long preparationNanos;

        /**
         * Null until a threshold is first crossed, then a not-yet-run StackInfoFutureTask, which
         * the task itself replaces with the finished StackInfo.
         */
        private volatile Provider<StackInfo> stackInfoProvider;

        // Links for the doubly linked list of under threshold CallData, that
        // have no stack information yet:
        CallData prev;

        /**
         * Non-null exactly while the entry is in the list, because the sentinel tail always
         * follows the last real member.
         */
        CallData next;

        /**
         * Once true, processEntry skips list management for this entry, so an entry never
         * re-enters the list after it gets stack info or is evicted.
         */
        private volatile boolean removedFromUnderThresholdList;

        CallData(final String sqlString) {
            this.sqlString = sqlString;
        }

        /**
         * Builds a detached snapshot for getData: prev and next stay null, and the counters are
         * copied under the source's monitor so they agree with each other.
         */
        CallData(final CallData foreignWithStack) {
            this.sqlString = foreignWithStack.sqlString;
            synchronized (foreignWithStack) {
                this.totalCalls = foreignWithStack.totalCalls;
                this.totalNanos = foreignWithStack.totalNanos;
                this.preparationCalls = foreignWithStack.preparationCalls;
                this.preparationNanos = foreignWithStack.preparationNanos;
            }
            this.stackInfoProvider = foreignWithStack.stackInfoProvider;
        }

        void update(final String parameters, final long elapsedNanos, final boolean prepareCall) {
            // Added before taking the entry's monitor, so the total used for the fraction test
            // includes this call and possibly concurrent calls on other entries.
            final long newOverallTotalNanos = overallTotalNanos.addAndGet(elapsedNanos);

            synchronized(this) {
                totalCalls++;
                totalNanos += elapsedNanos;

                if (prepareCall) {
                    preparationCalls++;
                    preparationNanos += elapsedNanos;
                }

                // Only the first threshold crossing installs a provider; later crossings see
                // hasStackInfo true and capture nothing.
                if (!hasStackInfo() && (overThreshold(newOverallTotalNanos, elapsedNanos))) {
                    // Only the task is created here; the expensive capture runs later in
                    // updateStackTraceAsNeeded, after processEntry has released its locks.
                    stackInfoProvider = new StackInfoFutureTask(new Callable<StackInfo>() {
                        public final StackInfo call() {
                            // Stack trace is to be kept for this SQL, set up a lookup later because it is expensive.
                            final String[] stackTrace = MBeanUtilities.getThreadInfoAsStringArray(CLASSNAME, "processEntry");
                            final Object requestId = BaseServletState.getServletRequestId();
                            final String servletRequestId = requestId != null ? requestId.toString() : null;
                            final MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
                            final String methodContextId;
                            final String jdbcSessionId;
                            if (methodContext != null) {
                                final MethodContextMBean methodContextAdapter = methodContext.mbean;
                                methodContextId = methodContextAdapter.getId();
                                jdbcSessionId = methodContextAdapter.getCurrentJDBCDatabaseSessionId();
                            } else {
                                methodContextId = null;
                                jdbcSessionId = null;
                            }
                            final StackInfo stackInfo = new StackInfo(
                                    stackTrace, servletRequestId, methodContextId, jdbcSessionId, parameters);
                            // Swapping in the StackInfo makes later run calls no-ops and later get
                            // calls return without going through the future.
                            stackInfoProvider = stackInfo;
                            return stackInfo;
                        }
                    });
                }
            }
        }

        /**
         * Called while holding the entry's monitor with totalCalls already incremented. Example
         * with defaults: 150 calls of 1 ms pass the 100-call rule; a single 3-second call passes
         * the time rule; 4 s total out of 100 s overall gives 0.04 ≥ 0.02 and passes, but out of
         * 300 s gives about 0.013 and does not.
         */
        private boolean overThreshold(final long newOverallTotalNanos, final long elapsedNanos) {
            // A zero or negative callCountThreshold switches off the call-count rule.
            final long callCountThresholdObserved = callCountThreshold;
            if (callCountThresholdObserved > 0 && totalCalls >= callCountThresholdObserved) {
                return true;
            }
            if (elapsedNanos >= elapsedNanoThreshold) {
                return true;
            }
            final long totalNanosObserved = this.totalNanos;
            if (totalNanosObserved >= totalElapsedNanoThreshold) {
                if ((double) totalNanosObserved / newOverallTotalNanos >= fractionOfTotalNanos) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Blocks until the task has run, and returns null when no provider exists or the get call
         * throws.
         */
        StackInfo getStackInfo() {
            final Provider<StackInfo> stackInfo = this.stackInfoProvider;
            
            if (stackInfo != null) {
                try {
                    return stackInfo.get();
                } catch (Exception e) {
                    // ignore
                }
            }
            
            return null;
        }
        
        /**
         * FutureTask.run does nothing once the task has started, so only the first caller captures
         * the stack; a StackInfo provider's run is empty.
         */
        void updateStackTraceAsNeeded() {
            final Provider<StackInfo> stackInfo = this.stackInfoProvider;
            if (stackInfo != null) {
                stackInfo.run();
            }
        }

        boolean hasStackInfo() {
            return stackInfoProvider != null;
        }

        boolean isRemovedFromUnderThresholdList() {
            return removedFromUnderThresholdList;
        }
        
        /**
         * Called with underThresholdListLock held; it returns the list size so the caller can
         * decide on eviction after leaving the read lock.
         */
        int manageUnderThresholdList() {
            
            final boolean alreadyInList = isInUnderThresholdList();
            if (alreadyInList) {
                if (hasStackInfo()) {
                    removeFromUnderThresholdList();
                } else {
                    moveToHeadOfUnderThresholdList();
                }
            } else {
                if (hasStackInfo()) {
                    // An entry that gets stack info on its first update is never linked; marking
                    // it keeps processEntry from taking the list lock again for it.
                    removedFromUnderThresholdList = true;
                } else {
                    addToUnderThresholdList();
                }
            }
            // The size of the whole list, not just of this entry's position in it.
            return underThresholdListSize;
        }

        private boolean isInUnderThresholdList() {
            return next != null;
        }

        /**
         * The caller must hold underThresholdListLock and the entry must be linked; oldNext is
         * never null because the sentinel tail is always after it.
         */
        void removeFromUnderThresholdList() {

            final CallData oldPrev = this.prev;
            final CallData oldNext = this.next;
            if (oldPrev != null) {
                assert (this != underThresholdListHead);
                oldPrev.next = oldNext;
            } else {
                assert (this == underThresholdListHead);
                underThresholdListHead = oldNext;
            }
            oldNext.prev = oldPrev;
            this.prev = null;
            this.next = null;

            removedFromUnderThresholdList = true;
            underThresholdListSize--;
        }

        /**
         * Moving the entry to the head keeps the least recently updated entries next to the tail,
         * where eviction takes them.
         */
        private void moveToHeadOfUnderThresholdList() {

            final CallData oldPrev = this.prev;
            if (oldPrev != null) {
                final CallData oldNext = this.next;
                assert (this != underThresholdListHead);
                oldPrev.next = oldNext;
                oldNext.prev = oldPrev;
                this.prev = null;
                this.next = underThresholdListHead;
                underThresholdListHead.prev = this;
                underThresholdListHead = this;
            } else {
                assert (this == underThresholdListHead);
            }
        }

        /**
         * A new entry is linked at the head, in front of the current head, which is the sentinel
         * itself when the list is empty.
         */
        private void addToUnderThresholdList() {

            this.next = underThresholdListHead;
            underThresholdListHead.prev = this;
            underThresholdListHead = this;

            underThresholdListSize++;
        }
    }

    /**
     * Interface describing a strategy for lazy retrieval and non-destructive, blocking
     * getting of a value.  Implementations describe their own strategies for initial
     * retrieval and caching of internal state.  Primary intent is to provide for a thread
     * safe, deadlock free lazy one time load of a value and blocking access by any number
     * of threads of this value.
     *
     * @param <T> the type of the value being loaded lazily
     */
    private interface Provider<T> extends Runnable {

        /**
         * Get the value.  Blocks until the value is available or throws an exception
         * Safe to repeat.
         *
         * @return the value of type <T>
         * @throws java.util.concurrent.ExecutionException
         *                          thrown if the value cannot be retrieved by the implementation
         * @throws InterruptedException
         *                          thrown if the thread is interupted during retrieval of the value.
         */
        T get() throws InterruptedException, ExecutionException;
    }

    /**
     * An extended FutureTask that defines itself as the true Provider implementation.
     * Intent is to delay running the actual Callable until we are ready to
     * initiate retrieval.
     */
    private static final class StackInfoFutureTask extends FutureTask<StackInfo> implements Provider<StackInfo> {

        /**
         * FutureTask already supplies run and get with matching signatures, so this class adds no
         * members of its own.
         */
        StackInfoFutureTask(final Callable<StackInfo> callable) {
            super(callable);
        }
    }

    /**
     * The immutable carrier for stack information that is retrieved and stored once per SQL String.
     */
    static final class StackInfo implements Provider<StackInfo> {

        final String[] stackTrace;

        final String servletRequestId;

        final String methodContextId;

        final String jdbcSessionId;

        /**
         * Holds the parameters string passed with the call that triggered capture, and may be null
         * for calls made through the four-argument processEntry.
         */
        final String bindParameters;

        StackInfo(final String[] stackTrace, final String servletRequestId,
                final String methodContextId, final String jdbcSessionId, final String bindParameters) {
            this.stackTrace = stackTrace;
            this.servletRequestId = servletRequestId;
            this.methodContextId = methodContextId;
            this.jdbcSessionId = jdbcSessionId;
            this.bindParameters = bindParameters;
        }

        /**
         * {@inheritDoc}
         */
        public StackInfo get() {
            // The StackInfo acts as its own already-finished provider, so get never blocks.
            return this;
        }

        /**
         * No op.
         *
         * @see Runnable
         */
        public void run() {
            // no op
        }
    }

    /**
     * The interface defining an object used to filter the sql tracing data entries.
     */
    interface CallDataFilter {

        /**
         * Returns true if this filter accepts (and therefore wishes to capture) this entry.
         *
         * @param entry the entry to check
         * @return true if the entry should be accepted.
         */
        boolean accept(CallData entry);
    }

    protected void processEntry(final String className, final String methodName, final String sqlString, final long elapsedNanos) {
        processEntry(className, methodName, sqlString, null, elapsedNanos);
    }

    /**
     * A null sqlString is ignored and not recorded.
     */
    protected void processEntry(final String className, final String methodName,
            final String sqlString, final String parameters, final long elapsedNanos) {

        if (sqlString == null) {
            return;
        }

        final boolean prepareCall = "DB PREPARE".equals(methodName);

        CallData entry;
        // Stays at the sentinel value when the entry skips list management, so the eviction test
        // further down cannot pass for that call.
        int underThresholdListSize = Integer.MIN_VALUE;
        overallReadLock.lock();
        try {
            entry = dataMap.get(sqlString);
            if (entry == null) {
                final CallData newEntry = new CallData(sqlString);
                // putIfAbsent settles a race between threads that create the same SQL string at
                // once, so both update the one entry that ends up in the map.
                final CallData existingEntry = dataMap.putIfAbsent(sqlString, newEntry);
                entry = existingEntry != null ? existingEntry : newEntry;
            }
            // The update runs under the read lock, so getAndResetData, which takes the write lock,
            // cannot swap the map while a call is being counted.
            entry.update(parameters, elapsedNanos, prepareCall);

            if (!entry.isRemovedFromUnderThresholdList()) {
                synchronized (underThresholdListLock) {
                    underThresholdListSize = entry.manageUnderThresholdList();
                }
            }
        } finally {
            overallReadLock.unlock();
        }
        // Runs after the locks are released so the costly stack capture does not block resets or
        // eviction.
        entry.updateStackTraceAsNeeded();

        // A negative maximum switches off eviction.
        final int maxSizeObserved = maxUnderThresholdEntries;
        if (maxSizeObserved >= 0) {
            if (underThresholdListSize > maxSizeObserved) {
                overallWriteLock.lock();
                try {
                    synchronized (underThresholdListLock) {
                        // The size is checked again under the write lock because other threads may
                        // have evicted entries since the unlocked test.
                        while (TopSQLTraceTimingLogger.underThresholdListSize > maxSizeObserved) {
                            // remove an entry from the low volume list
                            final CallData candidateForRemoval = underThresholdListTail.prev;
                            // The sentinel's prev is the least recently updated entry; the loop
                            // stops once the size reaches the maximum, so the sentinel is never
                            // removed. Example: with a maximum of 2800 and 2801 linked entries,
                            // one entry is dropped and the overflow count rises by one.
                            candidateForRemoval.removeFromUnderThresholdList();
                            // don't keep if not interesting
                            dataMap.remove(candidateForRemoval.sqlString);
                            // Counts evicted entries since the last reset, for the debug output of
                            // getAndResetData.
                            underThresholdListOverflowCount++;
                        }
                    }
                } finally {
                    overallWriteLock.unlock();
                }
            }
        }
    }

    /**
     * outParams, when given, receives the last reset time at index 0 and, if it has a second slot,
     * the time the snapshot finished at index 1.
     */
    static List<CallData> getData(final CallDataFilter filter, final long[] outParams) {
        final ConcurrentHashMap<String, CallData> map;
        overallReadLock.lock();
        try {
            // The lock is held only to read the map reference and reset time together; the
            // iteration that follows uses the map's weakly consistent view.
            map = dataMap;
            if (outParams != null) {
                outParams[0] = timeOfLastReset;
            }
        }
        finally {
            overallReadLock.unlock();
        }
        final Collection<CallData> vals = map.values();
        // With no filter, every value is copied at once; with a filter, the list is sized for all
        // values and filled only with accepted ones.
        final List<CallData> sortedVals = (filter != null)
                ? new ArrayList<CallData>(vals.size()) : new ArrayList<CallData>(vals);

        if (filter != null) {
            for (final Iterator<CallData> iter = vals.iterator(); iter.hasNext();) {
                final CallData entry = iter.next();
                if (filter.accept(entry)) {
                    sortedVals.add(entry);
                }
            }
        } 
        
        // Get snapshots of values after the copy of the map
        for (int i = 0, size = sortedVals.size(); i < size; i++) {
            final CallData entry = sortedVals.get(i);
            // Replaces each live entry with a copy, so callers can read counters that later
            // updates will not change.
            sortedVals.set(i, new CallData(entry));
        }
        
        if (outParams != null && outParams.length > 1) {
            outParams[1] = System.currentTimeMillis();
        }
        return sortedVals;
    }

    /**
     * A non-null outParams needs two slots: the previous reset time at index 0 and the new reset
     * time at index 1.
     */
    static Collection<CallData> getAndResetData(final long[] outParams) {
        final ConcurrentHashMap<String, CallData> oldData;
        final int oldStackSize;
        final long oldOverflowCount;
        overallWriteLock.lock();
        try {
            oldData = dataMap;
            // The new map is sized from the old map's entry count, at least INITIAL_DATA_MAP_SIZE,
            // so a busy period does not start again from a small table.
            initDataMap(oldData.size());
            overallTotalNanos.set(0);
            // Size and overflow count are read before the list is cleared so the debug output
            // describes the data being returned.
            synchronized (underThresholdListLock) {
                oldStackSize = underThresholdListSize;
                oldOverflowCount = underThresholdListOverflowCount;
                initUnderThresholdList();
            }
            final long timeOfLastReset_cur = System.currentTimeMillis();
            if (outParams != null) {
                outParams[0] = timeOfLastReset;
                outParams[1] = timeOfLastReset_cur;
            }
            timeOfLastReset = timeOfLastReset_cur;
        } finally {
            overallWriteLock.unlock();
        }
        // The logged values come from the locals captured under the lock, so the logging runs
        // without holding it.
        if (logger.isDebugEnabled()) {
            final AttributeList list = new AttributeList(3);
            list.add(new Attribute("TotalItems", oldData.size()));
            list.add(new Attribute("LRUItems", oldStackSize));
            list.add(new Attribute("OverflowCount", oldOverflowCount));
            logger.debug(AttributeListWrapper.newInstance(list));
        }
        // Counter updates run under the read lock, so once the write lock is released the returned
        // entries receive no further count updates.
        return oldData.values();
    }

    /**
     * The write lock is reentrant, so getAndResetData can call this while already holding it.
     */
    private static void initDataMap(final int size) {
        overallWriteLock.lock();
        try {
            dataMap = new ConcurrentHashMap<String, CallData>(
                    MBeanUtilities.getInitialHashCapacity(Math.max(size, INITIAL_DATA_MAP_SIZE), DATA_MAP_LOAD_FACTOR),
                    DATA_MAP_LOAD_FACTOR);
        } finally {
            overallWriteLock.unlock();
        }
    }

    /**
     * Resetting the sentinel's prev and pointing the head at the sentinel empties the list without
     * touching the old entries' links.
     */
    private static void initUnderThresholdList() {
        synchronized (underThresholdListLock) {
            underThresholdListTail.prev = null;
            underThresholdListHead = underThresholdListTail;
            underThresholdListSize = 0;
            underThresholdListOverflowCount = 0;
        }
    }

    /**
     * Lower bound on the map's initial capacity, both at class load and after each reset.
     */
    private static final int INITIAL_DATA_MAP_SIZE = 1024;

    private static final float DATA_MAP_LOAD_FACTOR = 0.5f;

    /**
     * Largest number of entries without stack info kept before eviction starts; negative switches
     * eviction off.
     */
    static volatile int maxUnderThresholdEntries = 2800;
    static volatile long callCountThreshold = 100;
    static volatile long elapsedNanoThreshold = 3 * NANOS_PER_SECOND_AS_LONG;
    /**
     * The fraction rule in overThreshold applies only once an entry's total time reaches this
     * value, 3 seconds by default.
     */
    static volatile long totalElapsedNanoThreshold = elapsedNanoThreshold;
    /**
     * Share of overallTotalNanos an entry must reach, together with totalElapsedNanoThreshold, to
     * get a stack captured.
     */
    static volatile double fractionOfTotalNanos = .02;

    private static final String CLASSNAME = TopSQLTraceTimingLogger.class.getName();

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Sum of elapsed nanoseconds over all entries since the last reset; it is the denominator of
     * the fraction rule.
     */
    private static final AtomicLong overallTotalNanos = new AtomicLong();

    /**
     * Read lock for recording calls and reading the map reference; write lock for swapping the map
     * and for eviction.
     */
    private static final ReentrantReadWriteLock overallRWLock = new ReentrantReadWriteLock();

    private static final ReentrantReadWriteLock.ReadLock overallReadLock = overallRWLock.readLock();

    private static final ReentrantReadWriteLock.WriteLock overallWriteLock = overallRWLock.writeLock();

    /**
     * Changed only under the write lock and read under the read lock in getData.
     */
    private static long timeOfLastReset = System.currentTimeMillis();

    /**
     * Replaced rather than cleared on reset, so readers holding the old reference keep a complete
     * old map.
     */
    private static ConcurrentHashMap<String, CallData> dataMap;

    static {
        // This block must stay after the lock fields above, because initDataMap uses the write
        // lock and static initializers run in text order.
        initDataMap(INITIAL_DATA_MAP_SIZE);
    }

    private static final Object underThresholdListLock;

    /**
     * Sentinel that is always last in the list; its null SQL string never goes into the map.
     */
    private static final CallData underThresholdListTail;

    static {
        underThresholdListLock = new Object();
        // The cast picks the String constructor over the copy constructor for the null argument.
        underThresholdListTail = new CallData((String) null);
        initUnderThresholdList();
    }

    /**
     * Has no initializer on purpose: the static block above has already set it, and an initializer
     * here would run afterwards and overwrite that value.
     */
    static CallData underThresholdListHead;

    /**
     * Read and written only while holding underThresholdListLock.
     */
    static int underThresholdListSize;

    private static long underThresholdListOverflowCount;
    
    private static final TopSQLMonitor monitor;
    
    static {
        // Created and registered once, during class initialization.
        monitor = new TopSQLMonitor();
        monitor.register();
    }
}
