package wt.clients.lifecycle.administrator;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.lifecycle.administrator.LifeCycleAdminHelpRB")
public final class LifeCycleAdminHelpRB extends WTListResourceBundle {

   @RBEntry("MainHelp")
   public static final String PRIVATE_CONSTANT_0 = "Help/LifeCycleAdministrator/MainHelp";
}
