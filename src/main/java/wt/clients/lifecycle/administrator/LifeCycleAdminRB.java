package wt.clients.lifecycle.administrator;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class provides localized text messages to the Life Cycle Administrator
 *
 */

@RBUUID("wt.clients.lifecycle.administrator.LifeCycleAdminRB")
public final class LifeCycleAdminRB extends WTListResourceBundle {

  /**
   * Separator ':'
   **/
  @RBEntry(":")
  @RBPseudo(false)
  public static final String COLON = "8";

  /**
   * Save As... button label
   **/
  @RBEntry("Save As...")
  public static final String SAVEAS_BUTTON = "9";

  /**
   * Cancel button label
   **/
  @RBEntry("Cancel")
  public static final String CANCEL_BUTTON = "10";

  /**
   * Organization
   **/
  @RBEntry("Organization")
  public static final String ORGANIZATION = "120";

  /**
   * Context
   **/
  @RBEntry("Context")
  public static final String CONTEXT = "121";  
  
  /**
   * Error text saying a checked-out template cannot be renamed. It pairs with
   * CANT_MOVE_CHECKEDOUT, which gives the same rule for moving. Its key "122" follows CONTEXT's
   * "121", even though it appears among the low-numbered button labels. The order of entries in
   * this file does not affect lookup, only the key strings do.
   */
  @RBEntry("A checked-out template cannot be renamed.")
  public static final String CANT_RENAME_CHECKEDOUT = "122";
  
  /**
   * Clear button label
   **/
  @RBEntry("Clear")
  public static final String CLEAR_BUTTON = "12";

  /**
   * Name
   **/
  @RBEntry("Name")
  public static final String NAME = "13";

  /**
   * Rename button label
   **/
  @RBEntry("Rename")
  public static final String RENAME_BUTTON = "16";

  /**
   * Phase Process label
   **/
  @RBEntry("Phase Process")
  public static final String PHASE_PROCESS_LABEL = "1";

  /**
   * Gate Process label
   **/
  @RBEntry("Gate Process")
  public static final String GATE_PROCESS_LABEL = "2";

  /**
   * Workflow Template Title
   *
   **/
  @RBEntry("Workflow Templates")
  public static final String WORKFLOW_SEARCH_TITLE = "18";

  /**
   * Checkbox Label
   **/
  @RBEntry("Enabled")
  public static final String CHECK_BOX_ENABLED = "19";

  /**
   * Checkbox label for making a template usable for routing. Its key "19a" is its own key and not
   * a variant of "19", which is CHECK_BOX_ENABLED. Keys are compared as whole strings, so changing
   * either one would point the code at a different entry. The key must stay the same as the entry
   * with the same key in the bundle named by RBUUID, because lookups use the key string, not the
   * constant name.
   */
  @RBEntry("Routing")
  public static final String CHECK_BOX_ROUTING = "19a";
  
  /**
   * Finding Templates text
   **/
  @RBEntry("Finding templates...")
  public static final String FINDING_TEMPLATES = "20";

  /**
   * Latest Iteration
   **/
  @RBEntry("Latest Iteration")
  public static final String LATEST_ITERATION = "21";

  /**
   * New button lable
   **/
  @RBEntry("New")
  public static final String NEW_BUTTON = "23";

  /**
   * View button label
   **/
  @RBEntry("View")
  public static final String VIEW_BUTTON = "24";

  /**
   * Update button label
   **/
  @RBEntry("Update")
  public static final String UPDATE_BUTTON = "25";

  /**
   * OK button label
   **/
  @RBEntry("OK")
  public static final String OK_BUTTON = "26";

  /**
   * Save button label
   **/
  @RBEntry("Save")
  public static final String SAVE_BUTTON = "27";

  /**
   * Close button label
   **/
  @RBEntry("Close")
  public static final String CLOSE_BUTTON = "29";

  /**
   * Help button label
   **/
  @RBEntry("Help")
  public static final String HELP_BUTTON = "30";

