package wt.clients.project;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.project.ProjectRB")
public final class ProjectRB extends WTListResourceBundle {

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_0 = "23";

   @RBEntry("View...")
   public static final String PRIVATE_CONSTANT_1 = "26";

   @RBEntry("Delete")
   public static final String PRIVATE_CONSTANT_2 = "28";

   @RBEntry("Name")
   public static final String PRIVATE_CONSTANT_3 = "29";

   @RBEntry("Enabled")
   public static final String PRIVATE_CONSTANT_4 = "32";

   @RBEntry("Home page...")
   public static final String PRIVATE_CONSTANT_5 = "37";

   @RBEntry("Loading...")
   public static final String PRIVATE_CONSTANT_6 = "41";

   @RBEntry("Rename...")
   public static final String PRIVATE_CONSTANT_7 = "51";

   @RBEntry("Save As...")
   public static final String PRIVATE_CONSTANT_8 = "52";

   @RBEntry("Not Authorized")
   public static final String PRIVATE_CONSTANT_9 = "53";

   @RBEntry("Modification Not Allowed")
   public static final String PRIVATE_CONSTANT_10 = "65";

   @RBEntry("Context")
   public static final String PRIVATE_CONSTANT_11 = "71";

   @RBEntry("New...")
   public static final String PRIVATE_CONSTANT_12 = "78";

   @RBEntry("Update...")
   public static final String PRIVATE_CONSTANT_13 = "79";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_14 = "20";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_15 = "21";

   @RBEntry("Save")
   public static final String PRIVATE_CONSTANT_16 = "22";

   @RBEntry("Browse...")
   public static final String PRIVATE_CONSTANT_17 = "24";

   @RBEntry("View Team Template")
   public static final String PRIVATE_CONSTANT_18 = "33";

   @RBEntry("Update Team Template")
   public static final String PRIVATE_CONSTANT_19 = "34";

   @RBEntry("Create Team Template")
   public static final String PRIVATE_CONSTANT_20 = "35";

   @RBEntry("Copy From...")
   public static final String PRIVATE_CONSTANT_21 = "42";

   @RBEntry("Participants...")
   public static final String PRIVATE_CONSTANT_22 = "46";

   @RBEntry("Add All>>")
   public static final String PRIVATE_CONSTANT_23 = "47";

   @RBEntry("<<Remove")
   public static final String PRIVATE_CONSTANT_24 = "48";

   @RBEntry("<<Remove All")
   public static final String PRIVATE_CONSTANT_25 = "49";

   @RBEntry("Add>>")
   public static final String PRIVATE_CONSTANT_26 = "50";

   @RBEntry("Location:")
   public static final String PRIVATE_CONSTANT_27 = "57";

   @RBEntry("Description:")
   public static final String PRIVATE_CONSTANT_28 = "58";

   @RBEntry("Save Changes")
   public static final String PRIVATE_CONSTANT_29 = "68";

   @RBEntry("Name:")
   public static final String PRIVATE_CONSTANT_30 = "74";

   @RBEntry("Available Roles:")
   public static final String PRIVATE_CONSTANT_31 = "76";

   @RBEntry("Selected Roles:")
   public static final String PRIVATE_CONSTANT_32 = "77";

   @RBEntry("Yes")
   public static final String PRIVATE_CONSTANT_33 = "80";

   @RBEntry("No")
   public static final String PRIVATE_CONSTANT_34 = "81";

   @RBEntry("You are not authorized to create a team template here.")
   public static final String PRIVATE_CONSTANT_35 = "66";

   @RBEntry("Save the changes to {0}?")
   public static final String PRIVATE_CONSTANT_36 = "67";

   @RBEntry("Enter a name.")
   public static final String PRIVATE_CONSTANT_37 = "62";

   @RBEntry("The name is too long.")
   public static final String PRIVATE_CONSTANT_38 = "72";

   @RBEntry("The description is too long.")
   public static final String PRIVATE_CONSTANT_39 = "73";

   @RBEntry("Delete the team template {0}?")
   public static final String PRIVATE_CONSTANT_40 = "27";
}
