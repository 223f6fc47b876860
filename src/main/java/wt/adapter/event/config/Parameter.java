package wt.adapter.event.config;

/**
 * A configured event parameter: the task parameter name and the event bean property it is read from.
 */
public class Parameter {

    private final String name;
    private final String property;

    public Parameter(String name, String property) {
        this.name = name;
        this.property = property;
    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
