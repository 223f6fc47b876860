package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The bundle id links this Chinese bundle to the base bundle wt.part.partResource. Each constant's
 * value is the lookup key, so every key must match its base entry and appear only once here.
 */
@RBUUID("wt.part.partResource")
public final class partResource_zh_CN extends WTListResourceBundle {
	/** Argument cannot be null **/
	@RBEntry("自变量 \"{0}\" 的值不能为空")
	public static final String NULL_ARGUMENT="0";
	/** The view specified is not valid, it must be persistent. **/
	@RBEntry("指定的视图无效:它必须是持续的")
	public static final String VIEW_NOT_PERSISTENT = "1";
	/** More than one wt.part.WTPartConfigSpec is returned, it should return only one. **/
	@RBEntry("返回多个 wt.part.WTPartConfigSpec，正常情况下应为一个")
	public static final String QUERY_WTPARTCONFIGSPEC_QTY = "2";
	/** Part Number attribute must have a value. **/
	@RBEntry("属性编号必须有一个值")
	public final static String NULL_NUMBER="3";
	/** Part name attribute must have a value. **/
	@RBEntry("名称属性必须带有一个值")
	public static final String NULL_NAME = "19";
	/** Inconsistent line number usage among components of "{0}" **/
	@RBEntry("\"{0}\" 的至少一个组件没有行号")
	public static final String INCONSISTENT_LINENUMBER_USAGE = "170";
	/** addPartToAssembly failed because part not found. **/
	@RBEntry("\naddPartToAssembly: 部件 \"{0}\" 在加载文件中不存在或未被成功创建。")
	public static final String LOAD_NO_PART = "4";
	/** part added: **/
	@RBEntry("将\"{0}\"添加到\"{1}\"")
	public static final String LOAD_PARTS_ADDED = "5";
	/** doc reference added. **/
	@RBEntry("部件\"{1}\"的参考文档\"{0}\"")
	public static final String LOAD_DOC_ADDED = "6";
	/** doc not found. **/
	@RBEntry("\ncreatePartDocReference:文档\"{0}\"不存在。")
	public static final String LOAD_NO_DOC = "7";
	/** no part defined. **/
	@RBEntry("\ncreatePartDocReference: 没有当前部件。必须首先成功创建装配部件或构成部件。")
	public static final String LOAD_NO_DOC_PART = "8";
	/** Invalid team name. **/
	@RBEntry("\nsetPartAttributes: \"{0}\" 是一个无效团队名称。必须是 '域.团队' 的形式")
	public static final String LOAD_INVALID_PROJECT = "9";
	/** invalid field name. **/
	@RBEntry("\"{0}\"是无效的字段名称。在 csvmapfile.txt 中检查正确的名称。")
	public static final String LOAD_INVALID_NAME = "10";
	/** required field not found. **/
	@RBEntry("在输入文件中未找到必填字段\"{0}\"的值。")
	public static final String LOAD_REQUIRED_FIELD = "11";
	/** parameter not found in query string. **/
	@RBEntry("无效CGI参数。在查询字符串\"{1}\"中没有找到参数\"{0}\"")
	public static final String INVALID_PARAMETERS = "12";
	/** used to display usage info **/
	@RBEntry("{0}{1} {2} {3} 于 {4}")
	public static final String PART_USAGE = "13";
	/** Unable to inflate object. **/
	@RBEntry("无法填写对象的配置项属性。")
	public static final String INFLATE_FAILED = "14";
	/** Unable to append search condition for choosing parts based on effectivity information.  PartEffectivityConfigSpec is not properly set. **/
	@RBEntry("无法附加搜索条件以基于有效性信息选择部件。未正确设置PartEffectivityConfigSpec。")
	public static final String INVALID_PART_EFF_CONFIG_SPEC = "15";
	/** Unable to append search condition for choosing parts based on baseline information.  The reference baseline has likely been deleted. **/
	@RBEntry("无法附加搜索条件以基于基线信息选择部件。参考基线可能已被删除。")
	public static final String INVALID_PART_BASELINE_CONFIG_SPEC = "16";
	/** Multi-Level Parts List Compare Query  **/
	@RBEntry("多级物料清单比较查询")
	public static final String MULTI_BOM_QUERY_TITLE = "40";
	/** Source  **/
	@RBEntry("源")
	public static final String SOURCE_HEADER = "41";
	/** Target  **/
	@RBEntry("目标")
	public static final String TARGET_HEADER = "42";
	/** Part:  **/
	@RBEntry("部件:")
	public static final String PART_LABEL = "43";
	/** Configuration Spec:  **/
	@RBEntry("配置规范:")
	public static final String CONFIG_SPEC_LABEL = "44";
	/** Multi BOM Compare  **/
	@RBEntry("多级 BOM 比较")
	public static final String MULTI_BOM_TITLE = "45";
	/** Source Part  **/
	@RBEntry("源部件")
	public static final String SOURCE_PART_LABEL = "46";
	/** Target Part  **/
	@RBEntry("目标部件")
	public static final String TARGET_PART_LABEL = "47";
	/** Reset Target  **/
	@RBEntry("重置目标")
	public static final String RESET_LINK_LABEL = "48";
	/** Level **/
	@RBEntry("级别")
	public static final String LEVEL_HEADER = "49";
	/** Product Structure Differences **/
	@RBEntry("产品结构差别")
	public static final String PRODUCT_STRUCTURE_HEADER = "50";
	/** Version **/
	@RBEntry("使用版本")
	public static final String VERSION_HEADER = "51"; 
	/** Quantity **/
	@RBEntry("数量")
	public static final String QUANTITY_HEADER = "52";
	/** Version not specified **/
	@RBEntry("未指定版本")
	public static final String VERSION_NOT_SPECIFIED = "53";
	/** Multi-level BOM Compare **/
	@RBEntry("多级 BOM 比较")
	public static final String MULTI_BOM_COMPARE_LABEL = "54";
	/** Multi-Level Where Used  **/
	@RBEntry("多级使用情况")
	public static final String MULTI_WHERE_USED_TITLE = "55";
	/** Multilevel Where Used **/
	@RBEntry("多级使用情况")
	public static final String MULTI_WHERE_USED_LABEL = "56";
	/** Cancel  **/
	@RBEntry("取消")
	public static final String CANCEL_BUTTON_LABEL = "57";
	/** Generate Report  **/
	@RBEntry("生成报告")
	public static final String GENERATE_REPORT_BUTTON_LABEL = "58";
	/** Search Parts...  **/
	@RBEntry("搜索部件...")
	public static final String SEARCH_PARTS_BUTTON_LABEL = "59";
	/** Set Configuration Spec...  **/
	@RBEntry("设置配置规范...")
	public static final String SET_CONFIG_SPEC_BUTTON_LABEL = "60";
	/** Name:  **/
	@RBEntry("名称:")
	public static final String GENERIC_PART_LABEL = "158";
	/** Search...  **/
	@RBEntry("搜索...")
	public static final String GENERIC_SEARCH_PARTS_BUTTON_LABEL = "159";
	/** Source part name  **/
	@RBEntry("源名称:")
	public static final String GENERIC_SOURCE_PART_LABEL = "160";
	/** Target part name  **/
	@RBEntry("目标名称:")
	public static final String GENERIC_TARGET_PART_LABEL = "161";
	/** there is no target version chosen by the configuration spec.  **/
	@RBEntry("目标设置规范没有选择一个目标部件版本; 您要选择一个不同的目标部件 和/或 配置规范。")
	public static final String MULTI_BOM_QUERY_NO_TARGET_VERSION = "74";
	/** source and target versions are the same.  **/
	@RBEntry("源部件和目标部件与配置规范是同样的; 您要选择一个不同的目标部件 和/或配置规范。")
	@RBPseudo(false)
	public static final String MULTI_BOM_QUERY_SAME_VERSIONS = "75";
	/** Quantity Format  **/
	@RBEntry("{0} {1}")
	public static final String QUANTITY_FORMAT = "61";
	/**  Part type is composed of an object's display name. **/
	@RBEntry("{0} ")
	public static final String PART_TYPE="17";	
	/**  A baseline cannot be deleted while it is referenced by a configuration spec. **/
	@RBEntry("不能删除基线，因为正由配置规范参考。")
	public static final String CANNOT_DELETE_BASELINE = "18";
	/**  Product and Part HTML displayName for the Parts List value. **/
	@RBEntry("{0}的部件物料清单")
	public static final String PARTS_LIST_DISPLAY_NAME="20";
	/**  Product and Part HTML displayName for the Hierarchy value. **/
	@RBEntry("{0}的分级物料清单")
	public static final String HIERARCHY_DISPLAY_NAME="21";
	/**  Product and Part HTML displayName for the Bill of Material value. **/
	@RBEntry("{0}的物料清单")
	public static final String BILL_OF_MATERIALS_DISPLAY_NAME="22";
	/**  Format to display a part by number, view and version. **/
	@RBEntry("{0} ({1}) {2}")
	public static final String PART_DISPLAY_FORMAT="23";
	/**  Publishing is not allowed. **/
	@RBEntry("不允许发布{0}")
	public static final String PUBLISH_NOT_ALLOWED = "24";
	/**  Label for setting the configuration spec. **/
	@RBEntry("设置配置规范")
	public static final String SET_CONFIG_SPEC_LABEL = "25";
	/**  Undoing a checkout is impossible due to global alternate relationships. **/
	@RBEntry("定义全局替换部件")
	public static final String CANNOT_UNDO_CHECKOUT = "26";
	/**  Undoing a checkout is impossible if there are multiple qualifying working copies. **/
	@RBEntry("移除")
	public static final String MULTIPLE_QUERY_RESULT = "27";
	/**  Bi-Directional **/
	@RBEntry("双向")
	public static final String TWOWAY = "28";
	/**  OK Label **/
	@RBEntry("   确定  ")
	public static final String OK_LABEL = "29";
	/**  Alternates are not defined on a part. **/
	@RBEntry("没有定义全局替换部件")
	public static final String NO_ALTERNATES_DEFINED = "30";
	/**  A compatible part is already an alternate. **/
	@RBEntry("{0} 已经是{1}的全局替换部件。")
	public static final String ALREADY_AN_ALT = "31";
	/**  A required argument is missing for a description of a usage. **/
	@RBEntry("说明\"{0}\" 正丢失参数\"{1}\"。")
	public static final String MISSING_PARAMETER = "32";
	/**  A required argument is invalid for a description of a usage. **/
	@RBEntry("说明 \"{0}\" 已经是一个无效参数。")
	public static final String BAD_PARAMETERS = "33";
	/**  A valid URL for a usage is missing data. **/
	@RBEntry("数据\"{0}\" 从表单\"{1}\"丢失。")
	public static final String MISSING_FORM_DATA = "34";
	/**  The title of the page which returns from Compatible Query Page. **/
	@RBEntry("查找部件")
	public static final String FIND_PART_TITLE = "35";
	/**  Header of the alternates search result page **/
	@RBEntry("全局替换部件局部搜索的结果")
	public static final String ALTS_SEARCH_RESULTS_HEADER = "36";
	/**  Label for Results table in Compatible Query Results Page **/
	@RBEntry("搜索结果")
	public static final String ALTS_SEARCH_RESULTS_TITLE = "37";
	/**  Label in Search Results Page indicating that compatibles are being added. **/
	@RBEntry("用于添加{0}的全局替换部件")
	public static final String FOR_ADDING_ALTERNATES_OF = "38";
	/**  Button label used when adding global alternates in compatible query.  **/
	@RBEntry("添加全局替换部件")
	public static final String ADD_ALTERNATES_LABEL = "39";
	/**  Page title for defining substitute parts **/
	@RBEntry("定义特定替换部件")
	public static final String DEFINE_SUBSTITUTES_TITLE = "62";
	/**  Header for defining substitute parts **/
	@RBEntry("在装配 {1} 内定义部件 {0} 的特定替换部件")
	public static final String DEFINE_SUBSTITUTES_HEADER = "63";
	/**  Header for defining alternate parts **/
	@RBEntry("定义部件 {0} 的全局替换部件")
	public static final String DEFINE_ALTERNATES_HEADER = "64";
	/**  Header of the substitutes search result page **/
	@RBEntry("特定替换部件的局部搜索结果")
	public static final String SUBS_SEARCH_RESULTS_HEADER = "65";
	/**  Label for Results table in Substitute Query Results Page **/
	@RBEntry("搜索结果")
	public static final String SUBS_SEARCH_RESULTS_TITLE = "66";
	/**  Label in Search Results Page indicating that plan substitutes are being added. **/
	@RBEntry("在装配 {1} 内添加部件 {0}<BR> 的特定替换部件")
	public static final String FOR_ADDING_SUBSTITUTES_FOR = "67";
	/**  Button label used when adding plan substitutes in compatible query.  **/
	@RBEntry("添加特定替换部件")
	public static final String ADD_SUBSTITUTES_LABEL = "68";
	/**  AlreadyASub  **/
	@RBEntry("部件{0}已经是这个部件的特定替换部件")
	public static final String ALREADY_A_SUB = "69";
	/** a button in Search Results that takes you back to Search Criteria **/
	@RBEntry("修改搜索条件")
	public static final String MODIFY_SEARCH_CRITERIA_LABEL = "72";
	/**   You cannot make a part a global or plan substitute of itself.  **/
	@RBEntry("您不能让部件作为自身的全局或特定替换部件。")
	public static final String CANNOT_REPLACE_BY_SAME_OBJ = "73";
	/** Part list link label**/
	@RBEntry("部件列表")
	public static final String PART_LIST_LABEL = "70";
	/** BOM Report **/
	@RBEntry("BOM 报告")
	public static final String BOM_REPORT_LABEL = "71";
	/** Yes **/
	@RBEntry("是")
	public static final String YES="76";
	/** No **/
	@RBEntry("否")
	public static final String NO="77";
	/**  No solution to directly satisfy configuration requirements of product instance **/
	@RBEntry("上述已经定义的配置规范没有选取一个{0} 的部件版本 {1}。请根据上面的配置规范链接，选取一个新配置。")
	public static final String NO_SOLUTION_FOR_PRODUCT_INSTANCE = "78";
	/** Ellipsis in a display name  **/
	@RBEntry("{0}...")
	public static final String APPEND_ELLIPSES="79";
	/** Button Name **/
	@RBEntry("添加全局替换部件...")
	public static final String ADD_ALTERNATES_BUTTON="80";
	/** Button Name **/
	@RBEntry("添加特定替换部件...")
	public static final String ADD_SUBSTITUTES_BUTTON="81";
	/** label for replacements in structure browser table **/
	@RBEntry("{0} 的替换部件")
	public static final String REPLACEMENTS_FOR_LABEL = "82";
	/**  Top window - Config Spec has been changed, and part version has changed. **/
	@RBEntry("根据已经使用的配置规范，顶级部件的版本已经从 {0} 更改成 {1}。")
	public static final String PART_VERSION_HAS_CHANGED = "83";
	/**  Tree window - part version is not selectable anymore with the new Config Spec. **/
	@RBEntry("上述已经定义的配置规范没有选取一个{0} 的部件版本。 请根据上面的配置规范链接，选取一个新配置。")
	public static final String NO_PART_VERSION_FOUND = "84";
	/**  Generic reference **/
	@RBEntry("在{1}的上下文内，''{3}'' 的{0} {2} 具体值 ")
	public static final String USES_OCCURRENCE_CONTEXT = "85";
	/**  Generic reference **/
	@RBEntry("在{1}的上下文内，''{3}'' 的{0} {2} 具体值 ")
	public static final String PATH_OCCURRENCE_CONTEXT = "86";
	/**  Generic reference **/
	@RBEntry("在{1}的上下文内，''{3}'' 的{0} {2} 具体值 ")
	public static final String COMBINED_PATH_OCCURRENCE_CONTEXT = "87";
	/**  Reference designator label **/
	@RBEntry("位号")
	public static final String REFERENCE_DESIGNATOR_LABEL = "88";
	/**  Path occurrence name **/
	@RBEntry("位号: {0}")
	public static final String PATH_OCCURRENCE_NAME = "89";
	/**  Combined occurrence name **/
	@RBEntry("位号: {0}")
	public static final String COMBINED_PATH_OCCURRENCE_NAME = "90";
	/**  Label for an unnamed occurrence **/
	@RBEntry("未命名")
	public static final String USES_OCCURRENCE_UNNAMED = "91";
	/**  Label for an unnamed occurrence **/
	@RBEntry("未命名")
	public static final String PATH_OCCURRENCE_UNNAMED = "92";
	/**  Label for an unnamed occurrence **/
	@RBEntry("未命名")
	public static final String COMBINED_PATH_OCCURRENCE_UNNAMED = "93";
	/**  Occurrence context label **/
	@RBEntry("上下文")
	public static final String OCCURRENCE_CONTEXT_LABEL = "94";
	/**  Occurrences tab label **/
	@RBEntry("{1} 的 {0} 具体值")
	public static final String OCCURRENCE_HEADER = "95";
	/**  Error **/
	@RBEntry("您不能将使用数量减少至低于已定义具体值的数字。")
	public static final String USAGE_QUANTITY_BELOW_MINIMUM = "96";
	/**  Data Validation Error **/
	@RBEntry("使用数量之测量单位必须是 'each' (EA)")
	public static final String USAGE_QUANTITY_UNIT_WRONG = "97";
	/**  Label for a part description **/
	@RBEntry("参考:")
	public static final String REFERENCE_DOCUMENT_LABEL = "98";
	/**  Label for a part description **/
	@RBEntry("说明:")
	public static final String DESCRIPTION_DOCUMENT_LABEL = "99";
	/**  Top-level description text for occurrences tooltip **/
	@RBEntry("具体值按最常规至最特殊上下文来排列")
	public static final String OCCURRENCES_ORDERED_GENERAL_TO_SPECIFIC = "100";
	/**  Top-level description text for occurrences tooltip **/
	@RBEntry("具体值按最特殊至最常规上下文来排列")
	public static final String OCCURRENCES_ORDERED_SPECIFIC_TO_GENERAL = "101";
	/**  Tooltip text for structure report. **/
	@RBEntry("相关报告")
	public static final String STRUCTURE_REPORT_LABEL = "102";
	/**  Command menu label for showing occurrences for a part usage.**/
	@RBEntry("显示具体值")
	public static final String SHOW_OCCURRENCES_LABEL = "103";
	/**  Command menu label for hiding occurrences for a part usage.**/
	@RBEntry("隐藏具体值")
	public static final String HIDE_OCCURRENCES_LABEL = "104";
	/**  Command menu label for showing describing documents for a part usage.**/
	@RBEntry("显示说明文档")
	public static final String SHOW_DESCRIBING_DOCUMENTS_LABEL = "105";
	/**  Command menu label for hiding describing documents for a part usage.**/
	@RBEntry("隐藏说明文档")
	public static final String HIDE_DESCRIBING_DOCUMENTS_LABEL = "106";
	/**  Command menu label for showing referenced documents for a part usage.**/
	@RBEntry("显示参考文档")
	public static final String SHOW_REFERENCED_DOCUMENTS_LABEL = "107";
	/**  Command menu label for hiding referenced documents for a part usage.**/
	@RBEntry("隐藏参考文档")
	public static final String HIDE_REFERENCED_DOCUMENTS_LABEL = "108";
	/**  Command menu label for expanding all for a part usage.**/
	@RBEntry("全部展开")
	public static final String EXPAND_ALL_LABEL = "109";
	/**
	 * It takes four arguments. {0} and {1} are the objects, and {2} and {3} are their types.
	 */
	@RBEntry("{0} 不能使用 {1}。  {2} 对象不能使用 {3} 对象。")
	public static final String INVALID_PART_USAGE = "110";
	/**
	 * The text states that serial-numbered parts cannot be assigned to a view.
	 */
	@RBEntry("不能将已序号化部件分配给视图。")
	public final static String SERIAL_NUMBERED_PARTS_MUST_BE_VIEW_INDEPENDENT = "111";	
	@RBEntry("全部配置")
	public final static String ALL_CONFIGURATIONS = "112";
	@RBEntry("所有产品实例")
	public final static String ALL_INSTANCES = "113";
	/**
	 * {0} is the assembly whose component usages lack line numbers.
	 */
	@RBEntry("行号没有分配给一个或多个部件，这些部件用于装配 {0}。")
	public final static String NO_LINENUMBER_ON_LINK = "114";
	/**
	 * {0} is the part that is not persistent.
	 */
	@RBEntry("部件 {0} 不是持续的。")
	public final static String PART_NOT_PERSISTENT = "115";
	/**
	 * The entry text is empty. The key must still remain so lookups of "116" resolve.
	 */
	@RBEntry("")
	public final static String SET_PLANNED_INCORPORATION = "116";
	/**
	 * The entry text is empty. The key "117" must still remain.
	 */
	@RBEntry("")
	public final static String SET_INCORPORATED_DATE = "117";
	/**
	 * The entry text is empty. The key "118" must still remain.
	 */
	@RBEntry("")
	public final static String INVALID_PLANNED_INCORPORATION = "118";
	/**
	 * {0} is the item that could not be added to the configuration.
	 */
	@RBEntry("无法将 {0} 添加到配置中，因为在配置中没有使用它的部件，或者此部件正由配置中的用户追踪。")
	public final static String CAN_NOT_ADD_TO_CONFIGURATION = "119";
	/**
	 * The text has no placeholder, so it renders as "()" whatever arguments are passed. Like key
	 * 75, it is marked with RBPseudo(false).
	 */
	@RBEntry("()")
    @RBPseudo(false)
	public static final String WTPRODUCTMASTER_NUMBERNAME_BOTH_NULL = "120";
	/**
	 * This and key 122 share the format "({0})". The key name alone says which of number or name
	 * is null, and the one present value goes in {0}.
	 */
	@RBEntry("({0})")
	public static final String WTPRODUCTMASTER_NUMBERNAME_NUMBER_NULL = "121";
	@RBEntry("({0})")
	public static final String WTPRODUCTMASTER_NUMBERNAME_NAME_NULL = "122";
	/**
	 * Used when both number and name are present: ("P1", "Bolt") renders as "(P1 - Bolt)".
	 */
	@RBEntry("({0} - {1})")
	public static final String WTPRODUCTMASTER_NUMBERNAME = "123";

