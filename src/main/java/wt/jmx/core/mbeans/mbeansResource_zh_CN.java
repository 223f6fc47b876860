/*
 * Supplies Simplified Chinese text for a ListResourceBundle. Each public constant is a short
 * numeric string used as a lookup key, and the contents table pairs each key with its translated
 * message. ResourceBundle.getBundle picks this class by its _zh_CN suffix when asked for base name
 * wt.jmx.core.mbeans.mbeansResource with the zh_CN locale, then reads getContents to build its key
 * map. Callers pass a constant to getString or getObject and receive the raw text. Texts
 * containing {0}, {1} or {2} are patterns whose arguments the caller must supply in that index
 * order.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * The bundle loader instantiates this class through its implicit no-argument constructor.
 * ListResourceBundle derives handleGetObject and getKeys from the table that getContents returns,
 * so adding a message takes only a new constant here and a matching row in contents.
 */
public class mbeansResource_zh_CN extends ListResourceBundle {

    /**
     * Every key here is a compile-time constant, so javac copies its value into each class that
     * references it. If you change a value without recompiling those classes, they keep looking up
     * the old key. Values must also stay distinct, because two constants holding the same string
     * would both name one table entry.
     */
    public static final String MUST_SPECIFY_HANDLER_NAME = "0";

    /**
     * Takes one argument, the MBean name that was searched for, which the text shows in quotes.
     * The neighbouring MBEAN_ALREADY_EXISTS_MSG works the same way with the duplicate name.
     */
    public static final String MBEAN_NOT_FOUND_MSG = "1";

    public static final String MBEAN_ALREADY_EXISTS_MSG = "2";

    /**
     * The text puts a here-marker between its two arguments. The first argument is therefore shown
     * before the point of failure and the second after it, so swapping them would move the marker
     * to the wrong place.
     */
    public static final String PARSE_ERROR_HERE_MSG = "3";

    public static final String BAD_EMAIL_ADDRESS_LIST_MSG = "4";

    /**
     * Like the other MUST_SPECIFY_ keys, this text takes no arguments and names the required
     * property literally inside the message.
     */
    public static final String MUST_SPECIFY_EMAIL_LIST_NAME = "5";

    /**
     * Describes the garbage-collection notification type. The INITIAL, STILL and NO_LONGER
     * messages under keys 7, 47 and 48 each take the collection-time percentage as {0` and print a
     * percent sign after it, so the argument must be a bare number: passing 12.5 reads as 12.5%.
     */
    public static final String GC_MONITOR_NOTIF_INFO_DESCR = "6";

    public static final String GC_TE_INITIAL_NOTIF_MSG = "7";

    public static final String MUST_SPECIFY_LOGGER_NAME = "8";

    /**
     * Keys 9 to 14 describe an open type for one queried item and its fields: index, ObjectName,
     * attribute name within that MBean, and display name. Key 14 describes the ordered list made
     * of such items.
     */
    public static final String OPEN_INFO_ITEM_TYPE_DESCR = "9";

    public static final String OPEN_INFO_ITEM_TYPE_IDX_ITEM_DESCR = "10";

    public static final String OPEN_INFO_ITEM_TYPE_OBJECT_NAME_ITEM_DESCR = "11";

    public static final String OPEN_INFO_ITEM_TYPE_ATTR_NAME_ITEM_DESCR = "12";

    public static final String OPEN_INFO_ITEM_TYPE_DISPLAY_NAME_ITEM_DESCR = "13";

    public static final String OPEN_INFO_ITEMS_TYPE_DESCR = "14";

    public static final String MUST_SPECIFY_TARGET_MBEAN_OBJECT_NAME = "15";

    /**
     * {0} is the name of the MBean that does not broadcast notifications. MBEANS_NOT_FOUND_MSG,
     * which follows, takes an ObjectName pattern rather than a single name.
     */
    public static final String MBEAN_NOT_NOTIF_BC_MSG = "16";

    public static final String MBEANS_NOT_FOUND_MSG = "17";

    /**
     * The text states that both 0 and 100 are allowed, so any check paired with this message
     * should accept both end points.
     */
    public static final String PERCENTAGES_MUST_BE_BETWEEN_0_AND_100 = "18";

    public static final String CAN_ONLY_SAVE_TO_FILE_URL = "19";

    public static final String MUST_SPECIFY_SUB_LOADER_NAME = "20";

    public static final String CANNOT_CHANGE_LOADER_NAME = "21";

    /**
     * The key values jump from 22 to 25 here, and later values are out of declaration order, such
     * as 91 just below and 99 to 105 near the end. The strings 23, 24, 80 and 106 to 115 are not
     * taken. When adding a key, check the value against every constant in the class, not just the
     * last one declared.
     */
    public static final String COULD_NOT_REGISTER_NEW_MBEAN = "22";

