/*
 * Supplies the Simplified Chinese text for the workflow definer's buttons, labels, menu items and
 * messages. It does this as a table of public string constants, each paired by an @RBEntry
 * annotation with the text shown for it. The constant's value is the lookup key and the annotation
 * carries the translation, while @RBUUID names the bundle these keys belong to. Keys are short
 * strings, mostly digits with a few letter suffixes such as 224a, and they are not listed in
 * numeric order. Some texts hold positional placeholders such as {0} and {1} that a caller fills
 * in when formatting. The class declares no methods, so anything beyond these constants comes from
 * WTListResourceBundle.
 */
package wt.clients.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Names wt.clients.workflow.definer.DefinerRB, which is this package plus DefinerRB, as the bundle
 * whose keys these entries translate. The class name adds _zh_CN to that base name, following the
 * java.util.ResourceBundle naming pattern for the Chinese (China) locale. Being final, the class
 * cannot be subclassed to override its entries.
 */
@RBUUID("wt.clients.workflow.definer.DefinerRB")
public final class DefinerRB_zh_CN extends WTListResourceBundle
{
	/**
	 * Buttons
	 * these get localized.
	 **/
	@RBEntry("确定")
	public static final String OK = "0";

	/**
	 * Keys are compile-time constant strings, so the Java compiler copies each value into every
	 * class that uses it. Changing a key here reaches callers only once they are recompiled; until
	 * then they keep asking for the old key.
	 */
	@RBEntry("保存")
	public static final String SAVE = "1";

	@RBEntry("帮助")
	public static final String HELP = "2";

	/**
	 * Button keys are not consecutive: 0, 1 and 2 are followed by 16, 148, 92 and 93. A new entry
	 * therefore needs a value checked against every constant in the file, not just the number
	 * after its neighbour.
	 */
	@RBEntry("取消")
	public static final String CANCEL = "16";

	@RBEntry("关闭")
	public static final String CLOSE = "148";

	@RBEntry("创建")
	public static final String CREATE = "92";

	@RBEntry("更新")
	public static final String UPDATE = "93";

	@RBEntry("是")
	public static final String YES = "120";

	@RBEntry("否")
	public static final String NO = "121";

	@RBEntry("更新映射")
	public static final String MAPPINGS	= "133";

	/**
	 * Keys 226 and 227 sit among the buttons, while 225b and 228 appear much further down. A key's
	 * number says nothing about where its entry is placed in the file.
	 */
	@RBEntry("类事件同步")
	public static final String SYNCHRONIZE_ON_EVENT	= "226";

	@RBEntry("表达式同步")
	public static final String SYNCHRONIZE_ON_EXPRESSION =	"227";	

	/**
	 * Labels
	 * these get localized.
	 **/ 
	@RBEntry("角色") 
	public static final String ROLE	= "3";

        /**
         * NAME_COLON, CATEGORY_COLON and DESCRIPTION_COLON use keys 310, 312 and 313, and each
         * text ends in an ASCII colon. NAME (160), CATEGORY (161) and DESCRIPTION (174) hold the
         * same words without the colon.
         */
        @RBEntry("名称:")
	public static final String NAME_COLON =	"310";

        /**
         * Differs from NAME_COLON only by a leading asterisk, the same mark that REQUIRED (key 96)
         * holds on its own. This text therefore already contains the required marker.
         */
        @RBEntry("*名称:")
	public static final String REQUIRED_NAME_COLON = "311";

        @RBEntry("类别:")
	public static final String CATEGORY_COLON =	"312";

        @RBEntry("说明:")
	public static final String DESCRIPTION_COLON =	"313";
  
        /**
         * Holds a bare ASCII colon with no trailing space, so any text joined after it starts
         * directly against the colon.
         */
        @RBEntry(":")
	public static final String COLON = "4";

        @RBEntry("编译错误") 
		public static final String COMPILE_ERRORS = "10";

        @RBEntry("事件") 
		public static final String EVENT = "11";

        @RBEntry("操作") 
		public static final String ACTION = "12";

        /**
         * MORE, UNKNOWN and CHECK (x, key 90) hold symbols rather than words. Each still has its
         * own key, so a locale can replace the symbol without any change to callers.
         */
        @RBEntry("...") 
		public static final String MORE = "13";

        @RBEntry("?") 
		public static final String UNKNOWN = "14";

        /**
         * The first argument fills {0}: given Approve, the text reads Approve中的事件, with the
         * argument placed before the Chinese words. ACTION_IN (18) follows the same pattern with
         * 中的操作.
         */
        @RBEntry("{0}中的事件") 
		public static final String EVENT_IN = "17";

        @RBEntry("{0}中的操作") 
		public static final String ACTION_IN = "18";

        /**
         * With {0} set to Folder A, the text reads 正在复制到Folder A. No space surrounds the
         * placeholder, so any spacing has to come from the argument itself.
         */
        @RBEntry("正在复制到{0}") 
		public static final String COPYING_TO = "19";

        @RBEntry("位置") 
		public static final String LOCATION = "20"; 

        @RBEntry("已启用") 
		public static final String ENABLED = "21";

        @RBEntry("正在验证...") 
		public static final String VALIDATING_PROCESS = "110";

        @RBEntry("验证完成。") 
		public static final String VALIDATION_COMPLETE = "111";

        @RBEntry("验证错误") 
		public static final String VALIDATE_ERRORS = "113";

        @RBEntry("验证") 
		public static final String VALIDATE = "114";

        /**
         * The text is a single space, not an empty string, so looking up FIRE returns a string of
         * length one.
         */
        @RBEntry(" ") 
		public static final String FIRE = "115";

        @RBEntry("检出为") 
		public static final String CHECKOUT_AS = "122";		

        @RBEntry("变量映射") 
		public static final String VARIABLE_MAPPING = "134";

        @RBEntry("While表达式") 
		public static final String WHILE_EXPRESSION = "143";

        /**
         * Two sentences ending in full-width punctuation; the value true is kept in Latin letters
         * inside the Chinese text.
         */
        @RBEntry("每次启动块时评估此表达式一次。只要此表达式返回true，块就将再次执行该表达式。") 
		public static final String WHILE_HELP = "144";

        @RBEntry("可选的 While 表达式:") 
		public static final String OPTIONAL_WHILE_EXPRESSION = "145";

        @RBEntry("转换到块") 
		public static final String TO_BLOCK = "146";

        @RBEntry("扩展块") 
		public static final String EXPAND_BLOCK = "147";

        @RBEntry("自动机") 
		public static final String ROBOT = "149";

        @RBEntry("自动机类型") 
		public static final String ROBOT_TYPE = "150";

