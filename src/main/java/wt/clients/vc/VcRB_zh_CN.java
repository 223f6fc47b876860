/*
 * Supplies Simplified Chinese text for the version-control client: each public constant is a
 * lookup key, and the RBEntry annotation above it carries the translated string returned for that
 * key. The RBUUID value ties this class to the base bundle name wt.clients.vc.VcRB, and the _zh_CN
 * suffix follows the Java ResourceBundle naming rule for the Chinese, China locale. Callers look
 * text up by the constant's value, not its field name, so a key must stay identical across every
 * locale variant of the bundle. Entries containing {0} or {1} are message patterns whose
 * placeholders are filled with arguments at format time.
 */
package wt.clients.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
    VC resource property file.
**/
@RBUUID("wt.clients.vc.VcRB")
public final class VcRB_zh_CN extends WTListResourceBundle {
   // These resources are labels and buttons.

   @RBEntry("正在检入:")
   public static final String PRIVATE_CONSTANT_0 = "checkingInLabel";

   @RBEntry("正在检出:")
   public static final String PRIVATE_CONSTANT_1 = "checkingOutLabel";

   /**
    * Label entries here end in a full-width colon, so a caller that appends its own separator
    * would show two.
    */
   @RBEntry("备注:")
   public static final String PRIVATE_CONSTANT_2 = "commentLabel";

   @RBEntry("位置:")
   public static final String PRIVATE_CONSTANT_3 = "locationLabel";

   @RBEntry("名称:")
   public static final String PRIVATE_CONSTANT_4 = "nameLabel";

   @RBEntry("类型:")
   public static final String PRIVATE_CONSTANT_5 = "typeLabel";

   @RBEntry("小版本历史记录")
   public static final String PRIVATE_CONSTANT_6 = "iterationHistoryOf";

   @RBEntry("所有版本")
   public static final String PRIVATE_CONSTANT_7 = "allVersionsOf";

   @RBEntry("视图:")
   public static final String PRIVATE_CONSTANT_8 = "viewLabel";

   @RBEntry("确定")
   public static final String PRIVATE_CONSTANT_9 = "okButton";

   @RBEntry("取消")
   public static final String PRIVATE_CONSTANT_10 = "cancelButton";

   @RBEntry("继续")
   public static final String PRIVATE_CONSTANT_11 = "continueButton";

   @RBEntry("帮助")
   public static final String PRIVATE_CONSTANT_12 = "helpButton";

   @RBEntry("查看")
   public static final String PRIVATE_CONSTANT_13 = "viewButton";

   @RBEntry("Windchill 浏览器")
   public static final String PRIVATE_CONSTANT_14 = "explorerButton";

   @RBEntry("关闭")
   public static final String PRIVATE_CONSTANT_15 = "closeButton";

   @RBEntry("不要下载")
   public static final String PRIVATE_CONSTANT_16 = "doNotDownloadButton";

   @RBEntry("不要上载")
   public static final String PRIVATE_CONSTANT_17 = "doNotUploadButton";

   @RBEntry("下载")
   public static final String PRIVATE_CONSTANT_18 = "downloadButton";

   @RBEntry("上载")
   public static final String PRIVATE_CONSTANT_19 = "uploadButton";

   @RBEntry("浏览")
   public static final String PRIVATE_CONSTANT_20 = "browseButton";

   @RBEntry("保持检出")
   public static final String PRIVATE_CONSTANT_21 = "keepCheckedOut";

   /**
    * SUBMIT_LABEL breaks the pattern of the surrounding labels: its key is the numeric string
    * "22", taken from the same numbered sequence as the messages below, which skip 22 for it, so
    * that number must not be given to another entry.
    */
   @RBEntry("提交")
   public static final String SUBMIT_LABEL = "22";

   /**
    * The ellipses and required entries hold symbols rather than words, yet they are still looked
    * up through the bundle, so this locale must define a value for these keys too.
    */
   @RBEntry("...")
   public static final String PRIVATE_CONSTANT_22 = "ellipses";

   @RBEntry("*")
   public static final String PRIVATE_CONSTANT_23 = "required";

   // These are titles for dialogs.

   @RBEntry("检入<{0}>")
   public static final String PRIVATE_CONSTANT_24 = "checkInObjTitle";

   @RBEntry("检入")
   public static final String PRIVATE_CONSTANT_25 = "checkInTitle";

   /**
    * Title patterns take the object's display text as {0}; with an object named Part1,
    * checkOutTitle formats to 检出<Part1>.
    */
   @RBEntry("检出<{0}>")
   public static final String PRIVATE_CONSTANT_26 = "checkOutTitle";

   @RBEntry("替换文件")
   public static final String PRIVATE_CONSTANT_27 = "replaceFilesTitle";

