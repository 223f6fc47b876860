/*
 * Supplies Simplified Chinese display text for the server status charts: titles, axis labels,
 * tooltips and page controls for heap, garbage collection, CPU, permanent generation, servlet
 * request, method context, load average and cache statistics charts. Each public constant holds a
 * short decimal string that acts as the lookup key, and its RBEntry annotation carries the
 * translated text for that key. The RBUUID annotation names the bundle family this locale belongs
 * to, and the class exposes its entries by extending WTListResourceBundle. Text containing {0} or
 * {1} expects arguments when it is formatted; text without them can be shown as it stands.
 */
package wt.util.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Field context:     String labels for the server status client charts
 */
@RBUUID("wt.util.jmx.chartLabelsResource")
public final class chartLabelsResource_zh_CN extends WTListResourceBundle {

    //
    // String labels for server manager *live* client chart name
    //
    @RBEntry("实时堆内存使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_HEAP_USAGE_MSG = "0";

    /**
     * A lookup uses the constant's value "1", not the field name. Keys in this class are decimal
     * strings that rise in declaration order.
     */
    @RBEntry("时间")
    public static final String TIME = "1";

    /**
     * The "(%)" suffix marks this axis as percentages. There is no placeholder, so the text needs
     * no formatting.
     */
    @RBEntry("堆使用 (%)")
    public static final String PERC_HEAP_USAGE = "2";

    /**
     * Plain series labels such as this one and the next sit beside the titled charts and take no
     * arguments.
     */
    @RBEntry("活动用户")
    public static final String ACTIVE_USERS = "3";

    @RBEntry("用户")
    public static final String USERS = "4";

    //
    // String labels for method server *historical* client chart name
    //
    @RBEntry("历史堆内存使用 - 方法服务器 {0}")
    public static final String METHOD_SERVER_HEAP_USAGE_MSG = "5";
    //
    // String labels for method servers *live* chart title
    //
    @RBEntry("活动堆内存使用 - {0}")
    public static final String HEAP_USAGE_MSG = "6";

    //
    // String labels for server manager *live* client chart title, tooltip
    //
    @RBEntry("垃圾收集有效时间 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_GC_MSG = "7";
    /**
     * Percentage label for garbage collection time, used as it stands with no arguments.
     */
    @RBEntry("垃圾收集时间 (%)")
    public static final String PERC_GC = "8";
    @RBEntry("总计")
    public static final String TOTAL = "9";

    /**
     * Historic counterpart of the live garbage collection title under key "7". It takes a single
     * argument, {0}, placed after the fixed text.
     */
    @RBEntry("垃圾收集历史时间 - 方法服务器 {0}")
    public static final String METHOD_SERVER_GC_MSG_HISTORIC = "10";

         //
         // String labels for method servers *live* chart title, tooltip
         //
    @RBEntry("垃圾收集有效时间 - {0}")
    public static final String GC_TIME_MSG = "11";
    /**
     * CPU percentage label. It follows the same "(%)" convention as the heap and garbage
     * collection labels.
     */
    @RBEntry("CPU 时间 (%)")
    public static final String PERC_CPU_USAGE = "12";

         //
         // String labels for server manager *live* client chart title
         //
    @RBEntry("活动 CPU 使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_CPU_USAGE_MSG = "13";

         //
         // String labels for method servers *live* chart title
         //

    @RBEntry("活动 CPU 使用 - {0}")
    public static final String CPU_USAGE_MSG = "14";

    @RBEntry("历史 CPU 使用 - 方法服务器 {0}")
    public static final String METHOD_SERVER_CPU_USAGE_MSG = "15";

    /**
     * Permanent generation percentage label with no placeholder.
     */
    @RBEntry("永久保存区域使用 (%)")
    public static final String PERC_PERM_GEN_USAGE = "16";

         //
         // String labels for server manager *live* client chart title, tooltip
         //
    @RBEntry("集合使用")
    public static final String COLL_USAGE = "17";

    @RBEntry("使用")
    public static final String USAGE = "18";

    @RBEntry("活动永久保存区域内存使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_PERM_GEN_USAGE_MSG = "19";

         //
         // String labels for method servers *live* chart title
         //

    @RBEntry("活动永久保存区域内存使用 - {0}")
    public static final String PERM_GEN_USAGE_MSG = "20";

    @RBEntry("历史永久保存区域使用 - 方法服务器 {0}")
    public static final String METHOD_SERVER_PERM_GEN_USAGE_MSG = "21";

         //
         // String labels for server manager *historical* client chart name, tooltip
         //

    @RBEntry("已完成 Servlet 请求")
    public static final String COMPLETED_SERVLET_REQUESTS = "22";

    /**
     * Short series label with no arguments, listed next to the completed servlet request label.
     */
    @RBEntry("错误")
    public static final String ERRORS = "23";

         //
         // String labels for method servers *live* chart title, tooltip
         //
    @RBEntry("活动 Servlet 请求 - 上下文 {1} - {0}")
    public static final String SERVLET_CONTEXT_TITLE_MSG = "24";

    /**
     * The unit "每分钟" (per minute) is written into the text, so callers supply no rate unit.
     */
    @RBEntry("已完成平均值 (每分钟)")
    public static final String AVERAGE_PER_MINUTE = "25";

    @RBEntry("平均")
    public static final String AVERAGE = "26";

    @RBEntry("最大")
    public static final String MAXIMUM = "27";

    @RBEntry("活动 Servlet 会话")
    public static final String ACTIVE_SERVLET_SESSIONS = "28";

    @RBEntry("平均响应时间 (秒)")
    public static final String AVERAGE_RESPONSE_TIME_SECONDS = "29";

    @RBEntry("最大同步请求")
    public static final String MAX_CONCURRENT_REQUESTS = "30";

    @RBEntry("平均同步请求")
    public static final String AVG_CONCURRENT_REQUESTS = "31";

         //
         // String labels for server manager *historical* method chart title
         //
    @RBEntry("已完成方法上下文")
    public static final String COMPLETED_METHOD_CONTEXTS = "32";

    @RBEntry("活动方法上下文 - {0}")
    public static final String METHOD_CONTEXTS_MSG = "33";

    @RBEntry("最大同步上下文")
    public static final String MAX_CONCURRENT_CONTEXTS = "34";

    @RBEntry("平均同步上下文")
    public static final String AVG_CONCURRENT_CONTEXTS = "35";

    /**
     * Entries 36 to 38 are percentage labels for time spent in JDBC, in JDBC connection wait and
     * in JNDI.
     */
    @RBEntry("JDBC 上下文时间 (%)")
    public static final String PERC_TIME_IN_JDBC = "36";

    @RBEntry("JDBC 连接等待的上下文时间 (%)")
    public static final String PERC_TIME_IN_JDBC_CONN_WAIT = "37";

    @RBEntry("JNDI 上下文时间 (%)")
    public static final String PERC_TIME_IN_JNDI = "38";

    @RBEntry("当前")
    public static final String CURRENT = "39";

    /**
     * Keys jump from "39" to "41", so no entry in this class uses the value "40".
     */
    @RBEntry("活动群集 Servlet 请求 - 上下文 {0}")
    public static final String CLUSTER_SERVLET_REQUESTS_MSG = "41";

    @RBEntry("群集方法上下文")
    public static final String CLUSTER_METHOD_CONTEXTS = "42";


    @RBEntry("方法服务器的活动 CPU 使用 - 服务器管理器 {0}")
    public static final String SM_MS_CPU_USAGE_MSG = "43";

    @RBEntry("方法服务器的活动永久保存区域内存使用 - 服务器管理器 {0}")
    public static final String SM_MS_PERM_GEN_USAGE_MSG = "44";

    @RBEntry("方法服务器的活动堆内存使用 - 服务器管理器 {0}")
    public static final String SM_MS_HEAP_USAGE_MSG = "45";

    /**
     * In the text, argument {1} comes before {0}. Formatting with arguments ("A", "/ctx") yields
     * "活动 Servlet 请求 - 上下文 /ctx - 服务器管理器 A".
     */
    @RBEntry("活动 Servlet 请求 - 上下文 {1} - 服务器管理器 {0}")
    public static final String SM_SERVLET_REQUESTS_MSG = "46";

    @RBEntry("活动方法上下文 - 服务器管理器 {0}")
    public static final String SM_METHOD_CONTEXTS_MSG = "47";

    /**
     * The four directory server titles have the server named in fixed text and take no arguments.
     */
    @RBEntry("活动永久保存区域内存使用 - Windchill Directory Server")
    public static final String WDS_PERM_GEN_USAGE = "48";

    @RBEntry("活动堆内存使用 - Windchill Directory Server")
    public static final String WDS_HEAP_USAGE = "49";

    @RBEntry("活动 CPU 使用 - Windchill Directory Server")
    public static final String WDS_CPU_USAGE = "50";

    @RBEntry("垃圾收集活动时间 - Windchill Directory Server")
    public static final String WDS_GC_TIME = "51";

    @RBEntry("加载平均值")
    public static final String LOAD_AVERAGE = "52";

    /**
     * Here {0} opens the text, so the formatted title starts with the argument, followed by the
     * label.
     */
    @RBEntry("{0} 加载平均值")
    public static final String LOAD_AVERAGE_TITLE_MSG = "53";

    //
    // String labels for server manager *historical* client chart name
    //

    @RBEntry("垃圾收集历史时间 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_GC_MSG_HISTORIC = "54";

    /**
     * Historic titles from this point reuse the live wording with 历史 (historic) and take the same
     * {0} argument.
     */
    @RBEntry("垃圾收集历史时间 - {0}")
    public static final String GC_TIME_MSG_HISTORIC = "55";

    @RBEntry("历史 CPU 使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_CPU_USAGE_MSG_HISTORIC = "56";
    @RBEntry("历史 CPU 使用 - {0}")
    public static final String CPU_USAGE_MSG_HISTORIC = "57";

    @RBEntry("历史堆内存使用 - {0}")
    public static final String HEAP_USAGE_MSG_HOSTORIC = "58";

    @RBEntry("历史永久保存区域内存使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_PERM_GEN_USAGE_MSG_HISTORIC = "59";

    @RBEntry("历史堆内存使用 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_HEAP_USAGE_MSG_HISTORIC = "60";

    /**
     * Same argument order as the live servlet title: {1} is placed before {0} in the text.
     */
    @RBEntry("历史 Servlet 请求 - 上下文 {1} - {0}")
    public static final String SERVLET_CONTEXT_TITLE_MSG_HISTORIC = "61";
    @RBEntry("历史方法上下文 - {0}")
    public static final String METHOD_CONTEXTS_MSG_HISTORIC = "62";

    @RBEntry("历史方法上下文时间 - {0}")
    public static final String METHOD_CONTEXTS_TIME_MSG_HISTORIC = "63";

    /**
     * From this point the entries label the chart page itself, such as its title and loading text,
     * rather than any single chart.
     */
    @RBEntry("服务器状态图")
    public static final String SERVER_STATUS_CHART_WRAPPER_PAGE_TITLE = "64";

    @RBEntry("加载")
    public static final String LOADING_LABEL = "65";

    @RBEntry("应用")
    public static final String APPLY = "66";

    /**
     * Days, minutes and hours are separate entries, so each unit can be looked up on its own.
     */
    @RBEntry("天")
    public static final String DAYS = "67";

    @RBEntry("分钟")
    public static final String MINUTES = "68";

    @RBEntry("小时")
    public static final String HOURS = "69";

    @RBEntry("范围")
    public static final String RANGE = "70";

    /**
     * Percentage label for remote caching time. It is grouped with the hit, miss and per minute
     * cache labels that follow.
     */
    @RBEntry("远程缓存上下文用时 (%)")
    public static final String PERC_TIME_IN_REMOTE_CACHING = "71";

    @RBEntry("命中")
    public static final String CACHE_HITS = "72";

    @RBEntry("未命中")
    public static final String CACHE_MISSES = "73";

    @RBEntry("每分钟")
    public static final String PER_MINUTE = "74";

    //
    // String labels for method servers *historical* client chart title, tooltip
    //

    @RBEntry("{1} 统计信息 - 方法服务器 {0}")
    public static final String METHOD_SERVER_CACHE_STATISTICS_MSG_HISTORIC = "75";

    /**
     * {1} comes before 统计信息 (statistics) and {0} comes at the end, so both arguments are needed to
     * fill the title.
     */
    @RBEntry("{1} 统计信息 - {0}")
    public static final String CACHE_STATISTICS_MSG_HISTORIC = "76";

    @RBEntry("{1} 统计信息 - 服务器管理器 {0}")
    public static final String SERVER_MANAGER_CACHE_STATISTICS_MSG_HISTORIC = "77";

    /**
     * Page title for the cache statistics charts, the counterpart of the server status page title
     * under key "64".
     */
    @RBEntry("缓存统计信息图表")
    public static final String CACHE_STATS_CHART_WRAPPER_TITLE = "78";

    /**
     * "79" is the highest key in this class, and this label completes the set of cache series
     * labels with hits and misses.
     */
    @RBEntry("溢出")
    public static final String CACHE_OVERFLOWS = "79";

}
