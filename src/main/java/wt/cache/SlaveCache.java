package wt.cache;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

final class SlaveCache
{
  private static final Logger logger = LogR.getLogger(SlaveCache.class.getName());
  private static final AtomicInteger lastId = new AtomicInteger();

  final CacheServer cache;
  private final CacheManager manager;
  int id;

  SlaveCache( final CacheServer cache, final CacheManager manager)
  {
    this.cache = cache;
    this.manager = manager;
    this.id = lastId.incrementAndGet();
  }

  void notifySlave( final Object key)
  {
    try
    {
      cache.removeEntry( key, -1);
    }
    catch (final RemoteException ex)
    {
      logger.warn( manager.name + ": failed to notify slave cache " + id, ex);
    }
  }

  Object getSlaveEntry( final Object key)
  {
    try
    {
      return cache.getEntry( key);
    }
    catch (final RemoteException ex)
    {
      logger.warn( manager.name + ": failed to get entry from slave cache " + id, ex);
      return null;
    }
  }

  @Override
  public boolean equals( final Object obj)
  {
    return (obj instanceof SlaveCache) && cache.equals(((SlaveCache) obj).cache);
  }

  @Override
  public int hashCode()
  {
    return cache.hashCode();
  }
}
