/*
 * Logs nested calls into service managers and event listeners by wrapping them in logging proxies
 * or wrapper classes. start() installs ManagerService as the default manager service factory,
 * whose getManager wraps each manager with a JDK proxy or a CGLIB subclass, chosen by
 * managerWrappingStrategy. Its addEventListener wraps each listener (by default with the
 * icListenerWrapper classes) and remembers the original-to-wrapper pairing per event key, so
 * removal by the original still works. Every wrapper brackets calls with icLocalLogger, which
 * keeps a per-thread nesting counter in the MethodContext to indent the log lines. The static
 * initializer looks up CGLIB reflectively, and only the CGLIB wrapping depends on it succeeding.
 */
package wt.epm.util.log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import wt.content.ContentServiceEvent;
import wt.events.KeyedEventBranch;
import wt.events.KeyedEventListener;
import wt.fv.StandardFvService;
import wt.inf.team.StandardContainerTeamService;
import wt.intersvrcom.StandardInterSvrComService;
import wt.method.MethodContext;
import wt.org.StandardOrganizationServicesManager;
import wt.router.StandardRoutingService;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManagerService;
import wt.services.StandardManagerServiceEvent;
import wt.services.StandardServicesHandler;
import wt.services.servicesResource;
import wt.session.StandardSessionManager;
import wt.ufid.StandardUfidSrvService;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Replaces the standard start so the logging ManagerService becomes the default manager factory
 * before the services start up.
 */
public class ServicesHandler extends StandardServicesHandler
{
    private static final EPMLogger logger = EPMLogger.getLogger(ServicesHandler.class);

    /**
     * Manager classes that wrapManagerJDK refuses to proxy; under STRATEGY_JDK_CGLIB these get a
     * CGLIB subclass instead. Matching is by exact runtime class, so a subclass of a listed class
     * is still proxied.
     */
    private static Set doNotWrap = new HashSet()
    {
        {
            add(StandardRoutingService.class);
            add(StandardContainerTeamService.class);
            add(StandardUfidSrvService.class);
            add(StandardInterSvrComService.class);
            add(StandardFvService.class);
            add(StandardSessionManager.class);
            add(StandardOrganizationServicesManager.class);
        }
    };

