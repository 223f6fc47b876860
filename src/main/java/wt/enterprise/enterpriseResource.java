package wt.enterprise;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.enterprise.enterpriseResource")
public final class enterpriseResource extends WTListResourceBundle {

    @RBEntry("An error occurred initializing \"{0}\".")
    public static final String ERROR_INITIALIZING = "0";

    @RBEntry("\"{0}\" is not specified in HTML file.")
    public static final String NOT_SPECIFIED = "1";

    @RBEntry("\" [ \"{0}\" property is not available. ]")
    public static final String PROPERTY_NOT_AVAILABLE = "2";

    @RBEntry("Invalid parameters for Applet \"{0}\".")
    public static final String INVALID_PARAMETERS = "3";

    @RBEntry("Exception while retrieving object: \"{0}\"")
    public static final String RETRIEVING_OBJECT = "4";

    @RBEntry("Action \"{0}\" is not available for \"{1}\".")
    public static final String ACTION_NOT_AVAILABLE = "5";

    @RBEntry("Name")
    public static final String NAME = "6";

    @RBEntry("Format")
    public static final String FORMAT = "7";

    @RBEntry("Size")
    public static final String SIZE = "8";

    @RBEntry("Modified")
    public static final String MODIFIED = "9";

    @RBEntry("Links")
    public static final String LINKS = "10";

    @RBEntry("Null TemplateProcessor context object.")
    public static final String NULL_CONTEXT_OBJECT = "11";

    @RBEntry("Null")
    public static final String NULL = "12";

    @RBEntry("Cannot display \"{0}\" value.")
    public static final String UNDISPLAYABLE_VALUE = "13";

    @RBEntry("Update")
    public static final String UPDATE = "14";

    @RBEntry("View")
    public static final String VIEW = "15";

    @RBEntry("Updated By")
    public static final String UPDATED_BY = "16";

    @RBEntry("KB")
    public static final String KILOBYTES = "17";

    @RBEntry("URL")
    public static final String URL = "18";

    @RBEntry("Display Name")
    public static final String URL_NAME = "19";

    @RBEntry("View Parent Folder")
    public static final String VIEW_PARENT_FOLDER = "20";

    @RBEntry("**This {0} is empty**")
    public static final String NO_FOLDER_CONTENTS = "21";

    @RBEntry("Active Links")
    public static final String ACTIVE_LINKS = "22";

    @RBEntry("Passive Links")
    public static final String PASSIVE_LINKS = "23";

    @RBEntry("Uses")
    public static final String USES = "24";

    @RBEntry("**No other parts used by this part**")
    public static final String NO_PART_USES = "25";

    @RBEntry("**No other parts use this part**")
    public static final String NO_PART_WHERE_USED = "26";

    @RBEntry("**This {0} has no contents**")
    public static final String NO_CONTENTS = "27";

    @RBEntry("**No parts refer to this {0}**")
    public static final String NO_REFERENCED_BY = "28";

    @RBEntry("Number")
    public static final String NUMBER = "29";

    @RBEntry("Latest Version")
    public static final String LATEST_VERSION = "30";

    @RBEntry("Type")
    public static final String TYPE = "31";

    @RBEntry("**This part: No documents referenced**")
    public static final String NO_DOCUMENTS_REFERENCED = "32";

    @RBEntry("Version")
    public static final String VERSION = "33";

    @RBEntry("State")
    public static final String STATE = "34";

    @RBEntry("Team")
    public static final String TEAMTEMPLATE = "35";

    @RBEntry("Last Modified Date")
    public static final String LAST_MOD_DATE = "36";

    @RBEntry("Created By")
    public static final String CREATED_BY = "37";

    @RBEntry("Creation Date")
    public static final String CREATION_DATE = "38";

    @RBEntry("**No associated changes have been found**")
    public static final String NO_CHANGES = "39";

    @RBEntry("URL must identify two or more OIDs")
    public static final String NOT_ENOUGH_OIDS = "41";

    @RBEntry("Related Items")
    public static final String RELATED_ITEMS = "42";

    @RBEntry("No Difference Found")
    public static final String NO_DIFFERENCE_FOUND = "43";

    @RBEntry("yes")
    public static final String HAS_RELATION = "44";

    @RBEntry("no")
    public static final String HAS_RELATION_NOT = "45";

    @RBEntry("Template Processor invocation failed")
    public static final String TP_FAILED_TITLE = "46";

    @RBEntry("An attempt to display a web page via the template processor has failed. Please contact your administrator for help. Reference information follows:")
    public static final String TP_FAILED_MESSAGE = "47";

    @RBEntry("Compare")
    public static final String COMPARE_BUTTON_LABEL = "49";

    @RBEntry("No objects in context")
    public static final String NO_OBJECT = "50";

    @RBEntry("Check out of \"{0}\" failed. This object is already checked out.")
    public static final String CHECKOUT_FAILED = "51";

    @RBEntry("Object \"{0}\" checked out successfully")
    public static final String CHECKOUT_SUCCESS = "52";

    @RBEntry("Parameter \"{0}\" is \"{1}\".")
    public static final String PARAMETER_IS = "53";

    @RBEntry("Bad parameters: \"{0}\"")
    public static final String BAD_PARAMETERS = "54";

    @RBEntry("Described By")
    public static final String DESCRIBED_BY = "55";

