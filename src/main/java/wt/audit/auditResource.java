package wt.audit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.audit.auditResource")
public final class auditResource extends WTListResourceBundle {

   @RBEntry("Audit Export")
   public static final String PRIVATE_CONSTANT_0 = "40";

   @RBEntry("MMMM d, yyyy")
   public static final String PRIVATE_CONSTANT_1 = "50";

   @RBEntry("The concurrent license usage of {0} exceeded the licenses purchased.")
   public static final String PRIVATE_CONSTANT_2 = "51";

   @RBEntry("The concurrent license usage of {0} stayed within the licenses purchased.")
   public static final String PRIVATE_CONSTANT_3 = "52";

   @RBEntry("For questions about licensing, see {0}.")
   public static final String PRIVATE_CONSTANT_4 = "53";

   @RBEntry("Concurrent License Usage Report for {0}")
   public static final String PRIVATE_CONSTANT_5 = "54";

   @RBEntry("Compliant")
   public static final String PRIVATE_CONSTANT_6 = "56";

   @RBEntry("Concurrent Licenses")
   public static final String PRIVATE_CONSTANT_7 = "57";

   @RBEntry("Period")
   public static final String PRIVATE_CONSTANT_8 = "58";

   @RBEntry("Users")
   public static final String PRIVATE_CONSTANT_9 = "60";

   @RBEntry("Compliant")
   public static final String PRIVATE_CONSTANT_10 = "63";

   @RBEntry("Licenses")
   public static final String PRIVATE_CONSTANT_11 = "64";

   @RBEntry("Concurrent Users")
   public static final String PRIVATE_CONSTANT_12 = "65";

   @RBEntry("License usage report for {0}: within the licenses purchased")
   public static final String PRIVATE_CONSTANT_13 = "66";

   @RBEntry("License usage report for {0}: licenses exceeded")
   public static final String PRIVATE_CONSTANT_14 = "67";

   @RBEntry("Yes")
   public static final String PRIVATE_CONSTANT_15 = "70";

   @RBEntry("No")
   public static final String PRIVATE_CONSTANT_16 = "72";

   @RBEntry("Scheduled Reports")
   public static final String PRIVATE_CONSTANT_17 = "73";

   @RBEntry("User Reports")
   public static final String PRIVATE_CONSTANT_18 = "74";

   @RBEntry("License Usage Report for {0}")
   public static final String AUDIT_USAGE_REPORT = "AUDIT_USAGE_REPORT";

   @RBEntry("License usage report for {0}")
   public static final String AUDIT_USAGE_REPORT_EMAIL_SUBJECT = "AUDIT_USAGE_REPORT_EMAIL_SUBJECT";

   @RBEntry("The license usage of the site for the last months follows.")
   public static final String AUDIT_USAGE_EMAIL_EMBEDDED_TEXT = "AUDIT_USAGE_EMAIL_EMBEDDED_TEXT";
}
