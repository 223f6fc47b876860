package wt.session;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import wt.auth.AuthenticationServer;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.UniqueIdentifier;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * The <code>SessionContext</code> class represents a session identifier to
 * an entry in the method server session context cache. It is a hashtable
 * and can be used to maintain arbitrary information for each client session.
 *
 */
public class SessionContext extends Hashtable {
  private static final String   RESOURCE       = "wt.session.sessionResource";
  private static final Logger   logger         = LogR.getLogger(SessionContext.class.getName());

  /**
   * Lazily created by createSessionCache; volatile so a thread that sees a non-null value also
   * sees the fully constructed cache.
   */
  private static volatile SessionCache sessionCache = null;
  private String sessionId;
  private transient PropertyChangeSupport changeSupport;

  private static final boolean UNIQUIFY_SESSION_IDS;

  static {
    boolean uniquifySessionIds = true;   // default is true if property not set
    try {
      uniquifySessionIds = WTProperties.getLocalProperties().getProperty("wt.session.uniquifyIds", uniquifySessionIds);
    } catch ( Exception ex) {
      // ignore exception, use default
    }

    UNIQUIFY_SESSION_IDS = uniquifySessionIds;
  }

  /**
   * Double-checked lookup: the unsynchronized read serves the common case, and only the first
   * callers contend on the class lock in createSessionCache.
   */
  private static SessionCache getSessionCache() {
    final SessionCache cache = sessionCache;
    if ( cache != null) {
      return cache;
    }
    createSessionCache();
    return sessionCache;
  }

  private static synchronized void createSessionCache() {
    // Re-checked under the lock so concurrent first callers build only one cache.
    if ( sessionCache == null) {
      try {
        sessionCache = new SessionCache();
      } catch ( RemoteException ex) {
        // A RemoteException while building the cache is rethrown unchecked, so every caller of
        // getSessionCache can fail this way on first use.
        throw new MethodServerException( WTMessage.getLocalizedMessage( RESOURCE, sessionResource.SESSION_CACHE_FAILED, null), ex);
      }
    }
  }

  /**
   * Class constructor
   */
  public SessionContext(){
    super (25);
  }

  /**
   * Get the session identifier
   */
  public String getSessionId(){
    return sessionId;
  }
  
  /**
   * Register this type in the session context cache
   */
  public void register(){
    // An id set beforehand, as getContext(String, String) does, is kept; otherwise one is
    // generated. Calling register again re-puts the same entry under the same id.
    if (this.sessionId == null) {
      this.sessionId = newSessionIdString();
    }
    getSessionCache().put(this.sessionId, this);
  }

  /**
   * Builds the cache key for a new session. Either format starts with the 160-bit random string,
   * so the id is not guessable from the counter alone.
   */
  private static String newSessionIdString() {
    SessionId sid = SessionId.newSessionId();
    if (UNIQUIFY_SESSION_IDS) {
      String result = sid.toString(); 
      // Keeps the random string and its ';' from the SessionId text and replaces the rest with the
      // id number in base 36. For example, an id number of 1295 becomes "zz", giving
      // "<random>;zz".
      return result.substring(0, result.lastIndexOf( ';') + 1) + Long.toString(sid.getIdNumber(), Character.MAX_RADIX);
    }

    // use Base64 URL safe chars in random string and RADIX 36 chars in id number.  These chars will never be confused by '.' or ';':
    String randomPart = sid.getRandomString();
    String idPart = Long.toString(sid.getIdNumber(), Character.MAX_RADIX);
    // Capacity is exact: random part, one '.' separator, and the base-36 id.
    StringBuilder buf = new StringBuilder(randomPart.length() + 1 + idPart.length());
    buf.append( randomPart);
    buf.append( '.');
    buf.append( idPart);
    return buf.toString();
  }

  /**
   * Retrieve the current session context object from the MethodContext and register
   * it in the session cache.
   */
  public static SessionContext getContext(){
    return getContext(false);
  }

