package wt.csm.ranking.service;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.csm.ranking.service.serviceResource")
public final class serviceResource extends WTListResourceBundle {

    @RBEntry("The ranking context \"{0}\" was changed by another user.")
    public static final String CONTEXT_CHANGED = "0";

    @RBEntry("The ranking context could not be read: {0}")
    public static final String CONTEXT_NOT_READ = "1";

    @RBEntry("\"{0}\" cannot be checked out.")
    public static final String CHECKOUT_NOT_ALLOWED = "2";

    @RBEntry("The ranking context \"{0}\" is in use and cannot be deleted.")
    public static final String CONTEXT_IN_USE = "3";
}
