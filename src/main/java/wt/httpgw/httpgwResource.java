package wt.httpgw;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.httpgw.httpgwResource")
public final class httpgwResource extends WTListResourceBundle {
    @RBEntry("Construction error. Expected \"q=\" qualityValue")
    public static final String CONSTRUCT_ERROR = "0";

    @RBEntry("Enter user name and password for")
    public static final String PASSWORD_REALM_REQUEST = "1";

    @RBEntry("Host:")
    public static final String HOST = "2";

    @RBEntry("Authentication scheme:")
    public static final String AUTHENTICATION_SCHEME = "3";

    @RBEntry("Enter user name and password for")
    public static final String PASSWORD_SOCKS_REQUEST = "4";

    @RBEntry("SOCKS server:")
    public static final String SERVER_HOST = "5";

    @RBEntry("Authentication method: user name / password")
    public static final String AUTHENTICATION_METHOD = "6";

    @RBEntry("HTTP authentication is not enabled")
    public static final String HTTP_AUTH_NOT_ENABLED = "7";

    @RBEntry("HTTP login failed.")
    public static final String HTTP_LOGIN_FAILED = "8";

    @RBEntry("The input stream has been consumed")
    public static final String INPUT_STREAM_CONSUMED = "9";

    @RBEntry("{0}: HTTP response {1}, {2}")
    public static final String CONNECT_FAILED = "10";

    @RBEntry("Access denied")
    public static final String ACCESS_DENIED = "11";

    @RBEntry("Output stream acquired too early.")
    public static final String EARLY_OUTPUT_ACQUISITION = "12";

    @RBEntry("Welcome")
    public static final String FORM_WELCOME = "13";

    @RBEntry("Unable to retrieve the server properties.")
    public static final String SERVER_PROPERTIES_ERROR = "14";

    @RBEntry("u8 is a reserved parameter name.")
    public static final String U8_ENCODE_PARAMETER = "15";

    @RBEntry("{1} is not a valid URL encoded string")
    public static final String INVALID_ENCODE_STRING = "16";

    @RBEntry("The given request URI is not valid for the current request URI.")
    public static final String PRIVATE_CONSTANT_0 = "URLFactory_invalidRequestURI";

    @RBEntry("The given request URI cannot set a null request URI.")
    public static final String PRIVATE_CONSTANT_1 = "URLFactory_nullRequestURI";

    @RBEntry("Password:")
    public static final String PRIVATE_CONSTANT_2 = "LPassword";

    @RBEntry("User name:")
    public static final String PRIVATE_CONSTANT_3 = "LUsername";

    @RBEntry("Cancel")
    public static final String PRIVATE_CONSTANT_4 = "BLCancel";

    @RBEntry("Clear")
    public static final String PRIVATE_CONSTANT_5 = "BLClear";

    @RBEntry("OK")
    public static final String PRIVATE_CONSTANT_6 = "BLOK";

    @RBEntry("Realm:")
    public static final String REALM_VALUE = "17";

    @RBEntry("Authorization request")
    public static final String PRIVATE_CONSTANT_7 = "AUTH_TITLE";
}
