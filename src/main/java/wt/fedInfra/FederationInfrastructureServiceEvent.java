package wt.fedInfra;

import wt.events.KeyedEvent;

public class FederationInfrastructureServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public FederationInfrastructureServiceEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(FederationInfrastructureServiceEvent.class.getName(), eventType);
    }
}
