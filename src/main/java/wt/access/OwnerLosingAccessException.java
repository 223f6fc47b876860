/*
 * Reports that an owner would lose access to objects and exposes those objects as a single
 * conflict that can be resolved by skipping or retrying. getConflictElements builds that element
 * once from objectIdentifiers and caches it. Before that, genConflictElementOids may replace
 * iterated objects with the ids listed for their master in a map stored in the current
 * transaction's shared or global map under EDIT_SLS_MASTERS_TO_OIDS_MAP. The ids have to be set
 * through the protected setter before getConflictElements runs. Setting conflict elements from
 * outside and listing all conflicting objects both throw UnsupportedOperationException.
 */
package wt.access;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictHolder;
import wt.conflict.ResolutionType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Access control exception for objects whose owner would lose access.
 * Provides a single ConflictElement holding the affected objects, resolvable by SKIP or RETRY.
 */
public class OwnerLosingAccessException extends AccessControlException implements ConflictHolder, Serializable {

    /* Transaction map key of master ids mapped to the object ids to report */
    public static final String EDIT_SLS_MASTERS_TO_OIDS_MAP = "EDIT_SLS_MASTERS_TO_OIDS";

    /**
     * Identifiers of the affected objects; null until setObjectIdentifiers is called.
     */
    private WTHashSet objectIdentifiers = null;
    private ConflictElement[] conflictElements = null;

    public WTHashSet getObjectIdentifiers() {
        return objectIdentifiers;
    }

    protected void setObjectIdentifiers(WTHashSet oids) {
        objectIdentifiers = oids;
    }

    public OwnerLosingAccessException() {
    }

    public OwnerLosingAccessException(final String message) {
        super(message);
    }

    public OwnerLosingAccessException(final Exception nestedException) {
        super(nestedException);
    }

    public OwnerLosingAccessException(final Exception nestedException, final String message) {
        super(nestedException, message);
    }

    public OwnerLosingAccessException(final Exception nestedException, final String message, final String resource, final Object[] args) {
        super(nestedException, message, resource, args);
    }

    @Override
    public ConflictElement[] getConflictElements() {
    	// Elements are built once, and later calls return the cached array even if the id set has
    	// changed since.
    	if(conflictElements != null) { return conflictElements; }
        // If there are no ids, or none are left after mapping, an empty array is cached instead.
        if(!objectIdentifiers.isEmpty()) {
            WTHashSet conflictingObjSet = genConflictElementOids();
            if(!conflictingObjSet.isEmpty()) {
                // SKIP and RETRY are the allowed resolutions, SKIP is the default, and the message
                // comes from this exception.
                ConflictElement elem = new ConflictElement(AccessControlConflictType.OWNER_LOSING_ACCESS,
                                                           new ResolutionType[]{ResolutionType.SKIP, ResolutionType.RETRY},
                                                           ResolutionType.SKIP,
                                                           conflictingObjSet,
                                                           getWTMessage());
                conflictElements = new ConflictElement[]{elem};
            } else {
                conflictElements = new ConflictElement[0];
            }
        } else {
            conflictElements = new ConflictElement[0];
        }
        return conflictElements;
    }

    @Override
    public void setConflictElements(ConflictElement[] conflictElements) throws WTPropertyVetoException {
        throw new UnsupportedOperationException( "OwnerLosingAccessException does not support the public setConflictElements() method.");
    }

    @Override
    public Object[] getAllConflictingObjects() {
        throw new UnsupportedOperationException( "OwnerLosingAccessException does not support the getAllConflictingObjects() method."); 
    }

    // Replaces iterated objects by the object ids registered for their master; falls back to the plain ids on failure
    private WTHashSet genConflictElementOids() {
        WTHashSet hashedOids = null;
        // Without a master map in the transaction, the ids are used as they are.
        Map<Long, Set<Long>> masterStripMap = getEditSLsMastersToOidsMap();
        if (masterStripMap == null) {
            hashedOids = objectIdentifiers;
        }else {
            // A copy is inflated so the original id set is left untouched; the refresh runs with
            // access checking disabled on the spec.
            WTHashSet fullSLSet = new WTHashSet(objectIdentifiers);
            try {
                RefreshSpec refreshSpec = new RefreshSpec();
                refreshSpec.setDeleteAction(1);
                refreshSpec.setDisableAccess(true);
                CollectionsHelper.inflate(fullSLSet, refreshSpec);
            } catch(WTPropertyVetoException e) {
                // Any failure while loading falls back to the plain ids instead of raising.
                return objectIdentifiers;
            } catch(WTException e) {
                return objectIdentifiers;
            }
            hashedOids = new WTHashSet();
            HashSet processedMasters = new HashSet();
            for(Iterator refs = fullSLSet.referenceIterator(); refs.hasNext(); ) {
                Iterated obj;
                ObjectReference ref = (ObjectReference)refs.next();
                Persistable pers = ref.getObject();
                // Objects that are not iterated keep their own id.
                if(pers instanceof Iterated) {
                    obj = (Iterated)pers;
                }else {
                    hashedOids.add((ObjectIdentifier)ref.getKey());
                    continue;
                }
                long theMasterId = ((ObjectIdentifier)obj.getMasterReference().getKey()).getId();
                // Each master is expanded only once, and the ids come from the map rather than the
                // loaded objects: versions A.1 and A.2 sharing master 42 add the ids listed for 42
                // a single time.
                if(!processedMasters.contains(theMasterId)) {
                    processedMasters.add(theMasterId);

                    Set<Long> stripIds = masterStripMap.get(theMasterId);
                    // New ids take the class of the reference being processed, so every id added
                    // for a master shares that class.
                    Class persistemClazz = ref.getReferencedClass();
                    for(Long stripId : stripIds) {
                        try {
                            hashedOids.add(ObjectIdentifier.newObjectIdentifier(persistemClazz, stripId));
                        } catch(WTException e) {
                            return objectIdentifiers;
                        }
                    }
                }
            }
            processedMasters.clear(); 
        }
        return hashedOids;
    }

    private Map<Long, Set<Long>> getEditSLsMastersToOidsMap() {
        Map<Long, Set<Long>> result = null;
        try {
            Transaction tx = Transaction.getCurrentTransaction();
            // In a shared transaction the key is read from the shared map; otherwise, including
            // when there is no transaction, it is read from the global map.
            boolean layMap = tx != null && tx.isShared();
            Map txMap = layMap ? Transaction.getSharedMap() : Transaction.getGlobalMap();
            if (txMap != null) {
                // The stored value is cast without checks to a map from master id to a set of
                // object ids.
                result = (Map<Long, Set<Long>>)txMap.get(EDIT_SLS_MASTERS_TO_OIDS_MAP);
            } //if (txMap != null)
        } catch (WTException e) {
        } //catch (WTException e)
        // A WTException while reading the transaction leaves the result null, which makes
        // genConflictElementOids use the plain ids.
        return result;
    }

}
