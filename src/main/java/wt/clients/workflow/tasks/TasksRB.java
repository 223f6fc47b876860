package wt.clients.workflow.tasks;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.tasks.TasksRB")
public final class TasksRB extends WTListResourceBundle {
   @RBEntry("The help system could not be started: ")
   public static final String HELP_ERROR = "2";

   @RBEntry("Save")
   public static final String SAVE_BUTTON = "4";

   @RBEntry("Reset")
   public static final String RESET_BUTTON = "5";

   @RBEntry("Help")
   public static final String HELP_BUTTON = "6";

   @RBEntry("Roles")
   public static final String ROLES_LABEL = "7";

   @RBEntry(":")
   public static final String COLON = "8";

   @RBEntry("Saving...")
   public static final String SAVING = "14";

   @RBEntry("Update Team Variables")
   public static final String UPDATE_TEAM_VARIABLES = "20";

   @RBEntry("Saved.")
   public static final String SAVED = "21";

   @RBEntry("The saved values were restored.")
   public static final String RESET_DONE = "22";

   @RBEntry("Observe")
   public static final String OBSERVE_TASK = "observe";

   @RBEntry("Submit")
   public static final String SUBMIT_TASK = "submit";

   @RBEntry("Review")
   public static final String REVIEW_TASK = "review";

   @RBEntry("Promote")
   public static final String PROMOTE_TASK = "promote";

   @RBEntry("Task")
   public static final String WF_TASK = "WfTask";
}