    @RBEntry("References")
    public static final String REFERENCES = "56";

    @RBEntry("Personal Cabinet")
    public static final String PERSONAL_CABINET_LABEL = "57";

    @RBEntry("Worklist")
    public static final String WORKLIST_LABEL = "58";

    @RBEntry("Local Search")
    public static final String LOCAL_SEARCH_LABEL = "59";

    @RBEntry("Enterprise Search")
    public static final String ENTERPRISE_SEARCH_LABEL = "60";

    @RBEntry("Import Document")
    public static final String IMPORT_LABEL = "61";

    @RBEntry("Check Out Folder")
    public static final String CHECKOUT_FOLDER_LABEL = "62";

    @RBEntry("Iteration")
    public static final String ITERATION = "63";

    @RBEntry("All Versions")
    public static final String ALL_VERSIONS_URL_LABEL = "64";

    @RBEntry("Check In")
    public static final String CHECK_IN_URL_LABEL = "65";

    @RBEntry("Check Out")
    public static final String CHECK_OUT_URL_LABEL = "66";

    @RBEntry("Version History")
    public static final String VERSION_HISTORY_URL_LABEL = "67";

    @RBEntry("Iteration History")
    public static final String ITERATION_HISTORY_URL_LABEL = "68";

    @RBEntry("Share Status")
    public static final String SHARESTATUS_URL_LABEL = "69";

    @RBEntry("**No attributes have been associated**")
    public static final String NO_ATTRIBUTES_MESSAGE = "123";

    @RBEntry("The user is not permitted to {0}.")
    public static final String NOT_PERMITTED = "76";

    @RBEntry("Unable to get a localized string because resource class {1} cannot be found. Resource key: {0}")
    public static final String NO_RESOURCEKEY_CLASS = "74";

    @RBEntry("Unable to get a localized string because resource key {0} cannot be found. Resource class: {1}")
    public static final String NO_RESOURCEKEY_FIELD = "75";

    @RBEntry("Read")
    public static final String READ = "77";

    @RBEntry("Modify")
    public static final String MODIFY = "78";

    @RBEntry("The context object is not a {0}.")
    public static final String OBJECT_NOT = "79";

    @RBEntry("The query invoked with {0} failed for the object {1}")
    public static final String QUERY_FAILED_MESSAGE = "80";

    @RBEntry("Column names have not been created. Unable to build table.")
    public static final String NO_COLUMN_NAMES = "81";

    @RBEntry("No entry for column names in wt.properties.")
    public static final String NO_COLUMN_NAME_PROPERTIES = "82";

    @RBEntry("Error creating a config spec. Unable to generate a query")
    public static final String CONFIG_SPEC_ERROR = "83";

    @RBEntry("The operation to create basic information for the object failed.")
    public static final String OBJ_ID_FAILED = "84";

    @RBEntry("The requested query service is not available or does not exist.")
    public static final String NO_QUERYSERVICE_NAME = "85";

    @RBEntry("Introspection exception")
    public static final String INTROSPECTION_EXCEPTION = "86";

    @RBEntry("Invalid customization attempted.")
    public static final String INVALID_CUSTOMIZATION = "87";

    @RBEntry("Initialization of table failed.")
    public static final String INITIALIZATION_OF_TABLE_FAILED = "88";

    @RBEntry("&lt;CENTER&gt;** {0} **   &lt;/CENTER&gt;")
    public static final String NO_TABLE_ENTRIES = "89";

    @RBEntry("Checkin of {0} failed. This object is not checked out.")
    public static final String CHECKIN_FAILED = "90";

    @RBEntry("Object \"{0}\" checked in successfully")
    public static final String CHECKIN_SUCCESS = "91";

    @RBEntry("Home Page")
    public static final String HOMEPAGE_URL_LABEL = "93";

    @RBEntry("Lifecycle History")
    public static final String LIFECYCLE_HISTORY_LABEL = "94";

    @RBEntry("Error")
    public static final String ERROR = "95";

    @RBEntry("While processing script method \"{0}\" during page generation.")
    public static final String DURING_PAGE_GENERATION = "96";

    @RBEntry("When the Web page is generated dynamically.")
    public static final String DURING_PAGE_GENERATION_2 = "97";

    @RBEntry("The error message is")
    public static final String ERROR_MESSAGE_IS = "98";

    @RBEntry("The stack trace has been printed to the log.")
    public static final String STACK_TRACE_PRINTED = "99";

    @RBEntry("Page generation will halt.")
    public static final String PAGE_GENERATION_HALTED = "101";

    @RBEntry("Page generation will continue.")
    public static final String PAGE_GENERATION_CONTINUES = "100";

    @RBEntry("No ECAffects are returned on this object.")
    public static final String NO_AFFECTS_RETURNED = "102";

    @RBEntry("No ChangeActivities are returned on this object.")
    public static final String NO_CHANGEACTIVITIES_RETURNED = "103";

    @RBEntry("No related ChangeOrder is found on this object.")
    public static final String NO_CHANGEORDER_RETURNED = "104";

    @RBEntry("No ChangeOrders are returned by this object.")
    public static final String NO_CHANGEORDERS_RETURNED = "105";

    @RBEntry("No ChangeRequests are returned on this object.")
    public static final String NO_CHANGEREQUESTS_RETURNED = "106";

