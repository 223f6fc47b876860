package wt.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.util.WTException;

public class DirtyMap<K, V> implements Map
{
  public interface DirtyMapListener<K, V>
  {
    void mappingAdded( Object key, Object value, Object localMark);

    void mappingRemoved( Object key);

    void mappingsAdded( Map additions, Object localMark);

    void mappingsRemoved( Collection keys);
  }

  public static class DirtyMapListenerAdapter implements DirtyMapListener
  {
    public void mappingAdded( final Object key, final Object value, final Object localMark)
    {
    }

    public void mappingRemoved( final Object key)
    {
    }

    public void mappingsAdded( final Map additions, final Object localMark)
    {
    }

    public void mappingsRemoved( final Collection keys)
    {
    }
  }

  private static final Logger logger = LogR.getLogger( DirtyMap.class.getName());

  private final Map map;
  private final List<DirtyMapListener> listeners = new CopyOnWriteArrayList<DirtyMapListener>();
  private volatile Object localMark;

  public DirtyMap( final Map map)
  {
    this.map = map;
  }

  public void addListener( final DirtyMapListener listener)
  {
    listeners.add( listener);
  }

  public void setLocalMark( final Object localMark)
  {
    this.localMark = localMark;
  }

  public void putLater( final Object key, final Object value, final Object localMark)
  {
    final Map single = new HashMap( 2);
    single.put( key, value);
    afterCommit( new Runnable()
    {
      public void run()
      {
        if (replaceMarks( single, localMark))
          for (final DirtyMapListener listener : listeners)
            listener.mappingAdded( key, value, localMark);
      }
    }, single.keySet(), localMark);
  }

  public void putAllLater( final Map additions, final Object localMark)
  {
    final Map copy = new HashMap( additions);
    afterCommit( new Runnable()
    {
      public void run()
      {
        if (replaceMarks( copy, localMark))
          for (final DirtyMapListener listener : listeners)
            listener.mappingsAdded( copy, localMark);
      }
    }, copy.keySet(), localMark);
  }

  public void removeLater( final Object key)
  {
    map.remove( key);
    afterCommit( new Runnable()
    {
      public void run()
      {
        map.remove( key);
        for (final DirtyMapListener listener : listeners)
          listener.mappingRemoved( key);
      }
    }, null, null);
  }

  public void removeAllLater( final Collection keys)
  {
    final List copy = new ArrayList( keys);
    removeAll( copy);
    afterCommit( new Runnable()
    {
      public void run()
      {
        removeAll( copy);
        for (final DirtyMapListener listener : listeners)
          listener.mappingsRemoved( copy);
      }
    }, null, null);
  }

  public void removeAll( final Collection keys)
  {
    for (final Object key : keys)
      map.remove( key);
  }

  private boolean replaceMarks( final Map additions, final Object localMark)
  {
    boolean changed = false;
    synchronized (map)
    {
      for (final Object o : additions.entrySet())
      {
        final Map.Entry entry = (Map.Entry) o;
        final Object current = map.get( entry.getKey());
        if (current == localMark || current == null || current == this.localMark)
        {
          if (entry.getValue() != null)
            map.put( entry.getKey(), entry.getValue());
          else
            map.remove( entry.getKey());
          changed = true;
        }
      }
    }
    return changed;
  }

  private void removeMarks( final Collection keys, final Object localMark)
  {
    if (keys == null || localMark == null)
      return;
    synchronized (map)
    {
      for (final Object key : keys)
        if (map.get( key) == localMark)
          map.remove( key);
    }
  }

  private void afterCommit( final Runnable onCommit, final Collection markedKeys, final Object localMark)
  {
    Transaction transaction = null;
    try
    {
      transaction = Transaction.getCurrentTransaction();
    }
    catch (final WTException e)
    {
      logger.error( "Failed to get current transaction; applying change now", e);
    }
    if (transaction == null)
    {
      onCommit.run();
      return;
    }
    final boolean[] rolledBack = new boolean[1];
    try
    {
      transaction.addLocalTransactionListener( new TransactionListener()
      {
        public void notifyCommit()
        {
        }

        public void notifyRollback()
        {
          rolledBack[0] = true;
          removeMarks( markedKeys, localMark);
        }
      });
      Transaction.addTransactionListener( new TransactionListener()
      {
        public void notifyCommit()
        {
          if (!rolledBack[0])
            onCommit.run();
        }

        public void notifyRollback()
        {
          removeMarks( markedKeys, localMark);
        }
      });
    }
    catch (final WTException e)
    {
      logger.error( "Failed to add transaction listener; applying change now", e);
      onCommit.run();
    }
  }

  public int size()
  {
    return map.size();
  }

  public boolean isEmpty()
  {
    return map.isEmpty();
  }

  public boolean containsKey( final Object key)
  {
    return map.containsKey( key);
  }

  public boolean containsValue( final Object value)
  {
    return map.containsValue( value);
  }

  public Object get( final Object key)
  {
    return map.get( key);
  }

  public Object put( final Object key, final Object value)
  {
    return map.put( key, value);
  }

  public Object remove( final Object key)
  {
    return map.remove( key);
  }

  public void putAll( final Map m)
  {
    map.putAll( m);
  }

  public void clear()
  {
    map.clear();
  }

  public Set keySet()
  {
    return map.keySet();
  }

  public Collection values()
  {
    return map.values();
  }

  public Set entrySet()
  {
    return map.entrySet();
  }
}