        @RBEntry("特定状态") 
		public static final String SPECIFIC_STATE = "151";

        @RBEntry("顺序位置") 
		public static final String ORDINAL_LOCATION = "152";

        @RBEntry("设置状态") 
		public static final String SETSTATE = "153";

        @RBEntry("参数") 
		public static final String PARAMETER = "154";

        @RBEntry("循环链接") 
		public static final String LOOP = "155";

        @RBEntry("查看") 
		public static final String VIEW = "156";

        @RBEntry("撤消检出") 
		public static final String UNDO_CHECKOUT = "157";

        @RBEntry("启动") 
		public static final String INITIATE = "158";

        @RBEntry("正在查找进程模板...") 
		public static final String FINDING_TEMPLATES = "159";

        @RBEntry("名称") 
		public static final String NAME = "160";

        @RBEntry("类别") 
		public static final String CATEGORY = "161";

        @RBEntry("小版本历史记录") 
		public static final String HISTORY = "162";

        @RBEntry("文件柜") 
		public static final String CABINET = "163";

        @RBEntry("最后期限") 
		public static final String TIMING = "164";

        /**
         * PROJECT_RESOLVE ends mid-sentence and PROJECT_VAR_RESOLVE begins with 或, so the two read
         * as one sentence only in that order. TEAM_RESOLVE and TEAM_VAR_RESOLVE (267, 268) form
         * the same kind of pair.
         */
        @RBEntry("运行时，解析以下项目的角色") 
		public static final String PROJECT_RESOLVE = "165";

        @RBEntry("或项目变量") 
		public static final String PROJECT_VAR_RESOLVE = "166";
	
	    @RBEntry("允许用户选取多个事件") 
		public static final String MANUAL_MANY = "167";
		
	    /**
	     * The punctuation inside these fragments fits the order DUE_LABEL, DAYS, HOURS, MINUTES,
	     * FROM_ACTIVITY_LABEL, FROM_PROCESS_LABEL. DAYS ends in a full-width comma, HOURS in 和,
	     * FROM_ACTIVITY_LABEL in 或 and FROM_PROCESS_LABEL in a full stop, and a translation has to
	     * keep those endings.
	     */
	    @RBEntry("将最后期限设置为") 
		public static final String DUE_LABEL = "168";
		
	    @RBEntry("从活动开始时，或") 
		public static final String FROM_ACTIVITY_LABEL = "169";
		
	    @RBEntry("从父进程启动时。") 
		public static final String FROM_PROCESS_LABEL = "170";
		
	    @RBEntry("天，") 
		public static final String DAYS = "171";
		
	    @RBEntry("小时，和") 
		public static final String HOURS = "172";
		
	    @RBEntry("分钟") 
		public static final String MINUTES = "173";
		
	    @RBEntry("说明") 
		public static final String DESCRIPTION = "174";

        @RBEntry("未找到进程模板。") 
		public static final String NO_PROCESSES_FOUND = "175";

		/**
		 * Places the process name before the verb: with {0} as Review, PROCESS_USES reads Review使用
		 * and PROCESS_USED_BY reads Review的使用者.
		 */
		@RBEntry("{0}使用") 
		public static final String PROCESS_USES = "176";

		@RBEntry("{0}的使用者") 
		public static final String PROCESS_USED_BY = "177";

		@RBEntry("负责角色:") 
		public static final String RESPONSIBLE_ROLE = "178";

		@RBEntry("处理策略时出错") 
		public static final String ERROR_POLICIES = "179";

		@RBEntry("如果出错，通知负责角色") 
		public static final String ERROR_NOTIFY = "180";

		@RBEntry("中止时通知负责角色") 
		public static final String ABORT_NOTIFY = "181";

		@RBEntry("如果有错误，则中止") 
		public static final String ERROR_ABORT = "182";

		@RBEntry("中止时，中止父进程（如果有的话）") 
		public static final String ABORT_PROCESS = "183";

		@RBEntry("逾期后果") 
		public static final String OVERDUE_POLICIES = "184";

		@RBEntry("标记完成") 
		public static final String OVERDUE_COMPLETE = "185";

		@RBEntry("跳过") 
		public static final String OVERDUE_SKIP = "186";

		@RBEntry("重新分配给负责角色") 
		public static final String OVERDUE_REASSIGN = "187";

		/**
		 * Ends in a colon and is completed by OVERDUE_NOTIFY2 (189, before the deadline) or
		 * OVERDUE_NOTIFY3 (228, after the deadline). The third of these is declared far below the
		 * first two.
		 */
		@RBEntry("通知负责角色:") 
		public static final String OVERDUE_NOTIFY1 = "188";

		@RBEntry("最后期限之前") 
		public static final String OVERDUE_NOTIFY2 = "189";
		
		@RBEntry("通知选定角色:") 
		public static final String OVERDUE_NOTIFY_LIST = "190";

		@RBEntry("错误") 
		public static final String ESCALATION_POLICIES = "191";

		@RBEntry("变量") 
		public static final String VARIABLE = "193";

		@RBEntry("值") 
		public static final String VALUE = "194";

		@RBEntry("命令") 
		public static final String COMMAND = "195";

		@RBEntry("进程为") 
		public static final String PROCESS_IS = "196";

		/**
		 * RADIO_ONE (197) and SYNCHRONIZE (213) hold the same text 同步, and RADIO_TWO holds 异步.
		 * Separate keys let either one change without affecting the other.
		 */
		@RBEntry("同步") 
		public static final String RADIO_ONE = "197";

		@RBEntry("异步") 
		public static final String RADIO_TWO = "198";

		@RBEntry("自变量") 
		public static final String ARGUMENTS = "199";

		@RBEntry("环境") 
		public static final String ENVIRONMENT = "200";

		@RBEntry("可用") 
		public static final String AVAILABLE = "201";

		@RBEntry("选定") 
		public static final String SELECTED = "202";

		/**
		 * The arrow characters are part of ADD and REMOVE themselves, so any change to the arrows
		 * is made here rather than by callers.
		 */
		@RBEntry("添加->>") 
		public static final String ADD = "203";

		@RBEntry("<<-删除") 
		public static final String REMOVE = "204";

		@RBEntry("应用程序") 
		public static final String APPLICATION = "206";

		@RBEntry("表达式") 
		public static final String EXPRESSION = "207";

		@RBEntry("计时器") 
		public static final String TIMER_ROBOT = "208";

		@RBEntry("等待:") 
		public static final String WAIT_LABEL = "209";

		@RBEntry("直到父进程已运行:") 
		public static final String PROCESS_WAIT_LABEL = "210";

		@RBEntry("进程启动者") 
		public static final String PROCESS_INITIATOR = "211";

