package wt.filter;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.filter.filterResource")
public final class filterResource extends WTListResourceBundle {

    @RBEntry("Only the owner of a navigation criteria can share or unshare it.")
    public static final String CANNOT_TOGGLE_SHARED = "CANNOT_TOGGLE_SHARED";

    @RBEntry("At least one of the navigation criteria to compare must be given.")
    public static final String NON_NULL_ARG_REQIRED = "NON_NULL_ARG_REQIRED";

    @RBEntry("The filter template \"{0}\" of type \"{1}\" cannot be registered to a container of class {2}.")
    public static final String TEMPLATE_CONTAINER_NOT_ALLOWED = "104";

    @RBEntry("Default")
    public static final String DEFAULT_EXPANSION_CRITERIA_NAME = "105";
}
