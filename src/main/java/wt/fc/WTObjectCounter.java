/*
 * Tallies objects as they are materialized and finalized. Each WTObjectCounter keeps an overall
 * total and per-class counts, and static maps shared by all counters keep global per-class totals.
 * Callers fetch or create a counter through the thread-keyed ThreadedData store; increment adds to
 * the materialized tallies and decrement adds to the finalized ones, and live references are the
 * difference between the two. triggerHeapCheck turns the materialized total into a periodic
 * signal. The open-data methods export either one counter or the global maps as JMX CompositeData,
 * using types built once in the static initializer.
 */
package wt.fc;

import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import wt.jmx.core.MBeanUtilities;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.util.ThreadedData;
import wt.util.WTProperties;

/**
 * Counts materialized and finalized objects, per thread and per class, and
 * keeps global per-class totals across all counters.
 */
public final class WTObjectCounter
{
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(fcResource.class.getName()) ;

	/**
	 * Totals over every class seen by this counter. increment and decrement update it before the
	 * per-class entry, and the getters and triggerHeapCheck read it.
	 */
	private final Counter baseCounter = new Counter();
	/**
	 * Per-class tallies for this counter only, created lazily by increment; the static maps below
	 * hold the totals across all counters.
	 */
	private final ConcurrentHashMap<Class<?>, Counter> classHash = new ConcurrentHashMap<Class<?>, Counter>() ;
	/**
	 * Captured from the thread that runs the constructor, which getOrCreateWTObjectCounter does on
	 * the calling thread; used in verbose output and by getThreadName.
	 */
	private final String threadName = Thread.currentThread().getName() ;
    /**
     * Number of whole HEAP_CHECK_PERIOD blocks already reported by triggerHeapCheck.
     */
    private long triggerCount = 0L;

	/**
	 * The WTObjectCounter functionality is disabled by default and needs to be
	 * enabled via WTProperties.
	 */
	public static boolean ENABLED = false;

	/**
	 * If true various requests are reported to System.out
	 */
	private static final boolean VERBOSE;

	/**
	 * Logs the finalization of counters themselves, independently of VERBOSE.
	 */
	private static final boolean VERBOSE_FINALIZATION;

	/**
	 * Check the heap every n objects materialized.
	 */
	public static final int HEAP_CHECK_PERIOD;

	/**
	 * Per object type counters.
	 */
	private static final ConcurrentHashMap<Class<?>, AtomicLong> classToMaterializedCount = new ConcurrentHashMap<Class<?>, AtomicLong>();
	/**
	 * Read per class alongside classToMaterializedCount in getSummaryAsOpenData; a class absent
	 * here counts as zero finalized.
	 */
	private static final ConcurrentHashMap<Class<?>, AtomicLong> classToFinalizedCount = new ConcurrentHashMap<Class<?>, AtomicLong>();

	/**
	 * Row index of the per-class table, so a class name can appear only once in each table.
	 */
	private static final String PER_CLASS_DATA_TYPE_INDEX_ITEM = "objectClass" ;
	/**
	 * Order matters: the row values built in both open-data methods are matched to this array by
	 * position.
	 */
	private static final String PER_CLASS_DATA_TYPE_ITEMS[] = {
		PER_CLASS_DATA_TYPE_INDEX_ITEM,
		"initialized",
		"finalized",
		"liveReferences"
	} ;
	private static final CompositeType PER_CLASS_DATA_ROW_TYPE ;
	private static final TabularType PER_CLASS_DATA_TYPE ;

	/**
	 * Positional like the row items: the overall values arrays in both open-data methods follow
	 * this order.
	 */
	private static final String OVERALL_DATA_TYPE_ITEMS[] = {
		"initialized",
		"finalized",
		"liveReferences",
		"perClassData"
	} ;
	private static final CompositeType OVERALL_DATA_TYPE ;

	/**
	 * This class holds the count for each class.
	 */
	static final class Counter
	{
		/**
		 * Volatile so the getters and open-data methods see other threads' updates without
		 * locking; writes go only through the updaters below.
		 */
		volatile long materialized; // not final since updated with field updater
		volatile long finalized;    // not final since updated with field updater 
		
		/**
		 * Field updaters give atomic increments without a separate AtomicLong per counter, and
		 * they require the named fields to be volatile long.
		 */
		static final AtomicLongFieldUpdater<Counter> finalizedUpdater = AtomicLongFieldUpdater.newUpdater(Counter.class, "finalized");
		static final AtomicLongFieldUpdater<Counter> materializedUpdater = AtomicLongFieldUpdater.newUpdater(Counter.class, "materialized");

