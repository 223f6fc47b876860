package wt.clients.lifecycle.administrator;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class provides localized text messages to the Life Cycle Administrator
 *
 */

@RBUUID("wt.clients.lifecycle.administrator.LifeCycleAdminRB")
public final class LifeCycleAdminRB_zh_CN extends WTListResourceBundle {

  /**
   * Separator ':'
   **/
  @RBEntry(":")
  @RBPseudo(false)
  public static final String COLON = "8";

  /**
   * Save As... button label
   **/
  @RBEntry("另存为...")
  public static final String SAVEAS_BUTTON = "9";

  /**
   * Cancel button label
   **/
  @RBEntry("取消")
  public static final String CANCEL_BUTTON = "10";

  /**
   * Organization
   **/
  @RBEntry("组织")
  public static final String ORGANIZATION = "120";

  /**
   * Context
   **/
  @RBEntry("上下文")
  public static final String CONTEXT = "121";  
  
  /**
   * Error text saying a checked-out template cannot be renamed. It pairs with
   * CANT_MOVE_CHECKEDOUT, which gives the same rule for moving. Its key "122" follows CONTEXT's
   * "121", even though it appears among the low-numbered button labels. The order of entries in
   * this file does not affect lookup, only the key strings do.
   */
  @RBEntry("不能重命名一个已检出模板。")
  public static final String CANT_RENAME_CHECKEDOUT = "122";
  
  /**
   * Clear button label
   **/
  @RBEntry("清除")
  public static final String CLEAR_BUTTON = "12";

  /**
   * Name
   **/
  @RBEntry("名称")
  public static final String NAME = "13";

  /**
   * Rename button label
   **/
  @RBEntry("重命名...")
  public static final String RENAME_BUTTON = "16";

  /**
   * Phase Process label
   **/
  @RBEntry("阶段进程:")
  public static final String PHASE_PROCESS_LABEL = "1";

  /**
   * Gate Process label
   **/
  @RBEntry("关口进程:")
  public static final String GATE_PROCESS_LABEL = "2";

  /**
   * Workflow Template Title
   *
   **/
  @RBEntry("选择进程模板")
  public static final String WORKFLOW_SEARCH_TITLE = "18";

  /**
   * Checkbox Label
   **/
  @RBEntry("已启用")
  public static final String CHECK_BOX_ENABLED = "19";

  /**
   * Checkbox label for making a template usable for routing. Its key "19a" is its own key and not
   * a variant of "19", which is CHECK_BOX_ENABLED. Keys are compared as whole strings, so changing
   * either one would point the code at a different entry. The key must stay the same as the entry
   * with the same key in the bundle named by RBUUID, because lookups use the key string, not the
   * constant name.
   */
  @RBEntry("可用于路由")
  public static final String CHECK_BOX_ROUTING = "19a";
  
  /**
   * Finding Templates text
   **/
  @RBEntry("找到生命周期...")
  public static final String FINDING_TEMPLATES = "20";

  /**
   * Latest Iteration
   **/
  @RBEntry("使用最新小版本")
  public static final String LATEST_ITERATION = "21";

  /**
   * New button lable
   **/
  @RBEntry("创建")
  public static final String NEW_BUTTON = "23";

  /**
   * View button label
   **/
  @RBEntry("查看    ")
  public static final String VIEW_BUTTON = "24";

  /**
   * Update button label
   **/
  @RBEntry("编辑")
  public static final String UPDATE_BUTTON = "25";

  /**
   * OK button label
   **/
  @RBEntry("确定")
  public static final String OK_BUTTON = "26";

  /**
   * Save button label
   **/
  @RBEntry("保存")
  public static final String SAVE_BUTTON = "27";

  /**
   * Close button label
   **/
  @RBEntry("关闭")
  public static final String CLOSE_BUTTON = "29";

  /**
   * Help button label
   **/
  @RBEntry("帮助")
  public static final String HELP_BUTTON = "30";

