package wt.access.agreement;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementCache;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.CabinetReference;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.queue.ScheduleQueue;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import wt.access.AccessControlHelper;
import wt.enterprise.EnterpriseServiceEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.FolderServiceEvent;
import wt.inf.container.WTContainerRef;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import com.ptc.core.meta.common.Identifier;
import java.sql.Timestamp;
import wt.admin.AdminDomainRef;
import wt.folder.Cabinet;
import wt.folder.FolderingInfo;
import wt.folder.SubFolder;
import wt.lifecycle.LifeCycleState;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.vc.Versioned;
import wt.access.configuration.AgreementConfiguration;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.access.configuration.SecurityLabelsHelper;
import wt.admin.AdministrativeDomain;
import wt.admin.adminResource;
import wt.fc.PersistInfo;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.org.UserNotFoundException;
import wt.services.ManagerException;
import wt.session.SessionContext;
import java.util.Date;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceManagerEvent;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.org.OrganizationServicesHelper;
import wt.pom.ObjectIsStaleException;
import wt.pom.UniquenessException;
import wt.queue.QueueHelper;
import wt.services.ManagerService;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressServiceEvent;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import java.util.Collection;
import wt.access.agreement.cache.AgreementMetaDataCacheEntry;
import wt.fc.IdentityHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.vc.views.ViewReference;
import wt.access.AccessControlSurrogate;
import wt.access.agreement.cache.AgreementMetaDataCacheAuthVersionRange;
import wt.access.accessResource;
import wt.change2.ChangeItem;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.series.SeriesException;
import wt.vc.VersionControlException;
import java.rmi.RemoteException;
import wt.series.MultilevelSeries;

