package wt.enterprise;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class contains localized Strings and messages.
 */
@RBUUID("wt.enterprise.enterpriseResource")
public final class enterpriseResource_zh_CN extends WTListResourceBundle {
    /**
     * An error occurred initializing "{0}".
     **/
    @RBEntry("初始化 \"{0}\" 时出错。")
    public static final String ERROR_INITIALIZING = "0";

    /**
     * "{0}" is not specified in HTML file.
     **/
    @RBEntry("HTML 文件中未指定\"{0}\"。")
    public static final String NOT_SPECIFIED = "1";

    /**
     * " [ "{0}" property is not available. ]
     **/
    @RBEntry(" [ \"{0}\" 属性不可用。]")
    public static final String PROPERTY_NOT_AVAILABLE = "2";

    /**
     * Invalid parameters for Applet "{0}".
     **/
    @RBEntry("无效的 Applet 参数 \"{0}\"。")
    public static final String INVALID_PARAMETERS = "3";

    /**
     * Exception while retrieving object: "{0}"
     **/
    @RBEntry("检索对象时出现例外: \"{0}\"")
    public static final String RETRIEVING_OBJECT = "4";

    /**
     * Action "{0}" is not available for "{1}".
     **/
    @RBEntry(" \"{0}\" 操作无法用于\"{1}\"。")
    public static final String ACTION_NOT_AVAILABLE = "5";

    /**
     * Name
     **/
    @RBEntry("名称")
    public static final String NAME = "6";

    /**
     * Format
     **/
    @RBEntry("格式")
    public static final String FORMAT = "7";

    /**
     * Size
     **/
    @RBEntry("大小")
    public static final String SIZE = "8";

    /**
     * Modified
     **/
    @RBEntry("上次修改时间")
    public static final String MODIFIED = "9";

    /**
     * Links
     **/
    @RBEntry("链接")
    public static final String LINKS = "10";

    /**
     * Null TemplateProcessor context object.
     **/
    @RBEntry("模板处理上下文对象为空。")
    public static final String NULL_CONTEXT_OBJECT = "11";

    /**
     * Null
     **/
    @RBEntry("空")
    public static final String NULL = "12";

    /**
     * Cannot display "{0}" value.
     **/
    @RBEntry("不能显示\"{0}\"值。")
    public static final String UNDISPLAYABLE_VALUE = "13";

    /**
     * Update
     **/
    @RBEntry("更新")
    public static final String UPDATE = "14";

    /**
     * View
     **/
    @RBEntry("查看")
    public static final String VIEW = "15";

    /**
     * Updated By
     **/
    @RBEntry("修改者")
    public static final String UPDATED_BY = "16";

    /**
     * KB
     **/
    @RBEntry("KB")
    public static final String KILOBYTES = "17";

    /**
     * URL
     **/
    @RBEntry("URL")
    public static final String URL = "18";

    /*
    * Display Name
    */
    @RBEntry("描述性名称")
    public static final String URL_NAME = "19";

    /**
     * View Parent Folder
     **/
    @RBEntry("查看父文件夹")
    public static final String VIEW_PARENT_FOLDER = "20";

    /**
     * **This {0} is empty**
     */
    @RBEntry("**该 {0} 为空**")
    public static final String NO_FOLDER_CONTENTS = "21";

    /**
     * Active Links
     **/
    @RBEntry("主动链接")
    public static final String ACTIVE_LINKS = "22";

    /**
     * Passive Links
     **/
    @RBEntry("被动链接")
    public static final String PASSIVE_LINKS = "23";

    /**
     * Uses
     **/
    @RBEntry("使用")
    public static final String USES = "24";

    /**
     * **No other parts used by this part**
     **/
    @RBEntry("**该部件不使用其他部件**")
    public static final String NO_PART_USES = "25";

    /**
     * **No other parts use this part**
     **/
    @RBEntry("**没有其他部件使用该部件**")
    public static final String NO_PART_WHERE_USED = "26";

    /**
     * **This {0} has no contents**
     **/
    @RBEntry("**该{0}没有内容**")
    public static final String NO_CONTENTS = "27";

    /**
     * **No parts refer to this {0}**
     **/
    @RBEntry("**任何部件都未参考{0}**")
    public static final String NO_REFERENCED_BY = "28";

    /**
     * Number
     **/
    @RBEntry("编号")
    public static final String NUMBER = "29";

    /**
     * Latest Version
     **/
    @RBEntry("最新版本")
    public static final String LATEST_VERSION = "30";

    /**
     * Type
     **/
    @RBEntry("类型")
    public static final String TYPE = "31";

    /**
     * **This part: No documents referenced**
     **/
    @RBEntry("**该部件没有文档参考**")
    public static final String NO_DOCUMENTS_REFERENCED = "32";

    /**
     * Version
     **/
    @RBEntry("版本")
    public static final String VERSION = "33";

    /**
     * State
     **/
    @RBEntry("状态")
    public static final String STATE = "34";

    /**
     * Team
     **/
    @RBEntry("团队")
    public static final String TEAMTEMPLATE = "35";

    /**
     * Last Modified Date
     **/
    @RBEntry("上次修改时间")
    public static final String LAST_MOD_DATE = "36";

    /**
     * Created By
     **/
    @RBEntry("创建者")
    public static final String CREATED_BY = "37";

    /**
     * Creation Date
     **/
    @RBEntry("创建时间")
    public static final String CREATION_DATE = "38";

    /**
     * **No associated changes have been found**
     **/
    @RBEntry("**未找到关联更改**")
    public static final String NO_CHANGES = "39";

    /**
     * URL must identify two or more OIDs
     **/
    @RBEntry("URL必须标识两个或多个项")
    public static final String NOT_ENOUGH_OIDS = "41";

    /**
     * Related Items
     **/
    @RBEntry("相关项")
    public static final String RELATED_ITEMS = "42";

    /**
     * No Difference Found
     **/
    @RBEntry("未发现区别")
    public static final String NO_DIFFERENCE_FOUND = "43";

    /**
     * yes
     **/
    @RBEntry("是")
    public static final String HAS_RELATION = "44";

    /**
     * no
     **/
    @RBEntry("否")
    public static final String HAS_RELATION_NOT = "45";

    /**
     * Template Processor invocation failed
     **/
    @RBEntry("模板处理器调用失败")
    public static final String TP_FAILED_TITLE = "46";

    /**
     * An attempt to display a web page via the template processor has failed. Please contact your administrator for help. Reference information follows:
     **/
    @RBEntry("通过模板处理器来显示 Web 页面的尝试失败。请联系您的管理员寻求帮助。参考信息如下:")
    public static final String TP_FAILED_MESSAGE = "47";

    /**
     * Compare
     **/
    @RBEntry("比较")
    public static final String COMPARE_BUTTON_LABEL = "49";

    /**
     * No objects in context
     **/
    @RBEntry("上下文中没有对象")
    public static final String NO_OBJECT = "50";

    /**
     * Check out of "{0}" failed. This object is already checked out.
     **/
    @RBEntry("检出{0}失败。该对象已检出。")
    public static final String CHECKOUT_FAILED = "51";

    /**
     * Object "{0}" checked out successfully
     **/
    @RBEntry("{0}已成功检出")
    public static final String CHECKOUT_SUCCESS = "52";

    /**
     * Parameter "{0}" is "{1}".
     **/
    @RBEntry("\"{0}\"参数是\"{1}\"。")
    public static final String PARAMETER_IS = "53";

    /**
     * Bad parameters: "{0}"
     **/
    @RBEntry("无效参数\"{0}\"")
    public static final String BAD_PARAMETERS = "54";

    /**
     * Described By
     **/
    @RBEntry("说明方")
    public static final String DESCRIBED_BY = "55";

    /**
     * References
     **/
    @RBEntry("参考")
    public static final String REFERENCES = "56";

