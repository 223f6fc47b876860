package wt.vc.sessioniteration;

import wt.events.KeyedEvent;

public class SessionIterationEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String POST_CREATE_SESSION_ITERATION = "POST_CREATE_SESSION_ITERATION";
    public static final String PRE_COMMIT_SESSION_ITERATION = "PRE_COMMIT_SESSION_ITERATION";
    public static final String PRE_DELETE_SESSION_ITERATION = "PRE_DELETE_SESSION_ITERATION";

    public SessionIterationEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(SessionIterationEvent.class.getName(), eventType);
    }
}
