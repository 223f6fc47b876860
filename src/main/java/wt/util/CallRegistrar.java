package wt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Tracks the number of concurrent calls, the total number of calls, and the elapsed time
 *  between a start and stop point for each thread, and the same information totalled up
 *  for all threads.
 *
 *  <p>Note that time values are tracked in nanoseconds, while the names of older methods
 *  that deal with time imply milliseconds.
 *
 *  <p>Users wishing to use this class for profiling, eg, to determine which points in the code
 *  spend the most time, should consider using a sampling profiler instead, as the numbers
 *  returned will most likely be statistically more valuable than relying on exact times.
 *
 *  <p>This class is mostly intended to get overall approximated times for given areas of
 *  code, not for finding out which function calls are taking the longest.  For example,
 *  if we find that something is taking significantly longer than expected in the aggregate,
 *  but that call seems to be clear and innocent, this class will help us figure out if
 *  that single function is really slow, or if it is being called many times.</p>
 */
public final class CallRegistrar {
    // time constants
    private static final long NANOS_PER_MILLI          = 1000000L;
    private static final long NANOS_PER_MILLI_DIV_2    = NANOS_PER_MILLI / 2;
    private static final long NANOS_PER_MICRO          = 1000L;
    private static final long NANOS_PER_MICRO_DIV_2    = NANOS_PER_MICRO / 2;

    /**
     *  Whether a thread is currently making a call that was registered through an instance
     *  of this class.
     */
    public boolean isInCall() { return isInCall( null ); }

    /**
     *  Whether the specified thread is currently making a call that was registered through
     *  an instance of this class.
     */
    public boolean isInCall( final Thread thread ) {
        // A null thread means the current thread, whose data is read through the thread-local
        // get().
        final CallDataForThread callData = ( thread != null ) ? callDataForThreads.get( thread ) : callDataForThreads.get();
        if( callData != null ) {
            // A start time of 0 marks "not in a call". updateStatsOnEndCall resets it to 0 when a
            // call ends.
            return callData.activeCallStartNanos != 0;
        }
        return false;
    }

    /**
     *  Returns the number of currently active registered calls across all threads.
     */
    public int getActiveCalls() {
        return activeCalls.get();
    }

    /**
     *  Returns the total number of registered calls across all threads.
     */
    public long getTotalCalls() {
        return totalCalls.get();
    }

    /**
     *  Returns the number of registered calls for the current thread.
     */
    public long getCallsForThread() {
        return getCallsForThread( null );
    }

    /**
     *  Returns the number of registered calls for the specified thread, or zero if the specified
     *  thread is not tracked.
     */
    public long getCallsForThread( final Thread thread ) {
        final CallDataForThread callData = ( thread != null ) ? callDataForThreads.get( thread ) : callDataForThreads.get();
        if( callData != null ) {
            return callData.calls;
        } else {
            return 0;
        }
    }

    /**
     *  Returns the total number of elapsed millis across all threads between start and end calls.
     *  Prefer using {@link #getTotalElapsedNanos()} since values will be more accurate, especially
     *  if the execution times are quite short anbd the counts are high.
     *
     *  @see #getTotalElapsedNanos()
     *  @see #getTotalElapsedMicros()
     */
    @Deprecated
    public long getTotalElapsedTime() { return getTotalElapsedMillis(); }

    public long getTotalElapsedMillis() { return roundNanosToNearestMilli( totalElapsedNanos.get() ); }
    public long getTotalElapsedMicros() { return roundNanosToNearestMicro( totalElapsedNanos.get() ); }
    public long getTotalElapsedNanos()  { return totalElapsedNanos.get(); }

    /**
     *  Returns the number of elapsed millis for the current thread between start and end calls.
     *  Prefer using {@link #getElapsedNanosForThread()} since values will be more accurate, especially
     *  if the execution times are quite short anbd the counts are high.
     *
     *  @see #getElapsedNanosForThread
     */
    @Deprecated
    public long getElapsedTimeForThread() { return getElapsedMillisForThread( null ); }

    /**
     *  Returns the number of elapsed millis for the specified thread between start and end calls, or
     *  zero if the specified thread is not tracked.  Prefer using {@link #getElapsedNanosForThread(Thread)}
     *  since values will be more accurate, especially if the execution times are quite short anbd
     *  the counts are high.
     *
     *  @see #getElapsedNanosForThread(Thread)
     */
    @Deprecated
    public long getElapsedTimeForThread( final Thread thread ) { return getElapsedMillisForThread( thread ); }

    public long getElapsedMillisForThread() { return getElapsedMillisForThread( null ); }
    public long getElapsedMillisForThread( final Thread thread ) { return getElapsedMillis( thread != null ? callDataForThreads.get( thread ) : callDataForThreads.get() ); }
    public long getElapsedNanosForThread() { return getElapsedNanosForThread( null ); }
    public long getElapsedNanosForThread( final Thread thread ) { return getElapsedNanos( thread != null ? callDataForThreads.get( thread ) : callDataForThreads.get() ); }