    /**
     * Personal Cabinet
     **/
    @RBEntry("个人文件柜")
    public static final String PERSONAL_CABINET_LABEL = "57";

    /**
     * Worklist
     **/
    @RBEntry("工作表")
    public static final String WORKLIST_LABEL = "58";

    /**
     * Local Search
     **/
    @RBEntry("本机搜索")
    public static final String LOCAL_SEARCH_LABEL = "59";

    /**
     * Enterprise Search
     **/
    @RBEntry("企业搜索")
    public static final String ENTERPRISE_SEARCH_LABEL = "60";

    /**
     * Import Document
     **/
    @RBEntry("创建文档")
    public static final String IMPORT_LABEL = "61";

    /**
     * Check Out Folder
     **/
    @RBEntry("检出文件夹")
    public static final String CHECKOUT_FOLDER_LABEL = "62";

    /**
     * Iteration
     **/
    @RBEntry("小版本")
    public static final String ITERATION = "63";

    /**
     * All Versions
     **/
    @RBEntry("所有版本")
    public static final String ALL_VERSIONS_URL_LABEL = "64";

    /**
     * Check In
     **/
    @RBEntry("检入")
    public static final String CHECK_IN_URL_LABEL = "65";

    /**
     * Check Out
     **/
    @RBEntry("检出")
    public static final String CHECK_OUT_URL_LABEL = "66";

    /**
     * Version History
     **/
    @RBEntry("版本历史记录")
    public static final String VERSION_HISTORY_URL_LABEL = "67";

    /**
     * Iteration History
     **/
    @RBEntry("小版本历史记录")
    public static final String ITERATION_HISTORY_URL_LABEL = "68";

    /**
     * Share Status
     **/
    @RBEntry("共享状况")
    public static final String SHARESTATUS_URL_LABEL = "69";

    /**
     * **No attributes have been associated**
     **/
    @RBEntry("**未找到关联属性**")
    public static final String NO_ATTRIBUTES_MESSAGE = "123";

    /**
     * The user is not permitted to {0}.
     **/
    @RBEntry("用户不允许{0}。")
    public static final String NOT_PERMITTED = "76";

    /**
     * Unable to get a localized string because resource class {1} cannot be found. Resource key: {0}
     **/
    @RBEntry("由于无法找到资源类 {1} ，所以无法获得一个本地化字符串。 资源键为:{0}")
    public static final String NO_RESOURCEKEY_CLASS = "74";

    /**
     * Unable to get a localized string because resource key {0} cannot be found. Resource class: {1}
     **/
    @RBEntry("由于无法找到资源键  {0} ，所以无法获得一个本地化字符串。 资源类为:{1}")
    public static final String NO_RESOURCEKEY_FIELD = "75";

    /**
     * Read
     **/
    @RBEntry("读取")
    public static final String READ = "77";

    /**
     * Modify
     **/
    @RBEntry("修改")
    public static final String MODIFY = "78";

    /**
     * The context object is not a {0}.
     **/
    @RBEntry("上下文对象不是{0}。")
    public static final String OBJECT_NOT = "79";

    /**
     * The query invoked with {0} failed for the object {1}
     **/
    @RBEntry("为查询 对象{1} 而调用{0}时失败。")
    public static final String QUERY_FAILED_MESSAGE = "80";

    /**
     * Column names have not been created. Unable to build table.
     **/
    @RBEntry("尚未创建列名。无法构建表。")
    public static final String NO_COLUMN_NAMES = "81";

    /**
     * No entry for column names in wt.properties.
     **/
    @RBEntry("没有用于wt.properties中的栏目名称的条目。")
    public static final String NO_COLUMN_NAME_PROPERTIES = "82";

    /**
     * Error creating a config spec. Unable to generate a query
     **/
    @RBEntry("创建配置规范时出错。无法生成查询。")
    public static final String CONFIG_SPEC_ERROR = "83";

    /**
     * The operation to create basic information for the object failed.
     **/
    @RBEntry("为对象创建常规信息的操作失败。")
    public static final String OBJ_ID_FAILED = "84";

    /**
     * The requested query service is not available or does not exist.
     **/
    @RBEntry("所请求的查询服务不可用或不存在。")
    public static final String NO_QUERYSERVICE_NAME = "85";

    /**
     * Introspection exception
     **/
    @RBEntry("自省例外: 可能使用了无效的衍生属性")
    public static final String INTROSPECTION_EXCEPTION = "86";

    /**
     * Invalid customization attempted.
     **/
    @RBEntry("自定义HTML模板的尝试无效。")
    public static final String INVALID_CUSTOMIZATION = "87";

    /**
     * Initialization of table failed.
     **/
    @RBEntry("表的初始化失败。")
    public static final String INITIALIZATION_OF_TABLE_FAILED = "88";

    /**
     * &lt;CENTER&gt;** {0} **   &lt;/CENTER&gt;
     **/
    @RBEntry("<CENTER>** {0} **   </CENTER>")
    public static final String NO_TABLE_ENTRIES = "89";

    /**
     * Checkin of {0} failed. This object is not checked out.
     **/
    @RBEntry("检入{0}失败。该对象未检出。")
    public static final String CHECKIN_FAILED = "90";

    /**
     * Object "{0}" checked in successfully
     **/
    @RBEntry("{0}已成功检入")
    public static final String CHECKIN_SUCCESS = "91";

    /**
     * Home Page
     **/
    @RBEntry("主页")
    public static final String HOMEPAGE_URL_LABEL = "93";

    /**
     * Lifecycle History
     **/
    @RBEntry("生命周期历史记录")
    public static final String LIFECYCLE_HISTORY_LABEL = "94";

    /**
     * Error
     **/
    @RBEntry("错误")
    public static final String ERROR = "95";

    /**
     * While processing Windchill Scripting Language Method "{0}" during page generation.
     **/
    @RBEntry("在动态生成该WEB页时，同时处理Windchill脚本语言方法\"{0}\"。")
    public static final String DURING_PAGE_GENERATION = "96";

    /**
     * When the Web page is generated dynamically.
     **/
    @RBEntry("在动态生成该WEB页时。")
    public static final String DURING_PAGE_GENERATION_2 = "97";

    /**
     * The error message is
     **/
    @RBEntry("错误消息为:")
    public static final String ERROR_MESSAGE_IS = "98";

    /**
     * The stack trace has been printed to the log.
     **/
    @RBEntry("堆栈追踪已打印到日志。")
    public static final String STACK_TRACE_PRINTED = "99";

    /**
     * Page generation will halt.
     **/
    @RBEntry("已停止生成该WEB页。")
    public static final String PAGE_GENERATION_HALTED = "101";

    /**
     * Page generation will continue.
     **/
    @RBEntry("将继续生成该WEB页。")
    public static final String PAGE_GENERATION_CONTINUES = "100";

    /**
     * No ECAffects are returned on this object.
     **/
    @RBEntry("没有项受\"更改单\"影响")
    public static final String NO_AFFECTS_RETURNED = "102";

    /**
     * No ChangeActivities are returned on this object.
     **/
    @RBEntry("未返回\"更改活动\"")
    public static final String NO_CHANGEACTIVITIES_RETURNED = "103";

    /**
     * No related ChangeOrder is found on this object.
     **/
    @RBEntry("未找到相关\"更改单\"")
    public static final String NO_CHANGEORDER_RETURNED = "104";

    /**
     * No ChangeOrders are returned by this object.
     **/
    @RBEntry("未返回\"更改单\"")
    public static final String NO_CHANGEORDERS_RETURNED = "105";

    /**
     * No ChangeRequests are returned on this object.
     **/
    @RBEntry("未返回更改请求")
    public static final String NO_CHANGEREQUESTS_RETURNED = "106";

