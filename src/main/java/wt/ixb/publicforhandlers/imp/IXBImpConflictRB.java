package wt.ixb.publicforhandlers.imp;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID ("wt.ixb.publicforhandlers.imp.IXBImpConflictRB")
public final class IXBImpConflictRB extends WTListResourceBundle {
    @RBEntry ("An exception occurred while performing the import conflict check of object \"{0}\".")
    public static final String ERROR_DURING_CONFLICT_CHECK = "0";

    @RBEntry ("\"{0}\" cannot be imported because the folder \"{1}\" does not exist in context \"{2}\".")
    public static final String FOLDER_NOT_FOUND = "1";

    @RBEntry ("\"{0}\" cannot be imported because the cabinet \"{1}\" cannot be found, or the user has no access to the cabinet in context \"{2}\".")
    public static final String CABINET_NOT_FOUND = "2";

    @RBEntry ("\"{0}\" cannot be imported because the team \"{1}\" cannot be found in administrative domain \"{2}\".")
    public static final String TEAM_NOT_FOUND = "3";

    @RBEntry ("Cannot find the definition of view \"{0}\", or the configuration specification is not set. See the System Administrator's Guide for details.")
    public static final String VIEW_NOT_FOUND = "5";

    @RBEntry ("\"{0}\" cannot be imported because the life cycle \"{1}\" cannot be found.")
    public static final String LC_TEMPLATE_NOT_FOUND = "6";

    @RBEntry ("\"{0}\" cannot be imported because the life cycle state \"{1}\" is not valid for life cycle \"{2}\".")
    public static final String LC_STATE_NOT_FOUND = "7";

    @RBEntry ("\"{0}\" cannot be imported because the set state permission is not granted.")
    public static final String SET_STATE_DENIED = "SET_STATE_DENIED";

    @RBEntry ("\"{0}\" cannot be imported because the reassign life cycle permission is not granted.")
    public static final String REASSIGN_LIFECYCLE_NOT_PERMITTED = "REASSIGN_LIFECYCLE_NOT_PERMITTED";

    @RBEntry ("The life cycle state \"{0}\" cannot be found because the life cycle template \"{1}\" it belongs to does not exist.")
    public static final String LC_STATE_TEMPLATE_IS_MISSING = "8";

    @RBEntry ("Cannot find the definition of the instance based attribute \"{0}\". See the System Administrator's Guide for details.")
    public static final String IBA_DEFINITION_NOT_FOUND = "9";

    @RBEntry ("The attribute definition \"{0}\" is defined locally as \"{1}\", but the imported definition is \"{2}\". See the System Administrator's Guide for details.")
    public static final String IBA_DEFINITION_INCONSISTENT = "10";

    @RBEntry ("(Object Id is: \"{0}\")")
    public static final String OBJECT_ID_NAME = "11";

    @RBEntry ("Conflicts were found while performing the import conflict check. The import is aborted.")
    public static final String CONFLICTS_FOUND_ABORT = "12";

    @RBEntry ("Warning! Conflicts were found while performing the import conflict check.")
    public static final String CONFLICTS_FOUND_WARN = "13";

    @RBEntry ("	")
    public static final String EMPTY_LINE = "14";

    @RBEntry ("The folder path must start with \"/\" \nThe current folder is: \"{0}\"!!!")
    public static final String WRONG_FOLDER_START = "15";

    @RBEntry ("Cabinet/Folder")
    public static final String FOLDER = "17";

    @RBEntry ("Life Cycle")
    public static final String LIFECYCLE = "18";

    @RBEntry ("Life Cycle State")
    public static final String LIFECYCLE_STATE = "19";

    @RBEntry ("Team")
    public static final String TEAM = "20";

    @RBEntry ("View")
    public static final String VIEW = "21";

    @RBEntry ("BOM Type")
    public static final String VARIATION1 = "VARIATION1";

    @RBEntry ("Alternate Number")
    public static final String VARIATION2 = "VARIATION2";

    @RBEntry ("Version")
    public static final String VERSION = "22";

    @RBEntry ("Version Level")
    public static final String VERSION_LEVEL = "23";

    @RBEntry ("Iteration")
    public static final String ITERATION = "24";

    @RBEntry ("Title")
    public static final String TITLE = "25";

    @RBEntry ("Description")
    public static final String DESCRIPTION = "26";

    @RBEntry ("Department")
    public static final String DEPARTMENT = "27";

    @RBEntry ("Part Type")
    public static final String PART_TYPE = "28";

    @RBEntry ("Source")
    public static final String SOURCE = "29";

    @RBEntry ("Name")
    public static final String NAME = "30";

    @RBEntry ("Document Type")
    public static final String DOCTYPE = "31";

    @RBEntry ("Quantity: Amount")
    public static final String QUANTITY_AMOUNT = "32";

    @RBEntry ("Quantity: Unit")
    public static final String QUANTITY_UNIT = "33";

