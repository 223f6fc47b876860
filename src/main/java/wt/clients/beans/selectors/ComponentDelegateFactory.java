package wt.clients.beans.selectors;

import java.beans.PropertyDescriptor;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class ComponentDelegateFactory {

	private static ComponentDelegateFactory instance;

	public static synchronized ComponentDelegateFactory getInstance() {
		if (instance == null)
			instance = new ComponentDelegateFactory();
		return instance;
	}

	public ComponentDelegate getDelegate(PropertyDescriptor descriptor, ComponentContext context) {
		DefaultServiceProvider provider = DefaultServiceProvider.getDefault();
		String type = ComponentDelegate.class.getName();
		Object delegate = provider.getConfiguredService(descriptor.getPropertyType(), type, descriptor.getName());
		if (delegate == null)
			delegate = provider.getConfiguredService(descriptor.getPropertyType(), type, null);
		if (delegate instanceof ComponentDelegateAdapter)
			((ComponentDelegateAdapter) delegate).setCurrentComponentContext(context);
		return (ComponentDelegate) delegate;
	}
}
