package wt.introspection;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.introspection.introspectionResource")
public final class introspectionResource extends WTListResourceBundle {

	@RBEntry("An SQL error occurred. The database system message follows:")
	public static final String SQL_ERROR = "1";

	@RBEntry("Column {0} of {1} was not found.")
	public static final String COLUMN_NOT_FOUND = "2";

	@RBEntry("A ClassInfo was found, but its classname \"{0}\" does not match \"{1}\"")
	public static final String NAME_MISMATCH = "3";

	@RBEntry("Failure loading the info resource of {0}.")
	public static final String LOAD_FAILURE = "4";

	@RBEntry("The info resource of {0} was not found.")
	public static final String INFO_NOT_FOUND = "8";

	@RBEntry("Class not registered in modelRegistry.properties: {0}.")
	public static final String CLASS_NOT_REGISTERED = "9";

	@RBEntry("An introspection error occurred. The system message follows:")
	public static final String ERROR = "6";

	@RBEntry("{0} is a VARCHAR column reduced from {1} to the maximum database storage length.")
	public static final String COLUMN_LENGTH = "7";

	@RBEntry("The value of \"{0}\" exceeds the upper limit \"{1}\".")
	public static final String UPPER_LIMIT = "20";

	@RBEntry("The value of \"{0}\" is below the lower character limit \"{1}\".")
	public static final String LOWER_LIMIT = "21";

	@RBEntry("The value of \"{0}\" cannot be empty because it is a \"required\" attribute.")
	public static final String REQUIRED_ATTRIBUTE = "22";

	@RBEntry("The value assigned to \"{0}\" must be of type \"{1}\".")
	public static final String WRONG_TYPE = "35";

	@RBEntry("Unable to invoke method {0}.")
	public static final String UNABLE_TO_INVOKE = "101";

	@RBEntry("Unable to create object {0}.")
	public static final String UNABLE_TO_INSTANTIATE = "102";

	@RBEntry("{0} is too large. It cannot have more than {1} characters. Change {0} and try again.")
	public static final String DESCRIPTION_CHARACTER_LIMIT = "103";

	@RBEntry("The number of characters given for attribute {0} exceeds the upper limit of {1} characters. The number of characters entered is {2}.")
	public static final String LENGTH_EXCEED_MAX_LIMIT_CHARACTER = "LENGTH_EXCEED_MAX_LIMIT_CHARACTER";
}
