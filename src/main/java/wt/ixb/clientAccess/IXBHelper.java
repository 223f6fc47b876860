package wt.ixb.clientAccess;

import wt.services.ServiceFactory;

public class IXBHelper
{
  public static final IXBService service = ServiceFactory.getService(IXBService.class);

  private IXBHelper() {
  }
}
