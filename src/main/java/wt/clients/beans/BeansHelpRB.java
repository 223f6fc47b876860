package wt.clients.beans;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.beans.BeansHelpRB")
public final class BeansHelpRB extends WTListResourceBundle {

   @RBEntry("FindOrgPanel")
   public static final String PRIVATE_CONSTANT_0 = "Help/beans/FindOrgPanel";

   @RBEntry("FindUserPanel")
   public static final String PRIVATE_CONSTANT_1 = "Help/beans/FindUserPanel";

   @RBEntry("FindGroupPanel")
   public static final String PRIVATE_CONSTANT_2 = "Help/beans/FindGroupPanel";
}
