package wt.services.ac;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class DefaultServices
{
	private DefaultServices() {
	}

	public static Object getService(Object requestor, Class serviceType, String selector) {
		return DefaultServiceProvider.getDefault().getConfiguredService(requestor, serviceType.getName(), selector);
	}
}
