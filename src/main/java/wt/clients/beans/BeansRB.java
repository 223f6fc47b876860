package wt.clients.beans;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.beans.BeansRB")
public final class BeansRB extends WTListResourceBundle {

   @RBEntry("{0}:")
   public static final String PRIVATE_CONSTANT_0 = "11";

   @RBEntry("*{0}:")
   public static final String PRIVATE_CONSTANT_32 = "12";

   @RBEntry("Find")
   public static final String PRIVATE_CONSTANT_1 = "41";

   @RBEntry("All")
   public static final String PRIVATE_CONSTANT_2 = "61";

   @RBEntry("Group")
   public static final String PRIVATE_CONSTANT_3 = "62";

   @RBEntry("Organization Name")
   public static final String PRIVATE_CONSTANT_4 = "71";

   @RBEntry("Directory Service:")
   public static final String PRIVATE_CONSTANT_5 = "82";

   @RBEntry("User Name")
   public static final String PRIVATE_CONSTANT_6 = "83";

   @RBEntry("Notice")
   public static final String PRIVATE_CONSTANT_7 = "84";

   @RBEntry("The entered group name does not exist. If 'All' service is selected, please enter group name in format: group name (specific service name).")
   public static final String PRIVATE_CONSTANT_8 = "85";

   @RBEntry("Group Name:")
   public static final String PRIVATE_CONSTANT_9 = "86";

   @RBEntry("Find Group")
   public static final String PRIVATE_CONSTANT_10 = "87";

   @RBEntry("Organization Name:")
   public static final String PRIVATE_CONSTANT_11 = "88";

   @RBEntry("Find Organization")
   public static final String PRIVATE_CONSTANT_12 = "89";

   @RBEntry("Directory Service")
   public static final String PRIVATE_CONSTANT_13 = "90";

   @RBEntry("User Id")
   public static final String PRIVATE_CONSTANT_14 = "91";

   @RBEntry("Qualifier")
   public static final String PRIVATE_CONSTANT_15 = "92";

   @RBEntry("Groups")
   public static final String PRIVATE_CONSTANT_16 = "35";

   @RBEntry("Users")
   public static final String PRIVATE_CONSTANT_17 = "36";

   @RBEntry("Actors")
   public static final String PRIVATE_CONSTANT_18 = "37";

   @RBEntry("Roles")
   public static final String PRIVATE_CONSTANT_19 = "38";

   @RBEntry("Add >>")
   public static final String PRIVATE_CONSTANT_20 = "42";

   @RBEntry("Add All >>")
   public static final String PRIVATE_CONSTANT_21 = "43";

   @RBEntry("<< Remove")
   public static final String PRIVATE_CONSTANT_22 = "44";

   @RBEntry("<< Remove All")
   public static final String PRIVATE_CONSTANT_23 = "45";

   @RBEntry("Selected Participants")
   public static final String PRIVATE_CONSTANT_24 = "46";

   @RBEntry("Name")
   public static final String PRIVATE_CONSTANT_25 = "66";

   @RBEntry("Organizations")
   public static final String PRIVATE_CONSTANT_26 = "68";

   @RBEntry("Selection Type")
   public static final String PRIVATE_CONSTANT_27 = "93";

   @RBEntry("Principal")
   public static final String PRIVATE_CONSTANT_28 = "94";

   @RBEntry("All Except Principal")
   public static final String PRIVATE_CONSTANT_29 = "95";

   @RBEntry("Directory Service")
   public static final String PRIVATE_CONSTANT_30 = "96";

   @RBEntry("Team Template:")
   public static final String PRIVATE_CONSTANT_31 = "97";

   @RBEntry("Life Cycle:")
   public static final String PRIVATE_CONSTANT_33 = "98";
}
