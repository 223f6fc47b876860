package wt.access.ixb.handlers.forclasses;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The RBUUID names the base bundle, not this class, so this class is looked up as its zh_CN
 * localization. The constant names and string keys "0" to "9" are expected to match the base
 * bundle. Each RBEntry text carries the same {0} and {1} placeholders as its English description,
 * so the argument order at the call sites must stay the same. Changing a key string would separate
 * the Chinese message from the base entry that shares that key. Backslash quotes here are Java
 * escapes and appear as plain double quotes in the message.
 */
@RBUUID("wt.access.ixb.handlers.forclasses.forclassesResource")
public final class forclassesResource_zh_CN extends WTListResourceBundle {
   /**
    * 0 -  AdHocControlled business object must be specified on import of
    * AdHoc ACLs.
    **/
   @RBEntry("导入 adhoc 访问控制权限时必须指定 AdHocControlled 对象。")
   public static final String NO_BUSINESS_OBJECT = "0";
   /**
    * 1 - Pre-existing access control rule has different permissions than specified in load file. Access control rule cannot be overwritten by imports. 
    * applies to: {0}, {1}
    **/
   @RBEntry("现有访问控制规则的权限，与加载文件中所指定的权限不相符。导入不能覆盖现有访问控制规则。规则适用于承担者: {0}，且具有访问控制选择器: {1}。")
   public static final String NON_MATCHING_PERMISSIONS = "1";
   /**
    * 2 - Unable to find domain path "{0}" or user does not have access to this domain. Refer to Windchill Business Administrator's Guide for more details.
    **/
   @RBEntry("无法找到 \"{0}\" 域，或者用户没有此域的访问权 。有关详细信息，请参阅《Windchill 业务管理员指南》。")
   public static final String DOMAIN_PATH_NOT_FOUND = "2";
   /**
    * 3 - Unable to find lifecycle state "{0}". Please see Windchill Business Administrator's Guide for details.
    **/
   @RBEntry("无法找到生命周期状态 \"{0}\"。请参阅《Windchill 业务管理员指南》了解详细信息。")
   public static final String LIFECYCLE_STATE_NOT_FOUND = "3";
   /**
    * 4 - Unable to find type identifier "{0}". Please see Windchill Business Administrator's Guide for details.
    **/
   @RBEntry("无法找到类型标识符 \"{0}\"。请参阅《Windchill 业务管理员指南》了解详细信息。")
   public static final String TYPE_NOT_FOUND = "4";
   /**
    * 5 - Failed to find principal with a ufid of "{0}"
    **/
   @RBEntry("未找到具有 ufid \"{0}\" 的承担者。")
   public static final String UFID_NOT_FOUND = "5";
   /**
    * 6 - Failed to find group with name:"{0}" type: "{1}".
    **/
   @RBEntry("未找到名为:\"{0}\" 类型为:\"{1}\" 的承担者。")
   public static final String GROUP_NOT_FOUND = "6";
   /**
    * 7 - Failed to find principal with a name of: "{0}"
    **/
   @RBEntry("未找到名为: \"{0}\" 的承担者。")
   public static final String PRINCIPAL_NAME_NOT_FOUND = "7";
   /**
    * 8 - Cannot export ACL on disabled principal, please correct rule and retry export
    **/
   @RBEntry("无法为已禁用的承担者导出访问控制规则，请更正规则并重试导出。")
   public static final String RULE_REFERS_TO_DISABLED_PRINCIPAL = "8";
   /**
    * 9 -  There is a mismatch between the access control rule in the XML file and the one found in the XML that is using the Business objects identifier.
    **/
   @RBEntry("XML 文件中的访问控制规则与在 XML 中找到的使用对象标识符的规则不匹配。")
   public static final String ACCESS_CONTROL_RULE_ID_NOT_UNIQUE = "9";

}
