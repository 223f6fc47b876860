package wt.generic;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.generic.genericResource")
public final class genericResource extends WTListResourceBundle
{
	@RBEntry("Only a part whose master is configurable can be collapsible.")
	public static final String COLLAPSIBLE_NOT_CONFIGURABLE = "160";

	@RBEntry("External logic can only be referenced by a configurable object: {0}")
	public static final String EXTERNAL_LOGIC_NOT_CONFIGURABLE = "161";
}
