package wt.fc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fc.fcResource")
public final class fcResource extends WTListResourceBundle
{
	@RBEntry("A persistence error occurred: {0}")
	public static final String PERSISTENCE_ERROR = "0";

	@RBEntry("The object of class \"{0}\" could not be duplicated.")
	public static final String DUPLICATE_FAILED = "11";

	@RBEntry("The value of \"{0}\" cannot be null.")
	public static final String NULL_VALUE = "22";

	@RBEntry("\"{0}\" is not a valid value.")
	public static final String INVALID_VALUE = "25";

	@RBEntry("The object no longer exists.")
	public static final String OBJECT_NO_LONGER_EXISTS = "32";

	@RBEntry("The identity of \"{0}\" cannot be changed.")
	public static final String IDENTITY_NOT_CHANGEABLE = "36";

	@RBEntry("{0}: the query for {1} returned {2} rows where one was expected.")
	public static final String UNEXPECTED_ROW_COUNT = "37";

	@RBEntry("\"{0}\" already exists.")
	public static final String ALREADY_EXISTS = "41";

	@RBEntry("\"{0}\" cannot be changed: an object with the same values already exists.")
	public static final String CHANGE_WOULD_DUPLICATE = "42";

	@RBEntry("The object cannot be deleted because another object refers to it.")
	public static final String REFERENCED_BY_ONE = "45";

	@RBEntry("The objects cannot be deleted because other objects refer to them.")
	public static final String REFERENCED_BY_MANY = "46";

	@RBEntry("Role \"{0}\" of link class \"{1}\" has an unsupported reference type \"{2}\".")
	public static final String INVALID_ROLE_REFERENCE_TYPE = "48";

	@RBEntry("Object counts of one class")
	public static final String PER_CLASS_ROW_DESCRIPTION = "49";

	@RBEntry("Class of the counted objects")
	public static final String OBJECT_CLASS_DESCRIPTION = "50";

	@RBEntry("Objects initialized")
	public static final String INITIALIZED_DESCRIPTION = "51";

	@RBEntry("Objects finalized")
	public static final String FINALIZED_DESCRIPTION = "52";

	@RBEntry("Objects still referenced")
	public static final String LIVE_REFERENCES_DESCRIPTION = "53";

	@RBEntry("Object counts per class")
	public static final String PER_CLASS_TABLE_DESCRIPTION = "54";

	@RBEntry("Object counts of each class")
	public static final String PER_CLASS_DATA_DESCRIPTION = "55";

	@RBEntry("Object counts")
	public static final String OVERALL_DESCRIPTION = "56";

	@RBEntry("\"{0}\" is not a valid object identifier.")
	public static final String INVALID_OBJECT_IDENTIFIER = "57";

	@RBEntry("The {0} \"{1}\" cannot take the identity \"{2}\": another object already has it.")
	public static final String IDENTITY_NOT_UNIQUE = "30";

	@RBEntry("\"{0}\" cannot set the identity of a \"{1}\".")
	public static final String INVALID_IDENTIFICATION_OBJECT = "58";
}
