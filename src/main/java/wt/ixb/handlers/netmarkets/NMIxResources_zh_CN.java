/*
 * Simplified Chinese message text for the netmarkets import and export handlers: each constant is
 * a lookup key, and the @RBEntry annotation above it holds the matching text. The key values are
 * strings of numbers from "0" to "131", each used once, and "72" does not appear, so a new entry
 * needs a number that is still free. Placeholders such as {0} and {1} mark where arguments go. The
 * number in a placeholder, not its position in the sentence, picks the argument:
 * EXPORTED_N_OF_M_VIEWABLES shows {1} before {0}, and USE_CREATE_TEMPLATE_UI_INSTEAD_OF_IMPORT
 * uses {0} through {3}, so it takes four arguments.
 */
package wt.ixb.handlers.netmarkets;

import wt.util.resource.RBEntry;
import wt.util.resource.RBNameException;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.handlers.netmarkets.NMIxResources")
@RBNameException
public final class NMIxResources_zh_CN extends WTListResourceBundle {
   /**
	* 本版本不支持 {0} 的导出。
	**/
   @RBEntry("本版本不支持 {0} 的导出。")
   public static final String EXPORT_NOT_SUPPORTED = "0";

   /**
	* 非法 XML 元素，期望元素为: {0} 发现 {1}。
	**/
   @RBEntry("非法 XML 元素，期望元素为: {0} 发现 {1}。")
   public static final String ILLEGAL_TAG = "1";

   /**
	* 无法在一个不存在的文件柜内创建一个文件夹: Missing cabinet = {0}
	**/
   @RBEntry("无法在一个不存在的文件柜内创建一个文件夹: Missing cabinet = {0}")
   public static final String NO_CABINET_FOR_FOLDER = "2";

   /**
	* 未找到根文件夹 {0}
	**/
   @RBEntry("未找到根文件夹 {0}")
   public static final String CANNOT_FIND_ROOT_FOLDER = "3";

   /**
	* 文件夹 {0} 已经存在。请继续...
	**/
   @RBEntry("文件夹 {0} 已经存在。请继续...")
   public static final String FOLDER_EXISTS = "4";

   /**
	* 创建子文件夹 {0} 失败
	**/
   @RBEntry("创建子文件夹 {0} 失败")
   public static final String FAILED_SUBFOLDER = "5";

   /**
	* 集合 {0} 不存在。
	**/
   @RBEntry("集合 {0} 不存在。")
   public static final String PRINCIPAL_DOES_NOT_EXIST = "6";

   /**
	* 类 {0} 对于访问控制规则无效。
	**/
   @RBEntry("类 {0} 对于访问控制规则无效。")
   public static final String INVALID_ACL_CLASS = "7";

   /**
	* 未找到提议项目的发起人: {0} 
	**/
   @RBEntry("未找到提议项目的发起人: {0} ")
   public static final String NO_PROJECT_SPONSOR = "8";

   /**
	* 项目上下文为 Null
	**/
   @RBEntry("项目上下文为 Null")
   public static final String NULL_PRJ_CONTAINER = "9";

   /**
	* 非法 XML 元素，期望元素 {0} 或 {1} 发现 {2}。
	**/
   @RBEntry("非法 XML 元素，期望元素 {0} 或 {1} 发现 {2}。")
   public static final String ILLEGAL_TAG_CHOICE = "10";

   /**
	* 默认值
	**/
   @RBEntry("默认值")
   public static final String DEFAULT_NAME = "11";

   /**
	*  种子对象必须是<WTPart> 或者是<WTDocument>
	**/
   @RBEntry("种子对象必须是<WTPart> 或者是<WTDocument>")
   public static final String ILLEGAL_RULE_SEED = "12";

   /**
	* ProjectContainer {0} 没有系统域。
	**/
   @RBEntry("ProjectContainer {0} 没有系统域。")
   public static final String NO_SYSTEM_DOMAIN_FOR_PC = "13";