  /**
   * Create button label
   **/
  @RBEntry("新建")
  public static final String CREATE_BUTTON = "32";

  /**
   * Delete button label
   **/
  @RBEntry("删除")
  public static final String DELETE_BUTTON = "34";

  /**
   * New button label
   **/
  @RBEntry("新建")
  public static final String NEW = "35";

  /**
   * Edit button label
   **/
  @RBEntry("编辑")
  public static final String EDIT = "36";

  /**
   * Yes button label
   **/
  @RBEntry("是")
  public static final String YES_BUTTON = "37";

  /**
   * No button label
   **/
  @RBEntry("否")
  public static final String NO_BUTTON = "38";

  /**
   * Browse button label
   */
  @RBEntry("浏览...")
  public static final String BROWSE_BUTTON_LABEL = "4";

  /**
   * Checkout button label
   */
  @RBEntry("检出")
  public static final String CHECKOUT_BUTTON = "40";

  /**
   * Undo Checkout button label
   **/
  @RBEntry("撤消检出")
  public static final String UNDOCHECK_OUT_BUTTON = "41";

  /**
   * Checkin button label
   **/
  @RBEntry("检入")
  public static final String CHECKIN_BUTTON = "42";

  /**
   * Enable button label
   **/
  @RBEntry("启用")
  public static final String ENABLE_BUTTON = "43";

  /**
   * Disable button label
   **/
  @RBEntry("禁用")
  public static final String DISABLE_BUTTON = "44";

  /**
   * Iteration History button label
   **/
  @RBEntry("小版本历史记录")
  public static final String HISTORY_BUTTON = "45";
  
  /**
   * Import button label
   **/
  @RBEntry("导入...")
  public static final String IMPORT_BUTTON = "46";

  /**
   * Progress text shown while a file is being imported. Like the other in-progress texts here, it
   * ends in an ellipsis. Its key "46a" is grouped with IMPORT_BUTTON's "46" by prefix only. "46a",
   * "46b" and "46c" are three separate keys.
   */
  @RBEntry("正在导入文件...")
  public static final String IMPORT_PROGRESS = "46a";
  
  /**
   * Title for the file browsing dialog used by import. Its key "46b" belongs to the "46" import
   * group by naming only, and no other constant here uses it.
   */
  @RBEntry("浏览文件")
  public static final String FILE_DIALOG_TITLE = "46b";
  
  /**
   * Message shown when a template import fails. It sends the user to the detailed log instead of
   * giving the cause, and it takes no {0} argument, so no detail is substituted into it. Its key
   * "46c" must stay distinct from "46a" and "46b".
   */
  @RBEntry("导入模板失败。有关详细信息，请参见详细的日志。")
  public static final String IMPORT_ERROR = "46c";
  
  /**
   * Export button label
   **/
  @RBEntry("导出...")
  public static final String EXPORT_BUTTON = "47";
  
  /**
   * Message shown when a template export fails. Like IMPORT_ERROR, it points the user to the
   * detailed log and takes no arguments. Its key "47a" is grouped with EXPORT_BUTTON's "47" by
   * prefix only, and it is a separate entry from "47b", which is WRONG_FILE_ERROR.
   */
  @RBEntry("导出模板失败。有关详细信息，请参见详细信息日志。")
  public static final String EXPORT_ERROR = "47a";
  
  /**
   * Error shown when the chosen file has the wrong type. The text names exactly two allowed
   * extensions, .jar and .zip, with the colon directly before them. If the accepted file types
   * change, this text has to be updated to match. It has no {0} placeholder, so the text is shown
   * exactly as written.
   */
  @RBEntry("请输入或选择文件类型，类型只能为:.jar 或 .zip。")
  public static final String WRONG_FILE_ERROR = "47b";
  
  /**
   * Life Cycle Template label
   **/
  @RBEntry("生命周期:")
  public static final String LIFE_CYCLE_TEMPLATE_LABEL = "48";




  /**
   * Phase label
   **/
  @RBEntry("阶段")
  public static final String PHASE_LABEL = "49";



