package wt.workflow.definer;

import java.io.Serializable;
import java.util.Locale;

import wt.util.WTException;

public class WfVariableInfo implements Serializable {

    static final long serialVersionUID = 1;

    private String name;
    private String typeName;
    private String displayName;
    private Object defaultValue;
    private boolean required;
    private boolean visible = true;
    private boolean readOnly;
    private WfDestination destination;

    public static WfVariableInfo newWfVariableInfo() throws WTException {
        return new WfVariableInfo();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Class getVariableClass() {
        if (typeName == null)
            return null;
        try {
            return Class.forName(typeName);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(typeName, e);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName(Locale locale) {
        return (displayName == null) ? name : displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public WfDestination getDestination() {
        return destination;
    }

    public void setDestination(WfDestination destination) {
        this.destination = destination;
    }
}
