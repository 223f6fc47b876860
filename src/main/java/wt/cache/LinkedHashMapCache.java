package wt.cache;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.NotCompliantMBeanException;

public class LinkedHashMapCache extends AbstractMap
{
  static final class Monitor extends AbstractCacheMonitor implements ManagedCache.MonitorMBean
  {
    private final LinkedHashMapCache cache;

    Monitor( final LinkedHashMapCache cache, final String name, final MonitorType monitorType)
      throws NotCompliantMBeanException
    {
      super( ManagedCache.MonitorMBean.class, name, monitorType);
      this.cache = cache;
    }

    public int getMaxSize()
    {
      return cache.maxSize;
    }

    public int getSize()
    {
      return cache.size();
    }

    public long getHits()
    {
      return cache.getCacheHits();
    }

    public long getMisses()
    {
      return cache.getCacheMisses();
    }

    public double getHitPercentage()
    {
      final long total = cache.getCacheHits() + cache.getCacheMisses();
      return (total > 0 ? (100.0 * cache.getCacheHits()) / total : 0.0);
    }

    public void clear()
    {
      cache.clear();
    }
  }

  private final Object mutex = new Object();
  private final int maxSize;
  private final int minSize;
  private final LinkedHashMap map;
  private long cacheHits;
  private long cacheMisses;

  public LinkedHashMapCache( final int maxSize, final int minSize, final float loadFactor)
  {
    this.maxSize = maxSize;
    this.minSize = (minSize > 0 && minSize < maxSize) ? minSize : maxSize;
    this.map = new LinkedHashMap( Math.max( 16, (int) (Math.max( maxSize, 0) / loadFactor) + 1), loadFactor, true);
  }

  protected final Object getMutex()
  {
    return mutex;
  }

  public long getCacheHits()
  {
    synchronized (mutex)
    {
      return cacheHits;
    }
  }

  public long getCacheMisses()
  {
    synchronized (mutex)
    {
      return cacheMisses;
    }
  }

  @Override
  public Object get( final Object key)
  {
    synchronized (mutex)
    {
      final Object value = map.get( key);
      if (value != null)
        cacheHits++;
      else
        cacheMisses++;
      return value;
    }
  }

  @Override
  public Object put( final Object key, final Object value)
  {
    synchronized (mutex)
    {
      final Object previous = map.put( key, value);
      if (maxSize > 0 && map.size() > maxSize)
      {
        while (map.size() > minSize)
        {
          final Map.Entry eldest = (Map.Entry) map.entrySet().iterator().next();
          overflow( new SimpleEntry( eldest.getKey(), eldest.getValue()));
        }
      }
      return previous;
    }
  }

  protected void overflow( final Map.Entry lruEntry)
  {
    synchronized (mutex)
    {
      map.remove( lruEntry.getKey());
    }
  }

  @Override
  public Object remove( final Object key)
  {
    synchronized (mutex)
    {
      return map.remove( key);
    }
  }

  @Override
  public boolean containsKey( final Object key)
  {
    synchronized (mutex)
    {
      return map.containsKey( key);
    }
  }

  @Override
  public int size()
  {
    synchronized (mutex)
    {
      return map.size();
    }
  }

  @Override
  public void clear()
  {
    synchronized (mutex)
    {
      map.clear();
    }
  }

  @Override
  public Set entrySet()
  {
    synchronized (mutex)
    {
      return new LinkedHashMap( map).entrySet();
    }
  }

  @Override
  public String toString()
  {
    synchronized (mutex)
    {
      return "size=" + map.size() + " (max " + maxSize + "), hits=" + cacheHits + ", misses=" + cacheMisses;
    }
  }
}
