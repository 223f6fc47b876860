package wt.inf.sharing;

import java.io.Serializable;

import org.apache.log4j.Logger;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
*
* StandardDataSharingService is a service manager which coordinates data sharing
* among the objects shared between target and source container.
*
*/
public class StandardDataSharingService extends StandardManager
		implements DataSharingService, DataSharingServiceSvr, Serializable {

	private static final String RESOURCE = "wt.inf.sharing.sharingResource";
	private static final String CLASSNAME = StandardDataSharingService.class.getName();

	private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();
	/**
	 * This factory is static because the static process*Event methods resolve their delegates
	 * through it without a service instance.
	 */
	private static final StructureSharingDelegateFactory structDelegateFactory = new StructureSharingDelegateFactory();

	private static final String SHARE_TABLE_NAME = SharedContainerMap.class.getName();

	private static final boolean ADD_TO_PROJECT_SHARE = true;

	static final private int NO_LIMIT = -1;
	/**
	 * This is the position of SharedContainerMap in a single-class QuerySpec. Every where clause
	 * on such a query targets index 0.
	 */
	static final private int[] INDEX = {0};
	static private final int CHUNK_SIZE;

	private static final int OBJECT_SHAREABLE = 0;
	private static final int OBJECT_NOT_SHAREABLE = 1;
	private static final int SHARING_NOT_ENABLED = 2;
	private static final int IN_PERSONAL_CABINET = 3;
	private static final int INVALID_FOLDER_SHARE = 4;

	/**
	 * These are the values returned by SharedContainerMap.getShareType(). A version-reference
	 * share is handled as a single map, while the other type is expanded to every map with the
	 * same share key.
	 */
	private static final int OBJECT_REFERENCE_SHARING = 0;
	private static final int VERSION_REFERENCE_SHARING = 1;

	private static final String SHARED_OBJECT_KEY = "sharedObjectRef.key";
	private static final String SHARED_OBJECT_ID = SHARED_OBJECT_KEY + ".id";
	private static final String SHARED_VERSION_ID = "sharedVersionRef.key.branchId";
	private static final String SHARED_VERSION_CLASSNAME = "sharedVersionRef.key.classname";
	private static final String SHARED_MASTER_KEY = "sharedMasterRef.key";
	private static final String SHARED_MASTER_ID = "sharedMasterRef.key.id";
	private static final String TARGET_FOLDER_KEY = "targetFolderRef.key";
	private static final String TARGET_FOLDER_ID = TARGET_FOLDER_KEY + ".id";
	

	private static final String TARGET_CONTAINER_KEY = "targetContainerRef.key";
	private static final String SOURCE_CONTAINER_KEY = "sourceContainerRef.key";
	private static final String OBJECT_BRANCH_ID = "iterationInfo.branchId";
	private static final String MOVE_EVENT_CLASS_NAME = "wt.dataops.containermove.ContainerMoveEvent";
	private static final String MOVE_EVENT_NAME = "POST_CONTAINER_MOVE";
	private static final int bypassACObj = 0;
	private static final int bypassACver = 1;

	protected static final Object FOLDER_SHARE_ACCESS_KEY = new Object();
	private static boolean ON_DEMAND = false;
	private static final boolean SEARCH_RESTRICT;

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	private static final Object ROLLBACK_LATEST_ITERATIONS_KEY = new Object();

	static {
		try {
			WTProperties propBundle = WTProperties.getLocalProperties();
			propBundle.getProperty("wt.inf.sharing.defaultSharingQueueInterval", 60);
			CHUNK_SIZE = propBundle.getProperty("wt.inf.sharing.chunkSize", 2048);
			// Either property turns on on-demand mode. The non-short-circuit | still reads both
			// properties, and either one being true is enough.
			ON_DEMAND = propBundle.getProperty("wt.inf.container.onDemand", false)
					| propBundle.getProperty("wt.inf.container.restrictCrossOrgDataUse", false);
			SEARCH_RESTRICT = propBundle.getProperty("wt.inf.container.localSearchRestrict", false);
		} catch (Throwable t) {
			if (logger.isDebugEnabled())
				logger.debug("Error initializing " + StandardDataSharingService.class.getName(), t);
			// CHUNK_SIZE and SEARCH_RESTRICT are final, so every path must either assign them or
			// throw. Any failure while reading properties therefore stops the class from loading
			// instead of leaving defaults behind.
			throw new ExceptionInInitializerError(t);
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {
		logger.debug("DATA SHARING SERVICE STARTED");
		super.performStartupProcess();
		// Listener registration happens only after the superclass startup has finished.
		registerAsListener();
	}

	public static void processCheckInStructEvent(String className, ObjectIdentifier id) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> processCheckInStructEvent: " + className + ", id = " + id);

		try {
			// The class name must resolve on this server's classpath. If it does not,
			// ClassNotFoundException is rethrown as a WTException.
			Class c = Class.forName(className);
			StructureSharingDelegate delegate = structDelegateFactory.get(c);
			if(logger.isDebugEnabled()) logger.debug("   delegate: " + delegate.getClass().getName());
			
			// The object is re-read by id, so the delegate sees its current persisted state. If it
			// was deleted in the meantime, the event is dropped quietly.
			Iterated objToCheckIn = (Iterated) PersistenceHelper.manager.refresh(id);
			delegate.processCheckIn(objToCheckIn);		
			
			logger.debug("   processCheckInStructEvent- OUT");
		} catch (ObjectNoLongerExistsException e) {
			// ignore, because the object has been deleted anyway
			logger.debug("   processCheckInStructEvent- OUT: object has been deleted");
		} catch (ClassNotFoundException ne) {
			throw new WTException(ne);
		}
	}

	public static void processDeleteLinkEvent(String className, QueryKey aId, QueryKey bId) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> processDeleteLinkEvent: " + className + ", A id = " + aId + ", B id = " + bId);

		try {
			Class c = Class.forName(className);
			StructureSharingDelegate delegate = structDelegateFactory.get(c);
			if(logger.isDebugEnabled()) logger.debug("   delegate: " + delegate.getClass().getName());
			
			delegate.processDeleteLink(c, aId, bId);
		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}

		logger.debug("   processDeleteLinkEvent - OUT");
	}

	public static void processCreateLinkEvent(String className, ObjectIdentifier id) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> processCreateLinkEvent: " + className + ", link id = " + id);

		try {
			Class c = Class.forName(className);
			StructureSharingDelegate delegate = structDelegateFactory.get(c);
			if(logger.isDebugEnabled()) logger.debug("   delegate: " + delegate.getClass().getName());
			
			// The link is refreshed for the same reason as in processCheckInStructEvent. A link
			// that no longer exists is ignored.
			BinaryLink link = (BinaryLink) PersistenceHelper.manager.refresh(id);
			delegate.processCreateLink(link);
			
			logger.debug("   processCreateLinkEvent - OUT");
		} catch (ObjectNoLongerExistsException e) {
			// ignore, because the object has been deleted anyway
			logger.debug("   processCreateLinkEvent - OUT: object has been deleted");
		} catch (ClassNotFoundException ne) {
			throw new WTException(ne);
		}
	}

	/**
	 * Returns a new instance of this class.
	 */
	public static StandardDataSharingService newStandardDataSharingService() throws WTException {
		StandardDataSharingService instance = new StandardDataSharingService();
		// The instance is initialized here before it is returned, so callers never receive an
		// uninitialized manager.
		instance.initialize();
		return instance;
	}

	@Override
	public WTContainer disableContainerSharing(WTContainer targetContainer) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> disableContainerSharing: " + targetContainer.getName());

		if (targetContainer.isSharingEnabled()) {
			Transaction tx = new Transaction();

			try {
				tx.start();

				// get all enabled container maps having this container as source container
				// and disable them
				QueryResult qr = getContainerMaps(WTContainerRef.newWTContainerRef(targetContainer), null, 1);
				if(logger.isDebugEnabled()) logger.debug("   maps to disable: " + qr.size());

				while (qr.hasMoreElements()) {
					disableMap((SharedContainerMap) qr.nextElement());
				}

				// No event is emitted when there were no maps to disable. size() still reports the
				// full count after the loop has consumed the result.
				if(qr.size() > 0) {
					emitSharingEvent("DISABLE_SHARE", new WTHashSet(qr));
				}
					
				// now, we can change the sharing_enabled flag to the container
				targetContainer = (WTContainer) DataSharingServerHelper.lock(targetContainer);
				targetContainer.setSharingEnabled(false);
				targetContainer = (WTContainer) PersistenceHelper.manager.save(targetContainer);

				tx.commit();
				// Clearing tx marks the commit as done. Any exception before this point leaves tx
				// set, and the finally block rolls back both the map changes and the flag change.
				tx = null;
				logger.trace("   disableContainerSharing - OUT");
				return targetContainer;
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				if (tx != null) {
					tx.rollback();
				}
			}
		}
		//if sharing was already not enabled, we return as is
		logger.debug("   disableContainerSharing - OUT: already disabled.");
		return targetContainer;
	}

	@Override
	public void disableShare(SharedContainerMap map) throws WTException {
		logger.trace("Entering disableShare...");
		
		checkValidOp(map, "3");

		Transaction tx = new Transaction();

		try {
			tx.start();
			
			// step: get the version maps for the object
			QueryResult qr = null;
			WTArrayList maps = null;

			// A version-reference share affects only this one map. Any other share type disables
			// every map in the target container that carries the same share key.
			if (map.getShareType() == VERSION_REFERENCE_SHARING) {
				maps = toWTArrayList(map);
			} else {
				qr = getKeyMaps(map.getShareKey(), map.getTargetContainerRef(), 0);
				maps = new WTArrayList(qr);
			}

			// step: disable the subtree rooted at this map
			int mapsSize = maps.size();
			for (int i = 0; i < mapsSize; i++) {
				// let the tree map disable itself
				disableMap((SharedContainerMap) maps.getPersistable(i));
			}
			// step: announce the disabled maps
			emitSharingEvent("DISABLE_SHARE", maps);

			tx.commit();
			tx = null;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
			logger.trace("    disableShare -- OUT");
		}
	}

	@Override
	public void disableShare(Persistable obj, WTContainerRef destContRef) throws WTException {
		// nothing to be done if asked to disable the sharing of container to itself
		if (destContRef.equals(DataSharingHelper.getContainerReference(obj)))
			return;

		QueryResult qr = getObjectMaps(obj, destContRef, 1);
		while (qr.hasMoreElements()) {
			SharedContainerMap map = (SharedContainerMap) qr.nextElement();
			disableShare(map);
		}

	}

	@Override
	public WTContainer enableContainerSharing(WTContainer targetContainer) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> enableContainerSharing: " + targetContainer.getName());

		// if not already enabled, enable
		if (!targetContainer.isSharingEnabled()) {
			Transaction tx = new Transaction();

			try {
				tx.start();

				// get all disabled container maps having this container as source container
				WTContainerRef targetContainerRef = WTContainerRef.newWTContainerRef(targetContainer);
				// and enable them
				QueryResult qr = getContainerMaps(targetContainerRef, null, 2);
				if(logger.isDebugEnabled()) logger.debug("   maps to enable: " + qr.size());

				// Maps are enabled before the container flag is set, all in the same transaction
				// as the flag change.
				while (qr.hasMoreElements()) {
					enableMap((SharedContainerMap) qr.nextElement());
				}

				if(qr.size() > 0) {
					emitSharingEvent("ENABLE_SHARE", new WTHashSet(qr));
				}

				// now, we can change the sharing_enabled flag to the container
				targetContainer = (WTContainer) DataSharingServerHelper.lock(targetContainer);
				targetContainer.setSharingEnabled(true);
				targetContainer = (WTContainer) PersistenceHelper.manager.save(targetContainer);

				tx.commit();
				tx = null;
				logger.debug("   enableContainerSharing - OUT");
				return targetContainer;
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				if (tx != null) {
					tx.rollback();
				}
			}
		}

		logger.debug("   enableContainerSharing - OUT: already enabled");
		return targetContainer;
	}

	@Override
	public void enableShare(SharedContainerMap map) throws WTException {
		logger.trace("Entering enableShare...");
		
		// check validity of the operation
		checkValidOp(map, "4");

		Transaction tx = new Transaction();

		try {
			tx.start();

			// step: get hint to know share type
			QueryResult qr = null;
			WTArrayList maps = null;

			// This picks the same map set as disableShare: the single map for a version reference,
			// otherwise every map that has the key in the target container.
			if (map.getShareType() == VERSION_REFERENCE_SHARING) {
				maps = toWTArrayList(map);
			} else {
				qr = getKeyMaps(map.getShareKey(), map.getTargetContainerRef(), 0);
				maps = new WTArrayList(qr);
			}

			// step: enable the subtree
			int mapsSize = maps.size();
			for (int i = 0; i < mapsSize; i++) {
				// let the tree map enable itself
				enableMap((SharedContainerMap) maps.getPersistable(i));
			}

			emitSharingEvent("ENABLE_SHARE", maps);

			tx.commit();
			tx = null;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
			logger.trace("    enableShare -- OUT");
		}
	}

	@Override
	public void enableShare(Persistable object, WTContainerRef destinationContainerRef) throws WTException {
		// nothing to be done if asked to enable the sharing of container to itself
		if (destinationContainerRef.equals(DataSharingHelper.getContainerReference(object)))
			return;

		QueryResult qr = getObjectMaps(object, destinationContainerRef, 2);
		while (qr.hasMoreElements()) {
			enableShare((SharedContainerMap) qr.nextElement());
		}
	}

	@Override
	public QueryResult getClassObjects(Class c, WTContainerRef targetContainerRef) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> getClassObjects: class = " + c.getName() + ", container = " 
				+ getOidString(targetContainerRef));
		
		// Access control is turned off for the query, and the previous setting is restored in
		// finally. Because the old value is kept and put back, nested calls unwind correctly.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// find the objects of the given class that are shared into the target container
			QuerySpec qs = new QuerySpec();
			// Only instances of c are selectable. SharedContainerMap is joined purely for
			// filtering and does not appear in the result rows.
			int vClass = qs.appendClassList(c, true);
			int sshClass = qs.appendClassList(SharedContainerMap.class, false);
			addEnabledClause(qs, 1, sshClass);
			addTargetContainerClause(qs, targetContainerRef, sshClass);
			qs.appendAnd();

			// A non-iterated object matches through the object id stored on the map.
			if (!Iterated.class.isAssignableFrom(c)) {
				qs.appendWhere(
						new SearchCondition(SharedContainerMap.class, SHARED_OBJECT_ID, c,
								"thePersistInfo.theObjectIdentifier.id"),
						new int[] { sshClass, vClass });
			} else {
				// For iterated classes, only the latest iteration is returned. It matches either
				// through the object id or through the branch id of a version reference. The
				// parentheses keep the OR from swallowing the earlier AND conditions.
				qs.appendWhere(new SearchCondition(c, "iterationInfo.latest", "TRUE"),
						new int[] { vClass });
				qs.appendAnd();
				qs.appendOpenParen();

				qs.appendWhere(
						new SearchCondition(SharedContainerMap.class, SHARED_OBJECT_ID, c,
								"thePersistInfo.theObjectIdentifier.id"),
						new int[] { sshClass, vClass });
				qs.appendOr();

				qs.appendWhere(new SearchCondition(SharedContainerMap.class, SHARED_VERSION_ID, c, OBJECT_BRANCH_ID),
						new int[] { sshClass, vClass });
				qs.appendCloseParen();
			}

			try {
				qs.setQuerySet(false);
			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
			
			if(logger.isDebugEnabled()) logger.debug("   query spec = " + qs);

			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
			if(logger.isDebugEnabled()) logger.debug("   getClassObjects - OUT: " + result.size());
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	@Override
	public QueryResult getContainerMaps(WTContainerRef source, WTContainerRef target, int enable_status)
			throws WTException {
		if(logger.isDebugEnabled()) logger.debug(
				"=> getContainerMaps: " + (source == null ? "null" : source.getName()) + ", target container = "
						+ (target == null ? "null" : target.getName()) + ", status = " + enable_status);

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QuerySpec qs = new QuerySpec(SharedContainerMap.class);

			addSourceContainerClause(qs, source);
			addTargetContainerClause(qs, target, INDEX[0]);
			addEnabledClause(qs, enable_status, INDEX[0]);

			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
			if(logger.isDebugEnabled()) logger.debug("   QuerySpec = " + qs.toString());
			if(logger.isDebugEnabled()) logger.debug("   getContainerMaps - OUT: " + result.size());
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	@Override
	public QueryResult getKeyMaps(long key, WTContainerRef container, int enable_status) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> getKeyMaps: key = " + key + ", enabled_status = " + enable_status);

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QuerySpec qs = new QuerySpec(SharedContainerMap.class);
			qs.appendWhere(new SearchCondition(SharedContainerMap.class, "shareKey", "=", key), new int[] {INDEX[0]});
			addTargetContainerClause(qs, container, INDEX[0]);
			addEnabledClause(qs, enable_status, INDEX[0]);
			
			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
			if(logger.isDebugEnabled()) logger.debug("   getKeyMaps - OUT: " + result.size());
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	@Override
	public QueryResult getMaps(WTContainerRef targetContainerRef, boolean excludeCheckedOut, Folder targetFolder)
			throws WTException {
		// NO_LIMIT (-1) means no row limit is set on the query.
		return getMaps(targetContainerRef, excludeCheckedOut, targetFolder, NO_LIMIT);
	}

	@Override
	public QueryResult getMaps(WTContainerRef targetContainerRef, boolean excludeCheckedOut, Folder targetFolder,
			int chunk) throws WTException {
		long start = System.currentTimeMillis();

		if(logger.isDebugEnabled()) logger.debug("=> getMaps: container = " + getOidString(targetContainerRef) + ", excludeCheckedOut = "
						+ excludeCheckedOut);
		if (targetFolder != null) {
			if(logger.isDebugEnabled()) logger.debug("=> getMaps: targetFolder = " + getOidString(targetFolder));
		} else {
			logger.debug("=> getMaps: targetFolder is null");
		}

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QueryResult result = null;
			boolean exception = false;

			QuerySpec qs = new QuerySpec(SharedContainerMap.class);

			// Any other value caps the number of rows returned. For example, a chunk of 2048
			// returns at most 2048 maps.
			if (chunk != NO_LIMIT) {
				qs.setQueryLimit(chunk);
			}

			if (targetContainerRef != null) {
				qs.appendWhere(
						new SearchCondition(SharedContainerMap.class, TARGET_CONTAINER_KEY, "=",
								getOid(targetContainerRef)),
						new int[] {INDEX[0]});
			}

			if (targetFolder != null) {
				appendAnd(qs);
				qs.appendWhere(
						new SearchCondition(SharedContainerMap.class, TARGET_FOLDER_KEY, "=", getOid(targetFolder)),
						new int[] {INDEX[0]});
			}

			// Only enabled maps are returned.
			addEnabledClause(qs, 1, INDEX[0]);

			if (excludeCheckedOut) {
				if (ON_DEMAND && SEARCH_RESTRICT) {
					WTContainer cntr = null;
					if (targetContainerRef != null)
						cntr = (WTContainer) (targetContainerRef.getReferencedContainer());
					setOnDemandSearchScope(cntr, null);
				}
				addNotSbCheckedOutQS(getOid(targetContainerRef).getId(), qs);
			}

			if(logger.isDebugEnabled()) logger.debug("getMaps==>     qs: " + qs);

			try {
				result = PersistenceHelper.manager.find((StatementSpec) qs);
			} catch (PartialResultException e) {
				exception = true;
				result = e.getQueryResult();
			}

			if(logger.isDebugEnabled()) logger.debug("<= getMaps - OUT: " + result.size());

			// The exception is thrown again with the chunk size and the partial rows, so callers
			// still get what was read. Access enforcement is still restored by the finally block.
			if (exception)
				throw new PartialResultException(chunk, result);
			else {
				if (logger.isTraceEnabled()) {
					long stop = System.currentTimeMillis();
					logger.trace("getMaps: method finished in [" + (stop - start) + "] ms");
				}

				return result;
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	@Override
	public SharedContainerMap getObjectKeyMap(long key, Persistable object, int enable_status) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> getObjectKeyMap: key = " + key + ", enabled_status = " + enable_status);

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QuerySpec qs = new QuerySpec(SharedContainerMap.class);

			addObjectClause(qs, object);
			addEnabledClause(qs, enable_status, INDEX[0]);
			addShareKeyClause(qs, key);

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			SharedContainerMap result = null;
			// Only the first matching map is returned, or null if there is none. Any further
			// matches are ignored.
			if (qr.hasMoreElements()) {
				result = (SharedContainerMap) qr.nextElement();
			}

			if(logger.isDebugEnabled()) logger.debug("   getObjectKeyMap - OUT: " + result);
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	@Override
	public QueryResult getObjectMaps(Object object, WTContainerRef container, int enable_status) throws WTException {
		if(logger.isDebugEnabled()) 
			logger.debug("Entering getObjectMaps: id = " + getOidString(object)
				+ (object instanceof Iterated ? ", branch = " + ((Iterated) object).getIterationInfo().getBranchId() : "")
				+ ", container = " + getOidString(container) + ", enabled status = " + enable_status);
		
		// Timing starts before the null check, but it is logged only from the finally block of the
		// query path.
		long start = System.currentTimeMillis();

		// A null object yields an empty result, and no query is issued.
		if (object == null) {
			logger.debug("   getObjectMaps - OUT: null object, returning empty result");
			return new QueryResult();
		}

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QuerySpec qs = new QuerySpec(SharedContainerMap.class);

			addObjectClause(qs, object);
			addEnabledClause(qs, enable_status, INDEX[0]);
			addTargetContainerClause(qs, container, INDEX[0]);

			// On-demand search scoping is applied only when both on-demand mode and local search
			// restriction are enabled. A null container is passed through as a null scope.
			if (ON_DEMAND && SEARCH_RESTRICT) {
				WTContainer cntr = null;
				if (container != null)
					cntr = (WTContainer) (container.getReferencedContainer());
				setOnDemandSearchScope(cntr, null);
			}

			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
			if(logger.isDebugEnabled()) logger.debug("   getObjectMaps - OUT: " + result.size());
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);

			// The elapsed time is logged even when the query throws.
			if (logger.isTraceEnabled()) {
				long stop = System.currentTimeMillis();
				logger.trace("getObjectMaps: method finished in [" + (stop - start) + "] ms.");
			}
		}
	}

}
