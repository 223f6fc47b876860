package wt.adapter;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.adapter.adapterResource")
public final class adapterResource extends WTListResourceBundle {

    @RBEntry("The webject {0} returned no result.")
    public static final String NO_RESULT = "1";

    @RBEntry("The WHERE clause \"{0}\" cannot be parsed.")
    public static final String BAD_WHERE = "2";

    @RBEntry("The parameter {0} is required.")
    public static final String MISSING_PARAMETER = "8";

    @RBEntry("No webject delegate is registered for the webject {0} and the class \"{1}\".")
    public static final String NO_DELEGATE = "13";

    @RBEntry("The session {0} does not belong to the user {1}.")
    public static final String SESSION_USER = "14";

    @RBEntry("The session {0} does not exist or has expired.")
    public static final String NO_SESSION = "15";

    @RBEntry("The session {0} is in use by another request.")
    public static final String SESSION_IN_USE = "16";

    @RBEntry("The request for the session {0} has no authenticated user.")
    public static final String SESSION_NO_USER = "17";

    @RBEntry("No objects match the query.")
    public static final String NO_MATCH = "20";

    @RBEntry("The value \"{1}\" of the parameter {0} is not valid.")
    public static final String BAD_PARAMETER_VALUE = "21";

    @RBEntry("\"{0}\" is not a valid object reference.")
    public static final String BAD_REFERENCE = "22";

    @RBEntry("The context \"{0}\" has no creation base for {1} in the service {2}.")
    public static final String NO_CREATION_BASE = "25";

    @RBEntry("The value \"{1}\" of the attribute {0} is not valid.")
    public static final String BAD_ATTRIBUTE_VALUE = "26";

    @RBEntry("{0}: only instance based attribute holders have the attribute ")
    public static final String NOT_IBA_HOLDER = "30";

    @RBEntry("{0}: the object is checked out by another user ")
    public static final String CHECKED_OUT_BY_OTHER = "32";
}
