/*
 * Supplies Simplified Chinese display text for the data loader's messages, help screen, prompts
 * and load-set descriptions. Each public constant is a lookup key, and the @RBEntry on it holds
 * the translated text for that key. Code refers to the constant, and this class only pairs key
 * values with strings. @RBUUID names the base name wt.load.loadResource, and the _zh_CN class-name
 * suffix follows the java.util.ResourceBundle naming for the zh_CN locale. Nothing here holds
 * state or runs logic, so the one rule to keep is that each key's string value stays as it is.
 */
package wt.load;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The value is the package plus the class name without its locale suffix, which is the base name
 * this locale variant belongs to.
 */
@RBUUID("wt.load.loadResource")
public final class loadResource_zh_CN extends WTListResourceBundle {
   /**
    * The one argument slot, {0}, sits inside escaped quotes. The text reads as "file not found",
    * so the slot marks where the file name is shown.
    */
   @RBEntry("未找到文件  \"{0}\"")
   public static final String CANNOT_FIND_FILE = "cannot_find_file";

   /**
    * Every key is a public static final String set from a literal, so javac treats it as a
    * compile-time constant and copies the value into each class that uses it. After a value
    * changes, those classes must be recompiled too, or they keep the old key.
    */
   @RBEntry("在初始化用户 \"{0}\" 中检测到的错误")
   public static final String ERROR_INIT_USER = "error_init_user";

   /**
    * Takes no argument. The text tells the user that the installation is incomplete and that at
    * least one application must be installed before loading.
    */
   @RBEntry("WindchillLoader 检测到不完整的安装。在加载前，请安装至少一个应用程序。")
   public static final String INCOMPLETE_INSTALLATION = "incomplete_installation";

   /**
    * Numbered messages, starting from 0
    **/

   @RBEntry("数据文件必须在命令行提供。")
   public static final String NO_DATA_FILE = "0";

   /**
    * From the key "0" onward the values are decimal strings, counting up by one without gaps to
    * "40". A new numbered key of "41" or above would not clash with any key shown here.
    */
   @RBEntry("数据文件 \"{0}\" 不可读。")
   public static final String DATA_FILE_NOT_READABLE = "1";

   /**
    * Same pattern as the data-file message above it, with {0} for the map file that cannot be
    * read.
    */
   @RBEntry("映射文件 \"{0}\" 不可读。")
   public static final String MAP_FILE_NOT_READABLE = "2";

   /**
    * {0} takes the name of the required field that the data file lacks.
    */
   @RBEntry("数据文件中缺少必填字段\"{0}\"。")
   public static final String REQUIRED_FIELD_MISSING = "3";

   /**
    * Two slots, {0} then {1}, with "line" after {1} and a closing colon, so the text works as a
    * lead-in to whatever is printed after it.
    */
   @RBEntry("成功 {0}  {1}行:")
   public static final String SUCCESS = "4";

   /**
    * {1} again comes just before the word for "line", so the line position goes in the second
    * argument and {0} takes the error detail.
    */
   @RBEntry("错误 {0} 发生在 {1} 行:")
   public static final String FAILURE = "5";

   /**
    * The text reads "error setting cache value for key = {0}, {1}", so {0} is the key and {1} the
    * value it was set to.
    */
   @RBEntry("为关键字= {0}, {1}设置缓存值时出错。")
   public static final String SETCACHE = "6";

   @RBEntry("从 {1} 文件导入数据时产生错误。导入过程在第 {0} 行停止。详细信息，请查看方法服务器日志。")
   public static final String IMPORT_ERROR = "7";

   /**
    * Same argument order as the import-error message: {0} is the line where an error was reported
    * and {1} the file. The text says the import finished but some data may not have been imported
    * correctly.
    */
   @RBEntry("{1} 文件中数据的导入操作已完成。在第 {0} 行报告有错误。有些数据可能未正确导入。详细信息，请检查方法服务器日志。")
   public static final String IMPORT_WARNING = "8";

   /**
    * Unlike the two messages above, {0} here is the file and {1} the line being processed, so one
    * argument array cannot serve all three import messages unchanged.
    */
   @RBEntry("正在处理文件 {0} 中的第 {1} 行。导入完成时，请检查方法服务器日志中是否有错误或警告。")
   public static final String IMPORT_STATUS = "9";

   /**
    * WindchillLoader help messages...
    **/   

   @RBEntry("   根据已安装的 Windchill 应用程序，WindchillLoader 将数据集加载至数据库。")
   public static final String LOAD_DESCRIPTION = "10";

   /**
    * Keys "11" to "13" are the bare section headings of the help screen, each ending in a colon,
    * and they take no arguments.
    */
   @RBEntry("说明:")
   public static final String DESCRIPTION = "11";

   @RBEntry("使用情况:")
   public static final String USAGE = "12";

   /**
    * The text reads "arguments:", the heading over the list of switches that the following keys
    * describe.
    */
   @RBEntry("自变量:")
   public static final String SWITCHES = "13";

   /**
    * The demo and test switches come in pairs. The "only" forms ("14", "16") install just that
    * data set, and the plain forms ("15", "17") add it to the regular load where one exists.
    */
   @RBEntry("只为已安装产品安装演示数据集")
   public static final String ONLYDEMO = "14";

   @RBEntry("加载时包含演示数据集 (于可用处)")
   public static final String DEMO = "15";

   @RBEntry("只为已安装产品安装测试数据集")
   public static final String ONLYTEST = "16";

   @RBEntry("加载时包含测试数据集 (于可用处)")
   public static final String TEST = "17";

   /**
    * The help text states the input rules itself: application IDs separated by commas, each
    * matching an application listed in Installed.properties under $WT_HOME/codebase.
    */
   @RBEntry("只安装下列应用程序。该列表以 ',' 分隔，应用程序 ID 应该与所需的应用程序相符，这些应用程序列于$WT_HOME/codebase 的 Installed.properties")
   public static final String APPLICATIONS = "18";

   /**
    * Keys "19" and "20" are the captions printed beside the usage examples that follow the "21"
    * heading.
    */
   @RBEntry("正在为所有已安装产品安装演示数据集")
   public static final String EXAMPLE1 = "19";

   @RBEntry("正在安装 Windchill PDMLink 数据集")
   public static final String EXAMPLE2 = "20";

   @RBEntry("示例:")
   public static final String EXAMPLE = "21";

   /**
    * Describes the no-prompt mode, which is the alternative to answering the y/n questions under
    * keys "33" to "35".
    */
   @RBEntry("运行 WindchillLoader 自动安装模式 (没有提示)")
   public static final String UNATTENDED = "22";

   /**
    * The switch described here prints the list of installed applications that have load sets; key
    * "24" is the heading over that list.
    */
   @RBEntry("显示所有已安装和已有可用加载设置的应用程序列表。")
   public static final String INFO = "23";

