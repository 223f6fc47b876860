package wt.clients.ixb;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.ixb.ixbResource")
public final class ixbResource_zh_CN extends WTListResourceBundle {
   /**
    * Export.
    **/
   @RBEntry("导出")
   public static final String EXPORT_FRAME_TITLE = "0";

   /**
    * Submit.
    **/
   @RBEntry("提交")
   public static final String SUBMIT_LABEL = "1";

   /**
    * Exit.
    **/
   @RBEntry("退出")
   public static final String EXIT_LABEL = "2";

   /**
    * Select a Structure Type to Add.
    **/
   @RBEntry("选择要添加的结构类型")
   public static final String ADD_ITEM_TO_LIST_DIALOG_TITLE = "3";

   /**
    * Objects to be Exported.
    **/
   @RBEntry("要导出的对象")
   public static final String ELEMENTS_PANEL_TITLE = "4";

   /**
    * Add....
    **/
   @RBEntry("添加...")
   public static final String ADD_LABEL = "5";

   /**
    * Add an object to the list.
    **/
   @RBEntry("将一个对象添加至列表")
   public static final String ADD_TO_ELEMENTS_LIST_TOOLTIP = "6";

   /**
    * Delete.
    **/
   @RBEntry("删除")
   public static final String DELETE_LABEL = "7";

   /**
    * Remove objects from the list.
    **/
   @RBEntry("从列表中移除对象")
   public static final String DELETE_FROM_ELEMENT_LIST_TOOLTIP = "8";

   /**
    * Objects.
    **/
   @RBEntry("对象")
   public static final String ELEMENT_LIST_TITLE = "9";

   /**
    * Export Status Log.
    **/
   @RBEntry("导出状况日志")
   public static final String EXPORT_STATUS_TITLE = "10";

   /**
    * Filters.
    **/
   @RBEntry("筛选器")
   public static final String FILTER_LIST_TITLE = "11";

   /**
    * Add filter to the list.
    **/
   @RBEntry("将筛选器添加至列表中")
   public static final String ADD_TO_FILTERS_LIST_TOOLTIP = "12";

   /**
    * Remove filters from the list.
    **/
   @RBEntry("从列表中移除筛选器")
   public static final String DELETE_FROM_FILTER_LIST_TOOLTIP = "13";

   /**
    * Please specify a "SaveAs" file!.
    **/
   @RBEntry("请指定一个 \"另存为\" 文件!")
   public static final String SPECIFY_SAVE_AS_FILE = "14";

   /**
    * "SaveAs" file is not specified!.
    **/
   @RBEntry("\"另存为\" 文件未被指定!")
   public static final String SAVE_AS_DIALOG_TITLE = "15";

   /**
    * Please Add an Object to the Element List!.
    **/
   @RBEntry("请将一个对象添加至元素列表!")
   public static final String ADD_ITEM_TO_ELEMENT_LIST = "16";

   /**
    * Element List is Empty!.
    **/
   @RBEntry("元素列表是空的!")
   public static final String EMPTY_LIST_DIALOG_TITLE = "17";

   /**
    * Navigate Top Level Object.
    **/
   @RBEntry("搜索顶级对象")
   public static final String NAVIGATION_DIALOG_TITLE = "18";

   /**
    * Top Level Object:.
    **/
   @RBEntry("顶级对象:")
   public static final String TOP_LEVEL_OBJECT_LABEL = "19";

   /**
    * Find....
    **/
   @RBEntry("搜索...")
   public static final String FIND_LABEL = "20";

   /**
    * Find Top Level Object.
    **/
   @RBEntry("查找顶级对象")
   public static final String NAVIGATOR_DIALOG_FIND_TOOLTIP = "21";

   /**
    * Navigator Search Dialog.
    **/
   @RBEntry("导航器搜索对话框")
   public static final String NAVIGATOR_SEARCH_TITLE = "22";

   /**
    * Components to be exported.
    **/
   @RBEntry("导出组件")
   public static final String MESSAGE_COMPONENTS_PANEL_TITLE = "23";

   /**
    * Find a message on its component.
    **/
   @RBEntry("在其组件上查找它的消息。")
   public static final String NAVIGATOR_SEARCH_DIALOG_FIND_TOOLTIP = "24";

   /**
    * Import Status Log.
    **/
   @RBEntry("导入状况日志")
   public static final String IMPORT_STATUS_TITLE = "25";

