package wt.inf.container;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.container.containerResource")
public final class containerResource extends WTListResourceBundle {

    @RBEntry("Operation \"{0}\" failed.")
    public static final String OPERATION_FAILED = "0";

    @RBEntry("Can't delete container \"{0}\".")
    public static final String CANT_DELETE_CONTAINER = "1";

    @RBEntry("\"{0}\" can't be contained within \"{1}\".")
    public static final String CONTAINED_IN_CONTAINER = "2";

    @RBEntry("\"{0}\" is not defined as a container class.")
    public static final String NOT_CONTAINER_CLASS = "3";

    @RBEntry("The mandatory system container \"{0}\" could not be found.  This can be tolerated during installation.")
    public static final String CANT_FIND_SYSTEM_CONTAINER = "4";

    @RBEntry("The system is corrupted: more than one system container of type: \"{0}\" has been defined.")
    public static final String MULTIPLE_SYSTEM_CONTAINERS = "5";

    @RBEntry("Couldn't initialise any \"{0}\" containers.")
    public static final String NO_INIT_CONTAINER = "6";

    @RBEntry("There were no containers in the query specification.")
    public static final String NO_CONTAINERS_QS = "7";

    @RBEntry("WARNING:  This is a group created for the Windchill system.  Modifying or deleting it may have unpredictable results in Windchill.")
    public static final String DO_NOT_MODIFY = "8";

    @RBEntry("For container \"{0}\", the domain \"{1}\" was not a valid public parent domain.")
    public static final String BAD_PUBLIC_PARENT = "9";

    @RBEntry("While changing the public parent domain of container \"{0}\" to the domain \"{1}\" an error occured.")
    public static final String COULD_NOT_CHANGE_PUBLIC_PARENT = "10";

    @RBEntry("For container \"{0}\", containers of type \"{1}\" do not support base domains.")
    public static final String UNSUPPORTED_BASE_DOMAIN_CONTAINER = "11";

    @RBEntry("For container \"{0}\", containers of type \"{1}\" returned the wrong number of base domains.  The number of base domains should be exactly 1, but the actual number was \"{2}\".")
    public static final String UNEXPECTED_NUMBER_OF_BASE_DOMAINS = "12";

    @RBEntry("Could not find a container at path: \"{0}\".")
    public static final String NO_CONTAINER_FOR_PATH = "13";

    @RBEntry("Could not find container path \"{0}\" because container class \"{1}\" could not be found.")
    public static final String CANT_FIND_CONTAINER_CLASS = "14";

    @RBEntry("More than one container matched the container path: \"{0}\". Please call your administrator.")
    public static final String NO_UNIQUE_CONTAINER_FOR_PATH = "15";

    @RBEntry("Only persistent containers may be updated using WTContainerService.changePublicParentDomain. Use WTContainer.setPublicParentDomain to set the property on a new instance.")
    public static final String CHANGE_PUBLIC_PARENT_PERSISTENT_ONLY = "16";

    @RBEntry("WTContainerService.makePrivate only operates on persisted containers.")
    public static final String MAKE_PRIVATE_PERSISTENT_ONLY = "17";

    @RBEntry("WTContainerService.makePublic only operates on persisted containers.")
    public static final String MAKE_PUBLIC_PERSISTENT_ONLY = "18";

    @RBEntry("Could not make container \"{0}\" public.")
    public static final String COULD_NOT_MAKE_PUBLIC = "19";

    @RBEntry("Could not make container \"{0}\" private.")
    public static final String COULD_NOT_MAKE_PRIVATE = "20";

    @RBEntry("WTContainerService.makePrivate not supported for these type of Containers: \"{0}\"")
    public static final String MAKE_PRIVATE_UNSUPPORTED = "21";

    @RBEntry("You cannot use WTContainerHelper.setContainer to change the container for a persistent object.  You tried to set the container for contained object \"{0}\" to be \"{1}\".")
    public static final String SET_CONTAINER_UNPERSISTED_ONLY = "22";

    @RBEntry("You cannot use WTContainerHelper.setPrivateAccess to change the privateAccess attribute of a persistent container.  You tried to set the privateAccess attribute of container \"{0}\" to \"{1}\".")
    public static final String SET_PRIVATE_ACCESS_UNPERSISTED_ONLY = "23";

    @RBEntry("You cannot use WTContainerHelper.setPublicParentDomain to change the publicParentDomain attribute of a persistent container.  You tried to set the public domain of container \"{0}\" to be \"{1}\".")
    public static final String SET_PUBLIC_PARENT_UNPERSISTED_ONLY = "24";

    @RBEntry("Could not find any containers that met the search criteria.")
    public static final String NO_CONTAINERS_FOUND = "25";

    @RBEntry("Could not find a Classic context with path: \"{0}\".")
    public static final String CLASSIC_CONTAINER_NOT_FOUND = "26";

    @RBEntry("Cannot mark for delete container object of type \"{0}\".")
    public static final String CANNOT_M4D_CONTAINER = "27";

