package wt.filter.compare;

import java.io.Serializable;

public class NavCriteriaDifference implements Serializable {

    static final long serialVersionUID = 1;

    private final NavCriteriaDifferenceType type;
    private final String attribute;

    public NavCriteriaDifference(NavCriteriaDifferenceType type, String attribute) {
        this.type = type;
        this.attribute = attribute;
    }

    public NavCriteriaDifferenceType getType() {
        return type;
    }

    public String getAttribute() {
        return attribute;
    }

    public boolean equals(Object other) {
        return other instanceof NavCriteriaDifference && type == ((NavCriteriaDifference) other).type
                && (attribute == null ? ((NavCriteriaDifference) other).attribute == null : attribute.equals(((NavCriteriaDifference) other).attribute));
    }

    public int hashCode() {
        return type.hashCode() * 31 + (attribute == null ? 0 : attribute.hashCode());
    }

    public String toString() {
        return type + " " + attribute;
    }
}
