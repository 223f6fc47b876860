/*
 * Bridges server events to Info*Engine tasks as described by a Listener configuration.
 * newEventListener picks a single-object or multi-object subclass. The shared constructor resolves
 * the event class, prepares an EventDataExtractor and an optional TypeFilter, and compiles the
 * task so a bad configuration fails at creation. getEventKeys derives the keys to register under.
 * Each notification calls handle, which fills a FORM group from the event and runs the task as the
 * session user or administrator, with the event in the Info*Engine context. A task veto becomes an
 * exception only for vetoable notifications.
 */
package wt.adapter.event;

import com.infoengine.SAK.IeService;
import com.infoengine.SAK.Task;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;
import com.infoengine.util.IeContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.adapter.event.config.Listener;
import wt.events.KeyedEvent;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTProperties;

public abstract class EventListener extends ServiceEventListenerAdapter {

    /**
     * handle places the event in the IeContext under this key for the duration of the task, and
     * removes it afterwards.
     */
    public static final String EVENT_OBJECT_KEY = "WcAdapterEvent";

    /**
     * Server attribute name whose value is "true" or "false".
     */
    public static final String VETOABLE_HEADER = "vetoable";

    /**
     * Read once at class load. It names the Info*Engine VM each task runs against, and it is also
     * the value of the supporting-adapter attribute.
     */
    private static final String WTADAPTER;

    static {
        try {
            WTADAPTER = WTProperties.getLocalProperties().getProperty("wt.federation.ie.VMName");
        }
        catch (IOException exn) {
            // If local properties cannot be read, the class fails to initialize, so no listener
            // can be created.
            throw new ExceptionInInitializerError(exn);
        }
    }

    protected final Logger log = LogR.getLogger(EventListener.class.getName()) ;

    private final Class eventClass;

    private final EventDataExtractor extractor;

    private final Listener listener;