  /**
   * State label
   **/
  @RBEntry("*状态:")
  public static final String STATE_LABEL = "50";

  /**
   * Name label
   **/
  @RBEntry("*名称:")
  public static final String NAME_LABEL = "51";

  /**
   * Location label
   **/
  @RBEntry("*位置:")
  public static final String LOCATION_LABEL = "52";

  /**
   * Description label
   **/
  @RBEntry("说明:")
  public static final String DESCRIPTION_LABEL = "53";

  /**
   * Class label
   **/
  @RBEntry("*类:")
  public static final String CLASS_LABEL = "54";

  /**
   * Type label
   **/
  @RBEntry("* 类型:")
  public static final String TYPE_LABEL = "55";



  /**
   * Role Permission label
   **/
  @RBEntry("权限")
  public static final String ROLE_PERMISSIONS_LABEL = "57";



  /**
   * Criteria label
   **/
  @RBEntry("条件")
  public static final String CRITERIA_LABEL = "58";



  /**
   * Role label
   **/
  @RBEntry("*角色")
  public static final String ROLE_LABEL = "59";



  /**
   * Template label
   **/
  @RBEntry("*模板")
  public static final String TEMPLATE_LABEL = "60";



  /**
   * Properties Phase label
   **/
  @RBEntry("属性 - 阶段")
  public static final String PROPERTIES_PHASE_LABEL = "61";



  /**
   * Properties Life Cycle label
   **/
  @RBEntry("属性 - 生命周期")
  public static final String PROPERTIES_LIFE_CYCLE_LABEL = "62";



  /**
   * Read label
   **/
  @RBEntry("所有角色拥有读取权限")
  public static final String READ_LABEL = "63";



  /**
   * Progress Dialog Box Title
   **/
  @RBEntry("进度")
  public static final String PROGRESSTITLE = "64";



  /**
   * ' ' as a string
   **/
  @RBEntry(" ")
  public static final String SPACE = "66";



  /**
   * ' - ' as a string
   **/
  @RBEntry(" - ")
  @RBPseudo(false)
  public static final String DASH = "67";



  /**
   * Selector Label
   **/
  @RBEntry("版本系列:")
  public static final String SELECTOR_LABEL = "68";

  /*
   * Browse dialog box title
   */
  @RBEntry("选取工作流进程")
  public static final String BROWSE_WORKFLOW_DIALOG_TITLE = "3";


  /* Role Menu Property Constants */

  /**
   * Required checkbox string
   **/
  @RBEntry("是否必需?")
  public static final String REQUIRED_CHECKBOX = "71";
  
  /**
   * Create checkbox string
   **/
  @RBEntry("创建")
  public static final String CREATE_CHECKBOX = "72";
  
  /**
   * Read checkbox string
   **/
  @RBEntry("读取")
  public static final String READ_CHECKBOX = "73";
  
  /**
   * Modify checkbox string
   **/
  @RBEntry("修改")
  public static final String MODIFY_CHECKBOX = "74";

  /**
   * Delete checkbox string
   **/
  @RBEntry("删除")
  public static final String DELETE_CHECKBOX = "75";

  /**
   * Attach checkbox string
   **/
  @RBEntry("附加")
  public static final String ATTACH_CHECKBOX = "76";
  
  /**
   * Administration checkbox string
   **/
  @RBEntry("管理")
  public static final String ADMINISTRATIONCHECKBOX = "77";
   
  /**
   * If this is set full control role permissions radio button, 
   * then all the checkboxes will be checked and disabled.
   **/
  @RBEntry("完全控制 (全部)")
  public static final String ALL_RADIO_BUTTON = "78";

  /**
   * If this is set other role permissions radio button, then user can check which
   * rolepermissions he want to assign to role.
   **/
  @RBEntry("其他")
  public static final String OTHER_RADIO_BUTTON = "79";

  /** default full control role permissions radio button label */
  @RBEntry("基本")
  public static final String BASIC_RADIO_BUTTON = "790";

