package wt.notify;

import wt.services.ServiceFactory;

public class NotificationServerHelper {

	public static final NotificationManagerSvr manager = ServiceFactory.getService(NotificationManagerSvr.class);

	private NotificationServerHelper() {
	}
}
