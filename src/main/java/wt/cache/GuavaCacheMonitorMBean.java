package wt.cache;

public interface GuavaCacheMonitorMBean
{
  String getName();

  String getCacheBuilderSpec();

  int getMaxSize();

  long getSize();

  long getHitCount();

  long getMissCount();

  double getHitPercentage();

  long getEvictionCount();

  long getLoadCount();

  double getAverageLoadPenaltySeconds();

  int getCleanupIntervalSeconds();

  void setCleanupIntervalSeconds(int seconds);

  void clear();
}
