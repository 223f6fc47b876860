package wt.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import java.util.concurrent.TimeUnit;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.PeriodicTaskSupport;

public class GuavaCacheMonitor extends AbstractCacheMonitor implements GuavaCacheMonitorMBean
{
  private final Cache<?, ?> cache;
  private final int maxSize;
  private final String spec;
  private final PeriodicTaskSupport cleanupTask = new PeriodicTaskSupport()
  {
    @Override
    protected Runnable createTask()
    {
      return cache::cleanUp;
    }
  };

  public GuavaCacheMonitor( final String name, final MonitorType monitorType, final Cache<?, ?> cache,
    final int maxSize, final String spec) throws NotCompliantMBeanException
  {
    super( GuavaCacheMonitorMBean.class, name, monitorType);
    this.cache = cache;
    this.maxSize = maxSize;
    this.spec = spec;
  }

  public int getCleanupIntervalSeconds()
  {
    return cleanupTask.getTaskIntervalSeconds();
  }

  public void setCleanupIntervalSeconds( final int seconds)
  {
    cleanupTask.setFirstExecutionDelaySeconds(seconds);
    cleanupTask.setTaskIntervalSeconds(seconds);
    cleanupTask.start();
  }

  @Override
  protected void onStop()
  {
    cleanupTask.stop();
  }

  public CacheStats getCacheStats()
  {
    return cache.stats();
  }

  public String getCacheBuilderSpec()
  {
    return spec;
  }

  public int getMaxSize()
  {
    return maxSize;
  }

  public long getSize()
  {
    return cache.size();
  }

  public long getHitCount()
  {
    return cache.stats().hitCount();
  }

  public long getMissCount()
  {
    return cache.stats().missCount();
  }

  public double getHitPercentage()
  {
    return 100.0 * cache.stats().hitRate();
  }

  public long getEvictionCount()
  {
    return cache.stats().evictionCount();
  }

  public long getLoadCount()
  {
    return cache.stats().loadCount();
  }

  public double getAverageLoadPenaltySeconds()
  {
    return cache.stats().averageLoadPenalty() / TimeUnit.SECONDS.toNanos( 1L);
  }

  public void clear()
  {
    cache.invalidateAll();
  }
}
