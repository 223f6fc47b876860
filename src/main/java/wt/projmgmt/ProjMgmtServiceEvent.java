package wt.projmgmt;

import java.util.Map;

import wt.events.KeyedEvent;

public class ProjMgmtServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	private final Map eventData;

	public ProjMgmtServiceEvent(String eventType, Object target, Map eventData) {
		super(eventType, target);
		this.eventData = eventData;
	}

	public Map getEventData() {
		return eventData;
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(ProjMgmtServiceEvent.class.getName(), eventType);
	}
}
