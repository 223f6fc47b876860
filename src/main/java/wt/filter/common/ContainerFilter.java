/*
 * Filters WTContained objects by the container each one sits in, comparing the container's OID
 * string against the filter's stored spec strings. passesFilter admits listed containers when the
 * filter is an include filter and unlisted ones when it is an exclude filter, while objects that
 * isFilterableClass rejects pass. setFilterContainers turns container references into those OID
 * strings, and getValidContainers turns the valid specs back into inflated container references.
 * Validation of the spec strings goes through the nested Server class, which forwards the call to
 * the method server when it runs on a client.
 */
package wt.filter.common;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;

@GenAsPersistable(superClass = IncludeOrExcludeStringFilter.class)
public class ContainerFilter extends _ContainerFilter {
    static final long serialVersionUID = 1;

    public ContainerFilter() throws WTException {
        super();
        this.initialize();
    }

    public static ContainerFilter newContainerFilter() throws WTException {
        final ContainerFilter instance = new ContainerFilter();
        return instance;
    }

    /**
     * Filterable Object is a WTContained.
     */
    @Override
    public Class<?> getFilteredObjectRootClass() {
        // WTContained is the type passesFilter casts to once isFilterableClass accepts the object.
        return WTContained.class;
    }

    /**
     * All instances of WTContained is filterable.
     */
    @Override
    public boolean passesFilter(Object obj) throws WTException {
        // Starts as true so that any object isFilterableClass rejects passes untouched.
        boolean result = true;
        if (this.isFilterableClass(obj)) {
            final WTContained contained = (WTContained) obj;
            final ObjectIdentifier oid = this.getObjectIdentifier(contained.getContainerReference());
            boolean foundInList = false;
            // A container reference with no identifier counts as not listed, so an include filter
            // rejects the object and an exclude filter admits it.
            if (oid != null) {
                foundInList = this.getValidFilterSpecs().contains(oid.getStringValue());
            }
            // Example: if the container's OID string is in the valid specs, an include filter
            // returns true and an exclude filter returns false; if it is absent, the results are
            // reversed.
            result = isIncludeFilter() ? foundInList : !foundInList;
        }
        return result;
    }

    public WTSet getValidContainers() throws WTException {
        final Set<String> oidStrings = getValidFilterSpecs();
        // Specs that do not parse as WTContainer OIDs are skipped, so the set can be smaller than
        // the spec count it was sized for.
        final WTSet validContainers = new WTHashSet(oidStrings.size());
        for (String oidString : oidStrings) {
            final ObjectIdentifier oid = parseOidString(oidString, WTContainer.class);
            if (oid != null) {
                validContainers.add(ObjectReference.newObjectReference(oid));
            }
        }
        // Inflation loads the referenced containers, and it is skipped when there is nothing to
        // load.
        if (!validContainers.isEmpty()) {
            CollectionsHelper.inflate(validContainers);
        }
        return validContainers;
    }

    public void setFilterContainers(final WTCollection containers) throws WTException {
        // Stays null for null or empty input, so setFilterSpecs then receives null instead of an
        // empty set.
        Set<String> oidStrings = null;
        if (containers != null && !containers.isEmpty()) {
            // The HashSet collapses references to the same container into one spec string.
            oidStrings = new HashSet<String>(containers.size());
            for (Iterator<?> iter = containers.referenceIterator(); iter.hasNext();) {
                final WTReference ref = (WTReference) iter.next();
                final ObjectIdentifier oid = this.getObjectIdentifier(ref);
                // References that yield no identifier are dropped silently.
                if (oid != null) {
                    oidStrings.add(oid.getStringValue());
                }
            }
        }
        this.setFilterSpecs(oidStrings);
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
        // Validation goes through Server so that it always runs on the method server, whichever
        // side calls it.
        return Server.remoteValidateFilterSpecs(filterSpecs);
    }

    public static final class Server implements RemoteAccess {
        private static final String SERVER_CLASS_NAME = Server.class.getName();

        /**
         * Server method for validating OID for container filters.
         * 
         * @param oidStrings
         *            defined filterOidString
         * @return invalid oid and reason why they are invalid
         */
        public static Map<String, InvalidFilterElementCode> remoteValidateFilterSpecs(final Collection<String> oidStrings) {
            // The result is null when the input is null or empty, when nothing is invalid, or when
            // validation fails.
            Map<String, InvalidFilterElementCode> invalidSpecs = null;
            if (oidStrings != null && !oidStrings.isEmpty()) {
                try {
                    // On the server, specs are checked as WTContainer OIDs. On a client, this same
                    // method is invoked by name on the method server, where the first branch then
                    // runs.
                    if (RemoteMethodServer.ServerFlag) {
                        // All WTContainers
                        invalidSpecs = IncludeOrExcludeStringFilter.validateOidStrings(oidStrings, WTContainer.class);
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
                    // An empty map is turned into null so callers need only a null check. Because
                    // any throwable above is swallowed and also ends here as null, a failed
                    // validation looks the same as one that found nothing invalid.
                    if (invalidSpecs == null || invalidSpecs.isEmpty()) {
                        invalidSpecs = null;
                    }
                }
            }
            return invalidSpecs;
        }
    }
}