    /**
     * In the loader family, the start and stop messages (26, 27) take the config file URL as {0},
     * and the load and save started or finished messages take the source or target as {0}. The
     * unload messages (88, 89) take no argument.
     */
    public static final String MBEAN_LOADER_NOTIF_DESCR = "25";

    public static final String MBEAN_LOADER_START_NOTIF_MSG = "26";

    public static final String MBEAN_LOADER_STOP_NOTIF_MSG = "27";

    public static final String MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG = "28";

    public static final String MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG = "29";

    /**
     * Declared here with value 91, but its table row sits beside keys 116 to 119. Row placement
     * does not matter for lookup. All four MIN_HEAP texts take a byte count as {0}, and this one
     * says the JVM will terminate.
     */
    public static final String MIN_HEAP_NOT_AVAIL_NOTIF_MSG = "91";

    /**
     * Takes no arguments. MUST_SPECIFY_EMAIL_SERVER and EMAILER_NOT_READY further down are the
     * other email preconditions with fixed text.
     */
    public static final String NO_EMAIL_RECIPIENTS_SPECIFIED = "30";

    /**
     * The heap-usage pair (31, 32) and the CPU pair (33, 34) each have STILL and NO_LONGER
     * counterparts at 43 to 46. Each of the four messages takes one percentage as {0}, followed by
     * a percent sign in the text.
     */
    public static final String HEAP_PERCENT_USAGE_TE_NOTIF_DESCR = "31";

    public static final String HEAP_PERCENT_USAGE_TE_INITIAL_NOTIF_MSG = "32";

    public static final String PROCESS_PERCENT_CPU_TE_NOTIF_DESCR = "33";

    public static final String PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_MSG = "34";

    /**
     * This key, NO_THREAD_INFO and NO_DUMPER_AVAILABLE carry fixed text with no placeholders.
     * NO_MBEAN_AVAILABLE_MSG (116) is the general form and takes the MBean kind as {0}.
     */
    public static final String NO_EMAILER_AVAILABLE = "35";

    public static final String NO_THREAD_INFO = "36";

    public static final String NO_DUMPER_AVAILABLE = "37";

    public static final String MUST_SPECIFY_MBEAN_OBJECT_NAME = "38";

    /**
     * MONITOR_ALREADY_EXISTS_MSG and NO_MONITOR_WITH_NAME_MSG both take the monitor name as {0},
     * so the duplicate case and the missing case report the same value.
     */
    public static final String MONITOR_ALREADY_EXISTS_MSG = "39";

    public static final String MUST_SPECIFY_MONITOR_NAME = "40";

    public static final String NO_MONITOR_WITH_NAME_MSG = "41";

    public static final String MUST_SPECIFY_RELATIVE_OBJECT_NAME = "42";

    public static final String HEAP_PERCENT_USAGE_TE_STILL_NOTIF_MSG = "43";

    public static final String HEAP_PERCENT_USAGE_TE_NO_LONGER_NOTIF_MSG = "44";

    public static final String PROCESS_PERCENT_CPU_TE_STILL_NOTIF_MSG = "45";

    public static final String PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_MSG = "46";

    public static final String GC_TE_STILL_NOTIF_MSG = "47";

    public static final String GC_TE_NO_LONGER_NOTIF_MSG = "48";

    /**
     * Takes three arguments in this order: property name, old value, new value. This matches the
     * item descriptions at keys 51 to 53. Supplying fewer arguments leaves the later placeholders
     * unfilled by the caller.
     */
    public static final String PROP_CHANGE_NOTIF_MSG = "49";

    public static final String PROP_CHANGE_NOTIF_DESCR = "50";

    public static final String PROP_CHANGE_DATA_PROP_NAME_ITEM_DESCR = "51";

    public static final String PROP_CHANGE_DATA_OLD_VALUE_ITEM_DESCR = "52";

    public static final String PROP_CHANGE_DATA_NEW_VALUE_ITEM_DESCR = "53";

    public static final String PROP_CHANGE_DATA_TYPE_DESCR = "54";

    /**
     * The CPU time and user time item texts state that values are in seconds and that -1 means the
     * figure could not be obtained. Producers of these items should use -1, not zero, for that
     * case.
     */
    public static final String THREAD_CPU_TIME_ROW_TYPE_DESCR = "55";

    public static final String THREAD_ID_ITEM_DESCR = "56";

    public static final String THREAD_NAME_ITEM_DESCR = "57";

    public static final String THREAD_CPU_TIME_ITEM_DESCR = "58";

    public static final String THREAD_USER_TIME_ITEM_DESCR = "59";

    public static final String THREAD_CPU_TIME_TYPE_DESCR = "60";

    public static final String THREAD_PERC_CPU_TIME_ITEM_DESCR = "61";

    /**
     * {0} is the class that was checked and {1} is the type it was required to extend or
     * implement.
     */
    public static final String CLASS_DOES_NOT_EXTEND_MSG = "62";

