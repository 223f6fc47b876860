package wt.vc.views;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.vc.views.viewsResource")
public final class viewsResource extends WTListResourceBundle {

   @RBEntry("The view \"{0}\" does not exist.")
   public static final String VIEW_NOT_FOUND = "VIEW_NOT_FOUND";
}
