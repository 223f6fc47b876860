/*
 * Resolves an internet domain to a container reference and an organization to its org container,
 * caching both answers. A domain lookup first checks a domain-to-path table loaded once from an
 * optional properties resource. It then falls back to a DirtyMap of domain to org id, filled from
 * the directory service, and a DirtyMap of org id to container id, filled by a database query.
 * Each DirtyMap has a messenger listener that sends keys and a receiver that evicts them locally.
 * Listeners for container creation, org modification, removal, disabling and container identity
 * changes keep both maps current.
 */
package wt.inf.container;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.cache.DirtyMap;
import wt.cache.Messenger;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.org.OrganizationServicesEvent;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Caches the mappings from internet domains to organizations and from organizations to their org containers.
 */
final class OrganizationCache {
	private static final String CLASSNAME = OrganizationCache.class.getName();
	/**
	 * Resource bundle for the localized error that getInternetDomain logs when the Exchange
	 * container has no domain.
	 */
	private static final String RESOURCE = "wt.inf.container.containerResource";
	private static final String EVENTS = "Events";
	
	/** Container path of the Exchange container. */
	private static final String EXCHANGE_PATH = "/";
	
	/** Optional file mapping internet domains to container paths. */
	static final String MAPPING_FILE;
	
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	
	/**
	 * Maximum entries for the domain-to-org cache, read in the static block with a default of 200
	 * and passed to createCache.
	 */
	private static int DomainToOrgCache;
	/**
	 * Maximum entries for the org-to-container cache, read in the static block with a default of
	 * 200.
	 */
	private static int OrgToContainerCache;
	
	/**
	 * When true, getByInternetDomainFromDirectory prints the whole domain-to-org map to standard
	 * output each time it returns.
	 */
	private static boolean TRACE_PRINT_CACHE = false;
	
