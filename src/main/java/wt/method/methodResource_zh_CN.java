/*
 * Holds the Simplified Chinese text for the messages and monitoring labels of the wt.method
 * package, one string constant per entry. Each constant's value is a lookup key, "0" through "71"
 * with no repeats, and the RBEntry annotation above it carries the translated text returned for
 * that key. The RBUUID annotation ties every entry to the shared bundle identity, so code reads
 * messages through the constant names and never through the Chinese text. Texts with {0} take one
 * argument filled in when the message is formatted.
 */
package wt.method;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The _zh_CN suffix follows the java.util.ResourceBundle locale naming pattern, so this class
 * serves the zh_CN locale of the bundle named in RBUUID. New entries need a key value no other
 * constant here uses, because the key alone picks the text.
 */
@RBUUID("wt.method.methodResource")
public final class methodResource_zh_CN extends WTListResourceBundle {
    /**
     * 嵌套例外{0}
     **/
    @RBEntry("嵌套例外{0}")
    public static final String NESTED_EXCEPTION = "0";

    /**
     * 没有活动方法上下文
     **/
    @RBEntry("没有活动方法上下文")
    public static final String NO_METHOD_CONTEXT = "1";

    /**
     * 无法例示 POM 处理程序
     **/
    @RBEntry("无法例示 POM 处理程序")
    public static final String NO_INSTANTIATE_POM_HANDLER = "2";

    /**
     * 中断访问被拒绝
     **/
    @RBEntry("中断访问被拒绝")
    public static final String INTERRUPT_ACCESS_DENIED = "3";

    /**
     * 线程调用被中断
     **/
    @RBEntry("线程调用被中断")
    public static final String CALL_THREAD_INTERRUPT = "4";

    /**
     * {0}未实现 wt.method.RemoteAccess
     **/
    @RBEntry("{0}未实现 wt.method.RemoteAccess")
    public static final String NO_REMOTE_ACCESS_IMPLEMENT = "5";

    /**
     * 拒绝访问
     **/
    @RBEntry("拒绝访问")
    public static final String ACCESS_DENIED = "6";

    /**
     * 方法失败
     **/
    @RBEntry("方法失败")
    public static final String METHOD_FAILED = "7";

    /**
     * 调用失败
     **/
    @RBEntry("调用失败")
    public static final String INVOCATION_FAILED = "8";

    /**
     * 服务器例外
     **/
    @RBEntry("服务器例外")
    public static final String SERVER_EXCEPTION = "9";

    /**
     * 无法调用远程方法
     **/
    @RBEntry("无法调用远程方法")
    public static final String NO_INVOKE_REMOTE_METHOD = "10";

    /**
     * 无法获得方法服务器信息
     **/
    @RBEntry("无法获得方法服务器信息")
    public static final String UNABLE_GET_SERVER_INFO = "11";

    /**
     * 无法定位方法服务器
     **/
    @RBEntry("无法定位方法服务器")
    public static final String CANNOT_LOCATE_METHOD_SERVER = "12";

    /**
     * ping 失败
     **/
    @RBEntry("ping 失败")
    public static final String PING_FAILED = "13";

    /**
     * The entries from here on carry no Javadoc, so the RBEntry text is their only description;
     * keys continue the numbering without gaps.
     */
    @RBEntry("超过了最大活动方法上下文阈值")
    public static final String METHOD_CONTEXT_MONITOR_NOTIF_INFO_DESCRIPTION = "14";

    /**
     * The {0,number,0.####} pattern formats the average with at most four fraction digits and
     * drops trailing zeros. For example, 12.3456789 becomes 12.3457 and 3.5 stays 3.5.
     */
    @RBEntry("已超出平均活动方法上下文阈值; 平均活动上下文: {0,number,0.####}")
    public static final String AVG_ACTIVE_CTXS_TE_NOTIF_MSG = "15";

