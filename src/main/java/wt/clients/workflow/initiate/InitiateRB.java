package wt.clients.workflow.initiate;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.initiate.InitiateRB")
public final class InitiateRB extends WTListResourceBundle {
   @RBEntry("Workflow")
   public static final String WORKFLOW_TITLE = "2";

   @RBEntry(":")
   public static final String COLON = "5";

   @RBEntry("*")
   public static final String REQUIRED_FIELD = "30";

   @RBEntry("Due Date")
   public static final String DUE_DATE_LABEL = "10";

   @RBEntry("Priority")
   public static final String PRIORITY_LABEL = "11";

   @RBEntry("Process Variables")
   public static final String PROCESS_VARIABLES_LABEL = "12";

   @RBEntry("Project")
   public static final String PROJECT_LABEL = "20";

   @RBEntry("Due on")
   public static final String DUE_ON_LABEL = "31";

   @RBEntry("Due in")
   public static final String DUE_IN_LABEL = "32";

   @RBEntry("Delay Start")
   public static final String DELAY_START_LABEL = "33";

   @RBEntry("Team Template")
   public static final String TEAM_TEMPLATE_LABEL = "42";

   @RBEntry("Team")
   public static final String TEAM_LABEL = "43";

   @RBEntry("Process Name")
   public static final String PROCESS_NAME_LABEL = "6";

   @RBEntry("Primary Object")
   public static final String TARGET_OBJECT_LABEL = "7";

   @RBEntry("Instructions")
   public static final String INSTRUCTIONS_LABEL = "8";

   @RBEntry("Description")
   public static final String DESCRIPTION_LABEL = "9";

   @RBEntry("Minutes")
   public static final String MINUTES = "36";

   @RBEntry("Hours")
   public static final String HOURS = "37";

   @RBEntry("Days")
   public static final String DAYS = "38";

   @RBEntry("Weeks")
   public static final String WEEKS = "39";

   @RBEntry("Months")
   public static final String MONTHS = "40";

   @RBEntry("Start Workflow Process")
   public static final String START_WORKFLOW_BUTTON = "13";

   @RBEntry("Help")
   public static final String HELP_BUTTON = "14";

   @RBEntry("Highest")
   public static final String PRIORITY_ONE = "25";

   @RBEntry("High")
   public static final String PRIORITY_TWO = "26";

   @RBEntry("Normal")
   public static final String PRIORITY_THREE = "27";

   @RBEntry("Low")
   public static final String PRIORITY_FOUR = "28";

   @RBEntry("Lowest")
   public static final String PRIORITY_FIVE = "29";

   @RBEntry("The following problems were found updating the process variables: ")
   public static final String VARIABLES_WRONG = "0";

   @RBEntry("The value of \"{0}\" must be a number")
   public static final String MUST_BE_NUMBER = "1";

   @RBEntry("The workflow was started.")
   public static final String WORKFLOW_STARTED = "15";

   @RBEntry("The workflow was not started: ")
   public static final String WORKFLOW_NOT_STARTED = "16";

   @RBEntry("The value given for \"{0}\" is not of the right type.")
   public static final String INVALID_DATA = "21";

   @RBEntry("The value given for \"{0}\" is not a recognized date. Dates must be entered in this format: {1}")
   public static final String INVALID_DATE = "22";

   @RBEntry("The workflow name cannot be longer than {0} characters.")
   public static final String WORKFLOW_NAME_TOO_BIG = "23";

   @RBEntry("The description cannot be longer than {0} characters.")
   public static final String DESCRIPTION_TOO_BIG = "24";

   @RBEntry("A value must be given for \"{0}\" ")
   public static final String MISSING_REQUIRED_VALUE = "3";

   @RBEntry("An offset for \"{0}\" needs a number and a unit.")
   public static final String MISSING_DELAY_FIELDS = "34";

   @RBEntry("The offset of \"{0}\" must be a number.")
   public static final String NUMBER_REQUIRED = "35";

   @RBEntry("The value given for \"{0}\" must be in the future.")
   public static final String PRIOR_DATE = "41";

   @RBEntry("Initiate Process:")
   public static final String INITIATE_PROCESS_LABEL = "44";

   @RBEntry("Initiate ")
   public static final String INITIATE_LABEL = "45";

   @RBEntry("..localized..")
   public static final String TEST_STRING = "999";
}
