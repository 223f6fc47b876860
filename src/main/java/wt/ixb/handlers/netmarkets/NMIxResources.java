package wt.ixb.handlers.netmarkets;

import wt.util.resource.RBEntry;
import wt.util.resource.RBNameException;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.handlers.netmarkets.NMIxResources")
@RBNameException
public final class NMIxResources extends WTListResourceBundle {
   @RBEntry("Export of {0} is not supported in this release.")
   public static final String EXPORT_NOT_SUPPORTED = "0";

   @RBEntry("Illegal XML element, expected: {0} found {1}.")
   public static final String ILLEGAL_TAG = "1";

   @RBEntry("Cannot create a folder in a cabinet that does not exist: Missing cabinet = {0}")
   public static final String NO_CABINET_FOR_FOLDER = "2";

   @RBEntry("Root folder {0} not found")
   public static final String CANNOT_FIND_ROOT_FOLDER = "3";

   @RBEntry("Folder {0} already exists. Continuing...")
   public static final String FOLDER_EXISTS = "4";

   @RBEntry("Failed to create subfolder {0}")
   public static final String FAILED_SUBFOLDER = "5";

   @RBEntry("Group {0} does not exist.")
   public static final String PRINCIPAL_DOES_NOT_EXIST = "6";

   @RBEntry("Class {0} is not valid for an access control rule.")
   public static final String INVALID_ACL_CLASS = "7";

   @RBEntry("No sponsor found for proposed project: {0}")
   public static final String NO_PROJECT_SPONSOR = "8";

   @RBEntry("Project context is null")
   public static final String NULL_PRJ_CONTAINER = "9";

   @RBEntry("Illegal XML element, expected {0} or {1} found {2}.")
   public static final String ILLEGAL_TAG_CHOICE = "10";

   @RBEntry("Default")
   public static final String DEFAULT_NAME = "11";

   @RBEntry("The seed object must be a <WTPart> or a <WTDocument>")
   public static final String ILLEGAL_RULE_SEED = "12";

   @RBEntry("ProjectContainer {0} has no system domain.")
   public static final String NO_SYSTEM_DOMAIN_FOR_PC = "13";

   @RBEntry("Illegal XML")
   public static final String ILLEGAL_XML = "14";

   @RBEntry("The rule type of the import rule is empty.")
   public static final String NULL_RULE_TYPE = "15";

   @RBEntry("Cannot create a rule-based type with an empty or missing <className> tag.")
   public static final String NO_CLASS = "16";

   @RBEntry("Class not found in the codebase: {0}.")
   public static final String MISSING_CLASS = "17";

   @RBEntry("Bad class name in getObjectFromOid: {0}")
   public static final String BAD_CLASS_NAME = "18";

   @RBEntry("XML parse problem at line: {0}, column: {1}, message: {2}")
   public static final String XML_PARSE_ERROR = "19";

   @RBEntry("Loading {0}")
   public static final String LOAD_TYPE = "20";

   @RBEntry("Loaded {0}")
   public static final String TYPE_LOADED = "21";

   @RBEntry("Loading {0} {1}")
   public static final String LOAD_OBJECT = "22";

   @RBEntry("Loaded object {0} {1}.")
   public static final String OBJECT_LOADED = "23";

   @RBEntry("Workflows and life cycles")
   public static final String WORKFLOWS_LIFECYCLES = "24";

   @RBEntry("Executing rule {0}")
   public static final String EXECUTE_RULE = "25";

   @RBEntry("Executed rule {0}")
   public static final String RULE_EXECUTED = "26";

   @RBEntry("The project import completed successfully.")
   public static final String PROJECT_IMPORT_SUCCEEDED = "27";

   @RBEntry("The organization import succeeded.")
   public static final String ORG_IMPORT_SUCCEEDED = "28";

   @RBEntry("Mapfile: {0} does not exist.")
   public static final String NO_CSV_MAPFILE = "29";

   @RBEntry("Directory: {0} does not exist.")
   public static final String NO_DIRECTORY = "30";

   @RBEntry("Processing file {0}")
   public static final String PROCESSING_FILE = "31";

   @RBEntry("There are no files to process; returning.")
   public static final String NO_FILES_TO_PROCESS = "32";

   @RBEntry("Cannot find the default notebook template.")
   public static final String DEF_NOTEBOOK_TEMPLATE_NOT_FOUND = "33";

   @RBEntry("Discussion forum template {0} not found and no default template exists.")
   public static final String NO_FORUM_TEMPLATE = "34";

   @RBEntry("Rule {0} not found.")
   public static final String RULE_NOT_FOUND = "35";

   @RBEntry("Failed to create an object from rule {0}.")
   public static final String CREATE_FROM_RULE_FAILED = "36";