   /**
	*  非法 XML
	**/
   @RBEntry("非法 XML")
   public static final String ILLEGAL_XML = "14";

   /**
	* 在导入规则内，规则类型为空。
	**/
   @RBEntry("在导入规则内，规则类型为空。")
   public static final String NULL_RULE_TYPE = "15";

   /**
	* 无法使用一个空白或已丢失 <className> 标记创建一个基于规则的类型。
	**/
   @RBEntry("无法使用一个空白或已丢失 <className> 标记创建一个基于规则的类型。")
   public static final String NO_CLASS = "16";

   /**
	* 在代码库内未发现类:{0} 。
	**/
   @RBEntry("在代码库内未发现类:{0} 。")
   public static final String MISSING_CLASS = "17";

   /**
	* getObjectFromOid 内错误的类名称为: {0}
	**/
   @RBEntry("getObjectFromOid 内错误的类名称为: {0}")
   public static final String BAD_CLASS_NAME = "18";

   /**
	* xml 解析问题于 行: {0} ，列: {1}，消息: {2}
	**/
   @RBEntry("xml 解析问题于 行: {0} ，列: {1}，消息: {2}")
   public static final String XML_PARSE_ERROR = "19";

   /**
	* 正在加载 {0}
	**/
   @RBEntry("正在加载 {0}")
   public static final String LOAD_TYPE = "20";

   /**
	* 已加载{0}
	**/
   @RBEntry("已加载{0}")
   public static final String TYPE_LOADED = "21";

   /**
	* 正在加载{0} {1}
	**/
   @RBEntry("正在加载{0} {1}")
   public static final String LOAD_OBJECT = "22";

   /**
	* 已加载对象 {0} {1} 。
	**/
   @RBEntry("已加载对象 {0} {1} 。")
   public static final String OBJECT_LOADED = "23";

   /**
	* 工作流和生命周期
	**/
   @RBEntry("工作流和生命周期")
   public static final String WORKFLOWS_LIFECYCLES = "24";

   /**
	* 正在执行规则  {0}
	**/
   @RBEntry("正在执行规则  {0}")
   public static final String EXECUTE_RULE = "25";

   /**
	* 已执行规则 {0}
	**/
   @RBEntry("已执行规则 {0} ")
   public static final String RULE_EXECUTED = "26";

   /**
	* 导入项目已经成功完成。
	**/
   @RBEntry("导入项目已经成功完成。")
   public static final String PROJECT_IMPORT_SUCCEEDED = "27";

   /**
	* 组织导入成功。
	**/
   @RBEntry("组织导入成功。")
   public static final String ORG_IMPORT_SUCCEEDED = "28";

   /**
	* Mapfile: {0}不存在。
	**/
   @RBEntry("Mapfile: {0}不存在。")
   public static final String NO_CSV_MAPFILE = "29";

   /**
	* 目录: {0}不存在。
	**/
   @RBEntry("目录: {0}不存在。")
   public static final String NO_DIRECTORY = "30";

   /**
	* 正在处理文件{0}
	**/
   @RBEntry("正在处理文件{0}")
   public static final String PROCESSING_FILE = "31";

   /**
	* 没有要加工和返回的文件。
	**/
   @RBEntry("没有要加工和返回的文件。")
   public static final String NO_FILES_TO_PROCESS = "32";

   /**
	* 无法找到默认笔记本模板。
	**/
   @RBEntry("无法找到默认笔记本模板。")
   public static final String DEF_NOTEBOOK_TEMPLATE_NOT_FOUND = "33";

   /**
	* 未找到讨论论坛模板 {0} ，并且没有可用默认模板存在。
	**/
   @RBEntry("未找到讨论论坛模板 {0} ，并且没有可用默认模板存在。")
   public static final String NO_FORUM_TEMPLATE = "34";

   /**
	* 未找到规则 {0}。
	**/
   @RBEntry("未找到规则 {0}。")
   public static final String RULE_NOT_FOUND = "35";

