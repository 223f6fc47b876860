package wt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.admin.adminResource")
public final class adminResource extends WTListResourceBundle {

    @RBEntry("The operation \"{0}\" failed.")
    public static final String OPERATION_FAILED = "0";

    @RBEntry("Invalid operation: cannot delete: \"{0}\".")
    public static final String ADMIN_DELETE = "1";

    @RBEntry("Invalid operation: cannot change name for predefined domain: \"{0}\" .")
    public static final String CANT_CHANGE_NAME = "2";

    @RBEntry("Missing domain parameter.")
    public static final String MISSING_DOMAIN = "3";

    @RBEntry("Event \"{0}\" does not exist.")
    public static final String INVALID_EVENT = "4";

    @RBEntry("Cannot delete domain.")
    public static final String CANT_DELETE_DOMAIN = "5";

    @RBEntry("The domain of a persistent object cannot be changed with \"{0}\". .")
    public static final String CANT_CHANGE_DOMAIN = "6";

    @RBEntry("Wrong number of attributes.")
    public static final String WRONG_NUMBER_ATTRS = "7";

    @RBEntry("Object domain is null: Cannot initialize.")
    public static final String NULL_DOMAIN = "8";

    @RBEntry("Domain object being administered did not have an assigned domain.  Cannot check policy for access.  Object Class: \"{0}\".  Object Display Identifier: \"{1}\"  Object Identifier: \"{2}\"  Object Display Type: \"{3}\"")
    public static final String NO_DOMAIN = "9";

    @RBEntry("Cannot delete predefined domain: \"{0}\" .")
    public static final String CANT_DELETE_PREDEFINED_DOMAIN = "10";

    @RBEntry("Other objects reference domain \"{0}\", you cannot delete it.")
    public static final String CANT_DELETE_REFERENCED_DOMAIN = "11";

    @RBEntry("Cannot re-parent domain \"{0}\" by making it a descendent of domain \"{1}\" .")
    public static final String CANT_REPARENT_DOMAIN_TO_DESCENDANT = "12";

    @RBEntry("Cannot change the parent of predefined domain \"{0}\" .")
    public static final String CANT_REPARENT_PREDEFINED_DOMAIN = "13";

    @RBEntry("Cannot update attributes of predefined domain \"{0}\" .")
    public static final String CANT_UPDATE_PREDEFINED_DOMAIN = "14";

    @RBEntry("Cannot find domain \"{0}\" .")
    public static final String DOMAIN_NOT_FOUND = "15";

    @RBEntry("ALL")
    public static final String ALL_STATES = "16";

    @RBEntry("Is containing reserved character \"{1}\" assigned to \"{0}\".")
    public static final String RESERVED_CHARACTER = "17";

    @RBEntry("Invalid \"{0}\" parameter value \"{1}\".")
    public static final String INVALID_PARAMETER = "18";

    @RBEntry("'{0}' parameter value cannot be null.")
    public static final String NULL_PARAMETER = "19";

    @RBEntry("Cannot create predefined domain \"{0}\" under a Windchill PDM container.")
    public static final String CANT_CREATE_PREDEFINED_DOMAIN_IN_WINDCHILL_PDM_CONTAINER = "20";

    @RBEntry("No domain found that refernces ObjectIdentifer \"{0}\"  that is a path representation")
    public static final String NO_DOMAIN_FOUND_FOR_OID = "21";

    @RBEntry("ObjectIdentifier \"{0}\"  does not reference a domain because it is in in path notation")
    public static final String OID_NOT_A_DOMAIN_OID = "22";

    @RBEntry("Unable to generate a domains path for domain \"{0}\" and container \"{1}\"")
    public static final String FAILED_TO_GEN_DOMAIN_PATH = "23";

    @RBEntry("The domain \"{0}\" is not a predefined domain.")
    public static final String DOMAIN_NOT_A_PREDEFINED_DOMAIN = "24";

    @RBEntry("In a Windchill PDM container, a domain with the predefined name \"{0}\" is not allowed to have it's parent domain changed to root")
    public static final String CANT_REPARENT_DOMAIN_WITH_PREDEFINED_NAME = "25";

    @RBEntry("In a Windchill PDM container, a domain with a parent domain of root is not allowed to have it's domain name changed to a predefined name: \"{0}\"")
    public static final String CANT_RENAME_DOMAIN_TO_PREDEFINED_DOMAIN = "26";

    @RBEntry("The change to multiple persistent objects at a time is not allowed if the list of objects does contain at least one administrative domain.")
    public static final String MULTI_OBJECT_DOMAIN_CHANGE_NOT_ALLOWED_FOR_ADMIN_DOMAINS = "27";
}
