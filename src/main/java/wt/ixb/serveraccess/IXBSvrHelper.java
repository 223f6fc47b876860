package wt.ixb.serveraccess;

import wt.services.ServiceFactory;

public class IXBSvrHelper
{
  public static final IXBSvrService service = ServiceFactory.getService(IXBSvrService.class);

  private IXBSvrHelper() {
  }
}
