/*
 * Bridges Info*Engine requests into Windchill method calls: processRequest turns each request into
 * a Task and binds it to a MethodContext. That context is a session context named by SESSION_ID,
 * the calling thread's current context, or a new one. It then sets the Windchill user, locale and
 * feedback values in that context and dispatches to a webject delegate through reflection or to a
 * SAK task. Afterwards a context this call created is either parked under a ContextManager thread
 * until an idle timeout, when a session user is stored, or unregistered. A borrowed context gets
 * its saved feedback and locale values back, and any changed user name is reset.
 */
package wt.method;

import com.infoengine.au.NamingService;
import com.infoengine.au.PropertyListener;
import com.infoengine.log.LogWriter;
import com.infoengine.object.IeCollection;
import com.infoengine.object.IeMultipartInputStream;
import com.infoengine.object.IeMultipartOutputStream;
import com.infoengine.object.IeRequest;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Request;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.procunit.IELocaleFinder;
import com.infoengine.procunit.IeCertificateRetriever;
import com.infoengine.procunit.IeMultithreadedProcessor;
import com.infoengine.util.IEException;
import com.infoengine.util.IeContext;
import com.ptc.core.util.feedback.common.FeedbackSpec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.adapter.NestedTransaction;
import wt.adapter.WebjectUser;
import wt.adapter.adapterResource;
import wt.auth.AuthenticationServer;
import wt.federation.StandardFederationService;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Web client API to Windchill methods.
 */
public class WTAdapterImpl implements IeMultithreadedProcessor, IeCertificateRetriever, PropertyListener {
    /**
     * Resource bundle name given with an adapterResource key to each IEException this class builds
     * for adapter errors.
     */
    private static final String RESOURCE = "wt.adapter.adapterResource";
    /**
     * Resolved only by name in the static block, so this class has no compile-time reference to
     * the factory or delegate types.
     */
    private static final String DELEGATE_FACTORY = "com.ptc.core.adapter.server.impl.WebjectDelegateFactory";
    private static final String DELEGATE_TYPE = "com.ptc.core.adapter.server.impl.TypeAwareWebjectDelegate";

    /**
     * Keys into the MethodContext map; values stored under them live as long as the context, which
     * may span several requests in a session.
     */
    public final static String LOCALE_KEY = "com.infoengine.locale";
    public final static String SESSION_CONTAINER_KEY = "com.infoengine.container";
    /**
     * A value under this key marks the context as a session: checkSession keeps such a context
     * alive, and a later SESSION_ID request must present the same user name.
     */
    public final static String SESSION_USER_KEY = "com.infoengine.user";
    /**
     * Read by ContextManager on timeout, where it must hold a NestedTransaction whose getParent
     * chain is rolled back link by link.
     */
    public final static String SESSION_TRANSACTION_KEY = "com.infoengine.trx";

    /**
     * Seconds to keep an idle session before timing out.
     */
    private static int MAX_SESSION_IDLE = 60;

    /**
     * Timing output in processRequest, processTask and processWebject is taken only when this
     * logger has INFO enabled.
     */
    private static final Logger adapterLogger = LogR.getLogger("wt.adapter.verbose");
    private static final Logger exceptionLogger = LogR.getLogger("wt.adapter.exception");
    private static final Logger sessionLogger = LogR.getLogger("wt.adapter.session");
    private static final Logger webjectLogger = LogR.getLogger("wt.adapter.webject");

    /**
     * Anonymous user name from wt.adapter.defaultUser in wt.properties
     */
    private static String DEFAULT_USER = null;