    /**
     * No Items are identified on this ChangeRequest .
     **/
    @RBEntry("此\"更改请求\"未标识任何项")
    public static final String NO_IDENTIFIES_RETURNED = "107";

    /**
     * No Items are revised in this ChangeActivity.
     **/
    @RBEntry("此\"更改活动\"未修订任何项")
    public static final String NO_REVISEDOBJS_RETURNED = "108";

    /**
     * The class {0} being loaded threw an exception of {1}
     **/
    @RBEntry("在装载{1}中的类{0}时出现例外")
    public static final String ERROR_LOADING_CLASS = "109";

    /**
     * The URLProcessor can only process HTTP Get request
     **/
    @RBEntry("错误:URLProcessor只能处理HTTP GET请求")
    public static final String INVALID_HTTP_REQUEST = "110";

    /**
     * ** No Source to build this part **
     **/
    @RBEntry("**没有任何源描述该部件**")
    public static final String NO_BUILD_SOURCE = "111";

    /**
     * All Cabinets
     **/
    @RBEntry("浏览文件柜")
    public static final String ALL_CABINETS_LABEL = "112";

    /**
     * You are here:
     **/
    @RBEntry("您当前位于:")
    public static final String YOU_ARE_HERE = "113";

    /**
     * >
     **/
    @RBEntry(">")
    public static final String CONTEXT_PATH_SEPARATOR = "114";

    /**
     * /
     **/
    @RBEntry("/")
    public static final String ROOT_CABINET = "115";

    /**
     * ** No cabinets found **
     **/
    @RBEntry("**未找到文件柜**")
    public static final String NO_CABINETS_MESSAGE = "116";

    /**
     * Working Location:
     **/
    @RBEntry("<b>工作位置:</b>")
    public static final String WORKING_LOCATION_NAME = "117";

    /**
     * The working copy of {0}
     **/
    @RBEntry("{0}的工作副本")
    public static final String WORKING_COPY_TITLE = "118";

    /**
     * Checked out by {0}
     **/
    @RBEntry("已由 {0} 检出")
    public static final String CHECKED_OUT_BY_TITLE = "119";

    /**
     * Attribute
     **/
    @RBEntry("属性")
    public static final String ATTRIBUTE_NAME_LABEL = "120";

    /**
     * Value
     **/
    @RBEntry("值")
    public static final String ATTRIBUTE_VALUE_LABEL = "121";

    /**
     * Context
     **/
    @RBEntry("上下文")
    public static final String ATTRIBUTE_DEPENDENCY_LABEL = "122";

    /**
     * Error while making non-persistent copy of object {0}.
     **/
    @RBEntry("制作对象{0}的非持续性副本时出错。")
    public static final String COPY_NON_PERSISTENT = "124";

    /**
     * Error while making the copy of object {0} persistent.
     **/
    @RBEntry("使对象{0}的副本持续时出错。")
    public static final String COPY_PERSISTENCE = "125";

    /**
     * Error while copying attributes from the original object to a new copy of the object.
     **/
    @RBEntry("将属性从原对象复制到对象的新副本时出错。")
    public static final String COPY_ATTRIBUTES = "126";

    /**
     * The object to copy is null.
     **/
    @RBEntry("要复制的对象为空。")
    public static final String COPY_NULL_OBJECT = "127";

    /**
     * Copy rules not found in wt.properties or dynamic, default value used.
     **/
    @RBEntry("未找到wt.properties中的或动态的复制规则，使用默认值。")
    public static final String COPY_RULES_WARNING = "128";

    /**
     * Not a valid copy rule.
     **/
    @RBEntry("不是有效的复制规则。")
    public static final String COPY_INVALID_RULE = "129";

    /**
     * Cannot copy objects of class {0} because this operation is not supported.
     **/
    @RBEntry("不能复制类{0}的对象，该操作不受支持。")
    public static final String COPY_BAD_CLASS = "130";

    /**
     * Objects to copy is null; cannot continue.
     **/
    @RBEntry("提供的对象{0}为空，无法继续。")
    public static final String COPY_NULL_PARAMETER = "131";

    /**
     * Error, unexpected number of query results ({0}) found for {1}.
     **/
    @RBEntry("错误，发现了{1}的意外查询结果({0})。")
    public static final String COPY_BAD_QUERY = "132";

    /**
     * Made from:
     **/
    @RBEntry("保存自")
    public static final String MADEFROM_SUBTITLE = "133";

    /**
     * Made Into:
     **/
    @RBEntry("另存为")
    public static final String MADEINTO_SUBTITLE = "134";

    /**
     * ** NONE **
     **/
    @RBEntry("**无**")
    public static final String MADEFROM_EMPTY = "135";

    /**
     * "Made From" History
     **/
    @RBEntry("另存为历史记录")
    public static final String MADE_FROM_URL_LABEL = "136";

    /**
     * "{0}" copy failed.
     **/
    @RBEntry("对{0}的\"另存为\"操作失败。检查日志以获取详细信息。")
    public static final String SAVEAS_FAILURE = "137";

    /**
     * Save As
     **/
    @RBEntry("另存为")
    public static final String SAVE_AS_URL_LABEL = "138";

    /**
     * "{0}" saved successfully.
     **/
    @RBEntry("对{0}的\"另存为\"操作成功")
    public static final String SAVEAS_SUCCESS = "139";

    /**
     * "{0} (Rev:{1})"
     **/
    @RBEntry("{0} ({1})")
    public static final String PART_VERSION_DISPLAY = "140";

    /**
     * Items that Describe
     **/
    @RBEntry("说明的项")
    public static final String DESCRIBES_HEADER = "141";

    /**
     * Items described by {0}
     **/
    @RBEntry("由 {0} 说明的项")
    public static final String DESCRIBES_TITLE = "142";

    /**
     * Help
     **/
    @RBEntry("帮助")
    public static final String DEFAULT_HELP_LABEL = "143";

    /**
     * in Personal Cabinet
     **/
    @RBEntry("在个人文件柜中")
    public static final String IN_PERSONAL_CABINET_LABEL = "144";

    /**
     * <BR><H3>
     * Trying to retrieve a TemplateProcessor that has been reflected
     * </H3><BR><B>
     * Factory: {0}
     * <BR>
     * String Chooser: {1}
     * <BR>
     * Class Chooser: {2}
     * <BR>
     * Failure Type: Either the corresponding entry within the Properties file does not exist
     * <B><BR>
     **/
    @RBEntry("<BR><H3>\n任务: 自工厂检索一个 TemplateProcessor \n</H3><BR><B>\n工厂: {0}\n<BR>\n字符串选择器: {1}\n<BR>\n类选择器: {2}\n<BR>\n故障类型: 在属性文件内相对应的条目不存在\n<B><BR>\n")
    public static final String SNFE_TEMPLATEPROCESSOR = "145";

    /**
     * <BR><H3>
     * Trying to retrieve a TemplateProcessor that has been reflected
     * </H3><BR><B>
     * Factory: {0}
     * <BR>
     * String Chooser: {1}
     * <BR>
     * Class Chooser: {2}
     * <BR>
     * Failure Type: Failure in either locating the entry within the Properties file and/or in
     * instantiating (or finding) the list of classes within the Properties file
     *
     * <B><BR><BR>
     **/
    @RBEntry("<BR><H3>\n任务: 自工厂检索一个 TemplateProcessor \n</H3><BR><B>\n工厂: {0}\n<BR>\n字符串选择器: {1}\n<BR>\n类选择器: {2}\n<BR>\n故障类型: 无法找到属性文件中的条目或无法例示(或找到)属性文件中的类列表 \n\n<B><BR><BR>\n")
    public static final String UTCSE_TEMPLATEPROCESSOR = "146";

    /**
     * Name
     **/
    @RBEntry("名称")
    public static final String EPM_NAME = "147";