   /**
    * Import.
    **/
   @RBEntry("导入")
   public static final String IMPORT_FRAME_TITLE = "26";

   /**
    * Import Rules File:.
    **/
   @RBEntry("导入规则文件: ")
   public static final String IMPORT_RULES_FILE = "27";

   /**
    * Import File Name:.
    **/
   @RBEntry("导入文件名:")
   public static final String IMPORT_DATA_FILE = "28";

   /**
    * Browse....
    **/
   @RBEntry("浏览...")
   public static final String BROWSE_LABEL = "29";

   /**
    * Browse for Rules file.
    **/
   @RBEntry("浏览映射规则文件")
   public static final String BROWSE_FOR_RULES_FILE_TOOLTIP = "30";

   /**
    * Browse for data file.
    **/
   @RBEntry("浏览导入文件")
   public static final String BROWSE_FOR_DATA_FILE_TOOLTIP = "31";

   /**
    * Export Rules File:.
    **/
   @RBEntry("导出规则文件: ")
   public static final String MAPPING_RULES_LABEL = "32";

   /**
    * Browse for mapping rules file.
    **/
   @RBEntry("浏览映射规则文件")
   public static final String BROWSE_MAP_RULES_TOOLTIP = "34";

   /**
    * Export File Name:.
    **/
   @RBEntry("导出文件名:")
   public static final String SAVE_AS_LABEL = "35";

   /**
    * Browse Path Name for Export File.
    **/
   @RBEntry("浏览导出文件的路径名")
   public static final String BROWSE_SAVE_AS_TOOLTIP = "36";

   /**
    * OK.
    **/
   @RBEntry("确定")
   public static final String OK_LABEL = "37";

   /**
    * Cancel.
    **/
   @RBEntry("取消")
   public static final String CANCEL_LABEL = "38";

   /**
    * Resolve Conflicts.
    **/
   @RBEntry("解决可忽视冲突")
   public static final String RESOLVE_CONFLICTS_STRING = "39";

   /**
    * Import Preferences.
    **/
   @RBEntry("导入设置")
   public static final String IMPORT_SETTINGS_PANEL_TITLE = "40";

   /**
    * Filter out portions of the elements that are not visible under the
    *             users configuration specification.
    **/
   @RBEntry("在用户配置规范内，各元素中不可见部分将被筛选出来。 ")
   public static final String FILTER_BY_CONFIG_SPEC_MESSAGE = "41";

   /**
    * Filter via Configuration Specification
    **/
   @RBEntry("通过配置规范来筛选 ")
   public static final String FILTER_BY_CONFIG_SPEC_TITLE = "42";

   /**
    * Select....
    **/
   @RBEntry("选择")
   public static final String SELECT_LABEL = "43";

   /**
    * Date Modified.
    **/
   @RBEntry("修改日期")
   public static final String FILTER_BY_TIME_TITLE = "44";

   /**
    * Include All Objects Created or Modified during the
    *             period of time:.
    **/
   @RBEntry("包括所有已创建或已修改的对象:")
   public static final String FILTER_BY_TIME_MESSAGE = "45";

   /**
    * Time Range.
    **/
   @RBEntry("时间范围")
   public static final String TIME_RANGE_LABEL = "46";

   /**
    * Time.
    **/
   @RBEntry("时间")
   public static final String PREVIOUS_TIME_LABEL = "47";

   /**
    * Days previous to current time.
    **/
   @RBEntry("当前时间之前的天数")
   public static final String DAYS_LABEL = "49";

   /**
    * Months previous to current time.
    **/
   @RBEntry("当前时间之前的月数")
   public static final String MONTHS_LABEL = "50";

   /**
    * From:.
    **/
   @RBEntry("自:")
   public static final String FROM_TIME = "51";

   /**
    * To:.
    **/
   @RBEntry("至:")
   public static final String TO_TIME = "52";

   /**
    * "From" date is not specified!.
    **/
   @RBEntry("未指定“自”日期!")
   public static final String START_DATE_IS_NULL = "53";

   /**
    * "To" date is not specified!.
    **/
   @RBEntry("未指定“至”日期!")
   public static final String END_DATE_IS_NULL = "54";

   /**
    * "To" date precedes "From" date!.
    **/
   @RBEntry("“至”日期早于“自”日期!")
   public static final String TO_DATE_PRECEDES_FROM_DATE = "55";

   /**
    * Time period is not valid!.
    **/
   @RBEntry("时间段无效!")
   public static final String TIME_PERIOD_IS_NOT_VALID = "56";

