package wt.eff;

import wt.events.KeyedEvent;

public class EffServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public EffServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }
}
