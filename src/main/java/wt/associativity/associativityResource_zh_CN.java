/*
 * Supplies the Simplified Chinese texts for the associativity message keys as a list resource
 * bundle. Each public constant's value is the lookup key, and the @RBEntry annotation above it
 * carries the localized text. The placeholders {0}, {1} and {2} are filled in order from the
 * arguments supplied when the message is built. The texts cover equivalence-link rules, splitting
 * of part usage links, consumption links and view deletion.
 */
package wt.associativity;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.associativity.associativityResource")
public final class associativityResource_zh_CN extends WTListResourceBundle {
	/**
	 * Keys are decimal strings counted up from "0", and each must be unique within the bundle
	 * because it alone selects the entry.
	 */
	@RBEntry("路径 {0} 和 {1} 无对等上下文")
	public static final String PATH_WITHOUT_COMMON_CONSUMABLE = "0";

	@RBEntry("禁止创建 {0} 的对等链接")
	public static final String EQUIVALENCE_CREATION_PROHIBITED = "1";

	@RBEntry("禁止删除 {0} 的对等链接")
	public static final String EQUIVALENCE_DELETION_PROHIBITED = "2";

	@RBEntry("禁止修改 {0} 的对等链接")
	public static final String EQUIVALENCE_MODIFICATION_PROHIBITED = "3";

	@RBEntry("对等链接必须具有下游上下文才能创建")
	public static final String EQUIVALENCE_MUST_HAVE_DOWNSTREAM_CONTEXT = "4";

	@RBEntry("对等链接必须具有上游上下文才能创建")
	public static final String EQUIVALENCE_MUST_HAVE_UPSTREAM_CONTEXT = "5";

	@RBEntry("如果下游上下文等于上游上下文，则该部件不能与其自身对等。无法为此链接 {0} 创建任何对等链接。")
	public static final String EQUIVALENCE_DOWNSTREAM_AND_UPSTREAM_CONTEXT_MUST_BE_DIFFERENT = "6";

	@RBEntry("已设置与该组件的这种对等关联 {0}")
	public static final String EQUIVALENCE_LINK_ALREADY_EXISTS = "7";

	@RBEntry("没有支持此具体值链接 {0} -> {1} 的对等链接；因此不能创建它。")
	public static final String CONSUMPTION_MUST_HAVE_UNDERLYING_EQUIVALENCE_LINK = "8";

	@RBEntry("上游上下文 {0} 不能是下游上下文 {1} 的子代视图；因此，不能创建链接 {2}。")
	public static final String EQUIVALENCE_LINK_UPSTREAM_CONTEXT_CANT_BE_DESCENDANT_OF_DOWNSTREAM_CONTEXT = "9";

	@RBEntry("{0} 必须检出才能拆分部件使用关系。")
	public static final String PARENT_PART_MUST_BE_CHECKED_OUT = "10";

	/**
	 * Although the key name speaks only of negative quantities, the text rejects zero as well as
	 * negative values.
	 */
	@RBEntry("要保留当前部件使用关系的数量不能小于或等于零。")
	public static final String SPLIT_USAGE_LINK_QUANTITY_CANNOT_BE_NEGATIVE = "11";

	@RBEntry("要保留选定部件使用关系的数量不能大于或等于当前部件使用关系的数量。")
	public static final String SPLIT_USAGE_LINK_QUANTITY_CANNOT_BE_GREATER = "12";

	@RBEntry("单位设置为每个时，要保留当前部件使用关系的数量不能有小数值。")
	public static final String SPLIT_USAGE_LINK_QUANTITY_CANNOT_BE_DECIMAL = "13";

	@RBEntry("未提供要拆分的部件使用关系。")
	public static final String MISSING_PART_USAGE_LINK = "14";

	@RBEntry("要保留的具体值不在所提供的部件使用关系中。")
	public static final String OCCURRENCE_OF_ANOTHER_PART_USAGE_LINK = "15";

	@RBEntry("部件 [{0},{1}] 的上游具体值在下游 BOM 中已耗用。要继续并再次使用它吗?")
	public static final String SAME_OCCURRENCE_LINK_WARNING = "16";

	@RBEntry("所有选定对象之间的对等链接均已设置。")
	public static final String ALL_EQUIVALENCE_LINK_EXISTS ="17";
	@RBEntry("无法更新对等链接。选定部件的备用 BOM {0} 已由另一个用户检出，必须先将其检入，更改才能传播到所有备用 BOM。 ")
	public static final String ALTERNATE_BOM_CHECKED_OUT_BY_ANOTHER_USER_PROPAGATION_MESSAGE = "18";
	
	@RBEntry("在创建/维护耗用链接时出错。原因可能是在路径中使用了不允许出现的单位。")
	public static final String CONSUMPTION_LINK_CREATE_FAILED_AS_OCCURRENCES_COULD_NOT_BE_PERSISTED_MESSAGE = "19";

	@RBEntry("无法解析具体值路径的使用路径。原因可能是展开条件有错误。")
	public static final String UNABLE_TO_RESOLVE_USAGE_PATH_TO_OCCURRENCE_PATH_INVALID_EC = "20";
	
	@RBEntry("版本独立于视图，无法对其创建分支")
	public static final String CAN_NOT_BRANCH_INDEPENDENT = "21";
	
	/**
	 * Unlike the numbered keys, this key equals its constant name, and the escaped quotes put
	 * literal quote marks around the view name in the text.
	 */
	@RBEntry("不能删除视图 \"{0}\" ，因为已向其分配对等链接。")
	public static final String VIEW_IN_USE_BY_EQUIVALENCE_LINKS = "VIEW_IN_USE_BY_EQUIVALENCE_LINKS";

}
