package wt.clients.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.definer.DefinerRB")
public final class DefinerRB extends WTListResourceBundle {

   @RBEntry("OK")
   public static final String OK = "0";

   @RBEntry("Compile Progress")
   public static final String COMPILE_PROGRESS = "9";

   @RBEntry("Save")
   public static final String SAVE = "1";

   @RBEntry("Help")
   public static final String HELP = "2";

   @RBEntry(":")
   public static final String COLON = "4";

   @RBEntry("Workflow")
   public static final String WORKFLOW = "5";

   @RBEntry("Cancel")
   public static final String CANCEL = "16";

   @RBEntry("Copying to {0}")
   public static final String COPYING_TO = "19";

   @RBEntry("Enabled")
   public static final String ENABLED = "21";

   @RBEntry("Save As...")
   public static final String SAVE_AS = "23";

   @RBEntry("Edit")
   public static final String EDIT = "25";

   @RBEntry("Delete")
   public static final String DELETE = "29";

   @RBEntry("New process name")
   public static final String NEW_PROCESS_NAME = "52";

   @RBEntry("Save <{0}> As")
   public static final String SAVE_PROCESS_AS = "53";

   @RBEntry("*")
   public static final String REQUIRED = "96";

   @RBEntry("Check Out")
   public static final String CHECKOUT = "104";

   @RBEntry("Check In")
   public static final String CHECKIN = "105";

   @RBEntry("New")
   public static final String NEW = "108";

   @RBEntry("A routing expression is needed to fire the routing event.")
   public static final String NEED_EXPRESSION = "117";

   @RBEntry("Save changes?")
   public static final String SAVE_CHANGES = "119";

   @RBEntry("Enter a name before saving.")
   public static final String REQUIRED_NAME = "124";

   @RBEntry("Close")
   public static final String CLOSE = "148";

   @RBEntry("View")
   public static final String VIEW = "156";

   @RBEntry("Undo Checkout")
   public static final String UNDO_CHECKOUT = "157";

   @RBEntry("Initiate")
   public static final String INITIATE = "158";

   @RBEntry("Finding process templates...")
   public static final String FINDING_TEMPLATES = "159";

   @RBEntry("Name")
   public static final String NAME = "160";

   @RBEntry("Category")
   public static final String CATEGORY = "161";

   @RBEntry("Iteration History")
   public static final String HISTORY = "162";

   @RBEntry("Cabinet")
   public static final String CABINET = "163";

   @RBEntry("Abort on error")
   public static final String ERROR_ABORT = "182";

   @RBEntry("Import...")
   public static final String IMPORT = "224";

   @RBEntry("Browse for File")
   public static final String FILE_DIALOG_TITLE = "224a";

   @RBEntry("Importing file...")
   public static final String IMPORT_PROGRESS = "224b";

   @RBEntry("Importing the templates failed. See the detailed log.")
   public static final String IMPORT_ERROR = "224c";

   @RBEntry("Export...")
   public static final String EXPORT = "225";

   @RBEntry("Exporting the templates failed. See the detailed log.")
   public static final String EXPORT_ERROR = "225a";

   @RBEntry("Enter or choose a file of type .jar or .zip.")
   public static final String WRONG_FILE_ERROR = "225b";

   @RBEntry("Rename...")
   public static final String RENAME = "230";

   @RBEntry("Delete the iteration \"{0}\"?")
   public static final String ITERATION_QUESTION = "257";

   @RBEntry("Delete Latest Iteration")
   public static final String ITERATION_BUTTON = "258";

   @RBEntry("A process template with this name already exists. Change the name and try again.")
   public static final String ALREADY_EXISTS = "259";

   @RBEntry("Context")
   public static final String CONTEXT = "273";

   @RBEntry("The iterations of {0} will be deleted. Delete {0}?")
   public static final String WORKFLOW_DELETE_CONFIRMATION = "309";

   @RBEntry("*Name:")
   public static final String REQUIRED_NAME_COLON = "311";

   @RBEntry("Category:")
   public static final String CATEGORY_COLON = "312";

   @RBEntry("Description:")
   public static final String DESCRIPTION_COLON = "313";

   @RBEntry("Move")
   public static final String MOVE = "378";

   @RBEntry("Externalize Expressions")
   public static final String EXTERNALIZE_EXPRESSIONS = "385";

