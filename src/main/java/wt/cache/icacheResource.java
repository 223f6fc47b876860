package wt.cache;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.cache.icacheResource")
public final class icacheResource extends WTListResourceBundle
{
  @RBEntry("Cache {0} is too small")
  public static final String CACHE_TOO_SMALL = "6";

  @RBEntry("Cache {0} is too large")
  public static final String CACHE_TOO_LARGE = "7";

  @RBEntry("An entry overflowed the cache {0} seconds after the newest entry was added")
  public static final String OVERFLOW_AGE = "8";

  @RBEntry("{0} percent of the cache is older than {1} seconds")
  public static final String PERCENT_OLDER = "9";

  @RBEntry("Sent when entries overflow the cache younger than the thrashing time threshold")
  public static final String OVERFLOW_NOTIFICATION = "10";

  @RBEntry("Sent when the given percentage of the cache is older than the oversized time threshold")
  public static final String OVERSIZED_NOTIFICATION = "11";
}
