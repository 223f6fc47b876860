/*
 * Finds, for each given iteration identifier, the master it belongs to and either how many
 * iterations share that master or which iterations they are. Input identifiers are grouped by
 * class name, and each class gets its own query that joins that class's rows to themselves on the
 * master reference id. The per-class queries are combined with UNION and run as one compound
 * query. The rows are then collated into result objects that are shared by every input with the
 * same master, and inputs that matched no row map to null. Both entry points follow the same sort,
 * query and collate order and keep no state between calls.
 */
package wt.access;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Performs operations related to all the versions of a particular object.
 */
class AllVersionsHelper {

    /**
     * Logger for performance messages.
     */
    private static Logger PERFORMANCE_LOGGER = LogR.getLogger("wt.access.AllVersionsHelper.performance");

    /**
     * Attribute paths for an object's own class name and id and for its master reference; the
     * query specs select, join, group and order on these.
     */
    private static final String CLASSNAME_THE_PERSIST_INFO = "thePersistInfo.theObjectIdentifier.classname";
    private static final String ID_THE_PERSIST_INFO = "thePersistInfo.theObjectIdentifier.id";
    private static final String CLASSNAME_KEY_MASTER_REFERENCE = "masterReference.key.classname";
    private static final String ID_MASTER_REFERENCE = "masterReference.key.id";
    /**
     * Column aliases give every UNION member the same names for these columns, so the compound
     * ORDER BY can refer to them.
     */
    private static final String INOBJCLASS_ALIAS = "InObjClass";
    private static final String INOBJID_ALIAS = "InObjId";
    private static final String MASTERREFID_ALIAS = "MasterRefId";

    /**
     * Maps each input iteration to an AllVersionCountsResult holding its master and the number of
     * iterations of that master, or to null when the query returned no row for it. Example: inputs
     * 10 and 11 under one master that has three iterations give two keys that share one result,
     * with count 3 and inputs {10, 11}. Each phase's elapsed time is logged at debug level on the
     * performance logger, and the timing has no effect on the result.
     */
    static Map<ObjectIdentifier, AllVersionCountsResult> getAllVersionCounts(Set<ObjectIdentifier> driverVersions)
            throws WTException {
        long startTime = System.currentTimeMillis();
        Map<String, List<Long>> oidsByClassType = sortOidsByClassType(driverVersions);
        if (PERFORMANCE_LOGGER.isDebugEnabled()) {
            PERFORMANCE_LOGGER
                    .debug("Time taken for sortOidsByClassType call: " + (System.currentTimeMillis() - startTime) + " ms.");
        }

        startTime = System.currentTimeMillis();
        QueryResult queryResults = doGetAllVersionCountsQuery(oidsByClassType);
        if (PERFORMANCE_LOGGER.isDebugEnabled()) {
            PERFORMANCE_LOGGER.debug(
                    "Time taken for doGetAllVersionCountsQuery call: " + (System.currentTimeMillis() - startTime) + " ms.");
        }

        startTime = System.currentTimeMillis();
        Map<ObjectIdentifier, AllVersionCountsResult> collatedResults = collateGetAllVersionCountsQueryResults(queryResults,
                driverVersions);
        if (PERFORMANCE_LOGGER.isDebugEnabled()) {
            PERFORMANCE_LOGGER.debug("Time taken for collateGetAllVersionCountsQueryResults call: "
                    + (System.currentTimeMillis() - startTime) + " ms.");
        }
        return collatedResults;
    }

    /**
     * Builds one grouped count query per class and unions them. The ordering on the master id
     * alias matters, because collateGetAllVersionCountsQueryResults starts a new result whenever
     * the master changes, so all rows of one master must arrive together.
     */
    private static QueryResult doGetAllVersionCountsQuery(Map<String, List<Long>> oidsByClassType) throws WTException {
        try {
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            cqs.setAdvancedQueryEnabled(true);

            for (Map.Entry<String, List<Long>> next : oidsByClassType.entrySet()) {
                QuerySpec qs = allVersionCountsQuerySpec(next.getKey(), next.getValue());
                cqs.addComponent(qs);
            }

            // Iterated.class only anchors the attribute; the alias ties the ordering to the master
            // id column aliased the same way in each component.
            ClassAttribute masterRefId = new ClassAttribute(Iterated.class, ID_MASTER_REFERENCE);
            masterRefId.setColumnAlias(MASTERREFID_ALIAS);
            OrderBy orderBy = new OrderBy(masterRefId, false);
            cqs.appendOrderBy(orderBy);
            cqs.setSetOperator(SetOperator.UNION);

            QueryResult result = PersistenceServerHelper.manager.query(cqs);

            return result;

        } catch (WTPropertyVetoException willNeverHappen) {
            // The veto exception from building the spec is wrapped, so callers only deal with
            // WTException.
            throw new WTException(willNeverHappen);
        }
    }

