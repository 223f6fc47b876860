package wt.tools.boot;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.tools.boot.BootRB")
public final class BootRB extends WTListResourceBundle
{
	@RBEntry("Jar version string \"{0}\" has more than four decimals, the rest will be ignored.")
	public static final String TOO_MANY_DECIMALS = "15";

	@RBEntry("Longest possible (Version) value reached for \"{0}\".")
	public static final String LONGEST_VERSION_REACHED = "16";

	@RBEntry("Invalid old version \"{0}\".")
	public static final String INVALID_OLD_VERSION = "17";

	@RBEntry("{0} is obsolete and can no longer be run.")
	public static final String OBSOLETE_CLASS = "27";
}