		@RBEntry("逾期通知") 
		public static final String OVERDUE_NOTIFY = "212";

		@RBEntry("同步") 
		public static final String SYNCHRONIZE = "213";

		@RBEntry("必须为条件路由器或手工路由器提供路由选择事件。") 
		public static final String NEED_EVENTS = "214";

		@RBEntry("用户") 
		public static final String USER = "215";

		@RBEntry("组") 
		public static final String GROUP = "216";

		@RBEntry("操作者") 
		public static final String ACTOR = "217";

		/**
		 * PROJECT (218) and PROJECTS (222) both hold 项目; the singular and plural keys stay
		 * distinct even where the Chinese text is the same.
		 */
		@RBEntry("项目") 
		public static final String PROJECT = "218";

		@RBEntry("工作负责人") 
		public static final String ASSIGNEE_NAME = "219";

		@RBEntry("类型") 
		public static final String ASSIGNEE_TYPE = "220";

		@RBEntry("必需的") 
		public static final String ASSIGNEE_REQUIRED = "221";

		@RBEntry("项目") 
		public static final String PROJECTS = "222";

		/**
		 * With {0} set to 3, this reads 只能指定3个参与者。 The argument is inserted as given, so callers
		 * pass the limit itself, not a formatted sentence.
		 */
		@RBEntry("只能指定{0}个参与者。") 
		public static final String MAX_ASSIGNEES = "223";

		@RBEntry("导入...") 
		public static final String IMPORT = "224";

		/**
		 * Keys 224a, 224b and 224c extend IMPORT (224) with letter suffixes, and 225a and 225b
		 * extend EXPORT (225). Since keys are strings, 224a is just text and not a number.
		 */
		@RBEntry("浏览文件") 
		public static final String FILE_DIALOG_TITLE = "224a";

		@RBEntry("正在导入文件...") 
		public static final String IMPORT_PROGRESS = "224b";
		
		@RBEntry("导入模板失败。有关详细信息，请参见详细的日志。") 
		public static final String IMPORT_ERROR = "224c";		

		@RBEntry("导出...") 
		public static final String EXPORT = "225";
		
		@RBEntry("导出模板失败。有关详细信息，请参见详细信息日志。") 
		public static final String EXPORT_ERROR = "225a";

		/**
		 * The accepted extensions .jar and .zip are written into the message text.
		 * JAR_FILE_DOES_NOT_CONTAINS_XML (412) and JAR_FILE_IO_ERROR (413) name the same pair as
		 * jar/zip, so all three texts change together.
		 */
		@RBEntry("请输入或选择文件类型，类型只能为:.jar 或 .zip。") 
		public static final String WRONG_FILE_ERROR = "225b";

		@RBEntry("最后期限之后") 
		public static final String OVERDUE_NOTIFY3 = "228";	
		
		/**
		 * {0} appears twice and both places take the same first argument. With Review, the text
		 * reads "Review" 的所有小版本都将被删除。 继续删除 "Review" 吗? The backslash escapes turn into plain
		 * double quotes in the string.
		 */
		@RBEntry("\"{0}\" 的所有小版本都将被删除。 继续删除 \"{0}\" 吗?") 
		public static final String CONFIRM_DELETE_ITERATIONS = "229";
		
		@RBEntry("重命名...") 
		public static final String RENAME = "230";
		
		/**
		 * The angle brackets around {0} are literal, so Plan A shows as 重命名<Plan A>;
		 * SAVE_PROCESS_AS (53) wraps its argument the same way.
		 */
		@RBEntry("重命名<{0}>") 
		public static final String RENAME_TITLE = "231";

		@RBEntry("全部验证") 
		public static final String VALIDATE_ALL = "233";

		/**
		 * {0} appears once, inside literal angle brackets; the remaining sentences are fixed text,
		 * so this whole paragraph is one lookup.
		 */
		@RBEntry("有打开的正在使用进程模板 <{0}> 的实例。不能对该模板作更改，除非您首先完成或终止这些进程实例。可以终止此模板正在运行的或已暂停的所有实例，或用一个新名称保存此模板并修改此新模板。") 
		public static final String IN_USE = "234";
		
		@RBEntry("浏览...") 
		public static final String BROWSE = "235";
		
		@RBEntry("*参考进程:") 
		public static final String REFERENCED_TEMPLATE = "236";
		
		@RBEntry("未指定") 
		public static final String UNSPECIFIED = "237";
		
		@RBEntry("使用最新小版本") 
		public static final String USE_LATEST = "238";
		
		/**
		 * The variable name given as {0} appears right after 变量, so x shows as 变量x已存在，请使用其他名称。
		 */
		@RBEntry("变量{0}已存在，请使用其他名称。") 
		public static final String SAME_NAME = "239";
		
		@RBEntry("路由选择类型:") 
		public static final String ROUTING_TYPE = "240";

		@RBEntry("连接器类型:") 
		public static final String CONNECTOR_TYPE = "241";

		/**
		 * Keys jump from 241 to 260 here. Every number from 242 to 259 is assigned further down,
		 * from OBJECT (242) through ALREADY_EXISTS (259).
		 */
		@RBEntry("URL 自动机") 
		public static final String URL_ROBOT = "260";

		@RBEntry("URL") 
		public static final String URL = "261";

		@RBEntry("输出变量") 
		public static final String OUTPUT_VARIABLE = "262";

		@RBEntry("中止错误响应代码") 
		public static final String ABORT_ON_ERROR ="263";

		@RBEntry("在选定错误响应代码上激发事件:") 
		public static final String EMIT_ON_ERROR = "264";
		
		@RBEntry("工作流管理器") 
		public static final String WORKFLOW_ADMINISTRATOR = "265";
		
		@RBEntry("进程模板") 
		public static final String PROCESS_TEMPLATES = "266";
		
		@RBEntry("运行时解析角色，从项目") 
		public static final String TEAM_RESOLVE = "267";
		
		@RBEntry("或团队变量") 
		public static final String TEAM_VAR_RESOLVE = "268";
				
		/**
		 * TEAM (269) and TEAMS (270) share the text 团队, just as PROJECT and PROJECTS share theirs.
		 */
		@RBEntry("团队") 
		public static final String TEAM = "269";
		
		@RBEntry("团队") 
		public static final String TEAMS = "270";

        @RBEntry("组织") 
		public static final String Organization	= "271";

        @RBEntry("初始表达式") 
		public static final String INITIAL_EXPRESSION = "272";

        @RBEntry("上下文") 
		public static final String CONTEXT = "273";

        @RBEntry("记录任务的重新分配") 
		public static final String RECORD_REASSIGNMENT = "274";

        @RBEntry("记录投票") 
		public static final String RECORD_VOTING = "275";

