/*
 * Supplies Simplified Chinese text for the build messages, one constant per message. Each
 * constant's value is the lookup key, and its @RBEntry annotation carries the localized pattern
 * returned for that key. The @RBUUID on the class ties this bundle to the "wt.build.buildResource"
 * identifier, so callers refer to the constants rather than to the bare numeric keys. Patterns
 * hold positional placeholders such as {0} and {1}, which the caller fills by index. A localized
 * text must therefore keep every placeholder of the message it translates.
 */
package wt.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier is shared with the bundle's other language variants; a different value would
 * separate this locale from the keys that callers look up.
 */
@RBUUID("wt.build.buildResource")
public final class buildResource_zh_CN extends WTListResourceBundle {
   /**
    * Failure Action Messages
    **/
   @RBEntry("自变量 \"{0}\" 的值不能为空")
   public static final String NULL_ARGUMENT = "0";

   /**
    * {0} names the object that could not be built, so a caller passes exactly one argument.
    */
   @RBEntry("未构建对象。无法构建此对象: \"{0}\"。")
   public static final String NOTHING_TO_BUILD = "1";

   /**
    * {0} is the object for which the link was built, and the text tells the user to contact the
    * system administrator.
    */
   @RBEntry("违反唯一性:为 \"{0}\" 构建的链接必须有唯一的源标识。请与您的系统管理员联系。")
   public static final String SOURCE_IDENTIFICATION_MUST_BE_UNIQUE = "2";

   @RBEntry("必须为该链接提供标识符")
   public static final String MUST_PROVIDE_IDENTIFIER = "3";

   /**
    * Takes two arguments: {0} is the type that was actually passed as the build rule and {1} the
    * type it had to be.
    */
   @RBEntry("自变量 \"buildRule\" 无效: \"{0}\" 不是 \"{1}\" 类型")
   public static final String TFS_DELEGATE_INVALID_CLASS = "4";

   @RBEntry("无法更新或删除该链接，因为它归 EPM 构建所有。")
   public static final String BUILDABLE_LINK_INVALID_ACTION = "5";

   @RBEntry("对象 \"{0}\" 不是链接 \"{1}\" 的有效源对象")
   public static final String INVALID_SOURCE_CLASS = "6";

   @RBEntry("无法构建:您没有足够的权限")
   public static final String ACCESS_FAILURE = "7";

   @RBEntry("无法构建不是最新的小版本")
   public static final String NON_LATEST_ITERATION = "8";

   @RBEntry("没有为 \"{0}\" 实现 TargetsForSourcesDelegate。请与您的系统管理员联系。")
   public static final String TFS_DELEGATE_NOT_IMPLEMENTED = "9";

   /**
    * Takes three arguments in order: {0} is the argument's name, {1} the type of the object
    * received and {2} the type expected.
    */
   @RBEntry("\"{0}\" 自变量为 \"{1}\" 对象，不是预期的 \"{2}\"")
   public static final String INVALID_DELEGATE_ARGUMENT_TYPE = "10";

   @RBEntry("\"{0}\" 具有与之关联的规则。不能删除它")
   public static final String CAN_NOT_DELETE = "11";

   @RBEntry("目标在基线中: 无法在本机构建")
   public static final String BASELINEABLE_CAN_NOT_BE_BUILT_LOCALLY = "12";

   @RBEntry("该目标不在您的个人文件柜中: 它无法在本机构建")
   public static final String CABINETBASED_CAN_NOT_BE_BUILT_LOCALLY = "13";

   @RBEntry("您未锁定目标:它无法在本机构建")
   public static final String LOCKABLE_CAN_NOT_BE_BUILT_LOCALLY = "14";

   @RBEntry("该目标不属于您:它无法在本机构建")
   public static final String OWNABLE_CAN_NOT_BE_BUILT_LOCALLY = "15";

   @RBEntry("无法构建 \"{0}\": 它位于其他用户的个人文件柜内")
   public static final String CAN_NOT_BUILD_CABINET_BASED = "16";

   @RBEntry("无法构建 \"{0}\":它已被其他人锁定")
   public static final String CAN_NOT_BUILD_LOCKABLE = "17";

   @RBEntry("无法构建 \"{0}\":它为其他人所有")
   public static final String CAN_NOT_BUILD_OWNABLE = "18";

   @RBEntry("无法构建 \"{0}\":它是检出副本。只能构建检入版本或工作版本")
   public static final String CAN_NOT_BUILD_WORKABLE = "19";

   @RBEntry("BuildHistory 关联完全由此构建管理，不能手动创建、更新或删除")
   public static final String CAN_NOT_CHANGE_HISTORY = "20";

   /**
    * {1} is a count rendered as text, so arguments ("A", "2", "B") read as A having 2 links to B.
    */
   @RBEntry("无法构建 \"{0}\":它有 \"{1}\" 个与 \"{2}\" 的链接，构建中不能包含一个以上的链接")
   public static final String TOO_MANY_LINKS_TO_SUBSUME = "21";

