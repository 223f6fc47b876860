package wt.clients.project;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.project.ProjectHelpRB")
public final class ProjectHelpRB extends WTListResourceBundle {

   @RBEntry("ProjectAdmin")
   public static final String PRIVATE_CONSTANT_0 = "Help/ProjectAdmin/ProjectAdminHelp";
}
