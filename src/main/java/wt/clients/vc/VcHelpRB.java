package wt.clients.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.vc.VcHelpRB")
public final class VcHelpRB extends WTListResourceBundle {

   @RBEntry("Revise")
   public static final String PRIVATE_CONSTANT_0 = "Help/vc/Revise";

   @RBEntry("ReviseInstance")
   public static final String PRIVATE_CONSTANT_1 = "Help/vc/ReviseInstance";

   @RBEntry("VersionHistory")
   public static final String PRIVATE_CONSTANT_2 = "Help/vc/VersionHistory";

   @RBEntry("IterationHistory")
   public static final String PRIVATE_CONSTANT_3 = "Help/vc/IterationHistory";

   @RBEntry("IterationHistoryLC")
   public static final String PRIVATE_CONSTANT_4 = "Help/vc/IterationHistoryLC";
}
