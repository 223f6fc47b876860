package wt.access;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.accessResource")
public final class accessResource extends WTListResourceBundle {

    @RBEntry("(Secured information)")
    public static final String SECURED_INFORMATION = "18";

    @RBEntry("ATTENTION: Secured action. You do not have the necessary authorization for this operation. Contact your administrator if you believe you should not receive this message.")
    public static final String NOT_AUTHORIZED_EXCEPTION = "19";
}
