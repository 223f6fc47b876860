package wt.vc.baseline;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;

public class BaselineServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String POST_ADD_BASELINE = "POST_ADD_BASELINE";
    public static final String PRE_REMOVE_BASELINE = "PRE_REMOVE_BASELINE";
    public static final String POST_REMOVE_BASELINE = "POST_REMOVE_BASELINE";
    public static final String POST_REPLACE_BASELINE = "POST_REPLACE_BASELINE";

    private Baseline baseline;

    public BaselineServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public BaselineServiceEvent(String eventType, Baseline baseline, Object target) {
        super(eventType, target);
        this.baseline = baseline;
    }

    public Baseline getBaseline() {
        return baseline;
    }

    public WTCollection getTargetItems() {
        return (WTCollection) getEventTarget();
    }

    public WTValuedMap getTargetMap() {
        return (WTValuedMap) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(BaselineServiceEvent.class.getName(), eventType);
    }
}