	static {
		// Any failure reading these settings aborts class initialization, so every later use of
		// the class fails with NoClassDefFoundError.
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			MAPPING_FILE = properties.getProperty("wt.inf.container.InternetDomainMapping.file", "wt/inf/container/internetDomain.properties");
			DomainToOrgCache = properties.getProperty("wt.inf.container.DomainToOrgCache", 200);
			OrgToContainerCache = properties.getProperty("wt.inf.container.OrgToContainerCache", 200);
			TRACE_PRINT_CACHE = properties.getProperty("wt.inf.container.DomainToOrgCacheTrace", false);
		} catch (Exception e) {
			logger.error(CLASSNAME + " --> Exception in OrganizationCache static initializer", e);
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * The first call runs the constructor, which loads the mapping file, builds both caches and
	 * registers all event listeners.
	 */
	static OrganizationCache getInstance() throws WTException {
		return Singleton.instance;
	}
	
	// values can be: an org ObjectIdentifier, a placeholder while being looked up, or NoOrgInternetDomain
	DirtyMap domainToOrg;
	/**
	 * Listens to domainToOrg and sends keys; its receiver evicts those keys from the local map.
	 */
	DomainToOrgMessenger domainToOrgMessenger;
	// values can be: a placeholder while being looked up or a container ObjectIdentifier
	DirtyMap orgToContainer;
	/**
	 * Listens to orgToContainer and sends keys; its receiver evicts those keys from the local map.
	 */
	OrgToContainerMessenger orgToContainerMessenger;
	// maps internet domains to container paths
	Map domainToPath;
	// maps container paths to a list of domains
	Map pathToDomain;
	
	/**
	 * Marker value whose replacement is broadcast: both messengers send a key from mappingAdded
	 * only when the old value was an instance of this class. Its toString shows the identity hash,
	 * so log lines can tell placeholders apart.
	 */
	private static class RemotePlaceholder {
		public String toString() {
			return "Local[" + System.identityHashCode(this) + "]";
		}
	}
	
	// creates the single instance on first use
	private static final class Singleton {
		/**
		 * Set once when Singleton is first touched; the JVM runs that class initialization under
		 * its own lock, so concurrent first callers all get the same instance.
		 */
		private static final OrganizationCache instance;
		
		static {
			try {
				instance = new OrganizationCache();
			} catch (WTException e) {
				logger.error(CLASSNAME + " --> Exception in Singleton static initializer", e);
				throw new ExceptionInInitializerError(e);
			}
		}
	}
	
	/** Here to defer looking up the Exchange container and org until needed. */
	private static final class ExchangeInfo {
		private static final String domain;
		private static final ObjectIdentifier oid;
		
		static {
			// Runs on first access to domain or oid, from getExchangeDomain or
			// isExchangeOrganization. It calls getInstance, so the singleton is built first if it
			// does not yet exist.
			try {
				WTContainerRef ref = WTContainerHelper.service.getExchangeRef();
				logDebug(CLASSNAME + " --> Found Exchange Container");
				
				// Taken from the mapping file's entry for the Exchange path when one exists,
				// otherwise from the Exchange org's own domain.
				domain = getInstance().getInternetDomain(ref);
				logDebug(CLASSNAME + " --> Found Internet Domain");
				
				WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(ref.getReferencedContainer());
				logDebug(CLASSNAME + " --> Found Exchange Organization");
				
				// This id is what isExchangeOrganization compares org ids against.
				oid = PersistenceHelper.getObjectIdentifier(org);
			} catch (Exception e) {
				logger.error(CLASSNAME + " --> Exception in ExchangeInfo static initializer: ", e);
				throw new ExceptionInInitializerError(e);
			}
		}
		
		private static void logDebug(String message) {
			if (logger.isDebugEnabled())
				logger.debug(message);
		}
	}
	
	/**
	 * Broadcasts domainToOrg changes. A single removal is always sent. An addition is sent only
	 * when it replaced a RemotePlaceholder, so plain Object or domain-string markers being
	 * replaced produce no message.
	 */
	public static final class DomainToOrgMessenger extends Messenger implements DirtyMap.DirtyMapListener {
		public DomainToOrgMessenger() throws RemoteException {
		}
		
		public void mappingAdded(Object key, Object newValue, Object oldValue) {
			logDebug(CLASSNAME + " --> DomainToOrgMessenger.mappingAdded(\"" + key + "\", \"" + newValue + "\", \""
					+ oldValue + "\")");
			if (oldValue instanceof RemotePlaceholder)
				sendMessage(key);
		}
		
		/**
		 * Bulk additions and removals send nothing; only the single-key callbacks send messages.
		 */
		public void mappingsAdded(Map extents, Object placeholder) {
		}
		
		/**
		 * Every single removal is sent, whatever value was removed.
		 */
		public void mappingRemoved(Object key) {
			logDebug(CLASSNAME + " --> DomainToOrgMessenger.mappingAdded(\"" + key + "\"");
			sendMessage(key);
		}
		
		public void mappingsRemoved(Collection keys) {
		}
		
		private static void logDebug(String message) {
			if (logger.isDebugEnabled())
				logger.debug(message);
		}
	}
	
	/**
	 * Same rules as DomainToOrgMessenger, applied to orgToContainer: single removals are always
	 * sent, and additions only when a RemotePlaceholder was replaced.
	 */
	public static final class OrgToContainerMessenger extends Messenger implements DirtyMap.DirtyMapListener {
		public OrgToContainerMessenger() throws RemoteException {
		}
		
		public void mappingAdded(Object key, Object newValue, Object oldValue) {
			logDebug(CLASSNAME + " --> DomainToOrgMessenger.mappingAdded(\"" + key + "\", \"" + newValue + "\", \""
					+ oldValue + "\")");
			if (oldValue instanceof RemotePlaceholder)
				sendMessage(key);
		}
		
		public void mappingsAdded(Map extents, Object placeholder) {
		}
		
		public void mappingRemoved(Object key) {
			logDebug(CLASSNAME + " --> OrgToContainerMesenger.mappingRemoved(\"" + key + "\"");
			sendMessage(key);
		}
		
		public void mappingsRemoved(Collection keys) {
		}
		
		private static void logDebug(String message) {
			if (logger.isDebugEnabled())
				logger.debug(message);
		}
	}
	
	/**
	 * Order matters here. The file is loaded first so that domainToPath and pathToDomain exist.
	 * The maps are created before their messengers. The event listeners are registered last, so no
	 * handler can run before both maps and messengers are in place.
	 */
	private OrganizationCache() throws WTException {
		loadFile();
		
		// Each map wraps a cache named after its messenger class and sized by the property read in
		// the static block.
		domainToOrg = new DirtyMap(createCache(DomainToOrgMessenger.class.getName(), DomainToOrgCache));
		orgToContainer = new DirtyMap(createCache(OrgToContainerMessenger.class.getName(), OrgToContainerCache));
		
		try {
			domainToOrgMessenger = new DomainToOrgMessenger();
			orgToContainerMessenger = new OrgToContainerMessenger();
		} catch (RemoteException e) {
			// A RemoteException from either messenger constructor is wrapped in a
			// MethodServerException, so construction of the singleton fails.
			throw new MethodServerException("Unable to create remote cache", e);
		}
		
		domainToOrg.addListener(domainToOrgMessenger);
		// An incoming key is evicted from the local map, so the next lookup goes back to the
		// directory; a reset drops every entry.
		domainToOrgMessenger.addReceiver(new Messenger.MessageReceiver() {
			public void receiveMessage(Object key) {
				if (logger.isDebugEnabled())
					logger.debug(CLASSNAME + " --> DomainToOrg.receiveMessage(" + key + ")");
				domainToOrg.remove(key);
			}
			
			public void receiveReset() {
				if (logger.isDebugEnabled())
					logger.debug(CLASSNAME + " --> DomainToOrg.receiveReset()");
				domainToOrg.clear();
			}
		});
		
		orgToContainer.addListener(orgToContainerMessenger);
		// Same eviction rules for org-to-container entries; a later getOrgContainer call
		// re-queries the database.
		orgToContainerMessenger.addReceiver(new Messenger.MessageReceiver() {
			public void receiveMessage(Object key) {
				if (logger.isDebugEnabled())
					logger.debug(CLASSNAME + " --> OrgToContainer.receiveMessage(" + key + ")");
				orgToContainer.remove(key);
			}
			
			public void receiveReset() {
				if (logger.isDebugEnabled())
					logger.debug(CLASSNAME + " --> OrgToContainer.receiveReset()");
				orgToContainer.clear();
			}
		});
		
		addListeners();
	}
	
	/**
	 * The reporting name is the text after the last dot. For example,
	 * wt.inf.container.OrganizationCache$DomainToOrgMessenger gives
	 * OrganizationCache$DomainToOrgMessenger, and a name without a dot is used whole.
	 */
	private static Map createCache(String classname, int size) {
		int i = classname.lastIndexOf('.');
		String reportingName = i >= 0 ? classname.substring(i + 1) : classname;
		return CacheFactory.createCacheMap(CacheFactory.newCacheFactory(MBeanUtilities.getProperties(),
				"wt.cache.OrganizationCache.cacheFactory", classname, reportingName,
				AbstractCacheMonitor.MonitorType.GENERIC), size,
				CacheFactory.getGenericManagedCacheCallable(classname, size));
	}
	
	// should only be called after overrides are loaded
	public WTContainerRef getByInternetDomain(String internetDomain) throws WTException {
		// Access enforcement is switched off for the lookup, and the previous setting is restored
		// in finally even when the lookup throws.
		boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// File overrides win; the directory is consulted only when the file yields no
			// container.
			WTContainerRef result = getByInternetDomainFromFile(internetDomain);
			return result == null ? getByInternetDomainFromDirectory(internetDomain) : result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(isEnforced);
		}
	}
	
