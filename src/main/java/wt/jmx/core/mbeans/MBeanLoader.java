package wt.jmx.core.mbeans;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;

public final class MBeanLoader extends SelfAwareMBean implements MBeanLoaderMBean, NotificationEmitter {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "MBeanLoader"}};
    public static final String LOAD_STARTED_NOTIF_TYPE = MBeanLoader.class.getName() + ".loadStarted";
    public static final String LOAD_FINISHED_NOTIF_TYPE = MBeanLoader.class.getName() + ".loadFinished";
    public static final String SAVE_STARTED_NOTIF_TYPE = MBeanLoader.class.getName() + ".saveStarted";
    public static final String SAVE_FINISHED_NOTIF_TYPE = MBeanLoader.class.getName() + ".saveFinished";

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final MBeanNotificationInfo[] NOTIF_INFO = {
        new MBeanNotificationInfo(new String[] {LOAD_STARTED_NOTIF_TYPE, LOAD_FINISHED_NOTIF_TYPE,
                                                SAVE_STARTED_NOTIF_TYPE, SAVE_FINISHED_NOTIF_TYPE},
                                  Notification.class.getName(),
                                  RESOURCE.getString(mbeansResource.MBEAN_LOADER_NOTIF_DESCR))
    };

    private final URL configFileURL;
    private final String loaderName;
    private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport(NOTIF_INFO);
    private final List<SelfAwareMBean> loadedMBeans = new ArrayList<SelfAwareMBean>();
    private long loadedLastModified;
    private final PeriodicTaskSupport reloadTask;

    private MBeanLoader(URL configFileURL, int checkIntervalSeconds, String loaderName) throws NotCompliantMBeanException {
        super(MBeanLoaderMBean.class);
        this.configFileURL = configFileURL;
        this.loaderName = loaderName;
        this.reloadTask = new PeriodicTaskSupport(checkIntervalSeconds) {
            @Override protected Runnable createTask() {
                return new Runnable() {
                    public void run() { reloadIfModified(); }
                };
            }
        };
    }

    public static MBeanLoader createAndRegisterMBeanLoader(String configFile, int checkIntervalSeconds, String loaderName,
                                                           boolean loadNow)
        throws IOException, SAXException, NotCompliantMBeanException {
        final File file = new File(configFile);
        final URL url = (file.exists() ? file.toURI().toURL() : new URL(configFile));
        final MBeanLoader loader = new MBeanLoader(url, checkIntervalSeconds, MBeanUtilities.cleanupString(loaderName, null));
        loader.register();
        if (loadNow)
            loader.load();
        return loader;
    }

    public String[][] getObjectNameSuffix() {
        if (loaderName == null)
            return OBJECT_NAME_POSTFIX;
        return new String[][] {OBJECT_NAME_POSTFIX[0], {"name", loaderName}};
    }

    public String getMBeanConfigFileURL() { return configFileURL.toString(); }
    public int getCheckIntervalSeconds() { return reloadTask.getTaskIntervalSeconds(); }
    public void setCheckIntervalSeconds(int seconds) { reloadTask.setTaskIntervalSeconds(seconds); }

    @Override
    protected void onStart() {
        super.onStart();
        reloadTask.start();
    }

    @Override
    protected void onStop() {
        reloadTask.stop();
        unload();
        super.onStop();
    }

    private long getLastModified() throws IOException {
        final URLConnection connection = configFileURL.openConnection();
        try {
            return connection.getLastModified();
        }
        finally {
            try {
                connection.getInputStream().close();
            }
            catch (IOException e) {
                // no stream was opened
            }
        }
    }

    void reloadIfModified() {
        try {
            final long lastModified = getLastModified();
            synchronized (this) {
                if (lastModified == loadedLastModified)
                    return;
            }
            unload();
            load();
        }
        catch (IOException | SAXException | RuntimeException e) {
            getLogger().error("Failed to reload MBeans from " + configFileURL, e);
        }
    }

    public synchronized void load() throws IOException, SAXException {
        sendNotification(LOAD_STARTED_NOTIF_TYPE, mbeansResource.MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG);
        final long lastModified = getLastModified();
        final Element root;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(configFileURL.toString()).getDocumentElement();
        }
        catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        loadChildren(root, this);
        loadedLastModified = lastModified;
        sendNotification(LOAD_FINISHED_NOTIF_TYPE, mbeansResource.MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG);
    }

    private void loadChildren(Element parent, BaseObjectNamed owner) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "MBean".equals(node.getNodeName()))
                loadMBean((Element) node, owner);
        }
    }

    private void loadMBean(Element element, BaseObjectNamed owner) {
        final String className = element.getAttribute("className");
        try {
            final Object instance = Class.forName(className).getConstructor().newInstance();
            if (!(instance instanceof SelfAwareMBean)) {
                getLogger().error(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.CLASS_DOES_NOT_EXTEND_MSG),
                                                               new Object[] {className, SelfAwareMBean.class.getName()}));
                return;
            }
            final SelfAwareMBean mbean = (SelfAwareMBean) instance;
            mbean.setOwnerMBean(owner);
            final ObjectName name = mbean.register();
            if (name == null)
                return;
            loadedMBeans.add(mbean);
            final MBeanAttributeInfo[] attrInfos = mbean.getMBeanInfo().getAttributes();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "Attribute".equals(node.getNodeName())) {
                    final Element attr = (Element) node;
                    final String attrName = attr.getAttribute("name");
                    for (MBeanAttributeInfo info : attrInfos) {
                        if (info.getName().equals(attrName) && info.isWritable())
                            getMBeanServer().setAttribute(name, new Attribute(attrName,
                                                                               convert(attr.getTextContent().trim(), info.getType())));
                    }
                }
            }
            loadChildren(element, mbean);
        }
        catch (ReflectiveOperationException | JMException | RuntimeException e) {
            getLogger().error("Failed to load MBean " + className, e);
        }
    }

    private static Object convert(String value, String type) {
        switch (type) {
            case "int": case "java.lang.Integer": return Integer.valueOf(value);
            case "long": case "java.lang.Long": return Long.valueOf(value);
            case "double": case "java.lang.Double": return Double.valueOf(value);
            case "float": case "java.lang.Float": return Float.valueOf(value);
            case "boolean": case "java.lang.Boolean": return Boolean.valueOf(value);
            default: return value;
        }
    }

    public void unload() {
        final SelfAwareMBean[] mbeans;
        synchronized (this) {
            mbeans = loadedMBeans.toArray(new SelfAwareMBean[loadedMBeans.size()]);
            loadedMBeans.clear();
            loadedLastModified = 0L;
        }
        for (int i = mbeans.length - 1; i >= 0; --i)
            mbeans[i].deregister();
    }

    private void sendNotification(String type, String messageKey) {
        notificationEmitter.sendNotification(
            new Notification(type, this, MBeanUtilities.getNotificationSequenceNumber(),
                             MBeanUtilities.formatMessage(RESOURCE.getString(messageKey), new Object[] {configFileURL})));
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
