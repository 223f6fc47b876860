package wt.cache;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

public class ManagedCacheFactory<K, V> extends CacheFactory<K, V>
{
  private final CacheManager manager;
  private final boolean managed;

  public ManagedCacheFactory( final CacheManager manager, final boolean managed)
  {
    this.manager = manager;
    this.managed = managed;
  }

  @Override
  public CacheIfc<K, V> newCache( final int maxSize)
  {
    final ManagedCache<K, V> cache = new ManagedCache<K, V>( maxSize);
    SelfAwareMBean mbean = null;
    if (managed)
    {
      try
      {
        mbean = new ManagedCache.Monitor( cache, manager.name, getMonitorType());
        mbean.register();
      }
      catch (final NotCompliantMBeanException e)
      {
        throw new RuntimeException( e);
      }
    }
    return new SimpleCacheWrapper<K, V>( cache, mbean);
  }
}
