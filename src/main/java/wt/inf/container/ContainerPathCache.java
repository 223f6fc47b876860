/*
 * Keeps a bounded map from container path strings to container object identifiers, so a path can
 * be resolved without querying the database each time. getByPath reads the map and, on a miss,
 * builds a join query from the parsed path and records the identifier it finds. Listeners
 * registered at construction drop or add entries when containers are created, removed, marked for
 * delete, renamed or moved. Single-key removals reported by the DirtyMap go through the messenger,
 * whose receiver deletes that key or clears the map on reset.
 */
package wt.inf.container;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.cache.DirtyMap;
import wt.cache.Messenger;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.delete.DeleteManagerEvent;
import wt.jmx.core.MBeanUtilities;
import wt.method.MethodServerException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * A cache from container path to a container.
 *
 * The only singleton instance is held by the nested Singleton class.
 *
 */
final class ContainerPathCache {

	private static final String CLASSNAME = ContainerPathCache.class.getName();

	private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
	private static final DebugWriter LOG = (DEBUG ? DebugProperties.getWriter(CLASSNAME) : null);

	private static final String RESOURCE = "wt.inf.container.containerResource";
	private static final String EXCHANGE = "/";

	/**
	 * Holder idiom: the class loader initialises Singleton, and so builds the cache and registers
	 * its listeners, only when getInstance first reads instance, and only once.
	 */
	private static final class Singleton {
		private static final ContainerPathCache instance = new ContainerPathCache();
	}

	static ContainerPathCache getInstance() {
		return Singleton.instance;
	}

	/**
	 * Maximum number of cached paths, read once at class load from
	 * wt.inf.container.PathToContainerCache; if the properties cannot be read, the stack trace is
	 * printed and 200 is kept.
	 */
	private static final int PathToContainerCache;
	static {
		int n = 200;
		try {
			n = WTProperties.getLocalProperties().getProperty("wt.inf.container.PathToContainerCache", 200);
		} catch (IOException x) {
			x.printStackTrace();
		}
		PathToContainerCache = n;
	}

	/**
	 * Bridges DirtyMap callbacks to the messenger. Only single-key removals are forwarded with
	 * sendMessage; additions are only logged, and the bulk callbacks do nothing.
	 */
	public static final class PathToContainerMessenger extends Messenger implements DirtyMap.DirtyMapListener {
		public PathToContainerMessenger() throws RemoteException {
		}

		/**
		 * Called by DirtyMap when the cache is updated. Only logs the new mapping.
		 */
		public void mappingAdded(Object key, Object path, Object container) {
			if (DEBUG && DebugProperties.isReport(this))
				LOG.report(CLASSNAME + " --> mappingAdded(\"" + key + "\", \"" + path + "\", \"" + container + "\")");
		}

		public void mappingRemoved(Object info) {
			if (DEBUG && DebugProperties.isReport(this))
				LOG.report(CLASSNAME + " --> mappingRemoved(\"" + info + "\"");
			sendMessage(info);
		}

		public void mappingsAdded(Map map, Object info) {
		}

		public void mappingsRemoved(Collection info) {
		}
	}

	/**
	 * A value is either an ObjectIdentifier for a resolved path or the path string itself, put in
	 * as a placeholder while a lookup or creation is under way. Only the former counts as a hit.
	 */
	DirtyMap pathToContainer = new DirtyMap(createCache("pathToContainer", PathToContainerCache));
	PathToContainerMessenger messenger;

	private ContainerPathCache() {
		try {
			messenger = new PathToContainerMessenger();
		} catch (RemoteException x) {
			throw new MethodServerException("Unable to create remote cache", x);
		}

		// Field initialisers run before the constructor body, so the map already exists here.
		// Removals leave through the messenger, and the receiver below applies incoming messages
		// to this same map.
		pathToContainer.addListener(messenger);
		messenger.addReceiver(new Messenger.MessageReceiver() {
			public void receiveMessage(Object message) {
				if (DEBUG && DebugProperties.isReport(this))
					LOG.report(CLASSNAME + " --> receiveMessage(" + message + ")");
				pathToContainer.remove(message);
			}

			public void receiveReset() {
				if (DEBUG && DebugProperties.isReport(this))
					LOG.report(CLASSNAME + " --> receiveReset()");
				pathToContainer.clear();
			}
		});

		addListeners();
	}

