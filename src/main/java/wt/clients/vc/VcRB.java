package wt.clients.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.vc.VcRB")
public final class VcRB extends WTListResourceBundle {

   @RBEntry("All Versions of")
   public static final String PRIVATE_CONSTANT_7 = "allVersionsOf";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_12 = "helpButton";

   @RBEntry("View")
   public static final String PRIVATE_CONSTANT_13 = "viewButton";

   @RBEntry("Windchill Explorer")
   public static final String PRIVATE_CONSTANT_14 = "explorerButton";

   @RBEntry("Close")
   public static final String PRIVATE_CONSTANT_15 = "closeButton";

   @RBEntry("Create Date")
   public static final String PRIVATE_CONSTANT_33 = "Create Date";

   @RBEntry("Created By")
   public static final String PRIVATE_CONSTANT_34 = "Created By";

   @RBEntry("Last Modified Date")
   public static final String PRIVATE_CONSTANT_37 = "Last Modified Date";

   @RBEntry("Team")
   public static final String PRIVATE_CONSTANT_38 = "TeamTemplate";

   @RBEntry("State")
   public static final String PRIVATE_CONSTANT_39 = "State";

   @RBEntry("Version")
   public static final String PRIVATE_CONSTANT_40 = "Version";

   @RBEntry("Compare")
   public static final String COMPARE_BUTTON = "24";

   @RBEntry("{0} is not checked out by you.")
   public static final String NOT_CHECKED_OUT = "notCheckedOut";
}