    /**
     * Used when contexts are captured while the MethodContextMonitorMBean named in the text is
     * stopped or stopping, so the MBean name inside the text must match that bean.
     */
    @RBEntry("无法在 MethodContextMonitorMBean 被停止或正在停止时捕获方法上下文")
    public static final String CANNOT_CAPTURE_CONTEXTS_WHILE_NOT_STARTED = "16";

    /**
     * The TYPE_DESCR entries label a whole group of monitoring data, here the per-interval
     * statistics. The ITEM_DESCR entries that follow label single fields within a group.
     */
    @RBEntry("方法上下文统计数据")
    public static final String CONTEXT_STATS_DATA_TYPE_DESCR = "17";

    /**
     * These per-interval items describe values measured over one measurement interval. The TOTAL_
     * items further down describe running totals for the whole process.
     */
    @RBEntry("在测量间隔开始时的活动方法上下文")
    public static final String ACT_CTXTS_START_ITEM_DESCR = "18";

    @RBEntry("在测量间隔结束时的活动方法上下文")
    public static final String ACT_CTXTS_END_ITEM_DESCR = "19";

    @RBEntry("在测量间隔期间的平均活动方法上下文")
    public static final String ACT_CTXTS_AVG_ITEM_DESCR = "20";

    @RBEntry("测量间隔期间的最大活动方法上下文数目")
    public static final String ACT_CTXTS_MAX_ITEM_DESCR = "21";

    @RBEntry("在测量间隔期间完成的方法上下文数目")
    public static final String COMPLETED_CTXTS_ITEM_DESCR = "22";

    @RBEntry("在测量间隔期间导致错误的方法上下文数目")
    public static final String ERROR_COUNT_ITEM_DESCR = "23";

    @RBEntry("在测量间隔期间每秒的方法上下文数目")
    public static final String CTXTS_PER_SEC_ITEM_DESCR = "24";

    @RBEntry("在测量间隔期间平均方法上下文的持续时间 (以秒计)")
    public static final String CTXT_SECS_AVG_ITEM_DESCR = "25";

    @RBEntry("在测量间隔期间最大方法上下文的持续时间 (以秒计)")
    public static final String CTXT_SECS_MAX_ITEM_DESCR = "26";

    @RBEntry("在测量间隔期间每个方法上下文所消耗的平均总 CPU 时间 (以秒计)")
    public static final String CTXT_CPU_SECS_AVG_ITEM_DESCR = "27";

    @RBEntry("在测量间隔期间每个方法上下文所消耗的平均用户 CPU 时间 (以秒计)")
    public static final String CTXT_USER_SECS_AVG_ITEM_DESCR = "28";

    @RBEntry("在测量间隔期间每个方法上下文的平均 JDBC 调用数")
    public static final String AVG_JDBC_CALLS_PER_CTXT_ITEM_DESCR = "29";

    @RBEntry("在测量间隔期间每个方法上下文的平均 JNDI 调用数")
    public static final String AVG_JNDI_CALLS_PER_CTXT_ITEM_DESCR = "30";

    @RBEntry("测量间隔期间方法上下文用于 JDBC 调用的时间占整体时间的百分比")
    public static final String PERC_CTXT_TIME_IN_JDBC_ITEM_DESCR = "31";

    @RBEntry("测量间隔期间方法上下文用于 JNDI 调用的时间占整体时间的百分比")
    public static final String PERC_CTXT_TIME_IN_JNDI_ITEM_DESCR = "32";

    /**
     * Labels the group of raw per-context monitoring data. It is kept apart from the interval
     * statistics described by key "17".
     */
    @RBEntry("监控数据的原始集合方法上下文")
    public static final String CONTEXT_RAW_DATA_TYPE_DESCR = "33";

    /**
     * Tells readers that millisecond timestamps count from the same epoch as java.util.Date and
     * System.currentTimeMillis.
     */
    @RBEntry("对所获取的时间数据的计量是按 1970 年 1 月 1 日 00:00:00 GMT 开始计时的毫秒数 (与 java.util.Date 相同)")
    public static final String TIME_MILLIS_ITEM_DESCR = "34";

