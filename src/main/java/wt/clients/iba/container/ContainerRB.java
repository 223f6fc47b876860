package wt.clients.iba.container;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.iba.container.ContainerRB")
public final class ContainerRB extends WTListResourceBundle {

    @RBEntry("Values")
    public static final String VALUES_TAB = "ti04";

    @RBEntry("Current Values")
    public static final String VALUES_LIST = "ti05";

    @RBEntry("Add")
    public static final String ADD = "la01";

    @RBEntry("Remove")
    public static final String REMOVE = "la02";

    @RBEntry("The value of \"{0}\" is not valid: {1}")
    public static final String VALUE_NOT_VALID = "msg01";

    @RBEntry("The last value cannot be removed because of the constraint {0}.")
    public static final String LAST_VALUE_CONSTRAINED = "msg04";
}
