package wt.httpgw;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.auth.AuthenticationHandler;
import wt.auth.AuthenticationServer;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.util.RMIServer;
import wt.util.WTMessage;
import wt.util.WTObjectOutputStream;
import wt.util.WTProperties;

/**
 * Provides HTTP username authentication.
 */
public class HTTPAuthentication implements AuthenticationHandler, CGIConstants {

    /** The resource for the HTTP gateway classes. */
    private static final String RESOURCE =
            "wt.httpgw.httpgwResource";

    private static final Logger logger = LogR.getLogger(HTTPAuthentication.class.getName());

    /**
     * Whether authentication server should log all requests and remote hosts.
     */
    private static final boolean VERBOSE_SERVER;

    /** HTTP anonymous user. */
    private static final String ANONYMOUS_USER;

    /**
     * Gateway host list.
     * The client host must be a member of this host list
     * for SecurityException to not occur.
     */
    private static String GATEWAY_HOST;

    /** Whether to write content-length hdr (to keep connection alive). */
    private static final boolean SET_KEEPALIVE;

    /** Property key for re-auth flag. */
    private static final String REAUTH_FLAG_KEY = "wt.httpgw.HTTPAuthenticator.reauthFlag";

    static {
        // Any failure while reading properties is logged and rethrown as an initializer error, so
        // the class becomes unusable rather than running with unset final fields.
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE_SERVER = props.getProperty("wt.auth.verboseServer", false);
            ANONYMOUS_USER = props.getProperty("wt.httpgw.anonymousUser");
            GATEWAY_HOST = props.getProperty("wt.httpgw.hostname");
            SET_KEEPALIVE = props.getProperty(
                    "wt.httpgw.HTTPAuthentication.setKeepAlive", true);

            // The verbose server flag only raises the level to DEBUG when debug is not already on;
            // it never lowers a level set elsewhere.
            if (VERBOSE_SERVER && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable cause) {
            logger.error("Error initializing " + HTTPAuthentication.class.getName(), cause);
            throw new ExceptionInInitializerError(cause);
        }
    }

    /** Previous remote client host address. */
    private static String previousClientHost = null;

    /** Constructor. */
    public HTTPAuthentication() {
        super();
    }

    /**
     * Returns the bootstrap HTTP login authenticator.
     */
    public MethodAuthenticator getBootstrapAuthenticator() {
        logger.debug("Requesting HTTP login authentication.");

        return new HTTPLogin();
    }

