/*
 * Implements the administrative domain service: looking up domains by path or name, building their
 * internal, display and log paths with access masking, listing root, child and ancestor domains,
 * creating, renaming and deleting domains, and moving domain-administered objects between domains.
 * Startup caches the root domain and its predefined children in static fields. It also registers a
 * persistence listener that vetoes deleting, modifying or storing predefined domains and enforces
 * the parent and container rules for domains. Path and hierarchy lookups go through the shared
 * AdminDomainCache, with database queries used when the cache is stale or a query is needed for
 * filtering. Domain changes for objects are bracketed by PRE_CHANGE_DOMAIN and POST_CHANGE_DOMAIN
 * vetoable events and, when committed, run inside a transaction.
 */
package wt.admin;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.admin.cache.AdminDomainCache;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.inf.container.ContainerSpec;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.container.containerResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistenceCloner;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.NullTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The domain fields below are static, so every instance shares the root and predefined domains
 * cached by performStartupProcess and the cache it obtained there.
 */
public class StandardAdministrativeDomainManager extends StandardManager implements AdministrativeDomainManager,
		AdministrativeDomainManagerSvr, Serializable {

	private static final String RESOURCE = "wt.admin.adminResource";

	private static final String CLASSNAME = StandardAdministrativeDomainManager.class.getName();

	private static final String WTCONTAINER_RESOURCE = "wt.inf.container.containerResource";

	/**
	 * Top of the class hierarchy built by getClassHierarchy and the object type covered by the
	 * rule setAdministratorRule creates.
	 */
	private static String TOP_CLASS = "wt.fc.WTObject";

	/**
	 * Set once from the wt.admin.verbose property in the static block; when true, most methods
	 * trace their inputs and outputs to standard output.
	 */
	private static boolean VERBOSE = false;

	private static final String ACCESS_RESOURCE = "wt.access.accessResource";

	/**
	 * Domain path looked up in the exchange container; getChildDomains drops that domain from the
	 * children of the root domain.
	 */
	private static final String SESSION_ITERATION_DOMAIN_PATH = "/SessionIterationDomain";

	/**
	 * Set by cacheRootDomain to the domain named Root in the exchange container that is its own
	 * parent; stays null until such a domain is found.
	 */
	private static AdministrativeDomain rootDomain = null;

	/**
	 * A non-null value means the root domain has been found; getRootDomainId retries
	 * cacheRootDomain while it is null, and path lookups return null until it is set.
	 */
	private static ObjectIdentifier rootDomainId = null;

	/**
	 * The predefined root-level domains, resolved once at startup through getRootLevelDomain; each
	 * stays null if the cache has no child of Root by that name.
	 */
	private static AdministrativeDomain systemDomain = null;

	private static AdministrativeDomain defaultDomain = null;

	private static AdministrativeDomain userDomain = null;

	/**
	 * Assigned in performStartupProcess; methods that read paths, children or ancestors through it
	 * depend on startup having reached that point.
	 */
	private static AdminDomainCache cache;

	/**
	 * Used by getChildDomains to turn each queried domain into a reference that can be compared
	 * with the root domain reference.
	 */
	private ReferenceFactory rf = new ReferenceFactory();

	/**
	 * Identity objects used as keys into the transaction's global map, so they cannot collide with
	 * keys stored there by other services.
	 */
	private static final Object DOMAIN_DELETED_OBJECTS_KEY = new Object();

	private static final Object DOMAIN_DELETE_EVENT_TRX_LISTENER_KEY = new Object();

	private static Logger logger = LogR.getLogger(StandardAdministrativeDomainManager.class.getName());

	private KeyedEventListener listener;

	static {
		// Reading the property happens at class load; any failure is rethrown as
		// ExceptionInInitializerError, which stops the class from loading at all.
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.admin.verbose",
					false);
		}
		catch (Throwable x) {
			System.err.println("Error initializing " + StandardAdministrativeDomainManager.class.getName());
			x.printStackTrace(System.err);
			throw new ExceptionInInitializerError(x);
		}
	}

	/**
	 * Receives the persistence events registered in performStartupProcess and runs the domain
	 * checks for them; a WTException thrown from a check vetoes the persistence operation that
	 * fired the event.
	 */
	class AdministrativeEventListener extends ServiceEventListenerAdapter {
		public AdministrativeEventListener(String service) {
			super(service);
		}

		@Override
		public void notifyVetoableEvent(Object eventObj) throws WTException {
			if (!(eventObj instanceof KeyedEvent)) {
				// ignore all but KeyedEvents
				return;
			}

			KeyedEvent event = (KeyedEvent) eventObj;
			if (VERBOSE) System.out.println("=> AdministrativeEventListener: " + event);

			Object target = event.getEventTarget();
			if (!(target instanceof AdministrativeDomain)) {
				// ignore events that aren't targetted on
				// AdministrativeDomains.
				return;
			}

			if (VERBOSE) System.out.println("   event target = " + ((AdministrativeDomain) target).getName());
			// A delete is checked immediately and the domain is also recorded in a per-transaction
			// set, so DeleteEventTransactionListener can repeat the check when the transaction
			// finishes; one listener serves every domain deleted in the same transaction.
			if (event.getEventType().equals(PersistenceManagerEvent.PRE_DELETE)) {
				checkDeleteDomain((AdministrativeDomain) target);
				Map trxMap = Transaction.getGlobalMap();
				Set<AdministrativeDomain> deletedDomains = getDeletedDomainsFromTrxMapCache(trxMap);
				deletedDomains.add((AdministrativeDomain) target);
				addDeleteEventTransactionListener(trxMap);
			}
			else if (event.getEventType().equals(PersistenceManagerEvent.PRE_MODIFY)) {
				checkModifyDomain((AdministrativeDomain) target);
			}
			else if (event.getEventType().equals(PersistenceManagerEvent.PRE_STORE)
					|| event.getEventType().equals(PersistenceManagerEvent.INSERT)) {
				checkStoreDomain((AdministrativeDomain) target);
			}
		}

		/**
		 * Registers at most one commit listener per transaction: the map entry under
		 * DOMAIN_DELETE_EVENT_TRX_LISTENER_KEY records that one has already been added.
		 */
		private void addDeleteEventTransactionListener(Map trxMap)
				throws WTException {
			DeleteEventTransactionListener dl = (DeleteEventTransactionListener) trxMap.get(DOMAIN_DELETE_EVENT_TRX_LISTENER_KEY);
			if (dl == null) {
				dl = new DeleteEventTransactionListener();
				trxMap.put(DOMAIN_DELETE_EVENT_TRX_LISTENER_KEY, dl);
				Transaction.addTransactionListener(dl);
			}
		}

		@SuppressWarnings("unchecked")
		private Set<AdministrativeDomain> getDeletedDomainsFromTrxMapCache(Map trxMap) {
			Set<AdministrativeDomain> deletedDomains = (Set<AdministrativeDomain>) trxMap.get(DOMAIN_DELETED_OBJECTS_KEY);
			if (deletedDomains == null) {
				deletedDomains = new HashSet<AdministrativeDomain>();
				trxMap.put(DOMAIN_DELETED_OBJECTS_KEY, deletedDomains);
			}
			return deletedDomains;
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {
		if (VERBOSE) System.out.println("StandardAdministrativeDomainManager - IN: ");

		SessionContext sc = SessionContext.newContext();
		try {
			try {
				SessionHelper.manager.setAdministrator();
			}
			catch (UserNotFoundException e) {
				// This return still passes through the finally block, so the original context is
				// restored, but the event registration further down is skipped.
				System.err.println("Administrative Domain Manager: failed to set Administrator (ok if installation)");
				return;
			}

			cache = AdminDomainCache.getAdminDomainCache();
			pp("Initialized Cache [" + (cache != null) + "]");

			// The root must be cached first because getRootLevelDomain reads both rootDomainId and
			// rootDomain to find the predefined children.
			cacheRootDomain();
			if (rootDomainId != null) {
				systemDomain = getRootLevelDomain(AdministrativeDomainHelper.SYSTEM_DOMAIN);
				defaultDomain = getRootLevelDomain(AdministrativeDomainHelper.DEFAULT_DOMAIN);
				userDomain = getRootLevelDomain(AdministrativeDomainHelper.USER_DOMAIN);
			}
		}
		catch (Exception x) {
			// Any failure during cache and root setup is wrapped as ManagerException, which also
			// skips the listener registration.
			if (VERBOSE) x.printStackTrace();
			throw new ManagerException(this, x);
		}
		finally {
			// restore the original session context
			SessionContext.setContext(sc);
		}

		// register to receive specific admin-related events.
		listener = new AdministrativeEventListener(getConceptualClassname());
		// Registration happens only after a complete startup; INSERT and PRE_STORE both map to
		// checkStoreDomain in the listener.
		getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
		getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
		getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
		getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.INSERT));
	}

	/**
	 * Wraps a single target and its new domain reference in an event; a listener that throws
	 * vetoes the change and the exception reaches the caller.
	 */
	protected void dispatchVetoableEvent(String eventType,
			Object eventTarget, AdminDomainRef changeTo, boolean commit)
			throws WTException {
		AdministrativeDomainManagerEvent event = new AdministrativeDomainManagerEvent(this, eventType, eventTarget, changeTo, commit);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Multi-object form used by the domain-change methods; originalRoles holds the objects and
	 * changeTo holds either the new or the old domain references, depending on the event type.
	 */
	protected void dispatchVetoableMultiObjectEvent(String eventType,
			WTList originalRoles, WTList changeTo, boolean commit)
			throws WTException {
		AdministrativeDomainManagerEvent event = new AdministrativeDomainManagerEvent(eventType, originalRoles, changeTo, commit);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}

	/**
	 * Factory used instead of the constructor so that StandardManager.initialize runs before the
	 * instance is handed out.
	 */
	public static StandardAdministrativeDomainManager newStandardAdministrativeDomainManager()
			throws WTException {
		StandardAdministrativeDomainManager instance = new StandardAdministrativeDomainManager();
		instance.initialize();
		return instance;
	}

	@Override
	public AdministrativeDomain getDomain(String path) throws WTException {
		if (VERBOSE) System.out.println("=> getDomain - IN: " + path);

		AdministrativeDomain domain = null;
		//
		// parse the passed in domain path name for container path and domain
		// path
		//
		DomainPathComponents pathComponents = parseDomainPath(path);

		WTContainerRef containerRef = null;
		String containerPath = pathComponents.getContainerPath();
		String domainPath = pathComponents.getDomainPath();

		if (containerPath != null) {
			// A bracketed container must be followed by a path starting with "/"; "[/x]Foo" leaves
			// the domain path null and is rejected here.
			if (domainPath == null || !domainPath.startsWith("/")) {
				Object localizedMessageArgs[] = { "domain_path", path };
				throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
						localizedMessageArgs);
			}

			// Returns null, rather than throwing, when the root domain is still unknown or the
			// container path does not resolve.
			if (getRootDomainId() != null) {
				containerRef = WTContainerHelper.service.getByPath(containerPath);
				if (containerRef != null) {
					try {
						domain = getDomain(domainPath, containerRef);
					}
					catch (WTException e) {
						throw e;
					}
				}
			}
		}
		else {
			// A null, blank or unclosed "[..." input leaves both components null and ends up here.
			if (domainPath == null) {
				Object localizedMessageArgs[] = { "domain_path", path };
				throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
						localizedMessageArgs);
			}
			else if (!domainPath.equals("/")) {
				int sIndex = 0;
				String searchByName = domainPath;
				//
				// domain path is a domain name
				//
				if (domainPath.startsWith("/")) {
					sIndex = 1;
					searchByName = domainPath.substring(sIndex);
				}

				// The four predefined names are answered from the static fields without an access
				// check; a longer path such as "/Default/Sub" does not match and goes to the cache
				// lookup.
				if (searchByName.equals(AdministrativeDomainHelper.DEFAULT_DOMAIN)) {
					domain = defaultDomain;
				}
				else if (searchByName.equals(AdministrativeDomainHelper.ROOT_DOMAIN)) {
					domain = rootDomain;
				}
				else if (searchByName.equals(AdministrativeDomainHelper.SYSTEM_DOMAIN)) {
					domain = systemDomain;
				}
				else if (searchByName.equals(AdministrativeDomainHelper.USER_DOMAIN)) {
					domain = userDomain;
				}
				else {
					if (getRootDomainId() != null) {
						// _getDomain requires a leading "/", so a bare name like "Foo" becomes
						// "/Foo".
						if (sIndex == 0) {
							domainPath = "/" + domainPath;
						}

						containerRef = WTContainerHelper.service.getClassicRef();
						if (containerRef != null) {
							domain = getDomain(domainPath, containerRef);
						}
					}
				}
			}
			else {
				domain = rootDomain;
			}

		}

		if (VERBOSE) System.out.println("<= getDomain - OUT: " + domain);
		return domain;
	}

	@Override
	public AdministrativeDomain getDomain(String path,
			WTContainerRef containerRef) throws WTException {

		path = AdministrativeDomainServerHelper.unescapeDomainPath(path);

		AdministrativeDomain domain = _getDomain(path, containerRef, true);
		return domain;
	}

	@Override
	public String getDomainPath(AdministrativeDomain domain) throws WTException {
		String path = null;
		if (domain != null) {
			domain = (AdministrativeDomain) new PersistenceCloner(domain).getClone();
			String temp = AdministrativeDomainServerHelper.escapeDomainPath(applyAccessControlsToDomainPath(cache.getPathOfDomain(domain), domain, true));
			String containerPath = WTContainerHelper.getPath(domain.getContainerReference());
			path = AdministrativeDomainHelper.genFullyQualifiedDomainPath(containerPath, temp);
		}
		else {
			Object localizedMessageArgs[] = { "domain" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}
		return path;
	}

	@Override
	public String getDomainPath(AdminDomainRef domainRef) throws WTException {
		String path = null;
		if (domainRef != null) {
            domainRef = (AdminDomainRef) new PersistenceCloner(domainRef).getClone();
            path = getDomainPath((AdministrativeDomain) domainRef.getObject());
		}
		else {
			Object localizedMessageArgs[] = { "domain_ref" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}

		return path;
	}

	@Override
   public String[][] allDomainPaths(WTContainerRef containerRef, boolean aggregate) throws WTException {
		// Full list of administrative domains
		QueryResult domains = (QueryResult) allDomains(containerRef, aggregate);

		final int size = domains.size();

		List<AdministrativeDomain> allDomains = new ArrayList<>(size);
		List<String> allPaths = new ArrayList<>(size);

		while (domains.hasMoreElements()) {
			AdministrativeDomain ad = (AdministrativeDomain) domains.nextElement();
         String path = cache.getPathOfDomain(ad);
			if (path == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("getPathOfDomain returned null for " + ad);
				}
				continue;
			}
			// The not-authorized audit is switched off only while probing each path, so denials
			// this loop expects and skips are not audited; it is switched back on only if it was
			// on before.
			boolean enabled = AccessControlServerHelper.isNotAuthorizedAuditEnabled();
			try {
				if (enabled) {
					AccessControlServerHelper.disableNotAuthorizedAudit();
            }
            path = applyAccessControlsToDomainPath(path, ad, true);
         }
			catch (NotAuthorizedException nae) {
				if (logger.isTraceEnabled()) {
					logger.trace("applyAccessControlsToDomainPath failed for " + ad, nae);
				}
				continue;
         }
			finally {
				if (enabled) {
					AccessControlServerHelper.reenableNotAuthorizedAudit();
            }
         }

			allDomains.add(ad);
			allPaths.add(path);
		}
		domains = null;

		final int validDomainCount = allDomains.size();

		// Container paths are resolved once per distinct container rather than once per domain.
		Map<WTContainerRef, String[]> containers = getContainerPaths(allDomains);

		final List<String[]> domainPaths = new ArrayList<>(validDomainCount);
		for (int i = 0; i < validDomainCount; ++i) {
			AdministrativeDomain ad = allDomains.get(i);
			String adPath = allPaths.get(i);

			String[] containerPaths = containers.get(ad.getContainerReference());
			if (containerPaths == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("Could not obtain container paths for " + ad);
            }
				continue;
         }

			// Escape / in domain name
			String escapedDomainPathName = AdministrativeDomainServerHelper.escapeDomainPath(adPath);

			String[] adPaths = new String[] { AdministrativeDomainHelper.genFullyQualifiedDisplayDomainPath(containerPaths[0], adPath),
					AdministrativeDomainHelper.genFullyQualifiedDomainPath(containerPaths[1], escapedDomainPathName) };

			domainPaths.add(adPaths);
		}

		String[][] result = domainPaths.toArray(new String[domainPaths.size()][]);
		return result;
	}

	// The number of containers we handle at a time when querying for the container paths.
	private static final int CONTAINER_BATCH_SIZE = 200;

	private static Map<WTContainerRef, String[]> getContainerPaths(Collection<AdministrativeDomain> adCollection) throws WTException {
		// The HashSet removes duplicate containers before batching, so each container is resolved
		// at most once.
		Collection<WTContainerRef> containers = new HashSet<>();
		for (AdministrativeDomain ad : adCollection) {
			containers.add(ad.getContainerReference());
		}

		final int containerCount = containers.size();
		Map<WTContainerRef, String[]> result = new HashMap<>(containerCount);

		Collection<WTContainerRef> containerBatch = new ArrayList<>(Math.min(CONTAINER_BATCH_SIZE, containerCount));
		for (WTContainerRef containerRef : containers) {
			containerBatch.add(containerRef);
			// A full batch is flushed as soon as it reaches the limit; the remainder is flushed
			// after the loop.
			if (containerBatch.size() == CONTAINER_BATCH_SIZE) {
				addContainerPaths(result, containerBatch);
				containerBatch.clear();
			}
		}

		if (! containerBatch.isEmpty()) {
			addContainerPaths(result, containerBatch);
		}

		return result;
	}

	private static void addContainerPaths(Map<WTContainerRef, String[]> result, Collection<WTContainerRef> containers) throws WTException {
		// Only containers the current principal can READ are kept; filtered-out containers are
		// absent from the map, and allDomainPaths then skips their domains.
		WTCollection filteredContainers = AccessControlHelper.manager.filterObjects(getCurrentPrincipal(), new WTHashSet(containers), new AccessPermissionSet(AccessPermission.READ));

		// Inflates the filtered containers together before the loop, which reads each container's
		// path and display path.
		if (! CollectionsHelper.isInflated(filteredContainers)) {
			CollectionsServerHelper.inflate(filteredContainers);
		}

		for (Object object : filteredContainers) {
			try {
				WTContainerRef containerRef = (WTContainerRef) object;
				String path = WTContainerHelper.getPath(containerRef);
				String displayPath = WTContainerHelper.getDisplayPath(containerRef);
				String[] paths = { displayPath, path };
				result.put(containerRef, paths);
			}
			catch (WTRuntimeException ex) {
				if (logger.isTraceEnabled()) {
					logger.trace("Could not obtain container paths for " + object, ex);
				}
				continue;
			}
		}
	}

	private static WTPrincipal getCurrentPrincipal() throws WTException {
		// Uses the effective principal when one is set and falls back to the session principal
		// otherwise.
		WTPrincipal wtPrincipal = SessionContext.getEffectivePrincipal();
		if (wtPrincipal != null) {
			return wtPrincipal;
		}

		return SessionHelper.manager.getPrincipal();
	}

	@Override
	public String getDisplayDomainPath(AdministrativeDomain domain) throws WTException {
		if (domain != null) {
            domain = (AdministrativeDomain) new PersistenceCloner(domain).getClone();
			return genDisplayDomainPath(domain, true);
		}
		else {
			Object localizedMessageArgs[] = { "domain" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER, localizedMessageArgs);
		}
	}

	@Override
	public String getDisplayDomainPath(AdminDomainRef domainRef) throws WTException {
		String path = null;
		if (domainRef != null) {
			try {
				domainRef = (AdminDomainRef) new PersistenceCloner(domainRef).getClone();
				AdministrativeDomain domain;
				// The domain is loaded with access enforcement off, so even an unreadable domain
				// resolves; masking is applied afterwards in genDisplayDomainPath, and the
				// previous enforcement setting is restored in the finally block.
				boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					domain = (AdministrativeDomain) domainRef.getObject();
				}
				finally {
					SessionServerHelper.manager.setAccessEnforced(enforce);
				}
				path = genDisplayDomainPath(domain, true);
			}
			catch (WTException e) {
				throw e;
			}
		}
		else {
			Object localizedMessageArgs[] = { "domain_ref" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}

		return path;
	}

	@Override
	public AdministrativeDomain getGlobalDomain(String name) throws WTException {
		if (VERBOSE) System.out.println("=> getGlobalDomain - IN: " + name);
		if (name.equals(AdministrativeDomainHelper.ROOT_DOMAIN)) {
			if (VERBOSE) System.out.println("<= getGlobalDomain - OUT: " + rootDomain);
			return rootDomain;
		}
		else if (name.equals(AdministrativeDomainHelper.SYSTEM_DOMAIN)) {
			if (VERBOSE) System.out.println("<= getGlobalDomain - OUT: " + systemDomain);
			return systemDomain;
		}
		else if (name.equals(AdministrativeDomainHelper.DEFAULT_DOMAIN)) {
			if (VERBOSE) System.out.println("<= getGlobalDomain - OUT: " + defaultDomain);
			return defaultDomain;
		}
		else if (name.equals(AdministrativeDomainHelper.USER_DOMAIN)) {
			if (VERBOSE) System.out.println("<= getGlobalDomain - OUT: " + userDomain);
			return userDomain;
		}
		else {
			Object localizedMessageArgs[] = { name };
			throw new AdministrativeDomainException(RESOURCE, adminResource.DOMAIN_NOT_FOUND, localizedMessageArgs);
		}
	}

	@Override
	public Enumeration allDomains() throws WTException {
		QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
		return PersistenceHelper.manager.find(qs);
	}

	@Override
	public Enumeration allDomains(WTContainerRef containerRef, boolean includeChildContainers) throws WTException {
		QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
		if (includeChildContainers) {
			qs.setAdvancedQueryEnabled(true);
			ContainerSpec containerSpec = new ContainerSpec();
			containerSpec.addSearchContainer(containerRef);
			qs.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, AdministrativeDomain.class), 0);
		}
		else {
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef), 0);
		}
		return PersistenceHelper.manager.find(qs);
	}

	@Override
	public EnumeratorVector allDomainRefs() throws WTException {
		Enumeration domainEnum = allDomains();
		EnumeratorVector vector = new EnumeratorVector();
		while (domainEnum.hasMoreElements()) {
			vector.addElement(AdminDomainRef.newAdminDomainRef((AdministrativeDomain) domainEnum.nextElement()));
		}
		return vector;
	}

	@Override
	public EnumeratorVector allDomainRefs(WTContainerRef containerRef, boolean includeChildContainers) throws WTException {
		Enumeration domainEnum = allDomains(containerRef, includeChildContainers);
		EnumeratorVector vector = new EnumeratorVector();
		while (domainEnum.hasMoreElements()) {
			vector.addElement(AdminDomainRef.newAdminDomainRef((AdministrativeDomain) domainEnum.nextElement()));
		}
		return vector;
	}

	@Override
	public SortedSet getAllEvents(Locale locale) throws WTException {
		if (VERBOSE) System.out.println("=> allEvents - IN: " + locale);
		//
		// obtain event keys from event resource
		//
		SortedSet eventSet = new TreeSet();
		ResourceBundle rb = ResourceBundle.getBundle(AdministrativeDomainHelper.EVENT_RESOURCE, locale);
		Enumeration enumeration = rb.getKeys();
		while (enumeration.hasMoreElements()) {
			eventSet.add((String) rb.getString((
					String) enumeration.nextElement()));
		}

		if (VERBOSE) System.out.println("<= allEvents - OUT: " + eventSet);
		return eventSet;
	}

	@Override
	public AdminDomainRef createDomain(AdminDomainRef parent, String name,String description) throws WTException, WTPropertyVetoException {
		return createDomain(parent, name, description, WTContainerHelper.service.getClassicRef());
	}

	@Override
	public AdminDomainRef createDomain(AdminDomainRef parent, String name, String description, WTContainerRef containerRef)
			throws WTException, WTPropertyVetoException {
		if (containerRef == null) {
			Object localizedMessageArgs[] = { "container_ref" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}

		if (parent == null) {
			Object localizedMessageArgs[] = { "domainRef" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}
		if (name == null) {
			Object localizedMessageArgs[] = { "name" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}

		AdministrativeDomain ad = AdministrativeDomain.newAdministrativeDomain(name, parent, containerRef);
		ad.setDescription(description);
		PersistenceHelper.manager.save(ad);

		return AdminDomainRef.newAdminDomainRef(ad);
	}

	@Override
	public DomainAdministered changeAdministrativeDomain(DomainAdministered obj, AdminDomainRef destDomainRef) throws WTException {
		DomainAdministered domainAdministered;
		if (obj == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "obj" });
		}
		else if (destDomainRef == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "domain_ref" });
		}

		try {
			WTList objs = new WTArrayList(1);
			WTList destDomainRefs = new WTArrayList(1);

			objs.add(obj);
			destDomainRefs.add(destDomainRef);

			WTList result = changeAdministrativeDomain(objs, destDomainRefs,
					false);
			domainAdministered = (DomainAdministered) result.persistableIterator().next();
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		return domainAdministered;
	}

	@Override
	public DomainAdministered changeAdministrativeDomain(DomainAdministered obj,
			AdminDomainRef destDomainRef, boolean inherited)
			throws WTException,
			WTPropertyVetoException	{
		DomainAdministered domainAdministered;
		if (obj == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "obj" });
		}
		else if (destDomainRef == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "domain_ref" });
		}

		WTList objs = new WTArrayList(1);
		WTList destDomainRefs = new WTArrayList(1);

		objs.add(obj);
		destDomainRefs.add(destDomainRef);

		WTList result = changeAdministrativeDomain(objs, destDomainRefs,
				inherited);
		domainAdministered = (DomainAdministered) result.persistableIterator().next();

		return domainAdministered;
	}

	@Override
	public WTList changeAdministrativeDomain(WTList objs,
			AdminDomainRef destDomainRef, boolean commit)
			throws WTException, WTPropertyVetoException {
		if (objs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "objs" });
		}
		else if (objs.size() == 0) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
					new Object[] { "objs.size()", "0" });
		}
		else if (destDomainRef == null){
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "domain_ref" });
		}

		WTList destDomainRefs = new WTArrayList(1);
		destDomainRefs.add(destDomainRef);

		WTList result = changeAdministrativeDomain(objs, destDomainRefs,
				commit);
		return result;
	}

	@Override
	public WTList changeAdministrativeDomain(WTList objs,
			WTList destDomainRefs, boolean commit) throws WTException, WTPropertyVetoException {
		if (objs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "objs" });
		}
		else if (destDomainRefs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "domain_refs" });
		}

		int objectsCount = objs.size();
		int domainRefCount = destDomainRefs.size();

		if (objectsCount == 0) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
					new Object[] { "objs.size()", new Integer(objectsCount) });
		}
		else if ((domainRefCount == 0) || ((objectsCount != domainRefCount) && (domainRefCount != 1))) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER, new Object[] { "domain_refs.size()",
							new Integer(domainRefCount) });
		}

		//
		// Ensure that WTList containing domains is homogeneous. If the WTList
		// already contains domain references, then don't create new reference
		// objects.
		//
		WTList newRefList = null;
		// Only the first element's class is checked; if it is exactly AdminDomainRef the list is
		// reused, otherwise new AdminDomainRefs are built from the query keys of all elements.
		Iterator valueEnum = destDomainRefs.referenceIterator();
		Object ref = valueEnum.next();
		if (ref.getClass().getName().equals(AdminDomainRef.class.getName())) {
			newRefList = destDomainRefs;
		}
		else {
			newRefList = new WTArrayList(destDomainRefs.size());
			Iterator enumeration = destDomainRefs.queryKeyIterator();
			while (enumeration.hasNext()) {
				newRefList.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) enumeration.next()));
			}
		}

		//
		// WTList may contain domain(s), to disallow moving domain(s) between
		// containers, if required, check ids are the same
		//
		try {
			// A domain can be moved only on its own; moving it checks the container rules, the
			// predefined-domain rules and that the new parent is not one of its descendants.
			if (objs.subCollection(Class.forName(AdministrativeDomain.class.getName())).size() > 0) {
				if (objectsCount != 1) {
					throw new AdministrativeDomainException(RESOURCE, adminResource.MULTI_OBJECT_DOMAIN_CHANGE_NOT_ALLOWED_FOR_ADMIN_DOMAINS, null);
				}
				else {
					AdministrativeDomain admin = (AdministrativeDomain) objs.persistableIterator().next();
					AdminDomainRef domRef = (AdminDomainRef) newRefList.referenceIterator().next();
					checkRootDomain(admin, domRef);
					checkChangeDomain(admin, domRef);
				}
			}
		}
		catch (ClassNotFoundException e) {
			throw new WTException(e);
		}

		AdminDomainRef singleDomainRef = null;

		// A single destination is applied to every object in the loop below instead of advancing a
		// reference iterator.
		if (domainRefCount == 1) {
			singleDomainRef = (AdminDomainRef) newRefList.referenceIterator().next();
		}

		if (VERBOSE) {
			System.out.print("SADM.changeAdministrativeDomain():");
			Iterator refsEnum = newRefList.referenceIterator();
			valueEnum = objs.persistableIterator();
			while (valueEnum.hasNext()) {
				DomainAdministered aObj = (DomainAdministered) valueEnum.next();
				System.out.print("\n     object = " + aObj
						+ ", old parent = " + aObj.getDomainRef()
						+ ", new parent = " + ((singleDomainRef == null) ? (AdminDomainRef) refsEnum.next() : singleDomainRef)
						+ ", inherited = " + commit);
				System.out.println();
			}
		}

		// CHANGE_DOMAIN is checked on the objects in their current domains before any change is
		// made.
		AccessControlHelper.manager.checkAccess(objs, AccessPermission.CHANGE_DOMAIN);

		WTList oldRefList = new WTArrayList(objectsCount);
		Transaction trx = new Transaction();
		try {
			trx.start();
			// PRE_CHANGE_DOMAIN receives the new references, while POST_CHANGE_DOMAIN later
			// receives the old ones.
			dispatchVetoableMultiObjectEvent(
					"PRE_CHANGE_DOMAIN", objs, newRefList,
					true);

			Iterator refsEnum = newRefList.referenceIterator();
			valueEnum = objs.persistableIterator();
			while (valueEnum.hasNext()) {
				DomainAdministered aObj = (DomainAdministered) valueEnum.next();

				// Old references are collected in object order so that a failed move can put each
				// object back.
				oldRefList.add(aObj.getDomainRef());
				if (singleDomainRef == null) {
					aObj.setDomainRef((AdminDomainRef) refsEnum.next());
				}
				else {
					aObj.setDomainRef(singleDomainRef);
				}
				aObj.setInheritedDomain(commit);
				if (aObj instanceof Notifiable) {
					ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) aObj, "DOMAIN_CHANGE");
				}
			}

			try {
				// CREATE_BY_MOVE is checked after the new domains are set, so it is evaluated
				// against the destinations; on failure the in-memory references are restored
				// before rethrowing, and the finally block rolls back.
				AccessControlHelper.manager.checkAccess(objs, AccessPermission.CREATE_BY_MOVE);
			}
			catch (WTException e) {
				valueEnum = objs.persistableIterator();
				for (int ii = 0; ii < objectsCount; ++ii) {
					((DomainAdministered) valueEnum.next()).setDomainRef((AdminDomainRef) (oldRefList.getReference(ii)));
				}
				throw e;
			}

			PersistenceServerHelper.manager.update(objs, false);

			dispatchVetoableMultiObjectEvent(
					"POST_CHANGE_DOMAIN", objs, oldRefList,
					true);
			trx.commit();
			// Clearing the transaction marks success, so the finally block rolls back only when an
			// exception escaped.
			trx = null;
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}

		return objs;
	}

	@Override
	public void delete(AdminDomainRef domainRef) throws WTException {
		if (domainRef != null) {
			PersistenceHelper.manager.delete(domainRef.getObject());
		}
	}

	/**
	 * Return the ancestor domains of the referenced domain as (parent, child) pairs, walking up from the
	 * domain towards the root. Each pair pairs a parent with each of its children. The last pair holds
	 * null as parent and the topmost domain reached.
	 *
	 * @param    domainRef AdminDomainRef of the domain whose ancestors are sought
	 * @return   ArrayList structured family information for the domain
	 */
	@Override
   public ArrayList getAncestorDomains(AdminDomainRef domainRef) throws WTException {
		if (VERBOSE) {
			System.out.println("getAncestorDomains: domain " + domainRef);
		}
		return getAncestorDomains(domainRef, true);
	}

	/**
	 * Return the ancestor domains of the referenced domain as (parent, child) pairs, walking up from the
	 * domain towards the root. The last pair holds null as parent and the topmost domain reached.
	 * Conditionally pairs each parent with all of its children instead of only the ancestor line.
	 *
	 * @param    domainRef AdminDomainRef of the domain whose ancestors are sought
	 * @param    includeAll boolean flag to include domain's siblings
	 * @return   ArrayList structured family information for the domain
	 */
	@Override
	public ArrayList getAncestorDomains(AdminDomainRef domainRef, boolean includeAll) throws WTException {
		if (VERBOSE) {
			System.out.println("getAncestorDomains: domain " + domainRef + ", includeSiblings " + includeAll);
		}

		ArrayList ancestors = new ArrayList();

		AdminDomainRef parent;
		// The loop stops at the root or at the first domain the user cannot read; that domain ends
		// up in the final (null, domain) pair. For example, with Root above A above B and a start
		// at B, includeAll false gives (A,B), (Root,A), (null,Root); if B itself is unreadable,
		// the result is only (null,B).
		AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
		AdminDomainRef rootRef = AdministrativeDomainHelper.getRootDomainRef();
		parent = domain.getDomainRef();

		while (AccessControlHelper.manager.hasAccess(domain, AccessPermission.READ) && !domainRef.equals(rootRef)) {
			if (includeAll) {
				// Children come from getChildDomains, so they are READ-filtered AdminDomainRefs
				// that never include the root.
				ArrayList children = getChildDomains(parent);
				for (int i = 0; i < children.size(); i++) {
					AdminDomainRef[] pair = new AdminDomainRef[2];
					pair[0] = parent;
					pair[1] = (AdminDomainRef)children.get(i);
					ancestors.add(pair);
					if (VERBOSE) {
						System.out.println("getAncestorDomains: adding child " + pair[1].getName() + " with parent " + pair[0].getName());						
					}
				}
			}
			else {
				AdminDomainRef[] pair = new AdminDomainRef[2];
				pair[0] = parent;
				pair[1] = domainRef;
				ancestors.add(pair);
				if (VERBOSE) {
					System.out.println("getAncestorDomains: adding child " + pair[1].getName() + " with parent " + pair[0].getName());						
				}
			}

			domainRef = parent;
			domain = (AdministrativeDomain)domainRef.getObject();
			parent = domain.getDomainRef();
		}

		AdminDomainRef[] pair = new AdminDomainRef[2];
		pair[0] = null;
		pair[1] = domainRef;
		ancestors.add(pair);
		return ancestors;
	}

	/**
	 * Return the root-level administrative domains of a container, optionally leaving out the
	 * container's system domain. For the Site container the Root domain is returned.
	 *
	 * @param    containerRef WTContainerRef of the container to get roots domains for
	 * @param    ignoreSystemRoot whether to leave out the container's system domain
	 * @return   A Collection of the container's root domain objects
	 */
	@Override
	public ArrayList<AdministrativeDomain> getContainerRootDomains(final WTContainerRef containerRef, boolean ignoreSystemRoot)
			throws WTException {
		// The shared filter list holds only SYSTEM, so the container's system domain is excluded.
		return getContainerRootDomains(containerRef, ignoreSystemRoot ? systemDomainFilter : null);
	}

	@Override
	public ArrayList<AdministrativeDomain> getContainerRootDomains(WTContainerRef containerRef,
	List<AdministrativeDomainHelper.DomainFilter> domainTypesToFilter) throws WTException {
		// Returns READ-filtered domains whose container is this one and whose parent lives in the
		// parent container, minus the filtered domain types. A null container gives an empty list,
		// and the site container gives only Root, if readable.
		if (logger.isDebugEnabled()) {
			logger.debug("getContainerRootDomains: containerRef " + containerRef + ", domainTypesToFilter " + domainTypesToFilter);
		}

		ArrayList<AdministrativeDomain> results = new ArrayList<>();

		// nothing to return without a container
		if (containerRef == null) {
			return results;
		}

		if (domainTypesToFilter == null) {
			domainTypesToFilter = Collections.emptyList();
		}
		// Works on a new reference rather than the caller's.
		containerRef = WTContainerRef.newWTContainerRef(containerRef);

		if (WTContainerHelper.isExchangeRef(containerRef)) {
			// if the container is the Site, return the "Root" domain
			AdministrativeDomain siteRoot = (AdministrativeDomain) (AdministrativeDomainHelper.getRootDomainRef().getObject());
			if (AccessControlHelper.manager.hasAccess(siteRoot, AccessPermission.READ)) {
				results.add(siteRoot);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("getContainerRootDomains: returning Root");
			}
		}
		else {
			ObjectIdentifier containerOid = null;
			ObjectIdentifier parentOid = null;

			List<AdministrativeDomain> systemDomains = Collections.emptyList();

			// Access enforcement is off while reading the keys and the filtered domains, so
			// domains the user cannot read can still be excluded; the previous setting is restored
			// in the finally block.
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				containerOid = (ObjectIdentifier) containerRef.getKey();
				parentOid = (ObjectIdentifier) containerRef.getParentRef().getKey();
				systemDomains = getDomainsToFilter(containerRef, domainTypesToFilter);
			}
			catch (WTException e) {
				throw e;
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}

			// build the query spec
			QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
			qs.setAdvancedQueryEnabled(true);

			// id attribute selected by the subquery
			//
			ClassAttribute idAtt = new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id");

			SearchCondition sc = new SearchCondition(AdministrativeDomain.class, "containerReference.key", "=", containerOid);
			qs.appendWhere(sc, new int[] { 0 });

			// Each filtered domain adds an AND NOT (id = that domain's id) condition to the outer
			// query.
			for (AdministrativeDomain system : systemDomains) {
				qs.appendAnd();
				qs.appendOpenParen();

				sc = new SearchCondition(
						AdministrativeDomain.class,
						"thePersistInfo.theObjectIdentifier.id",
						"=",
						PersistenceHelper.getObjectIdentifier(system)
								.getId());
				qs.appendWhere(new NegatedExpression(sc), new int[] { 0 });
				qs.appendCloseParen();
			}

			qs.appendAnd();
			qs.appendOpenParen();

			// subquery selecting the domains of the parent container; keep the
			// domains whose parent is one of them
			QuerySpec subQuery = new QuerySpec();
			// The subquery selects the ids of all domains in the parent container; the alias
			// prefix "B" keeps its table alias apart from the outer query's.
			int systemIndex2 = subQuery.appendClassList(AdministrativeDomain.class, false);
			try {
				subQuery.getFromClause().setAliasPrefix("B");
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}

			ClassAttribute parentKeyAtt = new ClassAttribute(AdministrativeDomain.class, "domainRef.key.id");
			subQuery.appendSelect(idAtt, new int[] { systemIndex2 }, true);
			subQuery.appendWhere(new SearchCondition(AdministrativeDomain.class, "containerReference.key", "=", parentOid), new int[] { systemIndex2 });

			// Keeps the domains whose parent id is one of the parent container's domains, which is
			// what makes them root-level for this container.
			qs.appendWhere(new SearchCondition(parentKeyAtt, "IN", new SubSelectExpression(subQuery)), new int[] { 0 });
			qs.appendCloseParen();

			if (logger.isDebugEnabled()) {
				logger.debug("getContainerRootDomains query spec: " + qs);
			}

			QueryResult result = PersistenceServerHelper.manager.query(qs);

			// filter objects with READ permission
			QueryResult filteredResult = AccessControlHelper.manager.filterObjects(result, AccessPermission.READ);
			while (filteredResult.hasMoreElements()) {
				results.add((AdministrativeDomain) filteredResult.nextElement());
			}
		}
		return results;
	}

	@Override
	public ArrayList getChildDomains(AdminDomainRef parentRef) throws WTException {
		return getChildDomains(parentRef, true);
	}

	@Override
	public ArrayList getChildDomains(AdminDomainRef parentRef,
			boolean includeAll) throws WTException {
		if (VERBOSE) System.out.println("getChildDomains: domain " + parentRef);

		if (logger.isDebugEnabled()) {
			logger.debug("getChildDomains: domain " + parentRef);
		}

		AdminDomainRef rootRef;

		if (parentRef == null) {
			return new ArrayList();
		}
		parentRef = AdminDomainRef.newAdminDomainRef(parentRef);
		rootRef = AdministrativeDomainHelper.getRootDomainRef();

		ObjectIdentifier parentOid = null;
		ArrayList visibleChildren = null;
		// Enforcement is off only while reading the parent's key and is restored in the finally
		// block.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			parentOid = (ObjectIdentifier) parentRef.getKey();
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		Vector keys = null;
		WTContainerRef container = null;

		if (!cache.isStale()) {
			keys = cache.getChildDomains(parentOid);

			// When the cache knows no children, an empty list is returned without any access
			// filtering.
			if (keys.size() > 0) {
				if (!includeAll) {
					container = (cache.getDomain(parentOid)).getContainerReference();
				}
				visibleChildren = filterGetChildDomainsResults(keys, container);
			}
			else {
				visibleChildren = new ArrayList(0);
			}
		}
		else {
			keys = queryForChildDomains(parentRef, parentOid, !includeAll);
			visibleChildren = filterGetChildDomainsResults(keys, null);
		}

		return visibleChildren;
	}

	@Override
	public ArrayList<AdministrativeDomain> getChildDomains(AdminDomainRef parentRef,
	boolean includeAll, boolean ignoreSystemRoot) throws WTException {
		// When ignoreSystemRoot is set, the parent container's system domain is left out.
		return getChildDomains(parentRef, includeAll, ignoreSystemRoot ? systemDomainFilter : null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<AdministrativeDomain> getChildDomains(AdminDomainRef parentRef, boolean includeChildContainers,
	List<AdministrativeDomainHelper.DomainFilter> domainTypesToFilter) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("getChildDomains: domain_ref " + parentRef
							+ ";includeChildContainers: " + includeChildContainers
							+ "; domainTypesToFilter: " + domainTypesToFilter);
		}

		if (parentRef == null) {
			return new ArrayList();
		}

		if (domainTypesToFilter == null) {
			domainTypesToFilter = Collections.emptyList();
		}

		parentRef = AdminDomainRef.newAdminDomainRef(parentRef);

		List<AdministrativeDomain> systemDomains = Collections.emptyList();
		WTContainerRef containerRef = null;
		ObjectIdentifier parentOid = null;
		AdminDomainRef rootRef = null;

		AdministrativeDomain exchangeDomain = null;

		rootRef = AdministrativeDomainHelper.getRootDomainRef();

		// Enforcement is off while resolving the parent's container, key, filtered domains and the
		// exchange domain, so these work even if the user cannot read them.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			containerRef = WTContainerHelper.getContainerRef((WTContained) parentRef.getObject());
			parentOid = (ObjectIdentifier) parentRef.getKey();
			systemDomains = getDomainsToFilter(containerRef, domainTypesToFilter);
			if (parentRef.equals(rootRef)) {
				exchangeDomain = getDomain(SESSION_ITERATION_DOMAIN_PATH, WTContainerHelper.getExchangeRef());
			}
		}
		catch (WTException e) {
			throw e;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		// build the query spec
		QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
		qs.setAdvancedQueryEnabled(true);
		// Selects domains whose parent is the given domain; the conditions below narrow the
		// selection further.
		qs.appendWhere(new SearchCondition(AdministrativeDomain.class, "domainRef.key",	SearchCondition.EQUAL, parentOid), new int[] { 0 });

		// restrict to the parent's container
		if (!includeChildContainers) {
			qs.appendAnd();
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef), new int[] { 0 });
		}

		for (AdministrativeDomain system : systemDomains) {
			qs.appendAnd();
			SearchCondition sc = new SearchCondition(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id",
					SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(system).getId());
			qs.appendWhere(new NegatedExpression(sc), new int[] { 0 });
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getChildDomains query: " + qs);
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);

		QueryResult sortedResults = AccessControlHelper.manager.filterObjects(result, AccessPermission.READ);
		ArrayList<AdministrativeDomain> pa = new ArrayList<>(sortedResults.size());
		while (sortedResults.hasMoreElements()) {
			AdministrativeDomain domainObj = (AdministrativeDomain) sortedResults.nextElement();
			// The root is its own parent, so a query for the root's children returns the root
			// itself; that row is excluded here.
			if (!rootRef.equals((AdminDomainRef) rf.getReference(domainObj)) &&
					!domainObj.equals(exchangeDomain)) {
				pa.add(domainObj);
				if(logger.isDebugEnabled()) {
					logger.debug(".... adding child domain " + domainObj.getName() + "[" + domainObj + "]");
				}
			}
			else if(logger.isDebugEnabled()) {
				logger.debug(".... excluding child domain " + domainObj.getName() + "[" + domainObj + "]");
			}
		}
		return pa;
	}

	/**
	 * Return an hashtable containing hierarchical relationships of classes.
	 * Each class name is a key to a Vector of the names of its concrete
	 * (or explicitly accepted) descendents. The algorithm works its way down
	 * from the top class until all applicable classes' parent/descendent
	 * relationships are known.
	 *
	 * @param   parentClassName the name of the Class whose descendents are considered
	 * @return  Hashtable the containing hierarchical relationships
	 */
	@Override
	public Hashtable getClassHierarchy(String parentClassName)
			throws WTException {
		// Comma-separated class names from wt.admin.hierarchyListAdditions.<parentClassName> are
		// listed even if abstract; a missing property adds none, and an IOException reading
		// properties is printed and ignored.
		Hashtable table = new Hashtable();
		Vector vector = new Vector();
		String acceptList = "";
		try {
			acceptList =
					WTProperties.getLocalProperties().getProperty("wt.admin.hierarchyListAdditions." + parentClassName);
			if (VERBOSE) System.out.println(">>> add ins " + acceptList);

			if (acceptList != null) {
				StringTokenizer st = new StringTokenizer(acceptList, ",", false);
				while (st.hasMoreElements()) {
					String className = st.nextToken();
					vector.addElement(className);
					if (VERBOSE) System.out.println("add class " + className);
				}
			}
		}
		catch (IOException ioe) {
			System.out.println(ioe + " IGNORED getting wt.admin.hierarchyListAdditions");
		}


		SortedSet allClasses = getAllDescendents(parentClassName);
		// The walk starts at TOP_CLASS rather than the given class. The allClasses set holds the
		// given class's descendants plus each one's ancestor chain, so the path from TOP_CLASS
		// down to them is kept while unrelated branches are pruned.
		buildHierarchy(TOP_CLASS, vector, allClasses, table);
		return table;
	}

	@Override
	public String getDisplayPathOfDomain(AdminDomainRef domainRef) throws WTException {
		domainRef = (AdminDomainRef) new PersistenceCloner(domainRef).getClone();
		return _getPathOfDomain(domainRef, false);
	}

	@Override
	public String getPathOfDomain(AdminDomainRef domainRef) throws WTException {
		domainRef = (AdminDomainRef) new PersistenceCloner(domainRef).getClone();
		return _getPathOfDomain(domainRef, true);
	}

	@Override
	public void setAdministratorRule(AdministrativeDomain domain)
			throws WTException {
		setAdministratorRule(AdminDomainRef.newAdminDomainRef(domain));
	}

	@Override
	public void setAdministratorRule(AdminDomainRef domainRef) throws WTException {
		// get Administrators group
		String netSystemName = OrganizationServicesHelper.manager.getDefaultDirectoryService();
		WTGroup adminGroup = OrganizationServicesHelper.manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME, netSystemName);

		// create the Admin access control rule
		AccessPermissionSet inheritedBits = new AccessPermissionSet(AccessPermission.ALL);
		AccessControlHelper.manager.createAccessControlRule(domainRef, TOP_CLASS, (State) null,
				WTPrincipalReference.newWTPrincipalReference(adminGroup), false, inheritedBits,
				(AccessPermissionSet) null, (AccessPermissionSet) null);
	}

	@Override
	public void setDomainDescription(AdminDomainRef domainRef, String description) throws WTException, WTPropertyVetoException {
		AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
		domain.setDescription(description);
		domain = (AdministrativeDomain) PersistenceHelper.manager.save(domain);
	}

	@Override
	public void setDomainName(AdminDomainRef domainRef, String name) throws WTException, WTPropertyVetoException {
		AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
		domain.setName(name);
		domain = (AdministrativeDomain) PersistenceHelper.manager.save(domain);
	}

	@Override
	public AdminDomainRef updateDomain(AdminDomainRef domainRef, String name, String description) throws WTException, WTPropertyVetoException {
		AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
		domain.setName(name);
		domain.setDescription(description);
		return AdminDomainRef.newAdminDomainRef((AdministrativeDomain) PersistenceHelper.manager.save(domain));
	}

	@Override
	public long[] getAncestorDomainIds(ObjectReference objRef) throws WTException {
		Vector ancestorDomainsOIDs = null;
		ObjectIdentifier oid = (ObjectIdentifier) objRef.getKey();

		// Get ancestor domains oids from admin domain cache.
		ancestorDomainsOIDs = cache.getAncestorDomains(oid);

		//Build and fill ancestor domain id array.
		int size = ancestorDomainsOIDs.size();
		long[] retAncestorDomains = new long[size];

		for (int i = 0 ; i < size ; ++i) {
			retAncestorDomains[i] = ((ObjectIdentifier) ancestorDomainsOIDs.get(i)).getId();
		}
		return retAncestorDomains;
	}

	@Override
	public long[] getDescendentDomainIds(ObjectReference objRef) throws WTException {
		Vector descendentDomainsOIDs = null;
		ObjectIdentifier oid = (ObjectIdentifier) objRef.getKey();

		// Get descendent domains oids from admin domain cache.
		descendentDomainsOIDs = cache.getDescendentDomains(oid);

		//Build and fill descendent domain id array.
		int size = descendentDomainsOIDs.size();
		long[] retDescendentDomains = new long[size];

		for (int i = 0 ; i < size ; ++i) {
			retDescendentDomains[i] = ((ObjectIdentifier) descendentDomainsOIDs.get(i)).getId();
		}
		return retDescendentDomains;
	}

	@Override
	public String getLogDomainPath(AdminDomainRef domainRef) {
		String path = null;
		if (domainRef != null) {
            domainRef = (AdminDomainRef) new PersistenceCloner(domainRef).getClone();
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			AdministrativeDomain domainObj = null;
			try {
				domainObj = (AdministrativeDomain) domainRef.getObject();
			}
			catch (WTRuntimeException e) {
				Throwable nestedThrowable = e.getNestedThrowable();
				// The walk stops at the first nested cause that is not a WTException.
				while (nestedThrowable != null && nestedThrowable instanceof WTException) {
					if (nestedThrowable instanceof ObjectNoLongerExistsException) {
						return path;
					}
					nestedThrowable = ((WTException)nestedThrowable).getNestedThrowable();
				}
				throw e;
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}

			path = getLogDomainPath(domainObj);
		}
		else {
			pp("SADM.getLogDomainPath() - The domain_ref parameter value cannot be null.");
		}
		return path;
	}

	@Override
	public String getLogDomainPath(AdministrativeDomain domain) {
		String path = null;
		if (domain != null) {
			try {
               path = genDisplayDomainPath(domain,false);
			}
			catch (WTException ignore) {	}
		}
		else {
			pp("SADM.getLogDomainPath() - The domain parameter value cannot be null.");
		}
		return path;
	}

	@Override
	public boolean isAncestorDomain(AdminDomainRef ancestorRef, AdminDomainRef descendent) {
		boolean isAncestor = false;
		if (ancestorRef != null && descendent != null) {
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				AdminDomainRef rootDomainRef = AdministrativeDomainHelper.getRootDomainRef();
				AdministrativeDomain descendentDomain = (AdministrativeDomain) descendent.getObject();
				AdminDomainRef parentRef;
				do {
					parentRef = descendentDomain.getDomainRef();
					if (parentRef.equals(ancestorRef)) {
						isAncestor = true;
					}
					else
						descendentDomain = (AdministrativeDomain) parentRef.getObject();
				}
				while (!isAncestor && !parentRef.equals(rootDomainRef));
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}
		}
		return isAncestor;
	}

	@Override
	public DomainAdministered replaceAdministrativeDomain(DomainAdministered from, DomainAdministered to, boolean commit) throws WTException {
		DomainAdministered domainAdministered;
		if (from == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,new Object[] { "from" });
		}
		else if (to == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,new Object[] { "to" });
		}

		WTList fromObjs = new WTArrayList(1);
		WTList toObjs = new WTArrayList(1);

		fromObjs.add(from);
		toObjs.add(to);

		WTList result = replaceAdministrativeDomain(fromObjs, toObjs, commit);
		domainAdministered = (DomainAdministered) result.persistableIterator().next();
		return domainAdministered;
	}

	@Override
	public WTList replaceAdministrativeDomain(DomainAdministered from, WTList toObjs, boolean commit)
			throws WTException {
		if (from == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "from" });
		}
		else if (toObjs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "to_objs" });
		}
		else if (toObjs.size() == 0) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
					new Object[] { "to_objs.size()", "0" });
		}

		WTList fromObjs = new WTArrayList(1);
		fromObjs.add(from);
		WTList result = replaceAdministrativeDomain(fromObjs, toObjs, commit);
		return result;
	}

	@Override
	public WTList replaceAdministrativeDomain(WTList fromObjs, WTList toObjs, boolean commit)
			throws WTException {
		if (fromObjs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "from_objs" });
		}
		else if (toObjs == null) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					new Object[] { "to_objs" });
		}

		int fromCount = fromObjs.size();
		int toCount = toObjs.size();

		if (fromCount == 0) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
					new Object[] { "from_objs.size()", new Integer(fromCount) });
		}
		else if ((toCount == 0) || ((fromCount != toCount) && (fromCount != 1))) {
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.INVALID_PARAMETER,
					new Object[] { "to_objs.size()", new Integer(toCount) });
		}

		AdminDomainRef singleDomainRef = null;

		if (fromCount == 1) {
			// With a single source, its domain reference is reused for every target.
			singleDomainRef = ((DomainAdministered) (fromObjs.persistableIterator().next())).getDomainRef();
		}

		//
		// WTList may contain domain(s), to disallow moving domain(s) between
		// containers, if required, check ids are the same
		//
		try {
			// A target that is a domain must be the only target; since fromCount must then be 1 as
			// well, singleDomainRef is set for the checks.
			if (toObjs.subCollection(Class.forName(AdministrativeDomain.class.getName())).size() > 0) {
				if (toCount != 1) {
					throw new AdministrativeDomainException(RESOURCE, adminResource.MULTI_OBJECT_DOMAIN_CHANGE_NOT_ALLOWED_FOR_ADMIN_DOMAINS,null);
				}
				else {
					AdministrativeDomain admin = (AdministrativeDomain) toObjs.persistableIterator().next();

					checkRootDomain(admin, singleDomainRef);
					checkChangeDomain(admin, singleDomainRef);
				}
			}
		}
		catch (ClassNotFoundException e) {
			throw new WTException(e);
		}

		if (VERBOSE) {
			System.out.print("SADM.replaceAdministrativeDomain():");
			Iterator fromEnum = fromObjs.persistableIterator();
			Iterator toEnum = toObjs.persistableIterator();
			while (toEnum.hasNext()) {
				DomainAdministered aObj = (DomainAdministered) toEnum.next();
				System.out.print("\n     object = " + aObj
						+ ", old parent = " + aObj.getDomainRef()
						+ ", new parent = " + ((singleDomainRef == null) ? ((DomainAdministered) fromEnum.next()).getDomainRef() : singleDomainRef)
						+ ", commit = " + commit);
				System.out.println();
			}
		}

		WTList oldRefList = new WTArrayList(toCount);
		Transaction trx;
		// The PRE event receives the destination references: one per source, or the single shared
		// one.
		WTList domainRefs = new WTArrayList(fromCount);
		if (singleDomainRef == null) {
			Iterator fromEnum = fromObjs.persistableIterator();
			while (fromEnum.hasNext()) {
				DomainAdministered aObj = (DomainAdministered) fromEnum.next();
				domainRefs.add(aObj.getDomainRef());
			}
		}
		else {
			domainRefs.add(singleDomainRef);
		}

		// CHANGE_DOMAIN is checked on the targets in their current domains before anything
		// changes.
		AccessControlHelper.manager.checkAccess(toObjs, AccessPermission.CHANGE_DOMAIN);

		// With commit, the change is persisted in a transaction that rolls back on failure;
		// without it, only the in-memory objects change and the two events are still dispatched,
		// with no update and no transaction.
		if (commit == true) {
			trx = new Transaction();
			try {
				trx.start();

				dispatchVetoableMultiObjectEvent("PRE_CHANGE_DOMAIN", toObjs, domainRefs, commit);

				Iterator fromEnum = fromObjs.persistableIterator();
				Iterator toEnum = toObjs.persistableIterator();
				while (toEnum.hasNext()) {
					DomainAdministered aObj = (DomainAdministered) toEnum.next();

					oldRefList.add(aObj.getDomainRef());
					if (singleDomainRef == null) {
						aObj.setDomainRef(((DomainAdministered) fromEnum.next()).getDomainRef());
					}
					else {
						aObj.setDomainRef(singleDomainRef);
					}
					aObj.setInheritedDomain(true);
					if (aObj instanceof Notifiable) {
						ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) aObj,
								"DOMAIN_CHANGE");
					}
				}

				try {
					// CREATE_BY_MOVE is checked against the new domains; on failure every target's
					// old reference is restored before rethrowing.
					AccessControlHelper.manager.checkAccess(toObjs, AccessPermission.CREATE_BY_MOVE);
				}
				catch (WTException e) {
					toEnum = toObjs.persistableIterator();
					for (int ii = 0; ii < toCount; ++ii) {
						((DomainAdministered) toEnum.next()).setDomainRef((AdminDomainRef) (oldRefList.getReference(ii)));
					}
					throw e;
				}

				PersistenceServerHelper.manager.update(toObjs, false);

				dispatchVetoableMultiObjectEvent("POST_CHANGE_DOMAIN", toObjs, oldRefList, commit);
				trx.commit();
				// Clearing the transaction marks success so the finally block skips the rollback.
				trx = null;
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			finally {
				if (trx != null) {
					trx.rollback();
				}
			}
		}
		else {
			dispatchVetoableMultiObjectEvent("PRE_CHANGE_DOMAIN", toObjs, domainRefs, commit);

			Iterator fromEnum = fromObjs.persistableIterator();
			Iterator toEnum = toObjs.persistableIterator();
			try {
			while (toEnum.hasNext()) {
				DomainAdministered aObj = (DomainAdministered) toEnum.next();

				oldRefList.add(aObj.getDomainRef());
				if (singleDomainRef == null) {
					aObj.setDomainRef(((DomainAdministered) fromEnum.next()).getDomainRef());
				}
				else {
					aObj.setDomainRef(singleDomainRef);
				}
				try {
					aObj.setInheritedDomain(true);
				}
				catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				if (aObj instanceof Notifiable) {
					ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) aObj, "DOMAIN_CHANGE");
				}
			}

			// The uncommitted path performs the same check and restore, with no database update
			// afterwards.
			try {
				AccessControlHelper.manager.checkAccess(toObjs, AccessPermission.CREATE_BY_MOVE);
			}
			catch (WTException e) {
				toEnum = toObjs.persistableIterator();
				for (int ii = 0; ii < toCount; ++ii) {
					((DomainAdministered) toEnum.next()).setDomainRef((AdminDomainRef) (oldRefList.getReference(ii)));
				}
				throw e;
			}
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}

			dispatchVetoableMultiObjectEvent("POST_CHANGE_DOMAIN", toObjs, oldRefList, commit);
		}

		return toObjs;
	}

	/**
	 * Turns object ids into references, keeps only those the user can READ, drops the root, and,
	 * when a container is given, keeps only domains in that container. Matches answered from the
	 * cached domains are added first and the rest after one batch inflation, so the result order
	 * can differ from the key order.
	 */
	private ArrayList<AdminDomainRef> filterGetChildDomainsResults(Vector keys, WTContainerRef container) throws WTException {
		if (keys == null || keys.size() == 0) {
			return new ArrayList<>(0);
		}

		//
		// Keep only the domains the user is allowed to read.
		//
		ObjectVector resultsOV = new ObjectVector();
		for (int i = 0; i < keys.size(); i++) {
			resultsOV.addElement(AdminDomainRef.newAdminDomainRef((ObjectIdentifier)keys.get(i)));
		}

		ObjectVector filteredResultsOV = (ObjectVector)
				AccessControlHelper.manager.filterObjects(resultsOV,AccessPermission.READ);
		Enumeration resultObjects = filteredResultsOV.elements();

		int size = filteredResultsOV.size();
		// Copies the filtered elements into a list so they can be read by index in their filtered
		// order.
		Vector sorted = new Vector(size);

		for (int i = 0; i < size; i++) {
			sorted.add(i, resultObjects.nextElement());
		}

		AdminDomainRef rootRef = AdministrativeDomainHelper.getRootDomainRef();
		WTArrayList pendingInflation = new WTArrayList();
		ArrayList<AdminDomainRef> pa = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			AdminDomainRef domainRef = (AdminDomainRef) sorted.get(i);
			if (!domainRef.equals(rootRef)) {
				// the root domain is never listed as a child
				if (container == null) {
					// we want children of all containers
					pa.add(domainRef);
					if (logger.isDebugEnabled()) {
						logger.debug("getChildDomains including child descendent " + domainRef.getName() + "[" + domainRef + "]");
					}
				}
				else {
					ObjectIdentifier oid = (ObjectIdentifier) domainRef.getKey();
					AdministrativeDomain domainObj = cache.getCachedDomain(oid);
					// not cached: inflate these together afterwards
					if (domainObj == null) {
						pendingInflation.add(oid);
					}
					else {
						if (container.equals(domainObj.getContainerReference())) {
							pa.add(domainRef);
							if (logger.isDebugEnabled()) {
								logger.debug("getChildDomains adding child container descendent " + domainRef.getName() + "[" + domainRef + "]");
							}
						}
					}
				}
			}
		}

		if (!pendingInflation.isEmpty()) {
			pendingInflation.inflate();
			Iterator clientsR = pendingInflation.referenceIterator();
			while (clientsR.hasNext()) {
				AdminDomainRef domainRef = (AdminDomainRef) clientsR.next();
				AdministrativeDomain domainObj = (AdministrativeDomain) domainRef.getObject();
				if (container.equals(domainObj.getContainerReference())) {
					pa.add(domainRef);
					if (logger.isDebugEnabled()) {
						logger.debug("getChildDomains child container descendent adding " + domainRef.getName() + "[" + domainRef + "]");
					}
				}
			}
		}
		return pa;
	}

	/**
	 * Selects only the id and class name of each child, so no domain objects are loaded; with
	 * check set, the query is limited to the parent's container.
	 */
	private Vector queryForChildDomains(AdminDomainRef parentRef,
			ObjectIdentifier parentOid, boolean check) throws WTException {
		// build the query spec
		QuerySpec qs = new QuerySpec();
		int idx = qs.appendClassList(AdministrativeDomain.class, false);
		qs.setAdvancedQueryEnabled(true);

		//add oid attribute to select
		//
		ClassAttribute idAtt = new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id");
		qs.appendSelect(idAtt, new int[] { idx }, false);

		// Need className attribute for subclasses
		ClassAttribute classnameAtt = new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.classname");
		qs.appendSelect(classnameAtt, new int[] { idx }, false);

		//add domainRef key condition
		//
		SearchCondition sc = new SearchCondition(AdministrativeDomain.class, "domainRef.key", "=", parentOid);
		qs.appendWhere(sc);

		//add container condition
		//
		if (check) {
			qs.appendAnd();
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getContainerRef((WTContained) parentRef.getObject())), new int[] { 0 });
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);
		pp("Found [" + result.size() + "] children for domain oid [" + parentOid + "]");

		Vector deferredLoad = new Vector();
		while (result.hasMoreElements()) {
			Object[] row = (Object[])result.nextElement();
			// Columns follow the select order: the id first, then the class name, which is needed
			// to build an identifier for each subclass.
			long identifier = Long.parseLong(row[0].toString());
			Class clazz = null;
			try {
				clazz = Class.forName((String)row[1]);
			}
			catch (ClassNotFoundException ex) {
				throw new WTException(ex);
			}
			deferredLoad.add(ObjectIdentifier.newObjectIdentifier(clazz, identifier));
		}
		return deferredLoad;
	}

	/**
	 * The path must start with "/" and the container must be non-null; otherwise an
	 * invalid-parameter exception is thrown. A null return means the root domain is still unknown
	 * or the cache has no domain at that path.
	 */
	private AdministrativeDomain _getDomain(String path, WTContainerRef container, boolean checkAccess) throws WTException {
		AdministrativeDomain domain = null;
		if (path != null && path.startsWith("/") && container != null) {
			if (getRootDomainId() != null) {
				domain = cache.getDomain(path, container);
				if (domain != null && checkAccess) {
					AccessControlHelper.manager.checkAccess(domain, AccessPermission.READ);
				}
			}
			return domain;
		}
		else {
			Object localizedMessageArgs[];
			String msg;
			// Message keys chosen by which argument failed; a null path is reported before a null
			// container.
			if (path == null) {
				localizedMessageArgs = new Object[] { "domain_path"};
				msg = "19";
			}
			else if (container == null) {
				localizedMessageArgs = new Object[] { "container_ref"};
				msg = "19";
			}
			else {
				localizedMessageArgs = new Object[] { "domain_path", path };
				msg = "18";
			}

			throw new WTInvalidParameterException(null, RESOURCE, msg,
					localizedMessageArgs);
		}
	}

	/**
	 * The table doubles as the visited set, so each class is expanded at most once even if it is
	 * reached along several branches.
	 */
	protected void buildHierarchy(String parentClassName, Vector acceptList,
								SortedSet allClasses, Hashtable table)
				throws WTException  {
		// be sure we have not been here before
		//
		if (table.get(parentClassName) != null)	return;

		Vector children = new Vector();
		getConcreteDescendents(parentClassName, acceptList, allClasses, children);

		table.put(parentClassName, children);

		Enumeration childrenEnum = children.elements();
		while (childrenEnum.hasMoreElements()) {
			buildHierarchy((String) childrenEnum.nextElement(), acceptList, allClasses, table);
		}
	}

	/**
	 * Skips through abstract classes that are not on the accept list and lists their concrete
	 * descendants in their place. For example, with abstract X between TOP and concrete Y, Y
	 * becomes a child of TOP. Classes outside allClasses are ignored along with their subtrees.
	 */
	protected void getConcreteDescendents(String className, Vector acceptList, SortedSet allClasses, Vector children) throws WTException {
		ClassInfo info = WTIntrospector.getClassInfo(className);
		ClassInfo[] descendents = info.getDirectDescendentInfos();

		for (int i = 0; i < descendents.length; i++) {
			Class directChild = descendents[i].getBusinessClass();
			if (!allClasses.contains(directChild.getName())) continue;

			if (!acceptList.contains(directChild.getName())) {
				if (Modifier.isAbstract(directChild.getModifiers())) {
					getConcreteDescendents(directChild.getName(), acceptList,allClasses, children);
				}
				else {
					children.addElement(directChild.getName());
				}
			}
			else {
				children.addElement(directChild.getName());
			}
		}
	}

	/**
	 * Gathers every descendant of the named class together with each descendant's ancestors,
	 * sorted by class name.
	 */
	protected SortedSet getAllDescendents(String cName) throws WTException {
		ClassInfo pci = WTIntrospector.getClassInfo(cName);
		TreeSet allClasses = new TreeSet();

		ClassInfo[] ci = pci.getDescendentInfos();
		for (int i = 0; i < ci.length; i++) {
			addClass(ci[i].getBusinessClass(),allClasses);
		}
		return allClasses;
	}

	/**
	 * Adds the class, then climbs the parent infos, preferring each parent's concrete class and
	 * falling back to its business class, until no parent remains.
	 */
	protected void addClass(Class clazz, SortedSet allClasses) throws WTException {
		allClasses.add(clazz.getName());
		ClassInfo pci = WTIntrospector.getClassInfo(clazz);
		Class c = null;
		ClassInfo ci1 = pci.getParentClassInfo();
		c = ci1 == null ? null: ci1.getConcreteClass();
		if (c == null) {
			c = ci1 == null ? null: ci1.getBusinessClass();
		}

		while (c != null) {
			allClasses.add(c.getName());
			pci = WTIntrospector.getClassInfo(c);
			ci1 = null;
			ci1 =  pci.getParentClassInfo();
			c = null;
			c = ci1 == null ? null: ci1.getConcreteClass();
			if (c == null) c = ci1 == null ? null: ci1.getBusinessClass();
		}
	}

	/**
	 * Finds the domain named Root in the exchange container. If the exchange reference cannot be
	 * obtained, the container condition is matched through a subquery over ExchangeContainer ids
	 * instead. If no self-parented match exists, the static fields keep their previous values.
	 */
	private void cacheRootDomain() throws WTException {
		if (VERBOSE) System.out.println("=> cacheRootDomain - IN: " + AdministrativeDomainHelper.ROOT_DOMAIN);

		QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
		qs.appendWhere(new SearchCondition(AdministrativeDomain.class, "name", "=", AdministrativeDomainHelper.ROOT_DOMAIN), 0);
		qs.appendAnd();

		WTContainerRef exchange = null;

		try {
			// A failure here is swallowed so that the subquery path below can still be used.
			exchange = WTContainerHelper.service.getExchangeRef();
		}
		catch (WTException e) {
		}

		if (exchange != null) {
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(exchange), 0);
		}
		else {
			QuerySpec subQuery = new QuerySpec();
			int index = subQuery.appendClassList(ExchangeContainer.class, false);
			subQuery.appendSelect(new ClassAttribute(ExchangeContainer.class, "thePersistInfo.theObjectIdentifier.id"), index, false);

			qs.setAdvancedQueryEnabled(true);
			SearchCondition sc = new SearchCondition(
					new ClassAttribute(AdministrativeDomain.class, WTContainerHelper.CONTAINER_ID), "IN", new SubSelectExpression(subQuery));
			qs.appendWhere(sc, 0);
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);

		//
		// Iterate thru all administrative domains and find the root node by
		// examining the parent attribute of each domain. If a domain is it's
		// own parent then it is the root.
		//
		while (result.hasMoreElements()) {
			AdministrativeDomain theDomain = (AdministrativeDomain) result.nextElement();
			AdminDomainRef theDomainObjectRef = AdminDomainRef.newAdminDomainRef(theDomain);
			// The root is recognized by its parent reference being equal to its own reference; the
			// first such domain found wins.
			if (theDomainObjectRef.equals(theDomain.getDomainRef())) {
				rootDomain = theDomain;
				rootDomainId = (ObjectIdentifier) theDomainObjectRef.getKey();
				AdministrativeDomainHelper.setRootDomainRef(theDomainObjectRef);
				break;
			}
		}

		if (VERBOSE) System.out.println("<= cacheRootDomain - OUT: " + rootDomain);
	}

	/**
	 * Rejects deleting a predefined domain of the site container and rejects deleting any domain
	 * still referenced by a DomainAdministered object. The EXISTS query selects the constant 1
	 * from no table and returns a row only when at least one referencing object exists.
	 */
	protected void checkDeleteDomain(AdministrativeDomain domain) throws WTException {
		if (VERBOSE) System.out.println("checkDeleteDomain: " + domain);
		if (isSpecialDomain(domain, true)) {
			Object localizedMessageArgs[] = { domain.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_DELETE_PREDEFINED_DOMAIN, localizedMessageArgs);
		}
		else {
			ObjectIdentifier domainOid = PersistenceHelper.getObjectIdentifier(domain);

			QuerySpec qs = new QuerySpec();
			qs.setAdvancedQueryEnabled(true);
			qs.appendSelect(new ConstantExpression(new Integer(1)), false);
			qs.appendFrom(new NullTableExpression());

			// build subquery
			QuerySpec subQuery = new QuerySpec();
			subQuery.appendClassList(DomainAdministered.class, false);
			subQuery.appendSelect(new ClassAttribute(DomainAdministered.class, "thePersistInfo.theObjectIdentifier.id"), 0, false);
			subQuery.appendWhere(new SearchCondition(DomainAdministered.class, "domainRef.key", SearchCondition.EQUAL, domainOid));
			qs.appendWhere(new ExistsExpression(subQuery));

			QueryResult result = PersistenceServerHelper.manager.query(qs);
			if (result.size() > 0) {
				if (VERBOSE) System.out.println("... domain is referenced, delete not allowed");
				Object localizedMessageArgs[] = { domain.getName() };
				throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_DELETE_REFERENCED_DOMAIN, localizedMessageArgs);
			}
		}
	}

	/**
	 * Allows for both true and tentative domain moves with respect to the root domain.
	 * Will not validate the domain's specialness, this is done via checkChangeDomain.
	 *
	 * @param domain
	 * @throws WTException
	 */
	private void checkRootDomain(AdministrativeDomain domain) throws WTException {
		// Checks the domain against its current parent, as used before a modify or a store.
		checkRootDomain(domain, domain.getDomainRef());
	}

	/**
	 * Allows for both true and tentative domain moves with respect to the root domain.
	 * Will not validate the domain's specialness, this is done via checkChangeDomain.
	 *
	 * @param domain
	 * @param newParent
	 * @throws WTException
	 */
	private void checkRootDomain(AdministrativeDomain domain, AdminDomainRef newParent) throws WTException {

		// Allowed when parent and domain share a container, or when the parent lies in the
		// domain's parent container; otherwise only a classic-container domain under an
		// exchange-container parent passes.
		WTContainerRef domainContainer = domain.getContainerReference();
		WTContainerRef parentContainer = ((AdministrativeDomain) newParent.getReadOnlyObject()).getContainerReference();

		if (!domainContainer.equals(parentContainer)) {
			if (!domainContainer.getParentRef().equals(parentContainer)) {
				if (!WTContainerHelper.isClassicRef(domainContainer)) {
					throw new AdministrativeDomainException(WTCONTAINER_RESOURCE, containerResource.BAD_PARENT_DOMAIN, new Object[] { domain.getName() });
				}
				if (!WTContainerHelper.isExchangeRef(parentContainer)) {
					throw new AdministrativeDomainException(WTCONTAINER_RESOURCE, containerResource.BAD_PARENT_DOMAIN_CLASSIC, new Object[] { domain.getName() });
				}
			}

			// When the containers differ, the domain's name must be unique at the root level of
			// its own container: a different domain found at "/" plus the name is rejected.
			AdministrativeDomain duplicate = AdministrativeDomainHelper.manager.getDomain("/" + domain.getName(), domainContainer);

			if (duplicate != null && !PersistenceHelper.isEquivalent(domain, duplicate)) {
				throw new AdministrativeDomainException(WTCONTAINER_RESOURCE, containerResource.DOMAIN_PATH_NOT_UNIQUE, new Object[] { domain.getName() });
			}
		}
	}

	/**
	 * Rejects moving a predefined site domain, rejects moving a classic-container domain with a
	 * predefined name directly under the root (the only domain that is its own parent), and
	 * rejects any new parent whose cached ancestors include the domain itself.
	 */
	private void checkChangeDomain(AdministrativeDomain domain, AdminDomainRef newParent) throws WTException {
		if (VERBOSE) System.out.println("checkChangeDomain - domain: " + domain);

		if (isSpecialDomain(domain, true)) {
			Object localizedMessageArgs[] = { domain.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_REPARENT_PREDEFINED_DOMAIN, localizedMessageArgs);
		}
		else if (isSpecialDomainName(domain) && WTContainerHelper.isClassicRef(domain.getContainerReference())) {
			if ((((AdministrativeDomain) newParent.getObject()).getDomainRef()).equals(newParent)) {
				if (VERBOSE) System.out.println("SADM.checkChangeDomain() - Cannot re-parent a domain with one of the special pre-defined domain names, residing in the Windchill PDM Container to the Root domain.");
				Object localizedMessageArgs[] = { domain.getName() };
				throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_REPARENT_DOMAIN_WITH_PREDEFINED_NAME, localizedMessageArgs);
			}
		}
		ObjectIdentifier newParentOid = (ObjectIdentifier) newParent.getKey();
		Vector v = cache.getAncestorDomains(newParentOid);

		if (v.contains(PersistenceHelper.getObjectIdentifier(domain))) {
			Object localizedMessageArgs[] = { domain.getName(), newParent.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_REPARENT_DOMAIN_TO_DESCENDANT, localizedMessageArgs);
		}
	}

	/**
	 * Rejects saving any of the four cached predefined domains, matched by object id; rejects a
	 * classic-container domain under the root that carries a predefined name; then applies the
	 * parent and container rules.
	 */
	protected void checkModifyDomain(AdministrativeDomain domain)
			throws AdministrativeDomainException, WTException {

		if (VERBOSE) System.out.println("checkModifyDomain: " + domain);

		// can't modify any pre-defined domain
		if (isSpecialDomainByOID(domain)) {
			if (VERBOSE) System.out.println("... update of pre-defined domain not allowed");
			Object localizedMessageArgs[] = { domain.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_UPDATE_PREDEFINED_DOMAIN, localizedMessageArgs);

		}
		else if (isSpecialDomain(domain, false) && WTContainerHelper.isClassicRef(domain.getContainerReference())) {
			if (VERBOSE) System.out.println("SADM.checkModifyDomain() - Renaming a domain in the Windchill PDM container with Root domain as its parent to one of the special pre-defined domain names is not allowed.");
			Object localizedMessageArgs[] = { domain.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_RENAME_DOMAIN_TO_PREDEFINED_DOMAIN, localizedMessageArgs);

		}

		checkRootDomain(domain);
	}

	/**
	 * Rejects creating a root-level classic-container domain with a predefined name, then applies
	 * the parent and container rules.
	 */
	protected void checkStoreDomain(AdministrativeDomain domain) throws AdministrativeDomainException, WTException {

		if (VERBOSE) System.out.println("checkStoreDomain: " + domain);

		if (isSpecialDomain(domain, false) && WTContainerHelper.isClassicRef(domain.getContainerReference())) {
			if (VERBOSE) System.out.println("SADM.checkInsertDomain() - Creation of pre-defined domain in Windchill PDM container not allowed.");
			Object localizedMessageArgs[] = { domain.getName() };
			throw new AdministrativeDomainException(null, RESOURCE, adminResource.CANT_CREATE_PREDEFINED_DOMAIN_IN_WINDCHILL_PDM_CONTAINER, localizedMessageArgs);
		}

		checkRootDomain(domain);
	}

	/**
	 * Lazy retry: each call queries again until the root domain has been found.
	 */
	private ObjectIdentifier getRootDomainId() throws WTException {
		if (rootDomainId == null) {
			if (VERBOSE) System.out.println("getRootDomainId: attempting to cache root domain");
			cacheRootDomain();
		}
		return rootDomainId;
	}

	/**
	 * Looks up the child of the root with the given name in the root's container; returns null if
	 * the cache has none. Callers must ensure the root is already cached.
	 */
	private AdministrativeDomain getRootLevelDomain(String name) throws WTException {
		AdministrativeDomain tmp = null;
		ObjectIdentifier oid = cache.getChildDomain(rootDomainId, name, rootDomain.getContainerReference());
		if (oid != null) {
			tmp = cache.getDomain(oid);
		}
		return tmp;
	}

	/**
	 * True when the domain's parent is the root and its name is one of the four predefined names;
	 * the root qualifies because it is its own parent. With checkSiteOnly, only domains in the
	 * exchange container can match.
	 */
	private boolean isSpecialDomain(AdministrativeDomain domain, boolean checkSiteOnly) throws WTException {
		boolean isSpecial = false;
		if (domain != null) {
			if (!checkSiteOnly || WTContainerHelper.isExchangeRef(domain.getContainerReference())) {
				String domainName = domain.getName();
				isSpecial = (domain.getDomainRef().equals(AdministrativeDomainHelper.getRootDomainRef()))
						&& (domainName.equals(AdministrativeDomainHelper.DEFAULT_DOMAIN)
						|| domainName.equals(AdministrativeDomainHelper.ROOT_DOMAIN)
						|| domainName.equals(AdministrativeDomainHelper.SYSTEM_DOMAIN) || domainName.equals(AdministrativeDomainHelper.USER_DOMAIN));
			}
		}
		return isSpecial;
	}

	/**
	 * Compares object ids with the four cached domains, so a domain renamed to a predefined name
	 * does not match here.
	 */
	private boolean isSpecialDomainByOID(AdministrativeDomain domain)
			throws WTException {
		ObjectIdentifier domainOid =
				PersistenceHelper.getObjectIdentifier(domain);
		return domainOid.equals(PersistenceHelper.getObjectIdentifier(rootDomain)) ||
				domainOid.equals(PersistenceHelper.getObjectIdentifier(defaultDomain)) ||
				domainOid.equals(PersistenceHelper.getObjectIdentifier(systemDomain)) ||
				domainOid.equals(PersistenceHelper.getObjectIdentifier(userDomain));
	}

	/**
	 * Checks the name alone, regardless of container or parent; a null domain gives false.
	 */
	private boolean isSpecialDomainName(AdministrativeDomain domain) throws WTException {
		if (domain != null) {
			String domainName = domain.getName();
			return (domainName.equals(AdministrativeDomainHelper.DEFAULT_DOMAIN)
							|| domainName.equals(AdministrativeDomainHelper.ROOT_DOMAIN)
							|| domainName.equals(AdministrativeDomainHelper.SYSTEM_DOMAIN) || domainName.equals(AdministrativeDomainHelper.USER_DOMAIN));
		}
		return false;
	}

	@Override
	public void registerEvents(ManagerService service) {
		service.addEventBranch (AdministrativeDomainManagerEvent.generateEventKey("PRE_CHANGE_DOMAIN"),
				AdministrativeDomainManagerEvent.class.getName(), "PRE_CHANGE_DOMAIN") ;
		service.addEventBranch (AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"),
				AdministrativeDomainManagerEvent.class.getName(), "POST_CHANGE_DOMAIN");
	}

	/**
	 * Shared list holding only SYSTEM, filled once by the static block that follows.
	 */
	private static final List<AdministrativeDomainHelper.DomainFilter> systemDomainFilter = new ArrayList<>();
	static {
		systemDomainFilter.add(AdministrativeDomainHelper.DomainFilter.SYSTEM);
	}

	/**
	 * Maps DEFAULT and SYSTEM to the container's own default and system domains; any other filter
	 * value is ignored, and a null container or list gives an empty result.
	 */
	private List<AdministrativeDomain>
			getDomainsToFilter(final WTContainerRef containerRef,
					final  List<AdministrativeDomainHelper.DomainFilter> domainTypesToFilter) throws WTException {

		final ArrayList<AdministrativeDomain>
				systemDomains = new ArrayList<>();

		if (containerRef != null && domainTypesToFilter != null) {
			for (AdministrativeDomainHelper.DomainFilter e : domainTypesToFilter) {
				switch (e) {
				case DEFAULT:
					systemDomains.add(containerRef.getReferencedContainer()
							.getDefaultDomain());
					break;
				case SYSTEM:
					systemDomains.add(containerRef.getReferencedContainer()
							.getSystemDomain());
					break;
				default:
					break;
				}
			}
		}
		return systemDomains;
	}

	/**
	 * Get the internal path of the given domain. The path is returned as an absolute path constructed
	 * of domain names separated by "/". The returned path does not contain the container; to retrieve
	 * the formal path, call <code>getDomainPath</code>.
	 * @param	domainRef	the domain to retrieve the path for
	 * @param	enforceAccess	whether missing read access throws instead of being masked
	 * @return	the path
	 */
	private String _getPathOfDomain(AdminDomainRef domainRef, boolean enforceAccess)
			throws WTException {
		// Loads the domain with access enforcement off, then applies masking; enforceAccess only
		// changes whether the later access check uses checkAccess or hasAccess.
		String path = null;
		if (domainRef != null) {
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			AdministrativeDomain domain = null;
			try {
				domain = (AdministrativeDomain) domainRef.getObject();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}

			path = applyAccessControlsToDomainPath(cache.getPathOfDomain(domain), domain, enforceAccess);
		}
		else {
			Object localizedMessageArgs[] = { "domain_ref" };
			throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER,
					localizedMessageArgs);
		}
		return path;
	}

	private String applyAccessControlsToDomainPath(String path,
			AdministrativeDomain domain, boolean enforceAccess) throws WTException {
		String _path = null;

		if (path != null && domain != null) {
			String placeholder = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, accessResource.SECURED_INFORMATION, new Object[0]);
			StringBuffer sb = new StringBuffer(path.length() + placeholder.length());
			if (!domain.getName().equals(AdministrativeDomainHelper.ROOT_DOMAIN)) {
				WTContainerRef containerRef = domain.getContainerReference();
				AdministrativeDomain adminDomain = null;
				int[] indexes = AdministrativeDomainServerHelper.findDomainPathSeparatorIndexes(path, 0);
				// The loop index walks the separator positions from the helper backwards;
				// path.substring(0, indexes[i]) yields the path of the next ancestor up.
				int i = indexes[indexes.length - 1] - 1;
				String temp;
				adminDomain = domain;
				do {
					boolean canRead;
					if (enforceAccess) {
						canRead = AccessControlHelper.manager.checkAccess(adminDomain, AccessPermission.READ);
					}
					else {
						canRead = AccessControlHelper.manager.hasAccess(adminDomain, AccessPermission.READ);
					}

					if (!canRead) {	//If user does not have access.
						sb.insert(0, "/" + placeholder);
						break;
					}
					else {
						sb.insert(0, "/" + adminDomain.getName());
						if (i > 0) {
							temp = path.substring(0, indexes[i]);
							// Ancestors are fetched without a read check, because each one is
							// checked on the next pass; an ancestor missing from the cache raises
							// DOMAIN_NOT_FOUND.
							adminDomain = _getDomain(temp, containerRef, false);
							if (adminDomain == null) {
								Object localizedMessageArgs[] = { temp };
								throw new AdministrativeDomainException(RESOURCE, adminResource.DOMAIN_NOT_FOUND, localizedMessageArgs);
							}
						}
					}
				}
				while(--i >= 0);
			}
			else {
				// The root reads as "/" when it is readable, or as "/" plus the placeholder when
				// it is not.
				boolean canRead;
				if (enforceAccess) {
					canRead = AccessControlHelper.manager.checkAccess(domain, AccessPermission.READ);
				}
				else {
					canRead = AccessControlHelper.manager.hasAccess(domain, AccessPermission.READ);
				}
				if (canRead) {
					sb.insert(0, "/");
				}
				else {	//If user does not have access.
					sb.insert(0, "/" + placeholder);
				}
			}
			_path = sb.toString();
		}
		return _path;
	}

	/**
	 * With applyAccess, the path is masked without enforcement and prefixed with the container's
	 * display path; without it, the raw path gets the container's log path. Returns null when the
	 * cache has no path for the domain.
	 */
	private String genDisplayDomainPath(AdministrativeDomain domain, boolean applyAccess) throws WTException {
		String displayPath = null;
		String path = cache.getPathOfDomain(domain);
		if (path != null) {
			final WTContainerRef containerRef = domain.getContainerReference();
			String containerPath;
			if (applyAccess) {
				path = applyAccessControlsToDomainPath(path, domain, false);
				containerPath = WTContainerHelper.getDisplayPath(containerRef);
			}
			else {
				containerPath = WTContainerServerHelper.getLogPath(containerRef);
			}
			displayPath = AdministrativeDomainHelper.genFullyQualifiedDisplayDomainPath(containerPath, path);
		}
		return displayPath;
	}

	/**
	 * A custom class that represents the parsed container and domain
	 * paths of a domain path.
	 */
	 private class DomainPathComponents {
		String containerPath = null;
		String domainPath = null;

		DomainPathComponents() { }

		String getContainerPath()	{ return containerPath; }

		String getDomainPath()	{ return domainPath; }

		void setContainerPath(String containerPath) {
			this.containerPath = containerPath;
		}

		void setDomainPath(String domainPath) {
			this.domainPath = domainPath;
		}
	}

	 /**
	  * Splits "[container]/domain". A "]" preceded by a backslash does not close the container:
	  * "[/a\]b]/X" gives container "/a\]b" and domain "/X". With no closing bracket, or no "/"
	  * after it, the domain path stays null; input without a leading "[" is taken whole as the
	  * domain path.
	  */
	 private DomainPathComponents parseDomainPath(String domainPath) {
		DomainPathComponents result = new DomainPathComponents();
		if (domainPath != null && domainPath.trim().length() != 0) {
			if (domainPath.startsWith("[") && domainPath.length() > 1) {
				boolean closingAt = false;
				int i = domainPath.indexOf("]", 1);
				while (!closingAt && i > 0) {
					if (domainPath.charAt(i-1) != '\\') {
						closingAt = true;
					}
					else {
						i = domainPath.indexOf("]", i+1);
					}
				}

				if (i > 0) {
					result.setContainerPath(domainPath.substring(1, i));
					if (domainPath.length() > i+1 &&
							domainPath.charAt(i+1) == '/') {
						result.setDomainPath(domainPath.substring(i+1));
					}
				}
			}
			else {
				result.setDomainPath(domainPath);
			}
		}
		return result;
	}

	/**
	 * Prints with an "[admin]" prefix only when the wt.admin.verbose property was set.
	 */
	private final void pp(String msg) {
		if (VERBOSE) System.out.println("[admin]" + msg);
	}

	private static void debug(String msg) {
	   debug(null, msg, false);
	}

	private static void debug(String methodName, String msg) {
		debug(methodName, msg, false);
	}

	private static void debug(String msg, boolean dumpStackTrace) {
		debug(null, msg, dumpStackTrace);
	}

	private static void debug(String methodName, String msg,
			boolean dumpStackTrace) {
		System.out.println("-dbg ***** StandardNotificationManager" + (methodName == null ? " - " : "." + methodName + "() - ") + msg);

		if (dumpStackTrace) {
			Thread.dumpStack();
		}
	}

	/**
	 * Registered once per transaction by the event listener. finishTransaction re-runs
	 * checkDeleteDomain on every domain recorded at PRE_DELETE, so the delete checks are evaluated
	 * again against the state at the end of the transaction.
	 */
	private class DeleteEventTransactionListener implements TransactionCommitListener {
		@Override
		public void beforeCompletion() throws WTException { }

		@Override
		public void finishTransaction() throws WTException {
			Map trxMap = Transaction.getGlobalMap();
			Set deletedDomains = (Set) trxMap.get(DOMAIN_DELETED_OBJECTS_KEY);
			if (deletedDomains != null) {
				for (Iterator iter = deletedDomains.iterator(); iter.hasNext();) {
					checkDeleteDomain((AdministrativeDomain) iter.next());
				}
			}
		}

		@Override
		public void notifyCommit() {}
		@Override
		public void notifyRollback() {}
	}
}