  /**
   * Create button label
   **/
  @RBEntry("Create")
  public static final String CREATE_BUTTON = "32";

  /**
   * Delete button label
   **/
  @RBEntry("Delete")
  public static final String DELETE_BUTTON = "34";

  /**
   * New button label
   **/
  @RBEntry("New")
  public static final String NEW = "35";

  /**
   * Edit button label
   **/
  @RBEntry("Edit")
  public static final String EDIT = "36";

  /**
   * Yes button label
   **/
  @RBEntry("Yes")
  public static final String YES_BUTTON = "37";

  /**
   * No button label
   **/
  @RBEntry("No")
  public static final String NO_BUTTON = "38";

  /**
   * Browse button label
   */
  @RBEntry("Browse...")
  public static final String BROWSE_BUTTON_LABEL = "4";

  /**
   * Checkout button label
   */
  @RBEntry("Check Out")
  public static final String CHECKOUT_BUTTON = "40";

  /**
   * Undo Checkout button label
   **/
  @RBEntry("Undo Checkout")
  public static final String UNDOCHECK_OUT_BUTTON = "41";

  /**
   * Checkin button label
   **/
  @RBEntry("Check In")
  public static final String CHECKIN_BUTTON = "42";

  /**
   * Enable button label
   **/
  @RBEntry("Enable")
  public static final String ENABLE_BUTTON = "43";

  /**
   * Disable button label
   **/
  @RBEntry("Disable")
  public static final String DISABLE_BUTTON = "44";

  /**
   * Iteration History button label
   **/
  @RBEntry("Iteration History")
  public static final String HISTORY_BUTTON = "45";
  
  /**
   * Import button label
   **/
  @RBEntry("Import")
  public static final String IMPORT_BUTTON = "46";

  /**
   * Progress text shown while a file is being imported. Like the other in-progress texts here, it
   * ends in an ellipsis. Its key "46a" is grouped with IMPORT_BUTTON's "46" by prefix only. "46a",
   * "46b" and "46c" are three separate keys.
   */
  @RBEntry("Importing file...")
  public static final String IMPORT_PROGRESS = "46a";
  
  /**
   * Title for the file browsing dialog used by import. Its key "46b" belongs to the "46" import
   * group by naming only, and no other constant here uses it.
   */
  @RBEntry("Choose File")
  public static final String FILE_DIALOG_TITLE = "46b";
  
  /**
   * Message shown when a template import fails. It sends the user to the detailed log instead of
   * giving the cause, and it takes no {0} argument, so no detail is substituted into it. Its key
   * "46c" must stay distinct from "46a" and "46b".
   */
  @RBEntry("Importing the template failed. See the detailed log for more information.")
  public static final String IMPORT_ERROR = "46c";
  
  /**
   * Export button label
   **/
  @RBEntry("Export")
  public static final String EXPORT_BUTTON = "47";
  
  /**
   * Message shown when a template export fails. Like IMPORT_ERROR, it points the user to the
   * detailed log and takes no arguments. Its key "47a" is grouped with EXPORT_BUTTON's "47" by
   * prefix only, and it is a separate entry from "47b", which is WRONG_FILE_ERROR.
   */
  @RBEntry("Exporting the template failed. See the detailed log for more information.")
  public static final String EXPORT_ERROR = "47a";
  
  /**
   * Error shown when the chosen file has the wrong type. The text names exactly two allowed
   * extensions, .jar and .zip, with the colon directly before them. If the accepted file types
   * change, this text has to be updated to match. It has no {0} placeholder, so the text is shown
   * exactly as written.
   */
  @RBEntry("Enter or choose a file of type .jar or .zip only.")
  public static final String WRONG_FILE_ERROR = "47b";
  
  /**
   * Life Cycle Template label
   **/
  @RBEntry("Life Cycle Template")
  public static final String LIFE_CYCLE_TEMPLATE_LABEL = "48";




