package wt.httpgw.filter;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.servlet.HttpServletResponseWrapper;
import wt.servlet.Request;
import wt.servlet.ServletRequestMonitor;
import wt.verification.CallContext;

/**
 * A servlet filter which allows a Windchill system user name to be supplied to a Windchill servlet
 * in a request parameter or cookie and for the request to run as that user, but
 * only provided that the source host or X.509 client certificate subject is trusted.
 * <p>If the request is by an untrusted client an HTTP error 403 (forbidden) error result is
 * returned to the client.
 * <p>The init parameters that configure the filter are:
 * <dl>
 * <dt>shortAuthParamURIPattern</dt>
 * <dd>A regular expression to match context relative
 * HTTP request service paths to. If the requested path exactly matches the pattern, then an
 * alternate parameter name may be used to supply the user id. By default this pattern matches
 * the XML4Cognos servlet paths. This allows older XML4Cognos servlet client applications to connect
 * to the service. If this path is empty, the alternate parameter is ignored. In all other cases the
 * user is supplied with the authentication parameter name.</dd>
 * <dt>shortAuthParam</dt>
 * <dd>The alternate parameter name for user id supply. By default the name 'uid' is used.
 * This allows older XML4Cognos servlet client applications to connect to the service.</dd>
 * <dt>authParam</dt>
 * <dd>The parameter name used to supply a user id.
 * By default the name 'wt.effectiveUid' is used.</dd>
 * <dt>clientHostHeader</dt>
 * <dd>The name of an optional request header field which contains the
 * client IP address to be used for comparison with the trusted hosts. By default the remote host
 * supplied as the socket live host address is used. This is used to override the presented client
 * address in cases where the intermediate connection is proxied and a proxy adds the original host
 * address in a header field for the later connections. Use of this header field is not recommended
 * unless it's known that the request URIs are only accessible though trusted proxies.</dd>
 * <dt>localHostIsTrusted</dt>
 * <dd>Set to 'false' if the local host is not to be trusted.
 * If set to 'true' the local host info is trusted.</dd>
 * <dt>trustTrustedHosts</dt>
 * <dd>Set to 'false' if the configured trusted hosts are not to be trusted.
 * If set to 'true' the configured trusted hosts are trusted.</dd>
 * <dt>requireTrustedHostAndCert</dt>
 * <dd>Set to 'false' if either host must be trusted or a trusted client certificate subject.
 * Set to 'true' if both host and certificate subject must be trusted.</dd>
 * <dt>useCanonicalSubjects</dt>
 * <dd>Set to 'true' if canonical X.500 format for certificate subject name.
 * Set to 'false' to use standard RFC 2253 X.500 naming</dd>
 * <dt>trustedSubject.&lt;attribute name&gt;</dt>
 * <dd>Defines a client certificate subject to be trusted. The requesting client is trusted if its
 * X.509 client certificate has a matching subject name. You may specify multiple subject names
 * with different attribute names.</dd>
 * <dt>trustedSubjectPattern.&lt;attribute name&gt;</dt>
 * <dd>Defines a pattern to match a client certificate subject to be trusted. The requesting client
 * is trusted if its X.509 client certificate has a subject name which matches a subject pattern.
 * You may specify multiple subject name patterns with different attribute names. Matching the
 * subject pattern requires that the java.util.regex.Matcher matches method returns true.</dd>
 * <dt>excludedUriPattern.&lt;attribute name&gt;</dt>
 * <dd>Defines a pattern to exclude a request from consideration for this filter. Matching the
 * excluded uri pattern requires that the java.util.regex.Matcher matches method returns true.</dd>
 * </dl>
 * <p> Note: Parameter values that contain XML reserved characters such as &amp; &lt; &gt; must be
 * qualified as XML CDATA.
 * <p> This filter supports authentication for GET or POST requests.
 * <p> Here is an example of how to use TrustedAuthFilter in web.xml
 * <pre><code>
 * &lt;filter&gt;
 *     &lt;filter-name&gt;authentication&lt;/filter-name&gt;
 *     &lt;filter-class&gt;wt.httpgw.filter.TrustedAuthFilter&lt;/filter-class&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;excludedUriPattern.all&lt;/param-name&gt;
 *         &lt;param-value&gt;/codebase/.*&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;authentication&lt;/filter-name&gt;
 *     &lt;servlet-name&gt;...&lt;/servlet-name&gt;
 * &lt;/filter-mapping&gt;
 * </code>
 * </pre>
 * <p>Note: If this filter is to be used to trust or require client certificates, then it must be
 * placed after any filter that establishes a valid client certificate.
 */