	/**
	 * The identifier is the single argument passed through unchanged.
	 */
	@RBEntry("{0}")
	public static final String PRODUCT_CONFIGURATION_DISPLAY_IDENTIFIER = "124";
	@RBEntry("{0} {1}")
	public static final String PRODUCT_INSTANCE_MASTER_DISPLAY_IDENTIFIER = "125";
	/**
	 * The arguments are reordered for Chinese word order. Arguments ("A", "B", "C") render as "A C
	 * B", so callers keep passing them in base-bundle order.
	 */
	@RBEntry("{0} {2} {1}")
	public static final String PRODUCT_INSTANCE2_DISPLAY_IDENTIFIER = "126";

	/**
	 * {0} is the count of path occurrence data objects found where at most one is allowed.
	 */
	@RBEntry("在需要一个对象或者只能有一个对象的情况下，找到了{0} 个路径的具体数据对象。")
	public final static String INVALID_NUMBER_OF_PATH_OCCURRENCE_DATA_OBJECTS = "127";
	/**
	 * This and the next two entries are allocation labels with no arguments.
	 */
	@RBEntry("分配给")
	public final static String ALLOCATION_FOR = "128";
	@RBEntry("分配")
	public final static String ALLOCATES = "129";
	@RBEntry("分配于")
	public final static String ALLOCATED_BY = "130";

