package wt.clients.util;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class TaskDelegateFactory {

	public static TaskDelegate instantiateTaskDelegate(Object object) {
		return (TaskDelegate) DefaultServiceProvider.getDefault().getConfiguredService(object, TaskDelegate.class.getName(), null);
	}
}