    @RBEntry("No Items are identified on this ChangeRequest .")
    public static final String NO_IDENTIFIES_RETURNED = "107";

    @RBEntry("No Items are revised in this ChangeActivity.")
    public static final String NO_REVISEDOBJS_RETURNED = "108";

    @RBEntry("The class {0} being loaded threw an exception of {1}")
    public static final String ERROR_LOADING_CLASS = "109";

    @RBEntry("The URLProcessor can only process HTTP Get request")
    public static final String INVALID_HTTP_REQUEST = "110";

    @RBEntry("** No Source to build this part **")
    public static final String NO_BUILD_SOURCE = "111";

    @RBEntry("All Cabinets")
    public static final String ALL_CABINETS_LABEL = "112";

    @RBEntry("You are here:")
    public static final String YOU_ARE_HERE = "113";

    @RBEntry(">")
    public static final String CONTEXT_PATH_SEPARATOR = "114";

    @RBEntry("/")
    public static final String ROOT_CABINET = "115";

    @RBEntry("** No cabinets found **")
    public static final String NO_CABINETS_MESSAGE = "116";

    @RBEntry("Working Location:")
    public static final String WORKING_LOCATION_NAME = "117";

    @RBEntry("The working copy of {0}")
    public static final String WORKING_COPY_TITLE = "118";

    @RBEntry("Checked out by {0}")
    public static final String CHECKED_OUT_BY_TITLE = "119";

    @RBEntry("Attribute")
    public static final String ATTRIBUTE_NAME_LABEL = "120";

    @RBEntry("Value")
    public static final String ATTRIBUTE_VALUE_LABEL = "121";

    @RBEntry("Context")
    public static final String ATTRIBUTE_DEPENDENCY_LABEL = "122";

    @RBEntry("Error while making non-persistent copy of object {0}.")
    public static final String COPY_NON_PERSISTENT = "124";

    @RBEntry("Error while making the copy of object {0} persistent.")
    public static final String COPY_PERSISTENCE = "125";

    @RBEntry("Error while copying attributes from the original object to a new copy of the object.")
    public static final String COPY_ATTRIBUTES = "126";

    @RBEntry("The object to copy is null.")
    public static final String COPY_NULL_OBJECT = "127";

    @RBEntry("Copy rules not found in wt.properties or dynamic, default value used.")
    public static final String COPY_RULES_WARNING = "128";

    @RBEntry("Not a valid copy rule.")
    public static final String COPY_INVALID_RULE = "129";

    @RBEntry("Cannot copy objects of class {0} because this operation is not supported.")
    public static final String COPY_BAD_CLASS = "130";

    @RBEntry("Objects to copy is null; cannot continue.")
    public static final String COPY_NULL_PARAMETER = "131";

    @RBEntry("Error, unexpected number of query results ({0}) found for {1}.")
    public static final String COPY_BAD_QUERY = "132";

    @RBEntry("Made from:")
    public static final String MADEFROM_SUBTITLE = "133";

    @RBEntry("Made Into:")
    public static final String MADEINTO_SUBTITLE = "134";

    @RBEntry("** NONE **")
    public static final String MADEFROM_EMPTY = "135";

    @RBEntry("\"Made From\" History")
    public static final String MADE_FROM_URL_LABEL = "136";

    @RBEntry("\"{0}\" copy failed.")
    public static final String SAVEAS_FAILURE = "137";

    @RBEntry("Save As")
    public static final String SAVE_AS_URL_LABEL = "138";

    @RBEntry("\"{0}\" saved successfully.")
    public static final String SAVEAS_SUCCESS = "139";

    @RBEntry("\"{0} (Rev:{1})\"")
    public static final String PART_VERSION_DISPLAY = "140";

    @RBEntry("Items that Describe")
    public static final String DESCRIBES_HEADER = "141";

    @RBEntry("Items described by {0}")
    public static final String DESCRIBES_TITLE = "142";

    @RBEntry("Help")
    public static final String DEFAULT_HELP_LABEL = "143";

    @RBEntry("in Personal Cabinet")
    public static final String IN_PERSONAL_CABINET_LABEL = "144";

    @RBEntry("<BR><H3> Trying to retrieve a TemplateProcessor that has been reflected </H3><BR><B> Factory: {0} <BR> String Chooser: {1} <BR> Class Chooser: {2} <BR> Failure Type: Either the corresponding entry within the Properties file does not exist <B><BR>")
    public static final String SNFE_TEMPLATEPROCESSOR = "145";

    @RBEntry("<BR><H3> Trying to retrieve a TemplateProcessor that has been reflected </H3><BR><B> Factory: {0} <BR> String Chooser: {1} <BR> Class Chooser: {2} <BR> Failure Type: Failure in either locating the entry within the Properties file and/or in instantiating (or finding) the list of classes within the Properties file <B><BR><BR>")
    public static final String UTCSE_TEMPLATEPROCESSOR = "146";

    @RBEntry("Name")
    public static final String EPM_NAME = "147";

    @RBEntry("Number")
    public static final String EPM_NUMBER = "148";

    @RBEntry("Placed")
    public static final String EPM_PLACED = "149";

    @RBEntry("Required")
    public static final String EPM_REQUIRED = "150";

    @RBEntry("Suppressed")
    public static final String EPM_SUPPRESSED = "151";