   /**
	* 自规则  {0} 创建对象失败。
	**/
   @RBEntry("自规则  {0} 创建对象失败。")
   public static final String CREATE_FROM_RULE_FAILED = "36";

   /**
	* 没有标记处理程序:{0}
	**/
   @RBEntry("没有标记处理程序:{0}")
   public static final String NO_HANDLER_CSVTAG = "37";

   /**
	* NmLoader 元素为空或其处理程序类名称是空白。
	**/
   @RBEntry("NmLoader 元素为空或其处理程序类名称是空白。")
   public static final String NULL_CSV_CLASS_STRING = "38";

   /**
	* NmLoader 元素为空或其处理程序方法名称是空白。
	**/
   @RBEntry("NmLoader 元素为空或其处理程序方法名称是空白。")
   public static final String NULL_CSV_METHOD_STRING = "39";

   /**
	* <groupName> </groupName> 不能是空白
	**/
   @RBEntry("<groupName> </groupName> 不能是空白")
   public static final String GROUP_CANT_BE_EMPTY = "40";

   /**
	* 未指定内容文件
	**/
   @RBEntry("未指定内容文件")
   public static final String CONTENT_NOT_SPECIFIED = "41";

   /**
	* 加载冲突。您不能使用 NMHandler 的静态实例。
	**/
   @RBEntry("加载冲突。您不能使用 NMHandler 的静态实例。")
   public static final String NMHANDLER_CANT_BE_STATIC = "42";

   /**
	* 必须为一个团队指定域。
	**/
   @RBEntry("必须为一个团队指定域。")
   public static final String TEAM_NEEDS_DOMAIN = "43";

   /**
	* <folderPath> 元素不能是空白的。
	**/
   @RBEntry("<folderPath> 元素不能是空白的。")
   public static final String FOLDER_PATH_EMPTY = "44";

   /**
	* 当您定义一个RoleActorMap 时，必须要指定操作者和角色。
	**/
   @RBEntry("当您定义一个RoleActorMap 时，必须要指定操作者和角色。")
   public static final String MISSING_ROLE_ACTOR = "45";

   /**
	* 当您定义一个 RolePrincipalMap 时，必须要指定角色和承担者。
	**/
   @RBEntry("当您定义一个 RolePrincipalMap 时，必须要指定角色和承担者。")
   public static final String MISSING_ROLE_PRINCIPAL = "46";

   /**
	* 在 <Team> 元素中， <domainName> 不能是空白。                              
	**/
   @RBEntry("在 <Team> 元素中， <domainName> 不能是空白。                              ")
   public static final String TEAM_HAS_NO_DOMAIN = "47";

   /**
	* 没有指定组织 。
	**/
   @RBEntry("没有指定组织 。")
   public static final String NO_ORG_SPECIFIED = "48";

   /**
	* 文件列表{0}: {1}
	**/
   @RBEntry("文件列表{0}: {1}")
   public static final String FILE_LIST_ITEM = "49";

   /**
	* 您必须指定一组 XML 文件或者一个包含 XML 文件的目录。
	**/
   @RBEntry("您必须指定一组 XML 文件或者一个包含 XML 文件的目录。")
   public static final String WHERE_IS_MY_XML = "50";

   /**
	* 无效 basePath: {0}
	**/
   @RBEntry("无效 basePath: {0}")
   public static final String INVALID_BASE_PATH = "51";

   /**
	* <typeName> 元素不能是空白
	**/
   @RBEntry("<typeName> 元素不能是空白")
   public static final String TYPE_NAME_EMPTY = "52";

   /**
	* XML 文件一直为空白或不包含内容
	**/
   @RBEntry("XML 文件一直为空白或不包含内容")
   public static final String XML_EMPTY = "53";

   /**
	* 不包含<?xml 字符串，这不是一个 XML 文件
	**/
   @RBEntry("不包含<?xml 字符串，这不是一个 XML 文件")
   public static final String XML_WITH_NO_XML_PI = "54";

