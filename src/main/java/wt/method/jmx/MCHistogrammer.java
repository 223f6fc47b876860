package wt.method.jmx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.ContextListener;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodContextMBean;
import wt.method.MethodContextMonitorMBean;
import wt.method.methodResource;

/**
 * An {@link MBean} that listens for {@link MethodContext}s that complete, and aggregates stats for
 * them, and summary stats for the overall histogram of contexts.
 */
public final class MCHistogrammer
extends SelfAwareMBean
implements ContextListener<MethodContext>, MCHistogrammerMBean
{
    private static final String CLASSNAME = MCHistogrammer.class.getName();

    /**
     * Classname which routes Log4J logging as if it originated from the <em class="java">Logger</em> class
     * rather than the calling class, such as this one.
     */
    private static final String LOGGER_CLASSNAME = Logger.class.getName();

    static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

    private static final ResourceBundle METHOD_RESOURCE =
        ResourceBundle.getBundle(methodResource.class.getName())
    ;

    private static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Constructor.
     * 
     * @param name    the name of this instance, as it will appear in JMX.
     * 
     * @throws javax.management.NotCompliantMBeanException
     *                            Should never happen
     */
    public MCHistogrammer(String name)
    throws NotCompliantMBeanException
    {
        super(MCHistogrammerMBean.class);
        this.name = name;

        String baseLoggerName = CLASSNAME + '.' + name;

        logger = LogR.getLogger(baseLoggerName);
        structuredLogger = LogR.getLogger(CLASSNAME + ".structuredData." + name);
    }

    /**
     * Returns the <em>key=value</em> pairs that make up the suffix of this MBean's {@link ObjectName}.
     * 
     * @return  an array of <em>key, value</em> pairs.
     */
    public String[][] getObjectNameSuffix() { return new String[][] {{"grouping", "Listeners"}, {"name", this.name}}; }

    /**
     * Sets the owner {@code BaseObjectNamed} for this object, and sets the {@link MethodContextMonitorMBean}
     * to be that {@code BaseObjectNamed}, cast as {@link MethodContextMonitorMBean}.
     */
    @Override
    public synchronized void setOwnerMBean(BaseObjectNamed bMBean)
    {
        super.setOwnerMBean(bMBean);
        this.monitor = (MethodContextMonitorMBean) bMBean;
    }

    /**
     * Modifies the {@link MBeanInfo} to mark data attributes as openMBean types, so they're
     * remotely accessible.
     * 
     * @param superMBInfo The {@link MBeanInfo} built from the current JMX standards
     * 
     * @return  an <em class="java">MBeanInfo</em> object which marks certain attributes as having
     *          openMBean data.
     */
    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo superMBInfo)
    {
        Map<String, OpenType> openDataInfo = Collections.singletonMap("Data", STATS_DATA_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(superMBInfo), openDataInfo);
    }

    /**
     * Starts the periodic task which resets the collected data.
     */
    @Override
    protected void onStart() { super.onStart(); this.resetDataTask.start(); }

    /**
     * {@inheritDoc}
     * Stops the periodic task which resets the collected data.
     */
    @Override
    protected void onStop() { this.resetDataTask.stop(); super.onStop(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() { return this.name; }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAutoResetIntervalSeconds() { return this.resetDataTask.getTaskIntervalSeconds(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoResetIntervalSeconds(int resetIntervalSecs)
    {
        this.resetDataTask.setTaskIntervalSeconds(resetIntervalSecs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLogOnReset() { return this.logOnReset; }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLogOnReset(boolean logOnReset) { this.logOnReset = logOnReset; }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggerName() { return this.logger.getName(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStructuredDataLoggerName() { return this.structuredLogger.getName(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeData getData() throws OpenDataException
    {
        // StatsData copies each bucket's values under that bucket's lock, so the current Data instance
        // can be read while other threads still add to it

        return new StatsData(this.data).getCompositeData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDataAsStrings() {  return new StatsData(this.data).getDataAsStrings(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetData()
    {
        // We switch in a new Data instance to use, but we need to make sure that no active thread is
        // actively calling Data.addDataFrom() in this.completed() while we do so. Otherwise data added
        // to the old Data instance after it was captured here would be lost.
        //
        // Thus, we must establish the exclusive write lock.

        Data oldData;
        long endNanoTime;

        // Exclusive with masterDataUpdateLock, so the swap waits until every in-progress
        // completed() call has finished updating the old instance. Nothing added to oldData after
        // this point can be lost.
        this.masterDataResetLock.lock();

        try
        {
            // Save the current Data to log it later, and create a new Data instance that everyone starts using.

            oldData = this.data;
            Data newData = new Data();
            this.data = newData;
            // The new instance's creation time marks the end of the old interval, so the old
            // interval and the next one meet without a gap.
            endNanoTime = newData.nanoTime;
        }   finally { this.masterDataResetLock.unlock(); }

        // Check if any logging is even going to take place before potentially creating a bunch of short-lived objects that will just die without being used
        boolean logOnReset = this.logOnReset;
        // Read once so the check and the later logging agree even if the logger level changes in
        // between.
        boolean structuredLogEnabled = this.structuredLogger.isInfoEnabled();
      
        // The StatsData snapshot is only built when someone will consume it; the old Data is no
        // longer shared, so this runs outside the lock.
        if (logOnReset || structuredLogEnabled)
        {
            // Log the old data...not under the lock so other threads are still logging while we do so

            StatsData statsData = new StatsData(oldData, endNanoTime);

            if (structuredLogEnabled) statsData.logStructuredData();

            if (logOnReset)
            {
                // LOGGER_CLASSNAME is passed as the caller class so location info points at the
                // Logger rather than this class. callAppenders skips the logger's level check, so
                // logOnReset alone decides whether this message is written.
                this.logger.callAppenders
                (
                    new LoggingEvent
                    (
                        LOGGER_CLASSNAME,
                        this.logger,
                        Level.INFO,
                        getLineSeparatedString(statsData.getDataAsStrings()),
                        null
                    )
                );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void started(MethodContext context) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void completed(MethodContext context)
    {
        // Create a key and a BucketData instance to contribute to the global tally and contribute
        // to the updating of this.data
        HistoBucket key = new HistoBucket(context);
        BucketData bucketContribution = new BucketData(context);

        // Taken as the shared read lock: many completing threads may add at once, but none can add
        // while resetData() holds the write lock. This keeps an addition from landing in a Data
        // instance that has already been handed off for reporting.
        this.masterDataUpdateLock.lock();

        try
        {
            // See if someone else has added data first. putIfAbsent either stores our contribution because
            // there was no entry, or returns the entry that is already associated with "key".

            BucketData bd = this.data.histoData.get(key);

            // putIfAbsent covers the race where two threads both saw no entry: only one
            // contribution is stored, and the loser gets back the stored entry and adds to it
            // instead. Without the re-check a concurrent put could overwrite an entry and drop
            // counts.
            if (bd == null) bd = this.data.histoData.putIfAbsent(key, bucketContribution);

            // bd is null only when our own contribution became the stored entry, so it must not be
            // added to itself or counted twice.
            if (bd != null) bd.addDataFrom(bucketContribution);
            //else; this bucketContributionInstance was added to the global data and its identity should not be tampered with
        }   finally { this.masterDataUpdateLock.unlock(); }
    }

    /**
     * Instances of this class represent the current contents of the global data Map of histogram stats.
     * Threads use a reference to the current <em class="java">Data</em> instance as the target for the
     * stats of each completed context.
     * <p>
     * On each reset the current <em class="java">Data</em> instance is swapped out for a new one, allowing all
     * threads to start contributing stats to the new one, while the former instance is reported on.
     */
    private static final class Data
    {
        /**
         * The {@link System#nanoTime()} at which this instance was created.
         */
        final long nanoTime;

        /**
         * The collected data indexed by histogram bucket.
         */
        final ConcurrentHashMap<HistoBucket,BucketData> histoData = new ConcurrentHashMap<HistoBucket,BucketData>(128, 0.5f);

        /**
         * nanoTime is monotonic, so elapsed intervals computed from it are not affected by
         * wall-clock changes.
         */
        Data() { this.nanoTime = System.nanoTime(); }
    }

    /**
     * Instances of this class provide a grouping mechanism for aggregating stats.
     */
    private static final class HistoBucket implements Comparable<HistoBucket>
    {
        final String targetClass;
        final String targetMethod;
        
        private final String stringForm;

        /**
         * Creates a bucket from the target class and method name of a {@linkplain MethodContext}.
         * 
         * @param mctx  The {@linkplain MethodContext} to group
         */
        HistoBucket(MethodContext mctx) { this(mctx.getTargetClassName(), mctx.getTargetMethodName()); }

        /**
         * Used for in-flight contexts; the map keys must match the "TargetClass" and
         * "TargetMethod" names listed in CURRENT_CONTEXT_ATTRS.
         */
        HistoBucket(Map<String, Object> mctxAttrs)
        {
            this((String) mctxAttrs.get("TargetClass"), (String) mctxAttrs.get("TargetMethod"));
        }

        /**
         * Trivial constructor.
         * 
         * @param targetClass   The {@linkplain MethodContextMBean#getTargetClassName() target class name}
         *                      of the {@linkplain MethodContext}
         * @param targetMethod  The {@linkplain MethodContextMBean#getTargetMethod() target class method name}
         *                      of the {@linkplain MethodContext}
         */
        private HistoBucket(String targetClass, String targetMethod)
        {
            this.targetClass = targetClass;
            this.targetMethod = targetMethod;

            // With a null class the method name is ignored for grouping; with a non-null class and
            // a null method the form ends in ".null".
            this.stringForm =
            (
                targetClass != null
            ?   targetClass + '.' + targetMethod
            :   '<' + MCHistogrammer.RESOURCE.getString("21") + '>'
            );
        }

        /**
         * Trivial {@link Object#equals(Object)} implementation.
         */
        @Override public boolean equals(Object other)
        {
            if (!(other instanceof HistoBucket)) return false;

            HistoBucket ooDataKey = (HistoBucket) other;

            return this.stringForm.equals(ooDataKey.stringForm);
        }

        /**
         * Returns <em class="field">{@link #stringForm}'s</em> hash code.
         * @return  the hash code of <em class="field">{@link #stringForm}'s</em>.
         */
        @Override public int hashCode() { return this.stringForm.hashCode(); }

        /**
         * Returns the String output of <em class="field">{@link #stringForm}</em>
         */
        @Override public String toString() { return this.stringForm; }

        /**
         * Compares this object and another for alphabetical order
         */
        public int compareTo(HistoBucket other)
        {
            return this.stringForm.compareTo(other.stringForm);
        }

        /**
         * Adds the target class and target method attributes to <em class="arg">attrList</em>.
         * 
         * @param attrList  The list to add the attributes to.
         */
        void addAttrs(AttributeList attrList)
        {
            attrList.add(new Attribute("TargetClass", targetClass));
            attrList.add(new Attribute("TargetMethod", targetMethod));
        }

        void addItemsToMap(Map<String, Object> infoMap)
        {
            infoMap.put("targetClass", targetClass);
            infoMap.put("targetMethod", targetMethod);
        }
    }

    /**
     * An instance of this class stores the raw data collected from every
     * single {@link MethodContext} whose {@linkplain MethodContext#getTargetClassName() target class and method}
     * indicate it belongs in the same histogram bucket. The values in this class at any one time may be incomplete
     * and not reportable; they will be made into a {@link StatsDataBucket} when they're reportable.
     */
    private static class BucketData
    {
        /*
         * Fields
         */
        long completedContexts;
        long errorCount;
        long redirectCount;

        double contextSeconds;
        double maxContextSeconds;
        double cpuSeconds;
        double userSeconds;
        double blockedSeconds;
        double waitedSeconds;
        double jndiSeconds;
        double jdbcSeconds;
        double jdbcConnWaitSeconds;
        double remoteCacheSeconds;

        /*
         * Constructors
         */
        BucketData() {}    // Subclasses complete the initialization

        /**
         * Reads the mbean of a completed context; each count field is 0 or 1 here so that summing
         * contributions gives totals.
         */
        BucketData(MethodContext mctx)
        {
            this.completedContexts = 1;

            MethodContextMBean mbean = mctx.mbean;

            if (mbean.isError()) this.errorCount = 1;
            if (mbean.isRedirected()) this.redirectCount = 1;

            this.contextSeconds = mbean.getElapsedTotalSeconds();
            this.maxContextSeconds = this.contextSeconds;     // Only one context so far, so it is the max
            this.cpuSeconds = mbean.getElapsedTotalCpuSeconds();
            this.userSeconds = mbean.getElapsedTotalUserSeconds();
            this.blockedSeconds = mbean.getBlockedSeconds();
            this.waitedSeconds = mbean.getWaitedSeconds();

            this.jndiSeconds = mbean.getElapsedJNDISeconds();
            this.jdbcSeconds = mbean.getElapsedJDBCSeconds();
            this.jdbcConnWaitSeconds = mbean.getJDBCConnectionWaitTimeSeconds();
            this.remoteCacheSeconds = mbean.getElapsedRemoteCacheSeconds();
        }

        /*
         * Methods
         */
        final synchronized void addDataFrom(BucketData contributor)
        {
            this.completedContexts += contributor.completedContexts;
            this.errorCount += contributor.errorCount;
            this.redirectCount += contributor.redirectCount;
            this.contextSeconds += contributor.contextSeconds;

            double contributorSecs;

            // Max, not a sum: merging a 2.5s context into a bucket whose max is 4.0s leaves 4.0s.
            if ((contributorSecs = contributor.maxContextSeconds) > this.maxContextSeconds)
            {
                this.maxContextSeconds = contributorSecs;
            }

            this.cpuSeconds += contributor.cpuSeconds;
            this.userSeconds += contributor.userSeconds;
            this.blockedSeconds += contributor.blockedSeconds;
            this.waitedSeconds += contributor.waitedSeconds;
            this.jndiSeconds += contributor.jndiSeconds;
            this.jdbcSeconds += contributor.jdbcSeconds;
            this.jdbcConnWaitSeconds += contributor.jdbcConnWaitSeconds;
            this.remoteCacheSeconds += contributor.remoteCacheSeconds;
        }
    }

    /**
     * An immutable snapshot of one Data instance plus the contexts still running, with derived
     * averages and percentages ready for logging or JMX.
     */
    private final class StatsData
    {
        private final Date startTime;
        private final Date endTime;
        private final double elapsedSeconds;

        private final StatsDataBucket globalStats;
        private final Map<HistoBucket,StatsDataBucket> histogram;

        StatsData(Data data) { this(data, System.nanoTime()); }

        /**
         * endNanoTime is passed in by resetData() so the interval ends at the swap rather than at
         * the moment this snapshot is built.
         */
        StatsData(Data data, long endNanoTime)
        {
            long endMs = System.currentTimeMillis();

            // Calculate individual overall stats
            this.histogram = new TreeMap<HistoBucket,StatsDataBucket>();

            for (Map.Entry<HistoBucket,BucketData> histoEntry : data.histoData.entrySet())
            {
                this.histogram.put(histoEntry.getKey(), new StatsDataBucket(histoEntry.getValue()));
            }

            // In-flight contexts are merged in before totals are computed, so the overall stats
            // include them too.
            addCurrentContextData(this.histogram);

            long elapsedNanos = endNanoTime - data.nanoTime;
            // Wall-clock start is derived from the monotonic elapsed time rather than read
            // separately. For example, endMs 1,000,000 and 2,500,000,000 elapsed nanos give
            // startMs 997,500 and elapsedSeconds 2.5.
            long startMs = endMs - (elapsedNanos / 1000000L);

            this.startTime = new Date(startMs);
            this.endTime = new Date(endMs);
            this.elapsedSeconds = elapsedNanos / 1000000000d;

            // Add up the global data for the overall stats and put entry precalculations into place
            this.globalStats = new StatsDataBucket();

            // Totals are summed from the per-bucket snapshots, so overall numbers match the listed
            // buckets exactly.
            for (StatsDataBucket bucketData : this.histogram.values())
            {
                this.globalStats.addDataFrom(bucketData);
            }

            // process() must run after all merging, since it derives values from the final totals;
            // globalStats is processed last, after its sums are complete.
            for (StatsDataBucket bucketData : this.histogram.values()) bucketData.process();

            this.globalStats.process();
        }

        /**
         * Logs the collected data to this instance's {@link MCHistogrammer#MCHistogrammer structured data logger}.
         */
        void logStructuredData()
        {
            // A null bucket marks the overall line, which is tagged with OverallStats instead of
            // target class and method.
            logStructuredData(null, this.globalStats);

            for (Map.Entry<HistoBucket,StatsDataBucket> histoBucketEntry : this.histogram.entrySet())
            {
                logStructuredData(histoBucketEntry.getKey(), histoBucketEntry.getValue());
            }
        }

        private void logStructuredData(HistoBucket histoBucket, StatsDataBucket bucketData)
        {
            AttributeList dataList = new AttributeList(17);

            if (histoBucket != null) histoBucket.addAttrs(dataList);
            else dataList.add(new Attribute("OverallStats", Boolean.TRUE));

            dataList.add(new Attribute("StartTime", this.startTime));
            dataList.add(new Attribute("ElapsedSeconds", Double.valueOf(this.elapsedSeconds)));

            bucketData.addAttrs(dataList);

            structuredLogger.callAppenders
            (
                new LoggingEvent
                (
                    LOGGER_CLASSNAME,
                    structuredLogger,
                    this.endTime.getTime(),
                    Level.INFO,
                    AttributeListWrapper.newInstance(dataList),
                    null
                )
            );
        }

        String[] getDataAsStrings()
        {
            List<String> dataList = new ArrayList<String>();

            dataList.add(formatDataMessage("7", this.startTime));
            dataList.add(formatDataMessage("8", this.endTime));
            dataList.add(formatDataMessage("9", Double.valueOf(this.elapsedSeconds)));

            addDataFor(dataList, RESOURCE.getString("10"), this.globalStats);

            for (Map.Entry<HistoBucket,StatsDataBucket> histoBucketEntry : this.histogram.entrySet())
            {
                addDataFor(dataList, histoBucketEntry.getKey().toString(), histoBucketEntry.getValue());
            }

            return dataList.toArray(new String[dataList.size()]);
        }

        private void addDataFor(List<String> dataList, String description, StatsDataBucket bucketData)
        {
            // Each block is preceded by an empty line and a header line ending in a colon.
            dataList.add("");   // Blank separator line
            dataList.add(description + ':');
            bucketData.addDataFor(dataList);
        }

        CompositeData getCompositeData() throws OpenDataException
        {
            // Set up overall data
            Map<String,Object> overallData = MBeanUtilities.newHashMap(OVERALL_DATA_ITEMS.length, 0.75f);
            this.globalStats.addItemsToMap(overallData);
            // A count mismatch is only logged; CompositeDataSupport then rejects the map if names
            // or types do not match the CompositeType.
            checkItemMap(OVERALL_DATA_TYPE, overallData, OVERALL_DATA_ITEMS.length);

            CompositeData overallCData = new CompositeDataSupport(OVERALL_DATA_TYPE, overallData);

            // Set up table of histo data
            TabularData histoData = MBeanUtilities.newTabularDataSupport(HISTOGRAM_TYPE, this.histogram.size(), 0.75f);

            for (Map.Entry<HistoBucket,StatsDataBucket> histoBucketEntry : this.histogram.entrySet())
            {
                Map<String,Object> bucketData = MBeanUtilities.newHashMap(HISTO_BUCKET_DATA_ITEMS.length, 0.75f);
                histoBucketEntry.getKey().addItemsToMap(bucketData);
                histoBucketEntry.getValue().addItemsToMap(bucketData);

                checkItemMap(HISTO_BUCKET_DATA_TYPE, bucketData, HISTO_BUCKET_DATA_ITEMS.length);

                histoData.put(new CompositeDataSupport(HISTO_BUCKET_DATA_TYPE, bucketData));
            }

            // Now bring it all together
            Map<String,Object> topLevelStats = MBeanUtilities.newHashMap(STATS_DATA_ITEMS.length, 0.75f);
            topLevelStats.put("startTime", this.startTime);
            topLevelStats.put("endTime", this.endTime);
            topLevelStats.put("elapsedSeconds", Double.valueOf(this.elapsedSeconds));
            topLevelStats.put("overallStatistics", overallCData);
            topLevelStats.put("histogramStatistics", histoData);

            checkItemMap(STATS_DATA_TYPE, topLevelStats, STATS_DATA_ITEMS.length);

            return new CompositeDataSupport(STATS_DATA_TYPE, topLevelStats);
        }

        /**
         * Reports a wrong item count for diagnosis; it never throws.
         */
        private void checkItemMap(CompositeType cType, Map<String,?> cItemMap, int properItemCount)
        {
            int itemCount = cItemMap.size();

            if (itemCount != properItemCount)
            {
                logger.error
                (
                    "Incorrect number of items for " + cType.getTypeName()
                    + "; was " + itemCount + ", should be " + properItemCount
                );
            }
        }
   }

    /**
     * A reportable bucket: raw totals copied from BucketData or built from an in-flight context,
     * plus values derived from them in process().
     */
    private static final class StatsDataBucket extends BucketData
    {
        // BucketData implements synchronized addDataFrom(); this class's addDataFrom(StatsDataBucket) must implement
        // synchronized as well

        double incompleteContextSeconds;    // Only non-zero during real-time processing of current in-flight MethodContexts' stats

        /* Data elements shown below are derived from the data fields above in process().
         */
        double avgContextSeconds;
        double avgCpuSeconds;
        double avgUserSeconds;

        double percTimeBlocked;
        double percTimeWaited;
        double percTimeInJndi;
        double percTimeInJdbc;
        double percTimeInJdbcConnWait;
        double percTimeInRemoteCache;

        /*
         * Constructors
         */
        StatsDataBucket() {}
        /**
         * An in-flight context adds only time values: completedContexts stays 0, so it affects
         * percentages and the max but not averages or counts. Each numeric key must be present and
         * must hold a Double, or this throws.
         */
        StatsDataBucket(Map<String,Object> targetContextData)
        {
            // Only fill in what's needed
            this.incompleteContextSeconds = ((Double) targetContextData.get("ElapsedTotalSeconds")).doubleValue();

            // The in-flight context's elapsed time also counts towards the max
            this.maxContextSeconds = this.incompleteContextSeconds;

            this.blockedSeconds = ((Double) targetContextData.get("BlockedSeconds")).doubleValue();
            this.waitedSeconds = ((Double) targetContextData.get("WaitedSeconds")).doubleValue();

            this.jndiSeconds = ((Double) targetContextData.get("ElapsedJNDISeconds")).doubleValue();
            this.jdbcSeconds = ((Double) targetContextData.get("ElapsedJDBCSeconds")).doubleValue();
            this.jdbcConnWaitSeconds = ((Double) targetContextData.get("JDBCConnectionWaitTimeSeconds")).doubleValue();
            this.remoteCacheSeconds = ((Double) targetContextData.get("ElapsedRemoteCacheSeconds")).doubleValue();
        }
        StatsDataBucket(BucketData data)
        {
            // Locks the live bucket so that the fields copied form one consistent state with
            // respect to addDataFrom().
            synchronized (data)
            {
                this.completedContexts = data.completedContexts;
                this.errorCount = data.errorCount;
                this.redirectCount = data.redirectCount;
                this.contextSeconds = data.contextSeconds;
                this.maxContextSeconds = data.maxContextSeconds;
                this.cpuSeconds = data.cpuSeconds;
                this.userSeconds = data.userSeconds;
                this.blockedSeconds = data.blockedSeconds;
                this.waitedSeconds = data.waitedSeconds;
                this.jndiSeconds = data.jndiSeconds;
                this.jdbcSeconds = data.jdbcSeconds;
                this.jdbcConnWaitSeconds = data.jdbcConnWaitSeconds;
                this.remoteCacheSeconds = data.remoteCacheSeconds;
            }
        }

        /*
         * Methods
         */
        synchronized void addDataFrom(StatsDataBucket contributor)
        {
            super.addDataFrom(contributor); this.incompleteContextSeconds += contributor.incompleteContextSeconds;
        }
        /**
         * Must run after all addDataFrom() calls. With no completed contexts the averages are NaN,
         * and with zero total time the percentages are NaN or infinite. For example, 10s completed
         * plus 2s in flight with 3s of JDBC time gives percFactor 0.12 and percTimeInJdbc 25.
         */
        void process()
        {
            // Averages are over completed contexts; percentages are relative to the time of both completed
            // and still in-flight contexts.

            double nonBreaks = (double) this.completedContexts;

            this.avgContextSeconds = this.contextSeconds / nonBreaks;
            this.avgCpuSeconds = this.cpuSeconds / nonBreaks;
            this.avgUserSeconds = this.userSeconds / nonBreaks;

            double percFactor = (this.contextSeconds + this.incompleteContextSeconds) / 100d;

            this.percTimeBlocked = this.blockedSeconds / percFactor;
            this.percTimeWaited = this.waitedSeconds / percFactor;

            this.percTimeInJndi = this.jndiSeconds / percFactor;
            this.percTimeInJdbc = this.jdbcSeconds / percFactor;
            this.percTimeInJdbcConnWait = this.jdbcConnWaitSeconds / percFactor;
            this.percTimeInRemoteCache = this.remoteCacheSeconds / percFactor;
        }
        void addDataFor(List<String> dataList)
        {
            dataList.add(formatDataMessage("11", Long.valueOf(this.completedContexts)));
            dataList.add(formatDataMessage("12", Long.valueOf(this.errorCount)));
            dataList.add(formatDataMessage("13", Long.valueOf(this.redirectCount)));
            dataList.add(formatDataMessage("14", Double.valueOf(this.avgContextSeconds)));
            dataList.add(formatDataMessage("15", Double.valueOf(this.maxContextSeconds)));
            dataList.add(formatDataMessage("16", Double.valueOf(this.avgCpuSeconds)));
            dataList.add(formatDataMessage("17", Double.valueOf(this.avgUserSeconds)));
            dataList.add(formatDataMessage("23", Double.valueOf(this.percTimeBlocked)));
            dataList.add(formatDataMessage("24", Double.valueOf(this.percTimeWaited)));
            dataList.add(formatDataMessage("18", Double.valueOf(this.percTimeInJdbc)));
            dataList.add(formatDataMessage("19", Double.valueOf(this.percTimeInJdbcConnWait)));
            dataList.add(formatDataMessage("20", Double.valueOf(this.percTimeInJndi)));
            dataList.add(formatDataMessage("22", Double.valueOf(this.percTimeInRemoteCache)));
        }

        /**
         * The order and names here make up the structured log record; these names differ from the
         * JMX item names in addItemsToMap().
         */
        void addAttrs(AttributeList attrs)
        {
            attrs.add(new Attribute("CompletedContexts", this.completedContexts));
            attrs.add(new Attribute("ErrorCount", this.errorCount));
            attrs.add(new Attribute("RedirectCount", this.redirectCount));
            attrs.add(new Attribute("ContextSecondsAverage", this.avgContextSeconds));
            attrs.add(new Attribute("ContextSecondsMax", this.maxContextSeconds));
            attrs.add(new Attribute("ContextCpuSecondsAverage", this.avgCpuSeconds));
            attrs.add(new Attribute("ContextUserSecondsAverage", this.avgUserSeconds));
            attrs.add(new Attribute("PercContextTimeBlocked", this.percTimeBlocked));
            attrs.add(new Attribute("PercContextTimeWaited", this.percTimeWaited));
            attrs.add(new Attribute("PercContextTimeInJDBCCalls", this.percTimeInJdbc));
            attrs.add(new Attribute("PercContextTimeInJDBCConnWait", this.percTimeInJdbcConnWait));
            attrs.add(new Attribute("PercContextTimeInJNDICalls", this.percTimeInJndi));
            attrs.add(new Attribute("PercContextTimeInRemoteCache", this.percTimeInRemoteCache));
        }

        /**
         * The keys must match OVERALL_DATA_ITEMS exactly, in both name and count, or building the
         * CompositeData fails.
         */
        void addItemsToMap(Map<String,Object> infoMap)
        {
            infoMap.put("completedContexts", Long.valueOf(this.completedContexts));
            infoMap.put("errorCount", Long.valueOf(this.errorCount));
            infoMap.put("redirectCount", Long.valueOf(this.redirectCount));
            infoMap.put("contextSecondsAverage", Double.valueOf(this.avgContextSeconds));
            infoMap.put("contextSecondsMax", Double.valueOf(this.maxContextSeconds));
            infoMap.put("contextCpuSecondsAverage", Double.valueOf(this.avgCpuSeconds));
            infoMap.put("contextUserSecondsAverage", Double.valueOf(this.avgUserSeconds));
            infoMap.put("percentageOfContextTimeBlocked", Double.valueOf(this.percTimeBlocked));
            infoMap.put("percentageOfContextTimeWaited", Double.valueOf(this.percTimeWaited));
            infoMap.put("percentageOfContextTimeInJDBCCalls", Double.valueOf(this.percTimeInJdbc));
            infoMap.put("percentageOfContextTimeInJDBCConnWait", Double.valueOf(this.percTimeInJdbcConnWait));
            infoMap.put("percentageOfContextTimeInJNDICalls", Double.valueOf(this.percTimeInJndi));
            infoMap.put("percentageOfContextTimeInRemoteCacheCalls", Double.valueOf(this.percTimeInRemoteCache));
        }
    }

    /**
     * Requested from the monitor for each running context; the StatsDataBucket and HistoBucket map
     * constructors read exactly these names.
     */
    private static final String[] CURRENT_CONTEXT_ATTRS =
    {
        "TargetClass",
        "TargetMethod",

        "ElapsedTotalSeconds",
        "BlockedSeconds",
        "WaitedSeconds",

        "ElapsedJNDISeconds",
        "ElapsedJDBCSeconds",
        "JDBCConnectionWaitTimeSeconds",
        "ElapsedRemoteCacheSeconds"
    };

    /**
     * Adds the contexts that are still running to a snapshot histogram. It runs while the snapshot
     * is being built, so the histogram is not yet shared. If no owner monitor has been set, it
     * adds nothing.
     */
    void addCurrentContextData(Map<HistoBucket, StatsDataBucket> histogram)
    {
        // Read once into a local so a concurrent setOwnerMBean() cannot change it between the null
        // check and its use.
        MethodContextMonitorMBean monitor = this.monitor;

        if (monitor == null) return;

        for (AttributeList contextAttrs : monitor.getActiveContextAttributes(CURRENT_CONTEXT_ATTRS))
        {
            Map<String,Object> contextAttrMap = MBeanUtilities.newHashMap(CURRENT_CONTEXT_ATTRS.length, 0.75f);

            for (Attribute attr : (Iterable<Attribute>) (Iterable) contextAttrs)
            {
                contextAttrMap.put(attr.getName(), attr.getValue());
            }

            HistoBucket bucketKey = new HistoBucket(contextAttrMap);
            StatsDataBucket incompleteContextData = new StatsDataBucket(contextAttrMap);

            StatsDataBucket bucket = histogram.get(bucketKey);

            // An in-flight context whose bucket has no completed contexts gets a bucket of its
            // own, with completedContexts of 0.
            if (bucket != null) bucket.addDataFrom(incompleteContextData);
            else histogram.put(bucketKey, incompleteContextData);
        }
    }

    /**
     * Returns a string representation of <em class="arg">stringList</em> where each of the elements of the
     * array is terminated by the line separator.
     */
    private static String getLineSeparatedString(String[] stringList)
    {
        int outputLen = 0;

        for (String element : stringList) outputLen += element.length();

        // Reserves room for one separator before the first element and one after each element: n
        // elements need n+1 separators.
        outputLen += (lineSeparator.length() * (stringList.length +1));

        StringBuilder dataBuffer = new StringBuilder(outputLen);

        // Lead with a line separator
        dataBuffer.append(lineSeparator);

        for (String element : stringList)
        {
            dataBuffer.append(element);
            dataBuffer.append(lineSeparator);
        }

        return dataBuffer.toString();
    }

    private static String formatDataMessage(String msgSpec, Object msgParm)
    {
        return MBeanUtilities.formatMessage(RESOURCE.getString(msgSpec), new Object[] {msgParm});
    }

    private static final String lineSeparator = System.lineSeparator();

    private final class ResetDataTask
    implements Runnable
    {
        /*
         * Constructors 
         */
        ResetDataTask() { super(); }

        /**
         * Resets the collected data via {@link MCHistogrammer#resetData()}.
         */
        public final void run() { resetData(); }
    }

    /*
     * Static variables and initialization
     */
    static final String[] OVERALL_DATA_ITEMS =
    {
        "completedContexts",
        "errorCount",
        "redirectCount",
        "contextSecondsAverage",
        "contextSecondsMax",
        "contextCpuSecondsAverage",
        "contextUserSecondsAverage",
        "percentageOfContextTimeBlocked",
        "percentageOfContextTimeWaited",
        "percentageOfContextTimeInJDBCCalls",
        "percentageOfContextTimeInJDBCConnWait",
        "percentageOfContextTimeInJNDICalls",
        "percentageOfContextTimeInRemoteCacheCalls",
    };

    static final String[] HISTO_BUCKET_KEY_ITEMS = {"targetClass", "targetMethod"};

    /**
     * Laid out as the two key items followed by the overall items. The labels and types built
     * below must use the same layout, index for index.
     */
    static final String[] HISTO_BUCKET_DATA_ITEMS =
        new String[OVERALL_DATA_ITEMS.length + HISTO_BUCKET_KEY_ITEMS.length]
    ;

    static
    {
        System.arraycopy
        (
            OVERALL_DATA_ITEMS, 0,
            HISTO_BUCKET_DATA_ITEMS, HISTO_BUCKET_KEY_ITEMS.length,
            OVERALL_DATA_ITEMS.length
        );

        // The key items come first, because HISTOGRAM_TYPE indexes rows by these names.
        System.arraycopy(HISTO_BUCKET_KEY_ITEMS, 0, HISTO_BUCKET_DATA_ITEMS, 0, HISTO_BUCKET_KEY_ITEMS.length);
    }

    static final CompositeType OVERALL_DATA_TYPE;
    static final CompositeType HISTO_BUCKET_DATA_TYPE;
    static final TabularType HISTOGRAM_TYPE;

    /**
     * Order among static initializers matters: this block uses HISTO_BUCKET_DATA_ITEMS, which must
     * already be filled in by the block above, and STATS_DATA_TYPE later needs both types built
     * here.
     */
    static
    {
        try
        {
            String[] overallDataLabels =
            {
                METHOD_RESOURCE.getString("22"),    // Completed Contexts
                METHOD_RESOURCE.getString("23"),    // Error Count
                METHOD_RESOURCE.getString("48"),    // Redirect Count
                METHOD_RESOURCE.getString("25"),    // Context Seconds - Average
                METHOD_RESOURCE.getString("26"),    // Context Seconds - Max
                METHOD_RESOURCE.getString("27"),    // CPU (System) Seconds - Average
                METHOD_RESOURCE.getString("28"),    // CPU (User) Seconds - Average
                METHOD_RESOURCE.getString("68"),    // % of Context Time Blocked
                METHOD_RESOURCE.getString("69"),    // % of Context Time Waited
                METHOD_RESOURCE.getString("31"),    // % of Context Time in JDBC Calls
                METHOD_RESOURCE.getString("46"),    // % of Context Time in JDBC Connection Wait
                METHOD_RESOURCE.getString("32"),    // % of Context Time in JNDI Calls
                METHOD_RESOURCE.getString("55"),    // % of Context Time in Remote Cache
            };

            OpenType<?>[] overallDataTypes =
            {
                SimpleType.LONG,    // Completed contexts
                SimpleType.LONG,    // Error count
                SimpleType.LONG,    // Redirect count
                SimpleType.DOUBLE,  // Context seconds - Average
                SimpleType.DOUBLE,  // Context seconds - Max
                SimpleType.DOUBLE,  // CPU (System) Seconds - Average
                SimpleType.DOUBLE,  // CPU (User) Seconds - Average
                SimpleType.DOUBLE,  // % of Context Time Blocked
                SimpleType.DOUBLE,  // % of Context Time Waited
                SimpleType.DOUBLE,  // % of Context Time in JDBC Calls
                SimpleType.DOUBLE,  // % of Context Time in JDBC Connection Wait
                SimpleType.DOUBLE,  // % of Context Time in JNDI Calls
                SimpleType.DOUBLE,  // % of Context Time in Remote Cache
            };

            OVERALL_DATA_TYPE = new CompositeType
            (
                CLASSNAME + ".overallData",
                RESOURCE.getString("1"),    // Overall Stats
                OVERALL_DATA_ITEMS,
                overallDataLabels,
                overallDataTypes
            );

            String[] histogramDataLabels =
            {
                RESOURCE.getString("2"),    // Target Class
                RESOURCE.getString("3"),    // Target Method
            };

            String[] histoBucketDataLabels =
                new String[overallDataLabels.length + histogramDataLabels.length]
            ;

            System.arraycopy
            (overallDataLabels, 0, histoBucketDataLabels, histogramDataLabels.length, overallDataLabels.length);

            System.arraycopy
            (
                histogramDataLabels,
                0,
                histoBucketDataLabels,
                0,
                histogramDataLabels.length
            );

            OpenType<?>[] histoKeyDataValueTypes = {SimpleType.STRING, SimpleType.STRING};

            OpenType<?>[] histoDataValueTypes = new OpenType<?>[overallDataTypes.length + histoKeyDataValueTypes.length];
            System.arraycopy
            (overallDataTypes, 0, histoDataValueTypes, histoKeyDataValueTypes.length, overallDataTypes.length);

            System.arraycopy
            (
                histoKeyDataValueTypes,
                0,
                histoDataValueTypes,
                0,
                histoKeyDataValueTypes.length
            );

            HISTO_BUCKET_DATA_TYPE = new CompositeType
            (
                CLASSNAME + ".histogramGroupingData",
                RESOURCE.getString("4"),    // Histogram Data
                HISTO_BUCKET_DATA_ITEMS,
                histoBucketDataLabels,
                histoDataValueTypes
            );
        }
        catch (OpenDataException odx)
        {
            LogR.getLogger(CLASSNAME).error("Failed to set up nested CompositeTypes", odx);
            // A failure leaves the class unusable, so it is raised as an initializer error rather
            // than leaving null types behind.
            throw new ExceptionInInitializerError(odx);
        }

        try
        {
            // Rows are indexed by targetClass and targetMethod; each bucket yields a distinct row.
            HISTOGRAM_TYPE = new TabularType
            (
                CLASSNAME + ".histogramType",
                RESOURCE.getString("5"),    // Histogram
                HISTO_BUCKET_DATA_TYPE,
                HISTO_BUCKET_KEY_ITEMS
            );
        }
        catch (OpenDataException odx)
        {
            LogR.getLogger(CLASSNAME).error("Failed to set up TabularType", odx);
            throw new ExceptionInInitializerError(odx);
        }
    }

    static final String[] STATS_DATA_ITEMS =
    {
        "startTime",
        "endTime",
        "elapsedSeconds",
        "overallStatistics",
        "histogramStatistics"
    };

    static final CompositeType STATS_DATA_TYPE;

    static
    {
        try
        {
            STATS_DATA_TYPE = new CompositeType
            (
                CLASSNAME + ".statsDataType",
                RESOURCE.getString("6"),    // Method Context Statistics
                STATS_DATA_ITEMS,
                new String[]
                {
                    MB_RESOURCE.getString("66"),    // Start Date/Time
                    MB_RESOURCE.getString("67"),    // End Date/time
                    MB_RESOURCE.getString("70"),    // Elapsed time (Seconds)
                    RESOURCE.getString("1"),        // Overall Stats
                    RESOURCE.getString("5"),        // Histogram
                },
                new OpenType<?>[]
                {
                    SimpleType.DATE,
                    SimpleType.DATE,
                    SimpleType.DOUBLE,
                    OVERALL_DATA_TYPE,
                    HISTOGRAM_TYPE
                }
            );
        }
        catch (OpenDataException odx)
        {
            LogR.getLogger(CLASSNAME).error("Failed to set up top-level CompositeType", odx);
            throw new ExceptionInInitializerError(odx);
        }
    }

    /*
     * Instance variables
     */
    private final PeriodicTaskSupport resetDataTask =
        new PeriodicTaskSupport()
        {
            protected final Runnable createTask() { return new ResetDataTask(); }
        }
    ;

    private final String name;

    final Logger logger;

    /**
     * {@link Logger} to which the collected data is logged as structured data on each reset.
     */
    final Logger structuredLogger;

    /**
     * Read/write lock split: completed() holds the read side, and resetData() holds the write side
     * only for the swap.
     */
    private final ReentrantReadWriteLock masterDataReadWriteLock = new ReentrantReadWriteLock();

    /**
     * Sort-of misnomer…any number of threads may hold this lock while adding data to the current
     * {@link Data} instance; it keeps {@link #data} from being swapped out while they do so.
     */
    private final Lock masterDataUpdateLock = this.masterDataReadWriteLock.readLock();

    /**
     * As stated in the description of {@link #masterDataUpdateLock}, this lock provides exclusive access
     * to the current data. It is held while the current {@link #data} instance is replaced with a new
     * <em>empty</em> {@link Data} instance; the <em>old</em> {@link Data} instance then serves as the basis
     * for a {@link StatsData} instance that logs out the values it contains.
     */
    private final Lock masterDataResetLock = this.masterDataReadWriteLock.writeLock();

    private MethodContextMonitorMBean monitor;

    /**
     * Volatile so that readers not holding a lock, such as getData(), see the latest instance
     * after a swap.
     */
    private volatile Data data = new Data();

    private volatile boolean logOnReset;
}
