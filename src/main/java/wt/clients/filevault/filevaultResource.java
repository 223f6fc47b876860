package wt.clients.filevault;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.filevault.filevaultResource")
public final class filevaultResource extends WTListResourceBundle {

   @RBEntry("Move files instead of removing")
   public static final String PRIVATE_CONSTANT_0 = "444";
}
