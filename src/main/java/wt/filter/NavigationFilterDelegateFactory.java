package wt.filter;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class NavigationFilterDelegateFactory {

	public NavigationFilterDelegate2 getDelegate(NavigationFilter2 filter) {
		return (NavigationFilterDelegate2) DefaultServiceProvider.getDefault().getConfiguredService(filter,
				NavigationFilterDelegate2.class.getName(), null);
	}
}
