package wt.vc.wip;

import wt.events.KeyedEvent;
import wt.fc.collections.WTValuedMap;

public class WorkInProgressServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_CHECKIN = "PRE_CHECKIN";
    public static final String POST_CHECKIN = "POST_CHECKIN";
    public static final String PRE_CHECKOUT = "PRE_CHECKOUT";
    public static final String POST_CHECKOUT = "POST_CHECKOUT";
    public static final String PRE_UNDO_CHECKOUT = "PRE_UNDO_CHECKOUT";
    public static final String POST_UNDO_CHECKOUT = "POST_UNDO_CHECKOUT";

    public WorkInProgressServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public WTValuedMap getTargetMap() {
        return (WTValuedMap) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(WorkInProgressServiceEvent.class.getName(), eventType);
    }
}
