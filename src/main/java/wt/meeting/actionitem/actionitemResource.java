package wt.meeting.actionitem;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.meeting.actionitem.actionitemResource")
public final class actionitemResource extends WTListResourceBundle {

    @RBEntry("An action item must have a name.")
    public static final String PRIVATE_CONSTANT_34 = "34";

    @RBEntry("You are not allowed to resolve this action item.")
    public static final String PRIVATE_CONSTANT_35 = "35";

    @RBEntry("Action item \"{0}\": no notification sender email address (\"{1}\"); set wt.notify.notificationSenderEmail.")
    public static final String PRIVATE_CONSTANT_36 = "36";
}
