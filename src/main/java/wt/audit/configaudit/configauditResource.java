package wt.audit.configaudit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.audit.configaudit.configauditResource")
public final class configauditResource extends WTListResourceBundle {

   @RBEntry("The audit event recorder class \"{0}\" named in the audit configuration file \"{1}\" was not found.")
   public static final String PRIVATE_CONSTANT_0 = "2";
}