	/**
	 * {0} is the object whose properties are shown.
	 */
	@RBEntry("{0} 的属性")
	public static final String PROPERTIES_OF = "137";
	/**
	 * Page title. Its text is the same as key 26.
	 */
	@RBEntry("定义全局替换部件")
	public static final String DEFINE_ALTERNATES_TITLE = "138";
	
	/**
	 * This text is the same as key 27.
	 */
	@RBEntry("移除")
	public static final String REMOVE = "139";
	
	@RBEntry("名称")
	public static final String NAME = "140";

	@RBEntry("编号")
	public static final String NUMBER = "141";

	/**
	 * Shown when no version of the part can be assigned to the instance.
	 */
	@RBEntry("无法找到要分配给该实例的部件的某个版本。")
	public static final String COULD_NOT_FIND_SERIALNUMBEREDPART = "142";

	@RBEntry("设置产品实例配置规范")
	public final static String SET_PRODUCT_INSTANCE_CONFIG_SPEC = "143";

	@RBEntry("产品实例配置规范")
	public final static String PRODUCT_INSTANCE_CONFIG_SPEC = "144";

	@RBEntry("使用计划中日期")
	public final static String USE_PLANNING_DATE = "145";

	/**
	 * Localized boolean text, paired with FALSE_STRING.
	 */
	@RBEntry("真")
	public static final String TRUE_STRING = "146";

