package wt.auth;

import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This class is the common entry point for all
 * server-side authentication functions.  It is used to look up all
 * handler instances.  Its constructor is private, so it cannot be
 * instantiated.
 *
 */
public abstract class AuthenticationServer
{
    private static final String RESOURCE="wt.auth.authResource";
    private static final boolean VERBOSE_SERVER;
    private static final AuthenticationHandler[] HANDLERS;
    private static final Authenticator AUTHENTICATOR;
    private static final boolean TO_LOWER_CASE, REAUTH_ALLOWED;
    private static final Logger logger =
        LogR.getLogger (AuthenticationServer.class.getName());

    static{
	// Any failure in the static setup stops the class from loading, so a bad handler or
	// authenticator name breaks every later use of this class.
	try {
            // initialize from the local properties
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE_SERVER = props.getProperty ("wt.auth.verboseServer", false);
            String handlersProp =
                props.getProperty ("wt.auth.handlers","wt.httpgw.HTTPAuthentication");
            String authProp = props.getProperty ("wt.auth.authenticator",
                                                 "wt.session.SessionAuthenticator");
            REAUTH_ALLOWED =
                props.getProperty ("wt.auth.reauthenticationAllowed", true);
            TO_LOWER_CASE = props.getProperty ("wt.auth.toLowerCase", true);
            // Handler class names may be split by spaces, commas, tabs or line breaks; the array
            // size follows the token count, so an empty property leaves no handlers.
            StringTokenizer st =new StringTokenizer (handlersProp, " ,\t\n\r");
            HANDLERS = new AuthenticationHandler[st.countTokens()];
            // The verbose property only raises the level, never lowers it; the debug check is made
            // once so per-handler logging needs no repeat check.
            if (VERBOSE_SERVER && !logger.isDebugEnabled())
                logger.setLevel (Level.DEBUG);
            boolean init = logger.isDebugEnabled();
            for (int i=0; i<HANDLERS.length; i++) {
                // Each class needs a public no-arg constructor and must implement
                // AuthenticationHandler, or loading fails here.
                HANDLERS[i] =(AuthenticationHandler) Class.forName
                    (st.nextToken()).newInstance();
                if (init)
                    logger.debug
                        ("Authentication handler "+HANDLERS[i].getClass
                         ().getName() + " created.");
            }
            AUTHENTICATOR = (Authenticator) Class.forName
                (authProp).newInstance();
            if (logger.isDebugEnabled())
                logger.debug ("Authenticator "+AUTHENTICATOR.getClass ().getName ()
                              +" created.");
        } catch (Throwable t) {
            logger.error ("Error initializing "+
                             AuthenticationServer.class.getName (), t);
            // VirtualMachineError is rethrown as it is; anything else is wrapped so the class
            // loader reports an initializer failure.
            if (t instanceof VirtualMachineError)
                throw (VirtualMachineError) t;
            else
                throw new ExceptionInInitializerError (t);
        }
    }

    private AuthenticationServer(){}

    /**
     * Returns the first bootstrap authenticator offered by the
     * configured handlers.
     * @throws AuthenticationException if no handler can be found.
     */
    public static MethodAuthenticator getBootstrapAuthenticator(){
        MethodAuthenticator mAuth=null;
        // Handlers are tried in configured order and the first non-null answer wins.
        for (int i = 0; i<HANDLERS.length; i++) {
            mAuth=HANDLERS[i].getBootstrapAuthenticator();
            if (mAuth !=null) break;
        }
        if ( mAuth == null )
		throw new AuthenticationException (
                                                   WTMessage.getLocalizedMessage (RESOURCE, authResource.NO_BOOTSTRAP_AUTHENTICATOR, null));
        else
            return mAuth;
    }


    /**
     * Returns the first bootstrap authenticator offered by the
     * configured handlers for the given name.
     * @throws AuthenticationException if no handler can be found.
     */
    public static MethodAuthenticator getBootstrapAuthenticator (final String name){
        MethodAuthenticator mAuth=null;
        for (int i = 0; i<HANDLERS.length; i++) {
            mAuth=HANDLERS[i].getBootstrapAuthenticator (name);
            if (mAuth !=null) break;
        }
        if ( mAuth == null )
		throw new AuthenticationException (
                                                   WTMessage.getLocalizedMessage (RESOURCE, authResource.NO_BOOTSTRAP_AUTHENTICATOR, null));
        else
            return mAuth;
    }

