/*
 * Simplified-Chinese message bundle for change management. Each constant is a lookup key whose
 * value is a numeric string, and its @RBEntry annotation holds the localized text returned for
 * that key. The @RBUUID annotation names the base bundle wt.change2.change2Resource, and the
 * _zh_CN suffix marks this class as that bundle's China-Chinese locale variant under Java's
 * resource-bundle naming. Callers use the constant names, but the key strings are what get
 * matched, so each value must stay unique within the bundle. Texts containing {n} take positional
 * arguments supplied with the key.
 */
package wt.change2;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class contains the externalized strings for the change2
 * package.
 **/
@RBUUID("wt.change2.change2Resource")
public final class change2Resource_zh_CN extends WTListResourceBundle {
   
    /**
     * Keys 0 to 2 reject invalid names for a new change request, change notice and change task, in
     * that order; the CR, CO and CA tags in these constant names follow the same order.
     */
    @RBEntry("新更改请求的名称无效")
    public static final String INVALID_CR_NAME  = "0";

    @RBEntry("新更改通告的名称无效")
    public static final String INVALID_CO_NAME  = "1";

    @RBEntry("新变更任务的名称无效")
    public static final String INVALID_CA_NAME  = "2";

    /**
     * Keys 3 to 6 report required change request fields left empty: name, description, complexity
     * and request type.
     */
    @RBEntry("必须提供更改请求的名称")
    public static final String NO_CR_NAME  = "3";

    @RBEntry("必须提供更改请求的说明")
    public static final String NO_CR_DESCRIPTION  = "4";
 
    @RBEntry("必须提供更改请求的复杂性")
    public static final String NO_CR_COMPLEXITY  = "5";
    
    @RBEntry("必须提供更改请求的更改请求类型")
    public static final String NO_CR_REQUESTTYPE  = "6";

    @RBEntry("必须提供更改通告的名称")
    public static final String NO_CO_NAME  = "7";    
    
    /**
     * CI constants carry problem report text and CINV constants carry change investigation text,
     * so keep the two tags apart when adding keys.
     */
    @RBEntry("必须提供问题报告的说明")
    public static final String NO_CI_DESCRIPTION  = "8";
       
    @RBEntry("必须提供更改调查的名称")
    public static final String NO_CINV_NAME  = "9";

    @RBEntry("必须提供任务的名称")
    public static final String NO_CA_NAME  = "10";

    @RBEntry("必须提供更改调查的说明")
    public static final String NO_CINV_DESCRIPTION  = "11";    
    
    /**
     * {0} takes the task name, and the backslash-escaped quotes print literal double quotes around
     * it.
     */
    @RBEntry("未找到任务 \"{0}\" 的更改通告。")
    public static final String NO_CO_FOR_CA  = "12";
    
    @RBEntry("不能在个人文件柜中创建此对象。")
    public static final String NOT_IN_SHARE_CABINET  = "13";
    
    /**
     * {0} is the working copy and {1} is the task it may not be associated with; key 15 uses the
     * same layout with a change notice as {1}.
     */
    @RBEntry("\"{0}\"是工作副本。它可能不与任务 \"{1}\" 关联。")
    public static final String IDENTIFIES_WORKING_ITEM  = "14";
    
    @RBEntry("\"{0}\"是工作副本。它可能不与更改通告 \"{1}\" 关联。")
    public static final String AFFECTS_WORKING_ITEM  = "15";
    
    @RBEntry("新问题报告的名称无效")
    public static final String INVALID_CI_NAME  = "16";

    @RBEntry("找不到问题报告 \"{0}\" 的更改请求。")
    public static final String NO_CR_FOR_CI  = "17";
    
    @RBEntry("必须提供问题报告的名称")
    public static final String NO_CI_NAME  = "18";
    
    @RBEntry("必须提供问题报告的请求")
    public static final String NO_CI_REQUESTER  = "19";
   
    @RBEntry("编辑")
    public static final String UPDATE  = "20";
   
    @RBEntry("新的分析活动的名称无效")
    public static final String INVALID_AA_NAME  = "21";
    