   /**
	* 启动 <?xml version=1.0?>所需的最小限度的 XML 文件                                            
	**/
   @RBEntry("启动 <?xml version=1.0?>所需的最小限度的 XML 文件                                            ")
   public static final String XML_MINIMAL = "55";

   /**
	* 关闭输入线流时出错
	**/
   @RBEntry("关闭输入线流时出错")
   public static final String ERROR_CLOSING_STREAM = "56";

   /**
	* 空 InputStream 传递给了 XML 验证程序
	**/
   @RBEntry("空 InputStream 传递给了 XML 验证程序")
   public static final String XML_IS_NULL = "57";

   /**
	* InputStream 是空白的
	**/
   @RBEntry("InputStream 是空白的")
   public static final String EMPTY_INPUT_STREAM = "58";

   /**
	* 自模板文件创建文档失败
	**/
   @RBEntry("自模板文件创建文档失败")
   public static final String FAILED_TEMPLATE_CREATE = "59";

   /**
	* 非法 aclState 属性: {0}
	**/
   @RBEntry("非法 aclState 属性: {0}")
   public static final String ILLEGAL_ACL_STATE_VALUE = "60";

   /**
	* 在数据库内，有一个以上的规则  {0} 带有名称 {1} 。
	**/
   @RBEntry("在数据库内，有一个以上的规则  {0} 带有名称 {1} 。")
   public static final String TOO_MANY_RULE_WITH_SAME_NAME_AND_TYPE = "61";

   /**
	* 未导入元数据，请试另一个文件。
	**/
   @RBEntry("未导入元数据，请试另一个文件。")
   public static final String IMPORT_FILE_NEEDS_XML = "62";

   /**
	* 已导出 {0} 个对象，共 {1} 个
	**/
   @RBEntry("已导出 {0} 个对象，共 {1} 个")
   public static final String EXPORTED_N_OF_M_OBJECTS = "63";

   /**
	* 正在导出 AdHoc ACLs
	**/
   @RBEntry("正在导出 AdHoc ACLs")
   public static final String EXPORTING_AD_HOCS = "64";

   /**
	* 正在导出可视项
	**/
   @RBEntry("正在导出可视项")
   public static final String EXPORTING_VIEWABLES = "65";

   /**
	* 带有可视项的 {1} 对象之 {0} 被导出为可视项。
	**/
   @RBEntry("带有可视项的 {1} 对象之 {0} 被导出为可视项。")
   public static final String EXPORTED_N_OF_M_VIEWABLES = "66";

   /**
	* 导出 AdHoc ACL 完成
	**/
   @RBEntry("导出 AdHoc ACL 完成")
   public static final String DONE_EXPORTING_AD_HOCS = "67";

   /**
	* 用于导出 DocumentTemplate 的非法文档类型
	**/
   @RBEntry("用于导出 DocumentTemplate 的非法文档类型")
   public static final String ILLEGAL_DOC_TYPE = "68";

   /**
	* 使用找到文档的名称，它为 名称 = {0} 和编号 = {1}
	**/
   @RBEntry("使用找到文档的名称，它为 名称 = {0} 和编号 = {1}")
   public static final String RULE_NOT_FOUND_FOR_DOC_TEMPLATE = "69";

   /**
	* 未找到用于 ProjectTemplate 导入的  ProjectConfig
	**/
   @RBEntry("未找到用于 ProjectTemplate 导入的  ProjectConfig")
   public static final String PROJECT_CONFIG_NOT_AVAILABLE = "70";

   /**
	* {0} 不是一个获得支持的规则类型
	**/
   @RBEntry("{0} 不是一个获得支持的规则类型")
   public static final String ILLEGAL_RULE_TYPE = "71";

   /**
	* 规则名称必须包含至少一个非空白字符
	**/
   @RBEntry("规则名称必须包含至少一个非空白字符")
   public static final String ILLEGAL_RULE_NAME = "73";

   /**
	* 没有与文档模板 {1} ({2}) 关联的规则  {0} 
	**/
   @RBEntry("没有与文档模板 {1} ({2}) 关联的规则  {0} ")
   public static final String NO_TYPE_RULE_FOR_DOC_TEMPLATE = "74";