	private static Map createCache(String cacheType, int size) {
		String cacheName = CLASSNAME + '.' + cacheType;

		return CacheFactory.createCacheMap(
				CacheFactory.newCacheFactory(MBeanUtilities.getProperties(),
						"wt.cache.ContainerPathCache.cacheFactory", cacheName, "ContainerPathCache." + cacheType,
						AbstractCacheMonitor.MonitorType.GENERIC),
				size, CacheFactory.getGenericManagedCacheCallable(cacheName, size));
	}

	/**
	 * A missing entry and a placeholder string are both misses and fall through to the database.
	 */
	public WTContainerRef getByPath(String path) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this))
			LOG.enter(CLASSNAME, "getByPath", new Object[] { path });

		Object value = pathToContainer.get(path);
		WTContainerRef result;

		if (value instanceof ObjectIdentifier) {
			result = WTContainerRef.newWTContainerRef((ObjectIdentifier) value);

		} else {
			if (DEBUG && DebugProperties.isReport(this))
				LOG.report("Did not find mapping for path in cache: " + path);
			{
				// On success, or on ContainerPathException (no match or several matches), the
				// transaction is committed and t cleared, so the finally block does nothing; any
				// other failure leaves t set and is rolled back.
				Transaction t = null;
				try {
					t = new Transaction();
					t.start();
					// Put the path in the cache (without a container as a cache entry)
					// while it is looked up in the DB.
					pathToContainer.put(path, path);
					result = getByPathFromDB(path);
					// Add the mapping for the path to the container.
					if (result != null) {
						if (DEBUG && DebugProperties.isReport(this))
							LOG.report("Adding mapping for path to cache. Path: \"" + path + "\" Container: \""
									+ log(result) + "\"");
						pathToContainer.putLater(path, getId(result), path);
					}
					t.commit();
					t = null;
				} catch (ContainerPathException x) {
					if (t != null) {
						t.commit();
						t = null;
					}
					throw x;
				} finally {
					if (t != null)
						t.rollback();
				}
			}
		}

		if (DEBUG && DebugProperties.isTrace(this))
			LOG.exit(CLASSNAME, "getByPath", result);

		return result;
	}

	/**
	 * The empty path resolves to the classic container, or to the exchange when none exists, and
	 * "/" to the exchange, without querying.
	 */
	private WTContainerRef getByPathFromDB(String path) throws WTException {
		if (DEBUG && DebugProperties.isTrace(this))
			LOG.enter(CLASSNAME, "getByPathFromDB", new Object[] { path });

		if ("".equals(path)) {
			try {
				return WTContainerHelper.getClassicRef();
			} catch (ClassicContainerNotFoundException x) {
				return WTContainerHelper.getExchangeRef();
			}
		}
		if (path.equals(EXCHANGE))
			return WTContainerHelper.getExchangeRef();

		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);

		// Tokens come in pairs of class name and container name. For /p.Org=Sales/p.Lib=Parts,
		// p.Org gets index 0 and name Sales and must sit directly in the exchange; p.Lib gets
		// index 1 and name Parts, and its container id must equal the id of index 0.
		int prevClassIndex = -1;
		Iterator i = ContainerPathHelper.parse(path);
		while (i.hasNext()) {
			String className = (String) i.next();
			Class clazz;
			try {
				clazz = Class.forName(className);
			} catch (Exception x) {
				throw new WTContainerException(x, RESOURCE, containerResource.CANT_FIND_CONTAINER_CLASS_IN_PATH, new Object[] { className, path });
			}

			boolean descendents = false;

			int classIndex = spec.appendClassList(clazz, descendents);

			// A class name with no container name after it cannot be resolved.
			if (!i.hasNext()) {
				throw new WTContainerException(RESOURCE, containerResource.CANT_PARSE_PATH, new Object[] { path });
			}

			// Where name
			String name = (String) i.next();
			spec.appendWhere(new SearchCondition(WTContainer.class, "containerInfo.name", SearchCondition.EQUAL, name),
					new int[] { classIndex });
			spec.appendAnd();

			// Where prevContainerId = thisId

			if (prevClassIndex < 0) {
				// The first container in the path can only be the exchange
				spec.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getExchangeRef()),
						new int[] { classIndex });
			} else {
				// Aliases for "prevContainerId" and "thisId"
				ClassAttribute prevContainerId = new ClassAttribute(WTContainer.class, WTContained.CONTAINER_ID);
				ClassAttribute thisId = new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id");

				spec.appendWhere(new SearchCondition(prevContainerId, SearchCondition.EQUAL, thisId),
						new int[] { classIndex, prevClassIndex });
			}

			if (!i.hasNext()) {
				// Last. Select type and id.
				spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", classIndex, false);
				spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIndex, false);
				// Breaking here skips the trailing appendAnd, so the where clause never ends in
				// AND. Only the last class's class name and id are selected.
				break;
			} else {
				// Not last. Select id.
				spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIndex, true);
				prevClassIndex = classIndex;
			}

			spec.appendAnd();
		}

		QueryResult result = PersistenceHelper.manager.find(spec);

		WTContainerRef ref;

		// Exactly one row must match; zero or several throw ContainerPathException, which
		// getByPath commits and rethrows.
		switch (result.size()) {
		case 0:
			throw new ContainerPathException(RESOURCE, containerResource.NO_CONTAINER_FOR_PATH, new Object[] { path });
		case 1:
			Object entry[] = (Object[]) result.nextElement();
			ref = WTContainerHelper.getContainerRef(entry);
			break;
		default:
			throw new ContainerPathException(RESOURCE, containerResource.NO_UNIQUE_CONTAINER_FOR_PATH, new Object[] { path });
		}

		if (DEBUG && DebugProperties.isTrace(this))
			LOG.exit(CLASSNAME, "getByPathFromDB", ref);

		return ref;
	}

	/**
	 * Non-container targets are ignored by the single-object events; the multi-object PRE_REMOVE
	 * event walks only the collection's WTContainer members.
	 */
	private void addListeners() {
		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {
			public void notifyVetoableEvent(Object event) throws WTException {
				postCreate((WTContainer) ((WTContainerServiceEvent) event).getEventTarget());
			}
		}, WTContainerServiceEvent.generateEventKey("POST_CREATE"));

		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				WTCollection c = (WTCollection) ((KeyedEvent) event).getEventTarget();
				Iterator i = c.persistableIterator(WTContainer.class, true);
				while (i.hasNext()) {
					WTContainer container = (WTContainer) i.next();
					postRemove(container);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {
			public void notifyVetoableEvent(Object event) throws WTException {
				Object target = ((DeleteManagerEvent) event).getEventTarget();
				if (target instanceof WTContainer)
					postRemove((WTContainer) target);
			}
		}, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));

		ManagerServiceFactory.getDefault().addEventListener(new KeyedEventListenerAdapter() {
			public void notifyVetoableEvent(Object event) throws WTException {
				IdentityServiceEvent e = (IdentityServiceEvent) event;
				Object target = e.getEventTarget();
				if (!(target instanceof WTContainer))
					return;
				postChangeIdentity((WTContainer) target, (WTContainerIdentity) e.getIdentity());
			}
		}, IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));
	}

	/**
	 * Same two steps as a miss in getByPath: the path goes in as a placeholder first, then
	 * putLater records the new container's identifier.
	 */
	private void postCreate(WTContainer container) throws WTException {
		String path = WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(container));
		pathToContainer.put(path, path);
		pathToContainer.putLater(path, getId(container), path);
	}

	private void postRemove(WTContainer container) throws WTException {
		String path = WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(container));
		pathToContainer.removeLater(path);
	}

	// For now, cache is purged
	private void postChangeIdentity(WTContainer container, WTContainerIdentity identity) throws WTException {
		// Every cached path spells out the whole ancestor chain, so a rename or move changes the
		// keys of this container and of every container below it. No single entry can be patched,
		// hence the full purge; an identity with the same parent and name keeps the cache.
		WTContainerRef containerRef = identity.getContainerReference();
		String name = identity.getName();

		// If neither the container name nor its parent changed, keep the cache
		if (container.getContainerReference().equals(containerRef) && container.getName().equals(name))
			return;

		// Otherwise, purge the whole cache
		messenger.remove(null);
	}

	private ObjectIdentifier getId(ObjectReference ref) {
		return (ObjectIdentifier) ref.getKey();
	}

	private ObjectIdentifier getId(Persistable object) {
		return PersistenceHelper.getObjectIdentifier(object);
	}

	/**
	 * Debug text only: the path when it can be computed, otherwise toString, and null for null.
	 */
	private String log(WTContainerRef container) {
		if (container == null)
			return null;
		try {
			return WTContainerHelper.getPath(container);
		} catch (WTException e) {
			return container.toString();
		}
	}

	private String log(WTContainer container) {
		if (container == null)
			return null;
		try {
			return log(WTContainerRef.newWTContainerRef(container));
		} catch (WTException e) {
			return container.toString();
		}
	}
}
