package wt.ixb.publicforhandlers;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.publicforhandlers.ixbResource")
public final class ixbResource extends WTListResourceBundle {
   @RBEntry("The first object of the link was not found; the link is not imported.")
   public static final String ROLE_A_OBJECT_NOT_FOUND = "0";

   @RBEntry("The material set of the material link was not found; the link is not imported.")
   public static final String MATERIAL_SET_NOT_FOUND = "1";

   @RBEntry("The plant data of the part specific plant data link was not found; the link is not imported.")
   public static final String PLANT_DATA_NOT_FOUND = "2";

   @RBEntry("The tuner method \"{0}\" failed for path \"{1}\" and value \"{2}\".")
   public static final String TUNER_METHOD_FAILED = "4";

   @RBEntry("Handler {0} is not a ClassExporter.")
   public static final String HANDLER_NOT_CLASS_EXPORTER = "5";

   @RBEntry("Handler {0} is not an ElementImporter.")
   public static final String HANDLER_NOT_ELEMENT_IMPORTER = "6";

   @RBEntry("Handler {0} is not a ClassExporterImporter.")
   public static final String HANDLER_NOT_CLASS_EXPORTER_IMPORTER = "7";

   @RBEntry("An internal error occurred during export/import.")
   public static final String INTERNAL_ERROR = "8";

   @RBEntry("{0}")
   public static final String NESTED_MESSAGE = "9";

   @RBEntry("Content item of class {0} is not supported and is skipped.")
   public static final String CONTENT_ITEM_NOT_SUPPORTED = "10";

   @RBEntry("Unknown tuner command: {0}")
   public static final String UNKNOWN_TUNER_COMMAND = "11";

   @RBEntry("The registry file was not found.")
   public static final String REGISTRY_FILE_NOT_FOUND = "12";

   @RBEntry("Cannot read the file {0}.")
   public static final String CANNOT_READ_REGISTRY_FILE = "13";

   @RBEntry("The principal {0} no longer exists and is skipped.")
   public static final String PRINCIPAL_NOT_FOUND = "14";

   @RBEntry("Unexpected error: {0}")
   public static final String UNEXPECTED_ERROR = "16";

   @RBEntry("Exporting object: {0}")
   public static final String EXPORTING_OBJECT = "24";

   @RBEntry("No export handler was found for class {0}; object {1} is not exported.")
   public static final String NO_EXPORT_HANDLER = "25";

   @RBEntry("Objects to be exported so far: {0}")
   public static final String OBJECTS_TO_BE_EXPORTED = "26";

   @RBEntry("Export started.")
   public static final String EXPORT_STARTED = "27";

   @RBEntry("Object collected for export: {0}")
   public static final String OBJECT_COLLECTED = "28";

   @RBEntry("Objects found for export: {0}")
   public static final String OBJECTS_FOUND = "29";

   @RBEntry("Exporting the objects.")
   public static final String EXPORT_OBJECTS_STARTED = "30";

   @RBEntry("Export completed.")
   public static final String EXPORT_COMPLETED = "31";

   @RBEntry("Objects exported: {0}")
   public static final String OBJECTS_EXPORTED = "32";

   @RBEntry("Files read: {0}")
   public static final String FILES_READ = "43";

   @RBEntry("Checking conflicts.")
   public static final String CHECKING_CONFLICTS = "45";

   @RBEntry("Files checked for conflicts: {0}")
   public static final String FILES_CHECKED = "46";

   @RBEntry("Import started.")
   public static final String IMPORT_STARTED = "47";

   @RBEntry("Files imported: {0}")
   public static final String FILES_IMPORTED = "48";

   @RBEntry("New objects: {0}")
   public static final String NEW_OBJECTS = "49";

   @RBEntry("Objects that already existed: {0}")
   public static final String EXISTING_OBJECTS = "50";

   @RBEntry("Importing object: {0}")
   public static final String IMPORTING_OBJECT = "51";

   @RBEntry("No import handler was found for tag {0} and DTD {1}; the element is not imported.")
   public static final String NO_IMPORT_HANDLER = "52";

   @RBEntry("Object {0} will be imported with action \"{1}\".")
   public static final String PREVIEW_OBJECT_ACTION = "53";

   @RBEntry("Object created: {0}")
   public static final String OBJECT_CREATED = "54";

   @RBEntry("Object already exists: {0}")
   public static final String OBJECT_EXISTS = "55";

