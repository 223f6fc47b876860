/*
 * Reads entries from an LDAP-style directory through JNDI and turns them into federated objects,
 * link objects and query results; creating, updating and deleting entries always fail. Each public
 * retrieve, refresh, find and search method does its work directly when running in the method
 * server and otherwise forwards the call there by name through RemoteMethodServer. The server-side
 * path parses or builds directory URLs, gets a DirContext cached per method context by
 * getInitialDirContext, and reads entries with DirectoryInputStream. Entry attributes and raw
 * search results go into two static, time-limited Hashtables shared by every instance.
 * searchDirectory records baseOfSearch, and directoryContext when it reaches the directory, for
 * _findDirectoryObjects to use immediately afterward.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.BinaryLink;
import wt.fc.Item;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.httpgw.WTURLEncoder;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Declares the persisted configuration of a directory service, and directoryAccessCredentials is
 * stored in a BLOB column as an arbitrary Object. Fields that the methods below use without
 * declaring them, such as serviceName, serviceURL, actionTable and searchBase, are inherited from
 * the _FederatedDirectoryService superclass chain.
 */
@GenAsPersistable(superClass = Item.class, interfaces = { RemoteAccess.class, FederatedService.class }, versions = -7204037224265375139L, properties = {
            @GeneratedProperty(name="translationTableName", type=String.class),
            @GeneratedProperty(name="initialContextFactory", type=String.class, supportedAPI=SupportedAPI.PUBLIC,
                accessors=@PropertyAccessors(setExceptions={})),
            @GeneratedProperty(name="searchBase", type=String.class),
            @GeneratedProperty(name="searchScope", type=String.class),
            @GeneratedProperty(name="directoryAccessDN", type=String.class, supportedAPI=SupportedAPI.PUBLIC,
                accessors=@PropertyAccessors(setExceptions={})),
            @GeneratedProperty(name="directoryAccessCredentials", type=Object.class, supportedAPI=SupportedAPI.PUBLIC,
                accessors=@PropertyAccessors(setExceptions={}),
                columnProperties=@ColumnProperties(columnType=ColumnType.BLOB)),
            @GeneratedProperty(name="entryCacheTTL", type=long.class),
            @GeneratedProperty(name="entryCacheSize", type=int.class),
            @GeneratedProperty(name="searchResultsCacheTTL", type=long.class),
            @GeneratedProperty(name="searchResultsCacheSize", type=int.class)
        }
)

public class FederatedDirectoryService extends _FederatedDirectoryService {
	/** True when running inside the method server.
	 */
    final static boolean SERVER = RemoteMethodServer.ServerFlag;

    /** Resource bundle for remote invocation error messages.
     */
    private static final String FC_RESOURCE = "wt.fc.fcResource";

    static final long serialVersionUID = 1;
    
    /**
     * Prefix of the properties that specify credentials for a specific directory server, depending on
     * the service URL that is being accessed. wt.federation.directoryAuthorization.servername.dn overrides the
     * default identity name for servername, wt.federation.directoryAuthorization.servername.credentials overrides
     * the default password. The server name is the host part of the URL with ':' replaced by '.', for example
     * ldapserver.389.
     */
    private static final String AUTH_PROPERTY_PREFIX = "wt.federation.directoryAuthorization.";

    // Distinguished name that the last searchDirectory call on this instance took from its URL.
    // _findDirectoryObjects reads it right after that search to turn each relative result name
    // into a full DN, so the two calls must run in that order on the same instance.
    private String baseOfSearch = null;

    // Defaults are read once in the static block. initialize copies the cache, proxy and factory
    // defaults onto each new instance, while the LDAP version and authentication mechanism are put
    // straight into every JNDI environment by setCredentials.
    private static String defaultInitialContextFactory;
    private static int defaultEntryCacheSize;
    private static long defaultEntryCacheTTL;
    private static String defaultLDAPVersion;
    private static long defaultProxyExpirationInterval;
    private static long defaultProxyRefreshInterval;
    private static int defaultSearchResultsCacheSize;
    private static long defaultSearchResultsCacheTTL;
    private static String defaultSecurityAuthentication;

    // Context opened by the last searchDirectory call that reached the directory;
    // _findDirectoryObjects passes it to each DirectoryInputStream it creates. The retrieve,
    // refresh and attribute methods declare a local variable of the same name or use their own
    // local, so they leave this field untouched.
    private DirContext directoryContext = null;
    // Static, so one table serves every instance in this JVM. Keys are the lowercased service URL,
    // a slash and the DN; values are CachedDirectoryEntry records holding an attribute Hashtable
    // and an absolute expiry time in milliseconds. Every read and write locks the table itself.
    private static Hashtable entryCache; 
    // setCredentials looks up per-server access names and credentials here. Outside the method
    // server it stays an empty Properties object, so only the instance's own access DN and
    // credentials can apply there.
    private static Properties federationProperties;
    // Per-instance memo of isNavigationSupported answers, keyed by link Class. No code removes
    // entries, so a template added later with setActionURLTemplate does not change an answer
    // already given for that class.
    private Hashtable navigationSupported = new Hashtable();
    // Per-instance memo of isQuerySupported answers, keyed by object Class. It is filled the same
    // way and is likewise never cleared, not even by purgeCaches.
    private Hashtable queriesSupported = new Hashtable();
    // Created by the first findObjects(QuerySpec) call and reused by this instance afterward.
    private DirectoryQuerySpecTranslator querySpecTranslator = null;
    // Static table of raw search results shared by all instances, each stored as
    // CachedSearchResults with an absolute expiry time. searchDirectory keys it by search URL, and
    // every access locks the table.
    private static Hashtable searchResultsCache;
    // Set by getTranslationTable on its first successful lookup and returned from then on. A
    // failed lookup leaves it null, so the next call queries again.
    private DirectoryTranslationTable translationTable = null;
    // Set from wt.federation.verbose; when true, most operations print their inputs and derived
    // values to standard output.
    private static boolean VERBOSE = false;

