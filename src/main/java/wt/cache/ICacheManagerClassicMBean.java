package wt.cache;

public interface ICacheManagerClassicMBean
{
  String OVERFLOW_ENTRY_YOUNGER_THAN_THRESHOLD = "wt.cache.overflowEntryYoungerThanThreshold";

  String PERCENT_CACHE_OLDER_THAN_THRESHOLD = "wt.cache.percentCacheOlderThanThreshold";

  String getName();

  String getCacheName();

  String getCacheSizeProperty();

  String getLoggerName();

  String getLoggerLevel();

  void setLoggerLevel(String levelName);

  double getAveOverflowAgeThresholdSec();

  void setAveOverflowAgeThresholdSec(double val) throws Exception;

  int getMinMinutesBetweenNotifications();

  void setMinMinutesBetweenNotifications(int intervalInMinutes);

  int getThrashingCheckInterval();

  void setThrashingCheckInterval(int checkInterval);

  int getThrashingTimeThreshold();

  void setThrashingTimeThreshold(int timeThreshold);

  int getThrashingHitRatioThreshold();

  void setThrashingHitRatioThreshold(int thrashingHitRatioThreshold);

  boolean isCheckThrashing();

  void setCheckThrashing(boolean checkThrashing);

  int getOversizedTimeThreshold();

  void setOversizedTimeThreshold(int timeThreshold);

  int getOversizedHitRatioThreshold();

  void setOversizedHitRatioThreshold(int oversizedHitRatioThreshold);

  boolean isCheckOversized();

  void setCheckOversized(boolean checkOversized);

  float getPercentCacheTooOldLimit();

  void setPercentCacheTooOldLimit(float percentCacheTooOldLimit);

  int getAgeOutThreshold();

  void setAgeOutThreshold(int seconds);

  boolean isCheckAgeOut();

  void setCheckAgeOut(boolean checkAgeOut);

  int getNumEntriesAgedOut();

  void clear();

  void saveCacheConfig();

  void runOversizedCheck();
}