   /**
    * Please, select a valid time period!
    Valid time period is positive integer less or equal to 1000..
    **/
   @RBEntry("请选择一个有效的时间段!\n有效的时间段是一个不大于 1000 的正整数。")
   public static final String SELECT_VALID_TIME_PERIOD = "57";

   /**
    * Select start time.
    **/
   @RBEntry("选择开始时间")
   public static final String SELECT_START_TIME_TOOLTIP = "58";

   /**
    * Select end time.
    **/
   @RBEntry("选择结束时间")
   public static final String SELECT_END_TIME_TOOLTIP = "59";

   /**
    * Select Date and Time.
    **/
   @RBEntry("选择日期和时间")
   public static final String TIME_CHOOSER_TITLE = "60";

   /**
    * Select time measurement units..
    **/
   @RBEntry("选择时间单位")
   public static final String SELECT_TIME_UNIT_TOOLTIP = "61";

   /**
    * Type the number of time intervals..
    **/
   @RBEntry("键入时间间隔")
   public static final String TYPE_TIME_INTERVAL_TOOLTIP = "62";

   /**
    * Hours:.
    **/
   @RBEntry("小时:")
   public static final String HOURS_LABEL = "63";

   /**
    * Minutes:.
    **/
   @RBEntry("分钟:")
   public static final String MINUTES_LABEL = "64";

   /**
    * Enter Top Level Object.
    **/
   @RBEntry("输入顶级对象")
   public static final String NAVIGATION_DIALOG_PANEL_TITLE = "65";

   /**
    * Exchange Manager.
    **/
   @RBEntry("导入/导出管理")
   public static final String EXPORT_IMPORT_MANAGER_TITLE = "66";

   /**
    * Preview.
    **/
   @RBEntry("预览")
   public static final String PREVIEW_LABEL = "67";

   /**
    * {0} already exists.
    Do you want to replace it?.
    **/
   @RBEntry(" {0} 已经存在。\n您要替换它吗?")
   public static final String REPLACE_EXISTING_EXPORT_FILE = "68";

   /**
    * Save As.
    **/
   @RBEntry("另存为")
   public static final String SAVE_AS_WARNING_DIALOG_TITLE = "69";

   /**
    * Yes.
    **/
   @RBEntry("是")
   public static final String YES_LABEL = "70";

   /**
    * No.
    **/
   @RBEntry("否")
   public static final String NO_LABEL = "71";

   /**
    * Help.
    **/
   @RBEntry("帮助")
   public static final String HELP_LABEL = "72";

   /**
    * Preview export results.
    **/
   @RBEntry("预览导出结果")
   public static final String EXPORT_PREVIEW_TOOLTIP = "73";

   /**
    * Start export process.
    **/
   @RBEntry("开始导出进程")
   public static final String EXPORT_SUBMIT_TOOLTIP = "74";

   /**
    * Exit export window.
    **/
   @RBEntry("退出导出窗口")
   public static final String EXPORT_EXIT_TOOLTIP = "75";

   /**
    * Display Online Help.
    **/
   @RBEntry("显示联机帮助")
   public static final String HELP_TOOLTIP = "76";

   /**
    * Select a Structure Type to Add.
    **/
   @RBEntry("选择要添加的结构类型")
   public static final String SELECT_STRUCTURE_OK_TOOLTIP = "77";

   /**
    * Close structure selection task.
    **/
   @RBEntry("关闭该选择任务")
   public static final String SELECT_STRUCTURE_CANCEL_TOOLTIP = "78";

   /**
    * Add the selected objects to the objects list.
    **/
   @RBEntry("将选定对象添加至对象列表")
   public static final String NAVIGATOR_SEARCH_OK_TOOLTIP = "79";

   /**
    * Close search task.
    **/
   @RBEntry("关闭该搜索任务")
   public static final String NAVIGATOR_SEARCH_CANCEL_TOOLTIP = "80";

   /**
    * Date of modification.
    **/
   @RBEntry("修改日期")
   public static final String DATE_MODIFIED_OK_TOOLTIP = "81";

   /**
    * Close modification time task.
    **/
   @RBEntry("关闭修改时间任务")
   public static final String DATE_MODIFIED_CANCEL_TOOLTIP = "82";

   /**
    * Start import process.
    **/
   @RBEntry("开始导入进程")
   public static final String IMPORT_SUBMIT_TOOLTIP = "83";

