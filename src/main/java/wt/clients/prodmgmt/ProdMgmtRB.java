package wt.clients.prodmgmt;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.prodmgmt.ProdMgmtRB")
public final class ProdMgmtRB extends WTListResourceBundle {

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_0 = "okButton";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_1 = "cancelButton";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_2 = "helpButton";

   @RBEntry("Set Configuration Specification")
   public static final String PRIVATE_CONSTANT_3 = "configSpecTitle";

   @RBEntry("View:")
   public static final String PRIVATE_CONSTANT_4 = "viewLabel";

   @RBEntry("Life Cycle State:")
   public static final String PRIVATE_CONSTANT_5 = "stateLabel";
}
