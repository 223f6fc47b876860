package wt.epm.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.util.EPMResource")
public final class EPMResource extends WTListResourceBundle
{
    @RBEntry("{0} objects cannot be modified or deleted directly.")
    public static final String HOLDER_SUPPORTING_DATA_NOT_MODIFIABLE = "18";

    @RBEntry("Cannot build {0} from {1}: the original of the working copy {1} is in a personal cabinet.")
    public static final String BUILD_SOURCE_IN_PERSONAL_CABINET = "25";

    @RBEntry("Cannot build {0} from {1}: {1} is a working copy in a personal cabinet and already a build source of {0}.")
    public static final String BUILD_SOURCE_ALREADY_BUILT = "26";

    @RBEntry("{0} must be in a personal cabinet because its generic {1} is in one.")
    public static final String INSTANCE_NOT_WITH_GENERIC_IN_PERSONAL_CABINET = "31";

    @RBEntry("Folder {0} cannot be deleted: it is the folder of workspace {1}.")
    public static final String CANNOT_DELETE_WORKSPACE_FOLDER = "32";

    @RBEntry("The {0} argument must not be null.")
    public static final String NULL_ARGUMENT = "39";

    @RBEntry("The number of occurrences would exceed the quantity {0}.")
    public static final String OCCURRENCES_EXCEED_QUANTITY = "50";

    @RBEntry("{0} occurrences cannot be created for a quantity of {1}.")
    public static final String OCCURRENCE_COUNT_EXCEEDS_QUANTITY = "51";

    @RBEntry("The placeholder flag of {0} cannot be changed once it is stored.")
    public static final String PLACEHOLDER_NOT_CHANGEABLE = "86";

    @RBEntry("A {0} link cannot be created between an object in {1} and an object in {2}.")
    public static final String LINK_ACROSS_CONTAINERS = "98";

    @RBEntry("{0} links cannot be copied this way.")
    public static final String COPY_RELATIONSHIP_NOT_SUPPORTED = "101";

    @RBEntry("The authoring application version {0} does not belong to the authoring application {1}.")
    public static final String AUTHORING_APP_VERSION_MISMATCH = "124";

    @RBEntry("Objects of this class are not allowed in a workspace.")
    public static final String CLASS_NOT_ALLOWED_IN_WORKSPACE = "136";

    @RBEntry("{0} cannot be deleted because it is used by {1}.")
    public static final String USED_BY_MEMBER_LINKS = "146";

    @RBEntry("The build could not be performed because of the following conflicts.")
    public static final String BUILD_CONFLICTS = "158";

    @RBEntry("A new version of {0} cannot be created because it is in a project.")
    public static final String FAMILY_TABLE_IN_PROJECT = "176";

    @RBEntry("A {0} link cannot join an object of organization {1} to an object of organization {2}.")
    public static final String LINK_ACROSS_ORGANIZATIONS = "197";

    @RBEntry("{0} cannot be added to workspace {1}: the workspace belongs to organization {2} and the object to organization {3}.")
    public static final String WORKSPACE_ORGANIZATION_MISMATCH = "199";

    @RBEntry("The CAD name of {0} is already used in {1}.")
    public static final String CAD_NAME_NOT_UNIQUE = "201";

    @RBEntry("The CAD name uniqueness option \"{0}\" is not valid; use \"{1}\" or \"{2}\".")
    public static final String INVALID_UNIQUENESS_OPTION = "202";

    @RBEntry("The default soft type {0} of CAD documents was not found.")
    public static final String DEFAULT_DOCUMENT_TYPE_NOT_FOUND = "205";

    @RBEntry("Cannot undo the checkout: {0} is not the latest iteration and was built into {1}, which is checked out.")
    public static final String UNDO_CHECKOUT_BUILD_SOURCE = "215";

    @RBEntry("Annotation \"{0}\" cannot be applied to {1}: its source or target interface could not be found.")
    public static final String ANNOTATION_INTERFACE_NOT_FOUND = "220";

    @RBEntry("The following objects have no structure annotations: {0}")
    public static final String OBJECTS_WITHOUT_ANNOTATIONS = "221";

    @RBEntry("Annotation \"{0}\" cannot be added to {1} because it is already stored; change its annotation instead.")
    public static final String ANNOTATABLE_ALREADY_PERSISTED = "222";