    @RBEntry ("Document Subtype")
    public static final String DOC_SUBTYPE = "34";

    @RBEntry ("CAD Name")
    public static final String CADNAME = "35";

    @RBEntry ("Authoring Application")
    public static final String AUTHAPP = "36";

    @RBEntry ("Owner Application")
    public static final String OWNERAPP = "37";

    @RBEntry ("Default Trace Code")
    public static final String DEFAULT_TRACE_CODE = "38";

    @RBEntry ("End Item")
    public static final String END_ITEM = "39";

    @RBEntry ("Trace Code")
    public static final String TRACE_CODE = "40";

    @RBEntry ("Job Authorization Number")
    public static final String JOB_AUTHORIZATION_NUMBER = "41";

    @RBEntry ("Contract Number")
    public static final String CONTRACT_NUMBER = "42";

    @RBEntry ("Phase")
    public static final String PHASE = "43";

    @RBEntry ("Business Rule Key")
    public static final String BUSINESS_RULE_KEY = "44";

    @RBEntry ("Business Rule Set Key")
    public static final String BUSINESS_RULE_SET_KEY = "45";

    @RBEntry ("\"{1}\" already exists but has a different value for attribute \"{0}\"; existing value: \"{3}\", new value: \"{2}\".")
    public static final String EXISTING_OBJECT_ATTRIBUTE_CONFLICT = "50";

    @RBEntry ("The object \"{1}\" already exists in the database but has a different value of the instance based attribute \"{0}\": the existing value is \"{3}\", the new value is \"{2}\".")
    public static final String EXISTING_OBJECT_IBA_VALUE_CONFLICT = "51";

    @RBEntry ("The object \"{1}\" already exists in the database but has a different type of the instance based attribute value \"{0}\": the existing value is \"{3}\", the new value is \"{2}\".")
    public static final String EXISTING_OBJECT_IBA_TYPE_CONFLICT = "52";

    @RBEntry ("The object \"{1}\" already exists in the database but has a different unit precision of the instance based attribute \"{0}\": the existing unit precision is \"{3}\", the new unit precision is \"{2}\".")
    public static final String EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT = "53";

    @RBEntry ("The object \"{1}\" already exists in the database but has a different ratio denominator of the instance based attribute \"{0}\": the existing ratio denominator is \"{3}\", the new ratio denominator is \"{2}\".")
    public static final String EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT = "54";

    @RBEntry ("Cannot find the project \"{0}\" in administrative domain \"{1}\". See the System Administrator's Guide for details.")
    public static final String PROJECT_NOT_FOUND = "55";

    @RBEntry ("The project \"{0}\" cannot be found because the administrative domain \"{1}\" it resides in does not exist.")
    public static final String PROJECT_DOMAIN_IS_MISSING = "56";

    @RBEntry ("The full project name must consist of \"domain name\" and \"project name\"\nThe current full project name is: \"{0}\"!!!")
    public static final String WRONG_FULL_PROJECT_NAME = "57";

    @RBEntry ("Project")
    public static final String PROJECT = "58";

    @RBEntry ("The UFID of the existing object with number {0} differs from the UFID in the XML")
    public static final String NUMBER_EXISTS_WITH_DIFFERENT_UFID = "59";

    @RBEntry ("The UFID of the existing object with name {0} differs from the UFID in the XML")
    public static final String NAME_EXISTS_WITH_DIFFERENT_UFID = "60";

    @RBEntry ("The UFID of the existing object {0} differs from the UFID in the XML")
    public static final String IDENTICAL_OBJECT_EXISTS_WITH_DIFFERENT_UFID = "IDENTICAL_OBJECT_EXISTS_WITH_DIFFERENT_UFID";

    @RBEntry ("The measurement system \"{0}\" exists with a different base symbol value.")
    public static final String MS_NAME_EXISTS_WITH_DIFFERENT_UNITS = "61";

    @RBEntry ("The measurement system \"{0}\" does not exist.")
    public static final String MEASUREMENT_SYSTEM_NOT_EXIST = "62";

    @RBEntry ("The quantity of measure \"{0}\" has different display units or override display units.")
    public static final String QOM_NAME_EXISTS_WITH_DIFFERENT_UNITS = "qom_conflicts";

    @RBEntry ("The quantity of measure \"{0}\" does not exist.")
    public static final String QUANTITY_OF_MEASURE_NOT_EXIST = "qom_not_exist";

    @RBEntry ("The quantity of measure \"{0}\" of UnitDefinition \"{1}\" exists with different display units or override display units.")
    public static final String UNIT_DEF_NAME_EXISTS_WITH_DIFFERENT_UNITS = "unit_def_conflicts";

    @RBEntry ("The object exists but with a different type. The existing type is: {0}; the correct type is: {1}.")
    public static final String INCOMPARTIBLE_TYPE_ID = "incompartible_type_id";

