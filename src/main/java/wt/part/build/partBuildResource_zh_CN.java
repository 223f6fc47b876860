package wt.part.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Chinese bundle for wt.part.build.partBuildResource. Keys must match the base bundle, and {0} is
 * filled with the lock type.
 */
@RBUUID("wt.part.build.partBuildResource")
public final class partBuildResource_zh_CN extends WTListResourceBundle
{
	/**
	 * Error messages for exceptions when lock and unlock actions are blocked
	 **/
	@RBEntry("一个或多个对象已在锁定类型 {0} 下被管理锁定，无法再锁定。")
	public static final String		LOCK_ERROR_LOCKED_BY_ANOTHER_TYPE	= "LOCK_ERROR_LOCKED_BY_ANOTHER_TYPE";

	/**
	 * Error messages for exceptions when lock and unlock actions are blocked
	 **/
	@RBEntry("一个或多个对象在锁定类型 {0} 下被管理锁定，无法解锁。")
	public static final String		UNLOCK_ERROR_LOCKED_BY_ANOTHER_TYPE	= "UNLOCK_ERROR_LOCKED_BY_ANOTHER_TYPE";

}
