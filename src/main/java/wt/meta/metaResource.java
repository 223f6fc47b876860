package wt.meta;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.meta.metaResource")
public final class metaResource extends WTListResourceBundle
{
	@RBEntry("The value \"{0}\" is not allowed here.")
	public static final String VALUE_NOT_ALLOWED = "11";

	@RBEntry("\"{0}\" is not a value of the enumerated type.")
	public static final String NOT_A_VALUE = "25";

	@RBEntry("\"{0}\" does not name a constant of the enumerated type.")
	public static final String NOT_A_CONSTANT = "26";
}
