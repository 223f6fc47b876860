package wt.ownership;

import wt.events.KeyedEvent;
import wt.util.WTException;

public class OwnershipServiceEvent extends KeyedEvent {

    public static final String PRE_CHANGEOWNER = "PRE_CHANGEOWNER";
    public static final String POST_CHANGEOWNER = "POST_CHANGEOWNER";

    private Ownership ownership;

    public OwnershipServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public OwnershipServiceEvent(String eventType, Object target, Ownership ownership) {
        super(eventType, target);
        this.ownership = ownership;
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(OwnershipServiceEvent.class.getName(), eventType);
    }

    @Override
    public KeyedEvent[] toSingleObjectEvents() throws WTException {
        KeyedEvent[] events = super.toSingleObjectEvents();
        for (KeyedEvent event : events) {
            ((OwnershipServiceEvent) event).ownership = ownership;
        }
        return events;
    }
}
