package wt.session;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.session.sessionResource")
public final class sessionResource extends WTListResourceBundle
{
	@RBEntry("You are not authorized to act as \"{0}\".")
	public static final String NOT_AUTHORIZED_PRINCIPAL = "0";

	@RBEntry("The principal \"{0}\" was not found.")
	public static final String PRINCIPAL_NOT_FOUND = "1";

	@RBEntry("The authenticated user \"{0}\" was not found.")
	public static final String AUTHENTICATED_USER_NOT_FOUND = "2";

	@RBEntry("The session cache could not be created.")
	public static final String SESSION_CACHE_FAILED = "6";

	@RBEntry("The session users cache could not be created.")
	public static final String SESSION_USERS_FAILED = "7";

	@RBEntry("The login of user \"{0}\" could not be audited.")
	public static final String LOGIN_AUDIT_FAILED = "8";
}
