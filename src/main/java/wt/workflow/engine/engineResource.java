package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.workflow.engine.engineResource")
public final class engineResource extends WTListResourceBundle {

    @RBEntry("The transition \"{0}\" is not valid for \"{1}\" in the state \"{2}\".")
    public static final String INVALID_TRANSITION = "0";
}