    private final TypeFilter filter;
    /*-------------------------------------------------------------------*/
    /*  Constructor                                                      */
    /*-------------------------------------------------------------------*/
    private EventListener(Listener listener) throws WTException {
        // The constructor is private, so only the nested subclasses extend this class, and
        // instances come from newEventListener.
        super(EventListener.class.getName());
        /*-----------------------------------------------------------*/
        /*  Resolve the configured event class; it must be on the    */
        /*  CLASSPATH of the server hosting the adapter.             */
        /*-----------------------------------------------------------*/
        this.listener = listener;
        try {
            // An unknown event class name surfaces as a WTException.
            eventClass = Class.forName(listener.getEvent().getClazz());
            extractor = new EventDataExtractor(eventClass);
        }
        catch (ClassNotFoundException exn) {
            throw new WTException(exn);
        }
        /*-----------------------------------------------------------*/
        /*  All the parameter configuration comes down into the      */
        /*  extraction utility.                                      */
        /*-----------------------------------------------------------*/
        extractor.add(listener.getParameters());
        /*-----------------------------------------------------------*/
        /*  Optionally restrict the listener to event targets of the */
        /*  configured types.  This only applies to keyed events.    */
        /*-----------------------------------------------------------*/
        filter = listener.getTypes() != null && KeyedEvent.class.isAssignableFrom(eventClass)
            ? new TypeFilter(listener.getTypes()) : null;

        // The extractor shares the filter to drop rejected targets from parameter values, while
        // handle uses it to skip whole events.
        extractor.setTypeFilter(filter);
        /*-----------------------------------------------------------*/
        /*  Compile the task up front so that a bad task reference   */
        /*  fails when the listener is created.                      */
        /*-----------------------------------------------------------*/
        Task task = new Task(listener.getTask());

        try {
            // This compiled task is only a check; handle builds a new Task for every event.
            task.compile();
        }
        catch (IEException exn) {
            throw new WTException(exn);
        }
        catch (IOException exn) {
            throw new WTException(exn);
        }
    }
    /*-------------------------------------------------------------------*/
    /*  newEventListener                                                 */
    /*-------------------------------------------------------------------*/
    public static EventListener newEventListener(Listener listener) throws WTException {
        // isMultiobject selects which notification methods the listener overrides.
        return listener.isMultiobject()
            ? new MultiObjectListener(listener)
            : new SingleObjectListener(listener) ;
    }
    /*-------------------------------------------------------------------*/
    /*  getEventKeys                                                     */
    /*-------------------------------------------------------------------*/
    public Set<String> getEventKeys() {
        Set<String> keys = new HashSet<String>();
        /*-----------------------------------------------------------*/
        /*  Keys can either be fully specified or be a suffix that   */
        /*  is completed with the event class.                       */
        /*-----------------------------------------------------------*/
        String clazz = listener.getEvent().getClazz();
        /*-----------------------------------------------------------*/
        /*  Keyed events may provide a static generateEventKey       */
        /*  method to build the full key from the configured one.    */
        /*-----------------------------------------------------------*/
        Method method = null;
        try {
            if (KeyedEvent.class.isAssignableFrom(eventClass)){
                // getMethod finds only a public method; one that is not static or does not return
                // String is ignored.
                method = eventClass.getMethod("generateEventKey", String.class);
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != String.class)
                    method = null;
            }
        }
        catch (NoSuchMethodException exn) {
            /*-------------------------------------------------------*/
            /*  No method - ignored.                                 */
            /*-------------------------------------------------------*/
        }
        catch (SecurityException exn) {
            // A security failure is logged, and keys fall back to the wildcard pattern.
            log.error("", exn);
        }
        for (String key : listener.getEvent().getKeys()) {
            /*-------------------------------------------------------*/
            /*  A slash marks a fully specified key.                 */
            /*-------------------------------------------------------*/
            boolean added = false;
            // A key containing a slash, for example "a/b", is added unchanged.
            if (key.indexOf('/') != -1) {
                keys.add(key);
                added = true;
            }
            else if (method != null) {
                try {
                    // The method is static, so the receiver is null; the configured key is its
                    // only argument.
                    keys.add((String)method.invoke(null, key));
                    added = true;
                }
                catch (IllegalAccessException exn) {
                    log.error("", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
                }
                catch (IllegalArgumentException exn) {
                    log.error("", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
                }
                catch (InvocationTargetException exn) {
                    log.error("", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
                }
            }
            if (!added)
                keys.add(String.format("*/%s/%s", clazz, key));
        }
        // Each call builds a fresh set and returns it read-only.
        return Collections.unmodifiableSet(keys);
    }
    /*-------------------------------------------------------------------*/
    /*  handle                                                           */
    /*-------------------------------------------------------------------*/
    protected void handle(Object event, boolean vetoable) throws WTException {
        // A rejected event is dropped without running the task, so it can never be vetoed.
        if (filter != null && !filter.propagate(event)) {
            log.debug("Event filtered based on type of target.");
            return;
        }

        // A new Task per event, bound to the VM named by WTADAPTER, keeps concurrent events from
        // sharing task state.
        Task task = new Task(listener.getTask(), WTADAPTER);
        /*-----------------------------------------------------------*/
        /*  Each configured parameter becomes a separate attribute   */
        /*  of the FORM group passed to the task.                    */
        /*-----------------------------------------------------------*/
        IeService service = new IeService();
        // Exceptions are enabled on the service; the catch below relies on task failures arriving
        // as IEException.
        service.setEnableExceptions(true);
        task.setService(service);

        Group group = new Group("FORM");
        // process runs first so element 0 exists when g_setAdapter writes to it.
        extractor.process(group, event);
        g_setAdapter(group);
        task.setFormGroup(group);

        if (log.isTraceEnabled()) {
            // Trace output assumes element 0 exists, which process ensures.
            for (Enumeration atts = group.getElementAt(0).getAtts(); atts.hasMoreElements(); ) {
                Att att = (Att)atts.nextElement();
                String name = att.getName();
                for (Enumeration values = att.getValues(); values.hasMoreElements(); ) {
                    log.trace(String.format("Event parameter %s='%s'", name, values.nextElement()));
                }
            }
        }
        /*-----------------------------------------------------------*/
        /*  Run the task as the current session principal, or as the */
        /*  administrator when there is no session.                  */
        /*-----------------------------------------------------------*/
        WTPrincipal user = null;
        MethodContext current = MethodContext.getContext(Thread.currentThread());
        // With a session, the task runs as the current principal; otherwise it runs as the
        // administrator.
        if (current != null && current.getSessionContext() != null) {
            user = SessionHelper.getPrincipal();
        }
        else {
            user = SessionHelper.manager.getAdministrator();
        }

        // Only a WTUser sets the task username; any other principal leaves it unset.
        if (user instanceof WTUser) {
            WTUser wu = (WTUser)user;
            String authid = wu.getAuthenticationName();
            if (log.isDebugEnabled())
                log.debug("uid " + authid);

            task.setUsername(authid);
        }
        /*-----------------------------------------------------------*/
        /*  Tell the task whether the event can be vetoed.           */
        /*-----------------------------------------------------------*/
        task.setServerAttribute(EventListener.VETOABLE_HEADER, "" + vetoable);

        // An existing context is reused. fresh records whether this call created one, so that only
        // a created context is unregistered.
        IeContext ietx = IeContext.getContext();
        boolean fresh = (ietx == null);
        if (fresh)
            ietx = new IeContext();

        ietx.put(EVENT_OBJECT_KEY, event);
        // sc is reinstated as the session context in finally, whatever the task did to it.
        SessionContext sc = SessionContext.newContext();

        try {
            task.invoke();
        }
        catch (IEException exn) {
            Throwable t = exn.getNestedThrowable();
            // For a vetoable notification, the veto itself, a WTException, propagates to the
            // caller and can stop the event.
            if (vetoable && t instanceof WTAdapterEventVeto) {
                if (log.isInfoEnabled())
                    log.info("Event has been explicitly vetoed '" + t.getMessage() + "'");
                throw (WTException)t;
            }
            // A veto of a non-vetoable event is only logged here, then treated like any other
            // failure below.
            if (!vetoable && t instanceof WTAdapterEventVeto) {
                if (log.isInfoEnabled())
                    log.info("Attempt to veto a non-vetoable event.");
            }
            log.error("Caught exception other than expected veto, may signify a bug.", exn);
            throw new WTException(exn);
        }
        catch (IOException exn) {
            log.error("Caught exception other than expected veto, may signify a bug.", exn);
            throw new WTException(exn);
        }
        finally {
            // Cleanup runs on success and failure alike. Removing the key keeps the event from
            // leaking into a reused outer context.
            SessionContext.setContext(sc);
            ietx.remove(EVENT_OBJECT_KEY);
            if (fresh)
                ietx.unregister();
        }
    }

    private static void g_setAdapter(Group group) {
        // The adapter name is written as an attribute of element 0 of the FORM group.
        group.setAttributeValue(0, "supporting-adapter", WTADAPTER);
    }

    /**
     * Listener for single-object events.
     */
    public static class SingleObjectListener extends EventListener {

        /*---------------------------------------------------------------*/
        /*  Constructor                                                  */
        /*---------------------------------------------------------------*/
        private SingleObjectListener(Listener listener) throws WTException {
            super(listener);
        }
        /*---------------------------------------------------------------*/
        /*  notifyEvent                                                  */
        /*---------------------------------------------------------------*/
        @Override
        public void notifyEvent(Object event) {
            if (log.isDebugEnabled())
                log.debug(String.format("notifyEvent: %s (%s)\n", event, event.getClass().getName()));

            try{
                // A failed non-vetoable notification is logged and swallowed, so the event source
                // is not disrupted. Runtime exceptions are not caught.
                handle(event, false);
            }
            catch (WTException e){
                log.error("Exception during event handling.", e);
            }
        }
        /*---------------------------------------------------------------*/
        /*  notifyVetoableEvent                                          */
        /*---------------------------------------------------------------*/
        @Override
        public void notifyVetoableEvent(Object event) throws Exception {
            if (log.isDebugEnabled())
                log.debug(String.format("notifyVetoableEvent: %s (%s)\n", event, event.getClass().getName()));

            // Exceptions propagate so that a task veto can stop the event.
            handle(event, true);
        }
    }

    /**
     * Listener for multi-object events.
     */
    public static class MultiObjectListener extends EventListener {

        /*---------------------------------------------------------------*/
        /*  Constructor                                                  */
        /*---------------------------------------------------------------*/
        private MultiObjectListener(Listener listener) throws WTException {
            super(listener);
        }
        /*---------------------------------------------------------------*/
        /*  notifyMultiObjectEvent                                       */
        /*---------------------------------------------------------------*/
        @Override
        public void notifyMultiObjectEvent(Object event) {
            if (log.isDebugEnabled())
                log.debug(String.format("notifyMultiObjectEvent: %s (%s)\n", event, event.getClass().getName()));

            try{
                // A failed non-vetoable notification is logged and swallowed; runtime exceptions
                // are not caught.
                handle(event, false);
            }
            catch (WTException e){
                log.error("Exception during event handling.", e);
            }
        }
        /*---------------------------------------------------------------*/
        /*  notifyVetoableMultiObjectEvent                               */
        /*---------------------------------------------------------------*/
        @Override
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            if (log.isDebugEnabled())
                log.debug(String.format("notifyVetoableMultiObjectEvent: %s (%s)\n", event, event.getClass().getName()));

            // Exceptions propagate so that a task veto can stop the multi-object event.
            handle(event, true);
        }
    }
}
