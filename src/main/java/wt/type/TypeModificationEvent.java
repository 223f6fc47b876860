package wt.type;

import java.io.Serializable;
import java.util.Map;

import wt.events.KeyedEvent;

public class TypeModificationEvent extends KeyedEvent implements Serializable {

    public enum EVENT_TYPES {
        PRE_DELETE_TYPE, PRE_RENAME_TYPE
    }

    public enum EVENT_DATA_KEYS {
        TYPE_NAME, OLD_TYPE_NAME
    }

    private final boolean targetAType;

    public TypeModificationEvent(EVENT_TYPES eventType, Map<EVENT_DATA_KEYS, Object> eventData, boolean targetAType) {
        super(eventType.name(), eventData);
        this.targetAType = targetAType;
    }

    public boolean isTargetAType() {
        return targetAType;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(TypeModificationEvent.class.getName(), eventType);
    }
}
