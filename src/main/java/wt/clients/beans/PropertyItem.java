package wt.clients.beans;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import wt.introspection.WTIntrospector;

public class PropertyItem {

    private final PropertyDescriptor descriptor;

    public PropertyItem(PropertyDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public boolean isRequired() {
        return Boolean.TRUE.equals(descriptor.getValue(WTIntrospector.REQUIRED));
    }

    public int getUpperLimit() {
        Object limit = descriptor.getValue(WTIntrospector.UPPER_LIMIT);
        return (limit instanceof Number) ? ((Number) limit).intValue() : 0;
    }

    public boolean isUpdateable() {
        Object updateable = descriptor.getValue(WTIntrospector.UPDATEABLE);
        return (updateable == null) ? descriptor.getWriteMethod() != null : Boolean.TRUE.equals(updateable);
    }

    public boolean isWriteable(Class objectClass) {
        if (descriptor.getWriteMethod() != null)
            return true;
        if (objectClass == null)
            return false;
        String name = descriptor.getName();
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : objectClass.getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(descriptor.getPropertyType()))
                return true;
        }
        return false;
    }
}