    /**
     * Shared by all threads and assigned once in the static block; both are invoked with a null
     * target, so the looked-up methods are used as static methods.
     */
    private static Method factoryMethod;
    private static Method invokeMethod;
    static {
        // Any failure here, including a missing delegate class, becomes an
        // ExceptionInInitializerError, so the class cannot be loaded at all.
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            DEFAULT_USER = properties.getProperty("wt.adapter.defaultUser", null);
            // Falls back to 60 seconds when the property is absent.
            MAX_SESSION_IDLE = properties.getProperty("wt.adapter.maxSessionIdleTime", 60);
            // Each verbose flag raises only its own logger to Level.ALL; when a flag is false the
            // logger keeps whatever level LogR gave it.
            if (properties.getProperty("wt.adapter.verbose", false)) {
                adapterLogger.setLevel(Level.ALL);
            }
            if (properties.getProperty("wt.adapter.verboseException", false)) {
                exceptionLogger.setLevel(Level.ALL);
            }
            if (properties.getProperty("wt.adapter.verboseSession", false)) {
                sessionLogger.setLevel(Level.ALL);
            }
            if (properties.getProperty("wt.adapter.verboseWebject", false)) {
                webjectLogger.setLevel(Level.ALL);
            }
            Class factoryClass = Class.forName(DELEGATE_FACTORY);
            factoryMethod = factoryClass.getMethod("getDelegate", new Class[] { Webject.class });
            Class delegateClass = Class.forName(DELEGATE_TYPE);
            // invokeDelegate is looked up on the factory class; the delegate class only supplies
            // the type of its first parameter.
            invokeMethod = factoryClass.getMethod("invokeDelegate", new Class[] { delegateClass, Task.class });
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Records whether initialize has already registered the property listener.
     */
    private static Boolean initialized = new Boolean(false);

    /**
     * Enclosing instance needed by the static checkSession to build the inner ContextManager
     * class.
     */
    private static WTAdapterImpl instance = new WTAdapterImpl();

    /**
     * Only initialize once.
     * @param applet the InfoEngineService we are attaching to.
     */
    public void initialize(String applet, LogWriter adapter) {
        // The flag check keeps later calls from registering a second property listener.
        synchronized (initialized) {
            if (!initialized.booleanValue()) {
                PropertyListener listener = (WTAdapterImpl) this;
                // Registering with the Info*Engine properties lets updates reach this adapter
                // through the PropertyListener interface.
                NamingService.getIEProperties().registerPropertyListener(listener);
                initialized = new Boolean(true);
                adapterLogger.debug("WTAdapter listening for Info*Engine property updates");
            }
        }
    }

    /**
     * The properties argument is ignored; setup is the same as the two-argument form.
     */
    public void initialize(String applet, Properties properties, LogWriter adapter) {
        initialize(applet, adapter);
    }

    /**
     * Make sure property changes get propagated to the Adapter 
     */
    public void refreshProperties() {
        // Refresh IS, objects, other stuff.
        try {
            // Federation properties are pushed into Info*Engine before the naming service
            // reinitializes, so the reinitialized service reads the updated values.
            StandardFederationService.setInfoEngineProperties();
            NamingService.getInstance().reinitialize();
            adapterLogger.info("WTAdapter Info*Engine properties updated");
        } catch (Exception e) {
            // A refresh failure is only logged; the caller sees no exception.
            exceptionLogger.error("WTAdapter property refresh failed.", e);
        }
    }

    /**
     * Infoengine Bridge entry point.
     * @param request a Task webject or a string representation of a Task.
     * @return an IeRequest object.
     * @throws IEException if any error occurs.
     */
    public IeRequest processRequest(Request request) throws IEException {
        // These locals are declared outside the try so the finally block can undo or hand off
        // whatever setup finished before a failure.
        MethodContext methodContext = null;
        // True means this call owns the context and hands it to checkSession at the end; false
        // means it borrowed an existing context and must restore its saved values instead.
        boolean created = true;
        String taskOrWebject = null;
        Locale formerLocale = null;
        String formerFeedbackId = null;
        FeedbackSpec formerFeedbackSpec = null;
        Locale userLocale = null;
        // Stays non-null only when the principal was switched for this request, which tells the
        // finally block to switch it back.
        String formerUserName = null;
        // Left at zero unless INFO logging is on, so the zero check also decides whether timing
        // lines are written.
        long start = 0;
        String webjectName = null;
        if (adapterLogger.isInfoEnabled()) {
            start = System.currentTimeMillis();
        }
        try {
            Task task = new Task(request.getRequest());
            Webject webject = task.getWebject();
            if (webject != null) {
                webjectName = webject.getName();
                // An empty webject name counts as no webject, so the request runs as a named task.
                if (webjectName.equals("")) {
                    webjectName = null;
                }
            }
            // Used only in log and error text.
            if (webjectName != null) {
                taskOrWebject = webjectName;
            } else {
                taskOrWebject = task.getName();
            }
            // The SERVER group supplies the federated feedback ID, the feedback spec and the
            // accept-language header, each read from its first row.
            Group context = task.getContextGroup("SERVER");
            String fedId = null;
            FeedbackSpec fedSpec = null;
            if (context != null) {
                fedId = (String) context.getAttributeValue(0, "FEDERATED_FEEDBACK_ID");
                if (fedId != null && adapterLogger.isInfoEnabled()) {
                    adapterLogger.info("WTAdapter " + taskOrWebject + " feedback ID is " + fedId);
                }
                fedSpec = (FeedbackSpec) context.getAttributeValue(0, "FEEDBACK_SPEC_OBJECT");
                if (fedSpec != null && adapterLogger.isInfoEnabled()) {
                    adapterLogger.info("WTAdapter " + taskOrWebject + " feedback spec key is " + fedSpec.getKey());
                }
                String acceptLang = (String) context.getAttributeValue(0, "accept-language");
                if (acceptLang != null) {
                    // The accept-language header becomes the request locale; without it the locale
                    // is taken from WTContext further down.
                    userLocale = LanguagePreference.getLocale(acceptLang);
                    if (adapterLogger.isInfoEnabled()) {
                        adapterLogger.info("WTAdapter " + taskOrWebject + " locale is " + userLocale);
                    }
                }
            } else if (adapterLogger.isInfoEnabled()) {
                adapterLogger.info("WTAdapter " + taskOrWebject + " no SERVER context group in request");
            }
            Thread thread = Thread.currentThread();
            if (webject != null) {
                // An empty SESSION_ID means no session was requested; otherwise the ID is parsed
                // and an unknown ID fails with NO_SESSION.
                String sessionId = webject.paramValue("SESSION_ID");
                if (sessionId.equals("")) {
                    sessionId = null;
                } else {
                    methodContext = MethodContext.getContext(MethodContextId.parse(sessionId));
                    if (methodContext == null) {
                        throw new IEException(RESOURCE, adapterResource.NO_SESSION, new Object[] { sessionId });
                    }
                    // Locking the context takes the same monitor a ContextManager holds while
                    // waiting, so reclaiming a session cannot race its timeout check.
                    synchronized (methodContext) {
                        Thread mgr = methodContext.thread;
                        // Three cases: an idle session held by its ContextManager is reclaimed, a
                        // context already owned by this thread is reused re-entrantly, and a
                        // context owned by any other thread is rejected as in use.
                        if (mgr instanceof ContextManager) {
                            // Clear current method context.
                            try {
                                // Any context already current on this thread is unregistered
                                // before the session context takes it over.
                                MethodContext current = MethodContext.getContext();
                                if (current != null) {
                                    current.unregister();
                                }
                            } catch (RuntimeException e) {
                                // No context
                            }
                            // Once the thread is reassigned, the ContextManager's loop test fails
                            // when it wakes, so that manager thread ends.
                            methodContext.setThread(thread);
                            // Verify user.
                            String user = getUser(webject, task);
                            // If the request user cannot be resolved or differs from the stored
                            // session user, ownership goes back to the manager. Nulling
                            // methodContext keeps the finally block from touching the session.
                            if (user == null) {
                                methodContext.setThread(mgr);
                                methodContext = null;
                                throw new IEException(RESOURCE, adapterResource.SESSION_NO_USER, new Object[] { sessionId });
                            }
                            String contextUser = (String) methodContext.get(SESSION_USER_KEY);
                            if (!user.equals(contextUser)) {
                                methodContext.setThread(mgr);
                                methodContext = null;
                                throw new IEException(RESOURCE, adapterResource.SESSION_USER, new Object[] { sessionId, user });
                            }
                            // Wakes the waiting ContextManager so it sees the changed owner and
                            // exits.
                            methodContext.notifyAll();
                            if (sessionLogger.isInfoEnabled()) {
                                sessionLogger.info("WTAdapter " + taskOrWebject + " session " + sessionId +
                                    " re-established for user " + user);
                                sessionLogger.info("WTAdapter " + taskOrWebject + " managed context " + methodContext.mbean.getId() +
                                    " re-established by " + thread);
                            }
                        } else if (mgr.equals(thread)) {
                            // Attempted re-entrant call from thread.
                            created = false;
                            if (sessionLogger.isInfoEnabled()) {
                                sessionLogger.info("WTAdapter " + taskOrWebject + " existing context " + methodContext.mbean.getId() +
                                    " continued by " + thread);
                            }
                        } else {
                            // Nulled before throwing so the finally block leaves the busy session
                            // alone.
                            methodContext = null;
                            throw new IEException(RESOURCE, adapterResource.SESSION_IN_USE, new Object[] { sessionId });
                        }
                    }
                }
            }
            // Reached when there is no webject or no SESSION_ID: the thread's own context is
            // reused, or a new one is built on the thread's IeContext, or on a fresh IeContext if
            // the thread has none.
            if (methodContext == null) {
                methodContext = MethodContext.getContext(thread);
                if (methodContext == null) {
                    IeContext infoContext = IeContext.getContext();
                    if (infoContext == null) {
                        infoContext = new IeContext();
                    }
                    methodContext = new MethodContext(infoContext);
                    if (sessionLogger.isInfoEnabled()) {
                        sessionLogger.info("WTAdapter " + taskOrWebject + " new context " + methodContext.mbean.getId() +
                            " created by " + thread);
                    }
                } else {
                    // Thread context.
                    created = false;
                    if (sessionLogger.isInfoEnabled()) {
                        sessionLogger.info("WTAdapter " + taskOrWebject + " existing context " + methodContext.mbean.getId() +
                            " being used by " + thread);
                    }
                }
            }
            // Need to re-validate the user every time in order to ensure
            // proper Windchill session login state.
            try {
                // The current user name is remembered so the principal can be put back after the
                // request.
                formerUserName = AuthenticationServer.getUserName();
            } catch (AuthenticationException e) {
                formerUserName = null;
            }
            // A session context already carries its user; any other context revalidates the user
            // from the request on each call.
            String user = (String) methodContext.get(SESSION_USER_KEY);
            if (user == null) {
                // Unregistered context.  Revalidate.
                user = getUser(webject, task);
            }
            // With no user the request runs as DEFAULT_USER if that property is set, otherwise
            // with the context's authentication set to null.
            if (user == null) {
                // Anonymous user.
                if (DEFAULT_USER != null) {
                    if (adapterLogger.isInfoEnabled()) {
                        adapterLogger.info("WTAdapter " + taskOrWebject + " processing anonymous request as " + DEFAULT_USER);
                    }
                    // Skips the switch when the principal already matches; clearing formerUserName
                    // then stops the finally block from resetting it. Example: former "alice",
                    // request user "bob": the principal becomes bob and is set back to alice
                    // afterwards.
                    if (DEFAULT_USER.equals(formerUserName)) {
                        formerUserName = null;
                    } else {
                        AuthenticationServer.setUserName(DEFAULT_USER);
                        SessionHelper.manager.setAuthenticatedPrincipal(DEFAULT_USER);
                    }
                } else {
                    if (adapterLogger.isInfoEnabled()) {
                        adapterLogger.info("WTAdapter " + taskOrWebject + " processing unauthenticated request.");
                    }
                    // formerUserName keeps the value read earlier, so the previous user is still
                    // restored at the end.
                    methodContext.setAuthentication(null);
                }
            } else {
                if (adapterLogger.isInfoEnabled()) {
                    adapterLogger.info("WTAdapter " + taskOrWebject + " processing authenticated request as " + user);
                }
                if (user.equals(formerUserName)) {
                    formerUserName = null;
                } else {
                    AuthenticationServer.setUserName(user);
                    SessionHelper.manager.setAuthenticatedPrincipal(user);
                }
            }
            // Without an accept-language header the locale comes from WTContext.
            if (userLocale == null) {
                userLocale = WTContext.getContext().getLocale();
            }
            // Only a borrowed context needs its old values saved; a created context is handed off
            // or unregistered instead.
            if (!created) {
                // Save context for nested call.
                formerFeedbackId = (String) methodContext.get("FEDERATED_FEEDBACK_ID");
                formerFeedbackSpec = (FeedbackSpec) methodContext.get("FEEDBACK_SPEC_OBJECT");
                formerLocale = (Locale) methodContext.get(LOCALE_KEY);
            }
            // A value is only overwritten when the request supplies one; a borrowed context still
            // gets its saved value back, or the key removed, in the finally block.
            if (fedId != null) {
                methodContext.put("FEDERATED_FEEDBACK_ID", fedId);
            }
            if (fedSpec != null) {
                methodContext.put("FEEDBACK_SPEC_OBJECT", fedSpec);
            }
            if (userLocale != null) {
                methodContext.put(LOCALE_KEY, userLocale);
                IELocaleFinder.setLocale(userLocale);
            }
            if (start != 0) {
                adapterLogger.info("WTAdapter " + taskOrWebject + " setup time " + (System.currentTimeMillis() - start) + " msec");
            }
            // A named webject goes to its delegate; anything else runs as an Info*Engine task.
            if (webjectName != null) {
                return processWebject(task, webject);
            }
            return processTask(task);
        } catch (Exception e) {
            // Unwrap nested exceptions.
            Throwable t = e;
            // Unwraps InvocationTargetException targets and IEException or WTRuntimeException
            // nested causes, and a WTException's cause only when it has no message. It stops at
            // the first throwable with no cause to follow. Example: an InvocationTargetException
            // around a WTException with a message ends at that WTException.
            while (true) {
                Throwable u = null;
                if (t instanceof InvocationTargetException) {
                    u = ((InvocationTargetException) t).getTargetException();
                } else if (t instanceof IEException) {
                    u = ((IEException) t).getNestedThrowable();
                } else if (t instanceof WTException) {
                    if (t.getMessage() != null) {
                        // Avoid lost error messages.
                        break;
                    }
                    u = ((WTException) t).getNestedThrowable();
                } else if (t instanceof WTRuntimeException) {
                    u = ((WTRuntimeException) t).getNestedThrowable();
                }
                if (u == null) {
                    break;
                }
                t = u;
            }
            exceptionLogger.error("WTAdapterImpl", t);
            // An IEException is rethrown unchanged; any other throwable is wrapped, with a
            // WTException message localized to the request locale.
            if (t instanceof IEException) {
                throw (IEException) t;
            }
            if (t.getMessage() != null) {
                throw new IEException(t,
                    (t instanceof WTException) ? ((WTException) t).getLocalizedMessage(userLocale) : t.getMessage());
            }
            throw new IEException(t);
        } finally {
            // Runs on success and failure alike, but only when a context was actually bound to
            // this call.
            if (methodContext != null) {
                if (created) {
                    // checkSession either parks the context for a session or unregisters it.
                    checkSession(methodContext);
                } else {
                    // Each value saved before the nested call is put back, or the key removed if
                    // it had no value, so the outer call sees its own settings again.
                    if (formerFeedbackId != null) {
                        methodContext.put("FEDERATED_FEEDBACK_ID", formerFeedbackId);
                    } else {
                        methodContext.remove("FEDERATED_FEEDBACK_ID");
                    }
                    if (formerFeedbackSpec != null) {
                        methodContext.put("FEEDBACK_SPEC_OBJECT", formerFeedbackSpec);
                    } else {
                        methodContext.remove("FEEDBACK_SPEC_OBJECT");
                    }
                    if (formerLocale != null) {
                        methodContext.put(LOCALE_KEY, formerLocale);
                    } else {
                        methodContext.remove(LOCALE_KEY);
                    }
                    if (sessionLogger.isInfoEnabled()) {
                        sessionLogger.info("WTAdapter " + taskOrWebject + " context " + methodContext.mbean.getId() +
                            " restored by " + Thread.currentThread());
                    }
                }
                // Puts back the principal replaced for this request; a failure only writes a log
                // entry.
                if (formerUserName != null) {
                    if (adapterLogger.isInfoEnabled()) {
                        adapterLogger.info("WTAdapter " + taskOrWebject + " reseting user to " + formerUserName + " after request");
                    }
                    AuthenticationServer.setUserName(formerUserName);
                    try {
                        SessionHelper.manager.setAuthenticatedPrincipal(formerUserName);
                    } catch (WTException e) {
                        // Need to log this, but shouldn't affect request result.
                        adapterLogger.error("WTAdapter " + taskOrWebject + " error reseting Session principal after request");
                        adapterLogger.error(e);
                    }
                }
                if (start != 0) {
                    adapterLogger.info("WTAdapter " +
                        taskOrWebject + " request complete, total time " + (System.currentTimeMillis() - start) + " msec");
                }
            }
        }
    }

    /**
     * With a session user stored, the current IeContext is flagged to require connection affinity
     * and a new ContextManager becomes the context's owning thread. That ownership is what a later
     * SESSION_ID request checks for. Without a session user the context is unregistered.
     */
    public static void checkSession(MethodContext methodContext) {
        if (methodContext.get(SESSION_USER_KEY) != null) {
            // Keep the session alive until its idle timeout
            // and start context manager
            IeContext infoContext = IeContext.getContext();
            if (infoContext != null) {
                if (sessionLogger.isInfoEnabled())
                    sessionLogger.info("Setting requiresConnectionAffinity.");
                infoContext.setRequiresConnectionAffinity(true);
            } else {
                if (sessionLogger.isInfoEnabled())
                    sessionLogger.info(
                        "Null IeContext for the current thread, unable to set requiresConnectionAffinity.");
            }
            ContextManager ctxMgr = instance.newContextManager(methodContext);
            methodContext.setThread(ctxMgr);
            ctxMgr.start();
        } else {
            // No session user.  Unregister context.
            String id = methodContext.mbean.getId();
            methodContext.unregister();
            if (sessionLogger.isInfoEnabled()) {
                sessionLogger.info("WTAdapter context " + id + " unregistered by " + Thread.currentThread());
            }
        }
    }

    /**
     * ContextManager is an inner class and needs an enclosing instance, which the static
     * checkSession gets through the shared instance.
     */
    private ContextManager newContextManager(MethodContext methodContext) {
        return new ContextManager(methodContext);
    }

    /**
     * Copies the request's streams, VDB and SERVER, FORM, COOKIE and Auth-Map groups into a SAK
     * Task and runs it with invokeAndCheckExternalAccess. It returns the task's resulting VDB as
     * the one collection of a new IeRequest.
     */
    private IeRequest processTask(Task task) throws Exception {
        long start = 0;
        if (adapterLogger.isInfoEnabled()) {
            adapterLogger.info("WTAdapter invoking task " + task.getName());
        }
        com.infoengine.SAK.Task saktask = new com.infoengine.SAK.Task(task.getName());
        IeMultipartInputStream inputStream = task.getInputStream();
        IeMultipartOutputStream outputStream = task.getOutputStream();
        // Streams and VDB are only set when present; the context groups are passed on even when
        // null.
        if (inputStream != null) {
            saktask.setInputStream(inputStream);
        }
        if (outputStream != null) {
            saktask.setOutputStream(outputStream);
        }
        IeCollection inputVDB = task.getVdb();
        if (inputVDB != null) {
            saktask.setVDB(inputVDB);
        }
        Group context = task.getContextGroup("SERVER");
        saktask.setServerGroup(context);
        context = task.getContextGroup("FORM");
        saktask.setFormGroup(context);
        context = task.getContextGroup("COOKIE");
        saktask.setCookieGroup(context);
        context = task.getContextGroup("Auth-Map");
        saktask.setAuthMapGroup(context);
        if (adapterLogger.isInfoEnabled()) {
            start = System.currentTimeMillis();
        }
        saktask.invokeAndCheckExternalAccess();
        if (start != 0) {
            adapterLogger.info("WTAdapter " + task.getName() + " complete, " + (System.currentTimeMillis() - start) + " msec");
        }
        IeRequest retrequest = new IeRequest();
        IeCollection ieCollection = saktask.getVDB();
        retrequest.addCollection(ieCollection);
        return retrequest;
    }

    /**
     * Failures thrown inside the delegate arrive as InvocationTargetException, which
     * processRequest unwraps to the underlying cause.
     */
    private IeRequest processWebject(Task task, Webject webject) throws Exception {
        long start = 0;
        Task outtask = null;
        if (adapterLogger.isInfoEnabled()) {
            adapterLogger.info("WTAdapter invoking webject " + webject.getName());
        }
        if (webjectLogger.isInfoEnabled()) {
            // The webject text is logged line by line, each line with the adapter prefix.
            StringTokenizer strtok = new StringTokenizer(webject.toString(), "\n");
            while (strtok.hasMoreTokens()) {
                webjectLogger.info("WTAdapter " + strtok.nextToken());
            }
        }
        if (adapterLogger.isInfoEnabled()) {
            start = System.currentTimeMillis();
        }
        // A null delegate means the factory found no handler for this webject; the error names the
        // webject and its CLASS parameter.
        Object delegate = factoryMethod.invoke(null, new Object[] { webject });
        if (delegate == null) {
            throw new IEException(RESOURCE, adapterResource.NO_DELEGATE,
                new Object[] { webject.getName(), webject.paramValue("CLASS") });
        } else {
            outtask = (Task) invokeMethod.invoke(null, new Object[] { delegate, task });
        }
        if (start != 0) {
            long end = System.currentTimeMillis();
            adapterLogger.info("WTAdapter " + webject.getName() + " complete, " + (end - start) + " msec");
        }
        // A delegate that returns no Task is reported as NO_RESULT rather than returning an empty
        // request.
        if (outtask == null) {
            throw new IEException(RESOURCE, adapterResource.NO_RESULT, new Object[] { webject.getName() });
        }
        return outtask.getRequest();
    }

    /**
     * Get a Windchill user certificate.
     * @param userEntry a user identifier.
     * @return a Windchill user certificate, or null if the user is not found.
     * @throws IEException if any error occurs.
     */
    public Certificate retrieveCertificate(String userEntry) throws IEException {
        // Looks up the user as administrator inside a temporary session context and returns that
        // user's certificate, or null if the user is not found. A MethodContext is created only
        // when the thread has none and is unregistered again at the end.
        Certificate certificate = null;
        MethodContext methodContext = null;
        boolean contextCreator = false;
        try {
            methodContext = MethodContext.getContext(Thread.currentThread());
            if (methodContext == null) {
                contextCreator = true;
                methodContext = new MethodContext(null, null);
            }
            // The value kept from newContext is set back in the inner finally, so the
            // administrator switch made next does not outlive the lookup.
            SessionContext cpat = SessionContext.newContext(); 
            try {
                SessionHelper.manager.setAdministrator();
                WTUser user = OrganizationServicesHelper.manager.getAuthenticatedUser(userEntry);
                if (user != null) {
                    certificate = user.getCertificate();
                }
            } finally {
                SessionContext.setContext(cpat);
            }
            return certificate;
        } catch (Exception e) {
            // Every failure, including a failed user lookup, reaches the caller as an IEException.
            throw new IEException(e);
        } finally {
            if (contextCreator && methodContext != null) {
                methodContext.unregister();
            }
        }
    }

    /**
     * Resolves the request user with access enforcement off and puts back the previous enforcement
     * setting afterwards. A trusted auth-user from the SERVER group wins when it names a known
     * user and yields that user's authentication name. Otherwise the HTTP user from the webject is
     * used, with an empty name treated as none.
     */
    private String getUser(Webject webject, Task task) throws WTException {
        String user = null;
        // Check for trusted user in request.
        boolean restoreEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Group context = task.getContextGroup("SERVER");
            if (context != null) {
                String trustUser = (String)context.getAttributeValue(0, "auth-user");
                // An unknown trusted name does not fail; the lookup falls through to the HTTP
                // user.
                if (trustUser != null) {
                    WTUser wtuser = OrganizationServicesHelper.manager.getAuthenticatedUser(trustUser);
                    if (wtuser != null) {
                        user = wtuser.getAuthenticationName();
                        if (adapterLogger.isInfoEnabled()) {
                            adapterLogger.info("WTAdapter received trusted username " + trustUser);
                        }
                        return user;
                    }
                }
            }
            // Check for authenticated HTTP user in request.
            if (webject != null) {
                user = WebjectUser.getUser(webject);
                if (user != null && user.equals("")) {
                    user = null;
                }
                if (user != null && adapterLogger.isInfoEnabled()) {
                    adapterLogger.info("WTAdapter validated HTTP username " + user);
                }
            }
            return user;
        } catch (Exception e) {
            // A WTException passes through as is; any other exception is wrapped in one.
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(restoreEnforce);
        }
    }

