package wt.occurrence;

import wt.events.KeyedEvent;

public class OccurrenceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public OccurrenceEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(OccurrenceEvent.class.getName(), eventType);
	}
}