        @RBEntry("忽略未解析的角色") 
		public static final String IGNORE_UNRESOLVED_ROLE = "276";

        @RBEntry("设置专用队列") 
		public static final String DEDICATED_QUEUE = "277";

        @RBEntry("执行选项") 
		public static final String EXECUTION_OPTIONS = "278";

        @RBEntry("执行属性") 
		public static final String CONFIG_PROPERTIES = "279";

        @RBEntry("记录变量的更改") 
		public static final String RECORD_DATA = "280";

		/**
		 * From this entry to ROUTING_TALLYING_EXPRESSION, entries follow the text order of their
		 * keys, not numeric order. For example, 404 is followed by 50 and then 500, and 89 by 9
		 * and then 90.
		 */
		@RBEntry("只有 {0} 的小版本将被删除。是否继续删除 {0}?") 
		public static final String CONFIRM_DELETE_ONLYITERATIONS = "307";

		/**
		 * The HTTP_* keys equal the status numbers their names refer to: 400, 401, 403, 404, 500,
		 * 501, 503 and 504. HTTP_OTHER_ERROR uses 600, which lies outside the standard status
		 * range.
		 */
		@RBEntry("错误请求") 
		public static final String HTTP_BAD_REQUEST = "400";

		@RBEntry("未授权的") 
		public static final String HTTP_UNAUTHORIZED = "401";

		@RBEntry("禁止") 
		public static final String HTTP_FORBIDDEN = "403";

		@RBEntry("未找到") 
		public static final String HTTP_NOT_FOUND = "404";

		/**
		 * With {0} set to Review, this asks 对进程Review进行的更改尚未保存。保存这些更改吗? UNSAVED_SAVE_AS (51) puts
		 * the same argument in the same position.
		 */
		@RBEntry("对进程{0}进行的更改尚未保存。保存这些更改吗?") 
		public static final String UNSAVED = "50";

		@RBEntry("服务器错误") 
		public static final String HTTP_SERVER_ERROR = "500";

		@RBEntry("内部错误") 
		public static final String HTTP_INTERAL_ERROR = "501";

		@RBEntry("不可用") 
		public static final String HTTP_UNAVAILABLE = "503";

		@RBEntry("网关超时连接") 
		public static final String HTTP_GATEWAY_TIMEOUT = "504";

		@RBEntry("对进程{0}进行的更改尚未保存。要想能创建该进程的副本，需要先保存这些更改。制作副本之前保存这些更改吗?") 
		public static final String UNSAVED_SAVE_AS = "51";

		@RBEntry("新建进程名称") 
		public static final String NEW_PROCESS_NAME = "52";

		@RBEntry("另存为 <{0}>") 
		public static final String SAVE_PROCESS_AS = "53";

		@RBEntry("保存进度") 
		public static final String SAVE_PROGRESS = "54";

		@RBEntry("{0}属性") 
		public static final String PROPERTIES_TITLE = "55";

		@RBEntry("Windchill类名称") 
		public static final String WINDCHILL_CLASSNAME = "59";

		@RBEntry("其他类名称") 
		public static final String OTHER_CLASSNAME = "60";

		@RBEntry("其他错误") 
		public static final String HTTP_OTHER_ERROR = "600";

		@RBEntry("初始化自") 
		public static final String INITIALIZE_FROM = "61";

		@RBEntry("复制到") 
		public static final String COPY_INTO = "62";

		@RBEntry("常规") 
		public static final String GENERAL = "64";

		@RBEntry("指示") 
		public static final String INSTRUCTIONS = "67";

		@RBEntry("正在保存{0}") 
		public static final String SAVING = "74";

		@RBEntry("正在刷新{0}") 
		public static final String REFRESHING = "75";

		@RBEntry("主题") 
		public static final String SUBJECT = "76";

		@RBEntry("路由选择事件:") 
		public static final String CUSTOM_EVENTS = "78";

		@RBEntry("检查语法") 
		public static final String CHECK_SYNTAX = "79";

		@RBEntry("路由选择表达式:") 
		public static final String ROUTING_EXPRESSION = "80";

		@RBEntry("正在检查语法...") 
		public static final String CHECKING_SYNTAX = "81";

		@RBEntry("完成语法检查。") 
		public static final String SYNTAX_CHECK_COMPLETE = "82";

		@RBEntry("持续天数") 
		public static final String DURATION_IN_DAYS = "83";

		/**
		 * IDENTIFY (84) and GENERAL (64) show the same text 常规, and TRANSITION_CONDITIONS (86) and
		 * TRANSITION (88) both show 转变.
		 */
		@RBEntry("常规") 
		public static final String IDENTIFY = "84";

		@RBEntry("变量") 
		public static final String VARIABLES = "85";

		@RBEntry("转变") 
		public static final String TRANSITION_CONDITIONS = "86";

		@RBEntry("路由选择事件") 
		public static final String ROUTING_EVENTS = "87";

		@RBEntry("转变") 
		public static final String TRANSITION = "88";

		/**
		 * The placeholder follows an ASCII colon with no space, so {0} set to Approve gives
		 * 可选转变条件:Approve.
		 */
		@RBEntry("可选转变条件:{0}") 
		public static final String TRANSITION_CONDITION = "89";

		/**
		 * Key 9 sits between 89 and 90 because of the text ordering noted at key 307.
		 */
		@RBEntry("编译进度") 
		public static final String COMPILE_PROGRESS = "9";

		@RBEntry("x") 
		public static final String CHECK = "90";

		@RBEntry("未知") 
		public static final String UNKNOWN_MAPPING = "91";

		@RBEntry("创建变量") 
		public static final String CREATE_VARIABLE = "94";

		@RBEntry("更新变量") 
		public static final String UPDATE_VARIABLE = "95";

		@RBEntry("*") 
		public static final String REQUIRED = "96";

		@RBEntry("路由选择/计数表达式:") 
		public static final String ROUTING_TALLYING_EXPRESSION = "97";

		/**
		 * Keys 281 through 306 follow without gaps from here to EMAIL_NAME, picking up after
		 * RECORD_DATA (280); 307 appears earlier, before the HTTP entries.
		 */
		@RBEntry("语言") 
		public static final String LANGUAGE_LABEL = "281";

		@RBEntry("显示名称:") 
		public static final String DISPLAYNAME_LABEL = "282";
		
		@RBEntry("中文 (简体)") 
		public static final String SIMPLIFIED_CHINESE_LABEL = "283";
		
		@RBEntry("中文 (繁体)") 
		public static final String TRADITIONAL_CHINESE_LABEL = "284";
		
		@RBEntry("默认值") 
		public static final String DEFAULT_LABEL = "285";
		
