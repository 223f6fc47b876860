package wt.clients.site;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.site.SiteManagerHelpRB")
public final class SiteManagerHelpRB extends WTListResourceBundle {

   @RBEntry("SiteManager")
   public static final String PRIVATE_CONSTANT_0 = "Help/sitemanager/SiteManager";
}
