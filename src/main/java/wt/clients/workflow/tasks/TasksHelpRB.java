package wt.clients.workflow.tasks;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.tasks.TasksHelpRB")
public final class TasksHelpRB extends WTListResourceBundle {

   @RBEntry("WfTasks")
   public static final String PRIVATE_CONSTANT_0 = "Help/Tasks/WfTasks";

   @RBEntry("AugmentLifeCycleHelp")
   public static final String PRIVATE_CONSTANT_1 = "Help/Tasks/AugmentLifeCycleHelp";
}
