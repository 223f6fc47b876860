package wt.fedInfra;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class FederationActionFactory {

    public FederationActionDelegate getAction(String actionType) {
        return (FederationActionDelegate) DefaultServiceProvider.getService(FederationActionDelegate.class, actionType);
    }
}
