package wt.inf.template.creator;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.template.creator.creatorResource")
public final class creatorResource extends WTListResourceBundle {

    @RBEntry("The create request holds no context.")
    public static final String NO_CONTAINER = "0";

    @RBEntry("The context \"{0}\" has no parent context.")
    public static final String NO_PARENT_CONTAINER = "1";

    @RBEntry("The context \"{0}\" is already persistent and cannot be created again.")
    public static final String CONTAINER_PERSISTENT = "2";

    @RBEntry("Default domain of the context")
    public static final String DEFAULT_DOMAIN_DESCRIPTION = "3";

    @RBEntry("Default cabinet of the context")
    public static final String DEFAULT_CABINET_DESCRIPTION = "4";

    @RBEntry("System domain of the context")
    public static final String SYSTEM_DOMAIN_DESCRIPTION = "5";

    @RBEntry("System cabinet of the context")
    public static final String SYSTEM_CABINET_DESCRIPTION = "6";

    @RBEntry("The {0} of the context")
    public static final String ADMIN_GROUP_DESCRIPTION = "7";

    @RBEntry("The context \"{0}\" has no context template.")
    public static final String NO_CONTAINER_TEMPLATE = "8";
}