    @RBEntry("Quantity")
    public static final String EPM_QUANTITY = "152";

    @RBEntry("Owner Application")
    public static final String EPM_OWNER_APP = "153";

    @RBEntry("Description")
    public static final String EPM_DESCRIPTION = "154";

    @RBEntry("Comment:")
    public static final String COMMENT_LABEL = "155";

    @RBEntry("*")
    public static final String LINK_PREFIX = "156";

    @RBEntry("**This part does not have alternate parts or you don't have the privilege to view alternate parts**")
    public static final String NO_PART_ALTERNATES = "157";

    @RBEntry("**This part is not an alternate for another part or you don't have the privilege to view alternate parts**")
    public static final String NO_PARTS_ALTERNATE_FOR = "158";

    @RBEntry("**This part does not have substitute parts or you don't have the privilege to view substitute parts**")
    public static final String NO_PART_SUBSTITUTES = "159";

    @RBEntry("**This part is not a substitute for another part or you don't have the privilege to view substitute parts**")
    public static final String NO_PARTS_SUBSTITUTE_FOR = "160";

    @RBEntry("Replacement Parts")
    public static final String REPLACEMENTS_TITLE = "161";

    @RBEntry("Alternate Parts")
    public static final String ALTERNATES = "162";

    @RBEntry("Substitutes")
    public static final String SUBSTITUTES = "163";

    @RBEntry("alternate for")
    public static final String ALTERNATE_FOR = "164";

    @RBEntry("substitute for")
    public static final String SUBSTITUTE_FOR = "165";

    @RBEntry("Alternate Parts for {0}")
    public static final String ALTERNATES_HEADER = "166";

    @RBEntry("Substitutes for {0}")
    public static final String SUBSTITUTES_HEADER = "167";

    @RBEntry("{0} is an Alternate For")
    public static final String ALTERNATE_FOR_HEADER = "168";

    @RBEntry("{0} is a Substitute for")
    public static final String SUBSTITUTE_FOR_HEADER = "169";

    @RBEntry("Part Number")
    public static final String SUB_PART_NUMBER_HEADER = "170";

    @RBEntry("Part Name")
    public static final String SUB_PART_NAME_HEADER = "171";

    @RBEntry("Assembly Number")
    public static final String ASSEMBLY_NUMBER_HEADER = "172";

    @RBEntry("Assembly Name")
    public static final String ASSEMBLY_NAME_HEADER = "173";

    @RBEntry("Search")
    public static final String SEARCH_LABEL = "174";

    @RBEntry("<BR><H3> Trying to retrieve an ActionDelegate that has been reflected </H3><BR><B> Factory: {0} <BR> String Chooser: {1} <BR> Class Chooser: {2} <BR> Failure Type: Either the corresponding entry within the Properties file does not exist and/or instantiating (or finding) the list of classes within the Properties file <BR><P> If you do not want State/Access checking, you may ignore this instance <BR></B>")
    public static final String UTCSE_ACTIONDELEGATE = "176";

    @RBEntry("<B>Error: </B> Only the first <B>{1}</B> object will be displayed because your view contains more objects to be displayed than those that were retrieved. If you are trying to find a specific part, it is suggested that you perform a search rather than a retrieval.")
    public static final String PARTIAL_RESULTS_RETURNED = "177";

    @RBEntry("Clipboard")
    public static final String VISUALIZATION_CLIPBOARD_LABEL = "178";

    @RBEntry("Can not display thumnail and/or other visual data")
    public static final String ERROR_DISPLAYING_VISUAL_DATA = "179";

    @RBEntry("Download Primary Content...")
    public static final String DOWNLOAD_PRIMARY = "180";

    @RBEntry("Preferences")
    public static final String PREFERENCES_LABEL = "181";

    @RBEntry("Domain:")
    public static final String DOMAIN_LABEL = "182";

    @RBEntry("{0} (Inherited from Cabinet)")
    public static final String INHERITED_FROM_CABINET = "183";

    @RBEntry("{0} (Inherited from Parent Folder)")
    public static final String INHERITED_FROM_FOLDER = "184";

    @RBEntry("I18N[browser title=]")
    public static final String FOLDER_BROWSER_TITLE = "185";

    @RBEntry("I18N[Location: ]")
    public static final String FOLDER_LOCATION_LABEL = "186";

    @RBEntry("I18N[Select Folder ]")
    public static final String FOLDER_SELECT_ITEM = "187";

    @RBEntry("I18N[File Folder]")
    public static final String FOLDER_SELECT_TITLE = "188";

    @RBEntry("I18N[Options]")
    public static final String FOLDER_OPTIONS_LABEL = "189";

    @RBEntry("Date")
    public static final String DATE = "190";

    @RBEntry("Team")
    public static final String TEAM = "191";

    @RBEntry("Details of Original")
    public static final String DETAILS_OF_ORIG = "192";

    @RBEntry("Work In Progress ({0})")
    public static final String WORK_IN_PROGRESS = "193";

    @RBEntry("Team Name")
    public static final String TEAM_NAME = "194";

    @RBEntry("Awaiting Promotion")
    public static final String AWAITING_PROMOTION = "195";

    @RBEntry("Status")
    public static final String STATUS = "196";

    @RBEntry("Location")
    public static final String LOCATION = "197";