  /**
   * Retrieve the current session context object from the MethodContext and register
   * it in the session cache if one does not exist.
   *
   * @param mustBoot Whether this session must go through full bootstrapping.
   */
  public static SessionContext getContext(boolean mustBoot){
    final boolean doDebugLogging = logger.isTraceEnabled();
    if (doDebugLogging) {
      logger.trace("*------ SessionContext.getContext (" + mustBoot + ")" );
    }
    MethodContext mc = MethodContext.getContext();
    SessionContext sess = (SessionContext) mc.getSessionContext();

    if (sess != null) {
      if (doDebugLogging) {
        logger.trace("*------    SessionContext.getContext: >>>> context held in MethodContext returning it!" );
      }
      return sess;
    }

    Object authObject = mc.getAuthentication();
    // A session is found either by id in the cache or carried directly by the authenticator; any
    // other authentication object yields a new session.
    if (authObject instanceof SimpleSessionAuthenticator) {
      SimpleSessionAuthenticator ss = (SimpleSessionAuthenticator) authObject;
      sess = getContext(ss.getSessionId());
    } else if (authObject instanceof TransientSessionAuthenticator){
      TransientSessionAuthenticator ss = (TransientSessionAuthenticator) authObject;
      sess = ss.getSession();
    }

    if ( sess != null) {
      mc.setSessionContext(sess);
      return sess;
    } else {
      sess = new SessionContext();
      // Registered before being stored and before either exception, so the session id exists and
      // is cached even when authentication is then demanded.
      sess.register();                          // register the context to set the sessionId

      mc.setSessionContext(sess);               // set the newly created context in the MethodContext

      // try to bootstrap if need to do
      if ( mustBoot) {
        // Thrown after the new session is set in the MethodContext, so a retried call finds the
        // same session.
        throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
      }

      // A remote call without a known session is sent back to authenticate, which lets the client
      // bring in its own session.
      if ( mc.mbean.isRMICall() ) {
        // try to import session
        throw new AuthenticationException(AuthenticationServer.newMethodAuthenticator( null));
      }
    }

    return sess;
  }

  /**
   * Put the session principal's authentication name into the logging MDC, if the given
   * method context belongs to the current thread.
   * @param smc the method context holding the session context
   */
  public static void updateMDCForSession(MethodContext smc) {
    if ( !smc.isForCurrentThread()) {
      return;
    }
    updateMDCForSessionMcIsCurrent( smc);
  }

  /**
   * Put the session principal's authentication name into the logging MDC.
   * This method can only be called when the smc context parameter is equal to the MethodContext.getContext().
   * @param smc the method context holding the session context
   */
  public static void updateMDCForSessionMcIsCurrent(MethodContext smc) {
    Object sessionContext = smc.getSessionContext();
    // Anything other than a WTUser, including no session at all, clears the MDC value by passing
    // null.
    Object sessionPrincipal = (sessionContext instanceof SessionContext) ? ((SessionContext) sessionContext).get( "wt.session.principal") : null;
    Log4jUtilities.putStringInMDC( "sessionPrincipal", (sessionPrincipal instanceof WTUser) ? ((WTUser) sessionPrincipal).getAuthenticationName() : null);
  }

  /**
   * @param smc If this method context belongs to the current thread, put its effective principal's
   * authentication name into the logging MDC.
   */
  public static void updateMDCForEffectivePrincipal(MethodContext smc) {
    if ( !smc.isForCurrentThread()) {
      return;
    }
    updateMDCForEffectivePrincipalMcIsCurrent( smc);
  }

  /**
   * @param smc Method context whose effective principal's authentication name is put into the logging MDC.
   * This method can only be called when the smc context parameter is equal to the MethodContext.getContext().
   */
  public static void updateMDCForEffectivePrincipalMcIsCurrent(MethodContext smc) {
    Object effectivePrincipal = smc.getEffectivePrincipal();
    Log4jUtilities.putStringInMDC( "effectivePrincipal", (effectivePrincipal instanceof WTUser) ? ((WTUser) effectivePrincipal).getAuthenticationName() : null);
  }

