package wt.fc.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fc.jmx.fcJmxResource")
public final class fcJmxResource extends WTListResourceBundle {

	//@formatter:off
	@RBEntry("Notification sent when an SQL statement runs longer than the threshold")
	public static final String LONG_SQL_NOTIF_DESCR = "2";

	@RBEntry("Long-running SQL statement: started {0}, still running at {1}")
	public static final String LONG_SQL_MSG = "3";

	@RBEntry("Long-running SQL statement in database session {0}: started {1}, still running at {2}")
	public static final String LONG_SQL_SESSION_MSG = "4";

	@RBEntry("Usage data for one SQL statement")
	public static final String SQL_USAGE_DESCR = "5";

	@RBEntry("SQL statement")
	public static final String SQL_STATEMENT_DESCR = "6";

	@RBEntry("Seconds spent executing the statement")
	public static final String EXECUTION_SECONDS_DESCR = "7";

	@RBEntry("Number of executions of the statement")
	public static final String EXECUTION_CALLS_DESCR = "8";

	@RBEntry("Stack trace of a call of the statement")
	public static final String STACK_TRACE_DESCR = "9";

	@RBEntry("The number of top statements to report must be greater than zero")
	public static final String TOP_STATEMENTS_INVALID = "10";

	@RBEntry("SQL statement usage over an interval")
	public static final String INTERVAL_STATS_DESCR = "11";

	@RBEntry("Start of the interval")
	public static final String START_TIME_DESCR = "12";

	@RBEntry("End of the interval")
	public static final String END_TIME_DESCR = "13";

	@RBEntry("Servlet request id of the traced call")
	public static final String SERVLET_REQUEST_ID_DESCR = "14";

	@RBEntry("Method context id of the traced call")
	public static final String METHOD_CONTEXT_ID_DESCR = "15";

	@RBEntry("JDBC database session id of the traced call")
	public static final String JDBC_SESSION_ID_DESCR = "16";

	@RBEntry("Seconds spent preparing the statement")
	public static final String PREPARATION_SECONDS_DESCR = "17";

	@RBEntry("Number of preparations of the statement")
	public static final String PREPARATION_CALLS_DESCR = "18";

	@RBEntry("Total seconds spent in the statement")
	public static final String TOTAL_SECONDS_DESCR = "19";

	@RBEntry("Total number of calls of the statement")
	public static final String TOTAL_CALLS_DESCR = "20";

	@RBEntry("Bind parameters of the traced call")
	public static final String BIND_PARAMETERS_DESCR = "21";
	//@formatter:on
}