    @RBEntry("Marking \"{0}\" for delete failed because there were problems removing some content before marking the container for delete.  The system message is: \"{1}\".")
    public static final String M4D_FAILED = "28";

    @RBEntry("Marking \"{0}\" for delete failed because there were problems removing some content before marking the container for delete.  The system message is: \"{1}\".  What's more, a problem also cause that the container can't be recovered. The system message is: \"{2}\".")
    public static final String M4D_AND_ROLLBACK_FAILED = "29";

    @RBEntry("Subject of the message (failed marking for delete) to be displayed in UI when operaion fails.")
    public static final String M4D_FAILED_SUBJECT = "30";

    @RBEntry("Restoring \"{0}\" failed because there were problems restore some content after recovering the container.  The system message is: \"{1}\".")
    public static final String RESTORE_FAILED = "31";

    @RBEntry("Restoring \"{0}\" failed because there were problems restore some content after recovering the container.  The system message is: \"{1}\".  What's more, a problem also cause that the container can't be rolled back. The system message is: \"{2}\".")
    public static final String RESTORE_AND_ROLLBACK_FAILED = "32";

    @RBEntry("Subject of the message (restore failed) to be displayed in UI when operaion fails.")
    public static final String RESTORE_FAILED_SUBJECT = "33";

    @RBEntry("Empty container operation failed because there were problems removing some content before the container can be empty.  The system message is: \"{1}\".")
    public static final String EMPTY_FAILED = "34";

    @RBEntry("Empty container operation failed because there were problems removing some content before the container can be empty.  The system message is: \"{1}\".  What's more, a problem also cause that the container can't be rolled back. The system message is: \"{2}\".")
    public static final String EMPTY_AND_ROLLBACK_FAILED = "35";

    @RBEntry("Subject of the message (empty operation failed) to be displayed in UI when operaion fails.")
    public static final String EMPTY_FAILED_SUBJECT = "36";

    @RBEntry("Display name of the default public domain.")
    public static final String DEFAULT_PUBLIC_DOMAIN_DISPLAY = "37";

    @RBEntry("Domain \"{0}\" is not a public domain.")
    public static final String NOT_A_PUBLIC_DOMAIN = "38";

    @RBEntry("Not able to create the CreatorsLink  \"{0}\" because is not an instance of a WTContainer.")
    public static final String BAD_CREATORS_CLASS = "39";

    @RBEntry("Cannot find container class: \"{0}\", please call your administrator.")
    public static final String CANT_FIND_CREATORS_CLASS = "40";

    @RBEntry("Cannot find container class: \"{0}\" in path: \"{1}\".")
    public static final String CANT_FIND_CONTAINER_CLASS_IN_PATH = "41";

    @RBEntry("Unable to parse path: \"{0}\".")
    public static final String CANT_PARSE_PATH = "42";

    @RBEntry("Invalid domain: \"{0}\".  Domains must have a single parent, either a Windchill PDM context, the default organization context, or an exchange context.")
    public static final String BAD_PARENT_DOMAIN_CLASSIC = "43";

    @RBEntry("Invalid domain: \"{0}\".  Domains must have a single parent, either in the parent context or as the direct parent domain of the parent context.")
    public static final String BAD_PARENT_DOMAIN = "44";

    @RBEntry("Invalid domain: \"{0}\".  Domain paths must be unique for a domain context.")
    public static final String DOMAIN_PATH_NOT_UNIQUE = "45";

    @RBEntry("Application error: containers can only be created using the WTContainerService.create api.  Container \"{0}\" was not created with that api.")
    public static final String MUST_USE_CREATORS_TO_CREATE_A_CONTAINER = "46";

    @RBEntry("Only organization members of a master project can SaveAs a project as a new project. You can export your project as a template or a project file, then import the saved project information from your file system into a project shell created in your own organization.")
    public static final String NO_CREATE_ACCESS_FOR_CONTAINER = "47";

    @RBEntry("User \"{1}\" cannot create container of type \"{0}\" because the parent organization \"{2}\" for the container is not a subscriber.")
    public static final String NO_CREATE_FOR_NONSUBSCRIBING_ORG = "48";

    @RBEntry("Name of the exchange container.")
    public static final String EXCHANGE_IDENTITY = "49";

    @RBEntry("Description of the exchange container.")
    public static final String EXCHANGE_CONTAINER_DESCRIPTION = "50";

    @RBEntry("PDM")
    public static final String CLASSIC_CONTAINER_NAME = "51";

    @RBEntry("The business data context of the PDM installation.")
    public static final String CLASSIC_CONTAINER_DESCRIPTION = "52";

    @RBEntry("Plain description text for the site organization context. It takes no arguments.")
    public static final String SITE_ORG_CONTAINER_DESCRIPTION = "53";

    @RBEntry("A fixed label with no placeholders.")
    public static final String SECURED_INFORMATION = "54";

