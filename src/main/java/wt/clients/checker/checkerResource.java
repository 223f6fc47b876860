package wt.clients.checker;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.checker.checkerResource")
public final class checkerResource extends WTListResourceBundle {

   @RBEntry("Install the boot jar extension on this computer?")
   public static final String PRIVATE_CONSTANT_0 = "3";

   @RBEntry("Boot Jar Installation")
   public static final String PRIVATE_CONSTANT_1 = "4";

   @RBEntry("A newer boot jar is available. Update the installed boot jar?")
   public static final String PRIVATE_CONSTANT_2 = "10";

   @RBEntry("Reading the local boot jar properties and Java extension directories")
   public static final String PRIVATE_CONSTANT_3 = "14";

   @RBEntry("Installing the boot jar into the Java extension directory")
   public static final String PRIVATE_CONSTANT_4 = "15";

   @RBEntry("Updating the installed boot jar")
   public static final String PRIVATE_CONSTANT_5 = "16";

   @RBEntry("Setting the boot socket factory system properties")
   public static final String PRIVATE_CONSTANT_6 = "17";
}
