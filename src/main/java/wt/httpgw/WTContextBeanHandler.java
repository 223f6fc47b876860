package wt.httpgw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.UserNotFoundException;
import wt.servlet.ServletState;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTProperties;

/**
 * This class offers utility methods that run an operation within the context of a {@link WTContextBean}, manage
 * the setup and cleanup of the {@link WTContextBean}, and set transient properties on the WTContext.
 */
public final class WTContextBeanHandler {

    /**
     * Creates an instance of {@link WTContextBeanHandler} using the current servlet request and creates or sets the WTContextBean appropriately
     * @see #WTContextBeanHandler(HttpServletRequest)
     */
    public WTContextBeanHandler() {
        this(null);
    }

    /**
     * Creates an instance of {@link WTContextBeanHandler} using the given servlet request and creates or sets the WTContextBean appropriately
     * @param request the HttpServletRequest to be used; may be null
     */
    @SuppressWarnings("deprecation")
	public WTContextBeanHandler(HttpServletRequest request) {
        // When no request is passed, the one bound to the current servlet thread is used; both may
        // be null.
        ServletRequest servletRequest = request != null ? request : ServletState.getServletRequest();

        boolean hasServletRequest = servletRequest != null;
        this.request = servletRequest;

        // A bean already stored under "wtcontext" belongs to an outer handler, so this handler
        // reuses it and never destroys it.
        Object rawContextBean = hasServletRequest ? servletRequest.getAttribute("wtcontext") : null;
        if(rawContextBean instanceof WTContextBean) {
            /* use provided context bean */
            isLocalContextBean = false;
            contextBean = (WTContextBean) rawContextBean;
            setRequest(contextBean, servletRequest);
            localMethodContext = null;
            wtContextToRestore = null;
        }
        else if(hasServletRequest && WTContext.isInIsolationMode()) {
            /* create and register new context bean and assign request */
            isLocalContextBean = true;
            wtContextToRestore = WTContext.findContext();
            contextBean = new WTContextBean();
            servletRequest.setAttribute("wtcontext", contextBean);
            setRequest(contextBean, servletRequest);
            contextBean.setActive(true);
            localMethodContext = null;
        }
        else {
            WTContext wtcontext = WTContext.findContext();
            boolean hasWTContext = wtcontext != null;

            // Inside the method server an existing WTContext is enough; only a MethodContext is
            // created, and only when the thread lacks one, so destroy unregisters only what this
            // handler made.
            if(RemoteMethodServer.ServerFlag && hasWTContext) {
                /* use the existing WTContext. */
                isLocalContextBean = false;
                contextBean = null;
                localMethodContext = hasMethodContext() ? null : createMethodContext();  // If thread already has a MethodContext, we do nothing.
                wtContextToRestore = null;
            }
            else if(hasWTContext && !hasServletRequest) {
                /* do nothing.  There is no servlet request, and WTContext has already been set up. */
                isLocalContextBean = false;
                contextBean = null;
                localMethodContext = null;
                wtContextToRestore = null;
            }
            else {
                /* create and initialize a new context bean, and save the WTContext to restore on cleanup. */
                isLocalContextBean = true;
                wtContextToRestore = wtcontext;
                contextBean = new WTContextBean();
                if(hasServletRequest) {
                    servletRequest.setAttribute("wtcontext", contextBean);
                    setRequest(contextBean, servletRequest);
                }
                contextBean.setActive(true);
                localMethodContext = null;

            }
        }
    }

    /**
     * Do nothing if the given ServletRequest is not an HttpServletRequest.
     */
    private static void setRequest(WTContextBean bean, ServletRequest request) {
        // Non-HTTP requests are left off the bean rather than cast, so a bean may carry no
        // request.
        if (request instanceof HttpServletRequest)
            bean.setRequest((HttpServletRequest)request);
    }

    /**
     * If the object returned is a local object, made for the duration of the servlet request,
     *   the lifetime of the WTContextBean MUST be managed by the current thread.
     * @return the local/current WTContextBean, or null if it was not set and no request is available to set/get it.
     */
    public WTContextBean getWTContextBean() {
        return contextBean;
    }

