package wt.cache;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

public abstract class AbstractCacheMonitor extends SelfAwareMBean
{
  public enum MonitorType
  {
    DEFAULT("Caches"),
    GENERIC("GenericCaches"),
    REFERENCE_CACHE("ReferenceCaches");

    private final String objectNameValue;

    MonitorType( final String objectNameValue)
    {
      this.objectNameValue = objectNameValue;
    }

    public String getObjectNameValue()
    {
      return objectNameValue;
    }
  }

  protected final String name;
  protected final MonitorType monitorType;

  protected AbstractCacheMonitor( final Class<?> mbeanInterface, final String name, final MonitorType monitorType)
    throws NotCompliantMBeanException
  {
    super( mbeanInterface);
    this.name = name;
    this.monitorType = (monitorType != null ? monitorType : MonitorType.DEFAULT);
  }

  @Override
  public String[][] getObjectNameSuffix()
  {
    return new String[][] { { "wt.subsystem", "Monitors" }, { "wt.monitorType", monitorType.getObjectNameValue() },
      { "wt.cache", name } };
  }

  public String getName()
  {
    return name;
  }
}
