package wt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.admin.adminResource")
public final class adminResource_zh_CN extends WTListResourceBundle {
    /**
     * The operation "{0}" failed.
     **/
    @RBEntry("操作:\"{0}\" 失败。")
    public static final String OPERATION_FAILED    = "0";

    /**
     * Invalid operation: cannot delete: "{0}".
     **/
    @RBEntry("无效操作:无法删除:\"{0}\"。")
    public static final String ADMIN_DELETE        = "1";

    /**
     * Invalid operation: cannot change name for predefined domain: "{0}" .
     **/
    @RBEntry("无法更改预定义域的名称:\"{0}\"  。")
    public static final String CANT_CHANGE_NAME    = "2";

    /**
     * Missing domain parameter.
     **/
    @RBEntry("无法初始化管理域。")
    public static final String MISSING_DOMAIN      = "3";

    /**
     * Event "{0}" does not exist.
     **/
    @RBEntry("事件\"{0}\"不存在。")
    public static final String INVALID_EVENT       = "4";

    /**
     * Cannot delete domain.
     **/
    @RBEntry("不能删除域。")
    public static final String CANT_DELETE_DOMAIN  = "5";

    /**
     * The domain of a persistent object cannot be changed with "{0}". .
     **/
    @RBEntry("持续对象的域不能用 \"{0}\" 来更改。")
    public static final String CANT_CHANGE_DOMAIN  = "6";

    /**
     * Wrong number of attributes.
     **/
    @RBEntry("属性数目不正确。")
    public static final String WRONG_NUMBER_ATTRS  = "7";

    /**
     * Object domain is null: Cannot initialize.
     **/
    @RBEntry("对象域为空:无法初始化。")
    public static final String NULL_DOMAIN         = "8";

    /**
     * Domain object being administered did not have an assigned domain.  Cannot check policy for access.  Object Class: "{0}".  Object Display Identifier: "{1}"  Object Identifier: "{2}"  Object Display Type: "{3}"
     **/
    @RBEntry("被管理的域对象没有分配的域。不能检查策略访问。对象类:\"{0}\"，对象显示标识:\"{1}\"，对象标识符:\"{2}\"，对象显示类型:\"{3}\"")
    public static final String NO_DOMAIN           = "9";

    /**
     * Cannot delete predefined domain: "{0}" .
     **/
    @RBEntry("不能删除预定义的域 \"{0}\" 。")
    public static final String CANT_DELETE_PREDEFINED_DOMAIN = "10";

    /**
     * Other objects reference domain "{0}", you cannot delete it.
     **/
    @RBEntry("其他对象在参考域 \"{0}\"，您不能删除它。")
    public static final String CANT_DELETE_REFERENCED_DOMAIN = "11";

    /**
     * Cannot re-parent domain "{0}" by making it a descendent of domain "{1}" .
     **/
    @RBEntry(" 不能通过更改域 \"{0}\" 的父项来派生域 \"{1}\" 。")
    public static final String CANT_REPARENT_DOMAIN_TO_DESCENDANT = "12";

    /**
     * Cannot change the parent of predefined domain "{0}" .
     **/
    @RBEntry("不能更改预定义域 \"{0}\" 的父项。")
    public static final String CANT_REPARENT_PREDEFINED_DOMAIN = "13";

    /**
     * Cannot update attributes of predefined domain "{0}" .
     **/
    @RBEntry("不能更新预定义域 \"{0}\" 的属性。")
    public static final String CANT_UPDATE_PREDEFINED_DOMAIN = "14";

    /**
     * Cannot find domain "{0}" .
     **/
    @RBEntry(" 没有找到域 \"{0}\" 。")
    public static final String DOMAIN_NOT_FOUND    = "15";

    /**
     * ALL
     **/
    @RBEntry("全部")
    public static final String ALL_STATES          = "16";

    /**
     * Is containing reserved character "{1}" assigned to "{0}".
     **/
    @RBEntry("分配给 \"{0}\" 的值内含有系统保留字符 \"{1}\"。")
    public static final String RESERVED_CHARACTER  = "17";

    /**
     * Invalid "{0}" parameter value "{1}". 
     **/
    @RBEntry("\"{0}\" 参数值 \"{1}\" 无效。 ")
    public static final String INVALID_PARAMETER   = "18";

    /**
     * '{0}' parameter value cannot be null.
     **/
    @RBEntry("\"{0}\" 参数值不能为空。")
    public static final String NULL_PARAMETER      = "19";

    /**
     * Cannot create predefined domain "{0}" under a Windchill PDM container.
     **/
    @RBEntry("不能在 Windchill PDM 容器内创建预定义域 \"{0}\" 。")
    public static final String CANT_CREATE_PREDEFINED_DOMAIN_IN_WINDCHILL_PDM_CONTAINER = "20";

    /**
     * No domain found that refernces ObjectIdentifer "{0}"  that is a path representation
     **/
    @RBEntry(" ObjectIdentifier \"{0}\" 是一个域路径名称，没有找到参照该路径的域")
    public static final String NO_DOMAIN_FOUND_FOR_OID = "21";

    /**
     * ObjectIdentifier "{0}"  does not reference a domain because it is in in path notation
     **/
    @RBEntry(" ObjectIdentifier \"{0}\" 是一个域路径名称，它不参考一个域。")
    public static final String OID_NOT_A_DOMAIN_OID = "22";

    /**
     * Unable to generate a domains path for domain "{0}" and container "{1}"
     **/
    @RBEntry(" 无法计算域 \"{0}\" 和容器 \"{1}\" 的域路径。")
    public static final String FAILED_TO_GEN_DOMAIN_PATH    = "23";

    /**
     * The domain "{0}" is not a predefined domain.
     **/
    @RBEntry("域 \"{0}\" 不是一个预定义域。")
    public static final String DOMAIN_NOT_A_PREDEFINED_DOMAIN = "24";

    /**
     * In a Windchill PDM container, a domain with the predefined name "{0}" is not allowed to have it's parent domain changed to root
     **/
    @RBEntry("在 Windchill PDM 容器中，不允许将具有预定义名称 \"{0}\" 的域父项更改为根。")
    public static final String CANT_REPARENT_DOMAIN_WITH_PREDEFINED_NAME = "25";

    /**
     * In a Windchill PDM container, a domain with a parent domain of root is not allowed to have it's domain name changed to a predefined name: "{0}"
     **/
    @RBEntry("对于 Windchill PDM 容器中具有父项根的域，不允许将域名称更改为预定义名称 \"{0}\"。")
    public static final String CANT_RENAME_DOMAIN_TO_PREDEFINED_DOMAIN = "26";

    /**
     * The change to multiple persistent objects at a time is not allowed if the list of objects does contain at least one administrative domain.
     **/
    @RBEntry("当对象之一为域对象时，不允许更改多个域管理的对象。")
    public static final String MULTI_OBJECT_DOMAIN_CHANGE_NOT_ALLOWED_FOR_ADMIN_DOMAINS = "27";

}