  /**
   * Phase label
   **/
  @RBEntry("Phase")
  public static final String PHASE_LABEL = "49";



  /**
   * State label
   **/
  @RBEntry("State")
  public static final String STATE_LABEL = "50";

  /**
   * Name label
   **/
  @RBEntry("Name")
  public static final String NAME_LABEL = "51";

  /**
   * Location label
   **/
  @RBEntry("Location")
  public static final String LOCATION_LABEL = "52";

  /**
   * Description label
   **/
  @RBEntry("Description")
  public static final String DESCRIPTION_LABEL = "53";

  /**
   * Class label
   **/
  @RBEntry("Class")
  public static final String CLASS_LABEL = "54";

  /**
   * Type label
   **/
  @RBEntry("Type")
  public static final String TYPE_LABEL = "55";



  /**
   * Role Permission label
   **/
  @RBEntry("Role Permissions")
  public static final String ROLE_PERMISSIONS_LABEL = "57";



  /**
   * Criteria label
   **/
  @RBEntry("Criteria")
  public static final String CRITERIA_LABEL = "58";



  /**
   * Role label
   **/
  @RBEntry("Role")
  public static final String ROLE_LABEL = "59";



  /**
   * Template label
   **/
  @RBEntry("Template")
  public static final String TEMPLATE_LABEL = "60";



  /**
   * Properties Phase label
   **/
  @RBEntry("Phase Properties")
  public static final String PROPERTIES_PHASE_LABEL = "61";



  /**
   * Properties Life Cycle label
   **/
  @RBEntry("Life Cycle Properties")
  public static final String PROPERTIES_LIFE_CYCLE_LABEL = "62";



  /**
   * Read label
   **/
  @RBEntry("Read")
  public static final String READ_LABEL = "63";



  /**
   * Progress Dialog Box Title
   **/
  @RBEntry("Progress")
  public static final String PROGRESSTITLE = "64";



  /**
   * ' ' as a string
   **/
  @RBEntry(" ")
  public static final String SPACE = "66";



  /**
   * ' - ' as a string
   **/
  @RBEntry(" - ")
  @RBPseudo(false)
  public static final String DASH = "67";



  /**
   * Selector Label
   **/
  @RBEntry("Selector")
  public static final String SELECTOR_LABEL = "68";

  /*
   * Browse dialog box title
   */
  @RBEntry("Choose Workflow Process")
  public static final String BROWSE_WORKFLOW_DIALOG_TITLE = "3";


  /* Role Menu Property Constants */

  /**
   * Required checkbox string
   **/
  @RBEntry("Required?")
  public static final String REQUIRED_CHECKBOX = "71";
  
  /**
   * Create checkbox string
   **/
  @RBEntry("Create")
  public static final String CREATE_CHECKBOX = "72";
  
  /**
   * Read checkbox string
   **/
  @RBEntry("Read")
  public static final String READ_CHECKBOX = "73";
  
  /**
   * Modify checkbox string
   **/
  @RBEntry("Modify")
  public static final String MODIFY_CHECKBOX = "74";

  /**
   * Delete checkbox string
   **/
  @RBEntry("Delete")
  public static final String DELETE_CHECKBOX = "75";

  /**
   * Attach checkbox string
   **/
  @RBEntry("Attach")
  public static final String ATTACH_CHECKBOX = "76";
  
  /**
   * Administration checkbox string
   **/
  @RBEntry("Administration")
  public static final String ADMINISTRATIONCHECKBOX = "77";
   
  /**
   * If this is set full control role permissions radio button, 
   * then all the checkboxes will be checked and disabled.
   **/
  @RBEntry("Full Control (All)")
  public static final String ALL_RADIO_BUTTON = "78";

  /**
   * If this is set other role permissions radio button, then user can check which
   * rolepermissions he want to assign to role.
   **/
  @RBEntry("Other")
  public static final String OTHER_RADIO_BUTTON = "79";

  /** default full control role permissions radio button label */
  @RBEntry("Basic")
  public static final String BASIC_RADIO_BUTTON = "790";