   /**
	* 文档模板必须导出为 DocumentTemplate 而不是 TemplateDocument
	**/
   @RBEntry("文档模板必须导出为 DocumentTemplate 而不是 TemplateDocument")
   public static final String CANT_EXPORT_DOCTEMPLATE_AS_TEMPLATEDOC = "75";

   /**
	* 非法 XML:位置标记不能是空白的
	**/
   @RBEntry("非法 XML:位置标记不能是空白的")
   public static final String ILLEGAL_FOLDERLINK_LOCATION_ENTRY = "76";

   /**
	* 非法的 XML: {0} 标记必须包含一个有效的 url，不能通过 {1} 来构造一个 URL
	**/
   @RBEntry("非法的 XML: {0} 标记必须包含一个有效的 url，不能通过 {1} 来构造一个 URL")
   public static final String ILLEGAL_FOLDERLINK_URL_ENTRY = "77";

   /**
	* 非法的 XML: FolderLink {0} 的标记不能是空白的
	**/
   @RBEntry("非法的 XML: FolderLink {0} 的标记不能是空白的")
   public static final String ILLEGAL_FOLDERLINK_TAG_ENTRY = "78";

   /**
	* 非法种子对象类型 {0}
	**/
   @RBEntry("非法种子对象类型 {0}")
   public static final String ILLEGAL_SEED_OBJECT_TYPE = "79";

   /**
	* 非法的 ProjectTemplate XML:未指定模板内容
	**/
   @RBEntry("非法的 ProjectTemplate XML:未指定模板内容")
   public static final String NO_PROJECT_TEMPLATE_SPEC = "80";

   /**
	* 目前，导入 / 导出批注只支持文档和部件
	**/
   @RBEntry("目前，导入 / 导出批注只支持文档和部件")
   public static final String CAN_ONLY_EXPORT_MARKUP_FOR_DOCS_AND_PARTS = "81";

   /**
	* 不受支持的批注类型 {0}
	**/
   @RBEntry("不受支持的批注类型 {0}")
   public static final String UNSUPPORTED_MARKUP_TYPE = "82";

   /**
	* 可视项 {0} 必须带有内容项
	**/
   @RBEntry("可视项 {0} 必须带有内容项")
   public static final String VIEWABLE_NEEDS_CONTENT = "83";

   /**
	* 您必须具有管理员权限才能导入对象。
	**/
   @RBEntry("您必须具有管理员权限才能导入对象。")
   public static final String IMPORT_NOT_ALLOWED = "84";

   /**
	* 警告: 用户 {0} 不在 LDAP 之内，系统正在将个人资源分配至 {1}，您必须重新分配资源或删除该资源
	**/
   @RBEntry("警告: 用户 {0} 不在 LDAP 之内，系统正在将个人资源分配至 {1}，您必须重新分配资源或删除该资源")
   public static final String NO_LDAP_ENTRY = "85";

   /**
	*  下列枚举类型条目包含错误字符:{0}，请参见自定义者指南并修理 XML 文件
	**/
   @RBEntry(" 下列枚举类型条目包含错误字符:{0}，请参见自定义者指南并修理 XML 文件")
   public static final String ILLEGAL_CHARACTRERS_IN_ROLE_NAME = "86";

   /**
	* 非法的 XML 元素，请用下列数值 {0} 中的一个来代替已找到的 {1}。
	**/
   @RBEntry("非法的 XML 元素，请用下列数值 {0} 中的一个来代替已找到的 {1}。")
   public static final String ILLEGAL_TAG_CHOICES = "87";

   /**
	* The value of the <containerClassName> 在 <ContainerTemplate> XML 元素内的 <containerClassName> 值不能为 null 或是一个空白字符串
	**/
   @RBEntry("The value of the <containerClassName> 在 <ContainerTemplate> XML 元素内的 <containerClassName> 值不能为 null 或是一个空白字符串")
   public static final String CONTAINER_CLASS_NAME_NEEDED = "88";

