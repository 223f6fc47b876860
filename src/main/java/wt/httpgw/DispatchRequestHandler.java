/*
 * Forwards a request whose path info contains a configured tag to whatever follows that tag, using
 * the servlet context's request dispatcher. Before dispatching, the remainder is normalized by
 * segment, and anything that climbs above its root or starts in WEB-INF or META-INF gets a 404. A
 * WTContextBeanHandler built from the request is destroyed after the forward and is handed any
 * error that was thrown.
 */
package wt.httpgw;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

public final class DispatchRequestHandler implements ServletRequestHandler {

    private static final Logger clientLogger = LogR.getLogger("wt.method.client.httpgw");

    private static final String FORWARD_TAG;
    static {
        try {
            final WTProperties props = WTProperties.getLocalProperties();
            // Falls back to "/forward" when the property is unset.
            FORWARD_TAG = props.getProperty("wt.servlet.forwardTag", "/forward");
        } catch (Throwable t) {
            clientLogger.error("Error initializing " + DispatchRequestHandler.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Handles a URL path containing the string "&lt;FORWARD_TAG&gt;"
     * (&quot;/forward&quot; by default) by forwarding the remainder of the path
     * through the servlet context's request dispatcher.
     */
    @Override
    public void handleRequest (final ServletContext servletContext,
                               final HttpServletRequest servletRequest,
                               final HttpServletResponse servletResponse)
                   throws ServletException, IOException {
        String path = servletRequest.getPathInfo();
        // Keeps only what follows the tag; for example, path info "/forward/app/page.jsp" becomes
        // "/app/page.jsp".
        path = path.substring(path.indexOf(FORWARD_TAG) + FORWARD_TAG.length());
        if (isProtectedPath(path)) {
            servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(path);
        Throwable error = null;
        final WTContextBeanHandler alternateOwnershipHandler = new WTContextBeanHandler(servletRequest);
        try {
            if (clientLogger.isTraceEnabled())
                clientLogger.trace("Dispatching forward request to " + path);
            requestDispatcher.forward(servletRequest, servletResponse);
        } catch (final Throwable t) {
            error = t;
            // The catch parameter is final, so precise rethrow lets this Throwable propagate while
            // the method still declares only ServletException and IOException.
            throw t;
        } finally {
            // Receives null on success, or the thrown error.
            alternateOwnershipHandler.destroy(error);
        }
    }

    private static boolean isProtectedPath(final String path) {
        final LinkedList<String> segments = new LinkedList<>();
        // Backslashes count as separators, just like slashes.
        for (String segment : path.replace('\\', '/').split("/")) {
            final int semicolon = segment.indexOf(';');
            // Drops any ";" path parameter, so "WEB-INF;x" is checked as "WEB-INF".
            if (semicolon >= 0)
                segment = segment.substring(0, semicolon);
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..")) {
                // A ".." with nothing left to remove climbs above the root, which counts as
                // protected.
                if (segments.isEmpty())
                    return true;
                segments.removeLast();
                continue;
            }
            segments.add(segment);
        }
        if (segments.isEmpty())
            return false;
        // For example, "/a/../web-inf/x" leaves [web-inf, x], and this returns true.
        final String first = segments.getFirst().trim();
        return first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF");
    }
}
