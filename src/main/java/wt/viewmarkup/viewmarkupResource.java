package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.viewmarkup.viewmarkupResource")
public final class viewmarkupResource extends WTListResourceBundle {

    @RBEntry("The markup is not linked to exactly one viewable")
    public static final String INVALID_MARKUP_LINK = "INVALID_MARKUP_LINK";

    @RBEntry("No life cycle template \"{0}\" was found for markup \"{1}\"")
    public static final String MARKUP_NO_LIFE_CYCLE_TEMPLATE = "MARKUP_NO_LIFE_CYCLE_TEMPLATE";

    @RBEntry("Markup \"{0}\" is locked")
    public static final String NO_PERMISSION_VIEWABLE = "NO_PERMISSION_VIEWABLE";

    @RBEntry("The derived image passed to {0} must be persisted")
    public static final String IMAGE_NOT_PERSISTED = "IMAGE_NOT_PERSISTED";
}
