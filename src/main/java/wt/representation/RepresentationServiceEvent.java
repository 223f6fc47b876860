package wt.representation;

import wt.events.KeyedEvent;

public class RepresentationServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public RepresentationServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(RepresentationServiceEvent.class.getName(), eventType);
    }
}