    /**
     * ADD_INJ_TRG_PATT_NOT_SUPP has no placeholder. USE_OF_OBJ_ATTRS_NOT_SUPP takes the
     * unsupported class as {0}.
     */
    public static final String ADD_INJ_TRG_PATT_NOT_SUPP = "63";

    public static final String USE_OF_OBJ_ATTRS_NOT_SUPP = "64";

    /**
     * Keys 65 to 70 describe one measurement interval: start time, end time, process CPU
     * percentage, the per-thread CPU table and elapsed seconds.
     */
    public static final String OVERALL_CPU_DATA_TYPE_DESCR = "65";

    public static final String START_TIME_ITEM_DESCR = "66";

    public static final String END_TIME_ITEM_DESCR = "67";

    public static final String PROCESS_PERC_CPU_ITEM_DESCR = "68";

    public static final String THREAD_CPU_TIME_DATA_ITEM_DESCR = "69";

    public static final String ELAPSED_TIME_ITEM_DESCR = "70";

    /**
     * Keys 71 to 74 and 122 describe outgoing RMI call statistics over a measurement interval:
     * call count, total seconds, average seconds and calls per second.
     */
    public static final String RMI_STATS_DATA_TYPE_DESCR = "71";

    public static final String CALLS_ITEM_DESCR = "72";

    public static final String TOTAL_CALL_SECONDS_ITEM_DESCR = "73";

    public static final String AVE_CALL_SECONDS_ITEM_DESCR = "74";

    /**
     * {0} is the rejected support call number.
     */
    public static final String INVALID_CALL_NUMBER = "75";

    /**
     * Keys 76 to 79 and 81 to 85 report send or connect failures without arguments. The exceptions
     * are the some-nodes variants (83, 85), which take the list of failing nodes as {0}.
     */
    public static final String FAILED_TO_SEND_LOCAL_LOGS_AND_MBEANS = "76";

    public static final String FAILED_TO_SEND_LOCAL_LOGS = "77";

    public static final String FAILED_TO_SEND_LOCAL_MBEANS = "78";

    public static final String FAILED_TO_CONNECT_TO_SERVER_MANAGER_JMX_SERVER = "79";

    public static final String FAILED_TO_SEND_MBEANS_OR_LOGS_FOR_CLUSTER = "81";

    public static final String FAILED_TO_SEND_MBEANS_FOR_CLUSTER = "82";

    public static final String FAILED_TO_SEND_MBEANS_FOR_SOME_NODES = "83";

    public static final String FAILED_TO_SEND_LOGS_FOR_CLUSTER = "84";

    public static final String FAILED_TO_SEND_LOGS_FOR_SOME_NODES = "85";

    /**
     * Fixed text reporting that the requested MBean server operation has an invalid access level.
     * OPERATION_NOT_FOUND_MSG takes the operation name as {0}.
     */
    public static final String INVALID_MBEAN_OPER_ACCESS_LEVEL = "86";

    public static final String OPERATION_NOT_FOUND_MSG = "87";

    public static final String MBEAN_LOADER_UNLOAD_STARTED_NOTIF_MSG = "88";

    public static final String MBEAN_LOADER_UNLOAD_FINISHED_NOTIF_MSG = "89";

    public static final String EMAILER_NOT_READY = "90";

    public static final String NO_MBEAN_AVAILABLE_MSG = "116";

    public static final String MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_MSG = "117";

    public static final String MIN_HEAP_NOT_AVAIL_NOTIF_DESCR = "118";

    public static final String MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_MSG = "119";

    /**
     * GC_DATA_TYPE_DESCR and PERC_TIME_IN_GC_ITEM_DESCR describe collection data and the
     * collection-time percentage within a measurement interval.
     */
    public static final String GC_DATA_TYPE_DESCR = "120";

    public static final String PERC_TIME_IN_GC_ITEM_DESCR = "121";

    public static final String CALLS_PER_SECOND_ITEM_DESCR = "122";

    /**
     * Keys 123 to 126 describe one child row (name and class) and the table of such rows.
     */
    public static final String CHILD_DATA_TYPE_DESCR = "123";

    public static final String CHILD_NAME_ITEM_DESCR = "124";

    public static final String CHILD_CLASS_ITEM_DESCR = "125";

    public static final String CHILD_DATA_TABLE_TYPE_DESCR = "126";

    public static final String MBEAN_LOADER_SAVE_STARTED_NOTIF_MSG = "127";

    public static final String MBEAN_LOADER_SAVE_FINISHED_NOTIF_MSG = "128";

    /**
     * Keys 129 to 135 describe script file data. LASTMODIFIED is the modification date of the
     * contents last used, while CURRENTLASTMODIFIED is the file's present date, so comparing the
     * two shows whether the file changed. Keys 136 to 139 describe the exception rows attached to
     * it.
     */
    public static final String SCRIPT_FILE_REF_TYPE_DESCR = "129";

