/*
 * Supplies Simplified Chinese message templates for the bundle
 * wt.introspection.introspectionResource, the name WTIntrospector passes as RESOURCE when raising
 * errors. Each constant is a lookup key, and its RBEntry annotation holds the template, whose {0},
 * {1} and {2} slots take the exception arguments in order.
 */
package wt.introspection;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class contains the localizable Strings.
 */
@RBUUID("wt.introspection.introspectionResource")
public final class introspectionResource_zh_CN extends WTListResourceBundle {

	@RBEntry("发生一个 SQL 错误。数据库系统消息如下:")
	public static final String SQL_ERROR = "1";

	@RBEntry("没有找到{1} 的 {0}列。")
	public static final String COLUMN_NOT_FOUND = "2";

	/**
	 * WTIntrospector fills {0} with the name stored in the loaded ClassInfo and {1} with the
	 * requested class name.
	 */
	@RBEntry("找到 ClassInfo，但它的 classname:\"{0}\"与\"{1}\"不匹配")
	public static final String NAME_MISMATCH = "3";

	@RBEntry("加载 {0} 的信息资源时失败。")
	public static final String LOAD_FAILURE = "4";

	@RBEntry("没有找到 {0}的信息资源。")
	public static final String INFO_NOT_FOUND = "8";
	
	/**
	 * Used when the model registry lists no matching simple class name under the requested
	 * package.
	 */
	@RBEntry("未在 modelRegistry.properties 中注册的类: {0}。")
	public static final String CLASS_NOT_REGISTERED = "9";
	
	@RBEntry("出现自省错误。系统消息如下:")
	public static final String ERROR = "6";
	
	@RBEntry("{0} 是要从{1}中减少的 VARCHAR 列，减少到数据库存储长度的最大值。")
	public static final String COLUMN_LENGTH = "7";

	@RBEntry("\"{0}\" 的值超过了上限 \"{1}\" 。")
	public static final String UPPER_LIMIT = "20";

	@RBEntry("\"{0}\" 值低于字符下限 \"{1}\" 。")
	public static final String LOWER_LIMIT = "21";

	@RBEntry("\"{0}\" 的值不能为空，因为它是\"必需\"属性。")
	public static final String REQUIRED_ATTRIBUTE = "22";

	@RBEntry("分配给\"{0}\"的值必须是类型\"{1}\"。")
	public static final String WRONG_TYPE = "35";

	@RBEntry("无法调用方法 {0}。")
	public static final String UNABLE_TO_INVOKE = "101";

	@RBEntry("无法创建对象 {0}。")
	public static final String UNABLE_TO_INSTANTIATE = "102";

	@RBEntry("{0} 过大。其字符数不能超过 {1}。请更改 {0} 并重试。")
	public static final String DESCRIPTION_CHARACTER_LIMIT = "103";

	/**
	 * Unlike the other keys, this key is its own name rather than a number.
	 */
	@RBEntry("为属性 {0} 指定的字符数超过字符上限 {1}。当前输入的字符数为 {2}。")
	public static final String LENGTH_EXCEED_MAX_LIMIT_CHARACTER = "LENGTH_EXCEED_MAX_LIMIT_CHARACTER";

}
