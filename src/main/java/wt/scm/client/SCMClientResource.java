/*
 * Holds the message keys and default English texts for the command-line commands in this package,
 * as a list resource bundle whose identifier equals this class's fully qualified name. Every
 * public constant's value is the lookup key, and the RBEntry annotation above it gives the text
 * returned for that key. Callers build a message with WTMessage from this class's name and a
 * constant, and positional arguments fill the {0}, {1}, {2} placeholders. Command option
 * annotations name the same keys as plain strings through their description and rbName attributes,
 * so a constant's value and those strings must stay identical.
 */
package wt.scm.client;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/*
 * This class defines the resource bundle
 *
 */
@RBUUID("wt.scm.client.SCMClientResource")
public class SCMClientResource extends WTListResourceBundle {

    // General
    @RBEntry("List all packages in the system.")
    public static final String LIST = "LIST";

    /**
     * The help option of the GeneratePackage command names this key by its string value, so
     * renaming the value breaks that option's help text.
     */
    @RBEntry("Prints help of the command.")
    public static final String HELP_DESC = "HELP_DESC";

    /**
     * The GeneratePackage command annotation uses this key as its own description.
     */
    @RBEntry("It exports the Objects.")
    public static final String GENERATE_PACKAGE_DESC = "GENERATE_PACKAGE_DESC";

    /**
     * This key describes the jobname (-j) option of GeneratePackage.
     */
    @RBEntry("Name of the package.")
    public static final String PACKAGE_NAME = "PACKAGE_NAME";

    /**
     * Both the createBaseline and GeneratePackage commands use this key to describe their -u
     * option.
     */
    @RBEntry("User name.")
    public static final String USER_NAME = "USER_NAME";

    /**
     * The createBaseline command uses this key to describe its -p option.
     */
    @RBEntry("Password.")
    public static final String USER_PWD = "USER_PWD";

    /**
     * Takes one argument that is inserted as given, so passing "-u, -p" yields "...Provide one of
     * the following options: -u, -p".
     */
    @RBEntry("Error: Required option is missing. Provide one of the following options: {0}")
    public static final String REQUIRED_OPT_MISSING = "REQUIRED_OPT_MISSING";

    @RBEntry("Error: The following received delivery is not found on the server: '{0}'")
    public static final String RD_NOT_FOUND = "RD_NOT_FOUND";

    @RBEntry("Error: The following received deliveries cannot be found : '{0}'.")
    public static final String NO_RD_FOUND_FOR_NUMBER = "NO_RD_FOUND_FOR_NUMBER";

    @RBEntry("Error: No received deliveries are present on the server.")
    public static final String NO_RD_PRESENT = "NO_RD_PRESENT";

    /**
     * Takes three arguments in a fixed order: the failed deliveries, then the import log path,
     * then the failed event location. The embedded \n breaks put the delivery list on a line of
     * its own.
     */
    @RBEntry("Error: The following received deliveries could not be imported:\n{0}\nReview the server log or the import log '{1}' or failed event at '{2}' for more information.")
    public static final String RD_IMPORT_FAILED = "RD_IMPORT_FAILED";

    @RBEntry("Force deletion of dependent deliveries.")
    public static final String FORCE_DELETION = "FORCE_DELETION";

    @RBEntry("The host name of the target system.")
    public static final String HOST_NAME_DESC = "HOST_NAME_DESC";

    @RBEntry("Host Name.")
    public static final String HOST_NAME = "HOST_NAME";

    @RBEntry("The unique identifier (GUID) of the target system.")
    public static final String GUID_DESC = "GUID_DESC";

    @RBEntry("GUID.")
    public static final String GUID = "GUID";

    @RBEntry("Add a repository and specify the type of system.")
    public static final String ADD_REP = "ADD_REP";

    @RBEntry("Remove a repository.")
    public static final String REMOVE_REP = "REMOVE_REP";

    @RBEntry("List all available repositories and their types.")
    public static final String LIST_REP = "LIST_REP";

    /**
     * The type names listed here and in INVALID_TYPE are plain text, not linked to any check, so
     * both entries need editing if the accepted system types change.
     */
    @RBEntry("The type of the target system. The possible options are SYNCHRONIZED and SELECTIVEMODE.")
    public static final String TYPE = "TYPE";