   /**
	* 系统内没有传递进来的类名称 {0} 
	**/
   @RBEntry("系统内没有传递进来的类名称 {0} ")
   public static final String CONTAINER_CLASS_NOT_THERE = "89";

   /**
	* {0} 不是一个 WTContainer
	**/
   @RBEntry("{0} 不是一个 WTContainer")
   public static final String CONTAINER_CLASS_NAME_NOT_A_WTCONTAINER = "90";

   /**
	* 无法找到 {0} 的团队，请与管理员联络。
	**/
   @RBEntry("无法找到 {0} 的团队，请与管理员联络。")
   public static final String CTM_OBJECT_HAS_NO_TEAM = "91";

   /**
	* 导出终止，原因是导出请求将导致无导出对象。
	**/
   @RBEntry("导出终止，原因是导出请求将导致无导出对象。")
   public static final String NOTHING_TO_EXPORT = "92";

   /**
	* {0} 不是一个访问组，所以不能创建策略规则
	**/
   @RBEntry("{0} 不是一个访问组，所以不能创建策略规则")
   public static final String PRINCIPAL_NOT_AN_ACCESS_GROUP = "93";

   /**
	* 找不到域: {0}，请联系管理员
	**/
   @RBEntry("找不到域: {0}，请联系管理员")
   public static final String COULD_NOT_FIND_DOMAIN_FROM_PATH = "94";

   /**
	* 找不到父项域为 {1} 的域: {0}，请联系管理员
	**/
   @RBEntry("找不到父项域为 {1} 的域: {0}，请联系管理员")
   public static final String COUND_NOT_FIND_DOMAIN_UNDER_PARENT = "95";

   /**
	* 上下文模板必须有一个名称
	**/
   @RBEntry("上下文模板必须有一个名称")
   public static final String CONTAINER_TEMPLATE_NEEDS_A_NAME = "96";

   /**
	* 非法 XML:标记 {0} 不能是空白或只包含空白区
	**/
   @RBEntry("非法 XML:标记 {0} 不能是空白或只包含空白区")
   public static final String XML_VALUE_CANNOT_BE_EMPTY = "97";

   /**
	* 在导出列表内，至少有一个可持续对象。
	**/
   @RBEntry("在导出列表内，至少有一个可持续对象。")
   public static final String EXPORT_LIST_NEEDS_A_PERSISTABLE = "98";

   /**
	* 源容器参考不能为 null
	**/
   @RBEntry("源容器参考不能为 null")
   public static final String SRC_CONT_REF_CANT_BE_NULL = "99";

   /**
	* 源容器必须是持续的
	**/
   @RBEntry("源容器必须是持续的")
   public static final String SRC_CONT_MUST_BE_PERSISTENT = "100";

   /**
	* 对于 doExport，Tmpfile 不能为 Null。
	**/
   @RBEntry("对于 doExport，Tmpfile 不能为 Null。")
   public static final String TMPFILE_CANT_BE_NULL = "101";

   /**
	* 导出生成器需要一个可持续对象，请与管理员联络
	**/
   @RBEntry("导出生成器需要一个可持续对象，请与管理员联络")
   public static final String EXP_GEN_NEEDS_PERSISTABLE = "102";

   /**
	* 无法添加一个为 null 的导出生成器，请与管理员联络
	**/
   @RBEntry("无法添加一个为 null 的导出生成器，请与管理员联络")
   public static final String CANT_ADD_NULL_GENERATOR = "103";

   /**
	* 非法的上下文类型 {0}，只能导出一个 ContainerTeamManaged 上下文的策略规则
	**/
   @RBEntry("非法的上下文类型 {0}，只能导出一个 ContainerTeamManaged 上下文的策略规则")
   public static final String CAN_ONLY_EXPORT_POLICIES_FOR_CTM = "104";

   /**
	* 该项目有多个项目论坛，请与管理员联络
	**/
   @RBEntry("该项目有多个项目论坛，请与管理员联络")
   public static final String TOO_MANY_PROJECT_FORUM_TEMPLATES = "105";

