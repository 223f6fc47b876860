package wt.inf.template;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.template.templateResource")
public final class templateResource extends WTListResourceBundle {

    @RBEntry("Cannot import into a container that is not persistent yet.")
    public static final String CANT_IMPORT_INTO_UNPERSISTED_CONTAINER = "10";

    @RBEntry("{0} is not a subclass of {1}")
    public static final String UNSUPPORTED_TEMPLATE_TYPE = "20";

    @RBEntry("Cannot operate on a null container template")
    public static final String CONTAINER_TEMPLATE_CANNOT_BE_NULL = "30";

    @RBEntry("A template is already assigned to the container {0}")
    public static final String CONTAINER_ALREADY_HAS_A_TEMPLATE = "40";

    @RBEntry("The template {0} is used by the container {1} and cannot be deleted.")
    public static final String TEMPLATE_IN_USE = "50";

    @RBEntry("There is more than one latest iteration; contact your administrator")
    public static final String MORE_THAN_ONE_LATEST = "60";

    @RBEntry("Cannot get a template from a null definition")
    public static final String CANT_GET_TEMPLATE_FROM_NULL_DEFN = "70";

    @RBEntry("Illegal definition class: {0}")
    public static final String ILLEGAL_DEFN_CLASS = "80";

    @RBEntry("A non-null template reference is required")
    public static final String CANT_TAKE_NULL_TEMPLATE_REF = "90";

    @RBEntry("Cannot upload a null request")
    public static final String CANT_UPLOAD_NULL_BUSINESS_REQUEST = "100";

    @RBEntry("The template already has business xml; use updateBusinessXML to merge the XML.")
    public static final String THIS_METHOD_WONT_CLOBBER_EXISTING_XML = "110";

    @RBEntry("{0} is already persistent and cannot be created again")
    public static final String TEMPLATE_ALREADY_PERSISTED = "120";

    @RBEntry("The template reference holds a null template instance")
    public static final String NULL_TEMPLATE_NON_NULL_TEMPLATE_REF = "130";

    @RBEntry("The template name cannot be null")
    public static final String NAME_CANNOT_BE_NULL = "140";

    @RBEntry("The target container class cannot be null")
    public static final String TARGET_CONTAINER_CLASS_CANNOT_BE_NULL = "150";

    @RBEntry("More than one template named {0} with container class {1} was found in the container {2}; contact your administrator")
    public static final String TOO_MANY_TEMPLATES_OF_NAME_AND_CONTCLASS_IN_CONTAINER_CONTACT_ADMIN = "160";

    @RBEntry("No template is found for a null class object")
    public static final String CANNOT_FIND_TEMPLATE_WITHOUT_TARGET_CLASS = "170";

    @RBEntry("Cannot get a template from a null definition")
    public static final String CANNOT_GET_TEMPLATE_FROM_NULL_DEFINITION = "180";

    @RBEntry("Unknown container definition class: {0}")
    public static final String UNSUPPORTED_TYPE_OF_DEFINITION = "190";

    @RBEntry("Illegal system xml category: {0}")
    public static final String ILLEGAL_SYSTEM_XML_CATEGORY = "200";

    @RBEntry("{0} is not a subclass of {1}")
    public static final String CONTAINER_CLASS_NOT_A_VALID_CONTAINER = "210";

    @RBEntry("{0} is not in the codebase")
    public static final String CLASS_NOT_IN_CODEBASE = "220";

    @RBEntry("Merging a lookupspec and a queryspec is not supported")
    public static final String MERGE_OF_QUERYSPEC_NOT_SUPPORTED = "230";

    @RBEntry("Illegal business request; an encoding must be given")
    public static final String XML_REQUEST_NEEDS_ENCODING = "240";

    @RBEntry("BUSINESS_JAR is not an ApplicationData object; contact your administrator")
    public static final String BUSSINESS_JAR_NOT_APP_DATA = "250";

    @RBEntry("{0} is not in the codebase; contact your administrator")
    public static final String DTD_NOT_FOUND = "260";

    @RBEntry("Business XML of the template {0}")
    public static final String BUSS_JAR_CONTENT_DESCR = "270";

    @RBEntry("Business jar added")
    public static final String BUSS_JAR_CHECKIN_COMMENT = "280";

    @RBEntry("The class name of the WTContainer is a required attribute of a context template")
    public static final String CONTAINER_CLASSNAME_CANNOTBENULL = "290";

    @RBEntry("Templates cannot be physically deleted.")
    public static final String TEMPLATES_CANT_BE_PHYSICALLY_DELETED = "300";

    @RBEntry("The parent container cannot be null")
    public static final String PARENT_CONTAINER_CANNOT_BE_NULL = "310";

    @RBEntry("A container reference points to a null container; contact your administrator")
    public static final String NON_NULL_CONT_REF_POINTING_TO_A_NULL_CONTAINER = "320";

    @RBEntry("A non-persistent container was found; contact your administrator")
    public static final String NON_PERSISTENT_CONTAINER = "330";

    @RBEntry("The template locale cannot be null")
    public static final String LOCALE_CANNOT_BE_NULL = "340";

    @RBEntry("The master has no iterations")
    public static final String MASTER_HAS_NO_ITERATIONS = "350";

    @RBEntry("A non-working copy of a checked out template cannot be updated")
    public static final String NON_WORKING_COPY_CANNOT_BE_UPDATED = "360";

    @RBEntry("Cannot operate on a null container reference")
    public static final String CONTAINER_REF_CANNOT_BE_NULL = "370";

    @RBEntry("No generator was found for the context class {0}; contact your administrator")
    public static final String UNABLE_TO_FIND_TEMPLATE_GENERATOR = "390";

    @RBEntry("No copier was found for the context class {0}; contact your administrator")
    public static final String UNABLE_TO_FIND_CONTAINER_COPIER = "400";

    @RBEntry("No default values applier was found for the context class {0}; contact your administrator")
    public static final String UNABLE_TO_FIND_VALUES_DELEGATE = "410";

    @RBEntry("No template request factory was found for the context class {0}; contact your administrator")
    public static final String UNABLE_FIND_TEMPLATE_REQUEST_FACTORY = "420";

    @RBEntry("No template request processor factory was found for the context class {0}; contact your administrator")
    public static final String UNABLE_TO_FIND_TMPL_REQ_PROCESSOR_FACTORY = "430";

    @RBEntry("The context name {0} cannot be used for a context copy. A context name cannot contain these characters: {1}")
    public static final String INVALID_CHARACTERS_IN_CONTEXT_COPY_NAME = "440";

    @RBEntry("The XML cannot be replaced before the template is checked out ")
    public static final String TEMPLATE_NEEDS_2_B_CHKED_OUT_TO_RPLC_XML = "450";

    @RBEntry("An illegal file was passed when loading a container template; an XML file of doctype NMLoader tagged csvCreateContainerTemplate is required")
    public static final String ILLEGAL_LOAD_FILE = "460";

    @RBEntry("{0}.zip")
    public static final String BUSINESS_JAR_DOWNLOAD_NAME = "470";

    @RBEntry("The template uses {0} instead of: {1}")
    public static final String INCORRECT_DTD_VALIDATION_MESSAGE = "480";

    @RBEntry("File not found: {0}")
    public static final String FILE_NOT_FOUND_MESSAGE = "490";
}