    @RBEntry ("Cannot find the type definition in the target or parent context: \"{0}\"")
    public static final String TYPE_DEFINITION_NOT_EXIST = "type_def_not_exist";

    @RBEntry ("Incompatible \"instantiable\" attribute: \"{0}\", the correct value is: \"{1}\", the value found is: \"{2}\"")
    public static final String TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE = "type_def_instantiable_incompartible";

    @RBEntry ("Incompatible \"deleted\" attribute: \"{0}\", the correct value is: \"{1}\", the value found is: \"{2}\"")
    public static final String TYPE_DEF_DELETED_INCOMPARTIBLE = "type_def_deleted_incompartible";

    @RBEntry ("An IBA value (attribute type: \"{1}\", path: \"{2}\", value: \"{3}\") is expected on import for: \"{0}\"")
    public static final String IBA_VALUE_EXPECTED_FOR_TYPE_DEF = "ibavalue_expected_for_type_def";

    @RBEntry ("An extra IBA value (attribute type: \"{1}\", path: \"{2}\", value: \"{3}\") was found on import for: \"{0}\"")
    public static final String EXTRA_IBA_VALUE_FOR_TYPE_DEF = "extra_ibavalue_for_type_def";

    @RBEntry ("The type constraint (enforcementRuleClassname: \"{1}\", bindingRuleClassName: \"{2}\", enforcementRuleData: \"{3}\", IBA definition path: \"{4}\") is expected on import for: \"{0}\"")
    public static final String TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF = "constraint_expected_for_type_def";

    @RBEntry ("An extra type constraint (enforcementRuleClassname: \"{1}\", bindingRuleClassName: \"{2}\", enforcementRuleData: \"{3}\", IBA definition path: \"{4}\") was found on import for: \"{0}\"")
    public static final String EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF = "extra_constraint_for_type_def";

    @RBEntry ("The icon \"{0}\" already exists; overriding the conflict renames the icon with a different name.")
    public static final String ICON_FILE_EXIST = "icon_file_exist";

    @RBEntry ("The attributes differ from \"{0}\". The value of attribute \"{3}\" differs from the value in the database. The correct value is: \"{1}\", the value found is: \"{2}\"")
    public static final String GENERAL_ATTR_DIFF = "general_attr_diff";

    @RBEntry ("The identified group of the logical identifier differs: existing: \"{0}\"; required: \"{1}\".")
    public static final String INCONSISTENT_IDENTIFIED_GROUP = "inconsistent_id_grp";

    @RBEntry ("The logical identifier differs: existing: \"{0}\"; required: \"{1}\".")
    public static final String INCONSISTENT_LOGICAL_ID = "inconsistent_logic_id";

    @RBEntry ("\"{0}\" cannot be imported because the domain \"{1}\" cannot be found, or the user has no access to the domain in context \"{2}\".")
    public static final String DOMAIN_NOT_FOUND = "63";

    @RBEntry ("Line Number")
    public static final String LINE_NUMBER = "64";

    @RBEntry ("Default Unit")
    public static final String DEFAULT_UNIT = "65";

    @RBEntry ("Domain")
    public static final String DOMAIN = "66";

    @RBEntry ("The domain path must start with \"/\", the current path is: \"{0}\"!")
    public static final String WRONG_DOMAIN_START = "67";

    @RBEntry ("Error getting the folder path of object \"{0}\", or the user has no access to some parent folders.")
    public static final String CANNOT_GET_FOLDER_PATH = "68";

    @RBEntry ("One-off Version")
    public static final String ONE_OFF_VERSION = "69";

    @RBEntry ("Version Series")
    public static final String VERSION_SERIES = "70";

    @RBEntry ("Variance Category")
    public static final String VARIANCE_CATEGORY = "71";

    @RBEntry ("Variance Owner")
    public static final String VARIANCE_OWNER = "72";

    @RBEntry ("Need Date")
    public static final String NEED_DATE = "73";

    @RBEntry ("Recurring")
    public static final String RECURRING = "74";

    @RBEntry ("Effect on Support")
    public static final String EFFECT_ON_SUPPORT = "75";

    @RBEntry ("Corrective Action")
    public static final String CORRECTIVE_ACTION = "76";

    @RBEntry ("Effect on Cost")
    public static final String EFFECT_ON_COST = "77";

    @RBEntry ("Effect on Schedule")
    public static final String EFFECT_ON_SCHEDULE = "78";

    @RBEntry ("Business Decision Summary")
    public static final String BUSINESS_DECISION_SUMMARY = "79";

    @RBEntry ("Recurring Cost Estimate")
    public static final String RECURRING_COST_EST = "80";

    @RBEntry ("Non-recurring Cost Estimate")
    public static final String NON_RECURRING_COST_EST = "81";

    @RBEntry ("Request Priority")
    public static final String REQUEST_PRIORITY = "82";

