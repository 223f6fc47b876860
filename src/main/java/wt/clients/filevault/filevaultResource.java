package wt.clients.filevault;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.filevault.filevaultResource")
public final class filevaultResource extends WTListResourceBundle {

   @RBEntry("Move files instead of removing")
   public static final String PRIVATE_CONSTANT_0 = "444";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_1 = "1";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_2 = "2";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_3 = "3";

   @RBEntry("Top")
   public static final String PRIVATE_CONSTANT_4 = "4";

   @RBEntry("Up")
   public static final String PRIVATE_CONSTANT_5 = "5";

   @RBEntry("Down")
   public static final String PRIVATE_CONSTANT_6 = "6";

   @RBEntry("Bottom")
   public static final String PRIVATE_CONSTANT_7 = "7";

   @RBEntry("Update Vault")
   public static final String PRIVATE_CONSTANT_8 = "11";

   @RBEntry(":")
   public static final String PRIVATE_CONSTANT_9 = "14";

   @RBEntry("Show writable folders")
   public static final String PRIVATE_CONSTANT_10 = "28";

   @RBEntry("Show all folders")
   public static final String PRIVATE_CONSTANT_11 = "29";

   @RBEntry("Folders")
   public static final String PRIVATE_CONSTANT_12 = "48";

   @RBEntry("Delete")
   public static final String PRIVATE_CONSTANT_13 = "58";

   @RBEntry("Update")
   public static final String PRIVATE_CONSTANT_14 = "61";

   @RBEntry("The vault was not found.")
   public static final String PRIVATE_CONSTANT_15 = "79";

   @RBEntry("The host was not found.")
   public static final String PRIVATE_CONSTANT_16 = "80";

   @RBEntry("The folder was not found.")
   public static final String PRIVATE_CONSTANT_17 = "81";

   @RBEntry("No vault was given.")
   public static final String PRIVATE_CONSTANT_18 = "82";

   @RBEntry("Enter a vault name.")
   public static final String PRIVATE_CONSTANT_19 = "97";

   @RBEntry("The root folder mount was not found.")
   public static final String PRIVATE_CONSTANT_20 = "131";

   @RBEntry("Cache vault")
   public static final String PRIVATE_CONSTANT_21 = "132";

   @RBEntry("The site already has an enabled cache vault of this class.")
   public static final String PRIVATE_CONSTANT_22 = "135";

   @RBEntry("Update Vault")
   public static final String PRIVATE_CONSTANT_23 = "136";

   @RBEntry("Cache Vault")
   public static final String PRIVATE_CONSTANT_24 = "138";

   @RBEntry("The site has no enabled cache vault left.")
   public static final String PRIVATE_CONSTANT_25 = "141";

   @RBEntry("Status error: ")
   public static final String PRIVATE_CONSTANT_26 = "201";

   @RBEntry("The rules could not be retrieved: ")
   public static final String PRIVATE_CONSTANT_27 = "203";

   @RBEntry("The rule could not be deleted: ")
   public static final String PRIVATE_CONSTANT_28 = "204";

   @RBEntry("The rule was deleted.")
   public static final String PRIVATE_CONSTANT_29 = "212";

   @RBEntry("Site")
   public static final String PRIVATE_CONSTANT_30 = "351";

   @RBEntry("File Vault")
   public static final String PRIVATE_CONSTANT_31 = "352";

   @RBEntry("All")
   public static final String PRIVATE_CONSTANT_32 = "361";

   @RBEntry("Full Class")
   public static final String PRIVATE_CONSTANT_33 = "362";

   @RBEntry("Class")
   public static final String PRIVATE_CONSTANT_34 = "363";

   @RBEntry("State")
   public static final String PRIVATE_CONSTANT_35 = "364";

   @RBEntry("File Vault")
   public static final String PRIVATE_CONSTANT_36 = "365";

   @RBEntry("Vaulting Rule")
   public static final String PRIVATE_CONSTANT_37 = "366";

   @RBEntry("Retrieve")
   public static final String PRIVATE_CONSTANT_38 = "371";

   @RBEntry("Create...")
   public static final String PRIVATE_CONSTANT_39 = "372";

   @RBEntry("{0} is the default target for the site now. Make this vault the default target instead?")
   public static final String PRIVATE_CONSTANT_40 = "423";

   @RBEntry("The site needs a default target vault: keep this vault as its default target.")
   public static final String PRIVATE_CONSTANT_41 = "424";

   @RBEntry("Replica vault")
   public static final String PRIVATE_CONSTANT_42 = "433";

   @RBEntry("Vault type:")
   public static final String PRIVATE_CONSTANT_43 = "434";

   @RBEntry("Default target for site")
   public static final String PRIVATE_CONSTANT_44 = "435";

   @RBEntry("Automatically create folders")
   public static final String PRIVATE_CONSTANT_45 = "436";

   @RBEntry("Delete the rule")
   public static final String PRIVATE_CONSTANT_46 = "441";

   @RBEntry("Master vault")
   public static final String PRIVATE_CONSTANT_47 = "447";

   @RBEntry("Default target for system objects")
   public static final String PRIVATE_CONSTANT_48 = "448";

   @RBEntry("The site needs a default target vault for system objects: keep this vault as that target.")
   public static final String PRIVATE_CONSTANT_49 = "449";

   @RBEntry("{0} is the default target for system objects now. Make this vault the default target instead?")
   public static final String PRIVATE_CONSTANT_50 = "450";

   @RBEntry("Include in automatic vault cleanup")
   public static final String PRIVATE_CONSTANT_51 = "475";
}
