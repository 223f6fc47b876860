package wt.epm.download.cache.familytable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import wt.epm.download.cache.CacheHandler;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.query.Query;
import wt.fc.QueryKey;
import wt.util.WTException;

/**
 * Caches the columns of the family tables known to FamilyTableCacheHandler: per family table, its
 * columns by their object identifier.
 */
public class ColumnCacheHandler extends CacheHandler {
    // <family table, <column id, column>>
    private Map<QueryKey, Map<QueryKey, EPMFamilyTableColumn>> ft2columns = null;

    @Override
    protected void init() throws WTException {
        if (ft2columns == null) {
            startProfiler();
            ft2columns = new HashMap<QueryKey, Map<QueryKey, EPMFamilyTableColumn>>();
            Collection familyTables = getCacheHandler(FamilyTableCacheHandler.class).getFamilyTables();
            if (familyTables.size() > 0) {
                Query query = new Query("select c from wt.epm.familytable.EPMFamilyTableColumn c where c.familyTableReference.key.id in (:fts)");
                query.setParam("fts", familyTables);
                for (Object object : query.executeList("c")) {
                    EPMFamilyTableColumn column = (EPMFamilyTableColumn) object;
                    QueryKey familyTable = column.getFamilyTableReference().getKey();
                    Map<QueryKey, EPMFamilyTableColumn> columns = ft2columns.get(familyTable);
                    if (columns == null) {
                        ft2columns.put(familyTable, columns = new HashMap<QueryKey, EPMFamilyTableColumn>());
                    }
                    columns.put(column.getPersistInfo().getObjectIdentifier(), column);
                }
            }
            stopProfiler();
        }
    }

    public Map<QueryKey, EPMFamilyTableColumn> getColumns(QueryKey familyTableId) throws WTException {
        init();
        return ft2columns.get(familyTableId);
    }
}