	/**
	 * Localized boolean text, paired with TRUE_STRING.
	 */
	@RBEntry("假")
	public static final String FALSE_STRING = "147";

	/** Invalid team name. **/
	@RBEntry("\nsetPartAttributes: \"{0}\" 是一个无效团队名称。必须是 '域.团队' 的形式")
	public static final String LOAD_INVALID_TEAMTEMPLATE = "148";
	
	/**
	 * Plain label with no arguments.
	 */
	@RBEntry("配置")
	public final static String CONFIGURATIONS = "149";
	/**
	 * Plain label with no arguments.
	 */
	@RBEntry("替换部件")
	public final static String REPLACEMENTS = "150";

	/**
	 * The text states that a replacement cannot equal the part it replaces.
	 */
	@RBEntry("替换部件不能与它要替换的部件相同。")
	public static final String REPLACEMENT_REFLEXIVE = "152";

	/**
	 * {0} is the part whose global alternates are being added.
	 */
	@RBEntry("“添加 {0} 的全局替换部件”的搜索结果")
	public static final String ALTS_SEARCH_RESULTS_TITLE_2 = "153";

	/**
	 * {0} is the part and {1} the assembly, matching DEFINE_SUBSTITUTES_HEADER.
	 */
	@RBEntry("在装配 {1} 内添加部件 {0} 的特定替换部件的搜索结果")
	public static final String SUBS_SEARCH_RESULTS_TITLE_2 = "154";

