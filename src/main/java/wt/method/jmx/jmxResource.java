package wt.method.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.method.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle {

	//@formatter:off
	@RBEntry("Overall aggregate method context statistics")
	public static final String OVERALL_DATA_DESCR = "1";

	@RBEntry("Method context target class")
	public static final String TARGET_CLASS_DESCR = "2";

	@RBEntry("Method context target method")
	public static final String TARGET_METHOD_DESCR = "3";

	@RBEntry("Data for one histogram bucket")
	public static final String HISTO_BUCKET_DATA_TYPE_DESCR = "4";

	@RBEntry("Method context histogram data")
	public static final String HISTOGRAM_DATA_DESCR = "5";

	@RBEntry("Method context statistics data")
	public static final String STATS_DATA_TYPE_DESCR = "6";

	@RBEntry("Start time: {0,date} {0,time,full}")
	public static final String START_TIME_MSG = "7";

	@RBEntry("End time: {0,date} {0,time,full}")
	public static final String END_TIME_MSG = "8";

	@RBEntry("Elapsed seconds: {0,number,0.0#####}")
	public static final String ELAPSED_SECONDS_MSG = "9";

	@RBEntry("Overall aggregate statistics")
	public static final String OVERALL_AGG_STATS = "10";

	@RBEntry("Completed contexts: {0,number}")
	public static final String COMPL_CONTEXTS_MSG = "11";

	@RBEntry("Errors: {0,number}")
	public static final String ERRORS_MSG = "12";

	@RBEntry("Redirects: {0,number}")
	public static final String REDIRECTS_MSG = "13";

	@RBEntry("Average context seconds: {0,number,0.0#####}")
	public static final String AVG_CONTEXT_SECONDS_MSG = "14";

	@RBEntry("Maximum context seconds: {0,number,0.0#####}")
	public static final String MAX_CONTEXT_SECONDS_MSG = "15";

	@RBEntry("Average CPU seconds: {0,number,0.0#####}")
	public static final String AVG_CPU_SECONDS_MSG = "16";

	@RBEntry("Average user seconds: {0,number,0.0#####}")
	public static final String AVG_USER_SECONDS_MSG = "17";

	@RBEntry("% time in JDBC: {0}")
	public static final String PERC_TIME_IN_JDBC_MSG = "18";

	@RBEntry("% time in JDBC connection wait: {0}")
	public static final String PERC_TIME_IN_JDBC_CONN_WAIT_MSG = "19";

	@RBEntry("% time in JNDI: {0}")
	public static final String PERC_TIME_IN_JNDI_MSG = "20";

	@RBEntry("Other contexts")
	public static final String OTHER_CONTEXTS = "21";

	@RBEntry("% time in remote caching: {0}")
	public static final String PERC_TIME_IN_REMOTE_CACHING_MSG = "22";

	@RBEntry("% time in BLOCKED state (0 if not applicable): {0}")
	public static final String PERC_TIME_BLOCKED_MSG = "23";

	@RBEntry("% time in WAITING or TIMED_WAITING state (0 if not applicable): {0}")
	public static final String PERC_TIME_WAITED_MSG = "24";

	@RBEntry("Notification that the method server is fully started and ready for use")
	public static final String METHOD_SERVER_READY_NOTIF_DESCR = "25";

	@RBEntry("Method server ready: {0}")
	public static final String METHOD_SERVER_READY_NOTIF_MSG = "26";
	//@formatter:on
}