    @RBEntry("Target system name.")
    public static final String SYSTEM_NAME = "SYSTEM_NAME";

    @RBEntry("Error: Invalid system type. Valid system types include: SYNCHRONIZED, SELECTIVEMODE")
    public static final String INVALID_TYPE = "INVALID_TYPE";

    @RBEntry("Error: Required parameter GUID is missing.")
    public static final String GUID_MISSING = "GUID_MISSING";

    @RBEntry("Error: Required parameter System Name is missing.")
    public static final String SYSTEM_NAME_MISSING = "SYSTEM_NAME_MISSING";

    @RBEntry("Error: Required parameter Host Name is missing.")
    public static final String HOST_NAME_MISSING = "HOST_NAME_MISSING";

    @RBEntry("The Repository was removed successfully.")
    public static final String REP_DELETE_SUCCESS = "REP_DELETE_SUCCESS";

    @RBEntry("The repository '{0}' was registered as a '{1}' system.")
    public static final String REP_ADD_SUCCESS = "REP_ADD_SUCCESS";

    @RBEntry("System Type.")
    public static final String SYSTEM_TYPE = "SYSTEM_TYPE";

    /**
     * This key describes the option that takes a received delivery number. It is used by the
     * delete and lookup commands whose messages follow.
     */
    @RBEntry("Received delivery number.")
    public static final String RD_NUMBER_DESCRIPTION = "RD_NUMBER_DESCRIPTION";

    @RBEntry("The following received delivery was deleted successfully: '{0}'")
    public static final String RD_DELETED_SUCCESSFULLY = "RD_DELETED_SUCCESSFULLY";

    /**
     * The LIST_RD_ keys are column headings for a listing of received deliveries. Unlike most
     * entries, their values are not their field names and some contain spaces, so lookups must use
     * the constant rather than the field's name typed as a string.
     */
    @RBEntry("RECEIVED DELIVERY NUMBER")
    public static final String LIST_RD_RD_NUMBER = "RD NUMBER";

    @RBEntry("DELIVERY NUMBER")
    public static final String LIST_RD_DELIVERY_NUMBER = "DELIVERY NUMBER";

    @RBEntry("PACKAGE NAME")
    public static final String LIST_RD_PACKAGE_NAME = "PACKAGE NAME";

    @RBEntry("PACKAGE VERSION")
    public static final String LIST_RD_PACKAGE_VERSION = "PACKAGE VERSION";

    @RBEntry("SOURCE")
    public static final String LIST_RD_SOURCE = "SOURCE";

    @RBEntry("IMPORT STATUS")
    public static final String LIST_RD_IMPORT_STATUS = "IMPORT STATUS";

    @RBEntry("APPLICATION CONTEXT")
    public static final String LIST_RD_APPLICATION_CONTEXT = "APLICATION CONTEXT";

    /**
     * These three entries describe alternative ways to resolve import conflicts: reuse saved
     * resolutions, save the ones given now, or fall back to defaults.
     */
    @RBEntry("Use the previously saved conflict resolutions.")
    public static final String USE_SAVED_RESOLUTIONS_DESCRIPTION = "USE_SAVED_RESOLUTIONS_DESCRIPTION";

    @RBEntry("Save the latest conflict resolutions provided by you during this import process.")
    public static final String SAVE_APPLIED_RESOLUTIONS_DESCRIPTION = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION";

    @RBEntry("Use the default resolutions available for conflicts.")
    public static final String USE_DEFAULT_RESOLUTIONS_DESCRIPTION = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION";

    @RBEntry("Package ZIP file path.")
    public static final String RD_LOCATION_OPTION_DESCRIPTION = "RD_LOCATION_OPTION_DESCRIPTION";

    @RBEntry("Refresh the package.")
    public static final String REFRESH_PACKAGE = "REFRESH_PACKAGE";

