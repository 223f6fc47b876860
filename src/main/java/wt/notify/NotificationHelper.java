package wt.notify;

import wt.services.ServiceFactory;

public class NotificationHelper {

	public static final NotificationManager manager = ServiceFactory.getService(NotificationManager.class);

	private NotificationHelper() {
	}
}
