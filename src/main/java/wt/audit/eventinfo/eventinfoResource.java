package wt.audit.eventinfo;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.audit.eventinfo.eventinfoResource")
public final class eventinfoResource extends WTListResourceBundle {

   @RBEntry("Variable name:")
   public static final String PRIVATE_CONSTANT_0 = "200";

   @RBEntry("Variable type:")
   public static final String PRIVATE_CONSTANT_1 = "201";

   @RBEntry("Variable value:")
   public static final String PRIVATE_CONSTANT_2 = "202";
}
