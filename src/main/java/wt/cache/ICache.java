package wt.cache;

import org.apache.log4j.Logger;

import wt.util.Cache;

public class ICache extends Cache
{
  private static volatile long overallCacheRestartMillis = System.currentTimeMillis();

  final long[] times;
  private final long[] hitCnts;
  int oversizedLookAtIndex;
  private volatile float percentCacheTooOldLimit = 0.1f;
  private String displayName;
  private Logger logger;

  public ICache(int maxSize)
  {
    super(maxSize);
    times = new long[tableSize];
    hitCnts = new long[tableSize];
  }

  public static void recordOverallCacheRestart()
  {
    overallCacheRestartMillis = System.currentTimeMillis();
  }

  public static long getOverallCacheRestartMillis()
  {
    return overallCacheRestartMillis;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public void setLogger(Logger logger)
  {
    this.logger = logger;
  }

  public float getPercentCacheTooOldLimit()
  {
    return percentCacheTooOldLimit;
  }

  public void setPercentCacheTooOldLimit(float percentCacheTooOldLimit)
  {
    this.percentCacheTooOldLimit = percentCacheTooOldLimit;
  }

  public long getHits()
  {
    return hits;
  }

  public long getHitCnt(int index)
  {
    return hitCnts[index];
  }

  @Override
  protected void touch(int index)
  {
    super.touch(index);
    times[index] = System.currentTimeMillis();
    hitCnts[index] = hits;
  }

  @Override
  public synchronized int size()
  {
    int size = super.size();
    int index = leastRecentlyUsed;
    for (int older = (int) Math.ceil(size * percentCacheTooOldLimit) - 1; older > 0 && newer[index] != 0; older--)
      index = newer[index];
    oversizedLookAtIndex = index;
    return size;
  }

  public synchronized int runAgeOut(long threshMillis, long[] oldestTimeMillis)
  {
    long limit = System.currentTimeMillis() - threshMillis;
    int removed = 0;
    while (leastRecentlyUsed != 0 && times[leastRecentlyUsed] < limit)
    {
      if (logger != null && logger.isDebugEnabled())
        logger.debug("aging out " + keys[leastRecentlyUsed]);
      remove(keys[leastRecentlyUsed]);
      removed++;
    }
    if (leastRecentlyUsed != 0)
      oldestTimeMillis[0] = times[leastRecentlyUsed];
    return removed;
  }

  @Override
  public String toString()
  {
    return (displayName == null) ? super.toString() : displayName + " " + super.toString();
  }
}
