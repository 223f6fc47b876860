/*
 * Caches folder-structure lookups on one server: cabinets by container, by name and by owner, and
 * sub folders by parent, by name and by child. Each of the six DirtyMaps stores only identifiers,
 * and callers get objects back through the reference cache. Every lookup reads its map first and
 * puts a fresh marker object on each empty line. It then runs one batched query for all misses and
 * hands the found identifiers to putAllLater with that same marker. Event listeners registered in
 * the constructor patch or drop affected lines the same way. They also send a FolderCacheMessage
 * so other servers drop those keys, deferred to commit inside a transaction. An optional nested
 * store keeps whole cabinet objects in memory with its own messenger.
 */
package wt.folder;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.cache.DirtyMap;
import wt.cache.Messenger;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.cache.ReferenceCache;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.container.WTContainerServiceEvent;
import wt.jmx.core.MBeanUtilities;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServiceEvent;
import wt.pds.PersistenceCloner;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Built only through the private constructor, so the nested Singleton holder owns the single
 * instance and all cache state lives in that instance's fields.
 */
final class DefaultFolderCache implements FolderCache {

	/**
	 * Resource bundle for the FolderNotFoundException messages built with keys "62" and "63" in
	 * the lookup methods.
	 */
	private static final String RESOURCE = "wt.folder.folderResource";

	private static final String CLASSNAME = DefaultFolderCache.class.getName();

	/**
	 * Debug output is decided once at class load. LOG is null when debugging is off, which is why
	 * every LOG call is guarded by DEBUG first.
	 */
	private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
	private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

	/**
	 * Identity-only key for the transaction-local map that cleanupSubFolderLinks uses to remember
	 * child-to-removed-parent pairs. A bare Object cannot equal any other key in that map.
	 */
	private static final Object CONTEXT_KEY = new Object();

	/**
	 * Attribute path of the owner id on Cabinet, used by getUserToCabinetMap to find personal
	 * cabinets by owner.
	 */
	private static final String OWNER_ID = "ownership.owner.key.id"; //$NON-NLS-1$
	/**
	 * Read from wt.folder.cache.maxFindSubFolders with a default of 500. tooManyFolders compares
	 * loaded child counts against half of it.
	 */
	private static final int MAX_SUBFOLDERS;

	/**
	 * Initial sizes of the six DirtyMap backing caches, each read from its own wt.folder.cache
	 * property with a default of 100.
	 */
	private static final int CONTAINERS_TO_CABINETS_SIZE;
	private static final int NAMES_TO_CABINETS_SIZE;
	private static final int NAMES_TO_SUBFOLDERS_SIZE;
	private static final int PARENTS_TO_SUBFOLDERS_SIZE;
	private static final int SUBFOLDERS_TO_PARENTS_SIZE;
	private static final int USERS_TO_CABINETS_SIZE;

	/**
	 * Built once in the static block and reused by every read-only call to
	 * inflateFromReferenceCache.
	 */
	private static final RefreshSpec INFLATE_READ_ONLY;

	/**
	 * Chooses which cabinets the nested WindchillPDMCabinets store preloads. It is assigned only
	 * in the static block, to one of the three constants below, and is read by the constructor and
	 * by the nested class.
	 */
	private static int WINDCHILL_PDM_CABINETS_TO_CACHE;
	/**
	 * Besides naming a setting, ALL is returned by getCacheType for a personal exchange cabinet
	 * and SHARED for a classic cabinet or an exchange default or system cabinet.
	 */
	private static final int WINDCHILL_PDM_ALL_CABINETS = 1;
	private static final int WINDCHILL_PDM_SHARED_CABINETS = 2;
	private static final int WINDCHILL_PDM_NO_CABINETS = 3;

	static {
		// Any failure while reading properties becomes ExceptionInInitializerError, so the class
		// cannot be used at all instead of running with partial settings.
		try {
			final WTProperties properties = WTProperties.getLocalProperties();

			MAX_SUBFOLDERS = properties.getProperty("wt.folder.cache.maxFindSubFolders", 500); //$NON-NLS-1$

			CONTAINERS_TO_CABINETS_SIZE = properties.getProperty("wt.folder.cache.containersToCabinetsSize", 100); //$NON-NLS-1$
			NAMES_TO_CABINETS_SIZE = properties.getProperty("wt.folder.cache.namesToCabinetsSize", 100); //$NON-NLS-1$
			NAMES_TO_SUBFOLDERS_SIZE = properties.getProperty("wt.folder.cache.namesToSubFoldersSize", 100); //$NON-NLS-1$
			PARENTS_TO_SUBFOLDERS_SIZE = properties.getProperty("wt.folder.cache.parentsToSubFoldersSize", 100); //$NON-NLS-1$
			SUBFOLDERS_TO_PARENTS_SIZE = properties.getProperty("wt.folder.cache.subFoldersToParentsSize", 100); //$NON-NLS-1$
			USERS_TO_CABINETS_SIZE = properties.getProperty("wt.folder.cache.usersToCabinetsSize", 100); //$NON-NLS-1$

			// Both flags are set once here and apply to every read-only inflate through this spec.
			INFLATE_READ_ONLY = new RefreshSpec();
			INFLATE_READ_ONLY.setUseReadOnly(true);
			INFLATE_READ_ONLY.setForceRefresh(true);

			// The preload is considered only when the PDM module reports as installed. Otherwise,
			// or for any value other than "all" or "shared" (the default is "none"), nothing is
			// preloaded and windchillPDMCabinets stays null.
			if (InstalledProperties.isInstalled("Windchill.WindchillPDM")) { //$NON-NLS-1$
				final String pdmCabinets = properties.getProperty("wt.folder.cache.cabinets", "none"); //$NON-NLS-1$ //$NON-NLS-2$
				if (pdmCabinets.equals("all")) { //$NON-NLS-1$
					WINDCHILL_PDM_CABINETS_TO_CACHE = WINDCHILL_PDM_ALL_CABINETS;
				} else if (pdmCabinets.equals("shared")) { //$NON-NLS-1$
					WINDCHILL_PDM_CABINETS_TO_CACHE = WINDCHILL_PDM_SHARED_CABINETS;
				} else {
					WINDCHILL_PDM_CABINETS_TO_CACHE = WINDCHILL_PDM_NO_CABINETS;
				}
			} else {
				WINDCHILL_PDM_CABINETS_TO_CACHE = WINDCHILL_PDM_NO_CABINETS;
			}
		} catch (Exception nested) {
			throw new ExceptionInInitializerError(nested);
		}
	}

	/**
	 * Singleton instance. Guarantees single instance and lazy loading.
	 */
	static final class Singleton {
		/**
		 * The JVM initializes this holder class only on the first getInstance call, so the cache
		 * and all its listeners are created lazily and exactly once.
		 */
		static final DefaultFolderCache instance;

		static {
			try {
				// A WTException from the constructor becomes ExceptionInInitializerError. Per the
				// language rules, later accesses to the holder then fail with
				// NoClassDefFoundError.
				instance = new DefaultFolderCache();
			} catch (WTException nested) {
				throw new ExceptionInInitializerError(nested);
			}
		}
	}

	/**
	 * The first call runs the constructor, which registers every event listener, so events raised
	 * before anyone asks for the cache are never seen by it.
	 */
	static DefaultFolderCache getInstance() {
		return Singleton.instance;
	}

	/**
	 * Named Messenger subclass for folder cache invalidations; it adds no behaviour of its own.
	 */
	public static final class FolderCacheMessenger extends Messenger {

		public FolderCacheMessenger() throws RemoteException {
			super();
		}

	}

	/**
	 * Carries only keys to drop, one collection per DirtyMap; a null field means that map is
	 * untouched. Receivers never put values, so other servers reload a dropped line on their next
	 * miss.
	 */
	static final class FolderCacheMessage implements Serializable {

		Collection containersToCabinetsKeys;
		Collection namesToCabinetsKeys;
		Collection namesToSubFoldersKeys;
		Collection parentsToSubFoldersKeys;
		Collection subFoldersToParentsKeys;
		Collection usersToCabinetsKeys;

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "FolderCacheMessage [containersToCabinetsKeys=\"" + containersToCabinetsKeys + "\" namesToCabinetsKeys=\"" + namesToCabinetsKeys + "\" namesToSubFoldersKeys=\"" + namesToSubFoldersKeys + "\" parentsToSubFoldersKeys=\"" + parentsToSubFoldersKeys + "\" subFoldersToParentsKeys=\"" + subFoldersToParentsKeys + "\" usersToCabinetsKeys=\"" + usersToCabinetsKeys + "\"]";//$NON-NLS-5$//$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}

	}

	/**
	 * Sends FolderCacheMessage objects to other servers and hands theirs to the receiver
	 * registered in the constructor.
	 */
	final FolderCacheMessenger messenger;

	/**
	 * Container oid mapped to a HashSet of its cabinet oids. Any line in the six maps may hold a
	 * marker object instead of a value while a load or update is pending. Readers accept only an
	 * ObjectIdentifier or a Set as a hit and treat anything else as a miss.
	 */
	final DirtyMap containersToCabinets;
	/**
	 * NamesToFoldersKey of container oid and cabinet name, mapped to the cabinet oid.
	 */
	final DirtyMap namesToCabinets;
	/**
	 * NamesToFoldersKey of parent folder oid and sub folder name, mapped to the sub folder oid.
	 */
	final DirtyMap namesToSubFolders;
	/**
	 * Parent folder oid mapped to a HashSet of its sub folder oids.
	 */
	final DirtyMap parentsToSubFolders;
	/**
	 * Sub folder oid mapped to its parent folder oid.
	 */
	final DirtyMap subFoldersToParents;
	/**
	 * User oid mapped to the oid of that user's personal cabinet.
	 */
	final DirtyMap usersToCabinets;

	/**
	 * Null unless the cabinet setting is "all" or "shared"; every use checks for null before
	 * touching it.
	 */
	final WindchillPDMCabinets windchillPDMCabinets;

