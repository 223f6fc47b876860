/*
 * Fetches remote objects, their attribute tables and their links through action URLs built from
 * per-action templates, and turns the returned attribute tables into objects with
 * InfoEngineInputStream. It also answers query and navigation requests by translating a QuerySpec
 * into a filter string. Each public remote operation checks the SERVER flag: inside the method
 * server it runs the matching underscore method, and elsewhere it forwards the same call through
 * RemoteMethodServer and unwraps the target exception. Fetched attribute tables go into one static
 * cache that every instance shares, keyed by service URL plus source object id and expiring after
 * the instance's TTL. The translation table, the translator and the per-class support answers are
 * each looked up lazily and then memoized per instance.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.BinaryLink;
import wt.fc.Item;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.httpgw.WTURLEncoder;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.FromClause;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The four generated properties and the version id declared here are the ones
 * readVersion_4596546799523087349L reads back, so this list and that method must change together.
 */
@GenAsPersistable(superClass=Item.class,
    interfaces={RemoteAccess.class,FederatedService.class},
    versions={-4596546799523087349L},
    properties={
        @GeneratedProperty(name="querySpecTranslator", type=String.class),
        @GeneratedProperty(name="translationTableName", type=String.class),
        @GeneratedProperty(name="objectCacheTTL", type=long.class),
        @GeneratedProperty(name="objectCacheSize", type=int.class)
    })

public class FederatedInfoEngineService extends _FederatedInfoEngineService {

    // True when this code runs inside the method server; every public remote operation uses it to
    // choose between running its underscore method locally and forwarding the call.
    static final boolean SERVER = wt.method.RemoteMethodServer.ServerFlag ;
	
	// Resource bundle name for the persistence-error WTException that wraps any non-WT failure
	// raised by a forwarded remote call.
	private static final String FC_RESOURCE = "wt.fc.fcResource";
    static final long serialVersionUID = 1L;
	private static final String urlSpecials = "!#%^+ \t";

	// Defaults read once in the static block and copied into each new instance by initialize, so
	// changing the properties needs a class reload to take effect.
	private static int defaultObjectCacheSize;
	private static long defaultObjectCacheTTL;
	private static long defaultProxyExpirationInterval;
	private static long defaultProxyRefreshInterval;
	
	private Hashtable navigationSupported = new Hashtable();
	// Shared by all instances and keyed by "serviceURL/sourceObjectId", so two services with the
	// same URL share entries; every read and write is done while holding this table's lock.
	private static Hashtable objectCache;
	// Per-instance memo of isQuerySupported answers, keyed by Class and holding Boolean values; it
	// is never cleared.
	private Hashtable queriesSupported = new Hashtable();
	// Loaded on first use by getTranslationTable; it stays null until a table named
	// translationTableName is found.
	private InfoEngineTranslationTable translationTable = null;
	// Built once by getTranslator from the class name held in querySpecTranslator.
	private QuerySpecTranslator translator = null;
	private static boolean VERBOSE;
	
