package wt.pom.concurrent;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.pom.concurrent.concurrentResource")
public final class concurrentResource extends WTListResourceBundle
{
	@RBEntry("The shared transaction was rolled back because another task failed.")
	public static final String CONCURRENT_ROLLBACK = "0";
}
