package wt.org;

import java.util.Enumeration;

public interface AttributeHolder {

    public Enumeration getAttrNames();

    public Enumeration getValues(String name);

    public Object getSingleValue(String name);

    public void addValue(String name, Object value);

    public void removeAttribute(String name);
}
