package wt.jmx.core;

import java.io.IOException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class DynamicMBeanProxy implements DynamicMBean {

    private final MBeanServerConnection connection;
    private final ObjectName objectName;

    private DynamicMBeanProxy(MBeanServerConnection connection, ObjectName objectName) {
        this.connection = connection;
        this.objectName = objectName;
    }

    public static DynamicMBeanProxy newDynamicMBeanProxy(MBeanServerConnection connection, ObjectName objectName) {
        return new DynamicMBeanProxy(connection, objectName);
    }

    private MBeanException wrap(Exception e) {
        return new MBeanException(e, "Remote call to " + objectName + " failed");
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        try {
            return connection.getAttribute(objectName, attribute);
        }
        catch (InstanceNotFoundException | IOException e) {
            throw wrap(e);
        }
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        try {
            connection.setAttribute(objectName, attribute);
        }
        catch (InstanceNotFoundException | IOException e) {
            throw wrap(e);
        }
    }

    public AttributeList getAttributes(String[] attributes) {
        try {
            return connection.getAttributes(objectName, attributes);
        }
        catch (InstanceNotFoundException | ReflectionException | IOException e) {
            return new AttributeList();
        }
    }

    public AttributeList setAttributes(AttributeList attributes) {
        try {
            return connection.setAttributes(objectName, attributes);
        }
        catch (InstanceNotFoundException | ReflectionException | IOException e) {
            return new AttributeList();
        }
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        try {
            return connection.invoke(objectName, actionName, params, signature);
        }
        catch (InstanceNotFoundException | IOException e) {
            throw wrap(e);
        }
    }

    public MBeanInfo getMBeanInfo() {
        try {
            return connection.getMBeanInfo(objectName);
        }
        catch (InstanceNotFoundException | IntrospectionException | ReflectionException | IOException e) {
            throw new IllegalStateException("Remote call to " + objectName + " failed", e);
        }
    }
}