    public static final String SCRIPT_FILE_REF_FILEREF_ITEM_DESCR = "130";

    public static final String SCRIPT_FILE_REF_URL_ITEM_DESCR = "131";

    public static final String SCRIPT_FILE_REF_LASTMODIFIED_ITEM_DESCR = "132";

    public static final String SCRIPT_FILE_REF_CURRENTLASTMODIFIED_ITEM_DESCR = "133";

    public static final String SCRIPT_FILE_REF_CONTENTS_ITEM_DESCR = "134";

    public static final String SCRIPT_FILE_REF_EXCEPTIONS_ITEM_DESCR = "135";

    public static final String EXCEPTION_TYPE_DESCR = "136";

    public static final String EXCEPTION_CLASS_ITEM_DESCR = "137";

    public static final String EXCEPTION_MESSAGE_ITEM_DESCR = "138";

    public static final String STACKTRACE_ITEM_DESCR = "139";

    /**
     * Keys 140 to 146 describe a script engine. NO_SUCH_SCRIPT_ENGINE_MSG takes the requested
     * engine name as {0}.
     */
    public static final String SCRIPT_ENGINE_INFO_TYPE_DESCR = "140";

    public static final String SCRIPT_ENGINE_NAME_ITEM_DESCR = "141";

    public static final String SCRIPT_ENGINE_VERSION_ITEM_DESCR = "142";

    public static final String SCRIPT_EXTENSIONS_ITEM_DESCR = "143";

    public static final String SCRIPT_LANGUAGE_NAME_ITEM_DESCR = "144";

    public static final String SCRIPT_LANGUAGE_VERSION_ITEM_DESCR = "145";

    public static final String SCRIPT_SHORT_NAMES_ITEM_DESCR = "146";

    public static final String NO_SUCH_SCRIPT_ENGINE_MSG = "147";

    public static final String MUST_SPECIFY_EMAIL_SERVER = "148";

    public static final String PROCESS_INFO_TYPE_START_DATE_ITEM_DESCR = "149";

    /**
     * The allocation text gives -1 as the value when the estimate is unavailable. The percentage
     * item is relative to the total bytes across all tracked threads, described by key 152.
     */
    public static final String THREAD_BYTES_ALLOCATED_DESCR = "150";

    public static final String THREAD_PERC_TRACKED_BYTES_ALLOCATED_DESCR = "151";

    public static final String TOTAL_TRACKED_BYTES_ALLOCATED_DESCR = "152";

    /**
     * The blocked and waited counts have no sentinel, but their matching seconds items state that
     * they are approximate and -1 when unavailable.
     */
    public static final String THREAD_BLOCKED_COUNT_ITEM_DESCR = "153";

    public static final String THREAD_BLOCKED_SECONDS_ITEM_DESCR = "154";

    public static final String THREAD_WAITED_COUNT_ITEM_DESCR = "155";

    public static final String THREAD_WAITED_SECONDS_ITEM_DESCR = "156";

    /**
     * This item and the method context ID item text say the value is empty when it changed between
     * the start and end of the interval.
     */
    public static final String THREAD_SERVLET_REQUEST_ID_DESCR = "157";

    public static final String THREAD_METHOD_CONTEXT_ID_DESCR = "158";
    
    public static final String PROP_RESET_NOTIF_MSG = "159";
    
    public static final String PROP_CHANGES_DATA_TYPE_DESCR = "160";
    
    /**
     * The two NO_LONGER messages take the memory pool name as {0}. One is for the collection usage
     * threshold and one for the usage threshold.
     */
    public static final String MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_MSG = "161";
    
    public static final String MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_MSG = "162";
    
    public static final String MEMORY_POOL_TE_NO_LONGER_NOTIF_DESCR = "163";
    
    /**
     * Keys 99 to 103 describe a class loader resource: URL, last modified date, size in bytes and
     * checksum.
     */
    public static final String CHECK_RESOURCE_DATA_TYPE_DESCR = "99"; 
    
    public static final String CHECK_RESOURCE_DATA_URL_ITEM_DESCR = "100"; 

    public static final String CHECK_RESOURCE_DATA_LAST_MODIFIED_ITEM_DESCR = "101";
    
    public static final String CHECK_RESOURCE_DATA_SIZE_ITEM_DESCR = "102";

    public static final String CHECK_RESOURCE_DATA_CRC_ITEM_DESCR = "103";

    public static final String DEADLOCK_DETECTED_NOTIF_DESCR = "104";
    
    /**
     * {0} is the list of threads involved in the detected deadlock.
     */
    public static final String DEADLOCK_DETECTED_NOTIF_MSG = "105";