    /**
     *  @deprecated  Use getThreadCallsAndMilliTimes() to get the values as they were in older
     *  implementations of this class, or use getThreadCallsAndNanoTimes() to get more accurate values.
     */
    // TODO consider value type, perhaps a tiny key-value type instead of long[]
    @Deprecated
    public Map<Thread,long[]> getThreadCallsAndTimes() { return getThreadCallsAndMilliTimes(); }

    /**
     *  Returns a map of the call count and elapsed millis keyed by the tracking threads.
     *
     *  @see #getThreadCallsAndNanoTimes()
     */
    public Map<Thread,long[]> getThreadCallsAndMilliTimes() { return getThreadCallsAndTimes( true ); }

    /**
     *  Returns a map of the call count and elapsed nanos keyed by the tracking threads.
     *  Use methods such as getTotalElapsedNanos(), getElapsedNanosForThread(), and
     *  getCallsForThread() to access the same data.
     *
     *  @see #getTotalElapsedNanos()
     *  @see #getElapsedNanosForThread()
     *  @see #getCallsForThread()
     */
    public Map<Thread,long[]> getThreadCallsAndNanoTimes() { return getThreadCallsAndTimes( false ); }

    /**
     *  Returns a  map of the calls and elapsed times for all threads.  The value
     *  is an array of two long values:  1) the number of calls, and 2) the elapsed time
     *  in nanos, or millis if requested.
     */
    private Map<Thread,long[]> getThreadCallsAndTimes( final boolean millis ) {
        final Map<Thread,CallDataForThread> threadDataMap = callDataForThreads.getThreadDataMap();

        final Map<Thread,long[]> callsAndTimes = newHashMap( threadDataMap.size(), 0.75f );
        for( final Map.Entry<Thread,CallDataForThread> entry : threadDataMap.entrySet() ) {
            final CallDataForThread callData = entry.getValue();
            // Each value is {calls, elapsed time}. The elapsed time includes any call still
            // running on that thread.
            callsAndTimes.put( entry.getKey(), new long[]{ callData.calls, millis ? getElapsedMillis( callData ) : getElapsedNanos( callData ) } );
        }
        return callsAndTimes;
    }

    /**
     *  Create a new HashMap sized for the expected number of elements.
     *  @param expectedSize the expected number of elements
     *  @param loadFactor the load factor
     */
    private static <K,V> HashMap<K,V> newHashMap( final int expectedSize, final float loadFactor ) {
        return new HashMap<K,V>( getInitialHashCapacity( expectedSize, loadFactor ), loadFactor );
    }

    /**
     *  Determines the estimated initial capacity of a hash table given
     *  an approximate number of mappings and a load factor.
     *
     *  @param expectedSize the expected number of mappings
     *  @param loadFactor the load factor that will be used to fill the map
     *
     *  @return the initial capacity needed to contain the expecpted size
     *  		at the given load factor.
     */
    private static int getInitialHashCapacity( final int expectedSize, final float loadFactor ) {
        // For 4 entries at a load factor of 0.75, 4 / 0.75 = 5.33, truncated to 5, plus 1 gives 6,
        // so filling the map does not trigger a resize.
        return (int) (expectedSize / loadFactor) + 1;
    }

    /**
     *  A method to call whenever a thread begins a registered call.
     *
     *  @return  the start time of the call as returned by {@link System#currentTimeMillis()}.
     *
     *  @deprecated use {@link #startCallNanos()}, which is less expensive and returns a more
     *  accurate value since it uses {@link System#nanoTime()} as the baseline.  Use
     *  {@link #endCallNanos(long)} for stopping the timer, which uses the same baseline.
     */
    @Deprecated
    public long startCall() {
    	// The wall-clock time is returned only for old callers. The elapsed time is still measured
    	// with nanoTime from the per-thread start.
    	final long topTime = System.currentTimeMillis();
    	startCallNanos();
        return topTime;
    }

    /**
     *  A method to call whenever a thread begins a registered call.
     *
     *  @return  the start time of the call as returned by {@link System#nanoTime()}.  Pass
     *  		back this value to the call to {@link #endCallNanos(long)} so that the results
     *  		will be in terms of the monotonic clock.
     *
     *  @see System#nanoTime()
     */
    public long startCallNanos() {
    	// The active-call count rises before the thread data exists, so getActiveCalls counts a
    	// call already while it is being set up.
    	activeCalls.incrementAndGet();

    	CallDataForThread callData = callDataForThreads.get();
        if ( callData == null ) {
            callDataForThreads.set( callData = new CallDataForThread() );
        }
        callData.calls++;

    	// The clock is read last, so creating the per-thread data is not counted in the call's
    	// time.
    	final long rtnTime = System.nanoTime();
        callData.activeCallStartNanos = rtnTime;
        return rtnTime;
    }

