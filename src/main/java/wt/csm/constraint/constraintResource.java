package wt.csm.constraint;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.csm.constraint.constraintResource")
public final class constraintResource extends WTListResourceBundle {

    @RBEntry("Rank")
    public static final String RANK_SHORT = "rnkmsg0";

    @RBEntry("Ranks the values of the ranking attribute of a classified object.")
    public static final String RANK_LONG = "rnkmsg1";

    @RBEntry("Rank")
    public static final String RANK_NAME = "rnkmsg2";

    @RBEntry("The constraints of class \"{0}\" could not be queried.")
    public static final String QUERY_FAILED = "rnkmsg3";

    @RBEntry("An object of class \"{0}\" could not be created.")
    public static final String CREATE_FAILED = "rnkmsg4";

    @RBEntry("The rank \"{0}\" is calculated by the ranking service and cannot be changed here.")
    public static final String RANK_CALCULATED = "rnkmsg5";
}