  /** advanced other role permissions radio button label */
  @RBEntry("高级")
  public static final String ADVANCED_RADIO_BUTTON = "791";


  /**
   * Column header in table for name of life cycle template
   **/
  @RBEntry("名称")
  public static final String COLUMN_NAME = "80";

  /**
   * Column header for multiple select dualist widget
   **/
  @RBEntry("已启用")
  public static final String COLUMN_ENABLED = "81";
  
  /**
   * Column header for multiple select dualist widget
   **/
  @RBEntry("文件柜")
  public static final String CABINET = "82";
  
  /**
   * Column header for the routing column. Its key "810" sits between the "81" and "82" column
   * entries by meaning only. As a string it is unrelated to "81", just as "790", "791" and "930"
   * are unrelated to "79" and "93". Renumbering it to "81" would clash with COLUMN_ENABLED.
   */
  @RBEntry("路由选择事件")
  public static final String COLUMN_ROUTING = "810";
  
  /**
   * Selected roles label
   **/
  @RBEntry("选定角色")
  public static final String SELECTED_ROLES_LABEL = "56";
  
  /**
   * Roles tab label 
   **/
  @RBEntry("角色")
  public static final String ROLESTAB = "83";

  /**
   * Access control tab label 
   **/
  @RBEntry("访问控制")
  public static final String ACCESS_CONTROL_TAB = "84";

  /**
   * Workflow tab label 
   **/
  @RBEntry("工作流")
  public static final String WORKFLOW_TAB = "85";

  /**
   * Promotion criteria tab label 
   **/
  @RBEntry("升级条件")
  public static final String PROMOTION_CRITERIA_TAB = "86";

 /**
   * transitions tab label 
   **/
  @RBEntry("转变")
  public static final String TRANSITIONS_TAB = "123";

  
  /**
   * notifiedVia String to format message 
   **/
  @RBEntry(" 将被通知使用 ")
  public static final String NOTIFIEDVIA = "87";

  /**
   * For displaying a field required to the user
   **/
  @RBEntry(" (必需的)")
  public static final String REQUIRED_STRING = "88";

// *******************Warning and Error Messages *************************************************************
  /**
   * One of the phases has no states defined in the life cycle.
   **/
  @RBEntry("必须为每一阶段提供一个状态。")
  public static final String NO_STATE = "89";

  /**
   * No phases are defined in the life cycle.
   **/
  @RBEntry("生命周期中必须有至少一个阶段。")
  public static final String NO_PHASE = "90";

  /**
   * No name is defined in the life cycle.
   **/
  @RBEntry("生命周期要求有一个名称。")
  public static final String NO_LIFECYCLE_NAME = "91";

  /**
   * Life cycle template cannot be found.
   **/
  @RBEntry("无法找到生命周期 ")
  public static final String LIFE_CYCLE_TEMPLATE_NOT_FOUND = "92";

  /**
   * Must specify a criteria.
   **/
  @RBEntry("您必须指定条件。")
  public static final String MUST_SPECIFY_CRITERIA = "93";

  /**
   * Confirm criteria deletion
   **/
  @RBEntry("确定要删除吗？")
  public static final String CONFIRM_CRITERIA_DELETION = "930";

  /**
   * Confirm deletion of all iterations of a life cycle
   **/
  @RBEntry("\"{0}\" 的所有小版本都将被删除。 继续删除 \"{0}\" 吗？")
  public static final String CONFIRM_DELETE_ITERATIONS = "17";

  /**
   *  Error message
   **/
  @RBEntry("错误")
  public static final String ERROR = "95";

  /**
   *  Click here to show life cycle properties only
   **/
  @RBEntry("单击此处来显示生命周期属性")
  public static final String CLICKHERE = "96";

  /**
   *  User attempts to delete a life cycle
   **/
  @RBEntry("不允许删除生命周期。")
  public static final String NO_DELETE = "97";