	/**
	 * Error text for an invalid incorporated date.
	 */
	@RBEntry("无效的合并日期")
	public final static String INVALID_INCORPORATED = "155";

	/**
	 * {0} is the document that must be released before it can be linked.
	 */
	@RBEntry("文档 \"{0}\" 必须先发布，才可以与部件关联。")
	public final static String REFDOC_NOT_RELEASED = "156";

	/**
	 * {1} appears before {0} in the Chinese text, so the argument order must not be swapped to
	 * follow the sentence.
	 */
	@RBEntry("“全部展开”未完成，原因是超出 {1} 节点的 {0} 限制。您可以手动展开所有未展开节点或使用 BOM 报告来查看整体结构。")
	public final static String ABORT_EXPAND_ALL = "157";
	
	// Like PART_DISPLAY_FORMAT, but with the org id included
	@RBEntry("{0} ({1}) - {2} {3}")
	public static final String PART_DISPLAY_FORMAT_WITH_ORGID="162";

	/**
	 * The same layout as PART_DISPLAY_FORMAT_WITH_ORGID without the org id, so it takes three
	 * arguments.
	 */
	@RBEntry("{0} - {1} {2}")
	public static final String PART_DISPLAY_FORMAT_NO_ORGID="163";
	
	/**
	 * This and the next three entries are labels for the source and target configuration and
	 * instance.
	 */
	@RBEntry("源部件配置")
	public static final String SOURCE_CONFIGURATION_LABEL = "164";
	@RBEntry("源部件实例")
	public static final String SOURCE_INSTANCE_LABEL = "165";
	@RBEntry("目标部件配置")
	public static final String TARGET_CONFIGURATION_LABEL = "166";
	@RBEntry("目标部件实例")
	public static final String TARGET_INSTANCE_LABEL = "167";

	/**
	 * Report label with no arguments.
	 */
	@RBEntry("扩展的 BOM 报告")
	public final static String EXTENDED_BOM_REPORT_LABEL = "168";

	/**
	 * List label with no arguments.
	 */
	@RBEntry("扩展的部件列表")
	public final static String EXTENDED_PART_LIST_LABEL = "169";	
	
	/**
	 * The entry text is empty. The key "171" must still remain.
	 */
	@RBEntry("")
	public final static String NEED_BASELINE_FOR_CONFIG_SPEC = "171";	
	/**
	 * The entry text is empty. The key "172" must still remain.
	 */
	@RBEntry("")
	public final static String NEED_EFFECTIVITY_CONTEXT_FOR_CONFIG_SPEC = "172";	
	
	/**
	 * Header with no arguments.
	 */
	@RBEntry("使用情况结构")
	public static final String WHERE_USED_STRUCTURE_HEADER = "173";

	/**
	 * Label ending in a colon, like the other field labels.
	 */
	@RBEntry("部件实例:")
	public static final String PRODUCT_INSTANCE_LABEL = "174";	
	
	/**
	 * This and the next two entries are date column headers.
	 */
	@RBEntry("估计的合并日期")
	public final static String PLANNED_INCORPORATION_DATE_HEADER = "175";
	@RBEntry("开始合并日期")
	public final static String INCORPORATED_DATE_HEADER = "176";
	@RBEntry("结束合并日期")
	public final static String UNINCORPORATED_DATE_HEADER = "177";	
	
	/**
	 * The leading "\n" starts the load message on a new line. {0} is the part.
	 */
	@RBEntry("\ncreatePartRepresentation: 部件 \"{0}\" 在加载文件中不存在或未成功创建。")
	public static final String LOAD_NO_PART_REPRESENTATION = "180";
	
