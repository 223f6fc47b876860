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
}
