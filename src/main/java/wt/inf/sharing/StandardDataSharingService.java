/*
 * Publishes objects, versions, revisions and folders from a source container into target
 * containers by storing SharedContainerMap rows. It also keeps those rows, and the sharing ad hoc
 * permissions of the shared objects, in step as data changes. Public methods create, enable,
 * disable, switch and remove maps inside a Transaction. Most of them query with access enforcement
 * off and restore it in finally blocks, and they announce each change through a vetoable
 * DataSharingServiceEvent. Listeners added at startup react to deletes, folder moves, check-ins,
 * new versions, state changes, container moves and baseline removals. A per-container
 * DataSharingDelegate sets access, and large id sets are processed in CHUNK_SIZE batches.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.folder.FolderCollationKeyFactory;
import wt.identity.IdentityFactory;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.query.CompoundQuerySpec;
import wt.query.SetOperator;
import wt.util.SortedEnumeration;
import wt.util.WTRuntimeException;
import java.util.Map;
import java.util.Set;
import wt.access.AccessPermission;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.inf.container.WTContained;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.sandbox.SandboxACValidatorHelper;
import wt.session.SessionHelper;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.config.ConfigSpec;
import wt.doc.WTDocument;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.inf.library.WTLibrary;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.PersistenceException;
import wt.projmgmt.admin.Project2;
import wt.query.ConstantExpression;
import wt.sandbox.SandboxBaseline;
import wt.services.ManagerService;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigHelper;
import wt.fc.collections.WTValuedMap;
import wt.sandbox.SandboxHelper;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.events.KeyedEvent;
import wt.events.summary.NewShareSummaryEvent;
import wt.events.summary.ShareSummaryEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.FolderHelper;
import wt.folder.FolderServiceEvent;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.notify.Notifiable;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.sandbox.IOPState;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxCheckoutLink;
import wt.services.ServiceEventListenerAdapter;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.epm.EPMDocument;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.folder.FolderEntry;
import wt.folder.Foldered;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.query.ClassTableExpression;
import wt.query.KeywordExpression;
import wt.query.SubSelectExpression;
import wt.vc.IterationIdentifier;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ResolutionType;
import wt.fc.delete.DeleteHelper;
import wt.folder.SubFolder;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermissionSet;
import wt.access.WTAclEntry;
import wt.folder.CabinetBased;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import wt.conflict.ConflictServerHelper;
import wt.pom.EmptyTableManager;
import wt.query.QueryException;
import wt.vc.Mastered;
import wt.content.ContentHolder;
import wt.fc.collections.WTList;
import wt.inf.container.OrgContainer;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTUser;
import wt.util.WTInvalidParameterException;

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

	/**
	 * Hands out the DataSharingDelegate for a target container. The delegate checks shares, sets
	 * map and object access and removes sharing ad hoc access, so these rules can differ per
	 * container type.
	 */
	private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();
	/**
	 * Static because the static process*Event entry points below use it without a service
	 * instance. Each of them looks up a StructureSharingDelegate by the class named in the event.
	 */
	private static final StructureSharingDelegateFactory structDelegateFactory = new StructureSharingDelegateFactory();

	/**
	 * Table name given to EmptyTableManager by noShares(). Most listeners return at once when this
	 * table has no rows, so systems without any map skip all sharing work on events.
	 */
	private static final String SHARE_TABLE_NAME = SharedContainerMap.class.getName();

	private static final boolean ADD_TO_PROJECT_SHARE = true;

	/**
	 * Sentinel for getMaps meaning that no query limit is set on the QuerySpec. Any other value
	 * becomes the row limit.
	 */
	static final private int NO_LIMIT = -1;
	/**
	 * Single-element class index array {0}, the position of SharedContainerMap in queries built
	 * with new QuerySpec(SharedContainerMap.class). It is one shared array, so no code may write
	 * into it.
	 */
	static final private int[] INDEX = {0};
	/**
	 * Batch size for IN lists, deletes, saves and permission updates. It is read once in the
	 * static block from wt.inf.sharing.chunkSize and is 2048 when that property is absent.
	 */
	static private final int CHUNK_SIZE;

	/**
	 * Return codes of getShareableState. Only OBJECT_SHAREABLE (0) lets isShareable and
	 * isValidShare succeed. The methods below compare against the literal numbers, so a change
	 * here must be mirrored there.
	 */
	private static final int OBJECT_SHAREABLE = 0;
	private static final int OBJECT_NOT_SHAREABLE = 1;
	private static final int SHARING_NOT_ENABLED = 2;
	private static final int IN_PERSONAL_CABINET = 3;
	private static final int INVALID_FOLDER_SHARE = 4;

	/**
	 * Values of SharedContainerMap.getShareType tested by disableShare and enableShare. A map of
	 * type 1 is handled on its own, while any other type pulls in every map with the same share
	 * key; showShareType calls type 1 SINGLE.
	 */
	private static final int OBJECT_REFERENCE_SHARING = 0;
	private static final int VERSION_REFERENCE_SHARING = 1;

	/**
	 * Attribute paths of SharedContainerMap and of iterated classes used to build
	 * SearchConditions. SHARED_OBJECT_ID and TARGET_FOLDER_ID are the key paths with .id appended.
	 */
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
	/**
	 * Class and constant names of the container move event. registerAsListener looks up the same
	 * class and field by reflection, spelled as literal strings, to build the listener key.
	 */
	private static final String MOVE_EVENT_CLASS_NAME = "wt.dataops.containermove.ContainerMoveEvent";
	private static final String MOVE_EVENT_NAME = "POST_CONTAINER_MOVE";
	private static final int bypassACObj = 0;
	private static final int bypassACver = 1;

	/**
	 * Key under which shareObjectList stores the target folder in the transaction global map
	 * before it shares a folder's contents. It is protected, so subclasses can read the same
	 * entry.
	 */
	protected static final Object FOLDER_SHARE_ACCESS_KEY = new Object();
	/**
	 * Set once by the static block. It turns on the organization boundary checks on PRE_STORE and
	 * PRE_MODIFY of maps. Together with SEARCH_RESTRICT it also scopes the searches in getMaps and
	 * getObjectMaps.
	 */
	private static boolean ON_DEMAND = false;
	private static final boolean SEARCH_RESTRICT;

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Key into the transaction local map. The PRE_ROLLBACK listener stores there a map from each
	 * rolled-back latest iteration to the iteration that becomes latest. processDeleteObjectEvent
	 * and processShares read it back in the same transaction.
	 */
	private static final Object ROLLBACK_LATEST_ITERATIONS_KEY = new Object();

	static {
		// Any failure while reading the properties becomes ExceptionInInitializerError, so the
		// class cannot be loaded at all. The cause is logged only when debug logging is on.
		try {
			WTProperties propBundle = WTProperties.getLocalProperties();
			propBundle.getProperty("wt.inf.sharing.defaultSharingQueueInterval", 60);
			// Example: with no property set CHUNK_SIZE is 2048, so 5000 ids are later processed as
			// 2048, 2048 and 904.
			CHUNK_SIZE = propBundle.getProperty("wt.inf.sharing.chunkSize", 2048);
			// The non-short-circuit | reads both properties; either one being true turns on-demand
			// mode on.
			ON_DEMAND = propBundle.getProperty("wt.inf.container.onDemand", false)
					| propBundle.getProperty("wt.inf.container.restrictCrossOrgDataUse", false);
			SEARCH_RESTRICT = propBundle.getProperty("wt.inf.container.localSearchRestrict", false);
		} catch (Throwable t) {
			if (logger.isDebugEnabled())
				logger.debug("Error initializing " + StandardDataSharingService.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Runs the base manager startup first and only then adds this service's event listeners. Until
	 * it has run, nothing reacts to delete, folder, check-in, version or life-cycle events.
	 */
	@Override
	protected void performStartupProcess() throws ManagerException {
		logger.debug("DATA SHARING SERVICE STARTED");
		super.performStartupProcess();
		registerAsListener();
	}

	/**
	 * Resolves the class name to its StructureSharingDelegate, re-reads the iteration by id and
	 * lets the delegate process its check-in. An object deleted in the meantime is ignored, and an
	 * unknown class name is wrapped in a WTException.
	 */
	public static void processCheckInStructEvent(String className, ObjectIdentifier id) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> processCheckInStructEvent: " + className + ", id = " + id);

		try {
			Class c = Class.forName(className);
			StructureSharingDelegate delegate = structDelegateFactory.get(c);
			if(logger.isDebugEnabled()) logger.debug("   delegate: " + delegate.getClass().getName());
			
			// The object is refreshed by its identifier, so the delegate works on the current
			// stored state and not on any copy carried by the event.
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

	/**
	 * Unlike the create and check-in handlers, nothing is refreshed here, because the link no
	 * longer exists. The delegate gets the link class and the query keys of the two role objects
	 * instead.
	 */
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

	/**
	 * Resolves the delegate for the link class and hands it the freshly read link. A link deleted
	 * before this runs ends quietly, and an unknown class name becomes a WTException.
	 */
	public static void processCreateLinkEvent(String className, ObjectIdentifier id) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> processCreateLinkEvent: " + className + ", link id = " + id);

		try {
			Class c = Class.forName(className);
			StructureSharingDelegate delegate = structDelegateFactory.get(c);
			if(logger.isDebugEnabled()) logger.debug("   delegate: " + delegate.getClass().getName());
			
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
		// Callers get an instance through this factory so that initialize() has already run when
		// the instance is handed out.
		StandardDataSharingService instance = new StandardDataSharingService();
		instance.initialize();
		return instance;
	}

	/**
	 * Turns sharing off for a container in one transaction. Every enabled map whose source is this
	 * container is disabled and one DISABLE_SHARE event covers them all. Then the container is
	 * locked, flagged and saved. A container that is already disabled comes back untouched.
	 * Callers must keep the returned object, because it is the saved copy.
	 */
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

				// An empty result sends no event; emitSharingEvent would also return early on an
				// empty collection.
				if(qr.size() > 0) {
					emitSharingEvent("DISABLE_SHARE", new WTHashSet(qr));
				}
					
				// now, we can change the sharing_enabled flag to the container
				targetContainer = (WTContainer) DataSharingServerHelper.lock(targetContainer);
				targetContainer.setSharingEnabled(false);
				targetContainer = (WTContainer) PersistenceHelper.manager.save(targetContainer);

				tx.commit();
				// Setting tx to null marks success; the finally block rolls back only when an
				// exception left tx set.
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

	/**
	 * Disables one map and its group. checkValidOp first rejects folder (3) or structure (4) maps
	 * whose key is not their own id, that is group members rather than the root map. A type 1 map
	 * is disabled alone. Any other type disables every map carrying the same share key in the same
	 * target container, and one DISABLE_SHARE event lists them all.
	 */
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

			if (map.getShareType() == VERSION_REFERENCE_SHARING) {
				maps = toWTArrayList(map);
			} else {
				// Status 0 adds no enabled filter, so maps of the group that are already disabled
				// are saved again as disabled.
				qr = getKeyMaps(map.getShareKey(), map.getTargetContainerRef(), 0);
				maps = new WTArrayList(qr);
			}

			// step: disable the subtree rooted at this map
			int mapsSize = maps.size();
			// Each disableMap call runs in its own nested transaction. A failure on any map rolls
			// back the outer transaction and with it the maps already changed.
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

	/**
	 * Disables every enabled map of the object in the given container. Each map goes through
	 * disableShare(map), so each one gets its own validity check, transaction and event. Asking
	 * for the object's own container does nothing.
	 */
	@Override
	public void disableShare(Persistable obj, WTContainerRef destContRef) throws WTException {
		// nothing to be done if asked to disable the sharing of container to itself
		if (destContRef.equals(DataSharingHelper.getContainerReference(obj)))
			return;

		// For an iterated object getObjectMaps also matches maps on its branch and on its master,
		// so version and revision shares are disabled too.
		QueryResult qr = getObjectMaps(obj, destContRef, 1);
		while (qr.hasMoreElements()) {
			SharedContainerMap map = (SharedContainerMap) qr.nextElement();
			disableShare(map);
		}

	}

	/**
	 * Mirror of disableContainerSharing: re-enables the disabled maps whose source is this
	 * container, sends one ENABLE_SHARE event, then locks, flags and saves the container in the
	 * same transaction. A container that is already enabled is returned as is.
	 */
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

	/**
	 * Mirror of disableShare(map): checks the map is not a folder or structure group member,
	 * enables it alone for type 1 or its whole key group otherwise, and emits ENABLE_SHARE in one
	 * transaction.
	 */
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

	/**
	 * Enables every disabled map of the object in the given container, each through
	 * enableShare(map). A request for the object's own container is ignored.
	 */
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

	/**
	 * Finds the objects of class c shared into the target container through enabled maps, querying
	 * with access enforcement off. Non-iterated classes are joined on the map's shared object id.
	 * Iterated classes are limited to latest iterations and match either the shared object id or
	 * the shared version branch id, so a version share surfaces the latest iteration of its
	 * branch.
	 */
	@Override
	public QueryResult getClassObjects(Class c, WTContainerRef targetContainerRef) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> getClassObjects: class = " + c.getName() + ", container = " 
				+ getOidString(targetContainerRef));
		
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// find the objects of the given class that are shared into the target container
			QuerySpec qs = new QuerySpec();
			// Only the shared class is selected (true); the map class is joined but not returned.
			int vClass = qs.appendClassList(c, true);
			int sshClass = qs.appendClassList(SharedContainerMap.class, false);
			// The enabled clause is the first condition here, so appendAnd inside it adds no AND.
			// The container clause then prepends one.
			addEnabledClause(qs, 1, sshClass);
			addTargetContainerClause(qs, targetContainerRef, sshClass);
			// This AND is unconditional because the enabled clause above guarantees a preceding
			// condition.
			qs.appendAnd();

			if (!Iterated.class.isAssignableFrom(c)) {
				qs.appendWhere(
						new SearchCondition(SharedContainerMap.class, SHARED_OBJECT_ID, c,
								"thePersistInfo.theObjectIdentifier.id"),
						new int[] { sshClass, vClass });
			} else {
				// With the parentheses below, the where clause reads: enabled AND container AND
				// latest AND (object id match OR branch id match).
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

	/**
	 * Lists maps filtered by source container, target container and enabled state. A null
	 * container or status 0 drops that filter, so (null, null, 0) returns every map.
	 */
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

	/**
	 * Returns every map carrying a share key, optionally limited to one target container and an
	 * enabled state. Folder share members are created with the root map's key, so this returns a
	 * whole share group.
	 */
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

	/**
	 * No row limit.
	 */
	@Override
	public QueryResult getMaps(WTContainerRef targetContainerRef, boolean excludeCheckedOut, Folder targetFolder)
			throws WTException {
		return getMaps(targetContainerRef, excludeCheckedOut, targetFolder, NO_LIMIT);
	}

	/**
	 * Returns the enabled maps into a target container, optionally limited to one target folder
	 * and to chunk rows. With excludeCheckedOut, maps whose shared branch has a sandbox working
	 * copy in that container are dropped by addNotSbCheckedOutQS. A PartialResultException is
	 * rethrown carrying the chunk size and the rows already read, so a paging caller still gets
	 * the partial result.
	 */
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

			if (chunk != NO_LIMIT) {
				qs.setQueryLimit(chunk);
			}

			// Without a container the folder clause starts the where clause, and appendAnd keeps
			// the query valid either way.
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

			addEnabledClause(qs, 1, INDEX[0]);

			if (excludeCheckedOut) {
				// Both flags must be set. The search is then scoped to the container's
				// organization, or to the current user when no container is given.
				if (ON_DEMAND && SEARCH_RESTRICT) {
					WTContainer cntr = null;
					if (targetContainerRef != null)
						cntr = (WTContainer) (targetContainerRef.getReferencedContainer());
					setOnDemandSearchScope(cntr, null);
				}
				// The exclusion needs the container id, so with a null container checked-out
				// branches are not filtered.
				if (targetContainerRef != null)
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

	/**
	 * Returns the first map of the object that has the given share key and enabled state, or null
	 * when there is none. If several maps match, only the first row read is returned.
	 */
	@Override
	public SharedContainerMap getObjectKeyMap(long key, Persistable object, int enable_status) throws WTException {
		if(logger.isDebugEnabled()) logger.debug("=> getObjectKeyMap: key = " + key + ", enabled_status = " + enable_status);

		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QuerySpec qs = new QuerySpec(SharedContainerMap.class);

			// addObjectClause opens with appendAnd, which adds nothing to the still empty query.
			addObjectClause(qs, object);
			addEnabledClause(qs, enable_status, INDEX[0]);
			addShareKeyClause(qs, key);

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			SharedContainerMap result = null;
			if (qr.hasMoreElements()) {
				result = (SharedContainerMap) qr.nextElement();
			}

			if(logger.isDebugEnabled()) logger.debug("   getObjectKeyMap - OUT: " + result);
			return result;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * Accepts an ObjectIdentifier (object maps), a Long branch id (version maps) or a Persistable.
	 * For an iterated Persistable the match is object OR branch OR master, so one call finds
	 * object, version and revision shares. A null object returns an empty result without any
	 * query. Any other type throws WTRuntimeException from addObjectClause.
	 */
	@Override
	public QueryResult getObjectMaps(Object object, WTContainerRef container, int enable_status) throws WTException {
		if(logger.isDebugEnabled()) 
			logger.debug("Entering getObjectMaps: id = " + getOidString(object)
				+ (object instanceof Iterated ? ", branch = " + ((Iterated) object).getIterationInfo().getBranchId() : "")
				+ ", container = " + getOidString(container) + ", enabled status = " + enable_status);
		
		long start = System.currentTimeMillis();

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

			// In on-demand mode with search restriction, the session's search scope is narrowed
			// before the query runs; a null container falls back to the session user.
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

			if (logger.isTraceEnabled()) {
				long stop = System.currentTimeMillis();
				logger.trace("getObjectMaps: method finished in [" + (stop - start) + "] ms.");
			}
		}
	}



   //...................................... searching for shares and already shared stuff

   public SortedEnumeration getSharedFolderContents(Folder folder) throws WTException {

      // Returns the objects shared into one target folder through enabled maps, sorted by folder
      // collation key. It first reads the folder's maps to learn which classes are shared. It then
      // runs one content query per class, a UNION ALL when there are several. Finally it inflates
      // the returned ids and drops duplicates through a set.
      if (logger.isDebugEnabled()) {logger.debug("entering getSharedFolderContents(Folder): " + folder.getName());}
      long before = System.currentTimeMillis();
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);

      //-- get shared maps
      try {

         //-- first get distinct classes contained in maps ending on this folder
         QuerySpec qspec = new QuerySpec(SharedContainerMap.class);
         qspec.appendWhere(
            new SearchCondition(SharedContainerMap.class, "targetFolderRef.key", "=", getOid(folder)), new int[] {0});

         addEnabledClause(qspec, 1, 0);
         QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qspec);
         Class[] typearray;

         HashSet classes = new HashSet();
         while (qr.hasMoreElements()) {
            SharedContainerMap map = (SharedContainerMap)qr.nextElement();
            String classname = null;
            // Object shares supply the shared object's class and version shares the class stored
            // in the version reference. Maps that are neither add no class.
            if (map.getShareKind().equals(ShareKind.OBJECT)) {
               classname = map.getSharedObjectRef().getKey().getClassname();
            }
            else if (map.isVersionShare()) {
               classname = map.getSharedVersionRef().getKey().getClassname();
            }
            if (classname != null) {
               classes.add(classname);
            }
         }

         //-- classes now contains a list of classes contained in maps which end in this folder
         typearray = new Class[classes.size()];
         int i = 0;
         Iterator it = classes.iterator();
         while (it.hasNext()) {
            String typeName = (String)it.next();
            // An unknown stored class name raises ClassNotFoundException, which is wrapped as a
            // WTException at the end of the method.
            typearray[i++] = Class.forName(typeName);
         }
         Vector toReturn = new Vector();

         // No class means that no enabled map targets the folder, so an empty sorted enumeration
         // is returned without a content query.
         if (typearray.length <= 0) {
            return new SortedEnumeration(toReturn.elements(), new FolderCollationKeyFactory());
         }
         QueryResult qrresult;
         if (typearray.length == 1) {
            QuerySpec hqs = getFolderContentQS(folder, null, typearray[0]);
            qrresult = PersistenceServerHelper.manager.query(hqs);

         }
         else {
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            try {
               cqs.setSetOperator(SetOperator.UNION_ALL);
            }
            catch (WTPropertyVetoException wtpve) {
               throw new WTException(wtpve);
            }
            for (int j = 0; j < typearray.length; j++) {
               QuerySpec hqs = getFolderContentQS(folder, null, typearray[j]);
               cqs.addComponent(hqs);
            }
            cqs.setAdvancedQueryEnabled(true);
            qrresult = PersistenceServerHelper.manager.query(cqs);
         }

         InflateSpec iSpec = null;

         try {
            // The content queries return only class name and id columns; InflateSpec loads the
            // full objects from those rows in one find.
            iSpec = new InflateSpec(new ObjectVectorOidArray(qrresult.getObjectVectorIfc(), 1));
         }
         catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
         }
         WTCollection contents = new WTArrayList(PersistenceHelper.manager.find(iSpec));

         // collect the folder contents into a set so that duplicates are dropped
         WTCollection contentsSet = new WTHashSet();
         Iterator iter = contents.iterator();
         Object obj;
         while (iter.hasNext()) {
            obj = iter.next();
            contentsSet.add(obj);
         }
         // The set is inflated before persistableIterator hands out its members, so the returned
         // vector holds loaded objects.
         contentsSet.inflate();

         iter = contentsSet.persistableIterator();
         while (iter.hasNext()) {
            toReturn.add((Persistable)iter.next());
         }
         SortedEnumeration sortedEnum = new SortedEnumeration(toReturn.elements(), new FolderCollationKeyFactory());
         if (logger.isDebugEnabled()) {logger.debug("   getSharedFolderContents(Folder) - OUT: " + showCollection(contentsSet));}
         return sortedEnum;
      }
      catch (ClassNotFoundException cnfe) {
         throw new WTException(cnfe);
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
         if (logger.isTraceEnabled()) {
            long after = System.currentTimeMillis();
            logger.trace("getSharedFolderContents: method finished in [" + (after - before) + "] ms.");
         }
      }
   }

   /**
    * Returns the share key of the object's single map in the container, or 0 when it has none,
    * counting disabled maps as well. Two or more maps, for example an object share and a version
    * share of one iterated object, raise WTRuntimeException instead of one being chosen.
    */
   public long getShareKey(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("entering getShareKey...");

      QueryResult qr = getObjectMaps(obj, container_ref, 0);
      if (!qr.hasMoreElements()) {
         return 0;
      }
      SharedContainerMap map = (SharedContainerMap)qr.nextElement();
      if (qr.hasMoreElements()) {
         throw new WTRuntimeException(
            "More than a map returned for " + getOidString(obj) + ", and " + ((container_ref == null) ? "null" : container_ref.getName()));
      }
      if (logger.isDebugEnabled()) {logger.debug("getShareKey: returning " + map.getShareKey());}
      return map.getShareKey();
   }

   /**
    * Status 0 of getShareableState, with filesOnly false, so an object in a container whose
    * sharing is disabled counts as not shareable.
    */
   public boolean isShareable(Persistable obj) throws WTException {
      if (getShareableState(obj, false) == 0) {
         return true;
      }
      return false;
   }

   /**
    * Only the first map returned is checked. A version share counts whichever iteration it
    * references, while an object share counts only when it references this exact object. Status 0
    * means that disabled maps count as well.
    */
   public boolean isSharedTo(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("entering isSharedTo...");
      if (obj == null) {
         return false;
      }

      QueryResult qr = getObjectMaps(obj, container_ref, 0);

      if (qr.size() == 0) {
         return false;
      }
      SharedContainerMap map = (SharedContainerMap)qr.nextElement();
      if (map.getShareKind().equals(ShareKind.VERSION)) {
         return true;
      }
      else if (ObjectReference.newObjectReference(obj).equals(map.getSharedObjectRef())) {
         return true;
      }
      return false;
   }

   /**
    * Wraps the map in a set and calls removeShares(WTCollection), which also removes the
    * folder-group and same-branch shares related to it.
    */
   public void removeShare(SharedContainerMap map) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("==> removeShare( SharedContainerMap map ) - IN: " + getOid(map) + "\n      " + map);}
      WTCollection th = new WTHashSet();
      th.add(map);
      removeShares(th);
      logger.debug("==> removeShare( SharedContainerMap map ) - OUT:");
   }

   /**
    * Removes every map of the object in the container, enabled or not, through the bulk path. A
    * request for the object's own container is ignored.
    */
   public void removeShare(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("==> removeShares( Persistable object, WTContainerRef container_ref ) - IN");
      long before = System.currentTimeMillis();
      if (container_ref.equals(DataSharingHelper.getContainerReference(obj))) {
         return;
      }

      QueryResult qr = getObjectMaps(obj, container_ref, 0);
      WTCollection th = new WTHashSet(qr.size());
      th.addAll(qr);
      removeShares(th);

      if (logger.isTraceEnabled()) {
         long after = System.currentTimeMillis();
         logger.trace("removeShare: method finished in [" + (after - before) + "] ms.");
      }
   }

   /**
    * A list that is already a WTCollection, such as a WTArrayList, is passed on as is. Any other
    * list is copied into a WTHashSet, which also drops duplicates. Null or empty input does
    * nothing.
    */
   public void removeShares(List shares) throws WTException {
      logger.trace("==> removeShares( List shares ) - IN");
      long before = System.currentTimeMillis();
      if (shares == null || shares.size() == 0) {
         logger.debug("==> removeShares - OUT: shares is null or empty.");
         return;
      }

      if (shares instanceof WTCollection) {
         removeShares((WTCollection)shares);
      }
      else {
         WTCollection th = new WTHashSet(shares.size());
         th.addAll(shares);
         removeShares(th);
      }

      if (logger.isTraceEnabled()) {
         long after = System.currentTimeMillis();
         logger.trace("removeShares: method finished in [" + (after - before) + "] ms.");
      }
   }

   //...................................... individual sharing routines

   public SharedContainerMap shareFolder(Folder folder, WTContainerRef target_container, Folder target_folder) throws WTException {
      // Not a shortcut share.
      return shareFolder(folder, target_container, target_folder, false);
   }

   //share one object into container/folder
   public SharedContainerMap shareObject(Persistable object, WTContainerRef target_container, Folder target_folder) throws WTException {
      // Shares one object as an object share. A folder is routed to shareFolder. The object is
      // locked, an existing share that processDuplicate keeps is returned, and only a newly made
      // map is announced with ADD_SHARE, all in one transaction.
      if (logger.isDebugEnabled()) {
         logger.debug("=> shareObject: " + getOid(object) + ", container = " + target_container.getName() + ", folder = " + (target_folder == null ? "null" : target_folder.getName()));
      }
      // This replacement happens before the folder check, so folders also land in the default
      // cabinet when no target folder is given.
      if (target_folder == null) {
         target_folder = target_container.getReferencedContainer().getDefaultCabinet();
         logger.debug("target folder was null => setting folder to default cabinet");
      }

      if (object instanceof Folder) {
         return shareFolder((Folder)object, target_container, target_folder);
      }
      // isValidShare rejects unshareable objects, objects whose container has sharing disabled,
      // objects already in the target container and the restricted part and CAD cases.
      if (!isValidShare(object, target_container)) {
         throw new WTException("wt.inf.sharing.sharingResource", sharingResource.NOT_SHAREABLE, new Object[] {IdentityFactory.getDisplayIdentity(object)});
      }


      Transaction trx = new Transaction();
      try { // ensure the object is locked
         trx.start();
         object = DataSharingServerHelper.lock(object);

         //-- check to see if there is already an exisiting share maps:
         SharedContainerMap map = getDuplicate(object, target_container, target_folder, ShareKind.OBJECT);
         if (logger.isDebugEnabled()) {logger.debug("   duplicate = " + getOid(map));}

         if (map == null) {
            //-- No share exists - create it
            map = sharePersistable(object, target_container, target_folder, 0, 1, ShareKind.OBJECT, false, target_folder);
            emitSharingEvent("ADD_SHARE", toWTArrayList(map));
         }
         trx.commit();

         trx = null;

         logger.trace("   shareObject - OUT");
         return map;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }

   }

   /**
    * Shares a list of objects in one transaction, silently skipping invalid ones. Folders go
    * first, shallowest path first: each becomes a folder share (type 3), and its contents follow
    * as version shares under the folder map's key. Other objects then become single version
    * shares. One ADD_SHARE event covers the folder maps and single maps; the content maps made by
    * shareObjectSet are not part of the result.
    */
   public QueryResult shareObjectList(List obs, WTContainerRef target_container, Folder target_folder) throws WTException {

      if (logger.isDebugEnabled()) { logger.debug("=> shareObjectList: " + showCollection(obs) + "\n      target container = " + target_container.getName() + ", target folder = " + target_folder); }
      if (obs.isEmpty()) {
         logger.debug("   shareObjectList - OUT: empty list");
         return new QueryResult();
      }

      //-- copy all valid candidates into two queues: SubFolders and Others
      ArrayList subfolders = new ArrayList();
      ArrayList others = new ArrayList();

      int count = obs.size();
      for (int i = 0; i < count; i++) {
         Persistable p = (Persistable)obs.get(i);
         if (isValidShare(p, target_container)) {
            if (p instanceof Folder) {
               subfolders.add((Folder)p);
            }
            else {
               others.add(p);
            }
         }
      }
      // Sorting by path depth processes parent folders before their subfolders.
      sortFolders(subfolders);

      //-- initialize return Collection
      WTArrayList maps = new WTArrayList();

      Transaction trx = new Transaction();
      try {

         //-- process all the folders and save them with their contents (as versions) FIRST

         trx.start();
         Folder folder;

         if (logger.isDebugEnabled()) {logger.debug("   process folders = " + showCollection(subfolders));}
         count = subfolders.size();
         for (int i = 0; i < count; i++) {
            folder = (Folder)subfolders.get(i);
            // The lock call returns the instance to work with, which replaces the list element for
            // the rest of this iteration.
            folder = (Folder)DataSharingServerHelper.lock(folder);
            if (logger.isDebugEnabled()) {logger.debug("      folder = " + folder.getName());}

            //-- first see whether this has already been shared
            SharedContainerMap psMap = getDuplicate(folder, target_container, target_folder, ShareKind.OBJECT);
            if (logger.isDebugEnabled()) {logger.debug("      duplicate = " + getOid(psMap));}
            if (psMap == null) {
               //-- it hasn't - share it
               psMap = sharePersistable(folder, target_container, target_folder, 0, 3, ShareKind.OBJECT, false, target_folder);

               maps.add(psMap);

               //-- Check the contents of the folder
               List subset = getFolderContents(folder, new HashMap<>());

               long key = psMap.getShareKey();

               //-- publish the versions in the folder
               Transaction.getGlobalMap().put(FOLDER_SHARE_ACCESS_KEY, target_folder);

               // The value 3 is passed as the share type of each content map, and every content
               // map gets the folder map's key.
               WTArrayList contentMaps = shareObjectSet(subset, target_container, target_folder, key, 3, ShareKind.VERSION, false);
               if (logger.isDebugEnabled()) {logger.debug("      maps = " + showCollection(contentMaps));}
            }
         }
         if (logger.isDebugEnabled()) {logger.debug("   process others = " + showCollection(others));}

         //-- share all the other objects
         count = others.size();
         for (int i = 0; i < count; i++) {
            Persistable toPersist = (Persistable)others.get(i);
            toPersist = DataSharingServerHelper.lock(toPersist);
            if (logger.isDebugEnabled()) {logger.debug("      object = " + getOid(toPersist));}

            // search for an existing map to this object
            SharedContainerMap map = getDuplicate(toPersist, target_container, target_folder, ShareKind.VERSION);
            if (map != null) {
               if (logger.isDebugEnabled()) {logger.debug("      duplicate = " + getOid(map));}
            }
            else {
               map = sharePersistable(toPersist, target_container, target_folder, 0, 1, ShareKind.VERSION, false, target_folder);
               if (logger.isDebugEnabled()) {logger.debug("      map = " + map);}
               maps.add(map);
            }
         }
         emitSharingEvent("ADD_SHARE", maps);
         trx.commit();
         trx = null;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }

      if (logger.isDebugEnabled()) {logger.debug("   shareObjectList - OUT: " + showCollection(maps));}
      // The collected maps are copied into a QueryResult to match the interface.
      return toQueryResult(maps);
   }

   /**
    * Shares one iteration as a version share with its own transaction. A folder is routed to
    * shareFolder, and an invalid object throws NOT_SHAREABLE. A share kept by processDuplicate is
    * returned instead of making a new one, and only a new map is announced.
    */
   public SharedContainerMap shareVersion(Persistable version, WTContainerRef container_ref, Folder folder) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> shareVersion: " + getOid(version) + ", container = " + container_ref.getName() + ", folder = " + (folder == null ? "null" : folder.getName()));}
      if (version instanceof Folder) {
         return shareFolder((Folder)version, container_ref, folder);
      }
      if (!isValidShare(version, container_ref)) {
         throw new WTException("wt.inf.sharing.sharingResource", sharingResource.NOT_SHAREABLE, new Object[] {IdentityFactory.getDisplayIdentity(version)});
      }
      Transaction trx = new Transaction();
      try {
         trx.start();
         version = DataSharingServerHelper.lock(version);
         SharedContainerMap map = getDuplicate(version, container_ref, folder, ShareKind.VERSION);
         if (logger.isDebugEnabled()) {logger.debug("   duplicate = " + getOid(map));}
         if (map == null) {
            // no presently shared entry exists - create share
            map = sharePersistable(version, container_ref, folder, 0, 1, ShareKind.VERSION, false, folder);
            emitSharingEvent("ADD_SHARE", toWTArrayList(map));
         }
         trx.commit();
         trx = null;
         if (logger.isDebugEnabled()) {logger.debug("   shareVersion - OUT: " + getOid(map));}
         return map;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }
   }

   /**
    * Copies the list into a WTArrayList and runs the bulk createShares path with version kind, no
    * state, no shortcut and a recorded summary.
    */
   public QueryResult shareVersionList(List versions, WTContainerRef container_ref, Folder folder) throws WTException {
      return toQueryResult(createShares(new WTArrayList(versions), container_ref, folder, ShareKind.VERSION, null, false));
   }

   /**
    * Bulk version share without a shortcut; the summary is recorded.
    */
   public WTCollection shareVersions(WTCollection versions, WTContainerRef container_ref, Folder folder) throws WTException {
      return createShares(versions, container_ref, folder, ShareKind.VERSION, null, false);
   }

   /**
    * Moves every map of old_version in the container, in any state, to new_version. Each map is
    * copied onto the new version, saved, given the old map's sharing ad hoc permissions, saved
    * again, and the old map deleted. For an ad hoc controlled old version, the sharing ACL entries
    * owned by the target container move to the new version. The event lists old and new maps in
    * pairs.
    */
   public void switchShare(Persistable old_version, WTContainerRef container_ref, Persistable new_version) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> switchShare: " + old_version + ", new = " + new_version + ", container = " + container_ref);}
      long before = System.currentTimeMillis();
      QueryResult qr = getObjectMaps(old_version, container_ref, 0);
      if (!qr.hasMoreElements()) {
         logger.debug("   switchShare - OUT: no maps found");
         return;
      }
      WTArrayList result = new WTArrayList();
      Transaction trx = new Transaction();
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         trx.start();
         while (qr.hasMoreElements()) {
            SharedContainerMap oldmap = (SharedContainerMap)qr.nextElement();
            WTContainerRef ref = oldmap.getTargetContainerRef();
            // The copy is saved once before copyPermissions and once after, so the returned map
            // carrying the copied permissions is what gets stored.
            SharedContainerMap newmap = oldmap.copy(new_version);
            PersistenceHelper.manager.save(newmap);
            newmap = (SharedContainerMap)AccessControlHelper.manager.copyPermissions(oldmap, newmap, AdHocAccessKey.WNC_SHARING);
            if (logger.isDebugEnabled()) {logger.debug("   ...map = " + oldmap + ", switch = " + newmap);}
            PersistenceHelper.manager.save(newmap);
            PersistenceHelper.manager.delete(oldmap);
            if (old_version instanceof AdHocControlled) {
               // ACL entries are keyed by the target container's id, so only that container's
               // sharing entries move.
               long id = getId(ref);
               moveAclEntries((AdHocControlled)old_version, new_version, id);
            }
            result.add(oldmap);
            result.add(newmap);
         }
         emitSharingEvent("SWITCH_SHARE", result);
         trx.commit();
         trx = null;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
         SessionServerHelper.manager.setAccessEnforced(origAccess);
         if (logger.isDebugEnabled()) {logger.debug("   switchShare - OUT: " + result.size());}
         if (logger.isTraceEnabled()) {
            long after = System.currentTimeMillis();
            logger.trace("switchShare: method finished in [" + (after - before) + "] ms.");
         }
      }
   }

   //...................................... share map lookups in chunks

   public WTCollection getObjectShareMaps(WTCollection obs, WTContainerRef container_ref, int enabledstate) throws WTException {
      // Finds object maps, matched on the shared object id, for many objects in CHUNK_SIZE batches
      // with access off. Example with 2048: 5000 objects run three queries of 2048, 2048 and 904
      // ids, and the counter resets after each flush. The combined result is inflated before it is
      // returned; an empty input returns an empty list without a query.
      if (logger.isDebugEnabled()) {logger.debug("=> getObjectShareMaps: container = " + getOidString(container_ref) + ", enabled status = " + enabledstate + ", objects:\n" + showCollection(obs));}
      if (obs.isEmpty()) {
         logger.debug("   getObjectShareMaps - OUT: empty collection");
         return new WTArrayList();
      }
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         WTCollection result = new WTArrayList();
         int size = CHUNK_SIZE, checker = 0;
         WTSet chunk = new WTHashSet(size);
         Iterator it = obs.persistableIterator();
         while (it.hasNext()) {
            chunk.add((Persistable)it.next());
            checker++;
            // A chunk is flushed when it holds CHUNK_SIZE objects or the iterator is exhausted, so
            // the last partial chunk is never lost.
            if (!it.hasNext() || checker >= size) {
               WTCollection chunkres = getAChunkShareMaps(chunk, container_ref, enabledstate, 0);
               if (chunkres != null && chunkres.size() > 0) {
                  result.addAll(chunkres);
               }
               checker = 0;
               chunk.clear();
            }
         }

         if (logger.isDebugEnabled()) {logger.debug("<= getObjectShareMaps - OUT: " + result.size() + ", shares: " + result);}
         result.inflate();
         return result;
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
      }
   }

   /**
    * Same batching as getObjectShareMaps, but each chunk is queried with sharing type 1, which
    * matches maps on sharedVersionRef.key.branchId rather than on the shared object id.
    */
   public WTCollection getVersionShareMaps(WTCollection vs, WTContainerRef container_ref, int enabledstate) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> getVersionShareMaps: container = " + getOidString(container_ref) + ", enabled status = " + enabledstate + ", object:\n" + showCollection(vs));}
      if (vs.isEmpty()) {
         logger.debug("   getObjectShareMaps - OUT: empty collection");
         return new WTArrayList();
      }
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         WTCollection result = new WTArrayList();
         int size = CHUNK_SIZE, checker = 0;
         WTSet chunk = new WTHashSet(size, 2);
         Iterator it = vs.persistableIterator();
         while (it.hasNext()) {
            chunk.add((Persistable)it.next());
            checker++;
            if (!it.hasNext() || checker >= size) {
               WTCollection chunkres = getAChunkShareMaps(chunk, container_ref, enabledstate, 1);
               if (chunkres != null && chunkres.size() > 0) {
                  result.addAll(chunkres);
               }
               checker = 0;
               chunk.clear();
            }
         }
         if (logger.isDebugEnabled()) {logger.debug("<= getVersionShareMaps - OUT: " + result.size() + ", shares: " + showCollection(result));}
         result.inflate();
         return result;
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
      }
   }

  /**
   * Gets all current share maps for provided objects and map enable flag to the
   * specified worktable.
   *
   * The enableFlag specifies if we check whether the SharedContainerMap is enabled or
   * disabled.
   */
  @Override
  public WTCollection getAllShareMaps(WTCollection objects, WTContainerRef worktable, int enableFlag) throws WTException {
    // Iterated contained objects are matched through version maps on their branch, all others
    // through object maps. Each group is queried only when it is non-empty, and the two results
    // are concatenated. Object shares of iterated contained objects are therefore not returned by
    // this method.
    if (logger.isDebugEnabled()) {
      logger.debug("=> getAllShareMaps: container = " + getOidString(worktable) + ", enabled status = " + enableFlag + "\n      objects: " + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   getObjectShareMaps - OUT: empty collection");
      return new WTArrayList();
    }

    WTArrayList objectShares = new WTArrayList();  // objects that cant have version-specific shares
    WTArrayList versionShares = new WTArrayList(); // objects that can have version-specific shares

    // partition objects
    Iterator i = objects.persistableIterator();
    while (i.hasNext()) {
      Object o = i.next();
      if ((o instanceof Iterated) && (o instanceof WTContained)) {
        versionShares.add(o);
      } else {
        objectShares.add(o);
      }
    }

    WTCollection objectShareMaps = null;
    WTCollection versionShareMaps = null;
    if (objectShares.size() > 0) {
      objectShareMaps = this.getObjectShareMaps(objectShares, worktable, enableFlag);
    }

    if (versionShares.size() > 0) {
      versionShareMaps = this.getVersionShareMaps(versionShares, worktable, enableFlag);
    }

    WTCollection shares = new WTArrayList();
    if ((objectShareMaps != null) && (objectShareMaps.size() > 0)) {
      shares.addAll(objectShareMaps);
    }

    if ((versionShareMaps != null) && (versionShareMaps.size() > 0)) {
      shares.addAll(versionShareMaps);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("<= getAllShareMaps - OUT: shares: " + showCollection(shares));
    }
    return shares;
  }

  /**
   * Removes the shares together with their folder-group shares and the other shares of the same
   * branch into the same folder.
   */
  @Override
  public void removeShares(WTCollection shares) throws WTException {
    removeShares(shares, true);
  }

  /**
   * In one transaction: optionally widens the set, checks DELETE on the maps and MODIFY on their
   * target folders, and sends REMOVE_SHARE, whose veto aborts everything. It then removes the
   * sharing ad hoc entries from the shared objects per target container and deletes the refreshed
   * maps in batches.
   */
  @Override
  public void removeShares(WTCollection shares, boolean includeRelatedShares) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("==> removeShares( WTCollection shares )- IN: " + showCollection(shares));
    }
    long start = System.currentTimeMillis();
    long startEvent;
    Transaction trans = new Transaction();
    try {
      trans.start();
      WTCollection allSharesToDelete;
      if (includeRelatedShares) {
        // The returned set already contains the input maps plus every map sharing a key with a
        // non-single input map.
        allSharesToDelete = includeFolderShares(shares);

        /*
         * Also remove the other shares of the same branches to the same target folders.
         */
        WTSet theOtherSmasToDelete = findOtherSharesOfSamePartToSameSharedFolder(shares);
        allSharesToDelete.addAll(theOtherSmasToDelete);
      } else {
        // Without related shares, the caller's collection itself is checked, announced and
        // deleted.
        allSharesToDelete = shares;
      }

      //-- Checking Access Control
      checkAccessControl(allSharesToDelete);

      //-- Sending Sharing event
      startEvent = System.currentTimeMillis();
      this.emitSharingEvent("REMOVE_SHARE", allSharesToDelete);
      if (logger.isTraceEnabled()) {
        long ms = System.currentTimeMillis();
        long interim = ms - startEvent;
        logger.trace("removeShares: event emitting finished in [" + interim + "] ms.");
      }

      // -- Removing shared objects
      Map<WTContainerRef, WTCollection[]> sharedSortedObjects = this.sortSharedObjs(allSharesToDelete);
      this.removeSharedObjectsAdHocControl(sharedSortedObjects);

      /*
       * Delete the shares in chunks of CHUNK_SIZE
       */
      WTSet remattrs = new WTHashSet(CHUNK_SIZE);
      // The maps are refreshed after the listeners ran, and the references of the refreshed
      // collection are what get deleted.
      WTCollection qualifiedShares = CollectionsHelper.manager.refresh(allSharesToDelete);
      Iterator qualifiedIterator = qualifiedShares.referenceIterator();
      while (qualifiedIterator.hasNext()) {
        remattrs.add(qualifiedIterator.next());
        // The batch is deleted once it exceeds CHUNK_SIZE, so with 2048 each full batch holds 2049
        // references; the remainder is deleted after the loop.
        if (remattrs.size() > CHUNK_SIZE) {//we reached the max of one chunk
          PersistenceHelper.manager.delete(remattrs);
          remattrs = new WTHashSet(CHUNK_SIZE);
          logger.trace("Starting a new chunk now.");
        }
      }

      //delete remaining shares which are less than CHUNK_SIZE
      if (remattrs.size() > 0) {
        logger.trace("Deleting rest of shares");
        PersistenceHelper.manager.delete(remattrs);
      }

      trans.commit();
      trans = null;
      if (logger.isDebugEnabled()) {
        logger.debug("==> removeShare( WTCollection shares ) - OUT: " + allSharesToDelete.size());
      }
    } finally {
      if (trans != null) {
        trans.rollback();
      }
      if (logger.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        long that = end - start;
        logger.trace("removeShares: method finished in [" + that + "] ms.");
      }
    }
  }

  /**
   * Finds the other version shares of the same branches to the same target folders as
   * the given share maps.
   *
   * @param collection SharedContainerMap objects
   *
   * @return the given share maps together with the other matching share maps
   *
   * @exception wt.util.WTException if one occurs
   */
  @Override
  public WTSet findOtherSharesOfSamePartToSameSharedFolder(final WTCollection collection) throws WTException {
    logger.trace("Entering findOtherSharesOfSamePartToSameSharedFolder...");
    long start = System.currentTimeMillis();
    Map<Long, Set<Long>> mapby = new HashMap<>();//target folder id -> branch ids
    /*
     * first we collect the branch ids of the shared versions, grouped by target folder id
     */
    Iterator listit = collection.persistableIterator();
    while (listit.hasNext()) {
      SharedContainerMap smap = (SharedContainerMap) listit.next();
      VersionReference shared_version_ref = smap.getSharedVersionRef();
      // Maps without a shared version, such as object shares, and maps without a target folder are
      // skipped. If none remain, an empty set is returned rather than the input.
      if ((shared_version_ref == null) || (shared_version_ref.getKey() == null)) {
        continue;
      }
      long branchId = ((VersionForeignKey) shared_version_ref.getKey()).getBranchId();
      ObjectReference targetFolderRef = smap.getTargetFolderRef();
      ObjectIdentifier key = (targetFolderRef == null) ? null : (ObjectIdentifier) targetFolderRef.getKey();
      if (key == null) {
        continue;
      }
      long targetFolderId = key.getId();

      Set<Long> set = mapby.get(targetFolderId);//many branchids
      if (set == null) {
        set = new HashSet<>();
        mapby.put(targetFolderId, set);
      }
      set.add(branchId);
    }
    if (mapby.isEmpty()) {
      return new WTHashSet();
    }

    // second we query the share maps of these branches in each target folder
    WTHashSet result = new WTHashSet(collection);
    Set<Map.Entry<Long, Set<Long>>> entrySet = mapby.entrySet();
    for (Map.Entry<Long, Set<Long>> entry : entrySet) {
      long targetFolderId = entry.getKey();
      Set<Long> getValue = entry.getValue();
      long[] longArray = new long[getValue.size()];
      int i = 0;
      for (long sharedBranchId : getValue) {
        longArray[i] = sharedBranchId;
        i++;
      }

      QuerySpec findOtherSmas = new QuerySpec();
      findOtherSmas.addClassList(SharedContainerMap.class, false);
      findOtherSmas.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.classname"), false);
      findOtherSmas.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), false);

      // One query per target folder: branch id IN that folder's branches AND target folder id
      // equal. Example: maps on branches 7 and 9 into folder 40, and on branch 7 into folder 41,
      // give two queries.
      SearchCondition borParts_sc = new SearchCondition(new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId"), "IN", new ArrayExpression(longArray));
      SearchCondition target_folder_sc = new SearchCondition(SharedContainerMap.class, "targetFolderRef.key.id", "=", targetFolderId);
      findOtherSmas.appendOpenParen();
      findOtherSmas.appendWhere(borParts_sc, new int[]{0});
      findOtherSmas.appendAnd();
      findOtherSmas.appendWhere(target_folder_sc, new int[]{0});
      findOtherSmas.appendCloseParen();
      if (logger.isDebugEnabled()) {
        logger.debug("query for one target folder is " + findOtherSmas);
      }
      PersistenceHelper.manager.find(findOtherSmas, result);//result collection is reused
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Found number of results: " + result.size());
    }
    if (logger.isTraceEnabled()) {
      long end = System.currentTimeMillis();
      long time = end - start;
      logger.trace("method finished in [" + time + "] ms.");
    }
    return result;
  }

  /**
   * Get objects shared on the specified worktable.
   */
  @Override
  public WTCollection getSharedObjects(WTCollection objects, WTContainerRef worktable) throws WTException {
    // Returns those of the given objects that are shared into the worktable through enabled maps,
    // in input order. The maps are collected with access off. Each object then matches either an
    // object map's reference or, when iterated, a version map's version reference built from it.
    if (logger.isDebugEnabled()) {
      logger.debug("=> getSharedObjects: container = " + getOidString(worktable) + ", objects:\n" + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   getSharedObjects - OUT: empty collection");
      return new WTArrayList();
    }

    Set<ObjectReference> objectKeys = new HashSet<>(); // keys of objects shared thru object-maps
    Set<VersionReference> versionKeys = new HashSet<>(); // keys of iterations shared thru version-maps

    // Use the following to get all shares without having to do a getObjectShareMaps and getVersionShareMaps
    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WTCollection allShares = this.getAllShareMaps(objects, worktable, 1);
      if (allShares.size() == 0) {
        logger.debug("   getSharedObjects - OUT: no map");
        return new WTArrayList();
      }

      Iterator i = allShares.persistableIterator();
      while (i.hasNext()) {
        SharedContainerMap map = (SharedContainerMap) i.next();
        if (map.isVersionShare()) {
          versionKeys.add(map.getSharedVersionRef());
        } else {
          objectKeys.add(map.getSharedObjectRef());
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }

    WTArrayList sharedObjects = new WTArrayList();
    Iterator i = objects.persistableIterator();
    while (i.hasNext()) {
      Persistable obj = (Persistable) i.next();
      // An object matching neither kind of key is left out; non-iterated objects are only checked
      // against object map references.
      if (objectKeys.contains(ObjectReference.newObjectReference(obj))) {
        sharedObjects.add(obj);
      } else if (obj instanceof Iterated) {
        if (versionKeys.contains(VersionReference.newVersionReference((Iterated) obj))) {
          sharedObjects.add(obj);
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("   getSharedObjects - OUT: " + showCollection(sharedObjects));
    }
    return sharedObjects;
  }

  /**
   * Retrieves the contents of a shared folder for the given config spec and object
   * types.
   */
  @Override
  public WTCollection getSharedFolderContents(Folder qualifyingFolder, ConfigSpec configSpec, Class[] typeFilters) throws WTException {
    // Runs one content query per type filter, joined by UNION ALL and each optionally narrowed by
    // the config spec, then inflates the ids. Unlike the single-folder variant, duplicates are not
    // removed and nothing is sorted. An empty filter array returns an empty list without any
    // query.
    if (logger.isDebugEnabled()) {
      logger.debug("=> getSharedFolderContents: " + qualifyingFolder.getName());
    }
    if (typeFilters.length == 0) {
      return new WTArrayList();
    }

    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    WTCollection filteredContent;
    try {
      CompoundQuerySpec compoundQS = new CompoundQuerySpec();
      try {
        compoundQS.setSetOperator(SetOperator.UNION_ALL);
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }

      for (Class typeFilter : typeFilters) {
        compoundQS.addComponent(getFolderContentQS(qualifyingFolder, configSpec, typeFilter));
      }
      compoundQS.setAdvancedQueryEnabled(true);

      QueryResult qr = PersistenceHelper.manager.find(compoundQS);
      InflateSpec iSpec;
      try {
        iSpec = new InflateSpec(new ObjectVectorOidArray(qr.getObjectVectorIfc(), 1));
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
      filteredContent = new WTArrayList(PersistenceHelper.manager.find(iSpec));
    } finally {
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("   getSharedFolderContents - OUT: " + showCollection(filteredContent));
    }
    return filteredContent;
  }

  /**
   * removes all shares for the input objects on the specified context.
   */
  @Override
  public void undoShares(WTCollection objects, WTContainerRef context) throws WTException {
    // Status 0 also removes disabled shares, and the related folder and branch shares are
    // included.
    removeShares(getAllShareMaps(objects, context, 0));
  }

  /**
   * returns a message if the remove is not a valid client operation. Otherwise returns
   * null.
   */
  @Override
  public LocalizableMessage isRemoveValidClientOp(SharedContainerMap map) throws WTException {
    // Turns a checkValidOp failure into a localized INVALID_OPERATION message naming the shared
    // object; null means the remove is allowed.
    try {
      checkValidOp(map, "5");
    } catch (WTException we) {
      WTMessage innerMessage = new WTMessage("wt.inf.sharing.sharingResource", sharingResource.REMOVE_SHARE, null);
      Object[] msgArgs = {((WTObject) map.getShared()).getDisplayIdentifier(), innerMessage};
      return new WTMessage("wt.inf.sharing.sharingResource", sharingResource.INVALID_OPERATION, msgArgs);
    }
    return null; //valid operation
  }

  /**
   * Returns every map, in any container and state, whose shared object id is one of the objects'
   * ids, or whose shared version branch is the branch of one of the iterated objects. The array
   * named branchIds holds object ids.
   */
  @Override
  public WTCollection getSharedContainerMaps(WTCollection sharedObjects) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=>  getSharedContainerMaps for objects: " + showCollection(sharedObjects));
    }
    WTHashSet maps = new WTHashSet();

    if ((sharedObjects != null) && (sharedObjects.size() > 0)) {

      //inflate the objects
      CollectionsHelper.inflate(sharedObjects);
      QuerySpec query = new QuerySpec(SharedContainerMap.class);
      long[] branchIds = new long[sharedObjects.size()];
      List arrBranchId = new ArrayList();
      int iIndex = 0;
      Iterator it = sharedObjects.persistableIterator();

      //Create the query string into the arrays for search conditions
      while (it.hasNext()) {
        Persistable p = (Persistable) it.next();
        branchIds[iIndex] = p.getPersistInfo().getObjectIdentifier().getId();

        //Get the branch id's of versions
        if (p instanceof Iterated) {
          Iterated version = (Iterated) p;
          arrBranchId.add(version.getBranchIdentifier());
        }
        ++iIndex;
      }

      //create the condition for searching the objects
      SearchCondition sc = new SearchCondition(SharedContainerMap.class, "sharedObjectRef.key.id", branchIds);
      query.appendWhere(sc, new int[]{0});

      //create the condition for searching version objects
      if (arrBranchId.size() > 0) {
        long[] vBranchIds = new long[arrBranchId.size()];
        int vIndex = 0;
        it = arrBranchId.iterator();

        //put all the version object branch id's onto an array
        while (it.hasNext()) {
          Long longVal = (Long) it.next();
          vBranchIds[vIndex] = longVal;
          ++vIndex;
        }

        //and add to the query and combine using an 'OR' clause
        query.appendOr();
        sc = new SearchCondition(SharedContainerMap.class, "sharedVersionRef.key.branchId", vBranchIds);
        query.appendWhere(sc, new int[]{0});
      }

      //get the results
      maps = (WTHashSet) PersistenceHelper.manager.find(query, maps);

    }

    if (logger.isDebugEnabled()) {
      logger.debug("  getSharedContainerMaps -- OUT" + showCollection(maps));
    }

    return maps;
  }

  /**
   * Records a share summary.
   */
  @Override
  public WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
          boolean isShortcut) throws WTException {
    return createShares(objects, context, sharedFolder, shareKind, state, isShortcut, true);
  }

  /**
   * Provides the implementation for
   *
   * <pre>
   * createShares(WTCollection objects, WTContainerRef context,
   * Folder sharedFolder, ShareKind shareKind, State state, boolean isShortcut)
   * </pre>
   *
   * except that, there is an additional parameter to state, whether a summary
   * should be recorded for the share just performed.
   *
   * @param sendSummary <b>true</b> by default. Otherwise <b>false</b> if no summary
   * should be recorded.
   *
   */
  @Override
  public WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
          boolean isShortcut, boolean sendSummary) throws WTException {
    // Bulk share creation in one transaction. Revision and state shares first reject sandbox
    // one-off versions, and the sandbox validator checks the folder. The target container's
    // delegate validates the whole set. Existing maps are looked up once, the objects are locked
    // and refreshed, and each valid object without a kept duplicate gets a new single map.
    // Conflicting duplicates are deleted, access is set, keys are set to map ids and ADD_SHARE is
    // sent.
    if (logger.isDebugEnabled()) {
      logger.debug("=> createShares: " + objects.size() + ", container = " + context.getName() + ", folder = "
              + ((sharedFolder == null) ? "null" : sharedFolder.getName()) + ", kind = " + shareKind.getDisplay() + ", state = " + state
              + ", shortcut = " + isShortcut + "\n   objects:\n" + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   createShares - OUT: empty objects");
      return new WTArrayList();
    }
    long start = System.currentTimeMillis();

    // Prevent one-off versions from being shared
    if (shareKind.equals(ShareKind.REVISION) || shareKind.equals(ShareKind.STATE)) {
      checkOneOffs(objects);
    }

    //Check for Share Parent Folder on Sandbox folders
    SandboxACValidatorHelper.checkAccessForShareOperation(objects, sharedFolder);

    Transaction trans = new Transaction();
    try {
      trans.start();
      WTContainer targetContainer = (WTContainer) context.getObject();
      DataSharingDelegate delegate = delegateFactory.get(targetContainer);
      delegate.checkValidShare(objects, targetContainer, true);

      WTArrayList shares = new WTArrayList();
      WTArrayList objectGrantStore = new WTArrayList(objects.size(), objects.getKeyMask());
      WTPrincipalReference creator = SessionHelper.manager.getPrincipalReference();

      //find all the previous SharedContainerMaps that exist on the source containers
      Map<WTReference, SharedContainerMap> prevSMaps = getDuplicatesMap(objects, context);

      //refresh the objects so that we can get the latest iteration info
      CollectionsHelper.manager.refresh(objects, RefreshSpec.LOCK_AND_REFRESH);
      // *** Begin Creating SharedContainerMaps ***//
      WTSet dupShares = new WTHashSet();
      Iterator objIter = objects.persistableIterator();
      while (objIter.hasNext()) {
        Persistable object = (Persistable) objIter.next();
        if (isValidShare(object, context)) {
          SharedContainerMap dupMap = checkForExistingShare(context, sharedFolder, shareKind, prevSMaps, dupShares, object);
          if (dupMap != null) {
            continue; //we found a dup and there'll already be a share
          }

          //create a new shared container map
          SharedContainerMap sharedMap = SharedContainerMap.newSharedContainerMap();
          sharedMap.setTargetContainerRef(context);
          sharedMap.setSourceContainerRef(DataSharingHelper.getContainerReference(object));
          sharedMap.setCreatorRef(creator);
          // Share type 1 marks each new map as a single share, which processDuplicate and
          // includeFolderShares treat as standalone.
          sharedMap.setShareType(1);

          //set shared folder if there is one
          if (sharedFolder != null) {
            sharedMap.setTargetFolderRef(ObjectReference.newObjectReference(sharedFolder));
          }

          //based on the type of share, setup the map's appropriate attributes
          if ((object instanceof Iterated) && !shareKind.equals(ShareKind.OBJECT)) {
            if (shareKind.equals(ShareKind.VERSION)) {
              sharedMap.setIterationId((((Iterated) object).getIterationInfo()).getIdentifier());
              sharedMap.setSharedVersionRef(VersionReference.newVersionReference((Iterated) object));
            } else if (shareKind.equals(ShareKind.REVISION) || shareKind.equals(ShareKind.STATE)) {
              // The object variable is replaced by the selected iteration, which may be null, and
              // that value drives the access grant and the summary.
              object = handleRevisionOrStateShare(shareKind, state, sharedMap, object);
            } else {
              throw new WTRuntimeException("Can't handle this kind: " + shareKind.getDisplay());
            }
          } else {
            sharedMap.setIterationId(null);
            sharedMap.setSharedObjectRef(ObjectReference.newObjectReference(object));
          }

          //set whether or not we're creating a shortcut share
          sharedMap.setShortcut(isShortcut);

          //add the object to our grant store collection so we can set acl's
          if ((object != null) && !isShortcut) {
            // A null selection, meaning no iteration in the requested state, or a shortcut share
            // gets no object access.
            objectGrantStore.connect(object, objects);
          }

          shares.add(sharedMap);
          addToSummary(object, sharedFolder, sendSummary);
        }
      }
      // Duplicates queued while looping are deleted together, with access enforcement off.
      deleteDupShares(dupShares);

      if (!shares.isEmpty()) {
        // The maps returned by setMapAccess are the ones whose keys are set, that are refreshed
        // and that are announced, while the method returns the local list.
        WTCollection partialEntries = delegate.setMapAccess(shares);
        // The final 1 is the folder sharing rule given to the delegate; the single-share path
        // through setAccessControl passes the share type in the same position.
        delegate.setObjectAccess(objectGrantStore, targetContainer, shareKind.equals(ShareKind.VERSION), sharedFolder, 1);
        // Each map's key becomes its own id, which requires the maps to be stored by this point.
        setSharedKeys(partialEntries);
        CollectionsHelper.manager.refresh(objects);
        this.emitSharingEvent("ADD_SHARE", partialEntries);
      }

      trans.commit();
      trans = null;
      if (logger.isDebugEnabled()) {
        logger.debug("   createShares - OUT: " + showCollection(shares));
      }

      return shares;
    } finally {
      if (trans != null) {
        logger.trace("CreateShares failed. ");
        trans.rollback();
      }
      if (logger.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        long that = end - start;
        logger.trace("createShares: method finished in [" + that + "] ms.");
      }
    }
  }

  /**
   * Looks up a previous map by version reference for iterated objects, falling back to the object
   * reference. processDuplicate then keeps it, returning it so no new map is made, or queues it in
   * dupShares for deletion and returns null.
   */
  private SharedContainerMap checkForExistingShare(WTContainerRef context, Folder sharedFolder, ShareKind shareKind,
          Map<WTReference, SharedContainerMap> prevSMaps, WTSet dupShares, Persistable object) throws WTException {
    logger.trace("Entering checkForExistingShare...");
    SharedContainerMap dupMap = null;
    if (object instanceof Iterated) {
      dupMap = prevSMaps.get(VersionReference.newVersionReference((Iterated) object));
    }
    if (dupMap == null) {
      dupMap = prevSMaps.get(ObjectReference.newObjectReference(object));
    }
    if (dupMap != null) {
      dupMap = processDuplicate(object, dupMap, context, sharedFolder, shareKind, dupShares);
    }
    return dupMap;
  }

  /**
   * Sets up the map for a revision or state share and returns the selected iteration,
   * or null if none is selected.
   */
  private Persistable handleRevisionOrStateShare(ShareKind shareKind, State state, SharedContainerMap sharedMap, Persistable object)
          throws WTException {
    // revision and state shares refer to the master, not to an iteration
    sharedMap.setIterationId(null);
    sharedMap.setSharedMasterRef(((Iterated) object).getMasterReference());
    // A state share needs a lifecycle state and throws STATE_REQUIRED without one. Revision shares
    // keep the state null, so getSelectedIteration then limits itself to latest iterations and
    // DataSharingHelper.getGreatestAndLatest picks one.
    if (shareKind.equals(ShareKind.STATE)) {
      if (state == null) {
        throw new WTException("wt.inf.sharing.sharingResource", sharingResource.STATE_REQUIRED, null);
      }
      sharedMap.setLcState(state);
    }

    // A null result, when no iteration of the master qualifies, leaves the map without a shared
    // object.
    Iterated sharedObject = getSelectedIteration((Iterated) object, state, null);
    if (sharedObject != null) {
      sharedMap.setSharedObjectRef(ObjectReference.newObjectReference(sharedObject));

      // the user must be able to read the selected iteration
      AccessControlHelper.manager.checkAccess(sharedObject, AccessPermission.READ);
    }
    return sharedObject;
  }

  /**
   * Sets each map's key to its own id and saves in batches. A batch is saved once j exceeds
   * CHUNK_SIZE, so 2049 maps at a time by default, and the rest after the loop. The collection is
   * refreshed at the end so that callers see the saved state.
   */
  private void setSharedKeys(WTCollection partialEntries) throws WTException {
    logger.trace("Entering setSharedKeys...");
    //set the share keys
    Iterator mapIter = partialEntries.persistableIterator();
    WTSet chunk = new WTHashSet();
    int j = 0;
    while (mapIter.hasNext()) {
      SharedContainerMap sharedMap = (SharedContainerMap) mapIter.next();
      sharedMap.setShareKey(getId(sharedMap));
      chunk.add(sharedMap);
      ++j;
      if (j > CHUNK_SIZE) {
        PersistenceHelper.manager.save(chunk);
        logger.trace("Reached the limit of one chunk, restarting a new one now.");
        chunk.clear();
        j = 0;
      }
    }
    if (chunk.size() > 0) {
      PersistenceHelper.manager.save(chunk);
    }
    CollectionsHelper.manager.refresh(partialEntries);
  }

  /**
   * Deletes the queued duplicates with access enforcement off; null or empty input does nothing.
   */
  private void deleteDupShares(WTSet dupShares) throws WTException {
    logger.trace("Entering deleteDupShares...");
    if ((dupShares != null) && (dupShares.size() > 0)) {
      boolean isAll = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        PersistenceHelper.manager.delete(dupShares);
      } finally {
        SessionServerHelper.manager.setAccessEnforced(isAll);
      }
    }
  }

	/**
	 * Share a folder and its contents to a container.
	 * @param sourceFolder
	 * @param targetContainerRef
	 * @param targetFolder
	 * @param isShortcut
	 * @return
	 * @throws WTException
	 */                                                                   
	@Override
	public SharedContainerMap shareFolder(Folder sourceFolder, WTContainerRef targetContainerRef, Folder targetFolder, boolean isShortcut) throws WTException {
		// Shares a folder and all shareable items below it in one transaction. A folder map that
		// processDuplicate keeps is returned without sharing the contents again.
		if (logger.isDebugEnabled()) {
			logger.debug("=> shareFolder: "+sourceFolder.getName()+", container = "+targetContainerRef.getName()+", folder = "+(targetFolder == null ? "null" : targetFolder.getName())+", shortcut = "+isShortcut);
		}

		if (!isValidShare(sourceFolder, targetContainerRef)) {
			throw new WTException("wt.inf.sharing.sharingResource", sharingResource.NOT_SHAREABLE, new Object[] {IdentityFactory.getDisplayIdentity(sourceFolder)} );
		}

		Transaction tx = new Transaction();
		try {
			tx.start();

			// The lock call returns the instance used for the rest of the method.
			Folder loc_source1 = (Folder)DataSharingServerHelper.lock(sourceFolder);
			// check for duplicates
			SharedContainerMap newMap = getDuplicate(loc_source1, targetContainerRef, targetFolder, ShareKind.OBJECT);
			if (logger.isDebugEnabled()) {
				logger.debug("   duplicate = "+getOid(newMap));
			}

			if (newMap == null) {
			//	share the folder
				newMap = sharePersistable(loc_source1, targetContainerRef, targetFolder, 0L, 3, ShareKind.OBJECT, isShortcut, targetFolder);

			//	share the folder contents
				List folderContents = getFolderContents(loc_source1, new HashMap<>());
				long shareKey = newMap.getShareKey();
				WTArrayList sharedObjs = shareObjectSet(folderContents, targetContainerRef, targetFolder, shareKey, 3, ShareKind.VERSION, isShortcut);
			//	process any vetoable listener actions
				emitSharingEvent("ADD_SHARE", sharedObjs);

				if (logger.isDebugEnabled()) {
					logger.debug("   shareFolder - OUT: "+shareKey+", maps = "+showCollection(sharedObjs));
				}
			}

			tx.commit();
			tx = null;

			return newMap;
		} finally {
			if (tx != null) { tx.rollback(); }
		}
	}

	/**
	 * Decides from the class of the object's container. Anything in a product or library is
	 * read-only, and parts in a project are read-only; everything else is not. The class is loaded
	 * by name, and an unknown name becomes WTRuntimeException.
	 */
	@Override
	public boolean isSharingReadOnly(WTContained containedObject)throws WTException{
		try {
			Class  loc_containerClass	= Class.forName(containedObject.getContainerReference().getKey().getClassname());
			if ( PDMLinkProduct.class.isAssignableFrom(loc_containerClass) || WTLibrary.class.isAssignableFrom(loc_containerClass)){
				return true;
			}else if(Project2.class.isAssignableFrom(loc_containerClass)&& (containedObject instanceof WTPart) ){
				return true;
			}else{
				return false;
			}
		}catch (ClassNotFoundException e){
			throw new WTRuntimeException(e);
		}

	}


	/**
	 * Same as outOfSyncShares with the project's navigation criteria applied.
	 */
	@Override
	public WTKeyedMap outOfDateShares(WTCollection targetContainerBaselines, WTContainer parentContainer) throws WTException {
		return outOfSyncShares(targetContainerBaselines, parentContainer, false);
	}

	/**
	 * Maps each baselined object to IN_SYNC, OUT_OF_SYNC or NO_SYNC. Outside a project, or when
	 * the project hides the indicator, every contained input is IN_SYNC without any query.
	 * Otherwise the inputs' sandbox baseline members are compared with the iterations the project
	 * uses: the latest ones, or those chosen by the populated navigation criteria. WTDocuments
	 * whose branch is shared to the project are also evaluated against those criteria.
	 */
	@Override
	public WTKeyedMap outOfSyncShares(
			WTCollection targetContainerBaselines,
			WTContainer parentContainer,
			boolean ignoreNavigation) throws WTException {
		logger.trace("Entering outOfSyncShares...");
		long nStart = System.currentTimeMillis();
		WTKeyedMap sharedObjectsStatusMap = new WTKeyedHashMap(targetContainerBaselines.size());

		// Example: in a product every WTContained input is IN_SYNC, and a project with the
		// indicator turned off gives the same.
		if (		parentContainer == null || 
					!(parentContainer instanceof Project2) ||
					(parentContainer instanceof Project2) && !((Project2) parentContainer).isShowOutOfDateShareIndicator()) {
			logger.trace("=> not a project OR project with out of date share indicator set to false, skipping outOfDateShares processing");
			Iterator it = targetContainerBaselines.persistableIterator();
			while (it.hasNext()) {
				Persistable nextItem = (Persistable)it.next();
				if (nextItem instanceof WTContained) {
					sharedObjectsStatusMap.put(nextItem, DataSharingHelper.SharingFilterStatus.IN_SYNC);
	            }
			}
			return sharedObjectsStatusMap;
		}

		WTCollection sbms = sandboxBaselineMembers(targetContainerBaselines, parentContainer);
		WTSet iteratedObjectsIamUsing = new WTHashSet();
		NavigationCriteria project_crit = null;
		Project2 project = (Project2) parentContainer;
        ObjectReference projNavCritRef = project.getNavigationCriteriaRef();
        //	use the latest iterations unless navigation criteria apply
		if (ignoreNavigation || (projNavCritRef == null) || (projNavCritRef.getKey() == null)) {
			// With navigation ignored or unset, the baseline members themselves are taken as the
			// iterations in use.
			iteratedObjectsIamUsing = getLatestIterations(sbms);
		} else {
            NavigationCriteria project_crit_1 = (NavigationCriteria) projNavCritRef.getObject();
         	project_crit= NavigationCriteriaHelper.service.getPopulatedNavigationCriteria(project_crit_1);
 			iteratedObjectsIamUsing = getIterationsByConfigSpec(sbms, project_crit);
    		// consider wtdocuments whose branch is shared to the project
    		WTSet wtDocs = getWTDocVRsSharedToProj(project, targetContainerBaselines);
    		if(wtDocs.size()>0){
    			// The document statuses go in first; putAll below replaces the status of any
    			// object present in both maps.
    			sharedObjectsStatusMap = getStatusForWTDocuments(targetContainerBaselines, getIterationsByConfigSpec(wtDocs, project_crit));
    		}
        }
		sharedObjectsStatusMap.putAll(getStatusForBaselinedObjs(sbms, iteratedObjectsIamUsing));

		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("outOfSyncShares finished in [" + (nEnd - nStart) + "] ms.");
		} else {
			logger.debug("    outOfDateShares -- OUT");
		}
		return sharedObjectsStatusMap;
	}

	/**
	 * Computes the sharing status of each WTDocument in the collection against the given iterations.
	 * @param targetContainerBaselines
	 * @param iteratedObjectsIamUsing
	 * @return map of WTDocument to its sharing status
	 * @throws WTException
	 */
	private WTKeyedMap getStatusForWTDocuments(
			WTCollection targetContainerBaselines,
			WTSet iteratedObjectsIamUsing) throws WTException {
		// For each WTDocument input: IN_SYNC when it is itself among the used iterations.
		// Otherwise the first used iteration with the same master decides, IN_SYNC on the same
		// branch and OUT_OF_SYNC on another. NO_SYNC when no used iteration shares its master.
		// Example: a used iteration of the same master on another branch gives OUT_OF_SYNC.
		logger.trace("Entering getStatusForWTDocuments...");
		WTKeyedMap result = new WTKeyedHashMap(targetContainerBaselines.size());
		WTCollection src = targetContainerBaselines.subCollection(WTDocument.class, true);
		Iterator it = src.persistableIterator();
		while(it.hasNext()){
			DataSharingHelper.SharingFilterStatus status = null;
			boolean found = false;
			WTDocument wtd = (WTDocument) it.next();
			if (!iteratedObjectsIamUsing.contains(wtd)) {
				Iterator it2 = iteratedObjectsIamUsing.persistableIterator();
				while(it2.hasNext() && !found) {
					WTDocument iteratedDoc = (WTDocument) it2.next();
					if (wtd.getMasterReference().equals(iteratedDoc.getMasterReference())) {
						// Branch identifiers are primitive longs, so == compares their values.
						if (wtd.getBranchIdentifier() == iteratedDoc.getBranchIdentifier()) {
							status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
						} else {
							status = DataSharingHelper.SharingFilterStatus.OUT_OF_SYNC;
						}
						found = true;
					}
				}
				if (!found) {
					status = DataSharingHelper.SharingFilterStatus.NO_SYNC;
				}
			} else {
				status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
			}
			result.put(wtd, status);
			if (logger.isDebugEnabled()) {
				logger.debug("getStatusForWTDocuments -- putting share status in result-map "
						+ wtd
						+ " as "
						+ status);
			}
		}
		return result;
	}

	/**
	 * @param project
	 * @param targetContainerBaselines
     * @return WTSet of WTDocuments
     */
	private static WTSet getWTDocVRsSharedToProj(Project2 project, WTCollection targetContainerBaselines)throws WTException {
		// Selects, with access off, the version references of maps into this project whose shared
		// branch id is among the ids of the input documents. The query selects only the shared
		// version class name and branch id. No WTDocument in the input returns an empty set
		// without any query.
		long nStart = System.currentTimeMillis();
		logger.trace("Entering getWTDocVRsSharedToProj...");
	    // anything to analyse?
		WTCollection source = targetContainerBaselines.subCollection(WTDocument.class, true);
		int size = source.size();
		WTHashSet result = new WTHashSet(size, 2);
		if (size == 0) {
			logger.debug("No wtdocument in the list. Do nothing.");
			return result;
		}
		WTCollection input = new WTHashSet(source, 2);

		// The project's own id restricts the maps to those targeting it.
		long targetContainerID = project.getPersistInfo().getObjectIdentifier().getId();

        Class toCheck = SharedContainerMap.class;
        QuerySpec qs = new QuerySpec();
        int varIndex = qs.appendClassList(toCheck, false);
        int[] iArr = { varIndex };

        // select sharedVersionRef.key.classname
        qs.appendSelect(
        		new ClassAttribute(toCheck, "sharedVersionRef.key.classname"),
        		iArr, false
        );
        // select sharedVersionRef.key.branchId
        qs.appendSelect(
        		new ClassAttribute(toCheck, "sharedVersionRef.key.branchId"),
        		iArr, false
        );

        // targetContainerRef.key.id = targetContainerID
        qs.appendWhere(
        		new SearchCondition(
        						new ClassAttribute(toCheck, "targetContainerRef.key.id"),
        						"=",
        						new ConstantExpression(Long.valueOf(targetContainerID)) ),
        		iArr);
        qs.appendAnd();

        // sharedVersionRef.key.branchId in the input ids
        qs.appendWhere(
        		new SearchCondition(
        						new ClassAttribute(toCheck, "sharedVersionRef.key.branchId"),
        						"IN",
        						new ArrayExpression( input.toIdArray() )),
        						iArr);

        if(logger.isDebugEnabled()){
            logger.debug("getWTDocVRsSharedToProj: query spec is: \n"+qs);
        }

        boolean setAccessControl = SessionServerHelper.manager.setAccessEnforced(false);
        try{
			PersistenceHelper.manager.find(qs, result);
        }finally {
        	 SessionServerHelper.manager.setAccessEnforced(setAccessControl);
        }

		if(logger.isDebugEnabled()){
			logger.debug("getWTDocVRsSharedToProj: found wtdocuments: "+result);
        }
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("getWTDocVRsSharedToProj finished in [" + (nEnd - nStart) + "] ms.");
		}
		return result;
	}

    /**
     * Treats the given members as the iterations in use: they are copied through a second set,
     * deflated so only references remain, and added to the result.
     */
    private static WTSet getLatestIterations(WTCollection workingIterations) throws WTException {
        WTSet result = new WTHashSet(workingIterations.size(), 1);
        WTSet loc_baselinedObjects_copy = new WTHashSet(workingIterations, 2);
        loc_baselinedObjects_copy.deflate();
        result.addAll(loc_baselinedObjects_copy);
        return result;
    }

	/**
	 * @param workingIterations
	 * @param crit
	 * @return
	 * @throws WTException
	 * @throws PersistenceException
	 * Returns WTSet of Iterated objects  populated according with the crit criteria.
	 */
	private static WTSet getIterationsByConfigSpec(
			WTCollection workingIterations,
			NavigationCriteria crit) 
				throws WTException, PersistenceException {
		// Turns each iteration into its master, asks ConfigHelper with access off for the
		// iterations that the criteria's config specs select for those masters, and returns them
		// deflated.
		logger.trace("Entering getIterationsByConfigSpec...");
		WTArrayList aux = new WTArrayList(workingIterations.size());
	    for(Iterator it = workingIterations.persistableIterator(); it.hasNext(); ){
	    	Iterated loc_iteration = (Iterated) it.next();
	    	aux.add(loc_iteration.getMasterReference());
		}
		ObjectVectorIfc loc_ov = new ObjectVector();
		for (Iterator it = aux.persistableIterator(); it.hasNext(); ){
			loc_ov.addElement(it.next());
		}
		wt.fc.QueryResult results = new QueryResult(loc_ov);

		WTSet iteratedObjectsIamUsing = null;
		boolean loc_setLastAccessControlState = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// filteredIterationsOf receives the masters and returns the chosen iteration for each
			// master the config specs accept.
			results = ConfigHelper.service.filteredIterationsOf( results, crit.getConfigSpecs());
			iteratedObjectsIamUsing = new WTHashSet(results);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(loc_setLastAccessControlState);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Navigated objects are: " + iteratedObjectsIamUsing);
		}
		aux.deflate();
		iteratedObjectsIamUsing.deflate();
		return iteratedObjectsIamUsing;
	}

	/**
	 * Returns the inputs that are role B of a BaselineMember link whose role A is a
	 * SandboxBaseline. Links are joined to SandboxBaseline on role A id, role B id must be one of
	 * the input ids, and subclasses of BaselineMember are excluded. Only the role B class name and
	 * id are selected, and connectAll ties the result back to the input objects.
	 */
	@Override
	public WTCollection sandboxBaselineMembers(WTCollection baselines, WTContainer targetContainer) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=>  sandboxBaselineMembers "+showCollection(baselines));
		}
		WTHashSet result = new WTHashSet();

		QuerySpec qs = new QuerySpec();
		int bljIdx = qs.appendClassList(BaselineMember.class, false);
		int cmlIdx = qs.appendClassList(SandboxBaseline.class, false);

		try {
			qs.setDescendantsIncluded(false, bljIdx);
		} catch(WTPropertyVetoException wtve) {
			throw new WTException(wtve);
		}
			//	default classname and id
		qs.appendSelectAttribute("roleBObjectRef.key.classname", bljIdx, false);
		qs.appendSelectAttribute("roleBObjectRef.key.id", bljIdx, false);

		SearchCondition sc = new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id",
				SandboxBaseline.class,"thePersistInfo.theObjectIdentifier.id");

		qs.appendWhere(sc, new int[]{bljIdx, cmlIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", baselines.toIdArray()), new int[]{bljIdx});

		PersistenceServerHelper.manager.query(qs, result);
		result.connectAll(baselines, false);

		if (logger.isDebugEnabled()) {
			logger.debug("    sandboxBaselineMembers -- OUT"+showCollection(result));
		}
		return result;
	}

	/**
	 * Emits a sharing event on the collection (or keyed map) and throws an exception to veto the event if there is an abort.
	 * @param eventType the event type (ADD_SHARE, REMOVE_SHARE)
	 * @param shareMaps the collection SharedContainerMap objects that should be processed
	 * @throws WTException if the operation is vetoed
	 */
	@Override
	public void emitSharingEvent(String eventType, WTCollection shareMaps) throws WTException {
		// Used by every public operation to announce its maps.
		if (logger.isDebugEnabled()) {
			logger.debug("=> emitSharingEvent: "+eventType+"\n   maps = "+showCollection(shareMaps));
		}

		// Empty input sends nothing, so listeners do not receive empty events.
		if (shareMaps.isEmpty()) {
			logger.debug("   emitSharingEvent - OUT: empty list");
			return;
		}

		// The type string is validated before the event is built.
		DataSharingServiceEvent.checkEventType(eventType);

		DataSharingServiceEvent event = new DataSharingServiceEvent(eventType, shareMaps);
		// A listener vetoes by throwing; the exception propagates, and the caller's transaction is
		// rolled back in its finally block.
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());

		logger.trace("   emitSharingEvent - OUT");
	}

	/**
	 * Same as the collection form, for events whose payload is a keyed map, such as the permission
	 * sync events.
	 */
	public void emitSharingEvent(String eventType, WTKeyedMap shareMaps) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> emitSharingEvent: "+eventType+"\n   maps = "+shareMaps);
		}

		if (shareMaps.isEmpty()) {
			logger.debug("   emitSharingEvent - OUT: empty list");
			return;
		}

		DataSharingServiceEvent.checkEventType(eventType);

		DataSharingServiceEvent event = new DataSharingServiceEvent(eventType, shareMaps);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());

		logger.trace("   emitSharingEvent - OUT");
	}

	/**
	 * Declares the ADD_SHARE and REMOVE_SHARE event branches with the manager service; the other
	 * types emitted here are not declared in this method.
	 */
	@Override
	public void registerEvents(ManagerService manager) {
		manager.addEventBranch(
				DataSharingServiceEvent.generateEventKey("ADD_SHARE"),
				DataSharingServiceEvent.class.getName(),
				"ADD_SHARE");

		manager.addEventBranch(
				DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"),
				DataSharingServiceEvent.class.getName(),
				"REMOVE_SHARE");

	}

	/**
	 * Wraps the private overload in a transaction, with no target folder and folder sharing rule
	 * 1.
	 */
	@Override
	public SharedContainerMap setAccessControl(SharedContainerMap map, WTContainer container, Persistable obj) throws WTException {
		logger.trace("=> setAccessControl");

		Transaction tx = new Transaction();
		try {
			tx.start();

			SharedContainerMap result = setAccessControl(map, container, obj, null, 1);

			tx.commit();
			tx = null;
			logger.trace("  setAccessControl -- OUT");
			return result;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
		}
	}

	/**
	 * Gets the default object level access for the specified principal,
	 * as given by the delegate for the shared container.
	 * @param user
	 * @param sharedContainerRef
	 * @param sharedFolder
	 * @return the default object level access.
	 */
	@Override
	public Map getDefaultObjectAccess(WTPrincipal user, WTContainerRef sharedContainerRef, Folder sharedFolder) throws WTException {
		// Asks the delegate of the shared container; the container is fetched through the
		// reference.
		return delegateFactory.get((WTContainer)sharedContainerRef.getObject()).getDefaultObjectAccess(user, sharedContainerRef, sharedFolder);
	}

	/**
	 * Delegates to the delegate of the target container and returns its result.
	 */
	@Override
	public boolean propagateFolderAccessChanges(WTPrincipal rolePrincipal, WTContainerRef targetContainerRef, Folder rootFolder, 
			Map aclAssignments, Map itemAssignments, boolean isLabelRequest) throws WTException{ 
		return delegateFactory.get((WTContainer)targetContainerRef.getObject()).propagateFolderAccessChanges(rolePrincipal, targetContainerRef, rootFolder, 
				aclAssignments, itemAssignments, isLabelRequest);
	} 

	/**
	 * Gets the share maps of the given objects in a given target
	 * container with specified status.
	 * @param values the objects to query.
	 * @param targetContainerRef the target container, or null for all.
	 * @param enabledStatus 0 for any, 1 for enabled, otherwise disabled
	 * @param sharingType 0 to match shared objects, otherwise shared versions
	 * @return the share maps found, or null for no input.
	 */
	private WTHashSet getAChunkShareMaps(WTCollection values, WTContainerRef targetContainerRef, int enabledStatus, int sharingType) throws WTException {
		// Matches on the container, the chunk ids and the enabled state; a null or empty chunk
		// returns null, which callers skip.
		if (logger.isDebugEnabled()) {
			logger.debug("entering getAChunkShareMaps - IN: target container = "+getOidString(targetContainerRef)+", enabled status = "+enabledStatus+", sharing type = "+sharingType+", object:\n"+showCollection(values));
		}
		long nStart = System.currentTimeMillis();

		if ((values == null) || (values.size() == 0)) {
			return null;
		}

		// get next chunk
		long[] modelObjIds = values.toArray(new long[0]);

		QuerySpec qs = new QuerySpec();
		int idx = qs.appendClassList(SharedContainerMap.class, false);
		int[] index = {idx};

		//	default classname and id
		qs.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.classname"), false);
		qs.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), false);

		if (targetContainerRef != null) {
			qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",  getOid(targetContainerRef)), index);
		}
		// appendAnd adds AND only when the container clause was added; with a null container the
		// IN clause starts the where clause.
		appendAnd(qs);
		if(sharingType == 0){ //get shared objects
			ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(modelObjIds)), index);
		}else{
			ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(modelObjIds)), index);
		}

		if (enabledStatus != 0) {
			appendAnd(qs);
			qs.appendWhere(new SearchCondition(SharedContainerMap.class, "enabled", (enabledStatus == 1 ? "TRUE" : "FALSE")), index);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getAChunkShareMaps   --> qs: "+qs);
		}

		// The rows carry only class name and id, and find fills the set with those maps.
		WTHashSet results = new WTHashSet(values.size());
		PersistenceHelper.manager.find(qs, results);
		if (logger.isDebugEnabled()) {
			Object resultsText = null;
			if (results.size() < 100) {
				resultsText = results.toString();
			} else {
				resultsText = " number of objects = "+results.size();
			}
			logger.debug("getAChunkShareMaps: Found sharedContainerMaps: "+resultsText);
		}
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("getAChunkShareMaps: method finished in ["+(nEnd - nStart)+"] ms.");
		}
		return results;
	}

	/**
	 * Throws unless the user may delete every map and modify every target folder referenced by
	 * them. A map without a target folder needs only the delete right.
	 */
	private void checkAccessControl(WTCollection shareList) throws WTException {
		logger.trace("=> checkAccessControl");
		long nStart = System.currentTimeMillis();

		AccessControlHelper.manager.checkAccess(shareList, AccessPermission.DELETE);

		WTSet targetFolders = new WTHashSet();
		Iterator it = shareList.persistableIterator();
		while (it.hasNext()) {
			SharedContainerMap shareMap = (SharedContainerMap)it.next();
			ObjectReference or = shareMap.getTargetFolderRef();

			if (or != null && or.getKey() != null) {
				targetFolders.add(or);
			}
		}
		AccessControlHelper.manager.checkAccess(targetFolders, AccessPermission.MODIFY);
		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("checkAccessControl: method finished in ["+(nEnd - nStart)+"] ms.");
		}
	}

	/**
	 * Sort the given persitables in their sharing content and managed objects container
	 *
	 * @param 	<code> WTCollection persitablesToSort </code>  
	 * @return	<code>Map<WTContainerRef, WTCollection[]>  </code>
	 *
	 * Return a map of pairs <contanerReference1, [sharedObjects collection, managed Objects collection]>
	 * @throws WTException 
	 */
	private Map<WTContainerRef, WTCollection[]> sortSharedObjs(WTCollection persitablesToSort) throws WTException {
		// Groups the shared references of the maps by target container into two slots, [object
		// shares, version shares].
		if (logger.isTraceEnabled()) {
			logger.trace("=> getSharesAndObjects:  objects:\n" + showCollection(persitablesToSort));
		}

		if ((persitablesToSort == null) || persitablesToSort.isEmpty()) {
			logger.trace("   getSharesAndObjects - OUT: empty collection");
			return null;
		}

		long nStart = System.currentTimeMillis();

		Map<WTContainerRef, WTCollection[]> result = new HashMap<WTContainerRef, WTCollection[]>();
		WTContainerRef containerRef = null;
		WTContained	contained	= null;
		WTCollection[]	sharedObjects		= null;
		WTHashSet cache = new WTHashSet();
		// Computed once; isContainerAdmin caches the containers already confirmed in cache.
		WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal());
		java.util.Iterator pit = persitablesToSort.subCollection(SharedContainerMap.class).persistableIterator();
		//	save shared objects and managed objects in separated lists, and they lists on the map result, indexed by containerRef
		while(pit.hasNext()){
			SharedContainerMap shareMap = (SharedContainerMap)pit.next();// Iterate each container in:  persitablesToSort

			containerRef = shareMap.getTargetContainerRef();
			boolean check = shareMap.getCreatorRef().equals(principalRef) || isContainerAdmin(principalRef, shareMap, cache);
			sharedObjects	= result.get(containerRef); //[shareObjList, ManageObjList]
			if (sharedObjects == null) {
				sharedObjects	= new WTCollection[2]; //[shareObjList, ManageObjList]
 				result.put(containerRef, sharedObjects);
			}
			// The total number of maps is used as the capacity hint for new slots.
			getSharedObj(persitablesToSort.size(), shareMap, check , sharedObjects);
		}

		if (logger.isTraceEnabled()) {
			long nEnd = System.currentTimeMillis();
			logger.trace("sortSharedObjs: method finished in ["+(nEnd - nStart)+"] ms");
		}
		return result;
	}

	/**
	 * Puts the map's shared reference into slot 1 for a version share or slot 0 for an object
	 * share, creating the slot on first use. Only references whose class is AdHocControlled are
	 * added. A map with neither reference is logged and skipped.
	 */
	private void getSharedObj(int capacity, SharedContainerMap map, boolean includeShortcuts, WTCollection[] colls) {
		logger.trace("Entering getSharedObj...");
		WTReference ref = null;
		if (map.isVersionShare())
			ref = map.getSharedVersionRef();
		else if (map.getSharedObjectRef() != null)
			ref = map.getSharedObjectRef();

		if (ref != null) {
			Class objectClass = ref.getReferencedClass();
			if (AdHocControlled.class.isAssignableFrom(objectClass)) {
				if (map.isVersionShare()) {
					if (colls[1] == null)
						colls[1] = new WTHashSet(capacity, 2);
					colls[1].add(ref);
				} else {
					if (colls[0] == null)
						colls[0] = new WTHashSet();
					colls[0].add(ref);
				}
			}
		}else{
			logger.debug("ref returned null. Unable to find reference of shared object.");
		}
	}

	/**
	Checks for one-off's in the given collection. If any are found, an
	exception is thrown.
	@throws WTException one-off's found or problem occurred.
	 */
	private void checkOneOffs(WTCollection from) throws WTException {
		// Asks the sandbox service for the sandbox working copies among the inputs. If there are
		// any, throws ONE_OFF_VERSIONS listing their display identifiers separated by commas.
		if (logger.isDebugEnabled())
			logger.debug("=> checkOneOffs: " + showCollection(from));

		// check for one offs
		WTSet oneOffs =
				(WTSet) SandboxHelper.service.getSandboxWorkingCopySubset(from, false);
		if (logger.isDebugEnabled())
			logger.debug("   oneOffs: " + showCollection(oneOffs));
		if (oneOffs.size() > 0) {
			StringBuffer msg =
					new StringBuffer();
			for (Iterator i = oneOffs.persistableIterator(); i.hasNext();) {
				WTObject obj = (WTObject) i.next();
				msg.append(obj.getDisplayIdentifier());
				if (i.hasNext())
					msg.append(", ");
			}
			Object[] msgparam = { msg.toString() };
			throw new WTException("wt.inf.sharing.sharingResource", sharingResource.ONE_OFF_VERSIONS,
					msgparam);
		}
		logger.trace("   checkOneOffs - OUT: no one offs");
	}

	/**
	 * Queries, with access off, all iterations of the same class and master, optionally excluding
	 * one version identifier. The query is limited either to latest iterations (null state) or to
	 * the given lifecycle state. DataSharingHelper.getGreatestAndLatest then picks one, and the
	 * result may be null.
	 */
	private Iterated getSelectedIteration(Iterated iterated, State sourceState,
			VersionIdentifier targetBranchId) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> getSelectedIteration: "
					+ getOid(iterated)
					+ ", state = "
					+ sourceState);

		Iterated obj =
				null;
		boolean revokeSuprv = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			Class objClass = iterated.getClass();
			QuerySpec qs =
					new QuerySpec(objClass);
			SearchCondition sc =
					new SearchCondition(objClass, "masterReference.key", "=",
							(ObjectIdentifier) iterated.getMasterReference().getKey());
			qs.appendWhere(sc, new int[] { 0 });

			// Excluding targetBranchId lets processShares pick a replacement from a version other
			// than the one being deleted.
			if (iterated instanceof Versioned && targetBranchId != null) {
				qs.appendAnd();
				SearchCondition scNot =
						new SearchCondition(objClass, "versionInfo.identifier.versionId", "<>", targetBranchId.getValue());
				qs.appendWhere(scNot, INDEX);
			}

			if (sourceState == null) {
				qs.appendAnd();
				qs.appendWhere(VersionControlHelper.getSearchCondition(objClass, true), INDEX);
			} else {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(objClass, "state.state", "=", sourceState), INDEX);
			}

			QueryResult qr =
					PersistenceHelper.manager.find((StatementSpec) qs);
			if (logger.isTraceEnabled())
				logger.trace("   qr.size = " + qr.size());
			obj = DataSharingHelper.getGreatestAndLatest(qr);

			if (logger.isTraceEnabled())
				logger.trace("   getSelectedIteration - OUT: " + getOid(obj));
		} finally {
			SessionServerHelper.manager.setAccessEnforced(revokeSuprv);
		}

		return obj;
	}

	/**
	Returns SharedContainerMap's whose target folder id is one of the given ids.
	 */
	private QueryResult getFolderMapChunk(long[] folderIds)
			throws WTException {
		// No enabled or container filter is applied: every map into those folders, in any state,
		// is returned.
		QuerySpec qs =
				new QuerySpec(SharedContainerMap.class);
		ClassAttribute idAttr =
				new ClassAttribute(SharedContainerMap.class, "targetFolderRef.key.id");
		SearchCondition sc =
				new SearchCondition(idAttr, "IN", new ArrayExpression(folderIds));
		qs.appendWhere(sc, INDEX);
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	private QueryResult getSharesWithKeys(long[] shareKeys)
			throws WTException {
		// Maps in any container and state with one of the keys; no chunking is done here.
		QuerySpec qs =
				new QuerySpec(SharedContainerMap.class);
		ClassAttribute idAttr =
				new ClassAttribute(SharedContainerMap.class, "shareKey");
		SearchCondition sc =
				new SearchCondition(idAttr, "IN", new ArrayExpression(shareKeys));

		qs.appendWhere(sc, INDEX);
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	/**
	 * Creates a UNION ALL compound query on the first call and returns the existing one
	 * afterwards.
	 */
	private CompoundQuerySpec getCqs(CompoundQuerySpec cqs)
			throws WTException {
		if (cqs == null) {
			cqs =
					new CompoundQuerySpec();
			try {
				cqs.setSetOperator(SetOperator.UNION_ALL);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		return cqs;
	}

	/**
	Returns SharedContainerMap's with any of the given shared versionIds OR
	the given shared objectIds OR the given shared masterIds. Shares are
	restricted to a particular source container (or null for all), a particular
	target container (or null for all) and enabled status (0 - don't care,
	1 - enabled only, otherwise disabled only).
	 */
	private QueryResult getMapChunk(long[] versionIds, long[] objectIds, long[] masterIds,
			ObjectIdentifier sourceRef, WTContainerRef targetRef, int enabledState)
			throws WTException {
		// getRevisionShareMaps is the caller in this class, and it passes only master ids.
		if (logger.isTraceEnabled()) {
			logger.trace("=> getMapChunk: source container = "
					+ sourceRef
					+ ", target = "
					+ targetRef
					+ ", enabled status = "
					+ enabledState
					+ "\n   version = "
					+ showIds(versionIds)
					+ ", object = "
					+ showIds(objectIds)
					+ ", revision = "
					+ showIds(masterIds));
		}

		CompoundQuerySpec cqs =
				null;
		QuerySpec qs =
				null;
		ClassAttribute attr;
		SearchCondition sc;
		QueryResult qr =
				null;

		// get shares on objects
		if (objectIds != null && objectIds.length > 0) {
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, new int[] { 0 });
			}
			appendAnd(qs);
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(objectIds));
			qs.appendWhere(sc, new int[] { 0 });
			qs.appendCloseParen();
		}

		// get shares on versions
		if (versionIds != null && versionIds.length > 0) {
			// An earlier object query is moved into the compound query before qs is replaced by
			// the version query.
			if (qs != null) {
				cqs =
						getCqs(cqs);
				cqs.addComponent(qs);
			}
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, new int[] { 0 });
			}
			appendAnd(qs);
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(versionIds));
			qs.appendWhere(sc, new int[] { 0 });
			qs.appendCloseParen();

			// exclude shares already matched by their object id
			if (objectIds != null && objectIds.length > 0) {
				appendAnd(qs);
				qs.appendOpenParen();
				attr =
						new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
				sc =
						new SearchCondition(attr, "NOT IN", new ArrayExpression(objectIds));
				qs.appendWhere(sc, INDEX);
				qs.appendCloseParen();
				cqs.addComponent(qs);
			}
		}

		// get shares on masters
		if (masterIds != null && masterIds.length > 0) {
			if (qs != null) {
				cqs =
						getCqs(cqs);
				cqs.addComponent(qs);
			}
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, INDEX);
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, INDEX);
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, INDEX);
			}
			appendAnd(qs);
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedMasterRef.key.id");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(masterIds));
			qs.appendWhere(sc, INDEX);
			qs.appendCloseParen();
		}

		// With one kind of ids, qs runs on its own; the compound query exists only when an earlier
		// kind was moved into it.
		if (cqs != null) {
			if (logger.isTraceEnabled())
				logger.trace("   cqs: " + cqs);
			qr =
					PersistenceHelper.manager.find(cqs);
		} else {
			if (logger.isTraceEnabled())
				logger.trace("   qs: " + qs);
			qr =
					PersistenceHelper.manager.find((StatementSpec) qs);
		}
		if (logger.isTraceEnabled())
			logger.trace("   getMapChunk - OUT: " + qr.size());
		return qr;
	}

	/** Returns chunks of ids for calls to getMapChunk. */
	private long[] getChunkedIds(long[] arr, int nbrChunks, int indexChunk) {
		if (indexChunk >= nbrChunks)
			return null;

		long[] retArr =
				null;

		// Example with 2048 and 5000 ids, so 3 chunks and a remainder of 904: index 0 copies ids 0
		// to 2047, index 1 copies 2048 to 4095, and index 2 copies 4096 to 4999 into an array of
		// 904. With 4096 ids the remainder is 0 and both chunks are full. An index of nbrChunks or
		// more returns null.
		int mod =
				arr.length % CHUNK_SIZE;
		if (mod != 0 && indexChunk >= nbrChunks - 1)
			retArr =
					new long[mod];
		else
			retArr =
					new long[CHUNK_SIZE];

		for (int i = 0; i < retArr.length; i++) {
			retArr[i] =
					arr[indexChunk * CHUNK_SIZE + i];
		}
		return retArr;
	}

	/** Adds the shares sharing a share key with any non-single share of the given collection. */
	private WTSet includeFolderShares(WTCollection src) throws WTException {
		logger.trace("Entering includeFolderShares ...");
		long start = System.currentTimeMillis();
		// The input is copied first, so the result holds every input map even when no key query
		// runs.
		WTSet result = new WTHashSet(src);
		if (src == null || src.size() == 0)
			return result;

		final boolean enforceMode = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			Set folderShares = new HashSet();
			SharedContainerMap map = null;
			Iterator i = src.persistableIterator();
			while (i.hasNext()) {
				map = (SharedContainerMap) i.next();
				// Any type other than 1 belongs to a group whose members share its key. Example:
				// removing one folder member with key 500 pulls in the folder map with id 500 and
				// every content map with key 500.
				if (map.getShareType() != 1) {
					final long shareKey = map.getShareKey();
					folderShares.add(shareKey);
					logger.debug("Found a non-single share with share key of " + shareKey);
				}
			}
			if (folderShares.size() == 0) {
				logger.debug("All shares are Singles");
				return result;
			}

			final long[] shareKeys = new long[folderShares.size()];
			int int_index = 0;
			for (Iterator iter = folderShares.iterator(); iter.hasNext(); int_index++) {
				shareKeys[int_index] = ((Long) iter.next()).longValue();
			}
			final QueryResult qr = getSharesWithKeys(shareKeys);
			logger.debug("Found number of new shares: " + qr.size());
			result.addAll(qr);
			if (logger.isTraceEnabled()) {
				final long end = System.currentTimeMillis();
				logger.trace("includeFolderShares: method finished in [" + (end - start) + "] ms");
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforceMode);
		}
		return result;
	}

	/**
	Removes old SharedContainerMap's and copies new ones in response to a
	folder change of the given objects.
	 */
	private void processFolderChangeMaps(WTValuedMap folderMap, List<SharedContainerMap> thisCopy,
			WTArrayList newMaps, WTArrayList maps2Delete) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("=> processFolderChangeMaps: "
					+ showCollection(folderMap.wtKeySet())
					+ "\n      folder refs = "
					+ showCollection(folderMap.wtValues()));

		// collect the existing maps that are to be removed
		final WTCollection srcFolders =
				folderMap.wtKeySet();
		// All maps of the moved objects, in any container and state, are examined.
		WTCollection qr =
						DataSharingHelper.service.getAllShareMaps(srcFolders, null, 0);
		SharedContainerMap objMap =
				null;
		for (Iterator i =
				qr.persistableIterator(); i.hasNext();) {
			objMap =
					(SharedContainerMap) i.next();
			if (logger.isDebugEnabled())
				logger.debug("   object map = " + objMap);

			// A folder member, type 3 whose key is not its own id, belonged to the old folder's
			// share and is removed.
			if (objMap.getShareType() == 3 && objMap.getShareKey() != getId(objMap)) {
				if (logger.isDebugEnabled())
					logger.debug("      delete map (shared source)");
				maps2Delete.add(objMap);

			} else if (thisCopy != null) {
				int size = thisCopy.size();
				SharedContainerMap compMap =
						null;
				for (int j =
						0; j < size; j++) {
					compMap =
							(SharedContainerMap) thisCopy.get(j);
					if (logger.isDebugEnabled())
						logger.debug("   dest map = " + compMap);

					// same target container as one of the given maps
					if (objMap.getTargetContainerRef().equals(compMap.getTargetContainerRef())) {
						// remove its own shares (new shares are added below)
						if (logger.isDebugEnabled())
							logger.debug("      delete object map (shared destination)");
						maps2Delete.add(objMap);
						break;
					}
				}
			}
		}

		// copy the given folder shares for each object
		if (thisCopy != null) {
			Persistable obj =
					null;
			for (Iterator i =
					srcFolders.persistableIterator(); i.hasNext();) {
				obj =
						(Persistable) i.next();
				// Each moved object gets copies of the destination folder's shares pointing at its
				// own folder from folderMap; copyFolderShares skips targets the object cannot be
				// shared to.
				newMaps.addAll(copyFolderShares(thisCopy, obj, (ObjectReference) folderMap.get(obj)));
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("   processFolderChangeMaps - OUT:\n      added = "
					+ showCollection(newMaps)
					+ "\n      removed = "
					+ showCollection(maps2Delete));
	}

	/** Updates the object's container entries from the added and removed maps. */
	private void processDefaultAccessControl(Persistable obj, Folder folder, WTArrayList newMaps, WTArrayList deadMaps)
			throws WTException {
		// Non-shortcut removed maps drop the object's sharing entries for their target containers,
		// and non-shortcut added maps copy the folder's sharing entries for theirs. Removal runs
		// first, so a container both removed and added ends with the folder's entries. The object
		// and folder are cast to AdHocControlled whenever a list is non-empty.
		if (logger.isDebugEnabled())
			logger.debug("=> processDefaultAccessControl: object = "
					+ obj
					+ ", folder = "
					+ folder
					+ "\n      added maps = "
					+ newMaps
					+ ", removed maps = "
					+ deadMaps);

		// remove existing ACE's based on the removed maps
		List<WTContainerRef> foldersList =
				new ArrayList<WTContainerRef>(deadMaps.size());
		SharedContainerMap map =
				null;
		Iterator iter =
				deadMaps.persistableIterator();
		while (iter.hasNext()) {
			map =
					(SharedContainerMap) iter.next();
			if (!map.isShortcut())
				foldersList.add(map.getTargetContainerRef());
		}
		if (foldersList.size() > 0) {
			removeContainerEntries((AdHocControlled) obj, foldersList);
		}

		// add new ACE's based on the added maps
		foldersList =
				new ArrayList<WTContainerRef>(newMaps.size());
		iter =
				newMaps.persistableIterator();
		while (iter.hasNext()) {
			map =
					(SharedContainerMap) iter.next();
			if (!map.isShortcut())
				foldersList.add(map.getTargetContainerRef());
		}
		if (foldersList.size() > 0) {
			addContainerEntries((AdHocControlled) obj, (AdHocControlled) folder, foldersList);
		}
		if (logger.isTraceEnabled())
			logger.trace("   processDefaultAccessControl - OUT");
	}

	/**
	 * Copies every field except the iteration id, then repoints the copy at the given object.
	 * Exactly one of the version and object references is set afterwards. A null object leaves the
	 * copy pointing where sourceShare points.
	 */
	private static SharedContainerMap copy(SharedContainerMap sourceShare, Persistable iterated)
			throws WTException {
		SharedContainerMap share =
				(SharedContainerMap) SharedContainerMap.newSharedContainerMap();
		share.setCreatorRef(sourceShare.getCreatorRef());
		share.setEnabled(sourceShare.isEnabled());
		share.setShareKey(sourceShare.getShareKey());
		share.setSharedObjectRef(sourceShare.getSharedObjectRef());
		share.setSharedVersionRef(sourceShare.getSharedVersionRef());
		share.setSourceContainerRef(sourceShare.getSourceContainerRef());
		share.setTargetContainerRef(sourceShare.getTargetContainerRef());
		share.setTargetFolderRef(sourceShare.getTargetFolderRef());
		// The enabled flag, key and share type are carried over, so the copy stays in the same
		// share group.
		share.setShareType(sourceShare.getShareType());

		// point the copy at the given object, if any
		if (iterated != null) {
			if (iterated instanceof Iterated) {
				share.setSharedVersionRef(VersionReference.newVersionReference((Iterated) iterated));
				share.setSharedObjectRef(null);
				share.setIterationId(((Iterated) iterated).getIterationInfo().getIdentifier());
			} else {
				share.setSharedObjectRef(ObjectReference.newObjectReference(iterated));
				share.setSharedVersionRef(null);
				share.setIterationId(null);
			}
		}
		return share;
	}

	/** Move acl entries from one AdHocControlled object to another. */
	private void moveAclEntries(AdHocControlled from, Persistable to, long shareKey)
			throws WTException {
		// Callers pass the target container's id as the owner id named shareKey.
		if (logger.isDebugEnabled())
			logger.debug("=> moveAclEntries: "
					+ getOidString(from)
					+ ", to "
					+ getOidString(to)
					+ ", id = "
					+ shareKey);

		Transaction trs =
				new Transaction();
		try {
			trs.start();
			from =
					(AdHocControlled) DataSharingServerHelper.lock(from);

			// if the target is AdHocControlled, add entries to it
			if (to instanceof AdHocControlled) {
				Persistable other =
						DataSharingServerHelper.lock(to);
				// Only sharing entries owned by shareKey are copied; they are then removed from
				// the source, and both objects are written with update in one transaction.
				AccessControlHelper.manager.copyPermissions(from, (AdHocControlled) other,
						AdHocAccessKey.WNC_SHARING, shareKey);
				PersistenceServerHelper.manager.update(other);
			}
			AccessControlHelper.manager.removePermissions(from, AdHocAccessKey.WNC_SHARING,
					shareKey);
			PersistenceServerHelper.manager.update(from);
			trs.commit();
			trs =
					null;
			logger.trace("   moveAclEntries - OUT");
		} finally {
			if (trs != null)
				trs.rollback();
		}
	}

	/**
	 * 0 adds nothing, 1 requires enabled TRUE, and any other value requires FALSE. The AND is
	 * added only when the query already has conditions.
	 */
	private void addEnabledClause(QuerySpec qs, int enableState, int index)
			throws WTException {
		if (enableState == 0) {
			return;
		}
		appendAnd(qs);
		final SearchCondition enabledSc =
				new SearchCondition(SharedContainerMap.class, "enabled",
						(enableState == 1 ? "TRUE" : "FALSE"));
		qs.appendWhere(enabledSc, new int[] { index });
	}

	/**
	 * Adds AND shareKey = id on class index 0, so it fits queries whose first class is
	 * SharedContainerMap.
	 */
	private void addShareKeyClause(QuerySpec qs, long id)
			throws WTException {
		appendAnd(qs);
		final SearchCondition scKey =
				new SearchCondition(SharedContainerMap.class, "shareKey", "=",
						id);
		qs.appendWhere(scKey, new int[] { 0 });
	}

	/**
	 * A null container adds no filter.
	 */
	private void addTargetContainerClause(QuerySpec qs, WTContainerRef containerRef, int index)
			throws WTException {
		if (containerRef == null) {
			return;
		}
		appendAnd(qs);
		final SearchCondition containerSc =
				new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(containerRef));
		qs.appendWhere(containerSc, new int[] { index });
	}

	/**
	 * A null container adds no filter; the clause always uses class index 0.
	 */
	private void addSourceContainerClause(QuerySpec qs, WTContainerRef containerRef)
			throws WTException {
		if (containerRef == null) {
			return;
		}
		appendAnd(qs);
		final SearchCondition containerSc =
				new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", getOid(containerRef));
		qs.appendWhere(containerSc, new int[] { 0 });
	}

	/**
	 * An ObjectIdentifier matches object maps, a Long matches version maps on that branch, and a
	 * non-iterated Persistable matches object maps. An iterated one matches object OR branch OR
	 * master inside parentheses, so the ORs stay apart from the other ANDed clauses. Any other
	 * type, or null, fails.
	 */
	private void addObjectClause(QuerySpec qs, Object object)
			throws WTException {
		appendAnd(qs);
		if (object instanceof ObjectIdentifier) {
			qs.appendWhere(getObjSc((ObjectIdentifier) object), new int[] { 0 });
		} else if (object instanceof Long) {
			qs.appendWhere(getVerSc(((Long) object).longValue()), new int[] { 0 });
		} else if (object instanceof Persistable) {
			if (!(object instanceof Iterated)) {
				qs.appendWhere(getObjSc(getOid(object)), new int[] { 0 });
			} else {
				qs.appendOpenParen();
				qs.appendWhere(getObjSc(getOid(object)), new int[] { 0 });
				qs.appendOr();
				qs.appendWhere(getVerSc(VersionControlHelper.getBranchIdentifier(((Iterated) object))),
						new int[] { 0 });
				qs.appendOr();
				qs.appendWhere(getRevSc((Iterated) object), new int[] { 0 });
				qs.appendCloseParen();
			}
		} else {
			throw new WTRuntimeException("Class not handled in addObjectClause: " + object.getClass().getName());
		}
	}
	
	/**
	 * Finds, at query build time, interoperable objects of the container in the state named below
	 * that are joined on branch to sandbox checkout links, selecting role A of the links. If any
	 * are found, the share query gets AND sharedVersionRef branch id NOT IN their ids. An empty
	 * result leaves the query unchanged.
	 */
	private QuerySpec addNotSbCheckedOutQS(long containerId, QuerySpec qs) throws WTException {
		logger.trace("Entering addNotSbCheckedOutQS ...");
		
		// interoperable objects of the container that are in the one-off state
		ClassViewExpression view = new ClassViewExpression( Interoperable.class );
		try {
			ClassAttribute cAtt = new ClassAttribute( Interoperable.class, "containerReference.key.id" );
			CompositeWhereExpression cwe = new CompositeWhereExpression();
			cwe.append( new SearchCondition( cAtt, "=", new ConstantExpression( Long.valueOf( containerId ) ) ) );
			cwe.setOperator( LogicalOperator.AND );
			cwe.append( new SearchCondition( new ClassAttribute( Interoperable.class, "interopInfo.iopState" ), "=", new ConstantExpression( IOPState.IOP_O_O ) ) );
			view.setWhere( cwe );
		} catch (WTPropertyVetoException wtpve) {
			wtpve.printStackTrace();
		}
		
		QuerySpec localQS = new QuerySpec();
		
		int ipc = localQS.appendFrom( view );
		int iIT = localQS.appendClassList( SandboxCheckoutLink.class, false );
		localQS.appendSelect( new ClassAttribute( SandboxCheckoutLink.class, "roleAObjectRef.key.classname" ), false );
		localQS.appendSelect( new ClassAttribute( SandboxCheckoutLink.class, "roleAObjectRef.key.id" ), false );
		// localQS has no condition yet, so appendAnd adds nothing here.
		appendAnd( localQS );
		localQS.appendWhere( new SearchCondition( new ClassAttribute( SandboxCheckoutLink.class, "roleBObjectRef.key.branchId" ), "=", new ClassAttribute( Interoperable.class, "iterationInfo.branchId" ) ), new int[]{ iIT, ipc } );
		
		if( logger.isDebugEnabled() ) logger.debug( "Query spec for addNotSbCheckedOutQS: " + localQS.toString() );
		
		WTHashSet diff = new WTHashSet();
		PersistenceServerHelper.manager.query( localQS, diff );
		
		if( diff.size() > 0 ) {
			if( logger.isDebugEnabled() ) logger.debug( "Found objects that are in one-off states: " + diff );

			// exclude the branches of the objects found from the share query
			WTHashSet toExclude = new WTHashSet( diff, 2 );
				ClassAttribute classAtt = new ClassAttribute( SharedContainerMap.class, "sharedVersionRef.key.branchId" );
			SearchCondition sc = new SearchCondition( classAtt, "NOT IN", new ArrayExpression( toExclude.toIdArray() ) );
			appendAnd( qs );
			qs.appendWhere( sc );
		}
		return qs;
	}
	
	/**
	 * Builds the map conditions on the shared object key; addObjectClause combines it with the
	 * branch and master conditions below.
	 */
	private SearchCondition getObjSc( ObjectIdentifier oid ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedObjectRef.key", "=", oid );
	}
	
	private SearchCondition getVerSc( long branchId ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedVersionRef.key.branchId", "=", branchId );
	}
	
	
	/**
	 * Matches revision and state shares through the master of the iteration.
	 */
	private SearchCondition getRevSc( Iterated iterated ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedMasterRef.key", "=", (ObjectIdentifier)iterated.getMasterReference().getKey() ); 
	}
	
	
	private HashMap<ObjectIdentifier,long[]> toRevisionIdMap( WTCollection collect ) throws WTException {
		// group the master ids of the iterated objects by container
		HashMap<ObjectIdentifier,ArrayList<Long>> objectMap = new HashMap<ObjectIdentifier,ArrayList<Long>>();
		Persistable tmp;
		for( Iterator itr=collect.persistableIterator(); itr.hasNext(); ) {
			tmp = (Persistable)itr.next();
			// Non-iterated or uncontained objects are skipped. Each kept object adds its master's
			// id to its container's list, so two iterations of one master add the id twice.
			if( ! ( tmp instanceof Iterated && tmp instanceof WTContained ) ) continue;
				ObjectIdentifier containerId = (ObjectIdentifier)((WTContained)tmp).getContainerReference().getKey();
			ArrayList<Long> revisionIds = objectMap.get( containerId );
			if( revisionIds == null ) {
				revisionIds = new ArrayList<Long>();
				objectMap.put( containerId, revisionIds );
			}
			revisionIds.add( getId( ((Iterated)tmp).getMasterReference() ) ); 
		}
		return toArrayMap( objectMap );
	}
	
	
	/**
	 * Turns each container's Long list into a long array for ArrayExpression.
	 */
	private HashMap<ObjectIdentifier,long[]> toArrayMap( HashMap<ObjectIdentifier,ArrayList<Long>> tmpMap ) {
		
		HashMap<ObjectIdentifier,long[]> objectMap = new HashMap<ObjectIdentifier,long[]>();
		ObjectIdentifier container;
		for( Map.Entry entry : tmpMap.entrySet() ) {
			container = (ObjectIdentifier)entry.getKey();
			ArrayList<Long> revisionIds = tmpMap.get( container );
			long[] revisionIdsArray = new long[ revisionIds.size() ];
			int i=0;
			for (int lcv=revisionIds.size(); i<lcv; i++ )
				revisionIdsArray[ i ] = revisionIds.get( i ).longValue();
			objectMap.put( container, revisionIdsArray );
		}
		if( logger.isDebugEnabled() ) logger.trace( "   map = " + objectMap ); 
		return objectMap;
	}
	
	
	/**
	 * Names the share types for debug output: createShares uses 1, and folder shares and their
	 * contents use 3.
	 */
	private String showShareType( int type ) {
		if( type == 1 ) return "SINGLE";
		if( type == 2 ) return "COLLECTIVE";
		if( type == 3 ) return "FOLDER";
		if( type == 4 ) return "STRUCTURE";
		return "UNKNOWN";
	}
	
	
	/**
	 * Adds the shared object to the share summary and, for a new share,
	 * to the new share summary.
	 * @param persist The object to be added to the summary,
	 * @param folder The recipient folder to be added to the summary.
	 * @param isNewShare Whether the object is also added to the new share summary.
	 * @throws WTException If it cannot add the folder name.
	 */
	private void addToSummary( Persistable persist, Folder folder, boolean isNewShare ) throws WTException {
		
		logger.trace( "Entering addToSummary..." );
		// Without a folder, no summary entry of either kind is made.
		if( folder == null ) return;
		
		boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
			
		try {
			// Only Notifiable objects are recorded. The share summary gets the folder path, and
			// the new share summary gets the folder itself.
			if( persist instanceof Notifiable ) {
				Notifiable notifiable = (Notifiable)persist;
				String folderPath = FolderHelper.getFolderPath( folder );
	
				ShareSummaryEvent se = ShareSummaryEvent.getSummaryEvent();
				se.contribute( notifiable, folderPath );
	
				if( isNewShare ) addToNewShareSummary( notifiable, folder );
			}
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced( oldAccessEnforced );
		}
	}
	
  
	/**
	 * Adds the object and folder to the new share summary event with access enforcement off.
	 */
	private void addToNewShareSummary( Notifiable notifiable, Folder folder ) throws WTException {
		boolean oldState = SessionServerHelper.manager.setAccessEnforced( false );
		try {
			NewShareSummaryEvent nse = NewShareSummaryEvent.getSummaryEvent();
			if( logger.isDebugEnabled() ) logger.debug( "addToNewShareSummary Shared " + notifiable + " folder " + folder ); 
			nse.contribute( notifiable, folder );
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced( oldState );
		}
	}
	
	/**
	 * Constructs a new SharedContainerMap object with all of its attributes
	 * set appropriately to situate it in the proper context.
	 * 
	 * @param persistable The object to be shared.
	 * @param container The context to which the object is to be shared.
	 * @param folder The parent folder of the share.
	 * @param key The share key.
	 * @param target The type of the share.
	 * @param kind Whether to interpret the object as pure object or iterated.
	 * @param isShortcut Whether the share is a shortcut.
	 * @param targetFolder The target folder of the share.
	 */
	private SharedContainerMap sharePersistable(
			Persistable persistable, 
			WTContainerRef container, 
			Folder folder, 
			long key, 
			int target,
			ShareKind kind,
			boolean isShortcut,
			Folder targetFolder )
				throws WTException {
		
		Transaction tx = null;
		
		if( logger.isDebugEnabled() ) logger.debug( "=> sharePersistable: " + persistable + ", container = " + container.getName() + ", parent folder = " + folder + ", target folder = " + targetFolder + ", key = " + key + ", shortcut = " + isShortcut + ", kind = " + kind + ", type = " + showShareType( target ) );
		
		// The sandbox check uses targetFolder, while the map's folder attribute is set from folder
		// by populateAttributes.
		SandboxACValidatorHelper.checkAccessForShareOperation( persistable, targetFolder );
		
		try {
			Object[] tmp = new Object[] { container.getName() };
			// The transaction carries a localized SHARING_OBJECT message naming the container.
			tx = new Transaction( new WTMessage( "wt.inf.sharing.sharingResource", "SHARING_OBJECT", tmp ) );
			tx.start();
		
			SharedContainerMap map = SharedContainerMap.newSharedContainerMap();
			// Object kind or a non-iterated object gives an object reference. Otherwise the map
			// keeps the given iteration's id but a version reference built from the branch's
			// latest iteration.
			if( kind.equals( ShareKind.OBJECT ) || ! ( persistable instanceof Iterated ) ) {
				map.setIterationId( null );
				map.setSharedObjectRef( ObjectReference.newObjectReference( persistable ) );
			}
			else {
				map.setIterationId( ( (Iterated)persistable ).getIterationInfo().getIdentifier() );
				Persistable tmp2 = persistable;
				if( ! VersionControlHelper.isLatestIteration( (Iterated)tmp2 ) )
					tmp2 = VersionControlHelper.getLatestIteration( (Iterated)tmp2, false );

				// the version reference is built from the latest iteration
				map.setSharedVersionRef( VersionReference.newVersionReference( (Iterated)tmp2 ) );
			}
			
			map.setShortcut( isShortcut );
			map = populateAttributes( map, persistable, container, folder, key, target, targetFolder );
			
			// Every map created here is also added to the new share summary.
			addToSummary( persistable, folder, true );
			tx.commit();
			tx = null;
			
			if( logger.isDebugEnabled() ) logger.debug( "   sharePersistable - OUT: " + getOid( map ) + ", key = " + map.getShareKey() );
			
			return map;
		}
		finally {
			if( tx != null ) tx.rollback();
		}
	}

	private void registerAsListener() throws ManagerException {
		
		// Most listeners check noShares() on each event and return at once when the table is
		// empty. The PRE_STORE and PRE_MODIFY checks instead return when ON_DEMAND is off, and the
		// baseline-member removal listener has neither guard.
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableEvent( Object obj ) throws WTException {
							if( noShares() ) return;
      				
   							DeleteManagerEvent dme = (DeleteManagerEvent)obj;
          			
							Object tmp = dme.getEventTarget();
           			
							// Only container targets are handled: their maps as source or target
							// are marked for delete with the container.
							if( tmp instanceof WTContainer )
								markSharesForDelete( (WTContainer)tmp );
   						}
			}, 
			DeleteManagerEvent.generateEventKey( "POST_MARK_FOR_DELETE" ) );
      
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableEvent( Object obj ) throws WTException {
   							if( noShares() ) return;
      				
   							DeleteManagerEvent dme = (DeleteManagerEvent)obj;
          			
   							Object tmp = dme.getEventTarget();
           			
							// Restoring a container also restores the maps marked with it.
							if( tmp instanceof WTContainer )
								restoreShares( (WTContainer)tmp );
   						}
			}, DeleteManagerEvent.generateEventKey( "POST_RESTORE_MARK_FOR_DELETE" ) );
		
		
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
   							if( noShares() ) return;
   							// Passes the whole folder change event, which carries both
   							// target-to-destination and destination-to-target maps.
   							processFolderChangeEvent( (FolderServiceEvent)obj );
   						}
			}, FolderServiceEvent.generateEventKey( "POST_CHANGE_FOLDER" ) ); 

		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
          			
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)event ).getEventType() );
  							if( noShares() ) return;
  							
  							PersistenceManagerEvent pme = (PersistenceManagerEvent)event; 
  							// New objects may inherit the shares of the folder they were stored
  							// in.
  							processCreateObjectEvent( (WTCollection)pme.getEventTarget() );
  							
   						}
      		}, PersistenceManagerEvent.generateEventKey( "POST_STORE" ) );
		
		getManagerService().addEventListener( 
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
          			
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)event ).getEventType() );
   							if( noShares() ) return;
          			
   							PersistenceManagerEvent pme = (PersistenceManagerEvent)event;

							WTArrayList objs = new WTArrayList();
							WTArrayList masters = new WTArrayList();
							
   							boolean isDelete = ( pme.getEventType() == "PRE_DELETE" );
   							// Shareable deleted objects go to objs and other mastered ones to
   							// masters, while sandbox-deprecated objects are returned. isDelete is
   							// passed as filesOnly, which skips the container sharing flag check.
   							WTCollection mapsToProcess = getMapsToProcess( (WTCollection)pme.getEventTarget(), objs, masters, isDelete );
   							
   							if( ! objs.isEmpty() ) processDeleteObjectEvent( objs );
   							
   							if( ! masters.isEmpty() ) processDeleteMasterObjectEvent( masters );
   							
   							if( ! mapsToProcess.isEmpty() ) deleteAssociatedShares( mapsToProcess );
   						}
   					}, PersistenceManagerEvent.generateEventKey( "PRE_DELETE" ) );
      	
      	
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
   							if( noShares() ) return;
          			
   							WorkInProgressServiceEvent wpse = (WorkInProgressServiceEvent)obj;
    
   							// Handles object shares of the checked-out originals. A second
   							// POST_CHECKIN listener below handles revision shares.
   							processCheckInEvent( (WTKeyedMap)wpse.getEventTarget() );
   						}
   					}, WorkInProgressServiceEvent.generateEventKey( "POST_CHECKIN" ) );

	getManagerService().addEventListener(
  			new ServiceEventListenerAdapter( getConceptualClassname() )
  					{
			public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException 
			{
				if (logger.isTraceEnabled()) logger.trace("...caught event: " +                ((KeyedEvent) obj).getEventType());
				// This listener depends on on-demand mode, not on the table being non-empty.
				if (!ON_DEMAND) return;
				PersistenceManagerEvent pme = (PersistenceManagerEvent) obj;
				Object target = pme.getEventTarget();
				if (target instanceof WTCollection &&
				  collectionContainsMaps((WTCollection) target)) {
				  // Only the maps in the stored collection are checked for organization
				  // boundaries.
				  validateOrgBoundaries(((WTCollection) target).subCollection(SharedContainerMap.class));
				}
          		}
      }
    ,PersistenceManagerEvent.generateEventKey( "PRE_STORE" ) );

  getManagerService().addEventListener(
            new ServiceEventListenerAdapter( getConceptualClassname() ) {
                public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                	if (logger.isTraceEnabled()) logger.trace("...caught event: " +                    ((KeyedEvent) obj).getEventType());
                	if (!ON_DEMAND)
                		return;
                	PersistenceManagerEvent pme = (PersistenceManagerEvent) obj;
                	Object target = pme.getEventTarget();
                	if (target instanceof WTCollection &&
                	  collectionContainsMaps((WTCollection) target))
                	  validateOrgBoundaries(((WTCollection) target).subCollection(SharedContainerMap.class));
                	}
                }
            ,PersistenceManagerEvent.generateEventKey( "PRE_MODIFY" ) );

 // The container move event key is built by reflection: the class is loaded by name, its
 // POST_CONTAINER_MOVE constant read and generateEventKey invoked. Any failure aborts startup with
 // WTRuntimeException.
 String COPP_EVENT_KEY=null;
    try {
      Class ev= Class.forName("wt.dataops.containermove.ContainerMoveEvent");
        String POST_CONTAINER_MOVE=(String) (ev.getField("POST_CONTAINER_MOVE").get(null));
    	COPP_EVENT_KEY=(String)ev.getMethod("generateEventKey", new Class[] {String.class}).invoke(null, new Object[] {POST_CONTAINER_MOVE});
    	}catch(Exception e){
    		throw new WTRuntimeException(e,"Unable to generate event key via reflection");
    	}

   	getManagerService().addEventListener( 
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object ev ) throws WTException {
          			
   							if( noShares() ) return;
   							
   							KeyedEvent ke = (KeyedEvent)ev;
   							// The event target is the collection of moved objects.
   							processContainerMoveEvent( (WTCollection)ke.getEventTarget() );
   						}
   					}, COPP_EVENT_KEY);
			
	getManagerService().addEventListener(
    			new ServiceEventListenerAdapter( getConceptualClassname() )
    			{
				public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException 
				{
					if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
					if( noShares() ) return;
					
    					VersionControlServiceEvent vcse = (VersionControlServiceEvent)obj;
    					// Checks whether each new version should become the shared object of its
    					// master's share.
    					processNewVersionEvent( (WTCollection)vcse.getEventTarget() );
    				}
    	     }, VersionControlServiceEvent.generateEventKey( "NEW_VERSION" ) );
	
	
	
	getManagerService().addEventListener(
    			new ServiceEventListenerAdapter( getConceptualClassname() )
    			{
       				public void notifyVetoableMultiObjectEvent( Object obj )  throws WTException 
       				{
       					if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
       					if( noShares() ) return;
       					
          			
       					WorkInProgressServiceEvent wpse = (WorkInProgressServiceEvent)obj;
        
       					// The event target maps each original to a reference to its new iteration.
       					processNewIterationEvent( (WTKeyedMap)wpse.getEventTarget() );
       				}
       		}, WorkInProgressServiceEvent.generateEventKey( "POST_CHECKIN" ) );
       	
	
       	getManagerService().addEventListener(
       			new ServiceEventListenerAdapter( getConceptualClassname() ) {
       						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
       							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
       							if( noShares() ) return;
       							
       							LifeCycleServiceEvent lcse = (LifeCycleServiceEvent)obj;
       							// State changes may change which iteration a state share points
       							// at.
       							processLifeCycleEvent( (WTCollection)lcse.getEventTarget() );
       						}
       		}, LifeCycleServiceEvent.generateEventKey( "STATE_CHANGE" ) );
       	
       	// Keep the latest of the rolled back iterations in the transaction's local map
       	getManagerService().addEventListener(
               		new ServiceEventListenerAdapter( getConceptualClassname() ) {
               					public void notifyVetoableEvent( Object obj ) throws WTException {
               						if( noShares() ) return;

               						VersionControlServiceEvent vcse = (VersionControlServiceEvent)obj;
               							Vector iterations = (Vector)vcse.getEventTarget();
               							Iterated recentLatestIteration = (Iterated)vcse.getAuxEventData();
               						WTValuedHashMap latestMap = new WTValuedHashMap();
               						Iterator itr = iterations.iterator();
               						Iterated iteration;
               						while( itr.hasNext() ) {
               							iteration = (Iterated)itr.next();
               							// Only iterations that are still latest when rolled back
               							// are recorded, each mapped to the iteration that becomes
               							// latest, taken from the event's aux data.
               							if( VersionControlHelper.isLatestIteration( iteration ) ) {
               								latestMap.put( iteration, recentLatestIteration );
               							}
               						}
               						// Stored in the current transaction's local map, so only later
               						// handling in the same transaction sees it.
               						if( ! latestMap.isEmpty() )
               		    				Transaction.getCurrentTransaction().getLocalMap().put( ROLLBACK_LATEST_ITERATIONS_KEY, latestMap );
               					}
               		}, VersionControlServiceEvent.generateEventKey( "PRE_ROLLBACK" ) );
		
		// process removed baseline members of sandbox baselines
		getManagerService().addEventListener(
                new ServiceEventListenerAdapter( CLASSNAME )
                {
					public void notifyVetoableMultiObjectEvent(Object event) throws WTException
					{
						// REMOVE events of BaselineMember links whose role A class is
						// SandboxBaseline or one of its supertypes clear the baseline member
						// reference of the maps pointing at them.
						WTCollection target = (WTCollection)( (PersistenceManagerEvent)event ).getEventTarget();
						WTCollection sbMembers = new WTHashSet();
						Iterator itr = target.subCollection( BaselineMember.class ).persistableIterator();
						while( itr.hasNext() ) {
							BaselineMember member = (BaselineMember)itr.next();
							if( member.getRoleAObjectRef().getReferencedClass().isAssignableFrom( SandboxBaseline.class ) )
								sbMembers.add( member );
						}
						
						if( ! sbMembers.isEmpty() ) processRemoveEventOnBaselineMembers( sbMembers );
					}
                },
		PersistenceManagerEvent.generateEventKey( "REMOVE" )) ;
	}

    /**
     * Runs one batch UPDATE without loading maps. Maps whose baselineMemberRef id is among the
     * removed ids, selected through a subselect of their own ids, get that id set to 0 and its
     * class name set to NULL.
     */
    private void processRemoveEventOnBaselineMembers(WTCollection removedMembers) throws WTException {
        logger.trace("Entering processRemoveEventOnBaselineMembers.");
        long[] ids = removedMembers.toIdArray();
        QuerySpec subSelect = new QuerySpec();
        subSelect.appendClassList(SharedContainerMap.class, false);
        subSelect.appendSelect(new ClassAttribute(SharedContainerMap.class,
                "thePersistInfo.theObjectIdentifier.id"), false);
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class,
                "baselineMemberRef.key.id"), "IN",
                new ArrayExpression(ids)), new int[]{0});
        UpdateBatchSpec spec = new UpdateBatchSpec();
        try {
            spec.setTarget(new ClassTableExpression(SharedContainerMap.class));
            spec.setWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class,
                    "thePersistInfo.theObjectIdentifier.id"),
                    "IN", new SubSelectExpression(subSelect)));
            UpdateColumnExpression col1 = new UpdateColumnExpression(new ClassAttribute(
                    SharedContainerMap.class, "baselineMemberRef.key.id"), 
                    new ConstantExpression(new Long(0L)));
            UpdateColumnExpression col2 = new UpdateColumnExpression(new ClassAttribute(
                    SharedContainerMap.class, "baselineMemberRef.key.classname"),
                    KeywordExpression.Keyword.NULL
                    .newKeywordExpression(String.class));
            spec.setUpdateColumns(new UpdateColumnExpression[]{col1, col2});
            PersistenceServerHelper.manager.execute(spec);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting processRemoveEventOnBaselineMembers.");
        }
    }

    /**
     * After a state change, updates the STATE shares of the objects' masters. If the changed
     * object is the current shared one, a new iteration in the map's state is selected, possibly
     * none. Otherwise the object replaces the shared one only when it is now in the map's state
     * and greater and later than it. Permissions move unless the map is a shortcut, and everything
     * is written in one update.
     */
    private void processLifeCycleEvent(WTCollection objects) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> processLifeCycleEvent: " + objects.size());
        }
        // Null container and status 1: enabled maps on these masters in any target container, with
        // each object's container as source.
        WTCollection maps = this.getRevisionShareMaps(objects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            // Keyed by master id, so with maps of one master in several containers only the last
            // map read here is processed.
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next = " + this.getOid(obj));
            }
            if (!(this.isShareable(obj) && obj instanceof Iterated)) {
                logger.debug("   skipping object: not shareable or not iterated");
                continue;
            }
            Iterated newObj = (Iterated) obj;
            SharedContainerMap map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (map == null || !map.getShareKind().equals(ShareKind.STATE)) {
                logger.debug("   skipping object: no STATE map found for the object");
                continue;
            }
            ObjectIdentifier oid = this.getOid(newObj);
            Iterated newShared = null;
            if (oid.equals(this.getOid(map.getSharedObjectRef()))) {
                // The shared iteration itself changed state, so the best iteration still in the
                // share's state is chosen; null when none is left.
                newShared = this.getSelectedIteration(newObj, map.getLcState(), null);
            }
            else {
                if (!this.sameState(newObj, map)) {
                    logger.debug("   skipping object: different new state");
                    continue;
                }
                Iterated oldShared = (map.getSharedObjectRef() == null) ? null : (Iterated) map.getSharedObjectRef().getObject();
                // isGreaterAndLater keeps a newer shared iteration from being replaced by an older
                // one reaching the state.
                if (oldShared != null && !DataSharingHelper.isGreaterAndLater(newObj, oldShared)) {
                    logger.debug("   skipping object: current shared is later");
                    continue;
                }
                newShared = newObj;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   found new shared = " + this.getOid(newShared));
            }
            if (!map.isShortcut() && newShared instanceof AdHocControlled) {
                Persistable oldShared = (map.getSharedObjectRef() == null) ? null : map.getSharedObjectRef().getObject();
                if (oldShared != null) {
                    // The owner id is the target container's id.
                    this.moveAccessControl((AdHocControlled) oldShared, (AdHocControlled) newShared, 
                            this.getId(map.getTargetContainerRef()));
                    modified.add(oldShared);
                }
                modified.add(newShared);
            }
            if (newShared == null) {
                // A state share with no iteration in its state keeps no shared object.
                map.setSharedObjectRef(null);
            }
            else {
                map.setSharedObjectRef(ObjectReference.newObjectReference(newShared));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   new map = " + map);
            }
            modified.add(map);
        }
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processLifeCycleEvent - OUT");
    }

    private void processNewIterationEvent(WTKeyedMap objectRefMap) throws WTException {
        // For every new iteration, update the shared object if it is the current shared object
        // of the revision share map.
        if (logger.isDebugEnabled()) {
            logger.debug("=> processNewIterationEvent: " + objectRefMap);
        }
        WTCollection objects = objectRefMap.wtKeySet();
        // Only originals that are the current shared object of an enabled revision or state map
        // are switched to their new iteration.
        WTCollection maps = this.getRevisionShareMaps(objects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next object = " + this.getInfo(obj));
            }
            // Non-shareable objects are skipped, and the rest are cast to Iterated.
            if (!this.isShareable(obj)) {
                logger.debug("   skipping object: not shareable");
                continue;
            }
            Iterated newObj = (Iterated) obj;
            SharedContainerMap rev_map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (rev_map == null) {
                logger.debug("   skipping object: no REVISION/STATE map found for the object");
                continue;
            }
            ObjectIdentifier oid = this.getOid(newObj);
            if (!oid.equals(this.getOid(rev_map.getSharedObjectRef()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("   skipping object: not shared: " + oid + ", map obj = " + 
                            this.getOid(rev_map.getSharedObjectRef()));
                }
                continue;
            }
            Persistable newShared = ((ObjectReference) objectRefMap.get(newObj)).getObject();
            if (logger.isDebugEnabled()) {
                logger.debug("   found map = " + rev_map + "\n   next shared = " + this.getOid(newShared));
            }
            if (!rev_map.isShortcut() && newObj instanceof AdHocControlled) {
                // Permissions move from the old iteration to the new one unless the map is a
                // shortcut.
                this.moveAccessControl((AdHocControlled) newObj, (AdHocControlled) newShared, 
                        this.getId(rev_map.getTargetContainerRef()));
                modified.add(newObj);
                modified.add(newShared);
            }
            rev_map.setSharedObjectRef(ObjectReference.newObjectReference(newShared));
            modified.add(rev_map);
        }
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processNewIterationEvent - OUT");
    }

    /**
     * A new version becomes the shared object of its master's enabled map when the map is a
     * REVISION share, or, for other kinds, when the new version is in the map's lifecycle state.
     * Checked-out and non-versioned objects are skipped, and permissions move unless the map is a
     * shortcut.
     */
    private void processNewVersionEvent(WTCollection newObjects) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> processNewVersionEvent: " + newObjects.size());
        }
        WTCollection maps = this.getRevisionShareMaps(newObjects, null, 1);
        HashMap<Long, SharedContainerMap> master_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long master_id = ((ObjectIdentifier) map.getSharedMasterRef().getKey()).getId();
            master_oid_map.put(master_id, map);
            if (logger.isDebugEnabled()) {
                logger.debug("      " + master_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = newObjects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (logger.isDebugEnabled()) {
                logger.debug("   next object = " + this.getInfo(obj));
            }
            if (!(this.isShareable(obj) && obj instanceof Versioned)) {
                logger.debug("   skipping object: not shareable or not versioned");
                continue;
            }
            if (obj instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) obj)) {
                logger.debug("   skipping object: checked out");
                continue;
            }
            Versioned newObj = (Versioned) obj;
            SharedContainerMap map = master_oid_map.get(this.getId(newObj.getMasterReference()));
            if (map == null) {
                logger.debug("   skipping object: no map found for the object");
                continue;
            }
            if (!map.getShareKind().equals(ShareKind.REVISION)) {
                if (!this.sameState(newObj, map)) {
                    continue;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   found map = " + map);
            }
            if (!map.isShortcut() && newObj instanceof AdHocControlled) {
                Persistable oldShared = (map.getSharedObjectRef() == null) ? null : map.getSharedObjectRef().getObject();
                if (oldShared != null) {
                    this.moveAccessControl((AdHocControlled) oldShared, (AdHocControlled) newObj, 
                            this.getId(map.getTargetContainerRef()));
                    modified.add(oldShared);
                }
                modified.add(newObj);
            }
            map.setSharedObjectRef(ObjectReference.newObjectReference(newObj));
            modified.add(map);
        }
        PersistenceServerHelper.manager.update(modified, false);
        logger.trace("   processNewVersionEvent - OUT");
    }

    /**
     * Builds a log line with the oid, version, iteration, checkout state and lifecycle state as
     * they apply.
     */
    private String getInfo(Persistable per) throws WTException {
        if (per == null) {
            return "null";
        }
        StringBuffer ret = new StringBuffer();
        ret.append(this.getOidString(per));
        if (per instanceof Versioned) {
            VersionIdentifier vi = VersionControlHelper.getVersionIdentifier((Versioned) per);
            ret.append(", version = " + vi.getSeries().toString());
        }
        if (per instanceof Iterated) {
            IterationIdentifier ii = VersionControlHelper.getIterationIdentifier((Iterated) per);
            ret.append(", iteration = " + ii.getSeries().toString());
        }
        if (per instanceof Workable) {
            Workable w = (Workable) per;
            ret.append(", checkout state = " + WorkInProgressHelper.getState(w));
        }
        if (per instanceof LifeCycleManaged) {
            LifeCycleManaged lcp = (LifeCycleManaged) per;
            ret.append(", lifecycle state = " + lcp.getLifeCycleState());
        }
        return ret.toString();
    }

    /**
     * With access off, copies the sharing entries owned by ownerId to the new object when there is
     * one, then removes them from the old one. Callers persist both objects themselves.
     */
    private void moveAccessControl(AdHocControlled oldShared, AdHocControlled newObj, 
            long ownerId) throws WTException {
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (newObj != null) {
                AccessControlHelper.manager.copyPermissions(oldShared, newObj, 
                        AdHocAccessKey.WNC_SHARING, ownerId);
            }
            AccessControlHelper.manager.removePermissions((AdHocControlled) oldShared,
                    AdHocAccessKey.WNC_SHARING, ownerId);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * False for objects that are not lifecycle managed; otherwise compares the object's state with
     * the map's state.
     */
    private boolean sameState(Object newObj, SharedContainerMap map) {
        if (!(newObj instanceof LifeCycleManaged)) {
            return false;
        }
        LifeCycleManaged obj = (LifeCycleManaged) newObj;
        if (obj.getLifeCycleState().equals(map.getLcState())) {
            return true;
        }
        return false;
    }

    /**
     * After objects move container, rewrites the source container of their maps with one batch
     * update per new container. Objects are grouped by their current container. Maps match on the
     * shared object id or, for iterated objects, also on the shared version branch id.
     */
    private void processContainerMoveEvent(WTCollection objects) throws WTException {
        logger.trace("=> processContainerMoveEvent");
        WTKeyedMap orig_objects = null;
        Iterator<?> itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable obj = (Persistable) itr.next();
            if (!this.isShareable(obj)) {
                continue;
            }
            if (orig_objects == null) {
                orig_objects = new WTKeyedHashMap();
            }
            WTContainerRef ref = WTContainerHelper.getContainerRef((WTContained) obj);
            WTCollection values = (WTCollection) orig_objects.get(ref);
            if (values == null) {
                values = new WTHashSet();
                orig_objects.put(ref, values);
            }
            values.add(obj);
        }
        if (orig_objects == null) {
            return;
        }
        String columnOidColName = "sharedObjectRef.key.id";
        String columnVidColName = "sharedVersionRef.key.branchId";
        int count = 0;
        for (WTKeyedMap.WTEntry entry: (Set<WTKeyedMap.WTEntry>) orig_objects.entrySet()) {
            // The key is the new container's identifier; its id and the container's runtime class
            // name become the new source reference.
            ObjectIdentifier oid = (ObjectIdentifier) entry.getKeyAsQueryKey();
            WTContainer container = (WTContainer) entry.getKeyAsPersistable();
            WTCollection value = (WTCollection) entry.getValue();
            UpdateBatchSpec spec = new UpdateBatchSpec();
            ClassAttribute attribute = new ClassAttribute(SharedContainerMap.class,
                    "sourceContainerRef.key.id");
            ClassAttribute attribute2 = new ClassAttribute(SharedContainerMap.class,
                    "sourceContainerRef.key.classname");
            try {
                spec.setTarget(new ClassTableExpression(SharedContainerMap.class));
                UpdateColumnExpression col1 = new UpdateColumnExpression(attribute,
                        new ConstantExpression(new Long(oid.getId())));
                UpdateColumnExpression col2 = new UpdateColumnExpression(attribute2,
                        new ConstantExpression((Object) container.getClass().getName()));
                spec.setUpdateColumns(new UpdateColumnExpression[]{col1, col2});
                // The object id and branch id conditions are joined by OR.
                spec.appendWhere(new SearchCondition(SharedContainerMap.class, 
                        columnOidColName, value.toIdArray()), LogicalOperator.OR);
                if (value.containsInstance(Iterated.class)) {
                    WTCollection iterateds = new WTArrayList(value.subCollection(Iterated.class), 2);
                    spec.appendWhere(new SearchCondition(SharedContainerMap.class, 
                            columnVidColName, iterateds.toIdArray()), LogicalOperator.OR);
                }
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTRuntimeException(wtpve);
            }
            // execute returns the number of updated rows, summed for the trace log.
            count += PersistenceServerHelper.manager.execute(spec);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   Updated source container ref in " + count + 
                    " share maps for objects: " + this.showCollection(objects));
        }
    }

    /**
     * For checked-in objects whose originals have enabled object maps, removes the sharing entries
     * owned by each map's target container from the working copy referenced in origMap. The
     * working copies are written in one update.
     */
    private void processCheckInEvent(WTKeyedMap origMap) throws WTException {
        logger.trace("=> processCheckInEvent");
        WTSet checkedOut = origMap.wtKeySet();
        WTCollection maps = this.getObjectShareMaps(checkedOut, null, 1);
        if (logger.isTraceEnabled()) {
            logger.trace("   maps found: " + this.showCollection(maps));
        }
        if (maps.isEmpty()) {
            logger.trace("   processCheckInEvent - OUT: no map found");
            return;
        }
        HashMap<Long, SharedContainerMap> shared_oid_map = new HashMap<Long, SharedContainerMap>();
        Iterator<?> itr = maps.persistableIterator();
        while (itr.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) itr.next();
            long shared_id = ((ObjectIdentifier) map.getSharedObjectRef().getKey()).getId();
            shared_oid_map.put(shared_id, map);
            if (logger.isTraceEnabled()) {
                logger.trace("      " + shared_id + " -> " + this.getOidString(map));
            }
        }
        WTArrayList modified = new WTArrayList();
        itr = checkedOut.persistableIterator();
        while (itr.hasNext()) {
            Workable original = (Workable) itr.next();
            if (logger.isTraceEnabled()) {
                logger.trace("      original = " + this.getOidString(original));
            }
            // Maps are keyed by shared object id, so one map per original is used.
            SharedContainerMap map = shared_oid_map.get(this.getId(original));
            if (map != null) {
                Workable working = (Workable) ((ObjectReference) origMap.get(original)).getObject();
                long ownerId = this.getId(map.getTargetContainerRef());
                if (logger.isTraceEnabled()) {
                    logger.trace("      owner id = " + ownerId + ", working: " + 
                            DataSharingHelper.showAdHocAcl((AdHocControlled) working));
                }
                Workable after = (Workable) AccessControlHelper.manager.
                        removePermissions((AdHocControlled) working, 
                        AdHocAccessKey.WNC_SHARING, ownerId);
                if (logger.isTraceEnabled()) {
                    logger.trace("      ad hoc after: " + DataSharingHelper.showAdHocAcl((AdHocControlled) after));
                }
                modified.add(after);
            }
        }
        PersistenceServerHelper.manager.update(modified, false);
        if (logger.isTraceEnabled()) {
            logger.trace("   processCheckInEvent - OUT: updated copies = " + this.showCollection(modified));
        }
    }

    /**
     * New foldered, shareable, non-CAD objects that are first iterations, or not iterated, inherit
     * their folder's enabled object shares. Objects are grouped by folder oid. copyFolderShares
     * builds one map per folder share and child, also copying the folder's sharing permissions
     * onto each child. The new maps are stored, changed children updated and ADD_SHARE sent in one
     * transaction.
     */
    private void processCreateObjectEvent(WTCollection objects) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> processCreateObjectEvent: " + this.showCollection(objects));
        }
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            HashMap<ObjectIdentifier, WTArrayList> folder_objs_map = new HashMap<ObjectIdentifier, WTArrayList>();
            HashMap<ObjectIdentifier, Folder> folder_map = new HashMap<ObjectIdentifier, Folder>();
            WTArrayList folders = new WTArrayList();
            Iterator<?> itr = objects.persistableIterator();
            while (itr.hasNext()) {
                Object object = itr.next();
                if (object instanceof Persistable && object instanceof Foldered && !(object instanceof EPMDocument) && this.isShareable((Persistable)object) 
                        && (!(object instanceof Iterated) || VersionControlHelper.service.isFirstIteration((Iterated) object))) {
                    Folder folder = FolderHelper.getFolder((FolderEntry) object);
                    folders.add(folder);
                    ObjectIdentifier oid = this.getOid(folder);
                    WTArrayList objs = folder_objs_map.get(oid);
                    if (objs == null) {
                        objs = new WTArrayList();
                    }
                    objs.add(object);
                    folder_objs_map.put(oid, objs);
                    folder_map.put(oid, folder);
                }
            }
            if (folders.isEmpty()) {
                logger.trace("   processCreateObjectEvent - OUT: no object is foldered");
                return;
            }
            // Only enabled object shares of the folders are inherited; no folder share means no
            // work.
            WTCollection folder_shares = this.getObjectShareMaps(folders, null, 1);
            if (folder_shares.isEmpty()) {
                logger.trace("   processCreateObjectEvent - OUT: no folder is shared");
                return;
            }
            Transaction tx = new Transaction();
            try {
                tx.start();
                WTHashSet changedObjects = new WTHashSet();
                // changedObjects collects children whose ad hoc entries changed, so they are
                // updated once.
                WTArrayList newMaps = this.copyFolderShares(folder_shares, folder_objs_map, folder_map, changedObjects);
                WTCollection saved = PersistenceHelper.manager.store(newMaps);
                PersistenceServerHelper.manager.update(changedObjects, false);
                DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", saved);
                tx.commit();
                tx = null;
                if (logger.isTraceEnabled()) {
                    logger.trace("   processCreateObjectEvent - OUT: new shares\n" 
                            + this.showCollection(saved) + "\n      changed objects = " 
                            + this.showCollection(changedObjects));
                }
            }
            finally {
                if (tx != null) {
                    tx.rollback();
                }
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Deletes project shares of deleted objects. Non-iterated objects always count, and an
     * iterated one counts only when recorded by the rollback listener. Shares whose object keeps
     * iterations outside the deleted set are left alone; the rest need an
     * ALLOW_PROJECT_SHARE_DELETE resolution, otherwise ConflictException lists the objects.
     * Revision shares are repointed and the other maps deleted. Maps into deleted folders from the
     * same source container are deleted too.
     */
    private void processDeleteObjectEvent(WTCollection masterObjects) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> processDeleteObjectEvent: " + showCollection(masterObjects));

        Transaction transaction = new Transaction();
        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            WTCollection iterations = new WTArrayList(masterObjects);
            iterations.removeAll(Iterated.class, true);
            Iterator iter = masterObjects.subCollection(Iterated.class).persistableIterator();
            while (iter.hasNext()) {
                Iterated iterated = (Iterated)iter.next();

                if (logger.isTraceEnabled()) logger.trace("   obj = " + getInfo(iterated));

                iterations.connect(iterated, masterObjects);
                Transaction trans = Transaction.getCurrentTransaction();
                WTValuedHashMap iterationsMap = (WTValuedHashMap)trans.getInContext(ROLLBACK_LATEST_ITERATIONS_KEY, false, false);

                // The rollback map is present only when the PRE_ROLLBACK listener ran in this
                // transaction.
                if (iterationsMap != null && iterationsMap.containsKey(iterated)) {
                    iterations.add(iterated);
                }
            }

            if (iterations.isEmpty()) {
                logger.trace("   processDeleteObjectEvent - OUT: no latest object");
                return; // only delete the shares for latest iterations
            }

            WTCollection shareMaps = getAllShareMaps(iterations, null, 0);

            if (shareMaps.isEmpty()) {
                logger.trace("   processDeleteObjectEvent - OUT: no share");
                return;
            }

            transaction.start();

            if (logger.isTraceEnabled()) logger.trace("   all shares = " + shareMaps);

            // Only maps into projects are considered for deletion here.
            WTCollection allProjectShares = getAllProjectShares(shareMaps);
            WTCollection toDelete = new WTArrayList();
            // The deleted collection is passed as the allowed set: a share is a candidate only
            // when all iterations of its shared object are being deleted.
            WTCollection problemShares = getConflictResolution(allProjectShares,
                    SharingConflictType.PROJECT_SHARE_DELETE, masterObjects, toDelete);

            if (problemShares.size() > 0) {
                WTCollection problemObjects = getOriginalObjects(getRefs(problemShares), iterations);
                ConflictElement[] elements = new ConflictElement[1];
                ResolutionType[] resolutions = {SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE};

                StringBuffer buffer = new StringBuffer();
                iter = problemObjects.persistableIterator();
                while (iter.hasNext()) {
                    buffer.append(((WTObject)iter.next()).getDisplayIdentifier());
                    if (iter.hasNext()) buffer.append(",   ");
                }

                Object[] args = {buffer.toString()};
                WTMessage msg = new WTMessage("wt.inf.sharing.sharingResource", sharingResource.PROJECT_SHARE_DELETE, args);
                elements[0] = new ConflictElement(SharingConflictType.PROJECT_SHARE_DELETE, resolutions,
                        SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE, problemObjects, msg);
                throw new ConflictException(elements);
            }

            // processShares repoints revision shares to another iteration and returns only the
            // maps to delete.
            shareMaps = processShares(toDelete);

            if (logger.isTraceEnabled()) logger.trace("   shares to delete = " + shareMaps);

            if (!shareMaps.isEmpty()) {
                DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shareMaps);
                shareMaps = CollectionsHelper.manager.refresh(shareMaps);
                PersistenceHelper.manager.delete(new WTHashSet(shareMaps));
            }

            WTKeyedMap folders = new WTKeyedHashMap();
            iter = iterations.persistableIterator(Folder.class, true);
            Object obj;
            while (iter.hasNext()) {
                obj = iter.next();
                folders.put(obj, obj);
            }

            if (!folders.isEmpty()) {
                // For deleted folders, maps whose target folder is one of them, and whose source
                // container still equals the folder's container, are deleted.
                shareMaps = getTargetFolderMaps(folders);

                if (!shareMaps.isEmpty()) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shareMaps);
                    shareMaps = CollectionsHelper.manager.refresh(shareMaps);
                    PersistenceHelper.manager.delete(new WTHashSet(shareMaps));
                }
            }

            transaction.commit();
            transaction = null;
            logger.trace("   processDeleteObjectEvent - OUT");
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Non-revision maps are returned for deletion. A revision map whose shared iteration was
     * recorded by the rollback listener points at the recorded next latest iteration. Otherwise
     * getSelectedIteration picks the best iteration of the master outside the old version, in the
     * map's state when it has one. Permissions move unless shortcut, and all changes are written
     * in one update.
     */
    private WTCollection processShares(WTCollection shareMaps) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processShares - IN: " + shareMaps.size());

        WTArrayList sharesToDelete = new WTArrayList();
        WTArrayList toUpdate = new WTArrayList();

        Iterator iter = shareMaps.persistableIterator();
        while (iter.hasNext()) {
            SharedContainerMap map = (SharedContainerMap)iter.next();

            if (!map.isRevisionShare()) {
                sharesToDelete.add(map);
            } else {
                Persistable oldObject = (map.getSharedObjectRef() == null) ? null : map.getSharedObjectRef().getObject();
                Transaction trans = Transaction.getCurrentTransaction();
                WTValuedHashMap iterationsMap = (WTValuedHashMap)trans.getInContext(ROLLBACK_LATEST_ITERATIONS_KEY, false, false);

                if (oldObject != null && iterationsMap != null && iterationsMap.containsKey(oldObject)) {
                    Persistable newObject = PersistenceHelper.manager.refresh(iterationsMap.getPersistable(oldObject));

                    if (logger.isDebugEnabled())
                        logger.debug("   old = " + getInfo(oldObject) + "\n   new = " + getInfo(newObject));

                    if (!map.isShortcut() && oldObject instanceof AdHocControlled) {
                        moveAccessControl((AdHocControlled) oldObject, (AdHocControlled) newObject,
                                getId(map.getTargetContainerRef()));
                    }

                    if (newObject == null) {
                        map.setSharedObjectRef(null);
                    } else {
                        toUpdate.add(newObject);
                        map.setSharedObjectRef(ObjectReference.newObjectReference(newObject));
                    }

                    toUpdate.add(map);
                } else if (oldObject != null) {
                    // existing share which needs to be updated
                    Iterated newObject = getSelectedIteration((Iterated) oldObject, map.getLcState(),
                            VersionControlHelper.getVersionIdentifier((Versioned) oldObject));

                    if (logger.isDebugEnabled())
                        logger.debug("   old = " + getInfo(oldObject) + "\n   new = " + getInfo(newObject));

                    if (!map.isShortcut() && oldObject instanceof AdHocControlled) {
                        moveAccessControl((AdHocControlled) oldObject, (AdHocControlled) newObject,
                                getId(map.getTargetContainerRef()));
                    }

                    if (newObject == null) {
                        map.setSharedObjectRef(null);
                    } else {
                        toUpdate.add(newObject);
                        map.setSharedObjectRef(ObjectReference.newObjectReference(newObject));
                    }

                    toUpdate.add(map);
                }
            }
        }

        PersistenceServerHelper.manager.update(toUpdate, false);

        if (logger.isDebugEnabled())
            logger.debug("   processShares - OUT: updated = " + showCollection(toUpdate) +
                ", to delete = " + sharesToDelete);

        return sharesToDelete;
    }

    /**
     * Deletes every map, in any container and state, whose shared master is one of the deleted
     * masters, announcing REMOVE_SHARE first. Master ids are queried in CHUNK_SIZE batches.
     * Example: 3000 ids with 2048 give 2 queries, of 2048 and 952 ids.
     */
    private void processDeleteMasterObjectEvent(WTCollection masterObjects) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processDeleteMasterObjectEvent: " + showCollection(masterObjects));

        Transaction transaction = new Transaction();

        try {
            transaction.start();
            // query the shares in chunks of CHUNK_SIZE master ids
            long[] masterIds = masterObjects.toIdArray();
            int mamberSize = masterIds.length;
            // The number of chunks is the id count divided by CHUNK_SIZE, rounded up.
            int numberChunks = (mamberSize % CHUNK_SIZE) == 0 ? (mamberSize / CHUNK_SIZE) : ((mamberSize / CHUNK_SIZE) + 1);

            QueryResult toDelete = new QueryResult();

            for (int i = 0; i < numberChunks; i++) {
                long[] subMasterIds = getChunkedIds(masterIds, numberChunks, i);
                QuerySpec qs = new QuerySpec(SharedContainerMap.class);
                ClassAttribute ca = new ClassAttribute(SharedContainerMap.class, "sharedMasterRef.key.id");
                SearchCondition sc = new SearchCondition(ca, "IN", new ArrayExpression(subMasterIds));
                qs.appendWhere(sc, new int[]{0});
                toDelete.append(PersistenceHelper.manager.find((StatementSpec)qs).getObjectVectorIfc());
            }

            WTHashSet deleteSet = new WTHashSet(toDelete);

            DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", deleteSet);

            PersistenceHelper.manager.delete(new WTHashSet(deleteSet));

            transaction.commit();
            transaction = null;

            if (logger.isDebugEnabled()) logger.debug("   processDeleteMasterObjectEvent - OUT: " + showCollection(deleteSet));
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Deletes the shares of the superseded originals of the given sandbox-deprecated objects in
     * one transaction with access off, sending REMOVE_SHARE first.
     */
    private void deleteAssociatedShares(WTCollection masters) throws WTException {
        logger.trace("deleteAssociatedShares...");
        Transaction transaction = new Transaction();
        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            transaction.start();
            WTCollection shares = findSharesForSuperseded(masters);

            if (!shares.isEmpty()) {
                logger.debug("Will delete assoicated shares.");
                DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", shares);
                shares = CollectionsHelper.manager.refresh(shares);
                PersistenceHelper.manager.delete(new WTHashSet(shares));
            }

            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Handles a folder move. The destination folders' maps, plus the same-branch-same-folder maps,
     * are loaded once into a lookup by shared object oid. Then for each moved object,
     * non-subfolders first and subfolders after: maps made invalid by the move are removed, the
     * destination folder's shares are copied onto the object and everything below it, both sets
     * are announced and stored, and the ad hoc entries are realigned.
     */
    private void processFolderChangeEvent(FolderServiceEvent event)
            throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> processFolderChangeEvent: " +
                showCollection(event.getTargetsToDestinations().wtKeySet()));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        Transaction transaction = new Transaction();

        try {
            transaction.start();

            // get all folder shares which target/shared object are in the foldersToTargets
            WTCollection folderShareTargetObjects = event.getDestinationFoldersToTargets().wtKeySet();
            WTCollection folderShareMaps = getAllShareMaps(folderShareTargetObjects, null, 0);
            folderShareMaps.addAll(findOtherSharesOfSamePartToSameSharedFolder(folderShareMaps));

            if (logger.isDebugEnabled())
                logger.debug("   folder maps = " + showCollection(folderShareMaps));

            HashMap<ObjectIdentifier, List<SharedContainerMap>> folderShareLookupMap = getFolderShareMap(folderShareMaps);

            WTValuedMap targetsToDestinations = event.getTargetsToDestinations();
            WTCollection targets = new WTHashSet(targetsToDestinations.wtKeySet());

            // separate sub folders from the other targets
            WTCollection newFolders = new WTHashSet(targets.subCollection(SubFolder.class, true));
            targets.removeAll(newFolders);

            WTArrayList added;
            WTArrayList removed;
            List<SharedContainerMap> existingMaps;
            Folder destinationFolder;
            ObjectReference sharedFolderRef;
            WTValuedMap targetFolderPairs;
            Iterator iterator = targets.persistableIterator();

            // process the targets other than sub folders first
            while (iterator.hasNext()) {
                Persistable sharedObj = (Persistable)iterator.next();

                // EPM documents and unshareable objects keep their maps unchanged.
                if (sharedObj instanceof EPMDocument) continue;
                if (!isShareable(sharedObj)) continue;

                destinationFolder = (Folder)targetsToDestinations.getPersistable(sharedObj);

                if (logger.isDebugEnabled())
                    logger.debug("   targetObject = " + getOid(sharedObj) + ", destination folder = " + getOid(destinationFolder));

                added = new WTArrayList();
                removed = new WTArrayList();

                sharedFolderRef = ObjectReference.newObjectReference(destinationFolder);
                existingMaps = folderShareLookupMap.get(getOid(sharedFolderRef));

                if (logger.isDebugEnabled())
                    logger.debug("   destination list = " + showCollection(existingMaps));

                // For a folder target the pairs include every shareable item below it with its own
                // parent folder; for any other object only the object with its destination.
                targetFolderPairs = getTargetFolderPairs(sharedObj, sharedFolderRef);
                processFolderChangeMaps(targetFolderPairs, existingMaps, added, removed);

                if (removed.size() > 0) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", removed);
                    WTSet result = PersistenceHelper.manager.delete(new WTHashSet(removed));

                    if (logger.isDebugEnabled())
                        logger.debug("   removed = " + showCollection(result));
                }

                if (added.size() > 0) {
                    added = (WTArrayList)PersistenceHelper.manager.save(added);

                    if (logger.isDebugEnabled())
                        logger.debug("   added = " + showCollection(added));

                    DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", added);
                }

                // Realigns entries on the moved object itself; its descendants get theirs through
                // the copied maps only.
                processDefaultAccessControl(sharedObj, destinationFolder, added, removed);
            }

            // process sub folders
            iterator = newFolders.persistableIterator();
            while (iterator.hasNext()) {
                Persistable sharedObj = (Persistable)iterator.next();

                if (sharedObj instanceof EPMDocument) continue;
                if (!isShareable(sharedObj)) continue;

                destinationFolder = (Folder)targetsToDestinations.getPersistable(sharedObj);

                if (logger.isDebugEnabled())
                    logger.debug("   targetObject = " + getOid(sharedObj) + ", destination folder = " + getOid(destinationFolder));

                added = new WTArrayList();
                removed = new WTArrayList();

                sharedFolderRef = ObjectReference.newObjectReference(destinationFolder);
                existingMaps = folderShareLookupMap.get(getOid(sharedFolderRef));

                if (logger.isDebugEnabled())
                    logger.debug("   destination list = " + showCollection(existingMaps));

                targetFolderPairs = getTargetFolderPairs(sharedObj, sharedFolderRef);
                processFolderChangeMaps(targetFolderPairs, existingMaps, added, removed);

                if (removed.size() > 0) {
                    DataSharingServerHelper.service.emitSharingEvent("REMOVE_SHARE", removed);
                    WTSet result = PersistenceHelper.manager.delete(new WTHashSet(removed));

                    if (logger.isDebugEnabled())
                        logger.debug("   removed = " + showCollection(result));
                }

                if (added.size() > 0) {
                    added = (WTArrayList)PersistenceHelper.manager.save(added);

                    if (logger.isDebugEnabled())
                        logger.debug("   added = " + showCollection(added));

                    DataSharingServerHelper.service.emitSharingEvent("ADD_SHARE", added);
                }

                processDefaultAccessControl(sharedObj, destinationFolder, added, removed);
            }

            //
            // refresh the moved objects
            //
            CollectionsHelper.manager.refresh(event.getTargetsToDestinations().wtKeySet());

            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }

        logger.trace("   processFolderChangeEvent - OUT");
    }

    // key = oid of the shared object, value = list of its share maps
    private HashMap<ObjectIdentifier, List<SharedContainerMap>> getFolderShareMap(WTCollection folderMaps)
            throws WTException {
        HashMap<ObjectIdentifier, List<SharedContainerMap>> result = new HashMap<ObjectIdentifier, List<SharedContainerMap>>();

        Iterator iter = folderMaps.persistableIterator();
        while (iter.hasNext()) {
            SharedContainerMap map = (SharedContainerMap)iter.next();
            ObjectIdentifier key = getOid(map.getSharedObjectRef());
            // A map without a shared object reference gets a null key, which HashMap accepts.
            List<SharedContainerMap> maps = result.get(key);

            if (maps == null) {
                maps = new ArrayList<SharedContainerMap>();
            }

            maps.add(map);
            result.put(key, maps);
        }

        return result;
    }

    // targetToFolder key = target object, value = destination folder
    private WTValuedMap getTargetFolderPairs(Persistable targetObject, ObjectReference destinationRef)
            throws WTException {
        WTValuedMap targetToFolder = new WTValuedHashMap();

        targetToFolder.put(targetObject, destinationRef);

        if (targetObject instanceof Folder) {
            // find all items under the folder including sub folder and put into map
            List objects = getFolderContents((Folder) targetObject, new HashMap<ObjectIdentifier, ObjectIdentifier>());
            Persistable obj;
            ObjectReference ref;

            for (int i = 0, n = objects.size(); i < n; i++) {
                Object item = objects.get(i);
                obj = null;
                ref = null;

                // Items from getFolderContents are [object, parent folder] pairs, and a bare
                // Persistable gets a null folder reference. The top object keeps destinationRef.
                if (item instanceof Persistable) {
                    obj = (Persistable) item;
                    if (logger.isTraceEnabled()) logger.trace("   object = " + getOidString(obj));
                } else {
                    Object[] array = (Object[])item;
                    obj = (Persistable)array[0];
                    ref = ObjectReference.newObjectReference((Folder)array[1]);
                    if (logger.isTraceEnabled()) logger.trace("   object = [" +
                            getOidString(obj) + ", " + getOidString(ref) + "]");
                }

                targetToFolder.put(obj, ref);
            }
        }

        return targetToFolder;
    }

    /**
     * Loads the maps targeting the deleted folders in CHUNK_SIZE batches with access off. It keeps
     * only those whose source container equals the container of the folder they target.
     */
    private WTArrayList getTargetFolderMaps(WTKeyedMap folders) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> getTargetFolderMaps: " + showCollection(folders.wtKeySet()));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        QueryResult folderMaps;

        try {
            long[] folderIds = folders.wtKeySet().toIdArray();
            folderMaps = new QueryResult();
            int mamberSize = folderIds.length;
            int numberChunks = (mamberSize % CHUNK_SIZE) == 0 ? (mamberSize / CHUNK_SIZE) : ((mamberSize / CHUNK_SIZE) + 1);

            for (int i = 0; i < numberChunks; i++) {
                long[] subIds = getChunkedIds(folderIds, numberChunks, i);
                folderMaps.append(getFolderMapChunk(subIds).getObjectVectorIfc());
            }

            WTArrayList result = new WTArrayList();
            SharedContainerMap map;
            ObjectReference targetRef;

            while (folderMaps.hasMoreElements()) {
                map = (SharedContainerMap)folderMaps.nextElement();
                targetRef = map.getTargetFolderRef();
                if (targetRef != null &&
                        ((Folder)folders.get(targetRef)).getContainerReference().equals(map.getSourceContainerRef())) {
                    // folder is still in same source project, so add to result
                    result.add(map);
                }
            }

            if (logger.isDebugEnabled()) logger.debug("   getTargetFolderMaps - OUT: " + showCollection(result));
            return result;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Marks for delete every map that has this container as target or as source, one call per map,
     * with access off; restoreShares reverses it.
     */
    private void markSharesForDelete(WTContainer wtContainer) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> markSharesForDelete: " +
                wtContainer.getName() + ", oid = " + getOid(wtContainer));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            QuerySpec qs = new QuerySpec(SharedContainerMap.class);
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",
                getOid(wtContainer)), new int[]{0});
            qs.appendOr();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=",
                getOid(wtContainer)), new int[]{0});
            qs.appendCloseParen();

            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

            while (qr.hasMoreElements()) {
                SharedContainerMap map = (SharedContainerMap)qr.nextElement();
                DeleteHelper.manager.markForDelete(map);
            }

            if (logger.isDebugEnabled()) logger.debug("   markSharesForDelete - OUT: " + qr.size());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

    /**
     * Restores every map with this container as target or source that markSharesForDelete marked.
     */
    private void restoreShares(WTContainer wtContainer) throws WTException {
        if (logger.isDebugEnabled()) logger.debug("=> restoreShares: " +
                wtContainer.getName() + ", oid = " + getOid(wtContainer));

        boolean origEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            QuerySpec qs = new QuerySpec(SharedContainerMap.class);
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=",
                    getOid(wtContainer)), new int[]{0});
            qs.appendOr();
            qs.appendWhere(new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=",
                    getOid(wtContainer)), new int[]{0});
            qs.appendCloseParen();

            QueryResult qr = PersistenceServerHelper.manager.query(qs);

            while (qr.hasMoreElements()) {
                SharedContainerMap map = (SharedContainerMap)qr.nextElement();
                DeleteHelper.manager.restoreMarkForDelete(map);
            }

            if (logger.isDebugEnabled()) logger.debug("   restoreShares - OUT: " + qr.size());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(origEnforce);
        }
    }

	/**
	 * Valid when getShareableState is 0 and the object is not already in the target container.
	 * Parts and CAD documents have two more rules: the target, read as a Project2, must not allow
	 * shared documents and folders, and a CAD document must not come from a project. Example: a
	 * part into a project without that flag passes; the same part into a project with it is
	 * rejected.
	 */
	private boolean isValidShare(Persistable persistable, WTContainerRef targetContainerRef) throws WTException {
		logger.trace("entering isValidShare...");

		int shareableState = getShareableState(persistable, false);
		if (shareableState != 0) {
			return false;
		}

		if (((WTContained) persistable).getContainerReference().equals(targetContainerRef)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot share object: " + persistable + ". Source container is the same as target container.");
			}

			return false;
		}

		if (!(persistable instanceof EPMDocument) && !(persistable instanceof WTPart)) {
			// Allow for general sharing
			return true;
		}

		Project2 enb = (Project2) targetContainerRef.getObject();
		if (enb.isSharedDocumentsAndFoldersAllowed()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot share object: " + persistable + ". Cad docs and parts can't be shared to ENBs.");
			}

			return false;
		}

		if (persistable instanceof EPMDocument) {
			WTContainerRef containerReference = ((EPMDocument) persistable).getContainerReference();
			if (Project2.class.isAssignableFrom(containerReference.getReferencedClass())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot share object: " + persistable + ". Cad docs can't be shared from projects.");
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Returns 1 when DataSharingHelper says not shareable, 4 for a subfolder in a product or
	 * library, 2 when the source container's sharing is disabled (skipped when filesOnly), 3 for
	 * objects in a personal cabinet, and otherwise 0. The checks run in that order with access
	 * off. A missing container throws WTRuntimeException.
	 */
	private int getShareableState(Persistable persistable, boolean filesOnly) throws WTException {
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			if (!DataSharingHelper.isShareable(persistable)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object -  " + persistable + " - is not shareable.");
				}

				return 1;
			}

			WTContainerRef containerRef = DataSharingHelper.getContainerReference(persistable);
			if (containerRef == null) {
				throw new WTRuntimeException("Null container for " + IdentityFactory.getDisplayIdentity(persistable));
			}

			WTContainer container = containerRef.getReferencedContainerReadOnly();
			if ((persistable instanceof SubFolder) && ((container instanceof PDMLinkProduct) || (container instanceof WTLibrary))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Folder " + persistable + " is in PDM or library. Cannot share folders from PDM/Libraries to PJL.");
				}

				return 4;
			}

			if (!filesOnly && !container.isSharingEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Sharing is not enabled in the source container: " + container);
				}

				return 2;
			}

			if ((persistable instanceof CabinetBased) && FolderHelper.inPersonalCabinet((CabinetBased) persistable)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object -  " + persistable + " - is in personal cabinet. Cannot share.");
				}

				return 3;
			}

			return 0;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * For each folder map, makes a copy pointed at childObject and targeting folder f, with the
	 * map's ad hoc permissions copied. Targets the child cannot be shared to are skipped. The
	 * caller stores the returned copies.
	 */
	private WTArrayList copyFolderShares(List shares, Persistable childObject, ObjectReference f) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> copyFolderShares: " + getOidString(childObject) + ", folder = " + f);
		}

		if (shares.isEmpty()) {
			logger.debug("   copyFolderShares - OUT: no share to copy.");
			return new WTArrayList();
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			WTArrayList results = new WTArrayList();
			for (int i = 0, size = shares.size(); i < size; i++) {
				SharedContainerMap map = (SharedContainerMap) shares.get(i);
				if (!isValidShare(childObject, map.getTargetContainerRef())) {
					continue;
				}

				SharedContainerMap copyMap = copy(map, childObject);
				copyMap.setTargetFolderRef(f);

				copyMap = (SharedContainerMap) AccessControlServerHelper.manager.copyPermissions(map, copyMap);
				if (logger.isDebugEnabled()) {
					logger.debug("      map = " + map + ", acl = " + DataSharingHelper.showAdHocAcl(map) + "\n      object map = " + copyMap
							+ ", acl = " + DataSharingHelper.showAdHocAcl(copyMap));
				}

				results.add(copyMap);
			}

			trx.commit();
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   copyFolderShares - OUT: " + results.size());
			}

			return results;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * For each folder map, every new child of that folder gets a copy targeting the shared folder
	 * reference. An AdHocControlled child also receives the folder's sharing permissions for the
	 * target container. Changed children are gathered in groupObjectsSet for a single update.
	 */
	private WTArrayList copyFolderShares(WTCollection shares, HashMap<ObjectIdentifier, WTArrayList> shared2ShareMap,
			HashMap<ObjectIdentifier, Folder> shared2folder, WTHashSet groupObjectsSet) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> copyFolderShares: " + showCollection(shares));
		}

		WTArrayList results = new WTArrayList();

		Iterator iter = shares.persistableIterator();
		while (iter.hasNext()) {
			SharedContainerMap map = (SharedContainerMap) iter.next();

			WTContainerRef targetRef = map.getTargetContainerRef();

			ObjectReference folder = map.getSharedObjectRef();
			ObjectIdentifier key = getOid(folder);
			WTArrayList objects = shared2ShareMap.get(key);
			Folder f = shared2folder.get(key);

			Iterator childIter = objects.persistableIterator();
			while (childIter.hasNext()) {
				Persistable childObject = (Persistable) childIter.next();

				if (!isValidShare(childObject, targetRef)) {
					continue;
				}

				SharedContainerMap copyMap = copy(map, childObject);
				copyMap.setTargetFolderRef(folder);
				copyMap = (SharedContainerMap) AccessControlServerHelper.manager.copyPermissions(map, copyMap);
				results.add(copyMap);

				if ((childObject instanceof AdHocControlled)) {
					if (logger.isDebugEnabled()) {
						logger.debug("      map = " + DataSharingHelper.showAdHocAcl(map) + "\n      object map = "
								+ DataSharingHelper.showAdHocAcl(copyMap) + "\n      object = " + DataSharingHelper.showAdHocAcl(childObject));
					}

					AdHocControlled o = setPermissionsForObjectCreatedInSharedFolder((AdHocControlled) childObject, f, targetRef);

					if (logger.isDebugEnabled()) {
						logger.debug("   object, after updating permissions = " + DataSharingHelper.showAdHocAcl(o));
					}

					if (!groupObjectsSet.contains(o)) {
						groupObjectsSet.add(o);
					}
				}
			}
		}

		logger.trace("   copyFolderShares - OUT");
		return results;
	}

	/**
	 * Parts get only the read-only share subset: each sharing entry of the folder for the target
	 * container is intersected with READ_ONLY_SHARE_PERMISSIONS and added for the same principal
	 * when non-empty. Other objects get the folder's entries for that container copied whole.
	 */
	private AdHocControlled setPermissionsForObjectCreatedInSharedFolder(AdHocControlled childObject, Folder f, WTContainerRef targetRef)
			throws WTException {
		logger.trace("Entering setPermissionsForObjectCreatedInSharedFolder...");

		long tId = ((ObjectIdentifier) targetRef.getKey()).getId();
		if ((childObject instanceof WTPart)) {
			Iterable<ObjectReference> values = (Iterable<ObjectReference>) AccessControlServerHelper.manager.getAdHocEntries((AdHocControlled) f,
					AdHocAccessKey.WNC_SHARING, tId);
			for (ObjectReference value : values) {
				WTAclEntry acl = (WTAclEntry) value.getObject();
				AccessPermissionSet oldSet = acl.getPermissionSet();
				AccessPermissionSet newSet = oldSet.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
				if (!newSet.isEmpty()) {
					WTPrincipalReference member = acl.getPrincipalReference();
					AccessControlServerHelper.manager.addPermissions(childObject, member, newSet, AdHocAccessKey.WNC_SHARING, tId);
				}
			}
		} else {
			childObject = AccessControlHelper.manager.copyPermissions((AdHocControlled) f, childObject, AdHocAccessKey.WNC_SHARING, tId);
		}
		return childObject;
	}

	/**
	 * Depth-first walk: each shareable, not yet visited item becomes [item, containing folder],
	 * and a folder's children follow right after it. visitedObjects is shared across the
	 * recursion, so an object reached twice is listed once. Unshareable folders are not descended
	 * into.
	 */
	private List<Object[]> getFolderContents(Folder folder, HashMap<ObjectIdentifier, ObjectIdentifier> visitedObjects) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> getFolderContents: " + folder.getName());
		}

		ArrayList sharedFromFolder = new ArrayList();
		List objectsInFolder = FolderHelper.service.findFolderContents(folder).getObjectVectorIfc().getVector();

		for (int i = 0, size = objectsInFolder.size(); i < size; i++) {
			Object o = objectsInFolder.get(i);
			ObjectIdentifier oid = getOid(o);

			ObjectIdentifier foundOid = visitedObjects.get(oid);

			if (foundOid != null) {
				continue;
			}

			if (!DataSharingHelper.isShareable(o)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   not shareable: \"" + IdentityFactory.getDisplayIdentity(o) + "\"");
				}

				continue;
			}

			sharedFromFolder.add(new Object[] { o, folder });
			visitedObjects.put(oid, oid);

			if (o instanceof Folder) {
				List childObjects = getFolderContents((Folder) o, visitedObjects);
				sharedFromFolder.addAll(childObjects);
			}
		}

		logger.debug("   getFolderContents - OUT");
		return sharedFromFolder;
	}

	/**
	 * Shares each listed item in one transaction. Pairs supply their own parent folder and plain
	 * objects use folder. CAD documents and invalid shares are skipped. checkIncompatibleDuplicate
	 * deletes conflicting single shares and rejects other existing shares.
	 */
	private WTArrayList shareObjectSet(List objects, WTContainerRef targetRef, Folder folder, long shareKey, int access, ShareKind kind,
			boolean usingShortcuts) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> shareObjectSet: " + showCollection(objects) + ", shortcut = " + usingShortcuts + ", kind = " + kind.getDisplay()
					+ ", container_ref = " + targetRef.getName() + ", folder = " + folder + ", share key = " + shareKey);
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			WTArrayList shareMaps = new WTArrayList();

			for (int i = 0; i < objects.size(); i++) {
				Object theSet = objects.get(i);

				Object obj1 = null;
				Persistable object = null;
				Folder parentFolder = folder;

				if ((theSet instanceof Persistable)) {
					Persistable childObject = (Persistable) theSet;
					object = childObject;
					if (logger.isDebugEnabled()) {
						logger.debug("   object = " + getOidString(object));
					}
				} else {
					Object[] objs = (Object[]) theSet;

					Persistable childObject = (Persistable) objs[0];
					object = childObject;
					parentFolder = (Folder) objs[1];

					if (logger.isDebugEnabled()) {
						logger.debug("   object = [" + getOidString(object) + ", " + getOidString(folder) + "]");
					}
				}

				if ((object instanceof EPMDocument)) {
					logger.debug("Can not share EPMDocument as part of sharing a folder");
					continue;
				}

				if (!isValidShare(object, targetRef)) {
					continue;
				}

				checkIncompatibleDuplicate(object, targetRef, folder);
				ObjectReference existingObjectRefOrInvalidTarget = null;

				SharedContainerMap sharedMap = sharePersistable(object, targetRef, parentFolder, shareKey, access, kind, usingShortcuts, folder);

				// Example: with key 0 and three items, the first map takes its own id, say 900, as
				// key, and the second and third are created with 900.
				if (shareKey == 0L) {
					shareKey = sharedMap.getShareKey();
				}

				shareMaps.add(sharedMap);
			}

			trx.commit();
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   shareObjectSet - OUT: " + shareMaps.size());
			}

			return shareMaps;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * Single shares of the object in the target are deleted so the new share can replace them. Any
	 * other share type throws ALREADY_SHARED. The folder argument is not consulted.
	 */
	private void checkIncompatibleDuplicate(Persistable source, WTContainerRef targetRef, Folder folder) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> checkIncompatibleDuplicate: " + getOid(source));
		}

		QueryResult results = getObjectMaps(source, targetRef, 0);
		while (results.hasMoreElements()) {
			SharedContainerMap map = (SharedContainerMap) results.nextElement();
			if (logger.isDebugEnabled()) {
				logger.debug("   map = " + getOid(map));
			}

			if (map.getShareType() == 1) {
				if (logger.isDebugEnabled()) {
					logger.debug("   deleting map = " + getOid(map));
				}

				PersistenceHelper.manager.delete(map);
			} else {
				Object[] args = { ((WTObject) source).getDisplayIdentifier(), targetRef.getName() };
				throw new WTException("wt.inf.sharing.sharingResource", sharingResource.ALREADY_SHARED, args);
			}
		}
		logger.debug("   checkIncompatibleDuplicate - OUT");
	}

	/**
	 * Only the first map returned by getObjectMaps is examined.
	 */
	private SharedContainerMap getDuplicate(Persistable object, WTContainerRef targetRef, Folder folder, ShareKind kind) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> getDuplicate: " + getOid(object) + ", kind = " + kind);

		SharedContainerMap map = null;

		QueryResult results = getObjectMaps(object, targetRef, 0);

		if (results.hasMoreElements()) {
			map = processDuplicate(object, (SharedContainerMap) results.nextElement(), targetRef, folder, kind, null);
		}

		if (logger.isTraceEnabled())
			logger.trace("   getDuplicate - OUT: " + map);

		return map;
	}

	/**
	 * For a single share (type 1): a different kind is discarded; without a folder, a map whose
	 * key differs from its id is reused; with a folder, such a map into that same folder is
	 * reused; anything else is discarded. Discarded maps are deleted at once or queued in
	 * deleteCol, and null is returned. For group shares, a different kind throws ALREADY_SHARED,
	 * and a folder (3) or collective (2) map into another folder is returned.
	 */
	private SharedContainerMap processDuplicate(Persistable object, SharedContainerMap map, WTContainerRef targetRef, Folder folder,
			ShareKind kind, WTCollection deleteCol) throws WTException {
		ShareKind duplMode = map.getShareKind();

		if (map.getShareType() == 1) {
			if ((kind != null) && (!duplMode.equals(kind))) {
				if (logger.isTraceEnabled())
					logger.trace("   delete duplicate (different mode) = " + getOid(map));

				if (deleteCol == null) {
					delete(map);
				} else {
					deleteCol.add(map);
				}
				return null;
			}
			if ((folder == null) && (map.getShareKey() != getId(map))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
			if ((map.getTargetFolderRef() != null) && (folder != null) && (map.getShareKey() != getId(map))
					&& (getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}

			if (logger.isTraceEnabled()) {
				logger.trace("   delete duplicate = " + getOid(map));
			}

			if (deleteCol == null) {
				delete(map);
			} else {
				deleteCol.add(map);
			}

			return null;
		}

		if ((kind != null) && (!duplMode.equals(kind))) {
			Object[] params = { ((WTObject) object).getDisplayIdentifier(), targetRef.getName() };
			throw new WTException("wt.inf.sharing.sharingResource", sharingResource.ALREADY_SHARED, params);
		}

		// Example: a folder member into folder F, asked again for folder G, is returned, so no new
		// map is made.
		if (folder != null) {
			if ((map.getShareType() == 3) && (map.getTargetFolderRef() != null)
					&& (!getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
			if ((map.getShareType() == 2) && (map.getTargetFolderRef() != null)
					&& (!getOid(folder).equals(map.getTargetFolderRef().getKey()))) {
				if (logger.isTraceEnabled())
					logger.trace("   getDuplicate - OUT: " + getOid(map));
				return map;
			}
		}

		return null;
	}

	/**
	 * Indexes all maps of the objects in the target, in any state, by shared version reference for
	 * version shares and by shared object reference otherwise. A later map with the same reference
	 * overwrites an earlier one.
	 */
	private Map<WTReference, SharedContainerMap> getDuplicatesMap(WTCollection objects, WTContainerRef targetRef) throws WTException {
		logger.trace("=> getDuplicateMap");

		HashMap duplMap = new HashMap();
		WTCollection allMaps = getAllShareMaps(objects, targetRef, 0);

		Object ref = null;

		Iterator iter = allMaps.persistableIterator();
		while (iter.hasNext()) {
			SharedContainerMap map = (SharedContainerMap) iter.next();

			if (map.isVersionShare()) {
				ref = map.getSharedVersionRef();
			} else {
				ref = map.getSharedObjectRef();
			}

			if (ref != null) {
				duplMap.put(ref, map);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   getDuplicateMap - OUT: " + duplMap);
		}

		return duplMap;
	}

	/**
	 * Deletes one object with access enforcement off.
	 */
	private void delete(Persistable object) throws WTException {
		boolean currentSetting = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			PersistenceHelper.manager.delete(object);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(currentSetting);
		}
	}

	/**
	 * Throws INVALID_OPERATION naming the shared object and the localized text of msgKey when
	 * isValidOp fails.
	 */
	private void checkValidOp(SharedContainerMap sharedMap, String msgKey) throws WTException {
		if (!isValidOp(sharedMap, msgKey)) {
			String accessType = WTMessage.getLocalizedMessage("wt.inf.sharing.sharingResource", msgKey, null);
			Object[] args = { ((WTObject) sharedMap.getShared()).getDisplayIdentifier(), accessType };
			throw new WTException("wt.inf.sharing.sharingResource", sharingResource.INVALID_OPERATION, args);
		}
	}

	/**
	 * Example: a content map with key 900 and id 901 of a folder share is rejected, while the
	 * folder map with key and id 900 is allowed. Single shares are always allowed.
	 */
	private boolean isValidOp(SharedContainerMap sharedMap, String msgKey) throws WTException {
		if ((sharedMap.getShareKey() != getId(sharedMap))
				&& ((sharedMap.getShareType() == 3) || (sharedMap.getShareType() == 4))) {
			return false;
		}
		return true;
	}

	/**
	 * Fills in the containers, creator, type and folder. It lets the container's delegate set map
	 * and object access, which returns a refreshed map. The key becomes the given value, or the
	 * map's own id when it is 0, and the map is saved.
	 */
	private SharedContainerMap populateAttributes(SharedContainerMap sharedMap, Persistable object, WTContainerRef targetRef, Folder folder,
			long shareKey, int type, Folder sourceFolder) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> populateAttributes: type = " + type);
		}

		sharedMap.setTargetContainerRef(targetRef);
		sharedMap.setSourceContainerRef(DataSharingHelper.getContainerReference(object));
		sharedMap.setCreatorRef(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
		sharedMap.setShareType(type);

		if (folder != null) {
			sharedMap.setTargetFolderRef(ObjectReference.newObjectReference(folder));
		}

		sharedMap = setAccessControl(sharedMap, (WTContainer) targetRef.getObject(), object, sourceFolder, type);

		if (shareKey != 0L) {
			sharedMap.setShareKey(shareKey);
		} else {
			sharedMap.setShareKey(getId(sharedMap));
		}

		sharedMap = (SharedContainerMap) PersistenceHelper.manager.save(sharedMap);
		if (logger.isDebugEnabled())
			logger.debug("   populateAttributes - OUT\n      " + sharedMap + "\n      acl:" + DataSharingHelper.showAdHocAcl(sharedMap));
		return sharedMap;
	}

	/**
	 * Sets enabled to false and saves the map in its own transaction, returning the shared object.
	 */
	private Persistable disableMap(SharedContainerMap map) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> disableMap: " + showMap(map));
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			Persistable shared = map.getShared();
			map.setEnabled(false);

			if ((shared instanceof AdHocControlled)) {
				int mapCount = getObjectMaps(shared, map.getTargetContainerRef(), 1).size();
				if (mapCount == 1) {
					// the last map to this container needs no extra handling
				}
			}

			SharedContainerMap mapSaved = (SharedContainerMap) PersistenceHelper.manager.save(map);

			trx.commit();
			trx = null;

			if (logger.isDebugEnabled()) {
				logger.debug("   disableMap - OUT: " + mapSaved.isEnabled());
			}

			return shared;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * True when the principal belongs to the target container's administrators. Confirmed
	 * containers are cached in containerAdmins so later maps of the same container skip the
	 * lookup; negative answers are not cached.
	 */
	private boolean isContainerAdmin(WTPrincipalReference principalRef, SharedContainerMap map, WTSet containerAdmins) throws WTException {
		boolean currentSetting = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTContainerRef containerRef = map.getTargetContainerRef();

			if (containerAdmins.contains(containerRef)) {
				return true;
			}

			WTContainer container = (WTContainer) containerRef.getObject();

			if (container.getAdministrators().isMember(principalRef.getPrincipal())) {
				containerAdmins.add(containerRef);
				return true;
			}

			return false;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(currentSetting);
		}
	}

	////////////////////////
	// Helper Methods
	////////////////////////

	// Add container entries to the given container ref list to the given object.
	private void addContainerEntries(AdHocControlled target,
			AdHocControlled container, List<WTContainerRef> containerRefs)
			throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> addContainerEntries: " + getOid(target));
		}

		List<AdHocControlled> targets = null;

		if (target instanceof Iterated)
		{
			// Add ACL entry for each container on each iteration.
			targets = VersionControlHelper.service.iterationsOf(
					(Iterated) target).getObjectVectorIfc().getVector();
		}
		else
		{
			// Add ACL entry for each container on the object.
			targets = new ArrayList<AdHocControlled>(1);
			targets.add(target);
		}

		// Hold the modified objects for update
		WTCollection persistables = new WTHashSet();

		// copyPermissions returns the updated iteration, which replaces the loop variable so the
		// copy for the next container builds on it; the final instance is collected.
		for (AdHocControlled iteration : targets)
		{
			for (WTContainerRef containerRef : containerRefs)
			{
				long containerId = getId(containerRef);

				iteration = AccessControlHelper.manager.copyPermissions(
						container, iteration, AdHocAccessKey.WNC_SHARING,
						containerId);
			}

			// Add each iteration to the set to update.
			persistables.add(iteration);
		}

		// Update the iterations in the database all at once.
		PersistenceServerHelper.manager.update(persistables, false);

		if (logger.isDebugEnabled())
		{
			logger.debug("   addContainerEntries - OUT: num of updated objs = "
					+ persistables.size());
		}
		if (logger.isTraceEnabled())
		{
			for (Iterator it = persistables.persistableIterator(); it.hasNext();)
			{
				AdHocControlled newTarget = (AdHocControlled) it.next();
				logger.trace("   " + getOid(newTarget)
						+ ": after adding entries: "
						+ DataSharingHelper.showAdHocAcl(newTarget));
			}
		}
	}

	// Remove the container entries for the given container ref list from the
	// given object.
	private void removeContainerEntries(AdHocControlled target,
			List<WTContainerRef> containerRefs) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> removeContainerEntries: " + getOid(target));
		}

		List<AdHocControlled> targets = null;

		if (target instanceof Iterated)
		{
			// Remove the entries from every iteration.
			targets = VersionControlHelper.service.iterationsOf(
					(Iterated) target).getObjectVectorIfc().getVector();
		}
		else
		{
			targets = new ArrayList<AdHocControlled>(1);
			targets.add(target);
		}

		WTCollection persistables = new WTHashSet();
		for (AdHocControlled iteration : targets)
		{
			for (WTContainerRef containerRef : containerRefs)
			{
				long containerId = getId(containerRef);

				// The instance returned for one container is used for the next, so all removals
				// accumulate on the same object.
				iteration = AccessControlHelper.manager.removePermissions(
						iteration, AdHocAccessKey.WNC_SHARING, containerId);
			}

			persistables.add(iteration);
		}

		PersistenceServerHelper.manager.update(persistables, false);

		if (logger.isDebugEnabled())
		{
			logger.debug("   removeContainerEntries - OUT: num of updated objs = "
					+ persistables.size());
		}
		if (logger.isTraceEnabled())
		{
			for (Iterator it = persistables.persistableIterator(); it.hasNext();)
			{
				AdHocControlled newTarget = (AdHocControlled) it.next();
				logger.trace("   " + getOid(newTarget)
						+ ": after removing entries: "
						+ DataSharingHelper.showAdHocAcl(newTarget));
			}
		}
	}

	// Enable the given folder map in a transaction.
	private Persistable enableMap(SharedContainerMap map) throws WTException
	{
		// Sets enabled to true and saves the map in its own transaction, returning the shared
		// object.
		if (logger.isDebugEnabled())
		{
			logger.debug("=> enableMap: " + map);
		}

		Transaction trx = new Transaction();

		try
		{
			trx.start();

			Persistable shared = map.getShared();
			map.setEnabled(true);

			if (shared instanceof AdHocControlled)
			{
			}

			map = (SharedContainerMap) PersistenceHelper.manager.save(map);
			trx.commit();
			trx = null;

			if (logger.isDebugEnabled())
			{
				logger.debug("   enableMap - OUT: " + map.isEnabled());
			}

			return shared;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}
	}

	// Return the ObjectIdentifier of a persistable, OID or object reference;
	// null for null, other types throw.
	private ObjectIdentifier getOid(Object obj)
	{
		if (obj == null)
			return null;
		if (obj instanceof Persistable)
		{
			return PersistenceHelper.getObjectIdentifier((Persistable) obj);
		}
		if (obj instanceof ObjectIdentifier)
		{
			return (ObjectIdentifier) obj;
		}
		if (obj instanceof ObjectReference)
		{
			return (ObjectIdentifier) ((ObjectReference) obj).getKey();
		}
		throw new WTRuntimeException("Class not handled: "
				+ obj.getClass().getName());
	}

	// Return the id of a persistable, OID or object reference; throws for
	// null.
	private long getId(Object obj)
	{
		if (obj == null)
			throw new WTRuntimeException("Null object");
		return getOid(obj).getId();
	}

	// Return a string form of the obj's oid with just the class name and
	// no package prefix.
	public String getOidString(Object obj)
	{
		if (obj == null)
		{
			return "null";
		}

		String sp = null;

		if (obj instanceof ObjectReference || obj instanceof ObjectIdentifier)
		{
			sp = obj.toString();
		}
		else if (obj instanceof Persistable)
		{
			sp = getOid(obj).toString();
		}
		else if (obj instanceof Object[])
		{
			sp = getOidString(((Object[]) obj)[0]);
		}
		else
		{
			sp = obj.getClass().getName();
		}

		// Everything up to the last dot is dropped, so "pkg.Type:42" becomes "Type:42"; an
		// Object[] uses its first element.
		return (sp != null ? sp.substring(sp.lastIndexOf('.') + 1) : "null");
	}

	// return a showable id string for an array of ids.
	private static String showIds(long[] ids)
	{
		if (ids == null)
		{
			return "null";
		}

		StringBuffer idstr = new StringBuffer();
		idstr.append("[");
		int len = ids.length;
		for (int i = 0; i < len; ++i)
		{
			long id = ids[i];
			idstr.append(Long.toString(id));
			if (i < len - 1)
			{
				idstr.append(", ");
			}
		}
		idstr.append("]");
		return idstr.toString();
	}

	// Return a showable string for a collection of persistables.
	private String showCollection(Collection objects) throws WTException
	{
		if (objects == null)
		{
			return "null";
		}

		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (Iterator i = objects.iterator(); i.hasNext();)
		{
			String oidstr = getOidString(i.next());
			buf.append(oidstr);
			if (i.hasNext())
			{
				buf.append(", ");
			}
		}
		buf.append("]");
		return buf.toString();
	}

	// Return a showable string for the given folder map.
	private String showMap(SharedContainerMap map) throws WTException
	{
		// Formats id, e or d for enabled, shared name, source and target container names and
		// folder name, read with access off.
		logger.trace("entering showMap...");
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			StringBuffer buf = new StringBuffer();
			buf.append(Long.toString(getId(map)));
			buf.append(map.isEnabled() ? " e" : " d");

			String shareName = getObjectName(map.getShared());
			buf.append(" " + shareName);

			String srcContainerName = ((WTContainer) map.getSourceContainerRef()
					.getObject()).getName();
			buf.append(" " + srcContainerName);

			String tgtContainerName = ((WTContainer) map.getTargetContainerRef()
					.getObject()).getName();
			buf.append(" " + tgtContainerName);

			ObjectReference folderRef = map.getTargetFolderRef();
			if (folderRef != null && folderRef.getKey() != null)
			{
				String folderName = ((Folder) folderRef.getObject()).getName();
				buf.append(" " + folderName);
			}

			return buf.toString();

		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	// An "and" is only needed if there have been a where clause or other
	// appends set.
	private void appendAnd(QuerySpec qs)
	{
		if (qs.getConditionCount() > 0)
		{
			qs.appendAnd();
		}
	}

	private String getObjectName(Object shareObj)
	{
		// Folders and documents use their name, and anything else uses its short oid string; trim
		// strips surrounding spaces.
		String name = null;
		if (shareObj instanceof Folder)
		{
			name = ((Folder) shareObj).getName();
		}
		else if (shareObj instanceof WTDocument)
		{
			name = ((WTDocument) shareObj).getName();
		}
		else
		{
			name = getOidString(shareObj);
		}

		return name.trim();
	}

	private QuerySpec getFolderContentQS(Folder folder, ConfigSpec cs,
			Class clzz) throws WTException
	{
		// query for enabled shared objects of type clzz in a target folder
		QuerySpec qs = new QuerySpec();
		// Selects class name and id of clzz, joined to enabled maps into the folder by shared
		// object id, or for iterated classes by shared object id or branch id. The config spec is
		// applied only on the iterated path, because non-iterated classes return before it.
		int clzzPosn = qs.appendClassList(clzz, false);
		int smPosn = qs.appendClassList(SharedContainerMap.class, false);

		// just want object identifier id, classname
		qs.appendSelect(new ClassAttribute(clzz,
				"thePersistInfo.theObjectIdentifier.classname"),
				new int[]
				{ clzzPosn }, false);
		qs.appendSelect(new ClassAttribute(clzz,
				"thePersistInfo.theObjectIdentifier.id"), new int[]
		{ clzzPosn }, false);

		// maps targeting the folder
		SearchCondition folderClause = new SearchCondition(
				SharedContainerMap.class, "targetFolderRef.key", "=",
				getOid(folder));
		qs.appendWhere(folderClause, new int[]
		{ smPosn });

		// enabled
		addEnabledClause(qs, 1, smPosn);

		qs.appendAnd();

		if (!Iterated.class.isAssignableFrom(clzz))
		{
			// not iterated: join on the shared object id
			SearchCondition smClause = new SearchCondition(
					SharedContainerMap.class, "sharedObjectRef.key.id", clzz,
					"thePersistInfo.theObjectIdentifier.id");
			qs.appendWhere(smClause, new int[]
			{ smPosn, clzzPosn });
			return qs;
		}
		else
		{
			// iterated: match either the shared object id or the branch id
			qs.appendOpenParen();

			SearchCondition smIdClause = new SearchCondition(
					SharedContainerMap.class, "sharedObjectRef.key.id", clzz,
					"thePersistInfo.theObjectIdentifier.id");
			qs.appendWhere(smIdClause, new int[]
			{ smPosn, clzzPosn });

			qs.appendOr();
			SearchCondition smBranchClause = new SearchCondition(
					SharedContainerMap.class, "sharedVersionRef.key.branchId",
					clzz, "iterationInfo.branchId");
			qs.appendWhere(smBranchClause, new int[]
			{ smPosn, clzzPosn });

			qs.appendCloseParen();
		}

		if (cs == null)
		{
			return qs;
		}

		// add the config spec criteria
		return cs.appendSearchCriteria(qs);
	}

	private boolean noShares() throws WTException
	{
		// True when the map table holds no rows; the listeners then skip all work.
		EmptyTableManager etm = EmptyTableManager.getEmptyTableManager();
		boolean result = etm.isTableEmpty(SHARE_TABLE_NAME);
		return result;
	}

	// In place sort of the list by folder path depth, so that parent folders
	// come before their child folders. Folders at the same depth may be in any
	// order relative to each other.
	private void sortFolders(List folders) throws WTException
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("=> sortFolders: " + showCollection(folders));
		}

		final HashMap folderPathSize = new HashMap();

		// a folder with "/" in its name is counted as more than one level.
		String delim = asString('/');

		// get path len of every folder
		for (int i = 0, len = folders.size(); i < len; ++i)
		{
			Folder folder = (Folder) folders.get(i);
			String folderPath = FolderHelper.getLocation(folder);

			if (logger.isDebugEnabled())
			{
				logger.debug("   folder = " + folder.getName()
						+ ", location = " + folderPath);
			}

			// Example: a location made of three slash-separated names has depth 3 and sorts after
			// a depth-2 folder.
			StringTokenizer stoke = new StringTokenizer(folderPath, delim);
			int tokCount = stoke.countTokens();
			Object fkey = getOid(folder);
			folderPathSize.put(fkey, tokCount);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("   folder path size map = "
					+ folderPathSize.toString());
		}

		Collections.sort(folders, new Comparator()
		{
			public int compare(Object folder1, Object folder2)
			{
				Object fkey1 = getOid(folder1);
				Object fkey2 = getOid(folder2);

				Integer folderSize1 = (Integer) folderPathSize.get(fkey1);
				Integer folderSize2 = (Integer) folderPathSize.get(fkey2);

				if (equals(folder1, folder2))
				{
					return 0;
				}
				else
				{
					// Ascending depth, so shallower folders come first.
					int ret = folderSize1.intValue() - folderSize2.intValue();
					return ret;
				}
			}

			// true only when the first folder is null
			public boolean equals(Object folder1, Object folder2)
			{
				return ((this != null && folder1 != null) ? false : true);
			}

		});

		if (logger.isDebugEnabled())
		{
			logger.debug("   sortFolders - OUT: " + showCollection(folders));
		}

	}

	// create a queryresult from a wt collection.
	private static QueryResult toQueryResult(WTCollection col)
			throws WTException
	{
		Vector vect = new Vector(col.size());
		for (Iterator i = col.persistableIterator(); i.hasNext();)
		{
			vect.add((Persistable) i.next());
		}
		return new QueryResult(new ObjectVector(vect));
	}

	// Return a wt array list holding only the given object.
	private static WTArrayList toWTArrayList(Persistable obj)
	{
		WTArrayList col = new WTArrayList(1);
		col.add(obj);
		return col;
	}

	// For the given set of objects, classify them as follows:
	//
	// process - shareable objects
	// processDocs - other mastered objects
	// returned - objects that have been deprecated
	private WTCollection getMapsToProcess(WTCollection mapsColl,
			WTCollection process, WTCollection processDocs,
			boolean checkWorkingCopies) throws WTException
	{
		logger.trace("entering getMapsToProcess...");
		WTCollection deprecatedMaps = new WTArrayList();
		for (Iterator it = mapsColl.persistableIterator(); it.hasNext();)
		{
			Object shareObj = it.next();

			if (shareObj instanceof Persistable)
			{
				// checkWorkingCopies is passed as filesOnly, skipping the source container's
				// sharing flag. Deprecation is tested separately, so an object can land in process
				// or processDocs and also in the returned collection.
				int state = getShareableState((Persistable) shareObj,
						checkWorkingCopies);
				if (state == 0)
				{
					process.add(shareObj);
				}
				else if (shareObj instanceof Mastered)
				{
					processDocs.add(shareObj);
				}

				if (SandboxHelper.isObjectDeprecated((Persistable) shareObj))
				{
					deprecatedMaps.add(shareObj);
				}
			}
		}

		return deprecatedMaps;
	}

	// Find the shares of the superseded originals of the given checked out
	// objects.
	private WTSet findSharesForSuperseded(WTCollection checkoutObjects)
			throws WTException
	{
		logger.trace("findSharesForSuperseded...");
		// Joins a view of Interoperable restricted to the given ids, SandboxCheckoutLink rows
		// whose role B branch is among those versions' branches, and the original Interoperable in
		// role A. It then takes the maps shared on that original's branch whose target container
		// is the container of the given object.
		QuerySpec qs = new QuerySpec();

		ClassViewExpression supersededIter = new ClassViewExpression(
				Interoperable.class);

		SearchCondition sc = new SearchCondition(new ClassAttribute(
				Interoperable.class, "thePersistInfo.theObjectIdentifier.id"),
				"IN", new ArrayExpression(checkoutObjects.toIdArray()));

		try
		{
			supersededIter.setWhere(sc);
		}
		catch (WTPropertyVetoException ex)
		{
			throw new WTException(ex);
		}

		int superId = qs.appendFrom(supersededIter);
		int shareId = qs.appendClassList(SharedContainerMap.class, false);
		int interopId = qs.appendClassList(SandboxCheckoutLink.class, false);
		int interopId2 = qs.appendClassList(Interoperable.class, false);

		ClassAttribute shareIdAttr = new ClassAttribute(
				SharedContainerMap.class,
				"thePersistInfo.theObjectIdentifier.classname");
		ClassAttribute shareClassNameAttr = new ClassAttribute(
				SharedContainerMap.class,
				"thePersistInfo.theObjectIdentifier.id");

		// Define select list
		qs.appendSelect(shareIdAttr, false);
		qs.appendSelect(shareClassNameAttr, false);

		appendFindOrigClause(checkoutObjects, qs, interopId2, interopId);
		qs.appendAnd();

		// share join shared obj
		ClassAttribute shareBranchId2Attr = new ClassAttribute(
				Interoperable.class, "iterationInfo.branchId");

		ClassAttribute branchIdAttr = new ClassAttribute(
				SharedContainerMap.class, "sharedVersionRef.key.branchId");

		qs.appendWhere(new SearchCondition(shareBranchId2Attr, "=",
				branchIdAttr), new int[]
		{ interopId2, shareId });

		qs.appendAnd();
		ClassAttribute superObjRefAttr = new ClassAttribute(
				Interoperable.class, "containerReference.key.id");

		ClassAttribute shareObjRefAttr = new ClassAttribute(
				SharedContainerMap.class, "targetContainerRef.key.id");

		qs.appendWhere(new SearchCondition(shareObjRefAttr, "=",
				superObjRefAttr), new int[]
		{ shareId, superId });

		if (logger.isDebugEnabled())
		{
			logger.debug("findSharesForSuperseded -> queryspec is \n"
					+ qs.toString());
		}

		WTSet sharesToDisable = new WTHashSet(checkoutObjects.size());
		PersistenceHelper.manager.find(qs, sharesToDisable);

		if (logger.isDebugEnabled())
		{
			logger.debug("findSharesForSuperseded -> found number of shares "
					+ sharesToDisable.size() + " \n"
					+ sharesToDisable.toString());
		}

		return sharesToDisable;
	}

	// Append the where and binary join for finding the original objects
	// of the given checked out versions.
	private void appendFindOrigClause(WTCollection versions, QuerySpec qs,
			int superId, int interopId) throws QueryException
	{
		// Match checkout links by the branch ids of the given versions.
		WTCollection branchCol = new WTArrayList(versions, 2);

		// Role B branch ids come from the given versions, and role A must be the original object
		// at index superId.
		ClassAttribute roleAId = new ClassAttribute(SandboxCheckoutLink.class,
				"roleAObjectRef.key.id");
		ClassAttribute roleBBranchId = new ClassAttribute(
				SandboxCheckoutLink.class, "roleBObjectRef.key.branchId");
		SearchCondition origBranchSc = new SearchCondition(roleBBranchId, "IN",
				new ArrayExpression(branchCol.toIdArray()));
		SearchCondition origIdSc = new SearchCondition(roleAId, "=",
				new ClassAttribute(Interoperable.class,
						"thePersistInfo.theObjectIdentifier.id"));
		qs.appendWhere(origBranchSc, new int[]
		{ interopId });
		qs.appendAnd();
		qs.appendWhere(origIdSc, new int[]
		{ interopId, superId });

	}

	private String asString(char c)
	{
		// Makes a one-character string for StringTokenizer.
		StringBuffer fsb = new StringBuffer();
		fsb.append(c);
		return (new String(fsb));
	}

	// Return the maps whose target container is a project.
	private WTCollection getAllProjectShares(WTCollection maps)
			throws WTException
	{
		// Maps with no target container reference or no resolvable class are left out.
		logger.trace("entering getAllProjectShares...");
		WTArrayList projectShares = new WTArrayList();
		for (Iterator i = maps.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();

			WTContainerRef containerRef = map.getTargetContainerRef();

			if (containerRef != null
					&& containerRef.getReferencedClass() != null
					&& Project2.class.isAssignableFrom(containerRef
							.getReferencedClass()))
			{
				projectShares.add(map);
			}
		}
		return projectShares;
	}

	// True only when every iteration of the given object is in the allowed
	// collection.
	private boolean shouldDeleteShare(Iterated iterated, WTCollection allowed)
			throws WTException
	{
		QueryResult qr = VersionControlHelper.service.iterationsOf(iterated);
		boolean checkVersions = true;
		// Example: iterations A.1 and A.2 with only A.2 being deleted return false, so the share
		// stays.
		while (checkVersions && qr.hasMoreElements())
		{
			if (!allowed.contains(qr.nextElement()))
			{
				checkVersions = false;
			}
		}
		return checkVersions;
	}

	private WTCollection getConflictResolution(WTCollection projectShares,
			SharingConflictType conflictType, WTCollection needToRemoveFolders,
			WTCollection deleted) throws WTException
	{
		// Returns the project shares that lack an ALLOW_PROJECT_SHARE_DELETE resolution. Every
		// examined map is added to deleted, except those skipped because their object keeps
		// iterations outside needToRemoveFolders. A shared object that no longer exists counts as
		// deletable, and other runtime failures are rethrown as WTException.
		logger.trace("entering getConflictResolution...");
		WTArrayList someProjectShares = new WTArrayList();
		for (Iterator i = projectShares.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();

			try
			{
				Persistable share = map.getShared();

				if (logger.isTraceEnabled())
				{
					logger.trace("   getConflictResolution(): share.getShared() = "
							+ share);
				}

				// Skip iterated shares that still have iterations outside the
				// given collection.
				if (share instanceof Iterated
						&& !shouldDeleteShare((Iterated) share, needToRemoveFolders))
				{
					continue;
				}

				SharingResolutionType rType = (SharingResolutionType) ConflictServerHelper
						.getResolution(share,
								SharingConflictType.PROJECT_SHARE_DELETE);

				if (logger.isTraceEnabled())
				{
					logger.trace("   rType = " + rType);
				}

				// unless the resolution allows the share delete, keep the map
				if (rType == null || !(rType
						.equals(SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE)))
				{
					someProjectShares.add(map);
				}
			}
			catch (WTRuntimeException ex)
			{
				Throwable ex1 = ex.getNestedThrowable();
				if (!(ex1 instanceof ObjectNoLongerExistsException))
				{
					throw new WTException(ex1);
				}
				// the shared object no longer exists; go on
			}

			deleted.add(map);
		}

		return someProjectShares;
	}

	// Return the objects of the iterations collection that are in the source
	// collection; iterated objects match by branch id.
	private WTCollection getOriginalObjects(WTCollection source,
			WTCollection iterations) throws WTException
	{
		logger.trace("entering getOriginalObjects...");
		WTArrayList originalObjects = new WTArrayList();
		for (Iterator i = iterations.persistableIterator(); i.hasNext();)
		{
			Persistable newVersion = (Persistable) i.next();

			// Non versioned objects are compared by the objects themselves
			if (newVersion instanceof Iterated)
			{
				// Iterated objects match any source iteration on the same branch, not only the
				// same iteration.
				long branchId = ((Iterated) newVersion).getBranchIdentifier();

				if (containsVersion(source.subCollection(Iterated.class),
						branchId))
				{
					originalObjects.add(newVersion);
				}
			}
			else
			{
				if (source.contains(newVersion))
				{
					originalObjects.add(newVersion);
				}
			}
		}

		return originalObjects;
	}

	private boolean containsVersion(WTCollection col, long versionBranchId)
			throws WTException
	{
		// A linear scan, stopping at the first iteration with that branch id.
		boolean tempRet = false;
		for (Iterator i = col.persistableIterator(); i.hasNext();)
		{
			if (versionBranchId == ((Iterated) i.next()).getBranchIdentifier())
			{
				tempRet = true;
				break;
			}
		}

		return tempRet;
	}

	// Return the shared objects of the given maps.
	private WTCollection getRefs(WTCollection shareCol) throws WTException
	{
		// Each map's shared object is read through getShared.
		WTArrayList refs = new WTArrayList();
		for (Iterator i = shareCol.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();
			refs.add(map.getShared());
		}

		return refs;
	}

	/**
	 * Return a wt collection for a single persistable, never null.
	 */
	private WTCollection toWTCollection(Persistable persistable)
			throws WTException
	{
		WTArrayList result = new WTArrayList();
		result.add(persistable);
		return result;
	}

	private SharedContainerMap setAccessControl(SharedContainerMap map,
			WTContainer container, Persistable target, Folder targetfolder,
			int folderSharingRule) throws WTException
	{
		// The container's delegate sets map access and, unless the map is a shortcut, object
		// access for the target using the map's version flag, folder and rule. The map is
		// refreshed, so its stored permissions are returned.
		logger.trace("entering setAccessControl...");
		DataSharingDelegate sharingRules = delegateFactory.get(container);
		sharingRules.setMapAccess(toWTCollection(map));
		if (!map.isShortcut())
		{
			sharingRules.setObjectAccess(toWTCollection(target), container,
					map.isVersionShare(), targetfolder, folderSharingRule);
		}

		return (SharedContainerMap) PersistenceHelper.manager.refresh(map);
	}

	/**
	 * For each map, the organization containers of source and target must be equal; otherwise
	 * CROSS_ORGANIZATION aborts the store or modify. Off-demand mode returns at once.
	 */
	private void validateOrgBoundaries(WTCollection shareMaps) throws WTException {
		logger.trace("entering validateOrgBoundaries...");
		if (!ON_DEMAND) {
			return;
		}

		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();
			WTContainerRef mapSrcRef = map.getSourceContainerRef();
			OrgContainer srcOrg = WTContainerHelper.service.getOrgContainer(mapSrcRef.getReferencedContainer().getOrganization());
			WTContainerRef srcTgtRef = map.getTargetContainerRef();
			OrgContainer tgtOrg = WTContainerHelper.service.getOrgContainer(srcTgtRef.getReferencedContainer().getOrganization());
			if (!srcOrg.equals(tgtOrg)) {
				throw new WTException("wt.inf.sharing.sharingResource", sharingResource.CROSS_ORGANIZATION, null);
			}
		}

	}

	private boolean collectionContainsMaps(WTCollection collectionToSave) {
		WTCollection mapSet = collectionToSave.subCollection(SharedContainerMap.class);
		int size = mapSet.size();

		return (size > 0);
	}

	/**
	 * Groups the master ids of iterated contained objects by container. For each container it
	 * queries maps with those shared masters, that container as source, and the given target and
	 * status, CHUNK_SIZE masters at a time. The loop variable named branchId holds the container
	 * identifier.
	 */
	private WTCollection getRevisionShareMaps(WTCollection setOfObjects, WTContainerRef targetRef, int shareMapStatus) throws WTException {

		if (logger.isDebugEnabled())
			logger.debug("=> getRevisionShareMaps: container = " + getOidString(targetRef) + ", enabled status = " + shareMapStatus
					+ ", object:\n" + showCollection(setOfObjects));

		if (setOfObjects.isEmpty()) {
			logger.debug("   getRevisionShareMaps - OUT: empty collection");
			return new WTArrayList();
		}

		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			QueryResult maps = new QueryResult();

			HashMap<ObjectIdentifier, long[]> map = toRevisionIdMap(setOfObjects);
			for (Map.Entry<ObjectIdentifier, long[]> entry : map.entrySet()) {
				ObjectIdentifier branchId = entry.getKey();
				long[] iterationIds = (long[]) map.get(branchId);
				int length = iterationIds.length;
				int n = (length % CHUNK_SIZE) == 0 ? length / CHUNK_SIZE : (length / CHUNK_SIZE + 1);
				for (int i = 0; i < n; i++) {
					long[] chunk = getChunkedIds(iterationIds, n, i);
					QueryResult qr = getMapChunk(null, null, chunk, branchId, targetRef, shareMapStatus);
					maps.append(qr.getObjectVectorIfc());
				}
			}

			if (logger.isDebugEnabled())
				logger.debug("   getRevisionShareMaps - OUT: " + maps.size());

			return new WTHashSet(maps);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
	}

	/**
	 * Keys of newToOldMap are the old objects and values are references to the new ones. All maps
	 * of the old objects, in any container and state, are grouped and each copied onto the new
	 * object with its permissions. Sharing ACL entries move, the copies are stored and
	 * version-shared ones added to sandbox baselines. Every original map is deleted, and
	 * SWITCH_SHARE lists old and new pairs.
	 */
	@Override
	public void switchShares(WTValuedMap newToOldMap) throws WTException {
		logger.trace("entering switchShares...");
		Transaction transaction = new Transaction();

		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			// Build map from object to map.
			WTSet oldObjs = newToOldMap.wtKeySet();
			WTCollection allMaps = getAllShareMaps(oldObjs, null, 0);

			HashMap<Object, List<SharedContainerMap>> objShareMap = new HashMap<Object, List<SharedContainerMap>>();
			for (Iterator iA = allMaps.persistableIterator(); iA.hasNext();) {
				SharedContainerMap map = (SharedContainerMap) iA.next();

				WTReference sharedRef = map.getSharedObjectRef();
				// Version shares have no shared object key, so they are grouped under the version
				// reference.
				if (sharedRef == null || sharedRef.getKey()==null) sharedRef = map.getSharedVersionRef();

				List<SharedContainerMap> maps = objShareMap.get(sharedRef);
				if (maps == null) {
					maps = new ArrayList<SharedContainerMap>();
					objShareMap.put(sharedRef, maps);
				}
				maps.add(map);
			}

			if (objShareMap.isEmpty()) {
				logger.debug("   switchShares - OUT: no maps to switch");
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("   objShareMap = " + objShareMap);
			}

			transaction.start();

			WTArrayList oldMaps = new WTArrayList();
			WTArrayList newMaps = new WTArrayList();
			for (Iterator iA = oldObjs.persistableIterator(); iA.hasNext();) {
				Persistable oldShared = (Persistable) iA.next();
				WTReference newSharedRef = (WTReference) newToOldMap.get(oldShared);
				Persistable newShared = newSharedRef.getObject();

				List<SharedContainerMap> maps = (oldShared instanceof Iterated)
						? objShareMap.get(VersionReference.newVersionReference((Iterated) oldShared)) : null;
				// An iterated old object is looked up by version reference first, then by object
				// reference.
				if (maps == null) {
					maps = objShareMap.get(ObjectReference.newObjectReference(oldShared));
				}

				if (maps == null)
					continue;

				for (int i = 0; i < maps.size(); i++) {
					SharedContainerMap oldMap = maps.get(i);
					WTContainerRef targetRef = oldMap.getTargetContainerRef();

					SharedContainerMap newMap = (SharedContainerMap) oldMap.copy(newShared);
					PersistenceHelper.manager.save(newMap);

					SharedContainerMap newMapCpy = (SharedContainerMap) AccessControlHelper.manager.copyPermissions(oldMap, newMap,
							AdHocAccessKey.WNC_SHARING);

					if (logger.isDebugEnabled()) {
						logger.debug("   ...map = " + oldMap + ", switch = " + newMapCpy);
					}

					if (oldShared instanceof AdHocControlled) {
						long ownerId = getId(targetRef);
						moveAclEntries((AdHocControlled) oldShared, newShared, ownerId);
					}

					oldMaps.add(oldMap);
					oldMaps.add(newMapCpy);
					newMaps.add(newMapCpy);
				}
			}
			PersistenceHelper.manager.save(newMaps);
			addSharedObjsToSandboxBaseline(newMaps);
			// Every map loaded at the start is deleted here.
			PersistenceHelper.manager.delete(new WTHashSet(allMaps));

			emitSharingEvent("SWITCH_SHARE", oldMaps);

			transaction.commit();
			transaction = null;

		}
		finally {
			if (transaction != null)
				transaction.rollback();
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
		logger.debug("   switchShares - OUT");
	}

	/**
	 * Groups the allowable shared version references by target container and adds each group to
	 * that container's sandbox baseline.
	 */
	private void addSharedObjsToSandboxBaseline(WTCollection collection) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> addSharedObjsToSandboxBaseline: number of objects = " + collection.size());
		}

		HashMap<WTContainerRef, WTCollection> containerSharedMap = new HashMap<WTContainerRef, WTCollection>();
		Iterator iA = collection.persistableIterator();
		while (iA.hasNext()) {
			SharedContainerMap shareMap = (SharedContainerMap) iA.next();
			VersionReference sharedVersionRef = shareMap.getSharedVersionRef();
			if (!SandboxHelper.isAllowableProjBaselineType(sharedVersionRef)) {
				continue;
			}
			WTContainerRef sharedRef = shareMap.getTargetContainerRef();
			WTCollection sharedObjs = containerSharedMap.get(sharedRef);
			if (sharedObjs == null) {
				sharedObjs = new WTArrayList(10, 2);
				containerSharedMap.put(sharedRef, sharedObjs);
			}
			sharedObjs.add(sharedVersionRef);
		}

		Set<Map.Entry<WTContainerRef, WTCollection>> entrySet = containerSharedMap.entrySet();
		Iterator<Map.Entry<WTContainerRef, WTCollection>> itrAtt = entrySet.iterator();
		while (itrAtt.hasNext()) {
			Map.Entry<WTContainerRef, WTCollection> entry = itrAtt.next();
			WTContainerRef sharedRef = entry.getKey();
			WTCollection sharedObjs = entry.getValue();

			SandboxHelper.service.addToSandboxBaseline(sharedObjs, sharedRef, false);
			if (logger.isTraceEnabled()) {
				logger.trace("Added objects to Project = " + sharedRef + ", objs = " + sharedObjs);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("<= addSharedObjsToSandboxBaseline - OUT");
		}
	}

	/**
	 * convenience method to sets the search scope for the current session to the specified container.
	 * 
	 * @param newContainer
	 *            the targeted container.
	 * @param currentUser
	 *            the current user.
	 */
	private void setOnDemandSearchScope(WTContainer newContainer, WTUser currentUser) throws WTException {
		logger.trace("entering setOnDemandSearchScope...");
		if (logger.isDebugEnabled() && newContainer != null) {
			logger.debug("===> container = " + PersistenceHelper.getObjectIdentifier(newContainer));
		}
		if (logger.isDebugEnabled() && currentUser != null) {
			logger.debug("===> user = " + PersistenceHelper.getObjectIdentifier(currentUser));
		}
		// Team-managed and organization containers set the scope directly. Otherwise the given
		// user, or the session principal cast to WTUser, sets it.
		if (newContainer != null && (newContainer instanceof ContainerTeamManaged || newContainer instanceof OrgContainer)) {
			WTContainerHelper.setOrgContainerSearchScope(WTContainerRef.newWTContainerRef(newContainer));
		}
		else {
			if (currentUser == null) {
				currentUser = (WTUser) SessionHelper.getPrincipal();
			}

			if (currentUser != null) {
				WTContainerHelper.setOrgContainerSearchScope(currentUser);
			}
		}
	}

	/**
	 * Removes the sharing entries owned by the first key map's target container from every value
	 * map, in CHUNK_SIZE slices, updates them and emits SYNC_REMOVE_SHARE_PERM. The owner id comes
	 * from the first key only, so all keys are expected to share one target container. Null or
	 * empty input throws WTInvalidParameterException.
	 */
	@Override
	public void syncRemoveSharePermission(WTKeyedMap sharedToMaps) throws WTException {
		logger.trace("entering syncRemoveSharePermission...");
		long now = System.currentTimeMillis();
		if (sharedToMaps == null || sharedToMaps.isEmpty()) {
			String errMsg = "syncRemoveSharePermission: collection is " + ((sharedToMaps == null) ? "null" : "empty");
			logger.error(errMsg);
			throw new WTInvalidParameterException(null, "wt.inf.sharing.sharingResource", sharingResource.EMPTY_ARGUMENT, new Object[] { "srcToTarget" });
		}

		WTList toUpdate = new WTArrayList();
		SharedContainerMap firstEntry = (SharedContainerMap) sharedToMaps.wtKeySet().persistableIterator().next();
		long ownerId = getOwnerId(firstEntry);

		Collection allMaps = sharedToMaps.values();
		for (Iterator iA = allMaps.iterator(); iA.hasNext();) {
			WTCollection maps = (WTCollection) iA.next();
			toUpdate.addAll(maps);
		}

		Transaction transaction = new Transaction();
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			transaction.start();

			int size = toUpdate.size();
			int chunkSize;
			// Example: 5000 maps give the slices 0 to 2048, 2048 to 4096 and 4096 to 5000.
			for (int i = 0; i < size; i = chunkSize) {
				chunkSize = i + CHUNK_SIZE;
				if (chunkSize > size)
					chunkSize = size;
				@SuppressWarnings("unchecked")
				WTList chunk = new WTArrayList(toUpdate.subList(i, chunkSize));
				AccessControlServerHelper.manager.removePermissions(chunk, AdHocAccessKey.WNC_SHARING, ownerId);
			}
			PersistenceServerHelper.manager.update(toUpdate);

			emitSharingEvent("SYNC_REMOVE_SHARE_PERM", sharedToMaps);
			transaction.commit();
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			if (logger.isTraceEnabled()) {
				long processTime = System.currentTimeMillis();
				logger.trace("syncRemoveSharePermission: method finished in [" + (processTime - now) + "] ms.");
			}
		}

	}

	/**
	 * Returns the id of the target container of the given share map.
	 */
	protected long getOwnerId(SharedContainerMap source) {
		return ((ObjectIdentifier) source.getTargetContainerRef().getKey()).getId();
	}

	/**
	 * Copies the sharing entries owned by its target container from the first key map's shared
	 * object onto every value map the user may read and change permissions on, with content
	 * holders also needing download. This is done in CHUNK_SIZE slices, followed by one update and
	 * a SYNC_SHARE_PERM event.
	 */
	@Override
	public void syncSharePermission(WTKeyedMap sourceToTargetMap) throws WTException {
		logger.trace("entering syncSharePermission...");
		long now = System.currentTimeMillis();
		if (sourceToTargetMap == null || sourceToTargetMap.isEmpty()) {
			String errMsg = "syncSharePermission: collection is " + ((sourceToTargetMap == null) ? "null" : "empty");
			logger.error(errMsg);
			throw new WTInvalidParameterException(null, "wt.inf.sharing.sharingResource", sharingResource.EMPTY_ARGUMENT, new Object[] { "srcToTarget" });
		}
		WTSet toUpdate = new WTHashSet();

		SharedContainerMap firstEntry = (SharedContainerMap) sourceToTargetMap.wtKeySet().persistableIterator().next();

		AdHocControlled source = (AdHocControlled) firstEntry.getShared();
		long ownerId = getOwnerId(firstEntry);

		Collection allMaps = sourceToTargetMap.values();
		for (Iterator iA = allMaps.iterator(); iA.hasNext();) {
			WTCollection maps = (WTCollection) iA.next();
			toUpdate.addAll(maps);
		}

		toUpdate = filterByAccessForShareOperation(toUpdate);
		WTList wlist = new WTArrayList(toUpdate);

		Transaction transaction = new Transaction();
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			transaction.start();

			int size = wlist.size();
			int chunkSize;
			for (int i = 0; i < size; i = chunkSize) {
				chunkSize = i + CHUNK_SIZE;
				if (chunkSize > size)
					chunkSize = size;
				@SuppressWarnings("unchecked")
				WTList chunk = new WTArrayList(wlist.subList(i, chunkSize));
				AccessControlServerHelper.manager.copyPermissions(source, chunk, AdHocAccessKey.WNC_SHARING, ownerId);
			}
			PersistenceServerHelper.manager.update(wlist);

			emitSharingEvent("SYNC_SHARE_PERM", sourceToTargetMap);
			transaction.commit();
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			if (logger.isTraceEnabled()) {
				long processTime = System.currentTimeMillis();
				logger.trace("syncSharePermission: method finished in [" + (processTime - now) + "] ms.");
			}
		}
	}

	/**
	 * Keeps objects on which the session principal has READ and CHANGE_PERMISSIONS. Content
	 * holders without DOWNLOAD are then removed. Example: a document with read and
	 * change-permissions rights but no download is dropped, while a non-content object with the
	 * same rights stays.
	 */
	private static WTSet filterByAccessForShareOperation(WTSet setToFilter) throws WTException {
		WTSet copy = new WTHashSet(setToFilter);
		WTPrincipal principal = SessionHelper.getPrincipal();
		AccessPermissionSet checkPerms = new AccessPermissionSet(AccessPermission.READ);
		checkPerms.add(AccessPermission.CHANGE_PERMISSIONS);
		WTSet filtered = AccessControlHelper.manager.filterObjects(principal, copy, checkPerms);

		WTSet onlyContentHolders = new WTHashSet(filtered.subCollection(ContentHolder.class));

		if (!onlyContentHolders.isEmpty()) {
			AccessPermissionSet downloadCheckPerms = new AccessPermissionSet(AccessPermission.DOWNLOAD);
			WTSet downloadable = AccessControlHelper.manager.filterObjects(principal, onlyContentHolders, downloadCheckPerms);
			onlyContentHolders.removeAll(downloadable);
			filtered.removeAll(onlyContentHolders);
		}

		return filtered;
	}

	/**
	 * Removes the adhoc control from share objects.
	 * 
	 * @param targetToRMap
	 *            targetContainer to list of objects for that target container.
	 * 
	 * @throws WTException
	 */
	@SuppressWarnings("unchecked")
	private void removeSharedObjectsAdHocControl(Map<WTContainerRef, WTCollection[]> targetToRMap) throws WTException {
		logger.trace("entering removeSharedObjectsAdHocControl...");
		if (targetToRMap == null || targetToRMap.size() == 0)
			return;

		long now = System.currentTimeMillis();

		for (Map.Entry<WTContainerRef, WTCollection[]> entry : targetToRMap.entrySet()) {
			WTContainerRef targetRef = entry.getKey();
			ObjectIdentifier oid = DataSharingHelper.getOid(targetRef);
			long ownerId = oid.getId();

			WTCollection[] retracted = entry.getValue();

			WTSet allToRemove = new WTHashSet();
			DataSharingDelegate delegate = delegateFactory.get((WTContainer) targetRef.getObject());

			boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {

				// Slot 1, the version-shared references, expands to all iterations of those
				// branches; slot 0 holds object-shared references as they are.
				if (retracted[1] != null) {
					allToRemove.addAll(VersionControlHelper.service.iterationsOf(retracted[1], Iterated.class, true));
				}

				if (retracted[0] != null) {
					allToRemove.addAll(retracted[0]);
				}

				// The container's delegate removes the sharing entries owned by that container id.
				delegate.removeSharingAdHocAccess(allToRemove, ownerId);
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			}
		}

		if (logger.isTraceEnabled()) {
			long processTime = System.currentTimeMillis();
			logger.trace("removeSharedObjectsAdHocControl: method finished in [" + (processTime - now) + "] ms.");
		}
	}

	@Override
	public void inflateSharedObjects(WTCollection shareMaps) throws WTException {
		// Inflates object references normally and version references with RETAIN_DELETE, then sets
		// each map's shared object. A version reference that is left uninflated gives null.
		WTValuedMap versionMaps = new WTValuedHashMap(shareMaps.size(), 1, 2);
		WTValuedMap objectMaps = new WTValuedHashMap(shareMaps.size(), 1, 1);
		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();

			if (map.isVersionShare()) {
				versionMaps.put(map, map.getSharedVersionRef());
			}
			else {
				objectMaps.put(map, map.getSharedObjectRef());
			}
		}

		CollectionsHelper.inflate(objectMaps.wtValues());

		RefreshSpec refreshSpec = new RefreshSpec();
		try {
			refreshSpec.setDeleteAction(RefreshSpec.RETAIN_DELETE);
		}
		catch (WTPropertyVetoException fatal) {
			throw new WTException(fatal);
		}
		CollectionsHelper.inflate(versionMaps.wtValues(), refreshSpec);

		for (Iterator iA = shareMaps.persistableIterator(); iA.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) iA.next();
			Persistable shared = null;
			if (map.isVersionShare()) {
				VersionReference ref = (VersionReference) versionMaps.getReference(map);
				if (ref.isInflated()) {
					shared = (Persistable) ref.getObject();
				}
			}
			else {
				shared = objectMaps.getPersistable(map);
			}

			map.setShared(shared);
		}
	}

	/**
	 * IN_SYNC when the baselined iteration is itself in use. Otherwise OUT_OF_SYNC if a used
	 * iteration of the same master remains, which is then removed so it matches only once, and
	 * NO_SYNC if none remains. The working copy excludes the baselined objects themselves.
	 */
	private WTKeyedMap getStatusForBaselinedObjs(WTCollection baselinedObjects, WTSet children) throws WTException {
		logger.trace("Entering getStatusForBaselinedObjs...");
		WTKeyedMap retVal = new WTKeyedHashMap(baselinedObjects.size());
		WTSet copyOfchildren = new WTHashSet(children);
		copyOfchildren.removeAll(baselinedObjects);

		Iterator iA = baselinedObjects.persistableIterator();
		while (iA.hasNext()) {
			DataSharingHelper.SharingFilterStatus status = null;
			Iterated baselinedItrated = (Iterated) iA.next();
			if (!children.contains(baselinedItrated)) {
				boolean added = false;
				Iterator iterator = copyOfchildren.persistableIterator();
				while (iterator.hasNext() && !added) {
					Iterated iterated = (Iterated) iterator.next();
					if (baselinedItrated.getMasterReference().equals(iterated.getMasterReference())) {
						status = DataSharingHelper.SharingFilterStatus.OUT_OF_SYNC;
						added = true;
						iterator.remove();
					}
				}
				if (!added) {
					status = DataSharingHelper.SharingFilterStatus.NO_SYNC;
				}
			}
			else {
				status = DataSharingHelper.SharingFilterStatus.IN_SYNC;
			}
			retVal.put(baselinedItrated, status);
			if (logger.isDebugEnabled())
				logger.debug("outOfDateShares -- putting in map " + baselinedItrated + " as " + status);
		}
		return retVal;
	}
}