	private WTContainerRef getByInternetDomainFromFile(String internetDomain) throws WTException {
		logTrace(CLASSNAME + ": getByInternetDomainFromFile: " + internetDomain);
		// A domain absent from the file gives a null path and a null result, which sends the
		// caller on to the directory.
		String path = (String) domainToPath.get(internetDomain);
		WTContainerRef containerRef = path == null ? null
				: WTContainerHelper.service.getByPath(path);
		logTrace(CLASSNAME + ": getByInternetDomainFromFile: " + containerRef);
		
		return containerRef;
	}
	
	/**
	 * Marks an internet domain known to have no organization with a container, so the directory is not searched
	 * again for it.
	 */
	private class NoOrgInternetDomain {
	}
	
	/**
	 * Removes a cached NoOrgInternetDomain marker for the given domain.
	 * 
	 * @param domain
	 * 
	 * @throws WTException
	 */
	private void clearNullInternetDomainMapping(String domain) throws WTException {
		// Only the negative marker is removed; an org id or a placeholder stored for the domain is
		// left in place.
		if (domainToOrg.get(domain) instanceof NoOrgInternetDomain)
			domainToOrg.remove(domain);
	}
	
	/**
	 * Looks up the container for an internet domain through the cache, falling back to the directory service and
	 * caching what it finds. Orgs without a container are not accepted.
	 * 
	 * @param internetDomain
	 * 
	 * @throws WTException
	 */
	private WTContainerRef getByInternetDomainFromDirectory(String internetDomain) throws WTException {
		logTrace(CLASSNAME + " --> getByInternetDomainFromDirectory -->\n   internet_domain: " + internetDomain + ":"
				+ new Object[] { internetDomain });
		WTContainerRef containerRef = null;
		// The cached value picks the path. An ObjectIdentifier is revalidated against the org, and
		// a NoOrgInternetDomain marker returns null at once. Anything else, whether absent or a
		// placeholder, triggers a directory search.
		Object value = domainToOrg.get(internetDomain);
		
		if (value instanceof ObjectIdentifier) {
			boolean staleEntry = false;
			
			WTPrincipalReference ref = getPrincipalRef((ObjectIdentifier) value);
			// The Exchange org maps straight to the Exchange container, unless the file assigns
			// domains to the Exchange path.
			if (isSourceOfExchangeDomain(ref))
				containerRef = WTContainerHelper.getExchangeRef();
			else
				containerRef = getOrgContainer(ref);
			
			// An org that no longer has a container loses its domain mapping, and null is returned
			// without a new search.
			if (containerRef == null) {
				logDebug(CLASSNAME + "--> Removing mapping for internet domain \"" + internetDomain
						+ "\" because its associated organization has no container. ("
						+ WTContainerServerHelper.getLogName(ref) + ").");
				domainToOrg.removeLater(internetDomain);
			} else {
				// Re-read the org to check that its domain still matches the cached one.
				WTOrganization org = (WTOrganization) OrganizationServicesHelper.manager
						.getPrincipal((ObjectIdentifier) ref.getKey());
				// The re-read domain decides the outcome: null schedules removal, an equal value
				// keeps the mapping, and a different value moves the org id to the new domain key.
				String orgDomain = org.getInternetDomain();
				
				if (orgDomain == null) {
					domainToOrg.removeLater(internetDomain);
					staleEntry = true;
				} else if (orgDomain.equals(internetDomain)) {
					// good mapping
				} else {
					// replace the old mapping with the new mapping in the cache
					Transaction tx = null;
					
					// Within one transaction, the old key is scheduled for removal and the new key
					// gets a RemotePlaceholder that putLater then replaces with the org id. The
					// DomainToOrgMessenger sends that key because the replaced value is a
					// RemotePlaceholder.
					try {
						tx = new Transaction();
						tx.start();
						domainToOrg.removeLater(internetDomain);
						RemotePlaceholder placeholder = new RemotePlaceholder();
						domainToOrg.put(orgDomain, placeholder);
						domainToOrg.putLater(orgDomain, getId(org), placeholder);
						
						tx.commit();
						tx = null;
					} finally {
						// tx is nulled right after commit, so rollback runs only when commit was
						// not reached.
						if (tx != null)
							tx.rollback();
					}
					staleEntry = true;
				}
				
				if (staleEntry) {
					logDebug(CLASSNAME + " -->: Found stale entry in cache for internet domain: \"" + internetDomain
							+ "\"");
					// Resolves the domain again from the start, file first, after the stale entry
					// has been scheduled for removal or moved.
					containerRef = getByInternetDomain(internetDomain);
				} else {
					logDebug(CLASSNAME + " --> Found cached mapping for internet domain: \"" + internetDomain + "\"");
				}
			}
		} else if (value instanceof NoOrgInternetDomain) {
			logDebug(CLASSNAME + " --> Found cached mapping for internet domain having no org: \"" + internetDomain
					+ "\"");
			containerRef = null;
		} else {
			logDebug(CLASSNAME + " --> Found no cached mappings for internet domain: \"" + internetDomain + "\"");
			Transaction tx = null;
			
			try {
				// The search holds its own transaction. The domain string itself serves as the
				// in-progress marker, which postCreate and postChangeIdentity treat as
				// replaceable.
				tx = new Transaction();
				tx.start();
				/*
				 * Make sure only one thread queries for this domain mapping. This creates a dirty map
				 * entry to prevent another thread from creating a transaction to look this up.
				 */
				domainToOrg.put(internetDomain, internetDomain);
				
				// Find all orgs with this domain in the same transaction.
				Enumeration orgs = OrganizationServicesHelper.manager.findLikeOrganizations("internetDomain",
						internetDomain, OrganizationServicesHelper.manager.newDirectoryContextProvider(
								(String[]) null, (String[]) null), true);
				
				boolean mappingWasFound = false;
				WTOrganization org;
				
				// Candidates are checked in enumeration order. The first org that has a container
				// and whose inflated domain equals the searched one wins; orgs without a container
				// are skipped.
				while (orgs.hasMoreElements()) {
					org = (WTOrganization) orgs.nextElement();
					// The domain comparison and container lookup below use the inflated org.
					org = (WTOrganization) OrganizationServicesHelper.manager.inflate(org);
					if (isSourceOfExchangeDomain(org))
						containerRef = WTContainerHelper.getExchangeRef();
					else
						containerRef = getOrgContainer(org);
					
					if (containerRef != null) {
						// double check the existence of the mapping just in case the internet domain was changed
						if (org.getInternetDomain().equals(internetDomain)) {
							logDebug(CLASSNAME + " --> Adding mapping for internet domain \"" + internetDomain
									+ "\" from directory.");
							mappingWasFound = true;
							// The third argument is the marker put before the search, as in every
							// putLater call in this class.
							domainToOrg.putLater(internetDomain, getId(org), internetDomain);
							break;
						}
					}
				}
				
				if (!mappingWasFound) {
					// cache that no org with a container uses this domain
					domainToOrg.remove(internetDomain);
					logDebug(CLASSNAME + " --> Add mapping for internet domain \"" + internetDomain
							+ "\"from directory, not associated to an org.");
					domainToOrg.put(internetDomain, new NoOrgInternetDomain());
					containerRef = null;
				}
				
				tx.commit();
				tx = null;
			} finally {
				if (tx != null)
					tx.rollback();
			}
		}
		
		logTrace(CLASSNAME + ": getByInternetDomainFromDirectory: " + containerRef);
		
		// Runs only when the trace property is set.
		if (TRACE_PRINT_CACHE)
			print_domainToOrg("getByInternetDomainFromDirectory (exit) internet_domain: " + internetDomain
					+ " result: " + (containerRef == null ? "NULL" : containerRef.toString()));
		
		return containerRef;
	}
	
