package wt.clients.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.scheduler.GenericSchedTimeFrameHelpRB")
public final class GenericSchedTimeFrameHelpRB extends WTListResourceBundle {

   @RBEntry("GenericSchedTimeFrame")
   public static final String PRIVATE_CONSTANT_0 = "Help/scheduler/GenericSchedTimeFrame";
}