	static {
		try {
			// Missing properties fall back to the defaults given here: a cache TTL of 60000 ms
			// added to currentTimeMillis, a size threshold of 1000 entries, and the proxy
			// intervals passed on to new instances.
			WTProperties props = WTProperties.getLocalProperties();	
			objectCache = new Hashtable();
			defaultObjectCacheTTL = props.getProperty("wt.federation.defaultIECacheTTL", 60000);
			defaultObjectCacheSize = props.getProperty("wt.federation.defaultIECacheSize", 1000);
			defaultProxyExpirationInterval = props.getProperty("wt.federation.defaultProxyExpirationInterval", -1);
			defaultProxyRefreshInterval = props.getProperty("wt.federation.defaultProxyRefreshInterval", 3600000);
			VERBOSE = props.getProperty("wt.federation.verbose", false);
		} catch (Throwable ex) {
			System.err.println("Error initializing " + FederatedInfoEngineService.class.getName()); 
			ex.printStackTrace(System.err);
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	// Factory that builds a fully set-up service; the other factories reach this same
	// four-argument initialize with null for the values they omit.
	public static FederatedInfoEngineService newFederatedInfoEngineService (String serviceName, String serviceURL,
            String translationTableName, String querySpecTranslator) throws FederationServicesException {
        FederatedInfoEngineService fies = new FederatedInfoEngineService();
        fies.initialize(serviceName, serviceURL, translationTableName, querySpecTranslator);
        return fies;
    }
	
	// Sets the persistent state of a new instance: the system administrative domain, an empty
	// action template table, the cache and proxy settings from the static defaults, the given
	// names and URL, and tightlyCoupled false.
	protected void initialize (String serviceName, String serviceURL,
          String translationTableName, String querySpecTranslator) throws FederationServicesException {
        try {
            super.initialize();
            setDomainRef(AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
            // Must be created here because getActionURLTemplate and setActionURLTemplate work on
            // this table; templates are added afterwards through setActionURLTemplate.
            actionTable = new Hashtable();
            setObjectCacheSize(defaultObjectCacheSize);
            setObjectCacheTTL(defaultObjectCacheTTL);
            setProxyExpirationInterval(defaultProxyExpirationInterval);
            setProxyRefreshInterval(defaultProxyRefreshInterval);
            setQuerySpecTranslator(querySpecTranslator);
            setServiceName(serviceName);
            setServiceURL(serviceURL);
            setTightlyCoupled(false);
            setTranslationTableName(translationTableName);
        } catch (Exception ex) {
            if (ex instanceof FederationServicesException) {
                throw ((FederationServicesException) ex);
            }
            throw new FederationServicesException(ex);
        }
    }
	
	// The no-argument form leaves the service name, URL, table name and translator unset; until
	// they are set, getTranslationTable returns null and getTranslator throws.
	@Override
	protected void initialize () throws FederationServicesException {
		initialize(null, null, null, null);
	}
	
	public static FederatedInfoEngineService newFederatedInfoEngineService (String serviceName, String serviceURL,
	        String translationTableName) throws WTException {
		FederatedInfoEngineService fies = new FederatedInfoEngineService();
		fies.initialize(serviceName, serviceURL, translationTableName);
		return fies;
	}
	
	// Same as the four-argument form with no QuerySpec translator, so findObjects(QuerySpec) and
	// criteria navigation fail until one is set.
	protected void initialize (String serviceName, String serviceURL, String translationTableName) throws WTException {
		initialize(serviceName, serviceURL, translationTableName, null);
	}
	
	public static FederatedInfoEngineService newFederatedInfoEngineService (String serviceName) throws FederationServicesException {
		FederatedInfoEngineService fies = new FederatedInfoEngineService();
		fies.initialize(serviceName);
		return fies;
	}
	
	// Only the name is set; templates, URL and translation table must be supplied later for any
	// lookup to work.
	protected void initialize (String serviceName) throws FederationServicesException {
		initialize(serviceName, null, null, null);
	}
	
	public static FederatedInfoEngineService newFederatedInfoEngineService () throws FederationServicesException, WTException {
		FederatedInfoEngineService fies = new FederatedInfoEngineService();
		fies.initialize();
		return fies;
	}
	
	// Returns a fresh object built from the remote attributes of sourceObjectId, read from the
	// shared cache when an entry is still live.
	public Object retrieveRemoteObject (String sourceObjectId) throws FederationServicesException, WTException {
		if (SERVER) {
            return (_retrieveRemoteObject(sourceObjectId));
        } 
        try {
            Class[] argTypes = new Class[] { String.class };

            Object[] args = new Object[] { sourceObjectId };

            // Off the server, the call is replayed there by name with the same argument types;
            // this instance is the target, so its state is serialized along with the call.
            return RemoteMethodServer.getDefault().invoke("retrieveRemoteObject", null, this, argTypes, args);
        } catch (InvocationTargetException ite) {
            // The server-side exception arrives wrapped; FederationServicesException and
            // WTException causes are rethrown unchanged, and anything else becomes a persistence
            // error naming this method.
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "retrieveRemoteObject" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "retrieveRemoteObject" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Checks the cache, and on a miss fetches the attributes through the retrieve-object action
	// URL, caches them, then builds the object from them.
	protected Object _retrieveRemoteObject (String sourceObjectId) throws FederationServicesException, WTException {
		try {
			if (VERBOSE) {
				System.out.println("FederatedInfoEngineService.retrieveRemoteObject: " + sourceObjectId + " of " + serviceName);
			}
			// Example: a service URL "svc" and id "42" give the key "svc/42"; refreshRemoteObject,
			// retrieveRemoteAttributes and the find methods build keys the same way, so they hit
			// and replace the same entries.
			String cacheKey = getServiceURL()+'/'+sourceObjectId;
			CachedAttributeTable cat = null;
			// Only the lookup is done under the lock; the expiry check and object construction run
			// after it is released.
			synchronized (objectCache) {
				cat = (CachedAttributeTable)objectCache.get(cacheKey);
			}
			long now = System.currentTimeMillis();
			// An entry is used only while its expiration time is strictly after now; an entry
			// whose time equals now counts as expired and is fetched again.
			if (cat != null && cat.getExpirationTime()>now) {
				// Use cached version.
				return new InfoEngineInputStream(this).readRemoteObject(cat.getAttributes());
			}
			// Get a new version.
			String url = getActionURL("com.ptc.retrieveObject", sourceObjectId);
			// A null URL means no template is registered for the retrieve-object action, which is
			// reported as an unsupported action naming this service.
			if (url == null) {
			    Object[] args = new Object[]{"com.ptc.retrieveObject", serviceName};
			    throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
			}
			InfoEngineInputStream ieis = new InfoEngineInputStream(this);
			Hashtable atts = ieis.readAttributes(url);
			// Caching happens before the object is built, so attributes are kept even if
			// readRemoteObject then fails.
			updateObjectCache(cacheKey, atts);
			return ieis.readRemoteObject(atts);
        } catch (Exception ex) {
            if (ex instanceof FederationServicesException) {
                throw ((FederationServicesException) ex);
            }
            throw new FederationServicesException(ex);
        }
	}
	
	// Re-reads the remote data for an existing proxy and updates that proxy instead of returning a
	// new object; forwarding and exception unwrapping follow retrieveRemoteObject.
	public void refreshRemoteObject (Federated proxy) throws FederationServicesException, WTException {
		
		if (SERVER) {
            _refreshRemoteObject(proxy);
        } else {
            try {
                Class[] argTypes = new Class[] { Federated.class };

                Object[] args = new Object[] { proxy };

                RemoteMethodServer.getDefault().invoke("refreshRemoteObject", null, this, argTypes, args);
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getTargetException();
                if (cause instanceof FederationServicesException) {
                    throw ((FederationServicesException) cause);
                }
                if (cause instanceof WTException) {
                    throw ((WTException) cause);
                }
                Object[] args = new Object[] { "refreshRemoteObject" };
                throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            } catch (RemoteException re) {
                Object[] args = new Object[] { "refreshRemoteObject" };
                throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
	}
	
	// Always goes to the remote side: the cache entry is discarded first, so a stale table cannot
	// be served and the fresh read replaces it.
	protected void _refreshRemoteObject (Federated proxy) throws FederationServicesException, WTException {
		try {
			String sourceObjectId = proxy.getSourceObjectId();
			if (VERBOSE) {
				System.out.println("FederatedInfoEngineService.refreshRemoteObject: " 
						+ sourceObjectId + " of " + serviceName );
			}
			String cacheKey = getServiceURL()+'/'+sourceObjectId;
			synchronized (objectCache) {
				// Remove object from cache & get a new version.
				objectCache.remove(cacheKey);
			}
			String url = getActionURL("com.ptc.retrieveObject", sourceObjectId);
            if (url == null) {
                Object[] args = new Object[]{"com.ptc.retrieveObject", serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            // This stream is given the proxy as well as the service, unlike the plain retrieval
            // path, so the read is tied to the object being refreshed.
            InfoEngineInputStream ieis = new InfoEngineInputStream(this, (Persistable)proxy);
            Hashtable atts = ieis.readAttributes(url);
            updateObjectCache(cacheKey, atts);
			Federated refreshedProxy = (Federated)ieis.readRemoteObject(atts);
			// The caller's proxy object stays the one in use; the newly read object and the proxy
			// are handed to syncObjects in that order.
			FederationHelper.service.syncObjects((Externalizable)refreshedProxy, (Externalizable)proxy);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Returns the raw attribute table for sourceObjectId rather than a built object; forwarding
	// and exception unwrapping follow retrieveRemoteObject.
	public Hashtable retrieveRemoteAttributes (String sourceObjectId) throws FederationServicesException, WTException {
		if (SERVER) {
            return (_retrieveRemoteAttributes(sourceObjectId));
		}
        try {
            Class[] argTypes = new Class[] { String.class };

            Object[] args = new Object[] { sourceObjectId };
            Object answer = RemoteMethodServer.getDefault().invoke("retrieveRemoteAttributes", null, this, argTypes, args);
            return (Hashtable) answer;
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "retrieveRemoteAttributes" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "retrieveRemoteAttributes" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Uses the same cache key and expiry rule as _retrieveRemoteObject, so a table fetched by
	// either method serves the other until it expires.
	protected Hashtable _retrieveRemoteAttributes (String sourceObjectId) throws FederationServicesException, WTException {
		try {
			if (VERBOSE) {
				System.out.println("FederatedInfoEngineService.retrieveRemoteAttributes: " + sourceObjectId + " of " + serviceName);
			}
			String cacheKey = getServiceURL()+'/'+sourceObjectId;
			CachedAttributeTable cat = null;
			synchronized (objectCache) {
				cat = (CachedAttributeTable)objectCache.get(cacheKey);
			}
			long now = System.currentTimeMillis();
			if (cat != null && cat.getExpirationTime()>now) {
				// Use cached version.
				return cat.getAttributes();
			}
			// Get a new version.
			String url = getActionURL("com.ptc.retrieveObject", sourceObjectId);
            if (url == null) {
                Object[] args = new Object[]{"com.ptc.retrieveObject", serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            InfoEngineInputStream ieis = new InfoEngineInputStream(this);
            Hashtable atts = ieis.readAttributes(url);
            updateObjectCache(cacheKey, atts);
            return atts;
        } catch (Exception ex) {
            if (ex instanceof FederationServicesException) {
                throw ((FederationServicesException) ex);
            }
            throw new FederationServicesException(ex);
        }
	}
	
	// Expands the named action's template with the replaceables and returns the objects it yields;
	// the public form forwards to the server like the other remote operations.
	public QueryResult findRemoteObjects (String actionName, Hashtable replaceables) throws FederationServicesException, WTException {        
        if (SERVER) {
            return (_findRemoteObjects(actionName, replaceables));
        }
        try {
            Class[] argTypes = new Class[] { String.class, Hashtable.class };
            Object[] args = new Object[] { actionName, replaceables };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("findRemoteObjects", null, this, argTypes,
                    args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "findRemoteObjects" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "findRemoteObjects" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Resolves the action to a URL and delegates to the URL form; a missing template is reported
	// as an unsupported action naming both the action and this service.
	protected QueryResult _findRemoteObjects (String actionName, Hashtable replaceables) throws FederationServicesException, WTException {
		try {
			String url = getActionURL(actionName, replaceables);
			if (url == null) {
                Object[] args = new Object[]{actionName, serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            return _findRemoteObjects(url);
        } catch (Exception ex) {
            if (ex instanceof FederationServicesException) {
                throw ((FederationServicesException) ex);
            }
            throw new FederationServicesException(ex);
        }
	}
	
	// URL form of findRemoteObjects, used when the caller already has a fully expanded URL.
	public QueryResult findRemoteObjects (String url) throws FederationServicesException, WTException {
	    if (SERVER) {
            return (_findRemoteObjects(url));
        }
        try {
            Class[] argTypes = new Class[] { String.class };
            Object[] args = new Object[] { url };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("findRemoteObjects", null, this, argTypes,
                    args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "findRemoteObjects" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "findRemoteObjects" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Fetches every row for the URL, caches each row under its generated object id where one can
	// be built, and returns the rows that convert to non-null objects.
	protected QueryResult _findRemoteObjects (String url) throws FederationServicesException, WTException {
		try {
			if (VERBOSE) {
				System.out.println("FederatedInfoEngineService.findRemoteObjects: filter URL=\"" + url);
			}
			Vector data = FederationHelper.service.retrieveInfoEngineObjects(url);
			// A null result from the remote fetch is treated as no matches rather than an error.
			if (data == null) {
				return new QueryResult();
			}
			ObjectVector objects = new ObjectVector();
			// A new input stream is created for each row, so no reader state is carried from one
			// row to the next.
			for (int n = 0, i = data.size(); n < i; n++) {
				Hashtable atts = (Hashtable)data.elementAt(n);
				InfoEngineInputStream ieis = new InfoEngineInputStream(this);
				// Add to cache
				InfoEngineTranslationTable dictionary = getTranslationTable();
				// Without a translation table, or when no Java class or object id can be derived
				// for a row, the row is still returned but is not cached.
				if (dictionary != null) {
				    Class javaClass = ieis.getJavaClass(atts);
    				if (javaClass != null) {
    				    String sourceObjectId = dictionary.generateObjectId(javaClass, atts, null);
    				    if (sourceObjectId != null) {
    				        updateObjectCache(getServiceURL()+'/'+sourceObjectId, atts);
    				    }
    				}
				}
				// Add to return value:
				Object object = ieis.readRemoteObject(atts);
				// Rows that readRemoteObject turns into null are dropped silently, so the result
				// can be shorter than the number of rows fetched.
				if (object != null) {
					objects.addElement(object);
				}
            }
			return new QueryResult(objects);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Returns linked objects and the links joining them for a named action; sourceObjectRole names
	// the link role whose ends are matched against the returned objects.
	public QueryResult findRemoteAssociations (String actionName, Hashtable replaceables, Class linkClass, String sourceObjectRole)
			throws FederationServicesException, WTException {
		
		if (SERVER) {
            return (_findRemoteAssociations(actionName, replaceables, linkClass, sourceObjectRole));
        }
        try {
            Class[] argTypes = new Class[] {
                    String.class,
                    Hashtable.class,
                    Class.class,
                    String.class
            };
            Object[] args = new Object[] {
                    actionName,
                    replaceables,
                    linkClass,
                    sourceObjectRole
            };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("findRemoteAssociations", null, this, argTypes,
                    args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "findRemoteAssociations" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "findRemoteAssociations" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Expands the action template and delegates to the URL form, with the same missing-action
	// error as _findRemoteObjects.
	protected QueryResult _findRemoteAssociations (String actionName, Hashtable replaceables, Class linkClass, String sourceObjectRole)
			throws FederationServicesException, WTException {
		try {
			String url = getActionURL(actionName, replaceables);
			if (url == null) {
                Object[] args = new Object[]{actionName, serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            return _findRemoteAssociations(url, linkClass, sourceObjectRole);
        } catch (Exception ex) {
            if (ex instanceof FederationServicesException) {
                throw ((FederationServicesException)ex);
            }
            throw new FederationServicesException(ex);
        }
	}

	// URL form of findRemoteAssociations; navigate calls this with a URL it has already expanded
	// and filled with the source object's attribute values.
	public QueryResult findRemoteAssociations(String url, Class linkClass, String sourceObjectRole)
	throws FederationServicesException, WTException {
	    if (SERVER) {
	        return (_findRemoteAssociations(url, linkClass, sourceObjectRole));
        }
        try {
            Class[] argTypes = new Class[] {
                    String.class,
                    Class.class,
                    String.class
            };

            Object[] args = new Object[] {
                    url,
                    linkClass,
                    sourceObjectRole
            };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("findRemoteAssociations", null, this, argTypes,
                    args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "findRemoteAssociations" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "findRemoteAssociations" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	// Splits the fetched rows into plain objects and link objects, caching each row like
	// _findRemoteObjects, then attaches to each link the object it points to in the same result
	// set.
	protected QueryResult _findRemoteAssociations(String url, Class linkClass, String sourceObjectRole)
	throws FederationServicesException, WTException {
		try {
			if (VERBOSE) {
				System.out.println("FederatedInfoEngineService.findRemoteAssocations: URL=\"" + url + 
						", link class="+linkClass.getName()+", role="+sourceObjectRole);
			}
			InfoEngineTranslationTable dictionary = getTranslationTable();
			// Link ends are matched by ids generated from the translation table, so without one
			// nothing can be matched and the result is empty.
			if (dictionary == null) {
				return new QueryResult();
			}
			Vector data = FederationHelper.service.retrieveInfoEngineObjects(url);
			if (data == null) {
				return new QueryResult();
			}
			ObjectVector objects = new ObjectVector();
			Vector links = new Vector();
			Hashtable sources = new Hashtable();
			for (int n = 0, i = data.size(); n < i; n++) {
				Hashtable atts = (Hashtable)data.elementAt(n);
				InfoEngineInputStream ieis = new InfoEngineInputStream(this);
                Class javaClass = ieis.getJavaClass(atts);
                if (javaClass != null) {
                    String sourceObjectId = dictionary.generateObjectId(javaClass, atts, null);
                    if (sourceObjectId != null) {
                        updateObjectCache(getServiceURL()+'/'+sourceObjectId, atts);
                    }
                }
				Object object = ieis.readRemoteObject(atts);
				if (object != null) {
					// Links are stored in pairs, row attributes at an even index and the built
					// link right after it, because the link's end id can only be generated from
					// its row attributes.
					if (linkClass.isInstance(object)) {
						links.addElement(atts);
						links.addElement(object);
					} else {
						// Only Federated objects can be link targets, indexed by source object id;
						// if two rows share an id, the later one wins.
						if (object instanceof Federated) {
							sources.put(((Federated)object).getSourceObjectId(), object);
						}
						// Every non-link object goes into the result, whether or not it is
						// Federated or any link points to it.
						objects.addElement(object);
					}
				}
			}
			int linkCount = links.size();
			if (linkCount > 0) {
				// Steps by two over the attribute/link pairs. For example, three links give six
				// entries, read at indexes 0 and 1, 2 and 3, and 4 and 5.
				for (int n = 0; n < linkCount; n += 2) {
					Hashtable atts = (Hashtable)links.elementAt(n);
					BinaryLink link = (BinaryLink)links.elementAt(n+1);
					// The id of the link end at sourceObjectRole is generated from the link row's
					// own attributes and then looked up among the objects fetched in this same
					// call.
					String sourceObjectId = dictionary.generateObjectId(linkClass, sourceObjectRole, atts, null);
					if (sourceObjectId != null) {
						Object object = sources.get(sourceObjectId);
						if (object != null) {
                            // The matched object is set on role A or role B according to which
                            // side sourceObjectRole names in the link's introspection data.
                            if (WTIntrospector.getLinkInfo(link.getClass()).isRoleA(sourceObjectRole)) { 
								link.setRoleAObject((Persistable)object);
							} else {
								link.setRoleBObject((Persistable)object);
							}
							// A link is returned only when its end matched a fetched object; links
							// with no id or no match are left out.
							objects.addElement(link);
						}
					}
                }
			}			
			return new QueryResult(objects);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Returns null when no table name is set or no stored table has that name; only a found table
	// is kept, so a miss is queried again on the next call.
	public InfoEngineTranslationTable getTranslationTable () throws FederationServicesException {
		try {
			if (translationTableName == null) {
				return null;
			}
			if (translationTable != null) {
				return translationTable;
			}
			QuerySpec qs = new QuerySpec(InfoEngineTranslationTable.class);
			qs.appendWhere(new SearchCondition(InfoEngineTranslationTable.class, "tableName",
					"=", translationTableName));
			QueryResult qr = PersistenceHelper.manager.find(qs);
			if ( !qr.hasMoreElements()) {
				return null;
			}
			// If several stored tables share the name, only the first one returned by the query is
			// used.
			translationTable = (InfoEngineTranslationTable)qr.nextElement();
			return translationTable;
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Forwarding wrapper for content list retrieval, with the same exception unwrapping as the
	// other remote operations.
	public Vector retrieveRemoteContentList(String actionName)
	throws FederationServicesException, WTException {
        if (SERVER) {
            return (_retrieveRemoteContentList(actionName));
        }
        try {
            Class[] argTypes = new Class[] { String.class };
            Object[] args = new Object[] { actionName };
            return (Vector) RemoteMethodServer.getDefault().invoke("retrieveRemoteContentList", null, this, argTypes,
                    args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            if (cause instanceof FederationServicesException) {
                throw ((FederationServicesException) cause);
            }
            if (cause instanceof WTException) {
                throw ((WTException) cause);
            }
            Object[] args = new Object[] { "retrieveRemoteContentList" };
            throw new WTException(cause, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        } catch (RemoteException re) {
            Object[] args = new Object[] { "retrieveRemoteContentList" };
            throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
        }
	}
	
	protected Vector _retrieveRemoteContentList(String actionName)
	throws FederationServicesException, WTException {
		return null;
	}
	
	// Puts the id under the sourceObjectId key and lets FederationHelper expand the action
	// template with it.
	@Override
	public String getActionURL (String action, String objectId) throws FederationServicesException {
		Hashtable replaceables = new Hashtable();
		replaceables.put("sourceObjectId", objectId);
		return FederationHelper.getActionURL(this, action, replaceables);
	}
	
	@Override
	public String getActionURL (String action, Hashtable replaceables) throws FederationServicesException {
		return FederationHelper.getActionURL(this, action, replaceables);
	}
	
	// Returns null both for an unknown action and for an instance whose action table has not been
	// set.
	@Override
	public String getActionURLTemplate (String actionName) {
		if (actionTable != null) {
			return (String) actionTable.get(actionName);
		}
		return null;
	}
	
	// Hashtable rejects null keys and values, so a null action name or URL throws
	// NullPointerException here.
	@Override
	public void setActionURLTemplate(String actionName, String actionURL) {
		actionTable.put(actionName, actionURL);
	}
	
	// Adapter for the FederatedService contract that narrows every failure from
	// retrieveRemoteObject to FederationServicesException.
	@Override
	public Object retrieveObject (String sourceObjectId) throws FederationServicesException {
		try {
			return retrieveRemoteObject(sourceObjectId);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex); 
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Adapter for the FederatedService contract over retrieveRemoteAttributes, with the same
	// exception narrowing.
	@Override
	public Hashtable retrieveAttributes (String sourceObjectId) throws FederationServicesException {
		try {
			return retrieveRemoteAttributes(sourceObjectId);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex); 
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Adapter for the FederatedService contract over refreshRemoteObject, with the same exception
	// narrowing.
	@Override
	public void refreshObject (Federated proxy) throws FederationServicesException {
		try {
			refreshRemoteObject(proxy);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex); 
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Creation through this service is rejected on every call with an operation-not-applicable
	// error naming the service and the operation.
	@Override
	public Object createObject (Class javaClass, String sourceSuperClass, Hashtable attTable) throws FederationServicesException {
		Object[] args = new Object[]{serviceName, "createObject"};
		throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.OPERATION_NOT_APPLICABLE, args);			
	}
	
	// Updates are rejected the same way as creation, whatever attributes or links are passed.
	@Override
	public void updateObject (String sourceObjectId, Hashtable attributes, Vector links) throws FederationServicesException {
		Object[] args = new Object[]{serviceName, "updateObject"};
		throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.OPERATION_NOT_APPLICABLE, args);		
	}
	
	
	// Deletion is rejected the same way as creation.
	@Override
	public void deleteObject (String sourceObjectId) throws FederationServicesException {
		Object[] args = new Object[]{serviceName, "deleteObject"};
		throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.OPERATION_NOT_APPLICABLE, args);
	}
	
	// Turns the QuerySpec into a filter string and the group names of its tables, then runs the
	// find-objects action with them.
	@Override
	public QueryResult findObjects (QuerySpec querySpec) throws FederationServicesException {
		try {
			QueryResult qr = new QueryResult();
			// A null spec, a spec the translator cannot express, or a missing translation table
			// each give an empty result rather than an error.
			if (querySpec == null) {
				return qr;
			}
			String filterClause = getTranslator().translateQuerySpec(querySpec);
			if (filterClause == null) {
				return qr;
			}
			InfoEngineTranslationTable dictionary = getTranslationTable();
			if (dictionary == null) {
				return qr;
			}
			FromClause fromClause = querySpec.getFromClause();
			int tec = fromClause.getCount();
			// Groups are joined with '-' in from-clause order, skipping tables with no group. For
			// example, groups "P", none and "D" become "P-D".
			StringBuffer filterGroups = new StringBuffer();
			for ( int n = 0; n < tec; n++) {
				TableExpression te = fromClause.getTableExpressionAt(n);
				Class tableClass = te.getTableClass();
				String tableGroup = dictionary.getGroupForClass(tableClass);
				if (tableGroup != null) {
					if (filterGroups.length()>0) {
						filterGroups.append('-');
					}
					filterGroups.append(tableGroup);
				}
			}
			Hashtable replaceables = new Hashtable();
			replaceables.put("filter", filterClause);
			replaceables.put("groups", filterGroups.toString());
			// targetGroup is set only when the primary class has a group, so templates cannot
			// count on that placeholder being present.
			Class pClass = querySpec.getPrimaryClass();
			if (pClass != null) {
				String pGroup = dictionary.getGroupForClass(pClass);
				if (pGroup != null) {
					replaceables.put("targetGroup", pGroup);
				}
			}
			// The second table expression is taken to be the link table; linkGroup is added only
			// when that table's class has a group.
			TableExpression teLink = querySpec.getFromClause().getTableExpressionAt(1);
			if (teLink != null) {
				Class linkClass = teLink.getTableClass();
				if (linkClass != null) {
					String linkGroup = dictionary.getGroupForClass(linkClass);
					if (linkGroup != null) {
						replaceables.put("linkGroup", linkGroup);
					}
				}
			}
			return findRemoteObjects("com.ptc.findObjects", replaceables);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Returns the links of linkClass that join the two given Federated objects, found by
	// navigating from roleBObject and filtering by roleAObject's source id.
	@Override
	public QueryResult findObjects (Class linkClass, Persistable roleAObject, String otherObjectRole, Persistable roleBObject)
			throws FederationServicesException {
		// Filter out any links that do not connect the specified objects.
		try {
			QueryResult qr = new QueryResult();
			// Unsupported link classes and non-Federated ends give an empty result without
			// contacting the remote side.
			if ( !isNavigationSupported(linkClass)) {
				return qr;
			}
			if ( !(roleAObject instanceof Federated) || !(roleBObject instanceof Federated)) {
				return qr;
			}
			InfoEngineTranslationTable dictionary = getTranslationTable();
			// Both ends need a group in the translation table; if either is missing, no remote
			// query could address it, so the result is empty.
			String roleAGroup = dictionary.getGroupForClass(roleAObject.getClass());
			String roleBGroup = dictionary.getGroupForClass(roleBObject.getClass());
			if (roleAGroup == null || roleBGroup == null) {
				return qr;
			}
			String myServiceClassName = getClass().getName();
			ServiceIdentifier sourceIdA = ((Federated)roleAObject).getServiceId();
			ServiceIdentifier sourceIdB = ((Federated)roleBObject).getServiceId();
			// Both objects must have come from this exact service, the same implementing class and
			// the same service name; otherwise their source ids mean nothing here.
			if (sourceIdA == null
					|| !myServiceClassName.equals(sourceIdA.getClassName())
					|| !serviceName.equals(sourceIdA.getServiceName())
					|| sourceIdB == null
					|| !myServiceClassName.equals(sourceIdB.getClassName())
					|| !serviceName.equals(sourceIdB.getServiceName())) {
				return qr;
			}
			// Navigation starts from roleBObject, and the links found are then filtered by the
			// remote id of their otherObjectRole end against roleAObject's source id.
			qr = navigate(roleBObject, otherObjectRole, linkClass, false);
			// An empty or null navigation result is returned as is without filtering.
			if (qr == null || !qr.hasMoreElements()) {
				return qr;
			}
			String sourceRoleAObjectId = ((Federated)roleAObject).getSourceObjectId();
			ObjectVector returnedLinks = new ObjectVector();
			while (qr.hasMoreElements()) {
				Object object = qr.nextElement();
				// Only ObjectToObjectLink entries can carry remote end ids; anything else in the
				// navigation result is skipped.
				if ( !(object instanceof ObjectToObjectLink)) {
					continue;
				}
				String remoteBObjectId = null;
				if (((ObjectToObjectLink)object).getLinkInfo().isRoleA(otherObjectRole)) {
					remoteBObjectId = ((ObjectToObjectLink)object).getRemoteRoleAObjectId();
				} else {
					remoteBObjectId = ((ObjectToObjectLink)object).getRemoteRoleBObjectId();
				}
				if (remoteBObjectId != null) {
					if (sourceRoleAObjectId.equals(remoteBObjectId)) {
						returnedLinks.addElement(object);
					}
				}
			}
			return new QueryResult(returnedLinks);
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Finds the links of linkClass attached to from, or only the objects at their far end when
	// onlyOtherSide is true, by expanding the find-associations-by-class action.
	@Override
	public QueryResult navigate (Persistable from, String role, Class linkClass, boolean onlyOtherSide) throws FederationServicesException {
		if (VERBOSE) {
			System.out.println("FederatedInfoEngineService.navigate: object class="+from.getClass().getName()+", role="+role
					+", only other side="+(onlyOtherSide?"true":"false")	+", link class="+linkClass.getName());
		}
		try {
			QueryResult qr = new QueryResult();
			// Check if we support this type of navigation:
			if ( !isNavigationSupported(linkClass) || !( from instanceof Federated)) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" does not support navigation for "+
							linkClass+" and "+from.getClass());
				}
				return qr;
			}
			InfoEngineTranslationTable dictionary = getTranslationTable();
			String fromClassGroup = dictionary.getGroupForClass(from.getClass());
			String linkClassGroup = dictionary.getGroupForClass(linkClass);
			if (fromClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for object class "+
							from.getClass().getName());
				}
				return qr;
			}
			if (linkClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for link class "+
							linkClass.getName());
				}
				return qr;
			}
			// What is the class of the other object?
			Class otherObjectClass = null;
			String thisObjectRole = null;
			LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
			// role names the far end. When it is role A, the far object's class comes from role A
			// and from itself plays role B, and the reverse when it is role B.
			boolean roleIsA = info.isRoleA(role);
			if (roleIsA) {
		    	otherObjectClass = info.getRoleA().getValidClass();
		    	thisObjectRole = info.getRoleB().getName();
		    } else {
		    	otherObjectClass = info.getRoleB().getValidClass();
		    	thisObjectRole = info.getRoleA().getName();
		    } 
			String otherObjectClassGroup = dictionary.getGroupForClass(otherObjectClass);
			if (otherObjectClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for other class "+
							otherObjectClass.getName());
				}
				return qr;
			}
			// Remote service id check:
			String myServiceClassName = getClass().getName();
			// Only objects that came from this service, matched by class name and service name,
			// can be navigated, since their source ids are only meaningful here.
			ServiceIdentifier sourceId = ((Federated) from).getServiceId();
			if (sourceId == null
					|| !myServiceClassName.equals(sourceId.getClassName())
					|| !serviceName.equals(sourceId.getServiceName())) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: serviceId mismatch: "
							+ (sourceId == null ? null : sourceId.getClassName()) + " vs " + myServiceClassName + ", "
							+ (sourceId == null ? null : sourceId.getServiceName()) + " vs " + serviceName);
				}
				return qr;
			}
			// This is where we need to convert the link role to a url parameter value.
			Hashtable replaceables = new Hashtable();
			// The group and role values are URL-encoded before going into the template; the source
			// object id is inserted without encoding.
			replaceables.put("sourceObjectClass", WTURLEncoder.encode(fromClassGroup));
			replaceables.put("sourceObjectId", ((Federated)from).getSourceObjectId());
			replaceables.put("sourceObjectRole", WTURLEncoder.encode(thisObjectRole));
			replaceables.put("linkClass", WTURLEncoder.encode(linkClassGroup));
			replaceables.put("otherObjectClass", WTURLEncoder.encode(otherObjectClassGroup));
			replaceables.put("otherObjectRole", WTURLEncoder.encode(role));
			// Construct action name:
			String actionName = "com.ptc.findAssociationsByClass:"
										+ linkClass.getName() + ":"
										+ from.getClass().getName() + ":"
										+ role;
			String url = getActionURL(actionName, replaceables);
            if (url == null) {
                Object[] args = new Object[]{actionName, serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            // Substitute attribute values of the source object into the URL:
            url = substituteFieldValues(url, from); 
            // Attempt to retrieve the data--the call to the service is made here:
            qr = findRemoteAssociations (url, linkClass, role);
			// Return the data.
			if (qr != null && qr.hasMoreElements()) {
				ObjectVector objects = new ObjectVector();
				Object object;
				// With onlyOtherSide, link objects are dropped and only the far-end objects are
				// kept.
				if (onlyOtherSide) {
					while (qr.hasMoreElements()) {
						object = qr.nextElement();
						// Keep only the objects, not the links.
						if ( !linkClass.isInstance(object)) {
							objects.addElement(object);
						}
					}
				} else {
					// Otherwise only links are kept, and from is set on the end opposite role,
					// because the remote result only attaches the far-end objects.
					while (qr.hasMoreElements()) {
						object = qr.nextElement();
						if (linkClass.isInstance(object)) {
							if (roleIsA) {
								((ObjectToObjectLink)object).setRoleBObject(from);
							} else {
								((ObjectToObjectLink)object).setRoleAObject(from);
							}
							objects.addElement(object);
						}
					}
				}
				return new QueryResult(objects);
			}
			return qr;
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Criteria form of navigation: the QuerySpec supplies the filter, the link class from its
	// second table expression and an optional target class from its primary class.
	@Override
	public QueryResult navigate (Persistable from, String role, QuerySpec querySpec, boolean onlyOtherSide)
	throws FederationServicesException {
		if (VERBOSE) {
			System.out.println("FederatedInfoEngineService.navigate: object class="+from.getClass().getName()+", role="+role
					+", only other side="+(onlyOtherSide?"true":"false")	+", criteria: "+querySpec);
		}
		try {
			QueryResult qr = new QueryResult();
			// Check if we support this type of navigation:
			String filterClause = getTranslator().translateQuerySpec(querySpec);
			if (filterClause == null || ! (from instanceof Federated)) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" does not support navigation for criteria and "+
							from.getClass());
				}
				return qr;
			}
			InfoEngineTranslationTable dictionary = getTranslationTable();
			String fromClassGroup = dictionary.getGroupForClass(from.getClass());
			if (fromClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for object class "+
							from.getClass().getName());
				}
				return qr;
			}
	        // What is the class of the link object?
	        Class linkClass = null;
	        String linkClassGroup = null;
			// The link class is read from the second table expression of the spec, so a spec that
			// does not put the link table there gets an empty result.
			TableExpression teLink = querySpec.getFromClause().getTableExpressionAt(1);
			if (teLink != null) {
				linkClass = teLink.getTableClass();
				if (linkClass != null) {
					linkClassGroup = dictionary.getGroupForClass(linkClass);
				}
			}
			if (linkClass==null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" found no link class specified");
				}
				return qr;
			}
			if (linkClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for link class "+
							linkClass.getName());
				}
				return qr;
			}
			// What is the class of the target object?
			Class targetClass = null;
			String targetClassGroup = null;
			// The target class is optional; with no group for it, the targetClass placeholder is
			// left out of the replaceables.
			targetClass = querySpec.getPrimaryClass();
			if (targetClass != null) {
				targetClassGroup = dictionary.getGroupForClass(targetClass);
			}
			// What is the class of the other object?
			Class otherObjectClass = null;
			String thisObjectRole = null;
			LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
			// Same role resolution as the class form: role names the far end, and thisObjectRole
			// is the opposite role name.
			boolean roleIsA = info.isRoleA(role);
			if (roleIsA) {
		    	otherObjectClass = info.getRoleA().getValidClass();
		    	thisObjectRole = info.getRoleB().getName();
		    } else {
		    	otherObjectClass = info.getRoleB().getValidClass();
		    	thisObjectRole = info.getRoleA().getName();
		    } 
			String otherObjectClassGroup = dictionary.getGroupForClass(otherObjectClass);
			if (otherObjectClassGroup == null) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: "+serviceName+" has no translation for other class "+
							otherObjectClass.getName());
				}
				return qr;
			}
			// Remote service id check:
			String myServiceClassName = getClass().getName();
			ServiceIdentifier sourceId = ((Federated) from).getServiceId();
			if (sourceId == null
					|| !myServiceClassName.equals(sourceId.getClassName())
					|| !serviceName.equals(sourceId.getServiceName())) {
				if (VERBOSE) {
					System.out.println("FederatedInfoEngineService.navigate: serviceId mismatch: "
							+ (sourceId == null ? null : sourceId.getClassName()) + " vs " + myServiceClassName + ", "
							+ (sourceId == null ? null : sourceId.getServiceName()) + " vs " + serviceName);
				}
				return qr;
			}
			FromClause fromClause = querySpec.getFromClause();
			int tec = fromClause.getCount();
			// Joined with '-' in from-clause order, exactly as in findObjects(QuerySpec).
			StringBuffer filterGroups = new StringBuffer();
			for ( int n = 0; n < tec; n++) {
				TableExpression te = fromClause.getTableExpressionAt(n);
				Class tableClass = te.getTableClass();
				String tableGroup = dictionary.getGroupForClass(tableClass);
				if (tableGroup != null) {
					if (filterGroups.length()>0) {
						filterGroups.append('-');
					}
					filterGroups.append(tableGroup);
				}
			}
			// This is where we need to convert the link role to a url parameter value.
			Hashtable replaceables = new Hashtable();
			replaceables.put("filter", filterClause);
			replaceables.put("groups", filterGroups.toString());
			replaceables.put("sourceObjectClass", WTURLEncoder.encode(fromClassGroup));
			replaceables.put("sourceObjectId", ((Federated)from).getSourceObjectId());
			replaceables.put("sourceObjectRole", WTURLEncoder.encode(thisObjectRole));
			replaceables.put("otherObjectClass", WTURLEncoder.encode(otherObjectClassGroup));
			replaceables.put("otherObjectRole", WTURLEncoder.encode(role));
			replaceables.put("linkClass", WTURLEncoder.encode(linkClassGroup));
			if (targetClassGroup != null) {
				replaceables.put("targetClass", WTURLEncoder.encode(targetClassGroup));
			}
			// Construct action name:
			StringBuffer actionNameBuffer = new StringBuffer("com.ptc.findAssociationsByCriteria:"+linkClass.getName());
			if (targetClass != null) {
				actionNameBuffer.append(":"+from.getClass().getName());
			}
			actionNameBuffer.append(":"+role);
			String actionName = actionNameBuffer.toString();
			String url = getActionURL(actionName, replaceables);
            if (url == null) {
                Object[] args = new Object[]{actionName, serviceName};
                throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.ACTION_NOT_SUPPORTED, args);
            }
            // Substitute attribute values of the source object into the URL:
            url = substituteFieldValues(url, from); 
            // Attempt to retrieve the data--the call to the service is made here:
            qr = findRemoteAssociations (url, linkClass, role);
			// Return the data.
			if (qr != null && qr.hasMoreElements()) {
				ObjectVector objects = new ObjectVector();
				Object object;
				// Results are post-processed the same way as in the class form of navigate.
				if (onlyOtherSide) {
					while (qr.hasMoreElements()) {
						object = qr.nextElement();
						// Keep only the objects, not the links.
						if ( !linkClass.isInstance(object)) {
							objects.addElement(object);
						}
					}
				} else {
					while (qr.hasMoreElements()) {
						object = qr.nextElement();
						if (linkClass.isInstance(object)) {
							if (roleIsA) {
								((ObjectToObjectLink)object).setRoleBObject(from);
							} else {
								((ObjectToObjectLink)object).setRoleAObject(from);
							}
							objects.addElement(object);
						}
					}
				}
				return new QueryResult(objects);
			}
			return qr;
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	
	// Lists the Java classes the translation table defines, or an empty enumeration when no table
	// is available.
	@Override
	public Enumeration getSupportedObjectClasses () throws FederationServicesException {
		InfoEngineTranslationTable dictionary = getTranslationTable();
		if (dictionary == null) {
			return (new Vector()).elements();
		}
		return dictionary.getDefinedJavaClasses();		
	}
	
	// Derives the link class names from the keys of the find-associations-by-class templates,
	// taking the text between the prefix and the next ':'.
	@Override
	public Enumeration getSupportedLinkClasses () throws FederationServicesException {
		Vector linkClasses = new Vector();
		if (actionTable == null) {
			return linkClasses.elements();
		}
		Enumeration enumeration = actionTable.keys();
		String action, className;
		int index;
		String currentAction = "com.ptc.findAssociationsByClass:";
		int currentActionLength = currentAction.length();
		while (enumeration.hasMoreElements()) {
			action = (String)enumeration.nextElement();
			if (action.startsWith(currentAction)) {
				// Example: the prefix followed by "a.Link:b.Part:r" yields "a.Link", and the
				// prefix followed by just "a.Link" yields "a.Link" as well; a class with several
				// templates is listed once per template.
				index = action.indexOf(':', currentActionLength);
				if (index == -1) {
					className = action.substring(currentActionLength);
					linkClasses.addElement(className);
				} else {
					className = action.substring(currentActionLength,index);
					linkClasses.addElement(className);
				}
			}
		}
		return linkClasses.elements();
	}
	
	// The answer for each class is computed once from getSupportedObjectClasses and memoized; it
	// is kept even if the translation table changes later.
	@Override
	public boolean isQuerySupported (Class objectClass) throws FederationServicesException {
		Object o = queriesSupported.get(objectClass);
		if (o != null) {
			return ((Boolean)o).booleanValue();
		}
		Enumeration enumeration = getSupportedObjectClasses();
		Class nextClass;
		while (enumeration.hasMoreElements()) {
			nextClass = (Class)enumeration.nextElement();
			// Only exact class equality counts, so a subclass of a defined class is reported as
			// unsupported.
			if (objectClass.equals(nextClass)) {
				queriesSupported.put(objectClass, new Boolean(true));
				return true;
			}
		}
		queriesSupported.put(objectClass, new Boolean(false));
		return false;
	}
	
	// Memoized per link class like isQuerySupported; templates added later through
	// setActionURLTemplate do not change a stored answer.
	@Override
	public boolean isNavigationSupported (Class linkClass) throws FederationServicesException {
		Object object = navigationSupported.get(linkClass);
		if (object != null) {
			return ((Boolean)object).booleanValue();
		}		
		Enumeration enumeration = getSupportedLinkClasses();
		String nextClassName;
		while (enumeration.hasMoreElements()) {			
			// Names are compared ignoring case, so a template key whose class name differs only in
			// case still enables navigation.
			nextClassName = ((String)enumeration.nextElement()).toLowerCase();
			if (linkClass.getName().toLowerCase().equals(nextClassName)) {
				navigationSupported.put(linkClass, new Boolean(true));
				return true;
			}
		}
		navigationSupported.put(linkClass, new Boolean(false));
		return false;
	}
	
	// Empties the shared static cache, so entries of every service are dropped, not only this
	// one's.
	@Override
	public void purgeCaches () throws FederationServicesException {
		synchronized(objectCache) {
			Enumeration enumeration = objectCache.keys();
			while (enumeration.hasMoreElements()) {
				objectCache.remove((String)enumeration.nextElement());
			}
		}
	}
	
	// Creates the translator once through the no-argument constructor of the named class and binds
	// it to this service before first use.
	private QuerySpecTranslator getTranslator () throws FederationServicesException {
		try {
			if (translator != null) {
				return translator;
			}
			if (querySpecTranslator == null) {
				Object[] args = new Object[]{serviceName, "querySpecTranslator"};
				// A missing translator class name is reported as an unset property naming the
				// service and the property.
				throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.PROPERTY_NOT_SET, args);
			}
			translator = (QuerySpecTranslator)Class.forName(querySpecTranslator).newInstance();
			translator.setService(this);
			return translator;
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	// Replaces each %{name} marker with the URL-encoded value of from's attribute of that name,
	// and copies the text between markers unchanged.
	private String substituteFieldValues (String afterReplaceables, Persistable from)
	throws FederationServicesException {
		try {
			// Find any contained references to the attributes of the FROM object:
			int index = afterReplaceables.indexOf("%{");
			if (index == -1) {
				return afterReplaceables;
			}
			// Reference found.  Assume we'll need a string buffer:
			StringBuffer sbuf;
			// Text before the first marker is copied as is. For "q?id=%{number}&x=1", "q?id=" is
			// copied first.
			if (index > 0) {
				sbuf = new StringBuffer(afterReplaceables.substring(0,index));
			} else {
				sbuf = new StringBuffer();
			}
			int lastIndex;
			// The attribute table is built only once at least one marker exists, so URLs without
			// markers cost nothing extra.
			Hashtable fromAtts = ObjectOutputTable.createAttributeTable(from);
			while (index != -1) {
				lastIndex = afterReplaceables.indexOf('}', index+2);
				// An opening marker with no closing brace is copied through with the rest of the
				// string, which ends the scan.
				if (lastIndex == -1) {
					// No ending brace ... Pass through the substring as-is.
					sbuf.append(afterReplaceables.substring(index));
					index = -1;
				} else {
					String attName = 
						afterReplaceables.substring(index+2, lastIndex);
					// An attribute that is missing or null is replaced by nothing. For example,
					// "a%{x}b" becomes "ab" when x has no value.
					String attValue = (String)fromAtts.get(attName);
					if (attValue != null) {
						sbuf.append(WTURLEncoder.encode(attValue));
					}
					// The search for the next marker resumes after the closing brace, so text
					// inside a finished marker is never rescanned.
					index = afterReplaceables.indexOf("%{",lastIndex+1);
					if (index == -1) {
						sbuf.append(afterReplaceables.substring(lastIndex+1));
					} else {
						if (lastIndex+1 < index) {
							sbuf.append(afterReplaceables.substring(lastIndex+1, index));
						}
					}
				}
			}
			return sbuf.toString();
		} catch (Exception ex) {
			if (ex instanceof FederationServicesException) {
				throw ((FederationServicesException)ex);
			}
			throw new FederationServicesException(ex);
		}
	}
	
	// Stores attributes under the key with an expiry of now plus objectCacheTTL; with the default
	// TTL, an entry written at time T is served until T+60000.
	private void updateObjectCache (String cachedObjectKey, Hashtable attributes) {
		synchronized (objectCache) {
			long now = System.currentTimeMillis();
			// The sweep runs only when the shared cache already holds more entries than this
			// instance's size setting. It drops only expired entries, so live ones stay and the
			// table can remain above that size.
			if (objectCache.size()>objectCacheSize) {
				// Remove expired entries (this may remove everything).
				Enumeration enumeration = objectCache.keys();
				String nextKey;
				CachedAttributeTable nextCat;
				while (enumeration.hasMoreElements()) {
					nextKey = (String)enumeration.nextElement();
					nextCat = (CachedAttributeTable)objectCache.get(nextKey);
					if (nextCat.getExpirationTime() <= now) {
						objectCache.remove(nextKey);
					}
				}
			}
			long expirationTime = now + objectCacheTTL;
			objectCache.put(cachedObjectKey, new CachedAttributeTable(attributes, expirationTime));
		}
	}
	
	// Restores the persistent fields in a fixed order after the superclass state; the order must
	// match the order in which data under this version id was written, or stored services cannot
	// be read.
	@Override
	boolean readVersion_4596546799523087349L(ObjectInput input, long theVersionIdentifier, boolean superAlreadyRead)
	        throws IOException, ClassNotFoundException {
	    // The superclass fields come first in the stream and are read here only when the caller
	    // has not already consumed them.
	    if (!superAlreadyRead) {
	        super_readExternal_FederatedInfoEngineService(input);
	    }

	    actionTable = (Hashtable) input.readObject();

	    objectCacheSize = input.readInt();

	    objectCacheTTL = input.readLong();

	    proxyExpirationInterval = input.readLong();

	    proxyRefreshInterval = input.readLong();

	    querySpecTranslator = (String) input.readObject();

	    serviceName = (String) input.readObject();

	    serviceURL = (String) input.readObject();

	    tightlyCoupled = input.readBoolean();

	    translationTableName = (String) input.readObject();

	    return true;
	}
}
