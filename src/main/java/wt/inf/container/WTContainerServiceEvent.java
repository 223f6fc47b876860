package wt.inf.container;

import wt.events.KeyedEvent;

public class WTContainerServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_CREATE = "PRE_CREATE";
    public static final String POST_CREATE = "POST_CREATE";

    public WTContainerServiceEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public WTContainerServiceEvent(WTContainer container, String eventType) {
        super(eventType, container);
    }

    public Object getTarget() {
        return getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(WTContainerServiceEvent.class.getName(), eventType);
    }
}
