/*
 * Supplies the Simplified Chinese text for the login client's status messages, button labels and
 * field labels. Each public constant is a lookup key, and its @RBEntry annotation holds the text
 * the WTListResourceBundle base serves for that key.
 */
package wt.clients.login;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.login.LoginRB")
public final class LoginRB_zh_CN extends WTListResourceBundle {
   @RBEntry("登录失败")
   public static final String LOGIN_FAILED = "3";

   @RBEntry("登录失败 -- Web ID 未知")
   public static final String WEB_AUTH_FAILED = "4";

   @RBEntry("登录失败 -- 未知 Windchill 用户")
   public static final String WINDCHILL_AUTH_FAILED = "5";

   @RBEntry("正在验证...")
   public static final String AUTHENTICATING = "6";

   @RBEntry("验证成功")
   public static final String COMPLETED = "8";

   @RBEntry("重新验证")
   public static final String RE_AUTHENTICATE = "9";

   /**
    * The trailing spaces in this label and the ones after it are part of the stored text.
    */
   @RBEntry("状况: ")
   public static final String STATUS = "10";

   @RBEntry("WEB ID:  ")
   public static final String AUTH_USER = "11";

   @RBEntry("用户 ID: ")
   public static final String USER = "12";

   @RBEntry("登录 ")
   public static final String TITLE = "13";
}
