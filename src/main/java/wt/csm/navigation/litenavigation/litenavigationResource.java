package wt.csm.navigation.litenavigation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.csm.navigation.litenavigation.litenavigationResource")
public final class litenavigationResource extends WTListResourceBundle {

    @RBEntry("An object of class \"{0}\" cannot be updated from an object of class \"{1}\".")
    public static final String UPDATE_CLASS_MISMATCH = "3";

    @RBEntry("The value does not belong to the attribute definition of the query element.")
    public static final String VALUE_DEFINITION_MISMATCH = "5";
}