		@RBEntry("定义“显示名称”") 
		public static final String DEFINE_DISPLAY_NAME = "286";
		
		@RBEntry("显示名称") 
		public static final String DISPLAY_NAME = "287";

		@RBEntry("无效的数字格式") 
		public static final String INVALID_NUMBER_FORMAT = "288";

		@RBEntry("概述") 
		public static final String OVERVIEW = "289";
		
		@RBEntry("添加") 
		public static final String ADD_OVERVIEW = "290";
		
		@RBEntry("替换") 
		public static final String REPLACE = "291";
		
		@RBEntry("下载") 
		public static final String DOWNLOAD = "292";
		
		@RBEntry("进程概述") 
		public static final String PROCESS_OVERVIEW = "293";
		
		@RBEntry("区域设置语言") 
		public static final String LOCALE_LANGUAGE = "294";
		
        @RBEntry("文件名") 
		public static final String FILENAME = "295";
			
        @RBEntry("附件") 
		public static final String ATTACHMENTS = "296";
			
        @RBEntry("附件属性") 
		public static final String ATTACHMENT_PROPERTIES = "297";
			
        @RBEntry("进程的主要业务对象") 
		public static final String PBO_LABEL = "298";
			
        @RBEntry("主要内容") 
		public static final String PRIMARY_CONTENT = "299";
			
        @RBEntry("附属内容") 
		public static final String SECONDARY_CONTENT = "300";
			
        @RBEntry("属性信息") 
		public static final String ATTRIBUTE_INFO = "301";
			
        @RBEntry("选择进程变量") 
		public static final String SELECT_VARIABLES = "302";
			
        @RBEntry("模板") 
		public static final String TEMPLATE = "303";
			
        @RBEntry("电子邮件") 
		public static final String EMAIL = "304";
		
        @RBEntry("电子邮件地址") 
		public static final String EMAIL_ADDR = "305";
			
        @RBEntry("用户名") 
		public static final String EMAIL_NAME = "306";
			
        @RBEntry("变量需要有名称和值") 
		public static final String VARAIBLE_DETAILS = "308";
			
        @RBEntry("将删除 {0} 的小版本。继续删除 {0} 吗?") 
		public static final String WORKFLOW_DELETE_CONFIRMATION = "309";
		
		@RBEntry("移动") 
		public static final String MOVE = "378"; 
		
		@RBEntry("确定要移动吗?") 
		public static final String WORKFLOW_MOVE_CONFIRMATION = "379"; 
		
		@RBEntry("无法移动进程模板，因为已存在同名模板。") 
		public static final String WORKFLOW_ALREADY_EXIST = "380"; 
		
		/**
		 * The limit of 200 characters is written into the text rather than passed as an argument.
		 * NAME_TOO_LARGE (118) instead takes its limit as {1}, so only that message follows a
		 * value supplied by the caller.
		 */
		@RBEntry("进程模板名称不能超过 200 个字符。请更改名称并重试。") 
		public static final String CANT_EXCEED_NAME_CHARACTERS  = "381"; 
		
		/**
		 * Complements INVALID_DURATION (116): that text asks for a numeric value, while this one
		 * asks for a positive number.
		 */
		@RBEntry("指定的持续时间不正确。必须提供一个正数。") 
		public static final String NEGATIVE_DURATION  = "382"; 

		@RBEntry("外部化表达式") 
		public static final String EXTERNALIZE_EXPRESSIONS = "385";

		@RBEntry("包名称:") 
		public static final String EXT_PACKAGE_NAME = "386";

		@RBEntry("外部化最新小版本") 
		public static final String EXT_LATEST_ITERATION = "387";

		@RBEntry("外部化所有小版本") 
		public static final String EXT_ALL_ITERATIONS = "388";

		@RBEntry("外部化之前先检出") 
		public static final String CHECKOUT_BEFORE_EXTRENALIZE = "389";

		@RBEntry("选取一个选项") 
		public static final String CHOOSE_AN_OPTION = "390";

		@RBEntry("通知") 
		public static final String NOTICE = "391";

		@RBEntry("已外部化该工作流模板。") 
		public static final String ALREADY_EXTERNALIZED = "392";

		@RBEntry("注意: 选定工作流模板不包含要外部化的表达式。") 
		public static final String EXTLATEST_NO_EXPRESSIONS = "393";

		@RBEntry("该模板中的所有表达式均已外部化。") 
		public static final String NO_MODIFICATION = "394";

		@RBEntry("该模板中的某些表达式已外部化。之前未外部化的那些表达式已因该小版本而外部化。") 
		public static final String SOME_MODIFICATION = "395";

		/**
		 * The log name WfExternalization.log is fixed text in this entry and in
		 * EXT_SUCCESS_NOT_COMPILED (406) and EXT_FAILED (407), so renaming the log means editing
		 * all three.
		 */
		@RBEntry("选定工作流模板的表达式已成功外部化并已编译。有关详细信息，请查看 Windchill 日志目录中的日志文件 WfExternalization.log。") 
		public static final String ALL_EXTERNALIZED = "396";

		@RBEntry("检查点") 
		public static final String CHECK_POINT = "397";

		@RBEntry("检查点属性") 
		public static final String CHECK_POINT_PROPERTIES = "398";

		@RBEntry("使用来自模板的主题") 
		public static final String NOTIFICATION_SUBJECT_TEMPLATE = "399";

		@RBEntry("注意: 选定工作流模板的任何小版本均不包含要外部化的表达式。") 
		public static final String EXTALL_NO_EXPRESSIONS = "405";

		@RBEntry("注意: 编译错误。此工作流模板的表达式已成功外部化。但是，无法编译一个或多个已生成的 Java 文件。有关详细信息，请查看 Windchill 日志目录中的 WfExternalization.log 文件。") 
		public static final String EXT_SUCCESS_NOT_COMPILED = "406";
	
		@RBEntry("注意: 外部化操作失败。有关详细信息，请查看 WfExternalization.log 文件。") 
		public static final String EXT_FAILED = "407";
			
		/**
		 * OBJECT_NOT_EVOLVABLE_PERSISTABLE (408) keeps Evolvable and Persistable in Latin letters,
		 * while the _WARNING entry (411) states the same rule in translated words.
		 */
		@RBEntry("注意: 只可将 Evolvable 或 Persistable 类设置为工作流变量。") 
		public static final String OBJECT_NOT_EVOLVABLE_PERSISTABLE = "408" ;
			
		/**
		 * {0} takes the kind of object, so 模板 yields 带有此名称的 模板 已存在, with spaces on both sides
		 * coming from the text itself.
		 */
		@RBEntry("带有此名称的 {0} 已存在。请更改名称并重试") 
		public static final String NAME_ALREADY_EXIST = "410" ;	
			