    /**
     * Returns the bootstrap HTTP login authenticator with session id.
     */
    public MethodAuthenticator getBootstrapAuthenticator(String sessionId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Requesting HTTP login authentication, session id = " + sessionId);
        }
        return new HTTPLogin(sessionId);
    }

    /**
     * Authenticates a bootstrap HTTP login method authenticator.
     * Returns the real authenticator for the HTTP request, or null
     * if the authenticator is not handled here.
     *
     * @param authenticator the MethodAuthentictor provided by the client
     */
    public MethodAuthenticator bootstrap(MethodAuthenticator authenticator) {
        // Only HTTPLogin and GatewayAuthenticator are handled here; returning null leaves any
        // other authenticator type to other handlers.
        if (!(authenticator instanceof HTTPLogin ||
              authenticator instanceof GatewayAuthenticator)) {
            return null;
        }

        // When this handler is disabled on the authentication server, both kinds of authenticator
        // are refused before any access check.
        if (!AuthenticationServer.enabled(HTTPAuthentication.class)) {
            throw new AuthenticationException(
                WTMessage.getLocalizedMessage(RESOURCE,
                    httpgwResource.HTTP_AUTH_NOT_ENABLED, null));
        }

        if (authenticator instanceof GatewayAuthenticator) {
            // The host check runs before the gateway authenticator's user name is accepted, so a
            // client host that fails it never gets a session or authenticator.
            checkAccess();

            // the nestedAuthenticator should be set as the method context
            // authenticator.

            GatewayAuthenticator gatewayAuth = (GatewayAuthenticator)authenticator;
            MethodContext methodCtxt = MethodContext.getContext();

            // Without a nested authenticator, an authentication already on the method context
            // yields a fresh server authenticator for the remote user; otherwise the session is
            // initialized from the gateway's remote user.
            if (gatewayAuth.nestedAuthenticator == null) {
                if (methodCtxt.getAuthentication() != null) {
                    return AuthenticationServer.newMethodAuthenticator(gatewayAuth.getRemoteUser());
                }
                initSession(gatewayAuth);
            } else {
                // The nested authenticator is installed first so that the session lookup below is
                // checked against it; only an AuthenticationException replaces it with a new one.
                methodCtxt.setAuthentication(gatewayAuth.nestedAuthenticator);
                try {
                    // if the session is valid then no new server authenticator
                    // is needed.
                    SessionContext.getContext(false);
                } catch (AuthenticationException ex) {
                    // the session is not valid, so a new server authenticator
                    // is created and set as the method context authenticator.
                    gatewayAuth.nestedAuthenticator =
                            AuthenticationServer.newMethodAuthenticator(gatewayAuth.getRemoteUser());
                    methodCtxt.setAuthentication(gatewayAuth.nestedAuthenticator);
                }
            }

            // The gateway authenticator itself is returned, carrying any replaced nested
            // authenticator back to the caller.
            return authenticator;
        }

        // An HTTPLogin reaching here is always rejected; only the client host is logged.
        logger.error("HTTP login failed: client host = " +
                MethodContext.getContext().getClientHost());

        throw new AuthenticationException(
                WTMessage.getLocalizedMessage(RESOURCE,
                httpgwResource.HTTP_LOGIN_FAILED, null));
    }

    /**
     * Completes user login after the remote-user has been set.
     *
     * @param httpReq the HTTPRequest for the login
     * @param httpRes the HTTPResponse for the login
     * @exception java.io.IOException
     */
    public static void login(HTTPRequest httpReq, HTTPResponse httpRes)
    throws java.io.IOException {

        if (!AuthenticationServer.enabled(HTTPAuthentication.class)) {
            throw new AuthenticationException(
                WTMessage.getLocalizedMessage(RESOURCE,
                    httpgwResource.HTTP_AUTH_NOT_ENABLED, null));
        }

        String remoteUser = httpReq.getProperty("cgi.remote_user");
        if (remoteUser == null || remoteUser.length() == 0) {
            // An empty remote user counts as unauthenticated, same as null.
            throw new AuthenticationException("Request not authenticated");
        }
        SessionContext sessionContext = SessionContext.getContext();
        String sessionId = sessionContext.getSessionId();
        // The re-authentication handshake applies only when a session exists and the session
        // authenticator has set its flag. The first login() call sets the local flag and fails;
        // the second clears it and proceeds.
        if (sessionId != null
                && sessionContext.get("wt.session.SessionAuthenticator.reauthFlag") != null) {
            Boolean reAuthFlag = (Boolean) sessionContext.get(REAUTH_FLAG_KEY);
            if (reAuthFlag == null || !reAuthFlag.booleanValue()) {
                // this is the first invocation of login() since the
                // wt.session.SessionAuthenticator.Login request was called
                // need to just mark the flag in this request and let the next
                // call through since the assumption is that by calling this
                // twice again (after the wt.session.SessionAuthenticator.Login)
                // the session will become valid again
                sessionContext.put(REAUTH_FLAG_KEY, Boolean.TRUE);
                throw new AuthenticationException("Please re-authenticate");
            }
            // Removing the flag lets the next re-authentication cycle start again with a first
            // failing call.
            sessionContext.remove(REAUTH_FLAG_KEY);
        }

        MethodAuthenticator authenticator;

        if (sessionId == null) {
            if (logger.isDebugEnabled()) {
                String authType = httpReq.getProperty("cgi.auth_type");
                logger.debug("HTTP login: remote_user = " + remoteUser +
                        ", auth_type = " + authType);
            }
            // With no session id the authenticator is bound to the user alone; otherwise it is
            // also bound to the current session.
            authenticator = AuthenticationServer.newMethodAuthenticator(remoteUser);
        } else {
            if (logger.isDebugEnabled()) {
                String authType = httpReq.getProperty("cgi.auth_type");
                logger.debug("HTTP login: remote_user = " + remoteUser +
                        ", auth_type = " + authType +
                        ", session id = " + sessionId);
            }
            authenticator = AuthenticationServer.newMethodAuthenticator(remoteUser, sessionId);
        }

        httpRes.setHeader("content-type",
                "application/x-java-serialized-object");

        // The authenticator is serialized into memory first so that its byte count is known before
        // any body bytes are written.
        ByteArrayOutputStream byteOut =
                new ByteArrayOutputStream();

        ObjectOutputStream objOut =
                new WTObjectOutputStream(byteOut);

        objOut.writeObject(authenticator);
        objOut.flush();

        // NOTE: Setting the content-length allows the connection to be
        // kept alive.

        if (SET_KEEPALIVE) {
            // The length is taken after flush(), so it counts every serialized byte.
            httpRes.setHeader("content-length",
                String.valueOf(byteOut.size()));
        }

        byteOut.writeTo(httpRes.getOutputStream());
    }

    /**
     * Initializes the current session on the server by setting the user
     * name and accepted languages.
     */
    protected void initSession(GatewayAuthenticator gateAuth) {
        String remoteUser = gateAuth.getRemoteUser();

        // A missing remote user falls back to the configured anonymous user. If none is
        // configured, the user name is set to null.
        if (remoteUser == null || remoteUser.length() == 0) {
            if (ANONYMOUS_USER != null) {
                AuthenticationServer.setUserName(ANONYMOUS_USER);
                gateAuth.setRemoteUser(ANONYMOUS_USER);
            } else {
                AuthenticationServer.setUserName(null);
            }
        } else {
            AuthenticationServer.setUserName(remoteUser);
        }

        SessionContext sessionContext = SessionContext.getContext();
        String acceptLanguage = gateAuth.getAcceptLanguage();

        // Accept-Language is stored only when both a session context and a header value exist.
        if (sessionContext != null && acceptLanguage != null) {
            sessionContext.put("ACCEPT_LANGUAGE", acceptLanguage);
        }
    }

    /**
     * Throws a SecurityException if the HTTP cgi-bin gateway is not running
     * on an known host.
     *
     * Note: access check is only performed the first time the specified host
     * is not the same as last the last host checked.
     */
    protected static synchronized void checkAccess() {
        // Any failure during the check, including a host lookup error, is turned into a
        // SecurityException.
        try {
            String clientHost = MethodContext.getContext().getClientHost();

            // A null client host skips the check entirely.
            if (clientHost == null) {
                return;
            }
            // Only the last host that passed is remembered. Alternating between two accepted hosts
            // repeats the lookup each time; a failing host is never cached.
            if (clientHost.equals(previousClientHost)) {
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("HTTP Authentication: check access, client host = " +
                    clientHost);
            }

            // With no gateway host list configured, only a local client host is accepted.
            if ((GATEWAY_HOST == null) || (GATEWAY_HOST.length() == 0)) {
                if (RMIServer.isLocalHost(clientHost)) {
                    previousClientHost = clientHost;
                    return;
                }
            } else if (RMIServer.isHostInList(clientHost, GATEWAY_HOST)) {
                previousClientHost = clientHost;
                return;
            }
        } catch (Exception ex) {
            throw new SecurityException(ex.toString());
        }
        // Reached when the host is not local (no list) or not in the list.
        throw new SecurityException(
            WTMessage.getLocalizedMessage(RESOURCE,
            httpgwResource.ACCESS_DENIED, null));
    }
}
