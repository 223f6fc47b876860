package wt.cache;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

public abstract class ICacheManager extends SelfAwareMBean
{
  protected ICacheManager(Class mbeanInterface) throws NotCompliantMBeanException
  {
    super(mbeanInterface);
  }

  public abstract String getName();

  protected abstract ICache getICache();
}
