/*
 * Decides whether persistable objects pass a filter, based on a set of object identifier strings
 * used as filter specs. The filter works in include mode or exclude mode. The specs are split
 * lazily into three caches: plain object oids, oids of classes assignable to Mastered, and
 * control-branch strings of the form "wt.vc.ControlBranch:<branchId>". passesFilter first matches
 * the object's own oid. For iterated objects it then tries the master reference and the branch id.
 * setFilterSpecs clears the caches so they are rebuilt on the next lookup. Validation runs in the
 * nested Server class, either on the method server or by forwarding the call there.
 */
package wt.filter.common;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * A filter that will pass or fail every object in the session
 * based on whether or not it is included in the list of filter
 * specs (where a filter spec is the string Object Identifier
 * of the object).
 */
@GenAsPersistable(superClass=IncludeOrExcludeStringFilter.class)
public class ObjectFilter extends _ObjectFilter
{
    static final long serialVersionUID = 1;

    // Class name prefix of control branch oid strings
    private static final String CONTROL_BRANCH_CLASS_NAME = ControlBranch.class.getName();
    // Cache to avoid redundant Class.forName lookups
    private static final Map<String, Class<?>> classNameToClassTypeCache = new HashMap<String, Class<?>>();

    /**
     * The cached String oids of the objects passed into the filter.
     */
    private Set<String> cachedOids = null;

    /**
     * The cached String oids of the masters passed into the filter.
     */
    private Set<String> cachedMasterOids = null;

    /**
     * The cached String oids of the control branches passed into
     * the filter (in the format "wt.vc.ControlBranch:<branchId>",
     * where <branchId> is the branchId of the control branch).
     */
    private Set<String> cachedControlBranchOids = null;

    /**
     * Runs the inherited initialize. The oid caches start null and are built on the first lookup.
     */
    public ObjectFilter() throws WTException
    {
        initialize();
    }

    public static ObjectFilter newObjectFilter() throws WTException
    {
        ObjectFilter instance = new ObjectFilter();
        return instance;
    }

    @Override
    public Class<?> getFilteredObjectRootClass()
    {
        return Persistable.class;
    }

    /**
     * Objects outside the filterable class pass in both modes. The checks run in order: object
     * oid, then master oid, then branch id, and each later check runs only if the earlier ones
     * found nothing. An object whose persist info has no oid counts as not found, so it fails an
     * include filter and passes an exclude filter.
     */
    @Override
    public boolean passesFilter(Object obj) throws WTException
    {
        if (!isFilterableClass(obj))
        {
            return true;
        }

        Persistable persistable = (Persistable) obj;
        ObjectIdentifier oid = persistable.getPersistInfo().getObjectIdentifier();
        boolean found = false;
        if (oid != null)
        {
            // Check if object oid matches
            found = getCachedOids().contains(oid.getStringValue());
            // Only iterated objects have a master and a branch that can be matched.
            if (!found && (obj instanceof Iterated))
            {
                Iterated iterated = (Iterated) obj;
                // The isEmpty guard avoids building the master reference string when no master
                // specs are configured.
                if (!getCachedMasterOids().isEmpty())
                {
                    // Check if master oid matches
                    String masterOidString = iterated.getMasterReference().toString();
                    found = getCachedMasterOids().contains(masterOidString);
                }

                if (!found && !getCachedControlBranchOids().isEmpty())
                {
                    // Check if branch id matches
                    long branchId = iterated.getBranchIdentifier();
                    // For example, branchId 42 gives "wt.vc.ControlBranch:42". separateOids
                    // recognises strings of exactly this shape as control-branch specs.
                    String controlBranchOidString = CONTROL_BRANCH_CLASS_NAME + ":" + branchId;
                    found = getCachedControlBranchOids().contains(controlBranchOidString);
                }
            }
        }

        // In include mode the result is found; in exclude mode it is inverted.
        return isIncludeFilter() ? found : !found;
    }

    /**
     * Each cache getter calls loadOidCaches first, so any getter can be the first one called.
     */
    private Set<String> getCachedOids()
    {
        loadOidCaches();
        return cachedOids;
    }

    private Set<String> getCachedMasterOids()
    {
        loadOidCaches();
        return cachedMasterOids;
    }

    private Set<String> getCachedControlBranchOids()
    {
        loadOidCaches();
        return cachedControlBranchOids;
    }

    /**
     * The next getter call rebuilds all three sets from the current specs.
     */
    private void clearOidCaches()
    {
        cachedOids = null;
        cachedMasterOids = null;
        cachedControlBranchOids = null;
    }