    @RBEntry("此进程中所有方法上下文的总持续时间")
    public static final String TOTAL_ACTIVE_CTXT_SECS_ITEM_DESCR = "35";

    @RBEntry("此进程中完成的方法上下文总数")
    public static final String TOTAL_COMPLETED_CTXTS_ITEM_DESCR = "36";

    @RBEntry("此进程中导致错误的方法上下文总数")
    public static final String TOTAL_ERROR_COUNT_ITEM_DESCR = "37";

    @RBEntry("此进程中由完成的方法上下文所消耗的整体 CPU 总计")
    public static final String TOTAL_CTXT_CPU_SECS_ITEM_DESCR = "38";

    @RBEntry("此进程中所有已完成方法上下文的持续时间总计")
    public static final String TOTAL_CTXT_SECS_ITEM_DESCR = "39";

    @RBEntry("此进程中由已完成方法上下文所消耗的用户 CPU 总计")
    public static final String TOTAL_CTXT_USER_SECS_ITEM_DESCR = "40";

    @RBEntry("此进程中由方法上下文所执行的 JDBC 调用总数")
    public static final String TOTAL_JDBC_CALLS_ITEM_DESCR = "41";

    @RBEntry("此进程中方法上下文用于 JDBC 时间总计")
    public static final String TOTAL_JDBC_SECS_ITEM_DESCR = "42";

    @RBEntry("此进程中由方法上下文所执行的 JNDI 调用总数")
    public static final String TOTAL_JNDI_CALLS_ITEM_DESCR = "43";

    @RBEntry("此进程中方法上下文用于 JNDI 的时间总计")
    public static final String TOTAL_JNDI_SECS_ITEM_DESCR = "44";

    @RBEntry("此进程中上下文等待获取 JDBC 连接所花费的时间总计")
    public static final String TOTAL_JDBC_WAIT_SECS_ITEM_DESCR = "45";

    @RBEntry("在测量间隔期间等待获取 JDBC 连接的时间占总体方法上下文时间的百分比")
    public static final String PERC_CTXT_TIME_IN_JDBC_WAIT_ITEM_DESCR = "46";

    @RBEntry("在测量间隔期间每个方法上下文等待 JDBC 连接的平均时间")
    public static final String CTXT_JDBC_WAIT_SECS_AVG_ITEM_DESCR = "47";

    /**
     * Counts method contexts sent on to another method server during the interval. Key "49" holds
     * the matching process-wide total.
     */
    @RBEntry("在测量间隔期间已重新定向到其他方法服务器的方法上下文数目")
    public static final String REDIRECT_COUNT_ITEM_DESCR = "48";

    @RBEntry("此进程中已重新定向的方法上下文总计")
    public static final String TOTAL_REDIRECT_COUNT_ITEM_DESCR = "49";

    /**
     * Nanosecond values come from System.nanoTime. Such values have no fixed origin, so only
     * differences between two readings mean anything.
     */
    @RBEntry("所获取的时间数据是以毫微秒为单位测定的 (根据 System.nanoTime())")
    public static final String TIME_NANOS_ITEM_DESCR = "50";

    @RBEntry("此进程中由方法上下文所执行的 JDBC 调用总数")
    public static final String TOTAL_FG_JDBC_CALLS_ITEM_DESCR = "51";

    @RBEntry("此进程中由方法上下文所执行的前景 JNDI 调用总数")
    public static final String TOTAL_FG_JNDI_CALLS_ITEM_DESCR = "52";

    @RBEntry("此进程中完成的前景方法上下文总数")
    public static final String TOTAL_FG_CTXTS_ITEM_DESCR = "53";

