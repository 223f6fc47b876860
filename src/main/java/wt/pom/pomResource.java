package wt.pom;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.pom.pomResource")
public final class pomResource extends WTListResourceBundle
{
	@RBEntry("A persistence error occurred. The system message follows:")
	public static final String PERSIST_ERROR = "0";

	@RBEntry("An SQL error occurred. The database system message follows:")
	public static final String SQL_ERROR = "1";

	@RBEntry("Class \"{0}\" is not persistent.")
	public static final String CLASS_NOT_PERSISTENT = "2";

	@RBEntry("Object \"{0}\" is already persistent.")
	public static final String OBJECT_IS_PERSISTENT = "3";

	@RBEntry("Object \"{0}\" is not persistent.")
	public static final String OBJECT_NOT_PERSISTENT = "4";

	@RBEntry("Object \"{0}\" ({1}) cannot be updated because it has been updated concurrently.")
	public static final String CONCURRENT_UPDATE = "5";

	@RBEntry("Database \"{0}\" is not supported.")
	public static final String DB_UNSUPPORTED = "7";

	@RBEntry("JDBC driver \"{0}\" is not supported.")
	public static final String JDBC_UNSUPPORTED = "8";

	@RBEntry("A nested transaction cannot be started while a rollback is in progress. The rollback stack trace follows.")
	public static final String NESTED_TRANS_ERROR = "9";

	@RBEntry("A commit cannot be performed while a rollback is in progress. The rollback stack trace follows.")
	public static final String COMMIT_ERROR = "10";

	@RBEntry("Mismatched commit. It corresponds to level \"{0}\". The current level is \"{1}\"")
	public static final String COMMIT_MISMATCHED = "11";

	@RBEntry("There is no active transaction.")
	public static final String NO_ACTIVE_TRANS = "12";

	@RBEntry("Attribute \"{1}\" of class \"{0}\" is not persistent.")
	public static final String ATTR_NON_PERSISTENT = "13";

	@RBEntry("{0} objects could not be updated in the database.")
	public static final String UPDATE_FAILED = "14";

	@RBEntry("{0} objects could not be inserted into the database.")
	public static final String INSERT_FAILED = "15";

	@RBEntry("Object \"{0}\" ({1}) cannot be deleted because it has been updated concurrently.")
	public static final String CONCURRENT_DELETE = "16";

	@RBEntry("Statement \"{0}\" has an SQL error. The database system message follows:")
	public static final String SQL_ERROR_WITH_STATEMENT = "17";

	@RBEntry("The paging fetch results cannot be retrieved because the paging session has timed out (session ID={0}).")
	public static final String PAGINGSESSION_CACHE_TIMEOUT = "20";

	@RBEntry("The paging fetch for this paging session could not be completed (a background process may still be working on the paging session).")
	public static final String PAGING_FETCH_TIMEOUT = "21";

	@RBEntry("The size of the search results has exceeded the limit set by the system administrator.")
	public static final String PAGING_SNAPSHOT_REACH_LIMIT = "22";

	@RBEntry("wt.pom.RefreshCache: size > 10922")
	public static final String MAX_SIZE = "23";

	@RBEntry("Name")
	public static final String NAME = "24";

	@RBEntry("The name of a transaction cannot be set after the transaction has started.")
	public static final String ILLEGAL_SET_TRANSACTION_NAME = "25";

	@RBEntry("Transaction name \"{0}\" is not valid.")
	public static final String INVALID_TRANSACTION_NAME = "26";

	@RBEntry("A savepoint has already been set.")
	public static final String SAVEPOINT_ALREADY_SET = "27";

	@RBEntry("The paged query results cannot be accessed because the background insertion process failed.")
	public static final String BACKGROUND_INSERTION_CATCHING_EXCEPTION = "28";

	@RBEntry("No connection is available; the background insertion process did not complete.")
	public static final String BACKGROUND_INSERTION_CONNECTION_NOT_AVAILABLE = "29";

	@RBEntry("The paging session is not valid because the concurrent paging sessions have exceeded the configured limit. Contact your system administrator.")
	public static final String INVALID_PAGING_SESSION = "30";

	@RBEntry("An invalid operation was invoked in the transaction \"beforeCompletion\" event (object={0}).")
	public static final String INVALID_BEFORE_COMPLETION_OPERATION = "31";

	@RBEntry("A uniqueness constraint of the datastore was violated.")
	public static final String UNIQUENESS_CONSTRAINT_VIOLATION = "32";

	@RBEntry("The following objects violate a datastore uniqueness constraint.")
	public static final String UNIQUENESS_CONSTRAINT_VIOLATION_WITH_MESSAGES = "33";

	@RBEntry("General")
	public static final String DEFAULT_TRANSACTION_DESCRIPTION = "40";

	@RBEntry("A transaction description must implement Evolvable (class={0}).")
	public static final String NON_EVOLVABLE_TRANSACTION_DESCRIPTION = "41";

	@RBEntry("A transaction rollback occurred without the transaction being aborted. The rollback stack trace follows.")
	public static final String ROLLBACK_ALLOWED_TO_CONTINUE = "42";

	@RBEntry("The paging fetch results cannot be retrieved because the paging session cache overflowed (session ID={0}).")
	public static final String PAGINGSESSION_CACHE_OVERFLOW = "44";

	@RBEntry("A persistence error occurred.")
	public static final String SECURE_PERSIST_ERROR = "50";

	@RBEntry("The transaction cannot be started because the connection is in an invalid auto-commit mode.")
	public static final String INVALID_AUTOCOMMIT_MODE = "51";

	@RBEntry("The database connection failed and the operation was aborted.")
	public static final String CONNECTION_LOST = "101";

	@RBEntry("The transaction has already been started.")
	public static final String TRANSACION_ALREADY_STARTED = "201";

	@RBEntry("A savepoint cannot be set in a shared or distributed transaction.")
	public static final String SAVEPOINT_NOT_ALLOWED = "301";
}