    @RBEntry ("Category")
    public static final String CATEGORY = "83";

    @RBEntry ("Complexity")
    public static final String COMPLEXITY = "84";

    @RBEntry ("Cycle Time")
    public static final String CYCLE_TIME = "85";

    @RBEntry ("Resolution Date")
    public static final String RESOLUTION_DATE = "86";

    @RBEntry ("Occurrence Date")
    public static final String OCCURRENCE_DATE = "OCCURRENCE_DATE";

    @RBEntry ("Investigation Required")
    public static final String INVESTIGATION_REQUIRED = "INVESTIGATION_REQUIRED";

    @RBEntry ("Investigation Completed")
    public static final String INVESTIGATION_COMPLETED = "INVESTIGATION_COMPLETED";

    @RBEntry ("New Value")
    public static final String NEW_VALUE = "87";

    @RBEntry ("Old Value")
    public static final String OLD_VALUE = "88";

    @RBEntry ("Change Date")
    public static final String CHANGE_DATE = "89";

    @RBEntry ("User")
    public static final String USER = "90";

    @RBEntry ("Business Decision Category")
    public static final String BUSINESS_DECISION_CATEGORY = "91";

    @RBEntry ("Requester")
    public static final String REQUESTER = "92";

    @RBEntry ("Confirmation Category")
    public static final String CONFIRMATION_CATEGORY = "93";

    @RBEntry ("Issue Priority")
    public static final String ISSUE_PRIORITY = "94";

    @RBEntry ("Problem Results")
    public static final String RESULTS = "95";

    @RBEntry ("Change Notice Complexity")
    public static final String CHANGE_NOTICE_COMPLEXITY = "96";

    @RBEntry ("Find Number")
    public static final String FIND_NUMBER = "97";

    @RBEntry ("Allocation Type")
    public static final String ALLOCATION_TYPE = "98";

    @RBEntry ("Control Branch")
    public static final String CONTROL_BRANCH = "99";

    @RBEntry ("Execution Mode")
    public static final String EXECUTION_MODE = "100";

    @RBEntry ("Populate Affected Objects")
    public static final String POPULATE_AFFECTED_OBJECTS = "populateAffectedObjects";

    @RBEntry ("Proposed Solution")
    public static final String PROPOSED_SOLUTION = "101";

    @RBEntry ("The TeamTemplate of the XML file is in domain \"{0}\", but the object is in domain \"{1}\". To import the object, the \"Resolve overridable conflicts\" check box must be selected.")
    public static final String TEAM_TEMPLATE_AND_OBJECT_DOMAIN_ARE_IN_DIFFERENT_POSITION = "team_template_and_object_domain_are_in_different_postion";

    @RBEntry ("\"{0}\" cannot be imported because the owning organization \"{1}\" with organization identifier \"{1}\" or organization name \"{2}\" cannot be found.")
    public static final String ORGANIZATION_NOT_FOUND = "org_not_found";

    @RBEntry ("\"{0}\" cannot be imported because the owning organization \"{1}\" cannot be accessed.")
    public static final String ORGANIZATION_NO_ACCESS = "org_no_access";

    @RBEntry ("Cannot find the attribute organization \"{0}\". See the Business Administrator's Guide for details.")
    public static final String ATTRIBUTE_ORGANIZATION_NOT_FOUND = "attr_org_not_found";

    @RBEntry ("\"{1}\" cannot be defined hierarchically.")
    public static final String NESTED_IBA_NOT_ALLOWED = "nested_iba_not_allowed";

    @RBEntry ("The existing object \"{1}\" is in the database, but it has more values for the instance based attribute \"{0}\". The values are \"{2}\".")
    public static final String EXISTING_OBJECT_HAS_MORE_IBA_VALUE = "has_more_iba_value";

    @RBEntry ("The existing object \"{1}\" is in the database, but it is missing a value for the instance based attribute \"{0}\". The value is \"{2}\".")
    public static final String EXISTING_OBJECT_HAS_FEWER_IBA_VALUE = "has_fewer_iba_value";

    @RBEntry ("The existing object \"{1}\" is in the database, but it has a different value for the instance based attribute \"{0}\". The value is \"{2}\".")
    public static final String OBJID_MATHCES_IBA_PATH_VALUE_DIFFER = "iba_objid_match_path_value_differ";

    @RBEntry ("Cannot find BusinessEntity: \"{0}\"")
    public static final String BUSINESS_ENTITY_NOT_EXIST = "business_entity_not_exist";

    @RBEntry ("Cannot find ClassificationNode: \"{0}\"")
    public static final String CLASSIFICATION_NODE_NOT_EXIST = "classification_node_not_exist";

    @RBEntry ("The ClassificationStruct does not exist but appears in the XML file of the classification node: \"{0}\"")
    public static final String CLASSIFICATION_STRUCT_NOT_EXIST = "classification_struct_not_exist";

