package wt.jmx.core.mbeans;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

public abstract class DeluxeStatsAndListenersMonitor<T> extends DeluxeStatsMonitor {

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final String[] LISTENER_ITEMS = {"name", "className"};
    private static final CompositeType LISTENER_ROW_TYPE;
    private static final TabularType LISTENER_DATA_TYPE;

    static {
        try {
            LISTENER_ROW_TYPE =
                new CompositeType(DeluxeStatsAndListenersMonitor.class.getName() + ".listenerData",
                                  RESOURCE.getString(mbeansResource.CHILD_DATA_TYPE_DESCR), LISTENER_ITEMS,
                                  new String[] {RESOURCE.getString(mbeansResource.CHILD_NAME_ITEM_DESCR),
                                                RESOURCE.getString(mbeansResource.CHILD_CLASS_ITEM_DESCR)},
                                  new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING});
            LISTENER_DATA_TYPE =
                new TabularType(DeluxeStatsAndListenersMonitor.class.getName() + ".listenerDataTable",
                                RESOURCE.getString(mbeansResource.CHILD_DATA_TABLE_TYPE_DESCR), LISTENER_ROW_TYPE,
                                new String[] {"name"});
        }
        catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile Map<String,ContextListener<T>> contextListeners = new TreeMap<String,ContextListener<T>>();

    protected DeluxeStatsAndListenersMonitor(Class<?> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }

    protected static TabularType getContextListenerDataType() {
        return LISTENER_DATA_TYPE;
    }

    protected void notifyContextStarted(T context) {
        for (ContextListener<T> listener : contextListeners.values()) {
            try {
                listener.started(context);
            }
            catch (RuntimeException e) {
                getLogger().error("Context listener failed", e);
            }
        }
    }

    protected void notifyContextCompleted(T context) {
        for (ContextListener<T> listener : contextListeners.values()) {
            try {
                listener.completed(context);
            }
            catch (RuntimeException e) {
                getLogger().error("Context listener failed", e);
            }
        }
    }

    public String[] getContextListenerNames() {
        final Map<String,ContextListener<T>> listeners = contextListeners;
        return listeners.keySet().toArray(new String[listeners.size()]);
    }

    public TabularData getContextListenerData() throws OpenDataException {
        final Map<String,ContextListener<T>> listeners = contextListeners;
        final TabularDataSupport data = MBeanUtilities.newTabularDataSupport(LISTENER_DATA_TYPE, listeners.size(), 0.75f);
        for (Map.Entry<String,ContextListener<T>> entry : listeners.entrySet())
            data.put(new CompositeDataSupport(LISTENER_ROW_TYPE, LISTENER_ITEMS,
                                              new Object[] {entry.getKey(), entry.getValue().getClass().getName()}));
        return data;
    }

    @SuppressWarnings("unchecked")
    public void addContextListener(String listenerName, String listenerClassName)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        final Class<?> listenerClass = Class.forName(listenerClassName);
        if (!ContextListener.class.isAssignableFrom(listenerClass))
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.CLASS_DOES_NOT_EXTEND_MSG),
                                                                             new Object[] {listenerClassName, ContextListener.class.getName()}));
        final ContextListener<T> listener;
        try {
            listener = (ContextListener<T>) listenerClass.getConstructor(String.class).newInstance(listenerName);
        }
        catch (NoSuchMethodException | InvocationTargetException e) {
            final InstantiationException ie = new InstantiationException(listenerClassName);
            ie.initCause(e);
            throw ie;
        }
        synchronized (this) {
            if (contextListeners.containsKey(listenerName))
                throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.MBEAN_ALREADY_EXISTS_MSG),
                                                                                 new Object[] {listenerName}));
            if (listener instanceof SelfAwareMBean) {
                ((SelfAwareMBean) listener).setOwnerMBean(this);
                ((SelfAwareMBean) listener).register();
            }
            final Map<String,ContextListener<T>> newListeners = new TreeMap<String,ContextListener<T>>(contextListeners);
            newListeners.put(listenerName, listener);
            contextListeners = newListeners;
        }
    }

    public void removeContextListener(String listenerName) {
        final ContextListener<T> listener;
        synchronized (this) {
            final Map<String,ContextListener<T>> newListeners = new TreeMap<String,ContextListener<T>>(contextListeners);
            listener = newListeners.remove(listenerName);
            contextListeners = newListeners;
        }
        if (listener instanceof SelfAwareMBean)
            ((SelfAwareMBean) listener).deregister();
    }

    @Override
    protected void onStop() {
        for (String name : getContextListenerNames())
            removeContextListener(name);
        super.onStop();
    }
}
