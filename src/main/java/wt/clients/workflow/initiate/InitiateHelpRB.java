package wt.clients.workflow.initiate;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.initiate.InitiateHelpRB")
public final class InitiateHelpRB extends WTListResourceBundle {

   @RBEntry("WfInitiate")
   public static final String PRIVATE_CONSTANT_0 = "Help/Initiate/WfInitiate";
}
