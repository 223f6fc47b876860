package wt.httpgw.filter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.servlet.HttpServletResponseWrapper;
import wt.servlet.Request;
import wt.taglib.util.ClientJarManager;

/**
 * Serve pack200 encoded jar files for jar file requests.
 * <p>
 * This filter supports applet pre-caching by the Java Plug-in by providing a jar file version
 * header to the client for jar file requests for which a version is known.
 * <p>
 * An attempt is made to serve a pack200 encoded jar file for any request for a jar file provided that
 * the request header "Accept-Encoding" includes the value "pack200-gzip" and a pack200 encoded
 * and gzipped version of the requested jar file is available. <br>
 * The regular unencoded jar file is served if any of these conditions are not met.
 */
public final class Pack200SupportFilter implements Filter {
    static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    static final String PACK_200_ENCODING = "pack200-gzip";
    static final String CONTENT_TYPE_HEADER = "Content-Type";
    static final String CONTENT_TYPE_HEADER_LOWERCASE = CONTENT_TYPE_HEADER.toLowerCase();
    static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    static final String VARY_HEADER = "Vary";
    static final String USER_AGENT_HEADER = "User-Agent";
    static final String CACHE_CONTROL_HEADER = "Cache-Control";
    static final String PRAGMA_HEADER = "Pragma";
    static final String PRIVATE_CACHE_VALUE = "private";
    static final String JNLP_JAR_VERSION_RESPONSE_HEADER = "x-java-jnlp-version-id";

    // Specific MSIE versions which are broken with respect to pack 200 encoding
    private static final Pattern badMsieUserAgentPattern = Pattern.compile(".*\\b(MSIE [1-8]\\.).*");