    /**
     * destroy this handler with a null exception value
     * @deprecated use {@link #destroy(Throwable)} instead
     */
    @Deprecated
    public void destroy() {
        destroy(null);
    }

    /**
     * @param exception The Error, Exception, or null recorded and executed at the current stage,
     * such as in the finally block of a try-catch-finally block.
     */
    public void destroy(Throwable exception) {
        // The MethodContext is unregistered before the bean is torn down, and receives the same
        // exception.
        if(localMethodContext != null)
            destroyMethodContext(localMethodContext, exception);

        if(isLocalContextBean) {
            // The attribute is removed before the bean is destroyed so later code on this request
            // cannot pick up a dead bean.
            if(request != null)
                request.removeAttribute("wtcontext");
            // An exception already recorded on the bean is kept; this one is set only if none was.
            contextBean.setExceptionIfUnset(exception);
            contextBean.setActive(false);
            contextBean.destroy();
            // Restores the thread group that was current before this handler activated its own
            // bean.
            if(wtContextToRestore != null)
                WTContext.setContextGroup(wtContextToRestore.getThreadGroup());
        }
    }

    /**
     * Runs the given {@link Callable} within the WTContextBean of the given {@link HttpServletRequest}, creating and
     * registering one if necessary. Any errors raised while running the callable will be recorded on the WTContextBean.
     * @see #runOperation(HttpServletRequest, Callable, boolean)
     */
    public static <T> T runOperation(HttpServletRequest request, Callable<T> callable) throws Exception {
        return runOperation(request, callable, true);
    }

    /**
     * Runs the given {@link Callable} within the WTContextBean of the given {@link HttpServletRequest}, creating and
     * registering one if necessary. The WTContextBean can be configured to record errors raised while running the
     * callable.
     * @param request the current servlet request
     * @param callable the callable to run
     * @param recordExceptionOnBean if true, the errors raised while running the callable will be recorded on the WTContextBean. This
     * exception will be supplied to {@link WTContextBean#destroy()} for cleanup processing.
     * @return the object returned from the given callable
     * @throws Exception if anything goes wrong
     */
    public static <T> T runOperation(HttpServletRequest request,
                                     Callable<T> callable,
                                     boolean recordExceptionOnBean) throws Exception {
        // Stays null unless recording is requested, so destroy sees null and treats the run as
        // clean.
        Throwable e = null;
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        try {
            return callable.call();
        }
        catch (Throwable t) {
            if(recordExceptionOnBean) e = t;
            // Rethrowing a Throwable compiles here because the callable can only throw Exception
            // or unchecked types.
            throw t;
        }
        finally {
            // Runs on every path, including errors, so a locally created bean is always released.
            handler.destroy(e);
        }
    }

