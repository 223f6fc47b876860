package wt.clients.site;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.site.SiteResource")
public final class SiteResource extends WTListResourceBundle {

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_0 = "3";

   @RBEntry("Close")
   public static final String PRIVATE_CONSTANT_1 = "4";

   @RBEntry("Create")
   public static final String PRIVATE_CONSTANT_2 = "5";

   @RBEntry("Update")
   public static final String PRIVATE_CONSTANT_3 = "6";

   @RBEntry("Delete")
   public static final String PRIVATE_CONSTANT_4 = "7";

   @RBEntry("View")
   public static final String PRIVATE_CONSTANT_5 = "8";

   @RBEntry("Retrieve")
   public static final String PRIVATE_CONSTANT_6 = "9";

   @RBEntry("Import Key")
   public static final String PRIVATE_CONSTANT_7 = "10";

   @RBEntry("Export Key")
   public static final String PRIVATE_CONSTANT_8 = "11";

   @RBEntry("Update Keys")
   public static final String PRIVATE_CONSTANT_9 = "12";

   @RBEntry("Site Name")
   public static final String PRIVATE_CONSTANT_10 = "15";

   @RBEntry("M")
   public static final String PRIVATE_CONSTANT_11 = "16";

   @RBEntry("R")
   public static final String PRIVATE_CONSTANT_12 = "17";

   @RBEntry("P")
   public static final String PRIVATE_CONSTANT_13 = "18";

   @RBEntry("URL")
   public static final String PRIVATE_CONSTANT_14 = "19";

   @RBEntry("Key Generation Date")
   public static final String PRIVATE_CONSTANT_15 = "20";

   @RBEntry("Description")
   public static final String PRIVATE_CONSTANT_16 = "21";

   @RBEntry("Master")
   public static final String PRIVATE_CONSTANT_17 = "22";

   @RBEntry("Replica")
   public static final String PRIVATE_CONSTANT_18 = "23";

   @RBEntry("Product Replication Peer")
   public static final String PRIVATE_CONSTANT_19 = "24";

   @RBEntry("Create Site")
   public static final String PRIVATE_CONSTANT_20 = "25";

   @RBEntry("Update Site")
   public static final String PRIVATE_CONSTANT_21 = "26";

   @RBEntry("View Site")
   public static final String PRIVATE_CONSTANT_22 = "27";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_23 = "28";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_24 = "29";

   @RBEntry("A site needs a name and a URL.")
   public static final String PRIVATE_CONSTANT_25 = "30";

   @RBEntry("No principal is named \"{0}\".")
   public static final String PRIVATE_CONSTANT_26 = "31";

   @RBEntry("Delete the selected site?")
   public static final String PRIVATE_CONSTANT_27 = "32";

   @RBEntry("Principal")
   public static final String PRIVATE_CONSTANT_28 = "37";

   @RBEntry("List of Sites")
   public static final String PRIVATE_CONSTANT_29 = "61";

   @RBEntry("Generating the key pair...")
   public static final String PRIVATE_CONSTANT_30 = "63";

   @RBEntry(" (Master)")
   public static final String PRIVATE_CONSTANT_31 = "67";
}
