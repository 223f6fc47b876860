/*
 * Supplies the Chinese (China) text for the wt.httpgw.httpgwResource bundle: each public constant
 * is a lookup key, and the RBEntry annotation above it holds the message returned for that key.
 */
package wt.httpgw;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The RBUUID value is the bundle's base name, which this locale class shares.
 */
@RBUUID("wt.httpgw.httpgwResource")
public final class httpgwResource_zh_CN extends WTListResourceBundle {
    @RBEntry("错误构建。预期\"q = \" qualityValue")
    public static final String CONSTRUCT_ERROR = "0";

    @RBEntry("请输入用户名和密码   ")
    public static final String PASSWORD_REALM_REQUEST = "1";

    @RBEntry("主机:")
    public static final String HOST = "2";

    @RBEntry("验证项目:")
    public static final String AUTHENTICATION_SCHEME = "3";

    @RBEntry("请输入用户名和密码 ")
    public static final String PASSWORD_SOCKS_REQUEST = "4";

    @RBEntry("SOCKS 服务器:")
    public static final String SERVER_HOST = "5";

    @RBEntry("验证方法:用户名 / 密码")
    public static final String AUTHENTICATION_METHOD = "6";

    @RBEntry("未启用\"HTTP 验证\"")
    public static final String HTTP_AUTH_NOT_ENABLED = "7";

    @RBEntry("HTTP 登录失败。")
    public static final String HTTP_LOGIN_FAILED = "8";

    @RBEntry("输入线流已消耗")
    public static final String INPUT_STREAM_CONSUMED = "9";

    /**
     * The braces are positional placeholders, filled from the message arguments in order: argument
     * 0, then 1, then 2.
     */
    @RBEntry("{0}:HTTP 响应 {1}，{2}")
    public static final String CONNECT_FAILED = "10";

    @RBEntry("拒绝访问")
    public static final String ACCESS_DENIED = "11";

    @RBEntry("提早输出流采集。")
    public static final String EARLY_OUTPUT_ACQUISITION = "12";

    @RBEntry("欢迎使用Windchill")
    public static final String FORM_WELCOME = "13";
    
    @RBEntry("无法检索服务器属性。")
    public static final String SERVER_PROPERTIES_ERROR = "14";
    
    @RBEntry("u8 是一个已被保留的参数名称。")
    public static final String U8_ENCODE_PARAMETER = "15";
    
    /**
     * Only argument 1 is shown, so a caller passing two arguments sees the second one; argument 0
     * is left out of the text.
     */
    @RBEntry("{1} 是一个无效的 URL 编码字符串")
    public static final String INVALID_ENCODE_STRING = "16";

    /**
     * From here on the key values are descriptive strings rather than numbers, and lookups use the
     * string value, not the PRIVATE_CONSTANT name.
     */
    @RBEntry("指定的\"请求URI \" 对于当前的\"请求 URI\"不是有效的。")
    public static final String PRIVATE_CONSTANT_0 = "URLFactory_invalidRequestURI";

    @RBEntry("指定的\"请求URI\" 不能设置一个为 null 的\"请求 URI\"。")
    public static final String PRIVATE_CONSTANT_1 = "URLFactory_nullRequestURI";

    @RBEntry("密码:")
    public static final String PRIVATE_CONSTANT_2 = "LPassword";

    @RBEntry("用户名:")
    public static final String PRIVATE_CONSTANT_3 = "LUsername";

    @RBEntry("取消")
    public static final String PRIVATE_CONSTANT_4 = "BLCancel";

    @RBEntry("清除")
    public static final String PRIVATE_CONSTANT_5 = "BLClear";

    @RBEntry("确定")
    public static final String PRIVATE_CONSTANT_6 = "BLOK";

    /**
     * The numeric keys continue at 17 after 16, so no numeric key is reused.
     */
    @RBEntry("领域:")
    public static final String REALM_VALUE = "17";
	
	@RBEntry("授权请求")
    public static final String PRIVATE_CONSTANT_7 = "AUTH_TITLE";
}