    /**
     *  A method to call whenever a thread ends a registered call.
     *
     *  @param topTime  the start time as returned by {@link #startCall()}; not used, the
     *  		elapsed time is measured from the start recorded for the current thread
     *
     *  @return  the elapsed time for the call ({@link #startCall()} to {@link #endCall(long)})
     *  		in millis.
     *
     *  @deprecated use {@link #endCallNanos(long)} along with {@link #startCallNanos()};
     *  	in this case you will get a return value in nanos.
     */
    @Deprecated
    public long endCall( final long topTime ) {
    	final long endTime = System.nanoTime();
    	CallDataForThread callData = callDataForThreads.get();

        // The passed-in topTime is ignored. The elapsed time comes from the start stored for this
        // thread, so endCall must run on the thread that called startCall.
        final long elapsedNanos = endTime - callData.activeCallStartNanos;
        updateStatsOnEndCall( elapsedNanos, callData );

        /*
         * Note that the elapsedTotal value (ie, callData.elapsed) is the value we care
         * about in any of the calls other than necessarily the return value we see here.
         */
        return roundNanosToNearestMilli( elapsedNanos );
    }

    /**
     *  A method to call whenever a thread ends a registered call.
     *
     *  @param topTime  the start time as returned by {@link #startCallNanos()}
     *
     *  @return  the elapsed time for the call ({@link #startCallNanos()} to {@link #endCallNanos(long)}
     *  		in nanos.
     */
    public long endCallNanos( final long topTime ) {
    	final long endTime = System.nanoTime();
        // Here the caller's start value is used, so it must come from startCallNanos on the same
        // clock. The per-thread start only feeds isInCall and the in-progress time.
        final long elapsedNanos = endTime - topTime;
        updateStatsOnEndCall( elapsedNanos, callDataForThreads.get() );
        return elapsedNanos;
    }

    /**
     *  Records the end of a call for the thread and adds its elapsed time to the totals.
     */
    private void updateStatsOnEndCall( final long elapsedNanos, final CallDataForThread callData ) {
        // Clearing the start before adding to elapsedNanos means that a concurrent reader of
        // getElapsedNanos never adds the in-progress time on top of the finished call.
        callData.activeCallStartNanos = 0;    // indicate the thread is no longer in a call
        callData.elapsedNanos += elapsedNanos;    // add the time elapsed for this call to the running elapsed total for the thread
        activeCalls.decrementAndGet(); totalCalls.incrementAndGet(); totalElapsedNanos.addAndGet( elapsedNanos );
    }

    /**
     *  Converts nanos to the closest whole multiple of nanos per milli.
     */
    public static long roundNanosToNearestMilli( final long nanos ) {
        // Adding half a millisecond before the integer division rounds half up. For example,
        // 1,500,000 ns gives 2 ms and 1,499,999 ns gives 1 ms.
        return ( nanos + NANOS_PER_MILLI_DIV_2 ) / NANOS_PER_MILLI;
    }

    /**
     *  Converts nanos to the closest whole multiple of nanos per micro.
     */
    public static long roundNanosToNearestMicro( final long nanos ) {
        // The same rounding per microsecond: 1,500 ns gives 2 µs and 1,499 ns gives 1 µs.
        return ( nanos + NANOS_PER_MICRO_DIV_2 ) / NANOS_PER_MICRO;
    }

    private static long getElapsedMillis( final CallDataForThread callData ) {
        return roundNanosToNearestMilli( getElapsedNanos( callData ) );
    }

    private static long getElapsedNanos( final CallDataForThread callData ) {
        if ( callData != null ) {
            long elapsedNanos = callData.elapsedNanos;

            // add the time elapsed so far if the thread is currently inside a call
            final long activeCallStartNanos = callData.activeCallStartNanos;
            if ( activeCallStartNanos != 0 ) {
                // A running call adds the time so far, so the result grows until endCall or
                // endCallNanos finishes the call.
                elapsedNanos += System.nanoTime() - activeCallStartNanos;
            }

            return elapsedNanos;
        }
        else { return 0; }
    }

    /**
     *  Container classes for data related to calls for a thread.
     */
    static final class CallDataForThread {
        // TODO consider using AtomicIntegerFieldUpdater and AtomicLongFieldUpdater instead
        volatile long calls, elapsedNanos, activeCallStartNanos;
    }

    private final ThreadedData<CallDataForThread> callDataForThreads = new ThreadedData<CallDataForThread>();

    private final AtomicInteger                   activeCalls        = new AtomicInteger();
    private final AtomicLong                      totalCalls         = new AtomicLong();
    private final AtomicLong                      totalElapsedNanos  = new AtomicLong();
}