    // Helper methods forwarded to the Authenticator.
    /**
     * A helper method to get the current user name.  This will only
     * work in environments with a security context, that is, when called
     * from within wt.method.RemoteMethodServer service methods.
     * If this context does not exist, an AuthenticationException carrying
     * the authenticator returned by getBootstrapAuthenticator() is thrown.
     * The name is lower-cased when wt.auth.toLowerCase is set.
     *
     * @exception AuthenticationException Authentication has failed.
     */
    public static String getUserName(){
        Object authen =(MethodContext.getContext()).getAuthentication();
        if (authen == null){
	    	if(logger.isDebugEnabled())
			logger.debug("Informative: No security context: ",new AuthenticationException());
	    	throw new AuthenticationException (getBootstrapAuthenticator());
	}
        String name = AUTHENTICATOR.getUserName (authen);
        // Lower-casing is on by default; a null name from the authenticator would throw here.
        return (TO_LOWER_CASE) ? name.toLowerCase ():name;
    }

    /**
     * This is a helper method to stuff a specific user into a
     * Authenticator
     * and then store it into the MethodContext.
     *
     */
    public static void setUserName (String name){
        Object authen = AUTHENTICATOR.setUserName (name);

        // The name goes into the logging context before the authentication is stored, so log lines
        // from this thread carry the user.
        Log4jUtilities.putStringInMDC ("user", name);

        (MethodContext.getContext ()).setAuthentication (authen);
    }

    /**
     * Used to initialize a MethodAuthenticator.
     * @throws AuthenticationException if no handler can be found.
     */
    public static MethodAuthenticator init (MethodAuthenticator mAuth){
        MethodAuthenticator mAuthOut=null;
        // Handlers are tried in order to bootstrap the given authenticator until one returns
        // non-null.
        for (int i = 0; i < HANDLERS.length; i++) {
            try {
                mAuthOut =HANDLERS[i].bootstrap (mAuth);
                if (mAuthOut != null)
                    break;
            } catch (AuthenticationException e) {
                // if authentication failed using this one, move on to
                // the next one
                for (i++; i<HANDLERS.length; i++) {
                    mAuthOut =HANDLERS[i].getBootstrapAuthenticator ();
                    if (mAuthOut != null)
                        break;
                }
                break;
            }
        }
        // Reached when no handler produced an authenticator, including when none are configured.
        if (mAuthOut == null)
            throw new AuthenticationException
                (WTMessage.getLocalizedMessage (RESOURCE, authResource.NO_AUTHENTICATION_HANDLER, null));
        return mAuthOut;
    }

    /**
     * A helper method to create a MethodAuthenticator.  The name is the
     * identification for the method.
     * @param name used as a string initializer
     */
    public static MethodAuthenticator newMethodAuthenticator (String name) {
        return AUTHENTICATOR.newMethodAuthenticator (name);
    }

    /**
     * A helper method to create a MethodAuthenticator.  The name is the
     * identification for the method and the default name identifies
     * that method in cases when an unauthenticated user performs the
     * invocation.
     * @param name used as a string initializer
     * @param defaultName the identity of the method for authorization
     * purposes when an authenticated user is unavailable
     */
    public static MethodAuthenticator newMethodAuthenticator
        (String name, String defaultName) {
        return AUTHENTICATOR.newMethodAuthenticator(name, defaultName);
    }

    /**
     * True if there is an enabled AuthenticationHandler of the type
     * provided.
     */
    public static boolean enabled (Class auth){
        for (int i = 0; i<HANDLERS.length; i++){
            if (auth.isInstance (HANDLERS[i]))
                return true;
        }
        return false;
    }

    /**
     * Invoked when a specific request to reauthenticate a user (for
     * example an <I>expired password</I>) has been made.
     * @exception AuthenticationException Authentication has failed.
     */
    public static void reauthenticateUser(){
        // Reauthentication is allowed by default; switching the property off rejects every call
        // before the context is read.
        if (!REAUTH_ALLOWED)
            throw new AuthenticationException
                (WTMessage.getLocalizedMessage (RESOURCE, authResource.REAUTHENTICATION_NOT_ALLOWED, null));
        Object authen =(MethodContext.getContext()).getAuthentication();
        if (authen == null){
	    	if(logger.isDebugEnabled())
			logger.debug("Informative: No security context: ",new AuthenticationException());
	   	throw new AuthenticationException (getBootstrapAuthenticator());
        }

        AUTHENTICATOR.reauthenticateUser (authen);
    }
}
