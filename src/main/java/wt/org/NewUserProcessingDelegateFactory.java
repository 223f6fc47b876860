package wt.org;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class NewUserProcessingDelegateFactory {

    public NewUserProcessingDelegate getNewUserProcessingDelegate() {
        return (NewUserProcessingDelegate) DefaultServiceProvider.getService(NewUserProcessingDelegate.class);
    }
}