    static {
        // Any failure here is rethrown as ExceptionInInitializerError. The class then cannot be
        // used at all, including when the local properties or the federation service properties
        // cannot be read.
        try {
            WTProperties properties = WTProperties.getLocalProperties();

            // This is the JNDI factory used by every initialize overload except the five-argument
            // one called with a caller-chosen factory. The fallback is the JDK's LDAP context
            // factory.
            defaultInitialContextFactory = properties.getProperty(
                    "java.naming.factory.initial",
                    "com.sun.jndi.ldap.LdapCtxFactory");

            // 60 seconds: this value is in milliseconds
            entryCache = new Hashtable();
            defaultEntryCacheTTL = properties.getProperty(
                    "wt.federation.defaultEntryCacheTTL", 60000);
            defaultEntryCacheSize = properties.getProperty(
                    "wt.federation.defaultEntryCacheSize", 100);

            // The default proxy expiration of -1 and refresh interval of 3600000 milliseconds (one
            // hour) are copied onto each new instance by initialize.
            defaultProxyExpirationInterval = properties
                    .getProperty(
                            "wt.federation.defaultProxyExpirationInterval", -1);
            defaultProxyRefreshInterval = properties.getProperty(
                    "wt.federation.defaultProxyRefreshInterval", 3600000);

            defaultSearchResultsCacheTTL = properties.getProperty(
                    "wt.federation.defaultSearchResultsCacheTTL", 60000);
            defaultSearchResultsCacheSize = properties.getProperty(
                    "wt.federation.defaultSearchResultsCacheSize", 100);

            // The LDAP protocol version and authentication mechanism, by default "2" and "simple",
            // are not stored per instance; setCredentials puts them into every context
            // environment.
            defaultLDAPVersion = properties.getProperty(
                    "wt.federation.defaultLDAPVersion", "2");
            defaultSecurityAuthentication = properties.getProperty(
                    "wt.federation.defaultSecurityAuthentication", "simple");

            searchResultsCache = new Hashtable();

            VERBOSE = properties.getProperty("wt.federation.verbose", false);

            properties.getProperty(
                    "wt.federation.properties");
            // Starts as an empty Properties object. It is replaced with the federation service's
            // properties only inside the method server, the only place
            // FederationServerHelper.service is called.
            federationProperties = new Properties();
            if (SERVER)
            {
                federationProperties = FederationServerHelper.service
                        .getFederationProperties();
            }
        } 
        catch (Throwable throwable)
        {
            System.err.println("Error initializing "
                    + FederatedDirectoryService.class.getName());
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }
    
    /**
     * Creates a new FederatedDirectoryService object.
     * <p>
     * This method instantiates a FederatedDirectoryService having the specified instance name, provider
     * URL, search base, and translation table name.
     * </p>
     * <DL>
     *   <DT><b>InstanceName (serviceName)</b><DD>instanceName specifies an arbitrary name that uniquely identifies the
     *        service instance.
     *   <DT><b>Provider URL (serviceURL)</b><DD>providerURL specifies the Uniform Resource Locator which identifies the
     *        directory protocol, server name, and optionally an environment-specific information following a slash.
     *   <DT><b>Search Base (searchBase)</b><DD>searchBase is a Distinguished Name that specifies the base of
     *        many typical search operations.
     *   <DT><b>Translation Table Name (translationTableName)</b><DD>translationTableName specifies an instance
     *        name of the DirectoryTranslationTable that is used for the class mappings and property mappings
     *        appropriate to this service instance.
     * </DL>
     * Typically, the FederatedDirectoryService initial context factory is
     * <BR>
     * <DD><TT><B>com.sun.jndi.ldap.LdapCtxFactory</B></TT>
     * <BR>
     * See the constructor that takes five arguments if you need to specify a
     * different factory.
     *  
     * @param serviceName  The designated name for this service instance
     * @param providerURL  The default provider URL for this service instance
     * @param searchBase  The search base for this service instance
     * @param tableName  The name of the translation table to be used
     *   for this service instance
     * @see #newFederatedDirectoryService(String, String, String, String,
     *   String)
     *
     * @return wt.federation.FederatedDirectoryService 
     */
    public static FederatedDirectoryService newFederatedDirectoryService(
            String serviceName, String providerURL, String searchBase,
            String tableName) throws FederationServicesException
    {
        // Builds an empty instance and lets the four-argument initialize fill it; that overload
        // supplies the default context factory.
        FederatedDirectoryService obj = new FederatedDirectoryService();
        obj.initialize(serviceName, providerURL, searchBase, tableName);
        return obj;
    }

    // Delegates to the five-argument form with the factory read in the static block. Because that
    // call is virtual, an override of the five-argument form also governs this path.
    protected void initialize(String serviceName, String providerURL,
            String searchBase, String tableName)
                throws FederationServicesException
    {
        initialize(serviceName, providerURL, searchBase, tableName,
                defaultInitialContextFactory);
    }

    /**
     * Creates a new FederatedDirectoryService object.
     * <p>
     * This method will create a FederatedDirectoryService having the specified instance name, provider
     * URL, search base, translation table name, and initial context factory classname.
     * <DL>
     *   <DT><b>InstanceName (serviceName)</b><DD>instanceName specifies an arbitrary name that uniquely identifies the
     *        service instance.
     *   <DT><b>Provider URL (serviceURL)</b><DD>providerURL specifies the Uniform Resource Locator which identifies the
     *        directory protocol, server name, and optionally an environment-specific information following a slash.
     *   <DT><b>Search Base (searchBase)</b><DD>searchBase is a Distinguished Name that specifies the base of
     *        many typical search operations.
     *   <DT><b>Translation Table Name (translationTableName)</b><DD>translationTableName specifies an instance
     *        name of the DirectoryTranslationTable that is used for the class mappings and property mappings
     *        appropriate to this service instance.
     *   <DT><b>Initial Context Factory (initialContextFactory)</b><DD>initialContextFactory identifies the classname of
     *        the DirContext implementation to be instantiated.
     * </DL>
     * @param serviceName  The designated name for this service instance
     * @param providerURL  The default provider URL for this service instance
     * @param searchBase  The search base for this service instance
     * @param tableName  The name of the translation table to be used
     *   for this service instance
     * @param initialFactory  The initial context factory classname
     *   for this service instance 
     *
     * @return wt.federation.FederatedDirectoryService 
     */
    public static FederatedDirectoryService newFederatedDirectoryService(
            String serviceName, String providerURL, String searchBase,
            String tableName, String initialFactory) 
                throws FederationServicesException
    {
        // Same as the four-argument factory, but with a caller-chosen JNDI initial context factory
        // class name. getInitialDirContext later puts that name into each environment and into its
        // cache key.
        FederatedDirectoryService obj = new FederatedDirectoryService();
        obj.initialize(serviceName, providerURL, searchBase, tableName,
                initialFactory);
        return obj;
    }

    // Fills every configurable property in one pass. The instance belongs to the system
    // administrative domain, has no access DN or credentials, searches with scope "sub" and takes
    // its cache and proxy settings from the static defaults. Any null argument is stored as null.
    protected void initialize(String serviceName, String providerURL,
            String searchBase, String tableName, String initialFactory)
                throws FederationServicesException
    {
        try {
            super.initialize();
            setDomainRef(AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
            // Starts with no action URL templates. Until setActionURLTemplate adds some,
            // getSupportedLinkClasses finds no link classes and navigate refuses every link class.
            actionTable = new Hashtable();
            // With both access fields cleared, setCredentials uses per-server properties when they
            // exist; otherwise it builds the environment without a principal and credentials.
            setDirectoryAccessDN(null);
            setDirectoryAccessCredentials(null);
            setEntryCacheSize(defaultEntryCacheSize);
            setEntryCacheTTL(defaultEntryCacheTTL);
            setInitialContextFactory(initialFactory);
            setProxyExpirationInterval(defaultProxyExpirationInterval);
            setProxyRefreshInterval(defaultProxyRefreshInterval);
            setSearchBase(searchBase);
            setSearchScope("sub");
            setSearchResultsCacheSize(defaultSearchResultsCacheSize);
            setSearchResultsCacheTTL(defaultSearchResultsCacheTTL);
            setServiceName(serviceName);
            setServiceURL(providerURL);
            setTightlyCoupled(false);
            setTranslationTableName(tableName);
        } 
        catch (Exception exception)
        {
            // Checked exceptions from the setters and the domain lookup are wrapped, while a
            // FederationServicesException passes through unchanged. The same wrap-or-rethrow
            // pattern ends most methods below.
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }
    
    /**
     * Creates a new FederatedDirectoryService object.
     * <p>
     * This method creates a FederatedDirectoryService having the specified instance name.
     * <DL>
     *   <DT><b>InstanceName (serviceName)</b><DD>instanceName specifies an arbitrary name that uniquely identifies the
     *        service instance.
     * </DL>
     *
     *
     * Typically, the initial context factory is
     * <BR>
     * <DD><TT><B>com.sun.jndi.ldap.LdapCtxFactory</B></TT>
     * <BR>
     * See the constructor that takes five arguments if you need to specify a
     * different factory.
     *  
     * @param serviceName  The designated name for the service.
     * @return wt.federation.FederatedDirectoryService the newly
     *   instantiated FederatedDirectoryService
     */
    public static FederatedDirectoryService newFederatedDirectoryService(
            String serviceName) throws FederationServicesException
    {
        // Creates an instance holding only a service name; the URL, search base and table name
        // stay null until they are set.
        FederatedDirectoryService obj = new FederatedDirectoryService();
        obj.initialize(serviceName);
        return obj;
    }

    // With a null table name, getTranslationTable returns null, so getSupportedObjectClasses stays
    // empty until a name is set.
    protected void initialize(String serviceName)
            throws FederationServicesException
    {
        initialize(serviceName, (String) null, (String) null, (String) null,
                defaultInitialContextFactory);
    }

    /**
     * Creates a new unpopulated FederatedDirectoryService object. Before the new instance can be used, it must
     * be populated with configuration information. The instance name, provider URL, search base, and translation
     * table name are unspecified at this time.
     *
     * Typically, the initial context factory is
     * <BR>
     * <DD><TT><B>com.sun.jndi.ldap.LdapCtxFactory</B></TT>
     * <BR>
     * See the constructor that takes five arguments if you need to specify a
     * different factory.
     *  
     * @return wt.federation.FederatedDirectoryService
     *   the newly instantiated FederatedDirectoryService
     */

    public static FederatedDirectoryService newFederatedDirectoryService()
    throws FederationServicesException, WTException
    {
        // Uses the no-argument initialize, which leaves the name, URL, search base and table null
        // and takes every other setting from the static defaults.
        FederatedDirectoryService obj = new FederatedDirectoryService();
        obj.initialize();
        return obj;
    }

    // Returns the federated object for a DN. Inside the method server, _retrieveDirectoryObject
    // does the work directly; elsewhere the call is sent to the method server with this instance
    // as the target.
    public Object retrieveDirectoryObject(String dn)
            throws FederationServicesException, WTException
    {
        if (SERVER)
        {
            return _retrieveDirectoryObject(dn);
        }
        try
        {
            Object[] args;
            Class[] types;
            types = new Class[] { String.class };
            args = new Object[] { dn };
            // The remote call names this same public method. On the server SERVER is true, so the
            // call takes the local branch there instead of forwarding again.
            return (Object) RemoteMethodServer.getDefault().invoke(
                    "retrieveDirectoryObject", null, this, types, args);
        } 
        catch (InvocationTargetException ite)
        {
            // Failures raised on the server arrive wrapped in InvocationTargetException.
            // Federation and WT exceptions are rethrown as they are; anything else becomes a
            // WTException with the PERSISTENCE_ERROR message naming the method.
            Throwable throwable = ite.getTargetException();
            if (throwable instanceof FederationServicesException)
            {
                throw (FederationServicesException) throwable;
            }
            if (throwable instanceof WTException)
            {
                throw (WTException) throwable;
            }

            Object[] args = new Object[] { "retrieveDirectoryObject" };
            throw new WTException(throwable, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } 
        catch (RemoteException re)
        {
            // A transport failure is also reported as PERSISTENCE_ERROR, with the method name as
            // the message argument.
            Object[] args;
            args = new Object[] { "retrieveDirectoryObject" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
    }

    // Reads one entry by DN, preferring a live entry-cache record over a directory read. The cache
    // key is built the same way in the other lookups, so they all share records for the same
    // service URL and DN.
    protected Object _retrieveDirectoryObject(String dn)
        throws FederationServicesException, WTException
    {
        Object result = null;
        DirectoryInputStream dirIn = null;
        try
        {
            if (VERBOSE)
            {
                System.out
                        .println("FederatedDirectoryService.retrieveDirectoryObject: ("
                                + serviceName + ") dn=" + dn);
            }
            String providerURL = getServiceURL();
            String objectName = new StringBuffer().append(providerURL)
                            .append("/").append(dn).toString().toLowerCase();

            CachedDirectoryEntry cachedEntry;
            // The lock is held only for the lookup. The expiry test and the object build run
            // outside it, so another thread replacing the record meanwhile does not affect this
            // call.
            synchronized (entryCache)
            {
                cachedEntry = (CachedDirectoryEntry) entryCache
                        .get(objectName);
            }

            long now = System.currentTimeMillis();
            Hashtable attributes;

            // A record is used only while its expiration time is strictly later than now. A record
            // that has just reached its time counts as expired and causes a fresh read.
            if ((cachedEntry != null)
                    && (cachedEntry.getExpirationTime() > now))
            {
                // The cached path needs no directory connection, so the stream is built without a
                // DirContext and only turns the stored attributes into an object.
                dirIn = new DirectoryInputStream(this);
                result = dirIn.readDirectoryObject(dn,
                        cachedEntry.getAttributes());
                dirIn.close();
            } 
            else
            {                
                // The server part of the URL is everything up to the first slash after the scheme
                // separator. A URL without "://" is rejected before any connection is tried.
                int i = providerURL.indexOf("://");
                if (i == -1)
                {
                    Object[] args = {providerURL};
                    throw new FederationServicesException(null, 
                            "wt.federation.federationResource",
                            "1", args);  //invalid URL
                }
                int j = providerURL.indexOf('/', i + 3);
                String serviceURL;
                if (j == -1)
                {
                    serviceURL = providerURL;
                }
                else
                {
                    serviceURL = providerURL.substring(0, j);
                }

                // The context comes from the method-context cache, so several reads during one
                // method-server call share a connection. This local variable shadows the
                // directoryContext field.
                DirContext directoryContext = getInitialDirContext(serviceURL);
                dirIn = new DirectoryInputStream(directoryContext, this);
                attributes = dirIn.readDirectoryEntry(dn);
                // The fresh attributes are cached before the object is built, so they are kept
                // even if building the object fails.
                updateEntryCache(objectName, attributes);
                result = dirIn.readDirectoryObject(dn, attributes);
            }
            return result;
        }
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        } 
        finally
        {
            // Closing problems are only printed, so they never replace the returned result or the
            // exception already being thrown.
            try
            {
                if (dirIn != null)
                {
                    dirIn.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    // Re-reads the directory entry behind an existing federated object and merges it into that
    // object. Like the other public operations, it runs in the method server and forwards there
    // when called elsewhere.
    public void refreshDirectoryObject(Federated object)
            throws FederationServicesException, WTException
    {

        if (SERVER)
        {
            _refreshDirectoryObject(object);
        } 
        else
        {
            try
            {
                Object[] args;
                Class[] types;
                types = new Class[] { Federated.class };
                args = new Object[] { object };
                RemoteMethodServer.getDefault().invoke(
                        "refreshDirectoryObject", null, this, types, args);
            } 
            catch (InvocationTargetException ite)
            {
                Throwable throwable = ite.getTargetException();
                if (throwable instanceof FederationServicesException)
                {
                    throw (FederationServicesException) throwable;
                }
                if (throwable instanceof WTException)
                {
                    throw (WTException) throwable;
                }

                Object[] args = new Object[] { "refreshDirectoryObject" };
                throw new WTException(throwable, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            } 
            catch (RemoteException re)
            {
                Object[] args;
                args = new Object[] { "refreshDirectoryObject" };
                throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }

    // Server-side refresh. It always reads from the directory and never uses a cached record.
    protected void _refreshDirectoryObject(Federated object)
            throws FederationServicesException, WTException
    {

        Object result = null;
        DirectoryInputStream dirIn = null;
        try
        {
            // The object's source id serves as its DN.
            String dn = object.getSourceObjectId();
            if (VERBOSE)
            {
                System.out
                        .println("FederatedDirectoryService.refreshDirectoryObject: ("
                                + serviceName + ") dn=" + dn);
            }
            String providerURL = getServiceURL();
            String objectName = new StringBuffer().append(providerURL)
                            .append("/").append(dn).toString().toLowerCase();

            // The old record is dropped first, so even if the read below fails, later lookups of
            // this DN are not served the old attributes.
            synchronized (entryCache)
            {
                entryCache.remove(objectName);
            }

            Hashtable attributes;

            int i = providerURL.indexOf("://");
            if (i == -1)
            {
                Object[] args = {providerURL};
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL, args);  //invalid URL
            }
            int j = providerURL.indexOf('/', i + 3);
            String serviceURL;
            if (j == -1)
            {
                serviceURL = providerURL;
            }
            else
            {
                serviceURL = providerURL.substring(0, j);
            }

            DirContext initialDirContext = getInitialDirContext(serviceURL);
            // Unlike the retrieve path, this stream is given the caller's object as a third
            // argument.
            dirIn = new DirectoryInputStream(initialDirContext, this,
                    (Persistable) object);
            attributes = dirIn.readDirectoryEntry(dn);
            updateEntryCache(objectName, attributes);
            result = (Federated) dirIn.readDirectoryObject(dn, attributes);
            // Both objects are cast to Externalizable. A federated class that does not implement
            // it fails here with a ClassCastException, which is wrapped and thrown.
            FederationHelper.service.syncObjects((Externalizable) result,
                    (Externalizable) object);
        }
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        } 
        finally
        {
            try
            {
                if (dirIn != null)
                {
                    dirIn.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    // Runs the search registered under an action name, using the given argument table. Forwards to
    // the method server when not already there.
    public QueryResult findDirectoryObjects(String actionname, Hashtable args)
            throws FederationServicesException, WTException
    {

        if (SERVER)
        {
            return _findDirectoryObjects(actionname, args);
        } 
        else
        {
            try
            {
                Object[] args_;
                Class[] types;
                types = new Class[] { String.class, Hashtable.class };
                args_ = new Object[] { actionname, args };
                return (QueryResult) RemoteMethodServer.getDefault()
                        .invoke("findDirectoryObjects", null, this, types,
                                args_);
            } 
            catch (InvocationTargetException ite)
            {
                Throwable throwable = ite.getTargetException();
                if (throwable instanceof FederationServicesException)
                {
                    throw (FederationServicesException) throwable;
                }
                if (throwable instanceof WTException)
                {
                    throw (WTException) throwable;
                }

                Object[] args_ = new Object[] { "findDirectoryObjects" };
                throw new WTException(throwable, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args_);
            } 
            catch (RemoteException re)
            {
                Object[] args_;
                args_ = new Object[] { "findDirectoryObjects" };
                throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args_);
            }
        }
    }

    // FederationHelper.getActionURL turns the action name and arguments into a concrete URL, which
    // is then run through the URL-based search.
    protected QueryResult _findDirectoryObjects(String actionName, Hashtable args)
            throws FederationServicesException, WTException
    {

        try
        {
            if (VERBOSE)
            {
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.findDirectoryObjects: (")
                                .append(serviceName)
                                .append(") filter name=\"")
                                .append(actionName).append("\", args=")
                                .append(args).toString());
            }
            String actionURL = getActionURL(actionName, args);
            // A null URL means this action has no usable template; the error names both the action
            // and the service.
            if (actionURL == null)
            {
                Object[] args_ = {actionName, serviceName};
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.ACTION_NOT_SUPPORTED, args_); //actionName not supported
            }

            return _findDirectoryObjects(actionURL);
        }
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    // Public URL-based search. The URL must follow the provider/searchBase?attributes?scope?filter
    // form that searchDirectory parses.
    public QueryResult findDirectoryObjects(String providerURL)
            throws FederationServicesException, WTException
    {

        if (SERVER)
        {
            return _findDirectoryObjects(providerURL);
        } 
        else
        {
            try
            {
                Object[] args;
                Class[] types;
                types = new Class[] { String.class };
                args = new Object[] { providerURL };
                return (QueryResult) RemoteMethodServer.getDefault()
                        .invoke("findDirectoryObjects", null, this, types,
                                args);
            } 
            catch (InvocationTargetException ite)
            {
                Throwable throwable = ite.getTargetException();
                if (throwable instanceof FederationServicesException)
                {
                    throw (FederationServicesException) throwable;
                }
                if (throwable instanceof WTException)
                {
                    throw (WTException) throwable;
                }

                Object[] args = new Object[] { "findDirectoryObjects" };
                throw new WTException(throwable, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            } 
            catch (RemoteException re)
            {
                Object[] args;
                args = new Object[] { "findDirectoryObjects" };
                throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }

    // Runs the search, then builds one federated object per result. A live cached record supplies
    // the attributes where one exists; otherwise the search result's attributes are used and
    // cached.
    protected QueryResult _findDirectoryObjects(String providerURL)
        throws FederationServicesException, WTException
    {

        DirectoryInputStream dirIn = null;
        try
        {
            if (VERBOSE)
            {
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.findDirectoryObjects: (")
                                .append(serviceName).append(") url=\"")
                                .append(providerURL).append("\"")
                                .toString());
            }

            // searchDirectory sets baseOfSearch, and directoryContext when it contacts the
            // directory; the loop below uses both.
            Enumeration enumeration = searchDirectory(providerURL);
            if (enumeration == null)
            {
                // A null enumeration gives a null QueryResult rather than an empty one; navigate
                // tests for both.
                return null;
            }
            ObjectVector result = new ObjectVector();
            String objectName;
            SearchResult searchResult;
            String dn;
            Attributes attrs;
            NamingEnumeration ne;
            Attribute attr;
            String attrName;
            Vector attrValues;
            NamingEnumeration ne2;
            long now = System.currentTimeMillis();

            while (enumeration.hasMoreElements())
            {
                searchResult = (SearchResult) enumeration.nextElement();
                String name = searchResult.getName();
                // Search result names are relative to the search base. Example: name cn=bob with
                // base o=acme gives dn cn=bob,o=acme; an empty name stands for the base entry
                // itself.
                if (name.length() > 0)
                {
                    dn = name + "," + baseOfSearch;
                } 
                else
                {
                    dn = baseOfSearch;
                }

                if (VERBOSE)
                    System.out
                            .println(new StringBuffer()
                                    .append("FederatedDirectoryService.findDirectoryObjects: (")
                                    .append(serviceName)
                                    .append(") get attributes of ")
                                    .append(dn).toString());

                CachedDirectoryEntry cachedEntry;
                // The key uses this service's configured URL rather than the search URL, so
                // records written here are found by retrieveDirectoryObject for the same DN.
                objectName = new StringBuffer().append(getServiceURL())
                        .append("/").append(dn).toString().toLowerCase();
                synchronized (entryCache)
                {
                    cachedEntry = (CachedDirectoryEntry) entryCache
                            .get(objectName);
                }
                Hashtable attributes;
                // A live cached record takes precedence over the attributes the search returned,
                // so results can show the cached copy until its TTL runs out.
                if ((cachedEntry != null)
                        && (cachedEntry.getExpirationTime() > now))
                {
                    attributes = cachedEntry.getAttributes();
                } 
                else
                {
                    attributes = new Hashtable();                    
                    attrs = searchResult.getAttributes();
                    // An entry returned without an attribute set is skipped and adds nothing to
                    // the result.
                    if (attrs == null)
                    {
                        continue;
                    }
                    ne = attrs.getAll();
                    // Each attribute becomes a Vector of all its values under its lowercased id.
                    // The cache stores the same shape, and readDirectoryObject receives it.
                    while (ne.hasMore())
                    {
                        attr = (Attribute) ne.next();
                        attrName = attr.getID();
                        ne2 = attr.getAll();
                        attrValues = new Vector();
                        while (ne2.hasMore())
                        {
                            attrValues.addElement(ne2.next());
                        }
                        attributes.put(attrName.toLowerCase(), attrValues);
                    }
                    updateEntryCache(objectName, attributes);
                }
                // A new stream is made for each entry, using the context left by searchDirectory.
                dirIn = new DirectoryInputStream(directoryContext, this);
                result.addElement(dirIn.readDirectoryObject(dn, attributes));
            }
            // Objects appear in the order in which the directory returned the entries.
            return new QueryResult(result);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
        finally
        {
            try
            {
                if (dirIn != null)
                {
                    dirIn.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    // Finds the translation table by name in the persistence layer the first time it is needed and
    // keeps it for this instance.
    public DirectoryTranslationTable getTranslationTable()
        throws FederationServicesException
    {

        try
        {
            // No table name means no translation table; getSupportedObjectClasses then reports no
            // classes.
            if (translationTableName == null)
            {
                return null;
            }
            if (translationTable != null)
            {
                return translationTable;
            }
            QuerySpec query = new QuerySpec(DirectoryTranslationTable.class);
            query
                    .appendWhere(new SearchCondition(
                            DirectoryTranslationTable.class, "tableName", "=",
                            translationTableName));
            // If several tables share the name, the first row returned is used.
            QueryResult queryResult = PersistenceHelper.manager.find(query);
            if (!queryResult.hasMoreElements())
            {
                // A missing table is not remembered, so each call repeats the query until a table
                // exists.
                return null;
            }
            return translationTable = (DirectoryTranslationTable) queryResult
                    .nextElement();
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    // Returns the attribute Hashtable for a DN, the same table the entry cache holds for it.
    // Forwards to the method server when not already there.
    public Hashtable retrieveDirectoryAttributes(String dn)
            throws FederationServicesException, WTException
    {

        if (SERVER)
        {
            return _retrieveDirectoryAttributes(dn);
        } 
        else
        {
            try
            {
                Object[] args;
                Class[] types;
                types = new Class[] { String.class };
                args = new Object[] { dn };
                return (Hashtable) RemoteMethodServer.getDefault().invoke(
                        "retrieveDirectoryAttributes", null, this, types, args);
            } 
            catch (InvocationTargetException ite)
            {
                Throwable throwable = ite.getTargetException();
                if (throwable instanceof FederationServicesException)
                {
                    throw (FederationServicesException) throwable;
                }
                if (throwable instanceof WTException)
                {
                    throw (WTException) throwable;
                }

                Object[] args = new Object[] { "retrieveDirectoryAttributes" };
                throw new WTException(throwable, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            } 
            catch (RemoteException re)
            {
                Object[] args;
                args = new Object[] { "retrieveDirectoryAttributes" };
                throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }

    // Follows the same cache-then-directory sequence as _retrieveDirectoryObject, but stops after
    // the attributes and builds no object.
    protected Hashtable _retrieveDirectoryAttributes(String dn)
        throws FederationServicesException, WTException
    {

        Object result = null;
        DirectoryInputStream dirIn = null;
        try
        {
            if (VERBOSE)
            {
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.retrieveDirectoryAttributes: (")
                                .append(serviceName).append(") dn=")
                                .append(dn).toString());
            }
            String providerURL = getServiceURL();
            String objectName = new StringBuffer().append(providerURL)
                            .append("/").append(dn).toString().toLowerCase();

            CachedDirectoryEntry cachedEntry;
            synchronized (entryCache)
            {
                cachedEntry = (CachedDirectoryEntry) entryCache
                        .get(objectName);
            }

            long now = System.currentTimeMillis();
            Hashtable attributes;

            if ((cachedEntry != null)
                    && (cachedEntry.getExpirationTime() > now))
            {
                // A live record answers the call without a directory connection; no stream is
                // opened, so the finally block has nothing to close.
                return cachedEntry.getAttributes();
            } 
            else
            {
                int i = providerURL.indexOf("://");
                if (i == -1)
                {
                    throw new FederationServicesException(null, 
                            "wt.federation.federationResource",
                            "1",
                            new Object[] { providerURL }); //not a valid URL
                }
                int j = providerURL.indexOf('/', i + 3);
                String serviceURL;
                if (j == -1)
                {
                    serviceURL = providerURL;
                } 
                else
                {
                    serviceURL = providerURL.substring(0, j);
                }

                DirContext directoryContext = getInitialDirContext(serviceURL);
                dirIn = new DirectoryInputStream(directoryContext, this);
                attributes = dirIn.readDirectoryEntry(dn);
                updateEntryCache(objectName, attributes);
                return attributes;
            }
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        } 
        finally
        {
            try
            {
                if (dirIn != null)
                {
                    dirIn.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    // Convenience form that puts a single DN into an argument table under sourceObjectId before
    // resolving the action URL.
    public String getActionURL(String actionName, String dn)
        throws FederationServicesException
    {

        Hashtable args = new Hashtable();
        args.put("sourceObjectId", dn);
        return FederationHelper.getActionURL(this, actionName, args);
    }

    public String getActionURL(String actionName, Hashtable args)
        throws FederationServicesException
    {

        return FederationHelper.getActionURL(this, actionName, args);
    }

    // Returns the stored template as is, or null when the action is unknown or there is no action
    // table.
    public String getActionURLTemplate(String actionName)
    {
        return actionTable != null ? (String) actionTable.get(actionName)
                : null;
    }

    // Adds or replaces a template. getSupportedLinkClasses lists link classes from these keys, but
    // answers already memoized by isNavigationSupported do not change.
    public void setActionURLTemplate(String actionName, String actionURL)
    {
        actionTable.put(actionName, actionURL);
    }

    // These FederatedService entry points delegate to the directory-specific methods and turn any
    // WTException into a FederationServicesException.
    public Object retrieveObject(String id)
        throws FederationServicesException
    {
        try
        {
            return retrieveDirectoryObject(id);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    public Hashtable retrieveAttributes(String id)
            throws FederationServicesException
    {
        try
        {
            return retrieveDirectoryAttributes(id);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }    

    public void refreshObject(Federated object)
            throws FederationServicesException
    {
        try
        {
            refreshDirectoryObject(object);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    // Creation does not apply to this service. Every call fails with OPERATION_NOT_APPLICABLE,
    // naming the service and the method; updateObject and deleteObject below behave the same way.
    public Object createObject(Class objectClass, String id, Hashtable obj)
            throws FederationServicesException
    {
        Object[] args = {serviceName, "createObject"};
        throw new FederationServicesException(null, 
                "wt.federation.federationResource",
                federationResource.OPERATION_NOT_APPLICABLE, args); // not applicable for servicename and methodname
    }

    public void updateObject(String id, Hashtable obj, Vector attributesToReset)
            throws FederationServicesException
    {
        Object[] args = {serviceName, "updateObject"};
        throw new FederationServicesException(null, 
                "wt.federation.federationResource",
                federationResource.OPERATION_NOT_APPLICABLE, args); // not applicable for servicename and methodname
    }

    public void deleteObject(String id) throws FederationServicesException
    {
        Object[] args = {serviceName, "deleteObject"};
        throw new FederationServicesException(null, 
                "wt.federation.federationResource",
                federationResource.OPERATION_NOT_APPLICABLE, args); // not applicable for servicename and methodname
    }

    // Translates a query specification into a directory filter and runs it as the action
    // com.ptc.findObjects, using this service's search base and scope.
    public QueryResult findObjects(QuerySpec querySpec)
            throws FederationServicesException
    {
        try
        {
            QueryResult qr = new QueryResult();

            // Null input and a spec the translator turns into a null filter both give an empty
            // result rather than an error.
            if (querySpec == null)
            {
                return qr;
            }

            if (querySpecTranslator == null)
            {
                querySpecTranslator = new DirectoryQuerySpecTranslator(this);
            }

            String filter = querySpecTranslator
                    .translateQuerySpec(querySpec);
            if (filter == null)
            {
                return qr;
            }

            Hashtable args = new Hashtable();
            // Each value is URL-encoded because it goes into an action URL that searchDirectory
            // later decodes part by part.
            args.put("searchBase", WTURLEncoder.encode(getSearchBase()));
            args.put("searchScope", WTURLEncoder.encode(getSearchScope()));
            args.put("filter", WTURLEncoder.encode(filter));
            return findDirectoryObjects("com.ptc.findObjects", args);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    // Finds links between two given federated objects. It navigates from toObject along diRole and
    // keeps one link for each related entry whose source id equals fromObject's; both objects must
    // belong to this service and have class filters, or the result is empty.
    public QueryResult findObjects(Class linkClass,
            Persistable fromObject, String diRole, Persistable toObject)
            throws FederationServicesException
    {
        try
        {
            QueryResult result = new QueryResult();

            // A non-federated endpoint or an unsupported link class returns an empty result at
            // once.
            if ((!isNavigationSupported(linkClass))
                    || ((fromObject instanceof Federated) == false)
                    || ((toObject instanceof Federated) == false))
            {
                return result;
            }

            DirectoryTranslationTable translationTable = getTranslationTable();

            String fromObjectClassname;
            String toObjectClassname;

            fromObjectClassname = translationTable
                    .getClassFilter(fromObject.getClass());
            toObjectClassname = translationTable.getClassFilter(toObject
                    .getClass());
            if ((fromObjectClassname == null) || (toObjectClassname == null))
            {
                return result;
            }

            String objectClassname = getClass().getName();
            ServiceIdentifier fromObjectServiceID = ((Federated) fromObject)
                    .getServiceId();
            ServiceIdentifier toObjectServiceID = ((Federated) toObject)
                    .getServiceId();

            // Both objects must carry a service id naming this class and this service name, so
            // objects from another service instance are never matched.
            if ((fromObjectServiceID == null)
                    || (!objectClassname.equals(fromObjectServiceID
                            .getClassName()))
                    || (!serviceName.equals(fromObjectServiceID
                            .getServiceName()))
                    || (toObjectServiceID == null)
                    || (!objectClassname.equals(toObjectServiceID
                            .getClassName()))
                    || (!serviceName.equals(toObjectServiceID
                            .getServiceName())))
            {
                return result;
            }

            // Raw navigation returns the related objects themselves, not links, so they can be
            // compared by source id below.
            QueryResult qr = navigate(toObject, diRole, linkClass, true);

            // A null or empty navigation result is returned unchanged.
            if ((qr == null) || (qr.hasMoreElements() == false))
            {
                return qr;
            }
            ObjectVector tempObjectVector = new ObjectVector();
            Object obj;
            while (qr.hasMoreElements())
            {
                obj = qr.nextElement();
                if ((obj instanceof Federated)
                        && ((Federated) obj).getSourceObjectId().equals(
                                ((Federated) fromObject).getSourceObjectId()))
                {
                    // The link is built from the two objects the caller passed, not the navigated
                    // one, so a repeated entry in the navigation result gives a repeated link.
                    tempObjectVector.addElement(createLinkObject(linkClass,
                            fromObject, diRole, toObject));
                }
            }
            return new QueryResult(tempObjectVector);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    // Finds the objects related to one federated object through a link class and role. It returns
    // those objects when rawResult is true and links built from them otherwise; the role names the
    // side of the link that the found objects take.
    public QueryResult navigate(Persistable object, String role, Class linkClass,
            boolean rawResult) throws FederationServicesException
    {
        try
        {
            QueryResult result = new QueryResult();

            if ((!isNavigationSupported(linkClass))
                    || ((object instanceof Federated) == false))
            {
                if (VERBOSE)
                {
                    System.out
                            .println(new StringBuffer()
                                    .append("FederatedDirectoryService.navigate: ")
                                    .append(serviceName)
                                    .append(" does not support navigation for ")
                                    .append(linkClass).append(" and ")
                                    .append(object.getClass()).toString());
                }
                return result;
            }

            DirectoryTranslationTable translationTable = getTranslationTable();

            // Class filters must exist both for the starting object's class and for the class on
            // the other side of the link; a missing filter ends the call with an empty result.
            String objectClassname = translationTable.getClassFilter(object
                    .getClass());
            if (objectClassname == null)
            {
                if (VERBOSE)
                {
                    System.out
                            .println(new StringBuffer()
                                    .append("FederatedDirectoryService.navigate: ")
                                    .append(serviceName)
                                    .append(" has no search filter for ")
                                    .append(object.getClass()).toString());
                }
                return result;
            }
            LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
            String otherLinksideClassname;
            Class otherSideClass;

            // The class sought is the valid class of the given role, so role A selects the role A
            // class.
            if (linkInfo.isRoleA(role))
            {
                otherSideClass = linkInfo.getRoleA().getValidClass();
            } 
            else
            {
                otherSideClass = linkInfo.getRoleB().getValidClass();
            }

            otherLinksideClassname = translationTable
                    .getClassFilter(otherSideClass);
            if (otherLinksideClassname == null)
            {
                if (VERBOSE)
                {
                    System.out
                            .println(new StringBuffer()
                                    .append("FederatedDirectoryService.navigate: ")
                                    .append(serviceName)
                                    .append(" has no search filter for ")
                                    .append(otherSideClass).toString());
                }
                return result;
            }

            String objectClassName = getClass().getName();
            ServiceIdentifier objectServiceID = ((Federated) object)
                    .getServiceId();

            // The object must come from this same service, checked by both class name and service
            // name.
            if ((objectServiceID == null)
                    || (!objectClassName.equals(objectServiceID
                            .getClassName()))
                    || (!serviceName.equals(objectServiceID.getServiceName())))
            {
                if (VERBOSE)
                    System.out
                            .println(new StringBuffer()
                                    .append("FederatedDirectoryService.navigate: serviceId mismatch: ")
                                    .append(objectServiceID == null ? null : objectServiceID.getClassName())
                                    .append(" vs ").append(objectClassName)
                                    .append(", ").append(
                                            objectServiceID == null ? null : objectServiceID.getServiceName())
                                    .append(" vs ").append(serviceName)
                                    .toString());
                return result;
            }

            // These encoded values are the arguments that FederationHelper.getActionURL can place
            // into the template.
            Hashtable args = new Hashtable();
            args.put("searchBase", WTURLEncoder.encode(getSearchBase()));
            args.put("searchScope", WTURLEncoder.encode(getSearchScope()));
            args.put("sourceObjectFilter", WTURLEncoder
                    .encode(objectClassname));
            args.put("sourceObjectId", WTURLEncoder
                    .encode(((Federated) object).getSourceObjectId()));
            args.put("otherSideFilter", WTURLEncoder
                    .encode(otherLinksideClassname));
            String url;

            // Action names follow com.ptc.findAssociationsByClass:linkClass:objectClass:role, the
            // form that getSupportedLinkClasses splits. Example: link pkg.Link, object class
            // pkg.Part and role roleA give
            // com.ptc.findAssociationsByClass:pkg.Link:pkg.Part:roleA.
            String actionName = new StringBuffer()
                    .append("com.ptc.findAssociationsByClass:").append(
                            linkClass.getName()).append(":").append(
                            object.getClass().getName()).append(":").append(
                            role).toString();
            url = getActionURL(actionName, args);
            if (url == null)
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.ACTION_NOT_SUPPORTED,
                        new Object[] { actionName,
                                this.serviceName }); //actionName not supported
            }

            // A URL without a search scope has the form provider/dn?attributeNames;
            // the named attributes of that entry hold the DNs of the related entries.
            String localURL = substituteTableValues(url, (Hashtable)translationTable.getClassTable(object.getClass()));
            QueryResult queryResult = null;
            // Only the three scope markers select a full search. Any other URL is handled in the
            // attribute form, which needs a slash after the host and exactly one question mark
            // after the DN.
            if ((localURL.indexOf("?sub?") == -1)
                    && (localURL.indexOf("?one?") == -1)
                    && (localURL.indexOf("?base?") == -1))
            {
                int i = localURL.indexOf("://");
                if (i == -1)
                {
                    throw new FederationServicesException(null, 
                            "wt.federation.federationResource",
                            federationResource.INVALID_URL,
                            new Object[] { localURL }); //not a valid URL
                }
                int j = localURL.indexOf('/', i + 3);
                if (j == -1)
                {
                    throw new FederationServicesException(null, 
                            "wt.federation.federationResource",
                            federationResource.INVALID_URL,
                            new Object[] { localURL }); //not a valid URL
                }

                int k = localURL.indexOf('?', j + 1);
                if ((k == -1) || (localURL.indexOf('?', k + 1) != -1))
                {
                    throw new FederationServicesException(null, 
                            "wt.federation.federationResource",
                            federationResource.INVALID_URL, new Object[] { localURL }); //not valid URL

                }
                
                String dn = WTURLEncoder.decode(localURL.substring(j + 1, k));
                String attributeNames = WTURLEncoder.decode(localURL.substring(k + 1));
                if (VERBOSE)
                {
                    System.out.println(new StringBuffer().append("FederatedDirectoryService.navigate:       dn=").append(dn).toString());
                    System.out.println(new StringBuffer().append("FederatedDirectoryService.navigate:   attributeNames=").append(attributeNames).toString());
                }

                Hashtable hashtable = retrieveDirectoryAttributes(dn);
                // Attribute names may be separated by commas, spaces or both, and are lowercased
                // before each lookup.
                StringTokenizer stringtokenizer = new StringTokenizer(attributeNames, ", ");
                ObjectVector objectvector = new ObjectVector();
                String attrName;
                Vector values;
                int l;
                Object value;
                
                while (stringtokenizer.hasMoreTokens()) 
                {
                    attrName = ((String)stringtokenizer.nextToken()).toLowerCase();
                    values = (Vector)hashtable.get(attrName);
                    if (values == null)
                    {
                        if (VERBOSE)
                        {
                            System.out.println(new StringBuffer().append("FederatedDirectoryService.navigate: ").append(serviceName).append(" can not find attribute named \"").append(attrName).append("\" in ").append(dn).toString());
                        }
                        continue;
                    }
                    l = values.size();
                    for (int m = 0; m < l ; m++)
                    {
                        // Each value is taken as a DN and resolved through
                        // retrieveDirectoryObject, so related entries also go through the entry
                        // cache; null results are skipped.
                        value = retrieveDirectoryObject((String)values.elementAt(m));
                        if (value != null)
                        {
                            objectvector.addElement(value);
                        }
                    }
                }
                queryResult = new QueryResult(objectvector);
            }
            else
            {
                // Search-form URLs go through the public findDirectoryObjects, which forwards to
                // the method server when not already there.
                queryResult = findDirectoryObjects(localURL);
            }

            if ((rawResult) || (queryResult == null)
                    || (queryResult.hasMoreElements() == false))
            {
                return queryResult;
            }

            ObjectVector tempObjectVector = new ObjectVector();
            while (queryResult.hasMoreElements())
            {
                // createLinkObject puts each found object in the given role and the starting
                // object in the other role.
                tempObjectVector.addElement(createLinkObject(linkClass,
                        (Persistable) queryResult.nextElement(), role, object));
            }
            return new QueryResult(tempObjectVector);
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    public QueryResult navigate(Persistable object,
                                             String role,
                                             QuerySpec translatedQuerySpec,
                                             boolean rawResult)
                                      throws FederationServicesException
    {// navigation by query spec is not supported here; always empty
        return new QueryResult();
    }

    // Without a translation table the result is an empty enumeration; otherwise it is the table's
    // defined Java classes.
    public Enumeration getSupportedObjectClasses()
            throws FederationServicesException
    {
        DirectoryTranslationTable translationTable = getTranslationTable();
        if (translationTable == null)
        {
            return new Vector().elements();
        } 
        else
        {
            return translationTable.getDefinedJavaClasses();
        }
    }

    // Lists link classes from the action table keys. Example:
    // com.ptc.findAssociationsByClass:pkg.Link:pkg.Part:roleA yields pkg.Link, and a key with no
    // colon after the link class yields the whole remainder. Keys with other prefixes are ignored,
    // and a link class appears once for each matching key.
    public Enumeration getSupportedLinkClasses()
            throws FederationServicesException
    {
        Vector linkClasses = new Vector();
        if (actionTable == null)
        {
            return linkClasses.elements();
        }
        Enumeration enumeration = actionTable.keys();
        String actionName;
        String temp = "com.ptc.findAssociationsByClass:";
        int tempLen = temp.length();
        int i;
        while (enumeration.hasMoreElements())
        {
            actionName = (String) enumeration.nextElement();
            // we are interested only in actions with com.ptc.findAssociationsByClass:
            if (actionName.startsWith(temp))
            {
                i = actionName.indexOf(':', tempLen);
                if (i == -1)
                {
                    linkClasses.addElement(actionName.substring(tempLen));
                } 
                else
                {
                    linkClasses.addElement(actionName
                            .substring(tempLen, i));
                }
            }
        }
        return linkClasses.elements();
    }

    // Tells whether objectClass is one of the translation table's defined classes. Matching uses
    // exact Class equality, so subclasses do not match, and the answer is memoized.
    public boolean isQuerySupported(Class objectClass)
            throws FederationServicesException
    {
        Boolean value = (Boolean) queriesSupported.get(objectClass);
        if (value != null)
        {
            return value.booleanValue();
        }
        boolean result = false;
        Class tempClass;
        Enumeration supportedClasses = getSupportedObjectClasses();
        while (supportedClasses.hasMoreElements())
        {
            tempClass = (Class) supportedClasses.nextElement();
            if (objectClass.equals(tempClass))
            {
                result = true;
                break;
            }
        }
        // A false answer is memoized too, so a class that later becomes supported stays
        // unsupported for this instance.
        queriesSupported.put(objectClass, new Boolean(result));
        return result;
    }

    // Tells whether any findAssociationsByClass action names this link class. Names are compared
    // case-insensitively, and the answer is memoized per Class.
    public boolean isNavigationSupported(Class linkClass)
            throws FederationServicesException
    {
        Boolean value = (Boolean) navigationSupported.get(linkClass);
        if (value != null)
        {
            return value.booleanValue();
        }
        boolean result = false;
        String linkClassName;
        Enumeration supportedClasses = getSupportedLinkClasses();
        while (supportedClasses.hasMoreElements())
        {
            linkClassName = (String) supportedClasses.nextElement();

            if (linkClass.getName().toLowerCase().equals(linkClassName.toLowerCase()))
            {
                result = true;
                break;
            }
        }
        navigationSupported.put(linkClass, new Boolean(result));
        return result;
    }

    // Empties both static caches, which drops records for every instance, not only this one. The
    // memo tables, the translation table and open contexts are left alone.
    public void purgeCaches() throws FederationServicesException
    {
        synchronized (entryCache)
        {
            for (Enumeration e1 = entryCache.keys(); e1.hasMoreElements();)
            {
                entryCache.remove((String) e1.nextElement());
            }
        }
        synchronized (searchResultsCache)
        {
            for (Enumeration e2 = searchResultsCache.keys(); e2.hasMoreElements();)
            {
                searchResultsCache.remove((String) e2.nextElement());
            }
        }
    }

    // Restores the persisted fields from a stream. They are read in this fixed order with these
    // primitive types, so the stream must have been written the same way; when flag is false the
    // superclass state is read first.
    boolean readVersion_7204037224265375139L(ObjectInput input,
                                                             long classVersion,
                                                             boolean flag)
                                                      throws IOException,
                                                             ClassNotFoundException
    {
        if (!flag) {
            super_readExternal_FederatedDirectoryService(input);
        }
        actionTable = (Hashtable)input.readObject();
        directoryAccessCredentials = input.readObject();
        directoryAccessDN = (String)input.readObject();
        entryCacheSize = input.readInt();
        entryCacheTTL = input.readLong();
        initialContextFactory = (String)input.readObject();
        proxyExpirationInterval = input.readLong();
        proxyRefreshInterval = input.readLong();
        searchBase = (String)input.readObject();
        searchResultsCacheSize = input.readInt();
        searchResultsCacheTTL = input.readLong();
        searchScope = (String)input.readObject();
        serviceName = (String)input.readObject();
        serviceURL = (String)input.readObject();
        tightlyCoupled = input.readBoolean();
        translationTableName = (String)input.readObject();
        return true;
    }

    // No-argument initialize used by the empty factory. Every string property starts null, and the
    // context factory takes its default.
    protected void initialize()
            throws FederationServicesException
    {
        initialize((String) null, (String) null, (String) null, (String) null,
                defaultInitialContextFactory);
    }

    /**
     * Executes a search of the directory service represented by this instance.
     * The URL has the form provider/searchBase?attributes?scope?filter.
     *
     * @param url
     * @throws FederationServicesException
     * @return java.util.Enumeration 
     */
    public Enumeration searchDirectory(String url)
            throws FederationServicesException
    {
        if (VERBOSE)
        {
            System.out
                    .println(new StringBuffer()
                            .append("FederatedDirectoryService.searchDirectory: (")
                            .append(serviceName).append(") URL=").append(url)
                            .toString());
        }
        try
        {
            // Outside the method server the search is forwarded there by name, and the enumeration
            // comes back from that call; the code after this block does the actual search.
            if (!SERVER)
            {
                try
                {
                    Class[] types = new Class[1];
                    types[0] = String.class;
                    Object[] args = new Object[1];
                    args[0] = url;
                    return (Enumeration) RemoteMethodServer.getDefault()
                                    .invoke("searchDirectory", null, this,
                                            types, args);
                }
                catch (InvocationTargetException ite)
                {
                    Throwable throwable = ite.getTargetException();
                    if (throwable instanceof FederationServicesException)
                    {
                        throw (FederationServicesException)throwable;
                    }
                    if (throwable instanceof WTException)
                    {
                        throw (WTException)throwable;
                    }
                    Object[] args = new Object[1];
                    args[0] = "searchDirectory";
                    throw new WTException(throwable, "wt.fc.fcResource", fcResource.PERSISTENCE_ERROR,
                                          args);
                }
                catch (RemoteException re)
                {
                    Object[] args = new Object[1];
                    args[0] = "searchDirectory";
                    throw new WTException(re, "wt.fc.fcResource",
                                          fcResource.PERSISTENCE_ERROR, args);
                }
            }
            CachedSearchResults cachedSearchResults;
            synchronized (searchResultsCache)
            {
                cachedSearchResults = (CachedSearchResults)searchResultsCache.get(url);
            }

            // A cached result set is handed back without going to the server. On a cache hit
            // baseOfSearch is taken again from the url, which was validated when it was cached.
            if ((cachedSearchResults != null)
                && (cachedSearchResults.getExpirationTime() > System
                    .currentTimeMillis()))
            {
                int b = url.indexOf('/', url.indexOf("://") + 3) + 1;
                baseOfSearch = WTURLEncoder.decode(url.substring(b, url.indexOf('?', b)));
                return cachedSearchResults.getSearchResults().elements();
            }
            
            // Parsing finds i at "://", j at the slash after the host, and k, l and m at the first
            // three question marks; n is at an optional fourth one or at the end. Each of j, k, l
            // and m must have at least one character after it, or the URL is invalid.
            int endUrl = url.length();
            int i = url.indexOf("://");
            if (i == -1)
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL,
                        new Object[] { url }); //invalid URL
            }
            int j = url.indexOf('/', i + 3);
            if ((j == -1) || (j + 1 >= endUrl))
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL,
                        new Object[] { url }); //invalid URL
            }
            int k = url.indexOf('?', j + 1);
            if ((k == -1) || (k + 1 >= endUrl))
            {
                throw new FederationServicesException(null,
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL,
                        new Object[] { url }); //invalid URL
            }
            int l = url.indexOf('?', k + 1);
            if ((l == -1) || (l + 1 >= endUrl))
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL,
                        new Object[] { url }); //invalid URL
            }
            int m = url.indexOf('?', l + 1);
            if ((m == -1) || (m + 1 >= endUrl))
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL,
                        new Object[] { url }); //invalid URL
            }
            int n = url.indexOf('?', m + 1);
            if (n == -1)
                n = endUrl;

            String providerURL = url.substring(0, j);
            providerURL = WTURLEncoder.decode(providerURL);
            baseOfSearch = url.substring(j + 1, k);
            baseOfSearch = WTURLEncoder.decode(baseOfSearch);
            String searchScope = url.substring(l + 1, m);
            searchScope = WTURLEncoder.decode(searchScope);
            String filter = url.substring(m + 1, n);
            filter = WTURLEncoder.decode(filter);

            if (VERBOSE)
            {
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.searchDirectory:       service=")
                                .append(serviceName).toString());
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.searchDirectory:   providerURL=")
                                .append(providerURL).toString());
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.searchDirectory:  baseOfSearch=")
                                .append(baseOfSearch).toString());
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.searchDirectory:         scope=")
                                .append(searchScope).toString());
                System.out
                        .println(new StringBuffer()
                                .append("FederatedDirectoryService.searchDirectory:        filter=")
                                .append(filter).toString());
            }

            // The context is stored in the field rather than a local because _findDirectoryObjects
            // reuses it to read each result.
            directoryContext = getInitialDirContext(providerURL);

            SearchControls searchControls = new SearchControls();
            if (searchScope.equalsIgnoreCase("sub"))
            {
                // Any other scope text is reported as an invalid URL.
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            } 
            else if (searchScope.equalsIgnoreCase("one"))
            {
                searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            } 
            else if (searchScope.equalsIgnoreCase("base"))
            {
                searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            } 
            else
            {
                throw new FederationServicesException(null, 
                        "wt.federation.federationResource",
                        federationResource.INVALID_URL, new Object[] { url }); //invalid URL
            }

            // The naming enumeration is read to the end into a Vector, so the results can be
            // cached and replayed after this call returns.
            NamingEnumeration ne = directoryContext.search(baseOfSearch, filter, searchControls);

            Vector searchResults = new Vector();
            while (ne.hasMore())
            {
                searchResults.addElement(ne.next());
            }
            // Only successful searches reach the cache; an exception above leaves it unchanged.
            updateSearchResultsCache(url, searchResults);
            Enumeration enumeration = searchResults.elements();
            return enumeration;
        }
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    /**
     * Puts the LDAP version, authentication and credentials into the environment. Credentials configured
     * for the URL's server take precedence over the service's own access DN and credentials.
     */
    private void setCredentials(Hashtable env, String url)
        throws FederationServicesException
    {

        String dn = null;
        String credentials = null;
        // Version and authentication are set in every environment, whether or not a principal is
        // added below.
        env.put("java.naming.ldap.version", defaultLDAPVersion);
        env.put("java.naming.security.authentication", defaultSecurityAuthentication);

        int i = url.indexOf("://");
        if (i >= 0)
        {
            int j = url.indexOf('/', i + 3);
            String serviceURL;
            if (j == -1)
            {
                serviceURL = url.substring(i + 3);
            }
            else
            {
                serviceURL = url.substring(i + 3, j);
            }

            String serverName = serviceURL.replace(':', '.');
            dn = federationProperties.getProperty(new StringBuffer().append("wt.federation.directoryAuthorization.").append(serverName).append(".dn").toString());
            credentials = federationProperties.getProperty(new StringBuffer().append("wt.federation.directoryAuthorization.").append(serverName).append(".credentials").toString());            
        }

        // The per-server pair is used only when both values exist. If either is missing, both are
        // replaced by the instance's own DN and credentials.
        if ((dn == null) || (credentials == null))
        {
            dn = directoryAccessDN;
            credentials = (String) directoryAccessCredentials;
        }
        // If either value is still null, no principal or credentials are set, and the context gets
        // only the version and authentication settings.
        if ((dn != null) && (credentials != null))
        {
            env.put("java.naming.security.principal", dn);
            env.put("java.naming.security.credentials", credentials);
        }
    }

    private BinaryLink createLinkObject(Class linkClass,
            Persistable obj1, String role1, Persistable obj2)
                throws FederationServicesException
    {
        try
        {
            LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
            // The link class needs a public no-argument constructor and must be a BinaryLink;
            // otherwise the failure is wrapped in a FederationServicesException.
            BinaryLink link = (BinaryLink) linkClass.newInstance();

            // obj1 takes role1 and obj2 takes the other role; any role that is not role A is
            // treated as role B.
            if (linkInfo.isRoleA(role1))
            {
                link.setRoleAObject(obj1);
                link.setRoleBObject(obj2);
            } 
            else
            {
                link.setRoleBObject(obj1);
                link.setRoleAObject(obj2);
            }
            return link;
        } 
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    private void updateEntryCache(String key, Hashtable attributes)
    {
        synchronized (entryCache)
        {
            long now = System.currentTimeMillis();

            // Pruning runs only when the table holds more than entryCacheSize records, and it
            // removes only expired ones; live records stay whatever the size. Because the table is
            // static, the limit of whichever instance is writing applies.
            if (entryCache.size() > entryCacheSize)
            {
                for (Enumeration e = entryCache.keys(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    CachedDirectoryEntry ce = (CachedDirectoryEntry) entryCache
                            .get(name);
                    if (ce.getExpirationTime() <= now)
                    {
                        entryCache.remove(name);
                    }
                }
            }
            // Example: with the default TTL of 60000 ms, a record stored when now is 1000000 stays
            // usable while the clock is below 1060000.
            long expirationTime = now + entryCacheTTL;
            // The key is lowercased here as well, matching the lowercased keys that the lookups
            // build.
            entryCache.put(key.toLowerCase(), new CachedDirectoryEntry(attributes,
                    expirationTime));
        }
    }

    private void updateSearchResultsCache(String key, Vector results)
    {
        synchronized (searchResultsCache)
        {
            long now = System.currentTimeMillis();

            // Follows the same pruning rule as the entry cache, using this instance's
            // searchResultsCacheSize and searchResultsCacheTTL.
            if (searchResultsCache.size() > searchResultsCacheSize)
            {
                for (Enumeration e = searchResultsCache.keys(); e
                        .hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    CachedSearchResults cs = (CachedSearchResults) searchResultsCache
                            .get(name);
                    if (cs.getExpirationTime() <= now)
                    {
                        searchResultsCache.remove(name);
                    }
                }
            }
            long expirationTime = now + searchResultsCacheTTL;
            searchResultsCache.put(key.toLowerCase(), new CachedSearchResults(results,
                    expirationTime));
        }
    }

    /**
     * Replaces each %[name] in the template with the URL-encoded value of name from the
     * translations; names without a value are dropped.
     */
    private String substituteTableValues(String template, Hashtable translations)
            throws FederationServicesException
    {

        try
        {
            // A template without placeholders is returned unchanged.
            int i = template.indexOf("%[");
            if (i == -1)
            {
                return template;
            }

            StringBuffer buffer;
            if (i > 0)
            {
                buffer = new StringBuffer(template.substring(0, i));
            } 
            else
            {
                buffer = new StringBuffer();
            }
            String inputName;
            String value;
            int j;

            while (i != -1)
            {
                // A %[ with no closing bracket is copied, with the rest of the template,
                // unchanged.
                j = template.indexOf(']', i + 2);
                if (j == -1)
                {
                    buffer.append(template.substring(i));
                    break;
                }
                
                inputName = template.substring(i + 2, j);
                // Each value is cast to String, so a non-String entry fails with a
                // ClassCastException that is wrapped below.
                value = (String) translations.get(inputName);
                if (value != null)
                {
                    buffer.append(WTURLEncoder.encode(value));
                }
                i = template.indexOf("%[", j + 1);
                if (i == -1) {
                    buffer.append(template.substring(j + 1));
                }
                else if (j + 1 < i) {
                    buffer.append(template.substring(j + 1, i));
                }
            }

            return buffer.toString();
        }
        catch (Exception exception)
        {
            if (exception instanceof FederationServicesException)
            {
                throw (FederationServicesException) exception;
            }
            throw new FederationServicesException(exception);
        }
    }

    /**
     * Returns the directory context for the provider URL, reusing the one cached in the
     * current method context.
     */
    protected DirContext getInitialDirContext(String providerURL)
            throws FederationServicesException
    {

        DirContext ctx = null;
        MethodContext mc = MethodContext.getContext();
        ContextCloser closer;
        // Contexts are cached per method context under the pair of factory class and provider URL,
        // so one server call reuses a connection per server while separate calls each get their
        // own.
        ContextKey key = new ContextKey(initialContextFactory, providerURL);
        ctx = (DirContext) mc.get(key);
        if (ctx == null)
        {
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", initialContextFactory);
            env.put("java.naming.provider.url", providerURL);
            // Credentials are resolved from the provider URL, so per-server overrides apply before
            // the connection is opened.
            setCredentials(env, providerURL);
            try
            {
                ctx = new InitialDirContext(env);
            } catch (Exception e)
            {
                throw new FederationServicesException(e);
            }
            
            // The closer is registered as a listener, so the context is closed and its key removed
            // when the method context is unregistered.
            closer = new ContextCloser(mc, ctx, key);
            mc.put(key, ctx);
            mc.addPropertyChangeListener(closer);
        }
        return ctx;
    }

    /**
     * Key of a directory context cached in the method context.
     */
    static class ContextKey {

        String factory;
        String provider;
        
        ContextKey(String f, String p)
        {
            factory = f;
            provider = p;
        }
        
        /**
         * Combines both strings so that keys with an equal factory and provider hash equally, as
         * equals requires; both fields must be non-null.
         */
        public int hashCode()
        {
            return factory.hashCode() ^ provider.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            if (obj instanceof ContextKey)
            {
                ContextKey that = (ContextKey)obj;
                return factory.equals(that.factory) && provider.equals(that.provider);
            }
            return false;
        }
    }

    /**
     * Closes a cached directory context once its method context is unregistered.
     */
    static class ContextCloser implements PropertyChangeListener {

        DirContext ctx;
        ContextKey key;
        MethodContext mc;

        ContextCloser(MethodContext mc, DirContext ctx, ContextKey k)
        {
            this.mc = mc;
            this.ctx = ctx;
            key = k;
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Acts only when the contextRegistered property changes to false; the new value must
            // be a Boolean.
            if (evt.getPropertyName().equals("wt.method.contextRegistered") &&
                      ((Boolean)evt.getNewValue()).booleanValue() == false)
            {
                // Removing the listener and the key before closing means a later call in a reused
                // method context opens a new context instead of getting this closed one. Close
                // failures are ignored.
                mc.removePropertyChangeListener(this);
                mc.remove(key);
                try
                {
                    ctx.close();
                }
                catch (Exception ex)
                {
                }                
            }
        }
    }
}