	/**
	 * {0} is the representation and {1} is the part.
	 */
	@RBEntry("将表示 \"{0}\" 添加至部件 \"{1}\"")
	public static final String LOAD_REPRESENTATION_ADDED = "181";

	/**
	 * The failure counterpart of key 181, with the same argument order.
	 */
	@RBEntry("将表示 \"{0}\" 添加至部件 \"{1}\" 失败")
	public static final String LOAD_REPRESENTATION_FAILED = "182";
	
	/**
	 * The leading "\n" is kept as in the other load messages. {0} is the part.
	 */
	@RBEntry("\nremovePartFromAssembly: 部件 \"{0}\" 在加载文件中不存在或未成功创建。")
	public static final String REMOVE_NO_PART = "185";
	
	/**
	 * This and the next two keys are the createNewViewVersion load messages. Each has a leading
	 * "\n".
	 */
	@RBEntry("\ncreateNewViewVersion: 部件 \"{0}\" 在加载文件中不存在或未成功创建。")
	public static final String NEWVIEWVERSION_NO_PART = "190";
	/**
	 * {0} is the view that could not be located.
	 */
	@RBEntry("\ncreateNewViewVersion: 定位视图 \"{0}\" 失败")
	public static final String NEWVIEWVERSION_NO_VIEW = "191";
	/**
	 * {0} is the object whose new view version failed.
	 */
	@RBEntry("\ncreateNewViewVersion: 创建 \"{0}\" 的新视图版本失败")
	public static final String NEWVIEWVERSION_FAILED = "192";
	
	//PDMLink integration
	@RBEntry("成品")
	public final static String PDMLINK_END_ITEM_PROPERTY = "193";	
	/**
	 * The label form of key 193, with a trailing colon.
	 */
	@RBEntry("成品:")
	public final static String PDMLINK_END_ITEM_LABEL = "194";	
	
	@RBEntry("部件配置")
	public final static String PDMLINK_END_ITEM_CONFIGURATION_PROPERTY = "195";	
	/**
	 * The label form of key 195.
	 */
	@RBEntry("部件配置:")
	public final static String PDMLINK_END_ITEM_CONFIGURATION_LABEL = "196";	
	
	@RBEntry("部件实例")
	public final static String PDMLINK_END_ITEM_INSTANCE_PROPERTY = "197";	
	/**
	 * The label form of key 197.
	 */
	@RBEntry("部件实例:")
	public final static String PDMLINK_END_ITEM_INSTANCE_LABEL = "198";	
	
	/**
	 * {0} is the user name.
	 */
	@RBEntry("定位用户 \"{0}\" 失败")
	public final static String FAILED_LOCATE_USER = "201";
	/**
	 * {0} is the product name.
	 */
	@RBEntry("定位产品 \"{0}\" 失败")
	public final static String FAILED_LOCATE_PRODUCT = "202";
	/**
	 * {0} is the role name.
	 */
	@RBEntry("定位角色 \"{0}\" 失败")
	public final static String FAILED_LOCATE_ROLE = "203";
	
	/**
	 * Shown when the config spec selects no version for the current instance.
	 */
	@RBEntry("配置规范未指定当前部件实例的版本!")
	public final static String CONFIG_SPEC_SELECTS_NO_INSTANCE_VERSION = "204";	

	/**
	 * {0} is the container template name.
	 */
	@RBEntry("未找到容器模板 \"{0}\" 。")
	public final static String CONTAINER_TEMPLATE_NOT_FOUND = "205";
	
	/**
	 * {0} is the target configuration. The detail errors follow this text.
	 */
	@RBEntry("试图将部件添加到 {0} 时，出现以下错误:")
	public static final String MULTI_OBJECT_VALIDATE_ADD_TO_CONFIGURATION = "206";
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("不允许在安装 ProIntralink 的情况下创建 WTPart")
	public static final String CANNOT_CREATE_WTPART_WITH_PROI_INSTALLED = "207";

	/**
	 * {0} is the object type and {1} the number.
	 */
	@RBEntry("无法找到具有编号 {1} 的 {0}。")
	public static final String OBJECT_NOT_FOUND = "208";
	/**
	 * {0} is the object type and {1} the number, as in key 208.
	 */
	@RBEntry("找到一个以上具有编号 {1} 的 {0}。")
	public static final String MULTIPLE_OBJECTS_FOUND = "209";
	/**
	 * Two arguments, where key 137 has one.
	 */
	@RBEntry("{0} {1} 的属性")
	public static final String PROPERTIES_OF_2 = "210";
	/**
	 * {0} is the object being detailed.
	 */
	@RBEntry("{0} 的详细信息")
	public static final String DETAILS_FOR = "211";
	
	/**
	 * It takes five arguments. {1} and {2} are the reserved characters, and {3} and {4} are the
	 * allowed start and end delimiters.
	 */
	@RBEntry("位号的值 '{0}' 无效。字符 '{1}' 和 '{2}' 已被保留，而且不能作为位号的一部分来使用，除非位号以 '{3}' 开始并以'{4}'.结束。")
	public static final String REFERENCE_DESIGNATOR_DELIMITER_PARSE_ERROR = "212";
	/**
	 * Message with no arguments.
	 */
	@RBEntry("指定的视图对于当前部件小版本无效。")
	public static final String VIEW_NOT_ASSIGNABLE = "213";
	/**
	 * Message with no arguments.
	 */
	@RBEntry("列表中的一个或多个使用关系并不存在。")
	public final static String USES_RELATION_NOT_EXISTS = "214";

	/**
	 * {0} is the object that cannot be allocated.
	 */
	@RBEntry("无法分配 {0}。它不是子项的实例或全局或特定替换部件的实例。")
	public final static String INVALID_CHILD_FOR_ALLOCATION = "215";
	/**
	 * {0} is the object that cannot be an override.
	 */
	@RBEntry("无法指定 {0} 为覆盖。它既不是子项的版本，也不是子项的有效替换件。")
	public final static String INVALID_CHILD_FOR_OVERRIDE = "216";
	
	/**
	 * {0} is the usage whose occurrences are listed.
	 */
	@RBEntry("{0} 的具体值")
	public final static String OCCURRENCES_HEADER = "217";
	