  /**
   * Retrieve the session context object from the cache store.
   *
   * @param sessId The session identifier to the session context cache entry.
   */
  public static SessionContext getContext(String sessId) {
    return getContext(sessId, MethodContext.getContext());
  }

  /**
   * Retrieve the session context object from the cache store based on the parameter sessionId parm and store
   * it in the provided MethodContext
   * @param sessId The session identifier to the session context cache entry
   * @param mc The MethodContext
   */
  public static SessionContext getContext(String sessId, MethodContext mc) {
    boolean doAuditUser = true;
    final boolean doDebugLogging = logger.isDebugEnabled();
    if (doDebugLogging) {
      logger.debug("*------ SessionContext.getContext(" + sessId + ")" );
    }
    SessionContext sessionContextInMc = (SessionContext) mc.getSessionContext();
    if (sessionContextInMc != null) {
      if (doDebugLogging) {
        logger.debug("*------    SessionContext.getContext(" + sessId + "): >>>> context held in MethodContext, disable audit" );
      }
      // When the MethodContext already holds a session, the user is not audited again and the
      // MethodContext is left unchanged, even if the looked-up session differs.
      doAuditUser = false;                              // disable audit if the context is already held in the MethodContext
    }
    SessionContext sess = (SessionContext) getSessionCache().get(sessId);
    if (doDebugLogging) {
      logger.debug("*------ SessionContext.getContext context (" + sess + ") audit User" );
    }
    // A cache miss returns null and does not touch the MethodContext.
    if (sess != null && doAuditUser) {
      SessionUsers.auditUser( sess.get("wt.session.SessionAuthenticator.username"));
      mc.setSessionContext(sess);
    }
    return sess;
  }

  @Override
  public Object put(Object key, Object value){
    Object oldValue;
    PropertyChangeSupport changeSupport;

    // Only the table update and the listener snapshot are locked. The cache update and event
    // firing run outside the lock, so listeners can call back into this object without deadlock.
    synchronized ( this) {
      oldValue = super.put( key, value);
      changeSupport = this.changeSupport;
    }

    final String sessionId = this.sessionId;

    // An unregistered context, one with no sessionId yet, changes only locally and is not mirrored
    // into the session cache.
    if ( sessionId != null) {
      SessionContext.getSessionCache().update(sessionId, key, value);
    }

    if ( changeSupport != null) {
      // The key's toString() is the property name, so a key with a null toString() fails here
      // after the put has already been applied.
      changeSupport.firePropertyChange(key.toString(), oldValue, value);
    }

    return oldValue;
  }

  @Override
  public Object remove(Object key){
    Object oldValue;
    PropertyChangeSupport changeSupport;

    synchronized ( this) {
      oldValue = super.remove( key);
      changeSupport = this.changeSupport;
    }

    final String sessionId = this.sessionId;

    if ( sessionId != null) {
      SessionContext.getSessionCache().update(sessionId, key, null);
    }

    if ( changeSupport != null) {
      // This reads the field again instead of the local snapshot. The snapshot was non-null, and
      // the field is never reset to null, so the result is the same.
      this.changeSupport.firePropertyChange(key.toString(), oldValue, null);
    }

    return oldValue;
  }

  /**
   * Applies a change that came from the cache without pushing it back to the cache, which avoids
   * an update loop. A null value means removal, mirroring how remove reports itself to update.
   */
  Object updateEntry( Object key, Object value) {
    Object oldValue;
    PropertyChangeSupport changeSupport;

    synchronized ( this) {
      if ( value != null) {
        oldValue = super.put( key, value);
      } else {
        oldValue = super.remove( key);
      }
      changeSupport = this.changeSupport;
    }
    if ( changeSupport != null) {
      changeSupport.firePropertyChange(key.toString(), oldValue, value);
    }
    return oldValue;
  }

  public static SessionContext setContext( SessionContext newSessionContext) {
    return (SessionContext) MethodContext.getContext().setSessionContext( newSessionContext);
  }