   @RBEntry("No tag handler for: {0}")
   public static final String NO_HANDLER_CSVTAG = "37";

   @RBEntry("The NmLoader element is empty or its handler class name is blank.")
   public static final String NULL_CSV_CLASS_STRING = "38";

   @RBEntry("The NmLoader element is empty or its handler method name is blank.")
   public static final String NULL_CSV_METHOD_STRING = "39";

   @RBEntry("<groupName> </groupName> cannot be blank")
   public static final String GROUP_CANT_BE_EMPTY = "40";

   @RBEntry("No content file specified")
   public static final String CONTENT_NOT_SPECIFIED = "41";

   @RBEntry("Load conflict. You cannot use a static instance of NMHandler.")
   public static final String NMHANDLER_CANT_BE_STATIC = "42";

   @RBEntry("A domain must be specified for a team.")
   public static final String TEAM_NEEDS_DOMAIN = "43";

   @RBEntry("The <folderPath> element cannot be blank.")
   public static final String FOLDER_PATH_EMPTY = "44";

   @RBEntry("An actor and a role must be specified when defining a RoleActorMap.")
   public static final String MISSING_ROLE_ACTOR = "45";

   @RBEntry("A role and a principal must be specified when defining a RolePrincipalMap.")
   public static final String MISSING_ROLE_PRINCIPAL = "46";

   @RBEntry("In the <Team> element, <domainName> cannot be blank.")
   public static final String TEAM_HAS_NO_DOMAIN = "47";

   @RBEntry("No organization specified.")
   public static final String NO_ORG_SPECIFIED = "48";

   @RBEntry("File list {0}: {1}")
   public static final String FILE_LIST_ITEM = "49";

   @RBEntry("You must specify a set of XML files or a directory containing XML files.")
   public static final String WHERE_IS_MY_XML = "50";

   @RBEntry("Invalid basePath: {0}")
   public static final String INVALID_BASE_PATH = "51";

   @RBEntry("The <typeName> element cannot be blank")
   public static final String TYPE_NAME_EMPTY = "52";

   @RBEntry("The XML file is blank or has no content")
   public static final String XML_EMPTY = "53";

   @RBEntry("Does not contain the <?xml string; this is not an XML file")
   public static final String XML_WITH_NO_XML_PI = "54";

   @RBEntry("The minimal XML file must start with <?xml version=1.0?>")
   public static final String XML_MINIMAL = "55";

   @RBEntry("Error closing the input stream")
   public static final String ERROR_CLOSING_STREAM = "56";

   @RBEntry("A null InputStream was passed to the XML validator")
   public static final String XML_IS_NULL = "57";

   @RBEntry("The InputStream is empty")
   public static final String EMPTY_INPUT_STREAM = "58";

   @RBEntry("Failed to create the document from the template file")
   public static final String FAILED_TEMPLATE_CREATE = "59";

   @RBEntry("Illegal aclState attribute: {0}")
   public static final String ILLEGAL_ACL_STATE_VALUE = "60";

   @RBEntry("There is more than one rule {0} with the name {1} in the database.")
   public static final String TOO_MANY_RULE_WITH_SAME_NAME_AND_TYPE = "61";

   @RBEntry("No metadata imported; try another file.")
   public static final String IMPORT_FILE_NEEDS_XML = "62";

   @RBEntry("Exported {0} of {1} objects")
   public static final String EXPORTED_N_OF_M_OBJECTS = "63";

   @RBEntry("Exporting AdHoc ACLs")
   public static final String EXPORTING_AD_HOCS = "64";

   @RBEntry("Exporting viewables")
   public static final String EXPORTING_VIEWABLES = "65";

   @RBEntry("{0} of {1} objects with viewables were exported as viewables.")
   public static final String EXPORTED_N_OF_M_VIEWABLES = "66";

   @RBEntry("Done exporting AdHoc ACLs")
   public static final String DONE_EXPORTING_AD_HOCS = "67";

   @RBEntry("Illegal document type for exporting a DocumentTemplate")
   public static final String ILLEGAL_DOC_TYPE = "68";

   @RBEntry("Using the document found with name = {0} and number = {1}")
   public static final String RULE_NOT_FOUND_FOR_DOC_TEMPLATE = "69";

   @RBEntry("No ProjectConfig found for the ProjectTemplate import")
   public static final String PROJECT_CONFIG_NOT_AVAILABLE = "70";

   @RBEntry("{0} is not a supported rule type")
   public static final String ILLEGAL_RULE_TYPE = "71";

   @RBEntry("A rule name must contain at least one non-blank character")
   public static final String ILLEGAL_RULE_NAME = "73";

   @RBEntry("No rule {0} is associated with the document template {1} ({2})")
   public static final String NO_TYPE_RULE_FOR_DOC_TEMPLATE = "74";

