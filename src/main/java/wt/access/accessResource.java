package wt.access;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.accessResource")
public final class accessResource extends WTListResourceBundle {

    @RBEntry("(Secured information)")
    public static final String SECURED_INFORMATION = "18";
}