    @RBEntry("Lifecycle")
    public static final String LIFE_CYCLE = "198";

    @RBEntry("Model Name")
    public static final String EPM_CAD_NAME = "199";

    @RBEntry("Instance Type")
    public static final String EPM_INSTANCE_TYPE = "200";

    @RBEntry("my workspace")
    public static final String MY_WORKSPACE = "201";

    @RBEntry("URL POST ERROR: INVALID HTTP REQUEST")
    public static final String URL_POST_ERROR = "202";

    @RBEntry("Inputstream ERROR: No InputStream found")
    public static final String MPINPUTSTREAM_NULL_ERROR = "203";

    @RBEntry("PROCESSFORM EXCEPTION: INVALID URL DISPATCH METHOD.")
    public static final String PROCESSFORM_POST_ERROR = "204";

    @RBEntry("PROCESSFORM EXCEPTION: IMPORTED VALUE IS NULL.")
    public static final String PROCESSFORM_NULL_ERROR = "205";

    @RBEntry("INVALID CLASS ERROR: STRING VARIABLE FOR THE CLASS IS NOT A VALID CLASS.")
    public static final String INVALID_CLASS_ERROR = "206";

    @RBEntry("INVALID URL ERROR: NO CHECKOUT PARAMETER PASSED.")
    public static final String INVALID_URL_ERROR = "207";

    @RBEntry("Access denied: possibly due to insufficient privileges or due to state of object is not suitable for this action")
    public static final String ACCESS_DENIED_ERROR = "208";

    @RBEntry("Action")
    public static final String ACTION_COLUMN_LABEL = "209";

    @RBEntry("View Units In:")
    public static final String IBA_DISPLAY_UNITS_DROPDOWN_LABEL = "210";

    @RBEntry("Change")
    public static final String IBA_DISPLAY_UNITS_BUTTON_LABEL = "211";

    @RBEntry("Organization ID:")
    public static final String ORGANIZATION_IDENTIFIER = "212";

    @RBEntry("INVALID MULTI-COPY CONDITION: NOT ALLOWED TO HAVE DIFFERENT REVISIONS OF SAME MASTER.")
    public static final String INVALID_MULTI_COPY_CONDITION = "213";

    @RBEntry("Owner:")
    public static final String OWNER_LABEL = "214";

    @RBEntry("Copied From")
    public static final String COPYFROM_SUBTITLE = "215";

    @RBEntry("Copied To")
    public static final String COPYTO_SUBTITLE = "216";

    @RBEntry("Pending Change")
    public static final String PENDING_CHANGE = "217";

    @RBEntry("Authoring Application")
    public static final String EPM_AUTH_APP = "218";

    @RBEntry("Template:")
    public static final String TEMPLATE = "219";

    @RBEntry("Yes - Available")
    public static final String TEMPLATE_AVAILABLE = "220";

    @RBEntry("Yes - Unavailable")
    public static final String TEMPLATE_UNAVAILABLE = "221";

    @RBEntry("Distribution History")
    public static final String DISTRIBUTION_LIST_TITLE = "222";

    @RBEntry("Create Document from Template")
    public static final String DOCFROMTEMPLATE_LABEL = "223";

    @RBEntry("Paste")
    public static final String PASTE = "224";

    @RBEntry("CAD Documents")
    public static final String EPMDOCUMENT_LABEL = "225";

    @RBEntry("Parts")
    public static final String WTPART_LABEL = "226";

    @RBEntry("Enterprise System Transaction Log")
    public static final String ESI_TRANS_LOG_LABEL = "227";

    @RBEntry("Share Status")
    public static final String SHARE_STATUS_URL_LABEL = "228";

    @RBEntry("Check Out to Project {0} by {1}")
    public static final String CHECKED_OUT_TO_PROJECT_W_NAME_BY = "229";

    @RBEntry("Check Out to Project by {0}")
    public static final String CHECKED_OUT_TO_PROJECT_BY = "230";

    @RBEntry("Check Out to Project {0}")
    public static final String CHECKED_OUT_TO_PROJECT_W_NAME = "231";

    @RBEntry("Check Out to Project")
    public static final String CHECKED_OUT_TO_PROJECT = "232";

    @RBEntry("Context")
    public static final String CONTEXT = "233";

    @RBEntry("New fastener for {0} violates uniqueness rule and cannot be saved.")
    public static final String UNIQUE_ERROR = "234";

    @RBEntry("Rule Administrator")
    public static final String RULE_ADMIN_LABEL = "235";

    @RBEntry("None")
    public static final String NONE = "236";

    @RBEntry("Enabled Version:")
    public static final String ENABLED_VER = "237";

    @RBEntry("Report Manager")
    public static final String REPORT_MANAGER = "238";

    @RBEntry("Line")
    public static final String LINE_NUMBER_COLUMN_LABEL = "239";

    @RBEntry("Object Compare Failed: Not Enough Objects")
    public static final String OBJ_COMPARE_FAIL_TITLE = "240";

    @RBEntry("Compare Not Completed.")
    public static final String OBJ_COMPARE_FAIL_LINE_1 = "241";

    @RBEntry("You must select two or more objects to compare.")
    public static final String OBJ_COMPARE_FAIL_LINE_2 = "242";