   @RBEntry("Document templates must be exported as DocumentTemplate, not TemplateDocument")
   public static final String CANT_EXPORT_DOCTEMPLATE_AS_TEMPLATEDOC = "75";

   @RBEntry("Illegal XML: the location tag cannot be blank")
   public static final String ILLEGAL_FOLDERLINK_LOCATION_ENTRY = "76";

   @RBEntry("Illegal XML: the {0} tag must contain a valid url; a URL cannot be constructed from {1}")
   public static final String ILLEGAL_FOLDERLINK_URL_ENTRY = "77";

   @RBEntry("Illegal XML: the tag of FolderLink {0} cannot be blank")
   public static final String ILLEGAL_FOLDERLINK_TAG_ENTRY = "78";

   @RBEntry("Illegal seed object type {0}")
   public static final String ILLEGAL_SEED_OBJECT_TYPE = "79";

   @RBEntry("Illegal ProjectTemplate XML: no template content specified")
   public static final String NO_PROJECT_TEMPLATE_SPEC = "80";

   @RBEntry("Import / export of markups is currently supported only for documents and parts")
   public static final String CAN_ONLY_EXPORT_MARKUP_FOR_DOCS_AND_PARTS = "81";

   @RBEntry("Unsupported markup type {0}")
   public static final String UNSUPPORTED_MARKUP_TYPE = "82";

   @RBEntry("Viewable {0} must have a content item")
   public static final String VIEWABLE_NEEDS_CONTENT = "83";

   @RBEntry("You must have administrator rights to import objects.")
   public static final String IMPORT_NOT_ALLOWED = "84";

   @RBEntry("Warning: user {0} is not in LDAP; the system is assigning the personal resource to {1}; you must reassign or delete the resource")
   public static final String NO_LDAP_ENTRY = "85";

   @RBEntry("The following enumerated type entries contain illegal characters: {0}; see the customizer's guide and fix the XML file")
   public static final String ILLEGAL_CHARACTRERS_IN_ROLE_NAME = "86";

   @RBEntry("Illegal XML element; use one of the values {0} instead of the {1} found.")
   public static final String ILLEGAL_TAG_CHOICES = "87";

   @RBEntry("The value of <containerClassName> in the <ContainerTemplate> XML element cannot be null or a blank string")
   public static final String CONTAINER_CLASS_NAME_NEEDED = "88";

   @RBEntry("There is no class named {0} in the system")
   public static final String CONTAINER_CLASS_NOT_THERE = "89";

   @RBEntry("{0} is not a WTContainer")
   public static final String CONTAINER_CLASS_NAME_NOT_A_WTCONTAINER = "90";

   @RBEntry("Cannot find the team of {0}; contact your administrator.")
   public static final String CTM_OBJECT_HAS_NO_TEAM = "91";

   @RBEntry("Export terminated because the export request would result in no exported objects.")
   public static final String NOTHING_TO_EXPORT = "92";

   @RBEntry("{0} is not an access group, so a policy rule cannot be created")
   public static final String PRINCIPAL_NOT_AN_ACCESS_GROUP = "93";

   @RBEntry("Cannot find domain: {0}; contact your administrator")
   public static final String COULD_NOT_FIND_DOMAIN_FROM_PATH = "94";

   @RBEntry("Cannot find domain {0} under parent domain {1}; contact your administrator")
   public static final String COUND_NOT_FIND_DOMAIN_UNDER_PARENT = "95";

   @RBEntry("A context template must have a name")
   public static final String CONTAINER_TEMPLATE_NEEDS_A_NAME = "96";

   @RBEntry("Illegal XML: tag {0} cannot be blank or contain only white space")
   public static final String XML_VALUE_CANNOT_BE_EMPTY = "97";

   @RBEntry("There must be at least one persistable object in the export list.")
   public static final String EXPORT_LIST_NEEDS_A_PERSISTABLE = "98";

   @RBEntry("The source container reference cannot be null")
   public static final String SRC_CONT_REF_CANT_BE_NULL = "99";

   @RBEntry("The source container must be persistent")
   public static final String SRC_CONT_MUST_BE_PERSISTENT = "100";

   @RBEntry("Tmpfile cannot be null for doExport.")
   public static final String TMPFILE_CANT_BE_NULL = "101";

   @RBEntry("The export generator needs a persistable object; contact your administrator")
   public static final String EXP_GEN_NEEDS_PERSISTABLE = "102";

   @RBEntry("Cannot add a null export generator; contact your administrator")
   public static final String CANT_ADD_NULL_GENERATOR = "103";

   @RBEntry("Illegal context type {0}; policy rules can only be exported for a ContainerTeamManaged context")
   public static final String CAN_ONLY_EXPORT_POLICIES_FOR_CTM = "104";

