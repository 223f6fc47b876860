package wt.services;

import wt.events.KeyedEventListenerAdapter;

public class ServiceEventListenerAdapter extends KeyedEventListenerAdapter
{
	private final String serviceId;

	public ServiceEventListenerAdapter(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + serviceId + "]";
	}
}
