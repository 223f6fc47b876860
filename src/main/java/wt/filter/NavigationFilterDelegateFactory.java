package wt.filter;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class NavigationFilterDelegateFactory {

	public NavigationFilterDelegate2 getDelegate(NavigationFilter2 filter) {
		return (NavigationFilterDelegate2) DefaultServiceProvider.getDefault().getConfiguredService(filter,
				NavigationFilterDelegate2.class.getName(), null);
	}

	public NavigationFilterDelegate[] getNavigationFilterDelegates(FilterTemplate template) {
		String selector = template instanceof NavigationFilterTemplate && ((NavigationFilterTemplate) template).getFilterType() != null
				? ((NavigationFilterTemplate) template).getFilterType().toString() : null;
		NavigationFilterDelegate delegate = (NavigationFilterDelegate) DefaultServiceProvider.getDefault().getConfiguredService(
				template, NavigationFilterDelegate.class.getName(), selector);
		return delegate == null ? new NavigationFilterDelegate[0] : new NavigationFilterDelegate[] { delegate };
	}
}