  /** advanced other role permissions radio button label */
  @RBEntry("Advanced")
  public static final String ADVANCED_RADIO_BUTTON = "791";


  /**
   * Column header in table for name of life cycle template
   **/
  @RBEntry("Name")
  public static final String COLUMN_NAME = "80";

  /**
   * Column header for multiple select dualist widget
   **/
  @RBEntry("Enabled")
  public static final String COLUMN_ENABLED = "81";
  
  /**
   * Column header for multiple select dualist widget
   **/
  @RBEntry("Cabinet")
  public static final String CABINET = "82";
  
  /**
   * Column header for the routing column. Its key "810" sits between the "81" and "82" column
   * entries by meaning only. As a string it is unrelated to "81", just as "790", "791" and "930"
   * are unrelated to "79" and "93". Renumbering it to "81" would clash with COLUMN_ENABLED.
   */
  @RBEntry("Routing")
  public static final String COLUMN_ROUTING = "810";
  
  /**
   * Selected roles label
   **/
  @RBEntry("Selected Roles")
  public static final String SELECTED_ROLES_LABEL = "56";
  
  /**
   * Roles tab label 
   **/
  @RBEntry("Roles")
  public static final String ROLESTAB = "83";

  /**
   * Access control tab label 
   **/
  @RBEntry("Access Control")
  public static final String ACCESS_CONTROL_TAB = "84";

  /**
   * Workflow tab label 
   **/
  @RBEntry("Workflow")
  public static final String WORKFLOW_TAB = "85";

  /**
   * Promotion criteria tab label 
   **/
  @RBEntry("Promotion Criteria")
  public static final String PROMOTION_CRITERIA_TAB = "86";

 /**
   * transitions tab label 
   **/
  @RBEntry("Transitions")
  public static final String TRANSITIONS_TAB = "123";

  
  /**
   * notifiedVia String to format message 
   **/
  @RBEntry(" will be notified via ")
  public static final String NOTIFIEDVIA = "87";

  /**
   * For displaying a field required to the user
   **/
  @RBEntry(" (required)")
  public static final String REQUIRED_STRING = "88";

// *******************Warning and Error Messages *************************************************************
  /**
   * One of the phases has no states defined in the life cycle.
   **/
  @RBEntry("Each phase must have a state.")
  public static final String NO_STATE = "89";

  /**
   * No phases are defined in the life cycle.
   **/
  @RBEntry("The life cycle must have at least one phase.")
  public static final String NO_PHASE = "90";

  /**
   * No name is defined in the life cycle.
   **/
  @RBEntry("The life cycle needs a name.")
  public static final String NO_LIFECYCLE_NAME = "91";

  /**
   * Life cycle template cannot be found.
   **/
  @RBEntry("Cannot find life cycle ")
  public static final String LIFE_CYCLE_TEMPLATE_NOT_FOUND = "92";

  /**
   * Must specify a criteria.
   **/
  @RBEntry("You must specify a criterion.")
  public static final String MUST_SPECIFY_CRITERIA = "93";

  /**
   * Confirm criteria deletion
   **/
  @RBEntry("Are you sure you want to delete?")
  public static final String CONFIRM_CRITERIA_DELETION = "930";

  /**
   * Confirm deletion of all iterations of a life cycle
   **/
  @RBEntry("All iterations of \"{0}\" will be deleted. Continue deleting \"{0}\"?")
  public static final String CONFIRM_DELETE_ITERATIONS = "17";

  /**
   *  Error message
   **/
  @RBEntry("Error")
  public static final String ERROR = "95";

  /**
   *  Click here to show life cycle properties only
   **/
  @RBEntry("Click here to show the life cycle properties")
  public static final String CLICKHERE = "96";

  /**
   *  User attempts to delete a life cycle
   **/
  @RBEntry("Deleting the life cycle is not allowed.")
  public static final String NO_DELETE = "97";

