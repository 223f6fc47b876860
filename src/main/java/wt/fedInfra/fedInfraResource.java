package wt.fedInfra;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fedInfra.fedInfraResource")
public final class fedInfraResource extends WTListResourceBundle {

	@RBEntry("Some objects are already local to the current repository.")
	public static final String OBJECTS_ALREADY_LOCAL = "1";

	@RBEntry("Some objects already have a federatable status link associated with them.")
	public static final String OBJECTS_ALREADY_HAVE_STATUS_LINK = "2";

	@RBEntry("Some objects have a federatable status link associated with another repository.")
	public static final String OBJECTS_ALREADY_HAVE_STATUS_LINK_IN_DIFFERENT_REPOSITORY = "3";

	@RBEntry("Some objects do not have an accept federatable status link.")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_ACCEPT = "4";

	@RBEntry("The right to modify cannot be accepted because some objects are not the latest iteration.")
	public static final String OBJECTS_NOT_LATEST_ITERATION_TO_ACCEPT = "5";

	@RBEntry("The right to modify cannot be accepted because, for some objects, the last known repository differs from the repository that granted the right to modify.")
	public static final String OBJECTS_LAST_REPOSITORY_DIFFERENT = "6";

	@RBEntry("Some objects are already undergoing a federation action.")
	public static final String OBJECTS_ALREADY_UNDERGOING_FEDERATION_ACTION = "7";

	@RBEntry("Accepting the right to modify the objects was requested again.")
	public static final String INFO_OBJECTS_ACCEPT_RIGHT_TO_MODIFY_REQUESTED_AGAIN = "8";

	@RBEntry("The delete validation failed.")
	public static final String FEDERATED_DELETE_VALIDATION_FAILED = "9";

	@RBEntry("The federated delete action could not be completed.")
	public static final String FEDERATED_DELETE_ACTION_FAILED = "10";

	@RBEntry("Parallel operations occurred on the objects.")
	public static final String PARALLEL_OPERATIONS_ON_OBJECTS = "11";

	@RBEntry("Some objects are already remote.")
	public static final String OBJECTS_ALREADY_REMOTE = "12";

	@RBEntry("Some objects do not have a grant federatable status link.")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT = "13";

	@RBEntry("The right to modify cannot be granted because some objects are already in a federation transaction.")
	public static final String OBJECTS_ALREADY_IN_FEDERATION_TRANSACTION = "14";

	@RBEntry("The right to modify cannot be granted because some iterated objects are not the latest iteration of their version.")
	public static final String OBJECTS_NOT_LATEST_ITERATION_TO_GRANT = "15";

	@RBEntry("The right to modify cannot be granted because some remote objects do not have the right to modify.")
	public static final String REMOTE_OBJECTS_DO_NOT_HAVE_MODIFY_RIGHTS = "16";

	@RBEntry("Some objects have the right to modify for another repository.")
	public static final String OBJECTS_HAVE_RIGHT_TO_MODIFY_FOR_OTHER_REPOSITORY = "17";

	@RBEntry("A newer iteration or the same iteration of the object has already been exported.")
	public static final String OBJECT_ALREADY_EXPORTED = "18";

	@RBEntry("Some objects belong to a different source repository.")
	public static final String OBJECTS_DIFFERENT_SOURCE_REPOSITORY = "19";

	@RBEntry("Not all objects have the same federatable status link.")
	public static final String OBJECTS_DO_NOT_HAVE_SAME_FEDERATABLE_STATUS_LINK = "20";

	@RBEntry("Some objects do not have a grant or accept federatable status link.")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT_ACCEPT = "21";

	@RBEntry("Some objects with the original right to modify are present in the delete operation.")
	public static final String OBJECTS_WITH_ORIGNAL_RIGHT_TO_MODIFY_PRESENT_IN_DELETE_OPERATION = "22";

	@RBEntry("The source and target repositories are not set correctly.")
	public static final String SOURCE_AND_TARGET_REPOSITORIES_NOT_SET_CORRECTLY = "23";

	@RBEntry("The action request is not for the local repository.")
	public static final String ACTION_REQUEST_NOT_FOR_LOCAL_REPOSITORY = "24";

	@RBEntry("The requested action is not valid.")
	public static final String INVALID_ACTION_REQUESTED = "25";

	@RBEntry("Older objects cannot be imported.")
	public static final String CAN_NOT_IMPORT_OLDER_OBJECTS = "26";

	@RBEntry("Database is inconsistent;Master exists,but there is no version for the object.")
	public static final String MASTER_EXISTS_BUT_NO_VERSION_ITERATION_FOR_OBJECT = "27";

	@RBEntry("The object is locked.")
	public static final String OBJECT_LOCKED = "28";

	@RBEntry("The version series is null.")
	public static final String VERSION_SERIES_NULL = "29";

	@RBEntry("The object of the offline edit does not exist.")
	public static final String OBJECT_NOT_EXISTS_FOR_OFFLINE_EDIT = "30";

	@RBEntry("The content was modified, but the object is not federation checked out.")
	public static final String CONTENT_MODIFIED_OBJECT_NOT_FEDERATION_CHECKED_OUT = "31";

	@RBEntry("The source and target repositories are the same.")
	public static final String SOURCE_AND_TARGET_REPOSITORIES_SAME = "32";

	@RBEntry("The object validation failed.")
	public static final String OBJECT_VALIDATION_FAILED = "34";

	@RBEntry("You do not have the necessary authorization for this operation. ")
	public static final String SECURED_ACTION = "35";

	@RBEntry("Some objects are checked out.")
	public static final String OBJECTS_CHECKED_OUT = "36";

	@RBEntry("The requested source repository does not exist in the database.")
	public static final String SOURCE_REPOSITORY_NOT_FOUND = "37";

	@RBEntry("This object is no longer included in the received delivery.")
	public static final String LOCATABLE_ABSENT_LOG_MESSAGE = "38";

	@RBEntry("One or more objects cannot be located.")
	public static final String LOCATABLE_ABSENT_FAILED_MESSAGE = "39";

	@RBEntry("The object was deleted.")
	public static final String LOCATABLE_DELETE_LOG_MESSAGE = "40";

	@RBEntry("The delete operation failed.")
	public static final String LOCATABLE_DELETE_FAILED_MESSAGE = "41";
}