    @RBEntry("必须提供分析活动的名称")
    public static final String NO_AA_NAME  = "22"; 

    /**
     * Placeholders are matched by index, not by their place in the text. Here {2} comes first, so
     * for arguments ("x", "obj", "store") the message shows "store", then "x", then "obj".
     */
    @RBEntry("\"{2}\"中\"{0}\" (参数\"{1}\")的空值无效")
    public static final String NULL_ARGUMENT  = "23"; 
    
    @RBEntry("无法保存\"{0}\"。")
    public static final String STORE_ERROR = "24";
    
    @RBEntry("\"{0}\" 自变量为 \"{1}\" 对象，不是预期的 \"{2}\"")
    public static final String INVALID_DELEGATE_ARGUMENT_TYPE = "25";
    
    /**
     * {0} is a lifecycle that cannot be found, which blocks the save; the text points the user to
     * the lifecycles referenced in change2.properties.
     */
    @RBEntry("由于生命周期指定的, \"{0}\", 不存在，系统无法保存它。请您的 Windchill 系统管理员验证系统中可以找到 \"更改管理\" 属性文件 (change2.properties) 内参考的生命周期。")
    public static final String LIFECYCLE_ERROR = "26";
    
    @RBEntry("无法创建\"{1}\"和\"{2}\"之间的\"{0}\"链接。")
    public static final String LINK_ERROR = "27";
    
    /**
     * {0} names the object whose affected end items cannot change, either for lack of access or
     * because it is locked.
     */
    @RBEntry("无法向\"{0}\" 添加或从中移除受影响的成品，因为用户没有访问权或它已被锁定。")
    public static final String ILLEGAL_REVISES = "28";
    
    @RBEntry("\"{0}\"已检出。可能不能将它添加到活动\"{1}\"中。")
    public static final String LOCKED_FOR_STORE = "29";
    
    @RBEntry("\"{0}\"已检出。可能不能将它从活动\"{1}\"中删除。")
    public static final String LOCKED_FOR_DELETE = "30";
    
    @RBEntry("无法编辑 \"{0}\"，因为用户没有将它锁定。")
    public static final String CHANGE_ITEM_NOT_LOCKED = "31";
    
    /**
     * Keys 32 to 34 and 45 name the blocked object through {0}; keys 51 to 54 give the same
     * reasons with no argument.
     */
    @RBEntry("不允许删除 \"{0}\"，因为它受到任务的影响")
    public static final String CHANGEABLE_HAS_BEFORE_CA   = "32";

    @RBEntry("不允许删除 \"{0}\"，因为它已由任务更改")
    public static final String CHANGEABLE_HAS_AFTER_CA   = "33";
    
    @RBEntry("不允许删除\"{0}\"，因为它与分析活动有关")
    public static final String CHANGEABLE_HAS_AA    = "34";    

    @RBEntry("新更改调查的名称无效")
    public static final String INVALID_CINV_NAME  = "35";
    
    @RBEntry("新更改提议的名称无效")
    public static final String INVALID_CP_NAME  = "36";
    
    @RBEntry("必须提供更改提议的名称")
    public static final String NO_CP_NAME  = "37";

    @RBEntry("\"{0}\"已检出。可能不能从活动\"{1}\"中修改它。")
    public static final String LOCKED_FOR_MODIFY = "38";
    
    @RBEntry("问题最多可关联到一个更改请求")
    public static final String CI_ALLOWS_ONLY_ONE_CR  = "39";
    
    @RBEntry("缺少脚本调用所必需的参数")
    public static final String SCRIPT_PARMS_REQUIRED = "40";
    
    @RBEntry("必须提供更改通告的说明")
    public static final String NO_CO_DESCRIPTION  = "41";
    
    @RBEntry("必须提供任务的说明")
    public static final String NO_CA_DESCRIPTION  = "42";
    
    @RBEntry("必须提供更改提议的说明")
    public static final String NO_CP_DESCRIPTION  = "43";
    
    @RBEntry("必须提供分析活动的说明")
    public static final String NO_AA_DESCRIPTION  = "44";  
    
