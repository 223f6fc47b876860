package wt.login;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Ties this locale variant to the base bundle wt.login.loginResource; the keys below are the
 * string values "0" to "5", not the field names.
 */
@RBUUID("wt.login.loginResource")
public final class loginResource_zh_CN extends WTListResourceBundle
{
	/**
	The Windchill login screen title.
	**/
	@RBEntry("登录 Windchill")
	public static final String LOGIN_TO_WINDCHILL = "0";

	/**
	 * This string is used to prompt the user to enter credentials when the login screen appear.
	**/
	@RBEntry("输入凭证。")
	public static final String ENTER_CREDENTIALS = "1";

	/**
	 * This string is used to label the user name entry field.
	**/
	@RBEntry("用户名:")
	public static final String USER_NAME_LABEL = "2";

	/**
	 * This string is used to label the password entry field.
	**/
	@RBEntry("密码:")
	public static final String PASSWORD_LABEL ="3";

	/**
	 * This string is used for the Ok button.
	**/
	@RBEntry("确定")
	public static final String OK = "4";

	/**
	 * This string is used to notify the user that the login failed, and to prompt for credentials again.
	**/
	@RBEntry("登录失败。请重新输入凭据。")
	public static final String RE_ENTER_CREDENTIALS = "5";
}
