package wt.clients.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.vc.VcRB")
public final class VcRB extends WTListResourceBundle {

   @RBEntry("All Versions of")
   public static final String PRIVATE_CONSTANT_7 = "allVersionsOf";

   @RBEntry("Help")
   public static final String PRIVATE_CONSTANT_12 = "helpButton";

   @RBEntry("View")
   public static final String PRIVATE_CONSTANT_13 = "viewButton";

   @RBEntry("Windchill Explorer")
   public static final String PRIVATE_CONSTANT_14 = "explorerButton";

   @RBEntry("Close")
   public static final String PRIVATE_CONSTANT_15 = "closeButton";

   @RBEntry("Create Date")
   public static final String PRIVATE_CONSTANT_33 = "Create Date";

   @RBEntry("Created By")
   public static final String PRIVATE_CONSTANT_34 = "Created By";

   @RBEntry("Last Modified Date")
   public static final String PRIVATE_CONSTANT_37 = "Last Modified Date";

   @RBEntry("Team")
   public static final String PRIVATE_CONSTANT_38 = "TeamTemplate";

   @RBEntry("State")
   public static final String PRIVATE_CONSTANT_39 = "State";

   @RBEntry("Version")
   public static final String PRIVATE_CONSTANT_40 = "Version";

   @RBEntry("Compare")
   public static final String COMPARE_BUTTON = "24";

   @RBEntry("No note is available.")
   public static final String NOTE_NOT_AVAILABLE = "10";

   @RBEntry("{0} is not checked out by you.")
   public static final String NOT_CHECKED_OUT = "notCheckedOut";

   @RBEntry("Comment:")
   public static final String PRIVATE_CONSTANT_2 = "commentLabel";

   @RBEntry("Location:")
   public static final String PRIVATE_CONSTANT_3 = "locationLabel";

   @RBEntry("Iteration History of")
   public static final String PRIVATE_CONSTANT_6 = "iterationHistoryOf";

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_9 = "okButton";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_10 = "cancelButton";

   @RBEntry("Browse")
   public static final String PRIVATE_CONSTANT_20 = "browseButton";

   @RBEntry("...")
   public static final String PRIVATE_CONSTANT_22 = "ellipses";

   @RBEntry("*")
   public static final String PRIVATE_CONSTANT_23 = "required";

   @RBEntry("Iteration")
   public static final String PRIVATE_CONSTANT_36 = "Iteration";

   @RBEntry("Unable to initialize class {0}")
   public static final String UNABLE_TO_INITIALIZE_CLASS = "17";

   @RBEntry("The location field contains the following error: {0}")
   public static final String LOCATION_NOT_VALID = "20";

   @RBEntry("\"{0}\" is a working copy: deleting it undoes the check out of the original in {1}. Do you want to delete it?")
   public static final String VERIFY_DELETE_WORKING_COPY = "25";

   @RBEntry("Iteration History of {0}")
   public static final String ITERATION_HISTORY_OF = "30";

   @RBEntry("Undoing the check out of \"{0}\" loses all changes. Do you want to undo the check out?")
   public static final String VERIFY_UNDO_CHECKOUT = "29";
}
