package wt.meeting;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.meeting.meetingResource")
public final class meetingResource extends WTListResourceBundle {

    @RBEntry("Meeting \"{0}\" has more than one link to the same subject")
    public static final String PRIVATE_CONSTANT_0 = "0";

    @RBEntry("Subject \"{0}\" for meeting \"{1}\" does not exist")
    public static final String PRIVATE_CONSTANT_1 = "1";

    @RBEntry("Participant \"{0}\" for meeting \"{1}\" does not exist")
    public static final String PRIVATE_CONSTANT_2 = "2";

    @RBEntry("Meeting \"{0}\" has more than one link to the same participant")
    public static final String PRIVATE_CONSTANT_3 = "3";

    @RBEntry("Meeting created: {0}")
    public static final String PRIVATE_CONSTANT_10 = "10";

    @RBEntry("Meeting updated: {0}")
    public static final String PRIVATE_CONSTANT_11 = "11";

    @RBEntry("Meeting cancelled: {0}")
    public static final String PRIVATE_CONSTANT_12 = "12";

    @RBEntry("The meeting center URL is not set: set the property \"{0}\" or the organization's conferencing URL")
    public static final String PRIVATE_CONSTANT_31 = "31";

    @RBEntry("Meeting \"{0}\" has minutes and cannot be cancelled")
    public static final String PRIVATE_CONSTANT_32 = "32";

    @RBEntry("The meeting has no subjects to remove")
    public static final String PRIVATE_CONSTANT_34 = "34";

    @RBEntry("More participants are to be removed than the meeting has")
    public static final String PRIVATE_CONSTANT_35 = "35";

    @RBEntry("The method name must be given as <class>.<method>")
    public static final String PRIVATE_CONSTANT_36 = "36";

    @RBEntry("Meeting \"{0}\" does not exist")
    public static final String PRIVATE_CONSTANT_37 = "37";

    @RBEntry("Container \"{0}\" does not exist")
    public static final String PRIVATE_CONSTANT_38 = "38";

    @RBEntry("The meeting notification sender must be given as <class>.<method>")
    public static final String PRIVATE_CONSTANT_47 = "47";

    @RBEntry("The meeting notification sender must be a public static method")
    public static final String PRIVATE_CONSTANT_48 = "48";

    @RBEntry("The meeting center URL \"{0}\" is not valid")
    public static final String PRIVATE_CONSTANT_51 = "51";

    @RBEntry("Only revision controlled objects can be subjects of a meeting")
    public static final String PRIVATE_CONSTANT_668 = "668";

    @RBEntry("The meeting host \"{0}\" has no e-mail address")
    public static final String PRIVATE_CONSTANT_669 = "669";
}
