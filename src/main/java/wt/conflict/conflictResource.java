package wt.conflict;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.conflict.conflictResource")
public final class conflictResource extends WTListResourceBundle {
    @RBEntry("The conflict is resolved with the resolution given.")
    public static final String RESOLUTION_PROVIDED = "0";
}
