package wt.access.agreement;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.agreement.cache.AgreementCache;
import wt.enterprise.EnterpriseServiceEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.FolderServiceEvent;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.pom.Transaction;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Agreement service. Its event listeners do not change the agreement cache directly; they record
 * changed agreements or a reset flag in the transaction's global map and register one transaction
 * listener that acts on them when the transaction ends.
 */
public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

    protected static final Logger log;

    /**
     * Cache for the authorization agreements.
     */
    private static AgreementCache agreementCache = null;

    private State approvedLifecycleState = null;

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
     * A plain Object is used as the key so no other entry in the transaction map can equal it.
     */
    public static final Object AGREEMENT_PURGE_CACHE_TRX_LISTENER_KEY = new Object();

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

    public static final Object AGREEMENT_PURGE_CACHE_MAP_KEY = new Object();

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

    public static final Object AGREEMENT_CLEAR_CHANGE_ITEM_RESULT_CACHE_KEY = new Object();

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

    public static final Object AGREEMENT_RESET_CACHE_KEY = new Object();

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

    public static final Object AGREEMENT_LINK_TRX_LISTENER_KEY = new Object();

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

    private enum AgreementScheduleQueueEntryType {
        EXPIRED,
        PENDING_EXPIRATION
    };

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
                                                  "19",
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

}
