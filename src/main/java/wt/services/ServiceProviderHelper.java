package wt.services;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class ServiceProviderHelper
{
	private ServiceProviderHelper() {
	}

	public static Object getService(Class serviceType, String selector) {
		return DefaultServiceProvider.getService(serviceType, selector);
	}
}