		@RBEntry("警告: 只可将可扩展或可持续的类设置为工作流变量。") 
		public static final String OBJECT_NOT_EVOLVABLE_PERSISTABLE_WARNING = "411" ;				
			
		@RBEntry("jar/zip 文件不包含任何对象的 XML 文件。") 
		public static final String JAR_FILE_DOES_NOT_CONTAINS_XML = "412" ;	
			
		@RBEntry("注意: 打开 jar/zip 文件时出错。") 
		public static final String JAR_FILE_IO_ERROR = "413" ;	
			
		/**
		 * The compile errors are appended through {0} at the end of the message, after 编译错误: and
		 * one space.
		 */
		@RBEntry("注意: 编译错误。表达式编译失败。编译错误: {0}") 
		public static final String COMPILILATION_FAILED_AT_SAVING = "414" ;
			
		/**
		 * With {0} set to ftp:/x, this shows 无效 URL: ftp:/x.
		 */
		@RBEntry("无效 URL: {0}") 
		public static final String INVALID_URL = "415" ;			
			
		@RBEntry("原生") 
		public static final String RENDER_AS_CONFIGURABLEWORKFLOW = "416" ;	
			
		@RBEntry("角色") 
		public static final String ROLES = "417";	
			
		@RBEntry("重置选定角色以移除所有参与者") 
		public static final String RESET_ROLES = "418";		
			
		@RBEntry("重置") 
		public static final String RESET = "419";			

		

   /*
  |||||||||   =========== End of Labels and Instructions ============ |||||||||
  |||||||||   =========== Beginning of MenuLabels ============ |||||||||
   */

    /**
	 * Menu items
	 * these get localized.
     **/
	@RBEntry("文件") 
	public static final String FILE	= "22";

	/**
	 * Menu keys NEW (108) and OPEN (109) are placed under FILE (22), ahead of SAVE_AS (23).
	 */
	@RBEntry("新建") 
	public static final String NEW = "108";

	@RBEntry("打开...") 
	public static final String OPEN	= "109";

        /**
         * Together with FILE above, this menu block uses each key from 22 through 37, broken only
         * by entries such as USES (135), USED_BY (136), OBJECT (242) and BLOCK (137).
         */
        @RBEntry("另存为...") 
		public static final String SAVE_AS = "23";

        @RBEntry("退出") 
		public static final String EXIT	= "24";

        @RBEntry("编辑") 
		public static final String EDIT	= "25";

        @RBEntry("剪切") 
		public static final String CUT =	"26";

        @RBEntry("复制") 
		public static final String COPY	= "27";

        @RBEntry("粘贴") 
		public static final String PASTE = "28";

        @RBEntry("删除") 
		public static final String DELETE = "29";

        @RBEntry("全选") 
		public static final String SELECT_ALL =	"30";

        @RBEntry("进程") 
		public static final String PROCESS = "31";

		/**
		 * USES and USED_BY end in ... and take no argument, unlike PROCESS_USES (176) and
		 * PROCESS_USED_BY (177), which take the process name as {0}.
		 */
		@RBEntry("使用...") 
		public static final String USES = "135";

		@RBEntry("用于...") 
		public static final String USED_BY = "136";

        @RBEntry("属性...") 
		public static final String PROPERTIES =	"32";

		@RBEntry("对象") 
		public static final String OBJECT = "242";

		@RBEntry("块") 
		public static final String BLOCK = "137";

        @RBEntry("格式") 
		public static final String LAYOUT = "33";

        @RBEntry("水平对齐") 
		public static final String ALIGN_HORZ =	"34";

        @RBEntry("竖直对齐") 
		public static final String ALIGN_VERT =	"35";

        @RBEntry("水平分布") 
		public static final String DIST_HORZ = "36";

        @RBEntry("竖直分布") 
		public static final String DIST_VERT = "37";

        /**
         * Same text as HELP (2) under its own key, so the menu entry and the button can be
         * translated separately.
         */
        @RBEntry("帮助") 
		public static final String HELP_MENU = "129";

        @RBEntry("工作流帮助") 
		public static final String WORKFLOW_HELP = "38";

        @RBEntry("关于工作流") 
		public static final String ABOUT_WORKFLOW =	"49";

        @RBEntry("Windchill类...") 
		public static final String WINDCHILL_CLASSES = "57";

        @RBEntry("其他类...") 
		public static final String OTHER_CLASS = "58";

		@RBEntry("工作流") 
		public static final String WORKFLOW = "5";

        @RBEntry("活动") 
		public static final String ACTIVITY	= "63";   
		
        /**
         * Keys 314 through 377 follow without gaps from here to CONTEXT_TEAM, after 310 to 313
         * near the top.
         */
        @RBEntry("活动:") 
		public static final String ACTIVITY_COLON = "314";  
		
        @RBEntry("模板格式:") 
		public static final String RENDER_AS = "315";  	
		
        @RBEntry("JSP") 
		public static final String RENDER_AS_HTML = "316";  			
		
        @RBEntry("XDP(PDF)") 
		public static final String RENDER_AS_PDF = "317";  			
		
        @RBEntry("模板名称") 
		public static final String TEMPLATE_NAME = "318";  					
		
        @RBEntry("指示:") 
		public static final String INSTRUCTIONS_COLON = "319";  		
		
        @RBEntry("生成 XML") 
		public static final String GENERATE_XML = "320";  					
		
        @RBEntry("变量:") 
		public static final String VARIABLES_COLON =	"321";  		
		
        @RBEntry("转变:") 
		public static final String TRANSITION_COLON =	"322";  		
		
        /**
         * VARIABLE_COLON (323) and VARIABLES_COLON (321) hold the same text 变量:.
         */
        @RBEntry("变量:") 
		public static final String VARIABLE_COLON = "323";  			
		
        @RBEntry("位置:") 
		public static final String LOCATION_COLON = "324";  			
		
        @RBEntry("触发阈值:") 
		public static final String FIRING_THRESHOLD_COLON = "325";  	
		
        @RBEntry("“与”属性") 
		public static final String AND_PROPERTIES =	"326";  			
		
        @RBEntry("“或”属性") 
		public static final String OR_PROPERTIES = "327";  			
		
        @RBEntry("条件属性") 
		public static final String CONDITIONAL_PROPERTIES = "328"; 	
		
        @RBEntry("阈值属性") 
		public static final String THRESHOLD_PROPERTIES = "329";  		
		
        @RBEntry("“启动”属性") 
		public static final String START_PROPERTIES = "330";  			
		
        @RBEntry("主题:") 
		public static final String SUBJECT_COLON = "331";  				
		
