package wt.auth;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.log4j.LoggingFacade;
import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;
import wt.util.WTProperties;

/**
 * Authenticator carrying the client user name and session.  The actual
 * work is delegated to a nested authenticator obtained from
 * Authentication.init().
 * This class is externalizable in order to allow the
 * authenticator to marshall itself.
 *
 */
public class NullLogin implements MethodAuthenticator,Externalizable {
    private final static String versionID=
    "$Header: /Windchill/current/wt/auth/NullLogin.java 12    12/05/98 1:08p devuser $";
    static final long serialVersionUID=1;
    private static final boolean VERBOSE_CLIENT;
    private static final LoggingFacade.LoggerFacade logger =
        LoggingFacade.getLogger (NullLogin.class.getName());
    static {
        try {
            VERBOSE_CLIENT = WTProperties.getLocalProperties ().getProperty ("wt.auth.verboseClient", false);
            if (VERBOSE_CLIENT && !logger.isEnabledFor
                (LoggingFacade.LoggerFacade.Level.DEBUG))
                logger.setLevel (LoggingFacade.LoggerFacade.Level.DEBUG);
        } catch (Throwable t) {
            logger.error ("Error initializing "+
                             NullLogin.class.getName (), t);
            throw new ExceptionInInitializerError (t);
        }
    }

    /**
     * <b>The user name at the client site.</B>
     */
    public String user=null;
    /**
     * The session, externalized along with the user name.
     */
    public String session=null;

    protected static MethodAuthenticator
        nestedAuthenticator = null;
    /**
     * Kept as Object and cast back to RemoteMethodServer when read.
     */
    private Object server;

    /**
     * Obligatory default constructor.
     */
    public NullLogin(){}

    /**
     * Obligatory constructor with session.
     */
    public NullLogin ( String session ) 
    {
	this.session =session;
    }


    /**
     * Delegates to the nested authenticator.
     * @return a new MethodArgs with the authenticator inserted
     */
    @Override
    public MethodArgs newMethodArgs (){
        // The delegating methods throw NullPointerException until init has set the nested
        // authenticator.
        return nestedAuthenticator.newMethodArgs();
    }

    /**
     * Delegates to the nested authenticator.
     * @param args the original MethodArgs
     * @return a new MethodArgs with the authenticator inserted
     */
    @Override
    public MethodArgs endorse (MethodArgs args){
        return nestedAuthenticator.endorse(args);
    }

    /**
     * Logs the failure and delegates it to the nested authenticator.
     * @return true if a reaction was taken, false if
     * this exception should be rethrown
     */
    @Override
    public boolean failure (MethodArgs args, AuthenticationException e){
        logger.debug ("Authentication failure reported.");
        return nestedAuthenticator.failure(args, e);
    }

    /**
     * This initializes the baseline Authenticator and the nested
     * authenticator.
     * @return the result of the nested authenticator's init, or false
     * if initialization failed
     */
    @Override
    public boolean init (){
	try{
	    user=getServer().getUserName();
	    //If the user.name was not provided by the server,
	    //fall back to the user.name properties.
	    if (user==null){
		logger.debug ("Reading user.name property");
		// The system property is read only without a security manager, which could forbid reading
		// it; the local properties are the last fallback.
		if (System.getSecurityManager()==null)
		    user = System.getProperty("user.name");
		if (user==null)
		    user = WTProperties.getLocalProperties ().getProperty ("user.name");		
	    }
	    if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG))
		logger.debug ("Initializing authenticator, user = "+user);
	    // The nested authenticator is static, so every NullLogin in this JVM shares the one set by
	    // the latest init.
	    nestedAuthenticator=Authentication.init (this);
	    return nestedAuthenticator.init();
	}catch(Exception e){
	    return false;
	}
    }

    /**
     * Reads the user name and session.
     */
    @Override
    public void readExternal (ObjectInput in)
        throws IOException,ClassNotFoundException{
        // Reads must match the write order: user first, then session.
        user = (String)in.readObject();
        session = (String)in.readObject();
    }

    /**
     * Writes the user name and session. No other information
     * is exported.
     */
    @Override
    public void writeExternal (ObjectOutput out)
        throws IOException{
        // Only user and session cross the wire; the server and nested authenticator are not sent.
        out.writeObject (user);
        out.writeObject (session);
    }
    /**
     * Sets the server.
     * @param server the server
     */
    @Override
    public void setServer (RemoteMethodServer server)
    {        this.server = server;    }


    /**
     * Gets the server.
     * @return the server.  May be <b>null</b>.
     */
    @Override
    public RemoteMethodServer getServer (){
        return (RemoteMethodServer) server;
    }
}
