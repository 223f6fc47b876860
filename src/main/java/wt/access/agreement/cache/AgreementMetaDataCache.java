/*
 * Holds agreement meta data entries in a managed cache map built through CacheFactory and keyed by
 * ObjectIdentifier. Callers read and store entries one key at a time. Entries can be evicted one
 * by one, by a collection of agreement query keys, by a set of master ids matched against each
 * entry's stored master id, or all at once. Each operation logs at debug level before it touches
 * the map, and the map is the only state shared between calls.
 */
package wt.access.agreement.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.agreement.AuthorizationAgreement;
import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

/**
 * Cache of agreement meta data entries, keyed by the agreement's object identifier.
 */

class AgreementMetaDataCache {

    private static final String CLASSNAME = AgreementMetaDataCache.class.getName();
    private static final int DEFAULT_SIZE = 25;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Raw map from CacheFactory; reads cast every value to AgreementMetaDataCacheEntry, so only
     * such entries may be stored here.
     */
    private final Map agreementMetaData;

    AgreementMetaDataCache() {
        this(DEFAULT_SIZE);
    }

    AgreementMetaDataCache(int size) {
        // The same size value sizes both the cache map and its generic managed-cache callable, so
        // the two stay in step when a non-default size is passed.
        agreementMetaData = CacheFactory.createCacheMap(CacheFactory.newCacheFactory(MBeanUtilities.getProperties(),
                "wt.cache.AgreementMetaDataCache.cacheFactory", CLASSNAME, "AgreementMetaDataCache",
                AbstractCacheMonitor.MonitorType.GENERIC), size, CacheFactory.getGenericManagedCacheCallable(CLASSNAME, size));

    }

    public AgreementMetaDataCacheEntry getAgreementMetaData(ObjectIdentifier key) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.getAgreementMetaData(" + key + ") called");
        }
        return (AgreementMetaDataCacheEntry) agreementMetaData.get(key);
    }

    public void putAgreementMetaData(ObjectIdentifier key, AgreementMetaDataCacheEntry value) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.putAgreementMetaData(" + key + ", " + value + ") called");
        }
        agreementMetaData.put(key, value);
    }

    public void removeAgreementMetaData(WTCollection aggCol) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.removeAgreementMetaData(" + aggCol + ") called");
        }
        // A null collection does nothing.
        if (aggCol == null) return;
        // Only the query keys that the collection yields for AuthorizationAgreement are visited,
        // and of those only ObjectIdentifier keys are evicted; other QueryKey kinds are skipped.
        Iterator qks = aggCol.queryKeyIterator(AuthorizationAgreement.class, true);
        while (qks.hasNext()) {
            QueryKey qk = (QueryKey) qks.next();
            if (qk instanceof ObjectIdentifier) {
                removeAgreementMetaData((ObjectIdentifier) qk);
            }
        }
    }

    public void removeAgreementMetaData(ObjectIdentifier agreementMasterOid) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.removeAgreementMetaData(" + agreementMasterOid + ") called");
        }
        agreementMetaData.remove(agreementMasterOid);
    }

    public void removeAgreementMetaDataForMasters(Set<Long> agreementMasterIds) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.removeAgreementMetaDataForMasters(" + agreementMasterIds + ") called");
        }
        // Matching keys are gathered first and removed after the scan, so the entry set is not
        // changed while it is being iterated.
        WTCollection agrCol = new WTArrayList();
        Iterator it = agreementMetaData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            ObjectIdentifier agrOid = (ObjectIdentifier) me.getKey();
            // Each cached value must be an AgreementMetaDataCacheEntry; its stored master id, not
            // the map key, decides whether it matches.
            Long agreementMasterId = ((AgreementMetaDataCacheEntry) me.getValue()).getAgreementMasterId();
            if (agreementMasterIds.contains(agreementMasterId)) {
                agrCol.add(agrOid);
            }
        }
        // When nothing matched, the removal pass over the collection is skipped.
        if (agrCol.size() > 0) {
            removeAgreementMetaData(agrCol);
        }
    }

    public void clear() {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AgreementMetaDataCache.clear() called");
        }
        agreementMetaData.clear();
    }

    public void setLogLevel(Level level){
       // The logger is static, so this changes the level for every instance of this cache.
       logger.setLevel(level);
    }

    public String getShortName(){
        String shortName = CLASSNAME;
        // For example, wt.access.agreement.cache.AgreementMetaDataCache yields
        // AgreementMetaDataCache; a name without a dot is returned whole.
        int lastDotIndex = shortName.lastIndexOf('.');
        if (lastDotIndex >= 0){
            shortName = shortName.substring(lastDotIndex+1);
        }
        return shortName;
    }

    @Override
    public String toString() {
        return agreementMetaData.toString();
    }
}
