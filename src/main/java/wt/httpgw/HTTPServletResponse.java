/*
 * Fronts a servlet HttpServletResponse. Each header and status set here is recorded in a local
 * HTTPResponseHeaders under a lower-cased name and also sent to the servlet response. The caller
 * stores a static target method and its arguments with setRespTarget. invoke then adds default
 * content-type and expires headers and calls that method, which writes the body through
 * getOutputStream. Failures from that call, and any exception already pending in respException,
 * end up in respException instead of propagating.
 */
package wt.httpgw;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.util.WTIOException;
import wt.util.WTProperties;

/**
 * Implementation of HTTPResponse based on an underlying javax.servlet.http.HttpServletResponse
 **/
public class HTTPServletResponse extends HTTPResponse {
    private static boolean VERBOSE_SERVER = false;

    static {
	try {
	    VERBOSE_SERVER =
		WTProperties.getLocalProperties().getProperty
		("wt.httpgw.verboseServer", false);
	}
	catch (Throwable t) {
	    System.err.println("Error initializing " + HTTPServletResponse.class.getName());
	    t.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(t);
	}
    }
    private static final Logger serverLogger = LogR.getLogger("wt.method.server.httpgw");

    static {
        // Static blocks run in source order, so VERBOSE_SERVER has already been read from the
        // properties by this point.
        if (VERBOSE_SERVER) {
            serverLogger.setLevel(Level.ALL);
        }
    }

    private HttpServletResponse httpServletResponse = null;
    private OutputStream out = null;
    /**
     * Must be set before invoke, which calls it with respTargetArgs and no instance. The
     * authentication check there expects the first argument to be the HTTPRequest.
     */
    private Method respTargetMethod;
    private Object[] respTargetArgs;
    private String remoteHost;
    /**
     * Local copy of every header and status set through this object. containsHeader and get read
     * this copy, not the servlet response.
     */
    private HTTPResponseHeaders hdrs = null;

    /**
     * Create a new HTTPServletResponse that sits in front of an actual HttpServletResponse
     */
    public HTTPServletResponse(HttpServletResponse hsr) throws WTIOException {
	this.httpServletResponse = hsr;
        this.hdrs = new HTTPResponseHeaders();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
	// lazy evaluation since unless we actually print to it, we shouldn't call it
	if (out == null) {
	    out = httpServletResponse.getOutputStream();
	}
	return out;
    }

    @Override
    public void setRespTarget(Method theMethod, Object[] theArgs) {
	respTargetMethod = theMethod;
	respTargetArgs = theArgs;
    }

    @Override
    public void setRemoteHost(String host) {
	remoteHost = host;
    }

    @Override
    public boolean containsHeader(String lowerCaseHeaderName) {
        return hdrs.containsHeader(lowerCaseHeaderName.toLowerCase());
    }

    @Override
    public Enumeration keys() {
        return hdrs.keys();
    }

    @Override
    public Object get(String hdrName) {
        return hdrs.get(hdrName.toLowerCase());
    }

    @Override
    public void setHeader(String hdrKey, String hdrValue) {
        hdrs.setHeader(hdrKey.toLowerCase(), hdrValue);
        // Names are lower-cased in both copies, so Content-Type and content-type refer to the same
        // entry.
        httpServletResponse.setHeader(hdrKey.toLowerCase(), hdrValue);
    }

    @Override
    public void setDateHeader(String hdrKey, long dateAsMillis) {
        hdrs.setDateHeader(hdrKey.toLowerCase(), dateAsMillis);
        httpServletResponse.setDateHeader(hdrKey.toLowerCase(), dateAsMillis);
    }

    @Override
    public void setIntHeader(String hdrKey, int integerHeader) {
        hdrs.setIntHeader(hdrKey.toLowerCase(), integerHeader);
        httpServletResponse.setIntHeader(hdrKey.toLowerCase(), integerHeader);
    }

    @Override
    public void setStatus(int status) {
        hdrs.setStatus(status);
        try {
            // Codes of 400 and above go through sendError, which commits the response. A response
            // that is already committed throws IllegalStateException, which is logged here rather
            // than rethrown.
            if (status >= 400) {
                httpServletResponse.sendError(status);
            } else {
                httpServletResponse.setStatus(status);
            }
        } catch (IOException | IllegalStateException e) {
            serverLogger.error("Exception when attempting to set response status of " + status, e);
        }
    }

    @Override
    public void setStatus(int status, String reason) {
        hdrs.setStatus(status, reason.toLowerCase());
        try {
            if (status >= 400) {
                httpServletResponse.sendError(status, reason);
            } else {
                httpServletResponse.setStatus(status, reason);
            }
        } catch (IOException | IllegalStateException e) {
            serverLogger.error("Exception when attempting to set response status of " + status + " [" + reason + ']', e);
        }
        // The reason is also exposed as a statusreason header, in its original case.
        setHeader("statusreason", reason);
    }

    public void invoke() {
	// Defaults apply only to headers the target has not set yet: text/html, and an expires date of
	// 0 ms, the epoch, so the content counts as already expired.
	if ( ! containsHeader("content-type") ) {
	    setHeader("content-type", "text/html");
  	}
        if ( ! containsHeader("expires") ) {
            setDateHeader("expires", 0);
        }
	try {
	    // An exception recorded before invoke is cleared and rethrown wrapped, so it goes through
	    // the same handling as one thrown by the target.
	    if (respException != null) {
                Throwable rt = respException;
                respException = null;
                throw new java.lang.reflect.InvocationTargetException(rt);
	    } else {
                serverLogger.trace("Calling target method to write response.");
                respTargetMethod.invoke(null, respTargetArgs);
	    }
	} catch (InvocationTargetException ite) {
            Throwable targetEx = ite.getTargetException();
            boolean isAuthEx = targetEx instanceof AuthenticationException;
            // An AuthenticationException is dropped only when no output stream was taken yet and
            // HTTPServer.handleAuthenticationException returns true. Otherwise it is kept in
            // respException.
            if (out == null && isAuthEx
                    && HTTPServer.handleAuthenticationException((HTTPRequest) respTargetArgs[0], this)) {
                // If 1) a client side timeout 2) on an HTTPRequest 3) that has no output stream, then don't pass on
                // the exception and log at error instead
                serverLogger.error("Not setting response exception, but had InvocationTargetException with this target", targetEx);
            } else {
                respException = targetEx;
            }
	} catch (Exception e) {
            // Reflection failures, such as an inaccessible method, are stored as well.
            // LinkageError is also caught, but other Errors propagate.
            respException = e;
        } catch (LinkageError t) {
            respException = t;
        }
        serverLogger.trace("Response complete.");
    }
}