    private void loadOidCaches()
    {
        // A non-null cachedOids marks the caches as built, because all three sets are assigned
        // together below.
        if (cachedOids != null)
        {
            return;
        }
        // The HashSet constructor copies the valid specs, so separateOids removes entries from
        // this copy rather than from the filter's own spec collection.
        cachedOids = new HashSet<String>(getValidFilterSpecs());
        cachedMasterOids = new HashSet<String>();
        cachedControlBranchOids = new HashSet<String>();
        separateOids(cachedOids, cachedMasterOids, cachedControlBranchOids);
    }

    /**
     * Classifies each oid by the text before its first colon. An exact match with the
     * ControlBranch class name puts it with the control branches. A loadable class assignable to
     * Mastered, such as a part master class, puts it with the masters. Everything else stays in
     * srcOids as a plain object oid.
     */
    private static void separateOids(final Collection<String> srcOids, final Collection<String> masterOids,
            final Collection<String> controlBranchOids)
    {
        try
        {
            // Copy master and control branch oids into their collections,
            // then remove them from srcOids
            for (String oid : srcOids)
            {
                // A string with no colon gives the whole string as the class name. If that name
                // does not load as a class, the string stays in srcOids.
                String[] parts = oid.split(":");
                String className = parts[0];
                if (CONTROL_BRANCH_CLASS_NAME.equals(className))
                {
                    controlBranchOids.add(oid);
                }
                else
                {
                    Class<?> classType = getClassType(className);
                    if (classType != null && Mastered.class.isAssignableFrom(classType))
                    {
                        masterOids.add(oid);
                    }
                }
            }
            // Entries are removed only after the loop finishes, so srcOids is not modified while
            // it is being iterated. If an exception is thrown, the collections are left as far as
            // they were filled.
            srcOids.removeAll(masterOids);
            srcOids.removeAll(controlBranchOids);
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Builds references for the specs that parse as Persistable oids, skips specs that do not
     * parse, and inflates all the references in one batch.
     */
    public WTSet getValidObjects() throws WTException
    {
        Set<String> filterSpecs = getValidFilterSpecs();
        WTSet validObjects = new WTHashSet(filterSpecs.size());
        for (String specOid : filterSpecs)
        {
            ObjectIdentifier oid = parseOidString(specOid, Persistable.class);
            if (oid != null)
            {
                ObjectReference objRef = ObjectReference.newObjectReference(oid);
                validObjects.add(objRef);
            }
        }
        // Inflation is skipped when no spec parsed.
        if (!validObjects.isEmpty())
        {
            CollectionsHelper.inflate(validObjects);
        }
        return validObjects;
    }

    /**
     * Converts the references to oid strings and drops references without an identifier. A null or
     * empty collection sets the specs to null.
     */
    public void setFilterObjects(WTCollection objs) throws WTException
    {
        Set<String> filterSpecs = null;
        if (null != objs && !objs.isEmpty())
        {
            filterSpecs = new HashSet<String>(objs.size());
            ObjectIdentifier oid;
            for (Iterator<?> i = objs.referenceIterator(); i.hasNext();)
            {
                oid = getObjectIdentifier((WTReference) i.next());
                if (oid != null)
                {
                    filterSpecs.add(oid.getStringValue());
                }
            }
        }
        setFilterSpecs(filterSpecs);
    }

    @Override
    public void setFilterSpecs(Collection<String> filterObjectOids) throws WTException
    {
        // Cleared before the specs change, so the cached split never describes the old specs.
        clearOidCaches();
        super.setFilterSpecs(filterObjectOids);
    }

    /**
     * Delegates to Server, which validates on the method server.
     */
    @Override
    protected Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> validateFilterSpecs(Collection<String> oidStrings)
    {
        return Server.remoteValidateFilterSpecs(oidStrings);
    }

    /**
     * Returns the subset of control-branch strings whose branch exists and has at least one
     * iteration, or null if there are none. The first query reads the ControlBranch rows and their
     * masters, and groups the branch ids by master class. The second query is a union of one query
     * per iteration class, and it returns the branch ids that have iterations.
     */
    private static Set<String> checkControlBranchAccess(final Collection<String> controlBranchOidStrings)
    {
        if (null == controlBranchOidStrings || controlBranchOidStrings.isEmpty())
        {
            return null;
        }

        Set<String> result = new HashSet<String>(controlBranchOidStrings.size());

        Map<Long, Set<String>> branchIdsToOids = new HashMap<Long, Set<String>>();
        for (String oid : controlBranchOidStrings)
        {
            Long branchId;
            try
            {
                String[] parts = oid.split(":");
                // For example, "wt.vc.ControlBranch:42" yields 42. Strings with no id part, or a
                // non-numeric id part, are skipped.
                branchId = new Long(parts[1]);
            }
            catch (Throwable t)
            {
                continue;
            }

            // Strings are grouped by their parsed id, so each id is queried once and every string
            // carrying that id can be added back to the result later.
            Set<String> oids = branchIdsToOids.get(branchId);
            if (null == oids)
            {
                oids = new HashSet<String>(3);
                branchIdsToOids.put(branchId, oids);
            }
            oids.add(oid);
        }

        if (branchIdsToOids.isEmpty())
        {
            return null;
        }

        try
        {
            // Get all branch ids that are valid
            QuerySpec qs = new QuerySpec();
            int idx = qs.appendClassList(ControlBranch.class, false);

            // Each result row holds two references: arr[0] is the branch's own identifier and
            // arr[1] is the key of its master.
            qs.appendSelectReference("thePersistInfo.theObjectIdentifier", idx, true);

            qs.appendSelectReference("masterReference.key", idx, true);

            // Passing a long array makes this condition match any of the collected branch ids.
            SearchCondition sc = new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id",
                    toLongArray(branchIdsToOids.keySet()));

            qs.appendWhere(sc, new int[]
                    { idx });

            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

            Map<Class<?>, Set<Long>> masterClassesToBranchIds = new HashMap<Class<?>, Set<Long>>();
            while (qr.hasMoreElements())
            {
                Object[] arr = (Object[]) qr.nextElement();
                ObjectReference cbRef = (ObjectReference) arr[0];
                ObjectReference masterRef = (ObjectReference) arr[1];
                // Branch ids are collected per master class, because the iteration class to query
                // is derived from the master class.
                Long validBranchId = ((ObjectIdentifier) (cbRef.getKey())).getId();
                String masterClassName = masterRef.getKey().getClassname();
                Class<?> masterClass = getClassType(masterClassName);
                Set<Long> idSet = masterClassesToBranchIds.get(masterClass);
                if (idSet == null)
                {
                    idSet = new HashSet<Long>();
                    masterClassesToBranchIds.put(masterClass, idSet);
                }
                idSet.add(validBranchId);
            }

            CompoundQuerySpec cqs = new CompoundQuerySpec();
            cqs.setSetOperator(SetOperator.UNION_ALL);
            for (Class<?> masterClass : masterClassesToBranchIds.keySet())
            {
                Class<?> iterClass;
                try
                {
                    // The iteration class is the valid class on the master's "iteration" role.
                    // Masters that have no such role are skipped.
                    iterClass = WTIntrospector.getClassInfo(masterClass).getOtherSideRole("iteration").getValidClass();
                }
                catch (WTIntrospectionException e)
                {
                    continue;
                }
                QuerySpec qs2 = new QuerySpec();
                int idx2 = qs2.appendClassList(iterClass, false);
                // Only the branchId column is selected, because that is all the result needs.
                qs2.appendSelectAttribute("iterationInfo.branchId", 0, false);
                SearchCondition sc2 = new SearchCondition(iterClass, "iterationInfo.branchId",
                        toLongArray(masterClassesToBranchIds.get(masterClass)));
                qs2.appendWhere(sc2, new int[]
                        { idx2 });
                cqs.addComponent(qs2);
            }

            // UNION_ALL can return the same branch id more than once, but adding to the result set
            // removes the duplicates.
            QueryResult qr2 = PersistenceHelper.manager.find(cqs);
            while (qr2.hasMoreElements())
            {
                Object[] arr = (Object[]) qr2.nextElement();
                BigDecimal b = (BigDecimal) arr[0]; // numeric column is returned as BigDecimal
                // Maps the numeric id back to every original string carrying it. An exception
                // anywhere in the try block leaves the result with whatever was added so far.
                result.addAll(branchIdsToOids.get(b.longValue()));
            }
        }
        catch (Throwable t)
        {

        }

        // An empty result is reported as null; the caller treats null as "none passed".
        return result.isEmpty() ? null : result;
    }

    /**
     * Converts collection of Number objects to primitive long array.
     * 
     * @param numbers
     *            Numbers from which to obtain long values
     * @return long array that has long value of NumberS from <i>numbers</i> in
     *         the same order that they are returned by iteration over
     *         <i>numbers</i>, or null if <i>numbers</i> is null or empty
     */
    private static long[] toLongArray(final Collection<? extends Number> numbers)
    {
        if (null == numbers || numbers.isEmpty())
        {
            return null;
        }

        long[] result = new long[numbers.size()];
        int c = 0;
        for (Iterator<? extends Number> i = numbers.iterator(); i.hasNext(); ++c)
        {
            result[c] = i.next().longValue();
        }
        return result;
    }

    /**
     * Caches failures too, as null values, so a bad class name is not retried; access to the shared
     * HashMap is synchronized on the class.
     */
    private static synchronized Class<?> getClassType(final String className)
    {
        Class<?> toReturn = classNameToClassTypeCache.get(className);
        if (toReturn == null)
        {
            try
            {
                toReturn = Class.forName(className);
            }
            catch (Throwable t)
            {
                // Ignore
            }
            classNameToClassTypeCache.put(className, toReturn);
        }
        return toReturn;
    }

    /**
     * Remote-access helper. Each method checks ServerFlag: on the method server it does the work,
     * and otherwise it invokes itself there by name with the same arguments.
     */
    public static final class Server implements RemoteAccess
    {
        private static final String SERVER_CLASS_NAME = Server.class.getName();

        /**
         * Returns a map from each invalid spec to its code, or null if every spec is valid. Specs
         * that fail the parse and type check keep their code from validateOidStrings. The
         * remaining master and control-branch specs are then access-checked, and those not
         * confirmed are marked NON_ACCESSIBLE. Plain object oids get no check beyond the first
         * one.
         */
        public static Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> remoteValidateFilterSpecs(Collection<String> oidStrings)
        {
            if (oidStrings == null || oidStrings.isEmpty())
            {
                return null;
            }

            Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> invalidCodes = null;
            try
            {
                if (RemoteMethodServer.ServerFlag)
                {

                    invalidCodes = IncludeOrExcludeStringFilter.validateOidStrings(oidStrings, Persistable.class);

                    // A map is created here so that the key removal and the puts below can run.
                    if (invalidCodes == null)
                    {
                        invalidCodes = new HashMap<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode>();
                    }

                    // Holds the specs that passed the first check.
                    Collection<String> refdOids = new HashSet<String>(oidStrings);
                    refdOids.removeAll(invalidCodes.keySet());
                    Collection<String> controlBranchOids, masterOids;
                    if (refdOids.isEmpty())
                    {
                        // Everything passed.
                        return invalidCodes.isEmpty() ? null : invalidCodes;
                    }
                    else
                    {
                        masterOids = new HashSet<String>(refdOids.size());
                        controlBranchOids = new HashSet<String>(refdOids.size());
                        // After this call, refdOids holds only the plain oids, and they are not
                        // checked any further.
                        separateOids(refdOids, masterOids, controlBranchOids);
                    }

                    // Check access to the masters
                    if (!masterOids.isEmpty())
                    {
                        Set<String> masterAccessFails = new HashSet<String>(masterOids);
                        // The returned set is removed from the copy, and every master left in the
                        // copy is marked. A null return leaves all of them marked.
                        Set<String> failedAccess = IncludeOrExcludeStringFilter.checkMasterAccess(masterAccessFails);
                        if (failedAccess != null)
                        {
                            masterAccessFails.removeAll(failedAccess);
                        }
                        for (Iterator<String> i = masterAccessFails.iterator(); i.hasNext();)
                        {
                            invalidCodes.put(i.next(), IncludeOrExcludeStringFilter.InvalidFilterElementCode.NON_ACCESSIBLE);
                        }
                    }

                    if (!controlBranchOids.isEmpty())
                    {
                        Set<String> controlBranchAccessFails = new HashSet<String>(controlBranchOids);
                        // checkControlBranchAccess returns the strings whose branch was found with
                        // iterations. A null return means none were found, so every control-branch
                        // spec is marked.
                        Set<String> failedAccess = ObjectFilter.checkControlBranchAccess(controlBranchAccessFails);
                        if (failedAccess != null)
                        {
                            controlBranchAccessFails.removeAll(failedAccess);
                        }
                        for (Iterator<String> i = controlBranchAccessFails.iterator(); i.hasNext();)
                        {
                            invalidCodes.put(i.next(), IncludeOrExcludeStringFilter.InvalidFilterElementCode.NON_ACCESSIBLE);
                        }
                    }
                }
                else
                {
                    // On the client, the call is forwarded by method name and class name, and on
                    // the server it runs this same method again with ServerFlag true.
                    invalidCodes = (Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode>) RemoteMethodServer.getDefault().invoke(
                            "remoteValidateFilterSpecs", SERVER_CLASS_NAME, null, new Class[]
                            { Collection.class }, new Object[]
                            { oidStrings });
                }
            }
            catch (Throwable e)
            {
                // Any failure is rethrown unchecked, because neither this method nor
                // validateFilterSpecs declares a checked exception.
                throw new RuntimeException(e);
            }

            // An empty map is normalised to null, so the caller only needs to test for null.
            return (invalidCodes == null || invalidCodes.isEmpty()) ? null : invalidCodes;
        }
    }
}