   @RBEntry("No configuration specification was found for the part structure.")
   public static final String NO_PART_CONFIG_SPEC = "70";

   @RBEntry("Export preview: the following objects would be exported.")
   public static final String PREVIEW_STARTED = "71";

   @RBEntry("Objects in the export preview: {0}")
   public static final String PREVIEW_OBJECT_COUNT = "72";

   @RBEntry("{0}")
   public static final String PREVIEW_OBJECT = "73";

   @RBEntry("The document of the material document reference link was not found.")
   public static final String MATERIAL_DOCUMENT_NOT_FOUND = "74";

   @RBEntry("The document of the material document describe link was not found.")
   public static final String DESCRIBING_DOCUMENT_NOT_FOUND = "75";

   @RBEntry("The part master of the link was not found; the link is not imported.")
   public static final String PART_MASTER_NOT_FOUND = "76";

   @RBEntry("The XML tag attribute \"{0}\" is missing.")
   public static final String MISSING_XML_TAG_ATTRIBUTE = "78";

   @RBEntry("Cannot create {0} \"{1}\": an attribute definition of class {2} with this name already exists.")
   public static final String IBA_DEFINITION_NAME_IN_USE = "81";

   @RBEntry("The document of the model item link was not found; the link is not imported.")
   public static final String MODEL_ITEM_DOCUMENT_NOT_FOUND = "82";

   @RBEntry("Files previewed: {0}")
   public static final String FILES_PREVIEWED = "86";

   @RBEntry("Exported files")
   public static final String EXPORTED_FILES_HEADER = "89";

   @RBEntry("An object of the member link was not found; the link is not imported.")
   public static final String MEMBER_LINK_END_NOT_FOUND = "90";

   @RBEntry("The build source of the link was not found; the link is not imported.")
   public static final String BUILD_SOURCE_NOT_FOUND = "91";

   @RBEntry("The build target of the link was not found; the link is not imported.")
   public static final String BUILD_TARGET_NOT_FOUND = "92";

   @RBEntry("The part usage link of the build history was not found.")
   public static final String USAGE_LINK_NOT_FOUND = "95";

   @RBEntry("Cannot set the source identification of the part usage link.")
   public static final String CANNOT_SET_SOURCE_IDENTIFICATION = "97";

   @RBEntry("The occurrence {0} was not found.")
   public static final String OCCURRENCE_NOT_FOUND = "98";

   @RBEntry("The import actions {0} are not supported for this object.")
   public static final String ACTION_NOT_SUPPORTED = "105";

   @RBEntry("Object {0} does not match the configuration specification and is skipped.")
   public static final String OBJECT_SKIPPED_FOR_CONFIG_SPEC = "106";

   @RBEntry("Object {0} is ignored and not exported.")
   public static final String OBJECT_IGNORED_FOR_EXPORT = "107";

   @RBEntry("The element {0} was removed by the tuner and is not imported.")
   public static final String ELEMENT_DROPPED_BY_TUNER = "108";

   @RBEntry("Object ignored: {0}")
   public static final String OBJECT_IGNORED = "109";

   @RBEntry("Objects ignored: {0}")
   public static final String IGNORED_OBJECTS = "110";

   @RBEntry("Using workspace {0}.")
   public static final String WORKSPACE_USED = "113";

   @RBEntry("The value {0} of type {1} could not be updated.")
   public static final String TYPE_VALUE_UPDATE_FAILED = "130";

   @RBEntry("Cannot get the path of the viewable file of {0}.")
   public static final String CANNOT_GET_VIEWABLE_FILE_PATH = "141";

   @RBEntry("Package export")
   public static final String PACKAGE_EXPORT = "168";

   @RBEntry("Import from repository")
   public static final String IMPORT_REPOSITORY = "169";

   @RBEntry("An object of the link was not found; the link cannot be created.")
   public static final String LINK_END_NOT_FOUND = "170";

   @RBEntry("Objects updated: {0}")
   public static final String UPDATED_OBJECTS = "174";

   @RBEntry("Object updated: {0}")
   public static final String OBJECT_UPDATED = "175";

   @RBEntry("The change link {0} is ignored because one of its objects was not found.")
   public static final String CHANGE_LINK_IGNORED = "176";

   @RBEntry("An object of the FormalizedBy link was not found; the link is not imported.")
   public static final String FORMALIZED_BY_END_NOT_FOUND = "155";

   @RBEntry("An object of the ResearchedBy link was not found; the link is not imported.")
   public static final String RESEARCHED_BY_END_NOT_FOUND = "156";

