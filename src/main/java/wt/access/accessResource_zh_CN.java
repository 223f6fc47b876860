package wt.access;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.accessResource")
public final class accessResource_zh_CN extends WTListResourceBundle {
   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The permission.
    *</OL>
    **/
   @RBEntry("\u65e0\u6548\u6743\u9650:\"{0}\"\u3002")
   public static final String INVALID_PERMISSION = "2";

   /**
    * Exception message.
    **/
   @RBEntry("\u65e0\u6cd5\u521b\u5efa ACL:\u9519\u8bef\u53c2\u6570\u3002")
   public static final String BAD_ACL_SELECTOR = "3";

   /**
    * Exception message.
    **/
   @RBEntry("\u65e0\u6cd5\u521b\u5efa\u8bbf\u95ee\u7b56\u7565\u89c4\u5219:\u9519\u8bef\u53c2\u6570\u3002")
   public static final String BAD_RULE_SELECTOR = "4";

   /**
    * Exception message.
    **/
   @RBEntry("\u4f1a\u8bdd\u627f\u62c5\u8005\u5c1a\u672a\u8bbe\u7f6e\u3002")
   public static final String PRINCIPAL_NOT_SET = "6";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The principal.
    *    <LI> String.  The operation.
    *    <LI> String.  The object.
    *</OL>
    **/
   @RBEntry("\"{0}\"\u672a\u6388\u6743\u7ed9\"{1}\" \"{2}\"\u5bf9\u8c61\u3002")
   public static final String NOT_AUTHORIZED = "8";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The principal.
    *    <LI> String.  The permission.
    *    <LI> String.  The object.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u6ca1\u6709\u5bf9\u4e8e\"{2}\" \u7684\u6743\u9650 {1}\u3002")
   public static final String NOT_PERMITTED = "14";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The principal.
    *    <LI> String.  The permission.
    *    <LI> String.  The object.
    *    <LI> String.  The domain.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u5728\u7ba1\u7406\u57df \"{3}\" \u4e2d\u6ca1\u6709 \"{2}\" \u7684{1}\u6743\u9650\u3002")
   public static final String NOT_PERMITTED_IN_DOMAIN = "15";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The subject string.
    *    <LI> String.  The rule type string.
    *    <LI> String.  The target string.
    *    <LI> String.  The principal string.
    *    <LI> String.  The allow permissions string.
    *    <LI> String.  The deny permissions string.
    *</OL>
    **/
   @RBEntry("\u5df2\u7ecf\u4e3a\u8be5\u57df\u5b9a\u4e49\u4e86\u8bbf\u95ee\u63a7\u5236\u89c4\u5219:\"{0}\", \u7c7b\u578b: \"{1}\", \u72b6\u6001: \"{2}\", \u627f\u62c5\u8005: \"{3}\", \u6388\u4e88\u6743\u9650: \"{4}\", \u62d2\u7edd\u6743\u9650: \"{5}\"\u3002")
   public static final String ACCESS_RULE_ALREADY_EXISTS = "17";

   /**
    * Placeholder shown for secured information.
    **/
   @RBEntry("(\u5b89\u5168\u4fe1\u606f)")
   public static final String SECURED_INFORMATION = "18";

   /**
    * Text of the generic NotAuthorizedException.
    **/
   @RBEntry("\u6ce8\u610f: \u53d7\u4fdd\u62a4\u7684\u64cd\u4f5c\u3002\u60a8\u6ca1\u6709\u6267\u884c\u8be5\u64cd\u4f5c\u7684\u5fc5\u8981\u6388\u6743\u3002\u5982\u679c\u60a8\u8ba4\u4e3a\u4e0d\u5e94\u5f53\u6536\u5230\u8fd9\u4e00\u6d88\u606f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002")
   public static final String NOT_AUTHORIZED_EXCEPTION = "19";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The principal.
    *    <LI> String.  The object.
    *    <LI> String.  The current permissions.
    *    <LI> String.  The changed permissions.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u672a\u88ab\u6388\u4e88 \"{1}\" \u7684\u66f4\u6539\u6743\u9650\uff0c\u56e0\u4e3a\u7528\u6237\u6ca1\u6709\u66f4\u6539\u5bf9\u8c61\u7684\u6743\u9650\u3002\u7528\u6237\u6743\u9650\u4e3a:\"{2}\"\uff0c\u66f4\u6539\u7684\u6743\u9650\u4e3a:\"{3}\"\u3002")
   public static final String CHANGE_PERMISSIONS_NOT_PERMITTED = "20";

   /**
    * Exception message;  a parameter has the pertinent variable name.
    **/
   @RBEntry("\"{0}\" \u7684 \u5bf9\u8c61\u6807\u8bc6\u7b26\u5fc5\u987b\u5206\u914d\u7ed9\u4e00\u4e2a\u53ef\u6301\u7eed\u5bf9\u8c61\u3002")
   public static final String UNASSIGNED_REFERENCE = "21";

   /**
    * Placeholder shown for a deleted object.
    **/
   @RBEntry("(\u5df2\u5220\u9664)")
   public static final String DELETED_OBJECT = "22";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a 0\u3002")
   public static final String NONZERO_PARAMETER = "23";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u4e3a\u7a7a\u96c6\u6216\u4e3a\u7a7a\u3002")
   public static final String EMPTY_OR_NULL_PARAMETER = "24";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *    <LI> String.  The WT reference string.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u662f\u5df2\u5220\u9664\u7684\u627f\u62c5\u8005\u3002 \u627f\u62c5\u8005\u53c2\u8003: {1}")
   public static final String DELETED_PRINCIPAL = "25";

   /**
    * Exception message for security labels
    **/
   @RBEntry("\u6ce8\u610f:  \u5b89\u5168\u6807\u7b7e\u65e0\u6548\u3002\u56e0\u5176\u5b89\u5168\u6807\u7b7e\u65e0\u6548\uff0c\u65e0\u6cd5\u8bbf\u95ee\u8be5\u5bf9\u8c61\u3002\u8bf7\u5411\u60a8\u7684\u7ba1\u7406\u5458\u62a5\u544a\u6b64\u95ee\u9898\u3002")
   public static final String SECURITY_LABELS_NOT_VALID = "26";

   /**
    * Exception message for security labels.
    **/
   @RBEntry("\u6ce8\u610f:  \u68c0\u6d4b\u5230\u5b89\u5168\u6807\u7b7e\u914d\u7f6e\u9519\u8bef\u3002 \u8bf7\u5411\u60a8\u7684\u7ba1\u7406\u5458\u62a5\u544a\u6b64\u95ee\u9898\u3002")
   public static final String SECURITY_LABELS_CONFIG_ERROR = "27";

   /**
    * Exception message for security labels.
    **/
   @RBEntry("\u6ce8\u610f:  \u65e0\u6cd5\u8bbe\u7f6e\u5b89\u5168\u6807\u7b7e\u3002\u65e0\u6cd5\u4e3a\u5bf9\u8c61\u8bbe\u7f6e\u5b89\u5168\u6807\u7b7e\u503c\uff0c\u56e0\u4e3a\u5b83\u5728\u5de5\u4f5c\u533a\u4e2d\u4e3a\u65b0\u5efa\u6216\u8005\u5df2\u68c0\u51fa\uff0c\u5e76\u4e14\u8be5\u503c\u9650\u5236\u5176\u6240\u6709\u8005\u7684\u8bbf\u95ee\u6743: {0} = {1}")
   public static final String SECURITY_LABELS_RESTRICT_OWNER_ACCESS = "28";

   /**
    * Exception meaning the current method must be run as part of a transaction
    **/
   @RBEntry("{0} \u5fc5\u987b\u5728\u5df2\u6301\u7eed\u5bf9\u8c61\u7684\u4e8b\u52a1\u5904\u7406\u4e2d\u8c03\u7528\u3002")
   public static final String TRANSACTION_REQUIRED = "29";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The principal.
    *    <LI> String.  The object.
    *    <LI> String.  The option message.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u6ca1\u6709\u5f97\u5230\u4fee\u6539 \"{1}\" \u7684\u5b89\u5168\u6807\u7b7e\u7684\u6388\u6743\u3002{2}")
   public static final String MODIFY_SECURITY_LABELS_NOT_PERMITTED = "30";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The label name.
    *    <LI> String.  The label value.
    *    <LI> String.  The users.
    *</OL>
    **/
   @RBEntry("\u540d\u79f0: \"{0}\", \u503c: \"{1}\", \u6388\u6743\u53c2\u4e0e\u8005: \"{2}\"")
   public static final String RESTRICTED_LABEL_INFO = "31";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *</OL>
    **/
   @RBEntry("\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u4e3a\u6301\u7eed\u5bf9\u8c61\u3002")
   public static final String PERSISTENT_OBJECT = "32";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *</OL>
    **/
   @RBEntry("\u5728\u6620\u5c04\u503c\u4e2d\uff0c\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u5305\u542b\u6301\u7eed\u5bf9\u8c61\u3002")
   public static final String PERSISTENT_VALUES = "33";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The parameter name.
    *</OL>
    **/
   @RBEntry("\u5728\u6620\u5c04\u7684\u503c\u6216\u952e\u4e2d\uff0c\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u5305\u542b\u975e\u6301\u7eed\u5bf9\u8c61\u3002")
   public static final String NON_PERSISTENT_KEYS_OR_VALUES = "34";

   /**
    * String used to denote permitted participants in access control rule
    **/
   @RBEntry("\u53c2\u4e0e\u8005")
   public static final String PRINCIPAL = "35";

   /**
    * String used to denote participants outside a permitted participant list in access control rule
    **/
   @RBEntry("\u5168\u90e8 (\u53c2\u4e0e\u8005\u9664\u5916)")
   public static final String ALL_EXCEPT_PRINCIPAL = "36";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The subject string.
    *    <LI> String.  The rule type string.
    *    <LI> String.  The target string.
    *    <LI> String.  The principal string.
    *    <LI> String.  The applicability string.
    *    <LI> String.  The allow permissions string.
    *    <LI> String.  The deny permissions string.
    *    <LI> String.  The deny all permissions string.
    *</OL>
    **/
   @RBEntry("\u5df2\u7ecf\u4e3a\u8be5\u57df\u5b9a\u4e49\u4e86\u8bbf\u95ee\u63a7\u5236\u89c4\u5219:\"{0}\", \u7c7b\u578b: \"{1}\", \u72b6\u6001: \"{2}\", \u627f\u62c5\u8005: \"{3}\", \u5e94\u7528\u5230: \"{4}\", \u6388\u4e88\u6743\u9650: \"{5}\", \u62d2\u7edd\u6743\u9650: \"{6}\", \u7edd\u5bf9\u62d2\u7edd\u6743\u9650: \"{7}\"\u3002")
   public static final String POLICY_RULE_ALREADY_EXISTS = "37";

   /**
    * A format string with the following format codes:<OL>
    *    <LI> String.  The subject string.
    *    <LI> String.  The rule type string.
    *    <LI> String.  The target string.
    *    <LI> String.  The principal string.
    *    <LI> String.  The applicability string.
    *</OL>
    **/
   @RBEntry("\u6ca1\u6709\u4e3a\u57df\u5b9a\u4e49\u8bbf\u95ee\u63a7\u5236\u89c4\u5219: \"{0}\", \u7c7b\u578b: \"{1}\", \u72b6\u6001: \"{2}\", \u627f\u62c5\u8005: \"{3}\", \u5e94\u7528\u5230: \"{4}\"\u3002")
   public static final String POLICY_RULE_DOES_NOT_EXIST = "38";

   /**
    * String used to denote permitted participants in access control rule in protected view
    **/
   @RBEntry("\u627f\u62c5\u8005")
   public static final String POLICY_PRINCIPAL = "39";

   /**
    * String used to denote participants outside a permitted participant list in access control rule in protected view
    **/
   @RBEntry("\u5168\u90e8 (\u627f\u62c5\u8005\u9664\u5916)")
   public static final String POLICY_ALL_EXCEPT_PRINCIPAL = "40";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The parameter name.
    *    <LI> String.  The "principal" field name.
    *</OL>
    **/
   @RBEntry("\u6307\u5b9a\u7684\u627f\u62c5\u8005\u4e3a\u865a\u62df\u89d2\u8272 \"{1}\" \u65f6\uff0c\"{0}\" \u53c2\u6570\u503c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u771f\u3002")
   public static final String ALL_EXCEPT_PRINCIPAL_NOT_FOR_PSEUDO_ROLES = "41";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The parameter name.
    *    <LI> String.  The "principal" field name.
    *</OL>
    **/
   @RBEntry("\u6307\u5b9a\u7684\u627f\u62c5\u8005\u4e3a\u865a\u62df\u89d2\u8272 \"{1}\" \u65f6\uff0c\"{0}\" \u53c2\u6570\u503c\u5fc5\u987b\u4e3a\u7a7a\u6216\u7a7a\u767d\u3002")
   public static final String ABSOLUTE_DENY_NOT_FOR_PSEUDO_ROLES = "42";

   /**
    * Exception message.
    **/
   @RBEntry("\u4ee5\u4e0b\u53c2\u6570\u7684\u503c\u81f3\u5c11\u5fc5\u987b\u6307\u5b9a\u4e00\u4e2a\u9002\u7528\u6743\u9650: {0}, {1}, {2}  ")
   public static final String APPLICABLE_PERMISSION_REQUIRED = "43";

   /**
    * Message used to denote participants that are not available for deletion because access control rules reference them
    **/
   @RBEntry("\u67d0\u4e9b\u53c2\u4e0e\u8005\u4e0d\u53ef\u5220\u9664\uff0c\u56e0\u4e3a\u4ed6\u4eec\u7531\u8bbf\u95ee\u63a7\u5236\u89c4\u5219\u53c2\u8003\u3002 \u8bf7\u4e0e\u60a8\u7684\u7ba1\u7406\u5458\u8054\u7cfb\u5bfb\u6c42\u5e2e\u52a9\u3002")
   public static final String PARTICIPANTS_NOT_AVAILABLE_FOR_DELETION = "44";

   /**
    * Message used to denote type is not available for deletion
    **/
   @RBEntry("\u65e0\u6cd5\u5220\u9664\u7c7b\u578b\uff0c\u56e0\u4e3a\u5176\u7528\u4e8e\u5b89\u5168\u6807\u7b7e\u914d\u7f6e\u4e2d: \"{0}\"\u3002")
   public static final String CANNOT_DELETE_SL_RELATED_TYPE = "45";

   /**
    * Message used to denote type is not available for rename
    **/
   @RBEntry("\u65e0\u6cd5\u91cd\u547d\u540d\u7c7b\u578b\uff0c\u56e0\u4e3a\u5176\u7528\u4e8e\u5b89\u5168\u6807\u7b7e\u914d\u7f6e\u4e2d: \"{0}\"\u3002")
   public static final String CANNOT_RENAME_SL_RELATED_TYPE = "46";

   /**
    * Exception meaning the security label doesn't exist
    **/
   @RBEntry("\u5b89\u5168\u6807\u7b7e {0} \u4e0d\u5b58\u5728\u3002")
   public static final String SECURITY_LABEL_NOT_EXISTS = "47";

   /**
    * Exception meaning the security label doesn't exist for an application parameter
    **/
   @RBEntry("\u521b\u4f5c\u5e94\u7528\u7a0b\u5e8f\u53c2\u6570 {0} \u7684\u5b89\u5168\u6807\u7b7e\u4e0d\u5b58\u5728\u3002")
   public static final String SECURITY_LABEL_NOT_EXISTS_FOR_PARAMETER = "48";

   /**
    * Exception meaning the security label is not a custom label
    **/
   @RBEntry("\u5b89\u5168\u6807\u7b7e {0} \u4e0d\u662f\u81ea\u5b9a\u4e49\u6807\u7b7e\u3002")
   public static final String SECURITY_LABEL_NOT_CUSTOM = "49";

   /**
    * Exception message for security labels.
    **/
   @RBEntry("\u65e0\u6cd5\u8bbe\u7f6e\u5b89\u5168\u6807\u7b7e\u503c\uff0c\u56e0\u4e3a\u68c0\u6d4b\u5230\u9519\u8bef\u3002\u8bf7\u8054\u7cfb\u60a8\u7684\u7ba1\u7406\u5458\u3002")
   public static final String SECURITY_LABELS_TRANSLATOR_ERROR = "50";

   /**
    * Message used to denote security label's invalid value.
    **/
   @RBEntry("\u6ce8\u610f:  \u65e0\u6548\u503c \n \n\u503c {0} \u5bf9\u4e8e {1} \u65e0\u6548\u3002")
   public static final String SECURITY_LABELS_VALUE_INVALID = "51";

   /**
    * Message used to denote security label's invalid value.
    **/
   @RBEntry("\u6ce8\u610f:  \u65e0\u6548\u5b57\u7b26 \n \n{0} \u7684\u503c\u65e0\u6548\u3002\u8be5\u503c\u4e0d\u80fd\u5305\u542b\u4ee5\u4e0b\u5b57\u7b26: , \u6216 =")
   public static final String SECURITY_LABELS_CHARACTERS_INVALID = "52";

   /**
    * Policy access control rule
    **/
   @RBEntry("\u7b56\u7565\u8bbf\u95ee\u63a7\u5236\u89c4\u5219")
   public static final String POLICY_ACCESS_CONTROL_RULE = "53";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The policy subject string.
    *    <LI> String.  The policy rule type string.
    *    <LI> String.  The policy target string.
    *    <LI> String.  The policy principal string.
    *    <LI> String.  The policy applicable string.
    *</OL>
    **/
   @RBEntry("{0}, {1}, {2}, {3}, {4}")
   public static final String POLICY_ACCESS_CONTROL_RULE_IDENTIFIER = "54";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The policy access control rule string.
    *    <LI> String.  The policy access control rule identifier.
    *</OL>
    **/
   @RBEntry("{0}: {1}")
   public static final String POLICY_ACCESS_CONTROL_RULE_DISPLAY_IDENTITY = "55";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The user who attempt to use UpdateSecurityLabels tool
    *    <LI> String.  The list of authorized participants.
    *</OL>
    **/
   @RBEntry("\u8fd0\u884c UpdateSecurityLabels \u547d\u4ee4\u884c\u5b9e\u7528\u7a0b\u5e8f\u7684\u53c2\u4e0e\u8005\u6ca1\u6709\u5fc5\u9700\u7684\u6388\u6743\u3002\u5f53\u524d\u6388\u6743\u53c2\u4e0e\u8005:  {1}\u3002")
   public static final String NOT_AUTHORIZED_FOR_UPDATE_SECURITY_LABELS_TOOL = "NOT_AUTHORIZED_FOR_UPDATE_SECURITY_LABELS_TOOL";

   /**
    * A format string with the following codes:<OL>
    *    <LI> String.  The user who attempt to use UpdateSecurityLabels tool
    *    <LI> String.  The list of authorized participants.
    *</OL>
    **/
   @RBEntry("{0} \u672a\u88ab\u6388\u6743\u8fd0\u884c wt.access.UpdateSecurityLabels \u547d\u4ee4\u884c\u5b9e\u7528\u7a0b\u5e8f\u3002\u8be5\u7528\u6237\u5fc5\u987b\u662f\u5728 wt.access.UpdateSecurityLabels.authorizedParticipant \u5c5e\u6027\u4e2d\u914d\u7f6e\u7684\u6388\u6743\u53c2\u4e0e\u8005\u3002\u5f53\u524d\u6388\u6743\u53c2\u4e0e\u8005: {1}")
   public static final String NOT_AUTHORIZED_EXCEPTION_FOR_UPDATE_SECURITY_LABELS_TOOL = "NOT_AUTHORIZED_EXCEPTION_FOR_UPDATE_SECURITY_LABELS_TOOL";

   /**
    * Deleting access control rules failed because the rules to delete don't match existing ones.
    **/
   @RBEntry("\u5220\u9664\u8bbf\u95ee\u63a7\u5236\u89c4\u5219\u5931\u8d25\uff0c\u56e0\u4e3a\u8981\u5220\u9664\u7684\u89c4\u5219\u4e0e\u73b0\u6709\u89c4\u5219\u4e0d\u5339\u914d\u3002")
   public static final String MISMATCHED_RULES = "57";

}
