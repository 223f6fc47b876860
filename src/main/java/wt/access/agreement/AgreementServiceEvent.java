package wt.access.agreement;

import wt.events.KeyedEvent;

public class AgreementServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public AgreementServiceEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType) {
		return KeyedEvent.generateEventKey(AgreementServiceEvent.class.getName(), eventType);
	}
}
