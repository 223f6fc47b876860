package wt.jmx.core.mbeans;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.management.AttributeChangeNotification;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

public final class PropertiesMonitor extends SelfAwareMBean implements PropertiesMonitorMBean, NotificationEmitter {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Properties"}};

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final MBeanNotificationInfo[] NOTIF_INFO = {
        new MBeanNotificationInfo(new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE},
                                  AttributeChangeNotification.class.getName(),
                                  RESOURCE.getString(mbeansResource.PROP_CHANGE_NOTIF_DESCR))
    };

    private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport(NOTIF_INFO);

    public PropertiesMonitor() throws NotCompliantMBeanException {
        super(PropertiesMonitorMBean.class);
    }

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    public String getProperty(String propertyName) {
        return MBeanUtilities.getProperties().getProperty(propertyName);
    }

    public void setProperty(String propertyName, String newValue) {
        final Properties properties = MBeanUtilities.getProperties();
        final String oldValue;
        synchronized (properties) {
            oldValue = properties.getProperty(propertyName);
            if (newValue == null)
                properties.remove(propertyName);
            else
                properties.setProperty(propertyName, newValue);
        }
        notificationEmitter.sendNotification(
            new AttributeChangeNotification(this, MBeanUtilities.getNotificationSequenceNumber(), System.currentTimeMillis(),
                                            MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.PROP_CHANGE_NOTIF_MSG),
                                                                         new Object[] {propertyName, oldValue, newValue}),
                                            propertyName, String.class.getName(), oldValue, newValue));
    }

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return NOTIF_INFO;
    }
}
