package wt.access;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.accessResource")
public final class accessResource extends WTListResourceBundle {

    @RBEntry("(Secured information)")
    public static final String SECURED_INFORMATION = "18";

    @RBEntry("ATTENTION: Secured action. You do not have the necessary authorization for this operation. Contact your administrator if you believe you should not receive this message.")
    public static final String NOT_AUTHORIZED_EXCEPTION = "19";

    @RBEntry("Invalid permission: \"{0}\".")
    public static final String INVALID_PERMISSION = "2";

    @RBEntry("Cannot create the ACL: bad arguments.")
    public static final String BAD_ACL_SELECTOR = "3";

    @RBEntry("Cannot create the access policy rule: bad arguments.")
    public static final String BAD_RULE_SELECTOR = "4";

    @RBEntry("The session principal has not been set.")
    public static final String PRINCIPAL_NOT_SET = "6";

    @RBEntry("\"{0}\" is not authorized to {1} the \"{2}\" object.")
    public static final String NOT_AUTHORIZED = "8";

    @RBEntry("\"{0}\" does not have {1} permission for \"{2}\".")
    public static final String NOT_PERMITTED = "14";

    @RBEntry("\"{0}\" does not have {1} permission for \"{2}\" in administrative domain \"{3}\".")
    public static final String NOT_PERMITTED_IN_DOMAIN = "15";

    @RBEntry("An access control rule is already defined for the domain: \"{0}\", type: \"{1}\", state: \"{2}\", principal: \"{3}\", granted permissions: \"{4}\", denied permissions: \"{5}\".")
    public static final String ACCESS_RULE_ALREADY_EXISTS = "17";

    @RBEntry("\"{0}\" was not granted the change of permissions on \"{1}\" because the user may not change the object's permissions. User permissions: \"{2}\", permissions changed: \"{3}\".")
    public static final String CHANGE_PERMISSIONS_NOT_PERMITTED = "20";

    @RBEntry("The object identifier of \"{0}\" must be assigned to a persistent object.")
    public static final String UNASSIGNED_REFERENCE = "21";

    @RBEntry("(Deleted)")
    public static final String DELETED_OBJECT = "22";

    @RBEntry("The \"{0}\" parameter value cannot be 0.")
    public static final String NONZERO_PARAMETER = "23";

    @RBEntry("The \"{0}\" parameter value cannot be empty or null.")
    public static final String EMPTY_OR_NULL_PARAMETER = "24";

    @RBEntry("The \"{0}\" parameter value cannot be a deleted principal. Principal reference: {1}")
    public static final String DELETED_PRINCIPAL = "25";

    @RBEntry("ATTENTION: Security labels are not valid. The object cannot be accessed because its security labels are not valid. Report this problem to your administrator.")
    public static final String SECURITY_LABELS_NOT_VALID = "26";

    @RBEntry("ATTENTION: A security labels configuration error was detected. Report this problem to your administrator.")
    public static final String SECURITY_LABELS_CONFIG_ERROR = "27";

    @RBEntry("ATTENTION: Security labels cannot be set. The security label value cannot be set for the object because it is new or checked out in a workspace and the value restricts its owner's access: {0} = {1}")
    public static final String SECURITY_LABELS_RESTRICT_OWNER_ACCESS = "28";

    @RBEntry("{0} must be called within a transaction for persistent objects.")
    public static final String TRANSACTION_REQUIRED = "29";

    @RBEntry("\"{0}\" is not authorized to modify the security labels of \"{1}\". {2}")
    public static final String MODIFY_SECURITY_LABELS_NOT_PERMITTED = "30";

    @RBEntry("Name: \"{0}\", value: \"{1}\", authorized participant: \"{2}\"")
    public static final String RESTRICTED_LABEL_INFO = "31";

    @RBEntry("The \"{0}\" parameter value cannot be a persistent object.")
    public static final String PERSISTENT_OBJECT = "32";

    @RBEntry("The \"{0}\" parameter value cannot contain persistent objects in the values of the map.")
    public static final String PERSISTENT_VALUES = "33";

    @RBEntry("The \"{0}\" parameter value cannot contain non-persistent objects in the values or keys of the map.")
    public static final String NON_PERSISTENT_KEYS_OR_VALUES = "34";

    @RBEntry("Participant")
    public static final String PRINCIPAL = "35";

    @RBEntry("All (except participant)")
    public static final String ALL_EXCEPT_PRINCIPAL = "36";

