/*
 * Supplies Simplified Chinese text for the errors, labels and task name used when objects, folders
 * and their versions are moved between contexts. Each public string constant's value is a lookup
 * key, and the RBEntry annotation above it holds the localized text for that key. Placeholders
 * such as {0} and {1} mark where arguments are inserted. The class has no fields beyond these
 * constants and no methods of its own.
 */
package wt.dataops.containermove;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier names the base bundle without the zh_CN suffix; the suffix in the class name
 * marks only the locale of these entries.
 */
@RBUUID("wt.dataops.containermove.containermoveResource")
public final class containermoveResource_zh_CN extends WTListResourceBundle {
    @RBEntry("有些选定对象与项目的上下文关联。无法移动项目中的对象。")
    public static final String SOURCE_PROJECT_CONTEXT = "0";

    @RBEntry("有些选定对象的目标文件夹在项目上下文中。无法将对象移动到项目上下文中。")
    public static final String DESTINATION_PROJECT_CONTEXT = "1";

    @RBEntry("属于组织 \"{0}\" 的对象正被移动到组织 \"{1}\"。不能在不同组织的上下文之间移动对象。")
    public static final String SOURCE_DESTINATION_DIFFERENT_ORGS = "2";

    @RBEntry("您没有必要权限，无法修改对象 {0} 的源文件夹。")
    public static final String SOURCE_FOLDER_NO_ACCESS = "3";

    @RBEntry("您没有必要权限，无法修改对象 {0} 的目标文件夹。")
    public static final String DESTINATION_FOLDER_NO_ACCESS = "4";

    /**
     * Keys are strings, not numbers, so "40001" through "40003" are keys distinct from "4" and
     * each needs its own entry; the {0} after the line break takes a list of object types.
     */
    @RBEntry("您没有在目标文件夹中创建这些对象类型的权限。\n{0}")
    public static final String DESTINATION_FOLDER_NO_CREATE_ACCESS = "40001";

    @RBEntry("您没有在所选生命周期和目标文件夹中创建这些对象类型的权限。\n{0}")
    public static final String DEST_FOLDER_NO_ACCESS_LC_STATE = "40002";

    @RBEntry("无法创建以下对象类型。相关联的生命周期模板在目标文件夹中无效。\n{0}")
    public static final String DEST_FOLDER_NO_ACCESS_LC_TEMPLATE = "40003";

    /**
     * These label keys use their own constant names as key values and take no arguments; they are
     * short fragments such as "Target:" rather than full sentences.
     */
    @RBEntry("目标:")
    public static final String TARGET_FOR_ERROR = "TARGET_FOR_ERROR";

    @RBEntry("模板:")
    public static final String TEMPLATE_FOR_ERROR = "TEMPLATE_FOR_ERROR";

    @RBEntry("状态:")
    public static final String STATE_FOR_ERROR = "STATE_FOR_ERROR";

    @RBEntry("产品 - ")
    public static final String PRODUCT_FOR_ERROR = "PRODUCT_FOR_ERROR";

    @RBEntry("存储库 - ")
    public static final String LIBRARY_FOR_ERROR = "LIBRARY_FOR_ERROR";

    /**
     * Unlike the product and library labels, this one has no space after the dash, so any appended
     * text follows it directly.
     */
    @RBEntry("组织 -")
    public static final String ORGANIZATION_FOR_ERROR = "ORGANIZATION_FOR_ERROR";

    /**
     * Argument 0 is the object and argument 1 the user holding the checkout; in the next entry
     * argument 1 is the project instead.
     */
    @RBEntry("对象 \"{0}\" 由 \"{1}\" 检出，不能被移动。")
    public static final String OBJECT_WIP_CHECKED_OUT = "5";
    
    @RBEntry("对象 \"{0}\" 已检出到项目 \"{1}\" ，不能被移动。")
    public static final String OBJECT_SANDBOX_CHECKED_OUT = "6";	
    