    @RBEntry ("The ClassificationStruct exists but does not appear in the XML file of the classification node: \"{0}\"")
    public static final String CLASSIFICATION_STRUCT_EXTRA = "classification_struct_extra";

    @RBEntry ("The ClassificationStruct of classification node \"{0}\" has a different attribute \"className\": the value is \"{1}\" in the XML file and \"{2}\" in the database.")
    public static final String CLASSIFICATION_STRUCT_CLASSNAME_DIFF = "classification_struct_classname_diff";

    @RBEntry ("The ClassificationStruct of classification node \"{0}\" has a different ReferenceDefinition: the ReferenceDefinition is \"{1}\" in the XML file and \"{2}\" in the database.")
    public static final String CLASSIFICATION_STRUCT_REFERENCE_DIFF = "classification_struct_refdef_diff";

    @RBEntry ("Minimum Required")
    public static final String MINREQUIRED = "MINREQUIRED";

    @RBEntry ("Maximum Allowed")
    public static final String MAXALLOWED = "MAXALLOWED";

    @RBEntry ("\"{0}\": the attribute value was not available when exporting object \"{1}\" because of access restrictions.")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE = "attrib_value_not_available";

    @RBEntry ("\"{0}\": the attribute value was not available when exporting object \"{1}\" because of access restrictions. The default value \"{2}\" will be used.")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_DEFAULT = "attrib_value_not_available_default";

    @RBEntry ("\"{0}\": the attribute value was not available during export because of access restrictions. The value will be ignored.")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_IGNORED = "attrib_value_not_available_ignored";

    @RBEntry ("\"{0}\": the attribute value was not available during export because of access restrictions. Provide a valid value before importing.")
    public static final String ACTION_NEEDED_FOR_SECURED_INFO = "action_needed_for_secured_info";

    @RBEntry ("The existing owning repository of the object in the database is \"{0}\", but the XML has a different value: \"{1}\".")
    public static final String DIFFERENT_OWNING_REPOSITORY = "owning_repository_diff";

    @RBEntry ("The existing last known source repository of the object in the database is \"{0}\", but the XML has a different value. The value is \"{1}\".")
    public static final String DIFFERENT_LASTKNOWN_REPOSITORY = "lastknown_repository_diff";

    @RBEntry ("The object is not federatable")
    public static final String OBJECT_NOT_FEDERATABLE = "object_not_federatable";

    @RBEntry ("Phantom")
    public static final String PHANTOM = "PHANTOM";

    @RBEntry ("Collapsible")
    public static final String COLLAPSIBLE = "COLLAPSIBLE";

    @RBEntry ("\"{0}\": the object cannot be imported because of access restrictions.")
    public static final String SECURED_INFO_CONFLICT = "SECURED_INFO_CONFLICT";

    @RBEntry ("\"{0}\" cannot be imported because the life cycle \"{1}\" is not valid for this object type.")
    public static final String LC_TEMPLATE_NOT_SUPPORTED = "102";

    @RBEntry ("\"{0}\" cannot be imported because the owning organization is marked as secured information.")
    public static final String ORGANIZATION_ID_MARKED_AS_SECURED = "103";

    @RBEntry ("\"{0}\" cannot be imported because the life cycle is marked as secured information.")
    public static final String LIFECYCLE_MARKED_AS_SECURED = "104";

    @RBEntry ("\"{0}\" cannot be imported because the life cycle state is marked as secured information.")
    public static final String LIFECYCLE_STATE_MARKED_AS_SECURED = "105";

    @RBEntry ("\"{0}\" cannot be imported because the revision \"{1}\" is not valid.")
    public static final String VERSION_NOT_FOUND = "106";

    @RBEntry ("\"{0}\" cannot be imported because the revision \"{1}\" (position {2}) is not valid.")
    public static final String VERSION_POSITION_NOT_FOUND = "VERSION_POSITION_NOT_FOUND";

    @RBEntry ("\"{0}\" cannot be imported because the folder \"{1}\" does not exist, or the user has no access to it in context \"{2}\".")
    public static final String FOLDER_NO_ACCESS = "107";

    @RBEntry ("\"{0}\" cannot be imported because the folder is marked as secured information.")
    public static final String FOLDER_MARKED_AS_SECURED = "108";

    @RBEntry ("\"{0}\" already exists.")
    public static final String EXISTING_OBJECT_CONFLICT = "EXISTING_OBJECT_CONFLICT";

    @RBEntry ("\"{0}\" cannot be imported because the current user does not have the necessary permissions.")
    public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";

    @RBEntry ("Context")
    public static final String CONTEXT = "CONTEXT";

    @RBEntry ("\"{1}\": the user \"{0}\" cannot be found on the target system.")
    public static final String PRINCIPAL_NOT_FOUND = "PRINCIPAL_NOT_FOUND";