    /**
     * Number
     **/
    @RBEntry("编号")
    public static final String EPM_NUMBER = "148";

    /**
     * Placed
     **/
    @RBEntry("已放置")
    public static final String EPM_PLACED = "149";

    /**
     * Required
     **/
    @RBEntry("必需的")
    public static final String EPM_REQUIRED = "150";

    /**
     * Suppressed
     **/
    @RBEntry("已隐含")
    public static final String EPM_SUPPRESSED = "151";

    /**
     * Quantity
     **/
    @RBEntry("数量")
    public static final String EPM_QUANTITY = "152";

    /**
     * Owner Application
     **/
    @RBEntry("所有者应用程序")
    public static final String EPM_OWNER_APP = "153";

    /**
     * Description
     **/
    @RBEntry("说明")
    public static final String EPM_DESCRIPTION = "154";

    /**
     * Comment:
     **/
    @RBEntry("备注:")
    public static final String COMMENT_LABEL = "155";

    /**
     * *
     **/
    @RBEntry("*")
    public static final String LINK_PREFIX = "156";

    /**
     * **This part does not have alternate parts or you don't have the privilege to view alternate parts**
     **/
    @RBEntry("**该部件没有全局替换部件或者您没有查看全局替换部件的许可**")
    public static final String NO_PART_ALTERNATES = "157";

    /**
     * **This part is not an alternate for another part or you don't have the privilege to view alternate parts**
     **/
    @RBEntry("**该部件不是全局替换部件或者您没有查看全局替换部件的许可**")
    public static final String NO_PARTS_ALTERNATE_FOR = "158";

    /**
     * **This part does not have substitute parts or you don't have the privilege to view substitute parts**
     **/
    @RBEntry("**该部件没有特定替换部件或者您没有查看特定替换部件的许可**")
    public static final String NO_PART_SUBSTITUTES = "159";

    /**
     * **This part is not a substitute for another part or you don't have the privilege to view substitute parts**
     **/
    @RBEntry("**该部件不是一个特定替换部件或者您没有查看特定替换部件的许可**")
    public static final String NO_PARTS_SUBSTITUTE_FOR = "160";

    /**
     * Replacement Parts
     **/
    @RBEntry("替换部件")
    public static final String REPLACEMENTS_TITLE = "161";

    /**
     * Alternate Parts
     **/
    @RBEntry("全局替换部件")
    public static final String ALTERNATES = "162";

    /**
     * Substitutes
     **/
    @RBEntry("特定替换部件")
    public static final String SUBSTITUTES = "163";

    /**
     * alternate for
     **/
    @RBEntry("将全局替换")
    public static final String ALTERNATE_FOR = "164";

    /**
     * substitute for
     **/
    @RBEntry("特定替换用于")
    public static final String SUBSTITUTE_FOR = "165";

    /**
     * Alternate Parts for {0}
     **/
    @RBEntry("部件{0}的全局替换部件")
    public static final String ALTERNATES_HEADER = "166";

    /**
     * Substitutes for {0}
     **/
    @RBEntry("部件{0}的特定替换部件")
    public static final String SUBSTITUTES_HEADER = "167";

    /**
     * {0} is an Alternate For
     **/
    @RBEntry("部件{0}是将会全局替换的部件")
    public static final String ALTERNATE_FOR_HEADER = "168";

    /**
     * {0} is a Substitute for
     **/
    @RBEntry("部件{0} 是将被特定替换的部件")
    public static final String SUBSTITUTE_FOR_HEADER = "169";

    /**
     * Part Number
     **/
    @RBEntry("部件编号")
    public static final String SUB_PART_NUMBER_HEADER = "170";

    /**
     * Part Name
     **/
    @RBEntry("部件名称")
    public static final String SUB_PART_NAME_HEADER = "171";

    /**
     * Assembly Number
     **/
    @RBEntry("装配编号")
    public static final String ASSEMBLY_NUMBER_HEADER = "172";

    /**
     * Assembly Name
     **/
    @RBEntry("装配名称")
    public static final String ASSEMBLY_NAME_HEADER = "173";

    /**
     * Search
     **/
    @RBEntry("搜索")
    public static final String SEARCH_LABEL = "174";

    /**
     * <BR><H3>
     * Trying to retrieve an ActionDelegate that has been reflected
     * </H3><BR><B>
     * Factory: {0}
     * <BR>
     * String Chooser: {1}
     * <BR>
     * Class Chooser: {2}
     * <BR>
     * Failure Type: Either the corresponding entry within the Properties file does not exist
     * and/or instantiating (or finding) the list of classes within the Properties file
     * 
     * <BR><P>
     * If you do not want State/Access checking, you may ignore this instance
     * <BR></B>
     * 
     **/
    @RBEntry("<BR><H3>\n任务:自工厂检索一个 ActionDelegate \n</H3><BR><B>\n工厂: {0}\n<BR>\n字符串选择器: {1}\n<BR>\n类选择器: {2}\n<BR>\n故障类型:无法找到属性文件中的条目或无法例示/找到属性文件中类的列表\n\n<BR><P>\n如果您不要求状态/访问检验，您可以忽略这一例外\n<BR></B>\n\n")
    public static final String UTCSE_ACTIONDELEGATE = "176";

    /**
     * <B>Error: </B>
     * Only the first <B>{1}</B> object will be displayed because your view contains more objects to be displayed than those
     * that were retrieved.
     * If you are trying to find a specific part, it is suggested that you perform a search rather than a retrieval.
     **/
    @RBEntry("<B>错误:</B>在您尝试查看的 {0} 中包含了太多要显示的对象，只有检索出来的第一个<B>{1}</B> 对象可以被显示。如果您在寻找一个特定部件，您应该采用搜索来代替检索。")
    public static final String PARTIAL_RESULTS_RETURNED = "177";

    /**
     * Windchill Clipboard
     **/
    @RBEntry("Windchill 剪贴板")
    public static final String VISUALIZATION_CLIPBOARD_LABEL = "178";

    /**
     * Can not display thumnail and/or other visual data
     **/
    @RBEntry("无法显示缩略图和( 或者)其他可视化数据")
    public static final String ERROR_DISPLAYING_VISUAL_DATA = "179";

    /**
     * Download Primary Content...
     **/
    @RBEntry("下载主要内容...")
    public static final String DOWNLOAD_PRIMARY = "180";

    /**
     * Preferences
     **/
    @RBEntry("首选项")
    public static final String PREFERENCES_LABEL = "181";

    /**
     * Domain:
     **/
    @RBEntry("域:")
    public static final String DOMAIN_LABEL = "182";

    /**
     * {0} (Inherited from Cabinet)
     **/
    @RBEntry("{0} (继承自文件柜)")
    public static final String INHERITED_FROM_CABINET = "183";

    /**
     * {0} (Inherited from Parent Folder)
     **/
    @RBEntry("{0} (继承自父文件夹)")
    public static final String INHERITED_FROM_FOLDER = "184";

    /**
     * I18N[browser title=]
     **/
    @RBEntry("")
    public static final String FOLDER_BROWSER_TITLE = "185";

    /**
     * I18N[Location: ]
     **/
    @RBEntry("")
    public static final String FOLDER_LOCATION_LABEL = "186";

    /**
     * I18N[Select Folder ]
     **/
    @RBEntry("")
    public static final String FOLDER_SELECT_ITEM = "187";

    /**
     * I18N[File Folder]
     **/
    @RBEntry("")
    public static final String FOLDER_SELECT_TITLE = "188";

    /**
     * I18N[Options]
     **/
    @RBEntry("")
    public static final String FOLDER_OPTIONS_LABEL = "189";

    /**
     * Date
     **/
    @RBEntry("日期")
    public static final String DATE = "190";

