/*
 * Exposes the SQL statement timing statistics gathered by TopSQLTraceTimingLogger as a JMX MBean
 * that reports, logs, emails and resets them. Each reader first takes a snapshot with getData,
 * either of everything or filtered by a regular expression. It then sorts the snapshot with
 * MaxTotalTimeComparator so the costliest statements come first, and either converts it to open
 * data, renders a text report, or sends attribute-list events to separate log4j loggers. A
 * periodic background task logs the interval's top statements and resets the counters. Manual
 * resets pause that task while holding its monitor. Most threshold attributes read and write
 * static fields of TopSQLTraceTimingLogger, so they apply process-wide, while the report count and
 * the minimum reporting time belong to this instance.
 */
package wt.fc.jmx;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.fc.jmx.TopSQLTraceTimingLogger.CallData;
import wt.fc.jmx.TopSQLTraceTimingLogger.CallDataFilter;
import wt.fc.jmx.TopSQLTraceTimingLogger.StackInfo;
import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Emailer;
import wt.log4j.LogR;

final class TopSQLMonitor extends SelfAwareMBean implements TopSQLMonitorMBean {

	TopSQLMonitor() {

		super(TopSQLMonitorMBean.class, false);
	}

   /* <code>
	 * Returns the desired MBean object name suffix entries.
	 */

	public String[][] getObjectNameSuffix() {

		// Returns the shared static array itself, so callers see the same two key/value pairs on
		// every call.
		return OBJECT_NAME_SUFFIX;
	}

	/* <code>
	 * Supplies the open type of the TopSQLData attribute.
	 */