    @RBEntry("{0} has no column named {1}.")
    public static final String FAMILY_TABLE_COLUMN_NOT_FOUND = "232";

    @RBEntry("Workspace {0} uses family table {1}, which is not compatible with family table {2} of {3}.")
    public static final String INCOMPATIBLE_FAMILY_TABLE_IN_WORKSPACE = "235";

    @RBEntry("The following documents cannot be archived because they belong to the latest family table.")
    public static final String ARCHIVE_FAMILY_TABLE_MEMBERS = "238";

    @RBEntry("{0} belongs to the latest family table.")
    public static final String FAMILY_TABLE_MEMBER = "239";

    @RBEntry("The iteration {0} was not found; its object is not restored in the workspace.")
    public static final String RESTORE_ITERATION_NOT_FOUND = "250";

    @RBEntry("The object of {0} was not found; it is not restored in the workspace.")
    public static final String RESTORE_MASTER_NOT_FOUND = "251";

    @RBEntry("{0} is not compatible with the workspace being restored.")
    public static final String RESTORE_INCOMPATIBLE_DOCUMENT = "252";

    @RBEntry("Checkouts of the following objects were undone to restore the workspace.")
    public static final String RESTORE_CHECKOUTS_UNDONE = "253";

    @RBEntry("The structure annotations could not be created.")
    public static final String CREATE_ANNOTATIONS_FAILED = "268";

    @RBEntry("No type definition exists for {0}.")
    public static final String NO_TYPE_DEFINITION = "273";

    @RBEntry("The type definition {0} is checked out.")
    public static final String TYPE_DEFINITION_CHECKED_OUT = "274";

    @RBEntry("The attributes were created.")
    public static final String ATTRIBUTES_CREATED = "275";

    @RBEntry("The attributes already exist; nothing was changed.")
    public static final String ATTRIBUTES_EXIST = "276";

    @RBEntry("Two definition rules have the same order.")
    public static final String DUPLICATE_RULE_ORDER = "280";

    @RBEntry("You do not have read access to the following build targets: {0}")
    public static final String BUILD_TARGETS_NOT_READABLE = "287";

    @RBEntry("Annotation \"{0}\" is not supported.")
    public static final String ANNOTATION_NOT_SUPPORTED = "301";

