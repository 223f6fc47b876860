/*
 * Simplified Chinese messages for the container-template resource bundle named by RBUUID. Each
 * public constant is a key, a numeric string from "10" to "490". The RBEntry annotation above each
 * key holds the localized text shown for that key. Placeholders {0}, {1} and {2} are filled from
 * the caller's arguments by index. The messages cover template import, lookup and persistence,
 * business XML and jar handling, and locating per-context helper classes.
 */
package wt.inf.template;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier matches RESOURCE in _MasterIteration and _WTContainerTemplateMasterReference. The
 * _zh_CN suffix follows the ResourceBundle naming for language zh and country CN.
 */
@RBUUID("wt.inf.template.templateResource")
public final class templateResource_zh_CN extends WTListResourceBundle {
   @RBEntry("无法导入至尚未持续化的容器。")
   public static final String CANT_IMPORT_INTO_UNPERSISTED_CONTAINER = "10";

   /**
    * The text says "{0} is not a subclass of {1}". Key "210" carries identical text.
    */
   @RBEntry("{0} 不是 {1} 的子类")
   public static final String UNSUPPORTED_TEMPLATE_TYPE = "20";

   @RBEntry("无法执行空的容器模板")
   public static final String CONTAINER_TEMPLATE_CANNOT_BE_NULL = "30";

   @RBEntry("一个模板已经被分配给容器 {0}")
   public static final String CONTAINER_ALREADY_HAS_A_TEMPLATE = "40";

   /**
    * Takes two arguments: {0} is the template and {1} is the container using it.
    */
   @RBEntry("模板 {0} 已由容器 {1} 使用，不能删除。")
   public static final String TEMPLATE_IN_USE = "50";

   @RBEntry("有一个以上的最新小版本，请与管理员联系")
   public static final String MORE_THAN_ONE_LATEST = "60";

   @RBEntry("无法自一个空定义获得模板")
   public static final String CANT_GET_TEMPLATE_FROM_NULL_DEFN = "70";

   @RBEntry("非法定义类:{0}")
   public static final String ILLEGAL_DEFN_CLASS = "80";

   @RBEntry("必需有一个非 null 模板参考")
   public static final String CANT_TAKE_NULL_TEMPLATE_REF = "90";

   @RBEntry("无法上载一个 null 请求")
   public static final String CANT_UPLOAD_NULL_BUSINESS_REQUEST = "100";

   @RBEntry("模板已有指定的业务 xml，请使用 updateBusinessXML 来合并 XML。")
   public static final String THIS_METHOD_WONT_CLOBBER_EXISTING_XML = "110";

   @RBEntry("{0} 已经持续化，不能再创建")
   public static final String TEMPLATE_ALREADY_PERSISTED = "120";

   @RBEntry("模板参考保留一个 null 模板实例")
   public static final String NULL_TEMPLATE_NON_NULL_TEMPLATE_REF = "130";

   @RBEntry("模板名称不能为 null")
   public static final String NAME_CANNOT_BE_NULL = "140";

   @RBEntry("目标容器类不能为 null")
   public static final String TARGET_CONTAINER_CLASS_CANNOT_BE_NULL = "150";

   /**
    * The text places {2}, the container, before {0}, the name, and {1}, the container class.
    * Because substitution is by index, the text order need not follow the argument order.
    */
   @RBEntry("在容器 {2} 内找到一个以上名为 {0}、容器类为 {1}  的模板，请与管理员联系")
   public static final String TOO_MANY_TEMPLATES_OF_NAME_AND_CONTCLASS_IN_CONTAINER_CONTACT_ADMIN = "160";

   @RBEntry("未找到带有 null 类对象的模板")
   public static final String CANNOT_FIND_TEMPLATE_WITHOUT_TARGET_CLASS = "170";

   /**
    * Carries the same text as key "70", under a different key.
    */
   @RBEntry("无法自一个空定义获得模板")
   public static final String CANNOT_GET_TEMPLATE_FROM_NULL_DEFINITION = "180";

   @RBEntry("未知容器定义类:{0}")
   public static final String UNSUPPORTED_TYPE_OF_DEFINITION = "190";

   @RBEntry("非法系统 xml 类别:{0}")
   public static final String ILLEGAL_SYSTEM_XML_CATEGORY = "200";

   @RBEntry("{0} 不是 {1} 的子类")
   public static final String CONTAINER_CLASS_NOT_A_VALID_CONTAINER = "210";

   @RBEntry("{0} 不在代码库内")
   public static final String CLASS_NOT_IN_CODEBASE = "220";

