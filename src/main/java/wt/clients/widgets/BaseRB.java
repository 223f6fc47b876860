package wt.clients.widgets;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.widgets.BaseRB")
public final class BaseRB extends WTListResourceBundle {

    @RBEntry("Creating...")
    public static final String STATUS_CREATE = "bst00";

    @RBEntry("View Mode")
    public static final String STATUS_VIEW = "bst01";

    @RBEntry("Deleting...")
    public static final String STATUS_DELETE = "bst03";
}
