package wt.notify;

import java.util.Locale;

public interface NotificationManagerSvr {

	public String getEventResource(String key);

	public String getLocalizedEventResourceKey(String key, Locale locale);
}
