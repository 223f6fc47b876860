package wt.clients.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.definer.DefinerRB")
public final class DefinerRB extends WTListResourceBundle {

   @RBEntry("OK")
   public static final String OK = "0";

   @RBEntry("Compile Progress")
   public static final String COMPILE_PROGRESS = "9";
}
