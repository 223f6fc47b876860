package wt.clients.administrator;

import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class OrgServices {

  public static String getDirectoryServiceName( WTPrincipal principal ) throws WTException {
    return OrganizationServicesHelper.manager.getDirectoryServiceOfDn( principal.getDn() );
  }
}
