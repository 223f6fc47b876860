package wt.cache;

public class ICache
{
  private static volatile long overallCacheRestartMillis = System.currentTimeMillis();

  public static void recordOverallCacheRestart()
  {
    overallCacheRestartMillis = System.currentTimeMillis();
  }

  public static long getOverallCacheRestartMillis()
  {
    return overallCacheRestartMillis;
  }
}
