package wt.services.applicationcontext;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class ApplicationContextFactory
{
	private ApplicationContextFactory() {
	}

	public static ApplicationContextServices getDefaultApplicationContextServices() {
		return DefaultServiceProvider.getDefault();
	}
}