   @RBEntry("下列应用程序可用于加载:")
   public static final String LIST = "24";

   /**
    * No slot. The text reports that an unsuitable argument was given, without naming the argument.
    */
   @RBEntry("错误: 指定了不合适的自变量。")
   public static final String ARG_ERROR = "25";

   @RBEntry("为已安装产品加载所有数据集。")
   public static final String ALL = "26";

   /**
    * The \n escape puts a line break before {0}, so the list of unmatched application IDs starts
    * on its own line, indented by one space.
    */
   @RBEntry("错误:下列指定的应用程序与可用于加载的应用程序不相符:\n {0}")
   public static final String INVALID_APPLICATION = "27";

   /**
    * The heading explains that passing the user and password switches avoids logging in through
    * the authentication window. Keys "29" and "30" are the labels for those two switches.
    */
   @RBEntry("验证自变量 (以避免由验证窗口登录):")
   public static final String AUTHENTICATION_ARGS = "28";

   @RBEntry("用户登录名")
   public static final String USER = "29";

   @RBEntry("用户密码")
   public static final String PASSWORD = "30";

   /**
    * The example inside the text, -Locale=ja, shows the switch form a user is expected to type for
    * a Japanese data load.
    */
   @RBEntry("为数据加载提供区域设置。例如，日语数据加载应提供 -Locale=ja")
   public static final String LOCALE = "31";

   /**
    * The text ends with a space, and that space is part of the stored string.
    */
   @RBEntry("发生错误，因此中止数据加载 ")
   public static final String ABORT_ON_ERROR = "32";

   /**
    * {0} takes the name of what would be loaded. The trailing [y/n] tells the user which answers
    * are expected, as in the two prompts after it.
    */
   @RBEntry("您是否要加载 {0}? [y/n]")
   public static final String LOAD_QUESTION = "33";

   @RBEntry("您是否要重新启动服务器? [y/n]")
   public static final String RESTART_SERVER = "34";

   @RBEntry("您是否要执行 wt.admin.Install? [y/n]")
   public static final String EXECUTE_INSTALL = "35";

   /**
    * The text says the file to load must be given with both path and file name, not a bare name.
    */
   @RBEntry("安装从 9.0 升级到 9.1 的新数据。要加载的文件需要具有路径和文件名")
   public static final String LOADFILE = "36";

   @RBEntry("维护示例: ")
   public static final String MAINTENANCE_EXAMPLES = "37";

   /**
    * The leading space is kept in the string, like the three leading spaces in the key "10"
    * description, so the line prints slightly indented.
    */
   @RBEntry(" 正在加载从 9.0 升级到 9.1 所需的新数据")
   public static final String MAINTENANCE_DESCRIPTION = "38";

   @RBEntry("安装那些 9.0 M30 发布时介绍的新数据，以及所有 9.1 基本安装所需的新数据")
   public static final String MAINTENANCE_EXAMPLE1 = "39";

   @RBEntry("安装那些针对 Foundation 和 PDMLink 而在 9.1 中介绍的新数据")
   public static final String MAINTENANCE_EXAMPLE2 = "40";

   /**
    * From here most keys are classpath-style XML paths, and the text describes the load set in
    * that file. The key is the path string itself, so a lookup must use exactly the same slashes
    * and letter case to match it.
    */
   @RBEntry("针对将从 9.0 升级到 9.1 的系统，安装 Windchill Foundation 维护加载集")
   public static final String PRIVATE_CONSTANT_0 = "wt/load/foundationLoadR90toR91.xml";

   @RBEntry("安装在 9.0 M030 时推出的 Windchill Foundation 维护加载集")
   public static final String PRIVATE_CONSTANT_1 = "wt/load/foundationLoadR90thruR90M20.xml";

   /**
    * The base load set, its demo set and its test set each get their own key. Adding a new variant
    * file therefore means adding a new entry with that file's path.
    */
   @RBEntry("安装 Windchill Foundation 加载集")
   public static final String PRIVATE_CONSTANT_2 = "wt/load/foundationLoad.xml";

   @RBEntry("安装  Windchill Foundation 演示加载集")
   public static final String PRIVATE_CONSTANT_3 = "wt/load/foundationDemo.xml";

   @RBEntry("安装 Windchill Foundation 测试加载集")
   public static final String PRIVATE_CONSTANT_4 = "wt/load/foundationTest.xml";

   @RBEntry("安装  Windchill PDM 加载集")
   public static final String PRIVATE_CONSTANT_5 = "wt/load/fdnpdmLoad.xml";

   @RBEntry("安装 Windchill PDM 演示加载集")
   public static final String PRIVATE_CONSTANT_6 = "wt/load/fdnpdmDemo.xml";

   @RBEntry("安装 Windchill Foundation 维护加载集")
   public static final String PRIVATE_CONSTANT_7 = "wt/load/foundationLoadR9M020.xml";

   @RBEntry("安装更改计划加载集")
   public static final String PRIVATE_CONSTANT_8 = "wt/change2/changeplanning/load/changeplanningLoad.xml";

   @RBEntry("安装 Windchill Gateway for Cadence Allegro Design Workbench (ADW) 加载集")
   public static final String PRIVATE_CONSTANT_9 = "com/ptc/windchill/ecadlibsync/load/ECADLibSyncServerLoad.xml";

   @RBEntry("安装 Arbortext Content Manager 加载集")
   public static final String PRIVATE_CONSTANT_10 = "com/ptc/windchill/pdmlink/load/atcmLoad.xml";

   @RBEntry("安装 PDMLink 加载集")
   public static final String PRIVATE_CONSTANT_11 = "com/ptc/windchill/pdmlink/load/pdmlinkLoad.xml";

   @RBEntry("安装 PDMLink 演示加载集")
   public static final String PRIVATE_CONSTANT_12 = "com/ptc/windchill/pdmlink/load/pdmlinkDemo.xml";

   @RBEntry("安装 PDMLink 测试加载集")
   public static final String PRIVATE_CONSTANT_13 = "com/ptc/windchill/pdmlink/load/pdmlinkTest.xml";