    /**
     * Keys 92 to 98 cover the process registry. PROCESS_ADDED_MSG and PROCESS_REMOVED_MSG take the
     * affected Java process as {0}, and the info items describe the name, JMX service URL and
     * start date (149).
     */
    public static final String PROCESS_MONITOR_NOTIF_INFO_DESCR = "92";

    public static final String PROCESS_INFO_TYPE_DESCR = "93";

    public static final String PROCESS_INFO_TYPE_NAME_ITEM_DESCR = "94";

    public static final String PROCESS_INFO_TYPE_JMX_URL_ITEM_DESCR = "95";

    public static final String PROCESS_INFOS_TABULAR_TYPE_DESCR = "96";
    
    public static final String PROCESS_ADDED_MSG = "97";

    public static final String PROCESS_REMOVED_MSG = "98";

    /**
     * Each row is a two-element {key, text} pair with the key first. Row order has no effect
     * because ListResourceBundle looks entries up by key. Every constant declared above has a row
     * here. A key with no row anywhere in the bundle chain makes getObject and getString throw
     * MissingResourceException.
     */
    static final Object[][] contents = {

            {MUST_SPECIFY_HANDLER_NAME, "必须指定 'handlerName'"},
            {MBEAN_NOT_FOUND_MSG, "未找到名为 '{0}' 的 MBean"},
            {MBEAN_ALREADY_EXISTS_MSG, "'{0}' 已存在"},
            {PARSE_ERROR_HERE_MSG, "解析错误: {0}<此处>{1}"},
            {BAD_EMAIL_ADDRESS_LIST_MSG, "错误的电子邮件地址列表: '{0}'"},
            {MUST_SPECIFY_EMAIL_LIST_NAME, "必须指定 'emailListName'"},
            {GC_MONITOR_NOTIF_INFO_DESCR, "超出垃圾收集时间百分比阈值的通知"},
            {GC_TE_INITIAL_NOTIF_MSG,
                    "已超出垃圾收集时间阈值; 垃圾收集所占的时间百分比: {0}%"},
            {MUST_SPECIFY_LOGGER_NAME, "必须指定 'loggerName'"},
            {OPEN_INFO_ITEM_TYPE_DESCR, "要查询的 MBean 数据的简化规范"},
            {OPEN_INFO_ITEM_TYPE_IDX_ITEM_DESCR, "项索引"},
            {OPEN_INFO_ITEM_TYPE_OBJECT_NAME_ITEM_DESCR, "MBean 的 ObjectName"},
            {OPEN_INFO_ITEM_TYPE_ATTR_NAME_ITEM_DESCR,
                    "'mbeanObjectName' 中的属性名称"},
            {OPEN_INFO_ITEM_TYPE_DISPLAY_NAME_ITEM_DESCR,
                    "显示要用于此项的名称"},
            {OPEN_INFO_ITEMS_TYPE_DESCR, "要查询的 MBean 数据的已排序规范列表"},
            {MUST_SPECIFY_TARGET_MBEAN_OBJECT_NAME,
                    "必须指定 'targetMBeanObjectName'"},
            {MBEAN_NOT_NOTIF_BC_MSG, "{0} 不是通知广播器"},
            {MBEANS_NOT_FOUND_MSG, "未找到 MBean 匹配模式 '{0}'"},
            {PERCENTAGES_MUST_BE_BETWEEN_0_AND_100,
                    "百分比的值必须在 0 到 100 之间 (包括 0 和 100)"},
            {CAN_ONLY_SAVE_TO_FILE_URL, "只能保存本机文件。"},
            {MUST_SPECIFY_SUB_LOADER_NAME, "必须指定子加载程序的名称"},
            {CANNOT_CHANGE_LOADER_NAME, "加载程序名称指定之后即无法更改"},
            {COULD_NOT_REGISTER_NEW_MBEAN, "无法注册刚刚实例化的 MBean"},
            {MBEAN_LOADER_NOTIF_DESCR,
                    "MBean 加载程序启动、停止、加载和保存通知"},
            {MBEAN_LOADER_START_NOTIF_MSG,
                    "MBean 加载程序已启动 [MBeanConfigFileURL={0}]"},
            {MBEAN_LOADER_STOP_NOTIF_MSG,
                    "MBean 加载程序已停止 [MBeanConfigFileURL={0}]"},
            {MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG,
                    "MBean 加载程序开始从 {0} 中加载"},
            {MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG,
                    "MBean 加载程序完成在 {0} 中加载"},
            {NO_EMAIL_RECIPIENTS_SPECIFIED,
                    "未指定电子邮件收件人; 电子邮件无法发送。"},
            {HEAP_PERCENT_USAGE_TE_NOTIF_DESCR, "超过堆使用率阈值的通知"},
            {HEAP_PERCENT_USAGE_TE_INITIAL_NOTIF_MSG,
                    "已超出堆使用百分比阈值; 已使用 {0}%"},
            {PROCESS_PERCENT_CPU_TE_NOTIF_DESCR, "超出 CPU 处理时间百分比阈值的通知"},
            {PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_MSG,
                    "已超出 CPU 处理时间百分比阈值; 已使用 {0}%"},
            {NO_EMAILER_AVAILABLE, "没有可用电子邮件发送器 MBean。"},
            {NO_THREAD_INFO, "无法获取任何线程信息。"},
            {NO_DUMPER_AVAILABLE, "没有可用 dumper MBean。"},
            {MUST_SPECIFY_MBEAN_OBJECT_NAME, "必须指定 'mbeanObjectName'"},
            {MONITOR_ALREADY_EXISTS_MSG, "名为 '{0}' 的监视器已经存在"},
            {MUST_SPECIFY_MONITOR_NAME, "必须指定 'monitorName'"},
            {NO_MONITOR_WITH_NAME_MSG, "不存在名为 '{0}' 的监视器。"},
            {MUST_SPECIFY_RELATIVE_OBJECT_NAME,
                    "必须指定 'relativeObjectName'"},
            {HEAP_PERCENT_USAGE_TE_STILL_NOTIF_MSG,
                    "仍超出堆使用百分比阈值; 已使用 {0}%"},
            {HEAP_PERCENT_USAGE_TE_NO_LONGER_NOTIF_MSG,
                    "不再超出堆使用百分比阈值; 已使用 {0}%"},
            {PROCESS_PERCENT_CPU_TE_STILL_NOTIF_MSG,
                    "仍超出 CPU 处理时间百分比阈值; 已使用 {0}%"},
            {PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_MSG,
                    "不再超出 CPU 处理时间百分比的阈值; 已使用 {0}%"},
            {GC_TE_STILL_NOTIF_MSG,
                    "仍超出垃圾收集时间阈值; 垃圾收集时间百分比: {0}%"},
            {GC_TE_NO_LONGER_NOTIF_MSG,
                    "不再超出垃圾收集时间阈值; 垃圾收集时间百分比: {0}%"},
            {PROP_CHANGE_NOTIF_MSG, "'{0}' 属性的值从 '{1}' 更改为 '{2}'"},
            {PROP_CHANGE_NOTIF_DESCR, "属性值更改通知"},
            {PROP_CHANGE_DATA_PROP_NAME_ITEM_DESCR, "值已更改的属性的名称"},
            {PROP_CHANGE_DATA_OLD_VALUE_ITEM_DESCR, "属性的原值"},
            {PROP_CHANGE_DATA_NEW_VALUE_ITEM_DESCR, "属性的新值"},
            {PROP_CHANGE_DATA_TYPE_DESCR, "说明属性更改的数据"},
            {THREAD_CPU_TIME_ROW_TYPE_DESCR, "说明线程及其累积 CPU 时间的数据"},
            {THREAD_ID_ITEM_DESCR, "线程 ID"},
            {THREAD_NAME_ITEM_DESCR, "线程名称"},
            {THREAD_CPU_TIME_ITEM_DESCR,
                    "线程累计 CPU 时间 (以秒计); -1 表示无法获取此信息的情况"},
            {THREAD_USER_TIME_ITEM_DESCR,
                    "线程累计用户模式 CPU 时间 (以秒计); -1 表示无法获取此信息的情况"},
            {THREAD_CPU_TIME_TYPE_DESCR, "说明线程及其累计 CPU 时间的数据"},
            {THREAD_PERC_CPU_TIME_ITEM_DESCR, "此线程中 CPU 时间累计百分比"},
            {CLASS_DOES_NOT_EXTEND_MSG,
                    "{0} 并未扩展或实现 {1}。"},
            {ADD_INJ_TRG_PATT_NOT_SUPP,
                    "addInjectionTarget() 不支持 ObjectName 模式"},
            {USE_OF_OBJ_ATTRS_NOT_SUPP, "不支持使用类 {0}"},
            {OVERALL_CPU_DATA_TYPE_DESCR,
                    "有关此进程及其线程使用 CPU 的数据"},
            {START_TIME_ITEM_DESCR, "测量间隔的开始时间"},
            {END_TIME_ITEM_DESCR, "测量间隔的结束时间"},
            {PROCESS_PERC_CPU_ITEM_DESCR,
                    "在测量间隔期间进程所使用的 CPU 百分比"},
            {THREAD_CPU_TIME_DATA_ITEM_DESCR,
                    "有关在测量间隔期间累计线程 CPU 时间的数据"},
            {ELAPSED_TIME_ITEM_DESCR, "测量间隔的运行时间 (以秒计)"},
            {RMI_STATS_DATA_TYPE_DESCR, "有关传出 RMI 调用的统计信息"},
            {CALLS_ITEM_DESCR, "在测量间隔期间发生的调用数"},
            {TOTAL_CALL_SECONDS_ITEM_DESCR,
                    "测量间隔期间的总 RMI 调用时间 (以秒计)"},
            {AVE_CALL_SECONDS_ITEM_DESCR,
                    "测量间隔期间 RMI 调用的平均运行时间 (以秒计)"},
            {INVALID_CALL_NUMBER, "无效的支持呼叫号: {0}"},
            {FAILED_TO_SEND_LOCAL_LOGS_AND_MBEANS, "试图发送本地日志和 MBeans 失败"},
            {FAILED_TO_SEND_LOCAL_LOGS, "试图发送本地日志失败"},
            {FAILED_TO_SEND_LOCAL_MBEANS, "试图发送本地 MBeans 失败"},
            {FAILED_TO_CONNECT_TO_SERVER_MANAGER_JMX_SERVER,
                    "无法连接到服务器管理器的 JMX 服务器"},
            {FAILED_TO_SEND_MBEANS_OR_LOGS_FOR_CLUSTER,
                    "无法发送群集的 MBeans 或日志"},
            {FAILED_TO_SEND_MBEANS_FOR_CLUSTER, "无法发送群集的 MBeans"},
            {FAILED_TO_SEND_MBEANS_FOR_SOME_NODES,
                    "无法发送一些群集节点的 MBeans: {0}"},
            {FAILED_TO_SEND_LOGS_FOR_CLUSTER, "无法发送群集的日志"},
            {FAILED_TO_SEND_LOGS_FOR_SOME_NODES,
                    "无法发送一些群集节点的日志: {0}"},
            {INVALID_MBEAN_OPER_ACCESS_LEVEL, "访问被拒绝! 请求的 MBean 服务器操作的访问级别无效。"},
            {OPERATION_NOT_FOUND_MSG, "无法找到名为 {0} 的操作"},
            {MBEAN_LOADER_UNLOAD_STARTED_NOTIF_MSG,
                    "MBean 加载程序已启动卸载"},
            {MBEAN_LOADER_UNLOAD_FINISHED_NOTIF_MSG,
                    "MBean 加载程序已完成卸载"},
            {EMAILER_NOT_READY,
                    "电子邮件群发工具尚未准备好执行发送电子邮件的任务"},
            {MIN_HEAP_NOT_AVAIL_NOTIF_MSG,
                    "在堆上，只能分配小于阈值的 {0} 字节; JVM 将终止"},
            {NO_MBEAN_AVAILABLE_MSG, "没有可用 '{0}' MBean"},
            {MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_MSG,
                    "明确进行了垃圾收集之后，在堆上的可用字节少于阈值 {0} 字节。"},
            {MIN_HEAP_NOT_AVAIL_NOTIF_DESCR, "最小指定堆内存不可用通知"},
            {MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_MSG,
                    "在堆上，最小阈值 {0} 字节再一次可用"},
            {GC_DATA_TYPE_DESCR, "测量间隔中的垃圾收集数据"},
            {PERC_TIME_IN_GC_ITEM_DESCR,
                    "在测量间隔中，垃圾收集所占的百分比"},
            {CALLS_PER_SECOND_ITEM_DESCR,
                    "在测量间隔中，平均每秒 RMI 调用次数"},
            {CHILD_DATA_TYPE_DESCR, "子项数据"},
            {CHILD_NAME_ITEM_DESCR, "子项名称"},
            {CHILD_CLASS_ITEM_DESCR, "子项类"},
            {CHILD_DATA_TABLE_TYPE_DESCR, "子项数据表"},
            {MBEAN_LOADER_SAVE_STARTED_NOTIF_MSG,
                    "MBean 加载程序已开始保存至 {0}"},
            {MBEAN_LOADER_SAVE_FINISHED_NOTIF_MSG,
                    "MBean 加载程序已完成保存至 {0}"},
            {SCRIPT_FILE_REF_TYPE_DESCR, "脚本文件数据"},
            {SCRIPT_FILE_REF_FILEREF_ITEM_DESCR, "文件参考字符串"},
            {SCRIPT_FILE_REF_URL_ITEM_DESCR, "文件的 URL"},
            {SCRIPT_FILE_REF_LASTMODIFIED_ITEM_DESCR, "已使用文件内容的修改日期"},
            {SCRIPT_FILE_REF_CURRENTLASTMODIFIED_ITEM_DESCR, "文件的当前修改日期"},
            {SCRIPT_FILE_REF_CONTENTS_ITEM_DESCR, "文件内容"},
            {SCRIPT_FILE_REF_EXCEPTIONS_ITEM_DESCR, "与文件关联的例外"},
            {EXCEPTION_TYPE_DESCR, "例外数据"}, {EXCEPTION_CLASS_ITEM_DESCR, "例外类"},
            {EXCEPTION_MESSAGE_ITEM_DESCR, "例外消息"},
            {STACKTRACE_ITEM_DESCR, "例外栈追踪"},
            {SCRIPT_ENGINE_INFO_TYPE_DESCR, "脚本引擎信息"},
            {SCRIPT_ENGINE_NAME_ITEM_DESCR, "脚本引擎全名"},
            {SCRIPT_ENGINE_VERSION_ITEM_DESCR, "脚本引擎版本"},
            {SCRIPT_EXTENSIONS_ITEM_DESCR, "与脚本引擎关联的文件扩展名"},
            {SCRIPT_LANGUAGE_NAME_ITEM_DESCR, "脚本语言名称"},
            {SCRIPT_LANGUAGE_VERSION_ITEM_DESCR, "脚本语言版本"},
            {SCRIPT_SHORT_NAMES_ITEM_DESCR, "脚本引擎简称"},
            {NO_SUCH_SCRIPT_ENGINE_MSG, "没有这样的脚本引擎: {0}"},
            {MUST_SPECIFY_EMAIL_SERVER,
                    "必须指定电子邮件服务器；未指定 Emailer MBean 的 MailServer 属性"},
            {PROCESS_INFO_TYPE_START_DATE_ITEM_DESCR, "Java 进程的开始日期"},
            {THREAD_BYTES_ALLOCATED_DESCR,
                    "由线程分配估计的字节；无法获得此信息则为 -1"},
            {THREAD_PERC_TRACKED_BYTES_ALLOCATED_DESCR, "由此线程分配的跟踪字节百分比"},
            {TOTAL_TRACKED_BYTES_ALLOCATED_DESCR,
                    "由所有已跟踪线程分配的总字节数"},
            {THREAD_BLOCKED_COUNT_ITEM_DESCR, "线程处于 BLOCKED 状态的次数"},
            {THREAD_BLOCKED_SECONDS_ITEM_DESCR,
                    "线程处于 BLOCKED 状态的近似时间(以秒计); 如果不可用则为 -1"},
            {THREAD_WAITED_COUNT_ITEM_DESCR,
                    "线程处于 WAITING 或 TIMED_WAITING 状态的次数"},
            {THREAD_WAITED_SECONDS_ITEM_DESCR,
                    "线程处于 WAITING 或 TIMED_WAITING 状态的近似时间(以秒计); 如果不可用则为 -1"},
            {THREAD_SERVLET_REQUEST_ID_DESCR,
                    "与线程关联的 servlet 请求 ID; 如果在开始和结束间隔之间发生更改则为空"},
            {THREAD_METHOD_CONTEXT_ID_DESCR,
                    "与线程关联的方法上下文 ID; 如果在开始和结束间隔之间发生更改则为空"},
            {PROP_RESET_NOTIF_MSG, "属性已重置。"},
            {PROP_CHANGES_DATA_TYPE_DESCR, "说明属性更改的数据"},
            {MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_MSG,
                    "集合使用阈值不再超过内存池: {0}"},
            {MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_MSG,
                    "使用阈值不再超过内存池: {0}"},
            {MEMORY_POOL_TE_NO_LONGER_NOTIF_DESCR, "内存池阈值不再超出通知"},
            {CHECK_RESOURCE_DATA_TYPE_DESCR, "类加载程序资源属性"},
            {CHECK_RESOURCE_DATA_URL_ITEM_DESCR, "加载程序资源的 URL"},
            {CHECK_RESOURCE_DATA_LAST_MODIFIED_ITEM_DESCR, "加载程序资源的最新修改日期"},
            {CHECK_RESOURCE_DATA_SIZE_ITEM_DESCR, "加载程序资源的大小 (字节数)"},
            {CHECK_RESOURCE_DATA_CRC_ITEM_DESCR, "加载程序资源的校验和"},
            {DEADLOCK_DETECTED_NOTIF_DESCR, "由定期死锁检查器检测到的线程死锁通知"},
            {DEADLOCK_DETECTED_NOTIF_MSG, "已检测到死锁，介于下列线程之间: {0}"},
            {PROCESS_MONITOR_NOTIF_INFO_DESCR,
                    "从注册集添加或移除进程的通知"}, {PROCESS_INFO_TYPE_DESCR, "关于 Java 进程的基本信息"},
            {PROCESS_INFO_TYPE_NAME_ITEM_DESCR, "Java 进程的名称"},
            {PROCESS_INFO_TYPE_JMX_URL_ITEM_DESCR, "Java 进程的 JMX 服务 URL"},
            {PROCESS_INFOS_TABULAR_TYPE_DESCR, "关于 Java 进程的基本信息"},
            {PROCESS_ADDED_MSG, "已添加的 Java 进程: {0}"},
            {PROCESS_REMOVED_MSG, "已移除的 Java 进程: {0}"},

    };

    /**
     * Returns the shared static table itself, not a copy. ListResourceBundle reads it to build the
     * key lookup it serves afterwards.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }
}
