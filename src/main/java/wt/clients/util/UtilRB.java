package wt.clients.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.util.UtilRB")
public final class UtilRB extends WTListResourceBundle {

   @RBEntry("All")
   public static final String PRIVATE_CONSTANT_0 = "0";

   @RBEntry(" ")
   public static final String PRIVATE_CONSTANT_1 = "1";

   @RBEntry("Home page...")
   public static final String PRIVATE_CONSTANT_2 = "26";

   @RBEntry("Home page...")
   public static final String PRIVATE_CONSTANT_3 = "37";

   @RBEntry("The applet {0} is not shown in a browser window whose scripts it could call.")
   public static final String PRIVATE_CONSTANT_4 = "40";

   @RBEntry("Rename")
   public static final String PRIVATE_CONSTANT_5 = "41";

   @RBEntry("Save As")
   public static final String PRIVATE_CONSTANT_6 = "42";

   @RBEntry("Name:")
   public static final String PRIVATE_CONSTANT_7 = "43";

   @RBEntry("Location:")
   public static final String PRIVATE_CONSTANT_8 = "44";

   @RBEntry("Browse...")
   public static final String PRIVATE_CONSTANT_9 = "45";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_10 = "46";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_11 = "47";
}
