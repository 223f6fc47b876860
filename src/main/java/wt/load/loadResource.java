package wt.load;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.load.loadResource")
public final class loadResource extends WTListResourceBundle {
   @RBEntry("File \"{0}\" not found")
   public static final String CANNOT_FIND_FILE = "cannot_find_file";

   @RBEntry("Error detected while initializing user \"{0}\"")
   public static final String ERROR_INIT_USER = "error_init_user";

   @RBEntry("WindchillLoader detected an incomplete installation. Install at least one application before loading.")
   public static final String INCOMPLETE_INSTALLATION = "incomplete_installation";

   @RBEntry("A data file must be given on the command line.")
   public static final String NO_DATA_FILE = "0";

   @RBEntry("Data file \"{0}\" is not readable.")
   public static final String DATA_FILE_NOT_READABLE = "1";

   @RBEntry("Map file \"{0}\" is not readable.")
   public static final String MAP_FILE_NOT_READABLE = "2";

   @RBEntry("Required field \"{0}\" is missing from the data file.")
   public static final String REQUIRED_FIELD_MISSING = "3";

   @RBEntry("Success {0} line {1}:")
   public static final String SUCCESS = "4";

   @RBEntry("Error {0} on line {1}:")
   public static final String FAILURE = "5";

   @RBEntry("Error setting the cache value for key = {0}, {1}.")
   public static final String SETCACHE = "6";

   @RBEntry("Error importing data from file {1}. The import stopped at line {0}. See the method server log for details.")
   public static final String IMPORT_ERROR = "7";

   @RBEntry("The import of data from file {1} is complete. Errors were reported at line {0}; some data may not have been imported. See the method server log for details.")
   public static final String IMPORT_WARNING = "8";

   @RBEntry("Processing line {1} of file {0}. When the import completes, check the method server log for errors or warnings.")
   public static final String IMPORT_STATUS = "9";

   @RBEntry("   WindchillLoader loads the data sets of the installed Windchill applications into the database.")
   public static final String LOAD_DESCRIPTION = "10";

   @RBEntry("Description:")
   public static final String DESCRIPTION = "11";

   @RBEntry("Usage:")
   public static final String USAGE = "12";

   @RBEntry("Arguments:")
   public static final String SWITCHES = "13";

   @RBEntry("Install only the demo data sets of the installed products")
   public static final String ONLYDEMO = "14";

   @RBEntry("Include the demo data sets (where available) in the load")
   public static final String DEMO = "15";

   @RBEntry("Install only the test data sets of the installed products")
   public static final String ONLYTEST = "16";

   @RBEntry("Include the test data sets (where available) in the load")
   public static final String TEST = "17";

   @RBEntry("Install only the listed applications. The list is separated by ',' and the application IDs must match those in installed.properties in $WT_HOME/codebase")
   public static final String APPLICATIONS = "18";

   @RBEntry("Installing the demo data sets of all installed products")
   public static final String EXAMPLE1 = "19";

   @RBEntry("Installing the Windchill PDMLink data sets")
   public static final String EXAMPLE2 = "20";

   @RBEntry("Examples:")
   public static final String EXAMPLE = "21";

   @RBEntry("Run WindchillLoader unattended (no prompts)")
   public static final String UNATTENDED = "22";

   @RBEntry("Show the list of installed applications that have load sets available.")
   public static final String INFO = "23";

   @RBEntry("The following applications are available for loading:")
   public static final String LIST = "24";

   @RBEntry("ERROR: unsuitable arguments were given.")
   public static final String ARG_ERROR = "25";

   @RBEntry("Load all data sets of the installed products.")
   public static final String ALL = "26";

   @RBEntry("ERROR: the following applications do not match the applications available for loading:\n {0}")
   public static final String INVALID_APPLICATION = "27";

   @RBEntry("Authentication arguments (to avoid the login window):")
   public static final String AUTHENTICATION_ARGS = "28";

   @RBEntry("User login name")
   public static final String USER = "29";

   @RBEntry("User password")
   public static final String PASSWORD = "30";

   @RBEntry("Locale of the data to load. For example, a Japanese data load gives -Locale=ja")
   public static final String LOCALE = "31";

   @RBEntry("Abort the data load when an error occurs")
   public static final String ABORT_ON_ERROR = "32";

   @RBEntry("Do you want to load {0}? [y/n] ")
   public static final String LOAD_QUESTION = "33";

   @RBEntry("Do you want to restart the servers? [y/n] ")
   public static final String RESTART_SERVER = "34";

   @RBEntry("Do you want to run wt.admin.Install? [y/n] ")
   public static final String EXECUTE_INSTALL = "35";

   @RBEntry("Install new data when upgrading. The files to load are given with path and file name")
   public static final String LOADFILE = "36";

   @RBEntry("Maintenance examples: ")
   public static final String MAINTENANCE_EXAMPLES = "37";

   @RBEntry(" Loading the new data needed for an upgrade")
   public static final String MAINTENANCE_DESCRIPTION = "38";

   @RBEntry("Install the new data of a maintenance release and of the base installation")
   public static final String MAINTENANCE_EXAMPLE1 = "39";

   @RBEntry("Install the new data of Foundation and PDMLink")
   public static final String MAINTENANCE_EXAMPLE2 = "40";

   @RBEntry("Install the Windchill Foundation Load-Set")
   public static final String PRIVATE_CONSTANT_2 = "wt/load/foundationLoad.xml";

   @RBEntry("Install the Windchill Foundation Demo Load-Set")
   public static final String PRIVATE_CONSTANT_3 = "wt/load/foundationDemo.xml";

   @RBEntry("Install the Windchill Foundation Test Load-Set")
   public static final String PRIVATE_CONSTANT_4 = "wt/load/foundationTest.xml";

   @RBEntry("\n\nWelcome to the database installation utility of Windchill and Windchill Solutions.\n\nYou will be presented with a series of prompts.\nBase data already installed with an earlier load need not be loaded again.\n\n----------------------------------------------------------------")
   public static final String PRIVATE_CONSTANT_58 = "OpeningMessage";
}