    @RBEntry("Annotation \"{0}\" cannot be applied to a stored link that is neither annotated nor suppressed.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_PERSISTENT_LINK = "302";

    @RBEntry("Annotation \"{0}\" cannot be applied to a link that is not stored.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_NEW_LINK = "303";

    @RBEntry("Annotation \"{0}\" cannot be applied to a suppressed link.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_SUPPRESSED_LINK = "304";

    @RBEntry("{0} cannot be replaced: its use in the parent is annotated.")
    public static final String REPLACE_ANNOTATED_MEMBER = "308";

    @RBEntry("The family table is not complete.")
    public static final String FAMILY_TABLE_INCOMPLETE = "310";

    @RBEntry("The replacement does not match the other instances of the family table of {0}.")
    public static final String REPLACE_FAMILY_TABLE_MISMATCH = "311";

    @RBEntry("Annotation \"{0}\" cannot be applied to a link that is not annotated.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_UNANNOTATED_LINK = "312";

    @RBEntry("The annotation to change is not an annotation of {0}.")
    public static final String ANNOTATION_NOT_ON_ANNOTATABLE = "315";

    @RBEntry("The annotation of {0} can only be changed to an add annotation.")
    public static final String ANNOTATION_CHANGE_NOT_ALLOWED = "316";

    @RBEntry("The structure annotations could not be changed.")
    public static final String CHANGE_ANNOTATIONS_FAILED = "317";

    @RBEntry("A result rule cannot refer to a component that has not been saved.")
    public static final String RULE_ON_TEMPORARY_COMPONENT = "320";

    @RBEntry("Workspace {0} cannot hold more than {1} objects.")
    public static final String WORKSPACE_SIZE_EXCEEDED = "330";

    @RBEntry("The following representations have no definition rules: {0}")
    public static final String REPRESENTATIONS_WITHOUT_RULES = "331";

    @RBEntry("A link that is already annotated cannot be annotated again.")
    public static final String LINK_ALREADY_ANNOTATED = "355";

    @RBEntry("The path {0} of {1} could not be found in the source assembly.")
    public static final String SOURCE_PATH_NOT_FOUND = "356";

    @RBEntry("The family table validation found errors.")
    public static final String FAMILY_TABLE_VALIDATION_FAILED = "364";

    @RBEntry("Attribute {0} is not defined for the type of the object.")
    public static final String ATTRIBUTE_NOT_IN_TYPE = "177";

    @RBEntry("Attribute {0} is a column of the family table and cannot be cleared on the generic.")
    public static final String FAMILY_TABLE_ATTRIBUTE_NOT_CLEARED = "178";

    @RBEntry("Attribute {0} of {1} is not inherited from the family table and cannot be changed on the instance.")
    public static final String FAMILY_TABLE_ATTRIBUTE_NOT_EDITABLE = "179";

    @RBEntry("Attribute {0} of {1} has more than one value.")
    public static final String ATTRIBUTE_HAS_SEVERAL_VALUES = "180";

    @RBEntry("A value of type {0} does not fit attribute {1}, whose values are of type {2}.")
    public static final String ATTRIBUTE_VALUE_TYPE_MISMATCH = "181";

    @RBEntry("A definition rule has no representation.")
    public static final String RULE_WITHOUT_REPRESENTATION = "366";

    @RBEntry("No as-stored configuration was found for: {0}")
    public static final String NO_AS_STORED_CONFIGURATION = "374";

    @RBEntry("Object {0} cannot be in family tables of two masters: {1} and {2}.")
    public static final String MEMBER_OF_TWO_FAMILY_TABLE_MASTERS = "60";

    @RBEntry("Instance {0} cannot leave the personal cabinet that its generic {1} is in.")
    public static final String INSTANCE_LEAVES_GENERIC_PERSONAL_CABINET = "64";

    @RBEntry("Object {0} is already a member of family table {1}.")
    public static final String DUPLICATE_FAMILY_TABLE_MEMBER = "79";

    @RBEntry("{0} cannot leave its family table: other instances have it as their generic.")
    public static final String NESTED_GENERIC_HAS_INSTANCES = "271";

    @RBEntry("{0} is not a top generic: only a top generic takes a family table column.")
    public static final String NOT_TOP_GENERIC = "277";

    @RBEntry("These top generics cannot be modified.")
    public static final String TOP_GENERICS_NOT_MODIFIABLE = "278";

    @RBEntry("A family table can only be abandoned together with all of its members.")
    public static final String FAMILY_MEMBERS_NOT_ABANDONED = "370";

    @RBEntry("Workspace {0} is not associated with a client cache.")
    public static final String NO_CLIENT_CACHE = "394";

    @RBEntry("{0}{1} objects cannot be added to a workspace.")
    public static final String NOT_WORKSPACE_MEMBER_TYPE = "1";

    @RBEntry("{0} has a temporary number and cannot be checked in.")
    public static final String TEMPORARY_NUMBER_ON_CHECKIN = "375";

    @RBEntry("Objects shared to this project cannot be checked out privately.")
    public static final String SHARED_OBJECTS_NOT_PRIVATELY_CHECKED_OUT = "377";

    @RBEntry("Derived documents cannot be checked out privately.")
    public static final String DERIVED_NOT_PRIVATELY_CHECKED_OUT = "378";

    @RBEntry("Derived documents cannot be converted to a private checkout.")
    public static final String DERIVED_NOT_CONVERTED_TO_PRIVATE = "379";

    @RBEntry("The file name {0} is also used in your workspace {1}.")
    public static final String DUPLICATE_CADNAME_IN_OWN_WORKSPACE = "382";

    @RBEntry("The file name {0} is also used in workspace {1} of {2}.")
    public static final String DUPLICATE_CADNAME_IN_OTHER_WORKSPACE = "383";

    @RBEntry("The file name {0} is also used in a workspace you cannot access.")
    public static final String DUPLICATE_CADNAME_IN_HIDDEN_WORKSPACE = "384";

    @RBEntry("The file name {0} is already used in {1}, folder {2}.")
    public static final String DUPLICATE_CADNAME_IN_CONTEXT = "385";

    @RBEntry("The file name {0} is already used by a document you cannot access.")
    public static final String DUPLICATE_CADNAME_HIDDEN = "386";

    @RBEntry("{0} give more than one value of the attribute that sets the {1}.")
    public static final String MULTIPLE_FIND_NUMBER_VALUES = "387";

    @RBEntry("{0} give more than one value of the attribute that sets the {1}.")
    public static final String MULTIPLE_LINE_NUMBER_VALUES = "388";

    @RBEntry("The find numbers and line numbers of the built part usages cannot be set from the CAD structure.")
    public static final String FIND_AND_LINE_NUMBERS_NOT_BUILT = "389";

    @RBEntry("Attribute {0} holds values of type {1}, which cannot set the {2}.")
    public static final String FIND_NUMBER_TYPE_NOT_SUPPORTED = "390";

    @RBEntry("Attribute {0} holds values of type {1}, which cannot set the {2}.")
    public static final String LINE_NUMBER_TYPE_NOT_SUPPORTED = "391";

    @RBEntry("Only parts and CAD documents can be revised together.")
    public static final String REVISE_NOT_PART_OR_CAD_DOCUMENT = "122";

    @RBEntry("{0} is checked out; check it in before revising it.")
    public static final String REVISE_CHECKED_OUT = "43";

    @RBEntry("No new CAD name is given for {0}.")
    public static final String NO_NEW_CADNAME = "53";

    @RBEntry("The CAD name of {0} cannot be changed: it is checked out by {1}.")
    public static final String CADNAME_CHANGE_CHECKED_OUT = "82";

    @RBEntry("You may not change the identity of every version of these CAD documents.")
    public static final String CADNAME_CHANGE_NOT_AUTHORIZED = "144";

    @RBEntry("{0} belongs to the application {1}: \"{2}\" is not allowed from the application {3}.")
    public static final String OPERATION_VETOED_BY_OWNER_APPLICATION = "395";

    @RBEntry("{0}")
    public static final String MESSAGE_TEXT = "396";

    @RBEntry("Only CAD documents can own an as-stored configuration.")
    public static final String AS_STORED_OWNER_NOT_CAD_DOCUMENT = "89";

    @RBEntry("Only CAD documents and documents can be members of an as-stored configuration.")
    public static final String AS_STORED_MEMBER_NOT_DOCUMENT = "90";

    @RBEntry("A working copy cannot be in an as-stored configuration.")
    public static final String AS_STORED_WORKING_COPY = "91";

    @RBEntry("The as-stored configuration cannot be deleted: a CAD document that owns it cannot be modified.")
    public static final String AS_STORED_OWNER_NOT_MODIFIABLE = "92";

    @RBEntry("An as-stored configuration cannot hold two iterations of one master.")
    public static final String AS_STORED_MASTER_TWICE = "94";

    @RBEntry("A CAD document that owns an as-stored configuration cannot own another one.")
    public static final String AS_STORED_OWNER_ALREADY_OWNS = "95";

    @RBEntry("{0} cannot be moved: its build source {1} is in a personal cabinet.")
    public static final String BUILD_TARGET_SOURCE_IN_PERSONAL_CABINET = "24";

    @RBEntry("{0} cannot have both an effectivity and a build rule.")
    public static final String EFFECTIVITY_BUILD_RULE_CONFLICT = "40";

    @RBEntry("The build target in {0} cannot be revised: its revised build source is in the personal cabinet folder {1}.")
    public static final String REVISED_SOURCE_IN_PERSONAL_CABINET = "119";

    @RBEntry("The objects cannot be moved.")
    public static final String MOVE_FAILED = "157";

    @RBEntry("{0} must be revised together with the derived representations they built.")
    public static final String DERIVED_REPRESENTATIONS_NOT_REVISED = "231";

    @RBEntry("{0} cannot be deleted: other objects depend on them.")
    public static final String DELETED_OBJECTS_HAVE_DEPENDENTS = "309";

    @RBEntry("The derived representations {1} cannot be deleted while {0}, built by the same rule, remain.")
    public static final String PARTIAL_DERIVED_REPRESENTATION_DELETE = "358";

    @RBEntry("{0} cannot be deleted: they are the latest iterations built from a CAD document.")
    public static final String LATEST_BUILT_PARTS_DELETED = "362";

    @RBEntry("{0} cannot be deleted: build rules refer to them.")
    public static final String MODEL_ITEM_MASTERS_IN_BUILD_RULES = "363";
}
