package wt.method.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This UUID must equal the base bundle name so the entries here are found as its zh_CN
 * localisation.
 */
@RBUUID("wt.method.jmx.jmxResource")
public final class jmxResource_zh_CN extends WTListResourceBundle {

	// Descr keys

	//@formatter:off
	/**
	 * Overall data (for all Windchill method contexts)
	 */
	@RBEntry("方法上下文总体集合统计")
	public static final String OVERALL_DATA_DESCR = "1";

	/**
	 * Method context target class
	 */
	@RBEntry("方法上下文目标类")
	public static final String TARGET_CLASS_DESCR = "2";

	/**
	 * Method context target method
	 */
	@RBEntry("方法上下文目标方法")
	public static final String TARGET_METHOD_DESCR = "3";

	/**
	 * Statistical data related to a histogram "bucket"
	 */
	@RBEntry("一个直方图组合的相关数据")
	public static final String HISTO_BUCKET_DATA_TYPE_DESCR = "4";

	/**
	 * Histogram data for Windchill method contexts
	 */
	@RBEntry("方法上下文直方图数据")
	public static final String HISTOGRAM_DATA_DESCR = "5";

	/**
	 * Statistical data related to a method context
	 */
	@RBEntry("方法上下文统计数据")
	public static final String STATS_DATA_TYPE_DESCR = "6";

	// message keys

	/**
	 * Starting timestamp
	 */
	@RBEntry("开始时间: {0,date} {0,time,full}")
	public static final String START_TIME_MSG = "7";

	/**
	 * Ending timestamp
	 */
	@RBEntry("结束时间: {0,date} {0,time,full}")
	public static final String END_TIME_MSG = "8";

	/**
	 * Elapsed seconds
	 */
	@RBEntry("经过的秒数: {0,number,0.0#####}")
	public static final String ELAPSED_SECONDS_MSG = "9";

	/**
	 * Statistics for overall aggregate data
	 */
	@RBEntry("总体集合统计信息")
	public static final String OVERALL_AGG_STATS = "10";

	/**
	 * Contexts completed
	 */
	@RBEntry("已完成的上下文: {0,number}")
	public static final String COMPL_CONTEXTS_MSG = "11";

	/**
	 * Errors
	 */
	@RBEntry("错误: {0,number}")
	public static final String ERRORS_MSG = "12";

	/**
	 * Redirects
	 */
	@RBEntry("重新定向: {0,number}")
	public static final String REDIRECTS_MSG = "13";

	/**
	 * Average context seconds
	 */
	@RBEntry("平均上下文秒数: {0,number,0.0#####}")
	public static final String AVG_CONTEXT_SECONDS_MSG = "14";

	/**
	 * Maximum context seconds
	 */
	@RBEntry("最大上下文秒数: {0,number,0.0#####}")
	public static final String MAX_CONTEXT_SECONDS_MSG = "15";

	/**
	 * Average CPU seconds
	 */
	@RBEntry("平均 CPU 秒数: {0,number,0.0#####}")
	public static final String AVG_CPU_SECONDS_MSG = "16";

	/**
	 * Average user CPU seconds
	 */
	@RBEntry("平均用户秒数: {0,number,0.0#####}")
	public static final String AVG_USER_SECONDS_MSG = "17";

	/**
	 * % time in JDBC
	 */
	@RBEntry("用于 JDBC 的时间百分比: {0}")
	public static final String PERC_TIME_IN_JDBC_MSG = "18";

	/**
	 * % time in JDBC connection waits
	 */
	@RBEntry("用于 JDBC 连接等待的时间百分比: {0}")
	public static final String PERC_TIME_IN_JDBC_CONN_WAIT_MSG = "19";

	/**
	 * % time in JNDI
	 */
	@RBEntry("用于 JNDI 的时间百分比: {0}")
	public static final String PERC_TIME_IN_JNDI_MSG = "20";

	/**
	 * The category of all other contexts
	 */
	@RBEntry("其他上下文")
	public static final String OTHER_CONTEXTS = "21";

	/**
	 * % time in remote caching
	 */
	@RBEntry("% 远程缓存用时: {0}")
	public static final String PERC_TIME_IN_REMOTE_CACHING_MSG = "22";

	/**
	 * % time in BLOCKED state (0 if not applicable)
	 */
	@RBEntry("%  BLOCKED 状态的时间 (不适用则为 0): {0}")
	public static final String PERC_TIME_BLOCKED_MSG = "23";

	/**
	 * % time in WAITING or TIMED_WAITING state (0 if not applicable)
	 */
	@RBEntry("% WAITING 或 TIMED_WAITING 状态的时间 (不适用则为 0): {0}")
	public static final String PERC_TIME_WAITED_MSG = "24";

	/**
	 * Notification related to method server being completely started and ready for use
	 */
	@RBEntry("关于方法服务器完全启动且使用就绪的通知")
	public static final String METHOD_SERVER_READY_NOTIF_DESCR = "25";

	/**
	 * Method server ready: {0}
	 */
	@RBEntry("方法服务器就绪: {0}")
	public static final String METHOD_SERVER_READY_NOTIF_MSG = "26";

	//@formatter:on
}
