package wt.services;

import wt.events.KeyedEvent;

public class StandardManagerServiceEvent extends KeyedEvent
{
	public static final String ALL_SERVICES_STARTED = "ALL_SERVICES_STARTED";

	public StandardManagerServiceEvent(String eventType) {
		super(eventType);
	}

	public StandardManagerServiceEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(StandardManagerServiceEvent.class, eventType);
	}
}
