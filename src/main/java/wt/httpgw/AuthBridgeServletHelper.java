package wt.httpgw;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import wt.servlet.BaseServletState;
import wt.servlet.ServletState;
import wt.util.WTProperties;

/**
 * The AuthBridgeServletHelper class is a utility class used to assist in generating href URLs
 * for JSPs and servlets whose requests go through the AuthBridgeServlet.
 *
 *
 */
public final class AuthBridgeServletHelper {

    private static final String WEB_APP_NAME_URL_PREFIX;
    private static final String ANON_GW_URL_STRING;

    static {
        String webAppName = null;
        String anonUrlString = null;
        try {
            WTProperties props = WTProperties.getLocalProperties();
            webAppName = props.getProperty("wt.webapp.name");
            anonUrlString = props.getProperty("wt.httpgw.url.anonymous");
        } catch (IOException e) {
            webAppName = null;
            anonUrlString = null;
        }
        // With wt.webapp.name "w", the prefix is "/w/". It is null if the properties cannot be
        // read, which disables that stripping.
        WEB_APP_NAME_URL_PREFIX = webAppName != null ? '/' + webAppName + '/' : null;
        // Null disables the anonymous-gateway check in addAuthPrefix.
        ANON_GW_URL_STRING = anonUrlString != null ? anonUrlString + '/' : null;
    }

    /**
     * The protocol authentication prefix for the AuthBridgeServlet
     */
    public static final String PROTOCOL_AUTH_PREFIX = "protocolAuth";

    /**
     * The trusted authentication prefix for the AuthBridgeServlet
     */
    public static final String TRUSTED_AUTH_PREFIX = "trustedAuth";

    /**
     * The ssl client certificate authentication prefix for the AuthBridgeServlet
     */
    public static final String SSL_CLIENT_AUTH_PREFIX = "sslClientAuth";

    /**
     * List of all AuthBridgeServlet authentication prefixes.
     */
    private static final String[] AUTH_PREFIXES = new String[] {
        PROTOCOL_AUTH_PREFIX,
        TRUSTED_AUTH_PREFIX,
        SSL_CLIENT_AUTH_PREFIX
    };

    /**
     * A set of prefixes for which req.getParameter("wt.effectiveUid") should be added
     * to the url query parameter list in {@link #addAuthPrefix(URL,String,String)}.
     */
    private static final Set<String> TRUSTED_AUTH_FILTER_PREFIXES;

    static {
        TRUSTED_AUTH_FILTER_PREFIXES = new HashSet<String>();
        TRUSTED_AUTH_FILTER_PREFIXES.addAll(
                Arrays.asList(
                        new String[] {TRUSTED_AUTH_PREFIX, SSL_CLIENT_AUTH_PREFIX}
                        )
                );
    }

    /**
     * Name of the request attribute holding the authentication prefix string.
     */
    public static final String PREFIX_REQUEST_ATTR_NAME =
            "wt.servlet.AuthBridgeServlet.authPrefix";


    /**
     * Corrects any nonstandard href URL paths which have a construct of
     * /protocolAuth/xxx, /trustedAuth/xxx or /sslClientAuth/xxx as
     * those constructs are used to handle authentication or authoriation
     * through the AuthBridgeServlet.
     *
     * Only corrections are made when called as a result of processing a
     * servlet request.
     *
     * @param href The URL to possibly be corrected.
     * @returns The href URL with the AuthBridgeServlet authentication prefix added,
     *          if appropriate and if required (not already present).
     * @see #makeSimilarURL(String,String,URL)
     */
    public static URL makeSimilarURL(URL href) {
        // Outside a servlet request there is nothing to copy a prefix from, so the URL is returned
        // unchanged.
        if (BaseServletState.getServletRequestId() == null) {
            // we didn't process a servlet request or we aren't being run from server
            return href;
        }
        return makeSimilarURL_internal(href);
    }

    /**
     * Corrects the href against the servlet request of the current thread.
     */
    private static URL makeSimilarURL_internal(URL href) {
        ServletRequest req = (ServletRequest) ServletState.getServletRequest();
        return makeSimilarURL(req, href);
    }