   @RBEntry("修订<{0}>")
   public static final String PRIVATE_CONSTANT_28 = "reviseTitle";

   /**
    * oneOffVersionTitle takes two arguments, so the caller must pass both; with only one,
    * MessageFormat leaves the literal {1} in the title.
    */
   @RBEntry("新建一次性版本<{0} {1}>")
   public static final String PRIVATE_CONSTANT_29 = "oneOffVersionTitle";

   @RBEntry("新建视图版本 <{0}>")
   public static final String PRIVATE_CONSTANT_30 = "newViewVersionTitle";

   @RBEntry("小版本历史记录<{0}>")
   public static final String PRIVATE_CONSTANT_31 = "iterationHistoryTitle";

   @RBEntry("<{0}> 的所有版本")
   public static final String PRIVATE_CONSTANT_32 = "allVersionsTitle";

   // These are column names or headers for a table of object attributes.

   @RBEntry("创建时间")
   public static final String PRIVATE_CONSTANT_33 = "Create Date";

   /**
    * Column header keys such as "Create Date" contain spaces and mixed case, so lookups must match
    * them exactly; a key like createDate would not be found.
    */
   @RBEntry("创建者")
   public static final String PRIVATE_CONSTANT_34 = "Created By";

   @RBEntry("标识")
   public static final String PRIVATE_CONSTANT_35 = "Identity";

   @RBEntry("小版本")
   public static final String PRIVATE_CONSTANT_36 = "Iteration";

   @RBEntry("上次修改时间")
   public static final String PRIVATE_CONSTANT_37 = "Last Modified Date";

   @RBEntry("团队")
   public static final String PRIVATE_CONSTANT_38 = "TeamTemplate";

   @RBEntry("状态")
   public static final String PRIVATE_CONSTANT_39 = "State";

   @RBEntry("版本")
   public static final String PRIVATE_CONSTANT_40 = "Version";

   // These are messages.

   @RBEntry("尚未指定存放原项的副本的 文件夹。在检出操作进行之前，必须给定 检出文件夹。")
   public static final String CHECKOUT_FOLDER_REQUIRED = "0";

   /**
    * Message keys are numeric strings starting at "0"; the Java field name exists only for code,
    * and the bundle is indexed by the string value.
    */
   @RBEntry("初始化本地化资源时出错:  ")
   public static final String RESOURCE_BUNDLE_ERROR = "1";

   @RBEntry("\"{0}\"不是属性\"{1}\"的有效值。")
   public static final String PROPERTY_VETO_EXCEPTION = "2";

   @RBEntry("当前尚未将 {0} 检出。")
   public static final String NOT_CHECKOUT_OWNER = "3";

   /**
    * Two placeholders: {0} is the object and {1} the user holding it, so arguments Doc1 and user1
    * give "Doc1"当前已被user1检出.
    */
   @RBEntry("\"{0}\"当前已被{1}检出")
   public static final String CHECKED_OUT_BY_OTHER = "4";

   @RBEntry("当前已将\"{0}\"检出。")
   public static final String ALREADY_CHECKED_OUT = "5";

   @RBEntry("您无权修订\"{0}\"。")
   public static final String REVISE_NOT_ALLOWED = "6";

   @RBEntry("\"{0}\"不能分配给视图。")
   public static final String NOT_VIEW_REVISABLE = "7";

   @RBEntry("\"{0}\"没有小版本历史记录。")
   public static final String NO_ITERATION_HISTORY = "8";

   @RBEntry("\"{0}\"没有版本历史记录。")
   public static final String NO_VERSION_HISTORY = "9";

   @RBEntry("没有可用备注。")
   public static final String NOTE_NOT_AVAILABLE = "10";

   @RBEntry("该小版本不可访问该版本。")
   public static final String VERSION_NOT_AVAILABLE = "11";

   /**
    * {0} appears twice; MessageFormat substitutes the same argument at both places, so one
    * argument is enough, as with NO_CHECKIN_FOLDER below.
    */
   @RBEntry("无法找到包含 \"{0}\" 的工作副本的文件夹，因为 \"{0}\" 没有被检出。")
   public static final String NO_CHECKOUT_FOLDER = "12";

   @RBEntry("该对象是一个工作副本。")
   public static final String WORKING_COPY = "13";

   @RBEntry("对象没有符合条件的视图。")
   public static final String NO_VIEWS = "14";

   @RBEntry("必须给定{0}的包含文件夹，才能将其检入。请选取存放{0}的文件夹。")
   public static final String NO_CHECKIN_FOLDER = "15";

   @RBEntry("{0} 版本")
   public static final String VERSIONS_OF = "16";

   @RBEntry("不能初始化类{0}")
   public static final String UNABLE_TO_INITIALIZE_CLASS = "17";