    @RBEntry("Please select the \"Back\" button to make your selection.")
    public static final String OBJ_COMPARE_FAIL_LINE_3 = "243";

    @RBEntry("You do not have privilege to access this object or the object does not exist.")
    public static final String OBJECT_GONE = "244";

    @RBEntry("Warning: unable to create item help link on context operation: {0}")
    public static final String UNABLE_TO_CREATE_HELPLINK = "245";

    @RBEntry("Distribution Objects")
    public static final String DISTRIBUTION_LIST = "246";

    @RBEntry("Distribution History")
    public static final String DISTRIBUTION_LIST_HISTORY = "247";

    @RBEntry("Go to Latest")
    public static final String GO_TO_LATEST = "248";

    @RBEntry("Purge Administrator")
    public static final String PURGE_ADMINISTRATOR = "249";

    @RBEntry("Create and manage purge jobs")
    public static final String PURGE_ADMINISTRATOR_DESCRIPTION = "250";

    @RBEntry("Configuration File Generator")
    public static final String CONFIGURATION_FILE_GENERATOR = "251";

    @RBEntry("Generate or update the type definitions (fixed or variable types) of the DCA configuration system for customizing a search.")
    public static final String CONFIGURATION_FILE_GENERATOR_DESCRIPTION = "252";

    @RBEntry("The page you requested is not available in this installation.")
    public static final String PROI_INSTALLED_FEATURE_NOT_AVAILABLE = "253";

    @RBEntry("Another operation has been performed that makes this command no longer valid. Please refresh page to update the actions.")
    public static final String ACTION_NO_LONGER_VALID = "254";

    @RBEntry("Please provide a valid effectivity context to associate with the given values.")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_ALERT = "255";

    @RBEntry("Latest")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_LATEST_LABEL = "256";

    @RBEntry("Baseline")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_BASELINE_LABEL = "257";

    @RBEntry("Effectivity")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_EFFECTIVITY_LABEL = "258";

    @RBEntry("Set Effectivity Configuration Spec")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC = "259";