    /**
     * Corrects a target URL to the current URL.  Useful for building href
     * URLs in JSPs.
     *
     * @param req The current servlet request, jsp request or null.
     * @param target The target URL which will be translated per the query string
     *        and/or the current URI.
     * @returns URL the translated URL to the target URL.
     */
    public static URL makeSimilarURL(ServletRequest req, URL target) {
        if (req == null) {
            return target;
        }

        // Read before the prefix decision so both paths can forward it.
        String effectiveUid = req.getParameter("wt.effectiveUid");

        // first check whether an authentication prefix has been recorded on the request
        Object prefixObj = req.getAttribute(PREFIX_REQUEST_ATTR_NAME);
        // A prefix recorded on the request takes precedence over inspecting the URI.
        if (prefixObj != null) {
            URL url = addAuthPrefix(target, prefixObj.toString(), effectiveUid);
            return url;
        }

        // no recorded prefix, derive it from the original request URI
        String originalRequestURI = getOriginalRequestURI(req);
        URL url = makeSimilarURL(originalRequestURI, effectiveUid, target);
        return url;
    }

    /**
     * Determines whether to add an AuthBridgeServlet authentication prefix to a target URL.  The
     * determination is based on whether the request URI starts with one of the authentication
     * prefixes.
     *
     * @param reqUri the originating request URI or null.  The request URI in the AuthBridgeServlet
     *        forward or include scenario should be passed.
     * @param effectiveUid any effectiveness user id.
     * @param target The target URL which will be translated per the query string
     *        and/or the current URI.
     * @returns The target URL translated to the AuthBridgeServlet authentication paths if appropriate
     *          or the original target URL.  Any effective user id argument will be transferred to the URL
     *          query string.
     */
    public static URL makeSimilarURL(String reqUri, String effectiveUid, URL target) {
        if (reqUri == null) {
            // no original request URI.
            return target;
        }
        if (target == null) {
            return null;
        }
        String reqUriContextRelative = makeContextRelative(reqUri);
        for (int i = 0; i < AUTH_PREFIXES.length; ++i) {
            String prefix = AUTH_PREFIXES[i];
            // The prefix must be a whole first path segment. "protocolAuth/x" matches, but
            // "protocolAuth" alone does not.
            if (reqUriContextRelative.startsWith(prefix + '/')) {
                URL modifiedUrl = addAuthPrefix(target, prefix, effectiveUid);
                return modifiedUrl;
            }
        }

        // not appropriate to modify URL
        return target;
    }

    /**
     * Adds an authentication prefix to the path of the url.  Performs the addition only
     * if deemed appropriate (url is for a remote navigable servlet, etc.).
     *
     * @param url the URL to which to add the authentication prefix.
     * @param authPrefix the authentication prefix.
     * @param effectiveUid any effective uid to add to the query string.
     */
    public static URL addAuthPrefix(URL url, String authPrefix, String effectiveUid) {
        if (url == null) {
            return null;
        }
        if (authPrefix == null) {
            return url;
        }
        // URLs under the anonymous gateway are never rewritten.
        if (ANON_GW_URL_STRING != null && url.toString().startsWith(ANON_GW_URL_STRING)) {
            // should not modify the anonymous gateway
            return url;
        }

        String urlPath = url.getPath();
        String contextPath = makeContextRelative(urlPath);
        // This is an identity comparison, not equals. makeContextRelative returns the same object
        // when nothing was stripped: for an empty path, and for a path without a second '/',
        // because substring(0) yields the original string.
        if (contextPath == urlPath) {
            // path could not be made context relative
            return url;
        }

        // never re-add an existing auth prefix
        if (contextPath.startsWith(authPrefix)) {
            return url;
        }

        // never insert auth prefix before a WindchillGW servlet
        if (contextPath.startsWith("servlet/WindchillGW/")) {
            return url;
        }

        // This is the part that was stripped, e.g. "/w/" from "/w/app/x". The result is
        // "/w/protocolAuth/app/x".
        String pathStart = urlPath.substring(0, urlPath.length() - contextPath.length());
        StringBuffer newPath = new StringBuffer();
        newPath.append(pathStart);
        newPath.append(authPrefix);
        newPath.append('/');
        newPath.append(contextPath);
        String authPathAddedUrlPath = newPath.toString();

        String query = url.getQuery();
        if (effectiveUid != null) {
            // only add wt.effectiveUid query parameter for trusted authentication
            if (TRUSTED_AUTH_FILTER_PREFIXES.contains(authPrefix)) {
                // An existing query gets "&" before the new parameter, e.g.
                // "a=1&wt.effectiveUid=...". An empty query gets the parameter alone.
                if (query == null || query.length() == 0) {
                    query = "";
                } else {
                    query = query + '&';
                }
                query = query + "wt.effectiveUid=" + urlEncode(effectiveUid);
            }
        }

        // attempt to construct new URL from path and query string
        try {
            URL newUrl = buildURL(url.getProtocol(), url.getAuthority(), authPathAddedUrlPath, query, url.getRef());
            return newUrl;
        } catch (MalformedURLException e) {
            // A rebuilt URL that fails to parse falls back to the unmodified one.
            return url;
        }
    }

