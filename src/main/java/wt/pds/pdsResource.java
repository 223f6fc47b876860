package wt.pds;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.pds.pdsResource")
public final class pdsResource extends WTListResourceBundle
{
	@RBEntry("No persistable, concrete class was found for \"{0}\".")
	public static final String CLASS_NOT_CONCRETE = "13";

	@RBEntry("Column \"{0}\" was not found for class \"{1}\".")
	public static final String COLUMN_NOT_FOUND = "14";

	@RBEntry("No class was found in the from clause at index {0}.")
	public static final String NO_CLASS_AT_INDEX = "20";

	@RBEntry("Class \"{0}\" is not a link class.")
	public static final String NOT_A_LINK = "21";

	@RBEntry("An array parameter needs a table type name.")
	public static final String NO_ARRAY_TYPE = "22";

	@RBEntry("The query stopped at row {0}; the rows read up to there are returned.")
	public static final String PARTIAL_RESULT = "23";

	@RBEntry("\"{0}\" is not a role of link class \"{1}\".")
	public static final String NOT_A_ROLE = "24";
}