  /**
   *  User has no permission to update a life cycle
   **/
  @RBEntry("No permission to update the life cycle.")
  public static final String NO_UPDATE = "98";

  /**
   *  User has no permission to create a life cycle
   **/
  @RBEntry("No permission to create a life cycle.")
  public static final String NO_CREATE = "99";

  /**
   *  Life cycle not created in the system cabinet
   **/
  @RBEntry("The life cycle must be created in the System cabinet.")
  public static final String NOT_SYSTEM = "100";

  /**
   *  User attempts to modify this life cycle
   **/
  @RBEntry("Modifying this life cycle is not allowed.")
  public static final String MODIFICATION_NOT_ALLOWED = "101";

  /**
   *  User attempts to modify this life cycle
   **/
  @RBEntry("You are not authorized to modify this life cycle.")
  public static final String MODIFICATION_NOT_AUTHORIZED = "102";

  /**
   *  Selected life cycle no longer exists
   **/
  @RBEntry("The selected life cycle no longer exists.")
  public static final String OBJECT_DOES_NOT_EXIST = "103";
  
  /**
   *  title for update life cycle dialog
   **/
  @RBEntry("Edit Life Cycle")
  public static final String UPDATE_LIFE_CYCLE_TEMPLATE = "104";

  /**
   *  title for creat  life cycle dialog
   **/
  @RBEntry("Create Life Cycle")
  public static final String CREATE_LIFE_CYCLE_TEMPLATE = "105";

  /**
   *  title for view  life cycle dialog
   **/
  @RBEntry("View Life Cycle")
  public static final String VIEW_LIFE_CYCLE_TEMPLATE = "106";

  /**
   *  title for create criteria dialog
   **/
  @RBEntry("New Criterion")
  public static final String CREATE_CRITERIA = "107";

  /**
   *  title for update criteria dialog
   **/
  @RBEntry("Edit Criterion")
  public static final String UPDATE_CRITERIA = "108";
 
 /**
   *  participants for role so-and-so
   **/
  @RBEntry("Participants ")
  public static final String PARTICIPANTS_FOR = "109";

/**
   *  images didn't show up in toolbar
   **/
  @RBEntry("Cannot find the toolbar images.")
  public static final String NO_IMAGES = "110";

/**
   *  if saving life cycle
   **/
  @RBEntry("Saving life cycle...")
  public static final String SAVING_LIFECYCLE = "111";

/**
   *  life cycle has been saved
   **/
  @RBEntry("Saved.")
  public static final String SAVED = "112";

  /**
   * Delete latest iteration button label
   **/
  @RBEntry("Delete Latest Iteration")
  public static final String ITERATION_BUTTON = "113";

  /**
   * Question for delete iteration Dialog Box.
   **/
  @RBEntry("Are you sure you want to delete the following iteration \"{0}\"?")
  public static final String ITERATION_QUESTION = "114";

  /**
   * Workflow process used in the life cycle no longer exists
   **/
  @RBEntry("The workflow process \"{0}\" cannot be used in this life cycle because it no longer exists.")
  public static final String INVALID_PROCESS = "7";

  /**
   * Default phase workflow process cannot be found
   **/
  @RBEntry("Cannot find the default phase workflow ({0}). Either it was not created at installation or the property \"wt.lifecycle.defaultPhaseProcess\" in wt.properties does not exist.  Resolve this before continuing.")
  public static final String MISSING_DEFAULT_PHASE_PROCESS_TEMPLATE = "5";

  /**
   * Default gate workflow process cannot be found
   **/
  @RBEntry("Cannot find the default gate workflow ({0}). Either it was not created at installation or the property \"wt.lifecycle.defaultGateProcess\" in wt.properties does not exist.  Resolve this before continuing.")
  public static final String MISSING_DEFAULT_GATE_PROCESS_TEMPLATE = "6";

  /**
   * Life Cycle Name Label
   **/
  @RBEntry("Life Cycle - ")
  public static final String LIFECYCLE_NAME_LABEL = "115";

