package wt.clients.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.scheduler.SchedPanelHelpRB")
public final class SchedPanelHelpRB extends WTListResourceBundle {

   @RBEntry("SchedPanel")
   public static final String PRIVATE_CONSTANT_0 = "Help/scheduler/SchedPanel";
}
