/*
 * Loads the cells of the family tables held by FamilyTableCacheHandler and resolves each cell's
 * column through ColumnCacheHandler. Columns of cells defined in a containment link are listed
 * under that link for getColumns. Each non-inherited cell is handed to the value handler chosen by
 * its column's class, and getCellValues merges the values every engaged handler holds for the
 * link's member document. init runs once, guarded by mem2columns being null.
 */
package wt.epm.download.cache.familytable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.download.cache.CacheHandler;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.util.ListMap;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.util.WTException;

public class CellCacheHandler extends CacheHandler {
    private ListMap<QueryKey,EPMFamilyTableColumn> mem2columns = null;
    /**
     * Only the handlers that received at least one cell, so getCellValues asks only those.
     */
    private Set<CellValueCacheHandler> valueHandlers = null;
    /**
     * Chooses the value handler from the column's exact class; member and reference columns share
     * DependencyValueCacheHandler.
     */
    private static Map<Class<?>,Class<? extends CellValueCacheHandler>> valueHandlersMap;

    static {
        valueHandlersMap = new HashMap<Class<?>, Class<? extends CellValueCacheHandler>>();
        valueHandlersMap.put(EPMFamilyTableFeature.class, FeatureValueCacheHandler.class);
        valueHandlersMap.put(EPMFamilyTableParameter.class, ParameterValueCacheHandler.class);
        valueHandlersMap.put(EPMFamilyTableAttribute.class, AttributeValueCacheHandler.class);
        valueHandlersMap.put(EPMFamilyTableMember.class, DependencyValueCacheHandler.class);
        valueHandlersMap.put(EPMFamilyTableReference.class, DependencyValueCacheHandler.class);
    }

    @Override
    protected void init() throws WTException {
        if (mem2columns == null) {
            startProfiler();
            mem2columns = new ListMap<QueryKey,EPMFamilyTableColumn>();
            valueHandlers = new HashSet<CellValueCacheHandler>();
            FamilyTableCacheHandler familyTableCache = getCacheHandler(FamilyTableCacheHandler.class);
            Collection familyTables = familyTableCache.getFamilyTables();
            if (familyTables.size() > 0) {
                Query query = new Query("select c, l.aid, l.bid " +
                                        "  from wt.epm.familytable.EPMFamilyTableCell c,        wt.epm.structure.EPMContainedIn l " +
                                        " where c.container = l    and l.bid in (:fts)");
                query.setParam("fts", familyTables);
                List result = query.executeList();
                if (result.size() > 0) {
                    ColumnCacheHandler columnCache = getCacheHandler(ColumnCacheHandler.class);
                    Iterator iter = result.iterator();
                    while (iter.hasNext()) {
                        Object[] data = (Object[])iter.next();
                        EPMFamilyTableCell cell = (EPMFamilyTableCell)data[0];
                        // aid is the member document and bid the family table, taken from the
                        // containment link joined to the cell.
                        ObjectIdentifier memberId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number)data[1]).longValue());
                        ObjectIdentifier familyTableId = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ((Number)data[2]).longValue());
                        // The cell's container reference is the containment link, whose identifier
                        // getColumns later uses as its key.
                        QueryKey cellId = cell.getContainerReference().getKey();
                        QueryKey columnId = cell.getColumnReference().getKey();
                        Map columns = columnCache.getColumns(familyTableId);
                        // A family table with no cached columns, or a cell whose column id is not
                        // among them, stops loading with an exception.
                        if (columns == null || columns.size() == 0) {
                            throw new WTException("Could not find the columns for family table "+familyTableId);
                        }
                        EPMFamilyTableColumn column = (EPMFamilyTableColumn)columns.get(columnId);
                        if (column == null) {
                            throw new WTException("Could not find the column with column id "+columnId);
                        }
                        // Only cells defined here list their column under the link; inherited-flag
                        // handling below is separate, so a cell can be in both places or in
                        // neither.
                        if (cell.isDefinedHere()) {
                            mem2columns.put(cellId, column);
                        }
                        if (!cell.isInherited()) {
                            Class<? extends CellValueCacheHandler> valueHandlerClass = valueHandlersMap.get(column.getClass());
                            CellValueCacheHandler valueHandler = getCacheHandler(valueHandlerClass);
                            // Held in a set, so a handler instance reached through many cells is
                            // kept once.
                            valueHandlers.add(valueHandler);
                            valueHandler.addCell(memberId, column, cell);
                        }
                    }
                }
            }
            stopProfiler();
        }
    }

    public List<EPMFamilyTableColumn> getColumns(EPMContainedIn cell) throws WTException {
        init();
        return mem2columns.get(cell.getPersistInfo().getObjectIdentifier());
    }

    public Map<String,Object> getCellValues(EPMContainedIn cell) throws WTException {
        init();
        // Values are merged by column name; if two handlers return the same key, the one iterated
        // later wins, and HashSet iteration order is unspecified.
        Map<String,Object> result = new HashMap<String,Object>();
        Iterator iter = valueHandlers.iterator();
        while (iter.hasNext()) {
            CellValueCacheHandler valueHandler = (CellValueCacheHandler)iter.next();
            // Values are looked up by the link's role A id, the member document that addCell was
            // given as memberId.
            Map cellValues = valueHandler.getCellValues(cell.getRoleAObjectId());
            if (cellValues != null) {
                result.putAll(cellValues);
            }
        }
        return result;
    }
}
