package wt.adapter.event.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The event a listener is configured for: its class and its event keys (a key with '/' is complete, others are
 * completed with the event class).
 */
public class Event {

    private final String clazz;
    private final List<String> keys = new ArrayList<String>();

    public Event(String clazz) {
        this.clazz = clazz;
    }

    public String getClazz() {
        return clazz;
    }

    public List<String> getKeys() {
        return keys;
    }
}