	/**
	 * {0} is the part being added under itself.
	 */
	@RBEntry("无法在结构中将 {0} 作为自身子项添加。")
	public final static String CAN_NOT_ADD_CHILD_TO_SELF = "218";

	/**
	 * {0} is the duplicated find number.
	 */
	@RBEntry("检索号 {0} 不唯一。请改为唯一。")
	public final static String FIND_NUMBER_NOT_UNIQUE = "219";
	
	/**
	 * Button label. The trailing ellipsis is part of the text.
	 */
	@RBEntry("搜索部件实例...")
	public static final String SEARCH_INSTANCES_BUTTON_LABEL = "220";
	/**
	 * Button label. The trailing ellipsis is part of the text.
	 */
	@RBEntry("搜索部件配置...")
	public static final String SEARCH_CONFIGURATIONS_BUTTON_LABEL = "221";
	/**
	 * Label ending in a colon.
	 */
	@RBEntry("配置:")
	public static final String MULTI_LEVEL_CONFIGURATION_LABEL = "222";
	
	/**
	 * This and the following entries through key 229 are compare titles and messages with no
	 * arguments.
	 */
	@RBEntry("部件实例比较结果")
	public static final String MULTI_LEVEL_INSTANCE_RESULT_TITLE = "223";	
	@RBEntry("部件配置比较结果")
	public static final String MULTI_LEVEL_PART_CONFIG_RESULT_TITLE = "224";	
	@RBEntry("多级物料清单比较结果")
	public static final String MULTILEVEL_COMPARE = "225";
	@RBEntry("部件实例比较查询")
	public static final String PART_INSTANCE_COMPARE_TITLE = "226";
	@RBEntry("部件配置比较查询")
	public static final String PART_CONFIGURATION_COMPARE_TITLE = "227";
	/**
	 * Plain label.
	 */
	@RBEntry("部件")
	public static final String FIND_JCA_PART_LABEL = "228";
	/**
	 * Hint text with no arguments.
	 */
	@RBEntry("部件实例搜索只返回带有部件配置的结果")
	public static final String PART_INSTANCE_COMPARE_SEARCH_MSG = "229";
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("不允许在未安装 PdmLink 或 ProjectLink 的情况下创建部件")
	public static final String CANNOT_CREATE_WTPART_WITHOUT_PDMLINK_AND_PROJECTLINK_INSTALLED = "230";
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("进行更改时，不允许更改作为待处理有效性的上下文存在的部件的追踪代码。")
	public static final String PART_MASTER_TRACE_CODE_CHANGE_ERROR_MESSAGE = "231";

	/**
	 * Message with no arguments.
	 */
	@RBEntry("当更改请求将某部件作为受影响的成品进行参考或该部件是产品的主要成品时，不允许更改部件的成品属性。")
	public static final String PART_MASTER_END_ITEM_CHANGE_ERROR_MESSAGE = "232";
	
	/**
	 * Tooltip. Its text is the same as key 193.
	 */
	@RBEntry("成品")
	public static final String END_ITEM_TOOLTIP = "233";
	
	/**
	 * {0} is the find number to change.
	 */
	@RBEntry("检索号只能由字母数字构成。因此需要对 {0} 进行更改。")
	public static final String FIND_NUMBER_NOT_ALPHANUMERICAL_ERROR = "234";
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("在项目中的部件不允许有全局替换部件。")
	public final static String ALTS_NOT_ALLOWED_IN_PROJECT = "235";

	/**
	 * {0} and {1} are the two objects that cannot be linked.
	 */
	@RBEntry("该全局替换部件或特定替换部件的链接创建是非法的。 {0} 不能链接到 {1} ，因为对象之一在一个项目内。")
	public static final String CANT_CREATE_ACROSS_CONT = "236";
	
    /**
     * The embedded "\n" splits the message so the type details appear on a second line. It takes
     * four arguments: parent, child, parent type and child type.
     */
    @RBEntry("无法为父项 {0} 和子项 {1} 创建使用关联。\n父项类型 [{2}] 和子项类型 [{3}] 之间的使用关联无效。")
    public static final String INVALID_ROLE_B_TYPE = "237";
    
	/**
	 * This and the next three entries are type labels for configurable parts.
	 */
	@RBEntry("可配置模块")
	public static final String CONFIGURABLE_PART = "240";

	@RBEntry("高级可配置成品")
	public static final String ADVANCED_CONFIGURABLE_ENDITEM = "241";
	
	@RBEntry("高级可配置部件")
	public static final String ADVANCED_CONFIGURABLE = "242";

	@RBEntry("可配置产品")
	public static final String CONFIGURABLE_ENDITEM = "243";	
	
    /**
     * Tooltip for a module variant. Key "269" is the end-item variant.
     */
    @RBEntry("模块变型")
    public static final String VARIANT_TOOLTIP = "238";
    
    @RBEntry("产品变型")
    public static final String VARIANT_ENDITEM_TOOLTIP = "269";
    
    /**
     * Keys are strings, not numbers. "269.1" is a separate key from "269" and only has to stay
     * unique.
     */
    @RBEntry("虚拟件变型")
    public static final String VARIANT_PHANTOM_TOOLTIP = "269.1";
    
    /**
     * "243.1" is its own key, distinct from "243" (CONFIGURABLE_ENDITEM).
     */
    @RBEntry("可配置虚拟件")
    public static final String CONFIGURABLE_PHANTOM = "243.1";
    
	/**
	 * {0} is the effectivity type and {1} the context.
	 */
	@RBEntry("有效性类型 {0} 对于有效性上下文 {1} 无效。")
	public final static String EFF_TYPE_ERROR = "244";

    /**
     * Its text is the same as key 88.
     */
    @RBEntry("位号")
    public static final String PART_USES_OCCURRENCE_DISPLAY_TYPE = "245";

    /**
     * Three arguments: the usage, a label and its value.
     */
    @RBEntry("使用部件: {0}, {1}: {2}")
    public static final String PART_USES_OCCURRENCE_DISPLAY_IDENTIFIER = "246";

