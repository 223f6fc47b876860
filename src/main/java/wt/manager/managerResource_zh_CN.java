/*
 * Simplified Chinese message bundle: each public constant's value is a lookup key, a numeric
 * string from "0" to "12", and its RBEntry annotation holds the translated text, where
 * placeholders such as {0} are filled from message arguments.
 */
package wt.manager;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The RBUUID value names the same bundle identifier, wt.manager.managerResource, for these
 * entries.
 */
@RBUUID("wt.manager.managerResource")
public final class managerResource_zh_CN extends WTListResourceBundle {

    @RBEntry("不兼容的代码库")
    public static final String INCOMPATIBLE_CODEBASE_TITLE = "0";

    /**
     * This entry takes two arguments, {0} then {1}, while the other placeholder entries use only
     * {0}.
     */
    @RBEntry("警告: 本机代码库版本是 \"{0}\"，但是服务器代码库版本是 \"{1}\"。您将文件安装于本机之后可能会与那些在服务器上的文件不匹配。")
    public static final String INCOMPATIBLE_CODEBASE_MSG = "1";

    @RBEntry("无法启动{0}")
    public static final String UNABLE_TO_START = "2";

    @RBEntry("启动{0}超时。")
    public static final String START_TIMEOUT = "3";

    @RBEntry("拒绝访问")
    public static final String ACCESS_DENIED = "4";
    
    @RBEntry("未知服务名称:{0}")
    public static final String UNKNOWN_SERVICE_NAME = "5";
    
    @RBEntry("无法注册服务器")
    public static final String UNABLE_REGISTER_SERVER = "6";
    
    @RBEntry("无法获取服务器")
    public static final String UNABLE_GET_SERVER = "7";
    
    @RBEntry("无法获取服务器管理器信息")
    public static final String UNABLE_GET_SERVER_MANAGER_INFO = "8";
    
    @RBEntry("无法试通服务器管理器")
    public static final String PING_FAILED = "9";
    
    @RBEntry("无法停止服务器管理器")
    public static final String STOP_FAILED = "10";
    
    @RBEntry("无法定位服务器管理器")
    public static final String CANNOT_LOCATE_SERVER_MANAGER = "11";
    
    @RBEntry("无法定位服务器管理器注册表")
    public static final String CANNOT_LOCATE_REGISTRY = "12";
    


}
