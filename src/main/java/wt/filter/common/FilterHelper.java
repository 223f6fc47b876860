/*
 * Static entry points that treat a NavigationFilter2 as an IncludeOrExcludeStringFilter. They
 * create one by class through its reflective "new<SimpleName>" factory, read and set its include
 * flag and spec strings, and test objects against it. The hasNon* and cleanse* families check for,
 * or remove, filter elements carrying a given InvalidFilterElementCode across the filters of a
 * NavigationCriteria, optionally narrowed to some filter classes. Both families delegate to the
 * nested Server class, which does the work on the method server and otherwise forwards the same
 * call there through RemoteMethodServer. The accessors cast without checking, so a filter of
 * another type raises ClassCastException.
 */
package wt.filter.common;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.Persistable;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilter2;
import wt.filter.common.IncludeOrExcludeStringFilter.InvalidFilterElementCode;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class FilterHelper {

    /**
     * Caches reflective factory lookups per filter class. It is a ConcurrentHashMap; concurrent
     * first calls may still look up the same method twice.
     */
    private static final Map<Class<?>, Method> NEW_FILTER_FACTORIES = new ConcurrentHashMap<>(4);

    /**
     * Create a new Filter of the class
     * 
     * @param filterClazz
     *            Class of Filter must implement IncludeOrExcludeStringFilter.
     * @return new IncludeOrExcludeStringFilter
     * @throws WTException
     */
    public static NavigationFilter2 newFilter(Class<?> filterClazz) throws WTException {
        try {
            // Rejects classes that are not IncludeOrExcludeStringFilter subtypes before any
            // reflection; the WTRuntimeException thrown there is caught below and wrapped as a
            // WTException.
            validateFilterType(filterClazz);
            Method factory = NEW_FILTER_FACTORIES.get(filterClazz);
            if (factory == null) {
                // The factory name comes from the simple class name, e.g. ContainerFilter gives
                // newContainerFilter, which must be a public no-argument method; a missing one
                // causes a NoSuchMethodException that is wrapped below.
                factory = filterClazz.getMethod("new" + filterClazz.getSimpleName());
                NEW_FILTER_FACTORIES.put(filterClazz, factory);
            }
            // The factory is static, so it is invoked with a null receiver. An exception thrown
            // inside it arrives as an InvocationTargetException and is wrapped as that, not
            // unwrapped.
            return (NavigationFilter2) factory.invoke(null);
        } catch (Exception ex) {
            // A WTException passes through unchanged; every other exception is wrapped.
            final WTException wte = (ex instanceof WTException) ? (WTException) ex : new WTException(ex);
            throw wte;
        }
    }

    public static boolean isIncludeFilter(NavigationFilter2 filter) {
        return ((IncludeOrExcludeStringFilter) filter).isIncludeFilter();
    }

    public static void setIncludeFilter(NavigationFilter2 filter, boolean isIncludeFilter) throws WTException {
        try {
            ((IncludeOrExcludeStringFilter) filter).setIncludeFilter(isIncludeFilter);
        } catch (Exception e) {
            // A veto or runtime failure from the setter surfaces to callers as a WTException.
            throw (e instanceof WTException) ? (WTException) e : new WTException(e);
        }
    }

    public static Set<String> getFilterElements(NavigationFilter2 filter) {
        return ((IncludeOrExcludeStringFilter) filter).getFilterSpecs();
    }

    public static void setFilterElements(NavigationFilter2 filter, Collection<String> filterSpecs) throws WTException {
        ((IncludeOrExcludeStringFilter) filter).setFilterSpecs(filterSpecs);
    }

    public static boolean passesFilter(NavigationFilter2 filter, Persistable item) throws WTException {
        return ((IncludeOrExcludeStringFilter) filter).passesFilter(item);
    }

    public static void validateFilterType(Class<?> filterClazz) throws WTRuntimeException {
        // isAssignableFrom also accepts IncludeOrExcludeStringFilter itself; a null class fails
        // here with a NullPointerException rather than the WTRuntimeException.
        if (!IncludeOrExcludeStringFilter.class.isAssignableFrom(filterClazz)) {
            throw new WTRuntimeException("Internal error:  filter type " + filterClazz.getName()
                    + " is not supported, filter must be of type " + IncludeOrExcludeStringFilter.class.getName());
        }
    }

    /**
     * Does the NavigationCriteria contain any NonAccessibleFilter
     * 
     * @param criteria
     *            NavigatioContriteria
     * @return true if it contains a non accessible filter and false if none
     * @throws WTException
     */
    public static boolean hasNonAccessibleFilter(NavigationCriteria criteria) throws WTException {
        // Null filter types means every IncludeOrExcludeStringFilter in the criteria is checked.
        return hasInvalidFilter(criteria, InvalidFilterElementCode.NON_ACCESSIBLE, null);
    }

    public static boolean hasNonAccessibleFilter(NavigationCriteria criteria, Collection<Class<?>> filterTypes)
            throws WTException {
        return hasInvalidFilter(criteria, InvalidFilterElementCode.NON_ACCESSIBLE, filterTypes);
    }

    /**
     * Does the NavigationCriteria contain any NonExistentFilter
     * 
     * @param criteria
     *            NavigatioContriteria
     * @return true if it contains a non existent filter and false if none
     * @throws WTException
     */
    public static boolean hasNonExistentFilter(NavigationCriteria criteria) throws WTException {
        return hasInvalidFilter(criteria, InvalidFilterElementCode.NON_EXISTENT, null);
    }

    public static boolean hasNonExistentFilter(NavigationCriteria criteria, Collection<Class<?>> filterTypes)
            throws WTException {
        return hasInvalidFilter(criteria, InvalidFilterElementCode.NON_EXISTENT, filterTypes);
    }

    public static boolean hasInvalidFilter(NavigationCriteria criteria, InvalidFilterElementCode eCode,
            Collection<Class<?>> filterTypes) throws WTException {
        // Routed through Server so that the element checks always run on the method server.
        return Server.remoteHasInvalidFilter(criteria, eCode, filterTypes);
    }
    
    /**
     * Remocve any InvalidFilter from the NavigationCriteria and will return a set of Filters
     * that were removed.
     * @param criteria
     * @return Set of FilterRemoved.
     * @throws WTException
     */
    public static Set<NavigationFilter2> cleanseNonAccessibleFilter(NavigationCriteria criteria) throws WTException {
        // Returns the filters that were changed or dropped, or null when there were none.
        return cleanseInvalidFilters(criteria, InvalidFilterElementCode.NON_ACCESSIBLE, null);
    }

    public static Set<NavigationFilter2> cleanseNonAccessibleFilter(NavigationCriteria criteria,
            Collection<Class<?>> filterTypes) throws WTException {
        return cleanseInvalidFilters(criteria, InvalidFilterElementCode.NON_ACCESSIBLE, filterTypes);
    }

    public static Set<NavigationFilter2> cleanseNonExistentFilter(NavigationCriteria criteria) throws WTException {
        return cleanseInvalidFilters(criteria, InvalidFilterElementCode.NON_EXISTENT, null);
    }

    public static Set<NavigationFilter2> cleanseNonExistentFilter(NavigationCriteria criteria,
            Collection<Class<?>> filterTypes) throws WTException {
        return cleanseInvalidFilters(criteria, InvalidFilterElementCode.NON_EXISTENT, filterTypes);
    }

    public static Set<NavigationFilter2> cleanseInvalidFilters(NavigationCriteria criteria, InvalidFilterElementCode eCode,
            Collection<Class<?>> filterTypes) throws WTException {
        return Server.remoteCleanseInvalidFilters(criteria, eCode, filterTypes);
    }

    public static final class Server implements RemoteAccess {
        private static final String SERVER_CLASS_NAME = Server.class.getName();

        /**
         * Remote method to check if NavigationCriteria has any invalid filter.
         * 
         * @param criteria
         * @param eCode
         * @param filterTypes
         *            the types of Filters it to be checked.
         * @return true if an invalid filter is found
         * @throws WTException
         */
        public static Boolean remoteHasInvalidFilter(NavigationCriteria criteria, InvalidFilterElementCode eCode,
                Collection<Class<?>> filterTypes) throws WTException {
            // Kept as a Boolean so that the Object returned by the remote call can be cast
            // straight into it.
            Boolean hasInvalidFilter = Boolean.FALSE;
            if (criteria == null) {
                return hasInvalidFilter;
            }
            // ServerFlag is true when this code already runs on the method server, so the work is
            // done locally.
            if (RemoteMethodServer.ServerFlag) {
                Collection<NavigationFilter2> filters = criteria.getFilters();
                if (filters != null) {
                    for (NavigationFilter2 filter : filters) {
                        if (isTargetFilterType(filter, filterTypes)) {
                            // Stops at the first filter that has an element with the code; later
                            // filters are not examined.
                            if (((IncludeOrExcludeStringFilter) filter).hasInvalidFilterElement(eCode)) {
                                hasInvalidFilter = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
            } else {
                try {
                    RemoteMethodServer rms = RemoteMethodServer.getDefault();
                    // The client calls this same method by name with the same three parameter
                    // types. The catch wraps every exception, a WTException from the server
                    // included, in a new WTException.
                    hasInvalidFilter = (Boolean) rms
                            .invoke("remoteHasInvalidFilter", SERVER_CLASS_NAME, null, new Class[] {
                                    NavigationCriteria.class, IncludeOrExcludeStringFilter.InvalidFilterElementCode.class,
                                    Collection.class },
                                    new Object[] { criteria, eCode, filterTypes });
                } catch (Exception ex) {
                    throw new WTException(ex);
                }
            }
            return hasInvalidFilter;
        }

        /**
         * Remote method to cleanse invalid elements from the filters of the
         * NavigationCriteria and drop filters left without elements.
         * 
         * @return the changed or removed filters, or null if none
         */
        public static Set<NavigationFilter2> remoteCleanseInvalidFilters(NavigationCriteria criteria,
                InvalidFilterElementCode eCode, Collection<Class<?>> filterTypes) throws WTException {
            // Null criteria gives null, the same answer as "nothing removed".
            if (criteria == null) {
                return null;
            }
            Set<NavigationFilter2> removedFilters = null;
            if (RemoteMethodServer.ServerFlag) {
                Collection<NavigationFilter2> filters = criteria.getFilters();
                removedFilters = new HashSet<>(filters == null ? 0 : filters.size());
                // Emptied filters are collected here and removed only after the loop, because
                // removing from filters while iterating over it would break the iteration.
                Set<NavigationFilter2> removedNavigationFilters = new HashSet<>(filters == null ? 0 : filters.size());
                if (filters != null) {
                    for (NavigationFilter2 filter : filters) {
                        if (isTargetFilterType(filter, filterTypes)) {
                            IncludeOrExcludeStringFilter specFilter = (IncludeOrExcludeStringFilter) filter;
                            // A true return from cleansing marks the filter as changed.
                            if (specFilter.cleanseInvalidFilterElements(eCode)) {
                                removedFilters.add(filter);
                            }
                            // Checked whether or not anything was cleansed, so a target filter
                            // that was already empty is dropped as well.
                            if (!specFilter.isFilterPopulated()) {
                                removedNavigationFilters.add(filter);
                            }
                        }
                    }
                    // Remove any FilterSpecs that no longer have elements.
                    filters.removeAll(removedNavigationFilters);
                    // Merging gives callers both the changed and the dropped filters; a filter in
                    // both sets appears once.
                    removedFilters.addAll(removedNavigationFilters);
                }
            } else {
                try {
                    RemoteMethodServer rms = RemoteMethodServer.getDefault();
                    @SuppressWarnings("unchecked")
                    final Set<NavigationFilter2> rFilters = (Set<NavigationFilter2>) rms
                            .invoke("remoteCleanseInvalidFilters", SERVER_CLASS_NAME, null, new Class[] {
                                    NavigationCriteria.class, IncludeOrExcludeStringFilter.InvalidFilterElementCode.class,
                                    Collection.class },
                                    new Object[] { criteria, eCode, filterTypes });
                    removedFilters = rFilters;
                } catch (Exception ex) {
                    throw new WTException(ex);
                }
            }
            // On either path an empty result is turned into null, so callers test only for null.
            if (removedFilters != null && removedFilters.isEmpty()) {
                removedFilters = null;
            }
            return removedFilters;
        }

        private static boolean isTargetFilterType(NavigationFilter2 filter, Collection<Class<?>> filterTypes) {
            // instanceof already rules out null; filters of any other kind are never targeted.
            if (filter == null || !(filter instanceof IncludeOrExcludeStringFilter)) {
                return false;
            }
            // Null filter types means every string filter is a target.
            if (filterTypes == null) {
                return true;
            }
            for (Class<?> target : filterTypes) {
                // isInstance also matches subclasses, and null entries are skipped. An empty,
                // non-null type list therefore targets no filter at all.
                if (target != null && target.isInstance(filter)) {
                    return true;
                }
            }
            return false;
        }
    }
}