    /**
     * Context activity and timeout manager.
     */
    private class ContextManager extends Thread {
        /**
         * The context this thread holds while its session is idle.
         */
        private MethodContext context;
        /**
         * Absolute deadline in milliseconds, fixed at construction and never extended. Example: a
         * 60-second idle time started at time T expires at T + 60000.
         */
        private long timeout;

        public ContextManager(MethodContext context) {
            this.context = context;
            timeout = System.currentTimeMillis() + MAX_SESSION_IDLE * 1000;
        }

        /**
         * Sleeps on the context's monitor until the deadline passes or another thread takes the
         * context over; on expiry it rolls back the session's transactions and unregisters the
         * context.
         */
        @Override
        public void run() {
            synchronized (context) {
                // The loop lasts only while this manager still owns the context; a reclaiming
                // request reassigns the owner and notifies.
                while (this == context.thread) {
                    // Remaining idle time; example: 15000 ms left means a 15-second wait, and zero
                    // or less means the session has expired.
                    long maxIdle = timeout - System.currentTimeMillis();
                    if (maxIdle <= 0) {
                        // Session timeout.  Unregister context.
                        if (sessionLogger.isInfoEnabled()) {
                            sessionLogger.info("WTAdapter session " + context.mbean.getId() + " expired");
                        }
                        // Clear transactions.
                        NestedTransaction trx = (NestedTransaction) context.get(SESSION_TRANSACTION_KEY);
                        // Rolls back from the stored transaction outward through its parents; a
                        // failed rollback is logged and the next parent is still tried.
                        while (trx != null) {
                            try {
                                trx.getTransaction().rollback();
                            } catch (Exception e) {
                                // Don't interrupt the flow for this.
                                exceptionLogger.error("WTAdapterImpl", e);
                            }
                            trx = trx.getParent();
                        }
                        context.unregister();
                        break;
                    }
                    try {
                        // Waiting releases the monitor, so processRequest can enter its
                        // synchronized block and reclaim the session.
                        context.wait(maxIdle);
                    } catch (InterruptedException e) {
                        // An interrupt only starts the next pass, which rechecks ownership and the
                        // deadline.
                        continue;
                    } catch (Exception e) {
                        // Any other failure ends the manager without unregistering the context.
                        exceptionLogger.error("WTAdapterImpl", e);
                        break;
                    }
                }
            }
        }
    }
}