   @RBEntry("An object of the DetailedBy link was not found; the link is not imported.")
   public static final String DETAILED_BY_END_NOT_FOUND = "159";

   @RBEntry("An object of the AcceptedStrategy link was not found; the link is not imported.")
   public static final String ACCEPTED_STRATEGY_END_NOT_FOUND = "160";

   @RBEntry("An object of the ReportedAgainst link was not found; the link is not imported.")
   public static final String REPORTED_AGAINST_END_NOT_FOUND = "161";

   @RBEntry("An object of the ProblemProduct link was not found; the link is not imported.")
   public static final String PROBLEM_PRODUCT_END_NOT_FOUND = "162";

   @RBEntry("An object of the SubjectProduct link was not found; the link is not imported.")
   public static final String SUBJECT_PRODUCT_END_NOT_FOUND = "163";

   @RBEntry("An object of the RelevantAnalysisData link was not found; the link is not imported.")
   public static final String RELEVANT_ANALYSIS_DATA_END_NOT_FOUND = "167";

   @RBEntry("Cannot open the registry file of the multiple object attribute handlers.")
   public static final String CAN_NOT_OPEN_IXB_MULTI_OBJ_ATTR_HANDLERS_REGISTRY_FILE = "CAN_NOT_OPEN_IXB_MULTI_OBJ_ATTR_HANDLERS_REGISTRY_FILE";

   @RBEntry("Class {0} does not implement AttributeExporterImporter and is not registered.")
   public static final String CLASS_DOES_NOT_SUPPORT_INTERFACE_ATTRIBUTE_EXPORTER_IMPORTER = "CLASS_DOES_NOT_SUPPORT_INTERFACE_ATTRIBUTE_EXPORTER_IMPORTER";

   @RBEntry("The content file name \"{0}\" contains invalid characters ({1}); they are replaced by \"_\".")
   public static final String CONTENT_NAME_CONTAINS_INVALID_CHARS = "CONTENT_NAME_CONTAINS_INVALID_CHARS";

   @RBEntry("The content file name \"{0}\" is longer than {1} characters.")
   public static final String CONTENT_NAME_CONTAINS_INVALID_NO_OF_CHARS = "CONTENT_NAME_CONTAINS_INVALID_NO_OF_CHARS";

   @RBEntry("The size of the content {0} was not found.")
   public static final String CONTENT_SIZE_NOT_FOUND = "CONTENT_SIZE_NOT_FOUND";

   @RBEntry("The context {0} was not found.")
   public static final String CONTEXT_NOT_FOUND = "CONTEXT_NOT_FOUND";

   @RBEntry("Cannot get the checksum of the content {0}.")
   public static final String ERROR_GETTING_CHECKSUM_FOR_CONTENT_ID = "ERROR_GETTING_CHECKSUM_FOR_CONTENT_ID";

   @RBEntry("No existing version {1} (level {2}) was found for {0}; the view version cannot be imported.")
   public static final String EXISTING_VERSION_NOT_FOUND_FOR_VIEW_VERSION_IMPORT = "EXISTING_VERSION_NOT_FOUND_FOR_VIEW_VERSION_IMPORT";

   @RBEntry("Import of {0} completed.")
   public static final String IMPORT_RESULT_COMPLETED = "IMPORT_RESULT_COMPLETED";

   @RBEntry("Import of {0} failed.")
   public static final String IMPORT_RESULT_FAILED = "IMPORT_RESULT_FAILED";

   @RBEntry("Entries that failed: {0}")
   public static final String IMP_JAR_IN_JAR_FAILED_ENTRY_COUNT = "IMP_JAR_IN_JAR_FAILED_ENTRY_COUNT";

   @RBEntry("Failed entries: {0}")
   public static final String IMP_JAR_IN_JAR_FAILED_ENTRY_LIST = "IMP_JAR_IN_JAR_FAILED_ENTRY_LIST";

   @RBEntry("Import summary:")
   public static final String IMP_JAR_IN_JAR_RESULT_SUMMARY = "IMP_JAR_IN_JAR_RESULT_SUMMARY";

   @RBEntry("Entries imported: {0}")
   public static final String IMP_JAR_IN_JAR_SUCCESS_ENTRY_COUNT = "IMP_JAR_IN_JAR_SUCCESS_ENTRY_COUNT";

   @RBEntry("The import file is not valid.")
   public static final String INVALID_IMPORT_FILE = "INVALID_IMPORT_FILE";