    @RBEntry("由于 \"{0}\" 与更改请求相关，所以不能删除它。")
    public static final String CHANGEABLE_HAS_CR    = "45";
   
    /**
     * The two newlines put the list passed as {0} below the heading, and the trailing spaces are
     * part of the returned text; key 47 carries the same content on one line.
     */
    @RBEntry("已经将下列问题报告与一个更改请求关联:\n\n{0}  ")
    public static final String PR_ALLOWS_ONLY_ONE_ECR_ADDITION   = "46";
   
    @RBEntry("下列问题报告已与一个更改请求关联: {0}  ")
    public static final String CI_ALLOWS_ONLY_ONE_ECR_ADDITION   = "47";
    
    /**
     * As in key 46, {0} receives the list of end items that were not added, placed after two
     * newlines.
     */
    @RBEntry("下列成品已受到问题报告的影响，未添加到:\n\n{0}")
    public static final String CMII_PR_END_ITEMS_ASSOCIATED    = "49";
    
    @RBEntry("下列成品已受到此更改请求的影响，未添加到:\n\n{0}")
    public static final String CMII_ECR_END_ITEMS_ASSOCIATED    = "50";
    
    @RBEntry("不能删除受更改任务影响的对象。")
    public static final String MO_CHANGEABLE_HAS_BEFORE_CA   = "51";

    @RBEntry("不能删除受更改任务更改的对象。")
    public static final String MO_CHANGEABLE_HAS_AFTER_CA = "52";
    
    @RBEntry("不能删除与分析活动关联的对象。")
    public static final String MO_CHANGEABLE_HAS_AA   = "53";
    
    @RBEntry("不能删除与更改请求关联的对象。")
    public static final String MO_CHANGEABLE_HAS_CR    = "54";

    /**
     * Full-width quotation marks are ordinary characters and need no escaping, unlike the ASCII
     * quotes used elsewhere.
     */
    @RBEntry("如果安装了 ProIntralink，则不允许创建“更改对象”")
    public static final String CANNOT_CREATE_CHANGEITEM_WITH_PROI_INSTALLED   = "55";
    
    /**
     * The leading space, like those in keys 73 and 74, is kept in the returned text.
     */
    @RBEntry(" 要添加的产品无效")
    public static final String INVALID_PRODUCT   = "56";
    
    @RBEntry("必须为超差提供名称")
    public static final String NO_VARIANCE_NAME  = "57";
    
    @RBEntry("新建超差的名称无效")
    public static final String INVALID_VARIANCE_NAME = "58";
    
    @RBEntry("必须为超差提供说明")
    public static final String NO_VARIANCE_DESCRIPTION = "59";
    
    @RBEntry("必须为超差提供类别")
    public static final String NO_VARIANCE_CATEGORY = "60";
    
    @RBEntry("“超差所有者”是必需的属性，必须为超差提供所有者属性")
    public static final String NO_VARIANCE_OWNER = "61";
    
    @RBEntry("“名称”是必需属性。")
    public static final String NO_NAME = "62";

    /**
     * {0} here is not wrapped in quotes, unlike most entries, so the argument appears bare.
     */
    @RBEntry("您没有更改 {0} 之内容的访问权限")
    public static final String NO_MODIFY_CONTENT_PERMISSION_ON_CHANGE = "63";

    @RBEntry("您无法编辑 {0}，因为与其相关的更改，您并不具有修改内容权限 ")
    public static final String NO_MODIFY_CONTENT_PERMISSION_ON_RELATEDCHANGE = "64";

    @RBEntry("不允许更改“成品”中的 \"{0}\"，因为它是更改的主题。")
    public static final String CANNOT_CHANGE_FROM_ENDITEM = "65";
    
    @RBEntry("不能删除“更改项”的非最新版本。")
    public static final String CANNOT_DELETE_NON_LATEST_CHANGE = "66";

    @RBEntry("不允许删除 {0}，因为它与更改相关")
    public static final String NO_DELETE_PERMISSION_SUPPORTINGMATERIAL = "67";
    
