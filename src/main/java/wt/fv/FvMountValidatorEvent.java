package wt.fv;

import wt.events.KeyedEvent;

public class FvMountValidatorEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public FvMountValidatorEvent(String eventType) {
		super(eventType);
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(FvMountValidatorEvent.class.getName(), eventType);
	}
}