   /**
    * Two keys may carry identical text, as here and on the next entry. Only the key values have to
    * differ.
    */
   @RBEntry("安装 PDMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_14 = "com/ptc/windchill/pdmlink/load/pdmlinkLoadR91.xml";

   @RBEntry("安装 PDMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_15 = "com/ptc/windchill/pdmlink/load/pdmlinkLoadR9M020.xml";

   @RBEntry("安装闭环更改进程加载集")
   public static final String PRIVATE_CONSTANT_16 = "com/ptc/windchill/pdmlink/load/cmiiLoad.xml";

   @RBEntry("安装闭环更改过程演示集")
   public static final String PRIVATE_CONSTANT_17 = "com/ptc/windchill/pdmlink/load/cmiiDemo.xml";

   @RBEntry("安装 ProjectLink 加载集")
   public static final String PRIVATE_CONSTANT_18 = "com/ptc/windchill/projectlink/load/projectlinkLoad.xml";

   @RBEntry("安装 ProjectLink 演示加载集")
   public static final String PRIVATE_CONSTANT_19 = "com/ptc/windchill/projectlink/load/projectlinkDemo.xml";

   @RBEntry("安装 ProjectLink 测试加载集")
   public static final String PRIVATE_CONSTANT_20 = "com/ptc/windchill/projectlink/load/projectlinkTest.xml";

   @RBEntry("安装 ESI 加载集")
   public static final String PRIVATE_CONSTANT_21 = "com/ptc/windchill/esi/load/esiLoad.xml";

   @RBEntry("安装 ESI 演示加载集")
   public static final String PRIVATE_CONSTANT_22 = "com/ptc/windchill/esi/load/esiDemo.xml";

   @RBEntry("针对自 9.0 至 9.1 的系统，安装 ESI  维护加载集")
   public static final String PRIVATE_CONSTANT_23 = "com/ptc/windchill/esi/load/esiLoadR91.xml";

   @RBEntry("安装 PartsLink 加载集")
   public static final String PRIVATE_CONSTANT_24 = "com/ptc/windchill/partslink/load/partslinkLoad.xml";

   @RBEntry("安装 SCMI 加载集")
   public static final String PRIVATE_CONSTANT_25 = "com/ptc/windchill/scm/load/scmLoad.xml";

   @RBEntry("安装电子表格导入导出测试加载集")
   public static final String PRIVATE_CONSTANT_26 = "com/ptc/windchill/ixb/load/ixbTest.xml";

   @RBEntry("安装 Supplier Management 加载集")
   public static final String PRIVATE_CONSTANT_27 = "com/ptc/windchill/suma/load/sumaLoad.xml";

   @RBEntry("安装 Supplier Management 演示加载集")
   public static final String PRIVATE_CONSTANT_28 = "com/ptc/windchill/suma/load/sumaDemo.xml";

   @RBEntry("安装 Supplier Management 测试加载集")
   public static final String PRIVATE_CONSTANT_29 = "com/ptc/windchill/suma/load/sumaTest.xml";

   @RBEntry("安装环境合规加载集")
   public static final String PRIVATE_CONSTANT_30 = "com/ptc/windchill/insight/environment/load/environmentLoad.xml";

   @RBEntry("安装 CostMgmt 加载集")
   public static final String PRIVATE_CONSTANT_31 = "com/ptc/windchill/cost/load/costLoad.xml";

   @RBEntry("安装 CostMgmt 测试加载集")
   public static final String PRIVATE_CONSTANT_32 = "com/ptc/windchill/cost/load/costTest.xml";

   @RBEntry("安装 CostMgmt 演示加载集")
   public static final String PRIVATE_CONSTANT_33 = "com/ptc/windchill/cost/load/costDemo.xml";

   @RBEntry("安装选项和变型加载集")
   public static final String PRIVATE_CONSTANT_34 = "com/ptc/wpcfg/load/wpcfgLoad.xml";

   @RBEntry("安装选项和变型演示加载集")
   public static final String PRIVATE_CONSTANT_35 = "com/ptc/wpcfg/load/wpcfgDemo.xml";

   @RBEntry("安装选项和变型测试加载集")
   public static final String PRIVATE_CONSTANT_36 = "com/ptc/wpcfg/load/wpcfgTest.xml";

   @RBEntry("安装选项和变型 QA 测试加载集")
   public static final String PRIVATE_CONSTANT_37 = "com/ptc/wpcfg/load/wpcfgQATest.xml";

   @RBEntry("安装 MPMLink 加载集")
   public static final String PRIVATE_CONSTANT_38 = "com/ptc/windchill/mpml/load/mpmlLoad.xml";

   @RBEntry("安装 MPMLink Management 演示加载集")
   public static final String PRIVATE_CONSTANT_39 = "com/ptc/windchill/mpml/load/mpmlDemo.xml";

   /**
    * Three different maintenance files share the same description text under keys that differ only
    * in the file name.
    */
   @RBEntry("安装 MPMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_40 = "com/ptc/windchill/mpml/load/mpmlinkLoadR91.xml";

   @RBEntry("安装 MPMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_41 = "com/ptc/windchill/mpml/load/mpmlLoadR9M020.xml";

   @RBEntry("安装 MPMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_42 = "com/ptc/windchill/mpml/load/mpmlinkLoadR10.xml";

   @RBEntry("安装 WADM 加载集")
   public static final String PRIVATE_CONSTANT_43 = "com/ptc/windchill/wadm/load/wadmLoad.xml";

   @RBEntry("安装可视化演示加载集")
   public static final String PRIVATE_CONSTANT_44 = "com/ptc/wvs/wvsDemo.xml";

   @RBEntry("安装按订单组装加载集")
   public static final String PRIVATE_CONSTANT_45 = "com/ptc/windchill/option/load/atoLoad.xml";

   @RBEntry("安装按订单组装演示加载集")
   public static final String PRIVATE_CONSTANT_46 = "com/ptc/windchill/option/load/atoDemo.xml";

   @RBEntry("安装按订单组装测试加载集")
   public static final String PRIVATE_CONSTANT_47 = "com/ptc/windchill/option/load/atoTest.xml";

   /**
    * These three constants have descriptive names instead of numbered ones. The Java name does not
    * matter to a lookup, because only the string value acts as the key.
    */
   @RBEntry("安装平台结构加载集")
   public static final String PLATFORM_STRUCTURES_LOAD = "com/ptc/windchill/option/load/wpsLoad.xml";

   @RBEntry("安装平台结构演示加载集")
   public static final String PLATFORM_STRUCTURES_DEMO = "com/ptc/windchill/option/load/wpsDemo.xml";

   @RBEntry("安装平台结构测试加载集")
   public static final String PLATFORM_STRUCTURES_TEST = "com/ptc/windchill/option/load/wpsTest.xml";

   @RBEntry("安装 Airbus 加载集")
   public static final String PRIVATE_CONSTANT_48 = "com/ptc/windchill/enterprise/cids/load/airbusLoad.xml";

   @RBEntry("安装 Airbus 演示加载集")
   public static final String PRIVATE_CONSTANT_49 = "com/ptc/windchill/enterprise/cids/load/airbusDemo.xml";

   @RBEntry("安装 Windchill Gateway for I-deas TDM 加载集")
   public static final String PRIVATE_CONSTANT_50 = "com/ptc/windchill/dpimpl/load/dpimplLoad.xml";

   /**
    * Here the text is a noun phrase ("data loader") rather than an "install ..." sentence, but it
    * is still keyed by the XML path.
    */
   @RBEntry("Windchill Gateway for I-deas TDM 数据加载程序")
   public static final String PRIVATE_CONSTANT_51 = "com/ptc/windchill/dpimpl/load/IdeasTDMLoad.xml";

   @RBEntry("WPC 数据加载程序")
   public static final String PRIVATE_CONSTANT_52 = "com/ptc/wpc/load/WPCServerLoad.xml";

   @RBEntry("安装 FORAN 集成加载集")
   public static final String PRIVATE_CONSTANT_53 = "com/ptc/windchill/dpimpl/load/ForanLoad.xml";

   @RBEntry("Windchill 成熟度测试加载程序")
   public static final String PRIVATE_CONSTANT_54 = "com/ptc/windchill/enterprise/maturity/load/maturityTestLoad.xml";

   @RBEntry("更改测试加载程序")
   public static final String PRIVATE_CONSTANT_55 = "com/ptc/windchill/enterprise/change2/load/changeTestLoad.xml";

   @RBEntry("安装 Windchill RequirementsLink 加载集")
   public static final String PRIVATE_CONSTANT_57 = "com/ptc/windchill/enterprise/requirement/load/requirementslinkLoad.xml";

   /**
    * This key is a plain word, not a path. The text starts with two line breaks and ends with a
    * dashed rule after a line break, so it prints as a framed welcome block ahead of the prompts.
    */
   @RBEntry("\n\n欢迎您安装  Windchill and Windchill Solutions  的数据库安装实用程序。\n\n您将会看到一系列的提示符。\n如果您在上次加载一个部件时已经安装了基础数据，就不需要再重新加载了。\n\n----------------------------------------------------------------")
   public static final String PRIVATE_CONSTANT_58 = "OpeningMessage";   

   /**
    * The keys ending in _csv_title map to short section labels such as users, groups and domains.
    * The constants are packed without blank lines between entries, and each annotation still
    * belongs to the declaration directly below it.
    */
   @RBEntry("用户")
   public static final String PRIVATE_CONSTANT_59 = "users_csv_title";
   @RBEntry("组")
   public static final String PRIVATE_CONSTANT_60 = "groups_csv_title";
   @RBEntry("域")
   public static final String PRIVATE_CONSTANT_61 = "domains_csv_title";
   @RBEntry("文件柜")
   public static final String PRIVATE_CONSTANT_62 = "cabinets_csv_title";
   @RBEntry("文件夹")
   public static final String PRIVATE_CONSTANT_63 = "folders_csv_title"; 
   @RBEntry("访问规则")
   public static final String PRIVATE_CONSTANT_64 = "accessrules_csv_title";
   @RBEntry("生命周期演示数据")
   public static final String PRIVATE_CONSTANT_65 = "lcdd_csv_title";
   @RBEntry("常规文档")
   public static final String PRIVATE_CONSTANT_66 = "gendocs_csv_title";
   @RBEntry("规范文档")
   public static final String PRIVATE_CONSTANT_67 = "specdocs_csv_title";
   @RBEntry("需求文档")
   public static final String PRIVATE_CONSTANT_68 = "reqdocs_csv_title"; 
   @RBEntry("视图")
   public static final String PRIVATE_CONSTANT_69 = "views_csv_title";
   @RBEntry("部件")
   public static final String PRIVATE_CONSTANT_70 = "parts_csv_title"; 
   @RBEntry("工作流演示数据")
   public static final String PRIVATE_CONSTANT_71 = "workdemo_csv_title";
   @RBEntry("索引规则")
   public static final String PRIVATE_CONSTANT_72 = "indexrules_csv_title";
   @RBEntry("IBA 属性定义")
   public static final String PRIVATE_CONSTANT_73 = "ibaadef_csv_title";
   @RBEntry("报告模板")
   public static final String PRIVATE_CONSTANT_74 = "reptmpl_csv_title";
   @RBEntry("AUT 管理员数据")
   public static final String PRIVATE_CONSTANT_75 = "autadmin_csv_title";
   @RBEntry("数据格式")
   public static final String PRIVATE_CONSTANT_76 = "dataformats_csv_title";
   @RBEntry("杂项管理数据和访问规则")
   public static final String PRIVATE_CONSTANT_77 = "miscadmin_csv_title";
   @RBEntry("工作流基础数据")
   public static final String PRIVATE_CONSTANT_78 = "wrkflwbsdata_csv_title";
   @RBEntry("WorkflowAuthor 组")
   public static final String PRIVATE_CONSTANT_79 = "wrkflauthors_csv_title";
   /**
    * Not every label key ends in _csv_title. Keys such as this one and "bom_report_preferences"
    * use other endings, so the suffix is not a rule a lookup can rely on.
    */
   @RBEntry("与工作流相关的首选项")
   public static final String PRIVATE_CONSTANT_80 = "workflow_work_pref_title";
   @RBEntry("与工作分配表格相关的首选项")
   public static final String PRIVATE_CONSTANT_81 = "assignments_table_pref_title";
   @RBEntry("生命周期基础数据")   
   public static final String PRIVATE_CONSTANT_82 = "lfcyclebsdata_csv_title";
   @RBEntry("测量系统定义")   
   public static final String PRIVATE_CONSTANT_83 = "msd_csv_title";
   @RBEntry("测量数量定义")   
   public static final String PRIVATE_CONSTANT_84 = "qomd_csv_title";
   @RBEntry("首选项")   
   public static final String PRIVATE_CONSTANT_85 = "prefs_csv_title";         
   @RBEntry("同步复制管理的生命周期和工作流")
   public static final String PRIVATE_CONSTANT_86 = "rmlaw_csv_title";
   @RBEntry("工作流报告模板")
   public static final String PRIVATE_CONSTANT_87 = "wrkreptemp_csv_title";   
   @RBEntry("PDMLink 根信息库和参考文档类型")
   public static final String PRIVATE_CONSTANT_88 = "prrardt_csv_title";
   @RBEntry("生命周期和团队模板规则")
   public static final String PRIVATE_CONSTANT_89 = "lcattr_csv_title";   
   @RBEntry("部件管理和位号首选项")
   public static final String PRIVATE_CONSTANT_90 = "partManagement_csv_title";
   @RBEntry("更改管理的生命周期和工作流")
   public static final String PRIVATE_CONSTANT_91 = "ChangeManagement_csv_title";   
   @RBEntry("更改管理工作流") 
   public static final String PRIVATE_CONSTANT_92 = "changemgmtworkflows_csv_title";   
   @RBEntry("更改管理生命周期") 
   public static final String PRIVATE_CONSTANT_93 = "changemgmtlc_csv_title";
   @RBEntry("更改管理示例团队模板")
   public static final String PRIVATE_CONSTANT_94 = "changemgmtett_csv_title";
   @RBEntry("更改监视器报告模板")
   public static final String PRIVATE_CONSTANT_95 = "changemonreptpl_csv_title";
   @RBEntry("PDMLink 首选项")
   public static final String PRIVATE_CONSTANT_96 = "pdmlinkprefs_csv_title";
   @RBEntry("PDMLink 对象的生产数据")
   public static final String PRIVATE_CONSTANT_97 = "pdmlinkproddata_csv_title";      
   @RBEntry("PDMLink 访问规则")
   public static final String PRIVATE_CONSTANT_98 = "pdmlinkaccessrules_csv_title";  
   @RBEntry("PDMLink 索引规则")
   public static final String PRIVATE_CONSTANT_99 = "pdmlinkindexrules_csv_title";  
   @RBEntry("容器")
   public static final String PRIVATE_CONSTANT_100 = "container_csv_title";
   @RBEntry("容器模板")
   public static final String PRIVATE_CONSTANT_101 = "container_templates_csv_title"; 
   @RBEntry("生命周期初始化规则")
   public static final String PRIVATE_CONSTANT_102 = "LifecycleInitRules_csv_title";
   @RBEntry("初始化规则")
   public static final String PRIVATE_CONSTANT_103 = "InitilizationRules_csv_title";
   @RBEntry("公用生命周期")
   public static final String PRIVATE_CONSTANT_104 = "CommonLifeCycles_csv_title";   
   @RBEntry("Windchill PDM 容器")
   public static final String PRIVATE_CONSTANT_105 = "WindchillPDMContainer_csv_title"; 
   @RBEntry("Windchill PDM 管理数据")
   public static final String PRIVATE_CONSTANT_106 = "WindchillPDMAdmin_csv_title"; 
   @RBEntry("可视化首选项")
   public static final String PRIVATE_CONSTANT_107 = "wvs_csv_title";
   @RBEntry("BOM 报告首选项")
   public static final String PRIVATE_CONSTANT_108 = "bom_report_preferences"; 
   @RBEntry("ProjectLink 基础数据")   
   public static final String PRIVATE_CONSTANT_109 = "pjl_base_data_title";
   @RBEntry("ProjectLink 文档可变类型")   
   public static final String PRIVATE_CONSTANT_110 = "pjl_softtypes_csv_title";
   @RBEntry("库条件定义")
   public static final String PRIVATE_CONSTANT_111 = "basecriteriondef_csv_title";
   /**
    * The extra space after String in these declarations has no effect; the fields are the same
    * kind of constant as the rest.
    */
   @RBEntry("CAD 创作应用程序版本") 
   public static final String  PRIVATE_CONSTANT_112 = "epmauthoringappversion_csv_title";
   @RBEntry("Windchill Workgroup Manager 首选项") 
   public static final String  PRIVATE_CONSTANT_113 = "uwgmpreference_csv_title";
   @RBEntry("Windchill Workgroup Manager 客户端首选项") 
   public static final String  PRIVATE_CONSTANT_114 = "uwgmclientpreference_csv_title";
   @RBEntry("报告") 
   public static final String  PRIVATE_CONSTANT_115 = "reports_csv_title";
   @RBEntry("报告访问规则")
   public static final String  PRIVATE_CONSTANT_116 = "load_reporting_access_rules_csv_title";
   @RBEntry("报告演示")
   public static final String  PRIVATE_CONSTANT_117 = "reportsdeom_csv_title";
   @RBEntry("共享的团队模板")
   public static final String PRIVATE_CONSTANT_118 = "shtm_csv_title";
   @RBEntry("收集器首选项")
   public static final String PRIVATE_CONSTANT_119 = "collectorpreference_csv_title";
   @RBEntry("默认关联约束")
   public static final String PRIVATE_CONSTANT_120 = "default_association_constraint";
   @RBEntry("复制的访问规则")
   public static final String PRIVATE_CONSTANT_121 = "replication_access_rules_title";
   /**
    * This key is written in upper case. String keys are compared with letter case included, so
    * "dp_schedule_softtype" would be a different key.
    */
   @RBEntry("分布式处理排程可变类型")
   public static final String PRIVATE_CONSTANT_122 = "DP_SCHEDULE_SOFTTYPE";
   @RBEntry("联合映射首选项")
   public static final String PRIVATE_CONSTANT_123 = "FederationMapping_csv_title";
   /**
    * The same text appears again under the key "type_interference_detection"; both entries stay
    * valid because their keys differ.
    */
   @RBEntry("干涉检测定义可变类型")
   public static final String PRIVATE_CONSTANT_124 = "clash_def_type_csv_title";
   /**
    * Keys starting with type_attribute_ label the attribute layout loaded for one object type, for
    * example change activity or problem report, and they take no arguments.
    */
   @RBEntry("更改活动属性布局")
   public static final String PRIVATE_CONSTANT_125 = "type_attribute_change_activity";
   @RBEntry("问题报告属性布局")
   public static final String PRIVATE_CONSTANT_126 = "type_attribute_problem_report";
   @RBEntry("超差属性布局")
   public static final String PRIVATE_CONSTANT_127 = "type_attribute_variance";
   @RBEntry("更改通告属性布局")
   public static final String PRIVATE_CONSTANT_128 = "type_attribute_change_notice";
   @RBEntry("更改请求属性布局")
   public static final String PRIVATE_CONSTANT_129 = "type_attribute_change_request";
   @RBEntry("升级请求属性布局")
   public static final String PRIVATE_CONSTANT_130 = "type_attribute_promotion_request";
   /**
    * One more descriptively named constant in a run of numbered ones. Its key follows the same
    * type_attribute_ pattern as its neighbours.
    */
   @RBEntry("工作集属性布局")
   public static final String WORK_SET_ATTRIBUTE_LAYOUTS = "type_attribute_work_set";
   @RBEntry("更改操作项属性布局")
   public static final String PRIVATE_CONSTANT_131 = "type_attribute_changeActionItem";
   @RBEntry("报告属性布局")
   public static final String PRIVATE_CONSTANT_132 = "type_attribute_report";
   @RBEntry("受影响的活动属性布局")
   public static final String PRIVATE_CONSTANT_133 = "type_attribute_affected_activity_data";
   @RBEntry("部件属性布局")
   public static final String PRIVATE_CONSTANT_134 = "type_attribute_wtpart";
   @RBEntry("部件主数据属性布局")
   public static final String PRIVATE_CONSTANT_135 = "type_attribute_wtpartmaster";
   @RBEntry("受管理的基线属性布局")
   public static final String PRIVATE_CONSTANT_136 = "type_attribute_managedbaseline";
   /**
    * The ecad-prefixed keys label template and type entries, among them hook templates for
    * building BOMs, file lists and viewables, and for validating designs.
    */
   @RBEntry("ECAD 属性")
   public static final String PRIVATE_CONSTANT_137 = "uwgmecad_attributes";
   @RBEntry("ECAD EPM 可变类型初始化规则")
   public static final String PRIVATE_CONSTANT_138 = "uwgmecad_EPM_softTypes_InitRules";
   @RBEntry("ECAD 可变类型")
   public static final String PRIVATE_CONSTANT_139 = "uwgmecad_softTypes";
   @RBEntry("ECAD - BOM 属性映射模板")
   public static final String PRIVATE_CONSTANT_140 = "ecadBOMAttributeMapTemplate";
   @RBEntry("ECAD - 内容定义模板")
   public static final String PRIVATE_CONSTANT_141 = "ecadContentDefinitionTemplate";
   @RBEntry("用于创建设计文件列表的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_142 = "ecadHookCreateDesignFileListTemplate";
   @RBEntry("用于创建 BOM 的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_143 = "ecadHookCreateGenericBOMTemplate";
   @RBEntry("用于创建变型 BOM 的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_144 = "ecadHookCreateVariantBOMTemplate";
   @RBEntry("用于创建附件列表的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_145 = "ecadHookCreateListAttachmentsTemplate";
   @RBEntry("用于创建可视项的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_146 = "ecadHookCreateViewableTemplate";
   @RBEntry("用于获取设计目录的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_147 = "ecadHookGetDesignDirectoryTemplate";
   @RBEntry("用于获取设计项列表的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_148 = "ecadHookGetDesignItemListTemplate";
   @RBEntry("用于获取中性格式项列表的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_149 = "ecadHookGetNeutralFormatItemListTemplate";
   @RBEntry("用于预更新的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_150 = "ecadHookPreUpdateTemplate";
   @RBEntry("用于将属性传播到设计的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_151 = "ecadHookPropagateIBAsToDesignTemplate";
   @RBEntry("用于从设计中检索属性的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_152 = "ecadHookRetrieveDesignAttributesTemplate";
   @RBEntry("用于验证设计的 ECAD 挂接模板")
   public static final String PRIVATE_CONSTANT_153 = "ecadHookValidateDesignTemplate";
   /**
    * A path key placed among the plain-word template keys. Both kinds are ordinary strings and
    * live in the same key space.
    */
   @RBEntry("Windchill Gateway for Creo Elements/Direct Model Manager 数据加载程序")
   public static final String PRIVATE_CONSTANT_154 = "com/ptc/windchill/dpimpl/load/CocreateMMLoad.xml";
   @RBEntry("工作项属性布局")
   public static final String PRIVATE_CONSTANT_155 = "type_attribute_workitem";
   @RBEntry("BOM 报告")
   public static final String PRIVATE_CONSTANT_156 = "BOM_csv_title";
   @RBEntry("DiscussionPosting 属性布局")
   public static final String PRIVATE_CONSTANT_157 = "type_attribute_discussionPosting";
   @RBEntry("MeetingCenterMeeting 属性布局")
   public static final String PRIVATE_CONSTANT_158 = "type_attribute_meetingCenterMeeting";
   @RBEntry("TraditionalMeeting 属性布局")
   public static final String PRIVATE_CONSTANT_159 = "type_attribute_traditionalMeeting";
   @RBEntry("更改提议属性布局")
   public static final String PRIVATE_CONSTANT_160 = "type_attribute_changeProposal";
   @RBEntry("更改调查属性布局")
   public static final String PRIVATE_CONSTANT_161 = "type_attribute_changeInvestigation";
   @RBEntry("分析活动属性布局")
   public static final String PRIVATE_CONSTANT_162 = "type_attribute_analysisActivity";
   @RBEntry("配置上下文属性布局")
   public static final String PRIVATE_CONSTANT_163 = "type_attribute_wtpartalternaterep";
   /**
    * This key differs from uwgmecad_EPM_softTypes_InitRules only by the missing suffix, so the two
    * must not be confused when adding or renaming entries.
    */
   @RBEntry("ECAD EPM 文档可变类型")
   public static final String PRIVATE_CONSTANT_164 = "uwgmecad_EPM_softTypes";
   @RBEntry("默认的主页表格")
   public static final String PRIVATE_CONSTANT_165 = "default_homepage_tables";
   @RBEntry("对等链接属性布局")
   public static final String PRIVATE_CONSTANT_166 = "type_attribute_equivalenceLink";
   @RBEntry("ProjectActivity 属性布局")
   public static final String PRIVATE_CONSTANT_167 = "type_attribute_ProjectActivity";
   @RBEntry("里程碑属性布局")
   public static final String PRIVATE_CONSTANT_168 = "type_attribute_Milestone";
   @RBEntry("SummaryActivity 属性布局")
   public static final String PRIVATE_CONSTANT_169 = "type_attribute_SummaryActivity";
   @RBEntry("人才资源属性布局")
   public static final String PRIVATE_CONSTANT_170 = "type_attribute_PersonResource";
   @RBEntry("角色资源属性布局")
   public static final String PRIVATE_CONSTANT_171 = "type_attribute_RoleResource";
   @RBEntry("材料资源属性布局")
   public static final String PRIVATE_CONSTANT_172 = "type_attribute_MaterialResource";
   @RBEntry("设备资源属性布局")
   public static final String PRIVATE_CONSTANT_173 = "type_attribute_EquipmentResource";
   @RBEntry("设施资源属性布局")
   public static final String PRIVATE_CONSTANT_174 = "type_attribute_FacilityResource";
   @RBEntry("可交付结果属性布局")
   public static final String PRIVATE_CONSTANT_175 = "type_attribute_classicDeliverable";  
   @RBEntry("ECAD 部件类型")
   public static final String PRIVATE_CONSTANT_176 = "uwgmecad_Part_softTypes";
   @RBEntry("ECAD 部件可变类型初始化规则")
   public static final String PRIVATE_CONSTANT_177 = "uwgmecad_Part_softTypes_InitRules";
   @RBEntry("安装造船部件可变类型加载集")
   public static final String PRIVATE_CONSTANT_178 = "com/ptc/windchill/dpimpl/load/SBTLoad.xml";
   @RBEntry("安装 SoftwareLink 可变类型加载集")
   public static final String PRIVATE_CONSTANT_179 = "com/ptc/swlink/load/SoftwareLinkLoad.xml";
   @RBEntry("干涉检测定义可变类型")
   public static final String PRIVATE_CONSTANT_180 = "type_interference_detection";
   @RBEntry("WTDocument 基础定义")
   public static final String PRIVATE_CONSTANT_181 = "type_attribute_documentType";      
   @RBEntry("WTDocumentMaster 基础定义")
   public static final String PRIVATE_CONSTANT_182 = "type_attribute_documentMasterType"; 
   @RBEntry("产品属性布局")
   public static final String PRIVATE_CONSTANT_183 = "type_attribute_wtproduct";
   @RBEntry("存储库属性布局")
   public static final String PRIVATE_CONSTANT_184 = "type_attribute_wtlibrary";
   @RBEntry("更改指令属性布局")
   public static final String PRIVATE_CONSTANT_185 = "type_attribute_change_directive";
   /**
    * The quality-management load sets use descriptive constant names. Their paths all sit under
    * the same qualitymanagement package, one folder per area.
    */
   @RBEntry("安装质量加载集")
   public static final String QMS_DATA_LOAD = "com/ptc/qualitymanagement/qms/load/QMSLoad.xml";
   @RBEntry("安装质量 Masterdata 加载集")
   public static final String MASTERDATA_DATA_LOAD = "com/ptc/qualitymanagement/masterdata/load/MasterdataLoad.xml";
   @RBEntry("安装质量 CAPA  加载集")
   public static final String CAPA_DATA_LOAD = "com/ptc/qualitymanagement/capa/load/CAPALoad.xml";
   @RBEntry("安装质量 NC 加载集")
   public static final String NC_DATA_LOAD = "com/ptc/qualitymanagement/nc/load/NCLoad.xml";
   @RBEntry("安装质量处置加载集")
   public static final String DISPOSITION_DATA_LOAD = "com/ptc/qualitymanagement/disposition/load/DispositionLoad.xml";
   @RBEntry("Install Quality Customer Experience Management Load-Set")
   public static final String CEM_DATA_LOAD = "com/ptc/qualitymanagement/cem/load/CEMLoad.xml";
   @RBEntry("Install Quality CEM EMDR Report Load-Set")
   public static final String EMDR_DATA_LOAD = "com/ptc/qualitymanagement/cem/load/EMDRLoad.xml";
   @RBEntry("Install Quality CEM Canada Report Load-Set")
   public static final String CANADA_DATA_LOAD = "com/ptc/qualitymanagement/cem/load/CanadaLoad.xml";
   @RBEntry("Install Quality CEM Vigilance Report Load-Set")
   public static final String VIGILANCE_DATA_LOAD = "com/ptc/qualitymanagement/cem/load/VigilanceLoad.xml";
   @RBEntry("安装 UDI 加载集")
   public static final String UDI_DATA_LOAD = "com/ptc/qualitymanagement/udi/load/UDILoad.xml";
   @RBEntry("Install Quality CQ Load-Set")
   public static final String CQ_DATA_LOAD = "com/ptc/qualitymanagement/cq/load/CQLoad.xml";
   /**
    * Key for the GPD load set, whose file lives in a package tree of its own rather than alongside
    * the other load sets.
    */
   @RBEntry("安装 GPD 加载集")
   public static final String GPD_DATA_LOAD = "com/ptc/smb/load/GPDLoad.xml";
   /**
    * These label keys use a wt_ or wvs_ prefix instead of the usual _csv_title suffix. The text
    * names the kind of data loaded, credential mapping preferences and lifecycle templates.
    */
   @RBEntry("联合凭证映射首选项")
   public static final String PRIVATE_CONSTANT_186 = "wt_federation_credmap_preferences";
   @RBEntry("Visualization 生命周期模板")
   public static final String PRIVATE_CONSTANT_187 = "wvs_lifecycle_templates";
   @RBEntry("部件使用关系属性布局")
   public static final String PRIVATE_CONSTANT_188 = "type_attribute_wtpartusagelink";
   @RBEntry("使用具体值属性布局")
   public static final String PRIVATE_CONSTANT_189 = "type_attribute_usesocurrence";
   @RBEntry("ECAD - BOM 筛选器定义模板")
   public static final String PRIVATE_CONSTANT_190 = "ecadBOMFilterDefinitionTemplate";
   /**
    * Two load-set keys from the same package tree, one for the service information set and one for
    * the parts information set.
    */
   @RBEntry("安装 Service Information Manager 加载集")
   public static final String PRIVATE_CONSTANT_191 = "com/ptc/arbortext/windchill/siscore/load/sisload.xml";
   @RBEntry("安装部件信息管理器加载集")
   public static final String PRIVATE_CONSTANT_192 = "com/ptc/arbortext/windchill/partlist/load/sisipcload.xml";
   @RBEntry("更改操作属性布局")
   public static final String PRIVATE_CONSTANT_193 = "type_attribute_change_action";
   @RBEntry("InterComm 数据可变类型")
   public static final String PRIVATE_CONSTANT_194 = "intercomm_data_type_csv_title";
   /**
    * The CAD template keys are single camel-case words ending in "Templates", one per authoring
    * tool.
    */
   @RBEntry("Creo 模板")
   public static final String PRIVATE_CONSTANT_195 = "creoTemplates";
   @RBEntry("CATIAV5 模板")
   public static final String PRIVATE_CONSTANT_196 = "catiav5Templates";
   @RBEntry("NX 模板")
   public static final String PRIVATE_CONSTANT_197 = "nxTemplates";
   @RBEntry("ECAD EPM 参考链接属性")
   public static final String PRIVATE_CONSTANT_198 = "uwgmecad_EPMRefLinkAttrs";
   /**
    * The text on the next entry uses the curly quotation marks “ and ” as plain characters.
    * Straight double quotes, as in the first two entries of the class, must be escaped as \"
    * because they end a Java string literal.
    */
   @RBEntry("收到的交付初始化规则")
   public static final String PRIVATE_CONSTANT_200 = "RDInitRules_csv_title";
   @RBEntry("“收到的交付”类型属性")
   public static final String PRIVATE_CONSTANT_201 = "RDTypeAttr_csv_title";
   @RBEntry("ECAD 内容模板")
   public static final String PRIVATE_CONSTANT_202 = "ecadContentTemplate";
   @RBEntry("ECAD 绘图模板")
   public static final String PRIVATE_CONSTANT_203 = "ecadDrawingTemplate";
   @RBEntry("ECAD 和 MCAD 交换数据模板")
   public static final String PRIVATE_CONSTANT_204 = "ecadMcadExchangeDataTemplate";
   @RBEntry("ECAD 封装视图模板")
   public static final String PRIVATE_CONSTANT_205 = "ecadPackagedViewTemplate";
   @RBEntry("ECAD 主要对象模板")
   public static final String PRIVATE_CONSTANT_206 = "ecadPrimaryObjectTemplates";   
   @RBEntry("部件配置属性布局")
   public static final String PRIVATE_CONSTANT_207 = "type_attribute_wtproductconfiguration";
   @RBEntry("部件实例属性布局")
   public static final String PRIVATE_CONSTANT_208 = "type_attribute_wtproductinstance";
   /**
    * The key is "ate_csv_title", and the text names the advanced assembly editor preferences.
    */
   @RBEntry("高级装配编辑器首选项")
   public static final String PRIVATE_CONSTANT_209 = "ate_csv_title"; 
   @RBEntry("书签属性布局")
   public static final String PRIVATE_CONSTANT_210 = "type_attribute_Bookmark";
   @RBEntry("操作项属性布局")
   public static final String PRIVATE_CONSTANT_211 = "type_attribute_Actionitem";
   @RBEntry("ECAD BluePrint-PCB 模板")
   public static final String PRIVATE_CONSTANT_212 = "ecadBluePrintPCBTemplate";
   @RBEntry("ECAD CAM350 模板")
   public static final String PRIVATE_CONSTANT_213 = "ecadCAM350Template";
   @RBEntry("ECAD 文档可变类型")
   public static final String PRIVATE_CONSTANT_214 = "ecadDocumentationSoftType";       
   @RBEntry("ECAD 制造可变类型") 
   public static final String PRIVATE_CONSTANT_215 = "ecadManufacturingSoftType"; 
   /**
    * Another maintenance file for the same application, described with the same text as the other
    * maintenance entries but keyed by its own path.
    */
   @RBEntry("安装 MPMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_216 = "com/ptc/windchill/mpml/load/mpmlinkLoadR10M020.xml";
   @RBEntry("讨论主题属性布局")
   public static final String PRIVATE_CONSTANT_217 = "type_attribute_discussionTopic";
   @RBEntry("移动应用程序首选项")
   public static final String PRIVATE_CONSTANT_218 = "mobileapp_csv_title";
   @RBEntry("ERP 物料文档说明链接属性布局")
   public static final String PRIVATE_CONSTANT_219 = "type_attribute_erpMaterialDocumentDescribeLink";
   @RBEntry("安装选项和变型加载集")
   public static final String PRIVATE_CONSTANT_220 = "com/ptc/windchill/option/load/OptionsCoreLoad.xml";
   @RBEntry("AutoCAD 模板")
   public static final String PRIVATE_CONSTANT_221 = "acadTemplates";
   @RBEntry("Inventor 模板")
   public static final String PRIVATE_CONSTANT_222 = "inventorTemplates";
   @RBEntry("Solidworks 模板")
   public static final String PRIVATE_CONSTANT_223 = "solidworksTemplates";
   @RBEntry("安装 MPMLink 增量加载集")
   public static final String PRIVATE_CONSTANT_224 = "com/ptc/windchill/mpml/load/mpmlinkLoadR102.xml";
   /**
    * This key holds spaces and capital letters, so it is a readable phrase rather than an
    * identifier. It still works as a key because any String can be one, and lookups must match it
    * character for character.
    */
   @RBEntry("电子表格导入/导出加载首选项")
   public static final String PRIVATE_CONSTANT_225 = "Import Export from SpreadSheet Preferences";
   @RBEntry("安装工作包测试数据")
   public static final String PRIVATE_CONSTANT_226 = "com/ptc/windchill/wp/load/WorkPackageTestLoad.xml";
   /**
    * The two configuration-item keys sit in one folder and differ only in file name, cidsLoad.xml
    * versus cidscfgLoad.xml. The text tells them apart as the load and its setup.
    */
   @RBEntry("Configuration Items and Design Solutions 加载")
   public static final String PRIVATE_CONSTANT_227 = "com/ptc/windchill/enterprise/cids/load/cidsLoad.xml";   
   @RBEntry("Setup for Configuration Items and Design Solutions 加载")
   public static final String PRIVATE_CONSTANT_228 = "com/ptc/windchill/enterprise/cids/load/cidscfgLoad.xml";  
   @RBEntry("ESI for Options and Variants 加载")
   public static final String PRIVATE_CONSTANT_229 = "com/ptc/windchill/esi/load/esiOVLoad.xml";  
   @RBEntry("Install Associativity Load-Set")
   public static final String PRIVATE_CONSTANT_230 = "com/ptc/windchill/associativity/load/associativityLoadR102M030.xml";
   /**
    * A path key under the wt/ixb tree instead of com/ptc, showing that load-set files come from
    * more than one package root.
    */
   @RBEntry("安装 STEP 数据交换加载集")
   public static final String PRIVATE_CONSTANT_231 = "wt/ixb/step/stepdex.xml";
   @RBEntry("安装 PTC Service Center 加载集")
   public static final String PRIVATE_CONSTANT_232 = "com/ptc/sc/loadfiles/servicecenterLoad.xml";
   @RBEntry("安装 PTC Service Center 演示加载集")
   public static final String PRIVATE_CONSTANT_233 = "com/ptc/sc/loadfiles/servicecenterDemoLoad.xml";
   @RBEntry("PTC Windchill Service Information Module for S1000D 加载集")
   public static final String PRIVATE_CONSTANT_234 = "com/ptc/arbortext/windchill/rules/load/rulesload.xml";
   @RBEntry("安装 MPMLink 维护加载集")
   public static final String PRIVATE_CONSTANT_235 = "com/ptc/windchill/mpml/load/mpmlinkLoadR102M020.xml";
   @RBEntry("安装 Windchill Foundation for Service Center 加载集") 
   public static final String PRIVATE_CONSTANT_236 = "com/ptc/sc/loadfiles/scFoundationLoad.xml";
   @RBEntry("Install MPMLink Maintenance Load-Set")
   public static final String PRIVATE_CONSTANT_237 = "com/ptc/windchill/mpml/load/mpmlinkLoadR102M030.xml";
   /**
    * Describes a load set for the cart and cart item types. The key points at a migration XML file
    * rather than a file named Load.
    */
   @RBEntry("Cart 和 Cart Item 类型加载集")
   public static final String PRIVATE_CONSTANT_238 = "com/ptc/sce/cart/MigrateCartAndCartItemTypes.xml";
   @RBEntry("企业数据加载集")
   public static final String PRIVATE_CONSTANT_239 = "com/ptc/windchill/enterprise/data/load/enterpriseDataLoad.xml";
   @RBEntry("PTC Windchill Service Information Module for S1000D Service Parts 加载集")
   public static final String PRIVATE_CONSTANT_240 = "com/ptc/arbortext/windchill/rulespartseditor/load/rulespartseditorload.xml";
   @RBEntry("TaskFormTemplate 属性布局")
   public static final String PRIVATE_CONSTANT_241 = "type_attribute_taskformtemplate";
   /**
    * Last entry in the class. A new key added after it has to keep a value that no other key in
    * this class already uses.
    */
   @RBEntry("安装服务关联部件结构浏览器 (SAPSB) 维护加载集")
   public static final String PRIVATE_CONSTANT_242 = "com/ptc/arbortext/windchill/sapsb/load/sapsbLoad.xml";
}
