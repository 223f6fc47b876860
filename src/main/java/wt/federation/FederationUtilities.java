package wt.federation;

import com.ptc.windchill.keystore.WTKeyStoreUtil;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.content.URLData;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.fcResource;
import wt.federation.PrincipalManager.DirContext;
import wt.folder.FolderHelper;
import wt.index.IndexerSet;
import wt.lifecycle.LifeCycleHelper;
import wt.locks.Lock;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.AttributeHolder;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.pom.ObjectIsStaleException;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.TeamHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.IterationInfo;
import wt.vc.VersionInfo;
import wt.vc.wip.CheckoutInfo;

/**
 * FederationUtilities provides static utility functions
 * to facilitate programming within the Federation Services framework.
 */
public class FederationUtilities implements RemoteAccess {

	/** Header for versioning */
	private static final String versionID =
		"$Header: $";

	/** Resource bundle for federation services framework */
	private static final String FC_RESOURCE = "wt.fc.fcResource";
	private static final String RESOURCE = "wt.federation.federationResource";
	private static final String CLASSNAME = FederationUtilities.class.getName();

	/** Default authorization property prefix */
	private static final String AUTH_PROPERTY_PREFIX = "wt.federation.defaultAuthorization.";

	/** Contains base-64 encoded basic authorization strings, keyed by
	 * <protocol>://wt-user@<host>[:<port#>], where protocol, host and port#
	 * are derived from the Internet address of a service request */
	private static Hashtable credentialsCache = new Hashtable();

	/** Default property values */
	private static String defaultDomain = null;
	private static String defaultFolder = null;
	private static String defaultIndexer = null;
	private static String defaultLifeCycleName = null;
	private static String defaultOwner = null;
	private static String defaultTeamTemplate = null;
	private static long proxyRefreshQueueInterval;
	private static String proxyRefreshQueueName;
	private static String SAXDriver;
	private static Hashtable subclassCache = new Hashtable();

	/** Default domain name qualifier for user names in 3rd party federated components */
	private static String userDomainQualifier;

	/** Verbose output flag */
	private static boolean VERBOSE;

	/** Punctuation characters that need to be URL-encoded */
	private static final String urlSpecials = "!#%^&+?/ \t";

	/** Characters in a distinguished name that require a ("\") escape character:
        backslash (\), plus (+), comma (,), less than (<), greater than (>),
        semi-colon (;) and double quote (").
     */
    public static final String LDAP_SPECIAL_CHARS_DN = "\\+,<>;\"";

    /** Characters in an LDAP search filter that require a ("\") escape character:
        backslash (\), left/right parens () and asterisk (*).
     */
    public static final String LDAP_SPECIAL_CHARS_FILTER = "\\()*";

	/** Hexadecimal digits for URL-decoding */
	private static final String hexDigits = "0123456789ABCDEFabcdef";

	/** True if this code is executing on the server */
	static final boolean SERVER = RemoteMethodServer.ServerFlag;

	/** Critical section interlock for enqueueing read requests */
	public static String queueInterlock = null;

	/** An instance of the ReferenceFactory */
	private static ReferenceFactory referenceFactory = new ReferenceFactory();
	private static String LOCAL_DOMAIN = null;
	private static String LOCAL_GUID = null;

	/**
	 * Static initializer
	 */
	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();

			defaultDomain =
				properties.getProperty(
					"wt.federation.defaultDomain",
					AdministrativeDomainHelper.SYSTEM_DOMAIN);

			defaultFolder =
				properties.getProperty("wt.federation.defaultFolder", null);

			defaultIndexer =
				properties.getProperty("wt.federation.defaultIndexer", null);

			defaultLifeCycleName =
				properties.getProperty(
					"wt.federation.defaultLifeCycleName",
					"Default");

			defaultOwner =
				properties.getProperty("wt.federation.defaultOwner", null);

			defaultTeamTemplate =
				properties.getProperty("wt.federation.defaultTeamTemplate", null);

			proxyRefreshQueueName =
				properties.getProperty(
					"wt.federation.proxyRefreshQueue",
					"ProxyRefresh");
					
			proxyRefreshQueueInterval =
				properties.getProperty(
					"wt.federation.defaultProxyRefreshQueueInterval",
					60);

			// A new String instance rather than the literal, so the lock used in
			// enqueueRefreshRequest is not shared with other code that synchronizes on the
			// interned resource name.
			queueInterlock = new String(RESOURCE);
			
			SAXDriver =
				properties.getProperty(
					"wt.federation.SAXDriver",
					"org.apache.xerces.parsers.SAXParser");

			userDomainQualifier =
				properties.getProperty("wt.federation.userDomainQualifier");

