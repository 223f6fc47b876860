package wt.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.scheduler.schedulerResource")
public final class schedulerResource extends WTListResourceBundle {

   @RBEntry("Ready")
   public static final String READY = "READY";

   @RBEntry("Executing")
   public static final String EXECUTING = "EXECUTING";

   @RBEntry("Completed")
   public static final String COMPLETED = "COMPLETED";

   @RBEntry("Completed with errors")
   public static final String ERROR_COMPLETED = "ERROR COMPLETED";

   @RBEntry("Failed")
   public static final String FAILED = "FAILED";

   @RBEntry("Aborted")
   public static final String ABORTED = "ABORTED";
}
