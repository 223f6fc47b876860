package wt.inf.sharing;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.sharing.sharingResource")
public final class sharingResource extends WTListResourceBundle {

    @RBEntry("\"{0}\" is already shared to \"{1}\" in another way.")
    public static final String ALREADY_SHARED = "0";

    @RBEntry("The share of \"{0}\" can't be changed: {1}.")
    public static final String INVALID_OPERATION = "2";

    @RBEntry("disable the share")
    public static final String DISABLE_SHARE = "3";

    @RBEntry("enable the share")
    public static final String ENABLE_SHARE = "4";

    @RBEntry("remove the share")
    public static final String REMOVE_SHARE = "5";

    @RBEntry("\"{0}\" can't be shared to this context.")
    public static final String NOT_SHAREABLE = "7";

    @RBEntry("Nothing can be shared to \"{0}\": its state is {1}.")
    public static final String INVALID_CONTAINER_STATE = "8";

    @RBEntry("These objects are shared to a project and would be deleted with it: {0}")
    public static final String PROJECT_SHARE_DELETE = "9";

    @RBEntry("The share's source and target contexts belong to different organizations.")
    public static final String CROSS_ORGANIZATION = "10";

    @RBEntry("A share by life cycle state needs a state.")
    public static final String STATE_REQUIRED = "11";

    @RBEntry("One-off versions can't be shared: {0}")
    public static final String ONE_OFF_VERSIONS = "12";

    @RBEntry("Sharing is not enabled in \"{0}\".")
    public static final String SHARING_NOT_ENABLED = "13";

    @RBEntry("The argument \"{0}\" must not be null or empty.")
    public static final String EMPTY_ARGUMENT = "24";
}