    @RBEntry ("The data type of the imported attribute \"{0}\" in type \"{1}\" differs from the data type of the existing attribute.")
    public static final String INCOMPARTIBLE_ATTRIBUTE_DATATYPE = "INCOMPARTIBLE_ATTRIBUTE_DATATYPE";

    @RBEntry ("Reason")
    public static final String REASON = "109";

    @RBEntry ("Approved Quantity")
    public static final String APPROVED_QUANTITY = "110";

    @RBEntry ("\"{0}\" cannot be imported because the number is not valid.")
    public static final String NUMBER_NOT_FOUND = "111";

    @RBEntry ("Hide Part in Structure")
    public static final String HIDE_PART_IN_STRUCTURE = "112";

    @RBEntry ("\"{0}\" cannot be imported because the context \"{1}\" does not exist.")
    public static final String CONTEXT_NOT_FOUND = "113";

    @RBEntry ("\"{0}\" cannot be imported because the context is marked as secured information.")
    public static final String CONTAINER_MARKED_AS_SECURED = "114";

    @RBEntry ("\"{0}\" cannot be imported because the required property \"{1}\" of resolution \"{2}\" is not set.")
    public static final String PROPERTY_NOT_FOUND = "115";

    @RBEntry ("\"{0}\" cannot be imported because another locally created object with the same identifying information exists in the system.")
    public static final String LOCAL_OBJECT_EXISTS = "116";

    @RBEntry ("\"{0}\" cannot be imported because another object imported from a different system with the same identifying information exists in the system.")
    public static final String REMOTE_OBJECT_EXISTS = "117";

    @RBEntry ("Serviceable")
    public static final String XML_ATTR_SERVICEABLE = "SERVICEABLE";

    @RBEntry ("Service Kit")
    public static final String XML_ATTR_SERVICE_KIT = "SERVICE_KIT";

    @RBEntry ("\"{0}\" cannot be imported because the object type \"{1}\" does not exist in the system.")
    public static final String SOLUTION_NOT_FOUND = "SOLUTION_NOT_FOUND";

    @RBEntry ("The context value was not available during export because the exporting user did not have the appropriate permissions.")
    public static final String ATTRIBUTE_CONTAINER_MARKED_AS_SECURED = "118";

    @RBEntry ("The context \"{0}\" does not exist.")
    public static final String ATTRIBUTE_CONTEXT_NOT_FOUND = "119";

    @RBEntry ("The cabinet \"{0}\" cannot be found, or the user has no access to the cabinet in context \"{1}\".")
    public static final String ATTRIBUTE_CABINET_NOT_FOUND = "120";

    @RBEntry ("The folder \"{0}\" does not exist in context \"{1}\".")
    public static final String ATTRIBUTE_FOLDER_NOT_FOUND = "121";

    @RBEntry ("The domain \"{0}\" cannot be found, or the user has no access to the domain in context \"{1}\".")
    public static final String ATTRIBUTE_DOMAIN_NOT_FOUND = "122";

    @RBEntry ("The folder value was not available during export because the exporting user did not have the appropriate permissions.")
    public static final String ATTRIBUTE_FOLDER_MARKED_AS_SECURED = "123";

    @RBEntry ("The \"{0}\" attribute value was not available during export because the exporting user did not have the appropriate permissions. The default value \"{1}\" is used.")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_DEFAULT_GENERIC = "attrib_value_not_available_default_generic";

    @RBEntry ("The \"{0}\" attribute value was not available during export because the exporting user did not have the appropriate permissions.")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_GENERIC = "attrib_value_not_available_generic";

    @RBEntry ("The life cycle value was not available during export because the exporting user did not have the appropriate permissions.")
    public static final String ATTRIBUTE_LIFECYCLE_MARKED_AS_SECURED = "124";

    @RBEntry ("The life cycle state value was not available during export because the exporting user did not have the appropriate permissions.")
    public static final String ATTRIBUTE_LIFECYCLE_STATE_MARKED_AS_SECURED = "125";

    @RBEntry ("The life cycle \"{0}\" cannot be found.")
    public static final String ATTRIBUTE_LC_TEMPLATE_NOT_FOUND = "126";

    @RBEntry ("The life cycle \"{0}\" is not valid for object type \"{1}\".")
    public static final String ATTRIBUTE_LC_TEMPLATE_NOT_SUPPORTED = "127";

    @RBEntry ("The life cycle state \"{0}\" is not valid for life cycle \"{1}\".")
    public static final String ATTRIBUTE_LC_STATE_NOT_FOUND = "128";

    @RBEntry ("The team \"{0}\" cannot be found in administrative domain \"{1}\".")
    public static final String ATTRIBUTE_TEAM_NOT_FOUND = "129";

    @RBEntry ("The owning organization with organization identifier \"{0}\" or organization name \"{1}\" cannot be found.")
    public static final String ATTRIBUTE_ORGANIZATION_NOT_FOUND_GENERIC = "org_not_found_generic";