  /**
   *  User has no permission to update a life cycle
   **/
  @RBEntry("没有更新生命周期的权限。")
  public static final String NO_UPDATE = "98";

  /**
   *  User has no permission to create a life cycle
   **/
  @RBEntry("没有创建生命周期的权限。")
  public static final String NO_CREATE = "99";

  /**
   *  Life cycle not created in the system cabinet
   **/
  @RBEntry("生命周期必须在系统文件柜中创建。")
  public static final String NOT_SYSTEM = "100";

  /**
   *  User attempts to modify this life cycle
   **/
  @RBEntry("不允许修改此生命周期。")
  public static final String MODIFICATION_NOT_ALLOWED = "101";

  /**
   *  User attempts to modify this life cycle
   **/
  @RBEntry("您没有被授权修改此生命周期。")
  public static final String MODIFICATION_NOT_AUTHORIZED = "102";

  /**
   *  Selected life cycle no longer exists
   **/
  @RBEntry("选定生命周期不再存在。")
  public static final String OBJECT_DOES_NOT_EXIST = "103";
  
  /**
   *  title for update life cycle dialog
   **/
  @RBEntry("编辑生命周期")
  public static final String UPDATE_LIFE_CYCLE_TEMPLATE = "104";

  /**
   *  title for creat  life cycle dialog
   **/
  @RBEntry("创建生命周期")
  public static final String CREATE_LIFE_CYCLE_TEMPLATE = "105";

  /**
   *  title for view  life cycle dialog
   **/
  @RBEntry("查看生命周期")
  public static final String VIEW_LIFE_CYCLE_TEMPLATE = "106";

  /**
   *  title for create criteria dialog
   **/
  @RBEntry("新建条件")
  public static final String CREATE_CRITERIA = "107";

  /**
   *  title for update criteria dialog
   **/
  @RBEntry("编辑条件")
  public static final String UPDATE_CRITERIA = "108";
 
 /**
   *  participants for role so-and-so
   **/
  @RBEntry("参与者 ")
  public static final String PARTICIPANTS_FOR = "109";

/**
   *  images didn't show up in toolbar
   **/
  @RBEntry("无法找到工具栏图像。")
  public static final String NO_IMAGES = "110";

/**
   *  if saving life cycle
   **/
  @RBEntry("正在保存生命周期...")
  public static final String SAVING_LIFECYCLE = "111";

/**
   *  life cycle has been saved
   **/
  @RBEntry("已保存。")
  public static final String SAVED = "112";

  /**
   * Delete latest iteration button label
   **/
  @RBEntry("删除最新的小版本")
  public static final String ITERATION_BUTTON = "113";

  /**
   * Question for delete iteration Dialog Box.
   **/
  @RBEntry("确定要删除下列小版本 \"{0}\" 吗？")
  public static final String ITERATION_QUESTION = "114";

  /**
   * Workflow process used in the life cycle no longer exists
   **/
  @RBEntry("工作流进程 \"{0}\" 无法在此生命周期中使用，因为它已不存在。")
  public static final String INVALID_PROCESS = "7";

  /**
   * Default phase workflow process cannot be found
   **/
  @RBEntry("无法找到默认阶段工作流({0})。 或是此工作流没有在安装时创建，或是 wt.properties 中的属性\"wt.lifecycle.defaultPhaseProcess\" 不存在。  继续前需要解决此问题。")
  public static final String MISSING_DEFAULT_PHASE_PROCESS_TEMPLATE = "5";

  /**
   * Default gate workflow process cannot be found
   **/
  @RBEntry("无法找到默认关口工作流({0})。或是此工作流没有在安装时创建，或是 wt.properties 中的属性\"wt.lifecycle.defaultGateProcess\" 不存在。 继续前需要解决此问题。")
  public static final String MISSING_DEFAULT_GATE_PROCESS_TEMPLATE = "6";

  /**
   * Life Cycle Name Label
   **/
  @RBEntry("生命周期- ")
  public static final String LIFECYCLE_NAME_LABEL = "115";