	/**
	 * Builds the messenger and its receiver, the six maps and the optional cabinet store, then
	 * registers one listener per event type. Each listener only filters the event target and
	 * passes the matching part to a single private update method.
	 */
	private DefaultFolderCache() throws WTException {
		try {
			// Messenger construction can throw RemoteException, which is rewrapped so callers of
			// the constructor only see WTException.
			messenger = new FolderCacheMessenger();
		} catch (RemoteException nested) {
			throw new WTException(nested);
		}
		// Incoming messages only remove keys, map by map, and a reset clears every map; neither
		// path loads data.
		messenger.addReceiver(new Messenger.MessageReceiver() {

			@Override
			public void receiveMessage(Object message) {
				if (DEBUG && DebugProperties.isReport(this)) {
					LOG.report(CLASSNAME + " --> receiveMessage(\"" + message + "\")");
				} //$NON-NLS-2$ //$NON-NLS-1$
				// In this class only sendMessage sends on this messenger, and it always sends a
				// FolderCacheMessage.
				final FolderCacheMessage cacheMessage = (FolderCacheMessage) message;
				if (cacheMessage.containersToCabinetsKeys != null) {
					containersToCabinets.removeAll(cacheMessage.containersToCabinetsKeys);
				}
				if (cacheMessage.namesToCabinetsKeys != null) {
					namesToCabinets.removeAll(cacheMessage.namesToCabinetsKeys);
				}
				if (cacheMessage.namesToSubFoldersKeys != null) {
					namesToSubFolders.removeAll(cacheMessage.namesToSubFoldersKeys);
				}
				if (cacheMessage.parentsToSubFoldersKeys != null) {
					parentsToSubFolders.removeAll(cacheMessage.parentsToSubFoldersKeys);
				}
				if (cacheMessage.subFoldersToParentsKeys != null) {
					subFoldersToParents.removeAll(cacheMessage.subFoldersToParentsKeys);
				}
				if (cacheMessage.usersToCabinetsKeys != null) {
					usersToCabinets.removeAll(cacheMessage.usersToCabinetsKeys);
				}
			}

			@Override
			public void receiveReset() {
				if (DEBUG && DebugProperties.isReport(this)) {
					LOG.report(CLASSNAME + " --> receiveReset()");
				} //$NON-NLS-1$
				// Clears only the six DirtyMaps. The cabinet store has its own messenger and its
				// own reset handling.
				DefaultFolderCache.this.clear();
			}

		});

		// Each DirtyMap wraps a named, monitored cache map from createCache, sized from the
		// matching property read at class load.
		containersToCabinets = new DirtyMap(createCache("containersToCabinets", CONTAINERS_TO_CABINETS_SIZE));
		namesToCabinets = new DirtyMap(createCache("namesToCabinets", NAMES_TO_CABINETS_SIZE));
		namesToSubFolders = new DirtyMap(createCache("namesToSubFolders", NAMES_TO_SUBFOLDERS_SIZE));
		parentsToSubFolders = new DirtyMap(createCache("parentsToSubFolders", PARENTS_TO_SUBFOLDERS_SIZE));
		subFoldersToParents = new DirtyMap(createCache("subFoldersToParents", SUBFOLDERS_TO_PARENTS_SIZE));
		usersToCabinets = new DirtyMap(createCache("usersToCabinets", USERS_TO_CABINETS_SIZE));

		// Constructing the cabinet store queries the database and registers further listeners, so
		// it is skipped entirely when no preload is configured.
		if (WINDCHILL_PDM_CABINETS_TO_CACHE == WINDCHILL_PDM_NO_CABINETS) {
			windchillPDMCabinets = null;
		} else {
			windchillPDMCabinets = new WindchillPDMCabinets();
		}

		// POST_STORE: stored cabinets and stored sub folder links patch their maps. A mixed batch
		// reaches both methods, each with its own typed sub collection.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
				final WTCollection collection = (WTCollection) event.getEventTarget();

				if (collection.containsInstance(Cabinet.class)) {
					postStoreCabinets(collection.subCollection(Cabinet.class));
				}
				if (collection.containsInstance(SubFolderLink.class)) {
					postStoreSubFolderLinks(collection.subCollection(SubFolderLink.class));
				}
			}
		}, PersistenceManagerEvent.generateEventKey("POST_STORE")); //$NON-NLS-1$
		// REMOVE: only cabinets are handled here. Removed folders reach the sub folder maps
		// through the CLEANUP_LINK listener below.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
				final WTCollection collection = (WTCollection) event.getEventTarget();

				if (collection.containsInstance(Cabinet.class)) {
					removeCabinets(collection.subCollection(Cabinet.class));
				}
			}
		}, PersistenceManagerEvent.generateEventKey("REMOVE")); //$NON-NLS-1$
		// CLEANUP_LINK: the event target maps removed objects to their links, and it is handled
		// only when at least one key is a Folder.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
				final WTKeyedMap map = (WTKeyedMap) event.getEventTarget();

				if (map.wtKeySet().containsInstance(Folder.class)) {
					cleanupSubFolderLinks(map);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK")); //$NON-NLS-1$
		// POST_CHANGE_IDENTITY: the target maps changed objects to identity objects. Changed
		// cabinets and changed sub folder links are both handled in one postChangeIdentities call.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final IdentityServiceEvent event = (IdentityServiceEvent) genericEvent;
				final WTKeyedMap map = (WTKeyedMap) event.getEventTarget();
				final WTSet keys = map.wtKeySet();

				if (keys.containsInstance(Cabinet.class) || keys.containsInstance(SubFolderLink.class)) {
					postChangeIdentities(map);
				}
			}
		}, IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY")); //$NON-NLS-1$
		// POST_CHANGE_FOLDER: the source and destination maps of the moved objects are passed on
		// unfiltered; postChangeFolder skips entries without sub folders.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final FolderServiceEvent event = (FolderServiceEvent) genericEvent;
				final WTKeyedMap removedMap = event.getSourceFoldersToTargets();
				final WTKeyedMap addedMap = event.getDestinationFoldersToTargets();
				postChangeFolder(removedMap, addedMap);
			}
		}, FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER")); //$NON-NLS-1$
		// The whole collection is handed on, not a cabinet sub collection. postChangeOwnership
		// narrows it to personal cabinets itself.
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
			 * (java.lang.Object)
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object genericEvent) throws WTException {
				final OwnershipServiceEvent event = (OwnershipServiceEvent) genericEvent;
				final WTCollection collection = (WTCollection) event.getEventTarget();

				// Only ownership changes of cabinets concern the cache
				if (!collection.containsInstance(Cabinet.class)) {
					return;
				}

				final Ownership ownership = event.getOwnership();
				postChangeOwnership(collection, ownership);
			}
		}, OwnershipServiceEvent.generateEventKey("POST_CHANGEOWNER")); //$NON-NLS-1$
	}

	/**
	 * Example: prefix "namesToCabinets" gives the cache name
	 * wt.folder.DefaultFolderCache.namesToCabinets and the display name
	 * DefaultFolderCache.namesToCabinets. All six caches share the factory property key
	 * wt.cache.DefaultFolderCache.cacheFactory.
	 */
	private static Map createCache(final String prefix, final int initialSize) {
		final String name = CLASSNAME + '.' + prefix;
		return CacheFactory.createCacheMap(CacheFactory.newCacheFactory(MBeanUtilities.getProperties(), "wt.cache.DefaultFolderCache.cacheFactory", name, "DefaultFolderCache." + prefix, AbstractCacheMonitor.MonitorType.GENERIC), initialSize, CacheFactory.getGenericManagedCacheCallable(name, initialSize)); //$NON-NLS-2$ //$NON-NLS-1$

	}

	/**
	 * This method sends a message to other servers so they update their caches.
	 * If a transaction is active, the message is sent once it commits.
	 *
	 * @param message
	 *            The message to send
	 */
	void sendMessage(final FolderCacheMessage message) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "sendMessage", new Object[] { message }); //$NON-NLS-1$
		}
		// Inside a transaction the message waits for commit, so peers drop their lines only once
		// the change is durable; on rollback nothing is sent. Outside a transaction it goes out at
		// once.
		if (PersistentObjectManager.getPom().isTransactionActive()) {
			Transaction.addTransactionListener(new TransactionListener() {

				/*
				 * (non-Javadoc)
				 *
				 * @see wt.pom.TransactionListener#notifyCommit()
				 */
				@Override
				public void notifyCommit() {
					messenger.sendMessage(message);
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see wt.pom.TransactionListener#notifyRollback()
				 */
				@Override
				public void notifyRollback() {
				}
			});
		} else {
			messenger.sendMessage(message);
		}
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "sendMessage"); //$NON-NLS-1$
		}
	}

	/**
	 * This method clears all the caches.
	 */
	void clear() {
		// Used by receiveReset. It also drops marker lines belonging to lookups or updates still
		// in progress.
		containersToCabinets.clear();
		namesToCabinets.clear();
		namesToSubFolders.clear();
		parentsToSubFolders.clear();
		subFoldersToParents.clear();
		usersToCabinets.clear();
	}

	/**
	 * This method creates a special local mark that we will use to update the
	 * reference caches for the objects that we queried out of the database.
	 *
	 * @return The local mark
	 */
	Object getLocalMark() {
		// Lookup methods take a mark before their query and later hand it, with the loaded
		// objects, to addToReferenceCache.
		return ReferenceCache.getInstance().newLocalMark();
	}

	/**
	 * This method adds the given objects to the reference cache if necessary.
	 *
	 * @param objects
	 *            The objects to add
	 * @param localMark
	 *            The local mark the objects were cached with, if they already
	 *            exist in the reference cache
	 */
	void addToReferenceCache(final WTCollection objects, final Object localMark) throws WTException {
		// Called after each lookup query with the unmodified objects it loaded and the mark taken
		// before that query.
		ReferenceCache.getInstance().update(objects, localMark, false);
	}

	/**
	 * This method adds an object that was just stored (inserted or updated) to
	 * the reference cache if necessary.
	 *
	 * @param objects
	 *            The object proxy to add or update
	 */
	void addToReferenceCachePostStore(final WTCollection objects) throws WTException {
		// Used by the POST_STORE handlers, with the stored cabinets or with the sub folders of the
		// stored links.
		ReferenceCache.getInstance().postStore(objects);
	}

	/**
	 * This method clones a given persistable.
	 *
	 * @param source
	 *            The persistable to clone
	 * @return A clone of the given persistable
	 */
	Persistable clone(final Persistable source) {
		// Lookups return clones unless the caller asks for read-only objects, so edits to a
		// returned object do not touch the instance handed to the reference cache.
		return (Persistable) new PersistenceCloner(source).getClone();
	}

	/**
	 * This method inflates a given collection from the reference cache if
	 * possible, with access enforcement turned off. If there are objects in
	 * the collection that should be inflated in read-only mode, it is
	 * recommended that they be inflated in their own collection separately from
	 * the objects that should use regular inflation, to prevent possibly
	 * forcing a regular inflate when not necessary.
	 *
	 * @param objects
	 *            The objects to inflate from the reference cache
	 * @param inflate_read_only
	 *            Whether or not the objects should be inflated in read-only
	 *            mode if necessary
	 */
	void inflateFromReferenceCache(final WTCollection objects, final boolean inflate_read_only) throws WTException {
		// Access enforcement is off for the whole inflate and restored in finally, so the previous
		// setting comes back even when inflation throws.
		final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// Uninflated cabinet references are filled from the in-memory cabinet store first;
			// references already inflated are left alone.
			if (windchillPDMCabinets != null && objects.containsInstance(Cabinet.class)) {
				final Iterator it = objects.subCollection(Cabinet.class).referenceIterator();
				while (it.hasNext()) {
					final ObjectReference ref = (ObjectReference) it.next();
					if (ref.isObjectInflated()) {
						continue;
					}
					final ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
					final Cabinet cabinet = windchillPDMCabinets.get(key);
					if (cabinet != null) {
						// Read-only callers get the stored instance itself; others get a clone, so
						// their edits cannot reach the store.
						ref.setObject(inflate_read_only ? cabinet : (Persistable) clone(cabinet));
					}
				}
			}
			// References not filled above are inflated here in one batch, either through
			// INFLATE_READ_ONLY or with a normal inflate.
			if (inflate_read_only) {
				CollectionsHelper.inflate(objects, INFLATE_READ_ONLY);
			} else {
				objects.inflate();
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getChildToParentMap(wt.fc.collections.
	 * WTCollection, boolean)
	 */
	@Override
	public WTValuedMap getChildToParentMap(final WTCollection childRefs, final boolean read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getChildToParentMap", new Object[] { childRefs, new Boolean(read_only) }); //$NON-NLS-1$
		}
		// result keeps every given child. A hit maps to the cached parent oid, a miss to null
		// until the query fills it, and a cabinet to null for good. Oids are turned into objects
		// at the end through result.wtValues().
		final int initialSize = WTValuedHashMap.getInitialCapacity(childRefs.size());
		final WTValuedMap result = new WTValuedHashMap(initialSize);
		List uncachedChildren = null;
		Map toCacheMap = null;
		Object toCacheLocalMark = null;
		final Iterator it = childRefs.referenceIterator();
		while (it.hasNext()) {
			final WTReference child = (WTReference) it.next();
			final ObjectIdentifier key = (ObjectIdentifier) child.getKey();
			// The class is read from the key, so the child object itself need not be loaded.
			final Class clazz = ObjectReference.getReferencedClass(key, null);
			if (Cabinet.class.isAssignableFrom(clazz)) {
				// Put null placeholder for the cabinet folder reference,
				// just don't run any queries
				result.put(child, null);
				continue;
			}

			// Only SubFolder rows are queried below, so any other type is rejected up front.
			if (!SubFolder.class.isAssignableFrom(clazz)) {
				throw new ClassCastException("Unexpected object type: " + clazz.getName()); //$NON-NLS-1$
			}

			// A hit holds an ObjectIdentifier. Any other non-null value is a marker from another
			// call, meaning the line is pending and cannot be used.
			final Object line = subFoldersToParents.get(key);
			if (line instanceof ObjectIdentifier) {
				result.put(child, (ObjectIdentifier) line);
				continue;
			}

			result.put(child, null);
			if (uncachedChildren == null) {
				uncachedChildren = new LinkedList();
			}
			uncachedChildren.add(key);
			// Only an empty line is reserved by this call. A line holding someone else's marker is
			// still queried, but its filling is left to that other call.
			if (line == null) {
				if (toCacheMap == null) {
					toCacheMap = new HashMap(initialSize);
					// One marker per call, shared by every line this call reserves and later
					// passed unchanged to putAllLater.
					toCacheLocalMark = new Object();
				}
				// The marker goes in before the query, so a concurrent lookup finds a non-null
				// line and does not reserve it a second time.
				subFoldersToParents.put(key, toCacheLocalMark);
				toCacheMap.put(key, null);
			}
		}

		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = childRefs.size();
			final int uncached = uncachedChildren == null ? 0 : uncachedChildren.size();
			LOG.report("getChildToParentMap" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}
		if (uncachedChildren != null) {
			// There were child keys that weren't cached, so query the database
			final Object localMark = getLocalMark();
			// Columns 0 and 1 are the child's class name and id, and column 2 is the parent Folder
			// object, joined through the SubFolderLink member and folder roles. getOid rebuilds
			// the child key from the first two columns.
			final QuerySpec qs = new QuerySpec();
			final int r1 = qs.appendClassList(SubFolder.class, false);
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", r1, false); //$NON-NLS-1$
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", r1, false); //$NON-NLS-1$
			final int r2 = qs.appendClassList(SubFolderLink.class, false);
			final int r3 = qs.appendClassList(Folder.class, true);
			qs.appendJoin(r2, "member", r1); //$NON-NLS-1$
			qs.appendJoin(r2, "folder", r3); //$NON-NLS-1$
			// Children are matched by numeric id alone; the class name is not part of the
			// condition.
			qs.appendWhere(new SearchCondition(SubFolder.class, "thePersistInfo.theObjectIdentifier.id", getIdsFromOids(uncachedChildren)), //$NON-NLS-1$
					new int[] { r1 });
			final HashMap final_to_cache = (HashMap) toCacheMap;
			final WTArrayList all_parents = new WTArrayList(uncachedChildren.size());
			PersistenceServerHelper.manager.query(qs, new ResultProcessor() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.fc.ResultProcessor#addElement(java.lang.Object)
				 */
				@Override
				public void addElement(final Object tuple) {
					// Each row maps one child to its parent. A child that was not requested stops
					// the query with WTRuntimeException, since a checked exception cannot leave
					// addElement.
					final Object[] elements = (Object[]) tuple;
					final ObjectIdentifier child = getOid(elements);
					if (!result.containsKey(child)) {
						throw new WTRuntimeException("Could not find mapping for child: " + child); //$NON-NLS-1$
					}

					final Folder theParent = (Folder) elements[2];
					// Read-only callers get the queried parent itself, others a clone. In both
					// cases the unmodified object goes to all_parents for the reference cache.
					result.put(child, read_only ? theParent : DefaultFolderCache.clone(theParent));

					// Only lines reserved by this call receive the parent oid; lines reserved by
					// others are left to their owners.
					if (final_to_cache != null && final_to_cache.containsKey(child)) {
						final_to_cache.put(child, PersistenceHelper.getObjectIdentifier(theParent));
					}
					all_parents.add(theParent);
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see wt.fc.ResultProcessor#size()
				 */
				@Override
				public int size() {
					// Reports the number of rows processed so far.
					return all_parents.size();
				}

			});
			// A reserved child with no parent row reaches putAllLater still mapped to null in
			// toCacheMap.
			if (toCacheMap != null) {
				subFoldersToParents.putAllLater(toCacheMap, toCacheLocalMark);
			}
			// Loaded parents go to the reference cache together with the mark taken before the
			// query.
			addToReferenceCache(all_parents, localMark);
		}
		// Turns the cached parent oids and the loaded parents into objects in one batch, honouring
		// read_only.
		inflateFromReferenceCache(result.wtValues(), read_only);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getChildToParentMap", result); //$NON-NLS-1$
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getSubFoldersByName(wt.fc.collections.WTList,
	 * java.util.List, boolean)
	 */
	@Override
	public WTList getSubFoldersByName(final WTList parentRefs, final List subFolderNames, final boolean inflate_read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getSubFoldersByName", new Object[] { parentRefs, subFolderNames, new Boolean(inflate_read_only) }); //$NON-NLS-1$
		}
		// There is either one parent for every name or one parent per name. Example: parents [P]
		// with names [a, b] looks up (P,a) and (P,b), while parents [P, Q] with names [a, b] looks
		// up (P,a) and (Q,b).
		if (parentRefs.size() != subFolderNames.size() && parentRefs.size() != 1) {
			throw new IllegalArgumentException("Parent and child name parameters must either have the same length, or parents must have only 1 element."); //$NON-NLS-1$
		}
		final int initialSize = subFolderNames.size();
		final int parentsSize = parentRefs.size();
		// Positional result: slot i answers subFolderNames[i] and holds a cached oid, a loaded sub
		// folder, or null until it is filled.
		final List result = new ArrayList(initialSize);
		Map uncachedMap = null;
		Map toCacheMap = null;
		Object toCacheLocalMark = null;

		final ListIterator li = subFolderNames.listIterator();
		while (li.hasNext()) {
			final String name = (String) li.next();
			// previousIndex is the index of the name just returned by next(), so it is both the
			// result slot and, with several parents, the parent index.
			final ObjectIdentifier parent_key = (ObjectIdentifier) parentRefs.getQueryKey(parentsSize == 1 ? 0 : li.previousIndex());
			final NamesToFoldersKey query_key = new NamesToFoldersKey(parent_key, name);
			final Object line = namesToSubFolders.get(query_key);
			if (line instanceof ObjectIdentifier) {
				result.add(line);
				continue;
			}

			result.add(null);
			if (uncachedMap == null) {
				// Sized for the names still to come, since the names before this one were hits.
				uncachedMap = new HashMap(initialSize - li.previousIndex());
			}

			// This next segment of code on its face appears overly complex, but
			// this
			// is required for two reasons:
			// *First of all, both the subFolderNames and parentRefs lists can
			// contain
			// multiple entries for the same SubFolderLink. We need to remember
			// both, but if you just do uncachedMap.put(query_key,
			// new Integer(result_index)) then the second Integer replaces the
			// first.
			// *Secondly, it is possible that the second run of our query will
			// return
			// multiple identical SubFolderLinks having to do with a SubFolder
			// that we pass
			// in twice in the collection. Again, we have to remember both
			// requests
			// for this SubFolder.
			final Integer index = new Integer(li.previousIndex());
			// Example: names [a, b, a] under one parent P, none cached. (P,a) maps to 0, then
			// (P,b) maps to 1, then the second (P,a) turns 0 into the list [0, 2]. A single query
			// row then fills both slots.
			final Object previous_index = uncachedMap.get(query_key);
			if (previous_index == null) {
				uncachedMap.put(query_key, index);
			} else if (previous_index instanceof Integer) {
				final List index_list = new LinkedList();
				index_list.add(previous_index);
				index_list.add(index);
				uncachedMap.put(query_key, index_list);
			} else {
				((List) previous_index).add(index);
			}
			// As in getChildToParentMap, only an empty line is reserved with this call's marker.
			if (line == null) {
				if (toCacheMap == null) {
					toCacheMap = new HashMap(initialSize - li.previousIndex());
					toCacheLocalMark = new Object();
				}
				namesToSubFolders.put(query_key, toCacheLocalMark);
				toCacheMap.put(query_key, null);
			}
		}
		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = subFolderNames.size();
			final int uncached = uncachedMap == null ? 0 : uncachedMap.size();
			LOG.report("getSubFoldersByName" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}
		if (uncachedMap != null) {
			// There were keys that weren't cached, so query the database
			final QuerySpec qs = new QuerySpec();
			// Columns 0 and 1 are the parent's class name and id, and column 2 is the SubFolder
			// object, joined through the SubFolderLink folder and member roles.
			final int r1 = qs.appendClassList(Folder.class, false);
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", r1, false); //$NON-NLS-1$
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", r1, false); //$NON-NLS-1$
			final int r2 = qs.appendClassList(SubFolderLink.class, false);
			final int r3 = qs.appendClassList(SubFolder.class, true);
			qs.appendJoin(r2, "folder", r1); //$NON-NLS-1$
			qs.appendJoin(r2, "member", r3); //$NON-NLS-1$
			// Builds one (parent id AND name) group per distinct pending key, joined by OR.
			// Example: keys (P,a) and (Q,b) give (link parent P and name a) OR (link parent Q and
			// name b).
			final Iterator keys = uncachedMap.keySet().iterator();
			while (keys.hasNext()) {
				final NamesToFoldersKey folder_key = (NamesToFoldersKey) keys.next();
				qs.appendOpenParen();
				// The parent is matched by the numeric id of the link's role A, without its class.
				qs.appendWhere(new SearchCondition(SubFolderLink.class, "roleAObjectRef.key.id", "=", folder_key.parentOid.getId()), new int[] { r2 }); //$NON-NLS-1$ //$NON-NLS-2$
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(SubFolder.class, "name", "=", folder_key.childName), new int[] { r3 }); //$NON-NLS-1$ //$NON-NLS-2$
				qs.appendCloseParen();
				if (keys.hasNext()) {
					qs.appendOr();
				}
			}
			// Taken before the query runs, for addToReferenceCache below.
			final Object localMark = getLocalMark();

			final WTValuedHashMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(uncachedMap.size()));
			// Each entry of the valued map holds the parent key from the first two columns and the
			// sub folder from column 2 as its value.
			PersistenceServerHelper.manager.query(qs, map);
			for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
				final WTValuedMap.WTValuedEntry e = (WTValuedMap.WTValuedEntry) it.next();
				final ObjectIdentifier parent_key = (ObjectIdentifier) e.getKeyAsQueryKey();
				final SubFolder subFolder = (SubFolder) e.getValueAsPersistable();
				// The key is rebuilt from the row so that it equals the pending key for the same
				// parent and name.
				final NamesToFoldersKey folder_key = new NamesToFoldersKey(parent_key, subFolder.getName());

				// Removing the key marks it answered. A row whose key is not pending, including a
				// second row for a key already answered, throws.
				final Object index = uncachedMap.remove(folder_key);
				if (index == null) {
					throw new WTRuntimeException("Unexpected result folder: " + folder_key); //$NON-NLS-1$
				}
				Object was;
				if (index instanceof List) {
					for (final Iterator li2 = ((List) index).iterator(); li2.hasNext();) {
						// Every slot recorded for the key receives the sub folder, or its own
						// clone. A slot that is already filled means two answers for one request,
						// which throws.
						was = result.set(((Integer) li2.next()).intValue(), inflate_read_only ? (Persistable) subFolder : (Persistable) clone(subFolder));
						if (was != null) {
							throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + was + " New: " + folder_key); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				} else {
					was = result.set(((Integer) index).intValue(), inflate_read_only ? (Persistable) subFolder : (Persistable) clone(subFolder));
					if (was != null) {
						throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + was + " New: " + folder_key); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// Only lines reserved by this call receive the sub folder oid.
				if (toCacheMap != null && toCacheMap.containsKey(folder_key)) {
					toCacheMap.put(folder_key, PersistenceHelper.getObjectIdentifier(subFolder));
				}
			}
			if (!uncachedMap.isEmpty()) {
				// Didn't find all of the folders we asked about. There will be
				// at least one.
				final WTCollection all_parents = new WTArrayList(uncachedMap.size());
				final String[] names = new String[uncachedMap.size()];
				int i = 0;
				for (final Iterator j = uncachedMap.keySet().iterator(); j.hasNext(); i++) {
					final NamesToFoldersKey entry = (NamesToFoldersKey) j.next();
					all_parents.add(entry.parentOid);
					names[i] = entry.childName;
				}
				final WTMessage[] messages = WTMessage.getMessages(RESOURCE, "62", new Object[] { IdentityFactory.getDisplayIdentities(all_parents), names }); //$NON-NLS-1$
				throw new FolderNotFoundException((WTMessage) null, messages);
			}
			addToReferenceCache(map.wtValues(), localMark);

			if (toCacheMap != null) {
				namesToSubFolders.putAllLater(toCacheMap, toCacheLocalMark);
				if (DEBUG && DebugProperties.isReport(this)) {
					LOG.report("getSubFoldersByName" + "--> " + "Caching " + toCacheMap.size() + ".");
				}
			}
		}
		// Hits are still oids at this point. Wrapping the positional list in a WTArrayList lets
		// inflateFromReferenceCache load them together with everything else in one batch.
		final WTList result_list = new WTArrayList(result);
		inflateFromReferenceCache(result_list, inflate_read_only);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getSubFoldersByName", result_list); //$NON-NLS-1$
		}
		return result_list;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getCabinetsByName(wt.fc.collections.WTList,
	 * java.util.List, boolean)
	 */
	@Override
	public WTList getCabinetsByName(final WTList parentRefs, final List cabinetNames, final boolean read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getCabinetsByName", new Object[] { parentRefs, cabinetNames, new Boolean(read_only) }); //$NON-NLS-1$;
		}
		// Delegates with throwIfMissing true, so every slot is either filled or a
		// FolderNotFoundException is thrown. It then inflates the cached oids.
		final List result_list = getCabinetsByName(parentRefs, cabinetNames, read_only, true);
		final WTArrayList result = new WTArrayList(result_list);
		inflateFromReferenceCache(result, read_only);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getCabinetsByName", result); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Implementation of getCabinetsByName.
	 *
	 * @param parentRefs
	 *            The parents or containers of the cabinets to find
	 * @param cabinetNames
	 *            The names of the cabinets to retrieve
	 * @param read_only
	 *            True if the cabinet objects should be inflated in read only
	 *            mode
	 * @param throwIfMissing
	 *            Whether or not a FolderNotFoundException should be thrown if
	 *            one of the cabinets is not found
	 * @return List - the results of the query
	 * @throws WTException
	 *             Thrown if there is a problem during the query
	 */
	List getCabinetsByName(final WTList parentRefs, final List cabinetNames, final boolean read_only, final boolean throwIfMissing) throws WTException {
		// Same shape rule as getSubFoldersByName: one parent for every name, or one parent per
		// name.
		if (parentRefs.size() != cabinetNames.size() && parentRefs.size() != 1) {
			throw new IllegalArgumentException("Parent and child name parameters must have either the same number of elements, or there must be only 1 parent"); //$NON-NLS-1$
		}
		final int initialSize = cabinetNames.size();
		final List result = new ArrayList(initialSize);
		Map uncachedMap = null;
		Map toCacheMap = null;
		Object toCacheLocalMark = null;

		final ListIterator li = cabinetNames.listIterator();
		while (li.hasNext()) {
			final String name = (String) li.next();
			// With a single parent, every name is looked up under it; otherwise parent i pairs
			// with name i.
			final ObjectIdentifier parent_key = (ObjectIdentifier) parentRefs.getQueryKey(parentRefs.size() == 1 ? 0 : li.previousIndex());
			final NamesToFoldersKey query_key = new NamesToFoldersKey(parent_key, name);
			// A hit is an ObjectIdentifier; anything else non-null is a pending marker.
			final Object map_result = namesToCabinets.get(query_key);
			if (map_result instanceof ObjectIdentifier) {
				result.add(map_result);
				continue;
			}

			// Default and system cabinets of the classic and exchange containers come from
			// getSpecialCabinet and are neither queried nor cached here. The cache is read first,
			// so a cached oid wins over this check.
			final Cabinet specialCabinet = getSpecialCabinet(parent_key, name);
			if (specialCabinet != null) {
				result.add(specialCabinet);
				continue;
			}

			result.add(null);
			// Same index bookkeeping as getSubFoldersByName: a name requested twice under one
			// parent turns its Integer into a list of slots.
			final Integer index = new Integer(li.previousIndex());

			if (uncachedMap == null) {
				uncachedMap = new HashMap(initialSize - li.previousIndex());
			}
			final Object previous_index = uncachedMap.get(query_key);
			if (previous_index == null) {
				uncachedMap.put(query_key, index);
			} else if (previous_index instanceof Integer) {
				final List index_list = new LinkedList();
				index_list.add(previous_index);
				index_list.add(index);
				uncachedMap.put(query_key, index_list);
			} else {
				((List) previous_index).add(index);
			}

			// Only an empty line is reserved with this call's marker.
			if (map_result == null) {
				if (toCacheMap == null) {
					toCacheMap = new HashMap(initialSize - li.previousIndex());
					toCacheLocalMark = new Object();
				}
				namesToCabinets.put(query_key, toCacheLocalMark);
				toCacheMap.put(query_key, null);
			}
		}
		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = cabinetNames.size();
			final int uncached = uncachedMap == null ? 0 : uncachedMap.size();
			LOG.report("getCabinetsByName" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}

		// Names still uncached under the classic container are also looked up
		// in the exchange container; personal cabinets found there are taken
		// as the result.
		ObjectIdentifier exchangeContainer = null;
		// exchangeContainer is set from the classic container reference, and only when the PDM
		// module is installed. When no classic container exists it stays null and the personal
		// cabinet step is skipped.
		if (InstalledProperties.isInstalled("Windchill.WindchillPDM")) { //$NON-NLS-1$
			try {
				exchangeContainer = (ObjectIdentifier) WTContainerHelper.getClassicRef().getKey();
			} catch (ClassicContainerNotFoundException ignore) {
				// no classic container exists
			}
		}
		if (uncachedMap != null && !uncachedMap.isEmpty()) {
			// parentRefs is asked with the bare key; the step runs only when that container is
			// among the requested parents.
			if (exchangeContainer != null && parentRefs.contains(exchangeContainer)) {
				Map personalCabinetNames = null;
				// Collects name to key for every pending key whose parent is that container. All
				// these keys share one parent, so each name appears once.
				for (final Iterator i = uncachedMap.keySet().iterator(); i.hasNext();) {
					final NamesToFoldersKey key = (NamesToFoldersKey) i.next();
					if (!exchangeContainer.equals(key.parentOid)) {
						continue;
					}
					if (personalCabinetNames == null) {
						personalCabinetNames = new HashMap();
					}
					personalCabinetNames.put(key.childName, key);
				}
				if (personalCabinetNames != null) {
					final WTList exchangeRef = new WTArrayList(1);
					exchangeRef.add(WTContainerHelper.getExchangeRef());

					// Recursive call against the exchange container, read-only and with
					// throwIfMissing false, so names not found there come back as null slots
					// instead of an exception. That call also reads, and may reserve, its own
					// namesToCabinets lines.
					final List personalCabinets = getCabinetsByName(exchangeRef, new ArrayList(personalCabinetNames.keySet()), true, false);

					WTList personalCabinetsToCache = null;
					// Null slots are skipped; the rest are gathered into a WTArrayList and walked
					// as persistables below.
					for (final ListIterator li2 = personalCabinets.listIterator(); li2.hasNext();) {
						final Object result_obj = li2.next();
						if (result_obj == null) {
							continue;
						}
						if (personalCabinetsToCache == null) {
							personalCabinetsToCache = new WTArrayList(personalCabinets.size() - li2.previousIndex());
						}
						personalCabinetsToCache.add(result_obj);
					}
					if (personalCabinetsToCache != null) {
						for (final Iterator cabinetIter = personalCabinetsToCache.persistableIterator(); cabinetIter.hasNext();) {
							final Cabinet cabinet = (Cabinet) cabinetIter.next();
							// Only personal cabinets answer the classic container's pending keys.
							// Any other cabinet found under the exchange container is ignored, so
							// its name still goes to the database query below.
							if (cabinet != null && cabinet.isPersonalCabinet()) {
								final NamesToFoldersKey key = (NamesToFoldersKey) personalCabinetNames.get(cabinet.getName());
								if (key == null) {
									throw new WTRuntimeException("Could not find classic key for personal cabinet: " + cabinet); //$NON-NLS-1$
								}
								// Fills the original slots with the cabinet, cloned unless
								// read_only, and removes the key from uncachedMap.
								addCabinetToResultBuffer(key, uncachedMap, result, cabinet, read_only);
							}
						}
					}
				}
			}
		}

		// Checked again because the personal cabinet step may already have answered every pending
		// key.
		if (uncachedMap != null && !uncachedMap.isEmpty()) {
			// There were keys that weren't cached, so query the database
			final QuerySpec qs = new QuerySpec();
			// Selects whole Cabinet rows; the conditions refer to class index 0, the only class in
			// this query.
			qs.appendClassList(Cabinet.class, true);
			final Iterator keys = uncachedMap.keySet().iterator();
			while (keys.hasNext()) {
				final NamesToFoldersKey folder_key = (NamesToFoldersKey) keys.next();
				qs.appendOpenParen();
				// Matched on container id and name, with one OR group per pending key, as in
				// getSubFoldersByName.
				qs.appendWhere(new SearchCondition(Cabinet.class, Cabinet.CONTAINER_ID, "=", folder_key.parentOid.getId()), new int[] { 0 }); //$NON-NLS-1$
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(Cabinet.class, "name", "=", folder_key.childName), new int[] { 0 }); //$NON-NLS-1$ //$NON-NLS-2$
				qs.appendCloseParen();
				if (keys.hasNext()) {
					qs.appendOr();
				}
			}
			final Object localMark = getLocalMark();
			final WTList queryResult = new WTArrayList(uncachedMap.size());
			PersistenceServerHelper.manager.query(qs, queryResult);
			for (final Iterator items = queryResult.persistableIterator(); items.hasNext();) {
				final Cabinet cabinet = (Cabinet) items.next();
				// The key is rebuilt from the cabinet's own container and name so that it lines up
				// with the pending key.
				final ObjectIdentifier parent_id = (ObjectIdentifier) cabinet.getContainerReference().getKey();
				final NamesToFoldersKey folder_key = new NamesToFoldersKey(parent_id, cabinet.getName());

				addCabinetToResultBuffer(folder_key, uncachedMap, result, cabinet, read_only);

				if (toCacheMap != null && toCacheMap.containsKey(folder_key)) {
					toCacheMap.put(folder_key, PersistenceHelper.getObjectIdentifier(cabinet));
				}
			}
			// With throwIfMissing false, as in the recursive call, missing names just leave null
			// slots. Otherwise message key 63 lists every missing parent and name.
			if (throwIfMissing && !uncachedMap.isEmpty()) {

				// Didn't find all of the folders we asked about. There will be
				// at least one.
				final WTCollection all_parents = new WTArrayList(uncachedMap.size());
				final String[] names = new String[uncachedMap.size()];
				int i = 0;
				for (final Iterator j = uncachedMap.keySet().iterator(); j.hasNext(); i++) {
					final NamesToFoldersKey entry = (NamesToFoldersKey) j.next();
					all_parents.add(entry.parentOid);
					names[i] = entry.childName;
				}
				final WTMessage[] messages = WTMessage.getMessages(RESOURCE, "63", new Object[] { IdentityFactory.getDisplayIdentities(all_parents), names }); //$NON-NLS-1$
				throw new FolderNotFoundException((WTMessage) null, messages);
			}
			// Loaded cabinets go to the reference cache with the mark taken before the query.
			addToReferenceCache(queryResult, localMark);

			if (toCacheMap != null) {
				if (DEBUG && DebugProperties.isReport(this)) {
					LOG.report("getCabinetsByName" + "--> " + "Caching " + toCacheMap.size() + "cabinets.");
				}
				// Fills the lines this call reserved with the found cabinet oids.
				namesToCabinets.putAllLater(toCacheMap, toCacheLocalMark);
			}
		}
		return result;
	}

	/**
	 * Shared by both fill paths of getCabinetsByName. It removes the key from uncachedMap and
	 * writes the cabinet, or one clone per slot when not read_only, into every recorded index. It
	 * throws if the key was not pending or if a slot was already filled.
	 */
	private static void addCabinetToResultBuffer(final NamesToFoldersKey key, final Map uncachedMap, final List result, final Cabinet cabinet, final boolean read_only) throws WTException {
		final Object index = uncachedMap.remove(key);
		if (index == null) {
			throw new WTRuntimeException("Unexpected result cabinet: " + key); //$NON-NLS-1$
		}
		Object previous;
		if (index instanceof List) {
			for (final Iterator iter = ((List) index).iterator(); iter.hasNext();) {
				previous = result.set(((Integer) iter.next()).intValue(), read_only ? (Persistable) cabinet : (Persistable) clone(cabinet));
				if (previous != null) {
					throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + previous + " New: " + key); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			previous = result.set(((Integer) index).intValue(), read_only ? (Persistable) cabinet : (Persistable) clone(cabinet));
			if (previous != null) {
				throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + previous + " New: " + key); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * This is a private utility method that gets the special cabinets (Default
	 * and System cabinets) of the classic and exchange containers by name.
	 *
	 * @param parent_key
	 *            The container in which to search
	 * @param name
	 *            The name of the cabinet to search for
	 * @return The cabinet from the given container, which has the given name
	 */
	private Cabinet getSpecialCabinet(final ObjectIdentifier parent_key, final String name) throws WTException {
		// Access enforcement is off while the container cabinets are read, so they can be read
		// whatever the caller may see; it is restored in finally.
		final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			final WTContainerRef parentRef = WTContainerRef.newWTContainerRef(parent_key);
			// For the classic container, the names of the read-only default and system cabinets
			// are compared, and on a match the container's own getter supplies the returned
			// cabinet.
			if (WTContainerHelper.isClassicRef(parentRef)) {
				final WTContainer pdmContainer = WTContainerHelper.service.getClassicContainer();
				if (WTContainerServerHelper.getDefaultCabinetReadOnly(pdmContainer).getName().equals(name)) {
					return pdmContainer.getDefaultCabinet();
				} else if (WTContainerServerHelper.getSystemCabinetReadOnly(pdmContainer).getName().equals(name)) {
					return pdmContainer.getSystemCabinet();
				}
			}
			// The exchange branch also allows a missing default or system cabinet by checking each
			// read-only copy for null before comparing names.
			if (WTContainerHelper.isExchangeRef(parentRef)) {
				final WTContainer vaultContainer = WTContainerHelper.service.getExchangeContainer();
				final Cabinet defaultCabinetReadOnly = WTContainerServerHelper.getDefaultCabinetReadOnly(vaultContainer);
				if (defaultCabinetReadOnly != null && defaultCabinetReadOnly.getName().equals(name)) {
					return vaultContainer.getDefaultCabinet();
				} else {
					final Cabinet systemCabinetReadOnly = WTContainerServerHelper.getSystemCabinetReadOnly(vaultContainer);
					if (systemCabinetReadOnly != null && systemCabinetReadOnly.getName().equals(name)) {
						return vaultContainer.getSystemCabinet();
					}
				}
			}
			// Null means the name is not special, and the caller continues on the cache-and-query
			// path.
			return null;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getUserToCabinetMap(wt.fc.collections.
	 * WTCollection, boolean)
	 */
	@Override
	public WTValuedMap getUserToCabinetMap(final WTCollection user_refs, final boolean inflate_read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getUserToCabinetMap", new Object[] { user_refs, new Boolean(inflate_read_only) }); //$NON-NLS-1$
		}
		// result starts with every user. A hit maps to the cached cabinet oid, and a miss maps to
		// null until the query fills it.
		final int initialSize = WTValuedHashMap.getInitialCapacity(user_refs.size());
		final WTValuedMap result = new WTValuedHashMap(initialSize);
		Collection uncachedUsers = null;
		Map uncachedMap = null;
		Object uncachedMapMarker = null;
		final Iterator userIter = user_refs.referenceIterator();
		while (userIter.hasNext()) {

			final WTReference user = (WTReference) userIter.next();
			final ObjectIdentifier key = (ObjectIdentifier) user.getKey();
			final Object line = usersToCabinets.get(key);
			if (line instanceof ObjectIdentifier) {
				result.put(user, (ObjectIdentifier) line);
				continue;
			}

			result.put(user, null);
			if (uncachedUsers == null) {
				// A set, so a user given twice is queried and checked once.
				uncachedUsers = new HashSet();
			}
			uncachedUsers.add(key);
			// Only an empty line is reserved with this call's marker.
			if (line == null) {
				if (uncachedMap == null) {
					uncachedMap = new HashMap(initialSize);
					uncachedMapMarker = new Object();
				}
				usersToCabinets.put(key, uncachedMapMarker);
				uncachedMap.put(key, null);
			}
		}
		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = user_refs.size();
			final int uncached = uncachedUsers == null ? 0 : uncachedUsers.size();
			LOG.report("getUserToCabinetMap" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}

		if (uncachedUsers != null) {
			// Personal cabinets whose owner id is among the missing users; as in the other
			// lookups, only numeric ids are matched.
			final QuerySpec qs = new QuerySpec(Cabinet.class);
			qs.appendWhere(new SearchCondition(Cabinet.class, OWNER_ID, getIdsFromOids(uncachedUsers)), new int[] { 0 });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] { 0 }); //$NON-NLS-1$ //$NON-NLS-2$

			final Object localMark = getLocalMark();
			final WTArrayList uncachedResult = new WTArrayList(uncachedUsers.size());
			PersistenceServerHelper.manager.query(qs, uncachedResult);
			for (final Iterator cabinetIter = uncachedResult.persistableIterator(); cabinetIter.hasNext();) {
				final Cabinet personalCabinet = (Cabinet) cabinetIter.next();
				final WTReference owner = OwnershipHelper.getOwnerReference(personalCabinet);
				// Every row's owner must be one of the requested users; any other owner throws.
				if (result.containsKey(owner)) {
					// A non-null previous value means this user already received a cabinet in this
					// query, so a user with two personal cabinets throws.
					if (result.put(owner, inflate_read_only ? (Persistable) personalCabinet : (Persistable) clone(personalCabinet)) != null) {
						throw new WTRuntimeException("Unexpectedly found more than one personal cabinet for user : " + owner); //$NON-NLS-1$
					}
					final ObjectIdentifier key = (ObjectIdentifier) owner.getKey();
					// The owner must still be pending. After the loop, uncachedUsers holds only
					// users without a personal cabinet.
					if (!uncachedUsers.remove(key)) {
						throw new WTRuntimeException("Unexpected result user found. User: " + owner); //$NON-NLS-1$
					}
					if (uncachedMap != null && uncachedMap.containsKey(key)) {
						uncachedMap.put(key, PersistenceHelper.getObjectIdentifier(personalCabinet));
					}
				} else {
					throw new WTRuntimeException("Unexpected result cabinet: " + personalCabinet); //$NON-NLS-1$
				}
			}
			// The reference cache and the cache lines are updated before the missing-user check,
			// so found users stay cached even if the call then throws.
			addToReferenceCache(uncachedResult, localMark);
			if (uncachedMap != null) {
				usersToCabinets.putAllLater(uncachedMap, uncachedMapMarker);
			}
			if (!uncachedUsers.isEmpty()) {

				final String[] userNames = new String[uncachedUsers.size()];
				// Built from the missing oids and connected to user_refs, so the principal objects
				// the caller already holds can supply the names.
				final WTList noPersonalCabinets = new WTArrayList(uncachedUsers);
				noPersonalCabinets.connectAll(user_refs, false);
				final ListIterator li2 = noPersonalCabinets.persistableListIterator();
				while (li2.hasNext()) {
					// userNames is filled by list position, so its order matches
					// noPersonalCabinets.
					userNames[li2.nextIndex()] = ((WTPrincipal) li2.next()).getName();
				}
				// Message key 63 is used with the exchange container's display identity and the
				// names of the users who lack a personal cabinet.
				final WTMessage[] messages = WTMessage.getMessages(RESOURCE, "63", new Object[] { IdentityFactory.getDisplayIdentity(WTContainerHelper.service.getExchangeContainer()), userNames }); //$NON-NLS-1$
				throw new FolderNotFoundException((WTMessage) null, messages);
			}
		}
		inflateFromReferenceCache(result.wtValues(), inflate_read_only);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getUserToCabinetMap", result); //$NON-NLS-1$
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getContainerToCabinetMap(wt.fc.collections.
	 * WTCollection, boolean, boolean)
	 */
	@Override
	public WTKeyedMap getContainerToCabinetMap(final WTCollection parentRefs, final boolean exclude_personal_cabinets, final boolean inflate_read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getContainerToCabinetMap", new Object[] { parentRefs, new Boolean(exclude_personal_cabinets), new Boolean(inflate_read_only) }); //$NON-NLS-1$
		}

		final int initialSize = WTKeyedHashMap.getInitialCapacity(parentRefs.size());
		// result is keyed by the given references, and each value is a WTSet of cabinets or null
		// for a container with no cabinets.
		final WTKeyedMap result = new WTKeyedHashMap(initialSize);

		List queryKeys = null;
		WTCollection cachedResult = null;
		Map uncachedMap = null;
		Object uncachedMapMarker = null;
		WTContainerRef exchangeRef = null;
		final Iterator iter = parentRefs.referenceIterator();
		while (iter.hasNext()) {
			final WTReference ref = (WTReference) iter.next();
			final ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
			// Plain references are accepted too, by building a container reference from the key
			// for the classic and exchange checks.
			final WTContainerRef aRef = ref instanceof WTContainerRef ? (WTContainerRef) ref : WTContainerRef.newWTContainerRef(key);

			// When cabinets are preloaded, the classic container is answered from
			// WindchillPDMCabinets, with no cache line and no query.
			if (windchillPDMCabinets != null && WTContainerHelper.isClassicRef(aRef)) {
				// The store builds a new set, drops personal cabinets when asked, and clones
				// unless read-only. The classic container therefore never touches
				// containersToCabinets.
				result.put(ref, windchillPDMCabinets.get(exclude_personal_cabinets, inflate_read_only));
				continue;
			}
			// Remembered so that its cached line can be filtered for personal cabinets below. If
			// several exchange references are given, the last one wins.
			if (WTContainerHelper.isExchangeRef(aRef)) {
				exchangeRef = aRef;
			}

			final Object line = containersToCabinets.get(key);
			// A hit is a Set of cabinet oids, wrapped here in a new WTHashSet for the result.
			if (line instanceof Set) {
				final WTHashSet container_cabinet_set = new WTHashSet((Set) line);
				result.put(ref, container_cabinet_set);
				if (cachedResult == null) {
					// cachedResult gathers every cached cabinet across containers so that they can
					// be inflated in one batch after the loop.
					cachedResult = new WTHashSet(parentRefs.size() * 2);
				}
				// Connecting the per-container set to cachedResult lets the single batch inflate
				// below serve the per-container sets as well.
				cachedResult.connectAll(container_cabinet_set);
				continue;
			}

			result.put(ref, null);
			if (queryKeys == null) {
				queryKeys = new LinkedList();
			}
			queryKeys.add(key);
			if (line == null) {
				if (uncachedMap == null) {
					uncachedMap = new HashMap(initialSize);
					uncachedMapMarker = new Object();
				}
				containersToCabinets.put(key, uncachedMapMarker);
				uncachedMap.put(key, null);
			}
		}

		if (cachedResult != null) {
			inflateFromReferenceCache(cachedResult, inflate_read_only);
			// Only the remembered exchange container's cached set is filtered for personal
			// cabinets. If nothing remains, its value becomes null, the same as a container with
			// no cabinets.
			if (exclude_personal_cabinets && exchangeRef != null) {
				final WTSet container_cabinet_set = (WTSet) result.get(exchangeRef);
				if (container_cabinet_set != null) {
					final Iterator iter2 = container_cabinet_set.persistableIterator();
					while (iter2.hasNext()) {
						final Cabinet cabinet = (Cabinet) iter2.next();
						if (cabinet.isPersonalCabinet()) {
							iter2.remove();
						}
					}
					if (container_cabinet_set.isEmpty()) {
						result.put(exchangeRef, null);
					}
				}
			}
		}
		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = parentRefs.size();
			final int uncached = queryKeys == null ? 0 : queryKeys.size();
			LOG.report("getContainerToCabinetMap" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}

		if (queryKeys != null) {
			final QuerySpec qs = new QuerySpec();
			qs.appendClassList(Cabinet.class, true);
			// All queried containers go into one IN condition on the cabinet's container id.
			qs.appendWhere(new SearchCondition(Cabinet.class, Cabinet.CONTAINER_ID, getIdsFromOids(queryKeys)), new int[] { 0 });
			// With exclude_personal_cabinets set and no line to fill, the query leaves out personal
			// cabinets; lines being cached always get every cabinet of the container.
			if (exclude_personal_cabinets && uncachedMap == null) {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] { 0 }); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final Object localMark = getLocalMark();
			final WTArrayList uncachedResult = new WTArrayList(queryKeys.size());
			PersistenceServerHelper.manager.query(qs, uncachedResult);
			for (final Iterator cabinetIter = uncachedResult.persistableIterator(); cabinetIter.hasNext();) {
				final Cabinet cabinet = (Cabinet) cabinetIter.next();
				final WTContainerRef owningContainer = cabinet.getContainerReference();
				final ObjectIdentifier container_key = (ObjectIdentifier) owningContainer.getKey();
				// Example: container C pending with cabinets k1 (shared) and k2 (personal), with
				// exclude_personal_cabinets set. The cache line for C gets {k1, k2}, while result
				// gets only k1.
				if (uncachedMap != null && uncachedMap.containsKey(container_key)) {
					Set set = (Set) uncachedMap.get(container_key);
					if (set == null) {
						set = new HashSet();
						uncachedMap.put(container_key, set);
					}
					set.add(PersistenceHelper.getObjectIdentifier(cabinet));
				}
				if (exclude_personal_cabinets && cabinet.isPersonalCabinet()) {
					continue;
				}
				// Results are keyed by the cabinet's own container reference. Queried containers
				// that own no cabinets keep their null value.
				WTSet set = (WTSet) result.get(owningContainer);
				if (set == null) {
					set = new WTHashSet();
					result.put(owningContainer, set);
				}
				set.add(inflate_read_only ? (Persistable) cabinet : (Persistable) clone(cabinet));
			}
			addToReferenceCache(uncachedResult, localMark);
			if (uncachedMap != null) {
				containersToCabinets.putAllLater(uncachedMap, uncachedMapMarker);
			}
		}

		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getContainerToCabinetMap", result); //$NON-NLS-1$
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see wt.folder.FolderCache#getParentToSubFoldersMap(wt.fc.collections.
	 * WTCollection, boolean)
	 */
	@Override
	public WTKeyedMap getParentToSubFoldersMap(final WTCollection parentRefs, final boolean inflate_read_only) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "getParentToSubFoldersMap", new Object[] { parentRefs, new Boolean(inflate_read_only) }); //$NON-NLS-1$
		}
		final int initialSize = WTKeyedHashMap.getInitialCapacity(parentRefs.size());
		// result maps each given parent to a WTSet of sub folders, or to null when none are cached
		// or found.
		final WTKeyedMap result = new WTKeyedHashMap(initialSize);

		List uncachedParents = null;
		WTCollection cachedResult = null;
		Map uncachedMap = null;
		Object uncachedMapMarker = null;
		final Iterator iter = parentRefs.referenceIterator();
		while (iter.hasNext()) {
			final WTReference ref = (WTReference) iter.next();
			final ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
			final Object line = parentsToSubFolders.get(key);
			// A hit is a Set of sub folder oids; cached sets are collected and inflated in one
			// batch, as in getContainerToCabinetMap.
			if (line instanceof Set) {
				final WTHashSet parent_child_set = new WTHashSet((Set) line);
				result.put(ref, parent_child_set);
				if (cachedResult == null) {
					cachedResult = new WTHashSet(initialSize);
				}
				cachedResult.connectAll(parent_child_set);
				continue;
			}

			result.put(ref, null);
			if (uncachedParents == null) {
				uncachedParents = new LinkedList();
			}
			uncachedParents.add(key);
			if (line == null) {
				if (uncachedMap == null) {
					uncachedMap = new HashMap(initialSize);
					uncachedMapMarker = new Object();
				}
				parentsToSubFolders.put(key, uncachedMapMarker);
				uncachedMap.put(key, null);
			}
		}
		// Cached sub folders are inflated before the query, so hits are objects by the time the
		// query results are merged in.
		if (cachedResult != null) {
			inflateFromReferenceCache(cachedResult, inflate_read_only);
		}
		if (DEBUG && DebugProperties.isReport(this)) {
			final int given = parentRefs.size();
			final int uncached = uncachedParents == null ? 0 : uncachedParents.size();
			LOG.report("getParentToSubFoldersMap" + "--> " + "Found " + (given - uncached) + " cached results"); //$NON-NLS-4$//$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}

		if (uncachedParents != null) {
			final QuerySpec qs = new QuerySpec();
			// Columns 0 and 1 are the parent's class name and id, and column 2 is the SubFolder
			// object. The filter is on the link's parent id only.
			final int r1 = qs.appendClassList(Folder.class, false);
			final int r2 = qs.appendClassList(SubFolderLink.class, false);
			final int r3 = qs.appendClassList(SubFolder.class, false);
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", r1, false); //$NON-NLS-1$
			qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", r1, false); //$NON-NLS-1$
			qs.setSelect(r3, true);
			qs.appendJoin(r2, "folder", r1); //$NON-NLS-1$
			qs.appendJoin(r2, "member", r3); //$NON-NLS-1$
			qs.appendWhere(new SearchCondition(SubFolderLink.class, "roleAObjectRef.key.id", getIdsFromOids(uncachedParents)), new int[] { r2 }); //$NON-NLS-1$

			final Object localMark = getLocalMark();
			final HashMap final_to_cache = (HashMap) uncachedMap;
			final WTList all_children = new WTArrayList(uncachedParents.size());
			PersistenceServerHelper.manager.query(qs, new ResultProcessor() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.fc.ResultProcessor#addElement(java.lang.Object)
				 */
				@Override
				public void addElement(final Object tuple) {
					final Object[] elements = (Object[]) tuple;
					final ObjectIdentifier parent = getOid(elements);
					// A parent's set is created on its first row, so a parent with no rows keeps
					// its null value.
					WTSet parent_sub_folders = (WTSet) result.get(parent);
					if (parent_sub_folders == null) {
						parent_sub_folders = new WTHashSet();
						result.put(parent, parent_sub_folders);
					}
					final SubFolder theChild = (SubFolder) elements[2];
					// Read-only callers get the queried sub folder itself, others a clone. The
					// unmodified object goes to all_children.
					parent_sub_folders.add(inflate_read_only ? (Persistable) theChild : (Persistable) DefaultFolderCache.clone(theChild));

					if (final_to_cache != null && final_to_cache.containsKey(parent)) {
						Set set = (Set) final_to_cache.get(parent);
						if (set == null) {
							set = new HashSet();
							final_to_cache.put(parent, set);
						}
						set.add(PersistenceHelper.getObjectIdentifier(theChild));
					}

					all_children.add(theChild);
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see wt.fc.ResultProcessor#size()
				 */
				@Override
				public int size() {
					return all_children.size();
				}

			});

			// Example with the default limit of 500: 251 or more loaded children are kept out of
			// the reference cache, while 250 or fewer are added. The cache lines are filled either
			// way.
			if (!tooManyFolders(all_children.size())) {
				addToReferenceCache(all_children, localMark);
			}
			if (uncachedMap != null) {
				parentsToSubFolders.putAllLater(uncachedMap, uncachedMapMarker);
			}
		}
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "getParentToSubFoldersMap", result); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Keeps only the numeric ids, in iteration order, for IN conditions; the class part of each
	 * oid is dropped.
	 */
	private long[] getIdsFromOids(final Collection oids) {
		final long[] ids = new long[oids.size()];
		int i = 0;
		for (final Iterator oidIter = oids.iterator(); oidIter.hasNext(); i++) {
			ids[i] = ((ObjectIdentifier) oidIter.next()).getId();
		}
		return ids;
	}

	/**
	 * This is a private utility method converts an result element into an
	 * ObjectIdentifier from the table. It essentially just converts form the
	 * database form into our Java form.
	 *
	 * @param elements
	 *            The database row retrieved in the query
	 * @return The ObjectIdentifier representing the data
	 */
	private ObjectIdentifier getOid(final Object[] elements) {
		// Column 0 must be a class name and column 1 any Number. Failures become
		// WTRuntimeException because every caller runs inside addElement, which declares no
		// checked exceptions.
		final String cl = (String) elements[0];
		Class clazz;
		try {
			clazz = Class.forName(cl);
		} catch (Exception nested) {
			throw new WTRuntimeException(nested, "Couldn't find class during folder cache query"); //$NON-NLS-1$
		}
		final long id = ((Number) elements[1]).longValue();
		try {
			return ObjectIdentifier.newObjectIdentifier(clazz, id);
		} catch (WTException nested) {
			throw new WTRuntimeException(nested, "Couldn't construct an ObjectIdentifier with class: " + clazz + " and id: " + id); //$NON-NLS-3$//$NON-NLS-2$//$NON-NLS-1$
		}
	}

	/**
	 * Uses integer division, so a limit of 500 or of 501 both give 250, and a count of 251 is too
	 * many.
	 */
	private boolean tooManyFolders(final int count) {
		return count > MAX_SUBFOLDERS / 2;
	}

	/**
	 * Called on 'post store' for Cabinets.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>namesToCabinets
	 * <li>usersToCabinets (that correspond to personal cabs)
	 * <li>containersToCabinets
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>containersToCabinetsKeys
	 *
	 * @param cabinets
	 *            The set of cabinets being stored
	 */
	private void postStoreCabinets(final WTCollection cabinets) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "postStoreCabinets", new Object[] { cabinets }); //$NON-NLS-1$
		}
		// One marker for the whole batch. Every touched line gets it now, and every putAllLater
		// below receives it.
		final Object marker = new Object();

		Map namesToCabinetsAdds = null;
		Map usersToCabinetsAdds = null;
		Map containersToCabinetsAdds = null;
		Set containersToCabinetsRemoves = null;
		// Example: container C cached as {k1}, and cabinets k2 and k3 stored in C. The adds then
		// hold C mapped to {k1, k2, k3}. If C had no cached set, C goes to the removes once and
		// both cabinets are skipped.
		final int size = cabinets.size();
		namesToCabinetsAdds = new HashMap(size);

		final Iterator it = cabinets.persistableIterator();
		while (it.hasNext()) {
			final Cabinet cab = (Cabinet) it.next();
			final ObjectIdentifier cabOid = PersistenceHelper.getObjectIdentifier(cab);
			final ObjectReference cabOr = cab.getContainerReference();
			final ObjectIdentifier containerOid = (ObjectIdentifier) cabOr.getKey();
			// namesToCabinets and usersToCabinets get new values locally; the message sent below
			// carries only container keys.
			final NamesToFoldersKey keyForNamesToCabinets = new NamesToFoldersKey(containerOid, cab.getName());
			namesToCabinets.put(keyForNamesToCabinets, marker);
			namesToCabinetsAdds.put(keyForNamesToCabinets, cabOid);

			if (cab.isPersonalCabinet()) {
				// Update usersToCabinets with new oid.
				if (usersToCabinetsAdds == null) {
					usersToCabinetsAdds = new HashMap(size);
				}
				final WTReference cabOwner = OwnershipHelper.getOwnerReference(cab);
				final ObjectIdentifier cabOwnerIdentifier = (ObjectIdentifier) cabOwner.getKey();
				usersToCabinets.put(cabOwnerIdentifier, marker);
				// Must insert instead of removing since there can only be one.
				usersToCabinetsAdds.put(cabOwnerIdentifier, cabOid);
			}

			Object line;

			// Now update containersToCabinets
			// Look in adds map to see if it's in there.
			line = containersToCabinetsAdds == null ? null : containersToCabinetsAdds.get(containerOid);
			if (line != null) {
				// Found it, so just add new one
				((Set) line).add(cabOid);
				continue;
			}

			// Next check to see if its in the removes list.
			// In other words, if we actually have an empty collection for this
			// container right now.
			if (containersToCabinetsRemoves != null && containersToCabinetsRemoves.contains(containerOid)) {
				continue;
			}

			// Otherwise look up the cached line.
			line = containersToCabinets.get(containerOid);
			// The marker goes in before the decision, so the line counts as pending until
			// putAllLater or removeAllLater settles it.
			containersToCabinets.put(containerOid, marker);
			if (line instanceof Set) {
				// Found this line in the map. Get it, and update.
				// Clone so we don't affect user mods
				final Set cloneLine = (Set) ((HashSet) line).clone();
				cloneLine.add(cabOid);
				if (containersToCabinetsAdds == null) {
					containersToCabinetsAdds = new HashMap(size);
				}
				containersToCabinetsAdds.put(containerOid, cloneLine);
				continue;
			}
			// Don't have this line. Only way to be correct is to put a
			// placeholder
			// in the removes section in case we add multiple children for
			// this container.
			if (containersToCabinetsRemoves == null) {
				containersToCabinetsRemoves = new HashSet(size);
			}
			containersToCabinetsRemoves.add(containerOid);
		}

		// Store the namesToCabinets into the cache
		namesToCabinets.putAllLater(namesToCabinetsAdds, marker);
		// Store the usersToCabinets into the cache
		if (usersToCabinetsAdds != null) {
			usersToCabinets.putAllLater(usersToCabinetsAdds, marker);
		}

		// Now we've finished building everything, so put it all where it
		// belongs.
		final FolderCacheMessage theMessage = new FolderCacheMessage();

		// Anything with an add is new and needs to be send off to the cache
		// network.
		if (containersToCabinetsAdds != null) {
			containersToCabinets.putAllLater(containersToCabinetsAdds, marker);
			// Keys of patched lines are sent as well, so peers drop their copies and reload the
			// full set on their next miss.
			theMessage.containersToCabinetsKeys = new ArrayList(containersToCabinetsAdds.keySet());
		}
		// Anything with only a remove goes out to the network too.
		if (containersToCabinetsRemoves != null) {
			containersToCabinets.removeAllLater(containersToCabinetsRemoves);
			if (theMessage.containersToCabinetsKeys == null) {
				theMessage.containersToCabinetsKeys = new ArrayList(containersToCabinetsRemoves.size());
			}
			theMessage.containersToCabinetsKeys.addAll(containersToCabinetsRemoves);
		}

		// With an empty batch every message field stays null.
		sendMessage(theMessage);

		// onto the reference cache we go...
		addToReferenceCachePostStore(cabinets);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "postStoreCabinets"); //$NON-NLS-1$
		}
	}

	/**
	 * Called on 'post store' for SubFolderLinks.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>parentsToSubFolders
	 * <li>subFoldersToParents
	 * <li>namesToSubFolders
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>parentsToSubFoldersKeys
	 *
	 * @param links
	 *            The set of SubFolderLinks being stored
	 */
	private void postStoreSubFolderLinks(final WTCollection links) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "postStoreSubFolderLinks", new Object[] { links }); //$NON-NLS-1$
		}
		final Object marker = new Object();

		Map parentsToSubFoldersAdds = null;
		Map subFoldersToParentsAdds = null;
		Map namesToSubFoldersAdds = null;
		Set parentsToSubFoldersRemoves = null;
		final int size = links.size();
		subFoldersToParentsAdds = new HashMap(size);
		final WTCollection subFolders = new WTArrayList(size);
		namesToSubFoldersAdds = new HashMap(size);

		final Iterator it = links.persistableIterator();
		while (it.hasNext()) {
			final SubFolderLink link = (SubFolderLink) it.next();

			// Role A of the link is the parent folder and role B the sub folder; the ids are read
			// without loading either object.
			final ObjectIdentifier parentOid = (ObjectIdentifier) link.getRoleAObjectId();
			final ObjectIdentifier subFolderOid = (ObjectIdentifier) link.getRoleBObjectId();

			// The member object is loaded for its name and for the reference cache update at the
			// end.
			final Folder subFolder = (Folder) link.getRoleBObject();
			subFolders.add(subFolder);

			// A stored link fixes the child's parent and name key, so subFoldersToParents and
			// namesToSubFolders get new values directly and are not part of the message.
			subFoldersToParents.put(subFolderOid, marker);
			subFoldersToParentsAdds.put(subFolderOid, parentOid);

			final NamesToFoldersKey keyForNamesToSubFolders = new NamesToFoldersKey(parentOid, subFolder.getName());
			namesToSubFolders.put(keyForNamesToSubFolders, marker);
			namesToSubFoldersAdds.put(keyForNamesToSubFolders, subFolderOid);

			Object line;

			// Look in adds map to see if it's in there.
			line = parentsToSubFoldersAdds == null ? null : parentsToSubFoldersAdds.get(parentOid);
			if (line != null) {
				// Found it, so just add new one
				((Set) line).add(subFolderOid);
				continue;
			}

			// Next check to see if its in the removes list.
			// In other words, if we actually have an empty collection for this
			// parent right now.
			if (parentsToSubFoldersRemoves != null && parentsToSubFoldersRemoves.contains(parentOid)) {
				continue;
			}

			// Otherwise look up the cached line.
			line = parentsToSubFolders.get(parentOid);
			// Same adds/removes bookkeeping as postStoreCabinets. Example: parent P cached as {s1}
			// with links P to s2 and P to s3 gives adds of P mapped to {s1, s2, s3}.
			parentsToSubFolders.put(parentOid, marker);
			if (line instanceof Set) {
				// Found this line in the map. Get it, and update.
				// Clone so we don't affect user mods
				final Set cloneLine = (Set) ((HashSet) line).clone();
				cloneLine.add(subFolderOid);
				if (parentsToSubFoldersAdds == null) {
					parentsToSubFoldersAdds = new HashMap(size);
				}
				parentsToSubFoldersAdds.put(parentOid, cloneLine);
				continue;
			}
			// Don't have this line. Only way to be correct is to put a
			// placeholder
			// in the removes section in case we add multiple children for
			// this parent.
			if (parentsToSubFoldersRemoves == null) {
				parentsToSubFoldersRemoves = new HashSet(size);
			}
			parentsToSubFoldersRemoves.add(parentOid);
		}

		// Store the subFoldersToParents into the cache
		subFoldersToParents.putAllLater(subFoldersToParentsAdds, marker);
		// Store the namesToSubFolders into the cache
		namesToSubFolders.putAllLater(namesToSubFoldersAdds, marker);

		// Now we've finished building everything, so put it all where it
		// belongs.
		final FolderCacheMessage theMessage = new FolderCacheMessage();

		// Anything with an add is new and needs to be send off to the cache
		// network.
		if (parentsToSubFoldersAdds != null) {
			parentsToSubFolders.putAllLater(parentsToSubFoldersAdds, marker);
			// Only parentsToSubFolders keys go out, both patched and dropped ones.
			theMessage.parentsToSubFoldersKeys = new ArrayList(parentsToSubFoldersAdds.keySet());
		}
		// Anything with only a remove goes out to the network too.
		if (parentsToSubFoldersRemoves != null) {
			parentsToSubFolders.removeAllLater(parentsToSubFoldersRemoves);
			if (theMessage.parentsToSubFoldersKeys == null) {
				theMessage.parentsToSubFoldersKeys = new ArrayList(parentsToSubFoldersRemoves.size());
			}
			theMessage.parentsToSubFoldersKeys.addAll(parentsToSubFoldersRemoves);
		}

		sendMessage(theMessage);

		// onto the reference cache we go...
		addToReferenceCachePostStore(subFolders);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "postStoreSubFolderLinks"); //$NON-NLS-1$
		}
	}

	/**
	 * Called on cabinet removes.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>namesToCabinets
	 * <li>usersToCabinets (that correspond to personal cabs)
	 * <li>containersToCabinets
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>namesToCabinetsKeys
	 * <li>usersToCabinetsKeys (if personal)
	 * <li>containersToCabinetsKeys
	 *
	 * @param cabinets
	 *            The set of cabinets being removed
	 */
	private void removeCabinets(final WTCollection cabinets) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "removeCabinets", new Object[] { cabinets }); //$NON-NLS-1$
		}
		final Object marker = new Object();

		Set namesToCabinetsRemoves = null;
		Set usersToCabinetsRemoves = null;
		Map containersToCabinetsAdds = null;
		Set containersToCabinetsRemoves = null;
		final int size = cabinets.size();
		// Every removed cabinet's name key is dropped, locally and on peers.
		namesToCabinetsRemoves = new HashSet(size);

		final Iterator it = cabinets.persistableIterator();
		while (it.hasNext()) {
			final Cabinet cab = (Cabinet) it.next();
			final ObjectIdentifier cabOid = PersistenceHelper.getObjectIdentifier(cab);
			final ObjectReference cabOr = cab.getContainerReference();
			final ObjectIdentifier containerOid = (ObjectIdentifier) cabOr.getKey();

			final NamesToFoldersKey keyForNamesToCabinets = new NamesToFoldersKey(containerOid, cab.getName());
			namesToCabinetsRemoves.add(keyForNamesToCabinets);

			// A personal cabinet's owner loses its usersToCabinets line.
			if (cab.isPersonalCabinet()) {
				if (usersToCabinetsRemoves == null) {
					usersToCabinetsRemoves = new HashSet(size);
				}
				final WTReference cabOwner = OwnershipHelper.getOwnerReference(cab);
				final ObjectIdentifier cabOwnerIdentifier = (ObjectIdentifier) cabOwner.getKey();
				usersToCabinetsRemoves.add(cabOwnerIdentifier);
			}

			Object line;

			// Now update the containersToCabinets
			// Look in adds map to see if it's in there.
			line = containersToCabinetsAdds == null ? null : containersToCabinetsAdds.get(containerOid);
			if (line != null) {
				// Found it, so just remove this cabinet
				final Set updatedLine = (Set) line;
				updatedLine.remove(cabOid);
				// A set emptied by this batch moves from the adds to the removes, so the line is
				// dropped instead of being cached empty.
				if (updatedLine.isEmpty()) {
					containersToCabinetsAdds.remove(containerOid);
					if (containersToCabinetsRemoves == null) {
						containersToCabinetsRemoves = new HashSet(size);
					}
					containersToCabinetsRemoves.add(containerOid);
				}
				continue;
			}

			// Next check to see if its in the removes list.
			// In other words, if we actually have an empty collection for this
			// container right now.
			if (containersToCabinetsRemoves != null && containersToCabinetsRemoves.contains(containerOid)) {
				// Already removed the collection for this line
				continue;
			}

			// Otherwise look up the cached line.
			line = containersToCabinets.get(containerOid);
			// The line is reserved with the marker before the decision, as in postStoreCabinets.
			containersToCabinets.put(containerOid, marker);
			// Example: C cached as {k1, k2}. Removing k1 puts C mapped to {k2} into the adds, and
			// removing k2 in the same batch then moves C to the removes.
			if (line instanceof Set) {
				// Found this line in the map. Get it, and update.
				// Clone so we don't affect user mods
				final Set cloneLine = (Set) ((HashSet) line).clone();
				cloneLine.remove(cabOid);
				if (cloneLine.isEmpty()) {
					if (containersToCabinetsRemoves == null) {
						containersToCabinetsRemoves = new HashSet(size);
					}
					containersToCabinetsRemoves.add(containerOid);
				} else {
					if (containersToCabinetsAdds == null) {
						containersToCabinetsAdds = new HashMap(size);
					}
					containersToCabinetsAdds.put(containerOid, cloneLine);
				}
				continue;
			}
			// Don't have this line. Only way to be correct is to put a
			// placeholder
			// in the removes section in case we remove multiple cabinets for
			// this container
			if (containersToCabinetsRemoves == null) {
				containersToCabinetsRemoves = new HashSet(size);
			}
			containersToCabinetsRemoves.add(containerOid);
		}

		// Now we've finished building everything, so put it all where it
		// belongs.
		final FolderCacheMessage theMessage = new FolderCacheMessage();

		// Anything that was deleted should be out of the cache now
		namesToCabinets.removeAllLater(namesToCabinetsRemoves);
		// And send that out to everyone else
		theMessage.namesToCabinetsKeys = namesToCabinetsRemoves;

		// If have any user oid removes, do that now.
		if (usersToCabinetsRemoves != null) {
			usersToCabinets.removeAllLater(usersToCabinetsRemoves);
			// and send it out
			theMessage.usersToCabinetsKeys = usersToCabinetsRemoves;
		}

		// Anything with an add is a new line, send that off to the cache
		// network.
		if (containersToCabinetsAdds != null) {
			containersToCabinets.putAllLater(containersToCabinetsAdds, marker);
			theMessage.containersToCabinetsKeys = new ArrayList(containersToCabinetsAdds.keySet());
		}
		// Anything with only a remove goes out to the network too.
		if (containersToCabinetsRemoves != null) {
			containersToCabinets.removeAllLater(containersToCabinetsRemoves);
			if (theMessage.containersToCabinetsKeys == null) {
				// Without adds, the removes set itself becomes the message field; otherwise it is
				// appended to the ArrayList of add keys.
				theMessage.containersToCabinetsKeys = containersToCabinetsRemoves;
			} else {
				theMessage.containersToCabinetsKeys.addAll(containersToCabinetsRemoves);
			}
		}

		sendMessage(theMessage);

		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "removeCabinets"); //$NON-NLS-1$
		}
	}

	/**
	 * Called on cleanup of SubFolderLinks that remain after a SubFolder or
	 * Cabinet gets deleted.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>namesToSubFolders
	 * <li>subFoldersToParents
	 * <li>parentsToSubFolders
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>namesToSubFoldersKeys
	 * <li>parentsToSubFoldersKeys
	 * <li>subFoldersToParentsKeys
	 *
	 * @param incomingMap
	 *            The map of removed objects to their links
	 */
	private void cleanupSubFolderLinks(final WTKeyedMap incomingMap) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "cleanupSubFolderLinks", new Object[] { incomingMap }); //$NON-NLS-1$
		}

		final Object marker = new Object();

		Set namesToSubFoldersRemoves = null;
		Set subFoldersToParentsRemoves = null;
		Map parentsToSubFoldersAdds = null;
		Set parentsToSubFoldersRemoves = null;
		// Counts only Folder keys, used as initial capacities; other removed objects in the map
		// are skipped in the loop.
		final int size = incomingMap.wtKeySet().subCollection(Folder.class).size();
		namesToSubFoldersRemoves = new HashSet(size);
		subFoldersToParentsRemoves = new HashSet(size);

		// When the transaction holds an access override set under
		// StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, its objects are connected to
		// matching uninflated keys before the inflate below.
		if (Transaction.containsKeyInContext(StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false)) {
			final WTSet accessOverridePass = (WTSet) Transaction.getInContext(StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false);
			for (final Iterator it = incomingMap.wtKeySet().referenceIterator(); it.hasNext();) {
				final ObjectReference objectReference = (ObjectReference) it.next();
				if (accessOverridePass.contains(objectReference) && !objectReference.isObjectInflated()) {
					// Reuse the object held in the access override set
					incomingMap.wtKeySet().connect(objectReference, accessOverridePass);
				}

			}
		}
		// The keys must be inflated to test them for Folder and to read their names.
		incomingMap.wtKeySet().inflate();

		for (final Iterator it = incomingMap.entrySet().iterator(); it.hasNext();) {
			final WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

			final Persistable key = entry.getKeyAsPersistable();

			if (!(key instanceof Folder)) {
				continue;
			}
			final Folder removedFolder = (Folder) key;
			final ObjectIdentifier removedOid = PersistenceHelper.getObjectIdentifier(removedFolder);

			ObjectIdentifier containingFolderOid = null;
			// Transaction-local map from a child folder oid to the oid of its removed parent,
			// carried across the CLEANUP_LINK events of one transaction.
			Map parentsInContext = (Map) Transaction.getInContext(CONTEXT_KEY, false, false);
			for (final Iterator it2 = ((WTCollection) entry.getValue()).persistableIterator(SubFolderLink.class, true); it2.hasNext();) {
				final SubFolderLink subFolderLink = (SubFolderLink) it2.next();
				final ObjectIdentifier subFolderOid = (ObjectIdentifier) subFolderLink.getRoleBObjectId();
				// The link whose member is the removed folder gives its containing folder; every
				// other link has the removed folder as its parent.
				if (subFolderOid.equals(removedOid)) {
					containingFolderOid = (ObjectIdentifier) subFolderLink.getRoleAObjectId();
					continue;
				}
				// Remember the removed folder as the parent of the linked sub
				// folder for the rest of the transaction
				if (parentsInContext == null) {
					parentsInContext = new HashMap(size);
					Transaction.getCurrentTransaction().getLocalMap().put(CONTEXT_KEY, parentsInContext);
				}
				parentsInContext.put(subFolderOid, removedOid);
			}
			if (containingFolderOid == null) {
				// Cabinets have no parent folder
				if (removedFolder instanceof Cabinet) {
					continue;
				}
				// With no link to its own parent in this event, the parent comes from an earlier
				// event of the same transaction. Example: removing A with links P to A and A to B
				// records B mapped to A. A later event for B without a parent link then finds A
				// here.
				if (parentsInContext != null) {
					containingFolderOid = (ObjectIdentifier) parentsInContext.remove(removedOid);
				}
				if (containingFolderOid == null) {
					// A sub folder with neither a parent link nor a recorded parent stops the
					// cleanup with WTRuntimeException.
					throw new WTRuntimeException("Could not find parent link for subfolder: " + removedOid); //$NON-NLS-1$
				}
			}
			// Drops the name key under the containing folder and the child's parent line.
			namesToSubFoldersRemoves.add(new NamesToFoldersKey(containingFolderOid, removedFolder.getName()));
			subFoldersToParentsRemoves.add(removedOid);

			Object line;
			// Look in adds map to see if it's in there.
			line = parentsToSubFoldersAdds == null ? null : parentsToSubFoldersAdds.get(containingFolderOid);
			if (line != null) {
				// Found it, so just remove child.
				final Set updatedLine = (Set) line;
				updatedLine.remove(removedOid);
				if (updatedLine.isEmpty()) {
					parentsToSubFoldersAdds.remove(containingFolderOid);
					if (parentsToSubFoldersRemoves == null) {
						parentsToSubFoldersRemoves = new HashSet(size);
					}
					parentsToSubFoldersRemoves.add(containingFolderOid);
				}
				continue;
			}

			// Next check to see if its in the removes list.
			// If it is, have to be careful with deletion.
			if (parentsToSubFoldersRemoves != null && parentsToSubFoldersRemoves.contains(containingFolderOid)) {
				continue;
			}

			// Otherwise look up the cached line.
			line = parentsToSubFolders.get(containingFolderOid);
			parentsToSubFolders.put(containingFolderOid, marker);
			if (line instanceof Set) {
				// Found this line in the map. Get it, and update.
				// Clone so we don't affect user mods
				final Set cloneLine = (Set) ((HashSet) line).clone();
				cloneLine.remove(removedOid);
				if (cloneLine.isEmpty()) {
					// don't put here, removes
					if (parentsToSubFoldersRemoves == null) {
						parentsToSubFoldersRemoves = new HashSet(size);
					}
					parentsToSubFoldersRemoves.add(containingFolderOid);
				} else {
					// put updated version in adds
					if (parentsToSubFoldersAdds == null) {
						parentsToSubFoldersAdds = new HashMap(size);
					}
					parentsToSubFoldersAdds.put(containingFolderOid, cloneLine);
				}
				continue;
			}
			// Don't have this line. Only way to be correct is to put a placeholder
			// in the removes section in case we remove multiple children
			// for this parent.
			if (parentsToSubFoldersRemoves == null) {
				parentsToSubFoldersRemoves = new HashSet(size);
			}
			parentsToSubFoldersRemoves.add(containingFolderOid);
		}

		// Now we've finished building everything, so put it all where it
		// belongs.
		final FolderCacheMessage theMessage = new FolderCacheMessage();

		// delete those names
		namesToSubFolders.removeAllLater(namesToSubFoldersRemoves);
		// send it to the cache network
		theMessage.namesToSubFoldersKeys = namesToSubFoldersRemoves;
		// as well as the subFoldersToParents
		subFoldersToParents.removeAllLater(subFoldersToParentsRemoves);
		// and since theMessage is just a struct, put that here too
		theMessage.subFoldersToParentsKeys = subFoldersToParentsRemoves;

		// Anything with an add is new and needs to be send off to the cache
		// network.
		if (parentsToSubFoldersAdds != null) {
			parentsToSubFolders.putAllLater(parentsToSubFoldersAdds, marker);
			theMessage.parentsToSubFoldersKeys = new ArrayList(parentsToSubFoldersAdds.keySet());
		}
		// Anything with only a remove goes out to the network too.
		if (parentsToSubFoldersRemoves != null) {
			parentsToSubFolders.removeAllLater(parentsToSubFoldersRemoves);
			if (theMessage.parentsToSubFoldersKeys == null) {
				theMessage.parentsToSubFoldersKeys = parentsToSubFoldersRemoves;
			} else {
				theMessage.parentsToSubFoldersKeys.addAll(parentsToSubFoldersRemoves);
			}
		}

		sendMessage(theMessage);

		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "cleanupSubFolderLinks"); //$NON-NLS-1$
		}
	}

	/**
	 * Called on name change (identity change) for a cabinet or subfolder. This
	 * method handles the change to the namesToCabinets and the namesToFolders
	 * maps. It also checks if a cabinet was moved to a different container and
	 * fixes the containersToCabinets cache if so.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>namesToSubFolders
	 * <li>namesToCabinets
	 * <li>containersToCabinets (only for cabinet moves)
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>namesToCabinetsKeys
	 * <li>namesToSubFoldersKeys
	 * <li>containersToCabinetsKeys
	 *
	 * @param incomingMap
	 *            The map of changed cabinets and links to their identities
	 */
	private void postChangeIdentities(final WTKeyedMap incomingMap) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "postChangeIdentities", new Object[] { incomingMap }); //$NON-NLS-1$
		}
		final Object marker = new Object();

		Set namesToSubFoldersRemoves = null;
		Map namesToSubFoldersAdds = null;
		Set namesToCabinetsRemoves = null;
		Map namesToCabinetsAdds = null;
		Set containersToCabinetsRemoves = null;
		Map containersToCabinetsAdds = null;
		// size counts cabinets and linkSize counts links; both serve only as initial capacities.
		final int size = incomingMap.wtKeySet().subCollection(Cabinet.class).size();
		final int linkSize = incomingMap.wtKeySet().subCollection(SubFolderLink.class).size();

		// Read only when links are present. The transaction entry under
		// StandardFolderService.IDENTITY_CHANGE_KEY maps sub folder references to
		// SubFolderIdentity objects.
		final WTKeyedMap maps = linkSize > 0 ? (WTKeyedMap) Transaction.getInContext(StandardFolderService.IDENTITY_CHANGE_KEY, false, false) : null;

		for (final Iterator folders = incomingMap.entrySet().iterator(); folders.hasNext();) {
			final WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) folders.next();
			final Persistable key = entry.getKeyAsPersistable();

			if (key instanceof Cabinet) {
				final Cabinet cabinet = (Cabinet) key;
				// updated_rep is the identity object from the event; its name and container are
				// compared with the cabinet's own values.
				final CabinetIdentity updated_rep = (CabinetIdentity) entry.getValue();
				final ObjectIdentifier cabinetOid = PersistenceHelper.getObjectIdentifier(cabinet);
				final ObjectReference oldContainerRef = cabinet.getContainerReference();
				final ObjectIdentifier oldContainerOid = (ObjectIdentifier) oldContainerRef.getKey();
				final ObjectReference newContainerRef = updated_rep.getContainerReference();
				final ObjectIdentifier newContainerOid = (ObjectIdentifier) newContainerRef.getKey();
				// A changed name or container moves the name key. The key built from updated_rep
				// is removed, and the key built from the cabinet's current name and container is
				// added with the cabinet oid. Example: identity name "A" and cabinet name "B" in
				// container C remove (C, A) and add (C, B).
				if (!cabinet.getName().equals(updated_rep.getName()) || !oldContainerOid.equals(newContainerOid)) {
					final NamesToFoldersKey oldName = new NamesToFoldersKey(newContainerOid, updated_rep.getName());
					if (namesToCabinetsRemoves == null) {
						namesToCabinetsRemoves = new HashSet(size);
					}
					namesToCabinetsRemoves.add(oldName);

					final NamesToFoldersKey newName = new NamesToFoldersKey(oldContainerOid, cabinet.getName());
					if (namesToCabinetsAdds == null) {
						namesToCabinetsAdds = new HashMap(size);
					}
					namesToCabinets.put(newName, marker);
					namesToCabinetsAdds.put(newName, cabinetOid);
				}

				// On a container change the cabinet leaves the line of newContainerOid (from
				// updated_rep) and joins the line of oldContainerOid (the cabinet's own
				// container).
				if (!oldContainerOid.equals(newContainerOid)) {
					Object line = containersToCabinetsAdds == null ? null : containersToCabinetsAdds.get(newContainerOid);
					if (line != null) {
						((Set) line).remove(cabinetOid);
						if (((Set) line).isEmpty()) {
							if (containersToCabinetsRemoves == null) {
								containersToCabinetsRemoves = new HashSet(size);
							}
							containersToCabinetsRemoves.add(newContainerOid);
						}
					} else if (containersToCabinetsRemoves == null || !containersToCabinetsRemoves.contains(newContainerOid)) {
						line = containersToCabinets.get(newContainerOid);
						containersToCabinets.put(newContainerOid, marker);
						if (line instanceof Set) {
							final Set clone = (Set) ((HashSet) line).clone();
							clone.remove(cabinetOid);
							if (clone.isEmpty()) {
								if (containersToCabinetsRemoves == null) {
									containersToCabinetsRemoves = new HashSet(size);
								}
								containersToCabinetsRemoves.add(newContainerOid);
							} else {
								if (containersToCabinetsAdds == null) {
									containersToCabinetsAdds = new HashMap(size);
								}
								containersToCabinetsAdds.put(newContainerOid, clone);
							}
						} else {
							if (containersToCabinetsRemoves == null) {
								containersToCabinetsRemoves = new HashSet(size);
							}
							containersToCabinetsRemoves.add(newContainerOid);
						}
					}

					// On the joining side, an add-set is patched, a removed line is skipped, a
					// cached set is cloned and extended, and an uncached line is dropped.
					Object line2 = containersToCabinetsAdds == null ? null : containersToCabinetsAdds.get(oldContainerOid);
					if (line2 != null) {
						((Set) line2).add(cabinetOid);
						continue;
					}

					if (containersToCabinetsRemoves != null && containersToCabinetsRemoves.contains(oldContainerOid)) {
						continue;
					}

					line2 = containersToCabinets.get(oldContainerOid);
					containersToCabinets.put(oldContainerOid, marker);
					if (line2 instanceof Set) {
						final Set clone = (Set) ((HashSet) line2).clone();
						clone.add(cabinetOid);
						if (containersToCabinetsAdds == null) {
							containersToCabinetsAdds = new HashMap(size);
						}
						containersToCabinetsAdds.put(oldContainerOid, clone);
						continue;
					}
					if (containersToCabinetsRemoves == null) {
						containersToCabinetsRemoves = new HashSet(size);
					}
					containersToCabinetsRemoves.add(oldContainerOid);
				}
			} else if (key instanceof SubFolderLink) {
				final SubFolderLink link = (SubFolderLink) key;
				final SubFolderLinkIdentity updated_rep = (SubFolderLinkIdentity) entry.getValue();
				// folderOid and subFolderName come from the event's identity object; real_ident is
				// the link's current identification object.
				final ObjectIdentifier folderOid = (ObjectIdentifier) updated_rep.getParentFolderReference().getKey();
				final String subFolderName = updated_rep.getSubFolderName();
				boolean changed = false;
				final SubFolderLinkIdentity real_ident = (SubFolderLinkIdentity) link.getIdentificationObject();
				ObjectIdentifier real_folderOid = folderOid;
				// A differing parent key marks the link changed and takes the current parent.
				if (!real_ident.getParentFolderReference().getKey().equals(folderOid)) {
					changed = true;
					real_folderOid = (ObjectIdentifier) real_ident.getParentFolderReference().getKey();
				}
				String real_subFolderName = subFolderName;
				// A differing sub folder name is taken from the transaction map, looked up by the
				// link's role B reference.
				if (maps != null) {
					final SubFolderIdentity sub_ident = (SubFolderIdentity) maps.get(link.getRoleBObjectRef());
					if (sub_ident != null && !sub_ident.getName().equals(subFolderName)) {
						real_subFolderName = sub_ident.getName();
						changed = true;
					}
				}
				// The key built from the event identity is removed, and the key built from the
				// current parent and name is added with the sub folder oid.
				if (changed) {
					final NamesToFoldersKey old ;
					old = new NamesToFoldersKey(folderOid, subFolderName);
					if (namesToSubFoldersRemoves == null) {
						namesToSubFoldersRemoves = new HashSet(linkSize);
					}
					namesToSubFoldersRemoves.add(old);

					final NamesToFoldersKey nw = new NamesToFoldersKey(real_folderOid, real_subFolderName);
					namesToSubFolders.put(nw, marker);
					if (namesToSubFoldersAdds == null) {
						namesToSubFoldersAdds = new HashMap(linkSize);
					}
					namesToSubFoldersAdds.put(nw,(ObjectIdentifier) link.getRoleBObjectId());
				}
			}
		}
		// Only removed keys are sent; added keys are installed locally and stay out of the
		// message. Nothing is sent when nothing was removed.
		FolderCacheMessage theMessage = null;

		if (namesToSubFoldersAdds != null) {
			namesToSubFolders.putAllLater(namesToSubFoldersAdds, marker);
		}
		if (namesToSubFoldersRemoves != null) {
			namesToSubFolders.removeAllLater(namesToSubFoldersRemoves);

			theMessage = new FolderCacheMessage();
			theMessage.namesToSubFoldersKeys = namesToSubFoldersRemoves;
		}

		if (namesToCabinetsAdds != null) {
			namesToCabinets.putAllLater(namesToCabinetsAdds, marker);
		}
		if (namesToCabinetsRemoves != null) {
			namesToCabinets.removeAllLater(namesToCabinetsRemoves);

			if (theMessage == null) {
				theMessage = new FolderCacheMessage();
			}
			theMessage.namesToCabinetsKeys = namesToCabinetsRemoves;
		}

		if (containersToCabinetsAdds != null) {
			containersToCabinets.putAllLater(containersToCabinetsAdds, marker);
		}
		if (containersToCabinetsRemoves != null) {
			containersToCabinets.removeAllLater(containersToCabinetsRemoves);

			if (theMessage == null) {
				theMessage = new FolderCacheMessage();
			}
			theMessage.containersToCabinetsKeys = containersToCabinetsRemoves;
		}

		if (theMessage != null) {
			sendMessage(theMessage);
		}
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "postChangeIdentities"); //$NON-NLS-1$
		}
	}

	/**
	 * Called when objects are moved from one folder to another.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>parentsToSubFolders
	 * <li>subFoldersToParents
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>parentsToSubFoldersKeys
	 * <li>subFoldersToParentsKeys
	 *
	 * @param removedMap
	 *            The map of source folders to the moved objects
	 * @param addedMap
	 *            The map of destination folders to the moved objects
	 */
	private void postChangeFolder(final WTKeyedMap removedMap, final WTKeyedMap addedMap) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "postChangeFolder", new Object[] { removedMap, addedMap }); //$NON-NLS-1$
		}
		final Object marker = new Object();

		Map parentsToSubFoldersAdds = null;
		Set parentsToSubFoldersRemoves = null;
		Map subFoldersToParentsAdds = null;
		// Number of source folders, used only for initial capacities.
		final int size = removedMap.size();

		for (final Iterator parents = removedMap.entrySet().iterator(); parents.hasNext();) {
			final WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) parents.next();
			final ObjectIdentifier parentOid = (ObjectIdentifier) entry.getKeyAsQueryKey();
			final WTCollection toRemove = (WTCollection) entry.getValue();

			// Only moved sub folders affect the cache
			if (!toRemove.containsInstance(SubFolder.class)) {
				continue;
			}

			// Each source folder's line is reserved with the marker. Map keys are unique, and the
			// adds are filled only in this loop, so no adds lookup is needed here.
			final Object line = parentsToSubFolders.get(parentOid);
			parentsToSubFolders.put(parentOid, marker);
			if (line instanceof Set) {
				final Set lineClone = (Set) ((HashSet) line).clone();
				// The moved sub folder keys are removed from a clone of the cached set. An emptied
				// line or an uncached line is dropped.
				for (final Iterator ofFolder = toRemove.subCollection(SubFolder.class).queryKeyIterator(); ofFolder.hasNext();) {
					final ObjectIdentifier rem = (ObjectIdentifier) ofFolder.next();
					lineClone.remove(rem);
				}
				if (lineClone.isEmpty()) {
					if (parentsToSubFoldersRemoves == null) {
						parentsToSubFoldersRemoves = new HashSet(size);
					}
					parentsToSubFoldersRemoves.add(parentOid);
				} else {
					if (parentsToSubFoldersAdds == null) {
						parentsToSubFoldersAdds = new HashMap(removedMap.size());
					}
					parentsToSubFoldersAdds.put(parentOid, lineClone);
				}
			} else {
				if (parentsToSubFoldersRemoves == null) {
					parentsToSubFoldersRemoves = new HashSet(size);
				}
				parentsToSubFoldersRemoves.add(parentOid);
			}
		}

		for (final Iterator parents = addedMap.entrySet().iterator(); parents.hasNext();) {
			final WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) parents.next();
			final ObjectIdentifier parentOid = (ObjectIdentifier) entry.getKeyAsQueryKey();
			final WTCollection toAdd = (WTCollection) entry.getValue();

			if (!toAdd.containsInstance(SubFolder.class)) {
				continue;
			}

			// A destination that was also a source reuses its add-set from the first loop. A
			// destination in the removes stays dropped, but its moved children still get new
			// parent lines.
			Set updatedChildren = parentsToSubFoldersAdds == null ? null : (Set) parentsToSubFoldersAdds.get(parentOid);
			if (updatedChildren == null) {
				if (parentsToSubFoldersRemoves == null || !parentsToSubFoldersRemoves.contains(parentOid)) {
					final Object line = parentsToSubFolders.get(parentOid);
					parentsToSubFolders.put(parentOid, marker);
					if (line instanceof Set) {
						updatedChildren = (Set) ((HashSet) line).clone();
						if (parentsToSubFoldersAdds == null) {
							parentsToSubFoldersAdds = new HashMap(size);
						}
						parentsToSubFoldersAdds.put(parentOid, updatedChildren);
					} else {
						if (parentsToSubFoldersRemoves == null) {
							parentsToSubFoldersRemoves = new HashSet(size);
						}
						parentsToSubFoldersRemoves.add(parentOid);
					}
				}
			}
			// Each moved sub folder's parent line points at the destination. Example: moving S
			// from P1 {S, T} to P2 {U} gives P1 {T}, P2 {U, S} and S mapped to P2.
			if (subFoldersToParentsAdds == null) {
				subFoldersToParentsAdds = new HashMap(size);
			}
			for (final Iterator ofFolder = toAdd.subCollection(SubFolder.class).queryKeyIterator(); ofFolder.hasNext();) {
				final Object next = ofFolder.next();
				subFoldersToParents.put(next, marker);
				subFoldersToParentsAdds.put(next, parentOid);
				if (updatedChildren != null) {
					updatedChildren.add(next);
				}
			}
		}

		// The message is always sent, with parent-line and child-line keys; namesToSubFolders is
		// not touched by a move.
		final FolderCacheMessage theMessage = new FolderCacheMessage();

		if (parentsToSubFoldersAdds != null) {
			parentsToSubFolders.putAllLater(parentsToSubFoldersAdds, marker);
			theMessage.parentsToSubFoldersKeys = new ArrayList(parentsToSubFoldersAdds.keySet());
		}
		if (parentsToSubFoldersRemoves != null) {
			parentsToSubFolders.removeAllLater(parentsToSubFoldersRemoves);

			if (theMessage.parentsToSubFoldersKeys == null) {
				theMessage.parentsToSubFoldersKeys = parentsToSubFoldersRemoves;
			} else {
				theMessage.parentsToSubFoldersKeys.addAll(parentsToSubFoldersRemoves);
			}
		}

		if (subFoldersToParentsAdds != null) {
			subFoldersToParents.putAllLater(subFoldersToParentsAdds, marker);
			theMessage.subFoldersToParentsKeys = new HashSet(subFoldersToParentsAdds.keySet());
		}

		sendMessage(theMessage);
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "postChangeFolder"); //$NON-NLS-1$
		}
	}

	/**
	 * Called on cabinet ownership changes. We put the new key into the map with
	 * a placeholder, and delete the old key out.
	 * <p>
	 * Modifies the following DirtyMaps:
	 * <li>usersToCabinets (destroy old owner key)
	 * <p>
	 * Sends a FolderCacheMessage with the following fields set:
	 * <li>usersToCabinetsKeys (both old and new owner keys)
	 *
	 * @param cabinets
	 *            The set of cabinets being moved to a new owner
	 * @param newOwnership
	 *            The new ownership object
	 */
	private void postChangeOwnership(final WTCollection cabinets, final Ownership newOwnership) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.enter(CLASSNAME, "postChangeOwnership", new Object[] { cabinets, newOwnership }); //$NON-NLS-1$
		}

		Object marker = null;
		Map usersToCabinetsAdds = null;
		Set usersToCabinetsRemoves = null;
		// Capacity comes from the cabinet sub collection, and the iterator below also visits only
		// cabinets.
		final int size = cabinets.subCollection(Cabinet.class).size();

		final Iterator iter = cabinets.persistableIterator(Cabinet.class, true);
		while (iter.hasNext()) {
			final Cabinet cabinet = (Cabinet) iter.next();
			if (!cabinet.isPersonalCabinet()) {
				// Only personal cabinet ownership matters to us
				continue;
			}

			// The owner read from the cabinet loses its line, and the owner from the Ownership
			// argument gets the cabinet oid.
			final WTPrincipalReference old_owner = OwnershipHelper.getOwnerReference(cabinet);
			if (old_owner != null) {
				final ObjectIdentifier oldOwnerId = (ObjectIdentifier) old_owner.getKey();
				if (usersToCabinetsRemoves == null) {
					usersToCabinetsRemoves = new HashSet(size);
				}
				usersToCabinetsRemoves.add(oldOwnerId);
			}

			// Next set the new owner in the map, so it is also sent in the
			// FolderCacheMessage.
			final WTPrincipalReference new_owner = newOwnership.getOwner();
			// The marker is created once, together with the adds map, and is shared by every new
			// owner line.
			if (new_owner != null) {
				if (usersToCabinetsAdds == null) {
					usersToCabinetsAdds = new HashMap(size);
					marker = new Object();
				}
				final ObjectIdentifier newOwnerId = (ObjectIdentifier) new_owner.getKey();
				usersToCabinets.put(newOwnerId, marker);
				usersToCabinetsAdds.put(newOwnerId, PersistenceHelper.getObjectIdentifier(cabinet));
			}
		}

		FolderCacheMessage theMessage = null;

		// Both new and old owner keys go out, so peers drop both lines.
		if (usersToCabinetsAdds != null) {
			usersToCabinets.putAllLater(usersToCabinetsAdds, marker);
			theMessage = new FolderCacheMessage();
			theMessage.usersToCabinetsKeys = new ArrayList(usersToCabinetsAdds.keySet());
		}

		// If the cabinet's owner equals the new owner, its key is in both collections, and
		// removeAllLater runs after putAllLater.
		if (usersToCabinetsRemoves != null) {
			usersToCabinets.removeAllLater(usersToCabinetsRemoves);
			if (theMessage == null) {
				theMessage = new FolderCacheMessage();
			}
			if (theMessage.usersToCabinetsKeys == null) {
				theMessage.usersToCabinetsKeys = usersToCabinetsRemoves;
			} else {
				theMessage.usersToCabinetsKeys.addAll(usersToCabinetsRemoves);
			}
		}
		if (theMessage != null) {
			sendMessage(theMessage);
		}
		if (DEBUG && DebugProperties.isTrace(this)) {
			LOG.exit(CLASSNAME, "postChangeOwnership"); //$NON-NLS-1$
		}
	}

	/**
	 * This method clones a given folder.
	 *
	 * @param source
	 *            The folder to clone
	 * @return A clone of the given folder
	 */
	static Folder clone(final Folder source) {
		// Static, so static code such as addCabinetToResultBuffer and WindchillPDMCabinets.addAll
		// can clone without the cache instance.
		return (Folder) new PersistenceCloner(source).getClone();
	}

	/**
	 * Separate messenger for the in-memory cabinet store, apart from the folder cache messenger.
	 */
	public static final class WindchillPDMMessenger extends Messenger {

		public WindchillPDMMessenger() throws RemoteException {
			super();
		}
	}

	/**
	 * Oid sets to add to or remove from each store. Receivers load added cabinets themselves, so
	 * only keys travel.
	 */
	static final class WindchillPDMMessage implements Serializable {

		Set sharedOidsToAdd;
		Set sharedOidsToRemove;
		Set personalOidsToAdd;
		Set personalOidsToRemove;

	}

	/**
	 * Holds whole Cabinet objects by oid, or markers while an update is pending.
	 * inflateFromReferenceCache and getContainerToCabinetMap read it before using the database.
	 * Local changes are broadcast through DirtyMap listeners, and peers load the announced
	 * cabinets from their own database.
	 */
	static final class WindchillPDMCabinets {

		/**
		 * The shared store holds classic container cabinets plus the exchange default and system
		 * cabinets. The personal store holds exchange personal cabinets and exists only for the
		 * "all" setting.
		 */
		final DirtyMap oidsToSharedCabinets;
		final DirtyMap oidsToPersonalCabinets;
		final WindchillPDMMessenger messenger;
		/**
		 * Taken by receiveReset, insertOrUpdateCabinets, removeCabinets and both get methods;
		 * receiveMessage does not take it.
		 */
		final Object resetSynchronizationObject = new Object();

		/**
		 * Creates the stores, the messenger, the listeners that broadcast store changes and the
		 * event listeners, then loads the cabinets. If no classic container exists yet, loading
		 * waits for a classic container's POST_CREATE event.
		 */
		WindchillPDMCabinets() {
			// Backed by synchronizedMap, since message, event and lookup threads all reach it.
			oidsToSharedCabinets = new DirtyMap(Collections.synchronizedMap(new HashMap()));
			if (WINDCHILL_PDM_CABINETS_TO_CACHE == WINDCHILL_PDM_ALL_CABINETS) {
				oidsToPersonalCabinets = new DirtyMap(Collections.synchronizedMap(new HashMap()));
			} else {
				oidsToPersonalCabinets = null;
			}
			try {
				messenger = new WindchillPDMMessenger();
			} catch (RemoteException nested) {
				throw new WTRuntimeException(nested);
			}
			messenger.addReceiver(new Messenger.MessageReceiver() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.cache.Messenger.MessageReceiver#receiveMessage(java.lang
				 * .Object)
				 */
				@Override
				public void receiveMessage(final Object message) {
					// We can just inflate all the new caches into 1 list and batch the inflate
					int inflateSize = 0;
					WTList inflate = null;
					final WindchillPDMMessage command = (WindchillPDMMessage) message;
					if (command.sharedOidsToAdd != null) {
						inflateSize = command.sharedOidsToAdd.size();
						// Shared oids go first, so after inflation the first inflateSize entries
						// are shared cabinets and the rest are personal. Example: 2 shared and 3
						// personal give a list of 5; indices 0 to 1 go to the shared store and 2
						// to 4 to the personal store.
						inflate = new WTArrayList(inflateSize + (command.personalOidsToAdd == null ? 0 : command.personalOidsToAdd.size()));
						inflate.addAll(command.sharedOidsToAdd);
					}
					if (command.personalOidsToAdd != null) {
						if (inflate == null) {
							inflate = new WTArrayList(command.personalOidsToAdd);
						} else {
							inflate.addAll(command.personalOidsToAdd);
						}
					}
					if (inflate != null) {
						// The delivering thread may have no MethodContext, so one is created when
						// missing and unregistered in finally.
						MethodContext mc = MethodContext.getContext(Thread.currentThread());
						final boolean isNewMC = mc == null;
						if (isNewMC) {
							mc = new MethodContext(null, null);
						}
						try {
							final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
							try {
								inflate.inflate();
								if (inflateSize > 0) {
									final Map toCache = new HashMap(inflateSize);
									// Stops at inflateSize, leaving the personal entries to the
									// next loop.
									for (final ListIterator li = inflate.persistableListIterator(); li.nextIndex() < inflateSize;) {
										final Cabinet cabinet = (Cabinet) li.next();
										toCache.put(PersistenceHelper.getObjectIdentifier(cabinet), cabinet);
									}
									oidsToSharedCabinets.putAll(toCache);
								}
								if (inflateSize < inflate.size()) {
									final Map toCache = new HashMap(inflate.size() - inflateSize);
									for (final Iterator iter = inflate.persistableListIterator(inflateSize); iter.hasNext();) {
										final Cabinet cabinet = (Cabinet) iter.next();
										toCache.put(PersistenceHelper.getObjectIdentifier(cabinet), cabinet);
									}
									oidsToPersonalCabinets.putAll(toCache);
								}
							} catch (WTException nested) {
								throw new WTRuntimeException(nested);
							} finally {
								SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
							}
						} finally {
							if (isNewMC) {
								mc.unregister();
							}
						}
					}
					if (command.sharedOidsToRemove != null) {
						oidsToSharedCabinets.removeAll(command.sharedOidsToRemove);
					}
					if (command.personalOidsToRemove != null) {
						oidsToPersonalCabinets.removeAll(command.personalOidsToRemove);
					}
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.cache.Messenger.MessageReceiver#receiveReset()
				 */
				@Override
				public void receiveReset() {
					// Clears both stores and reloads them from the database while holding the
					// lock, so readers never see a half-reloaded store.
					synchronized (resetSynchronizationObject) {
						oidsToSharedCabinets.clear();
						if (oidsToPersonalCabinets != null) {
							oidsToPersonalCabinets.clear();
						}
						MethodContext mc = MethodContext.getContext(Thread.currentThread());
						final boolean isNewMC = mc == null;
						if (isNewMC) {
							mc = new MethodContext(null, null);
						}
						try {
							initializeCaches();
						} catch (ClassicContainerNotFoundException ignore) {
							// no classic container exists
						} catch (WTException driedReset) {
							throw new RuntimeException("Unable to re-initialize cache on reset.", driedReset); //$NON-NLS-1$
						} finally {
							if (isNewMC) {
								mc.unregister();
							}
						}
					}
				}

			});

			// Local store changes become messages, with added keys and removed keys sent as
			// separate WindchillPDMMessage objects.
			oidsToSharedCabinets.addListener(new DirtyMap.DirtyMapListenerAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.cache.DirtyMap.DirtyMapListenerAdapter#mappingsAdded(
				 * java.util.Map, java.lang.Object)
				 */
				@Override
				public void mappingsAdded(final Map additions, final Object localMark) {
					final WindchillPDMMessage message = new WindchillPDMMessage();
					message.sharedOidsToAdd = new HashSet(additions.keySet());
					messenger.sendMessage(message);
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.cache.DirtyMap.DirtyMapListenerAdapter#mappingsRemoved(
				 * java.util.Collection)
				 */
				@Override
				public void mappingsRemoved(final Collection removals) {
					final WindchillPDMMessage message = new WindchillPDMMessage();
					message.sharedOidsToRemove = new HashSet(removals);
					messenger.sendMessage(message);
				}
			});
			if (oidsToPersonalCabinets != null) {
				oidsToPersonalCabinets.addListener(new DirtyMap.DirtyMapListenerAdapter() {

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * wt.cache.DirtyMap.DirtyMapListenerAdapter#mappingsAdded(
					 * java.util.Map, java.lang.Object)
					 */
					@Override
					public void mappingsAdded(final Map additions, final Object localMark) {
						final WindchillPDMMessage message = new WindchillPDMMessage();
						message.personalOidsToAdd = new HashSet(additions.keySet());
						messenger.sendMessage(message);
					}

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * wt.cache.DirtyMap.DirtyMapListenerAdapter#mappingsRemoved
					 * (java.util.Collection)
					 */
					@Override
					public void mappingsRemoved(final Collection removals) {
						final WindchillPDMMessage message = new WindchillPDMMessage();
						message.personalOidsToRemove = new HashSet(removals);
						messenger.sendMessage(message);
					}
				});
			}

			// Insert, update and owner change all reload the affected cabinets into the store.
			// Each handler turns access enforcement off and restores it in finally.
			ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
				 * (java.lang.Object)
				 */
				@Override
				public void notifyVetoableMultiObjectEvent(final Object genericEvent) throws WTException {
					final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
						final WTCollection collection = (WTCollection) event.getEventTarget();

						if (collection.containsInstance(Cabinet.class)) {
							insertOrUpdateCabinets(collection.subCollection(Cabinet.class));
						}
					} finally {
						SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("INSERT")); //$NON-NLS-1$
			ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
				 * (java.lang.Object)
				 */
				@Override
				public void notifyVetoableMultiObjectEvent(final Object genericEvent) throws WTException {
					final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
						final WTCollection collection = (WTCollection) event.getEventTarget();

						if (collection.containsInstance(Cabinet.class)) {
							insertOrUpdateCabinets(collection.subCollection(Cabinet.class));
						}
					} finally {
						SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("UPDATE")); //$NON-NLS-1$
			ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
				 * (java.lang.Object)
				 */
				@Override
				public void notifyVetoableMultiObjectEvent(final Object genericEvent) throws WTException {
					final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						final OwnershipServiceEvent event = (OwnershipServiceEvent) genericEvent;
						final WTCollection collection = (WTCollection) event.getEventTarget();
						if (collection.containsInstance(Cabinet.class)) {
							insertOrUpdateCabinets(collection.subCollection(Cabinet.class));
						}
					} finally {
						SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
					}
				}
			}, OwnershipServiceEvent.generateEventKey("POST_CHANGEOWNER")); //$NON-NLS-1$
			ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * wt.events.KeyedEventListenerAdapter#notifyVetoableMultiObjectEvent
				 * (java.lang.Object)
				 */
				@Override
				public void notifyVetoableMultiObjectEvent(final Object genericEvent) throws WTException {
					final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						final PersistenceManagerEvent event = (PersistenceManagerEvent) genericEvent;
						final WTCollection collection = (WTCollection) event.getEventTarget();

						if (collection.containsInstance(Cabinet.class)) {
							// Calls the nested class's removeCabinets. The outer REMOVE listener
							// runs separately for the name, owner and container maps.
							removeCabinets(collection.subCollection(Cabinet.class));
						}
					} finally {
						SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("REMOVE")); //$NON-NLS-1$
			// A ClassicContainerNotFoundException at start-up defers loading to the POST_CREATE
			// event of a classic container; any other failure makes construction fail.
			try {
				initializeCaches();
			} catch (ClassicContainerNotFoundException maybe) {
				ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * wt.events.KeyedEventListenerAdapter#notifyVetoableEvent
					 * (java.lang.Object)
					 */
					@Override
					public void notifyVetoableEvent(final Object genericEvent) throws WTException {
						final WTContainerServiceEvent event = (WTContainerServiceEvent) genericEvent;
						if (WTContainerHelper.isClassicContainer((WTContainer) event.getTarget())) {
							try {
								initializeCaches();
							} catch (WTException driedReset) {
								throw new WTRuntimeException(driedReset, "Unable to initialize cabinet cache for Windchill PDM container"); //$NON-NLS-1$
							}
						}
					}
				}, WTContainerServiceEvent.generateEventKey("POST_CREATE")); //$NON-NLS-1$
			} catch (WTException driedReset) {
				throw new WTRuntimeException(driedReset, "Unable to initialize cabinet cache for Windchill PDM container"); //$NON-NLS-1$
			}

		}

		/**
		 * Runs in its own transaction with a locking query. trx is set to null after commit, so
		 * the finally block rolls back only when something failed.
		 */
		void initializeCaches() throws WTException {
			Transaction trx = null;
			try {
				trx = new Transaction();
				trx.start();

				final QuerySpec qs = new QuerySpec(Cabinet.class);
				qs.setLock(true);

				// Cabinets in the classic container, then either AND not personal for the shared
				// setting, or OR personal cabinets in the exchange container for the "all"
				// setting.
				qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getClassicRef()), new int[] { 0 });
				if (oidsToPersonalCabinets == null) {
					qs.appendAnd();
					qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] { 0 }); //$NON-NLS-1$
				} else {
					qs.appendOr();
					qs.appendOpenParen();
					qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getExchangeRef()), new int[] { 0 });
					qs.appendAnd();
					qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] { 0 }); //$NON-NLS-1$
					qs.appendCloseParen();
				}

				final Enumeration cabinets = PersistenceServerHelper.manager.query(qs);
				while (cabinets.hasMoreElements()) {
					final Cabinet cabinet = (Cabinet) cabinets.nextElement();
					final ObjectIdentifier cabinetId = PersistenceHelper.getObjectIdentifier(cabinet);
					// Personal cabinets go to the personal store. With the shared setting the
					// query returns none, so the null personal store is never reached here.
					if (cabinet.isPersonalCabinet()) {
						oidsToPersonalCabinets.put(cabinetId, cabinet);
					} else {
						oidsToSharedCabinets.put(cabinetId, cabinet);
					}
				}
				// The exchange container's default and system cabinets always go to the shared
				// store, read with access enforcement off.
				final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					final WTContainer vault = WTContainerHelper.service.getExchangeContainer();

					Cabinet cabinet = vault.getDefaultCabinet();
					ObjectIdentifier cabinetId = PersistenceHelper.getObjectIdentifier(cabinet);
					oidsToSharedCabinets.put(cabinetId, cabinet);

					cabinet = vault.getSystemCabinet();
					cabinetId = PersistenceHelper.getObjectIdentifier(cabinet);
					oidsToSharedCabinets.put(cabinetId, cabinet);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
				}

				trx.commit();
				trx = null;
			} finally {
				if (trx != null) {
					trx.rollback();
				}
			}
		}

		void insertOrUpdateCabinets(final WTCollection cabinets) throws WTException {
			// Each affected cabinet gets a marker now and its object through putAllLater with the
			// same marker. get and addAll skip markers, so a pending cabinet reads as absent.
			synchronized (resetSynchronizationObject) {
				final Object marker = new Object();
				Map sharedOidsToCabinetsAdds = null;
				Map personalOidsToCabinetsAdds = null;
				final Iterator it = cabinets.persistableIterator();
				while (it.hasNext()) {
					final Cabinet cabinet = (Cabinet) it.next();
					final int cacheType = getCacheType(cabinet);
					switch (cacheType) {
					case WINDCHILL_PDM_NO_CABINETS:
						continue;
					case WINDCHILL_PDM_SHARED_CABINETS: {
						final ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cabinet);
						if (sharedOidsToCabinetsAdds == null) {
							sharedOidsToCabinetsAdds = new HashMap();
						}
						sharedOidsToCabinetsAdds.put(key, cabinet);
						oidsToSharedCabinets.put(key, marker);
						break;
					}
					case WINDCHILL_PDM_ALL_CABINETS: {
						final ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cabinet);
						if (personalOidsToCabinetsAdds == null) {
							personalOidsToCabinetsAdds = new HashMap();
						}
						personalOidsToCabinetsAdds.put(key, cabinet);
						oidsToPersonalCabinets.put(key, marker);
						break;
					}
					default:
						throw new IllegalArgumentException("Unexpected cache type: " + cacheType); //$NON-NLS-1$
					}
				}
				if (sharedOidsToCabinetsAdds != null) {
					oidsToSharedCabinets.putAllLater(sharedOidsToCabinetsAdds, marker);
				}
				if (personalOidsToCabinetsAdds != null) {
					oidsToPersonalCabinets.putAllLater(personalOidsToCabinetsAdds, marker);
				}
			}
		}

		/**
		 * Classifies each cabinet as insertOrUpdateCabinets does and drops the matching keys with
		 * removeAllLater; cabinets of no cached type are ignored.
		 */
		void removeCabinets(final WTCollection cabinets) throws WTException {
			synchronized (resetSynchronizationObject) {
				Set sharedOidsToCabinetsRemoves = null;
				Set personalOidsToCabinetsRemoves = null;
				final Iterator it = cabinets.persistableIterator();
				while (it.hasNext()) {
					final Cabinet cabinet = (Cabinet) it.next();
					final int cacheType = getCacheType(cabinet);
					switch (cacheType) {
					case WINDCHILL_PDM_NO_CABINETS:
						continue;
					case WINDCHILL_PDM_SHARED_CABINETS: {
						final ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cabinet);
						if (sharedOidsToCabinetsRemoves == null) {
							sharedOidsToCabinetsRemoves = new HashSet();
						}
						sharedOidsToCabinetsRemoves.add(key);
						break;
					}
					case WINDCHILL_PDM_ALL_CABINETS: {
						final ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cabinet);
						if (personalOidsToCabinetsRemoves == null) {
							personalOidsToCabinetsRemoves = new HashSet();
						}
						personalOidsToCabinetsRemoves.add(key);
						break;
					}
					default:
						throw new IllegalArgumentException("Unexpected cache type: " + cacheType); //$NON-NLS-1$
					}
				}
				if (sharedOidsToCabinetsRemoves != null) {
					oidsToSharedCabinets.removeAllLater(sharedOidsToCabinetsRemoves);
				}
				if (personalOidsToCabinetsRemoves != null) {
					oidsToPersonalCabinets.removeAllLater(personalOidsToCabinetsRemoves);
				}
			}
		}

		/**
		 * A classic container cabinet is shared. An exchange personal cabinet is personal only
		 * when the personal store exists, and the exchange default or system cabinet is shared.
		 * Everything else is not cached, including exchange personal cabinets under the shared
		 * setting.
		 */
		int getCacheType(final Cabinet cabinet) throws WTException {
			final WTContainerRef cabinetContainer = cabinet.getContainerReference();
			if (WTContainerHelper.isClassicRef(cabinetContainer)) {
				return WINDCHILL_PDM_SHARED_CABINETS;
			} else if (WTContainerHelper.isExchangeRef(cabinetContainer)) {
				if (oidsToPersonalCabinets != null && cabinet.isPersonalCabinet()) {
					return WINDCHILL_PDM_ALL_CABINETS;
				}
				final WTContainer exchangeContainer = WTContainerHelper.service.getExchangeContainer();
				if (cabinet.equals(exchangeContainer.getDefaultCabinet()) || cabinet.equals(exchangeContainer.getSystemCabinet())) {
					return WINDCHILL_PDM_SHARED_CABINETS;
				}
			}
			return WINDCHILL_PDM_NO_CABINETS;
		}

		/**
		 * Three cases: shared cabinets only; shared plus personal from memory; or, when personal
		 * cabinets are not kept, shared plus a query for exchange personal cabinets, whose results
		 * are added as loaded without cloning.
		 */
		WTSet get(final boolean excludePersonalCabinets, final boolean inflateReadOnly) throws WTException {
			synchronized (resetSynchronizationObject) {
				WTHashSet results;
				if (excludePersonalCabinets) {
					results = new WTHashSet(WTHashSet.getInitialCapacity(oidsToSharedCabinets.size()));
					addAll(results, oidsToSharedCabinets.values(), inflateReadOnly);
				} else if (oidsToPersonalCabinets != null) {
					results = new WTHashSet(WTHashSet.getInitialCapacity(oidsToSharedCabinets.size() + oidsToPersonalCabinets.size()));
					addAll(results, oidsToSharedCabinets.values(), inflateReadOnly);
					addAll(results, oidsToPersonalCabinets.values(), inflateReadOnly);
				} else {
					results = new WTHashSet(WTHashSet.getInitialCapacity(oidsToSharedCabinets.size()));
					addAll(results, oidsToSharedCabinets.values(), inflateReadOnly);
					final QuerySpec qs = new QuerySpec(Cabinet.class);
					qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getExchangeRef()), new int[] { 0 });
					qs.appendAnd();
					qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] { 0 }); //$NON-NLS-1$
					PersistenceServerHelper.manager.query(qs, results);
				}
				return results;
			}
		}

		/**
		 * Marker values read as null, so a cabinet in mid-update is loaded the normal way by the
		 * caller.
		 */
		Cabinet get(final ObjectIdentifier cabinetOid) throws WTException {
			synchronized (resetSynchronizationObject) {
				Object result = oidsToSharedCabinets.get(cabinetOid);
				if (result == null && oidsToPersonalCabinets != null) {
					result = oidsToPersonalCabinets.get(cabinetOid);
				}
				return result instanceof Cabinet ? (Cabinet) result : null;
			}
		}

		/**
		 * Values that are not Cabinet objects are markers from insertOrUpdateCabinets and are
		 * skipped in both branches.
		 */
		void addAll(final WTSet results, final Collection cabinets, final boolean inflateReadOnly) {
			if (inflateReadOnly) {
				// read-only: add the cached cabinets themselves
				for (final Iterator i = cabinets.iterator(); i.hasNext();) {
					final Object candidate = i.next();
					if (candidate instanceof Cabinet) {
						results.add(candidate);
					}
				}
			} else {
				// otherwise add clones of the cached cabinets
				for (final Iterator i = cabinets.iterator(); i.hasNext();) {
					final Object candidate = i.next();
					if (candidate instanceof Cabinet) {
						results.add(DefaultFolderCache.clone((Cabinet) candidate));
					}
				}
			}
		}

	}

}