    @RBEntry ("The sourcing context \"{0}\" was not found on this server.")
    public static final String SOURCING_CONTEXT_NOT_FOUND = "SOURCING_CONTEXT_NOT_FOUND";

    @RBEntry ("You do not have permission to modify \"{0}\"")
    public static final String NO_MODIFY_ACCESS_ON_OBJECT = "130";

    @RBEntry ("Build Status")
    public static final String BUILD_STATUS = "131";

    @RBEntry ("The user does not have \"Read\" permission on the source folder \"{0}\" in context \"{1}\".")
    public static final String ATTRIBUTE_FOLDER_NOT_ACCESSIBLE = "132";

    @RBEntry ("The user does not have \"Create\" and \"Modify\" permissions on the source folder \"{0}\" in context \"{1}\".")
    public static final String ATTRIBUTE_FOLDER_NOT_MODIFIABLE = "133";

    @RBEntry ("The business field \"{0}\" of \"{1}\" was not found in the current system.")
    public static final String BUSINESS_FIELD_NOT_FOUND = "BUSINESS_FIELD_NOT_FOUND";

    @RBEntry ("The business field \"{0}\" of \"{1}\" is not compatible with the business field definition in the current system.")
    public static final String BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED = "BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED";

    @RBEntry ("The \"{0}\" object referenced by \"{1}\" of \"{2}\" was not found.")
    public static final String OBJECT_REF_NOT_FOUND = "OBJECT_REF_NOT_FOUND";

    @RBEntry ("You do not have permission to modify the identity of {0}")
    public static final String NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT = "NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT";

    @RBEntry ("You do not have permission to modify the content of {0}")
    public static final String NO_MODIFY_CONTENT_ACCESS_ON_OBJECT = "NO_MODIFY_CONTENT_ACCESS_ON_OBJECT";

    @RBEntry ("Note: the content role type \"{0}\" of \"{1}\" does not exist")
    public static final String CONTENT_ROLE_TYPE_NOT_FOUND = "CONTENT_ROLE_TYPE_NOT_FOUND";

    @RBEntry ("\"{0}\" cannot be imported because the participant was exported as \"{1}\".")
    public static final String PARTICIPANT_EXPORTED_AS_SECURED = "PARTICIPANT_EXPORTED_AS_SECURED";

    @RBEntry ("The participant was exported as \"{0}\".")
    public static final String ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED = "ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED";

    @RBEntry ("\"{0}\" already exists but has a different value for the participant; existing value: \"{1}\", new value: \"{2}\".")
    public static final String EXISTING_OBJECT_PARTICIPANT_CONFLICT = "EXISTING_OBJECT_PARTICIPANT_CONFLICT";

    @RBEntry ("\"{0}\" cannot be imported because the user \"{1}\" does not exist.")
    public static final String USER_NOT_FOUND_MAY_BE_REPLICATED = "USER_NOT_FOUND_MAY_BE_REPLICATED";

    @RBEntry ("The user \"{0}\" does not exist.")
    public static final String ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED = "ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED";

    @RBEntry ("\"{0}\" cannot be imported because you are not authorized for the participant \"{1}\", or the participant does not exist.")
    public static final String PARTICIPANT_NOT_FOUND = "PARTICIPANT_NOT_FOUND";

    @RBEntry ("You are not authorized for the participant \"{0}\", or the participant does not exist.")
    public static final String ATTRIBUTE_PARTICIPANT_NOT_FOUND = "ATTRIBUTE_PARTICIPANT_NOT_FOUND";

    @RBEntry ("\"{0}\" cannot be imported because you are not authorized to modify ownership.")
    public static final String NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP = "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP";

    @RBEntry ("\"{0}\" cannot be imported because you are not authorized to modify the security label value \"{1}\" of security label \"{2}\".")
    public static final String NOT_AUTHORIZED_TO_MODIFY_SECURITY_LABELS = "NOT_AUTHORIZED_TO_MODIFY_SECURITY_LABELS";

    @RBEntry ("\"{0}\" cannot be imported because the security label value \"{1}\" is not valid for security label \"{2}\".")
    public static final String SECURITY_LABEL_VALUE_INVALID = "SECURITY_LABEL_VALUE_INVALID";

    @RBEntry ("The security label value \"{0}\" is not valid for security label \"{1}\".")
    public static final String ATTRIBUTE_SECURITY_LABEL_VALUE_INVALID = "ATTRIBUTE_SECURITY_LABEL_VALUE_INVALID";

    @RBEntry ("\"{0}\" cannot be imported because the security label \"{1}\" is not valid.")
    public static final String SECURITY_LABEL_INVALID = "SECURITY_LABEL_INVALID";

    @RBEntry ("The security label \"{0}\" is not valid.")
    public static final String ATTRIBUTE_SECURITY_LABEL_INVALID = "ATTRIBUTE_SECURITY_LABEL_INVALID";