    /**
     * Keys 68 and 69 append the conflicting object after the colon through {0}; key 70 states the
     * same restriction with no argument.
     */
    @RBEntry("无法附加更改请求，因为此更改通告已附加到另一个具有多个更改通告的更改请求中: {0}")
    public static final String ECR_ATTACHED_INVALID = "68";
    
    @RBEntry("无法附加更改请求，原因是它已经附加于另一个具有多个更改请求的更改通告中:{0}")
    public static final String ECN_ATTACHED_INVALID = "69";
    
    @RBEntry("无法附加更改请求。不允许将具有多个更改通告的更改请求附加到具有多个更改请求的更改通告上。")
    public static final String MANY_ECNECR_ATTACHED_INVALID = "70";
    
    @RBEntry("您无法删除 {0}，因为它与问题报告或超差关联。")
    public static final String NO_DELETE_CHANGEABLE_WITH_PRREPORT = "71";
    
    @RBEntry("\"{0}\" 无法关联到 \"{1}\"，因为其中未包含产品或存储库。")
    public static final String INVALID_CHANGE_ASSOCIATION = "72";
    
    /**
     * {0} appears twice, so the first argument is substituted at both places and {1} takes the
     * second.
     */
    @RBEntry(" 无法获取 \"{0}\" 的容器来验证 {0} 与 {1} 的关联。")
    public static final String COULDNOT_VALIDATE_CONTAINER = "73";
    
    @RBEntry(" 已成功创建 \"{0}\" 到 \"{1}\" 的关联。")
    public static final String LOAD_IMPACTS_SUCCESS_MSG = "74";

    @RBEntry("未找到更改指令 \"{0}\" 。")
    public static final String CHANGE_DIRECTIVE_NOT_EXIST_MSG = "75";
    
    @RBEntry("未找到受影响的项 \"{0}\"。")
    public static final String IMPACTED_ITEM_NOT_EXIST_MSG = "76";
	
	@RBEntry("如果配置项的设计解决方案可以满足特定更改指令的更改操作，则不能删除该更改指令与配置项之间的关联。")
    public static final String REMOVEIMPACTS_ERROR = "77";

    @RBEntry("您不能删除与配置项关联的更改指令。")
    public static final String CD_CI_ASSOCIATION_ERROR = "78";

	@RBEntry("因为与更改请求关联，所以不能删除")
    public static final String CHANGE2_HAS_ANNOTATION = "79";

    @RBEntry("您无法编辑 {0}，因为对于与其相关的更改，您并不具有修改权限 ")
    public static final String NO_MODIFY_PERMISSION_ON_RELATEDCHANGE = "80";

    /**
     * Unlike most entries this is a short label rather than a sentence, and it takes no arguments.
     */
    @RBEntry("无上下文")
    public static final String NO_EFF_CONTEXT = "81";

    @RBEntry("不允许删除 {0}，因为它与更改任务相关联。")
    public static final String NO_DELETE_CHANGEABLE_WITH_HANGING_CHANGE = "82";

    /**
     * Keys 83 to 85 report a change request already tied to another problem or change order, or
     * one exceeding its single allowed change order.
     */
    @RBEntry("更改请求已关联到另一个现有问题")
    public static final String CHANGE_REQUEST_ALREADY_ASSOCIATED = "83";

    @RBEntry("更改请求已关联到另一个更改单")
    public static final String CHANGE_REQUEST_ALREADY_ADDRESSED = "84";

    @RBEntry("更改请求可以关联到至多一个更改单")
    public static final String ECR_ALLOWS_ONLY_ONE_CO = "85";
    
    @RBEntry("更改对象不支持一次性版本")
    public static final String ONE_OFF_VERSION_NOT_SUPPORTED = "86";

    /**
     * Key 87 is the argument-free counterpart of key 71; key 88 covers objects with unmerged
     * changes and likewise takes no argument.
     */
    @RBEntry("不能删除与问题报告或超差关联的对象。")
    public static final String MO_NO_DELETE_CHANGEABLE_WITH_PRREPORT = "87";

    @RBEntry("不能删除具有未合并更改的对象。")
    public static final String MO_NO_DELETE_CHANGEABLE_WITH_HANGING_CHANGE = "88";

}