    /**
     * Team
     **/
    @RBEntry("团队")
    public static final String TEAM = "191";

    /**
     * Details of Original
     **/
    @RBEntry("原始对象的详细信息")
    public static final String DETAILS_OF_ORIG = "192";

    /**
     * Work In Progress ({0})
     **/
    @RBEntry("工作进行中 ({0})")
    public static final String WORK_IN_PROGRESS = "193";

    /**
     * Team Name
     **/
    @RBEntry("团队名称")
    public static final String TEAM_NAME = "194";

    /**
     * Awaiting Promotion
     **/
    @RBEntry("等待升级")
    public static final String AWAITING_PROMOTION = "195";

    /**
     * Status
     **/
    @RBEntry("状况")
    public static final String STATUS = "196";

    /**
     * Location
     **/
    @RBEntry("位置")
    public static final String LOCATION = "197";

    /**
     * Lifecycle
     **/
    @RBEntry("生命周期")
    public static final String LIFE_CYCLE = "198";

    /**
     * Model Name
     **/
    @RBEntry("模型名称")
    public static final String EPM_CAD_NAME = "199";

    /**
     * Instance Type
     **/
    @RBEntry("实例类型")
    public static final String EPM_INSTANCE_TYPE = "200";

    /**
     * my workspace
     **/
    @RBEntry("我的工作区")
    public static final String MY_WORKSPACE = "201";

    /**
     * URL POST ERROR: INVALID HTTP REQUEST
     **/
    @RBEntry("URL 端口错误: 无效 HTTP 请求")
    public static final String URL_POST_ERROR = "202";

    /**
     * Inputstream ERROR: No InputStream found
     **/
    @RBEntry("InputStream 错误:无法找到 InputStream ")
    public static final String MPINPUTSTREAM_NULL_ERROR = "203";

    /**
     * PROCESSFORM EXCEPTION: INVALID URL DISPATCH METHOD.
     **/
    @RBEntry("处理器的例外: 无效的 URL 电子公告方法")
    public static final String PROCESSFORM_POST_ERROR = "204";

    /**
     * PROCESSFORM EXCEPTION: IMPORTED VALUE IS NULL.
     **/
    @RBEntry("处理器例外:导入值为 Null")
    public static final String PROCESSFORM_NULL_ERROR = "205";

    /**
     * INVALID CLASS ERROR: STRING VARIABLE FOR THE CLASS IS NOT A VALID CLASS.
     **/
    @RBEntry("无效类错误:类的字符串变量表示一个无效的类")
    public static final String INVALID_CLASS_ERROR = "206";

    /**
     * INVALID URL ERROR: NO CHECKOUT PARAMETER PASSED.
     **/
    @RBEntry("无效的 URL， 错误为: 没有传送操作参数")
    public static final String INVALID_URL_ERROR = "207";

    /**
     * Access denied: possibly due to insufficient privileges or due to state of object is not suitable for this action
     **/
    @RBEntry("访问操作被拒绝: 可能是您拥有的权限不够或对象的状态不适合本次操作")
    public static final String ACCESS_DENIED_ERROR = "208";

    /**
     * Action
     **/
    @RBEntry("操作")
    public static final String ACTION_COLUMN_LABEL = "209";

    /**
     * View Units In:
     **/
    @RBEntry("查看单位于:")
    public static final String IBA_DISPLAY_UNITS_DROPDOWN_LABEL = "210";

    /**
     * Change
     **/
    @RBEntry("更改")
    public static final String IBA_DISPLAY_UNITS_BUTTON_LABEL = "211";

    /**
     * Organization ID:
     **/
    @RBEntry("组织 ID:")
    public static final String ORGANIZATION_IDENTIFIER = "212";

    /**
     * INVALID MULTI-COPY CONDITION: NOT ALLOWED TO HAVE DIFFERENT REVISIONS OF SAME MASTER.
     **/
    @RBEntry("无效的多副本条件:不允许同一个主数据有不同的修订版。")
    public static final String INVALID_MULTI_COPY_CONDITION = "213";

    /**
     * Owner:
     **/
    @RBEntry("所有者:")
    public static final String OWNER_LABEL = "214";

    /**
     * Copied From
     **/
    @RBEntry("复制自")
    public static final String COPYFROM_SUBTITLE = "215";

    /**
     * Copied To
     **/
    @RBEntry("复制至")
    public static final String COPYTO_SUBTITLE = "216";

    /**
     * Pending Change
     **/
    @RBEntry("待处理更改")
    public static final String PENDING_CHANGE = "217";

    /**
     * Authoring Application
     **/
    @RBEntry("创作应用程序")
    public static final String EPM_AUTH_APP = "218";

    /**
     * Template:
     **/
    @RBEntry("模板:")
    public static final String TEMPLATE = "219";

    /**
     * Yes - Available
     **/
    @RBEntry("是 - 已启用")
    public static final String TEMPLATE_AVAILABLE = "220";

    /**
     * Yes - Unavailable
     **/
    @RBEntry("是 - 禁用")
    public static final String TEMPLATE_UNAVAILABLE = "221";

    /**
     * Distribution History
     **/
    @RBEntry("分布目标历史")
    public static final String DISTRIBUTION_LIST_TITLE = "222";

    /**
     * Create Document from Template
     **/
    @RBEntry("创建自模板的文档")
    public static final String DOCFROMTEMPLATE_LABEL = "223";

    /**
     * Paste
     **/
    @RBEntry("粘贴")
    public static final String PASTE = "224";

    /**
     * CAD Documents
     **/
    @RBEntry("CAD 文档")
    public static final String EPMDOCUMENT_LABEL = "225";

    /**
     * Parts
     **/
    @RBEntry("部件")
    public static final String WTPART_LABEL = "226";

    /**
     * Enterprise System Transaction Log
     **/
    @RBEntry("企业系统事务处理日志")
    public static final String ESI_TRANS_LOG_LABEL = "227";

    /**
     * Share Status
     **/
    @RBEntry("共享状况")
    public static final String SHARE_STATUS_URL_LABEL = "228";

    /**
     * Check Out to Project {0} by {1}
     **/
    @RBEntry("由 {1} 检出至项目 {0}")
    public static final String CHECKED_OUT_TO_PROJECT_W_NAME_BY = "229";

    /**
     * Check Out to Project by {0}
     **/
    @RBEntry("由 {0} 检出至项目")
    public static final String CHECKED_OUT_TO_PROJECT_BY = "230";

    /**
     * Check Out to Project {0}
     **/
    @RBEntry("检出至项目 {0}")
    public static final String CHECKED_OUT_TO_PROJECT_W_NAME = "231";

    /**
     * Check Out to Project
     **/
    @RBEntry("检出至项目")
    public static final String CHECKED_OUT_TO_PROJECT = "232";

    /**
     * Context
     **/
    @RBEntry("上下文")
    public static final String CONTEXT = "233";

    /**
     * New fastener for {0} violates uniqueness rule and cannot be saved.
     **/
    @RBEntry("{0} 的新复件违反了唯一性规则，无法保存复件。")
    public static final String UNIQUE_ERROR = "234";

    /**
     * Rule Administrator
     **/
    @RBEntry("对象初始化规则管理器")
    public static final String RULE_ADMIN_LABEL = "235";

    /**
     * None
     **/
    @RBEntry("无")
    public static final String NONE = "236";

    /**
     * Enabled Version:
     **/
    @RBEntry("启用的版本:")
    public static final String ENABLED_VER = "237";

    /**
     * Report Manager
     **/
    @RBEntry("报告管理器")
    public static final String REPORT_MANAGER = "238";

    /**
     * Line
     **/
    @RBEntry("行")
    public static final String LINE_NUMBER_COLUMN_LABEL = "239";

