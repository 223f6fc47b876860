package wt.iba.value.service;

import wt.events.KeyedEvent;

public class IBAValueManagerEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public IBAValueManagerEvent(String eventType, Object target) {
		super(eventType, target);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(IBAValueManagerEvent.class.getName(), eventType);
	}
}
