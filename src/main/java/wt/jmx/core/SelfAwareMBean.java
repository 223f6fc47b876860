package wt.jmx.core;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.jmx.core.mbeans.Dumper;
import wt.log4j.LogR;

public abstract class SelfAwareMBean extends StandardMBean implements MBeanRegistration, BaseObjectNamed {

    private static final ConcurrentMap<ObjectName,SelfAwareMBean> REGISTERED_MBEANS =
        new ConcurrentHashMap<ObjectName,SelfAwareMBean>();

    private volatile ObjectName objectName;
    private volatile BaseObjectNamed ownerMBean;
    private volatile boolean started;
    private MBeanServer mbeanServer;

    protected SelfAwareMBean(Class<?> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }

    protected <T> SelfAwareMBean(T implementation, Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(implementation, mbeanInterface);
    }

    protected SelfAwareMBean(Class<?> mbeanInterface, boolean isMXBean) {
        super(mbeanInterface, isMXBean);
    }

    public abstract String[][] getObjectNameSuffix();

    public static SelfAwareMBean getSelfAwareMBean(ObjectName objectName) {
        return REGISTERED_MBEANS.get(objectName);
    }

    public static Iterator<? extends SelfAwareMBean> getRegisteredMBeanIterator() {
        return REGISTERED_MBEANS.values().iterator();
    }

    protected Logger getLogger() {
        return LogR.getLogger(getClass().getName());
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public BaseObjectNamed getOwnerMBean() {
        return ownerMBean;
    }

    public synchronized void setOwnerMBean(BaseObjectNamed owner) {
        this.ownerMBean = owner;
    }

    public String getObjectNameString() {
        final BaseObjectNamed owner = ownerMBean;
        final ObjectName ownerName = (owner != null ? owner.getObjectName() : null);
        final String[][] suffix = getObjectNameSuffix();
        if (ownerName != null) {
            boolean keysClash = false;
            for (String[] prop : suffix)
                keysClash |= (ownerName.getKeyProperty(prop[0]) != null);
            if (!keysClash)
                return MBeanRegistry.getPostfixedObjectNameString(ownerName, suffix);
        }
        return MBeanRegistry.DOMAIN + ':' + MBeanRegistry.getPropString(suffix);
    }

    public ObjectName register() {
        return MBeanRegistry.registerMBean(this, getObjectNameString());
    }

    public ObjectName register(BaseObjectNamed owner) {
        setOwnerMBean(owner);
        return register();
    }

    public void deregister() {
        final ObjectName name = objectName;
        if (name != null)
            MBeanRegistry.unregisterMBean(name);
    }

    public void destroy() {
        deregister();
        setOwnerMBean(null);
    }

    public boolean isRegistered() {
        return (objectName != null);
    }

    public boolean isStarted() {
        return started;
    }

    protected MBeanServer getMBeanServer() {
        return (mbeanServer != null ? mbeanServer : MBeanRegistry.getMBeanServer());
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.mbeanServer = server;
        objectName = (name != null ? name : new ObjectName(getObjectNameString()));
        return objectName;
    }

    public void postRegister(Boolean registrationDone) {
        if (!Boolean.TRUE.equals(registrationDone)) {
            objectName = null;
            return;
        }
        REGISTERED_MBEANS.put(objectName, this);
        synchronized (this) {
            started = true;
            try {
                onStart();
            }
            catch (RuntimeException e) {
                getLogger().error("Failed to start MBean", e);
            }
        }
    }

    public void preDeregister() throws Exception {
    }

    public void postDeregister() {
        synchronized (this) {
            if (started) {
                try {
                    onStop();
                }
                catch (RuntimeException e) {
                    getLogger().error("Failed to stop MBean", e);
                }
                started = false;
            }
        }
        final ObjectName name = objectName;
        if (name != null)
            REGISTERED_MBEANS.remove(name, this);
        objectName = null;
    }

    public void emailThisMBean(String addressesOrEmailList, String subject)
        throws IOException, MalformedObjectNameException, SAXException {
        Dumper.getInstance(this, true).emailMBeans(objectName, addressesOrEmailList, subject, true, null, false);
    }
}
