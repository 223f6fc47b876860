package wt.session;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class SessionCache extends CacheManager
{
	public SessionCache() throws RemoteException {
		super();
	}

	@Override
	protected Object updateEntry(final Object cache_value, final Object express, final Object value) {
		((SessionContext) cache_value).updateEntry(express, value);
		return cache_value;
	}
}