    /**
     * Object Compare Failed: Not Enough Objects
     **/
    @RBEntry("对象比较失败:对象的数量不够")
    public static final String OBJ_COMPARE_FAIL_TITLE = "240";

    /**
     * Compare Not Completed.
     **/
    @RBEntry("未完成比较。")
    public static final String OBJ_COMPARE_FAIL_LINE_1 = "241";

    /**
     * You must select two or more objects to compare.
     **/
    @RBEntry("您必须选择两个或两个以上的对象进行比较")
    public static final String OBJ_COMPARE_FAIL_LINE_2 = "242";

    /**
     * Please select the "Back" button to make your selection.
     **/
    @RBEntry("请按“返回”按钮，作出您的选择。")
    public static final String OBJ_COMPARE_FAIL_LINE_3 = "243";

    /**
     * You do not have privilege to access this object or the object does not exist.
     **/
    @RBEntry("您没有访问该对象的权限，或者对象不存在。")
    public static final String OBJECT_GONE = "244";

    /**
     * Warning: unable to create item help link on context operation: {0}
     **/
    @RBEntry("警告: 无法创建上下文操作的帮助链接: {0}")
    public static final String UNABLE_TO_CREATE_HELPLINK = "245";

    /**
     * Distribution Objects
     **/
    @RBEntry("分布目标")
    public static final String DISTRIBUTION_LIST = "246";

    /**
     * Distribution History
     **/
    @RBEntry("分布目标历史记录")
    public static final String DISTRIBUTION_LIST_HISTORY = "247";

    /**
     * Go to Latest
     **/
    @RBEntry("转至最新")
    public static final String GO_TO_LATEST = "248";

    /**
     * Purge Administrator
     **/
    @RBEntry("清除管理")
    public static final String PURGE_ADMINISTRATOR = "249";

    /**
     * Create and manage purge jobs
     **/
    @RBEntry("创建和管理清除作业。")
    public static final String PURGE_ADMINISTRATOR_DESCRIPTION = "250";

    /**
     * Configuration File Generator
     **/
    @RBEntry("配置文件生成器")
    public static final String CONFIGURATION_FILE_GENERATOR = "251";

    /**
     * Generate or update the type definitions (fixed or variable types) of the DCA configuration system for customizing a search.
     **/
    @RBEntry("生成或更新 DCA 配置系统的类型定义（固定或可变类型）以用于自定义搜索。")
    public static final String CONFIGURATION_FILE_GENERATOR_DESCRIPTION = "252";

    /**
     * The page you requested is only available in Windchill PDMLink. This Pro/INTRALINK installation does not include these Windchill PDMLink features.
     **/
    @RBEntry("您请求的页面只在 Windchill PDMLink 中可用。该 Pro/INTRALINK 安装不包含这些 Windchill PDMLink 功能。")
    public static final String PROI_INSTALLED_FEATURE_NOT_AVAILABLE = "253";

    /**
     * Another operation has been performed that makes this command no longer valid. Please refresh page to update the actions.
     **/
    @RBEntry("另一个操作使您选择的操作不可用。请刷新页面以更新操作。")
    public static final String ACTION_NO_LONGER_VALID = "254";

    /**
     * Please provide a valid effectivity context to associate with the given values.
     * 
     **/
    @RBEntry("请提供要关联到给定值的有效性上下文")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_ALERT = "255";

    /**
     * Latest
     **/
    @RBEntry("最新")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_LATEST_LABEL = "256";

    /**
     * Baseline
     **/
    @RBEntry("基线")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_BASELINE_LABEL = "257";

    /**
     * Effectivity
     **/
    @RBEntry("有效性")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_EFFECTIVITY_LABEL = "258";

    /**
     * Set Effectivity Configuration Spec
     **/
    @RBEntry("设置有效性配置规范")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC = "259";

