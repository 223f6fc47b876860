package wt.enterprise;

import java.util.Map;

import wt.events.KeyedEvent;
import wt.fc.collections.WTKeyedMap;

public class EnterpriseServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String POST_COPY = "POST_COPY";

    private Map copyRuleMap;

    public EnterpriseServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public EnterpriseServiceEvent(String eventType, WTKeyedMap copies, Map copyRuleMap) {
        super(eventType, copies);
        this.copyRuleMap = copyRuleMap;
    }

    public Map getCopyRuleMap() {
        return copyRuleMap;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EnterpriseServiceEvent.class.getName(), eventType);
    }
}