    /**
     * Runs the given {@link Callable}s within the administrator WTContextBean of the given {@link HttpServletRequest},
     * creating and registering them if necessary.
     * @see #runOperationsAsAdmin(HttpServletRequest, ExecutorService, Collection)
     */
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request,
                                                           ExecutorService executorService,
                                                           Callable<T>... callables)  throws InterruptedException {
        /* java.util.Arrays.asList supplies a list of fixed size, but that provides everything we need. */
        return runOperationsAsAdmin(request, executorService, Arrays.asList(callables));
    }

    /**
     * Runs the given {@link Callable}s within the administrator WTContextBean of the given {@link HttpServletRequest}
     * using the supplied {@link ExecutorService}, creating and registering them if necessary.
     *
     * @return a list of {@link Future}s representing the execution state of the provided callables.
     * @throws InterruptedException
     */
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request,
                                                           ExecutorService executorService,
                                                           Collection<Callable<T>> callables)  throws InterruptedException {

        // Each callable is wrapped to run in its own handler on the executor thread, since the
        // caller's thread-bound context is not shared with pool threads.
        return executorService.invokeAll(getWrappedAdminOperations(request, callables));
    }

    /**
     * Runs the given {@link Callable}s within the administrator WTContextBean of the given {@link HttpServletRequest},
     * operating the ExecutorService's InvokeAll with the provided timeout,
     * creating and registering them if necessary.
     *
     * @return a list of {@link Future}s representing the execution state of the provided callables.
     * Tasks that have not completed within the designated timeout are cancelled.
     *
     * @throws InterruptedException
     */
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request,
                                                           ExecutorService executorService,
                                                           long timeout,
                                                           TimeUnit timeUnit,
                                                           Callable<T>... callables)  throws InterruptedException {
        /* java.util.Arrays.asList supplies a list of fixed size, but that provides everything we need. */
        return runOperationsAsAdmin(request, executorService, timeout, timeUnit, Arrays.asList(callables));
    }

    /**
     * Runs the given {@link Callable}s within the administrator WTContextBean of the given {@link HttpServletRequest}
     * using the supplied {@link ExecutorService}, creating and registering them if necessary.
     *
     * @return a list of {@link Future}s representing the execution state of the provided callables.
     * @throws InterruptedException
     */
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request,
                                                           ExecutorService executorService,
                                                           long timeout,
                                                           TimeUnit timeUnit,
                                                           Collection<Callable<T>> callables)  throws InterruptedException {
        return executorService.invokeAll(getWrappedAdminOperations(request, callables), timeout, timeUnit);
    }

    /**
     * The returned collection keeps the input order, which invokeAll preserves in its Future list.
     */
    public static<T> Collection<Callable<T>> getWrappedAdminOperations(HttpServletRequest request,
                                                                        Collection<Callable<T>> callables)  {
        Collection<Callable<T>> operations = new ArrayList<Callable<T>>(callables.size());
        for(Callable<T> callable : callables) {
            operations.add(getWrappedAdminOperation(request, callable));
        }
        return operations;
    }

    public static <T> Callable<T> getWrappedAdminOperation(final HttpServletRequest httpServletRequest,
                                                            final Callable<T> operation) {
        return new Callable<T>() {
            @Override
            public final T call() throws Exception {
                if (httpServletRequest == null)
                    return runOperationAsAdmin(httpServletRequest, operation);
                // Operations sharing one request also share its stored bean, so they run one at a time.
                synchronized (httpServletRequest) {
                    return runOperationAsAdmin(httpServletRequest, operation);
                }
            }
        };
    }

    /**
     * Sets the administrator as the default principal and then runs the given {@link Callable}
     * within the WTContextBean of the given {@link HttpServletRequest}, creating and
     * registering one if necessary. Any errors raised within the WTContextBean or while running the callable
     * will be recorded on the WTContextBean.
     * @param request - the current servlet request
     * @param callable - the callable to run
     * @return the object returned from the given callable
     * @throws Exception - if anything goes wrong
     *
     * @see #runOperationAsAdmin(HttpServletRequest, Callable, boolean)
     */
    public static <T> T runOperationAsAdmin(HttpServletRequest request, Callable<T> callable) throws Exception {

        return runOperationAsAdmin(request, callable, true);
    }

    /**
     * Runs the given {@link Callable} within the WTContextBean of the given {@link HttpServletRequest}, creating and
     * registering one if necessary. The WTContextBean can be configured to record errors raised while running the
     * callable.
     *
     * Running the callable includes:
     * 1) setting the administrator as the default principal then
     * 2) running the supplied callable
     *
     * @param request the current servlet request
     * @param callable the callable to run
     * @param recordExceptionOnBean if true, the errors raised while running the callable will be recorded on the WTContextBean. This
     * exception will be supplied to {@link WTContextBean#destroy()} for cleanup processing.
     * @return the object returned from the given callable
     * @throws Exception if anything goes wrong
     */
    public static <T> T runOperationAsAdmin(HttpServletRequest request,
                                            Callable<T> callable,
                                            boolean recordExceptionOnBean) throws Exception {
        Throwable e = null;
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        try {
            return handler.runOperationAsAdmin(callable);
        }
        catch (Throwable t) {
            // A missing administrator is rethrown but not recorded on the bean, so cleanup treats
            // it as a clean run.
            if(recordExceptionOnBean && !(t instanceof AdministratorNotFoundException)) e = t;
            throw t;
        }
        finally {
            handler.destroy(e);
        }
    }

    /**
     * Sets the administrator as the default principal and then runs the given {@link Callable}
     * using the context bean associated with the receiving context bean handler.
     *
     * @param callable the callable to run
     * @return the object returned from the given callable
     * @throws Exception if anything goes wrong
     */
    public <T> T runOperationAsAdmin(Callable<T> callable) throws Exception {
        // The server path switches the session principal; the client path swaps the bean's
        // authenticator instead.
        return RemoteMethodServer.ServerFlag ? runOperationAsAdminOnServer(callable) : runOperationAsAdminOnClient(callable);
    }

    /**
     * See Javadoc of {@link #runOperationAsAdmin(HttpServletRequest, Callable)}.
     * Running the callable includes:
     * 1) setting the administrator as the default principal then
     * 2) running the supplied callable
     *
     * @throws AdministratorNotFoundException
     */
    private static <T> T runOperationAsAdminOnServer(Callable<T> callable) throws Exception {
        // Both resources are closed in reverse order after the callable, undoing the temporary
        // session and the access-control bypass even on failure.
        try(SessionContext.TempSessionContext cntxt = new SessionContext.TempSessionContext();
                MethodContext.AccessControlByPass auth = new MethodContext.AccessControlByPass()) {
            try {
                SessionHelper.manager.setAdministrator();
            }
            catch (UserNotFoundException ex) {
                // Wrapped so the static runOperationAsAdmin can tell a missing administrator from
                // a failure inside the callable.
                throw new AdministratorNotFoundException(ex);
            }

            return callable.call();
        }
    }

    /**
     * See Javadoc of {@link #runOperationAsAdmin(HttpServletRequest, Callable)}.
     * Running the callable includes:
     * 1) setting the administrator as the default principal then
     * 2) running the supplied callable
     */
    private <T> T runOperationAsAdminOnClient(Callable<T> callable) throws Exception {
        // Without a bean the thread's existing WTContext is used, so the authenticator is swapped
        // on its default method server.
        RemoteMethodServer server = contextBean == null ? RemoteMethodServer.getDefault() : null;
        MethodAuthenticator currentAuthentication = server != null ? server.getAuthenticator() : contextBean.getAuthentication();
        GatewayAuthenticator adminAuthenication = new GatewayAuthenticator();
        adminAuthenication.setRemoteUser(ADMINISTRATOR_NAME);
        if (server != null)
            server.setAuthenticator(adminAuthenication);
        else
            contextBean.setAuthentication(adminAuthenication);
        try {
            return callable.call();
        }
        finally {
            // The original authenticator is put back even when the callable throws, so the context
            // does not stay authenticated as administrator.
            if (server != null)
                server.setAuthenticator(currentAuthentication);
            else
                contextBean.setAuthentication(currentAuthentication);
        }
    }

    /**
     * An internal-only exception used by WTContextBeanHandler to signal
     * the administrator name isn't present.
     */
    private static final class AdministratorNotFoundException
    extends UserNotFoundException {

        static final long serialVersionUID = 1L;

        /**
         * @param cause root cause
         */
        AdministratorNotFoundException(final UserNotFoundException cause) {
            super(cause);
        }
    }

    private final static String getAdminstratorName() {
        try {
            // The property overrides the built-in name; an unreadable properties file falls back
            // to the same default.
            return WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName", "Administrator");
        }
        catch (IOException exception) {
            return "Administrator";
        }
    }

    /**
     * Read once when the class loads, so later property changes are not seen.
     */
    private final static String ADMINISTRATOR_NAME = getAdminstratorName();
    private final ServletRequest request;
    private final WTContextBean contextBean;
    private final WTContext wtContextToRestore;
    private final boolean isLocalContextBean;
    /**
     * Typed as Object so the MethodContext type is touched only inside the helper methods below.
     */
    private final Object localMethodContext;     // created by new MethodContext(null, null).  May be set, even when no WTContext is set in thread local.

    private static boolean hasMethodContext() {
        return MethodContext.getContext(Thread.currentThread()) != null;
    }

    private static Object createMethodContext() {
        return new MethodContext(null, null);
    }

    private static void destroyMethodContext(Object methodContext, Throwable e) {
        ((MethodContext)methodContext).unregister(e);
    }
}