   @RBEntry("Model Item not found.")
   public static final String MODEL_ITEM_NOT_FOUND = "Model Item not found.";

   @RBEntry("No content was found for the stream {0}.")
   public static final String NO_CONTENT_ID_FOR_STREAM_ID = "NO_CONTENT_ID_FOR_STREAM_ID";

   @RBEntry("No stream was found for the content {0}.")
   public static final String NO_STREAM_ID_FOR_CONTENT_ID = "NO_STREAM_ID_FOR_CONTENT_ID";

   @RBEntry("Object {0} is administratively locked.")
   public static final String OBJECT_ADMIN_LOCKED = "OBJECT_ADMIN_LOCKED";

   @RBEntry("No object reference handler was found for class {0} and tag {1} of {2}.")
   public static final String OBJECT_REF_HANDLER_NOT_FOUND = "OBJECT_REF_HANDLER_NOT_FOUND";

   @RBEntry("The participant of {0} in \"{1}\" was not found.")
   public static final String PARTICIPANT_NOT_FOUND_EXCEPTION = "PARTICIPANT_NOT_FOUND_EXCEPTION";

   @RBEntry("Both objects of {0} were not found; the link is ignored.")
   public static final String REL_IGNORED_BOTH_ENDS_MISSING = "REL_IGNORED_BOTH_ENDS_MISSING";

   @RBEntry("The other object of {1} for {0} was not found; the link is ignored.")
   public static final String REL_IGNORED_MISSING_OTHER_END = "REL_IGNORED_MISSING_OTHER_END";

   @RBEntry("No uses occurrence with global id {0} was found.")
   public static final String USES_OCCURRENCE_GLOBAL_ID_NOT_FOUND = "USES_OCCURRENCE_GLOBAL_ID_NOT_FOUND";

   @RBEntry("The value of \"{0}\" is secured; choose an action for it.")
   public static final String ACTION_NEEDED_FOR_SECURED_INFO = "action_needed_for_secured_info";

   @RBEntry("Cabinet created: {0}")
   public static final String CABINET_CREATED = "cabinet_created";

   @RBEntry("The type {0} was not found.")
   public static final String CANNOT_FIND_TYPE = "cannot_find_type";

   @RBEntry("The new type {0} cannot be imported.")
   public static final String CANNOT_IMPORT_NEW_TYPE = "cannot_import_new_type";

   @RBEntry("Object checked out: {0}")
   public static final String CHECKOUT_OBJECT = "checkout_object";

   @RBEntry("The classification node {0} was not found.")
   public static final String CLASSIFICATION_NODE_NOT_FOUND = "classification_node_not_found";

   @RBEntry("A classification node name contains \"\\\"; give the node path with \"/\" between levels.")
   public static final String CLASSIFICATION_NODE_PATH_MESSAGE = "classification_node_path_message";

   @RBEntry("The classification root node {0} was not found.")
   public static final String CLASSIFICATION_ROOT_NODE_NOT_FOUND = "classification_root_node_not_found";

   @RBEntry("The constraint data of {0} does not have the expected number of values.")
   public static final String CONSTRAINT_DATA_SIZE_MISMATCH = "constraint_data_size_mismatch";

   @RBEntry("The container {0} was not found.")
   public static final String CONTAINER_REF_NOT_FOUND = "container_ref_not_found";

   @RBEntry("Creating the type {0} for {1} failed.")
   public static final String CREATING_TYPE_FAILED = "creating_type_failed";

   @RBEntry("The file was exported from another release and cannot be imported.")
   public static final String CROSS_RELEASE_IMPORT_NOT_ALLOWED = "cross_release_import_not_allowed";

   @RBEntry("The ratio attribute definition {0} is imported as a real number definition.")
   public static final String DEF_CHANGED_RATIO_TO_FLOAT = "def_changed_ratio_to_float";

   @RBEntry("The default import action gives no version information.")
   public static final String DEFAULT_ACTOR_HAS_NO_VERSION_INFO = "default_actor_has_no_version_info";

   @RBEntry("Error processing the XML file {0}.")
   public static final String ERROR_PROCESS_XML_FILE = "error_process_xml_file";

   @RBEntry("Object {0} exported to the file {1}.")
   public static final String EXPORT_TO_CHUNK_FILE = "export_to_chunk_file";

   @RBEntry("Folder created: {0}")
   public static final String FOLDER_CREATED = "folder_created";