   @RBEntry("Package name:")
   public static final String EXT_PACKAGE_NAME = "386";

   @RBEntry("Externalize the latest iteration")
   public static final String EXT_LATEST_ITERATION = "387";

   @RBEntry("Externalize all iterations")
   public static final String EXT_ALL_ITERATIONS = "388";

   @RBEntry("Check out before externalizing")
   public static final String CHECKOUT_BEFORE_EXTRENALIZE = "389";

   @RBEntry("Choose an option")
   public static final String CHOOSE_AN_OPTION = "390";

   @RBEntry("Notice")
   public static final String NOTICE = "391";

   @RBEntry("This workflow template is already externalized.")
   public static final String ALREADY_EXTERNALIZED = "392";

   @RBEntry("Note: the selected workflow template holds no expressions to externalize.")
   public static final String EXTLATEST_NO_EXPRESSIONS = "393";

   @RBEntry("All expressions of this template are already externalized.")
   public static final String NO_MODIFICATION = "394";

   @RBEntry("Some expressions of this template were already externalized. Those not externalized before are now externalized for this iteration.")
   public static final String SOME_MODIFICATION = "395";

   @RBEntry("The expressions of the selected workflow template were externalized and compiled. See WfExternalization.log in the log directory for details.")
   public static final String ALL_EXTERNALIZED = "396";

   @RBEntry("Note: no iteration of the selected workflow template holds expressions to externalize.")
   public static final String EXTALL_NO_EXPRESSIONS = "405";

   @RBEntry("Note: compile errors. The expressions of this workflow template were externalized, but one or more generated Java files could not be compiled. See WfExternalization.log in the log directory for details.")
   public static final String EXT_SUCCESS_NOT_COMPILED = "406";

   @RBEntry("Note: externalizing failed. See WfExternalization.log for details.")
   public static final String EXT_FAILED = "407";

   @RBEntry("Properties")
   public static final String PROPERTIES = "32";

   @RBEntry("Properties")
   public static final String PROPERTIES_TITLE = "55";

   @RBEntry("Custom events")
   public static final String CUSTOM_EVENTS = "78";

   @RBEntry("Identity")
   public static final String IDENTIFY = "84";

   @RBEntry("Variables")
   public static final String VARIABLES = "85";

   @RBEntry("Transition Conditions")
   public static final String TRANSITION_CONDITIONS = "86";

   @RBEntry("Events")
   public static final String ROUTING_EVENTS = "87";

   @RBEntry("Transition")
   public static final String TRANSITION = "88";

   @RBEntry("The name is too long.")
   public static final String NAME_TOO_LARGE = "118";

   @RBEntry("The description is too long.")
   public static final String DESCRIPTION_TOO_LARGE = "123";

   @RBEntry("The subject {0} is too long. It must be fewer than {1} characters.")
   public static final String SUBJECT_TOO_LARGE = "130";

   @RBEntry("Enter a subject before saving.")
   public static final String REQUIRED_SUBJECT = "131";

   @RBEntry("Timing")
   public static final String TIMING = "164";

   @RBEntry("Set deadline to")
   public static final String DUE_LABEL = "168";

   @RBEntry("from the start of the activity, or")
   public static final String FROM_ACTIVITY_LABEL = "169";

   @RBEntry("from the start of the parent process.")
   public static final String FROM_PROCESS_LABEL = "170";

   @RBEntry("days")
   public static final String DAYS = "171";

   @RBEntry("hours")
   public static final String HOURS = "172";

   @RBEntry("minutes")
   public static final String MINUTES = "173";

   @RBEntry("Description")
   public static final String DESCRIPTION = "174";

   @RBEntry("Overdue Policies")
   public static final String OVERDUE_POLICIES = "184";

   @RBEntry("Complete when overdue")
   public static final String OVERDUE_COMPLETE = "185";

   @RBEntry("Skip when overdue")
   public static final String OVERDUE_SKIP = "186";

   @RBEntry("Reassign when overdue")
   public static final String OVERDUE_REASSIGN = "187";

   @RBEntry("Notify responsible role:")
   public static final String OVERDUE_NOTIFY1 = "188";

   @RBEntry("before the deadline")
   public static final String OVERDUE_NOTIFY2 = "189";

   @RBEntry("Notify selected roles:")
   public static final String OVERDUE_NOTIFY_LIST = "190";

   @RBEntry("Variable")
   public static final String VARIABLE = "193";