    @RBEntry("View:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_VIEW_LABEL = "260";

    @RBEntry("Effectivity Context:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_CONTEXT_LABEL = "261";

    @RBEntry("Search...")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_SEARCH_BUTTON = "262";

    @RBEntry("Effective Date:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_EFFECTIVE_DATE = "263";

    @RBEntry("Value:")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_VALUE_LABEL = "264";

    @RBEntry("Use this session only")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_SESSION_ONLY = "265";

    @RBEntry("OK")
    public static final String SET_WTPART_EFFECTIVITY_CONFIG_SPEC_OK = "266";

    @RBEntry("Purge, Archive, and Restore Administrator")
    public static final String PURGE_ARCHIVE_RESTORE_ADMINISTRATOR = "267";

    @RBEntry("Create purge jobs in order to permanently delete data from the system, and create archives of data for future restoration.")
    public static final String PURGE_ARCHIVE_RESTORE_ADMINISTRATOR_DESCRIPTION = "268";

    @RBEntry("Proxy Document Master")
    public static final String PROXY_DOCUMENT_MASTER = "279";

    @RBEntry("Proxy Part Master")
    public static final String PROXY_PART_MASTER = "280";

    @RBEntry("Revision")
    public static final String REVISION = "281";

    @RBEntry("Parts being compared:")
    public static final String PARTS_BEING_COMPARED = "282";

    @RBEntry("System Preferences do not allow cross domain copies.")
    public static final String ONDEMAND_INVALID_COPY = "290";

    @RBEntry("CheckIn {0}")
    public static final String CHECK_IN_LABEL = "300";

    @RBEntry("CheckIn Document")
    public static final String CHECK_IN_DOCUMENT_LABEL = "301";

    @RBEntry("Comments:")
    public static final String COMMENTS_COLON = "302";

    @RBEntry("Import Document")
    public static final String IMPORT_DOCUMENT = "303";

    @RBEntry("*Number:")
    public static final String REQUIRED_NUMBER_COLON = "304";

    @RBEntry("Department:")
    public static final String DEPARTMENT_COLON = "305";

    @RBEntry("Title:")
    public static final String TITLE_COLON = "306";

    @RBEntry("*Location:")
    public static final String REQUIRED_LOCATION_COLON = "307";

    @RBEntry("Description:")
    public static final String DESCRIPTION_COLON = "308";

    @RBEntry("Life Cycle:")
    public static final String LIFE_CYCLE_COLON = "309";

    @RBEntry("Team:")
    public static final String TEAM_COLON = "310";

    @RBEntry("*File:")
    public static final String REQUIRED_FILE_COLON = "311";

    @RBEntry("Location:")
    public static final String LOCATION_COLON = "312";

    @RBEntry("Saving from")
    public static final String SAVING_FROM = "313";

    @RBEntry("*Life Cycle:")
    public static final String REQUIRED_LIFE_CYCLE_COLON = "314";

    @RBEntry("Set Baseline Configuration Spec")
    public static final String SET_BASELINE_CONFIG_SPEC_LABEL = "315";

    @RBEntry("Baseline")
    public static final String BASELINE = "316";

    @RBEntry("Set Latest Configuration Spec")
    public static final String SET_LATEST_CONFIG_SPEC_LABEL = "317";

    @RBEntry("Include Parts in Personal Cabinet")
    public static final String INCLUDE_PARTS_IN_PERSONAL_CABINET = "318";

    @RBEntry("Iteration History For {0}")
    public static final String ITERATION_HISTORY_LABEL = "319";

    @RBEntry("Baseline Comparison")
    public static final String BASELINE_COMPARISON_LABEL = "320";

    @RBEntry("Comparing Baseline")
    public static final String COMPARING_BASELINE = "321";

    @RBEntry("Compare Items")
    public static final String COMPARE_ITEMS_LABEL = "322";

    @RBEntry("Comparing Items")
    public static final String COMPARING_ITEMS_LABEL = "323";

    @RBEntry("Compare Documents")
    public static final String COMPARE_DOCUMENTS_LABEL = "324";

    @RBEntry("Comparing Documents")
    public static final String COMPARING_DOCUMENTS = "325";

    @RBEntry("Contents:")
    public static final String CONTENTS_COLON = "326";

    @RBEntry("Uses:")
    public static final String USES_COLON = "327";

    @RBEntry("References Documents:")
    public static final String REFERENCES_DOCUMENTS_COLON = "328";

    @RBEntry("Describes Parts:")
    public static final String DESCRIBES_PARTS_COLON = "329";

    @RBEntry("Compare Revised Items")
    public static final String COMPARE_REVISED_ITEMS_LABEL = "330";

    @RBEntry("Comparing Revised Items")
    public static final String COMPARING_REVISED_ITEMS_LABEL = "331";

    @RBEntry("Object Supports Comparison Not For These Items")
    public static final String OBJECT_SUPPORT_BOT_FOR_THESE_ITEMS = "332";

    @RBEntry("Compare Parts")
    public static final String COMPARE_PARTS_LABEL = "333";

    @RBEntry("Related Parts:")
    public static final String RELATED_PARTS_COLON = "334";

    @RBEntry("Related Documents:")
    public static final String RELATED_DOCUMENTS_COLON = "335";

    @RBEntry("Related CAD Documents:")
    public static final String RELATED_CAD_DOCUMENTS_COLON = "336";

    @RBEntry("Content of {0}")
    public static final String CONTENT_OF_LABEL = "337";

    @RBEntry("Contents")
    public static final String CAP_CONTENTS = "338";

    @RBEntry("Contents in {0}")
    public static final String CONTENT_IN_LABEL = "339";

    @RBEntry("Location")
    public static final String S_LOCATION = "340";

    @RBEntry("Version")
    public static final String S_VERSION = "341";

    @RBEntry("State")
    public static final String S_STATE = "342";

    @RBEntry("Browse Cabinets")
    public static final String BROWSE_CABINETS_LABEL = "343";

    @RBEntry("Described By Results")
    public static final String DESCRIBED_BY_RESULTS_LABEL = "344";

    @RBEntry("Contents of {0}")
    public static final String CONTENTS_OF_LABEL = "345";

    @RBEntry("Change Activity Query Results")
    public static final String CHANGE_ACTIVITY_QUERY_RESULTS_LABEL = "346";

    @RBEntry("Change Order Query Results")
    public static final String CHANGE_ORDER_QUERY_RESULTS_LABEL = "347";

    @RBEntry("Change Orders Query Results")
    public static final String CHANGE_ORDERS_QUERY_RESULTS_LABEL = "348";

    @RBEntry("Change Requests Query Results")
    public static final String CHANGE_REQUESTS_QUERY_RESULTS_LABEL = "349";

    @RBEntry("Changes For {0}")
    public static final String CHANGES_FOR_LABEL = "350";

    @RBEntry("Items Described By {0}")
    public static final String ITEMS_DESCRIBED_BY_LABEL = "351";

    @RBEntry("Parts Described By {0}")
    public static final String PARTS_DESCRIBED_BY_LABEL = "352";

    @RBEntry("Documents That Reference {0}")
    public static final String DOCUMENTS_THAT_REFERENCE_LABEL = "353";

    @RBEntry("Documents Referenced by {0}")
    public static final String DOCUMENTS_REFERENCED_BY_LABEL = "354";

    @RBEntry("Documents That Use {0}")
    public static final String DOCUMENTS_THAT_USE_LABEL = "355";

    @RBEntry("Documents Used by {0}")
    public static final String DOCUMENTS_USED_BY_LABEL = "356";

    @RBEntry("All Versions of {0}")
    public static final String ALL_VERSIONS_OF_LABEL = "357";

    @RBEntry("References For {0}")
    public static final String REFERENCES_FOR_LABEL = "358";

    @RBEntry("Used by For {0}")
    public static final String USED_BY_FOR_LABEL = "359";

    @RBEntry("Used by / Uses For {0}")
    public static final String USED_BY_USES_FOR_LABEL = "360";

    @RBEntry("Used By")
    public static final String USED_BY_LABEL = "361";

    @RBEntry("Uses")
    public static final String USES_LABEL = "362";

    @RBEntry("Used By")
    public static final String USED_BY_COLON = "363";

    @RBEntry("Referenced By Table")
    public static final String REFERENCED_BY_TABLE_LABEL = "365";

    @RBEntry("{0} is referenced by")
    public static final String IS_REFERENCED_BY = "366";

    @RBEntry("Revised Objects Query Results")
    public static final String REVISED_OBJS_QUERY_RESULTS = "367";

    @RBEntry("Product Structure For {0}")
    public static final String PRODUCT_STRUCTURE_FOR_LABEL = "368";

    @RBEntry("Used By Query Results")
    public static final String USED_BY_QUERY_RESULTS = "369";

    @RBEntry("Uses Query Results")
    public static final String USES_QUERY_RESULTS = "370";

    @RBEntry("Saved As History {0}")
    public static final String SAVED_AS_HISTORY_LABEL = "371";

    @RBEntry("Saved As History for {0}")
    public static final String SAVED_AS_HISTORY_FOR_LABEL = "372";

    @RBEntry("Error Found")
    public static final String ERROR_FOUND_LABEL = "373";

    @RBEntry("Error Found ...")
    public static final String ERROR_FOUND_EXTN = "374";

    @RBEntry("Version History Of {0}")
    public static final String VERSION_HISTORY_OF_LABEL = "375";

    @RBEntry("Submit")
    public static final String SUBMIT = "376";

    @RBEntry("导入文档")
    public static final String IMPORT_DOCUMENT_LABEL = "377";

    @RBEntry("类型:")
    public static final String TYPE_COLON = "378";

    @RBEntry("浏览文件夹")
    public static final String BROWSE_FOLDERS_LABEL = "379";

    @RBEntry("打开")
    public static final String OPEN = "380";

    @RBEntry("浏览...")
    public static final String BROWSE = "381";

    @RBEntry("&nbsp;&nbsp; OK &nbsp;&nbsp")
    public static final String OK_BUTTON = "382";

    @RBEntry("搜索...")
    public static final String SEARCH_BUTTON = "383";

    @RBEntry("状态:")
    public static final String STATE_COLON = "384";

    @RBEntry("不支持比较这些项")
    public static final String COMPARISON_NOT_SUPPORTED = "385";

    @RBEntry("[CONTENT LOCALIZATION]*/ /** 说明 {0} 的源")
    public static final String SOURCES_THAT_DESCRIBE = "386";

    @RBEntry("[CONTENT LOCALIZATION]*/ /** {0} <B>用于:</B>")
    public static final String IS_USED_BY = "387";

    @RBEntry("并未指定要用于配置规范的基线值。请输入基线名称，或搜索一个基线。")
    public static final String VALIDATE_SETBASECONFIGSPEC_ALERT = "388";

    @RBEntry("名称:")
    public static final String NAME_COLON = "390";

    @RBEntry("错误:您需要在“编号”、“文件”和“位置”字段内输入值")
    public static final String VALIDATE_CREATEWTDOCUMENT_ALERT = "389";

    @RBEntry("基线配置规范")
    public static final String BASELINE_CONFIG_SPEC_LABEL = "391";

    @RBEntry("配置规范")
    public static final String CONFIG_SPEC_LABEL = "392";

    @RBEntry("最新配置规范")
    public static final String LATEST_CONFIG_SPEC_LABEL = "393";

    @RBEntry("有效性配置规范")
    public static final String EFFECTIVE_CONFIG_SPEC_LABEL = "394";

    @RBEntry("参考文档:")
    public static final String REFERENCES_DOCUMENTS = "395";

    @RBEntry("所有修订版本")
    public static final String ALL_REVISIONS_URL_LABEL = "396";

    @RBEntry("获取已启用的版本字符串时出错。")
    public static final String GET_ENABLED_VERSION = "401";

    @RBEntry("禁用先前的版本或小版本时出错。")
    public static final String DISABLE_ITER = "402";

    @RBEntry("获取最新版本的最新小版本时出错。")
    public static final String LATESTVER_ITER = "410";

    @RBEntry("无法更改文件名。")
    public static final String CHNG_FILENNAME_FAILED = "411";

    @RBEntry("无法获取主要内容。")
    public static final String GET_PRIM_CONTENT_FAILED = "412";

    @RBEntry("此类型没有可用属性 {0}。")
    public static final String ATTR_NOT_FOUND = "413";

    @RBEntry("无法复制到现有对象。")
    public static final String COPY_MERGE_NOT_ALLOWED = "414";

    @RBEntry("复制委托时返回空复制对象: {0}")
    public static final String COPY_DELEGATE_RETURNED_NULL_COPY = "415";

    @RBEntry("错误消息")
    public static final String ERROR_MESSAGE = "416";

    @RBEntry("请求 ID")
    public static final String REQUEST_ID = "417";

    @RBEntry("方法上下文 ID")
    public static final String METHOD_CONTEXT_ID = "418";

    @RBEntry("当前时间")
    public static final String CURRENT_TIME = "419";

    @RBEntry("对象标识符")
    public static final String OBJOID = "OBJOID";

    @RBEntry("Error message that is raised during an attempt to prune one or more bounds of selected link (expression) if it is part of a Bill of Materials Configuration. If the user tries to prune parts that are associated to Bill of Materials Configuration this exception will be raised and user cannot continue.")
    public static final String PRUNE_EXCEPTION_LINK = "PRUNE_EXCEPTION_LINK";

    @RBEntry("Error message that is raised during an attempt to prune one or more objects of type not part Master (Exple WTPartUsageLink).")
    public static final String PRUNE_EXCEPTION_NOTMASTER = "PRUNE_EXCEPTION_NOTMASTER";
}
