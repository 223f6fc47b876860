package wt.iba.definition.service;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.iba.definition.service.serviceResource")
public final class serviceResource extends WTListResourceBundle {

    @RBEntry("The parent organizer of the attribute does not exist.")
    public static final String NO_PARENT_ORGANIZER = "01";

    @RBEntry("The name must not be empty.")
    public static final String EMPTY_NAME = "02";

    @RBEntry("An attribute named \"{0}\" already exists in domain \"{1}\".")
    public static final String NAME_TAKEN_IN_DOMAIN = "04";

    @RBEntry("\"{0}\" can't be created under \"{1}\".")
    public static final String INVALID_CHILD = "05";

    @RBEntry("The organizer can't be moved under \"{0}\", which lies below it.")
    public static final String INVALID_LINEAGE = "06";

    @RBEntry("\"{0}\" was changed by someone else since it was read (now \"{1}\"); read it again and retry.")
    public static final String STALE_UPDATE = "07";

    @RBEntry("Unit \"{0}\" is not compatible with quantity of measure \"{1}\" (base units {2}).")
    public static final String INCOMPATIBLE_UNIT = "08";

    @RBEntry("\"{0}\" is in use or referred to and can't be deleted.")
    public static final String DEFINITION_IN_USE = "09";

    @RBEntry("The value class \"{0}\" can't be loaded.{1}")
    public static final String VALUE_CLASS_NOT_FOUND = "10";

    @RBEntry("Ratio attribute \"{0}\" can't be created.")
    public static final String RATIO_NOT_CREATABLE = "11";

    @RBEntry("Unknown kind of attribute definition.")
    public static final String UNKNOWN_DEFINITION_TYPE = "12";

    @RBEntry("\"{0}\" can't be moved without a target organizer.")
    public static final String NO_TARGET_ORGANIZER = "16";

    @RBEntry("\"{1}\" already holds an attribute or organizer named \"{0}\".")
    public static final String NAME_TAKEN_IN_ORGANIZER = "24";

    @RBEntry("A root organizer named \"{0}\" already exists.")
    public static final String ROOT_NAME_TAKEN = "25";
}
