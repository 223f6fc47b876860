package wt.adapter.event.config;

import java.util.List;

/**
 * A configured adapter event listener: the event, the Info*Engine task run for it, the event parameters handed to
 * the task, the target types it is restricted to (null: all) and whether it listens to multi-object events.
 */
public class Listener {

    private final Event event;
    private final String task;
    private final Parameters parameters;
    private final List<String> types;
    private final boolean multiobject;

    public Listener(Event event, String task, Parameters parameters, List<String> types, boolean multiobject) {
        this.event = event;
        this.task = task;
        this.parameters = parameters;
        this.types = types;
        this.multiobject = multiobject;
    }

    public Event getEvent() {
        return event;
    }

    public String getTask() {
        return task;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public List<String> getTypes() {
        return types;
    }

    public boolean isMultiobject() {
        return multiobject;
    }
}
