package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.vc.vcResource")
public final class vcResource extends WTListResourceBundle {
    @RBEntry("\"{0}\" is the latest iteration and would be deleted.")
    public static final String LATEST_ITERATION_DELETE = "0";
}
