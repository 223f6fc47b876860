package wt.clients.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBNameException;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.scheduler.SchedPanelResources")
@RBNameException
public final class SchedPanelResources extends WTListResourceBundle {

   @RBEntry("Refresh")
   public static final String PRIVATE_CONSTANT_0 = "100";

   @RBEntry("Update")
   public static final String PRIVATE_CONSTANT_1 = "101";

   @RBEntry("View")
   public static final String PRIVATE_CONSTANT_2 = "102";

   @RBEntry("Delete")
   public static final String PRIVATE_CONSTANT_3 = "103";

   @RBEntry("Log")
   public static final String PRIVATE_CONSTANT_4 = "104";

   @RBEntry("Create")
   public static final String PRIVATE_CONSTANT_5 = "105";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_6 = "106";

   @RBEntry("Frequency")
   public static final String PRIVATE_CONSTANT_7 = "200";

   @RBEntry("Next Time")
   public static final String PRIVATE_CONSTANT_8 = "201";

   @RBEntry("The target method of the schedule could not be found.")
   public static final String PRIVATE_CONSTANT_9 = "300";

   @RBEntry("Completed")
   public static final String PRIVATE_CONSTANT_10 = "301";

   @RBEntry("Delete the selected schedule item?")
   public static final String PRIVATE_CONSTANT_11 = "302";

   @RBEntry("Cancel the selected schedule item?")
   public static final String PRIVATE_CONSTANT_12 = "303";

   @RBEntry(" weeks")
   public static final String PRIVATE_CONSTANT_24 = "402";

   @RBEntry(" week")
   public static final String PRIVATE_CONSTANT_25 = "403";

   @RBEntry(" days")
   public static final String PRIVATE_CONSTANT_26 = "404";

   @RBEntry(" day")
   public static final String PRIVATE_CONSTANT_27 = "405";

   @RBEntry("minutes")
   public static final String PRIVATE_CONSTANT_28 = "406";

   @RBEntry("minute")
   public static final String PRIVATE_CONSTANT_29 = "407";

   @RBEntry("hours")
   public static final String PRIVATE_CONSTANT_30 = "408";

   @RBEntry("hour")
   public static final String PRIVATE_CONSTANT_31 = "409";

   @RBEntry("second")
   public static final String PRIVATE_CONSTANT_32 = "410";

   @RBEntry("seconds")
   public static final String PRIVATE_CONSTANT_33 = "411";

   @RBEntry("Last Status")
   public static final String PRIVATE_CONSTANT_13 = "500";

   @RBEntry("Once")
   public static final String PRIVATE_CONSTANT_14 = "503";

   @RBEntry("The item is running; it is shown in view mode and cannot be updated.")
   public static final String PRIVATE_CONSTANT_15 = "504";

   @RBEntry("The item is running and cannot be deleted.")
   public static final String PRIVATE_CONSTANT_16 = "505";

   @RBEntry("The item is running.")
   public static final String PRIVATE_CONSTANT_17 = "507";

   @RBEntry("Log of {0}")
   public static final String PRIVATE_CONSTANT_18 = "600";

   @RBEntry("Start")
   public static final String PRIVATE_CONSTANT_19 = "601";

   @RBEntry("Completion")
   public static final String PRIVATE_CONSTANT_20 = "602";

   @RBEntry("Status")
   public static final String PRIVATE_CONSTANT_21 = "603";

   @RBEntry("Message")
   public static final String PRIVATE_CONSTANT_22 = "604";

   @RBEntry("Close")
   public static final String PRIVATE_CONSTANT_23 = "605";
}
