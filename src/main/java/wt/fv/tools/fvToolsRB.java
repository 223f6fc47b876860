package wt.fv.tools;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fv.tools.fvToolsRB")
public final class fvToolsRB extends WTListResourceBundle {

    @RBEntry("All command line arguments are optional. With no arguments the tool runs as follows:")
    public static final String USAGE_INTRO = "0";

    @RBEntry("All content holders are checked for more than one primary content item, and a diagnosis report of them is written to the output path.")
    public static final String USAGE_DEFAULT_RUN = "1";

    @RBEntry("List of valid arguments:")
    public static final String USAGE_ARGUMENTS = "2";

    @RBEntry("User Id of the Administrator user")
    public static final String USAGE_USER = "3";

    @RBEntry("Password of the Administrator user")
    public static final String USAGE_PASSWORD = "4";

    @RBEntry("Operate in repair mode. Needs the inputFile parameter to be specified as well")
    public static final String USAGE_FIX = "5";

    @RBEntry("Use the report file specified in the inputFile parameter to delete the duplicates marked in it")
    public static final String USAGE_INPUT_FILE = "6";

    @RBEntry("Use the directory path specified in the outputPath parameter to save the xml output files")
    public static final String USAGE_OUTPUT_PATH = "7";

    @RBEntry("Asks the user for confirmation before deleting each file")
    public static final String USAGE_CONFIRM = "8";

    @RBEntry("Print the list of valid arguments and exit")
    public static final String USAGE_USAGE = "9";

    @RBEntry("The multiple primary content tool stopped with an error.")
    public static final String TOOL_ERROR = "10";

    @RBEntry("The argument \"{0}\" has no name.")
    public static final String ARGUMENT_WITHOUT_NAME = "11";

    @RBEntry(" Please run with the -usage option for a list of valid command line arguments.")
    public static final String SEE_USAGE = "12";

    @RBEntry("The -fix option needs the -inputFile parameter.")
    public static final String FIX_NEEDS_INPUT_FILE = "13";

    @RBEntry("No output path is given and the property wt.logs.dir is not set.")
    public static final String NO_OUTPUT_PATH = "14";

    @RBEntry("The output files are written to {0}")
    public static final String OUTPUT_PATH = "15";

    @RBEntry("Authentication failed. Please give the user name and password of an administrator.")
    public static final String AUTHENTICATION_FAILED = "16";

    @RBEntry("The method server could not be reached.")
    public static final String SERVER_NOT_REACHED = "17";

    @RBEntry("The output path \"{0}\" does not exist.")
    public static final String OUTPUT_PATH_MISSING = "18";

    @RBEntry("The output path \"{0}\" is not a directory.")
    public static final String OUTPUT_PATH_NOT_DIRECTORY = "19";

    @RBEntry("The input file \"{0}\" does not exist.")
    public static final String INPUT_FILE_MISSING = "20";

    @RBEntry("The input file \"{0}\" is not a file.")
    public static final String INPUT_FILE_NOT_FILE = "21";

    @RBEntry("This tool can only be run by a user in the Administrators group.")
    public static final String NOT_ADMINISTRATOR = "22";
}
