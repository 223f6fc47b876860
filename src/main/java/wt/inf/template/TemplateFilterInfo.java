package wt.inf.template;

import java.io.Serializable;

public class TemplateFilterInfo implements Serializable {

    static final long serialVersionUID = 1;

    private final String name;
    private final String containerClassName;
    private final String locale;
    private final boolean enabled;

    public TemplateFilterInfo(String name, String containerClassName, String locale, boolean enabled) {
        this.name = name;
        this.containerClassName = containerClassName;
        this.locale = locale;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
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
