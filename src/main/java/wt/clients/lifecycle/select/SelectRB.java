package wt.clients.lifecycle.select;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.lifecycle.select.SelectRB")
public final class SelectRB extends WTListResourceBundle {

   @RBEntry("Unable to show help: ")
   public static final String PRIVATE_CONSTANT_0 = "2";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_1 = "6";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_2 = "8";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_3 = "10";

   @RBEntry("Error")
   public static final String PRIVATE_CONSTANT_4 = "12";

   @RBEntry("Reassign Team Template")
   public static final String PRIVATE_CONSTANT_5 = "17";

   @RBEntry("Set Life Cycle State")
   public static final String PRIVATE_CONSTANT_6 = "26";

   @RBEntry("Related Process")
   public static final String PRIVATE_CONSTANT_7 = "27";

   @RBEntry("Life Cycle State")
   public static final String PRIVATE_CONSTANT_8 = "28";

   @RBEntry("Terminate related process")
   public static final String PRIVATE_CONSTANT_9 = "29";

   @RBEntry("{0} is at state {1}.")
   public static final String PRIVATE_CONSTANT_11 = "30";

   @RBEntry(":")
   public static final String PRIVATE_CONSTANT_10 = "31";
}
