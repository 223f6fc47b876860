package wt.workflow.work;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.workflow.work.workResource")
public final class workResource extends WTListResourceBundle {

    @RBEntry("The object named in the request no longer exists.")
    public static final String OBJECT_NO_LONGER_EXISTS = "34";

    @RBEntry("This work item has already been completed.")
    public static final String WORK_ITEM_COMPLETE = "46";

    @RBEntry("This action does not accept a multipart form.")
    public static final String MULTIPART_NOT_ACCEPTED = "202";

    @RBEntry("The class named in the request was not found.")
    public static final String CLASS_NOT_FOUND = "206";

    @RBEntry("You are not allowed to perform this action on the work item.")
    public static final String ACTION_NOT_ALLOWED = "208";
}
