package wt.session;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.auth.AuthenticationServer;
import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.federation.Federated;
import wt.federation.FederationUtilities;
import wt.feedback.WTContextUpdate;
import wt.httpgw.LanguagePreference;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodLocal;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class StandardSessionManager extends StandardManager implements SessionManager, SessionManagerSvr, Serializable {

    private static final String RESOURCE = "wt.session.sessionResource";
    private static final String CLASSNAME = StandardSessionManager.class.getName();

    private static String administratorDn = null;
    private static volatile DirectoryContextProvider exchangeContext = null;

    /**
     * Session context key under which the current principal is cached.
     */
    private static final String PRINCIPAL_KEY = "wt.session.principal";
    private static final boolean CLIENT_AUTHENTICATED_LOGIN;
    private static final boolean AUTH_TO_LOWER_CASE;

    private static final boolean GET_PRINCIPAL_VERBOSE;

    /**
     * Locale is cached per method context, so the Accept-Language header is parsed at most once
     * per call, not once per getLocale.
     */
    private static final MethodLocal<Locale> mlLocale = new MethodLocal<>();

    /**
     * Per-thread guard against re-entering storeProxy: storing a proxy can itself ask for the
     * session principal, which would recurse while the principal is still not persistent.
     */
    private static final ThreadLocal<Boolean> alreadyStoringProxy = new ThreadLocal<>();

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        try {
            WTProperties wtProperties = WTProperties.getLocalProperties();

            // If true, switching the session principal to another user's name is
            // restricted to administrators when access is enforced and a session exists.
            CLIENT_AUTHENTICATED_LOGIN = wtProperties.getProperty("wt.session.clientAuthenticatedLogin", true);

            // If true, authentication names are compared in lower case. This is the default.
            AUTH_TO_LOWER_CASE = wtProperties.getProperty("wt.auth.toLowerCase", true);

            GET_PRINCIPAL_VERBOSE = wtProperties.getProperty("wt.session.getPrincipalVerbose", false);
            // Turning on the verbose property forces this class's logger to DEBUG so the
            // getPrincipal trace lines are written without a separate logging change.
            if (GET_PRINCIPAL_VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable throwable) {
            // Logged before rethrowing because a failed static initializer leaves the class
            // unusable and later uses fail only with NoClassDefFoundError.
            logger.error("Error initializing " + CLASSNAME, throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    @Override
    public String getConceptualClassname() {
        // Reports this class's own name, so the conceptual class name follows the concrete manager
        // class.
        return CLASSNAME;
    }

    public static StandardSessionManager newStandardSessionManager() throws WTException {
        StandardSessionManager instance = new StandardSessionManager();
        instance.initialize();
        return instance;
    }

    /**
     * Marks the session users as usable only once the manager service reports that every service
     * has started.
     */
    class AllManagersStartedEventListener extends ServiceEventListenerAdapter {

        public AllManagersStartedEventListener(String name) {
            super(name);
        }

        @Override
        public void notifyVetoableEvent(Object event) throws WTException {
            if (!(event instanceof KeyedEvent)) {
                return;
            }
            String eventName = ((KeyedEvent) event).getEventType();
            // Other keyed events reach this listener too and are ignored.
            if (eventName.equals("ALL_SERVICES_STARTED")) {
                SessionUsers.setAllServicesStarted(true);
            }
        }
    }

    @Override
    protected void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new AllManagersStartedEventListener(CLASSNAME), StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
        if (logger.isTraceEnabled()) {
            logger.trace(">>-- StandardSessionManager.performStartupProcess()");
        }
        // Resets the flag on each startup so a restart is not treated as fully started until the
        // event arrives again.
        SessionUsers.setAllServicesStarted(false);
    }

    @Override
    public WTPrincipal getPrincipal() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("> SessionManger.getPrincipal check SessionContext");
        }
        // Unlike setPrincipal, the context is always created here so the resolved principal can be
        // cached in it.
        SessionContext sc = SessionContext.getContext(true); // if no context, create it
        WTPrincipal returnPrincipal = (WTPrincipal) sc.get(PRINCIPAL_KEY);

        if (returnPrincipal == null) {
            // Need to look for one
            if (logger.isDebugEnabled()) {
                logger.debug("> SessionManger.getPrincipal call getAuthenticatedUser");
            }
            String userName = getAuthenticationName(); // User name from token
            returnPrincipal = getAuthenticatedUser(userName);
            // The principal is cached under PRINCIPAL_KEY, so later calls in this context skip the
            // directory lookup until a set or refresh replaces it.
            sc.put(PRINCIPAL_KEY, returnPrincipal); // Cache result

            Log4jUtilities.putStringInMDC("sessionPrincipal", userName);

            // If we found a principal and we have a session to inform, then
            // tell the client
            if (sc.getSessionId() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("> SessionManger.getPrincipal send client feedback WTContextUpdate");
                }
                // The client is told that the principal changed only when there is a real session;
                // server-side contexts without an id have no client to update.
                MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
            }
        }

        // A principal from a federated directory may not be stored yet. It is stored as a proxy on
        // every call because the cached value stays the unstored object.
        if (!PersistenceHelper.isPersistent(returnPrincipal)) {
            if ((returnPrincipal instanceof Federated) && (alreadyStoringProxy.get() != Boolean.TRUE)) {
                alreadyStoringProxy.set(Boolean.TRUE);
                // The finally clears the guard even if storing fails, so later calls on this
                // pooled thread can try again.
                try {
                    returnPrincipal = (WTPrincipal) FederationUtilities.storeProxy((Federated) returnPrincipal);
                } finally {
                    alreadyStoringProxy.remove();
                }
            }
        }

        return returnPrincipal;
    }

    /**
     * Returns a reference to the session principal, or null if there is none.
     */
    @Override
    public WTPrincipalReference getPrincipalReference() throws WTException {
        WTPrincipal principal = getPrincipal();
        if (principal == null) {
            return null;
        } else {
            return WTPrincipalReference.newWTPrincipalReference(principal);
        }
    }

    /**
     * Sets the logged on principal for the current session.
     *
     * @param name Login id of the principal.
     * @see #getPrincipal
     */
    @Override
    public WTPrincipal setPrincipal(String name) throws WTException {
        // The context is created only when client-authenticated login is on; otherwise an existing
        // context is used.
        SessionContext sc = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN); // Only prevent session hijacking if client login
        WTUser p = getUser(name);
        if (p == null) {
            throw new UserNotFoundException("null user");
        }
        // The name is lower-cased before it is compared with the authenticated name, so case alone
        // never looks like a switch to another user.
        String pAuthName = p.getAuthenticationName();
        if (AUTH_TO_LOWER_CASE) {
            pAuthName = pAuthName.toLowerCase();
        }
        // Switching to a different user is allowed only when access enforcement is off, there is
        // no session id, the name matches the authenticated user, or the real user is an
        // administrator.
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN) {
            // Only prevent session hijacking if we have a session context and client login
            if ((sc.getSessionId() != null)
                    && ((p == null) || (!getAuthenticationName().equals(pAuthName)))) {
                // If the user's (new) login name is not equal to the
                // "logged in" user that is authenticated
                if (!realUserIsAdministrator()) // then an administrator must
                // be running this operation
                {
                    Object[] o = {name};
                    // The denial is emitted as an access event before throwing, so the refused
                    // switch is recorded even though the caller gets an exception.
                    AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", null, AccessPermission.MODIFY, new WTMessage(RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o));
                    throw new NotAuthorizedException(null, RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o);
                }
            }
        }
        if (p == null) {
            throw new UserNotFoundException(null, RESOURCE, sessionResource.PRINCIPAL_NOT_FOUND, new Object[]{name});
        }
        // The principal is cached only after the checks pass, so a refused switch leaves the
        // previous principal in place.
        sc.put(PRINCIPAL_KEY, p); // Cache result

        // Put login name in trace context
        Log4jUtilities.putStringInMDC("sessionPrincipal", pAuthName);

        // If we have a session to inform, then tell the client
        if (sc.getSessionId() != null) {
            MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
        }

        return p;
    }

    @Override
    public WTPrincipal setAdministrator() throws WTException {
        SessionContext sc = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN); // Only prevent session hijacking if client login
        // Same check as setPrincipal, but any switch to the administrator needs a real
        // administrator, even if the name already matches.
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN) {
            if (sc.getSessionId() != null) {
                if (!realUserIsAdministrator()) {
                    Object[] o = {AdministrativeDomainHelper.ADMINISTRATOR_NAME};
                    AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", null, AccessPermission.MODIFY, new WTMessage(RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o));
                    throw new NotAuthorizedException(null, RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o);
                }
            }
        }
        WTPrincipal p = getAdministrator();
        if (p == null) {
            throw new UserNotFoundException(null, RESOURCE, sessionResource.PRINCIPAL_NOT_FOUND, new Object[]{AdministrativeDomainHelper.ADMINISTRATOR_NAME});
        }
        sc.put(PRINCIPAL_KEY, p); // Cache result

        // Put login name in trace context
        Log4jUtilities.putStringInMDC("sessionPrincipal", AdministrativeDomainHelper.ADMINISTRATOR_NAME);

        // If we have a session to inform, then tell the client
        if (sc.getSessionId() != null) {
            MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
        }
        return p;
    }

    @Override
    public WTPrincipal getAdministrator() throws WTException {
        WTPrincipal p = null;
        // The first lookup goes by name through the cached user API and keeps the DN. Later calls
        // look up by DN with access control turned off.
        if (administratorDn == null) {
            // First time through the dn is not known so use standard api that checks cache
            WTUser admin = getUser(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
            if (admin != null) {
                // If the administrator is not found, the DN stays null and the next call looks it
                // up by name again.
                administratorDn = admin.getDn();
            }
            p = admin;
        } else {
            // The dn is cached so get by dn.
            boolean old = setAccessEnforced(false); // Bypass access control to read the administrator
            try {
                p = OrganizationServicesHelper.manager.getPrincipalByDN(administratorDn);
            } finally {
                // The caller's enforcement setting is restored even when the lookup throws.
                setAccessEnforced(old);
            }
        }
        return p;
    }

    // Prevent session hijacking
    @Override
    public void setAuthenticatedPrincipal(String name) throws WTException {
        SessionContext sc = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN);
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN) {
            if (sc.getSessionId() != null) {
                // The name given here is compared as is, with no lower-casing.
                if (!getAuthenticationName().equals(name)) {
                    if (!realUserIsAdministrator()) {
                        Object[] o = {name};
                        AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", null, AccessPermission.MODIFY, new WTMessage(RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o));
                        throw new NotAuthorizedException(null, RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o);
                    }
                }
            }
        }
        // getAuthenticatedUser throws UserNotFoundException rather than caching null when the name
        // cannot be resolved.
        sc.put(PRINCIPAL_KEY, getAuthenticatedUser(name)); // Cache result

        // Put login name in trace context
        Log4jUtilities.putStringInMDC("sessionPrincipal", name);
    }

    /**
     * Returns the current user's Locale.
     */
    @Override
    public Locale getLocale() throws WTException {
        Locale locale = mlLocale.get();
        if (locale == null) {
            // Picks the best match from the Accept-Language locales stored in the session context.
            locale = LanguagePreference.getLocale(getLanguagePreferenceLocales());
            mlLocale.set(locale);
        }
        return locale;
    }

    /**
     * Returns the locale of the server.
     */
    @Override
    public Locale getServerLocale() throws WTException {
        return WTContext.getContext().getLocale();
    }

    /**
     * Get the Language Preferences from a Accept-Language HTTP header.
     */
    @Override
    @Deprecated
    public Vector getLanguagePreference() throws WTException {
        SessionContext sc = SessionContext.getContext();
        String al = (String) sc.get("ACCEPT_LANGUAGE");

        return LanguagePreference.getAcceptLanguagePreferences(al);
    }

    @Override
    public List<Locale> getLanguagePreferenceLocales() {
        SessionContext sc = SessionContext.getContext();
        String al = (String) sc.get("ACCEPT_LANGUAGE");
        return LanguagePreference.getAcceptLanguageLocales(al);
    }

    @Override
    public void destroySessionContext(String sessionId, String username) throws WTException {
        SessionContext.destroy(sessionId, username);
    }

    @Override
    public boolean setAccessEnforced(boolean forceIt) {
        return MethodContext.getContext().setAccessEnforced(forceIt);
    }

    @Override
    public boolean isAccessEnforced() {
        return MethodContext.getContext().isAccessEnforced();
    }

    /**
     * Set administrative lock enforcement.
     */
    @Override
    public boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforce) {
        return MethodContext.getContext().setAdministrativeLockEnforced(type, enforce);
    }

    /**
     * Set administrative lock enforcement map.
     */
    @Override
    public Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> newlockEnforceFlags) {
        return MethodContext.getContext().setAdministrativeLocksEnforced(newlockEnforceFlags);
    }

    /**
     * Determine if administrative lock is enforced for an administrative lock type.
     */
    @Override
    public boolean isAdministrativeLockEnforced(AdministrativeLockType type) {
        return MethodContext.getContext().isAdministrativeLockEnforced(type);
    }

    @Override
    public WTUser refreshPrincipal() throws WTException {
        SessionContext sc = SessionContext.getContext();
        // Reloads the cached user by DN so later reads see current directory data. A user without
        // a DN is cached again unchanged, and null stays null.
        WTUser p = (WTUser) sc.get(PRINCIPAL_KEY);
        if (p != null) {
            if (p.getDn() != null) {
                p = (WTUser) OrganizationServicesHelper.manager.getPrincipalByDN(p.getDn());
            }
        }
        sc.put(PRINCIPAL_KEY, p); // Cache operation

        // Put login name in trace context
        Log4jUtilities.putStringInMDC("sessionPrincipal", (p != null) ? p.getAuthenticationName() : null);

        return p;
    }

    private WTUser getUser(String name) throws WTException {
        // The lookup runs with access control off so a user who may not read user objects can
        // still be resolved. The old setting is restored afterwards.
        boolean old = setAccessEnforced(false); // Bypass access control for the lookup
        try {
            return OrganizationServicesHelper.manager.getUser(name, getExchangeContext());
        } finally {
            setAccessEnforced(old);
        }
    }

    private WTUser getAuthenticatedUser(String name) throws WTException {
        // Get the user.
        WTUser p = null;
        try {
            // Turning off access enforcement since this could be launched by some guest user
            boolean accessEnforced = isAccessEnforced();
            try {
                setAccessEnforced(false);
                p = OrganizationServicesHelper.manager.getAuthenticatedUser(name);
            } finally {
                setAccessEnforced(accessEnforced);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        if (p == null) {
            throw new UserNotFoundException(null, RESOURCE, sessionResource.AUTHENTICATED_USER_NOT_FOUND, new Object[]{name});
        }
        return p;
    }

    private DirectoryContextProvider getExchangeContext() throws WTException {
        // Creating the provider is not synchronized, so two threads may each build one; the
        // volatile field makes sure the last one written is the one seen.
        if (exchangeContext == null) {
            exchangeContext = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);
        }
        return exchangeContext;
    }

    private boolean realUserIsAdministrator() throws WTException {
        WTUser authenticatedUser = getAuthenticatedUser(getAuthenticationName());
        // The built-in administrator name is matched without regard to case. Otherwise the user
        // must belong to the administrators group of the exchange container.
        if ((authenticatedUser != null) && authenticatedUser.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
            return true;
        }
        boolean oldBit = isAccessEnforced();
        WTGroup admins = null;
        try {
            // Reading the exchange container and its administrators group needs enforcement off;
            // the caller's setting is restored in finally.
            setAccessEnforced(false);
            WTContainerRef ex = WTContainerHelper.service.getExchangeRef();
            if (ex != null) {
                admins = ex.getContainer().getAdministrators();
            }
        } finally {
            setAccessEnforced(oldBit);
        }
        // With no exchange container or no administrators group, nobody other than the named
        // administrator counts as one.
        if (admins == null) {
            return false;
        }
        return admins.isMember(authenticatedUser);
    }

    private String getAuthenticationName() {
        return AuthenticationServer.getUserName();
    }

    /**
     * Same rules as setPrincipal(String), but it takes a principal object and casts it to WTUser,
     * so a group or other non-user principal causes a ClassCastException.
     */
    public WTPrincipal setPrincipal(WTPrincipal p) throws WTException {
        SessionContext sc = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN); // Only prevent session hijacking if client login
        WTUser p2 = (WTUser) p;
        if (p2 == null) {
            throw new UserNotFoundException("null user");
        }
        String p2AuthName = p2.getAuthenticationName();
        if (AUTH_TO_LOWER_CASE) {
            p2AuthName = p2AuthName.toLowerCase();
        }
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN) {
            // Only prevent session hijacking if we have a session context and client login
            if ((sc.getSessionId() != null)
                    && ((p2 == null) || (!getAuthenticationName().equals(p2AuthName)))) {
                // If the user's (new) login name is not equal to the
                // "logged in" user that is authenticated

                if (!realUserIsAdministrator()) // then an administrator must
                // be running this operation
                {
                    Object[] o = {p2.getName()};
                    AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", null, AccessPermission.MODIFY, new WTMessage(RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o));
                    throw new NotAuthorizedException(null, RESOURCE, sessionResource.NOT_AUTHORIZED_PRINCIPAL, o);
                }
            }
        }

        if (p2 == null) {
            throw new UserNotFoundException(null, RESOURCE, sessionResource.PRINCIPAL_NOT_FOUND, new Object[]{p2.getName()});
        }
        sc.put(PRINCIPAL_KEY, p2); // cache operation

        // Put login name in trace context
        Log4jUtilities.putStringInMDC("sessionPrincipal", p2AuthName);

        // If we have a session to inform, then tell the client
        if (sc.getSessionId() != null) {
            MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
        }

        return p2;
    }
}
