package wt.locks;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.locks.locksResource")
public final class locksResource extends WTListResourceBundle
{
	@RBEntry("The object is already locked.")
	public static final String ALREADY_LOCKED = "3";

	@RBEntry("The object is not locked.")
	public static final String NOT_LOCKED = "4";

	@RBEntry("The object is locked by another user and cannot be changed.")
	public static final String LOCKED_BY_OTHER = "5";

	@RBEntry("You do not have modify permission on the object.")
	public static final String NO_MODIFY_ACCESS = "6";

	@RBEntry("Only the user who locked the object or an administrator can unlock it.")
	public static final String NO_UNLOCK_ACCESS = "7";
}
