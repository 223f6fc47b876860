/*
 * Monitors method contexts as a JMX bean. The hooks registerContext, activeContextsIncreased and
 * contextCompleted add each finished context's counters to cumulative totals guarded by
 * OVERALL_STATISTICS_LOCK, and they choose the level each context is logged at. Periodic tasks
 * take BaselineContextData snapshots of those totals and of the active-context data. The
 * difference between two snapshots gives interval statistics as open composite data, and a
 * notification is sent when average active contexts pass a threshold. A sampling task, a
 * self-rescheduling very-long-context checker and an optional low-heap daemon thread also log or
 * interrupt contexts, and active contexts can be captured into registered context-set MBeans,
 * queried or emailed.
 */
package wt.method;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.xml.sax.SAXException;

import wt.fc.WTObjectCounter;
import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NonPeriodicTaskSupport;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.DeluxeStatsAndListenersMonitor;
import wt.jmx.core.mbeans.DeluxeStatsMonitor;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.pom.DBProperties;
import wt.servlet.ServletRequestMonitorMBean;

/**
 * This MBean monitors active method contexts, and collects and aggregates
 * statistics about these and recently completed contexts.  This MBean also
 * notifies listeners if the average number of active contexts is too high, and
 * contains an internal task that checks for relatively old contexts and will log
 * information about them.  Finally, this MBean has functionality to capture
 * active contexts as method context sets that can be later used to obtain
 * information about the contexts.
 */
