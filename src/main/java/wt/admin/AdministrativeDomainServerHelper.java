package wt.admin;

import wt.services.ServiceFactory;

public class AdministrativeDomainServerHelper {

    public static final AdministrativeDomainManagerSvr manager = ServiceFactory.getService(AdministrativeDomainManagerSvr.class);
}
