package wt.clients.util;

import java.util.Vector;

public class RefreshService {

	private static final RefreshService service = new RefreshService();

	private final Vector<RefreshListener> listeners = new Vector<RefreshListener>();

	public static RefreshService getRefreshService() {
		return service;
	}

	public void addRefreshListener(RefreshListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void dispatchRefresh(RefreshEvent event) {
		for (Object listener : listeners.toArray())
			((RefreshListener) listener).refreshObject(event);
	}

	public void dispatchRefresh(Object source, int action, Object target) {
		dispatchRefresh(new RefreshEvent(source, action, target));
	}
}
