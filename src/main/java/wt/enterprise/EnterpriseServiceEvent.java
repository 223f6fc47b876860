package wt.enterprise;

import wt.events.KeyedEvent;

public class EnterpriseServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String POST_COPY = "POST_COPY";

    public EnterpriseServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EnterpriseServiceEvent.class.getName(), eventType);
    }
}
