package wt.lifecycle;

import wt.events.KeyedEvent;

public class LifeCycleServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public LifeCycleServiceEvent(LifeCycleService service, String eventType, Object target) {
		super(eventType, target);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(LifeCycleServiceEvent.class.getName(), eventType);
	}
}
