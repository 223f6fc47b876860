package wt.access.ixb.handlers.forclasses;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.ixb.handlers.forclasses.forclassesResource")
public final class forclassesResource extends WTListResourceBundle {
   @RBEntry("AdHocControlled business object must be specified on import of AdHoc ACLs.")
   public static final String NO_BUSINESS_OBJECT = "0";

   @RBEntry("Pre-existing access control rule has different permissions than specified in load file. Access control rule cannot be overwritten by imports. The rule applies to principal: {0}, with access control selector: {1}.")
   public static final String NON_MATCHING_PERMISSIONS = "1";

   @RBEntry("Unable to find domain path \"{0}\" or user does not have access to this domain. Refer to the Business Administrator's Guide for more details.")
   public static final String DOMAIN_PATH_NOT_FOUND = "2";

   @RBEntry("Unable to find lifecycle state \"{0}\". Please see the Business Administrator's Guide for details.")
   public static final String LIFECYCLE_STATE_NOT_FOUND = "3";

   @RBEntry("Unable to find type identifier \"{0}\". Please see the Business Administrator's Guide for details.")
   public static final String TYPE_NOT_FOUND = "4";

   @RBEntry("Failed to find principal with a ufid of \"{0}\".")
   public static final String UFID_NOT_FOUND = "5";

   @RBEntry("Failed to find group with name: \"{0}\" type: \"{1}\".")
   public static final String GROUP_NOT_FOUND = "6";

   @RBEntry("Failed to find principal with a name of: \"{0}\".")
   public static final String PRINCIPAL_NAME_NOT_FOUND = "7";

   @RBEntry("Cannot export ACL on disabled principal, please correct rule and retry export.")
   public static final String RULE_REFERS_TO_DISABLED_PRINCIPAL = "8";

   @RBEntry("There is a mismatch between the access control rule in the XML file and the one found in the XML that is using the business object's identifier.")
   public static final String ACCESS_CONTROL_RULE_ID_NOT_UNIQUE = "9";
}