	    /**
	     * Constructor.
	     */
	    Counter()
	    {
	    }

	    @Override
		public String toString()
	    {
	        // The leading space lets this text follow a thread or class name directly in verbose
	        // and toString output.
	        return (" materialized: " + materialized) + ", finalized: " + finalized;
	    }
	}

	static {
		// Configuration is read once; any failure is logged and rethrown as
		// ExceptionInInitializerError, so the class never loads half-configured.
		try {
			WTProperties wtp = WTProperties.getLocalProperties();
			VERBOSE = wtp.getProperty("wt.fc.WTObjectCounter.verbose", false);
			ENABLED = wtp.getProperty("wt.fc.WTObjectCounter.enabled", false);
			VERBOSE_FINALIZATION = wtp.getProperty( "wt.fc.WTObjectCounter.verboseFinalization", false );
			// With the default of 1000, triggerHeapCheck fires once per thousand materializations.
			HEAP_CHECK_PERIOD = wtp.getProperty("wt.fc.WTObjectCounter.allocCheckPeriod", 1000);
    	} catch (Throwable t) {
        	System.err.println("Error initializing " + WTObjectCounter.class.getName());
        	t.printStackTrace(System.err);
        	throw new ExceptionInInitializerError(t);
    	}
    	
    	// Types are built in dependency order: the row type, then the table over it, then the
    	// overall type that embeds the table.
    	try {
			PER_CLASS_DATA_ROW_TYPE = new CompositeType(
					WTObjectCounter.class.getName() + ".perClassDataRowType",
					RESOURCE.getString( "49" ),
					PER_CLASS_DATA_TYPE_ITEMS,
					new String[] { RESOURCE.getString( "50" ), RESOURCE.getString( "51" ), RESOURCE.getString( "52" ), RESOURCE.getString( "53" ) },
					new OpenType[] { SimpleType.STRING, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG } );
		} catch (OpenDataException e1) {
			throw new ExceptionInInitializerError(e1) ;
		}	
    	
    	try {
    		PER_CLASS_DATA_TYPE = new TabularType(
    				WTObjectCounter.class.getName() + ".perClassDataType",
    				RESOURCE.getString( "54" ),
    				PER_CLASS_DATA_ROW_TYPE,
    				new String[] { PER_CLASS_DATA_TYPE_INDEX_ITEM } );
		} catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e) ;
		}
    	
    	try {
    		// The descriptions for initialized, finalized and liveReferences reuse the row type's
    		// keys; perClassData gets its own.
    		OVERALL_DATA_TYPE = new CompositeType(
    				WTObjectCounter.class.getName() + ".overallDataType",
    				RESOURCE.getString( "56" ),
					OVERALL_DATA_TYPE_ITEMS,
					new String[] { RESOURCE.getString( "51" ), RESOURCE.getString( "52" ), RESOURCE.getString( "53" ), RESOURCE.getString( "55" ) },
					new OpenType[] { SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, PER_CLASS_DATA_TYPE } );
		} catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e) ;
		}
	}

	/**
	 * Holds each thread's counter; getOrCreateWTObjectCounter treats a null from get as no counter
	 * yet.
	 */
	private static final ThreadedData<WTObjectCounter> counter =
       new ThreadedData<WTObjectCounter>();	

	public static WTObjectCounter getInstance()
	{
		return counter.get();
	}

	/**
	 * Looks up the counter held for the given thread rather than for the caller.
	 */
	public static WTObjectCounter getInstance( Thread t )
	{
		return counter.get( t );
	}

	/**
	 * Returns the caller's counter and creates it on first use. In a method server, a counter
	 * already attached to the thread's MethodContext is reused, or a new one is attached there, so
	 * the context and the thread store hold the same instance.
	 */
	public static WTObjectCounter getOrCreateWTObjectCounter()
	{
		Thread t = Thread.currentThread();
		WTObjectCounter _counter = counter.get();
		if ( _counter == null )
		{
			if ( RemoteMethodServer.ServerFlag )
			{
				MethodContext context = MethodContext.getContext(t);
				if (context != null)
				{
					_counter = context.getWTObjectCounter() ;
					if (_counter == null)
					{
						_counter = new WTObjectCounter() ;
						context.setWTObjectCounter(_counter) ;
					}
				}
				else
				{
					// Without a context there is nowhere to share the counter, so it lives only in
					// the thread store.
					_counter = new WTObjectCounter() ;
				}
			}
			else
			{
				_counter = new WTObjectCounter() ;
			}
			// Cached so that later calls on this thread skip the context lookup.
			counter.set( _counter ) ;
		}

		if (VERBOSE)
			{
				System.out.println( "WTObjectCounter.get: " + _counter.threadName
						+ " hashcode: " + _counter.hashCode());
			}
		return _counter;
	}

	public static void resetWTObjectCounter( Thread t )
	{
		if (VERBOSE)
			System.out.println( "WTObjectCounter.resetWTObjectCounter: " + t.getName() );
		counter.reset( t, null ) ;
	}

	public static void resetWTObjectCounter( Thread t, WTObjectCounter _counter )
	{
		// For the current thread, a non-null counter is stored directly; another thread, or a null
		// counter, goes through reset.
		if ( _counter != null && t == Thread.currentThread() )
		{
			counter.set( _counter );
		}
		else
		{
			counter.reset( t, _counter );
		}
	}

	public void increment( Class<?> c )
	{
		// The overall total goes first, then this counter's per-class entry, then the global
		// per-class total.
		Counter.materializedUpdater.incrementAndGet(baseCounter);

        Counter counter = classHash.get(c);
		if ( counter == null )
		{
			counter = new Counter() ;
			// If another thread inserted first, its Counter wins and the one built here is
			// dropped, so the race loses no increment.
			Counter existing = classHash.putIfAbsent( c, counter ) ;
			if ( existing != null )
				counter = existing ;
		}
		Counter.materializedUpdater.incrementAndGet(counter);

		incrementForClass( classToMaterializedCount, c );
        
		if (VERBOSE)
			System.out.println("WTObjectCounter.increment: " + this.threadName + baseCounter + " " + c + counter );
	}
	
	/**
	 * Adds one to c's count in the given map, creating the entry at one on first sight. If
	 * putIfAbsent finds a value another thread has just added, that value is incremented instead,
	 * so two racing first calls end at 2.
	 */
	private void incrementForClass( ConcurrentHashMap<Class<?>, AtomicLong> targetMap, Class<?> c )
	{
		AtomicLong count = targetMap.get(c) ;
		if ( count != null )
			count.incrementAndGet() ;
		else {
			AtomicLong existingValue = targetMap.putIfAbsent( c, new AtomicLong(1L) );
			if ( existingValue != null )
				existingValue.incrementAndGet();
		}
	}
	
	public void decrement( Class<?> c )
	{
        Counter.finalizedUpdater.incrementAndGet(baseCounter);
        // The per-class entry is expected to exist from an earlier increment of c on this counter.
        Counter counter = classHash.get(c);
        Counter.finalizedUpdater.incrementAndGet(counter);
        incrementForClass(classToFinalizedCount, c);
        
        if (VERBOSE)
            System.out.println("WTObjectCounter.decrement: " + this.threadName + baseCounter + " " + c + counter );
	}

	public long getLiveReferenceCount()
	{
		// The two volatile fields are read at different moments, so under concurrent updates the
		// result is approximate; for example, 120 materialized and 45 finalized give 75.
		long finalizedCnt = baseCounter.finalized;
		return (baseCounter.materialized - finalizedCnt) ;
	}

	public long getMaterialized()
	{
		return baseCounter.materialized;
	}

	public long getFinalized()
	{
		return baseCounter.finalized;
	}	

	public String getThreadName()
	{
		return threadName ;
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (VERBOSE || VERBOSE_FINALIZATION)
		{
			System.out.println( "WTObjectCounter.finalize: " + this );
		}
		super.finalize();
	}

	/**
	 * Calculates if it is time to perform a heap check, based upon the number
	 * of objects materialized.
     * @return true each time another HEAP_CHECK_PERIOD objects have been
     *         materialized since the last trigger
	 */
	public boolean triggerHeapCheck()
	{
		// Integer division counts whole periods. With a period of 1000, 2500 materialized gives 2,
		// which exceeds a stored 1, so the method returns true and stores 2; 2999 still gives 2
		// and returns false; 3000 returns true again.
		long objectCount = baseCounter.materialized / HEAP_CHECK_PERIOD;
		// A jump across several periods returns true only once, because triggerCount is set to the
		// new block count.
		if ( objectCount > triggerCount)
		{
			triggerCount = objectCount;
			return true;
		}
		return false;
	}

	/**
	 * Generates a String identifying the allocation hotspots.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(256) ;
		// The first line holds the overall totals, followed by one line per class in map iteration
		// order.
		result.append(threadName).append(baseCounter).append(System.lineSeparator());

    	for (Map.Entry<Class<?>, Counter> entry : classHash.entrySet())
    	{
    		Class<?> c = entry.getKey();
    		Counter counter = entry.getValue();
    		result.append(c.getName()).append(counter).append(System.lineSeparator());
    	}
		return result.toString();
	}
	
	/**
	 * Return information about currently tracked classes as excerpted from
	 * the class maps. This collects information from multiple concurrent data
	 * structures at different points in time without any overall synchronization,
	 * so the resulting snapshot might not be globally consistent.
	 */
	public static CompositeData getSummaryAsOpenData() throws OpenDataException
	{
		// Returns null only when counting is disabled and nothing has ever been counted; counts
		// gathered while enabled are still reported after counting is disabled.
		if ( !ENABLED && classToMaterializedCount.isEmpty() )
			return null;

		long totalMaterialized = 0, totalFinalized = 0;
		// Sized from the map's current size; classes added during the iteration may or may not
		// appear.
		TabularData dailyData = MBeanUtilities.newTabularDataSupport( PER_CLASS_DATA_TYPE, classToMaterializedCount.size(), 0.75f );
		Map.Entry<Class<?>, AtomicLong> mapEntry;
		Class<?> c;
		for ( Iterator<Map.Entry<Class<?>, AtomicLong>> it = classToMaterializedCount.entrySet().iterator(); it.hasNext(); )
		{
			mapEntry = it.next();
			c = mapEntry.getKey();
			AtomicLong finalizedOrNull = classToFinalizedCount.get(c);
			long finalized = (finalizedOrNull != null) ? finalizedOrNull.get() : 0L;
			long materialized = mapEntry.getValue().get();
			dailyData.put( new CompositeDataSupport(
					PER_CLASS_DATA_ROW_TYPE,
					PER_CLASS_DATA_TYPE_ITEMS,
					new Object[] { c.getName(), materialized, finalized, materialized - finalized } ) );
			// The totals are summed from these same rows, so they match the table, whereas
			// getAsOpenData takes its totals from baseCounter.
			totalMaterialized += materialized;
			totalFinalized += finalized;
		}

		return new CompositeDataSupport(
				OVERALL_DATA_TYPE,
				OVERALL_DATA_TYPE_ITEMS,
				new Object[] { Long.valueOf(totalMaterialized), Long.valueOf(totalFinalized), Long.valueOf(totalMaterialized - totalFinalized), dailyData } );
	}

	/**
	 * Return the open data type for the getSummaryAsOpenData() method.
	 */
	public static CompositeType getSummaryAsOpenDataType()
	{
		// Same type as getAsOpenDataType, because both summaries share one layout.
		return OVERALL_DATA_TYPE;
	}

	/**
	 * Return information about this counter in open data form.
	 */
	public CompositeData getAsOpenData() throws OpenDataException
	{
		TabularData dailyData = MBeanUtilities.newTabularDataSupport( PER_CLASS_DATA_TYPE, classHash.size(), 0.75f );
		Map.Entry<Class<?>, Counter> mapEntry;
		Class<?> c;
		for ( Iterator<Map.Entry<Class<?>, Counter>> it = classHash.entrySet().iterator(); it.hasNext(); )
		{
			mapEntry = it.next();
			c = mapEntry.getKey();
			Counter counter = mapEntry.getValue();
			long finalized = counter.finalized;
			long materialized = counter.materialized;
			dailyData.put( new CompositeDataSupport(
					PER_CLASS_DATA_ROW_TYPE,
					PER_CLASS_DATA_TYPE_ITEMS,
					new Object[] { c.getName(), materialized, finalized, materialized - finalized } ) );
		}

		// The totals come from baseCounter and are read after the rows, so concurrent updates can
		// leave them out of step with the table's sum.
		long totalFinalized = baseCounter.finalized;
		long totalMaterialized = baseCounter.materialized;
		return new CompositeDataSupport(
				OVERALL_DATA_TYPE,
				OVERALL_DATA_TYPE_ITEMS,
				new Object[] { Long.valueOf(totalMaterialized), Long.valueOf(totalFinalized), Long.valueOf(totalMaterialized - totalFinalized), dailyData } );
	}

	/**
	 * Return the open data type for the getAsOpenData() method.
	 */
	public static CompositeType getAsOpenDataType()
	{
		return OVERALL_DATA_TYPE;
	}
}
