package wt.filter.common;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Exclude-only filter over part usage links: a link fails when its parent part's master is listed,
 * so that part is not expanded further.
 */
@GenAsPersistable(superClass = IncludeOrExcludeStringFilter.class)
public class BlackBoxFilter extends _BlackBoxFilter {
    static final long serialVersionUID = 1;

    private static final transient Logger logger = LogR.getLogger(BlackBoxFilter.CLASSNAME);

    public BlackBoxFilter() throws WTException {
        super();
        this.initialize();
    }

    public static BlackBoxFilter newBlackBoxFilter() throws WTException {
        final BlackBoxFilter instance = new BlackBoxFilter();
        return instance;
    }

    @Override
    protected void initialize() throws WTException {
        try {
            super.initialize();
            // Calls the superclass setter directly because the override below ignores every value
            // and would leave the include flag unset.
            super.setIncludeFilter(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Get the root requires WTPartUsageLink as the root
     * for passesFilter
     * @see wt.filter.common.IncludeOrExcludeStringFilter#getFilteredObjectRootClass()
     */
    @Override
    public Class<?> getFilteredObjectRootClass() {
        return WTPartUsageLink.class;
    }

    /**
     * Set the class spec (external) It can only be empty or null
     * @see wt.filter.common.IncludeOrExcludeStringFilter#setClassSpec(java.lang.String)
     */
    @Override
    public void setClassSpec(String classSpec) throws WTPropertyVetoException {
        // Class specs are always ignored because the filterable class is fixed to the usage link;
        // a non-empty value is only logged.
        if (classSpec != null && !classSpec.isEmpty()) {
            logger.error("Error: " + CLASSNAME + " cannot be defined with filterable classes.");
        }
    }

    /**
     * All instances of WTPartUsageLink is filterable.
     */
    @Override
    public boolean passesFilter(Object obj) throws WTException {
        boolean result = true;
        if (isFilterableClass(obj)) {
            final WTPartUsageLink link = (WTPartUsageLink) obj;
            ObjectIdentifier usedByOid = null;
            try {
                // Any failure resolving the parent master is propagated as a WTException.
                usedByOid = this.getObjectIdentifier(link.getUsedBy().getMasterReference());
            } catch (Throwable error) {
                throw error instanceof WTException ? (WTException) error : new WTException(error);
            }
            // The link fails the filter when the used by master is in the
            // filter specs, so the black box part is not expanded.
            result = usedByOid == null ? true : !this.getValidFilterSpecs().contains(usedByOid.getStringValue());
        }
        return result;
    }

    /**
     * By Definition this filter can only be used as an exclude filter.
     * 
     * @param includeFilter
     */
    @Override
    public void setIncludeFilter(boolean includeFilter) {
        // The include flag is never changed here; asking for true is only logged, so the filter
        // stays exclude-only.
        if (includeFilter) {
            logger.error("Error: " + CLASSNAME + " cannot be defined as an include filter.");
        }
    }

    /**
     * Specs that do not parse as part master OIDs are dropped, so the result can be smaller than
     * the spec set.
     */
    public WTSet getValidPartMasters() throws WTException {
        final Set<String> oidStrings = getValidFilterSpecs();
        final WTSet validPartMasters = new WTHashSet(oidStrings.size());
        for (String oidString : oidStrings) {
            final ObjectIdentifier oid = parseOidString(oidString, WTPartMaster.class);
            if (oid != null) {
                validPartMasters.add(ObjectReference.newObjectReference(oid));
            }
        }
        // Inflation is skipped for an empty set, which avoids a fetch with nothing to load.
        if (!validPartMasters.isEmpty()) {
            CollectionsHelper.inflate(validPartMasters);
        }
        return validPartMasters;
    }

    /**
     * Null or empty input clears the specs; otherwise parts are reduced to their masters so all
     * iterations of one part share one spec.
     */
    public void setFilterPartMasters(final WTCollection partMasters) throws WTException {
        if (partMasters == null || partMasters.isEmpty()) {
            this.setFilterSpecs(null);
        } else {
            final Set<String> oidStrings = new HashSet<>(partMasters.size());
            for (Iterator<?> iter = partMasters.referenceIterator(); iter.hasNext();) {
                WTReference ref = (WTReference) iter.next();
                // The part is fetched to reach its master reference; an unresolvable part is
                // skipped rather than failing the whole call.
                if (WTPart.class.isAssignableFrom(ref.getReferencedClass())) {
                    final WTPart thePart = (WTPart) ref.getObject();
                    if (thePart == null) {
                        continue;
                    } else {
                        ref = thePart.getMasterReference();
                    }
                }
                final ObjectIdentifier oid = getObjectIdentifier(ref);
                if (oid != null) {
                    oidStrings.add(oid.getStringValue());
                }
            }
            this.setFilterSpecs(oidStrings);
        }
    }

    /**
     * Static invocation to validate the filter specs.
     * 
     * @param filterSpecs
     *            the OID strings to be validated.
     * @return a Map where key is the OID string defined and value is an enum
     *         InvalidFilterElementCode specifying the reason why the OID is
     *         INVALID
     */
    @Override
    protected Map<String, InvalidFilterElementCode> validateFilterSpecs(final Collection<String> filterSpecs) {
        return Server.remoteValidateFilterSpecs(filterSpecs);
    }

    /**
     * Runs validation on the method server; client calls are forwarded there through the remote
     * method server.
     */
    public static final class Server implements RemoteAccess {
        private static final String SERVER_CLASS_NAME = Server.class.getName();

        /**
         * Server method for validating OID for blackbox filters (PartMaster)
         * 
         * @param oidStrings
         *            defined filterOidString
         * @return invalid oid and reason why they are invalid
         */
        public static Map<String, InvalidFilterElementCode> remoteValidateFilterSpecs(
                final Collection<String> oidStrings) {
            Map<String, InvalidFilterElementCode> invalidSpecs = null;
            if (oidStrings != null && !oidStrings.isEmpty()) {
                try {
                    // On the server: first drop OIDs that are not part masters, then mark the rest
                    // that fail the access check as not accessible.
                    if (RemoteMethodServer.ServerFlag) {
                        // All PartMasters
                        invalidSpecs = IncludeOrExcludeStringFilter.validateOidStrings(oidStrings, WTPartMaster.class);
                        // An empty map is created so access results can be added when every OID is
                        // a valid master.
                        if (invalidSpecs == null) {
                            invalidSpecs = new HashMap<>();
                        }
                        // Valid part masters that fail the access check
                        // are marked as not accessible
                        Set<String> partMasterSpecs = new HashSet<>(oidStrings);
                        // Only well-formed masters go to the access check, so each OID gets a
                        // single reason.
                        partMasterSpecs.removeAll(invalidSpecs.keySet());
                        Set<String> accessibleMasterOidStrings = IncludeOrExcludeStringFilter
                                .checkMasterAccess(partMasterSpecs);
                        // A null access result leaves every remaining master marked not
                        // accessible.
                        if (accessibleMasterOidStrings != null) {
                            partMasterSpecs.removeAll(accessibleMasterOidStrings);
                        }
                        for (final String oidString : partMasterSpecs) {
                            invalidSpecs.put(oidString, InvalidFilterElementCode.NON_ACCESSIBLE);
                        }
                    } else {
                        Collection<String> specs = oidStrings;
                        final RemoteMethodServer rms = RemoteMethodServer.getDefault();
                        @SuppressWarnings("unchecked")
                        final Map<String, InvalidFilterElementCode> invalidFilterSpecs = (Map<String, InvalidFilterElementCode>) rms.invoke(
                                "remoteValidateFilterSpecs", SERVER_CLASS_NAME, null, new Class[] { Collection.class },
                                new Object[] { specs });
                        invalidSpecs = invalidFilterSpecs;
                    }
                } catch (Throwable error) {
                    // Validation errors are not propagated.
                } finally {
                    // Null always means "nothing invalid", covering errors swallowed above as well
                    // as an empty map.
                    if (invalidSpecs == null || invalidSpecs.isEmpty()) {
                        invalidSpecs = null;
                    }
                }
            }
            return invalidSpecs;
        }

    }
}
