package wt.clients.administrator;

import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class OrgServices {

  public static String getDirectoryServiceName( WTPrincipal principal ) throws WTException {
    // a principal kept only in the database (an internal one) has no dn and so no directory service
    String dn = principal.getDn();
    return dn == null ? "" : OrganizationServicesHelper.manager.getDirectoryServiceOfDn( dn );
  }
}