   /**
	* 输入错误: 您指定了 skipXML， 但作为命令行自变量却传递了 XML 文件
	**/
   @RBEntry("输入错误: 您指定了 skipXML， 但作为命令行自变量却传递了 XML 文件")
   public static final String SKIP_XML_BUT_ONLY_XML = "106";

   /**
	* 输入错误: 指定为 skipJars，但是传递了一个命令行的 jar 文件
	**/
   @RBEntry("输入错误: 指定为 skipJars，但是传递了一个命令行的 jar 文件")
   public static final String SKIP_JARS_BUT_ONLY_JAR = "107";

   /**
	* 加载程序方法 {0}。{1} 报告一个错误
	**/
   @RBEntry("加载程序方法 {0}。{1} 报告一个错误")
   public static final String LOADER_METHOD_FAILED_2ARGS = "108";

   /**
	* 在上下文  {3}  内已有名为 {1} 的上下文模板 {0}，其区域设置为 {2} 。请使用创建模板 UI  来创建您的模板
	**/
   @RBEntry("在上下文  {3}  内已有名为 {1} 的上下文模板 {0}，其区域设置为 {2} 。请使用创建模板 UI  来创建您的模板")
   public static final String USE_CREATE_TEMPLATE_UI_INSTEAD_OF_IMPORT = "109";

   /**
	* 已经将上下文模板持续
	**/
   @RBEntry("已经将上下文模板持续")
   public static final String CONTEXT_TEMPLATE_ALREADY_PERSISTED = "110";

   /**
	* 无法找到下列上下文的原始容器: {0}
	**/
   @RBEntry("无法找到下列上下文的原始容器: {0}")
   public static final String COULD_NOT_FIND_ORGCONT_FOR_CONTEXT = "111";

   /**
	* 意外的文件夹类型
	**/
   @RBEntry("意外的文件夹类型")
   public static final String UNEXPECTED_FOLDER_TYPE = "112";

   /**
	* 无法将一个 XML 文件转换成带有该实用程序的 XML 文件
	**/
   @RBEntry("无法将一个 XML 文件转换成带有该实用程序的 XML 文件")
   public static final String CANT_CONVERT_XML_TO_XML = "113";

   /**
	* 注意:无法创建文件夹 {0}。\n\n您没有在域 {1} 内创建文件架的权限，请尝试另一个域或与您的管理员联系修改您的权限。
	**/
   @RBEntry("注意:无法创建文件夹 {0}。\n\n您没有在域 {1} 内创建文件架的权限，请尝试另一个域或与您的管理员联系修改您的权限。")
   public static final String FAILED_NESTED_FOLDER_DOMAIN_ACCESS = "114";

   /**
	* 注意:无法创建文件夹 {0}。\n\n输入的域 {1} 不是 {2} 的子域。请尝试另一个域。
	**/
   @RBEntry("注意:无法创建文件夹 {0}。\n\n输入的域 {1} 不是 {2} 的子域。请尝试另一个域。")
   public static final String FAILED_NESTED_FOLDER_NOT_SUBDOMAIN = "115";

   /**
	* 导入过程中无法解析父域名 {0}，因为它在容器 {1} 中不唯一。
	**/
   @RBEntry("导入过程中无法解析父域名 {0}，因为它在容器 {1} 中不唯一。")
   public static final String NON_UNIQUE_DOMAIN_NAME = "116";

   /**
	* 存在共享团队 {0}。导入失败。
	**/
   @RBEntry("存在共享团队 {0}。导入失败。")
   public static final String FOUND_IDENTICAL_SHAREDTEAM = "117";

