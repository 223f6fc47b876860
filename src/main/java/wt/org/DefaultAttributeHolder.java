package wt.org;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultAttributeHolder implements AttributeHolder, Serializable {

    static final long serialVersionUID = 1;

    private final Map<String, List<Object>> attributes = new LinkedHashMap<String, List<Object>>();

    public Enumeration getAttrNames() {
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    public Enumeration getValues(String name) {
        List<Object> values = attributes.get(name);
        return Collections.enumeration(values == null ? Collections.emptyList() : new ArrayList<Object>(values));
    }

    public Object getSingleValue(String name) {
        List<Object> values = attributes.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public void addValue(String name, Object value) {
        attributes.computeIfAbsent(name, n -> new ArrayList<Object>()).add(value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
