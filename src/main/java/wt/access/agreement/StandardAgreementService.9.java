package wt.access.agreement;
import com.ptc.core.meta.common.TypeIdentifier;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementCache;
import wt.access.agreement.cache.AgreementMetaDataCacheAuthVersionRange;
import wt.access.agreement.cache.AgreementMetaDataCacheEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.series.MultilevelSeries;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

    protected static final Logger log;

    /**
     * Static, so it is shared by every instance of this service; the evaluator and the transaction
     * listeners all use it directly.
     */
    private static AgreementCache agreementCache = null;

    //  Object keys for values stored in Transaction's global map
    public static final Object AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY = new Object();
    /**
     * Plain Object instances compare by identity, so these keys cannot collide with any other
     * entry in the transaction's global map. Only code holding these constants can reach the
     * values.
     */
    public static final Object AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY = new Object();
    public static final Object AGREEMENT_DELETED_AGREEMENT_IDS_KEY = new Object();
    public static final Object AGREEMENT_INSERTED_LINK_AGREEMENT_REFS_KEY = new Object();
    public static final Object AGREEMENT_DELETED_LINK_AGREEMENT_REFS_KEY = new Object();

    private class DefaultAgreementAuthorizationEvaluator {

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
     * When the transaction finishes, converts the agreement authorized objects of objects deleted
     * in it to proxies.
     */
    private class DeleteEventTransactionListener implements TransactionCommitListener {
        @Override
        public void beforeCompletion() throws WTException { }

        @Override
        public void finishTransaction() throws WTException {
            Map globalValues = Transaction.getGlobalMap();

            WTSet deletedSecurityLabeledObjects = null;
            Set deletedSecurityLabeledObjectSet = (Set) globalValues.get(AGREEMENT_DELETED_SECURITY_LABELED_OBJECTS_KEY);

            deletedSecurityLabeledObjects = AgreementDataModelManager.getAgreementAuthorizedObjects(deletedSecurityLabeledObjectSet);

            // Conversion runs only when at least one deleted object had agreement authorized
            // objects. The reference map comes straight from the global map and is null if nothing
            // stored it.
            if (!deletedSecurityLabeledObjects.isEmpty()) {
                //  convert the agreement authorized objects of the deleted objects to proxies
                HashMap refOBoMap = (HashMap) globalValues.get(AGREEMENT_GENERIC_REFS_TO_OBJECTS_MAP_KEY);
                AgreementDataModelManager.convertAgreementAuthorizedObjectsToProxies(deletedSecurityLabeledObjects, refOBoMap);
            }
        }

        @Override
        public void notifyCommit() {
        }

        @Override
        public void notifyRollback() {
        }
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
}