   /**
	* 在试图创建容器之前，请从模板中移除共享团队 "{0}" 的所有参考。元素用法示例为: <SharedTeamDef>{0}</SharedTeamDef>, <parentDomain>/Default/{0}</parentDomain>。请查阅《Windchill 业务管理员指南》以了解如何应对特定情况。
	**/
   @RBEntry("在试图创建容器之前，请从模板中移除共享团队 \"{0}\" 的所有参考。元素用法示例为: <SharedTeamDef>{0}</SharedTeamDef>, <parentDomain>/Default/{0}</parentDomain>。请查阅《Windchill 业务管理员指南》以了解如何应对特定情况。")
   public static final String CANT_FIND_THE_REFERENCED_SHAREDTEAM = "118";

   /**
	* 没有共享团队与此容器关联。无法从文件导入共享团队定义。
	**/
   @RBEntry("没有共享团队与此容器关联。无法从文件导入共享团队定义。")
   public static final String NO_SHAREDTEAM_FOR_CONTAINER = "119";

   /**
	* 已成功导入所有对象。
	**/
   @RBEntry("已成功导入所有对象。")
   public static final String ALL_IMPORT_SUCCEEDED = "120";

   /**
	* 发生错误，未导入任何对象。
	**/
   @RBEntry("发生错误，未导入任何对象。")
   public static final String IMPORT_NONE_DUE_TO_ERROR = "121";

   /**
	* 未导入含有错误的对象。
	**/
   @RBEntry("未导入含有错误的对象。")
   public static final String IMPORT_SOME_DUE_TO_ERROR = "122";

   /**
	* ProjectLink 不支持导出不含关联部件的 CAD 文档
	**/
   @RBEntry("ProjectLink 不支持导出不含关联部件的 CAD 文档")
   public static final String CANT_EXPORT_CAD_DOC_STANDALONE = "123";

   /**
	* 未找到首选项定义 {0}
	**/
   @RBEntry("未找到首选项定义 {0}")
   public static final String PREFERENCE_DEFINITION_NOT_FOUND = "124";

   /**
	* 事务处理的开始标记和结束标记不符，标记 wt.load.oneTransactionBlock.tag.start 和 wt.load.oneTransactionBlock.tag.end 之间的程序块未生效。
	**/
   @RBEntry("事务处理的开始标记和结束标记不符，标记 wt.load.oneTransactionBlock.tag.start 和 wt.load.oneTransactionBlock.tag.end 之间的程序块未生效。")
   public static final String TRANSACTION_TAG_START_END_MISMATCH = "125";

   /**
	* 事务处理的开始标记或结束标记未定义，标记 wt.load.oneTransactionBlock.tag.start 和 wt.load.oneTransactionBlock.tag.end 之间的程序块未生效。
	**/
   @RBEntry("事务处理的开始标记或结束标记未定义，标记 wt.load.oneTransactionBlock.tag.start 和 wt.load.oneTransactionBlock.tag.end 之间的程序块未生效。")
   public static final String TRANSACTION_TAG_START_END_UNDEFINED = "126";

   /**
	* 加载文件错误。未找到开始标记 {0} 的结束标记
	**/
   @RBEntry("加载文件错误。未找到开始标记 {0} 的结束标记")
   public static final String NO_TRANSACTION_END_TAG = "127";

   /**
	* 此操作弹出的文件为无效文件。
	**/
   @RBEntry("此操作弹出的文件为无效文件。")
   public static final String INVALID_FILE = "128";

   /**
	* 名称为 {0} 的配置文件已存在。导入失败。
	**/
   @RBEntry("名称为 {0} 的配置文件已存在。导入失败。")
   public static final String FOUND_IDENTICAL_PROFILE = "129";

   /**
	* 无法针对类型 {0} 创建对象初始化规则。不允许使用容器类型。
	**/
   @RBEntry("无法针对类型 {0} 创建对象初始化规则。不允许使用容器类型。")
   public static final String CONTAINER_NOT_ALLOWED_FOR_OIR_OBJTYPE = "130";

   /**
	* 配置文件 {0} 在系统中不存在。跳过升级。
	**/
   @RBEntry("配置文件 {0} 在系统中不存在。跳过升级。")
   public static final String PROFILE_NOT_EXISTS_SKIP_UPGRADE = "131";
}
