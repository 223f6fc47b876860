package wt.notify;

import java.util.concurrent.ConcurrentHashMap;

import wt.admin.Selector;

public class NotificationListCache {

	private final ConcurrentHashMap<Selector, NotificationList> lists = new ConcurrentHashMap<Selector, NotificationList>();

	public NotificationList get(Selector selector) {
		return lists.get(Selector.newSelector(selector));
	}

	public void put(Selector selector, NotificationList list) {
		if (list == null)
			lists.remove(Selector.newSelector(selector));
		else
			lists.put(Selector.newSelector(selector), list);
	}

	public void clear() {
		lists.clear();
	}
}
