package wt.facade.ixb;

import wt.events.KeyedEvent;

public class ImportEvent extends KeyedEvent {
    private static final long serialVersionUID = 1L;

    public static final String NEW_OBJECTS = "NEW_OBJECTS";
    public static final String UPDATED_OBJECTS = "UPDATED_OBJECTS";
    public static final String SKIPPED_OBJECTS = "SKIPPED_OBJECTS";

    public ImportEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }
}
