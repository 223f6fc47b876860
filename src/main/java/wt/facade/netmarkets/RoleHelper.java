package wt.facade.netmarkets;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class RoleHelper {

    private RoleHelper() {
    }

    public static RoleFacade getFacade() {
        return (RoleFacade) DefaultServiceProvider.getService(RoleFacade.class);
    }
}