   @RBEntry("无法更改名称或删除该位号，因为它属于 EPM 构建")
   public static final String BUILDABLE_OCCURRENCE_INVALID_ACTION = "23";

   /**
    * {0} appears twice in the pattern, and the same first argument fills both places.
    */
   @RBEntry("无法构建 \"{0}\":它已被检出至项目。\"{0}\" 具有带 \"{1}\" 的构建规则")
   public static final String CANNOT_BUILD_WORKABLE_CHECKEDOUT_TO_SANDBOX = "24";

   @RBEntry("无法在 \"{0}\"和 \"{1}\" 之间创建构建规则，因为 \"{0}\" 已有构建规则。")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK = "25";

   @RBEntry("无法构建 \"{0}\":它为其他人所有。\"{0}\" 具有带 \"{1}\" 的构建规则")
   public static final String CAN_NOT_BUILD_OWNABLE_TARGET = "26";

   @RBEntry("无法构建 \"{0}\":它是检出的副本。只能构建检入的版本或工作版本。\"{0}\" 具有带 \"{1}\" 的构建规则")
   public static final String CAN_NOT_BUILD_WORKABLE_TARGET = "27";

   @RBEntry("BuildSourceMaster 必须是 IBAHolder 类型对象。")
   public static final String BUILD_SOURCE_MASTER_MUST_BE_IBAHOLDER = "28";

   @RBEntry("BuildSourceMaster 必须是 Master 类型对象。")
   public static final String BUILD_SOURCE_MASTER_MUST_BE_MASTER = "29";

   @RBEntry("BuildTargetMaster 必须是 IBAHolder 类型对象。")
   public static final String BUILD_TARGET_MASTER_MUST_BE_IBAHOLDER = "30";

   @RBEntry("BuildTargetMaster 必须是 Master 类型对象。")
   public static final String BUILD_TARGET_MASTER_MUST_BE_MASTER = "31";

   @RBEntry("没有为给定的 BuildSourceMasters 找到 BuildRule。")
   public static final String NO_BUILD_RULE_FOR_BUILDSOURCEMASTER = "32";

   @RBEntry("没有为给定的 BuildTargetMasters 找到 BuildRule。")
   public static final String NO_BUILD_RULE_FOR_BUILDTARGETMASTER = "33";

   @RBEntry("无法构建 \"{0}\"，因为它们已被检出。只能构建检入的版本。")
   public static final String CAN_NOT_BUILD_CHECKED_OUT_COPY = "34";

   @RBEntry("无法构建 \"{0}\"，因为它们在个人文件夹中。只能构建在共享文件柜中的对象。")
   public static final String CAN_NOT_BUILD_IN_PERSONAL_FOLDER = "35";

   @RBEntry("无法构建 \"{0}\"，因为它们已被构建。对象只能被构建一次。")
   public static final String CAN_NOT_BUILD_ALREADY_BUILT = "36";

   /**
    * Reads as the use of {0} within {1}.
    */
   @RBEntry("无法删除或更改 \"{0}\" 在 \"{1}\" 中的使用。更改必须在关联的 CAD 文档中进行。")
   public static final String CANNOT_CHANGE_BUILDABLE_LINK = "37";

   /**
    * Mentions {1} before {0} in the sentence, but arguments are still passed in index order, so
    * only the wording differs from key "37".
    */
   @RBEntry("无法删除或更改 \"{1}\" 中的 \"{0}\"。更改必须在关联的 CAD 文档中进行。")
   public static final String CANNOT_CHANGE_BUILDABLE_OCCURRENCE = "38";

   /**
    * Unlike key "25", this pattern names only the source {0}, so one argument is enough.
    */
   @RBEntry("无法创建  \"{0}\" 的构建规则，因为 \"{0}\" 已有构建规则。")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_NOPERMISSION = "39";

   @RBEntry("无法检入，除非先检入修改后的部件/文档 \"{0}\" 更新关联。")
   public static final String CANNOT_CHECKIN_WITHOUT_ASSOCIATED_PART_DOC = "40";

   @RBEntry("无法撤消检出，除非更新部件/文档 \"{0}\" 的所有关联。")
   public static final String CANNOT_UNDOCHECKOUT_WITHOUT_ASSOCIATED_PART_DOC = "41";

   @RBEntry("\"{0}\" : 无法完成此操作，因为它不能与没有访问权限的部件构建关联。您必须获得该部件的访问权限，或者将其从数据库中删除。")
   public static final String CANNOT_BUILD_DONOT_HAVE_ACCESS_TO_PART = "42";

   @RBEntry("针对已检出/新源 \"{0}\"，无法创建历史记录。")
   public static final String CANNOT_CREATE_HISTORY_FOR_CHECKED_OUT_SOURCE = "43";