    @RBEntry("由于存在冲突，无法完成移动操作。")
    public static final String GENERAL_MOVE_CONFLICT_MESSAGE = "7";   
    
    @RBEntry("移动操作的对象类型非法。")
    public static final String ILLEGAL_OBJECT_TYPE = "8";

    @RBEntry("您不能移动这些对象，因为您没有必要的权限删除它们的一个或多个版本。")
    public static final String NO_DELETE_PERMISSION = "9";

    /**
     * Keys "90001" to "90003" sit beside the delete-permission key "9"; only the domain and
     * context variants end with a {0} list after a line break.
     */
    @RBEntry("您不能移动这些对象，因为您没有必要的权限修改它们的一个或多个版本。")
    public static final String NO_MODIFY_PERMISSION = "90001"; 
    
    @RBEntry("您不能移动这些对象，因为您没有为一个或多个版本更改域的权限。\n{0}")
    public static final String NO_CHANGE_DOMAIN_PERMISSION = "90002";
    
    @RBEntry("您不能移动这些对象，因为您没有为一个或多个版本更改上下文的权限。\n{0}")
    public static final String NO_CHANGE_CONTAINER_PERMISSION = "90003";

    @RBEntry("已指定目标上下文 \"{0}\"，但它并不存在。")
    public static final String DEST_CONTAINER_DOESNT_EXIST = "10";

    @RBEntry("目标文件夹路径 \"{0}\" 在上下文 \"{1}\" 中不存在。")
    public static final String DEST_CONTAINER_FOLDER_PATH_DOESNT_EXIST = "11";

    @RBEntry("尚未指定某些对象的目标上下文和文件夹。")
    public static final String NO_DESTINATION_FOLDER = "12";
    
    @RBEntry("对象:")
    public static final String OBJECTS_FOR_ERROR = "13";    
   

    @RBEntry("有些选定对象在个人文件柜中。在个人文件柜中的对象必须先检入，然后才能移动。")
    public static final String IN_PERSONAL_CABINET = "14";

    /**
     * Same text as VETO_FOLDER_CHANGE_MESSAGE under another key, so a wording change made to one
     * is not seen through the other.
     */
    @RBEntry("不允许在上下文之间移动已装入文件夹中的对象。")
    public static final String ILLEGAL_FOLDER_CHANGE_EVENT = "15";

    @RBEntry("对象 \"{0}\" 具有与本地上下文关联的生命周期模板 \"{1}\"。\n因此无法将该对象移动到新的上下文。")
    public static final String LOCAL_LIFECYCLE_TEMPLATE = "16";

    @RBEntry("移动对象")
    public static final String TASK_NAME = "17";

    @RBEntry("无法移动产品的主要成品。")
    public static final String OBJECT_IS_PRIMARY_ENDITEM = "18";

    @RBEntry("没有可移动的对象。")
    public static final String NO_OBJECTS_TO_MOVE = "19";

    @RBEntry("不允许在上下文之间移动已装入文件夹中的对象。")
    public static final String VETO_FOLDER_CHANGE_MESSAGE = "20";

    /**
     * The placeholders appear in reverse order in this sentence: argument 0 is still the object
     * type and argument 1 the context, wherever they fall in the text.
     */
    @RBEntry("上下文 \"{1}\"  中，针对类型 \"{0}\" 的对象，没有生命周期模板初始化规则。")
    public static final String NO_LIFECYCLE_INIT_RULE = "21";

    @RBEntry("选定上下文 \"{0}\" 不是有效的目标上下文。")
    public static final String WRONG_DESTINATION_CONTEXT = "22";

    @RBEntry("对象 \"{0}\" 已被要移动的项目共享。请先从目标项目中移除该共享。")
    public static final String WRONG_DESTINATION_PROJECT = "23";