  /**
   * UNSAVED
   **/
  @RBEntry("对进程{0}进行的更改尚未保存。保存这些更改吗？")
  public static final String UNSAVED = "116";

  /**
   * SAVE Changes
   **/
  @RBEntry("保存更改")
  public static final String SAVE_CHANGES = "117";

  /**
   * LifeCycle Administator
   **/
  @RBEntry("生命周期模板管理")
  public static final String LIFE_CYCLE_ADMINISTRATOR = "118";

  /**
   * Preference Label for LifeCycle Template
   **/
  @RBEntry("生命周期模板")
  public static final String LIFE_CYCLE_TEMPLATE = "LIFE_CYCLE_TEMPLATE";

  /**
   * Preference Label for Administration
   **/
  @RBEntry("管理")
  public static final String ADMINISTRATION = "ADMINISTRATION";

  /**
   * Preference Label for Life Cycles
   **/
  @RBEntry("生命周期")
  public static final String LIFE_CYCLES = "119";

  /**
   * NOTICE
   **/
  @RBEntry("通知")
  public static final String NOTICE = "130";

  /**
   * DIFFERENT STATES
   **/
  @RBEntry("生命周期状态必须唯一。请删除重复的状态。")
  public static final String UNIQUE_STATE_ERROR = "131";

  /**
   * Basic Life Cycle Must Choose Unique States
   **/
  @RBEntry("基本生命周期状态应唯一。请选取唯一的状态。")
  public static final String CHOOSE_STATE_UNIQUE_BASIC = "133";

  /**
   * Basic Life Cycle cannot be routable
   **/
  @RBEntry("一个基本生命周期 模板不能定义为路由。")
  public static final String NOT_ROUTE_BASIC = "134";

  /**
   * Move button Label
   **/
  @RBEntry("移动")
  public static final String MOVE_BUTTON = "135";

  /**
   * Checked out template cannot be moved
   **/
  @RBEntry("您不能移动一个已检出模板。")
  public static final String CANT_MOVE_CHECKEDOUT = "136";

  /**
   * Confirm move
   **/
  @RBEntry("确定要移动吗?")
  public static final String LIFECYCLE_MOVE_CONFIRMATION = "137";

  // In case of moving life cycle template, if there are two life cycle templates with same name, exception will display.

  @RBEntry("无法移动生命周期模板，因为已存在同名模板。")
  public static final String LIFECYCLE_ALREADY_EXIST = "138";

  /**
   * Attached workflow is not available in the target context
   **/
  @RBEntry("无法移动生命周期模板，因为所附工作流在目标上下文中不可用。")
  public static final String WORKFLOW_CONTEXT_ERROR = "139";

  /**
   * Confirm change to basic life cycle
   **/
  @RBEntry("选择“基本”将移除所有角色、访问权、工作流和条件。是否要继续?")
  public static final String CONFIRM_CHANGE_TO_BASIC_LIFECYCLE = "140";

  /**
   * Suggest changing to basic life cycle when no workflow is associated
   **/
  @RBEntry(" 没有与这个生命周期模板关联的工作流模板。是否要将此模板类型更改为基本类型以便取得更佳性能和可伸缩性?")
  public static final String PERFORMANCE_MESSAGE_CHANGE_TO_BASIC_LIFECYCLE = "141";

  /**
   * The value ends with a full stop followed by two spaces, and those spaces are part of the
   * returned text. Trimming them changes the string callers get back, so any text placed after
   * this message would lose its gap. The key "142" is the next one after "141", and no other
   * constant in this bundle uses it.
   */
  @RBEntry("输入的生命周期名称不是唯一的。  ")
  public static final String LCT_NOT_UNIQUE = "142";

  /**
   *  User attempts to delete iteration as latest iteration
   **/
  @RBEntry("确定要删除最新的小版本 \"{0}\" 吗?")
  public static final String DELETE_LATEST_ITERATION_QUESTION = "DELETE_LATEST_ITERATION_QUESTION";

}