    /**
     * The same argument layout as key 246.
     */
    @RBEntry("使用: {0}, {1}: {2}")
    public static final String PART_USES_OCCURRENCE_DISPLAY_IDENTITY = "247";

    /**
     * "246.1" is distinct from "246". {2} is the line number: ("A", "B", "10") renders the parent,
     * the child, then 10.
     */
    @RBEntry("父项 {0} 到子项 {1}，行号 {2}")
    public static final String PART_USAGE_DISPLAY_IDENTIFIER = "246.1";

	/**
	 * Compare option label.
	 */
	@RBEntry("配置规范")
	public static final String MULTI_BOM_COMPARE_CONFIG_LABEL = "248";
	
	/**
	 * Compare option label.
	 */
	@RBEntry("选项筛选器")
	public static final String MULTI_BOM_COMPARE_FILTER_LABEL = "249";
	
	/**
	 * Plain label.
	 */
	@RBEntry("无")
	public static final String NONE = "250";
	
	/**
	 * This and the following entries through key 262 are plain labels with no arguments.
	 */
	@RBEntry("展开条件") 
	public static final String EXPANSION_CRITERIA_LABEL = "251";
	
	@RBEntry("正在工作") 
	public static final String WORKING_LABEL = "252";
	
	@RBEntry("应用于顶部") 
	public static final String APPLIED_TO_TOP_LABEL = "253";
	
	@RBEntry("使用默认值") 
	public static final String USE_DEFAULT_LABEL = "254";
	
	@RBEntry("上下文") 
	public static final String CONTEXT_LABEL = "255";
	
	@RBEntry("基础部件编号") 
	public static final String BASE_PART_NUMBER_LABEL = "256";
	
	@RBEntry("基础部件名称") 
	public static final String BASE_PART_NAME_LABEL = "257";
	
	@RBEntry("基础部件版本") 
	public static final String BASE_PART_VERSION_LABEL = "258";
	
	@RBEntry("批号") 
	public static final String LOT_NUMBER_LABEL = "259";
	
	@RBEntry("序列号") 
	public static final String SERIAL_NUMBER_LABEL = "260";
	
	@RBEntry("批号/序列号")
	public static final String LOT_SERIAL_LABEL = "261";	
	
	@RBEntry("配置名称")
	public static final String CONFIGURATION_NAME_LABEL = "262";	                
    
	/**
	 * The text states that zero-padded numeric parts in a reference designator range must share
	 * one length.
	 */
	@RBEntry("位号的值 '{0}' 无效。一系列位号中由零填补的数字部分长度必须相同。")
	public static final String REFERENCE_DESIGNATOR_DELIMITER_ZERO_PADDING_PARSE_ERROR = "263";

	/**
	 * Label for a phantom assembly.
	 */
	@RBEntry("虚拟件")
	public static final String PHANTOM_ASSMEBLY_LABEL = "264";
	
	/**
	 * {0} is the parent part and {1} the child part.
	 */
	@RBEntry("从父项部件 '{0}' 到具有“已完成”或“要被构建”具体值的同一子项部件 '{1}' 的使用关系链接不能超过一个。")
	public final static String BUILT_USAGELINK_CHANGE_PIB_ERROR = "265";	

	/**
	 * Tooltip with no arguments.
	 */
	@RBEntry("收集部件")
	public static final String CAD_PHANTOM_TOOLTIP = "266";
	
	/**
	 * {0} is the occurrence that cannot be changed.
	 */
	@RBEntry("无法修改 CAD 已同步具体值 '{0}'。")
	public static final String CANNOT_MODIFY_BUILT_OCCURRENCE = "267";
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("无法对具体值设置构建状况“已完成”。只能通过“构建 CAD”或“构建部件”操作对此进行设置。")
	public static final String CANNOT_SET_BUILT_STATUS_ON_OCCURRENCE = "268";
	
	/**
	 * {1} is the unit and {0} the item. The text states the rule that quantity must be non-zero.
	 */
	@RBEntry("无法将数量为 0，单位为 {1} 的 {0} 添加到结构中。数量必须为非零。")
	public static final String CANNOT_ADD_QTY_ZERO = "270";	
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("不允许在未安装 PdmLink、ProjectLink 或 QualityLink 的情况下创建部件")
	public static final String CANNOT_CREATE_WTPART_WITHOUT_PDMLINK_AND_PROJECTLINK_AND_QMS_INSTALLED = "271";

	/**
	 * {0} is the unit of quantity.
	 */
	@RBEntry("不能为数量单位不是有多个具体值的 {0} 的链接创建用途具体值")
	public static final String CANNOT_CREATE_OCCURRENCE_WHERE_EA_AND_MORE_THAN_ZERO = "272";	
	
	/**
	 * Message with no arguments.
	 */
	@RBEntry("不能完成此操作，因为系统试图创建一个重复的路径具体值。请将此错误报告给您的系统管理员。")
	public static final String DUPLICATE_PATH_OCCURRENCES_NOT_ALLOWED = "273";	
	
	/**
	 * Here the key is the constant's own name rather than a number. Each "\r" in the text inserts
	 * a line break before the detail sentence.
	 */
	@RBEntry("位号不唯一\r\r位号值 {0} 在此子装配中必须唯一。")
	public static final String REF_DESIG_NOT_UNIQUE = "REF_DESIG_NOT_UNIQUE";	
	
	/**
	 * The key equals the constant name. The three arguments are parent type, link type and child
	 * type, in that order.
	 */
	@RBEntry("对于父项类型 \"{0}\"、链接类型 \"{1}\" 及子项类型 \"{2}\"，未找到有效的关系约束。")
	public static final String NO_VALID_ASSOCIATION_CONSTRAINT = "NO_VALID_ASSOCIATION_CONSTRAINT";
	
	/**
	 * The same wording as REF_DESIG_NOT_UNIQUE with a leading note label. It takes one argument
	 * and has its own key.
	 */
	@RBEntry("注意: 位号不唯一\r\r位号值 {0} 在此子装配中必须唯一。")
	public static final String REFERENCE_DESIGNATORS_NOT_UNIQUE = "REFERENCE_DESIGNATORS_NOT_UNIQUE";	
}