    /**
     * View:
     **/
    @RBEntry("视图:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_VIEW_LABEL = "260";

    /**
     * Effectivity Context:
     **/
    @RBEntry("有效性上下文:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_CONTEXT_LABEL = "261";

    /**
     * Search...
     **/
    @RBEntry("搜索...")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_SEARCH_BUTTON = "262";

    /**
     * Effective Date:
     **/
    @RBEntry("有效日期:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_EFFECTIVE_DATE = "263";

    /**
     * Value:
     **/
    @RBEntry("值:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_VALUE_LABEL = "264";

    /**
     * Use this session only
     **/
    @RBEntry("仅用于该会话")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_SESSION_ONLY = "265";

    /**
     * OK
     **/
    @RBEntry("确定")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_OK = "266";

    /**
     * Purge, Archive, and Restore Administrator
     **/
    @RBEntry("清除、存档和恢复管理")
    public static final String PURGE_ARCHIVE_RESTORE_ADMINISTRATOR = "267";

    /**
     * Create purge jobs in order to permanently delete data from the system, and create archives of data for future restoration.
     **/
    @RBEntry("创建清除作业以便从系统中永久删除数据，或者也可以创建数据存档在以后进行恢复。")
    public static final String PURGE_ARCHIVE_RESTORE_ADMINISTRATOR_DESCRIPTION = "268";

    /**
     * Proxy Document Master
     **/
    @RBEntry("代理文档主数据")
    public static final String PROXY_DOCUMENT_MASTER = "279";

    /**
     * Proxy Part Master
     **/
    @RBEntry("代理部件主数据")
    public static final String PROXY_PART_MASTER = "280";

    /**
     * Revision
     **/
    @RBEntry("修订版本")
    public static final String REVISION = "281";

    /**
     * Parts being compared:
     **/
    @RBEntry("比较部件")
    public static final String PARTS_BEING_COMPARED = "282";

    /**
     * System Preferences do not allow cross domain copies.
     **/
    @RBEntry("系统配置不允许跨部门执行复制操作。")
    public static final String ONDEMAND_INVALID_COPY = "290";

    /**
     * CheckIn {0}
     **/
    @RBEntry("检入 {0}")
    public static final String CHECK_IN_LABEL = "300";

    /**
     * CheckIn Document
     **/
    @RBEntry("检入文档")
    public static final String CHECK_IN_DOCUMENT_LABEL = "301";

    /**
     * Comments:
     **/
    @RBEntry("备注:")
    public static final String COMMENTS_COLON = "302";

    /**
     * Import Document
     **/
    @RBEntry("导入文档")
    public static final String IMPORT_DOCUMENT = "303";

    /**
     * *Number:
     **/
    @RBEntry("*编号:")
    public static final String REQUIRED_NUMBER_COLON = "304";

    /**
     * Department:
     **/
    @RBEntry("部门:")
    public static final String DEPARTMENT_COLON = "305";

    /**
     * Title:
     **/
    @RBEntry("标题:")
    public static final String TITLE_COLON = "306";

    /**
     * *Location:
     **/
    @RBEntry("*位置:")
    public static final String REQUIRED_LOCATION_COLON = "307";

    /**
     * Description:
     **/
    @RBEntry("说明:")
    public static final String DESCRIPTION_COLON = "308";

    /**
     * Life Cycle:
     **/
    @RBEntry("生命周期:")
    public static final String LIFE_CYCLE_COLON = "309";

    /**
     * Team:
     **/
    @RBEntry("团队:")
    public static final String TEAM_COLON = "310";

    /**
     * *File:
     **/
    @RBEntry("*文件:")
    public static final String REQUIRED_FILE_COLON = "311";

    /**
     * Location:
     **/
    @RBEntry("位置:")
    public static final String LOCATION_COLON = "312";

    /**
     * Saving from
     **/
    @RBEntry("保存自")
    public static final String SAVING_FROM = "313";

    /**
     * *Life Cycle:
     **/
    @RBEntry("*生命周期:")
    public static final String REQUIRED_LIFE_CYCLE_COLON = "314";

    /**
     * Set Baseline Configuration Spec
     **/
    @RBEntry("设置基线配置规范")
    public static final String SET_BASELINE_CONFIG_SPEC_LABEL = "315";

    /**
     * Baseline
     **/
    @RBEntry("基线")
    public static final String BASELINE = "316";

    /**
     * Set Latest Configuration Spec
     **/
    @RBEntry("设置最新的配置规范")
    public static final String SET_LATEST_CONFIG_SPEC_LABEL = "317";

    /**
     * Include Parts in Personal Cabinet
     **/
    @RBEntry("包括在我个人文件柜内的部件")
    public static final String INCLUDE_PARTS_IN_PERSONAL_CABINET = "318";

    /**
     * Iteration History For {0}
     **/
    @RBEntry("{0} 的小版本历史记录")
    public static final String ITERATION_HISTORY_LABEL = "319";

    /**
     * Baseline Comparison
     **/
    @RBEntry("基线比较")
    public static final String BASELINE_COMPARISON_LABEL = "320";

    /**
     * Comparing Baseline
     **/
    @RBEntry("正在比较基线")
    public static final String COMPARING_BASELINE = "321";

    /**
     * Compare Items
     **/
    @RBEntry("比较项")
    public static final String COMPARE_ITEMS_LABEL = "322";

    /**
     * Comparing Items
     **/
    @RBEntry("正在比较项")
    public static final String COMPARING_ITEMS_LABEL = "323";

    /**
     * Compare Documents
     **/
    @RBEntry("比较文档")
    public static final String COMPARE_DOCUMENTS_LABEL = "324";

    /**
     * Comparing Documents
     **/
    @RBEntry("正在比较文档")
    public static final String COMPARING_DOCUMENTS = "325";

    /**
     * Contents:
     **/
    @RBEntry("内容:")
    public static final String CONTENTS_COLON = "326";

    /**
     * Uses:
     **/
    @RBEntry("使用:")
    public static final String USES_COLON = "327";

    /**
     * References Documents:
     **/
    @RBEntry("参考文档:")
    public static final String REFERENCES_DOCUMENTS_COLON = "328";

    /**
     * Describes Parts:
     **/
    @RBEntry("说明部件:")
    public static final String DESCRIBES_PARTS_COLON = "329";

    /**
     * Compare Revised Items
     **/
    @RBEntry("比较已修订的项")
    public static final String COMPARE_REVISED_ITEMS_LABEL = "330";

    /**
     * Comparing Revised Items
     **/
    @RBEntry("正在比较已修订的项")
    public static final String COMPARING_REVISED_ITEMS_LABEL = "331";

    /**
     * Object Supports Comparison Not For These Items
     **/
    @RBEntry("这些项不支持对象比较")
    public static final String OBJECT_SUPPORT_BOT_FOR_THESE_ITEMS = "332";

    /**
     * Compare Parts
     **/
    @RBEntry("比较部件")
    public static final String COMPARE_PARTS_LABEL = "333";

    /**
     * Related Parts:
     **/
    @RBEntry("相关部件:")
    public static final String RELATED_PARTS_COLON = "334";

    /**
     * Related Documents:
     **/
    @RBEntry("相关文档:")
    public static final String RELATED_DOCUMENTS_COLON = "335";

    /**
     * Related CAD Documents:
     **/
    @RBEntry("相关 CAD 文档:")
    public static final String RELATED_CAD_DOCUMENTS_COLON = "336";

    /**
     * Content of {0}
     **/
    @RBEntry("{0} 的内容")
    public static final String CONTENT_OF_LABEL = "337";

    /**
     * Contents
     **/
    @RBEntry("内容")
    public static final String CAP_CONTENTS = "338";

    /**
     * Contents in {0}
     **/
    @RBEntry("{0} 中的内容")
    public static final String CONTENT_IN_LABEL = "339";

    /**
     * Location
     **/
    @RBEntry("位置")
    public static final String S_LOCATION = "340";

    /**
     * Version
     **/
    @RBEntry("版本")
    public static final String S_VERSION = "341";

    /**
     * State
     **/
    @RBEntry("状态")
    public static final String S_STATE = "342";

    /**
     * Browse Cabinets
     **/
    @RBEntry("浏览文件柜")
    public static final String BROWSE_CABINETS_LABEL = "343";

    /**
     * Described By Results
     **/
    @RBEntry("由结果说明")
    public static final String DESCRIBED_BY_RESULTS_LABEL = "344";

    /**
     * Contents of {0}
     **/
    @RBEntry("{0} 的内容")
    public static final String CONTENTS_OF_LABEL = "345";

    /**
     * Change Activity Query Results
     **/
    @RBEntry("更改活动查询结果")
    public static final String CHANGE_ACTIVITY_QUERY_RESULTS_LABEL = "346";

    /**
     * Change Order Query Results
     **/
    @RBEntry("更改单查询结果")
    public static final String CHANGE_ORDER_QUERY_RESULTS_LABEL = "347";

    /**
     * Change Orders Query Results
     **/
    @RBEntry("更改单查询结果")
    public static final String CHANGE_ORDERS_QUERY_RESULTS_LABEL = "348";

    /**
     * Change Requests Query Results
     **/
    @RBEntry("更改请求查询结果")
    public static final String CHANGE_REQUESTS_QUERY_RESULTS_LABEL = "349";

    /**
     * Changes For {0}
     **/
    @RBEntry("针对 {0} 的更改")
    public static final String CHANGES_FOR_LABEL = "350";

    /**
     * Items Described By {0}
     **/
    @RBEntry("由 {0} 说明的项")
    public static final String ITEMS_DESCRIBED_BY_LABEL = "351";

    /**
     * Parts Described By {0}
     **/
    @RBEntry("由 {0} 说明的部件")
    public static final String PARTS_DESCRIBED_BY_LABEL = "352";

    /**
     * Documents That Reference {0}
     **/
    @RBEntry("参考 {0} 的文档")
    public static final String DOCUMENTS_THAT_REFERENCE_LABEL = "353";

    /**
     * Documents Referenced by {0}
     **/
    @RBEntry("由 {0} 参考的文档")
    public static final String DOCUMENTS_REFERENCED_BY_LABEL = "354";

    /**
     * Documents That Use {0}
     **/
    @RBEntry("使用 {0} 的文档")
    public static final String DOCUMENTS_THAT_USE_LABEL = "355";

    /**
     * Documents Used by {0}
     **/
    @RBEntry("由 {0} 使用的文档")
    public static final String DOCUMENTS_USED_BY_LABEL = "356";

    /**
     * All Versions of {0}
     **/
    @RBEntry("{0} 的所有版本")
    public static final String ALL_VERSIONS_OF_LABEL = "357";

    /**
     * References For {0}
     **/
    @RBEntry("针对 {0} 的参考")
    public static final String REFERENCES_FOR_LABEL = "358";

    /**
     * Used by For {0}
     **/
    @RBEntry("针对 {0} 的用于信息")
    public static final String USED_BY_FOR_LABEL = "359";

    /**
     * Used by / Uses For {0}
     **/
    @RBEntry("针对 {0} 的用于 / 使用信息")
    public static final String USED_BY_USES_FOR_LABEL = "360";

    /**
     * Used By
     **/
    @RBEntry("用于")
    public static final String USED_BY_LABEL = "361";

    /**
     * Uses
     **/
    @RBEntry("使用")
    public static final String USES_LABEL = "362";

    /**
     * Used By
     **/
    @RBEntry("用于:")
    public static final String USED_BY_COLON = "363";

    /**
     * Referenced By Table
     **/
    @RBEntry("所参考的表格")
    public static final String REFERENCED_BY_TABLE_LABEL = "365";

    /**
     * {0} is referenced by
     **/
    @RBEntry("{0} 的参考方为")
    public static final String IS_REFERENCED_BY = "366";

    /**
     * Revised Objects Query Results
     **/
    @RBEntry("已修订对象的查询结果")
    public static final String REVISED_OBJS_QUERY_RESULTS = "367";

    /**
     * Product Structure For {0}
     **/
    @RBEntry("{0} 的产品结构")
    public static final String PRODUCT_STRUCTURE_FOR_LABEL = "368";

    /**
     * Used By Query Results
     **/
    @RBEntry("“用于”的查询结果")
    public static final String USED_BY_QUERY_RESULTS = "369";

    /**
     * Uses Query Results
     **/
    @RBEntry("“使用”的查询结果")
    public static final String USES_QUERY_RESULTS = "370";

    /**
     * Saved As History {0}
     **/
    @RBEntry("另存为历史记录 {0}")
    public static final String SAVED_AS_HISTORY_LABEL = "371";

    /**
     * Saved As History for {0}
     **/
    @RBEntry("{0} 的另存为历史记录")
    public static final String SAVED_AS_HISTORY_FOR_LABEL = "372";

    /**
     * Error Found
     **/
    @RBEntry("找到错误")
    public static final String ERROR_FOUND_LABEL = "373";

    /**
     * Error Found ...
     **/
    @RBEntry("找到错误 ...")
    public static final String ERROR_FOUND_EXTN = "374";

    /**
     * Version History Of {0}
     **/
    @RBEntry("{0} 的版本历史记录")
    public static final String VERSION_HISTORY_OF_LABEL = "375";

    /**
     * Submit
     **/
    @RBEntry("提交")
    public static final String SUBMIT = "376";

    /**
     * 导入文档
     **/
    @RBEntry("导入文档")
    public static final String IMPORT_DOCUMENT_LABEL = "377";

    /**
     * 类型:
     **/
    @RBEntry("类型:")
    public static final String TYPE_COLON = "378";

    /**
     * 浏览文件夹
     **/
    @RBEntry("浏览文件夹")
    public static final String BROWSE_FOLDERS_LABEL = "379";

    /**
     * 打开
     **/
    @RBEntry("打开")
    public static final String OPEN = "380";

    /**
     * 浏览...
     **/
    @RBEntry("浏览...")
    public static final String BROWSE = "381";

    /**
     * &nbsp;&nbsp; OK &nbsp;&nbsp
     **/
    @RBEntry("&nbsp;&nbsp; 确定 &nbsp;&nbsp;")
    public static final String OK_BUTTON = "382";

    /**
     * 搜索...
     **/
    @RBEntry("搜索...")
    public static final String SEARCH_BUTTON = "383";

    /**
     * 状态:
     **/
    @RBEntry("状态:")
    public static final String STATE_COLON = "384";

    /**
     * 不支持比较这些项
     **/
    @RBEntry("不支持比较这些项")
    public static final String COMPARISON_NOT_SUPPORTED = "385";

    /*[CONTENT LOCALIZATION]*/
    /**
     * 说明 {0} 的源
     **/
    @RBEntry("说明 {0} 的源")
    public static final String SOURCES_THAT_DESCRIBE = "386";

    /*[CONTENT LOCALIZATION]*/
    /**
     * {0} <B>用于:</B>
     **/
    @RBEntry("{0} <B>用于:</B>")
    public static final String IS_USED_BY = "387";

    /**
     * 并未指定要用于配置规范的基线值。请输入基线名称，或搜索一个基线。
     **/
    @RBEntry("并未指定要用于配置规范的基线值。请输入基线名称，或搜索一个基线。")
    public static final String VALIDATE_SETBASECONFIGSPEC_ALERT = "388";

    /**
     * 名称:
     **/
    @RBEntry("名称:")
    public static final String NAME_COLON = "390";

    /**
     * 错误:您需要在“编号”、“文件”和“位置”字段内输入值
     **/
    @RBEntry("错误:您需要在“编号”、“文件”和“位置”字段内输入值")
    public static final String VALIDATE_CREATEWTDOCUMENT_ALERT = "389";

    /**
     * 基线配置规范
     **/
    @RBEntry("基线配置规范")
    public static final String BASELINE_CONFIG_SPEC_LABEL = "391";

    /**
     * 配置规范
     **/
    @RBEntry("配置规范")
    public static final String CONFIG_SPEC_LABEL = "392";

    /**
     * 最新配置规范
     **/
    @RBEntry("最新配置规范")
    public static final String LATEST_CONFIG_SPEC_LABEL = "393";

    /**
     * 有效性配置规范
     **/
    @RBEntry("有效性配置规范")
    public static final String EFFECTIVE_CONFIG_SPEC_LABEL = "394";

    /**
     * 参考文档:
     **/
    @RBEntry("参考文档:")
    public static final String REFERENCES_DOCUMENTS = "395";

    /**
     * 所有修订版本
     **/
    @RBEntry("所有修订版本")
    public static final String ALL_REVISIONS_URL_LABEL = "396";

    /**
     * 获取已启用的版本字符串时出错。
     **/

    @RBEntry("获取已启用的版本字符串时出错。")
    public static final String GET_ENABLED_VERSION = "401";

    /**
     * 禁用先前的版本或小版本时出错。
     **/

    @RBEntry("禁用先前的版本或小版本时出错。")
    public static final String DISABLE_ITER = "402";

    /**
     * 获取最新版本的最新小版本时出错。
     **/

    @RBEntry("获取最新版本的最新小版本时出错。")
    public static final String LATESTVER_ITER = "410";

    /**
     * 无法更改文件名。
     **/

    @RBEntry("无法更改文件名。")
    public static final String CHNG_FILENNAME_FAILED = "411";

    /**
     * 无法获取主要内容。
     **/

    @RBEntry("无法获取主要内容。")
    public static final String GET_PRIM_CONTENT_FAILED = "412";
    /**
     * 此类型没有可用属性 {0}。
     **/

    @RBEntry("此类型没有可用属性 {0}。")
    public static final String ATTR_NOT_FOUND = "413";

    /**
     * 无法复制到现有对象。
     **/

    @RBEntry("无法复制到现有对象。")
    public static final String COPY_MERGE_NOT_ALLOWED = "414";

    /**
     * 复制委托时返回空复制对象: {0}
     **/

    @RBEntry("复制委托时返回空复制对象: {0}")
    public static final String COPY_DELEGATE_RETURNED_NULL_COPY = "415";

    /**
     * 错误消息
     **/

    @RBEntry("错误消息")
    public static final String ERROR_MESSAGE = "416";

    /**
     * 请求 ID
     **/

    @RBEntry("请求 ID")
    public static final String REQUEST_ID = "417";

    /**
     * 方法上下文 ID
     **/

    @RBEntry("方法上下文 ID")
    public static final String METHOD_CONTEXT_ID = "418";

    /**
     * 当前时间
     **/

    @RBEntry("当前时间")
    public static final String CURRENT_TIME = "419";

    /**
     *  对象标识符
     **/
    @RBEntry("对象标识符")
    public static final String OBJOID = "OBJOID";

    /**
    * Error message that is raised during an attempt to prune one or more bounds of selected link (expression) if it is part of a Bill of Materials Configuration. If
    * the user tries to prune parts that are associated to Bill of Materials Configuration this exception will be raised and user cannot continue.
    */
    @RBEntry("不能移除输入集中的一个或多个部件，因为这些部件与已构建的使用关系链接相关联。")
    public static final String PRUNE_EXCEPTION_LINK = "PRUNE_EXCEPTION_LINK";

    /**
    * Error message that is raised during an attempt to prune one or more objects of type not part Master (Exple WTPartUsageLink).
    */
    @RBEntry("输入集中的一个或多个对象不是部件主数据，因此无效。")
    public static final String PRUNE_EXCEPTION_NOTMASTER = "PRUNE_EXCEPTION_NOTMASTER";

}