    /**
     * This key describes the option naming a registered target system. NO_REPOSITORY_REGISTERED
     * covers the case where no such system exists.
     */
    @RBEntry("Target system for which the package is to be exported")
    public static final String EXPORT_TARGET_FOR_DELIVERY = "EXPORT_TARGET_FOR_DELIVERY";

    @RBEntry("Output directory for exported ZIP file.")
    public static final String OUTPUT_DIR = "OUTPUT_DIR";

    @RBEntry("Description of the package to be created.")
    public static final String PACKAGE_DESCRIPTION = "PACKAGE_DESCRIPTION";

    @RBEntry("Path of the output file.")
    public static final String OUTPUT_FILE = "OUTPUT_FILE";

    @RBEntry("All iterations.")
    public static final String ALL_ITERATIONS = "ALL_ITERATIONS";

    @RBEntry("Get detail information about the package.")
    public static final String DETAIL = "DETAIL";

    /**
     * This message pairs with the LIST and DETAIL option descriptions.
     * PACKAGE_NAME_MANDATORY_FOR_DETAILS covers the detail case when no package name is given.
     */
    @RBEntry("Error: Required parameter List or Details is missing.")
    public static final String PROVIDE_LIST_OR_DETAIL_OPTION = "PROVIDE_LIST_OR_DETAIL_OPTION";

    @RBEntry("Error: Required parameter Package Name is missing.")
    public static final String PACKAGE_NAME_MANDATORY_FOR_DETAILS = "PACKAGE_NAME_MANDATORY_FOR_DETAILS";

    @RBEntry("Error: No target system is registered.")
    public static final String NO_REPOSITORY_REGISTERED = "NO_REPOSITORY_REGISTERED";

    @RBEntry("The output file is available in the following location:  {0}")
    public static final String OUTPUT_FILE_GENERATED = "OUTPUT_FILE_GENERATED";

    @RBEntry("The delivery {0} was deleted.")
    public static final String DELIVERY_DELETED = "DELIVERY_DELETED";

    /**
     * This entry and the next both take the package name as {0}, telling apart deletion of every
     * iteration from deletion of only the latest one.
     */
    @RBEntry("All iterations of package {0}  were deleted.")
    public static final String ALL_ITERATIONS_OF_PACKAGE_DELETED = "ALL_ITERATIONS_OF_PACKAGE_DELETED";

    @RBEntry("The latest iteration of package {0} was deleted.")
    public static final String LATEST_ITERATION_OF_PACKAGE_DELETED = "LATEST_ITERATION_OF_PACKAGE_DELETED";

    @RBEntry("Error: Invalid output directory path: {0}")
    public static final String INVALID_OUTPUT_DIR_PATH = "INVALID_OUTPUT_DIR_PATH";

    @RBEntry("Invalid output file path: {0}")
    public static final String INVALID_OUTPUT_FILE = "INVALID_OUTPUT_FILE";

    /**
     * {0} is the directory that was checked, not a file path, even though the key name ends in
     * FILE.
     */
    @RBEntry("Error: You do not have write permission for the following directory: {0}")
    public static final String NO_WRITE_PERMISSION_ON_FILE = "NO_WRITE_PERMISSION_ON_FILE";

    @RBEntry("The package is exported to {0}")
    public static final String EXPORTED_TO_DOWNLOAD_LOCATION = "EXPORTED_TO_DOWNLOAD_LOCATION";

    /**
     * This key is used as it stands, so any reference must spell it exactly this way.
     */
    @RBEntry("The output is generated at {0}")
    public static final String OUTOUT_GENERATED_AT = "OUTOUT_GENERATED_AT";

    @RBEntry("The preview report is generated to {0}")
    public static final String REPORT_GENERATED = "REPORT_GENERATED";

    @RBEntry("Error: Package {0} is not found.")
    public static final String PACKAGE_NOT_FOUND = "PACKAGE_NOT_FOUND";

    @RBEntry("Error: No packages exist in the system.")
    public static final String NO_PACKAGE_FOUND = "NO_PACKAGE_FOUND";

    @RBEntry("BAC delivery number.")
    public static final String BAC_DELIVERY_NUMBER = "BAC_DELIVERY_NUMBER";