    /**
     * Event keys whose listeners wrapListenerProxy leaves unwrapped; the hardcoded strategy, which
     * is the default, does not consult this set.
     */
    private static Set doNotWrapListenersForEvents = new HashSet()
    {
        {
            add(StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
            add(ContentServiceEvent.generateEventKey("PRE_DOWNLOAD"));
            add(ContentServiceEvent.generateEventKey("POST_DOWNLOAD"));
            add(ContentServiceEvent.generateEventKey("CONTENT_COPY_FORWARD"));
        }
    };

    /**
     * Manager strategies name the order of attempts: JDK_CGLIB uses a JDK proxy and falls back to
     * CGLIB for doNotWrap classes, and CGLIB_JDK does the reverse for final classes. DO_WRAP and
     * HARDCODE match no case in wrapManager, so managers pass through unchanged under them.
     */
    private static final int STRATEGY_DO_WRAP      = 0;
    private static final int STRATEGY_ONLY_JDK     = 1;
    private static final int STRATEGY_JDK_CGLIB    = 2;
    private static final int STRATEGY_CGLIB_JDK    = 3;
    private static final int STRATEGY_ONLY_CGLIB   = 4;
    private static final int STRATEGY_HARDCODE     = 5;

    /**
     * Flags returned by registerListenerASSingleOrMulti; MULTI and SINGLE are added together, so
     * BOTH is 1 + 2.
     */
    private static final int LST_MODE_DUMMY        = 0;
    private static final int LST_MODE_MULTI        = 1;
    private static final int LST_MODE_SINGLE       = 2;
    private static final int LST_MODE_BOTH         = 3;

    /**
     * Set once at class load; nothing in this class changes either strategy afterwards.
     */
    private static int managerWrappingStrategy = STRATEGY_JDK_CGLIB;
    private static int listenerWrappingStrategy = STRATEGY_HARDCODE;

    /**
     * Becomes true only when the static block resolves every CGLIB handle; while false, both CGLIB
     * wrap methods return their input unchanged.
     */
    private static boolean cglibIsAvailable = false;

    /**
     * Marker added to every JDK manager proxy so wrapManagerJDK can recognise an already wrapped
     * manager and not wrap it twice.
     */
    interface ManagerWrapper {
    }

    /**
     * Listener classes recorded as declaring multi-object or single-object notify methods;
     * isSkipListener reads them to decide whether a proxied notify call runs. Entries are added
     * per class seen and never removed.
     */
    private static Set<Class> ms_singleObjListeners = new HashSet<Class>();
    private static Set<Class> ms_multiObjListeners = new HashSet<Class>();

    /**
     * Built once so wrapListenerJDK can create proxies through the constructor and use isInstance
     * to avoid wrapping a proxy again.
     */
    private static Class listenerWrapperClass;
    private static Constructor listenerWrapperConstructor;

    /**
     * Reflective CGLIB handles; the ones not yet resolved stay null when the library cannot be
     * loaded.
     */
    private static Class enhancerClass;
    private static Method enhancerCreateMethod;
    private static Class callBackInterface;
    private static Class methodInterceptorInterface;
    private static Class methodInterceptorClass;
    private static Constructor methodInterceptorConstructor;
    private static Class methodProxyClass;
    private static Method methodProxyInvokeMethod;

    static {
        // The proxy implements only KeyedEventListener, so a JDK-wrapped listener cannot be cast
        // to the delegate's own class.
        listenerWrapperClass = Proxy.getProxyClass(ServicesHandler.class.getClassLoader(), new Class[]{KeyedEventListener.class});
        try {
            listenerWrapperConstructor = listenerWrapperClass.getConstructor(new Class[]{InvocationHandler.class});
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        enhancerClass = null;
        enhancerCreateMethod = null;
        callBackInterface = null;
        methodInterceptorInterface = null;
        methodInterceptorClass = null;
        methodInterceptorConstructor = null;
        methodProxyClass = null;
        methodProxyInvokeMethod = null;
        // CGLIB is looked up reflectively; if it is missing only the CGLIB wrapping is disabled
        try {
            enhancerClass = Class.forName("net.sf.cglib.proxy.Enhancer");

            callBackInterface = Class.forName("net.sf.cglib.proxy.Callback");

            enhancerCreateMethod = enhancerClass.getMethod("create", new Class[]{Class.class, callBackInterface});

            methodInterceptorInterface = Class.forName("net.sf.cglib.proxy.MethodInterceptor");

            // A JDK proxy implementing CGLIB's MethodInterceptor lets a plain InvocationHandler
            // act as the CGLIB callback; its invoke then receives the intercept arguments (object,
            // method, arguments, method proxy) as args[0] to args[3].
            methodInterceptorClass = Proxy.getProxyClass(ServicesHandler.class.getClassLoader(), new Class[]{methodInterceptorInterface});

            methodInterceptorConstructor = methodInterceptorClass.getConstructor(new Class[]{InvocationHandler.class});

            methodProxyClass = Class.forName("net.sf.cglib.proxy.MethodProxy");

            // MethodProxy.invoke(Object, Object[]) runs the original method on a chosen object,
            // which lets interceptors call the real delegate instead of the enhanced subclass.
            methodProxyInvokeMethod = methodProxyClass.getMethod("invoke", new Class[]{Object.class, (new Object[0]).getClass()});

            // Reached only if every lookup above succeeded.
            cglibIsAvailable = true;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            cglibWrapperCanNotBeUsed();
        } catch (SecurityException e) {
            e.printStackTrace();
            cglibWrapperCanNotBeUsed();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            cglibWrapperCanNotBeUsed();
        }
    }

    /**
     * Writes entry and exit lines for wrapped calls, indented by nesting depth. The depth lives in
     * the MethodContext under a thread-specific key and is removed when it returns to zero, so the
     * next logged chain must start again from a wt.epm target.
     */
    private static class icLocalLogger
    {
        /**
         * Stack index of the frame whose method name is logged when no Method is given; computed
         * on first use and then shared by every thread.
         */
        static int s_logStackDepth = 0;

        private static String getCounterKeyName() {
            // A thread named worker-1 gives the key wt.epm.util.log.ServicesHandler_worker-1.
            return ServicesHandler.class.getName() + "_" + Thread.currentThread().getName();
        }

        private static Integer getCounter() {
            return (Integer) MethodContext.getContext().get(getCounterKeyName());
        }

        private static void setCounter(Integer cnt) {
            // Values below one remove the entry, so after the outermost call ends getCounter
            // returns null again.
            if (cnt == null || cnt.intValue() < 1)
                MethodContext.getContext().remove(getCounterKeyName());
            else
                MethodContext.getContext().put(getCounterKeyName(), cnt);
        }

        /**
         * Starts and ends must pair up, each end undoing one start; every wrapper calls the end in
         * a finally block so an exception still decrements the depth.
         */
        public static void logAPIStart(Object target, Method method) {
            logStartInt(target, method, "SRV>>> ");
        }

        public static void logAPIEnd(Object target, Method method) {
            logFinalInt(target, method, "SRV<<< ");
        }

        public static void logListenerStart(Object target) {
            logStartInt(target, null, "LST>>> ");
        }

        public static void logListenerStart(Object target, Method method) {
            logStartInt(target, method, "LST>>> ");
        }

        public static void logListenerEnd(Object target) {
            logFinalInt(target, null, "LST<<< ");
        }

        public static void logListenerEnd(Object target, Method method) {
            logFinalInt(target, method, "LST<<< ");
        }

        private static final String shiftStep = "    ";

        /**
         * Logs only when a depth is already counted or the target's class name starts with wt.epm,
         * which begins at depth 0. Example: a wt.epm manager call logs with no indent and sets the
         * counter to 1; a nested call from any package then logs with one four-space step and sets
         * it to 2.
         */
        private static void logStartInt(Object target, Method method, String s) {
            Integer cnt = getCounter();
            String cmethod = (method != null) ? method.getName() : getMethodName();

            if (cnt == null && target.getClass().getName().startsWith("wt.epm")) {
                cnt = Integer.valueOf(0);
            }
            if (cnt != null) {
                StringBuffer sb = new StringBuffer((shiftStep.length() * (cnt.intValue() + 1)) + s.length() + target.getClass().getName().length() + cmethod.length() + 2);
                sb.append(getShift(cnt)).append(s).append(target.getClass().getName()).append(".").append(cmethod);
                logger.debug(sb.toString());
                setCounter(Integer.valueOf(cnt.intValue() + 1));
            }
        }

        /**
         * Ignores an end when no depth is counted, so ends whose start was not logged leave no
         * line. Example: counter 2 drops to 1 and the line gets one step of indent, the same
         * indent its start had.
         */
        private static void logFinalInt(Object target, Method method, String s) {
            Integer cnt = getCounter();
            if (cnt != null && cnt.intValue() > 0) {
                Integer icnt = cnt;
                cnt = Integer.valueOf(cnt.intValue() - 1);

                String cmethod = (method != null) ? method.getName() : getMethodName();

                StringBuffer sb = new StringBuffer((shiftStep.length() * (cnt.intValue() + 1)) + s.length() + target.getClass().getName().length() + cmethod.length() + 2);
                sb.append(getShift(cnt)).append(s).append(target.getClass().getName()).append(".").append(cmethod);
                logger.debug(sb.toString());
                setCounter(cnt);
            }
        }

        /**
         * Frame 0 is getStackTrace and frame 1 this method; the scan takes the first frame outside
         * icLocalLogger. Via icListenerWrapper.notifyEvent the frames are logStartInt at 2,
         * logListenerStart at 3 and notifyEvent at 4, so the cached depth is 4. Callers must reach
         * here through the same number of icLocalLogger frames for the cached index to hold.
         */
        private static String getMethodName() {
            StackTraceElement[] stackTE = Thread.currentThread().getStackTrace();

            if (s_logStackDepth == 0) {
                for (int pos = 2; pos < stackTE.length; pos++) {
                    if (!stackTE[pos].getClassName().equals(icLocalLogger.class.getName())) {
                        s_logStackDepth = pos;
                        break;
                    }
                }
            }

            return stackTE[s_logStackDepth].getMethodName();
        }

        /**
         * Returns nestCount copies of the four-space step; 2 gives eight spaces and 0 an empty
         * string.
         */
        private static String getShift(Integer nestCount) {
            StringBuffer sb = new StringBuffer(shiftStep.length() * (nestCount.intValue() + 1));
            for (long cnt = 0; cnt < nestCount.intValue(); cnt++) {
                sb = sb.append(shiftStep);
            }
            return sb.toString();
        }

    }

    /**
     * Gathers the interfaces declared directly by the class and each superclass; the JDK proxy
     * implements exactly this set.
     */
    private static Set collectInterfaces(Object manager) {
        Set intfs = new HashSet();
        Class cls = manager.getClass();
        for (; cls != null; cls = cls.getSuperclass()) {
            intfs.addAll(Arrays.asList(cls.getInterfaces()));
        }
        return intfs;
    }

    /**
     * Runs each proxied manager call on the real manager between a start and an end log line.
     */
    private static class ManagerInvocationHandler implements InvocationHandler
    {
        private Manager delegate;

        ManagerInvocationHandler(Manager impl) {
            delegate = impl;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object ret = null;
            icLocalLogger.logAPIStart(delegate, method);

            try {
                ret = method.invoke(delegate, args);
                return ret;
            } catch (InvocationTargetException cause) {
                // Rethrows the manager's own exception instead of the reflective wrapper, so
                // callers see the same exceptions as without the proxy.
                throw cause.getCause();
            } finally {
                icLocalLogger.logAPIEnd(delegate, method);
            }
        }
    }

    private static Manager wrapManagerJDK(Manager manager) {
        // The result can be cast only to the collected interfaces, not to the manager's concrete
        // class.
        if (!(manager instanceof ManagerWrapper) && !doNotWrap.contains(manager.getClass())) {
            Set intfs = collectInterfaces(manager);
            intfs.add(ManagerWrapper.class);
            manager = (Manager) Proxy.newProxyInstance(
                ServicesHandler.class.getClassLoader(),
                (Class[]) intfs.toArray(new Class[intfs.size()]),
                new ManagerInvocationHandler(manager));
        }
        return manager;
    }

    /**
     * JDK listener handler: methods not starting with notify pass straight through unlogged, while
     * notify calls run only when isSkipListener allows them.
     */
    private static class ListenerInvocationHandler implements InvocationHandler
    {
        private KeyedEventListener delegate;

        ListenerInvocationHandler(KeyedEventListener impl) {
            delegate = impl;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object ret = null;

            if (!isFituredMethod(method)) {
                ret = method.invoke(delegate, args);
                return ret;
            }

            // A notify call of a kind not recorded for the listener's class is dropped entirely
            // and returns null.
            if (!isSkipListener(method, delegate)) {
                icLocalLogger.logListenerStart(delegate, method);

                try {
                    ret = method.invoke(delegate, args);
                } catch (InvocationTargetException cause) {
                    throw cause.getCause();
                } finally {
                    icLocalLogger.logListenerEnd(delegate, method);
                }
            }
            return ret;
        }
    }

    private static KeyedEventListener wrapListenerJDK(KeyedEventListener listener) {
        // On any reflective failure the stack trace is printed and the original listener is
        // returned unwrapped.
        if (!listenerWrapperClass.isInstance(listener)) {
            try {
                listener = (KeyedEventListener) listenerWrapperConstructor.newInstance(new Object[]{new ListenerInvocationHandler(listener)});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return listener;
    }

    /**
     * CGLIB form of ListenerInvocationHandler: the intercepted call is run on the original
     * listener through the MethodProxy, so state inside the enhanced subclass instance is never
     * used.
     */
    private static class ListenerInvocationHandlerCGLIB implements InvocationHandler
    {
        private KeyedEventListener delegate;

        ListenerInvocationHandlerCGLIB(KeyedEventListener impl) {
            delegate = impl;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object ret = null;

            Object obj = null;
            Method meth = null;
            Object[] oargs = null;
            Object methodProxy = null;

            obj = args[0];
            meth = (Method) args[1];
            oargs = (Object[]) args[2];
            methodProxy = args[3];

            if (!isFituredMethod(meth)) {
                return methodProxyInvokeMethod.invoke(methodProxy, delegate, oargs);
            }

            if (!isSkipListener(meth, delegate)) {
                try {
                    icLocalLogger.logListenerStart(delegate, meth);

                    ret = methodProxyInvokeMethod.invoke(methodProxy, delegate, oargs);
                } catch (InvocationTargetException cause) {
                    throw cause.getCause();
                } finally {
                    icLocalLogger.logListenerEnd(delegate, meth);
                }
            }
            return ret;
        }
    }

    /**
     * True only for a public parameterless constructor declared on the class itself, which
     * Enhancer.create(Class, Callback) uses to build the subclass instance.
     */
    private static boolean classHasNoParamConstructor(Class cls) {
        boolean res = false;

        Constructor[] consts = cls.getDeclaredConstructors();
        for (int pos = 0; pos < consts.length; pos++) {
            if (Modifier.isPublic(consts[pos].getModifiers())) {
                if (consts[pos].getParameterTypes().length == 0) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * True only for a public constructor taking a single String, used to rebuild
     * ServiceEventListenerAdapter subclasses with their service id.
     */
    private static boolean classHasStringParamConstructor(Class cls) {
        boolean res = false;

        Constructor[] consts = cls.getDeclaredConstructors();
        for (int pos = 0; pos < consts.length; pos++) {
            if (Modifier.isPublic(consts[pos].getModifiers())) {
                Class[] ptypes = consts[pos].getParameterTypes();
                if (ptypes.length == 1 && String.class.equals(ptypes[0])) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Builds a CGLIB subclass of the listener's class whose calls go to the original instance.
     * Adapters with a String constructor get the original's service id; other classes need a
     * public no-argument constructor, otherwise a warning is logged and the listener is returned
     * unchanged.
     */
    private static KeyedEventListener wrapListenerCGLIB(KeyedEventListener listener) {
        KeyedEventListener result = listener;
        if (cglibIsAvailable) {
            try {
                Object methodInterceptor = methodInterceptorConstructor.newInstance(
                    new Object[]{new ListenerInvocationHandlerCGLIB(listener)});

                if (listener instanceof ServiceEventListenerAdapter && classHasStringParamConstructor(listener.getClass())) {
                    String serviceId = ((ServiceEventListenerAdapter) listener).getServiceId();

                    Enhancer enh = new Enhancer();
                    enh.setSuperclass(listener.getClass());
                    enh.setCallback((MethodInterceptor) methodInterceptor);
                    // Enhancer.create(Class[], Object[]) runs the superclass constructor with
                    // these arguments, so the subclass carries the same service id.
                    result = (KeyedEventListener) enh.create(new Class[]{String.class}, new Object[]{serviceId});
                } else
                if (classHasNoParamConstructor(listener.getClass())) {
                    result = (KeyedEventListener) enhancerCreateMethod.invoke(null, new Object[]{listener.getClass(), methodInterceptor});
                } else {
                    logger.warn("!!!! Can not wrap listener: "+listener.getClass().getName());
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // An exception thrown while creating the subclass reaches the caller as an
                // unchecked RuntimeException carrying the cause.
                throw new RuntimeException(e.getCause());
            }
        }
        return result;
    }

    private static void cglibWrapperCanNotBeUsed() {
    }

    /**
     * CGLIB manager wrapper: the result subclasses the manager's class, so casts to the concrete
     * class still work, and every call is forwarded to the original manager through the
     * MethodProxy between log lines. wrapManager keeps final classes away from this path, since
     * they cannot be subclassed.
     */
    private static Manager wrapManagerCGLIB(Manager manager) {
        Manager result = manager;
        if (cglibIsAvailable) {
            try {
                Object methodInterceptor = methodInterceptorConstructor.newInstance(new Object[]{new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object ret = null;

                        Object obj = null;
                        Method meth = null;
                        Object[] oargs = null;
                        Object methodProxy = null;

                        obj = args[0];
                        meth = (Method) args[1];
                        oargs = (Object[]) args[2];
                        methodProxy = args[3];

                        try {
                            icLocalLogger.logAPIStart(manager, method);

                            ret = methodProxyInvokeMethod.invoke(methodProxy, new Object[]{manager, oargs});
                            return ret;
                        } finally {
                            icLocalLogger.logAPIEnd(manager, method);
                        }
                    }
                }});

                result = (Manager) enhancerCreateMethod.invoke(null, new Object[]{manager.getClass(), methodInterceptor});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return result;
    }

    /**
     * Proxy strategy: leaves listeners unwrapped for the excluded event keys and for classes
     * declaring no notify methods, and gives all others a JDK proxy.
     */
    private static KeyedEventListener wrapListenerProxy(KeyedEventListener listener, String eventKey) {
        if (!doNotWrapListenersForEvents.contains(eventKey)) {
            if (registerListenerASSingleOrMulti(listener) != LST_MODE_DUMMY) {
                listener = wrapListenerJDK(listener);
            }
        }
        return listener;
    }

    /**
     * Default strategy: picks a wrapper by which notify methods the listener's class itself
     * declares; eventKey is not consulted. A class that inherits all its notify methods counts as
     * LST_MODE_DUMMY and is returned unwrapped.
     */
    private static KeyedEventListener wrapListenerHardcode(KeyedEventListener listener, String eventKey) {
        int res = registerListenerASSingleOrMulti(listener);
        switch (res) {
            case LST_MODE_MULTI:
                listener = new icMultiListenerWrapper(listener);
                break;
            case LST_MODE_SINGLE:
                listener = new icSingleListenerWrapper(listener);
                break;
            case LST_MODE_BOTH:
                // BOTH only reaches default's break, so no other case runs after it.
                listener = new icListenerWrapper(listener);
            default:
                break;
        }

        return listener;
    }

    /**
     * Delegates every KeyedEventListener method to the master and brackets each notify call with
     * listener log lines. No Method is passed, so the logged name comes from the stack through
     * getMethodName.
     */
    private static class icListenerWrapper implements KeyedEventListener
    {
        KeyedEventListener mL;

        public icListenerWrapper(KeyedEventListener master) {
            mL = master;
        }

        public KeyedEventBranch getKeyedEventBranch() {
            return mL.getKeyedEventBranch();
        }

        public void setKeyedEventBranch(KeyedEventBranch eventBranch) throws WTPropertyVetoException {
            mL.setKeyedEventBranch(eventBranch);
        }

        public void notifyEvent(Object o) {
            try {
                icLocalLogger.logListenerStart(mL);
                mL.notifyEvent(o);
            } finally {
                icLocalLogger.logListenerEnd(mL);
            }
        }

        public void notifyVetoableEvent(Object o) throws Exception {
            try {
                icLocalLogger.logListenerStart(mL);
                mL.notifyVetoableEvent(o);
            } finally {
                icLocalLogger.logListenerEnd(mL);
            }
        }

        public void notifyMultiObjectEvent(Object o) {
            try {
                icLocalLogger.logListenerStart(mL, null);
                mL.notifyMultiObjectEvent(o);
            } finally {
                icLocalLogger.logListenerEnd(mL);
            }
        }

        public void notifyVetoableMultiObjectEvent(Object o) throws Exception {
            try {
                icLocalLogger.logListenerStart(mL);
                mL.notifyVetoableMultiObjectEvent(o);
            } finally {
                icLocalLogger.logListenerEnd(mL);
            }
        }

    }

    /**
     * Logs exactly like icListenerWrapper, since the overrides only call super; the log line names
     * the wrapped listener's class, not the wrapper's.
     */
    private static class icSingleListenerWrapper extends icListenerWrapper
    {
        public icSingleListenerWrapper(KeyedEventListener master) {
            super( master );
        }

        public void notifyEvent(Object object) {
            super.notifyEvent(object);
        }

        public void notifyVetoableEvent(Object object) throws Exception {
            super.notifyVetoableEvent(object);
        }

    }

    private static class icMultiListenerWrapper extends icListenerWrapper
    {
        public icMultiListenerWrapper(KeyedEventListener master) {
            super( master );
        }

        public void notifyMultiObjectEvent(Object o) {
            super.notifyMultiObjectEvent(o);
        }

        public void notifyVetoableMultiObjectEvent(Object o) throws Exception {
            super.notifyVetoableMultiObjectEvent(o);
        }

    }

    /*
     * returns 0 - none 1 - multiobject 2 - singleobject 3 - both
     */
    private static int registerListenerASSingleOrMulti(KeyedEventListener l) {
        // Example: a class that declares notifyEvent and notifyMultiObjectEvent gets 1 + 2 = 3 and
        // is added to both sets; only methods the class itself declares are counted.
        int res = LST_MODE_DUMMY;

        HashSet names = new HashSet(4);
        Method[] meths = l.getClass().getDeclaredMethods();
        for (int pos = 0; pos < meths.length; pos++) {
            names.add(meths[pos].getName());
        }

        if (names.contains("notifyVetoableMultiObjectEvent") || names.contains("notifyMultiObjectEvent")) {
            ms_multiObjListeners.add(l.getClass());
            res += LST_MODE_MULTI;
        }

        if (names.contains("notifyVetoableEvent") || names.contains("notifyEvent")) {
            ms_singleObjListeners.add(l.getClass());
            res += LST_MODE_SINGLE;
        }
        return res;
    }

    /**
     * Matches any method whose name starts with notify, not only the four KeyedEventListener
     * notify methods.
     */
    private static boolean isFituredMethod(Method method) {
        return method.getName().startsWith("notify");
    }

    /**
     * Skips by default: a notify call runs only if its kind matches a set the listener's class was
     * recorded in. Example: notifyEvent on a class recorded only as multi-object returns true, so
     * the proxied call is dropped; other notify-prefixed names are always skipped.
     */
    private static boolean isSkipListener(Method method, KeyedEventListener listener) {
        boolean skip = true;

        String mname = method.getName();

        if (mname.equals("notifyVetoableMultiObjectEvent") || mname.equals("notifyMultiObjectEvent")) {
            if (ms_multiObjListeners.contains(listener.getClass())) {
                skip = false;
            }
        } else if (mname.equals("notifyVetoableEvent") || mname.equals("notifyEvent")) {
            if (ms_singleObjListeners.contains(listener.getClass())) {
                skip = false;
            }
        }
        return skip;
    }

    /**
     * Installed by start; wraps each manager it hands out and each listener registered through it.
     */
    public static class ManagerService extends StandardManagerService
    {
        ManagerService() throws WTException {
            super();
            initialize();
        }

        /**
         * Example under the default JDK_CGLIB strategy: a StandardFvService instance is in
         * doNotWrap and gets a CGLIB subclass, while other managers get a JDK proxy.
         */
        private synchronized static Manager wrapManager(Manager manager) {
            switch (managerWrappingStrategy) {
                case STRATEGY_ONLY_JDK:
                case STRATEGY_JDK_CGLIB:
                    if (doNotWrap.contains(manager.getClass())) {
                        if (managerWrappingStrategy == STRATEGY_JDK_CGLIB)
                            manager = wrapManagerCGLIB(manager);
                    } else {
                        manager = wrapManagerJDK(manager);
                    }
                    break;
                case STRATEGY_CGLIB_JDK:
                case STRATEGY_ONLY_CGLIB:
                    if (Modifier.isFinal(manager.getClass().getModifiers())) {
                        if (managerWrappingStrategy == STRATEGY_CGLIB_JDK)
                            manager = wrapManagerJDK(manager);
                    } else {
                        manager = wrapManagerCGLIB(manager);
                    }
                    break;
            }
            return manager;
        }

        /**
         * Any failure from the lookup or the wrapping is printed and turned into null, so callers
         * get null, never an exception.
         */
        public Manager getManager(Class systemService) {
            try {
                return wrapManager(super.getManager(systemService));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        public Manager getManager(Class systemService, Object platform) {
            try {
                return wrapManager(super.getManager(systemService, platform));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * With the default HARDCODE strategy each call creates a new wrapper, even for a listener
         * that was wrapped before.
         */
        public static KeyedEventListener wrapListener(KeyedEventListener listener, String eventKey){
            if(listenerWrappingStrategy == STRATEGY_HARDCODE){
                return wrapListenerHardcode(listener, eventKey);
            }else{
                return wrapListenerProxy(listener, eventKey);
            }
        }

        /**
         * Per event key, maps each original listener to the wrapper registered for that key, so
         * removal by the original reference reaches the object the superclass actually holds.
         */
        private Map<String,Map<KeyedEventListener,KeyedEventListener>> listenerMapsByEventKey = new HashMap<String,Map<KeyedEventListener,KeyedEventListener>>();

        /**
         * The original listener is the map key, so adding the same listener twice under one key
         * keeps only the newer wrapper in the map.
         */
        public synchronized void addEventListener(KeyedEventListener listener, String eventKey) {

            KeyedEventListener wrappedListener = wrapListener(listener, eventKey);

            Map<KeyedEventListener,KeyedEventListener> keyMap = listenerMapsByEventKey.get(eventKey);
            if (keyMap == null) {
                keyMap = new HashMap<KeyedEventListener,KeyedEventListener>();
                listenerMapsByEventKey.put(eventKey, keyMap);
            }
            keyMap.put(listener, wrappedListener);

            super.addEventListener(wrappedListener, eventKey);
        }

        /**
         * With no recorded wrapper, the given listener is removed as is, so a wrapper reference or
         * an untracked listener still reaches the superclass. Per-key maps are dropped once empty.
         */
        public synchronized void removeEventListener(KeyedEventListener listener, String eventKey) {
            Map<KeyedEventListener,KeyedEventListener> keyMap = listenerMapsByEventKey.get(eventKey);
            KeyedEventListener wrappedListener = keyMap != null ? keyMap.remove(listener) : null;
            if (keyMap != null && keyMap.isEmpty()) {
                listenerMapsByEventKey.remove(eventKey);
            }
            super.removeEventListener(wrappedListener != null ? wrappedListener : listener, eventKey);
        }


    }


    /**
     * The wrapping service is made the default factory before startup runs, and the
     * all-services-started message is printed once startup returns.
     */
    public void start() throws Exception {
        ManagerService managerSrv = new ManagerService();
        ManagerServiceFactory.setDefault(managerSrv);
        managerSrv.startup();
        System.out.println(WTMessage.getLocalizedMessage("wt.services.servicesResource", servicesResource.ALL_SERVICES_STARTED, null));
    }

    public void stop() {
        super.stop();
    }
}
