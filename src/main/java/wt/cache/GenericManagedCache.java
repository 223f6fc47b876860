package wt.cache;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class GenericManagedCache<K, V> extends ManagedCache<K, V>
{
  private static final Logger logger = LogR.getLogger(GenericManagedCache.class.getName());

  private final ManagedCache.Monitor mbean;

  public GenericManagedCache( final String name, final int maxSize)
  {
    super( maxSize);
    ManagedCache.Monitor monitor = null;
    try
    {
      monitor = new ManagedCache.Monitor( this, name, AbstractCacheMonitor.MonitorType.GENERIC);
      monitor.register();
    }
    catch (final NotCompliantMBeanException e)
    {
      logger.error( "Failed to create cache MBean for " + name, e);
    }
    mbean = monitor;
  }

  public void deregisterMBean()
  {
    if (mbean != null)
      mbean.deregister();
  }
}
