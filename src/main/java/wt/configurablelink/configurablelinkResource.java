package wt.configurablelink;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.configurablelink.configurablelinkResource")
public final class configurablelinkResource extends WTListResourceBundle {

    @RBEntry("Created the configurable reference link {0} from {2} to {1}.")
    public static final String PRIVATE_CONSTANT_0 = "0";

    @RBEntry("No role A object was found.")
    public static final String PRIVATE_CONSTANT_1 = "1";

    @RBEntry("More than one role A object was found.")
    public static final String PRIVATE_CONSTANT_2 = "2";

    @RBEntry("The organization \"{0}\" was not found.")
    public static final String PRIVATE_CONSTANT_3 = "3";

    @RBEntry("\"{0}\" is not a supported configurable link type.")
    public static final String PRIVATE_CONSTANT_5 = "5";

    @RBEntry("No role B object was found.")
    public static final String PRIVATE_CONSTANT_6 = "6";

    @RBEntry("More than one role B object was found.")
    public static final String PRIVATE_CONSTANT_7 = "7";

    @RBEntry("No association constraints are defined for the link type \"{0}\".")
    public static final String PRIVATE_CONSTANT_8 = "8";

    @RBEntry("The parameter \"{0}\" may not be null.")
    public static final String PRIVATE_CONSTANT_13 = "13";

    @RBEntry("Created the configurable masters link {0} from {2} to {1}.")
    public static final String PRIVATE_CONSTANT_14 = "14";

    @RBEntry("Created the configurable describe link {0} from {2} to {1}.")
    public static final String PRIVATE_CONSTANT_15 = "15";

    @RBEntry("The class {0} is not supported as a role of a configurable link.")
    public static final String PRIVATE_CONSTANT_16 = "16";

    @RBEntry("The type {0} is not supported as a role of a configurable link.")
    public static final String PRIVATE_CONSTANT_17 = "17";

    @RBEntry("A {0} may not be linked to a {2} by a link of type {1}.")
    public static final String PRIVATE_CONSTANT_18 = "18";

    @RBEntry("Iteration {1} of {0} was given without its version.")
    public static final String PRIVATE_CONSTANT_19 = "19";

    @RBEntry("The link {0} between {1} and {2} already exists.")
    public static final String PRIVATE_CONSTANT_20 = "20";

    @RBEntry("The role A object is checked out by another user, so its revision links may not be changed.")
    public static final String PRIVATE_CONSTANT_21 = "21";

    @RBEntry("The role A object is checked out; its revision links may be changed only on the working copy.")
    public static final String PRIVATE_CONSTANT_22 = "22";

    @RBEntry("Created the configurable revision link {0} from {2} to {1}.")
    public static final String PRIVATE_CONSTANT_23 = "23";

    @RBEntry("The configurable revision link {0} from {2} to {1} already exists and is used.")
    public static final String PRIVATE_CONSTANT_24 = "24";
}