    @RBEntry("This message takes three arguments: {0} is the context, {1} the organization and {2} the properties file. A translation may move them within the sentence, but callers bind them by index, so their meanings must not be swapped.")
    public static final String INTERNET_DOMAIN_REQUIRED = "55";

    @RBEntry("{0} is filled with the organization whose members are the domain's participants.")
    public static final String ORG_DOMAIN_DESCRIPTION = "56";

    @RBEntry("{0} is the persistent context that was passed where only an unpersisted one is accepted. This is the counterpart of the next message, which covers the opposite case.")
    public static final String SET_RESTRICTED_SEARCH_SCOPE_UNPERSISTED_ONLY = "57";

    @RBEntry("{0} is the unpersisted context that was passed where only a persisted one is accepted.")
    public static final String CHANGE_RESTRICTED_SEARCH_SCOPE_PERSISTED_ONLY = "58";

    @RBEntry("{0} is the organization and {1} the rejected new value of the field.")
    public static final String ONLY_SITE_ADMIN_CAN_CHANGE_RESTRICTED_SEARCH_SCOPE = "59";

    @RBEntry("{0} is the organization and {1} the organization context that blocks its deletion.")
    public static final String CANT_DELETE_ORG_WITH_CONTAINER = "60";

    @RBEntry("The arguments appear in reverse order in the sentence: {1} is the parent context and {0} the container type, matching how callers pass them.")
    public static final String CREATORS_GROUP_DESCRIPTION = "61";

    @RBEntry("The embedded newline, tab and run of spaces are part of the displayed message and align the context and distinguished-name lines; the arguments stay in order, with {0} as the context and {1} as the distinguished name.")
    public static final String UNABLE_TO_CHANGE_CONTAINER_IDENTITY = "62";

    @RBEntry("Same layout as the message above. The newline and spaces set the line breaks of the display, with {0} as the context and {1} as the distinguished name.")
    public static final String UNABLE_TO_CHANGE_ORG_IDENTITY = "63";

    @RBEntry("The messages prefixed \"Windchill On-Demand\" take no arguments. Their text is shown exactly as written.")
    public static final String WOD_NO_ORG_FOR_LOCAL_SEARCH = "64";

    @RBEntry("A fixed text with no arguments.")
    public static final String WOD_INVALID_ORG_FOR_LOCAL_SEARCH = "65";

    @RBEntry("A fixed text with no arguments.")
    public static final String WOD_NOT_CONTAINER_REF = "66";

    @RBEntry("A fixed text with no arguments.")
    public static final String WOD_NO_ORG_FOR_USER = "67";

    @RBEntry("A fixed text with no arguments.")
    public static final String WOD_MULTIPLE_ORG_USER = "68";

    @RBEntry("A fixed text with no arguments.")
    public static final String ERROR_NO_LIBRARYS_NO_CREATE = "69";

    @RBEntry("A fixed text with no arguments.")
    public static final String ERROR_NO_PRODUCTS_NO_CREATE = "70";

    @RBEntry("A fixed text with no arguments.")
    public static final String WOD_SUPPLIER_NOT_INVITED = "71";

    @RBEntry("The key values jump from \"71\" to \"80\". Keys are looked up by their string value, not by position, so the gap has no effect. New entries must use a value not already taken in this class.")
    public static final String ERROR_NO_PROJECTS_NO_CREATE = "80";

    @RBEntry("A fixed text with no arguments. Its key value follows on from \"80\" above.")
    public static final String ERROR_NO_PROGRAMS_NO_CREATE = "81";

    @RBEntry("{0} is the session principal that was refused.")
    public static final String ORG_SYNCH_ADMIN_REQUIRED = "82";

    @RBEntry("{0} is the requested name and {1} the offending character.")
    public static final String INVALID_CHAR_IN_NAME = "83";

    @RBEntry("A fixed text with no arguments.")
    public static final String CANNOT_DELETE_PROD_LIB = "84";

    @RBEntry("Localized display name for the ADDITIONAL_CONTEXT_PROVIDERS property.")
    public static final String PRIVATE_CONSTANT_0 = "ADDITIONAL_CONTEXT_PROVIDERS";

    @RBEntry("Localized short description for the ADDITIONAL_CONTEXT_PROVIDERS property.")
    public static final String PRIVATE_CONSTANT_1 = "ADDITIONAL_CONTEXT_PROVIDERS_SHORT_DESC";

    @RBEntry("Localized long description for the ADDITIONAL_CONTEXT_PROVIDERS property.")
    public static final String PRIVATE_CONSTANT_2 = "ADDITIONAL_CONTEXT_PROVIDERS_LONG_DESC";

    @RBEntry("The same argument {0} fills both placeholders here, so callers pass one value that serves as both the context name and the organization name; keep both references if the text is reworded.")
    public static final String ORG_CONTAINER_ALREADY_EXISTS = "ORG_CONTAINER_ALREADY_EXISTS";

    @RBEntry("Could not create the context because no template named \"{0}\" was found.")
    public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";
}
