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

} // StandardAgreementService
