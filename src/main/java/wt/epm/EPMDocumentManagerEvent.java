package wt.epm;

import wt.events.KeyedEvent;

public class EPMDocumentManagerEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_CHANGE_CAD_NAME = "PRE_CHANGE_CAD_NAME";
    public static final String POST_CHANGE_CAD_NAME = "POST_CHANGE_CAD_NAME";

    public EPMDocumentManagerEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EPMDocumentManagerEvent.class.getName(), eventType);
    }
}
