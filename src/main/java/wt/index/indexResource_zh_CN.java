/*
 * Simplified Chinese message bundle for the wt.index resource named by RBUUID. Each constant's
 * value is only a lookup key such as "0", while the RBEntry annotation holds the text. Numbered
 * markers like {0} are filled by arguments in index order.
 */
package wt.index;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The resource bundle for wt.index
 **/
@RBUUID("wt.index.indexResource")
public final class indexResource_zh_CN extends WTListResourceBundle {
	/**
	 * The escaped quotes put literal quotation marks around the operation name in {0}.
	 */
	@RBEntry("操作:\"{0}\"失败。")
	public static final String OPERATION_FAILED = "0";

	@RBEntry("无法创建索引策略列表:错误参数。")
	public static final String BAD_LIST_SELECTOR = "1";

	@RBEntry("无法创建索引策略规则:错误参数。")
	public static final String BAD_RULE_SELECTOR = "2";

	@RBEntry("无法将条目排队:没有管理员用户。")
	public static final String MISSING_ADMINISTRATOR = "3";

	@RBEntry("未找到索引队列。")
	public static final String MISSING_QUEUE = "4";

	@RBEntry("无法读取索引策略 (可能是缺少授权)。")
	public static final String MISSING_POLICY = "5";

	@RBEntry("无法刷新对象")
	public static final String PROBLEM_REFRESHING_OBJ = "6";

	@RBEntry("试图初始化索引访问器出错")
	public static final String BAD_IDX_ACCESS = "7";

	@RBEntry("索引{0}失败")
	public static final String INDEX_FAILURE = "9";

	@RBEntry("无法为具有名称 {0} 的集合获取索引器")
	public static final String CANNOT_GET_INDEX = "10";

	@RBEntry("不支持操作{0}")
	public static final String OP_NOT_SUPPORTED = "11";

	@RBEntry("集合 {0} 不存在")
	public static final String COL_DOES_NOT_EXIST = "12";

	@RBEntry("需要指定要使用的索引")
	public static final String INDEX_OBJ_IS_NULL = "13";

	@RBEntry("需要指定要索引的对象")
	public static final String OBJ_IS_NULL = "14";

	@RBEntry("已通过的对象不可索引")
	public static final String OBJ_NOT_INDEXABLE = "15";

	@RBEntry("已禁用承担者{0}")
	public static final String PRINCIPAL_DISABLED = "16";

	/**
	 * Expects four arguments: {0} domain, {1} type, {2} state and {3} collection.
	 */
	@RBEntry("已经定义了一个域的索引规则: \"{0}\", 类型: \"{1}\", 状态: \"{2}\", 集合: \"{3}\"。")
	public static final String RULE_ALREADY_EXISTS = "17";

	@RBEntry("与 RetrievalWare 通信时出错。请通知您的管理员发生此错误的时间和当时执行的操作。")
	public static final String RWARE_ERROR = "18";
	
	/**
	 * {1} appears before {0} in the text, yet argument 0 is still the translated-text attribute
	 * and argument 1 the source attribute.
	 */
	@RBEntry("错误: 不能将分类约束添加到 \"{1}\"，因为它是翻译文本属性 \"{0}\" 的源文本属性。")
	public static final String CLASSIFICATION_CONSTRAINT_ERROR = "19";
	
	/**
	 * Uses the same argument meanings as the previous entry, with {0} the translated-text
	 * attribute and {1} the source attribute, here shown in index order.
	 */
	@RBEntry("错误: 翻译文本属性 \"{0}\" 不能使用源属性 \"{1}\"，因为它具有分类约束。")
	public static final String TRANSLATED_TEXT_ATTRIBUTE_ERROR = "20";
}
