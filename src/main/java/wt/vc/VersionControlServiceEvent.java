package wt.vc;

import wt.events.KeyedEvent;

public class VersionControlServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String NEW_ITERATION = "NEW_ITERATION";

    public VersionControlServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(VersionControlServiceEvent.class.getName(), eventType);
    }
}
