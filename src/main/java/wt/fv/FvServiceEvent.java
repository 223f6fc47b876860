package wt.fv;

import wt.events.KeyedEvent;

public class FvServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public FvServiceEvent(FvService service, String eventType, Object target) {
		super(eventType, target);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(FvServiceEvent.class.getName(), eventType);
	}
}
