package wt.httpgw;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.ServerError;
import java.rmi.ServerRuntimeException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.RemoteMethodServer;
import wt.util.WTProperties;

/**
 * Provides HTTP gateway for processing input data stream.
 */
public final class HTTPGateway {
    /** Logger for method client requests. */
    private static final Logger clientLogger = LogR.getLogger("wt.method.client.httpgw");

    /** Name of method server class. */
    private static final String CLASS;

    /** Name of method server method. */
    private static final String METHOD;

    /**
     * When VERBOSE is set, a VERBOSITY above 0 enables all levels; otherwise only DEBUG is
     * ensured.
     */
    private static final boolean VERBOSE;

    private static final int VERBOSITY;

    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            CLASS = props.getProperty("wt.httpgw.serverClass",
                    "wt.httpgw.HTTPServer");
            METHOD = props.getProperty("wt.httpgw.serverMethod",
                    "processRequest");
            VERBOSE = props.getProperty("wt.httpgw.verboseClient", false);
            VERBOSITY = props.getProperty("wt.httpgw.verbosity", 0);
        } catch (Throwable cause) {
            clientLogger.error("Error initializing " + HTTPGateway.class.getName(), cause);
            throw new ExceptionInInitializerError(cause);
        }

        if (VERBOSE) {
            if (VERBOSITY > 0) {
                clientLogger.setLevel(Level.ALL);
            } else if (!clientLogger.isDebugEnabled()) {
                clientLogger.setLevel(Level.DEBUG);
            }
        }
    }

    /** HTTP gateway hashtable. */
    static final Hashtable gateways;

    /** next HTTP gateway identifier. */
    static int nextGatewayId ;

    static {
        gateways = new Hashtable();
        nextGatewayId = 1;
    }

    /** Gateway input stream. */
    private InputStream inputStream = null;

    /** Gateway output stream. */
    private OutputStream outputStream = null;

    /** Gateway identifier. */
    private Integer id = null;

    /** Servlet - send back responses through it. */
    private Object servletWriter = null;

    private boolean aborted = false;

    public boolean invalidateSession = false;

    private boolean addHeaders = true;

    /** Constructor that is called by Servlet. */
    public HTTPGateway(InputStream in, Object out) {
        inputStream = in;
        servletWriter = out;

        synchronized (gateways) {
            // The id counter is incremented under the gateways lock, so concurrent constructors
            // get distinct ids starting at 1.
            id = nextGatewayId++;
        }

        clientLogger.debug("Constructed new HTTPGateway for Servlet, id = " + id);
    }

    /** Constructor that is called through cgi. */
    public HTTPGateway(InputStream in, OutputStream out) {
        inputStream = in;
        outputStream = out;

        synchronized (gateways) {
            id = nextGatewayId++;
        }

        clientLogger.debug("Constructed new HTTPGateway for CGI, id = " + id);
    }

    /** Static method will return a specific gateway. */
    static public HTTPGateway get(Integer id) {
        return (HTTPGateway)gateways.get(id);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        // In the servlet case the output stream is created on first use.
        if (outputStream == null) {
            // Servlet has to setup the updated stream
            outputStream = getServletOutputStream();
        }
        return outputStream;
    }

    /** Writes HTTP response headers. */
    public void writeHdrs(HTTPResponseHeaders headers)
    throws IOException {
        if (!addHeaders) {
            return;
        }

        if (servletWriter != null) {
            writeServletHdrs(headers);

            // Session invalidation is only recorded for servlet gateways; the servlet acts on the
            // flag after processRequest returns.
            if (headers.invalidateSession) {

                clientLogger.trace("HTTPGateway.writeHdrs session invalidated");

                this.invalidateSession = true;
            }

            clientLogger.trace("Wrote HTTP headers for Servlet.");

        } else {

            // In the CGI case headers go straight to the output stream set in the constructor.
            headers.writeHeaders(outputStream);

            clientLogger.trace("Wrote HTTP headers for CGI.");
        }
    }

    /**
     * Writes the headers, including the gateway id, to the servlet response.
     *
     * @param headers the response headers
     */
    private void writeServletHdrs(HTTPResponseHeaders headers) {

        // The gateway id is sent as a header so the caller can refer back to this gateway through
        // get(Integer) while the request is registered.
        headers.put("gatewayid", id);
        headers.writeHeaders((HttpServletResponse)servletWriter);
    }

    //
    // Method to allow files to be aborted.
    //
    public void abort(Thread t) {
        // Abort the gateway. On CGI the process exits; for a servlet
        // the given thread is stopped so it no longer hangs on the write.

        if (servletWriter == null) {
            // For CGI the whole process exits here, so the thread stop below is reached only for a
            // servlet.
            System.exit(1);
        }
        // The aborted flag keeps processRequest from writing an error page to, or flushing, the
        // abandoned output.
        aborted = true;

        t.stop();
    }


    /** Processes HTTP request from CGI-BIN or Server. */
    public void processRequest(HTTPRequest request)
    throws IOException {
        Throwable thr = null;
        try {
            if (clientLogger.isTraceEnabled()) {
                clientLogger.trace("Invoking " + CLASS + '.' + METHOD);
            }

            Class[] args = {Integer.class, HTTPRequest.class};
            Object[] vals = {id, request};
            // Registered under its id just before the remote call and always removed in the
            // finally block, so get(Integer) finds it only during the call.
            gateways.put(id, this);
            HTTPResponse resp = (HTTPResponse)RemoteMethodServer.getDefault()
            .invoke(METHOD, CLASS, null, args, vals);
            // A server-side exception returned in the response is rethrown, wrapped, so the catch
            // block below renders it like a local failure.
            if (resp.respException!=null) {
                thr = resp.respException;
                if (thr instanceof RuntimeException) {
                    throw new ServerRuntimeException("Server exception", (RuntimeException) thr);
                } else if (thr instanceof Error) {
                    throw new ServerError("Server exception", (Error) thr);
                } else {
                    // any other throwable
                    throw thr.fillInStackTrace();
                }
            }
        } catch (Throwable ex) {

            thr = ex;

            // The reflective wrapper is unwrapped so that the logged and reported cause is the
            // real exception.
            if (thr instanceof InvocationTargetException) {
                thr = ((InvocationTargetException)thr).getTargetException();
            }

            clientLogger.error("HTTPGateway Exception:");
            clientLogger.error("An exception occured while processing the request.", thr);

            if (!aborted) {

                // For a servlet, the status and content type go through the servlet response. For
                // CGI, a "status:" line is written into the body stream, with 401 for
                // authentication failures and 500 otherwise.
                if (servletWriter != null) {
                    setServletHTMLHeader();
                }

                PrintWriter out = request.newPrintWriter(getOutputStream());

                if (servletWriter == null) {

                    int status = (thr instanceof AuthenticationException) ? 401 : 500;

                    out.println("status: " + status + " HTTP Gateway Exception");
                    request.printHTMLHeader(out);
                }

                request.printHTMLTop(out, "HTTP Gateway Exception");

                out.println("<pre></pre><p><hr>");
                out.println("<h2>HTTP Gateway Exception</h2>");
                out.println("An exception occured while processing the request.");

                out.println("<pre>");

                StringWriter trace = new StringWriter();
                PrintWriter traceOut = new PrintWriter(trace);
                if (thr instanceof InvocationTargetException) {
                    thr = ((InvocationTargetException)thr).getTargetException();
                    thr.printStackTrace(traceOut);
                } else {
                    thr.printStackTrace(traceOut);
                }
                traceOut.flush();
                // The stack trace is HTML-escaped because it is embedded in an HTML page and may
                // contain markup characters.
                out.print(escapeHTML(trace.toString()));

                out.println("</pre>");
                out.println("<hr>");

                request.printPropertiesHTML(out);
                request.printFormDataHTML(out);
                request.printHTMLBottom(out);

                out.flush();
            }

        } finally {
            // Removed even on failure, so an id never lingers in the shared table.
            gateways.remove(id);
            if (!aborted) {
                getOutputStream().flush();
            }
        }
    }

    /**
     * Encodes the HTML special characters of the given text.
     */
    private static String escapeHTML(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // For example, "a<b" becomes "a&lt;b"; quotes are escaped so the text is also
                // valid inside attributes.
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Sends error 500 with an HTML content type back to the browser,
     * unless the response has already been committed.
     */
    private void setServletHTMLHeader()
    throws IOException {
        // Once the response is committed, the status can no longer be changed, so only the error
        // is logged.
        if (!((HttpServletResponse)servletWriter).isCommitted()) {
            ((HttpServletResponse)servletWriter).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ((HttpServletResponse)servletWriter).setContentType("text/html");
        } else {
            clientLogger.error("Raised exception after response has been commited!");
        }
    }

    /**
     * Returns a stream on the ServletOutputStream of the HttpServletResponse
     * that also flushes the response buffer on flush.
     */
    private OutputStream getServletOutputStream()
    throws IOException {

        return new FilterOutputStream(((HttpServletResponse)servletWriter).getOutputStream()) {
            public void flush()
            throws IOException {
                // flushBuffer pushes the servlet container's buffer too, so the client receives
                // output on each flush.
                super.flush();
                ((HttpServletResponse)servletWriter).flushBuffer();
            }

            public void write(byte[] b, int off, int len)
            throws IOException {

                // Writes the array slice directly, bypassing FilterOutputStream's byte-at-a-time
                // write.
                out.write(b, off, len);
            }
        };
    }

    /**
     * allows to set the default value for the header gen flag.
     * @param addHeaders boolean
     */
    public void setAddHeaders(boolean addHeaders) {
        this.addHeaders = addHeaders;
    }
}