    @RBEntry("对象 \"{0}\" 被检出或由 PDM 检出。")
    public static final String INELIGIBLE_OBJECTS = "24";

    @RBEntry("尚未为对象 \"{0}\" 指定目标位置。")
    public static final String NO_TARGET_LOCATION = "25";

    @RBEntry("目标上下文中不存在类型定义 \"{0}\" 。")
    public static final String TYPE_DEFINITION_DOES_NOT_EXISTS = "26";

    @RBEntry("目标上下文中已存在一个具有相同编号或文件名的对象。")
    public static final String UNIQUENESS = "27";

    @RBEntry("目标上下文中不存在对象 \"{0}\" 的生命周期模板。")
    public static final String LIFE_CYCLE_TEMPLATE_NOT_FOUND = "28";

    /**
     * Both arguments are quoted after the sentence rather than placed inside it.
     */
    @RBEntry("目标上下文团队中，不存在下列对象团队中定义的用户或角色。 \"{0}\" \"{1}\"")
    public static final String ROLE_OR_USER_DOES_NOT_EXISTS = "29";

    @RBEntry("目标上下文中不存在对象  \"{0}\" 的分类定义 。")
    public static final String CLASSIFICATION_DEFINITION_DOES_NOT_EXIST = "30";

    /**
     * As with the lifecycle rule entry, {1} is the object and {0} the workflow template, though
     * the object is named first.
     */
    @RBEntry("目标上下文中不存在对象 \"{1}\" 的工作流模板 \"{0}\" 。")
    public static final String WORKFLOW_TEMPLATE_NOT_FOUND = "31";

    @RBEntry("不能同时移动位于不同文件夹内的对象 \"{0}\" 的不同版本。")
    public static final String VERSIONS_LEFT_BEHIND = "32";

    @RBEntry("对于正在移动的文件夹，存在多个关联的域结构。您即可移动亦可复制域结构和访问控制策略。请选择一个要执行的操作。")
    public static final String MULTIPLE_DOMAIN_STRUCTURE_EXIST = "33";

    @RBEntry("您没有适当的授权，使在目标位置的对象 \"{0}\" 执行该操作。")
    public static final String SECURE_OPERATION = "34";

    @RBEntry("目标上下文中不存在对象 \"{0}\" 的分布目标。")
    public static final String ESITARGET_NOT_FOUND = "35";

    @RBEntry("子文件夹 \"{0}\" 也被选取，并将与父文件夹 \"{1}\" 一起移动。请为移动操作选取其中之一。")
    public static final String SUBFOLDER_IN_FOLDER_SEEDS = "36";

    @RBEntry("目标上下文中不存在可变属性定义 \"{0}\" 。")
    public static final String IBA_DEFINITION_DOES_NOT_EXISTS = "37";

    @RBEntry("对象和所关联的域处在不同的上下文中。")
    public static final String OBJECT_DOMAIN_IN_DIFFERENT_CONTEXT = "38";

    @RBEntry("\"{0}\": 对于正在移动的对象的所有版本，目标上下文必须相同。")
    public static final String VERSIONS_IN_DIFFERENT_CONTEXT = "39";
    
    @RBEntry("目标上下文中不存在对象 \"{0}\" 的团队模板。")
    public static final String TEAM_TEMPLATE_NOT_FOUND = "40";
    
    /**
     * Takes no arguments; the text reads as "secured information" in parentheses.
     */
    @RBEntry("(安全信息)")
    public static final String SECURED_INFORMATION = "41";
    
    @RBEntry("某些对象未移动。")
    public static final String NO_ALL_OBJECTS_TO_MOVE = "42";  
    
    /**
     * A new entry needs a key value not used above, because two constants with the same value
     * would refer to a single entry.
     */
    @RBEntry("对象的域路径在目标上下文中不存在。")
    public static final String SAME_DOMAIN_PATH_DOES_NOT_EXIST_IN_TARGET_CONTEXT = "43";
}