   @RBEntry("不支持 lookupspec 和 queryspec 的合并")
   public static final String MERGE_OF_QUERYSPEC_NOT_SUPPORTED = "230";

   @RBEntry("非法业务请求，必须指定编码")
   public static final String XML_REQUEST_NEEDS_ENCODING = "240";

   @RBEntry("BUSINESS_JAR 不是 ApplicationData 对象，请与管理员联系")
   public static final String BUSSINESS_JAR_NOT_APP_DATA = "250";

   @RBEntry("{0} 不在代码库内，请与管理员联系")
   public static final String DTD_NOT_FOUND = "260";

   @RBEntry("模板 {0} 的业务 XML")
   public static final String BUSS_JAR_CONTENT_DESCR = "270";

   @RBEntry("已添加业务 jar")
   public static final String BUSS_JAR_CHECKIN_COMMENT = "280";

   @RBEntry("WTContainer 的类名称是上下文模板的一个必需属性")
   public static final String CONTAINER_CLASSNAME_CANNOTBENULL = "290";

   @RBEntry("无法实际删除模板。")
   public static final String TEMPLATES_CANT_BE_PHYSICALLY_DELETED = "300";

   @RBEntry("父项容器不能为空")
   public static final String PARENT_CONTAINER_CANNOT_BE_NULL = "310";

   @RBEntry("一个容器参考指向一个 null 容器，请与管理员联系")
   public static final String NON_NULL_CONT_REF_POINTING_TO_A_NULL_CONTAINER = "320";

   @RBEntry("找到一个非持续性容器，请与管理员联系")
   public static final String NON_PERSISTENT_CONTAINER = "330";

   @RBEntry("模板区域设置不能为 null")
   public static final String LOCALE_CANNOT_BE_NULL = "340";

   @RBEntry("主数据没有小版本")
   public static final String MASTER_HAS_NO_ITERATIONS = "350";

   @RBEntry("无法更新一个检出模板的非工作副本")
   public static final String NON_WORKING_COPY_CANNOT_BE_UPDATED = "360";

   @RBEntry("无法操作一个为 null 的容器参考")
   public static final String CONTAINER_REF_CANNOT_BE_NULL = "370";

   /**
    * Keys "390" through "430" share one pattern, where {0} is the context class for which a helper
    * could not be found.
    */
   @RBEntry("无法找到上下文类 {0} 的生成者，请与管理员联系")
   public static final String UNABLE_TO_FIND_TEMPLATE_GENERATOR = "390";

   @RBEntry("无法找到上下文类 {0} 的复制者，请与管理员联络")
   public static final String UNABLE_TO_FIND_CONTAINER_COPIER = "400";

   @RBEntry("无法找到上下文类 {0} 的默认值应用者，请与管理员联络")
   public static final String UNABLE_TO_FIND_VALUES_DELEGATE = "410";

   @RBEntry("无法找到上下文类 {0} 的模板请求工厂，请与管理员联络")
   public static final String UNABLE_FIND_TEMPLATE_REQUEST_FACTORY = "420";

   @RBEntry("无法找到上下文类 {0} 的模板请求处理器工厂，请与管理员联络")
   public static final String UNABLE_TO_FIND_TMPL_REQ_PROCESSOR_FACTORY = "430";

   /**
    * {0} is the rejected context name and {1} is the list of characters not allowed.
    */
   @RBEntry("上下文名称 {0} 无法用于上下文副本。在上下文名称中不能包含下列字符:{1}")
   public static final String INVALID_CHARACTERS_IN_CONTEXT_COPY_NAME = "440";

   @RBEntry("在检出模板之前，不能替换 XML ")
   public static final String TEMPLATE_NEEDS_2_B_CHKED_OUT_TO_RPLC_XML = "450";

   /**
    * The text names the file it expects: an XML file with doctype NMLoader, tagged
    * csvCreateContainerTemplate.
    */
   @RBEntry("加载容器模板时传递了非法文件，所需要的是一个 doctype NMLoader 的 XML 文件，标记为 csvCreateContainerTemplate")
   public static final String ILLEGAL_LOAD_FILE = "460";

   /**
    * The whole entry is a file name pattern; for example, the argument "Basic" yields "Basic.zip".
    */
   @RBEntry("{0}.zip")
   public static final String BUSINESS_JAR_DOWNLOAD_NAME = "470";

   /**
    * The text says the template is using {0} rather than {1}, with {1} being the expected value.
    */
   @RBEntry("模板正在使用 {0}，而不是: {1}")
   public static final String INCORRECT_DTD_VALIDATION_MESSAGE = "480";

   @RBEntry("找不到文件: {0}")
   public static final String FILE_NOT_FOUND_MESSAGE = "490";
}