   @RBEntry("以下 CAD 文档未经验证或未在 CAD 工具中重新生成，因此无法构建其相关部件: \"{0}\"。")
   public static final String UNVERIFIED_SOURCES = "44";

   @RBEntry("由于其相关 CAD 文档未经验证或未在 CAD 工具中重新生成，因此未构建以下部件: \"{0}\"。")
   public static final String UNVERIFIED_SOURCES_FOR_TARGETS = "45";

   @RBEntry("目标 \"{0}\" 不属于您：它无法在本地构建")
   public static final String OWNABLE_WITH_ACCESS_CAN_NOT_BE_BUILT_LOCALLY = "46";

   /**
    * Uses four arguments: {0} and {1} are the two linked objects, {2} the model item and {3} the
    * object that already has a rule.
    */
   @RBEntry("无法在 \"{0}\" 和 \"{1}\" 之间为 \"{2}\" 创建构建规则，因为 \"{3}\" 已有构建规则。")
   public static final String CANNOT_CREATE_LINK_FOR_MODELITEM_IF_EXISTING_LINK = "47";

   @RBEntry("子文档 \"{0}\" 与部件 \"{1}\" 有多个映像类型关联 ")
   public static final String MULTIPLE_IMAGE_ASSOC_FOR_CHILD_DOC = "48";

   @RBEntry("对于模型项 \"{1}\"，子文档 \"{0}\" 与部件 \"{2}\" 有多个映像类型关联")
   public static final String MULTIPLE_IMAGE_ASSOC_FOR_MODEL_ITEM = "49";

   @RBEntry("无法构建。存在多个子文档/模型项的关联。")
   public static final String MULTIPLE_IMAGE_ASSOC_CHILDS = "50";

   @RBEntry("无法将已分配的选择构建到部件使用关系链接。该 CAD 文档结构大量使用这一子 \"{0}\" ，并且为子项各自分配了不同的选项选择。")
   public static final String INVALID_CHOICES_ON_MEMBER_LINK = "51";

   @RBEntry("\"{0}\" 是本机修改对象，无法构建。只能构建已检入版本。")
   public static final String CAN_NOT_BUILD_PRIVATE_CHECKED_OUT_COPY = "52";

   @RBEntry("无法为本机修改源 \"{0}\" 创建历史记录。")
   public static final String CANNOT_CREATE_HISTORY_FOR_PRIVATE_CHECKED_OUT_SOURCE = "53";

   /**
    * {2} is the object that {0} already has a build rule to, so the array holds three values.
    */
   @RBEntry("无法在 \"{0}\" 和 \"{1}\" 之间创建构建规则，因为 \"{0}\" 已经具有至 \"{2}\" 的构建规则。")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_DOC = "54";

   @RBEntry("无法为 \"{2}\" 在 \"{0}\" 和 \"{1}\" 之间创建构建规则，因为 \"{0}\" 已经具有至 \"{3}\" 的构建规则。")
   public static final String CANNOT_CREATE_LINK_FOR_MODELITEM_IF_EXISTING_LINK_DOC = "55";

   /**
    * {3} is written before {2} in the sentence; the argument array must still follow index order,
    * not reading order.
    */
   @RBEntry("无法在 \"{0}\" 和 \"{1}\" 之间创建构建规则，因为对于 \"{3}\"，\"{0}\" 已经具有至 \"{2}\" 的构建规则。")
   public static final String CANNOT_CREATE_LINK_FOR_DOC_IF_EXISTING_LINK_MI = "56";

   /**
    * The highest index is {4}, so a caller must supply five arguments, and {0} is filled in two
    * places.
    */
   @RBEntry("无法为 \"{2}\" 在 \"{0}\" 和 \"{1}\" 之间创建构建规则，因为对于 \"{4}\"，\"{0}\" 已经具有至 \"{3}\" 的构建规则。")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_MI = "57";

   @RBEntry("相关的部件和 CAD 文档不在同一上下文中，无法构建: \"{0}\"。")
   public static final String SOURCE_TARGET_IN_DIFFERENT_SOLUTION = "58";

   /**
    * {0} receives the objects left unbuilt as a single argument, shown after the colon.
    */
   @RBEntry("由于未找到构建关联，因此未构建以下对象: \"{0}\"。")
   public static final String NO_ASSOCIATION = "59";

   @RBEntry("部件与其相关 CAD 文档具有映像关联，未构建该部件: \"{0}\"。")
   public static final String IMAGES_NOT_BUILT = "60";

   /**
    * Like the two messages above, {0} carries the list of parts as one value, here the parts
    * skipped because they were already built.
    */
   @RBEntry("以下部件已构建，不再重新构建: \"{0}\"。")
   public static final String ALREADY_BUILT_NOT_BUILT = "61";

}