			VERBOSE =
				properties.getProperty("wt.federation.verbose", false);

		} catch (Throwable t) {

			// Any failure here aborts loading the class, so every later use of FederationUtilities
			// fails with NoClassDefFoundError rather than running with half-read defaults.
			System.err.println("Error initializing " + CLASSNAME);
			t.printStackTrace(System.err);

			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Retrieve the generic subclass associated with an instance
	 * of a sub-class of Federated.
	 * @param clazz Class of the subclass of Federated
	 * @exception FederationServicesException if there is no generic subclass for this Class.
	 */
	public static Class getFederatedSubclass(Class clazz)
		throws FederationServicesException {
		return FederationServerHelper.getFederatedSubclass(clazz);
	}

	/**
	 * Preset certain RevisionControlled attributes.
	 * More specifically, assign Domain, Owner, LifeCycle, TeamTemplate, Checkout, Lock,
	 * Ownership, Location, Iteration, Version, and Indexer
	 * from default property values where they are missing.
	 * @param controlled The RevisionControlled attributes are
	 * assigned to this parameter.
	 * @exception FederationServicesException if unable to set the RevisionControlled attributes.
	 */
	public static void presetRevisionControlled(RevisionControlled controlled)
		throws FederationServicesException {

		try {
			// The result is discarded; the call only has to succeed before any default is applied,
			// so a controlled object whose master cannot be reached fails before being changed.
			controlled.getMaster();
			
			// The domain is assigned first because the team template lookup further down reads it
			// back through getDomainRef().
			if (controlled.getDomainRef() == null) {
				controlled.setDomainRef(
					AdministrativeDomainHelper.getAdminDomainRef(defaultDomain));
			}

			// Without a configured default owner the session principal becomes the owner. The
			// second ownership check further down uses the administrator instead and only applies
			// if this step left ownership unset.
			if (controlled.getOwnership() == null) { // doesn't have Ownership object - assign one

				OwnershipHelper.setOwner(
					controlled,
					defaultOwner == null
						? SessionHelper.manager.getPrincipal()
						: OrganizationServicesHelper.manager.getPrincipal(defaultOwner));
					
			} // end if (controlled.getOwnership() == null)
			if (controlled.getState() == null) { // doesn't have a LifeCycle Object - assign one
				LifeCycleHelper.setLifeCycle(
					controlled,
					LifeCycleHelper.service.getLifeCycleTemplate(
						defaultLifeCycleName));
			}

			if (controlled.getTeamTemplateId() == null
				&& defaultTeamTemplate != null) { // doesn't have a TeamTemplate Object - assign one
				// A name containing " (" is passed to the lookup as it stands; any other name is
				// looked up within the object's administrative domain.
				if (defaultTeamTemplate.indexOf(" (") != -1) {
					TeamHelper.setTeamTemplate(
						controlled,
						TeamHelper.service.getTeamTemplate(defaultTeamTemplate));
				} else {
					TeamHelper.setTeamTemplate(
						controlled,
						TeamHelper.service.getTeamTemplate(
							(AdministrativeDomain) controlled.getDomainRef().getObject(),
							defaultTeamTemplate));
				}

			} // end if (controlled.getTeamTemplateId() == null)

			// fill in whatever is still missing

			if (controlled.getCheckoutInfo() == null) {
				controlled.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
			}

			if (controlled.getLock() == null) {
				controlled.setLock(Lock.newLock());
			}

			// Fallback for when setOwner above did not produce an Ownership; the default owner
			// still wins, otherwise the administrator is used, not the session principal.
			if (controlled.getOwnership() == null) {

				controlled.setOwnership(
					Ownership.newOwnership(
						defaultOwner != null
							? OrganizationServicesHelper.manager.getPrincipal(defaultOwner)
							: SessionHelper.manager.getAdministrator()));
			}

			if (controlled.getFolderingInfo() == null) {
				if (defaultFolder != null) {
					FolderHelper.assignLocation(controlled, defaultFolder);
				} else {
					// With no configured folder the object goes to the personal cabinet returned
					// for a null principal.
					FolderHelper.assignLocation(controlled, FolderHelper.service.getPersonalCabinet(null));
				}
			}

			if (controlled.getIterationInfo() == null) {
				controlled.setIterationInfo(IterationInfo.newIterationInfo());
			}

			if (controlled.getVersionInfo() == null) {
				controlled.setVersionInfo(VersionInfo.newVersionInfo());
			}

			// An existing indexer set is kept; a new one is built only when a default indexer is
			// configured.
			if (controlled.getIndexerSet() == null && defaultIndexer != null) {

				IndexerSet indexerSet = new IndexerSet();
				indexerSet.addIndexer(defaultIndexer);

				controlled.setIndexerSet(indexerSet);
			}

		} catch (Exception e) {
			// Every failure reaches the caller as a FederationServicesException, with any other
			// exception wrapped as its cause.
			throw (e instanceof FederationServicesException)
				? (FederationServicesException) e
				: new FederationServicesException(e);
		}
	}

	/**
	 * Initiate a refresh of the information in the proxy
	 * object for the specified source object in a federated independent domain.
	 *
	 * @param federated Federated
	 * @exception FederationServicesException When there is a failure to refresh the proxy
	 */
	public static void refresh(Federated federated)
		throws FederationServicesException {

			FederationServerHelper.service.refresh(federated);

	}

	/**
	 * Initialize a proxy object for a source object in a
	 * federated independent domain, i.e. a repository
	 * (see FederationServerHelper.initializeProxy).
	 *
	 * @param federated Proxy instance to be initialized with information for the source object
	 * @param service Repository containing the original source object
	 * @exception FederationServicesException When there is a failure to initialize the proxy
	 */
	public static void initializeProxy(Federated federated, FederatedService service)
		throws FederationServicesException {
		FederationServerHelper.initializeProxy(federated, service);
	}

	/**
	 * Static wrapper for StandardFederationService.refreshProxy(Federated);
	 * @see	wt.federation.StandardFederationService
	 * @exception FederationServicesException for any problems.
	 */
	public static void refreshProxy(Federated federated)
		throws FederationServicesException {
		StandardFederationService.refreshProxy(federated);
	}
	
	/**
	 * Refresh the proxy identified by an object identifier; this is the
	 * method placed on the proxy refresh queue.
	 * @see	wt.federation.StandardFederationService
	 * @exception FederationServicesException for any problems.
	 */
	public static void refreshProxy(ObjectIdentifier ufid)
		throws FederationServicesException {
		StandardFederationService.refreshProxy(ufid);
	}

	/**
	 * Static wrapper for initiating a refresh of the proxy cache for a vector of federated proxies.
	 * @param proxyVector A vector of federated proxies to be refreshed.
	 * @exception FederationServicesException for any problems.
	 */
	public static void refreshProxyVector(ObjectVector proxyVector)
		throws FederationServicesException {
		try {
			Enumeration proxyQueryEnum = proxyVector.elements();
			// call refresh for each item in original query
			while (proxyQueryEnum.hasMoreElements()) {
				// Refreshes run one at a time in vector order; the first failure stops the loop,
				// so later proxies are not refreshed.
				refreshProxy( (Federated) proxyQueryEnum.nextElement());
			}
		} catch (Exception e) {
			throw (e instanceof FederationServicesException)
				? (FederationServicesException) e
				: new FederationServicesException(e);
		}

	}

	/**
	 * Synchronize the information in a proxy object with its
	 * corresponding original source object.
	 * 
	 * @param source Original object whose contents are to be reflected in the proxy
	 * @param target Proxy object that reflects certain contents of the original
	 * @exception FederationServicesException for any problems.
	 */
			public static void syncObjects (Externalizable source, Externalizable target)
                		throws FederationServicesException {
		try {
			FederationHelper.service.syncObjects(source, target);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
					? (FederationServicesException) wte
					: new FederationServicesException(wte);
		}
	}

	/**
	 * Static wrapper for a check of whether the proxy refresh interval has expired.
	 * @param federated Federated proxy object.
	 * @return boolean True If the refresh interval has expired, False otherwise.
	 * @exception FederationServicesException for any problems.
	 */
	public static boolean hasExpired(Federated federated) throws FederationServicesException {
		return FederationServerHelper.hasExpired(federated);
	}

	/**
	 * Static wrapper for determining whether a proxy needs refreshing.
	 * @param federated Federated proxy object.
	 * @return boolean True If a refresh is needed, False otherwise.
	 * @exception FederationServicesException for any problems.
	 */
	public static boolean isStale(Federated federated) throws FederationServicesException {
        	return FederationServerHelper.isStale(federated);
	}

	/**
	 * Static wrapper for refreshing a proxy when it is stale.
	 * @exception FederationServicesException for any problems.
	 */
	public static void refreshIfStale(Federated federated)
		throws FederationServicesException {
		FederationServerHelper.service.refreshIfStale(federated);
	}

	/**
	 * Place a method call on the proxy refresh queue indicating that
	 * the proxy contents of the specified Federated object should be
	 * refreshed. A request is not queued again if a ready entry for
	 * the same object is already waiting in the queue.
	 *
	 * @param federated Federated object to have its proxy contents refreshed.
	 * @exception FederationServicesException for any problems.
	 */
	public static void enqueueRefreshRequest(Federated federated)
		throws FederationServicesException {
		if (VERBOSE) {
			System.out.println(
				"FederationUtilities.enqueueRefreshRequest: " + federated
					+ " with source " + federated.getSourceObjectId()
					+ " of " + federated.getServiceId());
		}
		// The request runs in a fresh session context as administrator; the finally block restores
		// the caller's context on every path, including the early return.
		SessionContext oldContext = SessionContext.newContext();
		try {
			// set administrator
			WTPrincipal administrator = SessionHelper.manager.getAdministrator();
			// Without an administrator nothing is queued and the method returns quietly.
			if (administrator == null) {
				return;
			}
			SessionHelper.manager.setAdministrator();

			// get the named queue - create if not present
			ProcessingQueue queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
			if (queue == null) {
				if (VERBOSE) {
					System.out.println(
						"FederationUtilities.enqueueRefreshRequest: create queue "
							+ proxyRefreshQueueName);
				}
				// Another server may create the same queue at the same moment; the stale and
				// uniqueness failures are taken to mean it now exists, so it is read again instead
				// of failing.
				try {
					queue = QueueHelper.manager.createQueue(proxyRefreshQueueName);
				} catch (ObjectIsStaleException e) {
					queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
				} catch (UniquenessException e) {
					queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
				}
			}
			// An inactive queue is given the configured interval (default 60 from
			// wt.federation.defaultProxyRefreshQueueInterval) before it is started.
			if (!QueueHelper.manager.isActive(queue)) {
				if (VERBOSE) {
					System.out.println(
						"FederationUtilities.enqueueRefreshRequest: start queue "
							+ proxyRefreshQueueName);
				}
				QueueHelper.manager.setInterval(queue, proxyRefreshQueueInterval);
				QueueHelper.manager.startQueue(queue);
			}

			// search existing entries in queue which are ready
			// and which have the same federated as this refresh request
			ObjectIdentifier federatedId = PersistenceHelper.getObjectIdentifier((Persistable) federated);
			// Scanning for an existing entry and adding a new one happen under one lock, so two
			// threads in this JVM cannot both queue the same object. Only READY entries count; an
			// entry already running or failed does not stop a new request.
			synchronized (queueInterlock) {
				boolean queueEntryFound = false;
				Enumeration entries = QueueHelper.manager.queueEntries(queue, "READY");
				while (entries.hasMoreElements() && !queueEntryFound) {
					QueueEntry entry = (QueueEntry) entries.nextElement();
					Vector args = entry.getArgs();
					// Only single-argument entries are compared, matching the shape of the entries
					// added below.
					if (args.size() == 1) {
						MethodArgument arg = (MethodArgument) args.elementAt(0);
						ObjectIdentifier argId = (ObjectIdentifier) arg.getArg();
						queueEntryFound = federatedId.equals(argId);
					}
				}
				// if not found, queue a refresh entry for this object
				if (!queueEntryFound) {
					Class[] types = { ObjectIdentifier.class };
					Object[] values = { federatedId };
					// The queue later calls refreshProxy(ObjectIdentifier) on this class; the
					// method name, CLASSNAME and the one-element signature must stay in step with
					// that method.
					queue.addEntry(administrator, "refreshProxy", CLASSNAME, types, values);
					if (VERBOSE) {
						System.out.println(
							"FederationUtilities.enqueueRefreshRequest: added entry to queue for "
								+ federated + " with source " + federated.getSourceObjectId()
								+ " of " + federated.getServiceId());
					}
				} else if (VERBOSE) {
					System.out.println(
						"FederationUtilities.enqueueRefreshRequest: refresh request already queued for "
							+ federated + " with source " + federated.getSourceObjectId()
							+ " of " + federated.getServiceId());
				}
			}
		} catch (Throwable t) {
			// Enqueue failures are only logged; the caller is never told the refresh was not
			// queued.
			System.out.println(
				"FederationUtilities.enqueueRefreshRequest: unable to enqueue refresh request for "
					+ federated + " with source " + federated.getSourceObjectId()
					+ " of " + federated.getServiceId());
			t.printStackTrace(System.out);
		} finally {
			// reset context
			SessionContext.setContext(oldContext);
		}

	}

	/**
	 * Check if the proxy contents are fresh (current), and if not, refresh them
	 * @param obj	Original object to be checked.
	 * @exception FederationServicesException for any problems.
	 */
	public static Persistable checkFreshness(Persistable obj)
		throws FederationServicesException {
		return FederationServerHelper.service.checkFreshness(obj);
	}

	/**
	 * Checks each element of a QueryResult for freshness
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult checkFreshness(QueryResult objs)
		throws FederationServicesException {
		return FederationServerHelper.service.checkFreshness(objs);
	}

	/**
	 * Store a proxy for a Federated object.
	 *
	 * @param federated Federated proxy to be stored
	 * @exception FederationServicesException for any problems.
	 */
	public static Federated storeProxy(Federated federated)
		throws FederationServicesException {
		try {
			return FederationHelper.service.storeProxy(federated);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Retrieve the FederatedService associated with a
	 * Federated proxy.
	 * @return the FederatedService instance associated
	 * 		   with the source of the Federated proxy.
	 * @exception FederationServicesException for any problems.
	 */
	public static FederatedService getService(Federated federated)
		throws FederationServicesException {
		try {
			return FederationHelper.service.getService(federated);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Construct the URL to the specified action for all operations which
	 * apply to a single object as a parameter to the operation (e.g. refresh,
	 * navigate, query object properties).
	 *
	 * @return the URL string to retrieve information via the InfoEngine API
	 *	       for the source object from the service on which it resides
	 */
	public static String getActionURL(FederatedService service, String action, Hashtable queryParams) {
		return FederationHelper.getActionURL(service, action, queryParams);
	}

	/**
	 * Determine whether both objects derived from the
	 * same source object in the same service.
	 * @return true if the two objects derived from the
	 * same source object in the same service.
	 * @exception FederationServicesException for any problems.
	 */
	public static boolean haveSameSource(Object obj1, Object obj2)
		throws FederationServicesException {
		return FederationHelper.haveSameSource(obj1, obj2);
	}

	/**
	 * Place any new elements of a source query result in the target.
	 */
	public static void appendNewElements(QueryResult targetResult, QueryResult sourceResult)
		throws FederationServicesException {
		FederationHelper.appendNewElements(targetResult, sourceResult);
	}

	/**
	 * Query for RemoteInfo elements and convert them to
	 * a Vector of Hashtable instances, one for each "exported"
	 * element in the "contentList".
	 *
	 * @param actionURL URL path for which to retrieve
	 *		  export content list for remote information
	 * @return Vector of Hashtable instances, one for each "exported"
	 *		  element in the "contentList".
	 * @exception FederationServicesException when unable to query for external objects.
	 */
	public static Vector retrieveInfoEngineObjects(String actionURL)
		throws FederationServicesException, WTException {
		return FederationHelper.service.retrieveInfoEngineObjects(actionURL);
	}

	/**
	 * Open an input stream to the content of a federated object whose content
	 * is derived from an object on a remote server.
	 *
	 * @param federated Federated object whose content is to be retrieved.
	 * @exception FederationServicesException When the service has no retrieve action
	 */
	public static InputStream getSourceInputStream(Federated federated)
		throws FederationServicesException, WTException {

		FederatedService service = federated.getService();

		String actionURL = service.getActionURL("com.ptc.retrieveObject", federated.getSourceObjectId());
		// A service that offers no retrieve action is reported with message "8", naming the action
		// and the service.
		if (actionURL == null) {
			Object[] args = { "com.ptc.retrieveObject" , service.getServiceName() };
			throw new FederationServicesException(
				null, RESOURCE, federationResource.ACTION_NOT_SUPPORTED, args);
		} else {
			return invokeInfoEngineTemplate(actionURL);
		}
	}

	/**
	 * Invoke an EXPORT InfoEngine template.
	 *
	 * @param actionURL URL path to the template to be invoked
	 *		  with parameters as name-value pairs
	 * @return The output stream from the InfoEngine invocation
	 * @exception FederationServicesException when unable to invoke the template.
	 */
	public static InputStream invokeInfoEngineTemplate(String actionURL)
		throws FederationServicesException, WTException {
		return FederationServerHelper.service.invokeInfoEngineTemplate(actionURL);
	}

	/**
	 * Invoke an EXPORT InfoEngine template.
	 *
	 * @param actionURL URL path to the template to be invoked
	 * @param queryParams Parameters expressed as name-value pairs in a Hashtable
	 * @return The output stream from the InfoEngine invocation
	 * @exception FederationServicesException when unable to invoke the template.
	 */
	public static InputStream invokeInfoEngineTemplate(String actionURL, Hashtable queryParams)
		throws FederationServicesException, WTException {
		return FederationServerHelper.service.invokeInfoEngineTemplate(actionURL, queryParams);
	}

	/**
	 * Execute an HTTP request and return the content of the response.
	 *
	 * @see wt.federation.FederatedHttpResponse
	 *
	 * @param method Http method (get, put, post, delete)
	 * @param urlString Absolute URL for the request
	 * @param bodyPart Optional body part of the request
	 * @exception FederationServicesException when unable to invoke the URL.
	 * @exception WTException
	 */
	public static FederatedHttpResponse executeHTTPRequest(String method, String urlString, FederatedHttpBodyPart bodyPart)
		throws FederationServicesException, WTException {

		// On a client the whole request is forwarded to the method server and run there.
		// Exceptions raised remotely are passed back as-is when they are
		// FederationServicesException or WTException and wrapped otherwise.
		if (!SERVER) {
			try {
				Class[] signature = { String.class, String.class, FederatedHttpBodyPart.class };
				Object[] arguments = { method, urlString, bodyPart};

				return (FederatedHttpResponse) RemoteMethodServer.getDefault().invoke(
					"executeHTTPRequest", CLASSNAME, null, signature, arguments);
			} catch (InvocationTargetException e) {
				Throwable targetEx = e.getTargetException();
				if (targetEx instanceof FederationServicesException) {
					throw (FederationServicesException) targetEx;
				} else if (targetEx instanceof WTException) {
					throw (WTException) targetEx;
				} else {
					Object[] argArray = { "executeHTTPRequest" };
					throw new WTException(targetEx, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, argArray);
				}
			} catch (RemoteException e) {
				Object[] argArray = { "executeHTTPRequest" };
				throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, argArray);
			}
		}

		FederatedHttpConnection connection = null;

		try {
			connection = new FederatedHttpConnection();

			URL url = new URL(urlString);
			// The first attempt uses a cached per-user credential or nothing; without a challenge
			// no realm is known, so no default credential can be found yet.
			String authorization = getAuthorization(url, null, false);
			// authorizationSent is true only while the current header came from the cache or
			// default lookup, not from answering a challenge. A 401 uses it to decide between one
			// retry with fresh credentials and giving up.
			boolean authorizationSent = authorization != null;
			FederatedHttpResponse response;
			Vector visited = new Vector();
			visited.addElement(url.toString());

			/*
				Resend the request to the new location on 301/302 redirects and
				with fresh credentials on a 401 authorization challenge.
			 */

			while (true) {

				connection.setUrl(url);
				connection.setMethod(method);

				if (authorization != null) {
					connection.addHeading("Authorization", authorization);
				}

				if (bodyPart != null) {
					// Headers and payload are added again on every pass because a redirect or
					// retry rebuilds the request on the same connection object.
					connection.addPayload(bodyPart);
				}

				if (VERBOSE) {
					System.out.println("FederationUtilities.executeHTTPRequest: " +
						method + " " + url);
				}

				response = connection.executeRequest();

				int status = response.getStatus();

				if (VERBOSE) {
					System.out.println("FederationUtilities.executeHTTPRequest: " +
						status + " " + response.getMessage());
				}

				// Any 2xx ends the loop and returns the response; the connection is closed before
				// the caller reads it.
				if (status >= 200 && status <= 299) {
					connection.close();
					return response;
				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					/*
						An authorization obtained from a challenge that is rejected
						again is a failure. An initial (possibly cached) authorization
						gets one retry with refreshed credentials.
					 */
					if (authorization != null && !authorizationSent) {
						Object[] args = { url.toString() };
						throw new FederationServicesException(
							null, RESOURCE, federationResource.AUTHORIZATION_FAILED, args);
					} else {
						/*
							Take a look at the challenge header to see if the server is
							looking for basic authorization and has provided a realm. If
							so, try to get the credentials and resubmit the request.
						 */
						authorization = getAuthorization(
							url, response.getContent().getHeading("WWW-Authenticate"), true);

						// The next header answers a challenge, so a second 401 with it ends the
						// loop instead of retrying forever.
						authorizationSent = false;

						if (authorization == null) {
							Object[] args = { url.toString() };
							throw new FederationServicesException(
								null, RESOURCE, federationResource.AUTHORIZATION_FAILED, args);
						} else {
							String connectionState = response.getContent().getHeading("Connection");

							// A server that announced Connection: close needs a new connection;
							// otherwise the same connection is reset and reused for the retry.
							if (connectionState != null && connectionState.equalsIgnoreCase("close")) {
								connection.close();
							} else {
								connection.resetRequest();
							}
						}
					}
				} else if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
					String newLocation = response.getContent().getHeading("Location");
					// A redirect without a Location header leaves the loop, and that 3xx response
					// is returned to the caller as if it succeeded.
					if (newLocation == null) {
						break;
					}
					url = new URL(newLocation);
					if (visited.contains(url.toString())) {
						Object[] args = { url.toString(), new Integer(status), response.getMessage() };
						throw new FederationServicesException(
							null, RESOURCE, federationResource.HTTP_REQUEST_FAILED, args);
					}
					visited.addElement(url.toString());
					// The new location may be another host or port, so credentials are looked up
					// again for it and the old connection is closed.
					authorization = getAuthorization(url, null, false);
					authorizationSent = authorization != null;
					connection.close();
				} else {
					// Every other status, including 1xx, other 3xx and all 4xx/5xx except 401,
					// fails with message "22" carrying URL, status and message.
					Object[] args = { url.toString(), new Integer(status), response.getMessage() };
					throw new FederationServicesException(
						null, RESOURCE, federationResource.HTTP_REQUEST_FAILED, args);
				}
			}

			connection.close();
			return response;
		} catch (Exception e) {
			// Any failure closes the connection before the exception is rethrown as a
			// FederationServicesException.
			if (connection != null) {
				connection.close();
			}

			throw (e instanceof FederationServicesException)
				? (FederationServicesException) e
				: new FederationServicesException(e);
		}
	}

	/**
	 * Get the QueryResult consisting all of FederatedService objects that
	 * support queries for objects of a particular type.
	 *
	 * @return QueryResult consisting all of FederatedService objects that can be
	 *		   delegated to for the query.
	 *
	 * @exception FederationServicesException when unable to get federated services.
	 */
	public static QueryResult getQueryableServices(Class theClass)
		throws FederationServicesException {
		try {
			ObjectVector theVector = new ObjectVector();
			QueryResult qr = getAllServices();
			int offer = 0;
			while (qr.hasMoreElements()) {
				FederatedService theService = (FederatedService) qr.nextElement();
				if (theService.isQuerySupported(theClass)) {
					theVector.addElement(theService);
					offer++;
				}
			}
			if (VERBOSE) {
				System.out.println("FederationUtilities.getQueryableServices: " +
					offer + " services can query \"" + theClass + "\"");
			}
			// An empty QueryResult is returned rather than null when no service qualifies.
			return (offer > 0) ? new QueryResult(theVector) : new QueryResult();
		} catch (Exception ex) {
			throw (ex instanceof FederationServicesException)
				? (FederationServicesException) ex
				: new FederationServicesException(ex);
		}
	}

	/**
	 * Get the QueryResult consisting all of FederatedService objects that
	 * can navigate instances of a particular type.
	 *
	 * @param clazz The target class of objects in a navigation request.
	 * @return QueryResult consisting all of FederatedService objects that can navigate 
	 * the specified target class.
	 *
	 * @exception FederationServicesException when unable to get services that support navigation of a given class.
	 */
	public static QueryResult getNavigableServices(Class clazz)
		throws FederationServicesException {
		try {
			ObjectVector services = new ObjectVector();
			QueryResult qr = getAllServices();
			int offer = 0;
			while (qr.hasMoreElements()) {
				FederatedService service = (FederatedService) qr.nextElement();
				if (service.isNavigationSupported(clazz)) {
					services.addElement(service);
					offer++;
				}
			}
			if (VERBOSE) {
				System.out.println("FederationUtilities.getNavigableServices: " +
					offer + " services can navigate \"" + clazz + "\"");
			}

			return (offer > 0) ? new QueryResult(services) : new QueryResult();
		} catch (Exception ex) {
			throw (ex instanceof FederationServicesException)
				? (FederationServicesException) ex
				: new FederationServicesException(ex);
		}
	}

	/**
	 * Retrieve all FederatedService instances configured for the local federated system.
	 *
	 * @return QueryResult consisting all of FederatedService objects configured for the local federated system.
	 *
	 * @exception FederationServicesException When unable to obtain the FederatedService instances
	 */
	public static QueryResult getAllServices()
		throws FederationServicesException {
		try {
			return FederationServerHelper.service.getAllServiceObjects();
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Find a WTUser by the attribute "name" and the given value for name
	 * in all remote services.
	 * Note that the attribute name is unqualified - it must be just the value
	 * passed in, not someone@example.com.  The filter used will be name=someone.
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findUser(String matchValue)
		throws FederationServicesException {
		return findUser(matchValue, getAllServices());
	}

	/**
	 * Find a WTUser by the attribute "name" and the given value for name
	 * in each of the services provided by the caller.
	 * Note that the attribute name is unqualified - it must be just the value
	 * passed in, not someone@example.com.  The filter used will be name=someone.
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findUser(String matchValue, Enumeration services)
		throws FederationServicesException {
		return findUser("name", matchValue, services);
	}

	/**
	 * Find a WTUser by a specified attribute and the given value for
	 * that attribute in all remote services.
	 * Note that for the "name" attribute, the attribute value is unqualified - it must be just
	 * the value passed in, not someone@example.com.  The filter used will be name=someone.
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findUser(String attribute, String matchValue)
		throws FederationServicesException {
		return findUser(attribute, matchValue, getAllServices());
	}

	/**
	 * Find a WTUser by a specified attribute and the given value for
	 * that attribute in each of the services provided by the caller.
	 * Note that for the "name" attribute, the attribute value is unqualified - it must be just
	 * the value passed in, not someone@example.com.  The filter used will be name=someone.
	 * @exception FederationServicesException for any problems, including more than one match.
	 */
	public static QueryResult findUser(
		String attribute,
		String matchValue,
		Enumeration services)
		throws FederationServicesException {
		if (SERVER) {

			if (VERBOSE) {
				System.out.println(
					"FederationUtilities.findUser: " + attribute + "=" + matchValue);
			}

			try {
				/* return the local user if found */

				QuerySpec qs = new QuerySpec(WTUser.class);
				QueryResult qr;

				if (userDomainQualifier != null) {
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							attribute,
							"=",
							matchValue + "@" + userDomainQualifier));
					qr = PersistenceHelper.manager.find(qs);
				} else {
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							attribute,
							"=",
							matchValue));
					// Whichever branch ran, qs now holds the condition and is sent unchanged to
					// every remote service below.
					qr = new QueryResult();
				}
				// A null enumeration returns only the local result, which is empty when no
				// qualifier is configured.
				if (services == null) {
					return qr;
				}

				// look for a match in all other services (not local)

				while (services.hasMoreElements()) {
					FederatedService service = (FederatedService) services.nextElement();

					// query the service - report and continue on exceptions
					if (VERBOSE) {
						System.out.println(
							"FederationUtilities.findUser: query "
								+ service.getServiceName());
					}
					// A failing service is logged and skipped so one unreachable repository does
					// not fail the whole search.
					try {
						QueryResult match = service.findObjects(qs);
						if (match != null && match.hasMoreElements()) {
							appendNewElements(qr, match);
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}

				/* more than one matching user is an error */

				if (qr.size() > 1) {
					// generate exception for multiple matches
					Object[] args =
						{
							userDomainQualifier != null
								? attribute
									+ "="
									+ matchValue
									+ "@"
									+ userDomainQualifier
								: attribute + "=" + matchValue };
					throw new FederationServicesException(null, RESOURCE, federationResource.MULTIPLE_USERS_MATCH, args);
				}
				return qr;
			} catch (Exception ex) {
				throw (ex instanceof FederationServicesException)
					? (FederationServicesException) ex
					: new FederationServicesException(ex);
			}
		}

		/* Use RMI */
		try {
			// The client-side call must use this exact three-argument signature to land on the
			// server branch of this method.
			Class[] signature =
				{
				String.class, String.class, Enumeration.class };
			Object[] arguments = { attribute, matchValue, services };
			return (QueryResult) RemoteMethodServer.getDefault().invoke(
				"findUser",
				CLASSNAME,
				null,
				signature,
				arguments);
		} catch (InvocationTargetException t) {
			Throwable tt = t.getTargetException();
			if (tt instanceof FederationServicesException) {
				throw (FederationServicesException) tt;
			} else {
				Object[] args = { "findUser" };
				throw new FederationServicesException(
					(Exception) tt,
					FC_RESOURCE,
					fcResource.PERSISTENCE_ERROR,
					args);
			}
		} catch (RemoteException t) {
			Object[] args = { "findUser" };
			throw new FederationServicesException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
		}
	}

	/**
	 * Find all WTUsers in the local domain plus all remote services.
	 * On the client the call is forwarded to the method server.
	 *
	 * @return QueryResult containing the WTUser objects found.
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findAllUsers()
		throws FederationServicesException {
		return findAllUsers(getAllServices());
	}

	/**
	 * Find all WTUsers in every domain covered by the given
	 * Enumeration of services.  Constructs an expression like
	 *
	 *   name LIKE '%@example.com'
	 *
	 * and passes that off to each service as a parameter to
	 * findObjects().
	 *
	 * For the local domain the same expression is used, comparing
	 * the user domain qualifier at the end of the user name.
	 *
	 * @param services An Enumeration of FederatedService objects to contact for this query.
	 * @return QueryResult containing the WTUser objects found.
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findAllUsers(Enumeration services)
		throws FederationServicesException {
		if (SERVER) {

			if (VERBOSE) {
				System.out.println("FederationUtilities.findAllUsers:");
			}

			try {
				/* return the local users if found */

				QuerySpec qs = new QuerySpec(WTUser.class);
				QueryResult qr;

				// Local users are matched by the "@qualifier" suffix of their name, e.g.
				// "%@example.com". Without a qualifier qs has no condition, so every remote
				// service is sent an unrestricted user query.
				if (userDomainQualifier != null) {
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							"name",
							"LIKE",
							"%@" + userDomainQualifier));
					qr = PersistenceHelper.manager.find(qs);
				} else {
					qr = new QueryResult();
				}

				if (services == null) {
					return qr;
				}

				// look for all matches in all other services (not local)

				while (services.hasMoreElements()) {
					FederatedService service = (FederatedService) services.nextElement();

					// query the service - report and continue on exceptions
					if (VERBOSE) {
						System.out.println(
							"FederationUtilities.findAllUsers: query "
								+ service.getServiceName());
					}
					try {
						QueryResult match = service.findObjects(qs);
						if (match != null && match.hasMoreElements()) {
							appendNewElements(qr, match);
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}

				return qr;
			} catch (Exception ex) {
				throw (ex instanceof FederationServicesException)
					? (FederationServicesException) ex
					: new FederationServicesException(ex);
			}
		}

		/* Use RMI */
		try {
			Class[] signature = { Enumeration.class };
			Object[] arguments = { services };
			return (QueryResult) RemoteMethodServer.getDefault().invoke(
				"findAllUsers",
				CLASSNAME,
				null,
				signature,
				arguments);
		} catch (InvocationTargetException t) {
			Throwable tt = t.getTargetException();
			if (tt instanceof FederationServicesException) {
				throw (FederationServicesException) tt;
			} else {
				Object[] args = { "findAllUsers" };
				throw new FederationServicesException(
					(Exception) tt,
					FC_RESOURCE,
					fcResource.PERSISTENCE_ERROR,
					args);
			}
		} catch (RemoteException t) {
			Object[] args = { "findAllUsers" };
			throw new FederationServicesException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
		}
	}

	/**
	 * Find all WTUser objects whose attribute matches the given LIKE
	 * pattern, in the local domain and in all remote services.
	 * All matches are returned.
	 */
	public static QueryResult findLikeUsers(
		String attribute,
		String matchLikeValue)
		throws FederationServicesException {
		return findLikeUsers(attribute, matchLikeValue, getAllServices());
	}
	/**
	 * @exception FederationServicesException for any problems.
	 */
	public static QueryResult findLikeUsers(
		String attribute,
		String matchLikeValue,
		Enumeration services)
		throws FederationServicesException {
		if (SERVER) {

			if (VERBOSE) {
				System.out.println(
					"FederationUtilities.findLikeUsers: " + attribute + "=" + matchLikeValue);
			}

			try {
				/* return the local users if found */

				QuerySpec qs = new QuerySpec(WTUser.class);
				QueryResult qr;

				// A trailing % is added to the pattern when missing, e.g. "js" becomes "js%", and
				// the value must also end with the qualifier. Without a qualifier the pattern is
				// sent as given and only to remote services.
				if (userDomainQualifier != null) {
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							attribute,
							"LIKE",
							matchLikeValue.endsWith("%")
								? matchLikeValue
								: matchLikeValue + "%"));
					qs.appendAnd();
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							attribute,
							"LIKE",
							"%" + userDomainQualifier));
					qr = PersistenceHelper.manager.find(qs);
				} else {
					qs.appendWhere(
						new SearchCondition(
							WTUser.class,
							attribute,
							"LIKE",
							matchLikeValue));
					qr = new QueryResult();
				}
				if (services == null) {
					return qr;
				}

				// look for a match in all other services (not local)

				while (services.hasMoreElements()) {
					FederatedService service = (FederatedService) services.nextElement();

					// query the service - report and continue on exceptions
					if (VERBOSE) {
						System.out.println(
							"FederationUtilities.findLikeUsers: query "
								+ service.getServiceName());
					}
					try {
						QueryResult match = service.findObjects(qs);
						if (match != null && match.hasMoreElements()) {
							appendNewElements(qr, match);
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}

				return qr;
			} catch (Exception ex) {
				throw (ex instanceof FederationServicesException)
					? (FederationServicesException) ex
					: new FederationServicesException(ex);
			}
		}

		/* Use RMI */
		try {
			Class[] signature =
				{
				String.class, String.class, Enumeration.class };
			Object[] arguments = { attribute, matchLikeValue, services };
			return (QueryResult) RemoteMethodServer.getDefault().invoke(
				"findLikeUsers",
				CLASSNAME,
				null,
				signature,
				arguments);
		} catch (InvocationTargetException t) {
			Throwable tt = t.getTargetException();
			if (tt instanceof FederationServicesException) {
				throw (FederationServicesException) tt;
			} else {
				Object[] args = { "findLikeUsers" };
				throw new FederationServicesException(
					(Exception) tt,
					FC_RESOURCE,
					fcResource.PERSISTENCE_ERROR,
					args);
			}
		} catch (RemoteException t) {
			Object[] args = { "findLikeUsers" };
			throw new FederationServicesException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
		}
	}

	/**
	 * Find objects across all FederatedServices which match the
	 * query specification.
	 *
	 * @param qs QuerySpec instance
	 *
	 * @return QueryResult containing all objects which match the QuerySpec, across
	 * all services that can support the search.
	 *
	 * @exception FederationServicesException when unable to find objects
	 */
	public static QueryResult findObjects(QuerySpec qs)
		throws FederationServicesException {
		try {
			return FederationHelper.service.findObjects(qs);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Find objects across all specified services which match the query specification.
	 *
	 * @param services Services across which the query will be submitted.
	 * @param qs QuerySpec instance
	 *
	 * @return QueryResult containing all objects which match the QuerySpec, across
	 * the specified services, that can support the search.
	 *
	 * @exception FederationServicesException when unable to find objects across the specified services.
	 */
	public static QueryResult findObjects(QuerySpec qs, Enumeration services)
		throws FederationServicesException {
		try {
			return FederationHelper.service.findObjects(qs, services, false);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Find objects across all FederatedServices which match the
	 * query specification.
	 *
	 * @param tgtClass Class of the objects to find
	 * @param srcObj Source object of the first role in the relationship
	 * @param roleName Role name from srcObj to tgtObj
	 * @param tgtObj Target object of the second role in the relationship
	 *
	 * @return QueryResult containing all objects which match the query,
	 * across all services that can support the search.
	 *
	 * @exception FederationServicesException when unable to query across all services.
	 */
	public static QueryResult findObjects(
		Class tgtClass,
		Persistable srcObj,
		String roleName,
		Persistable tgtObj)
		throws FederationServicesException {
		try {
			return FederationHelper.service.findObjects(
				tgtClass,
				srcObj,
				roleName,
				tgtObj);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Find objects across all specified services which match the query specification.
	 *
	 * @param tgtClass Class of the objects to find
	 * @param srcObj Source object of the first role in the relationship
	 * @param roleName Role name from srcObj to tgtObj
	 * @param tgtObj Target object of the second role in the relationship
	 * @param services Services across which the query will be submitted.
	 *
	 * @return QueryResult containing all objects which match the query, across
	 * the specified services, that can support the search.
	 *
	 * @exception FederationServicesException when unable to find objects across the specified services.
	 */
	public static QueryResult findObjects(
		Class tgtClass,
		Persistable srcObj,
		String roleName,
		Persistable tgtObj,
		Enumeration services)
		throws FederationServicesException {
		try {
			return FederationHelper.service.findObjects(
				tgtClass,
				srcObj,
				roleName,
				tgtObj,
				services);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Navigate from a source object in all FederatedServices to
	 * target objects by following all instances of the specified role.
	 *
	 * @param srcObj Source object to base the navigation on
	 * @param roleName Role of the objects to be navigated to
	 * @param tgtClass Class of objects to return in the QueryResult
	 * @param useStall Passed on to the navigation service
	 *
	 * @return QueryResult containing the objects found by following the role.
	 *
	 * @exception FederationServicesException when unable to locate navigation objects
	 */
	public static QueryResult navigate(
		Persistable srcObj,
		String roleName,
		Class tgtClass,
		boolean useStall)
		throws FederationServicesException {
		try {
			return FederationHelper.service.navigate(
				srcObj,
				roleName,
				tgtClass,
				useStall);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Navigate from a source object in all specified FederatedServices
	 * to target objects by following all instances of the specified role.
	 *
	 * @param srcObj Source object to base the navigation on.
	 * @param roleName Role of the objects to be navigated to.
	 * @param tgtClass Class of objects to return in the QueryResult
	 * @param useStall Passed on to the navigation service
	 * @param services Enumeration of services selected for this operation
	 *
	 * @return QueryResult containing the objects found by following the role.
	 *
	 * @exception FederationServicesException when unable to locate navigation objects
	 */
	public static QueryResult navigate(
		Persistable srcObj,
		String roleName,
		Class tgtClass,
		boolean useStall,
		Enumeration services)
		throws FederationServicesException {
		try {
			return FederationHelper.service.navigate(
				srcObj,
				roleName,
				tgtClass,
				useStall,
				services);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Navigate from a source object in all FederatedServices
	 * to target objects by following the specified navigation criteria.
	 *
	 * @param srcObj Source object to base the navigation on
	 * @param roleName Role of the objects to be navigated to.
	 * @param tgtQuery QuerySpec instance
	 * @param useStall Passed on to the navigation service
	 *
	 * @return QueryResult containing target objects matching the navigation criteria by following
	 * the specified role.
	 *
	 * @exception FederationServicesException when unable to navigate.
	 */
	public static QueryResult navigate(
		Persistable srcObj,
		String roleName,
		QuerySpec tgtQuery,
		boolean useStall)
		throws FederationServicesException {
		try {
			return FederationHelper.service.navigate(
				srcObj,
				roleName,
				tgtQuery,
				useStall);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Navigate from a source object in all specified FederatedServices
	 * to target objects by following the specified navigation criteria.
	 *
	 * @param srcObj Source object to base the navigation on
	 * @param roleName Role of the objects to be navigated to
	 * @param tgtQuery QuerySpec instance
	 * @param useStall Passed on to the navigation service
	 * @param services Enumeration of services selected for this operation
	 *
	 * @return QueryResult containing target objects matching the navigation criteria by following
	 * the specified role.
	 *
	 * @exception FederationServicesException when unable to navigate.
	 */
	public static QueryResult navigate(
		Persistable srcObj,
		String roleName,
		QuerySpec tgtQuery,
		boolean useStall,
		Enumeration services)
		throws FederationServicesException {
		try {
			return FederationHelper.service.navigate(
				srcObj,
				roleName,
				tgtQuery,
				useStall,
				services);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}

	}

	/**
	 * Retrieve the contents associated with an object
	 * (identified by sourceObjectId) on a federated service.
	 *
	 * @return A Vector of URLData objects describing the contents retrieved from
	 * the federated service, or null if the service or source id is null or
	 * no content list could be retrieved.
	 *
	 * @exception FederationServicesException when unable to retrieve source contents.
	 */
	public static Vector retrieveSourceContents(
		String sourceObjectId,
		FederatedService service)
		throws FederationServicesException {

		if (SERVER) {

			// A missing service or source id gives null, not an empty Vector.
			if (service == null || sourceObjectId == null) {
				return null;
			}

			if (VERBOSE) {
				System.out.println(
					"FederationUtilities.retrieveSourceContents for source " + sourceObjectId);
			}

			try {

				Hashtable queryParams = new Hashtable();

				queryParams.put("sourceObjectId", sourceObjectId);

				String actionURL = service.getActionURL("com.ptc.retrieveContentList", queryParams);
				if (actionURL == null) {
					Object[] args = { "com.ptc.retrieveContentList" , service.getServiceName() };
					throw new FederationServicesException(
						null, RESOURCE, federationResource.ACTION_NOT_SUPPORTED, args);
				}

				/* Query for RemoteInfo elements and convert them to
				a Vector of Hashtable instances, one for each "exported" element in the "contentList".
				*/
				Vector transientContentList = retrieveInfoEngineObjects(actionURL);

				// A null list from the retrieval gives null, which callers must tell apart from an
				// empty Vector meaning nothing was exported.
				if (transientContentList == null) {
					return null;
				}

				// convert the list of hashtables into a collection of
				//  URLData objects

				Vector contentList = new Vector();

				for (int count = 0, theSize = transientContentList.size();
					count < theSize;
					count++) {

					Hashtable transientContent =
						(Hashtable) transientContentList.elementAt(count);

					if (VERBOSE) {
						if (transientContent != null) {
							System.out.println(
								"FederationUtilities.retrieveSourceContents: " +
									"contentItem Hashtable");
							for (Enumeration keys = transientContent.keys();
								keys.hasMoreElements();
								) {
								String key = (String) keys.nextElement();
								System.out.println(
									"    " + key + " = " +
									transientContent.get(key));
							}
						} else {
							System.out.println(
								"FederationUtilities.retrieveSourceContents: " +
									"contentItem Hashtable is null");
						}
					}

					// The cast requires the service to be a FederatedInfoEngineService; any other
					// service type fails here with a ClassCastException, wrapped below.
					InfoEngineInputStream iei =
						new InfoEngineInputStream((FederatedInfoEngineService) service);
					URLData urlData = (URLData) iei.readRemoteObject(transientContent);
					// Entries the stream cannot turn into URLData are dropped, so the result can
					// be shorter than the retrieved list.
					if (urlData != null) {
						if (VERBOSE) {
							System.out.println(
								"FederationUtilities.retrieveSourceContents: " +
									"urlLocation = " +
									urlData.getUrlLocation());
						}
						contentList.addElement(urlData);
					} else {
						if (VERBOSE) {
							System.out.println(
								"FederationUtilities.retrieveSourceContents: " +
									"urlLocation = null");
						}
					}
				} // end for loop

				return contentList;

			} catch (Exception theException) {
				throw (theException instanceof FederationServicesException)
					? (FederationServicesException) theException
					: new FederationServicesException(theException);
			}
		}

		/* Use RMI */
		try {
			Class[] signature = { String.class, FederatedService.class };
			Object[] arguments = { sourceObjectId, service };
			return (Vector) RemoteMethodServer.getDefault().invoke(
				"retrieveSourceContents",
				CLASSNAME,
				null,
				signature,
				arguments);
		} catch (InvocationTargetException t) {
			Throwable tt = t.getTargetException();
			if (tt instanceof FederationServicesException) {
				throw (FederationServicesException) tt;
			} else {
				Object[] args = { "retrieveSourceContents" };
				throw new FederationServicesException(
					(Exception) tt,
					FC_RESOURCE,
					fcResource.PERSISTENCE_ERROR,
					args);
			}
		} catch (RemoteException t) {
			Object[] args = { "retrieveSourceContents" };
			throw new FederationServicesException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
		}
	}

	/**
	 * Decode an encoded URL string value into the corresponding characters.
	 *
	 * @param str URL string to decode
	 */
	public static String decodeURLString(String str) {
		// Decodes %XX escapes only, e.g. "a%41b" becomes "aAb". A % not followed by two hex
		// digits, as in "50%" or "%zz", is kept as typed. + is not turned into a space.
		StringBuffer result = new StringBuffer();
		int strLength = str.length();
		int i = 0;
		while (i < strLength) {
			int index = str.indexOf('%', i);
			if (index == -1) {
				break;
			}
			// Put everything we've seen so far into our result string
			result.append(str.substring(i, index));
			// Start again past the % character...
			i = index + 1;
			// There must be two characters after the %; at "%4" at the end of the string the % is
			// kept and the rest is copied below.
			if ((index + 2) < strLength) {
				int first = Character.digit(str.charAt(index+1), 16);
				int second = Character.digit(str.charAt(index+2), 16);
				if ((first == -1) || (second == -1)) {
					result.append('%'); // Not a hex escape, keep the %
				} else {
					// Each escape makes a single char of 0 to 255; multi-byte UTF-8 sequences are
					// not combined into one character.
					char ch = (char) ((first << 4) | second);
					result.append(ch);
					i += 2; // Skip the two hex digits
				}
			} else {
				result.append('%'); // Just put in the %
			}
		}
		// Copies whatever follows the last % sequence, or the whole string when it has no %.
		if(i < strLength) {
				result.append(str.substring(i, strLength));
		}
		return result.toString();
	}

	/**
	 * Convert some special characters into a URL-encoded form.
	 *
	 * @param string String value to encode
	 */
	public static String encodeURLString(String string) {
		return encodeURLString(string, urlSpecials);
	}

	/**
	 * Convert some special characters into a URL-encoded form.
	 *
	 * @param string String value to encode
	 * @param specials Subset of punctuation characters needing encoding
	 */
	public static String encodeURLString(String string, String specials) {
		StringBuffer result = new StringBuffer();
		int length = string.length();
		for(int index = 0; index < length; index++) {
			char ch = string.charAt(index);
			// Quote and backslash are escaped with a backslash, not percent-encoded, and are
			// checked before specials, so they are never percent-encoded even when listed there.
			if( ch == '\'') {
				if (VERBOSE) {
					System.out.println("escape the special character '");
				}
				result.append("\\\'");
				continue;
			}
			if( ch == '\\') {
				if (VERBOSE) {
					System.out.println("escape the escape character ");
				}
				result.append("\\\\");
				continue;
			}
			if(specials.indexOf(ch) == -1) {
				result.append(ch);
			} else {
				// Declare this unicode char
				char c = ch;
				// Delimit the %
				result.append('%');
				// Add high bytes if needed
				if(c > 0xFF) {
				result.append(Integer.toHexString((c >> 12) & 0xF));
				result.append(Integer.toHexString((c >>  8) & 0xF));
					result.append('%');
				}
				// Add low bytes
				result.append(Integer.toHexString((c >> 4) & 0xF));
				result.append(Integer.toHexString(c & 0xF));
			}
		}
		return result.toString();
	}

	/**
	 * Encode a byte array in MIME base-64 form.
	 *
	 * @param values Array of bytes to encode
	 */
	public static String encodeBase64(byte[] values) {
		return FederationHelper.encodeBase64(values);
	}

	/**
	 * Find the Persistable representing the source object corresponding to
	 * the supplied Federated instance.
	 *
	 * @param federated Federated instance
	 * @return The Persistable object for the Federated instance
	 * @exception FederationServicesException when unable to find the source object in the given Federated instance
	 */
	public static Persistable getPersistentInstance(Federated federated)
		throws FederationServicesException {
		try {
			return FederationHelper.service.getPersistentInstance(federated);
		} catch (WTException wte) {
			throw (wte instanceof FederationServicesException)
				? (FederationServicesException) wte
				: new FederationServicesException(wte);
		}
	}

	/**
	 * Generate the value for a Authorization header given a URL
	 * and a challenge. If there is already an existing credential for this
	 * user on the URL host and if the refresh flag is not set to "true"
	 * then the existing credential is returned.
	 * 
	 * This method uses the challenge string to determine what type of authorization
	 * is expected by the server. If basic authorization and a realm are
	 * indicated and the user is a WTUser then any specific credentials
	 * for this user on the server for the realm will be used, otherwise
	 * a set of default credentials will be used for this realm if it exists.
	 *
  */
	private static String getAuthorization(URL url, String challenge, boolean refresh) throws WTException {
		Hashtable parameters = parseHTTPChallenge(challenge);

		// Credentials are chosen for the principal recorded in the current session context.
		WTPrincipal user = (WTPrincipal) SessionContext.getContext().get("wt.session.principal");
		String userName;

		if (user != null) {
			userName = user.getName();
		} else {
			userName = null;
		}

		// Only a WTUser with a name can have per-user credentials; any other principal, or none,
		// gets the realm's default credential.
		if (userName == null || !(user instanceof WTUser)) {
			return getDefaultAuthorization(parameters);
		}

		int port = url.getPort();
		String credentialsKey;

		if (port == -1) {
			credentialsKey = url.getProtocol() + "://" + userName + "@" + url.getHost();
		} else {
			credentialsKey = url.getProtocol() + "://" + userName + "@" + url.getHost() + ":" + port;
		}

		// refresh=true skips the cache so a rejected cached credential is not sent again; a newly
		// found credential then replaces it.
		if (!refresh) {
			String cachedCredential = (String) credentialsCache.get(credentialsKey);
			if (cachedCredential != null) {
				return cachedCredential;
			}
		}

		/*
			Get out of here if we're not looking for basic authorization and a
			realm. If so, then go look for the credentials to use for authentication.
		 */

		String realm = (String) parameters.get("basic.realm");

		// Without a basic realm from a challenge no credential can be chosen, so the first request
		// for an uncached user goes without authorization.
		if (realm == null) {
			return null;
		}

		AttributeHolder holder = ((WTUser) user).getAttributes();

		if (holder == null) {
			return getDefaultAuthorization(parameters);
		}

		Enumeration credentials = holder.getValues("windchillCredentials");

		if (credentials == null) {
			return getDefaultAuthorization(parameters);
		}

		String match = null;

		// each credential has the form realm:scheme:user:password
		while (credentials.hasMoreElements()) {
			String credential = (String) credentials.nextElement();
			StringTokenizer st = new StringTokenizer(credential, ":");

			if (realm.equalsIgnoreCase(st.nextToken()) &&
				st.nextToken().equalsIgnoreCase("basic")) {
					match = "Basic " + encodeBase64((st.nextToken() + ":" + st.nextToken()).getBytes());
					break;
			}
		}

		if (match != null) {
			// Only per-user credentials are cached; default credentials are read from the
			// properties file on every call.
			credentialsCache.put(credentialsKey, match);
			return match;
		}

		return getDefaultAuthorization(parameters);
	}

	/**
	 * Find the default authorization for a realm (if there is one).
	 */
	private static String getDefaultAuthorization(Hashtable parameters) throws WTException {
		try {
			String realm = (String) parameters.get("basic.realm");

			if (realm == null) {
				return null;
			}

			// wt.federation.properties names a file, not a property; a missing setting or a
			// missing file means no default credential.
			String path =
				WTProperties.getLocalProperties().getProperty("wt.federation.properties");

			if (path == null) {
				return null;
			}

			Properties properties = new Properties();

			FileInputStream in = null;
			try {
				in = new FileInputStream(path);
				properties.load(in);
			} catch (FileNotFoundException e) {
				return null;
			} finally {
				if (in != null) {
					in.close();
				}
			}

			/*
				Get the credential from the supplied properties file and
				separate it into the user name and password components
				for encoding.
			 */

			String credential =
				properties.getProperty(AUTH_PROPERTY_PREFIX + realm);

			if (credential == null) {
				return null;
			}

			/*
				Decrypt the property so we can use its value. 
			 */

			credential =
				WTKeyStoreUtil.decryptProperty(
					AUTH_PROPERTY_PREFIX + realm,
					credential,
					WTProperties.getLocalProperties().getProperty("wt.home"));

			StringTokenizer st = new StringTokenizer(credential, ":");

			return "Basic " + encodeBase64((st.nextToken() + ":" + st.nextToken()).getBytes());
		} catch (Exception e) {
			throw (e instanceof WTException) ? (WTException) e : new WTException(e);
		}
	}

	/**
	 * Parse the WWW-Authenticate header sent by a server into a Hashtable.
	 * Only the realm of a basic authentication challenge is recognized. For example, if:
	 * 
	 * WWW-Authenticate: Basic realm="ergo"
	 *
	 * then this method would return a Hashtable containing the item
	 * basic.realm whose value is "ergo".
  */
	private static Hashtable parseHTTPChallenge(String header) throws WTException {
		Hashtable results = new Hashtable();

		// A null header gives an empty table, which makes every caller treat the realm as unknown.
		if (header == null) {
			return results;
		}

		// Items are split on commas, so each parameter and each further challenge in the header is
		// a separate token.
		StringTokenizer stItems = new StringTokenizer(header, ",");
		String item = stItems.nextToken().trim();

		for (;;) {
			/*
				We don't know what do do with anything other than a
				basic authentication challenge.
			 */

			if (item != null
				&& item.regionMatches(true, 0, "Basic", 0, 5)
				&& (item.charAt(5) == ' ' || item.charAt(5) == '\t')) {

				/*
					Step through the remaining expressions trying to find one
					that starts with "realm=" or "realm =".
				 */

				item = item.substring(6).trim();

				while (item != null) {
					/*
						Bail out if we're not looking at an equals expression;
						the item is then examined again as a challenge.
					 */

					int index = item.indexOf('=');

					int spaceIndex = item.indexOf(' ');
					if (spaceIndex == -1) {
						spaceIndex = item.indexOf('\t');
					}

					// A space before the '=' means this token starts a new challenge rather than a
					// parameter, so the inner loop ends and the outer loop tests it as a
					// challenge.
					if (spaceIndex >= 0 && spaceIndex < index) {
						break;
					}

					/*
						Parse out the attribute and value. If it's a quoted
						"realm" then record it.
					 */

					if (index != -1
						&& item.regionMatches(true, 0, "realm", 0, 5)
						&& (item.charAt(5) == '=' || item.charAt(5) == ' ' || item.charAt(5) == '\t')) {

						item = item.substring(index + 1).trim();

						// Only a quoted realm is recorded; the first and last characters are
						// removed as the quotes, e.g. realm="ergo" gives "ergo". An unquoted realm
						// is ignored.
						if (item.charAt(0) == '"') {
							results.put("basic.realm", item.substring(1, item.length() - 1).trim());
							break;
						}
					}

					if (stItems.hasMoreTokens()) {
						item = stItems.nextToken().trim();
					} else {
						item = null;
					}
				}
				// Goes back to test the current item, which may be the next challenge or null once
				// the tokens are used up.
				continue;
			}

			if (!stItems.hasMoreTokens()) {
				break;
			}
			item = stItems.nextToken().trim();
		}

		return results;
	}

	/**
	   Escape the special characters of an LDAP distinguished name with a backslash,
	   including a '#' directly after the first '='.
	 */
	public static String escapeDn(String str) {
		int len = str.length();
		StringBuffer retBuf = new StringBuffer(len);
		char c;

		// Without any '=' firstEqual is -1, so a '#' at position 0 is the one escaped. Example:
		// "cn=#a,b" becomes "cn=\#a\,b".
		int firstEqual = str.indexOf('=');

		for (int i = 0; i < len; i++) {
			c = str.charAt(i);

			if (i == firstEqual + 1 && c == '#') {
				retBuf.append('\\').append(c);
			} else if (LDAP_SPECIAL_CHARS_DN.indexOf(c) != -1) {
				retBuf.append('\\').append(c);
			} else {
				retBuf.append(c);
			}
		}
		return retBuf.toString();   
	}

	/** True when a backslash at i is followed by two hexadecimal digits. */
	private static boolean isHexEscape(String str, int i) {
		return i + 2 < str.length() && str.charAt(i) == '\\' &&
			hexDigits.indexOf(str.charAt(i + 1)) != -1 && hexDigits.indexOf(str.charAt(i + 2)) != -1;
	}

	/**
	  Remove the backslash escapes from an LDAP distinguished name.
	 */
	public static String unescapeDn(String str) {
		if (str.indexOf("\\") == -1) {
			return str;
		}

		int idx = 0, len = str.length();
		StringBuffer retBuf = new StringBuffer(len);

		while (idx < len) {
			// Two escape forms are undone: "\2C" gives ',', and "\," gives ','. A lone trailing
			// backslash is dropped.
			int next_bslash = str.indexOf('\\', idx);
			if (next_bslash == -1) {
				retBuf.append(str.substring(idx));
				break;
			} else if (isHexEscape(str, next_bslash)) {

				// a run of two-digit hex escapes holds the UTF-8 bytes of its characters, so
				// "\C3\A9" becomes the single character e-acute
				retBuf.append(str.substring(idx, next_bslash));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				do {
					bytes.write(Integer.parseInt(str.substring(next_bslash + 1, next_bslash + 3), 16));
					next_bslash += 3;
				} while (isHexEscape(str, next_bslash));
				retBuf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				idx = next_bslash;   // now set index to the next non-escaped char.
			} else {

			// \<any other character> becomes the match character it self.
				retBuf.append(str.substring(idx, next_bslash));
				if (next_bslash + 1 < str.length()) {
					retBuf.append(str.charAt(next_bslash + 1));
				}
				idx = next_bslash + 2;   // now set index to the next non-escaped char.
			}
		}
		return retBuf.toString();
	}

	
    /**
     * Backslash, both parentheses and '*' are escaped with a backslash, e.g. "a(b)*" becomes
     * "a\(b\)\*", so '*' matches only itself.
     */
    public static String escapeFilter(String str) {
    int len = str.length();
    StringBuffer retBuf = new StringBuffer(len);
    char c;

    for (int i=0; i<len; i++) {
        c = str.charAt(i);

        if (LDAP_SPECIAL_CHARS_FILTER.indexOf(c) != -1) {
            retBuf.append('\\').append(c);
        } else {
            retBuf.append(c);
        }
    }
    return retBuf.toString();   
}   

	/**
	 * Find the first index of the DN separator (,) in a DN string.
	 * The procedure is to first find the first ',', then check if the
	 * character preceding this ',' is not a '\'.  If it isn't, then
	 * we have a ',' that is not escaped and therefore is a scope
	 * separator.  If we have a '\', then continue looking for ','
	 * until an unescaped ',' is found.
	 *
	 * @param dn The DN string to search
	 * @return The index of the first DN separator character, -1 if no
	 * separator was found or dn passed in is null
	 */
	public static int indexOfFirstDNSeparator(String dn) {
		int retIdx = -1;
		if (dn != null) {
			// Example: "cn=a\,b,o=x" returns 7, skipping the escaped comma at 5. A comma at index
			// 0 is returned as is.
			retIdx = dn.indexOf(',');
			boolean found = false;
			while (found == false) {
				// ensure that ',' is found and that ',' preceded by the '\' character is not regarded as a separator.
				if (retIdx > 0 && dn.charAt(retIdx - 1) == '\\') {
					retIdx = dn.indexOf(',', retIdx + 1);
				} else {
					found = true;
				}
			}
		}
		return retIdx;
	}
  
  /**
   *
   * Resolves the given Ufid into a WTReference. Attempts to resolve
   * external Ufids (such as distinguished names) into local instances.
   *
   * @param   ufid   The Ufid to be resolved.
   * @return  a WTReference to the object that matches the Ufid.
   * @exception  WTException  an exception has occured.
   *
   **/

	public static WTReference getObjectRefByUfid(String ufid)
			throws WTException
	{
		// Ufid strings have the form objectId:guid@domain; the last '@' and the last ':' are used,
		// and the ':' must come before the '@'. Strings of any other shape are resolved as a plain
		// local reference string.
		int at = ufid.lastIndexOf('@');

		if (at != -1)
		{
			int dp = ufid.lastIndexOf(':');

			if (dp > 0 && dp < at)
			{
				String domain  = ufid.substring(at + 1).trim();
				String objId   = ufid.substring(0, dp).trim();

				// The local domain, compared ignoring case, resolves objectId directly; the guid
				// part is not checked.
				if (domain.equalsIgnoreCase(getLocalDomain()))
				{
					return referenceFactory.getReference(objId);
				}

				try
				{					
					// A foreign domain resolves only when a directory adapter serves it and the
					// objectId looks like a distinguished name; every other case fails with
					// message "109".
					if (DirContext.getJNDIAdapterForDomain(domain)!= null)
					{
						if (objId.indexOf('=') != -1)
						{
							WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipalByDN(objId);

							if (principal != null)
							{
								return WTPrincipalReference.newWTPrincipalReference(PersistenceHelper.getObjectIdentifier(principal));
							}	
						}
					}


			        throw new WTException(null, RESOURCE, federationResource.UFID_NOT_FOUND, new Object[] { ufid });

				}
				catch (Exception ex)
				{
					throw (ex instanceof WTException) ? (WTException) ex : new WTException(ex);
				}
			}
		}

		return referenceFactory.getReference(ufid);
	}

	public static Persistable getObjectByUfid(String ufid)
			throws WTException
	{
		return getObjectRefByUfid(ufid).getObject();
	}

	public static String getUfid(Persistable obj)
			throws WTException
	{
		if (obj instanceof WTPrincipal)
		{
			// Principals with a recorded Ufid keep their own objectId, guid and domain; others get
			// the local repository's guid and domain.
			Ufid ufid = FederatableServerHelper.service.getUfid((Federatable) obj);
			if (ufid != null)
			{
				return ufid.getObjectId() + ':' + ufid.getGuid() + '@' + ufid.getDomain(); 
			}
		}

		WTReference ref = referenceFactory.getReference(obj);

		return referenceFactory.getReferenceString(ref) + ':' + getLocalGuid() + '@' + getLocalDomain();
	}

	public static String getUfid(WTReference ref)
			throws WTException
	{
		// A null reference or a reference without a key gives an empty string, not an exception.
		if (ref == null || ref.getKey() == null)
		{
			return "";
		}

		if (WTPrincipal.class.isAssignableFrom(ref.getReferencedClass()))
		{
			return getUfid(ref.getObject());
		}

		return referenceFactory.getReferenceString(ref) + ':' + getLocalGuid() + '@' + getLocalDomain();
	}

	public static String getLocalDomain()
			throws WTException
	{
		// Domain and guid are fetched together once and then kept for the JVM's lifetime; a change
		// to the local repository is not seen until restart.
		if (LOCAL_DOMAIN == null)
		{
			getLocalRepository();
		}
		return LOCAL_DOMAIN;
	}

	public static String getLocalGuid()
			throws WTException
	{
		if (LOCAL_GUID == null)
		{
			getLocalRepository();
		}

		return LOCAL_GUID;
	}

	private static void getLocalRepository()
			throws WTException
	{
		
		Repository localRepository = FederatableServerHelper.getLocalRepository();
		LOCAL_GUID = localRepository.getGuid();
		LOCAL_DOMAIN = localRepository.getLastKnownDomain();
	}

	public static WTReference toWTReference(String globalObjectRef)
		throws WTException
	{
		String domain = null;
		String guid = null;
		String objectRef = null;

		// Accepts "ref", "ref@domain" and "ref:guid@domain". Only the part before '@' is searched
		// for ':', so a ':' in the domain does not split the reference.
		int at = globalObjectRef.lastIndexOf('@');
		if (at == -1)
		{
			objectRef = globalObjectRef;
		}
		else
		{
			domain = globalObjectRef.substring(at + 1);

			String globalRef = globalObjectRef.substring(0, at);

			int dp = globalRef.lastIndexOf(':');

			if (dp == -1)
			{
				objectRef = globalRef;
			}
			else
			{
				guid = globalRef.substring(dp + 1);
				objectRef = globalRef.substring(0, dp);
			}
		}

		// A reference containing '=' is treated as a distinguished name and looked up in the named
		// repository; a null domain or no corresponding principal fails with message "102".
		if (objectRef.indexOf('=') != -1)
		{
			// the object part is a distinguished name: resolve the principal
			//  through its Ufid in the named repository

			Repository repository = FederatableServerHelper.getRepository(domain);
			

			if (repository != null)
			{
				Ufid ufid = new Ufid(objectRef, repository);

				WTPrincipal principal = (WTPrincipal)FederatableServerHelper.service.findCorrespondingObject(ufid);

				if (principal != null)
				{
					return WTPrincipalReference.newWTPrincipalReference(principal);
				}
			}

			throw new WTException(null, RESOURCE, federationResource.REFERENCE_UNRESOLVED, new Object[] { objectRef + ':' + guid + '@' +
				domain });
		}	
			
		if (LOCAL_DOMAIN == null)
		{
			getLocalRepository();
		}

		// A missing domain means local; a named domain must equal the local one ignoring case. The
		// guid is not compared.
		if (domain != null && !domain.equalsIgnoreCase(LOCAL_DOMAIN))
		{
			throw new WTException(null, RESOURCE, federationResource.REFERENCE_UNRESOLVED, new Object[] { objectRef + ':' + guid + '@' +
				domain });
		}

		return referenceFactory.getReference(objectRef);
	}
}