    private ServletContext servletContext;
    private Logger logger;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        logger = LogR.getLogger(Pack200SupportFilter.class.getName());
    }

    @Override
    public void destroy() {
        servletContext = null;
        logger = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // A null response means handleRequest has already forwarded the request, so the chain must
        // not run a second time.
        response = handleRequest(request, response, chain);
        if (response != null) {
            chain.doFilter(request, response);
        }
    }

    /**
     * Serve pack200 encoded jar files for jar file requests.
     *
     * @param request - the servlet request.
     * @param response - the servlet response.
     * @param chain - the filter chain parameter.
     * @return ServletResponse if the caller should forward the request,
     *         null if the request has already been forwarded by this method.
     * @throws IOException if an input or output error is detected when
     *             the servlet container handles the request.
     * @throws ServletException if the request could not be handled.
     */
    private ServletResponse handleRequest(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        boolean debugEnabled;
        if (!(request instanceof HttpServletRequest)) {
            return response;
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String contextRelativeRequestURI = Request.getContextRelativeRequestURI(httpServletRequest, logger);
        if (!contextRelativeRequestURI.endsWith(".jar")) {
            return response;
        }
        // Paths under /servlet/ and JSP path info such as "/page.jsp/a.jar" name no static jar and
        // are passed on untouched.
        if (contextRelativeRequestURI.startsWith("/servlet/")) {
            return response;
        }
        if (contextRelativeRequestURI.contains(".jsp/")) {
            return response;
        }
        if (!(response instanceof HttpServletResponse)) {
            return response;
        }
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // Every path from here returns or forwards this wrapper, so headers frozen on it stay
        // fixed for the rest of the chain and survive reset().
        ResponseWrapper wrapper = new ResponseWrapper(httpServletResponse);
        // Mark the response so that it is not compressed again
        wrapper.setAndFreezeHeader("X-do-not-compress-this", "period");

        debugEnabled = logger.isDebugEnabled();
        // getRealPath returns null when the application is not deployed as a directory; the
        // version header is then skipped.
        String sRealPath = servletContext.getRealPath("/");
        File contextDir = sRealPath != null ? new File(sRealPath) : null;
        // Add the Java Plug-in jar version header to the response header.
        if (contextDir != null) {
            String version = ClientJarManager.getVersion(contextDir, contextRelativeRequestURI);
            if (debugEnabled) {
                logger.debug(contextRelativeRequestURI + ": version=" + version);
            }
            if (version != null) {
                wrapper.setHeader(JNLP_JAR_VERSION_RESPONSE_HEADER, version);
            }
        }

        // For "/lib/a.jar" this looks for "/lib/a.jar.pack.gz"; if it is absent, the plain jar is
        // served, still through the wrapper.
        String pack200ResourceName = contextRelativeRequestURI + ".pack.gz";
        URL url = getURL(pack200ResourceName, debugEnabled);
        if (url == null) {
            if (debugEnabled) {
                logger.debug(pack200ResourceName + " not found");
            }
            return wrapper;
        }
        // If the jar itself cannot be found, the age check is skipped and the pack file is used.
        URL url0 = getURL(contextRelativeRequestURI, debugEnabled);
        if (url0 != null) {
            long jarLastModified = MBeanUtilities.getLastModified(url0);
            long pack200LastModified = MBeanUtilities.getLastModified(url);
            // The jar counts as newer only when it is more than 2000 ms ahead of the pack file.
            // With the jar at 10,000 ms and the pack at 8,500 ms, the pack file is still served.
            if (jarLastModified > pack200LastModified + 2000L) {
                // Jar file is newer than the pack200 file, don't serve the pack200 file
                if (logger.isEnabledFor(Level.WARN)) {
                    logger.warn(contextRelativeRequestURI + " [" + new Date(jarLastModified) + "] is newer than "
                            + pack200ResourceName + " [" + new Date(pack200LastModified) + ']');
                }
                return wrapper;
            }
        }

        String userAgent = httpServletRequest.getHeader(USER_AGENT_HEADER);
        // This matches "MSIE 1." through "MSIE 8." only; "MSIE 10.0" fails because the 1 is not
        // followed by a dot. These clients still get pack200 content if their Accept-Encoding asks
        // for it.
        if (userAgent != null && badMsieUserAgentPattern.matcher(userAgent).matches()) {
            // Badly behaved MSIE version: vary on the user agent only and keep the response
            // out of shared caches.
            wrapper.setAndFreezeHeader(VARY_HEADER, USER_AGENT_HEADER);
            wrapper.setAndFreezeHeader(CACHE_CONTROL_HEADER, PRIVATE_CACHE_VALUE);
            wrapper.setAndFreezeHeader(PRAGMA_HEADER, PRIVATE_CACHE_VALUE);
        } else {
            // Not a bad MSIE; vary on both the accepted encoding and the user agent
            wrapper.setAndFreezeHeader(VARY_HEADER, ACCEPT_ENCODING_HEADER + ", "
                    + USER_AGENT_HEADER);
        }

        if (requesterCanAcceptPack200Encoding(httpServletRequest)) {
            if (!wrapper.isCommitted()) {
                if (!wrapper.containsHeader(CONTENT_ENCODING_HEADER)) {
                    wrapper.setAndFreezeHeader(CONTENT_ENCODING_HEADER, PACK_200_ENCODING);
                    // The container may ignore setHeader, for example while this resource is being
                    // included, so the header is read back. Pack200 content is forwarded only when
                    // Content-Encoding really took effect; otherwise the plain jar goes on down
                    // the chain.
                    if (wrapper.containsHeader(CONTENT_ENCODING_HEADER)) {
                        // Serve the pack 200 file as an application/x-java-archive
                        wrapper.setAndFreezeContentType("application/x-java-archive");
                        if (debugEnabled) {
                            logger.debug("Forwarding request for " + contextRelativeRequestURI + " to "
                                    + pack200ResourceName);
                        }
                        // Forwarding through the wrapper keeps the frozen Content-Encoding and
                        // Content-Type in force, whatever the servlet serving the .pack.gz
                        // resource tries to set.
                        servletContext.getRequestDispatcher(pack200ResourceName).forward(request,
                                wrapper);
                        // Cause the parent not to forward since this method has taken responsibility to forward
                        // the request.
                        return null;
                    }

                    if (debugEnabled) {
                        logger.debug("Could not set 'Content-Encoding' to 'pack200-gzip'; cannot supply pack200 content");
                    }
                } else if (debugEnabled) {
                    logger.debug("Content-Encoding header was already set; not messing with this request");
                }
            } else if (debugEnabled) {
                logger.debug("Response already committed, cannot set Content-Encoding");
            }
        } else if (debugEnabled) {
            logger.debug("Accept-Encoding header does not include " + PACK_200_ENCODING);
        }
        return wrapper;
    }

    /**
     * Indicate whether the requester can accept pack200 encoded content.
     *
     * @param request - the servlet request.
     * @return whether the requester can accept pack200 encoded content
     */
    private static boolean requesterCanAcceptPack200Encoding(HttpServletRequest request) {
        // getHeaders may return null when the container denies header access. Each value is split
        // on commas and anything after ';' is dropped, so "gzip, pack200-gzip;q=0.5" matches.
        for (Enumeration<?> e = request.getHeaders(ACCEPT_ENCODING_HEADER); e != null && e.hasMoreElements();) {
            String encoding = (String) e.nextElement();
            for (String constituent : encoding.split(",")) {
                int i = constituent.indexOf(';');
                if (i >= 0) {
                    constituent = constituent.substring(0, i);
                }
                if (PACK_200_ENCODING.equals(constituent.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null both when the resource is missing and when the path is malformed, such as one
     * not starting with "/".
     */
    private URL getURL(String resource, boolean debugEnabled) {
        URL url;
        try {
            url = servletContext.getResource(resource);
        } catch (MalformedURLException e) {
            url = null;
        }
        if (url == null && debugEnabled) {
            logger.debug(resource + " not found");
        }
        return url;
    }

    private static final class ResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Keys are lower-cased header names, so freezing and the check in setHeader ignore case;
         * the values are kept for reset().
         */
        private final Map<String, String> frozenHeaders = MBeanUtilities.newHashMap(6, 0.75f);

        ResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        /**
         * reset() clears all headers; re-applying the frozen ones keeps Content-Encoding
         * consistent with a body that is still pack200.
         */
        @Override
        public void reset() {
            super.reset();
            for (Map.Entry<String, String> headerEntry : frozenHeaders.entrySet()) {
                // Restore the frozen headers through the superclass method, bypassing the frozen check.
                super.setHeader(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        @Override
        public void setHeader(String name, String value) {
            if (name == null || !frozenHeaders.containsKey(name.toLowerCase())) {
                super.setHeader(name, value);
            }
        }

        @Override
        public void setContentType(String type) {
            // Content-Type is frozen under its lower-case name, so once setAndFreezeContentType
            // has run, both setContentType and setHeader("Content-Type", ...) are blocked.
            if (!frozenHeaders.containsKey(CONTENT_TYPE_HEADER_LOWERCASE)) {
                super.setContentType(type);
            }
        }

        /**
         * Calls the superclass directly, so a later freeze of the same name can replace an already
         * frozen header.
         */
        void setAndFreezeHeader(String name, String value) {
            super.setHeader(name, value);
            frozenHeaders.put(name.toLowerCase(), value);
        }

        void setAndFreezeContentType(String type) {
            super.setContentType(type);
            frozenHeaders.put(CONTENT_TYPE_HEADER_LOWERCASE, type);
        }
    }
}
