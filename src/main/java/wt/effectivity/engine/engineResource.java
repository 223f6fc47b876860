package wt.effectivity.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.effectivity.engine.engineResource")
public final class engineResource extends WTListResourceBundle {

	@RBEntry("The effectivity range \"{0}\" is not valid.")
	public static final String INVALID_RANGE = "0";

	@RBEntry("The usage of \"{0}\" fulfils a change action and may not be deleted.")
	public static final String USAGE_FULFILS_CHANGE_ACTION = "1";

	@RBEntry("Change action \"{0}\" may not be reset while configuration item \"{1}\" is checked out.")
	public static final String UNDO_CI_CHECKED_OUT = "2";

	@RBEntry("Change action \"{0}\" may not be fulfilled while configuration item \"{1}\" is checked out.")
	public static final String FULFILL_CI_CHECKED_OUT = "3";

	@RBEntry("MSN")
	public static final String MSN_PREFIX = "MSN_PREFIX";
}
