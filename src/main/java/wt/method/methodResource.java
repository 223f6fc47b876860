package wt.method;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.method.methodResource")
public final class methodResource extends WTListResourceBundle {
    @RBEntry("Nested exception {0}")
    public static final String NESTED_EXCEPTION = "0";

    @RBEntry("No active method context")
    public static final String NO_METHOD_CONTEXT = "1";

    @RBEntry("Unable to instantiate POM handler")
    public static final String NO_INSTANTIATE_POM_HANDLER = "2";

    @RBEntry("Interrupt access denied")
    public static final String INTERRUPT_ACCESS_DENIED = "3";

    @RBEntry("Calling thread interrupted")
    public static final String CALL_THREAD_INTERRUPT = "4";

    @RBEntry("{0} does not implement wt.method.RemoteAccess")
    public static final String NO_REMOTE_ACCESS_IMPLEMENT = "5";

    @RBEntry("Access denied")
    public static final String ACCESS_DENIED = "6";

    @RBEntry("Method failed")
    public static final String METHOD_FAILED = "7";

    @RBEntry("Invocation failed")
    public static final String INVOCATION_FAILED = "8";

    @RBEntry("Server exception")
    public static final String SERVER_EXCEPTION = "9";

    @RBEntry("Unable to invoke remote method")
    public static final String NO_INVOKE_REMOTE_METHOD = "10";

    @RBEntry("Unable to get method server information")
    public static final String UNABLE_GET_SERVER_INFO = "11";

    @RBEntry("Unable to locate method server")
    public static final String CANNOT_LOCATE_METHOD_SERVER = "12";

    @RBEntry("Ping failed")
    public static final String PING_FAILED = "13";

    @RBEntry("Maximum active method contexts threshold exceeded")
    public static final String METHOD_CONTEXT_MONITOR_NOTIF_INFO_DESCRIPTION = "14";

    @RBEntry("Average active method contexts threshold exceeded; average active contexts: {0,number,0.####}")
    public static final String AVG_ACTIVE_CTXS_TE_NOTIF_MSG = "15";

    @RBEntry("Cannot capture method contexts while MethodContextMonitorMBean is stopped or stopping")
    public static final String CANNOT_CAPTURE_CONTEXTS_WHILE_NOT_STARTED = "16";

    @RBEntry("Method context statistics data")
    public static final String CONTEXT_STATS_DATA_TYPE_DESCR = "17";

    @RBEntry("Active method contexts at start of measurement interval")
    public static final String ACT_CTXTS_START_ITEM_DESCR = "18";

    @RBEntry("Active method contexts at end of measurement interval")
    public static final String ACT_CTXTS_END_ITEM_DESCR = "19";

    @RBEntry("Average active method contexts during measurement interval")
    public static final String ACT_CTXTS_AVG_ITEM_DESCR = "20";

    @RBEntry("Maximum number of active method contexts during measurement interval")
    public static final String ACT_CTXTS_MAX_ITEM_DESCR = "21";

    @RBEntry("Number of method contexts completed during measurement interval")
    public static final String COMPLETED_CTXTS_ITEM_DESCR = "22";

    @RBEntry("Number of method contexts that resulted in errors during measurement interval")
    public static final String ERROR_COUNT_ITEM_DESCR = "23";

    @RBEntry("Method contexts per second during measurement interval")
    public static final String CTXTS_PER_SEC_ITEM_DESCR = "24";

    @RBEntry("Average method context duration in seconds during measurement interval")
    public static final String CTXT_SECS_AVG_ITEM_DESCR = "25";

    @RBEntry("Maximum method context duration in seconds during measurement interval")
    public static final String CTXT_SECS_MAX_ITEM_DESCR = "26";

    @RBEntry("Average total CPU time in seconds consumed per method context during measurement interval")
    public static final String CTXT_CPU_SECS_AVG_ITEM_DESCR = "27";

    @RBEntry("Average user CPU time in seconds consumed per method context during measurement interval")
    public static final String CTXT_USER_SECS_AVG_ITEM_DESCR = "28";

    @RBEntry("Average number of JDBC calls per method context during measurement interval")
    public static final String AVG_JDBC_CALLS_PER_CTXT_ITEM_DESCR = "29";

    @RBEntry("Average number of JNDI calls per method context during measurement interval")
    public static final String AVG_JNDI_CALLS_PER_CTXT_ITEM_DESCR = "30";

    @RBEntry("Percentage of overall method context time spent in JDBC calls during measurement interval")
    public static final String PERC_CTXT_TIME_IN_JDBC_ITEM_DESCR = "31";

    @RBEntry("Percentage of overall method context time spent in JNDI calls during measurement interval")
    public static final String PERC_CTXT_TIME_IN_JNDI_ITEM_DESCR = "32";

    @RBEntry("Raw method context monitoring data")
    public static final String CONTEXT_RAW_DATA_TYPE_DESCR = "33";

    @RBEntry("Time at which the data was obtained, measured in milliseconds since January 1, 1970, 00:00:00 GMT (as for java.util.Date)")
    public static final String TIME_MILLIS_ITEM_DESCR = "34";

    @RBEntry("Total duration of all method contexts in this process")
    public static final String TOTAL_ACTIVE_CTXT_SECS_ITEM_DESCR = "35";

    @RBEntry("Total number of completed method contexts in this process")
    public static final String TOTAL_COMPLETED_CTXTS_ITEM_DESCR = "36";

    @RBEntry("Total number of method contexts in this process that resulted in errors")
    public static final String TOTAL_ERROR_COUNT_ITEM_DESCR = "37";

    @RBEntry("Total CPU consumed by completed method contexts in this process")
    public static final String TOTAL_CTXT_CPU_SECS_ITEM_DESCR = "38";

