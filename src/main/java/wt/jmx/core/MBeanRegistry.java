package wt.jmx.core;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class MBeanRegistry {

    public static final String DOMAIN = "com.ptc";
    public static final ObjectName MBEAN_SERVER_DELEGATE_OBJECTNAME = MBeanServerDelegate.DELEGATE_NAME;

    private static final Logger logger = LogR.getLogger(MBeanRegistry.class.getName());

    private MBeanRegistry() {
    }

    public static MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public static String getPropString(String[][] props) {
        final StringBuilder sb = new StringBuilder();
        for (String[] prop : props) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(prop[0]).append('=').append(quoteIfNeeded(prop[1]));
        }
        return sb.toString();
    }

    private static String quoteIfNeeded(String value) {
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            if (c == ',' || c == '=' || c == ':' || c == '"' || c == '*' || c == '?' || c == '\n')
                return ObjectName.quote(value);
        }
        return value;
    }

    public static ObjectName createObjectName(String[][] postfixProps) {
        try {
            return new ObjectName(DOMAIN + ':' + getPropString(postfixProps));
        }
        catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getPostfixedObjectNameString(ObjectName baseName, String[][] postfixProps) {
        return baseName.getCanonicalName() + ',' + getPropString(postfixProps);
    }

    public static String getPrefixedObjectNameString(String domain, String[][] prefixProps, ObjectName objectName) {
        return domain + ':' + getPropString(prefixProps) + ',' + objectName.getKeyPropertyListString();
    }

    public static ObjectName registerMBean(Object mbean, String domain, String[][] props) {
        return registerMBean(mbean, domain + ':' + getPropString(props));
    }

    public static ObjectName registerMBean(Object mbean, String objectNameString) {
        try {
            final ObjectName objectName = new ObjectName(objectNameString);
            final MBeanServer server = getMBeanServer();
            if (server.isRegistered(objectName)) {
                if (logger.isDebugEnabled())
                    logger.debug("Replacing MBean registered as " + objectName);
                server.unregisterMBean(objectName);
            }
            return server.registerMBean(mbean, objectName).getObjectName();
        }
        catch (JMException e) {
            logger.error("Failed to register MBean as " + objectNameString, e);
            return null;
        }
    }

    public static boolean unregisterMBean(ObjectName objectName) {
        try {
            getMBeanServer().unregisterMBean(objectName);
            return true;
        }
        catch (InstanceNotFoundException e) {
            return false;
        }
        catch (JMException e) {
            logger.error("Failed to unregister MBean " + objectName, e);
            return false;
        }
    }
}