   @RBEntry("Add")
   public static final String ADD = "203";

   @RBEntry("Remove")
   public static final String REMOVE = "204";

   @RBEntry("Expression")
   public static final String EXPRESSION = "207";

   @RBEntry("Overdue Notification")
   public static final String OVERDUE_NOTIFY = "212";

   @RBEntry("after the deadline")
   public static final String OVERDUE_NOTIFY3 = "228";

   @RBEntry("Record reassignment")
   public static final String RECORD_REASSIGNMENT = "274";

   @RBEntry("Record voting")
   public static final String RECORD_VOTING = "275";

   @RBEntry("Ignore unresolved role")
   public static final String IGNORE_UNRESOLVED_ROLE = "276";

   @RBEntry("Use a dedicated queue")
   public static final String DEDICATED_QUEUE = "277";

   @RBEntry("Execution Options")
   public static final String EXECUTION_OPTIONS = "278";

   @RBEntry("Record data")
   public static final String RECORD_DATA = "280";

   @RBEntry("Chinese (Simplified)")
   public static final String SIMPLIFIED_CHINESE_LABEL = "283";

   @RBEntry("Chinese (Traditional)")
   public static final String TRADITIONAL_CHINESE_LABEL = "284";

   @RBEntry("Overview")
   public static final String OVERVIEW = "289";

   @RBEntry("Process Overview")
   public static final String PROCESS_OVERVIEW = "293";

   @RBEntry("Language")
   public static final String LOCALE_LANGUAGE = "294";

   @RBEntry("Type name:")
   public static final String TYPE_NAME_COLON = "354";

   @RBEntry("Default value:")
   public static final String DEFAULT_VALUE_COLON = "355";

   @RBEntry("Defined Roles")
   public static final String DEFINED_ROLES = "360";

   @RBEntry("English")
   public static final String LANGUAGE_ENGLISH = "367";

   @RBEntry("French")
   public static final String LANGUAGE_FRENCH = "368";

   @RBEntry("German")
   public static final String LANGUAGE_GERMAN = "369";

   @RBEntry("Italian")
   public static final String LANGUAGE_ITALIAN = "370";

   @RBEntry("Japanese")
   public static final String LANGUAGE_JAPANESE = "371";

   @RBEntry("Korean")
   public static final String LANGUAGE_KOREAN = "372";

   @RBEntry("Roles")
   public static final String ROLES = "417";

   @RBEntry("Reset Roles")
   public static final String RESET_ROLES = "418";

   @RBEntry("Role")
   public static final String ROLE = "3";

   @RBEntry("User")
   public static final String USER = "215";

   @RBEntry("Group")
   public static final String GROUP = "216";

   @RBEntry("Actor")
   public static final String ACTOR = "217";

   @RBEntry("Assignee")
   public static final String ASSIGNEE_NAME = "219";

   @RBEntry("Type")
   public static final String ASSIGNEE_TYPE = "220";

   @RBEntry("Required")
   public static final String ASSIGNEE_REQUIRED = "221";

   @RBEntry("Resolve roles at run time from the project")
   public static final String TEAM_RESOLVE = "267";

   @RBEntry("or team variable")
   public static final String TEAM_VAR_RESOLVE = "268";

   @RBEntry("Team")
   public static final String TEAM = "269";

   @RBEntry("Teams")
   public static final String TEAMS = "270";

   @RBEntry("Add")
   public static final String ADD_OVERVIEW = "290";

   @RBEntry("Replace")
   public static final String REPLACE = "291";

   @RBEntry("Download")
   public static final String DOWNLOAD = "292";

   @RBEntry("Select locale:")
   public static final String SELECT_LOCALE = "374";

   @RBEntry("Remove")
   public static final String REMOVE_LABEL = "361";

   @RBEntry("Role:")
   public static final String ROLE_COLON = "363";

   @RBEntry("Pools:")
   public static final String POOLS_COLON = "364";

   @RBEntry("Resource Pool")
   public static final String RESOURCE_POOL = "365";

   @RBEntry("Context Team")
   public static final String CONTEXT_TEAM = "377";

   @RBEntry("Role Setup")
   public static final String ROLE_SETUP = "362";

   @RBEntry("Activity:")
   public static final String ACTIVITY_COLON = "314";

   @RBEntry("Template format:")
   public static final String RENDER_AS = "315";