    @RBEntry("Error: Failed to upload the mapping file to server.")
    public static final String XSL_FILE_UPLOAD_FAILED = "XSL_FILE_UPLOAD_FAILED";

    @RBEntry("Error: Invalid file path {0}")
    public static final String INVALID_FILE_PATH = "INVALID_FILE_PATH";

    @RBEntry("Error: Invalid XSL file {0}")
    public static final String INVALID_XSL_FILE = "INVALID_XSL_FILE";

    @RBEntry("Error: Failed to download import log from server.")
    public static final String FAILED_TO_GET_IMPORT_LOG = "FAILED_TO_GET_IMPORT_LOG";

    @RBEntry("Waiting for received delivery '{0}' to be ready for import.")
    public static final String WAIT_FOR_READY_OR_FAIL = "WAIT_FOR_READY_OR_FAIL";

    @RBEntry("Error: Preparation failed for Received delivery: {0}\n")
    public static final String PREPARATION_FAILED = "PREPARATION_FAILED";

    @RBEntry("Preview changes to be exported.")
    public static final String PREVIEW_ONLY = "PREVIEW_ONLY";

    @RBEntry("Output directory for import log file.")
    public static final String OUTPUT_DIR_FOR_IMPORT_LOG = "OUTPUT_DIR_FOR_IMPORT_LOG";

    @RBEntry("Import of the received delivery succeeded. An output log file is available in the following location: {0}")
    public static final String RD_IMPORT_SUCCESSFUL = "RD_IMPORT_SUCCESSFUL";

    @RBEntry("You do not have authorization on at least one of the objects. See the method server log for more details.")
    public static final String DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL = "DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL";

    @RBEntry("File path to the XSL mapping file.")
    public static final String MAPPING_XSL_FILE_PATH = "MAPPING_XSL_FILE_PATH";

    /**
     * The three object types listed here are meant to fill the three placeholders of
     * INVALID_OBJECT_TYPE. The two texts are not linked, so adding a type means editing both.
     */
    @RBEntry("Type of object to be collected for export. The possible options are Profile, AccessControlRules, All")
    public static final String OBJECT_TYPE = "OBJECT_TYPE";

    /**
     * This text hardcodes the option's short and long names, so it must change if that option is
     * renamed.
     */
    @RBEntry("Error: Required option -s | --OBJECT_TYPE is missing. See the -h | --help option for more details.")
    public static final String OBJECT_TYPE_MISSING = "OBJECT_TYPE_MISSING";

    @RBEntry("Error: The Object type entered was invalid. The object type can be {0}, {1}, {2}")
    public static final String INVALID_OBJECT_TYPE = "INVALID_OBJECT_TYPE";

    /**
     * The createBaseline command prints this entry after the baseline call returns without an
     * exception. It prints the next one before rethrowing the exception's message.
     */
    @RBEntry("The system baseline was created Successfully.")
    public static final String BASELINE_SUCCESS = "BASELINE_SUCCESS";

    @RBEntry("Error: System baseline creation failed with following exception.")
    public static final String BASELINE_FAILURE = "BASELINE_FAILURE";

    /**
     * The pattern is 24-hour, so HH runs from 00 to 23 and two in the afternoon is written 14. The
     * two entries that follow quote the same pattern and must match it.
     */
    @RBEntry("Error: Invalid date format. Enter the date in the following format: MM/dd/yyyy HH:mm:ss")
    public static final String INVALID_DATE_FORMAT = "INVALID_DATE_FORMAT";

    @RBEntry("The time from which changes to administrative objects start being tracked. The time should be entered in the following 24 hour format: \"MM/dd/yyyy HH:mm:ss\"")
    public static final String MODIFICATION_START_TIME = "MODIFICATION_START_TIME";

    @RBEntry("The time from which changes to administrative objects stop being tracked. The time should be entered in the following 24 hour format: \"MM/dd/yyyy HH:mm:ss\"")
    public static final String MODIFICATION_END_TIME = "MODIFICATION_END_TIME";

    /**
     * {0} is filled with the path of the server log to inspect.
     */
    @RBEntry("Review the server log '{0}' for more information.")
    public static final String CREATE_RD_FAILED = "CREATE_RD_FAILED";

}
