package wt.notify;

import java.rmi.RemoteException;

import wt.admin.Selector;
import wt.cache.CacheManager;

public class NotificationListCache extends CacheManager {

	private static final long serialVersionUID = 1L;

	public NotificationListCache() throws RemoteException {
		super();
	}

	public NotificationList get(Selector selector) {
		return (NotificationList) super.get(Selector.newSelector(selector));
	}

	public void put(Selector selector, NotificationList list) {
		if (list == null)
			super.remove(Selector.newSelector(selector));
		else
			super.put(Selector.newSelector(selector), list);
	}
}