	/**
	 * Dumps every key with its value to standard output. Values are read one by one, so the
	 * listing reflects no single instant.
	 */
	private void print_domainToOrg(String desc) {
		Set keys = domainToOrg.keySet();
		Object key;
		Object val;
		
		System.out.println("--> print_domainToOrg " + desc);
		
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			val = domainToOrg.get(key);
			System.out.println("--->  key: " + key.toString() + "  org: " + (val == null ? null : val.toString()));
		}
		System.out.println(">>>  ---------------------------------------  <<<");
	}
	
	/**
	 * Prefers the first domain in the file's list for the container path; because putOverride adds
	 * at the front, this is the last one loaded for that path. Without a file entry, the
	 * container's org supplies the domain.
	 */
	public String getInternetDomain(WTContainerRef containerRef) throws WTException {
		logTrace(CLASSNAME + ": getInternetDomain: " + containerRef);
		String internetDomain;
		String path = WTContainerHelper.getPath(containerRef);
		LinkedList list = (LinkedList) pathToDomain.get(path);
		
		if (list == null) {
			logDebug(CLASSNAME + " --> no file based domains for path: " + path);
			WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(containerRef
					.getReferencedContainerReadOnly());
			internetDomain = org.getInternetDomain();
		} else {
			internetDomain = (String) list.getFirst();
			logDebug(CLASSNAME + " --> found file based domain for path: " + path);
		}
		
		// A null domain for the Exchange container is logged as an error naming the container, the
		// org DN and the mapping file, and is still returned.
		if (internetDomain == null && WTContainerHelper.isExchangeRef(containerRef)) {
			WTOrganization organization = 
				WTContainerServerHelper.getOrganizationReadOnly(containerRef.getReferencedContainer());
			Object[] messageObject = new Object[] { WTContainerHelper.getDisplayPath(containerRef),
					organization.getDn(), MAPPING_FILE };
			String message = WTMessage.getLocalizedMessage(RESOURCE, containerResource.INTERNET_DOMAIN_REQUIRED, messageObject);
			logger.error(message);
		}
		
		logTrace(CLASSNAME + ": getInternetDomain: " + internetDomain);
		return internetDomain;
	}
	
	/**
	 * Returns the file's domains for the path followed by the org's own domain, only the org
	 * domain, or null when neither exists. For example, the list [b.com, a.com] and org domain
	 * c.com give [b.com, a.com, c.com].
	 */
	public String[] getAllInternetDomains(WTContainerRef containerRef) throws WTException {
		logTrace(CLASSNAME + ": getAllInternetDomains: " + containerRef.getName() + ":"
				+ new Object[] { containerRef });
		WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(containerRef
				.getReferencedContainerReadOnly());
		String orgInternetDomain = org.getInternetDomain();
		
		String path = WTContainerHelper.getPath(containerRef);
		LinkedList list = (LinkedList) pathToDomain.get(path);
		String[] internetDomains;
		
		if (list == null) {
			logDebug(CLASSNAME + " --> no file based domains for path: " + path);
			internetDomains = orgInternetDomain == null ? null : new String[] { orgInternetDomain };
		} else {
			internetDomains = 
				new String[orgInternetDomain == null ? list.size() : list.size() + 1];
			// toArray fills from index 0 when the array is large enough, leaving the extra last
			// slot to be set to the org domain.
			list.toArray(internetDomains);
			
			if (orgInternetDomain != null)
				internetDomains[internetDomains.length - 1] = orgInternetDomain;
			
			logDebug(CLASSNAME + " --> found file based domains for path: " + path);
		}
		
		logTrace(CLASSNAME + " --> getAllInternetDomains: "
				+ (internetDomains == null ? null : Arrays.asList(internetDomains)));
		return internetDomains;
	}
	
	/**
	 * The first call triggers ExchangeInfo initialization. A failure there surfaces as
	 * ExceptionInInitializerError, and later calls get NoClassDefFoundError.
	 */
	public String getExchangeDomain() throws WTException {
		return ExchangeInfo.domain;
	}
	
	public WTContainerRef getOrgContainer(WTOrganization org) throws WTException {
		return getOrgContainer(WTPrincipalReference.newWTPrincipalReference(org));
	}
	
	/**
	 * A cached container id gives a reference directly. Otherwise OrgContainer rows with a
	 * matching org id are queried, selecting only class name and id. Zero rows return null and
	 * cache nothing, one row is cached through putLater, and more rows throw WTContainerException.
	 */
	public WTContainerRef getOrgContainer(WTPrincipalReference orgRef) throws WTException {
		logTrace(CLASSNAME + " --> getOrgContainer: " + orgRef.getName() + ":"
				+ new Object[] { WTContainerServerHelper.getLogName(orgRef) });
		WTContainerRef containerRef;
		ObjectIdentifier oid = getId(orgRef);
		Object container = orgToContainer.get(oid);
		
		if (container instanceof ObjectIdentifier) {
			logDebug(CLASSNAME + " --> Found cached org container for org: " + WTContainerServerHelper.getLogName(orgRef));
			ObjectIdentifier containerOid = (ObjectIdentifier) container;
			containerRef = getContainerRef(containerOid);
		} else {
			// Synchronize mapping search
			Transaction tx = null;
			try {
				tx = new Transaction();
				tx.start();
				
				// Mark this mapping as being searched for
				Object placeHolder = new Object();
				// A plain Object marker, not a RemotePlaceholder, so OrgToContainerMessenger sends
				// nothing when the container id replaces it.
				orgToContainer.put(oid, placeHolder);
				
				// Searching part
				QuerySpec qs = new QuerySpec();
				
				qs.appendClassList(OrgContainer.class, false);
				qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", 0, false);
				qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", 0, false);
				
				SearchCondition sc = new SearchCondition(OrgContainer.class, WTContainerHelper.WTORG_ID, "=", oid
						.getId());
				qs.appendWhere(sc, WTContainerHelper.ZERO);
				
				QueryResult qr = PersistenceServerHelper.manager.query(qs);
				switch (qr.size()) {
				case 0:
					containerRef = null;
					break;
				case 1:
					// Each row is the Object array of the two selected columns, class name and id.
					containerRef = WTContainerHelper.getContainerRef((Object[]) (Object[]) qr.nextElement());
					
					logDebug(CLASSNAME + " --> Added mapping for org: " + WTContainerServerHelper.getLogName(orgRef));
					orgToContainer.putLater(oid, getId(containerRef), placeHolder);
					break;
				default:
					throw new WTContainerException("Corrupted system: more than one OrgContainer found for org: "
							+ orgRef);
				}
				
				tx.commit();
				tx = null;
			} finally {
				if (tx != null)
					tx.rollback();
			}
		}
		
		logTrace(CLASSNAME + ": getOrgContainer: " + containerRef);
		return containerRef;
	}
	
	/**
	 * Maps the domain to the path and pushes it onto the front of that path's list. For example,
	 * a.com=/x followed by b.com=/x leaves [b.com, a.com]. A domain given twice has its path
	 * replaced, but its entry in the earlier path's list stays.
	 */
	void putOverride(String domain, String path) {
		domainToPath.put(domain, path);
		
		LinkedList domains = (LinkedList) pathToDomain.get(path);
		if (domains == null) {
			domains = new LinkedList();
			pathToDomain.put(path, domains);
		}
		
		domains.addFirst(domain);
	}
	
	/**
	 * Drops the domain from both maps, and drops the path entry once its list is empty; an unknown
	 * domain returns at once.
	 */
	void removeOverride(String domain) {
		String path = (String) domainToPath.remove(domain);
		if (path == null)
			return;
		
		LinkedList domains = (LinkedList) pathToDomain.get(path);
		if (domains == null)
			return;
		
		domains.remove(domain);
		if (domains.size() == 0) {
			pathToDomain.remove(path);
		}
	}
	
	/**
	 * A missing resource leaves both maps as the immutable empty map, so putOverride would then
	 * throw UnsupportedOperationException. Otherwise each pair that load parses is diverted to
	 * putOverride. The Properties object itself stays empty, and if no pairs were read both maps
	 * revert to the empty map.
	 */
	private void loadFile() throws WTException {
		InputStream is = null;
		
		try {
			is = WTContext.getContext().getResourceAsStream(MAPPING_FILE);
			if (is == null) {
				logDebug(CLASSNAME + " --> Unable to find file: " + MAPPING_FILE);
				pathToDomain = domainToPath = Collections.EMPTY_MAP;
				return;
			}
			
			pathToDomain = new HashMap();
			domainToPath = new HashMap();
			
			// Properties.load calls put once per parsed entry in file order, which is what routes
			// each line into the two maps.
			Properties overrides = new Properties() {
				public Object put(Object key, Object value) {
					OrganizationCache.this.putOverride((String) key, (String) value);
					return null;
				}
			};
			overrides.load(is);
			
			if (domainToPath.size() == 0) {
				pathToDomain = domainToPath = Collections.EMPTY_MAP;
			}
		} catch (IOException e) {
			throw new WTException(e);
		} finally {
			// A close failure is also rethrown as WTException; thrown from finally, it replaces
			// any exception already leaving the try.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new WTException(e);
				}
			}
		}
	}
	
	// Registers the listeners that keep the caches in sync with container and org changes
	private void addListeners() {
		// Map the org of a newly created org container to that container
		KeyedEventListener postCreateContainer = new KeyedEventListenerAdapter() {
			// Only OrgContainer targets are handled; other containers are ignored.
			public void notifyVetoableEvent(Object e) throws WTException {
				WTContainerServiceEvent event = (WTContainerServiceEvent) e;
				Object eventObj = event.getEventTarget();
				
				if (!(eventObj instanceof OrgContainer))
					return;
				
				postCreate((OrgContainer) eventObj);
			}
		};
		ManagerServiceFactory.getDefault().addEventListener(postCreateContainer,
				WTContainerServiceEvent.generateEventKey("POST_CREATE"));
		
		// Cache the domain mapping of a modified org
		KeyedEventListener postModifyOrg = new KeyedEventListenerAdapter() {
			// Any persisted modification of a WTOrganization reaches postModify; other targets are
			// ignored.
			public void notifyVetoableEvent(Object e) throws WTException {
				PersistenceManagerEvent event = (PersistenceManagerEvent) e;
				Object eventObj = event.getTarget();
				
				if (!(eventObj instanceof WTOrganization))
					return;
				
				postModify((WTOrganization) eventObj);
			}
		};
		ManagerServiceFactory.getDefault().addEventListener(postModifyOrg,
				PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		
		// When the container or org get removed then clear the org to container mapping and org to domain (for that org)
		KeyedEventListener preRemove = new KeyedEventListenerAdapter() {
			// Handles the whole removal batch. Each org being removed, and the org of each
			// OrgContainer being removed, loses its domain and container entries.
			public void notifyVetoableMultiObjectEvent(Object e) throws WTException {
				WTCollection c = (WTCollection) ((KeyedEvent) e).getEventTarget();
				
				for (Iterator i = c.persistableIterator(WTOrganization.class, true); i.hasNext();) {
					WTOrganization org = (WTOrganization) i.next();
					
					logDebug(CLASSNAME + " --> In REMOVE with org: \"" + WTContainerServerHelper.getLogName(org) + "\"");
					removeFromCache(org);
				}
				for (Iterator i = c.persistableIterator(OrgContainer.class, true); i.hasNext();) {
					OrgContainer container = (OrgContainer) i.next();
					
					WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(container);
					logDebug(CLASSNAME + " --> In REMOVE with org: \"" + WTContainerServerHelper.getLogName(org) + "\"");
					removeFromCache(org);
				}
			}
		};
		ManagerServiceFactory.getDefault().addEventListener(preRemove,
				PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
		
		// Remove a disabled org from the caches
		KeyedEventListener postDisable = new KeyedEventListenerAdapter() {
			public void notifyVetoableEvent(Object e) throws WTException {
				OrganizationServicesEvent event = (OrganizationServicesEvent) e;
				WTPrincipal principal = event.getPrincipal();
				if (principal instanceof WTOrganization) {
					logDebug(CLASSNAME + " --> In POST_DISABLE with org: \""
							+ WTContainerServerHelper.getLogName((WTOrganization) principal) + "\"");
					// The removal runs in its own transaction, started before removeFromCache and
					// committed after it.
					Transaction tx = new Transaction();
					
					try {
						tx.start();
						removeFromCache((WTOrganization) principal);
						tx.commit();
						tx = null;
					} finally {
						if (tx != null)
							tx.rollback();
					}
				}
			}
		};
		ManagerServiceFactory.getDefault().addEventListener(postDisable,
				OrganizationServicesEvent.generateEventKey("POST_DISABLE"));
		
		KeyedEventListener postChangeIdentity = new KeyedEventListenerAdapter() {
			// Only OrgContainer identity changes are handled, and the old identity is passed along
			// to compare org references.
			public void notifyVetoableEvent(Object e) throws WTException {
				IdentityServiceEvent event = (IdentityServiceEvent) e;
				Object eventObj = event.getEventTarget();
				
				if (!(eventObj instanceof OrgContainer))
					return;
				
				postChangeIdentity((OrgContainer) eventObj, (WTContainerIdentity) event.getIdentity());
			}
		};
		ManagerServiceFactory.getDefault().addEventListener(postChangeIdentity,
				IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));
	}
	
	/**
	 * Maps the new container's org to the container. The org's domain is then claimed only if it
	 * is unmapped or holds the in-progress domain-string marker. A domain already held by an org
	 * id or a RemotePlaceholder is left alone, and a NoOrgInternetDomain marker is cleared first
	 * so it does not block the claim.
	 */
	private void postCreate(OrgContainer container) throws WTException {
		WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(container);
		logDebug(CLASSNAME + " --> In container POST_CREATE");
		logDebug(CLASSNAME + " --> Mapping org: \"" + WTContainerServerHelper.getLogName(org) + "\" to container: \""
				+ WTContainerServerHelper.getLogPath(container) + "\"");
		ObjectIdentifier orgId = getId(org);
		ObjectIdentifier containerId = getId(container);
		Object placeholder = new Object();
		orgToContainer.put(orgId, placeholder);
		orgToContainer.putLater(orgId, containerId, placeholder);
		
		String domain = org.getInternetDomain();
		if (domain == null) {
			logDebug(CLASSNAME + " --> Org had no internet domain: \"" + WTContainerServerHelper.getLogName(org)
					+ "\"");
			return;
		}
		clearNullInternetDomainMapping(domain);
		
		// can only add your org mapping if nobody is already using your domain
		Object value = domainToOrg.get(domain);
		// value.equals(domain) matches the marker a directory search stores while it runs.
		if (value == null || value.equals(domain)) {
			// mark the domain as being searched for
			domainToOrg.put(domain, domain);
			domainToOrg.putLater(domain, orgId, domain);
		}
	}
	
	/**
	 * Acts only for an org that has both a domain and a container. Clearing the negative marker
	 * first makes getByInternetDomain search the directory instead of returning the cached null.
	 * If that still resolves nothing, the domain is claimed for this org.
	 */
	private void postModify(WTOrganization org) throws WTException {
		logDebug(CLASSNAME + " --> In POST_MODIFY for wtorg: \"" + WTContainerServerHelper.getLogName(org) + "\"");
		
		String domain = org.getInternetDomain();
		if (domain == null) {
			logDebug(CLASSNAME + " --> Org had no internet domain, doing nothing: \""
					+ WTContainerServerHelper.getLogName(org) + "\"");
		} else if (getOrgContainer(org) == null) {
			logDebug(CLASSNAME + " --> Org had no container, doing nothing: \""
					+ WTContainerServerHelper.getLogName(org) + "\"");
		} else {
			clearNullInternetDomainMapping(domain);
			
			if (getByInternetDomain(domain) == null) {
				logDebug(CLASSNAME + " --> No cached reference for domain: " + domain + "\". Adding to cache...");
				// mark the domain as being searched for
				domainToOrg.put(domain, domain);
				domainToOrg.putLater(domain, getId(org), domain);
			}
		}
	}
	
	/**
	 * Acts only when the container's org reference differs from the old identity's. The old org's
	 * container and domain entries are scheduled for removal. The new org is mapped through a
	 * RemotePlaceholder, whose replacement OrgToContainerMessenger sends.
	 */
	private void postChangeIdentity(OrgContainer container, WTContainerIdentity oldIdentity) throws WTException {
		logDebug(CLASSNAME + " --> In container CHANGE_IDENTITY for: \"" + container.getName() + "\"");
		// Only take action if the org changed.
		if (!container.getOrganizationReference().equals(oldIdentity.getOrganizationReference())) {
			logDebug(CLASSNAME
					+ " --> Changing org identity from: \""
					+ WTContainerServerHelper.getLogName(oldIdentity.getOrganizationReference())
					+ "\" to: \""
					+ WTContainerServerHelper.getLogName(container.getOrganizationReference()) + "\"");
			// remove the old mappings
			if (oldIdentity.getOrganizationReference() == null) {
				WTOrganization oldOrg = null;
				String domain = null;
			} else {
				WTOrganization oldOrg = (WTOrganization) oldIdentity.getOrganizationReference().getReadOnlyObject();
				if (oldOrg == null) {
					WTOrganization orgs = null;
				} else {
					orgToContainer.removeLater(getId(oldOrg));
					String domain = oldOrg.getInternetDomain();
					
					if (domain != null) {
						logDebug("Removing mapping for domain: " + domain);
						domainToOrg.removeLater(domain);
					}
				}
			}
			
			// add the new mappings
			WTOrganization newOrg = WTContainerServerHelper.getOrganizationReadOnly(container);
			
			ObjectIdentifier orgId = getId(newOrg);
			ObjectIdentifier containerId = getId(container);
			Object placeholder = new RemotePlaceholder();
			orgToContainer.put(orgId, placeholder);
			orgToContainer.putLater(orgId, containerId, placeholder);
			
			String domain = newOrg.getInternetDomain();
			
			if (domain == null) {
				// no domain to map
			} else {
				// do not replace a mapping held by another org
				Object value = domainToOrg.get(domain);
				
				// The domain is claimed only when it is unmapped, marked as having no org, or
				// holding the in-progress domain marker; an id or placeholder of another org is
				// kept.
				if (value == null || value instanceof NoOrgInternetDomain || value.equals(domain)) {
					logDebug("Adding mapping for domain: " + domain + " to org: \""
							+ WTContainerServerHelper.getLogName(container.getOrganizationReference()) + "\"");
					// mark the domain as being searched for
					domainToOrg.put(domain, domain);
					
					domainToOrg.putLater(domain, orgId, domain);
				} else {
					logDebug("Not replacing existing mapping for domain: " + domain);
				}
			}
		}
	}
	
	/**
	 * Schedules removal of the org's domain entry, when it has a domain, and of its container
	 * entry.
	 */
	private void removeFromCache(WTOrganization org) throws WTException {
		String domain = org.getInternetDomain();
		
		if (domain != null) {
			logDebug(CLASSNAME + " --> Removing internet domain: \"" + domain + "\" for org: \""
					+ WTContainerServerHelper.getLogName(org) + "\"");
			domainToOrg.removeLater(domain);
		}
		
		ObjectIdentifier oid = getId(org);
		orgToContainer.removeLater(oid);
	}
	
	/**
	 * Map keys are these identifiers, taken here from the reference's key.
	 */
	private ObjectIdentifier getId(ObjectReference ref) {
		return (ObjectIdentifier) ref.getKey();
	}
	
	private ObjectIdentifier getId(Persistable obj) {
		return PersistenceHelper.getObjectIdentifier(obj);
	}
	
	private WTContainerRef getContainerRef(ObjectIdentifier oid) throws WTException {
		return WTContainerRef.newWTContainerRef(oid);
	}
	
	private WTPrincipalReference getPrincipalRef(ObjectIdentifier oid) throws WTException {
		return WTPrincipalReference.newWTPrincipalReference(oid);
	}
	
	/**
	 * A non-persistent org is inflated first so it has an identifier to compare with the Exchange
	 * org's id; the first call triggers ExchangeInfo initialization.
	 */
	boolean isExchangeOrganization(WTOrganization org) throws WTException {
		if (!PersistenceHelper.isPersistent(org)) {
			org = (WTOrganization) OrganizationServicesHelper.manager.inflate(org);
		}
		return ExchangeInfo.oid.equals(PersistenceHelper.getObjectIdentifier(org));
	}

	/**
	 * A reference without a key is inflated before its key is compared.
	 */
	private boolean isExchangeOrganization(WTPrincipalReference ref) throws WTException {
		if (ref.getKey() == null) {
			ref.inflate();
		}
		return ExchangeInfo.oid.equals(ref.getKey());
	}
	
	/**
	 * True only for the Exchange org when the file maps no domain to the root path; with such a
	 * mapping, the file supplies the Exchange domain instead of the org.
	 */
	private boolean isSourceOfExchangeDomain(WTOrganization org) throws WTException {
		return isExchangeOrganization(org) && !pathToDomain.containsKey(EXCHANGE_PATH);
	}
	
	private boolean isSourceOfExchangeDomain(WTPrincipalReference ref) throws WTException {
		return isExchangeOrganization(ref) && !pathToDomain.containsKey(EXCHANGE_PATH);
	}
	
	private void logDebug(String message) {
		if (logger.isDebugEnabled())
			logger.debug(message);
	}
	
	private void logTrace(String message) {
		if (logger.isTraceEnabled())
			logger.trace(message);
	}
}