    @RBEntry ("The owning organization is marked as \"{0}\" and cannot be imported")
    public static final String ORGANIZATION_EXPORTED_AS_SECURED = "ORGANIZATION_EXPORTED_AS_SECURED";

    @RBEntry ("The source or target language is empty or not specified for the following master text: \"{0}\".")
    public static final String TDE_LANGUAGE_NOT_SPECIFIED = "TDE_LANGUAGE_NOT_SPECIFIED";

    @RBEntry ("The following source or target language is not valid: \"{0}\".")
    public static final String TDE_LANGAUGE_INVALID = "TDE_LANGAUGE_INVALID";

    @RBEntry ("The following source language is not in the source language set: \"{0}\".")
    public static final String TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = "TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET";

    @RBEntry ("The following specified target language is not in the target language set: \"{0}\".")
    public static final String TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET = "TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET";

    @RBEntry ("The following overlapping conflicts were found in translation dictionary \"{0}\": \"{1}\".")
    public static final String TDE_OVERLAPPING_ENTRIES = "TDE_OVERLAPPING_ENTRIES";

    @RBEntry ("The incoming translation dictionary entry \"{0}\" overlaps the existing persisted entry \"{1}\".")
    public static final String TDE_OVERLAPPING_ENTRY = "TDE_OVERLAPPING_ENTRY";

    @RBEntry ("The dictionary entries cannot be imported because the current user has no access to the following translation dictionary: \"{0}\".")
    public static final String TDE_NOT_AUTHORIZED = "TDE_NOT_AUTHORIZED";

    @RBEntry ("The authoring language attribute value is not specified for the following object: \"{0}\".")
    public static final String AUTHORING_LANGUAGE_NOT_SPECIFIED = "AUTHORING_LANGUAGE_NOT_SPECIFIED";

    @RBEntry ("The authoring language attribute value is empty for the following object: \"{0}\".")
    public static final String AUTHORING_LANGUAGE_NULL = "AUTHORING_LANGUAGE_NULL";

    @RBEntry ("The authoring language attribute value \"{0}\" specified for the following object is not valid: \"{1}\".")
    public static final String AUTHORING_LANGUAGE_INVALID = "AUTHORING_LANGUAGE_INVALID";

    @RBEntry ("The authoring language attribute value \"{0}\" specified for the following object is not in the source language set: \"{1}\".")
    public static final String AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = "AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET";

    @RBEntry ("The user does not have read access to the context.")
    public static final String NO_READ_ACCESS_TO_CONTAINER = "NO_READ_ACCESS_TO_CONTAINER";

    @RBEntry ("The user does not have create access for the following object: {0}.")
    public static final String NO_CREATE_ACCESS_FOR_OBJECT = "NO_CREATE_ACCESS_FOR_OBJECT";

    @RBEntry ("The user does not have modify access for the following object: {0}.")
    public static final String NO_MODIFY_ACCESS_FOR_OBJECT = "NO_MODIFY_ACCESS_FOR_OBJECT";

    @RBEntry ("The following organization does not exist: {0}")
    public static final String ORGANIZATION_DOES_NOT_EXIST = "ORGANIZATION_DOES_NOT_EXIST";

    @RBEntry ("The profile \"{0}\" on the target system was modified later than the version being imported.")
    public static final String PROFILE_ON_TARGET_HAS_BEEN_UPDATED = "PROFILE_ON_TARGET_HAS_BEEN_UPDATED";

    @RBEntry ("A profile named \"{0}\" already exists in the following context: {1}")
    public static final String PROFILE_NAME_EXISTS_IN_SAME_CONTEXT = "PROFILE_NAME_EXISTS_IN_SAME_CONTEXT";

    @RBEntry ("The following context does not exist: {0}")
    public static final String CONTAINER_DOES_NOT_EXIST = "CONTAINER_DOES_NOT_EXIST";

    @RBEntry ("An access control rule with following identity already exists: Domain \"{0}\", type \"{1}\", state \"{2}\", principal \"{3}\", all except selected principal \"{4}\"")
    public static final String ACCESS_CONTROL_RULE_ALREADY_EXISTS = "ACCESS_CONTROL_RULE_ALREADY_EXISTS";

    @RBEntry ("The access control rule with following identity has been modified on target - Domain \"{0}\", type \"{1}\", state \"{2}\", principal \"{3}\", all except selected principal \"{4}\"")
    public static final String ACCESS_CONTROL_RULE_ON_TARGET_HAS_BEEN_UPDATED = "ACCESS_CONTROL_RULE_ON_TARGET_HAS_BEEN_UPDATED";

    @RBEntry ("The following attribute does not exist: {0}")
    public static final String ATTRIBUTE_DOES_NOT_EXIST = "ATTRIBUTE_DOES_NOT_EXIST";
}