    @RBEntry("在测量间隔期间每个方法上下文的平均远程缓存调用数")
    public static final String AVG_CACHE_CALLS_PER_CTXT_ITEM_DESCR = "54";

    @RBEntry("测量间隔期间方法上下文用于远程缓存调用的时间占整体时间的百分比")
    public static final String PERC_CTXT_TIME_IN_CACHE_CALLS_ITEM_DESCR = "55";

    @RBEntry("此进程中由方法上下文所执行的远程缓存调用总数")
    public static final String TOTAL_CACHE_CALLS_ITEM_DESCR = "56";

    @RBEntry("此进程中方法上下文用于远程缓存调用的时间总计")
    public static final String TOTAL_CACHE_SECS_ITEM_DESCR = "57";

    /**
     * Opens the remote cache labels. Each data entry is keyed by a cache name and an operation
     * name, keys "59" and "60", and holds a call count and elapsed seconds, keys "61" and "62".
     */
    @RBEntry("特定缓存和操作的远程缓存调用数据")
    public static final String REMOTE_CACHE_DATA_ENTRY_TYPE_DESCR = "58";

    @RBEntry("远程缓存服务器名称")
    public static final String REMOTE_CACHE_CACHE_NAME_ITEM_DESCR = "59";

    @RBEntry("远程缓存操作名称")
    public static final String REMOTE_CACHE_OPER_NAME_ITEM_DESCR = "60";

    @RBEntry("远程缓存调用数")
    public static final String REMOTE_CACHE_CALLS_ITEM_DESCR = "61";

    @RBEntry("远程缓存调用经历时间 (秒)")
    public static final String REMOTE_CACHE_ELAPSED_SECS_ITEM_DESCR = "62";

    @RBEntry("远程缓存调用数据")
    public static final String REMOTE_CACHE_DATA_TYPE_DESCR = "63";

    @RBEntry("上下文线程处于 BLOCKED 状态的总时间")
    public static final String TOTAL_BLOCKED_COUNT_ITEM_DESCR = "64";

    /**
     * Blocked and waited seconds depend on JVM thread contention monitoring, which ThreadMXBean
     * leaves off unless enabled. The text tells readers that these values read 0 in that case.
     */
    @RBEntry("上下文线程处于 BLOCKED 状态的总秒数; 如未启用线程争用监控，则为 0")
    public static final String TOTAL_BLOCKED_SECONDS_ITEM_DESCR = "65";

    @RBEntry("上下文线程处于 WAITING 或 TIMED_WAITING 状态的总时间")
    public static final String TOTAL_WAITED_COUNT_ITEM_DESCR = "66";

    @RBEntry("上下文线程处于 WAITING 或 TIMED_WAITING 状态的总秒数; 如未启用线程争用监控，则为 0")
    public static final String TOTAL_WAITED_SECONDS_ITEM_DESCR = "67";

    /**
     * The percentage entries divide the blocked or waited time by the total context time. With
     * contention monitoring off, the numerator is 0, so the percentage also reads 0.
     */
    @RBEntry("上下文时间中 BLOCKED 状态所占百分比; 如未启用线程争用监控，则为 0")
    public static final String PERC_CTXT_TIME_BLOCKED_ITEM_DESCR = "68";

    @RBEntry("上下文时间中 WAITING 或 TIMED_WAITING 所占百分比; 如未启用线程争用监控，则为 0")
    public static final String PERC_CTXT_TIME_WAITED_ITEM_DESCR = "69";

    @RBEntry("上下文处于 BLOCKED 状态的平均时间 (每个上下文)")
    public static final String AVG_BLOCKED_COUNT_PER_CTXT_ITEM_DESCR = "70";

    /**
     * This is the last key, "71". The next entry added would take "72".
     */
    @RBEntry("上下文处于 WAITING 或 TIMED_WAITING 状态的平均时间 (每个上下文)")
    public static final String AVG_WAITED_COUNT_PER_CTXT_ITEM_DESCR = "71";
}
