package wt.org.delegate;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class OrganizationServicesDelegateFactory {

    public PrincipalMatchDelegate getPrincipalMatchDelegate(Object requestor, String selector) {
        return (PrincipalMatchDelegate) DefaultServiceProvider.getService(PrincipalMatchDelegate.class, selector, requestor);
    }
}