        @RBEntry("模板:") 
		public static final String TEMPLATE_COLON = "332"; 				
		
        @RBEntry("自动机类型:") 
		public static final String ROBOT_TYPE_COLON = "333";			
		
        @RBEntry("参数:")
		public static final String PARAMETER_COLON = "334";			

        @RBEntry("特定状态:") 
		public static final String SPECIFIC_STATE_COLON = "335"; 		

        @RBEntry("序号位置:") 
		public static final String ORDINAL_LOCATION_COLON = "336";	

        @RBEntry("检出为:") 
		public static final String CHECKOUT_AS_COLON = "337"; 			
		
        /**
         * The quoted action names here match the texts of CHECKIN (105), CHECKOUT (104), DEMOTE
         * (100), DENY (101), PROMOTE (99) and SUBMIT (98). Renaming one of those actions means
         * editing the matching properties entry as well.
         */
        @RBEntry("“检入”属性") 
		public static final String CHECKIN_PROPERTIES = "338"; 			
		
        @RBEntry("“检出”属性") 
		public static final String CHECKOUT_PROPERTIES = "339"; 		
		
        @RBEntry("“降级”属性") 
		public static final String DEMOTE_PROPERTIES = "340"; 	
		
        @RBEntry("“拒绝”属性") 
		public static final String DENY_PROPERTIES = "341"; 			
		
        @RBEntry("“中止”属性") 
		public static final String DROP_PROPERTIES = "342";  			
		
        @RBEntry("“升级”属性") 
		public static final String PROMOTE_PROPERTIES = "343";			
		
        @RBEntry("设置状态为“属性”") 
		public static final String SETSTATE_PROPERTIES = "344";  		
		
        @RBEntry("“提交”属性") 
		public static final String SUBMIT_PROPERTIES = "345";  			
		
        @RBEntry("命令:") 
		public static final String COMMAND_COLON = "346";  				
		
        @RBEntry("进程为:")
		public static final String PROCESS_IS_COLON = "347";  			
		
        @RBEntry("自变量:") 
		public static final String ARGUMENTS_COLON = "348";  			
		
        @RBEntry("环境:") 
		public static final String ENVIRONMENT_COLON = "349";  		
		
        @RBEntry("值:") 
		public static final String VALUE_COLON = "350";  				
		
        @RBEntry("Windchill 类:") 
		public static final String WINDCHILL_CLASS_COLON =	"351";	
		
        @RBEntry("事件:") 
		public static final String EVENT_COLON = "352";  				
		
        @RBEntry("Windchill 对象:") 
		public static final String WINDCHILL_OBJECT_COLON =	"353";	
		
        @RBEntry("类型名称:") 
		public static final String TYPE_NAME_COLON = "354";  			
		
        @RBEntry("默认值:") 
		public static final String DEFAULT_VALUE_COLON = "355";  		

		@RBEntry("Windchill 类名称:") 
		public static final String WINDCHILL_CLASSNAME_COLON = "356";		

		@RBEntry("其他类名称:") 
		public static final String OTHER_CLASSNAME_COLON = "357";		

		/**
		 * The text is identical to INITIALIZE_FROM (61), so both keys show 初始化自.
		 */
		@RBEntry("初始化自") 
		public static final String INITIALIZE_FROM_COLON =	"358";  	
		
		@RBEntry("复制到:") 
		public static final String COPY_INTO_COLON = "359";			

		@RBEntry("已定义角色") 
		public static final String DEFINED_ROLES = "360";  		

		@RBEntry("移除") 
		public static final String REMOVE_LABEL = "361";  				
		
		@RBEntry("角色设置") 
		public static final String ROLE_SETUP = "362";  				
		
		@RBEntry("角色:") 
		public static final String ROLE_COLON = "363"; 				
		
		@RBEntry("库:") 
		public static final String POOLS_COLON = "364"; 				

		@RBEntry("资源库") 
		public static final String RESOURCE_POOL = "365";  			
		
		@RBEntry("容器团队") 
		public static final String CONTAINER_TEAM =	"366"; 			
		
		/**
		 * The language names run from 367 to 372, while SIMPLIFIED_CHINESE_LABEL and
		 * TRADITIONAL_CHINESE_LABEL use 283 and 284 above.
		 */
		@RBEntry("英语") 
		public static final String LANGUAGE_ENGLISH = "367"; 		
		
		@RBEntry("法语") 
		public static final String LANGUAGE_FRENCH = "368"; 			
		
		@RBEntry("德语") 
		public static final String LANGUAGE_GERMAN = "369"; 			
		
		@RBEntry("意大利语") 
		public static final String LANGUAGE_ITALIAN = "370"; 		
		
		@RBEntry("日语") 
		public static final String LANGUAGE_JAPANESE = "371"; 		
		
		@RBEntry("韩语") 
		public static final String LANGUAGE_KOREAN = "372"; 			
		
		@RBEntry("进程概述:") 
		public static final String PROCESS_OVERVIEW_COLON = "373"; 	
		
		@RBEntry("选择区域设置:") 
		public static final String SELECT_LOCALE = "374"; 	
		
		@RBEntry("继续") 
		public static final String CONTINUE = "375"; 					
		
		@RBEntry("区域设置:") 
		public static final String LOCALE_COLON	= "376"; 			

        @RBEntry("上下文团队") 
		public static final String CONTEXT_TEAM = "377";			

        @RBEntry("专用") 
		public static final String ADHOC = "232";

        @RBEntry("内部方法") 
		public static final String INTERNAL_METHOD = "68";

        @RBEntry("通知") 
		public static final String NOTIFY = "69";

        /**
         * SUBMIT through CHECKIN use the consecutive keys 98 to 105, in the order the entries
         * appear.
         */
        @RBEntry("提交") 
		public static final String SUBMIT = "98";

        @RBEntry("升级") 
		public static final String PROMOTE = "99";

        @RBEntry("降级") 
		public static final String DEMOTE = "100";

        @RBEntry("拒绝") 
		public static final String DENY = "101";

        @RBEntry("永久删除") 
		public static final String DROP = "102";

        @RBEntry("打印") 
		public static final String PRINT = "103";

        @RBEntry("检出") 
		public static final String CHECKOUT = "104";

        @RBEntry("检入") 
		public static final String CHECKIN = "105";	

        @RBEntry("调用的应用程序") 
		public static final String INVOKED_APPL	= "72";

        @RBEntry("链接属性") 
		public static final String LINK_TITLE = "15";

        /**
         * TASK (65) and ACTIVITY (63) both show 活动.
         */
        @RBEntry("活动") 
		public static final String TASK	= "65";

        @RBEntry("参与者") 
		public static final String PARTICIPANTS	= "66";

