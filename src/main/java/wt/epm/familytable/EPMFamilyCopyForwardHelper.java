/*
 * Copies family tables forward to new iterations or workspace checkouts and brings their content
 * across. Columns are duplicated onto the new tables. Contained-in links to dependents are
 * re-pointed at the mapped new documents, cells are recreated on the copied links, and variant
 * links follow the new variant documents. Columns come first because cell copying finds the new
 * column by the old column's object id; links come next, then cells, then variant links. The merge
 * path reuses columns already on the new tables, matched by name, and gives copied links verify
 * status 3. It can also promote a lone variant's status and point variant links at the table's top
 * generic master. Document maps throughout are keyed by the old document's object id as a Long.
 */
package wt.epm.familytable;

import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.conflict.MessageServerHelper;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMVariantLink;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class EPMFamilyCopyForwardHelper {

    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * Returns -1 instead of failing when the object has no object identifier, for example before
     * it is first saved.
     */
    private static final long getObjectIdAsLong(Persistable persistable) {
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(persistable);
        return oid == null ? -1 : oid.getId();
    }

    /**
     * Reads the id from the master reference key, so all iterations of one master give the same
     * number; a null argument gives -1.
     */
    private static final long getObjectMasterIdAsLong(Iterated versioned) {
        return (versioned == null) ? -1 : ((ObjectIdentifier) versioned.getMasterReference().getKey()).getId();
    }

    @SuppressWarnings("rawtypes")
    private static final Persistable id2Persistable(Object id, Map map) {
        return id2Persistable(((BigDecimal) id).longValue(), map);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final Persistable id2Persistable(long id, Map map) {
        // The key is boxed to Long to match how the maps here are filled; a null map gives null
        // rather than an exception.
        return map != null ? (Persistable) map.get(new Long(id)) : null;
    }

    /**
     * Flag bits: value 2 marks generic and value 1 marks instance. For example, flags 2 is top
     * generic, flags 3 is generic but also an instance so not top, and flags 1 is not generic at
     * all.
     */
    public static boolean isTopGeneric(int flags) {
        return isGeneric(flags) && !isInstance(flags);
    }

    public static boolean isTopGeneric(Object flags) {
        // Accepts any Number, such as a BigDecimal from a query row; a null argument throws
        // NullPointerException and a non-Number throws ClassCastException.
        return isTopGeneric(((Number) flags).intValue());
    }

    public static boolean isGeneric(int flags) {
        return ((flags & 2) != 0);
    }

    public static boolean isGeneric(Object flags) {
        return isGeneric(((Number) flags).intValue());
    }

    public static boolean isInstance(int flags) {
        return ((flags & 1) != 0);
    }

    public static boolean isInstance(Object flags) {
        return isInstance(((Number) flags).intValue());
    }

    /**
     * Copy forward family tables (columns, links and cells) using the table
     * mapping provided and the document mapping provided.
     */
    @SuppressWarnings("unchecked")
    public static void copyFamilyTableStructureAndContent(WTValuedMap tableMap, Map documentMap, WTCollection checkedInFamilyTables)
            throws WTException {
        // tableMap must already map each old table to its saved new table; both veto exception
        // types are rethrown wrapped in WTException.
        try {
            copyFamilyTableContents(tableMap, documentMap, checkedInFamilyTables);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Copy family table using document mapping provided, and iteration mastered by the original.
     * Returns map of original table to new table.
     */
    @SuppressWarnings("unchecked")
    public static Map copyFamilyTable(Collection tables, Map documentMap, Boolean checkout) throws WTException {
        // Passing no checked-in documents means no table is skipped because of a checked-in
        // dependent.
        return copyFamilyTable(tables, documentMap, null, checkout);
    }

    /**
     * Copy family table using document mapping and checked in dependents
     * provided, and iteration mastered by the original. Returns map of original
     * table to new table.
     */
    @SuppressWarnings("unchecked")
    public static Map copyFamilyTable(Collection tables, Map documentMap, WTCollection checkedInDocuments, Boolean checkout)
            throws WTException {

        // old to new family table map
        Map interimMap = new HashMap(tables.size());
        // Holds old table to new table; in the checkout branch it is replaced by the map that
        // checkout returns.
        WTValuedMap map = new WTValuedHashMap(tables.size());
        WTCollection newTables = new WTArrayList(tables.size());

        try {
            // A null Boolean counts as false, and the null test keeps unboxing from throwing.
            if (checkout != null && checkout) {

                EPMWorkspace workspace = null;

                if (workspace == null) {
                    // The workspace comes from the current EPM context, so checkout only works
                    // inside a call that has set one.
                    workspace = (EPMWorkspace) EPMContextHelper.manager.get(EPMWorkspace.class);
                }

                // Checkout returns originals mapped to their working copies, which already exist,
                // so nothing is saved in this branch.
                map = EPMWorkspaceHelper.manager.checkout(workspace, new WTArrayList(tables));
            } else {

                // create map of copies
                for (Iterator iter = tables.iterator(); iter.hasNext();) {
                    EPMSepFamilyTable sftSource = (EPMSepFamilyTable) iter.next();
                    // Builds an unsaved next iteration for each source table, keyed by the source
                    // in the map.
                    EPMSepFamilyTable sftCopy = (EPMSepFamilyTable) VersionControlHelper.service.newIteration(sftSource, true);
                    map.put(sftSource, sftCopy);
                    newTables.add(sftCopy.getFamilyTableMaster());
                }

                // Masters and then copies are persisted here, because the column and link copies
                // made below store the new tables' ids.
                PersistenceHelper.manager.save(newTables);
                PersistenceHelper.manager.save(map.wtValues());
            }

            // Runs for both branches, so checked-out working copies also receive the duplicated
            // columns, links and cells.
            copyFamilyTableContents(map, documentMap, checkedInDocuments);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }

        // Turns the reference-keyed valued map into a plain HashMap of persistables for callers.
        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) map.entrySet()) {
            interimMap.put(entry.getKeyAsPersistable(), entry.getValueAsPersistable());
        }

        return interimMap;
    }

    /**
     * Wraps the collection form for a single table and returns its copy looked up in the resulting
     * map.
     */
    public static EPMSepFamilyTable copyFamilyTable(
        EPMSepFamilyTable origFamilyTable,
        Map documentMap,
        Boolean checkout) throws WTException {

        Collection famTableIn = new ArrayList(1);
        famTableIn.add(origFamilyTable);

        Map origToCopy = copyFamilyTable(famTableIn, documentMap, checkout);
        return (EPMSepFamilyTable) origToCopy.get(origFamilyTable);
    }

    // copy forward delta maintenance
    public static void copyMergeFamilyTables(WTValuedMap tableMap, Map documentMap) throws WTException, WTPropertyVetoException {

        // map old column ids to the matching columns of the new tables
        @SuppressWarnings({ "rawtypes" })
        Map oid2columnMapping = getOldToNewColumnMap(tableMap);
        // The validator is switched to merging before any links or cells are copied.
        AuthoringAppVersionValidator.getValidator().setMerging();
        // copy links/cells with verify status 3 on the copied links
        copyFamilyTableLinksAndCells(tableMap, documentMap, null, oid2columnMapping, Integer.valueOf(3), false, // skip unexp obj
            true);

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void copyFamilyTableContents(WTValuedMap tableMap, Map documentMap, WTCollection checkedInFamilyTables)
            throws WTException, WTPropertyVetoException {

        // create and save new column objects via mapping
        Map oid2columnMapping = copyFamilyTableColumns(tableMap);

        // Unmapped dependents stay linked to the new table as the same old document, and a null
        // verify status leaves each copied link's status as duplicated.
        copyFamilyTableLinksAndCells(tableMap, documentMap, checkedInFamilyTables, oid2columnMapping, null, true);

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Map copyFamilyTableColumns(WTValuedMap tableMap) throws WTException, WTPropertyVetoException {

        // Keyed by the old column's object id as a Long, valued with its unsaved-then-saved
        // duplicate.
        final Map oid2columnMapping = new HashMap();
        // One query fetches the columns of every old table at once.
        QueryResult existingResult = EPMQueryHelper.lookupFamilyTableColumns(tableMap.wtKeySet());
        WTCollection newCollection = new WTArrayList(existingResult.size());
        while (existingResult.hasMoreElements()) {
            EPMFamilyTableColumn existingColumnObject = (EPMFamilyTableColumn) existingResult.nextElement();
            // The duplicate has no persistence identity, so the save below inserts a new row
            // rather than updating the original.
            EPMFamilyTableColumn newColumnObject = (EPMFamilyTableColumn) existingColumnObject.duplicate();
            // Re-parents the copy onto the new table that tableMap pairs with the column's old
            // table.
            newColumnObject.setFamilyTable((EPMSepFamilyTable) tableMap.getPersistable(existingColumnObject.getFamilyTableReference()));
            newCollection.add(newColumnObject);
            oid2columnMapping.put(new Long(existingColumnObject.getPersistInfo().getObjectIdentifier().getId()), newColumnObject);
        }
        // The save is skipped when the old tables have no columns, and an empty map is returned.
        if (!newCollection.isEmpty()) {
            PersistenceHelper.manager.save(newCollection);
        }
        return oid2columnMapping;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Map<Long, EPMFamilyTableColumn> getOldToNewColumnMap(
        WTValuedMap tableMap)
        throws WTException, WTPropertyVetoException {

        // Creates nothing; it only pairs existing old columns with columns already present on the
        // new tables.
        Map<Long, EPMFamilyTableColumn> columnMap = new HashMap<>();
        QueryResult oldColumns = EPMQueryHelper.lookupFamilyTableColumns(tableMap.wtKeySet());
        QueryResult newColumns = EPMQueryHelper.lookupFamilyTableColumns(tableMap.wtValues());

        // index new columns by family table and column name
        WTKeyedMap indexByFamilyTable = new WTKeyedHashMap();
        while (newColumns.hasMoreElements()) {
            EPMFamilyTableColumn column = (EPMFamilyTableColumn) newColumns.nextElement();
            ObjectReference famRef = column.getFamilyTableReference();
            // Grouped by new table reference, then by column name; if two columns of one table
            // share a name, the later one read wins.
            HashMap namedColumns = (HashMap) indexByFamilyTable.get(famRef);
            if (namedColumns == null) {
                namedColumns = new HashMap();
                indexByFamilyTable.put(famRef, namedColumns);
            }
            namedColumns.put(column.getName(), column);
        }

        // to make mapping of old column to new of columns mutually
        // agreed upon by old and new tables
        while (oldColumns.hasMoreElements()) {

            EPMFamilyTableColumn oldColumn = (EPMFamilyTableColumn) oldColumns.nextElement();
            ObjectReference oldFamilyRef = oldColumn.getFamilyTableReference();
            String name = oldColumn.getName();
            // The old column's table is translated through tableMap so the name is looked up among
            // the new table's columns.
            WTReference newFamilyRef = tableMap.getReference(oldFamilyRef);
            HashMap namedColumns = (HashMap) indexByFamilyTable.get(newFamilyRef);
            EPMFamilyTableColumn matching = (namedColumns == null) ? null : (EPMFamilyTableColumn) namedColumns.get(name);
            if (matching != null) {
                columnMap.put(new Long(oldColumn.getPersistInfo().getObjectIdentifier().getId()), matching);
            } else {
                // A missing match is reported as a warning tied to the new table instead of
                // failing. Cells of that column are later dropped because merging ignores unmapped
                // columns.
                String displayIdentity = IdentityFactory.getDisplayIdentity(newFamilyRef).toString();
                WTMessage message = new WTMessage("wt.epm.util.EPMResource", EPMResource.FAMILY_TABLE_COLUMN_NOT_FOUND, new Object[] { displayIdentity, name });
                MessageServerHelper.addWarningMessage(message, new WTArrayList() {
                    {
                        add(newFamilyRef);
                    }
                });
            }

        }
        return columnMap;
    }

    private static void copyFamilyTableLinksAndCells(
        WTValuedMap tableMap,
        Map documentMap,
        WTCollection checkedInDocuments,
        Map<Long, EPMFamilyTableColumn> columnMap,
        Integer verifyStatus,
        boolean copyUnmappedDependents)

            throws WTException, WTPropertyVetoException

    {
        // Volatile handling is off, so unmapped cells fall back to their old column and variant
        // statuses and links are not adjusted.
        copyFamilyTableLinksAndCells(tableMap, documentMap, checkedInDocuments, columnMap, verifyStatus, copyUnmappedDependents, false);
    }

    private static void copyFamilyTableLinksAndCells(
        WTValuedMap tableMap,
        Map documentMap,
        WTCollection checkedInDocuments,
        Map<Long, EPMFamilyTableColumn> columnMap,
        Integer verifyStatus,
        boolean copyUnmappedDependents,
        boolean isMakeVolatile)

            throws WTException, WTPropertyVetoException {

        // navigate contained in links
        WTKeyedHashMap linkMapPlaceholder = new WTKeyedHashMap();
        WTCollection totalDocumentsToSave = new WTArrayList();
        // Access checks are switched off only for the navigation so that every contained-in link
        // is found, and the finally block restores the previous setting even when navigation
        // throws.
        boolean localEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        WTKeyedMap mapByTable = null;

        try {
            NavigateCollectors.LinksObjects linksObjectsCollector = new NavigateCollectors.LinksObjects(linkMapPlaceholder, false);
            // The result maps each old table reference to the collection of its EPMContainedIn
            // links.
            mapByTable = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(tableMap.wtKeySet(), EPMContainedIn.class, "contains",
                null, linksObjectsCollector);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(localEnforced);
        }
        // With no contained-in links on any table there is nothing to copy, and columns copied
        // earlier stay in place.
        if (mapByTable.isEmpty()) {
            return;
        }

        // all mapped links and variant documents
        WTValuedHashMap totalContainedInLinks = new WTValuedHashMap();
        WTValuedHashMap totalVariantDocuments = new WTValuedHashMap();

        // prepare the checkedin masters if applicable
        WTCollection checkedInMasters = null;
        // Checked-in documents are compared by master, so any iteration of a checked-in document
        // matches its dependent.
        if (checkedInDocuments != null && !checkedInDocuments.isEmpty()) {
            checkedInMasters = new WTHashSet();
            Iterator iter = checkedInDocuments.persistableIterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof EPMDocument) {
                    checkedInMasters.add(((EPMDocument) o).getMasterReference());
                }
            }
        }

        // for each reference table with dependents/cells...
        for (Iterator iter = mapByTable.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            // The new table that each copied link will point to.
            EPMSepFamilyTable targetFamTable = (EPMSepFamilyTable) tableMap.getPersistable((ObjectReference) entry.getKey());

            // map of all dependants' associated mapped links and documents for this table
            boolean unexpCheckedIn = false;
            WTValuedHashMap curContainedInLinks = new WTValuedHashMap();
            WTValuedHashMap curVarDocs = new WTValuedHashMap();

            // iterate over dependants for this table
            for (Iterator iter2 = ((WTCollection) entry.getValue()).persistableIterator(); iter2.hasNext();) {
                EPMContainedIn link = (EPMContainedIn) iter2.next();
                EPMDocument oldDependent = (EPMDocument) link.getContains();
                EPMDocument newDependent = (EPMDocument) documentMap.get(
                    new Long(oldDependent.getPersistInfo().getObjectIdentifier().getId()));
                // An old dependent missing from documentMap is either skipped or, when
                // copyUnmappedDependents is set, kept as its own target.
                if (newDependent == null) {
                    if (!copyUnmappedDependents) {
                        continue;
                    } else {
                        // keep the old dependent when no mapped document exists
                        newDependent = oldDependent;
                    }

                }

                // If a dependent is checked in, links and cells of this table are not copied
                if (checkedInMasters != null && checkedInMasters.contains(oldDependent.getMasterReference())) {
                    unexpCheckedIn = true;
                    curContainedInLinks.clear();
                    curVarDocs.clear();
                    try {
                        newDependent.setFamilyTableStatus(0);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }

                    totalDocumentsToSave.add(newDependent);

                    continue;
                } else if (unexpCheckedIn) {
                    // after a checked in dependent, skip the remaining dependents of this table
                    curContainedInLinks.clear();
                    curVarDocs.clear();
                    continue;
                }

                // Makes an unsaved copy of the link with the new table on one side and the new
                // dependent on the other.
                EPMContainedIn copiedLink = (EPMContainedIn) PersistenceServerHelper.newCopyLink(link, targetFamTable,
                    "containedIn", newDependent);

                if (verifyStatus != null) {
                    copiedLink.setVerifyStatus(verifyStatus);
                }

                // Keyed by the original link because the cell query below looks cells up by
                // original link.
                curContainedInLinks.put(link, copiedLink);
                // Only real replacements count as variants; a kept old dependent moves no variant
                // links.
                if (!oldDependent.equals(newDependent)) {
                    curVarDocs.put(oldDependent, newDependent);
                }
            }

            // with a single variant document, change its family table status from 3 to 1
            if (isMakeVolatile && curVarDocs.size() == 1) {
                // The valued map holds references, so the document is resolved with getObject.
                EPMDocument variant = (EPMDocument) ((ObjectReference) curVarDocs.values().iterator().next()).getObject();
                if (variant.getFamilyTableStatus() == 3) {
                    variant.setFamilyTableStatus(1);
                    totalDocumentsToSave.add(variant);
                }
            }

            if (curContainedInLinks != null && !curContainedInLinks.isEmpty()) {
                totalContainedInLinks.putAll(curContainedInLinks);
            }
            if (curVarDocs != null && !curVarDocs.isEmpty()) {
                totalVariantDocuments.putAll(curVarDocs);
            }
        }

        // save documents whose family table status changed
        if (!totalDocumentsToSave.isEmpty()) {
            PersistenceHelper.manager.save(totalDocumentsToSave);
        }

        // Runs even when no variant documents moved; an empty map returns at once. The new
        // contained-in links come first, since fixing variant links joins them.
        copyContainedInLinksAndCells(totalContainedInLinks, columnMap, isMakeVolatile);

        if (!totalVariantDocuments.isEmpty()) {
            copyForwardVariantLinks(totalVariantDocuments);
            if (isMakeVolatile) {
                // The new tables and the new variant documents bound the query that re-points
                // variant links.
                fixVariantLinks(tableMap.values(), totalVariantDocuments.values());
            }
        }
    }

    /**
     * With unmapped columns not ignored, every cell is copied, and a cell with no match keeps its
     * old column.
     */
    public static void copyContainedInLinksAndCells(WTValuedHashMap containedInMap, Map<Long, EPMFamilyTableColumn> columnMap) throws WTException {
        copyContainedInLinksAndCells(containedInMap, columnMap, false);
    }

    private static void copyContainedInLinksAndCells(WTValuedHashMap containedInMap, Map<Long, EPMFamilyTableColumn> columnMap, boolean ignoreUnexpColumns)
            throws WTException {
        if (containedInMap == null || containedInMap.isEmpty()) {
            return;
        }

        // copy links
        PersistenceServerHelper.manager.copyLink(containedInMap);

        // fetch the original links together with their cells
        Query q = new Query(
            "select link, cell " +
                "  from wt.epm.structure.EPMContainedIn link, " +
                "       wt.epm.familytable.EPMFamilyTableCell cell, " +
                "       (link, wt.epm.familytable.EPMFamilyTableCellContainedInLink l, cell) " +
                " where link in (:ids)");

        // Rows pair each original link with its cells through the cell-to-link association; links
        // without cells do not appear.
        q.setParam("ids", containedInMap.wtKeySet());
        Map map = q.executeNoDistinct(EPMContainedIn.class, EPMFamilyTableCell.class, "link", "cell");
        WTArrayList cellList = new WTArrayList();
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Resolves the persisted copy that was paired with this original link.
            EPMContainedIn copiedLinkPers = (EPMContainedIn) containedInMap.getPersistable((Persistable) entry.getKey());
            Iterator iter2 = EPMHelper.persistableIterator((Collection) entry.getValue());
            while (iter2.hasNext()) {
                EPMFamilyTableCell c = (EPMFamilyTableCell) iter2.next();
                ObjectReference columnRef = c.getColumnReference();
                EPMFamilyTableColumn newColumn = null;
                if (columnRef != null && columnMap != null) {
                    // The long id is boxed to Long here, which matches the keys built by both
                    // column-mapping methods.
                    newColumn = (EPMFamilyTableColumn) columnMap.get(((ObjectIdentifier) columnRef.getKey()).getId());
                    // Merging drops a cell whose old column has no match on the new table.
                    if (newColumn == null && ignoreUnexpColumns) {
                        continue;
                    }
                }
                // With no column reference, no column map or no match, the cell keeps the old
                // column.
                if (newColumn == null) {
                    // fall back to the old column
                    newColumn = (EPMFamilyTableColumn) c.getColumn();
                }

                EPMFamilyTableCell copiedCell = null;
                // Dependency cells also carry the unique id, suppressed flag and child name; other
                // cells keep only the inherited and defined-here flags.
                if (c instanceof EPMFamilyTableCellDependency) {
                    EPMFamilyTableCellDependency dep = (EPMFamilyTableCellDependency) c;
                    copiedCell = EPMFamilyTableCellDependency.newEPMFamilyTableCellDependency(dep.isInherited(), dep.isDefinedHere(), newColumn, copiedLinkPers);
                    try {
                        ((EPMFamilyTableCellDependency) copiedCell).setUniqueId(dep.getUniqueId());
                        ((EPMFamilyTableCellDependency) copiedCell).setSuppressed(dep.isSuppressed());
                        ((EPMFamilyTableCellDependency) copiedCell).setChildName(dep.getChildName());
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }

                } else {
                    copiedCell = EPMFamilyTableCell.newEPMFamilyTableCell(c.isInherited(), c.isDefinedHere(), newColumn, copiedLinkPers);
                }
                cellList.add(copiedCell);
            }
        }

        if (!cellList.isEmpty()) {
            cellList = (WTArrayList) PersistenceHelper.manager.save(cellList);
        }
    }

    public static void copyForwardVariantLinks(WTValuedHashMap variantDocuments) throws WTException {
        // An empty map returns before any query runs.
        if (variantDocuments.isEmpty()) {
            return;
        }
        WTValuedHashMap variantsMappedLinks = new WTValuedHashMap(variantDocuments.size());

        Query realQuery = new Query(
            "select vl" +
                "   from wt.epm.structure.EPMVariantLink vl where vl.aid in (:ids)");

        // Selects only variant links whose role A is one of the old variant documents.
        realQuery.setParam("ids", EPMHelper.wrapWithPersistableIterator(variantDocuments.wtKeySet()));
        for (Iterator iter = realQuery.executeList("vl").iterator(); iter.hasNext();) {
            EPMVariantLink var = (EPMVariantLink) iter.next();
            ObjectReference roleAObjOldRef = (ObjectReference) var.getRoleAObjectRef();
            ObjectReference roleAObjNewRef = (ObjectReference) variantDocuments.getReference(roleAObjOldRef);
            if (roleAObjNewRef != null) {
                // The duplicate keeps role B as it was; only role A moves to the new document.
                // Re-pointing role B is left to the volatile merge step.
                EPMVariantLink newVar = (EPMVariantLink) var.duplicate();
                newVar.setRoleAObjectRef(roleAObjNewRef);
                variantsMappedLinks.put(var, newVar);
            }
        }

        // Persists each mapped duplicate as a copy of its source link.
        PersistenceServerHelper.manager.copyLink(variantsMappedLinks);
    }

    // points the variant links of the given documents (family table status 1)
    // at the top generic master of their family table

    @SuppressWarnings("rawtypes")
    private static void fixVariantLinks(Collection familyTables, Collection variants) throws WTException {
        // Each row pairs a variant link with the new table holding the status 1 document whose
        // master is the link's role B. Role A is limited to the given variants, and rows come
        // ordered by table id so that rows of one table are adjacent.
        if (variants.isEmpty()) {
            return;
        }
        WTCollection updatedVarLinks = new WTArrayList();

        // get all variants separated by table with appropriate order
        Query q = new Query(
            "select vl, ft from wt.epm.structure.EPMVariantLink vl, wt.epm.EPMDocument doc, "
                + "    wt.epm.structure.EPMContainedIn dci, wt.epm.familytable.EPMSepFamilyTable ft where "
                + "    vl.bid = doc.masterReference.key.id and doc.id = dci.aid and dci.bid = ft.id and "
                + "doc.familyTableStatus = 1 and vl.aid in (:docs) "
                + "and ft.id in (:fts)" + "order by ft.id");

        q.setParam("docs", variants);
        q.setParam("fts", familyTables);
        QueryResult qr = q.execute();

        // for each variant link of the copied forward families, set its
        // roleB object to the top generic master
        long lastTabId = -1;
        EPMDocumentMaster lastGenricMasterRef = null;
        while (qr.hasMoreElements()) {
            Object[] obs = (Object[]) qr.nextElement();
            EPMVariantLink link = (EPMVariantLink) obs[0];
            EPMSepFamilyTable ft = (EPMSepFamilyTable) obs[1];

            // results are ordered by table, so look up the master once per table
            long curTabId = ft.getPersistInfo().getObjectIdentifier().getId();
            if (lastTabId != curTabId) {
                lastGenricMasterRef = getTopGenericMaster(ft);
            }
            // A table without exactly one matching master leaves its links unchanged.
            if (lastGenricMasterRef != null) {
                link.setRoleBObject((EPMDocumentMaster) lastGenricMasterRef);
                updatedVarLinks.add(link);
            }
            lastTabId = curTabId;
        }

        if (!updatedVarLinks.isEmpty()) {
            PersistenceHelper.manager.save(updatedVarLinks);
        }
    }

    // returns null unless exactly one top generic master is found for the table
    private static EPMDocumentMaster getTopGenericMaster(EPMSepFamilyTable ft) throws WTException {
        // Finds the masters of documents with family table status 2 that are contained in this one
        // table.
        Query realQuery = new Query(
            "select dm from wt.epm.familytable.EPMSepFamilyTable ft, wt.epm.EPMDocument doc, "
                + "    wt.epm.structure.EPMContainedIn dci, wt.epm.EPMDocumentMaster dm where "
                + "    ft.id = dci.bid and dci.aid = doc.id and doc.masterReference.key.id = dm.id and "
                + "doc.familyTableStatus = 2 and ft.id in (:fts)");

        realQuery.setParam("fts", ft);
        List result = realQuery.executeList("dm");

        // Zero or several results both give null, so a table with more than one status 2 document
        // is not re-pointed.
        if (result != null && result.size() == 1) {
            return (EPMDocumentMaster) result.get(0);
        }
        return null;
    }

}