  /**
   * UNSAVED
   **/
  @RBEntry("Changes to process {0} have not been saved. Save these changes?")
  public static final String UNSAVED = "116";

  /**
   * SAVE Changes
   **/
  @RBEntry("Save Changes")
  public static final String SAVE_CHANGES = "117";

  /**
   * LifeCycle Administator
   **/
  @RBEntry("Life Cycle Template Administrator")
  public static final String LIFE_CYCLE_ADMINISTRATOR = "118";

  /**
   * Preference Label for LifeCycle Template
   **/
  @RBEntry("Life Cycle Template")
  public static final String LIFE_CYCLE_TEMPLATE = "LIFE_CYCLE_TEMPLATE";

  /**
   * Preference Label for Administration
   **/
  @RBEntry("Administration")
  public static final String ADMINISTRATION = "ADMINISTRATION";

  /**
   * Preference Label for Life Cycles
   **/
  @RBEntry("Life Cycles")
  public static final String LIFE_CYCLES = "119";

  /**
   * NOTICE
   **/
  @RBEntry("Notice")
  public static final String NOTICE = "130";

  /**
   * DIFFERENT STATES
   **/
  @RBEntry("Life cycle states must be unique. Remove the duplicate states.")
  public static final String UNIQUE_STATE_ERROR = "131";

  /**
   * Basic Life Cycle Must Choose Unique States
   **/
  @RBEntry("Basic life cycle states should be unique. Choose a unique state.")
  public static final String CHOOSE_STATE_UNIQUE_BASIC = "133";

  /**
   * Basic Life Cycle cannot be routable
   **/
  @RBEntry("A basic life cycle template cannot be defined for routing.")
  public static final String NOT_ROUTE_BASIC = "134";

  /**
   * Move button Label
   **/
  @RBEntry("Move")
  public static final String MOVE_BUTTON = "135";

  /**
   * Checked out template cannot be moved
   **/
  @RBEntry("You cannot move a checked-out template.")
  public static final String CANT_MOVE_CHECKEDOUT = "136";

  /**
   * Confirm move
   **/
  @RBEntry("Are you sure you want to move?")
  public static final String LIFECYCLE_MOVE_CONFIRMATION = "137";

  // In case of moving life cycle template, if there are two life cycle templates with same name, exception will display.

  @RBEntry("The life cycle template cannot be moved because a template with the same name already exists.")
  public static final String LIFECYCLE_ALREADY_EXIST = "138";

  /**
   * Attached workflow is not available in the target context
   **/
  @RBEntry("The life cycle template cannot be moved because the attached workflow is not available in the target context.")
  public static final String WORKFLOW_CONTEXT_ERROR = "139";

  /**
   * Confirm change to basic life cycle
   **/
  @RBEntry("Choosing \"Basic\" removes all roles, access rights, workflows and criteria. Do you want to continue?")
  public static final String CONFIRM_CHANGE_TO_BASIC_LIFECYCLE = "140";

  /**
   * Suggest changing to basic life cycle when no workflow is associated
   **/
  @RBEntry(" No workflow template is associated with this life cycle template. Change this template to the basic type for better performance and scalability?")
  public static final String PERFORMANCE_MESSAGE_CHANGE_TO_BASIC_LIFECYCLE = "141";

  /**
   * The value ends with a full stop followed by two spaces, and those spaces are part of the
   * returned text. Trimming them changes the string callers get back, so any text placed after
   * this message would lose its gap. The key "142" is the next one after "141", and no other
   * constant in this bundle uses it.
   */
  @RBEntry("The life cycle name entered is not unique.  ")
  public static final String LCT_NOT_UNIQUE = "142";

  /**
   *  User attempts to delete iteration as latest iteration
   **/
  @RBEntry("Are you sure you want to delete the latest iteration \"{0}\"?")
  public static final String DELETE_LATEST_ITERATION_QUESTION = "DELETE_LATEST_ITERATION_QUESTION";

}