        @RBEntry("方法规范") 
		public static final String METHOD_SPECIFICATION = "70";

        @RBEntry("应用程序规范") 
		public static final String APPLICATION_SPECIFICATION = "73";

        @RBEntry("消息") 
		public static final String MESSAGE = "77";

        @RBEntry("收件人") 
		public static final String RECIPIENTS = "106";

        @RBEntry("有条件的") 
		public static final String CONDITIONAL = "107";

		@RBEntry("保存更改") 
		public static final String SAVE_CHANGES = "119"; 

		/**
		 * Combines ASCII quotes escaped with backslashes around {0} with a full-width question
		 * mark; Plan A yields 确定要删除下列小版本 "Plan A" 吗？
		 */
		@RBEntry("确定要删除下列小版本 \"{0}\" 吗？") 
		public static final String ITERATION_QUESTION = "257"; 

		@RBEntry("删除最新的小版本") 
		public static final String ITERATION_BUTTON = "258"; 

        /**
         * These three texts end in a colon and a space, so text appended after them, such as an
         * exception message, follows that space.
         */
        @RBEntry("帮助系统不能初始化: ") 
		public static final String HELP_INITIALIZATION_FAILED = "6";
	  
        @RBEntry("本地化过程中出现例外: ") 
		public static final String LOCALIZING_FAILED = "7";

        @RBEntry("初始化数据时出现例外: ") 
		public static final String INITIALIZATION_FAILED = "8";

		@RBEntry("输入的字符串对于触发阈值无效。") 
		public static final String INVALID_INPUT_THRESHOLD = "56";

		@RBEntry("您必须提供一个返回类型及所有参数，之后才能保存方法。") 
		public static final String NEED_ALL_PARAMETERS = "71";

		@RBEntry("指定的持续时间不正确。必须提供一个数值。") 
		public static final String INVALID_DURATION = "116";

		@RBEntry("必须提供一个路由选择表达式来激发路由选择事件。") 
		public static final String NEED_EXPRESSION = "117";

		/**
		 * {0} takes the name and {1} the limit: with Review and 200, the text reads
		 * 名称Review太长。它必须少于200个字符。
		 */
		@RBEntry("名称{0}太长。它必须少于{1}个字符。") 
		public static final String NAME_TOO_LARGE = "118";

		/**
		 * DESCRIPTION_TOO_LARGE and EXPRESSION_TOO_LARGE (192) take only the limit, as {0},
		 * because the text being checked is not repeated in the message.
		 */
		@RBEntry("该说明太长。它必须少于{0}个字符。") 
		public static final String DESCRIPTION_TOO_LARGE = "123";

		@RBEntry("该表达式太长。它必须少于{0}个字符。") 
		public static final String EXPRESSION_TOO_LARGE = "192";

		@RBEntry("保存之前，请输入名称。") 
		public static final String REQUIRED_NAME = "124";

		@RBEntry("该活动没有需要修改的属性。") 
		public static final String NO_PROPERTIES = "125";

		/**
		 * The escaped quotes around 进程模板 become plain double quotes in the message, as they do in
		 * CANT_CREATE and CANT_MODIFY.
		 */
		@RBEntry("不允许删除\"进程模板\"。") 
		public static final String NO_DELETE = "126";

		@RBEntry("不允许创建\"进程模板\"。") 
		public static final String CANT_CREATE = "127";

		@RBEntry("不允许修改该\"进程模板\"，但是可以查看。") 
		public static final String CANT_MODIFY = "128";

		@RBEntry("主题{0}太长。它必须少于{1}个字符。") 
		public static final String SUBJECT_TOO_LARGE = "130";

		@RBEntry("保存之前，请输入主题。") 
		public static final String REQUIRED_SUBJECT = "131";

		@RBEntry("默认值") 
		public static final String DEFAULT = "132";

		/**
		 * Together with NO_LINK_FROM (139), this forbids links out of the ground and end markers
		 * and links into the start marker; NO_LINK_TO_REF and NO_LINK_FROM_REF (140, 141) cover
		 * referenced templates.
		 */
		@RBEntry("不能从\"接地\"或\"结束\"标志引出链接。") 
		public static final String NO_LINK_TO = "138";

		@RBEntry("不能将链接引向\"开始\"标志。") 
		public static final String NO_LINK_FROM = "139";

		@RBEntry("必须首先参考代理中的\"进程模板\"，之后才能将链接引向它。") 
		public static final String NO_LINK_TO_REF = "140";

		@RBEntry("必须首先参考代理中的\"进程模板\"，之后才能从中引出链接。") 
		public static final String NO_LINK_FROM_REF = "141";

		/**
		 * The message names the buttons 浏览, which is BROWSE (235) without its dots, and 确定, which
		 * is OK (0). Renaming those buttons leaves this text naming the old labels unless it is
		 * edited too.
		 */
		@RBEntry("继续之前，必须参考进程模板。要提供进程，单击“浏览”按钮选择进程，然后单击“确定”。") 
		public static final String NO_REFERENCE = "142";	                                                                 

		@RBEntry("必须提供要执行的命令。") 
		public static final String REQUIRED_COMMAND = "205";	                                                                 
	
		@RBEntry("当激活时，终止打开的前置任务活动") 
		public static final String TERMINATE_PREDECESSORS = "243";

		@RBEntry("具有该名称的进程模板已经存在。 请更改名称并重试。") 
		public static final String ALREADY_EXISTS = "259"; 

		@RBEntry("插入:") 
		public static final String INSERT = "244";

		@RBEntry("类事件") 
		public static final String CLASS_EVENT = "245";

		@RBEntry("对象事件") 
		public static final String OBJECT_EVENT = "246";

		@RBEntry("Windchill 对象") 
		public static final String WINDCHILL_OBJECT = "247";

		@RBEntry("Windchill 类") 
		public static final String WINDCHILL_CLASS = "248";

		@RBEntry("同步于:") 
		public static final String SYNCHRONIZE_ON = "249";

		@RBEntry("只读") 
		public static final String READ_ONLY = "250";

		/**
		 * The permission entries READ_ONLY through ADMINISTRATIVE use the consecutive keys 250 to
		 * 256, with PERMISSIONS (251) as their heading.
		 */
		@RBEntry("权限:") 
		public static final String PERMISSIONS = "251";

		@RBEntry("完全控制 (全部)") 
		public static final String FULL_CONTROL = "252";

		@RBEntry("其他") 
		public static final String OTHER = "253";

		@RBEntry("读取") 
		public static final String READ = "254";

		@RBEntry("修改") 
		public static final String MODIFY = "255";

		@RBEntry("管理") 
		public static final String ADMINISTRATIVE = "256";
}