  /**
   * This class can be used with the try-with-resources statement to save, create and restore a new session context around a specific code block.
   */
  public static final class TempSessionContext implements AutoCloseable {
    private final MethodContext methodContext;
    private final SessionContext previousSessionContext;
    public TempSessionContext() {
      methodContext = MethodContext.getContext();
      // The previous context is captured here and restored by close, so nested uses unwind in
      // order.
      previousSessionContext = (SessionContext) methodContext.setSessionContext( new SessionContext());
    }
    @Override
    public void close() {
      methodContext.setSessionContext( previousSessionContext);
    }
  }

  public static SessionContext newContext() {
    return setContext ( new SessionContext());
  }

  /**
   * set the effective filtering user as provided.
   * @return the previous filtering user
   */
  public static WTPrincipal setEffectivePrincipal(WTPrincipal newPrincipal) {
    return (WTPrincipal) MethodContext.getContext().setEffectivePrincipal(newPrincipal);
  }

  public static WTPrincipal getEffectivePrincipal() {
    return (WTPrincipal) MethodContext.getContext().getEffectivePrincipal();
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener){
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener){
    if (changeSupport != null) {
      changeSupport.removePropertyChangeListener(listener);
    }
  }

  public static SessionContext getContext(String principal, String random) {
    // The key is a plain concatenation, so different principal/random pairs with the same joined
    // text share one session.
    SessionContext sess = (SessionContext) getSessionCache().get(principal + random);

    if (sess == null) {
      sess = new SessionContext();
      // Set before register so the caller-supplied key is used instead of a generated id.
      sess.sessionId = principal + random;
      sess.register();

      MethodContext mc = MethodContext.getContext();
      mc.setSessionContext(sess);
    }

    return sess;
  }

  public static void destroy(String principal, String random) {
    getSessionCache().remove(principal + random);
  }

  private static final class SessionId extends UniqueIdentifier {
    
    static final long serialVersionUID = 3L;
    
    public SessionId() {
      super();
    }
    
    public SessionId( String ofStr) {
      super( ofStr);
    }
 
    static SessionId newSessionId() {
      SessionId result = new SessionId();
      result.initializeBaseIdentity();
      result.randomString = nextRandomString();
      return result;
    }
    
    public String getRandomString() {
      return randomString;
    }
    
    @Override
    public boolean equals(Object obj) {
      if ( this == obj) {
        return true;
      }
      
      // Base identity must match first; the random string then also has to match.
      if ( !super.equals( obj)) {
        return false;
      }
      
      if ( !(obj instanceof SessionId)) {
        return false;
      }
      final SessionId other = (SessionId) obj;
      return randomString == null ? other.randomString == null : randomString.equals( other.randomString);
    }
    
    @Override
    public void appendTo(StringBuilder sb) { 
      // The text form is "<random>;<base form>". newSessionIdString relies on the last ';' coming
      // after the random part.
      sb.append( randomString);
      sb.append( ';');
      super.appendTo( sb);
    }
    
    @Override
    protected void parseFields(String ofStr) {
      // Parsing from a plain string sets an empty random string. Only the Scanner form reads it
      // back.
      randomString = "";
      super.parseFields( ofStr);
    }
    
    @Override
    protected void parseFields(Scanner scanner) {
      randomString = scanner.next();
      super.parseFields( scanner);
    }
    
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal( input);
      // Must stay in the same order as writeExternal: base fields first, then the random string.
      randomString = (String) input.readObject();
    }
    
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal( output);
      output.writeObject( randomString);
    }
    
    private static String nextRandomString() {
      // 20 random bytes (160 bits)
      byte[] bytes = new byte[20];
      secureRandom.nextBytes( bytes);
      // 20 bytes encode to 27 URL-safe Base64 characters with no padding, so the result never
      // contains '.' or ';'.
      return Base64.encodeBase64URLSafeString( bytes);
    }
    
    private static final SecureRandom secureRandom = new SecureRandom();
    
    private String randomString;
    
  }

}
