package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.sandbox.sandboxResource")
public final class sandboxResource extends WTListResourceBundle {

   @RBEntry("\"{0}\" is already checked out to a project.")
   public static final String ALREADY_CHECKED_OUT = "1";

   @RBEntry("\"{0}\" is not checked out to a project and has no initial check-in data.")
   public static final String NOT_CHECKED_OUT = "2";
}