   /**
    * Exit import window.
    **/
   @RBEntry("退出导入窗口")
   public static final String IMPORT_EXIT_TOOLTIP = "84";

   /**
    * Detailed Information Log.
    **/
   @RBEntry("详细信息日志")
   public static final String DETAILED_LOG_STRING = "85";

   /**
    * Select Filter to Add.
    **/
   @RBEntry("选择要添加的筛选器")
   public static final String ADD_FILTER_TO_LIST_DIALOG_TITLE = "86";

   /**
    * Error Message.
    **/
   @RBEntry("错误消息")
   public static final String ERROR_MESSAGE = "87";

   /**
    *        Unable to save the Log. 
    * Reason: {0}.
    **/
   @RBEntry("无法保存日志。 \n原因是: {0}")
   public static final String SAVE_LOG_ERROR = "88";

   /**
    * Save Log....
    **/
   @RBEntry("保存日志...")
   public static final String SAVE_LOG_LABEL = "89";

   /**
    * Save log in a file.
    **/
   @RBEntry("将日志保存到文件")
   public static final String SAVE_LOG_TOOLTIP = "90";

   /**
    * File designated for leaving exported data must be writeable!.
    **/
   @RBEntry("委派成保留导出数据的文件必须是可写文件!")
   public static final String EXPORT_FILE_MUST_BE_WRITEABLE = "91";

   /**
    * You Don't Have Write Permission for Export File.
    **/
   @RBEntry("您没有要导出文件的写入权限")
   public static final String EXPORT_FILE_DIALOG_TITLE = "92";

   /**
    * Rules file does not exist 
   **/
   @RBEntry("规则文件不存在 ")
   public static final String RULES_FILE_DIALOG_TITLE = "94";

   /**
    * Cancel export process.
    **/
   @RBEntry("停止导出进程")
   public static final String CANCEL_EXPORT_TOOLTIP = "95";

   /**
    * Cancel import process.
    **/
   @RBEntry("停止导入进程")
   public static final String CANCEL_IMPORT_TOOLTIP = "951";

   /**
    * Hours previous to current time.
    **/
   @RBEntry("当前时间之前的小时数")
   public static final String HOURS_LABEL_2 = "96";

   /**
    * Export is in progress ....
    **/
   @RBEntry("导出正在进行 ...")
   public static final String EXPORT_PROGRESS = "97";

   /**
    * Export has completed with the following result:.
    **/
   @RBEntry("导出结果:")
   public static final String EXPORT_RESULT = "98";

   /**
    * completed.
    **/
   @RBEntry("已完成")
   public static final String COMPLETED = "99";

   /**
    * failed.
    **/
   @RBEntry("失败")
   public static final String FAILED = "100";

   /**
    * Import is in progress....
    **/
   @RBEntry("导入正在进行...")
   public static final String IMPORT_PROGRESS = "101";

   /**
    * Preview is in progress....
    **/
   @RBEntry("预览正在进行...")
   public static final String PREVIEW_PROGRESS = "401";

   /**
    * Preview results:.
    **/
   @RBEntry("预览结果:")
   public static final String PREVIEW_RESULT = "403";

   /**
    * Import results:.
    **/
   @RBEntry("导入结果:")
   public static final String IMPORT_RESULT = "102";

   /**
    * Abort completed..
    **/
   @RBEntry("中止完成。")
   public static final String ABORT_COMPLETED = "103";

   /**
    * Error communicating with Server!!!.
    **/
   @RBEntry("与服务器的通信出错!!!")
   public static final String ERROR_COMM_WITH_SERVER = "104";

   /**
    * Please check folder and file for write permission.
    Write access denied: {0}.
    **/
   @RBEntry("请验证文件夹和文件的写入权限。\n写入访问被拒绝: {0}")
   public static final String FILE_WRITE_ACCESS_DENIED = "105";

   /**
    * Hours previous to current time.
    **/
   @RBEntry("在之前的")
   public static final String PREVIOUS_HOURS_LABEL = "106";

   /**
    * Days previous to current time.
    **/
   @RBEntry("在之前的")
   public static final String PREVIOUS_DAYS_LABEL = "107";

   /**
    * Months previous to current time.
    **/
   @RBEntry("在之前的")
   public static final String PREVIOUS_MONTHS_LABEL = "108";

   /**
    * No Objects Found.
    **/
   @RBEntry("未找到对象")
   public static final String NO_OBJECTS_FOUND = "109";

