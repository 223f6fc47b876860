package wt.adapter.query;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

/**
 * The auto-navigation delegate of a class: the wt.adapter.query.NavigationDelegate that service.properties names for
 * it (none ship).
 */
public class NavigationDelegateFactory {

    private static final NavigationDelegateFactory INSTANCE = new NavigationDelegateFactory();

    public static NavigationDelegateFactory getInstance() {
        return INSTANCE;
    }

    public NavigationDelegate getDelegate(Class objectClass) {
        return (NavigationDelegate) DefaultServiceProvider.getDefault().getConfiguredService(objectClass, NavigationDelegate.class.getName(), null);
    }
}
