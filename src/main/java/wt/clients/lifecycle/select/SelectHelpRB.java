package wt.clients.lifecycle.select;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.lifecycle.select.SelectHelpRB")
public final class SelectHelpRB extends WTListResourceBundle {

   @RBEntry("AssignLifeCycle")
   public static final String PRIVATE_CONSTANT_0 = "Help/AssignLifeCycle/AssignLifeCycleHelp";

   @RBEntry("SetLifeCycleState")
   public static final String PRIVATE_CONSTANT_1 = "Help/SetLifeCycleState/SetLifeCycleStateHelp";
}
