package wt.org;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.org.orgResource")
public final class orgResource extends WTListResourceBundle {

    @RBEntry("\"{0}\" is not a valid principal name or is already in use.")
    public static final String INVALID_PRINCIPAL_NAME = "1";

    @RBEntry("The Administrators group ({0}) cannot be deleted.")
    public static final String CANNOT_DELETE_ADMINISTRATORS = "2";

    @RBEntry("The principal \"{0}\" has no distinguished name in the directory service.")
    public static final String PRINCIPAL_HAS_NO_DN = "8";

    @RBEntry("Users cannot be deleted through this operation.")
    public static final String CANNOT_DELETE_USER = "9";

    @RBEntry("The system administrator cannot be removed from the Administrators group.")
    public static final String CANNOT_REMOVE_SYSTEM_ADMINISTRATOR = "10";

    @RBEntry("The full name of user \"{0}\" is required.")
    public static final String FULL_NAME_REQUIRED = "12";

    @RBEntry("No directory entry was found for: {0}")
    public static final String DIRECTORY_ENTRY_NOT_FOUND = "16";

    @RBEntry("The group \"{0}\" is disabled; its members cannot be changed.")
    public static final String GROUP_DISABLED = "17";

    @RBEntry("More than one group is named \"{0}\".")
    public static final String AMBIGUOUS_GROUP = "18";

    @RBEntry("The signature has no primary content.")
    public static final String SIGNATURE_HAS_NO_CONTENT = "20";

    @RBEntry("Adding {0} to {1} would make a group a member of itself.")
    public static final String CIRCULAR_MEMBERSHIP = "22";

    @RBEntry("No principal \"{0}\" matches the directory key {1}.")
    public static final String NO_PRINCIPAL_FOR_KEY = "24";

    @RBEntry("\"{0}\" is not a directory service of this site.")
    public static final String UNKNOWN_DIRECTORY_SERVICE = "31";

    @RBEntry("More than one directory entry has the distinguished name {0}.")
    public static final String AMBIGUOUS_DN = "32";

    @RBEntry("A principal with the distinguished name {0} already exists.")
    public static final String DN_IN_USE = "33";

    @RBEntry("No principal \"{0}\" is left to repair.")
    public static final String NOTHING_TO_REPAIR = "35";

    @RBEntry("Site")
    public static final String SITE = "44";

    @RBEntry("The directory service {0} does not allow principals to be created.")
    public static final String DIRECTORY_READ_ONLY = "45";

    @RBEntry("The photo file was not found.")
    public static final String PHOTO_NOT_FOUND = "50";

    @RBEntry("The principal has no directory identifier (UFID) and needs repair.")
    public static final String PRINCIPAL_WITHOUT_UFID = "51";

    @RBEntry("No directory service is associated with the principal's domain.")
    public static final String NO_SERVICE_FOR_DOMAIN = "52";

    @RBEntry("The principal was not found in its directory service and needs repair.")
    public static final String PRINCIPAL_NOT_IN_DIRECTORY = "53";

    @RBEntry("License groups cannot be deleted.")
    public static final String CANNOT_DELETE_LICENSE_GROUP = "56";

    @RBEntry("\"{0}\" is not a valid directory query.")
    public static final String INVALID_QUERY = "INVALID_QUERY";

    @RBEntry("No role principal was found for the role \"{0}\".")
    public static final String ROLE_PRINCIPAL_NOT_FOUND = "ROLE_PRINCIPAL_NOT_FOUND";

    @RBEntry("More than one principal matches \"{0}\".")
    public static final String AMBIGUOUS_PRINCIPAL = "AMBIGUOUS_PRINCIPAL";

    @RBEntry("The principal \"{0}\" cannot be stored: a broken instance ({1}) already exists in the database.")
    public static final String BROKEN_PRINCIPAL_EXISTS = "54";

    @RBEntry("The user \"{0}\" cannot be stored: a broken instance ({1}) already exists in the database and the reconnect preference \"{2}\" does not allow reconnecting it.")
    public static final String BROKEN_USER_NOT_RECONNECTABLE = "58";

    @RBEntry("\"{0}\" is not a valid login name.")
    public static final String INVALID_LOGIN_NAME = "INVALID_LOGIN_NAME";

    @RBEntry(" (Disabled)")
    public static final String DISABLED_DISPLAY_STATUS = "DISABLED_DISPLAY_STATUS";

    @RBEntry("More than one principal matches the query.")
    public static final String AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY = "AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY";

    @RBEntry("More than one user matches \"{0}\" ({1}); the user cannot be activated.")
    public static final String AMBIGUOUS_RESULTS_IN_USER_ACTIVATION = "AMBIGUOUS_RESULTS_IN_USER_ACTIVATION";

    @RBEntry("More than one user matches the login name; the user cannot be authenticated.")
    public static final String AMBIGUOUS_RESULTS_IN_USER_AUTHENTICATION = "AMBIGUOUS_RESULTS_IN_USER_AUTHENTICATION";
}
