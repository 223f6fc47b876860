package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.vc.wip.wipResource")
public final class wipResource extends WTListResourceBundle {

   @RBEntry("Only the latest iteration can be checked out; an earlier iteration was selected.")
   public static final String PRIVATE_CONSTANT_0 = "10";

   @RBEntry("\"{0}\" is already checked out.")
   public static final String PRIVATE_CONSTANT_1 = "11";

   @RBEntry("\"{0}\" is not checked out.")
   public static final String PRIVATE_CONSTANT_2 = "12";
}
