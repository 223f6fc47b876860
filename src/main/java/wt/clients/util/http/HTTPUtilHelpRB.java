package wt.clients.util.http;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.util.http.HTTPUtilHelpRB")
public final class HTTPUtilHelpRB extends WTListResourceBundle {

   @RBEntry("chooseFile")
   public static final String PRIVATE_CONSTANT_0 = "Help/chooseFile/chooseFile";
}