   @RBEntry("JSP")
   public static final String RENDER_AS_HTML = "316";

   @RBEntry("XDP (PDF)")
   public static final String RENDER_AS_PDF = "317";

   @RBEntry("Template name")
   public static final String TEMPLATE_NAME = "318";

   @RBEntry("Instructions:")
   public static final String INSTRUCTIONS_COLON = "319";

   @RBEntry("Generate XML")
   public static final String GENERATE_XML = "320";

   @RBEntry("Native")
   public static final String RENDER_AS_CONFIGURABLEWORKFLOW = "416";

   @RBEntry("General")
   public static final String GENERAL = "64";

   @RBEntry("Notification")
   public static final String NOTIFY = "69";

   @RBEntry("Submit")
   public static final String SUBMIT = "98";

   @RBEntry("Promote")
   public static final String PROMOTE = "99";

   @RBEntry("Demote")
   public static final String DEMOTE = "100";

   @RBEntry("Deny")
   public static final String DENY = "101";

   @RBEntry("Drop")
   public static final String DROP = "102";

   @RBEntry("Recipients")
   public static final String RECIPIENTS = "106";

   @RBEntry("Robot")
   public static final String ROBOT = "149";

   @RBEntry("Set State")
   public static final String SETSTATE = "153";

   @RBEntry("Project")
   public static final String PROJECT = "218";

   @RBEntry("E-mail")
   public static final String EMAIL = "304";

   @RBEntry("E-mail Address")
   public static final String EMAIL_ADDR = "305";

   @RBEntry("Subject:")
   public static final String SUBJECT_COLON = "331";

   @RBEntry("Template:")
   public static final String TEMPLATE_COLON = "332";

   @RBEntry("Robot Type:")
   public static final String ROBOT_TYPE_COLON = "333";

   @RBEntry("Parameter:")
   public static final String PARAMETER_COLON = "334";

   @RBEntry("Check In Properties")
   public static final String CHECKIN_PROPERTIES = "338";

   @RBEntry("Check Out Properties")
   public static final String CHECKOUT_PROPERTIES = "339";

   @RBEntry("Demote Properties")
   public static final String DEMOTE_PROPERTIES = "340";

   @RBEntry("Deny Properties")
   public static final String DENY_PROPERTIES = "341";

   @RBEntry("Drop Properties")
   public static final String DROP_PROPERTIES = "342";

   @RBEntry("Promote Properties")
   public static final String PROMOTE_PROPERTIES = "343";

   @RBEntry("Set State Properties")
   public static final String SETSTATE_PROPERTIES = "344";

   @RBEntry("Submit Properties")
   public static final String SUBMIT_PROPERTIES = "345";

   @RBEntry("Check Point")
   public static final String CHECK_POINT = "397";

   @RBEntry("Check Point Properties")
   public static final String CHECK_POINT_PROPERTIES = "398";

   @RBEntry("Use the subject from the template")
   public static final String NOTIFICATION_SUBJECT_TEMPLATE = "399";

   @RBEntry("A {0} with this name already exists. Change the name and try again.")
   public static final String NAME_ALREADY_EXIST = "410";

   @RBEntry("The jar/zip file contains no XML file of any object.")
   public static final String JAR_FILE_DOES_NOT_CONTAINS_XML = "412";

   @RBEntry("Note: An error occurred while opening the jar/zip file.")
   public static final String JAR_FILE_IO_ERROR = "413";

   @RBEntry("Message")
   public static final String MESSAGE = "77";

   @RBEntry("Check Out As:")
   public static final String CHECKOUT_AS_COLON = "337";

   @RBEntry("Process")
   public static final String PROCESS = "31";

   @RBEntry("Unspecified")
   public static final String UNSPECIFIED = "237";

   @RBEntry("Activity")
   public static final String ACTIVITY = "420";

   @RBEntry("Sub-process")
   public static final String SUB_PROCESS = "421";

   @RBEntry("Start")
   public static final String START = "422";

   @RBEntry("End")
   public static final String END = "423";

   @RBEntry("Link")
   public static final String LINK = "424";

   @RBEntry("Links:")
   public static final String LINKS_COLON = "425";

   @RBEntry("No process template named \"{0}\" is in this context: the name of a sub-process names the process template it runs.")
   public static final String NO_SUB_PROCESS = "426";

   @RBEntry("Insert:")
   public static final String INSERT = "244";
}