public final class MethodContextMonitor extends DeluxeStatsAndListenersMonitor<MethodContext>
implements MethodContextMonitorMBean, NotificationEmitter {

    /**
     * Held as a double (1e9) so every nanosecond-to-second conversion below is floating-point
     * division: 2,500,000,000 ns / 1e9 gives 2.5 seconds rather than the truncated 2 that long
     * division would give.
     */
    private static final double NANOSECONDS_PER_SECOND = (double) TimeUnit.SECONDS.toNanos(1L);

    /**
     * The only notification type this bean emits; NOTIF_INFO reuses the same array so JMX clients
     * can discover it.
     */
    public static final String[] NOTIF_TYPES = {MethodContextMonitor.MAX_ACTIVE_CONTEXTS_NOTIF_TYPE};
    /**
     * Key/value pairs appended to the monitor's parent object name to form this bean's name;
     * getObjectNameSuffix returns this shared static array itself, so a caller that changed it
     * would change every later result.
     */
    public static final String[][] OBJECT_NAME_POSTFIX =
        {{"wt.subsystem", "Monitors"}, {"wt.monitorType", "MethodContexts"}};

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    /**
     * Passed as the caller class name to each LoggingEvent this class builds by hand and hands to
     * callAppenders.
     */
    private static final String loggerClassname = Logger.class.getName();
    /**
     * This package's message bundle; its numbered keys supply the open-type descriptions, the
     * notification text and the not-started error message.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(methodResource.class.getName());
    private static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Describes the single notification type, with its text from the bundle, for
     * getNotificationInfo.
     */
    private static final MBeanNotificationInfo[] NOTIF_INFO = {
        new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(),
                                  RESOURCE.getString("14"))
    };

    /**
     * Builds the loggers, tasks and first baseline; nothing runs until onStart. Each logger name
     * is the class name plus a suffix, so for example the veryLongContext.stackTrace logger sits
     * below the veryLongContext logger in the log4j hierarchy and inherits its level unless that
     * is set separately.
     */
    @SuppressWarnings("deprecation")
    public MethodContextMonitor() throws NotCompliantMBeanException {
        super(MethodContextMonitorMBean.class);
        final String name = getClass().getName();
        this.lowMemoryGcLogger = LogR.getLogger(name + ".lowMemory.gc");
        this.lowMemoryInterruptLogger = LogR.getLogger(name + ".lowMemory.interrupt");
        this.contextLogger = LogR.getLogger(name + ".contexts");
        this.rmiContextLogger = LogR.getLogger(name + ".contexts.rmi");
        this.servletRequestContextLogger = LogR.getLogger(name + ".contexts.servletRequest");
        this.ieContextLogger = LogR.getLogger(name + ".contexts.ie");
        this.otherContextLogger = LogR.getLogger(name + ".contexts.other");
        this.vlcLogger = LogR.getLogger(name + ".veryLongContext");
        this.vlcStackLogger = LogR.getLogger(name + ".veryLongContext.stackTrace");
        this.activeContextLogger = LogR.getLogger(name + ".activeContext");
        this.rawStatisticsLogger = LogR.getLogger(name + ".rawStatistics");

        // The recent and summary statistics tasks differ only in the number given here (60 versus
        // 600) and in the baseline field that their runnables advance through their own accessors.
        this.recentStatisticsTask = new PeriodicTaskSupport(60) {
            @Override protected Runnable createTask() {
                return new RecentContextStatisticsTask();
            }
        };

        this.summaryStatisticsTask = new PeriodicTaskSupport(600) {
            @Override protected Runnable createTask() {
                return new SummaryContextStatisticsTask();
            }
        };

        // Logs raw statistics and active contexts each run; its interval is the one read and
        // changed through getSamplingIntervalSeconds and setSamplingIntervalSeconds.
        this.samplingTask = new PeriodicTaskSupport(15) {
            @Override protected final Runnable createTask() {
                return new SamplingTask();
            }
        };

        // Starts with a 120-second very-long threshold but a check interval of 0, for which
        // shouldStartTask answers false, so the checker stays idle until
        // setVeryLongContextTimeCheckIntervalSeconds gives a positive interval.
        this.veryLongContextCheckerTask = new VeryLongContextChecker(2. * 60., 0)/* 2 minutes */;

        // Maps capture ids to the ObjectNames of registered context-set MBeans; every read or
        // change of it in this class happens under synchronized(this).
        this.contextCaptureSets = new HashMap<Long,ObjectName>();
        // Source of capture ids; incrementAndGet makes the first id 1, so the -1 that
        // captureActiveContext returns for an unknown context is never a real id.
        this.captureContextsSoFar = new AtomicLong();

        this.baselineDataAccessor = new BaselineContextDataAccessor();
        // A separate object from this, so statistic updates never wait on the synchronized(this)
        // capture-set and GC-baiting code.
        this.OVERALL_STATISTICS_LOCK = new Object();

        this.contextLoggerOutputAttributes = DEFAULT_CONTEXT_LOG_ATTRS;
        this.contextLoggerUseShortFormat = true;
        this.contextLoggerSeparatorString = AttributeListWrapper.getDefaultSeparator();

        // One snapshot is shared by all three baseline fields, so the first main, recent and
        // summary intervals all begin at construction; afterwards each field is replaced on its
        // own.
        BaselineContextData baselineContextData = newBaselineData();
        this.recentBaselineData = baselineContextData;
        this.summaryBaselineData = baselineContextData;
        this.baselineData = baselineContextData;

        // The default average-active threshold is two and a half times the maximum database
        // connection count, in integer arithmetic: 20 connections give 50, and 21 give 105 / 2 =
        // 52.
        this.maxAverageActiveContextsThreshold = (5 * DBProperties.MAX_DB_CONNECTIONS) / 2;

        this.contextTimeWarnThreshold = DEFAULT_CONTEXT_TIME_WARN_THRESHOLD_SECS;
        // Cached in nanoseconds for per-context comparisons, so 8.0 seconds becomes 8,000,000,000;
        // setContextTimeWarnThreshold keeps the two values in step.
        this.contextTimeWarnThresholdNanos = Math.round(this.contextTimeWarnThreshold * NANOSECONDS_PER_SECOND);

        // A context's result set area must exceed this before checkMinAvailableHeapThreshold picks
        // it on that basis; the default is higher (25000 versus 10000) when thread allocation
        // monitoring is available.
        this.largeResultSetThreshold = MBeanUtilities.isThreadAllocatedMemoryMonitoringEnabled() ? 25000 : 10000;
        this.useThreadAllocationData = true;
    }

    /**
     * Swaps in the open types built at run time for the ObjectCounterData and ContextListenerData
     * attributes before the superclass's MBeanInfo is returned.
     */
    protected @Override MBeanInfo createMBeanInfo(MBeanInfo beanInfo) {
        HashMap<String,OpenType<?>> replacements = MBeanUtilities.newHashMap(2, 0.75F);
        replacements.put("ObjectCounterData", WTObjectCounter.getSummaryAsOpenDataType());
        replacements.put("ContextListenerData", getContextListenerDataType());
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(beanInfo), replacements);
    }

    //////////////////////////////////////////////
    ////// METHODS FOR CONTEXT OPERATIONS ////////
    //////////////////////////////////////////////

    @SuppressWarnings("all")
    void activeContextsIncreased(int newAreaDataActiveContextsMax) {
        // Raises the active-context maximum in each of the three current baselines. Each field is
        // read once into a local, so the compare and the store act on the same object even if a
        // statistics task swaps in a new baseline meanwhile. A value equal to or below a
        // baseline's maximum leaves it unchanged.
        BaselineContextData myBaselineData = baselineData;
        if (newAreaDataActiveContextsMax > myBaselineData.activeContextsMax)
            myBaselineData.activeContextsMax = newAreaDataActiveContextsMax;

        BaselineContextData myRecentBaselineData = recentBaselineData;
        if (newAreaDataActiveContextsMax > myRecentBaselineData.activeContextsMax)
            myRecentBaselineData.activeContextsMax = newAreaDataActiveContextsMax;

        BaselineContextData mySummaryBaselineData = summaryBaselineData;
        if (newAreaDataActiveContextsMax > mySummaryBaselineData.activeContextsMax)
            mySummaryBaselineData.activeContextsMax = newAreaDataActiveContextsMax;
    }

    @SuppressWarnings("all")
    void registerContext(MethodContext context) {
        // The logger depends on the kind of context (see getAppropLogger), so debug tracing of
        // registrations can be enabled per kind.
        Logger appropLogger = getAppropLogger(context);
        if (appropLogger.isDebugEnabled())
            appropLogger.debug("CONTEXT REGISTERED: " + context.mbean.getId());

        // The per-context MBean is registered only while registration is enabled. Its name is the
        // monitor's name with MethodContextSet=ActiveContexts and MethodContext=MethodContext-<id>
        // appended, and the name is kept on the MBean so contextCompleted can unregister it.
        // Listeners are notified whether or not registration happened.
        if (contextRegistrationEnabled) {
            MethodContext.MBean mbean = (MethodContext.MBean) context.mbean;
            mbean.objectName =
                MBeanRegistry.registerMBean(mbean,
                                            MBeanRegistry.getPostfixedObjectNameString(
                                                getObjectName(),
                                                new String[][] {{"MethodContextSet", "ActiveContexts"},
                                                                {"MethodContext", ("MethodContext-" + context.mbean.getId())}}
                                            )
                                           );
        }
        notifyContextStarted(context);
    }

    @SuppressWarnings("all")
    Level contextCompleted(MethodContext context) {
        // Adds a finished context to the cumulative totals, chooses its log level, notifies
        // listeners, unregisters its MBean and logs it, then returns the level. All per-context
        // counters are read before OVERALL_STATISTICS_LOCK is taken, so the lock is held only for
        // the additions.
        MethodContext.MBean mb = (MethodContext.MBean) context.mbean;
        Throwable error = context.getException();
        // Only a redirect with no recorded exception lowers the log level to DEBUG;
        // totalRedirectCount below still counts every redirecting context, failed ones included.
        boolean redirect = (context.redirecting && error == null);
        boolean hasError = mb.isError();

        long elapsedNanos = mb.getElapsedTotalNanos();
        long warnThresholdNanos = contextTimeWarnThresholdNanos;
        // A context is slow only when it had no error and the threshold is positive. With the
        // default 8 s, a 9 s error-free context is slow and a 9 s failed one is not; a threshold
        // of 0 turns the check off.
        boolean slow = ( (!hasError) && (warnThresholdNanos > 0) &&
                         (elapsedNanos > warnThresholdNanos) );
        long cpuNanos = mb.getElapsedTotalCpuNanos();
        long userNanos = mb.getElapsedTotalUserNanos();
        long waitedCount = mb.getWaitedCount();
        long waitedMillis = mb.getWaitedTime();
        long blockedCount = mb.getBlockedCount();
        long blockedMillis = mb.getBlockedTime();
        long cacheCalls = mb.getRemoteCacheCalls();
        long cacheNanos = mb.getElapsedRemoteCacheNanos();
        long jndiCalls = mb.getJNDICalls();
        long jndiNanos = mb.getElapsedJNDINanos();
        long jdbcCalls = mb.getJDBCQueryCalls();
        long jdbcNanos = mb.getJDBCElapsedNanos();
        long jdbcWaitNanos = mb.getJDBCConnectionWaitNanos();

        // Foreground means an RMI call or a servlet request; only these feed the Fg counters,
        // which the raw statistics report beside the overall ones.
        boolean foreground = (mb.isRMICall() || mb.getServletRequestIdObj() != null);

        // All totals change together under this lock, and BaselineContextData copies them under
        // the same lock, so a snapshot never sees a context half added.
        synchronized (OVERALL_STATISTICS_LOCK) {
            ++totalCompletedContexts;
            if (hasError)
                ++totalErrorCount;
            if (context.redirecting)
                ++totalRedirectCount;

            totalContextNanos += elapsedNanos;
            totalContextCpuNanos += cpuNanos;
            totalContextUserNanos += userNanos;
            totalWaitedCount += waitedCount;
            totalWaitedMillis += waitedMillis;
            totalBlockedCount += blockedCount;
            totalBlockedMillis += blockedMillis;
            totalCacheCalls += cacheCalls;
            totalCacheNanos += cacheNanos;
            totalJNDICalls += jndiCalls;
            totalJNDINanos += jndiNanos;
            totalJDBCCalls += jdbcCalls;
            totalJDBCNanos += jdbcNanos;
            totalJDBCWaitNanos += jdbcWaitNanos;

            if (foreground) {
                ++totalFgContexts;
                totalFgJDBCCalls += jdbcCalls;
                totalFgJNDICalls += jndiCalls;
            }

            // Raises the longest-context value in each of the three current baselines, so each
            // interval's maximum covers contexts that finished in it.
            if (elapsedNanos > baselineData.longestContextNanos)
                baselineData.longestContextNanos = elapsedNanos;
            if (elapsedNanos > recentBaselineData.longestContextNanos)
                recentBaselineData.longestContextNanos = elapsedNanos;
            if (elapsedNanos > summaryBaselineData.longestContextNanos)
                summaryBaselineData.longestContextNanos = elapsedNanos;
        }

        // Level order: slow gives WARN first; then errors give FATAL for a VirtualMachineError and
        // ERROR otherwise; then error-free redirects give DEBUG; everything else is INFO. Because
        // slow excludes errors, a failed context is never logged at WARN.
        Level logLevel = (slow ? Level.WARN :
                          (hasError ? (error instanceof VirtualMachineError ? Level.FATAL : Level.ERROR) :
                           (redirect ? Level.DEBUG : Level.INFO)));
        // The level is stored on the context first, so it is already set when
        // notifyContextCompleted passes the context on.
        context.contextLogLevel = logLevel;
        notifyContextCompleted(context);

        // The name is cleared after unregistering, so a second completion of the same context does
        // not try to unregister again.
        ObjectName theObjectName = mb.objectName;
        if (theObjectName != null) {
            MBeanRegistry.unregisterMBean(theObjectName);
            mb.objectName = null;
        }

        Logger appropLogger = getAppropLogger(context);
        // The level check decides whether getLogData's attribute fetch and formatting happen at
        // all.
        if (appropLogger.isEnabledFor(logLevel)) {
            appropLogger.log(logLevel, getLogData(mb), error);
        }
        return logLevel;
    }

    /**
     * Chooses a level by the same order as contextCompleted, but with a fixed 8-second slow limit
     * instead of contextTimeWarnThresholdNanos, and it changes no totals. An error-free 10 s
     * context gives WARN; an error-free redirecting 3 s context gives DEBUG.
     */
    static Level getAppropLogLevel(MethodContext context) {
        MethodContext.MBean mb = (MethodContext.MBean) context.mbean;
        Throwable error = context.getException();
        boolean redirect = (context.redirecting && error == null);
        boolean hasError = mb.isError();

        long elapsedNanos = mb.getElapsedTotalNanos();
        boolean slow = ( (!hasError) && elapsedNanos > 8000000000L /* 8 seconds */ );

        return (slow ? Level.WARN :
                (hasError ? (error instanceof VirtualMachineError ? Level.FATAL : Level.ERROR) :
                 (redirect ? Level.DEBUG : Level.INFO)));
    }

    // Builds the formatted log data for a context MBean.
    public AttributeListWrapper getLogData(DynamicMBean mbean) {
        // Fetches only the attributes named in contextLoggerOutputAttributes from the context
        // MBean, then applies the current format settings.
        AttributeListWrapper attrList = AttributeListWrapper.newInstance(mbean.getAttributes(contextLoggerOutputAttributes));
        setUpContextLogData(attrList);
        return attrList;
    }

    /**
     * Applies the context logger's format settings. checkForVeryLongContexts calls it for its own
     * wrappers, so very-long-context output uses the same format as completed-context output.
     */
    private void setUpContextLogData(AttributeListWrapper attrList) {
        attrList.setShortFormat(contextLoggerUseShortFormat);
        attrList.setMultiLineFormat(contextLoggerMultiLineFormat);
        attrList.setSeparator(contextLoggerSeparatorString);
        attrList.setFormatString(contextLoggerFormatString);
        // In order to share this AttributeListWrapper with VLC logging
        // we need to call some method on it that will generate and cache
        // the string data in it.
        attrList.toString();
    }

    @SuppressWarnings("all")
    void logContextError(MethodContext context) {
        // Logs a context's failure through its kind-specific logger, at ERROR or FATAL whatever
        // level contextCompleted would choose, and without touching the totals.
        MethodContext.MBean mb = (MethodContext.MBean) context.mbean;
        AttributeListWrapper logData = getLogData(mb);
        logError(getAppropLogger(context), logData, context.getException());
    }

    /**
     * FATAL only for a VirtualMachineError; any other throwable, or null, is logged at ERROR.
     */
    private static void logError(Logger logger, AttributeListWrapper logData, Throwable error) {
        if (error instanceof VirtualMachineError) {
            logger.fatal(logData, error);
        }
        else {
            logger.error(logData, error);
        }
    }

    /**
     * Snapshot of the cumulative totals and active-context data at one instant; statistics for an
     * interval are the difference between a start and an end snapshot. The mutable
     * activeContextsMax and longestContextNanos are the exception: they are raised in place while
     * the snapshot is a current baseline, so they describe the interval that begins with it.
     */
    private final class BaselineContextData extends DeluxeStatsMonitor.BaselineData {
        private final long timeMillis;
        private final long timeNanos;
        private final long completedContexts;
        private final long fgContexts;
        private final long errorCount;
        private final long redirectCount;
        private final long completedContextNanos;
        private final long activeContextNanos;
        private final long contextCpuNanos;
        private final long contextUserNanos;
        private final long waitedCount;
        private final long waitedMillis;
        private final long blockedCount;
        private final long blockedMillis;
        private final long jdbcNanos;
        private final long jdbcCalls;
        private final long fgJdbcCalls;
        private final long jdbcWaitNanos;
        private final long cacheCalls;
        private final long cacheNanos;
        private final long jndiNanos;
        private final long jndiCalls;
        private final long fgJndiCalls;
        private final int activeContexts;
        /**
         * Volatile because context threads raise it while statistics tasks read it.
         */
        volatile int activeContextsMax;
        volatile long longestContextNanos;

        /**
         * Reads the wall-clock time and active-context data under ACTIVE_CONTEXTS_LOCK_OBJ, then
         * the totals under OVERALL_STATISTICS_LOCK. Through BaselineContextDataAccessorBase both
         * locks are already held, in the same order, so the two halves describe one instant.
         * Created elsewhere, as by logRawStatistics, the two halves are taken one after the other.
         */
        @SuppressWarnings("all")
        BaselineContextData() {
            super(MethodContextMonitor.this);

            // Get the active contexts data first, including
            // the accurate baseline time, which should
            // be the effective baseline time.
            final long[] baseData;
            synchronized (MethodContext.ACTIVE_CONTEXTS_LOCK_OBJ) {
                timeMillis = System.currentTimeMillis();
                baseData = MethodContext.getTotalActiveContextNanoData();
            }
            // Index 0 feeds activeContextNanos, index 1 the snapshot's nanosecond time and index 2
            // the active count, which also seeds the maximum for the interval starting here.
            activeContextNanos = baseData[0];
            timeNanos = baseData[1];
            activeContexts = (int) baseData[2];
            activeContextsMax = activeContexts;
            synchronized (OVERALL_STATISTICS_LOCK) {
                completedContexts = totalCompletedContexts;
                fgContexts = totalFgContexts;
                errorCount = totalErrorCount;
                redirectCount = totalRedirectCount;
                completedContextNanos = totalContextNanos;
                contextCpuNanos = totalContextCpuNanos;
                contextUserNanos = totalContextUserNanos;
                waitedCount = totalWaitedCount;
                waitedMillis = totalWaitedMillis;
                blockedCount = totalBlockedCount;
                blockedMillis = totalBlockedMillis;
                jdbcCalls = totalJDBCCalls;
                fgJdbcCalls = totalFgJDBCCalls;
                jdbcNanos = totalJDBCNanos;
                jdbcWaitNanos = totalJDBCWaitNanos;
                cacheCalls = totalCacheCalls;
                cacheNanos = totalCacheNanos;
                jndiCalls = totalJNDICalls;
                fgJndiCalls = totalFgJNDICalls;
                jndiNanos = totalJNDINanos;
            }
        }

        /**
         * Computes interval statistics with this snapshot as the start and the argument as the
         * end. It fills an array in StatsDataItem order that must match STATS_DATA_TYPE. Counts
         * are differences of totals, and averages divide by completed contexts as a double, so an
         * interval with none completed gives NaN (0/0) or Infinity instead of throwing.
         */
        protected Object[] getDataArray(DeluxeStatsMonitor.BaselineData endingBaselineData,
                                        boolean includeRecentIncompleteContexts) {
            final BaselineContextData contextBaselineData = (BaselineContextData) endingBaselineData;
            final long startTimeMillis = this.timeMillis;
            final long endTimeMillis = contextBaselineData.timeMillis;
            final long startTimeNanos = this.timeNanos;
            // The interval length comes from the two nanosecond times; the millisecond times are
            // used only for the reported start and end dates.
            final double elapsedNanos = (double)(contextBaselineData.timeNanos - startTimeNanos);
            final double elapsedSeconds = (elapsedNanos / NANOSECONDS_PER_SECOND);
            final long startingCompletedContexts = this.completedContexts;
            final long additionalCompletedContexts = (contextBaselineData.completedContexts - startingCompletedContexts);
            final double completedContexts = (double) additionalCompletedContexts;
            final long startingCompletedContextNanos = this.completedContextNanos;
            final long additionalCompletedContextNanos = (contextBaselineData.completedContextNanos - startingCompletedContextNanos);
            final long startingJDBCWaitNanos = this.jdbcWaitNanos;
            final long additionalJDBCWaitNanos = (contextBaselineData.jdbcWaitNanos - startingJDBCWaitNanos);
            // The maxima come from the start snapshot, because that is the object raised while the
            // interval was current.
            int startingMaxActiveContexts = activeContextsMax;
            long startingLongestContextNanos = longestContextNanos;
            long activeNanosRecent = 0;
            long waitedMillisRecent = 0;
            long blockedMillisRecent = 0;
            long jdbcNanosRecent = 0;
            long jdbcWaitNanosRecent = 0;
            long jndiNanosRecent = 0;
            long cacheNanosRecent = 0;

            // Add in the recent contexts when requested.  This gives uses data
            // on currently active contexts.
            if (includeRecentIncompleteContexts) {
                // The recent baseline's maxima are merged in. Then each context from
                // MethodContext.getContexts() adds its elapsed time so far and its waited,
                // blocked, JDBC, JNDI and cache time. Context counts and call counts are not
                // increased, so per-context averages still use only completed contexts.
                BaselineContextData recentContextBaseData = recentBaselineData;
                startingMaxActiveContexts = Math.max(startingMaxActiveContexts, recentContextBaseData.activeContextsMax);

                startingLongestContextNanos = Math.max(startingLongestContextNanos, recentContextBaseData.longestContextNanos);

                final MethodContext[] contextArray = MethodContext.getContexts();
                for (final MethodContext mc : contextArray) {
                    MethodContext.MBean mb = (MethodContext.MBean) mc.mbean;
                    long elapsedTotalNanos = mb.getElapsedTotalNanos();
                    if (elapsedTotalNanos > startingLongestContextNanos)
                        startingLongestContextNanos = elapsedTotalNanos;
                    // Add in just the necessary values.
                    activeNanosRecent += elapsedTotalNanos;
                    waitedMillisRecent += mb.getWaitedTime();
                    blockedMillisRecent += mb.getBlockedTime();
                    jdbcNanosRecent += mb.getJDBCElapsedNanos();
                    jdbcWaitNanosRecent += mb.getJDBCConnectionWaitNanos();
                    jndiNanosRecent += mb.getElapsedJNDINanos();
                    cacheNanosRecent += mb.getElapsedRemoteCacheNanos();
                }
            }

            // Total context time is divided by 100 so each part-over-total ratio below comes out
            // as a percentage. With 200 s of context time and 50 s in JDBC, contextNanos is 2e9,
            // and 50e9 / 2e9 = 25. contextMillis does the same for the millisecond blocked and
            // waited times.
            final double contextNanos = ( ((double) (additionalCompletedContextNanos + activeNanosRecent)) / 100. );
            final double contextMillis = contextNanos / 1.0e6;

            Object[] dataArray = new Object[StatsDataItem.N_ITEMS];
            dataArray[StatsDataItem.startTime.index] = new Date(startTimeMillis);
            dataArray[StatsDataItem.endTime.index] = new Date(endTimeMillis);
            dataArray[StatsDataItem.elapsedSeconds.index] = elapsedSeconds;
            dataArray[StatsDataItem.activeContextsStart.index] = activeContexts;
            dataArray[StatsDataItem.activeContextsEnd.index] = contextBaselineData.activeContexts;
            // Average active contexts is the growth of the accumulated active nanoseconds divided
            // by the interval length: growth worth 150 s over a 60 s interval gives 2.5.
            dataArray[StatsDataItem.activeContextsAverage.index] = ((contextBaselineData.activeContextNanos - activeContextNanos) / elapsedNanos);
            dataArray[StatsDataItem.activeContextsMax.index] = startingMaxActiveContexts;

            dataArray[StatsDataItem.completedContexts.index] = additionalCompletedContexts;
            dataArray[StatsDataItem.errorCount.index] = (contextBaselineData.errorCount - errorCount);
            dataArray[StatsDataItem.redirectCount.index] = (contextBaselineData.redirectCount - redirectCount);
            // For example, 300 completed contexts over 60 s give 5.0 per second.
            dataArray[StatsDataItem.contextsPerSecond.index] = (completedContexts / elapsedSeconds);
            // Uses only completed-context nanoseconds, so in-progress time never enters this
            // average, even when includeRecentIncompleteContexts is set.
            dataArray[StatsDataItem.contextSecondsAverage.index] = ( (additionalCompletedContextNanos / NANOSECONDS_PER_SECOND) /
                                                                 completedContexts );
            // This maximum may come from a context still running when recent contexts are
            // included.
            dataArray[StatsDataItem.contextSecondsMax.index] = (startingLongestContextNanos / NANOSECONDS_PER_SECOND);
            dataArray[StatsDataItem.contextCpuSecondsAverage.index] = (((contextBaselineData.contextCpuNanos - contextCpuNanos) /
                                                                    NANOSECONDS_PER_SECOND) / completedContexts);
            dataArray[StatsDataItem.contextUserSecondsAverage.index] = (((contextBaselineData.contextUserNanos - contextUserNanos) /
                                                                     NANOSECONDS_PER_SECOND) / completedContexts);
            dataArray[StatsDataItem.contextJDBCConnWaitSecondsAverage.index] = ( (additionalJDBCWaitNanos / NANOSECONDS_PER_SECOND) /
                                                                            completedContexts );
            dataArray[StatsDataItem.averageBlockedCountPerContext.index] = ((contextBaselineData.blockedCount - blockedCount) / completedContexts);
            dataArray[StatsDataItem.averageWaitedCountPerContext.index] = ((contextBaselineData.waitedCount - waitedCount) / completedContexts);
            dataArray[StatsDataItem.averageJDBCCallsPerContext.index] = ((contextBaselineData.jdbcCalls - jdbcCalls) / completedContexts);
            dataArray[StatsDataItem.averageJNDICallsPerContext.index] = ((contextBaselineData.jndiCalls - jndiCalls) / completedContexts);
            dataArray[StatsDataItem.averageRemoteCacheCallsPerContext.index] = ((contextBaselineData.cacheCalls - cacheCalls) / completedContexts);
            // Blocked and waited totals are in milliseconds, so they divide by contextMillis
            // rather than contextNanos to give the same percentage scale.
            dataArray[StatsDataItem.percentageOfContextTimeBlocked.index] = ((blockedMillisRecent + contextBaselineData.blockedMillis - blockedMillis) / contextMillis);
            dataArray[StatsDataItem.percentageOfContextTimeWaited.index] = ((waitedMillisRecent + contextBaselineData.waitedMillis - waitedMillis) / contextMillis);
            dataArray[StatsDataItem.percentageOfContextTimeInJDBCCalls.index] = ((jdbcNanosRecent + contextBaselineData.jdbcNanos - jdbcNanos) / contextNanos);
            // additionalJDBCWaitNanos already holds the end-minus-start difference, so only the
            // in-progress part is added here.
            dataArray[StatsDataItem.percentageOfContextTimeInJDBCConnWait.index] = ((jdbcWaitNanosRecent + additionalJDBCWaitNanos) / contextNanos);
            dataArray[StatsDataItem.percentageOfContextTimeInJNDICalls.index] = ((jndiNanosRecent + contextBaselineData.jndiNanos - jndiNanos) / contextNanos);
            dataArray[StatsDataItem.percentageOfContextTimeInRemoteCacheCalls.index] = ((cacheNanosRecent + contextBaselineData.cacheNanos - cacheNanos) / contextNanos);
            return dataArray;
        }

        /**
         * Flattens this snapshot's absolute totals in RawDataItem order to match
         * RAW_AGG_DATA_TYPE. Nanoseconds and milliseconds become seconds, so 1500 blocked
         * milliseconds appear as 1.5; counts stay long and box to Long to match the LONG open
         * types.
         */
        protected Object[] getRawDataArray() {
            Object[] dataArray = new Object[RawDataItem.N_ITEMS];
            dataArray[RawDataItem.timeMillis.index] = timeMillis;
            dataArray[RawDataItem.timeNanos.index] = timeNanos;
            dataArray[RawDataItem.totalActiveContextSeconds.index] = (activeContextNanos / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalCompletedContexts.index] = completedContexts;
            dataArray[RawDataItem.totalFgContexts.index] = fgContexts;
            dataArray[RawDataItem.totalErrorCount.index] = errorCount;
            dataArray[RawDataItem.totalRedirectCount.index] = redirectCount;
            dataArray[RawDataItem.totalContextSeconds.index] = ( ((double)completedContextNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalContextCpuSeconds.index] = ( ((double)contextCpuNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalContextUserSeconds.index] = ( ((double)contextUserNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalBlockedCount.index] = blockedCount;
            dataArray[RawDataItem.totalBlockedSeconds.index] = ( ((double)blockedMillis) / 1000.);
            dataArray[RawDataItem.totalWaitedCount.index] = waitedCount;
            dataArray[RawDataItem.totalWaitedSeconds.index] = ( ((double)waitedMillis) / 1000.);
            dataArray[RawDataItem.totalJDBCCalls.index] = jdbcCalls;
            dataArray[RawDataItem.totalFgJDBCCalls.index] = fgJdbcCalls;
            dataArray[RawDataItem.totalJDBCSeconds.index] = ( ((double)jdbcNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalJDBCWaitSeconds.index] = ( ((double)jdbcWaitNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalJNDICalls.index] = jndiCalls;
            dataArray[RawDataItem.totalFgJNDICalls.index] = fgJndiCalls;
            dataArray[RawDataItem.totalJNDISeconds.index] = ( ((double)jndiNanos) / NANOSECONDS_PER_SECOND);
            dataArray[RawDataItem.totalRemoteCacheCalls.index] = cacheCalls;
            dataArray[RawDataItem.totalRemoteCacheSeconds.index] = ( ((double)cacheNanos) / NANOSECONDS_PER_SECOND);
            return dataArray;
        }
    }                           //  end of class BaselineContextData

    /**
     * logRawStatistics also takes a snapshot through this method; that one is dropped after
     * logging.
     */
    protected BaselineContextData newBaselineData() { return new BaselineContextData(); }

    ////////////////////////////////////
    ////// ACTIVE CONTEXTS INFO ////////
    ////////////////////////////////////

    public int getActiveContexts() { return MethodContext.getActiveCount(); }
    public int getDatabaseConnections() { return MethodContext.getTotalConnections(); }

    //////////////////////////////////////////
    ////// SUPPORT FOR LOW MEMORY CHECK //////
    //////////////////////////////////////////

    public long getMinAvailableHeapThreshold() { return minAvailableHeapThreshold; }

    /**
     * Synchronized so concurrent setters agree on whether a baiting thread should exist. Baiting
     * starts when the threshold moves from 0 or below to a positive value and stops on the reverse
     * move: 100 MB to 200 MB changes nothing, and 100 MB to 0 stops the thread.
     */
    public synchronized void setMinAvailableHeapThreshold(long threshold) {
        boolean wasBaiting = shouldBaitGC();
        minAvailableHeapThreshold = threshold;
        boolean shouldBait = shouldBaitGC();
        if (wasBaiting != shouldBait) {
            if (shouldBait)
                startBaiting();
            else
                stopBaiting();
        }
    }

    /**
     * Shows the byte threshold as a percentage of the maximum heap: 512 MiB of a 4 GiB maximum
     * reads as 12.5.
     */
    public double getMinAvailableHeapPercThreshold() {
        return ((double) minAvailableHeapThreshold / Runtime.getRuntime().maxMemory()) * 100.;
    }

    /**
     * The inverse of the getter, rounded to whole bytes: 12.5 with a 4 GiB maximum stores
     * 536,870,912, and the same start/stop logic applies.
     */
    public void setMinAvailableHeapPercThreshold(double percent) {
        setMinAvailableHeapThreshold(Math.round(percent / 100. * Runtime.getRuntime().maxMemory()));
    }

    public long getLargeResultSetThreshold() { return largeResultSetThreshold; }
    /**
     * A value of zero or less skips the result-set pass of checkMinAvailableHeapThreshold
     * entirely.
     */
    public void setLargeResultSetThreshold(long threshold) { largeResultSetThreshold = threshold; }

    public boolean isUseThreadAllocationData() { return useThreadAllocationData; }
    /**
     * When false, the low-memory check skips the allocation pass and goes straight to context
     * duration.
     */
    public void setUseThreadAllocationData(boolean useData) { useThreadAllocationData = useData; }

    public int getSamplingIntervalSeconds() { return samplingTask.getTaskIntervalSeconds(); }
    public void setSamplingIntervalSeconds(int seconds) { samplingTask.setTaskIntervalSeconds(seconds); }

    /**
     * Runs on the daemon thread that startBaiting creates. Each pass plants a fresh softly
     * reachable object and blocks until the collector clears it, so the heap check runs once per
     * clearing rather than on a timer. An interrupt from stopBaiting ends the loop.
     */
    private final class GCBaiter implements Runnable {
        private final ReferenceQueue<Object> baitQueue = new ReferenceQueue<Object>();
        private SoftReference<Object> bait;

        public void run() {
            while (true) {
                // The reference is held in a field so it stays reachable and can be queued. Once
                // the collector clears it, remove() returns.
                bait = new SoftReference<Object>(new Object(), baitQueue);
                try {
                    baitQueue.remove();
                }
                catch (InterruptedException ie) {
                    //Just exit out of this thread now.
                    return;
                }
                // After each clearing the heap is checked, and then the loop plants new bait.
                checkMinAvailableHeapThreshold();
            }
        }
    }

    /**
     * Acts on low heap in up to two steps. If available heap is below a positive threshold, it
     * logs and requests a GC. If heap is still below, it interrupts one incomplete context, chosen
     * by the first of three passes that finds a candidate. Nothing is interrupted when there is no
     * incomplete context.
     */
    void checkMinAvailableHeapThreshold() {
        long threshold = minAvailableHeapThreshold;
        // The available heap counts free committed memory plus the room the heap can still grow
        // to its maximum, so this check compares the threshold against the maximum heap.
        if ( (threshold > 0) && (getAvailableHeap() < threshold) ) {
            // The event goes straight to the appenders, so the logger's own level check is skipped
            // and it is written whatever level lowMemoryGcLogger has.
            lowMemoryGcLogger.callAppenders(
                        new LoggingEvent(loggerClassname, lowMemoryGcLogger,
                                         Level.WARN,
                                         ("Less than MinAvailableHeapThreshold [" + threshold +
                                          "] bytes available; attempting explicit GC"),
                                         null)
                    );
            // We're getting low on memory; should take steps to free up some heap.
            System.gc();
            // The threshold is read again after the GC; if a setter has changed it to 0 meanwhile,
            // no context is interrupted.
            threshold = minAvailableHeapThreshold;
            if ( (threshold > 0) && (getAvailableHeap() < threshold) ) {
                // Still low on memory.  Interrupt the context that appears to use the
                // most heap, judged first by result set size, then by thread allocation
                // data, and finally by context duration.
                MethodContext bestContext = null;
                String basis = null;

                final MethodContext[] contextArray = MethodContext.getContexts();
                // In the result-set pass the running maximum starts at the threshold, so only an
                // area strictly above it qualifies. With 10000, areas of 8000 and 12000 select the
                // 12000 context, while 8000 and 10000 select none.
                long largeRSThreshold = largeResultSetThreshold;
                if (largeRSThreshold > 0) {
                    long biggestFreedSize = largeRSThreshold;
                    for (final MethodContext mc : contextArray) {
                        if (! mc.completed) {
                            long freedSize = mc.getResultSetArea();
                            if (freedSize > biggestFreedSize) {
                                bestContext = mc;
                                biggestFreedSize = freedSize;
                            }
                        }
                    }
                    if (bestContext != null)
                        basis = "result set size";
                }
                if (bestContext == null) {
                    // The allocation pass runs only if it is enabled here and thread allocation
                    // monitoring is on. Starting from 0, any context that allocated something can
                    // win, and a tie keeps the earlier context.
                    if (useThreadAllocationData && MBeanUtilities.isThreadAllocatedMemoryMonitoringEnabled()) {
                        long biggestAllocation = 0L;
                        for (final MethodContext mc : contextArray) {
                            if (! mc.completed) {
                                long byteCount = mc.mbean.getBytesAllocated();
                                if (byteCount > biggestAllocation) {
                                    biggestAllocation = byteCount;
                                    bestContext = mc;
                                }
                            }
                        }
                        if (bestContext != null)
                            basis = "thread allocation data";
                    }
                    if (bestContext == null) {
                        // The duration pass starts from -1, so it accepts any incomplete context,
                        // even one with zero elapsed time; it finds a candidate whenever one
                        // exists.
                        long longestNanos = -1L;
                        for (final MethodContext mc : contextArray) {
                            if (! mc.completed) {
                                long elapsed = ((MethodContext.MBean) mc.mbean).getElapsedTotalNanos();
                                if (elapsed > longestNanos) {
                                    bestContext = mc;
                                    longestNanos = elapsed;
                                }
                            }
                        }
                        if (bestContext != null)
                            basis = "method context duration";
                    }
                }
                // The context id and the basis chosen are logged before the interrupt, again
                // straight to the appenders.
                if (bestContext != null) {
                    lowMemoryInterruptLogger.callAppenders(
                                new LoggingEvent(loggerClassname, lowMemoryInterruptLogger,
                                                 Level.WARN,
                                                 ("Still less than MinAvailableHeapThreshold [" + threshold +
                                                  "] bytes available; attempting to interrupt method context '" +
                                                  bestContext.id + "'; based on: " + basis),
                                                 null)
                            );
                    bestContext.interrupt();
                }
            }
        }
    }

    /**
     * Names of the raw cumulative statistics in the order getRawDataArray fills them. The ordinal
     * is the array index, so reordering constants reorders the raw composite type, whose
     * descriptions and open types in the static block must be reordered to match.
     */
    private enum RawDataItem {
        timeMillis, timeNanos, totalActiveContextSeconds,
        totalCompletedContexts, totalFgContexts, totalErrorCount,
        totalRedirectCount, totalContextSeconds,
        totalContextCpuSeconds, totalContextUserSeconds,
        totalBlockedCount, totalBlockedSeconds,
        totalWaitedCount, totalWaitedSeconds,
        totalJDBCCalls, totalFgJDBCCalls, totalJDBCSeconds, totalJDBCWaitSeconds,
        totalJNDICalls, totalFgJNDICalls, totalJNDISeconds,
        totalRemoteCacheCalls, totalRemoteCacheSeconds;

        static final int N_ITEMS = RawDataItem.values().length;
        final int index;
        final String capitalizedName;

        RawDataItem() {
            this.index = ordinal();
            // The capitalized form becomes the attribute name in logRawStatistics output.
            this.capitalizedName = MBeanUtilities.capitalizeString(toString());
        }
    }

    protected String[] getRawDataItems() { return RAW_AGG_DATA_ITEMS; }
    protected CompositeType getRawDataType() { return RAW_AGG_DATA_TYPE; }

    /**
     * Filled in the static block from RawDataItem: plain names for the composite type items and
     * capitalized names for logged attributes.
     */
    private static final String[] RAW_AGG_DATA_ITEMS = new String[RawDataItem.N_ITEMS];
    private static final String[] CAPPED_RAW_AGG_DATA_ITEMS = new String[RawDataItem.N_ITEMS];
    private static final CompositeType RAW_AGG_DATA_TYPE;
    private static final String[] DEFAULT_STATISTICS_LOG_ATTRS;
    private static final String[] STATS_DATA_ITEMS;
    private static final String[] SUPPORTED_STATISTICS_LOG_ATTRS;
    private static final CompositeType STATS_DATA_TYPE;
    private static final String[] DEFAULT_CONTEXT_LOG_ATTRS;

    static {
        // Builds the name tables and open types once for the class. For each composite type, the
        // item-name array, description array and OpenType array are matched by position, so a new
        // statistic means changing the enum, both arrays and the filling method together;
        // CompositeType rejects arrays of different lengths.
        String[] resourceArray = null;
        for (RawDataItem rawDataItem : RawDataItem.values()) {
            RAW_AGG_DATA_ITEMS[rawDataItem.index] = rawDataItem.toString();
            CAPPED_RAW_AGG_DATA_ITEMS[rawDataItem.index] = rawDataItem.capitalizedName;
        }
        try {
            resourceArray = new String[] {
                RESOURCE.getString("34"),
                RESOURCE.getString("50"),
                RESOURCE.getString("35"),
                RESOURCE.getString("36"),
                RESOURCE.getString("53"),
                RESOURCE.getString("37"),
                RESOURCE.getString("49"),
                RESOURCE.getString("39"),
                RESOURCE.getString("38"),
                RESOURCE.getString("40"),
                RESOURCE.getString("64"),
                RESOURCE.getString("65"),
                RESOURCE.getString("66"),
                RESOURCE.getString("67"),
                RESOURCE.getString("41"),
                RESOURCE.getString("51"),
                RESOURCE.getString("42"),
                RESOURCE.getString("45"),
                RESOURCE.getString("43"),
                RESOURCE.getString("52"),
                RESOURCE.getString("44"),
                RESOURCE.getString("56"),
                RESOURCE.getString("57")
            };

            RAW_AGG_DATA_TYPE =
                new CompositeType(MethodContextMonitor.class.getName() + ".rawAggregateDataType",
                                  RESOURCE.getString("33"),
                                  RAW_AGG_DATA_ITEMS,
                                  resourceArray,
                                  new OpenType[] {
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE
                                  });
        }
        catch (OpenDataException e) {
            // Rethrown as an error so the class fails to initialize rather than running without a
            // raw data type.
            throw new ExceptionInInitializerError(e);
        }

        // Setup for logging.
        DEFAULT_STATISTICS_LOG_ATTRS =
            new String[] {
                StatsDataItem.elapsedSeconds.capitalizedName,
                StatsDataItem.completedContexts.capitalizedName,
                StatsDataItem.errorCount.capitalizedName,
                StatsDataItem.redirectCount.capitalizedName,
                StatsDataItem.contextSecondsAverage.capitalizedName,
                StatsDataItem.contextSecondsMax.capitalizedName,
                StatsDataItem.contextCpuSecondsAverage.capitalizedName,
                StatsDataItem.contextUserSecondsAverage.capitalizedName,
                StatsDataItem.contextJDBCConnWaitSecondsAverage.capitalizedName,
                StatsDataItem.activeContextsAverage.capitalizedName,
                StatsDataItem.activeContextsMax.capitalizedName,
                StatsDataItem.activeContextsStart.capitalizedName,
                StatsDataItem.activeContextsEnd.capitalizedName,
                StatsDataItem.averageJDBCCallsPerContext.capitalizedName,
                StatsDataItem.averageJNDICallsPerContext.capitalizedName,
                StatsDataItem.averageRemoteCacheCallsPerContext.capitalizedName,
                StatsDataItem.percentageOfContextTimeInJDBCCalls.capitalizedName,
                StatsDataItem.percentageOfContextTimeInJDBCConnWait.capitalizedName,
                StatsDataItem.percentageOfContextTimeInJNDICalls.capitalizedName,
                StatsDataItem.percentageOfContextTimeInRemoteCacheCalls.capitalizedName
            };
        // STATS_DATA_ITEMS stays in enum order for the composite type. Only the capitalized copy
        // is sorted alphabetically, for the supported-attributes list, so sorting cannot disturb
        // the type's item order.
        STATS_DATA_ITEMS = new String[StatsDataItem.N_ITEMS];
        SUPPORTED_STATISTICS_LOG_ATTRS = new String[StatsDataItem.N_ITEMS];
        int index = 0;
        for (StatsDataItem item : StatsDataItem.values()) {
            STATS_DATA_ITEMS[index] = item.toString();
            SUPPORTED_STATISTICS_LOG_ATTRS[index] = item.capitalizedName;
            ++index;
        }
        Arrays.sort(SUPPORTED_STATISTICS_LOG_ATTRS);

        try {
            // Descriptions for the 27 statistics in enum order; the first three come from the
            // shared monitors bundle, the rest from this package's bundle.
            resourceArray = new String[] {
                MB_RESOURCE.getString("66"),
                MB_RESOURCE.getString("67"),
                MB_RESOURCE.getString("70"),
                RESOURCE.getString("18"),
                RESOURCE.getString("19"),
                RESOURCE.getString("20"),
                RESOURCE.getString("21"),
                RESOURCE.getString("22"),
                RESOURCE.getString("23"),
                RESOURCE.getString("48"),
                RESOURCE.getString("24"),
                RESOURCE.getString("25"),
                RESOURCE.getString("26"),
                RESOURCE.getString("27"),
                RESOURCE.getString("28"),
                RESOURCE.getString("47"),
                RESOURCE.getString("70"),
                RESOURCE.getString("71"),
                RESOURCE.getString("29"),
                RESOURCE.getString("30"),
                RESOURCE.getString("54"),
                RESOURCE.getString("68"),
                RESOURCE.getString("69"),
                RESOURCE.getString("31"),
                RESOURCE.getString("46"),
                RESOURCE.getString("32"),
                RESOURCE.getString("55")
            };
            // Each open type must match the boxed value getDataArray stores at that position: Date
            // for the two times, Integer for the three active-context counts, Long for the three
            // interval counts, and Double for all the rest.
            STATS_DATA_TYPE =
                new CompositeType(MethodContextMonitor.class.getName() + ".statsDataType",
                                  RESOURCE.getString("17"),
                                  STATS_DATA_ITEMS,
                                  resourceArray,
                                  new OpenType[] {
                                      SimpleType.DATE,
                                      SimpleType.DATE,
                                      SimpleType.DOUBLE,
                                      SimpleType.INTEGER,
                                      SimpleType.INTEGER,
                                      SimpleType.DOUBLE,
                                      SimpleType.INTEGER,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.LONG,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE,
                                      SimpleType.DOUBLE
                                  });
        }
        catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }

        // Attributes written for each context when none are configured;
        // setContextLoggerOutputAttributes also uses this array as its fallback.
        DEFAULT_CONTEXT_LOG_ATTRS =
            new String[] {
                "StartTime",
                "Id",
                "ParentId",
                "IeContextIds",
                "ServletRequestId",
                "UserName",
                "RemoteAddr",
                "TargetClass",
                "TargetMethod",
                "AccessLogDetail",
                "Redirects",
                "JDBCQueryCalls",
                "ElapsedJDBCSeconds",
                "RemoteCacheCalls",
                "ElapsedRemoteCacheSeconds",
                "ElapsedTotalCpuSeconds",
                "ElapsedTotalSeconds"
            };
    }

    /**
     * Interval statistics in the order getDataArray fills them; as with RawDataItem, the ordinal
     * is the index into the data array.
     */
    private static enum StatsDataItem {
        startTime, endTime, elapsedSeconds,
        activeContextsStart, activeContextsEnd, activeContextsAverage, activeContextsMax,
        completedContexts, errorCount, redirectCount, contextsPerSecond, contextSecondsAverage,
        contextSecondsMax, contextCpuSecondsAverage, contextUserSecondsAverage, contextJDBCConnWaitSecondsAverage,
        averageBlockedCountPerContext, averageWaitedCountPerContext,
        averageJDBCCallsPerContext, averageJNDICallsPerContext, averageRemoteCacheCallsPerContext,
        percentageOfContextTimeBlocked, percentageOfContextTimeWaited,
        percentageOfContextTimeInJDBCCalls, percentageOfContextTimeInJDBCConnWait,
        percentageOfContextTimeInJNDICalls, percentageOfContextTimeInRemoteCacheCalls;

        private final int index;
        private final String capitalizedName;
        private static final int N_ITEMS = values().length;

        private StatsDataItem() {
            this.index = ordinal();
            this.capitalizedName = MBeanUtilities.capitalizeString(toString());
        }
    }

    protected String[] getDefaultStatisticsLoggerOutputAttributes() { return DEFAULT_STATISTICS_LOG_ATTRS; }
    protected String[] getStatsDataItems() { return STATS_DATA_ITEMS; }

    public String[] getStatisticsLoggerOutputAttributesSupported() { return SUPPORTED_STATISTICS_LOG_ATTRS; }
    protected CompositeType getStatsDataType() { return STATS_DATA_TYPE; }

    /**
     * Returns WARN when the average context time or the average active contexts passes its
     * positive threshold, otherwise INFO. With thresholds of 8 s and 50, averages of 9.2 s and 10
     * give WARN. An interval with no completed contexts has a NaN time average, which compares
     * false, so only the active-context test can raise the level then.
     */
    protected Level getLevelForStatistics(Object[] stats) {
        final double contextSecondsAverage = ((Double) stats[StatsDataItem.contextSecondsAverage.index]).doubleValue();
        final double activeContextsAverage = ((Double) stats[StatsDataItem.activeContextsAverage.index]).doubleValue();
        double avgContextTimeWarnThreshold = contextTimeWarnThreshold;
        int aveActiveThreshold = maxAverageActiveContextsThreshold;
        return ( (avgContextTimeWarnThreshold > 0 && contextSecondsAverage > avgContextTimeWarnThreshold) ||
                 (aveActiveThreshold > 0 && activeContextsAverage > aveActiveThreshold) ? Level.WARN : Level.INFO );
    }

    /**
     * Keys each value by its capitalized name, then lets the wrapper pick out the configured
     * output attributes from the map.
     */
    protected AttributeListWrapper getStatisticsLogData(Object[] stats) {
        final HashMap<String,Object> statsMap = MBeanUtilities.newHashMap(StatsDataItem.N_ITEMS, 0.75F);
        for (final StatsDataItem item : StatsDataItem.values()) {
            statsMap.put(item.capitalizedName, stats[item.index]);
        }
        return AttributeListWrapper.newInstance(statsMap, getStatisticsLoggerOutputAttributeArray());
    }

    protected PeriodicTaskSupport getRecentStatisticsTask() { return recentStatisticsTask; }
    protected PeriodicTaskSupport getSummaryStatisticsTask() { return summaryStatisticsTask; }

    /**
     * Each run logs raw statistics and then active requests or contexts, first for every
     * registered servlet request monitor and then for this monitor. The MDC key sampleStartTime is
     * set for the duration, so all events logged during one sample can carry the same timestamp.
     */
    private final class SamplingTask implements Runnable {
        public final void run() {
            ArrayList<ServletRequestMonitorMBean> servletRequestMonitorList = new ArrayList<ServletRequestMonitorMBean>();
            for (Iterator<? extends SelfAwareMBean> iter = SelfAwareMBean.getRegisteredMBeanIterator(); iter.hasNext();) {
                SelfAwareMBean selfAwareMBean = iter.next();
                if (selfAwareMBean instanceof ServletRequestMonitorMBean)
                    servletRequestMonitorList.add( (ServletRequestMonitorMBean) selfAwareMBean);
            }

            Object previousSampleStartTime = MDC.get("sampleStartTime");
            MDC.put("sampleStartTime", new Timestamp(System.currentTimeMillis()));
            try {

                for (ServletRequestMonitorMBean servletRequestMonitor : servletRequestMonitorList) {
                    servletRequestMonitor.logRawStatistics();
                    servletRequestMonitor.logActiveRequests();
                }
                logRawStatistics();
                logActiveContexts();
            }
            finally {
                // Done in finally, so an exception from any logger does not leave this thread's
                // MDC holding the sample time; an earlier value is put back.
                if (previousSampleStartTime != null)
                    MDC.put("sampleStartTime", previousSampleStartTime);
                else
                    MDC.remove("sampleStartTime");
            }

            // Flush any pending messages of the raw statistics
            // logger's asynchronous JDBC appender.
            Enumeration e = rawStatisticsLogger.getAllAppenders();
            // Stops at the first AsyncJDBCAppender among the appenders attached to the raw
            // statistics logger.
            while (e.hasMoreElements()) {
                Object appender = e.nextElement();
                if (appender instanceof AsyncJDBCAppender) {
                    AsyncJDBCAppender asyncJDBCAppender = (AsyncJDBCAppender) appender;
                    asyncJDBCAppender.flushAll();
                    break;
                }
            }
        }
    }

    //////////////////////////////////////////
    ////// MBEANREGISTRARPROCESSOR INFO //////
    //////////////////////////////////////////
    protected @Override BaselineContextDataAccessor getBaselineDataAccessor() { return baselineDataAccessor; }

    /**
     * Accessor the superclass uses for the main baseline field, which is volatile unlike the
     * recent and summary fields.
     */
    private final class BaselineContextDataAccessor extends BaselineContextDataAccessorBase {

        private BaselineContextDataAccessor() {
            super();
        }

        protected BaselineData getBaselineData() { return baselineData; }
        protected void setBaselineData(BaselineData newBaseData) { baselineData = (BaselineContextData) newBaseData; }
    }

    /**
     * The superclass task does the interval work; this subclass only supplies a new accessor for
     * recentBaselineData on each call.
     */
    private final class RecentContextStatisticsTask extends DeluxeStatsMonitor.RecentStatisticsTask {

        private RecentContextStatisticsTask() {
            super(MethodContextMonitor.this);
        }

        protected RecentBaselineDataAccessor getBaselineDataAccessor() { return new RecentBaselineDataAccessor(); }
    }

    private final class RecentBaselineDataAccessor extends BaselineContextDataAccessorBase {

        private RecentBaselineDataAccessor() {
            super();
        }

        protected BaselineData getBaselineData() { return recentBaselineData; }
        protected void setBaselineData(BaselineData newBaseData) {
            recentBaselineData = (BaselineContextData) newBaseData;
        }
    }

    /**
     * Shared base of the three baseline accessors; its subclasses differ only in which baseline
     * field they get and set.
     */
    private abstract class BaselineContextDataAccessorBase extends DeluxeStatsMonitor.BaselineDataAccessor {

        private BaselineContextDataAccessorBase() {
            super(MethodContextMonitor.this);
        }

        // allows us to do atomic gets of active contexts data
        // and completed contexts data
        @SuppressWarnings("all")
        protected final BaselineData createAndSetBaselineData() {
            // Same lock order as the BaselineContextData constructor, which re-enters both locks
            // while they are held here. Taking them in the opposite order elsewhere could deadlock
            // against this path.
            synchronized (MethodContext.ACTIVE_CONTEXTS_LOCK_OBJ) {
                synchronized (OVERALL_STATISTICS_LOCK) {
                    return super.createAndSetBaselineData();
                }
            }
        }
    }

    /**
     * Like the recent task but for summaryBaselineData, and it also sends the active-contexts
     * notification.
     */
    private final class SummaryContextStatisticsTask extends DeluxeStatsMonitor.SummaryStatisticsTask {

        private SummaryContextStatisticsTask() {
            super(MethodContextMonitor.this);
        }

        protected SummaryBaselineDataAccessor getBaselineDataAccessor() { return new SummaryBaselineDataAccessor(); }
        /**
         * Notifies when the interval's average active contexts passes a positive threshold: with
         * 50, an average of 52.3 notifies and 50.0 does not; a threshold of 0 disables it.
         */
        @Override protected void sendNotifications(Object[] statsData) {
            // see if active contexts notification should be sent
            int aveActiveThreshold = maxAverageActiveContextsThreshold;
            if (aveActiveThreshold > 0) {
                double aveActive = ((Double) statsData[StatsDataItem.activeContextsAverage.index]).doubleValue();
                if (aveActive > aveActiveThreshold)
                    sendMaxAveActiveContextThresholdNotification(aveActive);
            }
        }
    }

    private final class SummaryBaselineDataAccessor extends BaselineContextDataAccessorBase {

        private SummaryBaselineDataAccessor() {
            super();
        }

        protected BaselineData getBaselineData() { return summaryBaselineData; }
        protected void setBaselineData(BaselineData newBaseData) {
            summaryBaselineData = (BaselineContextData) newBaseData;
        }
    }

    ///////////////////////////////////////
    ////// CONTEXT VOLUME INFO ////////////
    ///////////////////////////////////////

    public double getContextTimeWarnThreshold() { return contextTimeWarnThreshold; }

    /**
     * Keeps the nanosecond copy in step, so 2.5 s becomes 2,500,000,000 ns. A value of 0 or less
     * turns off slow-context warnings in contextCompleted, logActiveContexts and
     * getLevelForStatistics.
     */
    public void setContextTimeWarnThreshold(double seconds) {
        contextTimeWarnThreshold = seconds;
        contextTimeWarnThresholdNanos = Math.round(contextTimeWarnThreshold * NANOSECONDS_PER_SECOND);
    }

    /**
     * Both very-long-context settings live in the checker, whose synchronized setters restart it
     * when a value changes.
     */
    public double getVeryLongContextTimeThreshold() { return veryLongContextCheckerTask.getVeryLongContextTimeThreshold(); }
    public void setVeryLongContextTimeThreshold(double seconds) { veryLongContextCheckerTask.setVeryLongContextTimeThreshold(seconds); }

    public int getVeryLongContextTimeCheckIntervalSeconds() { return veryLongContextCheckerTask.getVeryLongContextTimeCheckIntervalSeconds(); }
    public void setVeryLongContextTimeCheckIntervalSeconds(int seconds) { veryLongContextCheckerTask.setVeryLongContextTimeCheckIntervalSeconds(seconds); }

    public int getMaxAverageActiveContextsThreshold() { return maxAverageActiveContextsThreshold; }
    /**
     * A value of 0 or less disables both the WARN escalation in getLevelForStatistics and the
     * summary notification.
     */
    public void setMaxAverageActiveContextsThreshold(int threshold) { maxAverageActiveContextsThreshold = threshold; }

    //////////////////////////////////
    //////// CONTEXT LOGGING /////////
    //////////////////////////////////

    Logger getContextLogger() { return contextLogger; }
    public String getContextLoggerName() { return contextLogger.getName(); }
    public String getContextLoggerLevel() { return Log4jUtilities.getLevelAsString(contextLogger); }
    public void setContextLoggerLevel(String levelString) { Log4jUtilities.setLoggerLevel(contextLogger, levelString); }
    public String getContextLoggerOutputAttributes() { return MBeanUtilities.getStringArrayAsString(contextLoggerOutputAttributes); }
    /**
     * Parses the list from a string, passing DEFAULT_CONTEXT_LOG_ATTRS as the parser's fallback.
     */
    public void setContextLoggerOutputAttributes(String newAttrs) {
        contextLoggerOutputAttributes = MBeanUtilities.getStringArrayFromString(newAttrs, DEFAULT_CONTEXT_LOG_ATTRS);
    }

    /**
     * A throwaway context MBean created with null supplies only the MBeanInfo; the readable names
     * are sorted for display.
     */
    public String[] getContextLoggerOutputAttributesSupported() {
        String[] supportedAttrs = AttributeListWrapper.
            getNamesOfReadableAttributes(MethodContext.MBean.newMBean(null).getMBeanInfo());
        Arrays.sort(supportedAttrs);

        return supportedAttrs;
    }

    public boolean isContextLoggerUseShortFormat() { return contextLoggerUseShortFormat; }
    public void setContextLoggerUseShortFormat(boolean useShort) { contextLoggerUseShortFormat = useShort; }
    public boolean isContextLoggerMultiLineFormat() { return contextLoggerMultiLineFormat; }
    public void setContextLoggerMultiLineFormat(boolean useMultiLine) { contextLoggerMultiLineFormat = useMultiLine; }
    public String getContextLoggerSeparatorString() { return contextLoggerSeparatorString; }
    /**
     * The separator is normalized through AttributeListWrapper before it is stored.
     */
    public void setContextLoggerSeparatorString(String separatorString) { contextLoggerSeparatorString = AttributeListWrapper.getActualSeparator(separatorString); }
    public String getContextLoggerFormatString() { return contextLoggerFormatString; }
    public void setContextLoggerFormatString(String formatString) { contextLoggerFormatString = MBeanUtilities.cleanupString(formatString, null); }
    public boolean isContextRegistrationEnabled() { return contextRegistrationEnabled; }
    /**
     * Affects only contexts registered afterwards; an MBean already registered stays until
     * contextCompleted unregisters it, whatever this flag says then.
     */
    public void setContextRegistrationEnabled(boolean enabled) { contextRegistrationEnabled = enabled; }

    //////////////////////////////
    ////// WTObjectCounter ///////
    //////////////////////////////

    public boolean getObjectCounterEnabled() { return WTObjectCounter.ENABLED; }
    /**
     * Writes a static flag of WTObjectCounter, so the change applies process-wide and not only to
     * this monitor.
     */
    public void setObjectCounterEnabled(boolean val) { WTObjectCounter.ENABLED = val; }
    public CompositeData getObjectCounterData() throws OpenDataException { return WTObjectCounter.getSummaryAsOpenData(); }

    ////////////////////////////////
    ///// PROCESS CPU TIME INFO ////
    ////////////////////////////////

    public boolean isProcessCpuTimeMonitoringEnabled() { return processCpuTimeMonitoringEnabled; }
    public void setProcessCpuTimeMonitoringEnabled(boolean enabled) {
        processCpuTimeMonitoringEnabled = enabled;
    }

    ////////////////////////////////////
    ////// CONTEXT LISTENER INFO ///////
    ////////////////////////////////////

    public String[] getContextListenerNames() { return super.getContextListenerNames(); }

    public TabularData getContextListenerData() throws OpenDataException { return super.getContextListenerData(); }

    public boolean isDetailedRemoteCacheCallTracking() {
        return MethodContext.detailedRemoteCacheCallTracking;
    }

    /**
     * Also a static flag, on MethodContext, shared by every context.
     */
    public void setDetailedRemoteCacheCallTracking(boolean value) {
        MethodContext.detailedRemoteCacheCallTracking = value;
    }

    public void addContextListener(String listenerName, String listenerClassName)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super.addContextListener(listenerName, listenerClassName);
    }

    public void removeContextListener(String listenerName) { super.removeContextListener(listenerName); }

    ////////////////////////////
    //// ACTIVE CONTEXT INFO ///
    ////////////////////////////

    public void interrupt(String contextId) {
        // An unknown id is ignored without error.
        MethodContext mc = MethodContext.getContext(contextId);
        if (mc != null) {
            mc.mbean.interrupt();
        }
    }

    /**
     * A throwaway MBean with a null context supplies the attribute metadata.
     */
    public MBeanInfo getContextMBeanInfo() { return MethodContext.MBean.newMBean(null).getMBeanInfo(); }

    public AttributeList[] getActiveContextAttributes(String[] attrNames) {
        return getActiveContextAttributes(attrNames, null);
    }

    /**
     * Accepts contexts whose elapsed time is at least the threshold, inclusive: a threshold of 30
     * accepts a context at exactly 30.0 s.
     */
    private static final class LongContextFilter implements MethodContextMBeanFilter {
        private final double elapsedSecondsThreshold;

        LongContextFilter(double elapsedSecondsThreshold) {
            this.elapsedSecondsThreshold = elapsedSecondsThreshold;
        }

        public boolean accept(MethodContextMBean mc) {
            return (mc.getElapsedTotalSeconds() >= elapsedSecondsThreshold);
        }
    }

    /**
     * Wraps the threshold in LongContextFilter.
     */
    public AttributeList[] getActiveContextAttributes(String[] attrNames, double elapsedTimeThresholdSeconds) {
        return getActiveContextAttributes(attrNames, new LongContextFilter(elapsedTimeThresholdSeconds));
    }

    /**
     * Returns one attribute list for each incomplete context the filter accepts; a null filter
     * accepts all. Null attribute names mean every readable attribute of the context MBean. The
     * array is empty, not null, when nothing matches.
     */
    public AttributeList[] getActiveContextAttributes(String[] attrNames, MethodContextMBeanFilter filter) {
        if (attrNames == null)
            attrNames = AttributeListWrapper.getNamesOfReadableAttributes(MethodContext.MBean.newMBean(null).getMBeanInfo());
        Collection<MethodContext> contextCol = MethodContext.getIncompleteContexts();
        ArrayList<AttributeList> attrList = new ArrayList<AttributeList>(contextCol.size());

        for(final MethodContext mc : contextCol) {
            MethodContextMBean mcMBean = mc.mbean;
            if ( (filter == null) || filter.accept(mcMBean) ) {
                AttributeList currentList = ((MethodContext.MBean) mcMBean).getAttributes(attrNames);
                attrList.add(currentList);
            }
        }
        return (AttributeList[]) attrList.toArray(new AttributeList[attrList.size()]);
    }

    /**
     * Returns null for a null id, an unknown id or an already completed context, so callers cannot
     * tell these cases apart.
     */
    public AttributeList getActiveContextAttributes(String contextId, String[] attrNames) {
        if (contextId == null)
            return null;

        // If no attribute IDs are specified, use names of readable attributes
        // in MBeanInfo.
        if (attrNames == null)
            attrNames = AttributeListWrapper.
                getNamesOfReadableAttributes(MethodContext.MBean.newMBean(null).getMBeanInfo());
        MethodContext context = MethodContext.getContext(contextId);
        if (context == null)
            return null;

        if (context.completed)
            return null;
        return ((MethodContext.MBean) context.mbean).getAttributes(attrNames);
    }

    public void logActiveContexts() {
        logActiveContexts(null);
    }

    public void logActiveContexts(double elapsedTimeThresholdSeconds) {
        logActiveContexts(new LongContextFilter(elapsedTimeThresholdSeconds));
    }

    /**
     * Writes each matching incomplete context at WARN if it has run past the warn threshold,
     * otherwise at INFO. Log4j levels rise in value with severity, so an effective level above
     * WARN returns at once, WARN logs only slow contexts, and INFO or below logs all. Events go
     * straight to the appenders, so this logic replaces the logger's own check; the message is the
     * context MBean itself.
     */
    @SuppressWarnings("all")
    public void logActiveContexts(MethodContextMBeanFilter filter) {
        final Logger activeContextLogger = this.activeContextLogger;
        final int effectiveLevel = activeContextLogger.getEffectiveLevel().toInt();
        // If logging will be off, just return without logging any active contexts.
        if (Level.WARN_INT < effectiveLevel)
            return;

        boolean loggingInfo = (Level.INFO_INT >= effectiveLevel);
        // Get the context time threshold, if any, from
        // which warning messages may be logged.
        long contextTimeThreshold = contextTimeWarnThresholdNanos;
        boolean contextTimeWarn = (contextTimeThreshold > 0);
        final Collection<MethodContext> contextCol = MethodContext.getIncompleteContexts();
        for(final MethodContext mc : contextCol) {
            MethodContextMBean mcMBean = mc.mbean;
            if ( (filter == null) || filter.accept(mcMBean) ) {
                boolean warn = ( contextTimeWarn &&
                                 ( ( (MethodContext.MBean) mcMBean).getElapsedTotalNanos() > contextTimeThreshold ) );
                if (loggingInfo || warn) {
                    activeContextLogger.callAppenders(new LoggingEvent(loggerClassname, activeContextLogger, (warn ? Level.WARN : Level.INFO),
                                                                       mcMBean, null));
                }
            }
        }
    }

    public void logRawStatistics() {
        // If logging will be off, just return without getting BaselineContextData.
        if (! rawStatisticsLogger.isInfoEnabled()) {
            return;
        }

        // The capacity is one more than the raw item count, for the leading ActiveContexts
        // attribute.
        AttributeList attrList = new AttributeList(RawDataItem.N_ITEMS + 1);
        attrList.add(new Attribute("ActiveContexts", Integer.valueOf(getActiveContexts())));
        // A new snapshot taken only for this log line; no baseline field is replaced, so logging
        // does not shift the statistics intervals.
        Object[] dataValues = newBaselineData().getRawDataArray();
        for (int i = 0; i < RawDataItem.N_ITEMS; ++i) {
            attrList.add(new Attribute(CAPPED_RAW_AGG_DATA_ITEMS[i], dataValues[i]));
        }
        rawStatisticsLogger.info(AttributeListWrapper.newInstance(attrList));
    }

    public void unregisterDeadContexts() {
        MethodContext.unregisterDeadContexts();
    }

    /**
     * Captures one context as its own set. The capture id is used up even when the context is not
     * found; then -1 is returned and nothing is registered, so the ids of successful captures can
     * have gaps.
     */
    public long captureActiveContext(String contextId) {
        final long capId = captureContextsSoFar.incrementAndGet();
        MethodContext context =
            MethodContext.getContext(new MethodContextId(MBeanUtilities.cleanupString(contextId, null)));
        if (context == null)
            return -1L;
        addCaptureSet(capId, new MethodContext[] { context } );
        return capId;
    }

    /**
     * Builds the set outside the lock, then checks started, registers and records the name under
     * synchronized(this), the lock every user of contextCaptureSets takes. It throws
     * UnsupportedOperationException when the monitor is not started.
     */
    private void addCaptureSet(final long capId, final MethodContext[] contexts) {
        final MethodContextSet contextSet = MethodContextSet.newMethodContextSet(this,
                                                                                 capId,
                                                                                 contexts);
        synchronized (this) {
            if (! isStarted())
                throw new UnsupportedOperationException(RESOURCE.getString("16"));

            // Register MBean for context capture set, and save
            // the ObjectName.
            final ObjectName captureSetObjName = contextSet.register(this);
            contextCaptureSets.put(Long.valueOf(capId), captureSetObjName);
        }
    }

    /**
     * Captures every context from MethodContext.getContexts() as one set and returns its id.
     */
    public long captureActiveContexts() {
        final long capId = captureContextsSoFar.incrementAndGet();
        addCaptureSet(capId, MethodContext.getContexts());
        return capId;
    }

    /**
     * Names are copied and the map cleared under the lock, then each MBean is unregistered after
     * the lock is released.
     */
    public void releaseCapturedContexts() {
        final ObjectName[] captureSetObjNames;
        // Get array of ObjectNames for capture sets, and clear map.
        synchronized (this) {
            captureSetObjNames =
                contextCaptureSets.values().toArray(new ObjectName[contextCaptureSets.size()]);
            contextCaptureSets.clear();
        }

        for (final ObjectName captureSetObjName : captureSetObjNames) {
            MBeanRegistry.unregisterMBean(captureSetObjName);
        }
    }

    /**
     * An unknown or already released id is ignored.
     */
    public void releaseCapturedContextSet(long capId) {
        ObjectName capSetObjName;
        synchronized (this) {
            capSetObjName = contextCaptureSets.remove(Long.valueOf(capId));
        }
        if (capSetObjName != null) {
            MBeanRegistry.unregisterMBean(capSetObjName);
        }
    }

    /**
     * Captures all contexts and emails the MBeans whose names match the set's name followed by
     * ",*". That is a JMX property-list pattern, so it also matches names carrying extra keys. The
     * set is released in finally, even if emailing fails.
     */
    public void emailActiveContexts(String emailRecipients, String subject,
                                    boolean sendAsHtml) throws IOException,
                                                               MalformedObjectNameException,
                                                               SAXException {
        final long capId = captureActiveContexts();
        try {
            Dumper.getInstance(this, true).
                emailMBeans(new ObjectName(getContextSetObjectName(capId) + ",*"),
                            emailRecipients, subject,
                            sendAsHtml, contextXsltStylesheet, true);
        }
        finally {
            releaseCapturedContextSet(capId);
        }
    }

    public String getContextXsltStylesheet() { return contextXsltStylesheet; }
    public void setContextXsltStylesheet(String fileName) { contextXsltStylesheet = fileName; }

    /**
     * Returns null for an unknown or released id.
     */
    public ObjectName getContextSetObjectName(long id) {
        synchronized (this) {
            return contextCaptureSets.get(id);
        }
    }

    //////////////////////////////////////////
    ///// VERY LONG ACTIVE CONTEXTS CHECK ////
    //////////////////////////////////////////

    private final class VeryLongContextChecker extends NonPeriodicTaskSupport {
        /**
         * Drives checkForVeryLongContexts as a one-shot task that reschedules itself. Both
         * settings are volatile for the task thread and are changed only by the synchronized
         * setters below.
         */
        private volatile double veryLongContextTimeThreshold;
        private volatile int veryLongContextTimeCheckIntervalSeconds;

        VeryLongContextChecker(double veryLongContextTimeThreshold, int veryLongContextTimeCheckIntervalSeconds) {
            super();
            this.veryLongContextTimeThreshold = veryLongContextTimeThreshold;
            this.veryLongContextTimeCheckIntervalSeconds = veryLongContextTimeCheckIntervalSeconds;
        }

        protected Runnable createTask() { return new Task(); }

        private final class Task implements Runnable {

            public void run() {
                checkForVeryLongContexts(this);
            }
        }

        /**
         * With an interval of 0 or less this answers false, the state the monitor's constructor
         * leaves it in.
         */
        protected boolean shouldStartTask() { return (veryLongContextTimeCheckIntervalSeconds > 0); }

        int getVeryLongContextTimeCheckIntervalSeconds() { return veryLongContextTimeCheckIntervalSeconds; }
        /**
         * An equal value returns early, so setting the current interval never restarts the task;
         * otherwise the task is stopped before the value changes and started after.
         */
        synchronized void setVeryLongContextTimeCheckIntervalSeconds(int seconds) {
            if (seconds == veryLongContextTimeCheckIntervalSeconds) return;

            stopTask();
            veryLongContextTimeCheckIntervalSeconds = seconds;
            startTask();
        }

        double getVeryLongContextTimeThreshold() { return veryLongContextTimeThreshold; }
        /**
         * Same early return and stop/start sequence as the interval setter; the comparison is
         * exact on doubles.
         */
        synchronized void setVeryLongContextTimeThreshold(double seconds) {
            if (seconds == veryLongContextTimeThreshold) return;

            stopTask();
            veryLongContextTimeThreshold = seconds;
            startTask();
        }
    }

    /**
     * Logs at WARN, straight to the appenders, every incomplete context that has run at least the
     * very-long threshold, then schedules the next run. The attribute list is the context logger's
     * list with StackTrace ensured present. When the insert result is false, the stack trace is
     * removed from each list and logged on the separate stack logger; when it is true, it stays in
     * the main message.
     */
    @SuppressWarnings("all")
    void checkForVeryLongContexts(final Runnable myTask) {
        //Need to log on separate loggers, so all logging media can be turned on and off.
        //Want VLC to be logged at WARN level, so it will turn up for all default log levels.
        Logger appender1 = vlcLogger;
        Logger appender2 = vlcStackLogger;

        // Get the context names, and include the stack trace in the attributes.
        // Remove the stack trace attribute when instantiating the AttrListWrapper
        // though, as it's logged separately.
        // get array of required attribute names; need a separate array for a particular AttrListWrapper
        final long[] startNanosHolder = new long[1];
        boolean stackTraceFilled;
        {
            // Any extended array comes back through the reference; the
            // contextLoggerOutputAttributes field itself is not reassigned here.
            AtomicReference<String[]> attrArrayRef = new AtomicReference<String[]>(contextLoggerOutputAttributes);
            stackTraceFilled = MBeanUtilities.insertEntryIfNotPresent(attrArrayRef, "StackTrace");
            String[] fullAttrNames = attrArrayRef.get();

            // The filter also records in startNanosHolder the oldest start time among all
            // incomplete contexts, accepted or not, for the scheduling step below.
            AttributeList[] attrArray =
                getActiveContextAttributes(fullAttrNames,
                                           new GetOldestStartNanosFilter(getVeryLongContextTimeThreshold(), startNanosHolder));
            for (final AttributeList attrList : attrArray) {
                String[] stackTraceStack = (String[]) (stackTraceFilled ? null :
                                                       MBeanUtilities.removeAttribute(attrList, "StackTrace"));
                AttributeListWrapper logData = AttributeListWrapper.newInstance(attrList);
                setUpContextLogData(logData);
                final String className = loggerClassname;
                appender1.callAppenders(new LoggingEvent(className, appender1, Level.WARN, logData, null));
                if (stackTraceStack != null)
                    appender2.callAppenders(new LoggingEvent(className, appender2, Level.WARN,
                                                             MBeanUtilities.getStringArrayAsMultilineString(stackTraceStack),
                                                             null));
            }
            // Only a runnable the checker still reports as current reschedules, and the check runs
            // under the checker's lock, which the synchronized setters also hold.
            synchronized (veryLongContextCheckerTask) {
                if (veryLongContextCheckerTask.isCurrentRunnable(myTask)) {
                    if (attrArray.length > 0) {
                        // When very long contexts were found, the next check comes one interval
                        // later, so they are logged again every interval while they run.
                        veryLongContextCheckerTask.scheduleNextRun(myTask,
                                                                   getVeryLongContextTimeCheckIntervalSeconds(),
                                                                   TimeUnit.SECONDS);
                    }
                    else {
                        // With none found, the next check waits until the oldest incomplete
                        // context could reach the threshold, plus 90 ms, but never less than one
                        // interval. With threshold 120 s, oldest context 100 s old and interval 10
                        // s, that is 120 - 100 + 0.09 = 20.09 s. With no contexts the holder keeps
                        // the filter's creation time, giving about 120.09 s.
                        final long delayNanos =
                                Math.max(Math.round(getVeryLongContextTimeThreshold() * NANOSECONDS_PER_SECOND) -
                                         (System.nanoTime() - startNanosHolder[0]) +
                                         EXTRA_DELAY_NANOS,
                                         TimeUnit.SECONDS.toNanos(getVeryLongContextTimeCheckIntervalSeconds()));
                        veryLongContextCheckerTask.scheduleNextRun(myTask,
                                                                   delayNanos,
                                                                   TimeUnit.NANOSECONDS);
                    }
                }
            }
        }
    }

    /**
     * Records contexts' start times while filtering by elapsed time.
     */
    private static final class GetOldestStartNanosFilter implements MethodContextMBeanFilter {
        private final long elapsedNanosThreshold;
        private final long[] oldestStartNanosHolder;

        GetOldestStartNanosFilter(double elapsedTimeThresholdSeconds, long[] startNanosHolder) {
            // The threshold is converted to nanoseconds once, so 120.0 s becomes 120,000,000,000.
            this.elapsedNanosThreshold =
                Math.round(elapsedTimeThresholdSeconds * NANOSECONDS_PER_SECOND);
            this.oldestStartNanosHolder = startNanosHolder;
            // The holder starts at the current nanoTime, so with no contexts the oldest start is
            // now.
            this.oldestStartNanosHolder[0] = System.nanoTime();
        }

        /**
         * Called once per incomplete context; it tracks the smallest start time whether or not the
         * context passes, and accepts elapsed times at or above the threshold.
         */
        public boolean accept(MethodContextMBean mc) {
            final MethodContext.MBean mb = (MethodContext.MBean) mc;
            final long startNanos = mb.getStartNanos();

            if (startNanos < oldestStartNanosHolder[0])
                oldestStartNanosHolder[0] = startNanos;

            return (mb.getElapsedTotalNanos() >= elapsedNanosThreshold);
        }
    }

    //////////////////////////////////
    ////// NOTIFICATION INFO /////////
    //////////////////////////////////

    private void sendMaxAveActiveContextThresholdNotification(double aveActiveContexts) {
        // The average is attached as Double user data as well as formatted into the message text.
        Notification maxAcNotification =
            new Notification(MAX_ACTIVE_CONTEXTS_NOTIF_TYPE,
                             getObjectName(),
                             MBeanUtilities.getNotificationSequenceNumber(),
                             MBeanUtilities.formatMessage(RESOURCE.getString("15"), new Object[] {Double.valueOf(aveActiveContexts)}));
        maxAcNotification.setUserData(Double.valueOf(aveActiveContexts));
        notificationEmitter.sendNotification(maxAcNotification);
    }

    /**
     * Listener management is delegated to the NotificationBroadcasterSupport field that also sends
     * this bean's notifications.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
                                        Object handback) throws IllegalArgumentException {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public MBeanNotificationInfo[] getNotificationInfo() { return NOTIF_INFO; }

    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    ///////////////////////////////////////////
    /////// OVERRIDES OF MBeanSupport METHODS //
    ///////////////////////////////////////////

    protected @Override void onStart() {
        // The superclass starts first, then GC baiting (only with a positive heap threshold), the
        // very-long checker and the sampler; the monitor is handed to MethodContext last, after
        // its tasks have been started.
        super.onStart();
        if (shouldBaitGC()) {
            startBaiting();
        }
        veryLongContextCheckerTask.start();
        samplingTask.start();
        // Tell the MethodContext class about this monitor.
        MethodContext.setMonitor(this);
    }

    protected @Override void onStop() {
        // Reverse of onStart: detach from MethodContext first, then stop the tasks and the baiting
        // thread, release captured sets, and stop the superclass last.
        MethodContext.setMonitor(null);
        samplingTask.stop();
        veryLongContextCheckerTask.stop();
        stopBaiting();
        releaseCapturedContexts();
        super.onStop();
    }

    ////////////////////////////////
    ///////// PRIVATE METHODS //////
    ////////////////////////////////

    private boolean shouldBaitGC() { return (minAvailableHeapThreshold > 0); }

    /**
     * Available heap is the maximum minus the memory in use, where in use is committed minus free:
     * max 4096 MB, committed 2048 MB and free 512 MB give 4096 - 1536 = 2560 MB.
     */
    private static long getAvailableHeap() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Does nothing before the monitor is started or while a thread already exists; onStart calls
     * it again once the monitor is started.
     */
    private synchronized void startBaiting() {
        if (isStarted() && gcBaitingThread == null) {
            gcBaitingThread = new Thread(new GCBaiter(), "MethodContextMonitor GC Baiter");
            // Daemon, so the baiter doesn't keep the JVM alive.
            gcBaitingThread.setDaemon(true);
            gcBaitingThread.start();
        }
    }

    /**
     * The interrupt makes the baiter's blocking remove() throw InterruptedException, which ends
     * its run. The field is cleared so a later startBaiting creates a new thread.
     */
    private synchronized void stopBaiting() {
        if (gcBaitingThread != null) {
            gcBaitingThread.interrupt();
            gcBaitingThread = null;
        }
    }

    /**
     * Chooses by first match: RMI calls, then contexts with an ie context, then servlet requests,
     * then everything else. An RMI call that also carries a servlet request id therefore goes to
     * the RMI logger.
     */
    Logger getAppropLogger(MethodContext context) {
        if (context.mbean.isRMICall())
            return rmiContextLogger;
        else if (context.ieContext != null)
            return ieContextLogger;
        else if (context.servletRequestId != null)
            return servletRequestContextLogger;
        else
            return otherContextLogger;
    }

    /////////////////////////////////
    ////////// PRIVATE FIELDS ///////
    /////////////////////////////////

    private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
    private final Logger contextLogger;
    private final Logger lowMemoryGcLogger;
    private final Logger lowMemoryInterruptLogger;
    private final Logger rmiContextLogger;
    private final Logger servletRequestContextLogger;
    private final Logger ieContextLogger;
    private final Logger otherContextLogger;
    private final Logger vlcLogger;
    private final Logger vlcStackLogger;
    private final Logger activeContextLogger;
    private final Logger rawStatisticsLogger;

    private final PeriodicTaskSupport recentStatisticsTask;
    private final PeriodicTaskSupport summaryStatisticsTask;
    private final PeriodicTaskSupport samplingTask;
    private final VeryLongContextChecker veryLongContextCheckerTask;
    private final Map<Long,ObjectName> contextCaptureSets;
    private final AtomicLong captureContextsSoFar;
    private final BaselineContextDataAccessor baselineDataAccessor;

    // Contains accumulated statistics, not data just for different intervals.
    // Need to use synchronized(OVERALL_STATISTICS_LOCK) {...} when using these fields.
    final Object OVERALL_STATISTICS_LOCK;
    long totalCompletedContexts;
    /**
     * The subset of completed contexts that were RMI calls or servlet requests.
     */
    long totalFgContexts;
    long totalErrorCount;
    long totalRedirectCount;
    /**
     * Sum of the elapsed nanoseconds of completed contexts only; time of active contexts comes
     * from MethodContext's active-context data instead.
     */
    long totalContextNanos;
    long totalContextCpuNanos;
    long totalContextUserNanos;
    long totalWaitedCount;
    /**
     * Waited and blocked times are kept in milliseconds, unlike the nanosecond JDBC, JNDI and
     * cache totals.
     */
    long totalWaitedMillis;
    long totalBlockedCount;
    long totalBlockedMillis;
    long totalCacheCalls;
    long totalCacheNanos;
    long totalJNDICalls;
    long totalFgJNDICalls;
    long totalJNDINanos;
    long totalJDBCCalls;
    long totalFgJDBCCalls;
    long totalJDBCNanos;
    long totalJDBCWaitNanos;

    private String[] contextLoggerOutputAttributes;
    private boolean contextLoggerUseShortFormat;
    private boolean contextLoggerMultiLineFormat;
    private String contextLoggerSeparatorString;
    private String contextLoggerFormatString;

    /**
     * Baselines of the recent and summary intervals, replaced through their accessors'
     * setBaselineData. Between replacements, contexts raise their maxima in place.
     */
    BaselineContextData recentBaselineData;
    BaselineContextData summaryBaselineData;
    /**
     * Main baseline, replaced through BaselineContextDataAccessor.
     */
    volatile BaselineContextData baselineData;

    // used to set WARN log level if average active contexts exceeds this number
    volatile int maxAverageActiveContextsThreshold;

    //////////////////
    // CONTEXT INFO //
    //////////////////

    private static final double DEFAULT_CONTEXT_TIME_WARN_THRESHOLD_SECS = 8.;
    private volatile double contextTimeWarnThreshold;
    private volatile long contextTimeWarnThresholdNanos;
    /**
     * Defaults to false, so per-context MBeans are not registered until this is enabled.
     */
    private volatile boolean contextRegistrationEnabled;
    boolean processCpuTimeMonitoringEnabled;

    // Used to hold the minimum amount of available heap memory
    // (in bytes) to maintain, possibly by interrupting/closing
    // some memory-intensive method contexts.
    private volatile long minAvailableHeapThreshold;
    // Used to attempt to free up a "large" result set, associated
    // with a context ID, if MinAvailableHeapThreshold is exceeded.
    // It is used to hold a minimum result set size, in bytes,
    // below which no context should be interrupted for having a
    // large result set.
    private volatile long largeResultSetThreshold;
    /**
     * Non-null from startBaiting until stopBaiting; both read and write it under
     * synchronized(this).
     */
    private volatile Thread gcBaitingThread;
    /**
     * Slack added to the computed wait in checkForVeryLongContexts, so that run comes just after
     * the oldest context would reach the threshold.
     */
    private static final long EXTRA_DELAY_NANOS = (9L * (10L * TimeUnit.MILLISECONDS.toNanos(1L))); /* 90 ms */
    private boolean useThreadAllocationData;

    /**
     * Stylesheet passed to the dumper by emailActiveContexts; null until set.
     */
    private String contextXsltStylesheet;
}