   /**
    * No objects match specified search criteria
   **/
   @RBEntry("没有对象符合指定的搜索条件")
   public static final String NO_OBJECTS_MATCH_SEARCH_CRITERIA = "110";

   /**
    * Rules file does not exist!!!
   **/
   @RBEntry("规则文件不存在!!!\n")
   public static final String RULES_FILE_DOES_NOT_EXIST = "111";

   /**
    * Import data file does not exist!!!
   **/
   @RBEntry("导入数据文件不存在!!!\n")
   public static final String DATA_FILE_DOES_NOT_EXIST = "112";

   /**
    * Import data file is not specified!!!.
   **/
   @RBEntry("导入数据文件未指定!!!\n")
   public static final String DATA_FILE_IS_NOT_SPECIFIED = "113";

   /**
    * Cannot proceed to Import!.
   **/
   @RBEntry("不能处理导入!\n")
   public static final String CANNOT_PROCEED_TO_IMPORT = "114";

   /**
    * Server invocation terminated due to an error!!!.
   **/
   @RBEntry("服务器的调用由于错误而终止!!!\n")
   public static final String SERVER_INVOCATION_ERROR = "115";

   /**
    * Select Filter to Add.
   **/
   @RBEntry("选择要添加的筛选器")
   public static final String SELECT_FILTER_OK_TOOLTIP = "116";

   /**
    * Please specify an "Export" file!.
   **/
   @RBEntry("请指定一个 \"导出\" 文件!")
   public static final String SPECIFY_EXPORT_FILE = "117";

   /**
    * "Export" file is not specified!.
   **/
   @RBEntry("未指定 \"导出\" 文件!")
   public static final String EXPORT_DIALOG_TITLE = "118";

   /**
    * 错误: 该类没有导出处理程序.
   **/
   @RBEntry("错误: 该类没有导出处理程序")
   public static final String EXPORT_OBJECT_NO_HANDLER = "119";

   /**
    * Export Objects.
   **/
   @RBEntry("导出对象")
   public static final String EXPORT_OBJECTS_LABEL = "120";

   /**
    * You entered an invalid date and time.
    Valid format examples are:.
   **/
   @RBEntry("您输入了无效的日期和时间。\n有效的日期和时间格式示例如下:")
   public static final String INVALID_DATE_AND_TIME_STRING = "121";

   /**
    * Invalid "From" date and time format.
   **/
   @RBEntry("无效的 \"开始\" 日期和时间格式")
   public static final String INVALID_FROM_DATE_AND_TIME_TITLE = "122";

   /**
    * Invalid "To" date and time format.
   **/
   @RBEntry("无效的 \"结束\" 日期和时间格式")
   public static final String INVALID_TO_DATE_AND_TIME_TITLE = "123";

   /**
    * Preview import results.
   **/
   @RBEntry("预览导入结果")
   public static final String IMPORT_PREVIEW_TOOLTIP = "124";

   /**
    * Navigator  IDs.
   **/
   @RBEntry("导航器  ID")
   public static final String NAVIGATOR_IDS_TITLE = "125";

   /**
    * Import Action:.
   **/
   @RBEntry("导入操作:")
   public static final String IMPORT_ACTION_LABEL = "200";

   /**
    * Import policy file:.
   **/
   @RBEntry("导入策略文件:")
   public static final String IMPORT_POLICY_FILE_LABEL = "201";

   /**
    * Browse for policy file.
   **/
   @RBEntry("浏览策略文件")
   public static final String BROWSE_FOR_POLICY_FILE_TOOLTIP = "202";

   /**
    * Policy file does not exist!!!
   **/
   @RBEntry("策略文件不存在!!!\n")
   public static final String POLICY_FILE_DOES_NOT_EXIST = "203";

   /**
    * Export policy file:.
   **/
   @RBEntry("导出策略文件:")
   public static final String EXPORT_POLICY_FILE_LABEL = "204";

   /**
    * Export Action:.
   **/
   @RBEntry("导出操作:")
   public static final String EXPORT_ACTION_LABEL = "205";

   /**
    * Export policy file is not specified. 
   Export objects to default?.
   **/
   @RBEntry("未指定导出策略文件。导出对象为默认对象吗?")
   public static final String IMPORT_POLICY_FILE_IS_NOT_SPECIFIED = "206";

   /**
    * Both "From" and "To" dates are not specified!.
   **/
   @RBEntry("未指定 \"自\" 和 \"至\" 日期!")
   public static final String BOTH_START_AND_END_DATES_ARE_NULL = "207";

