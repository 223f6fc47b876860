package wt.preference;

import wt.events.KeyedEvent;

public class PreferenceServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String POST_UPDATE = "POST_UPDATE";

    public PreferenceServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(PreferenceServiceEvent.class.getName(), eventType);
    }
}