   @RBEntry("The folder {0} does not exist.")
   public static final String FOLDER_DOES_NOT_EXIST = "folder_does_not_exist";

   @RBEntry("The attribute {1} of type {0} is not part of the type definition and is ignored: {2}")
   public static final String IBA_IGNORED_DUE_TO_TYPEDEF_MISMATCH = "iba_ignored_due_to_typedef_mismatch";

   @RBEntry("The icon {0} is renamed to {1}.")
   public static final String ICON_RENAMED = "icon_renamed";

   @RBEntry("The import action \"{0}\" does not apply to {1} and is changed.")
   public static final String IMP_ACTION_NOT_APPL_AND_CHANGED = "imp_action_not_appl_and_changed";

   @RBEntry("Objects checked out: {0}")
   public static final String IMPORT_CHECKOUT_OBJECT = "import_checkout_object";

   @RBEntry("New type imported: {0}")
   public static final String IMPORTED_NEW_TYPE = "imported_new_type";

   @RBEntry("The content of {0} is not valid.")
   public static final String INVALID_CONTENT_ERROR = "invalid_content_error";

   @RBEntry("The attribute {0} has the data type \"{1}\", but \"{2}\" is expected.")
   public static final String INVALID_DATATYPE = "invalid_datatype";

   @RBEntry("The organization id {0} has an invalid format.")
   public static final String INVALID_ORG_ID_FORMAT = "invalid_org_id_format";

   @RBEntry("A client side export/import needs a streamer of type {0}.")
   public static final String INVALID_STREAMER_TYPE_FOR_CLIENTSIDE_EXPORT_IMPORT = "invalid_streamer_type_for_clientside_export_import";

   @RBEntry("A server side export/import needs a streamer of type {0}.")
   public static final String INVALID_STREAMER_TYPE_FOR_SERVERSIDE_EXPORT_IMPORT = "invalid_streamer_type_for_serverside_export_import";

   @RBEntry("The root type {0} of {1} is not valid.")
   public static final String INVALID_TYPE_CLASS = "invalid_type_class";

   @RBEntry("The jar file was not created.")
   public static final String JAR_NOT_CREATED = "jar_not_created";

   @RBEntry("The argument \"{0}\" must not be null.")
   public static final String NULL_ARGUMENT = "null_argument";

   @RBEntry("Export of {0} failed.")
   public static final String OBJECT_EXPORT_ERROR = "object_export_error";

   @RBEntry("Object {0} exported.")
   public static final String OBJECT_EXPORT_SUCCESS = "object_export_success";

   @RBEntry("Object {0} already exists.")
   public static final String OBJECT_IMPORT_EXIST = "object_import_exist";

   @RBEntry("Object {0} imported.")
   public static final String OBJECT_IMPORT_SUCCESS = "object_import_success";

   @RBEntry("Object {0} imported with warnings.")
   public static final String OBJECT_IMPORT_WARNING = "object_import_warning";

   @RBEntry("The operation was stopped by the client.")
   public static final String OP_ABORTED_FROM_CLIENT = "op_aborted_from_client";

   @RBEntry("Total exported objects:")
   public static final String TOTAL_EXP_OBJS = "total_exp_objs";

   @RBEntry("The import action \"{0}\" cannot update the type definition {1}.")
   public static final String TYPE_DEFINITION_UPDATE_NOT_ALLOWED = "type_definition_update_not_allowed";

   @RBEntry("The type {0} cannot be imported: the name {1} is already used by {2}.")
   public static final String TYPE_NAME_UNIQUE_VIOLATION = "type_name_unique_violation";

   @RBEntry("This operation is not supported by {0}.")
   public static final String UNSUPPORTED_OPERATION_EXCEPTION = "unsupported_operation_exception";

   @RBEntry("The ratio value of {0} is imported as a real number.")
   public static final String VALUE_CHANGED_RATIO_TO_FLOAT = "value_changed_ratio_to_float";

   @RBEntry("The package file is not valid.")
   public static final String INVALID_PACKAGE_FILE = "invalid_package_file";

   @RBEntry("The import file is not valid.")
   public static final String IX_INVALID_IMPORT_FILE = "ix_invalid_import_file";

   @RBEntry("The alternate unit {0} ({1}/{2}) of the link was found as {3} ({4}/{5}).")
   public static final String ALTERNATE_UNIT_CONVERSION_CHANGED = "alternate_unit_conversion_changed";
}
