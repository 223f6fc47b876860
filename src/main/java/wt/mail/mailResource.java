package wt.mail;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.mail.mailResource")
public final class mailResource extends WTListResourceBundle
{
	@RBEntry("The sender address of the mail message is missing.")
	public static final String NO_SENDER = "9";
}