    @RBEntry("Total duration of all completed method contexts in this process")
    public static final String TOTAL_CTXT_SECS_ITEM_DESCR = "39";

    @RBEntry("Total user CPU consumed by completed method contexts in this process")
    public static final String TOTAL_CTXT_USER_SECS_ITEM_DESCR = "40";

    @RBEntry("Total number of JDBC calls made by method contexts in this process")
    public static final String TOTAL_JDBC_CALLS_ITEM_DESCR = "41";

    @RBEntry("Total time spent in JDBC by method contexts in this process")
    public static final String TOTAL_JDBC_SECS_ITEM_DESCR = "42";

    @RBEntry("Total number of JNDI calls made by method contexts in this process")
    public static final String TOTAL_JNDI_CALLS_ITEM_DESCR = "43";

    @RBEntry("Total time spent in JNDI by method contexts in this process")
    public static final String TOTAL_JNDI_SECS_ITEM_DESCR = "44";

    @RBEntry("Total time contexts in this process spent waiting to obtain JDBC connections")
    public static final String TOTAL_JDBC_WAIT_SECS_ITEM_DESCR = "45";

    @RBEntry("Percentage of overall method context time spent waiting to obtain JDBC connections during measurement interval")
    public static final String PERC_CTXT_TIME_IN_JDBC_WAIT_ITEM_DESCR = "46";

    @RBEntry("Average time per method context spent waiting for JDBC connections during measurement interval")
    public static final String CTXT_JDBC_WAIT_SECS_AVG_ITEM_DESCR = "47";

    @RBEntry("Number of method contexts redirected to other method servers during measurement interval")
    public static final String REDIRECT_COUNT_ITEM_DESCR = "48";

    @RBEntry("Total number of redirected method contexts in this process")
    public static final String TOTAL_REDIRECT_COUNT_ITEM_DESCR = "49";

    @RBEntry("Time at which the data was obtained, measured in nanoseconds (per System.nanoTime())")
    public static final String TIME_NANOS_ITEM_DESCR = "50";

    @RBEntry("Total number of foreground JDBC calls made by method contexts in this process")
    public static final String TOTAL_FG_JDBC_CALLS_ITEM_DESCR = "51";

    @RBEntry("Total number of foreground JNDI calls made by method contexts in this process")
    public static final String TOTAL_FG_JNDI_CALLS_ITEM_DESCR = "52";

    @RBEntry("Total number of completed foreground method contexts in this process")
    public static final String TOTAL_FG_CTXTS_ITEM_DESCR = "53";

    @RBEntry("Average number of remote cache calls per method context during measurement interval")
    public static final String AVG_CACHE_CALLS_PER_CTXT_ITEM_DESCR = "54";

    @RBEntry("Percentage of overall method context time spent in remote cache calls during measurement interval")
    public static final String PERC_CTXT_TIME_IN_CACHE_CALLS_ITEM_DESCR = "55";

    @RBEntry("Total number of remote cache calls made by method contexts in this process")
    public static final String TOTAL_CACHE_CALLS_ITEM_DESCR = "56";

    @RBEntry("Total time spent in remote cache calls by method contexts in this process")
    public static final String TOTAL_CACHE_SECS_ITEM_DESCR = "57";

    @RBEntry("Remote cache call data for a specific cache and operation")
    public static final String REMOTE_CACHE_DATA_ENTRY_TYPE_DESCR = "58";

    @RBEntry("Remote cache server name")
    public static final String REMOTE_CACHE_CACHE_NAME_ITEM_DESCR = "59";

    @RBEntry("Remote cache operation name")
    public static final String REMOTE_CACHE_OPER_NAME_ITEM_DESCR = "60";

    @RBEntry("Number of remote cache calls")
    public static final String REMOTE_CACHE_CALLS_ITEM_DESCR = "61";

    @RBEntry("Elapsed time of remote cache calls (seconds)")
    public static final String REMOTE_CACHE_ELAPSED_SECS_ITEM_DESCR = "62";

    @RBEntry("Remote cache call data")
    public static final String REMOTE_CACHE_DATA_TYPE_DESCR = "63";

    @RBEntry("Total number of times context threads were in the BLOCKED state")
    public static final String TOTAL_BLOCKED_COUNT_ITEM_DESCR = "64";

    @RBEntry("Total seconds context threads spent in the BLOCKED state; 0 if thread contention monitoring is not enabled")
    public static final String TOTAL_BLOCKED_SECONDS_ITEM_DESCR = "65";

    @RBEntry("Total number of times context threads were in the WAITING or TIMED_WAITING state")
    public static final String TOTAL_WAITED_COUNT_ITEM_DESCR = "66";

    @RBEntry("Total seconds context threads spent in the WAITING or TIMED_WAITING state; 0 if thread contention monitoring is not enabled")
    public static final String TOTAL_WAITED_SECONDS_ITEM_DESCR = "67";

    @RBEntry("Percentage of context time spent in the BLOCKED state; 0 if thread contention monitoring is not enabled")
    public static final String PERC_CTXT_TIME_BLOCKED_ITEM_DESCR = "68";

    @RBEntry("Percentage of context time spent in the WAITING or TIMED_WAITING state; 0 if thread contention monitoring is not enabled")
    public static final String PERC_CTXT_TIME_WAITED_ITEM_DESCR = "69";

    @RBEntry("Average number of times a context was in the BLOCKED state (per context)")
    public static final String AVG_BLOCKED_COUNT_PER_CTXT_ITEM_DESCR = "70";

    @RBEntry("Average number of times a context was in the WAITING or TIMED_WAITING state (per context)")
    public static final String AVG_WAITED_COUNT_PER_CTXT_ITEM_DESCR = "71";
}