public class StandardAgreementService extends wt.services.StandardManager
		implements AgreementService, AgreementServiceSvr {

	private static final String RESOURCE = "wt.access.agreement.agreementResource";

	private static final String ADMIN_RESOURCE = "wt.admin.adminResource";

	private static final String ACCESS_RESOURCE = "wt.access.accessResource";

	private static final String AGREEMENT_EXPIRED = "agreementExpired";

	private static final String AGREEMENT_PENDING_EXPIRATION = "agreementPendingExpiration";

	/**
	 * The class's name.
	 */
	private static final String CLASSNAME = StandardAgreementService.class.getName();

	/**
	 * The Log4j logger for logging fatal/error/warning/info/debug messages.
	 */
	protected static final Logger log = LogR.getLogger(CLASSNAME);

	/**
	 * Performance logger for evaluation algorithmic performance.
	 */
	protected static final Logger evalperformanceLog = LogR.getLogger("wt.access.agreement.eval.performance");

	/**
	 * Static, so one cache is shared by every instance of this service.
	 */
	private static AgreementCache agreementCache = null;

	private ScheduleQueue agreementScheduleQueue = null;


	//////////////////////////////////////////////////////////////////
	///////////          Constants and Enums           //////////////
	//////////////////////////////////////////////////////////////////

	private enum AgreementScheduleQueueEntryType {
		/**
		 * Entry types for the agreement schedule queue: the agreement has expired, or its
		 * expiration is pending.
		 */
		EXPIRED, PENDING_EXPIRATION
	}

	/**
	 * Each key is a distinct new Object, so lookups in the transaction global map go by identity
	 * and cannot clash with string keys.
	 */
	public static final Object AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY = new Object();

	public static final Object AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY = new Object();

	public static final Object AGREEMENT_PURGE_CACHE_TRX_LISTENER_KEY = new Object();

	public static final Object AGREEMENT_PURGE_CACHE_MAP_KEY = new Object();

	public static final Object AGREEMENT_RESET_CACHE_KEY = new Object();

	public static final Object AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY = new Object();

	public static final Object AGREEMENT_DELETE_EVENT_TRX_LISTENER_KEY = new Object();

	public static final Object AGREEMENT_DELETED_AGREEMENT_IDS_KEY = new Object();

	public static final Object AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY = new Object();

	public static final Object AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY = new Object();

	public static final Object AGREEMENT_LINK_TRX_LISTENER_KEY = new Object();

	private static final TypeModel TYPE_MODEL;

	private static final IdentifierFactory IDENTIFIER_FACTORY;

	private static final String AGREEMENT_SCHEDULE_QUEUE_NAME = "AgreementScheduleQueue";

	// Default Agreement Cabinet Name
	private static final String DEFAULT_AGREEMENT_CABINET_NAME = "Agreements";
	private static final String AGREEMENT_CABINET_DESCRIPTION;

	/**
	 * Built by prefixing the default domain name with a slash.
	 */
	private static final String DEFAULT_DOMAIN_PATH = "/" + AdministrativeDomainHelper.DEFAULT_DOMAIN;

	/**
	 * A failure here becomes ExceptionInInitializerError, which leaves the class unusable for the
	 * life of the JVM.
	 */
	static
	{
		try {
			AGREEMENT_CABINET_DESCRIPTION = WTMessage.getLocalizedMessage(RESOURCE, "AGREEMENT_CABINET_DESCRIPTION", null).toString();
			// The identifier factory is looked up under the "logical" name; the type model has no
			// name.
			TYPE_MODEL = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
			IDENTIFIER_FACTORY = (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");
		} catch(Exception exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}


	/**
	 * DISABLED_PERSISTED_AGREEMENTS_EXIST separates a disabled feature that still has stored
	 * agreements from one that has none.
	 */
	private enum AgreementFeatureStatus
	{
		DISABLED,
		DISABLED_PERSISTED_AGREEMENTS_EXIST,
		ENABLED
	}

	/**
	 * The feature starts disabled until something sets another status.
	 */
	private AgreementFeatureStatus agreementFeatureStatus = AgreementFeatureStatus.DISABLED;

	private State approvedLifecycleState = null;

	private String agreementCabinetDomainPath = "";

	private WTPrincipalReference agreementManagersGroupRef = null;


/**
 * Listens for authorized objects getting added to the agreement.
 * 
 */
class AddEventListener extends wt.services.ServiceEventListenerAdapter
{
	public AddEventListener(String name)
	{
		super(name);
	}

	/**
	 * @see
	 *      wt.services.ServiceEventListenerAdapter#notifyVetoableMultiObjectEvent(
	 *      java.lang.Object)
	 */
	@Override
	public void notifyVetoableMultiObjectEvent(Object event)
			throws WTException
			{
		WTCollection objects = (WTCollection) ((KeyedEvent) event).getEventTarget();
		String eventKey = ((KeyedEvent) event).getEventKey();

		if( PRE_INSERT_EVENT.equals(eventKey) )
		{
			processPreInsertEvent(objects);
		}
		else if( POST_STORE_EVENT.equals(eventKey) )
		{
			processPostStoreEvent(objects);
		}
			}

	/**
	 * Runs before insert. Creating an agreement requires the current user to be an agreement
	 * manager, and that check comes before the location check. Agreement-link refs collect into a
	 * set that lives for the whole transaction.
	 */
	private void processPreInsertEvent(WTCollection pmObjects) throws WTException
	{
		final Map trxMap = Transaction.getGlobalMap();
		final Set<ObjectReference> trxLinkAgreementRefs =
				getInsertedLinkAgreementRefsFromTrxMapCache(trxMap);

		for( Iterator i = pmObjects.persistableIterator(); i.hasNext(); )
		{
			final Object pmObject = i.next();

			if( pmObject instanceof AuthorizationAgreement )
			{
				final AuthorizationAgreement agreement = (AuthorizationAgreement) pmObject;

				//
				// check create permission
				//
				final WTPrincipal currentUser = SessionHelper.manager.getPrincipal();

				if( !isAgreementManager(currentUser) )
				{
					throwNotAuthorizedException(currentUser, agreement, AccessPermission.CREATE);
				}

				//
				// verify the agreement is being created in a location within its context
				//
				if( !WorkInProgressHelper.isWorkingCopy(agreement) )
				{
					final CabinetReference requiredLocation =
							getAuthorizationAgreementCabinetReference(agreement.getContainerReference());

					if( !requiredLocation.equals(agreement.getCabinet()) )
					{
						throw new AgreementException(RESOURCE,
								"INVALID_AGREEMENT_LOCATION", null);
					}
				}
			}
			else if( pmObject instanceof AgreementItem || pmObject instanceof AgreementPrincipalLink )
			{
				ObjectReference agreementRef = null;

				if( pmObject instanceof AgreementItem )
				{
					final AgreementItem item = (AgreementItem) pmObject;
					agreementRef = item.getAgreementReference();

					//
					// context-based agreements do not accept authorized objects
					//
					final AuthorizationAgreement agreement =
							(AuthorizationAgreement) agreementRef.getObject();
					// Only AgreementItem is rejected for context-based agreements;
					// AgreementPrincipalLink is still accepted for them.
					if( AgreementServerUtilities.isContextBasedAgreement(agreement) )
					{
						throw new AgreementException(RESOURCE,
								"AUTH_OBJECT_NOT_ALLOWED_FOR_CONTEXT_AGREEMENT", null);
					}
				}
				else
				{
					agreementRef =
							(ObjectReference) ((AgreementPrincipalLink) pmObject).getRoleAObjectRef();
				}

				trxLinkAgreementRefs.add(agreementRef);
			}
		}

		// The set is shared across the transaction, so it can already be non-empty from an earlier
		// event even if this batch added nothing.
		if( !trxLinkAgreementRefs.isEmpty() )
		{
			addAgreementLinkTransactionListener(trxMap);
		}
	}

	private void processPostStoreEvent(WTCollection pmObjects) throws WTException
	{
		final Map trxMap = Transaction.getGlobalMap();
		// These two sets are local to this call, unlike the purge set. They are queued at the end
		// of this method, not at commit.
		final WTSet trxAgreementsPendingExpiration = new WTHashSet();
		final WTSet trxAgreementsExpired = new WTHashSet();
		final Set<AuthorizationAgreement> trxPurgeAgreements = getPurgeAgreementsFromTrxMapCache(trxMap);
		boolean trxClearChangeItemResultCache = false;

		for( Iterator i = pmObjects.persistableIterator(); i.hasNext(); )
		{
			final Object pmObject = i.next();

			if( pmObject instanceof AuthorizationAgreement )
			{
				final AuthorizationAgreement agreement = (AuthorizationAgreement) pmObject;

				//Queue or unqueue the agreement from the Agreement Schedule Queue if necessary.
				addAgreementToExpirationQueueList(agreement, trxAgreementsPendingExpiration, trxAgreementsExpired);

				//Purge the agreement if in the approved state.
				if( !WorkInProgressHelper.isWorkingCopy(agreement) && isInApprovedState(agreement) )
				{
					trxPurgeAgreements.add(agreement);
				}
			}
			else if( !trxClearChangeItemResultCache && ChangeItemResultMCCache.isChangeItemLinkObject(pmObject) )
			{
				trxClearChangeItemResultCache = true;
				trxMap.put(AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY, Boolean.TRUE);
			}
		}

		// The purge set is transaction-wide, so agreements gathered by earlier events can also
		// cause registration here.
		if( !trxPurgeAgreements.isEmpty() || trxClearChangeItemResultCache )
		{
			addPurgeCacheTransactionListener(trxMap);
		}

		//We have new agreements which require expiration processing, so add the rows to agreement schedule queue.
		if( !trxAgreementsPendingExpiration.isEmpty() )
		{
			// Pending-expiration and expired agreements go into separate queue entry types, each
			// in its own call.
			queueAgreementExpiration(trxAgreementsPendingExpiration, AgreementScheduleQueueEntryType.PENDING_EXPIRATION);
		}

		//We have agreements which have been determined to be expired.
		if( !trxAgreementsExpired.isEmpty() )
		{
			queueAgreementExpiration(trxAgreementsExpired, AgreementScheduleQueueEntryType.EXPIRED);
		}
	}

	/**
	 * Returns the Set holding references of agreements whose links are inserted, based on Transaction GlobalMap object key Object=AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY.
	 *
	 * @param aTrxMap Transaction GlobalMap transactional values store.
	 */
	private Set<ObjectReference> getInsertedLinkAgreementRefsFromTrxMapCache(Map aTrxMap)
	{
		// Created lazily and stored in the global map, so every event in the transaction adds to
		// the same set.
		Set<ObjectReference> result = (Set<ObjectReference>) aTrxMap.get(AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY);
		if( result == null )
		{
			result = new HashSet<ObjectReference>();
			aTrxMap.put(AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY, result);
		}
		return result;
	}
}

/**
 * Listens for authorized objects getting removed from the agreement.
 * 
 */
class DeleteEventListener extends wt.services.ServiceEventListenerAdapter
{
	public DeleteEventListener(String name)
	{
		super(name);
	}

	/**
	 * @see
	 *      wt.services.ServiceEventListenerAdapter#notifyVetoableMultiObjectEvent(
	 *      java.lang.Object)
	 */
	@Override
	public void notifyVetoableMultiObjectEvent(Object event)
			throws WTException
			{
		WTCollection objects = (WTCollection) ((KeyedEvent) event).getEventTarget();
		String eventKey = ((KeyedEvent) event).getEventKey();

		if( PRE_REMOVE_EVENT.equals(eventKey) )
		{
			processPreDeletionEvents(objects);
		}
		else if( REMOVE_EVENT.equals(eventKey) )
		{
			processRemoveEvents(objects);
		}
			}

	private void processPreDeletionEvents(WTCollection pmObjects) throws WTException
	{
		final Map trxMap = Transaction.getGlobalMap();
		final Set<ObjectReference> trxSecurityLabeledRefs =
				getDeletedSecurityLabeledObjectRefsFromTrxMapCache(trxMap);
		final HashMap<ObjectReference, Object> trxGenericObjectRefs =
				getDeletedObjectRefsMapFromTrxMapCache(trxMap);
		final Set<ObjectReference> trxLinkAgreementRefs =
				getDeletedLinkAgreementRefsFromTrxMapCache(trxMap);
		final Set<ObjectIdentifier> trxAgreementIds = getDeletedAgreementsFromTrxMapCache(trxMap);

		for( Iterator i = pmObjects.persistableIterator(); i.hasNext(); )
		{
			final Object pmObject = i.next();

			if( pmObject instanceof AuthorizationAgreement )
			{
				final AuthorizationAgreement agreement = (AuthorizationAgreement) pmObject;

				//
				// check delete permission
				//
				final WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
				if( !isAgreementManager(currentUser) )
				{
					throwNotAuthorizedException(currentUser, (AuthorizationAgreement) pmObject,
							AccessPermission.DELETE);
				}
				// The identifier is taken before the row is removed.
				trxAgreementIds.add(agreement.getPersistInfo().getObjectIdentifier());
			}
			else if( (pmObject instanceof SecurityLabeled) && !(pmObject instanceof DerivedImage)
					&& !(pmObject instanceof MarkUp) && !((pmObject instanceof Workable)
							&& WorkInProgressHelper.isWorkingCopy((Workable) pmObject)) )
			{
				// Only the latest iteration is mapped, and iterations never go into the deleted
				// set themselves. They only enable the ControlBranch case below, which is why the
				// loop continues here.
				if( pmObject instanceof Iterated )
				{
					if( VersionControlHelper.isLatestIteration((Iterated) pmObject) )
					{
						final ObjectReference itRef = AgreementAuthorizedObject.getGenericObjectReference((SecurityLabeled) pmObject);
						trxGenericObjectRefs.put(itRef, pmObject);
					}

					continue;
				}

				final ObjectReference objectRef =
						AgreementAuthorizedObject.getGenericObjectReference((SecurityLabeled) pmObject);

				trxSecurityLabeledRefs.add(objectRef);
				trxGenericObjectRefs.put(objectRef, pmObject);
			}
			else if( pmObject instanceof ControlBranch )
			{
				final ObjectReference objectRef =
						AgreementAuthorizedObjectUtilities.getControlBranchReference((ControlBranch) pmObject);

				if( trxGenericObjectRefs.containsKey(objectRef) )
				{
					trxSecurityLabeledRefs.add(objectRef);
				}
			}
			else if( pmObject instanceof Mastered )
			{
				// Masters go into both collections at once, with no iteration or branch condition.
				final ObjectReference objectRef =
						AgreementAuthorizedObjectUtilities.getMasterReference((Mastered) pmObject);

				trxGenericObjectRefs.put(objectRef, pmObject);
				trxSecurityLabeledRefs.add(objectRef);
			}
			else if( pmObject instanceof AgreementItem || pmObject instanceof AgreementPrincipalLink )
			{
				ObjectReference agreementRef = null;

				if( pmObject instanceof AgreementItem )
				{
					final AgreementItem item = (AgreementItem) pmObject;
					agreementRef = item.getAgreementReference();
				}
				else
				{
					agreementRef =
							(ObjectReference) ((AgreementPrincipalLink) pmObject).getRoleAObjectRef();
				}

				trxLinkAgreementRefs.add(agreementRef);
			}
		}

		// This listener is registered only when the deleted set has entries. Generic-map entries
		// alone, such as latest iterations whose branch is not removed, trigger no conversion.
		if( !trxSecurityLabeledRefs.isEmpty() )
		{
			addDeleteEventTransactionListener(trxMap);
		}

		if( !trxLinkAgreementRefs.isEmpty() )
		{
			addAgreementLinkTransactionListener(trxMap);
		}
	}

	private void processRemoveEvents(WTCollection pmObjects) throws WTException
	{
		final Map trxMap = Transaction.getGlobalMap();
		final Set<AuthorizationAgreement> trxPurgeAgreements = getPurgeAgreementsFromTrxMapCache(trxMap);
		boolean trxClearChangeItemResultCache = false;

		for( Iterator i = pmObjects.persistableIterator(); i.hasNext(); )
		{
			final Object pmObject = i.next();

			// Removal purges approved, non-working-copy agreements from the cache just as a store
			// does. Change item links also clear the result cache.
			if( pmObject instanceof AuthorizationAgreement )
			{
				final AuthorizationAgreement agreement = (AuthorizationAgreement) pmObject;

				//Purge the agreement if in the approved state.
				if( !WorkInProgressHelper.isWorkingCopy(agreement) && isInApprovedState(agreement) )
				{
					trxPurgeAgreements.add(agreement);
				}
			}
			else if( !trxClearChangeItemResultCache && ChangeItemResultMCCache.isChangeItemLinkObject(pmObject) )
			{
				trxClearChangeItemResultCache = true;
				trxMap.put(AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY, Boolean.TRUE);
			}
		}

		if( !trxPurgeAgreements.isEmpty() || trxClearChangeItemResultCache )
		{
			addPurgeCacheTransactionListener(trxMap);
		}
	}

	/**
	 * Registers the delete event transaction listener once per transaction, keeping it in the GlobalMap.
	 *
	 * @param aTrxMap Transaction GlobalMap for storing values during transaction.
	 * @throws WTException
	 */
	private void addDeleteEventTransactionListener(Map aTrxMap)
			throws WTException
	{
		// The listener is kept in the global map so that several remove events in one transaction
		// register it only once. Without that, the conversion would run once per registration.
		DeleteEventTransactionListener trxListener =
				(DeleteEventTransactionListener) aTrxMap.get(AGREEMENT_DELETE_EVENT_TRX_LISTENER_KEY);
		if( null == trxListener )
		{
			trxListener = new DeleteEventTransactionListener();
			aTrxMap.put(AGREEMENT_DELETE_EVENT_TRX_LISTENER_KEY, trxListener);
			Transaction.addTransactionListener(trxListener);
		}
	}

	/**
	 * Returns the Set holding ObjectIdentifiers of agreements to be deleted, based on Transaction GlobalMap object key Object=AGREEMENT_DELETED_AGREEMENT_IDS_KEY.
	 *
	 * @param aTrxMap Transaction GlobalMap transactional values store.
	 */
	private Set<ObjectIdentifier> getDeletedAgreementsFromTrxMapCache(Map aTrxMap)
	{
		// Only identifiers are kept. They stay usable after the agreement rows are gone.
		Set<ObjectIdentifier> result = (Set<ObjectIdentifier>) aTrxMap.get(AGREEMENT_DELETED_AGREEMENT_IDS_KEY);
		if( result == null )
		{
			result = new HashSet<ObjectIdentifier>();
			aTrxMap.put(AGREEMENT_DELETED_AGREEMENT_IDS_KEY, result);
		}
		return result;
	}

	/**
	 * Returns the Set holding references of agreements whose links are deleted, based on Transaction GlobalMap object key Object=AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY.
	 *
	 * @param aTrxMap Transaction GlobalMap transactional values store.
	 */
	private Set<ObjectReference> getDeletedLinkAgreementRefsFromTrxMapCache(Map aTrxMap)
	{
		Set<ObjectReference> result = (Set<ObjectReference>) aTrxMap.get(AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY);
		if( result == null )
		{
			result = new HashSet<ObjectReference>();
			aTrxMap.put(AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY, result);
		}
		return result;
	}

	/**
	 * Returns the Set holding Generic references of removed security labeled objects, based on Transaction GlobalMap object key Object=AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY.
	 *
	 * @param aTrxMap Transaction GlobalMap transactional values store.
	 */
	private Set<ObjectReference> getDeletedSecurityLabeledObjectRefsFromTrxMapCache(Map aTrxMap)
	{
		Set<ObjectReference> result =
				(Set<ObjectReference>) aTrxMap.get(AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY);
		if( result == null )
		{
			result = new HashSet<>();
			aTrxMap.put(AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY, result);
		}
		return result;
	}

	/**
	 * Returns the Map holding Generic references to Objects (ObjectReference, Object) of removed objects, based on Transaction GlobalMap object key Object=AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY.
	 *
	 * @param aTrxMap Transaction GlobalMap transactional values store.
	 */
	private HashMap<ObjectReference, Object> getDeletedObjectRefsMapFromTrxMapCache(Map aTrxMap)
	{
		// Maps each generic reference to the deleted object itself, so the proxy conversion can
		// still read the object after removal.
		HashMap<ObjectReference, Object> result =
				(HashMap<ObjectReference, Object>) aTrxMap.get(AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY);
		if( result == null )
		{
			result = new HashMap<>();
			aTrxMap.put(AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY, result);
		}
		return result;
	}
}

//--- post-remove-from-database TransactionCommitListener ----

/**
 * When security labeled objects are deleted, this implementation of
 * TransactionCommitListener converts their agreement authorized objects
 * to proxies once the transaction finishes.
 * 
 */
private class DeleteEventTransactionListener implements TransactionCommitListener
{


	/**
	 * Nothing is done at completion, commit or rollback; the conversion happens in
	 * finishTransaction.
	 */
	@Override
	public void beforeCompletion()
			throws WTException
	{
		// do nothing
	}

	@Override
	public void notifyCommit()
	{
		// do nothing
	}

	@Override
	public void notifyRollback()
	{
		// do nothing
	}

	/**
	 * Converts the agreement authorized objects of the deleted security
	 * labeled objects to proxies.
	 * 
	 * @see
	 *   wt.pom.TransactionCommitListener#finishTransaction()
	 */
	@Override
	public void finishTransaction()
			throws WTException
	{
		// The set read here always exists, because the listener is only registered after the
		// pre-remove handling has created and filled it in the global map.
		final Map trxMap = Transaction.getGlobalMap();
		final WTSet trxRefs = AgreementDataModelManager.getAgreementAuthorizedObjects(
				(Set<ObjectReference>) trxMap.get(AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY));

		if( !trxRefs.isEmpty() )
		{
			AgreementDataModelManager.convertAgreementAuthorizedObjectsToProxies(trxRefs,
					(HashMap<ObjectReference, Object>) trxMap
					.get(AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY));
		}
	}
} // DeleteEventTransactionListener

//--- process iteration events on authorized objects ----

/**
 * Listens for agreement objects getting checked out / updated. We must
 * propagate the authorized items for each agreement iteration that is created.
 * 
 */
class IterationEventListener extends wt.services.ServiceEventListenerAdapter
{
	public IterationEventListener(String name)
	{
		super(name);
	}

	/**
	 * @see
	 *   wt.services.ServiceEventListenerAdapter#notifyVetoableMultiObjectEvent(java.lang.Object)
	 */
	@Override
	public void notifyVetoableMultiObjectEvent(Object eventObject)
			throws WTException
			{
		WTCollection objects = ((VersionControlServiceEvent) eventObject).getTargetCollection();

		if( objects.containsInstance(AuthorizationAgreement.class) )
		{
			// Iteration info successors mapped to corresponding predecessors
			final WTValuedHashMap iterationMap = new WTValuedHashMap();

			for( Iterator iter = objects.persistableIterator(AuthorizationAgreement.class, true); iter
					.hasNext(); )
			{
				final Iterated iteration = (Iterated) iter.next();
				final IterationInfo itInfo = iteration.getIterationInfo();
				final ObjectReference predecessor = (itInfo != null) ? itInfo.getPredecessor() : null;

				// Iterations without iteration info or without a persisted predecessor, such as a
				// first iteration, are left out of the copy-forward map.
				if( (predecessor != null) && (predecessor.getKey() != null) )
				{
					iterationMap.put(predecessor, iteration);
				}
			}

			copyForwardAgreementIterations(iterationMap);
		}
			}

} // IterationEventListener


/**
 * Listens for agreements being modified and checks that the current user is an agreement manager.
 * 
 */
class ModifyEventListener extends wt.services.ServiceEventListenerAdapter
{
	public ModifyEventListener(String name)
	{
		super(name);
	}

	/**
	 * @see wt.services.ServiceEventListenerAdapter#notifyVetoableMultiObjectEvent(
	 *      java.lang.Object)
	 */

	@Override
	public void notifyVetoableMultiObjectEvent(Object event)
			throws WTException
			{
		WTCollection objects = (WTCollection) ((KeyedEvent) event).getEventTarget();
		// Only agreements are checked; when the batch holds none, the modification passes with no
		// principal lookup.
		objects = objects.subCollection(AuthorizationAgreement.class, true);
		if( objects.isEmpty() )
		{
			return;
		}

		final WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
		// Permission depends only on the user, so one check covers the batch, and the error names
		// just the first agreement.
		if( !isAgreementManager(currentUser) )
		{
			final AuthorizationAgreement agreement =
					(AuthorizationAgreement) objects.persistableIterator().next();
			throwNotAuthorizedException(currentUser, agreement, AccessPermission.MODIFY);
		}
			}
} // ModifyEventListener


/**
 * Listens for administrative domain changes for all agreement objects. We must
 * propagate each domain change on an agreement object to the agreement object's
 * proxy, so that the proxy has the updated domain.
 * 
 */
class AdminDomainChangeEventListener extends wt.services.ServiceEventListenerAdapter
{
	public AdminDomainChangeEventListener(String name)
	{
		super(name);
	}

	/**
	 * @see
	 *      wt.services.ServiceEventListenerAdapter#notifyVetoableMultiObjectEvent(
	 *      java.lang.Object)
	 */
	@Override
	public void notifyVetoableMultiObjectEvent(Object eventObject)
			throws WTException
			{
		// Other event types reaching this listener are ignored.
		if( !(eventObject instanceof AdministrativeDomainManagerEvent) )
		{
			return;
		}

		AgreementDataModelManager.changeAgreementAuthorizedProxiesDomain(
				((WTCollection) ((KeyedEvent) eventObject).getEventTarget())
				.subCollection(AuthorizationAgreement.class, true));
			}
} // AdminDomainChangeEventListener

/**
 * The listeners compare event keys against these exact strings, so a mismatch silently drops that
 * event.
 */
static final String PRE_INSERT_EVENT = "*/wt.fc.PersistenceManagerEvent/PRE_INSERT";

static final String POST_STORE_EVENT = "*/wt.fc.PersistenceManagerEvent/POST_STORE";

static final String PRE_REMOVE_EVENT = "*/wt.fc.PersistenceManagerEvent/PRE_REMOVE";

static final String REMOVE_EVENT = "*/wt.fc.PersistenceManagerEvent/REMOVE";



    //check-in listener

    class CheckinEventListener extends ServiceEventListenerAdapter {
        public CheckinEventListener(String s) {
            super(s);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object obj)
                throws WTException {
            final Map transactionMap = Transaction.getGlobalMap();
            final Object eventTarget = ((KeyedEvent)obj).getEventTarget();
            if (eventTarget instanceof WTValuedHashMap) {
                final WTValuedHashMap check_ins = (WTValuedHashMap)eventTarget;
                if (check_ins.wtValues().containsInstance(WTTypeDefinition.class)) {
                    try {
                        // There is no need for incremental updates when checking in a type def if after committing, the
                        // agreement cache will be blown away.  Just do it here and let the purge listener do the work of
                        // clearing the cache at the end of the transaction.
                        if (log.isDebugEnabled()) {
                            log.debug("CheckinEventListener.notifyVetoableMultiObjectEvent: The type hierarchy has changed, so the agreement cache is being cleared.");
                        }
                        // A checked-in type definition changes the type hierarchy, so a full cache
                        // reset is flagged for the end of the transaction rather than purging
                        // single agreements. The purge listener is registered here because nothing
                        // below registers it unless an agreement is also present.
                        transactionMap.put(AGREEMENT_RESET_CACHE_KEY, Boolean.TRUE);
                        addPurgeCacheTransactionListener(transactionMap);
                    }
                    catch (Exception e) {
                        throw new WTException(e);
                    }
                }
                // Only agreements go on from here. A batch holding type definitions but no
                // agreements stops after the reset flag above.
                WTCollection agreements = check_ins.wtValues().subCollection(AuthorizationAgreement.class, true);
                if (agreements.isEmpty()) {
                    return;
                }
                // This set lives in the transaction map, so the check-in, state change and folder
                // listeners all add to the same set within one transaction.
                Set<AuthorizationAgreement> changedAgreements = getPurgeAgreementsFromTrxMapCache(transactionMap);
                final WTSet agreementsToAddToPendingExpirationQueue = new WTHashSet();
                final WTSet expiredAgreements = new WTHashSet();
                for (Iterator iaCI = agreements.persistableIterator(); iaCI.hasNext();) {
                    final AuthorizationAgreement newAg = (AuthorizationAgreement)iaCI.next();
                    // Each agreement is sorted into at most one of the two queues, or handled at
                    // once if already expired.
                    addAgreementToExpirationQueueList(newAg, agreementsToAddToPendingExpirationQueue, expiredAgreements);
                    // If check-in is done in an approved state, add it to the purge agreement cache set
                    if (isInApprovedState(newAg)) {
                        changedAgreements.add(newAg);
                    }
                }
                // Registering is idempotent per transaction, so calling it on every event only
                // installs one listener.
                if (!changedAgreements.isEmpty()) {
                    // This will enable the listener if it is not already enabled. Also add the purge
                    // agreements to a Transaction Map, and a trx listener for purging agreements from
                    // the cache at the end of the transaction.
                    addPurgeCacheTransactionListener(transactionMap);
                }
                if (!agreementsToAddToPendingExpirationQueue.isEmpty()) {
                    queueAgreementExpiration(agreementsToAddToPendingExpirationQueue,
                                                    AgreementScheduleQueueEntryType.PENDING_EXPIRATION);
                }
                if (!expiredAgreements.isEmpty()) {
                    queueAgreementExpiration(expiredAgreements, AgreementScheduleQueueEntryType.EXPIRED);
                }
            }
        }
    }

    //state change listener

    class StateChangeEventListener extends ServiceEventListenerAdapter {

        public StateChangeEventListener(String s) {
            super(s);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object aEvent) throws WTException {
            final WTCollection agreements = (WTCollection)((KeyedEvent)aEvent).getEventTarget();
            accumulateAndClearAgreementsFromCache(agreements);
        }

        private void accumulateAndClearAgreementsFromCache(WTCollection agreements) throws WTException {
            if (agreements == null || agreements.isEmpty()) {
                return;
            }
            // Add agreements to the trx map payload so they are
            // purged from the cache at the end of the transaction.
            final Map transactionMap = Transaction.getGlobalMap();
            Set<AuthorizationAgreement> changedAgreements = getPurgeAgreementsFromTrxMapCache(transactionMap);
            // Working copies are skipped: they are not purged from the cache on a state change.
            for (Iterator it = agreements.persistableIterator(AuthorizationAgreement.class, true); it.hasNext();) {
                final AuthorizationAgreement ag = (AuthorizationAgreement)it.next();
                if (!WorkInProgressHelper.isWorkingCopy(ag)) {
                    changedAgreements.add(ag);
                }
            }
            if (!changedAgreements.isEmpty()) {
                // This will enable the listener if it is not already enabled. Also add the purge
                // agreements to a Transaction Map, and a trx listener for purging agreements from
                // the cache at the end of the transaction.
                addPurgeCacheTransactionListener(transactionMap);
            }
        }
    }

    //folder change listener

    class FolderChangeEventListener extends ServiceEventListenerAdapter {

        public FolderChangeEventListener(String s) {
            super(s);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object aEvent) throws WTException {
            if (!(aEvent instanceof FolderServiceEvent)) {
                return;
            }
            final WTCollection agreements = ((FolderServiceEvent)aEvent).getTargetsToDestinations().wtKeySet();
            if (agreements == null || agreements.isEmpty()) {
                return;
            }
            // Add agreements to the trx map payload so they are
            // purged from the cache at the end of the transaction.
            final Map transactionMap = Transaction.getGlobalMap();
            Set<AuthorizationAgreement> changedAgreements = getPurgeAgreementsFromTrxMapCache(transactionMap);
            // Working copies may be moved freely; the cabinet rule below applies only to
            // checked-in agreements.
            for (Iterator it = agreements.persistableIterator(AuthorizationAgreement.class, true); it.hasNext();) {
                final AuthorizationAgreement ag = (AuthorizationAgreement)it.next();
                if (WorkInProgressHelper.isWorkingCopy(ag)) {
                    continue;
                }
                // An agreement must stay in the agreement cabinet of its container.
                if (!getAuthorizationAgreementCabinetReference(ag.getContainerReference()).equals(ag.getCabinet())) {
                    throw new AgreementException("wt.access.agreement.agreementResource",
                                                        "INVALID_AGREEMENT_LOCATION", null);
                }
                changedAgreements.add(ag);
            }
            if (!changedAgreements.isEmpty()) {
                // This will enable the trx listener if it is not already enabled. Also add the purge
                // agreements to a Transaction Map, and a trx listener for purging agreements from
                // the cache at the end of the transaction.
                addPurgeCacheTransactionListener(transactionMap);
            }
        }
    }

    //copy listener

    class CopyEventListener extends ServiceEventListenerAdapter {

        public CopyEventListener(String s) {
            super(s);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object aEvent) throws WTException {
            if (!(aEvent instanceof EnterpriseServiceEvent)) {
                return;
            }
            final WTKeyedMap copies = (WTKeyedMap)((EnterpriseServiceEvent)aEvent).getEventTarget();
            // Keys are read as references, so the same reference is used to look up the copy in
            // the map.
            for (Iterator it = copies.wtKeySet().referenceIterator(AuthorizationAgreement.class, true); it.hasNext();) {
                final ObjectReference originalAgRef = (ObjectReference)it.next();
                final ObjectReference copyAgRef = ObjectReference.newObjectReference((Persistable)copies.get(originalAgRef));
                if (log.isDebugEnabled()) {
                    log.debug("CopyEventListener.notifyVetoableEvent: Copying agreement relationships forward.\nOriginal = " +
                              originalAgRef + "\n" + "Copy = " + copyAgRef);
                }
                // Each original and copy pair is copied in its own call, so each pair gets its own
                // transaction.
                final WTValuedHashMap agreements = new WTValuedHashMap();
                agreements.put(originalAgRef, copyAgRef);
                copyForwardAgreementIterations(agreements);
            }
        }

    }

    /**
     * Installs at most one purge listener per transaction; the instance stored in the transaction
     * map marks that it is already registered.
     */
    private void addPurgeCacheTransactionListener(Map aTransactionMap) throws WTException {
        PurgeCacheTransactionListener listener = (PurgeCacheTransactionListener)aTransactionMap.get(
                      AGREEMENT_PURGE_CACHE_TRX_LISTENER_KEY);
        if (listener == null) {
            // First time through yet...
            listener = new PurgeCacheTransactionListener();
            aTransactionMap.put(AGREEMENT_PURGE_CACHE_TRX_LISTENER_KEY, listener);
            Transaction.addTransactionListener(listener);
        }
    }

    /**
     * Returns the transaction's purge set, creating and storing an empty one on first use so later
     * callers add to the same set.
     */
    private Set<AuthorizationAgreement> getPurgeAgreementsFromTrxMapCache(Map aMap) {
        Set<AuthorizationAgreement> set = (Set<AuthorizationAgreement>)aMap.get(AGREEMENT_PURGE_CACHE_MAP_KEY);
        if (set == null) {
            set = new HashSet<AuthorizationAgreement>();
            aMap.put(AGREEMENT_PURGE_CACHE_MAP_KEY, set);
        }
        return set;
    }

    /**
     * On first read this stores FALSE in the map. Boolean is immutable, so to change the flag a
     * caller must put a new value rather than modify the returned one.
     */
    private Boolean getClearChangeItemResultCacheFromTrxMap(Map aMap) {
        Boolean b = (Boolean)aMap.get(AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY);
        if (b == null) {
            b = Boolean.FALSE;
            aMap.put(AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY, b);
        }
        return b;
    }

    /**
     * Same pattern as above: defaults to FALSE and stores it, so the key is present after the
     * first read.
     */
    private Boolean getResetCacheFromTrxMap(Map aMap) {
        Boolean b = (Boolean)aMap.get(AGREEMENT_RESET_CACHE_KEY);
        if (b == null) {
            b = Boolean.FALSE;
            aMap.put(AGREEMENT_RESET_CACHE_KEY, b);
        }
        return b;
    }

    private void copyForwardAgreementIterations(WTValuedHashMap aMap) throws WTException {
        if (aMap == null || aMap.isEmpty()) {
            return;
        }
        // Try to use one transaction for copying both principal and agreement item links.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            AgreementDataModelManager.copyPrincipalLinks(aMap);
            AgreementDataModelManager.copyAgreementItems(aMap);
            transaction.commit();
            // Clearing the reference after commit keeps the finally block from rolling back a
            // committed transaction. Any exception leaves it set, so it is rolled back.
            transaction = null;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Same once-per-transaction registration as the purge listener, under its own key.
     */
    private void addAgreementLinkTransactionListener(Map aTransactionMap) throws WTException {
        AgreementLinkTransactionListener listener = (AgreementLinkTransactionListener)aTransactionMap.get(AGREEMENT_LINK_TRX_LISTENER_KEY);
        if (listener == null) {
            // First time through yet...
            listener = new AgreementLinkTransactionListener();
            aTransactionMap.put(AGREEMENT_LINK_TRX_LISTENER_KEY, listener);
            Transaction.addTransactionListener(listener);
        }
    }

    private void clearAgreementsFromCache(Set<AuthorizationAgreement> aAgreements) throws WTException {
        clearAgreementsFromCache(aAgreements, false);
    }

    /**
     * The change item result cache is cleared whenever any agreement is purged. If the set is
     * empty it is cleared only when aClearChangeItemResult is true; a null or empty set with false
     * does nothing.
     */
    private void clearAgreementsFromCache(Set<AuthorizationAgreement> aAgreements, boolean aClearChangeItemResult) throws WTException {
        if (aAgreements != null && !aAgreements.isEmpty()) {
            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("clearAgreementsFromCache: Removing the following agreements from the cache:");
                for (AuthorizationAgreement agreement : aAgreements) {
                    sb.append("\n" + agreement);
                }
                log.debug(sb);
            }
            if (log.isDebugEnabled()) {
                log.debug("clearAgreementsFromCache: clearing the change item result MC cache.");
            }
            ChangeItemResultMCCache.clearCurrentThreadChangeItemResultCache();
            // Entries are removed by type and by master ID, so every iteration of a master goes
            // together. For example, three iterations of one master of one type give one type and
            // one master ID.
            Set<TypeIdentifier> types = new HashSet<TypeIdentifier>();
            Set<Long> masterIds = new HashSet<Long>();
            for (AuthorizationAgreement agreement : aAgreements) {
                types.add(TypeIdentifierUtility.getTypeIdentifier(agreement));
                masterIds.add(agreement.getMasterId());
            }
            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("clearAgreementsFromCache: Removing the following types from the cache:");
                for (TypeIdentifier typeId : types) {
                    sb.append("\n" + typeId);
                }
                sb.append("\n\nRemoving the following master IDs from the cache:");
                for (Long masterId : masterIds) {
                    sb.append("\n" + masterId);
                }
                log.debug(sb);
            }
            agreementCache.removeAgreementTypesAndMasters(types, masterIds);
        }
        else if (aClearChangeItemResult) {
            if (log.isDebugEnabled()) {
                log.debug("clearAgreementsFromCache: Doing a forced clear of the change item result MC cache.");
            }
            ChangeItemResultMCCache.clearCurrentThreadChangeItemResultCache();
        }
    }

    /**
     * Decides how an agreement is handled on check-in: the pending expiration queue, the expired
     * queue, immediate expiration processing, or nothing.
     */
    private void addAgreementToExpirationQueueList(AuthorizationAgreement aAg, WTSet aPendingQ, WTSet aExpiredQ) throws WTException {
        // If this is a workingcopy of an agreement, do not send to EPQ
        if(WorkInProgressHelper.isWorkingCopy(aAg) || aAg.getEndDate() == null) {
            return;
        }

        if(!aAg.isExpired()) {
            // The pending queue is used only when a pending interval is set (greater than zero)
            // and has not run out yet. Otherwise a not yet expired agreement goes to the expired
            // queue.
            if(aAg.getPendingExpireTimeInMillis() > 0 && !aAg.hasPendingIntervalTimePassed()) {
                // This agreement needs to have the pending expire action done...
                aPendingQ.add(aAg);
            }
            else {
                // Send the agreement to the expiration queue to be processed.
                aExpiredQ.add(aAg);
            }
        }
        // The agreement has expired: process its expiration if the previous iteration is not expired yet.
        else {
            final IterationInfo ii = aAg.getIterationInfo();
            ObjectReference previousIterationRef = null;
            if (ii != null) {
                previousIterationRef = ii.getPredecessor();
            }
            // An already expired agreement is processed at once only if it has a persisted
            // predecessor that is not expired. An expired agreement with no predecessor is not
            // queued or processed here.
            if (previousIterationRef != null && previousIterationRef.getKey() != null) {
                final AuthorizationAgreement previousIteration = (AuthorizationAgreement)previousIterationRef.getObject();
                if (!previousIteration.isExpired()) {
                    processAgreementExpiration(PersistenceHelper.getObjectIdentifier(aAg));
                }
            }
        }
    }

    /**
     * Creates an agreement and returns a reference to it. The reference is deflated if the
     * caller has no read access to the new agreement.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ObjectReference createAuthorizationAgreement(AgreementAttributes agreementAttributes,
                                                        WTCollection authorizedObjects,
                                                        WTCollection authorizedPrincipals,
                                                        ObjectReference authorizationDocumentRef)
                throws WTException, WTPropertyVetoException {
        ObjectReference ret = _createAgreement(agreementAttributes, authorizedObjects, authorizedPrincipals, authorizationDocumentRef);
        // The reference is deflated only if it was inflated and the caller lacks READ access, so
        // the caller gets no object data without read rights.
        if (ret != null && ret.isObjectInflated()) {
            if (!AccessControlHelper.manager.hasAccess(ret, AccessPermission.READ)) {
                ret.deflate();
            }
        }
        return ret;
    }

    /**
     * @deprecated Use createAuthorizationAgreement instead.
     */
    @Override
    @Deprecated
    @SuppressWarnings("rawtypes")
    public AuthorizationAgreement createAgreement(AgreementAttributes agreementAttributes,
                                                  WTCollection authorizedObjects,
                                                  WTCollection authorizedPrincipals,
                                                  ObjectReference authorizationDocumentRef)
    throws WTException, WTPropertyVetoException {
        AuthorizationAgreement ag = null;
        final ObjectReference agRef = _createAgreement(agreementAttributes, authorizedObjects, authorizedPrincipals,
                                                       authorizationDocumentRef);
        // Returns null rather than failing when the caller cannot read the new agreement. The
        // agreement is still created.
        if (AccessControlHelper.manager.hasAccess(agRef, AccessPermission.READ)) {
            // The caller has READ access to the agreement, so open that agreement and return it.
            ag = (AuthorizationAgreement)agRef.getObject();
        }
        return ag;
    }

    private ObjectReference _createAgreement(AgreementAttributes agreementAttributes,
                           WTCollection authorizedObjects,
                           WTCollection authorizedPrincipals,
                           ObjectReference authorizationDocumentRef)
    throws WTException, WTPropertyVetoException {
        // A null attributes object is rejected before any transaction starts.
        if (agreementAttributes == null) {
            log.error("_createAgreement: agreementAttributes parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource",
                                                  adminResource.NULL_PARAMETER,
                                                  new Object[] { "agreementAttributes" });
        }
        ObjectReference agRef = null;
        Folder folder = null;

        if (log.isDebugEnabled()) {
            log.debug("_createAgreement:\n" +
                      agreementAttributes + "\n" +
                      "Authorized objects:\n" + authorizedObjects + "\n" +
                      "Authorized principals:\n" + authorizedPrincipals + "\n" +
                      "Authorization document reference:\n" + authorizationDocumentRef);
        }

        // We need to validate the creation attributes parameters.
        agreementAttributes.checkAttributes();

        Transaction tx = new Transaction();
        try {
            tx.start();
            final WTContainerRef agreementContainerRef = agreementAttributes.getContainerRef();
            final String fnf = "";
            String agreementFolderPath = fnf;
            // With created folders, the path comes back already holding the cabinet. Otherwise the
            // cabinet name is put before the given path, which therefore has to start with a
            // slash. For example, cabinet "C" and path "/A/B" give "/C/A/B".
            if (agreementAttributes.getCreateFolders()) {
                // Create the folders specified in the attributes object
                agreementFolderPath = createAgreementFolders(agreementAttributes.getFolders(), agreementContainerRef);
            }
            else {
                // Create the agreement in the folder specified in the attributes object
                String cabinetName = getAgreementCabinetName();
                String attributesPath = agreementAttributes.getFolderPath();
                agreementFolderPath = "/" + cabinetName + attributesPath;
            }
            folder = FolderHelper.service.getFolder(agreementFolderPath, agreementContainerRef);
            if (folder == null) {
                String errorMsg = "Could not get the agreement folder while creating an agreement.  " +
                       "Folder path = " + agreementAttributes.getFolderPath();
                log.error("_createAgreement: " + errorMsg);
                throw new AgreementException(errorMsg);
            }

            // Use either the approved lifecycle state or the state given in the attributes.
            State lcState = null;
            // Either the service's approved lifecycle state or the state from the attributes is
            // used, never both.
            if (agreementAttributes.getUseApprovedLifecycleState()) {
                lcState = approvedLifecycleState;
            }
            else {
                lcState = agreementAttributes.getLifecycleState();
            }
            final AuthorizationAgreement agreement = createAgreement(agreementAttributes.getExternalTypeId(),
                                                                     agreementAttributes.getName(),
                                                                     agreementAttributes.getNumber(),
                                                                     agreementAttributes.getDescription(),
                                                                     agreementAttributes.getStartDate(),
                                                                     agreementAttributes.getEndDate(),
                                                                     agreementAttributes.getPendingExpirationInterval(),
                                                                     agreementAttributes.getAuthorizationLifecycleStates(),
                                                                     agreementAttributes.getAuthorizedRelatedChangeTypes(),
                                                                     agreementAttributes.getAuthorizedSecurityLabelValues(),
                                                                     folder,
                                                                     lcState);
            agRef = ObjectReference.newObjectReference(agreement);
            // All link creation runs inside the same transaction as the agreement. A failure in
            // any link undoes the whole creation.
            if (authorizedObjects != null && !authorizedObjects.isEmpty()) {
                // Create links between the new agreement and its authorized objects.
                if (log.isDebugEnabled()) {
                    log.debug("_createAgreement: Found authorized objects to link");
                }
                createAuthorizedObjectLinks(agRef, authorizedObjects);
            }
            else if (log.isDebugEnabled()) {
                log.debug("_createAgreement: No authorized objects to link");
            }
            if (authorizedPrincipals != null && !authorizedPrincipals.isEmpty()) {
                // Create links between the new agreement and its authorized principals.
                if (log.isDebugEnabled()) {
                    log.debug("_createAgreement: Found authorized principals to link");
                }
                createPrincipalLinks(agRef, authorizedPrincipals);
            }
            else if (log.isDebugEnabled()) {
                log.debug("_createAgreement: No authorized principals to link");
            }
            if (authorizationDocumentRef != null) {
                // Create a link between the new agreement and its authorization document.
                if (log.isDebugEnabled()) {
                    log.debug("_createAgreement: Found authorization document to link");
                }
                // The document is linked by its object identifier, read from the reference's key.
                createDocumentLink(agRef, (ObjectIdentifier)authorizationDocumentRef.getKey());
            }
            else if (log.isDebugEnabled()) {
                log.debug("_createAgreement: No authorization document to link");
            }
            tx.commit();
            // Cleared after commit so the finally block rolls back only on failure.
            tx = null;

        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        // Return a reference so the caller can decide whether to load the agreement or not.
        return agRef;
    }

    /**
     * Builds the cumulative folder path for each folder name in the incoming list.
     */
    private List<String> getFolderPaths(List<String> aPaths) {
        // Each entry adds one more segment to the previous path. For example, ["C","A","B"] gives
        // ["/C","/C/A","/C/A/B"]. A null list gives null and an empty list gives an empty list.
        List<String> ret = new ArrayList<String>();
        if (aPaths == null) {
            return null;
        }
        if (log.isDebugEnabled()) {
            log.debug("getFolderPaths: Getting paths for: " + aPaths);
        }
        StringBuilder sb = new StringBuilder();
        for (String next : aPaths) {
            sb.append("/");
            sb.append(next);
            ret.add(sb.toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("getFolderPaths: Returning: " + ret);
        }
        return ret;
    }

    /**
     * Creates the missing folders of the given hierarchy below the agreement cabinet of the
     * container.
     *
     * Returns the complete path of the last folder, or null if either argument is null.
     */
    private String createAgreementFolders(String[] aFolders, WTContainerRef aContainerRef) throws WTException {
        String ret = "";
        if (aFolders == null || aContainerRef == null) {
            return null;
        }
        WTList containerList = new WTArrayList();
        containerList.add(aContainerRef);

        // The first parent folder is always the agreement cabinet; create it if it is missing.
        if (getAuthorizationAgreementCabinetReference(aContainerRef) == null) {
            createAuthorizationAgreementCabinet(aContainerRef);
        }
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // does not support the insert at index 0 below.
        final List<String> vector = new ArrayList(Arrays.asList(aFolders));
        final String agreementCabinetName = getAgreementCabinetName();
        vector.add(0, agreementCabinetName);
        final List<String> folderPaths = getFolderPaths(vector);
        if (vector.size() != folderPaths.size()) {
            final String errorMsg = "createAgreementFolders: Error parsing folders in agreementAttributes.";
            log.error(errorMsg);
            throw new AgreementException(errorMsg);
        }
        // Paths are handled in order from parent to child, so each parent exists before its child
        // is created. The returned value is the last, deepest path.
        for (int i = 0; i < folderPaths.size(); i++) {
            final String folderPath = (String)folderPaths.get(i);
            ret = folderPath;
            // The first path is the cabinet itself, which was already made sure to exist above.
            if (i == 0)
                continue;
            final List<String> temp = new ArrayList<String>();
            temp.add(folderPath);
            try {
                // A missing folder is detected by the FolderNotFoundException, which leads to its
                // creation. Folders that already exist are left as they are.
                FolderHelper.service.getFoldersByPath(containerList, temp);
            }
            catch(FolderNotFoundException e){
                // The folder does not exist, so we need to create it.
                FolderHelper.service.createSubFolder(folderPath, aContainerRef);
            }
        }
        return ret;
    }
	
    
    /////////////////////////////////////
    //Instance Methods Section
    /////////////////////////////////////

    /**
     * Creates an agreement in persistent storage with the specified attributes.
     * 
     * @param externalTypeId - external id for the type of the agreement to be created.  Cannot be null or empty string.
     * @see #createAgreement(AuthorizationAgreement)
     */
    private AuthorizationAgreement createAgreement(String externalTypeId,
            String name,
            String number,
            String description,
            Timestamp startDate,
            Timestamp endDate,
            int pendingExpirationInterval,
            ArrayList<State> authorizationLifecycleStates,
            ArrayList<String> authorizedRelatedChangeTypes,
            Map<String,Set<String>> authorizedSecurityLabelValues,
            Folder folder,
            State state)
                    throws WTException, WTPropertyVetoException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (externalTypeId == null)
        {
            // Null arguments throw with resource key "19", and empty or otherwise invalid ones use
            // "18". Every check below follows this pattern.
            String message = "createAgreement: externalTypeId parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"externalTypeId"});
        }//end - null externalTypeId parameter
        if ("".equals(externalTypeId))
        {
            String message = "createAgreement: externalTypeId parameter is invalid(empty string)";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"externalTypeId"});
        }//end - invalid externalTypeId parameter
        if (name == null)
        {
            String message = "createAgreement: name parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"name"});
        }//end - null name parameter
        if ("".equals(name))
        {
            String message = "createAgreement: name parameter is invalid(empty string)";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"name"});
        }//end - invalid name parameter
        if (startDate == null)
        {
            String message = "createAgreement: startDate parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"startDate"});
        }//end - null startDate parameter
        if (endDate == null)
        {
            String message = "createAgreement: endDate parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"endDate"});
        }//end - null endDate parameter
        // Equal start and end dates are allowed; only a start strictly after the end is rejected.
        // This failure raises AgreementException rather than an invalid-parameter exception.
        if (startDate.after(endDate))
        {
            String str = "createAgreement: The start date, " + startDate.toString() + " is later than the End date, " + endDate.toString();
            log.error(str);
            throw new AgreementException(str);
        }//end - start date after end date
        if (folder == null)
        {
            String message = "createAgreement: folder parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"folder"});
        }//end - null folder parameter
        // A null list is allowed and passed to the agreement unchanged, but an empty list is
        // rejected. The same rule applies to the change types and the label map below.
        if (authorizationLifecycleStates != null)
        {
            if (authorizationLifecycleStates.isEmpty())
            {
                String message = "createAgreement: authorizationLifecycleStates must contain at least one state, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizationLifecycleStates"});
            }//end - empty list
        }//end - non-null list
        if (authorizedRelatedChangeTypes != null)
        {
            if (authorizedRelatedChangeTypes.isEmpty())
            {
                String message = "createAgreement: authorizedRelatedChangeTypes must contain at least one type, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedRelatedChangeTypes"});
            }//end - empty list
        }//end - non-null list
        if (authorizedSecurityLabelValues != null)
        {
            if (authorizedSecurityLabelValues.isEmpty())
            {
                String message = "createAgreement: authorizedSecurityLabelValues must contain at least one security label, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
            }//end - empty map
            else
            {
                //Validate the map by iterating over the security labels in the set
                Set<String> values = null;
                // Every label must map to a non-null, non-empty value set. The label keys
                // themselves are not checked.
                Iterator<String> itr = authorizedSecurityLabelValues.keySet().iterator();
                while (itr.hasNext())
                {
                    String securityLabel = itr.next();
                    values = authorizedSecurityLabelValues.get(securityLabel);
                    if (values == null)
                    {
                        String message = "createAgreement: a security label cannot have a value in the authorizedSecurityLabelValues set to null";
                        log.error(message);
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                    }//end - null values
                    if (values.isEmpty())
                    {
                        String message = "createAgreement: a security label must have at least one corresponding security label value in the authorizedSecurityLabelValues map";
                        log.error(message);
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                    }//end - empty values container
                    if (values.size() > 1)
                    {
                        //If ALL_VALUES is set, then it cannot contain any other values
                        if (values.contains("$PTC_ALL"))
                        {
                            String message = "createAgreement: a security label cannot have any other values if set to ALL_VALUES";
                            log.error(message);
                            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                        }//end - invalid set
                    }//end - values size is too big
                }//end - while more security labels
            }//end - non-empty map
        }//end - non-null map
        
        //////////////////////////////////////////////
        //Validate the folder is in the agreement Cabinet
        /////////////////////////////////////////////
        boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Cabinets are matched by name only, so any folder whose cabinet carries the agreement
            // cabinet name passes.
            if (!folder.getCabinetReference().getName().equals(getAgreementCabinetName()))
            {
                String str = "createAgreement: folder passed in is not in the agreement cabinet";
                log.error(str);
                throw new AgreementException(str);
            }//end - invalid folder
        }//end - try
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(wasEnabled);
        }//end - finally
        
        
        ////////////////////////////////////////////
        //Assign all values to an agreement object
        ////////////////////////////////////////////
        AuthorizationAgreement agreement = AuthorizationAgreement.newAuthorizationAgreement();
        agreement.setName(name);
        // A null number or description leaves the agreement's value untouched rather than setting
        // null.
        if (number != null)
        {
            agreement.setNumber(number);
        }
        if (description != null)
        {
            agreement.setDescription(description);
        }
        agreement.setStartDate(startDate);
        agreement.setEndDate(endDate);
        agreement.setPendingExpirationInterval(pendingExpirationInterval);
        agreement.setAuthorizationLifecycleStates(authorizationLifecycleStates);
        agreement.setAuthorizedRelatedChangeTypes(authorizedRelatedChangeTypes);
        agreement.setSecurityLabelFilter(authorizedSecurityLabelValues);
        agreement.setFolderingInfo(FolderingInfo.newFolderingInfo(folder));
        AdminDomainRef domainRef = null;
        WTContainerRef containerRef = null;
        // The domain and container come from the folder itself when it is a SubFolder or Cabinet.
        // Otherwise they come from the cabinet it references.
        if (folder instanceof SubFolder)
        {
            domainRef = ((SubFolder)folder).getDomainRef();
            containerRef = ((SubFolder)folder).getContainerReference();
        }//end - if folder is a subfolder
        else if (folder instanceof Cabinet)
        {
            domainRef = ((Cabinet)folder).getDomainRef();
            containerRef = ((Cabinet)folder).getContainerReference();
        }//end - if Cabinet has been passed in
        else
        {
            domainRef = ((Cabinet)folder.getCabinetReference().getObject()).getDomainRef();
            containerRef = ((Cabinet)folder.getCabinetReference().getObject()).getContainerReference();
        }//end - get domain ref from the cabinet
        
        agreement.setContainerReference(containerRef);
        agreement.setDomainRef(domainRef);
        
        // The external id must resolve to a TypeIdentifier that has a type definition. Otherwise
        // AgreementException is thrown and nothing is stored.
        Identifier identifier = IDENTIFIER_FACTORY.get(externalTypeId);
        if (identifier instanceof TypeIdentifier)
        {
            TypeIdentifier typeId = (TypeIdentifier)identifier;
            TypeDefinitionReference typeDefRef = TypedUtility.getTypeDefinitionReference(typeId.getTypename());
            if (typeDefRef == null) 
                throw new AgreementException("createAgreement: The external type passed in was invalid: " + externalTypeId);  
            
            agreement.setTypeDefinitionReference(typeDefRef);
            // A null state leaves the agreement's lifecycle state unset.
            if (state != null)
            {
                LifeCycleState lifecycleState = LifeCycleState.newLifeCycleState();
                lifecycleState.setState(state);
                agreement.setState(lifecycleState);
            }//end - if there was a state passed in
        }
        else
        {
            throw new AgreementException("createAgreement: The external type passed in was invalid: " + externalTypeId);
        }//end
        
        // Storing goes through the public overload, so both creation paths end in the same store
        // call.
        return createAgreement(agreement);
    }//end - createAgreement()

    
    /**
     * Creates an agreement in persistent storage from the passed in agreement object.
     * @param agreement - agreement to be created in persistent storage
     * @return - AuthorizationAgreement- newly persisted agreement
     * @throws WTInvalidParameterException - if the agreement passed in is null
     * @throws WTException
     * @see #createAgreement(String, String, String, String, Timestamp, Timestamp, int, ArrayList, ArrayList, Map, Folder, State)
     */
    public AuthorizationAgreement createAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        
        
        return (AuthorizationAgreement)PersistenceHelper.manager.store(agreement);
    }//end - createAgreement()


    /**
     * Updates the agreement in persistent storage with the same reference as the agreement passed in.
     * @param agreement - agreement object that will replace the agreement in persistence with the same reference
     * @return - AuthorizationAgreement - modified agreement object
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public AuthorizationAgreement editAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "editAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        

        return (AuthorizationAgreement)PersistenceHelper.manager.modify(agreement);
    }//end - editAgreement()
    
    
    /**
     * Deletes the AuthorizationAgreement from persistence.
     * 
     * @param agreement - agreement to be deleted
     * @throws WTInvalidParameterException - if the agreement is null
     * @throws WTException
     */
    public void deleteAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "deleteAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        
        
        PersistenceHelper.manager.delete(agreement);
    }//end - deleteAgreement()

    
    /**
     * Creates a link between the passed in agreement and document in persistent storage.
     * @param agreement - authorization to link the document to
     * @param document - document to be associated with the specified AuthorizationAgreement in persistent storage
     * @throws WTInvalidParameterException - if either parameters are null
     * @throws WTException
     */
    public void createDocumentLink(ObjectReference agreement, ObjectIdentifier document)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createDocumentLink: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        if (document == null)
        {
            String message = "createDocumentLink: document parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"document"});
        }//end - null document parameter
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // The agreement is resolved before the permission check, so a missing agreement fails
        // first. If the check returns false, this method returns normally without creating the
        // link.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createDocumentLink(authAgreement, document);
        }//end - permission check
    }//end - createDocumentLink()


    /**
     * Returns a reference to the document associated with the agreement passed in.
     * 
     * @param agreement - agreement to return the document reference for
     * @return - ObjectReference - document associated with the specified agreement
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public ObjectReference getAgreementDocumentRef(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementDocumentRef: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        
        return AgreementDataModelManager.getAgreementDocumentRef(agreement);
    }//end - getAgreementDocumentRef()
    
    
    /**
     * Creates links between the agreement object and the principals passed in.
     * If principals is empty, nothing is changed.
     * 
     * @param agreement - agreement to be associated with the principals specified
     * @param principals - collection of principals to be associated with the agreement specified
     * @throws WTInvalidParameterException - if any parameter is null
     * @throws WTException
     */
    public void createPrincipalLinks(ObjectReference agreement, WTCollection principals)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createPrincipalLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        if (principals == null)
        {
            String message = "createPrincipalLinks: principals parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"principals"});
        }//end - null principals parameter
        // An empty collection returns before the agreement is resolved. An unresolvable agreement
        // reference is therefore not detected when there are no principals.
        if (principals.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createPrincipalLinks: principals was empty.");
            }//end - if debug
            return;
        }//end - empty collection
        
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // If the write check returns false, no links are made and this method raises no error
        // itself.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createPrincipalLinks(authAgreement, principals);
        }//end - permission check
    }//end - createPrincipalLinks()

    
    /**
     * Returns a collection of the principals associated with the specified agreement.
     * @param agreement - agreement to return the principals for
     * @return collection of principals associated with the specified agreement
     * @throws WTInvalidParameterException - if the agreement reference is null
     * @throws WTException
     */
    public WTCollection getAgreementPrincipals(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementPrincipals: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        return AgreementDataModelManager.getAgreementPrincipals(agreement);
    }//end - getAgreementPrincipals()
    
    
    /**
     * Creates links between the agreement and the AgreementItem objects passed in.
     * If agreementItems is empty, nothing is changed.
     * @param agreement - agreement reference to be associated with the specified agreement items
     * @param agreementItems - Collection of agreement items to be associated to the agreement specified
     * @throws WTInvalidParameterException - if any argument is null
     * @throws WTException
     */
    public void createAgreementItemLinks(ObjectReference agreement, WTCollection agreementItems)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAgreementItemLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        if (agreementItems == null)
        {
            String message = "createAgreementItemLinks: agreementItems parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreementItems"});
        }//end - null agreementItems parameter
        // This returns before the agreement is resolved or permission is checked, so an empty
        // collection never fails on either.
        if (agreementItems.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createAgreementItemLinks: agreementItems was empty.");
            }//end - if debug
            return;
        }//end - empty collection
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // A false permission result leaves the agreement's items unchanged with no error from this
        // method.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createAgreementItemLinks(authAgreement, agreementItems);
        }//end - permission check
    }//end - createAgreementItemLinks()
    
    
    /**
     * Returns all AgreementItem objects associated with the specified agreement.
     * @param agreement - agreement to retrieve the associated agreement items for
     * @return - Collection of the agreement items associated with the agreement
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public WTCollection getAgreementItems(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementItems: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        return AgreementDataModelManager.getAgreementItems(agreement);
    }//end - getAgreementItems()
    
    
    /**
     * Creates links between the passed in agreement and the authorized object references specified.
     * If authObjectReferences is empty, nothing is changed.
     * @param agreement - agreement to link to the objects specified
     * @param authObjectReferences - references of the objects to be linked to the agreement specified
     * @throws WTInvalidParameterException - if any argument is null
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    public void createAuthorizedObjectLinks(ObjectReference agreement, WTCollection authObjectReferences)
                throws WTException, WTPropertyVetoException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAuthObjectLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        if (authObjectReferences == null)
        {
            String message = "createAuthObjectLinks: authorizedObjectReferences parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"authorizedObjectReferences"});
        }//end - null authObjectReferences parameter
        // The empty-collection return comes before resolution, so a bad agreement reference goes
        // unnoticed when there is nothing to link.
        if (authObjectReferences.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createAuthObjectLinks: authorizedObjectReferences was empty.");
            }//end - if debug
            return;
        }//end - empty collection

        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // When permission is refused here, the call returns normally and no authorized-object
        // links are created.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createAuthorizedObjectLinks(authAgreement, authObjectReferences);
        }//end - permission check
    }//end - createAuthorizedObjectLinks()

    
    /**
     * This method determines if the SecurityLabeled object is within the scope of this agreement by checking
     * whether the object resides in a container of the agreement.
     * @param agreement - agreement instance to compare securityLabeled reference against
     * @param securityLabeledRef - securityLabeled reference to check for this agreement
     * @return boolean- true if the object is in the agreement's scope, otherwise false; also false if either
     *         reference cannot be resolved.
     * @throws WTInvalidParameterException - if any parameter is null
     * @throws WTException
     */
    public boolean isInAgreementScope(ObjectReference agreement, ObjectReference securityLabeledRef)
                throws WTException
    {
        boolean isInAgreementScope = false;
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "isInAgreementScope (SecurityLabeled): agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreement"});
        }//end - null agreement parameter
        if (securityLabeledRef == null)
        {
            String message = "isInAgreementScope (SecurityLabeled): securityLabeledRef parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"securityLabeledRef"});
        }//end - null securityLabeledRef parameter
        
        // References that fail to resolve give false rather than an exception; only null
        // references throw.
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        SecurityLabeled securityLabeled = AgreementServerUtilities.getSecurityLabeledFromReference(securityLabeledRef);
        
        if ((authAgreement == null)||(securityLabeled == null))
        {
            //if either doesn't resolve, return false
            if (log.isDebugEnabled())
            {
                log.debug("isInAgreementScope (SecurityLabeled): Returning false because either the AuthorizationAgreement or the SecurityLabeled reference could not be resolved to an actual WTObject.");
            }//end - if
            return isInAgreementScope;
        }//end - if null agreement object or securityLabeled object
        
        return AgreementServerUtilities.isObjectInAgreementContainer(authAgreement, securityLabeled);
    }//end - isInAgreementScope (SecurityLabeled)
    
    
    /**
     * This method determines if the AgreementItem passed in is within the bounds of the agreement 
     * referenced in this object.
     * The method returns true if the item's scope status is IN_SCOPE, otherwise false is returned.
     * 
     * @param agreementItem - Object to check within the scope of the specified agreement.
     * @return boolean- true if the item is in scope, otherwise false.
     * @throws WTInvalidParameterException - if the agreement item parameter is null
     * @throws WTException
     */
    public boolean isInAgreementScope(AgreementItem agreementItem)
                throws WTException
    {
        // Any status other than IN_SCOPE yields false, including the proxy and series cases. A
        // null or unknown item throws from the status call.
        AgreementService.AgreementItemScopeStatus itemScopeState = getAgreementItemScopeStatus(agreementItem);
        return AgreementService.AgreementItemScopeStatus.IN_SCOPE.equals(itemScopeState);
    }//end - isInAgreementScope (AgreementItem)
    
    
    /**
     * Returns the scope status of the AgreementItem passed in against its agreement.
     * For an AgreementAuthorizedObject, the object must be in the agreement's container scope and, if a
     * series name is set, be Versioned with an unchanged series. AgreementAuthorizedProxy items are
     * never in scope.
     * 
     * @param agreementItem - AgreementItem to get the current status for against this agreement
     * @return AgreementService.AgreementItemScopeStatus - the current status for this item
     * @throws WTInvalidParameterException
     * @throws WTException
     */
    public AgreementService.AgreementItemScopeStatus getAgreementItemScopeStatus(AgreementItem agreementItem)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreementItem == null)
        {
            String message = "getAgreementItemScopeStatus (AgreementItem): agreementItem parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] {"agreementItem"});
        }//end - null agreementItem parameter

        // The status starts at IN_SCOPE and is only ever lowered by the checks below. An in-scope
        // object with no series name stays IN_SCOPE.
        AgreementService.AgreementItemScopeStatus itemScopeStatus = AgreementService.AgreementItemScopeStatus.IN_SCOPE;
        
        if (agreementItem instanceof AgreementAuthorizedObject)
        {
            AgreementAuthorizedObject authObject = (AgreementAuthorizedObject)agreementItem;
            // The container check runs first. An item outside the container gets
            // NOT_IN_SCOPE_CONTAINER even if its series would also mismatch, and the series is
            // never read in that case.
            boolean isInAgreementScope = isInAgreementScope(agreementItem.getAgreementReference(), authObject.getSecurityLabeledReference());
            if (isInAgreementScope)
            {
                //Only need to validate the series if the AgreementAuthorizedObject has a series name set
                String authObjSeriesName = authObject.getAuthObjSeriesName();
                if (authObjSeriesName != null)
                {
                    //Versioned object is needed, so only allow SecurityLabeled versioned objects to be scoped to
                    //a Versioned object series.
                    ObjectReference objRef = authObject.getSecurityLabeledReference();
                    // The referenced class is checked before the object is loaded. A non-Versioned
                    // object therefore raises AgreementException instead of failing on the cast
                    // below.
                    if (!Versioned.class.isAssignableFrom(objRef.getReferencedClass()))
                    {
                        String message = "getAgreementItemScopeStatus (AgreementItem): MultilevelSeries set, but SecurityLabeled object not Versioned; SecurityLabeled object: " + objRef;
                        log.error(message);
                        throw new AgreementException("wt.access.agreement.agreementResource", "A MultilevelSeries name is set in the AgreementAuthorizedObject, but the SecurityLabeled object associated with this AgreementAuthorizedObject is not Versioned", null);
                    }//end - if no versioned object member
                    //check the series, since item is versioned
                    Versioned vObject = (Versioned)objRef.getObject();
                    String objectSeriesName = vObject.getMaster().getSeries();
                    // authObjSeriesName is non-null here, so a null series on the object counts as
                    // a mismatch.
                    if (authObjSeriesName.equals(objectSeriesName) == false)
                    {
                        //Series changed, don't allow authorization
                        if (log.isDebugEnabled())
                        {
                            log.debug("getAgreementItemScopeStatus (AgreementItem): MultilevelSeries changed.  MultilevelSeries is: " + objectSeriesName + "; expected: " + authObjSeriesName);
                        }//end - if debug
                        itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_MULTILEVEL_SERIES;
                    }//end - if objectSeriesName doesn't match
                }//end - if authObjSeriesName isn't null
            }//end - in agreement scope
            else
            {
                itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_CONTAINER;
            }//end - else not in agreement scope
        }//end - if AgreementAuthorizedObject
        else if (agreementItem instanceof AgreementAuthorizedProxy)
        {
            // A proxy item is always reported out of scope, whatever its agreement holds.
            itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_PROXY;
        }//end - if AgreementAuthorizedProxy
        else
        {
            // Only the two known item subtypes are handled; any other AgreementItem type throws.
            String message = "getAgreementItemScopeStatus (AgreementItem): An unknown type of AgreementItem was passed in: " + agreementItem;
            log.error(message);
            throw new WTInvalidParameterException("AgreementItem: " + agreementItem + " is an unknown AgreementItem type.");
        }//end - else -if unknown item passed in
        
        return itemScopeStatus;
    }//end - getAgreementItemScopeStatus (AgreementItem)
    

    /**
     * Validates the start/end version range given for each Versioned object passed in.
     * Objects that are not Versioned, whose series cannot be resolved, or whose start and end versions
     * are equal are skipped.
     * 
     * @param inputObjects - map of object references to a list holding the start version and the end version
     * @return  WTCollection- collection of the input object references whose version ranges are invalid
     * @throws WTException
     */
    public WTCollection findInvalidVersionRanges(HashMap<ObjectReference, java.util.List<String>> inputObjects)
                throws WTException
    {
        WTCollection invalidObjects = new WTArrayList();
        // inputObjects must not be null, since isEmpty is called on it directly. An empty map
        // returns an empty, modifiable collection.
        if (inputObjects.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.debug("findInvalidVersionRanges: inputObjects parameter is empty; return empty result.");
            }//end - if debug
            return invalidObjects;
        }//end - empty input set
        
        Set entries = inputObjects.entrySet();
        //Iterate over the set of Versioned objects, and verify each one uses valid ranges
        for (Iterator<?> iterator = entries.iterator() ; iterator.hasNext() ; )
        {
            // The entry set is iterated as a raw Set, so each entry is cast back to its declared
            // types. The result follows the map's iteration order, which HashMap does not define.
            Map.Entry<ObjectReference, java.util.List<String>> entry = (Map.Entry<ObjectReference, java.util.List<String>>)iterator.next();
            
            //Get the entries key-value pair(object ref-start/end version strings)
            ObjectReference entryKey = entry.getKey();
            java.util.List<String> entryValueList = (java.util.List<String>)entry.getValue();
            
            //Validate the version range to represent the Versioned object of the entry
            ObjectReference inputObjRef = null;
            String seriesName = null;
            Class<?> baseImplementingClass = null;
            SecurityLabeled securityLabeledObject = null;
            //Get the internal object reference stored
            inputObjRef = (ObjectReference)entryKey;
            // The lookups below use this rebuilt reference, while entryKey is what gets reported.
            inputObjRef = ObjectReference.newObjectReference(inputObjRef);
            
            //Get the objects implementing class
            boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            // Access enforcement is turned off only while the input object and its labeled object
            // are loaded, so the check does not depend on whether the caller can read them. The
            // finally block restores the caller's setting on every path, including the continue
            // taken for an unsupported type.
            try
            {
                //we need the object in context to determine if it is Versioned or not.
                Persistable persistable = inputObjRef.getObject();
                // For an AgreementAuthorizedObject a stored series name takes precedence, and the
                // labeled object is loaded only when no series name is stored. The class check
                // uses the referenced class, so it needs no object load.
                if (persistable instanceof AgreementAuthorizedObject)
                {
                    AgreementAuthorizedObject authObject = (AgreementAuthorizedObject)persistable;
                    seriesName = authObject.getAuthObjSeriesName();
                    if (seriesName == null)
                    {
                        securityLabeledObject = (SecurityLabeled)authObject.getSecurityLabeledReference().getObject();
                    }//end - if no series
                    baseImplementingClass = authObject.getSecurityLabeledReference().getReferencedClass();
                }//end - if AgreementAuthorizedObject
                else if (persistable instanceof SecurityLabeled)
                {
                    baseImplementingClass = (AgreementServerUtilities.getImplementingClass((SecurityLabeled)persistable));
                    securityLabeledObject = (SecurityLabeled)persistable;
                }//end - if SecurityLabeled object is set
                else
                {
                    // Entries that are neither AgreementAuthorizedObject nor SecurityLabeled are
                    // logged and skipped. They are not added to the invalid result.
                    String message = "findInvalidVersionRanges: Object included in input collection is not a SecurityLabeled object.  ObjectIdentifier: " + inputObjRef;
                    log.error(message);
                    continue;
                }//end - else unknown object type
            }//end - try
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(wasEnabled);
            }//end - finally
            
            // Non-Versioned objects have no version range to check and are left out of the result.
            if (Versioned.class.isAssignableFrom(baseImplementingClass) == false)
            {
                //If the object is not Versioned, then don't validate
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: inputObject is not Versioned(" + inputObjRef + "); ignore and continue.");
                }//end - if debug
                continue;
            }//end - non versioned object
            
            //set the series ONLY if the baseImplementingClass is Versioned
            if (seriesName == null)
            {
                if (securityLabeledObject != null)
                {
                    seriesName = ((Versioned)securityLabeledObject).getMaster().getSeries();
                }//end - securityLabeledObject != null
                
                // When no series can be found from either source, the entry is skipped rather than
                // reported invalid.
                if (seriesName == null)
                {
                    //Do not allow this object to be added
                    if (log.isDebugEnabled())
                    {
                        log.debug("findInvalidVersionRanges: Cannot retries valid Series for validation(" + inputObjRef + "); ignore and continue.");
                    }//end - if debug
                    continue;
                }//end - can't resolve series
            }//end - if seriesName isn't set from Entry List
            
            
            // Each value list must hold at least two strings, start at index 0 and end at index 1;
            // anything after index 1 is ignored. A shorter list throws IndexOutOfBoundsException,
            // and a null start version throws on the equals call below.
            String startVersion = entryValueList.get(0);
            String endVersion = entryValueList.get(1);
            
            // Equal start and end versions are never validated, so a single-version entry such as
            // "B" to "B" is never reported invalid.
            if (startVersion.equals(endVersion))
            {
                //skip the object and continue
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: starting revision equals ending revision(" + inputObjRef + "); ignore and continue.");
                }//end - if debug
                continue;
            }//end - if same revision
          
            // Only an AgreementCollectionException marks the entry invalid; the method's return
            // value is ignored. Any other exception propagates and ends the whole call, so entries
            // not yet visited are never checked.
            try
            {
                //Attempt to validate the range
                AgreementAuthorizedObjectUtilities.isVersionRangeSet(seriesName, startVersion, endVersion, 0, 0);
            }//end - try
            catch (AgreementCollectionException ex)
            {
                //Add the object with the failing version range to the return collection
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: AgreementCollectionException - Invalid revision, add object (" + inputObjRef + ") to return collection.");
                }//end - if debug
                // The caller's original key is added, not the reference rebuilt from it, so
                // callers can match results against their own map keys.
                invalidObjects.add(entryKey);
            }//end - catch(AgreementCollectionException
        }//end - for- each object in the set
        
        return invalidObjects;
    }//end - findInvalidVersionRanges (HashMap)

    ///// Evaluates the status of a collection of agreements /////////////////////////////////////////////////////////
    @Override
    public Map<ObjectIdentifier, AgreementStatus> getAgreementStatus(WTCollection agreements)
    throws WTException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> getAgreementStatus - IN: Number of agreements: "
                      + (agreements == null ? 0 : agreements.size()));
        }

        // Make sure the required parameters are present.
        if (agreements == null) {
            log.error("getAgreementStatus: agreements parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "agreements" });
        }
        // An empty collection returns a new empty map without checking whether agreements are
        // enabled.
        if (agreements.size() == 0) {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementStatus: agreements was empty.");
            }
            return new HashMap<ObjectIdentifier, AgreementStatus>();
        }
        
        Map<ObjectIdentifier, AgreementStatus> returnMap = null;
        // If agreements are disabled, all of the agreements are INACTIVE; otherwise evaluate which agreements are
        // active and which agreements aren't.
        if (isAgreementsEnabled()) {
            // Enabled agreements are judged against the configured approved state, which may be
            // null (see configureAgreementService).
            returnMap = AgreementDataModelManager.getAgreementStatus(agreements, approvedLifecycleState);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementStatus: Agreements are disabled, so all are INACTIVE.");
            }
            returnMap = new HashMap<ObjectIdentifier, AgreementStatus>();
            // Only ObjectIdentifier keys are mapped. Other query keys are logged and left out, so
            // the map can hold fewer entries than the collection.
            for (Iterator it = agreements.queryKeyIterator(); it.hasNext();)
            {
                QueryKey qk = (QueryKey) it.next();
                if (qk instanceof ObjectIdentifier) {
                    returnMap.put((ObjectIdentifier) qk, AgreementStatus.INACTIVE);
                } else {
                    log.error("getAgreementStatus: Expected an ObjectIdentifier QueryKey and instead got: " + qk);
                }
            }
        }
        
        if (log.isTraceEnabled()) {
            StringBuilder logMessageBuilder = new StringBuilder();
            logMessageBuilder.append("getAgreementStatus: returnMap:\n");
            for (Map.Entry entry : returnMap.entrySet()) {
                logMessageBuilder.append(" **** Agreement OID:    " + (ObjectIdentifier) entry.getKey() + "\n");
                logMessageBuilder.append(" **** Agreement Status: " + (AgreementStatus) entry.getValue() + "\n");
                logMessageBuilder.append(" -----------------------------------------------\n");
            }
            log.trace(logMessageBuilder);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("<= getAgreementStatus - OUT: Number of agreements: " + 
                      (returnMap == null ? 0 : returnMap.size()));
        }
        return returnMap;
    }

    ///// getAgreementCabinet methods ////////////////////////////////////////////////////////////////////////////////
    
    protected AdminDomainRef getAgreementCabinetDomainRef(WTContainerRef containerRef)
    throws WTException
    {
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "containerRef" });
        }
        AdminDomainRef agreementCabinetDomainRef = null;

        String domainPath = getAgreementCabinetDomainPath();
        log.debug(" getAgreementCabinetDomainRef domainPath: " + domainPath);
        // The domain lookup runs with enforcement off, so the result does not depend on the
        // session user's rights. The finally block restores the caller's setting.
        boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // For the default path the container's own default domain is used directly. Any other
            // path is looked up within the container, and the result is null if no domain is
            // found.
            if (DEFAULT_DOMAIN_PATH.equals(domainPath))
            {
                agreementCabinetDomainRef = containerRef.getReferencedContainer().getDefaultDomainReference();
            }
            else
            {
                AdministrativeDomain cabinetDomain = AdministrativeDomainHelper.manager.getDomain(domainPath,
                                                                                                  containerRef);
                log.debug(" getAgreementCabinetDomainRef cabinetDomain: " + cabinetDomain);
                if (cabinetDomain != null) {
                    agreementCabinetDomainRef = AdminDomainRef.newAdminDomainRef(cabinetDomain);
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        log.debug(" getAgreementCabinetDomainRef agreementCabinetDomainRef: " + agreementCabinetDomainRef);
        return agreementCabinetDomainRef;
    }

    /**
     * Returns the name of the domain where the cabinet that stores the agreements
     * will be created. This property is set in the configuration file.
     * 
     * @return The name of the domain where the cabinet that stores the agreements
     * will be created.
     */
    protected String getAgreementCabinetDomainPath() {
        return agreementCabinetDomainPath;
    }
    
    /**
     * Returns the name of the cabinet where authorization agreements will be
     * created.
     * 
     * @return The name of the cabinet where authorization agreements will be
     * created.
     */
    @Override
    public String getAgreementCabinetName() {
        // The same fixed name is used to look up the cabinet and as the default name when creating
        // one. If it changes, getOrCreateAuthorizationAgreementCabinet will no longer find
        // cabinets stored under the old name and will create another.
        return "Agreements";
    }

    @Override
    public Cabinet createAuthorizationAgreementCabinet(WTContainerRef containerRef)
    throws WTException
    {
        // The casts pick the three-argument overload. Null name and domain mean the fixed cabinet
        // name and the configured domain.
        return createAuthorizationAgreementCabinet(containerRef, (String) null, (AdminDomainRef) null);
    }
    
    @Override
    public Cabinet createAuthorizationAgreementCabinet(WTContainerRef containerRef,
                                                       String cabinetName, AdminDomainRef domainRef)
    throws WTException
    {
        log.debug("createAuthorizationAgreementCabinet - containerRef: " + containerRef);
            // Make sure the required parameters are present.
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "containerRef" });
        }
        Cabinet agreementCabinet = null;
        
        String agreementCabinetName = cabinetName;
        if (agreementCabinetName == null) agreementCabinetName = getAgreementCabinetName();

        // An explicit domainRef is used as given. Only a null one is derived from the configured
        // path, and an AgreementException is thrown if that path names no domain in the container.
        if (domainRef == null)
        {
            domainRef = getAgreementCabinetDomainRef(containerRef);
            if (domainRef == null)
            {
                Object[] params = new Object[] { getAgreementCabinetDomainPath(), containerRef.getName() };
                throw new AgreementException("wt.access.agreement.agreementResource", "ADMIN_DOMAIN_DOES_NOT_EXIST",
                                             params);
            }
        }
        
        // The folder service creates the cabinet with enforcement off. This method does not check
        // whether a cabinet with that name already exists.
        boolean originalEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Create the cabinet through the folder service.
            log.debug("Call Folder service to create cabinet: " + agreementCabinetName + "; for container: " + containerRef + " and domain: " + domainRef);
            agreementCabinet = FolderHelper.service.createCabinet(agreementCabinetName, domainRef,
                                                                  AGREEMENT_CABINET_DESCRIPTION, containerRef);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(originalEnforce);
        }
        return agreementCabinet;
    }
    
    @Override
    public CabinetReference getAuthorizationAgreementCabinetReference(WTContainerRef containerRef)
    throws WTException
    {
        log.debug("getAuthorizationAgreementCabinetReference - containerRef: " + containerRef);
        // Make sure the required parameters are present.
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "containerRef" });
        }
        Cabinet agreementCabinet = null;
        String agreementCabinetName = getAgreementCabinetName();
        try
        {
            WTList pcList = new WTArrayList(1);
            pcList.add(containerRef);
            
            List<String> cabinetNames = new ArrayList<String>(1);
            cabinetNames.add(agreementCabinetName);
            
            log.debug("Call Folder service to get cabinet: " + agreementCabinetName + "; for container: " + containerRef);
            // One container and one name are passed, so index 0 holds the only possible match.
            agreementCabinet = (Cabinet) FolderHelper.service.getCabinetsByName(pcList, cabinetNames)
                                                             .getPersistable(0);
            log.debug("agreementCabinet: " + agreementCabinet);
        }
        catch (FolderNotFoundException ex)
        {
            // Cabinet doesn't exist; return null below.
            if (log.isDebugEnabled()) {
                // A missing cabinet is not an error here. The method returns null, which
                // getOrCreateAuthorizationAgreementCabinet uses as the signal to create one.
                log.debug("getAuthorizationAgreementCabinetReferenceCabinet - Cabinet: " + agreementCabinetName + 
                          "; not found for containerRef: " + containerRef);
            }
        }
        return agreementCabinet != null ? CabinetReference.newCabinetReference(agreementCabinet) : null;
    }
    
    @Override
    public boolean hasAgreementCabinetAccess(WTContainerRef inContainerRef, AccessPermission accessPermission)
    throws WTException {
        
        // Input parameters.
        if (log.isDebugEnabled()) {
            log.debug("hasAgreementCabinetAccess - containerRef: " + inContainerRef + "permission: " + accessPermission);
        }
        if (inContainerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "containerRef" });
        }
        if (accessPermission == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "permission" });
        }
        boolean hasAccess = false;
        
        // Determine the domain of the agreement cabinet on the context.
        AdminDomainRef agreementCabinetDomainRef = getAgreementCabinetDomainRef(inContainerRef);
        if (agreementCabinetDomainRef == null) {
            Object[] params = new Object[] { getAgreementCabinetDomainPath(), inContainerRef.getName() };
            throw new AgreementException("wt.access.agreement.agreementResource", "ADMIN_DOMAIN_DOES_NOT_EXIST",
                                         params);
        }
        // Access is checked for the session principal against the Cabinet type in the agreement
        // cabinet's domain, not against a particular cabinet object. The result therefore holds
        // even before the cabinet exists.
        WTPrincipal user = SessionHelper.getPrincipal();
        hasAccess = 
            AccessControlHelper.manager.hasAccess(user, Cabinet.class.getName(),  
                                                  agreementCabinetDomainRef, null, accessPermission);
        return hasAccess;
    }
    
    @Override
    public CabinetReference getOrCreateAuthorizationAgreementCabinet(WTContainerRef containerRef)
    throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("getOrCreateAuthorizationAgreementCabinet - containerRef: " + containerRef);
        }
         // Make sure the required parameters are present.
         if (containerRef == null) {
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                 new Object[] { "containerRef" });
         }
         // The lookup is by the fixed cabinet name only, and a cabinet is created only when that
         // lookup returns null.
         CabinetReference agreementCabinetRef = getAuthorizationAgreementCabinetReference(containerRef);

         if (agreementCabinetRef == null)
         {
             if (log.isDebugEnabled()) {
                 log.debug("getOrCreateAuthorizationAgreementCabinet: A cabinet was not found, so a new one is being created.");
             }
             // There is no cabinet; create one.
             Cabinet agreementCabinet = createAuthorizationAgreementCabinet(containerRef);
             agreementCabinetRef = CabinetReference.newCabinetReference(agreementCabinet);
         }
         if (log.isDebugEnabled()) {
             log.debug("getOrCreateAuthorizationAgreementCabinet: Returning cabinet: " + agreementCabinetRef);
         }
         return agreementCabinetRef;
    }
    
    ///// hasAuthorization method to determine whether a principal has access to a labeled object on the context /////
    @Override
    public HasAuthorizationResult hasAuthorization(AdditionalEvaluationParameters agreementEvaluationParameters,
                                                   SecurityLabeled labeledObject, WTPrincipal principal)
    throws WTException
    {
        // If no agreement parameters are present or if the list is empty, throw an exception.
        if (agreementEvaluationParameters == null || agreementEvaluationParameters.isEmpty())
        {
            log.error("hasAuthorization: agreementEvaluationParameters parameter is null or empty");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER,
                                                  new Object[] { "agreementEvaluationParameters" });
        }

        // Make sure the required parameters are present.
        if (labeledObject == null) {
            log.error("hasAuthorization: labeledObject parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "labeledObject" });
        }
        if (principal == null) {
            log.error("hasAuthorization: principal parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "principal" });
        }

        // Run the agreement work with access enforcement turned off.
        boolean originalEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        // Access enforcement stays off for the bypass tests, the MarkUp and DerivedImage lookups
        // and the evaluator. The finally block restores the caller's setting on every return path,
        // including the early null return and the fallback result.
        try
        {
            // A MarkUp or DerivedImage that is being created within this transaction is not checked.
            if (AgreementAuthorizedObjectUtilities.isNewMarkUp(labeledObject) ||
                AgreementAuthorizedObjectUtilities.isNewDerivedImage(labeledObject))
            {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: Agreement checking has been bypassed because the " +
                              "SecurityLabeled object is a MarkUp or DerivedImage that is being " +
                              "created within this transaction.  Returning null.");
                }
                // A null result means no agreement check was made. Callers must treat null as "not
                // evaluated", not as a denial.
                return null;
            }
            Class implementingClass = AgreementServerUtilities.getImplementingClass(labeledObject);
            // If a MarkUp was passed in, find the associated SecurityLabeled object and use that one
            // in the checking.
            if (MarkUp.class.isAssignableFrom(implementingClass)) {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: A MarkUp was passed in; find the SecurityLabeled object\n" +
                              "associated with it.  MarkUp: " + labeledObject);
                }
                labeledObject =
                    AgreementAuthorizedObjectUtilities.getSecurityLabeledObjectForMarkUp(labeledObject);
                // Recomputed so the DerivedImage test below sees the object the MarkUp resolved
                // to. A MarkUp whose associated object is a DerivedImage is therefore resolved a
                // second time.
                implementingClass = AgreementServerUtilities.getImplementingClass(labeledObject);
            }
            // Same as above but for DerivedImage.
            if (DerivedImage.class.isAssignableFrom(implementingClass)) {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: A DerivedImage was passed in; find the SecurityLabeled object\n" +
                              "associated with it.  DerivedImage: " + labeledObject);
                }
                labeledObject = 
                    AgreementAuthorizedObjectUtilities.getSecurityLabeledObjectForDerivedImage(labeledObject);
            }
            // If the labeledObject is null, the lookup of the associated object failed.  Return the
            // security label for the first agreement in the passed-in set of agreement parameters.
            if (labeledObject == null)
            {
                log.error("hasAuthorization: The SecurityLabeled object associated with the " +
                          "DerivedImage or MarkUp cannot be found.");
                // Return the first agreement and security labels in the set.
                TypeIdentifier typeId = (TypeIdentifier) agreementEvaluationParameters.getAgreementTypes().iterator().next();
                Map<String, String> secLabels = agreementEvaluationParameters.getSecurityLabelsAndValues(typeId);
                Map.Entry<String, String> firstEntry = secLabels.entrySet().iterator().next();
                return new AgreementServiceSvr.HasAuthorizationResult(typeId, firstEntry.getKey(), 
                                                                      firstEntry.getValue());
            }
            
            // Evaluate the agreements that apply to the object for the principal.
            HasAuthorizationResult result = 
                new DefaultAgreementAuthorizationEvaluator(agreementEvaluationParameters, labeledObject, principal)
                                                          .hasAuthorizingAgreement();
            return result;
            
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(originalEnforce);
        }
    }

    ///// Default implementation stuff ///////////////////////////////////////////////////////////////////////////////
    /**
     * Creates a new StandardAgreementService.
     * 
     * @throws WTException
     * @return The new StandardAgreementService
     */
    public static StandardAgreementService newStandardAgreementService() throws WTException
    {
        // The instance is usable only after initialize; the constructor alone does not set it up.
        final StandardAgreementService instance = new StandardAgreementService();
        instance.initialize();
        return instance;
    }
    
    /**
     * Sets the Administrator, configures the service from the Security Labels configuration
     * file, creates the agreement cache, starts the agreement schedule queue and registers
     * the event listeners.
     * 
     * @throws wt.services.ManagerException
     */
    @Override
    protected void performStartupProcess ()
      throws ManagerException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> performStartupProcess - IN");
        }
        // A fresh context is created so that setAdministrator does not change the caller's
        // identity. The finally block puts the original context back whether startup succeeds,
        // returns early or fails.
        final SessionContext originalContext = SessionContext.newContext();
        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (UserNotFoundException unf) {
                log.error("Agreement Service: failed to set Administrator (ok if installation)");
                // Startup returns early here without configuring the service, creating the cache,
                // starting the queue or registering listeners. The feature status then keeps its
                // initial DISABLED value and agreementCache stays null.
                return;
            }
            
            // Configuration must come before the cache is created, because the cache's instantiate
            // flag is read from the feature status that configuration sets.
            configureAgreementService();

            // The agreement cache is instantiated only if agreements are enabled.
            boolean agreementsEnabled = isAgreementsEnabled();
            if (log.isDebugEnabled()) {
                log.debug("performStartupProcess: Starting the agreement cache: instantiate = " + agreementsEnabled);
            }
            agreementCache = AgreementServiceCache.newAgreementCache(agreementsEnabled);
            
            // Start the queue-based scheduler.
            startAgreementScheduleQueue();

            // Register event listeners to track persistent updates to the data model.
            registerEventListeners();
        }
        catch (Exception e1) {
                // Any failure in configuration, cache creation, the queue or the listeners is
                // wrapped, so the manager fails to start rather than running half-configured.
                throw new ManagerException(this, e1, "Couldn't initialize Agreement Service.");
            }
            finally
            {
                // Reset session identity to original value
                SessionContext.setContext(originalContext);
            }

            
            if (log.isDebugEnabled()) {
            log.debug("<= performStartupProcess - OUT");
        }
    }

    /**
     * Configures this service based on the settings in the Security Labels configuration
     * file.
     * 
     * @throws WTException 
     */
    private void configureAgreementService()
    throws WTException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> configureAgreementService - IN");
        }
        
        // All four fields are reset first so that a later run of this method leaves no values from
        // an earlier enabled configuration. viableHierarchy becomes true only in the fully enabled
        // branch.
        boolean viableHierarchy = false;
        agreementFeatureStatus = AgreementFeatureStatus.DISABLED;
        approvedLifecycleState = null;
        agreementCabinetDomainPath = "";
        agreementManagersGroupRef = null;
        if (SecurityLabelsHelper.isSecurityLabelFeatureEnabled())
        {
            SecurityLabelsConfiguration configuration =
                SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
            AgreementConfiguration agreementConfiguration = configuration.getAgreementConfiguration();

            // The Agreements are enabled if the configuration isn't null AND the 'enabled' 
            // attribute of the configuration is true.
            if (agreementConfiguration == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug("configureAgreementService: Agreements are disabled because the " +
                              "AgreementConfiguration\nsection is missing from the Security Labels configuration file.");
                }
            }
            else
            {
                // If the section exists, but is disabled (i.e., the value of the enabled attribute is
                // false, disable agreements.
                if (agreementConfiguration.isEnabled() == false)
                {
                    if (log.isDebugEnabled()) {
                        log.debug("configureAgreementService: Agreements are disabled because the " +
                                  "AgreementConfiguration\nsection is not enabled in the Security " +
                                  "Labels configuration file.");
                    }
                }
                else
                {
                    // See if at least one security label value has at least one agreement type mapped to it.
                    boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
                    boolean noAgreementTypesConfigured = false;
                    try
                    {
                        // The valid agreement types are read with enforcement off, so the result
                        // does not depend on what the session user may see. Agreements are enabled
                        // only if at least one security label value maps to at least one agreement
                        // type.
                        noAgreementTypesConfigured = configuration.getValidAgreementTypes().isEmpty();
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(enforce);
                    }

                    if (noAgreementTypesConfigured)
                    {
                        log.error("configureAgreementService: Agreements are disabled because no agreement types are " +
                        "associated with any security label values.");
                    }
                    else
                    {
                        viableHierarchy = true;
                        agreementFeatureStatus = AgreementFeatureStatus.ENABLED;
                        // A null lifecycle state or manager group does not disable agreements;
                        // both are only reported below. With a null state, every agreement is
                        // evaluated against a null approved state.
                        approvedLifecycleState = agreementConfiguration.getAgreementLifecycleState();
                        agreementManagersGroupRef = agreementConfiguration.getAgreementManagersGroup();
                        agreementCabinetDomainPath =  agreementConfiguration.getAgreementCabinetDomain();
                        // If the agreement cabinet domain path is null, set it to the default domain.
                        if (agreementCabinetDomainPath == null)
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("configureAgreementService: The agreement cabinet domain path " +
                                    "was not set in the configuration file.\n      The default domain path " +
                                    "will be used: " + DEFAULT_DOMAIN_PATH);
                            }
                            agreementCabinetDomainPath = DEFAULT_DOMAIN_PATH;
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("configureAgreementService: " +
                                "Agreements are enabled:\n" +
                                "      approvedLifecycleState     = " + approvedLifecycleState + "\n" + 
                                "      agreementManagersGroupRef  = " + agreementManagersGroupRef + "\n" + 
                                "      agreementCabinetDomainPath = " + agreementCabinetDomainPath);
                        }
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("configureAgreementService: Agreements are disabled because the " +
                          "security labels feature is disabled.");
            }
        }

        if (viableHierarchy)
        {
            // Report required values that aren't set (the agreement cabinet domain path
            // has the default domain as its fallback).
            if (approvedLifecycleState == null)
            {
                log.error("configureAgreementService: The approved lifecycle state was not set properly in the\n" +
                          "      Security Labels configuration file.  This has the effect of making all agreements\n" +
                          "      in the system look as if they're not approved, and therefore no agreements will\n" +
                          "      be evaluated during access checks.");
            }
            if (agreementManagersGroupRef == null)
            {
                log.error("configureAgreementService: The group defining the agreement managers was not set properly " +
                          "in the\n      Security Labels configuration file.  This has the effect disabling the " +
                          "agreements UI and\n      prevents write access to agreements for all users, including " +
                          "administrators.  Existing\n      agreements will still be evaluated during access checks.");
            }
        }
        else
        {
            // Determine if persisted agreements exist on this system.
            if (agreementsExist())
            {
                agreementFeatureStatus = AgreementFeatureStatus.DISABLED_PERSISTED_AGREEMENTS_EXIST;
            }
            else
            {
                agreementFeatureStatus = AgreementFeatureStatus.DISABLED;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("<= configureAgreementService - OUT");
        }
    }

    ///// Determines whether persisted instances of agreements exist on this server. /////////////////////////////
    private boolean agreementsExist()
    throws WTException
    {
        return AgreementDataModelManager.agreementsExist();
    }
    
    ///// Indicates whether the passed-in agreement has an approved lifecycle state. /////////////////////////////
    @Override
    public boolean isInApprovedState(ObjectReference agreement) throws WTException
    {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("isInApprovedState: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "agreement" });
        }
        boolean result = false;
        // If agreements are not enabled, they are NOT in an approved state.
        if (isAgreementsEnabled())
        {
            result = AgreementServerUtilities.isInApprovedState(agreement, approvedLifecycleState);
        }

        return result;
    }

    public boolean isInApprovedState(AuthorizationAgreement agreement) throws WTException
    {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("isInApprovedState: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "agreement" });
        }
        boolean result = false;
        // If agreements are not enabled, they are NOT in an approved state.
        if (isAgreementsEnabled())
        {
            result = AgreementServerUtilities.isInApprovedState(agreement, approvedLifecycleState);
        }

        return result;
    }

    /**
     * Indicates whether the Security Labels and Agreements
     * feature is enabled for this system.
     * 
     * @return Whether the feature is enabled for this system.
     */
    @Override
    public boolean isAgreementsEnabled()
    {
        // DISABLED_PERSISTED_AGREEMENTS_EXIST counts as disabled here.
        return (agreementFeatureStatus == AgreementFeatureStatus.ENABLED);
    }

    ///// Determines whether the specified agreement requires CREATE or MODIFY access. ///////////////////////////
    private AccessPermission requiresCreateOrModify(AuthorizationAgreement agreement) throws WTException
        {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("requiresCreateOrModify: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, 
                                                  new Object[] { "agreement" });
        }
            if (log.isDebugEnabled()) {
            log.debug("requiresCreateOrModify: Checking agreement " + agreement);
            }

        boolean isCreate = false;
        
        // Check if the agreement is persisted; if it isn't persisted, user needs CREATE
        PersistInfo pInfo = agreement.getPersistInfo();
        // An agreement with no PersistInfo or no identifier has never been stored, so it needs
        // CREATE.
        ObjectIdentifier agreementOid = (pInfo == null) ? null : pInfo.getObjectIdentifier();

        // An agreement persisted only within this transaction also needs CREATE.
        isCreate = (agreementOid == null) ? true : PersistenceServerHelper.isPersistedInTransaction(agreementOid);
        
        if (log.isDebugEnabled())
        {
            log.debug("requiresCreateOrModify: Agreement (" + agreement + ") " +
                      "persisted in this transaction: " + isCreate);
        }


        return isCreate ? AccessPermission.CREATE : AccessPermission.MODIFY;
    }

    /**
     * Checks write access on an agreement.
     * Only CREATE and MODIFY are accepted as the required permission. When access is enforced,
     * a principal that is not an agreement manager is rejected; otherwise the check is
     * delegated to the access control service.
     *
     * @return <code>boolean</code> - true if the user can perform the permission, false otherwise.
     */
    private boolean checkAgreementWriteAccess( AuthorizationAgreement agreement, AccessPermission permissionRequired, WTPrincipal granteePrincipal )
            throws WTException
    {
        if( agreement == null )
        {
            log.error("checkAgreementWriteAccess: agreement parameter is null");
            throw new WTInvalidParameterException( null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[]{"agreement"});
        }

        if( permissionRequired == null )
        {
            log.error("checkAgreementWriteAccess: permissionRequired parameter is null");
            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[]{"permissionRequired"});
        }

        if( granteePrincipal == null  )
        {
            log.error("checkAgreementWriteAccess: principal parameter is null");
            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[]{"principal"});
        }

        // Any other permission, such as READ, is rejected as an invalid parameter rather than
        // answered with false.
        if ( !permissionRequired.equals( AccessPermission.CREATE )
                && !permissionRequired.equals( AccessPermission.MODIFY ) )
        {
            log.error("checkAgreementWriteAccess: permissionRequired parameter must be "
                + "AccessPermission.CREATE or AccessPermission.MODIFY.");

            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", adminResource.INVALID_PARAMETER,
                new Object[]
                {   "permissionRequired",
                    permissionRequired.getDisplay()}
                );
        }

        if (log.isDebugEnabled())
        {
            log.debug("checkAgreementWriteAccess: Checking write access for agreement ("
                + agreement + "); permissionRequired = " + permissionRequired.getDisplay()
                + "; principal = " + granteePrincipal);
        }

        // agreement manager restriction only applies while access is enforced
        if ( SessionServerHelper.manager.isAccessEnforced()
                && !isAgreementManager(granteePrincipal) )
        {
            if (log.isDebugEnabled())
            {
                log.debug("checkAgreementWriteAccess: The principal (" + granteePrincipal +
                        ") is not an agreement manager.");
            }
            // This call always throws, so the delegation below runs only for agreement managers or
            // when access is not enforced.
            this.throwNotAuthorizedException( granteePrincipal, agreement, permissionRequired );
        }

        // Delegate to the access control service
        if (log.isDebugEnabled())
        {
            log.debug("checkAgreementWriteAccess: Delegating to the access control service to "
                + "check the permission (" + permissionRequired.getDisplay() + ") on agreement ("
                + agreement + ").");
        }
        // Even for an agreement manager the result can be false when the access control policy
        // denies the permission.
        return AccessControlHelper.manager.checkAccess( agreement, permissionRequired );
    }

    /**
     * This method is for determining if a principal is a member of the agreement managers group.
     *
     * @return <code>boolean</code> - true if the principal is a member of the agreement managers group; false otherwise.
     */
    @Override
    public boolean isAgreementManager( WTPrincipalReference principalRef )
            throws WTException
    {
        if( principalRef == null  )
        {
            log.error("isAgreementManager: principal parameter is null");
            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", adminResource.NULL_PARAMETER,
                new Object[]
                {
                    "principal"
                });
        }

        return isAgreementManager( principalRef.getPrincipal() );
    }

    /**
     * This method is for determining if a principal is a member of the agreement managers group.
     *
     * @return <code>boolean</code> - true if the principal is a member of the agreement managers group; false otherwise.
     */
	public boolean isAgreementManager( WTPrincipal principal )
            throws WTException
	{
		boolean isManager = false;

		if( principal == null  )
		{
			log.error("isAgreementManager: principal parameter is null");
			throw new WTInvalidParameterException( null,
				"wt.admin.adminResource", adminResource.NULL_PARAMETER,
				new Object[]
				{
					"principal"
				});
		}

		// With no agreement managers group set, nobody is an agreement manager. Every write
		// checked while access is enforced, and every agreement modification, is then rejected.
		if( agreementManagersGroupRef != null )
		{
			isManager = OrganizationServicesHelper.manager.isMember( agreementManagersGroupRef, principal );
		}

		return isManager;
	}

	@Override
	/**
	 * Register vetoable event branches.
	 */
	public void registerEvents( ManagerService servicer )
	{

		// These event names must match the names passed to dispatchVetoableMultiObjectEvent by the
		// expiration processing.
		servicer.addEventBranch( AgreementServiceEvent.generateEventKey( "AGREEMENT_EXPIRED" ),
                                 AgreementServiceEvent.class.getName(),
                                 "AGREEMENT_EXPIRED");

		servicer.addEventBranch( AgreementServiceEvent.generateEventKey( "AGREEMENT_PENDING_EXPIRATION" ),
                                 AgreementServiceEvent.class.getName(),
                                 "AGREEMENT_PENDING_EXPIRATION");
	}

	/**
	 * This method registers the event listeners that apply to the current
	 * agreement feature status.
	 */
    private void registerEventListeners()
    {
    	// With persisted agreements but the feature disabled, only the delete, modify and domain
    	// change listeners are registered, so existing agreements stay guarded. Creation,
    	// iteration, check-in, state, folder and copy events are handled only when ENABLED.
    	// DISABLED registers nothing at all.
    	if (    ( agreementFeatureStatus == AgreementFeatureStatus.ENABLED ) ||
                ( agreementFeatureStatus == AgreementFeatureStatus.DISABLED_PERSISTED_AGREEMENTS_EXIST )
           )
    	{
    		// PRE_REMOVE / REMOVE
    		DeleteEventListener deleteEventListener = new DeleteEventListener(CLASSNAME);
    		getManagerService().addEventListener(deleteEventListener, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
    		getManagerService().addEventListener(deleteEventListener, PersistenceManagerEvent.generateEventKey("REMOVE"));

            // PRE_MODIFY - throw an exception if the user is not an agreement manager
            ModifyEventListener modifyEventListener = new ModifyEventListener(CLASSNAME);
            getManagerService().addEventListener(modifyEventListener, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

    		// POST_CHANGE_DOMAIN - change the agreement authorized proxies to the new domain
            AdminDomainChangeEventListener adminDomainChangeEventListener =
                new AdminDomainChangeEventListener( CLASSNAME );
            getManagerService().addEventListener(adminDomainChangeEventListener,
                AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
    	}

    	if ( agreementFeatureStatus == AgreementFeatureStatus.ENABLED )
    	{
    		// PRE_INSERT / POST_STORE
    		AddEventListener addEventListener = new AddEventListener(CLASSNAME);
    		getManagerService().addEventListener(addEventListener, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
    		getManagerService().addEventListener(addEventListener, PersistenceManagerEvent.generateEventKey("POST_STORE"));

    		// NEW_ITERATION - copy agreement data forward to the new iteration
    		IterationEventListener iterationEventListener = new IterationEventListener(CLASSNAME);
    		getManagerService().addEventListener(iterationEventListener, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

    		// POST_CHECKIN
            CheckinEventListener checkinEventListener =
                new CheckinEventListener(CLASSNAME);
            getManagerService().addEventListener(checkinEventListener,
                    WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));

    		// STATE_CHANGE
            StateChangeEventListener stateChangeEventListener =
                new StateChangeEventListener(CLASSNAME);
            getManagerService().addEventListener(stateChangeEventListener,
                    LifeCycleServiceEvent.generateEventKey("STATE_CHANGE"));

    		// POST_CHANGE_FOLDER
            FolderChangeEventListener folderChangeEventListener = new FolderChangeEventListener(CLASSNAME);
            getManagerService().addEventListener(folderChangeEventListener, FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER"));

            // POST_COPY
            CopyEventListener copyEventListener = new CopyEventListener(CLASSNAME);
            getManagerService().addEventListener(copyEventListener, EnterpriseServiceEvent.generateEventKey("POST_COPY"));
    	}
    }

    // Simple utility method
    private Class<?> getChangeItemClass(Object evalObject) {
        Class<?> clazz = null;
        if (evalObject instanceof ChangeItem) {
            clazz = evalObject.getClass();
        } else {
            // Now we know the evalObject is either not a ChangeItem (common case) or it is of an undetermined type
            if (evalObject instanceof AccessControlSurrogate) {
                Class<?> workerClass;
                final String typeName = TypedUtility.getClassname(TypeIdentifierUtility.getTypeIdentifier(evalObject));
                try {
                    workerClass = typeName != null ? Class.forName(typeName) : null;
                    clazz = workerClass != null && ChangeItem.class.isAssignableFrom(workerClass) ? workerClass : null;
                } catch (ClassNotFoundException e) {
                    // The failure is only logged, and null is returned as for a non-change
                    // object.
                    log.error("Unable to retrieve change item class.", e);
                }
            }
        }
        return clazz;
    }

    private void dispatchVetoableMultiObjectEvent( String eventName, WTList eventTarget ) throws WTException
    {
    	AgreementServiceEvent be = new AgreementServiceEvent(eventName, eventTarget);
    	getManagerService().dispatchVetoableMultiObjectEvent(be, be.getEventKey() );
    }

    private void startAgreementScheduleQueue() throws WTException
    {
        // The queue is looked up or created only when agreements are enabled; otherwise the field
        // stays null.
        if ( isAgreementsEnabled() )
        {
            agreementScheduleQueue = (ScheduleQueue)QueueHelper.manager
                    .getQueue( "AgreementScheduleQueue", ScheduleQueue.class );

            // create the queue if it does not exist yet
            if ( agreementScheduleQueue == null )
            {
                try
                {
                    agreementScheduleQueue = QueueHelper.manager.createScheduleQueue( "AgreementScheduleQueue");
                }
                catch (ObjectIsStaleException loe)
                {
                    agreementScheduleQueue = (ScheduleQueue)QueueHelper.manager
                            .getQueue( "AgreementScheduleQueue", ScheduleQueue.class );
                }
                catch (UniquenessException loe)
                {
                    agreementScheduleQueue = (ScheduleQueue)QueueHelper.manager
                            .getQueue( "AgreementScheduleQueue", ScheduleQueue.class );
                }
            }
        }
    }

    /**
     * Queues each agreement's end date (EXPIRED) or pending expire time (PENDING_EXPIRATION). Null
     * or empty input does nothing, and agreements without a time of that kind are skipped.
     */
    protected void queueAgreementExpiration( WTCollection agreements, AgreementScheduleQueueEntryType entryType )
            throws WTException
    {
        if ( agreements == null || agreements.isEmpty() )
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( "=> queueAgreementExpiration - agreements: agreements NULL or empty; return" );
            }
            return;
        }

        if ( log.isDebugEnabled() )
        {
            log.debug( "=> queueAgreementExpiration - agreements: " + agreements + "; entryType: " + entryType );
        }

    	Class[] parameterTypes = new Class[] { ObjectIdentifier.class };

    	// These two lists are parallel: the oid at index i is scheduled at the time at index i.
    	ArrayList agreementOids = new ArrayList();
    	ArrayList expirationTimes = new ArrayList();

		for ( Iterator agreementIterator = agreements.persistableIterator();
			agreementIterator.hasNext(); )
		{
			AuthorizationAgreement agreement = (AuthorizationAgreement)agreementIterator.next();
   			Timestamp scheduledExpirationTime =
                    (entryType == AgreementScheduleQueueEntryType.EXPIRED ?
                            agreement.getEndDate() :
                            agreement.getPendingExpireTime());

            if (scheduledExpirationTime != null)
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug( "queueAgreementExpiration: scheduledExpirationTime: "
                        + scheduledExpirationTime );
                }

                if ( !scheduledExpirationTime.after( new Date( System.currentTimeMillis() ) ) )
  			    {
                    // A time at or before now is not put on the queue; processAgreementExpiration
                    // handles the agreement at once. A time equal to now counts as due, since
                    // after() is false for equal times.
                    processAgreementExpiration( PersistenceHelper.getObjectIdentifier(agreement) );
                }
                else
                {
                    agreementOids.add( PersistenceHelper.getObjectIdentifier(agreement) );
                    expirationTimes.add( scheduledExpirationTime );
                }
  			}
		}

	    if ( !agreementOids.isEmpty() )
		{
	        // The entry name, CLASSNAME and parameterTypes must match the public static
	        // agreementExpired and agreementPendingExpiration methods, each taking one
	        // ObjectIdentifier. Renaming either side breaks the entries already scheduled.
	        String queueEntryName = ( (entryType == AgreementScheduleQueueEntryType.EXPIRED) ?
	                "agreementExpired" :
	                "agreementPendingExpiration" );

	        // Entries are added as the administrator. The previous effective principal is restored
	        // in the finally block even when adding fails.
	        WTPrincipal adminUser = SessionHelper.manager.getAdministrator();
	        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(adminUser);
	        try
	        {
                agreementScheduleQueue.addMultiEntry( adminUser,
                        queueEntryName, CLASSNAME, parameterTypes,
						agreementOids,
	        			(Timestamp[]) expirationTimes.toArray(new Timestamp[expirationTimes.size()]));
	        }
	        finally
	        {
	            SessionContext.setEffectivePrincipal(currentPrincipal);
	        }
		}

        if ( log.isDebugEnabled() )
        {
            log.debug( "    queueAgreementExpiration - OUT" );
        }
	}

    /**
     * Wraps a single agreement so it follows the collection path; a null agreement does nothing.
     */
    protected void queueAgreementExpiration( AuthorizationAgreement agreement, AgreementScheduleQueueEntryType entryType )
            throws WTException
    {
        if ( agreement == null )
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( "=> queueAgreementExpiration - agreement: agreement NULL; return" );
            }
            return;
        }

    	if ( log.isDebugEnabled() )
    	{
    		log.debug( "=> queueAgreementExpiration - agreement: " + agreement + "; entryType: " + entryType );
    	}

    	WTCollection agreementCollection = new WTArrayList();

        agreementCollection.add( agreement );

        queueAgreementExpiration( agreementCollection, entryType );

    	if ( log.isDebugEnabled() )
    	{
    		log.debug( "   queueAgreementExpiration - OUT" );
    	}
    }

	/**
	 * Called by the schedule queue for an "agreementExpired" entry. Being static, it reaches the
	 * service through AgreementServerHelper.service.
	 */
	public static void agreementExpired( ObjectIdentifier agreementOid )
		throws WTException
	{
        AgreementServerHelper.service.processAgreementExpiration( agreementOid );
	}

	/**
	 * Called by the schedule queue for an "agreementPendingExpiration" entry.
	 */
	public static void agreementPendingExpiration( ObjectIdentifier agreementOid )
        throws WTException
	{
        AgreementServerHelper.service.processAgreementPendingExpiration( agreementOid );
	}

    /**
     * @see wt.access.agreement.AgreementServiceSvr processAgreementExpiration(ObjectIdentifier agreementOid )
     */
    @Override
    public void processAgreementExpiration( ObjectIdentifier agreementOid )
            throws WTException
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "=> processAgreementExpiration - agreementOid: " + agreementOid );
        }

        // A queue entry without an oid raises an error instead of being skipped.
        if ( agreementOid == null )
        {
            throw( new AgreementException( "Invalid Agreement schedule queue expiration entry. agreementOid: "
                    + agreementOid ) );
        }

        try
        {
            // An agreement deleted after it was queued ends in the catch below and is logged only
            // at debug level, so the entry completes without an event. Older iterations get no
            // event either.
            AuthorizationAgreement agreement =
                (AuthorizationAgreement)PersistenceServerHelper.manager.restore(agreementOid);

            // Only fire off the expiration event if this is the latest iteration
            if (VersionControlHelper.isLatestIteration( agreement ))
            {
                // Send out notification that the agreement has expired
                WTList wtList = new WTArrayList( 1 );
                wtList.add( agreement );
                dispatchVetoableMultiObjectEvent( "AGREEMENT_EXPIRED", wtList );
            }
            else
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug( "processAgreementExpiration: Agrement is not the latest iteration,\n"
                         + "agreement = " + agreement );
                }
            }
        }
        catch (ObjectNoLongerExistsException oneee)
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( "processAgreementExpiration: Agreement " + agreementOid
                    + " no longer exists." );
            }
        }
    }

    /**
     * @see wt.access.agreement.AgreementServiceSvr processAgreementPendingExpiration(ObjectIdentifier agreementOid )
     */
    @Override
    public void processAgreementPendingExpiration( ObjectIdentifier agreementOid )
            throws WTException
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "=> processAgreementPendingExpiration - agreementOid: " + agreementOid );
        }

        if ( agreementOid == null )
        {
            throw( new AgreementException( "Invalid Agreement schedule queue pending expiration entry. agreementOid: "
                    + agreementOid ) );
        }

        try
        {
            // Deleted or non-latest agreements get neither the pending event nor a queued
            // expiration.
            AuthorizationAgreement agreement =
                (AuthorizationAgreement)PersistenceServerHelper.manager.restore(agreementOid);

            // Only fire off the pending expiration event if this is the latest iteration
            if (VersionControlHelper.isLatestIteration( agreement ))
            {
                // Send out notification that the agreement is close to expiration
                WTList wtList = new WTArrayList( 1 );
                wtList.add( agreement );

                dispatchVetoableMultiObjectEvent( "AGREEMENT_PENDING_EXPIRATION", wtList );

                // queue up the agreement for expiration.
                queueAgreementExpiration( agreement, AgreementScheduleQueueEntryType.EXPIRED );
            }
            else
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug( "processAgreementPendingExpiration: Agrement is not the latest iteration,\n"
                         + "agreement = " + agreement );
                }
            }
        }
        catch (ObjectNoLongerExistsException oneee)
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( "processAgreementPendingExpiration: Agreement " + agreementOid
                    + " no longer exists." );
            }
        }
    }

    /**
     * Emits the NOT_AUTHORIZED access event before throwing, so the denial is recorded even though
     * the caller only sees a generic NotAuthorizedException. This method never returns normally.
     */
    void throwNotAuthorizedException( WTPrincipal granteePrincipal, AuthorizationAgreement agreement, AccessPermission permissionRequired )
        throws WTException
    {
        WTMessage msg = null;
        msg = new WTMessage( "wt.access.agreement.agreementResource",
            "NOT_AUTHORIZED",
            new Object[] { granteePrincipal.getName() }
        );

        AccessControlHelper.manager.emitAccessEvent( "NOT_AUTHORIZED",
            granteePrincipal, permissionRequired, msg );

        throw new NotAuthorizedException( null,
            "wt.access.accessResource",
            accessResource.NOT_AUTHORIZED_EXCEPTION,
            (Object[]) null );
    }

    @Override
    /**
     * Determines, for each object of the input collection, the version identifier of the latest
     * revision of its master as of the given date that is in one of the given lifecycle states.
     * View manageable objects only consider the revisions of their view.
     *
     * @param authObjects - ( WTCollection ) of AgreementAuthorizedObject or SecurityLabeled objects.
     * @param dateToSearch - the date as of which the latest revisions are searched.
     * @param listOfStates - ( ArrayList ) containing the states required for the resultant iterations
     * @exception WTException - ex: getting the latest iteration object fails.
     * @exception AgreementException - if an object is of an unexpected type, not Iterated, or has no master reference
     * @exception WTInvalidParameterException - if authObjects or dateToSearch is null
     * @return result = ( Map<inputObjectOid,versionIdentifier> ); the value is "" when no matching revision is found.
     */
    public Map<ObjectIdentifier,String> getLatestRevisionInStateForDate( WTCollection authObjects,
            Timestamp dateToSearch, ArrayList<State> listOfStates )
            throws WTException,AgreementException,WTInvalidParameterException
    {
        if ( authObjects == null )
        {
            log.error("getLatestRevisionInStateForDate: authObjects "
                + "parameter is null.");

            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource",
                adminResource.NULL_PARAMETER,
                new Object[] { "authObjects" } );
        }

        if ( dateToSearch == null )
        {
            log.error("getLatestRevisionInStateForDate: dateToSearch "
                + "parameter is null.");

            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource",
                adminResource.NULL_PARAMETER,
                new Object[] { "dateToSearch" } );
        }

        // initialize all return lists and maps
        Map result = new HashMap();

        // An empty collection returns an empty map before access enforcement is touched.
        if ( authObjects.isEmpty() )
        {
            if (log.isDebugEnabled())
            {
                log.debug("getLatestRevisionInStateForDate: authObjects parameter is "
                    + "empty; return empty result.");
            }

            return result;
        }

        // This map groups the inputs by master, so the latest iterations are fetched once per
        // master. Each list element is a one-entry map from the security labeled object to the oid
        // of the input object. Example: an AgreementAuthorizedObject whose labeled object is part
        // P.2, given together with part P.3 itself, shares one master with it. That master's list
        // then holds two maps, and both input oids get their own result.
        Map<ObjectReference, List<Map<Persistable,ObjectIdentifier>>> latestRevisionInStateMasterInput = new HashMap();

        // populate masterRefs collection
        ObjectReference masterRef = null;
        ObjectIdentifier authMasterOid = null;
        Iterator iterAuthObjects = null;
        Persistable currentAuth = null;
        Persistable secLabelObj = null;

        // latest iterations per master reference as of the search date
        Map retrievedLatestVersionsMap = null;

        // Access enforcement is switched off so the master and iteration lookups also see
        // revisions the current user may not read. The previous setting is restored in the finally
        // block even when an exception escapes.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            iterAuthObjects = authObjects.persistableIterator();
            while ( iterAuthObjects.hasNext() )
            {
                // if authorized object, use associated secured labeled object
                currentAuth = (Persistable)iterAuthObjects.next();
                if ( currentAuth instanceof AgreementAuthorizedObject )
                {
                    secLabelObj = ( (AgreementAuthorizedObject)currentAuth ).getSecurityLabeledReference().getObject();
                }
                else if ( currentAuth instanceof SecurityLabeled )
                {
                    secLabelObj = currentAuth;
                }
                else
                {
                    log.error("getLatestRevisionInStateForDate: authObjects WTCollection includes "
                        + "a Persistable that is not an AgreementAuthorizedObject or a SecurityLabeled object; object: "
                        + currentAuth);

                    // An object of any other type aborts the whole call, and no partial result is
                    // returned; the same holds for the two checks below.
                    throw new AgreementException( "Expected AgreementAuthorizedObject or SecurityLabeledObject in WTCollection." );
                }

                if ( secLabelObj instanceof Iterated )
                {
                    masterRef = AgreementAuthorizedObjectUtilities.getMasterReference( (Iterated)secLabelObj );
                    if ( masterRef == null )
                    {
                        log.error("getLatestRevisionInStateForDate: Unable to retrieve "
                            + "Master Reference for Iterated object; object: " + secLabelObj );
                        throw new AgreementException( "Unable to retrieve Master Reference for object." );
                    }
                }
                else
                {
                    log.error("getLatestRevisionInStateForDate: Object to process is not Iterated; object: "
                        + secLabelObj );
                    throw new AgreementException( "Object to process is not Iterated." );
                }

                // instantiate the return value with a base blank string so it's guaranteed to hold something
                authMasterOid = PersistenceHelper.getObjectIdentifier( currentAuth );
                result.put( authMasterOid, "" );

                // Add object to list in map entry
                List<Map<Persistable,ObjectIdentifier>> objectList =
                     latestRevisionInStateMasterInput.get(masterRef);
                if (objectList == null)
                {
                    objectList = new ArrayList<Map<Persistable,ObjectIdentifier>>();
                }
                Map<Persistable,ObjectIdentifier> objectToOid = new HashMap<Persistable,ObjectIdentifier>();
                objectToOid.put( secLabelObj, authMasterOid );
                objectList.add( objectToOid );
                latestRevisionInStateMasterInput.put( masterRef, objectList );
            }

            // retrieve the latest iterations of each master as of the search date
            retrievedLatestVersionsMap = AgreementAuthorizedObjectUtilities.getLatestIterations( latestRevisionInStateMasterInput.keySet(), dateToSearch );

            // The raw map is read as master reference to versions. Input objects whose master has
            // no retrieved versions keep the "" they were seeded with.
            Set<Map.Entry<ObjectReference, List<Versioned>>> masterVersionMapEntries = retrievedLatestVersionsMap.entrySet();
            for (Map.Entry<ObjectReference, List<Versioned>> masterVersionEntry : masterVersionMapEntries)
            {
                ObjectReference masterReference = masterVersionEntry.getKey();
                List<Versioned> latestVersions = masterVersionEntry.getValue();

                // Iterate through each object and determine the appropriate iteration, restricted to
                //  the object's view if it is view manageable.
                List<Map<Persistable,ObjectIdentifier>> objectList = latestRevisionInStateMasterInput.get(masterReference);
                if (log.isDebugEnabled())
                {
                    log.debug("getLatestRevisionInStateForDate: MasterRef being processed: " + masterReference
                        + "; Revisions to analyze: " + latestVersions + "input object list: " + objectList);
                }
                for (Map<Persistable,ObjectIdentifier> objectToOid : objectList)
                {
                    Set<Map.Entry<Persistable, ObjectIdentifier>> objectToOidEntries = objectToOid.entrySet();
                    for (Map.Entry<Persistable, ObjectIdentifier> objectToOidEntry : objectToOidEntries)
                    {
                        Persistable secLabeledObject = objectToOidEntry.getKey();
                        ObjectIdentifier currentObjectOid = objectToOidEntry.getValue();
                        Versioned latestVersionInState = null;

                        // Filter on view if the object is view manageable
                        List<Versioned> filteredRevisions = null;
                        if (secLabeledObject instanceof ViewManageable)
                        {
                            // A view manageable object considers only the revisions of its own
                            // view; if none remain, its entry stays "".
                            filteredRevisions = getLatestIterationsForView( ((ViewManageable) secLabeledObject).getView(),
                                    latestVersions);
                        }
                        else
                        {
                            filteredRevisions = latestVersions;
                        }

                        // pick the latest revision that is in one of the allowed lifecycle states
                        if (filteredRevisions != null && !filteredRevisions.isEmpty())
                        {
                            latestVersionInState = getLatestInLifecycleState( filteredRevisions, dateToSearch, listOfStates );
                        }

                        // If no matching revision is found, result will contain "" for the object.
                        String iterationVersion = "";
                        if (latestVersionInState != null)
                        {
                            iterationVersion = latestVersionInState.getVersionIdentifier().getValue();
                        }

                        result.put( currentObjectOid, iterationVersion );
                    }
                }
            }
        }
        finally
        {
            // switch back to original setting
            SessionServerHelper.manager.setAccessEnforced( accessEnforced );
        }

        return result;
    }
    
    /**
     * Return the Versioned object(iterations) matching with passed view from versionsToCompare object list.
     * @param a_viewToCompare - ViewReference object.
     * @param a_versionToCompare - Iterations to compare view value.
     * @return List<Versioned> - Iterations matching with view value.
     * @throws WTException  - Standard checked exception
     */
    protected List<Versioned> getLatestIterationsForView(ViewReference a_viewToCompare,
                                                          List<Versioned> a_versionToCompare)
        throws WTException
    {
        // Only ViewManageable versions whose view equals the passed reference are kept, in input
        // order. An empty input gives an empty list, never null.
        List<Versioned> viewVersions = new ArrayList();
        for (Versioned version : a_versionToCompare)
        {
            //-----------------------------------------------------
            // Step 1. Narrow the result set to what we want to
            //         compare by view.
            //-----------------------------------------------------
            if (version instanceof ViewManageable     &&
                ( (ViewManageable) version).getView().equals(a_viewToCompare)        )
            {
                viewVersions.add(version);
            }
        }
        
        return viewVersions;
    }

    /**
     * Return the Versioned object(iterations) matching with passed LifeCycle state from versionsToCompare object list.
     * @param a_versionsToCompare - Series of one or more Versioned objects.
     * @param a_dateToSearch - Check lifecycle states of a_versionsToCompare on dateToSearch.
     * @param a_authLifecycleStates - ArrayList of allowed life cycle states.  If null, all states are considered valid.
     * @return Versioned - Iterations matching with relevant states from a_versionsToCompare list. 
               If the list does not contain a filtered result, return null.
     * @throws WTException  - Standard checked exception
     * @throws WTInvalidParameterException - invalid parameters are passed
     */
    protected Versioned getLatestInLifecycleState(List<Versioned> a_versionsToCompare,
                                                   Timestamp a_dateToSearch,
                                                   ArrayList<State> a_authLifecycleStates)
        throws WTException, WTInvalidParameterException
    {
        // Null arguments throw here, while an empty list returns null just below. Callers must
        // handle both outcomes.
        if (a_versionsToCompare == null)
        {
            log.error("getLatestInLifecycleState: versionsToCompare parameter is null.");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "versionsToCompare" });
        }
        if (a_dateToSearch == null)
        {
            log.error("getLatestInLifecycleState: dateToSearch parameter is null.");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "dateToSearch" });
        }
        //-----------------------------------------------------------
        // Step 1. If passed array is empty, found no Versioned object.
        //-----------------------------------------------------------  
        if (a_versionsToCompare.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.debug("getLatestInLifecycleState: versionsToCompare parameter is empty; return null");
            }
            return null;
        }
        //--------------------------------------------------------------------
        // Case 1 - Life cycle filter is not applied, so any state allowed.  
        //--------------------------------------------------------------------
        if (a_authLifecycleStates == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("getLatestInLifecycleState: authLifecycleStates parameter is null.  ALL states authorized.");
            }
            // With no state filter, the first entry is returned without checking its lifecycle, so
            // list order alone decides the result.
            return a_versionsToCompare.get(0);
        }
        //-----------------------------------------------------------
        // Case 2 - Some life cycle filter is applied.
        //-----------------------------------------------------------
        Versioned versionToReturn = null;
        //-----------------------------------------------------------
        // Step 1.  For these narrowed results, evaluate against
        //          lifecycle state.
        //-----------------------------------------------------------
        for (Versioned versionToCheck : a_versionsToCompare)
        {
            if (!(versionToCheck instanceof LifeCycleManaged))
            {
                if(log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: versionToCheck: " + versionToCheck + 
                        "is not LifeCycleManaged; return latest revision.");
                }
                // An entry that is not LifeCycleManaged cannot be checked against a state, so it
                // is accepted as it stands and ends the search. Entries after it are never
                // examined.
                versionToReturn = versionToCheck;
                break;
            }
            LifeCycleHistory latestLCHistory =
                AgreementAuthorizedObjectUtilities.getLifeCycleHistoryByDate((LifeCycleManaged) versionToCheck,
                                                                             a_dateToSearch);
            // An entry with no history at the search date is skipped, not rejected outright, and
            // the search moves on to the next entry. If no entry qualifies, the method returns
            // null.
            if (latestLCHistory == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: No LifeCycleHistory entry returned.  Cannot complete analysis for versionTocheck: " + versionToCheck);
                }
                continue;
            }
            //-----------------------------------------------------------
            // Step 2. If the state matches an authorized state, stop
            //         and return the current version.
            //-----------------------------------------------------------
            if (a_authLifecycleStates.contains(latestLCHistory.getState()))
            {
                versionToReturn = versionToCheck;
                break;
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: Latest LifeCycleHistory entry not in authorized life cycle state.  latestLCHistory entry evaluated: " + latestLCHistory +
                        "; Authorized life cycle states: " + a_authLifecycleStates);
                }
            }
        }
        return versionToReturn;
    }
    
    /**
     * Groups the passed AgreementAuthorizedObject links by agreement, checks MODIFY access on each
     * agreement and hands each group to the data model manager for editing.
     * 
     * @param a_agreementAuthorizedObjectLinks - Collection of AgreementAuthorizedObject link objects whose
     * linked objects arrays we want to update or set. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void editAgreementAuthorizedObjects(WTCollection a_agreementAuthorizedObjectLinks)
        throws WTException
    {
        // A null or empty collection is logged and ignored rather than thrown, so callers get no
        // signal that nothing was edited.
        if (a_agreementAuthorizedObjectLinks == null)
        {
            log.error("editAgreementAuthorizedObjects: agreementAuthorizedObjects parameter is null");
            return;
        }
        if(a_agreementAuthorizedObjectLinks.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("editAgreementAuthorizedObjects: agreementAuthorizedObjects was empty.");
            }
            return;
        }
        // Links are grouped by agreement reference so that MODIFY is checked once per distinct
        // agreement, not once per link.
        WTKeyedMap linksByAgreement = new WTKeyedHashMap();
        Iterator authObjectLinkItr = a_agreementAuthorizedObjectLinks.persistableIterator(AgreementAuthorizedObject.class, true);  
        while (authObjectLinkItr.hasNext())
        {
            AgreementAuthorizedObject referringAuthObject = (AgreementAuthorizedObject) authObjectLinkItr.next();
            ObjectReference agreementRef = referringAuthObject.getAgreementReference(); 
            WTCollection links = (WTCollection) linksByAgreement.get(agreementRef);
            
            if (links == null)
            {
                //-----------------------------------------------------------
                // Do the MODIFY check, once for each affected agreement.
                //-----------------------------------------------------------
                AuthorizationAgreement agreement = (AuthorizationAgreement) agreementRef.getObject();
                // The boolean returned by the access check is not used here. All checks run in
                // this first loop, so any exception from a check occurs before any agreement is
                // edited in the second loop.
                checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal());
                links = new WTHashSet();
                linksByAgreement.put(agreementRef, links);
            }
            links.add(referringAuthObject);
        }
        Iterator sortedLinksItr = linksByAgreement.wtKeySet().referenceIterator();
        while (sortedLinksItr.hasNext())
        {
            ObjectReference agreementRef = (ObjectReference) sortedLinksItr.next();
            // The same map is read back so each agreement's group is handed over exactly as it was
            // built in the first loop.
            WTCollection links = (WTCollection) linksByAgreement.get(agreementRef);
            // Each agreement receives all of its links in a single call.
            AgreementDataModelManager.editAgreementAuthorizedObjects(agreementRef, links);
        }
    }

    /**
     * Remove the passed agreement items, after checking MODIFY access on every agreement they belong to.
     * 
     * @param a_agreementItemReferences - Collection of AgreementItem references objects that should be 
     * removed. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removeAgreementItems(Collection<WTReference> a_agreementItemReferences)
        throws WTException
    {
        if (a_agreementItemReferences == null)
        {
            log.error("removeAgreementItems: agreementItemReferences parameter is null");
            return;
        }
        if (a_agreementItemReferences.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("removeAgreementItems: agreementItemReferences was empty.");
            }
            return;
        }
        // The set removes duplicate agreement references, so an agreement shared by several items
        // is checked only once.
        WTSet agreementRefs = new WTHashSet();
        for (WTReference agreementItemRef : a_agreementItemReferences)
        {
            AgreementItem item = (AgreementItem) agreementItemRef.getObject();
            agreementRefs.add(item.getAgreementReference());
        }
        // Every affected agreement is checked before any item is removed. Removal then happens in
        // one call covering all items.
        Iterator agreementObjItr = agreementRefs.persistableIterator();
        while(agreementObjItr.hasNext())
        {
            checkAgreementWriteAccess((AuthorizationAgreement)agreementObjItr.next(),
                                      AccessPermission.MODIFY,
                                      SessionHelper.getPrincipal());
        }
        AgreementDataModelManager.removeAgreementItems(a_agreementItemReferences);
    }
    
    /**
     * Remove the passed principal links from the referenced agreement.
     * 
     * @param a_agreementReference - Reference to the agreement whose principal links should be removed.
     * @param a_principals - Collection of principals whose links are to be removed. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removePrincipalLinks(ObjectReference a_agreementReference, WTCollection a_principals)
        throws WTException
    {
        if (a_agreementReference == null)
        {
            log.error("removePrincipalLinks: agreement parameter is null");
            return;
        }
        if (a_principals == null)
        {
            log.error("removePrincipalLinks: principals parameter is null");
            return;
        }
        if(a_principals.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("removePrincipalLinks: principals was empty.");
            }
            return;
        }
        AuthorizationAgreement agreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(a_agreementReference);
        // A reference that resolves to no agreement throws, unlike a null reference, which is only
        // logged.
        if (agreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + a_agreementReference + ") could not be found.");
        }
        
        // When the access check returns false, nothing is removed and no exception is raised, so
        // the call returns silently.
        if(checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.removePrincipalLinks(agreement, a_principals);
        }
    }
    
    /**
     * Remove the document link of the referenced agreement.
     * 
     * @param a_agreementReference - Reference to the agreement whose document link should be removed.
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removeDocumentLink(ObjectReference a_agreementReference)
        throws WTException
    {
        if (a_agreementReference == null)
        {
            log.error("removeDocumentLink: agreement parameter is null");
            return;
        }
        AuthorizationAgreement agreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(a_agreementReference);
        if (agreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + a_agreementReference + ") could not be found.");
        }
        
        // When the access check returns false, the document link stays in place and the call
        // returns normally.
        if(checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.removeDocumentLink(agreement);
        }
    }
    
    /**
     * Change the number and / or name identity attributes for a a_agreementMaster
     * 
     * @param a_agreementMaster - AuthorizationAgreementMaster for which the number / name should be updated
     * @param a_newName - String name that should replace the name for this agreement.
     * @param a_newNumber - String number that should replace the number for this agreement.
     * @return AuthorizationAgreementMaster with the number / name updated, or null if nothing was changed.
     * @throws WTException - Standard checked exception
     * @throws WTPropertyVetoException - WTPropertyVetoException exception
     * @throws UniquenessException - UniquenessException
     */
    @Override
    public AuthorizationAgreementMaster changeAuthorizationAgreementMasterIdentity(AuthorizationAgreementMaster a_agreementMaster,
                                                                                    String a_newName, String a_newNumber)
        throws WTException, WTPropertyVetoException, UniquenessException
    {
        if (a_agreementMaster == null)
        {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "agreementMaster" });
        }
        // The old values are captured before the identity object is changed, for both the
        // comparison and the debug log.
        String oldNumber = a_agreementMaster.getNumber();
        String oldName = a_agreementMaster.getName();
        AuthorizationAgreementMaster updatedMaster = null;
        try
        {
            AuthorizationAgreementMasterIdentity agrMasterIdentity = (AuthorizationAgreementMasterIdentity) a_agreementMaster.getIdentificationObject();
            if (agrMasterIdentity != null)
            {
                boolean isModified = false;
                // A null value or a value equal to the current one leaves that attribute
                // unchanged. Only a real difference marks the identity as modified.
                if (a_newNumber != null && !a_newNumber.equals(oldNumber))
                {
                    agrMasterIdentity.setNumber(a_newNumber);
                    isModified = true;
                }
                if (a_newName != null && !a_newName.equals(oldName))
                {
                    agrMasterIdentity.setName(a_newName);
                    isModified = true;
                }
                
                // changeIdentity runs only when something differs. Otherwise, or when there is no
                // identification object, the method returns null rather than the unchanged master.
                if (isModified)
                {
                    updatedMaster =  (AuthorizationAgreementMaster) IdentityHelper.service.changeIdentity(a_agreementMaster, agrMasterIdentity);
                    if (log.isDebugEnabled())
                    {
                        log.debug("agreementMaster Old Attributes: " + oldNumber + "; " + oldName);
                        log.debug("agreementMaster New Attributes: " + a_newNumber + "; " + a_newName);
                    }
                    return updatedMaster;
                }
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            log.error("Error WTPropertyVetoException: changeAuthorizationAgreementMasterIdentity", wtpve);
            throw wtpve;
        }
        catch (UniquenessException ue)
        {
            log.error("Error UniquenessException: New identity is not unique", ue);
            throw ue;
        }
        return updatedMaster;
    }
    
    /**
     * Outcomes of clearing security labels during agreement authorization evaluation.
     */
    private enum AuthorizedLabels
    {
        /**
         * All of the security labels were cleared.
         */
        ALL_CLEARED(true),
        /**
         * Some of the security labels were cleared and some were not.
         */
        SOME_CLEARED(false),
        /**
         * None of the security labels were cleared.
         */
        NONE_CLEARED(false),
        /**
         * The agreement was not active.
         */
        AGREEMENT_NOT_ACTIVE(false),
        /**
         * Nothing was authorized because of the applied filter.
         */
        NONE_AUTHORIZED_BY_FILTER(false);
        
        /**
         * Only ALL_CLEARED carries true. Partial clearing, an inactive agreement and filtered-out
         * results all count as not cleared.
         */
        private final boolean allLabelsCleared;
        
        private AuthorizedLabels(boolean a_allLabelsCleared)
        {
            allLabelsCleared = a_allLabelsCleared;
        }
        
        boolean isAllLabelsCleared()
        {
            return allLabelsCleared;
        }
    }
    
    /**
     * Evaluates agreements for one labeled object and one WTPrincipal.
     */
    private class DefaultAgreementAuthorizationEvaluator
    {
        private final AdditionalEvaluationParameters agreementEvalParameters; //Agreement related parameters for evaluation
        private final EvaluationObject evalLabeledObject; //Labeled object, possibly decorated with change information;
        private final WTPrincipal evalPrincipal; //Principal for this evaluation
        private final WTPrincipalReference evalPrincipalRef; //Principal reference
        private final AgreementsDelegateFactory relatedChangeDelegateFactory;
        private final ChangeItemResultMCCache changeItemResultMCCache = new ChangeItemResultMCCache();
        private List<EvaluationObject> evalGuardianObjectList = null; //list of guardians
        private Set<AgreementMetaDataCacheEntry> relatedChangeTypeAgreementMetaData = null; //Meta data for RC type agreement query
        private TypeIdentifier evalAgreementType = null; //Context sensitive value, this the type to check
        private Map<String, String> evalSecurityLabelsToClear = null; //Context sensitive security label to check
        private List<TypeIdentifier> evalAgreementTypesToQuery = null; //Context sensitive cache, types to check for standard query
        private List<TypeIdentifier> evalCachedAgreementTypesToLookup = null; //Context sensitive, types that may exist in tier-1 cache
        private Set<ObjectIdentifier> evalAgreementOidsToQuery = null; //oids to check for standard query
        private List<TypeIdentifier> evalAgreementTypesToReserve = null; //Context sensitive cache, agreement types to write into cache
        
        /**
         * Create and return a DefaultAgreementAuthorizationEvaluator.  It is responsible for evaluating the labeled object for authorization based on the
         * agreement types and security labels that are stored in the passed in AdditionalEvaluationParameters settings object.
         * 
         * @param a_agreementEvalParameters - Agreement evaluation settings used when checking for authorized objects.
         * @param a_labeledObject - Object whose agreement authorizations are being evaluated.
         * @param a_principal - Principal who we are to evaluate.
         * @throws WTException  - Standard checked exception.
         */
        DefaultAgreementAuthorizationEvaluator(AdditionalEvaluationParameters a_agreementEvalParameters, //Agreement related parameters for evaluation
                                                 SecurityLabeled a_labeledObject, //Labeled object, possibly decorated with change information;
                                                 WTPrincipal a_principal)
            throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator - IN; a_agreementEvalParameters: " + a_agreementEvalParameters + 
                                          "; labeledObject: " + a_labeledObject + "; principal: " + a_principal);
            }
            //-----------------------------------------------------------------
            // Step 1.  Initialize and assign.
            //-----------------------------------------------------------------
            if (a_agreementEvalParameters == null || a_agreementEvalParameters.isEmpty())
            {
                throw new IllegalArgumentException("a_agreementEvalParameters argument is null or empty");
            }
            if (a_labeledObject == null)
            {
                throw new IllegalArgumentException("labeledObject argument is null");
            }
            if (a_principal == null)
            {
                throw new IllegalArgumentException("principal argument is null");
            }
            
            this.agreementEvalParameters = a_agreementEvalParameters;
            this.evalPrincipal = a_principal;
            // The principal reference is built once here so the cache and query steps can reuse it
            // for every agreement type.
            this.evalPrincipalRef = WTPrincipalReference.newWTPrincipalReference(a_principal);
            this.evalLabeledObject = new EvaluationObject(a_labeledObject);
            
            // This is an inner class, so it calls the enclosing service to decide whether the
            // labeled object takes the related change path.
            Class<?> changeItemClass = StandardAgreementService.this.getChangeItemClass(a_labeledObject);
            this.relatedChangeDelegateFactory = changeItemClass == null ? null : new AgreementsDelegateFactory();
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator.agreementEvalParameters: " + agreementEvalParameters);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalLabeledObject: " + evalLabeledObject);
                log.debug("DefaultAgreementAuthorizationEvaluator.relatedChangeDelegateFactory: " + relatedChangeDelegateFactory);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalPrincipal: " + evalPrincipal);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalPrincipalRef: " + evalPrincipalRef);
            }
        }
        
        /**
         * Return a HasAuthorizationResult for the first agreement type whose security labels were not cleared by any valid
         * agreements that were found.  If no agreement type fails authorization, return null.
         * 
         * @return HasAuthorizationResult - an object containing the failing agreement type and the first security label and value
         * to clear for it.  If no label failures occurred, returns null.
         * @throws WTException - Standard checked exception.
         */
        HasAuthorizationResult hasAuthorizingAgreement() throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("hasAuthorizingAgreement() - IN");
            }
            //-----------------------------------------------------------------
            // Step 1.  Initialize stuff.
            //-----------------------------------------------------------------
            HasAuthorizationResult result = null;
            //-----------------------------------------------------------------
            // Step 2.  Iterate the agreement types of the evaluation parameters. 
            //-----------------------------------------------------------------
            for (TypeIdentifier agreementType : this.agreementEvalParameters.getAgreementTypes())
            {
                if (log.isDebugEnabled())
                {
                    StringBuffer debugSB = new StringBuffer("hasAuthorizingAgreement() - processing agreement type: ");
                    debugSB.append(agreementType);
                    debugSB.append("; label values for type: ");
                    debugSB.append(this.agreementEvalParameters.getSecurityLabelsAndValues(agreementType));
                    log.debug(debugSB.toString());
                }
                //-----------------------------------------------------------------
                // Step 2a. If the security labels for the labeledObject are not
                //        cleared for this agreement type, result is a failure.
                //-----------------------------------------------------------------
                boolean isLabelCleared = evaluateAgreements(agreementType);
                if (!isLabelCleared)
                {
                    //Return the first security label value of the type that did not clear authorization.
                    Map.Entry<String, String> failLabelValuePair = this.evalSecurityLabelsToClear.entrySet().iterator().next(); 
                    result = new HasAuthorizationResult(agreementType, failLabelValuePair.getKey(), failLabelValuePair.getValue());
                    // Types are tried in the order getAgreementTypes returns them, and the first
                    // one that fails ends the loop. A null result therefore means every type
                    // cleared.
                    break; // We only need one.
                }
            }
            
            if (log.isDebugEnabled())
            {
                log.debug("hasAuthorizingAgreement() - OUT; result: " + result);
            }
            return result;
        }
        
        /**
         * Return boolean telling us if the caller's labels are satisfied by one or more valid agreements.
         * 
         * @param a_agreementType - TypeIdentifier agreement type to evaluate
         * @return boolean  - true if the labels have cleared; false if not.
         * @throws WTException - Standard checked exception
         */
        private boolean evaluateAgreements(TypeIdentifier a_agreementType)
            throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("evaluateAgreements() - IN, agreementType: " + a_agreementType);
            }
            //-----------------------------------------------------------------
            // Step 1. Setup.
            //-----------------------------------------------------------------
            boolean isAuthorized = false;
            // These fields describe the agreement type being evaluated and are reset on every
            // call. One evaluator can therefore work on only one type at a time, and
            // hasAuthorizingAgreement reads evalSecurityLabelsToClear straight after this call.
            this.evalAgreementType = a_agreementType;
            this.evalSecurityLabelsToClear = this.agreementEvalParameters.getSecurityLabelsAndValues(this.evalAgreementType);
            this.evalAgreementTypesToQuery = null;
            this.evalCachedAgreementTypesToLookup = null;
            this.evalAgreementOidsToQuery = null; 
            this.evalAgreementTypesToReserve = null;
            // Every trace below subtracts from this single start time, so each reported time is
            // cumulative since the start of the call rather than the length of one step.
            long evalStartTime = System.currentTimeMillis();
            if (evalperformanceLog.isTraceEnabled())
            {
                evalperformanceLog.trace("\nevaluateAgreements: labeledObject: " + this.evalLabeledObject.getSecurityLabeledObject() + 
                "\n                  labeledObjectOID: " + AgreementAuthorizedObjectUtilities.getObjectIdentifier((Persistable)this.evalLabeledObject.getSecurityLabeledObject()));
            }
            
            //-----------------------------------------------------------------
            // Step 2. If ChangeItem, check the MC cache for a previous result.
            //-----------------------------------------------------------------
            ObjectIdentifier labeledObjectOid = null;
            // relatedChangeDelegateFactory is non-null only when getChangeItemClass found a change
            // item class for the labeled object. It is the sole switch for the MC cache lookup
            // here.
            if (this.relatedChangeDelegateFactory != null)
            {
                labeledObjectOid = AgreementAuthorizedObjectUtilities.getObjectIdentifier((Persistable)this.evalLabeledObject.getSecurityLabeledObject());
                // The MC cache is keyed by the labeled object's id together with the agreement
                // type. A stored result is returned as-is and skips all cache tiers and queries
                // for this type.
                Boolean resultOfChangeItemInspection = this.changeItemResultMCCache.getAgreementTypeResult(labeledObjectOid.getId(), this.evalAgreementType);
                if (resultOfChangeItemInspection != null)
                {
                    //-----------------------------------------------------------------
                    // Step 2a. We have a ChangeItem result, all done.                
                    //-----------------------------------------------------------------
                    if (evalperformanceLog.isTraceEnabled())
                    {
                        evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug("evaluateAgreements() - OUT; returning result for ChangeItem from MC cache: " + resultOfChangeItemInspection);
                    }
                    return resultOfChangeItemInspection;
                }
            }           
            //-----------------------------------------------------------------
            // Step 3. Compute the types to query and the types to look up
            //         in the cache.
            //-----------------------------------------------------------------
            this.evalAgreementTypesToQuery = this.getAgreementTypesToQuery();
            if (log.isDebugEnabled()) 
                log.debug("doing tier 1 cache lookup");
            this.evalCachedAgreementTypesToLookup = this.getCachedAgreementTypesForPrincipal();
            
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementTypesToQuery: " + this.evalAgreementTypesToQuery);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalCachedAgreementTypesToLookup: " + this.evalCachedAgreementTypesToLookup);
            }
            // When there is nothing to query and nothing cached, the method denies before the
            // reserve and OID sets are allocated. Those fields stay null for this type.
            if (this.evalAgreementTypesToQuery.isEmpty() && this.evalCachedAgreementTypesToLookup.isEmpty())
            {
                //-----------------------------------------------------------------
                // Step 3a. Nothing to query and nothing to look up; not authorized.
                //-----------------------------------------------------------------
                if (evalperformanceLog.isTraceEnabled())
                {
                    evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
                }
                if (log.isDebugEnabled())
                {
                    log.debug("evaluateAgreements() - OUT; Tier 1 cache returned false for all agreement types.");
                }
                return false;
            }
            // These sets are allocated fresh for each type before step 4, because the cached
            // evaluation and the standard query can both add to them.
            this.evalAgreementTypesToReserve = new ArrayList();
            this.evalAgreementOidsToQuery = new HashSet<ObjectIdentifier>();
            this.relatedChangeTypeAgreementMetaData = new HashSet<AgreementMetaDataCacheEntry>();
            
            
            //-----------------------------------------------------------------
            // Step 4. Evaluate the cached agreement types first; if they do
            //         not authorize, run the standard query next.
            //-----------------------------------------------------------------
            if (!this.evalCachedAgreementTypesToLookup.isEmpty())
            {
                if (log.isDebugEnabled()) 
                    log.debug("doing tier 2 and tier 3 cache lookups");
                isAuthorized = this.evaluateCachedAgreementTypesForPrincipal();
                if (evalperformanceLog.isTraceEnabled())
                {
                    evalperformanceLog.trace("Time to evaluate cache entries: " + (System.currentTimeMillis()-evalStartTime));
                }
            }
            if (!isAuthorized)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("No agreement cache entries found that grant authorization.");
                }
                // The cached types are merged into the query list only after the cache failed to
                // authorize, so one standard query covers both the subtypes that were never cached
                // and the cached types that did not clear. This is why getAgreementTypesToQuery
                // returns a mutable ArrayList.
                this.evalAgreementTypesToQuery.addAll(this.evalCachedAgreementTypesToLookup);
                //-----------------------------------------------------------------
                // Step 5. The cache did not authorize; run a standard query
                //         and process results.
                //-----------------------------------------------------------------              
                if (log.isDebugEnabled())
                {
                    log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementTypesToQuery: " + this.evalAgreementTypesToQuery);
                    log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementOidsToQuery: " + this.evalAgreementOidsToQuery);
                }
                // The OID set was created empty just before step 4, so by this point only the
                // cached evaluation can have added to it. The query runs when either the type list
                // or the OID set has something in it.
                if (!this.evalAgreementTypesToQuery.isEmpty() || !this.evalAgreementOidsToQuery.isEmpty())
                {
                    isAuthorized = this.queryEvaluateAndCacheAgreementsForPrincipal();
                    if (evalperformanceLog.isTraceEnabled())
                    {
                        evalperformanceLog.trace("Time to query, evaluate, and cache entries: " + (System.currentTimeMillis()-evalStartTime));
                    }
                }
            }
            //-----------------------------------------------------------------
            // Step 6. If related change type agreement data was collected, check for authorized related objects.
            //----------------------------------------------------------------- 
            if (!isAuthorized && !this.relatedChangeTypeAgreementMetaData.isEmpty())
            {
                isAuthorized = evaluateRelatedChangeTypes();
                // The MC cache is written only on this path, after the related change types were
                // evaluated, so step 2 replays only related-change outcomes. labeledObjectOid is
                // assigned only when relatedChangeDelegateFactory is non-null, so related change
                // metadata must be gathered only for ChangeItem objects.
                this.changeItemResultMCCache.putAgreementTypeResult(labeledObjectOid.getId(), this.evalAgreementType, isAuthorized);
            }
            //-----------------------------------------------------------------
            // Step 7. Return results.
            //-----------------------------------------------------------------
            if (evalperformanceLog.isTraceEnabled())
            {
                evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
            }
            if (log.isDebugEnabled())
            {
                log.debug("evaluateAgreements() - OUT; isAuthorized: " + isAuthorized);
            }
            return isAuthorized;
        }
        
        /**
         * Return an ArrayList of agreement types which must be considered in order to fully authorize a request with the current agreement type.
         * <p>
         * The list holds the current type followed by all its subtypes, if any.
         * 
         * @return ArrayList of TypeIdentifier, including the current agreement type plus any subtypes to examine when satisfying the request.
         * @throws WTException - Standard exception. 
         */
        private ArrayList<TypeIdentifier> getAgreementTypesToQuery()
            throws WTException
        {
            if (log.isDebugEnabled()) { log.debug("getAgreementTypesToQuery() - IN"); }
            //-----------------------------------------------------------------
            // Step 1. Include the requested type and its subtypes.
            //-----------------------------------------------------------------
            TypeIdentifier[] subtypes = StandardAgreementService.TYPE_MODEL.getDescendants(this.evalAgreementType,
                                                                                            (TypeInstanceIdentifier)null);
            // The capacity is one more than the number of descendants, to hold the requested type
            // as well.
            ArrayList<TypeIdentifier> tiDescendentList = new ArrayList<TypeIdentifier>(subtypes.length + 1);
            //Add the requested type first, retaining subtypes search order.
            tiDescendentList.add(this.evalAgreementType);
            for (TypeIdentifier subtypeID : subtypes)
            {
                tiDescendentList.add(subtypeID);
            }
            
            if (log.isDebugEnabled())
            {
                log.debug("getAgreementTypesToQuery() - OUT; agreementTypes: " + tiDescendentList);
            }
            return tiDescendentList;
        }
        
    

		/**
		 * Get cached agreement types for this principal
		 * 
		 * @return List of TypeIdentifier representing agreement types for principal
		 */
		private List<TypeIdentifier> getCachedAgreementTypesForPrincipal() throws WTException {

			List<TypeIdentifier> agreementTypesForPrincipal = new ArrayList<TypeIdentifier>();

			if (log.isDebugEnabled()) {
					log.debug("getCachedAgreementTypesForPrincipal() - IN");
			log.debug("doing tier 1 cache lookup for principalRef: " +
					evalPrincipalRef + "; and agreement types: " + 
					evalAgreementTypesToQuery);
		}

			Map<TypeIdentifier, Boolean> agreementTypeLookupMap = agreementCache.getHasAuthorizingAgreementType(
					evalPrincipalRef,
					evalAgreementTypesToQuery);

		if (log.isDebugEnabled()) {
				log.debug("agreement types found for principal in tier 1 cache: " +
						agreementTypeLookupMap);
		}

			// A tier 1 entry of either value answers that type, so it is removed from the types to
			// query; only true values are returned as authorizing types.
			for (Map.Entry<TypeIdentifier, Boolean> nextAgreementType : agreementTypeLookupMap.entrySet()) {

			if (nextAgreementType.getValue()) {
				agreementTypesForPrincipal.add(nextAgreementType.getKey());
			}

				evalAgreementTypesToQuery.remove(nextAgreementType.getKey());
			}

			if (log.isDebugEnabled()) {
				log.debug("getCachedAgreementTypesForPrincipal() - OUT; agreementTypesForPrincipal: " +
						agreementTypesForPrincipal);
			}

			return agreementTypesForPrincipal;
		}

		/**
		 * Tier 2 lookup: for each cached type, checks the agreement oids cached for this principal
		 * through tier 3, stopping at the first agreement that authorizes.
		 */
		private boolean evaluateCachedAgreementTypesForPrincipal() throws WTException {

			boolean isAuthorized = false;

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreementTypesForPrincipal() - IN");
				log.debug("doing tier 2 cache lookup for principalRef: " +
						evalPrincipalRef + "; and agreement types: " +
						evalCachedAgreementTypesToLookup);
			}

			Map<TypeIdentifier, List<ObjectIdentifier>> agreementsForPrincipalAndTypes =
					agreementCache.getPrincipalAgreements(evalPrincipalRef,
							evalCachedAgreementTypesToLookup);

			if (log.isDebugEnabled()) {
				log.debug("agreements found for principal in tier 2 cache: " +
						agreementsForPrincipalAndTypes);
			}

			Iterator<Map.Entry<TypeIdentifier, List<ObjectIdentifier>>> typeMappedOidIterator =
					agreementsForPrincipalAndTypes.entrySet().iterator();

			// Once authorized, later entries are neither evaluated nor removed from
			// evalCachedAgreementTypesToLookup.
			while (!isAuthorized && typeMappedOidIterator.hasNext()) {

				Map.Entry<TypeIdentifier, List<ObjectIdentifier>> typeAgreementOidIds = typeMappedOidIterator.next();

				evalCachedAgreementTypesToLookup.remove(typeAgreementOidIds.getKey());

				// A type cached with an empty oid list is marked as looked up without any
				// evaluation.
				if (!typeAgreementOidIds.getValue().isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("invoking method to do tier 3 cache lookup");
					}

					isAuthorized = evaluateCachedAgreements(
							typeAgreementOidIds.getKey() /* agreementType */,
							typeAgreementOidIds.getValue() /* agreementOids */);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreementTypesForPrincipal() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * Tier 3 lookup. An oid without cached metadata is queued for the oid query, and its type
		 * is added once to the types to reserve so the fresh metadata can be cached.
		 */
		private boolean evaluateCachedAgreements(
				TypeIdentifier agreementType,
				List<ObjectIdentifier> agreementOids) throws WTException {

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreements() - IN"
						+ "; agreementType: " + agreementType
						+ "; agreementOids: " + agreementOids);
			}

			boolean isAuthorized = false;

			Iterator<ObjectIdentifier> oidIterator = agreementOids.iterator();

			while (!isAuthorized && oidIterator.hasNext()) {

				ObjectIdentifier nextAgreementOid = oidIterator.next();

				if (log.isDebugEnabled()) {
					log.debug("doing tier 3 cache lookup for agreement oid: " + nextAgreementOid);
				}

				AgreementMetaDataCacheEntry agreementMetaData = agreementCache
						.getAgreementMetaData(nextAgreementOid);

				if (log.isDebugEnabled()) {
					log.debug("agreement meta data found in tier 3 cache: "
							+ agreementMetaData);
				}

				if (agreementMetaData != null) {

					isAuthorized = canAgreementGrantAuthorization(agreementMetaData);
				}
				else {

					evalAgreementOidsToQuery.add(nextAgreementOid);

					if (!evalAgreementTypesToReserve.contains(agreementType)) {
						evalAgreementTypesToReserve.add(agreementType);
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreements() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * Queries agreements the caches could not answer, evaluates them, and caches the results
		 * only for types whose reservation still holds after the queries.
		 */
		private boolean queryEvaluateAndCacheAgreementsForPrincipal() throws WTException {

			if (log.isDebugEnabled()) {
					log.debug("queryEvaluateAndCacheAgreementsForPrincipal() - IN");
			}

			boolean isAuthorized = false;

			HashMap<TypeIdentifier, Object> authorizingAgreementTypes = new HashMap<TypeIdentifier, Object>();
			HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>> typeToAgreementOids = new HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>>();
			Tier3_AgreementCacheEntryMap tier3CacheEntries = new Tier3_AgreementCacheEntryMap();

			Object agreementTypesReservation = null;

			// The reservation covers both the uncached types and the types whose tier 3 metadata
			// was missing.
			evalAgreementTypesToReserve.addAll(evalAgreementTypesToQuery);

			try {
				Map parentsMap = OrganizationServicesHelper.manager.parentGroupMap(this.evalPrincipal);

				if (log.isDebugEnabled()) {
					log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): reserving cache slots - evalPrincipalRef: " +
							evalPrincipalRef + "; evalAgreementTypesToReserve: " + evalAgreementTypesToReserve);
				}

				// The reservation is taken before any query so that verification after the queries
				// can tell which results may still be cached.
				agreementTypesReservation =
						agreementCache.reserveAuthorizingAgreementTypes(this.evalPrincipalRef, parentsMap, evalAgreementTypesToReserve);

				// Skipped when tier 1 answered every requested type; only the oid query below may
				// then run.
				if (!evalAgreementTypesToQuery.isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): querying agreements by principal and type");
					}

					long timeStart = System.currentTimeMillis();

					WTSet agreements = AgreementDataModelManager.getAgreements(
							this.evalPrincipal,
							parentsMap,
							evalAgreementTypesToQuery,
							approvedLifecycleState);

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): query results: " + agreements);
					}
					
			
					if (evalperformanceLog.isTraceEnabled()) {
	
						long timeEnd = System.currentTimeMillis() - timeStart;
	
						evalperformanceLog.trace("Time for first Agreement query: " + timeEnd);
					}

					Iterator pbIterator = agreements.persistableIterator();

					while (pbIterator.hasNext()) {

						AuthorizationAgreement nextAgreement = (AuthorizationAgreement) pbIterator.next();

						ObjectIdentifier nextAgreementOid = PersistenceHelper.getObjectIdentifier(nextAgreement);

						TypeIdentifier nextAgreementTypeId = nextAgreement.getTypeIdentifier();

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): nextAgreement: " +
									nextAgreement + "; nextAgreementOid: " + nextAgreementOid + "; nextAgreementTypeId: " +
									nextAgreementTypeId);
						}

						// A type with at least one returned agreement is removed here, so the
						// types left after the loop had no agreement and are cached as false
						// below.
						evalAgreementTypesToQuery.remove(nextAgreementTypeId);

						// Agreements persisted in the current transaction still take part in
						// evaluation but are kept out of the maps that feed tier 1 and tier 2.
						if (!PersistenceServerHelper.isPersistedInTransaction(nextAgreementOid)) {
							authorizingAgreementTypes.put(nextAgreementTypeId, Boolean.TRUE);

							ArrayList<ObjectIdentifier> typeAgreementOids = typeToAgreementOids
									.get(nextAgreementTypeId);

							if (typeAgreementOids == null) {
								typeAgreementOids = new ArrayList<ObjectIdentifier>();
								typeToAgreementOids.put(nextAgreementTypeId, typeAgreementOids);
							}

							typeAgreementOids.add(nextAgreementOid);
						}

						// After authorization, the loop still collects types and oids for caching
						// but evaluates no further agreements.
						if (!isAuthorized) {
							AgreementMetaDataCacheEntry agreementMetaData = agreementCache
									.getAgreementMetaData(nextAgreementOid);

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement oid: " + nextAgreementOid + "; agreement meta data found in tier 3 cache: "
										+ agreementMetaData);
							}

							if (agreementMetaData != null) {

								isAuthorized = canAgreementGrantAuthorization(agreementMetaData);
							}
							else {

								evalAgreementOidsToQuery.add(nextAgreementOid);
							}
						}
					}

					for (TypeIdentifier nextNonAuthorizingAgreementType : evalAgreementTypesToQuery) {

						authorizingAgreementTypes.put(nextNonAuthorizingAgreementType, Boolean.FALSE);

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): No agreements found for type: " + nextNonAuthorizingAgreementType);
						}
					}
				}

				// Runs only when nothing has authorized yet and some agreements lack tier 3
				// metadata.
				if (!isAuthorized && !evalAgreementOidsToQuery.isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): querying agreements by oid");
					}

					long timeStart = System.currentTimeMillis();

					Map<AuthorizationAgreement, List<AgreementAuthorizedObject>> agreements = AgreementDataModelManager.getAgreements(
							approvedLifecycleState,
							evalAgreementOidsToQuery,
							true);

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): query results: " + agreements);
					}

					if (evalperformanceLog.isTraceEnabled()) {

						long timeEnd = System.currentTimeMillis() - timeStart;

						evalperformanceLog.trace("Time for second Agreement query: " + timeEnd);
					}

					for (Map.Entry<AuthorizationAgreement, List<AgreementAuthorizedObject>> agreementAndAuthObjects : agreements.entrySet()) {

						AuthorizationAgreement nextAgreement = agreementAndAuthObjects.getKey();

						ObjectIdentifier nextAgreementOid = PersistenceHelper.getObjectIdentifier(nextAgreement);

						boolean isPersistedInTransaction = PersistenceServerHelper.isPersistedInTransaction(nextAgreementOid);

						TypeIdentifier nextAgreementTypeId = nextAgreement.getTypeIdentifier();

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): nextAgreement: " +
									nextAgreement + "; nextAgreementOid: " + nextAgreementOid + "; nextAgreementTypeId: " +
									nextAgreementTypeId);
						}

						// The result can also hold agreements that were not requested; those only
						// add later-version info to the tier 3 entries and get no entry of their
						// own.
						if (evalAgreementOidsToQuery.contains(nextAgreementOid)) {

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement matched agreement oid query.");
							}

							if (!isPersistedInTransaction) {
								authorizingAgreementTypes.put(nextAgreementTypeId, Boolean.TRUE);
							}

							tier3CacheEntries.put(nextAgreement,
									getAgreementMetaDataCacheAuthObjectTargets(agreementAndAuthObjects.getValue()),
									isPersistedInTransaction);
						}
						else {

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement matched master for an agreement returned by agreement oid query.");
							}
						}
					}

					if (!agreements.isEmpty()) {

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): updating tier 3 cache entries for agreement oid query with later agreement version info.");
						}

						tier3CacheEntries.addLaterAgreementVersionInfo(agreements.keySet());
					}

					// The oid query decides authorization through the collected tier 3 entries,
					// not through the results of earlier evaluations.
					isAuthorized = tier3CacheEntries.isAuthorizationGranted();
				}

				// Tier 3 entries are cached only when at least one tier 1 type result exists and
				// survives verification.
				if (!authorizingAgreementTypes.isEmpty()) {

					// The lock spans verification and all writes, so a reservation cannot be
					// invalidated between the check and the put.
					agreementCache.lock();

					try {

						List<TypeIdentifier> validTypesToCache = agreementCache.verifyReservedAuthorizingAgreementTypes(
								this.evalPrincipalRef,
								evalAgreementTypesToReserve,
								agreementTypesReservation);

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): There are tier 1 cache entries to cache.");
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Types reserved in cache: " +
									evalAgreementTypesToReserve + "; validTypesToCache: " +
									validTypesToCache);
						}

						// Types not returned by verification are dropped from both maps, so their
						// results are never written to the cache.
						for (Iterator<TypeIdentifier> nextAuthType = authorizingAgreementTypes.keySet()
								.iterator(); nextAuthType.hasNext();) {
							TypeIdentifier typeIdentifier = nextAuthType.next();
							if (!validTypesToCache.contains(typeIdentifier)) {
								nextAuthType.remove();
								typeToAgreementOids.remove(typeIdentifier);
							}
						}

						if (!authorizingAgreementTypes.isEmpty()) {
							// With no oids to cache, only tier 1 entries are written.
							if (!typeToAgreementOids.isEmpty()) {

								if (log.isDebugEnabled()) {
									log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 1 and tier 2 cache entries for principal: " +
											evalPrincipalRef);
								}

								agreementCache.putAuthorizingAgreementTypesAndOids(
										this.evalPrincipalRef,
										parentsMap,
										authorizingAgreementTypes,
										typeToAgreementOids);
							}
							else {

								if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 1 cache entries for principal: " +
										evalPrincipalRef);
								}

								agreementCache.putAuthorizingAgreementTypes(
										this.evalPrincipalRef,
										parentsMap,
										authorizingAgreementTypes);
							}

							if (!tier3CacheEntries.isEmpty()) {

								if (log.isDebugEnabled()) {
									log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 3 cache entries");
								}

								// Entries are limited to the verified types.
								tier3CacheEntries.cacheEntries(validTypesToCache);
							}
						}
					}
					finally {
						agreementCache.unlock();
					}
				}

			}
			finally {

				// Released on every path, including exceptions. It is still null when
				// parentGroupMap or the reservation call failed, and then nothing is released.
				if (agreementTypesReservation != null) {
					agreementCache.removeReservedAuthorizingAgreementTypes(
							this.evalPrincipalRef,
							evalAgreementTypesToReserve,
							agreementTypesReservation);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("queryEvaluateAndCacheAgreementsForPrincipal() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * This method determines whether the agreement associated with the
		 * meta data provided may grant authorization to the principal
		 * associated with this instance.
		 * 
		 * @return boolean indicating whether or not authorization may be granted.
		 */
		private boolean canAgreementGrantAuthorization(AgreementMetaDataCacheEntry agreementMetaData)
				throws WTException {

			if (log.isDebugEnabled()) {
				log.debug("canAgreementGrantAuthorization() - IN; agreementMetaData: " + agreementMetaData);
			}

			boolean returnResult = false;

			try {

				if (agreementMetaData != null) {

					long timeStart = System.currentTimeMillis();
					// The third argument is passed as true on this path.
					AuthorizedLabels evalResult = isAuthorizationGrantedByAgreement(evalLabeledObject, agreementMetaData,
							true);

					if (evalperformanceLog.isTraceEnabled()) {

						long timeEnd = System.currentTimeMillis() - timeStart;
						evalperformanceLog.trace("Time to do regular agreement eval: " + timeEnd);
					}

					if (log.isDebugEnabled()) {
						log.debug(
								"canAgreementGrantAuthorization() - Checking SecurityLabeled object; evalResult: " +
										evalResult);
					}

					// An agreement that clears no labels can still matter when it covers the
					// object's related change type; such agreements are collected for the related
					// change checks.
					if (evalResult == AuthorizedLabels.NONE_CLEARED) {
						if (relatedChangeDelegateFactory != null
								&& agreementMetaData.containsRelatedChangeObjectType(this.evalLabeledObject.getSecurityLabeledObject())) {
							relatedChangeTypeAgreementMetaData.add(agreementMetaData);
						}
					}

					// SOME_CLEARED, AGREEMENT_NOT_ACTIVE and NONE_AUTHORIZED_BY_FILTER also deny
					// here.
					returnResult = evalResult.isAllLabelsCleared();
				}
			}
			catch (AgreementSeriesUnmatchedException e) {

				// The agreement is restored only so the error log can show it; authorization is
				// denied either way.
				AuthorizationAgreement agreement = (AuthorizationAgreement) PersistenceServerHelper.manager
						.restore(ObjectIdentifier.newObjectIdentifier(AuthorizationAgreement.class,
								agreementMetaData.getAgreementId()));

				log.error(new StringBuilder()
						.append("canAgreementGrantAuthorization() - ERROR: The multilevel series for this security labeled object does not match the multilevel series stored in the agreement, so authorization was not granted. To fix this error, an agreement administrator must edit the agreement by removing this security labeled object, and adding it back again with the correct version range.\n")
						.append("Agreement: ").append(agreement).append("\n")
						.append("SecurityLabeled object: ").append(this.evalLabeledObject).append("\n")
						.append("SecurityLabeled series name: ").append(e.getCurrentMultilevelSeriesName())
						.append("\n").append("AgreementAuthorizedObject series name: ")
						.append(e.getExpectedMultilevelSeriesName()).toString());

				returnResult = false;
			}

			if (log.isDebugEnabled()) {
				log.debug("canAgreementGrantAuthorization() - OUT; returnResult: " + returnResult);
			}

			return returnResult;
		}

        /**
         * Evaluates whether the agreement grants authorization for the given object. Apart from AGREEMENT_NOT_ACTIVE and
         * NONE_AUTHORIZED_BY_FILTER, the result is one of:<ul>
         * <li><b>ALL_CLEARED</b> - if the object is in the correct lifecycle state and the agreement authorized object grants
         * authorization</li>
         * <li><b>SOME_CLEARED</b> - The agreement's Authorization object is in the correct lifecycle and the filter matched a
         * subset of the security labels to clear
         * </li>
         * <li><b>NONE_CLEARED</b> - the object is either not in the correct lifecycle state or the agreement authorized object
         * does not grant authorization</li>
         * </ul>
         */
        private AuthorizedLabels isAuthorizationGrantedByAgreement(final EvaluationObject evalObject, final AgreementMetaDataCacheEntry agreementMetaData,
                                                                   boolean submitMode) throws WTException {
            AuthorizedLabels returnAuthResult;
            // The active check applies only in submit mode. Guardian evaluation passes false and
            // skips it.
            if (submitMode && !agreementMetaData.isAgreementActive()) {
                if (log.isDebugEnabled()) {
                    log.debug("isAuthorizationGrantedByAgreement() - The agreement is not active.");
                }
                return AuthorizedLabels.AGREEMENT_NOT_ACTIVE;
            } else {
                List<String> filteredLabelsToClear = null;
                // Apply the Security filter
                final Map<String, Set<String>> slFilter = agreementMetaData.getSecurityLabelFilter();
                if (slFilter != null) {
                    filteredLabelsToClear = applySecurityLabelFilter(slFilter, evalSecurityLabelsToClear);
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - The agreement is has a Secuirty Label Filter defined. filteredLabelsToClear: " + filteredLabelsToClear);
                    }
                }

                // An empty filteredLabelsToClear means the filter allows none of the labels to be cleared
                if (filteredLabelsToClear != null && filteredLabelsToClear.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - None of the labels to be cleared is allowed by the agreement's security label filter.");
                    }
                    return AuthorizedLabels.NONE_AUTHORIZED_BY_FILTER;
                }
                // Stays NONE_CLEARED unless a match below sets result.
                returnAuthResult = AuthorizedLabels.NONE_CLEARED;

                boolean result = false;
                // Make sure the agreement's authorized object is in an appropriate lifecycle state
                if (agreementMetaData.isAuthObjectInLifecycleState(evalObject.getSecurityLabeledObject())) {
                    // Make sure the agreement's authorized object is allowing authorization for the purpose of this evaluation
                    // Is this a Context agreement?
                    if (!agreementMetaData.isContextBasedAgreement()) {
                        // Look for a generic or master oid match.
                        result = (evalObject.getSecurityLabeledObjectGenericOid() != null
                                && agreementMetaData.canAgreementAuthorizedObjectGrantAuthorization(evalObject.getSecurityLabeledObject(), evalObject.getSecurityLabeledObjectGenericOid().getId()))
                                || (evalObject.getSecurityLabeledObjectMasterOid() != null
                                && agreementMetaData.canAgreementAuthorizedObjectGrantAuthorization(evalObject.getSecurityLabeledObject(), evalObject.getSecurityLabeledObjectMasterOid().getId()))
                        ;

                        // If we have a match, make sure the EvalObject is in the correct hierarchy
                        if (result) {
                            // Non-context agreements must also sit in the Exchange container or in
                            // an ancestor container of the object.
                            result = isEvalObjectInCorrectContainer(evalObject, agreementMetaData.getContainerOid());
                        }
                    } else { // Agreement is Context based - only makes sense when the evalObject securityLabeled is a WTContained
                        if (log.isDebugEnabled()) {
                            log.debug("isAuthorizationGrantedByAgreement() - Agreement is a context based agreement");
                        }
                        if (evalObject.getSecurityLabeledObject() instanceof WTContained) {
                            final ObjectIdentifier evalObjectContainerOid = (ObjectIdentifier)WTContainerHelper.getContainerRef((WTContained)evalObject.getSecurityLabeledObject()).getKey();
                            // A context agreement needs an exact match with the object's own
                            // container, not any ancestor. Objects that are not WTContained leave
                            // result false.
                            result = agreementMetaData.getContainerOid().equals(evalObjectContainerOid);
                        } else if (log.isDebugEnabled()) {
                            log.debug("isAuthorizationGrantedByAgreement() - SecurityLabeled object is not a WTContained object");
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - result: " + result);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("isAuthorizationGrantedByAgreement() - The SecurityLabeled object is not in the correct lifecycle state.");
                }

                if (result) {
                    // The filter result only ever holds keys taken from evalSecurityLabelsToClear,
                    // so equal sizes mean every label passed. For example, with labels A, B and C
                    // and a filter passing A and C, sizes 2 and 3 give SOME_CLEARED. A and C are
                    // removed and B is left for the next agreement.
                    if (filteredLabelsToClear != null && filteredLabelsToClear.size() != evalSecurityLabelsToClear.size()) { // The filter removed something that needed cleared
                        returnAuthResult = AuthorizedLabels.SOME_CLEARED;
                        for (final String label : filteredLabelsToClear) {
                            evalSecurityLabelsToClear.remove(label);
                        }
                    } else {
                        returnAuthResult = AuthorizedLabels.ALL_CLEARED;
                        // Nothing remains to clear. A new map is assigned rather than the old one
                        // being emptied.
                        evalSecurityLabelsToClear = new HashMap<>();
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("isAuthorizationGrantedByAgreement() - OUT; returnAuthResult: " + returnAuthResult);
            }

            return returnAuthResult;
        }

        /**
         * Never returns null. With no delegate, or no object to query, the list is empty.
         * Guardians that are not SecurityLabeled are dropped.
         */
        private List<EvaluationObject> getGuardianObjects() throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("getGuardianObjects() - IN");
            }
            final List<EvaluationObject> guardianObjectList = new ArrayList<>();

            // Change Item is being evaluated; retrieve the related objects used to perform the security label comparison
            final Class<?> changeItemClass = getChangeItemClass(this.evalLabeledObject.getSecurityLabeledObject());
            // Now check to see if there are any delegates registered for the specific ChangeItem's sub type.
            final AuthorizationAgreementsDelegate delegate =
                    this.relatedChangeDelegateFactory.getAuthorizationAgreementsDelegate(changeItemClass);

            if (delegate != null) {
                @SuppressWarnings("ConstantConditions") Persistable changeItemObject = (Persistable) this.evalLabeledObject.getSecurityLabeledObject();
                if (changeItemObject instanceof AccessControlSurrogate) {
                    ObjectReference changeItemObjectRef = ObjectReference.newObjectReference(AgreementAuthorizedObjectUtilities.getObjectIdentifier(changeItemObject));
                    // A surrogate is swapped for the persisted object it stands for, because the
                    // delegate needs the real object.
                    changeItemObject = changeItemObjectRef != null ? changeItemObjectRef.getObject() : null;
                }
                long startTime = System.currentTimeMillis();
                // Call the delegate for a list of "Guardian" objects - these are the related objects to be used
                // in the security label evaluation
                final WTCollection wtCollection = changeItemObject != null ? delegate.getGuardianObjects(changeItemObject) : new WTHashSet();
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time for Guardian query(1): " + (System.currentTimeMillis() - startTime));
                }
                for (final Persistable guardianObj : (Collection<Persistable>) wtCollection.persistableCollection()) {
                    if (guardianObj instanceof SecurityLabeled) {
                        final EvaluationObject evalObject = new EvaluationObject((SecurityLabeled) guardianObj);
                        guardianObjectList.add(evalObject);
                    }
                }
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time for Guardian query(2 - time for query + time to gen guardian list): " + (System.currentTimeMillis() - startTime));
                    // Counts every guardian the delegate returned, including those skipped as not
                    // SecurityLabeled.
                    evalperformanceLog.trace("Number of Guardians: " + wtCollection.size());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("getGuardianObjects() - No delegate found for: " + this.evalLabeledObject.getSecurityLabeledObject());
                }
            }

            return guardianObjectList;
        }

        /**
         * Decides whether the related-change agreements, applied to the guardian objects, clear
         * every remaining label. The coverage precheck and the guardian query run only while
         * evalGuardianObjectList is null. After the query the list is reused, so later calls skip
         * both steps.
         */
        private boolean evaluateRelatedChangeTypes() throws WTException, SeriesException, VersionControlException, AgreementSeriesUnmatchedException {
            if (log.isDebugEnabled()) {
                log.debug("evaluateRelatedChangeTypes() - IN");
            }
            // This is a check to see if the applicable agreements have the capability to clear all
            // security labels on the ChangeItem object; if not, there is no need to evaluate the guardian object
            // Make a copy of the remaining labels to be cleared
            if (this.evalGuardianObjectList == null) {
                // Works on a copy of the label names so the precheck never changes the labels
                // still to clear. If nothing is left to clear, or no agreements apply, the copy
                // stays non-null and the method returns false.
                Set<String> tempLabelsToClear = new HashSet<>(evalSecurityLabelsToClear.keySet());

                // Loop through the agreements cleaning up our copy as we go
                for (final AgreementMetaDataCacheEntry agreementMetaData : this.relatedChangeTypeAgreementMetaData) {
                    final Map<String, Set<String>> slFilter = agreementMetaData.getSecurityLabelFilter();
                    // An agreement with no filter clears every label, so it alone settles the
                    // precheck.
                    if (slFilter == null) { // Then the agreement cannot be selective - it is all or nothing.
                        // The agreement contains no filter and by definition clears everything, so we don't have to look any further
                        tempLabelsToClear = null;
                        break;
                    } else { // The agreement has a filter
                        // The union of what each filter passes must cover every label. For
                        // example, with remaining labels A and B, one agreement passing A and
                        // another passing B together cover both. Both arguments are non-null here,
                        // so the filter result is never null.
                        tempLabelsToClear.removeAll(applySecurityLabelFilter(slFilter, evalSecurityLabelsToClear));
                        if (tempLabelsToClear.isEmpty()) { // The agreements together can clear all remaining labels
                            tempLabelsToClear = null;
                            break;
                        }
                    }
                }

                if (tempLabelsToClear != null) {
                    // There is no possibility that the labels can get cleared, return result false;
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateRelatedChangeTypes() - the agreements cannot clear all remaining labels; tempLabelsToClear: " + tempLabelsToClear + "; result: " + false);
                    }
                    // evalGuardianObjectList stays null on this path, so a later call repeats the
                    // precheck.
                    return false;
                }
                // Fetched only after the precheck passes, since the guardian query is the costly
                // step.
                this.evalGuardianObjectList = getGuardianObjects();
            }

            if (evalGuardianObjectList != null && !evalGuardianObjectList.isEmpty()) {
                boolean returnResult = false;
                long startTime = System.currentTimeMillis();
                // Loop through all of the applicable agreements
                for (final AgreementMetaDataCacheEntry agreementMetaData : this.relatedChangeTypeAgreementMetaData) {
                    // Loop through the guardian objects
                    for (final EvaluationObject evalGuardianObj : this.evalGuardianObjectList) {
                        if (log.isDebugEnabled()) {
                            log.debug("evaluateRelatedChangeTypes() - evalGuardianObj: " + evalGuardianObj);
                        }

                        // Submit mode is off here, so inactive agreements are still checked
                        // against guardians. A SOME_CLEARED result shrinks
                        // evalSecurityLabelsToClear, so later guardian and agreement pairs in this
                        // loop are judged against only the labels still left.
                        final AuthorizedLabels authResult = isAuthorizationGrantedByAgreement(evalGuardianObj, agreementMetaData, false);
                        if (log.isDebugEnabled()) {
                            log.debug("evaluateRelatedChangeTypes() - Checking Guardian object; authResult: " + authResult);
                        }

                        // Only ALL_CLEARED counts as success. SOME_CLEARED and every other result
                        // leave the loop running.
                        returnResult = authResult.isAllLabelsCleared();

                        // Return as soon as a guardian object clears all labels
                        if (returnResult) {
                            if (evalperformanceLog.isTraceEnabled()) {
                                evalperformanceLog.trace("Time to evaluate Guardians: " + (System.currentTimeMillis() - startTime));
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateRelatedChangeTypes() - OUT; returnResult: " + returnResult);
                            }
                            return returnResult;
                        }
                        // else continue to evaluate all relevant guardian objects
                    }
                }
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time to evaluate Guardians: " + (System.currentTimeMillis() - startTime));
                }
                if (log.isDebugEnabled()) {
                    log.debug("evaluateRelatedChangeTypes() - OUT; returnResult: " + returnResult);
                }
                // Reaching here means no pair gave ALL_CLEARED, so returnResult holds false.
                return returnResult;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("evaluateRelatedChangeTypes() - evalGuardianObjectList was null or empty; result: " + false);
                }
                return false;
            }
        }

        /**
         * Returns false if either argument is null. An agreement object in the Exchange container
         * matches any object. Otherwise its container must be among the object's ancestor
         * containers.
         */
        private boolean isEvalObjectInCorrectContainer(final EvaluationObject evalObject, final ObjectIdentifier agreementContainerOid) throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("isEvalObjectInCorrectContainer() - IN; evalObject: " + evalObject + "; agreementContainerOid: " + agreementContainerOid);
            }

            boolean returnResult = false;
            if (evalObject != null && agreementContainerOid != null) {
                // If the agreement authorized object is in the Exchange container, grant authorization - otherwise, verify that the containerOid object is
                // within the security labeled objects container hierarchy.
                returnResult = agreementContainerOid.equals(WTContainerHelper.getExchangeRef().getKey()) || evalObject.getSecurityLabeledObjectContainerHierarchyOids().contains(agreementContainerOid);
            }

            if (log.isDebugEnabled()) {
                log.debug("isEvalObjectInCorrectContainer() - OUT; result: " + returnResult);
            }

            return returnResult;
        }

        /**
         * Returns the label names whose value the filter allows. A "$PTC_ALL" entry lets any value
         * of that label through. Labels with no filter entry are never returned. Returns null when
         * either argument is null. For example, labels A=x, B=y and C=z with filter A={x} and
         * B={"$PTC_ALL"} give [A, B].
         */
        private List<String> applySecurityLabelFilter(final Map<String, Set<String>> slFilter, final Map<String, String> securityLabelsAndValues) {
            if (log.isDebugEnabled()) {
                log.debug("applySecurityLabelFilter() - securityLabelsAndValues: " + securityLabelsAndValues + "; slFilter: " + slFilter);
            }
            List<String> filteredLabelNames = null;
            if (securityLabelsAndValues != null && slFilter != null) {
                filteredLabelNames = new ArrayList<>();
                // Check the filter's intersection of all of the securityLabels
                Map.Entry<String, String> nthSecurityLabel;
                for (Map.Entry<String, String> nthSecurityLabelAndValue : securityLabelsAndValues.entrySet()) {
                    nthSecurityLabel = nthSecurityLabelAndValue;

                    String slKey = nthSecurityLabel.getKey();
                    Set<String> filterLabelValues = slFilter.get(slKey);

                    // If filterLabelValues is null then this means that the security label filter
                    //	does not have an entry for this key - this security label cannot be modified
                    //	(a.k.a. cleared) by this agreement.
                    // Otherwise check to see if the filter contains the current security label (key/value)
                    if (filterLabelValues != null
                            && (filterLabelValues.contains("$PTC_ALL")
                            || filterLabelValues.contains(nthSecurityLabelAndValue.getValue()))) {
                        // Valid object to modify (a.k.a. clear)
                        filteredLabelNames.add(slKey);
                    } else { // Not a valid object to clear the object
                        if (log.isDebugEnabled()) {
                            log.debug("applySecurityLabelFilter() - The security label: " + slKey + "=" + nthSecurityLabelAndValue.getValue() + ", did NOT pass the"
                                    + "agreement security label filter; filterLabelValues: " + filterLabelValues);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("applySecurityLabelFilter() - OUT; filteredLabelNames: " + filteredLabelNames);
            }

            return filteredLabelNames;
        }

        /**
         * Keys are the authorized object oid ids. The value is null for objects that do not
         * authorize a version range, so readers must allow null values. A repeated id keeps the
         * last entry.
         */
        private Map<Long, AgreementMetaDataCacheAuthVersionRange> getAgreementMetaDataCacheAuthObjectTargets(final List<AgreementAuthorizedObject> agreementAuthObjects) throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementMetaDataCacheAuthObjectTargets() - IN; agreementAuthObjects: " + agreementAuthObjects);
            }
            final Map<Long, AgreementMetaDataCacheAuthVersionRange> resultSet = new HashMap<>(agreementAuthObjects.size());
            for (final AgreementAuthorizedObject nthAgreementAuthObject : agreementAuthObjects) {
                AgreementMetaDataCacheAuthVersionRange agreementMetaDataCacheAuthVersionRange = null;
                // If this object is version range capable, retrieve the information required
                if (nthAgreementAuthObject.authorizesVersionRange()) {
                    agreementMetaDataCacheAuthVersionRange = new AgreementMetaDataCacheAuthVersionRange(nthAgreementAuthObject);
                }

                resultSet.put(nthAgreementAuthObject.getAuthObjOidId(), agreementMetaDataCacheAuthVersionRange);
            }
            if (log.isDebugEnabled()) {
                log.debug("getAgreementMetaDataCacheAuthObjectTargets() - OUT; resultSet: " + resultSet);
            }
            return resultSet;
        }

        /**
         * Caches oid lookups per object. Each flag records that a lookup ran, so a null result is
         * cached too and not fetched again.
         */
        private class EvaluationObject {
            // This class forces the ObjectIdentifier retrieval to be done once and only on an as needed basis (lazy loading).
            private SecurityLabeled securityLabeledObject = null;
            private ObjectIdentifier securityLabeledObjectGenericOid = null;
            private boolean genericOidSet = false;
            private ObjectIdentifier securityLabeledObjectMasterOid = null;
            private boolean masterOidSet = false;
            private List<ObjectIdentifier> securityLabeledObjectContainerHierarchyOids = null;
            private boolean containerHierarchyOidsSet = false;

            /**
             * Rejecting null here means the null checks in the getters below always pass.
             */
            private EvaluationObject(final SecurityLabeled securityLabeled) {
                if (securityLabeled != null) {
                    this.securityLabeledObject = securityLabeled;
                } else {
                    throw new IllegalArgumentException("null argument passed");
                }
            }

            private SecurityLabeled getSecurityLabeledObject() {
                return this.securityLabeledObject;
            }

            private ObjectIdentifier getSecurityLabeledObjectGenericOid() throws WTException {
                if (!this.genericOidSet && this.securityLabeledObject != null) {
                    this.securityLabeledObjectGenericOid =
                            (ObjectIdentifier) AgreementAuthorizedObject.getGenericObjectReference(this.securityLabeledObject, Boolean.TRUE).getKey();
                    if (this.securityLabeledObjectGenericOid == null && log.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EvaluationObject.getSecurityLabeledObjectGenericOid() - ").append("\n");
                        sb.append("\tCould not get the generic oid for the security labeled object,").append("\n");
                        sb.append("\tpossibly because a branch ID has not yet been set on the object.").append("\n\n");
                        sb.append("\tSecurity labeled object: ").append(AgreementServerUtilities.getObjectIdentityInformation(this.securityLabeledObject)).append("\n");
                        sb.append("\tBranch ID: ").append(this.securityLabeledObject instanceof Iterated ? ((Iterated) this.securityLabeledObject).getIterationInfo().getBranchId() : "Not Iterated")
                                .append("\n\n");
                        sb.append("\tStack Trace (generated from a new Throwable - no exception occurred):\n");
                        // The Throwable only captures a stack trace for the debug message.
                        log.debug(sb.toString(), new Throwable());
                    }
                    this.genericOidSet = true;
                }
                return this.securityLabeledObjectGenericOid;
            }

            private ObjectIdentifier getSecurityLabeledObjectMasterOid() throws WTException {
                if (!this.masterOidSet && this.securityLabeledObject != null) {
                    final ObjectReference masterObjRef = AgreementAuthorizedObjectUtilities.getMasterObjectReference(this.securityLabeledObject);
                    if (masterObjRef != null) {
                        this.securityLabeledObjectMasterOid = (ObjectIdentifier) masterObjRef.getKey();
                    }
                    this.masterOidSet = true;
                }
                return this.securityLabeledObjectMasterOid;
            }

            private List<ObjectIdentifier> getSecurityLabeledObjectContainerHierarchyOids() throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("getSecurityLabeledObjectContainerHierarchyOids() - IN");
                }

                // The ancestor list is built once. Later calls return the same list.
                if (!this.containerHierarchyOidsSet && this.securityLabeledObject != null) {
                    this.securityLabeledObjectContainerHierarchyOids = new ArrayList<>();

                    final ContainerIterator containerIteratorObj = WTContainerHelper.getAncestors(AgreementServerUtilities.getLabeledObjectContainerRef(this.securityLabeledObject));
                    while (containerIteratorObj.hasNext()) {
                        this.securityLabeledObjectContainerHierarchyOids.add((ObjectIdentifier) containerIteratorObj.nextContainerRef().getKey());
                    }

                    this.containerHierarchyOidsSet = true;
                }

                if (log.isDebugEnabled()) {
                    log.debug("getSecurityLabeledObjectContainerHierarchyOids() - OUT; securityLabeledObjectContainerHierarchyOids: " + this.securityLabeledObjectContainerHierarchyOids);
                }

                return this.securityLabeledObjectContainerHierarchyOids;
            }

            @Override
            public String toString() {
                // Prints only values already loaded and triggers no lookups, so fields not yet
                // fetched show null.
                StringBuilder evalObjectInfo = new StringBuilder();
                evalObjectInfo.append("EvaluationObject:").append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObject: ").append(this.securityLabeledObject).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectGenericOid: ").append(this.securityLabeledObjectGenericOid).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectMasterOid: ").append(this.securityLabeledObjectMasterOid).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectContainerHierarchyOids: ").append(this.securityLabeledObjectContainerHierarchyOids).append("\n");

                return evalObjectInfo.toString();
            }
        }

        /**
         * Collects tier 3 cache entries, grouped by agreement master reference.
         */
        private class Tier3_AgreementCacheEntryMap {
            /**
             * Keyed by master reference, so every version of one agreement shares a single list,
             * and a list may hold several entries.
             */
            private HashMap<ObjectReference, List<Tier3_CacheMapEntry>> tier3_TypesQueryCacheEntryMap = null;

            private Tier3_AgreementCacheEntryMap() {
                tier3_TypesQueryCacheEntryMap = new HashMap<>();
            }

            private ObjectReference getKey(AuthorizationAgreement agreement) {
                return agreement != null ? agreement.getMasterReference() : null;
            }

            private boolean isEmpty() {
                return tier3_TypesQueryCacheEntryMap.isEmpty();
            }

            /**
             * Does nothing when the agreement or its targets are null, so a null key never enters
             * the map.
             */
            private void put(AuthorizationAgreement agreement, Map<Long, AgreementMetaDataCacheAuthVersionRange> agreementAuthObjectTargets,
                    boolean persistedInTransaction) throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.put() - IN; agreement: " + agreement + "; agreementAuthObjectTargets: " + agreementAuthObjectTargets);
                }
                if (agreement != null && agreementAuthObjectTargets != null) {
                    ObjectReference mapKey = getKey(agreement);
                    if (log.isDebugEnabled()) {
                        log.debug("Tier3_AgreementCacheEntryMap.put() - adding entry for mapKey: " + mapKey);
                    }
                    List<Tier3_CacheMapEntry> entries = tier3_TypesQueryCacheEntryMap.get(mapKey);
                    if (entries == null) {
                        entries = new ArrayList<>();
                        tier3_TypesQueryCacheEntryMap.put(mapKey, entries);
                    }
                    entries.add(new Tier3_CacheMapEntry(agreement, agreementAuthObjectTargets, persistedInTransaction));
                    if (log.isDebugEnabled()) {
                        log.debug("Tier3_AgreementCacheEntryMap.put() - OUT");
                    }
                }
            }

            private void addLaterAgreementVersionInfo(Set<AuthorizationAgreement> agreements) throws WTException {
                if (agreements != null) {
                    for (AuthorizationAgreement agreement : agreements) {
                        addLaterAgreementVersionInfo(agreement);
                    }
                }
            }

            /**
             * A null agreement, or one whose master has no entries here, leaves the map unchanged.
             */
            private void addLaterAgreementVersionInfo(AuthorizationAgreement agreement) throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.addLaterAgreementVersionInfo() - IN; agreement: " + agreement);
                }
                if (agreement == null) {
                    return;
                }
                List<Tier3_CacheMapEntry> entries = tier3_TypesQueryCacheEntryMap.get(getKey(agreement));
                if (entries != null) {
                    MultilevelSeries versionSeries = agreement.getVersionSeries();
                    for (Tier3_CacheMapEntry entry : entries) {
                        //  only entries for earlier versions of the same master get the later version dates
                        if (AgreementServerUtilities.compareSeries(versionSeries, entry.agreementVersionSeries) > 0) {
                            if (log.isDebugEnabled()) {
                                log.debug("Tier3_AgreementCacheEntryMap.addLaterAgreementVersionInfo() - found later agreement version.");
                            }
                            entry.agreementMetaData.addLaterAgreementVersionDates(agreement);
                        }
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.addLaterAgreementVersionInfo() - no entry for agreement master in list; agreement not a later version.");
                }
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.addLaterAgreementVersionInfo() - OUT");
                }
            }

            private void cacheEntries(List<TypeIdentifier> agreementTypesToCache) throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.cacheEntries() - IN; agreementTypesToCache: " + agreementTypesToCache);
                }
                // Every master's list is scanned. Entries that are skipped stay in the map and can
                // still take part in isAuthorizationGranted().
                Iterator<List<Tier3_CacheMapEntry>> entryLists = tier3_TypesQueryCacheEntryMap.values().iterator();
                while (entryLists.hasNext()) {
                    for (Tier3_CacheMapEntry entry : entryLists.next()) {
                        //  a null type list means every type is cached
                        if (!entry.persistedInTransaction
                                && (agreementTypesToCache == null || agreementTypesToCache.contains(entry.agreementTypeId))) {
                            if (log.isDebugEnabled()) {
                                log.debug("Tier3_AgreementCacheEntryMap.cacheEntries() - IN; caching tier 3 entry for oid: " + entry.agreementOid + "; and meta data: " + entry.agreementMetaData);
                            }
                            agreementCache.putAgreementMetaData(entry.agreementOid, entry.agreementMetaData);
                            continue;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Tier3_AgreementCacheEntryMap.cacheEntries() - IN; skipping type: " + entry.agreementTypeId);
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.cacheEntries() - OUT");
                }
            }

            private boolean isAuthorizationGranted() throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.isAuthorizationGranted() - IN");
                }
                boolean isAuthorized = false;
                Iterator<List<Tier3_CacheMapEntry>> entryLists = tier3_TypesQueryCacheEntryMap.values().iterator();
                // Stops at the first entry that grants; an empty map returns false. Because the
                // result is an OR, the unspecified HashMap order only changes how many entries are
                // checked, not the answer.
                while (!isAuthorized && entryLists.hasNext()) {
                    Iterator<Tier3_CacheMapEntry> entries = entryLists.next().iterator();
                    while (!isAuthorized && entries.hasNext()) {
                        Tier3_CacheMapEntry nextCacheEntry = entries.next();
                        if (log.isDebugEnabled()) {
                            log.debug("Tier3_AgreementCacheEntryMap.isAuthorizationGranted() - nextCacheEntry: " + nextCacheEntry);
                        }
                        isAuthorized = canAgreementGrantAuthorization(nextCacheEntry.agreementMetaData);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Tier3_AgreementCacheEntryMap.isAuthorizationGranted() - OUT; isAuthorized: " + isAuthorized);
                }
                return isAuthorized;
            }
        }

        private class Tier3_CacheMapEntry {
            private ObjectIdentifier agreementOid = null;
            private TypeIdentifier agreementTypeId = null;
            private MultilevelSeries agreementVersionSeries = null;
            private AgreementMetaDataCacheEntry agreementMetaData = null;
            private boolean persistedInTransaction;

            /**
             * Copies the oid, type and version series out of the agreement when the entry is
             * built. The agreement must not be null, since it is dereferenced directly.
             */
            private Tier3_CacheMapEntry(AuthorizationAgreement agreement,
                    Map<Long, AgreementMetaDataCacheAuthVersionRange> agreementAuthObjectTargets, boolean persistedInTransaction)
                    throws WTException {
                agreementOid = PersistenceHelper.getObjectIdentifier(agreement);
                agreementTypeId = agreement.getTypeIdentifier();
                agreementVersionSeries = agreement.getVersionSeries();
                agreementMetaData = new AgreementMetaDataCacheEntry(agreement, agreementAuthObjectTargets);
                this.persistedInTransaction = persistedInTransaction;
                if (log.isDebugEnabled()) {
                    log.debug("new Tier3_CacheMapEntry: " + this);
                }
            }

            @Override
            public String toString() {
                return "Tier3_CacheMapEntry - agreementOid: " + agreementOid + "; agreementTypeId: " + agreementTypeId
                        + "; agreementVersionSeries: " + agreementVersionSeries + "; agreementMetaData: "
                        + agreementMetaData + "; persistedInTransaction: " + persistedInTransaction;
            }
        }
}

    /**
     * Return the AuthorizationAgreements that grant access on the given object.
     */
    @Override
    public WTCollection getAuthorizationAgreements(SecurityLabeled object) throws WTException {
        // A RemoteException is wrapped in a WTException, so callers handle a single checked
        // exception type.
        try {
            return AgreementDataModelManager.getAuthorizationAgreements(object);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new WTException(e);
        }
    }

    /**
     * Applies the cache purge or reset recorded in the transaction's global map when the
     * transaction finishes. The other hooks do nothing.
     */
    private class PurgeCacheTransactionListener implements TransactionCommitListener {
        @Override
        public void beforeCompletion() throws WTException { }

        @Override
        public void finishTransaction() throws WTException {
            Map globalValues = Transaction.getGlobalMap();
            
            try {
                // A reset empties the whole agreement cache, and the per-agreement purge in the
                // else branch is not run. Change-item results are then cleared only when that flag
                // is also set, and with a null set rather than named agreements.
                if (getResetCacheFromTrxMap(globalValues)) {
                    agreementCache.reset();
                    
                    if (getClearChangeItemResultCacheFromTrxMap(globalValues)) {
                        clearAgreementsFromCache((Set)null, true);
                    }
                } else {
                    Set agreementSet = getPurgeAgreementsFromTrxMapCache(globalValues);
                    Boolean clearCacheVersions = getClearChangeItemResultCacheFromTrxMap(globalValues);
                    clearAgreementsFromCache(agreementSet, clearCacheVersions.booleanValue());
                }
            } catch (RemoteException e) {
                throw new WTException(e);
            }
        }

        @Override
        public void notifyCommit() { }

        @Override
        public void notifyRollback() { }
    }

    /**
     * Collects approved, non-working-copy agreements whose links were inserted or deleted in this
     * transaction and clears them from the cache when it finishes.
     */
    private class AgreementLinkTransactionListener implements TransactionCommitListener {
        @Override
        public void beforeCompletion() throws WTException {
        }

        @Override
        public void finishTransaction() throws WTException {
            Map globalValues = Transaction.getGlobalMap();

            Set insertedLinkAgreements = (Set) globalValues.get(AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY);
            Set agreementsToBeRefreshed = null;

            //  inserted a link - possibly need to update an agreement in the cache
            if (insertedLinkAgreements != null && !insertedLinkAgreements.isEmpty()) {
                Iterator links = insertedLinkAgreements.iterator();
                while (links.hasNext()) {
                    ObjectReference nextRef = (ObjectReference) links.next();
                    ObjectIdentifier oid = (ObjectIdentifier) nextRef.getKey();
                    //  skip agreements persisted in this transaction
                    if (!PersistenceServerHelper.isPersistedInTransaction(oid)) {
                        Object obj = nextRef.getObject();
                        AuthorizationAgreement agreement = (AuthorizationAgreement) obj;
                        // Only approved agreements that are not working copies trigger a refresh;
                        // links on working copies or unapproved agreements leave the cache as it
                        // is.
                        if (!WorkInProgressHelper.isWorkingCopy(agreement) && isInApprovedState(agreement)) {
                            if (log.isDebugEnabled()) {
                            	log.debug("AgreementLinkTransactionListener: An agreement link has been created for an agreement \n  that is not a working copy and is in the approved state.  Agreement = (" + nextRef + ").  The agreement type will be removed from the cache." );
                            }
                            // The set is created only when an agreement qualifies. If no link
                            // qualifies, it stays null and that null is passed on to
                            // clearAgreementsFromCache().
                            if (agreementsToBeRefreshed == null) agreementsToBeRefreshed = new HashSet();
                            agreementsToBeRefreshed.add(agreement);
                        }
                    }
                }
            }

            Set deletedLinkAgreements = (Set) globalValues.get(AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY);

            //  link was deleted - possibly need to update an agreement in the cache
            if (deletedLinkAgreements != null && !deletedLinkAgreements.isEmpty()) {
                // Deleted agreements are read only when there are deleted links, since it is
                // needed just for that check.
                Set deletedAgreements = (Set) globalValues.get(AGREEMENT_DELETED_AGREEMENT_IDS_KEY);
                Iterator links = deletedLinkAgreements.iterator();
                while (links.hasNext()) {
                    ObjectReference nextRef = (ObjectReference) links.next();
                    boolean agreementWasDeleted = false;

                    // The deleted-agreement set is checked against the reference key, so a link
                    // whose agreement was deleted in this transaction is skipped before
                    // getObject() is called on it.
                    if (deletedAgreements != null && deletedAgreements.contains(nextRef.getKey())) {
                        agreementWasDeleted = true;
                    }
                    if (!agreementWasDeleted) {
                        Object obj = nextRef.getObject();
                        AuthorizationAgreement agreement = (AuthorizationAgreement) obj;
                        // Uses the same approval and working-copy rule as for inserted links, so
                        // both paths add to one set and are cleared with a single call.
                        if (!WorkInProgressHelper.isWorkingCopy(agreement) && isInApprovedState(agreement)) {
                            if (log.isDebugEnabled()) {
                            	log.debug("AgreementLinkTransactionListener: An agreement link has been deleted for an agreement \n  that is not a working copy and is in the approved state.  Agreement = (" + nextRef + ").  The agreement type will be removed from the cache." );
                            }
                            if (agreementsToBeRefreshed == null) agreementsToBeRefreshed = new HashSet();
                            agreementsToBeRefreshed.add(agreement);
                        }
                    }
                }
            }

            clearAgreementsFromCache(agreementsToBeRefreshed);
        }

        @Override
        public void notifyCommit() {
        }

        @Override
        public void notifyRollback() {
        }
    }
} // StandardAgreementService
