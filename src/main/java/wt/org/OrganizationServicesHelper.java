package wt.org;

import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;

public class OrganizationServicesHelper {

    public static final OrganizationServicesManager manager = ServiceFactory.getService(OrganizationServicesManager.class);

    public static final String IXB_CONTAINER_REFERENCE = "IXB_CONTAINER_REFERENCE";
    public static final String PRINCIPALS_UPDATED_FOR_ADHOCS = "PRINCIPALS_UPDATED_FOR_ADHOCS";

    private static final String ACCESS_RESOURCE = "wt.access.accessResource";

    public static WTUser getAdministrator() throws WTException {
        return manager.getUser(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
    }

    public static WTGroup getAdministrators() throws WTException {
        return manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME, AdministrativeDomainHelper.ADMIN_GROUP_SERVICE);
    }

    public static void checkAdministrator() throws WTException {
        WTPrincipal principal = SessionHelper.manager.getPrincipal();
        if (principal.equals(getAdministrator())) {
            return;
        }
        WTGroup administrators = getAdministrators();
        if (administrators == null || !manager.isMember(administrators, principal)) {
            throw new NotAuthorizedException(null, ACCESS_RESOURCE, "19", (Object[]) null);
        }
    }

    public static String getRdnFromDn(String dn) {
        if (dn == null) {
            return null;
        }
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ',') {
                return dn.substring(0, i).trim();
            }
        }
        return dn.trim();
    }
}
