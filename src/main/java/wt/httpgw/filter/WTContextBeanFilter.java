package wt.httpgw.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import wt.httpgw.WTContextBeanHandler;
import wt.method.MethodServerWaiter;
import wt.method.RemoteMethodServer;
import wt.servlet.Request;
import wt.util.WTContext;

/**
 * A servlet filter which manages the life cycle of a WTContext bean for each request and runs the
 * filter's chained servlets or applications in WTContext isolation mode.
 */
public final class WTContextBeanFilter implements Filter {

    private static final boolean IN_METHOD_SERVER = RemoteMethodServer.ServerFlag;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (IN_METHOD_SERVER) {
            // Requests block here until the method server is ready.
            MethodServerWaiter.waitUntilReady();
        }
        if (isJavaRMIServletRequest(request)) {
            // JavaRMIServlet requests run outside of WTContext isolation mode
            doWithoutWTContextIsolation(request, response, chain);
        } else {
            doWithWtContextBeanHandler(request, response, chain);
        }
    }

    private static boolean isJavaRMIServletRequest(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // Matches any path beginning with this prefix, including longer servlet names.
            String contextRelativeURI = Request.getContextRelativeRequestURI(httpRequest, null);
            return contextRelativeURI.startsWith("/servlet/JavaRMIServlet");
        }
        return false;
    }

    private static void doWithoutWTContextIsolation(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The returned state is handed back in finally, so the thread ends in the same mode it
        // started in.
        Object oldIsolation = WTContext.leaveIsolationMode();
        try {
            // Call any servlet (typically last servlet in the chain) that is
            // not using the thread local WTContext
            chain.doFilter(request, response);
        } finally {
            // This may restore isolation mode, thus must be done last
            WTContext.reenterIsolationMode(oldIsolation);
        }
    }

    private static void doWithWtContextBeanHandler(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // A request forwarded or included back through this filter finds isolation mode already
        // on. Only the pass that entered it leaves it, so the outer pass keeps isolation.
        boolean isolationModeWasSet = WTContext.isInIsolationMode();
        // Only enter isolation mode if the thread is not already in it
        if (!isolationModeWasSet) {
            WTContext.enterIsolationMode();
        }
        try {
            Throwable thrown = null;
            // Before running the servlets set up the WTContext bean for this request
            WTContextBeanHandler wtContextBeanHandler = new WTContextBeanHandler(
                    request instanceof HttpServletRequest ? (HttpServletRequest) request : null);
            try {
                // Call any servlet (typically this is the last servlet in the
                // chain that needs to use the thread local WTContext)
                chain.doFilter(request, response);
            } catch (Throwable t) {
                // Keeping the throwable lets destroy see how the chain ended; it is rethrown
                // unchanged.
                thrown = t;
                throw t;
            } finally {
                // When the servlets are done, clean up the WTContext bean
                wtContextBeanHandler.destroy(thrown);
            }
        } finally {
            // Leave isolation mode only if this filter entered it
            if (!isolationModeWasSet) {
                WTContext.leaveIsolationMode();
            }
        }
    }

}