   /**
    * Default Target Context: "{0}".
   **/
   @RBEntry("默认目标上下文:\"{0}\"")
   public static final String DEFAULT_TARGET_CONTEXT_LABEL = "208";

   /**
    * Source Context: "{0}".
   **/
   @RBEntry("源上下文: \"{0}\"")
   public static final String SOURCE_CONTEXT_LABEL = "209";

   /**
    * Context Mapping File:.
   **/
   @RBEntry("上下文映射文件:")
   public static final String CONTEXT_MAPPING_FILE_LABEL = "210";

   /**
    * Browse for Context Mapping File.
   **/
   @RBEntry(" 浏览上下文映射文件")
   public static final String BROWSE_FOR_CONTEXT_MAPPING_FILE_TOOLTIP = "211";

   /**
    * Browse Files.
   **/
   @RBEntry(" 浏览文件")
   public static final String FILE_DIALOG_TITLE = "212";

   /**
    * No object selected.
   **/
   @RBEntry(" 未选择对象")
   public static final String SELECT_NO_OBJECT_TITLE = "213";

   /**
    * Please select at least one object or press the Cancel button.
   **/
   @RBEntry("请至少选择一个对象或单击取消按钮")
   public static final String PLEASE_SELECT_OBJECT = "214";

   /**
    * Export policy file is not specified. 
   Export objects to default?.
   **/
   @RBEntry("未指定导出策略文件。导出对象为默认对象吗?")
   public static final String EXPORT_POLICY_FILE_IS_NOT_SPECIFIED = "215";

   /**
    * No structure selected.
   **/
   @RBEntry(" 未选择结构")
   public static final String SELECT_NO_STRUCTURE_TITLE = "216";

   /**
    * Please select at least one structure or press the Cancel button.
   **/
   @RBEntry("请选择一个结构或单击取消按钮")
   public static final String PLEASE_SELECT_STRUCTURE = "217";

   /**
    * No filter selected.
   **/
   @RBEntry(" 未选择筛选器")
   public static final String SELECT_NO_FILTER_TITLE = "218";

   /**
    * Please select at least one filter or press the Cancel button.
   **/
   @RBEntry(" 请选择一个筛选器或单击取消按钮")
   public static final String PLEASE_SELECT_FILTER = "219";

   /**
    * Configuration Specification.
    **/
   @RBEntry("配置规范")
   public static final String CONFIGSPEC_PANEL_LABEL = "300";

   /**
    * Set Configuration Specification.
    **/
   @RBEntry("设置配置规范")
   public static final String SET_CONFIGSPEC_LABEL = "301";

   /**
    * Set configuration specification to browse product structures..
    **/
   @RBEntry("设置配置规范，用于浏览产品结构")
   public static final String SET_CONFIGSPEC_TOOLTIP = "302";

   /**
    * Set Configuration Specification to Browse Product Structures.
    **/
   @RBEntry("设置配置规范，用于浏览产品结构")
   public static final String CONFIGSPEC_DIALOG_TITLE = "303";

   /**
    * Export top level object(s) from the jar.
   **/
   @RBEntry("导出 jar 中的顶级对象")
   public static final String JAR_OF_JAR_STRING = "304";

   /**
    * Authentication failed.
   **/
   @RBEntry("验证失败。")
   public static final String AUTH_FAILED = "305";

   /**
    *  Cannot open the dialog box because the
    *     server has failed authentication.
   **/
   @RBEntry("服务器验证失败，无法打开对话框。")
   public static final String AUTH_FAILED_MESSAGE = "306";

   /**
    * Your context permissions are insufficient to perform the export operation.
   **/
   @RBEntry("您没有执行导出操作所必需的上下文权限。")
   public static final String INSUFFICIENT_PERMISSION = "307";

   /**
    * (secured information).
   **/
   @RBEntry("(安全信息)")
   public static final String SECURED_INFORMATION = "308";

   /**
    * yyyy/MM/dd HH:mm.
   **/
   @RBEntry("yyyy/MM/dd HH:mm")
   @RBPseudo(false)
   public static final String TIME_FILTER_STANDARD_DATE_FORMAT = "309";

   /**
    * yyyy/MM/dd HH:mm.
   **/
   @RBEntry("yyyy/MM/dd HH:mm")
   @RBPseudo(false)
   public static final String TIME_FILTER_DATE_DISPLAY_FORMAT = "310";

}
