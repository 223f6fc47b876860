package wt.clients.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.definer.DefinerHelpRB")
public final class DefinerHelpRB extends WTListResourceBundle {

   @RBEntry("WfAdminHelp")
   public static final String PRIVATE_CONSTANT_0 = "Help/Definer/WfAdminHelp";

   @RBEntry("WfProxyTemplate")
   public static final String PRIVATE_CONSTANT_1 = "14";

   @RBEntry("WfNotifierTemplate")
   public static final String PRIVATE_CONSTANT_2 = "16";

   @RBEntry("WfInternalMethodTemplate")
   public static final String PRIVATE_CONSTANT_3 = "36";

   @RBEntry("WfCheckPointTemplate")
   public static final String PRIVATE_CONSTANT_4 = "43";
}
