package wt.events.eventNotificationDelegates;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.events.eventNotificationDelegates.eventNotificationDelegatesResource")
public final class eventNotificationDelegatesResource extends WTListResourceBundle
{
	@RBEntry("{0}")
	public static final String TEXT = "1";
}
