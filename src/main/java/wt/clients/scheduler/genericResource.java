package wt.clients.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.scheduler.genericResource")
public final class genericResource extends WTListResourceBundle {

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_0 = "100";

   @RBEntry("Time")
   public static final String PRIVATE_CONSTANT_1 = "107";

   @RBEntry("Immediate")
   public static final String PRIVATE_CONSTANT_2 = "108";

   @RBEntry("On Schedule")
   public static final String PRIVATE_CONSTANT_3 = "109";

   @RBEntry("Start Time")
   public static final String PRIVATE_CONSTANT_4 = "110";

   @RBEntry("Frequency")
   public static final String PRIVATE_CONSTANT_5 = "112";

   @RBEntry("Once")
   public static final String PRIVATE_CONSTANT_6 = "113";

   @RBEntry("Periodic")
   public static final String PRIVATE_CONSTANT_7 = "114";

   @RBEntry("Every")
   public static final String PRIVATE_CONSTANT_8 = "115";

   @RBEntry("Days")
   public static final String PRIVATE_CONSTANT_9 = "116";

   @RBEntry("Hours")
   public static final String PRIVATE_CONSTANT_10 = "117";

   @RBEntry("Minutes")
   public static final String PRIVATE_CONSTANT_11 = "118";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_12 = "120";

   @RBEntry("Clear")
   public static final String PRIVATE_CONSTANT_13 = "122";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_14 = "124";

   @RBEntry("There is no schedule item to update.")
   public static final String PRIVATE_CONSTANT_15 = "200";

   @RBEntry("The schedule window was opened in an unknown mode.")
   public static final String PRIVATE_CONSTANT_16 = "201";

   @RBEntry("The target method was not found in its class.")
   public static final String PRIVATE_CONSTANT_17 = "203";

   @RBEntry("The start time must not be in the past.")
   public static final String PRIVATE_CONSTANT_18 = "205";

   @RBEntry(":")
   public static final String PRIVATE_CONSTANT_19 = "300";
}
