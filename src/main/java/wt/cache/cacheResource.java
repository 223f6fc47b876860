package wt.cache;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.cache.cacheResource")
public final class cacheResource extends WTListResourceBundle
{
	@RBEntry("The calling host is not allowed to use this cache.")
	public static final String HOST_NOT_ALLOWED = "0";

	@RBEntry("The cache could not be registered with the cache server.")
	public static final String REGISTER_FAILED = "1";

	@RBEntry("The cache entry could not be read from the cache server.")
	public static final String GET_FAILED = "2";

	@RBEntry("The cache entry could not be stored in the cache server.")
	public static final String PUT_FAILED = "3";

	@RBEntry("The cache entry could not be updated in the cache server.")
	public static final String UPDATE_FAILED = "4";

	@RBEntry("The cache entry could not be removed from the cache server.")
	public static final String REMOVE_FAILED = "5";

	@RBEntry("The cache server could not be found.")
	public static final String SERVER_NOT_FOUND = "6";
}
