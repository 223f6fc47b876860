/*
 * Simplified Chinese (zh_CN) texts for the enterprise adapter resource bundle named in @RBUUID.
 * Each annotated constant pairs a message key, one of the strings "0" through "9", with its
 * localized text. The {0} and {1} markers are positional arguments filled in when the message is
 * formatted, so every translation keeps the same placeholders as its key's other locales.
 */
package wt.adapter.enterprise;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.adapter.enterprise.enterpriseResource")
public final class enterpriseResource_zh_CN extends WTListResourceBundle {
   @RBEntry("必须提供\"object_ref\" webject 参数或者 \"class\" 和 \"where\" 参数。")
   public static final String NO_TARGET_OBJECT_PARAMETERS = "0";

   @RBEntry("\"{0}\"和\"{1}\" webject参数不能同时提供。")
   public static final String NOT_BOTH_PARAMETERS = "1";

   @RBEntry("使用搜索条件\"{1}\"无法唯一标识带有类\"{0}\"的目标对象。")
   public static final String TARGET_OBJECT_NOT_UNIQUE = "2";

   @RBEntry("使用搜索条件\"{1}\"无法找到带有类\"{0}\"的目标对象。")
   public static final String TARGET_OBJECT_NOT_FOUND = "3";

   @RBEntry("{0}未检出。")
   public static final String OBJECT_NOT_CHECKED_OUT = "4";

   @RBEntry("{0} 不是内容载体。")
   public static final String OBJECT_NOT_CONTENT_HOLDER = "5";

   @RBEntry("未提供文件{0}的文件内容。")
   public static final String NO_FILE_DATA = "6";

   @RBEntry("已向{0}成功添加了内容。")
   public static final String ADD_CONTENT_SUCCESS = "7";

   @RBEntry("不允许检出 {0}。")
   public static final String CHECKOUT_NOT_ALLOWED = "8";

   @RBEntry("{0}已被成功检入。")
   public static final String CHECKIN_SUCCESS = "9";
}
