package wt.facade.netmarkets;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class ProfileHelper {

    private ProfileHelper() {
    }

    public static ProfileFacade getFacade() {
        return (ProfileFacade) DefaultServiceProvider.getService(ProfileFacade.class);
    }
}