    /**
     * Builds a self-join for one class: alias 1 is limited to the input ids and alias 2 is every
     * row with the same master id, so grouping by input and master and counting gives the number
     * of iterations per master for each input. Each row holds the master reference, the input
     * reference and the count, in the column order the collator reads. Example: inputs 10 and 11
     * under master 500 with iterations 10, 11 and 12 give two rows, (500, 10, 3) and (500, 11, 3).
     */
    private static QuerySpec allVersionCountsQuerySpec(String className, List<Long> oids)
            throws WTException, WTPropertyVetoException {
        Class<?> iteratedClass;
        try {
            // The class name comes from an input identifier, so a name that does not load fails
            // the whole call.
            iteratedClass = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new WTException(ex);
        }

        QuerySpec result = new QuerySpec();

        int versionInfoClassPosition1 = result.appendClassList(iteratedClass, false);
        int versionInfoClassPosition2 = result.appendClassList(iteratedClass, false);

        ClassAttribute masterClassname = new ClassAttribute(iteratedClass, CLASSNAME_KEY_MASTER_REFERENCE);
        ClassAttribute masterId = new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE);
        masterId.setColumnAlias(MASTERREFID_ALIAS);
        // The master is read from alias 2; the join condition makes its master id equal to alias
        // 1's.
        result.appendSelectReference(masterClassname, masterId, versionInfoClassPosition2, versionInfoClassPosition2, true);

        ClassAttribute driverClassname = new ClassAttribute(iteratedClass, CLASSNAME_THE_PERSIST_INFO);
        ClassAttribute driverId = new ClassAttribute(iteratedClass, ID_THE_PERSIST_INFO);
        result.appendSelectReference(driverClassname, driverId, versionInfoClassPosition1, versionInfoClassPosition1, true);

        // COUNT(1) counts the joined alias 2 rows in each group, that is, the iterations that
        // share the input's master.
        SQLFunction countFunction = SQLFunction
                .newSQLFunction("COUNT", new ConstantExpression(Integer.valueOf(1)));
        result.appendSelect(countFunction, false);