	@Override
	protected MBeanInfo createMBeanInfo(final MBeanInfo mbi0) {

		// The generic MBean info cannot describe the TopSQLData attribute's composite structure,
		// so only that attribute's type is replaced with INTERVAL_STATS_TYPE.
		return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(mbi0),
										Collections
											.singletonMap(	"TopSQLData",
															INTERVAL_STATS_TYPE));

	} // end createMBeanInfo(MBeanInfo)

	@Override
	public int getNumberOfTopStatementsToReport() {

		return this.numberOfTopStatementsToReport;
	}

	@Override
	public void setNumberOfTopStatementsToReport(	final int numberOfTopStatementsToReport) {

		// Zero and negative counts are rejected before the field changes, so every report keeps at
		// least one row.
		if (numberOfTopStatementsToReport <= 0)

			throw new IllegalArgumentException(RB.getString("10"));

		this.numberOfTopStatementsToReport = numberOfTopStatementsToReport;

	} // end setNumberOfTopStatementsToReport(int)

	@Override
	public double getMinTotalElapsedSecondsToReport() {

		// Stored in nanoseconds; the default of NANOS_PER_SECOND reads back as 1.0.
		return (double) this.minTotalElapsedNanosToReport / NANOS_PER_SECOND;
	}

	@Override
	public void setMinTotalElapsedSecondsToReport(final double seconds) {

		// Rounds to whole nanoseconds, so 0.25 becomes 250,000,000. No range check is applied, and
		// a negative value means no statement is ever under the minimum.
		this.minTotalElapsedNanosToReport =
			Math.round((double) NANOS_PER_SECOND * seconds);

	} // end setMinTotalElapsedSecondsToReport(double)

	@Override
	public int getTrackingIntervalSeconds() {

		// The interval lives in the background task, so a change affects how often
		// internalLogAndReset(false) runs.
		return this.bgTask.getTaskIntervalSeconds();
	}

	@Override
	public void setTrackingIntervalSeconds(final int seconds) {

		this.bgTask.setTaskIntervalSeconds(seconds);
	}

	@Override
	public int getMaxUnderThresholdStatementsToTrack() {

		// This and the following threshold accessors read and write static fields of the
		// collector, so the values are shared by every instance and take effect on later
		// collection.
		return TopSQLTraceTimingLogger.maxUnderThresholdEntries;
	}

	@Override
	public void setMaxUnderThresholdStatementsToTrack(final int max) {

		TopSQLTraceTimingLogger.maxUnderThresholdEntries = max;
	}

	@Override
	public long getCallCountThreshold() {

		return TopSQLTraceTimingLogger.callCountThreshold;
	}

	@Override
	public void setCallCountThreshold(final long threshold) {

		TopSQLTraceTimingLogger.callCountThreshold = threshold;
	}

	@Override
	public double getElapsedSecondsThreshold() {

		return (double) TopSQLTraceTimingLogger.elapsedNanoThreshold / NANOS_PER_SECOND;
	}

	@Override
	public void setElapsedSecondsThreshold(final double threshold) {

		// Seconds are converted to nanoseconds with rounding, the same way as
		// setMinTotalElapsedSecondsToReport.
		TopSQLTraceTimingLogger.elapsedNanoThreshold =
			Math.round((double) NANOS_PER_SECOND * threshold);
	}

	@Override
	public double getTotalElapsedSecondsThreshold() {

		return (double) TopSQLTraceTimingLogger.totalElapsedNanoThreshold / NANOS_PER_SECOND;
	}

	@Override
	public void setTotalElapsedSecondsThreshold(final double threshold) {

		TopSQLTraceTimingLogger.totalElapsedNanoThreshold =
			Math.round((double) NANOS_PER_SECOND * threshold);
	}

	@Override
	public double getPercentTotalElapsedTimeThreshold() {

		// The collector keeps a fraction; a stored 0.05 is reported as 5.0 percent.
		return 100.0D * TopSQLTraceTimingLogger.fractionOfTotalNanos;
	}

	@Override
	public void setPercentTotalElapsedTimeThreshold(final double threshold) {

		// The reverse conversion: an input of 5 is stored as the fraction 0.05.
		TopSQLTraceTimingLogger.fractionOfTotalNanos = threshold / 100.0D;
	}

	@Override
	public CompositeData getTopSQLData() throws OpenDataException {

		// getData fills this two-element array with the snapshot's start and end times in
		// milliseconds, which are later wrapped in Date objects.
		final long[] startAndEndTimes = new long[2];
		final List<CallData> callData =
			TopSQLTraceTimingLogger.getData(null, startAndEndTimes);

		// Sorting before truncation in getOpenData makes the first N rows the N largest by total
		// time.
		Collections.sort(callData, new MaxTotalTimeComparator());

		return getOpenData(	callData,
							this.numberOfTopStatementsToReport,
							startAndEndTimes	);
	}

	@Override
	public CompositeData getMatchingSQLData(final String sqlStatementRegExp)
		throws OpenDataException {

		final long[] startAndEndTimes = new long[2];
		final List<CallData> callData =
			getMatchingSQLItems(sqlStatementRegExp, startAndEndTimes);

		Collections.sort(callData, new MaxTotalTimeComparator());

		// Matching results are not truncated; every statement that matched is returned.
		return getOpenData(callData, Integer.MAX_VALUE, startAndEndTimes);
	}

	@Override
	public void emailMatchingSQLData(String sqlStatementRegExp, String to,
										String subject) throws IOException {

		// A null cleanup result, or the literal text "String", is replaced by a fixed default
		// subject on the lines below.
		subject = MBeanUtilities.cleanupString(subject, null);

		if (subject == null)

			subject = "Matching SQL Data";
		else
			if ("String".equals(subject))

				subject = "Matching SQL Data";

		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);

		pw.println("Matching SQL Data");

		pw.print("Matching Expression: ");
		pw.println(sqlStatementRegExp);

		final long[] startAndEndTimes = new long[2];
		// An invalid regular expression throws here from Pattern.compile, before any email is
		// sent.
		final List<CallData> callData =
			getMatchingSQLItems(sqlStatementRegExp, startAndEndTimes);

		Collections.sort(callData, new MaxTotalTimeComparator());

		pw.print("Interval Start: ");
		pw.println(
			MBeanUtilities.renderAsTimestampPlusTimeZone(new Date(startAndEndTimes[0]))	);

		pw.print("Interval End: ");
		pw.println(
			MBeanUtilities.renderAsTimestampPlusTimeZone(new Date(startAndEndTimes[1]))	);

		pw.print("Number of Matching SQL Statements: ");
		pw.println(callData.size());

		pw.println();
		pw.println();

		int rank = 0;

		// Each block reports a rank starting at 1. Execution figures are total minus preparation,
		// so 5 total seconds with 1 preparation second prints 4 execution seconds.
		for (CallData cd : callData) {

			++rank;

			pw.print("Rank: ");
			pw.println(rank);

			pw.print("Total Seconds: ");
			pw.println((double) cd.totalNanos / NANOS_PER_SECOND);

			pw.print("Total Calls: ");
			pw.println(cd.totalCalls);

			pw.print("Execution Seconds: ");
			pw.println((double) (cd.totalNanos - cd.preparationNanos) /
												NANOS_PER_SECOND);

			pw.print("Execution Calls: ");
			pw.println(cd.totalCalls - cd.preparationCalls);

			pw.print("Preparation Seconds: ");
			pw.println((double) cd.preparationNanos / NANOS_PER_SECOND);

			pw.print("Preparation Calls: ");
			pw.println(cd.preparationCalls);

			pw.print("SQL Statement: ");
			pw.println(cd.sqlString);

			final StackInfo si = cd.getStackInfo();

			if (si != null) {

				pw.println();

				pw.print("Bind Parameters: ");
				// The stack fields may be null, so they print as empty text instead of the word
				// null.
				pw.println(asNonNull(si.bindParameters));

				pw.print("Servlet Request Id: ");
				pw.println(asNonNull(si.servletRequestId));

				pw.print("Method Context Id: ");
				pw.println(asNonNull(si.methodContextId));

				pw.print("JDBC Session Id: ");
				pw.println(asNonNull(si.jdbcSessionId));

				pw.println();

				// Each stack element is printed on its own line after a blank line.
				for (String stackElement : si.stackTrace)

					pw.println(stackElement);
			}

			pw.println();
			pw.println();
		}

		final String text;

		text = sw.toString();

		/*** end of building the email's text ***/

		Emailer.getInstance(this, true)
			.sendEmailToAddressesOrList(to, subject,
										new Emailer.SimpleTextProvider(text));

	} // end emailMatchingSQLData(String, String, String)

	/**
	 * Maps null to the empty string for the plain-text report.
	 */
	private static String asNonNull(final String s) {

		return (s == null) ? "" : s;
	}

	@Override
	public void logTopSQLData() {

		final long[] startAndEndTimes = new long[2];
		final List<CallData> callData =
			TopSQLTraceTimingLogger.getData(null, startAndEndTimes);

		Collections.sort(callData, new MaxTotalTimeComparator());

		// callAppenders sends the event straight to the logger's appenders without the logger's
		// own level check, so this marker is written even if the logger is set above INFO.
		generalLogger.callAppenders(
			new LoggingEvent(	LOGGER_CLASSNAME,	generalLogger,
								startAndEndTimes[1],
								Level.INFO,
								"logTopSQLData() invoked",
								null	)	);

		/* Report everything if the logger is debug-capable, otherwise only
		 * what meets the minimum threshold.
		 */

		final int levelValue =
			(Level.DEBUG_INT >= currentSqlLogger.getEffectiveLevel().toInt())
				? Level.DEBUG_INT : Level.INFO_INT;

		// levelValue is DEBUG_INT only when currentSqlLogger is enabled at DEBUG or finer; logData
		// then keeps statements under the minimum at DEBUG instead of stopping at the first one.
		logData(	currentSqlLogger,
					callData,
					this.numberOfTopStatementsToReport,
					levelValue,
					startAndEndTimes[0],
					startAndEndTimes[1]	);

	} // end logTopSQLData()

	/*	The incoming regularExpression is interpreted using
	 * 	java.util.regex.Pattern syntax.
	 */

	@Override
	public void logMatchingSQLData(final String regularExpression) {

		final long[] startAndEndTimes = new long[2];
		final List<CallData> callData =
			getMatchingSQLItems(regularExpression, startAndEndTimes);

		Collections.sort(callData, new MaxTotalTimeComparator());

		generalLogger.callAppenders(
			new LoggingEvent(	LOGGER_CLASSNAME,	generalLogger,
								startAndEndTimes[1],
								Level.INFO,
								"logMatchingSQLData() invoked",
								null	)	);

		/*	Log the regular expression the data was matched against...
		 */

		final AttributeList regexpAL = new AttributeList(1);

		// The expression is logged on its own logger before the matching rows, so readers of the
		// matching log can tell which query produced them.
		regexpAL.add(new Attribute("RegExp", regularExpression));

		matchingSqlRegexpLogger.callAppenders(
			new LoggingEvent(	LOGGER_CLASSNAME, matchingSqlRegexpLogger,
								startAndEndTimes[1],
								Level.INFO,
								AttributeListWrapper.newInstance(regexpAL),
								null	)	);

		final int levelValue =
			(Level.DEBUG_INT >= matchingSqlLogger.getEffectiveLevel().toInt())
				? Level.DEBUG_INT : Level.INFO_INT;

		logData(	matchingSqlLogger,
					callData,
					Integer.MAX_VALUE,
					levelValue,
					startAndEndTimes[0],
					startAndEndTimes[1]	);

	} // end logMatchingSQLData(String)

	@Override
	public void resetTopSQLData() {

		// With the background task stopped this only discards the data. With it running, the
		// interval is still logged on the quiet logger before the reset, so the data is not lost
		// unreported.
		logAndResetTopSQLData(false);
	}

	@Override
	public void logAndResetTopSQLData() {

		logAndResetTopSQLData(true);
	}

	/* <code>
	 * Starts our background task along with the MBean...
	 */

	@Override
	protected void onStart() {

		super.onStart();

		// The task is started after the superclass start and stopped before the superclass stop,
		// so it only runs while the MBean is started.
		this.bgTask.start();

	} // end onStart()

	/* <code>
	 * Stops our background task along with the MBean...
	 */

	@Override
	protected void onStop() {

		this.bgTask.stop();

		super.onStop();

	} // end onStop()

	private void logAndResetTopSQLData(final boolean forcedReport) {

		/*	Suspend the bgTask so that it does not interfere with us...
		 */

		synchronized (this.bgTask) {

			// The task's monitor is held for the whole sequence, so concurrent manual resets run
			// one at a time, and the task is restarted only if it had been running before.
			final boolean taskWasStarted = this.bgTask.isStarted();

			if (taskWasStarted)

				this.bgTask.stop();

			if (forcedReport || taskWasStarted)

				/*	Log and reset the data if forced or if the background
				 * 	task was running...
				 */

				internalLogAndReset(forcedReport);

			else
				/*	Not forced and task wasn't running so just reset the data
				 */

				TopSQLTraceTimingLogger.getAndResetData(null);

			/*	Restart our background task...
			 */

			if (taskWasStarted)

				this.bgTask.start();
		}

	} // end logAndResetTopSQLData(boolean)

	/**
	 * Package-private so the background task's Runnable can call it. It always resets the
	 * collector, even when nothing ends up being logged.
	 */
	void internalLogAndReset(final boolean forcedReport) {

		// Forced and periodic reports go to different loggers, so their output can be routed or
		// silenced separately.
		final Logger cat =
			forcedReport ? intervalSqlForcedLogger : intervalSqlLogger;

		final long[] startAndEndTimes = new long[2];
		final Collection<CallData> callDataColl =
			TopSQLTraceTimingLogger.getAndResetData(startAndEndTimes);

		final int levelValue;

		if (forcedReport) {

			generalLogger.callAppenders(
				new LoggingEvent(	LOGGER_CLASSNAME,	generalLogger,
									startAndEndTimes[1],
									Level.INFO,
									"logAndResetTopSQLData() invoked",
									null	)	);

			// A forced report is always written at INFO or finer, whatever cat's configured level.
			// A periodic report uses cat's actual effective level instead, so it can be suppressed
			// by configuration.
			levelValue =
				(Level.DEBUG_INT >= cat.getEffectiveLevel().toInt())
					? Level.DEBUG_INT : Level.INFO_INT;
		}
		else
			levelValue = cat.getEffectiveLevel().toInt();

		if (generalLogger.isInfoEnabled())

			generalLogger.callAppenders(
				new LoggingEvent(	LOGGER_CLASSNAME,	generalLogger,
									startAndEndTimes[1],
									Level.INFO,
									"Statistics reset",
									null	)	);

		/* If INFO is enabled, create a sorted copy and log it...
		 */

		if (Level.INFO_INT >= levelValue) {

			// The collector returns a Collection, so it is copied into a list that can be sorted.
			final List<CallData> callDataList =
				new ArrayList<CallData>(callDataColl);

			Collections.sort(callDataList, new MaxTotalTimeComparator());

			logData(	cat,
						callDataList,
						this.numberOfTopStatementsToReport,
						levelValue,
						startAndEndTimes[0],
						startAndEndTimes[1]	);
		}

	} // end internalLogAndReset(boolean)

	private void logData(	final Logger logger,	final List<CallData> callData,
							final	int maxNumberToLog,	final int levelValue,
							final long startMS,	final long endMS ) {

		final long minTotalToLog = this.minTotalElapsedNanosToReport;

		// Logs at most maxNumberToLog rows; an empty list logs nothing.
		final int len = Math.min(maxNumberToLog, callData.size());

		for (int i = 0; i < len; ++i) {

			// Reset to INFO on every pass, so the threshold test below always sees a fresh INFO
			// level for each statement.
			Level callLevel =

				/*	Calls are logged at INFO level unless they don't meet
				 * 	our custom minTotalToLog threshold, in which case they
				 * 	are logged at DEBUG level or omitted.
				 */

				Level.INFO;

			final CallData cd = callData.get(i);

			final long totalNanos = cd.totalNanos;

			final StackInfo si = cd.getStackInfo();

			final boolean stackInfoPresent = (si != null);

			// The capacity matches the attribute count: the seven base attributes plus five stack
			// attributes when stack info is present.
			final AttributeList al =
				new AttributeList(	stackInfoPresent ? 8 : 5	);

			al.add(new Attribute("StartTime", new Date(startMS)));

			al.add(new Attribute("Ranking", Integer.valueOf(i + 1)));

			al.add(new Attribute(	"ElapsedSeconds",
									Double.valueOf(	(double) totalNanos /
													NANOS_PER_SECOND)	));

			al.add(new Attribute(	"Calls",
									Long.valueOf(cd.totalCalls)	));

			al.add(new Attribute(	"PreparationSeconds",
									Double.valueOf(	(double) cd.preparationNanos
												/ NANOS_PER_SECOND)	));

			al.add(new Attribute(	"PreparationCalls",
									Long.valueOf(cd.preparationCalls)));

			al.add(new Attribute("SQLStatement", cd.sqlString));

			if (stackInfoPresent) {

				al.add(new Attribute("BindParameters", si.bindParameters));

				al.add(new Attribute("ServletRequestId", si.servletRequestId));

				al.add(new Attribute("MethodContextId", si.methodContextId));

				al.add(new Attribute("JDBCSessionId", si.jdbcSessionId));

				al.add(new Attribute("StackTrace", si.stackTrace));

			} // end if the stack-info is present

			final AttributeListWrapper alw = AttributeListWrapper.newInstance(al);

			alw.setMultiLineFormat(true);

			// Because the list is sorted by descending total time, the first statement under the
			// minimum ends the loop when levelValue is above DEBUG. For example, with the default
			// 1 s minimum and INFO level, a 0.5 s statement and all rows after it are dropped,
			// while at DEBUG they are logged at DEBUG.
			if (callLevel == Level.INFO && totalNanos < minTotalToLog) {

				/* If we aren't logging at debug level then this call and all
				 * following (smaller) ones are omitted; otherwise the call
				 * is logged at DEBUG level.
				 */

				if (levelValue > Level.DEBUG_INT)

					break;

				callLevel = Level.DEBUG;

			} // end if this call is below the minimum threshold

			// Each event is stamped with the interval end time rather than the current time.
			logger.callAppenders(
				new LoggingEvent(	LOGGER_CLASSNAME,	logger,
									endMS,
									callLevel,
									alw,
									null	)	);

		} // end for all items in the sorted list

	} // end logData(Logger, List<CallData>, int, int, long, long)

	private List<CallData> getMatchingSQLItems(	final String regularExpression,
												final long[] startAndEndTimes ) {

		// The pattern is compiled once and shared by the filter. matches() must cover the whole
		// statement, so "SELECT.*" selects statements starting with SELECT, while "SELECT" alone
		// matches only that exact text.
		final Pattern p = Pattern.compile(regularExpression);

		return TopSQLTraceTimingLogger.getData(
			new CallDataFilter() {

				@Override
				public final boolean accept(final CallData cd) {

					/*	A new matcher is created for each statement...
					 */
					return p.matcher(cd.sqlString).matches();
				}

			},
			startAndEndTimes );

	} // end getMatchingSQLItems(String, long[])

	private CompositeData getOpenData(	final List<CallData> callData,
										final int maxNumberToLog,
										final long[] startAndEndTimes )
		throws OpenDataException {

		// The values are given in the same order as INTERVAL_STATS_ITEMS; the third value may be
		// null when there are no statements.
		return new CompositeDataSupport(
			INTERVAL_STATS_TYPE, INTERVAL_STATS_ITEMS,
			new Object[] {	new Date(startAndEndTimes[0]),
							new Date(startAndEndTimes[1]),
							getOpenData(callData, maxNumberToLog)	} );

	} // end getOpenData(List<CallData>, int, long[])

	private CompositeData[] getOpenData(final List<CallData> callData,
											final int maxNumberToDescribe)
		throws OpenDataException {

		// An empty snapshot yields null rather than an empty array.
		if (callData.isEmpty())

			return null;
		else
		{
			final int value =
				Math.min(maxNumberToDescribe, callData.size());

			final CompositeData[] result = new CompositeData[value];

			for (int i = 0; i < value; ++i) {

				final CallData cd = callData.get(i);

				final StackInfo si = cd.getStackInfo();

				final boolean stackPresent = (si != null);

				// The twelve values follow SQL_USAGE_ITEMS in order. The stack-related items are
				// null when the statement has no StackInfo.
				result[i] = new CompositeDataSupport(SQL_USAGE_TYPE,
					SQL_USAGE_ITEMS,
					new Object[] {
						cd.sqlString,
						Double.valueOf((double) cd.totalNanos /
												NANOS_PER_SECOND),
						Long.valueOf(cd.totalCalls),

						Double.valueOf(	(double) (cd.totalNanos -
													cd.preparationNanos)
											/ NANOS_PER_SECOND),
						Long.valueOf(cd.totalCalls - cd.preparationCalls),
						Double.valueOf((double) cd.preparationNanos
												/ NANOS_PER_SECOND),
						Long.valueOf(cd.preparationCalls),

						stackPresent ? si.stackTrace : null,
						stackPresent ? si.servletRequestId : null,
						stackPresent ? si.methodContextId : null,
						stackPresent ? si.jdbcSessionId : null,
						stackPresent ? si.bindParameters : null	});

			} // end for 0..len-1

			return result;
		}

	} // end getOpenData(List<CallData>, int)

	/**
	 * Orders by descending total time, then by descending call count, then by ascending SQL text.
	 * For example, 3 s sorts before 2 s, and at an equal 2 s, 40 calls sort before 10.
	 */
	static final class MaxTotalTimeComparator implements Comparator<CallData> {

		public int compare(final CallData cd1, final CallData cd2) {

			// A negative difference means cd1 is cheaper, so it returns 1 to place cd1 after cd2.
			long diff = cd1.totalNanos - cd2.totalNanos;

			if (diff < 0)

				return 1;
			else {
				if (diff > 0)

					return -1;
			}

			diff = cd1.totalCalls - cd2.totalCalls;

			if (diff < 0)

				return 1;
			else {
				if (diff > 0)

					return -1;
				else
				{
					/* All else being equal we compare SQL statements...
					 */

					diff = cd1.sqlString.compareTo(cd2.sqlString);

					return (int) diff;
				}
			}

		} // end compare(CallData, CallData)

	} // end class MaxTotalTimeComparator

	private static final String[][] OBJECT_NAME_SUFFIX =

		new String[][] {

		{	"wt.subsystem", "Monitors" },
		{	"wt.monitorType", "TopSQL" }	};

	/**
	 * The divisor used by every seconds/nanoseconds conversion in this class.
	 */
	private static final long NANOS_PER_SECOND = 1000000000L;

	private static final String	CLASSNAME = TopSQLMonitor.class.getName();

	/**
	 * The general logger receives the invocation and reset markers, while each sqlStats.* child
	 * logger below receives the rows for one kind of report.
	 */
	private static final Logger generalLogger =
		LogR.getLogger(CLASSNAME);

	private static final Logger currentSqlLogger =
		LogR.getLogger(CLASSNAME + ".sqlStats.current");

	private static final Logger matchingSqlLogger =
		LogR.getLogger(CLASSNAME + ".sqlStats.matching.sql");

	private static final Logger matchingSqlRegexpLogger =
		LogR.getLogger(CLASSNAME + ".sqlStats.matching.regexp");

	private static final Logger intervalSqlLogger =
		LogR.getLogger(CLASSNAME + ".sqlStats.interval.quiet");

	private static final Logger intervalSqlForcedLogger =
		LogR.getLogger(CLASSNAME + ".sqlStats.interval.forced");

	/** Fully qualified logger class name used for the logging events. */
	private static final	String LOGGER_CLASSNAME = Logger.class.getName();

	private static final ResourceBundle RB =
		ResourceBundle.getBundle(fcJmxResource.class.getName());

	/**
	 * The item names, and their order, must match both the descriptions and the open types in
	 * SQL_USAGE_TYPE, and the value arrays built in getOpenData.
	 */
	private static final String[] SQL_USAGE_ITEMS = {
		"sqlStatement",
		"totalSeconds",
		"totalCalls",
		"executionSeconds",
		"executionCalls",
		"preparationSeconds",
		"preparationCalls",
		"stackTrace",
		"servletRequestId",
		"methodContextId",
		"jdbcSessionId",
		"bindParameters"	};

	private static final	CompositeType SQL_USAGE_TYPE;

	/**
	 * startTime and endTime hold the snapshot times; statementUsageInfo holds the array of
	 * SQL_USAGE_TYPE rows.
	 */
	private static final String[] INTERVAL_STATS_ITEMS = {
		"startTime",
		"endTime",
		"statementUsageInfo"	};

	private static final		CompositeType INTERVAL_STATS_TYPE;

	static {

		// SQL_USAGE_TYPE must be built first, because INTERVAL_STATS_TYPE uses an array of it as
		// its third item type.
		try {

			SQL_USAGE_TYPE =
				new CompositeType(
					CLASSNAME + ".statementUsageInfo",
					RB.getString("5"),
					SQL_USAGE_ITEMS,
					new String[] {
						RB.getString("6"),
						RB.getString("19"),
						RB.getString("20"),
						RB.getString("7"),
						RB.getString("8"),
						RB.getString("17"),
						RB.getString("18"),
						RB.getString("9"),
						RB.getString("14"),
						RB.getString("15"),
						RB.getString("16"),
						RB.getString("21"),
					},
					new OpenType[] {
						SimpleType.STRING, SimpleType.DOUBLE, SimpleType.LONG,
						SimpleType.DOUBLE, SimpleType.LONG, SimpleType.DOUBLE,
						SimpleType.LONG,
						ArrayType.getArrayType(SimpleType.STRING),
						SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
						SimpleType.STRING }	);
		} // end try-block
		catch (final OpenDataException ode) {

			generalLogger.error("Failed to create " + CLASSNAME + ".statementUsageInfo", ode);

			// Failing to build an open type makes the class fail to initialize, so no instance can
			// be created.
			final ExceptionInInitializerError eiie =
				new ExceptionInInitializerError(ode);

			throw eiie;
		}

		try {

			INTERVAL_STATS_TYPE =
				new CompositeType(CLASSNAME + ".intervalStats",
					RB.getString("11"),
					INTERVAL_STATS_ITEMS,
					new String[] {
						RB.getString("12"),
						RB.getString("13"),
						RB.getString("5")
					},
					new OpenType[] {
						SimpleType.DATE, SimpleType.DATE,
						ArrayType.getArrayType(SQL_USAGE_TYPE)	}	);
		} // end try-block
		catch (final OpenDataException ode) {

			generalLogger.error("Failed to create " + CLASSNAME + ".intervalStats", ode);

			final ExceptionInInitializerError eiie =
				new ExceptionInInitializerError(ode);

			throw eiie;
		}

	} // end STATIC initializer for open types

	/**
	 * Runs every 300 seconds by default. Each run logs the interval quietly and resets the
	 * counters.
	 */
	private final PeriodicTaskSupport bgTask =
		new PeriodicTaskSupport(5 * 60) { // i.e., 5 minutes == 300 seconds...

			protected final Runnable createTask() {

				return new Runnable() { 

					@Override
					public final void run() {

						internalLogAndReset(false);
					}

				};
			}
		};

	/**
	 * Volatile because JMX setters and the background task read it from different threads without
	 * locking; the default is 20 rows.
	 */
	private volatile int numberOfTopStatementsToReport = 20;

	/**
	 * The per-statement total time below which rows are dropped or demoted to DEBUG; it defaults
	 * to one second.
	 */
	private volatile long minTotalElapsedNanosToReport = NANOS_PER_SECOND;

} // end class TopSQLMonitor
