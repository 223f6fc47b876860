package wt.intersvrcom;

import wt.events.KeyedEvent;

public class SiteMonitorEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String SITE_MONITOR_STARTED = "SITE_MONITOR_STARTED";

	public SiteMonitorEvent(String eventType) {
		super(eventType);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(SiteMonitorEvent.class, eventType);
	}
}
