package wt.eff;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;

public class EffGroupAssistantEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private EffGroup[] effGroups;

    public EffGroupAssistantEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public EffGroupAssistantEvent(String eventType, WTCollection targets, EffGroup[] effGroups) {
        super(eventType, targets);
        this.effGroups = effGroups;
    }

    public WTCollection getEffRecordables() {
        return (WTCollection) getEventTarget();
    }

    public EffGroup[] getEffGroups() {
        return effGroups;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EffGroupAssistantEvent.class.getName(), eventType);
    }
}
