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
}
