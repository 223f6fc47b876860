package wt.clients.prodmgmt;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.prodmgmt.ProdMgmtHelpRB")
public final class ProdMgmtHelpRB extends WTListResourceBundle {

   @RBEntry("ConfigSpecTask")
   public static final String PRIVATE_CONSTANT_0 = "Help/prodmgmt/ConfigSpecTask";
}