   @RBEntry("试图启动{0}的查看任务时，出现以下错误:{1}")
   public static final String INITIATE_VIEW_FAILED = "18";

   @RBEntry("该应用程序不支持查看{0}对象。")
   public static final String VIEW_NOT_AVAILABLE = "19";

   @RBEntry("位置字段包含以下错误:{0}")
   public static final String LOCATION_NOT_VALID = "20";

   @RBEntry("在设置团队时出现以下错误:{0}")
   public static final String TEAMTEMPLATE_NOT_SET = "21";

   @RBEntry("基线:")
   public static final String BASELINES_LABEL = "23";

   @RBEntry("比较")
   public static final String COMPARE_BUTTON = "24";

   @RBEntry("{0} 是 {1} 的工作副本。是否继续删除 {0}?")
   public static final String CONFIRM_DELETE_WORKING_COPY = "25";

   @RBEntry("{0}未被检入，因为主要内容的上载或存储过程中出现错误。")
   public static final String CHECKIN_NOT_COMPLETED = "26";

   @RBEntry("检入到:")
   public static final String CHECK_IN_TO_LABEL = "27";

   /**
    * This pattern only joins its two arguments with nothing between them, for example 浏览 and ...
    * give 浏览...; it adds no translated text of its own.
    */
   @RBEntry("{0}{1}")
   public static final String LABEL_AND_ELLIPSE = "28";

   // This is a message to verify that the user wants to proceed with
   // the Undo Checkout (UC) operation, even though UC will cause the
   // user to lose changes made since the object was checked out.
   // The text {0} represents the name of the object being checked out.

   @RBEntry("撤消对 \"{0}\" 的检出会丢失所有更改，确定要撤消吗？")
   public static final String VERIFY_UNDO_CHECKOUT = "29";

   /**
    * Keyed "30", distinct from the iterationHistoryOf label key; callers pick one by key, and this
    * one takes the object name as {0}.
    */
   @RBEntry("{0}的小版本历史记录")
   public static final String ITERATION_HISTORY_OF = "30";

   /**
    * Formats the first argument followed by the second in parentheses, so user1 and u1 give user1
    * (u1).
    */
   @RBEntry("{0} ({1})")
   public static final String DISPLAY_USER_NAME = "31";

   // This is a message to verify that the user wants to proceed with
   // the Undo Checkout (UC) operation, even though UC will cause the
   // user to lose changes made since the object was checked out.
   // The text {0} represents the name of the object being checked out.
   // The text {1} represents the user that has the object checked out.

   @RBEntry("{0} 正在被检出至{1}。撤消对 \"{0}\" 的检出会丢失所有更改，确定要撤消吗？")
   public static final String VERIFY_UNDO_CHECKOUT_NOT_OWNER = "32";

   @RBEntry("您没有检出{0} 。 当前{0}正在由by {1}检出。")
   public static final String NOT_CHECKOUT_OWNER_DISPLAY = "33";

   @RBEntry("检出者:")
   public static final String CHECKED_OUT_BY_LABEL = "34";

   /**
    * {0} is used twice and {1} names the user holding the checkout, so callers must pass at least
    * two arguments.
    */
   @RBEntry("您试图检入的 {0} 目前被 {1} 检出。确定要检入该 {0} 吗?")
   public static final String VERIFY_CHECKIN_NOT_OWNER = "35";

   @RBEntry("请不要再问我")
   public static final String DO_NOT_PROMPT_AGAIN_LABEL = "36";

   @RBEntry("对象是一个会话小版本")
   public static final String SESSION_ITERATION = "37";


   // message for if the iteratedinfo (object) is not revisable
   @RBEntry("无法修订对象 (该对象不是一个版本化对象)")
   public static final String NOT_REVISEABLE = "38";

   /**
    * NOT_REVISEABLE and NOT_VIEW_VERSIONABLE have no placeholders, unlike NOT_VIEW_REVISABLE keyed
    * "7", so they produce the same text whatever arguments are passed.
    */
   @RBEntry("对象不能是一个新视图版本 (它不是一个可管理视图)")
   public static final String NOT_VIEW_VERSIONABLE = "39";

   @RBEntry("您要修订 CAD 文档document {0} 的关联版次部件吗?")
   public static final String REVISE_PARTS_WITH_DOC_PROMPT = "40";

   @RBEntry("您要修订 {0} 的关联构建 CAD 文档吗?")
   public static final String REVISE_DOCS_WITH_PART_PROMPT = "41";

   /**
    * The last numbered key is "42"; a new message should take the next unused number so it cannot
    * collide with an existing key.
    */
   @RBEntry("无法修订 {0} ，因为它已被检出。")
   public static final String NO_REVISE_BECAUSE_CHECKED_OUT = "42";
}