        // Matches alias 1 against the array of this class's input ids.
        result.appendWhere(new SearchCondition(iteratedClass, ID_THE_PERSIST_INFO, convertListOfLongToArray(oids)),
                new int[]{versionInfoClassPosition1});
        result.appendAnd();
        result.appendWhere(new SearchCondition(new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE), "=",
                                new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE)),
                new int[] {versionInfoClassPosition1, versionInfoClassPosition2});

        // Every selected non-aggregate column is also in the GROUP BY, as SQL requires for the
        // COUNT.
        result.appendGroupBy(new ClassAttribute(iteratedClass, CLASSNAME_KEY_MASTER_REFERENCE),
                new int[]{versionInfoClassPosition2}, false);
        result.appendGroupBy(new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE),
                new int[]{versionInfoClassPosition2}, false);
        result.appendGroupBy(new ClassAttribute(iteratedClass, CLASSNAME_THE_PERSIST_INFO),
                new int[]{versionInfoClassPosition1}, false);
        result.appendGroupBy(new ClassAttribute(iteratedClass, ID_THE_PERSIST_INFO),
                new int[]{versionInfoClassPosition1}, false);

        return result;
    }

    /**
     * Walks the rows in master order, starts a new result whenever the master changes and adds
     * each row's input to the current result, so every input of one master maps to the same
     * object. The count is read from the third column as a BigDecimal and converted to int. Inputs
     * that never appear in a row, for example an id with no stored object, are then added with a
     * null value, so every input is a key.
     */
    private static Map<ObjectIdentifier, AllVersionCountsResult> collateGetAllVersionCountsQueryResults(
            QueryResult queryResults, Set<ObjectIdentifier> driverVersions) throws WTException {
        Map<ObjectIdentifier, AllVersionCountsResult> resultMap = new HashMap<>();

        Set<ObjectIdentifier> foundDrivertVersions = new HashSet<>(driverVersions.size());
        // Holds the master of the previous row and starts as null, so the first row always opens a
        // new result.
        ObjectIdentifier workingMasterOid = null;
        AllVersionCountsResult workingAllVersionCountsResults = null;
        Enumeration<?> qrEnum = queryResults.getEnumeration();
        Object[] next = null;

        while (qrEnum.hasMoreElements()) {
            next = (Object[]) qrEnum.nextElement();

            ObjectIdentifier master = (ObjectIdentifier) ((ObjectReference) next[0]).getKey();
            ObjectIdentifier driver = (ObjectIdentifier) ((ObjectReference) next[1]).getKey();
            foundDrivertVersions.add(driver);

            if (!master.equals(workingMasterOid)) {
                workingMasterOid = master;
                workingAllVersionCountsResults = new AllVersionCountsResult();
                workingAllVersionCountsResults.setMasterOid(master);
                workingAllVersionCountsResults.setNumberOfVersionsForMaster(((BigDecimal) next[2]).intValue());
            }
            workingAllVersionCountsResults.addInputOidForMaster(driver);
            resultMap.put(driver, workingAllVersionCountsResults);
        }

        // Marks inputs the query did not return with a null entry instead of leaving them out.
        for (ObjectIdentifier nextInputVer : driverVersions) {
            if (!foundDrivertVersions.contains(nextInputVer)) {
                resultMap.put(nextInputVer, null);
            }
        }

        return resultMap;
    }

    /**
     * Maps each input iteration to an AllVersionsResult holding its master, every iteration id
     * found for that master and the inputs that share it, or to null when no row came back for the
     * input. Unlike the count variant, it logs no timing.
     */
    static Map<ObjectIdentifier, AllVersionsResult> getAllVersionOids(Set<ObjectIdentifier> driverVersions)
            throws WTException {
        Map<String, List<Long>> oidsByClassType = sortOidsByClassType(driverVersions);
        QueryResult queryResults = doGetAllVersionsQuery(oidsByClassType);
        Map<ObjectIdentifier, AllVersionsResult> collatedResults = collateGetAllVersionsQueryResults(queryResults,
                driverVersions);
        return collatedResults;
    }

    /**
     * Unions the per-class join queries and orders the rows by the input's class name and id
     * through their aliases, so all rows for one input arrive together. Rows of one master can
     * still be spread over several inputs, which the collator handles with a per-master map.
     */
    private static QueryResult doGetAllVersionsQuery(Map<String, List<Long>> oidsByClassType) throws WTException {
        try {
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            cqs.setAdvancedQueryEnabled(true);

            for (Map.Entry<String, List<Long>> next : oidsByClassType.entrySet()) {
                QuerySpec qs = allVersionsQuerySpec(next.getKey(), next.getValue());
                cqs.addComponent(qs);
            }

            // WTObject.class only anchors the attributes; the aliases tie the ordering to the
            // input columns aliased in each component.
            ClassAttribute inObjClass = new ClassAttribute(WTObject.class, CLASSNAME_THE_PERSIST_INFO);
            inObjClass.setColumnAlias(INOBJCLASS_ALIAS);
            cqs.appendOrderBy(new OrderBy(inObjClass, false));
            ClassAttribute inObjId = new ClassAttribute(WTObject.class, ID_THE_PERSIST_INFO);
            inObjId.setColumnAlias(INOBJID_ALIAS);
            cqs.appendOrderBy(new OrderBy(inObjId, false));
            cqs.setSetOperator(SetOperator.UNION);

            QueryResult result = PersistenceServerHelper.manager.query(cqs);

            return result;
        } catch (WTPropertyVetoException willNeverHappen) {
            throw new WTException(willNeverHappen);
        }
    }

    // Uses the input oids and joins on the master reference of those iterations to get
    // the other versions
    private static QuerySpec allVersionsQuerySpec(String className, List<Long> oids)
            throws WTException, WTPropertyVetoException {
        Class<?> iteratedClass;
        try {
            iteratedClass = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new WTException(ex);
        }

        QuerySpec result = new QuerySpec();

        // Alias 1 is the input iteration and alias 2 is each iteration with the same master; there
        // is no grouping, so the query yields one row per pair. Columns are, in order, the input
        // reference, the master reference and the other iteration's reference, which is how the
        // collator indexes each row. Example: inputs 10 and 11 of a master with iterations 10, 11
        // and 12 give six rows, three per input, including each input paired with itself.
        int versionInfoClassPosition1 = result.appendClassList(iteratedClass, false);
        int versionInfoClassPosition2 = result.appendClassList(iteratedClass, false);

        ClassAttribute inObjClassName1 = new ClassAttribute(iteratedClass, CLASSNAME_THE_PERSIST_INFO);
        inObjClassName1.setColumnAlias(INOBJCLASS_ALIAS);
        ClassAttribute inObjId1 = new ClassAttribute(iteratedClass, ID_THE_PERSIST_INFO);
        inObjId1.setColumnAlias(INOBJID_ALIAS);
        // Only the input columns carry the aliases that the compound ORDER BY uses.
        result.appendSelectReference(inObjClassName1, inObjId1, versionInfoClassPosition1, versionInfoClassPosition1, true);

        ClassAttribute masterClassname = new ClassAttribute(iteratedClass, CLASSNAME_KEY_MASTER_REFERENCE);
        ClassAttribute masterId = new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE);
        result.appendSelectReference(masterClassname, masterId, versionInfoClassPosition2, versionInfoClassPosition2, true);

        ClassAttribute inObjClassName2 = new ClassAttribute(iteratedClass, CLASSNAME_THE_PERSIST_INFO);
        ClassAttribute inObjId2 = new ClassAttribute(iteratedClass, ID_THE_PERSIST_INFO);
        result.appendSelectReference(inObjClassName2, inObjId2, versionInfoClassPosition2, versionInfoClassPosition2, true);

        result.appendWhere(new SearchCondition(iteratedClass, ID_THE_PERSIST_INFO, convertListOfLongToArray(oids)),
                new int[]{versionInfoClassPosition1});
        result.appendAnd();
        result.appendWhere(new SearchCondition(new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE), "=",
                                new ClassAttribute(iteratedClass, ID_MASTER_REFERENCE)),
                new int[] {versionInfoClassPosition1, versionInfoClassPosition2});

        return result;
    }

    /**
     * On the first row of each new input, the input is looked up in resultMap; if it is absent,
     * the result for its master is taken from workingVers or created, so two inputs of one master
     * share one result. Every row then adds its third column to that result's version set, and the
     * set drops the repeats that arise when several inputs of one master each list all its
     * iterations. Example: inputs 10 and 11 above give one result with inputs {10, 11} and
     * versions {10, 11, 12}.
     */
    private static Map<ObjectIdentifier, AllVersionsResult> collateGetAllVersionsQueryResults(QueryResult queryResults,
            Set<ObjectIdentifier> driverVersions) throws WTException {
        Map<ObjectIdentifier, AllVersionsResult> resultMap = new HashMap<>();
        // Keyed by master rather than by input, so a master's result is found again when its
        // inputs' rows are not adjacent.
        Map<ObjectIdentifier, AllVersionsResult> workingVers = new HashMap<>();
        Set<ObjectIdentifier> foundDrivertVersions = new HashSet<>(driverVersions.size());
        ObjectIdentifier workingVersionOid = null;
        AllVersionsResult workingAllVersionResults = null;
        Enumeration<?> qrEnum = queryResults.getEnumeration();
        Object[] next = null;

        while (qrEnum.hasMoreElements()) {
            next = (Object[]) qrEnum.nextElement();

            ObjectIdentifier version = (ObjectIdentifier) ((ObjectReference) next[0]).getKey();

            if (!version.equals(workingVersionOid)) {
                workingVersionOid = version;
                foundDrivertVersions.add(version);
                // If this input already has a result, it is reused as it is and only gains more
                // version ids.
                workingAllVersionResults = resultMap.get(version);
                if (workingAllVersionResults == null) {
                    ObjectIdentifier master = (ObjectIdentifier) ((ObjectReference) next[1]).getKey();
                    workingAllVersionResults = workingVers.get(master);
                    if (workingAllVersionResults == null) {
                        workingAllVersionResults = new AllVersionsResult();
                        workingAllVersionResults.setMasterOid(master);
                        workingVers.put(master, workingAllVersionResults);
                    }
                    workingAllVersionResults.addInputOidForMaster(version);
                    resultMap.put(version, workingAllVersionResults);
                }
            }
            workingAllVersionResults.addVersionOidForMaster(
                    (ObjectIdentifier) ((ObjectReference) next[2]).getKey());
        }

        // Inputs with no rows get a null entry, so every input is a key.
        for (ObjectIdentifier nextInputVer : driverVersions) {
            if (!foundDrivertVersions.contains(nextInputVer)) {
                resultMap.put(nextInputVer, null);
            }
        }
        return resultMap;
    }

    /**
     * Groups the input ids by class name, because each query component is built for a single
     * class. Example: {A:1, A:2, B:7} becomes {A=[1, 2], B=[7]}; list order follows the set's
     * iteration order, and an empty set gives an empty map.
     */
    private static Map<String, List<Long>> sortOidsByClassType(Set<ObjectIdentifier> driverVersions) {
        Map<String, List<Long>> results = new HashMap<>();
        for (ObjectIdentifier nextInputVer : driverVersions) {
            String nextClassname = nextInputVer.getClassname();
            long nextId = nextInputVer.getId();
            List<Long> nextClassList = results.get(nextClassname);
            if (nextClassList == null) {
                nextClassList = new ArrayList<>();
                results.put(nextClassname, nextClassList);
            }
            nextClassList.add(nextId);
        }
        return results;
    }

    /**
     * Unboxes the ids into a primitive array for the id search condition; a null element would
     * throw NullPointerException during unboxing.
     */
    static long[] convertListOfLongToArray(List<Long> oids) {
        long[] result = new long[oids.size()];
        int i = 0;
        for (Long oid : oids) {
            result[i++] = oid;
        }

        return result;
    }

    /**
     * One result per master, shared by every input under it; the count is set once from the first
     * row of that master and is not derived from the input set.
     */
    static final class AllVersionCountsResult {
        private ObjectIdentifier masterOid;
        /**
         * Only the queried inputs that belong to this master, not all of its iterations.
         */
        private final Set<ObjectIdentifier> inputOidsForMaster;
        private int numberOfVersionsForMaster;

        AllVersionCountsResult() {
            inputOidsForMaster = new HashSet<>();
        }

        ObjectIdentifier getMasterOid() {
            return masterOid;
        }

        void setMasterOid(ObjectIdentifier masterOid) {
            this.masterOid = masterOid;
        }

        /**
         * Returns the live set, so changes made by a caller show in this result.
         */
        Set<ObjectIdentifier> getInputOidsForMaster() {
            return inputOidsForMaster;
        }

        void addInputOidForMaster(ObjectIdentifier oid) {
            this.inputOidsForMaster.add(oid);
        }

        int getNumberOfVersionsForMaster() {
            return numberOfVersionsForMaster;
        }

        void setNumberOfVersionsForMaster(int numberOfVersionsForMaster) {
            this.numberOfVersionsForMaster = numberOfVersionsForMaster;
        }
    }

    /**
     * One result per master, collecting the ids of all its iterations seen in the query rows
     * together with the inputs that led to it.
     */
    static final class AllVersionsResult {
        private ObjectIdentifier masterOid;
        private final Set<ObjectIdentifier> inputOidsForMaster;
        private final Set<ObjectIdentifier> versionOidsForMaster;

        AllVersionsResult() {
            inputOidsForMaster = new HashSet<>();
            versionOidsForMaster = new HashSet<>();
        }

        ObjectIdentifier getMasterOid() {
            return masterOid;
        }

        void setMasterOid(ObjectIdentifier masterOid) {
            this.masterOid = masterOid;
        }

        Set<ObjectIdentifier> getInputOidsForMaster() {
            return inputOidsForMaster;
        }

        void addInputOidForMaster(ObjectIdentifier oid) {
            this.inputOidsForMaster.add(oid);
        }

        Set<ObjectIdentifier> getVersionOidsForMaster() {
            return versionOidsForMaster;
        }

        void addVersionOidForMaster(ObjectIdentifier oid) {
            this.versionOidsForMaster.add(oid);
        }

        /**
         * Derived from the collected set, so it is the number of distinct iteration ids added, not
         * a database count.
         */
        int getNumberOfVersionsForMaster() {
            return versionOidsForMaster.size();
        }
    }
}