public final class TrustedAuthFilter extends AbstractRemoteUserFilter {
    private static final String CLASSNAME = TrustedAuthFilter.class.getName();
    private static final String LOG_LEVEL_REQUEST_ATTR_NAME = CLASSNAME + ".logLevel";
    /**
     * Attribute names are prefixed with the class name to keep them apart from other request
     * attributes.
     */
    private static final String WRAPPED_RESPONSE_REQUEST_ATTR_NAME = CLASSNAME + ".wrappedResponse";

    /**
     * The error message text that is returned to the remote client, which is an untrusted client.
     */
    public static final String UNTRUSTED_CLIENT_ERROR_MESSAGE = "Client not trusted";

    private Logger logger;

    private String filterName;
    private Pattern shortAuthParamURIPattern;
    private String shortAuthParam;
    private String authParam;
    private String clientHostHeader;
    private boolean localHostIsTrusted;
    private boolean trustTrustedHosts;
    private boolean requireTrustedHostAndCert;
    private boolean useCanonicalSubjects;

    private Set<String> trustedSubjects;
    private Pattern[] trustedSubjectPatterns;
    private boolean hasTrustedCerts;

    private Pattern[] excludedUriPatterns;

    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        logger = LogR.getLogger(CLASSNAME);

        filterName = filterConfig.getFilterName();
        String pattern = filterConfig.getInitParameter("shortAuthParamURIPattern");
        if (pattern == null) {
            pattern = "/servlet/XML4Cognos(/.*)?";
        }
        // An empty pattern disables the short parameter. The default matches "/servlet/XML4Cognos"
        // and "/servlet/XML4Cognos/x" but not "/servlet/XML4CognosX".
        shortAuthParamURIPattern = pattern.length() != 0 ? Pattern.compile(pattern) : null;
        shortAuthParam = filterConfig.getInitParameter("shortAuthParam");
        if (shortAuthParam == null) {
            shortAuthParam = "uid";
        }
        authParam = filterConfig.getInitParameter("authParam");
        if (authParam == null) {
            authParam = "wt.effectiveUid";
        }
        clientHostHeader = filterConfig.getInitParameter("clientHostHeader");
        // These two default to true, and only the exact string "false" turns them off; the next
        // two default to false and need exactly "true".
        localHostIsTrusted = !"false".equals(filterConfig.getInitParameter("localHostIsTrusted"));
        trustTrustedHosts = !"false".equals(filterConfig.getInitParameter("trustTrustedHosts"));
        requireTrustedHostAndCert = "true".equals(filterConfig.getInitParameter("requireTrustedHostAndCert"));
        useCanonicalSubjects = "true".equals(filterConfig.getInitParameter("useCanonicalSubjects"));
        if (logger.isDebugEnabled()) {
            logger.debug(filterName + ": shortAuthParamURIPattern=" + shortAuthParamURIPattern);
            logger.debug(filterName + ": shortAuthParam=" + shortAuthParam);
            logger.debug(filterName + ": authParam=" + authParam);
            logger.debug(filterName + ": clientHostHeader=" + clientHostHeader);
            logger.debug(filterName + ": localHostIsTrusted=" + localHostIsTrusted);
            logger.debug(filterName + ": trustTrustedHosts=" + trustTrustedHosts);
            logger.debug(filterName + ": requireTrustedHostAndCert=" + requireTrustedHostAndCert);
            logger.debug(filterName + ": useCanonicalSubjects=" + useCanonicalSubjects);
        }
        List<Pattern> trustedSubjectPatterns = null;
        List<Pattern> excludedUriPatterns = null;
        // The trailing dot keeps the prefixes apart: "trustedSubjectPattern.x" does not start with
        // "trustedSubject.", so each name lands in exactly one group.
        for (Enumeration<?> paramNames = filterConfig.getInitParameterNames(); paramNames.hasMoreElements();) {
            String paramName = (String) paramNames.nextElement();
            if (paramName.startsWith("trustedSubject.")) {
                String trustedSubject = getParamValueWithLogging(filterConfig, paramName);
                if (trustedSubjects == null) {
                    // hasTrustedCerts turns true on the first subject or pattern; while it is
                    // false, certificate subjects are never read.
                    trustedSubjects = MBeanUtilities.newHashSet(6, 0.375f);
                    hasTrustedCerts = true;
                }
                trustedSubjects.add(trustedSubject);
            }
            if (paramName.startsWith("trustedSubjectPattern.")) {
                String trustedSubjectPattern = getParamValueWithLogging(filterConfig, paramName);
                if (trustedSubjectPatterns == null) {
                    trustedSubjectPatterns = new ArrayList<Pattern>();
                    hasTrustedCerts = true;
                }
                trustedSubjectPatterns.add(Pattern.compile(trustedSubjectPattern));
            }
            if (paramName.startsWith("excludedUriPattern.")) {
                String excludedUri = getParamValueWithLogging(filterConfig, paramName);
                if (excludedUriPatterns == null) {
                    excludedUriPatterns = new ArrayList<Pattern>();
                }
                excludedUriPatterns.add(Pattern.compile(excludedUri));
            }
        }
        // The arrays stay null when no matching parameter exists, and null disables the
        // corresponding check.
        if (trustedSubjectPatterns != null) {
            this.trustedSubjectPatterns = trustedSubjectPatterns.toArray(new Pattern[trustedSubjectPatterns.size()]);
        }
        if (excludedUriPatterns != null) {
            this.excludedUriPatterns = excludedUriPatterns.toArray(new Pattern[excludedUriPatterns.size()]);
        }
    }

    private String getParamValueWithLogging(FilterConfig filterConfig, String paramName) {
        String value = filterConfig.getInitParameter(paramName);
        if (logger.isDebugEnabled()) {
            logger.debug(filterName + ": " + paramName + '=' + value);
        }
        return value;
    }

    public void destroy() {
        logger = null;
        filterName = null;
        shortAuthParamURIPattern = null;
        shortAuthParam = null;
        authParam = null;
        clientHostHeader = null;
        localHostIsTrusted = false;
        trustTrustedHosts = false;
        requireTrustedHostAndCert = false;
        useCanonicalSubjects = false;
        trustedSubjects = null;
        trustedSubjectPatterns = null;
        hasTrustedCerts = false;
        excludedUriPatterns = null;
        super.destroy();
    }

    protected String getRemoteUser(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        String contextRelativeURI;
        // The URI is computed only when needed and is reused for the short parameter check below.
        if (excludedUriPatterns != null) {
            contextRelativeURI = Request.getContextRelativeRequestURI(request, logger);
            for (Pattern excludedUriPattern : excludedUriPatterns) {
                if (excludedUriPattern.matcher(contextRelativeURI).matches()) {
                    // Excluded URI; leave the request to the filter chain
                    return null;
                }
            }
        } else {
            contextRelativeURI = null;
        }
        // This must run before the first parameter is read below; the servlet API ignores a
        // character encoding set after the parameters have been parsed.
        if (request.getCharacterEncoding() == null) {
            // Default to UTF-8 when the client did not specify a character encoding
            request.setCharacterEncoding("UTF-8");
        }
        String uid = authParam;
        String userName = getFirstParameterValue(request, uid);
        boolean withParam = userName != null;
        // The short parameter is tried only when authParam is absent and the URI fully matches the
        // pattern.
        if (!withParam && shortAuthParamURIPattern != null) {
            uid = shortAuthParam;
            if (contextRelativeURI == null) {
                contextRelativeURI = Request.getContextRelativeRequestURI(request, logger);
            }
            if (shortAuthParamURIPattern.matcher(contextRelativeURI).matches()) {
                userName = getFirstParameterValue(request, uid);
            }
        }
        // The cookie fallback only uses the authParam name, never shortAuthParam; uid is reset
        // because the block above may have switched it.
        if (userName == null) {
            uid = authParam;
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (uid.equals(cookie.getName())) {
                        userName = cookie.getValue();
                        break;
                    }
                }
            }
        }
        if (userName == null) {
            // User name not supplied; default to filter chain processing
            return null;
        }

        // Trust is checked only once a user name was supplied; requests without one never get a
        // 403 here.
        TrustStatus trusted = checkTrust(request, userName);
        if (trusted == TrustStatus.UNTRUSTED) {
            // The 403 is sent here and null is returned, the same value as for requests that name
            // no user.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, UNTRUSTED_CLIENT_ERROR_MESSAGE);
            return null;
        }

        // Only a user name from the authParam parameter is turned into a cookie; names from
        // shortAuthParam or from the cookie itself are not sent again.
        if (withParam) {
            // Persist the user name supplied in the request parameter as a cookie.
            Cookie cookie = new Cookie(uid, userName);
            // Limit the cookie to this web application's context path.
            cookie.setPath(request.getContextPath());
            // The wrapper adds the cookie to the response as soon as it is built;
            // delegateWrappedRequest picks it up from this attribute.
            request.setAttribute(WRAPPED_RESPONSE_REQUEST_ATTR_NAME, new WrappedResponse(response, cookie));
        }
        // Host-based trust is logged at WARN and certificate trust at INFO; the level is stored on
        // the request for getLogLevel.
        Level level = trusted == TrustStatus.TRUSTED_BY_CERT ? Level.INFO : Level.WARN;
        request.setAttribute(LOG_LEVEL_REQUEST_ATTR_NAME, level);
        if (logger.isEnabledFor(level)) {
            logger.log(level, filterName + ": Changing request user from '"
                    + asNonNullString(request.getRemoteUser()) + "' to '" + userName + "' for request id '"
                    + ServletRequestMonitor.getRequestMBean(request).getId() + "' and url '"
                    + request.getRequestURL() + '\'');
        }
        return userName;
    }

    protected Level getLogLevel(HttpServletRequest request) {
        Object obj = request.getAttribute(LOG_LEVEL_REQUEST_ATTR_NAME);
        // Falls back to the superclass level when getRemoteUser did not store one for this
        // request.
        return obj instanceof Level ? (Level) obj : super.getLogLevel(request);
    }

    protected void delegateWrappedRequest(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        Object obj = request.getAttribute(WRAPPED_RESPONSE_REQUEST_ATTR_NAME);
        if (obj instanceof HttpServletResponse) {
            HttpServletResponse httpServletResponse = (HttpServletResponse) obj;
            // Removed before delegating, so a later pass of the same request through this filter
            // does not pick up the wrapper again.
            request.removeAttribute(WRAPPED_RESPONSE_REQUEST_ATTR_NAME);
            chain.doFilter(request, httpServletResponse);
        } else {
            chain.doFilter(request, response);
        }
    }

    private static String asNonNullString(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    private enum TrustStatus {
        UNTRUSTED, TRUSTED_BY_HOST, TRUSTED_BY_CERT
    }

    /**
     * Without requireTrustedHostAndCert, a trusted certificate subject (checked first) or a
     * trusted host is enough. With it, both must pass and the result is TRUSTED_BY_CERT. Every
     * other combination is logged as an error and yields UNTRUSTED.
     */
    private TrustStatus checkTrust(HttpServletRequest request, String user) throws IOException, ServletException {
        boolean trustedCert;
        // Single-element arrays act as out parameters, so the subject and host can appear in the
        // error log.
        String certSubject[] = new String[1];
        if (hasTrustedCertSubject(request, certSubject)) {
            trustedCert = true;
            if (!requireTrustedHostAndCert) {
                // Certificate is sufficient; skip host identity check
                return TrustStatus.TRUSTED_BY_CERT;
            }
        } else {
            trustedCert = false;
        }

        String clientHost[] = new String[1];
        // Reached whenever the certificate alone did not settle trust; clientHost[0] is filled in
        // for the error log even when the host is rejected.
        boolean trustedHost = isTrustedHost(request, clientHost);
        if (trustedHost) {
            if (!requireTrustedHostAndCert) {
                // Host is trusted and we do not require matching client certificate
                return TrustStatus.TRUSTED_BY_HOST;
            } else if (trustedCert) { // We do require trusted cert and trustedCert passed check just above
                // Host is trusted and we require matching client certificate
                return TrustStatus.TRUSTED_BY_CERT;
            }
        }
        // Trust requirements not met; log the attempt and reject it
        logger.error(filterName + ": Attempt to set effective user to '" + user + '\'' + " from "
                + (trustedHost ? "trusted" : "untrusted") + " host '" + clientHost[0] + '\''
                + (!hasTrustedCerts ? "" : certSubject[0] != null ? " with "
                + (trustedCert ? " trusted" : "untrusted") + " client certificate subject '" + certSubject[0] + '\''
                : " without a client certificate subject"));
        return TrustStatus.UNTRUSTED;
    }

    private boolean hasTrustedCertSubject(HttpServletRequest request, String certSubject[]) {
        if (hasTrustedCerts) {
            certSubject[0] = getCertSubject(request);
            if (trustedSubjects != null && trustedSubjects.contains(certSubject[0])) {
                return true;
            } else if (trustedSubjectPatterns != null && certSubject[0] != null) {
                for (Pattern trustedSubjectPattern : trustedSubjectPatterns) {
                    if (trustedSubjectPattern.matcher(certSubject[0]).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String getCertSubject(HttpServletRequest request) {
        // Standard servlet attribute holding the client chain; element 0 is the client's own
        // certificate.
        Object attrObj = request.getAttribute("javax.servlet.request.X509Certificate");
        if (attrObj instanceof X509Certificate[]) {
            X509Certificate certChain[] = (X509Certificate[]) attrObj;
            if (certChain.length > 0) {
                X500Principal subject = certChain[0].getSubjectX500Principal();
                if (subject != null) {
                    // Configured subjects must use the same form. Canonical lower-cases and
                    // normalizes, so "CN=Host1, O=X" becomes "cn=host1,o=x", while RFC 2253 gives
                    // "CN=Host1,O=X".
                    return subject.getName(useCanonicalSubjects ? X500Principal.CANONICAL : X500Principal.RFC2253);
                }
            }
        }
        return null;
    }

    private boolean isTrustedHost(HttpServletRequest request, String clientHost[]) throws IOException {
        clientHost[0] = getClientHost(request);
        // With requireTrustedHostAndCert set, configured hosts are consulted even if
        // trustTrustedHosts is false. localHostIsTrusted only widens the accepted set to include
        // the local host.
        if ((trustTrustedHosts || requireTrustedHostAndCert)
                && CallContext.isTrustedHost(clientHost[0], localHostIsTrusted
                        ? CallContext.TrustType.TrustedAndLocalhost : CallContext.TrustType.TrustedOnly)) {
            return true;
        }
        return false;
    }

    private String getClientHost(HttpServletRequest request) {
        // If a client host header is specified (e.g. X-Forwarded-For), use that as the client
        // host; otherwise use the client host of the socket establishing this HTTP connection
        return clientHostHeader != null ? request.getHeader(clientHostHeader) != null ? request
                .getHeader(clientHostHeader) : request.getRemoteHost() : request.getRemoteHost();
    }

    private static String getFirstParameterValue(ServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        // An empty array is treated like a missing parameter.
        return values != null && values.length > 0 ? values[0] : null;
    }

    private static final class WrappedResponse extends HttpServletResponseWrapper {
        private final Cookie cookie;

        WrappedResponse(HttpServletResponse response, Cookie cookie) {
            super(response);
            this.cookie = cookie;
            response.addCookie(cookie);
        }

        @Override
        public void reset() {
            super.reset();
            // reset() clears headers, including the cookie added in the constructor, so it is
            // added again.
            addCookie(cookie);
        }
    }
}
