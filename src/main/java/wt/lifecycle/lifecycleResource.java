package wt.lifecycle;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.lifecycle.lifecycleResource")
public final class lifecycleResource extends WTListResourceBundle {

    @RBEntry("The life cycle of \"{0}\" can not be set: it is already stored.")
    public static final String LIFE_CYCLE_ALREADY_PERSISTENT = "127";

    @RBEntry("The life cycle template \"{0}\" was not found.")
    public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";

    @RBEntry("\"{0}\" has no life cycle.")
    public static final String NO_LIFE_CYCLE = "NO_LIFE_CYCLE";

    @RBEntry("The state \"{0}\" is not a state of the life cycle \"{1}\".")
    public static final String STATE_NOT_IN_LIFE_CYCLE = "STATE_NOT_IN_LIFE_CYCLE";
}