    @RBEntry("An access control rule is already defined for the domain: \"{0}\", type: \"{1}\", state: \"{2}\", principal: \"{3}\", applies to: \"{4}\", granted permissions: \"{5}\", denied permissions: \"{6}\", absolutely denied permissions: \"{7}\".")
    public static final String POLICY_RULE_ALREADY_EXISTS = "37";

    @RBEntry("No access control rule is defined for the domain: \"{0}\", type: \"{1}\", state: \"{2}\", principal: \"{3}\", applies to: \"{4}\".")
    public static final String POLICY_RULE_DOES_NOT_EXIST = "38";

    @RBEntry("Principal")
    public static final String POLICY_PRINCIPAL = "39";

    @RBEntry("All (except principal)")
    public static final String POLICY_ALL_EXCEPT_PRINCIPAL = "40";

    @RBEntry("The \"{0}\" parameter value cannot be true when the principal given is the pseudo role \"{1}\".")
    public static final String ALL_EXCEPT_PRINCIPAL_NOT_FOR_PSEUDO_ROLES = "41";

    @RBEntry("The \"{0}\" parameter value must be null or empty when the principal given is the pseudo role \"{1}\".")
    public static final String ABSOLUTE_DENY_NOT_FOR_PSEUDO_ROLES = "42";

    @RBEntry("At least one applicable permission must be given in the values of these parameters: {0}, {1}, {2}")
    public static final String APPLICABLE_PERMISSION_REQUIRED = "43";

    @RBEntry("Some participants cannot be deleted because access control rules refer to them. Contact your administrator for help.")
    public static final String PARTICIPANTS_NOT_AVAILABLE_FOR_DELETION = "44";

    @RBEntry("The type cannot be deleted because it is used in the security labels configuration: \"{0}\".")
    public static final String CANNOT_DELETE_SL_RELATED_TYPE = "45";

    @RBEntry("The type cannot be renamed because it is used in the security labels configuration: \"{0}\".")
    public static final String CANNOT_RENAME_SL_RELATED_TYPE = "46";

    @RBEntry("The security label {0} does not exist.")
    public static final String SECURITY_LABEL_NOT_EXISTS = "47";

    @RBEntry("No security label exists for the authoring application parameter {0}.")
    public static final String SECURITY_LABEL_NOT_EXISTS_FOR_PARAMETER = "48";

    @RBEntry("The security label {0} is not a custom label.")
    public static final String SECURITY_LABEL_NOT_CUSTOM = "49";

    @RBEntry("The security label value cannot be set because an error was detected. Contact your administrator.")
    public static final String SECURITY_LABELS_TRANSLATOR_ERROR = "50";

    @RBEntry("ATTENTION: Invalid value\n\nThe value {0} is not valid for {1}.")
    public static final String SECURITY_LABELS_VALUE_INVALID = "51";

    @RBEntry("ATTENTION: Invalid characters\n\nThe value of {0} is not valid. The value cannot contain these characters: , or =")
    public static final String SECURITY_LABELS_CHARACTERS_INVALID = "52";

    @RBEntry("Policy Access Control Rule")
    public static final String POLICY_ACCESS_CONTROL_RULE = "53";

    @RBEntry("{0}, {1}, {2}, {3}, {4}")
    public static final String POLICY_ACCESS_CONTROL_RULE_IDENTIFIER = "54";

    @RBEntry("{0}: {1}")
    public static final String POLICY_ACCESS_CONTROL_RULE_DISPLAY_IDENTITY = "55";

    @RBEntry("The participant running the UpdateSecurityLabels command line utility does not have the required authorization. Current authorized participants: {1}.")
    public static final String NOT_AUTHORIZED_FOR_UPDATE_SECURITY_LABELS_TOOL = "NOT_AUTHORIZED_FOR_UPDATE_SECURITY_LABELS_TOOL";

    @RBEntry("{0} is not authorized to run the wt.access.UpdateSecurityLabels command line utility. The user must be an authorized participant configured in the wt.access.UpdateSecurityLabels.authorizedParticipant property. Current authorized participants: {1}")
    public static final String NOT_AUTHORIZED_EXCEPTION_FOR_UPDATE_SECURITY_LABELS_TOOL = "NOT_AUTHORIZED_EXCEPTION_FOR_UPDATE_SECURITY_LABELS_TOOL";

    @RBEntry("Deleting the access control rules failed because the rules to delete do not match the existing rules.")
    public static final String MISMATCHED_RULES = "57";
}
