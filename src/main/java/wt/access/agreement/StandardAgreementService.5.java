package wt.access.agreement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.SecurityLabeled;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.enterprise.EnterpriseServiceEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderServiceEvent;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.lifecycle.State;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectIsStaleException;
import wt.pom.UniquenessException;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressServiceEvent;

public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr
{
	/**
	 * Used as the service name of every listener and as the class the schedule queue entries call
	 * back into.
	 */
	private static final String CLASSNAME = StandardAgreementService.class.getName();

	protected static final Logger log;

    private ScheduleQueue agreementScheduleQueue = null;

	private enum AgreementScheduleQueueEntryType
	{
		EXPIRED,
		PENDING_EXPIRATION
	}

	private enum AgreementFeatureStatus
	{
		DISABLED, DISABLED_PERSISTED_AGREEMENTS_EXIST, ENABLED
	}

    private AgreementFeatureStatus agreementFeatureStatus = AgreementFeatureStatus.DISABLED;

    /**
     * Null means no principal is treated as an agreement manager.
     */
    private WTPrincipalReference agreementManagersGroupRef = null;


    /**
     * This is the listener for new iteration events.
     * For every new AuthorizationAgreement iteration that has a predecessor, the
     * agreement data is copied forward from the predecessor iteration.
     */
    class IterationEventListener extends ServiceEventListenerAdapter
    {
        public IterationEventListener(String service)
        {
            super(service);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object eo) throws WTException
        {
            VersionControlServiceEvent be = (VersionControlServiceEvent) eo;
	        WTCollection targetCollection = be.getTargetCollection();

	        // Skips building the map when the event carries no agreement.
	        if ( targetCollection.containsInstance( AuthorizationAgreement.class ) )
	        {
                // get all the authorization agreement iterateds that have predecessors
                WTValuedHashMap agreementMap = new WTValuedHashMap();
                for (Iterator itReg = targetCollection.persistableIterator(AuthorizationAgreement.class, true); itReg.hasNext();)
                {
                    Iterated agreementIter = (Iterated) itReg.next();
                    IterationInfo iterationInfo = agreementIter.getIterationInfo();
                    ObjectReference predRef = (iterationInfo != null) ? iterationInfo.getPredecessor() : null;
                    // First iterations have no predecessor and are skipped, as are predecessor
                    // references without a key. The map is keyed by predecessor, so of two new
                    // iterations of the same predecessor only the last one put is kept.
                    if (predRef != null && predRef.getKey() != null) agreementMap.put(predRef, agreementIter);
                }
                copyForwardAgreementIterations( agreementMap );
	        }
        }
    }

    /**
     * This is the pre-modify listener for modified objects.
     * An AuthorizationAgreement object may only be modified by an agreement manager;
     * for any other user a NotAuthorizedException is thrown.
     */
    class ModifyEventListener extends ServiceEventListenerAdapter
    {
        public ModifyEventListener(String service)
        {
            super(service);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object eo) throws WTException
        {
            KeyedEvent be = (KeyedEvent) eo;
            WTCollection wtc = (WTCollection)be.getEventTarget();
            WTCollection modCollection = wtc.subCollection( AuthorizationAgreement.class, true );

            // Returns before the session principal is looked up when no agreement is being
            // modified.
            if ( modCollection.isEmpty() )
            {
                return;
            }

            WTPrincipal currentUser = SessionHelper.manager.getPrincipal();

            // Unlike checkAgreementWriteAccess, this check applies whether or not access is
            // enforced. Only the first agreement is named in the exception, but throwing vetoes
            // the modification of the whole collection.
            if ( !isAgreementManager(currentUser) )
            {
                Iterator it = modCollection.persistableIterator();

                AuthorizationAgreement modifiedAgreement =
                    (AuthorizationAgreement)it.next();

                throwNotAuthorizedException( currentUser, modifiedAgreement, AccessPermission.MODIFY );
            }
        }
    }

    /**
     * This is the post change listener for Administrative Domain Change Events.
     * It moves the authorized proxies of the agreements to the new admin domain when an
     * agreement is reassigned to a new admin domain.
     */
    class AdminDomainChangeEventListener extends ServiceEventListenerAdapter
    {
        public AdminDomainChangeEventListener( String service )
        {
            super(service);
        }

        @Override
        public void notifyVetoableMultiObjectEvent(Object eo) throws WTException
        {
            // Other event types can arrive here; only administrative domain events carry the
            // domain change.
            if ( !(eo instanceof AdministrativeDomainManagerEvent) )
            {
                return;
            }

            KeyedEvent be = (KeyedEvent) eo;
            WTCollection wtc = (WTCollection)be.getEventTarget();
            WTCollection modCollection = wtc.subCollection( AuthorizationAgreement.class, true );

            // Called even when the event holds no agreement.
            AgreementDataModelManager.changeAgreementAuthorizedProxiesDomain( modCollection );
        }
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
                    "wt.admin.adminResource", "19", new Object[]{"agreement"});
        }

        if( permissionRequired == null )
        {
            log.error("checkAgreementWriteAccess: permissionRequired parameter is null");
            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", "19", new Object[]{"permissionRequired"});
        }

        if( granteePrincipal == null  )
        {
            log.error("checkAgreementWriteAccess: principal parameter is null");
            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", "19", new Object[]{"principal"});
        }

        // Any other permission, such as READ, is rejected as an invalid parameter rather than
        // answered with false.
        if ( !permissionRequired.equals( AccessPermission.CREATE )
                && !permissionRequired.equals( AccessPermission.MODIFY ) )
        {
            log.error("checkAgreementWriteAccess: permissionRequired parameter must be "
                + "AccessPermission.CREATE or AccessPermission.MODIFY.");

            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource", "18",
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
                "wt.admin.adminResource", "19",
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
				"wt.admin.adminResource", "19",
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
            "19",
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
                "19",
                new Object[] { "authObjects" } );
        }

        if ( dateToSearch == null )
        {
            log.error("getLatestRevisionInStateForDate: dateToSearch "
                + "parameter is null.");

            throw new WTInvalidParameterException( null,
                "wt.admin.adminResource",
                "19",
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
}
