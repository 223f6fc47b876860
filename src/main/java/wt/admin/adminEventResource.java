package wt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.admin.adminEventResource")
public final class adminEventResource extends WTListResourceBundle {

    @RBEntry("Pre-Change Domain")
    public static final String PRE_CHANGE_DOMAIN = "PRE_CHANGE_DOMAIN";

    @RBEntry("Change Domain")
    public static final String POST_CHANGE_DOMAIN = "POST_CHANGE_DOMAIN";
}