   @RBEntry("The project has more than one project forum; contact your administrator")
   public static final String TOO_MANY_PROJECT_FORUM_TEMPLATES = "105";

   @RBEntry("Input error: you specified skipXML but passed XML files as command line arguments")
   public static final String SKIP_XML_BUT_ONLY_XML = "106";

   @RBEntry("Input error: skipJars was specified but a jar file was passed on the command line")
   public static final String SKIP_JARS_BUT_ONLY_JAR = "107";

   @RBEntry("Loader method {0}.{1} reported an error")
   public static final String LOADER_METHOD_FAILED_2ARGS = "108";

   @RBEntry("Context template {0} named {1} with locale {2} already exists in context {3}. Use the create template UI to create your template")
   public static final String USE_CREATE_TEMPLATE_UI_INSTEAD_OF_IMPORT = "109";

   @RBEntry("The context template has already been persisted")
   public static final String CONTEXT_TEMPLATE_ALREADY_PERSISTED = "110";

   @RBEntry("Cannot find the organization container for the context: {0}")
   public static final String COULD_NOT_FIND_ORGCONT_FOR_CONTEXT = "111";

   @RBEntry("Unexpected folder type")
   public static final String UNEXPECTED_FOLDER_TYPE = "112";

   @RBEntry("This utility cannot convert an XML file to an XML file")
   public static final String CANT_CONVERT_XML_TO_XML = "113";

   @RBEntry("Note: cannot create folder {0}.\n\nYou do not have permission to create folders in domain {1}; try another domain or ask your administrator to change your permissions.")
   public static final String FAILED_NESTED_FOLDER_DOMAIN_ACCESS = "114";

   @RBEntry("Note: cannot create folder {0}.\n\nThe domain {1} entered is not a subdomain of {2}. Try another domain.")
   public static final String FAILED_NESTED_FOLDER_NOT_SUBDOMAIN = "115";

   @RBEntry("The parent domain name {0} cannot be resolved during import because it is not unique in container {1}.")
   public static final String NON_UNIQUE_DOMAIN_NAME = "116";

   @RBEntry("Shared team {0} exists. Import failed.")
   public static final String FOUND_IDENTICAL_SHAREDTEAM = "117";

   @RBEntry("Before trying to create the container, remove all references to the shared team \"{0}\" from the template. Example element usage: <SharedTeamDef>{0}</SharedTeamDef>, <parentDomain>/Default/{0}</parentDomain>. See the business administrator's guide for how to handle specific cases.")
   public static final String CANT_FIND_THE_REFERENCED_SHAREDTEAM = "118";

   @RBEntry("No shared team is associated with this container. Shared team definitions cannot be imported from the file.")
   public static final String NO_SHAREDTEAM_FOR_CONTAINER = "119";

   @RBEntry("All objects were imported successfully.")
   public static final String ALL_IMPORT_SUCCEEDED = "120";

   @RBEntry("An error occurred; no objects were imported.")
   public static final String IMPORT_NONE_DUE_TO_ERROR = "121";

   @RBEntry("Objects with errors were not imported.")
   public static final String IMPORT_SOME_DUE_TO_ERROR = "122";

   @RBEntry("Exporting CAD documents without associated parts is not supported")
   public static final String CANT_EXPORT_CAD_DOC_STANDALONE = "123";

   @RBEntry("Preference definition {0} not found")
   public static final String PREFERENCE_DEFINITION_NOT_FOUND = "124";

   @RBEntry("The transaction start and end tags do not match; the blocks between the tags wt.load.oneTransactionBlock.tag.start and wt.load.oneTransactionBlock.tag.end are not in effect.")
   public static final String TRANSACTION_TAG_START_END_MISMATCH = "125";

   @RBEntry("The transaction start or end tag is not defined; the blocks between the tags wt.load.oneTransactionBlock.tag.start and wt.load.oneTransactionBlock.tag.end are not in effect.")
   public static final String TRANSACTION_TAG_START_END_UNDEFINED = "126";

   @RBEntry("Load file error. No end tag found for start tag {0}")
   public static final String NO_TRANSACTION_END_TAG = "127";

   @RBEntry("The file given to this operation is not valid.")
   public static final String INVALID_FILE = "128";

   @RBEntry("A profile named {0} already exists. Import failed.")
   public static final String FOUND_IDENTICAL_PROFILE = "129";

   @RBEntry("Cannot create an object initialization rule for type {0}. Container types are not allowed.")
   public static final String CONTAINER_NOT_ALLOWED_FOR_OIR_OBJTYPE = "130";

   @RBEntry("Profile {0} does not exist in the system. Skipping the upgrade.")
   public static final String PROFILE_NOT_EXISTS_SKIP_UPGRADE = "131";
}
