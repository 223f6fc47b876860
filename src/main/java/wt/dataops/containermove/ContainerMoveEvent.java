package wt.dataops.containermove;

import wt.events.KeyedEvent;

public class ContainerMoveEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_CONTAINER_MOVE = "PRE_CONTAINER_MOVE";
    public static final String POST_CONTAINER_MOVE = "POST_CONTAINER_MOVE";

    public ContainerMoveEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(ContainerMoveEvent.class.getName(), eventType);
    }
}
