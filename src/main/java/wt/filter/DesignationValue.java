package wt.filter;

import java.io.Serializable;

public class DesignationValue implements Comparable<DesignationValue>, Serializable {

    static final long serialVersionUID = 1;

    private static final String FIELD_SEPARATOR = "_:_";

    private String value;
    private int usage;
    private String displayName;

    public static DesignationValue newDesignationValue(String value, int usage) {
        return newDesignationValue(value, usage, null);
    }

    public static DesignationValue newDesignationValue(String value, int usage, String displayName) {
        DesignationValue designationValue = new DesignationValue();
        designationValue.value = value;
        designationValue.usage = usage;
        designationValue.displayName = displayName;
        return designationValue;
    }

    public static DesignationValue toDesignationValue(String externalForm) {
        String[] fields = externalForm.split(FIELD_SEPARATOR, -1);
        DesignationValue designationValue = new DesignationValue();
        designationValue.value = fields[0];
        if (fields.length > 1 && fields[1].length() > 0)
            designationValue.usage = Integer.parseInt(fields[1]);
        if (fields.length > 2 && !"null".equals(fields[2]))
            designationValue.displayName = fields[2];
        return designationValue;
    }

    public String toExternalForm() {
        return value + FIELD_SEPARATOR + usage + FIELD_SEPARATOR + displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getDisplayName() {
        return (displayName == null || displayName.trim().length() == 0) ? value : displayName;
    }

    public int compareTo(DesignationValue other) {
        if (value == null)
            return other.value == null ? 0 : -1;
        return other.value == null ? 1 : value.compareTo(other.value);
    }

    public boolean equals(Object other) {
        return other instanceof DesignationValue && compareTo((DesignationValue) other) == 0;
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}
