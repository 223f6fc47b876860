package wt.inf.template;

import java.io.Serializable;

public class GeneratedTemplateAttributes implements GeneratedTemplateInstanceAttributes, Serializable {

    static final long serialVersionUID = 1;

    private final String name;
    private final String description;
    private String containerClassName;
    private String locale;
    private boolean enabled = true;

    public GeneratedTemplateAttributes(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public GeneratedTemplateAttributes(String name, String description, String containerClassName, String locale, boolean enabled) {
        this(name, description);
        this.containerClassName = containerClassName;
        this.locale = locale;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getContainerClassName() {
        return containerClassName;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