    /**
     * Get the request URI from the given ServletRequest.
     * If there is a forwarding or including location, it will be used instead.
     * @param req The HttpServletRequest to get URI.
     * @return The URI of given request.
     */
    public static String getOriginalRequestURI(ServletRequest req) {
        if (req == null) {
            return null;
        }

        // A forward attribute is checked before an include attribute, and both before the
        // request's own URI, so the URI that first reached the container wins.
        String originalRequestURI = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (originalRequestURI != null) {
            // resource is a forward resource
            return originalRequestURI;
        }

        originalRequestURI = (String) req.getAttribute("javax.servlet.include.request_uri");
        if (originalRequestURI != null) {
            // resource is an included resource
            return originalRequestURI;
        }

        if (!(req instanceof HttpServletRequest)) {
            // not an HTTP request, can't get original request URI.
            return null;
        }

        HttpServletRequest httpReq = (HttpServletRequest) req;
        originalRequestURI = httpReq.getRequestURI();
        return originalRequestURI;
    }

    private static String urlEncode(String value) {
        try {
            String encodedUid = URLEncoder.encode(value, "UTF-8");
            return encodedUid;
        } catch (UnsupportedEncodingException e) {
            throw new Error("Noncompliant JVM: does not support UTF-8 encoding");
        }
    }

    private static String makeContextRelative(String path) {
        if (path == null) {
            return null;
        }
        if (WEB_APP_NAME_URL_PREFIX != null && path.startsWith(WEB_APP_NAME_URL_PREFIX)) {
            path = path.substring(WEB_APP_NAME_URL_PREFIX.length());
            return path;
        }

        if (path.length() == 0) {
            return path;
        }

        // Without the webapp prefix, the first segment is dropped, e.g. "/x/app/y" gives "app/y".
        int nextSlashIdx = path.indexOf('/', 1);
        path = path.substring(nextSlashIdx + 1);
        return path;
    }

    private static URL buildURL(String protocol, String authority, String path, String query, String ref) throws MalformedURLException {
        boolean authorityExists = authority != null && authority.length() > 0;

        // Presized capacity: 1 for ':', 2 for "//", and 1 each for '?' and '#'.
        int initialSize = protocol.length() + 1 + (authorityExists ? authority.length() + 2 : 0) +
                (path != null ? path.length() : 0) +
                (query != null ? query.length() + 1 : 0);

        int ref_length = (ref != null) ? ref.length() + 1 : 0;

        StringBuilder urlPathBuilder = new StringBuilder(initialSize + ref_length);

        urlPathBuilder.append(protocol);
        urlPathBuilder.append(':');

        if (authorityExists) {
            urlPathBuilder.append("//");
            urlPathBuilder.append(authority);
        }
        if (path != null) {
            urlPathBuilder.append(path);
        }
        if (query != null) {
            urlPathBuilder.append('?');
            urlPathBuilder.append(query);
        }
        if (ref != null) {
            urlPathBuilder.append('#');
            urlPathBuilder.append(ref);
        }

        URL newUrl = new URL(urlPathBuilder.toString());
        return newUrl;
    }


}
