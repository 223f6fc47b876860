package wt.filter;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class GetDefaultNavCriteriaDelegateFactory {

	public GetDefaultNavCriteriaDelegate getDelegate(Class<?> applicableType) {
		return (GetDefaultNavCriteriaDelegate) DefaultServiceProvider.getDefault().getConfiguredService(applicableType,
				GetDefaultNavCriteriaDelegate.class.getName(), null);
	}
}
