package wt.inf.container.creator;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.container.creator.creatorResource")
public final class creatorResource extends WTListResourceBundle {

    @RBEntry("Private domain of the organization")
    public static final String PRIVATE_DOMAIN_DESCRIPTION = "1";

    @RBEntry("Public domain of the organization")
    public static final String PUBLIC_DOMAIN_DESCRIPTION = "2";

    @RBEntry("All participating members of {0}")
    public static final String ALL_PARTICIPATING_MEMBERS_DESCRIPTION = "3";

    @RBEntry("The members of the organization of {0}")
    public static final String THIS_ORG_DESCRIPTION = "5";

    @RBEntry("The profile groups of {0}")
    public static final String PROFILE_GROUPS_DESCRIPTION = "6";

    @RBEntry("The disabled profile groups of {0}")
    public static final String DISABLED_PROFILE_GROUPS_DESCRIPTION = "7";

    @RBEntry("The shared team creators of {0}")
    public static final String SHARED_TEAM_CREATORS_DESCRIPTION = "8";

    @RBEntry("The creators of navigation filter templates")
    public static final String FILTER_TEMPLATE_CREATORS_DESCRIPTION = "9";
}
