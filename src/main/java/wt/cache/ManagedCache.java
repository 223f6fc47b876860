package wt.cache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.NotCompliantMBeanException;

public class ManagedCache<K, V> extends AbstractMap<K, V>
{
  public interface MonitorMBean
  {
    String getName();

    int getMaxSize();

    int getSize();

    long getHits();

    long getMisses();

    double getHitPercentage();

    void clear();
  }

  static final class Monitor extends AbstractCacheMonitor implements MonitorMBean
  {
    private final ManagedCache<?, ?> cache;

    Monitor( final ManagedCache<?, ?> cache, final String name, final MonitorType monitorType)
      throws NotCompliantMBeanException
    {
      super( MonitorMBean.class, name, monitorType);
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
      synchronized (cache) { return cache.hits; }
    }

    public long getMisses()
    {
      synchronized (cache) { return cache.misses; }
    }

    public double getHitPercentage()
    {
      synchronized (cache)
      {
        final long total = cache.hits + cache.misses;
        return (total > 0 ? (100.0 * cache.hits) / total : 0.0);
      }
    }

    public void clear()
    {
      cache.clear();
    }
  }

  private final int maxSize;
  private final LinkedHashMap<K, V> map;
  private long hits;
  private long misses;

  public ManagedCache( final int maxSize)
  {
    this.maxSize = maxSize;
    this.map = new LinkedHashMap<K, V>( 16, 0.75f, true)
    {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry( final Map.Entry<K, V> eldest)
      {
        return ManagedCache.this.maxSize > 0 && size() > ManagedCache.this.maxSize;
      }
    };
  }

  @Override
  public synchronized V get( final Object key)
  {
    final V value = map.get( key);
    if (value != null)
      hits++;
    else
      misses++;
    return value;
  }

  @Override
  public synchronized V put( final K key, final V value)
  {
    return map.put( key, value);
  }

  @Override
  public synchronized V remove( final Object key)
  {
    return map.remove( key);
  }

  @Override
  public synchronized boolean containsKey( final Object key)
  {
    return map.containsKey( key);
  }

  @Override
  public synchronized int size()
  {
    return map.size();
  }

  @Override
  public synchronized void clear()
  {
    map.clear();
  }

  @Override
  public synchronized Set<Map.Entry<K, V>> entrySet()
  {
    return new LinkedHashMap<K, V>( map).entrySet();
  }

  public void printCache()
  {
    final ArrayList<Map.Entry<K, V>> entries;
    synchronized (this)
    {
      entries = new ArrayList<Map.Entry<K, V>>( map.entrySet());
      System.out.println( "Cache size = " + entries.size() + " (max " + maxSize + "), hits = " + hits + ", misses = " + misses);
    }
    for (final Map.Entry<K, V> entry : entries)
      System.out.println( "  " + entry.getKey() + " = " + entry.getValue());
  }
}
